package com.sytalin.ui.api;

import com.subx.document.ui.iapi.DocumentUIApplication;
import com.sytalin.ui.internal.Application;

import java.awt.Frame;

import javax.swing.JFrame;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.QApplicationUI: only what the plug-ins call. */
public abstract class QApplicationUI extends DocumentUIApplication {

	public static QApplicationUI getInstance() {
		return Application.instance();
	}

	/** The active document window, or null when none is active. */
	public JFrame getActiveDocument() {
		for (Frame frame : Frame.getFrames())
			if (frame instanceof JFrame && frame.isActive())
				return (JFrame) frame;
		return null;
	}
}
