package com.subx.general.ui.iapi.editors;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.editors.ParenMatcher: only what the plug-ins call. */
public class ParenMatcher {
}
