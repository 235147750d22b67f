/*
 * Handles the track info returned for one item. It clears the stored info and fills it from the
 * item's title and description plus the info's artist, album and genre. It then marks it ready and
 * shows dialog 2.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472452TrackInfoListener implements TrackInfoListener {
    final Audio472452 audio;
    final AudioItem item;

    Audio472452TrackInfoListener(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio472452.clearTrackInfo(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null info still shows the dialog, with artist, album and genre set to empty strings.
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
        Audio472452.fillTrackFields(this.audio);
        this.audio.infoReady = true;
        // Here the dialog is prepared after the fields are filled and infoReady is set.
        // Audio472452TrackInfoRunnable prepares it before filling them.
        Audio472452.prepareTrackDialog(this.audio);
        this.audio.showDialog(2);
    }
}
