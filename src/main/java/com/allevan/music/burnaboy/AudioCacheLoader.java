/*
 * Loads a saved audio cache file on the IntentService worker thread. The FILENAME extra names a
 * file in the app's private files folder; it is read into a new AudioCacheMap sized by
 * AudioCacheService's default and registered under that name. Every request ends in exactly one
 * local broadcast whose action suffix is the outcome, carrying the filename and the
 * MERGE_AND_DELETE flag back unchanged for the receiver.
 */
package com.allevan.music.burnaboy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a map, registers it with AudioCacheService
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.music.burnaboy.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.music.burnaboy.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A null or empty name never reaches getFileStreamPath; it and a missing or non-regular
        // file all report FILE_NOT_FOUND.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
            try {
                // read throws IOException for a wrong version, truncated data or an unknown
                // status, so a partly read map is never registered.
                cache.read(file);
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The category and extras are added on every path, including FILE_NOT_FOUND.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete));
    }
}
