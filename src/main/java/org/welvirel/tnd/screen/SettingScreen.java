/*
 * Shows the settings page and writes each switch straight into the static Settings fields; the
 * rotate, tilt and research switches then reapply rotate and tilt to the live map. Views are
 * fetched and their starting states set in initAllViews. One click listener handles cache
 * clearing, opening the history and layer-manager screens, and a manual data update. The update
 * path fetches group categories over the network, hands the result to UpdateTask on a background
 * thread, and that task rebuilds the category database while filling a progress dialog from 0 to
 * 100.
 */
package org.welvirel.tnd.screen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvirel.lib.api.model.result.ResultGroupCategories;
import com.welvirel.lib.api.services.APIsFactory;
import com.welvirel.lib.api.services.POIApi;
import com.welvirel.lib.model.Category;

import java.util.Arrays;

import org.oscim.android.cache.NewTileCache;
import org.oscim.map.Map;
import org.oscim.tiling.ITileCache;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.category.CategoryManager;
import org.welvirel.tnd.database.CategoryDatabase;
import org.welvirel.tnd.layers.MapLayers;
import org.welvirel.tnd.layers.SetLayer;
import org.welvirel.tnd.layers.TileSetLayer;
import org.welvirel.tnd.utils.async.AsyncTaskEx;

public class SettingScreen extends Screen {

	private Switch mRotateView;
	private Switch mTiltView;
	private Switch mResearchView;
	private Switch mAutoUpdateView;
	private View mUpdateView;
	private ProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The action bar title is set here, as the view is created, rather than in initAllViews.
		App.activity.setActionBarTitle(R.string.actionbar_settings);
		return inflater.inflate(R.layout.new_fragment_setting, container, false);
	}

	/**
	 * One listener serves all four switches and tells them apart by view id.
	 */
	CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int vid = buttonView.getId();
			if (vid == R.id.setting_switch_app_auto_update) {
				Settings.autoUpdateData = isChecked;
				// While auto-update is on, the manual update button is disabled, so the two update
				// modes cannot be on together.
				mUpdateView.setEnabled(!isChecked);
			} else {
				if (vid == R.id.setting_switch_rotate) {
					Settings.mapRotate = isChecked;
				} else if (vid == R.id.setting_switch_tilt) {
					Settings.mapTilt = isChecked;
				} else if (vid == R.id.setting_switch_research_cate_when_pan_map) {
					Settings.researchCategoryWhenPan = isChecked;
				}
				// Each non-update switch reapplies both rotate and tilt from Settings, not just
				// the value that changed; with no MainScreen instance only Settings is updated.
				MainScreen mainScreen = MainScreen.getInstance();
				if (mainScreen != null) {
					Map map = mainScreen.getMapLayers().getMap();
					map.getEventLayer().enableRotation(Settings.mapRotate);
					map.getEventLayer().enableTilt(Settings.mapTilt);

					// Turning rotation off also resets the bearing to 0 and redraws, so the map
					// does not stay stuck at its last rotated angle.
					if (!Settings.mapRotate) {
						map.setMapPosition(map.getMapPosition().setBearing(0));
						map.updateMap(true);
					}

				}
			}
		}
	};

	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			if (vid == R.id.button_setting_clear_cache) {
				MainScreen mainScreen = MainScreen.getInstance();
				if (mainScreen != null) {
					MapLayers mapLayers = mainScreen.getMapLayers();
					// Only tile layers whose cache is a NewTileCache are cleared; other layer and
					// cache types are passed over.
					int len = mapLayers.getSetLayerSize();
					for (int i = 0; i < len; i++) {
						SetLayer setLayer = mapLayers.getSetLayer(i);
						if (setLayer instanceof TileSetLayer) {
							TileSetLayer tileLayer = (TileSetLayer) setLayer;
							ITileCache tileCache = tileLayer.getTileSource().tileCache;
							if (tileCache instanceof NewTileCache) {
								((NewTileCache) tileCache).clearAllCache();
							}
						}
					}
				}
				// The toast is shown even when no MainScreen exists and nothing was cleared.
				App.activity.showToastOnUiThread("Xoa cache...");
			} else if (vid == R.id.button_setting_history) {
				SettingHistoryScreen screen = new SettingHistoryScreen();
				App.activity.addScreen(screen);
			} else if (vid == R.id.button_setting_layermanager) {
				LayerManagerScreen screen = new LayerManagerScreen();
				App.activity.addScreen(screen);
			} else if (vid == R.id.button_setting_app_update) {
				onUpdate();
			}
		}
	};

	@Override
	public void initAllViews() {
		View rootView = getView();
		// Each switch gets its state from Settings before any listener is attached, so these
		// setChecked calls do not trigger the write-back in mOnCheckedChangeListener.
		mRotateView = (Switch) rootView.findViewById(R.id.setting_switch_rotate);
		mTiltView = (Switch) rootView.findViewById(R.id.setting_switch_tilt);
		mResearchView = (Switch) rootView.findViewById(R.id.setting_switch_research_cate_when_pan_map);
		mRotateView.setChecked(Settings.mapRotate);
		mTiltView.setChecked(Settings.mapTilt);
		mResearchView.setChecked(Settings.researchCategoryWhenPan);
		// The tilt switch still shows Settings.mapTilt but cannot be toggled by the user.
		mTiltView.setEnabled(false);

		mRotateView.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mTiltView.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mResearchView.setOnCheckedChangeListener(mOnCheckedChangeListener);

		View v = rootView.findViewById(R.id.button_setting_clear_cache);
		v.setOnClickListener(mOnClick);
		v = rootView.findViewById(R.id.button_setting_history);
		v.setOnClickListener(mOnClick);
		v = rootView.findViewById(R.id.button_setting_layermanager);
		v.setOnClickListener(mOnClick);

		mAutoUpdateView = (Switch) rootView.findViewById(R.id.setting_switch_app_auto_update);
		mAutoUpdateView.setChecked(Settings.autoUpdateData);
		mAutoUpdateView.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mUpdateView = rootView.findViewById(R.id.button_setting_app_update);
		mUpdateView.setOnClickListener(mOnClick);
		// The update button's starting enabled state mirrors the rule applied in the switch
		// listener.
		mUpdateView.setEnabled(!Settings.autoUpdateData);
	}

	private void onUpdate() {
		// A new dialog is created on each update and stored in a field, because both UpdateTask
		// and the error listener dismiss it later.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle("Update Application");
		mProgressDialog.setMessage("Update Data...");
		// The maximum of 100 matches UpdateTask, which turns its 0..1 progress fraction into a
		// whole percent.
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();
		POIApi api = (POIApi) APIsFactory.create(1, getActivity());
		api.getGroupCategories(new Response.Listener<com.welvirel.lib.api.model.result.Result>() {
			@Override
			public void onResponse(com.welvirel.lib.api.model.result.Result result) {
				// The network result is passed on unchanged; UpdateTask casts it and checks
				// whether it succeeded.
				mAsyncTaskThreadPool.executeAsyncTask(new UpdateTask(), result);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				((MainActivity) getActivity()).showToastOnUiThread("Update failed!!");
				// On a network error, UpdateTask never runs, so the dialog is closed here.
				mProgressDialog.dismiss();
			}
		});
	}

	/**
	 * Rebuilds the category table from the fetched groups in the background, reporting progress as
	 * a fraction and returning whether the rebuild finished.
	 */
	class UpdateTask extends AsyncTaskEx<Object, Float, Boolean> {
		private static final int DEFAULT_COUNT_SELECTED = 30;

		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			// The fraction becomes a percent by truncation; for example 0.666f gives 66, and 1f
			// gives 100.
			int percent = (int) (values[0] * 100f);
			mProgressDialog.setProgress(percent);
		}

		@Override
		public Boolean doInBackground(Object... params) {
			try {
				ResultGroupCategories groupResult = (ResultGroupCategories) params[0];
				// A null or unsuccessful result still publishes 1f, so the bar fills before the
				// task reports failure.
				if (groupResult == null || !groupResult.isSuccess) {
					publishProgress(1f);
					return false;
				}

				CategoryManager manager = new CategoryManager(groupResult.groups);
				int[] categoryCodes = manager.getAllCodeCategories();
				CategoryDatabase cateDbs = CategoryDatabase.getInstance(getActivity());
				// Every existing category row is deleted before any new row is inserted.
				cateDbs.deleteAll();

				// Arrays.binarySearch needs this array to stay in ascending order; adding a code
				// out of order can make the lookup miss it.
				final int[] categoryDefaults = new int[] {
						7314,
						7315,
						7373,
						9376,
						10009,
						10010,
						10011,
						10012
				};
				// The counter runs from 1 so the last category reports exactly 1.0; with 4 codes
				// the fractions are 0.25, 0.5, 0.75 and 1.0.
				for (int i = 1; i <= categoryCodes.length; i++) {
					int categoryCode = categoryCodes[i - 1];
					Category category = manager.getCategory(categoryCode);
					float percent = (i / (float) categoryCodes.length);
					publishProgress(percent);
					// Codes found in categoryDefaults are stored with DEFAULT_COUNT_SELECTED (30),
					// and all others with 0.
					if (Arrays.binarySearch(categoryDefaults, categoryCode) > -1) {
						cateDbs.insert(category, DEFAULT_COUNT_SELECTED);
					} else {
						cateDbs.insert(category, 0);
					}
				}
			} catch (Exception e) {
				// Any exception, including a failed cast of params[0], ends the task as a failure.
				return false;
			}
			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Activity activity = getActivity();
			// The dialog is dismissed whatever the outcome; the toast is shown only when the host
			// activity is a MainActivity.
			mProgressDialog.dismiss();
			if (result) {
				if (activity instanceof MainActivity) {
					((MainActivity) activity).showToastOnUiThread("Update success!!");
				}
			} else {
				if (activity instanceof MainActivity) {
					((MainActivity) activity).showToastOnUiThread("Update failed!!");
				}
			}
		}
	}

	@Override
	public void updateAllViews() {

	}

	@Override
	public boolean onBackPressed() {
		// Leaving the settings page undoes the screen's chrome: it unlocks the menu, hides the
		// action bar and makes its background fully transparent.
		getFragmentManager().popBackStack();
		App.activity.unlockMenu();
		App.activity.hideActionBar();
		App.activity.setActionBarBackgroundAlpha(0);
		return true;
	}
}
