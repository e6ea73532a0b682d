package com.sytalin.datalink.core.iapi.sink.datatable;

/** Stand-in for the host's DataTableKeys (com.sytalin.datalink.core.iapi.sink.datatable): node properties of the primary keys of a data table. */

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.subx.general.core.api.property.XAnonymousProperty;

import java.util.List;

public class DataTableKeys {
	public static final XAnonymousProperty<String> cPrimaryKeyProperty = XAnonymousProperty.cFactory.get("com.sytalin.datalink.PrimaryKey", String.class);
	public static final XAnonymousProperty<Boolean> cPrimaryKeyReadOnlyProperty = XAnonymousProperty.cFactory.get("com.sytalin.datalink.PrimaryKeyReadOnly",
			Boolean.class);
	@SuppressWarnings("rawtypes")
	public static final XAnonymousProperty<List> cPrimaryKeyColumnsProperty = XAnonymousProperty.cFactory.get("com.sytalin.datalink.PrimaryKeyColumns",
			List.class);

	/** Removes the primary key settings from the category and, with items, the primary key values from its items. */
	public static void clearPrimaryKeyProperties(QCategory category, boolean items) {
		category.set(cPrimaryKeyColumnsProperty, null);
		category.set(cPrimaryKeyReadOnlyProperty, null);
		if (items) {
			for (QItem item : category.getItems())
				item.set(cPrimaryKeyProperty, null);
		}
	}
}
