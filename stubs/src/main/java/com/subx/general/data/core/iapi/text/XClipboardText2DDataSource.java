package com.subx.general.data.core.iapi.text;

/** Stand-in for the maker's XClipboardText2DDataSource (com.subx.general.data.core.iapi.text): a source of text pasted from the clipboard. */

import com.subx.general.data.core.api.ITwoDimensionalDataSource;

public interface XClipboardText2DDataSource extends ITwoDimensionalDataSource {
}
