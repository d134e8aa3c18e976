package com.velsafen.ajmal.adan;

import android.content.res.AssetFileDescriptor;

/** SKELETON: reads an asset's title, artist, album and year. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(UrlInfoTask.UrlInfoCallback callback)
	{
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... fds)
	{
		throw new UnsupportedOperationException();
	}
}
