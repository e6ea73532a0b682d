package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QNode: only what the plug-ins call. */
import java.util.List;

import com.subx.general.core.api.property.IHasName;
import com.subx.general.core.api.property.XProperty;

public interface QNode extends IHasName.Single {
	String getName();

	QParentNode getParent();

	int getChildIndex();

	List<? extends QNode> getChildren();

	QCategory getCategory();

	boolean isSummaryItem();

	<T> T getInterface(Class<T> type);

	<V> V get(XProperty<?, V> property);

	<V> void set(XProperty<?, V> property, V value);
}
