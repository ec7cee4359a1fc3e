package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /** @return the stored player type, STREAM when none is stored */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, for example after a constant is renamed.
        return PlayerType.valueOf(name);
    }
}
