/*
 * Implements the dialect contract for MonetDB directly rather than extending GenericSQL92Dialect,
 * yet reuses that class's static aggregation templates and date formatter. Its output therefore
 * matches the generic dialect except for LIMIT support, aliases in GROUP BY and the way the
 * extract call is built.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;

/**
 * Dialect for the MonetDB database management system.
 */


public class MonetDialect implements ISQLDialect {
	
	

	public boolean canAutoSummarize() {
		return true;
	}


	public boolean useAliasesInGroupBy() {
		// Returns true, where the generic dialect returns false.
		return true;
	}


	public LimitSyntax getLimitSyntax() {
		return LimitSyntax.LIMIT;
	}


	/**
	 * Package-private and set from the default locale at construction; it is the only state here,
	 * and getFormattedDateValue reads it.
	 */
	DateFormatSymbols symbols = DateFormatSymbols.getInstance();


	public DateTimeField[] getAvailableDateFields() {
		return new DateTimeField[] {DateTimeField.Year, DateTimeField.ShortYear, 
                DateTimeField.Month, DateTimeField.Month2d, DateTimeField.MonthName, DateTimeField.MonthShortName, 
                DateTimeField.Day, DateTimeField.Day2d, DateTimeField.Hour, DateTimeField.Hour2d, 
                DateTimeField.Minute, DateTimeField.Second} ;
	}

	/**
	 * Fills a two-slot pattern: {0} is the unit keyword chosen below and {1} is the column, so
	 * Minute with t.stamp gives extract(MINUTE from t.stamp). An unlisted field throws before any
	 * formatting happens.
	 */
	public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
		String pattern = "extract({0} from {1})";
		String part = null;
		
     switch(datePart) {
		 case Year :
		 case ShortYear :
		     part= "YEAR";
		     break ;
		 case Month :
		 case Month2d :
		 case MonthName :
		 case MonthShortName :
		     part="MONTH";
		     break ;
		 case Day :
		 case Day2d :
		     part="DAY";
		     break ;
		 case Hour :
		 case Hour2d :
		     part="HOUR";
		     break ;
		 case Minute :
		     part="MINUTE";
		     break ;
		 case Second :
		     part="SECOND";
		     break ;
		default :
		     throw new IllegalArgumentException("Unsupported date field " + datePart) ;
		 }
		
		return MessageFormat.format(pattern, part, fieldName) ;
}

	/**
	 * Shares the generic formatter, so padding and month names match the other dialects for the
	 * same value.
	 */
	public String getFormattedDateValue(DateTimeField dtf, int value) {
		return GenericSQL92Dialect.getDefaultFormattedDateValue(dtf, value, symbols);
	}


	/**
	 * Builds the same lists as the generic dialect from its static templates; a null type throws
	 * NullPointerException from the switch.
	 */
	public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
		  switch(type) {
		         case Date :
	            case DateTime :
	                return new FunctionDefinition[] {GenericSQL92Dialect.sMax, GenericSQL92Dialect.sMin, GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct} ;
	            case String :
	                return new FunctionDefinition[] {GenericSQL92Dialect.sMax, GenericSQL92Dialect.sMin, GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct} ;
	            case Double :
	                // default Doubles to sum, avg, count, count distinct, min, max
	            case Integer :
	                // default Number to sum, avg, count, count distinct, min, max
	                return new FunctionDefinition[] {GenericSQL92Dialect.sSum, GenericSQL92Dialect.sAvg, GenericSQL92Dialect.sCount, GenericSQL92Dialect.sCountDistinct, GenericSQL92Dialect.sMin, GenericSQL92Dialect.sMax} ;
	            default :
	                break ;
		    	}
		
		    return new FunctionDefinition[0];
	}

	/**
	 * Gives the plain call form, such as AVG({0}), where {0} is replaced by the argument when the
	 * pattern is formatted.
	 */
	public String getFunctionSyntax(String functionName) {
		return functionName + "({0})" ;
}
	
	 public String getIntegerCastTypeName() {
		        return "INTEGER";
		    }


}
