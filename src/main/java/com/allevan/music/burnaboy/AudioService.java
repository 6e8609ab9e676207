/*
 * Plays one Playlist through a MediaPlayer rebuilt for each track. The source is chosen in order:
 * a download registered under CACHE_FILENAME whose file still exists, a bundled asset under the
 * playlist's asset folder, or the item's uri directly, where http(s) marks the service as
 * streaming. Commands arrive as start intents. A PLAY for a different playlist sends its load
 * intent and waits until the loaded list comes back through the static running instance on the
 * main thread. State changes, track changes, seeks and errors go out as local broadcasts, and the
 * state is mirrored into the playlist's playerState.
 */
package com.allevan.music.burnaboy;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's items with MediaPlayer: from the audio cache when it holds the item's file,
 * else the bundled asset, the local file or the URL (streaming). Started and bound; its state and
 * track go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped covers both no track and a failed one; Preparing lasts from prepareAsync until
     * onPrepared.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.allevan.music.burnaboy.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.allevan.music.burnaboy.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.allevan.music.burnaboy.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** The cache file whose downloads are played from disk. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, which the playlist manager's results reach. */
    private static volatile AudioService running;

    /** Where the next start begins, in milliseconds. */
    int startPosition;

    /**
     * Results from the playlist manager's worker thread are posted here, so player and playlist
     * state change only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    /** The item the player was given. */
    private AudioItem heldItem;
    private State state = State.Stopped;
    /**
     * True only while the current item plays from an http(s) URL; every play() resets it first.
     */
    private boolean streaming;
    /** While set, the next setPlaylist starts playing pendingIndex. */
    private boolean autoPlay;
    /**
     * The list a deferred PLAY asked for, and the index to start at; -1 means start from the
     * list's current index.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only when no newer instance has already replaced it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and just returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is deferred only when a different id and a load intent are both given;
            // without the intent the current list is used.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))
                    && loadIntent != null) {
                // Another list: play once the playlist manager has loaded it.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent means no list will be delivered, so the pending
                    // autoplay is dropped.
                    autoPlay = false;
                }
            } else if (state == State.Paused && playlist != null
                    && AudioItem.isSameItem(heldItem, playlist.getItem(index))) {
                // The paused track resumes where it was paused.
                player.start();
                setState(State.Playing);
            } else {
                // Any other PLAY starts the track from the beginning, rebuilding the player even
                // for the same item.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system will not recreate this service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** The playlist manager has loaded a list; called from its worker thread. */
    static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /** The playlist manager has expanded a list; called from its worker thread. */
    static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    private static void deliver(final Playlist delivered) {
        final AudioService service = running;
        if (service == null || delivered == null) {
            return;
        }
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the list the last deferred PLAY named is taken; clearing pendingPlaylistId
                // makes a second delivery of that id, e.g. an expansion after the load, be
                // ignored.
                if (delivered.playlistId != null && delivered.playlistId.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(delivered);
                }
            }
        });
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
        if (autoPlay && playlist != null) {
            autoPlay = false;
            // pendingIndex 3 plays track 3; with -1 it plays the list's current index, or 0 when
            // that is negative.
            play(pendingIndex >= 0 ? pendingIndex : Math.max(playlist.getCurrentIndex(), 0));
            pendingIndex = -1;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    private void play(int index) {
        if (playlist != null && playlist.getItem(index) == null) {
            index = 0; // Not an index of the list, e.g. none chosen yet: its first track.
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The index is set before the source is chosen, so getNowPlayingText and the track
        // broadcast describe this item.
        playlist.setCurrentIndex(index);
        heldItem = item;
        // The old player is released before the new one is made, so the service never holds two.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILENAME);
            // The cache wins only when it flags the uri as cached and the recorded file is still
            // on disk; otherwise the item's own source is used.
            String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
            if (cachedPath != null && new File(cachedPath).isFile()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.assetFolder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // MediaPlayer keeps its own reference to the descriptor, so it can be closed once
                // setDataSource returns.
                descriptor.close();
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            // Listeners hear Preparing, the new text and the track change before prepareAsync
            // begins.
            setState(State.Preparing);
            broadcastNowPlayingText();
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed openFd or setDataSource releases the player and sends an ERROR broadcast
            // with the exception's message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A seek requested while nothing was prepared is applied once here, then cleared.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    /** The end of a track: the next one by the list's repeat and shuffle modes, or stop. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            // Past the list's end the player is released and the state becomes Stopped.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        // A Preparing player is not paused; it still starts when onPrepared arrives.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int position) {
        // Seeking needs a prepared player; in any other state the position is stored for
        // onPrepared.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else {
            startPosition = position;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT,
                getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded in the player. */
    public boolean hasTrack() {
        // True while preparing, playing or paused; stop and fail release the player, making it
        // false.
        return player != null;
    }

    /** The current item's title, else its uri; "" without one. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // A track titled "Song" shows "Song"; with an empty or null title the uri is shown.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    /** -1 while nothing is prepared. */
    public int getDuration() {
        // The player's duration and position are only read in Playing or Paused.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** -1 while nothing is prepared. */
    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle reads as SEQUENTIAL and repeat as OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Repeat is kept on the playlist, so a mode set with no playlist is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
