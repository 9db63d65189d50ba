/*
 * Hosts the map app's main activity. Each create resets the shared image loader and shows
 * MainScreen in content_frame. It then loads Settings and builds the slide-in side menu, which
 * receives every touch event. Menu clicks open screens through addScreen, which stacks them over
 * main_container on the fragment back stack. Sign-out and sign-in both run through
 * updateUserInfoView, which refreshes the menu text and the map overlays. Back presses go first to
 * the open menu, then to the visible screen or MainScreen, and otherwise need a second press
 * within two seconds. Settings are saved in onDestroy.
 */
package org.welvirel.tnd.app;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.special.ResideMenu.ResideMenu;
import com.welvirel.mobile.utility.image.ImageLoader;
import com.elnotra.core.ds.TStack;

import java.io.File;

import org.oscim.android.MapActivity;
import org.oscim.map.Map;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.layers.overlays.MyMapOverlay;
import org.welvirel.tnd.layers.overlays.POIFavoriteOverlay;
import org.welvirel.tnd.layers.overlays.RouteBookMarkerOverlay;
import org.welvirel.tnd.layers.overlays.UserInfoOverlay;
import org.welvirel.tnd.layers.overlays.VBDOverlay;
import org.welvirel.tnd.screen.MainScreen;
import org.welvirel.tnd.screen.MyFavoriteScreen;
import org.welvirel.tnd.screen.NewLoginScreen;
import org.welvirel.tnd.screen.ProfileScreen;
import org.welvirel.tnd.screen.Screen;
import org.welvirel.tnd.screen.SettingScreen;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.service.ServiceControl;

/**
 * Implements OnClickListener so that the side menu's rows report their clicks to onClick.
 */
public class MainActivity extends MapActivity implements View.OnClickListener{
    public static final boolean TEST = false;
    public static final String TAG = MainActivity.class.getName();

    /**
     * Holds the last alpha passed through setActionBarBackgroundAlpha. It starts at 0, which
     * matches the setAlpha(0) in onCreate, so isActionBarTransparent is true until a nonzero alpha
     * is set.
     */
    private int mActionBarAlpha;
    /**
     * Stays null when the activity has no action bar, and setActionBarBackgroundAlpha then does
     * nothing.
     */
    private Drawable mActionBarBackgroundDrawable;

    private ResideMenu mResideMenu;
    /**
     * Inflated in initMenu. updateUserInfoView and enableLayerManager look up rows inside it, so
     * they must not run before initMenu.
     */
    private View mMenuView = null;
    /**
     * Only MainScreen is pushed here, once per create; screens opened later go on the fragment
     * back stack instead.
     */
    TStack<Screen> mStackScreen = new TStack<Screen>();

    /**
     * Null means signed out; only updateUserInfoView assigns it.
     */
    private UserInfo mUserInfo;


    /**
     * Reattaches the shared drawable with whatever alpha it currently carries; it does not reset
     * the alpha.
     */
    public void restoreActionBarDefault(){
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setBackgroundDrawable(mActionBarBackgroundDrawable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: the screens are built anew below on every create.
        super.onCreate(null);

        Log.d(TAG, "onCreate");

        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            mActionBarBackgroundDrawable = this.getResources().getDrawable(R.drawable.ab_background);
            actionBar.setBackgroundDrawable(mActionBarBackgroundDrawable);
            // The action bar starts hidden and fully transparent; screens such as onSettings make
            // it opaque and show it when they need it.
            mActionBarBackgroundDrawable.setAlpha(0);
            // A transparent color as the logo hides the logo while keeping the up arrow enabled.
            actionBar.setLogo(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.hide();
        }

        setContentView(R.layout.activity_main);

        // The setup below runs on every create, including when the activity is recreated from
        // saved state.
        {
            // Publishes this instance globally so that other code can reach the current activity.
            App.activity = this;
            // An image loader left from an earlier instance has its cache cleared before a new
            // loader replaces it.
            if (App.imageLoader != null) {
                App.imageLoader.clearCache();
                App.imageLoader = null;
            }
            // App.folder is joined directly with "temp", so it must already end with a separator
            // for temp to be a subfolder.
            String folderCache = App.folder + "temp" + File.separator;
            App.imageLoader = new ImageLoader(this, folderCache);

            // MainScreen is a singleton placed with replace in content_frame. It is not on the
            // back stack that addScreen uses for main_container.
            Screen screen = MainScreen.getInstance();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, screen, MainScreen.TAG)
                    .commit();

            // Overrides the static initial value of tokenDefault with the resource string before
            // Settings.load runs.
            Settings.tokenDefault = this.getResources().getString(R.string.token_default);

            mStackScreen.push(screen);

            // If reading fails partway, fields read before the failure keep their new values and
            // the rest keep their defaults.
            Settings.load(App.fileIO);

            // Must run before any touch arrives, because dispatchTouchEvent hands every event to
            // mResideMenu.
            initMenu();


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The first tap on the up arrow only hides the soft keyboard if it was showing; otherwise
        // it acts as back. Every item is reported as handled.
        if(item.getItemId() == android.R.id.home){
            if(!hideSoftKeyBoard())
                onBackPressed();
        }
        return true;
    }

    public void initMenu(){
        mResideMenu = new ResideMenu(this);
        mResideMenu.setBackgroundColor(0xff3f4856);
        mResideMenu.attachToActivity(this);
        mResideMenu.setMenuListener(menuListener);
        mResideMenu.setScaleValue(0.5859f);
        // Swiping toward the right-side menu is disabled; openMenu opens the left side.
        mResideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);

        // Inflated without a parent. Each clickable row below is routed to onClick.
        mMenuView = LayoutInflater.from(this).inflate(R.layout.new_fragment_menu, null);
        mResideMenu.addMenuItem(mMenuView, 0);
        mMenuView.findViewById(R.id.view_menu_sign_in).setOnClickListener(this);
        mMenuView.findViewById(R.id.view_menu_layer_manager).setOnClickListener(this);
        mMenuView.findViewById(R.id.view_menu_settings).setOnClickListener(this);
        mMenuView.findViewById(R.id.view_menu_about).setOnClickListener(this);
        mMenuView.findViewById(R.id.view_menu_help).setOnClickListener(this);
        mMenuView.findViewById(R.id.view_menu_log_out).setOnClickListener(this);
        mMenuView.findViewById(R.id.view_menu_exit).setOnClickListener(this);

        // This login screen is created only to call getUserInfo; it is never added to the fragment
        // manager.
        NewLoginScreen loginScreen = new NewLoginScreen();
        loginScreen.getUserInfo();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The menu's result becomes the activity's result for every touch event.
        return mResideMenu.dispatchTouchEvent(ev);
    }

    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {

        }

        @Override
        public void closeMenu() {

        }
    };


    @Override
    public void onClick(View v){
        final int id = v.getId();

        // The menu is closed on every click, including the about and help rows, which do nothing
        // else.
        mResideMenu.closeMenu();

        if(id == R.id.view_menu_sign_in){
            onLogin();
        }else if(id == R.id.view_menu_layer_manager){
            onLayerManager();
        }else if(id == R.id.view_menu_settings){
            onSettings();
        }else if(id == R.id.view_menu_about){

        }else if(id == R.id.view_menu_help){

        }else if(id == R.id.view_menu_log_out){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sign out");
            // OK sits on the negative button and Cancel on the neutral one. Confirming empties the
            // token, which is what onLogin checks for to decide the user is signed out. The token
            // reaches the settings file only when onDestroy calls Settings.save.
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Settings.token = "";
                    ServiceControl.setHeaders(null);
                    updateUserInfoView(null);
                }
            });
            builder.setNeutralButton("Cancel", null);

            AlertDialog dlg = builder.create();
            dlg.show();
        }else if(id == R.id.view_menu_exit){
            // Finishing leads to onDestroy, which saves settings and releases MainScreen.
            finish();
        }
    }


    public void openMenu() {
        mResideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
    }

    public void closeMenu(){
        mResideMenu.closeMenu();
    }

    /**
     * onLogin, onSettings and onLayerManager all lock the menu before opening their screen.
     */
    public void lockMenu(){
        mResideMenu.lockMenu();
    }

    public void unlockMenu(){
        mResideMenu.unlockMenu();
    }

    public boolean isDrawerLock() {
        return mResideMenu.isLocked();
    }

    public UserInfo getUserInfo(){
        return mUserInfo;
    }

    /**
     * A null userInfo signs the user out in the UI. The full name falls back to the user name when
     * it is null or empty. Signing out hides the email, log-out and layer-manager rows. Signing in
     * shows email and log-out but leaves the layer-manager row to enableLayerManager. Afterwards
     * MainScreen's favorites, the route and POI overlays and the map are refreshed.
     */
    public void updateUserInfoView(UserInfo userInfo){
        mUserInfo = userInfo;
        TextView tvFullName = (TextView)mMenuView.findViewById(R.id.textview_menu_username);
        TextView tvEmail = (TextView)mMenuView.findViewById(R.id.textview_menu_email);
        if(userInfo != null) {
            if (userInfo.fullName != null && !userInfo.fullName.isEmpty())
                tvFullName.setText(userInfo.fullName);
            else
                tvFullName.setText(userInfo.userName);

            tvEmail.setText(userInfo.email);
            tvEmail.setVisibility(View.VISIBLE);
            mMenuView.findViewById(R.id.view_menu_log_out).setVisibility(View.VISIBLE);
        }else{
            tvFullName.setText(R.string.text_menu_sign_in);
            tvEmail.setVisibility(View.GONE);
            mMenuView.findViewById(R.id.view_menu_log_out).setVisibility(View.GONE);
            mMenuView.findViewById(R.id.view_menu_layer_manager).setVisibility(View.GONE);
        }

        MainScreen mainScreen = MainScreen.getInstance();
        mainScreen.updatePOIFavorites(false);

        // Unlike the lookups below, this cast has no instanceof check; a missing overlay is simply
        // skipped.
        UserInfoOverlay userInfoOverlay = (UserInfoOverlay)mainScreen.getMapLayers().getOverlay(UserInfoOverlay.TAG);
        if(userInfoOverlay != null)
            userInfoOverlay.updateRouteOverlay(mUserInfo);
        if(mUserInfo == null){
            // Route bookmarks are cleared and the result screen hidden only on sign-out.
            VBDOverlay overlay = mainScreen.getMapLayers().getOverlay(RouteBookMarkerOverlay.TAG);
            if(overlay instanceof RouteBookMarkerOverlay)
                ((RouteBookMarkerOverlay)overlay).updateRouteOverlay(null);

            mainScreen.hideResultScreen();
        }

        // Both POI layers are updated with null on every call, whether the user is signing in or
        // out.
        VBDOverlay overlay = mainScreen.getMapLayers().getOverlay(POIFavoriteOverlay.TAG);
        if(overlay instanceof POIFavoriteOverlay){
            ((POIFavoriteOverlay)overlay).updatePOIsLayer(null);
        }

        overlay = mainScreen.getMapLayers().getOverlay(MyMapOverlay.TAG);
        if(overlay instanceof MyMapOverlay){
            ((MyMapOverlay)overlay).updatePOIsLayer(null);
        }

        // Comes from MapActivity and is checked for null before the forced redraw.
        Map map = map();
        if(map!=null)
            map.updateMap(true);
    }

    public void enableLayerManager(boolean enabled){
        View v = mMenuView.findViewById(R.id.view_menu_layer_manager);
        if(enabled)
            v.setVisibility(View.VISIBLE);
        else
            v.setVisibility(View.GONE);
    }


    public void onLogin(){
        lockMenu();
        Settings.token.trim();
        // An empty token opens the login screen. Otherwise the profile screen gets mUserInfo,
        // which stays null until updateUserInfoView sets it.
        if(Settings.token.isEmpty()) {
            NewLoginScreen loginScreen = new NewLoginScreen();
            addScreen(loginScreen);
        }else{
            ProfileScreen screen = new ProfileScreen();
            screen.setUserInfo(mUserInfo);
            addScreen(screen);
        }
    }

    public void onSettings(){
        lockMenu();
        // Only the settings screen sets the action bar here: fully opaque, titled and shown.
        setActionBarBackgroundAlpha(255);
        setActionBarTitle("Settings");
        showActionBar();

        SettingScreen screen = new SettingScreen();
        addScreen(screen);
    }

    public void onLayerManager(){
        lockMenu();

        MyFavoriteScreen screen = new MyFavoriteScreen();
        addScreen(screen);
    }

    /**
     * Adds the screen with add rather than replace, so screens below it stay in main_container.
     * Its name serves as both tag and back-stack entry name. The four animations are enter, exit,
     * pop-enter and pop-exit: screens slide left on open and right on back.
     */
    public void addScreen(Screen screen){
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.animator.fragment_slide_left_enter,
                        R.animator.fragment_slide_left_exit,
                        R.animator.fragment_slide_right_enter,
                        R.animator.fragment_slide_right_exit)
                .add(R.id.main_container, screen, screen.getName())
                .addToBackStack(screen.getName())
                .commit();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
    }


    /**
     * Stays true for 2000 ms after a back press that no screen consumed.
     */
    private boolean backpressed = false;
    @Override
    public void onBackPressed(){
        if(mResideMenu.isOpened()){
            mResideMenu.closeMenu();
            return;
        }

        // The top screen in main_container handles back when it exists and is visible; otherwise
        // MainScreen does. A press neither consumes needs a second press. Example: a press at 0 s
        // shows the toast, and a second press at 1.5 s calls super, which pops the back stack or
        // finishes. A second press at 2.5 s only shows the toast again.
        Screen screen = (Screen)getFragmentManager().findFragmentById(R.id.main_container);
        if(screen == null || !screen.isVisible()) {
            screen = MainScreen.getInstance();
            if (screen.onBackPressed()) {
                return;
            }
        }else{
            if(screen.onBackPressed()){
                return;
            }
        }

        if(backpressed){
            super.onBackPressed();
        }else {
            showToastOnUiThread("Press back again to exit");
            backpressed = true;
            // The Handler is created on the UI thread, so the reset runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backpressed = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume(){
        Log.d(TAG, "onResume");

        super.onResume();
    }
    @Override
    protected void onPause(){
        // A POI search still running is cancelled whenever the activity leaves the foreground.
        POISearcher.getInstance().cancel();
        Log.d(TAG, "onPause");
        super.onPause();

    }
    @Override
    protected void onStop(){
        Log.d(TAG, "onStop");
        super.onStop();
    }
    @Override
    protected void onRestart(){
        Log.d(TAG, "onRestart");
        super.onRestart();

    }
    @Override
    protected void onDestroy(){
        Log.d(TAG, "onDestroy");
        // Within this class, settings are written only here; MainScreen is released before
        // super.onDestroy.
        Settings.save(App.fileIO);
        MainScreen.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Safe to call from any thread: runOnUiThread runs the toast at once on the UI thread or posts
     * it there.
     */
    public void showToastOnUiThread(final String text){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public void showToastOnUiThread(final int resId){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(MainActivity.this, resId, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Returns the action bar so callers can chain calls on it; null when there is none.
     */
    public ActionBar showActionBar(){
        ActionBar actionBar = this.getActionBar();
        if(actionBar != null){
            if(!actionBar.isShowing())
                actionBar.show();
        }
        return actionBar;
    }

    public ActionBar hideActionBar(){
        ActionBar actionBar = this.getActionBar();
        if(actionBar != null){
            if(actionBar.isShowing())
                actionBar.hide();
        }
        return actionBar;
    }

    /**
     * Drawable alpha runs from 0 (transparent) to 255 (opaque). Setting the same value again is
     * skipped, and nothing happens without an action bar.
     */
    public void setActionBarBackgroundAlpha(int alpha){
        if(mActionBarBackgroundDrawable != null){
            if(mActionBarAlpha != alpha){
                mActionBarAlpha = alpha;
                mActionBarBackgroundDrawable.setAlpha(alpha);
            }
        }
    }

    /**
     * Reads the stored value, not the drawable itself.
     */
    public boolean isActionBarTransparent(){
        return mActionBarAlpha == 0;
    }

    public ActionBar setActionBarTitle(String title){
        ActionBar actionBar = this.getActionBar();
        if(actionBar != null){
            actionBar.setTitle(title);
        }
        return actionBar;
    }

    public ActionBar setActionBarTitle(int resId){
        ActionBar actionBar = this.getActionBar();
        if(actionBar != null){
            actionBar.setTitle(resId);
        }
        return actionBar;
    }


    /**
     * Returns 0 when there is no action bar.
     */
    public int getActionBarHeight(){
        ActionBar actionBar = this.getActionBar();
        int y = 0;
        if(actionBar != null){
            y = actionBar.getHeight();
        }
        return y;
    }

    /**
     * True only if this call hid the keyboard. The focused view loses focus either way, and
     * nothing happens when no view has focus.
     */
    public boolean hideSoftKeyBoard(){
        View v = MainActivity.this.getCurrentFocus();
        boolean bRet = false;
        if(v!= null){
            InputMethodManager inputManager = (InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            bRet = inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            v.clearFocus();
        }
        return bRet;
    }

    /**
     * Same as the no-argument form, but uses the given view's window token instead of the current
     * focus.
     */
    public boolean hideSoftKeyBoard(View v){
        boolean bRet = false;
        if(v!= null){
            InputMethodManager inputManager = (InputMethodManager)MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            bRet = inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            v.clearFocus();
        }
        return bRet;
    }
}
