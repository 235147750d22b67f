/*
 * Keeps one static reference to the playlist last reported as loaded, and clears it when that same
 * playlist is reported as expanded.
 */
package com.nordeto.vengaboysmusicalbum;

/**
 * Told by the PlaylistManagers about the playlists they load and expand. Both are called from
 * the managers' worker threads, hence synchronized.
 */
public class AudioService {

    private static Playlist loadedPlaylist;

    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The expanded playlist replaces the one given here, so a kept playlist that is this one has
     * tracks that are out of date and is let go of.
     */
    static synchronized void onPlaylistExpanded(Playlist playlist) {
        // Compared by reference, so expanding any other playlist leaves the kept one in place.
        if (loadedPlaylist == playlist) {
            loadedPlaylist = null;
        }
    }
}
