package com.fenlalio.moefragmentex.dataholder;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * class BitmapCacheHolder
 * 已解码图片的内存缓存，以url为键
 */
public class BitmapCacheHolder {
	private static BitmapCacheHolder holder;
	// Sized in KB: an eighth of the heap the app may use.
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}
	};

	public static BitmapCacheHolder getInstance() {
		if (holder == null) {
			holder = new BitmapCacheHolder();
		}
		return holder;
	}

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
