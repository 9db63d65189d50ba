/*
 * Implements FileIO on Android. Assets are read through the context's AssetManager. File reads and
 * writes go under the app's folder on external storage, whose path is built once in the
 * constructor. It also hands out the default SharedPreferences and File objects for that folder.
 */
package org.welvirel.tnd.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.welvirel.mobile.utility.FileIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VBDFileIO implements FileIO {
	public static final String TAG = VBDFileIO.class.getName();

	private Context mContext;

	private AssetManager mAsset;

	private String mExternalStoragePath;

	public VBDFileIO(Context context) {
		mContext = context;
		mAsset = context.getAssets();

		// The base path always ends with a separator, e.g. <external root>/Android/data/<package
		// name>/, so file names are appended with no slash of their own.
		mExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		mExternalStoragePath += "Android/data/" + mContext.getPackageName() + File.separator;
	}

	@Override
	public InputStream readAsset(String fileName) throws IOException {
		return mAsset.open(fileName);
	}

	@Override
	public InputStream readFile(String fileName) throws IOException {
		return new FileInputStream(mExternalStoragePath + fileName);
	}

	@Override
	public OutputStream writeFile(String fileName) throws IOException {
		// FileOutputStream truncates an existing file. It throws FileNotFoundException, an
		// IOException, if the base directory does not exist, and nothing here creates that
		// directory.
		return new FileOutputStream(mExternalStoragePath + fileName);
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	public File getFilePath(String fileName) throws IOException {
		// Only builds the path; the file need not exist.
		return new File(mExternalStoragePath + fileName);
	}

	public File getDirectoryPath() {
		return new File(mExternalStoragePath);
	}
}
