package com.allevan.music.burnaboy;

/**
 * Passes fetched metadata for one item to its owner.
 */
final class TrackMetadataCallback implements MetadataFetchTask.Listener {
    final AudioItem item;
    final Audio612073 owner;

    TrackMetadataCallback(Audio612073 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String s, int i) {
        // Only codes -3 and -1 store the message. Every other code is dropped.
        if (-3 != i && -1 != i) {
            return;
        }
        owner.lastBadHtml = s;
    }
}
