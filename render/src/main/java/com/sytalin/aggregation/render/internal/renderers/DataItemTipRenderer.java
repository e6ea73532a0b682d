/*
 * Adds tooltips to header cells of item nodes while leaving size and painting to the render
 * context. A data item gets the full data item tooltip; only when the node is not a data item does
 * a foreign key interface on it produce a foreign key note.
 */
package com.sytalin.aggregation.render.internal.renderers;

import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.datalink.core.api.QForeignKeyItem;
import com.sytalin.datalink.core.api.QPrimaryKeyCategory;
import com.sytalin.datalink.core.iapi.sink.olap.ImportPropertyKeys;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.render.api.grid.ICellPainter;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.render.api.grid.QNodeContext;
import com.sytalin.render.api.grid.QRenderContext;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;

public class DataItemTipRenderer extends AbstractDataItemRenderer<QNodeContext>implements ICellRenderer<QNodeContext> {

	@Override
	public int getPreferredHeight(QNodeContext cellContext, int width, QRenderContext<QNodeContext> context) {
		return context.getPreferredHeight(cellContext, width);
	}

	@Override
	public int getPreferredWidth(QNodeContext cellContext, int height, QRenderContext<QNodeContext> context) {
		return context.getPreferredWidth(cellContext, height);
	}

	@Override
	public void getTooltipText(Point p, StringBuilder text, QNodeContext cellContext, Rectangle cellBounds) {
		QNode targetNode = cellContext.getTargetNode();
		if (targetNode instanceof QItem) {
			// Both lookups happen up front, but the data item branch wins when both exist.
			QDataItem item = QDataItem.getDataItem((QItem) targetNode, cellContext.getMatrix());
			QForeignKeyItem fkItem = targetNode.getInterface(QForeignKeyItem.class);

			if (item != null) {
				buildToolTip(text, item);
			} else if (fkItem != null) {
				buildForeignKeyTip(text, fkItem);

			}

		}
	}

	/**
	 * Rows carrying an import name add no text; for the rest the message names the row and its
	 * foreign key category, or reports that no primary key category is present.
	 */
	private void buildForeignKeyTip(StringBuilder text, QForeignKeyItem fkItem) {
		// if this row does not have an import row name, then it wasn't imported.
		if (fkItem.getItem().get(ImportPropertyKeys.cImportNameKey) == null) {
			QPrimaryKeyCategory foreignKeyCategory = fkItem.getForeignKeyCategory();
			String name = fkItem.getItem().getName();
			if (foreignKeyCategory != null)
				text.append(MessageFormat.format(Messages.getString("DataItemRenderer_NonImportForeignKey"), name,
						foreignKeyCategory.getCategory()));
			else
				text.append(Messages.getString("DataItemRenderer_PrimaryKeyCategoryNotPresent"));
		}
	}

	@Override
	public ICellPainter<QNodeContext> copy() {
		return new DataItemTipRenderer();
	}

}
