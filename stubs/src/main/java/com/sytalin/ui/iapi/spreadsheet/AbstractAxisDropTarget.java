package com.sytalin.ui.iapi.spreadsheet;

import com.subx.general.ui.api.dnd.XDropContext;
import com.sytalin.ui.iapi.axis.QCategoryAxisComponent;
import com.sytalin.ui.iapi.axis.QCategoryTile;

import java.awt.Container;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JComponent;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.spreadsheet.AbstractAxisDropTarget: only what the plug-ins call. */
public abstract class AbstractAxisDropTarget {

	protected QCategoryAxisComponent<?> target;
	protected QCategoryTile ghost;
	protected QCategoryTile hoveredTile;
	protected JComponent strut;

	public void setTarget(QCategoryAxisComponent<?> target) {
		this.target = target;
	}

	public abstract DataFlavor getPreferredDataFlavor();

	public abstract boolean supportsFlavor(DataFlavor flavor);

	public abstract boolean updateDrag(XDropContext dropContext);

	public abstract boolean acceptDrop(XDropContext dropContext);

	public void dragExit(XDropContext dropContext) {
		clearReplaceMarking();
		removeGhost();
	}

	protected void clearReplaceMarking() {
		if (hoveredTile != null) {
			hoveredTile.markReplaceCandidate(false);
			hoveredTile = null;
		}
		if (strut != null) {
			remove(strut);
			strut = null;
		}
	}

	protected void removeGhost() {
		if (ghost != null) {
			remove(ghost);
			ghost = null;
		}
	}

	private static void remove(JComponent component) {
		Container parent = component.getParent();
		if (parent != null) {
			parent.remove(component);
			parent.revalidate();
			parent.repaint();
		}
	}
}
