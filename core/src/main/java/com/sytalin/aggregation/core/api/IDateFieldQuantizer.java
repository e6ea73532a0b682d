/*
 * Quantizer driven by a format string and a list of DateTimeField parts. getAvailableDateFields
 * reports the parts that suit a given field, and createCopy replaces format, parts and sort
 * together.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.data.core.api.Sort;

import java.util.List;

public interface IDateFieldQuantizer extends IQuantizer
{
	public String getFormat();

	public List<DateTimeField> getFields();

	public List<DateTimeField> getAvailableDateFields( IAggregationField pField );

	public IDateFieldQuantizer createCopy( final String pFormat, final List<DateTimeField> pFields, final Sort pSort );

}
