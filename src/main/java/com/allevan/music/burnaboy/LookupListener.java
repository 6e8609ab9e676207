package com.allevan.music.burnaboy;

/**
 * Receives an album lookup's result, null when nothing was found.
 */
interface LookupListener {
    void onResult(AlbumInfo albumInfo);
}
