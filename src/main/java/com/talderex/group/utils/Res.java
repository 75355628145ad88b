package com.talderex.group.utils;

import com.talderex.group.GroupApplication;

/**
 * Reads resources through the application context, for code that has no Context at hand.
 */
public final class Res {

    private Res() {}

    public static int getColor(int resId) {
        return GroupApplication.getGroupApplication().getResources().getColor(resId);
    }
}
