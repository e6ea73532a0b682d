/*
 * Quantizer that groups a numeric column into bins defined by an offset and a width.
 * createGrouping wraps the column reference in an XBin expression built from those two values,
 * then in a grouping. Labels put the field's own label into a localized pattern. Both copy paths
 * end in the four-argument createCopy, which carries over offset, width and format along with the
 * sort it is given.
 */
package com.sytalin.aggregation.core.internal.columnstore.quantizer;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IBinQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractBinQuantizer;
import com.sytalin.aggregation.core.internal.columnstore.ColumnStoreField;
import com.subx.columnstore.api.query.XGrouping;
import com.subx.columnstore.api.query.scalar.XBin;
import com.subx.columnstore.api.query.scalar.XColumnReference;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;

import java.text.MessageFormat;

public class BinQuantizer extends AbstractBinQuantizer implements ColumnQuantizer {
    /**
     * The shared factory registers the class with a localized label.
     */
    public static IQuantizer.Factory<BinQuantizer> cFactory = new ColumnQuantizer.Factory<BinQuantizer>(BinQuantizer.class, com.sytalin.aggregation.core.internal.columnstore.Messages.getString("BinQuantizer.Label")); //$NON-NLS-1$

    public BinQuantizer() {
    }
    
    public BinQuantizer(double offset, double width,
            INumberFormat.Single numberFormat, Sort sort) {
        super(offset, width, numberFormat, sort);
    }
    
    public BinQuantizer(double offset, double width) {
        super(offset, width);
    }

    public XGrouping createGrouping(ColumnStoreField field, boolean summarize) {
        // The column reference is wrapped in XBin with this quantizer's offset and width before
        // the summarize flag is applied.
        return XGrouping.cFactory.create(
                XBin.cFactory.create(XColumnReference.cFactory.create(field.getColumnDefinition()), 
                        getOffset(), getWidth()), summarize);
    }

    public String getLabel(IAggregationField field) {
        // Fills the localized pattern with the field's label as its only argument.
        return MessageFormat.format(com.sytalin.aggregation.core.internal.columnstore.Messages.getString("BinQuantizer_Label"), //$NON-NLS-1$
                field.getLabel());
    }

    public IQuantizer createCopy(Sort newSort) {
        // Only the sort changes; offset, width and format are carried into the new instance.
        return createCopy(offset, width, format, newSort);
    }

    public IBinQuantizer createCopy(double offset,
            double width, INumberFormat.Single format, Sort newSort) {
        return new BinQuantizer(offset, width, format, newSort);
    }

    public boolean canAutoSummarize(IAggregationField field) {
        // Bins can always be summarized automatically.
        return true;
    }

}
