/*
 * Opens the home screen, checks its list shows five entries with the title of screen 492284 at row
 * 2, and that tapping that row starts that screen's activity.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @Test
    public void listsTheFiveScreensAndOpensTheOneTapped()
    {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(5, list.getCount());
        assertEquals(home.getString(R.string.Audio492284_activity_title), list.getItemAtPosition(2));
        // No row view is passed; position and id 2 are enough for the click listener.
        list.performItemClick(null, 2, 2);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("net.fenrito.dev.masterkicauburungjalak.Audio492284", started.getComponent().getClassName());
    }
}
