package com.sytalin.ui.api;

import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.ui.api.actions.context.IActionContext;
import com.sytalin.core.api.QModelDocument;
import com.sytalin.engine.api.QModel;

import javax.swing.JFrame;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.QModelDocumentFrame: only what the plug-ins call. */
public interface QModelDocumentFrame extends IActionContext {

	JFrame getFrame();

	QModel getModel();

	QModelDocument getModelDocument();

	/** Performs the operation as one undoable step, showing the progress message while it runs. */
	void perform(String progressMessage, String undoName, VoidOperation operation);
}
