/*
 * Holds one activity's slide-animation type and plays the matching overridePendingTransition pairs
 * when the activity enters and when it finishes. The calling activity stores the type in the
 * launching intent with addActivityAnimations. The started activity's onCreate reads it back, or
 * reads it from the saved instance state on recreation, and plays the entry pair.
 * onSaveInstanceState and onRestoreInstanceState keep the type across recreation, so finish can
 * play the reverse exit pair.
 */
package com.dratemex.socialgirls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Adds support for sliding animation for transactions between activities;
 * To use slide animation in activity, caller activity must set introduce transaction animation type
 * using class {@link GoreActivitySharedCode#addActivityAnimations(Intent, int)}, target activity should call
 * {@link GoreActivitySharedCode#onCreate(Bundle)} method in its {@link Activity#onCreate(Bundle)}
 * method;
 */
public class GoreActivitySharedCode implements GoreActivityContract {

    /**
     * Matches none of the three animation constants, so a missing extra or saved value leaves the
     * system's default transitions in place.
     */
    private static final int DEFAULT_ANIMATIONS = -1;

    private static final String EXTRA_ACTIVITY_ANIMATINOS = "activityAnimations";

    private static final String STATE_ANIMATIONS = "animations";

    private final Activity activity;
    private int animations = DEFAULT_ANIMATIONS;

    public GoreActivitySharedCode(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void onCreate(Bundle savedInstanceState) {

        // Saved state takes priority because after recreation the intent extra is still present,
        // while the saved value reflects any later setAnimations call.
        if (savedInstanceState != null)
            animations = savedInstanceState.getInt(STATE_ANIMATIONS, DEFAULT_ANIMATIONS);
        else
            animations = activity.getIntent().getIntExtra(EXTRA_ACTIVITY_ANIMATINOS, DEFAULT_ANIMATIONS);

        if (animations == ANIMATIONS_SLIDE_FROM_RIGHT)
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        if (animations == ANIMATIONS_SLIDE_FROM_BOTTOM)
            activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);

        if (animations == ANIMATIONS_SLIDE_FROM_LEFT)
            activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_ANIMATIONS, animations);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        animations = savedInstanceState.getInt(STATE_ANIMATIONS, DEFAULT_ANIMATIONS);
    }

    public void finish() {
        // Plays the reverse of the entry pair. An activity that slid in from the right slides back
        // out to the right while the previous one enters from the left; a bottom entry exits
        // downward over a fade-in. The framework applies these only when they are set right after
        // finish, which is why GoreFragmentActivity calls this after super.finish().
        if (animations == ANIMATIONS_SLIDE_FROM_RIGHT)
            activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

        if (animations == ANIMATIONS_SLIDE_FROM_BOTTOM)
            activity.overridePendingTransition(R.anim.fade_in, R.anim.slide_out_to_bottom);

        if (animations == ANIMATIONS_SLIDE_FROM_LEFT)
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Replaces the stored type and plays its entry pair at once, using the same pairs as onCreate.
     */
    public void setAnimations(int animations) {

        this.animations = animations;
        if (animations == ANIMATIONS_SLIDE_FROM_RIGHT)
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        if (animations == ANIMATIONS_SLIDE_FROM_BOTTOM)
            activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_out);

        if (animations == ANIMATIONS_SLIDE_FROM_LEFT)
            activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public static void addActivityAnimations(final Intent i, int animations) {
        i.putExtra(EXTRA_ACTIVITY_ANIMATINOS, animations);
    }
}
