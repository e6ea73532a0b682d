/*
 * Marker subtype of field that adds nothing; tables expose one through getRowField.
 */
package com.sytalin.aggregation.core.api;

public interface IAggregationRowField extends IAggregationField
{
}
