/*
 * Runs the album grid activity under Robolectric while the local image host serves covers. The
 * tests check that the grid lists each album with its title and cover, that covers fade in when
 * downloaded and show at once from memory, that a missing asset manager closes the activity, that
 * tapping an album opens the photo slider, and that the caller's slide type picks the enter and
 * exit transitions. Activities go through their lifecycle by ActivityController, and the tests
 * wait for covers with MainLooper.idleUntil.
 */
package com.dratemex.socialgirls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import imagehost.ImageHost;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumsActivityTest {

    private ImageHost host;

    @Before
    public void startHost() throws IOException {
        host = ImageHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void launcherGridShowsEachAlbumWithItsCover() throws Exception {
        // The tests rely on the application being a SocialGirlsApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SocialGirlsApplication);
        final GridView grid = (GridView) Robolectric.buildActivity(PhotoAlbumsActivity.class).setup().get()
                .findViewById(android.R.id.list);
        // Waits until both grid cells exist and both covers are visible, which happens only once
        // their images have loaded.
        MainLooper.idleUntil(() -> grid.getChildCount() == 2 && cover(grid.getChildAt(0)).getVisibility() == View.VISIBLE
                && cover(grid.getChildAt(1)).getVisibility() == View.VISIBLE);

        for (int i = 0; i < 2; i++) {
            assertEquals("Album " + (i + 1), ((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
            // Covers are shown at their full 200-pixel width.
            assertEquals(200, cover(grid.getChildAt(i)).getDrawable().getIntrinsicWidth());
        }
    }

    @Test
    public void coverFadesInWhenItArrivesAndShowsAtOnceFromMemory() throws Exception {
        // Only create is run, so the grid has no laid-out children; the test asks the adapter for
        // a fresh view directly.
        GridView grid = (GridView) Robolectric.buildActivity(PhotoAlbumsActivity.class).create().get()
                .findViewById(android.R.id.list);
        final View arriving = grid.getAdapter().getView(0, null, grid);
        // The cover stays GONE until its image arrives.
        assertEquals(View.GONE, cover(arriving).getVisibility());
        MainLooper.idleUntil(() -> cover(arriving).getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(cover(arriving)).getAnimations().get(0) instanceof AlphaAnimation);

        // A second view for the same position finds the cover in memory: it is visible at once and
        // starts no animation.
        View fromMemory = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, cover(fromMemory).getVisibility());
        assertTrue(shadowOf(cover(fromMemory)).getAnimations().isEmpty());
    }

    @Test
    public void missingCoversListClosesTheGrid() {
        // With getAssets returning null, setup ends with the activity finishing.
        assertTrue(Robolectric.buildActivity(NoAssetsAlbumsActivity.class).setup().get().isFinishing());
    }

    @Test
    public void tapOpensTheSliderOnThatAlbumsList() {
        PhotoAlbumsActivity activity = Robolectric.buildActivity(PhotoAlbumsActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(android.R.id.list);
        // Clicks the second item, with both position and id set to 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        // The slider is then built from the very intent that the grid started, so its page
        // arguments come from the tap.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), started.getComponent().getClassName());
        PhotoSliderActivity slider = Robolectric.buildActivity(PhotoSliderActivity.class, started).setup().get();
        PhotoSliderActivity.PhotoViewPager pager = (PhotoSliderActivity.PhotoViewPager) slider.findViewById(R.id.view_pager);
        PhotoSlideFragment page = ((PhotoSliderActivity.PhotoPagerAdapter) pager.getAdapter()).getInstantiatedPhotoFragment(1);
        assertNotNull(page);
        assertEquals(ImageHost.URL + "/photos/1-1.png", page.getArguments().getString("imageUrl"));
    }

    @Test
    public void callersSlideTypePlaysItsEnterAndMirroredExitTransitionsAcrossRecreation() {
        // type, then the enter pair, then the exit pair
        int[][] transitions = {
                { GoreActivityContract.ANIMATIONS_SLIDE_FROM_LEFT, R.anim.slide_in_from_left, R.anim.slide_out_to_right,
                        R.anim.slide_in_from_right, R.anim.slide_out_to_left },
                { GoreActivityContract.ANIMATIONS_SLIDE_FROM_RIGHT, R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right },
                { GoreActivityContract.ANIMATIONS_SLIDE_FROM_BOTTOM, R.anim.slide_in_from_bottom, R.anim.fade_out,
                        R.anim.fade_in, R.anim.slide_out_to_bottom } };
        // For each slide type, the extra added by addActivityAnimations decides the pending
        // transition after setup. After recreation and finish, the pair in the row's last two
        // columns is expected.
        for (int[] transition : transitions) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumsActivity.class);
            GoreActivitySharedCode.addActivityAnimations(intent, transition[0]);
            ActivityController<PhotoAlbumsActivity> controller = Robolectric.buildActivity(PhotoAlbumsActivity.class, intent).setup();
            assertEquals(transition[1], shadowOf(controller.get()).getPendingTransitionEnterAnimationResourceId());
            assertEquals(transition[2], shadowOf(controller.get()).getPendingTransitionExitAnimationResourceId());

            // Only the saved state carries the type into the recreated activity.
            intent.removeExtra("activityAnimations");
            // recreate returns the controller, so get gives the new activity, and finishing it
            // sets the exit transition that is checked next.
            controller.recreate().get().finish();
            assertEquals(transition[3], shadowOf(controller.get()).getPendingTransitionEnterAnimationResourceId());
            assertEquals(transition[4], shadowOf(controller.get()).getPendingTransitionExitAnimationResourceId());
        }
    }

    private static ImageView cover(View gridItem) {
        // Each grid cell's cover is the child view with id image.
        return (ImageView) gridItem.findViewById(R.id.image);
    }

    /**
     * Returns no asset manager, so nothing the activity reads from assets is available.
     */
    public static class NoAssetsAlbumsActivity extends PhotoAlbumsActivity {
        @Override
        public AssetManager getAssets() {
            return null;
        }
    }
}
