/*
 * Builds the detail-entry page of the POI edit flow. On update it rebuilds its content container
 * from the POI held by the parent EditPOIScreen. The Open/Close and MaxPrice/MinPrice properties
 * go into grouped boxes, and each other supported property gets one edit field; every view carries
 * its POI.Property as a tag. Time properties (type 5) appear as buttons that open
 * TimePickerFragment, which writes the picked time straight into the property. When Next is
 * pressed, updatePOIInfoDetail walks the container's children and copies their text back into the
 * tagged properties before the parent moves on.
 */
package org.welvirel.tnd.screen.group.addpoi;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.group.PageScreen;
import org.welvirel.tnd.view.FloatingHintEditText;

/**
 * Trang nhập thông tin chi tiết của POI
 * 
 */
public class EPPOIInfoDetailScreen extends PageScreen {

	public static final String TAG = EPPOIInfoDetailScreen.class.getName();

	/**
	 * Rebuilt on each updateAllViews. Its direct children are either group layouts tagged
	 * "GROUP_VIEW" or edit views tagged with their property, which is the layout
	 * updatePOIInfoDetail expects.
	 */
	ViewGroup mContentView;
	View mLoadingView;
	int mCategorySelected = -1;
	/**
	 * Reusable out-parameter that iterator.next fills with the current property. It is shared by
	 * updateDetailInfoView and createGroupInfoView, which run one after the other.
	 */
	Ref<POI.Property> mRefProperty = new Ref<POI.Property>();

	/**
	 * Time picker bound to one button. The property is read from the button's tag, so the tag must
	 * be set before the fragment is built, as createGroupInfoView does. The result goes both to
	 * the button label and to property.value.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		private View mViewDisplay;
		private POI.Property mProperty;

		public TimePickerFragment(View viewDisplay) {
			mViewDisplay = viewDisplay;
			// Throws ClassCastException if the view's tag is not a POI.Property.
			mProperty = (POI.Property) mViewDisplay.getTag();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Open defaults to 8:00, Close to 17:00, other properties to the current time
			final Calendar c = Calendar.getInstance();
			int hour = 0;
			int minute = 0;
			if (mProperty.name.equalsIgnoreCase("Open")) {
				hour = 8;
				minute = 0;
			} else if (mProperty.name.equalsIgnoreCase("Close")) {
				hour = 17;
				minute = 0;
			} else {
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			}

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String hourStr = "";
			String minuteStr = "";
			if (hourOfDay < 10)
				hourStr = "0" + hourOfDay;
			else
				hourStr = hourOfDay + "";
			if (minute < 10)
				minuteStr = "0" + minute;
			else
				minuteStr = minute + "";
			((TextView) mViewDisplay).setText(mProperty.displayName + " (" + hourStr + ":" + minuteStr + ")");

			// Only hour and minute are replaced, so the stored millis keep today's date and the
			// current seconds and milliseconds.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);

			long time = cal.getTimeInMillis();
			// Stored as /Date(<millis><zone offset>)/, e.g. /Date(1158151400+0300)/
			String jsonDate = convertToJsonDate(time);

			// Because the value is stored here, updatePOIInfoDetail leaves type 5 properties alone
			// instead of reading the button's label text.
			mProperty.value = jsonDate;
		}

		/**
		 * Pattern "Z" formats the default time zone's offset as sign plus four digits, and it is
		 * appended right after the millis with no separator.
		 */
		private String convertToJsonDate(long time) {
			SimpleDateFormat sdf = new SimpleDateFormat("Z");
			String tz = sdf.format(time);
			String jsonDate = "/Date(" + time + tz + ")/";
			return jsonDate;
		}
	}

	// OnClickListener
	View.OnClickListener mButtonBarOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			Screen parentScreen = getContainerScreen();
			App.activity.hideSoftKeyBoard();
			if (id == R.id.button_add_poi_prev) {
				// Navigation happens only when the parent is an EditPOIScreen; otherwise the click
				// does nothing more.
				if (parentScreen instanceof EditPOIScreen)
					((EditPOIScreen) parentScreen).prevPage();
			} else if (id == R.id.button_add_poi_next) {
				updatePOIInfoDetail();
				if (parentScreen instanceof EditPOIScreen)
					((EditPOIScreen) parentScreen).nextPage();
			}
		}
	};

	public EPPOIInfoDetailScreen(Screen parent) {
		super(parent);
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
			android.os.Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ap_poi_info_detail, container, false);
	}

	@Override
	public void initButtonBarView() {
		// The buttons live in the parent's view and are shared by the pages, so setting the
		// listener here replaces the one the previous page installed.
		View parentView = getContainerScreen().getView();
		mPrevButton = (Button) parentView.findViewById(R.id.button_add_poi_prev);
		mNextButton = (Button) parentView.findViewById(R.id.button_add_poi_next);

		mPrevButton.setText("Prev");
		mNextButton.setText("Next");
		mPrevButton.setEnabled(true);

		mPrevButton.setOnClickListener(mButtonBarOnClick);
		mNextButton.setOnClickListener(mButtonBarOnClick);
	}

	/****
	 * Cập nhật giá trị các thuộc tính của POI từ các view đã nhập.
	 * 
	 */
	void updatePOIInfoDetail() {
		View view = null;
		// Children whose tag is null are skipped, as are String tags other than "GROUP_VIEW".
		int childCounts = mContentView.getChildCount();
		// Gan View and POI voi nhau de ban khi can thi lay
		for (int i = 0; i < childCounts; i++) {
			view = mContentView.getChildAt(i);
			if (view == null) {
				continue;
			}
			Object obj = view.getTag();
			if (obj == null) {
				continue;
			}
			if (obj instanceof String) {
				String strTag = (String) obj;
				if (strTag.equalsIgnoreCase("GROUP_VIEW")) {
					TextView tView;
					// A group holds one or two children, at positions 0 and 1, each tagged
					// with its property.
					ViewGroup vGroup = (ViewGroup) view;
					// 2 lan cho View cho mot property
					tView = (TextView) vGroup.getChildAt(0);
					// Child 0 always exists, because createGroupInfoView only returns groups that
					// have children and the caller only adds those.
					POI.Property property = (POI.Property) tView.getTag();
					// time values are set by the time picker
					if (property.type != 5)
						property.value = tView.getText().toString();

					if (vGroup.getChildCount() > 1) {
						tView = (TextView) vGroup.getChildAt(1);
						property = (POI.Property) tView.getTag();
						if (property.type != 5)
							property.value = tView.getText().toString();
					}
				}
				continue;
			}

			// Every text is copied as it stands, so a field left blank sets the value to an empty
			// string.
			if (obj instanceof POI.Property) {
				POI.Property property = (POI.Property) obj;
				property.value = ((TextView) view).getText().toString();
				Log.d(TAG + " - " + "onAddPoiClick", property.toString());
				continue;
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
		View view = this.getView();
		// Both views stay hidden until updateAllViews shows the content.
		mLoadingView = view.findViewById(R.id.view_ap_poi_info_detail_loading);
		mContentView = (ViewGroup) view.findViewById(R.id.view_ap_poi_info_detail_content);

		mLoadingView.setVisibility(View.GONE);
		mContentView.setVisibility(View.GONE);
	}

	@Override
	public void updateAllViews() {
		Screen parent = getContainerScreen();
		// If the parent is not an EditPOIScreen, nothing is built and the content stays hidden.
		if (parent instanceof EditPOIScreen) {
			// Next is disabled while the fields are rebuilt and enabled again afterwards.
			mNextButton.setEnabled(false);
			POI poi = ((EditPOIScreen) parent).getPOI();
			updateDetailInfoView(poi);
			mLoadingView.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);

			mNextButton.setEnabled(true);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	private void updateDetailInfoView(POI poiTemplate) {
		// The container is cleared first, so a missing POI or property tree leaves the page empty
		// and shows only the toast.
		mContentView.removeAllViews();
		if (poiTemplate == null) {
			App.activity.showToastOnUiThread("Khong co thong tin chi tiet");
			return;
		}
		TBThickTreeX<Integer, POI.Property> properties = poiTemplate.properties;
		if (properties == null) {
			App.activity.showToastOnUiThread("Khong co thong tin chi tiet");
			return;
		}

		// Tao Group time open, low price
		ViewGroup viewGroup = createGroupInfoView(properties, "Open", "Close");
		if (viewGroup.getChildCount() > 0)
			mContentView.addView(viewGroup);
		viewGroup = createGroupInfoView(properties, "MaxPrice", "MinPrice");
		if (viewGroup.getChildCount() > 0)
			mContentView.addView(viewGroup);

		// Tao View cho cac thuoc tinh con lai
		int height = (int) this.getResources().getDimension(R.dimen.size_height_edit);
		// The iterator starts at the head. The value returned by next is used as the property type
		// in the switch below.
		TIteratorX<Integer, POI.Property> iterator = properties.createIterator();
		properties.setHeadPosition(iterator);
		while (iterator.hasNext()) {
			int type = iterator.next(mRefProperty);
			POI.Property property = mRefProperty.get();
			// These names are already shown in the groups or are not shown at all, so they get no
			// separate field.
			if (property.name.equalsIgnoreCase("MaxPrice") || property.name.equalsIgnoreCase("MinPrice")
					|| property.name.equalsIgnoreCase("Open") || property.name.equalsIgnoreCase("Close")
					|| property.name.equalsIgnoreCase("Guid")) {
				continue;
			}
			View view = null;
			// Type 2 gives an unsigned number field, 3, 6 and 8 give a text field, 4 a signed
			// number field, and 7 a field with the default input type. Other types, including 5,
			// get no view here.
			switch (type) {
			case 2:
				FloatingHintEditText editNumberView = new FloatingHintEditText(getActivity());
				editNumberView.setHint(property.displayName);
				editNumberView.setInputType(InputType.TYPE_CLASS_NUMBER);
				view = editNumberView;
				break;
			case 3:
			case 6:
			case 8:
				FloatingHintEditText editTextView = new FloatingHintEditText(getActivity());
				editTextView.setHint(property.displayName);
				editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
				view = editTextView;
				break;
			case 4:
				FloatingHintEditText editTextMoneyView = new FloatingHintEditText(getActivity());
				editTextMoneyView.setHint(property.displayName);
				editTextMoneyView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				view = editTextMoneyView;
				break;
			case 7:
				FloatingHintEditText editHintView = new FloatingHintEditText(getActivity());
				editHintView.setHint(property.displayName);
				view = editHintView;
				break;
			default:
				continue;
			}
			if (view != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						height);
				int margin = (int) (App.res.getDimension(R.dimen.margin_size));
				lp.setMargins(margin, margin, margin, margin);
				view.setLayoutParams(lp);
				// The property tag is what lets updatePOIInfoDetail match this field back to its
				// property.
				view.setTag(property);
				view.setBackgroundResource(R.drawable.vbd_edit);
				if (view instanceof EditText) {
					((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					((EditText) view).setImeOptions(EditorInfo.IME_ACTION_NEXT);
				}
				// Pre-fills only a non-empty stored value. The cast assumes FloatingHintEditText
				// is an EditText.
				if ((property.value != null && !property.value.isEmpty())
						&& ((EditText) view).getText().toString().isEmpty())
					((EditText) view).setText(property.value);
				mContentView.addView(view);
			}
		}// while

	}

	/**
	 * Scans the whole property tree for the two named properties (compared ignoring case) and
	 * stacks their views vertically in one layout. If neither is found, the layout comes back
	 * empty and untagged, and the caller drops it.
	 */
	private ViewGroup createGroupInfoView(TBThickTreeX<Integer, POI.Property> properties, String strBegin,
			String strEnd) {
		// Create Group time open, low price
		int nCount = 0;
		View view = null;
		LinearLayout layoutHoz = new LinearLayout(getActivity());
		layoutHoz.setOrientation(LinearLayout.VERTICAL);
		// Set gia tri time open, close, low price, max price
		TIteratorX<Integer, POI.Property> iterator = properties.createIterator();
		properties.setHeadPosition(iterator);
		while (iterator.hasNext()) {
			iterator.next(mRefProperty);
			POI.Property property = mRefProperty.get();
			// The count check runs after next, so the loop stops on the item after the second
			// match. If a name appears more than once, only the first two matches overall are
			// used.
			if (nCount == 2) {
				break;
			}
			if (!(property.name.equalsIgnoreCase(strBegin) || property.name.equalsIgnoreCase(strEnd))) {
				continue;
			}
			nCount++;
			// A type 5 property becomes a button that opens the time picker; any other type
			// becomes a numeric edit field.
			if (property.type == 5) {
				Button button = new Button(getActivity());
				button.setTag(property);
				button.setBackgroundResource(R.drawable.border_layout);
				button.setText(property.displayName);
				button.setTextColor(App.res.getColorStateList(R.color.vbd_textview));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragment newFragment = new TimePickerFragment(v);
						newFragment.show(getFragmentManager(), "timePicker");
					}
				});

				if (property.value != null && !property.value.isEmpty()) {
					// The stored value is shown through POI.convertToOpenCloseTime, with no space
					// before the parenthesis, unlike the label set in onTimeSet.
					if (button.getText().toString().equals(property.displayName)) // chua
																					// thay
																					// doi
						button.setText(property.displayName + "(" + POI.convertToOpenCloseTime(property.value) + ")");
				}

				view = button;
				view.setBackgroundResource(R.drawable.vbd_button);
			} else {
				FloatingHintEditText editNumberView = new FloatingHintEditText(getActivity());
				editNumberView.setTag(property);
				editNumberView.setHint(property.displayName);
				editNumberView.setInputType(InputType.TYPE_CLASS_NUMBER);

				if (property.value != null && !property.value.isEmpty()) {
					if (editNumberView.getText().toString().isEmpty()) // chua
																		// thay
																		// doi
						editNumberView.setText(property.value);
				}

				view = editNumberView;
				view.setBackgroundResource(R.drawable.vbd_edit);
				((EditText) view).setImeOptions(EditorInfo.IME_ACTION_NEXT);
			}
			int margin = (int) (App.res.getDimension(R.dimen.margin_size));
			int height = ((int) App.res.getDimension(R.dimen.size_height_edit));
			LinearLayout.LayoutParams lp = null;
			if (view instanceof Button) {
				// Buttons get zero height with weight 1, while edit fields get the fixed edit
				// height.
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
				lp.weight = 1;
			} else if (view instanceof EditText) {
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			lp.setMargins(margin, margin, margin, margin);
			view.setLayoutParams(lp);

			layoutHoz.addView(view);
			// The tag is set only once a child has been added, which is how updatePOIInfoDetail
			// recognizes the group.
			layoutHoz.setTag("GROUP_VIEW");
			layoutHoz.setBackgroundResource(R.drawable.vbd_group_view);
		}

		if (layoutHoz.getChildCount() > 0) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) (App.res.getDimension(R.dimen.margin_size));
			lp.setMargins(margin, margin, margin, margin);
			layoutHoz.setLayoutParams(lp);
		}
		return layoutHoz;
	}
}
