package com.sytalin.engine.api.permission;

/** Stand-in for the host's or the maker's com.sytalin.engine.api.permission.CategoryNodePermissionContext: only what the plug-ins call. */
import com.sytalin.engine.api.QNode;

public interface CategoryNodePermissionContext<T> {
	QNode getCategoryNode();

	T getContext();
}
