package com.brametix.mastermuraibatuaudiotrack;

import android.content.Context;

/**
 * The player settings, stored in the "PodcastPreferences" shared preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
