package com.sytalin.core.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.QFullProjection: only what the plug-ins call. */
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNodeRange;

public interface QFullProjection extends QProjection {
	QCategoryAxis getRowAxis();

	QCategoryAxis getColumnAxis();

	QCategoryAxis getPageAxis();

	QCategoryAxis getAxisOf(QCategory category);

	QProjectionRowColumnAxis getRowColumnAxis(QCategory category);

	QNodeRange createNodeRange(QItem item);

	void setItemDescriptorVisible(QCategory category, String descriptor, boolean visible);
}
