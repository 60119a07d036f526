/*
 * Locates the cache directories, either under the user's home or under the platform cache root. It
 * keeps a registry of the directories handed out by directoryFor, and it measures, trims or
 * empties the files in them. Every size or deletion pass first lists regular files with their size
 * and modification time through listTiles, then sums them or deletes them through delete, which
 * never throws. The registry is the only shared state and is guarded by the class lock, while the
 * other methods iterate over a snapshot copy. A directory counts for cleanUp and deleteAll only
 * after directoryFor or elevationDirectory has been called for it in this process; the elevation
 * and building-data helpers use resolve, so they neither create nor register anything.
 */
package de.quavario.studio;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Management of the on-disk map tile caches.
 *
 * <p>Cached data is organized in several base directories under the cache root: a directory is
 * {@link #directoryFor(String) registered} once it is asked for, and every cleanup then walks all
 * registered directories at once. The directories are separated by the <em>use</em> of the data:
 * the plain map display tiles live in {@value #LEGACY_DIRECTORY_NAME}, the elevation data in
 * {@value #ELEVATION_DIRECTORY_NAME} ({@link #elevationDirectory()}), and the 3D building data
 * in {@value #BUILDING_DATA_DIRECTORY_NAME}.</p>
 *
 * <p>A cleanup bounds the combined size of the registered directories to
 * {@value #SIZE_BUDGET_BYTES} bytes (500&nbsp;MiB) by age – the least recently modified files
 * are removed first until the budget is kept. Only when the whole cache is <em>deleted</em>
 * does everything go.</p>
 *
 * <p>The cache directories are resolved per platform: on Linux under
 * {@code $XDG_CACHE_HOME} (default {@code ~/.cache}), on macOS under
 * {@code ~/Library/Caches}, on Windows under {@code %LOCALAPPDATA%}. An existing
 * directory of the same name under the user's home is used instead.</p>
 */
public final class MapTileCache {

    /** The legacy cache directory name under the user's home directory. */
    public static final String LEGACY_DIRECTORY_NAME = "QuavaRio_tile_cache";

    /**
     * The total cache budget used by a cleanup: 500&nbsp;MiB, i.e.
     * {@code 500 * 1024 * 1024} = 524&nbsp;288&nbsp;000 bytes.
     */
    public static final long SIZE_BUDGET_BYTES = 500L * 1024L * 1024L;

    // The registered cache directories, in registration order so the cleanup is deterministic.
    private static final Set<Path> MANAGED = new LinkedHashSet<>();

    private MapTileCache() {
    }

    /**
     * Return the cache directory for a base directory name ({@value #LEGACY_DIRECTORY_NAME}
     * for the regular map tiles) and register it for management (so it is subject to cleanup).
     *
     * <p>An existing legacy directory ({@code ~/<name>}) takes precedence; otherwise the
     * directory lives in the platform cache root (see {@link #platformCacheRoot()}). Resolving
     * the directory never fails – if the directory cannot be created, a message goes to
     * stderr.</p>
     */
    public static synchronized Path directoryFor(String name) {
        // Registration happens even when creation fails; a later cleanup then finds no files
        // there, because listTiles returns an empty list for a missing directory.
        Path dir = resolve(name);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            System.err.println("Could not create the map tile cache directory " + dir + ": " + e.getMessage());
        }
        // Being a set, MANAGED registers the same path only once however often it is requested.
        MANAGED.add(dir);
        return dir;
    }

    /**
     * Resolve a cache base directory name like {@link #directoryFor(String)}, but neither create
     * the directory nor add it to {@link #MANAGED}. An existing legacy directory takes
     * precedence; otherwise the platform cache root (possibly not existing yet).
     */
    static Path resolve(String name) {
        // The legacy location wins only if it already exists as a directory; a plain file with
        // that name is passed over in favour of the platform root.
        Path legacy = Paths.get(System.getProperty("user.home"), name);
        if (Files.isDirectory(legacy)) {
            return legacy;
        }
        return platformCacheRoot().resolve(name);
    }

    /**
     * The platform cache root under which the cache directories live (not created):
     * macOS {@code ~/Library/Caches/QuavaRio}, Windows {@code %LOCALAPPDATA%\MobilityStudio\cache},
     * everything else {@code $XDG_CACHE_HOME/QuavaRio}
     * respectively {@code ~/.cache/QuavaRio}.
     */
    static Path platformCacheRoot() {
        String home = System.getProperty("user.home");
        // Lower-casing with Locale.ROOT keeps the matching independent of the default locale; an
        // absent os.name becomes an empty string and falls through to the XDG branch.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return Paths.get(home, "Library", "Caches", "QuavaRio");
        }
        if (os.contains("win")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            // A missing or blank LOCALAPPDATA falls back to AppData\Local under the home
            // directory, so the Windows path is always defined.
            Path root = localAppData != null && !localAppData.isBlank()
                    ? Paths.get(localAppData)
                    : Paths.get(home, "AppData", "Local");
            return root.resolve("QuavaRio").resolve("cache");
        }
        String xdg = System.getenv("XDG_CACHE_HOME");
        // Unset or blank XDG_CACHE_HOME means ~/.cache.
        Path root = xdg != null && !xdg.isBlank() ? Paths.get(xdg) : Paths.get(home, ".cache");
        return root.resolve("QuavaRio");
    }

    /** The cache directories registered so far. */
    public static synchronized List<Path> managedDirectories() {
        // A copy lets callers iterate without holding the lock and without seeing later
        // registrations in the middle of a loop.
        return new ArrayList<>(MANAGED);
    }

    /** Total size in bytes of all tile files in the managed cache directories. */
    public static long totalBytes() {
        // Includes the elevation files whenever that directory is registered, unlike mapTileBytes.
        long total = 0;
        for (Path dir : managedDirectories()) {
            for (TileFile tile : listTiles(dir)) {
                total += tile.size;
            }
        }
        return total;
    }

    /** The outcome of a cleanup. */
    public record CleanUpResult(int filesDeleted, long bytesFreed, long bytesRemaining) {
    }

    /**
     * Reduce the combined size of the managed cache directories to the
     * {@link #SIZE_BUDGET_BYTES} budget by deleting the least recently modified files first.
     */
    public static CleanUpResult cleanUp() {
        return cleanUp(SIZE_BUDGET_BYTES);
    }

    /**
     * Reduce the <em>combined</em> size of all managed directories to {@code budgetBytes} by
     * deleting the least recently modified files first across all of them.
     */
    static CleanUpResult cleanUp(long budgetBytes) {
        // Files from every registered directory go into one list, so the budget is shared: an old
        // file in one directory is evicted before a newer one in another.
        List<TileFile> tiles = new ArrayList<>();
        for (Path dir : managedDirectories()) {
            tiles.addAll(listTiles(dir));
        }
        long remaining = tiles.stream().mapToLong(t -> t.size).sum();
        // At or under the budget nothing is sorted or deleted.
        if (remaining <= budgetBytes) {
            return new CleanUpResult(0, 0, remaining);
        }
        // Oldest first – those are evicted until the remaining tiles fit into the budget.
        tiles.sort(Comparator.comparingLong(t -> t.lastModified));
        int deleted = 0;
        long freed = 0;
        // Example: with 520 MiB cached and the 500 MiB budget, files go oldest first until at
        // least 20 MiB is freed, so the last deletion can overshoot by up to one file's size.
        for (TileFile tile : tiles) {
            if (remaining <= budgetBytes) {
                break;
            }
            // A file that cannot be deleted is skipped but still counts in remaining, and the loop
            // moves on to the next oldest; if enough deletions fail, the result can end above the
            // budget.
            if (delete(tile.path)) {
                deleted++;
                freed += tile.size;
                remaining -= tile.size;
            }
        }
        return new CleanUpResult(deleted, freed, remaining);
    }

    /**
     * Delete all cached files in all managed cache directories except the elevation cache.
     */
    public static CleanUpResult deleteAll() {
        int deleted = 0;
        long freed = 0;
        for (Path dir : managedDirectories()) {
            // Matched on the final path segment only, so the elevation directory is skipped
            // whether it sits under the home directory or the platform root.
            if (isElevationDirectory(dir)) {
                continue; // the map tile deletion does not touch the elevation caches
            }
            for (TileFile tile : listTiles(dir)) {
                if (delete(tile.path)) {
                    deleted++;
                    freed += tile.size;
                }
            }
        }
        return new CleanUpResult(deleted, freed, mapTileBytes());
    }

    /** The subdirectory for the cached elevation data. */
    public static final String ELEVATION_DIRECTORY_NAME = "QuavaRio_tile_cache_elevation";

    /**
     * The elevation cache directory, created and registered like any
     * {@link #directoryFor(String)} directory.
     */
    public static Path elevationDirectory() {
        // Goes through directoryFor, so unlike elevationBytes this creates and registers the
        // directory, and its files then count for cleanUp and totalBytes.
        return directoryFor(ELEVATION_DIRECTORY_NAME);
    }

    static boolean isElevationDirectory(Path dir) {
        // A root path has no file name and so never matches.
        return dir.getFileName() != null
                && dir.getFileName().toString().equals(ELEVATION_DIRECTORY_NAME);
    }

    /**
     * Total size in bytes of all managed directories excluding the elevation cache.
     */
    public static long mapTileBytes() {
        long total = 0;
        for (Path dir : managedDirectories()) {
            if (!isElevationDirectory(dir)) {
                total += bytesIn(dir);
            }
        }
        return total;
    }

    /**
     * Total size in bytes of the cached elevation data, <b>without</b> creating or
     * registering the directory.
     */
    public static long elevationBytes() {
        return bytesIn(resolve(ELEVATION_DIRECTORY_NAME));
    }

    /**
     * Delete all cached elevation data. Map tiles are not touched.
     */
    public static CleanUpResult deleteElevationData() {
        // Works on the resolved path whether or not it is registered. The remaining size is
        // measured again afterwards, so files that could not be deleted show up there.
        return deleteAllIn(resolve(ELEVATION_DIRECTORY_NAME));
    }

    /** The subdirectory for the cached 3D building data. */
    public static final String BUILDING_DATA_DIRECTORY_NAME = "QuavaRio_tile_cache_osm3d";

    /**
     * The 3D building data cache directory, created but not registered for management, so
     * cleanup and {@link #deleteAll()} do not touch it.
     */
    public static Path buildingDataDirectory() {
        // Never added to MANAGED, so cleanUp, totalBytes and mapTileBytes ignore these files; only
        // deleteBuildingData removes them.
        Path dir = resolve(BUILDING_DATA_DIRECTORY_NAME);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            System.err.println("Could not create the 3D building data cache " + dir
                    + ": " + e.getMessage());
        }
        return dir;
    }

    /**
     * Total size in bytes of the cached 3D building data, <b>without</b> creating or
     * registering the directory (cf. {@link #elevationBytes()}).
     */
    public static long buildingDataBytes() {
        return bytesIn(resolve(BUILDING_DATA_DIRECTORY_NAME));
    }

    /**
     * Delete all cached 3D building data. Map tiles and elevation data are not touched.
     */
    public static CleanUpResult deleteBuildingData() {
        return deleteAllIn(resolve(BUILDING_DATA_DIRECTORY_NAME));
    }

    /** Total size in bytes of all tile files in one directory (0 if it does not exist). */
    static long bytesIn(Path dir) {
        // A missing directory gives an empty list and therefore 0.
        return listTiles(dir).stream().mapToLong(TileFile::size).sum();
    }

    /** Delete all tile files in one directory (the directory itself stays in place). */
    static CleanUpResult deleteAllIn(Path dir) {
        int deleted = 0;
        long freed = 0;
        // Only files found by the walk are removed; subdirectories stay in place.
        for (TileFile file : listTiles(dir)) {
            if (delete(file.path)) {
                deleted++;
                freed += file.size;
            }
        }
        return new CleanUpResult(deleted, freed, bytesIn(dir));
    }

    /**
     * Formats a byte count for display (binary units): e.g. {@code 1_536} as
     * {@code "1.5 KB"} and {@code 500 * 1024 * 1024} as {@code "500.0 MB"}.
     */
    public static String formatBytes(long bytes) {
        // Below 1024 the raw count is printed without decimals, e.g. 1023 B; larger values are
        // divided by 1024 step by step.
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            // Locale.ROOT keeps a dot as the decimal separator regardless of the user's locale.
            return String.format(Locale.ROOT, "%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.ROOT, "%.1f MB", mb);
        }
        // Gigabytes get two decimals, e.g. 2 147 483 648 bytes is 2048 MB and prints as 2.00 GB.
        return String.format(Locale.ROOT, "%.2f GB", mb / 1024.0);
    }

    /**
     * Size and modification time are captured once during the walk; cleanUp sorts and sums these
     * snapshots, not the live files.
     */
    private record TileFile(Path path, long size, long lastModified) {
    }

    /** All regular files enumerable under {@code dir}; any I/O problem is logged, not thrown. */
    private static List<TileFile> listTiles(Path dir) {
        List<TileFile> tiles = new ArrayList<>();
        // A missing path or a plain file yields an empty list rather than an error.
        if (!Files.isDirectory(dir)) {
            return tiles;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Directories are walked into but never collected, so nothing here deletes a
                    // directory.
                    if (attrs.isRegularFile()) {
                        tiles.add(new TileFile(file, attrs.size(), attrs.lastModifiedTime().toMillis()));
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE; // skip files we cannot read; keep scanning
                }
            });
        } catch (IOException e) {
            // If the walk stops early, the files collected up to that point are still returned.
            System.err.println("Could not read the map tile cache at " + dir + ": " + e.getMessage());
        }
        return tiles;
    }

    private static boolean delete(Path p) {
        try {
            // A file that is already gone returns false and so is not counted as deleted or freed.
            return Files.deleteIfExists(p);
        } catch (IOException e) {
            return false; // could not be deleted – skip it
        }
    }
}
