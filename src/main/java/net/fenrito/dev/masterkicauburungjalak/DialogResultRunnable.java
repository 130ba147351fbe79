/*
 * Pairs the requesting Activity with its AudioItem. The Activity is held through a WeakReference
 * that reads null once it is collected, and subclasses implement onSuccess to consume a
 * DialogResult.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Base of Audio492314's nested track-info callbacks: holds the screen weakly, so that a late
 * result does not keep a closed screen alive, and the item the result is for.
 */
abstract class DialogResultRunnable
{
    final WeakReference<Activity> owner;

    final AudioItem item;

    DialogResultRunnable(Activity _owner, AudioItem _item)
    {
        owner = new WeakReference<Activity>(_owner);
        item = _item;
    }

    abstract void onSuccess(DialogResult _result);
}
