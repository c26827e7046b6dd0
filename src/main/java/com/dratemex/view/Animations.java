/*
 * Holds the default animation resource for showing a view; the private constructor keeps the class
 * from being instantiated.
 */
package com.dratemex.view;

import com.dratemex.socialgirls.R;

public final class Animations {

    public static final int DEFAULT_SHOW_ANIMATION = R.anim.fade_in;

    private Animations() {
    }
}
