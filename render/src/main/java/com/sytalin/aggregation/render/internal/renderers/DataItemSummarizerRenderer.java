/*
 * Sizes, paints and explains the "Summarization Method" descriptor cell of data items, deferring
 * every other cell to the render context. For a data item it loads the item into the shared label
 * via setCurrent before measuring or painting, so the label's size and text match the cell being
 * handled. Matrices that have a row category show a centred grey no-summary message instead of the
 * label.
 */
package com.sytalin.aggregation.render.internal.renderers;

import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.render.api.grid.ICellPainter;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.render.api.grid.QItemDescriptorContext;
import com.sytalin.render.api.grid.QRenderContext;
import com.subx.general.core.api.value.Alignment;
import com.subx.render.iapi.SubxPlainTextCell;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 *
 * Cell renderer for the item descriptor cell containing the summarization.
 *
 */
public class DataItemSummarizerRenderer extends AbstractDataItemRenderer<QItemDescriptorContext>
		implements ICellRenderer<QItemDescriptorContext> {

	@Override
	public int getPreferredHeight(QItemDescriptorContext cellContext, int width,
			QRenderContext<QItemDescriptorContext> context) {
		// setCurrent must come before reading the preferred size, since the label still holds
		// whichever item was last loaded.
		QDataItem item = getDataItem(cellContext);
		if (item != null) {
			setCurrent(item);
			return label.getPreferredSize().height;
		}
		return context.getPreferredHeight(cellContext, width);
	}

	@Override
	public int getPreferredWidth(QItemDescriptorContext cellContext, int height,
			QRenderContext<QItemDescriptorContext> context) {
		QDataItem item = getDataItem(cellContext);
		if (item != null) {
			setCurrent(item);
			return label.getPreferredSize().width;
		}
		return context.getPreferredWidth(cellContext, height);

	}

	@Override
	public void getTooltipText(Point p, StringBuilder text, QItemDescriptorContext cellContext, Rectangle cellBounds) {
		QDataItem item = getDataItem(cellContext);
		if (item != null) {
			buildToolTip(text, item);
		}
	}

	@Override
	public ICellPainter<QItemDescriptorContext> copy() {
		// A fresh instance carries no current item or label state over from this one.
		return new DataItemSummarizerRenderer();
	}

	@Override
	public void paintContents(Graphics g, Rectangle cellBounds, QItemDescriptorContext cellContext,
			QRenderContext<QItemDescriptorContext> context) {
		QDataItem item = getDataItem(cellContext);
		if (item != null) {
			if (canSummarize(cellContext)) {
				setCurrent(item);
				// A clipped child Graphics is created for the label and disposed in finally, so
				// the caller's Graphics keeps its state even if painting throws.
				Graphics labelGraphics = g.create(cellBounds.x, cellBounds.y, cellBounds.width, cellBounds.height);
				try {
					label.setBounds(cellBounds);
					label.doLayout();
					label.paint(labelGraphics);
				} finally {
					labelGraphics.dispose();
				}
			} else {
				g.setColor(cDefaultColor);
				SubxPlainTextCell.renderSingleLine(g, Messages.getString("DataItemRenderer_NOSummaryLabel"),
						cDefaultFont, cellBounds, Alignment.HorizontalAlignment.Center,
						Alignment.VerticalAlignment.Middle);
			}
		} else
			super.paintContents(g, cellBounds, cellContext, context);
	}

}
