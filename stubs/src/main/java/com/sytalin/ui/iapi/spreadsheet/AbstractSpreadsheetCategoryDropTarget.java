package com.sytalin.ui.iapi.spreadsheet;

import com.subx.general.ui.api.dnd.XDropContext;
import com.sytalin.ui.iapi.axis.QCategoryAxisComponent;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.spreadsheet.AbstractSpreadsheetCategoryDropTarget: only what the plug-ins call. */
public abstract class AbstractSpreadsheetCategoryDropTarget<T extends QSpreadsheetComponent> {

	protected T target;
	protected AbstractCategoryTileContainer<?> currentDropTarget;

	public void setTarget(T target) {
		this.target = target;
	}

	public abstract DataFlavor getPreferredDataFlavor();

	public abstract boolean supportsFlavor(DataFlavor flavor);

	public abstract boolean updateDrag(XDropContext dropContext);

	public abstract boolean acceptDrop(XDropContext dropContext);

	public abstract void dragExit(XDropContext dropContext);

	/** The axis nearest to the origin of a tile, in the spreadsheet's coordinates. */
	protected abstract QCategoryAxisComponent<?> calculateNearestAxis(Point tileOrigin);

	/** The location, given in the component's coordinates, in the spreadsheet's coordinates. */
	protected Point getLocalPoint(Component component, Point location) {
		return SwingUtilities.convertPoint(component, location, target.getComponent());
	}

	/** The axis (row or column) under the location in the spreadsheet's coordinates, or null over the body. */
	protected AbstractCategoryTileContainer<?> calculateCategoryDrop(Point location) {
		for (QCategoryAxisComponent<?> axis : Arrays.asList(target.getColumnAxis(), target.getRowAxis()))
			if (axis != null && axis.contains(SwingUtilities.convertPoint(target.getComponent(), location, axis)))
				return axis;
		return null;
	}
}
