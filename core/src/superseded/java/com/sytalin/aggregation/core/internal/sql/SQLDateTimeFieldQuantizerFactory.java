/*
 * Builds SQLDateTimeQuantizer instances and labels them for the XSQLDateFieldQuantizer.Factory
 * contract. The two shared static instances differ only in label and dateOnly flag. Neither sets a
 * field, so their no-argument create() uses the year and month fallback.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.XSQLDateFieldQuantizer;
import com.subx.general.data.core.api.Sort;

import java.util.Arrays;
import java.util.List;

public class SQLDateTimeFieldQuantizerFactory
        implements XSQLDateFieldQuantizer.Factory {
    /**
     * When non-null, create() builds a single-field quantizer with format "{0}"; every instance
     * built here leaves it null.
     */
    private DateTimeField field;
    private String label;
    private boolean dateOnly = false;
    public static final SQLDateTimeFieldQuantizerFactory
            cDateFieldFactory
            = new SQLDateTimeFieldQuantizerFactory(
            Messages.getString("SQLDateTimeFieldQuantizerFactory_DateFieldsLabel"), //$NON-NLS-1$
            null, true);

    public static final SQLDateTimeFieldQuantizerFactory
            cDateTimeFieldFactory
            = new SQLDateTimeFieldQuantizerFactory(
            Messages.getString("SQLDateTimeFieldQuantizerFactory_DateTimeFieldLabel"), //$NON-NLS-1$
            null, false);

    /**
     * Leaves field null and dateOnly false, so it behaves like cDateTimeFieldFactory.
     */
    public SQLDateTimeFieldQuantizerFactory() {
        label = Messages.getString("SQLDateTimeFieldQuantizerFactory_DateTimeFieldLabel"); //$NON-NLS-1$
    } //  constructor

    private SQLDateTimeFieldQuantizerFactory(String label, DateTimeField field, boolean dateOnly) {
        this.field = field;
        this.label = label;
        this.dateOnly = dateOnly;
    } //  constructor

    public SQLDateTimeQuantizer create() {
        if (field != null) {
            return new SQLDateTimeQuantizer("{0}", field, dateOnly, Sort.Ascending); //$NON-NLS-1$
        }
        // Fallback: the two-slot format "{0}-{1}" is paired with two fields, Year then
        // MonthShortName.
        return new SQLDateTimeQuantizer("{0}-{1}", Arrays.asList(DateTimeField.Year, DateTimeField.MonthShortName), dateOnly, Sort.Ascending); //$NON-NLS-1$
    } //  create()

    /**
     * Uses only the caller's arguments, ignoring this instance's field and dateOnly.
     */
    public XSQLDateFieldQuantizer create(String format, List<DateTimeField> fields, boolean dateOnly) {
        return new SQLDateTimeQuantizer(format, fields, dateOnly, Sort.Ascending);
    } //  create()

    public boolean created(Object object) {
        // Exact class match, so subclass instances give false; a null argument throws
        // NullPointerException.
        if (object.getClass() == SQLDateTimeQuantizer.class) {
            return true;
        }
        return false;
    } //  created()

    public String getLabel() {
        return label;
    } //  getLabel()

    public Class<SQLDateTimeQuantizer> getProducedType() {
        return SQLDateTimeQuantizer.class;
    } //  getProducedType()
} //  SQLDateTimeFieldQuantizerFactory
