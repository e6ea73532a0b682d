package com.subx.general.ui.iapi.dialogs;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.dialogs.SubxOptionPane: only what the plug-ins call. */
public class SubxOptionPane {

	/** Shows a message with its details below it; the details are HTML when they contain markup. */
	public static void showNotifyWithDetailsDialog(Component parent, String message, String title, String details, boolean html) {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap 1"));
		panel.add(new JLabel(wrap(message)));
		String text = details == null ? "" : details;
		JEditorPane detailPane = new JEditorPane(html || text.contains("<") ? "text/html" : "text/plain", text);
		detailPane.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(detailPane);
		scrollPane.setPreferredSize(new Dimension(450, 200));
		panel.add(scrollPane, "grow, push");
		JOptionPane.showMessageDialog(parent, panel, title, JOptionPane.WARNING_MESSAGE);
	}

	public static void showWrappedMessageDialog(Component parent, String message, String title, int messageType) {
		JOptionPane.showMessageDialog(parent, new JLabel(wrap(message)), title, messageType);
	}

	private static String wrap(String message) {
		if (message != null && message.startsWith("<html>"))
			return message;
		String text = message == null ? "" : message.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>");
		return "<html><div style=\"width:350px\">" + text + "</div></html>";
	}
}
