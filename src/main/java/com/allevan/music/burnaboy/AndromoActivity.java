package com.allevan.music.burnaboy;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the content through the setContentView() hook, puts the
 * title in the action bar and offers up navigation when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets this screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** The screens' class names, relative to the app's package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no header image to take a swatch from: -1, with the toolbar's text colour.
        int textColor = -1;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledAttributes(this, themeId));
        }
        onToolbarSwatchReady(-1, textColor);
    }

    /** Ads that wait for the screen to settle load here. */
    public void onDelayedAdLoad() {
    }

    /** swatchColor is -1 when there is no swatch. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** The title goes to the action bar through the activity's title. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** The base's part of building the options menu, which subclasses return. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    static class NavigationHelper {
        /** True when the screens array names a parent other than this screen. */
        boolean canReachParent(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + className)) {
                    return true;
                }
            }
            return false;
        }
    }
}
