// Stand-in for the app-rater library's rater class (obfuscated in the original build), written
// from AndromoApplication's calls: one instance holding the application context and its settings.
package a.a.a;

import android.content.Context;

public class a_2 {
    private static a_2 instance;

    /** The application context; the rater's preferences are read and written through it. */
    public final Context a_5;
    /** The options shown in the rate dialog. */
    public final b b_3 = new b();
    /** Days after install, launches and days after "remind me" before the dialog may show. */
    public int c;
    public int d;
    public int e_3;

    private a_2(Context context) {
        a_5 = context.getApplicationContext();
    }

    /** The rater of the context's application, made on first use. */
    public static synchronized a_2 a(Context context) {
        if (instance == null || instance.a_5 != context.getApplicationContext()) {
            instance = new a_2(context);
        }
        return instance;
    }
}
