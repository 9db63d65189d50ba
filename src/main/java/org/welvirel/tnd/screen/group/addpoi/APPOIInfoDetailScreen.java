/*
 * Builds the detail page of the add-POI flow: it fetches a property template for the selected
 * category on a background task, renders an input for each shown property, and writes what the
 * user entered back into the POI's property objects. updateAllViews decides whether to reload the
 * template or rebuild from the POI already held by the AddPOIScreen container, and POITemplateTask
 * attaches the template's properties to that POI before calling updateDetailInfoView. The
 * Open/Close and MaxPrice/MinPrice pairs go into tagged groups from createGroupInfoView, and other
 * properties become standalone edit fields tagged with their Property. updatePOIInfoDetail reads
 * those tags back on Next or Finish, while TimePickerFragment writes time values straight into the
 * property.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TBThickTreeX;
import com.elnotra.core.ds.utils.TIteratorX;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.poi.VBDPOIProvider;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.utils.AnimUtils;
import org.welvirel.tnd.utils.ThemeUtil;
import org.welvirel.tnd.view.FloatingHintEditText;

public class APPOIInfoDetailScreen extends PageScreen
{
	public static final String TAG = APPOIInfoDetailScreen.class.getName();
	
	/**
	 * Shared by the prev, next and finish buttons of the container's button bar. Next and Finish
	 * copy field values into the properties; Prev leaves them as last written.
	 */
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
			else if(id == R.id.button_add_poi_next)
			{
				// Saving before nextPage puts the entered values into the POI's properties before
				// another page can read them.
				updatePOIInfoDetail();
				if (containerScreen instanceof AddPOIScreen)
					((AddPOIScreen) containerScreen).nextPage();
			}
			else
			{
				updatePOIInfoDetail();
				if (containerScreen instanceof AddPOIScreen) {
					((AddPOIScreen) containerScreen).lastPage();
					// Finish jumps to the last page, so its button is hidden there;
					// initButtonBarView makes it visible again when this page's bar is set up.
					mFinishButton.setVisibility(View.GONE);
				}
			}
		}
	};

	ViewGroup mContentView;
	View mLoadingView;

	POITemplateTask mTask;
	/**
	 * Holds the POI last passed to updateDetailInfoView, which is the container's new POI rather
	 * than the fetched template, or null when that was null.
	 */
	POI mPOITemplate = null;
	
	/**
	 * Category code the views were last built for; it is -1 before any load, so a first call with
	 * any other category code starts a load.
	 */
	int mCategorySelected = -1;
	/**
	 * Out-parameter reused by both iterator loops: each it.next call writes the current property
	 * into it, and the loop reads it back with get().
	 */
	Ref<POI.Property> mRefProperty = new Ref<POI.Property>();
	

	/* ********************************************************************************
	 * 	 AP_POI_INFO_DETAIL_SCREEN IMPLEMENTATIONS
	 **********************************************************************************/
	
	public APPOIInfoDetailScreen(Screen containerScreen) {
		super(containerScreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ap_poi_info_detail, container, false);
	}

	@Override
	public void initButtonBarView() {
		// get APButtonBar view from parent screen, not in his screen
		View rootView = getContainerScreen().getView();
		// The buttons live in the container's view, which the other pages also use, so this page
		// rebinds their text, listeners and visibility when its bar is set up.
		mPrevButton	= (Button) rootView.findViewById(R.id.button_add_poi_prev);
		mNextButton	= (Button) rootView.findViewById(R.id.button_add_poi_next);
		mFinishButton= (Button) rootView.findViewById(R.id.button_add_poi_finish);
		
		// Set CaptionText
		mPrevButton	.setText("Prev");
		mNextButton	.setText("Next");
		mFinishButton.setText("Finish");
		
		// Set events
		mPrevButton	. setEnabled(true);
		mPrevButton	. setOnClickListener(mButtonBarOnClick);
		mNextButton	. setOnClickListener(mButtonBarOnClick);
		mFinishButton. setOnClickListener(mButtonBarOnClick);
		
		mFinishButton.setVisibility(View.VISIBLE);
	}
	
	// Update resultPOI
	void updatePOIInfoDetail(){
		// Only direct children of mContentView are inspected: a String tag GROUP_VIEW marks a
		// group from createGroupInfoView holding one or two fields, and a Property tag marks a
		// standalone edit field; children with any other tag or none are skipped.
		int childCounts = mContentView.getChildCount();
		
		for(int i = 0; i < childCounts; i++){
			View vChild = mContentView.getChildAt(i);
			if(vChild != null){
				Object oType = vChild.getTag();
				if(oType != null){
					if(oType instanceof String){
						if(((String) oType).equalsIgnoreCase("GROUP_VIEW")){
							ViewGroup vg = (ViewGroup)vChild;
								TextView tv1 = (TextView)vg.getChildAt(0);
								POI.Property prop1 = (POI.Property)tv1.getTag();
								// Type 5 properties are shown as time buttons whose text is the
								// caption plus the picked time, so their value is left to
								// TimePickerFragment.onTimeSet instead of being overwritten with
								// the button text.
								if(prop1.type != 5){
									prop1.value = tv1.getText().toString();
								}
								// A group holds a single field when only one of its two names
								// exists in the property tree.
								if(vg.getChildCount() > 1){
									TextView tv2 = (TextView)vg.getChildAt(1);
									POI.Property prop = (POI.Property)tv2.getTag();
									if(prop.type != 5){
										prop.value = tv2.getText().toString();
									}
								}
						}
					}else 
						if(oType instanceof POI.Property){	
							POI.Property prop = (POI.Property)oType;
							// An empty field stores an empty string, not null.
							prop.value = ((TextView)vChild).getText().toString();
							Log.d(new StringBuilder(TAG).append(" - onAddPoiClick").toString(), prop.toString());
							
					}
				}
			}
		}
	}
	
	@Override
	public void initActionBarTitle() {
		App.activity.setActionBarTitle(R.string.actionbar_ap_poi_info_detail);
		App.activity.setActionBarBackgroundAlpha(255);
		App.activity.showActionBar();
	}

	@Override
	public void initAllViews() {
		View rootView = getView();
		
		// get UI views from fragment_*.xml
		mLoadingView = rootView.findViewById(R.id.view_ap_poi_info_detail_loading);
		mContentView = (ViewGroup) rootView.findViewById(R.id.view_ap_poi_info_detail_content);
		
		mLoadingView.setVisibility(View.GONE);
		mContentView.setVisibility(View.GONE);
	}

	@Override
	public void updateAllViews() {
		final Screen containerScreen = getContainerScreen();
		
		if(containerScreen instanceof AddPOIScreen)
		{
			
			// Next stays disabled until the fields are built, so the page cannot be left before
			// the template arrives and updatePOIInfoDetail has nothing to read.
			mNextButton.setEnabled(false);
			if(mTask != null){
				// Cancelling an AsyncTask keeps its onPostExecute from running, so a slower
				// earlier request cannot rebuild the views after a newer one.
				mTask.cancel(true);
				mTask = null;
			}
			
			final int categorySelected = ((AddPOIScreen) containerScreen).getCategoryCode();
			final POI poi = ((AddPOIScreen) containerScreen).getNewPOI();
			
			// Reload when the category changed since the last build or the POI has no properties
			// yet; for example switching from category 3 to 7 fetches again, while returning to
			// this page on category 7 with properties set rebuilds from the stored values.
			if(categorySelected != mCategorySelected || poi.properties == null)
			{
				mCategorySelected = categorySelected;
				mTask = new POITemplateTask();
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCategorySelected);
			} 
			else
			{
				updateDetailInfoView(poi);
				
				mLoadingView.setVisibility(View.GONE);
				mContentView.setVisibility(View.VISIBLE);
				
				mNextButton.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		// do something, else return FALSE to pass it to parent screen
		return false; // onBackPressed not handle
	}
	
	private void updateDetailInfoView(POI poiTemplate) 
	{
		mPOITemplate = poiTemplate;
		// Views are always rebuilt from scratch, so field text survives only through the values
		// updatePOIInfoDetail stored in the properties.
		mContentView.removeAllViews();
		
		// A null POI or a null property tree leaves the page empty and shows a toast instead.
		if (poiTemplate == null)
		{
			App.activity.showToastOnUiThread("Khong co thong tin chi tiet");
			return;
		}
		
		TBThickTreeX<Integer, POI.Property> properties = poiTemplate.properties;
		if(properties == null) 
		{
			App.activity.showToastOnUiThread("Khong co thong tin chi tiet");
			return;
		}

		// View time OPen - Close 
		ViewGroup group = createGroupInfoView(properties, "Open", "Close");
		if (group.getChildCount() > 0)
			mContentView.addView(group);
		
		// View price min - max
		group = createGroupInfoView(properties, "MaxPrice", "MinPrice");
		if (group.getChildCount() > 0)
			mContentView.addView(group);
		
		// setHeadPosition places the fresh iterator at the first entry; the key returned by next
		// is used as the property type that picks the input kind.
		TIteratorX<Integer, POI.Property> it = properties.createIterator();
		Ref<POI.Property> refProperty = mRefProperty;
		properties.setHeadPosition(it);
		while (it.hasNext()) {
			int type = it.next(refProperty);
			POI.Property property = refProperty.get();
			
			if (property.name.equalsIgnoreCase("MaxPrice")) continue;   // no show
			if (property.name.equalsIgnoreCase("MinPrice")) continue;	// no show
			if (property.name.equalsIgnoreCase("Open"    )) continue;   // no show
			if (property.name.equalsIgnoreCase("Close"    )) continue;  // no show
			if (property.name.equalsIgnoreCase("Guid"    )) continue;   // no show
			if (type ==1 ) continue;											// no show
			
			// create InputView
			View v = null;
			// Types 2 and 4 get numeric keyboards, 4 also allowing a sign; 3, 6 and 8 get text
			// input; 7 keeps the edit field's default input type; any other type, 5 included,
			// produces no view here.
			switch (type) 
			{
			case 2:
				FloatingHintEditText editText = new FloatingHintEditText(getActivity());
				editText.setHint(property.displayName);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				v = editText;
				break;
				
			case 4:
				editText = new FloatingHintEditText(getActivity());
				editText.setHint(property.displayName);
				editText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_CLASS_NUMBER);
				v = editText;
				break;
	
			case 8:
			case 6:
			case 3:
				editText = new FloatingHintEditText(getActivity());
				editText.setHint(property.displayName);
				editText.setInputType(InputType.TYPE_CLASS_TEXT);
				v = editText;
				break;
	
			case 7:
				editText = new FloatingHintEditText(getActivity());
				editText.setHint(property.displayName);
				v = editText;
				break;
				
			default:
				break;
			}
	
			if (v != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				int margin = (int) App.res.getDimension(R.dimen.margin_size);
				lp.setMargins(margin, 0, margin, 0);
				v.setPadding(margin, margin, margin, margin);
				v.setLayoutParams(lp);
				// The Property tag is how updatePOIInfoDetail finds where to write this field's
				// text.
				v.setTag(property);
				// dpToPx(context, 48)
				v.setMinimumHeight(ThemeUtil.dpToPx(getActivity(),  48));
				v.setBackgroundResource(R.drawable.vbd_edit_1);
				((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				((EditText)v).setImeOptions(EditorInfo.IME_ACTION_NEXT);
				// Prefilling with the stored value makes text entered earlier reappear after a
				// rebuild.
				if(property.value != null && !property.value.isEmpty() && ((EditText)v).getText().toString().isEmpty())
					((EditText)v).setText(property.value);
				mContentView.addView(v);
			}
		}
	}
	
	/**
	 * Scans the whole property tree for the two names and builds a vertical group with at most two
	 * fields, in tree order rather than argument order. The count check comes after next(), so the
	 * loop stops on the entry after the second match without using it. Type 5 becomes a button
	 * that opens a time picker, and everything else becomes a numeric edit field. The group is
	 * returned even when empty, and callers add it only if it has children.
	 */
	private ViewGroup createGroupInfoView(TBThickTreeX<Integer, POI.Property> properties, String beginName, String endName) {
		
		LinearLayout group = new LinearLayout(getActivity());
		group.setOrientation(LinearLayout.VERTICAL);
		
		TIteratorX<Integer, POI.Property> it = properties.createIterator();
		Ref<POI.Property> refProperty = mRefProperty;
		properties.setHeadPosition(it);
		
		int count = 0;
		while (it.hasNext()) {
			it.next(refProperty);
			POI.Property property = refProperty.get();
			if(count == 2) break;
			if (!property.name.equalsIgnoreCase(beginName) && !property.name.equalsIgnoreCase(endName)) continue;
			count++;
			
			// And view
			View v = null;
			if(property.type == 5){
				Button button = new Button(getActivity());
				button.setTag(property);
				button.setBackgroundResource(R.drawable.border_layout);
				// A stored value is appended in brackets through POI.convertToOpenCloseTime, close
				// to the caption-plus-time text that onTimeSet writes.
				button.setText(property.displayName);
				button.setTextColor(App.res.getColorStateList(R.color.vbd_textview));
				
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragment newFragment = new TimePickerFragment(v);
						newFragment.show(getFragmentManager(), "timePicker");
					}
				});
				// Check Empty
				if(property.value != null && !property.value.isEmpty() && button.getText().toString().equals(property.displayName))
					button.setText(property.displayName + "(" + POI.convertToOpenCloseTime(property.value)+ ")");
				v = button;
				v.setBackgroundResource(R.drawable.vbd_button);
			}
			else{
				FloatingHintEditText editText = new FloatingHintEditText(getActivity());
				editText.setTag(property);
				editText.setHint(property.displayName);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				if(property.value != null && !property.value.isEmpty() && editText.getText().toString().isEmpty())
					editText.setText(property.value);
				v = editText;
				v.setMinimumHeight(ThemeUtil.dpToPx(getActivity(),  48));
				v.setBackgroundResource(R.drawable.vbd_edit_1);
				((EditText)v).setImeOptions(EditorInfo.IME_ACTION_NEXT);
				
			}
			
			
			int margin = (int) App.res.getDimension(R.dimen.margin_size);
			
			LinearLayout.LayoutParams lp = null;
			if (v instanceof Button) {
				// Buttons get zero height with weight 1 so the vertical layout shares leftover
				// height between them; edit fields wrap their content.
				lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
				lp.weight = 1.0f;
			} else
				if (v instanceof EditText) {
					lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			
	
			lp.setMargins(margin, 0, margin, 0);
			v.setPadding(margin, margin, margin, margin);
			v.setLayoutParams(lp);
			
		
			group.addView(v);
			
			// The GROUP_VIEW tag is set only once a field has been added, so an empty group never
			// carries the tag updatePOIInfoDetail looks for.
			group.setTag("GROUP_VIEW");
			group.setBackgroundResource(R.drawable.vbd_group_view);
		}
		
		if (group.getChildCount() > 0) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			int margin = (int) App.res.getDimension(R.dimen.margin_size);
			lp.setMargins(margin, margin, margin, margin);
			group.setLayoutParams(lp);
		}
		
		return group;
	}
	
	
	/**
	 * Fetches the category template off the UI thread from the VBDPOIProvider singleton, taking
	 * the category code as its only parameter; the pre and post steps run on the UI thread and
	 * toggle the loading view and the Next button.
	 */
	class POITemplateTask extends AsyncTask<Object, Void, POI> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingView.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
			mNextButton.setEnabled(false);
		}

		@Override
		protected POI doInBackground(Object... params) {
			int categoryCode = (Integer) params[0];
			VBDPOIProvider provider = VBDPOIProvider.getInstance();
			return provider.getPOITemplate(categoryCode);
		}

		@Override
		protected void onPostExecute(POI poiTemplate) {
			super.onPostExecute(poiTemplate);

			final Screen containerScreen = getContainerScreen();
			if (containerScreen instanceof AddPOIScreen) {
				POI poi = ((AddPOIScreen)containerScreen).getNewPOI();
				// The template's properties are attached only when the POI has none, so values
				// already entered are kept, and the views are then built from the POI, not the
				// template; a null template with no properties ends in the toast in
				// updateDetailInfoView.
				if (poi.properties == null && poiTemplate != null)
					poi.properties = poiTemplate.properties;
				updateDetailInfoView(poi);
			}
			
			// Animate: fade out loading & fade in result info
			AnimUtils.fadeOutAndFadeIn(mLoadingView, mContentView);
			mNextButton.setEnabled(true);
		}
	}
	
	
	// Time Picker
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		private View mViewDisplay;
		private POI.Property mProperty;
		/**
		 * The given view must carry its POI.Property as tag; onTimeSet later writes both that
		 * view's text and the property's value.
		 */
		public TimePickerFragment(View viewDisplay){
			mViewDisplay = viewDisplay;
			mProperty = (POI.Property) mViewDisplay.getTag();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Default to 08:00 for Open, 17:00 for Close, otherwise the current time
			final Calendar c = Calendar.getInstance();
			int hour		 = 0;
			int minute		 = 0;
			
			if(mProperty.name.equalsIgnoreCase("Open")){
				 hour = 8;
				 minute = 0;
			} else 
			if(mProperty.name.equalsIgnoreCase("Close")){
				 hour = 17;
				 minute = 0;
			} else
			{
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			}
			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Pads hour and minute to two digits, so picking 9:05 sets the text to the caption
			// followed by (09:05).
			String hourString = null, minuteString = null;
			if (hourOfDay < 10)
				hourString = "0" + hourOfDay;
			else
				hourString = new StringBuilder().append(hourOfDay).toString();

			if (minute < 10)
				minuteString = "0" + minute;
			else
				minuteString = new StringBuilder().append(minute).toString();

			
			((TextView)mViewDisplay).setText(new StringBuilder().append(mProperty.displayName).append(" (").append(hourString).append(":").append(minuteString).append(")").toString());
			
			
			// The stored value is today's date with the picked hour and minute; seconds and
			// milliseconds keep the current time's values.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			
			long time = cal.getTimeInMillis(); 
			mProperty.value = convertToJsonDate(time);
		}
		
		private String convertToJsonDate(long time){
			// Pattern Z yields the zone offset as sign plus four digits, so a time t in a zone at
			// offset +0700 becomes /Date(t+0700)/.
			SimpleDateFormat formatter = new SimpleDateFormat("Z");
			String tz = formatter.format(time); 
			String jsonDate = "/Date(" + time + tz + ")/";
			return jsonDate;
		}
	}
}
