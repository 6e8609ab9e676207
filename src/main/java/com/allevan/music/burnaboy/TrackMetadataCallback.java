/*
 * Relays a metadata fetch for one audio item back to its Audio612073 screen: results go to
 * showTrackInfo along with the stored item, and some errors record the failing URI on the owner.
 */
package com.allevan.music.burnaboy;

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
    public void onError(String uri, int errorCode) {
        // Only codes -3 and -1 store the URI. Every other code is dropped.
        if (-3 != errorCode && -1 != errorCode) {
            return;
        }
        owner.lastBadHtml = uri;
    }
}
