package com.dratemex.socialgirls;

/**
 * Adds support for sliding animation for transactions between activities;
 * To use slide animation in activity, caller activity must set introduce transaction animation type
 * using class {@link GoreActivitySharedCode#addActivityAnimations(Intent, int)}, target activity should call
 * {@link GoreActivitySharedCode#onCreate(Bundle)} method in its {@link Activity#onCreate(Bundle)}
 * method;
 */
public interface GoreActivityContract {

    /**
     * Values travel as an int intent extra; absence falls back to -1, which plays no custom
     * transition.
     */
    public static final int ANIMATIONS_SLIDE_FROM_LEFT = 0;
    public static final int ANIMATIONS_SLIDE_FROM_RIGHT = 1;
    public static final int ANIMATIONS_SLIDE_FROM_BOTTOM = 2;
}
