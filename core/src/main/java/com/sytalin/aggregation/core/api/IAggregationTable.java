/*
 * Describes a named, labelled table of an aggregated data source. It lists the table's fields,
 * finds one by name and exposes a row field.
 */
package com.sytalin.aggregation.core.api;

import java.util.List;

public interface IAggregationTable extends IHasSource
{
	public String getName();

	public String getLabel();

	@Override
	public IAggregatedDataSource getSource();

	public List<? extends IAggregationField> getAvailableFields();

	public IAggregationField getField( final String pName );

	public IAggregationRowField getRowField();
}
