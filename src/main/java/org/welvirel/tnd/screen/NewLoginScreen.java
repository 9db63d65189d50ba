/*
 * Login and registration screen with two tabs and a forgot-password dialog, each sending JSON
 * POSTs through ServiceControl from background tasks. Login runs in a chain: onLogin checks the
 * fields, LoginTask gets a token and stores it in Settings.token, UserInfoTask sends that token as
 * the Authorization header to fetch the profile, updateUIUserInfo closes the screen, and
 * LoadMyMapTask loads the user's map. Registration runs onRegister and checkPass, then
 * RegisterTask. Password reset runs through ResetPasswordTask and the dialog stored in
 * mDlgForgotPassword. Every task shows mLoadingView in place of a form group and restores the
 * group when it ends, so initAllViews must run before any handler or task touches the groups.
 */
package org.welvirel.tnd.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import org.welvirel.tnd.utils.AnimUtils;
import org.welvirel.tnd.utils.AppUtils;
import org.welvirel.tnd.view.ErrorLabelLayout;

/**
 * Fragment built on Screen. onAttach supplies the inflater used for the dialog, and initAllViews
 * builds the two form groups and wires the tabs after the view exists.
 */
public class NewLoginScreen extends Screen {

    public final static String TAG = NewLoginScreen.class.getName();

    private final static boolean NEW_SERVICE = true;

    /**
     * Values of the LoginError field in a failed login response. LoginTask.onPostExecute maps each
     * one to a string resource, and any value outside 0 to 4 gets the same unknown-error text as
     * code 4.
     */
    private static final int LOGIN_ERROR_INVALID = 0;
    private static final int LOGIN_ERROR_NOT_EXIST = 1;
    private static final int LOGIN_ERROR_INACTIVATE = 2;
    private static final int LOGIN_ERROR_LOCKED = 3;
    private static final int LOGIN_ERROR_UNKNOWN = 4;

    private View mTabLogin;
    private View mTabRegister;

    private LoginGroup mLoginGroup;
    private RegisterGroup mRegisterGroup;

    /**
     * Shown while a task runs. The active form group is hidden at the same time and made visible
     * again when the task finishes.
     */
    private View mLoadingView;

    /**
     * Taken from the activity in onAttach, so onForgetPassword can inflate the dialog body even
     * when no layout inflater is passed in.
     */
    private LayoutInflater mInflater;
    /**
     * Input layout of the current forgot-password dialog. ResetPasswordTask hides it once the
     * reset email has been sent.
     */
    private View mDialogView;
    /**
     * Replaced on every call to onForgetPassword. ResetPasswordTask reads it after the request to
     * re-enable and relabel its buttons.
     */
    private AlertDialog mDlgForgotPassword;

    /**
     * Last email that passed isEmailValid and was submitted for reset. The Resend button sends it
     * again.
     */
    private String mEmail;

    public NewLoginScreen() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for onForgetPassword, which runs long after attach and has no inflater parameter of
        // its own.
        mInflater = LayoutInflater.from(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.new_fragment_login, container, false);
    }

    @Override
    public void initAllViews() {
        View rootView = getView();

        mLoginGroup = new LoginGroup(rootView);
        mRegisterGroup = new RegisterGroup(rootView);

        mLoadingView = rootView.findViewById(R.id.view_loading);

        mTabLogin = rootView.findViewById(R.id.tab_login);
        mTabRegister = rootView.findViewById(R.id.tab_register);

        // Login tab starts selected. mTabClick moves the selection so only the tapped tab stays
        // selected.
        mTabLogin.setSelected(true);
        mTabRegister.setSelected(false);

        mTabLogin.setOnClickListener(mTabClick);
        mTabRegister.setOnClickListener(mTabClick);
    }

    @Override
    public void updateAllViews() {
    }

    @Override
    public boolean onBackPressed() {
        // Also called by updateUIUserInfo after a successful login, so this is how the screen
        // closes itself. Returning true tells the caller that back was handled here.
        App.activity.hideSoftKeyBoard();
        getFragmentManager().popBackStack();
        App.activity.unlockMenu();
        return true;
    }

    // ///////////////////// RESET PASSWORD

    private void onForgetPassword() {
        // A null parent is passed because the AlertDialog supplies the container for this view.
        View viewDlg = mInflater.inflate(R.layout.dialog_forget_password, null);
        final TextView emailView = (TextView) viewDlg
                .findViewById(R.id.edit_email);
        mDialogView = viewDlg;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The error_email string serves as the prompt above the email field.
        builder.setTitle(R.string.forget_password)
                .setMessage(R.string.error_email)
                .setView(viewDlg)
                .setPositiveButton(R.string.dlg_button_confirm,
                        new DialogInterface.OnClickListener() {
                            // These empty listeners only make the builder create both buttons. The
                            // default handling dismisses the dialog on either click until the
                            // positive button is rewired after show.
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        })
                .setNegativeButton(R.string.dlg_button_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        });
        mDlgForgotPassword = builder.create();

        // The dialog's buttons exist only after show. Before it, getButton returns null.
        mDlgForgotPassword.show();

        if (mDlgForgotPassword.isShowing()) {
            // Setting a View listener directly on the positive button replaces the builder's
            // handler, which would dismiss the dialog. The dialog therefore stays open for
            // validation and for the request. The negative button keeps its dismissing default.
            mDlgForgotPassword.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String email = emailView.getText().toString()
                                    .trim();
                            if (isEmailValid(email)) {
                                // Disabled so a second tap cannot start a duplicate request.
                                // ResetPasswordTask.onPostExecute re-enables it whatever the
                                // outcome.
                                mDlgForgotPassword
                                        .getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setEnabled(false);
                                mEmail = email;
                                // The thread pool executor lets this run in parallel rather than
                                // queued behind other AsyncTasks on the default serial executor.
                                new ResetPasswordTask()
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                email);
                            } else {
                                App.activity
                                        .showToastOnUiThread(R.string.toast_email_format);
                            }
                        }
                    });
        }
    }

    // METHOD HELPER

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

    // ////////////// LOGIN

    class LoginGroup {
        /**
         * Container of the login form. mTabClick fades it against the register container, and the
         * tasks toggle it with the three visibility methods below.
         */
        View view;

        ErrorLabelLayout errorLabelUserView;
        TextView userView;
        ErrorLabelLayout errorLabelPassView;
        TextView passView;

        public LoginGroup(View rootView) {
            view = rootView.findViewById(R.id.view_group_login);

            errorLabelUserView = (ErrorLabelLayout) rootView
                    .findViewById(R.id.errorlabel_login_user);
            userView = (TextView) rootView
                    .findViewById(R.id.edittext_login_user);

            errorLabelPassView = (ErrorLabelLayout) rootView
                    .findViewById(R.id.errorlabel_login_pass);
            passView = (TextView) rootView
                    .findViewById(R.id.edittext_login_pass);

            AppUtils.initErrorLabelLayout(userView, errorLabelUserView);
            AppUtils.initErrorLabelLayout(passView, errorLabelPassView);

            // The login button and the forgot-password link both use the shared onButtonClick,
            // which dispatches by view id.
            View v = rootView.findViewById(R.id.button_login);
            v.setOnClickListener(onButtonClick);
            v = rootView.findViewById(R.id.view_login_forget_pass);
            v.setOnClickListener(onButtonClick);

            passView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                        KeyEvent event) {
                    boolean rc = false;
                    // The keyboard's Done action on the password field logs in like the button
                    // does. Returning true consumes the action, and any other action returns false
                    // so default handling goes on.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        App.activity.hideSoftKeyBoard();
                        onLogin();
                        rc = true;
                    }

                    return rc;
                }
            });

        }

        public void visible() {
            view.setVisibility(View.VISIBLE);
        }

        /**
         * invisible keeps the form's space in the layout, while gone removes it. RegisterTask uses
         * invisible and LoginTask uses gone.
         */
        public void invisible() {
            view.setVisibility(View.INVISIBLE);
        }

        public void gone() {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by both form groups. It is set at construction, so it already exists when the groups
     * wire their buttons in initAllViews, and ids it does not know are ignored.
     */
    View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.button_login) {
                onLogin();
            } else if (id == R.id.button_register) {
                onRegister();
            } else if (id == R.id.view_login_forget_pass) {
                onForgetPassword();
            }
        }
    };

    /**
     * Both values are trimmed. Only the first empty field gets an error per press, so with both
     * fields empty only the user label shows one.
     */
    private void onLogin() {
        String user = mLoginGroup.userView.getText().toString().trim();
        String pass = mLoginGroup.passView.getText().toString().trim();
        if (user.isEmpty()) {
            mLoginGroup.errorLabelUserView.setError(R.string.error_user);
        } else if (pass.isEmpty()) {
            mLoginGroup.errorLabelPassView.setError(R.string.error_pass);
        } else {
            login(user, pass);
        }
    }

    /**
     * Starts the request without the field checks onLogin does. The plain execute call uses
     * AsyncTask's default serial executor, unlike the other tasks here.
     */
    public void login(String user, String pass) {
        new LoginTask().execute(user, pass);
    }

    // ///////////// REGISTER

    class RegisterGroup {
        /**
         * Container of the register tab. Inside it, registerLayout holds the form and messageView
         * holds the text shown after a successful registration, and only one of the two is visible
         * at a time.
         */
        View view;

        View registerLayout;
        View messageView;

        ErrorLabelLayout errorLabelUserView;
        TextView userView;
        ErrorLabelLayout errorLabelEmailView;
        TextView emailView;
        ErrorLabelLayout errorLabelPassView;
        TextView passView;
        ErrorLabelLayout errorLabelPassConfirmView;
        TextView passConfirmView;

        public RegisterGroup(View rootView) {
            view = rootView.findViewById(R.id.view_group_register);
            registerLayout = view.findViewById(R.id.layout_register);
            messageView = view.findViewById(R.id.textview_msg);
            // The form is shown and the message hidden at startup. mTabClick resets them the same
            // way on every register-tab click.
            registerLayout.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);

            errorLabelUserView = (ErrorLabelLayout) rootView
                    .findViewById(R.id.errorlabel_register_user);
            userView = (TextView) rootView
                    .findViewById(R.id.edittext_register_user);
            errorLabelEmailView = (ErrorLabelLayout) rootView
                    .findViewById(R.id.errorlabel_register_email);
            emailView = (TextView) rootView
                    .findViewById(R.id.edittext_register_email);
            errorLabelPassView = (ErrorLabelLayout) rootView
                    .findViewById(R.id.errorlabel_register_pass);
            passView = (TextView) rootView
                    .findViewById(R.id.edittext_register_pass);
            errorLabelPassConfirmView = (ErrorLabelLayout) rootView
                    .findViewById(R.id.errorlabel_register_pass_confirm);
            passConfirmView = (TextView) rootView
                    .findViewById(R.id.edittext_register_pass_confirm);

            AppUtils.initErrorLabelLayout(userView, errorLabelUserView);
            AppUtils.initErrorLabelLayout(emailView, errorLabelEmailView);
            AppUtils.initErrorLabelLayout(passView, errorLabelPassView);
            AppUtils.initErrorLabelLayout(passConfirmView,
                    errorLabelPassConfirmView);

            // Only the register button is wired here. No editor action is set on the confirm
            // field, unlike the login password field.
            View v = rootView.findViewById(R.id.button_register);
            v.setOnClickListener(onButtonClick);
        }

        public void visible() {
            view.setVisibility(View.VISIBLE);
        }

        public void invisible() {
            view.setVisibility(View.INVISIBLE);
        }

        public void gone() {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing both tabs and then selecting the clicked one keeps exactly one tab selected. Only
     * the tab ids produce a fade.
     */
    View.OnClickListener mTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTabLogin.setSelected(false);
            mTabRegister.setSelected(false);
            v.setSelected(true);

            int id = v.getId();

            if (id == R.id.tab_login) {
                AnimUtils.fadeOutAndFadeIn(mRegisterGroup.view, mLoginGroup.view);
            } else if (id == R.id.tab_register) {
                // Show register layout and hide message after alert dialog
                mRegisterGroup.registerLayout.setVisibility(View.VISIBLE);
                mRegisterGroup.messageView.setVisibility(View.GONE);
                // Fades the login container out and the register container in, after restoring the
                // form so a message from an earlier registration does not stay on screen.
                AnimUtils.fadeOutAndFadeIn(mLoginGroup.view,
                        mRegisterGroup.view);
            }
        }

    };

    /**
     * Returns 0 when the passwords are valid, 1 when the first one has fewer than 6 characters,
     * and 2 when the two differ. Length is checked first, so "abc" and "xyz" give 1, while
     * "abcdef" and "abcdeg" give 2.
     */
    public int checkPass(String pass1, String pass2) {
        if (pass1.isEmpty() || pass1.length() < 6) {
            return 1;
        } else {
            if (pass1.compareTo(pass2) != 0) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Fields are checked in the order user, email, password, and only the first failure is
     * labelled. The email is checked only for being non-empty here.
     */
    private void onRegister() {
        String user = mRegisterGroup.userView.getText().toString().trim();
        String email = mRegisterGroup.emailView.getText().toString().trim();
        String pass1 = mRegisterGroup.passView.getText().toString().trim();
        String pass2 = mRegisterGroup.passConfirmView.getText().toString()
                .trim();
        if (user.isEmpty()) {
            mRegisterGroup.errorLabelUserView.setError(R.string.error_user);
        } else if (email.isEmpty()) {
            mRegisterGroup.errorLabelEmailView.setError(R.string.error_email);
        } else {
            int error = checkPass(pass1, pass2);
            if (error == 1) {
                mRegisterGroup.errorLabelPassView.setError(R.string.error_pass1);
            } else if (error == 2) {
                mRegisterGroup.errorLabelPassConfirmView
                        .setError(R.string.error_pass2);
            } else {
                App.activity.hideSoftKeyBoard();
                // The argument order user, password, email must match the indexes that
                // RegisterTask.doInBackground reads.
                new RegisterTask().execute(user, pass1, email);
            }
        }
    }

    // ///////////// GET USER INFO

    // /// METHOD HELPERS

    public void getUserInfo() {
        // Called from LoginTask.onPostExecute after Settings.token is set, because UserInfoTask
        // sends that token.
        new UserInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * rootView is null once the fragment's view is gone. In that case the screen updates are
     * skipped, but a non-null user still reaches the activity and the map load.
     */
    public void updateUIUserInfo(UserInfo userInfo) {
        View rootView = getView();
        // Restores the login form in every case, so a null userInfo, meaning a failed fetch,
        // leaves the user on the form with the loading view hidden.
        if (rootView != null) {
            mLoadingView.setVisibility(View.GONE);
            mLoginGroup.visible();
        }
        if (userInfo != null) {
            if (rootView != null) {
                // A successful fetch closes this screen through the same path as the back key.
                onBackPressed();
                App.activity.showToastOnUiThread("Login is successful");
            }
            App.activity.updateUserInfoView(userInfo);
            new LoadMyMapTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, userInfo);

        }
    }

    /**
     * Loads the user's map off the UI thread. params[0] must be a UserInfo, which updateUIUserInfo
     * supplies only when it is non-null.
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
            // Re-enables the layer manager that LoginTask.onPreExecute disabled.
            App.activity.enableLayerManager(true);
            App.activity.showToastOnUiThread("Load Route Bookmark");
        }
    }

    // //////////// REGISTER TASK

    class RegisterTask extends AsyncTask<Object, Void, Boolean> {
        String mUser;
        String mPass;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The register group is made invisible rather than gone, so the layout keeps its size
            // while the loading view shows.
            mLoadingView.setVisibility(View.VISIBLE);
            mRegisterGroup.invisible();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                String user = (String) params[0];
                String pass = (String) params[1];
                String email = (String) params[2];
                mUser = user;
                mPass = pass;

                // The body holds Username and Password plus a nested UserInfo, whose FirstName and
                // LastName both carry the user name along with the Email.
                String url = "https://maps.service.example/POI.API/Services/MapService.svc/rest/RegisterInactiveUser";
                JSONObject jsParams = new JSONObject();
                jsParams.put("Username", user);
                jsParams.put("Password", pass);

                JSONObject jsUserInfo = new JSONObject();
                jsUserInfo.put("FirstName", user);
                jsUserInfo.put("LastName", user);
                jsUserInfo.put("Email", email);

                jsParams.put("UserInfo", jsUserInfo);

                HttpResponse response = ServiceControl.doPost(url, jsParams);
                StatusLine status = response.getStatusLine();
                // Only HTTP 200 is parsed. Any other status falls through to the final return
                // false, and any exception from the network or from JSON is caught with the same
                // result.
                if (status.getStatusCode() == 200) { // successful
                    // Do process result data

                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);

                    JSONObject jsResult = new JSONObject(result);
                    if (jsResult.optBoolean("IsSuccess")) {
                        return true;
                    } else {
                        // Register fail
                        // Get the error code:
                        if (!jsResult.isNull("Error")) {
                            JSONObject jsError = jsResult
                                    .getJSONObject("Error");
                            String error = jsError.getString("ErrorMessage");
                            Log.e(TAG, error);
                        }
                        return false;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mLoadingView.setVisibility(View.GONE);
            mRegisterGroup.visible();
            // On success the form is swapped for the message. mTabClick swaps them back the next
            // time the register tab is tapped.
            if (result) {
                // Register is successful
                mRegisterGroup.messageView.setVisibility(View.VISIBLE);
                mRegisterGroup.registerLayout.setVisibility(View.GONE);
                App.activity
                        .showToastOnUiThread("Register is successfull\nActive in email");

            } else {
                App.activity
                        .showToastOnUiThread("Register isn't successfull");
            }
        }
    }

    // ///////////RESETPASSWORD TASK

    class ResetPasswordTask extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            // The result string is null for a non-200 status or for any failure other than a
            // timeout, and "-1" for a SocketTimeoutException. Otherwise it is the object at index
            // 0 of the converted response, as text, which onPostExecute parses again.
            try {

                String url = "http://maps.service.example/POI.API/Services/MapService.svc/rest/ResetPassword";
                String email = (String) params[0];
                JSONObject jsParams = new JSONObject();
                jsParams.put("Email", email);

                HttpResponse response = ServiceControl.doPost(url, jsParams);
                StatusLine status = response.getStatusLine();

                if (status.getStatusCode() == 200) {
                    JSONObject jsResult = ServiceControl
                            .convertResponseToJSON(response).getJSONObject(0);
                    return jsResult.toString();
                }

            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) {
                    return "-1";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // The positive button is re-enabled whatever the outcome, undoing the disable done
            // before the task started.
            if (mDlgForgotPassword.isShowing()) {
                mDlgForgotPassword.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(true);
            }
            if (result == null) {
                App.activity.showToastOnUiThread("Service error!!!");
            } else if (result.equals("-1")) { // OUT OF TIME
                App.activity.showToastOnUiThread("Request time out!");
            } else {

                try {
                    JSONObject jsResult = new JSONObject(result);
                    // On success the dialog becomes a confirmation: the positive button reads
                    // Resend, the negative reads OK, the message changes, and the email input is
                    // hidden.
                    if (jsResult.optBoolean("IsSuccess")) {
                        if (mDlgForgotPassword.isShowing()) {
                            final Button positive = mDlgForgotPassword
                                    .getButton(AlertDialog.BUTTON_POSITIVE);
                            positive.setText(R.string.text_resend);
                            // This listener replaces the validating one. It resends mEmail and
                            // disables the button again until the next task ends.
                            positive.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mEmail != null && !mEmail.isEmpty()) {
                                        positive.setEnabled(false);
                                        new ResetPasswordTask()
                                                .executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                        mEmail);
                                    }
                                }
                            });

                            mDlgForgotPassword.getButton(
                                    AlertDialog.BUTTON_NEGATIVE).setText("OK");

                            mDlgForgotPassword
                                    .setMessage(getResources().getString(
                                            R.string.text_email_sent));
                            mDialogView.setVisibility(View.GONE);
                        }
                    } else {
                        // On failure the server's ErrorMessage is shown when an Error object
                        // exists, otherwise "Failed". Text that does not parse as JSON is only
                        // printed.
                        JSONObject error = jsResult
                                .optJSONObject("Error");
                        if (error != null) {
                            App.activity.showToastOnUiThread(error
                                    .optString("ErrorMessage"));
                        } else {
                            App.activity.showToastOnUiThread("Failed");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(result);
        }

    }

    // /// LOGIN TASK

    class LoginTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The layer manager stays disabled until LoadMyMapTask finishes after a successful
            // login.
            App.activity.enableLayerManager(false);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoginGroup.gone();
        }

        @Override
        protected Object doInBackground(Object... params) {
            String user = (String) params[0];
            String pass = (String) params[1];

            try {
                final String url = "https://maps.service.example/POI.VDMS/Service/AuthenticationService.svc/rest/Login";
                JSONObject jsParams = new JSONObject();
                jsParams.put("Username", user);
                jsParams.put("Password", pass);

                HttpResponse response = ServiceControl.doPost(url, jsParams);

                StatusLine status = response.getStatusLine();

                // Returns the parsed object only for HTTP 200 with a non-empty body. Every other
                // case returns null, which onPostExecute treats as a connection failure.
                if (status.getStatusCode() == 200) { // successful
                    // Do process result data
                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);
                    if (result.isEmpty()) {
                        return null;
                    }
                    JSONObject jsResult = new JSONObject(result);
                    return jsResult;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object value) {
            JSONObject jsResult = (JSONObject) value;
            try {
                // On success the token goes into Settings.token for UserInfoTask, and the loading
                // view stays up until updateUIUserInfo hides it.
                if (jsResult.getBoolean("IsSuccess")) {
                    Settings.token = jsResult.getString("Token");
                    getUserInfo();
                } else {
                    // A missing LoginError field throws JSONException and lands in the catch block
                    // below, like a null result does.
                    int loginError = jsResult.getInt("LoginError");
                    String error = "";
                    if (loginError == LOGIN_ERROR_NOT_EXIST) {
                        error = App.res
                                .getString(R.string.login_error_not_exist);
                    } else if (loginError == LOGIN_ERROR_INVALID) {
                        error = App.res
                                .getString(R.string.login_error_invalid);
                        // Fills the placeholder with the attempts left. For example, with
                        // FailedPasswordAttemptLeft equal to 2, "[faillogcount]" becomes "2". If
                        // the field is missing, getInt throws and the catch block shows the
                        // connection message instead.
                        error = error.replace("[faillogcount]", ""
                                + jsResult.getInt("FailedPasswordAttemptLeft"));
                    } else if (loginError == LOGIN_ERROR_INACTIVATE) {
                        error = App.res
                                .getString(R.string.login_error_inactivate);
                    } else if (loginError == LOGIN_ERROR_LOCKED) {
                        error = App.res
                                .getString(R.string.login_error_locked);
                        // Fills "[locktime]" with UnlockTime the same way. If the field is
                        // missing, the catch block handles it.
                        error = error.replace("[locktime]",
                                "" + jsResult.getInt("UnlockTime"));
                    } else if (loginError == LOGIN_ERROR_UNKNOWN) {
                        error = App.res
                                .getString(R.string.login_error_unknown);
                    } else {
                        // Unknown error
                        error = App.res
                                .getString(R.string.login_error_unknown);
                    }
                    // Every failure branch restores the login form so the user can retry.
                    mLoadingView.setVisibility(View.GONE);
                    mLoginGroup.visible();
                    App.activity.showToastOnUiThread(error);
                }
            } catch (Exception e) {
                // A null result (no connection or empty response) also ends up here
                Log.e(TAG, e.toString());
                mLoadingView.setVisibility(View.GONE);
                mLoginGroup.visible();
                App.activity.showToastOnUiThread("Don't connect server.");
            }
        }

    }

    // ////// GET USER INFO TASK

    class UserInfoTask extends
            AsyncTask<Object, Void, UserInfo> {

        @Override
        protected UserInfo doInBackground(
                Object... params) {
            try {

                UserInfo info = null;
                List<Header> headers = new ArrayList<Header>();
                // The token saved by LoginTask is handed to ServiceControl as an Authorization
                // header before the request.
                Header header = new BasicHeader("Authorization", Settings.token);
                headers.add(header);
                ServiceControl.setHeaders(headers);

                final String url = "https://maps.service.example/POI.VDMS/Service/AuthenticationService.svc/rest/GetCurrentUser";
                // The request body is an empty JSON object, so only the header identifies the
                // user.
                JSONObject jsParams = new JSONObject();

                HttpResponse response = ServiceControl.doPost(url, jsParams);

                StatusLine status = response.getStatusLine();

                if (status.getStatusCode() == 200) { // successful
                    // Do process result data

                    HttpEntity entity = response.getEntity();
                    String result = EntityUtils.toString(entity);
                    if (result.isEmpty()) {
                        return null;
                    }

                    JSONObject jsResult = new JSONObject(result);
                    info = new UserInfo();
                    // When parser returns false, the user name and full name both fall back to the
                    // text typed in the login user field.
                    if (!info.parser(jsResult)) {
                        info.userName = mLoginGroup.userView.getText()
                                .toString();
                        info.fullName = mLoginGroup.userView.getText()
                                .toString();
                    }
                } else {
                    // A non-200 status clears the token and returns null, which updateUIUserInfo
                    // treats as a failed login.
                    Settings.token = "";

                }

                return info;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // After an exception, a UserInfo carrying only the typed user name is still
                // returned while the login group exists, so updateUIUserInfo completes the login.
                // Without the group, the token is cleared and null is returned.
                if (mLoginGroup != null) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.userName = mLoginGroup.userView.getText()
                            .toString();
                    userInfo.fullName = mLoginGroup.userView.getText()
                            .toString();
                    return userInfo;
                } else {
                    Settings.token = "";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            // Runs on the UI thread, which updateUIUserInfo needs for its view changes.
            updateUIUserInfo(userInfo);
        }
    }

}
