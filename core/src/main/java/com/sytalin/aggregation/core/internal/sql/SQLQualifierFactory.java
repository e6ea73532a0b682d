/*
 * Turns a tree of qualifier terms into an SQL WHERE clause by walking it recursively and appending
 * text to one shared StringBuilder. generateQualifierSQL starts the builder and hands the root to
 * processTerm, which dispatches on the term's runtime type. Logical terms join their children with
 * the operator name, and grouping terms add parentheses and an optional NOT. Comparator terms are
 * rendered by the dialect using the table alias map, and raw SQL terms are copied verbatim.
 * Because the builder is an instance field, one call must finish before the next begins on the
 * same instance.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XGroupingTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XSQLQualifierTerm;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.subx.general.data.core.api.qualifier.LogicalOperator;

import java.util.Map;

public class SQLQualifierFactory
{
    private ISQLDialect dialect;
    
    /**
     * Output for the call in progress; replaced at the start of each generateQualifierSQL call, so
     * text never carries over between calls.
     */
    private StringBuilder builder;
    
    
    public SQLQualifierFactory(ISQLDialect dialect)
    {
        this.dialect = dialect;
    }
    
    
    /**
     * Returns an empty string rather than a bare "WHERE " for a null or invalid qualifier, so
     * callers can append the result unconditionally.
     */
    public String generateQualifierSQL(XQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases)
    {
        if (qualifier == null || !qualifier.isValid())
            return "";
        
        builder = new StringBuilder("WHERE ");
        processTerm(qualifier, aliases);
        return builder.toString();
    }
    
    /**
     * A term of any type other than the four tested here appends nothing, which can leave an empty
     * clause or a dangling operator in the output.
     */
    private void processTerm(XQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases)
    {
        if (qualifier instanceof XLogicalQualifierTerm)
            process((XLogicalQualifierTerm)qualifier, aliases);
        else if (qualifier instanceof XComparatorQualifierTerm)
            process((XComparatorQualifierTerm)qualifier, aliases);
        else if (qualifier instanceof XGroupingTerm)
            process((XGroupingTerm)qualifier, aliases);
        else if (qualifier instanceof XSQLQualifierTerm)
            builder.append(((XSQLQualifierTerm)qualifier).getSQL());
    }
        
    private void process(XComparatorQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases)
    {
        builder.append(dialect.getQualifierString(qualifier, aliases));
    }
    
    /**
     * A negated group wrapping term t yields "NOT (t)"; otherwise it yields "(t)".
     */
    private void process(XGroupingTerm qualifier, Map<SQLAggregationTable, String> aliases)
    {
        boolean not = qualifier.isNegated();
        
        if (not)
        	builder.append("NOT (");
        else
            builder.append('(');
        
        XQualifierTerm term = qualifier.getGroupedTerm();
        processTerm(term, aliases);            
        
        builder.append(')');
    }
        
    /**
     * For AND over terms a, (b OR c) and d, this produces "a AND (b OR c) AND d". The operator is
     * written between terms only, never before the first one.
     */
    private void process(XLogicalQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases)
    {
        LogicalOperator type = qualifier.getOperator();
        
        boolean first = true;
        
        for (XQualifierTerm term : qualifier.getTerms())
        {
            if (!first)
            {
                builder.append(' ');
                builder.append(type.name());
                builder.append(' ');
            }
            else
                first = false;
            
            // Nested logical terms are parenthesised here so that the tree's grouping survives SQL
            // operator precedence; without this, AND over (b OR c) would read as "a AND b OR c".
            if (term instanceof XLogicalQualifierTerm)
            {
                builder.append('(');
                process((XLogicalQualifierTerm)term, aliases);
                builder.append(')');
            }
            else
            {
                processTerm(term, aliases);
            }
        }
    }
}
