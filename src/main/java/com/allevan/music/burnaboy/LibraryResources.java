package com.allevan.music.burnaboy;

/**
 * The resources that the library views read.
 */
final class LibraryResources {
    private LibraryResources() {
    }

    static final class Styleable {
        /** 0 the match flags, 1 the height ratio, 2 the reference view, 3 the width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
