/*
 * Reads the chosen player type from the default shared preferences. Nothing here writes it;
 * PLAYER_TYPE is package-visible so other code can use the same key.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences
{
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context _context)
    {
        // Enum valueOf throws IllegalArgumentException when the stored text is not exactly a
        // PlayerType name, so whatever writes this key must store name().
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(_context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
