package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregationTable;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.subx.general.core.api.property.XAnonymousProperty;

/**
 * This class contains several property definitions that are used to manage
 * information and include it on the QInternalItem or QInternalCategory objects
 * that house them.
 */
@SuppressWarnings("unchecked")
public class Properties
{
	/**
	 * Property is found on all categories that act as a DataItemCategory.
	 */
	public final static XAnonymousProperty<String> cDataItemCategoryStateProperty = XAnonymousProperty.cFactory.get(
			"com.sytalin.aggregation.DataItemCategoryState", String.class); //$NON-NLS-1$

	/**
	 * Property is found on any item that represents a data item description,
	 * and contains the information about the field and the summarization
	 * method. The existence of this property and a value implies that the item
	 * instance is a DataItem.
	 */
	public final static XAnonymousProperty<SummarizedField> cDataItemStateProperty = XAnonymousProperty.cFactory.get(
			"com.sytalin.aggregation.DataItemCategoryState", SummarizedField.class); //$NON-NLS-1$

	/**
	 * Property is found on any category that represents a quantized projection,
	 * and contains the information about the field and the quantization
	 * parameters.
	 */
	public final static XAnonymousProperty<QuantizedField> cQuantizedCategoryStateProperty = XAnonymousProperty.cFactory.get(
			"com.sytalin.aggregation.QuantizedCategoryState", QuantizedField.class); //$NON-NLS-1$

	/**
	 * Property is found on any category that represents a row projection.
	 */
	public final static XAnonymousProperty<IAggregationTable> cRowCategoryStateProperty = XAnonymousProperty.cFactory.get(
			"com.sytalin.aggregation.RowCategoryState", IAggregationTable.class); //$NON-NLS-1$
	/**
	 * Holds the value that a quantized item stands for. Its type is Object because the values are
	 * not limited to one kind.
	 */
	public final static XAnonymousProperty<Object> cQuantizedItemValueProperty = XAnonymousProperty.cFactory.get(
			"com.sytalin.aggregation.QuantizedItemValue", Object.class); //$NON-NLS-1$

    /**
     * These are reserved marker strings. Each must stay distinct from the others, because the
     * exact string identifies the kind of marker item.
     */
    public static final String cAllItemMarkerValue = "__ALL__";
    public static final String cNullItemMarkerValue = "__NULL__";
    public static final String cNoneItemMarkerValue = "__NONE__";
    public static final String cTooManyItemMarkerValue = "__TOO_MANY__";
}
