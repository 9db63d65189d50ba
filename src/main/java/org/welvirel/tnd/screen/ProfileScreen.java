/*
 * Shows a user's profile from a UserInfo, lets fields be edited in place, and saves edits or
 * changes the password through HTTP POSTs run as AsyncTasks. setUserInfo must be called before
 * initAllViews; with no UserInfo the views stay empty and no edit listeners are wired. Edits only
 * change the displayed TextViews, and isInfoChanged compares those views against mUserInfo. On
 * back press, unsaved changes bring up a save dialog whose save button starts UpdateUserTask; on
 * success that task copies the view values back into mUserInfo. switchView swaps the info panel
 * for the password panel, whose confirm action runs ChangePasswordTask.
 */
package org.welvirel.tnd.screen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.poi.POI;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.view.ErrorLabelLayout;

public class ProfileScreen extends Screen {
	
	public static final String TAG = ProfileScreen.class.getName();

	/**
	 * Holds the last saved values. It is read by every field in initAllViews and compared with the
	 * views in isInfoChanged.
	 */
	private UserInfo mUserInfo;

	// avatar
	protected ImageView mAvatarView;
	protected ImageView mBackgroundView;

	// data
	protected TextView mUsernameView;
	protected TextView mFullnameView;
	protected TextView mEmailView;
	protected TextView mBirthdayView;
	/**
	 * Stays empty until a date is picked in DatePickerFragment, so UpdateUserTask sends a Birthday
	 * only when the user chose one on this screen.
	 */
	private String mBirthDayJsonDate = "";
	protected TextView mGenderTextView;
	protected ImageView mGenderImgView;
	protected RadioGroup mGenderRadioButtonGroup;
	protected TextView mJobView;
	protected TextView mPhoneView;
	private TextView mLivingPlace;
	private TextView mWorkPlace;
	// the home and work places as saved; the address screen puts a pick on the user
	private POI mHomeLocation, mWorkLocation;

	// drawable
	Drawable mActionBarBackgroundDrawable;
	// dialog
	AlertDialog mSaveDlg;

	// change password view
	protected Button mChangePasswordButton;
	protected Button mConfirmChangePasswordButton;
	protected TextView mOldPassword;
	protected ErrorLabelLayout mOldPasswordValidation;
	protected TextView mNewPassword;
	protected ErrorLabelLayout mNewPasswordValidation;
	/**
	 * True while the password panel is shown; onBackPressed then closes the panel instead of
	 * leaving the screen.
	 */
	private boolean mIsPasswordViewVisible = false;
	protected TextView mVerrifyPassword;
	protected ErrorLabelLayout mVerrifyPasswordValidation;	

	/**
	 * Must run before the view is initialized, because initAllViews fills the fields only when
	 * this is non-null.
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.mUserInfo = userInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ActionBar actionBar = App.activity.showActionBar();
		// Makes the action bar fully opaque for this screen; the leaving paths in onBackPressed
		// and the discard button set it back to 0.
		App.activity.setActionBarBackgroundAlpha(255);
		App.activity.setActionBarTitle(R.string.actionbar_profile);
		mActionBarBackgroundDrawable = getResources().getDrawable(
				R.drawable.ab_background_profile);
		actionBar.setBackgroundDrawable(mActionBarBackgroundDrawable);

		View rootView = inflater.inflate(R.layout.fragment_profile, container,
				false);
		return rootView;
	}

	@Override
	public void initAllViews() {
		// background 
		View rootView = this.getView();
		mBackgroundView = (ImageView)rootView.findViewById(R.id.imageview_profile_background);
		
		// avatar
		mAvatarView = (ImageView) rootView
				.findViewById(R.id.imageview_profile_avatar);

		mUsernameView = (TextView) rootView
				.findViewById(R.id.textview_profile_username);

		// init data and the edit views
		mFullnameView = (TextView) rootView
				.findViewById(R.id.textview_profile_fullname);
		mEmailView = (TextView) rootView.findViewById(R.id.textview_profile_email);
		mBirthdayView = (TextView) rootView
				.findViewById(R.id.textview_profile_birthday);
		mGenderTextView = (TextView) rootView
				.findViewById(R.id.textview_profile_gender);
		mGenderImgView = (ImageView) rootView
				.findViewById(R.id.imageview_profile_gender);
		mJobView = (TextView) rootView.findViewById(R.id.textview_profile_job);
		mPhoneView = (TextView) rootView
				.findViewById(R.id.textview_profile_phone);

		// Without user info, none of the edit, password or address listeners are wired.
		if (mUserInfo != null) {
			mUsernameView.setText(mUserInfo.userName);
			mFullnameView.setText(mUserInfo.fullName);
			mEmailView.setText(mUserInfo.email);
			mBirthdayView.setText(mUserInfo.birthday);

			mGenderRadioButtonGroup = (RadioGroup) rootView
					.findViewById(R.id.profile_gender_radio_group);
			// Gender 0 means male and any other value means female; the same mapping is used in
			// isInfoChanged and UpdateUserTask.
			if (mUserInfo.gender == 0) {
				mGenderRadioButtonGroup.check(R.id.profile_gender_radio_male);
				mGenderImgView.setImageResource(R.drawable.ic_gender_male);
				mGenderTextView.setText("Male");
			} else {
				mGenderRadioButtonGroup.check(R.id.profile_gender_radio_female);
				mGenderImgView.setImageResource(R.drawable.ic_gender_female);
				mGenderTextView.setText("Female");
			}
			// The listener is attached after the initial check call, so loading the saved gender
			// does not trigger it.
			mGenderRadioButtonGroup
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (checkedId == R.id.profile_gender_radio_male) {
								mGenderTextView.setText("Male");
								mGenderImgView
										.setImageResource(R.drawable.ic_gender_male);
							} else if (checkedId == R.id.profile_gender_radio_female) {
								mGenderTextView.setText("Female");
								mGenderImgView
										.setImageResource(R.drawable.ic_gender_female);
							}
						}
					});

			mJobView.setText(mUserInfo.job);
			mPhoneView.setText(mUserInfo.phone);

			initEdit(rootView);
			initPasswordGroup(rootView);
			initPersonalAddressGroup(rootView);
		}
	}

	private void initPersonalAddressGroup(View rootView) {
		// Both rows share one listener; the address screen gets type 0 for work and 1 for living,
		// plus the TextView it should update. The mWorkPlace and mLivingPlace fields are read at
		// click time, after they are assigned below.
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.profile_work_place:
					ProfileUserAddressSelectScreen screen = new ProfileUserAddressSelectScreen();
					screen.setType(0);
					screen.setTextView(mWorkPlace);
					App.activity.addScreen(screen);
					break;
				case R.id.profile_living_place:
					ProfileUserAddressSelectScreen screen1 = new ProfileUserAddressSelectScreen();
					screen1.setType(1);
					screen1.setTextView(mLivingPlace);
					App.activity.addScreen(screen1);
					break;
				}
			}
		};

		View workPlaceView = rootView.findViewById(R.id.profile_work_place);
		workPlaceView.setOnClickListener(listener);

		View livingPlaceView = rootView.findViewById(R.id.profile_living_place);
		livingPlaceView.setOnClickListener(listener);

		mWorkPlace = (TextView) rootView.findViewById(R.id.textview_profile_work_place);
		mLivingPlace = (TextView) rootView.findViewById(R.id.textview_profile_living_place);
		// Keeps the locations as loaded; isInfoChanged detects a new pick when the address screen
		// has replaced the objects on mUserInfo.
		mHomeLocation = mUserInfo.homeLocation;
		mWorkLocation = mUserInfo.workLocation;
		if (mHomeLocation != null)
			mLivingPlace.setText(mHomeLocation.getAddress());
		if (mWorkLocation != null)
			mWorkPlace.setText(mWorkLocation.getAddress());
	}

	private void initPasswordGroup(View rootView) {
		// change password
		mChangePasswordButton = (Button) rootView
				.findViewById(R.id.profile_change_password);
		mConfirmChangePasswordButton = (Button) rootView
				.findViewById(R.id.profile_confirm_change_password);
		mOldPassword = (TextView) rootView
				.findViewById(R.id.profile_old_password);
		mNewPassword = (TextView) rootView
				.findViewById(R.id.profile_new_password);
		mVerrifyPassword = (TextView) rootView
				.findViewById(R.id.profile_verify_password);
		mOldPasswordValidation = (ErrorLabelLayout) rootView
				.findViewById(R.id.profile_old_password_validation);
		mNewPasswordValidation = (ErrorLabelLayout) rootView
				.findViewById(R.id.profile_new_password_validation);
		mVerrifyPasswordValidation = (ErrorLabelLayout) rootView
				.findViewById(R.id.profile_verify_password_validation);

		AppUtils.initErrorLabelLayout(mOldPassword, mOldPasswordValidation);
		AppUtils.initErrorLabelLayout(mNewPassword, mNewPasswordValidation);
		AppUtils.initErrorLabelLayout(mVerrifyPassword,
				mVerrifyPasswordValidation);

		mChangePasswordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchView(true);
			}
		});

		mConfirmChangePasswordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onChangePassword();
			}

		});

		// Pressing Done on the last field submits the same way as the confirm button. The handler
		// returns true for every action, so no other editor action passes through.
		mVerrifyPassword.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onChangePassword();
				}
				return true;
			}
		});

	}

	/**
	 * Runs every check before deciding, so all failing fields show their errors at the same time.
	 * Inputs are trimmed first, so a password of only spaces counts as empty.
	 */
	private void onChangePassword() {
		boolean bInputError = false;

		App.activity.hideSoftKeyBoard();

		String oldPassword = mOldPassword.getText().toString().trim();
		String newPassword = mNewPassword.getText().toString().trim();
		String verifyPassword = mVerrifyPassword.getText().toString().trim();

		// old password
		if (oldPassword.isEmpty()) {
			mOldPasswordValidation
					.setError(R.string.text_old_password_validation_empty);
			bInputError = true;
		}

		// new password
		if (newPassword.isEmpty()) {
			mNewPasswordValidation
					.setError(R.string.text_new_password_validation_empty);
			bInputError = true;
		} else if (newPassword.length() < 6) {
			mNewPasswordValidation
					.setError(R.string.text_new_password_validation_short);
			bInputError = true;
		}

		// verify password
		if (!verifyPassword.equals(newPassword)) {
			mVerrifyPasswordValidation.setError(R.string.error_pass2);
			bInputError = true;
		}

		if (!bInputError) {
			// The user name comes from the activity's UserInfo, not from mUserInfo.
			String userName = App.activity.getUserInfo().userName;
			new ChangePasswordTask()
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							oldPassword, newPassword, userName);
		}
	}

	/**
	 * True shows the password panel and hides the info panel and the change-password button; false
	 * restores the info view.
	 */
	private void switchView(boolean flag) {
		mIsPasswordViewVisible = flag;

		View rootView = this.getView();
		if (flag) {
			rootView.findViewById(R.id.profile_group_info)
					.setVisibility(View.GONE);
			rootView.findViewById(R.id.profile_group_password)
					.setVisibility(View.VISIBLE);
			mChangePasswordButton.setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.profile_group_info)
					.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.profile_group_password)
					.setVisibility(View.GONE);
			mChangePasswordButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updateAllViews() {
	}

	@Override
	public boolean onBackPressed() {
		// Back press is always consumed; it closes the password panel, asks about unsaved changes,
		// or pops this screen and resets the action bar in that order of priority.
		if (mIsPasswordViewVisible) {
			switchView(false);
		} else if (isInfoChanged()) {
			showDialog();
		} else {
			getFragmentManager().popBackStack();
			App.activity.restoreActionBarDefault();
			App.activity.unlockMenu();
			App.activity.hideActionBar();
			App.activity.setActionBarBackgroundAlpha(0);
			App.activity.setActionBarTitle("");
			App.activity.hideSoftKeyBoard();
		}
		return true;
	}

	/**
	 * Builds a non-cancelable dialog; its negative button discards the edits and leaves the
	 * screen.
	 */
	private void showDialog() {
		// build dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.text_info_changed)
				.setMessage(R.string.text_save_changes)
				.setPositiveButton(
						R.string.text_dlg_delete_poi_positive_button_title,
						new DialogInterface.OnClickListener() {
							// Left empty because the button gets its own View listener after
							// show(); an AlertDialog button set through the builder would dismiss
							// the dialog before saving could run.
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setNegativeButton(
						R.string.text_dlg_delete_poi_negative_button_title,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Undoes any address picks made on the address screen, so
								// mUserInfo again holds the locations that were saved.
								mUserInfo.homeLocation = mHomeLocation;
								mUserInfo.workLocation = mWorkLocation;
								dialog.dismiss();
								getFragmentManager().popBackStack();
								App.activity.unlockMenu();
								App.activity.hideActionBar();
								App.activity.setActionBarBackgroundAlpha(0);
								App.activity.setActionBarTitle("");
								App.activity.hideSoftKeyBoard();
							}
						}).setCancelable(false);

		mSaveDlg = builder.create();
		mSaveDlg.show();

		// getButton returns the buttons only once the dialog has been shown, so the override must
		// come after show().
		if (mSaveDlg.isShowing()) {
			mSaveDlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(
					new OnClickListener() {
						public void onClick(View view) {
							// Hides both buttons and keeps the dialog open as a progress message;
							// UpdateUserTask.onPostExecute dismisses it.
							mSaveDlg.getButton(Dialog.BUTTON_POSITIVE)
									.setVisibility(View.GONE);
							mSaveDlg.getButton(Dialog.BUTTON_NEGATIVE)
									.setVisibility(View.GONE);
							mSaveDlg.setMessage("Saving...");

							// save data
							new UpdateUserTask()
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
		}
	}

	/**
	 * Swaps a read-only TextView for its EditText and copies the text in. Losing focus or pressing
	 * Done copies the edit back and swaps again. Each call replaces the listeners set by earlier
	 * calls on the same EditText.
	 */
	private void onEditClick(final EditText editView, final TextView shownView) {
		shownView.setVisibility(View.GONE);
		editView.setVisibility(View.VISIBLE);
		editView.requestFocus();
		editView.setText(shownView.getText());
		editView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					shownView.setVisibility(View.VISIBLE);
					editView.setVisibility(View.GONE);
					shownView.setText(editView.getText().toString());
				}
			}
		});

		editView.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					shownView.setVisibility(View.VISIBLE);
					editView.setVisibility(View.GONE);
					shownView.setText(editView.getText().toString());

					App.activity.hideSoftKeyBoard(v);
					return true;
				}
				return false;
			}
		});

		// Opening a text edit also closes an open gender chooser, so only one editor is visible at
		// a time.
		if (mGenderRadioButtonGroup.getVisibility() == View.VISIBLE) {
			mGenderRadioButtonGroup.setVisibility(View.GONE);
			mGenderTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Wires the edit icons of the five editable fields: text fields use onEditClick, birthday
	 * opens a date picker, and gender shows the radio group in place of its label.
	 */
	private void initEdit(final View rootView) {
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText tv = null;
				switch (v.getId()) {
				case R.id.profile_fullname_edit:
					tv = (EditText) rootView
							.findViewById(R.id.edittext_profile_fullname);
					onEditClick(tv, mFullnameView);
					break;
				case R.id.profile_birthday_edit:

					App.activity.hideSoftKeyBoard();
					DialogFragment newFragment = new DatePickerFragment();
					newFragment.show(getFragmentManager(),
							DatePickerFragment.class.getName());
					break;
				case R.id.profile_gender_edit:
					App.activity.hideSoftKeyBoard();
					mGenderTextView.setVisibility(View.GONE);
					mGenderRadioButtonGroup.setVisibility(View.VISIBLE);
					break;
				case R.id.profile_job_edit:
					tv = (EditText) rootView
							.findViewById(R.id.edittext_profile_job);
					onEditClick(tv, mJobView);
					break;
				case R.id.profile_phone_edit:
					tv = (EditText) rootView
							.findViewById(R.id.edittext_profile_phone);
					onEditClick(tv, mPhoneView);
					break;
				}
			}
		};

		View editView = rootView.findViewById(R.id.profile_fullname_edit);
		editView.setOnClickListener(listener);

		editView = rootView.findViewById(R.id.profile_birthday_edit);
		editView.setOnClickListener(listener);

		editView = rootView.findViewById(R.id.profile_gender_edit);
		editView.setOnClickListener(listener);

		editView = rootView.findViewById(R.id.profile_job_edit);
		editView.setOnClickListener(listener);

		editView = rootView.findViewById(R.id.profile_phone_edit);
		editView.setOnClickListener(listener);

		// Tapping outside the active editor closes it. Clearing focus on an EditText fires the
		// onFocusChange set in onEditClick, which commits the typed text.
		rootView.findViewById(R.id.profile_container).setOnTouchListener(
				new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						// Returning false for the up event lets the touch fall through to other
						// views once it has been handled here.
						case MotionEvent.ACTION_DOWN:
							// consume the down event to receive the following up event
							return true;
						case MotionEvent.ACTION_MOVE:
							break;
						// Raw coordinates are compared with the global visible rectangle because
						// both are in screen coordinates.
						case MotionEvent.ACTION_UP:
							View focusView = rootView.findFocus();
							if (focusView instanceof EditText) {
								Rect outRect = new Rect();
								focusView.getGlobalVisibleRect(outRect);
								if (!outRect.contains((int) event.getRawX(),
										(int) event.getRawY())) {
									focusView.clearFocus();
									App.activity.hideSoftKeyBoard();
								}
							} else {
								if (mGenderRadioButtonGroup.getVisibility() == View.VISIBLE) {
									Rect outRect = new Rect();
									mGenderRadioButtonGroup
											.getGlobalVisibleRect(outRect);
									if (!outRect.contains(
											(int) event.getRawX(),
											(int) event.getRawY())) {
										mGenderRadioButtonGroup
												.setVisibility(View.GONE);
										mGenderTextView
												.setVisibility(View.VISIBLE);
									}
								}
							}
						}

						return false;
					}
				});
	}

	/**
	 * Returns true on the first field that differs from mUserInfo, comparing trimmed view text;
	 * with no user info it reports no change.
	 */
	private boolean isInfoChanged() {
		if (mUserInfo == null) {
			return false;
		}

		// full name
		String fullname = mFullnameView.getText().toString().trim();
		if (!fullname.equals(mUserInfo.fullName)) {
			return true;
		}

		// birthday
		String birthday = mBirthdayView.getText().toString().trim();
		if (!birthday.equals(mUserInfo.birthday)) {
			return true;
		}

		// gender
		int gender = mGenderRadioButtonGroup.getCheckedRadioButtonId() == R.id.profile_gender_radio_male ? 0
				: 1;
		// When no radio button is checked, the expression above yields 1, the female value.
		if (gender != mUserInfo.gender) {
			return true;
		}

		// job
		String job = mJobView.getText().toString().trim();
		if (!job.equals(mUserInfo.job)) {
			return true;
		}

		// phone
		String phone = mPhoneView.getText().toString().trim();
		if (!phone.equals(mUserInfo.phone)) {
			return true;
		}

		// home and work place
		if (mUserInfo.homeLocation != mHomeLocation
				|| mUserInfo.workLocation != mWorkLocation) {
			// The locations are compared by reference: a newly picked object counts as a change
			// even when its address is the same.
			return true;
		}

		return false;
	}

	/**
	 * Seeds the picker with the shown birthday parsed as MM/dd/yyyy, or with today when the field
	 * is empty or cannot be parsed. onDateSet writes the new date back to the field and records it
	 * for the update request.
	 */
	@SuppressLint("ValidFragment")
	class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			String birthday = mBirthdayView.getText().toString().trim();
			if (!birthday.isEmpty()) {
				SimpleDateFormat sdf;
				try {
					sdf = new SimpleDateFormat("MM/dd/yyyy");
					final Date date = sdf.parse(birthday);
					c.setTime(date);
				} catch (ParseException e) {
				}
			}

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * The month is zero-based, as in Calendar; for example, (1990, 0, 15) is shown as
		 * "01/15/1990".
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Do something with the date chosen by the user
			Calendar c = Calendar.getInstance();
			// Only year, month and day are set, so the hour, minute and second stay at the current
			// time of day.
			c.set(year, month, day);
			Date date = c.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			mBirthdayView.setText(sdf.format(date));

			mBirthDayJsonDate = convertToJsonDate(c.getTimeInMillis());
		}

		/**
		 * Appends the local zone offset to the epoch milliseconds. For example, 631670400000 with
		 * an offset of +0700 becomes "/Date(631670400000+0700)/".
		 */
		private String convertToJsonDate(long time) {
			SimpleDateFormat date = new SimpleDateFormat("Z");
			String tz = date.format(time);
			String jsonDate = "/Date(" + time + tz + ")/";

			return jsonDate;
		}
	}

	/**
	 * Takes old password, new password and user name as params, in that order, matching the call
	 * in onChangePassword. It returns the first JSON object of the response as a string, "-1" on a
	 * socket timeout, or null on any other failure or non-200 status.
	 */
	class ChangePasswordTask extends AsyncTask<Object, Void, String> {
		@Override
		protected void onPreExecute() {
			// Disables the confirm button so a second request cannot start while this one is
			// running; onPostExecute enables it again.
			mConfirmChangePasswordButton.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				String url = "http://maps.service.example/POI.API/Services/VBDService.svc/rest/ChangePassword";
				String oldPassword = (String) params[0];
				String newPassword = (String) params[1];
				String userName = (String) params[2];

				JSONObject jsParams = new JSONObject();
				jsParams.put("NewPassword", newPassword);
				jsParams.put("OldPassword", oldPassword);
				jsParams.put("Username", userName);
				jsParams.put("ForceChange", false);

				List<Header> headers = new ArrayList<Header>();
				headers.add(new BasicHeader("Authorization", Settings.token));
				// Sets the header list on ServiceControl ahead of doPost so the request carries
				// the token from Settings.
				ServiceControl.setHeaders(headers);

				HttpResponse response = ServiceControl.doPost(url, jsParams);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					JSONArray jsArray = ServiceControl
							.convertResponseToJSON(response);
					return jsArray.getJSONObject(0).toString();
				}

			} catch (Exception e) {
				if (e instanceof SocketTimeoutException) {
					// The "-1" marker lets onPostExecute tell a timeout apart from other errors,
					// which all end as null.
					return "-1";
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mConfirmChangePasswordButton.setEnabled(true);

			// A null result covers exceptions other than timeouts as well as non-200 responses.
			if (result == null) {
				App.activity.showToastOnUiThread("Service Error!!!");
			} else if (result.equals("-1")) {
				App.activity.showToastOnUiThread("Request time out!");
			} else {
				JSONObject jsResult;
				try {
					jsResult = new JSONObject(result);
					// A missing IsSuccess reads as false and falls through to the error branch.
					boolean success = jsResult.optBoolean("IsSuccess");
					if (success) {
						App.activity.showToastOnUiThread("Password changed");
						switchView(false);
					} else {
						// show error
						JSONObject error = jsResult.optJSONObject("Error");
						// A present Error object without an ErrorMessage throws JSONException,
						// which is shown as a service error.
						if (error != null) {
							String errorMessage = error
									.getString("ErrorMessage");
							App.activity.showToastOnUiThread(errorMessage);
						} else {
							App.activity
									.showToastOnUiThread("Failed! Password not changed");
						}
					}
				} catch (JSONException e) {
					App.activity.showToastOnUiThread("Service Error!!!");
				}
			}

			super.onPostExecute(result);
		}
	}

	// update user task
	class UpdateUserTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			App.activity.hideSoftKeyBoard();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			// Reads the current view values, posts them with the unchanged identity fields from
			// mUserInfo, and returns IsSuccess from the first object of the response. Any
			// exception or non-200 status gives false.
			boolean result = false;
			try {
				String url = "http://maps.service.example/POI.API/Services/VBDService.svc/rest/UpdateUser";

				String fullname = mFullnameView.getText().toString().trim();
				// Stays 0, the male value, when neither radio button is checked.
				int gender = 0;
				int checkedId = mGenderRadioButtonGroup
						.getCheckedRadioButtonId();
				if (checkedId == R.id.profile_gender_radio_male) {
					gender = 0;
				} else if (checkedId == R.id.profile_gender_radio_female) {
					gender = 1;
				}
				String job = mJobView.getText().toString().trim();
				String phone = mPhoneView.getText().toString().trim();

				JSONObject json = new JSONObject();
				json.put("UserId", mUserInfo.userId);
				json.put("UserName", mUserInfo.userName);
				json.put("UserNodeId", mUserInfo.userNodeId);
				json.put("Email", mUserInfo.email);
				json.put("FirstName", fullname);
				json.put("Gender", gender);
				json.put("Job", job);
				json.put("PhoneNo", phone);
				// Birthday is sent only after a pick in the date picker; the displayed text is
				// never sent in its place.
				if (!mBirthDayJsonDate.isEmpty()) {
					json.put("Birthday", mBirthDayJsonDate);
				}
				// Only locations that are set are added, so the array is empty when the user has
				// neither a home nor a work location.
				JSONArray properties = new JSONArray();
				if (mUserInfo.homeLocation != null)
					properties.put(mUserInfo.toProperty("HomeLocation", mUserInfo.homeLocation));
				if (mUserInfo.workLocation != null)
					properties.put(mUserInfo.toProperty("WorkLocation", mUserInfo.workLocation));
				json.put("Properties", properties);

				List<Header> headers = new ArrayList<Header>();
				headers.add(new BasicHeader("Authorization", Settings.token));
				ServiceControl.setHeaders(headers);

				HttpResponse response = ServiceControl.doPost(url, json);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					JSONArray jsonArray = ServiceControl
							.convertResponseToJSON(response);
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					result = jsonObject.getBoolean("IsSuccess");
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the "Saving..." dialog on success and on failure alike.
			if (mSaveDlg != null) {
				mSaveDlg.dismiss();
			}

			// On success, the view values are copied into mUserInfo so that isInfoChanged reports
			// no change and back navigation no longer prompts.
			if (result) {
				// show result
				App.activity.showToastOnUiThread("Saved");

				// update the internal userinfo
				mUserInfo.fullName = mFullnameView.getText().toString().trim();
				mUserInfo.birthday = mBirthdayView.getText().toString().trim();
				mUserInfo.gender = mGenderRadioButtonGroup
						.getCheckedRadioButtonId() == R.id.profile_gender_radio_male ? 0
						: 1;
				mUserInfo.job = mJobView.getText().toString().trim();
				mUserInfo.phone = mPhoneView.getText().toString().trim();
				// Moves the saved location references forward so that later reference comparisons
				// in isInfoChanged start from the stored locations.
				mHomeLocation = mUserInfo.homeLocation;
				mWorkLocation = mUserInfo.workLocation;

				// update the user info view
				App.activity.updateUserInfoView(mUserInfo);
			} else {
				App.activity.showToastOnUiThread("Error!!!");
			}

			super.onPostExecute(result);
		}

	}

}
