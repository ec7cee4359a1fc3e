package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts that adapt to wide screens.
 */
public final class DisplayUtils {
    private static final int WIDE_SCREEN_DP = 600;

    /**
     * Static helpers only, so it is never instantiated.
     */
    private DisplayUtils() {
    }

    /** @return true in landscape and on screens at least 600dp wide both ways */
    public static boolean shouldAdaptColumns(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // smallestScreenWidthDp is the shorter side, so this test gives the same answer in either
        // orientation.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE
                || config.smallestScreenWidthDp >= WIDE_SCREEN_DP;
    }

    /**
     * @return the screen's width in pixels when held upright (its shorter side), so a view wider
     * than that, as in landscape, gets more columns
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080x1920 screen gives 1080 whether held upright or turned.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
