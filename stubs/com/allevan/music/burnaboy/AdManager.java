// Stand-in for the ad SDK wrapper. Ads are not rebuilt: no ad is shown and the container stays
// empty.
package com.allevan.music.burnaboy;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
