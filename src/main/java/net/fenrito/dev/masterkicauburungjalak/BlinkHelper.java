/*
 * Repeats a runnable on the main thread every 500 ms between start and stop. The tick first runs
 * the runnable and then reposts itself. A single removeCallbacks therefore ends the whole chain.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop(); the screens use
 * it to blink the current-time label.
 */
public class BlinkHelper
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable blink;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            blink.run();
            // The repost comes after the runnable runs, so an exception thrown by the runnable
            // ends the blinking.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkHelper(Runnable _blink)
    {
        blink = _blink;
    }

    /**
     * Starts blinking at once; a second start does not make it blink faster.
     */
    public void start()
    {
        // Any pending tick is removed before posting, so repeated starts keep a single chain.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
