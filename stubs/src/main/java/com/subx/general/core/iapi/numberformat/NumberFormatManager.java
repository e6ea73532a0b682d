package com.subx.general.core.iapi.numberformat;

/** Stand-in for the maker's NumberFormatManager (com.subx.general.core.iapi.numberformat): the default formats of a locale. */

import com.subx.general.core.api.numberformat.XStandardNumberFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NumberFormatManager {
	private static final NumberFormatManager sInstance = new NumberFormatManager();

	public static NumberFormatManager getInstance() {
		return sInstance;
	}

	public XStandardNumberFormat getAccountingStyle(Locale locale) {
		return XStandardNumberFormat.cFactory.getNumberFormat("#,##0.00;(#,##0.00)", locale);
	}

	public XStandardNumberFormat getDefaultDateFormat(Locale locale) {
		return XStandardNumberFormat.cFactory.getNumberFormat(pattern(DateFormat.getDateInstance(DateFormat.SHORT, locale)), locale);
	}

	public XStandardNumberFormat getDefaultDateTimeFormat(Locale locale) {
		return XStandardNumberFormat.cFactory.getNumberFormat(
				pattern(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)), locale);
	}

	private static String pattern(DateFormat format) {
		return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "yyyy-MM-dd";
	}
}
