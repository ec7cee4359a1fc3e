// Stand-in: ads are not rebuilt; this stand-in shows no ad.
package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader: the ad area stays empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Context context, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
