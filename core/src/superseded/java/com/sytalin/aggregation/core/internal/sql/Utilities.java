/*
 * Chooses, for a column DataType, which quantizer factories and summarizer factories SQL
 * aggregation offers. The quantizer lists are built once as constants and returned as they are.
 * The summarizer lists are requested from SQLFunctionSummarizerFactory with the type and dialect
 * on each call, and Double and Integer also get the weighted average summarizer. Types without a
 * case throw IllegalArgumentException from the default branches.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.iapi.jdbc.JDBCUtilities;

import java.util.Arrays;
import java.util.List;

public class Utilities extends JDBCUtilities {
	
	// Make the list of factories a private constant on this level.
	private static final List<IQuantizer.Factory<?>> cDateTimeQuantizers = Arrays.asList( new IQuantizer.Factory<?>[]{SQLDateTimeFieldQuantizerFactory.cDateTimeFieldFactory, SQLIdentityQuantizer.cFactory}); 
	private static final List<IQuantizer.Factory<?>> cDateQuantizers = Arrays.asList( new IQuantizer.Factory<?>[]{SQLDateTimeFieldQuantizerFactory.cDateFieldFactory, SQLIdentityQuantizer.cFactory}); 	
	private static final List<IQuantizer.Factory<?>> cDoubleQuantizers = Arrays.asList( new IQuantizer.Factory<?>[]{SQLBinQuantizer.cFactory, SQLIdentityQuantizer.cFactory});
	private static final List<IQuantizer.Factory<?>> cIntegerQuantizers = Arrays.asList( new IQuantizer.Factory<?>[]{SQLIdentityQuantizer.cFactory, SQLBinQuantizer.cFactory}); 
	private static final List<IQuantizer.Factory<?>> cStringQuantizers = Arrays.asList( new IQuantizer.Factory<?>[]{SQLIdentityQuantizer.cFactory}); 
	
	/**
	 * A null pType throws NullPointerException at the switch, before default is reached.
	 */
	public static List<IQuantizer.Factory<?>> getQuantizerFactories(DataType pType, ISQLDialect pDialect) {
	    switch (pType) {
        case String:
            return cStringQuantizers;
        case Date:
        	return cDateQuantizers;
        case DateTime:
        	return cDateTimeQuantizers;
        case Double:
            return cDoubleQuantizers;
        case Integer:
            return cIntegerQuantizers;
        default:
            throw new IllegalArgumentException("Unsupported type: " + pType); //$NON-NLS-1$
        }
	}
	public static List<ISummarizer.Factory<?>> getSummarizerFactories(DataType pType, ISQLDialect pDialect) {
	    switch (pType) {
	    case String:
	        return SQLFunctionSummarizerFactory.getFactories(DataType.String, pDialect);
	    case Date:
	        return SQLFunctionSummarizerFactory.getFactories(DataType.Date, pDialect);
	    case DateTime:
	        return SQLFunctionSummarizerFactory.getFactories(DataType.DateTime, pDialect);
	    case Double: {
	            // getFactories must return a list that accepts add, since the weighted average
	            // factory is appended to it before it is returned.
	            List<ISummarizer.Factory<?>> summarizers = SQLFunctionSummarizerFactory.getFactories(DataType.Double, pDialect);
	            summarizers.add(SQLWeightedAverageSummarizer.cFactory);
	            return summarizers;
	        }
	    case Integer: {
	            List<ISummarizer.Factory<?>> summarizers = SQLFunctionSummarizerFactory.getFactories(DataType.Integer, pDialect);
	            summarizers.add(SQLWeightedAverageSummarizer.cFactory);
	            return summarizers;
	        }
	    default:
	        throw new IllegalArgumentException("Unsupported type: " + pType); //$NON-NLS-1$
	    }
	}

}
