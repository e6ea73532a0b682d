package com.subx.general.core.iapi.dom;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.dom.DOMReader: only what the plug-ins call. */
public class DOMReader {
}
