/*
 * Builds summarizer factories for SQL aggregate functions, either from a dialect's function
 * definitions or from a bare function name and return type. Each factory keeps a label, a function
 * name, a return type, a call pattern and an optional AggregationFunction. create() passes the
 * name, type and pattern to a new SQLFunctionSummarizer, and created() recognises summarizers of
 * exactly that class whose function matches.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.AggregationFunction;
import com.sytalin.aggregation.core.api.ISummarizer;
import com.sytalin.aggregation.core.api.sql.FunctionDefinition;
import com.sytalin.aggregation.core.api.sql.ISQLDialect;
import com.sytalin.aggregation.core.api.sql.XSQLFunctionSummarizer;
import com.sytalin.aggregation.core.api.sql.XSQLSummarizer;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.data.core.api.DataType;
import com.subx.jdbc.core.iapi.SQLUtilities;

import java.util.List;

public class SQLFunctionSummarizerFactory implements XSQLSummarizer.Factory<XSQLFunctionSummarizer> {
    String function;
    DataType type;
    String pattern;
    String label;
    AggregationFunction aggregationFunction;
    /**
     * Makes one factory per definition the dialect offers for the type, in the dialect's order,
     * and is empty when it offers none; Utilities appends to the returned list, so it must stay
     * modifiable.
     */
    public static List<ISummarizer.Factory<?>> getFactories(DataType type, ISQLDialect dialect) {
        List<ISummarizer.Factory<?>> factories = CollectionUtilities.createArrayList();
        for (FunctionDefinition def : dialect.getAvailableAggregationFunctions(type)) {
            factories.add(new SQLFunctionSummarizerFactory(def));
        }
        return factories;
    }
    /**
     * Leaves every field null, so create() passes nulls and created() accepts any
     * SQLFunctionSummarizer.
     */
    public SQLFunctionSummarizerFactory() {
    }
    public SQLFunctionSummarizerFactory(FunctionDefinition def) {
        label = def.getLabel();
        function = def.getName();
        type = def.getReturnDataType();
        pattern = def.getFunctionSyntax();
        aggregationFunction = def.getFunction();
    }
    /**
     * For a name such as "sum", the pattern becomes "sum({0})" with {0} left as the argument
     * placeholder; aggregationFunction stays null.
     */
    public SQLFunctionSummarizerFactory(String function, DataType type) {
        label = SQLUtilities.unsqlify(function);
        this.function = function;
        pattern = function + "({0})"; //$NON-NLS-1$
        this.type = type;
    }
    public XSQLFunctionSummarizer create() {
        return new SQLFunctionSummarizer(function, type, pattern);
    }
    public boolean created(Object object) {
        // The exact class comparison rejects subclasses, and a null function acts as a wildcard
        // that matches any function name.
        if (object.getClass() == SQLFunctionSummarizer.class && (function == null || function.equals(((SQLFunctionSummarizer)object).function))) {
            return true;
        }
        return false;
    }
    public AggregationFunction getAggregationFunction() {
        return aggregationFunction;
    }
    public String getLabel() {
        return label;
    }
    public Class<? extends XSQLFunctionSummarizer> getProducedType() {
        return SQLFunctionSummarizer.class;
    }
}
