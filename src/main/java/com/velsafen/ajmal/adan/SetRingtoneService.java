/*
 * An IntentService that handles one intent at a time on its worker thread, taking an AudioItem, an
 * optional asset folder and a RingtoneManager type from the extras. onHandleIntent runs
 * copyToStorage, then register, then makes the new MediaStore uri the default for the type. The
 * order matters because MediaStore needs the copied file and the default needs its uri. Any
 * exception along the way becomes the ERROR broadcast instead of RINGTONE_SET.
 */
package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the shared
 * folder of that type, registers it in MediaStore and makes it the default. Broadcasts
 * RINGTONE_SET (with the content uri) or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String AUDIO_ITEM = "com.velsafen.ajmal.adan.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.velsafen.ajmal.adan.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.velsafen.ajmal.adan.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_URI = "com.velsafen.ajmal.adan.SetRingtoneService.RINGTONE_URI";
    private static final String RINGTONE_SET = "com.velsafen.ajmal.adan.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.velsafen.ajmal.adan.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without a type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copyToStorage(item, folder, type);
            Uri uri = register(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET).putExtra(RINGTONE_URI, uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(ERROR);
        }
        // The intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the asset (relative to the folder when one is set) or the local file to the type's folder. */
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        String dirType;
        // Any type other than notification or alarm goes to the ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dirType = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dirType = Environment.DIRECTORY_ALARMS;
        } else {
            dirType = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Only the last path segment is kept. For example, asset "adhan/fajr.mp3" with folder
        // "sounds" is read from "sounds/adhan/fajr.mp3" and written as fajr.mp3. An existing file
        // of that name is overwritten.
        File file = new File(dir, new File(item.uri).getName());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        } else {
            in = new FileInputStream(item.uri);
        }
        // Because in is listed as a resource, it is closed even when opening the output file
        // throws.
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = from.read(buffer)) != -1) {
                to.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Adds the file to MediaStore as a sound of the given type. */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        // Takes the text after the last dot and lower-cases it, so "Fajr.MP3" gives "mp3". A name
        // without a dot is used whole, and an unknown extension leaves the MIME type null.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only the flag for the given type is true, and the sound is kept out of the music list.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The path decides whether the internal or the external audio table receives the row.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        Uri uri = getContentResolver().insert(table, values);
        // A null uri is turned into an exception so that onHandleIntent reports ERROR instead of
        // setting a null default.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }
}
