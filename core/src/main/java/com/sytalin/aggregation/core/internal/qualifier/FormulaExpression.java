/*
 * Wraps a formula as a qualifier value that can be evaluated to one typed Java value or to a list
 * of them. The formula lives in one of two states: as a parsed QExpression while active, or as raw
 * text in expressionString while inactive or freshly loaded from XML. _activate and _deactivate
 * move between these states, and activate/deactivate wrap those moves in posted Change objects so
 * they can be undone. Evaluation runs the formula at the coordinate whose every dimension is 0 and
 * passes each result through convertValue. convertValue maps the result to the declared DataType,
 * or reports an error to QualifierExpressionManager and throws. activate registers the expression
 * with QualifierExpressionManager and deactivate unregisters it, so the two calls are expected in
 * pairs.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.AggregatorOperationFailedException;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.sytalin.aggregation.core.internal.matrix.QualifierExpressionManager;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QMatrix;
import com.sytalin.engine.api.QModel;
import com.sytalin.engine.api.QValue;
import com.sytalin.engine.api.QValueList;
import com.sytalin.engine.api.formula.FunctionParameterType;
import com.sytalin.engine.iapi.QInternalMatrix;
import com.sytalin.engine.iapi.QInternalModel;
import com.subx.general.core.api.change.Change;
import com.subx.general.core.api.numberformat.TimeZoneProvider;
import com.subx.general.core.api.region.XCoordinate;
import com.subx.general.core.api.value.XDateTime;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.core.iapi.xml.XMLBooleanTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLStringTag;
import com.subx.general.data.core.api.DataType;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This class represents an expression value in a qualifier. The expression is a formula written in Sytalin's formula
 * language.
 */
public class FormulaExpression extends Expression implements XQualifierExpression.QFormulaExpression
{
    /**
     * Declared result type that convertValue targets and toString uses to decide quoting; set by
     * the constructor or the data-type XML tag.
     */
    private DataType type;
    /**
     * Holds the formula text only while expression is null; _activate clears it after parsing and
     * _deactivate refills it, so getExpressionString reads whichever one is live.
     */
    private String expressionString;
    private QExpression expression;

    /**
     * The no-argument create returns an instance with no expression, type or text, which are then
     * filled through setXMLTagValue.
     */
    public static class Factory implements XQualifierExpression.QFormulaExpression.Factory
    {
        @Override
        public XQualifierExpression.QFormulaExpression create()
        {
            return new FormulaExpression();
        }

        public boolean created(Object obj)
        {
            return obj instanceof FormulaExpression;
        }

        public Class<? extends XQualifierExpression.QFormulaExpression> getProducedType()
        {
            return FormulaExpression.class;
        }

        public String getLabel()
        {
            return Messages.getString("FormulaExpression.Label");
        }

        @Override
        public XQualifierExpression.QFormulaExpression create(QExpression expression, DataType type, boolean desiresList)
        {
            return new FormulaExpression(expression, type, desiresList);
        }
    }

    /**
     * When true the expression is given the desired type cValueList instead of cValue, so it
     * yields a list of values.
     */
    private boolean desiresList = false;

    public FormulaExpression()
    {

    }

    /**
     * Takes an already parsed expression, so expressionString stays null and the text is always
     * read from the expression.
     */
    public FormulaExpression(QExpression expression, DataType type, boolean desiresList)
    {
        this.expression = expression;
        this.type = type;
        this.desiresList = desiresList;

        if (!expression.isActive())
        {
            expression.reparse();
        }
    }

    @Override
    public void activate(QModel model, QAggregationMatrix aggMatrix)
    {
        // The model must be a QInternalModel; every formula of this kind is activated against its
        // dummy table.
        final QInternalMatrix dummyTable = ((QInternalModel) model).getDummyTable();

        // optimize when expression is already associated with dummy table
        if (expression != null && expression.getMatrix() == dummyTable && !expression.isActive())
        {
            // The desired type has to be set before reparse so that the reparse targets a list
            // result.
            if (desiresList)
            {
                ((com.sytalin.engine.internal.formula.Expression) expression).setDesiredType(FunctionParameterType.cValueList);
            }

            expression.reparse();
        }
        else
        {
            // firstDo runs redo only when there is no expression or it belongs to another matrix.
            // An expression already active on the dummy table is therefore kept as is. Undo
            // returns the instance to its text-only state.
            new Change()
            {
                @Override
                public void firstDo()
                {
                    if (expression == null || expression.getMatrix() != dummyTable)
                    {
                        redo();
                    }
                }

                @Override
                public void redo()
                {
                    _activate(dummyTable);
                }

                @Override
                public void undo()
                {
                    _deactivate();
                }
            }.post();
        }

        if (expression != null)
        {
            QualifierExpressionManager.register(aggMatrix, expression);
        }
    }

    @Override
    public void setDesiresList(boolean desiresList)
    {
        // Acting only on a real change avoids a needless reparse.
        if (this.desiresList != desiresList)
        {
            this.desiresList = desiresList;
            if (expression != null)
            {
                // The desired type is updated before reparse so the new parse uses it.
                updateDesiredType();
                expression.reparse();
            }
        }
    }

    @Override
    public boolean desiresList()
    {
        return desiresList;
    }

    /**
     * getExpressionString prefers a live expression, so when one exists on another matrix its text
     * is reparsed here on the given matrix. Clearing expressionString afterwards leaves the parsed
     * expression as the single source of the text.
     */
    void _activate(QMatrix matrix)
    {
        expression = ((QInternalMatrix) matrix).parseExpression(getExpressionString());
        updateDesiredType();
        expressionString = null;
    }

    /**
     * Casts to the engine's internal Expression, so expression must be non-null and of that
     * implementation.
     */
    private void updateDesiredType()
    {
        if (desiresList)
        {
            ((com.sytalin.engine.internal.formula.Expression) expression).setDesiredType(FunctionParameterType.cValueList);
        }
        else
        {
            ((com.sytalin.engine.internal.formula.Expression) expression).setDesiredType(FunctionParameterType.cValue);
        }
    }

    @Override
    public void deactivate(QAggregationMatrix aggMatrix)
    {
        if (expression != null)
        {
            QualifierExpressionManager.unregister(aggMatrix, expression);

            // The matrix is captured before _deactivate nulls expression, so that undo can reparse
            // against the same matrix.
            final QMatrix matrix = expression.getMatrix();
            new Change()
            {
                @Override
                public void undo()
                {
                    _activate(matrix);
                }

                @Override
                public void redo()
                {
                    _deactivate();
                }
            }.post();
        }
    }

    /**
     * The text is saved before release so that getExpressionString, the XML tags and a later
     * _activate still see the formula. With no expression, any stored text is kept.
     */
    void _deactivate()
    {
        if (expression != null)
        {
            expressionString = expression.getExpressionString();
            expression.release();
        }
        expression = null;
    }

    @Override
    public boolean isActive()
    {
        // Requires both a parsed expression and the engine reporting it active.
        return expression != null && expression.isActive();
    }

    @Override
    public DataType getType()
    {
        return type;
    }

    @Override
    public QExpression getExpression()
    {
        return expression;
    }

    @Override
    public String getUnquotedStringRepresentation()
    {
        // For example, the formula text A+1 gives {A+1}.
        return "{" + getExpressionString() + "}";
    }

    protected String getExpressionString()
    {
        return expression != null ? expression.getExpressionString() : expressionString;
    }

    @Override
    public String toString()
    {
        // Evaluates the formula, so it throws just as evaluateValues does when the expression is
        // inactive, a value is an error, or the result list is empty.
        List<?> values = evaluateValues();
        return values.stream().map(v -> {
            String value = v != null ? v.toString() : "";

            // Date, DateTime and String values are passed through escapeAndQuote and other types
            // are written raw. For example, Integer values 1 and 2 give 1,2.
            switch (type)
            {
            case Date:
            case DateTime:
            case String:
                return escapeAndQuote(value);
            default:
                return value;
            }
        }).collect(Collectors.joining(","));

    }

    @Override
    public boolean isValid(DataType expectedType)
    {
        // An inactive expression makes the qualifier invalid even when the type check of the
        // superclass passes.
        return super.isValid(expectedType) && isActive();
    }

    @Override
    public Object evaluateValue()
    {
        if (expression != null && expression.isActive())
        {
            QMatrix matrix = expression.getMatrix();
            // The location has the matrix's arity with every dimension set to 0, the single point
            // at which the formula is evaluated.
            XCoordinate.Mutable location = XCoordinate.cFactory.createMutable(matrix.getArity());
            location.setAllDimensions(0);

            QValue value = expression.evaluate(location);

            // allowNull is false, so an empty result throws for every type except those handled by
            // the default branch.
            return convertValue(value, false);
        }

        // Reached when there is no parsed expression or it is inactive; the message includes the
        // expression's error text, or null when there is no expression.
        throw new AggregatorOperationFailedException(
                MessageFormat.format(Messages.getString("FormulaExpression.ErrorMsg1"), //$NON-NLS-1$
                        getUnquotedStringRepresentation(), expression != null ? expression.getError() : null));
    }

    private Object convertValue(QValue value, boolean allowNull)
    {
        // Error values are reported and rejected before any type matching.
        if (value.isError())
        {
            String msg = MessageFormat.format(Messages.getString("FormulaExpression.ErrorMsg2"), //$NON-NLS-1$
                    getUnquotedStringRepresentation(), value.getStringRepresentation());
            QualifierExpressionManager.reportError(expression, msg);
            throw new IllegalArgumentException(msg);
        }

        switch (getType())
        {
        // A date value loses its time part. A time-only value gets no match and ends in the
        // mismatch error below.
        case Date:
            if (value.isDate())
            {
                XDateTime dateTime = value.getDateValue();
                if (dateTime.isDateTime())
                {
                    dateTime = XDateTime.createDate(dateTime.getLocalDate(), dateTime.getTimeZone());
                }
                if (!dateTime.isTimeOnly())
                {
                    // Milliseconds are taken for the date in the current time zone from
                    // TimeZoneProvider.
                    return new Date(dateTime.getDate(TimeZoneProvider.getCurrentTimeZone()).getTimeInMillis());
                }
            }
            else if (value.isNumber())
            {
                // The cast to int truncates toward zero, so 45000.75 becomes 45000 and -1.5
                // becomes -1 before conversion.
                double v = (int)value.getNumberValue(); // chop off time value for date
                long time = SubxDateTime.convertSytalinDateToMillis(v);
                return new Date(time);
            }
            break;
        case DateTime:
            if (value.isDate())
            {
                if (!value.getDateValue().isTimeOnly())
                {
                    return new Timestamp(
                            value.getDateValue().getDate(TimeZoneProvider.getCurrentTimeZone()).getTimeInMillis());
                }
            }
            else if (value.isNumber())
            {
                // No truncation here, so the fractional part of the number is kept as time of day.
                long time = SubxDateTime.convertSytalinDateToMillis(value.getNumberValue());
                return new Timestamp(time);
            }
            break;
        case Integer:
            if (value.isNumber())
            {
                // Truncates toward zero: 3.9 becomes 3 and -3.9 becomes -3.
                return (int)value.getNumberValue();
            }
            break;
        case Double:
            if (value.isNumber())
            {
                return value.getNumberValue();
            }
            break;
        // Covers String and any type not listed above. Strings and empty values both become their
        // string representation, so for these types an empty value never reaches the allowNull
        // check.
        default:
            if (value.isString() || value.isEmpty())
            {
                return value.getStringRepresentation();
            }
        }

        // Only empty values of the other types reach this point. In list evaluation they become
        // null and are filtered out, while single evaluation throws.
        if (value.isEmpty() && allowNull)
        {
            return null;
        }

        // Any other value, such as a string for an Integer type, is a type mismatch.
        String msg = MessageFormat.format(Messages.getString("FormulaExpression.ErrorMsg3"), //$NON-NLS-1$
                value.getStringRepresentation(), type);
        QualifierExpressionManager.reportError(expression, msg);
        throw new IllegalArgumentException(msg);
    }

    @Override
    public List<?> evaluateValues()
    {
        if (expression != null && expression.isActive())
        {
            QMatrix matrix = expression.getMatrix();
            XCoordinate.Mutable location = XCoordinate.cFactory.createMutable(matrix.getArity());
            location.setAllDimensions(0);

            QValueList values = expression.evaluateValues(location);

            // Each element is converted with allowNull true and nulls are dropped. For example,
            // the list 5, empty, 7 with type Integer gives [5, 7].
            List<Object> result = values.stream().map(v -> convertValue(v, true)).filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // A list that is empty after filtering, including one made only of empty values, is
            // treated as an error.
            if (result.isEmpty())
            {
                String msg = Messages.getString("FormulaExpression.EmptyListErrorMsg");
                QualifierExpressionManager.reportError(expression, msg);
                throw new IllegalArgumentException(msg);
            }

            return result;
        }

        throw new AggregatorOperationFailedException(
                MessageFormat.format(Messages.getString("FormulaExpression.ErrorMsg1"), //$NON-NLS-1$
                        getUnquotedStringRepresentation(), expression != null ? expression.getError() : null));
    }


    /**
     * Shared tag instances; getXMLTagValue and setXMLTagValue match them by identity, not by name.
     */
    private static XMLTag sExpressionTag = new XMLStringTag("expression"); //$NON-NLS-1$
    private static XMLTag sTypeTag = new XMLEnumTag("data-type", DataType.class); //$NON-NLS-1$
    private static XMLTag sDesiresListTag = new XMLBooleanTag("desires-list", false); //$NON-NLS-1$

    public List<XMLTag> getXMLTags()
    {
        List<XMLTag> tags = new ArrayList<>();
        tags.add(sExpressionTag);
        tags.add(sTypeTag);
        tags.add(sDesiresListTag);
        return tags;
    }

    public Object getXMLTagValue(XMLTag tag) throws InvalidTagException
    {
        if (tag == sExpressionTag)
        {
            // Returns the current text from whichever state the instance is in.
            return getExpressionString();
        }
        else if (tag == sTypeTag)
        {
            return type;
        }
        else if (tag == sDesiresListTag)
        {
            return desiresList;
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }

    public void setXMLTagValue(XMLTag tag, Object value) throws InvalidTagException
    {
        if (tag == sExpressionTag)
        {
            // Sets only the raw text. Because getExpressionString prefers a parsed expression, the
            // new text takes effect in _activate only when expression is null at that time.
            expressionString = (String) value;
        }
        else if (tag == sTypeTag)
        {
            type = (DataType) value;
        }
        else if (tag == sDesiresListTag)
        {
            desiresList = (Boolean) value;
        }
        else
        {
            throw new InvalidTagException(this, tag);
        }
    }

    /**
     * Date, DateTime, Integer and Double accept only number values here, so a date value gives
     * false. String accepts strings and empty values, and any other type gives false.
     */
    public static boolean isCompatibleType(DataType type, QValue value)
    {
        switch (type)
        {
        case Date:
        case DateTime:
        case Integer:
        case Double:
            return value.isNumber();
        case String:
            return value.isString() || value.isEmpty();
        default:
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Combines expression, expressionString and type; desiresList is left out, matching
        // equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((expression == null) ? 0 : expression.hashCode());
        result = prime * result + ((expressionString == null) ? 0 : expressionString.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        FormulaExpression other = (FormulaExpression) obj;
        // Two instances compare equal only when their expressions, stored texts and types all
        // match. An active and an inactive instance with the same formula text therefore differ.
        if (expression == null)
        {
            if (other.expression != null)
            {
                return false;
            }
        }
        else if (!expression.equals(other.expression))
        {
            return false;
        }
        if (expressionString == null)
        {
            if (other.expressionString != null)
            {
                return false;
            }
        }
        else if (!expressionString.equals(other.expressionString))
        {
            return false;
        }
        if (type != other.type)
        {
            return false;
        }
        return true;
    }

    @Override
    public FormulaExpression clone()
    {
        final FormulaExpression clone = (FormulaExpression) super.clone();
        // super.clone copies fields as they are; the expression is duplicated so the clone and the
        // original do not share one parsed expression.
        clone.expression = this.expression != null ? this.expression.duplicate() : null;

        return clone;
    }
}
