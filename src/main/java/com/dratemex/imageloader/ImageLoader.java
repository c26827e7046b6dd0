/*
 * Loads images by URL through a memory cache, a disc cache and pluggable downloaders, optionally
 * for an ImageView. Each request becomes a LoadImageTask. A memory-cache hit completes at once.
 * Otherwise the task runs on a three-thread pool, downloads the file to the disc cache if it is
 * missing or empty, then decodes it on a single decode thread, downsampled to the view's size.
 * Concurrent downloads of one url are merged through a shared map of pending downloads, with
 * progress fanned out to every waiting caller.
 */
package com.dratemex.imageloader;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Inject;
import com.dratemex.socialgirls.R;
import com.uva.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ImageLoader
{  
    private final static boolean DEBUG = true;
    final static String TAG = ImageLoader.class.getSimpleName();
    
    /**
     * Set in flags to make sure the file is in the disc cache without decoding it; the task then
     * reports and returns a null bitmap.
     */
    public static final int FLAG_DONT_DECODE = 1;
    
	/**
	 * One thread, so at most one bitmap decode runs at a time; load tasks queue here and block
	 * until their decode finishes.
	 */
	private static final ExecutorService executorForCpu = Executors.newSingleThreadExecutor();
	/**
	 * Runs LoadImageTask.call, so at most three loads download or wait at once; further tasks
	 * queue.
	 */
	private static final ExecutorService executorForTasks = Executors.newFixedThreadPool(3);
    /**
     * Stands in for a null listener so tasks built by getTaskForLoad always have a callback to
     * call.
     */
    private static ImageLoadCallbacks EMPTY_LISTENER = new ImageLoadCallbacks() {
		
		public void onLoadingStarted() {}
		public void onLoadingComplete(String url, Bitmap loadedImage, Exception error) {}
		@Override
		public void onLoadingProgress(int progressPercent) {}
	};

	private ImageLoaderConfiguration configuration;
	/**
	 * Scanned by getDownloaderForUrl; a HashSet has no defined order, so when several downloaders
	 * accept a url any of them may be chosen.
	 */
	private final HashSet<Downloader> downloaders = new HashSet<Downloader>();

	/**
	 * Maps a url to its in-flight download; read and changed only while holding this map's
	 * monitor.
	 */
	private final Map<String, PendingFileDownload> pendingFileDownloads = new HashMap<String, PendingFileDownload>();
	/**
	 * Used when no registered downloader accepts a url; it accepts every url.
	 */
	private final Downloader defaultDownloader = new NetworkDownloader();
    
    /**
     * Leaves configuration null; of the methods here only clearDiscCache checks for that.
     */
    public ImageLoader() {
    	
    }
    
    @Inject
    public ImageLoader(ImageLoaderConfiguration configuration) {
    	this.configuration = configuration;
    }

	public ImageLoaderConfiguration getConfiguration() {
		return configuration;
	}

	public void registerDownloader(Downloader downloader) {
		downloaders.add(downloader);
	}

	public void unregisterDownloader(Downloader downloader) {
		downloaders.remove(downloader);
	}
	
	public Future<Bitmap> loadImage(String url, ImageLoadCallbacks listener, int flags) {
		return loadImageForImageView(url, null, listener, flags);
	}
	
	public Future<Bitmap> loadImage(String url, ImageLoadCallbacks listener) {
		return loadImageForImageView(url, null, listener);
	}
	
    public Future<Bitmap> loadImageForImageView(final String url, ImageView targetImageView) {
    	return loadImageForImageView(url, targetImageView, null);
    }
    
    public Future<Bitmap> loadImageForImageView(final String url, ImageView targetImageView, ImageLoadCallbacks listener) {
    	return loadImageForImageView(url, targetImageView, listener, 0);
    }
    
    /**
     * All public load overloads end here; a null view means no target size, so the file is decoded
     * at full resolution and cached under the url alone.
     */
    public Future<Bitmap> loadImageForImageView(final String url, ImageView targetImageView, ImageLoadCallbacks listener, int flags) {
    	assert url != null;
    	
    	final LoadImageTask task = getTaskForLoad(url, targetImageView, listener, flags);
    	return task.execute();
    }
	
	/**
	 * Takes a full cache key, which for view loads includes the size; a recycled bitmap counts as
	 * a miss.
	 */
	public Bitmap loadImageFromMemoryCache(String url) {
		Bitmap bmp = configuration.memoryCache.get(url);
		if (bmp != null && bmp.isRecycled()) bmp = null;
		return bmp;
	}
	
	public void clearDiscCache() {
		if(configuration != null) {
			configuration.discCache.clear();
		}
	}

	/**
	 * Protected so a subclass can supply its own task; a null listener becomes EMPTY_LISTENER.
	 */
	protected LoadImageTask getTaskForLoad(String url, ImageView imageView, ImageLoadCallbacks listener, int flags) {
		ImageLoadCallbacks callbacks = listener == null ? EMPTY_LISTENER : listener;
		return new LoadImageTask(url, imageView, callbacks, flags);
	}

	/**
	 * The first caller for a url creates the download and runs it on its own thread. Later callers
	 * block on the same future and get its progress too. Either kind of caller removes the entry
	 * once the download has finished; only the first removes it when the download fails.
	 */
	private void downloadImageToDisc(final String url, final File targetFile, Function<Integer, Void> downloadCallback) throws Exception {
		Log.trace(TAG, "Downloading image, url = " + url);
		
		PendingFileDownload downloadFileNow = null;
		PendingFileDownload pendingDownload;
		// Lookup and insert happen under one lock, so two threads loading the same url cannot both
		// create a download.
		synchronized (pendingFileDownloads) {
			pendingDownload = pendingFileDownloads.get(url);
			if (pendingDownload == null) {
				final PendingFileDownload downloadFileNowConst = downloadFileNow = new PendingFileDownload();
				
				downloadFileNow.progressListeners.add(downloadCallback);
				downloadFileNow.future = new FutureTask<Void>(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						Downloader downloader = getDownloaderForUrl(url);
						// Holds the entry's lock while calling listeners, so waiters cannot be
						// added or removed mid-broadcast.
						Function<Integer, Void> multicaster = new Function<Integer, Void>() {
							@Override
							public Void apply(Integer percent) {
								synchronized (downloadFileNowConst) {
									for (Function<Integer, Void> each : downloadFileNowConst.progressListeners) {
										each.apply(percent);
									}
								}
								return null;
							}
						};
						
						downloader.downloadToDisk(url, targetFile, multicaster);
						return null;
					}
				});
				
				pendingFileDownloads.put(url, downloadFileNow);
			}
		}
		
		if (pendingDownload != null) {
			waitForDownloadToComplete(pendingDownload, downloadCallback);
		}
		if (downloadFileNow != null) {
			// Runs the download on this caller's thread; waiters block in future.get until it
			// ends.
			downloadFileNow.future.run();
			try {
				// run() has already returned, so get only turns a stored failure into an
				// ExecutionException.
				downloadFileNow.future.get();
			} catch (ExecutionException e) {
				// The failed download is dropped, so the next load of the url tries again.
				synchronized (pendingFileDownloads) {
					pendingFileDownloads.remove(url);
				}
				throw e;
			}
		}
		
		synchronized (pendingFileDownloads) {
			pendingFileDownloads.remove(url);
		}
		Log.trace(TAG, "Download complete");
	}

	/**
	 * Waits only if a download of this url is in flight at that moment; otherwise returns at once.
	 */
	private void waitForDownloadToComplete(String url,
			Function<Integer, Void> downloadCallback) throws Exception {
		PendingFileDownload pendingDownload = null;
		synchronized (pendingFileDownloads) {
			pendingDownload = pendingFileDownloads.get(url);
		}
		if (pendingDownload != null) {
			waitForDownloadToComplete(pendingDownload, downloadCallback);
		}
	}

	/**
	 * Registers for progress before blocking, so the waiter sees every percent reported after it
	 * joins; a failed download surfaces here as an ExecutionException.
	 */
	private void waitForDownloadToComplete(
			PendingFileDownload pendingDownload,
			Function<Integer, Void> downloadCallback) throws Exception {
		try {
			synchronized (pendingDownload) {
				pendingDownload.progressListeners.add(downloadCallback);
			}
			pendingDownload.future.get();
		} finally {
			// In any case, even if an exception occurs, remove the callback
			synchronized (pendingDownload) {
				pendingDownload.progressListeners.remove(downloadCallback);
			}
		}
	}

	/**
	 * Returns the first registered downloader that accepts the url, else the network one.
	 */
	private Downloader getDownloaderForUrl(String url) {
    	for (Downloader each : downloaders) {
    		if (each.canDownload(url)) {
    			return each;
    		}
    	}
    	
    	return defaultDownloader;
	}
	
	/**
	 * Hands decoding to the single CPU thread and blocks the calling task thread until the bitmap
	 * or the error comes back; errors arrive wrapped in ExecutionException.
	 */
	private static Bitmap decodeImageOnCpuExecutor(final File imageFile, final ImageSize targetSize) throws Exception {
		return executorForCpu.submit(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
            	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            	return decodeFile(imageFile, targetSize);
			}
		})
		.get();
	}
	
	/**
	 * A null targetSize skips the bounds pass and decodes at full size.
	 */
	private static Bitmap decodeFile(File file, ImageSize targetSize) throws IOException {
        int scale = 1;
		if (targetSize != null) {
			scale = computeImageScale(file, targetSize);
		}
	
        InputStream imageStream = new FileInputStream(file);
        Bitmap bmp;
        try {
            BitmapFactory.Options resample = new BitmapFactory.Options();
            resample.inSampleSize = scale;
            bmp = BitmapFactory.decodeStream(imageStream, null, resample);
        } finally {
        	imageStream.close();
        }
        
        // BitmapFactory returns null for data it cannot decode; turning that into an error means a
        // successful decode never yields null.
        if (bmp == null) {
        	throw new IOException("Error decoding bitmap");
        }
        
        return bmp;
	}
	
	/**
	 * Reads only the image bounds, then doubles the sample size while both halved sides stay at or
	 * above the target, so the result is a power of two and the decoded image is not smaller than
	 * the target. Example: a 2000x1600 image for a 480x400 target halves to 1000x800, then
	 * 500x400, then stops since 250 is below 480, giving scale 4.
	 */
	private static int computeImageScale(File file, ImageSize targetSize) throws IOException {
		final int width = targetSize.width;
		final int height = targetSize.height;
		
        InputStream imageStream = new FileInputStream(file);
        BitmapFactory.Options o = new BitmapFactory.Options();
        try {
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, o);
        } finally {
        	imageStream.close();
        }

        int scale = 1;
        int imageWidth = o.outWidth;
        int imageHeight = o.outHeight;
        while(true) {
            if(imageWidth/2 < width || imageHeight/2 < height) break;
            imageWidth /= 2;
            imageHeight /= 2;
            scale *= 2;
        }
        if (scale < 1) scale = 1;
        
        return scale;
	}

	/**
	 * Takes the size from layout params first, then the ImageView's max size, then the configured
	 * default. MATCH_PARENT and WRAP_CONTENT are negative and so fall through, as do missing params.
	 * The size is then swapped to match orientation: in portrait, 800x480 becomes 480x800.
	 */
	private ImageSize getImageSizeScaleTo(ImageView imageView)
    {
    	ViewGroup.LayoutParams params = imageView.getLayoutParams();
    	
        int width = params != null ? params.width : 0;
        if (width <= 0) width = getFieldValue(imageView, "mMaxWidth");
        if (width <= 0) width = configuration.maxImageWidthForMemoryCache;

        int height = params != null ? params.height : 0;
        if (height <= 0) height = getFieldValue(imageView, "mMaxHeight");
        if (height <= 0) height = configuration.maxImageHeightForMemoryCache;

        final int screenOrientation = imageView.getContext().getResources().getConfiguration().orientation;
        if ((screenOrientation == Configuration.ORIENTATION_PORTRAIT && width > height)
        		|| (screenOrientation == Configuration.ORIENTATION_LANDSCAPE && width < height)) {
        	int tmp = width;
        	width = height;
        	height = tmp;
        }

        return new ImageSize(width, height);
    }

    /**
     * Reads a private int field of ImageView by reflection; any failure is logged and yields 0,
     * and values at or below zero or equal to Integer.MAX_VALUE also yield 0 so the caller falls
     * back.
     */
    private static int getFieldValue(Object object, String fieldName) {
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (Exception e) {
        	Log.error(TAG, e.getMessage(), e);
        }
        
        return value;
    }

    /**
     * Source of image bytes: canDownload selects it for a url, and downloadToDisk writes the image
     * to targetFile, passing percent progress to the callback.
     */
    public interface Downloader {
    	boolean canDownload(String url);
    	void downloadToDisk(String url, File targetFile, Function<Integer, Void> downloadCallback) throws IOException; 
    }
    
	/**
	 * One load request, run as a Callable on executorForTasks; it holds its ImageView only weakly,
	 * so a pending load does not keep the view alive.
	 */
	protected class LoadImageTask implements Callable<Bitmap> {

		public String url;
		public ImageSize targetImageSize;
		public ImageLoadCallbacks callback;
		
		public WeakReference<ImageView> targetImageViewRef;
		private final String keyForMemoryCache;
		public int flags;

		public LoadImageTask(String url, ImageView imageView, ImageLoadCallbacks listener, int flags) {
			super();
			this.url = url;
			this.targetImageViewRef = imageView != null ? new WeakReference<ImageView>(imageView) : null;
			this.targetImageSize = (imageView != null ? getImageSizeScaleTo(imageView) : null);
			this.callback = listener;
			this.flags = flags;
			// The key is the url plus the target size, so one url loaded at different sizes gets
			// separate memory-cache entries.
			this.keyForMemoryCache = url + (targetImageSize == null ? "" : targetImageSize.toString());
			
			if (imageView != null) {
				// Marks this as the view's latest task; an earlier task for the same view then
				// sees a different tag and stops unless its key matches.
				imageView.setTag(R.id.tag_image_loader, new WeakReference<LoadImageTask>(this));
			}
		}
		
		public ImageView getImageView() {
			return targetImageViewRef != null ? targetImageViewRef.get() : null;
		}
		
		public String getKeyForMemoryCache() {
			return keyForMemoryCache;
		}
		
		/**
		 * Called at each step of call(); the exception aborts the load before any further callback
		 * reaches the listener.
		 */
		public void throwIfNotActual() throws Exception
		{
			if(!shouldContinueLoad()) throw new Exception("Not actual");
		}

		@SuppressWarnings("unchecked")
		private boolean shouldContinueLoad()
		{
			// Loads without a view always continue.
			if (targetImageViewRef == null) 
				return true;

			ImageView targetImageView = getImageView();
			if (targetImageView == null) return false;

			WeakReference<LoadImageTask> handleRef = (WeakReference<LoadImageTask>) targetImageView.getTag(R.id.tag_image_loader);
			if(handleRef == null) return false;
			
			LoadImageTask handle = handleRef.get();
			// A newer task with the same key still counts, since its result would be the same
			// image.
			return handle != null
					&& ( handle == this || getKeyForMemoryCache().equals(handle.getKeyForMemoryCache()));
		}
		
		/**
		 * On a memory hit the listener is called on the calling thread before a completed future
		 * is returned; otherwise started is reported and the task is queued.
		 */
		public Future<Bitmap> execute() {
            // Check memory cache, maybe this URL is already downloaded
        	Bitmap cachedInMemory = loadImageFromMemoryCache();
            if (cachedInMemory != null) {
            	notifyImageLoadComplete(url, cachedInMemory);
            	return Futures.immediateFuture(cachedInMemory);
            } else {
            	notifyImageLoadStarted();
            	return executorForTasks.submit(this);
            }
		}

		public Bitmap loadImageFromMemoryCache() {
			return ImageLoader.this.loadImageFromMemoryCache(getKeyForMemoryCache());
		}
		
        @Override
        public Bitmap call() throws Exception 
        {
        	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

        	Bitmap bmp;
            try {
				throwIfNotActual();
				File imageFileOnDisk = configuration.discCache.getFile(url);
				final Function<Integer, Void> imageDownloadProgressPublisher = new Function<Integer, Void>() {
	    			@Override
	    			public Void apply(Integer percentComplete) {
						callback.onLoadingProgress(percentComplete);
						return null;
					}
				};
                // A missing or empty file is downloaded. A non-empty file may still be
                // mid-download, since NetworkDownloader writes into it as bytes arrive, so the
                // other branch waits for any pending download of the url before decoding.
                if (!imageFileOnDisk.exists() || imageFileOnDisk.length() <= 0) {
	                // get the image from network
                	downloadImageToDisc(url, imageFileOnDisk, imageDownloadProgressPublisher);
                    // The download may take long; checking again skips the decode when the view
                    // has moved on.
                    throwIfNotActual(); // important!
                    bmp = (flags & FLAG_DONT_DECODE) == FLAG_DONT_DECODE ? null : decodeImageOnCpuExecutor(imageFileOnDisk, targetImageSize);
                } else {
					waitForDownloadToComplete(url, imageDownloadProgressPublisher);
                	bmp = (flags & FLAG_DONT_DECODE) == FLAG_DONT_DECODE ? null : decodeImageOnCpuExecutor(imageFileOnDisk, targetImageSize);
                }
                
            } catch (Exception e) {
            	Log.exception(TAG, 4, String.format("Exception while loading bitmap from URL=%s : %s", url, e.getMessage()), e);
                // For a stale task this throws instead, so the listener hears nothing of the
                // failure.
                throwIfNotActual(); // important! don't care if it is an error due to non actual 
            	notifyImageLoadFailed(e);
                throw e;
            }
            
            // save to memory cache
            configuration.memoryCache.put(getKeyForMemoryCache(), bmp);

            // Make sure we got latest image 
            throwIfNotActual(); // important!
            // Reached only if the task was still actual after caching; a stale task's bitmap stays
            // cached for later loads of the same key.
            notifyImageLoadComplete(url, bmp);
            
            return bmp;
        }
        
        /**
         * callback is non-null for tasks from getTaskForLoad; these checks cover tasks constructed
         * directly.
         */
        private void notifyImageLoadStarted()
        {
            if (callback != null) callback.onLoadingStarted();
        }
        
        private void notifyImageLoadComplete(String url, Bitmap bitmap)
        {
            if (callback != null) callback.onLoadingComplete(url, bitmap, null);
        }
        
        private void notifyImageLoadFailed(Exception e)
        {
            if (callback != null) callback.onLoadingComplete(url, null, e);
        }
	}

	/**
	 * Shared record of one in-flight download; progressListeners is guarded by this object's
	 * monitor.
	 */
	private class PendingFileDownload {
		public FutureTask<Void> future;
		public final List<Function<Integer, Void>> progressListeners = new LinkedList<Function<Integer, Void>>();  
	}
	
	private class NetworkDownloader implements Downloader {
	
		@Override
		public boolean canDownload(String url) {
			return true;
		}		
	
		@Override
		public void downloadToDisk(String imageUrl, File targetFile,
				Function<Integer, Void> downloadCallback) throws IOException {
			URL url = new URL(imageUrl);
	    	HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
	    	ucon.setConnectTimeout(configuration.httpConnectTimeout);
	    	ucon.setReadTimeout(configuration.httpReadTimeout);

			BufferedInputStream is = new BufferedInputStream(ucon.getInputStream(), 8192);
	        try {
		    	int bufLen = 0;
		    	byte[] buffer = new byte[8192];

		    	// getContentLength returns -1 when the server sends no length, and then no
		    	// progress is reported.
		    	int progressMax = ucon.getContentLength();
		    	int progressCur = 0;
		    	int percentComplete = 0;
		    	
		    	OutputStream os = new FileOutputStream(targetFile);
		    	try {
			    	do{
			    	    bufLen = is.read(buffer);
			    	    if(bufLen == -1) break;
			    	    progressCur += bufLen;
			    	    os.write(buffer, 0, bufLen);
			    	    
			    	    if (progressMax > 0) {
			    	    	int oldPercentComplete = percentComplete;
			    	    	// Integer percent, reported only when it changes: 8192 of 40960 bytes
			    	    	// gives 20, and a read that leaves it at 20 reports nothing.
			    	    	percentComplete = progressCur * 100 / progressMax;
			    	    	if (oldPercentComplete != percentComplete) {
			    				downloadCallback.apply(percentComplete);
			    	    	}
			    	    }
			    	} while(true);
		    	}
		    	finally {
			        os.close();
		    	}
	    	} catch (IOException e) {
	    		// A cut-off download must not stay behind as a complete-looking file.
	    		targetFile.delete();
	    		throw e;
	    	} finally {
		    	is.close();
	    	}
		}
	}
}
