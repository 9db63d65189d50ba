/*
 * Shows the address page of the add-POI flow: it fills title, number, street, phone, ward,
 * district and province fields from the POI held by the AddPOIScreen container and starts a static
 * map preview for it. On Next or Finish the title must be non-empty, and then title, number, phone
 * and street are copied back into that POI before the container changes page. Prev moves back
 * without saving anything.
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

public class APPOIInfoScreen extends PageScreen
{
	public static final String TAG = APPOIInfoScreen.class.getName();
	
	private TextView		mTitleView;
	private TextView		mNumberView;
	private TextView		mStreetView;
	private TextView		mPhoneView;
	private TextView		mWardView;
	private TextView		mDistrictView;
	private TextView		mProvinceView;
	
	private ErrorLabelLayout	mErrorTitleView;
	private ErrorLabelLayout	mErrorNumberView;
	private ErrorLabelLayout	mErrorStreetView;
	private ErrorLabelLayout	mErrorPhoneView;
	private ErrorLabelLayout	mErrorWardView;
	private ErrorLabelLayout	mErrorDistrictView;
	private ErrorLabelLayout	mErrorProvinceView;
	
	private MapStaticView	mMapStaticView;
	private View			mLoadingView;
	
	View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			final Screen containerScreen = getContainerScreen();
			
			App.activity.hideSoftKeyBoard();
			
			if (id == R.id.button_add_poi_prev)
			{
				if (containerScreen instanceof AddPOIScreen)
					((AddPOIScreen) containerScreen).prevPage();
			}
			else if (id == R.id.button_add_poi_next || id == R.id.button_add_poi_finish)
			{
				// Text is trimmed, so a title of only spaces counts as empty.
				String title	= mTitleView .getText().toString().trim();
				String number	= mNumberView.getText().toString().trim();
				String street	= mStreetView.getText().toString().trim();
				String phone	= mPhoneView .getText().toString().trim();
				
				if (title.isEmpty())
				{
					// The error appears on the title's label, and the return keeps the user on
					// this page with nothing saved.
					mErrorTitleView.setError(R.string.error_ap_poi_info_title);
					return;
				}
				
				if (number.isEmpty()) {}
				if (street.isEmpty()) {}
				if (phone.isEmpty()) {}
				
				updatePOIInfo();
				
				if (containerScreen instanceof AddPOIScreen) {
					if (id == R.id.button_add_poi_next)
						((AddPOIScreen) containerScreen).nextPage();
					else
					if (id == R.id.button_add_poi_finish){
						((AddPOIScreen) containerScreen).lastPage();
						// Finish goes to the last page and hides its own button; initButtonBarView
						// shows it again when this page's bar is set up.
						mFinishButton.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	
	
	/* ********************************************************************************
	 * 	 AP_POI_INFO_SCREEN IMPLEMENTATIONS
	 **********************************************************************************/
	
	public APPOIInfoScreen(Screen containerScreen) {
		super(containerScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ap_poi_info, container, false);
	}

	@Override
	public void initAllViews() {
		final View rootView = getView();
		
		// get UI views from fragment_*.xml
		mMapStaticView  = (MapStaticView) rootView.findViewById(R.id.mapstaticview_ap_poi_info_map);
		mLoadingView    =                 rootView.findViewById(R.id.progressbar_ap_poi_info_loading);

		mTitleView		= (TextView)rootView.findViewById(R.id.editview_ap_poi_info_title);
		mNumberView		= (TextView)rootView.findViewById(R.id.editview_ap_poi_info_number);
		mStreetView		= (TextView)rootView.findViewById(R.id.editview_ap_poi_info_street);
		mPhoneView		= (TextView)rootView.findViewById(R.id.editview_ap_poi_info_phone);
		mWardView		= (TextView)rootView.findViewById(R.id.editview_ap_poi_info_ward);
		mDistrictView	= (TextView)rootView.findViewById(R.id.editview_ap_poi_info_district);
		mProvinceView	= (TextView)rootView.findViewById(R.id.editview_ap_poi_info_province);

		mErrorTitleView		= (ErrorLabelLayout)rootView.findViewById(R.id.errorlabel_ap_poi_info_title);
		mErrorNumberView	= (ErrorLabelLayout)rootView.findViewById(R.id.errorlabel_ap_poi_info_number);
		mErrorStreetView	= (ErrorLabelLayout)rootView.findViewById(R.id.errorlabel_ap_poi_info_street);
		mErrorPhoneView		= (ErrorLabelLayout)rootView.findViewById(R.id.errorlabel_ap_poi_info_phone);
		mErrorWardView		= (ErrorLabelLayout)rootView.findViewById(R.id.errorlabel_ap_poi_info_ward);
		mErrorDistrictView	= (ErrorLabelLayout)rootView.findViewById(R.id.errorlabel_ap_poi_info_distrcit);
		mErrorProvinceView	= (ErrorLabelLayout)rootView.findViewById(R.id.errorlabel_ap_poi_info_province);
		
		// Show the loading view and hide the map
		mLoadingView.setVisibility(View.VISIBLE);
		mMapStaticView.setVisibility(View.GONE);
		
		// Each text view is paired with the error label that wraps it, the same labels the Next
		// and Finish check reports into.
		AppUtils.initErrorLabelLayout(mTitleView		, mErrorTitleView		);
		AppUtils.initErrorLabelLayout(mNumberView		, mErrorNumberView		);
		AppUtils.initErrorLabelLayout(mStreetView		, mErrorStreetView		);
		AppUtils.initErrorLabelLayout(mPhoneView		, mErrorPhoneView		);
		AppUtils.initErrorLabelLayout(mWardView			, mErrorWardView		);
		AppUtils.initErrorLabelLayout(mDistrictView		, mErrorDistrictView	);
		AppUtils.initErrorLabelLayout(mProvinceView		, mErrorProvinceView	);
	}

	@Override
	public void updateAllViews() {
		final Screen	containerScreen = getContainerScreen();
		
		POI poi = null;
		if (containerScreen instanceof AddPOIScreen)
			poi = ((AddPOIScreen)containerScreen).getNewPOI();
		
		// Without an AddPOIScreen container or with no POI, the fields and the map are left as
		// they were.
		if (poi != null)
		{
			mTitleView		.setText(poi.title		);
			mNumberView		.setText(poi.number		);
			mStreetView		.setText(poi.street		);
			mPhoneView		.setText(poi.phone		);
			mWardView		.setText(poi.ward		);
			mDistrictView	.setText(poi.district	);
			mProvinceView	.setText(poi.province	);
			
			// MapStaticShower is a singleton, so each update points it at this POI and at this
			// page's map and loading views before initialising and loading the map.
			MapStaticShower shower = MapStaticShower.getInstance();
			shower.setPOI(poi);
			shower.setView(mMapStaticView, mLoadingView);
			shower.initMapStaticView();
			shower.loadMapView();
		}
	}

	@Override
	public boolean onBackPressed() {
		return false; // onBackPressed not handle
	}

	@Override
	public void initButtonBarView() {
		// get APButtonBar view from parent screen, not in his screen
		final View rootView = getContainerScreen().getView();
		
		// The buttons live in the container's view, which the detail page also uses, so texts and
		// listeners are rebound here; all three are enabled and Finish made visible because a
		// Finish press on either page may have hidden it.
		mPrevButton	 = (Button) rootView.findViewById(R.id.button_add_poi_prev);
		mNextButton	 = (Button) rootView.findViewById(R.id.button_add_poi_next);
		mFinishButton= (Button) rootView.findViewById(R.id.button_add_poi_finish);
		
		// Set CaptionText
		mPrevButton	 .setText("Prev");
		mNextButton	 .setText("Next");
		mFinishButton.setText("Finish");
		
		// Set events
		mPrevButton	 .setOnClickListener(mButtonBarOnClick);
		mNextButton	 .setOnClickListener(mButtonBarOnClick);
		mFinishButton.setOnClickListener(mButtonBarOnClick);
		
		mPrevButton.setEnabled(true);
		mNextButton.setEnabled(true);
		
		mFinishButton.setEnabled(true);
		mFinishButton.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void initActionBarTitle() {
		App.activity.setActionBarTitle(R.string.actionbar_ap_poi_info);
		App.activity.setActionBarBackgroundAlpha(255);
		App.activity.showActionBar();
	}
	
	// Update resultPOI
	void updatePOIInfo(){
		POI poi = null;
		final Screen containerScreen = getContainerScreen();
		if (containerScreen instanceof AddPOIScreen)
			poi = ((AddPOIScreen)containerScreen).getNewPOI();
		// Only title, number, phone and street are written back; ward, district and province are
		// shown from the POI but not copied from their fields.
		if(poi != null){
			poi.title	 = mTitleView  .getText().toString().trim();
			poi.number	 = mNumberView .getText().toString().trim();
			poi.phone	 = mPhoneView  .getText().toString().trim();
			poi.street	 = mStreetView .getText().toString().trim();
		}
	}
}
