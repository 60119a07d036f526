/*
 * Caches JSON text on disk as gzip files whose names encode a south, west, north and east box with
 * seven decimals. store writes to a temp file and moves it over the target, then prunes entries
 * older than maxAge. find lists the directory, parses each name back into an Area, and returns the
 * decompressed text of the smallest unexpired box that contains the requested one. Names that do
 * not parse are skipped by every scan, and I/O failures end as an empty result or a stderr message
 * rather than an exception.
 */
package de.quavario.studio.visualize3d;

import de.quavario.studio.MapTileCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Small on-disk cache for OSM building responses.
 *
 * <p>One gzip file per fetched bounding box.
 */
final class OsmDataCache {
    /**
     * Both fileName and parse depend on these; only names with this prefix and suffix count as
     * cache entries.
     */
    private static final String PREFIX = "osm3d_";
    private static final String SUFFIX = ".json.gz";

    private final Path dir;
    private final Duration maxAge;

    OsmDataCache(Path dir, Duration maxAge) {
        this.dir = dir;
        this.maxAge = maxAge;
    }

    /**
     * Entries expire thirty days after their last modification.
     */
    static OsmDataCache standard() {
        return new OsmDataCache(MapTileCache.buildingDataDirectory(), Duration.ofDays(30));
    }

    /**
     * Empty when the directory is missing, nothing fresh contains wanted, listing fails or the
     * chosen file cannot be read.
     */
    Optional<String> find(Area wanted) {
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }

        Path best = null;
        double bestSize = Double.MAX_VALUE;
        Instant oldest = Instant.now().minus(maxAge);

        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Area cached = parse(p.getFileName().toString());
                if (cached == null || !cached.contains(wanted)) {
                    continue;
                }
                // The smallest containing cached area is the least over-fetched
                // response and therefore the best local approximation.
                if (cached.size() >= bestSize || Files.getLastModifiedTime(p).toInstant().isBefore(oldest)) {
                    continue;
                }
                best = p;
                bestSize = cached.size();
            }
        } catch (IOException ignored) {
            return Optional.empty();
        }

        if (best == null) {
            return Optional.empty();
        }
        try (InputStream raw = Files.newInputStream(best); InputStream in = new GZIPInputStream(raw)) {
            return Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            try {
                // A file that fails to decompress is removed so later lookups do not pick it
                // again.
                Files.deleteIfExists(best);
            } catch (IOException ignored2) {
                // Ignore cleanup failures; the caller can still refetch.
            }
            return Optional.empty();
        }
    }

    void store(Area area, String json) {
        try {
            Files.createDirectories(dir);
            Path target = dir.resolve(fileName(area));
            // The temp name ends in .tmp, so parse rejects it and concurrent scans ignore it;
            // creating it in dir keeps the move on one file system.
            Path tmp = Files.createTempFile(dir, "osm3d", ".tmp");
            try {
                try (OutputStream raw = Files.newOutputStream(tmp); OutputStream out = new GZIPOutputStream(raw)) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // ATOMIC_MOVE either replaces the target whole or throws, so find never reads a
                // half-written entry.
                Files.move(tmp, target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                    // Ignore cleanup failures.
                }
                // Rethrown to the outer handler, which logs it; deleteStale is then skipped.
                throw e;
            }
            deleteStale();
        } catch (IOException e) {
            System.err.println("Could not cache OSM data: " + e.getMessage());
        }
    }

    void deleteStale() {
        Instant oldest = Instant.now().minus(maxAge);
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (parse(p.getFileName().toString()) == null) {
                    continue;
                }
                try {
                    if (Files.getLastModifiedTime(p).toInstant().isBefore(oldest)) {
                        Files.deleteIfExists(p);
                    }
                } catch (IOException ignored) {
                    // Ignore cleanup failures.
                }
            }
        } catch (IOException ignored) {
            // Ignore cleanup failures.
        }
    }

    static String fileName(Area a) {
        // Locale.ROOT keeps a dot as decimal separator, so parse can read it back; seven decimals
        // match the 1e-7 tolerance in contains. A negative coordinate adds a minus sign, not an
        // underscore, so the name still splits into four fields.
        return String.format(Locale.ROOT, PREFIX + "%.7f_%.7f_%.7f_%.7f" + SUFFIX,
                a.south(), a.west(), a.north(), a.east());
    }

    static Area parse(String fileName) {
        if (!fileName.startsWith(PREFIX) || !fileName.endsWith(SUFFIX)) {
            return null;
        }
        String[] f = fileName.substring(PREFIX.length(), fileName.length() - SUFFIX.length()).split("_");
        if (f.length != 4) {
            return null;
        }
        try {
            return new Area(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                    Double.parseDouble(f[2]), Double.parseDouble(f[3]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    record Area(double south, double west, double north, double east) {
        boolean contains(Area o) {
            // Small tolerance so that areas equal up to rounding of the stored
            // coordinates still count as contained.
            double eps = 1.0e-7;
            return south <= o.south + eps
                    && west <= o.west + eps
                    && north >= o.north - eps
                    && east >= o.east - eps;
        }

        double size() {
            // Product of the two spans; find uses it only to compare candidates.
            return (north - south) * (east - west);
        }
    }
}
