/*
 * Summarizer defined by a function name, an optional result type and a syntax pattern.
 * generateQuerySQL formats the pattern with one argument: the field's SQL, qualified by the given
 * table name. The function name serves only the label, where it is capitalized and combined with
 * the field's label through a localized format. All three values are persisted as XML tags added
 * after the base class's tags.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLFunctionSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;

import java.util.List;

class SQLFunctionSummarizer
        extends AbstractSummarizer
        implements SQLSummarizer,
        XSQLFunctionSummarizer {
    String function;
    String syntaxPattern;
    DataType type;

    SQLFunctionSummarizer(String function, DataType type, String syntaxPattern) {
        this.function = function;
        this.type = type;
        this.syntaxPattern = syntaxPattern;
    } //  constructor

    public String generateQuerySQL(SQLField field, String tableName) {
        return Printf.format(syntaxPattern, field.getSQL(tableName));
    } //  generateQuerySQL()

    /**
     * A null type means the result keeps the field's own type; otherwise the fixed type is
     * returned, whatever the field's type.
     */
    public DataType getResultType(IAggregationField field) {
        if (type != null) {
            return type;
        }
        return field.getType();
    } //  getResultType()

    public String getLabel(IAggregationField field) {
        return Printf.format(getLabelFormat(),
                StringUtilities.capitalize(function), field.getLabel());
    } //  getLabel()

    @Override
    protected String getLabelFormat() {
        return Messages.getString("SQLFunctionSummarizer_Of"); //$NON-NLS-1$
    } //  getLabelFormat()

    private static final XMLTag sFunctionTag = new XMLStringTag("function");
    private static final XMLTag sSyntaxTag = new XMLStringTag("syntax");
    private static final XMLTag sDataTypeTag = new XMLEnumTag("returnType", DataType.class);

    /**
     * Appends function, syntax and returnType to the base list; getXMLTagValue and setXMLTagValue
     * handle these three and defer every other tag to AbstractSummarizer.
     */
    @Override
    public List<XMLTag> getXMLTags() {
        List<XMLTag> tags = super.getXMLTags();
        tags.add(sFunctionTag);
        tags.add(sSyntaxTag);
        tags.add(sDataTypeTag);
        return tags;
    } // getXMLTags()

    @Override
    public Object getXMLTagValue(XMLTag tag) {
        if (tag == sFunctionTag) {
            return function;
        } else if (tag == sSyntaxTag) {
            return syntaxPattern;
        } else if (tag == sDataTypeTag) {
            return type;
        } else {
            return super.getXMLTagValue(tag);
        }
    } // getXMLTagValue()

    /**
     * Casts each value to the matching field's type, so a value of another type throws
     * ClassCastException.
     */
    @Override
    public void setXMLTagValue(XMLTag tag, Object value) {
        if (tag == sFunctionTag) {
            function = (String) value;
        } else if (tag == sSyntaxTag) {
            syntaxPattern = (String) value;
        } else if (tag == sDataTypeTag) {
            type = (DataType) value;
        } else {
            super.setXMLTagValue(tag, value);
        }
    } // setXMLTagValue()

}
