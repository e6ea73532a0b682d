package com.sytalin.core.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.QAxisNode: only what the plug-ins call. */
import com.sytalin.engine.api.QNode;

public interface QAxisNode<T extends QNode> {
	T getNode();
}
