package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** @return the resource id the theme attribute points to, or 0 when the theme lacks it */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Passing true follows attribute references through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** @return the colorPrimary of the given theme or style, 0 when it has none */
    public static int getThemeColor(Context context, int themeResId) {
        // The one-element attribute array makes index 0 below colorPrimary.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});

        try {
            // The colour is read before the finally block recycles the array.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** @return black for a light colour, white for a dark one */
    public static int getContrastColor(int color) {
        // The weighted sum runs from 0 to 1. Pure red gives 0.299, so it gets white; yellow gives
        // 0.886, so it gets black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** @return the half-and-half mix of the two colours, alpha included */
    public static int blendColor(int color1, int color2) {
        // Each channel's half rounds down, e.g. red 255 and 0 give 127.
        return Color.argb((Color.alpha(color1) + Color.alpha(color2)) / 2,
                (Color.red(color1) + Color.red(color2)) / 2,
                (Color.green(color1) + Color.green(color2)) / 2,
                (Color.blue(color1) + Color.blue(color2)) / 2);
    }

    /** @return the colour the theme attribute gives, or -1 when the theme lacks it */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});

        try {
            // -1 is also opaque white (0xFFFFFFFF), so a white colour cannot be told from a
            // missing attribute.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }
}
