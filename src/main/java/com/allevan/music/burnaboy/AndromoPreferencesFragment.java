package com.allevan.music.burnaboy;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty final override, so the parent's a() work is skipped here.
     */
    @Override
    public final void a() {
    }
}
