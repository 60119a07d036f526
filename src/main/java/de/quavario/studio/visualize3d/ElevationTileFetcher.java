/*
 * Loads Terrarium elevation tiles from a per-name disk cache, or over HTTP when missing, and turns
 * their pixels into metres. getTile never blocks: on a cache miss it returns null and queues a
 * download on a pool of four daemon threads, which then runs refreshCallback on the JavaFX thread
 * via Platform.runLater. getTileOrWait downloads on the caller's thread instead. All downloads go
 * through one synchronized method that checks the disk again first, so a tile requested twice
 * normally costs one request.
 */
package de.quavario.studio.visualize3d;

import de.quavario.studio.MapTileCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

import javax.imageio.ImageIO;

public class ElevationTileFetcher {
    private final String cacheDir;
    private final ExecutorService executor;
    private final Runnable refreshCallback;

    private static final String TILE_URL_TEMPLATE = "https://s3.amazonaws.com/elevation-tiles-prod/terrarium/%d/%d/%d.png";
    /** System property with a URL template ({z}, {x}, {y}) of terrarium tiles that replaces the default server. */
    public static final String ELEVATION_URL_PROPERTY = "quavario.elevation.url";

    public ElevationTileFetcher(String cacheDirectoryName, Runnable refreshCallback) {
        this.cacheDir = MapTileCache.directoryFor(cacheDirectoryName + "_elevation").toString();
        this.refreshCallback = refreshCallback;

        // Daemon threads, so pending downloads do not keep the JVM alive at exit.
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
    }

    public BufferedImage getTile(int zoom, int x, int y) {
        BufferedImage img = getTileFromCacheOnly(zoom, x, y);
        if (img != null) return img;

        fetchTileAsync(zoom, x, y);
        return null;
    }

    public BufferedImage getTileOrWait(int zoom, int x, int y) {
        BufferedImage img = getTileFromCacheOnly(zoom, x, y);
        if (img != null) return img;

        return downloadTileSynchronous(zoom, x, y);
    }

    public BufferedImage getTileFromCacheOnly(int zoom, int x, int y) {
        File cachedFile = getCacheFile(zoom, x, y);
        // A zero-length file counts as missing, and an unreadable one is deleted so that the next
        // request downloads it again.
        if (cachedFile.exists() && cachedFile.length() > 0) {
            try {
                return ImageIO.read(cachedFile);
            } catch (Exception e) {
                System.err.println("Corrupt elevation tile detected, deleting: " + cachedFile.getName());
                cachedFile.delete();
            }
        }
        return null;
    }

    private void fetchTileAsync(int zoom, int x, int y) {
        executor.submit(() -> {
            BufferedImage img = downloadTileSynchronous(zoom, x, y);
            // The callback only fires for a tile that actually arrived; failures are silent, and
            // the tile is retried on the next getTile call.
            if (img != null && refreshCallback != null) {
                Platform.runLater(refreshCallback);
            }
        });
    }

    /**
     * Synchronized on the fetcher, so at most one download runs at a time even with four pool
     * threads. The disk check below lets a queued duplicate reuse the file the first download
     * wrote.
     */
    private synchronized BufferedImage downloadTileSynchronous(int zoom, int x, int y) {
        File finalFile = getCacheFile(zoom, x, y);

        if (finalFile.exists()) {
            try {
                BufferedImage cached = ImageIO.read(finalFile);
                if (cached != null) return cached;
            } catch (IOException ignored) {finalFile.delete();}
        }

        HttpURLConnection conn = null;
        try {
            // A non-blank property is a {z}/{x}/{y} template filled by OsmTileFetcher.tileUrl;
            // otherwise the default template is used.
            String override = System.getProperty(ELEVATION_URL_PROPERTY);
            URL url = new URL(override != null && !override.isBlank()
                    ? de.quavario.studio.OsmTileFetcher.tileUrl(override.trim(), zoom, x, y)
                    : String.format(TILE_URL_TEMPLATE, zoom, x, y));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "QuavaRio");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            // Any status other than 200 returns null without caching anything.
            if (conn.getResponseCode() != 200) return null;

            BufferedImage image;
            try (InputStream in = conn.getInputStream()) {
                image = javax.imageio.ImageIO.read(in);
            }
            if (image == null) return null;

            // Write to a temp file first, then move it into place.
            File tempFile = new File(cacheDir, "temp_" + System.nanoTime() + "_" + finalFile.getName());

            // Only a fully written PNG receives the cache name, so cache readers find either no
            // file or a complete one.
            javax.imageio.ImageIO.write(image, "png", tempFile);
            Files.move(tempFile.toPath(), finalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return image;
        } catch (IOException e) {
            System.err.println("Failed to download elevation: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /** Decodes a Terrarium-encoded pixel to metres. */
    public static double decodeElevation(int rgb) {
        // Height = r*256 + g + b/256 - 32768, with alpha masked off; e.g. r=128, g=100, b=128
        // gives 32768 + 100 + 0.5 - 32768 = 100.5 m.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return (r * 256.0 + g + b / 256.0) - 32768.0;
    }

    private File getCacheFile(int zoom, int x, int y) {
        return new File(cacheDir + File.separator + zoom + "_" + x + "_" + y + ".png");
    }
}
