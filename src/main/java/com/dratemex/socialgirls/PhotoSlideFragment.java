/*
 * Shows one full-size image whose URL comes from the fragment arguments. onActivityCreated wires
 * the views and starts LoadImageTask, which waits on the application's shared ImageLoader off the
 * UI thread. The task turns the loader's callbacks into progress updates that fill a silhouette
 * ClipDrawable and a percent label. On success the bitmap is kept in mImage and faded in, and the
 * options menu is enabled. The menu's wallpaper and save-to-gallery actions run on new threads and
 * report through toasts posted with GoreApplication.runOnUiThread. onDestroy cancels the task, and
 * its UI callbacks check for cancellation first.
 */
package com.dratemex.socialgirls;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratemex.imageloader.ImageLoadCallbacks;
import com.dratemex.task.ThrowingAsyncTask;
import com.dratemex.view.Animations;
import com.dratemex.view.TouchImageView;
import com.dratemex.view.ViewAnimationController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Future;

public class PhotoSlideFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = PhotoSlideFragment.class.getSimpleName();

    /**
     * ClipDrawable levels run from 0, nothing shown, to 10000, fully shown.
     */
    private static final int CLIP_LEVEL_MIN = 0;
    private static final int CLIP_LEVEL_MAX = 10000;

    private static final String EXTRA_IMAGE_URL = "imageUrl";

    /**
     * Created in onActivityCreated; onDestroy cancels it and relies on it having been set there.
     */
    private LoadImageTask mPendingImageLoad;

    private String mImageUrl;
    /**
     * Set only on a successful load. The menu actions read it, and the menu is enabled in that
     * same step, so they see a loaded bitmap.
     */
    private Bitmap mImage;

    private View mLoadView;
    private TextView mLoadPercentView;

    private ImageView mGirlSilhouette;
    private ClipDrawable mGirlSilhouetteClipDrawable;

    private TouchImageView mImageView;

    /**
     * The URL goes into fragment arguments, which the framework restores when it recreates the
     * fragment.
     */
    public static Fragment newInstance(Context context, String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_IMAGE_URL, imageUrl);
        return Fragment.instantiate(context, PhotoSlideFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_slide_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLoadView = getView().findViewById(R.id.load_view);
        mLoadView.setVisibility(View.VISIBLE);

        mLoadPercentView = (TextView)getView().findViewById(R.id.load_percent);

        LayerDrawable girlSilhouetteProgress = (LayerDrawable)getActivity().getResources().getDrawable(R.drawable.girl_silhuette_progress);
        // Layer 1 of the progress drawable is the clip layer; level 0 starts it fully clipped, so
        // the silhouette fills in as the load proceeds.
        mGirlSilhouetteClipDrawable = (ClipDrawable)girlSilhouetteProgress.getDrawable(1);
        mGirlSilhouetteClipDrawable.setLevel(0);

        mGirlSilhouette = (ImageView)getView().findViewById(R.id.girl_silhouette);
        mGirlSilhouette.setImageDrawable(girlSilhouetteProgress);

        mImageView = (TouchImageView)getView().findViewById(R.id.image);
        mImageView.setOnClickListener(this);

        mImageUrl = this.getArguments().getString(EXTRA_IMAGE_URL);
        // The image stays hidden behind the load view until onPostExecute shows it.
        mImageView.setVisibility(View.GONE);

        mPendingImageLoad = new LoadImageTask();
        mPendingImageLoad.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background wait, and onProgressUpdate and onPostExecute then
        // return early instead of touching the views.
        mPendingImageLoad.cancel(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photo_slider_activity, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.set_wallpaper:
            // Both actions do disk or system work, so each runs on its own thread and gets the
            // application rather than the activity as context.
            new Thread() {
                @Override
                public void run() {
                    setImageAsWallpaper(GoreApplication.current());
                }
            }.start();
            return true;

        case R.id.save_to_gallery:
            new Thread() {
                @Override
                public void run() {
                    saveImageToGallerySilently(GoreApplication.current());
                }
            }.start();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // A tap on the image restores the default zoom and pan.
        if (v.getId() == R.id.image)
            mImageView.resetZoomAndPan();
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    private void setImageAsWallpaper(final Context context) {
        // it could be very time consuming, so never run it on ui thread
        try {
            WallpaperManager wallpaperService = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
            wallpaperService.setBitmap(mImage);
            GoreApplication.current().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The application's context, as the user may have left the screen by now.
                    Toast.makeText(context, R.string.toast_wallpaper_action_ok, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "error setting wallpaper", e);
            GoreApplication.current().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the success toast, the error toast needs the activity, so it is
                    // skipped once the fragment is detached or being removed.
                    if (getActivity() != null && !isDetached() && !isRemoving())
                        Toast.makeText(getActivity(), R.string.error_general, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void saveImageToGallerySilently(final Context context) {
        try {
            saveImageToGallery(context);
            GoreApplication.current().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.toast_save_to_gallery_action_ok, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "error saving image to gallery", e);
            GoreApplication.current().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !isDetached() && !isRemoving())
                        Toast.makeText(getActivity(), R.string.error_general, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Throws on any failure, and saveImageToGallerySilently turns that into a log entry and an
     * error toast.
     */
    private void saveImageToGallery(Context context) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        if (root == null)
            throw new IOException("SDCard is not mounted");

        // The file is named by the current time in milliseconds, so a clock value of 12345 gives
        // 12345.png, placed directly under the external storage root. mkdirs on its parent makes
        // sure that root exists.
        File dstImageFile = new File(root, String.valueOf(System.currentTimeMillis()) + ".png");
        dstImageFile.getParentFile().mkdirs();

        OutputStream output = new FileOutputStream(dstImageFile);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        mImage.compress(Bitmap.CompressFormat.PNG, 100, output);
        output.close();

        // let the media scanner pick up the new file
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(dstImageFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    private class LoadImageTask extends ThrowingAsyncTask<Void, Integer, Bitmap> implements ImageLoadCallbacks {
        /**
         * Loader callbacks arrive on the loader's threads, and publishProgress hands each value to
         * onProgressUpdate on the UI thread. A start reports 0 and completion reports 100, whether
         * or not the load failed.
         */
        @Override
        public void onLoadingProgress(int percentComplete) {
            this.publishProgress(percentComplete);
        }

        @Override
        public void onLoadingStarted() {
            this.publishProgress(0);
        }

        @Override
        public void onLoadingComplete(String url, Bitmap bitmap, Exception error) {
            this.publishProgress(100);
        }

        @Override
        protected Bitmap doInBackgroundOrThrow(final Void... params) throws Exception {
            // 1. download image from url
            Future<Bitmap> future = null;
            try {
                // The task is its own callback, so loader progress flows into the progress
                // display; get() blocks this background thread until the bitmap or an error
                // arrives.
                future = GoreApplication.current().getImageLoader().loadImage(mImageUrl, this);
                return future.get();
            } catch (Exception e) {
                // 2. handle error
                if (this.isCancelled())
                    future.cancel(true);
                else
                    Log.e(TAG, "error loading image", e);
                // Rethrown so the Result passed to onPostExecute carries the error; when the task
                // was cancelled, the underlying load is cancelled too and nothing is logged.
                throw e;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (this.isCancelled())
                return;

            int percentage = values[0];

            mLoadPercentView.setText(String.valueOf(percentage) + "%");
            // Multiplying before dividing keeps integer precision: 37% gives 10000 * 37 / 100 =
            // 3700, which reveals 37% of the silhouette.
            mGirlSilhouetteClipDrawable.setLevel((CLIP_LEVEL_MAX - CLIP_LEVEL_MIN) * percentage / 100);
        }

        @Override
        protected void onPostExecute(Result<Bitmap> executionResult) {
            if (this.isCancelled())
                return;

            final Activity context = getActivity();
            // Results that arrive after the fragment has left its activity are dropped.
            if (context == null || isDetached())
                return;

            // On error the load view stays up, still showing the last percentage.
            if (executionResult.error != null)
                Toast.makeText(context, "Error loading image, please try again", Toast.LENGTH_SHORT).show();
            else {
                mLoadView.setVisibility(View.GONE);
                mImage = executionResult.result;
                mImageView.setImageBitmap(mImage);

                ViewAnimationController animationController = new ViewAnimationController(mImageView);
                animationController.setShowAnimation(Animations.DEFAULT_SHOW_ANIMATION);
                animationController.showView();

                // The wallpaper and gallery menu appears only now, with mImage already set.
                setHasOptionsMenu(true);
            }

        }
    }
}
