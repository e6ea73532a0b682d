package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.QInternalParentNode: only what the plug-ins call. */
import java.util.List;

import com.sytalin.engine.api.QParentNode;

public interface QInternalParentNode extends QParentNode, QInternalNode {
	List<? extends QInternalNode> getChildren();

	List<? extends QInternalItem> getItems();

	QInternalItem createChildItem();
}
