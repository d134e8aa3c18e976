/*
 * doInBackground points a MediaMetadataRetriever at the url, copies its tags into the item and
 * always releases the retriever. onPostExecute passes the item and the failed flag to report,
 * which picks the callback.
 */
package com.velsafen.ajmal.adan;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's embedded title, artist, album and year into a new AudioItem whose uri is
 * the file's url.
 */
public class UrlInfoTask extends TrackInfoTask<String> {
	public interface UrlInfoCallback {
		void onInfoReady(AudioItem item);

		void onInfoFailed(AudioItem item);
	}

	private final UrlInfoCallback callback;

	public UrlInfoTask(UrlInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(String... urls)
	{
		String url = urls[0];
		// The title and tags stay null unless readMetadata finds them; the description is never
		// filled here.
		AudioItem item = new AudioItem(url, null, null, AudioItem.TYPE_REMOTE);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Uses the header-map overload for a remote url; the empty map adds no headers.
			retriever.setDataSource(url, new HashMap<String, String>());
			readMetadata(retriever, item);
		} catch (RuntimeException e) {
			failed = true;
		} finally {
			release(retriever);
		}
		return item;
	}

	@Override
	protected void onPostExecute(AudioItem item)
	{
		UrlInfoTask.report(callback, item, failed);
	}

	/** Hands the item to the callback: ready, or failed when the file could not be read. */
	static void report(UrlInfoCallback callback, AudioItem item, boolean failed)
	{
		if (failed) {
			callback.onInfoFailed(item);
		} else {
			callback.onInfoReady(item);
		}
	}
}
