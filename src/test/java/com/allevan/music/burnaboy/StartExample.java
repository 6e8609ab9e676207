/*
 * Launches the main activity through Host under Robolectric with native graphics. It prints the
 * title, each playlist row read from the adapter, and the player bar's track title and times. It
 * then draws the whole window into a bitmap and saves that bitmap as a PNG.
 */
package com.allevan.music.burnaboy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would (run with: mvn -B test -Dtest=StartExample), prints the main
 * screen and writes a picture of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Audio612073 activity = new Host().launch();
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Rows are read through the adapter rather than the row views, so rows outside the visible
        // area are printed too.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("Row " + (i + 1) + ": " + item.title + " - " + item.description);
        }
        System.out.println("Bar: " + text(activity, R.id.track_title) + " " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height; if either were zero,
        // createBitmap would throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/start.png");
    }

    /**
     * Throws ClassCastException if the view found under id is not a TextView.
     */
    private static String text(Audio612073 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
