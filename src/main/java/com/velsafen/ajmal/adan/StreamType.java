/*
 * Holds the one mode that PodcastPreferences stores and reads back by constant name.
 */
package com.velsafen.ajmal.adan;

/** How remote audio is played: streamed as it arrives. */
public enum StreamType {
	STREAM
}
