package com.sytalin.engine.internal.category;

/** Stand-in for the host's com.sytalin.engine item: a leaf of a category; its index is its place among the category's items. */
import java.util.HashMap;
import java.util.Map;

import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.iapi.NameQuoter;
import com.sytalin.engine.iapi.QInternalItem;

public class Item extends Node implements QInternalItem {
	boolean alive;

	@Override
	public int getItemIndex() {
		Category category = (Category) getCategory();
		return category == null ? -1 : category.getItems().indexOf(this);
	}

	@Override
	public String getMinimalName(QMatrix matrix, boolean quoted) {
		return quoted ? NameQuoter.quotedName(name) : name;
	}

	@Override
	public void setDescriptorValue(String descriptor, String value) {
		Category category = (Category) getCategory();
		if (category != null && !category.getDescriptors().contains(descriptor)) {
			category.addDescriptor(descriptor);
		}
		if (category != null) {
			category.descriptorValues.computeIfAbsent(descriptor, d -> new HashMap<>()).put(this, value);
		}
	}

	@Override
	public String getDescriptorValue(String descriptor) {
		Category category = (Category) getCategory();
		Map<Item, String> values = category == null ? null : category.descriptorValues.get(descriptor);
		return values == null ? null : values.get(this);
	}

	@Override
	public boolean isAlive() {
		return alive && getCategory() != null;
	}
}
