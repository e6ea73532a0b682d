package com.subx.general.core.iapi.dom;

/** Stand-in for the host's or the maker's com.subx.general.core.iapi.dom.DOMObject: only what the plug-ins call. */
public class DOMObject {
}
