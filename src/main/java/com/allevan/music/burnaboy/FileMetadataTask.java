/*
 * Reads a track's metadata with MediaMetadataRetriever on the background thread, using the URL
 * form of setDataSource for any string containing "://" and the path form otherwise; a source that
 * can't be opened gives null.
 */
package com.allevan.music.burnaboy;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The metadata of a local file (a path) or a remote one (a URL).
 */
class FileMetadataTask extends MetadataTask<String> {

    FileMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (uris[0].contains("://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
