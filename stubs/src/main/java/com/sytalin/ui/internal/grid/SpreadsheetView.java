package com.sytalin.ui.internal.grid;

/**
 * Stand-in for the host's spreadsheet view of a matrix: the category tiles of its page, column and row axes, and a
 * grid of node headers (groups and items), item descriptors and cells. Tiles, headers and descriptors are painted
 * by the renderers registered with CellRendererExtensionManager, with their tool tips; a click on a descriptor
 * starts the editors registered with CellEditorExtensionManager. A click selects a tile, a header or a cell.
 * The drop targets declared at com.sytalin.ui.dropTargets (axis, header and spreadsheet) are installed on its
 * axes, its headers and itself, and a drag over the view is handed to those under the pointer.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import com.subx.document.ui.iapi.DocumentUIApplication;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.ui.api.IEditor;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.api.dnd.XDropContext;
import com.subx.general.ui.iapi.dnd2.IDropTarget;
import com.sytalin.core.api.grid.QAxisNode;
import com.sytalin.core.api.grid.RowColumn;
import com.sytalin.core.api.view.QModelingMatrixView;
import com.sytalin.core.iapi.view.IHasProjection;
import com.sytalin.core.iapi.view.QInternalProjectedView;
import com.sytalin.core.iapi.view.spreadsheet.QInternalProjectionNodeRange;
import com.sytalin.core.internal.view.spreadsheet.FullProjection;
import com.sytalin.engine.api.QCategory;
import com.sytalin.engine.api.QGroup;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.render.api.grid.CellRendererExtensionManager.RendererType;
import com.sytalin.ui.api.QModelDocumentFrame;
import com.sytalin.ui.api.general.IHasDecoratedIcon;
import com.sytalin.ui.api.general.IIconDecorator;
import com.sytalin.ui.api.grid.render.CellEditorExtensionManager;
import com.sytalin.ui.api.grid.render.ICellEditor;
import com.sytalin.ui.api.grid.render.QEditContext;
import com.sytalin.ui.internal.ModelDocumentFrame;
import com.sytalin.ui.iapi.axis.QCategoryAxisComponent;
import com.sytalin.ui.iapi.axis.QCategoryTile;
import com.sytalin.ui.iapi.spreadsheet.AbstractAxisDropTarget;
import com.sytalin.ui.iapi.spreadsheet.AbstractSpreadsheetCategoryDropTarget;
import com.sytalin.ui.iapi.spreadsheet.QInternalSpreadsheetComponent;
import com.sytalin.ui.iapi.spreadsheet.QMatrixGridComponent;
import com.sytalin.ui.iapi.spreadsheet.QSpreadsheetComponent;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class SpreadsheetView extends JPanel
		implements QModelingMatrixView, QInternalProjectedView, IHasProjection, QInternalSpreadsheetComponent, IHasDecoratedIcon {
	static final int CELL_WIDTH = 100, CELL_HEIGHT = 22;
	static final Color HEADER = new Color(0xEE, 0xEE, 0xEE), SELECTED = new Color(0xB8, 0xCF, 0xE5);

	private final QModelDocumentFrame frame;
	private final FullProjection projection;
	private final JPanel tiles = new JPanel(new MigLayout("insets 4, wrap 2"));
	private final Header rowHeader = new Header(true), columnHeader = new Header(false);
	private final Body body = new Body();
	private final Grid grid = new Grid();
	private QCategoryAxisComponent<FullProjection.Axis> rowAxis, columnAxis;
	private List<List<QItem>> rows = List.of(), columns = List.of();
	private List<Level> rowLevels = List.of(), columnLevels = List.of();
	private Object selection;
	private Component editor;
	private final List<AbstractSpreadsheetCategoryDropTarget<QSpreadsheetComponent>> spreadsheetTargets = declared("spreadsheet");
	private Runnable iconChanged = () -> {
	};

	public SpreadsheetView(QModelDocumentFrame frame, QInternalMatrix matrix) {
		super(new BorderLayout());
		this.frame = frame;
		this.projection = new FullProjection(matrix);
		JScrollPane scroll = new JScrollPane(body);
		scroll.setRowHeaderView(rowHeader);
		scroll.setColumnHeaderView(columnHeader);
		add(tiles, BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
		spreadsheetTargets.forEach(t -> t.setTarget(this));
		for (Header header : List.of(rowHeader, columnHeader))
			header.dropTargets.addAll(declared("header"));
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetDragEvent e) {
				e.acceptDrag(DnDConstants.ACTION_COPY);
			}

			@Override
			public void drop(DropTargetDropEvent e) {
				e.acceptDrop(DnDConstants.ACTION_COPY);
				e.dropComplete(SpreadsheetView.this.drop(e.getTransferable(), e.getLocation()));
			}
		}, true);
		refresh();
	}

	/** New instances of the drop targets of the kind declared at com.sytalin.ui.dropTargets. */
	private static <T> List<T> declared(String kind) {
		return ModelDocumentFrame.declared("com.sytalin.ui", "dropTargets", kind, null);
	}

	/**
	 * Hands a drag of the transferable that ends at the point of the view to the drop targets there, as the host's drag
	 * and drop does: a header's, an axis's, else the view's own. Answers whether one took the drop.
	 */
	public boolean drop(Transferable transferable, Point point) {
		Component under = SwingUtilities.getDeepestComponentAt(this, point.x, point.y);
		Header header = under instanceof Header ? (Header) under : (Header) SwingUtilities.getAncestorOfClass(Header.class, under);
		@SuppressWarnings("unchecked")
		QCategoryAxisComponent<?> axis = under instanceof QCategoryAxisComponent ? (QCategoryAxisComponent<?>) under
				: (QCategoryAxisComponent<?>) SwingUtilities.getAncestorOfClass(QCategoryAxisComponent.class, under);
		List<IDropTarget> targets = header != null ? header.dropTargets : axis != null ? List.of(axis) : List.of();
		Component component = header != null ? header : axis;
		for (IDropTarget target : targets) {
			Point local = SwingUtilities.convertPoint(this, point, component);
			if (target.dragEnter(transferable, component, local, DropAction.Copy) != DropAction.None
					&& target.dragOver(transferable, component, local, DropAction.Copy) != DropAction.None)
				return target.drop(transferable, component, local, DropAction.Copy);
			target.dragExit(component);
		}
		for (AbstractSpreadsheetCategoryDropTarget<QSpreadsheetComponent> target : component != null ? List.<AbstractSpreadsheetCategoryDropTarget<QSpreadsheetComponent>>of() : spreadsheetTargets) {
			XDropContext enter = new XDropContext(this, transferable, point, XDropContext.DragEventType.DragEnter, DropAction.Copy);
			if (target.updateDrag(enter)
					&& target.updateDrag(new XDropContext(this, transferable, point, XDropContext.DragEventType.DragOver, enter.getDropAction())))
				return target.acceptDrop(new XDropContext(this, transferable, point, null, enter.getDropAction()));
			target.dragExit(new XDropContext(this, transferable, point, null, DropAction.None));
		}
		return false;
	}

	/** Lays the view out again from the matrix as it is now. */
	public void refresh() {
		if (editor != null && !editor.isShowing())
			editor = null;
		projection.refresh();
		rows = projection.getRowAxis().getTuples();
		columns = projection.getColumnAxis().getTuples();
		rowLevels = levels(projection.getRowAxis());
		columnLevels = levels(projection.getColumnAxis());
		tiles.removeAll();
		String[] names = { "Page", "Columns", "Rows" };
		List<QCategoryAxisComponent<FullProjection.Axis>> axes = new ArrayList<>();
		for (FullProjection.Axis axis : List.of(projection.getPageAxis(), projection.getColumnAxis(), projection.getRowAxis())) {
			axes.add(new QCategoryAxisComponent<>(axis, frame, false) {
				@Override
				public QCategoryTile createTileForCategory(QCategory category, boolean ghost) {
					Tile tile = new Tile(category);
					tile.setEnabled(!ghost);
					return tile;
				}
			});
			declared("axis").forEach(t -> axes.get(axes.size() - 1).addDropTarget((AbstractAxisDropTarget) t));
			tiles.add(new JLabel(names[axes.size() - 1]));
			tiles.add(axes.get(axes.size() - 1), "growx, pushx");
		}
		columnAxis = axes.get(1);
		rowAxis = axes.get(2);
		for (JComponent c : List.of(tiles, rowHeader, columnHeader, body)) {
			c.revalidate();
			c.repaint();
		}
	}

	/** The selection's parts that an action may ask for: a projection category, a node range, a cell range. */
	public List<Object> getSelection() {
		if (selection instanceof FullProjection.NodeRange) {
			QNode node = ((FullProjection.NodeRange) selection).getTargetStartNode();
			return List.of(selection, projection.new ProjectionCategory(node.getCategory()));
		}
		return selection == null ? List.of() : List.of(selection);
	}

	private void select(Object selected) {
		selection = selected;
		for (JComponent c : List.of(tiles, rowHeader, columnHeader, body))
			c.repaint();
	}

	/** Selects the category's tile. */
	public void selectCategory(QCategory category) {
		select(projection.new ProjectionCategory(category));
	}

	/** Selects the node's header. */
	public void selectNode(QNode node) {
		select(projection.new NodeRange(node, node));
	}

	/** Selects the cell at the row and column of the grid. */
	public void selectCell(int row, int column) {
		select(projection.new CellRange(projection.coordinate(rows.get(row), columns.get(column))));
	}

	private boolean isSelected(QCategory category) {
		return selection instanceof FullProjection.ProjectionCategory && ((FullProjection.ProjectionCategory) selection).getCategory() == category;
	}

	private boolean isSelected(QNode node) {
		return selection instanceof FullProjection.NodeRange && ((FullProjection.NodeRange) selection).getTargetStartNode() == node;
	}

	@Override
	public FullProjection getProjection() {
		return projection;
	}

	@Override
	public QInternalMatrix getMatrix() {
		return projection.getMatrix();
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public QCategoryAxisComponent<?> getColumnAxis() {
		return columnAxis;
	}

	@Override
	public QCategoryAxisComponent<?> getRowAxis() {
		return rowAxis;
	}

	@Override
	public QMatrixGridComponent getMatrixGrid() {
		return grid;
	}

	@Override
	public void perform(String name, VoidOperation operation) {
		frame.perform(name, name, operation);
	}

	/** The stand-in grid's columns and rows have one size, so there is nothing to size. */
	@Override
	public boolean canAutoSize(QInternalProjectionNodeRange range) {
		return false;
	}

	@Override
	public void autoSize(QInternalProjectionNodeRange range, boolean includeHeaders) {
	}

	/** Calls the action when a decorator of the view's icon changes. */
	public void setIconChanged(Runnable iconChanged) {
		this.iconChanged = iconChanged;
	}

	@Override
	public void iconDecorationChanged(IIconDecorator decorator) {
		iconChanged.run();
	}

	/** One line of an axis's header: the groups of a depth, the items, or an item descriptor, of one category. */
	private static final class Level {
		final int index;
		final QCategory category;
		final int depth;
		final String descriptor;

		Level(int index, QCategory category, int depth, String descriptor) {
			this.index = index;
			this.category = category;
			this.depth = depth;
			this.descriptor = descriptor;
		}

		/** The node of the line for the leaf: the item, or its group of the depth (null where there is none). */
		QNode nodeAt(List<QItem> leaf) {
			QItem item = leaf.get(index);
			if (depth < 0)
				return item;
			List<QNode> groups = new ArrayList<>();
			for (QNode parent = item.getParent(); parent instanceof QGroup; parent = parent.getParent())
				groups.add(0, parent);
			return depth < groups.size() ? groups.get(depth) : null;
		}
	}

	private List<Level> levels(FullProjection.Axis axis) {
		List<Level> levels = new ArrayList<>();
		List<QCategory> categories = axis.getCategories();
		for (int index = 0; index < categories.size(); index++) {
			QCategory category = categories.get(index);
			for (int depth = 0; depth < groupDepth(category); depth++)
				levels.add(new Level(index, category, depth, null));
			levels.add(new Level(index, category, -1, null));
			for (String descriptor : projection.getVisibleDescriptors(category))
				levels.add(new Level(index, category, -1, descriptor));
		}
		return levels;
	}

	private static int groupDepth(QNode node) {
		int depth = 0;
		for (QNode child : node.getChildren())
			if (child instanceof QGroup)
				depth = Math.max(depth, 1 + groupDepth(child));
		return depth;
	}

	/** A category tile, painted by the category renderers. */
	private class Tile extends QCategoryTile {
		Tile(QCategory category) {
			super(category);
			ToolTipManager.sharedInstance().registerComponent(this);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					selectCategory(getCategory());
				}
			});
		}

		private RenderChain<CellContext> chain() {
			return new RenderChain<>(RendererType.CATEGORY, isSelected(getCategory()) ? SELECTED : getBackground(), c -> c.getCategory().getName());
		}

		@Override
		public Dimension getPreferredSize() {
			CellContext cell = new CellContext(projection, getCategory(), null, null);
			return new Dimension(Math.max(chain().getPreferredWidth(cell, CELL_HEIGHT), getFontMetrics(getFont()).stringWidth(getText()) + 12), CELL_HEIGHT);
		}

		@Override
		protected void paintComponent(Graphics g) {
			chain().paint(g, new Rectangle(0, 0, getWidth(), getHeight()), new CellContext(projection, getCategory(), null, null));
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			return chain().getTooltipText(event.getPoint(), new CellContext(projection, getCategory(), null, null), new Rectangle(0, 0, getWidth(), getHeight()));
		}
	}

	/** A header cell: a span of leaves that show one node (or one item's descriptor) on one level. */
	private final class HeaderCell {
		final Level level;
		final QNode node;
		final Rectangle bounds;

		HeaderCell(Level level, QNode node, Rectangle bounds) {
			this.level = level;
			this.node = node;
			this.bounds = bounds;
		}

		CellContext context() {
			return new CellContext(projection, level.category, node, level.descriptor);
		}

		RenderChain<CellContext> chain() {
			Color background = isSelected(node) && level.descriptor == null ? SELECTED : HEADER;
			return level.descriptor == null ? new RenderChain<>(RendererType.HEADER, background, c -> c.getTargetNode().getName())
					: new RenderChain<>(RendererType.ITEM_DESCRIPTOR, Color.WHITE, c -> ((QItem) c.getTargetNode()).getDescriptorValue(c.getDescriptor()));
		}
	}

	/** The row or column header of the grid. */
	private final class Header extends MatrixGridHeaderComponent {
		final boolean vertical;
		final List<IDropTarget> dropTargets = new ArrayList<>();

		Header(boolean vertical) {
			super(SpreadsheetView.this);
			this.vertical = vertical;
			setLayout(null);
			ToolTipManager.sharedInstance().registerComponent(this);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					HeaderCell cell = cellAt(e.getPoint());
					if (cell != null) {
						selectNode(cell.node);
						if (cell.level.descriptor != null)
							edit(cell, e);
					}
				}
			});
		}

		List<Level> levels() {
			return vertical ? rowLevels : columnLevels;
		}

		List<List<QItem>> leaves() {
			return vertical ? rows : columns;
		}

		@Override
		public Dimension getPreferredSize() {
			return vertical ? new Dimension(levels().size() * CELL_WIDTH, leaves().size() * CELL_HEIGHT)
					: new Dimension(leaves().size() * CELL_WIDTH, levels().size() * CELL_HEIGHT);
		}

		/** The header cell of the level that spans the leaf. */
		HeaderCell cell(int line, int leaf) {
			Level level = levels().get(line);
			List<List<QItem>> leaves = leaves();
			QNode node = level.nodeAt(leaves.get(leaf));
			if (node == null)
				return null;
			int first = leaf, last = leaf;
			while (first > 0 && same(level, leaves.get(first - 1), leaves.get(leaf)))
				first--;
			while (last + 1 < leaves.size() && same(level, leaves.get(last + 1), leaves.get(leaf)))
				last++;
			Rectangle bounds = vertical ? new Rectangle(line * CELL_WIDTH, first * CELL_HEIGHT, CELL_WIDTH, (last - first + 1) * CELL_HEIGHT)
					: new Rectangle(first * CELL_WIDTH, line * CELL_HEIGHT, (last - first + 1) * CELL_WIDTH, CELL_HEIGHT);
			return new HeaderCell(level, node, bounds);
		}

		private boolean same(Level level, List<QItem> a, List<QItem> b) {
			return a.subList(0, level.index).equals(b.subList(0, level.index)) && Objects.equals(level.nodeAt(a), level.nodeAt(b));
		}

		HeaderCell cellAt(Point point) {
			int line = (vertical ? point.x : point.y) / (vertical ? CELL_WIDTH : CELL_HEIGHT);
			int leaf = (vertical ? point.y : point.x) / (vertical ? CELL_HEIGHT : CELL_WIDTH);
			return point.x < 0 || point.y < 0 || line >= levels().size() || leaf >= leaves().size() ? null : cell(line, leaf);
		}

		@Override
		public QAxisNode<? extends QNode> hover(Point location) {
			HeaderCell cell = cellAt(location);
			return cell == null ? null : projection.new NodeRange(cell.node, cell.node);
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(HEADER);
			g.fillRect(0, 0, getWidth(), getHeight());
			for (int line = 0; line < levels().size(); line++) {
				for (int leaf = 0; leaf < leaves().size(); leaf++) {
					HeaderCell cell = cell(line, leaf);
					if (cell != null && (vertical ? cell.bounds.y == leaf * CELL_HEIGHT : cell.bounds.x == leaf * CELL_WIDTH))
						cell.chain().paint(g, cell.bounds, cell.context());
				}
			}
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			HeaderCell cell = cellAt(event.getPoint());
			return cell == null ? null : cell.chain().getTooltipText(event.getPoint(), cell.context(), cell.bounds);
		}

		/** Puts the first editor that takes the descriptor cell over it. */
		@SuppressWarnings("unchecked")
		void edit(HeaderCell cell, MouseEvent event) {
			List<ICellEditor<?>> editors = new ArrayList<>(CellEditorExtensionManager.instance().getEditors(CellEditorExtensionManager.EditorType.ITEM_DESCRIPTOR));
			Collections.reverse(editors);
			for (ICellEditor<?> cellEditor : editors) {
				IEditor component = ((ICellEditor<CellContext>) cellEditor).getEditorComponent(event, cell.context(), new QEditContext() {
					@Override
					public JComponent getComponent() {
						return Header.this;
					}

					@Override
					public void performOperation(String name, VoidOperation operation) {
						perform(name, operation);
					}

					@Override
					public void didEndEdit(boolean canceled) {
						if (editor != null)
							remove(editor);
						editor = null;
						refresh();
					}
				});
				if (component != null) {
					DocumentUIApplication.runningInstance().setCurrentEdit(component);
					editor = (Component) component;
					add(editor);
					editor.setBounds(cell.bounds);
					editor.validate();
					repaint();
					return;
				}
				if (event.isConsumed())
					return;
			}
		}
	}

	/** The cells of the grid. */
	private final class Body extends JComponent implements QMatrixGridComponent.Body {
		Body() {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					Object cell = grid.getCellAtLocation(e.getPoint());
					if (cell instanceof RowColumn)
						selectCell(((RowColumn) cell).row, ((RowColumn) cell).column);
				}
			});
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(columns.size() * CELL_WIDTH, rows.size() * CELL_HEIGHT);
		}

		@Override
		protected void paintComponent(Graphics g) {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
			XCoordinate selected = selection instanceof FullProjection.CellRange
					? ((FullProjection.CellRange) selection).getCellIterator().next().getLocation() : null;
			for (int row = 0; row < rows.size(); row++) {
				for (int column = 0; column < columns.size(); column++) {
					XCoordinate coordinate = projection.coordinate(rows.get(row), columns.get(column));
					Rectangle bounds = new Rectangle(column * CELL_WIDTH, row * CELL_HEIGHT, CELL_WIDTH, CELL_HEIGHT);
					String text = getMatrix().getCell(coordinate).getValue().getStringRepresentation();
					new RenderChain<CellContext>(null, coordinate.equals(selected) ? SELECTED : Color.WHITE, c -> text).paint(g, bounds, null);
				}
			}
		}
	}

	/** The grid: its headers and its cells. */
	private final class Grid implements QMatrixGridComponent {
		@Override
		public JComponent getComponent() {
			return SpreadsheetView.this;
		}

		@Override
		public MatrixGridHeaderComponent getColumnHeader() {
			return columnHeader;
		}

		@Override
		public MatrixGridHeaderComponent getRowHeader() {
			return rowHeader;
		}

		@Override
		public Body getBody() {
			return body;
		}

		@Override
		public Object getCellAtLocation(Point location) {
			int row = location.y / CELL_HEIGHT, column = location.x / CELL_WIDTH;
			return location.x < 0 || location.y < 0 || row >= rows.size() || column >= columns.size() ? null : new RowColumn(row, column);
		}
	}
}
