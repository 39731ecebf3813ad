// Stand-in for the translation SDK's OTA server, which can't be had here: a JDK HttpServer on this
// machine that holds one translation bundle, a JSON list of LocaleBundle read from a file. The
// bundle's id is the CRC-32 of that file.
//   java -cp target/classes ota.OtaServer <port> <bundle.json>
// GET /android, with the X-Lokalise-Api-Key and X-Lokalise-Project-Id headers, answers
// {"error": {"keys": "<id>", "locale": "<URL of the bundle>"}}; without them, a 401 error.
package ota;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;

public class OtaServer {

    public static HttpServer start(int port, Path bundleFile) throws IOException {
        final byte[] bundle = Files.readAllBytes(bundleFile);
        CRC32 crc = new CRC32();
        crc.update(bundle);
        final String id = String.valueOf(crc.getValue());
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String bundlePath = "/bundle/" + id + ".json";
        server.createContext("/android", exchange -> {
            String key = exchange.getRequestHeaders().getFirst("X-Lokalise-Api-Key");
            String project = exchange.getRequestHeaders().getFirst("X-Lokalise-Project-Id");
            if (key == null || key.isEmpty() || project == null || project.isEmpty()) {
                reply(exchange, 401, "{\"error\": {\"title\": \"Unauthorized\", \"detail\": \"An API key and a project id are required\"}}");
            } else {
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + bundlePath;
                reply(exchange, 200, "{\"error\": {\"keys\": \"" + id + "\", \"locale\": \"" + url + "\"}}");
            }
        });
        server.createContext(bundlePath, exchange -> reply(exchange, 200, bundle));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("OTA server on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
