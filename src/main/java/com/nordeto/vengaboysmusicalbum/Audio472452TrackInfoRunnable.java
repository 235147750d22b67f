/*
 * Shows dialog 2 for one item with only its title and description. Artist, album, genre and
 * comment are left empty, which matches the listener's fallback when no track info arrives.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472452TrackInfoRunnable implements Runnable {
    final Audio472452 audio;
    final AudioItem item;

    Audio472452TrackInfoRunnable(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio472452.clearTrackInfo(this.audio);
        Audio472452.prepareTrackDialog(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        Audio472452.fillTrackFields(this.audio);
        // infoReady is set only after every field is assigned and just before the dialog is shown.
        this.audio.infoReady = true;
        this.audio.showDialog(2);
    }
}
