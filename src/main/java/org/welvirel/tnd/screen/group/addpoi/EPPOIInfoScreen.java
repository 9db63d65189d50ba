/*
 * Runs the basic-info page of the POI edit flow. initAllViews binds the form fields and fills them
 * from the parent EditPOIScreen's POI. Next checks title, number and street in that order, marks
 * the first empty one with an error and stays on the page. When all three are filled, it copies
 * the values into the POI and advances. Only title, number, street and phone are written back;
 * ward, district and province are display-only here.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.view.ErrorLabelLayout;
import org.welvirel.tnd.view.mapstatic.MapStaticView;

/**
 * Trang nhập thông tin cơ bản của POI
 * 
 */
public class EPPOIInfoScreen extends PageScreen {

	public static final String TAG = EPPOIInfoScreen.class.getName();

	/**
	 * Hidden in initAllViews together with its container and never shown by this page.
	 */
	private MapStaticView mMapStaticView;

	private View mLoadingView;

	/*****
	 * Các textview của form thông tin
	 */
	private TextView mTitleView;
	private TextView mNumberView;
	private TextView mStreetView;
	private TextView mPhoneView;
	private TextView mWardView;
	private TextView mDistrictView;
	private TextView mProvinceView;

	private ErrorLabelLayout mErrorTitleView;
	private ErrorLabelLayout mErrorNumberView;
	private ErrorLabelLayout mErrorStreetView;
	private ErrorLabelLayout mErrorPhoneView;
	private ErrorLabelLayout mErrorWardView;
	private ErrorLabelLayout mErrorDistrictView;
	private ErrorLabelLayout mErrorProvinceView;

	// OnClickListener
	View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			Screen parentScreen = getContainerScreen();
			App.activity.hideSoftKeyBoard();

			if (id == R.id.button_add_poi_prev) {
				if (parentScreen instanceof EditPOIScreen)
					((EditPOIScreen) parentScreen).prevPage();
			} else if (id == R.id.button_add_poi_next) {
				// Values are trimmed, so text made only of spaces counts as empty.
				String title = mTitleView.getText().toString().trim();
				String number = mNumberView.getText().toString().trim();
				String street = mStreetView.getText().toString().trim();
				String phone = mPhoneView.getText().toString().trim();

				// Only the first failing field gets an error. For example, an empty title and an
				// empty number show just the title error.
				if (title.isEmpty()) {
					mErrorTitleView.setError(R.string.error_ap_poi_info_title);
				} else if (number.isEmpty()) {
					mErrorNumberView.setError(R.string.error_ap_poi_info_number);
				} else if (street.isEmpty()) {
					mErrorStreetView.setError(R.string.error_ap_poi_info_street);
				} else {
					phone.isEmpty();
					// The POI is updated before nextPage so the following page works with the new
					// values.
					updatePOIInfo();
					if (parentScreen instanceof EditPOIScreen)
						((EditPOIScreen) parentScreen).nextPage();
				}
			}
		}
	};

	public EPPOIInfoScreen(Screen parent) {
		super(parent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_ap_poi_info, container, false);
	}

	@Override
	public void initAllViews() {
		View view = this.getView();
		mMapStaticView = (MapStaticView) view
				.findViewById(R.id.mapstaticview_ap_poi_info_map);
		mLoadingView = view
				.findViewById(R.id.progressbar_ap_poi_info_loading);

		view.findViewById(R.id.ep_poi_mapstatic_container).setVisibility(View.GONE);
		// Khởi tạo các textview
		mTitleView = (TextView) view
				.findViewById(R.id.editview_ap_poi_info_title);
		mNumberView = (TextView) view
				.findViewById(R.id.editview_ap_poi_info_number);
		mStreetView = (TextView) view
				.findViewById(R.id.editview_ap_poi_info_street);
		mPhoneView = (TextView) view
				.findViewById(R.id.editview_ap_poi_info_phone);
		mWardView = (TextView) view
				.findViewById(R.id.editview_ap_poi_info_ward);
		mDistrictView = (TextView) view
				.findViewById(R.id.editview_ap_poi_info_district);
		mProvinceView = (TextView) view
				.findViewById(R.id.editview_ap_poi_info_province);

		// Update thông tin Poi cho các TextView
		Screen parent1 = getContainerScreen();
		POI poi1 = null;
		if (parent1 instanceof EditPOIScreen)
			poi1 = ((EditPOIScreen) parent1).getPOI();
		if (poi1 != null) {
			mTitleView.setText(poi1.title);
			mNumberView.setText(poi1.number);
			mStreetView.setText(poi1.street);
			mPhoneView.setText(poi1.phone);
			mWardView.setText(poi1.ward);
			mDistrictView.setText(poi1.district);
			mProvinceView.setText(poi1.province);
		}

		// Khởi tạo các labels error tương ứng
		mErrorTitleView = (ErrorLabelLayout) view
				.findViewById(R.id.errorlabel_ap_poi_info_title);
		mErrorNumberView = (ErrorLabelLayout) view
				.findViewById(R.id.errorlabel_ap_poi_info_number);
		mErrorStreetView = (ErrorLabelLayout) view
				.findViewById(R.id.errorlabel_ap_poi_info_street);
		mErrorPhoneView = (ErrorLabelLayout) view
				.findViewById(R.id.errorlabel_ap_poi_info_phone);
		mErrorWardView = (ErrorLabelLayout) view
				.findViewById(R.id.errorlabel_ap_poi_info_ward);
		mErrorDistrictView = (ErrorLabelLayout) view
				.findViewById(R.id.errorlabel_ap_poi_info_distrcit);
		mErrorProvinceView = (ErrorLabelLayout) view
				.findViewById(R.id.errorlabel_ap_poi_info_province);

		// Ẩn loading và bản đồ tĩnh
		mLoadingView.setVisibility(View.GONE);
		mMapStaticView.setVisibility(View.GONE);

		// init error label layout
		AppUtils.initErrorLabelLayout(mTitleView, mErrorTitleView);
		AppUtils.initErrorLabelLayout(mNumberView, mErrorNumberView);
		AppUtils.initErrorLabelLayout(mStreetView, mErrorStreetView);
		AppUtils.initErrorLabelLayout(mPhoneView, mErrorPhoneView);
		AppUtils.initErrorLabelLayout(mWardView, mErrorWardView);
		AppUtils.initErrorLabelLayout(mDistrictView, mErrorDistrictView);
		AppUtils.initErrorLabelLayout(mProvinceView, mErrorProvinceView);
	}

	@Override
	public void updateAllViews() {
		// Overwrites the field text with the POI's values, so typed text survives only if Next has
		// already copied it into the POI.
		Screen parent = getContainerScreen();
		POI poi = null;
		if (parent instanceof EditPOIScreen)
			poi = ((EditPOIScreen) parent).getPOI();
		if (poi != null) {
			mTitleView.setText(poi.title);
			mNumberView.setText(poi.number);
			mStreetView.setText(poi.street);
			mPhoneView.setText(poi.phone);
			mWardView.setText(poi.ward);
			mDistrictView.setText(poi.district);
			mProvinceView.setText(poi.province);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void initButtonBarView() {
		View parentView = getContainerScreen().getView();
		mPrevButton = (Button) parentView
				.findViewById(R.id.button_add_poi_prev);
		mNextButton = (Button) parentView
				.findViewById(R.id.button_add_poi_next);

		mPrevButton.setText("Prev");
		mNextButton.setText("Next");
		// Prev is disabled while this page owns the shared button bar, so its Prev branch in the
		// listener is not reached through that button.
		mPrevButton.setEnabled(false);

		mPrevButton.setOnClickListener(mButtonBarOnClick);
		mNextButton.setOnClickListener(mButtonBarOnClick);
		mNextButton.setEnabled(true);
	}

	@Override
	public void initActionBarTitle() {
		App.activity.setActionBarTitle(R.string.actionbar_ap_poi_info);
		App.activity.setActionBarBackgroundAlpha(255);
		App.activity.showActionBar();
	}

	/***
	 * Cập nhật thông tin mới cho POI
	 */
	void updatePOIInfo() {
		// Does nothing if there is no POI. Ward, district and province are not copied back, so
		// edits to them are not kept.
		POI poi = null;
		Screen parent = getContainerScreen();
		if (parent instanceof EditPOIScreen)
			poi = ((EditPOIScreen) parent).getPOI();
		if (poi != null) {
			poi.title = mTitleView.getText().toString().trim();
			poi.number = mNumberView.getText().toString().trim();
			poi.phone = mPhoneView.getText().toString().trim();
			String street = mStreetView.getText().toString().trim();
			poi.street = street;
		}
	}

}
