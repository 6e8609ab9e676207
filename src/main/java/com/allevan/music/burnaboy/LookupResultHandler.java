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
        Audio612073.access$5300(owner);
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
        Audio612073.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio612073.access$5500(owner);
        owner.showDialog(2);
    }
}
