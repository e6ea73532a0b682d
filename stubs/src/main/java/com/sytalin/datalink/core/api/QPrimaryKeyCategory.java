package com.sytalin.datalink.core.api;

/** Stand-in for the host's QPrimaryKeyCategory (com.sytalin.datalink.core.api): a category whose items are the primary keys of imported rows. */

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.subx.general.data.core.api.DataType;

import java.util.List;

public interface QPrimaryKeyCategory {
	public QCategory getCategory();

	public boolean canChangeItems();

	public List<String> getPrimaryKeyColumnNames();

	public List<DataType> getPrimaryKeyDataTypes();

	public String getPrimaryLabelColumnName();

	public boolean isPrimaryKeyIn(QMatrix matrix);

	public boolean isImported();
}
