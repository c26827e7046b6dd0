/*
 * Maps URLs to cache files through a subclass and remembers every file it hands out, so clear()
 * can delete them all and then forget them.
 */
package com.dratemex.imageloader.cache;

import java.io.File;
import java.util.ArrayList;

public abstract class DiscCache {

    private final ArrayList<File> deleteOnClear = new ArrayList<File>();

    public final File getFile(String url) {
        File file = getCacheFileForUrl(url);
        deleteOnClear.add(file);
        return file;
    }

    public void clear() {
        for(File f: deleteOnClear)
            f.delete();
        deleteOnClear.clear();
    }

    protected abstract File getCacheFileForUrl(String url);
}
