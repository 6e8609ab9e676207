package com.allevan.music.burnaboy;

/**
 * Downloads remote audio files into a cache, keyed by their URIs.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    boolean download(String uri);

    boolean deleteItem(String filename);

    CacheItem getItem(String filename);

    boolean hasItem(String filename);

    boolean isItemCached(String filename);

    String getItemPath(String filename);

    String getItemPartialPath(String filename);

    void setItemFlag(String uri, boolean flag);
}
