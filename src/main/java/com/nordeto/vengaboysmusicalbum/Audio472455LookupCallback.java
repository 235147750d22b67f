/*
 * Lookup callback for one tapped track of Audio472455. It forwards a result with that track to the
 * activity's applyAudioInfo, and an error can change only lookupMessage.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472455LookupCallback implements Lookup.Callback {

    final Audio472455 audio;
    /**
     * The tapped entry of the activity's playlist; a found path is written onto this shared
     * object.
     */
    final AudioItem item;

    Audio472455LookupCallback(Audio472455 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update the lookup message; all other codes are ignored.
        if (code == -3 || code == -1) audio.lookupMessage = message;
    }

    @Override
    public final void onAudioInfo(AudioInfo info) {
        // Passes on the item captured at construction together with the loaded info.
        audio.applyAudioInfo(item, info);
    }
}
