package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.QInternalNode: only what the plug-ins call. */
import com.sytalin.engine.api.QNode;

public interface QInternalNode extends QNode {
	void forceName(String name);

	QInternalParentNode getParent();

	QInternalCategory getCategory();
}
