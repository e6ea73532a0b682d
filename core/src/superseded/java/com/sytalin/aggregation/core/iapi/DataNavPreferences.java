/*
 * Keeps three DataNav settings in memory and maps them to java.util.prefs keys: the enumerated
 * values limit, the unique items limit, and whether inferred LIKE syntax is used. readPreferences
 * loads them, and writePreferences stores the current values back. The setters change only the
 * in-memory fields, so a change reaches the store only when writePreferences runs.
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.subx.general.core.api.preferences.AbstractPreferences;

import java.util.prefs.Preferences;

public class DataNavPreferences extends AbstractPreferences implements XDataNavPreferences
{
	private static String sEnumeratedValuesLimitKey = "datanav.EnumeratedValuesLimit";
	private static String sUniqueItemsLimitKey = "datanav.UniqueItemsLimit";
	private static String sInferredLikeSyntaxKey = "datanav.InferredLikeSyntax";

	private int enumeratedValuesLimit;
	private int uniqueItemsLimit;
	private boolean useInferredLikeSyntax;

	/**
	 * The node passed to the superclass is the one read and written below through the inherited
	 * prefs field.
	 */
	public DataNavPreferences( Preferences prefs )
	{
		super(prefs);
	}

	/**
	 * The defaults of 400, 100000 and true apply when a key is absent or its stored value cannot
	 * be read as the requested type.
	 */
	protected void readPreferences()
	{
		enumeratedValuesLimit = prefs.getInt(sEnumeratedValuesLimitKey, 400);
		uniqueItemsLimit = prefs.getInt(sUniqueItemsLimitKey, 100000);
		useInferredLikeSyntax = prefs.getBoolean(sInferredLikeSyntaxKey, true);
	}

	protected void writePreferences()
	{
		prefs.putInt(sEnumeratedValuesLimitKey, enumeratedValuesLimit);
		prefs.putInt(sUniqueItemsLimitKey, uniqueItemsLimit);
		prefs.putBoolean(sInferredLikeSyntaxKey, useInferredLikeSyntax);
	}

	public int getEnumeratedValuesLimit()
	{
		return enumeratedValuesLimit;
	}

	public boolean isUseInferredLikeQualifierSyntax()
	{
		return useInferredLikeSyntax;
	}

	public int getUniqueItemsLimit()
	{
		return uniqueItemsLimit;
	}

	public void setUniqueItemsLimit( int limit)
	{
		this.uniqueItemsLimit = limit;
	}

	public void setEnumeratedValuesLimit( int limit)
	{
		this.enumeratedValuesLimit = limit;
	}

	public void setUseInferredLikeQualifierSyntax( boolean use)
	{
		this.useInferredLikeSyntax = use;
	}

}
