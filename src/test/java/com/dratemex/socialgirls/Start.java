/*
 * Starts the local image host first so that cover requests have something to answer them. It then
 * launches whatever activity the manifest marks as launcher, polls until every grid cell shows its
 * image or ten seconds pass, and prints each title with its cover state. The finally block stops
 * the host on every path, so the port is freed even when a launch step throws.
 */
package com.dratemex.socialgirls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import imagehost.ImageHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, run by the README's start command and not by the plain test run. Robolectric is the
 * Android host here: this starts the image host, launches the manifest's launcher activity with
 * its application, lets the cover loads finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ImageHost host = ImageHost.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Loading the class named by the resolved component keeps the test independent of
            // which activity is the launcher.
            Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start, resume and visible, so the grid
            // exists and has laid out its items before polling.
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            System.out.println(context.getClass().getSimpleName() + " started " + activityClass.getSimpleName());

            GridView grid = (GridView) activity.findViewById(android.R.id.list);
            // Each round sleeps 50 ms and then idles the main looper, which runs the main-thread
            // tasks queued meanwhile; without the idle they would stay queued while this thread
            // waits.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !coversShown(grid); ) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // This runs even when the wait timed out. A cover counts as shown only when it is
            // visible and holds a drawable, and then its intrinsic size is printed, for example
            // 200x300.
            for (int i = 0; i < grid.getChildCount(); i++) {
                View item = grid.getChildAt(i);
                ImageView cover = (ImageView) item.findViewById(R.id.image);
                System.out.println(((TextView) item.findViewById(R.id.title)).getText() + ": "
                        + (cover.getVisibility() == View.VISIBLE && cover.getDrawable() != null
                                ? "cover shown, " + cover.getDrawable().getIntrinsicWidth() + "x" + cover.getDrawable().getIntrinsicHeight()
                                : "no cover"));
            }
        } finally {
            host.stop();
        }
    }

    /**
     * An empty grid gives false, so the wait goes on until items exist; otherwise any child with a
     * non-visible image gives false.
     */
    private static boolean coversShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.image).getVisibility() != View.VISIBLE)
                return false;
        return grid.getChildCount() > 0;
    }
}
