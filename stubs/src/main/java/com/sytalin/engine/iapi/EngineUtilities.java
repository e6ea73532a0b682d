package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.EngineUtilities: only what the plug-ins call. */
import java.util.List;

import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QParentNode;

public final class EngineUtilities {
	private EngineUtilities() {
	}

	public static void deleteNodes(List<? extends QNode> nodes) {
		for (QNode node : nodes) {
			QParentNode parent = node.getParent();
			if (parent != null) {
				parent.removeChildNode(node);
			}
		}
	}
}
