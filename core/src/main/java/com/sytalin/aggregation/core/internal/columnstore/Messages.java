/*
 * Looks up localized strings in a framework resource bundle, and returns the key itself when the
 * bundle has no entry for it.
 */
package com.sytalin.aggregation.core.internal.columnstore;

import com.subx.framework.FrameworkResourceBundle;

import java.util.MissingResourceException;

public class Messages {
	
	private Messages() {
	}
	
	private static final String BUNDLE_NAME = "com.sytalin.aggregation.core.internal.columnstore.messages"; //$NON-NLS-1$
	
	private static final FrameworkResourceBundle RESOURCE_BUNDLE = new FrameworkResourceBundle(BUNDLE_NAME);
	
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back as "!key!", for example "!BinQuantizer_Label!", so the gap
			// shows up in the text instead of throwing MissingResourceException.
			return '!' + key + '!';
		}
	}
}
