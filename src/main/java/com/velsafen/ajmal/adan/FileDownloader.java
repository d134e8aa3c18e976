/*
 * An IntentService that runs queued download requests one at a time on its worker thread,
 * streaming each response into a part file and renaming it into place only once complete. Cancels
 * arrive as ACTION_CANCEL intents: onStartCommand records them at once in a static map keyed by
 * uri, and the download checks that map before starting and between chunks. Every outcome is a
 * local broadcast built by result, so receivers can match it to its request by the echoed uri,
 * path and cache file name.
 */
package com.velsafen.ajmal.adan;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent over HTTP(S) into TO_PATH + ".part", then renames it to TO_PATH.
 * Its progress and result go out as local broadcasts that carry FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME of the request.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a cancel request; every other intent is taken as a download request.
     */
    static final String ACTION_CANCEL = "com.velsafen.ajmal.adan.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.velsafen.ajmal.adan.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.velsafen.ajmal.adan.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.velsafen.ajmal.adan.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.velsafen.ajmal.adan.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.velsafen.ajmal.adan.FileDownloader.broadcast.ERROR";

    /**
     * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME are echoed in every broadcast; AUTOPLAY and
     * AUTOPLAY_INTENT appear only in DOWNLOADED, the byte counts only in PROGRESS and
     * ERROR_MESSAGE only in ERROR.
     */
    static final String EXTRA_FROM_URI = "com.velsafen.ajmal.adan.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.velsafen.ajmal.adan.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.velsafen.ajmal.adan.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velsafen.ajmal.adan.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.velsafen.ajmal.adan.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_AUTOPLAY = "com.velsafen.ajmal.adan.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.velsafen.ajmal.adan.extra.AUTOPLAY_INTENT";
    static final String EXTRA_TIMESTAMP = "com.velsafen.ajmal.adan.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.velsafen.ajmal.adan.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.velsafen.ajmal.adan.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.velsafen.ajmal.adan.extra.ERROR_MESSAGE";

    /**
     * Applied to both the connect and each read, so a server that sends nothing for 30 s ends the
     * download with an IOException.
     */
    private static final int TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Cancel requests by uri, with the time they were made. A download requested no later than
     * the cancel of its uri is cancelled; one requested afterwards is not.
     */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, on the main thread, as soon as it is sent: the download running on
     * the worker thread, or queued behind it, sees it. The intent is still queued and reaches
     * onHandleIntent too.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only cancels are handled here; super still queues every intent, cancels included, for
        // onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            requestCancel(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Usually already taken by onStartCommand; recording it again changes nothing for
            // downloads asked for after it.
            requestCancel(intent);
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing or empty uri or path ends in an error broadcast before any network work.
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        // A request without a timestamp counts as made at 0, so any recorded cancel of its uri
        // cancels it.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (takeCancel(fromUri, requestTime)) {
            broadcast(result(BROADCAST_CANCELLED, intent));
            return;
        }
        broadcast(result(BROADCAST_DOWNLOADING, intent));

        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed uri throws MalformedURLException, an IOException, and so ends in the
            // catch below as an error broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; nothing has been written yet, so there is
            // no part file to remove.
            if (status < 200 || status >= 300) {
                broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            // A null content type or no refusal list lets the body through.
            if (isUnacceptable(contentType, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(intent, "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }
            // An unknown length (-1) goes out as 0, the receiver's "no total".
            long total = Math.max(connection.getContentLengthLong(), 0);
            File parent = partFile.getParentFile();
            if (parent != null) {
                // A failed mkdirs surfaces as the FileNotFoundException of the output stream
                // below.
                parent.mkdirs();
            }
            long progress = 0;
            // Starting at -500 makes the first chunk always broadcast: elapsedRealtime is never
            // negative, so now minus -500 is at least 500.
            long lastProgressTime = -PROGRESS_INTERVAL_MS;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read of up to 16384 bytes, so a cancel takes effect at
                    // the next chunk; the partial file is closed and removed, and the finally
                    // below still closes both streams.
                    if (takeCancel(fromUri, requestTime)) {
                        out.close();
                        partFile.delete();
                        broadcast(result(BROADCAST_CANCELLED, intent));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = SystemClock.elapsedRealtime();
                    // Example: chunks at 0, 300 and 600 ms broadcast at 0 and 600; the one at 300
                    // only adds to progress.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progress, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Sent after the loop so receivers always see the final byte count, even when the last
            // chunk fell inside the interval.
            broadcastProgress(intent, progress, total);
            File file = new File(toPath);
            // The old file is removed before the rename, so a failed rename leaves neither the old
            // file nor the part file.
            if (file.exists()) {
                file.delete();
            }
            if (!partFile.renameTo(file)) {
                partFile.delete();
                broadcastError(intent, "Unable to move the download to " + toPath);
                return;
            }
            // Only the DOWNLOADED broadcast passes the autoplay flag and PendingIntent on to the
            // receiver.
            broadcast(result(BROADCAST_DOWNLOADED, intent)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    .putExtra(EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
        } catch (IOException e) {
            // Any I/O failure, a timeout included, drops the part file; the message falls back to
            // the exception's toString when it has none.
            partFile.delete();
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // Runs on every exit of the try, including the early returns after an error
                // broadcast.
                connection.disconnect();
            }
        }
    }

    private static void requestCancel(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null) {
            // A cancel without a timestamp is stamped with the current wall-clock time; put keeps
            // only the latest cancel per uri.
            cancelRequests.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
    }

    /** True, and the request is used up, when the uri was cancelled after this download was asked for. */
    private static boolean takeCancel(String uri, long requestTime) {
        // One cancel stops at most one download, since a match removes it. Example: with a cancel
        // at 1000, a download asked for at 900 is cancelled; one asked for at 1100 runs and leaves
        // the cancel in place.
        Long cancelTime = cancelRequests.get(uri);
        if (cancelTime != null && cancelTime >= requestTime) {
            cancelRequests.remove(uri);
            return true;
        }
        return false;
    }

    /** Compares the type without its parameters ("audio/mpeg; charset=..."), ignoring case. */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        // Example: "Audio/MPEG; x" becomes "audio/mpeg"; refused entries are trimmed and
        // lower-cased the same way before comparing.
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String refused : unacceptable) {
            if (refused != null && refused.trim().toLowerCase(Locale.US).equals(type)) {
                return true;
            }
        }
        return false;
    }

    private Intent result(String action, Intent request) {
        // IntentFilter matching needs every category of the intent in the filter, so receivers
        // must list CATEGORY_DEFAULT to get these broadcasts.
        return new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
                .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        broadcast(result(BROADCAST_PROGRESS, request)
                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                .putExtra(EXTRA_TOTAL_BYTES, total));
    }

    private void broadcastError(Intent request, String message) {
        broadcast(result(BROADCAST_ERROR, request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Broadcasts stay inside the app's process and reach only receivers registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
