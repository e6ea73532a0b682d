package com.subx.general.core.api.numberformat;

import com.subx.general.core.api.xml.IXMLable;
import com.subx.general.core.api.xml.InvalidTagException;
import com.subx.general.core.api.xml.XMLTag;
import com.subx.general.core.iapi.xml.XMLStringTag;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Stand-in for the host's or the maker's com.subx.general.core.api.numberformat.XStandardNumberFormat: only what the plug-ins call; written to XML as its pattern and locale. */
public class XStandardNumberFormat implements INumberFormat.Single, IHasNumericFormat.Single, IXMLable {

	public static final Factory cFactory = new Factory();
	private static final XMLTag cPatternTag = new XMLStringTag("pattern");
	private static final XMLTag cLocaleTag = new XMLStringTag("locale");

	private String pattern;
	private Locale locale;

	private XStandardNumberFormat() {
	}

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
	public List<XMLTag> getXMLTags() {
		return List.of(cPatternTag, cLocaleTag);
	}

	@Override
	public Object getXMLTagValue(XMLTag tag) {
		if (tag == cPatternTag)
			return pattern;
		if (tag == cLocaleTag)
			return locale.toLanguageTag();
		throw new InvalidTagException(this, tag);
	}

	@Override
	public void setXMLTagValue(XMLTag tag, Object value) {
		if (tag == cPatternTag)
			pattern = (String) value;
		else if (tag == cLocaleTag)
			locale = Locale.forLanguageTag((String) value);
		else
			throw new InvalidTagException(this, tag);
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
