/*
 * Strategy for grouping a field's values. Given the source field, it supplies a label for itself
 * and for each quantized value, the resulting data type, a sort order, and whether
 * auto-summarizing is possible. Implementations persist as XML and are created through factories
 * registered in cRegistry.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.QuantizerFactoryRegistry;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

public interface IQuantizer extends IXMLable
{
	/**
	 * Factory type that the registry uses to create quantizers.
	 */
	public interface Factory<T extends IQuantizer> extends IFactory<T>
	{
	}

	IFactoryRegistry<IQuantizer> cRegistry = QuantizerFactoryRegistry.instance();

	public String getQuantizedValueLabel( IAggregationField pSource, final Object pQuantizedValue );

	public String getLabel( IAggregationField pSource );

	public boolean canAutoSummarize( IAggregationField pSource );

	public DataType getType( IAggregationField pSource );

	public Sort getSort();

	public boolean isEquivalent( final IQuantizer pQuantizer );
}
