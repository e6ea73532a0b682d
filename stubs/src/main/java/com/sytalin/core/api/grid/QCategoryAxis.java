package com.sytalin.core.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.QCategoryAxis: only what the plug-ins call. */
import java.util.List;

import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

public interface QCategoryAxis {
	QMatrix getMatrix();

	List<? extends QCategory> getCategories();

	QCategory getCategory(int index);

	QCategorySlicer getCategorySlicer();
}
