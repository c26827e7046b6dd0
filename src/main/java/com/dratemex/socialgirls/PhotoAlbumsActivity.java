/*
 * Shows a grid of album covers read from the covers.txt asset, one album per line, and opens the
 * slider for the tapped album. Each grid cell view carries an AlbumViewController in its tag.
 * Binding an item hides the image and asks the ListImageLoader for the cover; that loader also
 * listens to grid scrolling. The controller's callback then shows the cover on the UI thread. A
 * cover that arrives for an item the view no longer shows is dropped, and one delivered off the UI
 * thread fades in.
 */
package com.dratemex.socialgirls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.google.common.base.Objects;
import com.dratemex.imageloader.ImageLoadCallbacks;
import com.dratemex.imageloader.ImageLoaderConfiguration;
import com.dratemex.imageloader.ListImageLoader;
import com.dratemex.widget.ListAdapter;
import com.uva.log.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoAlbumsActivity extends GoreFragmentActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = PhotoAlbumsActivity.class.getSimpleName();

    private GridView mGridView;
    private AdView mAdView;
    private ListImageLoader mThumbnailLoader;
    private Thread mUiThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the load callback can tell whether it was invoked on the UI thread.
        mUiThread = Thread.currentThread();
        setContentView(R.layout.main_activity);

        mAdView = (AdView) findViewById(R.id.adView);
        mGridView = (GridView) findViewById(android.R.id.list);

        List<ImageLink> imageLinks;
        try {
            InputStream input = getAssets().open("covers.txt");
            try {
                imageLinks = ImageLink.loadFromStream(input);
            } finally {
                input.close();
            }

        } catch (Exception e) {
            // Any failure opening or parsing the asset closes the screen, and the return skips
            // adapter setup, which needs the list.
            finish();
            return;
        }

        List<AlbumItem> items = new ArrayList<AlbumItem>(imageLinks.size());
        for (int i = 0; i < imageLinks.size(); i++) {
            AlbumItem item = new AlbumItem();
            item.link = imageLinks.get(i);
            // The zero-based index doubles as the album number: index 0 is titled Album 1, and
            // clicking it passes "0.txt".
            item.position = i;
            items.add(item);
        }

        mThumbnailLoader = new ListImageLoader(this, ImageLoaderConfiguration.createDefault(this));

        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(mThumbnailLoader);
        mGridView.setAdapter(new AlbumsAdapter(items));

    }

    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 3, for example, passes the name "3.txt" to the slider.
        Intent intent = PhotoSliderActivity.getIntent(PhotoAlbumsActivity.this, position + ".txt");
        startActivity(intent);
    }

    private class AlbumsAdapter extends ListAdapter<AlbumItem> {

        public AlbumsAdapter(List<AlbumItem> list) {
            super(list);
        }

        /**
         * Items never move within the fixed list, so the position serves as a stable id.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            // Recycled cells keep their controller in the tag, so child views are looked up once
            // per cell rather than on every bind.
            if (convertView == null)
                v = LayoutInflater.from(PhotoAlbumsActivity.this).inflate(R.layout.album_grid_item, null);
            else
                v = convertView;

            AlbumViewController controller = (AlbumViewController) v.getTag();
            if (controller == null) {
                controller = new AlbumViewController(v);
                v.setTag(controller);
            }

            controller.setItem(getItem(position));

            return v;
        }
    }

    private class AlbumItem {
        public ImageLink link;
        public int position;
    }

    private class AlbumViewController implements ImageLoadCallbacks {

        private TextView mTitleView;
        private ImageView mImageView;
        private AlbumItem mItem;

        public AlbumViewController(View v) {
            mTitleView = (TextView) v.findViewById(R.id.title);
            mImageView = (ImageView) v.findViewById(R.id.image);
        }

        public void setItem(AlbumItem item) {
            mItem = item;
            mTitleView.setText("Album " + String.valueOf(item.position + 1));

            // A recycled view may still show the previous item's cover or its fade; hiding it and
            // clearing the animation prevents a flash of the wrong image.
            mImageView.setVisibility(View.GONE);
            mImageView.clearAnimation();
            // The controller itself is the callback, so a completed load is matched against
            // whatever item this view holds at that moment.
            mThumbnailLoader.loadImageForImageView(item.link.coverUrl, mImageView, this);
        }

        @Override
        public void onLoadingStarted() {

        }

        @Override
        public void onLoadingProgress(int percentComplete) {

        }

        @Override
        public void onLoadingComplete(final String url, final Bitmap bitmap, Exception error) {

            // Captured on the calling thread before posting. It is true when the loader answered
            // on the UI thread, and in that case no fade is played.
            final boolean isCompletedImmediatly = Thread.currentThread() == mUiThread;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // completed with a url other than the one our view should show
                    if (!Objects.equal(mItem.link.coverUrl, url))
                        return;

                    // mItem is read when the runnable runs, so the url check compares against the
                    // item bound last, and a stale cover never gets this far.
                    mImageView.setImageBitmap(bitmap);
                    mImageView.setVisibility(View.VISIBLE);

                    // not completed immediately, need to animate
                    if (!isCompletedImmediatly) {
                        Log.debug(TAG, "animate item #" + mItem.position + ", view #" + mImageView.hashCode());
                        Animation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(100);
                        mImageView.startAnimation(animation);
                    }
                }
            });
        }
    }
}
