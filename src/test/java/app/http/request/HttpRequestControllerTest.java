/*
 * Calls HttpRequestController.execute directly and synchronously on the test thread, against a
 * loopback server whose handlers run on a cached pool. The helpers build a GET, reset it and set
 * its base URL in the order ApiClient.execute uses, then return the Response. The tests cover
 * read-timeout retries and their X-Retry header, the clock-offset repeat, where the error code
 * comes from, and the switch for the request log. retries gathers what the handlers see, for
 * checks after execute returns.
 */
package app.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import app.http.request2.HttpRequest;
import app.lib.sdk.core.common.ResponseParser;
import app.lib.sdk.core.common.http.response.Response;
import app.prefs.Prefs;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestControllerTest {

    private Application app;
    private HttpServer server;
    private HttpRequestController controller;
    /**
     * Handlers add to this from server threads, so the list is synchronized.
     */
    private final List<String> retries = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // With the default executor, handlers run one at a time on the server's dispatcher thread;
        // the cached pool lets the slow handler sleep while the next attempt is served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The controller is reached through the client's package-private field.
        controller = ApiClient.create(app).controller;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Response execute(String path) {
        return execute("http://127.0.0.1:" + server.getAddress().getPort(), path);
    }

    private Response execute(String baseUrl, String path) {
        HttpRequest request = new HttpRequest(path, HttpRequest.HttpMethod.GET);
        request.reset();
        request.baseUrl = baseUrl;
        // A null query sends no parameters.
        return controller.execute(request, null);
    }

    @Test
    public void readTimeoutsRetryWithXRetryThenGive408() {
        server.createContext("/slow", exchange -> {
            retries.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Retry")));
            try {
                Thread.sleep(16000);
            } catch (InterruptedException e) {
                // the server is stopping
            }
            exchange.close();
        });

        assertEquals(408, execute("/slow").getErrorCode());
        assertEquals(List.of("null", "1", "2", "3", "4", "5"), retries);
    }

    @Test
    public void clockErrorsSyncTheOffsetFromDateAndRepeatOnce() {
        // Every /clock answer is 401 with code 7 and subcode 1105; the subcode becomes the error
        // code and the request is repeated once, giving two hits.
        server.createContext("/clock", exchange -> {
            retries.add(exchange.getRequestURI().getPath());
            ApiClientTest.reply(exchange, 401, "{\"code\":7,\"subcode\":1105}");
        });

        assertEquals(1105, execute("/clock").getErrorCode());
        assertEquals(2, retries.size());
        // getTime minus the current time is the stored offset, e.g. about -40 000 for a stored -40
        // 000. The 2 s margin covers the whole-second Date header and the time the calls take.
        long offset = new ServerClock(new Prefs(app, "http_controller")).timeOffset.getTime() - System.currentTimeMillis();
        // the server's Date is now: the offset kept is the 40 s the controller keeps behind it
        assertTrue("offset " + offset, Math.abs(offset + 40_000L) < 2000);

        retries.clear();
        // A 200 whose body has code 100 is repeated once too, and 100 becomes the error code.
        server.createContext("/code", exchange -> {
            retries.add(exchange.getRequestURI().getPath());
            ApiClientTest.reply(exchange, 200, "{\"code\":100}");
        });
        assertEquals(100, execute("/code").getErrorCode());
        assertEquals(2, retries.size());
    }

    @Test
    public void errorCodesComeFromTheBodyTheStatusOrAFailedConnection() throws IOException {
        server.createContext("/coded", exchange -> ApiClientTest.reply(exchange, 500, "{\"code\":42}"));
        server.createContext("/plain", exchange -> ApiClientTest.reply(exchange, 503, "{}"));
        server.createContext("/text", exchange -> ApiClientTest.reply(exchange, 404, "Not found"));
        server.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });

        assertEquals(42, execute("/coded").getErrorCode());
        Response plain = execute("/plain");
        assertEquals(503, plain.getErrorCode());
        assertEquals(503, plain.getHttpCode());
        assertEquals(404, execute("/text").getErrorCode());
        assertEquals(401, execute("/empty").getErrorCode());
        int closedPort;
        // Binding port 0 and closing at once leaves a port that nothing listens on, so the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(0, execute("http://127.0.0.1:" + closedPort, "/plain").getErrorCode());

        assertEquals(-1, ResponseParser.parseCode("not json"));
        assertEquals(-1, ResponseParser.parseSubcode("{\"code\":3}"));
    }

    @Test
    public void requestLogFollowsTheDebugSwitch() {
        server.createContext("/ok", exchange -> ApiClientTest.reply(exchange, 200, "{}"));
        execute("/ok");
        assertFalse(logged());

        app.getSharedPreferences("debug_preferences", 0).edit().putBoolean("api_log", true).commit();
        execute("/ok");
        assertTrue(logged());
    }

    /**
     * True when any captured log entry has a tag starting "HTTPRequest /ok".
     */
    private static boolean logged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("HTTPRequest /ok")) {
                return true;
            }
        }
        return false;
    }
}
