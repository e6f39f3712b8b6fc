package com.fenlalio.moefragmentex.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;

/**
 * Glide图片缓存（默认的内部磁盘缓存目录）
 */
public class GlideCacheUtil {
    private static GlideCacheUtil instance;

    public static GlideCacheUtil getInstance() {
        if (instance == null) {
            instance = new GlideCacheUtil();
        }
        return instance;
    }

    /**
     * Size of Glide's disk cache, e.g. "1.50MB".
     */
    public String getCacheSize(Context context) {
        return FileUtil.formatFileSizeToString(getFolderSize(new File(context.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR)));
    }

    /**
     * Call on the main thread: the memory cache is cleared at once, the disk cache on a worker
     * thread as Glide requires.
     */
    public void clearImageAllCache(final Context context) {
        Glide.get(context).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }

    private long getFolderSize(File file) {
        long size = 0;
        File[] files = file.listFiles();
        if (files == null) return file.length();
        for (File f : files) {
            size += getFolderSize(f);
        }
        return size;
    }
}
