/*
 * Callback for TrackInfo.request: a TrackInfo with at least one tag, or null for a file with none.
 */
package com.nordeto.vengaboysmusicalbum;

/**
 * Receives the tags read by TrackInfo.request, on the UI thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
