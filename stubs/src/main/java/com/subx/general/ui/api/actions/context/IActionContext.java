package com.subx.general.ui.api.actions.context;

import com.subx.general.core.api.operation.VoidOperation;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.context.IActionContext: only what the plug-ins call. */
public interface IActionContext {

	<T> T getInterface(Class<T> type);

	/** Performs an operation as one undoable step with the given name. */
	void perform(String name, VoidOperation operation);
}
