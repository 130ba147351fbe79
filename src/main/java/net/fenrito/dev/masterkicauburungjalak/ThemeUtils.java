/*
 * Gets resources and colours out of themes. resolveResourceId turns a theme attribute into a style
 * id, obtainTheme layers that style over a context, and the colour getters read from whichever
 * context they receive. Reading from the layered context therefore gives the overlay's values
 * first and the base theme's values otherwise. Each colour read goes through getColorAttribute,
 * which falls back to a caller-chosen colour when the theme has none.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours the screens take from their theme: the toolbar theme (the theme attribute
 * toolbar_theme) gives the colours of the music controls.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource a theme attribute points to, for example a style; 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context _context, int _attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs true follows chains of references down to the final value. resourceId stays
        // 0 when the attribute holds a literal value instead of a resource.
        if(!_context.getTheme().resolveAttribute(_attr, value, true))
        {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * A context that applies the given theme on top of the context's own.
     */
    public static Context obtainTheme(Context _context, int _themeResId)
    {
        return new ContextThemeWrapper(_context, _themeResId);
    }

    public static int getPrimaryTextColor(Context _themed)
    {
        // Unlike the secondary colour, there is no fallback here: a theme without this attribute
        // gives 0, which is fully transparent black.
        return getColorAttribute(_themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour; the given colour when the theme has none.
     */
    public static int getSecondaryTextColor(Context _themed, int _fallbackColor)
    {
        return getColorAttribute(_themed, android.R.attr.textColorSecondary, _fallbackColor);
    }

    /**
     * The colour a colour attribute of the theme holds, for example colorPrimary; 0 when unset.
     */
    public static int resolveColor(Context _context, int _attr)
    {
        return getColorAttribute(_context, _attr, 0);
    }

    /**
     * Reads a plain colour or the default colour of a colour state list.
     */
    private static int getColorAttribute(Context _context, int _attr, int _defaultColor)
    {
        // The one-entry array makes the attribute's value available at index 0.
        TypedArray values = _context.obtainStyledAttributes(new int[] { _attr });
        try
        {
            return values.getColor(0, _defaultColor);
        }
        finally
        {
            // Recycling returns the shared TypedArray to its pool; it must happen after the read,
            // which the finally guarantees even if getColor throws.
            values.recycle();
        }
    }
}
