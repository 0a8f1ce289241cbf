/*
 * Static reader for the podcast player setting.
 */
package com.mivorio.dev546104.app960205;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored string that is not a PlayerType
        // name, so the value must be written with name().
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
