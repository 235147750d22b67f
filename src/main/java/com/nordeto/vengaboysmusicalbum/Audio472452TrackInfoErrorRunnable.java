/*
 * Reports a failed track-info request on Audio472452 by removing dialog 3 and then showing the
 * unable_to_get_track_info text as a long toast.
 */
package com.nordeto.vengaboysmusicalbum;

import android.widget.Toast;

final class Audio472452TrackInfoErrorRunnable implements Runnable {
    final Audio472452 audio;

    Audio472452TrackInfoErrorRunnable(Audio472452 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
