/*
 * Static lookup of localized strings from the package's messages bundle, used for grant labels and
 * date-part labels.
 */
package com.sytalin.aggregation.core.api;

import com.subx.framework.FrameworkResourceBundle;

import java.util.MissingResourceException;

public class Messages
{
	private static final String BUNDLE_NAME = "com.sytalin.aggregation.core.api.messages"; //$NON-NLS-1$

	private static final FrameworkResourceBundle RESOURCE_BUNDLE = new FrameworkResourceBundle( BUNDLE_NAME );

	/**
	 * Private constructor, so the class is used only through its static method.
	 */
	private Messages()
	{
	}

	/**
	 * Get messages from Messages Bundle.
	 * 
	 * @param pKey
	 *            message key
	 */
	public static String getString( final String pKey )
	{
		try
		{
			return RESOURCE_BUNDLE.getString( pKey );
		}
		catch ( final MissingResourceException pExc )
		{
			// A missing key returns the key wrapped in exclamation marks instead of throwing. For
			// example, "Foo" becomes "!Foo!", so an absent translation stays visible in the text.
			return '!' + pKey + '!';
		}
	}
}
