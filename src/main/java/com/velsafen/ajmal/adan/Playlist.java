/*
 * Holds a playlist's tracks, cursor and play modes, built by PlaylistBuilder from resource arrays
 * or read back from JSON by PlaylistFile, whose parsed image the public constructor copies.
 * advance and moveToPrevious move currentIndex through playOrder, which is null when sequential
 * and a lazily rebuilt shuffle permutation otherwise. loadLock ties PlaylistFile.load to
 * ensureLoaded: a caller of ensureLoaded blocks until any load in progress leaves its synchronized
 * block.
 */
package com.velsafen.ajmal.adan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor, a shuffle order and a repeat mode. A playlist built
 * from a screen's resource arrays gets its id from its name, so a copy that is loaded or expanded
 * later is the same playlist.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL is a user's next or previous; TRACK_COMPLETED is the end of a track. */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/** Held while a playlist file is read, so ensureLoaded can wait for it. */
	private static final Object loadLock = new Object();

	public String playlistId;
	public String name;
	public String description;
	public long creationDate;
	public PlaylistSource source;
	public PlaylistBuilder.BuilderSourceKind kind;
	/** The class of the screen that owns the playlist. */
	public String className;
	/** The asset folder that holds the tracks: the first part of the playlist's name. */
	public String folder = "";
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of 0 to size()-1; playOrder replaces it whenever its length no longer matches
	 * the item count.
	 */
	public List<Integer> shuffleOrder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The repeat mode the playlist was built or loaded with. */
	public RepeatMode savedRepeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public boolean autoPlay;
	public AdvanceReason lastAdvance;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; lookups go through isValidIndex, so an out-of-range value yields
	 * null rather than an exception.
	 */
	private int currentIndex = -1;

	Playlist()
	{
	}

	/** A playlist from a file that has been loaded. */
	public Playlist(PlaylistFile file, Context context)
	{
		Playlist image = file.image;
		playlistId = image.playlistId;
		name = image.name;
		description = image.description;
		creationDate = image.creationDate;
		source = image.source;
		kind = image.kind;
		className = image.className;
		folder = image.folder;
		// The list is copied, so edits to this playlist leave the file's image alone; the
		// AudioItem objects themselves are shared.
		items = new ArrayList<>(image.items);
		repeatMode = image.repeatMode;
		savedRepeatMode = image.repeatMode;
		shuffleMode = image.shuffleMode;
		currentIndex = image.currentIndex;
		// The shuffle order is not stored in the file, so a shuffled playlist gets a fresh order
		// on each load.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			reshuffle();
		}
	}

	/** Whether the screen has a saved playlist file, which it names after its class. */
	public static boolean hasSavedPlaylist(Context context)
	{
		// A context of class Foo looks for Foo_playlist.json in the folder getFileStreamPath uses.
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	/** Waits until a playlist file that is being read has been read. */
	public static void ensureLoaded()
	{
		// Taking and releasing the lock is the whole wait: load holds it while reading, so this
		// returns at once when no load runs.
		synchronized (loadLock) {
			// nothing to do once the lock is free: no file is being read
		}
	}

	public boolean isSameAs(Playlist other)
	{
		// A playlist with a null id is the same as none, not even itself.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	public int size()
	{
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean canPlayItem(int index)
	{
		String uri = getItemUri(index);
		return uri != null && uri.length() > 0;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// No range check: an invalid index just makes getCurrentItem return null.
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** A new random order of the item indexes. */
	public void reshuffle()
	{
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/** The play order: the shuffle order while shuffling, else the list order. */
	private List<Integer> playOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		// Rebuilt when missing or when items were added or removed since the last shuffle; the old
		// order is then lost.
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			reshuffle();
		}
		return shuffleOrder;
	}

	/**
	 * Moves the cursor to the next track of the play order. A completed track is kept when one track
	 * repeats; past the last track the cursor wraps when all tracks repeat and otherwise stays.
	 *
	 * @return false when there is no next track
	 */
	public boolean advance(AdvanceReason reason)
	{
		lastAdvance = reason;
		if (size() == 0) {
			return false;
		}
		// With ONE_TRACK only the end of a track repeats it; a MANUAL advance still moves on.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// An index not in the order, such as -1, gives position -1 and so starts at the first
		// track of the order. Example: with order [2, 0, 1], index 0 moves to index 1, and index 1
		// with ALL_TRACKS wraps to index 2.
		int position = order != null ? order.indexOf(currentIndex) : currentIndex;
		position++;
		if (position >= size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				// Without ALL_TRACKS the cursor stays on the last track and false is returned.
				return false;
			}
			position = 0;
		}
		currentIndex = order != null ? order.get(position) : position;
		return true;
	}

	/**
	 * Moves the cursor to the previous track of the play order, to the last one from the first when
	 * all tracks repeat.
	 *
	 * @return false when there is no previous track
	 */
	public boolean moveToPrevious()
	{
		lastAdvance = AdvanceReason.MANUAL;
		if (size() == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order != null ? order.indexOf(currentIndex) : currentIndex;
		// A cursor at the first track or not in the order (position -1) has no previous track
		// unless ALL_TRACKS, which moves it to the last. Example: size 3 at position 0 becomes
		// position 2.
		if (position <= 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = size();
		}
		position--;
		currentIndex = order != null ? order.get(position) : position;
		return true;
	}

	/** Builds a playlist from track arrays, the way a screen lists them in its resources. */
	public static class PlaylistBuilder {
		public enum BuilderSourceKind { RESOURCE_ARRAYS, EXPANDING, BUILDING }

		private final String id;
		public String name;
		public String description;
		public long creationDate = System.currentTimeMillis();
		public PlaylistSource source;
		public BuilderSourceKind sourceKind;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		/** EXPANDING while tracks are added by expand, BUILDING while build runs, then the source kind. */
		public volatile BuilderSourceKind state;
		private volatile boolean cancelled;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context)
		{
			// The id and name start null, so build falls back to the name for the id, and if that
			// stays null the playlist has no id.
			this(null, null);
			className = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/** Adds one track per file; a missing title, description or type is left empty. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// The cancelled flag is checked before each track, so a cancel from another thread
			// stops the loop after the current add; tracks already added stay.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
			}
			return this;
		}

		private static String entry(String[] values, int index)
		{
			// A null array, or one shorter than files, gives null for that track.
			return values != null && index < values.length ? values[index] : null;
		}

		/** Adds the tracks of the arrays, stopping when the builder is cancelled. */
		public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = BuilderSourceKind.EXPANDING;
			return addTracks(files, titles, descriptions, types);
		}

		/** The playlist, or null when the builder was cancelled. */
		public Playlist build()
		{
			state = BuilderSourceKind.BUILDING;
			// state is set to BUILDING even when cancelled, and stays BUILDING since the return
			// skips the final assignment.
			if (cancelled) {
				return null;
			}
			Playlist playlist = new Playlist();
			// Without an id the name doubles as id, so two builders with the same name and no id
			// produce playlists that isSameAs each other.
			playlist.playlistId = id != null ? id : name;
			playlist.name = name;
			playlist.description = description;
			playlist.creationDate = creationDate;
			playlist.source = source;
			playlist.kind = sourceKind;
			playlist.className = className;
			int slash = name != null ? name.indexOf('/') : -1;
			// The folder is the name up to its first slash: "x/y" gives "x"; a name with no slash,
			// or one starting with a slash, gives an empty folder.
			playlist.folder = slash > 0 ? name.substring(0, slash) : "";
			// Copied so that later addTracks calls on the builder do not change a built playlist.
			playlist.items = new ArrayList<>(items);
			playlist.repeatMode = repeatMode;
			playlist.savedRepeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
			state = sourceKind;
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}
	}

	/** A playlist as a JSON file among the app's files. */
	public static class PlaylistFile {
		public enum PlaylistFileStatus { LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile PlaylistFileStatus status;
		/** When the file was last written, in milliseconds. */
		public long lastModified;
		/**
		 * The parsed playlist, or the one handed to the constructor; write serializes it and the
		 * Playlist constructor copies it.
		 */
		private Playlist image;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			image = playlist;
		}

		public boolean isLoading()
		{
			return status == PlaylistFileStatus.LOADING;
		}

		/**
		 * Reads the named file of the app's files folder.
		 *
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read as a playlist
		 */
		public void load(Context context, String fileName) throws IOException
		{
			// LOADING is set before waiting for the lock, so isLoading is already true while
			// another load still holds it.
			status = PlaylistFileStatus.LOADING;
			synchronized (loadLock) {
				File file = context.getFileStreamPath(fileName);
				if (!file.exists()) {
					status = PlaylistFileStatus.FAILED;
					throw new FileNotFoundException(file.getPath());
				}
				try {
					// readText closes the stream; a badly formed document or a missing required
					// key raises JSONException, turned into IOException below.
					image = fromJson(new JSONObject(readText(new FileInputStream(file))));
				} catch (JSONException e) {
					status = PlaylistFileStatus.FAILED;
					throw new IOException("Not a playlist: " + fileName, e);
				}
				lastModified = file.lastModified();
				// DONE is set only if nothing else changed the status meanwhile, so a CANCELLED
				// set from another thread survives.
				if (status == PlaylistFileStatus.LOADING) {
					status = PlaylistFileStatus.DONE;
				}
			}
		}

		public void write(DataOutputStream out) throws IOException
		{
			try {
				// Writes the JSON text as UTF-8 without closing or flushing out; the caller owns
				// the stream.
				out.write(toJson(image).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** Reads the stream to its end as UTF-8 text, and closes it. */
		static String readText(InputStream in) throws IOException
		{
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end; 0 can only come from an empty buffer, which this
				// 8192-byte one is not.
				while ((count = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, count);
				}
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			// With org.json, put of a null value removes the key, so absent fields come back
			// through the fallbacks in fromJson.
			json.put("id", playlist.playlistId);
			json.put("name", playlist.name);
			json.put("description", playlist.description);
			json.put("creationDate", playlist.creationDate);
			json.put("className", playlist.className);
			json.put("folder", playlist.folder);
			json.put("source", playlist.source != null ? playlist.source.name() : null);
			json.put("kind", playlist.kind != null ? playlist.kind.name() : null);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			// The cursor is saved but the shuffle order is not.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("description", item.description);
				entry.put("type", item.type);
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			// id, repeatMode, shuffleMode, items and each item's uri are required and throw
			// JSONException when absent; every other field has a fallback.
			playlist.playlistId = json.getString("id");
			playlist.name = json.optString("name", null);
			playlist.description = json.optString("description", null);
			playlist.creationDate = json.optLong("creationDate");
			playlist.className = json.optString("className", null);
			playlist.folder = json.optString("folder", "");
			String source = json.optString("source", null);
			// Enum names are read back with valueOf, matching the name() strings toJson wrote.
			playlist.source = source != null ? PlaylistSource.valueOf(source) : null;
			String kind = json.optString("kind", null);
			playlist.kind = kind != null ? PlaylistBuilder.BuilderSourceKind.valueOf(kind) : null;
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			// A missing cursor becomes -1, no current track.
			playlist.currentIndex = json.optInt("currentIndex", -1);
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
					entry.optString("description", null), entry.optString("type", null));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.year = entry.optString("year", null);
				playlist.items.add(item);
			}
			return playlist;
		}
	}
}
