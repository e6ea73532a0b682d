package com.subx.general.ui.iapi.widgets;

import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.ToolTipManager;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.ExplanationWidget: only what the plug-ins call. */
public class ExplanationWidget extends JLabel {

	private final Supplier<String> explanation;

	public ExplanationWidget(Supplier<String> explanation) {
		this.explanation = explanation;
		setIcon(new Images().getIcon("MouseOverHelpIcon.png"));
		if (getIcon() == null)
			setText("?");
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		return explanation.get();
	}
}
