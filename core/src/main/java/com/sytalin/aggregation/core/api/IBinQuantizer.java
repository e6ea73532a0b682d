/*
 * Quantizer defined by an offset, a width and a number format. The interface has no setters: new
 * settings, sort included, come only through createCopy.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;

public interface IBinQuantizer extends IQuantizer
{
	public double getOffset();

	public double getWidth();

	public INumberFormat.Single getNumberFormat();

	public IBinQuantizer createCopy( final double pOffset, final double pWidth, final INumberFormat.Single pNumberFormat, final Sort pSort );

}
