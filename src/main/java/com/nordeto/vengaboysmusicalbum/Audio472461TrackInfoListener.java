/*
 * Takes looked-up track info for one item, removes dialog 3, fills the activity's track fields and
 * shows dialog 2. Title and description come from the item; artist, album and year come from the
 * info, or are blank when it is null; the comment is cleared.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472461TrackInfoListener implements TrackInfoListener
{
	final Audio472461 activity;
	final AudioItem item;
	
	Audio472461TrackInfoListener(final Audio472461 context, final AudioItem audioItem)
	{
		activity = context;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti)
	{
		activity.removeDialog(3);
		Audio472461.clearTrackInfo(activity);
		activity.trackTitle = item.title;
		
		if (ti != null)
		{
			activity.trackArtist = ti.artist;
			activity.trackAlbum = ti.album;
			activity.trackYear = ti.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		
		activity.trackComment = "";
		activity.trackDescription = item.description;
    	Audio472461.fillTrackFields(activity);
    	activity.showingTrackInfo = true;
    	Audio472461.prepareTrackDialog(activity);
    	activity.showDialog(2);
	}
}
