/*
 * Strategy that summarizes a field, giving a label and a result type for it. Implementations
 * persist as XML and come from factories in cRegistry, just as quantizers do.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.SummarizerFactoryRegistry;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.DataType;

public interface ISummarizer extends IXMLable
{
	/**
	 * Factory type that the registry uses to create summarizers.
	 */
	public interface Factory<T extends ISummarizer> extends IFactory<T>
	{
	}

	IFactoryRegistry<ISummarizer> cRegistry = SummarizerFactoryRegistry.instance();

	public String getLabel( IAggregationField pField );

	public DataType getResultType( IAggregationField pSource );
}
