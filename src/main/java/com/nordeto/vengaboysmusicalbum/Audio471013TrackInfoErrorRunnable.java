/*
 * Error callback that Audio471013 passes to TrackInfo.request; it holds only the activity, because
 * removing dialog 3 and toasting need no track.
 */
package com.nordeto.vengaboysmusicalbum;

import android.widget.Toast;

final class Audio471013TrackInfoErrorRunnable implements Runnable {
    final Audio471013 audio;

    Audio471013TrackInfoErrorRunnable(Audio471013 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
