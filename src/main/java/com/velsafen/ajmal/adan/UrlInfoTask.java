package com.velsafen.ajmal.adan;

/** SKELETON: reads a remote file's title, artist, album and year. */
public class UrlInfoTask extends TrackInfoTask<String> {
	public interface UrlInfoCallback {
		void onInfoReady(AudioItem item);

		void onInfoFailed(AudioItem item);
	}

	public UrlInfoTask(UrlInfoCallback callback)
	{
	}

	@Override
	protected AudioItem doInBackground(String... urls)
	{
		throw new UnsupportedOperationException();
	}
}
