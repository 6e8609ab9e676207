package com.allevan.music.burnaboy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that AudioCacheService doesn't have open: marks KEY
 * downloaded at PATH in that file's map (the registered one, else read from disk), saves it and
 * broadcasts SAVED with KEY, PATH and the autoplay extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.music.burnaboy.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_KEY = "com.example.music.burnaboy.extra.KEY";
    private static final String EXTRA_PATH = "com.example.music.burnaboy.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.example.music.burnaboy.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        boolean saved = false;
        try {
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
                File file = getFileStreamPath(filename);
                if (file.isFile()) {
                    cache.read(file);
                }
            }
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, cache);
        } catch (IOException | RuntimeException e) {
            saved = false;
        }
        Intent result = new Intent(BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"));
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
        stopForeground(true);
    }
}
