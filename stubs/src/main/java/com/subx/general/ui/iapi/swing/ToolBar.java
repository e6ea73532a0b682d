package com.subx.general.ui.iapi.swing;

import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.swing.ToolBar: only what the plug-ins call. */
public class ToolBar extends JToolBar {

	public ToolBar(String name) {
		super(name);
		setFloatable(false);
		setLayout(new MigLayout("insets 0, gap 0"));
	}
}
