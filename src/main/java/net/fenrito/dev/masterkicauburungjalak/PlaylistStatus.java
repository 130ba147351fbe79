/*
 * Lists the states of loading a playlist, expanding it and saving it. The names are stored, so
 * renaming a constant stops valueOf from reading values that were saved earlier.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * What a playlist manager is doing or last did. The names are stored in its preferences and read
 * back with valueOf.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
