/*
 * Defines a summarizer that produces a label and a result type for a given field, is readable and
 * writable as XML, and can be cloned. Factories for every summarizer subtype share one registry.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.SummarizerFactoryRegistry;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.DataType;

public interface ISummarizer extends IXMLable, SubxPublicCloneable {

	public static interface Factory<T extends ISummarizer> extends IFactory<T> {
	}

	public IFactoryRegistry<ISummarizer> cRegistry = SummarizerFactoryRegistry.instance();

	public String getLabel(IAggregationField field);

	public DataType getResultType(IAggregationField field);

	/**
	 * Narrows the return type so that callers need no cast.
	 */
	public ISummarizer clone();
}
