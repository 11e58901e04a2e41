/*
 * Each call replaces the single static playlist; the field is volatile, so a playlist set on the
 * PlaylistManager worker thread is seen by other threads.
 */
package com.cyvaro;

/**
 * Stands in for the player, which is not part of this code: it keeps the playlist that the
 * PlaylistManager hands it, and nothing more.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
