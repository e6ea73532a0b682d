package com.subx.general.ui.iapi.tristate;

import javax.swing.JCheckBox;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.tristate.TriStateCheckBox: only what the plug-ins call. */
public class TriStateCheckBox extends JCheckBox {

	/** A mixed state shows as a pressed, selected box. */
	public void setState(TriState state) {
		setSelected(state != TriState.UNSELECTED);
		getModel().setArmed(state == TriState.MIXED);
		getModel().setPressed(state == TriState.MIXED);
	}
}
