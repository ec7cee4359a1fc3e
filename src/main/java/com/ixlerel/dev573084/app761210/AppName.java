package com.ixlerel.dev573084.app761210;

import android.content.Context;

/**
 * The app's name, from its label in the manifest.
 */
public final class AppName {

    private AppName() {
    }

    /** @return the resource id of the app's label, 0 when the label is not a resource */
    public static int getResId(Context context) {
        // 0 when the label is given as plain text rather than a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /** @return the app's name, read from resId when it is a resource */
    public static String get(Context context, int resId) {
        if (resId > 0) {
            return context.getString(resId);
        }
        // Covers a label given as plain text.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
