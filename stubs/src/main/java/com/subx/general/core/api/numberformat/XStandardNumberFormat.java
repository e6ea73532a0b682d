package com.subx.general.core.api.numberformat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/** Stand-in for the host's or the maker's com.subx.general.core.api.numberformat.XStandardNumberFormat: only what the plug-ins call. */
public class XStandardNumberFormat implements INumberFormat.Single, IHasNumericFormat.Single {

	public static final Factory cFactory = new Factory();

	private final String pattern;
	private final Locale locale;

	private XStandardNumberFormat(String pattern, Locale locale) {
		this.pattern = pattern;
		this.locale = locale;
	}

	private DecimalFormat toDecimalFormat() {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
	}

	@Override
	public String format(double value) {
		return toDecimalFormat().format(value);
	}

	@Override
	public int getDecimalPlaces() {
		return toDecimalFormat().getMaximumFractionDigits();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof XStandardNumberFormat && pattern.equals(((XStandardNumberFormat) other).pattern)
				&& locale.equals(((XStandardNumberFormat) other).locale);
	}

	@Override
	public int hashCode() {
		return Objects.hash(pattern, locale);
	}

	@Override
	public String toString() {
		return pattern;
	}

	public static class Factory {

		public XStandardNumberFormat getNumberFormat(String pattern, Locale locale) {
			return new XStandardNumberFormat(pattern, locale);
		}

		public XStandardNumberFormat getDefaultFormat(Locale locale) {
			return new XStandardNumberFormat(((DecimalFormat) NumberFormat.getNumberInstance(locale)).toPattern(), locale);
		}
	}
}
