/*
 * Supplies the fallback SQL-92 dialect. It reports which grouping features are supported, builds
 * extract(...) expressions for date parts, turns the numbers those expressions return into display
 * strings, and lists the aggregation functions offered for each data type. Date handling has two
 * steps: generateDatePartSQL returns only a numeric part, and getFormattedDateValue renders that
 * number later, so the name and two-digit variants share one SQL expression. Other dialects in
 * this package reuse the static aggregation templates and getDefaultFormattedDateValue, including
 * dialects that do not extend this class.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;

/**
 * Provides SQL format strings for generic SQL-92 compliant databases 
 */
public class GenericSQL92Dialect implements ISQLDialect {

    /**
     * Returns true here; MSAccessSQLDialect overrides it to return false.
     */
    public boolean canAutoSummarize() {
        
        return true;
    }

    public boolean useAliasesInGroupBy() {
        
        return false;
    }

    /**
     * UNSUPPORTED is the conservative default because SQL-92 has no standard row-limit clause; H2
     * and MonetDB report LIMIT and Access reports TOP.
     */
    public LimitSyntax getLimitSyntax() {
        
        return LimitSyntax.UNSUPPORTED;
    }
    
    /**
     * Built once per dialect instance with the JVM default locale, so month names follow the
     * locale in force when the dialect was created.
     */
    protected DateFormatSymbols symbols = DateFormatSymbols.getInstance();

    public DateTimeField[] getAvailableDateFields() {
        return new DateTimeField[] {DateTimeField.Year, DateTimeField.ShortYear, 
                DateTimeField.Month, DateTimeField.Month2d, DateTimeField.MonthName, DateTimeField.MonthShortName, 
                DateTimeField.Day, DateTimeField.Day2d, DateTimeField.Hour, DateTimeField.Hour2d, 
                DateTimeField.Minute, DateTimeField.Second} ;
    }

    /**
     * Wraps the column in an extract call that yields a number; for example, Month2d with field
     * o.created gives extract(month from o.created). Variants of one unit share a pattern, and
     * padding or naming happens later in getFormattedDateValue. Any field not listed, such as
     * DayOfWeek, throws IllegalArgumentException.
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
       default :
            throw new IllegalArgumentException("Unsupported date field " + datePart) ;
        }
        
        return MessageFormat.format(pattern, fieldName) ;
    }

    public String getFormattedDateValue(DateTimeField dtf, int value) {
        return getDefaultFormattedDateValue(dtf, value, symbols);
    }

    /**
     * A null type fails in the switch with NullPointerException, and types without a case get an
     * empty array, so nothing is offered for them.
     */
    public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
        switch(type) {
        case Date :
        case DateTime :
            return new FunctionDefinition[] {sMax, sMin, sCount, sCountDistinct} ;
        case String :
            return new FunctionDefinition[] {sMax, sMin, sCount, sCountDistinct} ;
        // Double falls through to the Integer case, so both numeric types share one list.
        case Double :
            // default Doubles to sum, avg, count, count distinct, min, max
        case Integer :
            // default Number to sum, avg, count, count distinct, min, max
            return new FunctionDefinition[] {sSum, sAvg, sCount, sCountDistinct, sMin, sMax} ;
        default :
            break ;
        }
        
        return new FunctionDefinition[0];
    }
    
    // Template aggregation functions - rebind as necessary.
    protected static FunctionDefinition sCount = new FunctionDefinition(AggregationFunction.COUNT, "COUNT", DataType.Integer);
    protected static FunctionDefinition sAvg = new FunctionDefinition(AggregationFunction.AVERAGE, "AVG", DataType.Double);
    protected static FunctionDefinition sMin = new FunctionDefinition(AggregationFunction.MIN, "MIN", null);
    protected static FunctionDefinition sMax = new FunctionDefinition(AggregationFunction.MAX, "MAX", null);
    protected static FunctionDefinition sSum = new FunctionDefinition(AggregationFunction.SUM, "SUM", null);
    /**
     * COUNT DISTINCT carries its own template because its name alone plugged into
     * getFunctionSyntax would give COUNT DISTINCT({0}).
     */
    protected static FunctionDefinition sCountDistinct = new FunctionDefinition(AggregationFunction.COUNT_DISTINCT, "COUNT DISTINCT", "COUNT(DISTINCT {0})", DataType.Integer);
    
    
    /**
     * Yields a MessageFormat pattern whose {0} is the argument; SUM gives SUM({0}).
     */
    public String getFunctionSyntax(String functionName) {
        return functionName + "({0})" ;
    }

    public String getIntegerCastTypeName() {
        return "INTEGER";
    }

    /**
     * Static so that dialects outside this class hierarchy can share it; value is the number
     * produced by the matching generateDatePartSQL expression.
     */
    public static String getDefaultFormattedDateValue(DateTimeField dtf, int value, DateFormatSymbols symbols) {
        
        String result ;
        
        switch(dtf) {
        case Year :
            result = Integer.toString(value);
            break ;
        // Keeps the last two digits and pads a single digit, so 123 gives 23 and 7 gives 07.
        case ShortYear :
            result = Integer.toString(value) ;
            if (result.length() > 1) {
                result = result.substring(result.length() - 2);
            } else {
                result = "0" + result;
            }
            break ;
        case Month :
        case Month2d :
            result = Integer.toString(value) ;
            if (dtf == DateTimeField.Month2d && result.length() < 2) {
                result = "0" + result;
            }
            break ;
        case MonthName :
            // Month numbers start at 1 and the symbol arrays start at 0, hence value - 1; a zero
            // or negative value gives null instead of a name.
            if (value > 0) {
                result = symbols.getMonths()[value - 1] ;
            }
            else 
                result = null ;
            break ;
        case MonthShortName :
            if (value > 0) {
                result = symbols.getShortMonths()[value - 1] ;
            }
            else
                result = null ;
            break ;
        case Day :
        case Day2d :
            result = Integer.toString(value);
            if (dtf == DateTimeField.Day2d && result.length() < 2) {
                result = "0" + result;
            }
            break ;
        // Only the 2d variant pads, so 9 renders as 9 for Hour and as 09 for Hour2d.
        case Hour :
        case Hour2d :
            result = Integer.toString(value);
            if (dtf == DateTimeField.Hour2d && result.length() < 2) {
                result = result.length() == 0 ? "00" : "0" + result;
            }
            break ;
        // Minute and Second have no 2d variant and are always padded to two digits, so 5 becomes
        // 05.
        case Minute :
        case Second :
            result = Integer.toString(value) ;
            if (result.length() < 2) {
                result = (result.length() == 0) ? "00" : "0" + result;
            }
            break ;
            
        default :
            throw new IllegalArgumentException("Unsupported date field " + dtf) ;
        }
        
        return result;
    }
}
