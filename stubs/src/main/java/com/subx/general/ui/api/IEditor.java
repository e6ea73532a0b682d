package com.subx.general.ui.api;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.IEditor: only what the plug-ins call. */
public interface IEditor {

	void stopEditing();

	void cancelEditing();
}
