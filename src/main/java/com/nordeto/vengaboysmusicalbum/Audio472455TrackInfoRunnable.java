/*
 * Runnable bound to one Audio472455 page and one item; when run, it removes dialog 3, resets the
 * page's track fields, refills them from the item alone and shows dialog 2.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472455TrackInfoRunnable implements Runnable {

    final Audio472455 audio;
    final AudioItem item;

    Audio472455TrackInfoRunnable(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item without track info. Artist, album, year and comment are blank, and title
        // and description come from the item.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The dialog is prepared right after the reset, before the item's fields are assigned.
        audio.prepareTrackDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.fillTrackFields();
        // The flag is set only after every field has been assigned and filled, just before dialog
        // 2 is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
