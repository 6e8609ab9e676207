/*
 * Robolectric tests of the audio cache. AudioCacheService downloads from a local TestServer,
 * deletes entries, and saves and loads its cache file. A receiver records every result broadcast
 * by the last dotted part of its action. The slow reply is held open by two latches so that a
 * cancel can arrive in the middle of a download. Other cases cover AudioCacheMap eviction and file
 * round trips, merging the screen's old cache file, a download for another cache file, and the
 * activity's row actions. setUp builds a new Host and server for each test, and tearDown closes
 * the server.
 */
package com.allevan.music.burnaboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.IntentService;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The service's own cache file, read back from the app's files directory to check what was
     * saved.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * 100,000 zero bytes. Only the length matters, since it is compared with the size of the
     * downloaded file.
     */
    private static final byte[] SONG = new byte[100000];

    private Host host;
    private TestServer server;
    private AudioCacheService service;
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counted down by the server thread once the first 20,000 bytes are flushed, so the test knows
     * the transfer is under way.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Released by the test after the cancel has been started. The server then tries to write the
     * rest of the reply.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = host.cacheService;
        server = new TestServer()
                .reply("/song.mp3", 200, "audio/mpeg", SONG)
                .reply("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
                .reply("/missing.mp3", 404, "text/plain", new byte[0])
                .handle("/slow.mp3", exchange -> {
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    // Announces the full length, so the client expects 100,000 bytes although only
                    // 20,000 are sent before the wait.
                    exchange.sendResponseHeaders(200, SONG.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(SONG, 0, 20000);
                        out.flush();
                        firstChunkSent.countDown();
                        // Waits at most 10 seconds, so a run that never releases the latch cannot
                        // hold the server thread indefinitely.
                        cancelSent.await(10, TimeUnit.SECONDS);
                        out.write(SONG, 20000, SONG.length - 20000);
                    } catch (Exception e) {
                        // The client has gone.
                    }
                });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot: an action ending in .DOWNLOADED is
                // recorded as DOWNLOADED.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void send(String action, String uri) {
        host.start(new Intent(action, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.settle();
    }

    private static AudioCacheMap read(File file) throws Exception {
        // Capacity 10 with no eviction listener, enough for the few entries these tests write.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(file);
        return map;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCache() throws Exception {
        host.launch();
        String uri = server.url("/song.mp3");
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(SONG.length, new File(service.getItemPath(uri)).length());
        // Reading the file back shows that the download also saved the cache to disk, not only to
        // the map in memory.
        assertTrue(read(host.app.getFileStreamPath(CACHE)).isCached(uri));

        // A second download of a uri that is already cached must answer ALREADY_IN_CACHE as the
        // latest broadcast.
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));

        // The path is taken before the delete, because afterwards the item's file is gone.
        String path = service.getItemPath(uri);
        send(AudioCacheService.ACTION_DELETE, uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void refusedAnswersEndInError() {
        host.launch();
        // Cleared after launch so that only this test's answers are counted, which must be exactly
        // two.
        broadcasts.clear();
        // An HTML page answered with status 200 and a 404 must both end as ERROR and leave the uri
        // uncached.
        for (String path : new String[] {"/page", "/missing.mp3"}) {
            String uri = server.url(path);
            send(AudioCacheService.ACTION_DOWNLOAD, uri);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isItemCached(uri));
        }
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        host.launch();
        String uri = server.url("/slow.mp3");
        host.start(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // Starts the service that the cache service asked for next, which carries out the transfer
        // from the slow path.
        host.start(shadowOf(host.app).getNextStartedService());
        // Waits until bytes are flowing, so the cancel below reaches a running download rather
        // than a queued one.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra("com.example.music.burnaboy.extra.TIMESTAMP", System.currentTimeMillis()));
        // Lets the server continue only after the cancel has been started.
        cancelSent.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        // A cancelled download must leave no partial file behind.
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void loadCacheRestoresWhatSaveCacheWrote() throws Exception {
        host.launch();
        String uri = server.url("/song.mp3");
        send(AudioCacheService.ACTION_DOWNLOAD, uri);
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
        host.settle();
        // The flag is cleared in memory after the save, so only the load can make the item cached
        // again.
        service.setItemFlag(uri, false);
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(service.isItemCached(uri));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        host.launch();
        String uri = "http://host/a.mp3";
        service.setItemStatus(uri, CacheItem.Status.QUEUED);
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
        // The saving IntentService is started by hand, and its queued work is run through its
        // mServiceLooper field. This lets the test change the map around a save it controls.
        IntentService saver = (IntentService) host.start(shadowOf(host.app).getNextStartedService());
        shadowOf((Looper) Host.field(IntentService.class, "mServiceLooper", saver)).idle();
        SystemClock.sleep(10);
        // The first save began while the status was QUEUED. ERROR is set after it, so only a later
        // save can write it.
        service.setItemStatus(uri, CacheItem.Status.ERROR);
        SystemClock.sleep(10);
        host.settle();
        // With EXTRA_ONLY_IF_CHANGED, this save still has to treat the later change as unsaved;
        // otherwise the file would keep QUEUED and the assertion would fail.
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.settle();
        assertEquals(CacheItem.Status.ERROR, read(host.app.getFileStreamPath(CACHE)).getStatus(uri));
    }

    @Test
    public void anotherCacheFileLoadsAgainOnceItsLoadHasEnded() throws Exception {
        host.launch();
        AudioCacheMap other = new AudioCacheMap(10, null);
        // The same file name is loaded twice with different contents. Finding the second uri shows
        // that a finished load does not block a later load of that file.
        for (String uri : new String[] {"http://host/first.mp3", "http://host/second.mp3"}) {
            other.setFlag(uri, true);
            try (FileOutputStream out = host.app.openFileOutput("other.dat", 0)) {
                other.write(out);
            }
            host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
            host.settle();
            // getRegisteredCache finds a map by its file name, so this checks a cache other than
            // the service's own.
            assertTrue(AudioCacheService.getRegisteredCache("other.dat").isCached(uri));
        }
    }

    @Test
    public void theScreensOldCacheFileIsMergedAndDeletedOnce() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFlag("http://host/old.mp3", true);
        // Written before launch so that the service meets the old file when it starts.
        try (FileOutputStream out = host.app.openFileOutput("Audio612073_cache.dat", 0)) {
            old.write(out);
        }
        host.launch();
        assertTrue(service.hasItem("http://host/old.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio612073_cache.dat").exists());
        // The old name is recorded as not found after the merge, which is what keeps the merge
        // from running a second time.
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio612073_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        host.launch();
        // Delivers a downloaded result for a different cache file. The extras name the uri, its
        // path and that file.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.example.music.burnaboy.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, "http://host/other.mp3")
                        .putExtra(AudioCacheService.EXTRA_TO_PATH, "/cache/other.mp3")
                        .putExtra("com.example.music.burnaboy.extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.settle();
        AudioCacheMap other = read(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached("http://host/other.mp3"));
        assertEquals("/cache/other.mp3", other.getPath("http://host/other.mp3"));
        // The service's own cache must not take the item; only the named file records it.
        assertFalse(service.hasItem("http://host/other.mp3"));
        assertEquals("DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void evictionPastTheSizeDeletesTheEldestFile() throws Exception {
        List<String> evicted = new ArrayList<>();
        // Capacity 2: the third entry evicts the eldest, a, and the listener's third argument
        // reports that its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> evicted.add(uri + " " + deleted));
        File first = File.createTempFile("first", ".mp3");
        map.setPath("a", first.getPath());
        map.setFlag("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        map.setStatus("c", CacheItem.Status.QUEUED);
        // Eviction removed the temporary file from disk, not only the entry from the map.
        assertFalse(first.exists());
        assertFalse(map.contains("a"));
        assertEquals("[a true]", evicted.toString());
    }

    @Test
    public void rowActionsDownloadAndPlayFromTheCache() {
        Audio612073 activity = host.launch();
        Playlist playlist = host.audioService.getPlaylist();
        playlist.getItem(2).uri = server.url("/song.mp3");
        // The menu item id and row position go through the activity's context-menu handling. The
        // assertions show that the row was downloaded into the cache and played from that file
        // rather than streamed.
        activity.onContextItemSelected(Host.contextItem(11, 2));
        host.settle();
        assertTrue(service.isItemCached(playlist.getItem(2).uri));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("Sample Song", host.audioService.getNowPlayingText());
        assertFalse(host.audioService.isStreaming());

        // The assertions show that this item leaves the row uncached and the next one caches it
        // again.
        activity.onContextItemSelected(Host.contextItem(19, 2));
        host.settle();
        assertFalse(service.isItemCached(playlist.getItem(2).uri));
        activity.onContextItemSelected(Host.contextItem(12, 2));
        host.settle();
        assertTrue(service.isItemCached(playlist.getItem(2).uri));
    }

    /** Flags the shipped remote track as cached in a file that is on disk, and returns its uri. */
    private String cachedOnDisk() throws Exception {
        // External storage is reported as mounted for the code that checks it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String uri = "http://music.example.com/songs/sample.mp3";
        service.setItemFlag(uri, true);
        // A temporary file gives the entry a path that really exists on disk.
        service.currentCache.setPath(uri, File.createTempFile("sample", ".mp3").getPath());
        return uri;
    }

    @Test
    public void cacheSyncKeepsTheFlagOfAFileOnDiskAndClearsAGoneOne() throws Exception {
        host.launch();
        String kept = cachedOnDisk();
        String gone = "http://radio.example.com:8000/live";
        service.setItemFlag(gone, true);
        // A path that does not exist, so the sync must clear this flag.
        service.currentCache.setPath(gone, "/nowhere/live.mp3");
        // Stopping and restarting the activity brings it back to the foreground, where the sync
        // under test takes place.
        host.controller.pause().stop().restart().start().resume();
        host.settle();
        assertTrue(service.isItemCached(kept));
        assertFalse(service.isItemCached(gone));
    }

    @Test
    public void playFromCacheOnACachedRowPlaysItsFileAndCountsNoDownload() throws Exception {
        Audio612073 activity = host.launch();
        String uri = cachedOnDisk();
        activity.onContextItemSelected(Host.contextItem(11, 2));
        host.settle();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals("Sample Song", host.audioService.getNowPlayingText());
        assertFalse(host.audioService.isStreaming());
        assertTrue(service.isItemCached(uri));
        // Zero active downloads and no foreground notification show that nothing was fetched for a
        // row already cached on disk.
        assertEquals(0, Host.field(AudioCacheService.class, "activeDownloads", service));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
