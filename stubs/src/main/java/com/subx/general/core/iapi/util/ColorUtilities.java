package com.subx.general.core.iapi.util;

/** Stand-in for the maker's ColorUtilities (com.subx.general.core.iapi.util): only what the plug-ins call. */

import java.awt.Color;
import javax.swing.UIManager;

public class ColorUtilities {
	public static final Color cSelectedColor = selectionColor();

	private static Color selectionColor() {
		Color color = UIManager.getColor("List.selectionBackground");
		return color != null ? color : new Color(184, 207, 229);
	}
}
