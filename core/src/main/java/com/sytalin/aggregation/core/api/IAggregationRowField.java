/*
 * Adds a paged form of the unique-value lookup that takes an offset and a limit instead of a
 * single max-value hint.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;

public interface IAggregationRowField extends IAggregationField {

	QuantizedValues getUniqueValues(IQuantizer quantizer, XQualifierTerm qualifierTerm, int offset, int limit);

}
