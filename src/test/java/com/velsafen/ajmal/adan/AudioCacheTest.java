/*
 * Robolectric tests that drive the audio cache services through the real screen and a local HTTP
 * server. setUp starts the server, builds a Host and records every cache broadcast in heard. Each
 * test launches the screen over a saved playlist and picks context-menu items; run then delivers
 * the service intents that follow, recording them in order in started. Assertions read cache
 * entries, files on disk, the server's Accept log and the broadcasts. tearDown stops the server
 * and calls Host.reset.
 */
package com.velsafen.ajmal.adan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.velsafen.ajmal.adan.CacheItem.CacheState.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Broadcast actions are CACHE + "broadcast." + name, and extras are X + name.
     */
    private static final String CACHE = "com.velsafen.ajmal.adan.AudioCache.";
    private static final String X = "com.velsafen.ajmal.adan.extra.";
    /**
     * Refilled in every setUp with varying bytes, so a copy that drops or shifts bytes fails
     * assertArrayEquals.
     */
    private static final byte[] BODY = new byte[40000];

    /**
     * Holds one entry per HTTP request, so its size counts the requests that reached the server.
     * It is a concurrent list because the server's thread adds to it while the test reads it.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Only run fills this list; intents pulled and delivered by hand are not recorded.
     */
    private final List<Intent> started = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
        // page* is served as html, missing* is not found, anything else is audio
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Logged before the status is chosen, so refused and failed requests are counted too.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean found = !path.startsWith("/missing");
            // A length of -1 tells HttpServer there is no body, so the 404 carries none.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
            if (found) {
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Host();
        // Tests read and set cache entries on svc directly.
        svc = host.cache.get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        // Listing CATEGORY_DEFAULT lets broadcasts that carry that category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Host.reset();
    }

    /** Host.run, keeping every intent it delivers. */
    private void run() {
        // The 200-round cap ends a chain of services that keep starting each other; normally the
        // loop returns as soon as no intent is waiting.
        for (int round = 0; round < 200; round++) {
            // Idling first runs posted main-thread work, which may start the next service.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(host.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            started.add(intent);
            host.deliver(intent);
        }
    }

    /** Launches the screen (no autoplay) over a saved playlist of tracks served by the test. */
    private void launch(String... names) throws Exception {
        JSONArray items = new JSONArray();
        for (String name : names) {
            // Every track is "remote" and points at the test server, so cache actions download
            // over HTTP.
            items.put(new JSONObject().put("uri", base + name).put("title", name).put("type", "remote"));
        }
        JSONObject playlist = new JSONObject().put("id", "cached").put("name", "Audio57356/cached")
                .put("repeatMode", "OFF").put("shuffleMode", "SEQUENTIAL").put("items", items);
        // Written before the activity is built, so the playlist is on disk when it starts.
        Files.write(host.app.getFileStreamPath("Audio57356_playlist.json").toPath(), playlist.toString().getBytes("UTF-8"));
        host.screen = Robolectric.buildActivity(Audio57356.class, new Intent().putExtra("fromNotification", true)).setup();
        run();
    }

    private void select(int group, int index) {
        // The item id is the row. The group id is the action: 11 is download and play, 12
        // download, 13 cancel, 18 reset progress and 19 delete, as the tests use them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // Calls the handler directly without delivering anything, so the intents it starts wait
        // until run or a manual delivery.
        host.screen.get().onContextItemSelected(item);
    }

    private void menu(int group, int index) {
        select(group, index);
        run();
    }

    private Intent last(String action) {
        // Searches from the end, so the newest broadcast of that action wins.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().equals(CACHE + "broadcast." + action)) {
                return heard.get(i);
            }
        }
        return null;
    }

    /** Where the first delivered intent of that action or service is, -1 when none. */
    private int startedIndex(String name) {
        for (int i = 0; i < started.size(); i++) {
            Intent intent = started.get(i);
            // Matches either an intent's action or its target class, so both action names and
            // service class names can be looked up.
            if (name.equals(intent.getAction()) || name.equals(intent.getComponent().getClassName())) {
                return i;
            }
        }
        return -1;
    }

    /** Download (group 12), ALREADY_IN_CACHE, reset progress (18), delete (19). */
    @Test
    public void downloadsFromMenuThenFindsItInCacheAndDeletesIt() throws Exception {
        launch("a.mp3");
        String uri = base + "a.mp3";

        // On the first download, the file must equal BODY byte for byte and no .part file may
        // remain.
        menu(12, 0);
        CacheItem item = svc.getCacheItem(uri);
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.flagged);
        File file = new File(svc.getCachePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file + ".part").exists());
        // The downloader asks the server for audio only.
        assertEquals("audio/*", accepts.get(0));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // the last download done, the cache file was saved
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheLoader.readFile(host.app, "audio_cache.dat").getItem(uri).flagged);

        // Asking again makes no new request (still one Accept entry), answers ALREADY_IN_CACHE and
        // leaves the entry READY.
        menu(12, 0);
        assertEquals(1, accepts.size());
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(READY, svc.getCacheItem(uri).state);
        // svc has left the foreground once the work ended.
        assertTrue(shadowOf(svc).isForegroundStopped());

        // Progress is set by hand so that the reset has something to clear.
        svc.setItemProgress(uri, 1500);
        menu(18, 0);
        assertEquals(0, svc.getCacheItem(uri).progress);

        menu(19, 0);
        assertFalse(file.exists());
        assertEquals(uri, last("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(svc.getCacheItem(uri).flagged);
    }

    /** Group 11: once downloaded, the autoplay PendingIntent starts AudioService, which plays the file. */
    @Test
    public void downloadAndPlayStartsPlaybackOnceDownloaded() throws Exception {
        launch("a.mp3", "b.mp3");

        // Downloading row 1 with play must send PLAY after the FileDownloader start, naming track
        // 1.
        menu(11, 1);

        assertTrue(svc.getCacheItem(base + "b.mp3").flagged);
        int play = startedIndex("com.velsafen.ajmal.adan.audio.action.PLAY");
        assertTrue(play > startedIndex(FileDownloader.class.getName()));
        assertEquals(AudioService.class.getName(), started.get(play).getComponent().getClassName());
        assertEquals(1, started.get(play).getIntExtra(X + "TRACK_INDEX", -1));
        // the player plays the downloaded file, not the stream
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(host.audio.get().isPlaying());
        assertFalse(host.audio.get().isStreaming());
        assertEquals("b.mp3", host.audio.get().getNowPlayingText());
    }

    /** A refused type and an HTTP error end in ERROR; a cancel (group 13) ends the queued download. */
    @Test
    public void refusedTypeHttpErrorAndCancelLeaveNoFile() throws Exception {
        launch("page.mp3", "missing.mp3", "c.mp3");

        // page.mp3 is served as text/html and missing.mp3 as 404, and each error message must name
        // its reason.
        String[] names = {"page.mp3", "missing.mp3"}, reasons = {"text/html", "404"};
        for (int i = 0; i < 2; i++) {
            menu(12, i);
            String path = svc.getCachePath(base + names[i]);
            assertEquals(ERROR, svc.getCacheItem(base + names[i]).state);
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
            assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains(reasons[i]));
        }

        // Android hands the cancel to onStartCommand while the download still waits in the queue
        String uri = base + "c.mp3";
        // select only queues the intents; they are then pulled and delivered with the cancel
        // first.
        select(12, 2);
        select(13, 2);
        Intent download = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.velsafen.ajmal.adan.FileDownloader.action.CANCEL", cancel.getAction());
        host.deliver(cancel);
        host.deliver(download);
        run();
        assertEquals(CANCELLED, svc.getCacheItem(uri).state);
        assertFalse(new File(svc.getCachePath(uri)).exists());
        // Two requests in all means the cancelled c.mp3 never reached the server.
        assertEquals(2, accepts.size());

        // the cancel is used up: the track downloads when asked again
        menu(12, 2);
        assertEquals(DOWNLOADED, svc.getCacheItem(uri).state);
    }

    /** SAVE_CACHE then LOAD_CACHE give back the same entries; a missing or foreign file is an ERROR. */
    @Test
    public void savedCacheLoadsBackWithTheSameEntries() throws Exception {
        // Entries are set straight on svc, including a temp path, so every stored field can be
        // compared after loading.
        svc.setItemStatus("http://h/1.mp3", DOWNLOADED);
        svc.setItemFlag("http://h/1.mp3", true);
        svc.setItemProgress("http://h/1.mp3", 1234);
        svc.setItemStatus("http://h/2.mp3", QUEUED);
        svc.cache.setTempPath("http://h/2.mp3", "/tmp/2.part");
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        // putExtra changes save itself, so every later new Intent(save) also names copy.dat.
        host.app.startService(save.putExtra(X + "FILENAME", "copy.dat"));
        run();
        assertEquals("copy.dat", last("SAVED").getStringExtra(X + "FILENAME"));

        Intent load = new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        host.app.startService(new Intent(load).putExtra(X + "FILENAME", "copy.dat"));
        run();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
        // LOAD_CACHE keeps the loaded map apart from the one in use.
        assertNotSame(svc.cache, loaded);
        assertEquals(2, loaded.items.size());
        for (String key : svc.cache.items.keySet()) {
            CacheItem a = svc.cache.getItem(key), b = loaded.getItem(key);
            assertEquals(key, b.fileName);
            assertEquals(a.state, b.state);
            assertEquals(a.flagged, b.flagged);
            assertEquals(a.progress, b.progress);
            assertEquals(a.tempPath, b.tempPath);
        }

        try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        // A file that does not exist and a file that is not a cache both give ERROR and register
        // no map.
        for (String name : new String[]{"none.dat", "bad.dat"}) {
            heard.clear();
            host.app.startService(new Intent(load).putExtra(X + "FILENAME", name));
            run();
            assertNotNull(last("ERROR"));
            assertNull(AudioCacheService.getCacheMap(name));
        }

        // a change made after the saver has written, before its SAVED arrives, is saved next time
        host.app.startService(new Intent(save));
        // Delivers SAVE to svc and then runs the saver it started by hand, so the saver's SAVED
        // broadcast is still pending.
        host.deliver(shadowOf(host.app).getNextStartedService());
        Intent saver = shadowOf(host.app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        // The pause puts the change at a later time than the write.
        Thread.sleep(2);
        svc.setItemStatus("http://h/3.mp3", QUEUED);
        run();
        // ONLY_IF_CHANGED still writes, because the entry for 3.mp3 was added after the last
        // write.
        host.app.startService(new Intent(save).putExtra(X + "ONLY_IF_CHANGED", true));
        run();
        byte[] saved = Files.readAllBytes(host.app.getFileStreamPath("copy.dat").toPath());
        // ISO-8859-1 maps every byte to a char, so the raw file can be searched for the uri text.
        assertTrue(new String(saved, "ISO-8859-1").contains("http://h/3.mp3"));
    }

    /** A download finished after the screen switched files is recorded in its own file by the updater. */
    @Test
    public void resultForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        String uri = base + "d.mp3";
        // another screen's cache file is open and a download with autoplay was asked for there
        svc.selectCacheFile("Other_cache.dat", true);
        Intent autoplay = new Intent(CACHE + "action.SET_ITEM", null, host.app, AudioCacheService.class);
        svc.startDownload(uri, false, true, PendingIntent.getService(host.app, 1, autoplay, 0));

        // Launching with no tracks moves svc to audio_cache.dat. The download's result must then
        // reach Other_cache.dat through AudioCacheUpdater, not the open map.
        launch();

        assertEquals("audio_cache.dat", svc.currentFile);
        assertFalse(svc.hasItem(uri));
        assertTrue(startedIndex(AudioCacheUpdater.ACTION_SET_DOWNLOADED) >= 0);
        CacheItem item = AudioCacheLoader.readFile(host.app, "Other_cache.dat").getItem(uri);
        assertEquals(DOWNLOADED, item.state);
        assertTrue(item.flagged);
        assertTrue(new File(svc.getCachePath(uri)).exists());
        assertEquals(uri, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // Autoplay fires only after the updater has recorded the download.
        assertTrue(startedIndex(autoplay.getAction()) > startedIndex(AudioCacheUpdater.ACTION_SET_DOWNLOADED));
    }

    /** Bind, switch to audio_cache.dat, merge the screen's own file once, then sync flags with files. */
    @Test
    public void screenMergesItsCacheFileOnceAndSyncsFlagsWithFiles() throws Exception {
        // Marks external storage as mounted before any cache path is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String lost = base + "lost.mp3", kept = base + "kept.mp3", gone = base + "gone.mp3";
        // lost is flagged and downloaded but has no file; kept is downloaded and unflagged with a
        // file; gone is downloaded with neither a flag nor a file.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(lost, DOWNLOADED);
        own.setFlag(lost, true);
        own.setStatus(kept, DOWNLOADED);
        own.setStatus(gone, DOWNLOADED);
        // Stored under the screen's own cache file name, which the launch merges into
        // audio_cache.dat and then deletes.
        AudioCacheSaver.writeFile(host.app, "Audio57356_cache.dat", own);
        new File(own.getDirectory()).mkdirs();
        assertTrue(new File(own.getPath(kept)).createNewFile());

        launch("lost.mp3", "kept.mp3", "gone.mp3");

        assertEquals("audio_cache.dat", svc.currentFile);
        assertSame(svc.cache, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals("Audio57356_cache.dat", last("LOADED").getStringExtra(X + "FILENAME"));
        assertFalse(host.app.getFileStreamPath("Audio57356_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio57356_cache.dat"));
        assertTrue(svc.hasItem(lost) && svc.hasItem(kept) && svc.hasItem(gone));

        // the playlist came after the first sync: coming back runs it over the loaded playlist
        started.clear();
        host.screen.stop().restart().resume();
        run();
        // The merge must not run a second time.
        for (Intent intent : started) {
            assertFalse(intent.getBooleanExtra(X + "MERGE_AND_DELETE", false));
        }
        // The sync removes lost's flag but leaves it DOWNLOADED, flags kept for its file, and
        // drops gone to NONE.
        assertFalse(svc.getCacheItem(lost).flagged);
        assertEquals(DOWNLOADED, svc.getCacheItem(lost).state);
        assertTrue(svc.getCacheItem(kept).flagged);
        assertEquals(NONE, svc.getCacheItem(gone).state);
    }
}
