/*
 * Lookup callback bound to one tapped track of Audio471013. A result goes with that track to
 * Audio471013.applyAudioInfo, and an error can change only the activity's lookupMessage.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio471013LookupCallback implements Lookup.Callback {
    final Audio471013 audio;
    final AudioItem item;

    Audio471013LookupCallback(Audio471013 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;


    }

    @Override
    public final void onAudioInfo(AudioInfo info) {
        Audio471013.applyAudioInfo(this.audio, this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lookupMessage; other codes are ignored.
        if ((code != -3) && (code != -1))
            return;
        this.audio.lookupMessage = message;
    }
}
