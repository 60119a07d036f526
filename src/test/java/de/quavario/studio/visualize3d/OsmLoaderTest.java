/*
 * Runs OsmLoader's building and tree task against a local HTTP server to show that the system
 * property redirects the Overpass request. The server records each request path with its decoded
 * body and answers with an empty element list. The locale, the property and the server are all
 * restored in the finally block.
 */
package de.quavario.studio.visualize3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Group;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Envelope;

/** Buildings and trees come from the Overpass server named by {@code -Dquavario.overpass.url}. */
class OsmLoaderTest {

    @Test
    void theOverpassPropertyRedirectsTheQuery() throws Exception {
        byte[] answer = "{\"elements\":[]}".getBytes(StandardCharsets.UTF_8);
        List<String> queries = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the property URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getPath() + " "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // If JavaFX already runs in this JVM, startup throws IllegalStateException, which is
            // ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        Locale locale = Locale.getDefault();
        try {
            // A German locale makes locale-sensitive number formatting write a decimal comma; the
            // check for "(47." below shows that the query's coordinates keep a point.
            Locale.setDefault(Locale.GERMANY);
            System.setProperty(OsmLoader.OVERPASS_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/api/interpreter");
            OsmLoader loader = new OsmLoader("EPSG:2056", s -> { }, s -> { }, null, null, 15, null);
            Task<Group> task = loader.loadOsmDataTask(new Envelope(2683000, 2683500, 1247000, 1247500), 2683000, 1247000);
            // run() executes on this thread, so the request has finished before the asserts.
            task.run();
            assertEquals(1, queries.size());
            assertTrue(queries.get(0).startsWith("/api/interpreter data=[out:json]"), queries.get(0));
            assertTrue(queries.get(0).contains("way[\"building\"](47."), queries.get(0));
        } finally {
            Locale.setDefault(locale);
            System.clearProperty(OsmLoader.OVERPASS_URL_PROPERTY);
            server.stop(0);
        }
    }
}
