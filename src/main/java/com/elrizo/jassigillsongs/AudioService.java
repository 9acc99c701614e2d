/*
 * Holds, in one volatile static field, the playlist PlaylistManager passed in last after a load or
 * an expansion. Each callback replaces it, so the later call wins.
 */
package com.elrizo.jassigillsongs;

/**
 * A stand-in for the app's player, which plays no sound here: it keeps the playlist that the
 * playlist manager hands it as the one that the player plays.
 */
public class AudioService {

    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
