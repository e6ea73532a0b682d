/*
 * Defines the preferences for data navigation as getter and setter pairs: limits on enumerated and
 * unique values, qualifier syntax, creating with all rows, live preview, automatic field
 * rendezvous and the default update behavior.
 */
package com.sytalin.aggregation.core.api;

import com.sytalin.aggregation.core.api.matrix.UpdateBehavior;
import com.sytalin.aggregation.core.iapi.DataNavPreferences;
import com.subx.general.core.api.preferences.IPreferencesGroup;

public interface XDataNavPreferences extends IPreferencesGroup {

    /**
     * Returns the instance supplied by DataNavPreferences.getPreferencesImpl.
     */
    static XDataNavPreferences getPreferences() {
        return DataNavPreferences.getPreferencesImpl();
    }

    int getEnumeratedValuesLimit();

    void setEnumeratedValuesLimit(int limit);

    boolean isUseInferredLikeQualifierSyntax();

    void setUseInferredLikeQualifierSyntax(boolean useInferredLikeQualifierSyntax);

    int getUniqueItemsLimit();

    void setUniqueItemsLimit(int limit);

    boolean isCreateWithAllRows();

    void setCreateWithAllRows(boolean createWithAllRows);

    boolean isLivePreviewOn();

    void setLivePreviewOn(boolean livePreviewOn);

    Boolean getAutoRendezvousOnFields();

    void setAutoRendezvousOnFields(Boolean autoRendezvousOnFields);
    
    UpdateBehavior getDefaultUpdateBehavior();
    
    void setDefaultUpdateBehavior(UpdateBehavior updateBehavior);
}
