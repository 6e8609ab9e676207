package com.allevan.music.burnaboy;

final class LookupResultHandler implements LookupListener {
    final AudioItem item;
    final Audio612073 owner;

    LookupResultHandler(Audio612073 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public void onResult(AlbumInfo albumInfo) {
        // Dialog 3 is closed before dialog 2 opens.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with empty artist, album and year. Title and
        // description always come from the item.
        if (albumInfo != null) {
            owner.trackInfoArtist = albumInfo.artist;
            owner.trackInfoAlbum = albumInfo.album;
            owner.trackInfoYear = albumInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
