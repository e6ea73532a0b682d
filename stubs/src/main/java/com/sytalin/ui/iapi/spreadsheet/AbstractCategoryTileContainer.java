package com.sytalin.ui.iapi.spreadsheet;

import com.subx.general.ui.iapi.dnd2.IDropTarget;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.spreadsheet.AbstractCategoryTileContainer: only what the plug-ins call. */
public abstract class AbstractCategoryTileContainer<A> extends JPanel implements IDropTarget {

	protected AbstractCategoryTileContainer(LayoutManager layout) {
		super(layout);
	}

	public abstract A getAxis();
}
