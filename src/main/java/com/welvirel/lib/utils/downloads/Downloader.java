package com.welvirel.lib.utils.downloads;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The {@link Downloader} class downloads a portion of the file corresponding to the start and end
 * bytes.
 * <p>
 * The downloaded partition is stored in a part file inside the given folder.
 *
 * @see DownloadInfo
 */

public class Downloader implements Runnable {
    public static final String TAG = Downloader.class.getSimpleName();

    private URL mDownloadURL;

    private InputStream mStream;
    private FileOutputStream mOutputFile;

    private int mEndByte;
    private int mStartByte;
    private int mThreadNum;

    /**
     * Initialize the download task with a split file.
     *
     * @param downloadURL Link to download file.
     * @param startByte   Starting byte of the split file.
     * @param endByte     Ending byte of the split file.
     * @param threadNum   Index of the thread downloading.
     */
    public Downloader(String folder, URL downloadURL, int startByte, int endByte, int threadNum) {
        this.mDownloadURL = downloadURL;
        this.mStartByte = startByte;
        this.mEndByte = endByte;
        this.mThreadNum = threadNum;

        try {
            // The part file is opened here on the submitting thread, before the task runs. An
            // existing part of the same name is truncated.
            File file = new File(folder, String.format("part_%02d", threadNum));
            mOutputFile = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, null, e);
        }
    }

    @Override
    public void run() {
        download();
    }

    /**
     * Downloads the partition from downloadURL.
     */
    private void download() {
        HttpURLConnection httpURLConnection = null;
        try {
            Log.d(TAG, String.format("Thread %d is working...", mThreadNum));

            httpURLConnection = (HttpURLConnection) mDownloadURL.openConnection();
            // HTTP ranges are inclusive at both ends, e.g. bytes=0-2499 requests 2500 bytes.
            httpURLConnection.setRequestProperty("Range", "bytes=" + mStartByte + "-" + mEndByte);
            httpURLConnection.connect();

            mStream = httpURLConnection.getInputStream();

            byte[] buffer = new byte[8192];

            int inLength;
            // Whatever the server sends is written as is; DownloadInfo checks the parts' lengths
            // before it merges them.
            while ((inLength = mStream.read(buffer)) != -1) {
                mOutputFile.write(buffer, 0, inLength);
                // Each chunk adds to the static counter shared with the other threads, then
                // reports the new fraction.
                synchronized (DownloadInfo.class) {
                    DownloadInfo.progress += (float) inLength;
                    DownloadInfo.updateProgress();
                }
            }
            mOutputFile.close();

            Log.d(TAG, String.format("Thread %d is complete...", mThreadNum));
        } catch (Exception e) {
            Log.e(TAG, null, e);
        } finally {
            closeQuietly(mStream);
            closeQuietly(mOutputFile);
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e(TAG, null, e);
        }
    }
}
