/*
 * Keeps a static reference to the running application, reachable without a Context. onCreate sets
 * up logging, a main-thread Handler and the one shared ImageLoader. runOnUiThread lets background
 * code reach the main thread.
 */
package com.dratemex.socialgirls;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dratemex.imageloader.ImageLoader;
import com.dratemex.imageloader.ImageLoaderConfiguration;
import com.uva.log.AndroidNativeLogChannel;
import com.uva.log.JSEExceptionFormatter;
import com.uva.log.Log;

public class GoreApplication extends Application {

    private static final boolean DEBUG = false;

    private static GoreApplication sCurrent;

    private Thread mUiThread;
    private Handler mHandler;
    private ImageLoader mImageLoader;

    public static GoreApplication current() {
        return sCurrent;
    }

    public static GoreApplication from(Context c) {
        // Throws ClassCastException if the application object is not a GoreApplication.
        return (GoreApplication) c.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sCurrent = this;

        Log.initialize(new AndroidNativeLogChannel(), new JSEExceptionFormatter(), 4);

        // onCreate runs on the main thread, so this is the UI thread that runOnUiThread compares
        // against.
        mUiThread = Thread.currentThread();
        mHandler = new Handler(Looper.getMainLooper());
        mImageLoader = new ImageLoader(new ImageLoaderConfiguration.Builder(this).build());
    }

    public void runOnUiThread(final Runnable r) {
        // On the UI thread the runnable runs synchronously before this returns; on any other
        // thread it is queued to the main looper and runs later.
        if (Thread.currentThread() == mUiThread) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
