package com.subx.general.data.core.iapi.text;

/** Stand-in for the host's or the maker's com.subx.general.data.core.iapi.text.XClipboardText2DDataSource: only what the plug-ins call. */
public class XClipboardText2DDataSource {
}
