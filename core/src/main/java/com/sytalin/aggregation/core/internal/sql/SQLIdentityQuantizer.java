/*
 * Quantizer that groups by the raw column value: its SQL is just the column reference, with no
 * transformation applied. Two shared factories produce instances either with no initial sort or
 * sorted ascending. Copies are made with a new sort and number format, and whether grouping can be
 * summarized automatically is decided by the field's dialect.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IIdentityQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractIdentityQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLIdentityQuantizer;
import com.sytalin.aggregation.core.api.sql.XSQLQuantizer;
import com.subx.general.core.api.numberformat.INumberFormat;
import com.subx.general.data.core.api.Sort;

public class SQLIdentityQuantizer extends AbstractIdentityQuantizer implements SQLQuantizer, XSQLIdentityQuantizer
{
    /**
     * cFactory starts with no initial sort; cSortedFactory starts sorted ascending.
     */
    public static final XSQLQuantizer.Factory<XSQLIdentityQuantizer> cFactory = new Factory(null);
    public static final XSQLQuantizer.Factory<XSQLIdentityQuantizer> cSortedFactory = new Factory(Sort.Ascending);

    /**
     * Creates a SQLIdentityQuantizer
     */
    public static class Factory implements XSQLQuantizer.Factory<XSQLIdentityQuantizer>
    {
        private final Sort initialSort;

        public Factory(Sort sort)
        {
            this.initialSort = sort;
        }

        @Override
        public XSQLIdentityQuantizer create()
        {
            // A null sort uses the no-argument constructor, which leaves sort and format to the
            // parent's defaults.
            if (initialSort != null)
            {
                return new SQLIdentityQuantizer(initialSort, null);
            }
            else
            {
                return new SQLIdentityQuantizer();
            }
        }

        public boolean created(Object object)
        {
            // Requires an exact class match, so subclass instances are not reported as created by
            // this factory.
            return (object.getClass() == SQLIdentityQuantizer.class);
        }

        public String getLabel()
        {
            return Messages.getString("SQLIdentityQuantizer_IdentityQuantizerLabel"); //$NON-NLS-1$
        }

        public Class<? extends XSQLIdentityQuantizer> getProducedType()
        {
            return SQLIdentityQuantizer.class;
        }
    }

    public SQLIdentityQuantizer()
    {
    }

    public SQLIdentityQuantizer(Sort sort, INumberFormat.Single format)
    {
        super(sort, format);
    }

    @Override
    public boolean canAutoSummarize(IAggregationField field)
    {
        // Only SQLField arguments are accepted; any other field throws ClassCastException.
        return ((SQLField) field).getSource().getDialect().canAutoSummarize();
    }

    @Override
    public String generateQuerySQL(final SQLField field, String alias)
    {
        return field.getSQL(alias);
    }

    @Override
    public IIdentityQuantizer createCopy(Sort newSort, INumberFormat.Single newFormat)
    {
        return new SQLIdentityQuantizer(newSort, newFormat);
    }

}
