package com.nordeto.vengaboysmusicalbum;

/**
 * Receives the audio info looked up
 * for an audio item of the activity
 *
 */
final class Audio472461LookupCallback implements Lookup.Callback
{
	final Audio472461 activity;
	final AudioItem item;
	
	Audio472461LookupCallback(final Audio472461 context, final AudioItem audioItem)
	{
		activity = context;
		item = audioItem;
	}
	
	@Override
	public final void onAudioInfo(final AudioInfo ai)
	{
		Audio472461.applyAudioInfo(activity, item, ai);
	}
	
	@Override
	public final void onError(final String audioId, final int error)
	{
		// Only codes -3 and -1 record the failed audio ID on the activity; all other codes are
		// ignored.
		switch (error)
		{
			case -3: 
			case -1: 
				activity.failedAudioId = audioId;
				break;
		}
	}
}
