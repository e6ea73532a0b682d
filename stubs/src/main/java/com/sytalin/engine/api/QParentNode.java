package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QParentNode: only what the plug-ins call. */
public interface QParentNode {
}
