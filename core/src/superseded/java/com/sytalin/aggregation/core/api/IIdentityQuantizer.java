/*
 * Quantizer holding a sort and a number format. Its two createCopy forms replace the sort alone,
 * or the sort together with the format.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;

public interface IIdentityQuantizer extends IQuantizer
{
	public IIdentityQuantizer createCopy( final Sort pSort );

	public IIdentityQuantizer createCopy( final Sort pSort, final INumberFormat.Single pNumberFormat );

	public INumberFormat.Single getNumberFormat();

}
