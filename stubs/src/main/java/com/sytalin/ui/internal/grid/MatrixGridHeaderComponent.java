package com.sytalin.ui.internal.grid;

import com.sytalin.core.api.grid.QAxisNode;
import com.sytalin.engine.api.QNode;
import com.sytalin.ui.iapi.spreadsheet.QSpreadsheetComponent;

import java.awt.Point;

import javax.swing.JComponent;

/** Stand-in for the host's or the maker's com.sytalin.ui.internal.grid.MatrixGridHeaderComponent: only what the plug-ins call. */
public class MatrixGridHeaderComponent extends JComponent {

	private final QSpreadsheetComponent spreadsheet;

	public MatrixGridHeaderComponent(QSpreadsheetComponent spreadsheet) {
		this.spreadsheet = spreadsheet;
	}

	public QSpreadsheetComponent getSpreadsheet() {
		return spreadsheet;
	}

	/** The header node under the location; the stand-in header lays out no nodes, so there is none. */
	public QAxisNode<? extends QNode> hover(Point location) {
		return null;
	}

	/** Ends the hover feedback of a drag; the stand-in shows none. */
	public void endDrag() {
	}
}
