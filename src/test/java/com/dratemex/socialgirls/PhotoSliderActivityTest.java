/*
 * Runs the photo slider activity against the local image host. The tests cover page arrows and
 * edge pages, preloading, error handling, the load progress view, menu actions that keep running
 * after the activity is destroyed, and pinch, drag and tap on the zoomable photo. Every test opens
 * the slider through open, which keeps the ActivityController in a field so tests can later
 * recreate or destroy the activity, and loadedSlider waits until the first photo is shown and laid
 * out. Touch tests build real MotionEvents and dispatch them through the activity's window, so the
 * pager and the photo get them as the framework would deliver them.
 */
package com.dratemex.socialgirls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratemex.imageloader.ImageLoader;
import com.dratemex.view.TouchImageView;
import com.google.common.base.Function;

import imagehost.ImageHost;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoSliderActivityTest {

    private Application app;
    private ImageHost host;
    private ActivityController<PhotoSliderActivity> controller;

    @Before
    public void startHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        host = ImageHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void arrowsTurnPagesARecreatedSliderKeepsItsPageAndEdgePagesBounceBack() {
        PhotoSliderActivity slider = open("0.txt");
        PhotoSliderActivity.PhotoViewPager pager = pager(slider);
        View left = slider.findViewById(R.id.left);
        View right = slider.findViewById(R.id.right);
        // The slider opens on page 1 with the left arrow hidden.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, left.getVisibility());

        right.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        right.performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, right.getVisibility());
        left.performClick();
        assertEquals(2, pager.getCurrentItem());
        // After recreate, the new activity restores page 2. slider still refers to the old
        // activity, whose main looper is the same one idled below.
        controller.recreate();
        pager = pager(controller.get());
        assertEquals(2, pager.getCurrentItem());

        // Pages 0 and 4 only bounce: landing on one and idling the looper moves the pager back to
        // 3 or 1.
        pager.setCurrentItem(4, false);
        shadowOf(slider.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        shadowOf(slider.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void preloadDownloadsTheNextPhotosWithoutDecoding() throws Exception {
        open("0.txt");
        final String third = ImageHost.URL + "/photos/0-3.png";
        ImageLoader loader = GoreApplication.from(app).getImageLoader();
        // Waits for the third photo's file on disc; it must be missing from the memory cache,
        // since preloading skips decoding.
        MainLooper.idleUntil(() -> loader.getConfiguration().discCache.getFile(third).length() > 0);
        assertNull(loader.loadImageFromMemoryCache(third));
    }

    @Test
    public void unreadableListToastsAndCloses() {
        PhotoSliderActivity slider = open("missing.txt");
        // An unreadable list shows the general error toast and finishes the activity.
        assertEquals(app.getString(R.string.error_general), ShadowToast.getTextOfLatestToast());
        assertTrue(slider.isFinishing());
    }

    @Test
    public void photoPageFollowsTheDownloadThenShowsThePhotoAndTheMenu() throws Exception {
        PhotoSliderActivity slider = loadedSlider();
        View page = page(slider, 1).getView();

        // Once the photo has loaded, the progress text reads 100% and the silhouette's second
        // layer sits at level 10000, the top of a Drawable's 0 to 10000 level range.
        assertEquals("100%", ((TextView) page.findViewById(R.id.load_percent)).getText().toString());
        LayerDrawable silhouette = (LayerDrawable) ((ImageView) page.findViewById(R.id.girl_silhouette)).getDrawable();
        assertEquals(10000, silhouette.getDrawable(1).getLevel());
        // The progress view is hidden and the photo appears at its full 1600 width with a fade.
        assertEquals(View.GONE, page.findViewById(R.id.load_view).getVisibility());
        ImageView image = (ImageView) page.findViewById(R.id.image);
        assertEquals(1600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(shadowOf(image).getAnimations().get(0) instanceof AlphaAnimation);
        // The menu is polled for because it may not exist yet when the photo appears.
        MainLooper.idleUntil(() -> shadowOf(slider).getOptionsMenu() != null
                && shadowOf(slider).getOptionsMenu().findItem(R.id.save_to_gallery) != null);
    }

    @Test
    public void failedLoadAsksToTryAgain() throws Exception {
        // Registered on the shared loader and accepting every URL, this downloader makes every
        // load fail with an IOException.
        GoreApplication.from(app).getImageLoader().registerDownloader(new ImageLoader.Downloader() {
            @Override
            public boolean canDownload(String url) {
                return true;
            }

            @Override
            public void downloadToDisk(String url, File targetFile, Function<Integer, Void> downloadCallback) throws IOException {
                throw new IOException("host unreachable");
            }
        });
        PhotoSliderActivity slider = open("0.txt");
        // The failure toast is matched by its literal text, and the page's load view stays visible
        // so the user can try again.
        MainLooper.idleUntil(() -> "Error loading image, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, page(slider, 1).getView().findViewById(R.id.load_view).getVisibility());
    }

    @Test
    public void setAsWallpaperThoughTheUserLeaves() throws Exception {
        PhotoSliderActivity slider = loadedSlider();
        shadowOf(slider).clickMenuItem(R.id.set_wallpaper);
        // The activity is destroyed right after the menu click; the wallpaper must still be set
        // and confirmed by a toast.
        controller.pause().stop().destroy();

        MainLooper.idleUntil(() -> app.getString(R.string.toast_wallpaper_action_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The wallpaper set is the 1600-wide photo.
        assertEquals(1600, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void saveToGalleryWritesAPngAndTellsTheMediaScannerThoughTheUserLeaves() throws Exception {
        PhotoSliderActivity slider = loadedSlider();
        shadowOf(slider).clickMenuItem(R.id.save_to_gallery);
        // As with the wallpaper, saving has to finish after the activity is gone.
        controller.pause().stop().destroy();

        MainLooper.idleUntil(() -> app.getString(R.string.toast_save_to_gallery_action_ok).equals(ShadowToast.getTextOfLatestToast()));
        // Saved files are named by digits with a .png extension in external storage. Exactly one
        // is written, and the media scanner broadcast carries its file Uri.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("\\d+\\.png"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void pinchZoomsThePhotoADragPansItNoFurtherThanItsEdgeAndATapResetsIt() throws Exception {
        PhotoSliderActivity slider = loadedSlider();
        TouchImageView image = page(slider, 1).getImageView();
        float[] centre = centre(image);

        // After the pinch, the image is wider than the view on both sides.
        pinch(slider, centre, image);
        assertTrue(image.canScrollToLeft());
        assertTrue(image.canScrollToRight());

        touch(slider, 0, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        // A 1000-pixel drag down with one finger leaves the view in mode 1. keepInView then stops
        // the image's top edge at the view's top, so the y translation ends at 0.
        touch(slider, 10, MotionEvent.ACTION_MOVE, centre[0], centre[1] + 1000);
        assertEquals(1, image.getMode());
        touch(slider, 20, MotionEvent.ACTION_UP, centre[0], centre[1] + 1000);
        float[] matrix = new float[9];
        image.getImageMatrix().getValues(matrix);
        assertEquals(0, matrix[Matrix.MTRANS_Y], 0.5);

        touch(slider, 0, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        // A down and up at the same spot is a tap, and the test expects it to reset the zoom,
        // leaving nothing to scroll either way.
        touch(slider, 10, MotionEvent.ACTION_UP, centre[0], centre[1]);
        assertFalse(image.canScrollToLeft());
        assertFalse(image.canScrollToRight());
    }

    @Test
    public void dragPansAZoomedPhotoToItsEdgeThenTurnsThePageAndResetsTheZoom() throws Exception {
        PhotoSliderActivity slider = loadedSlider();
        TouchImageView image = page(slider, 1).getImageView();
        float[] centre = centre(image);
        pinch(slider, centre, image);

        // One 200-pixel drag left only pans the zoomed photo: the page stays at 1, and part of the
        // image is still hidden off to the right.
        dragLeft(slider, centre);
        assertEquals(1, pager(slider).getCurrentItem());
        assertTrue(image.canScrollToRight());

        // The pager takes the drag once the photo shows its right edge.
        for (int drags = 0; pager(slider).getCurrentItem() == 1 && drags < 10; drags++)
            dragLeft(slider, centre);
        // Within ten drags the pager moves to 2, and the photo left behind is back at fit scale,
        // with nothing hidden to its left.
        assertEquals(2, pager(slider).getCurrentItem());
        assertFalse(image.canScrollToLeft());
    }

    private PhotoSliderActivity open(String file) {
        // The controller is kept so that tests can recreate, pause or destroy the activity later.
        controller = Robolectric.buildActivity(PhotoSliderActivity.class, PhotoSliderActivity.getIntent(app, file)).setup();
        return controller.get();
    }

    private PhotoSliderActivity loadedSlider() throws InterruptedException {
        PhotoSliderActivity slider = open("0.txt");
        final TouchImageView image = page(slider, 1).getImageView();
        // Waits until the photo is visible and laid out, so its fit scale has been applied before
        // any touch.
        MainLooper.idleUntil(() -> image.getVisibility() == View.VISIBLE && image.getWidth() > 0);
        return slider;
    }

    private static PhotoSliderActivity.PhotoViewPager pager(PhotoSliderActivity slider) {
        return (PhotoSliderActivity.PhotoViewPager) slider.findViewById(R.id.view_pager);
    }

    private static PhotoSlideFragment page(PhotoSliderActivity slider, int position) {
        // Finds only pages that the adapter has already instantiated.
        return ((PhotoSliderActivity.PhotoPagerAdapter) pager(slider).getAdapter()).getInstantiatedPhotoFragment(position);
    }

    private static float[] centre(View view) {
        int[] corner = new int[2];
        view.getLocationInWindow(corner);
        // Window coordinates, because the events are dispatched through the activity's window.
        return new float[] { corner[0] + view.getWidth() / 2f, corner[1] + view.getHeight() / 2f };
    }

    /**
     * Spreads two fingers from 40 to 160 pixels apart about the centre.
     */
    private static void pinch(PhotoSliderActivity slider, float[] centre, TouchImageView image) {
        float x = centre[0];
        float y = centre[1];
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        int secondFinger = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(slider, 0, MotionEvent.ACTION_DOWN, x - 20, y);
        touch(slider, 10, MotionEvent.ACTION_POINTER_DOWN | secondFinger, x - 20, y, x + 20, y);
        // Spreading from 40 to 160 pixels gives a span ratio of 4. At zoom 1 the clamp min(4,
        // MAX_ZOOM / 1) lets all of it through, so the photo ends at four times its fit scale.
        touch(slider, 20, MotionEvent.ACTION_MOVE, x - 80, y, x + 80, y);
        assertEquals(TouchImageView.MODE_ZOOM, image.getMode());
        // Lifting the second finger ends the zoom. Because the second finger already set mMoved,
        // the final up is not a click.
        touch(slider, 30, MotionEvent.ACTION_POINTER_UP | secondFinger, x - 80, y, x + 80, y);
        touch(slider, 40, MotionEvent.ACTION_UP, x - 80, y);
    }

    private static void dragLeft(PhotoSliderActivity slider, float[] centre) {
        touch(slider, 0, MotionEvent.ACTION_DOWN, centre[0] + 100, centre[1]);
        // Ten moves of 20 pixels, 10 ms apart, going from 100 pixels right of the centre to 100
        // pixels left of it.
        for (int step = 1; step <= 10; step++)
            touch(slider, step * 10, MotionEvent.ACTION_MOVE, centre[0] + 100 - step * 20, centre[1]);
        touch(slider, 110, MotionEvent.ACTION_UP, centre[0] - 100, centre[1]);
    }

    /**
     * Sends one touch event through the window, with a finger at each x, y pair.
     */
    private static void touch(PhotoSliderActivity slider, long time, int action, float... xy) {
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 0 and 1 follow argument order, so each x, y pair maps directly to its pointer
            // index.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event shares down time 0, with no meta or button state, a precision of 1 on both
        // axes, and zero device id, edge flags, source and flags.
        MotionEvent event = MotionEvent.obtain(0, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        slider.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }
}
