/*
 * Runs ApiClient end to end against a loopback HttpServer. setUp starts a server whose /echo
 * context answers with JSON naming the method, raw query and body it got, points the debug custom
 * URL at it, and gets the singleton client with a one-header provider. Each test calls
 * client.execute and then blocks on a queue that the callback fills from the request's own thread,
 * so the assertions run only after that thread has answered. The seen queue keeps each /echo
 * exchange, so a test can read the headers that arrived.
 */
package app.http.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.debug.settings.DebugSettings;
import app.http.params.ParamMap;
import app.http.request2.Holder;
import app.http.request2.HttpRequest;
import app.sdk.android.core.common.api.callback.ResponseCallback;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * The type the echo reply is parsed into; its field names match the keys the /echo handler
     * writes.
     */
    public static class Echo {
        String method;
        String query;
        String body;
    }

    /**
     * Each /echo exchange in arrival order; it is polled after the reply, when the request headers
     * can be read.
     */
    private final BlockingQueue<HttpExchange> seen = new LinkedBlockingQueue<>();
    private Application app;
    private HttpServer server;
    private ApiClient client;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back through getAddress().getPort(); a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            seen.add(exchange);
            // The body is put into the JSON reply as it stands, so the reply parses only while the
            // body has no quotes or backslashes, as with "a=1+2".
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getRawQuery gives null when the URL has no query, and string concatenation turns
            // that into the text "null", which the POST assertion expects.
            reply(exchange, 200, "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\""
                    + exchange.getRequestURI().getRawQuery() + "\",\"body\":\"" + body + "\"}");
        });
        server.start();
        // getBaseUrl checks the custom URL first, so with it set here every request of these tests
        // goes to this server.
        new DebugSettings(app).apiEnvironmentCustom.set("http://127.0.0.1:" + server.getAddress().getPort());
        // create gives the same client on each call once it exists, so the custom URL, not the
        // context passed here, decides where requests go.
        client = ApiClient.create(app);
        client.setHeaders(() -> Collections.singletonMap("X-Test", "yes"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The declared length is the UTF-8 byte count, not the character count, so text with multibyte
     * characters still matches; closing the stream ends the exchange.
     */
    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Sends one request and waits up to 10 s for its answer; poll gives null on timeout, and the
     * caller's first getValue then throws. The anonymous subclass has ResponseCallback<Echo> as
     * its generic superclass, which is what ApiClient reads to parse the body into Echo.
     */
    private Holder<Echo> run(HttpRequest request, ParamMap params) throws InterruptedException {
        final BlockingQueue<Holder<Echo>> answers = new LinkedBlockingQueue<>();
        client.execute(request, params, new ResponseCallback<Echo>() {
            @Override
            public void onResponse(HttpRequest request, Holder<Echo> holder) {
                super.onResponse(request, holder);
                answers.add(holder);
            }
        });
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void getSendsQueryAndHeadersAndPostSendsBody() throws Exception {
        ParamMap params = new ParamMap();
        // The space checks encoding: it reaches the GET query as "+", giving "a=1+2".
        params.put("a", "1 2");
        HttpRequest get = new HttpRequest("/echo", HttpRequest.HttpMethod.GET);
        Holder<Echo> holder = run(get, params);

        assertEquals("GET", holder.getValue().method);
        assertEquals("a=1+2", holder.getValue().query);
        assertTrue(holder.getBody().startsWith("{\"method\":\"GET\""));
        HttpExchange exchange = seen.poll(1, TimeUnit.SECONDS);
        assertEquals("yes", exchange.getRequestHeaders().getFirst("X-Test"));
        // The request id travels as an X-Request-Id header alongside the provider's headers.
        assertEquals(get.getRequestId(), exchange.getRequestHeaders().getFirst("X-Request-Id"));

        // The same parameters on a POST go into the body and the URL carries no query.
        holder = run(new HttpRequest("/echo", HttpRequest.HttpMethod.POST), params);
        assertEquals("POST", holder.getValue().method);
        assertEquals("null", holder.getValue().query);
        assertEquals("a=1+2", holder.getValue().body);
    }

    @Test
    public void acceptedRequestIsPolledWithItsKeyUntilDone() throws Exception {
        // Counts hits on /job: the first gets 202 with request_key "k1" and a progress object,
        // each later one 200 with the method and query it saw.
        final AtomicInteger calls = new AtomicInteger();
        server.createContext("/job", exchange -> {
            if (calls.incrementAndGet() == 1) {
                reply(exchange, 202, "{\"request_key\":\"k1\",\"progress\":{}}");
            } else {
                reply(exchange, 200, "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\""
                        + exchange.getRequestURI().getRawQuery() + "\"}");
            }
        });
        final CountDownLatch progressed = new CountDownLatch(1);
        final BlockingQueue<Holder<Echo>> answers = new LinkedBlockingQueue<>();
        client.execute(new HttpRequest("/job", HttpRequest.HttpMethod.POST), new ResponseCallback<Echo>() {
            @Override
            public void onResponse(HttpRequest request, Holder<Echo> holder) {
                answers.add(holder);
            }

            @Override
            public void onProgress(HttpRequest request, HttpRequestController.Progress progress) {
                assertNotNull(progress);
                progressed.countDown();
            }
        });

        // Waits longer than run does, since the answer comes only after the repeated request.
        Holder<Echo> holder = answers.poll(15, TimeUnit.SECONDS);
        // onProgress must have run before the final answer reached onResponse.
        assertEquals(0, progressed.getCount());
        assertEquals("GET", holder.getValue().method);
        // The repeat is a GET carrying the key from the 202 as its query, though the first request
        // was a POST, and it takes exactly two hits.
        assertEquals("request_key=k1", holder.getValue().query);
        assertEquals(2, calls.get());
    }

    @Test
    public void endpointIsTheCustomOneThenTheNamedOneThenTheFirst() {
        // Built over the app's preferences so the changes below reach the client's getBaseUrl.
        DebugSettings settings = new DebugSettings(app);
        client.setEndpoint("Staging", "http://127.0.0.1:2");
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort(), client.getBaseUrl());

        // An empty custom URL counts as unset, so the name in apiEnvironment decides.
        settings.apiEnvironmentCustom.set("");
        settings.apiEnvironment.set("Staging");
        assertEquals("http://127.0.0.1:2", client.getBaseUrl());

        settings.apiEnvironment.set("Unknown");
        // LokaliseSDK registered "Production" first when the app started
        assertEquals("https://ota.lokalise.co/v2.0", client.getBaseUrl());
    }

    /**
     * A raw ResponseCallback's generic superclass is a plain Class, not a ParameterizedType, so
     * ApiClient skips parsing: the body is set and the value stays null.
     */
    @Test
    public void rawCallbackGetsTheBodyAlone() throws Exception {
        final BlockingQueue<Holder> answers = new LinkedBlockingQueue<>();
        client.execute(new HttpRequest("/echo", HttpRequest.HttpMethod.GET), new ResponseCallback() {
            @Override
            public void onResponse(HttpRequest request, Holder holder) {
                answers.add(holder);
            }
        });
        Holder holder = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(holder.getBody().contains("\"GET\""));
        assertNull(holder.getValue());
    }
}
