/*
 * Run when track info can't be fetched: removes dialog 3 and shows a long toast saying the info is
 * unavailable.
 */
package com.nordeto.vengaboysmusicalbum;

import android.widget.Toast;

final class Audio472461TrackInfoErrorRunnable implements Runnable
{
	final Audio472461 activity;
	
	Audio472461TrackInfoErrorRunnable(final Audio472461 context)
	{
		activity = context;
	}
	
	@Override
	public final void run()
	{ 
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
