package com.subx.general.ui.iapi.widgets;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.TextField: only what the plug-ins call. */
public class TextField {
}
