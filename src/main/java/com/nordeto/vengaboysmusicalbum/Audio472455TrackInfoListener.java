/*
 * Handles onTrackInfo for one item by copying the item and the received metadata into the track
 * fields of the Audio472455 page it was built with, then asks that page to rebuild and show dialog
 * 2.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472455TrackInfoListener implements TrackInfoListener {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455TrackInfoListener(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after it is
        // prepared.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so values left from an earlier track
        // cannot reach the dialog.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        // The comment is blank whatever trackInfo holds.
        this.audio.trackComment = "";
        // Title and description always come from the item, whether or not track info arrived.
        this.audio.trackDescription = this.item.description;
        this.audio.fillTrackFields();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackDialog();
        this.audio.showDialog(2);
    }
}
