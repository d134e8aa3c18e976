/*
 * Runs an Android service, both started and bound, that keeps the active AudioCacheMap of
 * downloaded audio and works with four helper services: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. It starts each helper with an intent and hears its
 * results through LocalBroadcastManager receivers, which are registered in onCreate and removed in
 * onDestroy. Each download handed to FileDownloader raises a counter and shows a foreground
 * notification. Each finished, cancelled or failed download lowers the counter, and at zero the
 * map is saved if it changed and the notification is removed. Item status changes set
 * lastChangeTime and completed saves set lastSaveTime, and comparing the two decides whether a
 * save is due. A static registry maps cache file names to maps so getCacheMap can find a map by
 * name.
 */
package com.velsafen.ajmal.adan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the cache file whose map is active. Each download job is stamped with it, and
     * FileDownloaderReceiver compares the stamp with the current value to decide whether a result
     * belongs to the active map.
     */
    String currentFile = "";
    /**
     * When non-empty, names a file to load once the running save reports any result. loadFile
     * clears it when a load for that same file starts.
     */
    private String pendingLoadFile = "";
    /**
     * Millisecond times from System.currentTimeMillis. lastChangeTime is set on each item status
     * change and after a load or merge, saveStartTime is set when a save starts, and lastSaveTime
     * takes saveStartTime when that save reports SAVED.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcast;
    /**
     * Count of download jobs handed to FileDownloader and not yet finished. The result handlers
     * clamp it so it never drops below zero.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created lazily and set back to null when it
     * empties, so null and empty both mean that nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Names of the file being saved and the file being loaded, "" when none. startSaver and
     * loadFile skip a second request for the name held here.
     */
    private String savingFile, loadingFile;

    /**
     * Optional outside listener. itemListener forwards each status change to it when it is
     * non-null.
     */
    private CacheStore.Listener listener;
    /**
     * Turns the map's asynchronous delete results into DELETED or ERROR local broadcasts.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String filePath, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(filePath, fileName);
            } else {
                broadcastFileError(filePath, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    AudioCacheMap cache = new AudioCacheMap(cacheMapListener);
    /**
     * Attached as the itemListener of whichever map is active, so every status change goes through
     * the three steps below.
     */
    private CacheStore.Listener itemListener = new Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Setting this time is what makes hasChangesSinceSave true. For example, a change at
            // 5000 after a save that started at 4000 leaves a save due.
            lastChangeTime = System.currentTimeMillis();
            // The status is sent as its enum name, so a receiver can rebuild it with
            // CacheItem.CacheState.valueOf.
            AudioCacheService.this.localBroadcast.sendBroadcast(
                    new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.velsafen.ajmal.adan.extra.STATUS", status.name())
                            .putExtra("com.velsafen.ajmal.adan.extra.FILE", key));
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry of maps by cache file name, shared across the process by every instance of this
     * service. It is a ConcurrentHashMap, which rejects null keys and values, so registerCacheMap
     * removes the entry instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every status and result broadcast in this class, and every helper result it listens for,
        // goes through this manager, so the traffic stays within the app's process.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The builder in getNotificationBuilder
        // posts to the "audio_cache" id created here, which has low importance, is hidden on the
        // lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }
        // Falls back to a fresh map when the field holds null or AudioCacheMap.EMPTY. The map then
        // gets itemListener, so its changes are timed and broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheMapListener);
        }
        cache.itemListener = itemListener;
        // Each receiver is registered at most once, and its filter lists the actions its onReceive
        // handles. CATEGORY_DEFAULT is added because a filter matches an intent only when it holds
        // every category the intent carries.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.ajmal.adan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velsafen.ajmal.adan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velsafen.ajmal.adan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velsafen.ajmal.adan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velsafen.ajmal.adan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.ajmal.adan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velsafen.ajmal.adan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velsafen.ajmal.adan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Set to "" so that no save counts as in progress, which is the state startSaver
                // compares each requested name against.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Set to "" so that no load counts as in progress before loadFile is first called.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velsafen.ajmal.adan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velsafen.ajmal.adan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velsafen.ajmal.adan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the request. START only brings the service up, SET_ITEM does nothing,
        // and any other action falls through to the return.
        String action = intent.getAction();
        if (action.equals("com.velsafen.ajmal.adan.AudioCache.action.START")) {}

        else if (action.equals("com.velsafen.ajmal.adan.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // receives an empty name and does nothing.
            if ((name == null || name.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                name = currentFile;
            }
            // With ONLY_IF_CHANGED true, the save runs only when some change was made after the
            // start of the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.velsafen.ajmal.adan.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(name);
            }
        }

        else if (action.equals("com.velsafen.ajmal.adan.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                name = currentFile;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(name);
        }

        else if (action.equals("com.velsafen.ajmal.adan.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.velsafen.ajmal.adan.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velsafen.ajmal.adan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY", false);
            // The optional PendingIntent goes to FileDownloader and is sent by the DOWNLOADED
            // handler when AUTOPLAY is true.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.velsafen.ajmal.adan.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FROM_URI");
            deleteFile(uri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so helper results that arrive later no longer reach
        // this instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save goes to AudioCacheSaver if changes are pending. Because its receiver was
        // already removed, this instance does not hear the outcome.
        saveIfChanged();

        // The listeners are detached because the map may stay in the static registry and would
        // otherwise call back into the destroyed service. Once cache is null, the public lookups
        // return their empty defaults.
        if (cache != null) {

            cache.itemListener = null;
            cache.deleteListener = null;

        }
        cache = null;
        super.onDestroy();

    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when new clients bind after all earlier
        // clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stores map under fileName, or removes that entry when map is null; for example,
     * registerCacheMap("a", null) drops "a". A null or empty name is ignored, and the registry is
     * created on first use.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(fileName, map);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for an empty name or when nothing has been registered yet.
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }


    /**
     * Reads the flag written by markNotFound from the private preferences file
     * "AudioCacheService", under the key "notfound_" plus the file name (for a file "main" the key
     * is "notfound_main"). Returns false for an empty name or an unset key.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a later isNotFound in the same process sees the flag straight
                    // away.
                    editor.apply();
                }
            }
        }
    }

    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            // Saves under currentFile. startSaver ignores the call when currentFile is empty or is
            // already being saved.
            startSaver(currentFile, cache);
        }
    }

    private boolean hasChangesSinceSave() {
        // Example: a change at 1200 after a save that started at 1000 is due. Once a save started
        // at 1300 reports SAVED, lastSaveTime is 1300 and no save is due until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so a URI added by both startDownload and the DOWNLOADING
        // handler appears only once.
        pendingDownloads.add(key);
    }

    /**
     * The builder is made once and reused, so each progress update only changes its text and bar.
     * Ongoing keeps the notification from being swiped away, and alert-once stops each update from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void saveCache(String fileName) {
        // Always saves the active map, whatever name is given, so a name other than currentFile
        // writes the current map under that name.
        startSaver(fileName, cache);
    }

    /**
     * Stops using the cache of fileName. Its map stays registered, so a save that was started for
     * it still finds it, but it no longer reports to this service.
     */
    final void closeCache(String fileName) {
        if (fileName != null && fileName.equals(currentFile)) {
            if (cache != null) {
                cache.itemListener = null;
                cache.deleteListener = null;
            }
            currentFile = "";
        }
    }


    /**
     * If no map is registered under fileName, a fresh map becomes active, is registered, and a
     * load from file starts. Otherwise the registered map is wired to this service and becomes
     * active, after merge is called on it with the previous cache when forcePrevious is set.
     * currentFile changes in both cases.
     */
    final void selectCacheFile(String fileName, boolean forcePrevious) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(cacheMapListener);
            cache.itemListener = itemListener;
            registerCacheMap(fileName, cache);
            // When this runs from the LOADED handler, loadingFile still equals fileName, so
            // loadFile does not start a second load.
            loadFile(fileName);
        }
        else {
            map.deleteListener = cacheMapListener;
            map.itemListener = itemListener;
            if (forcePrevious && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFile = fileName;
    }

    public final boolean startDownload(
            String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight counts as success without being queued again, and this check
        // runs before the cache and URI checks.
        if (isPendingDownload(uri)) {
            return true;
        }
        // No active map, or an empty URI, means no job can be queued.
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // Unless overwrite is set, an entry whose file still exists is marked READY and announced
        // as ALREADY_IN_CACHE, with no download and no notification. An entry whose file is gone
        // falls through and is fetched again.
        if (!overwrite && cache.contains(uri)) {
            String path = cache.getPath(uri);
            if (new File(path).exists()) {
                cache.setStatus(uri, CacheItem.CacheState.READY);
                localBroadcast.sendBroadcast(
                        new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.ALREADY_IN_CACHE")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", uri)
                                .putExtra("com.velsafen.ajmal.adan.extra.TO_PATH", path));
                return true;
            }
        }
        // When downloads are not allowed, no job is queued.
        if (!NetworkPrefs.isDownloadAllowed()) {
            return false;
        }
        // The content text is reset because the shared builder may still hold a file name from an
        // earlier progress update.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter and the foreground notification are raised only for a job handed to
        // FileDownloader. Only the DOWNLOADED, CANCELLED and ERROR results decrement it, and at
        // zero the cache is saved and the notification removed.
        activeDownloads++;
        // Every queued job uses the same notification id, so there is a single foreground
        // notification, and the PROGRESS handler replaces it through notify.
        startForeground(R.id.audio_download_notification, notification);
        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        // Creates the cache directory before the download starts; mkdirs returns false rather than
        // throwing when the directory already exists.
        new File(cache.getDirectory()).mkdirs();
        String tempPath = cache.getTempPath(uri);
        cache.setTempPath(uri, tempPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.velsafen.ajmal.adan.extra.TO_PATH", cache.getPath(uri));
        downloadIntent.putExtra("com.velsafen.ajmal.adan.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY", autoplay);
        // Stamped with the active file name at queue time. FileDownloaderReceiver compares it with
        // currentFile, which may have changed by the time the result arrives.
        downloadIntent.putExtra("com.velsafen.ajmal.adan.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.velsafen.ajmal.adan.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.velsafen.ajmal.adan.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeType = new ArrayList<>();
        unacceptableMimeType.add("text/html");
        downloadIntent.putStringArrayListExtra("com.velsafen.ajmal.adan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeType);
        startService(downloadIntent);
        // Recorded after the job starts, so isPendingDownload turns away repeat requests for this
        // URI until a result removes it.
        addPendingDownload(uri);
        return true;
    }


    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final boolean downloadFile(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, the name is empty, NetworkPrefs does not allow
     * downloads, or the map has no entry. Otherwise it returns true, including when the stored
     * path is empty, in which case nothing changes.
     */
    public final boolean deleteFile(final String fileName) {
        if (cache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        if (!NetworkPrefs.isDownloadAllowed() || !cache.contains(fileName)) {
            return false;
        }
        final String path = cache.getPath(fileName);
        if (path == null || path.length() <= 0) {
            return true;
        }
        // An existing file is deleted by FileDeleteTask, and its callback resets the item and
        // broadcasts DELETED or ERROR. A file that is already missing is reset at once, with no
        // broadcast.
        if (new File(path).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        cache.setFlag(fileName, false);
                        cache.setStatus(fileName, CacheItem.CacheState.READY);
                        broadcastDeleted(fileName, path);
                    }
                    else {
                        broadcastFileError(fileName, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
            return true;
        }
        cache.setFlag(fileName, false);
        cache.setStatus(fileName, CacheItem.CacheState.READY);
        return true;
    }

    public final CacheItem getCacheItem(String uri) {
        // After onDestroy the cache is null, so these lookups return CacheItem.empty(), false or
        // "" instead of throwing.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return cache != null ? cache.isTracked(uri) : false;
    }

    public final boolean isCached(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    public final String getCachePath (String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null && fromUri != null && this.pendingDownloads.contains(fromUri);
    }

    final void loadFile(String fileName) {
        // A repeat request for the name in loadingFile is ignored. Starting a load also clears
        // pendingLoadFile when it names the same file, so that file is not loaded twice.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velsafen.ajmal.adan.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        // Does nothing for an empty name, a null map or the name already saving. A different name
        // replaces savingFile, so only the result for the latest save is accepted by the receiver.
        if (fileName == null || fileName.length() <= 0 || map == null ||
                fileName.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registered so that getCacheMap returns this map under fileName while the save runs.
        registerCacheMap(fileName, map);
        intent.putExtra("com.velsafen.ajmal.adan.extra.FILENAME", fileName);
        savingFile = fileName;
        // This start time becomes lastSaveTime on SAVED. For example, with a save started at 3000
        // and a change at 3100, the change stays due after the save completes.
        saveStartTime = System.currentTimeMillis();
        // On Android O and later this starts the saver as a foreground service, which must call
        // startForeground itself within the platform's time limit.
        ContextCompat.startForegroundService(this, intent);
    }

    /*
 ********************************************************************************************
 *
 * B r o a d c a s t s
 *
 ********************************************************************************************
  */


    final void broadcastDownloaded(String fromUri, String toPath) {
        // Each broadcast below is local and carries CATEGORY_DEFAULT. FROM_URI holds the cache key
        // and TO_PATH holds the file path.
        localBroadcast.sendBroadcast(
                new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", fromUri)
                        .putExtra("com.velsafen.ajmal.adan.extra.TO_PATH", toPath));
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        localBroadcast.sendBroadcast(
                new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", fromUri)
                        .putExtra("com.velsafen.ajmal.adan.extra.TO_PATH", toPath));
    }

    final void broadcastFileError(String fileName, String error) {
        localBroadcast.sendBroadcast(
                new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.velsafen.ajmal.adan.extra.ERROR_MESSAGE", error)
                        .putExtra("com.velsafen.ajmal.adan.extra.FILE", fileName));
    }

    final void broadcastError() {
        // Carries FILE as "" and no ERROR_MESSAGE.
        localBroadcast.sendBroadcast(
                new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.velsafen.ajmal.adan.extra.FILE", ""));
    }

    final void broadcastLoaded(String fileName) {
        localBroadcast.sendBroadcast(
                new Intent()
                        .setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.velsafen.ajmal.adan.extra.FILENAME", fileName));
    }

    final void broadcastCancelled(String fileName) {
        localBroadcast.sendBroadcast(
                new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.velsafen.ajmal.adan.extra.FILENAME", fileName));
    }

    /**
     * Handles FileDownloader results. A result counts for the active map when its
     * AUDIO_CACHE_FILENAME equals currentFile, or otherwise when the active map tracks its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;
            String cacheFilename = intent.getStringExtra("com.velsafen.ajmal.adan.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(currentFile)) {
                isCurrent = true;
            }
            // DOWNLOADING, PROGRESS, CANCELLED and ERROR ignore results that have no URI, and
            // results for an untracked URI that belong to another cache file.
            if ("com.velsafen.ajmal.adan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (!isCurrent && !cache.isTracked(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra("com.velsafen.ajmal.adan.extra.TO_PATH");
                // The item moves to DOWNLOADING and the URI stays pending; adding a URI that is
                // already pending has no effect.
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(fromUri);
                localBroadcast.sendBroadcast(
                        new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.velsafen.ajmal.adan.extra.FROM_URI", fromUri)
                                .putExtra("com.velsafen.ajmal.adan.extra.TO_PATH", toPath));
            }
            else if ("com.velsafen.ajmal.adan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                boolean decrement = false;
                // A result for the active file or a tracked URI updates the map: the flag is set,
                // the status becomes DOWNLOADED and autoplay fires if it was requested.
                if (isCurrent || cache.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.velsafen.ajmal.adan.extra.TO_PATH");
                    cache.setFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY", false)){
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException. It is caught
                                // here so the result is still recorded and the counter still
                                // drops.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the URI leaves pendingDownloads, because isPendingDownload
                    // returns false once it is removed.
                    decrement = isCurrent || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        activeDownloads--;
                        // The clamp keeps the counter at 0 if results outnumber queued jobs.
                        // Reaching zero saves pending changes, and stopForeground(true) removes
                        // the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A result for another cache file goes to AudioCacheUpdater with the original
                // extras plus the file name, key and path. For a URI that is tracked here, both
                // this branch and the one above run.
                if (!isCurrent) {
                    String toPath = intent.getStringExtra("com.velsafen.ajmal.adan.extra.TO_PATH");
                    if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null
                            && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent i = new Intent("com.velsafen.ajmal.adan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.velsafen.ajmal.adan.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        i.putExtra("com.velsafen.ajmal.adan.extra.KEY", fromUri);
                        i.putExtra("com.velsafen.ajmal.adan.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }
            else if ("com.velsafen.ajmal.adan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (!isCurrent && !cache.isTracked(fromUri))) {
                    return;
                }
                // Missing extras default to 0. Both values are narrowed to int because setProgress
                // takes ints.
                long progress = intent.getLongExtra("com.velsafen.ajmal.adan.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.velsafen.ajmal.adan.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.velsafen.ajmal.adan.extra.TO_PATH");
                // The title is the last segment of the path, so "/data/x/adhan.mp3" gives
                // "adhan.mp3". A backslash is tried only when there is no slash, a path with no
                // separator is used whole, and a null path gives "".
                String title = "";
                if (toPath != null) {
                    title = toPath;
                    int pos = title.lastIndexOf('/');
                    if (pos < 0) {
                        pos = title.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        title = title.substring(pos + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Uses the same id as startForeground, so this replaces the foreground
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.velsafen.ajmal.adan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (!isCurrent && !cache.isTracked(fromUri))) {
                    return;
                }
                // The status is set for every accepted result, but only active-file or pending
                // jobs leave the pending set and lower the counter.
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrent || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.velsafen.ajmal.adan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 ||
                        (!isCurrent && !cache.isTracked(fromUri))) {
                    return;
                }
                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String error = intent.getStringExtra("com.velsafen.ajmal.adan.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    // The downloader's message is forwarded without a FILE extra. With no message,
                    // the generic error is sent.
                    localBroadcast.sendBroadcast(
                            new Intent()
                                    .setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.velsafen.ajmal.adan.extra.ERROR_MESSAGE", error));
                }
                else {
                    broadcastError();
                }
                if (isCurrent || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load whose map is combined with
     * the active cache and whose file is then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                boolean autoDelete = intent.getBooleanExtra("com.velsafen.ajmal.adan.extra.MERGE_AND_DELETE", false);
                if (autoDelete) {
                    // Merging happens only for a file other than the active one. If no map is
                    // registered under the name, nothing happens.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                        // Merge the loaded map into the current cache, then drop its file
                        AudioCacheMap map = getCacheMap(fileName);
                        if (map != null) {
                            map.deleteListener = cacheMapListener;
                            map.itemListener = itemListener;
                            if (map != cache && cache != null) {
                                map.merge(cache);
                            }
                            // The loaded map becomes the active cache and is registered under
                            // currentFile's name.
                            cache = map;
                            registerCacheMap(currentFile, cache);
                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The deletion runs in FileDeleteTask, and
                            // MergedCacheDeleteCallback receives the result.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new MergedCacheDeleteCallback(AudioCacheService.this, path))
                                        .execute(path);
                            }
                            // Once marked, isNotFound reports true for the merged file. Its
                            // registry entry under the old name is dropped because its contents
                            // now live under currentFile.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 &&
                                    AudioCacheService.cacheMaps != null) {

                                AudioCacheService.cacheMaps.remove(fileName);
                            }
                            // Setting the change time makes the merged map count as changed, so
                            // the next saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    return;
                }
                // A plain load is accepted only for the active file.
                if (fileName.equals(currentFile)) {
                    // forcePrevious is true, so merge is called on the loaded map with the map
                    // that was active before. selectCacheFile runs while loadingFile still names
                    // this file.
                    selectCacheFile(fileName, true);
                    if (fileName.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
                // Cancellations and errors count only for the file in loadingFile. Clearing it
                // lets the same file be requested again.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals
                    (action)) {
                String fileName = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
                boolean autoDelete = intent.getBooleanExtra("com.velsafen.ajmal.adan.extra.MERGE_AND_DELETE", false);
                if (autoDelete) {
                    // For a merge-and-delete load, a missing file is only recorded as not found,
                    // and no error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.velsafen.ajmal.adan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
                boolean autoDelete = intent.getBooleanExtra("com.velsafen.ajmal.adan.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete load are dropped without a broadcast, and
                // loadingFile is left unchanged.
                if (autoDelete) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result counts only when it names the file in savingFile.
     * Each accepted result frees savingFile and starts the load in pendingLoadFile, if there is
     * one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsafen.ajmal.adan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime is when the save started. A change stamped while it was in
                    // flight still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    localBroadcast.sendBroadcast(
                            new Intent().setAction("com.velsafen.ajmal.adan.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.velsafen.ajmal.adan.extra.FILENAME", fileName));
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // The waiting load starts only now that the save has ended.
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.velsafen.ajmal.adan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime is not advanced on a cancel, so the changes remain due for the
                    // next save.
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.velsafen.ajmal.adan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velsafen.ajmal.adan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime is not advanced on an error, so the next saveIfChanged tries
                    // again.
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads whose job belonged to a cache file other
     * than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsafen.ajmal.adan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.ajmal.adan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velsafen.ajmal.adan.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.velsafen.ajmal.adan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Checked before the key leaves pendingDownloads, as in the DOWNLOADED
                    // handler. DOWNLOADED is broadcast either way, but only a pending key lowers
                    // the counter.
                    boolean decrement = isPendingDownload(key);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.velsafen.ajmal.adan.AudioCacheUpdater.broadcast.CANCELLED".equals
                    (action)) {
                String key = intent.getStringExtra("com.velsafen.ajmal.adan.extra.KEY");
                // Only a pending key matters here. It leaves the set and lowers the counter with
                // the same clamp, save and notification removal, and no broadcast is sent.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.velsafen.ajmal.adan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velsafen.ajmal.adan.extra.KEY");
                // Same handling as CANCELLED: no error broadcast, just release of a pending key
                // and the counter step.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
