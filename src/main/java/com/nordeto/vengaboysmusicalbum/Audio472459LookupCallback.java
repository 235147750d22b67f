/*
 * Lookup.Callback tied to one Audio472459 track: a found AudioInfo's path goes onto the item
 * through applyAudioInfo, and an error message may be kept on the page.
 */
package com.nordeto.vengaboysmusicalbum;

/**
 * Lookup callback tied to one audio item.
 */
final class Audio472459LookupCallback
  implements Lookup.Callback
{
  final Audio472459 audio;
  final AudioItem audioItem;

  Audio472459LookupCallback(Audio472459 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onAudioInfo(AudioInfo info)
  {
    // Nothing else on the page changes on success; lastFileResult keeps any earlier error message.
    Audio472459.applyAudioInfo(this.audio, this.audioItem, info);
  }

  @Override
  public final void onError(String message, int resultCode)
  {
    // Only result codes -3 and -1 store the message in lastFileResult. All other codes are
    // ignored.
    if (resultCode != -3 && resultCode != -1)
    {
      return;
    }
    this.audio.lastFileResult = message;
  }
}
