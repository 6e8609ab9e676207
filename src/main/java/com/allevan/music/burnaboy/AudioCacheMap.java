/*
 * Keeps per-URI cache entries in insertion order, so the eldest is the first one added; any
 * insertion beyond maxSize evicts from the front and deletes that entry's file. Lookups and
 * setters lock the map, while setStatus notifies its listener outside the lock. write and read
 * share a versioned binary format: the version int, the entry count, then for each entry the URI,
 * path, cached flag and status name.
 */
package com.allevan.music.burnaboy;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries keyed by URI, at most maxSize of them: past that the eldest entry is
 * evicted and its file deleted. Safe to use from the services' worker threads.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String uri, String path, boolean deleted);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by write(); read() rejects any file whose first int differs.
     */
    private static final int FILE_VERSION = 1;

    /**
     * EMPTY uses 0, so an entry it creates is removed again before entry() returns and the caller
     * edits a detached item.
     */
    private final int maxSize;
    /**
     * Insertion-ordered: re-setting an existing key keeps its position, so age is the time of
     * first insertion.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Both listeners are volatile and copied to a local before use, so they can be swapped from
     * another thread.
     */
    volatile EvictionListener evictionListener;
    volatile AudioCacheManager.StatusListener statusChangeListener;

    public AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    /** The cache folder in the app's external files folder (internal when there is none). */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // internal fallback.
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    /** A new file path in the cache folder for that URI. */
    public String allocatePartialPath(String uri) {
        String name = AudioCacheService.getFileName(android.net.Uri.parse(uri).getPath());
        // The hex nanoTime prefix keeps successive allocations for the same URI apart; when
        // getFileName gives an empty name, "audio" is used.
        return new File(getDirectory(), Long.toHexString(System.nanoTime()) + "_"
                + (name.length() > 0 ? name : "audio")).getPath();
    }

    public synchronized boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The entry, or CacheItem.empty() for an unknown URI. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).localFile;
    }

    /** The file still being downloaded; "" once it is cached. */
    public synchronized String getPartialPath(String uri) {
        CacheItem item = getItem(uri);
        // A cached entry has no partial file, so the path is reported only while the flag is
        // false.
        return item.cached ? "" : item.localFile;
    }

    public synchronized void setPath(String uri, String path) {
        // Setters go through entry(), so writing to an unknown URI creates it and may evict the
        // eldest.
        entry(uri).localFile = path;
    }

    public synchronized void setFlag(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(uri);
            // The listener fires only when the status actually differs, so setting DOWNLOADED
            // twice notifies once.
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheManager.StatusListener listener = statusChangeListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.Status status) {
        // Progress and status take the lock separately, so another thread can see the new progress
        // with the old status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** Takes the other map's entries that this one lacks. */
    public void absorb(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is snapshotted under its own lock and merged under this one; the two locks
        // are never held together.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                // Entries already here win, and the absorbed CacheItem object is shared by both
                // maps, not copied.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // New entries are appended after existing ones, so trimming back to maxSize evicts this
        // map's older entries first.
        evictOverflow();
    }

    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.localFile);
            out.writeBoolean(item.cached);
            // Status is stored by enum name; read() parses it with valueOf, so renaming a constant
            // makes older files fail to load.
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    /** Adds the entries of a file that write() made. */
    public void read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            synchronized (this) {
                // Entries merge into the current map: a URI already present keeps its position but
                // takes the file's path, flag and status.
                for (int i = in.readInt(); i > 0; i--) {
                    CacheItem item = entry(in.readUTF());
                    item.localFile = in.readUTF();
                    item.cached = in.readBoolean();
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        } finally {
            in.close();
        }
        evictOverflow();
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // Only a newly added key can push the size over maxSize; the new item is last, so it
            // survives unless maxSize is 0.
            if (items.size() > maxSize) {
                evictOverflow();
            }
        }
        return item;
    }

    /** Drops the eldest entries past maxSize, deleting their files. */
    private void evictOverflow() {
        while (true) {
            String uri;
            CacheItem item;
            synchronized (this) {
                // Each pass drops one entry: with maxSize 2 and entries A, B, C, A is removed and
                // the next pass returns.
                if (items.size() <= maxSize) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                uri = entry.getKey();
                item = entry.getValue();
                // The entry is removed under the lock; the file is deleted and the listener called
                // after the lock is released.
                eldest.remove();
            }
            File file = new File(item.localFile);
            // deleted is false only when a file exists at a non-empty path and could not be
            // removed.
            boolean deleted = item.localFile.length() == 0 || !file.exists() || file.delete();
            EvictionListener listener = evictionListener;
            if (listener != null) {
                listener.onEvicted(uri, item.localFile, deleted);
            }
        }
    }
}
