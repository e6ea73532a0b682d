/*
 * Adapts the generic SQL-92 dialect to Vertica: GROUP BY may use select aliases, row limits use
 * LIMIT, date parts are read with date_part, and numeric columns gain standard deviation and
 * variance aggregates. generateDatePartSQL folds several display fields onto one extracted part.
 * getFormattedDateValue then turns that extracted number back into text, so both methods must
 * agree on what the number means.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;

/**
 * SQL dialect for Vertica
 *
 */
public class VerticaDialect extends GenericSQL92Dialect {


    public VerticaDialect() {
    }


    @Override
    public boolean useAliasesInGroupBy() {
        // Returning true reports that this dialect accepts select-list aliases in GROUP BY, in
        // place of repeated expressions.
        return true;
    }

    @Override
    public ISQLDialect.LimitSyntax getLimitSyntax() {
        return ISQLDialect.LimitSyntax.LIMIT;
    }

    @Override
    public DateTimeField[] getAvailableDateFields() {
        // Each field listed here has a case in generateDatePartSQL, so any offered field can be
        // turned into SQL without reaching its exception.
        return new DateTimeField[] {
                DateTimeField.Year,
                DateTimeField.ShortYear,
                DateTimeField.Month,
                DateTimeField.Month2d,
                DateTimeField.MonthName,
                DateTimeField.MonthShortName,
                DateTimeField.Week,
                DateTimeField.Day,
                DateTimeField.Day2d,
                DateTimeField.DayOfWeek,
                DateTimeField.DayOfWeekName,
                DateTimeField.DayOfWeekShortName,
                DateTimeField.Hour,
                DateTimeField.Hour2d,
                DateTimeField.Minute,
                DateTimeField.Second,
                DateTimeField.Microsecond
        };
    }

    @Override
    public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
        // MessageFormat treats single quotes as escapes, so each doubled quote emits one literal
        // quote; Month with field t.created gives date_part('MONTH', t.created).
        String pattern = "date_part(''{0}'', {1})";
        String part;
        // Variants sharing a part, such as Month, Month2d and MonthName, extract the same number;
        // padding or naming is left to getFormattedDateValue.
        switch (datePart) {
            case Year:
            case ShortYear:
                part = "YEAR";
                break;
            case Month:
            case Month2d:
            case MonthName:
            case MonthShortName:
                part = "MONTH";
                break;
            case Week:
                part = "WEEK";
                break;
            case Day:
            case Day2d:
                part = "DAY";
                break;
            case DayOfWeek:
            case DayOfWeekName:
            case DayOfWeekShortName:
                part = "DOW";
                break;
            case Hour:
            case Hour2d:
                part = "HOUR";
                break;
            case Minute:
                part = "MINUTE";
                break;
            case Second:
                part = "SECOND";
                break;
            case Microsecond:
                part = "MICROSECONDS";
                break;
            default:
                throw new IllegalArgumentException("Unsupported date field " + datePart);
        }
        return MessageFormat.format(pattern, part, fieldName);
    }

    @Override
    public String getFormattedDateValue(DateTimeField dtf, int value) {
        String result;
        switch (dtf) {
            case Week:
                // Week, DayOfWeek and Microsecond are written as plain unpadded numbers, bypassing
                // the inherited default formatting.
                result = Integer.toString(value);
                break;
            case DayOfWeek:
                result = Integer.toString(value);
                break;
            case DayOfWeekName:
                // The extracted number is shifted by one before indexing the weekday names, so a
                // value of 0 reads index 1; a value beyond the array's range throws
                // ArrayIndexOutOfBoundsException.
                result = symbols.getWeekdays()[value + 1];
                break;
            case DayOfWeekShortName:
                result = symbols.getShortWeekdays()[value + 1];
                break;
            case Microsecond:
                result = Integer.toString(value);
                break;
            default:
                // Every other field, such as month names or two-digit forms, falls back to the
                // inherited formatter with the same symbols.
                result = getDefaultFormattedDateValue(dtf, value, symbols);
        }
        return result;
    }


    @Override
    public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
        // Date, DateTime and String columns get only ordering and counting aggregates, numeric
        // columns also get sums, averages and the statistics below, and any other type gets an
        // empty array rather than null.
        switch (type) {
            case Date:
            case DateTime:
                return new FunctionDefinition[] {sMax, sMin, sCount, sCountDistinct};
            case String: return new FunctionDefinition[] {sMax, sMin, sCount, sCountDistinct};
            case Double:
            case Integer:
                return new FunctionDefinition[] {sSum, sAvg, sCount, sCountDistinct, sMin, sMax, sStdDevSamp, sStdDevPop, sVarSamp, sVarPop};
            default:
                return new FunctionDefinition[0];
        }
    }

    /**
     * These static definitions are created at class load, before any call, and shared by all
     * instances; each pairs an aggregation with its Vertica function name and a Double result
     * type.
     */
    private static FunctionDefinition sStdDevPop = new FunctionDefinition(AggregationFunction.STD_DEV_POP, "STDDEV_POP", DataType.Double);
    private static FunctionDefinition sStdDevSamp = new FunctionDefinition(AggregationFunction.STD_DEV_SAMP, "STDDEV_SAMP", DataType.Double);
    private static FunctionDefinition sVarPop = new FunctionDefinition(AggregationFunction.VAR_POP, "VAR_POP", DataType.Double);
    private static FunctionDefinition sVarSamp = new FunctionDefinition(AggregationFunction.VAR_SAMP, "VAR_SAMP", DataType.Double);
}
