package com.sytalin.core.api.grid;

/** Stand-in for the host's or the maker's com.sytalin.core.api.grid.RowColumn: only what the plug-ins call. */
public final class RowColumn {
	public final int row;
	public final int column;

	public RowColumn(int row, int column) {
		this.row = row;
		this.column = column;
	}
}
