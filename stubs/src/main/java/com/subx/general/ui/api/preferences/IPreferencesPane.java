package com.subx.general.ui.api.preferences;

import javax.swing.JComponent;

/** Stand-in for the host's or the maker's com.subx.general.ui.api.preferences.IPreferencesPane: only what the plug-ins call. */
public interface IPreferencesPane {

	JComponent getPane();

	void commit();

	void cancel();

	void reset();
}
