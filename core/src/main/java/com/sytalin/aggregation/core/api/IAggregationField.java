/*
 * Describes one field of an aggregated data source: the source and table it belongs to, the
 * quantizer and summarizer factories that apply to it with their defaults, and its validation
 * status. Distinct values come either directly as QuantizedValues or asynchronously through
 * ValuesCallback. A shared registry holds the field factories.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.internal.AggregationFieldRegistry;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.IField;

import java.util.List;

public interface IAggregationField extends IField, IHasSource, IXMLable, IPluginReferencable {

	/**
	 * Unlike the other registries in this package, a new AggregationFieldRegistry is constructed
	 * here instead of being obtained from an instance() accessor.
	 */
	IFactoryRegistry<IAggregationField> cRegistry = new AggregationFieldRegistry();

	public enum ValidationStatus {
		VALID, INVALID, UNKOWN;
	}

	public interface ValuesCallback {
		public void callBack(List<?> uniqueValues);
	}

	public IAggregatedDataSource getSource();

	public IAggregationTable getTable();

	/**
	 * Falls back to the plain label; an implementation may override it to add qualification.
	 */
	public default String getQualifiedLabel() {
		return getLabel();
	}

	public List<ISummarizer.Factory<?>> getAvailableSummarizers();

	public ISummarizer.Factory<?> getDefaultSummarizer();

	public List<IQuantizer.Factory<?>> getAvailableQuantizers();

	public IQuantizer.Factory<?> getDefaultQuantizer();

	public ValidationStatus isValid();

	public QuantizedValues getUniqueValues(IQuantizer context, XQualifierTerm qualifierTerm, int maxValueHint);

	public void getEnumerableValues(ValuesCallback callback);

	public boolean isPrimaryKey();

	public ISummarizer createIdentitySummarizer();
}
