/*
 * Success path of an Audio472459 track-info request: it writes the item and received metadata into
 * the page's info fields, then rebuilds and shows dialog 2.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472459TrackInfoListener
  implements TrackInfoListener
{
  final Audio472459 audio;
  final AudioItem audioItem;

  Audio472459TrackInfoListener(Audio472459 audio, AudioItem audioItem)
  {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  /**
   * All info fields are filled before showingTrackInfo is set and showDialog(2) runs. Title and
   * path always come from the audio item. A null trackInfo leaves artist, album and genre empty.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    // Also clears showingTrackInfo, so dialog 2 is not built until the fields are done.
    Audio472459.clearTrackInfo(this.audio);
    this.audio.infoTitle = this.audioItem.title;
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoGenre = trackInfo.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    // The path is whatever the item holds, such as one a cache lookup set; a null path becomes an
    // empty string in fillTrackFields.
    this.audio.infoPath = this.audioItem.path;
    Audio472459.fillTrackFields(this.audio);
    this.audio.showingTrackInfo = true;
    Audio472459.prepareTrackDialog(this.audio);
    this.audio.showDialog(2);
  }
}
