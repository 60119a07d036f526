package de.quavario.studio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A user-defined background map: a name, a tile URL template (see {@link OsmTileFetcher} for the
 * placeholders, e.g. {@code http://localhost:8080/{z}/{x}/{y}.png}, or a WMS GetMap URL with
 * {@code {bbox}}) and the attribution to show. The sources are kept in the user preferences,
 * node {@code customTileSources}, as {@code count} plus {@code name.N}, {@code url.N} and
 * {@code attribution.N}.
 */
public record CustomTileSource(String name, String urlTemplate, String attribution) {

    private static Preferences node() {
        return Preferences.userNodeForPackage(CustomTileSource.class).node("customTileSources");
    }

    /** The entries of a map style dropdown: the selectable built-in styles, then the saved sources. */
    public static Object[] dropdownEntries() {
        List<Object> entries = new ArrayList<>(Arrays.asList(OsmTileFetcher.getSelectableStyles()));
        entries.addAll(load());
        return entries.toArray();
    }

    /** The saved sources, in their saved order. */
    public static List<CustomTileSource> load() {
        Preferences prefs = node();
        List<CustomTileSource> sources = new ArrayList<>();
        int count = prefs.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            String url = prefs.get("url." + i, null);
            if (url == null || url.isBlank()) continue;
            sources.add(new CustomTileSource(prefs.get("name." + i, url), url, prefs.get("attribution." + i, "")));
        }
        return sources;
    }

    /** Replaces the saved sources by {@code sources}. */
    static void save(List<CustomTileSource> sources) {
        Preferences prefs = node();
        try {
            prefs.clear();
            prefs.putInt("count", sources.size());
            for (int i = 0; i < sources.size(); i++) {
                CustomTileSource s = sources.get(i);
                prefs.put("name." + i, s.name());
                prefs.put("url." + i, s.urlTemplate());
                prefs.put("attribution." + i, s.attribution() == null ? "" : s.attribution());
            }
            prefs.flush();
        } catch (BackingStoreException e) {
            System.err.println("Could not save the custom background maps: " + e.getMessage());
        }
    }

    /** The name, as shown in the dropdowns. */
    @Override
    public String toString() {
        return name;
    }
}
