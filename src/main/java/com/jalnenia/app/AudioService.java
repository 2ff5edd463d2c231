package com.jalnenia.app;

/*
 * Stand-in for the app's player service, holding only what PlaylistManager calls. The player
 * keeps the playlist it is handed and plays that one.
 */
public class AudioService {

    // The playlist the player plays
    static volatile Playlist playlist;

    /**
     * Hands a freshly loaded playlist to the player.
     *
     * @param playlist
     */
    static void notifyPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Hands an expanded playlist to the player.
     *
     * @param playlist
     */
    static void notifyPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
