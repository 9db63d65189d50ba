/*
 * Drives the login screen of a Robolectric-run MainActivity against a local backend and checks the
 * answers the user sees. Each test first calls openLogin, which starts the backend, launches the
 * activity signed out and opens the screen through the menu entry. It keeps both in the fields
 * that tearDown hands to Program.finish. Sign-in attempts go through signIn, which clears the last
 * toast before clicking, so each wait ends on the new answer. Views are looked up in the screen
 * fragment's view, and the main looper is idled where a click must take effect before the next
 * lookup.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.backend.BackendServer;

/** The login screen from the menu: sign in, register, reset password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Set in openLogin and read by tearDown, so each test must call openLogin before anything
     * else.
     */
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    /** Starts the program signed out and opens the login screen from the menu. */
    private View openLogin() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        main.get().findViewById(R.id.view_menu_sign_in).performClick();
        // The menu click only queues the fragment transaction; idling the main looper commits it,
        // so the tag lookup below finds the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // If the screen did not open, the lookup gives null and getView throws, which fails the
        // test at its first step.
        return main.get().getFragmentManager().findFragmentByTag(NewLoginScreen.TAG).getView();
    }

    /** Signs in on the login tab and returns the toast that answers. */
    private static String signIn(View screen, String user, String pass) {
        // Without the reset, a toast from an earlier attempt would satisfy the wait at once and
        // its text would be returned in place of the new answer.
        ShadowToast.reset();
        ((TextView) screen.findViewById(R.id.edittext_login_user)).setText(user);
        ((TextView) screen.findViewById(R.id.edittext_login_pass)).setText(pass);
        screen.findViewById(R.id.button_login).performClick();
        Program.waitUntil("the sign-in answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneSignsIn() throws Exception {
        View screen = openLogin();
        MainActivity activity = main.get();
        // The first wrong try leaves four more, and the login group stays visible so the user can
        // try again.
        assertEquals("Wrong password, 4 tries left", signIn(screen, "lan", "sai-mat-khau"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_group_login).getVisibility());

        signIn(screen, "lan", "matkhau123");
        TextView name = activity.findViewById(R.id.textview_menu_username);
        Program.waitUntil("the signed-in user", () -> name.getText().toString().equals("Nguyễn Thị Lan"));
        // A non-empty token in Settings shows that the sign-in reached the stored settings, not
        // only the menu labels.
        assertTrue(!Settings.token.isEmpty());
        assertEquals("lan@mail.test", ((TextView) activity.findViewById(R.id.textview_menu_email)).getText().toString());
        // The screen closes on its own after a successful sign-in, so this waits for the tagged
        // fragment to leave the manager.
        Program.waitUntil("the login screen to close", () -> activity.getFragmentManager().findFragmentByTag(NewLoginScreen.TAG) == null);
        Program.waitUntil("my maps", () -> activity.findViewById(R.id.view_menu_layer_manager).getVisibility() == View.VISIBLE);
    }

    /** The register tab makes an account that waits for activation. */
    @Test
    public void registerMakesAnInactiveAccount() throws Exception {
        View screen = openLogin();
        screen.findViewById(R.id.tab_register).performClick();
        // Idling lets the tab switch show the register fields before they are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) screen.findViewById(R.id.edittext_register_user)).setText("minh");
        ((TextView) screen.findViewById(R.id.edittext_register_email)).setText("minh@mail.test");
        ((TextView) screen.findViewById(R.id.edittext_register_pass)).setText("bimat456");
        ((TextView) screen.findViewById(R.id.edittext_register_pass_confirm)).setText("bimat456");
        screen.findViewById(R.id.button_register).performClick();
        View message = screen.findViewById(R.id.textview_msg);
        Program.waitUntil("the register answer", () -> ShadowToast.getTextOfLatestToast() != null);
        // A successful register answers with a toast, shows the message view and hides the
        // register layout, all checked below.
        assertEquals("Register is successfull\nActive in email", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_register).getVisibility());

        screen.findViewById(R.id.tab_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new account exists but is not active, so signing in names that state rather than a
        // wrong password.
        assertEquals("The account is not activated yet", signIn(screen, "minh", "bimat456"));
    }

    /** The forgot-password dialog resets the password by e-mail. */
    @Test
    public void forgotPasswordDialogResetsThePassword() throws Exception {
        View screen = openLogin();
        screen.findViewById(R.id.view_login_forget_pass).performClick();
        // Clicking the forgot-password entry shows an AlertDialog, taken from the shadow as the
        // latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_email)).setText("lan@mail.test");
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        confirm.performClick();
        // The button text turning to Resend marks that the backend accepted the e-mail; the button
        // stays enabled so it can be pressed again.
        Program.waitUntil("the e-mail to be sent", () -> confirm.getText().toString().equals("Resend"));
        assertTrue(confirm.isEnabled());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message != null && message.isShown());
        assertEquals("An e-mail to reset the password has been sent", message.getText().toString());
        // After the reset the old password is refused as a first wrong try, which shows the
        // password was changed.
        assertEquals("Wrong password, 4 tries left", signIn(screen, "lan", "matkhau123"));
    }

    /** The other sign-in answers: an unknown user, and the lock after the last wrong try. */
    @Test
    public void unknownUserAndLockedAccountAreNamed() throws Exception {
        View screen = openLogin();
        // An unknown name gets its own answer and does not use up the tries of the existing
        // account.
        assertEquals("The account does not exist", signIn(screen, "khong-co", "matkhau123"));
        // Four wrong tries are answered with 4, 3, 2 and 1 tries left; the fifth wrong try, below,
        // locks the account.
        for (int left = 4; left > 0; left--)
            assertEquals("Wrong password, " + left + " tries left", signIn(screen, "lan", "sai"));
        assertEquals("The account is locked for 30 minutes", signIn(screen, "lan", "sai"));
        // Once locked, even the right password gets the lock answer.
        assertEquals("The account is locked for 30 minutes", signIn(screen, "lan", "matkhau123"));
    }

    /** The register tab's password rule: a short password or a confirmation that differs is named and sends nothing. */
    @Test
    public void registerNamesAShortOrUnmatchedPassword() throws Exception {
        View screen = openLogin();
        screen.findViewById(R.id.tab_register).performClick();
        ((TextView) screen.findViewById(R.id.edittext_register_user)).setText("minh");
        ((TextView) screen.findViewById(R.id.edittext_register_email)).setText("minh@mail.test");
        ((TextView) screen.findViewById(R.id.edittext_register_pass)).setText("bi456");
        screen.findViewById(R.id.button_register).performClick();
        // A 5-character password fails the 6-character minimum, and the message appears under the
        // password's error label.
        assertEquals("The password needs at least 6 characters", Program.errorUnder(screen, R.id.errorlabel_register_pass));
        ((TextView) screen.findViewById(R.id.edittext_register_pass)).setText("bimat456");
        ((TextView) screen.findViewById(R.id.edittext_register_pass_confirm)).setText("bimat457");
        screen.findViewById(R.id.button_register).performClick();
        assertEquals("The passwords do not match", Program.errorUnder(screen, R.id.errorlabel_register_pass_confirm));
        // The message view stays hidden, unlike after a successful register, because no request
        // was sent.
        assertEquals(View.GONE, screen.findViewById(R.id.textview_msg).getVisibility());
        // Signing in as the rejected user shows that no account was made.
        assertEquals("The account does not exist", signIn(screen, "minh", "bimat456"));
    }
}
