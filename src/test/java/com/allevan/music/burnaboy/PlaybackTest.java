/*
 * Drives the music screen and its playback service end to end under Robolectric through Host,
 * which builds the real services, gives bindService their binders and settles the main looper and
 * the started services. Each test gets a fresh Host in setUp, launches the activity when it needs
 * the screen, then acts through view clicks, menu items, local broadcasts or started-service
 * intents. It then checks both the views and the AudioService instance the screen is bound to. The
 * helpers settle after each action so that asynchronous service work has finished before any
 * assertion reads state. The decoder shadow gives every source 30 s, which is why durations read
 * "0:30".
 */
package com.allevan.music.burnaboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Built anew in setUp, so each test starts with reset statics and its own service instances.
     */
    private Host host;
    private Audio612073 activity;
    /**
     * The same AudioService instance whose binder Host gives the activity, so assertions here see
     * what the screen's binding sees.
     */
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.audioService;
    }

    /**
     * Every view helper below reads activity, so each test must call this first; until then
     * activity is null.
     */
    private void launch() {
        activity = host.launch();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Settles after the click because a click may only queue a service request, which runs when
     * Host settles.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
     * must be on screen; the goto test scrolls to row 9 before tapping it.
     */
    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    /**
     * Compares the resource id the button's drawable was created from, read through its shadow,
     * rather than the drawable object itself.
     */
    private int iconOf(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the first test seeds the same
     * file before launch.
     */
    private SharedPreferences modes() {
        return activity.getSharedPreferences("com.allevan.music.burnaboy.AudioActivity", 0);
    }

    @Test
    public void screenOpensWithItsTitleAnIdleBarTheStoredModesAndItsMenu() {
        // Written before launch so the activity reads it while it is created; commit writes
        // synchronously, so the value is there in time.
        host.app.getSharedPreferences("com.allevan.music.burnaboy.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").commit();
        launch();
        assertEquals("Burna Boy Songs", activity.getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_shuffle_black_24dp, iconOf(R.id.indicator_shuffle));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on));
    }

    @Test
    public void tappingARowPlaysItInTheService() {
        launch();
        // Row 1 of the shipped list is "Tone B", and the shadow's 30000 ms length shows as "0:30".
        tapRow(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void controlBarDrivesTheServiceOrOnlyTheSelection() {
        launch();
        tapRow(0);
        click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        // Stop is an options-menu item rather than a bar button, so it needs clickMenuItem and an
        // explicit settle.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());

        // The service holds another list: next only moves the screen's selection.
        Playlist shown = service.getPlaylist();
        Playlist other = new Playlist();
        other.playlistId = "other";
        service.setPlaylist(other);
        click(R.id.next);
        // The screen's own list moves to index 1, while the service keeps the other list and stays
        // Stopped.
        assertEquals(1, shown.getCurrentIndex());
        assertSame(other, service.getPlaylist());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playStartsTheFirstRowOnAFreshScreenAndResumesAPausedTrack() {
        launch();
        // On a fresh screen nothing is selected, so play starts row 0, "Tone A".
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        // Advances the main looper clock 10 s, so the shadow player's position reaches at least
        // 10000 ms before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(visible(R.id.play));
        int pausedAt = service.getCurrentPosition();
        // Checked with >= because settling can move the position past 10000 ms.
        assertTrue(pausedAt >= 10000);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getCurrentPosition() >= pausedAt);
        // The bar shows whole minutes and seconds, so a position just over 10000 ms reads "0:10".
        assertEquals("0:10", text(R.id.time_current));
    }

    @Test
    public void withoutAListPreviousAndNextSaySo() {
        // A manager request pending at creation leaves the screen without a list until it answers.
        host.app.getSharedPreferences("com.allevan.music.burnaboy.Audio612073.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        launch();
        click(R.id.next);
        // next() with no list gives the toast rather than a service call.
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusStoreAndApplyTheModes() {
        launch();
        tapRow(0);
        // Each press advances the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        // Each step is stored in the preferences, set on the service and shown as a new icon and
        // toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order has one entry for each of the four shipped rows.
        assertEquals(4, service.getPlaylist().shuffleOrder.size());

        // No settle follows these menu clicks: the stored mode and the service's shuffle mode are
        // asserted at once, so both are expected to change synchronously.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Called directly so that the checked menu items are refreshed from the current modes
        // before they are read.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void seekingAndServiceBroadcastsUpdateTheBar() {
        launch();
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag, so the screen seeks the service; 5000 ms then reads
        // "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.settle();
        assertEquals(5000, service.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));

        // The pause goes straight to the service, not through the screen, so the play button can
        // only reappear through the service's report back.
        host.start(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.settle();
        assertTrue(visible(R.id.play));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        // An empty now-playing text makes the title fall back to "No track".
        broadcasts.sendBroadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, ""));
        host.settle();
        assertEquals("No track", text(R.id.track_title));
        // Points row 1 at an asset that isn't there: playback ends Stopped and the title shows the
        // path "audio/missing.wav".
        service.getPlaylist().getItem(1).uri = "missing.wav";
        tapRow(1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("audio/missing.wav", text(R.id.track_title));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        launch();
        tapRow(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Playlist playlist = service.getPlaylist();
        // With album and artist set, the shared text puts them in parentheses after the title,
        // followed by the row's URI.
        playlist.getItem(2).album = "Live";
        playlist.getItem(2).artist = "Band";
        RecyclerView list = activity.findViewById(R.id.recycler);
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        // The row's own context-menu listener fills a menu built here, so the test gets the real
        // items without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // The item in group 4 is taken as the share action; the loop keeps the last match.
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(share);
        assertEquals("Listening to Sample Song (Live, Band) http://music.example.com/songs/sample.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void recreationKeepsTheTrackInfoItsScrollAndTheStatusText() {
        launch();
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        rows.getItem(1).uri = "missing.wav";
        // A hundred lines make the description taller than the dialog's scroll view, so scrolling
        // to 300 is possible and the offset can be checked after recreation.
        String description = String.join("\n", Collections.nCopies(100, "A short 440 Hz tone"));
        rows.getItem(0).description = description;
        tapRow(1);
        // Group 6 with item id 0 opens the info dialog for row 0, which the test then finds as
        // dialog id 2.
        activity.onContextItemSelected(Host.contextItem(6, 0));
        host.settle();
        ((ScrollView) shadowOf(activity).getDialogById(2).findViewById(R.id.scrollview)).scrollTo(0, 300);

        // Recreation destroys and rebuilds the activity. The info dialog must come back showing,
        // with the same title, text and scroll offset. The track title must keep the failed path.
        host.controller.recreate();
        host.settle();
        Audio612073 recreated = host.controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());
        assertEquals("audio/missing.wav", ((TextView) recreated.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * A two-track asset list with the given repeat mode; descriptions and types are passed as
     * null.
     */
    private Playlist tones(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "tones";
        expander.repeatMode = mode;
        expander.setTracks(new String[] {"tone_a.wav", "tone_b.wav"}, new String[] {"A", "B"}, null, null);
        return expander.build();
    }

    /**
     * Installs the list and starts index 1, the last track, through a started intent. It then
     * advances 31 s, past the shadow's 30 s length, so the track ends once. Returns -1 when the
     * service stopped, otherwise the index it moved to.
     */
    private int endOfTrack(Playlist.RepeatMode mode) {
        service.setPlaylist(tones(mode));
        host.start(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        return service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // OFF stops after the last track (-1), ONE_TRACK replays index 1, and ALL_TRACKS wraps to
        // 0. Each call installs a new list on the same service.
        assertEquals(-1, endOfTrack(Playlist.RepeatMode.OFF));
        assertEquals(1, endOfTrack(Playlist.RepeatMode.ONE_TRACK));
        assertEquals(0, endOfTrack(Playlist.RepeatMode.ALL_TRACKS));
    }

    @Test
    public void playForAListTheServiceLacksLoadsItFirst() throws Exception {
        Playlist saved = tones(Playlist.RepeatMode.OFF);
        // The list exists only in the file, so the service, which lacks a "tones" list, must run
        // the PendingIntent's load before it can play index 1.
        new Playlist.PlaylistStore(saved).save(host.app, "Audio612073_playlist.json");
        Intent load = Audio612073_PlaylistManager.createLoadIntent(host.app, "Audio612073_playlist.json");
        host.start(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "tones")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0)));
        host.settle();
        assertEquals("tones", service.getPlaylist().playlistId);
        assertEquals(AudioService.State.Playing, service.getState());
        // The now-playing text is the title of index 1, "B".
        assertEquals("B", service.getNowPlayingText());
    }
    @Test
    public void gotoCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, goto only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // A list longer than the screen, handed over as the playlist manager hands a loaded one.
        String[] files = new String[12], titles = new String[12], types = new String[12];
        for (int i = 0; i < 12; i++) {
            files[i] = i % 2 == 0 ? "tone_a.wav" : "tone_b.wav";
            titles[i] = "Row " + i;
            types[i] = "audio";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The name and owning activity given here are those of the screen's list, as the manager
        // would deliver them.
        expander.name = "Audio612073/playlist_0";
        expander.activityClassName = Audio612073.class.getName();
        expander.setTracks(files, titles, new String[12], types);
        Audio612073_PlaylistManager.setCurrentPlaylist(expander.build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.allevan.music.burnaboy.Audio612073.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolled first because tapRow needs row 9's view holder.
        list.scrollToPosition(9);
        host.settle();
        tapRow(9);
        list.scrollToPosition(0);
        host.settle();
        // A null holder proves row 9 is off screen before goto runs.
        assertEquals(null, list.findViewHolderForAdapterPosition(9));
        // Cleared so that a zero count later proves goto showed no toast.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.settle();
        assertNotNull(list.findViewHolderForAdapterPosition(9));
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
