/*
 * Success path of a track-info request on Audio472457: it copies the tapped item and the received
 * metadata into the page's info fields, then has the page rebuild and show dialog 2.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472457TrackInfoListener implements TrackInfoListener {
    final Audio472457 outer;
    final AudioItem item;

    Audio472457TrackInfoListener(Audio472457 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The title and file name always come from the item. A null trackInfo blanks artist, album
        // and year, so values from an earlier item are not shown.
        outer.removeDialog(3);
        // This also resets trackInfoReady to false, so dialog 2 cannot be built from half-written
        // fields.
        Audio472457.clearTrackInfo(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoFileName = item.fileName;
        // Turns a null inside trackInfo into an empty string, for example an album that trackInfo
        // left null.
        Audio472457.fillTrackFields(outer);
        // The ready flag is set before prepareTrackDialog runs here. In
        // Audio472457TrackInfoRunnable that call comes earlier.
        outer.trackInfoReady = true;
        Audio472457.prepareTrackDialog(outer);
        outer.showDialog(2);
    }
}
