/*
 * Lets the summarizer dropdown renderer act as a grid cell editor. It hands out its shared
 * SummarizerLabel, bound to the edit context, when the cell's item can be summarized.
 */
package com.sytalin.aggregation.ui.internal.renderers;

import com.sytalin.aggregation.core.api.matrix.QDataItem;
import com.sytalin.render.api.grid.QItemDescriptorContext;
import com.sytalin.ui.api.grid.render.ICellEditor;
import com.sytalin.ui.api.grid.render.QEditContext;
import com.subx.general.ui.api.IEditor;

import java.awt.event.InputEvent;

public class DataItemSummarizerEditor extends DataItemDropdownSummarizerRenderer implements ICellEditor<QItemDescriptorContext>
{	
	public IEditor getEditorComponent(InputEvent event, QItemDescriptorContext context, QEditContext editContext)
	{
		// Returns null when the cell has no data item or cannot summarize; in the second case the
		// event is also consumed.
		QDataItem item = getDataItem(context);
		if (item != null)
		{
			if (canSummarize(context))
			{
				setCurrent(item);
				// Binds the shared label to this edit so that choosing or cancelling in the
				// dropdown ends this cell's edit.
				getLabel().setup(editContext);
				return getLabel();
			}
			else
			{
				// consume to prevent other default handlers from processing the event
				event.consume();
			}
		}
		return null;
	}

	/**
	 * Casts the inherited label to SummarizerLabel so that setup(QEditContext) can be reached.
	 */
	protected SummarizerLabel getLabel()
	{
		return (SummarizerLabel)label;
	}

	public ICellEditor<QItemDescriptorContext> copy()
	{
		// Copies are editors too, so a copied cell can still be edited.
		return new DataItemSummarizerEditor();
	}
}
