package com.subx.general.ui.api.actions.swing;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.actions.swing.AbstractSimpleUpdater: only what the plug-ins call. */
public abstract class AbstractSimpleUpdater<T> {

	public abstract T getValue();
}
