/*
 * Looks up localized strings in the SQL messages bundle through one shared bundle instance, and
 * never throws for a missing key.
 */
package com.sytalin.aggregation.core.internal.sql;

import com.subx.framework.FrameworkResourceBundle;

import java.util.MissingResourceException;

public class Messages
{
	private static final String BUNDLE_NAME = "com.sytalin.aggregation.core.internal.sql.messages";

	private static final FrameworkResourceBundle RESOURCE_BUNDLE = new FrameworkResourceBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key comes back marked instead of failing; for key Foo the result is !Foo!.
			return '!' + key + '!';
		}
	}
}
