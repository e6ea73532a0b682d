package com.subx.document.ui.iapi;

/** Stand-in for the host's or the maker's com.subx.document.ui.iapi.DocumentUIApplication: only what the plug-ins call. */
public class DocumentUIApplication {
}
