package com.velsafen.ajmal.adan;

/** SKELETON: reads a live stream's listener statistics. */
public class StreamInfoTask extends TrackInfoTask<String> {
	public interface StreamInfoCallback {
		void onInfoReady(AudioItem item, ListenerStats listenerStats, String statsUrl);

		void onInfoFailed(AudioItem item, ListenerStats listenerStats, String statsUrl);
	}

	public StreamInfoTask(StreamInfoCallback callback)
	{
	}

	@Override
	protected AudioItem doInBackground(String... urls)
	{
		throw new UnsupportedOperationException();
	}
}
