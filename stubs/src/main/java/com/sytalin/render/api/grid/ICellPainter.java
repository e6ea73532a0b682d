package com.sytalin.render.api.grid;

import java.awt.Graphics;
import java.awt.Rectangle;

/** Stand-in for the host's or the maker's com.sytalin.render.api.grid.ICellPainter: only what the plug-ins call. */
public interface ICellPainter<C> {

	default void paintBackground(Graphics g, Rectangle bounds, C cellContext, QRenderContext<C> context) {
		context.paintBackground(g, bounds, cellContext);
	}

	default void paintContents(Graphics g, Rectangle bounds, C cellContext, QRenderContext<C> context) {
		context.paintContents(g, bounds, cellContext);
	}

	ICellPainter<C> copy();
}
