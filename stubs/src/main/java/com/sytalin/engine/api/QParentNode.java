package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QParentNode: only what the plug-ins call. */
import java.util.List;

public interface QParentNode extends QNode {
	int getChildCount();

	QNode getChildAt(int index);

	QNode getFirstChild();

	QNode getLastChild();

	List<? extends QItem> getItems();

	int getItemCount();

	QItem createChildItem();

	void addChildNodes(int index, List<? extends QItem> items);

	QGroup groupChildNodes(int index, int count);

	void moveNode(QNode node, int index);

	void removeChildNode(QNode node);

	void removeChildNodes(int index, int count);
}
