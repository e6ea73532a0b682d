package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QGroup: only what the plug-ins call. */
public interface QGroup extends QParentNode {
	void ungroup();
}
