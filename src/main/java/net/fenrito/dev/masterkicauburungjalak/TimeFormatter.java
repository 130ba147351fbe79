/*
 * Turns milliseconds into clock text. Integer division drops partial seconds, and Locale.US keeps
 * the digits ASCII whatever the device language.
 */
package net.fenrito.dev.masterkicauburungjalak;

import java.util.Locale;

/**
 * Formats a playback position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int _millis)
    {
        int totalSeconds = _millis / 1000;
        // For example, 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, formatted as
        // "1:02:05". 5000 ms gives "0:05".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if(hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
