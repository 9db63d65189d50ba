/*
 * Runs the sign-in screen as a fragment: the entered username and password are checked for
 * emptiness, then sent to an authentication service on a background thread by LoginTask. A
 * successful login stores the returned token in Settings.token and chains into UserInfoTask, which
 * fetches the current user with that token, then into LoadMyMapTask, which loads that user's map
 * data. The layer manager is disabled when a login starts and re-enabled when LoadMyMapTask
 * finishes. A separate forgot-password dialog posts an email to a reset service through
 * ResetPasswordTask and switches itself into a resend mode on success.
 */
package org.welvirel.tnd.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.view.ErrorLabelLayout;

public class LoginScreen extends Screen implements View.OnClickListener{
	
	/**
	 * Log tag used when the login and user-info tasks catch an exception.
	 */
	public static final String TAG = LoginScreen.class.getName();
	
	private TextView mUserView;
	private TextView mPassView;
	private AlertDialog mDlgForgotPassword;
	private View mDialogView;
	private View mLoginButton;
	private View mLoadingView;
	/**
	 * Set in onAttach and used by onForgetPassword to inflate the dialog layout, so the dialog can
	 * only be built after the fragment is attached.
	 */
	private LayoutInflater mInflater;
	private ErrorLabelLayout mErrorLabelUserView;
	private ErrorLabelLayout mErrorLabelPassView;
	
	/**
	 * Last email that passed validation and was sent for a reset; the resend handler reuses it
	 * because the input field is hidden after success.
	 */
	private String mEmail;

	private static final boolean TEST = false; 
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		mInflater = LayoutInflater.from(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);
		return rootView;
	}
    
   @Override
   public void initAllViews() {
       // Guard so that view lookups and click listeners are wired only once, even if this method
       // is called again.
       if (!mInitialized) {
           View rootView = getView();
           mErrorLabelUserView = (ErrorLabelLayout) rootView.findViewById(R.id.errorlabel_login_user);
           mUserView = (TextView) rootView.findViewById(R.id.edittext_login_user);
           mErrorLabelPassView = (ErrorLabelLayout) rootView.findViewById(R.id.errorlabel_login_pass);
           mPassView = (TextView) rootView.findViewById(R.id.edittext_login_pass);
           mLoadingView = rootView.findViewById(R.id.progressbar_login_loading);
           
           View v = rootView.findViewById(R.id.button_login_signin);
           v.setOnClickListener(this);
           mLoginButton = v;
           
           v = rootView.findViewById(R.id.view_login_forget_pass);
           v.setOnClickListener(this);
           
           v = rootView.findViewById(R.id.button_login_create_account);
           v.setOnClickListener(this);
           
           mInitialized = true;
           
           AppUtils.initErrorLabelLayout(mUserView, mErrorLabelUserView);
           AppUtils.initErrorLabelLayout(mPassView, mErrorLabelPassView);
       }
   }

    @Override
    public void onClick(View v){
    	// Dispatches on the clicked view's id; ids not listed here fall through and do nothing.
    	final int VIEW_ID = v.getId();
    	switch (VIEW_ID) {
    	case R.id.button_login_signin:{
    		onLogin();
    	}
    	break;
    	case R.id.button_login_create_account:{
    		onCreateAccount();
    	}
    	break;
    	case R.id.view_login_forget_pass:{
    		onForgetPassword();
    	}
    	break;
    	}
    }
    
	@Override
	public void updateAllViews() {
		
	}

	@Override
	public boolean onBackPressed() {
	    // Pops this screen off the back stack and unlocks the menu, then returns true to mark the
	    // press as handled. UserInfoTask also calls this to close the screen after a successful
	    // login.
	    App.activity.hideSoftKeyBoard();
		getFragmentManager().popBackStack();
		App.activity.unlockMenu();
		return true;
	}
	
	private void onLogin(){
		App.activity.hideSoftKeyBoard();
		// Both fields are trimmed, so "  bob " is sent as "bob" and a blank-only entry counts as
		// empty. If both fields are empty, only the user error is shown because of the else-if
		// chain.
		String user = mUserView.getText().toString().trim();
		String pass = mPassView.getText().toString().trim();
		
		if (user.isEmpty()) {
		    mErrorLabelUserView.setError(R.string.error_user);
        } else if (pass.isEmpty()) {
            mErrorLabelPassView.setError(R.string.error_pass);
        } else {
            new LoginTask().execute(user, pass);
		}
	}
	
	/**
	 * Public entry point that skips the empty-field checks and the keyboard hiding done by the
	 * private overload.
	 */
	public void onLogin(String user, String pass){
	    new LoginTask().execute(user, pass);
	}
	
	private void onCreateAccount(){
		RegisterScreen screen = new RegisterScreen();
		App.activity.addScreen(screen);
	}
	
//Reset Password
	private void onForgetPassword(){
		View viewDlg = mInflater.inflate(R.layout.dialog_forget_password, null);
		final TextView emailView = (TextView) viewDlg.findViewById(R.id.edit_email);
		mDialogView = viewDlg;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Starts with an empty message so ResetPasswordTask can later fill in the sent notice with
		// setMessage.
		builder.setTitle(R.string.forget_password)
		.setMessage("")
		.setView(viewDlg)
		.setPositiveButton(R.string.dlg_button_confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		})
		.setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//cancel
			}
		});
		mDlgForgotPassword = builder.create();
		mDlgForgotPassword.show();
		if(mDlgForgotPassword.isShowing()){
			// Replace the default handler so the dialog stays open while the request runs
			mDlgForgotPassword.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String email = emailView.getText().toString().trim();
						if(isEmailValid(email)){
							// Disabled to stop duplicate requests while one is running;
							// ResetPasswordTask.onPostExecute re-enables it if the dialog is still
							// open.
							mDlgForgotPassword.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
							mEmail = email;
							new ResetPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
						}else{
							App.activity.showToastOnUiThread(R.string.toast_email_format);
						}
				}
			});
		}
	}
	
	private boolean isEmailValid(String email) { 
		boolean isValid = false; 
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$"; 
		CharSequence inputStr = email; 
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE); 
		Matcher matcher = pattern.matcher(inputStr); 
		if (matcher.matches()) { 
			isValid = true; 
		} 
		return isValid; 
	}
	
	public void getUserInfo(){
		new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Takes the username and password as two String parameters. The result is three-valued: true
	 * means success, false means rejected (non-200 status or empty body), and null means an
	 * exception occurred.
	 */
	class LoginTask extends AsyncTask<Object, Void, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			App.activity.enableLayerManager(false);
			mLoadingView.setVisibility(View.VISIBLE);
			mLoginButton.setEnabled(false);
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			String user = (String) params[0];
			String pass = (String) params[1];
			
			try {
			    String url = "https://maps.mapservice.example/POI.VDMS/Service/AuthenticationService.svc/rest/Login";
			    JSONObject jsParams = new JSONObject();
			    jsParams.put("Username", user);
			    jsParams.put("Password", pass);
			    HttpResponse response = ServiceControl.doPost(url, jsParams);
			    StatusLine status = response.getStatusLine();
			    if(status.getStatusCode() == 200){
			        HttpEntity entity = response.getEntity();
			        String result = EntityUtils.toString(entity);
			        if(result.isEmpty()){
			            return false;
			        }
			        JSONObject jsonResult = new JSONObject(result);
			        // The token is stored only when it is present and non-null. A 200 response
			        // without a Token still returns true, so UserInfoTask then runs with whatever
			        // token was stored before.
			        if(!jsonResult.isNull("Token")){
			            Settings.token = jsonResult.getString("Token");
			        }
			        return true;
			        
			    }else{
			        return false;
			    }
			} catch (Exception e) {
			    Log.e(TAG, e.toString());
			    return null;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean value) {
			// On success the loading view stays visible; UserInfoTask hides it when the user
			// lookup completes.
			mLoginButton.setEnabled(true);
			if(value == null || !value){
			    mLoadingView.setVisibility(View.INVISIBLE);
			    App.activity.showToastOnUiThread(value == null ? "Service error!!!" : "Username or password isn't valid");
			} else {
			    getUserInfo();
			}
		}
	}
	
	/**
	 * Returns the JSON text of the first object in the response when the status is 200, "-1" on a
	 * socket timeout, and null for any other status or exception.
	 */
	class ResetPasswordTask extends AsyncTask<Object, Void, String>{
		@Override
		protected String doInBackground(Object... params) {
			try {
				String url = "https://maps.mapservice.example/POI.API/Services/VBDService.svc/rest/ResetPassword";
				String email = (String) params[0];
				JSONObject jsParams = new JSONObject();
				jsParams.put("Email", email);
				HttpResponse response = ServiceControl.doPost(url, jsParams);
				StatusLine status = response.getStatusLine();
				if(status.getStatusCode() == 200){
					JSONObject jsResult = ServiceControl.convertResponseToJSON(response).getJSONObject(0);
					return jsResult.toString();
				}
			} catch (Exception e) {
				if(e instanceof SocketTimeoutException){
					return "-1"; //Time out
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			// The dialog may have been dismissed while the request ran, so its buttons are touched
			// only while it is showing.
			if(mDlgForgotPassword.isShowing()){
				mDlgForgotPassword.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
			if(result == null){
				App.activity.showToastOnUiThread("Service error!!!");
			}else{
				if(result.equals("-1")){
					App.activity.showToastOnUiThread("Request time out!");
				}else{
					try {
						JSONObject jsResult = new JSONObject(result);
						// optBoolean yields false when IsSuccess is missing, so such a response is
						// handled as a failure.
						if(jsResult.optBoolean("IsSuccess")){
							if(mDlgForgotPassword.isShowing()){
								final Button positive = mDlgForgotPassword.getButton(DialogInterface.BUTTON_POSITIVE);
								positive.setText(R.string.text_resend);
								// Resend posts the saved mEmail rather than reading the input
								// field, which is hidden just below.
								positive.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(mEmail != null && !mEmail.isEmpty()){
											positive.setEnabled(false);
											new ResetPasswordTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mEmail);
										}
									}
								});
								mDlgForgotPassword.getButton(DialogInterface.BUTTON_NEGATIVE).setText("OK");
								mDlgForgotPassword.setMessage(getResources().getString(R.string.text_email_sent));
								mDialogView.setVisibility(View.GONE);
							}
						}else{
							// Shows the server's ErrorMessage when an Error object exists;
							// otherwise shows a generic failure text.
							JSONObject error = jsResult.optJSONObject("Error");
							if(error != null){
								App.activity.showToastOnUiThread(error.optString("ErrorMessage"));
							}else{
								App.activity.showToastOnUiThread("Failed");
							}
						}
					} catch (JSONException e) {
						// A malformed result is only printed; the user sees no toast in that case.
						e.printStackTrace();
					}
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Posts an empty JSON body with the stored token in an Authorization header passed to
	 * ServiceControl. A non-200 status or any exception other than a socket timeout clears
	 * Settings.token. A timeout keeps the token, so a later lookup can still use it.
	 */
	class UserInfoTask extends AsyncTask<Object, Void, UserInfo> {
	    @Override
        protected UserInfo doInBackground(Object... params) {
	        UserInfo info = null;
	        try {
	            List<Header> headers = new ArrayList<Header>();
	            BasicHeader header = new BasicHeader("Authorization", Settings.token);
	            headers.add(header);
	            ServiceControl.setHeaders(headers);
	            String url = "https://maps.mapservice.example/POI.VDMS/Service/AuthenticationService.svc/rest/GetCurrentUser";
	            JSONObject jsParams = new JSONObject();
	            HttpResponse response = ServiceControl.doPost(url, jsParams);
	            StatusLine status = response.getStatusLine();
	            if(status.getStatusCode() == 200){
	                HttpEntity entity = response.getEntity();
	                String result = EntityUtils.toString(entity);
	                // An empty 200 body yields null, which onPostExecute reports as invalid
	                // credentials.
	                if(result.isEmpty()){
	                    info = null;
	                }else{
	                    JSONObject jsResult = new JSONObject(result);
	                    info = new UserInfo();
	                    info.parser(jsResult);
	                }
	            } else {
	                Settings.token = "";
	                info = null;
	            }
	        } catch (Exception e) {
	            Log.e(TAG, e.toString());
	            if(e instanceof SocketTimeoutException){
	                //Not reset token
	            } else {
	                Settings.token = "";
	            }
	        }
	        return info;
	    }
	    
	    @Override
	    protected void onPostExecute(UserInfo userInfo) {
            // getView() is null once the fragment's view is gone; in that case view updates and
            // screen-bound toasts are skipped.
            View rootView = getView();
            if(rootView != null){
                mLoadingView.setVisibility(View.INVISIBLE);
                mLoginButton.setEnabled(true);
            }
	        if(userInfo != null){
                if(rootView != null){
                    // Closes the login screen; this happens only while its view still exists.
                    onBackPressed();
                    App.activity.showToastOnUiThread("Login is successful");
                }
                
                // Runs even without a view, so the user panel is updated and map loading starts
                // whatever the screen's state.
                App.activity.updateUserInfoView(userInfo);
                new LoadMyMapTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userInfo);
            }else{
                if(rootView != null){
                    App.activity.showToastOnUiThread("Username or password isn't valid");
                }
            }
	    }
	}
	
	/**
	 * Calls loadMyMap on the passed UserInfo on a worker thread, then re-enables the layer manager
	 * that LoginTask disabled.
	 */
	class LoadMyMapTask extends AsyncTask<Object, Void, UserInfo> {
        @Override
        protected UserInfo doInBackground(Object... params) {
            UserInfo userInfo = (UserInfo) params[0];
            userInfo.loadMyMap();
            return userInfo;
        }
        
        @Override
        protected void onPostExecute(UserInfo result) {
            super.onPostExecute(result);
            App.activity.enableLayerManager(true);
            App.activity.showToastOnUiThread("Load Route Bookmark");
        }
	}
	
}
