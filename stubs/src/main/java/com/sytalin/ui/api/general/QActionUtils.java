package com.sytalin.ui.api.general;

import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.ui.api.QModelDocumentFrame;

import java.awt.Component;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.general.QActionUtils: only what the plug-ins call. */
public class QActionUtils {

	public static final QActionUtils cInstance = new QActionUtils();

	public QModelDocumentFrame getModelFrame(IActionContext context) {
		return context.getInterface(QModelDocumentFrame.class);
	}

	public Component getComponent(IActionContext context) {
		return context.getInterface(Component.class);
	}
}
