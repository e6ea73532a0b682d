package com.sytalin.engine.internal.category;

/** Stand-in for the host's com.sytalin.engine parent node: children (items and groups) in order; items are the leaves, depth first; written to XML with its children. */
import java.util.ArrayList;
import java.util.List;

import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLListTag;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.permission.CategoryNodePermissionContext;
import com.sytalin.engine.api.permission.IntRange;
import com.sytalin.engine.iapi.QInternalItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalNode;
import com.sytalin.engine.iapi.QInternalParentNode;

public abstract class ParentNode extends Node implements QInternalParentNode {
	// items and groups, each written with its class
	private static final XMLTag cChildrenTag = new XMLListTag("children", ArrayList.class, null);

	final List<Node> children = new ArrayList<>();

	@Override
	public List<? extends QInternalNode> getChildren() {
		return List.copyOf(children);
	}

	@Override
	public int getChildCount() {
		return children.size();
	}

	@Override
	public QInternalNode getChildAt(int index) {
		return children.get(index);
	}

	@Override
	public QNode getFirstChild() {
		return children.isEmpty() ? null : children.get(0);
	}

	@Override
	public QNode getLastChild() {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	@Override
	public List<? extends QInternalItem> getItems() {
		List<QInternalItem> items = new ArrayList<>();
		collectItems(items);
		return items;
	}

	void collectItems(List<QInternalItem> items) {
		for (Node child : children) {
			if (child instanceof Item) {
				items.add((Item) child);
			} else {
				((ParentNode) child).collectItems(items);
			}
		}
	}

	@Override
	public int getItemCount() {
		return getItems().size();
	}

	@Override
	public QInternalItem createChildItem() {
		Item item = new Item();
		Category category = (Category) getCategory();
		item.name = category != null ? category.nextItemName() : "Item";
		addChildNodes(children.size(), List.of(item));
		return item;
	}

	@Override
	public void addChildNodes(int index, List<? extends QItem> items) {
		for (QItem item : items) {
			Item node = (Item) item;
			if (node.parent != null) {
				node.parent.removeChildNode(node);
			}
			node.parent = this;
			node.alive = true;
			if (node.name == null) {
				Category category = (Category) getCategory();
				node.name = category != null ? category.nextItemName() : "Item";
			}
			children.add(index++, node);
		}
		Category category = (Category) getCategory();
		if (category != null && !items.isEmpty()) {
			category.itemsDidAdd(category.getItems().indexOf(items.get(0)), items.size());
		}
	}

	@Override
	public QGroup groupChildNodes(int index, int count) {
		Category category = (Category) getCategory();
		if (category != null) {
			CategoryNodePermissionContext<IntRange> context = new CategoryNodePermissionContext<>() {
				@Override
				public QNode getCategoryNode() {
					return ParentNode.this;
				}

				@Override
				public IntRange getContext() {
					return new IntRange(index, index + count);
				}
			};
			for (QMatrix matrix : category.getMatrices()) {
				QInternalMatrix.cCanGroupChildNodes.assertPermission((QInternalMatrix) matrix, context);
			}
		}
		Group group = new Group();
		group.name = category != null ? category.nextGroupName() : "Group";
		List<Node> grouped = new ArrayList<>(children.subList(index, index + count));
		children.subList(index, index + count).clear();
		for (Node node : grouped) {
			node.parent = group;
			group.children.add(node);
		}
		group.parent = this;
		children.add(index, group);
		return group;
	}

	@Override
	public void moveNode(QNode node, int index) {
		Node moved = (Node) node;
		Category category = (Category) getCategory();
		int from = category != null && moved instanceof Item ? category.getItems().indexOf(moved) : -1;
		if (moved.parent != null) {
			moved.parent.children.remove(moved);
		}
		moved.parent = this;
		children.add(Math.min(index, children.size()), moved);
		if (category != null && from >= 0) {
			category.itemsDidMove(from, category.getItems().indexOf(moved), 1);
		}
	}

	@Override
	public void removeChildNode(QNode node) {
		Node removed = (Node) node;
		Category category = (Category) getCategory();
		List<? extends QInternalItem> before = category != null ? category.getItems() : List.of();
		List<QInternalItem> gone = new ArrayList<>();
		if (removed instanceof Item) {
			gone.add((Item) removed);
		} else {
			((ParentNode) removed).collectItems(gone);
		}
		children.remove(removed);
		removed.parent = null;
		for (QInternalItem item : gone) {
			((Item) item).alive = false;
		}
		if (category != null) {
			// the items removed are contiguous in the category's order
			if (!gone.isEmpty()) {
				category.itemsDidRemove(before.indexOf(gone.get(0)), gone.size());
			}
		}
	}

	@Override
	public void removeChildNodes(int index, int count) {
		for (Node node : new ArrayList<>(children.subList(index, index + count))) {
			removeChildNode(node);
		}
	}

	@Override
	void addXMLTags(List<XMLTag> tags) {
		tags.add(cChildrenTag);
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		return tag == cChildrenTag ? children : super.getXMLTagValue(tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cChildrenTag) {
			for (Object child : (List<?>) value) {
				Node node = (Node) child;
				node.parent = this;
				if (node instanceof Item) {
					((Item) node).alive = true;
				}
				children.add(node);
			}
		} else {
			super.setXMLTagValue(tag, value);
		}
	}
}
