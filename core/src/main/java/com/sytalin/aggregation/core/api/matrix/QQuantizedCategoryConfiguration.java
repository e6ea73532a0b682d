package com.sytalin.aggregation.core.api.matrix;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.QuantizedField;
import com.sytalin.aggregation.core.api.SummarizedField;
import com.sytalin.aggregation.core.internal.matrix.QuantizedCategoryConfiguration;

import java.util.List;

public interface QQuantizedCategoryConfiguration extends QImportCategoryConfiguration {

	public static QQuantizedCategoryConfiguration create() {
		return new QuantizedCategoryConfiguration();
	}

	/**
	 * Returns a field definition or null if not defined
	 */
	public QuantizedField getQuantizedField();

	/**
	 * Sets a field
	 * @param quantizedField field definition
	 */
	public QQuantizedCategoryConfiguration quantizedField(QuantizedField quantizedField);

	/**
	 * @return whether to append rows if the definition already exists
	 */
	public boolean isAppendRows();

	/**
	 * Sets whether to append rows when already existing
	 * @param appendRows appendrows
	 */
	public QuantizedCategoryConfiguration withAppendRows(boolean appendRows);

	/**
	 * Get read only flag
	 *
	 * @return read only flag
	 */
	boolean isReadOnly();

	/**
	 * Set read only mode in quantized category.
	 *
	 * @param readOnly read only flag
	 * @return instance of this class
	 */
	QQuantizedCategoryConfiguration withReadOnly(boolean readOnly);

	/**
	 * Return grouping levels from base to leaf
	 * @return all grouping levels
	 */
	public List<QuantizedField> getGroupings();

	/**
	 * Set initial grouping level. User has to make sure that source field contains
	 * hierarchy correctly if multiple levels are to be applied.
	 *
	 * @param grouping grouping level - if <b>null</b> then all available groupings are cleared
	 * @return instance of this class
	 */
	QQuantizedCategoryConfiguration groupings(List<QuantizedField> grouping);

	/**
	 * Add single grouping level to initial grouping hierarchy.
	 * It is inefficient to use this method to build full hierarchy because
	 * every method call copies structure twice, creates additional
	 * copy objects and verifies data consistency.
	 * Use this method to set initial grouping level, if multiple levels should
	 * be added use {@link #groupings(List)}.
	 *
	 * @param field grouping level field
	 * @return instance of this class
	 */
	QQuantizedCategoryConfiguration addGrouping(QuantizedField field);

	/**
	 * Return list of item descriptors.
	 * Result list is used directly by the configuration,
	 * do not edit returned list!
	 *
	 * @return list of item descriptors
	 */
	public List<SummarizedField> getItemDescriptors();

	/**
	 * Set item descriptors.
	 * Data from list is copied to <b>source</b> configuration
	 * which means that changes to initial list collection will not impact source
	 * configuration.
	 *
	 * @param itemDescriptors initial item descriptor list - if <b>null</b> then
	 * all existing descriptors are cleared
	 */
	QuantizedCategoryConfiguration itemDescriptors(
			List<SummarizedField> itemDescriptors);

	/**
	 * Add single item descriptor field to source configuration.
	 * It is inefficient to use this method to build full item descriptor hierarchy
	 * because every method call copies structure, creates additional copy objects
	 * and verifies data consistency. Use this method to set initial item descriptor,
	 * if multiple fields should be added use {@link #itemDescriptors(List)}.
	 *
	 * @param field descriptor field
	 * @return instance of this class
	 */
	QuantizedCategoryConfiguration addItemDescriptor(SummarizedField field);

	@Override
	public QQuantizedCategoryConfiguration changedCategoryName(String name);

	@Override
	public QQuantizedCategoryConfiguration changedSource(IAggregatedDataSource source);

		boolean isNodeNameChanged(IAggregationField field, Object value);

		String getNodeName(IAggregationField field, Object value);

		QQuantizedCategoryConfiguration changedNodeName(IAggregationField field, Object value, String name);
}
