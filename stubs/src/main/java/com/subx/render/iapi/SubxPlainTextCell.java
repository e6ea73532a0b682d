package com.subx.render.iapi;

import com.subx.general.core.api.value.Alignment;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Stand-in for the host's or the maker's com.subx.render.iapi.SubxPlainTextCell: only what the plug-ins call. */
public class SubxPlainTextCell {

	/** Draws the text on one line in the current colour, aligned in the bounds and clipped to them. */
	public static void renderSingleLine(Graphics g, String text, Font font, Rectangle bounds, Alignment.HorizontalAlignment horizontal,
			Alignment.VerticalAlignment vertical) {
		if (text == null)
			return;
		Graphics c = g.create(bounds.x, bounds.y, bounds.width, bounds.height);
		try {
			c.setFont(font);
			FontMetrics metrics = c.getFontMetrics();
			String h = String.valueOf(horizontal).toLowerCase();
			String v = String.valueOf(vertical).toLowerCase();
			int width = metrics.stringWidth(text);
			int x = h.startsWith("center") ? (bounds.width - width) / 2 : h.startsWith("right") ? bounds.width - width : 0;
			int y = v.startsWith("top") ? metrics.getAscent()
					: v.startsWith("bottom") ? bounds.height - metrics.getDescent()
					: (bounds.height - metrics.getHeight()) / 2 + metrics.getAscent();
			c.drawString(text, x, y);
		} finally {
			c.dispose();
		}
	}
}
