/*
 * Holds the data import preferences: several limits, a like-syntax flag, an all-rows flag, live
 * preview, the default update behavior and an optional auto-rendezvous setting. readPreferences
 * loads each value from the backing IPreferences with a default, and writePreferences stores them
 * under the same keys. getKeys describes those keys and their value types. getPreferencesImpl
 * hands out either one shared instance or a new one, depending on whether the provider allows
 * caching.
 */
package com.sytalin.aggregation.core.iapi;

import com.sytalin.aggregation.core.api.XDataNavPreferences;
import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.subx.general.core.api.preferences.AbstractPreferencesGroup;
import com.subx.general.core.api.preferences.IPreferences;
import com.subx.general.core.api.preferences.PreferenceKey;
import com.subx.general.core.api.preferences.PreferencesProvider;
import com.subx.general.core.iapi.SystemPropertyUtilities;

import java.util.ArrayList;
import java.util.List;

public class DataNavPreferences extends AbstractPreferencesGroup implements XDataNavPreferences
{
   /**
    * When caching is not allowed, every call builds a new instance, so no values carry over
    * between callers; otherwise the single instance is created on first use.
    */
   public static DataNavPreferences getPreferencesImpl()
   {
      if (!PreferencesProvider.canCacheValues())
      {
          return new DataNavPreferences();
      }
      if (sInstance == null)
      {
         sInstance = new DataNavPreferences();
      }
      return sInstance;
   }

   private static DataNavPreferences sInstance;

   private static final String sEnumeratedValuesLimitKey = "datanav.EnumeratedValuesLimit";
   private static final String sUniqueItemsLimitKey = "datanav.UniqueItemsLimit";
   private static final String PREVIEW_ROW_LIMIT_KEY = "datanav.PreviewRowLimit";
   private static final String sInferredLikeSyntaxKey = "datanav.InferredLikeSyntax";
   private static final String ALL_ROWS_PREFERENCE_KEY = "datanav.CreateWithAllRows";
   private static final String AUTO_RENDEZVOUS_PREFERENCE_KEY = "datanav.autoRendezvousOnFields";
   private static final String LIVE_PREVIEW_ON = "dataimport.livePreviewOn";
   private static final String DEFAULT_UPDATE_BEHAVIOR_KEY = "dataimport.defaultUpdateBehavior";

   /**
    * These defaults are read once when the class loads, from system properties, falling back to
    * 400, 100000 and true.
    */
   private static int sEnumeratedValuesDefaultLimit = SystemPropertyUtilities.getIntProperty("sytalin.dataimport.EnumeratedValuesDefaultLimit", 400);
   private static int sUniqueItemsDefaultLimit = SystemPropertyUtilities.getIntProperty("sytalin.dataimport.UniqueItemsDefaultLimit", 100000);
   private static boolean sInferredLikeSyntaxDefault = SystemPropertyUtilities.getBooleanProperty("sytalin.dataimport.InferredLikeSyntaxDefault", true);

   private int enumeratedValuesLimit;
   private int uniqueItemsLimit;
   private int previewRowLimit;
   private boolean useInferredLikeSyntax;
   private boolean createWithAllRows;
   private Boolean autoRendezvousOnFields;
   /**
    * Starts true, which matches the default used when the key is absent.
    */
   private boolean livePreviewOn = true;
   private UpdateBehavior defaultUpdateBehavior;

   public DataNavPreferences()
   {
      this(PreferencesProvider.instance().getUserPreferences());
   }

   public DataNavPreferences(IPreferences preferences)
   {
      super("Data Import", preferences);
   }

   /**
    * The update behavior is stored by enum name, so the stored text must equal a constant name or
    * valueOf throws IllegalArgumentException. The auto-rendezvous field is set only when its key
    * exists, and Boolean.valueOf gives true only for "true", ignoring case.
    */
   protected void readPreferences()
   {
      enumeratedValuesLimit = prefs.getInt(sEnumeratedValuesLimitKey, sEnumeratedValuesDefaultLimit);
      uniqueItemsLimit = prefs.getInt(sUniqueItemsLimitKey, sUniqueItemsDefaultLimit);
      previewRowLimit = prefs.getInt(PREVIEW_ROW_LIMIT_KEY, 50);
      useInferredLikeSyntax = prefs.getBoolean(sInferredLikeSyntaxKey, sInferredLikeSyntaxDefault);
      createWithAllRows = prefs.getBoolean(ALL_ROWS_PREFERENCE_KEY, true);
      livePreviewOn = prefs.getBoolean(LIVE_PREVIEW_ON, true);
      defaultUpdateBehavior = UpdateBehavior.valueOf(prefs.get(DEFAULT_UPDATE_BEHAVIOR_KEY, UpdateBehavior.REMOVE_ITEMS.name()));

      final String autoRendezvousValue = prefs.get(AUTO_RENDEZVOUS_PREFERENCE_KEY, null);
      if (autoRendezvousValue != null) {
        autoRendezvousOnFields = Boolean.valueOf(autoRendezvousValue);
      }
   }

   /**
    * The update behavior must be non-null here because its name() is written.
    */
   protected void writePreferences()
   {
      prefs.putInt(sEnumeratedValuesLimitKey, enumeratedValuesLimit);
      prefs.putInt(sUniqueItemsLimitKey, uniqueItemsLimit);
      prefs.putInt(PREVIEW_ROW_LIMIT_KEY, previewRowLimit);
      prefs.putBoolean(sInferredLikeSyntaxKey, useInferredLikeSyntax);
      prefs.putBoolean(ALL_ROWS_PREFERENCE_KEY, createWithAllRows);
      prefs.putBoolean(LIVE_PREVIEW_ON, livePreviewOn);
      prefs.put(DEFAULT_UPDATE_BEHAVIOR_KEY, defaultUpdateBehavior.name());

      // A null setting removes the key, so the next read leaves the field at null and the
      // three-way unset state survives a round trip.
      if (autoRendezvousOnFields != null) {
        prefs.put(AUTO_RENDEZVOUS_PREFERENCE_KEY, autoRendezvousOnFields.toString());
      } else {
        prefs.remove(AUTO_RENDEZVOUS_PREFERENCE_KEY);
      }
   }

   /**
    * Lists eight keys; only three carry a description message. The auto-rendezvous key is typed
    * STRING, matching how it is stored with put and get.
    */
   public List<PreferenceKey> getKeys()
   {
      final List<PreferenceKey> keys = new ArrayList<>();
      keys.add(new PreferenceKey(sEnumeratedValuesLimitKey, PreferenceKey.ValueType.INT, Messages.getString("DataNavPreferences.EnumeratedValuesDescription")));
      keys.add(new PreferenceKey(sUniqueItemsLimitKey, PreferenceKey.ValueType.INT, Messages.getString("DataNavPreferences.UniqueValuesDescription")));
      keys.add(new PreferenceKey(PREVIEW_ROW_LIMIT_KEY, PreferenceKey.ValueType.INT));
      keys.add(new PreferenceKey(sInferredLikeSyntaxKey, PreferenceKey.ValueType.BOOLEAN, Messages.getString("DataNavPreferences.UseInferredLikeSyntax")));
      keys.add(new PreferenceKey(ALL_ROWS_PREFERENCE_KEY, PreferenceKey.ValueType.BOOLEAN));
      keys.add(new PreferenceKey(AUTO_RENDEZVOUS_PREFERENCE_KEY, PreferenceKey.ValueType.STRING));
      keys.add(new PreferenceKey(LIVE_PREVIEW_ON, PreferenceKey.ValueType.BOOLEAN));
      keys.add(new PreferenceKey(DEFAULT_UPDATE_BEHAVIOR_KEY, PreferenceKey.ValueType.STRING));
      return keys;
   }

   @Override
   public int getEnumeratedValuesLimit()
   {
      return enumeratedValuesLimit;
   }

   @Override
   public boolean isUseInferredLikeQualifierSyntax()
   {
      return useInferredLikeSyntax;
   }

   @Override
   public int getUniqueItemsLimit()
   {
      return uniqueItemsLimit;
   }

   @Override
   public void setUniqueItemsLimit(final int limit)
   {
      // Values below 1 are ignored, while setEnumeratedValuesLimit below also accepts 0:
      // setUniqueItemsLimit(0) keeps the old value, and setEnumeratedValuesLimit(0) stores 0.
      if (limit > 0) {
         uniqueItemsLimit = limit;
      }
   }

   @Override
   public void setEnumeratedValuesLimit(final int limit)
   {
      if (limit >= 0) {
         enumeratedValuesLimit = limit;
      }
   }

   @Override
   public void setUseInferredLikeQualifierSyntax(final boolean use)
   {
      useInferredLikeSyntax = use;
   }

    @Override
    public boolean isCreateWithAllRows() {
        return createWithAllRows;
    }

    @Override
    public void setCreateWithAllRows(final boolean initWithAllRows) {
        this.createWithAllRows = initWithAllRows;
    }

  @Override
  public boolean isLivePreviewOn() {
    return livePreviewOn;
  }

  @Override
  public void setLivePreviewOn(final boolean livePreviewOn) {
    this.livePreviewOn = livePreviewOn;
  }

  @Override
  public Boolean getAutoRendezvousOnFields() {
    return autoRendezvousOnFields;
  }

  @Override
  public void setAutoRendezvousOnFields(final Boolean autoRendezvousOnFields) {
    this.autoRendezvousOnFields = autoRendezvousOnFields;
  }

  @Override
  public UpdateBehavior getDefaultUpdateBehavior() {
    return defaultUpdateBehavior;
  }

  @Override
  public void setDefaultUpdateBehavior(UpdateBehavior defaultBehavior) {
    this.defaultUpdateBehavior = defaultBehavior;
  }

}
