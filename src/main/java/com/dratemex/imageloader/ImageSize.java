/*
 * An immutable width and height; toString turns a 400 by 300 size into "_400x300", so two sizes
 * with the same numbers always give the same text.
 */
package com.dratemex.imageloader;

/**
 * The size an image is decoded down to; its text is part of the memory cache key.
 */
public class ImageSize {

	public final int width;
	public final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return "_" + width + "x" + height;
	}
}
