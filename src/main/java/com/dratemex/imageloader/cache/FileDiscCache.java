/*
 * Maps each URL to a file in one folder, named by the lowercase hex SHA-256 of the URL's UTF-8
 * bytes, so the same URL always lands on the same 64-character name.
 */
package com.dratemex.imageloader.cache;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.File;

/**
 * One file per URL in a folder, named by the URL's hash.
 */
public class FileDiscCache extends DiscCache {

    private final File directory;

    public FileDiscCache(File directory) {
        this.directory = directory;
    }

    @Override
    protected File getCacheFileForUrl(String url) {
        // Runs on every lookup, so the folder comes back if something deleted it; the false that
        // mkdirs returns when the folder already exists is ignored.
        directory.mkdirs();
        return new File(directory, Hashing.sha256().hashString(url, Charsets.UTF_8).toString());
    }
}
