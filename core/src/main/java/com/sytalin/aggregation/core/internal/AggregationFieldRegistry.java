/*
 * Registers the factories that produce aggregation fields, and supplies a fallback for XML input
 * whose field class cannot be found. The fallback wraps a DOMField placeholder in a DOMReader, so
 * the unknown element is still read into an object that answers as an IAggregationField, with
 * empty collections, null descriptors and an unknown validation status.
 */
package com.sytalin.aggregation.core.internal;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.QuantizedValues;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.subx.general.core.iapi.dom.DOMObject;
import com.subx.general.core.iapi.dom.DOMReader;
import com.subx.general.core.iapi.factory.AbstractFactoryExtensionRegistry;
import com.subx.general.core.iapi.xml.MissingXMLableClassHandler;
import com.subx.general.data.core.api.DataType;

import java.util.Collections;
import java.util.List;

public class AggregationFieldRegistry extends AbstractFactoryExtensionRegistry<IAggregationField>
{

	@Override
	protected String getExtensionPoint()
	{
		return "aggregationFieldFactories";
	}

	@Override
	protected String getNamespace()
	{
		return "com.sytalin.aggregation.core";
	}

	@Override
	public Class<IAggregationField> getProducedType()
	{
		return IAggregationField.class;
	}

	@Override
	public MissingXMLableClassHandler getMissingClassHander()
	{
		// Each missing class name gets its own DOMReader and a new DOMField, so placeholders do
		// not share state.
		return (name) ->{
			return new DOMReader(name, new DOMField());
		};
	}

	/**
	 * Collection-style queries return empty results rather than null. Name, label, source, table,
	 * type, default quantizer and summarizer, and the identity summarizer are all null, so code
	 * handling a placeholder field must null-check these.
	 */
	private static class DOMField extends DOMObject implements IAggregationField
	{

		@Override
		public List<IQuantizer.Factory< ? >> getAvailableQuantizers()
		{
			return Collections.emptyList();
		}

		@Override
		public List<ISummarizer.Factory< ? >> getAvailableSummarizers()
		{
			return Collections.emptyList();
		}

		@Override
		public void getEnumerableValues(ValuesCallback pValuesCallback)
		{
			// The callback is still invoked, with an empty list, so a caller that continues its
			// work inside the callback still proceeds.
			pValuesCallback.callBack(Collections.emptyList());
		}

		@Override
		public String getName()
		{
			return null;
		}

		@Override
		public String getLabel()
		{
			return null;
		}

		@Override
		public IAggregatedDataSource getSource()
		{
			return null;
		}

		@Override
		public IAggregationTable getTable()
		{
			return null;
		}

		@Override
		public DataType getType()
		{
			return null;
		}

		@Override
		public IQuantizer.Factory< ? > getDefaultQuantizer()
		{
			return null;
		}

		@Override
		public ISummarizer.Factory< ? > getDefaultSummarizer()
		{
			return null;
		}

		@Override
		public QuantizedValues getUniqueValues(IQuantizer pQuantizer, XQualifierTerm pQualification, int pLimit)
		{
			// All three arguments are ignored, and every call yields a QuantizedValues built from
			// an empty list.
			return QuantizedValues.create(Collections.emptyList(), null, false);
		}

		@Override
		public ValidationStatus isValid()
		{
			// The status stays UNKOWN instead of claiming the field is valid or invalid.
			return ValidationStatus.UNKOWN;
		}

		@Override
		public boolean isPrimaryKey()
		{
			return false;
		}

		@Override
		public ISummarizer createIdentitySummarizer()
		{
			return null;
		}



	}

}
