/*
 * Shows a swipeable full-screen slider over a list of image links read from an asset file named in
 * the launching intent. The pager holds one blank edge page before and after the photos, so pager
 * position p shows image p-1, and selecting an edge page posts a scroll back to the nearest photo.
 * Building a photo page starts a background thread that fetches that image and up to seven
 * following ones without decoding, replacing any earlier thread whose list lacks the image. A
 * custom pager forwards page events to the activity, resets zoom on neighbouring photos, and lets
 * a zoomed or pannable image take horizontal drags before paging. Arrows step one page and are
 * hidden at the first and last photo.
 */
package com.dratemex.socialgirls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.AdView;
import com.google.common.collect.Iterables;
import com.dratemex.imageloader.ImageLoader;
import com.dratemex.view.TouchImageView;
import com.uva.log.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Future;

import roboguice.inject.InjectView;

public class PhotoSliderActivity extends GoreFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private final static String TAG = PhotoSliderActivity.class.getSimpleName();

    private static final String EXTRA_ALBUM_FILE = "file";

    /**
     * The file extra is an asset path, opened with getAssets() in onCreate.
     */
    public static Intent getIntent(Context context, String file){
	Intent intent = new Intent(context, PhotoSliderActivity.class);
	intent.putExtra(EXTRA_ALBUM_FILE, file);
	return intent;
    }

    @InjectView(R.id.view_pager_layout)
    private ViewGroup mViewPagerHolder;
    @InjectView(R.id.left)
    private View mLeftArrow;
    @InjectView(R.id.right)
    private View mRightArrow;

    /**
     * Загрузчик изображений
     */
    private ImageLoader mImageLoader;

    private PhotoViewPager mViewPager;

    private List<ImageLink> mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	String file = getIntent().getStringExtra(EXTRA_ALBUM_FILE);
	// Any failure opening or parsing the list shows a toast and finishes before setContentView, so
	// the pager and arrow listeners are never set up for that instance.
	try {
	    InputStream is = getAssets().open(file);
	    mImages = ImageLink.loadFromStream(is);
	    is.close();
	} catch (Exception e) {
	    Toast.makeText(this, R.string.error_general, Toast.LENGTH_SHORT)
		    .show();
	    Log.error(TAG, "error loading image list", e);
	    finish();
	    return;
	}

	setContentView(R.layout.photo_slider_activity);

	mImageLoader = GoreApplication.from(this).getImageLoader();

	mViewPager = new PhotoViewPager(this);
	// The fragment adapter adds its pages to the container by view id, so a pager built in code
	// needs one.
	mViewPager.setId(R.id.view_pager);
	mViewPager.setLayoutParams(new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	// This stores the activity as the forwarded listener; the pager has already registered itself
	// with ViewPager in its constructor.
	mViewPager.setOnPageChangeListener(this);
	mViewPagerHolder.addView(mViewPager);
	mViewPager.setAdapter(new PhotoPagerAdapter());
	// Position 1 is the first photo because position 0 is the blank edge page.
	mViewPager.setCurrentItem(1, false);

	mLeftArrow.setOnClickListener(this);
	mRightArrow.setOnClickListener(this);
	// Sets the arrows for the starting position directly rather than relying on a selection
	// callback.
	updateArrows();
    }

    /**
     * Blank page placed at both ends of the pager so a swipe past the first or last photo has
     * somewhere to land.
     */
    public static class OverscrollFragment extends Fragment {

	public static OverscrollFragment newInstance(Context context) {
	    return (OverscrollFragment) Fragment.instantiate(context,
		    OverscrollFragment.class.getName(), null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.empty_fragment, null);
	}
    }

    private PreloadThread mCurrentPreloadTask;

    /**
     * Fetches its URLs one at a time, waiting on each future; a failed load is ignored and the
     * next URL follows.
     */
    private class PreloadThread extends Thread {
	private final Iterable<String> mUrlsToDownload;

	public PreloadThread(Iterable<String> urlsToDownload) {
	    mUrlsToDownload = urlsToDownload;
	}

	/**
	 * Linear search through the URL list this thread was started with.
	 */
	public boolean willLoad(String url) {
	    return Iterables.contains(mUrlsToDownload, url);
	}

	public void run() {
	    for (String url : mUrlsToDownload) {
		Future<?> future = mImageLoader.loadImage(url, null, ImageLoader.FLAG_DONT_DECODE);
		try {
		    future.get();
		} catch (InterruptedException e) {
		    // get() cleared the flag; set it again for the check below.
		    Thread.currentThread().interrupt();
		} catch (Exception ignore) {
		}
		// interrupted() also clears the flag; on interrupt the current load is cancelled and the
		// rest skipped.
		if (Thread.interrupted()) {
		    future.cancel(true);
		    break;
		}
	    }
	}

    };

    public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Два фейковых фрагмента в начале и в конце
	 */
	private static final int OVERSCROLL_PAGE_COUNT = 2;

	private FragmentActivity mActivity;
	/**
	 * Maps pager positions to live photo fragments, filled on instantiate and primary selection
	 * and cleared on destroy; edge pages are never stored.
	 */
	private final Hashtable<Integer, PhotoSlideFragment> mInstantiatedPhotoFragments;

	public PhotoPagerAdapter() {
	    super(getSupportFragmentManager());
	    mInstantiatedPhotoFragments = new Hashtable<Integer, PhotoSlideFragment>();
	    mActivity = PhotoSliderActivity.this;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
	    super.setPrimaryItem(container, position, object);
	    if (!isOverscrollPosition(position))
		mInstantiatedPhotoFragments.put(position,
			(PhotoSlideFragment) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    Object obj = super.instantiateItem(container, position);
	    if (!isOverscrollPosition(position))
		mInstantiatedPhotoFragments.put(position,
			(PhotoSlideFragment) obj);
	    return obj;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    mInstantiatedPhotoFragments.remove(position);
	    super.destroyItem(container, position, object);
	}

	@Override
	public Fragment getItem(int position) {
	    if (isOverscrollPosition(position))
		return OverscrollFragment.newInstance(mActivity);
	    else {
		// Pager position p maps to list index p-1, e.g. position 1 is image 0.
		String imageUrl = mImages.get(position - 1).imageUrl;
		// Restarts only when the image is outside the running thread's list. With 10 images,
		// getItem(3) queues indices 2 to 9; getItem(4) then reuses that thread, while getItem(1)
		// interrupts it and queues 0 to 7.
		if (mCurrentPreloadTask == null
			|| !mCurrentPreloadTask.willLoad(imageUrl)) {
		    // Restart preloading from the requested image
		    if (mCurrentPreloadTask != null)
			mCurrentPreloadTask.interrupt();
		    Collection<String> urlsToDownload = new ArrayList<String>();
		    // The upper bound clips at the list end: with 10 images and position 8 the indices are
		    // 7, 8 and 9.
		    for (int i = position - 1; i < Math.min(mImages.size(),
			    position + 7); i++)
			urlsToDownload.add(mImages.get(i).imageUrl);
		    mCurrentPreloadTask = new PreloadThread(urlsToDownload);
		    mCurrentPreloadTask.start();
		}
		return PhotoSlideFragment.newInstance(mActivity, imageUrl);
	    }
	}

	public PhotoSlideFragment getInstantiatedPhotoFragment(int position) {
	    return mInstantiatedPhotoFragments.get(position);
	}

	@Override
	public int getCount() {
	    return mImages.size() + OVERSCROLL_PAGE_COUNT;
	}

	private boolean isOverscrollPosition(int position) {
	    // With 10 images the edge pages are 0 and 11, and getCount is 12.
	    return position == 0 || position > mImages.size();
	}
    }

    public static class PhotoViewPager extends ViewPager implements
	    ViewPager.OnPageChangeListener {

	private PhotoPagerAdapter mAdapter;
	/**
	 * Outside callers' listener; ViewPager's own listener is always this pager.
	 */
	private OnPageChangeListener mOnPageChangeListener;

	public PhotoViewPager(Context context) {
	    super(context);
	    super.setOnPageChangeListener(this);
	}

	public PhotoViewPager(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    super.setOnPageChangeListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    try {
		return super.onTouchEvent(ev);
	    } catch (ArrayIndexOutOfBoundsException ignore) {
		// ошибки индекса ViewPager игнорируются
		return false;
	    }
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    try {
		return super.onInterceptTouchEvent(ev);
	    } catch (ArrayIndexOutOfBoundsException ignore) {
		// Reporting no interception leaves the event to the child views.
		return false;
	    }
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
	    // onPageSelected relies on this adapter's edge-page check and fragment map, so other
	    // adapters are rejected.
	    if (!(adapter instanceof PhotoPagerAdapter))
		throw new IllegalArgumentException(
			"Adapter for PhotoViewPager.class is PhotoPagerAdapter");
	    mAdapter = (PhotoPagerAdapter) adapter;
	    super.setAdapter(adapter);
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
	    // Does not call super, so ViewPager keeps this pager as its listener and events reach the
	    // stored one by forwarding.
	    mOnPageChangeListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	    if (mOnPageChangeListener != null)
		mOnPageChangeListener.onPageScrollStateChanged(state);

	}

	/**
	 * Also ViewPager's own hook, which must call super; super then calls it again as this
	 * pager's listener, and only that call is passed on.
	 */
	private boolean mInPageScrolledHook;

	@Override
	public void onPageScrolled(int position, float positionOffset,
		int positionOffsetPixels) {
	    // The flag is cleared in finally so an exception from super cannot leave forwarding
	    // switched off.
	    if (!mInPageScrolledHook) {
		mInPageScrolledHook = true;
		try {
		    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		} finally {
		    mInPageScrolledHook = false;
		}
	    } else if (mOnPageChangeListener != null)
		mOnPageChangeListener.onPageScrolled(position, positionOffset,
			positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
	    if (mOnPageChangeListener != null)
		mOnPageChangeListener.onPageSelected(position);
	    // The outside listener is told of the edge page first. With 12 pages, selecting 0 moves to
	    // 1 and selecting 11 moves to 10; the move is posted so it runs after the current
	    // selection finishes.
	    if (mAdapter.isOverscrollPosition(position)) {
		// Bounce back from the fake edge page to the nearest photo
		if (position == 0)
		    position++;
		else if (position == mAdapter.getCount() - 1)
		    position -= 1;
		final int newPosition = position;
		post(new Runnable() {
		    public void run() {
			setCurrentItem(newPosition, true);
		    }
		});
	    } else { // Reset zoom levels and translations of inactive image
		     // views
		PhotoSlideFragment prevPhotoFragment = mAdapter
			.getInstantiatedPhotoFragment(position - 1);
		PhotoSlideFragment nextPhotoFragment = mAdapter
			.getInstantiatedPhotoFragment(position + 1);
		if (prevPhotoFragment != null) {
		    TouchImageView imageView = prevPhotoFragment.getImageView();
		    if (imageView != null)
			imageView.resetZoomAndPan();
		}
		if (nextPhotoFragment != null) {
		    TouchImageView imageView = nextPhotoFragment.getImageView();
		    if (imageView != null)
			imageView.resetZoomAndPan();
		}
	    }
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
	    // Returning true keeps the horizontal drag inside the image: always while zooming,
	    // otherwise only if the image can still pan in the drag's direction. A zero dx and views
	    // with other ids fall through to ViewPager's own check.
	    if (v.getId() == R.id.image) {
		TouchImageView zoomableImageView = (TouchImageView) v;
		// the image is being zoomed
		if (zoomableImageView.getMode() == TouchImageView.MODE_ZOOM)
		    return true;
		boolean scrollingRight = dx < 0;
		if (scrollingRight)
		    return zoomableImageView.canScrollToRight();
		boolean scrollingLeft = dx > 0;
		if (scrollingLeft)
		    return zoomableImageView.canScrollToLeft();
	    }
	    return super.canScroll(v, checkV, dx, x, y);
	}
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
	updateArrows();
    }

    @Override
    public void onClick(View v) {
	// No bounds check here; the arrow that would step past a photo end is hidden by updateArrows.
	if (v.getId() == R.id.left)
	    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
	if (v.getId() == R.id.right)
	    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
    }

    private void updateArrows() {
	// With 10 images the left arrow hides at position 1 or the left edge page, and the right arrow
	// hides at position 10 or the right edge page.
	boolean leftHidden = mViewPager.getCurrentItem() <= 1;
	boolean rightHidden = mViewPager.getCurrentItem() >= mImages.size();
	mLeftArrow.setVisibility(leftHidden ? View.GONE : View.VISIBLE);
	mRightArrow.setVisibility(rightHidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Interrupting makes the preload thread stop after its current download instead of fetching
	// the rest.
	if (mCurrentPreloadTask != null)
	    mCurrentPreloadTask.interrupt();
	// Destroy the AdView.
	AdView adView = (AdView) findViewById(R.id.adView);
	if (adView != null)
	    adView.destroy();
    }
}
