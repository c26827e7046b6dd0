/*
 * Lets the image loader follow a list's scroll state. While the list reports a fling, each new
 * load is wrapped in a task whose call blocks on a shared lock until the state changes.
 * onScrollStateChanged flips the flag and wakes every waiter, and each held task then runs the
 * normal load. Holding only happens once this loader is set as the list's OnScrollListener,
 * because nothing else sets mFlinging.
 */
package com.dratemex.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.AbsListView;
import android.widget.ImageView;

/**
 * Loads a list's thumbnails. Loads asked for while the list flings wait until it settles; a view
 * that meanwhile got another URL then drops its load.
 */
public class ListImageLoader extends ImageLoader implements AbsListView.OnScrollListener {

	/**
	 * Guards mFlinging; held loads wait on it.
	 */
	private final Object mScrollLock = new Object();
	private boolean mFlinging;

	public ListImageLoader(Context context, ImageLoaderConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected LoadImageTask getTaskForLoad(String url, ImageView imageView, ImageLoadCallbacks listener, int flags) {
		// The plain task is built first so that the held one can reuse its callback; only that
		// callback is carried over, while the URL, view and flags are passed again.
		LoadImageTask task = super.getTaskForLoad(url, imageView, listener, flags);
		synchronized (mScrollLock) {
			// The held task replaces the plain one as the view's latest load.
			return mFlinging ? new HeldLoadImageTask(url, imageView, task.callback, flags) : task;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		synchronized (mScrollLock) {
			// Only a fling holds loads; touch scrolling and idle both release them. notifyAll
			// wakes every held task, and each one re-reads the flag.
			mFlinging = scrollState == SCROLL_STATE_FLING;
			mScrollLock.notifyAll();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private class HeldLoadImageTask extends LoadImageTask {

		public HeldLoadImageTask(String url, ImageView imageView, ImageLoadCallbacks listener, int flags) {
			super(url, imageView, listener, flags);
		}

		@Override
		public Bitmap call() throws Exception {
			synchronized (mScrollLock) {
				// A loop rather than a single wait, so a spurious wakeup, or a new fling that
				// starts before the task gets the lock, sends it back to waiting. wait releases
				// the lock, so onScrollStateChanged can still get in, while the thread running
				// call stays blocked the whole time.
				while (mFlinging)
					mScrollLock.wait();
			}
			return super.call();
		}
	}
}
