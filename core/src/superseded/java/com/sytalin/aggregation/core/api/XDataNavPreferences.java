/*
 * Preferences for a limit on enumerated values, a limit on unique items and a flag for inferred
 * LIKE qualifier syntax, stored through java.util.prefs. The factory wraps a Preferences node in a
 * DataNavPreferences. It also builds one shared instance over the user preferences the first time
 * that instance is requested.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.iapi.DataNavPreferences;
import com.subx.general.core.api.preferences.IPreferences;
import com.subx.general.core.iapi.preferences.SubxPreferences;

import java.util.prefs.Preferences;

public interface XDataNavPreferences extends IPreferences
{
    public final static Factory cFactory = new Factory();

    public static class Factory extends IPreferences.Factory
    {
        /**
         * Cached shared instance, which stays null until getPreferences first runs.
         */
        private static XDataNavPreferences sInstance = null;

        @Override
        public XDataNavPreferences create( Preferences prefs )
        {
            // Returns a new wrapper on each call; only getPreferences reuses one.
            return new DataNavPreferences( prefs );
        }

        public XDataNavPreferences getPreferences()
        {
            if ( sInstance == null )
            {
                sInstance = create( SubxPreferences.instance().getUserPreferences() );
            }
            return sInstance;
        }
    }

    int getEnumeratedValuesLimit();

    void setEnumeratedValuesLimit( int limit );

    boolean isUseInferredLikeQualifierSyntax();

    void setUseInferredLikeQualifierSyntax( boolean use );

    int getUniqueItemsLimit();

    void setUniqueItemsLimit( int limit );
}
