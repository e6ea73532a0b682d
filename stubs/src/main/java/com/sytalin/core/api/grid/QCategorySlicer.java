package com.sytalin.core.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.QCategorySlicer: only what the plug-ins call. */
import java.util.List;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;

public interface QCategorySlicer {
	List<? extends QCategory> getCategories();

	void setSelectedItem(QItem item, boolean notify);
}
