/*
 * onHandleIntent reads the item, the asset folder and the ringtone type from the intent. open then
 * picks a source stream, and addToMediaStore copies that stream into a new MediaStore entry; only
 * a non-null entry uri becomes the system default. The input stream is opened before the entry is
 * created, and addToMediaStore closes it on success and on failure. The work runs on the
 * IntentService worker thread, one intent at a time, so the blocking network and disk reads happen
 * off the main thread.
 */
package com.allevan.music.burnaboy;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the default ringtone, notification sound or alarm: copies its audio into
 * the public folder for that type through the MediaStore and makes it the default. Broadcasts
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name shares this prefix, and the outcome broadcast action is the prefix followed
     * by RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.allevan.music.burnaboy.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR when addToMediaStore returns a null uri, so a failed insert is reported the
        // same way as an exception.
        String outcome = "ERROR";
        try {
            Uri uri = addToMediaStore(item, open(item, folder), type);
            if (uri != null) {
                // Changing the system default can throw a SecurityException when the app may not
                // write settings. That is a RuntimeException, so the catch below reports it as
                // ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                outcome = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            outcome = "ERROR";
        }
        // Sent after success and after failure alike. It carries the default category so that
        // receivers filtering on that category match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + outcome).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The item's audio: the bundled asset, the cached or local file, else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Looked up on every call. It is null when no cache with that file name is registered, and
        // then cached copies are skipped.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(AudioService.CACHE_FILENAME);
        if (item.isAsset()) {
            // Assets are addressed relative to the folder extra when one is given: folder music
            // and uri a.mp3 open music/a.mp3, while a null or empty folder opens a.mp3.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).isFile()) {
            return new FileInputStream(cache.getPath(item.uri));
        } else if (!item.isRemote()) {
            return new FileInputStream(item.uri);
        }
        // Reached for a remote item with no usable cached file, so the copy below reads straight
        // over the network.
        return new URL(item.uri).openStream();
    }

    /** Copies the audio into the type's public folder as a MediaStore entry flagged for the type. */
    private Uri addToMediaStore(AudioItem item, InputStream in, int type) throws IOException {
        // Any type other than alarm or notification, including TYPE_RINGTONE and unexpected
        // values, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // Taken from the path part of the uri, so any query string stays out of the stored file
        // name.
        String name = AudioCacheService.getFileName(Uri.parse(item.uri).getPath());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // An unknown extension yields no MIME type, so a generic audio type is stored instead.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        OutputStream out;
        // From Android 10 on, the provider creates the file under RELATIVE_PATH and returns a
        // stream to it. Earlier versions write the file directly and record its absolute path in
        // DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert leaves both uri and out null; the copy loop then does nothing and
            // the null uri is returned to the caller.
            out = uri != null ? resolver.openOutputStream(uri) : null;
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The public folder may not exist yet, and FileOutputStream does not create parent
            // folders.
            target.getParentFile().mkdirs();
            out = new FileOutputStream(target);
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        }
        try {
            byte[] buffer = new byte[16384];
            // The out check turns the loop into a no-op when no output stream could be opened.
            for (int n; out != null && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // A copy that fails leaves no entry behind.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            // Rethrown after the cleanup so that onHandleIntent still broadcasts ERROR.
            throw e;
        } finally {
            // Both streams are closed whether the copy succeeded or failed. The input stream comes
            // from the caller but ends here.
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return uri;
    }
}
