package de.quavario.studio.transit.schematic;

import de.quavario.simInfra.pt.PtStopFacility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Resolves the text shown next to a schematic stop marker, based on the chosen
 * attribute (the stop name or stop ID, or any attribute key like "SA_Nr").
 */
public final class SchematicStopLabel {

    public static final String STOP_NAME = "Stop Name";
    public static final String STOP_ID = "Stop ID";

    private SchematicStopLabel() {
    }

    /** Label options: stop name, stop ID, then all attribute keys in use. */
    public static List<String> options(Collection<PtStopFacility> stops) {
        List<String> options = new ArrayList<>(List.of(STOP_NAME, STOP_ID));
        // The TreeSet merges keys shared by many stops and lists them alphabetically.
        TreeSet<String> keys = new TreeSet<>();
        for (PtStopFacility stop : stops) {
            if (stop.hasAttributes()) {
                keys.addAll(stop.getAttributes().getAsMap().keySet());
            }
        }
        // Attribute keys equal to the fixed option texts are dropped so no option appears twice.
        keys.remove(STOP_NAME);
        keys.remove(STOP_ID);
        options.addAll(keys);
        return options;
    }

    /** Label text for the given option; falls back to the stop ID when empty. */
    public static String label(PtStopFacility stop, String option) {
        String value = valueOrNull(stop, option);
        return value != null ? value : stop.getId().toString();
    }

    /** Label text for the given option, or {@code null} when the value is empty. */
    static String valueOrNull(PtStopFacility stop, String option) {
        String value;
        // A null option behaves like the stop name.
        if (option == null || STOP_NAME.equals(option)) {
            value = stop.getPtStopName();
        } else if (STOP_ID.equals(option)) {
            value = stop.getId().toString();
        } else {
            Object attr = stop.hasAttributes() ? stop.getAttributes().getAttribute(option) : null;
            value = attr != null ? attr.toString() : null;
        }
        // Blank values count as absent. Other values are returned trimmed.
        return value != null && !value.isBlank() ? value.trim() : null;
    }
}
