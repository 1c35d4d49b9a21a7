package com.brametix.mastermuraibatuaudiotrack;

import android.content.Context;

/**
 * The app's name, shared when there is nothing else to share.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label. */
    public static int getDefaultTextId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int textId) {
        return context.getString(textId);
    }
}
