// Stand-in for the app-rater library's preference helper (obfuscated in the original build): the
// rater's state lives in the preferences file android_rate_pref_file.
package a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

public final class e {
    private static final String PREF_FILE = "android_rate_pref_file";

    private e() {
    }

    /** An editor of the rater's preferences. */
    public static SharedPreferences.Editor a(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
    }

    /** The stored launch count, 0 when absent. */
    public static int c(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
                .getInt("android_rate_launch_times", 0);
    }
}
