package com.dratemex.socialgirls;

import android.os.Bundle;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base activity with slide transition animations.
 */
public class GoreFragmentActivity extends RoboFragmentActivity implements GoreActivityContract {

	private GoreActivitySharedCode mGoreLogic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Created after super.onCreate so getIntent() is available; must exist before any save,
        // restore or finish callback uses it.
        mGoreLogic = new GoreActivitySharedCode(this);
		mGoreLogic.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mGoreLogic.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// super restores the views' state, such as the pager's page; onCreate already applied the
		// saved animation type.
		super.onRestoreInstanceState(savedInstanceState);
		mGoreLogic.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void finish() {
		// super.finish first: the exit override must follow the finish request to replace its
		// transition.
		super.finish();
		mGoreLogic.finish();
	}
}
