/*
 * Holds one compile-time flag, cUseSummaryItems, fixed to true.
 */
package com.sytalin.aggregation.core.internal;

public class GlobalSettings {

    public static final boolean cUseSummaryItems = true;

}
