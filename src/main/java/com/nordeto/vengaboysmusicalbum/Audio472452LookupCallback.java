/*
 * A lookup callback tied to one Audio472452 and one AudioItem. Successful info is passed to
 * Audio472452.applyAudioInfo, while errors at most store their message.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472452LookupCallback implements Lookup.Callback {
    final Audio472452 audio;
    final AudioItem item;

    Audio472452LookupCallback(Audio472452 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;


    }

    @Override
    public final void onAudioInfo(AudioInfo info) {
        Audio472452.applyAudioInfo(this.audio, this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lookupMessage. Every other code is dropped.
        if ((code != -3) && (code != -1))
            return;
        this.audio.lookupMessage = message;
    }
}
