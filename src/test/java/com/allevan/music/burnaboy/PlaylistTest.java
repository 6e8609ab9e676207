/*
 * Covers the playlist manager service, the Playlist model with its expander and store, and the
 * screen's reaction to the manager's broadcasts. Manager requests go out as started-service
 * intents through Host, and settle runs them on the manager's worker. setUp records each broadcast
 * reply as a short string such as "PLAYLIST_NOT_LOADED NOT_FOUND", so a test can compare the whole
 * sequence. Outcomes are also read back through readStatus, and the loaded list through the static
 * current playlist, which Host clears for each test. Some tests call Playlist, its expander and
 * its store directly, with no service.
 */
package com.allevan.music.burnaboy;

import static org.junit.Assert.assertEquals;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Manager actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." +
     * name; the receiver strips the broadcast part to leave the name.
     */
    private static final String PREFIX = "com.allevan.music.burnaboy.Audio612073.PlaylistManager.";
    private static final String FILE = "Audio612073_playlist.json";

    private Host host;
    /**
     * Filled in the order of delivery; JUnit makes a new test instance for each test, so it starts
     * empty each time.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status extra, when present, is appended after a space.
                String status = intent.getStringExtra("com.allevan.music.burnaboy.PlaylistManager.extra.STATUS");
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * Three tracks, one of each kind: an asset name, an http URL and an absolute path. Its types
     * are audio, stream and audio; no context is needed to build it.
     */
    private static Playlist fixedPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) null);
        expander.name = "Audio612073/playlist_0";
        expander.activityClassName = Audio612073.class.getName();
        expander.setTracks(new String[] {"a.wav", "http://host/b.mp3", "/sdcard/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"first", "", "third"},
                new String[] {"audio", "stream", "audio"});
        return expander.build();
    }

    /**
     * Sets the action and the manager class on the intent and always names FILE, then settles so
     * the worker has handled it before the test reads results.
     */
    private void run(String action, Intent intent) {
        host.start(intent.setAction(PREFIX + "action." + action).setClass(host.app, Audio612073_PlaylistManager.class)
                .putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.FILENAME", FILE));
        host.settle();
    }

    /**
     * maxAge is in milliseconds; the first two loads fail before any file can be judged by age.
     */
    private void load(long maxAge) {
        run("LOAD", new Intent().putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Overwrites the list file with raw text, for a corrupt or backdated save.
     */
    private void writeFile(String text) throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void mainScreenListsTheShippedTracks() {
        Audio612073 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // The four shipped rows include an asset, a remote track and a live stream, checked one
        // each.
        assertEquals(4, adapter.getItemCount());
        assertEquals("Tone A", adapter.getItem(0).title);
        assertTrue(adapter.getItem(0).isAsset());
        assertTrue(adapter.getItem(2).isRemote());
        assertTrue(adapter.getItem(3).type.isLiveStream());
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndErrors() throws Exception {
        // No file yet, so NOT_FOUND.
        load(0);
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio612073_PlaylistManager.readStatus(host.app));

        writeFile("{ not json");
        // Text that doesn't parse gives ERROR_LOADING.
        load(0);
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio612073_PlaylistManager.readStatus(host.app));

        Audio612073_PlaylistManager.setCurrentPlaylist(fixedPlaylist());
        run("SAVE", new Intent());
        // Sets savedTimeMillis to 1000 ms after the epoch, far older than the 60000 ms limit, so
        // the next load reports STALE and loads nothing.
        writeFile(new String(Playlist.readText(host.app.openFileInput(FILE)).getBytes(StandardCharsets.UTF_8))
                .replaceFirst("\"savedTimeMillis\":\\d+", "\"savedTimeMillis\":1000"));
        load(60000);
        assertEquals(PlaylistManagerStatus.STALE, Audio612073_PlaylistManager.readStatus(host.app));

        // A fresh save stamps the current time; clearing the current list means item 2's "C" can
        // only come from the file.
        run("SAVE", new Intent());
        Audio612073_PlaylistManager.setCurrentPlaylist(null);
        load(60000);
        assertEquals(PlaylistManagerStatus.FRESH, Audio612073_PlaylistManager.readStatus(host.app));
        assertEquals("C", Audio612073_PlaylistManager.getCurrentPlaylist().getItem(2).title);
        // Only the last load broadcasts PLAYLIST_LOADED; each SAVE adds PLAYLIST_SAVED between the
        // loads.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
    }

    @Test
    public void expandHandsAWaitingPlayerTheExpandedListThenSaves() {
        // The screen's template: its list's name, no tracks.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(host.app);
        template.name = "Audio612073/playlist_0";
        template.activityClassName = Audio612073.class.getName();
        Audio612073_PlaylistManager.setCurrentPlaylist(template.build());
        // Names the four resource arrays and asks for a save afterwards. It is wrapped in the
        // PendingIntent of a play request for a list the service lacks, so the expansion has to
        // run before playback.
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, host.app, Audio612073_PlaylistManager.class)
                .putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.FILENAME", FILE)
                .putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612073_track_files)
                .putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612073_track_titles)
                .putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio612073_track_descriptions)
                .putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612073_track_types)
                .putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        host.start(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio612073/playlist_0")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, expand, 0)));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = Audio612073_PlaylistManager.getCurrentPlaylist();
        // The service is expected to hold the very object the manager holds, not a copy.
        assertSame(expanded, host.audioService.getPlaylist());
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        // Index 1 of the shipped arrays is "Tone B".
        assertEquals("Tone B", host.audioService.getNowPlayingText());
        assertEquals(Audio612073.class.getName(), expanded.ownerClassName);
        assertTrue(host.app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void podcastFeedsExpandToTheirEpisodesAndAFailedFeedIsLeftOut() throws Exception {
        // Three feed items; the middle one has no enclosure and is expected to be dropped, leaving
        // two episodes.
        String feed = "<rss version=\"2.0\"><channel><title>Show</title>"
                + "<item><title>Episode 1</title><description>One</description>"
                + "<enclosure url=\"http://host/e1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://host/e2.mp3\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
        // /feed serves the feed and /gone answers 404, so that second feed fails.
        try (TestServer server = new TestServer()
                .reply("/feed", 200, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8))
                .reply("/gone", 404, "text/plain", new byte[0])) {
            Playlist template = fixedPlaylist();
            template.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(template.playlistId, template);
            Playlist expanded = expander.expand(new String[] {"a.wav", server.url("/feed"), server.url("/gone")},
                    new String[] {"A", "Feed", "Gone"}, new String[] {"", "", ""},
                    new String[] {"audio", "podcast", "podcast"}).toPlaylist();
            // Row 0 stays, /feed becomes two episodes and /gone is left out, giving 1 + 2 = 3
            // items; one failed feed makes the state PARTIAL.
            assertEquals(Playlist.PlaylistExpander.ExpandState.PARTIAL, expander.expandState);
            assertEquals(3, expanded.size());
            assertEquals("Episode 1", expanded.getItem(1).title);
            assertEquals("One", expanded.getItem(1).description);
            assertEquals("http://host/e2.mp3", expanded.getItem(2).uri);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            // The template's shuffle mode carries over, and the expanded list still matches the
            // template.
            assertTrue(expanded.matches(template));
        }
    }

    @Test
    public void cancelStopsAPendingLoad() {
        // CANCEL is sent before LOAD, and both are queued before settle runs the worker; the load
        // then ends CANCELLED_LOADING, reported as an ERROR broadcast.
        Audio612073_PlaylistManager manager = (Audio612073_PlaylistManager) host.start(
                new Intent(PREFIX + "action.CANCEL", null, host.app, Audio612073_PlaylistManager.class));
        host.start(new Intent(PREFIX + "action.LOAD", null, host.app, Audio612073_PlaylistManager.class)
                .putExtra("com.allevan.music.burnaboy.PlaylistManager.extra.FILENAME", FILE));
        host.settle();
        // readStatus reads through the manager service itself as the context.
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio612073_PlaylistManager.readStatus(manager));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);
    }

    @Test
    public void screenAdoptsALoadedListAndExpandsWhenNoneLoaded() {
        // Launched first so that the screen's broadcast receiver is registered.
        Audio612073 activity = host.launch();
        Playlist loaded = fixedPlaylist();
        Audio612073_PlaylistManager.setCurrentPlaylist(loaded);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_LOADED"));
        // Only the main looper is idled, not settle, so the screen's started requests stay queued
        // in the shadow and can be read in order.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals("C", ((PlaylistAdapter) list.getAdapter()).getItem(2).title);
        Intent save = shadowOf(host.app).getNextStartedService();
        // Adopting a loaded list makes the screen request a save.
        assertEquals(PREFIX + "action.SAVE", save.getAction());

        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // PLAYLIST_NOT_LOADED makes the screen request an expansion and replace the current
        // playlist with a new object.
        assertEquals(PREFIX + "action.EXPAND", shadowOf(host.app).getNextStartedService().getAction());
        assertNotSame(loaded, Audio612073_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void nextAndPreviousFollowListOrderOrShuffleOrderAndRepeatMode() {
        Playlist playlist = fixedPlaylist();
        // A new list has no current track (index -1), and an index past the end returns null.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getItem(3));
        // From -1, MANUAL next goes to 0, and previous from 0 wraps to 2. AUTOMATIC next from the
        // last track with repeat off returns false. MANUAL next still wraps to 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(false, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // In shuffle order 2, 0, 1, next from track 2 gives 0 and then 1, and previous returns to
        // 0. Under ALL_TRACKS, automatic next from 1, the last in that order, wraps to 2.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void saveAndLoadRoundTripEveryField() throws Exception {
        // Every field is set away from its default, so the round trip checks each one.
        Playlist playlist = fixedPlaylist();
        playlist.title = "Songs";
        playlist.assetFolder = "tones";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(1, 2, 0));
        playlist.attributes = "at";
        playlist.settings = "se";
        playlist.options = "op";
        playlist.extras = "ex";
        playlist.getItem(0).album = "Album";
        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).year = "2020";
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistStore(playlist).save(host.app, FILE);

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, FILE);
        assertEquals(Playlist.PlaylistStore.LoadState.DONE, store.loadState);
        Playlist loaded = new Playlist(store, host.app);
        // Compared as one list, so a failure shows every field side by side, including the current
        // index 1.
        assertEquals(Arrays.asList(playlist.title, playlist.playlistId, playlist.ownerClassName, playlist.assetFolder,
                playlist.shuffleMode, playlist.repeatMode, playlist.updatePolicy, playlist.lastUpdated,
                playlist.items, playlist.shuffleOrder, playlist.attributes, playlist.settings, playlist.options,
                playlist.extras, 1),
                Arrays.asList(loaded.title, loaded.playlistId, loaded.ownerClassName, loaded.assetFolder,
                        loaded.shuffleMode, loaded.repeatMode, loaded.updatePolicy, loaded.lastUpdated,
                        loaded.items, loaded.shuffleOrder, loaded.attributes, loaded.settings, loaded.options,
                        loaded.extras, loaded.getCurrentIndex()));
    }
}
