/*
 * Adding constants before STREAM would change the ordinal that the screens send.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * How the player gets its audio. Its ordinal is the PLAYER_TYPE extra the screens send (0).
 */
public enum PlayerType
{
    STREAM
}
