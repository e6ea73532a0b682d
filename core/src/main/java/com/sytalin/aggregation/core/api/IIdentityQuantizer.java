/*
 * A quantizer that carries a single number format and can be copied with a new sort, optionally
 * replacing that format as well; both copies keep the narrower IIdentityQuantizer type.
 */
package com.sytalin.aggregation.core.api;

import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;

public interface IIdentityQuantizer extends IQuantizer {

	public IIdentityQuantizer createCopy(Sort newSort);

	public IIdentityQuantizer createCopy(Sort newSort, INumberFormat.Single newNumberFormat);

	public INumberFormat.Single getNumberFormat();

}
