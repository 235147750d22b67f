/*
 * Runnable for one Audio472457 item that opens dialog 2 with only the item's title and file name
 * filled.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472457TrackInfoRunnable
        implements Runnable {
    final Audio472457 outer;
    final AudioItem item;

    Audio472457TrackInfoRunnable(Audio472457 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    /**
     * This fallback fills the same fields as the null-trackInfo case, with all metadata empty. It
     * calls prepareTrackDialog before any field is set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio472457.clearTrackInfo(outer);
        // Dropping dialog 2 this early is enough, since it is only rebuilt when showDialog(2) runs
        // after trackInfoReady is set below.
        Audio472457.prepareTrackDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoFileName = item.fileName;
        Audio472457.fillTrackFields(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
