/*
 * Gives its subclasses a shared failed flag and two MediaMetadataRetriever helpers: one copies
 * tags into an AudioItem and the other frees the retriever.
 */
package com.velsafen.ajmal.adan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks that fetch a track's info. The screen keeps the running one in infoTask
 * and cancels it when the progress dialog is cancelled or the screen goes away; a cancelled task
 * calls no callback.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItem> {
	/** Set by doInBackground when the info could not be read. */
	protected volatile boolean failed;

	/** Copies the embedded title, artist, album and year; missing ones stay null. */
	static void readMetadata(MediaMetadataRetriever retriever, AudioItem item)
	{
		// Each field is overwritten even when its tag is absent, so any value set earlier is
		// replaced with null.
		item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try {
			// A failure while freeing is ignored, so callers can release in a finally block
			// without a try of their own.
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
