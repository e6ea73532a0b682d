package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.internal.sql.SQLField;
import com.sytalin.aggregation.core.internal.sql.SQLQuantizer;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Contains dialect-specific sql functions
 */
public interface ISQLDialect
    extends IPluginReferencable
{
    /**
     * 
     * @return TRUE if aliases should be used in the GROUP BY clause
     */
    public boolean useAliasesInGroupBy();

    /**
     * In each pattern, {0} is the query without its leading SELECT and {1} is the row limit.
     * UNSUPPORTED drops the limit.
     */
    public enum LimitSyntax
    {
        /* SELECT @1 */
        UNSUPPORTED("SELECT {0}"),
        /* SELECT @1 LIMIT @2 */
        LIMIT("SELECT {0} LIMIT {1}"),
        /* SELECT TOP (@2) @1 */
        TOP("SELECT TOP ({1}) {0}"),
        /* SELECT @1 FETCH FIRST @2 ROWS ONLY */
        FETCH("SELECT {0} FETCH FIRST {1} ROWS ONLY");

        private String pattern;

        private String distinctPattern;

        private LimitSyntax(String pattern)
        {
            this.pattern = pattern;
            // DISTINCT goes straight after SELECT, so with TOP it comes first: "SELECT DISTINCT
            // TOP ({1}) {0}".
            this.distinctPattern = pattern.replace("SELECT", "SELECT DISTINCT");
        }

        /**
         * 
         * @param distinct TRUE if the query uses DISTINCT
         * @return the pattern to use for generating this syntax
         */
        public String getPattern(boolean distinct)
        {
            return distinct ? distinctPattern : pattern;
        }
    }

    /**
     * Only the distinct flag decides whether the result has DISTINCT, because any DISTINCT in the
     * query is stripped. For example, "select distinct a from t" with limit 10, LIMIT syntax and
     * distinct true gives "SELECT DISTINCT a from t LIMIT 10".
     */
    public default String generateLimitQuery(String query, int limit, boolean distinct)
    {
        LimitSyntax limitSyntax = getLimitSyntax();

        String pattern = limitSyntax.getPattern(distinct);

        // strip SELECT (and an optional DISTINCT) from the start of query, case insensitive
        query = query.replaceFirst("^\\s*(?i)select\\s+(distinct\\s+)?", "");

        // The limit is passed as a string so MessageFormat does not apply locale grouping; 1000
        // would otherwise become "1,000".
        return MessageFormat.format(pattern, query, Integer.toString(limit));

    }

    /**
     * 
     * @return the syntax this database uses to limit the result set
     */
    public LimitSyntax getLimitSyntax();

    /**
     * 
     * @return the available date fields for use in a date qualifier
     */
    public DateTimeField[] getAvailableDateFields();

    /**
     * 
     * @param field the field to get a formatted string for
     * @param value the value of the specified field
     * @return the value formatted appropriately for this database
     */
    public String getFormattedDateValue(DateTimeField field, int value);

    public String generateDatePartSQL(DateTimeField field, String sqlField);

    /**
     * 
     * @param fieldType the data type to get a list of available functions for
     * @return an array of aggregation functions that the dialect supports
     */
    public FunctionDefinition[] getAvailableAggregationFunctions(DataType fieldType);

    /**
     * 
     * @param aggregationFunctionName the name of an aggregation function
     * @return the sql equivalent of the specified aggregation function
     */
    public String getFunctionSyntax(String aggregationFunctionName);

    /**
     * @return the type name used to cast a value to an integer
     */
    public String getIntegerCastTypeName();

    /**
     * Generates a string representing a qualifying term
     * 
     * @param qualifier
     * @param aliases the table aliases used in the query
     * @return the SQL representation of the specified term
     */
    public default String getQualifierString(XComparatorQualifierTerm qualifier,
            Map<? extends XSQLAggregationTable, String> aliases)
    {
        // Each argument becomes SQL in argument order. A grouped field becomes its quantizer's SQL
        // and a plain field becomes its column SQL, both with the alias of the field's table. Any
        // other expression becomes its toString.
        Object[] args = new Object[qualifier.getArguments().size()];
        for (int ct = 0; ct < args.length; ct++)
        {
            XQualifierExpression expression = qualifier.getArguments().get(ct);
            
            if (expression instanceof XQualifierExpression.Field)
            {
                // A grouped field is also a Field, so it is tested first here; otherwise its
                // quantizer would be skipped and only the bare column used.
                if (expression instanceof XQualifierExpression.GroupedField)
                {
                    // These casts assume the SQL implementations, and any other implementation
                    // throws ClassCastException.
                    SQLField field = (SQLField) ((XQualifierExpression.GroupedField) expression).getField();
                    SQLQuantizer quantizer = (SQLQuantizer) ((XQualifierExpression.GroupedField) expression).getQuantizer();
                    args[ct] = quantizer.generateQuerySQL(field, aliases.get(field.getTable()));
                }
                else
                {
                    SQLField field = (SQLField) ((XQualifierExpression.Field) expression).getField();
                    args[ct] = field.getSQL(aliases.get(field.getTable()));
                }

            }
            else
            {
                try
                {
                    // Only IllegalArgumentException is caught, and only for non-field expressions.
                    // It discards the whole term, not just this argument.
                    args[ct] = expression.toString();
                }
                catch (IllegalArgumentException e)
                {
                    // an invalid term is replaced by a neutral condition
                    return getTermErrorString();
                }
            }
        }
            
        return AggregationQualifierComparators.INSTANCE.getComparatorString(qualifier.getComparator(), args);
    }
    
    /**
     * @return TRUE if the SQL dialect can auto summarize
     */
    public boolean canAutoSummarize();
    
    /**
     * An empty stream yields an empty string. Dialects without the || operator override this.
     */
    public default String concatenate(Stream<String> strings)
    {
        // ANSI string concatenation operator
        return strings.collect(Collectors.joining(" || "));
    }
    
    /**
     * @return A SQL phrase that will be safely inserted into the right bit of the 
     * select statement when a fixed qualifier fails to validate.
     */
    public default String getTermErrorString()
    {
        // This is always true, so as an AND operand it leaves the filter unchanged. The
        // surrounding spaces keep it from merging with adjacent tokens.
        return " 1 = 1 ";
    }
}
