/*
 * TrackInfo result handler for one long-pressed track of Audio471013. It swaps the progress dialog
 * for the info dialog, taking the title and description from the track and the artist, album and
 * genre from the result.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio471013TrackInfoListener implements TrackInfoListener {
    final Audio471013 audio;
    final AudioItem item;

    Audio471013TrackInfoListener(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fills the info fields from item, using empty strings when info is null. infoReady is set
     * only after all fields are filled, just before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio471013.clearTrackInfo(this.audio);
        this.audio.infoTitle = this.item.title;
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // info's artist, album or genre may be null; this turns them into empty strings, so for
        // example a null info.genre shows as an empty genre line.
        Audio471013.fillTrackFields(this.audio);
        this.audio.infoReady = true;
        Audio471013.prepareTrackDialog(this.audio);
        this.audio.showDialog(2);
    }
}
