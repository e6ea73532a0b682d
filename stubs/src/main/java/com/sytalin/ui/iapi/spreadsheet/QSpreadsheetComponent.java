package com.sytalin.ui.iapi.spreadsheet;

import com.subx.general.core.api.operation.VoidOperation;
import com.sytalin.core.api.grid.QFullProjection;
import com.sytalin.ui.iapi.axis.QCategoryAxisComponent;

import javax.swing.JComponent;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.spreadsheet.QSpreadsheetComponent: only what the plug-ins call. */
public interface QSpreadsheetComponent {

	JComponent getComponent();

	QFullProjection getProjection();

	QCategoryAxisComponent<?> getColumnAxis();

	QCategoryAxisComponent<?> getRowAxis();

	QMatrixGridComponent getMatrixGrid();

	void perform(String name, VoidOperation operation);
}
