/*
 * Maps each supported column DataType to the quantizer factories and summarizer factories that SQL
 * aggregation offers for it. The quantizer lists are fixed per type and built once. The summarizer
 * lists come from SQLFunctionSummarizerFactory for the type and dialect, and the two numeric types
 * also get the weighted average. Any type without a case ends in IllegalArgumentException.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.iapi.jdbc.JDBCUtilities;

import java.util.Arrays;
import java.util.List;

public class Utilities extends JDBCUtilities
{
	/**
	 * Arrays.asList gives fixed-size lists, and every call below hands out the same instance, so
	 * callers share it and cannot add or remove entries.
	 */
	private static final List<IQuantizer.Factory<?>> cDateTimeQuantizers = Arrays.<IQuantizer.Factory<?>>asList(
			SQLDateTimeFieldQuantizerFactory.cDateTimeFieldFactory,
			SQLIdentityQuantizer.cSortedFactory
);
	
	private static final List<IQuantizer.Factory<?>> cDateQuantizers = Arrays.<IQuantizer.Factory<?>>asList(
		SQLDateTimeFieldQuantizerFactory.cDateFieldFactory,
		SQLIdentityQuantizer.cSortedFactory
);
	
	private static final List<IQuantizer.Factory<?>> cDoubleQuantizers = Arrays.<IQuantizer.Factory<?>>asList(
			SQLIdentityQuantizer.cSortedFactory,
	        SQLBinQuantizer.cFactory
    );
	
	private static final List<IQuantizer.Factory<?>> cIntegerQuantizers = Arrays.<IQuantizer.Factory<?>>asList(
	        SQLIdentityQuantizer.cSortedFactory,
	        SQLBinQuantizer.cFactory
    );
	
	private static final List<IQuantizer.Factory<?>> cStringQuantizers = Arrays.<IQuantizer.Factory<?>>asList(
	        SQLIdentityQuantizer.cFactory
    );
	
	/**
	 * A null dataType throws NullPointerException at the switch. An enum constant without a case
	 * leaves the switch and reaches the throw below.
	 */
	public static List<IQuantizer.Factory<?>> getQuantizerFactories(DataType dataType, ISQLDialect dialect)
	{
		switch (dataType) 
		{
			case Date: return cDateQuantizers;
			case DateTime: return cDateTimeQuantizers;
		    case String: return cStringQuantizers;
			case Double: return cDoubleQuantizers;
		    case Integer: return cIntegerQuantizers;
	    }
	    
		throw new IllegalArgumentException("Unsupported type: " + dataType);
	}
	
	public static List<ISummarizer.Factory<?>> getSummarizerFactories(DataType dataType, ISQLDialect dialect)
	{
		switch (dataType) 
		{
			case Date: return SQLFunctionSummarizerFactory.getFactories(DataType.Date, dialect);
			case DateTime: return SQLFunctionSummarizerFactory.getFactories(DataType.DateTime, dialect);
			case String: return SQLFunctionSummarizerFactory.getFactories(DataType.String, dialect);
			case Double: 
			{
				List<ISummarizer.Factory<?>> summarizers = SQLFunctionSummarizerFactory.getFactories(DataType.Double, dialect);
				// Appends to the list that getFactories returned, so that list must accept add.
				// The weighted average comes after the function summarizers.
				summarizers.add(SQLWeightedAverageSummarizer.cFactory);
				return summarizers;
			}
		    case Integer: 
			{
		    	List<ISummarizer.Factory<?>> summarizers = SQLFunctionSummarizerFactory.getFactories(DataType.Integer, dialect);
				summarizers.add(SQLWeightedAverageSummarizer.cFactory);
				return summarizers;
			}
	    }
	    	    
		throw new IllegalArgumentException("Unsupported type: " + dataType);
	}
}
