package com.sytalin.ui.iapi.actions;

import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.ui.api.QModelDocumentFrame;

/** Stand-in for the host's or the maker's com.sytalin.ui.iapi.actions.ActionUtilities: only what the plug-ins call. */
public class ActionUtilities {

	public static QModelDocumentFrame getModelFrame(IActionContext context) {
		return context.getInterface(QModelDocumentFrame.class);
	}
}
