/*
 * Checks the tile fetcher against a local HTTP server that is started fresh before each test. The
 * server logs every requested path, answers paths under /tiles/ with one small PNG and answers
 * anything else with 404. The first test selects a custom source and follows one tile from its
 * background download into the disk cache, where a second fetcher finds it without a request. The
 * second test redirects the default style through the system property and checks three things: the
 * row counted from the south, the pause before a failed tile is asked for again, and rows outside
 * the world. After each test the property is cleared, the server is stopped and the cache
 * directory is deleted.
 */
package de.quavario.studio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Background map tiles from a local tile server: once through a user-defined
 * {@link CustomTileSource}, once through {@code -Dquavario.tiles.url} on the default style.
 */
class OsmTileFetcherTest {

    /**
     * Bound to port 0 in startServer, so the system picks a free port; base then holds the scheme,
     * the loopback host and that port.
     */
    private HttpServer server;
    private String base;
    /**
     * The server's handler threads write to this list while the test thread reads it, hence a
     * copy-on-write list; its size tells how often the server was asked for anything.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * A name unique per test instance, so neither test finds tiles that the other one cached, and
     * cleanUp deletes only this directory.
     */
    private final String cacheName = "j6-tile-test-" + System.nanoTime();

    @BeforeEach
    void startServer() throws IOException {
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        // One red pixel at (10, 20) marks the image, so a test can tell that the decoded tile is
        // the one this server sent.
        tile.setRGB(10, 20, Color.RED.getRGB());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tile, "png", png);
        byte[] bytes = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean found = path.startsWith("/tiles/");
            // A length of -1 sends no body, which suits the 404; for a 200 the full PNG length is
            // declared before the bytes are written.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            if (found) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void cleanUp() throws IOException {
        System.clearProperty(OsmTileFetcher.TILES_URL_PROPERTY);
        server.stop(0);
        Path dir = MapTileCache.directoryFor(cacheName);
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every file before its directory, so each directory is already
            // empty when it is deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }

    @Test
    void aCustomSourceIsFetchedInTheBackgroundAndThenServedFromTheDiskCache() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        OsmTileFetcher fetcher = new OsmTileFetcher(cacheName, arrived::countDown);
        CustomTileSource local = new CustomTileSource("Local", base + "/tiles/{z}/{x}/{y}.png", "[Me](http://example.invalid)");
        fetcher.select(local);

        // Column 9 at zoom 3 wraps around to column 1.
        assertNull(fetcher.getTile(3, 9, 2), "the first request only starts the download");
        assertTrue(arrived.await(20, TimeUnit.SECONDS), "the tile callback did not run");
        BufferedImage tile = fetcher.getTile(3, 1, 2);
        assertNotNull(tile);
        assertEquals(Color.RED.getRGB(), tile.getRGB(10, 20));
        // Exactly one request: the tile was downloaded once under the wrapped column (9 - 8 = 1
        // with 8 columns at zoom 3), and the later getTile did not ask the server again.
        assertEquals(List.of("/tiles/3/1/2.png"), requests);
        assertEquals(local, fetcher.getCustomSource());
        assertEquals("[Me](http://example.invalid)", fetcher.getDisplayAttribution());

        // A new fetcher on the same cache reads the tile from disk without asking the server.
        OsmTileFetcher second = new OsmTileFetcher(cacheName, null);
        second.select(local);
        assertNotNull(second.getTileFromCacheOnly(3, 1, 2));
        // Still one request, so the second fetcher, which has no callback, got the tile from the
        // disk cache alone.
        assertEquals(1, requests.size());
    }

    @Test
    void theTilesPropertyRedirectsTheDefaultStyleAndMissingTilesAreNotAskedForAgainAtOnce() {
        System.setProperty(OsmTileFetcher.TILES_URL_PROPERTY, base + "/tms/{z}/{x}/{-y}.png");
        OsmTileFetcher fetcher = new OsmTileFetcher(cacheName, null);
        fetcher.select(OsmTileFetcher.MapStyle.OSM_STANDARD);

        // The server has no /tms/ tiles: the row is counted from the south, 2^4 - 1 - 5 = 10.
        assertNull(fetcher.getTileOrWait(4, 7, 5));
        assertEquals(List.of("/tms/4/7/10.png"), requests);
        assertNull(fetcher.getTile(4, 7, 5));
        assertEquals(1, requests.size(), "a failed tile must wait before it is requested again");
        // Rows outside the world are never requested.
        assertNull(fetcher.getTileOrWait(4, 7, 16));
        // At zoom 4 the rows run from 0 to 15, so row 16 is out of range and the request count
        // stays at one.
        assertEquals(1, requests.size());
    }
}
