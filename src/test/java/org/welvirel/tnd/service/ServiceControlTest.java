/*
 * Tests ServiceControl against a JDK HttpServer that each test starts on a free local port, with
 * ServerUrl.PROPERTY pointed at it so that the example hosts reach it. The handler records the
 * request URI it was sent and wraps the posted JSON in an object under "Echo". For paths ending in
 * /Empty it sends no body, so the test can check that such a reply is turned into null.
 */
package org.welvirel.tnd.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Replies through tnd.server from a local server: an object comes back as element 0, no body as null. */
public class ServiceControlTest {
    private HttpServer server;
    private String seen;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Kept so a test can check that only the scheme and host were replaced, for example
            // "/POI.API/.../GetPoiById?x=1" arriving intact.
            seen = exchange.getRequestURI().toString();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/Empty")) {
                // A length of -1 tells HttpServer to send the headers with no body at all.
                exchange.sendResponseHeaders(200, -1);
            } else {
                // The body is pasted in unparsed, so {"PoiId":7} comes back as
                // {"IsSuccess":true,"Echo":{"PoiId":7}}.
                byte[] reply = ("{\"IsSuccess\":true,\"Echo\":" + text + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(reply);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty(ServerUrl.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        System.clearProperty(ServerUrl.PROPERTY);
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void objectReplyIsElementZero() throws Exception {
        HttpResponse response = ServiceControl.doPost("http://maps.example/POI.API/Services/PoiRestService.svc/GetPoiById?x=1",
                new JSONObject().put("PoiId", 7));
        JSONArray root = ServiceControl.convertResponseToJSON(response);
        assertEquals("/POI.API/Services/PoiRestService.svc/GetPoiById?x=1", seen);
        // A single JSON object reply is wrapped as a one-element array.
        assertEquals(1, root.length());
        assertEquals(7, root.getJSONObject(0).getJSONObject("Echo").getInt("PoiId"));
    }

    @Test
    public void noBodyIsNull() throws Exception {
        assertNull(ServiceControl.convertResponseToJSON(ServiceControl.doPost("http://maps.example/Empty", new JSONObject())));
    }
}
