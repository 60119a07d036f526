/*
 * Maps short names of coordinate systems to EPSG codes, ignoring case and surrounding spaces, and
 * passes unknown names through trimmed.
 */
package de.quavario.studio;

import java.util.HashMap;
import java.util.Map;

public class CoordinateSystemAliases {
    /**
     * Keys are stored in upper case to match the upper-cased lookup key built in resolve; several
     * keys can share one code, as GK4 and DHDN_GK4 do.
     */
    private static final Map<String, String> ALIAS_MAP = new HashMap<>();

    static {
        // EPSG:2056 - Swiss LV95
        ALIAS_MAP.put("LV95", "EPSG:2056");
        ALIAS_MAP.put("CH1903+_LV95", "EPSG:2056");
        ALIAS_MAP.put("CH1903+", "EPSG:2056");
        ALIAS_MAP.put("CH1903PLUS_LV95", "EPSG:2056");

        // EPSG:21781 - Swiss LV03
        ALIAS_MAP.put("LV03", "EPSG:21781");
        ALIAS_MAP.put("CH1903_LV03", "EPSG:21781");
        ALIAS_MAP.put("CH1903", "EPSG:21781");

        // EPSG:4326 - WGS84
        ALIAS_MAP.put("WGS84", "EPSG:4326");

        // EPSG:3857 - Web Mercator
        ALIAS_MAP.put("PSEUDOMERCATOR", "EPSG:3857");
        ALIAS_MAP.put("GOOGLE", "EPSG:3857");
        ALIAS_MAP.put("SPHERICALMERCATOR", "EPSG:3857");

        // German Gauß-Krüger (3-degree strips, DHDN)
        ALIAS_MAP.put("DHDN_GK2", "EPSG:31466");
        ALIAS_MAP.put("DHDN_GK3", "EPSG:31467");
        ALIAS_MAP.put("DHDN_GK4", "EPSG:31468");
        ALIAS_MAP.put("GK4", "EPSG:31468");
        ALIAS_MAP.put("DHDN_GK5", "EPSG:31469");

        // ETRS89 / UTM
        ALIAS_MAP.put("ETRS89_UTM32N", "EPSG:25832");
        ALIAS_MAP.put("ETRS89_UTM33N", "EPSG:25833");
    }

    public static String resolve(String crsName) {
        if (crsName == null) return null;

        // The lookup form is trimmed and upper-cased, so " lv95 " finds EPSG:2056; an unmatched
        // name is returned trimmed but in its original case, so "epsg:25832" stays lower case.
        String key = crsName.trim().toUpperCase();
        return ALIAS_MAP.getOrDefault(key, crsName.trim());
    }
}
