package com.subx.general.ui.api.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.swing.SOptionPane: only what the plug-ins call. */
public class SOptionPane {

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
		return JOptionPane.showConfirmDialog(parent, message, title, optionType);
	}

	public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
		JOptionPane.showMessageDialog(parent, message, title, messageType);
	}

	public static String showInputDialog(Component parent, Object message, String title, int messageType) {
		return JOptionPane.showInputDialog(parent, message, title, messageType);
	}
}
