package com.allevan.music.burnaboy;

/**
 * A track's album details from a lookup.
 */
class AlbumInfo {
    String artist;
    String album;
    String year;
}
