package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's content view, sets up the action bar (with Up
 * only when a parent screen is reachable), hands the theme's colours to the subclass and asks it
 * once, after the first start, to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Created with the activity, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Kept per instance: a restarted screen does not post again, but a recreated screen is a new
     * instance and does.
     */
    private boolean delayedAdLoadPosted;

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /** The class names of the screens that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Receives the toolbar colour and the status bar colour, -1 for one the theme lacks. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int statusBarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Null when the theme gives no action bar; then neither Up nor hiding applies.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up shows only when a parent screen exists; see ParentChecker.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so the views it inflates there exist.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // Posted rather than called, so the ad load runs after onStart and the rest of the
            // current main-thread work have returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /** Called once, after the first start has finished. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar the window title takes the text instead.
            setTitle(resId);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen and returns to whatever is below it in the back stack; no parent
        // screen is started.
        finish();
        return true;
    }

    /**
     * Ends a subclass's menu creation. The base adds no items of its own, so the menu is shown as
     * the subclass built it, whatever the flag.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ignored) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether any of a screen's parent screens is part of the app.
     */
    public static class ParentChecker {

        /**
         * @param variant the caller's screen variant; the parent names do not depend on it
         * @return true when a class named in the activity's getParentClassNamesArray() exists
         */
        public boolean isReachable(Context context, String variant) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }

            // An empty array gives false.
            for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                try {
                    // The first name that loads ends the search with true; loading also
                    // initializes that class.
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app; try the next one
                }
            }
            return false;
        }
    }
}
