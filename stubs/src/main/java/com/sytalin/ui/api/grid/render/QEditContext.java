package com.sytalin.ui.api.grid.render;

import com.subx.general.core.api.operation.VoidOperation;

import javax.swing.JComponent;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.grid.render.QEditContext: only what the plug-ins call. */
public interface QEditContext {

	JComponent getComponent();

	void performOperation(String name, VoidOperation operation);

	void didEndEdit(boolean canceled);
}
