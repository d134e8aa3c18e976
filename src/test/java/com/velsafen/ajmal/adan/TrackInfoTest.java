/*
 * Serves a stats page from a local HttpServer and writes a saved playlist of an asset, a remote
 * file and a stream on that server before launching the screen. The tests then drive track info
 * and share the way menu clicks do. Embedded tags come from ShadowMediaMetadataRetriever, keyed by
 * the asset's package offset or by a url, while stream stats come from /7.html, whose answer
 * statsBody sets and whose requests agents counts.
 */
package com.velsafen.ajmal.adan;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Track info and share through the screen's menus, on a saved playlist of an asset, a remote file and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog's multi-line texts are compared with the platform's line separator between lines.
	 */
	private static final String NL = System.lineSeparator();
	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it between
	 * requests; null makes /7.html answer 404.
	 */
	private volatile String statsBody;
	/**
	 * User-Agent of each /7.html request in arrival order; its size counts how often stats were
	 * asked for.
	 */
	private final List<String> agents = new ArrayList<>();
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, read back into base; backlog 0 means the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = statsBody != null ? statsBody.getBytes("UTF-8") : new byte[0];
			// Length -1 sends the 404 with no body; otherwise 200 with the exact byte count, so
			// the empty write below adds nothing for a 404.
			exchange.sendResponseHeaders(statsBody != null ? 200 : 404, statsBody != null ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new Host();
		// Single quotes keep the string readable and become double quotes before writing, so no
		// value may contain an apostrophe. currentIndex 2 makes the stream the current item, which
		// the toolbar share uses.
		String json = "{'id':'Audio57356/playlist_447378_437239_57356','name':'Audio57356/playlist_447378_437239_57356'," +
			"'folder':'Audio57356','className':'com.velsafen.ajmal.adan.Audio57356','repeatMode':'OFF'," +
			"'shuffleMode':'SEQUENTIAL','currentIndex':2,'items':[" +
			"{'uri':'adhan_fajr.ogg','title':'Adhan Fajr','artist':'Mishary','year':'2001','description':'Dawn','type':'asset'}," +
			"{'uri':'" + base + "/a.mp3','title':'Remote','type':'remote'}," +
			"{'uri':'" + base + "/stream','title':'Radio','description':'Live','type':'stream'}]}";
		// Written into the app's files folder before launch, so the screen finds the playlist when
		// it starts.
		try (OutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio57356_playlist.json"))) {
			out.write(json.replace('\'', '"').getBytes("UTF-8"));
		}
		host.launch(new Intent().putExtra("fromNotification", true));
		// the screen opens a new descriptor per request: key the asset by its offset in the package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() throws Exception
	{
		server.stop(0);
		Host.reset();
	}

	private String assetKey() throws Exception
	{
		// Matches the transform set in setUp: every descriptor opened on this asset has the same
		// start offset, so all map to one key.
		return "asset@" + host.app.getAssets().openFd("Audio57356/adhan_fajr.ogg").getStartOffset();
	}

	/** Long-press row -> Track info, then the info dialog the screen shows. */
	private Dialog info(int row)
	{
		// Android prepares a managed dialog at every showDialog, Robolectric only when it creates one:
		// forget the info dialog (TRACK_INFO_DIALOG, 2) so that the next one is prepared afresh
		host.screen.get().removeDialog(2);
		// The item id is the row position and group 6 picks Track info; onContextItemSelected must
		// report it handled.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		assertTrue(host.screen.get().onContextItemSelected(item));
		host.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	private static void assertShown(Dialog dialog, boolean shown, int... ids)
	{
		for (int id : ids) {
			assertEquals(shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
		}
	}

	/** Embedded tags of an asset and of a remote file; listener stats of a live stream. */
	@Test
	public void trackInfoForAssetRemoteFileAndStream() throws Exception
	{
		// Tags are stored under the asset's key so that whatever descriptor the screen opens for
		// it finds them.
		ShadowMediaMetadataRetriever.addMetadata(assetKey(), METADATA_KEY_TITLE, "Fajr");
		ShadowMediaMetadataRetriever.addMetadata(assetKey(), METADATA_KEY_ARTIST, "Al-Afasy");
		ShadowMediaMetadataRetriever.addMetadata(assetKey(), METADATA_KEY_ALBUM, "Adhan");
		ShadowMediaMetadataRetriever.addMetadata(assetKey(), METADATA_KEY_YEAR, "2005");
		Dialog dialog = info(0);
		assertEquals("Fajr", text(dialog, R.id.title_text));
		assertEquals("Al-Afasy", text(dialog, R.id.artist_text));
		assertEquals("Adhan", text(dialog, R.id.album_text));
		assertEquals("2005", text(dialog, R.id.year_text));
		assertShown(dialog, true, R.id.artist_heading, R.id.album_line, R.id.year_text);
		// the file has no description and no stats: those sections are hidden
		assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.description_line, R.id.description_text);

		// a remote file read from its url; tags it lacks are hidden
		ShadowMediaMetadataRetriever.addMetadata(base + "/a.mp3", METADATA_KEY_TITLE, "Remote tag");
		// Only a title is registered for the remote url, so artist, album and year are all hidden.
		dialog = info(1);
		assertEquals("Remote tag", text(dialog, R.id.title_text));
		assertShown(dialog, false, R.id.artist_heading, R.id.album_text, R.id.year_line);

		// a live stream: the server's 7.html, asked for as a browser
		statsBody = "<html><body>12,1,30,100,20,128,Song, with comma</body></html>";
		// Six numbers, then the song: 12 current and 20 unique listeners, 30 peak, 100 max and 128
		// kbps; everything after the sixth comma stays one field, keeping "Song, with comma".
		dialog = info(2);
		assertEquals("Mozilla/5.0", agents.get(0));
		assertEquals(base + "/stream" + NL + NL + "Song, with comma", text(dialog, R.id.title_text));
		assertEquals("Stream is online" + NL + "Listeners: 12 (20 unique)" + NL + "Peak listeners: 30" + NL +
			"Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertShown(dialog, false, R.id.artist_heading, R.id.year_text);
		assertNull(host.screen.get().lastFailedUrl);
	}

	/** Errors: an unreadable asset, and a stats url that fails is remembered across recreation. */
	@Test
	public void failedInfoIsShownBareAndFailedStatsUrlIsNotAskedAgain() throws Exception
	{
		// Any retriever opened on the asset throws, and the dialog falls back to "(no title)" with
		// the other fields hidden.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(assetKey()), new IllegalArgumentException());
		Dialog dialog = info(0);
		assertEquals("(no title)", text(dialog, R.id.title_text));
		assertShown(dialog, false, R.id.artist_text, R.id.description_text);

		// 404, then a page that is no stats page
		for (String body : new String[]{null, "<html><body>down</body></html>"}) {
			statsBody = body;
			// Cleared before each round so that the second body is really requested; agents
			// reaches 2 after the loop.
			host.screen.get().lastFailedUrl = null;
			dialog = info(2);
			assertEquals(base + "/stream", text(dialog, R.id.title_text));
			assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_text);
			assertEquals(base + "/stream", host.screen.get().lastFailedUrl);
		}

		// Recreation must keep lastFailedUrl; the check after it fails if the new screen starts
		// clear.
		host.screen.recreate();
		host.run();
		assertEquals(base + "/stream", host.screen.get().lastFailedUrl);
		// now the server would answer, but the screen shows the playlist's entry without asking
		statsBody = "12,1,30,100,20,128,Song";
		dialog = info(2);
		// Still 2: the remembered url was not requested a third time, so the dialog shows the
		// playlist's title and description instead of stats.
		assertEquals(2, agents.size());
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals("Live", text(dialog, R.id.description_text));
		assertShown(dialog, false, R.id.shoutcast_text);
	}

	/** Share from the menu (the current item) and from a row's context menu. */
	@Test
	public void shareSendsListeningText()
	{
		Audio57356 screen = host.screen.get();
		// Toolbar share sends the current item, index 2 in the playlist, as its title and url.
		screen.onOptionsItemSelected(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Listening to Radio " + base + "/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 is Share in a row's menu; for the asset row the text is built from the
		// playlist's title, artist and year, with no url.
		RoboMenuItem row = new RoboMenuItem(0);
		row.setGroupId(4);
		screen.onContextItemSelected(row);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Adhan Fajr (Mishary, 2001)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
