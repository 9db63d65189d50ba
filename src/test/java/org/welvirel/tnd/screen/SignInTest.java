package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.app.Settings;
import org.welvirel.tnd.backend.BackendServer;

/** J3 sign in from the menu through NewLoginScreen: a wrong password shows the error, the right one signs in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        backend.stop();
        System.clearProperty("tnd.server");
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneSignsIn() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity activity = main.get();
        activity.findViewById(R.id.view_menu_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getFragmentManager().findFragmentByTag(NewLoginScreen.TAG).getView();
        ((TextView) screen.findViewById(R.id.edittext_login_user)).setText("lan");
        ((TextView) screen.findViewById(R.id.edittext_login_pass)).setText("sai-mat-khau");
        screen.findViewById(R.id.button_login).performClick();
        Program.waitUntil("the sign-in error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password, 4 tries left", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_group_login).getVisibility());

        ((TextView) screen.findViewById(R.id.edittext_login_pass)).setText("matkhau123");
        screen.findViewById(R.id.button_login).performClick();
        TextView name = activity.findViewById(R.id.textview_menu_username);
        Program.waitUntil("the signed-in user", () -> name.getText().toString().equals("Nguyễn Thị Lan"));
        assertTrue(!Settings.token.isEmpty());
        assertEquals("lan@mail.example", ((TextView) activity.findViewById(R.id.textview_menu_email)).getText().toString());
        Program.waitUntil("the login screen to close", () -> activity.getFragmentManager().findFragmentByTag(NewLoginScreen.TAG) == null);
        Program.waitUntil("my maps", () -> activity.findViewById(R.id.view_menu_layer_manager).getVisibility() == View.VISIBLE);
    }
}
