package com.allevan.music.burnaboy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and reports once to its listener on the main
 * thread, with null when it failed. A cancelled task does not report.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    interface Listener {
        void onTaskCompleted(AudioItem audioItem, TrackMetadata metadata);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTaskCompleted(null, metadata);
    }

    /** A file that could be read has no server status: releases its retriever, TrackMetadata.empty(). */
    static TrackMetadata fromRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            // Nothing is held after a failed release.
        }
        return TrackMetadata.empty();
    }
}
