package com.allevan.music.burnaboy;

/**
 * Work for each process start, run once the application's statics are set.
 */
final class StartupTasks {
    private StartupTasks() {
    }

    static void run() {
        // This app's start needs no work beyond AppSetup.init.
    }
}
