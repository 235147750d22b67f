/*
 * A mutable record of one track. Lookup uses fileName as the cache key, and a null or empty
 * fileName makes a find fail at once with code -2.
 */
package com.nordeto.vengaboysmusicalbum;

/**
 * One track of a playlist. fileName is the entry of the files array, the track's URL; path is
 * the local file once the track is downloaded, empty until then.
 */
public class AudioItem {
    public String title;
    public String description;
    public String fileName;
    public String trackType;
    public String path = "";

    public AudioItem(String fileName, String title, String description, String trackType) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
