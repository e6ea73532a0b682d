/*
 * Contract for a database dialect used when building aggregation SQL. It supplies the cast type
 * name, group-by alias and limit handling, and date part extraction and formatting. It also gives
 * the aggregate functions available for a field type, a test query, and the rendering of
 * comparison qualifiers against a map of tables to strings.
 */
package com.sytalin.aggregation.core.api.sql;

import com.sytalin.aggregation.core.api.DateTimeField;
import com.sytalin.aggregation.core.api.qualifier.XComparatorQualifierTerm;
import com.subx.general.core.api.plugin.IPluginReferencable;
import com.subx.general.data.core.api.DataType;

import java.util.Map;

public interface ISQLDialect extends IPluginReferencable
{
	String getIntegerCastTypeName();
	
	boolean useAliasesInGroupBy();
	
	String getLimitSelectPattern(boolean hasLimit);
	
	DateTimeField[]		getAvailableDateFields();
	
	String				getFormattedDateValue(DateTimeField fieldType, int value);
	
	String generateDatePartSQL(DateTimeField dateTimeField, String fieldSQL);
	
	FunctionDefinition[] getAvailableAggregationFunctions(DataType fieldDataType);
	
	String getTestSQL();
	
	String getFunctionSyntax(String function);
	
	boolean canAutoSummarize();
	String getQualifierString(XComparatorQualifierTerm qualifier, Map<? extends XSQLAggregationTable, String> tableTokens);
}
