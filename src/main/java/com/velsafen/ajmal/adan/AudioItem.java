/*
 * Carries one track's uri, tags and type between screens, tasks and the playback service, and
 * parcels every field in a fixed order. equals compares every field, while isSameItem compares
 * only normalized uris. The service uses isSameItem to decide whether the paused track is the one
 * being asked for. Liveness comes from the type given at construction and lives in a nested object
 * that parceling restores.
 */
package com.velsafen.ajmal.adan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type, from the track types array, is "asset" for a file among the
 * app's assets, "remote" for a file on a server and "stream" for a live stream.
 */
public class AudioItem implements Parcelable {
	static final String TYPE_ASSET = "asset";
	static final String TYPE_REMOTE = "remote";
	static final String TYPE_STREAM = "stream";

	public static class StreamInfo {
		boolean live;

		public boolean isLive()
		{
			return live;
		}
	}

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String type;
	public final StreamInfo streamInfo = new StreamInfo();

	public AudioItem()
	{
	}

	public AudioItem(String uri, String title, String description, String type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
		// Only this constructor derives liveness. The no-argument constructor leaves it false, and
		// a later change to type does not update it.
		streamInfo.live = TYPE_STREAM.equals(type);
	}

	public static AudioItem empty()
	{
		return new AudioItem();
	}

	public boolean isAsset()
	{
		return TYPE_ASSET.equals(type);
	}

	public boolean isRemote()
	{
		return !isAsset() && uri != null && uri.matches("(?i)^https?://.*");
	}

	/** A remote file can be downloaded; a live stream cannot. */
	public boolean isDownloadable()
	{
		return isRemote() && !streamInfo.isLive();
	}

	/** The uri trimmed and without trailing slashes, so one address spelled two ways compares equal. */
	public static String normalizeUri(String uri)
	{
		String result = uri.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** Two items are the same track when they are one object or their uris name one address. */
	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		if (a == b) {
			return true;
		}
		return a != null && b != null && a.uri != null && b.uri != null &&
			normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) &&
			ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album) &&
			ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description) &&
			ObjectUtils.equal(type, other.type) && streamInfo.live == other.streamInfo.live;
	}

	@Override
	public int hashCode()
	{
		// Hashes the uri alone. This agrees with equals because equal items have equal uris; items
		// that differ only in tags share a hash.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// CREATOR reads the fields back in this same order, with liveness written as 1 or 0.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(type);
		out.writeInt(streamInfo.live ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.type = in.readString();
			item.streamInfo.live = in.readInt() != 0;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
