package com.sytalin.engine.internal.category;

/** Stand-in for the host's com.sytalin.engine node (item, group or category): a name, a parent and properties, in memory. */
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.property.XProperty;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalNode;
import com.sytalin.engine.iapi.QInternalParentNode;

public abstract class Node implements QInternalNode, IPropertyObject.Mutable {
	String name;
	ParentNode parent;
	private final Map<String, Object> properties = new HashMap<>();

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		Category category = (Category) getCategory();
		if (category != null && old != null && !old.equals(name)) {
			category.nodeDidRename(this, old, name);
		}
	}

	@Override
	public void forceName(String name) {
		setName(name);
	}

	@Override
	public QInternalParentNode getParent() {
		return parent;
	}

	@Override
	public int getChildIndex() {
		return parent == null ? -1 : parent.children.indexOf(this);
	}

	@Override
	public QInternalCategory getCategory() {
		Node node = this;
		while (node.parent != null) {
			node = node.parent;
		}
		return node instanceof Category ? (Category) node : null;
	}

	@Override
	public List<? extends QInternalNode> getChildren() {
		return List.of();
	}

	@Override
	public boolean isSummaryItem() {
		return false;
	}

	@Override
	public <T> T getInterface(Class<T> type) {
		return AdaptableUtilities.getInterface(this, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> V get(XProperty<?, V> property) {
		return (V) properties.get(property.getId());
	}

	@Override
	public <V> void set(XProperty<?, V> property, V value) {
		if (value == null) {
			properties.remove(property.getId());
		} else {
			properties.put(property.getId(), value);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
