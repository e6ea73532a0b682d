package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.CellIterator: only what the plug-ins call. */
import java.util.Iterator;

import com.sytalin.engine.api.QCell;

public interface CellIterator extends Iterator<QCell> {
}
