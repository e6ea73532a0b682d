package com.sytalin.ui.iapi.axis;

import com.sytalin.engine.api.QCategory;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.axis.QCategoryTile: only what the plug-ins call. */
public class QCategoryTile extends JLabel {

	private final QCategory category;

	public QCategoryTile(QCategory category) {
		super(category.getName());
		this.category = category;
		markReplaceCandidate(false);
	}

	public QCategory getCategory() {
		return category;
	}

	public JComponent getComponent() {
		return this;
	}

	/** Outlines the tile while a drop would replace its category. */
	public void markReplaceCandidate(boolean candidate) {
		setBorder(BorderFactory.createLineBorder(candidate ? Color.decode("#e84f89") : Color.GRAY, candidate ? 2 : 1));
	}
}
