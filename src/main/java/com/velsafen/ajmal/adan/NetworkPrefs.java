/*
 * A process-wide flag, volatile so a change on one thread is seen by readers on others;
 * isDownloadAllowed is simply its negation.
 */
package com.velsafen.ajmal.adan;

/** The network settings for downloads: downloads are allowed unless they are kept to wi-fi. */
final class NetworkPrefs {
	static volatile boolean wifiOnly;

	private NetworkPrefs()
	{
	}

	static boolean isWifiOnly()
	{
		return wifiOnly;
	}

	static boolean isDownloadAllowed()
	{
		return !wifiOnly;
	}
}
