/*
 * Resolves the app's display name from its application info. getDefaultTextId yields the label's
 * resource id, and getText turns that id into text, falling back to the package manager's label.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.content.Context;

/**
 * The text the screens share when no track can be described: the app's name, so the share reads
 * "Listening to <app name>".
 */
public final class DefaultTextProvider
{
    private DefaultTextProvider()
    {
    }

    /**
     * The string resource of the app's label; 0 when the label is not a resource.
     */
    public static int getDefaultTextId(Context _context)
    {
        return _context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the resource from getDefaultTextId, or the app's label when there is none.
     */
    public static String getText(Context _context, int _textId)
    {
        // labelRes is 0 when the manifest label is a literal string, so only a positive id is
        // looked up as a resource.
        if(_textId > 0)
        {
            return _context.getString(_textId);
        }
        return _context.getPackageManager().getApplicationLabel(_context.getApplicationInfo()).toString();
    }
}
