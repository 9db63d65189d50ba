package com.welvirel.mobile.utility.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.welvirel.mobile.utility.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.welvirel.tnd.service.ServerUrl;

/**
 * Shows images from the web or from local files in ImageViews. Bitmaps are kept in a
 * {@link MemoryCache}, downloads in the cache folder (named by the MD5 of the URL), and loading
 * and decoding run off the main thread. The request size and the waiting image apply to the
 * displayImage calls made after they are set.
 */
public class ImageLoader {

    public static final String TAG = ImageLoader.class.getName();

    private MemoryCache mMemoryCache = new MemoryCache();
    private File mCacheDir;
    /** The key each view should show now; a late load for an older key is dropped. */
    private Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService mExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int mReqWidth = 0, mReqHeight = 0;
    private int mImageWaiting = 0;

    public ImageLoader(Context context, String cacheFolder) {
        mCacheDir = new File(cacheFolder);
        mCacheDir.mkdirs();
    }

    /**
     * Bitmaps are decoded down to at least w x h (a power-of-two sample size); 0, 0 keeps the full
     * size.
     */
    public void setReqSize(int w, int h) {
        mReqWidth = w;
        mReqHeight = h;
    }

    /**
     * The drawable shown while an image loads; 0 shows nothing.
     */
    public void setImageWaiting(int resId) {
        mImageWaiting = resId;
    }

    public void displayImage(final String urlOrPath, final ImageView imageView, final boolean isLocalFile) {
        final int reqWidth = mReqWidth, reqHeight = mReqHeight;
        final String key = urlOrPath + "#" + reqWidth + "x" + reqHeight;
        mImageViews.put(imageView, key);

        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (mImageWaiting != 0)
            imageView.setImageResource(mImageWaiting);
        else
            imageView.setImageDrawable(null);

        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = loadBitmap(urlOrPath, isLocalFile, reqWidth, reqHeight);
                if (bmp != null)
                    mMemoryCache.put(key, bmp);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bmp != null && key.equals(mImageViews.get(imageView)))
                            imageView.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    /**
     * Empties the memory cache and deletes the downloaded files.
     */
    public void clearCache() {
        mMemoryCache.clear();
        File[] files = mCacheDir.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
    }

    private Bitmap loadBitmap(String urlOrPath, boolean isLocalFile, int reqWidth, int reqHeight) {
        try {
            File file;
            if (isLocalFile) {
                file = new File(urlOrPath);
            } else {
                file = new File(mCacheDir, Utility.md5(urlOrPath));
                if (!file.exists())
                    download(urlOrPath, file);
            }
            return decodeFile(file, reqWidth, reqHeight);
        } catch (Exception e) {
            Log.e(TAG, "loadBitmap " + urlOrPath, e);
            return null;
        }
    }

    private void download(String url, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(ServerUrl.map(url)).openConnection();
        conn.setInstanceFollowRedirects(true);
        File part = new File(file.getPath() + ".part");
        InputStream is = conn.getInputStream();
        OutputStream os;
        try {
            os = new FileOutputStream(part);
        } catch (Exception e) {
            is.close();
            conn.disconnect();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1)
                os.write(buffer, 0, n);
        } finally {
            os.close();
            is.close();
            conn.disconnect();
        }
        part.renameTo(file);
    }

    private Bitmap decodeFile(File file, int reqWidth, int reqHeight) {
        if (!file.exists())
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int scale = 1;
            // e.g. 400x300 asked at 100x100 decodes at 1/2 (200x150); 1/4 would be below 100.
            while (options.outWidth / (scale * 2) >= reqWidth && options.outHeight / (scale * 2) >= reqHeight)
                scale *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
