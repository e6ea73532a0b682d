package com.sytalin.render.api.grid;

import java.awt.Graphics;
import java.awt.Rectangle;

/** Stand-in for the host's or the maker's com.sytalin.render.api.grid.QRenderContext: only what the plug-ins call. */
public interface QRenderContext<C> {

	void paintBackground(Graphics g, Rectangle bounds, C cellContext);

	void paintContents(Graphics g, Rectangle bounds, C cellContext);

	int getPreferredHeight(C cellContext, int width);

	int getPreferredWidth(C cellContext, int height);
}
