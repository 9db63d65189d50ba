/*
 * Caches bitmaps by string key in an LRU cache whose capacity is counted in bytes, so the least
 * recently used bitmaps are dropped once the total passes the limit.
 */
package com.welvirel.mobile.utility.image;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Fast memory cache using {@link android.support.v4.util.LruCache}
 * 
 */
public class MemoryCache extends LruCache<String, Bitmap> {

    public static final String TAG = MemoryCache.class.getName();

    protected static final long KB = 1024;
    protected static final long MB = KB * KB;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, which fits in the int the constructor needs.
     */
    private static final long LIMIT = 5 * MB;

    public MemoryCache() {
        super((int) LIMIT);
    }

    @Override
    protected int sizeOf(String key, Bitmap bmp) {
    	return getSizeInBytes(bmp);
    }
    
    public void clear() {
        evictAll();
    }

    int getSizeInBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else {
        	// Row bytes include any row padding, so for example a 100x100 ARGB_8888 bitmap counts
        	// as 400 * 100 = 40,000 bytes.
        	return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
