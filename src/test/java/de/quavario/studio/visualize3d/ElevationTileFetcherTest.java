/*
 * The tests start a local HttpServer that answers every path with a blank 256 × 256 PNG and
 * records each request path. The elevation URL property is pointed at that server, one tile is
 * fetched, and the recorded paths are returned. Both tests expect exactly one request for the
 * tile. The second test first places an empty file where the cached tile would be.
 */
package de.quavario.studio.visualize3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import de.quavario.studio.MapTileCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Terrain tiles come from the server named by {@code -Dquavario.elevation.url}. */
class ElevationTileFetcherTest {

    @Test
    void theElevationPropertyRedirectsTheTileDownload() throws Exception {
        // The {z}/{x}/{y} placeholders of the URL template are filled with 12, 2140 and 1436.
        assertEquals(List.of("/terrarium/12/2140/1436.png"), fetchFromStandIn(false));
    }

    @Test
    void aZeroLengthCachedTileIsDownloadedAgain() throws Exception {
        // An empty cached file still leads to one download.
        assertEquals(List.of("/terrarium/12/2140/1436.png"), fetchFromStandIn(true));
    }

    /** Fetches one tile from a local server, optionally over an empty cache file; returns the requests. */
    private static List<String> fetchFromStandIn(boolean emptyCacheFile) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB), "png", png);
        // The handler runs on server threads while the test reads the list, hence a thread-safe
        // list.
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // The response length is the exact PNG size.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The nanoTime suffix gives each run its own cache, so files from an earlier run cannot
        // answer the request.
        String cacheName = "h13-elevation-test-" + System.nanoTime();
        try {
            // The property is set before the fetcher is created.
            System.setProperty(ElevationTileFetcher.ELEVATION_URL_PROPERTY,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/terrarium/{z}/{x}/{y}.png");
            ElevationTileFetcher fetcher = new ElevationTileFetcher(cacheName, null);
            if (emptyCacheFile) {
                // The test assumes the cache directory is the cache name plus "_elevation", and
                // the file name is z_x_y.png.
                Files.createFile(MapTileCache.directoryFor(cacheName + "_elevation").resolve("12_2140_1436.png"));
            }
            BufferedImage tile = fetcher.getTileOrWait(12, 2140, 1436);
            assertNotNull(tile);
            return requests;
        } finally {
            // Clearing the property keeps later tests from reaching the stopped server.
            System.clearProperty(ElevationTileFetcher.ELEVATION_URL_PROPERTY);
            server.stop(0);
            try (Stream<Path> files = Files.walk(MapTileCache.directoryFor(cacheName + "_elevation"))) {
                // Deleting in reverse path order removes files before their directories, so each
                // directory is empty when it is deleted.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            }
        }
    }
}
