/*
 * Identity quantizer that groups a column by each distinct raw value. Its grouping is a direct
 * reference to the field's column. It comes from one of two shared factories, one with no initial
 * sort and one sorted ascending. Date values are labelled with a year-month-day pattern when no
 * number format is set, and all other values go to the superclass labelling.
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

public class AllValues extends AbstractIdentityQuantizer implements ColumnQuantizer {
    public static IQuantizer.Factory<AllValues> cFactory = new Factory(null);
    public static IQuantizer.Factory<AllValues> cSortedFactory = new Factory(Sort.Ascending);

    /**
     * With a null initialSort the no-argument constructor is used; otherwise the sort is passed on
     * with a null number format.
     */
    private static class Factory extends ColumnQuantizer.Factory<AllValues> {
        private final Sort initialSort;
        
        Factory(Sort initialSort) {
            super(AllValues.class);
            this.initialSort = initialSort;
        }
        
        @Override
        public AllValues create() {
            if (initialSort != null) {
                return new AllValues(initialSort, null);
            }
            return new AllValues();
        }
    }
    
    /**
     * Month and day are not zero-padded, so a single-digit month or day prints as one digit.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");  //$NON-NLS-1$
    
    public AllValues() {
    }

    public AllValues(Sort initialSort, INumberFormat.Single numberFormat) {
        super(initialSort, numberFormat);
    }

    public XGrouping createGrouping(ColumnStoreField field, boolean summarize) {
        return XGrouping.cFactory.create(
                XColumnReference.cFactory.create(field.getColumnDefinition()), summarize);
    }

    public boolean canAutoSummarize(IAggregationField field) {
        // Always true: raw-value groups can be summarized automatically.
        return true;
    }

    public IIdentityQuantizer createCopy(Sort newSort,
            INumberFormat.Single newFormat) {
        // Both the sort and the number format are replaced in the copy.
        return new AllValues(newSort, newFormat);
    }
        
    @Override
    protected String getNonEmptyQuantizedValueLabel(IAggregationField field,
            Object value) {
        // The date pattern is used only when the value is a Date and no number format is set; a
        // set format goes to the superclass even for dates.
        if (value instanceof Date && numberFormat == null) {
            return dateFormat.format((Date)value);
        }
        else {
            return super.getNonEmptyQuantizedValueLabel(field, value);
        }
    }
}
