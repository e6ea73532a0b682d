/*
 * Declares the operand expressions that qualifier terms use: constant values, aggregation fields,
 * and fields grouped by a quantizer. Each kind has its own factory constant, and every expression
 * reports its DataType, can be cloned and converts to XML. Default builds a placeholder value
 * expression for a given data type.
 */
package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.internal.qualifier.Expression;
import com.sytalin.aggregation.core.internal.qualifier.Registry;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.data.core.api.DataType;

import java.sql.Timestamp;

public interface XExpression extends SubxPublicCloneable, IXMLable {

  /**
   * Registry of expression factories, implemented by Registry.
   */
  public static final IFactoryRegistry<XExpression> cRegistry = new Registry();

  // ----- XExpression methods -----

  public DataType getType();

  public String getUnquotedStringRepresentation();

  // ----- XExpression public subtypes -----

  public interface Value extends XExpression {
    public interface Factory extends IFactory<XExpression.Value> {
      public XExpression create(String value);

      public XExpression create(java.util.Date date);

      public XExpression create(Timestamp timestamp);

      public XExpression create(int value);

      public XExpression create(double value);

      public XExpression create(Object value);
    }

    public static final Factory cFactory = new Expression.ValueExpressionFactory();

    public Object getValue();
  }

  public interface Field extends XExpression {
    public interface Factory extends IFactory<XExpression.Field> {
      public XExpression create(IAggregationField field);
    }

    public static final Factory cFactory = new Expression.FieldExpressionFactory();

    public IAggregationField getField();
  }

  /**
   * A grouped field is still a Field, so code that handles Field reads its aggregation field and
   * checks for GroupedField to obtain the quantizer.
   */
  public interface GroupedField extends XExpression.Field {
    public interface Factory extends IFactory<XExpression.GroupedField> {
      public XExpression create(IAggregationField field, IQuantizer quantizer);
    }

    public static final Factory cFactory = new Expression.GroupedFieldExpressionFactory();

    public IQuantizer getQuantizer();
  }

  public static class Default {
    // This method creates a value expression with a default value.
    public static XExpression getDefaultValue(DataType type) {
      // A null type throws NullPointerException here, because switching on a null enum does.
      switch (type) {
      // Takes the current time, narrowed to java.sql.Date, which resolves to the
      // create(java.util.Date) overload.
      case Date: {
        java.util.Date date = new java.util.Date();

        return Value.cFactory.create(new java.sql.Date(date.getTime()));
      }

      // A Timestamp selects the more specific create(Timestamp) overload over
      // create(java.util.Date).
      case DateTime: {
        java.util.Date date = new java.util.Date();

        return Value.cFactory.create(new Timestamp(date.getTime()));
      }

      // The casts select the numeric overloads create(double) and create(int) rather than
      // create(Object).
      case Double:
        return Value.cFactory.create((double) 0.0);

      case Integer:
        return Value.cFactory.create((int) 0);

      // Every other type, String included, gets an empty string value.
      default:
        return Value.cFactory.create("");
      }
    }
  }
}
