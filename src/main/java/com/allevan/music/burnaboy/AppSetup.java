/*
 * Installs a foreground listener on AndromoApplication that passes each foreground change straight
 * to AndromoApplication.dispatchForeground.
 */
package com.allevan.music.burnaboy;

import android.app.Application;

final class AppSetup {
    private AppSetup() {
    }

    /** Wires the application's foreground tracking to ForegroundState. */
    static void init(Application application) {
        // Assigning the static field replaces any listener set before.
        AndromoApplication.foregroundListener = new AndromoApplication.ForegroundListener() {
            @Override
            public void onForeground(boolean state) {
                AndromoApplication.dispatchForeground(state);
            }
        };
    }
}
