/*
 * Maps the stored text size preference to float sizes for four text roles. Each getter reads
 * PreferenceUtils.getTextSize on every call and returns a value 2 larger when the setting is 1.
 */
package com.talderex.group.utils;

import android.content.Context;

public class TextSizeHelper {
    // a text size setting of 1 selects the larger font
    public static float getBigTitleSize(Context context) {
        // Any other value, including 0 or negatives, takes the default; for example, setting 1
        // gives 22 here, anything else 20.
        switch (PreferenceUtils.getTextSize(context)) {
            case 1:
                return 22;
            default:
                return 20;
        }
    }

    public static float getItemTitleSize(Context context) {
        switch (PreferenceUtils.getTextSize(context)) {
            case 1:
                return 18;
            default:
                return 16;
        }
    }

    public static float getItemContentSize(Context context) {
        switch (PreferenceUtils.getTextSize(context)) {
            case 1:
                return 16;
            default:
                return 14;
        }
    }

    public static float getTipsSize(Context context) {
        switch (PreferenceUtils.getTextSize(context)) {
            case 1:
                return 14;
            default:
                return 12;
        }
    }
}
