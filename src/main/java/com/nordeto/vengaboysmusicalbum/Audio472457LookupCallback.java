/*
 * Lookup.Callback bound to one Audio472457 track: a found AudioInfo goes through applyAudioInfo,
 * which sets its path on the item, and an error may leave its message in lookupErrorMessage.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472457LookupCallback implements Lookup.Callback {
    final Audio472457 outer;
    final AudioItem item;

    Audio472457LookupCallback(Audio472457 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onAudioInfo(AudioInfo info) {
        Audio472457.applyAudioInfo(outer, item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; other error codes are dropped.
        if ((code == -3) || (code == -1))
            outer.lookupErrorMessage = message;
    }
}
