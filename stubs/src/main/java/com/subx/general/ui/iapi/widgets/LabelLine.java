package com.subx.general.ui.iapi.widgets;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.LabelLine: only what the plug-ins call. */
public class LabelLine extends JPanel {

	public LabelLine(String text) {
		super(new MigLayout("insets 0", "[][grow]"));
		JLabel label = new JLabel(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		add(label);
		add(new JSeparator(), "growx");
	}
}
