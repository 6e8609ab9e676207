package com.allevan.music.burnaboy;

import android.content.Context;

/**
 * Whether the app has a started activity.
 */
final class ForegroundState {
    static volatile boolean inForeground;

    private ForegroundState() {
    }

    static void enter() {
        inForeground = true;
    }

    /** context is the application context, null before the application's onCreate has run. */
    static void leave(Context context) {
        inForeground = false;
    }
}
