package com.subx.general.ui.iapi.widgets;

import com.subx.general.ui.api.actions.swing.AbstractSubxAction;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.widgets.MigButtonPanel: only what the plug-ins call. */
public class MigButtonPanel extends JPanel {

	protected final JButton[] buttons;
	private final int defaultIndex;

	protected MigButtonPanel(String layoutConstraints, AbstractSubxAction[] actions, int defaultIndex, String tags) {
		super(new MigLayout(layoutConstraints));
		this.defaultIndex = defaultIndex;
		String[] tagList = tags == null ? new String[0] : tags.split(",");
		buttons = new JButton[actions.length];
		for (int i = 0; i < actions.length; i++) {
			buttons[i] = new JButton(actions[i]);
			add(buttons[i], i < tagList.length ? "tag " + tagList[i].trim() : "");
		}
	}

	/** Makes the button at the default index the default button of the window. */
	@Override
	public void addNotify() {
		super.addNotify();
		JRootPane root = getRootPane();
		if (root != null && defaultIndex >= 0 && defaultIndex < buttons.length)
			root.setDefaultButton(buttons[defaultIndex]);
	}

	public static class HorizontalButtonPanel extends MigButtonPanel {

		public HorizontalButtonPanel(AbstractSubxAction[] actions, int defaultIndex, boolean fill, String tags) {
			super(fill ? "insets 0, fillx" : "insets 0", actions, defaultIndex, tags);
		}
	}
}
