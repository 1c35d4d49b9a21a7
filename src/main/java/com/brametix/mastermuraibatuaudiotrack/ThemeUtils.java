package com.brametix.mastermuraibatuaudiotrack;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colour and theme look-ups for the toolbar theme and the player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, 0 when unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});

        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (e.g. a style) a theme attribute refers to, 0 when unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});

        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context's theme with the style themeRes laid over it. */
    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** baseColor with the alpha of the themed context's secondary text colour. */
    public static int getSecondaryTextColor(Context themed, int baseColor) {
        return getAttrColor(themed, android.R.attr.textColorSecondary) & 0xFF000000 | baseColor & 0xFFFFFF;
    }
}
