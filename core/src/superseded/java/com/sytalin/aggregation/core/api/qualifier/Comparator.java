package com.sytalin.aggregation.core.api.qualifier;

import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.subx.general.core.iapi.Printf;
import com.subx.general.core.iapi.util.StringUtilities;
import com.subx.general.data.core.api.DataType;

import java.util.Arrays;

/**
 * Comparator defines various types of comparison operators/operation. Ex: <,
 * <=, etc...
 */
public enum Comparator {
  LessThan(2, "{0} < {1}"),
  LessThanOrEqualTo(2, "{0} <= {1}"),
  EqualTo(2, "{0} = {1}"),
  NotEqualTo(2, "{0} <> {1}"),
  GreaterThanOrEqualTo(2, "{0} >= {1}"),
  GreaterThan(2, "{0} > {1}"),
  Like(2, "{0} LIKE {1}", DataType.String),     // LIKE operator usable only for strings.
  NotLike(2, "{0} NOT LIKE {1}", DataType.String), // NOT LIKE too
  Between(3, "{0} BETWEEN {1} AND {2}"),
  NotBetween(3, "{0} NOT BETWEEN {1} AND {2}"),
  IsNull(1, "{0} IS NULL"),
  IsNotNull(1, "{0} IS NOT NULL"),
  /**
   * -1 marks a variable argument count; the first argument is the field and the rest become the IN
   * list.
   */
  In(-1, "{0} IN ({1})"),                       // In and Not In may have infinite arguments.
  NotIn(-1, "{0} NOT IN ({1})");

  int args;

  String format;

  DataType argType;

  /**
   * Passing a null argType means any data type is accepted.
   */
  private Comparator(int args, String format) {
    // -1 means infinite arguments.
    this(args, format, null);
  }

  private Comparator(int args, String format, DataType argType) {
    this.args = args;
    this.format = format;
    this.argType = argType;
  }

  /**
   * @return Number of arguments that the comparator must have, -1 means can be
   *         any number.
   */
  public int getArgCount() {
    return args;
  }

  /**
   * @return The type expected by the comparator
   */
  public DataType getArgType() {
    return argType;
  }

  public String getComparatorString(Object... arguments) {
    // Variable-count comparators fold arguments 1..n into one comma-separated argument, e.g. ("x",
    // 1, 2) gives "x IN (1, 2)". At least one argument is required, or arguments[0] throws.
    if (args == -1) {
      arguments = new Object[] {arguments[0],
          StringUtilities.join(Arrays.asList(arguments).subList(1,
              arguments.length), ", ")};
    } else if (arguments.length != args) {
      throw new RuntimeException("Wrong number of arguments.  Expected " + args
          + " but found " + arguments.length);
    }

    return Printf.format(format, specialArgumentProcessing(arguments));
  }

  // This method allows for special handling of certain arguments based on the
  // type of comparator being used.
  public String[] specialArgumentProcessing(Object[] args) {
    String[] strings = new String[args.length];

    // Each argument is converted with toString(), so a null argument throws.
    for (int ct = 0; ct < args.length; ct++)
      strings[ct] = processArgument(ct, args[ct].toString());

    return strings;
  }

  public String processArgument(int argIndex, String expr) {
    // The preference is read on every call, so a change takes effect without rebuilding
    // comparators.
    boolean usePermissiveSyntax = XDataNavPreferences.cFactory
        .getPreferences().isUseInferredLikeQualifierSyntax();

    if (!usePermissiveSyntax)
      return expr;

    // Only the pattern argument (index 1) of Like and NotLike is rewritten.
    if (expr == null || argIndex != 1 || this != Like && this != NotLike)
      return expr;

    // A value wrapped in single quotes is unwrapped, padded, then re-quoted.
    boolean quoted = expr.startsWith("'") && expr.endsWith("'");
    String string = (quoted) ? expr.substring(1, expr.length() - 1) : expr;

    // Empty values and values that already contain % or _ wildcards are left as written.
    if (string.length() <= 0 || string.indexOf('%') >= 0
        || string.indexOf('_') >= 0)
      return expr;

    // A value holding both [ and ] is treated as a character-class pattern and left alone.
    if (string.indexOf('[') >= 0 && string.indexOf(']') >= 0)
      return expr;

    // Wraps the value in % on both sides, e.g. abc gives %abc% and 'abc' gives '%abc%'.
    if (quoted)
      return Printf.format("''%{0}%''", new Object[] {string});
    else
      return Printf.format("%{0}%", new Object[] {string});
  }

  /**
   * <ul>
   * <li>LessThan - GreaterThanOrEqualTo</li>
   * <li>LessThanOrEqualTo - GreaterThan</li>
   * <li>EqualTo - NotEqualTo</li>
   * <li>NotEqualTo - EqualTo</li>
   * <li>GreaterThanOrEqualTo - LessThan</li>
   * <li>GreaterThan - LessThanOrEqualTo</li>
   * <li>Like - NotLike</li>
   * <li>NotLike - Like</li>
   * <li>Between - NotBetween</li>
   * <li>NotBetween - Between</li>
   * <li>IsNull - IsNotNull</li>
   * <li>IsNotNull - IsNull</li>
   * <li>In - NotIn</li>
   * <li>NotIn - In</li>
   * </ul>
   *
   * @return the negation of a comparator
   */
  public Comparator negate() {
    // Each pair maps back to itself, so negate().negate() returns the original comparator.
    switch (this) {
      //@formatter:off
    case LessThan: return GreaterThanOrEqualTo;
    case LessThanOrEqualTo: return GreaterThan;
    case EqualTo: return NotEqualTo;
    case NotEqualTo: return EqualTo;
    case GreaterThanOrEqualTo: return LessThan;
    case GreaterThan: return LessThanOrEqualTo;
    case Like: return NotLike;
    case NotLike: return Like;
    case Between: return NotBetween;
    case NotBetween: return Between;
    case IsNull: return IsNotNull;
    case IsNotNull: return IsNull;
    case In: return NotIn;
    case NotIn: return In;
      //@formatter:on
    default:
      // Reached only by a constant that has no case above; a new constant needs its own case.
      throw new IllegalStateException("Could not negate " + this);
    }
  }
}
