/*
 * Gives the audio screens a shared lifecycle. onCreate lays out the screen and wires the toolbar.
 * onPostCreate passes the toolbar colours to the screen and posts a runnable that calls
 * onDelayedAdLoad once the decor view runs its queued work, and onDestroy withdraws that runnable.
 * Subclasses answer the abstract questions about toolbar, parent and analytics. The parent class
 * name list drives both the Up arrow and the navigation in onOptionsItemSelected.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of the audio screens. onCreate sets the screen's layout through the setContentView()
 * hook and, when the screen has a toolbar, sets it as the action bar, with Up to the home screen when that screen can be reached. After
 * the screen's own onCreate it hands the toolbar colours to onToolbarSwatchReady, and once the
 * screen is on view it calls onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent, the first class named by getParentClassNamesArray(), can be
     * opened from it: a class of this app that is an activity other than the screen itself. The
     * navigation style ("material") does not change the answer.
     */
    public static class ParentChecker
    {
        public boolean isReachable(AndromoActivity _activity, String _style)
        {
            String[] parentNames = _activity.getParentClassNamesArray();
            if(parentNames == null || parentNames.length == 0)
            {
                return false;
            }
            try
            {
                // Class.forName loads and initialises the named class; an unknown name ends in the
                // catch and counts as unreachable.
                Class<?> parentClass = Class.forName(parentNames[0]);
                // Both tests must pass: a class that is not an activity cannot be started, and a
                // screen naming its own class would only reopen itself. Example: a screen of class
                // X whose first parent name is X gets false.
                return Activity.class.isAssignableFrom(parentClass) && parentClass != _activity.getClass();
            }
            catch(ClassNotFoundException e)
            {
                return false;
            }
        }
    }

    /**
     * Held in a field so that onDestroy can remove the very instance that onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            // The post can run after finish() has been called; the check keeps the ad hook from
            // running on a screen that is closing.
            if(!isFinishing())
            {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Sets the screen's layout; called from onCreate, before the screen's own onCreate code runs.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names of the screen's parent; the first one is opened by Up.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);
        // Must come before findViewById, because the toolbar view exists only once the layout is
        // set.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(isToolbarEnabled())
        {
            setSupportActionBar(toolbar);
            // The Up arrow shows only when the screen says its parent can be reached; the same
            // answer gates the Up handling in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        else
        {
            toolbar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the screen's onCreate, when its controls exist: the controls take the toolbar's
     * colour (colorPrimary) and their icons the toolbar theme's colours (-1).
     */
    @Override
    protected void onPostCreate(Bundle _savedInstanceState)
    {
        super.onPostCreate(_savedInstanceState);
        if(isToolbarEnabled())
        {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        else
        {
            // With no toolbar, both colours are -1, so the screen chooses both.
            onToolbarSwatchReady(-1, -1);
        }
        // Posting to the decor view delays the ad hook until the view's queued work runs, after
        // this lifecycle call has returned.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy()
    {
        // Removes the post if it has not run yet, so the hook never runs for a destroyed screen.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int _titleResId)
    {
        setTitle(_titleResId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has filled the menu; true shows the menu. The
     * base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater _inflater, Menu _menu, boolean _addCommonItems)
    {
        return true;
    }

    /**
     * Up opens the home screen again, below which the screen was started.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem _item)
    {
        if(_item.getItemId() == android.R.id.home && isParentReachable())
        {
            Intent parentIntent = new Intent();
            // Only the first name of the array is started.
            parentIntent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP closes the screens above an existing parent instance, and SINGLE_TOP
            // reuses that instance instead of creating a new one, so Up returns to it rather than
            // stacking another copy.
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parentIntent);
            // finish() closes this screen even when CLEAR_TOP found no parent instance to clear
            // down to.
            finish();
            return true;
        }
        // Other items, and Up when no parent is reachable, get the platform's default handling.
        return super.onOptionsItemSelected(_item);
    }

    /**
     * The colours of the toolbar: the background for the controls and the colour for their icons
     * and text; -1 leaves a colour to the screen.
     */
    protected void onToolbarSwatchReady(int _toolbarColor, int _titleColor)
    {
    }

    /**
     * Called once the screen is on view; the screens load their ad here.
     */
    public void onDelayedAdLoad()
    {
    }
}
