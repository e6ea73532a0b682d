/*
 * Shared base for grid painters of aggregation data items: it maps a cell to a data item, builds
 * the HTML tooltip for it and paints the summarizer name through a Label. Painting and sizing fall
 * back to the render context's defaults unless a subclass intercepts them. State flows through the
 * current field: setCurrent stores the item and refreshes the label, whose text is looked up from
 * the summarizer factories of the item's field, so the label reflects an item only after
 * setCurrent.
 */
package com.sytalin.aggregation.render.internal.renderers;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.datalink.core.api.QForeignKeyItem;
import com.sytalin.datalink.core.api.QPrimaryKeyCategory;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.render.api.grid.ICellPainter;
import com.sytalin.render.api.grid.QItemDescriptorContext;
import com.sytalin.render.api.grid.QNodeContext;
import com.sytalin.render.api.grid.QRenderContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * 
 * Abstract cell painter for aggregation data items. Builds the data item tool tip and paints the
 * summarizer label; subclasses decide which cells they handle.
 * 
 */
public abstract class AbstractDataItemRenderer<C extends QNodeContext> implements ICellPainter<C> {
	public static final int cDefaultHeight = 18;
	public static final Font cDefaultFont = new JTextField().getFont();
	public static final Color cDefaultColor = UIManager.getColor("borderGrey");

	protected QDataItem current;
	/**
	 * createLabel runs while this class is being constructed, before any subclass field
	 * initializers, so an override must not depend on subclass fields.
	 */
	protected Label label = createLabel();

	@Override
	public void paintBackground(Graphics g, Rectangle cellBounds, C cellContext, QRenderContext<C> context) {
		context.paintBackground(g, cellBounds, cellContext);

	}

	@Override
	public void paintContents(Graphics g, Rectangle cellBounds, C cellContext, QRenderContext<C> context) {
		context.paintContents(g, cellBounds, cellContext);
	}

	/**
	 * Only the row descriptor "Summarization Method" on an item node yields a data item; any other
	 * cell returns null so callers use the default painting.
	 */
	protected QDataItem getDataItem(QItemDescriptorContext cellContext) {
		if ("Summarization Method".equals(cellContext.getDescriptor()) && cellContext.getTargetNode() instanceof QItem) {
			return QDataItem.getDataItem((QItem) cellContext.getTargetNode(), cellContext.getMatrix());
		} else
			return null;
	}

	protected boolean canSummarize(QNodeContext cellContext) {
		// The cast requires the matrix to be a QInternalMatrix; any other matrix type throws a
		// ClassCastException here.
		QInternalMatrix matrix = (QInternalMatrix) cellContext.getMatrix();
		QAggregationMatrix aggMatrix = matrix.getInterface(QAggregationMatrix.class);
		return aggMatrix.getRowCategory() == null; // only matrices without a row category are summarized
	}

	/**
	 * The first appended line opens the HTML DIV (first=true), and the DIV is closed exactly once:
	 * the field block closes it only when no foreign key line follows, and the foreign key line
	 * opens the DIV itself when there is no field. With both present, the tooltip lists source,
	 * optional table, field, summarization and foreign key in one DIV; with neither, nothing is
	 * appended.
	 */
	protected void buildToolTip(StringBuilder text, QDataItem item) {
		IAggregationField field = item.getField().getField();
		QForeignKeyItem fkItem = item.getItem().getInterface(QForeignKeyItem.class);
		if (field != null) {
			DataTooltipUtilities.appendSourceAndField(text, field, field.getName(), true);
			DataTooltipUtilities.append(text, DataTooltipUtilities.SUMMARIZATION_LABEL,
					item.getField().getSummarizer().getLabel(field), false);
			if (fkItem == null)
				text.append("</DIV>");
		}
		if (fkItem != null) {

			QPrimaryKeyCategory foreignKeyCategory = fkItem.getForeignKeyCategory();
			String foreignKey;
			if (foreignKeyCategory != null)
				foreignKey = MessageFormat.format(Messages.getString("DataItemRenderer_ForeignKeyAssigned"),
						foreignKeyCategory.getCategory());
			else
				foreignKey = Messages.getString("DataItemRenderer_ForeignKeyUnassigned");
			DataTooltipUtilities.append(text, Messages.getString("AbstractDataItemRenderer_ForeignKeyLabel"),
					foreignKey, field == null);
			text.append("</DIV>");
		}
	}

	/**
	 * current must be set before updateValue, which reads it; item must be non-null because
	 * canSetField is called on it.
	 */
	protected void setCurrent(QDataItem item) {
		current = item;
		label.updateValue();
		label.setEnabled(current.canSetField());
	}

	protected interface Label {

		public void updateValue();

		public void setEnabled(boolean enabled);

		public Dimension getPreferredSize();

		public void setBounds(Rectangle bounds);

		public void doLayout();

		public void paint(Graphics g);
	}

	protected Label createLabel() {
		return new BasicSummarizerLabel();
	}

	protected class BasicSummarizerLabel extends JLabel implements Label {

		BasicSummarizerLabel() {
			this.setForeground(cDefaultColor);
		}

		protected List<ISummarizer.Factory<?>> getValues() {
			return current != null && current.getField().getField() != null
					? current.getField().getField().getAvailableSummarizers()
					: Collections.<ISummarizer.Factory<?>> emptyList();
		}

		@Override
		public void updateValue() {
			// The first factory whose created check accepts the field's summarizer supplies the
			// text; with no current item or no matching factory the text is null.
			this.setText(Optional.ofNullable(current).map(val -> {
				ISummarizer summarizer = val.getField().getSummarizer();
				for (ISummarizer.Factory<?> factory : getValues()) {
					if (factory.created(summarizer)) {
						return factory.getLabel();
					}
				}
				return null;
			}).orElse(null));
		}

	}

}
