/*
 * Builds SQLDateTimeQuantizer instances, always sorted ascending. A factory with a fixed part
 * quantizes by that one part. Without one, it uses a year-and-short-month-name format. The two
 * shared instances both lack a fixed part and differ only in label and in the date-only flag they
 * pass on.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.XSQLDateFieldQuantizer;
import com.subx.general.data.core.api.Sort;

import java.util.Arrays;
import java.util.List;

public class SQLDateTimeFieldQuantizerFactory implements XSQLDateFieldQuantizer.Factory {

    /**
     * Date-only variant; with no fixed part, create uses the "{0}-{1}" year and month format.
     */
    public final static SQLDateTimeFieldQuantizerFactory cDateFieldFactory = new SQLDateTimeFieldQuantizerFactory(
            Messages.getString("SQLDateTimeFieldQuantizerFactory_DateFieldsLabel"), null, true);

    public final static SQLDateTimeFieldQuantizerFactory cDateTimeFieldFactory = new SQLDateTimeFieldQuantizerFactory(
            Messages.getString("SQLDateTimeFieldQuantizerFactory_DateTimeFieldLabel"), null, false);

    private DateTimeField field;

    private String label;

    private boolean dateOnly = false;

    /**
     * Has no fixed part and leaves dateOnly false, like the shared date-time instance.
     */
    public SQLDateTimeFieldQuantizerFactory() {
        label = Messages.getString("SQLDateTimeFieldQuantizerFactory_DateTimeFieldLabel");
    }

    private SQLDateTimeFieldQuantizerFactory(String aLabel, DateTimeField aField, boolean aDateOnly) {
        this.field = aField;
        this.label = aLabel;
        this.dateOnly = aDateOnly;
    }

    @Override
    public SQLDateTimeQuantizer create() {

        if (field != null) {
            return new SQLDateTimeQuantizer("{0}", field, dateOnly, Sort.Ascending);
        } else {
            return new SQLDateTimeQuantizer("{0}-{1}", Arrays.asList(DateTimeField.Year, DateTimeField.MonthShortName),
                    dateOnly, Sort.Ascending);
        }
    }

    /**
     * Uses the dateOnly argument, not this factory's own flag.
     */
    @Override
    public XSQLDateFieldQuantizer create(String format, List<DateTimeField> fields, boolean dateOnly) {
        return new SQLDateTimeQuantizer(format, fields, dateOnly, Sort.Ascending);
    }

    public boolean created(Object object) {
        // Exact class test, so subclass instances are not counted as created here.
        return object.getClass() == SQLDateTimeQuantizer.class;
    }

    public String getLabel() {
        return label;
    }

    public Class<SQLDateTimeQuantizer> getProducedType() {
        return SQLDateTimeQuantizer.class;
    }
}
