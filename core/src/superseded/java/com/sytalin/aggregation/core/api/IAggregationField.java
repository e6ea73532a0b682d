/*
 * Describes one field of an aggregated data source: its table, name, label and data type, the
 * summarizers and quantizers that may apply, and calls that fetch its unique or enumerable values.
 * Fields persist as XML and are created through the shared field registry.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.AggregationFieldRegistry;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.DataType;

import java.util.List;

public interface IAggregationField extends IHasSource, IXMLable, IPluginReferencable
{
	/**
	 * Unlike the quantizer, summarizer and data-source registries, this one is a new
	 * AggregationFieldRegistry instead of one taken from instance().
	 */
	IFactoryRegistry<IAggregationField> cRegistry = new AggregationFieldRegistry();

	@Override
	public IAggregatedDataSource getSource();

	public IAggregationTable getTable();

	public String getName();

	public String getLabel();

	public DataType getType();

	public List<ISummarizer.Factory<?>> getAvailableSummarizers();

	public ISummarizer.Factory<?> getDefaultSummarizer();

	public List<IQuantizer.Factory<?>> getAvailableQuantizers();

	public IQuantizer.Factory<?> getDefaultQuantizer();

	public QuantizedValues getUniqueValues( IQuantizer pQuantizer, XQualifierTerm pQualifier, int pMaxValues );

	public interface ValuesCallback
	{
		void callBack( List<?> pValues );
	}

	/**
	 * Values arrive through the callback instead of a return value.
	 */
	public void getEnumerableValues( ValuesCallback pCaller );
}
