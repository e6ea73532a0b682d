/*
 * Identity quantizer for SQL fields: the field's own SQL under the alias is the grouping value,
 * and its label is the field name unsqlified. A shared static factory makes instances with the
 * default sort and format. createCopy returns a new quantizer with the changed sort and format and
 * leaves this one unchanged.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractIdentityQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLIdentityQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLQuantizer;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;
import com.subx.jdbc.core.iapi.SQLUtilities;

/**
 * <code>SQLIdentityQuantizer</code> is a quantizer which uses the SQL value
 * of one single field directly as the quantized value.
 */
public class SQLIdentityQuantizer extends AbstractIdentityQuantizer implements SQLQuantizer, XSQLIdentityQuantizer {
    public SQLIdentityQuantizer() {
    }
    public SQLIdentityQuantizer(Sort sort, INumberFormat.Single format) {
        super(sort, format);
    }
    /**
     * created() compares exact classes, so instances of subclasses are not claimed by this
     * factory.
     */
    public static final XSQLQuantizer.Factory<XSQLIdentityQuantizer> cFactory = new XSQLQuantizer.Factory<XSQLIdentityQuantizer>() {
        public XSQLIdentityQuantizer create() {
            return new SQLIdentityQuantizer();
        }
        public boolean created(Object object) {
            if (object.getClass() == SQLIdentityQuantizer.class) {
                return true;
            }
            return false;
        }
        public String getLabel() {
            return Messages.getString("SQLIdentityQuantizer_IdentityQuantizerLabel"); //$NON-NLS-1$
        }
        public Class<? extends XSQLIdentityQuantizer> getProducedType() {
            return SQLIdentityQuantizer.class;
        }
    };
    /**
     * Casts to SQLField, so any other IAggregationField fails with ClassCastException; the answer
     * comes from the dialect of the field's source.
     */
    @Override
    public boolean canAutoSummarize(IAggregationField field) {
        return ((SQLField)field).getSource().getDialect().canAutoSummarize();
    }
    @Override
    public String generateQuerySQL(SQLField field, String alias) {
        return field.getSQL(alias);
    }
    @Override
    public String getLabel(IAggregationField field) {
        return SQLUtilities.unsqlify(field.getName());
    }
    /**
     * Builds a new instance instead of changing this one, so the receiver keeps its old sort and
     * format.
     */
    @Override
    public IIdentityQuantizer createCopy(Sort newSort, INumberFormat.Single newFormat) {
        return new SQLIdentityQuantizer(newSort, newFormat);
    }
}
