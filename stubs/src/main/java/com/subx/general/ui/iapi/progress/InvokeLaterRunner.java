package com.subx.general.ui.iapi.progress;

import java.awt.Component;

import javax.swing.SwingUtilities;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.progress.InvokeLaterRunner: only what the plug-ins call. */
public class InvokeLaterRunner {

	public static void invokeLater(Component owner, Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}
}
