/*
 * Models the operands of qualifier comparisons as three expression kinds: a typed literal value, a
 * reference to an aggregation field, and a grouped field whose quantizer supplies its type and
 * label. Each kind has a factory whose created check matches the exact runtime class, and each
 * exposes its state through its own XML tags for persistence. Values read from XML as plain
 * java.util.Date are converted to SQL date types according to the value's current type. Equality
 * and hash codes are per concrete class, so a field expression never equals a grouped one.
 */
package com.sytalin.aggregation.core.internal.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.qualifier.XExpression;
import com.subx.columnstore.api.SimpleDate;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.collection.CollectionUtilities;
import com.subx.general.core.iapi.xml.XMLAnyTag;
import com.subx.general.core.iapi.xml.XMLEnumTag;
import com.subx.general.core.iapi.xml.XMLObjectTag;
import com.subx.general.data.core.api.DataType;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public abstract class Expression implements XExpression
{
	public static class FieldExpressionFactory implements XExpression.Field.Factory
	{
		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Field.Factory#create(com.sytalin.aggregation.core.api.IAggregationField)
		 */
		public XExpression create(IAggregationField field)
		{
			return new Expression.Field(field);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Field.Factory#create()
		 */
		public com.sytalin.aggregation.core.api.qualifier.XExpression.Field create()
		{
			// Produces a field expression with no field, to be filled in later through setField or
			// the field tag.
			return new Expression.Field(null);
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#created(java.lang.Object)
		 */
		public boolean created(Object object)
		{
			// Exact class comparison, so a GroupedField instance is not reported as created here
			// even though it subclasses Field.
			return object.getClass() == Expression.Field.class;
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#getLabel()
		 */
		public String getLabel()
		{
			return Messages.getString("Expression_FieldExpressionLabel");
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#getProducedType()
		 */
		public Class<? extends com.sytalin.aggregation.core.api.qualifier.XExpression.Field> getProducedType()
		{
			return XExpression.Field.class;
		}

	}

	public static class GroupedFieldExpressionFactory implements XExpression.GroupedField.Factory
	{
		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.GroupedField.Factory#create(com.sytalin.aggregation.core.api.IAggregationField, com.sytalin.aggregation.core.api.IQuantizer)
		 */
		public XExpression create(IAggregationField field, IQuantizer quantizer)
		{
			return new Expression.GroupedField(field, quantizer);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.GroupedField.Factory#create()
		 */
		public com.sytalin.aggregation.core.api.qualifier.XExpression.GroupedField create()
		{
			// Field and quantizer both start null and must be set, for example through the XML
			// tags, before toString or getType is used.
			return new Expression.GroupedField(null, null);
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#created(java.lang.Object)
		 */
		public boolean created(Object object)
		{
			return object.getClass() == Expression.GroupedField.class;
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#getLabel()
		 */
		public String getLabel()
		{
			return Messages.getString("Expression_Label");
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#getProducedType()
		 */
		public Class<? extends com.sytalin.aggregation.core.api.qualifier.XExpression.GroupedField> getProducedType()
		{
			return XExpression.GroupedField.class;
		}

	}

	@Override
	public Expression clone()
	{
		try
		{
			// Shallow copy: the clone shares its value, field and quantizer objects with the
			// original. A CloneNotSupportedException is rethrown unchecked.
			return (Expression) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static class ValueExpressionFactory implements XExpression.Value.Factory
	{
		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Value.Factory#create(java.lang.String)
		 */
		public XExpression create(String value)
		{
			// Each typed overload pairs the literal with its matching DataType; for example,
			// create(5) yields an Integer-typed value.
			return new Expression.Value(value, DataType.String);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Value.Factory#create(java.util.Date)
		 */
		public XExpression create(Date value)
		{
			return new Expression.Value(value, DataType.Date);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Value.Factory#create(java.sql.Timestamp)
		 */
		public XExpression create(Timestamp value)
		{
			return new Expression.Value(value, DataType.DateTime);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Value.Factory#create(int)
		 */
		public XExpression create(int value)
		{
			return new Expression.Value(value, DataType.Integer);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Value.Factory#create(double)
		 */
		public XExpression create(double value)
		{
			return new Expression.Value(value, DataType.Double);
		}

		public XExpression create(Object value)
		{
			// Timestamp is tested before Date because it is a subclass of java.util.Date; in the
			// other order a timestamp would be typed Date instead of DateTime.
			if(value instanceof Timestamp)
				return XExpression.Value.cFactory.create((Timestamp) value);
			if(value instanceof Date)
				return XExpression.Value.cFactory.create((Date) value);
			if(value instanceof SimpleDate)
				return XExpression.Value.cFactory.create(((SimpleDate) value).get());
			if(value instanceof Integer)
				return XExpression.Value.cFactory.create(((Integer) value).intValue());
			if(value instanceof Double)
				return XExpression.Value.cFactory.create(((Double) value).doubleValue());
			// Any other type is stored as its toString text and typed String, so a Long 5 becomes
			// the string "5"; null gives a String-typed value holding null.
			return XExpression.Value.cFactory.create((value != null) ? value.toString() : null);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Value.Factory#create()
		 */
		public XExpression.Value create()
		{
			// Leaves value and type null; both are filled through the XML tags.
			return new Expression.Value();
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#created(java.lang.Object)
		 */
		public boolean created(Object object)
		{
			return object.getClass() == Expression.Value.class;
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#getLabel()
		 */
		public String getLabel()
		{
			return Messages.getString("Expression_ValueExpressionLabel");
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.iapi.factory.Factory#getProducedType()
		 */
		public Class<? extends XExpression.Value> getProducedType()
		{
			return XExpression.Value.class;
		}
	}

	public static class Value extends Expression implements XExpression.Value
	{
		/**
		 * Literal payload; the factory overloads pair its Java class with type, for example
		 * Integer with DataType.Integer.
		 */
		Object value;
		DataType type;

		private Value()
		{
			this(null, null);
		}

		private Value(Object value, DataType type)
		{
			this.value = value;
			this.type = type;
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Value#getValue()
		 */
		public Object getValue()
		{
			return this.value;
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Value#getType()
		 */
		public DataType getType()
		{
			return this.type;
		}

		public String getUnquotedStringRepresentation()
		{
			// String.valueOf turns a null value into the text "null".
			return String.valueOf(this.value);
		}

		@Override
		public String toString()
		{
			switch(this.type)
			{
				case String:
				case Date:
				case DateTime:
					String ret = getUnquotedStringRepresentation();
					// Text and date types are quoted unless already wrapped: abc becomes 'abc'
					// while 'abc' is left alone. A lone ' both starts and ends with a quote, so it
					// is also kept unchanged.
					if(!ret.startsWith("'") || !ret.endsWith("'"))
						ret = '\'' + ret + '\'';
					return ret;
				default:
					return getUnquotedStringRepresentation();
			}
		}

		private static final XMLTag sTypeTag = new XMLEnumTag("type", DataType.class);
		/**
		 * Untyped tag, so the value keeps whatever Java type the XML layer hands back;
		 * setXMLTagValue converts plain dates.
		 */
		private static final XMLTag sValueTag = new XMLAnyTag("value");

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#getXMLTags()
		 */
		public List<XMLTag> getXMLTags()
		{
			List<XMLTag> ret = CollectionUtilities.createArrayList();
			ret.add(sTypeTag);
			ret.add(sValueTag);
			return ret;
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#getXMLTagValue(com.subx.general.core.api.xml.XMLTag)
		 */
		public Object getXMLTagValue(XMLTag tag)
		{
			if(tag == sTypeTag)
				return this.type;
			if(tag == sValueTag)
				return this.value;
			// Value has exactly these two tags; any other tag raises InvalidTagException.
			throw new InvalidTagException(this, tag);
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#setXMLTagValue(com.subx.general.core.api.xml.XMLTag, java.lang.Object)
		 */
		public void setXMLTagValue(XMLTag tag, Object value)
		{
			if(tag == sTypeTag)
				this.type = (DataType) value;
			else if(tag == sValueTag)
			{
				// Only an exact java.util.Date is converted, while subclasses such as Timestamp or
				// java.sql.Date are stored unchanged. The choice reads the current type, so the
				// type tag has to be applied before the value tag for a DateTime value to become a
				// Timestamp rather than a java.sql.Date.
				if(value.getClass() == Date.class)
				{
					if(this.type == DataType.DateTime)
						this.value = new Timestamp(((Date) value).getTime());
					else
						this.value = new java.sql.Date(((Date) value).getTime());
				}
				else
					this.value = value;
			}
			else
				throw new InvalidTagException(this, tag);
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// The hash covers the same two fields that equals compares, which keeps the two
			// methods consistent.
			result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
			result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			// Requires the exact same class, so a value is never equal to an instance of another
			// expression kind.
			if(getClass() != obj.getClass())
				return false;
			Value other = (Value) obj;
			if(this.type == null)
			{
				if(other.type != null)
					return false;
			}
			else if(!this.type.equals(other.type))
				return false;
			if(this.value == null)
			{
				if(other.value != null)
					return false;
			}
			else if(!this.value.equals(other.value))
				return false;
			return true;
		}
	}

	public static class Field extends Expression implements XExpression.Field
	{
		/**
		 * Name and type are read from this field, so it must be non-null before toString, getType
		 * or getUnquotedStringRepresentation is called.
		 */
		IAggregationField field;

		protected Field(IAggregationField field)
		{
			super();
			this.field = field;
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Field#getField()
		 */
		public IAggregationField getField()
		{
			return this.field;
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.Field#setField(com.sytalin.aggregation.core.api.IAggregationField)
		 */
		public void setField(IAggregationField field)
		{
			this.field = field;
		}

		@Override
		public String toString()
		{
			return this.field.getName();
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression#getType()
		 */
		public DataType getType()
		{
			return this.field.getType();
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression#getUnquotedStringRepresentation()
		 */
		public String getUnquotedStringRepresentation()
		{
			return this.field.getName();
		}

		private static final XMLTag sFieldTag = XMLObjectTag.createGlobalObjectTag("field", IAggregationField.cRegistry);

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#getXMLTags()
		 */
		public List<XMLTag> getXMLTags()
		{
			List<XMLTag> ret = CollectionUtilities.createArrayList();
			ret.add(sFieldTag);
			return ret;
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#getXMLTagValue(com.subx.general.core.api.xml.XMLTag)
		 */
		public Object getXMLTagValue(XMLTag tag)
		{
			if(tag == sFieldTag)
				return this.field;
			throw new InvalidTagException(this, tag);
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#setXMLTagValue(com.subx.general.core.api.xml.XMLTag, java.lang.Object)
		 */
		public void setXMLTagValue(XMLTag tag, Object value)
		{
			// Only the field tag is accepted here; GroupedField handles its quantizer tag before
			// delegating to this method.
			if(tag == sFieldTag)
				this.field = (IAggregationField) value;
			else
				throw new InvalidTagException(this, tag);
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.field == null) ? 0 : this.field.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			// Exact class check: a GroupedField with the same field is not equal to this plain
			// field expression.
			if(getClass() != obj.getClass())
				return false;
			Field other = (Field) obj;
			if(this.field == null)
			{
				if(other.field != null)
					return false;
			}
			else if(!this.field.equals(other.field))
				return false;
			return true;
		}
	}

	public static class GroupedField extends Field implements XExpression.GroupedField
	{
		/**
		 * Supplies this expression's label and data type, both computed from the field, in place
		 * of the field's own name and type.
		 */
		IQuantizer quantizer;

		protected GroupedField(IAggregationField field, IQuantizer quantizer)
		{
			super(field);
			this.quantizer = quantizer;
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression.GroupedField#getQuantizer()
		 */
		public IQuantizer getQuantizer()
		{
			return this.quantizer;
		}

		@Override
		public String toString()
		{
			// The label is computed by the quantizer from the field, so both must be non-null.
			return this.quantizer.getLabel(this.field);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression#getType()
		 */
		@Override
		public DataType getType()
		{
			// The type comes from the quantizer and can therefore differ from the field's own
			// type; ComparatorQualifierTerm.setArgument checks against this type.
			return this.quantizer.getType(this.field);
		}

		/*
		 * (non-Javadoc)
		 * @see com.sytalin.aggregation.core.api.qualifier.XExpression#getUnquotedStringRepresentation()
		 */
		@Override
		public String getUnquotedStringRepresentation()
		{
			// Unlike toString, this returns the raw field name without the quantizer's label.
			return this.field.getName();
		}

		private static final XMLTag sQuantizerTag = XMLObjectTag.createGlobalObjectTag("quantizer", IQuantizer.cRegistry);

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#getXMLTags()
		 */
		@Override
		public List<XMLTag> getXMLTags()
		{
			// Appends to the tag list built by Field, whose getter and setter still handle the
			// field tag.
			List<XMLTag> ret = super.getXMLTags();
			ret.add(sQuantizerTag);
			return ret;
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#getXMLTagValue(com.subx.general.core.api.xml.XMLTag)
		 */
		@Override
		public Object getXMLTagValue(XMLTag tag)
		{
			if(tag == sQuantizerTag)
				return this.quantizer;
			return super.getXMLTagValue(tag);
		}

		/*
		 * (non-Javadoc)
		 * @see com.subx.general.core.api.xml.XMLTaggable#setXMLTagValue(com.subx.general.core.api.xml.XMLTag, java.lang.Object)
		 */
		@Override
		public void setXMLTagValue(XMLTag tag, Object value)
		{
			if(tag == sQuantizerTag)
				this.quantizer = (IQuantizer) value;
			else
				super.setXMLTagValue(tag, value);
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.field == null) ? 0 : this.field.hashCode());
			result = prime * result + ((this.quantizer == null) ? 0 : this.quantizer.hashCode());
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
			GroupedField other = (GroupedField) obj;
			if(this.field == null)
			{
				if(other.field != null)
					return false;
			}
			else if(!this.field.equals(other.field))
				return false;
			// Two grouped expressions on the same field but with unequal quantizers are not equal.
			if(this.quantizer == null)
			{
				if(other.quantizer != null)
					return false;
			}
			else if(!this.quantizer.equals(other.quantizer))
				return false;
			return true;
		}
	}
}
