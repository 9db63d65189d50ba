package org.welvirel.tnd.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.searcher.POISearcher;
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
