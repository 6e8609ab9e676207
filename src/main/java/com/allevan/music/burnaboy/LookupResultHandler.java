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
        // The wait dialog is closed before the track info dialog opens.
        owner.removeDialog(Audio612073.DIALOG_WAIT_FOR_TRACK_INFO);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the track info dialog, with empty artist, album and year.
        // Title and description always come from the item.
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
        owner.showDialog(Audio612073.DIALOG_TRACK_INFO);
    }
}
