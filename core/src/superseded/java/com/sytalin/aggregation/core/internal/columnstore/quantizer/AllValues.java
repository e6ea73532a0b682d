/*
 * Identity quantizer for the column store, in which each distinct column value is its own group.
 * createGrouping wraps a reference to the field's column in a grouping and applies no
 * transformation. Labels render Date values with a fixed year-month-day pattern and pass every
 * other value to the inherited labelling. createCopy builds a fresh instance that takes the new
 * sort and number format.
 */
package com.sytalin.aggregation.core.internal.columnstore.quantizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractIdentityQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AllValues extends AbstractIdentityQuantizer implements ColumnQuantizer, IIdentityQuantizer {
	
	public static IQuantizer.Factory<AllValues> cFactory = new ColumnQuantizer.Factory<AllValues>(AllValues.class);	
	
	private DateFormat dateFormat;
	
	public AllValues() {
		// In this pattern the month and day are not zero-padded, so a one-digit month or day
		// prints as a single digit.
		dateFormat = new SimpleDateFormat("yyyy-M-d");
	}
	
	public AllValues(Sort sort, INumberFormat.Single format) {
		super(sort,format);
		dateFormat = new SimpleDateFormat("yyyy-M-d");
	}

	public XGrouping createGrouping(ColumnStoreField field, boolean summarize) {
		// The grouping key is the raw column value, and summarize is passed through unchanged.
		return XGrouping.cFactory.create(XColumnReference.cFactory.create(field.getColumnDefinition()), summarize);
	}
	
	public boolean canAutoSummarize(IAggregationField field) {
		return true;
	}

	public IIdentityQuantizer createCopy(Sort newSort, INumberFormat.Single newFormat) {
		return new AllValues(newSort,newFormat);
	}

	public String getQuantizedValueLabel(IAggregationField field, Object value) {
		// Only java.util.Date values use this instance's pattern; null and all other types go to
		// the base class.
		if (value instanceof Date) {
			return dateFormat.format( (Date)value );
		} else {
			return super.getQuantizedValueLabel(field, value);
		}
	}
}
