/*
 * Adapts the dialect for the MS-Access case. Plain year() and month() style functions replace
 * extract, functions are written in the JDBC {fn ...} escape form, row limits use TOP, and
 * automatic summarising is switched off. Qualifier generation is overridden so that values
 * compared with a date or date-time field become {ts ...} literals, with fields written through
 * the table aliases the caller passes in. Aggregation adds first and last and borrows the
 * statistical definitions held by SQLServerDialect.
 */
package com.sytalin.aggregation.core.internal.sql.dialect;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.qualifier.AggregationQualifierComparators;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLAggregationTable;
import com.sytalin.aggregation.core.internal.sql.SQLDateField;
import com.sytalin.aggregation.core.internal.sql.SQLDateTimeField;
import com.sytalin.aggregation.core.internal.sql.SQLField;
import com.sytalin.aggregation.core.internal.sql.SQLQuantizer;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.Map;

/**
 * MS-Access dialect
 */
public class MSAccessSQLDialect extends GenericSQL92Dialect {

    /**
     * Returns false, overriding the base class, which returns true.
     */
    public boolean canAutoSummarize() {
        return false;
    }

    /**
     * return format-able SQL that calls the given function through the
     * <code>{fn ...}</code> escape syntax, with the argument quoted
     * 
     */
    public String getFunctionSyntax(String functionName) {
        // Run through MessageFormat, the quoted pieces become literal text and the quotes are
        // dropped, so SUM with argument x yields {fn SUM(x)}.
        return "'{fn " + functionName + "('{0}')}'" ;
    }

    /**
     * Uses this dialect's own date functions; for example, Hour2d with field t.stamp gives
     * hour(t.stamp). Fields outside the listed set throw IllegalArgumentException.
     */
    public String generateDatePartSQL(DateTimeField datePart, String fieldName) {
        String pattern = null ;  
        switch(datePart) {
        case Year :
        case ShortYear :
            pattern = "year({0})" ;
            break ;
        case Month :
        case Month2d :
        case MonthName :
        case MonthShortName :
            pattern = "month({0})" ;
            break ;                
        case Day :
        case Day2d :
            pattern = "day({0})" ;
            break ;
        case Hour :
        case Hour2d :
            pattern = "hour({0})" ;
            break ;
        case Minute :
            pattern = "minute({0})" ;
            break ;
        case Second :
            pattern = "second({0})" ;
            break ;
       default :
            throw new IllegalArgumentException("Unsupported date field " + datePart) ;
        }
        
        return MessageFormat.format(pattern, fieldName) ;
    }

    public DateTimeField[] getAvailableDateFields() {
        return new DateTimeField[] {DateTimeField.Year, DateTimeField.ShortYear, 
                DateTimeField.Month, DateTimeField.Month2d, DateTimeField.MonthName, DateTimeField.MonthShortName, 
                DateTimeField.Day, DateTimeField.Day2d, DateTimeField.Hour, DateTimeField.Hour2d, 
                DateTimeField.Minute, DateTimeField.Second} ;
    }

    /**
     * Unlike the base class, no data type is offered COUNT DISTINCT here, and unknown types return
     * an empty array straight from the switch.
     */
    public FunctionDefinition[] getAvailableAggregationFunctions(DataType type) {
        
        switch(type) {
        case Date :
        case DateTime :
            return new FunctionDefinition[] {sMax, sMin, sFirst, sLast, sCount} ;
        case String :
            return new FunctionDefinition[] {sFirst, sLast, sCount, sMin, sMax} ;
        case Double :
        case Integer :
            return new FunctionDefinition[] {sSum, sCount, sMin, sMax,
                    sAvg, SQLServerDialect.sStdDevSamp, SQLServerDialect.sStdDevPop, SQLServerDialect.sVarSamp, SQLServerDialect.sVarPop } ;
        default :
            return new FunctionDefinition[0] ;
        }

    }

    @Override
    public LimitSyntax getLimitSyntax() {
        return LimitSyntax.TOP;
    }
    
    @Override
    public boolean useAliasesInGroupBy() {
        return false;
    }

    private static final FunctionDefinition sFirst = new FunctionDefinition(AggregationFunction.FIRST, "first", null);
    private static final FunctionDefinition sLast = new FunctionDefinition(AggregationFunction.LAST, "last", null);
    /**
     * A MessageFormat pattern in which '{' and '}' are quoted braces, so an argument d becomes {ts
     * d}.
     */
    private static final String sDateFormat = "'{'ts {0}'}'";
    
    /**
     * Builds the qualifier SQL with fields referenced through their table aliases.
     * Terms that follow a date or date-time field are written as
     * {ts <date>} literals.
     */
    @Override
    public String getQualifierString(XComparatorQualifierTerm qualifier, Map<? extends XSQLAggregationTable, String> aliases) {
        
        // Holds one slot per qualifier argument; each slot is filled with SQL text and later
        // substituted into the comparator's template.
        Object[] args = new Object[qualifier.getArguments().size()];
        for(int ct = 0; ct < args.length; ct++) {
            XQualifierExpression expression = qualifier.getArguments().get(ct) ;
            
            // A grouped field is rendered by its quantizer, which receives the alias looked up for
            // the field's table.
            if (expression instanceof XQualifierExpression.GroupedField) {
                SQLField field = (SQLField)((XQualifierExpression.GroupedField)expression).getField() ;
                SQLQuantizer quantizer = (SQLQuantizer)((XQualifierExpression.GroupedField)expression).getQuantizer() ;
                args[ct] = quantizer.generateQuerySQL(field, aliases.get(field.getTable())) ;
            }
            else if (expression instanceof XQualifierExpression.Field) {
                SQLField field = (SQLField)((XQualifierExpression.Field)expression).getField() ;
                args[ct] = field.getSQL(aliases.get(field.getTable())) ;
                
                //  The remaining non-field terms are formatted as date literals
                if (field instanceof SQLDateField || field instanceof SQLDateTimeField) {
                    // This inner loop uses up every remaining argument, so afterwards ct is past
                    // the end and the outer loop stops. Field arguments inside it are written with
                    // toString and are not passed through getSQL.
                    ct++ ;
                    while(ct < args.length) {
                        if (qualifier.getArguments().get(ct) instanceof XQualifierExpression.Field) {
                            args[ct] = qualifier.getArguments().get(ct).toString() ;
                        }
                        else
                            args[ct] = MessageFormat.format(sDateFormat, qualifier.getArguments().get(ct).toString()) ;
                        ct++ ;
                    }
                }
            }
            else {
                // If a term's toString throws IllegalArgumentException, the whole qualifier is
                // abandoned and getTermErrorString is returned in place of partial SQL.
                try {
                    args[ct] = expression.toString() ;                    
                }
                catch(IllegalArgumentException e) {
                    return getTermErrorString() ;
                }

            }
        }
        
        // The comparator string is built from args by position, so their order must match the
        // qualifier's argument list.
        return AggregationQualifierComparators.INSTANCE.getComparatorString(qualifier.getComparator(), args) ;
    }   
    
}
