package com.sytalin.render.api.grid;

import java.awt.Point;
import java.awt.Rectangle;

/** Stand-in for the host's or the maker's com.sytalin.render.api.grid.ICellRenderer: only what the plug-ins call. */
public interface ICellRenderer<C> extends ICellPainter<C> {

	default int getPreferredHeight(C cellContext, int width, QRenderContext<C> context) {
		return context.getPreferredHeight(cellContext, width);
	}

	default int getPreferredWidth(C cellContext, int height, QRenderContext<C> context) {
		return context.getPreferredWidth(cellContext, height);
	}

	/** Appends the renderer's tool tip for the point of the cell to the text. */
	default void getTooltipText(Point p, StringBuilder text, C cellContext, Rectangle cellBounds) {
	}
}
