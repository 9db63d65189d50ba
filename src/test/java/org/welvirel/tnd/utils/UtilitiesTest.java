/*
 * Exercises utility classes that share no state: action flags grouped by ActionManager, CSV rows
 * with quoted fields, AppUtils.downloadFileByUrl against the backend and a local server, removal
 * of Vietnamese marks by TrimSign, and polyline encoding. Only the download tests start the
 * backend; tearDown passes the field, which is null for the other tests, to Program.finish with no
 * activity.
 */
package org.welvirel.tnd.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnotra.core.basic.Ref;
import com.elnotra.core.ds.TArray;
import com.welvirel.mobile.utility.ActionManager;
import com.sun.net.httpserver.HttpServer;
import com.welvirel.mobile.utility.csv.CSVReader;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.text.Normalizer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.backend.BackendServer;
import org.welvirel.tnd.utils.async.AsyncTaskEx;

/** Utilities: grouped action flags, CSV reading, multi-part download, sign-free text, polyline encoding. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private BackendServer backend;

    @After
    public void tearDown() {
        Program.finish(null, backend);
    }

    @Test
    public void actionFlagsByGroup() {
        ActionManager actions = new ActionManager();
        assertTrue(actions.addGroup(0) && actions.addGroup(1) && actions.addGroup(2));
        // Adding group 1 a second time returns false.
        assertFalse(actions.addGroup(1));
        assertTrue(actions.resetGroup(0, true));
        // A group with no actions has nothing active, with or without a Ref to fill.
        assertFalse(actions.isGroupHasActive(0) || actions.isGroupHasActive(0, new Ref<Integer>()));
        assertTrue(actions.addAction(1, 10) && actions.addAction(1, 11) && actions.addAction(2, 20));
        // Group 3 was never added, so an action cannot be put in it.
        assertFalse(actions.addAction(3, 30));
        assertFalse(actions.isGroupHasActive(1) || actions.getActionActive());
        assertTrue(actions.enableAction(1, 11) && actions.activeGroup(2));
        // Action 12 was never added to group 1, so it cannot be enabled.
        assertFalse(actions.enableAction(1, 12));
        Ref<Integer> ref = new Ref<>();
        assertTrue(actions.isGroupHasActive(1, ref));
        // The Ref is filled with the active action of group 1, which is 11.
        assertEquals(11, (int) ref.get());
        // activeGroup(2) made action 20 active, while 10 in group 1 stays inactive because only 11
        // was enabled there.
        assertTrue(actions.isGroupHasActive(2, 20) && !actions.isGroupHasActive(1, 10));
        TArray<Integer> groups = new TArray<>();
        assertTrue(actions.getActionActive(groups));
        // Groups 1 and 2 each have an active action, so two groups are reported.
        assertEquals(2, groups.getSize());
        assertTrue(actions.getActionActive());
        // Active actions come out one at a time, 11 and then 20, after which isOutOfActionActive
        // reports none left.
        assertEquals(11, actions.getNextAction());
        assertEquals(20, actions.getNextAction());
        assertTrue(actions.isOutOfActionActive());
        assertTrue(actions.resetGroup(1, false) && actions.disableAction(2, 20));
        // Once group 1 is reset and action 20 is disabled, no group and no action is active.
        assertFalse(actions.isGroupHasActive(ref) || actions.getActionActive(new Ref<Integer>()));
    }

    @Test
    public void csvRowsWithQuotedFields() throws Exception {
        CSVReader csv = new CSVReader(new StringReader("name,note\nA,\"x, y\"\nB,\"say \"\"hi\"\"\",\nC,\"two\nlines\"\n"));
        // The header line is not returned: the first readNext already gives row A, with the comma
        // inside quotes kept as text.
        assertArrayEquals(new String[]{"A", "x, y"}, csv.readNext());
        // A doubled quote inside a quoted field reads as a single quote, and the trailing comma
        // adds an empty third field.
        assertArrayEquals(new String[]{"B", "say \"hi\"", ""}, csv.readNext());
        // A line break inside quotes stays in the field instead of ending the row; after the last
        // row, readNext gives null.
        assertArrayEquals(new String[]{"C", "two\nlines"}, csv.readNext());
        assertNull(csv.readNext());
        csv.close();
    }

    @Test
    public void downloadInPartsJoinsTheWholeFile() throws Exception {
        backend = Program.startBackend();
        String url = "http://tiles.example/Layers/roads.geojson";
        byte[] whole;
        // Fetches the file directly to get the expected bytes for comparing with the multi-part
        // result.
        try (InputStream in = new URL(backend.url() + "/Layers/roads.geojson").openStream()) {
            whole = in.readAllBytes();
        }
        File folder = new File(Program.dataFolder(), "download");
        // A one-element array, so the anonymous task can store the latest progress value that the
        // test reads.
        float[] last = {0};
        AsyncTaskEx<Void, Float, Void> task = new AsyncTaskEx<Void, Float, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                last[0] = values[0];
            }
        };
        AppUtils.downloadFileByUrl(url, folder.getPath(), "layer.json", task, true);
        assertArrayEquals(whole, Files.readAllBytes(new File(folder, "layer.json").toPath()));
        // Only layer.json is left in the folder after the parts are joined.
        assertEquals(1, folder.list().length);
        // Progress reaches the test through the task's updates, so the wait polls until the last
        // value is exactly 1.
        Program.waitUntil("the progress to reach the end", () -> last[0] == 1f);
    }

    @Test
    public void failedDownloadKeepsTheOldFile() throws Exception {
        backend = Program.startBackend();
        File folder = new File(Program.dataFolder(), "download");
        folder.mkdirs();
        File kept = new File(folder, "layer.json");
        Files.write(kept.toPath(), "{}".getBytes());
        // A missing remote file makes the download return false and leaves the existing layer.json
        // as it was.
        assertFalse(AppUtils.downloadFileByUrl("http://tiles.example/Layers/none.geojson", folder.getPath(), "layer.json", null, true));
        assertEquals("{}", new String(Files.readAllBytes(kept.toPath())));

        // A server that sends the whole body for every byte range, with no length or with one.
        HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/", ex -> {
            byte[] body = "[1,2,3,4,5,6,7,8,9]".getBytes();
            // A length of 0 makes HttpServer stream the body chunked with no length, while
            // "/length" declares the full length; either way, every ranged request gets the whole
            // body.
            ex.sendResponseHeaders(200, ex.getRequestURI().getPath().equals("/chunked") ? 0 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        whole.start();
        System.setProperty("tnd.server", "http://127.0.0.1:" + whole.getAddress().getPort());
        AsyncTaskEx<Void, Float, Void> task = new AsyncTaskEx<Void, Float, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                return null;
            }
        };
        try {
            for (String path : new String[] {"/chunked", "/length"})
                assertFalse(AppUtils.downloadFileByUrl("http://tiles.example" + path, folder.getPath(), "layer.json", task, true));
        } finally {
            // Stops the local server even if an assert above fails.
            whole.stop(0);
        }
        assertEquals("{}", new String(Files.readAllBytes(kept.toPath())));
    }

    @Test
    public void trimSignDropsEveryVietnameseMark() {
        String letters = "aáàảãạăắằẳẵặâấầẩẫậeéèẻẽẹêếềểễệiíìỉĩịoóòỏõọôốồổỗộơớờởỡợuúùủũụưứừửữựyýỳỷỹỵđ";
        letters += letters.toUpperCase();
        // The expected text is built independently: NFD splits each letter into base and marks,
        // the marks are removed, and đ/Đ are mapped by hand because they have no decomposition.
        String plain = Normalizer.normalize(letters, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D');
        assertEquals(plain, TrimSign.getIntances().unicodeTrimSign(letters));
        // Digits, spaces and punctuation pass through unchanged, so "Phở Thìn 24/7!" becomes "Pho
        // Thin 24/7!".
        assertEquals("Pho Thin 24/7!", TrimSign.getIntances().unicodeTrimSign("Phở Thìn 24/7!"));
    }

    @Test
    public void polylineMatchesTheKnownFormat() throws Exception {
        // The encoded format writes latitude first, so each pair here is longitude then latitude;
        // at a factor of 1e5, values keep five decimals.
        double[] points = {-120.2, 38.5, -120.95, 40.7, -126.453, 43.252};
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", PolylineEncode.encode(points, 1e5));
        assertArrayEquals(points, PolylineEncode.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@", 1e5), 1e-9);
        // The repeated latitude gives a zero delta, and -0.000001 and 0 test a tiny negative value
        // and zero. With six decimals in 105.848279 and a tolerance of 1e-9, this passes only if
        // the default factor keeps at least six decimals.
        double[] hanoi = {105.8456, 21.01988, 105.848279, 21.01988, -0.000001, 0};
        assertArrayEquals(hanoi, PolylineEncode.decode(PolylineEncode.encode(hanoi)), 1e-9);
    }
}
