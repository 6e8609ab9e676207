package com.allevan.music.burnaboy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to that file of the app's files folder and
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.example.music.burnaboy.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it shows a notification while it works. */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.status_downloading))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean saved = save(this, filename, AudioCacheService.getRegisteredCache(filename));
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"))
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
        stopForeground(true);
    }

    /** Writes the cache to the named file; false when there is none or it can't be written. */
    static boolean save(Context context, String filename, AudioCacheMap cache) {
        if (cache == null) {
            return false;
        }
        try {
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                cache.write(out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
