package com.allevan.music.burnaboy;

/**
 * One entry of the audio cache: where its file is, whether it is fully downloaded (cached), and
 * its status.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public Status status = Status.NONE;
    /** The file's path; "" when none is allocated. */
    public String localFile = "";
    public int progress;

    /** The entry of an unknown URI. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
