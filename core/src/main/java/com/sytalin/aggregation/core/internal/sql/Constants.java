/*
 * Holds the localized label for an empty item, read once at class load.
 */
package com.sytalin.aggregation.core.internal.sql;

public class Constants
{
	public static String cEmptyItemName = Messages.getString("Constants_EmptyItemName"); //$NON-NLS-1$
}
