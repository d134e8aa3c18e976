/*
 * doInBackground derives the stats page from the stream url, fetches it with a browser User-Agent
 * and parses it. It stores the result and the url in volatile fields that onPostExecute reads on
 * the main thread. Any failure sets the inherited failed flag, and the callback then gets
 * ListenerStats.empty().
 */
package com.velsafen.ajmal.adan;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from its SHOUTCAST server's "/7.html" page, whose body
 * is "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". The callback gets an AudioItem for the stream (uri and title are its url, as the task
 * knows nothing else of it) and, as statsUrl, the stream url the stats were asked for: that is
 * what the screen compares a playlist item's uri with before asking again.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	public interface StreamInfoCallback {
		void onInfoReady(AudioItem item, ListenerStats listenerStats, String statsUrl);

		void onInfoFailed(AudioItem item, ListenerStats listenerStats, String statsUrl);
	}

	private final StreamInfoCallback callback;
	/**
	 * Volatile because the background thread writes it and onPostExecute reads it.
	 */
	private volatile ListenerStats listenerStats;
	private volatile String statsUrl;

	public StreamInfoTask(StreamInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(String... urls)
	{
		String url = urls[0];
		statsUrl = url;
		// The item is built before any network call, so even a failure hands the callback an item.
		AudioItem item = new AudioItem(url, url, null, AudioItem.TYPE_STREAM);
		try {
			URL streamUrl = new URL(url);
			// Keeps the protocol, host and port and drops the stream's path: a stream on port 8000
			// at /live is asked for /7.html on port 8000. A url with no port gives -1, which
			// leaves the protocol's default port.
			URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			listenerStats = parseStats(fetch(pageUrl));
		} catch (Exception e) {
			failed = true;
		}
		return item;
	}

	@Override
	protected void onPostExecute(AudioItem item)
	{
		if (failed) {
			callback.onInfoFailed(item, ListenerStats.empty(), statsUrl);
		} else {
			callback.onInfoReady(item, listenerStats, statsUrl);
		}
	}

	/** A plain GET as a browser sends it: SHOUTCAST servers answer 7.html only to browsers. */
	private static String fetch(URL pageUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)pageUrl.openConnection();
		try {
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			return Playlist.PlaylistFile.readText(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/** Example: "<html><body>12,1,30,100,20,128,Song</body></html>". The song title may hold commas. */
	private static ListenerStats parseStats(String page)
	{
		// Tags are stripped before splitting. The limit of 7 keeps the title's commas in the last
		// field, so "12,1,30,100,20,128,Song, Part 2" gives the streamName "Song, Part 2".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		ListenerStats stats = new ListenerStats();
		stats.currentListeners = Integer.parseInt(fields[0].trim());
		stats.online = Integer.parseInt(fields[1].trim());
		stats.peakListeners = Integer.parseInt(fields[2].trim());
		stats.maxListeners = Integer.parseInt(fields[3].trim());
		stats.totalListeners = Integer.parseInt(fields[4].trim());
		stats.bitrate = Integer.parseInt(fields[5].trim());
		stats.streamName = fields[6].trim();
		return stats;
	}
}
