package com.allevan.music.burnaboy;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio612073 owner;

    TrackInfoErrorRunnable(Audio612073 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        // Only closes the wait dialog and shows a long toast. The track info dialog is never
        // opened.
        owner.removeDialog(Audio612073.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
