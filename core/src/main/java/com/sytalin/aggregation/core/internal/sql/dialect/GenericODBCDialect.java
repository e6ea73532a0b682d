/*
 * Inherits the SQL92 dialect unchanged except the function-call template, which wraps the function
 * name in a quoted ODBC {fn ...} escape.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

/**
 * ODBC Dialect builds on SQL92
 */
public class GenericODBCDialect extends GenericSQL92Dialect
{


	@Override
	public String getFunctionSyntax(String functionName)
	{
		return new StringBuilder()
			.append("'{fn ")
			.append(functionName)
			.append("('{0}')}'")
			.toString();
	}

	
}
