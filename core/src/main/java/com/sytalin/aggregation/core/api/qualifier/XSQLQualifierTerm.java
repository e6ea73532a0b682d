package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.IAggregatedDataSource;
import com.sytalin.aggregation.core.api.sql.XSQLAggregatedDataSource;
import com.sytalin.aggregation.core.internal.qualifier.SQLQualifierTerm;
import com.sytalin.aggregation.core.internal.sql.SQLAggregatedDataSource;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;

/**
 * Special SQL qualifier term which doesn't contain real tree but stores
 * parsed/compiled SQL query as a string.
 * 
 */
public interface XSQLQualifierTerm extends XQualifierTerm {

	/**
	 * Interface fields are implicitly public, static and final, so this single factory instance is
	 * shared by every caller.
	 */
	Factory cFactory = new SQLQualifierTerm.FactoryImpl();

	/**
	 * Returns the SQL query fragment representing the qualifier term suitable
	 * for usage in JDBC queries.
	 * 
	 * @return The SQL query string.
	 */
	String getSQL();

	/**
	 * A utility method to efficiently retrieve a SQL substring for any
	 * qualifier, if possible. If the qualifier term is already an instanceof
	 * XSQLQualifierTerm, it's just a matter of retrieving the SQL. Otherwise,
	 * an attempt is made to compile the qualifier with the datasource and
	 * extract the SQL substring.
	 * 
	 * @param qualifier
	 *            The qualifier.
	 * @param dataSource
	 *            The source data source.
	 * @return The qualifier terms SQL query code.
	 */
	static String getSQL(XQualifierTerm qualifier, IAggregatedDataSource dataSource) {
		// A term that already holds compiled SQL is returned as is, without compiling it again.
		if (qualifier instanceof XSQLQualifierTerm) {
			return ((XSQLQualifierTerm) qualifier).getSQL();
		}
		// Only an SQL aggregated data source can compile a qualifier. Any other source yields an
		// empty string, so callers must read "" as "no SQL fragment available".
		if (dataSource instanceof SQLAggregatedDataSource) {
			SQLAggregatedDataSource sqlAggDataSource = (SQLAggregatedDataSource) dataSource;
			try {
				// The compiled text carries the WHERE keyword. Removing it leaves a bare condition
				// that callers can splice into their own clause.
				return sqlAggDataSource.compileQualifier(qualifier).replace("WHERE ", "");
			} catch (Exception e) {
				// A cancelled compile is not logged. Both cancellation and any other failure
				// return an empty string.
				if (!(e instanceof OperationCanceledException)) {
					StaticLoggerFactory.getLogger(XSQLQualifierTerm.class).warn("Unable to parse qualifier term due to {}", e.getMessage());
				}
				return "";
			}
		}
		return "";
	}

	/**
	 * Factory for SQL qualifier terms.
	 * <p>
	 */
	public static interface Factory extends IFactory<XSQLQualifierTerm> {

		/**
		 * Creates a new SQL qualifier term representing the given SQL query
		 * string.
		 * 
		 * @param sql
		 *            The SQL query fragment for the term.
		 * @return The new SQL qualifier term.
		 */
		XSQLQualifierTerm create(String sql);

		/**
		 * Creates a new SQL qualifier term based on the given source qualifier
		 * and SQL datasource. It tries to compile the given qualifier into the
		 * related SQL substring fragment.
		 * 
		 * @param qualifier
		 *            The source qualifier.
		 * @param sourceDataSource
		 *            The source SQL datasource.
		 * @return The new XSQLQualifierTerm.
		 */
		XSQLQualifierTerm create(XQualifierTerm qualifier, XSQLAggregatedDataSource sourceDataSource) ;
	}
}
