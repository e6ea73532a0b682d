package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.QInternalItem: only what the plug-ins call. */
import com.sytalin.engine.api.QItem;

public interface QInternalItem extends QItem, QInternalNode {
	static QInternalItem createItem() {
		return new com.sytalin.engine.internal.category.Item();
	}
}
