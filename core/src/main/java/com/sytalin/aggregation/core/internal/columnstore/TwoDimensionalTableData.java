/*
 * Adapts an ITwoDimensionalData to ITableData. The constructor rewinds the source and sizes a row
 * buffer to its column count. nextRecord copies each column of the current record into that
 * buffer, and the typed getters read only from the buffer. Getters turn a null cell into null or 0
 * and throw ColumnStoreException when the stored Java type does not fit, while metadata calls pass
 * straight through to the source.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.subx.columnstore.api.ColumnStoreException;
import com.subx.columnstore.api.ColumnType;
import com.subx.columnstore.api.ITableData;
import com.subx.columnstore.api.SimpleDate;
import com.subx.columnstore.api.SimpleDateTime;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.ITwoDimensionalData;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

final class TwoDimensionalTableData implements ITableData {
    private final ITwoDimensionalData data;
    /**
     * Reused by each getDateValue call, which overwrites its time; it is created for the locale
     * that LocaleResolver supplies.
     */
    Calendar calendar =
        Calendar.getInstance(LocaleResolver.unassessedFormatDefault());
    /**
     * Holds the last record copied by nextRecord; before the first successful call every entry is
     * null, so isNull is true and the getters return null or 0.
     */
    Object[] row;
    
    TwoDimensionalTableData(ITwoDimensionalData data) {
        this.data = data;
        // Rewinding here makes the first nextRecord return the source's first record.
        data.rewind();
        row = new Object[data.getColumnCount()];
    }

    public int getColumnCount() {
        return data.getColumnCount();
    }

    public int getRowCount() {
        return data.getRowCount();
    }

    public String getColumnName(int column) {
        return data.getColumnName(column);
    }
    
    public String getColumnLabel(int column) {
        return data.getColumnLabel(column);
    }

    public ColumnType getColumnType(int column) {
        switch (data.getType(column)) {
        case String:
            return ColumnType.String;
        case Date:
            return ColumnType.Date;
        case DateTime:
            return ColumnType.DateTime;
        case Integer:
            return ColumnType.Integer;
        case Double:
            return ColumnType.Double;
        default:
            // Types outside the five mapped above, and any null type, end up here.
            throw new AggregatorRuntimeException("Invalid type: " + //$NON-NLS-1$
                    data.getType(column));
        }
    }

    public boolean isNull(int column) {
        return row[column] == null;
    }

    public boolean isPrimaryKey(int column) {
        return data.isPrimaryKey(column);
    }
    
    public SimpleDate getDateValue(int column) {
        if (row[column] == null) {
            return null;
        }
        if (!(row[column] instanceof Date)) {
           throwInvalidTypeException(DataType.Date, column);
        }
        Date date = (Date)row[column];
        // The date is passed through the calendar so that SimpleDate is built from the calendar's
        // fields, not from the raw Date.
        calendar.setTime(date);
        return SimpleDate.create(calendar);
    }

    public SimpleDateTime getDateTimeValue(int column) {
        if (row[column] == null) {
            return null;
        }
        if (!(row[column] instanceof Date)) {
            throwInvalidTypeException(DataType.DateTime, column);
         }
         Date date = (Date)row[column];
         return SimpleDateTime.create(date);
    }

    public double getDoubleValue(int column) {
        if (row[column] == null) {
            // A null cell reads as 0, so a caller has to check isNull to tell a missing value from
            // a real zero.
            return 0;
        }
        if (!(row[column] instanceof Number)) {
            throwInvalidTypeException(DataType.Double, column);
        }
        return ((Number)row[column]).doubleValue();
    }

    public int getIntValue(int column) {
        if (row[column] == null) {
            return 0;
        }
        if (!(row[column] instanceof Number)) {
            throwInvalidTypeException(DataType.Integer, column);
        }
        // intValue truncates, so a stored Double of 2.9 returns 2 and one of -2.9 returns -2.
        return ((Number)row[column]).intValue();
    }

    private void throwInvalidTypeException(DataType expectedType, int column) {
        String message = MessageFormat.format(
                Messages.getString("TwoDimensionalTableData.InvalidValueMsg"),//$NON-NLS-1$
                expectedType, getColumnName(column));
        throw new ColumnStoreException(message);
    }

    public String getStringValue(int column) {
        if (row[column] == null) {
            return null;
        }
        // The cast is unchecked, so a non-String value raises ClassCastException here rather than
        // ColumnStoreException.
        return (String)row[column];
    }

    public boolean nextRecord() {
        if (data.nextRecord()) {
            // Copies every column now, so the getters see one consistent record until the next
            // call.
            for (int ct=0; ct < row.length; ct++) {
                row[ct] = data.getColumn(ct);
            }
            return true;
        }
        // At the end the buffer still holds the last record read.
        return false;
    }

}
