/*
 * Callback for a track that gets no TrackInfo result: it fills the info fields from the track
 * alone and shows dialog 2.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio471013TrackInfoRunnable implements Runnable {
    final Audio471013 audio;
    final AudioItem item;

    Audio471013TrackInfoRunnable(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same steps as the track-info callback but with no track info: artist, album, genre and
     * comment are always empty.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio471013.clearTrackInfo(this.audio);
        // Removing dialog 2 before the fields are set still works, because onCreateDialog runs
        // only at showDialog(2), after infoReady is true.
        Audio471013.prepareTrackDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio471013.fillTrackFields(this.audio);
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
