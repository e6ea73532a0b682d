/*
 * Runtime exception that carries the aggregated data source involved and, when known, the SQL text
 * that failed; the message then names that query.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.AggregatorRuntimeException;
import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.subx.general.core.iapi.Printf;

public class AggregatorSQLException extends AggregatorRuntimeException
{
	private IAggregatedDataSource	dataSource;
	private String					sql;
	
	public AggregatorSQLException(IAggregatedDataSource ds, String sql, Throwable e)
	{
		super(Printf.format("While executing query: {0}", new Object[]{sql}), e);
		this.sql = sql;
		dataSource = ds;
	}
	
	/**
	 * This constructor never sets the SQL, so getSQL returns null for exceptions built this way.
	 */
	public AggregatorSQLException(XSQLAggregatedDataSource ds, Throwable t)
	{
		super(t);
		dataSource = ds;
	}
	
	public IAggregatedDataSource getDataSource() { return dataSource; }
	public String getSQL() { return sql; }
	}
