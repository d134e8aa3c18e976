/*
 * Checks the SAVE, LOAD, EXPAND and CANCEL actions of Audio57356_PlaylistManager, how the screen
 * uses them, and Playlist's play order. manage builds the IntentService and handles one intent. It
 * then drains the main looper so the local broadcasts reach the receiver that listen registered,
 * and returns the last of them. The manager's current playlist is static, so tests set it before a
 * SAVE or EXPAND and clear it to prove that a LOAD restored it; tearDown resets it along with the
 * other statics.
 */
package com.velsafen.ajmal.adan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Actions and broadcasts are named PREFIX plus "action." or "broadcast." and a name; extras
	 * use EXTRA plus a key.
	 */
	private static final String PREFIX = "com.velsafen.ajmal.adan.Audio57356.PlaylistManager.";
	private static final String EXTRA = "com.velsafen.ajmal.adan.PlaylistManager.extra.";
	private static final String FILE = "Audio57356_playlist.json";
	private static final String NAME = "Audio57356/playlist_447378_437239_57356";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last manage call, in order of arrival.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@After
	public void tearDown() throws Exception
	{
		Host.reset();
	}

	/**
	 * Must be called before manage, or broadcasts stays empty and manage returns null.
	 */
	private void listen()
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Runs one intent through the manager and returns the broadcast it sent. */
	private Intent manage(String action, Intent extras)
	{
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio57356_PlaylistManager.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		broadcasts.clear();
		// handleIntent runs onHandleIntent on this thread; the service is not destroyed
		// afterwards.
		Robolectric.buildIntentService(Audio57356_PlaylistManager.class, intent).create().handleIntent();
		// Local broadcasts are delivered through the main looper, so they reach the list only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Only the last broadcast is returned; tests that expect several read the list themselves.
		return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
	}

	private static Intent file(String name, long maxAge)
	{
		// A max age of 0 accepts a file of any age, as the stale-load test shows.
		return new Intent().putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private static Playlist resourcePlaylist()
	{
		// Two asset tracks and one remote track with ALL_TRACKS, so a reload can be seen to keep
		// items, types and the repeat mode.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", NAME);
		builder.addTracks(new String[]{"a.ogg", "b.ogg", "http://127.0.0.1/c.mp3"}, new String[]{"A", "B", "C"},
			new String[]{"a", "b", "c"}, new String[]{"asset", "asset", "remote"});
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	private static String status(Intent broadcast)
	{
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	/** SAVE writes the file and LOAD gives back the same playlist; a second SAVE with no name fails. */
	@Test
	public void saveThenLoadGivesTheSamePlaylist()
	{
		listen();
		Playlist saved = resourcePlaylist();
		Audio57356_PlaylistManager.setCurrentPlaylist(saved);

		// SAVE writes the current playlist and leaves the status SAVED for readStatus to find.
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", manage("SAVE", file(FILE, 0)).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio57356_PlaylistManager.readStatus(app));
		// Cleared, so any current playlist after the LOAD can only have come from the file.
		Audio57356_PlaylistManager.setCurrentPlaylist(null);

		// 86400000 ms is one day; the file was just written, so it is within the limit.
		Intent loaded = manage("LOAD", file(FILE, 86400000L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("id-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio57356_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.items, playlist.items);
		assertEquals(NAME, playlist.name);
		// The folder is the part of the name before the slash.
		assertEquals("Audio57356", playlist.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertTrue(playlist.isSameAs(saved));
		assertTrue(playlist.getItem(2).isDownloadable());
		// A load within its max age leaves the status FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio57356_PlaylistManager.readStatus(app));

		// An empty file name gives an ERROR broadcast with status ERROR_SAVING rather than
		// PLAYLIST_SAVED.
		Intent error = manage("SAVE", file("", 0));
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_SAVING", status(error));
	}

	/** LOAD of a stale, a missing, an unreadable file and of no file name, and a cancelled LOAD. */
	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception
	{
		listen();
		Audio57356_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
		manage("SAVE", file(FILE, 0));
		File saved = app.getFileStreamPath(FILE);
		// Dated two days back, older than the one-day limit of the LOAD below.
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

		Intent stale = manage("LOAD", file(FILE, 86400000L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", status(stale));
		// a max age of 0 takes the file whatever its age
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", manage("LOAD", file(FILE, 0)).getAction());

		// A missing file gives NOT_FOUND; a file that is not JSON gives ERROR_LOADING.
		assertEquals("NOT_FOUND", status(manage("LOAD", file("none.json", 0))));
		FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		assertEquals("ERROR_LOADING", status(manage("LOAD", file("bad.json", 0))));
		// An empty name is an ERROR broadcast with the same ERROR_LOADING status.
		Intent noName = manage("LOAD", file("", 0));
		assertEquals(PREFIX + "broadcast.ERROR", noName.getAction());
		assertEquals("ERROR_LOADING", status(noName));

		// a CANCEL reaches the manager while a LOAD waits in its queue
		IntentServiceController<Audio57356_PlaylistManager> manager = Robolectric.buildIntentService(
			Audio57356_PlaylistManager.class, new Intent(PREFIX + "action.LOAD").putExtras(file(FILE, 0))).create();
		// The CANCEL's onStartCommand runs before the queued LOAD is handled, so the LOAD's first
		// broadcast reports CANCELLED_LOADING.
		manager.get().onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		broadcasts.clear();
		manager.handleIntent();
		assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));
	}

	/** EXPAND needs a current playlist; with one it expands the arrays and saves the result. */
	@Test
	public void expandBuildsFromTheResourceArrays()
	{
		listen();
		// Resource ids of the four track arrays, with SAVE_AFTER_EXPANDING so a saved file follows
		// the expansion.
		Intent arrays = file(FILE, 0)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio57356_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio57356_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio57356_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio57356_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

		// With no current playlist to expand, EXPAND fails with ERROR_EXPANDING.
		Intent error = manage("EXPAND", arrays);
		assertEquals("ERROR_EXPANDING", status(error));

		// An empty base named NAME; expanding it sends EXPANDED and then SAVED, in that order.
		Playlist base = new Playlist.PlaylistBuilder("id-1", NAME).build();
		Audio57356_PlaylistManager.setCurrentPlaylist(base);
		manage("EXPAND", arrays);
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		Playlist expanded = Audio57356_PlaylistManager.getCurrentPlaylist();
		// isSameAs still matches the base, although the expanded playlist now holds tracks.
		assertTrue(expanded.isSameAs(base));
		// Three items are compared with the whole titles array, so the array must hold exactly
		// three titles.
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio57356_track_titles)),
			Arrays.asList(expanded.getItem(0).title, expanded.getItem(1).title, expanded.getItem(2).title));
		assertTrue(expanded.getItem(0).isAsset());
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio57356_PlaylistManager.readStatus(app));
	}

	/** A saved playlist is loaded and shown, refresh expands it, stop saves and restart reloads. */
	@Test
	public void screenLoadsRefreshesAndSavesItsPlaylist()
	{
		listen();
		Playlist saved = resourcePlaylist();
		Audio57356_PlaylistManager.setCurrentPlaylist(saved);
		manage("SAVE", file(FILE, 0));
		Audio57356_PlaylistManager.setCurrentPlaylist(null);

		Host host = new Host();
		// From the notification, so nothing autoplays; the launch loads the file saved above.
		Audio57356 screen = host.launch(new Intent().putExtra("fromNotification", true));
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		// The adapter's playlist keeps the remote track's uri.
		assertEquals("http://127.0.0.1/c.mp3", ((PlaylistAdapter)list.getAdapter()).playlist.getItemUri(2));
		MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertNotNull(refresh);

		// Deleted, so the refresh's result must come from the arrays and its saving can be seen.
		app.getFileStreamPath(FILE).delete();
		screen.onOptionsItemSelected(refresh);
		// The refresh item's action view stays expanded until run delivers the manager's reply.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		// After the refresh, the list holds one row per entry of the files array.
		assertEquals(app.getResources().getStringArray(R.array.Audio57356_track_files).length, list.getAdapter().getItemCount());
		assertTrue(app.getFileStreamPath(FILE).exists());

		app.getFileStreamPath(FILE).delete();
		// Stopping the screen saves its playlist, which recreates the deleted file.
		host.screen.pause().stop();
		host.run();
		assertTrue(app.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio57356_PlaylistManager.readStatus(app));
		broadcasts.clear();
		// Restarting loads the file again, so the first broadcast after the clear is
		// PLAYLIST_LOADED.
		host.screen.restart().start().resume();
		host.run();
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
	}

	/** A stale saved playlist is not shown: the screen expands its arrays instead. */
	@Test
	public void staleSavedPlaylistIsExpandedInstead()
	{
		listen();
		Audio57356_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
		manage("SAVE", file(FILE, 0));
		app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);

		Audio57356 screen = new Host().launch(new Intent().putExtra("fromNotification", true));

		// Index 1, because index 0 still holds the PLAYLIST_SAVED of the SAVE above; the launch's
		// LOAD refuses the stale file.
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(1).getAction());
		PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
		assertTrue(adapter.playlist.getItem(0).isAsset());
		// getItem(3) is null past the end of the shown playlist.
		assertNull(adapter.playlist.getItem(3));
	}

	/** The play order: next and previous in list and shuffle order, and the repeat modes at the ends. */
	@Test
	public void advanceFollowsShuffleAndRepeat()
	{
		Playlist playlist = resourcePlaylist();
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With OFF, the end of the last track returns false and keeps index 2.
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK stays on index 2 and returns true.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from 2 to 0, and previous from 0 wraps back to 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With OFF, there is nothing before index 0.
		assertFalse(playlist.moveToPrevious());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.reshuffle();
		List<Integer> order = playlist.shuffleOrder;
		// Starting at the first shuffled position, two advances reach the third, a further advance
		// fails because repeat is OFF, and previous steps back to the second.
		playlist.setCurrentIndex(order.get(0));
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(1), Integer.valueOf(playlist.getCurrentIndex()));
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(order.get(2), Integer.valueOf(playlist.getCurrentIndex()));
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(playlist.moveToPrevious());
		assertEquals(order.get(1), Integer.valueOf(playlist.getCurrentIndex()));
	}
}
