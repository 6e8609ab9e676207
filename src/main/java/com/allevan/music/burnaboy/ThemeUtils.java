package com.allevan.music.burnaboy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes. A toolbar theme's primary text colour is the active colour of the
 * controls, its secondary text colour the inactive one.
 */
final class ThemeUtils {
    private static final int[] TEXT_COLORS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when none. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    static TypedArray getStyledAttributes(Context context, int themeId) {
        return context.obtainStyledAttributes(themeId, TEXT_COLORS);
    }

    static int getPrimaryColor(TypedArray attributes) {
        return attributes.getColor(0, Color.WHITE);
    }

    static int getSecondaryColor(TypedArray attributes, int defaultColor) {
        return attributes.getColor(1, defaultColor);
    }

    /** The colour an attribute of the context's theme resolves to. */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
