package com.sytalin.datalink.core.api;

/** Stand-in for the host's QForeignKeyItem (com.sytalin.datalink.core.api): an item holding a foreign key into a primary key category. */

import com.sytalin.engine.api.QItem;

public interface QForeignKeyItem {
	public QItem getItem();

	public QPrimaryKeyCategory getForeignKeyCategory();
}
