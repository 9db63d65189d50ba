/*
 * Checks ServerUrl.map. With the property set, a URL's scheme, host and port are replaced by the
 * property's value while its path and query are kept; with the property cleared, URLs come back
 * unchanged. The property is cleared after each test so that it does not reach the next one.
 */
package org.welvirel.tnd.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class ServerUrlTest {
    @After
    public void clear() {
        System.clearProperty(ServerUrl.PROPERTY);
    }

    @Test
    public void setServerKeepsPathAndQuery() {
        System.setProperty(ServerUrl.PROPERTY, "http://127.0.0.1:8089");
        assertEquals("http://127.0.0.1:8089/POI.API/Services/PoiRestService.svc/SearchAll?a=1&b=x/y",
                ServerUrl.map("https://maps.mapservice.example:8443/POI.API/Services/PoiRestService.svc/SearchAll?a=1&b=x/y"));
        // A URL with no path gets "/" before its query, and a file path with no scheme passes
        // through as given.
        assertEquals("http://127.0.0.1:8089/?TYPE=1", ServerUrl.map("http://maptiles.example?TYPE=1"));
        assertEquals("/sdcard/a.jpg", ServerUrl.map("/sdcard/a.jpg"));
    }

    @Test
    public void unsetLeavesUrlsAsNamed() {
        String url = "http://images.mapprovider.example/Images/Version.ashx?Provider=Developer&Lang=VN";
        assertEquals(url, ServerUrl.map(url));
    }
}
