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
        // Sets the same fields as a null lookup result. Unlike it, access$5500 runs before the
        // fields are filled.
        owner.removeDialog(3);
        Audio612073.access$5300(owner);
        Audio612073.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio612073.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
