package org.welvirel.tnd.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.searcher.POISearcher;
import org.welvirel.tnd.service.ServiceControl;
import org.welvirel.tnd.utils.DrawerPOIMarker;

/** Starts the program as Android does (LaunchActivity, then MainActivity) against the stand-in backend. */
public final class Program {
    private Program() {
    }

    public static BackendServer startBackend() throws Exception {
        BackendServer backend = BackendServer.start(0);
        System.setProperty("tnd.server", backend.url());
        return backend;
    }

    /** Runs the main looper until the condition holds; the network and worker threads go on meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The app's folder on external storage (VBDFileIO's), which Android makes along with the
     * external cache folder and Robolectric does not.
     */
    public static File dataFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName());
        folder.mkdirs();
        return folder;
    }

    /**
     * Launches LaunchActivity and follows the intent it starts into MainActivity. Each test is a new
     * process on Android: statics holding an earlier test's graphics or results are dropped first.
     */
    public static ActivityController<MainActivity> launchToMain() throws ReflectiveOperationException {
        Field drawer = DrawerPOIMarker.class.getDeclaredField("instance");
        drawer.setAccessible(true);
        drawer.set(null, null);
        POISearcher.getInstance().getPOIs().clear();
        dataFolder();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent[] next = new Intent[1];
        waitUntil("MainActivity to be started", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the main search box and types the text into its field. */
    public static EditText type(MainActivity activity, String text) {
        if (activity.findViewById(R.id.view_show_keyword).isShown())
            activity.findViewById(R.id.view_show_keyword).performClick();
        // the suggestions load categories and history first, then show the category pager
        waitUntil("the suggestions to load", () -> activity.findViewById(R.id.viewpager_category) != null
                && activity.findViewById(R.id.viewpager_category).getVisibility() == View.VISIBLE);
        SearchView box = activity.findViewById(R.id.textview_type_keyword);
        EditText field = box.findViewById(box.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        field.setText(text);
        return field;
    }

    /** Searches the keyword from the main search box and waits for the search to end. */
    public static void searchFor(MainActivity activity, String keyword) {
        type(activity, keyword).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the search to end", () -> !activity.findViewById(R.id.view_loading).isShown());
    }

    /** Posts the body to the url through ServiceControl, as the app does, and returns the reply object. */
    public static JSONObject post(String url, JSONObject body) throws Exception {
        return ServiceControl.convertResponseToJSON(ServiceControl.doPost(url, body)).getJSONObject(0);
    }

    /** Signs in as lan at the backend and returns the token. */
    public static String signIn() throws Exception {
        JSONObject login = new JSONObject().put("Username", "lan").put("Password", "matkhau123");
        return post("http://maps.service.example/POI.VDMS/Service/AuthenticationService.svc/rest/Login", login).getString("Token");
    }

    /** Launches with a settings file holding the token of a fresh sign-in and waits for the user's maps. */
    public static ActivityController<MainActivity> launchSignedIn() throws Exception {
        Files.write(new File(dataFolder(), ".vbd").toPath(),
                ("false\nfalse\n128\ntrue\n" + signIn() + "\n").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> main = launchToMain();
        MainActivity activity = main.get();
        waitUntil("the user's maps", () -> activity.getUserInfo() != null
                && activity.getUserInfo().myMapManager != null
                && activity.findViewById(R.id.view_menu_layer_manager).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Destroys MainActivity if it still runs, stops the backend and forgets the server and the sign-in. */
    public static void finish(ActivityController<MainActivity> main, BackendServer backend) {
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
        if (backend != null) backend.stop();
        System.clearProperty("tnd.server");
        Settings.token = "";
        ServiceControl.setHeaders(null);
    }

    /** The error label that an ErrorLabelLayout shows under its field. */
    public static String errorUnder(View screen, int layout) {
        ViewGroup group = screen.findViewById(layout);
        return ((TextView) group.getChildAt(group.getChildCount() - 1)).getText().toString();
    }

    /** The visible views that have an id: their id names and texts, one a line. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
            out.append(indent).append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                out.append(": ").append(((TextView) view).getText());
            out.append('\n');
            indent += "  ";
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), indent, out);
    }
}
