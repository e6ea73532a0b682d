package com.sytalin.ui.internal.grid;

/** Stand-in for the host grid's description of a cell that a renderer or editor paints: a category tile, a node's header, or an item's descriptor. */
import com.sytalin.core.api.grid.QProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNode;
import com.sytalin.render.api.grid.QCategoryContext;
import com.sytalin.render.api.grid.QItemDescriptorContext;

public final class CellContext implements QCategoryContext, QItemDescriptorContext {
	private final QProjection projection;
	private final QCategory category;
	private final QNode node;
	private final String descriptor;

	public CellContext(QProjection projection, QCategory category, QNode node, String descriptor) {
		this.projection = projection;
		this.category = category;
		this.node = node;
		this.descriptor = descriptor;
	}

	@Override
	public QProjection getProjection() {
		return projection;
	}

	@Override
	public QMatrix getMatrix() {
		return projection.getMatrix();
	}

	@Override
	public QCategory getCategory() {
		return category;
	}

	@Override
	public QNode getTargetNode() {
		return node;
	}

	@Override
	public String getDescriptor() {
		return descriptor;
	}
}
