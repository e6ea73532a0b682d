package com.subx.general.core.api.numberformat;

import java.util.Locale;

/** Stand-in for the host's or the maker's com.subx.general.core.api.numberformat.LocaleResolver: only what the plug-ins call. */
public class LocaleResolver {

	public static Locale unassessedSystemDefault() {
		return Locale.getDefault();
	}

	public static Locale unassessedFormatDefault() {
		return Locale.getDefault(Locale.Category.FORMAT);
	}
}
