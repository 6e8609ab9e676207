/*
 * Runs as an Android service that owns the current AudioCacheMap of audio items and hands each
 * long job to a separate service. FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads that finish
 * under a cache file other than the current one. Requests arrive as start intents through
 * onStartCommand or as calls through the bound AudioCacheManager interface. Results come back as
 * local broadcasts to four inner receivers, which update the cache and rebroadcast this service's
 * own BROADCAST_ actions. A static registry maps cache file names to caches, so the saver is
 * handed only a name and loaded caches are picked up by name. activeDownloads keeps the download
 * notification in the foreground until the last download ends, and lastChangeTime against
 * lastSaveTime decides when the cache is written back.
 */
package com.allevan.music.burnaboy;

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

import com.allevan.music.burnaboy.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager by passing each item query or change to currentCache, and answers
 * with empty values once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Actions of the local broadcasts sent through broadcastManager; every one is built with
     * CATEGORY_DEFAULT.
     */
    static public final String  BROADCAST_LOADED              = "com.example.music.burnaboy.AudioCache.broadcast.LOADED";
    static public final String  BROADCAST_SAVED               = "com.example.music.burnaboy.AudioCache.broadcast.SAVED";
    static public final String  BROADCAST_CANCELLED           = "com.example.music.burnaboy.AudioCache.broadcast.CANCELLED";
    static public final String  BROADCAST_ERROR               = "com.example.music.burnaboy.AudioCache.broadcast.ERROR";
    static public final String  BROADCAST_DOWNLOADING         = "com.example.music.burnaboy.AudioCache.broadcast.DOWNLOADING";
    static public final String  BROADCAST_DOWNLOADED          = "com.example.music.burnaboy.AudioCache.broadcast.DOWNLOADED";
    static public final String  BROADCAST_STATUS_CHANGE       = "com.example.music.burnaboy.AudioCache.broadcast.STATUS_CHANGE";
    static public final String  BROADCAST_DELETED             = "com.example.music.burnaboy.AudioCache.broadcast.DELETED";
    static public final String  BROADCAST_ALREADY_IN_CACHE    = "com.example.music.burnaboy.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared by incoming command intents and outgoing broadcasts; broadcastDeleted puts
     * the item key under EXTRA_FROM_URI, while the error broadcasts put it under EXTRA_FILE.
     */
    static public final String  EXTRA_FILENAME                = "com.example.music.burnaboy.extra.FILENAME";
    static public final String  EXTRA_ERROR_MESSAGE           = "com.example.music.burnaboy.extra.ERROR_MESSAGE";
    static public final String  EXTRA_FROM_URI                = "com.example.music.burnaboy.extra.FROM_URI";
    static public final String  EXTRA_TO_PATH                 = "com.example.music.burnaboy.extra.TO_PATH";
    static public final String  EXTRA_STATUS                  = "com.example.music.burnaboy.extra.STATUS";
    static public final String  EXTRA_FILE                    = "com.example.music.burnaboy.extra.FILE";
    static public final String  EXTRA_ONLY_IF_CHANGED         = "com.example.music.burnaboy.extra.ONLY_IF_CHANGED";

    /**
     * Start-command actions dispatched by onStartCommand; ACTION_START and ACTION_SET_ITEM only
     * start the service and change nothing else.
     */
    static public final String  ACTION_START                  = "com.example.music.burnaboy.AudioCache.action.START";
    static public final String  ACTION_SAVE_CACHE             = "com.example.music.burnaboy.AudioCache.action.SAVE_CACHE";
    static public final String  ACTION_LOAD_CACHE             = "com.example.music.burnaboy.AudioCache.action.LOAD_CACHE";
    static public final String  ACTION_DOWNLOAD               = "com.example.music.burnaboy.AudioCache.action.DOWNLOAD";
    static public final String  ACTION_DELETE                 = "com.example.music.burnaboy.AudioCache.action.DELETE";
    static public final String  ACTION_SET_ITEM               = "com.example.music.burnaboy.AudioCache.action.SET_ITEM";

    /**
     * Static, so it is shared by every instance in the process and outlives this service;
     * registerCache creates it lazily, so it stays null until the first registration and every
     * reader checks for that.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file whose entries currentCache holds; empty until switchCache sets it,
     * and FileDownloaderReceiver compares each broadcast's cache file name with it to decide
     * whether the item belongs to the current cache.
     */
    String                      currentFilename             = "";
    /**
     * File to load once the running save ends; the saver receiver loads it on saved, cancelled or
     * error, and loadCache clears it when it starts that file directly.
     */
    private String              pendingFilename             = "";
    /**
     * Name of the file the loader is working on, used to drop duplicate loadCache calls and to
     * ignore loader results for other files; empty when idle, and reset in onCreate and onDestroy.
     */
    private String              loadingFilename;
    /**
     * Name of the file being saved, used the same way for the saver: startSaver skips a second
     * save of it and the saver receiver acts only on its results.
     */
    private String              savingFilename;

    /**
     * Count of foreground holds: each showForegroundNotification raises it, finishDownload lowers
     * it and clamps it at zero.
     */
    private int                 activeDownloads;
    /**
     * Keys of downloads in flight, created lazily and set back to null when emptied, so null means
     * none.
     */
    private Set<String>         pendingDownloads;
    /**
     * needsSave compares lastChangeTime with lastSaveTime; saveStartTime is copied into
     * lastSaveTime only when the matching save succeeds.
     */
    private long                lastSaveTime;
    private long                saveStartTime;
    private long                lastChangeTime;

    /**
     * Set in onCreate; every broadcast method and the status listener need onCreate to have run
     * first.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy; a null receiver means it is not
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener          statusListener;

    /**
     * Installed on every cache made current; turns each eviction result into a DELETED broadcast
     * or, when the file could not be removed, an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(
                        R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * deleteListener is declared above, so it is already set when this initializer runs;
     * statusChangeListener is declared below and is attached to this cache in onCreate instead.
     */
    AudioCacheMap currentCache = new AudioCacheMap(
            getDefaultMaxSize(), deleteListener);

    /**
     * Attached to each current cache: every status change stamps lastChangeTime, which makes
     * needsSave true, rebroadcasts the change as STATUS_CHANGE with the Status name and item key,
     * then forwards it to statusListener when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Passed to every AudioCacheMap created here, so all of them get the same size setting.
     */
    static int getDefaultMaxSize() {
        return 1024;
    }

    /* Holds the download notification in the foreground. */
    private void showForegroundNotification(Notification notification) {
        // Each call raises the count that finishDownload lowers; all downloads share one
        // notification id, so a later call replaces the shown notification instead of adding one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Passes a finished download that belongs to another cache file to AudioCacheUpdater; returns
     * without starting anything if the cache file name, key or path is null or empty.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent downloadedIntent) {
        if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent serviceIntent = new Intent(
                "com.example.music.burnaboy.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                AudioCacheUpdater.class);
        // Copying the downloader's extras carries the autoplay flag and pending intent with the
        // request; the three puts below come after and override any copied value under the same
        // key.
        if (downloadedIntent != null) {
            serviceIntent.putExtras(downloadedIntent.getExtras());
        }
        serviceIntent.putExtra("com.example.music.burnaboy.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        serviceIntent.putExtra("com.example.music.burnaboy.extra.KEY", key);
        serviceIntent.putExtra("com.example.music.burnaboy.extra.PATH", path);
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    /**
     * Maps a cache file name to its cache, or removes the mapping when cache is null; a null or
     * empty name is ignored. Example: registerCache("a", m) then registerCache("a", null) leaves
     * no entry for "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry == null) return;
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Reports whether markNotFound recorded this file as missing, reading private preferences
     * named after this class under the key "notfound_" plus the name; filename must be non-null,
     * and an empty one returns false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences settings = context
                    .getSharedPreferences(
                            AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null) {
                return settings.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheSaver unless the name is empty, the cache is null, or a save of the same
     * file is already running. The intent carries only the name, so the cache is registered under
     * it first, and saveStartTime marks the moment whose state is being saved.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Null for a null or empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry
                .get(filename) : null;
    }

    /**
     * Records the file as not found with apply(), which writes to disk asynchronously but updates
     * the in-memory preferences at once, so a following isNotFound call already sees true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context
                    .getSharedPreferences(
                            AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /* Takes over the cache registered for the given file, then deletes that file. */
    boolean mergeAndDelete(String filename) {
        // Refuses the current file, so the current cache is never merged into itself and its file
        // is never deleted; also returns false when nothing is registered under the name.
        if (filename == null || filename.length() <= 0
                || filename.equals(currentFilename)) return false;
        AudioCacheMap cache = getRegisteredCache(filename);
        if (cache == null) return false;
        if (cache != null) {
            // The loaded cache takes this service's listeners and absorbs the entries of the
            // current cache, then replaces it and is registered under currentFilename, so lookups
            // by the current name find the merged result.
            cache.evictionListener = deleteListener;
            cache.statusChangeListener = statusChangeListener;
            if (cache != currentCache && currentCache != null) {
                cache.absorb(currentCache);
            }
            currentCache = cache;
            registerCache(currentFilename, currentCache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory; the
        // deletion runs on FileDeleteTask and its result is ignored.
        final File cacheFile = getFileStreamPath(filename);
        final String path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                }
            }).execute(path);
        }
        // Afterwards isNotFound returns true for this file and getRegisteredCache returns null for
        // it; true is returned once the merge is done, before the deletion has finished.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(filename);
        }
        return true;
    }

    /**
     * Returns the part after the last '/', or after the last backslash only when there is no '/';
     * null gives "" and a name with neither separator comes back unchanged. Example:
     * "/music/a/song.mp3" gives "song.mp3".
     */
    static String getFileName(String path) {
        if (path == null) return "";
        int slash = path.lastIndexOf('/');
        if (slash < 0)
            slash = path.lastIndexOf('\\');
        if (slash < 0)
            return path;
        return path.substring(slash + 1);
    }

    /**
     * Saves the current cache only when a status change happened after the last successful save
     * started.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * A key added twice is kept once, so repeated DOWNLOADING broadcasts for one key leave a
     * single entry.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet
                    <String>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * Tells listeners the item is served from an existing file and no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current cache under the given name, which may differ from currentFilename;
     * startSaver ignores an empty name.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * True when lastChangeTime is later than lastSaveTime. Example: a change at 100, a save
     * started at 120, a change at 130; on success lastSaveTime becomes 120, and 130 > 120 keeps
     * this true so the later change is saved next.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later;
     * ongoing and alert-once keep the notification in place and silent while progress updates
     * replace its content.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Dropping the set when it empties lets isPendingDownload answer false at once; removing a key
     * that is absent changes nothing.
     */
    void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * These setters forward to the current cache and do nothing once onDestroy has set it to null.
     */
    public final void setItemProgress(String uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress);
        }
    }

    public final void setItemProgressStatus(String uri, int progress, Status status) {
        if (currentCache != null) {
            currentCache.setProgress(uri, progress, status);
        }
    }

    public final void setItemStatus(String uri, Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    /**
     * Sent both for downloads finished in the current cache and for ones AudioCacheUpdater
     * recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the cache registered under filename current. If none is registered, a new empty cache
     * takes its place, is registered, and a load of the file is started to fill it; otherwise the
     * registered cache gets this service's listeners and, when merge is set, first absorbs the
     * entries of the old current cache. With merge false the old entries are not carried over.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getRegisteredCache(filename);
        if (cache == null) {
            cache = currentCache = new AudioCacheMap(getDefaultMaxSize(),
                    deleteListener);
            cache.statusChangeListener = statusChangeListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            cache.evictionListener = deleteListener;
            cache.statusChangeListener = statusChangeListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.absorb(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the item is already pending, already in cache, or queued now, and false
     * when there is no cache, the key is empty or the network is down. A cached item whose file is
     * gone falls through and is downloaded again.
     */
    public final boolean download(final String fromUri, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a key still in flight starts no second downloader.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // The cache check comes before the network check, so a cached file is served offline;
        // autoplay fires here at once because no download will report back.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String path = currentCache.getPath(fromUri);
            if (new File(path).exists()) {
                currentCache.setStatus(fromUri, Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return true;
            }
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        // QUEUED goes through statusChangeListener, so it also marks the cache as changed. The
        // directory is made first, and the partial path is stored in the cache before the
        // downloader is told where to write.
        currentCache.setStatus(fromUri, Status.QUEUED);
        File cacheDir = new File(currentCache.getDirectory());
        cacheDir.mkdirs();
        String path = currentCache.allocatePartialPath(fromUri);
        currentCache.setPath(fromUri, path);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloaderIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
        downloaderIntent.putExtra("com.example.music.burnaboy.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.example.music.burnaboy.extra.AUTOPLAY", autoplay);
        downloaderIntent.putExtra("com.example.music.burnaboy.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloaderIntent.putExtra("com.example.music.burnaboy.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.example.music.burnaboy.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloaderIntent.putExtra("com.example.music.burnaboy.extra.OVERWRITE", false);
        // text/html is passed to the downloader as the one unacceptable MIME type.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.example.music.burnaboy.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(downloaderIntent);
        // The foreground notification and the activeDownloads increment come only once the
        // downloader is started.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        // Recording the key as pending lets a repeat request return early and lets the receivers
        // match their finishDownload call to this hold.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Empty string when there is no current cache.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or that file is already loading; the result
     * goes to AudioCacheLoaderReceiver, which clears loadingFilename. A pendingFilename equal to
     * this name is cleared, since its load is now under way.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Puts the item key under EXTRA_FROM_URI and the removed file's path under EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, filename);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with an empty EXTRA_FILE and no message, for failures where no item or text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null
                && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Interface form: no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns false without deleting when there is no cache, the key is empty, the network is
     * unavailable or the item is not cached; otherwise returns true at once while any deletion
     * runs on FileDeleteTask.
     */
    @Override
    public final boolean deleteItem(final String filename) {
        if (currentCache == null || filename == null || filename.length() <= 0
                || !NetworkChecker.isAvailable() || !currentCache.isCached(filename))
            return false;
        final String path = currentCache.getPath(filename);
        if (path != null && path.length() > 0) {
            // On success the item is unflagged, set READY and DELETED is broadcast; a file that is
            // already missing gets the same cache change but no broadcast.
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (deleted) {
                            currentCache.setFlag(filename, false);
                            currentCache.setStatus(filename, Status.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file,
                                    path));
                        }
                    }
                }).execute(path);
            } else {
                currentCache.setFlag(filename, false);
                currentCache.setStatus(filename, Status.READY);
            }
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String filename) {
        return currentCache != null ? currentCache
                .getItem(filename) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String filename) {
        return currentCache != null ? currentCache.contains(filename) : false;
    }

    @Override
    public final boolean isItemCached(String filename) {
        return currentCache != null ? currentCache.isCached(filename)
                : false;
    }

    /**
     * Empty string rather than null when there is no current cache; getItemPartialPath does the
     * same.
     */
    @Override
    public final String getItemPath(String filename) {
        return currentCache != null ? currentCache.getPath(filename) : "";
    }

    @Override
    public final String getItemPartialPath(String filename) {
        return currentCache != null ? currentCache.getPartialPath(filename)
                : "";
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(uri, flag);
        }
    }

    /**
     * Sent only after a loaded cache has become or been merged into the current one, not for a
     * load left in the registry.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers when the job for the tracked file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Runs once per instance before any command or bind: sets up broadcasting, the notification
     * channel, a usable current cache and the four receivers, which have to be registered before
     * any helper service reports back or its result broadcast reaches nobody.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this low-importance channel is hidden
        // from the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a null or shared EMPTY cache with a fresh one, so status listeners are never
        // attached to the EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultMaxSize(),
                    deleteListener);
        }
        currentCache.statusChangeListener = statusChangeListener;
        // Each receiver listens only for its helper service's broadcast actions with
        // CATEGORY_DEFAULT; the null checks keep a receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.music.burnaboy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.music.burnaboy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.music.burnaboy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.music.burnaboy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.music.burnaboy.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.music.burnaboy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.music.burnaboy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.music.burnaboy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Start with no save in progress; the loader block below does the same for loads.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.music.burnaboy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.music.burnaboy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.music.burnaboy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.music.burnaboy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.music.burnaboy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.music.burnaboy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.music.burnaboy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so later helper results no longer reach this instance.
     * savingFilename is cleared before saveIfChanged, so a save starts even if one of the same
     * file was running, and startSaver registers the cache before currentCache is cleared and its
     * listeners detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusChangeListener = null;
            currentCache.evictionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; an empty file name in save or load falls back to
     * currentFilename. With EXTRA_ONLY_IF_CHANGED true a save runs only when needsSave() is true.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || needsSave()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.example.music.burnaboy.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.example.music.burnaboy.extra.AUTOPLAY",
                    false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.example.music.burnaboy.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // Delete takes the item key from EXTRA_FROM_URI.
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(filename);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheUpdater results for downloads finished under another cache file. On SAVED
     * it fires autoplay when asked and broadcasts DOWNLOADED; any of the three results ends the
     * foreground hold for the key only if the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.burnaboy.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.music.burnaboy.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.music.burnaboy.extra.PATH");
                    // passed back to indicate if we should play or not
                    boolean autoplay = intent.getBooleanExtra("com.example.music.burnaboy.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.example.music.burnaboy.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending key releases a hold, and it is removed first, so a key
                    // reported twice does not lower activeDownloads twice.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.music.burnaboy.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.music.burnaboy.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            } else if ("com.example.music.burnaboy.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.music.burnaboy.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. notCurrent is true when the download was started for a
     * cache file other than currentFilename, or the name is missing; such a broadcast still
     * updates the current cache if it holds the key. Example: current "b", download for "a":
     * DOWNLOADED updates "b" only if it contains the key, then passes the result to
     * AudioCacheUpdater for "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.music.burnaboy.extra.AUDIO_CACHE_FILENAME");
            boolean notCurrent = !(filename != null && filename.equals(currentFilename));
            if ("com.example.music.burnaboy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // DOWNLOADING also records the key as pending, so a download this instance did not
                // start through download() is tracked too.
                if (key != null && key.length() > 0
                        && (!notCurrent || currentCache.contains(key))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(key, Status.DOWNLOADING);
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            } else if ("com.example.music.burnaboy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (!notCurrent || currentCache.contains(key)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, Status.DOWNLOADED);
                        // passed back to indicate if we should play or not
                        boolean autoplay = intent.getBooleanExtra("com.example.music.burnaboy.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.example.music.burnaboy.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload clears the key: a current download
                        // always ends a hold, one for another file only if it was pending here.
                        boolean isDownloaded = !notCurrent || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (isDownloaded) {
                            finishDownload();
                        }
                    }
                    // A download for another cache file is also passed to AudioCacheUpdater so
                    // that file records it, whether or not the current cache held the key.
                    if (notCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, key, path, intent);
                    }
                }
            } else if ("com.example.music.burnaboy.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0
                        && (!notCurrent || currentCache.contains(key))) {
                    // Byte counts default to 0 and are narrowed to int for setProgress; the
                    // notification text is the file name taken from the path.
                    long progress = intent.getLongExtra("com.example.music.burnaboy.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.music.burnaboy.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String name = path != null ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Notifying on the same id as startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification,
                            notification);
                }
            } else if ("com.example.music.burnaboy.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0
                        && (!notCurrent || currentCache.contains(key))) {
                    // CANCELLED and ERROR release a hold under the same rule as DOWNLOADED.
                    currentCache.setStatus(key, Status.CANCELLED);
                    if (!notCurrent || isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            } else if ("com.example.music.burnaboy.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0
                        && (!notCurrent || currentCache.contains(key))) {
                    currentCache.setStatus(key, Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The message and the item, as broadcastErrorMessage sends them.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // Without a message, the generic ERROR carries no item key.
                        broadcastError();
                    }
                    if (!notCurrent || isPendingDownload(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Ends one foreground hold; only when none remain is the cache saved if changed and the
     * notification removed. Example: 2 becomes 1 and returns; 1 becomes 0 and stops; an extra call
     * takes 0 to -1, which is reset to 0 and stops again.
     */
    void finishDownload() {
        activeDownloads--;
        if (activeDownloads > 0) return;
        activeDownloads = 0;
        saveIfChanged();
        stopForeground(true);
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE a loaded file is folded into the
     * current cache and deleted; otherwise only a load of currentFilename is taken in.
     * FILE_NOT_FOUND with the merge flag records the file as not found, and ERROR with it is
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.burnaboy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.example.music.burnaboy.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // lastChangeTime is set here so the merged cache counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Results for any file other than currentFilename stay registered for a
                        // later switchCache. For the current one, switchCache takes whatever is
                        // registered under that name and absorbs the current entries into it.
                        if (filename != null && filename.equals(currentFilename)) {
                            // loadingFilename still holds this name during switchCache, so if
                            // nothing is registered its loadCache call is skipped and no second
                            // loader starts.
                            switchCache(filename, true);
                            if (filename != null && filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.music.burnaboy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancel for the file being loaded is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.music.burnaboy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.music.burnaboy.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.music.burnaboy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.music.burnaboy.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; each of the three ends the tracked save and then loads
     * pendingFilename when one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.music.burnaboy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save this service is waiting for is acted on, so broadcasts for an
                // older or different file are ignored. lastSaveTime is set on success only, to the
                // time the save started, so a change made while it ran is saved by the next one.
                // After an error or cancel, needsSave() stays true and a later save retries.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.music.burnaboy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.music.burnaboy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

}
