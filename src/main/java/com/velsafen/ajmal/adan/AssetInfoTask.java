/*
 * Runs as a TrackInfoTask and hands its item back to the callback through UrlInfoTask.report,
 * together with the failed flag.
 */
package com.velsafen.ajmal.adan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's embedded title, artist, album and year into a new AudioItem. The task is given
 * only the asset's descriptor, so the item holds what the file says and nothing of the playlist's
 * entry. The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final UrlInfoTask.UrlInfoCallback callback;

	public AssetInfoTask(UrlInfoTask.UrlInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... fds)
	{
		AssetFileDescriptor fd = fds[0];
		// Uri, title and description stay null, and only the asset type is set before readMetadata
		// fills in the tags.
		AudioItem item = new AudioItem(null, null, null, AudioItem.TYPE_ASSET);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			readMetadata(retriever, item);
		} catch (RuntimeException e) {
			// A data source the retriever rejects raises a RuntimeException. The item is still
			// returned with failed set, so the callback is reached either way.
			failed = true;
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				// already closed
			}
		}
		return item;
	}

	@Override
	protected void onPostExecute(AudioItem item)
	{
		UrlInfoTask.report(callback, item, failed);
	}
}
