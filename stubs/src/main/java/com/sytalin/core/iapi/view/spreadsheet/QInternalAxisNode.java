package com.sytalin.core.iapi.view.spreadsheet;

/** Stand-in for the host's or the maker's com.sytalin.core.iapi.view.spreadsheet.QInternalAxisNode: only what the plug-ins call. */
import com.sytalin.core.api.grid.QAxisNode;
import com.sytalin.engine.api.QNode;

public interface QInternalAxisNode<T extends QNode> extends QAxisNode<T> {
}
