package com.sytalin.engine.internal.category;

/** Stand-in for the host's com.sytalin.engine node (item, group or category): a name, a parent and properties, in memory; written to XML with its name and persistent properties. */
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.subx.general.core.api.adaptable.AdaptableUtilities;
import com.subx.general.core.api.property.IPropertyObject;
import com.subx.general.core.api.property.XProperty;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.api.xml.XMLTagFactory;
import com.sytalin.engine.iapi.QInternalCategory;
import com.sytalin.engine.iapi.QInternalNode;
import com.sytalin.engine.iapi.QInternalParentNode;
import com.sytalin.engine.internal.PropertyValues;

public abstract class Node implements QInternalNode, IPropertyObject.Mutable, IXMLable {
	private static final XMLTag cNameTag = XMLTagFactory.createStringTag("name");

	String name;
	ParentNode parent;
	private final PropertyValues properties = new PropertyValues();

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
		return (V) properties.get(property);
	}

	@Override
	public <V> void set(XProperty<?, V> property, V value) {
		properties.set(property, value);
	}

	/** The name, what the kind of node keeps (see addXMLTags), then the persistent properties. */
	@Override
	public List<XMLTag> getXMLTags() {
		List<XMLTag> tags = new ArrayList<>();
		tags.add(cNameTag);
		addXMLTags(tags);
		tags.add(PropertyValues.cTag);
		return tags;
	}

	void addXMLTags(List<XMLTag> tags) {
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cNameTag) {
			return name;
		} else if (tag == PropertyValues.cTag) {
			return properties.getPersistentValues();
		}
		throw new InvalidTagException(this, tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cNameTag) {
			name = (String) value;
		} else if (tag == PropertyValues.cTag) {
			properties.putAll((Map<?, ?>) value);
		} else {
			throw new InvalidTagException(this, tag);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
