/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, leaving artist,
 * album, year and comment blank. Here prepareTrackDialog runs before the fields are filled, not
 * after.
 */
package com.nordeto.vengaboysmusicalbum;

final class Audio472461TrackInfoRunnable implements Runnable
{
	final Audio472461 activity;
	final AudioItem item;
	
	Audio472461TrackInfoRunnable(final Audio472461 context, final AudioItem audioItem)
	{
		activity = context;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{ 
		activity.removeDialog(3);
		Audio472461.clearTrackInfo(activity);
    	Audio472461.prepareTrackDialog(activity);
    	activity.trackTitle = item.title;
    	activity.trackArtist = "";
    	activity.trackAlbum = "";
    	activity.trackYear = "";
    	activity.trackComment = "";
    	activity.trackDescription = item.description;
    	Audio472461.fillTrackFields(activity);
    	activity.showingTrackInfo = true;
    	activity.showDialog(2);
	}
}
