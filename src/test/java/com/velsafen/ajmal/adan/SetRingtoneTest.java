/*
 * Starts SetRingtoneService with the extras the screen sends, then checks its single reply on
 * LocalBroadcastManager, the rows it inserts into a recording provider under the "media"
 * authority, and the default sound RingtoneManager reports. JUnit makes a new instance per test,
 * so the provider, its rows and the receiver start fresh each time.
 */
package com.velsafen.ajmal.adan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix shared by the service's actions and extra keys, e.g. S + "ERROR".
     */
    private static final String S = "com.velsafen.ajmal.adan.SetRingtoneService.";

    /** MediaStore as a target-28 app sees it: takes _data, which Robolectric's fake refuses. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * Records every row and returns the table uri with the row count as id, so the first
         * insert gives .../1 and the third .../3.
         */
        public Uri insert(Uri uri, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(uri, rows.size()); }
        public String getType(Uri uri) { return null; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final Host host = new Host();
    private final Media media = Robolectric.setupContentProvider(Media.class, "media");
    private final List<Intent> received = new ArrayList<>();

    {
        // One receiver takes both replies, so setAs can tell success from failure by the action
        // alone.
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** Starts the service as Audio57356.startSetRingtone does; returns the one broadcast that came back. */
    private Intent setAs(AudioItem item, int type) {
        // Cleared first so that the count below covers only this call.
        received.clear();
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "Audio57356").putExtra(S + "RINGTONE_TYPE", type));
        host.run();
        // Exactly one reply must have arrived once host.run() returns; none or two fails here.
        assertEquals(1, received.size());
        return received.get(0);
    }

    /** The playlist's first track, set as each type, is copied, registered and made the default. */
    @Test
    public void assetTrackBecomesDefaultOfEachType() {
        AudioItem item = new AudioItem("adhan_fajr.ogg", "Adhan Fajr", null, "asset");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM,
                AudioColumns.IS_MUSIC};
        // types, dirs and flags line up by index: i = 2 is alarm, the Alarms folder and IS_ALARM.
        for (int i = 0; i < 3; i++) {
            Intent result = setAs(item, types[i]);
            assertEquals(S + "RINGTONE_SET", result.getAction());
            assertEquals(result.getStringExtra(S + "RINGTONE_URI"),
                    String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i])));
            // rows.get(i) relies on each call inserting exactly one row, in order: ringtone,
            // notification, alarm.
            ContentValues row = media.rows.get(i);
            File copy = new File(row.getAsString(AudioColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), item.uri), copy);
            assertTrue(copy.length() > 0);
            assertEquals("Adhan Fajr", row.getAsString(AudioColumns.TITLE));
            assertEquals("audio/ogg", row.getAsString(AudioColumns.MIME_TYPE));
            for (int j = 0; j < 4; j++) {
                // Only the flag of the current type is true; IS_MUSIC, at j = 3, must be false in
                // all three rows, and a missing flag gives null and fails.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
        }
    }

    /** A track missing from the assets gives ERROR and sets nothing. */
    @Test
    public void missingAssetGivesError() {
        Intent result = setAs(new AudioItem("missing.ogg", "Missing", null, "asset"), RingtoneManager.TYPE_ALARM);
        assertEquals(S + "ERROR", result.getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
