/*
 * Robolectric tests of application start and of a few components. Two process starts on one app
 * context check the install date and launch count that the rating library stores. An activity
 * lifecycle drives ForegroundState, AspectRatioImageView is measured against drawables and a sized
 * ancestor, and the preferences fragment is attached to a plain activity. The helpers build
 * attribute sets, fixed-size drawables and AT_MOST measure specs, so each case only has to state
 * its numbers.
 */
package com.allevan.music.burnaboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A process start: a new application object on the app's context. */
    private static void startProcess(Context app) {
        // A new application object stands in for a new process. attachBaseContext comes before
        // onCreate, in the framework's order, so that onCreate already has a context.
        AndromoApplication process = new AndromoApplication();
        process.attachBaseContext(app.getApplicationContext());
        process.onCreate();
    }

    @Test
    public void processStartsKeepTheInstallDateAndCountLaunches() {
        // Robolectric keeps AppRate's one instance, with an earlier test's context, from test to
        // test; in a new process it is made anew.
        Host.setStatic(AppRate.class, "singleton", null);
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences rater = app.getSharedPreferences("android_rate_pref_file", 0);
        // Cleared and committed synchronously so that the first start below counts as the very
        // first launch: a count of 1 and a newly stored install date.
        rater.edit().clear().commit();

        startProcess(app);
        long installDate = rater.getLong("android_rate_install_date", 0L);
        // A nonzero date shows that the first start stored one. The second start must leave it
        // unchanged rather than overwrite it.
        assertNotEquals(0L, installDate);
        assertEquals(1, rater.getInt("android_rate_launch_times", 0));

        startProcess(app);
        assertEquals(installDate, rater.getLong("android_rate_install_date", 0L));
        // Each process start adds exactly one launch.
        assertEquals(2, rater.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void firstActivityStartEntersTheForegroundAndLastStopLeavesIt() {
        Host host = new Host();
        host.launch();
        assertTrue(ForegroundState.inForeground);
        // Pausing and stopping the only activity is the last stop, which must clear the flag
        // again.
        host.controller.pause().stop();
        assertFalse(ForegroundState.inForeground);
    }

    /** The README's layout example: app:aspectRatioMatch, app:widthRatio, app:ratioView. */
    private static AspectRatioImageView view(String match, String widthRatio, String ratioView) {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMatch, match)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.ratioView, ratioView)
                .build();
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
    }

    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAndItsReferenceAncestor() {
        // A 600 × 300 drawable has a 2:1 ratio. In an AT_MOST 300 × 200 box the width limit
        // decides: 300 wide gives 150 high, which fits under 200.
        AspectRatioImageView both = view("width|height", "1", "@null");
        both.setImageDrawable(drawable(600, 300));
        measure(both, 300, 200);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView widthOnly = view("width", "1", "@null");
        widthOnly.setImageDrawable(drawable(100, 50));
        // Only the width is matched, and it is EXACTLY 200, so the height follows the 2:1 ratio to
        // 100, inside the 500 limit.
        widthOnly.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(100, widthOnly.getMeasuredHeight());

        // Half of a 400-wide ancestor caps a 300 × 200 area at 200 wide: 200 × 100.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id is what ratioView="@id/recycler" refers to, which makes this layout the reference
        // ancestor.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView limited = view("width|height", "0.5", "@id/recycler");
        limited.setImageDrawable(drawable(600, 300));
        // Attached before measuring so that the view can find the ancestor among its parents.
        ancestor.addView(limited);
        measure(limited, 300, 200);
        assertEquals(200, limited.getMeasuredWidth());
        assertEquals(100, limited.getMeasuredHeight());
    }

    /** The README's example: the fragment added to an activity. */
    @Test
    public void preferencesFragmentOpensInAnActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // A non-null list view shows that the fragment built its preference list, not only that it
        // was added.
        assertNotNull(fragment.getListView());
    }
}
