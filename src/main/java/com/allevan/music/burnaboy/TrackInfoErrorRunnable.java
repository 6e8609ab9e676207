package com.allevan.music.burnaboy;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio612073 owner;

    TrackInfoErrorRunnable(Audio612073 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        // Only closes dialog 3 and shows a long toast. Dialog 2 is never opened.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
