package com.nordeto.vengaboysmusicalbum;

final class Audio472455TrackInfoListener implements TrackInfoListener {
    final Audio472455 audio;
    final AudioItem item;

    Audio472455TrackInfoListener(Audio472455 audio2, AudioItem audioitem) {
        this.audio = audio2;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after it is
        // prepared.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackTitle = this.item.title;
        if (trackinfo != null) {
            this.audio.trackArtist = trackinfo.artist;
            this.audio.trackAlbum = trackinfo.album;
            this.audio.trackYear = trackinfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        // Title and description always come from the item, whether or not track info arrived.
        this.audio.trackDescription = this.item.description;
        this.audio.fillTrackFields();
        this.audio.isTrackOnlyMode = true;
        this.audio.prepareTrackDialog();
        this.audio.showDialog(2);
    }
}
