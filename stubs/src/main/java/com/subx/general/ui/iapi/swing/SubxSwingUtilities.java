package com.subx.general.ui.iapi.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/** Stand-in for the host's or the maker's com.subx.general.ui.iapi.swing.SubxSwingUtilities: only what the plug-ins call. */
public class SubxSwingUtilities {

	public static Rectangle convertRectangle(Component source, Rectangle rectangle, Component destination) {
		return SwingUtilities.convertRectangle(source, rectangle, destination);
	}

	public static Point convertPoint(Component source, Point point, Component destination) {
		return SwingUtilities.convertPoint(source, point, destination);
	}
}
