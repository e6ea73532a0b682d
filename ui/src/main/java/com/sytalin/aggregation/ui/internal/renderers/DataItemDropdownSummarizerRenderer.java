/*
 * Draws a data item's summarizer as a dropdown label in a grid cell. The dropdown lists the
 * summarizer factories available for the item's field and marks the factory that created the
 * current summarizer. A choice is run through summarizer setup, then applied asynchronously as an
 * operation. One label is shared across cells, so every measure or paint calls setCurrent first.
 * Cells that cannot summarize show a fixed "no summary" text, and cells without a data item fall
 * back to the base renderer.
 */
package com.sytalin.aggregation.ui.internal.renderers;

import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.aggregation.render.internal.renderers.AbstractDataItemRenderer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.sytalin.aggregation.ui.internal.DropdownLabel;
import com.sytalin.engine.api.QItem;
import com.sytalin.engine.api.QNode;
import com.sytalin.render.api.grid.ICellPainter;
import com.sytalin.render.api.grid.ICellRenderer;
import com.sytalin.render.api.grid.QItemDescriptorContext;
import com.sytalin.render.api.grid.QRenderContext;
import com.sytalin.ui.api.grid.render.QEditContext;
import com.subx.general.core.api.operation.VoidOperation;
import com.subx.general.core.api.value.Alignment;
import com.subx.general.ui.api.IEditor;
import com.subx.general.ui.api.async.AsyncUtilities;
import com.subx.general.ui.api.async.VoidAsyncTask;
import com.subx.render.iapi.SubxPlainTextCell;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

import javax.swing.UIManager;

public class DataItemDropdownSummarizerRenderer extends AbstractDataItemRenderer<QItemDescriptorContext> implements ICellRenderer<QItemDescriptorContext>
{
	/**
	 * Also acts as the cell editor: context is the edit context given by setup, and it stays null
	 * until then, so stopping or cancelling before that does nothing.
	 */
	class SummarizerLabel extends DropdownLabel<ISummarizer.Factory<?>> implements Label, IEditor
	{
		QEditContext		context;

		SummarizerLabel()
		{
			setForeground(UIManager.getColor("borderGrey")); //$NON-NLS-1$
			setSource(new DropdownSource<ISummarizer.Factory<?>>()
			{
				public ISummarizer.Factory<?> getValue()
				{
					// Returns the first listed factory whose created(summarizer) is true; it
					// returns null if there is no current item or no factory matches.
					if (current != null)
					{
						ISummarizer summarizer = current.getField().getSummarizer();
						for (ISummarizer.Factory<?> factory : getValues())
						{
							if (factory.created(summarizer))
								return factory;
						}
					}
					return null;
				}

				public List<ISummarizer.Factory<?>> getValues()
				{
					// An item whose field has no underlying field offers an empty list.
					if (current != null && current.getField().getField() != null)
						return current.getField().getField().getAvailableSummarizers();
					else return Collections.emptyList();
				}

				public void setValue(ISummarizer.Factory<?> value)
				{
					if (current != null)
					{
						// Work happens in two cases: a different factory was picked, or the same
						// factory was picked while its summarizer needs setup. Picking the same
						// factory for a summarizer that needs no setup only ends editing.
						if (value != getValue() || IAggregatorSetupPanel.Utilities.needsSetup(current.getField().getSummarizer()))
						{
							ISummarizer summarizer;
							// Reselecting the current factory reuses the existing summarizer, so
							// its settings seed the setup; a new factory starts from
							// value.create().
							if (value == getValue())
							{
								summarizer = current.getField().getSummarizer();
							}
							else summarizer = value.create();
							// current is captured now because the shared label may be switched to
							// other cells by painting before the async task runs.
							final QDataItem target = current;
							// A null result applies nothing.
							final SummarizedField sf = IAggregatorSetupPanel.Utilities.setupSummarizer(context.getComponent(), current.getField().getField(), summarizer, false);
							if (sf != null)
							{
								String opName = Messages.getString("AbstractDataItemRenderer_OpName"); 
								// The field change runs asynchronously, against the label's
								// component, as an operation named opName.
								AsyncUtilities.run(context.getComponent(), opName, VoidAsyncTask.create(()->context.performOperation(opName, new VoidOperation()
								{
									@Override
									public void execute()
									{
										target.setField(sf, true);
									}
								})));
							}
						}
					}
					// Editing ends on every path, including when nothing changed.
					stopEditing();
				}
			});

			// Shows the factory's label, or no text when no factory matches.
			setLabelConverter(factory -> factory == null ? null : factory.getLabel());
		}

		public void setup(QEditContext context)
		{
			this.context = context;
		}

		public void cancelEditing()
		{
			// Reports the edit as cancelled (true), where stopEditing reports it as finished
			// (false).
			if (context != null)
				context.didEndEdit(true);
		}

		public void stopEditing()
		{
			if (context != null)
				context.didEndEdit(false);
		}

		@Override
		protected void cancelled()
		{
			// Closing the dropdown without a choice ends the cell edit as cancelled.
			super.cancelled();
			cancelEditing();
		}
	}

	@Override
	protected Label createLabel()
	{
		return new SummarizerLabel();
	}

	@Override
	public int getPreferredHeight(QItemDescriptorContext context, int width, QRenderContext<QItemDescriptorContext> renderer)
	{
		QDataItem item = getDataItem(context);
		if (item != null)
		{
			// The shared label must show this item before it is measured, or its size would
			// reflect the last cell drawn.
			setCurrent(item);
			return label.getPreferredSize().height;
		}
		return renderer.getPreferredHeight(context, width);
	}

	@Override
	public int getPreferredWidth(QItemDescriptorContext context, int height, QRenderContext<QItemDescriptorContext> renderer)
	{
		QDataItem item = getDataItem(context);
		if (item != null)
		{
			setCurrent(item);
			return label.getPreferredSize().width;
		}
		return renderer.getPreferredWidth(context, height);
	}

	public void getTooltipText(Point point, StringBuilder tip, QItemDescriptorContext context, Rectangle node)
	{
		QDataItem item = getDataItem(context);
		// When getDataItem gives nothing, it tries again from the target node and the context's
		// matrix, which needs the node to be an item.
		if (item == null)
		{
			QNode targetNode = context.getTargetNode();
			if (targetNode instanceof QItem)
				item = QDataItem.getDataItem((QItem)targetNode, context.getMatrix());
		}

		if (item != null)
			buildToolTip(tip, item);
	}

	public ICellPainter<QItemDescriptorContext> copy()
	{
		// Returns a fresh renderer; no state is carried over.
		return new DataItemDropdownSummarizerRenderer();
	}

	@Override
	public void paintContents(Graphics graphics, Rectangle rect, QItemDescriptorContext context, QRenderContext<QItemDescriptorContext> renderer)
	{
		QDataItem item = getDataItem(context);
		if (item != null)
		{
			if (canSummarize(context))
			{
				setCurrent(item);
				// The label paints into a child Graphics clipped to the cell; it is disposed in
				// finally so it is released even if painting throws.
				Graphics labelGraphics = graphics.create(rect.x, rect.y, rect.width, rect.height);
				try
				{
					label.setBounds(rect);
					label.doLayout();
					label.paint(labelGraphics);
				}
				finally
				{
					labelGraphics.dispose();
				}
			}
			else
			{
				// Items that cannot summarize get a centred, single-line "no summary" text instead
				// of the dropdown.
				graphics.setColor(cDefaultColor);
				SubxPlainTextCell.renderSingleLine(graphics, Messages.getString("DataItemRenderer_NOSummaryLabel"), cDefaultFont, rect, Alignment.HorizontalAlignment.Center,
						Alignment.VerticalAlignment.Middle);
			}
		}
		else super.paintContents(graphics, rect, context, renderer);
	}

}
