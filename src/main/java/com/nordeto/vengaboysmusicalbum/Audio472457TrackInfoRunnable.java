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
     * calls access$5500 before any field is set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio472457.access$5300(outer);
        Audio472457.access$5500(outer);
        Audio472457 target = outer;
        AudioItem audioItem = item;
        target.infoTitle = audioItem.title;
        target.infoArtist = "";
        target.infoAlbum = "";
        target.infoYear = "";
        target.infoComment = "";
        target.infoFileName = audioItem.fileName;
        Audio472457.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
