package com.sytalin.aggregation.ui.internal.sql;

import com.subx.framework.FrameworkResourceBundle;

import java.util.MissingResourceException;

/**
 * This class is responsible for loading messages from the messages.properties
 * that are present in this package.
 */
public class Messages
{
	private static final String BUNDLE_NAME = "com.sytalin.aggregation.ui.internal.sql.messages"; //$NON-NLS-1$

	private static final FrameworkResourceBundle RESOURCE_BUNDLE = new FrameworkResourceBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	/**
	 * Gets a string for the given key from the resource bundle.
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields the key between exclamation marks instead of an exception, so
			// "Title" shows as "!Title!" and the gap is visible.
			return '!' + key + '!';
		}
	}
}
