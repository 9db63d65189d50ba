package com.welvirel.lib.utils.downloads;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.welvirel.tnd.utils.async.AsyncTaskEx;

/**
 * The {@link DownloadInfo} class contains various information about the file to be download
 * including the URL, the file's name and extension, its size in bytes, and the number of threads
 * which should each download a part of the file.<br><br>The file is divided evenly among all the
 * threads with remaining bytes (if any) being assigned to the last thread.
 *
 * @see ExecutorService
 * @see Downloader
 */

public class DownloadInfo {
    public static final String TAG = DownloadInfo.class.getSimpleName();

    private int mFileSize;
    private int mNumThreads = 4;
    private int mRemainingByte;

    private URL mNonStringUrl;
    private String mDownloadUrl;

    private String mFileName;
    private String mFolder;
    private String mFileExtension;
    private HttpURLConnection mConnection;
    private boolean mSuccess;

    /**
     * These are static, so every DownloadInfo resets them and every Downloader thread adds to
     * progress.
     */
    static float progress, total;
    static AsyncTaskEx<?, Float, ?> mTask;

    /**
     * Publishes progress as a fraction of total, e.g. 2048 of 8192 bytes gives 0.25.
     */
    static void updateProgress() {
        float values = progress / total;

        Log.e(TAG, "" + progress);
        mTask.publishProgress(values);
    }

    /**
     * Creates a {@link DownloadInfo} object from a given URL and the number of threads to download
     * the file.
     *
     * @param numThreads  How many threads to spawn.
     * @param downloadUrl A string representation of the download URL. Should be valid.
     */
    public DownloadInfo(int numThreads, String downloadUrl, String folder, String fileName, AsyncTaskEx<?, Float, ?> task) {
        // The constructor blocks until every part is downloaded and merged, so call it off the
        // main thread.
        mDownloadUrl = downloadUrl;
        mNumThreads = (numThreads > 0) ? numThreads : mNumThreads;
        mFolder = folder;
        mFileName = fileName;
        mTask = task;

        initInformation();
    }

    /**
     * Initialize different information about the file and makes connection to the host using URL.
     */
    private void initInformation() {
        // Without a fileName argument the name is the text after the last '/', e.g. .../data.zip
        // gives data.zip and extension zip.
        if (mFileName == null)
            mFileName = mDownloadUrl.substring(mDownloadUrl.lastIndexOf('/') + 1, mDownloadUrl.length());
        mFileExtension = mFileName.substring(mFileName.lastIndexOf('.') + 1);

        try {
            mNonStringUrl = new URL(mDownloadUrl);
            mConnection = (HttpURLConnection) mNonStringUrl.openConnection();
            int code = mConnection.getResponseCode();
            mFileSize = mConnection.getContentLength();
            mConnection.disconnect();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            // The parts are split by size, so a response without a length can't be fetched.
            if (mFileSize < 0)
                throw new IOException("No content length");

            total = mFileSize;
            progress = 0;
            // The remainder goes to the last part. For example, 10003 bytes over 4 threads gives
            // ranges 0-2499, 2500-4999, 5000-7499 and 7500-10002.
            mRemainingByte = mFileSize % mNumThreads;

            Log.d(TAG, "File Size is: " + mFileSize);
            Log.d(TAG, "Remain File Size is: " + mRemainingByte);
            // From here on, mFileSize holds the partition size, not the whole file size.
            mFileSize /= mNumThreads;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return;
        }
        Log.d(TAG, String.format("File Name is: %s", mFileName));
        Log.d(TAG, String.format("File Extension is: %s", mFileExtension));
        Log.d(TAG, String.format("Partition Size is: %d", mFileSize));


        int startByte = 0;
        int endByte = mFileSize - 1;

        ExecutorService thread_pool = Executors.newFixedThreadPool(mNumThreads);

        // Threads 1 to n-1 get full partitions. Numbering starts at 1 to match the part_NN names
        // read back in the merge.
        for (int i = 1; i < mNumThreads; i++) {
            thread_pool.submit(new Downloader(mFolder, mNonStringUrl, startByte, endByte, i));
            startByte = endByte + 1;
            endByte += mFileSize;
        }
        // After the loop, endByte is the end of the last full partition, so adding the remainder
        // reaches the final byte.
        thread_pool.submit(new Downloader(mFolder, mNonStringUrl, startByte, endByte + mRemainingByte, mNumThreads));

        // shutdown followed by awaitTermination waits for every part to finish before merging
        // starts.
        thread_pool.shutdown();

        try {
            thread_pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(TAG, null, e);
            Thread.currentThread().interrupt();
            return;
        }

        // A part that failed or got other bytes than its range leaves the file as it was.
        long received = 0;
        for (int i = 0; i < mNumThreads; i++)
            received += new File(mFolder, String.format("part_%02d", i + 1)).length();
        if (received != total)
            return;

        // Merge files
        boolean success = true;
        FileInputStream file_input = null;
        FileOutputStream file_output = null;

        try {
            File temp;

            // Progress restarts at 0 for the merge phase, over the whole file size again.
            progress = 0;
            file_output = new FileOutputStream(new File(mFolder, mFileName));

            // Parts are appended in order, part_01 then part_02 and so on, and each is deleted
            // after it is copied.
            for (int i = 0; i < mNumThreads; i++) {
                String filePart = String.format("part_%02d", i + 1);
                temp = new File(mFolder, filePart);
                file_input = new FileInputStream(temp);

                byte[] buffer = new byte[8192];

                int temp2;
                while ((temp2 = file_input.read(buffer)) != -1) {
                    file_output.write(buffer, 0, temp2);
                    progress += (float) temp2;
                    updateProgress();
                }
                file_input.close();
                temp.delete();
            }
            file_output.close();

        } catch (Exception e) {
            success = false;
            Log.e(TAG, null, e);
        } finally {
            closeQuietly(file_input);
            closeQuietly(file_output);
        }

        if (success) {
            Log.d(TAG, "Complete");
        }
        mSuccess = success && new File(mFolder, mFileName).length() == total;
    }

    /**
     * True when every part arrived and the merged file has the whole size.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.e(TAG, null, e);
        }
    }
}
