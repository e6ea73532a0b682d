package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.QInternalCategory: only what the plug-ins call. */
import java.util.List;
import java.util.Map;

import com.subx.general.core.api.permission.XPermission;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.internal.category.Category;

public interface QInternalCategory extends QCategory, QInternalParentNode {
	interface Factory extends QCategory.Factory {
		QInternalCategory create();

		QInternalCategory create(String name);

		QInternalCategory create(List<? extends QItem> items);
	}

	XPermission<QInternalCategory, String> cCanRemoveDescriptor = XPermission.cFactory.create(QInternalCategory.class,
			String.class, "canRemoveDescriptor");

	XPermission<QInternalCategory, String> CAN_EDIT_DESCRIPTOR = XPermission.cFactory.create(QInternalCategory.class,
			String.class, "canEditDescriptor");

	XAnonymousProperty<Boolean> cDataItemCategoryProperty = XAnonymousProperty.cFactory
			.get("com.sytalin.engine.DataItemCategory", Boolean.class);

	static Factory getFactory() {
		return Category.cFactory;
	}

	List<? extends QInternalMatrix> getMatrices();

	QInternalItem getItemAt(int index);

	boolean canAddChildItem();

	void setAsDataItemCategory(boolean dataItemCategory);

	void removeDescriptor(String descriptor);

	void renameDescriptor(String oldName, String newName, Map<QItem, String> newValues);
}
