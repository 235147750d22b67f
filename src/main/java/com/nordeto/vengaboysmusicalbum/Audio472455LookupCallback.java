package com.nordeto.vengaboysmusicalbum;

final class Audio472455LookupCallback implements Lookup.Callback {

    final Audio472455 audio;
    final AudioItem item;

    Audio472455LookupCallback(Audio472455 audio, AudioItem item_) {
        this.audio = audio;
        item = item_;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 update the lookup message; all other codes are ignored.
        if (i == -3 || i == -1) audio.lookupMessage = s;
    }

    @Override
    public final void onAudioInfo(AudioInfo audioinfo) {
        // Passes on the item captured at construction together with the loaded info.
        audio.applyAudioInfo(item, audioinfo);
    }
}
