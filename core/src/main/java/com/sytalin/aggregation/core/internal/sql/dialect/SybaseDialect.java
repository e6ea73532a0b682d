package com.sytalin.aggregation.core.internal.sql.dialect;

/**
 * Specific implementation for Sybase databases.
 * 
 */
public class SybaseDialect extends TransactSQLDialect {

}
