package com.sytalin.engine.api;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.QItem: only what the plug-ins call. */
public interface QItem extends QNode {
	int getItemIndex();

	String getMinimalName(QMatrix matrix, boolean quoted);

	void setDescriptorValue(String descriptor, String value);

	String getDescriptorValue(String descriptor);

	boolean isAlive();
}
