/*
 * Walks a qualifier tree depth-first and appends to one StringBuilder. The dialect renders
 * comparator terms using the table aliases. Logical terms join their children with the type's enum
 * name and wrap nested logical groups in parentheses. The builder is a field that each call
 * resets, so one instance must not serve two calls at once.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XLogicalQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierTerm;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;

import java.util.Map;

/**
 *  Generates SQL from the qualifier definition of a SQL aggregation model.
 */
public class SQLQualifierFactory {
    private StringBuilder builder;
    public String generateQualifierSQL(XQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases, ISQLDialect dialect) {
        // A top-level qualifier of neither kind, null included, leaves the result as " WHERE "
        // alone.
        builder = new StringBuilder(" WHERE "); //$NON-NLS-1$
        if (qualifier instanceof XLogicalQualifierTerm) {
            process((XLogicalQualifierTerm)qualifier, aliases, dialect);
        } else if (qualifier instanceof XComparatorQualifierTerm) {
            process((XComparatorQualifierTerm) qualifier, aliases, dialect);
        }
        return builder.toString();
    }
    private void process(XComparatorQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases, ISQLDialect dialect) {
            builder.append(dialect.getQualifierString(qualifier, aliases));
    }
    private void process(XLogicalQualifierTerm qualifier, Map<SQLAggregationTable, String> aliases, ISQLDialect dialect) {
        // NOT wraps the whole group: terms a and b become "NOT (a <type> b)".
        boolean not = qualifier.getIsNot();
        if (not) {
            builder.append("NOT ("); //$NON-NLS-1$
        }
        XLogicalQualifierTerm.Type type = qualifier.getType();
        boolean first = true;
        for (XQualifierTerm term : qualifier.getTerms()) {
            // The separator goes only between terms: for a, b and c it gives "a <type> b <type>
            // c". An empty term list adds nothing.
            if (!first) {
                builder.append(' ');
                builder.append(type.name());
                builder.append(' ');
            } else {
                first = false;
            }
            // Nested logical terms are put in parentheses so their grouping survives inside the
            // outer one; terms of any other kind are skipped.
            if (term instanceof XLogicalQualifierTerm) {
                builder.append('(');
                process((XLogicalQualifierTerm)term, aliases, dialect);
                builder.append(')');
            } else if (term instanceof XComparatorQualifierTerm) {
                process((XComparatorQualifierTerm)term, aliases, dialect);
            }
        }
        if (not) {
            builder.append(')');
        }
    }
}
