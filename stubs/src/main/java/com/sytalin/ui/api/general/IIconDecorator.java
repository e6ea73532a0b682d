package com.sytalin.ui.api.general;

import java.awt.Component;
import java.awt.Graphics;

/** Stand-in for the host's or the maker's com.sytalin.ui.api.general.IIconDecorator: only what the plug-ins call. */
public interface IIconDecorator extends Cloneable {

	boolean canDecorate(IHasDecoratedIcon object);

	/** Each decorated icon gets its own clone of the decorator, set up with the icon. */
	void setup(QDecoratedIcon icon);

	void paintIcon(QDecoratedIcon icon, Component c, Graphics g, int x, int y);

	void paintIcon(Component c, Graphics g, int x, int y);

	IIconDecorator clone();
}
