package com.sytalin.aggregation.core.internal;

import com.subx.framework.FrameworkResourceBundle;

import java.util.MissingResourceException;

/**
 * Message bundle access for the aggregation core plugin.  Layers cleanly
 * over FrameworkResourceBundle and adds handling for missing messages if none
 * exist.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.sytalin.aggregation.core.internal.messages";

    private static final FrameworkResourceBundle RESOURCE_BUNDLE = new FrameworkResourceBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Never throws for an unknown key; a missing "foo" comes back as "!foo!", so gaps show up in
     * the UI.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // The leading char joins with the String, so this is string concatenation, not char
            // arithmetic.
            return '!' + key + '!';
        }
    }

}
