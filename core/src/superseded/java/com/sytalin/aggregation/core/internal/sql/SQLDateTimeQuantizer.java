package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IDateFieldQuantizer;
import com.sytalin.aggregation.core.api.quantizer.AbstractDateFieldQuantizer;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLDateFieldQuantizer;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.collection.QuickSort;
import com.subx.general.data.core.api.Sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Quantizes date and date-time fields to the specified date time fields.
 * Produces indices for the selected date time fields by extracting all
 * of the date time fields from the field and multiplying them and
 * adding them together. The ordering or the multiplications
 * are specified by the ordinal difference of the date time fields.
 */
public class SQLDateTimeQuantizer
        extends AbstractDateFieldQuantizer
        implements SQLQuantizer, XSQLDateFieldQuantizer {
    /**
     * Creates an empty date-time quantizer.
     */
    public SQLDateTimeQuantizer() {
    } //  constructor

    /**
     * Creates a date-time quantizer using the specified parameters.
     *
     * @param formatString which uses MessageFormat syntax.
     * @param field        a date-time field to use (normally Year)
     * @param dateOnly     true if this quantizer quantizes to date
     *                     fields only.
     * @param sort         indicates which way the dates should be sorted.
     */
    public SQLDateTimeQuantizer(String formatString,
                                DateTimeField field, boolean dateOnly, Sort sort) {
        super(formatString, field, dateOnly, sort);
    } //  constructor

    /**
     * Creates a date-time quantizer using the specified parameters.
     *
     * @param formatString which uses MessageFormat syntax.
     * @param fields       a list of date-time fields to use (i.e. [Year,Month])
     * @param dateOnly     true if this quantizer quantizes to date
     *                     fields only.
     * @param sort         indicates which way the dates should be sorted.
     */
    public SQLDateTimeQuantizer(String formatString,
                                List<DateTimeField> fields, boolean dateOnly, Sort sort) {
        super(formatString, fields, dateOnly, sort);
    } //  constructor

    /**
     * Indicates whether the query results for this field can be summarized
     * in the case where there is no group-by clause.
     *
     * @param field the field to check.
     * @return TRUE if query results can be automatically summarized.
     */
    public boolean canAutoSummarize(IAggregationField field) {
        return ((SQLField) field).getSource().getDialect().canAutoSummarize();
    } //  canAutoSummarize()

    /* (non-Javadoc)
     * @see com.sytalin.aggregation.core.api.IQuantizer#getQuantizedValueLabel(com.sytalin.aggregation.core.api.IAggregationField, java.lang.Object)
     */
    public String getQuantizedValueLabel(IAggregationField field,
                                         Object value) {
        // The value is expected to be the combined index produced by generateQuerySQL. Any other
        // type gets the empty-item name.
        if (value instanceof Integer) {
            int intValue = ((Integer) value).intValue();
            ISQLDialect dialect = getDialect((SQLField) field);
            List<DateTimeField> orderedFields
                    = CollectionUtilities.createArrayList(fields);
            // Decoding runs from highest to lowest ordinal, the reverse of how generateQuerySQL
            // built the number. Each field's part is peeled off the low end. For example, with B's
            // multiplier 100, 1507 yields B = 7, then 15 is left for A.
            QuickSort.sort(orderedFields, new Comparator<DateTimeField>() {
                public int compare(DateTimeField o1, DateTimeField o2) {
                    return o2.ordinal() - o1.ordinal();
                }
            });
            HashMap<DateTimeField, String> results = CollectionUtilities.createHashMap();
            int seg;
            for (DateTimeField da : orderedFields) {
                seg = (intValue % da.multiplier());
                intValue = intValue / da.multiplier();
                results.put(da, dialect.getFormattedDateValue(da, seg));
            }
            // The parts are put back in the caller's field order, so the format's {0}, {1}, ...
            // match the positions in fields, not the ordinal order.
            String[] strings = new String[fields.size()];
            for (int ct = 0; ct < fields.size(); ct++) {
                strings[ct] = results.get(fields.get(ct));
            }
            return Printf.format(formatString, strings);
        }
        return Constants.cEmptyItemName;
    } //  getQuantizedValueLabel()

    /**
     * Builds a nested SQL expression that packs every selected date part into one integer. Fields
     * go in ascending ordinal order. Each later field scales the running result by its multiplier
     * and adds its own part. For fields A, B, C the result is ((A * mB + B) * mC + C), where mB
     * and mC are the multipliers of B and C.
     */
    public String generateQuerySQL(SQLField field, String alias) {
        List<DateTimeField> orderedFields = CollectionUtilities.createArrayList(fields);
        QuickSort.sort(orderedFields, new Comparator<DateTimeField>() {
            public int compare(DateTimeField o1, DateTimeField o2) {
                return o1.ordinal() - o2.ordinal();
            }
        });
        StringBuilder builder = new StringBuilder();
        ISQLDialect dialect = getDialect(field);
        boolean first = true;
        for (DateTimeField dtf : orderedFields) {
            if (!first) {
                // Wrapping what has been built so far keeps the multiply ahead of the next
                // addition, whatever SQL precedence applies.
                builder.insert(0, '(');
                builder.append(" * "); //$NON-NLS-1$
                builder.append(dtf.multiplier());
                builder.append(" + "); //$NON-NLS-1$
            }
            builder.append(dialect.generateDatePartSQL(dtf, field.getSQL(alias)));
            if (!first) {
                builder.append(')');
            }
            first = false;
        }
        return builder.toString();
    } //  generateQuerySQL()

    /**
     * Gets the appropriate dialect for this quantizer instance.
     *
     * @param field the field to determine the dialect for.
     * @return the dialect object.
     */
    protected ISQLDialect getDialect(SQLField field) {
        return field.getSource().getDialect();
    } //  getDialect()

    /**
     * Gets the available date fields for this quantizer.
     *
     * @param targetField the field upon which this quantizer is based.
     * @return a list of the date-time fields available for this quantizer.
     */
    public List<DateTimeField> getAvailableDateFields(
            IAggregationField targetField) {
        List<DateTimeField> fields = new ArrayList<DateTimeField>();
        for (DateTimeField field : ((SQLField) targetField).getSource()
                .getDialect().getAvailableDateFields()) {
            // When dateFieldsOnly is set, time fields from the dialect are dropped. Otherwise
            // every field the dialect offers is kept.
            if (!dateFieldsOnly || (dateFieldsOnly && !field.isTimeField())) {
                fields.add(field);
            }
        }
        return fields;
    } //  getAvailableDateFields()

    /**
     * Creates a copy of this quantizer
     * with the specified parameters.
     *
     * @param newFormat the format for the output label.
     * @param newFields the list of fields to use.
     * @param sort      the sorting method (ascending or descending).
     * @return the new quantizer.
     */
    public IDateFieldQuantizer createCopy(String newFormat,
                                          List<DateTimeField> newFields, Sort sort) {
        // The copy keeps this instance's dateFieldsOnly setting, which the caller cannot change
        // here.
        return new SQLDateTimeQuantizer(newFormat, newFields, dateFieldsOnly,
                sort);
    } //  createCopy()
}
