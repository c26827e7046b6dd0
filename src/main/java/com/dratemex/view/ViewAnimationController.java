/*
 * Pairs a view with an animation resource id; showView makes the view visible and starts that
 * animation on it.
 */
package com.dratemex.view;

import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Shows a view with an animation.
 */
public class ViewAnimationController {

    private final View mView;
    /**
     * Starts at 0 and is passed to loadAnimation unchanged, so setShowAnimation has to be called
     * before showView.
     */
    private int mShowAnimation;

    public ViewAnimationController(View view) {
        mView = view;
    }

    /**
     * @param showAnimation an anim resource, such as {@link Animations#DEFAULT_SHOW_ANIMATION}
     */
    public void setShowAnimation(int showAnimation) {
        mShowAnimation = showAnimation;
    }

    public void showView() {
        // Visibility is set first so the animation plays on a view that is drawn.
        mView.setVisibility(View.VISIBLE);
        mView.startAnimation(AnimationUtils.loadAnimation(mView.getContext(), mShowAnimation));
    }
}
