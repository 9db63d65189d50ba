/*
 * Sets up process-wide state when the application starts and keeps it in static fields that other
 * classes read. It picks the working folder, then records the package name and the public
 * Downloads path, and creates the file IO helper. It then loads two icon typefaces from assets and
 * finally restores the saved layer manager state. That last step must run after the file IO helper
 * is created.
 */
package org.welvirel.tnd.app;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Environment;

import com.welvirel.mobile.utility.FileIO;
import com.welvirel.mobile.utility.image.ImageLoader;

import java.io.File;

import org.welvirel.tnd.service.ServiceControl;

public class App extends Application {
	public static final String TAG = App.class.getName();

	public static MainActivity activity;

  public static Resources res;
  public static String folder;

  public static ImageLoader imageLoader;

  public static boolean beginApp = true;

  public static String packageName;
  public static String downloadFolder;

  public static FileIO fileIO;

  public static Typeface iconFont;
  public static Typeface iconFontX;

  @Override
  public void onCreate() {
    super.onCreate();

    res = getResources();

    ServiceControl.setTimeOut(-1, -1);
    // Must run before any screen starts, because LaunchActivity builds its image cache and
    // download paths under App.folder.
    initAppFolder();

    packageName = getPackageName();

    downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    fileIO = new VBDFileIO(getApplicationContext());

    iconFont = Typeface.createFromAsset(getAssets(), "fonts/vbd.ttf");
    iconFontX = Typeface.createFromAsset(getAssets(), "fonts/vbdExam.ttf");

    // Depends on fileIO being assigned above; moving this call earlier would hand it a null
    // helper.
    Settings.loadLayerManagerState(fileIO);
  }

	/**
	 * choose the runtime working folder: the external cache folder when it
	 * exists, otherwise the internal cache folder
	 */
	private void initAppFolder() {
		File fileTemp = getExternalCacheDir();
		if (fileTemp != null && fileTemp.exists()) {
			folder = fileTemp.getAbsolutePath();
		} else {
			folder = getCacheDir().getAbsolutePath();
		}
	}
}
