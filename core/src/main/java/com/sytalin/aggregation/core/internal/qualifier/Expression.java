/*
 * Implements the operands of qualifier comparisons: Value holds a literal tagged with a DataType,
 * Field wraps an aggregation field, and GroupedField adds a quantizer that supplies the type and
 * display label. Each kind has a factory whose create methods choose the concrete class, and the
 * value factory converts raw Java objects to the matching DataType. Every expression reports its
 * type, a plain string form and a display form, saves and restores itself through XML tags, and
 * defines equality over its stored members. clone, shared by all three, is a shallow copy.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.qualifier.XQualifierExpression;
import com.subx.general.core.api.OperationCanceledException;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.logging.StaticLoggerFactory;
import com.subx.general.core.iapi.util.ExceptionUtilities;
import com.subx.general.core.iapi.xml.XMLAnyTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Expression implements XQualifierExpression
{
    /**
     * The typed overloads fix the DataType from the Java parameter type: String, Date, Timestamp,
     * int and double map to String, Date, DateTime, Integer and Double.
     */
    public static class ValueExpressionFactory implements XQualifierExpression.Value.Factory
    {

        public XQualifierExpression.Value create(String value)
        {
            return new Value(value, DataType.String);
        }

        public XQualifierExpression.Value create(Date value)
        {
            return new Value(value, DataType.Date);
        }

        public XQualifierExpression.Value create(Timestamp value)
        {
            return new Value(value, DataType.DateTime);
        }

        public XQualifierExpression.Value create(int value)
        {
            return new Value(value, DataType.Integer);
        }

        public XQualifierExpression.Value create(double value)
        {
            return new Value(value, DataType.Double);
        }

        /**
         * Converts the object toward the requested type, only for the pairings tested below.
         */
        public XQualifierExpression.Value create(Object value, DataType dataType)
        {

            // Timestamp is tested before plain Date because Timestamp extends Date; a Timestamp
            // paired with DataType.Date falls to the Date branch and is stored as a Date-typed
            // value.
            if(value instanceof Timestamp && dataType == DataType.DateTime)
            {
                return XQualifierExpression.Value.cFactory.create((Timestamp)value);
            }
            else if(value instanceof Date && dataType == DataType.DateTime)
            {
                // A plain Date requested as DateTime is rebuilt as a Timestamp from its
                // millisecond time.
                return XQualifierExpression.Value.cFactory.create(new Timestamp(((Date)value).getTime()));
            }
            else if(value instanceof Date && dataType == DataType.Date)
            {
                return XQualifierExpression.Value.cFactory.create((Date)value);
            }
            else if(value instanceof Number && dataType == DataType.Integer)
            {
                // Integer conversion truncates, e.g. a Double 3.7 becomes 3.
                return XQualifierExpression.Value.cFactory.create(((Number)value).intValue());
            }
            else if(value instanceof Number && dataType == DataType.Double)
            {
                return XQualifierExpression.Value.cFactory.create(((Number)value).doubleValue());
            }
            else if(dataType == DataType.String)
            {
                // Any object, null included, is accepted for String and stored through toString.
                return XQualifierExpression.Value.cFactory.create(value != null ? value
                        .toString() : null);
            }
            // Every other pairing, such as the String "5" with DataType.Integer, returns null
            // rather than throwing.
            return null;
        }

        /**
         * Infers the type from the runtime class, Timestamp first since it extends Date; only
         * Timestamp, Date, Integer and Double keep a non-String type, so a Long 5 becomes the
         * String value "5" and null becomes a String value holding null.
         */
        public XQualifierExpression.Value create(Object value)
        {
            if(value instanceof Timestamp)
                return XQualifierExpression.Value.cFactory.create((Timestamp)value);
            else if(value instanceof Date)
                return XQualifierExpression.Value.cFactory.create((Date)value);
            else if(value instanceof Integer)
                return XQualifierExpression.Value.cFactory.create(((Integer)value).intValue());
            else if(value instanceof Double)
                return XQualifierExpression.Value.cFactory.create(((Double)value).doubleValue());
            else
                return XQualifierExpression.Value.cFactory.create(value != null ? value
                        .toString() : null);
        }

        /**
         * Returns a Value whose object and type are both null.
         */
        public XQualifierExpression.Value create()
        {
            return new Value();
        }

        /**
         * Exact class match, so instances of any subclass are not counted as produced here.
         */
        public boolean created(Object object)
        {
            return object.getClass() == Value.class;
        }

        public String getLabel()
        {
            return Messages.getString("Expression_ValueExpressionLabel");
        }

        public Class<? extends XQualifierExpression.Value> getProducedType()
        {
            return XQualifierExpression.Value.class;
        }

    }

    public static class Value extends Expression implements XQualifierExpression.Value
    {
        // we need our own formats. we don't want the silly commas in our
        // numbers, for example
        private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        private DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        /**
         * The pattern has no grouping separator and up to fifteen fraction digits with trailing
         * zeros dropped, e.g. 1234567.50 prints as 1234567.5; the decimal symbol comes from the
         * default locale.
         */
        private DecimalFormat format = new DecimalFormat("#.###############");

        private Value()
        {
            this(null, null);
        }

        private Value(Object value, DataType type)
        {
            this.value = value;
            this.type = type;
        }

        Object value;
        DataType type;

        public Object getValue()
        {
            return value;
        }

        public DataType getType()
        {
            return type;
        }

        /**
         * Dates use yyyy-MM-dd for Date and add the time for DateTime; a Date under any other
         * type, and every non-date object, uses toString, and null becomes the empty string.
         */
        public String getUnquotedStringRepresentation()
        {
            if(value instanceof Date)
            {
                if(type == DataType.Date)
                    return dateFormat.format((Date)value);
                else if(type == DataType.DateTime)
                    return dateTimeFormat.format((Date)value);
            }
            return value != null ? value.toString() : "";
        }

        @Override
        public String toString()
        {
            // Date, DateTime and String values are passed through escapeAndQuote; numeric Doubles
            // use the decimal format; Integer and other types print their unquoted text.
            switch(type)
            {
            case Date:
            case DateTime:
            case String:
                return escapeAndQuote(getUnquotedStringRepresentation());
            case Double:
            {
                if(value instanceof Number)
                {
                    return format.format(value);
                }
                // no break but fall through to default processing
            }
            // A Double-typed value holding something other than a Number also lands here and
            // prints its plain text.
            default:
                return getUnquotedStringRepresentation();
            }
        }

        /**
         * getXMLTags lists type before value, and the value setter reads type to restore dates.
         */
        private static final XMLTag sTypeTag = new XMLEnumTag("type", DataType.class);
        private static final XMLTag sValueTag = new XMLAnyTag("value");

        public List<XMLTag> getXMLTags()
        {
            List<XMLTag> tags = new ArrayList<XMLTag>();
            tags.add(sTypeTag);
            tags.add(sValueTag);
            return tags;
        }

        public Object getXMLTagValue(XMLTag tag)
        {
            if(tag == sTypeTag)
                return type;
            else if(tag == sValueTag)
                return value;
            // Any other tag is rejected with InvalidTagException rather than ignored.
            throw new InvalidTagException(this, tag);
        }

        public void setXMLTagValue(XMLTag tag, Object value)
        {
            if(tag == sTypeTag)
                type = (DataType)value;
            else if(tag == sValueTag)
            {
                // The class test is exact, so a Timestamp or java.sql.Date read back keeps its
                // class; only plain java.util.Date values are converted, using whatever type is
                // set at that moment.
                if(value.getClass() == Date.class)
                {
                    // dates are persisted as java.util.Date which does not retain
                    // subtype information, so restore it from the type
                    if(type == DataType.DateTime)
                        this.value = new Timestamp(((Date)value).getTime());
                    else
                        this.value = new java.sql.Date(((Date)value).getTime());
                }
                else
                {
                    this.value = value;
                }
            }
            else
                throw new InvalidTagException(this, tag);
        }

        /**
         * Built from the same two members equals compares, so equal values hash alike.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        /**
         * Both type and value must match, so Integer 5 and Double 5.0 differ, and the exact class
         * test keeps a Value from equalling any other expression kind.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
                return true;
            if(obj == null)
                return false;
            if(getClass() != obj.getClass())
                return false;
            Expression.Value other = (Expression.Value)obj;
            if(type == null)
            {
                if(other.type != null)
                    return false;
            }
            else if(!type.equals(other.type))
                return false;
            if(value == null)
            {
                if(other.value != null)
                    return false;
            }
            else if(!value.equals(other.value))
                return false;
            return true;
        }

    }

    /**
     * create() yields a field expression wrapping a null field.
     */
    public static class FieldExpressionFactory implements XQualifierExpression.Field.Factory
    {

        public XQualifierExpression.Field create(IAggregationField field)
        {
            return new Field(field);
        }

        public XQualifierExpression.Field create()
        {
            return new Field(null);
        }

        public boolean created(Object object)
        {
            return object.getClass() == Field.class;
        }

        public String getLabel()
        {
            return Messages.getString("Expression_FieldExpressionLabel");
        }

        public Class<? extends XQualifierExpression.Field> getProducedType()
        {
            return XQualifierExpression.Field.class;
        }

    }

    /**
     * toString, getType and the unquoted form all read the wrapped field, so each call throws
     * NullPointerException while the field is null.
     */
    public static class Field extends Expression implements XQualifierExpression.Field
    {
        protected Field(IAggregationField field)
        {
            this.field = field;
        }

        IAggregationField field;

        public IAggregationField getField()
        {
            return field;
        }

        @Override
        public String toString()
        {
            return field.getName();
        }

        public DataType getType()
        {
            return field.getType();
        }

        public String getUnquotedStringRepresentation()
        {
            return field.getName();
        }

        private static final XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag("field",
                IAggregationField.cRegistry);

        public List<XMLTag> getXMLTags()
        {
            List<XMLTag> tags = new ArrayList<XMLTag>();
            tags.add(sFieldTag);
            return tags;
        }

        public Object getXMLTagValue(XMLTag tag)
        {
            if(tag == sFieldTag)
                return field;
            throw new InvalidTagException(this, tag);
        }

        public void setXMLTagValue(XMLTag tag, Object value)
        {
            if(tag == sFieldTag)
                field = (IAggregationField)value;
            else
                throw new InvalidTagException(this, tag);
        }

        /**
         * Passes only when the inherited check on expectedType succeeds and the field's status is
         * anything but INVALID. A RuntimeException from the field check makes the result false,
         * and it is logged unless its root cause is an OperationCanceledException.
         */
        public boolean isValid(DataType expectedType)
        {
            if(super.isValid(expectedType))
            {
                try
                {
                    return field.isValid() != IAggregationField.ValidationStatus.INVALID;
                }
                catch(RuntimeException e)
                {
                    // if the dimension the field references no longer exists or is
                    // no longer a dimension but rather a measure (something that
                    // can happen if a portal is changed to reference a different model)
                    // an exception will be thrown when determining the field's type
                    // we want to catch that and handle it gracefully
                    if(!(ExceptionUtilities.getRootCause(e) instanceof OperationCanceledException))
                        StaticLoggerFactory.getLogger(Expression.class).error(
                                "Error getting fields", e);
                }
            }
            return false;
        }

        /**
         * Hashes only the field, the one member equals compares.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((field == null) ? 0 : field.hashCode());
            return result;
        }

        /**
         * The exact class check means a Field and a GroupedField over the same field are never
         * equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
                return true;
            if(obj == null)
                return false;
            if(getClass() != obj.getClass())
                return false;
            Expression.Field other = (Expression.Field)obj;
            if(field == null)
            {
                if(other.field != null)
                    return false;
            }
            else if(!field.equals(other.field))
                return false;
            return true;
        }
    }

    /**
     * create() yields a grouped field with neither field nor quantizer set.
     */
    public static class GroupedFieldExpressionFactory implements
            XQualifierExpression.GroupedField.Factory
    {
        public XQualifierExpression create(IAggregationField field, IQuantizer quantizer)
        {
            return new GroupedField(field, quantizer);
        }

        public XQualifierExpression.GroupedField create()
        {
            return new GroupedField(null, null);
        }

        public boolean created(Object object)
        {
            return object.getClass() == GroupedField.class;
        }

        public String getLabel()
        {
            return Messages.getString("Expression_Label");
        }

        public Class<? extends XQualifierExpression.GroupedField> getProducedType()
        {
            return XQualifierExpression.GroupedField.class;
        }
    }

    /**
     * Type and display label come from the quantizer applied to the field, while the unquoted form
     * stays the bare field name, which is what a comparator term's getValue reports for it.
     */
    public static class GroupedField extends Field implements XQualifierExpression.GroupedField
    {
        protected GroupedField(IAggregationField field, IQuantizer quantizer)
        {
            super(field);
            this.quantizer = quantizer;
        }

        IQuantizer quantizer;

        public IQuantizer getQuantizer()
        {
            return quantizer;
        }

        @Override
        public String toString()
        {
            return quantizer.getLabel(field);
        }

        @Override
        public DataType getType()
        {
            return quantizer.getType(field);
        }

        @Override
        public String getUnquotedStringRepresentation()
        {
            return field.getName();
        }

        private static final XMLTag sQuantizerTag = XMLObjectTag.createGlobalObjectTag(
                "quantizer", IQuantizer.cRegistry);

        /**
         * Appends the quantizer tag to Field's list, which is built fresh on each call; any other
         * tag goes to Field's handlers, which throw InvalidTagException for unknown ones.
         */
        @Override
        public List<XMLTag> getXMLTags()
        {
            List<XMLTag> tags = super.getXMLTags();
            tags.add(sQuantizerTag);
            return tags;

        }

        @Override
        public Object getXMLTagValue(XMLTag tag)
        {
            if(tag == sQuantizerTag)
                return quantizer;
            return super.getXMLTagValue(tag);
        }

        @Override
        public void setXMLTagValue(XMLTag tag, Object value)
        {
            if(tag == sQuantizerTag)
                quantizer = (IQuantizer)value;
            else
                super.setXMLTagValue(tag, value);
        }

        /**
         * Combines field and quantizer, the same pair equals compares; both may be null.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((field == null) ? 0 : field.hashCode());
            result = prime * result + ((quantizer == null) ? 0 : quantizer.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if(this == obj)
                return true;
            if(obj == null)
                return false;
            if(getClass() != obj.getClass())
                return false;
            Expression.GroupedField other = (Expression.GroupedField)obj;
            if(field == null)
            {
                if(other.field != null)
                    return false;
            }
            else if(!field.equals(other.field))
                return false;
            if(quantizer == null)
            {
                if(other.quantizer != null)
                    return false;
            }
            else if(!quantizer.equals(other.quantizer))
                return false;
            return true;
        }

    }

    /**
     * Object.clone copies member references, so a copy shares its value object, wrapped field and
     * quantizer, and for Value also its format objects; a CloneNotSupportedException is rethrown
     * unchecked.
     */
    @Override
    public Expression clone()
    {
        try
        {
            return (Expression)super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
