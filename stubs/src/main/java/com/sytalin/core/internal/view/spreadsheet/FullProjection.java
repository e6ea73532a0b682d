package com.sytalin.core.internal.view.spreadsheet;

/**
 * Stand-in for the host's projection of a matrix onto a spreadsheet: which categories lie on the rows, the columns
 * and the page, the page's selected items, the visible item descriptors, and the selections made in it. A new
 * category goes to the axis its axis hint names, else to the rows, the columns and the page in turn.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.subx.general.core.api.region.XCoordinate;
import com.sytalin.core.api.grid.QCategorySlicer;
import com.sytalin.core.api.grid.QProjectionRowColumnAxis;
import com.sytalin.core.iapi.view.spreadsheet.CellIterator;
import com.sytalin.core.iapi.view.spreadsheet.QInternalAxisNode;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjection;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjectionCellRange;
import com.sytalin.core.iapi.view.spreadsheet.QInternalFullProjectionNodeRange;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionCategory;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionRowColumnAxis;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QCell;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.api.QNodeRange;
import com.sytalin.engine.iapi.QInternalMatrix;

public class FullProjection implements QInternalFullProjection {
	private final QInternalMatrix matrix;
	private final Axis rows = new Axis("row"), columns = new Axis("column"), page = new Axis("page");
	private final Map<QCategory, Axis> axes = new LinkedHashMap<>();
	private final Map<QCategory, QItem> pageItems = new HashMap<>();
	private final Map<QCategory, Set<String>> hiddenDescriptors = new HashMap<>();

	public FullProjection(QInternalMatrix matrix) {
		this.matrix = matrix;
	}

	/** Places the matrix's new categories on their axes and forgets the removed ones. */
	public void refresh() {
		axes.keySet().retainAll(matrix.getCategories());
		for (QCategory category : matrix.getCategories()) {
			if (!axes.containsKey(category)) {
				String hint = category.get(categoryAxisHint);
				Axis axis = Stream.of(rows, columns, page).filter(a -> a.hint.equals(hint)).findFirst()
						.orElse(!rows.has() ? rows : !columns.has() ? columns : page);
				axes.put(category, axis);
			}
		}
	}

	@Override
	public QInternalMatrix getMatrix() {
		return matrix;
	}

	@Override
	public Axis getRowAxis() {
		return rows;
	}

	@Override
	public Axis getColumnAxis() {
		return columns;
	}

	@Override
	public Axis getPageAxis() {
		return page;
	}

	@Override
	public Axis getAxisOf(QCategory category) {
		return axes.get(category);
	}

	@Override
	public QProjectionRowColumnAxis getRowColumnAxis(QCategory category) {
		return axes.get(category);
	}

	@Override
	public QInternalProjectionNodeRange createNodeRange(QItem item) {
		return new NodeRange(item, item);
	}

	@Override
	public void setItemDescriptorVisible(QCategory category, String descriptor, boolean visible) {
		Set<String> hidden = hiddenDescriptors.computeIfAbsent(category, c -> new HashSet<>());
		if (visible)
			hidden.remove(descriptor);
		else
			hidden.add(descriptor);
	}

	/** The category's descriptors shown in the grid: all but those made invisible. */
	public List<String> getVisibleDescriptors(QCategory category) {
		Set<String> hidden = hiddenDescriptors.getOrDefault(category, Set.of());
		return category.getDescriptors().stream().filter(d -> !hidden.contains(d)).collect(Collectors.toList());
	}

	/** The cell of the matrix at the row and column tuples of items, on the page's selected items. */
	public XCoordinate coordinate(List<QItem> rowItems, List<QItem> columnItems) {
		XCoordinate.Mutable coordinate = XCoordinate.cFactory.createMutable(matrix.getArity());
		List<QItem> items = new ArrayList<>(rowItems);
		items.addAll(columnItems);
		page.getCategories().forEach(c -> items.add(page.getSelectedItem(c)));
		for (QItem item : items)
			coordinate.setDimensionValue(matrix.getAxisOf(item.getCategory()), item.getItemIndex());
		return coordinate;
	}

	/** One axis of the projection: its categories in order, and their leaf tuples (the outer category first). */
	public class Axis extends ProjectionAxisAbstract implements QInternalProjectionRowColumnAxis, QCategorySlicer {
		private final String hint;

		Axis(String hint) {
			this.hint = hint;
		}

		boolean has() {
			return axes.containsValue(this);
		}

		public FullProjection getProjection() {
			return FullProjection.this;
		}

		@Override
		public String getAxisHint() {
			return hint;
		}

		@Override
		public QInternalMatrix getMatrix() {
			return matrix;
		}

		@Override
		public List<QCategory> getCategories() {
			return axes.entrySet().stream().filter(e -> e.getValue() == this).map(Map.Entry::getKey).collect(Collectors.toList());
		}

		@Override
		public QCategory getCategory(int index) {
			return getCategories().get(index);
		}

		@Override
		public QCategorySlicer getCategorySlicer() {
			return this;
		}

		@Override
		public void setSelectedItem(QItem item, boolean notify) {
			pageItems.put(item.getCategory(), item);
		}

		/** The page's item of the category: the one selected while it lives, else the first. */
		public QItem getSelectedItem(QCategory category) {
			QItem item = pageItems.get(category);
			return item != null && item.isAlive() && item.getCategory() == category ? item : category.getFirstItem();
		}

		/** Every combination of the items of the axis's categories. */
		public List<List<QItem>> getTuples() {
			List<List<QItem>> tuples = List.of(List.of());
			for (QCategory category : getCategories()) {
				List<List<QItem>> next = new ArrayList<>();
				for (List<QItem> tuple : tuples) {
					for (QItem item : category.getItems()) {
						List<QItem> longer = new ArrayList<>(tuple);
						longer.add(item);
						next.add(longer);
					}
				}
				tuples = next;
			}
			return tuples;
		}

		@Override
		public int getLeafItemCount() {
			return getTuples().size();
		}

		@Override
		public int itemLocationAt(int index) {
			return index;
		}
	}

	/** The selection of a category, by its tile or one of its nodes. */
	public class ProjectionCategory implements QInternalProjectionCategory {
		private final QCategory category;

		public ProjectionCategory(QCategory category) {
			this.category = category;
		}

		@Override
		public QCategory getCategory() {
			return category;
		}

		@Override
		public FullProjection getProjection() {
			return FullProjection.this;
		}
	}

	/** The selection of a run of sibling nodes of one category in a header. */
	public class NodeRange implements QInternalFullProjectionNodeRange, QInternalAxisNode<QNode> {
		private final QNode start, end;

		public NodeRange(QNode start, QNode end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public FullProjection getProjection() {
			return FullProjection.this;
		}

		@Override
		public QInternalAxisNode<? extends QNode> getTarget() {
			return this;
		}

		@Override
		public QNode getNode() {
			return start;
		}

		@Override
		public QNode getTargetStartNode() {
			return start;
		}

		@Override
		public QNode getTargetEndNode() {
			return end;
		}

		@Override
		public boolean isSingleCategorySelection() {
			return start.getCategory() == end.getCategory();
		}

		/** The items of the range: the selected items, or the items under the selected groups. */
		List<QItem> getItems() {
			List<? extends QNode> siblings = start.getParent().getChildren();
			List<QItem> items = new ArrayList<>();
			for (QNode node : siblings.subList(siblings.indexOf(start), siblings.indexOf(end) + 1))
				collect(node, items);
			return items;
		}

		private void collect(QNode node, List<QItem> items) {
			if (node instanceof QItem)
				items.add((QItem) node);
			else
				node.getChildren().forEach(child -> collect(child, items));
		}

		@Override
		public long getCellCount() {
			long count = getItems().size();
			for (QCategory category : matrix.getCategories())
				if (category != start.getCategory())
					count *= category.getItemCount();
			return count;
		}

		@Override
		public QInternalProjectionNodeRange createViaSelection(QItem item, boolean extend, boolean toggle) {
			return extend && item.getParent() == start.getParent() ? new NodeRange(start, item) : new NodeRange(item, item);
		}

		@Override
		public CategoryRange getRangeForCategory(QCategory category) {
			return () -> category == start.getCategory() ? getItems().stream() : category.getItems().stream().map(i -> (QItem) i);
		}

		@Override
		public <T> T getInterface(Class<T> type) {
			return type.isInstance(this) ? type.cast(this) : null;
		}
	}

	/** The selection of one cell of the grid. */
	public class CellRange implements QInternalFullProjectionCellRange {
		private final XCoordinate coordinate;

		public CellRange(XCoordinate coordinate) {
			this.coordinate = coordinate;
		}

		@Override
		public FullProjection getProjection() {
			return FullProjection.this;
		}

		@Override
		public boolean isSingleCell() {
			return true;
		}

		@Override
		public CellIterator getCellIterator() {
			Iterator<QCell> iterator = List.of(matrix.getCell(coordinate)).iterator();
			return new CellIterator() {
				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public QCell next() {
					return iterator.next();
				}
			};
		}
	}
}
