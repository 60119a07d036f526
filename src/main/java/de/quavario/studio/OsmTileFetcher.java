package de.quavario.studio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Background map tiles in the slippy-map scheme of EPSG:3857 (Web Mercator): 256-pixel tiles
 * addressed by zoom, column and row, row 0 at the top. "World" coordinates are EPSG:3857 metres.
 *
 * <p>The source is one of the built-in {@link MapStyle}s or a user-defined {@link CustomTileSource}.
 * Tiles are kept in memory and on disk in {@link MapTileCache#directoryFor(String)}, one
 * sub-directory per source URL template. Missing tiles are downloaded on a small daemon thread
 * pool, and the callback given to the constructor runs after each tile that arrives.</p>
 *
 * <p>The system property {@value #TILES_URL_PROPERTY} replaces the URL template of the default
 * style, e.g. {@code -Dquavario.tiles.url=http://localhost:8080/{z}/{x}/{y}.png}. The TomTom style
 * needs an API key in the system property {@value #TOMTOM_KEY_PROPERTY}; without one it is not
 * offered.</p>
 */
public class OsmTileFetcher {

    /** System property with a URL template that replaces the default style's tile server. */
    public static final String TILES_URL_PROPERTY = "quavario.tiles.url";
    /** System property with the API key of the TomTom style. */
    public static final String TOMTOM_KEY_PROPERTY = "quavario.tomtom.key";

    /** Half the extent of the EPSG:3857 world square in metres. */
    private static final double ORIGIN_SHIFT = 20037508.342789244;
    private static final int MEMORY_TILES = 300;
    /** A failed tile is not requested again in the background for this long. */
    private static final long RETRY_AFTER_MS = 30_000;
    /** A Markdown link {@code [text](url)} in an attribution. */
    private static final Pattern MARKDOWN_LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]*)\\)");

    /** The built-in map styles. The URL templates and attributions are data of the entries. */
    public enum MapStyle {
        OSM_STANDARD("OpenStreetMap", "osm",
                "https://tile.openstreetmap.org/{z}/{x}/{y}.png",
                "© [OpenStreetMap contributors](https://www.openstreetmap.org/copyright)", false),
        CARTO_LIGHT("Light (CARTO)", "carto_light",
                "https://basemaps.cartocdn.com/light_all/{z}/{x}/{y}.png",
                "© [OpenStreetMap contributors](https://www.openstreetmap.org/copyright), © [CARTO](https://carto.com/attributions)", false),
        CARTO_DARK("Dark (CARTO)", "carto_dark",
                "https://basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png",
                "© [OpenStreetMap contributors](https://www.openstreetmap.org/copyright), © [CARTO](https://carto.com/attributions)", false),
        SATELLITE_ESRI("Satellite (Esri)", "esri_imagery",
                "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}",
                "Tiles © [Esri](https://www.esri.com), Maxar, Earthstar Geographics and the GIS User Community", false),
        TOMTOM("TomTom", "tomtom",
                "https://api.tomtom.com/map/1/tile/basic/main/{z}/{x}/{y}.png?key={key}",
                "© [TomTom](https://www.tomtom.com), © [OpenStreetMap contributors](https://www.openstreetmap.org/copyright)", true);

        private final String label;
        private final String id;
        private final String urlTemplate;
        private final String attribution;
        private final boolean needsKey;

        MapStyle(String label, String id, String urlTemplate, String attribution, boolean needsKey) {
            this.label = label;
            this.id = id;
            this.urlTemplate = urlTemplate;
            this.attribution = attribution;
            this.needsKey = needsKey;
        }

        /** The URL template in force: the default style can be pointed elsewhere by a property. */
        private String effectiveTemplate() {
            if (this == OSM_STANDARD) {
                String override = System.getProperty(TILES_URL_PROPERTY);
                if (override != null && !override.isBlank()) return override.trim();
            }
            if (needsKey) {
                return urlTemplate.replace("{key}", System.getProperty(TOMTOM_KEY_PROPERTY, ""));
            }
            return urlTemplate;
        }

        private boolean isAvailable() {
            if (!needsKey) return true;
            String key = System.getProperty(TOMTOM_KEY_PROPERTY);
            return key != null && !key.isBlank();
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** What tiles are fetched from: a cache key, a URL template and an attribution. */
    private record Source(String cacheKey, String urlTemplate, String attribution) {
    }

    private final Path cacheDir;
    private final Runnable onTilesLoaded;
    private final ExecutorService executor;
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> failedAt = new ConcurrentHashMap<>();
    private final Map<String, BufferedImage> memory = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            return size() > MEMORY_TILES;
        }
    };

    /** The selected entry: a {@link MapStyle} or a {@link CustomTileSource}. */
    private volatile Object selection = MapStyle.OSM_STANDARD;
    private volatile Source source = sourceOf(MapStyle.OSM_STANDARD);

    /** Screen area of the attribution drawn last; null while none is shown. */
    private volatile Rectangle attributionBounds;

    /**
     * @param cacheDirName  name of the disk cache directory (see {@link MapTileCache#directoryFor})
     * @param onTilesLoaded run on a download thread after each tile that arrived; may be null
     */
    public OsmTileFetcher(String cacheDirName, Runnable onTilesLoaded) {
        this.cacheDir = MapTileCache.directoryFor(cacheDirName);
        this.onTilesLoaded = onTilesLoaded;
        // Two daemon threads: the public tile servers ask for no more parallel downloads, and
        // pending downloads must not keep the JVM alive at exit.
        this.executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "map-tile-download");
            t.setDaemon(true);
            return t;
        });
    }

    // --- Tile arithmetic (EPSG:3857 metres <-> tile indices) ---

    /** The column of the tile at zoom {@code zoom} that contains world x. */
    public static int worldToTileX(double x, int zoom) {
        return (int) Math.floor((x + ORIGIN_SHIFT) / (2 * ORIGIN_SHIFT) * (1 << zoom));
    }

    /** The row of the tile at zoom {@code zoom} that contains world y (row 0 is the northern edge). */
    public static int worldToTileY(double y, int zoom) {
        return (int) Math.floor((ORIGIN_SHIFT - y) / (2 * ORIGIN_SHIFT) * (1 << zoom));
    }

    /** World x of the western edge of tile column {@code tx}. */
    public static double tileToWorldX(int tx, int zoom) {
        return tx * (2 * ORIGIN_SHIFT) / (1 << zoom) - ORIGIN_SHIFT;
    }

    /** World y of the northern edge of tile row {@code ty}. */
    public static double tileToWorldY(int ty, int zoom) {
        return ORIGIN_SHIFT - ty * (2 * ORIGIN_SHIFT) / (1 << zoom);
    }

    // --- Styles and sources ---

    /** The built-in styles that can be used now (the TomTom style only with its key). */
    public static MapStyle[] getSelectableStyles() {
        List<MapStyle> styles = new ArrayList<>();
        for (MapStyle s : MapStyle.values()) {
            if (s.isAvailable()) styles.add(s);
        }
        return styles.toArray(new MapStyle[0]);
    }

    public void setMapStyle(MapStyle style) {
        select(style);
    }

    /** Selects a {@link MapStyle} or a {@link CustomTileSource}; anything else is ignored. */
    public void select(Object entry) {
        if (entry instanceof MapStyle style) {
            source = sourceOf(style);
            selection = style;
        } else if (entry instanceof CustomTileSource custom) {
            source = sourceOf(custom);
            selection = custom;
        }
    }

    /** The selected {@link MapStyle} or {@link CustomTileSource}. */
    public Object getCurrentSelection() {
        return selection;
    }

    /** The selected custom source, or null when a built-in style is selected. */
    public CustomTileSource getCustomSource() {
        return selection instanceof CustomTileSource custom ? custom : null;
    }

    public boolean isTomTomStyleActive() {
        return selection == MapStyle.TOMTOM;
    }

    private static Source sourceOf(MapStyle style) {
        String template = style.effectiveTemplate();
        return new Source(cacheKey(style.id, template), template, style.attribution);
    }

    private static Source sourceOf(CustomTileSource custom) {
        String attribution = custom.attribution() == null ? "" : custom.attribution();
        return new Source(cacheKey("custom", custom.urlTemplate()), custom.urlTemplate(), attribution);
    }

    /** One cache directory per URL template, so a changed template never shows old tiles. */
    private static String cacheKey(String id, String template) {
        return id + "_" + Integer.toHexString(template.hashCode());
    }

    // --- Tiles ---

    /**
     * The tile from the memory or disk cache; otherwise null, and the tile is downloaded in the
     * background (the constructor's callback runs once it is there).
     */
    public BufferedImage getTile(int zoom, int tileX, int y) {
        BufferedImage img = getTileFromCacheOnly(zoom, tileX, y);
        if (img != null || !inRange(zoom, y)) return img;
        int x = wrapX(zoom, tileX);
        Source s = source;
        String key = key(s, zoom, x, y);
        Long failed = failedAt.get(key);
        if (failed != null && System.currentTimeMillis() - failed < RETRY_AFTER_MS) return null;
        if (pending.add(key)) {
            executor.submit(() -> {
                try {
                    BufferedImage loaded = download(s, zoom, x, y);
                    if (loaded != null && onTilesLoaded != null) onTilesLoaded.run();
                } finally {
                    pending.remove(key);
                }
            });
        }
        return null;
    }

    /** The tile from the cache, or downloaded on the calling thread; null if it cannot be had. */
    public BufferedImage getTileOrWait(int zoom, int x, int y) {
        BufferedImage img = getTileFromCacheOnly(zoom, x, y);
        if (img != null || !inRange(zoom, y)) return img;
        return download(source, zoom, x, y);
    }

    /** The tile from the memory or disk cache only; null if it is not cached. */
    public BufferedImage getTileFromCacheOnly(int zoom, int x, int y) {
        if (!inRange(zoom, y)) return null;
        Source s = source;
        String key = key(s, zoom, wrapX(zoom, x), y);
        synchronized (memory) {
            BufferedImage img = memory.get(key);
            if (img != null) return img;
        }
        Path file = cacheFile(s, zoom, wrapX(zoom, x), y);
        if (!Files.isRegularFile(file)) return null;
        try {
            BufferedImage img = ImageIO.read(file.toFile());
            if (img != null) {
                remember(key, img);
                return img;
            }
        } catch (IOException e) {
            // unreadable: deleted below
        }
        // An empty or corrupt file counts as not cached and is fetched again.
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            // stays; tried again next time
        }
        return null;
    }

    /**
     * Downloads tile {@code x/y} of {@code source} at {@code zoom} into the caches. A tile that
     * cannot be had is remembered as failed and null is returned.
     */
    private BufferedImage download(Source s, int zoom, int x, int y) {
        int wx = wrapX(zoom, x);
        String key = key(s, zoom, wx, y);
        try {
            byte[] bytes = fetch(tileUrl(s.urlTemplate(), zoom, wx, y));
            BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                failedAt.put(key, System.currentTimeMillis());
                return null;
            }
            Path file = cacheFile(s, zoom, wx, y);
            Files.createDirectories(file.getParent());
            // Written to a temporary file first and moved into place, so readers never see half a tile.
            Path temp = file.resolveSibling("temp_" + System.nanoTime() + "_" + file.getFileName());
            Files.write(temp, bytes);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            failedAt.remove(key);
            remember(key, img);
            return img;
        } catch (IOException | RuntimeException e) {
            failedAt.put(key, System.currentTimeMillis());
            System.err.println("Failed to download map tile " + zoom + "/" + wx + "/" + y + ": " + e.getMessage());
            return null;
        }
    }

    /** A preview tile of a custom source (through the same caches), or null. */
    BufferedImage previewTile(CustomTileSource custom, int zoom, int x, int y) {
        if (!inRange(zoom, y)) return null;
        return download(sourceOf(custom), zoom, x, y);
    }

    /** The body of a GET on {@code url} with status 200, else null. */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", "QuavaRio");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Expands a URL template: {z}, {x}, {y}, {-y} (row counted from the south, TMS), {s}
     * (sub-domain a, b or c) and {bbox} (the tile's EPSG:3857 box "minx,miny,maxx,maxy", for WMS).
     */
    public static String tileUrl(String template, int zoom, int x, int y) {
        String bbox = String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f",
                tileToWorldX(x, zoom), tileToWorldY(y + 1, zoom), tileToWorldX(x + 1, zoom), tileToWorldY(y, zoom));
        return template.replace("{z}", Integer.toString(zoom))
                .replace("{x}", Integer.toString(x))
                .replace("{-y}", Integer.toString((1 << zoom) - 1 - y))
                .replace("{y}", Integer.toString(y))
                .replace("{s}", String.valueOf("abc".charAt(Math.floorMod(x + y, 3))))
                .replace("{bbox}", bbox);
    }

    private static boolean inRange(int zoom, int y) {
        return zoom >= 0 && zoom <= 24 && y >= 0 && y < (1 << zoom);
    }

    /** Columns wrap around the antimeridian. */
    private static int wrapX(int zoom, int x) {
        return Math.floorMod(x, 1 << zoom);
    }

    private static String key(Source s, int zoom, int x, int y) {
        return s.cacheKey() + "/" + zoom + "/" + x + "/" + y;
    }

    private Path cacheFile(Source s, int zoom, int x, int y) {
        return cacheDir.resolve(s.cacheKey()).resolve(zoom + "_" + x + "_" + y + ".tile");
    }

    private void remember(String key, BufferedImage img) {
        synchronized (memory) {
            memory.put(key, img);
        }
    }

    // --- Attribution ---

    /** The attribution of the selected source; links are written as {@code [text](url)}. */
    public String getDisplayAttribution() {
        return source.attribution();
    }

    /** The attribution without link markup. */
    private String plainAttribution() {
        return MARKDOWN_LINK.matcher(getDisplayAttribution()).replaceAll("$1");
    }

    /** Draws the attribution into the lower right corner of a {@code width x height} map. */
    public void drawAttribution(Graphics2D g, int width, int height) {
        String text = plainAttribution();
        if (text.isBlank()) {
            attributionBounds = null;
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(g2.getFont().deriveFont(Font.PLAIN, 10f));
            FontMetrics fm = g2.getFontMetrics();
            int padding = 3;
            int w = fm.stringWidth(text) + 2 * padding;
            int h = fm.getHeight() + padding;
            Rectangle box = new Rectangle(width - w, height - h, w, h);
            g2.setColor(new Color(255, 255, 255, 190));
            g2.fillRect(box.x, box.y, box.width, box.height);
            g2.setColor(new Color(40, 40, 40));
            g2.drawString(text, box.x + padding, box.y + padding / 2 + fm.getAscent());
            attributionBounds = box;
        } finally {
            g2.dispose();
        }
    }

    /** Forgets the drawn attribution (the background map is off). */
    public void clearAttributionBounds() {
        attributionBounds = null;
    }

    /**
     * Shows the copyright notice when {@code point} hits the drawn attribution.
     *
     * @return whether the click was on the attribution
     */
    public boolean handleAttributionClick(Point point, QuavaRioPanel panel) {
        Rectangle box = attributionBounds;
        if (box == null || !box.contains(point)) return false;
        showCopyrightDialogForCurrentStyle(panel);
        return true;
    }

    /** A dialog with the selected source's copyright notice; its links open in the browser. */
    public void showCopyrightDialogForCurrentStyle(Component parent) {
        Source s = source;
        String attribution = s.attribution().isBlank() ? "No attribution was given for this map." : s.attribution();
        String html = linksToHtml(attribution);
        JEditorPane pane = new JEditorPane("text/html", "<html><body style='width:340px'>"
                + "<b>" + escape(selection.toString()) + "</b><br><br>" + html
                + "<br><br><small>Tiles: " + escape(hostOf(s.urlTemplate())) + "</small></body></html>");
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                try {
                    Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (Exception ex) {
                    System.err.println("Could not open " + e.getURL() + ": " + ex.getMessage());
                }
            }
        });
        JOptionPane.showMessageDialog(parent, pane, "Map Copyright", JOptionPane.INFORMATION_MESSAGE);
    }

    /** The host part of a URL template (no key or query shown). */
    private static String hostOf(String template) {
        int start = template.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = template.indexOf('/', start);
        return end < 0 ? template.substring(start) : template.substring(start, end);
    }

    /** {@code [text](url)} links to HTML links, everything else escaped. */
    private static String linksToHtml(String text) {
        StringBuilder out = new StringBuilder();
        Matcher m = MARKDOWN_LINK.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(escape(text.substring(last, m.start())));
            out.append("<a href=\"").append(escape(m.group(2))).append("\">").append(escape(m.group(1))).append("</a>");
            last = m.end();
        }
        out.append(escape(text.substring(last)));
        return out.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
