/*
 * Turns a numeric field into fixed-width bins in SQL: the generated expression gives each value's
 * bin index. Offset, width, number format and sort come from AbstractBinQuantizer, and copies keep
 * those parameters and change only what is passed.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractBinQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLBinQuantizer;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;
import com.subx.jdbc.core.iapi.SQLUtilities;

import java.text.MessageFormat;

public class SQLBinQuantizer extends AbstractBinQuantizer implements XSQLBinQuantizer, SQLQuantizer {

    /**
     * Shared factory; created uses instanceof, so subclass instances also count as produced by it.
     */
    public static final XSQLBinQuantizer.Factory cFactory = new SQLBinQuantizer.Factory();

    public static class Factory implements XSQLBinQuantizer.Factory {

        @Override
        public XSQLBinQuantizer create() {
            return new SQLBinQuantizer();
        }

        @Override
        public XSQLBinQuantizer create(double offset, double width) {
            return new SQLBinQuantizer(offset, width);
        }

        public boolean created(Object object) {
            return object instanceof SQLBinQuantizer;
        }

        public String getLabel() {
            return Messages.getString("SQLBinQuantizer_BinQuantizerLabel");
        }

        public Class<? extends XSQLBinQuantizer> getProducedType() {
            return SQLBinQuantizer.class;
        }

    }

    /**
     * Default bins start at 0 and are 10 wide.
     */
    public SQLBinQuantizer(){
        this(0, 10);

    }

    public SQLBinQuantizer(double offset, double width) {
        this(offset, width, null, Sort.Ascending);
    }

    public SQLBinQuantizer(double aOffset, double aWidth, INumberFormat.Single aFormat, Sort aSort) {
        super(aOffset, aWidth, aFormat, aSort);
    }

    @Override
    public boolean canAutoSummarize(IAggregationField field) {
        // Expects the field to be an SQLField and leaves the decision to its source's dialect.
        return ((SQLField) field).getSource().getDialect().canAutoSummarize();
    }

    @Override
    public String getLabel(IAggregationField field) {
        return MessageFormat.format(Messages.getString("SQLBinQuantizer_LabelPattern"),
                SQLUtilities.unsqlify(field.getName()));
    }

    @Override
    public String generateQuerySQL(SQLField field, String alias) {
        // Bin index: floor((value - offset) / width)
        String arg = "(" + field.getSQL(alias) + " - " + getOffset() + ") / " + getWidth();
        // Example: offset 0 and width 10 give the argument "(<field SQL> - 0.0) / 10.0", since
        // doubles print with a decimal point. The argument is placed into the dialect's floor
        // syntax, so a value of 37 lands in bin 3.
        return MessageFormat.format(field.getSource().getDialect().getFunctionSyntax("floor"), arg);
    }

    @Override
    public IQuantizer createCopy(Sort newSort) {
        // Keeps offset, width and format, replacing only the sort.
        return createCopy(offset, width, format, newSort);
    }

    @Override
    public SQLBinQuantizer createCopy(double aOffset, double aWidth, INumberFormat.Single aNumberformat, Sort aSort) {
        return new SQLBinQuantizer(aOffset, aWidth, aNumberformat, aSort);
    }
}
