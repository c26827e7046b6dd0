/*
 * Callbacks for an image load: start, percent progress, and completion with a bitmap or an error.
 */
package com.dratemex.imageloader;

import android.graphics.Bitmap;

public interface ImageLoadCallbacks {
	
	void onLoadingStarted();
	void onLoadingComplete(String url, Bitmap loadedImage, Exception error);
	void onLoadingProgress(int progressPercent);
}
