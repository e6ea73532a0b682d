package com.sytalin.engine.internal.coordinate;

/** Stand-in for the host's or the maker's com.sytalin.engine.internal.coordinate.NodeCoordinate: only what the plug-ins call. */
import java.util.List;

import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QNodeCoordinate;

public class NodeCoordinate implements QNodeCoordinate {
	private final QMatrix matrix;
	private final List<QItem> items;

	public NodeCoordinate(QMatrix matrix, List<QItem> items) {
		this.matrix = matrix;
		this.items = List.copyOf(items);
	}

	@Override
	public boolean isValid() {
		return matrix != null && matrix.isAlive() && items.stream().allMatch(QItem::isAlive);
	}

	@Override
	public QMatrix getMatrix() {
		return matrix;
	}

	public List<QItem> getItems() {
		return items;
	}
}
