/*
 * Defines a quantizer, which labels a field's quantized values and the field as a whole, reports
 * the resulting data type and sort, and can be copied with another sort. Factories are kept in a
 * shared registry.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.internal.QuantizerFactoryRegistry;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.Sort;

public interface IQuantizer extends IXMLable {

	public static interface Factory<T extends IQuantizer> extends IFactory<T> {
	}

	public IFactoryRegistry<IQuantizer> cRegistry = QuantizerFactoryRegistry.instance();

	public String getQuantizedValueLabel(IAggregationField field, Object value);

	public String getLabel(IAggregationField field);

	public boolean canAutoSummarize(IAggregationField value);

	public DataType getType(IAggregationField field);

	public Sort getSort();

	@Deprecated
	public boolean isEquivalent(IQuantizer q);

	public IQuantizer createCopy(Sort newSort);

	/**
	 * Returns the same instance by default; QuantizedField.resolve calls this before resolving its
	 * field, so a quantizer tied to a source can rebind here.
	 */
	public default IQuantizer resolveIn(IAggregatedDataSource ds) {
		return this;
	}
}
