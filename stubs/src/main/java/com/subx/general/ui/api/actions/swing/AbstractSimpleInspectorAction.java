package com.subx.general.ui.api.actions.swing;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.swing.AbstractSimpleInspectorAction: only what the plug-ins call. */
public abstract class AbstractSimpleInspectorAction<T> extends AbstractInspectorAction<T> {

	protected AbstractSimpleInspectorAction() {
	}
}
