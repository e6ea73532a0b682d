/*
 * Summarizer whose SQL is a function call built from a MessageFormat pattern, with the field's SQL
 * substituted for {0}; for example, pattern SUM({0}) with field SQL t.x gives SUM(t.x). The result
 * type is either fixed at construction or, when null, taken from the summarized field. Function
 * name, pattern and result type are persisted as XML tags appended to the parent's list.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.sql.XSQLFunctionSummarizer;
import com.sytalin.aggregation.core.api.summarizer.AbstractSummarizer;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;

import java.text.MessageFormat;
import java.util.List;

class SQLFunctionSummarizer extends AbstractSummarizer implements SQLSummarizer, XSQLFunctionSummarizer
{
    String function;
    String syntaxPattern;
    DataType type;

    SQLFunctionSummarizer(String function, DataType type, String pattern)
    {
        this.function = function;
        this.type = type;
        this.syntaxPattern = pattern;
    }

    @Override
    public String generateQuerySQL(SQLField field, String alias)
    {
        // MessageFormat treats single quotes as escapes, so a literal quote in the pattern has to
        // be doubled.
        return MessageFormat.format(syntaxPattern, field.getSQL(alias));
    }

    @Override
    public DataType getResultType(IAggregationField field)
    {
        // A null type means the function returns the field's own type.
        if (type != null)
        {
            return type;
        }
        else
        {
            return field.getType();
        }
    }

    @Override
    public String getLabel(IAggregationField field)
    {
        // The capitalized function name fills {0} and the field label fills {1} of the localized
        // label format.
        String f = StringUtilities.capitalize(function);
        return MessageFormat.format(getLabelFormat(), f, field.getLabel());
    }

    @Override
    protected String getLabelFormat()
    {
        return Messages.getString("SQLFunctionSummarizer_Of"); //$NON-NLS-1$
    }

    // JXS

    private static final XMLTag sFunctionTag = new XMLStringTag("function"); //$NON-NLS-1$
    private static final XMLTag sSyntaxTag = new XMLStringTag("syntax"); //$NON-NLS-1$
    private static final XMLTag sDataTypeTag = new XMLEnumTag("returnType", DataType.class); //$NON-NLS-1$

    @Override
    public List<XMLTag> getXMLTags()
    {
        // Relies on the parent returning a list that can be added to.
        List<XMLTag> tags = super.getXMLTags();
        tags.add(sFunctionTag);
        tags.add(sSyntaxTag);
        tags.add(sDataTypeTag);
        return tags;
    }

    @Override
    public Object getXMLTagValue(XMLTag tag)
    {
        if (tag == sFunctionTag)
        {
            return function;
        }
        else if (tag == sSyntaxTag)
        {
            return syntaxPattern;
        }
        else if (tag == sDataTypeTag)
        {
            return type;
        }
        else
        {
            return super.getXMLTagValue(tag);
        }
    }

    @Override
    public void setXMLTagValue(XMLTag tag, Object value)
    {
        if (tag == sFunctionTag)
        {
            function = (String) value;
        }
        else if (tag == sSyntaxTag)
        {
            syntaxPattern = (String) value;
        }
        else if (tag == sDataTypeTag)
        {
            type = (DataType) value;
        }
        else
        {
            super.setXMLTagValue(tag, value);
        }
    }
}
