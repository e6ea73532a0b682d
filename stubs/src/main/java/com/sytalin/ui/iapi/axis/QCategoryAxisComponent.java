package com.sytalin.ui.iapi.axis;

import com.subx.general.ui.api.actions.context.IActionContext;
import com.subx.general.ui.api.dnd.DropAction;
import com.subx.general.ui.api.dnd.XDropContext;
import com.sytalin.core.api.grid.QCategoryAxis;
import com.sytalin.engine.api.QCategory;
import com.sytalin.ui.iapi.spreadsheet.AbstractAxisDropTarget;
import com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.axis.QCategoryAxisComponent: the tiles of an axis's categories, handing drags over them to the axis drop targets that the host installs. */
public class QCategoryAxisComponent<A extends QCategoryAxis> extends AbstractCategoryTileContainer<A> {

	private final A axis;
	private final IActionContext actionContext;
	private final boolean vertical;
	private final List<AbstractAxisDropTarget> dropTargets = new ArrayList<>();

	/** Shows one tile for each category of the axis, in a row or, for a vertical axis, in a column. */
	public QCategoryAxisComponent(A axis, IActionContext actionContext, boolean vertical) {
		super(new MigLayout(vertical ? "insets 0, flowy" : "insets 0"));
		this.axis = axis;
		this.actionContext = actionContext;
		this.vertical = vertical;
		for (QCategory category : axis.getCategories())
			add(createTileForCategory(category, false));
	}

	@Override
	public A getAxis() {
		return axis;
	}

	public IActionContext getActionContext() {
		return actionContext;
	}

	public boolean isVertical() {
		return vertical;
	}

	public JComponent getComponent() {
		return this;
	}

	/** A ghost tile stands for a category being dragged and looks disabled. */
	public QCategoryTile createTileForCategory(QCategory category, boolean ghost) {
		QCategoryTile tile = new QCategoryTile(category);
		tile.setEnabled(!ghost);
		return tile;
	}

	public QCategoryTile getTileForCategory(QCategory category) {
		for (Component c : getComponents())
			if (c instanceof QCategoryTile && ((QCategoryTile) c).getCategory() == category)
				return (QCategoryTile) c;
		return null;
	}

	public int getIndexForCategory(QCategory category) {
		int index = 0;
		for (Component c : getComponents()) {
			if (c instanceof QCategoryTile) {
				if (((QCategoryTile) c).getCategory() == category)
					return index;
				index++;
			}
		}
		return -1;
	}

	public QCategory getCategoryUnderPoint(Point location, QCategory dragged) {
		for (Component c : getComponents())
			if (c instanceof QCategoryTile && c.getBounds().contains(location) && ((QCategoryTile) c).getCategory() != dragged)
				return ((QCategoryTile) c).getCategory();
		return null;
	}

	/** The number of tiles, other than the dragged category's, that lie before the location. */
	public int calculateCategoryDropIndex(Point location, QCategory dragged) {
		int index = 0;
		for (Component c : getComponents()) {
			if (c instanceof QCategoryTile && ((QCategoryTile) c).getCategory() != dragged) {
				double center = vertical ? c.getBounds().getCenterY() : c.getBounds().getCenterX();
				if (center < (vertical ? location.y : location.x))
					index++;
			}
		}
		return index;
	}

	/** Adds the category to the axis's matrix and shows its tile at the index. */
	public void addCategory(QCategory category, int index) {
		axis.getMatrix().addCategory(category);
		add(createTileForCategory(category, false), Math.min(index, getComponentCount()));
		revalidate();
		repaint();
	}

	/** The host installs the drop targets of the axis here; drags over the axis are handed to them. */
	public void addDropTarget(AbstractAxisDropTarget dropTarget) {
		dropTarget.setTarget(this);
		dropTargets.add(dropTarget);
	}

	private DropAction update(Transferable transferable, Component component, Point location, DropAction action, XDropContext.DragEventType type) {
		for (AbstractAxisDropTarget dropTarget : dropTargets) {
			XDropContext context = new XDropContext(this, transferable, SwingUtilities.convertPoint(component, location, this), type, action);
			if (Arrays.stream(transferable.getTransferDataFlavors()).anyMatch(dropTarget::supportsFlavor) && dropTarget.updateDrag(context))
				return context.getDropAction();
		}
		return DropAction.None;
	}

	@Override
	public DropAction dragEnter(Transferable transferable, Component component, Point location, DropAction action) {
		return update(transferable, component, location, action, XDropContext.DragEventType.DragEnter);
	}

	@Override
	public DropAction dragOver(Transferable transferable, Component component, Point location, DropAction action) {
		return update(transferable, component, location, action, XDropContext.DragEventType.DragOver);
	}

	@Override
	public boolean dropActionChanged(Transferable transferable, Component component, Point location, DropAction action) {
		return update(transferable, component, location, action, XDropContext.DragEventType.DropActionChange) != DropAction.None;
	}

	@Override
	public void dragExit(Component component) {
		for (AbstractAxisDropTarget dropTarget : dropTargets)
			dropTarget.dragExit(new XDropContext(this, null, null, null, DropAction.None));
	}

	@Override
	public boolean drop(Transferable transferable, Component component, Point location, DropAction action) {
		for (AbstractAxisDropTarget dropTarget : dropTargets)
			if (dropTarget.acceptDrop(new XDropContext(this, transferable, SwingUtilities.convertPoint(component, location, this), null, action)))
				return true;
		return false;
	}
}
