/*
 * Lazily builds a subclass's setup UI inside a border-layout panel and keeps the aggregator being
 * edited in a shared field. setup stores that aggregator and drops the built content and
 * updatables, so the next getComponent call rebuilds through createComponent and syncs the widgets
 * once with update.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.core.iapi.util.ObjectUtilities;
import com.subx.general.ui.api.widgets.UpdatablePanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** This represents a component that contains the general functionality for configuring a ISummarizer or IQuantizer
 */
public abstract class AbstractAggregatorSetupPanel<T> extends UpdatablePanel implements IAggregatorSetupPanel
{
	protected T originalAggregator;

	protected AbstractAggregatorSetupPanel()
	{
		super(new BorderLayout());
	}

	@Override
	public JComponent getComponent()
	{
		// The UI is built only on the first call after construction or setup; later calls hand
		// back the same panel.
		if(rootPanel == null)
		{
			rootPanel = createComponent();
			add(rootPanel, BorderLayout.CENTER);
			update(); //Force an initial sync
		}
		return this;
	}

	protected abstract JPanel createComponent();

	private JPanel rootPanel;

	@Override
	public void setup(IAggregationField field, Object aggregator, boolean allowMultipleReturn)
	{
		originalAggregator = ObjectUtilities.cast(aggregator);
		removeAll();
		if(updatables != null)
			updatables.clear();
		rootPanel = null;
	}
}
