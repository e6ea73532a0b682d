package com.sytalin.ui.iapi.spreadsheet;

import com.sytalin.ui.internal.grid.MatrixGridHeaderComponent;

import java.awt.Point;

import javax.swing.JComponent;

/** Stand-in for the host's matrix grid of a spreadsheet (named only through QSpreadsheetComponent.getMatrixGrid()). */
public interface QMatrixGridComponent {

	JComponent getComponent();

	MatrixGridHeaderComponent getColumnHeader();

	MatrixGridHeaderComponent getRowHeader();

	Body getBody();

	/** The cell (a RowColumn) or header node under the location, or null. */
	Object getCellAtLocation(Point location);

	interface Body {

		JComponent getComponent();
	}
}
