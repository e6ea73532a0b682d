/*
 * Turns a chosen set of date/time parts of a SQL column into one integer grouping key, and turns
 * that key back into a display label. generateQuerySQL packs the parts, ordered by enum ordinal,
 * into a nested multiply-and-add expression built from the dialect's date-part SQL, so the part
 * with the lowest ordinal is the most significant. getNonEmptyQuantizedValueLabel unpacks a
 * returned key in the reverse order with modulo and division, then fills formatString with the
 * dialect-formatted parts. Both directions rely on the same multiplier() values and on the dialect
 * reached through the field's source, so the field passed in must be an SQLField.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractDateFieldQuantizer;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLDateFieldQuantizer;
import com.subx.general.data.core.api.Sort;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

public class SQLDateTimeQuantizer extends AbstractDateFieldQuantizer implements SQLQuantizer, XSQLDateFieldQuantizer
{
    public SQLDateTimeQuantizer()
    {
    }

    public SQLDateTimeQuantizer(String formatString, DateTimeField field, boolean dateOnly, Sort sort)
    {
        super(formatString, field, dateOnly, sort);
    }

    public SQLDateTimeQuantizer(String formatString, List<DateTimeField> fields, boolean dateOnly, Sort sort)
    {
        super(formatString, fields, dateOnly, sort);
    }

    @Override
    public boolean canAutoSummarize(IAggregationField field)
    {
        // The decision comes from the field's dialect; because of the cast, a non-SQLField
        // argument throws ClassCastException.
        return ((SQLField) field).getSource().getDialect().canAutoSummarize();
    }

    @Override
    protected String getNonEmptyQuantizedValueLabel(IAggregationField field, Object value)
    {
        String label;
        if (value instanceof Integer)
        {
            int intValue = (Integer) value;
            // A key of zero or below gets the empty item name instead of being decoded.
            if (intValue <= 0)
            {
                label = Constants.cEmptyItemName;
            }
            else
            {
                ISQLDialect dialect = getDialect((SQLField) field);
                List<DateTimeField> orderedFields = new ArrayList<DateTimeField>(fields);
                // Descending ordinal order peels off the least significant part first: with parts
                // A then B and a multiplier of 100 for B, key 202403 gives B = 3 and leaves 2024,
                // which is then taken modulo A's own multiplier.
                Collections.sort(orderedFields, (o1, o2) -> o2.ordinal() - o1.ordinal());
                EnumMap<DateTimeField, String> results = new EnumMap<DateTimeField, String>(DateTimeField.class);
                for (DateTimeField dtf : orderedFields)
                {
                    int seg = intValue % dtf.multiplier();
                    intValue = intValue / dtf.multiplier();
                    String segString = dialect.getFormattedDateValue(dtf, seg);
                    results.put(dtf, segString);
                }

                // Segments are placed in the order of fields, not in ordinal order, so placeholder
                // {0} in formatString refers to fields.get(0).
                String[] strings = new String[fields.size()];
                for (int ct = 0; ct < fields.size(); ct++)
                {
                    strings[ct] = results.get(fields.get(ct));
                }
                label = MessageFormat.format(formatString, (Object[]) strings);
            }
        }
        else
        {
            label = Constants.cEmptyItemName;
        }
        return label;
    }

    @Override
    public String generateQuerySQL(final SQLField field, String alias)
    {
        List<DateTimeField> orderedFields = new ArrayList<DateTimeField>(fields);
        // Ascending ordinal order makes each later part the less significant one, which matches
        // the descending decode in getNonEmptyQuantizedValueLabel.
        Collections.sort(orderedFields, (o1, o2) -> o1.ordinal() - o2.ordinal());

        StringBuilder builder = new StringBuilder();
        ISQLDialect dialect = getDialect(field);
        boolean first = true;
        for (DateTimeField dtf : orderedFields)
        {
            // From the second part on, the expression so far is wrapped: parts A and B give (A *
            // mB + B), where mB is B's multiplier and A and B are the dialect's date-part SQL; a
            // third part C gives ((A * mB + B) * mC + C).
            if (!first)
            {
                builder.insert(0, '(');
                builder.append(" * ");
                builder.append(dtf.multiplier());
                builder.append(" + ");
            }

            builder.append(dialect.generateDatePartSQL(dtf, field.getSQL(alias)));
            if (!first)
            {
                builder.append(')');
            }
            first = false;
        }
        return builder.toString();
    }

    protected ISQLDialect getDialect(SQLField field)
    {
        return field.getSource().getDialect();
    }

    @Override
    public List<DateTimeField> getAvailableDateFields(IAggregationField targetField)
    {
        List<DateTimeField> fields = new ArrayList<DateTimeField>();
        for (DateTimeField field : ((SQLField) targetField).getSource().getDialect().getAvailableDateFields())
        {
            // Time parts are dropped only when this quantizer is restricted to dates.
            if (!dateFieldsOnly || (dateFieldsOnly && !field.isTimeField()))
            {
                fields.add(field);
            }
        }

        return fields;
    }

    @Override
    public IQuantizer createCopy(Sort newSort)
    {
        return createCopy(formatString, fields, newSort);
    }

    @Override
    public IDateFieldQuantizer createCopy(String newFormat, List<DateTimeField> newFields, Sort sort)
    {
        // The copy keeps this instance's dateFieldsOnly flag.
        return new SQLDateTimeQuantizer(newFormat, newFields, dateFieldsOnly, sort);
    }
}
