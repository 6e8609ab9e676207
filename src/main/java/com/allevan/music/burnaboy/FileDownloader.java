/*
 * Downloads one URI to one file per queued request on the IntentService worker thread and reports
 * each stage by local broadcast, copying the request's extras into every broadcast so receivers
 * can tell requests apart. Cancels skip the queue: onStartCommand records a cancel time per URI in
 * a map shared with the worker thread. The worker compares that time with the request's own
 * timestamp before connecting and after each read, so a cancel stops only requests stamped at or
 * before it.
 */
package com.allevan.music.burnaboy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras passed back. A
 * CANCEL acts at once, outside the queue, on the downloads of that URI requested before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.music.burnaboy.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.music.burnaboy.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.music.burnaboy.extra.";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /** The time of the last cancel of each URI. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here on the main thread and never reaches onHandleIntent, so it
        // takes effect while an earlier download is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // A cancel with no timestamp is stamped now, so it covers every request of that
                // URI already stamped. Example: cancel at 1000 ms, queued request stamped 900 is
                // cancelled, request stamped 1100 still downloads.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request with no timestamp is stamped when it is handled, so only a cancel recorded
        // after that moment stops it.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Checked before connecting, so a request cancelled while still queued makes no network
        // call and leaves no file.
        if (isCancelled(uri, requestTime)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Keeps only the media type, e.g. "audio/mpeg; charset=UTF-8" becomes "audio/mpeg"; a
            // missing header becomes "" and is matched against the list as is.
            type = type != null ? type.split(";")[0].trim() : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length; it is passed on as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLength();
            long received = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per buffer read, so a cancel stops the copy within one 16 KB
                    // chunk; the partial file is removed before CANCELLED is sent.
                    if (isCancelled(uri, requestTime)) {
                        out.close();
                        file.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // A copy of the request carries the running byte count, so the original
                    // intent's extras stay as they were for the final broadcast.
                    broadcast(new Intent(intent).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", received)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
                }
            } finally {
                out.close();
                in.close();
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any failure, including the bad status or rejected type thrown above, removes the
            // partial file; the message falls back to the exception's string when it has no
            // message.
            file.delete();
            broadcast(new Intent(intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                    e.getMessage() != null ? e.getMessage() : e.toString()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(String uri, long requestTime) {
        // A null URI is never cancelled, since no cancel can be recorded for it.
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        return cancelTime != null && cancelTime >= requestTime;
    }

    /** Sends the outcome with the request's extras. */
    private void broadcast(Intent request, String outcome) {
        Intent intent = new Intent(BROADCAST_PREFIX + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
