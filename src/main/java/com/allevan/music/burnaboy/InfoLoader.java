package com.allevan.music.burnaboy;

/**
 * A loader of track details. Only its type is used: the screen's field is cleared when the cache
 * service disconnects.
 */
interface InfoLoader {
}
