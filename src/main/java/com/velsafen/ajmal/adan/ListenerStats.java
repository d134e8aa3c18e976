/*
 * Holds the listener figures of a stream in public fields; empty() returns one shared instance, so
 * a write to it is seen by every other holder of it.
 */
package com.velsafen.ajmal.adan;

/** The listener statistics of a SHOUTCAST stream, as its server reports them. */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats();

	public int online;
	public int currentListeners;
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String streamName = "";

	/** The one instance that stands for no statistics. */
	public static ListenerStats empty()
	{
		return EMPTY;
	}

	public String getStreamName()
	{
		return streamName != null ? streamName : "";
	}
}
