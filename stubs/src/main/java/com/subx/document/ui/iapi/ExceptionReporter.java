package com.subx.document.ui.iapi;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Stand-in for the host's or the maker's com.subx.document.ui.iapi.ExceptionReporter: only what the plug-ins call. */
public class ExceptionReporter {

	public static String generateStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static void styleAsHyperlink(JButton button) {
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setForeground(Color.BLUE);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public static void showReport(Component parent, String report) {
		JTextArea area = new JTextArea(report);
		area.setEditable(false);
		JScrollPane pane = new JScrollPane(area);
		pane.setPreferredSize(new Dimension(600, 400));
		JOptionPane.showMessageDialog(parent, pane, "Report", JOptionPane.PLAIN_MESSAGE);
	}
}
