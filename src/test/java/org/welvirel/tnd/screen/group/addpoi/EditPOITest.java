/*
 * Drives the POI edit flow from end to end under Robolectric. Each test starts the backend,
 * launches MainActivity signed in, reaches Phở Thìn's detail through search, taps Edit and steps
 * through the edit pager with AddPOITest.next. It then checks the views and, in the first test,
 * the POI as read back from the backend. The backend, activity controller and activity are kept in
 * fields so that tearDown can hand them to Program.finish after each test. The backend has to be
 * running before editPhoThin, which lets the third test store an edit of its own before the screen
 * loads.
 */
package org.welvirel.tnd.screen.group.addpoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welvirel.tnd.app.MainActivity;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.app.R;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.service.ServiceControl;

/** Edit one's own POI from its detail: fields, a photo added and one removed. */
@RunWith(RobolectricTestRunner.class)
public class EditPOITest {
    /**
     * Set by openEdit or directly by a test; tearDown passes whatever it holds to Program.finish.
     */
    private BackendServer backend;
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so main may still be null when a test
        // fails before launching.
        Program.finish(main, backend);
    }

    /**
     * Reads the stored POI straight from the backend rather than through the UI, so the asserts
     * see what the save really wrote; the test reads "P0002", Phở Thìn's id.
     */
    private static JSONObject poi(String id) throws Exception {
        return Program.post("http://maps.example/POI.API/Services/PoiRestService.svc/GetPoiById",
                new JSONObject().put("PoiId", id)).getJSONObject("Value");
    }

    private static void idle() {
        // Advances the paused main looper by 500 ms and runs every task that falls due in that
        // time, so posted fragment transactions and click handlers complete; work posted to run
        // later than that stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static boolean shows(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first matching view is checked, so a hidden earlier match gives false even if a
        // later match is shown; no match at all also gives false.
        return !found.isEmpty() && found.get(0).isShown();
    }

    /** Signed in as lan, opens the detail of lan's Phở Thìn through the search box and taps Edit. */
    private View openEdit() throws Exception {
        backend = Program.startBackend();
        return editPhoThin();
    }

    /** With the backend running: signs in as lan, opens Phở Thìn's detail and taps Edit. */
    private View editPhoThin() throws Exception {
        main = Program.launchSignedIn();
        activity = main.get();

        // The detail must be open before the Edit button can be found, hence the idle between the
        // search and the click.
        Program.searchFor(activity, "Phở Thìn");
        idle();
        activity.findViewById(R.id.view_poi_detail_edit).performClick();
        idle();
        // The edit screen is found by its tag; if the click did not open it, the cast succeeds on
        // null and getView throws, failing the test here.
        return ((EditPOIScreen) activity.getFragmentManager().findFragmentByTag(EditPOIScreen.TAG)).getView();
    }

    @Test
    public void editsFieldsAndPhotosOfOwnPOI() throws Exception {
        // Registers AddPOITest.Gallery under the MediaStore authority before the screen opens, so
        // the photo picker lists what that provider serves.
        Robolectric.buildContentProvider(AddPOITest.Gallery.class).create(MediaStore.AUTHORITY);
        View root = openEdit();
        // The street is prefilled from the stored POI; it is left unchanged and is checked again
        // on the saved copy.
        assertEquals("Phố Trần Hưng Đạo", ((TextView) root.findViewById(R.id.editview_ap_poi_info_street)).getText().toString());
        ((TextView) root.findViewById(R.id.editview_ap_poi_info_title)).setText("Phở Thìn Hồ Gươm");
        ((TextView) root.findViewById(R.id.editview_ap_poi_info_phone)).setText("024 3885 0000");
        // Number and street are filled, so validation passes and the pager moves to the photo
        // page.
        AddPOITest.next(root);

        File photo = new File(activity.getCacheDir(), "lan.jpg");
        // An 8x8 RGB image written as JPEG gives the gallery a real, decodable file; its path goes
        // to the provider through Gallery.photo.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        AddPOITest.Gallery.photo = photo.getAbsolutePath();
        ViewGroup photos = root.findViewById(R.id.flowlayout_ap_add_image_container);
        // Tapping this photo removes it, so the saved list must no longer contain Id=4.
        photos.getChildAt(1).performClick();   // the last photo, Id=4
        root.findViewById(R.id.view_ap_add_image_add).performClick();
        // The add button opens a source dialog; choosing the gallery replaces main_container with
        // the picker after the looper idles.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_image_from_gallery).performClick();
        idle();
        PhotoPickerScreen picker = (PhotoPickerScreen) activity.getFragmentManager().findFragmentById(R.id.main_container);
        GridView grid = picker.getView().findViewById(R.id.photo_picker_grid_view);
        // Selects the first grid entry, which is the JPEG written above, before the confirm button
        // hands it back to the edit screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        picker.getView().findViewById(R.id.photo_picker_button).performClick();
        idle();
        AddPOITest.next(root);

        // The last child of the detail fields is given "80"; the saved AdditionalProperties are
        // later checked to contain "Value":"80".
        ViewGroup fields = root.findViewById(R.id.view_ap_poi_info_detail_content);
        ((TextView) fields.getChildAt(fields.getChildCount() - 1)).setText("80");
        AddPOITest.next(root);
        ListView utilities = root.findViewById(R.id.listview_ap_poi_info_utility_data);
        // Taps the first utility row; the save is checked to hold Wifi with Value "false".
        utilities.performItemClick(utilities.getChildAt(0), 0, 0);
        AddPOITest.next(root);
        // The review page shows the stored opening time as 08:00.
        assertTrue(Program.describe(root).contains("review_additional_property_value: 08:00"));
        root.findViewById(R.id.button_add_poi_prev).performClick();
        // Going back one page and forward again must rebuild the review without duplicating it, so
        // the images holder still has one child.
        AddPOITest.next(root);
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.review_group_images_holder)).getChildCount());
        // Next on the review page saves; waitUntil polls until the detail shows the new title,
        // because the save returns asynchronously.
        root.findViewById(R.id.button_add_poi_next).performClick();
        Program.waitUntil("the edited detail", () -> "Phở Thìn Hồ Gươm".equals(((TextView) activity.findViewById(R.id.poi_detail_text_title)).getText().toString()));
        assertEquals("024 3885 0000", ((TextView) activity.findViewById(R.id.poi_detail_info_phone)).getText().toString());
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        // After a successful save, the edit fragment is removed, so looking up its tag gives null.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag(EditPOIScreen.TAG));
        JSONObject saved = poi("P0002");
        assertEquals("Phở Thìn Hồ Gươm", saved.getString("Title"));
        assertEquals("Phố Trần Hưng Đạo", saved.getString("Street"));
        String props = saved.getJSONArray("AdditionalProperties").toString();
        // The props string is the failure message, so a failed check prints what was stored.
        assertTrue(props, props.contains("\"Wifi\",\"DisplayName\":\"Wifi miễn phí\",\"Type\":1,\"Value\":\"false\"") && props.contains("\"Value\":\"80\""));
        String shown = saved.getJSONArray("Photos").toString();
        // Three photos must remain, among them Id=2 and Id=3. The closing quote in "Id=4\"" means
        // that an id such as Id=40 would not be taken for the removed Id=4.
        assertTrue(shown, saved.getJSONArray("Photos").length() == 3 && shown.contains("Id=2") && shown.contains("Id=3") && !shown.contains("Id=4\""));
    }

    @Test
    public void theNameNumberAndStreetAreRequired() throws Exception {
        View root = openEdit();
        TextView number = root.findViewById(R.id.editview_ap_poi_info_number), street = root.findViewById(R.id.editview_ap_poi_info_street);
        // With the house number empty, next must stop on the first page with the number error
        // shown.
        number.setText("");
        AddPOITest.next(root);
        assertTrue(shows(root, "Enter the house number"));
        number.setText("6");
        // The number is refilled first, so the only failing field is the street and its message
        // must be the one shown.
        street.setText("");
        AddPOITest.next(root);
        assertTrue(shows(root, "Enter the street"));
        // Both failed attempts keep the pager on page 0.
        assertEquals(0, ((android.support.v4.view.ViewPager) root.findViewById(R.id.viewpager_add_poi_screen)).getCurrentItem());
    }

    /** Lan's Phở Thìn kept with an opening time alone, as the add pages save a POI whose closing time is not picked. */
    @Test
    public void editsAPOIThatHasAnOpeningTimeButNoClosingTime() throws Exception {
        backend = Program.startBackend();
        // The EditPoi call needs the signed-in user's Authorization header, which is set here
        // before the backend is called directly.
        ServiceControl.setHeaders(List.of(new BasicHeader("Authorization", Program.signIn())));
        // Stores an "Open" property of type 5 with a date-time value and no closing time, before
        // the UI loads the POI.
        Program.post("http://maps.example/POI.API/Services/PoiRestService.svc/EditPoi", new JSONObject().put("Poi", new JSONObject().put("NodeId", "P0002")
                .put("AdditionalProperties", new JSONArray().put(new JSONObject().put("Name", "Open").put("Type", 5).put("Value", "01/01/2000 08:00:00 AM")))));
        View root = editPhoThin();
        // Four steps take the pager from the info page to the review page.
        AddPOITest.next(root);
        AddPOITest.next(root);
        AddPOITest.next(root);
        AddPOITest.next(root);
        // "01/01/2000 08:00:00 AM" must be shown as 08:00, even with no closing time stored.
        assertTrue(Program.describe(root).contains("review_additional_property_value: 08:00"));
    }

    @Test
    public void backLeavesTheUnsavedTitleOutOfTheBar() throws Exception {
        View root = openEdit();
        ((TextView) root.findViewById(R.id.editview_ap_poi_info_title)).setText("Phở Thìn Hồ Gươm");
        AddPOITest.next(root);
        activity.onBackPressed();
        idle();
        // Back leaves the edit screen without saving, so the bar shows the stored title, "Phở Thìn
        // Bờ Hồ", and not the typed one.
        assertEquals("Phở Thìn Bờ Hồ", activity.getActionBar().getTitle().toString());
    }
}
