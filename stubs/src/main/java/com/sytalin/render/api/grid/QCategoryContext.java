package com.sytalin.render.api.grid;

import com.sytalin.core.api.grid.QProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;

/** Stand-in for the host's or the maker's com.sytalin.render.api.grid.QCategoryContext: only what the plug-ins call. */
public interface QCategoryContext {

	QCategory getCategory();

	QProjection getProjection();

	QMatrix getMatrix();
}
