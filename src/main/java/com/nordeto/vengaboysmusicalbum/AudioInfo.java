/*
 * Immutable pair passed to Lookup callbacks once a track's file is known.
 */
package com.nordeto.vengaboysmusicalbum;

/**
 * A track's file as the audio cache reports it: the key (the track's URL) and the local path.
 */
public class AudioInfo {
    public final String key;
    public final String path;

    public AudioInfo(String key, String path) {
        this.key = key;
        this.path = path;
    }
}
