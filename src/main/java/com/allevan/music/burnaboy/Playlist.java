/*
 * Holds a screen's tracks with a current index, shuffle and repeat modes and an optional shuffled
 * play order, and moves through them with next() and previous(), which map between item indices
 * and play positions. PlaylistStore saves a playlist as JSON in the app's files folder and loads
 * it back, and the store constructor turns that JSON into a list. PlaylistExpander builds a list
 * from parallel track arrays, either as they are or with podcast feeds fetched over HTTP and
 * replaced by their episodes. readText reads a whole stream as UTF-8 for both.
 */
package com.allevan.music.burnaboy;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with its current track, play order and modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdatePolicy { AUTOMATIC }

    /** MANUAL is a user's next or previous; AUTOMATIC the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The folder under the app's assets that bundled tracks are in. */
    static final String DEFAULT_ASSET_FOLDER = "audio";

    /**
     * Shared by every playlist and created lazily by prepare(), which shuffle() calls first, so it
     * is never null when drawn from.
     */
    private static Random random;

    public String title;
    public String playlistId;
    public String ownerClassName;
    public String assetFolder = DEFAULT_ASSET_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;
    public long lastUpdated;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indices in shuffled play order. */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** Carried along from the template through expansion and saving. */
    public String attributes;
    public String settings;
    public String options;
    public String extras;
    /** The template this list is expanded from: itself unless it came from another. Not saved. */
    Playlist expansionSource = this;
    /**
     * -1 means no current item; setCurrentIndex keeps it either -1 or an index inside the list.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist a store has loaded. */
    Playlist(PlaylistStore store, Context context) {
        // store.data is set only by a successful load, so the store must have loaded before this
        // runs.
        JSONObject json = store.data;
        title = json.optString("title", null);
        playlistId = json.optString("playlistId", null);
        ownerClassName = json.optString("ownerClassName", null);
        // A null folder is left out by toJson and so reads back null here, not as the default
        // folder.
        assetFolder = json.optString("assetFolder", null);
        // An absent mode falls back to its default; a name that is no constant of the enum makes
        // valueOf throw IllegalArgumentException.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        updatePolicy = UpdatePolicy.valueOf(json.optString("updatePolicy", UpdatePolicy.AUTOMATIC.name()));
        lastUpdated = json.optLong("lastUpdated");
        attributes = json.optString("attributes", null);
        settings = json.optString("settings", null);
        options = json.optString("options", null);
        extras = json.optString("extras", null);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            // Each item is rebuilt from the fields toJson writes; fields that were null were left
            // out and read back as null.
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.Type.fromName(entry.optString("type")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }
        // No saved order leaves shuffleOrder null, and isShuffled makes a new one when the mode is
        // SHUFFLE.
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        // Set after the items are read because the index is checked against their count; a saved
        // index past the end becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json removes a key put with a null value, so null fields are left out of the saved
        // JSON.
        json.put("title", title);
        json.put("playlistId", playlistId);
        json.put("ownerClassName", ownerClassName);
        json.put("assetFolder", assetFolder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("updatePolicy", updatePolicy.name());
        json.put("lastUpdated", lastUpdated);
        json.put("attributes", attributes);
        json.put("settings", settings);
        json.put("options", options);
        json.put("extras", extras);
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            // Saved so a shuffled order survives a reload instead of being reshuffled.
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /** Readies the random source that shuffle() draws from. */
    static synchronized void prepare() {
        // synchronized with this check so callers on several threads create a single Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the screen's track types hold a podcast feed, which expansion fetches. */
    static boolean isExpandable(Context context) {
        // Only the track types array is read; one podcast entry is enough to return true.
        for (String type : context.getResources().getStringArray(R.array.Audio612073_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A list whose items field was set to null counts as empty, so every index is invalid.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current item (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is never current, even when no item is current.
        return index != -1 && index == currentIndex;
    }

    /** The key AudioCacheService keeps the item under: its uri. */
    public String getCacheKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same list: the same id and owner class. */
    public boolean matches(Playlist other) {
        // Two lists whose ids and owners are both null match.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /** Makes a new random play order. */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Example with three items: order 0,1,2 may become 2,0,1, meaning item 2 plays first and
        // item 1 last.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // An order whose length differs from the item count, e.g. after items changed, is replaced
        // by a fresh shuffle, so positions and indices cover the same range.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // indexOf gives -1 for an index missing from the order, which next() turns into position
        // 0.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next item in play order and returns whether there is one. At the end of a
     * track (AUTOMATIC) ONE_TRACK stays, ALL_TRACKS wraps and OFF stops after the last item; a
     * MANUAL move always wraps.
     */
    public boolean next(AdvanceMode mode) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // Repeating one track applies only to automatic advances; a manual next still moves on,
        // and with no valid current item the normal path runs.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // No current item starts at position 0. Example: three items, order 2,0,1, current index 0
        // sits at position 1, so next goes to position 2, which is item 1.
        int position = currentIndex >= 0 ? positionOf(currentIndex) + 1 : 0;
        // Continuing the example from item 1 at position 2: position 3 passes the end; an
        // automatic advance with repeat OFF returns false and keeps the current index, any other
        // case wraps to position 0, item 2.
        if (position >= size) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous item in play order, wrapping from the first to the last. */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        // No current item starts from the last position; from position 0 the result wraps to
        // position size - 1.
        int position = currentIndex >= 0 ? positionOf(currentIndex) - 1 : size - 1;
        currentIndex = indexAt(position < 0 ? size - 1 : position);
        return true;
    }

    /**
     * Keeps a playlist as JSON in the app's files folder.
     */
    public static class PlaylistStore {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a state written on another thread is seen by load's checks.
         */
        volatile LoadState loadState = LoadState.PENDING;
        /** When the loaded or saved file was written. */
        long savedTimeMillis;
        /**
         * The parsed file, null until a load succeeds; the store constructor of Playlist reads it.
         */
        JSONObject data;
        /**
         * save writes this playlist; the no-argument constructor leaves it null.
         */
        private final Playlist playlist;

        PlaylistStore() {
            this(null);
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException for a missing file, IOException for one it can't read. */
        void load(Context context, String filename) throws IOException {
            // A store already cancelled returns without reading and without throwing, leaving data
            // as it was.
            if (isCancelled()) {
                return;
            }
            loadState = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // A missing file is FAILED with FileNotFoundException, which callers can tell apart
            // from other IOExceptions because it is a subclass.
            if (!file.isFile()) {
                loadState = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            String text;
            try {
                text = readText(new FileInputStream(file));
                data = new JSONObject(text);
                // A file without savedTimeMillis is rejected as unreadable, since getLong throws
                // JSONException for a missing key.
                savedTimeMillis = data.getLong("savedTimeMillis");
            } catch (IOException | JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException("Unable to read playlist " + filename, e);
            }
            // A cancel that arrives during reading keeps the state CANCELLED even though data has
            // been parsed.
            if (!isCancelled()) {
                loadState = LoadState.DONE;
            }
        }

        void save(Context context, String filename) throws IOException {
            savedTimeMillis = System.currentTimeMillis();
            byte[] bytes;
            try {
                // The bytes are made before the file is opened, so a JSON failure leaves the
                // previous file untouched; openFileOutput in private mode replaces its contents.
                bytes = playlist.toJson().put("savedTimeMillis", savedTimeMillis).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + filename, e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Makes a playlist from the track arrays: build() takes each entry as it is, expand() also
     * replaces each podcast feed by its episodes.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FIXED, EXPANDED, PARTIAL, CANCELLED }

        /**
         * Written by expand() and cancel(), which may run on different threads.
         */
        volatile ExpandState expandState = ExpandState.PENDING;
        String name;
        UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        String attributes;
        String settings;
        String options;
        String extras;
        /**
         * Set only from the template source in the constructor.
         */
        private String assetFolder = DEFAULT_ASSET_FOLDER;
        private final Playlist source;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile boolean cancelled;

        /**
         * The context is not kept; with no source, toPlaylist leaves expansionSource as the new
         * list itself.
         */
        PlaylistExpander(Context context) {
            source = null;
        }

        /** Expands again the list named name, with the modes and owner of its template source. */
        PlaylistExpander(String name, Playlist source) {
            this.name = name;
            this.source = source;
            if (source != null) {
                updatePolicy = source.updatePolicy;
                shuffleMode = source.shuffleMode;
                repeatMode = source.repeatMode;
                activityClassName = source.ownerClassName;
                assetFolder = source.assetFolder;
            }
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
        }

        /** The list from the arrays as they are, with no network. */
        Playlist build() {
            items.clear();
            // Podcast entries are kept as their feed URL; a null files array gives an empty list.
            for (int i = 0; files != null && i < files.length; i++) {
                items.add(newItem(i, files[i], AudioItem.Type.fromName(entry(trackTypes, i))));
            }
            return toPlaylist();
        }

        /**
         * The list from the arrays with each podcast feed fetched and replaced by its episodes. A
         * feed that can't be fetched or read is left out (PARTIAL).
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setTracks(files, titles, descriptions, trackTypes);
            expandState = ExpandState.RUNNING;
            items.clear();
            boolean partial = false;
            // files must not be null here, unlike in build().
            for (int i = 0; i < files.length; i++) {
                // Checked before each entry, so a cancel stops before the next feed fetch; the
                // state stays CANCELLED and items keeps what was added so far.
                if (cancelled) {
                    return this;
                }
                AudioItem.Type type = AudioItem.Type.fromName(entry(trackTypes, i));
                if (type != AudioItem.Type.PODCAST) {
                    items.add(newItem(i, files[i], type));
                    continue;
                }
                try {
                    // A feed's episodes replace its single entry, so a feed of 10 episodes turns
                    // one entry into 10 and an empty feed into none.
                    items.addAll(fetchFeed(files[i]));
                } catch (IOException | XmlPullParserException e) {
                    // A failed feed is skipped and the remaining entries are still processed.
                    partial = true;
                }
            }
            // Leaves a cancel that arrived during the last entry as CANCELLED.
            if (!cancelled) {
                expandState = partial ? ExpandState.PARTIAL : ExpandState.EXPANDED;
            }
            return this;
        }

        void cancel() {
            cancelled = true;
            // Takes effect only at expand's next check; a feed fetch already running finishes
            // first.
            expandState = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.playlistId = name;
            playlist.ownerClassName = activityClassName;
            playlist.assetFolder = assetFolder;
            playlist.updatePolicy = updatePolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.attributes = attributes;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            playlist.lastUpdated = System.currentTimeMillis();
            // A copy, so clearing items in a later build or expand leaves this playlist's list
            // unchanged.
            playlist.items = new ArrayList<AudioItem>(items);
            if (source != null) {
                playlist.expansionSource = source;
            }
            return playlist;
        }

        private static String entry(String[] array, int index) {
            // Missing or short arrays give "": titles of length 2 asked for index 3 gives "".
            return array != null && index < array.length ? array[index] : "";
        }

        private AudioItem newItem(int index, String uri, AudioItem.Type type) {
            return new AudioItem(uri, entry(titles, index), entry(descriptions, index), type);
        }

        /** The feed's items that have an enclosure, as audio items. */
        private static List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // The whole body is read into memory as UTF-8 before parsing.
                parser.setInput(new java.io.StringReader(readText(connection.getInputStream())));
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    // A new item start drops any unfinished item.
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        episode = new AudioItem(null, "", "", AudioItem.Type.AUDIO);
                    } else if (event == XmlPullParser.START_TAG && episode != null) {
                        if ("enclosure".equals(tag)) {
                            // A missing url attribute gives null, and the item is then dropped at
                            // its end tag.
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText returns the element's text and moves the parser to its end
                            // tag.
                            episode.title = parser.nextText();
                        } else if ("description".equals(tag)) {
                            episode.description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // Only items with a non-empty enclosure URL are kept, each with type
                        // AUDIO.
                        if (episode != null && episode.uri != null && episode.uri.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // Disconnects on success and on every failure, including a non-OK status.
                connection.disconnect();
            }
            return episodes;
        }
    }

    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes only after all bytes are read, so a multi-byte character split across two
            // reads stays whole.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails, so callers hand it over and don't
            // close it.
            in.close();
        }
    }
}
