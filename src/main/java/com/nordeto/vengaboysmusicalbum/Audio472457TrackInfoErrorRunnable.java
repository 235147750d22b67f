/*
 * Failure path of a track-info request on Audio472457: it removes dialog 3, which the long press
 * showed, and shows a long toast from R.string.unable_to_get_track_info.
 */
package com.nordeto.vengaboysmusicalbum;

import android.widget.Toast;

final class Audio472457TrackInfoErrorRunnable implements Runnable {
    final Audio472457 outer;

    Audio472457TrackInfoErrorRunnable(Audio472457 activity) {
        outer = activity;
    }

    /**
     * This only dismisses dialog 3 and never opens dialog 2.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
