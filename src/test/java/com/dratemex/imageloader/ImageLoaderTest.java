/*
 * Tests the image loader against a local image host that is started before each test and stopped
 * after it, mostly through the application's shared loader. The tests cover scaling to a view,
 * callback order, memory and disc caching, sharing one download, failures that leave nothing
 * cached, loads that are not decoded, pluggable downloaders, and how the list loader holds loads
 * during a fling. host.requests counts how often a path was fetched, which is how a test tells a
 * cache hit from a download. Recorder turns the callbacks into a list of strings in arrival order.
 */
package com.dratemex.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.dratemex.socialgirls.GoreApplication;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;

import imagehost.ImageHost;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    private static final String PHOTO = "/photos/0-1.png";
    private static final String COVER = "/covers/0.png";

    private Context context;
    private ImageLoader loader;
    private ImageHost host;

    @Before
    public void startHost() throws IOException {
        context = RuntimeEnvironment.getApplication();
        loader = GoreApplication.from(context).getImageLoader();
        // A new host for every test; the @After method stops it even when a test fails.
        host = ImageHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    @Config(qualifiers = "land")
    public void decodesScaledDownToTheView() throws Exception {
        ImageView view = imageView(400, 300);
        Bitmap bitmap = loader.loadImageForImageView(ImageHost.URL + PHOTO, view).get();

        // The 1600x1200 photo is decoded down to the 400x300 that the view's layout params give.
        assertEquals(400, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());

        // A view with no layout params yet decodes for the screen, 470x320 here.
        ImageView withoutParams = new ImageView(context);
        assertEquals(800, loader.loadImageForImageView(ImageHost.URL + PHOTO, withoutParams).get().getWidth());
    }

    @Test
    public void reportsStartedProgressAndComplete() throws Exception {
        Recorder recorder = new Recorder();
        loader.loadImage(ImageHost.URL + PHOTO, recorder).get();

        assertEquals("started", recorder.events.get(0));
        // Progress ends at 100% just before the completion event, which carries the full 1600x1200
        // because no view limits the size.
        assertEquals("100%", recorder.events.get(recorder.events.size() - 2));
        assertEquals("complete 1600x1200", recorder.events.get(recorder.events.size() - 1));
    }

    @Test
    public void secondLoadComesFromMemoryAndNewLoaderFromDiscUntilCleared() throws Exception {
        ImageView view = imageView(100, 100);
        loader.loadImageForImageView(ImageHost.URL + COVER, view).get();

        Recorder recorder = new Recorder();
        Future<Bitmap> again = loader.loadImageForImageView(ImageHost.URL + COVER, view, recorder);
        // A memory hit completes within the call itself: the future is already done, and the
        // callbacks got only the completion, with no start or progress.
        assertTrue(again.isDone());
        assertEquals("[complete 100x100]", recorder.events.toString());

        // A fresh loader has its own empty memory cache but shares the disc folder, so it decodes
        // the file at the cover's full 200 width without a second request.
        ImageLoader newLoader = new ImageLoader(ImageLoaderConfiguration.createDefault(context));
        assertEquals(200, newLoader.loadImage(ImageHost.URL + COVER, null).get().getWidth());
        assertEquals(1, host.requests(COVER));

        // After the clear, the file is gone and yet another fresh loader has to download again,
        // which makes the second request.
        newLoader.clearDiscCache();
        assertFalse(newLoader.getConfiguration().discCache.getFile(ImageHost.URL + COVER).exists());
        new ImageLoader(ImageLoaderConfiguration.createDefault(context)).loadImage(ImageHost.URL + COVER, null).get();
        assertEquals(2, host.requests(COVER));
    }

    @Test
    public void concurrentLoadsOfOneUrlShareOneDownload() throws Exception {
        Future<Bitmap> first = loader.loadImage(ImageHost.URL + PHOTO, null);
        Future<Bitmap> second = loader.loadImage(ImageHost.URL + PHOTO, null);

        assertEquals(1600, first.get().getWidth());
        assertEquals(1600, second.get().getWidth());
        // Two loads started back to back for one URL end in a single request.
        assertEquals(1, host.requests(PHOTO));
    }

    @Test
    public void missingImageReportsFailureWithItsErrorAndIsAskedForAgainNextTime() throws Exception {
        // Runs twice to show that a failed load is not cached: each round adds one request. The
        // callback reports the root cause, a FileNotFoundException for the missing path.
        for (int load = 1; load <= 2; load++) {
            Recorder recorder = new Recorder();
            try {
                loader.loadImage(ImageHost.URL + "/photos/missing.png", recorder).get();
                fail();
            } catch (ExecutionException expected) {
            }
            assertEquals("failed FileNotFoundException", recorder.events.get(recorder.events.size() - 1));
            assertEquals(load, host.requests("/photos/missing.png"));
        }
    }

    @Test
    public void downloadCutOffMidwayLeavesNoFileInTheDiscCache() throws Exception {
        // A one-off server on the next port sends a 200, writes the first 5000 bytes of the photo
        // and then throws, which cuts the connection partway through the body. The length 0 in
        // sendResponseHeaders means a chunked body of unknown length. The assertion at the end
        // checks that no file is left under that URL's cache name.
        HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", ImageHost.PORT + 1), 0);
        dropping.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Files.toByteArray(new File("stubs/images" + PHOTO)), 0, 5000);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        dropping.start();
        String url = "http://localhost:" + (ImageHost.PORT + 1) + PHOTO;
        try {
            loader.loadImage(url, null).get();
            fail();
        } catch (ExecutionException expected) {
        } finally {
            dropping.stop(0);
        }
        assertFalse(loader.getConfiguration().discCache.getFile(url).exists());
    }

    @Test
    public void dontDecodeLeavesTheFileAndNoBitmap() throws Exception {
        // With FLAG_DONT_DECODE the future yields null, the downloaded file stays on disc, and
        // nothing enters the memory cache.
        assertNull(loader.loadImage(ImageHost.URL + PHOTO, null, ImageLoader.FLAG_DONT_DECODE).get());

        assertTrue(loader.getConfiguration().discCache.getFile(ImageHost.URL + PHOTO).length() > 0);
        assertNull(loader.loadImageFromMemoryCache(ImageHost.URL + PHOTO));
    }

    @Test
    public void registeredDownloaderServesTheUrlsItAccepts() throws Exception {
        // Accepts only URLs with the "stubs:" prefix and copies the file at the same path from the
        // local stubs folder, ignoring the progress callback.
        ImageLoader.Downloader fromFolder = new ImageLoader.Downloader() {
            @Override
            public boolean canDownload(String url) {
                return url.startsWith("stubs:");
            }

            @Override
            public void downloadToDisk(String url, File targetFile, Function<Integer, Void> downloadCallback) throws IOException {
                Files.copy(new File("stubs/images", url.substring("stubs:".length())), targetFile);
            }
        };
        loader.registerDownloader(fromFolder);
        assertEquals(200, loader.loadImage("stubs:" + COVER, null).get().getWidth());
        // The registered downloader served the cover, so the image host saw no request for it.
        assertEquals(0, host.requests(COVER));

        loader.unregisterDownloader(fromFolder);
        try {
            // Once it is unregistered, nothing handles the "stubs:" scheme and the load fails. A
            // different cover is used here so that no cache can answer it.
            loader.loadImage("stubs:/covers/1.png", null).get();
            fail();
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void heldLoadsRunWhenTheGridSettlesAndStaleOnesAreDropped() throws Exception {
        ListImageLoader listLoader = new ListImageLoader(context, ImageLoaderConfiguration.createDefault(context));
        ImageView view = imageView(100, 100);
        // The scroll listener is called directly with a null list, since only the state is read.
        listLoader.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        Recorder stale = new Recorder();
        // Both loads target the same view, so the second makes the first stale.
        Future<Bitmap> staleLoad = listLoader.loadImageForImageView(ImageHost.URL + COVER, view, stale);
        Future<Bitmap> load = listLoader.loadImageForImageView(ImageHost.URL + "/covers/1.png", view);

        // After 300 ms of flinging, the newer load has neither finished nor reached the host.
        Thread.sleep(300);
        assertFalse(load.isDone());
        assertEquals(0, host.requests("/covers/1.png"));

        // Settling releases the held tasks. The newer load completes at the view's 100 pixels,
        // while the stale one fails after its callback saw only the start, and its cover is never
        // fetched.
        listLoader.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(100, load.get().getWidth());
        try {
            staleLoad.get();
            fail();
        } catch (ExecutionException expected) {
        }
        assertEquals("[started]", stale.events.toString());
        assertEquals(0, host.requests(COVER));
    }

    private ImageView imageView(int width, int height) {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return view;
    }

    private static class Recorder implements ImageLoadCallbacks {
        /**
         * Callbacks may arrive from loader threads, so each one adds its event under the
         * Recorder's lock.
         */
        final List<String> events = new ArrayList<String>();

        @Override
        public synchronized void onLoadingStarted() {
            events.add("started");
        }

        @Override
        public synchronized void onLoadingProgress(int progressPercent) {
            events.add(progressPercent + "%");
        }

        @Override
        public synchronized void onLoadingComplete(String url, Bitmap loadedImage, Exception error) {
            // A failure is named by the class of its root cause, so wrapping exceptions do not
            // change the text.
            events.add(error == null ? "complete " + loadedImage.getWidth() + "x" + loadedImage.getHeight()
                    : "failed " + Throwables.getRootCause(error).getClass().getSimpleName());
        }
    }
}
