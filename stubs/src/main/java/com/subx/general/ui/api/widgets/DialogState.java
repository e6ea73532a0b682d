package com.subx.general.ui.api.widgets;

import com.subx.general.core.api.ReturnState;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.widgets.DialogState: only what the plug-ins call. */
public class DialogState {

	public ReturnState.State result = ReturnState.State.Cancel;
	public Object value;

	public DialogState(Object value) {
		this.value = value;
	}
}
