/*
 * Checks the history screen against the HistoryDatabase singleton. The test clears the database,
 * inserts two keywords with the numbers 1000 and 2000, then opens settings and the history screen
 * and reads the rows through the list's shadow. The entry with 2000 is listed first. Deleting that
 * row leaves the other one, and confirming delete-all empties both the list and the database.
 */
package org.welvirel.tnd.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.database.HistoryDatabase;

/** Search history: list, delete one, delete all. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {
    private BackendServer backend;
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        Program.finish(main, backend);
    }

    @Test
    public void listsDeletesOneAndDeletesAll() throws Exception {
        backend = Program.startBackend();
        main = Program.launchToMain();
        MainActivity activity = main.get();
        HistoryDatabase history = HistoryDatabase.getInstance(activity);
        // The database outlives activities, so it is cleared first to make the row counts exact.
        history.deleteAll();
        history.insert("phở", 1000);
        history.insert("cà phê", 2000);

        activity.findViewById(R.id.view_menu_settings).performClick();
        Program.waitUntil("the settings screen", () -> activity.findViewById(R.id.button_setting_history) != null);
        activity.findViewById(R.id.button_setting_history).performClick();
        Program.waitUntil("the history screen", () -> activity.findViewById(R.id.listview_history_all_data) != null);
        ListView list = activity.findViewById(R.id.listview_history_all_data);
        // populateItems makes the shadowed ListView create its adapter rows so getChildCount
        // matches the data; it is called again after each change.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // The keyword inserted with 2000 is the first row, ahead of the one inserted with 1000.
        assertEquals("cà phê", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        list.getChildAt(0).findViewById(R.id.history_item_delete).performClick();
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("phở", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        activity.findViewById(R.id.history_delete_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete-all needs confirming in the dialog; idling runs the work the positive button
        // posts before the list is read again.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        assertEquals(0, list.getChildCount());
        assertEquals(0, history.query().length);
    }
}
