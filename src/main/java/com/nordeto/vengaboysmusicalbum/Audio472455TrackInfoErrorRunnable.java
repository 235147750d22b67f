/*
 * Error callback that Audio472455 passes to TrackInfo.request; it keeps only the activity, since
 * removing the progress dialog and toasting need no track.
 */
package com.nordeto.vengaboysmusicalbum;

import android.widget.Toast;

final class Audio472455TrackInfoErrorRunnable implements Runnable {

    final Audio472455 audio;

    Audio472455TrackInfoErrorRunnable(Audio472455 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown, and no track fields change.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
