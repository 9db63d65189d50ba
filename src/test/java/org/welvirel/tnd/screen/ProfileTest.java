/*
 * Tests the profile screen, opened from the menu's sign-in row while signed in. It covers editing
 * the birthday and full name and saving through the back-press dialog, changing the password, and
 * the change-password validation messages. It also checks that chosen home and work places survive
 * signing out and in. openProfile starts the backend and app and clears toasts. waitForToast
 * clears them again after reading, so each wait needs a new toast. pickPlace drives the address
 * search shown in the main container, and placeMarkers reads marker titles from the user overlay.
 * Results are checked on screen and by posting to the authentication service.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.data.user.UserInfo;
import org.welvirel.tnd.layers.overlays.UserInfoOverlay;
import org.welvirel.tnd.utils.AppUtils;

/** Profile from the menu when signed in: edit and save, change password, pick the home and work places. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Base of the authentication service, used to read the saved user back and to try the new
     * password.
     */
    private static final String AUTH = "http://maps.service.example/POI.VDMS/Service/AuthenticationService.svc/rest/";
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    private static String waitForToast(String what) {
        // Waits for any toast, takes its text, then resets so the next wait cannot match this one.
        Program.waitUntil(what, () -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    /** Starts the program signed in as lan and opens the profile from the menu's sign-in row. */
    private View openProfile() throws Exception {
        backend = Program.startBackend();
        main = Program.launchSignedIn();
        MainActivity activity = main.get();
        // Toasts raised during launch are cleared so the first waitForToast sees only the
        // profile's own.
        ShadowToast.reset();
        // While signed in, this row opens the profile screen, found next by its tag.
        activity.findViewById(R.id.view_menu_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag(ProfileScreen.TAG).getView();
    }

    /** Picks the first place found for the keyword from the profile's row and returns its address. */
    private String pickPlace(View screen, int row, String keyword) {
        screen.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The place search is the fragment shown in the main container, so it is found by
        // container id.
        View select = main.get().getFragmentManager().findFragmentById(R.id.main_container).getView();
        ((SearchView) select.findViewById(R.id.user_address_search_view)).setQuery(keyword, true);
        RecyclerView list = select.findViewById(R.id.user_address_recycle_view);
        // Places are searched asynchronously; the wait ends once the list has a row.
        Program.waitUntil("the places found", () -> list.getChildCount() > 0);
        // The first row's address is read before the click, so it can be compared with what the
        // profile then shows.
        String address = ((TextView) list.getChildAt(0).findViewById(R.id.item_user_address_addres)).getText().toString();
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return address;
    }

    /** The titles of the home and work markers on the map. */
    private static List<String> placeMarkers() {
        ItemizedLayer layer = (ItemizedLayer) ((UserInfoOverlay) MainScreen.getInstance().getMapLayers().getOverlay(UserInfoOverlay.TAG)).getMarkersLayer();
        // Titles come in the layer's item order; the tests expect home first, then work.
        return layer.getItemList().stream().map(m -> ((MarkerItem) m).getTitle()).collect(Collectors.toList());
    }

    @Test
    public void editSaveAndChangePassword() throws Exception {
        View screen = openProfile();
        MainActivity activity = main.get();
        assertEquals("lan", ((TextView) screen.findViewById(R.id.textview_profile_username)).getText().toString());
        assertEquals("Female", ((TextView) screen.findViewById(R.id.textview_profile_gender)).getText().toString());

        screen.findViewById(R.id.profile_birthday_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so 4 is May, and the profile shows 05/17/1991.
        picker.updateDate(1991, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("05/17/1991", ((TextView) screen.findViewById(R.id.textview_profile_birthday)).getText().toString());

        screen.findViewById(R.id.profile_fullname_edit).performClick();
        EditText fullName = screen.findViewById(R.id.edittext_profile_fullname);
        fullName.setText("Lan Nguyễn");
        // The editor's done action commits the typed name to the profile.
        fullName.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Back with unsaved changes opens a confirm dialog whose positive button saves.
        activity.onBackPressed();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Saved", waitForToast("the profile to be saved"));
        // The menu header shows the new name as soon as the save succeeds.
        assertEquals("Lan Nguyễn", ((TextView) activity.findViewById(R.id.textview_menu_username)).getText().toString());
        // The server's copy is read back to prove the save reached it, not only the screen.
        JSONObject user = Program.post(AUTH + "GetCurrentUser", new JSONObject()).getJSONObject("Value");
        assertEquals("Lan Nguyễn", user.getString("FirstName"));
        // The edit leaves the gender as it was, which the server returns as 1.
        assertEquals(1, user.getInt("Gender"));
        // The birthday comes back in the server's JSON time form and is converted with the
        // profile's own pattern.
        assertEquals("05/17/1991", AppUtils.convertJsonTimeToTime(user.getString("Birthday"), UserInfo.BIRTHDAY_PATTERN));

        screen.findViewById(R.id.profile_change_password).performClick();
        ((TextView) screen.findViewById(R.id.profile_old_password)).setText("matkhau123");
        ((TextView) screen.findViewById(R.id.profile_new_password)).setText("matkhau456");
        ((TextView) screen.findViewById(R.id.profile_verify_password)).setText("matkhau456");
        screen.findViewById(R.id.profile_confirm_change_password).performClick();
        assertEquals("Password changed", waitForToast("the password to be changed"));
        // A successful change puts the screen back on the info group.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_group_info).getVisibility());
        // The server then accepts a login with the new password.
        assertTrue(Program.post(AUTH + "Login", new JSONObject().put("Username", "lan").put("Password", "matkhau456")).getBoolean("IsSuccess"));
    }

    /** Picked home and work places are saved, shown on the map, and back in the profile after signing out and in. */
    @Test
    public void pickedHomeAndWorkAreSavedAndComeBack() throws Exception {
        View screen = openProfile();
        MainActivity activity = main.get();
        String home = pickPlace(screen, R.id.profile_living_place, "Phở Thìn");
        assertEquals(home, ((TextView) screen.findViewById(R.id.textview_profile_living_place)).getText().toString());
        // The chosen address must start with the restaurant's house number.
        assertTrue(home.startsWith("6, "));
        String work = pickPlace(screen, R.id.profile_work_place, "Bảo tàng Phụ nữ");
        // Back opens the save dialog, and its positive button stores both places.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Saved", waitForToast("the places to be saved"));
        // After the save, the map shows the two places as markers, home first.
        assertEquals(List.of("Phở Thìn Bờ Hồ", "Bảo tàng Phụ nữ Việt Nam"), placeMarkers());

        activity.onBackPressed();
        // Log out asks for confirmation; the negative button is pressed, and the markers cleared
        // afterwards show it signs the user out.
        activity.findViewById(R.id.view_menu_log_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), placeMarkers());
        activity.findViewById(R.id.view_menu_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View login = activity.getFragmentManager().findFragmentByTag(NewLoginScreen.TAG).getView();
        ((TextView) login.findViewById(R.id.edittext_login_user)).setText("lan");
        ((TextView) login.findViewById(R.id.edittext_login_pass)).setText("matkhau123");
        login.findViewById(R.id.button_login).performClick();
        // The sign-in counts as done once the user info exists and the login fragment is gone.
        Program.waitUntil("the sign-in", () -> activity.getUserInfo() != null && activity.getFragmentManager().findFragmentByTag(NewLoginScreen.TAG) == null);
        // The same two markers come back after the new sign-in.
        assertEquals(List.of("Phở Thìn Bờ Hồ", "Bảo tàng Phụ nữ Việt Nam"), placeMarkers());
        activity.findViewById(R.id.view_menu_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The profile is reopened to read the place rows again.
        screen = activity.getFragmentManager().findFragmentByTag(ProfileScreen.TAG).getView();
        assertEquals(home, ((TextView) screen.findViewById(R.id.textview_profile_living_place)).getText().toString());
        assertEquals(work, ((TextView) screen.findViewById(R.id.textview_profile_work_place)).getText().toString());
    }

    /** The change-password rules: each wrong field is named and no change is asked for. */
    @Test
    public void changePasswordNamesEachWrongField() throws Exception {
        View screen = openProfile();
        // The old password is left empty, the new one has four characters and the verify field
        // differs, so all three rules fail at once.
        screen.findViewById(R.id.profile_change_password).performClick();
        ((TextView) screen.findViewById(R.id.profile_new_password)).setText("ngan");
        ((TextView) screen.findViewById(R.id.profile_verify_password)).setText("khac");
        screen.findViewById(R.id.profile_confirm_change_password).performClick();
        // Program.errorUnder reads the message shown under each field.
        assertEquals("Enter the old password", Program.errorUnder(screen, R.id.profile_old_password_validation));
        assertEquals("The new password needs at least 6 characters", Program.errorUnder(screen, R.id.profile_new_password_validation));
        assertEquals("The passwords do not match", Program.errorUnder(screen, R.id.profile_verify_password_validation));
        // The password form stays open and the confirm button stays enabled, ready for another
        // try.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_group_password).getVisibility());
        assertTrue(screen.findViewById(R.id.profile_confirm_change_password).isEnabled());
    }
}
