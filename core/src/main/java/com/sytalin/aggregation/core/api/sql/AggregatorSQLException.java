/*
 * Runtime exception that links a failure to the aggregated data source where it occurred and, when
 * known, to the SQL text being run; both are read back through getters.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;

import java.text.MessageFormat;

public class AggregatorSQLException extends AggregatorRuntimeException
{
    private IAggregatedDataSource dataSource;

    private String sql;

	public AggregatorSQLException(IAggregatedDataSource ds, String sql, Throwable cause)
    {
        // Cause is dereferenced here, so it must not be null; a cause without a message gives
        // "While executing query: null".
        super(MessageFormat.format("While executing query: {0}", cause.getMessage()), cause);

        this.sql = sql;
        this.dataSource = ds;
    }

	/**
	 * Records no SQL, so getSQL returns null for exceptions built this way.
	 */
	public AggregatorSQLException(XSQLAggregatedDataSource ds, Throwable e)
    {
        super(e);
        this.dataSource = ds;
    }

    /**
     * 
     * @return the dataSource on which the exception occurred
     */
    public IAggregatedDataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * 
     * @return the SQL that appears to have caused the error
     */
    public String getSQL()
    {
        return sql;
    }
}
