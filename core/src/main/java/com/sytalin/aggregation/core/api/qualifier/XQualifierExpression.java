package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.IAggregationField;
import com.sytalin.aggregation.core.api.IQuantizer;
import com.sytalin.aggregation.core.api.matrix.QAggregationMatrix;
import com.sytalin.aggregation.core.internal.qualifier.Expression;
import com.sytalin.aggregation.core.internal.qualifier.FormulaExpression;
import com.sytalin.aggregation.core.internal.qualifier.Registry;
import com.sytalin.engine.api.QExpression;
import com.sytalin.engine.api.QModel;
import com.subx.general.core.api.SubxPublicCloneable;
import com.subx.general.core.api.factory.IFactory;
import com.subx.general.core.api.factory.IFactoryRegistry;
import com.subx.general.core.api.numberformat.LocaleResolver;
import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.iapi.math.SubxDateTime;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.IQualifierExpression;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

/**
 * Extension of the qualifier expression interface.
 * <p>
 * A qualifier expression can currently be one of four things:
 * <ul>
 * <li> A literal value in Sytalin
 * <li> A qualifier field
 * <li> A qualifier field quantized in some way
 * <li> A formula field qualifier
 * </ul>
 * 
 * 
 */
public interface XQualifierExpression extends IQualifierExpression, SubxPublicCloneable, IXMLable {
	/**
	 * A Sytalin qualifier expression.
	 * <p>
	 * A Sytalin expression is a simple qualifier expression that resolves to a
	 * literal value.
	 * 
	 * 
	 */
	public static interface Value extends XQualifierExpression, IQualifierExpression.Value {
		/**
		 * The factory for creating Sytalin qualifier expressions.
		 */
		public static final Value.Factory cFactory = new Expression.ValueExpressionFactory();

		/**
		 * An interface for a factory that creates Sytalin qualifier
		 * expressions.
		 * 
		 * 
		 */
		public static interface Factory extends IFactory<XQualifierExpression.Value> {
			/**
			 * Create a sytalin qualifier expression from a literal string.
			 * 
			 * @param qualifier
			 *            The qualifier string.
			 * @return The sytalin qualifier expression.
			 */
			public XQualifierExpression.Value create(String qualifier);

			/**
			 * Create a sytalin qualifier expression from a literal date.
			 * 
			 * @param value
			 *            The value for the expression.
			 * @return The sytalin qualifier expression.
			 */
			public XQualifierExpression.Value create(java.util.Date value);

			/**
			 * Create a sytalin qualifier expression from a literal date time.
			 * 
			 * @param value
			 *            The value for the expression.
			 * @return The sytalin qualifier expression.
			 */
			public XQualifierExpression.Value create(Timestamp value);

			/**
			 * Create a sytalin qualifier expression from a literal integer.
			 * 
			 * @param value
			 *            The value for the expression.
			 * @return The sytalin qualifier expression.
			 */
			public XQualifierExpression.Value create(int value);

			/**
			 * Create a sytalin qualifier expression from a literal double.
			 * 
			 * @param value
			 *            The value for the expression.
			 * @return The sytalin qualifier expression.
			 */
			public XQualifierExpression.Value create(double value);

			/**
			 * Create a sytalin qualifier expression from a literal object.
			 * <p>
			 * It is expected that the value passed in is of the proper type for
			 * the expression.
			 * 
			 * @param value
			 *            The value for the expression.
			 * @return The sytalin qualifier expression.
			 * @see XQualifierExpression#isValid(DataType)
			 * @see #create(Object, DataType)
			 */
			public XQualifierExpression.Value create(Object value);

			/**
			 * Create a sytalin qualifier expression from a literal object.
			 * <p>
			 * It is expected that the value passed in is of the proper type for
			 * the type passed in (i.e. Date, Double, Integer, DateTime).
			 * 
			 * @param value
			 *            The value for the expression.
			 * @param type
			 *            The target type for the expression.
			 * @return The sytalin qualifier expression.
			 */
			public XQualifierExpression.Value create(Object value, DataType type);
		}
	}

	/**
	 * A simple identity field qualifier expression.
	 * <p>
	 * This class can be used to generate simple field value expressions like
	 * this:
	 * 
	 * <pre>
	 * StateName = 'MI'
	 * </pre>
	 * 
	 * 
	 */
	public static interface Field extends XQualifierExpression, IQualifierExpression.Field<IAggregationField> {
		/**
		 * The factory for creating field qualifier expressions.
		 */
		public static final Factory cFactory = new Expression.FieldExpressionFactory();

		/**
		 * An interface for a factory that can create simple field value
		 * expressions.
		 * 
		 * 
		 */
		public static interface Factory extends IFactory<XQualifierExpression.Field> {
			/**
			 * Create a field expression based on an aggr field.
			 * 
			 * @param field
			 *            The field.
			 * @return The field expression initialized with the field.
			 */
			public XQualifierExpression.Field create(IAggregationField field);
		}
	}

	/**
	 * A complex grouped field qualifier expression.
	 * <p>
	 * This class can be used to generate complex field value expressions like
	 * this:
	 * 
	 * <pre>
	 * Weight = 50-100
	 * </pre>
	 * 
	 * 
	 */
	public static interface GroupedField extends XQualifierExpression.Field {
		/**
		 * The factory for creating grouped field qualifier expressions.
		 */
		public static final Factory cFactory = new Expression.GroupedFieldExpressionFactory();

		/**
		 * Get the quantizer that will be used to quantize the field.
		 * 
		 * @return The quantizer.
		 */
		public IQuantizer getQuantizer();

		/**
		 * An interface for a factory that can create complex field qualifier
		 * expressions.
		 * 
		 * 
		 */
		public static interface Factory extends IFactory<XQualifierExpression.GroupedField> {
			/**
			 * Construct a grouped field expression based on an aggregation
			 * field and quantizer.
			 * 
			 * @param field
			 *            The field.
			 * @param quantizer
			 *            The quantizer.
			 * @return The grouped field expression.
			 */
			public XQualifierExpression create(IAggregationField field, IQuantizer quantizer);
		}
	}

	/**
	 * A complex Sytalin formula qualifier.
	 * <p>
	 * This interface is used to create qualifier terms that are generated from
	 * a formula field in Sytalin.
	 * 
	 * 
	 */
	public static interface QFormulaExpression extends XQualifierExpression {
		/**
		 * The factory for creating formula field qualifier expressions.
		 */
		public static final Factory cFactory = new FormulaExpression.Factory();

		/**
		 * Check if the formula is active.
		 * 
		 * @return True if formula is active, otherwise false.
		 */
		public boolean isActive();

		/**
		 * Set if formula expects the result evaluated by the Sytalin engine
		 * to be a simple object (false) or a list (true).
		 * 
		 * @param desiresList
		 *            List or simple object.
		 */
		public void setDesiresList(boolean desiresList);

		/**
		 * Check if formula expects the result evaluated by the Sytalin engine
		 * to be a simple object (false) or a list (true).
		 * 
		 * @return True if list, otherwise false.
		 */
		public boolean desiresList();

		/**
		 * Evaluate the Sytalin formula expression synchronously.
		 * 
		 * @return Object The result.
		 */
		public Object evaluateValue();

		/**
		 * Get the Sytalin expression.
		 * 
		 * @return QExpression The expression.
		 */
		public QExpression getExpression();

		/**
		 * Evaluate the Sytalin expression as a list synchronously.
		 * 
		 * @return The result list.
		 */
		public List<?> evaluateValues();

		/**
		 * Factory for formula qualifier expressions. Only the three-argument create must be
		 * implemented.
		 */
		public static interface Factory extends IFactory<XQualifierExpression.QFormulaExpression> {
			/**
			 * Create a Sytalin formula qualifier expression with a return type
			 * that is a simple value, not a list.
			 * 
			 * @param expression
			 *            The qualifier expression.
			 * @param type
			 *            The return type.
			 * @return The formula qualifier term.
			 */
			public default XQualifierExpression.QFormulaExpression create(QExpression expression, DataType type) {
				// The two-argument form always builds a scalar (non-list) expression.
				return this.create(expression, type, false);
			}

			/**
			 * Create a Sytalin formula qualifier expression with a return type.
			 * 
			 * @param expression
			 *            The qualifier expression.
			 * @param type
			 *            The return type.
			 * @param desiresList
			 *            The return type is a list, not a simple value.
			 * @return The formula qualifier term.
			 */
			public XQualifierExpression.QFormulaExpression create(QExpression expression, DataType type, boolean desiresList);
		}
	}

	/**
	 * The registry for XQualifier expressions.
	 */
	public static final IFactoryRegistry<XQualifierExpression> cRegistry = new Registry();

	/**
	 * Get a valid default value for the specified datatype.
	 * <p>
	 * 
	 * @param type
	 *            The datatype.
	 * @return The default value.
	 */
	public static XQualifierExpression getDefaultValue(DataType type) {
		// Switching on a null type throws NullPointerException, so callers must pass a real
		// DataType.
		switch (type) {
			case Double:
				// The cast selects the double overload, so the literal is typed Double rather than
				// Integer.
				return Value.cFactory.create((double) 0);
			case Integer:
				return Value.cFactory.create(0);
			case Date: {
				// The calendar uses the format-default locale from LocaleResolver. The current
				// time is then cut back to the start of that day.
				Calendar date = Calendar.getInstance(LocaleResolver.unassessedFormatDefault());
				date.setTimeInMillis(System.currentTimeMillis());
				SubxDateTime.setStartOfDay(date);
				// Wrapped as java.sql.Date so the Date overload of the factory receives a day
				// value with no time part.
				return Value.cFactory.create(new java.sql.Date(date.getTimeInMillis()));
			}
			case DateTime: {
				// Unlike Date, DateTime keeps the current instant to the millisecond, with no
				// truncation.
				return Value.cFactory.create(new java.sql.Timestamp(new java.util.Date().getTime()));
			}
			default:
				// Every other type, including String, defaults to the empty string literal.
				return Value.cFactory.create("");
		}
	}

	/**
	 * Get the string representation of the qualifier expression.
	 * 
	 * @return The qualifier expression.
	 */
	@Override
	public abstract String toString();

	/**
	 * Escape quotes (') inside the formula and prepend/append single quotes
	 * unless they already exist.
	 * 
	 * @param value
	 *            The string value.
	 * @return The escaped string.
	 */
	public default String escapeAndQuote(String value) {
		// A value already wrapped in single quotes is returned unchanged. Anything else has each '
		// doubled and is then wrapped, e.g. O'Brien becomes 'O''Brien'.
		if (!value.startsWith("'") || !value.endsWith("'")) {
			// A null value is not handled and throws before this line is reached.
			value = "'" + value.replace("'", "''") + "'";
		}
		return value;
	}

	/**
	 * Check if the expression is valid for the expected type.
	 * <p>
	 * Default implementation returns true if the type of the expression is
	 * the expected type.
	 * 
	 * @param expectedType
	 *            The corresponding datatype of the expression.
	 * @return True if valid, false otherwise.
	 * 
	 */
	public default boolean isValid(DataType expectedType) {
		// Exact type equality; no widening, e.g. an Integer expression is not valid where Double
		// is expected.
		return this.getType() == expectedType;
	}

	/**
	 * Update uuid references with current model field references.
	 * <p>
	 * Default implementation does nothing.
	 * 
	 * @param qmodel
	 *            The Sytalin model.
	 * @param matrix
	 *            The source aggregation matrix.
	 * 
	 */
	public default void activate(QModel qmodel, QAggregationMatrix matrix) {
		// No-op by default. Expressions that hold model or field references are expected to
		// override this to re-resolve them.
		;
	}

	/**
	 * Deactivate the whole tree before a uuid change in the source matrix.
	 * <p>
	 * Default implementation does nothing.
	 * 
	 * @param matrix
	 *            The source aggregation matrix.
	 */
	public default void deactivate(QAggregationMatrix matrix) {
		// No-op by default; the counterpart of activate.
		;
	}
}
