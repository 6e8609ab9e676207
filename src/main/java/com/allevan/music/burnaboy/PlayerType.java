/*
 * Player kinds; STREAM is the only one.
 */
package com.allevan.music.burnaboy;

enum PlayerType {
    STREAM
}
