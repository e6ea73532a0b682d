package com.sytalin.ui.internal;

import com.sytalin.ui.api.QApplicationUI;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/** Stand-in for the host's or the maker's com.sytalin.ui.internal.Application: only what the plug-ins call. */
public class Application extends QApplicationUI {

	private static Application sInstance;

	public static synchronized Application instance() {
		if (sInstance == null)
			sInstance = new Application();
		return sInstance;
	}

	private Application() {
	}

	/** The colours of the host's look and feel that the plug-ins' renderers read. */
	public static void installLookAndFeel() {
		UIManager.put("borderGrey", new ColorUIResource(0x80, 0x80, 0x80));
		UIManager.put("borderHighlight", new ColorUIResource(0x3A, 0x7B, 0xD5));
	}
}
