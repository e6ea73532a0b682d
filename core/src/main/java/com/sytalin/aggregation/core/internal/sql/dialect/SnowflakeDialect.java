/*
 * Uses the generic SQL-92 dialect unchanged except that row limits are written with LIMIT.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.sql.ISQLDialect;

public class SnowflakeDialect extends GenericSQL92Dialect {

	@Override
	public ISQLDialect.LimitSyntax getLimitSyntax() {
		return ISQLDialect.LimitSyntax.LIMIT;
	}
}
