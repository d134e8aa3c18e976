/*
 * Reads the chosen StreamType by its name from private preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.velsafen.ajmal.adan;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's audio settings. */
final class PodcastPreferences {
	private PodcastPreferences()
	{
	}

	static StreamType getStreamType(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("com.velsafen.ajmal.adan.PodcastPreferences", Context.MODE_PRIVATE);
		// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
		return StreamType.valueOf(prefs.getString("StreamType", StreamType.STREAM.name()));
	}
}
