/*
 * Extends the SQL-92 dialect for H2 with LIMIT support, extra date parts (day of year, day of week
 * with names, and millisecond) and four statistical aggregates for numeric columns. Each new date
 * part needs matching cases in three places: getAvailableDateFields advertises it,
 * generateDatePartSQL emits its SQL, and getFormattedDateValue renders its number.
 * getFormattedDateValue passes every other field to the shared static formatter.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;

/**
 * H2 dialect
 */
public class H2Dialect extends GenericSQL92Dialect {

    @Override
    public DateTimeField[] getAvailableDateFields() {
        // Every field listed here must be handled by generateDatePartSQL, which throws
        // IllegalArgumentException for anything else.
        return new DateTimeField[] { DateTimeField.Year, DateTimeField.ShortYear, 
                DateTimeField.Month, DateTimeField.Month2d, DateTimeField.MonthName,
                DateTimeField.MonthShortName,
                DateTimeField.Day, DateTimeField.Day2d,
                DateTimeField.DayOfYear, 
                DateTimeField.DayOfWeek, DateTimeField.DayOfWeekName, DateTimeField.DayOfWeekShortName,
                DateTimeField.Hour, DateTimeField.Hour2d, 
                DateTimeField.Minute, DateTimeField.Second,
                DateTimeField.Millisecond} ;
    }

    @Override
    public LimitSyntax getLimitSyntax() {
        return LimitSyntax.LIMIT ;
    }

    /**
     * return format-able SQL that converts the given field to a meaningful value based on the specified <code>datePart</code>
     * 
     * @param datePart DatePartField
     * @param fieldName the name of the field to convert
     * 
     * @return format-able SQL
     */
    public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
        String pattern = null ;        
        switch(datePart) {
        case Year :
        case ShortYear :
            pattern = "extract(year from {0})" ;
            break ;
        case Month :
        case Month2d :
        case MonthName :
        case MonthShortName :
            pattern = "extract(month from {0})" ;
            break ;                
        case Day :
        case Day2d :
            pattern = "extract(day from {0})" ;
            break ;
        case Hour :
        case Hour2d :
            pattern = "extract(hour from {0})" ;
            break ;
        case Minute :
            pattern = "extract(minute from {0})" ;
            break ;
        case Second :
            pattern = "extract(second from {0})" ;
            break ;
        case DayOfYear :
            pattern = "extract(DOY from {0})";
            break;
        case Millisecond :
            pattern = "extract(MILLISECOND from {0})";
            break;
        // The three day-of-week variants share DAY_OF_WEEK(...) and differ only in how
        // getFormattedDateValue renders the number.
        case DayOfWeek :
        case DayOfWeekName :
        case DayOfWeekShortName :
            pattern = "DAY_OF_WEEK({0})";
            break;
       default :
            throw new IllegalArgumentException("Unsupported date field " + datePart) ;
        }
        
        return MessageFormat.format(pattern, fieldName) ;
    }

    @Override
    public String getFormattedDateValue(DateTimeField dtf, int value) {
        
        // Only the fields added by this dialect are handled here; all others go to
        // getDefaultFormattedDateValue with this instance's symbols.
        String result = null ;
        switch(dtf) {
        case DayOfYear :
        case Millisecond :
        case DayOfWeek :
            result = Integer.toString(value) ;
            break ;
        case DayOfWeekName :
            // Unlike months, the value indexes the weekday arrays directly with no minus one;
            // DateFormatSymbols lays those arrays out by Calendar day constants, where SUNDAY is 1
            // and index 0 is empty.
            result = symbols.getWeekdays()[value] ;
            break ;
        case DayOfWeekShortName :
            result = symbols.getShortWeekdays()[value] ;
            break ;
        default :
            result = GenericSQL92Dialect.getDefaultFormattedDateValue(dtf, value, symbols);
            break ;
        }
        
        return result;
    }

    /**
     * Numeric types get the SQL-92 set plus the four statistical functions declared below; Date,
     * DateTime and String get the same lists as the base class.
     */
    @Override
    public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
        switch(type) {
        case Date :
        case DateTime :
            return new FunctionDefinition[] {sMax, sMin, sCount, sCountDistinct} ;
        case String :
            return new FunctionDefinition[] {sMax, sMin, sCount, sCountDistinct} ;
        case Double :
            // default Doubles to the same functions as Integer
        case Integer :
            // default Number to sum, count, count distinct, avg, min, max, stddev_pop, stddev_samp, var_pop, var_samp
            return new FunctionDefinition[] {sSum, sCount, sCountDistinct, sAvg, sMin, sMax, sStdDevPop, sStdDevSamp, sVarPop, sVarSamp} ;
        default :
            break ;
        }
        
        return new FunctionDefinition[0];
    }
    
    /**
     * These are private to H2; MSAccessSQLDialect takes its statistical functions from
     * SQLServerDialect instead.
     */
    private static FunctionDefinition sStdDevPop = new FunctionDefinition(AggregationFunction.STD_DEV_POP, "STDDEV_POP", DataType.Double);
    private static FunctionDefinition sStdDevSamp = new FunctionDefinition(AggregationFunction.STD_DEV_SAMP, "STDDEV_SAMP", DataType.Double);
    private static FunctionDefinition sVarPop = new FunctionDefinition(AggregationFunction.VAR_POP, "VAR_POP", DataType.Double);
    private static FunctionDefinition sVarSamp = new FunctionDefinition(AggregationFunction.VAR_SAMP, "VAR_SAMP", DataType.Double);
    
}
