package com.subx.general.ui.api.swing;

import java.awt.Component;

import javax.swing.SwingUtilities;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.swing.XSwingUtilities: only what the plug-ins call. */
public class XSwingUtilities {

	public static void invokeLater(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	public static void invokeLater(Component component, Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}
}
