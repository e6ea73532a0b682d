package com.sytalin.ui.internal.grid;

/**
 * Stand-in for the host grid's rendering of one cell: the renderers registered with CellRendererExtensionManager
 * for the cell's type, the highest priority first, each handing on to the next through this context, and at the
 * end the grid's plain painting: a background and the cell's text.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.sytalin.render.api.grid.CellRendererExtensionManager;
import com.sytalin.render.api.grid.CellRendererExtensionManager.RendererType;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.render.api.grid.QRenderContext;

public final class RenderChain<C> implements QRenderContext<C> {
	private final List<ICellRenderer<C>> renderers;
	private final int index;
	private final Color background;
	private final Function<C, String> text;

	/** The chain of the type's renderers, ending in a cell of the background colour that shows the text. */
	@SuppressWarnings("unchecked")
	public RenderChain(RendererType type, Color background, Function<C, String> text) {
		List<ICellRenderer<C>> renderers = new ArrayList<>();
		CellRendererExtensionManager.instance().getRenderers(type).forEach(r -> renderers.add((ICellRenderer<C>) r));
		Collections.reverse(renderers);
		this.renderers = renderers;
		this.index = 0;
		this.background = background;
		this.text = text;
	}

	private RenderChain(RenderChain<C> previous) {
		this.renderers = previous.renderers;
		this.index = previous.index + 1;
		this.background = previous.background;
		this.text = previous.text;
	}

	private ICellRenderer<C> renderer() {
		return index < renderers.size() ? renderers.get(index) : null;
	}

	/** Paints the cell's background and contents in the bounds. */
	public void paint(Graphics g, Rectangle bounds, C cell) {
		paintBackground(g, new Rectangle(bounds), cell);
		paintContents(g, new Rectangle(bounds), cell);
		g.setColor(Color.LIGHT_GRAY);
		g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
	}

	/** The renderers' tool tip for the point of the cell, as HTML, or null when none has one. */
	public String getTooltipText(Point point, C cell, Rectangle bounds) {
		StringBuilder text = new StringBuilder();
		for (ICellRenderer<C> renderer : renderers)
			renderer.getTooltipText(point, text, cell, new Rectangle(bounds));
		return text.length() == 0 ? null : "<html>" + text + "</html>";
	}

	@Override
	public void paintBackground(Graphics g, Rectangle bounds, C cell) {
		if (renderer() != null) {
			renderer().paintBackground(g, bounds, cell, new RenderChain<>(this));
		} else {
			g.setColor(background);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	@Override
	public void paintContents(Graphics g, Rectangle bounds, C cell) {
		if (renderer() != null) {
			renderer().paintContents(g, bounds, cell, new RenderChain<>(this));
		} else {
			String value = text.apply(cell);
			if (value != null) {
				FontMetrics metrics = g.getFontMetrics();
				g.setColor(Color.BLACK);
				g.drawString(value, bounds.x + 4, bounds.y + (bounds.height + metrics.getAscent() - metrics.getDescent()) / 2);
			}
		}
	}

	@Override
	public int getPreferredHeight(C cell, int width) {
		return renderer() != null ? renderer().getPreferredHeight(cell, width, new RenderChain<>(this)) : SpreadsheetView.CELL_HEIGHT;
	}

	@Override
	public int getPreferredWidth(C cell, int height) {
		return renderer() != null ? renderer().getPreferredWidth(cell, height, new RenderChain<>(this)) : SpreadsheetView.CELL_WIDTH;
	}
}
