/*
 * Fallback runnable for one Audio472459 item: it opens dialog 2 with the item's title and path and
 * every other info value empty.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472459TrackInfoRunnable
  implements Runnable
{
  final Audio472459 audio;
  final AudioItem audioItem;

  Audio472459TrackInfoRunnable(Audio472459 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  /**
   * Shows the same dialog without loaded info. Only title and path are filled; every other info
   * field is emptied.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio472459.clearTrackInfo(this.audio);
    // Removing dialog 2 before the fields are set is enough, since it is rebuilt only by
    // showDialog(2) after showingTrackInfo is set.
    Audio472459.prepareTrackDialog(this.audio);
    this.audio.infoTitle = this.audioItem.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.audioItem.path;
    Audio472459.fillTrackFields(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
