/*
 * Looks up localized strings for the summarizer package from a framework resource bundle. If a key
 * is missing, it returns the key wrapped in exclamation marks instead of throwing.
 */
package com.sytalin.aggregation.core.api.summarizer;

import com.subx.framework.FrameworkResourceBundle;

import java.util.MissingResourceException;

public class Messages 
	{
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
			// For example, a missing key "Foo" yields "!Foo!".
			return new StringBuilder(String.valueOf('!')).append(key).append('!').toString();
			}
		}
		
	private static final String BUNDLE_NAME = "com.sytalin.aggregation.core.api.summarizer.messages";
	private static final FrameworkResourceBundle RESOURCE_BUNDLE =
		new FrameworkResourceBundle(BUNDLE_NAME);
	}
