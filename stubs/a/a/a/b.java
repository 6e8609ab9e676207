// Stand-in for the app-rater library's dialog options class (obfuscated in the original build).
package a.a.a;

public class b {
    /** String resource of the dialog's message. */
    public int g_3;
}
