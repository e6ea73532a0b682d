/*
 * Gathers the typed XAnonymousProperty keys, each made by the shared factory from an id string and
 * a value class, that the aggregation code sets on objects such as matrices and categories, along
 * with reserved item marker strings and a null test. For example, realize() in
 * ImportQueryConfiguration stores IMPORT_OPTIONS_PROPERTY on the matrix and
 * HISTORY_DATA_SOURCE_PROPERTY on history categories. Every member is static.
 */
package com.sytalin.aggregation.core.internal.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.api.matrix.ImportOptions;
import com.sytalin.engine.api.QCategory;
import com.subx.general.core.api.property.XAnonymousProperty;
import com.subx.general.core.iapi.collection.CollectionUtilities;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Properties {
	public static final XAnonymousProperty<String> cDataItemCategoryStateProperty = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.DataItemCategoryState", String.class); //$NON-NLS-1$
	public static final XAnonymousProperty<Boolean> IS_SAVING = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.IsSaving", Boolean.class, false, false); //$NON-NLS-1$
	@Deprecated(since="25.1.0")
	public static final XAnonymousProperty<SummarizedField> cDataItemStateProperty = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.DataItemCategoryState", SummarizedField.class); //$NON-NLS-1$

	/**
	 * For list and map values CollectionUtilities supplies the class token, since Java has no
	 * class literal for a parameterized type such as List<SummarizedField>.
	 */
	public static final XAnonymousProperty<List<SummarizedField>> DATA_ITEM_FIELDS_PROPERTY = 
			XAnonymousProperty.cFactory.get("dataimport.DataItemFields", CollectionUtilities.getClassForList(SummarizedField.class)); //$NON-NLS-1$
	/**
	 * Unlike the other keys, this one is made with a display label as well as an id.
	 */
	public static XAnonymousProperty<Boolean> cNodeNameChanged = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.core.NodeNameChanged", "Node Name Changed", Boolean.class, true, false); //$NON-NLS-1$
	public static final XAnonymousProperty<QuantizedField> cQuantizedCategoryStateProperty =  XAnonymousProperty.cFactory.get("com.sytalin.aggregation.QuantizedCategoryState", QuantizedField.class); //$NON-NLS-1$
	public static final XAnonymousProperty<Object> cQuantizedItemValueProperty =  XAnonymousProperty.cFactory.get("com.sytalin.aggregation.QuantizedItemValue", Object.class); //$NON-NLS-1$
	public static final XAnonymousProperty<Object> cMaybeQuantizedItemValueProperty =  XAnonymousProperty.cFactory.get("com.sytalin.aggregation.MaybeQuantizedItemValue", Object.class, false, false); //$NON-NLS-1$
	public static final XAnonymousProperty<Map<QCategory, IAggregationField>> SECONDARY_FIELDS_PROPERTY = 
			XAnonymousProperty.cFactory.get("dataimport.QuantizedCategoryOtherFields", CollectionUtilities.getClassForMap(QCategory.class, IAggregationField.class)); //$NON-NLS-1$

	public static final XAnonymousProperty<List<QuantizedField>> CATEGORY_GROUPINGS_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.CategoryGroupings", CollectionUtilities.getClassForList(QuantizedField.class)); //$NON-NLS-1$
	public static final XAnonymousProperty<Object> QUANTIZED_GROUP_VALUE_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.QuantizedGroupValue", Object.class); //$NON-NLS-1$
	public static final XAnonymousProperty<IAggregationField> GROUPING_FIELD_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.GroupingFieldValue", IAggregationField.class); //$NON-NLS-1$
	public static final XAnonymousProperty<List<SummarizedField>> ITEM_DESCRIPTOR_FIELDS_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.aggregation.ItemDescriptorFields", CollectionUtilities.getClassForList(SummarizedField.class)); //$NON-NLS-1$
	/**
	 * Holds the realized matrix's own copy of the configuration's options.
	 */
	public static final XAnonymousProperty<ImportOptions> IMPORT_OPTIONS_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.dataimport.ImportOptins", ImportOptions.class); //$NON-NLS-1$
	/**
	 * Set by realize() on each history category to the query's data source.
	 */
	public static final XAnonymousProperty<IAggregatedDataSource> HISTORY_DATA_SOURCE_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.dataimport.HistoryDataSource", IAggregatedDataSource.class); //$NON-NLS-1$
	@Deprecated(since="25.1.0")
	public static final XAnonymousProperty<IAggregatedDataSource> ITEM_CATEGORY_DATA_SOURCE_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.dataimport.ItemCategoryDataSource", IAggregatedDataSource.class); //$NON-NLS-1$
	public static final XAnonymousProperty<Boolean> BATCH_UPDATE_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.dataimport.BatchUpdate", Boolean.class, false, false);  //$NON-NLS-1$
	public static final XAnonymousProperty<Boolean> UPDATED_THIS_BATCH_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.dataimport.UpdatedThisBatch", Boolean.class, false, false); // $NON-NLS-1$
	public static final XAnonymousProperty<QCategory> HIDDEN_ITEM_CATEGORY_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.dataimport.HiddenItemCategory", QCategory.class); //$NON-NLS-1$
	public static final XAnonymousProperty<Integer> HIDDEN_ITEM_CATEGORY_AXIS_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.dataimport.HiddenItemCategoryAxis", Integer.class); //$NON-NLS-1$
	public static final XAnonymousProperty<Boolean> IN_CONFIGURATION_PROPERTY = XAnonymousProperty.cFactory.get("com.sytalin.dataimport.InConfiguration", Boolean.class, false, false); //$NON-NLS-1$

	/**
	 * Reserved item values compared by equals; of these four, isNull treats only
	 * cNullItemMarkerValue specially.
	 */
	public static final String cAllItemMarkerValue = "__ALL__"; //$NON-NLS-1$
	public static final String cNullItemMarkerValue = "__NULL__"; //$NON-NLS-1$
	public static final String cNoneItemMarkerValue = "__NONE__"; //$NON-NLS-1$
	public static final String cTooManyItemMarkerValue = "__TOO_MANY__"; //$NON-NLS-1$
	
	/**
	 * Three inputs count as null: a real null, the null marker string, and an empty String.
	 * Examples: isNull("") and isNull("__NULL__") are true, while isNull("__NONE__"), isNull(" ")
	 * and isNull(0) are false.
	 */
	public static boolean isNull(Object value) {
		return value == null || Objects.equals(value, cNullItemMarkerValue) || (value instanceof String && ((String)value).isEmpty());
	}
}
