/*
 * Runs the startup screen, which checks the connection, compares the server's version with the
 * last version saved, and refreshes data only when they differ. The flow is onStart, then connect,
 * then checkVersion. A matching version goes straight to MainActivity. Otherwise searchCategory
 * fetches category groups and hands them to LoadConfig, which downloads the layer manager file and
 * rebuilds the category database. The version is saved only when that download succeeds.
 * checkVersion stores the server reply in versionResult, and LoadConfig reads it later, so
 * LoadConfig depends on a successful version check having run first. Every failure path still ends
 * in MainActivity.
 */
package org.welvirel.tnd.app;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.welvirel.lib.api.base.BaseGsonRequest;
import com.welvirel.lib.api.base.volley.NetworkVolley;
import com.welvirel.lib.api.model.result.Result;
import com.welvirel.lib.api.model.result.ResultCheckVersion;
import com.welvirel.lib.api.model.result.ResultGroupCategories;
import com.welvirel.lib.api.services.APIsFactory;
import com.welvirel.lib.api.services.POIApi;
import com.welvirel.lib.model.Category;
import com.welvirel.mobile.utility.image.ImageLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.Arrays;

import org.welvirel.tnd.data.category.CategoryManager;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.searcher.Searcher;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.utils.ConnectionDetector;
import org.welvirel.tnd.utils.ConnectionDialog;
import org.welvirel.tnd.utils.async.AsyncTaskEx;

public class LaunchActivity extends VBDActivity implements Searcher.UpdateUIListener {

 /**
  * While false, doInBackground also rebuilds the category database; when true it only downloads
  * the layer manager file.
  */
 private static final boolean TEST = false;

 /**
  * Selection count stored for default categories other than code 1001.
  */
 private static final int DEFAULT_COUNT_SELECTED = 30;

 public static final String TAG = LaunchActivity.class.getName();

 private ProgressBar mLoadingView;
 private TextView mMessageView;

 private ResultCheckVersion versionResult;

 /**
  * The first cancel of the connection dialog retries connect and sets this flag; the second cancel
  * carries on offline.
  */
 boolean mOffline = false;

 Handler mHandler = new Handler();

 /**
  * Preference key holding the last version whose layer manager download succeeded.
  */
 private final String LAYER_MANAGER_VERSION = "layer_manager_version";

 @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
 @Override
 protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// On API 21 and above, content is laid out behind a transparent status bar.
	if (Build.VERSION.SDK_INT >= 21) {
	 getWindow().getDecorView().setSystemUiVisibility(
		 View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	 getWindow().setStatusBarColor(Color.TRANSPARENT);
	}

	setContentView(R.layout.activity_launch);
	mLoadingView = (ProgressBar) findViewById(R.id.progress_launch_loading);
	mMessageView = (TextView) findViewById(R.id.textview_launch_loading);
	// A 0 to 100 range matches the whole percent computed in onProgressUpdate.
	mLoadingView.setMax(100);
	mMessageView.setText("Loading...");
	String folderCache = App.folder + File.separator + "temp/";

	// Calls clearCache on any loader left from an earlier launch before replacing it with one
	// rooted at App.folder/temp/.
	if (App.imageLoader != null) {
	 App.imageLoader.clearCache();
	 App.imageLoader = null;
	}
	App.imageLoader = new ImageLoader(this, folderCache);
 }

 @Override
 protected void onStart() {
	super.onStart();
	// Runs on every start, so returning to this screen checks the connection and the version again.
	connect();
 };

 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	 // Both request codes rerun the connection check; any other code goes to the default handling.
	 case 1000:
	 case 1001:
		connect();
		break;
	 default:
		super.onActivityResult(requestCode, resultCode, data);
		break;
	}
 }

 @Override
 public void updateUIWithData(Searcher searcher, Object data) {
	// Starts LoadConfig without a category result.
	mAsyncTaskThreadPool.executeAsyncTask(new LoadConfig());
 }

 private void connect() {
	ConnectionDetector detector = new ConnectionDetector(this);
	if (!detector.isConnectingToInternet()) {
	 ConnectionDialog dlg = new ConnectionDialog(this);
	 dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
		 // Trace: the first cancel sees false, calls connect, which shows the dialog again if
		 // still offline, and then sets the flag. A second cancel sees true, shows a toast and
		 // checks the version anyway.
		 if (!mOffline) {
			connect();
			mOffline = true;
		 } else {
			showToastOnUiThread("No connection...");
			checkVersion();
		 }
		}
	 });
	 dlg.show();
	} else {
	 checkVersion();
	}
 }

 // back is ignored while launching
 @Override
 public void onBackPressed() {
 }

 private void gotoMainActivity() {

	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	Intent intent = new Intent(this, MainActivity.class);
	// CLEAR_TOP together with finish keeps this screen out of the back stack, which suits
	// onBackPressed ignoring back here.
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(intent);
	finish();

	App.imageLoader.setReqSize(60, 60);
 }

 private void checkVersion() {
	// The anonymous TypeToken subclass keeps the generic type so the Gson request can parse the
	// reply into ResultCheckVersion.
	Type typeObject = new TypeToken<ResultCheckVersion>() {}.getType();
	Request<ResultCheckVersion> request = new BaseGsonRequest<ResultCheckVersion>(Request.Method.GET,
		"https://images.mapprovider.example/Images/Version.ashx?Provider=Developer&Lang=VN", null, typeObject, null, new Response.Listener<ResultCheckVersion>() {

		 @Override
		 public void onResponse(ResultCheckVersion result) {
			if (result.isSuccess) {
			 versionResult = result;
			 // A matching version skips the download and the category refresh entirely.
			 if (isSameVersion(result.version)) {
				mLoadingView.setProgress(100);
				mMessageView.setText(100 + "%");
				gotoMainActivity();
				return;
			 }
			 searchCategory();
			} else {
			 showToastOnUiThread("check version failed...");
			 gotoMainActivity();
			}
		 }
		}, new Response.ErrorListener() {
		 @Override
		 public void onErrorResponse(VolleyError error) {
			gotoMainActivity();
			Log.e("TEST", String.valueOf(error.getMessage()));
		 }
		}, null);
	NetworkVolley.getInstance(this).addToRequestQueue(request);

 }

 private void saveVersion(String ver) {
	SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(this);
	// commit writes synchronously, so the saved version is on disk before MainActivity starts.
	sharePref.edit().putString(LAYER_MANAGER_VERSION, ver).commit();
 }

 private boolean isSameVersion(String ver) {
	SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(this);
	// The empty default means a first run matches only an empty server version, and a null server
	// version never matches, so either case forces a refresh.
	String currentVersion = sharePref.getString(LAYER_MANAGER_VERSION, "");
	return currentVersion.equals(ver);
 }

 private void searchCategory() {
	POIApi api = (POIApi) APIsFactory.create(1, LaunchActivity.this);
	api.getGroupCategories(new Response.Listener<Result>() {

	 @Override
	 public void onResponse(Result result) {
		// The result arrives as params[0] in doInBackground, which casts it to
		// ResultGroupCategories.
		mAsyncTaskThreadPool.executeAsyncTask(new LoadConfig(), result);
	 }
	}, new Response.ErrorListener() {

	 @Override
	 public void onErrorResponse(VolleyError error) {
		Log.e("TEST", "searchCategory - " + error.getMessage());
		showToastOnUiThread("Failed to update categories");
		mMessageView.setText(100 + "%");
		mLoadingView.setProgress(100);
		gotoMainActivity();
	 }
	});
 }

 /**
  * Background refresh that takes the category result, reports progress as a fraction from 0 to 1,
  * and returns whether the layer manager download succeeded.
  */
 class LoadConfig extends AsyncTaskEx<Object, Float, Boolean> {

	@Override
	protected void onPreExecute() {
	 super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Float... values) {
	 super.onProgressUpdate(values);
	 // For example, 0.25 becomes 25 on both the label and the bar.
	 int percent = (int) (values[0] * 100);
	 mMessageView.setText(percent + "%");
	 mLoadingView.setProgress(percent);
	}

	@Override
	public Boolean  doInBackground(Object... params) {
	 // download layermanager
	 String fileConfig = "layermanager.json";
	 // MessageFormat fills any {0} and {1} placeholders in the server's URL template with these
	 // two values.
	 String urlString = MessageFormat.format(versionResult.layerManagerUrl,
		 "Developer", "VN");
	 boolean downloaded = false;
	 try {
		downloaded = AppUtils.downloadFileByUrl(urlString, App.folder, fileConfig, this, true);
	 } catch (Exception e) {
		// A failed download leaves downloaded false, but the category rebuild below still runs.
		Log.e(TAG, "layer manager download failed", e);
	 }
	 // Resets the bar to zero before the category loop drives it back up.
	 publishProgress(0f);
	 if (!TEST) {
		ResultGroupCategories result = (ResultGroupCategories) params[0];
		// With no usable result, the bar jumps to full and false is returned, so the version is
		// not saved even when the download succeeded.
		if (result == null || !result.isSuccess) {
		 publishProgress(1f);
		 return false;
		}
		CategoryManager cm = new CategoryManager(result.groups);
		int[] categoryCodes = cm.getAllCodeCategories();
		CategoryDatabase cateDbs = CategoryDatabase.getInstance(LaunchActivity.this);
		// Clearing first makes the table hold only the categories from this result.
		cateDbs.deleteAll();	//	delete all item categories was cached
		// category codes selected by default
		int[] categoryDefaults = { 1001, 7314, 7315, 7373, 9376, 10009, 10010, 10011, 10012 };
		// Counting from 1 makes the last fraction exactly 1.0; with 4 codes, progress goes 0.25,
		// 0.5, 0.75, 1.0.
		for (int i = 1; i <= categoryCodes.length; i++) {
		 int categoryCode = categoryCodes[i - 1];
		 Category category = cm.getCategory(categoryCode);
		 float percent = (float) i / categoryCodes.length;
		 Log.e("TEST", "saving " + category.nameV);
		 publishProgress(percent);
		 // binarySearch needs categoryDefaults sorted ascending, as it is now, so keep it sorted
		 // when editing it. Code 1001 gets Integer.MAX_VALUE, other defaults get 30, and all
		 // remaining categories get 0.
		 if (Arrays.binarySearch(categoryDefaults, categoryCode) > -1)
			if (categoryCode == 1001)
			 cateDbs.insert(category, Integer.MAX_VALUE);
			else
			 cateDbs.insert(category, DEFAULT_COUNT_SELECTED);
		 else
			cateDbs.insert(category, 0);
		}
	 }
	 // The result reflects only the download; the category rebuild does not affect it.
	 return downloaded;
	}

	@Override
	public void onPostExecute(Boolean result) {
	 // Saving only on success means a failed download repeats this refresh on the next launch,
	 // because the stored version will still differ.
	 if (result)
		saveVersion(versionResult.version);
	 gotoMainActivity();
	}

 }
}
