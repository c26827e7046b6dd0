/*
 * Counts the bytes of every cached bitmap and, after each put, evicts from the least recently used
 * end until the total fits the limit given at construction. Both methods lock the cache itself.
 */
package com.dratemex.imageloader.cache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps bitmaps up to a number of bytes, dropping the least recently used first.
 */
public class MemoryCache {

    /**
     * The third argument makes the map access-ordered: get and put move an entry to the end, so
     * iteration starts at the least recently used. It also means get changes the map, which is why
     * get is synchronized too.
     */
    private final LinkedHashMap<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    private final long maxBytes;
    private long bytes;

    public MemoryCache(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public synchronized Bitmap get(String key) {
        return bitmaps.get(key);
    }

    /**
     * A null bitmap, from a load that was not decoded, is not kept.
     */
    public synchronized void put(String key, Bitmap bitmap) {
        if (bitmap == null)
            return;
        Bitmap old = bitmaps.put(key, bitmap);
        // Replacing a key counts only the difference in size; for example, swapping a 4 MB bitmap
        // for a 1 MB one lowers bytes by 3 MB.
        bytes += bitmap.getByteCount() - (old == null ? 0 : old.getByteCount());
        Iterator<Bitmap> eldestFirst = bitmaps.values().iterator();
        // Evicts oldest first until the total is back under the limit. The new bitmap is the last
        // entry, so it is removed only after everything older is gone: a single bitmap bigger than
        // maxBytes empties the whole map and leaves bytes at 0.
        while (bytes > maxBytes && eldestFirst.hasNext()) {
            bytes -= eldestFirst.next().getByteCount();
            eldestFirst.remove();
        }
    }
}
