/*
 * Singleton registry of setup-panel factories contributed under the aggregatorSetupPanels
 * extension point in the aggregation UI namespace. Both lookups walk all registered factories in
 * order and create a panel from the first one that accepts the given quantizer or summarizer. They
 * return null when no factory matches. Every entry must implement IAggregatorSetupPanel.Factory,
 * because each one is cast to it.
 */
package com.sytalin.aggregation.ui.internal;

import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.ui.api.IAggregatorSetupPanel;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;

public class AggregatorSetupPanelRegistry extends AbstractFactoryExtensionRegistry<IAggregatorSetupPanel>
{
	private static final AggregatorSetupPanelRegistry sInstance = new AggregatorSetupPanelRegistry();

	public static AggregatorSetupPanelRegistry instance()
	{
		return sInstance;
	}

	private AggregatorSetupPanelRegistry()
	{
	}

	public IAggregatorSetupPanel getQuantizerSetupPanel(IQuantizer quantizer, boolean initialDrop)
	{
		for(IFactory<? extends IAggregatorSetupPanel> entry : getAllEntries())
		{
			IAggregatorSetupPanel.Factory factory = (IAggregatorSetupPanel.Factory)entry;
			// Both lookups use the same isSetupFor check, so the first matching factory wins and
			// registration order decides between factories that accept the same object.
			if(factory.isSetupFor(quantizer, initialDrop))
			{
				return factory.create();
			}
		}
		return null;
	}

	public IAggregatorSetupPanel getSummarizerSetupPanel(ISummarizer summarizer, boolean initialDrop)
	{
		for(IFactory<? extends IAggregatorSetupPanel> entry : getAllEntries())
		{
			IAggregatorSetupPanel.Factory factory = (IAggregatorSetupPanel.Factory)entry;
			if(factory.isSetupFor(summarizer, initialDrop))
			{
				return factory.create();
			}
		}
		return null;
	}

	@Override
	protected String getExtensionPoint()
	{
		return "aggregatorSetupPanels"; //$NON-NLS-1$
	}

	@Override
	protected String getNamespace()
	{
		return "com.sytalin.aggregation.ui"; //$NON-NLS-1$
	}

	@Override
	public Class<IAggregatorSetupPanel> getProducedType()
	{
		return IAggregatorSetupPanel.class;
	}
}
