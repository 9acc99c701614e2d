package com.elrizo.jassigillsongs;

/**
 * The player's side of the playlist manager: keeps the playlist that the player plays.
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
