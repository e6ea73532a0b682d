package com.subx.general.ui.iapi;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.UIUtilities: only what the plug-ins call. */
public class UIUtilities {

	public static JTextArea createNonInteractiveTextArea() {
		return createNonInteractiveTextArea(null, null);
	}

	public static JTextArea createNonInteractiveTextArea(String text) {
		return createNonInteractiveTextArea(null, text);
	}

	/** A wrapping, read-only text area that looks like a label on the given parent. */
	public static JTextArea createNonInteractiveTextArea(Component parent, String text) {
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setFocusable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setBorder(null);
		area.setFont(UIManager.getFont("Label.font"));
		area.setBackground(parent != null ? parent.getBackground() : UIManager.getColor("Label.background"));
		return area;
	}

	public static JComponent createScrollableDialogBody(String text) {
		JLabel label = new JLabel(text);
		JScrollPane pane = new JScrollPane(label);
		pane.setBorder(null);
		Dimension size = label.getPreferredSize();
		pane.setPreferredSize(new Dimension(Math.min(size.width + 20, 500), Math.min(size.height + 10, 300)));
		return pane;
	}
}
