/*
 * Adds null checks and the LIKE, BETWEEN and IN comparators to the basic qualifier comparators,
 * and renders any comparator as text. The constructor builds the full comparator list and a map
 * from each comparator to a MessageFormat pattern. map turns a Comparator enum constant into one
 * of these constants. getComparatorString picks the pattern, normalises the argument array, and
 * passes each argument through processArgument before formatting.
 */
package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.subx.general.data.core.api.DataType;
import com.subx.general.data.core.api.qualifier.BasicQualifierComparators;
import com.subx.general.data.core.api.qualifier.QualifierComparator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AggregationQualifierComparators extends BasicQualifierComparators {
	public static final QualifierComparator LIKE = new QualifierComparator("LIKE", Messages.getString("AggregationQualifierComparators.Like"), 2, DataType.String);  //$NON-NLS-1$//$NON-NLS-2$
	public static final QualifierComparator NOT_LIKE = new QualifierComparator("NOT_LIKE", Messages.getString("AggregationQualifierComparators.NotLike"), 2, DataType.String); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifierComparator BETWEEN = new QualifierComparator("BETWEEN", Messages.getString("AggregationQualifierComparators.Between"), 3); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifierComparator NOT_BETWEEN = new QualifierComparator("NOT_BETWEEN", Messages.getString("AggregationQualifierComparators.NotBetween"), 3); //$NON-NLS-1$//$NON-NLS-2$
	public static final QualifierComparator IS_NULL = new QualifierComparator("IS_NULL", Messages.getString("AggregationQualifierComparators.IsNull"), 1); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifierComparator IS_NOT_NULL = new QualifierComparator("IS_NOT_NULL", Messages.getString("AggregationQualifierComparators.IsNotNull"), 1); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * An argument count of -1 marks a variable-length list. getComparatorString folds every
	 * argument after the first into one comma-joined string.
	 */
	public static final QualifierComparator IN = new QualifierComparator("IN", Messages.getString("AggregationQualifierComparators.In"), -1); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifierComparator NOT_IN = new QualifierComparator("NOT_IN", Messages.getString("AggregationQualifierComparators.NotIn"), -1); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Declared after the comparator constants so that they are already set when the constructor
	 * copies them into the list.
	 */
	public static AggregationQualifierComparators INSTANCE = new AggregationQualifierComparators();

	private List<QualifierComparator> allComparators;
	private Map<QualifierComparator, String> formats = new HashMap<>();

	private AggregationQualifierComparators() {
		List<QualifierComparator> myComps = new ArrayList<>();
		myComps.add(IS_NOT_NULL);
		myComps.add(IS_NULL);
		// super is required here, because the overriding getAllComparators would still return a
		// null allComparators. The resulting order is IS_NOT_NULL, IS_NULL, the base comparators,
		// then the six added ones.
		myComps.addAll(super.getAllComparators());
		myComps.addAll(Arrays.asList(LIKE, NOT_LIKE, BETWEEN, NOT_BETWEEN, IN, NOT_IN));

		allComparators = myComps;
		// Instance field initializers run before this body, so formats already exists when this
		// fills it.
		initializeFormatMap();
	}

	private void initializeFormatMap() {
		formats.put(LESS_THAN, "{0} < {1}"); //$NON-NLS-1$
		formats.put(LESS_OR_EQUAL, "{0} <= {1}"); //$NON-NLS-1$
		formats.put(EQUALS, "{0} = {1}"); //$NON-NLS-1$
		formats.put(NOT_EQUALS, "{0} <> {1}"); //$NON-NLS-1$
		formats.put(GREATER_OR_EQUAL, "{0} >= {1}"); //$NON-NLS-1$
		formats.put(GREATER_THAN, "{0} > {1}"); //$NON-NLS-1$
		formats.put(LIKE, "{0} LIKE {1}"); 		//$NON-NLS-1$
		formats.put(NOT_LIKE, "{0} NOT LIKE {1}"); //$NON-NLS-1$
		formats.put(BETWEEN, "{0} BETWEEN {1} AND {2}"); //$NON-NLS-1$
		formats.put(NOT_BETWEEN, "{0} NOT BETWEEN {1} AND {2}"); //$NON-NLS-1$
		formats.put(IS_NULL, "{0} IS NULL"); //$NON-NLS-1$
		formats.put(IS_NOT_NULL, "{0} IS NOT NULL"); //$NON-NLS-1$
		formats.put(IN, "{0} IN ({1})"); //$NON-NLS-1$
		formats.put(NOT_IN, "{0} NOT IN ({1})"); //$NON-NLS-1$
	}

	@Override
	public List<QualifierComparator> getAllComparators() {
		return allComparators;
	}

	/**
	 * Every Comparator constant has a case, so the default branch only reports an unmatched name.
	 */
	public static QualifierComparator map(com.sytalin.aggregation.core.api.qualifier.Comparator c) {
		switch (c) {
		case Between:
			return BETWEEN;
		case NotBetween:
			return NOT_BETWEEN;
		case EqualTo:
			return EQUALS;
		case NotEqualTo:
			return NOT_EQUALS;
		case LessThan:
			return LESS_THAN;
		case LessThanOrEqualTo:
			return LESS_OR_EQUAL;
		case GreaterThan:
			return GREATER_THAN;
		case GreaterThanOrEqualTo:
			return GREATER_OR_EQUAL;
		case In:
			return IN;
		case NotIn:
			return NOT_IN;
		case Like:
			return LIKE;
		case NotLike:
			return NOT_LIKE;
		case IsNotNull:
			return IS_NOT_NULL;
		case IsNull:
			return IS_NULL;
		default:
			throw new IllegalArgumentException(c.name() + " not found"); //$NON-NLS-1$
		}
	}

	/**
	 * Each argument becomes a string before formatting, so MessageFormat does not locale-format
	 * numbers: 1000 stays "1000" rather than "1,000". Index 0 is the left-hand side.
	 */
	public Object[] specialArgumentProcessing(QualifierComparator comparator, Object[] args) {
		String[] strings = new String[args.length];
		for (int ct = 0; ct < args.length; ct++) {
			strings[ct] = processArgument(comparator, ct, args[ct].toString());
		}
		return strings;
	}

	public String processArgument(QualifierComparator comparator, int argIndex, String expr) {
		// The preference is read on every call, so a change takes effect immediately.
		boolean usePermissiveSyntax = XDataNavPreferences.getPreferences().isUseInferredLikeQualifierSyntax();
		// Only the pattern of a LIKE or NOT LIKE term, at index 1, is rewritten.
		if (usePermissiveSyntax && expr != null && argIndex == 1 && (comparator == LIKE || comparator == NOT_LIKE)) {
			// The text counts as quoted when it starts and ends with a single quote. The quotes
			// are stripped for the wildcard check and restored afterwards.
			boolean quoted = expr.matches("'.*'"); //$NON-NLS-1$

			String string = expr;

			if (quoted) {
				string = expr.substring(1, expr.length() - 1);
			}

			// Wrap the pattern in wildcards only when it has no wildcard characters of its own
			if (string.length() > 0 &&
					string.indexOf('%') < 0 &&
					string.indexOf('_') < 0 &&
					(string.indexOf('[') < 0 || string.indexOf(']') < 0)) {
				// MessageFormat turns each doubled quote into one, so 'abc' becomes '%abc%'. An
				// empty pattern, or one holding % or _ or both brackets, such as 'a%' or '[ab]c',
				// is returned unchanged.
				if (quoted) {
					return MessageFormat.format("''%{0}%''", string); //$NON-NLS-1$
				} else {
					return MessageFormat.format("%{0}%", string); //$NON-NLS-1$
				}
			}
		}

		return expr;
	}

	/**
	 * For example, IN with (x, 1, 2) gives "x IN (1, 2)", and BETWEEN with (x, 1, 5) gives "x
	 * BETWEEN 1 AND 5". A fixed-arity comparator must receive exactly its count, left side
	 * included, or a RuntimeException is thrown.
	 */
	public String getComparatorString(QualifierComparator comparator, Object... arguments) {
		String format = formats.get(comparator);

		int args = comparator.getArgumentCount();

		if (args == -1) {
			arguments = new Object[] { arguments[0], //
					Arrays.stream(arguments, 1, arguments.length) //
							.map(Object::toString) //
							.collect(Collectors.joining(", ")) //$NON-NLS-1$
			};
		} else if (arguments.length != args) {
			throw new RuntimeException("Wrong number of arguments.  Expected " + args + " but found " + arguments.length); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return MessageFormat.format(format, specialArgumentProcessing(comparator, arguments));
	}

}
