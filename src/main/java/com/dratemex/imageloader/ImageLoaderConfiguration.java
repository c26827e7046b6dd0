/*
 * Holds the fixed settings an image loader reads: a memory cache sized from the heap, a disc cache
 * in an "images" folder inside the app's cache folder, the screen size as a fallback decode size,
 * and two HTTP timeouts. Every instance gets the same defaults from the context. The Builder only
 * carries the context to the private constructor, and createDefault takes that same path.
 */
package com.dratemex.imageloader;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dratemex.imageloader.cache.DiscCache;
import com.dratemex.imageloader.cache.FileDiscCache;
import com.dratemex.imageloader.cache.MemoryCache;

import java.io.File;

public final class ImageLoaderConfiguration {

	public final MemoryCache memoryCache;
	public final DiscCache discCache;
	/**
	 * The decode size of a view that gives none: the screen's.
	 */
	public final int maxImageWidthForMemoryCache;
	public final int maxImageHeightForMemoryCache;
	public final int httpConnectTimeout;
	public final int httpReadTimeout;

	private ImageLoaderConfiguration(Context context) {
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		// An eighth of the heap, so a long album cannot exhaust memory.
		memoryCache = new MemoryCache(Runtime.getRuntime().maxMemory() / 8);
		discCache = new FileDiscCache(new File(context.getCacheDir(), "images"));
		// Read once here and kept in final fields, so a configuration built in landscape keeps the
		// landscape width and height after a rotation.
		maxImageWidthForMemoryCache = display.widthPixels;
		maxImageHeightForMemoryCache = display.heightPixels;
		httpConnectTimeout = 5000;
		httpReadTimeout = 20000;
	}

	public static ImageLoaderConfiguration createDefault(Context context) {
		return new Builder(context).build();
	}

	public static class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * Each call makes a new configuration, and with it a new, empty memory cache. The disc
		 * cache folder is the same, so files written through one loader are found by another.
		 */
		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(context);
		}
	}
}
