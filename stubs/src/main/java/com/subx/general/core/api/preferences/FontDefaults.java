package com.subx.general.core.api.preferences;

import java.awt.Font;

/** Stand-in for the host's or the maker's com.subx.general.core.api.preferences.FontDefaults: only what the plug-ins call. */
public class FontDefaults {

	public static Font getDefaultCodeFont() {
		return new Font(Font.MONOSPACED, Font.PLAIN, 12);
	}
}
