package com.subx.general.ui.api.widgets;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.widgets.IWidget: only what the plug-ins call. */
public interface IWidget<T> {

	T getValue();
}
