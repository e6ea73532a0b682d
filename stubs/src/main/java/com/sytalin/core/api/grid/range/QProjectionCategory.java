package com.sytalin.core.api.grid.range;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.range.QProjectionCategory: only what the plug-ins call. */
import com.sytalin.core.api.grid.QProjection;
import com.sytalin.engine.api.QCategory;

public interface QProjectionCategory {
	QCategory getCategory();

	QProjection getProjection();
}
