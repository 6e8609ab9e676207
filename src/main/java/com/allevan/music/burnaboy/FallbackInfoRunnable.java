package com.allevan.music.burnaboy;

final class FallbackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio612073 owner;

    FallbackInfoRunnable(Audio612073 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void run() {
        // Sets the same fields as a null lookup result. Unlike it, pendingItem is cleared before
        // the fields are filled.
        owner.removeDialog(Audio612073.DIALOG_WAIT_FOR_TRACK_INFO);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio612073.DIALOG_TRACK_INFO);
    }
}
