/*
 * Keeps a screen's ad container out of the way: loadAd clears and hides whatever container it is
 * given, and refresh does nothing. The class holds no state and cannot be instantiated.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service: it shows no ad. Loading an ad empties and hides the ad
 * container, so the screens keep their whole height for the list.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    /**
     * The container is the screen's contentAdLayout and may be null.
     */
    public static void loadAd(Activity _activity, LinearLayout _container)
    {
        if(_container != null)
        {
            _container.removeAllViews();
            // GONE rather than INVISIBLE, so the container takes no room in the layout.
            _container.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a screen restarts; with no ad there is nothing to reload.
     */
    public static void refresh()
    {
    }
}
