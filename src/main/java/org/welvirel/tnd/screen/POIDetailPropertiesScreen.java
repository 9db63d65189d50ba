/*
 * Shows a POI's stored properties in two card sections, basic properties and utilities, built once
 * and appended to a container view. Each section inflates a titled card and walks a slice of the
 * POI's property tree with a reusable iterator and reference holder. A card is added only if it
 * gained at least one row. While the screen is open it forces an opaque action bar, and it
 * restores transparency when back is pressed.
 */
package org.welvirel.tnd.screen;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBThickTreeX;
import com.elnotra.core.ds.utils.RIteratorX;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;

public class POIDetailPropertiesScreen extends Screen {

	private static final boolean debug = true;
	public static final String TAG = org.welvirel.tnd.screen.POIDetailPropertiesScreen.class.getName();

	private POI mPoi;
	private boolean mIsActionBarTransparent = false;

	/**
	 * Out-parameter reused by every iterator step to receive the current property; it is read
	 * right after each next call.
	 */
	private Ref<POI.Property> mRefProperty = new Ref<POI.Property>();

	public void setPOI(POI poi) {
		this.mPoi = poi;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_poi_detail_properties, container, false);
	}

	@Override
	public void initAllViews() {
		// mInitialized makes the build run once, so returning to the screen keeps the rows already
		// added; removeAllViews clears any children before that first build.
		if (!mInitialized) {
			View contanierView = getView().findViewById(R.id.view_poi_detail_properties_container);
			((ViewGroup) contanierView).removeAllViews();
			initAdvantageView(contanierView);
			initPropertiesView(contanierView);
			initUtilitiesView(contanierView);
			// Records transparency before forcing alpha 255 so that onBackPressed sets alpha back
			// to 0 only when the bar was transparent.
			mIsActionBarTransparent = App.activity.isActionBarTransparent();
			App.activity.setActionBarBackgroundAlpha(255);
			mInitialized = true;
		}
	}

	@Override
	public void updateAllViews() {

	}

	@Override
	public boolean onBackPressed() {

		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}

		if (mIsActionBarTransparent) {
			App.activity.setActionBarBackgroundAlpha(0);
		}

		return true;
	}

	@Override
	public String getName() {
		return TAG;
	}

	private void initAdvantageView(View rootView) {
		if (mPoi == null) {
			return;
		}
	}

	private void initPropertiesView(View rootView) {
		if (mPoi == null) {
			return;
		}

		TBThickTreeX<Integer, POI.Property> properties = mPoi.properties;
		if (properties == null) {
			return;
		}

		LayoutInflater li = LayoutInflater.from(App.activity);

		View propertiesView = li.inflate(R.layout.item_poi_detail_properties, null);
		TextView tvTitle = (TextView) propertiesView.findViewById(R.id.textview_ipdps_title);
		ViewGroup contanierView = (ViewGroup) propertiesView.findViewById(R.id.view_ipdps_container);
		int count = 0;

		if (tvTitle != null) {
			tvTitle.setText(R.string.text_item_basic_poi_properties);
		}

		RIteratorX<Integer, POI.Property> rit = properties.createRIterator();
		// Limits the walk to the range given to setRangeIncPosition by 2 and 8; the utilities
		// section uses 1 to 1.
		properties.setRangeIncPosition(rit, 2, 8);
		while (rit.hasNext()) {
			int type = rit.next(mRefProperty);

			Log.d(TAG, "Type: " + type);

			POI.Property property = mRefProperty.get();

			// Entries named Guid, in any letter case, are left out.
			if (property == null || property.name.equalsIgnoreCase("Guid")) {
				continue;
			}

			View itemView = li.inflate(R.layout.item_poi_detail_property, null);

			TextView tvDisplay = (TextView) itemView.findViewById(R.id.textview_item_poi_detail_property_display_name);
			TextView tvValue = (TextView) itemView.findViewById(R.id.textview_item_poi_detail_property_value);

			if (tvDisplay != null) {
				tvDisplay.setText(property.displayName);
			}

			if (tvValue != null) {
				// Non-empty MinPrice and MaxPrice values are parsed as numbers and formatted by
				// POI.priceToString; other values are shown as stored.
				if ((property.name.equals("MinPrice") || property.name.equals("MaxPrice")) 
						&& !property.value.isEmpty()) {
					String value = POI.priceToString(Double.valueOf(property.value));
					tvValue.setText(value);
				}
				else {
					tvValue.setText(property.value);
				}
			}

			contanierView.addView(itemView);
			count++;
		}

		// An empty section adds nothing, so the container can end up with no cards at all.
		if (count != 0) {
			((ViewGroup) rootView).addView(propertiesView);
		}
	}

	private void initUtilitiesView(View rootView) {
		if (mPoi == null) {
			return;
		}

		TBThickTreeX<Integer, POI.Property> properties = mPoi.properties;
		if (properties == null) {
			return;
		}

		LayoutInflater li = LayoutInflater.from(App.activity);

		View utilitiesView = li.inflate(R.layout.item_poi_detail_properties, null);
		TextView tvTitle = (TextView) utilitiesView.findViewById(R.id.textview_ipdps_title);
		ViewGroup contanierView = (ViewGroup) utilitiesView.findViewById(R.id.view_ipdps_container);
		int count = 0;

		if (tvTitle != null) {
			tvTitle.setText(R.string.text_review_utilities);
		}

		RIteratorX<Integer, POI.Property> rit = properties.createRIterator();
		properties.setRangeIncPosition(rit, 1, 1);
		while (rit.hasNext()) {
			int type = rit.next(mRefProperty);

			Log.d(TAG, "Type: " + type);

			POI.Property property = mRefProperty.get();

			// Utilities whose value is empty or the string "0" are skipped, so only set utilities
			// get a row.
			if (property == null || property.value.isEmpty() || property.value.equals("0")) {
				continue;
			}

			View itemView = li.inflate(R.layout.item_poi_detail_property_utility, null);

			TextView tvDisplay = (TextView) itemView.findViewById(R.id.textview_item_poi_detail_property_display_name);
			TextView tvValue = (TextView) itemView.findViewById(R.id.textview_item_poi_detail_property_value);

			if (tvDisplay != null) {
				tvDisplay.setText(property.displayName);
			}

			if (tvValue != null) {
				tvValue.setText(property.value);
			}

			contanierView.addView(itemView);
			count++;
		}

		if (count != 0) {
			((ViewGroup) rootView).addView(utilitiesView);
		}
	}
}
