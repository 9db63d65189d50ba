/*
 * Exercises the Volley API clients made by APIsFactory against a backend that Program.startBackend
 * starts; it puts the backend's url in the tnd.server system property. Each test sends requests
 * and gets its replies through reply, which runs the Robolectric main looper until one of the two
 * listeners has fired. BaseApi.token is static and so is shared by every test in the JVM. It is
 * saved when the test instance is built and put back in tearDown, along with stopping the backend
 * and clearing the property, so a token set by one test is not sent by the next.
 */
package com.welvirel.lib.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.welvirel.lib.api.model.params.ParamsFindShortestPath;
import com.welvirel.lib.api.model.params.ParamsFindShortestPathFull;
import com.welvirel.lib.api.model.params.ParamsGeoPoint;
import com.welvirel.lib.api.model.params.ParamsLogin;
import com.welvirel.lib.api.model.params.ParamsRegister;
import com.welvirel.lib.api.model.params.ParamsSearchAll;
import com.welvirel.lib.api.model.result.Result;
import com.welvirel.lib.api.model.result.ResultFindShortestPath;
import com.welvirel.lib.api.model.result.ResultFindShortestPathFull;
import com.welvirel.lib.api.model.result.ResultGroupCategories;
import com.welvirel.lib.api.model.result.ResultLogin;
import com.welvirel.lib.api.model.result.ResultSearchAll;
import com.welvirel.lib.api.model.result.ResultWhatIsHere;
import com.welvirel.lib.model.POI;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BiConsumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welvirel.tnd.app.Program;
import org.welvirel.tnd.backend.BackendServer;

/** API client calls (Volley) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * Read when JUnit builds the test instance, before any test body changes the static token.
     * tearDown and the login test restore the token from here.
     */
    private final String sharedToken = BaseApi.token;
    private BackendServer backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A new backend is started for each test and stopped again in tearDown.
        backend = Program.startBackend();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Puts the static token back, so a token issued during loginChangePasswordAndRegister is
        // not attached to later requests.
        BaseApi.token = sharedToken;
        backend.stop();
        System.clearProperty("tnd.server");
    }

    /** Sends one request and idles the main looper until Volley delivers its reply. */
    @SuppressWarnings("unchecked")
    private static <T extends Result> T reply(BiConsumer<Response.Listener<Result>, Response.ErrorListener> call) {
        // A one-element array lets the lambdas store a result, since they may only capture
        // effectively final locals. A non-null entry is what ends the wait.
        Object[] got = new Object[1];
        // A success value and a VolleyError both land in the same slot. Volley calls these
        // listeners on the main looper, which waitUntil keeps idling.
        call.accept(r -> got[0] = r, e -> got[0] = e);
        Program.waitUntil("the backend's reply", () -> got[0] != null);
        // An error reply becomes an assertion failure with the VolleyError as its cause, so a
        // failed request cannot pass as a result.
        if (got[0] instanceof VolleyError) throw new AssertionError("request failed", (VolleyError) got[0]);
        // The cast is unchecked. If the reply is a different Result subclass, a ClassCastException
        // is raised where the caller assigns it.
        return (T) got[0];
    }

    private ResultLogin login(AuthenApi api, String user, String pass) {
        ParamsLogin params = new ParamsLogin();
        params.user = user;
        params.pass = pass;
        return reply((ok, err) -> api.login(params, ok, err));
    }

    @Test
    public void loginChangePasswordAndRegister() {
        AuthenApi api = (AuthenApi) APIsFactory.create(APIsFactory.TYPE_AUTHEN_API, context);
        // A wrong password comes back as a normal result, not a VolleyError: isSuccess is false,
        // loginError is 0 and failedPasswordAttempLeft is 4.
        ResultLogin wrong = login(api, "lan", "sai");
        assertFalse(wrong.isSuccess);
        assertEquals(0, wrong.loginError);
        assertEquals(4, wrong.failedPasswordAttempLeft);
        ResultLogin signedIn = login(api, "lan", "matkhau123");
        assertTrue(signedIn.isSuccess && !signedIn.token.isEmpty());

        // changePassword depends on the static token holding the token just issued. The token is
        // reset right afterwards, so the next login is sent without it.
        BaseApi.token = signedIn.token;
        ParamsLogin change = new ParamsLogin();
        change.user = "lan";
        change.pass = "matkhau456";
        assertTrue(((ResultLogin) reply((ok, err) -> api.changePassword(change, ok, err))).isSuccess);
        BaseApi.token = sharedToken;
        // Signing in with the new password shows the change reached the backend.
        assertTrue(login(api, "lan", "matkhau456").isSuccess);

        ParamsRegister register = new ParamsRegister();
        register.username = "minh";
        register.password = "matkhau789";
        assertTrue(((ResultLogin) reply((ok, err) -> api.register(register, ok, err))).isSuccess);
        // Registration reports success, but logging in as the new account returns loginError 2
        // instead of success. Only that code is checked.
        assertEquals(2, login(api, "minh", "matkhau789").loginError);
    }

    @Test
    public void poiCalls() throws Exception {
        POIApi api = (POIApi) APIsFactory.create(APIsFactory.TYPE_POI_API, context);
        // A method reference fits the BiConsumer here because getGroupCategories takes only the
        // two listeners.
        ResultGroupCategories groups = reply(api::getGroupCategories);
        assertEquals(6, groups.groups.length);
        assertEquals("Ăn uống", groups.groups[0].nameV);
        assertEquals(1001, groups.groups[0].categories[0].code);

        ParamsSearchAll search = new ParamsSearchAll();
        search.keyword = "Phở Thìn";
        search.take = 10;
        ResultSearchAll found = reply((ok, err) -> api.searchAll(search, ok, err));
        POI pho = found.pois[0];
        assertEquals(1, found.totalCount);
        assertEquals("P0002", pho.nodeId);
        assertEquals("Phố Trần Hưng Đạo", pho.address.street);
        assertEquals(1001, pho.category.categoryCode);
        assertEquals(3, pho.photos.length);

        // Asks what is at the found POI's own coordinates, so the reply must name that same place.
        ParamsGeoPoint here = new ParamsGeoPoint(pho.geoPoint.latitude, pho.geoPoint.longitude);
        ResultWhatIsHere what = reply((ok, err) -> api.whatIsHere(here, ok, err));
        assertEquals("Phở Thìn Bờ Hồ", what.poi.title);

        // Writes a real 16x16 PNG to the cache folder, because uploadBitmap takes a file path
        // rather than a Bitmap.
        File image = new File(context.getCacheDir(), "a.png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff16a085);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Result upload = reply((ok, err) -> api.uploadBitmap("P0002", "Album", image.getPath(), ok, err));
        assertTrue(upload.isSuccess);
        // Running the same search again shows that the upload added a photo to P0002: 3 photos
        // before, 4 now.
        assertEquals(4, ((ResultSearchAll) reply((ok, err) -> api.searchAll(search, ok, err))).pois[0].photos.length);
    }

    @Test
    public void shortestPathBothForms() {
        LocationSearchApi api = (LocationSearchApi) APIsFactory.create(APIsFactory.TYPE_LOCATION_SEARCH_API, context);
        ParamsFindShortestPath path = new ParamsFindShortestPath();
        path.points = new ParamsGeoPoint[]{new ParamsGeoPoint(21.0205, 105.8445), new ParamsGeoPoint(21.0285, 105.8525)};
        path.transportType = 1;
        ResultFindShortestPath route = reply((ok, err) -> api.findShortestPath(path, ok, err));
        route.decodeFullPath();
        assertTrue(route.isSuccess && route.hasValue());
        assertEquals(1, route.resultScript.legs.length);

        ParamsFindShortestPathFull full = new ParamsFindShortestPathFull();
        full.transportType = 1;
        full.setPoints(new GeoPoint(21.0205, 105.8445), new GeoPoint(21.0285, 105.8525));
        ResultFindShortestPathFull reply = reply((ok, err) -> api.findShortestPathFull(full, ok, err));
        ResultFindShortestPath same = new Gson().fromJson(reply.value, ResultFindShortestPath.class);
        same.decodeFullPath();
        assertTrue(same.hasValue());
        assertEquals(route.pathLength, same.pathLength, 0);
        assertEquals(route.fullPath[0].length, same.fullPath[0].length);
        assertEquals(105.8445, same.fullPath[0][0], 1e-6);
    }
}
