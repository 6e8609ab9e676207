/*
 * Reads track metadata from a bundled asset on the task's background thread, hands the retriever
 * to the base class's fromRetriever, and closes the descriptor whether reading succeeded or not.
 */
package com.allevan.music.burnaboy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The metadata of a bundled asset file.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length restrict reading to the asset's own region inside the shared file
            // descriptor.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
            return fromRetriever(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or extraction yields a null result.
            return null;
        } finally {
            try {
                descriptors[0].close();
            } catch (IOException e) {
                // Nothing is held after a failed close.
            }
        }
    }
}
