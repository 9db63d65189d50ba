/*
 * Collects a username, email and a password entered twice, validates them in order, and posts a
 * registration request on a background task when they pass. onRegister stops at the first failing
 * check and shows the error on that field's label, so one tap reports at most one error. On
 * success RegisterTask pops back to the previous screen and, if a NewLoginScreen is found by tag,
 * calls its login with the same username and password.
 */
package org.welvirel.tnd.screen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.welvirel.tnd.app.App;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.view.ErrorLabelLayout;

public class RegisterScreen extends Screen implements View.OnClickListener {

    public static final String TAG = RegisterScreen.class.getName();

    /**
     * Each label is paired with its text field through AppUtils.initErrorLabelLayout in
     * initAllViews.
     */
    private ErrorLabelLayout mErrorLabelUserView;
    private ErrorLabelLayout mErrorLabelEmailView;
    private ErrorLabelLayout mErrorLabelPass1View;
    private ErrorLabelLayout mErrorLabelPass2View;

    private TextView mUserView;
    private TextView mEmailView;
    private TextView mPass1View;
    private TextView mPass2View;

    /**
     * Disabled while a request runs so a second registration cannot be sent; re-enabled when the
     * task finishes.
     */
    private View mRegisterButton;
    private View mLoadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void initAllViews() {

        View rootView = getView();

        View v = rootView.findViewById(R.id.button_register_register);
        v.setOnClickListener(this);
        mRegisterButton = v;

        mErrorLabelUserView = (ErrorLabelLayout) rootView.findViewById(R.id.errorlabel_register_user);
        mUserView = (TextView) rootView.findViewById(R.id.edittext_register_user);

        mErrorLabelEmailView = (ErrorLabelLayout) rootView.findViewById(R.id.errorlabel_register_email);
        mEmailView = (TextView) rootView.findViewById(R.id.edittext_register_email);

        mErrorLabelPass1View = (ErrorLabelLayout) rootView.findViewById(R.id.errorlabel_register_pass1);
        mPass1View = (TextView) rootView.findViewById(R.id.edittext_register_pass1);

        mErrorLabelPass2View = (ErrorLabelLayout) rootView.findViewById(R.id.errorlabel_register_pass2);
        mPass2View = (TextView) rootView.findViewById(R.id.edittext_register_pass2);

        mLoadingView = rootView.findViewById(R.id.progressbar_register_loading);

        AppUtils.initErrorLabelLayout(mUserView, mErrorLabelUserView);
        AppUtils.initErrorLabelLayout(mEmailView, mErrorLabelEmailView);
        AppUtils.initErrorLabelLayout(mPass1View, mErrorLabelPass1View);
        AppUtils.initErrorLabelLayout(mPass2View, mErrorLabelPass2View);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.button_register_register) {
            onRegister();
        }
    }

    /**
     * Returns 0 if valid, 1 if the password is too short, 2 if the passwords differ.
     */
    public int checkPass(String pass1, String pass2) {

        // The length check already covers empty input and runs before the comparison, so "abc"
        // gives 1 even if the second entry differs, while "abc123" against "abc124" gives 2.
        if (pass1.isEmpty() || (pass1.length() < 6)) {
            return 1;
        }

        // compareTo returns 0 only for identical strings, so the match is exact and
        // case-sensitive.
        if (pass1.compareTo(pass2) != 0) {
            return 2;
        }

        return 0;
    }

    private void onRegister() {

        // Trimming makes whitespace-only input count as empty and removes outer spaces from
        // passwords before they are compared and sent.
        String user = mUserView.getText().toString().trim();
        String email = mEmailView.getText().toString().trim();
        String pass1 = mPass1View.getText().toString().trim();
        String pass2 = mPass2View.getText().toString().trim();

        // Checks run as username, email, then passwords, and only the first failure is reported.
        if (user.isEmpty()) {
            mErrorLabelUserView.setError(R.string.error_user);
        } else if (email.isEmpty()) {
            mErrorLabelEmailView.setError(R.string.error_email);
        } else {

            int error = checkPass(pass1, pass2);

            if (error == 1) {
                mErrorLabelPass1View.setError(R.string.error_pass1);
            } else if (error == 2) {
                mErrorLabelPass2View.setError(R.string.error_pass2);
            } else {
                App.activity.hideSoftKeyBoard();
                // Argument order (user, password, email) must match the indices read in
                // doInBackground.
                new RegisterTask().execute(user, pass1, email);
            }
        }
    }

    @Override
    public void updateAllViews() {

    }

    @Override
    public boolean onBackPressed() {

        getFragmentManager().popBackStack();
        return true;
    }

    class RegisterTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Kept so that onPostExecute can log in with the new account after a successful
         * registration.
         */
        String mUser;
        String mPass;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingView.setVisibility(View.VISIBLE);
            mRegisterButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                String user = (String) params[0];
                String pass = (String) params[1];
                String email = (String) params[2];

                mUser = user;
                mPass = pass;

                String url = "https://maps.mapservice.example/POI.API/Services/VBDService.svc/rest/RegisterInactiveUser";
                // The body holds Username and Password plus a UserInfo object whose FullName
                // repeats the username, together with the email.
                JSONObject jsParams = new JSONObject();
                jsParams.put("Username", user);
                jsParams.put("Password", pass);
                JSONObject jsUserInfo = new JSONObject();
                jsUserInfo.put("FullName", user);
                jsUserInfo.put("Email", email);
                jsParams.put("UserInfo", jsUserInfo);

                HttpResponse response = ServiceControl.doPost(url, jsParams);
                StatusLine status = response.getStatusLine();

                // Only status 200 with IsSuccess true returns true; any other status, a missing or
                // false flag, or any exception leads to the false at the end.
                if (status.getStatusCode() == 200) {

                    HttpEntity entity = response.getEntity();
                    JSONObject jsResult = new JSONObject(EntityUtils.toString(entity));

                    if (jsResult.optBoolean("IsSuccess")) {
                        return true;
                    } else {
                        // getJSONObject and getString throw if Error or ErrorMessage is missing;
                        // the catch below absorbs that, and the result stays false.
                        String error = jsResult.getJSONObject("Error").getString("ErrorMessage");
                        Log.e(TAG, error);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // INVISIBLE hides the spinner but keeps its layout space; the button is re-enabled
            // whether or not registration succeeded.
            mLoadingView.setVisibility(View.INVISIBLE);
            mRegisterButton.setEnabled(true);

            if (result) {

                App.activity.showToastOnUiThread("Register is successfull");

                // Return to the login screen and sign in with the new account
                onBackPressed();
                // The tag lookup finds the login screen only if the fragment manager still holds
                // it; otherwise registration succeeds without an automatic login.
                NewLoginScreen loginScreen = (NewLoginScreen) getFragmentManager().findFragmentByTag(NewLoginScreen.TAG);

                if (loginScreen != null) {
                    loginScreen.login(mUser, mPass);
                }
            } else {
                App.activity.showToastOnUiThread("Register isn't successfull");
            }
        }
    }
}
