package de.quavario.studio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Metadata about rendered layers. A LayerType is the canonical identity of a layer kind, so the name
 * shown to the modeller can change without changing that identity.
 */
public class Layer {
    /**
     * The kinds of layer the studio knows about — one per kind of thing that can be put on the map.
     * Each carries its human-readable default name; keep the names unique, since the name is what the
     * modeller sees. The list order here is irrelevant to drawing (see {@link #DEFAULT_LAYER_ORDER}).
     */
    public enum LayerType {
        /**
         * The constant's name() is the stable identity and is used in LayerKey ids, so renaming a
         * constant changes that identity, while changing the display string does not.
         */
        ACTIVITIES("Activities from Events"),
        NODES("Nodes"),
        SIGNALS("Traffic Signals from Plans"),
        SIGNALS_FROM_EVENTS("Traffic Signals from Events"),
        STOPS("Transit Stops"),
        DRT_STOPS("DRT Stops"),
        PERSONS("Persons' Legs from Events"),
        VEHICLES("Vehicles from Events"),
        TRAIN_STATES("Trains (railsim)"),
        /**
         * Its position in this enum has no effect on drawing; stacking comes from
         * DEFAULT_LAYER_ORDER.
         */
        LINKS("Links"),
        TRANSIT_LINES("Transit Routes"),
        OSM_BACKGROUND("Background Map"),
        BACKGROUND_COLOR("Background"),
        ACTIVITIES_FROM_PLANS("Activities from Plans"),
        LEGS_FROM_PLANS("Legs from Plans"),
        FACILITIES("Facilities"),
        // OD flow maps (from a trips or legs table) and their source zone polygons
        TRIP_FLOWS("Trip OD Flows"),
        TRIP_ZONES("Trip Zones"),
        TRIPS("Trips"),
        LEGS("Legs"),
        LEG_ZONES("Leg Zones"),
        LEG_FLOWS("Leg OD Flows"),
        DRT_LEGS("DRT Legs"),
        DRT_LEG_ZONES("DRT Zones"),
        DRT_LEG_FLOWS("DRT OD Flows"),
        FLOW_DIFF_FLOWS("OD Flow Differences"),
        FLOW_DIFF_ZONES("Zone Differences"),
        // Count data
        COUNTS("Counts"),
        // X_Y time data
        XY_TIME_DATA("X_Y_time data"),
        // Zones from polygon shapefile
        POLYGONS("Zones from Shapefile"),
        // Network change comparison
        NETWORK_COMPARISON("Network Comparison"),
        // Transit stop change comparison
        TRANSIT_STOP_COMPARISON("Transit Stop Differences"),
        // Transit route change comparison
        TRANSIT_ROUTE_COMPARISON("Transit Route Differences"),
        // DRT operational area(s)
        DRT_AREA("DRT Operational Area"),
        // Annotations
        ANNOTATIONS("Annotations");

        private final String displayName;

        LayerType(String displayName) {
            this.displayName = displayName;
        }

        /**
         * The human-readable name. The stable identity is {@link #name()}.
         */
        @Override
        public String toString() {
            // Display only; code that matches or stores a type should use name(), since this text
            // may change.
            return displayName;
        }
    }

    /**
     * The baseline layer stack, <em>top-most first</em>: the first element lies in front of the map,
     * the last one (the background) at the back. These are sensible defaults for layers the modeller
     * has not placed themselves.
     */
    public static final List<LayerType> DEFAULT_LAYER_ORDER = Collections.unmodifiableList(Arrays.asList(
            // Top group
            LayerType.ANNOTATIONS, LayerType.VEHICLES, LayerType.PERSONS, LayerType.TRAIN_STATES,
            // OD flow and movement/count 
            LayerType.FLOW_DIFF_FLOWS, LayerType.TRIP_FLOWS, LayerType.TRIPS,
            LayerType.LEG_FLOWS, LayerType.LEGS, LayerType.DRT_LEG_FLOWS, LayerType.DRT_LEGS,
            LayerType.XY_TIME_DATA, LayerType.COUNTS,
            // Points (people/facilities) and transit
            LayerType.ACTIVITIES, LayerType.ACTIVITIES_FROM_PLANS, LayerType.LEGS_FROM_PLANS, LayerType.FACILITIES,
            LayerType.TRANSIT_STOP_COMPARISON, LayerType.STOPS, LayerType.TRANSIT_ROUTE_COMPARISON, LayerType.TRANSIT_LINES, LayerType.DRT_STOPS,
            // Network
            LayerType.NETWORK_COMPARISON, LayerType.SIGNALS_FROM_EVENTS, LayerType.SIGNALS, LayerType.NODES, LayerType.LINKS, LayerType.DRT_AREA,
            LayerType.FLOW_DIFF_ZONES, LayerType.TRIP_ZONES, LayerType.LEG_ZONES, LayerType.DRT_LEG_ZONES, LayerType.POLYGONS,
            // Background (lowest)
            LayerType.OSM_BACKGROUND, LayerType.BACKGROUND_COLOR));

    /**
     * Stable identity of a rendered layer: its {@link LayerType} plus an optional sub-id. The sub-id is
     * what lets two layers of the same type be keyed and ordered separately instead of aliasing onto
     * one another. Single-per-type layers use a {@code null} sub-id, so their {@link #id()} is just the
     * type name.
     */
    public record LayerKey(LayerType type, String subId) {
        /** A single-per-type key (no sub-id): its {@link #id()} is just the type name. */
        public static LayerKey of(LayerType type) {
            // A null sub-id keeps id() equal to the bare type name, e.g. "NODES".
            return new LayerKey(type, null);
        }

        /** A keyed layer, disambiguated by a stable sub-id (e.g. {@code "O"} / {@code "D"}). */
        public static LayerKey of(LayerType type, String subId) {
            return new LayerKey(type, subId);
        }

        /** The key token: {@code "DRT_LEG_FLOWS"} or {@code "DRT_LEG_FLOWS#O"}. */
        public String id() {
            // "#" separates the type from the sub-id: LEG_FLOWS with sub-id "O" gives
            // "LEG_FLOWS#O". A non-null empty sub-id still gives "LEG_FLOWS#", which differs from
            // the null case.
            return subId == null ? type.name() : type.name() + "#" + subId;
        }

        /** The row label — delegates to the type (the sub-id is conveyed by the layer's name instead). */
        @Override public String toString() { return type.toString(); }
    }

    /**
     * The name a registry/legend row shows: the fixed kind name, annotated with the user-editable layer
     * name when several rows of that kind exist — {@code "Nodes (base)"} vs {@code "Nodes (test)"},
     * so the modeller can tell their instances of the same type apart. A single instance, or a blank/null
     * layer name, shows the bare kind name (the layer name adds nothing then).
     */
    public static String rowLabel(String typeName, String layerName, boolean onlyOneOfItsKind) {
        // A blank name counts as absent: typeName "Nodes" with layer name "  " gives just "Nodes".
        if (onlyOneOfItsKind || layerName == null || layerName.isBlank()) return typeName;
        return typeName + " (" + layerName + ")";
    }

    /**
     * The title of one OD-demand content tab. When there is just one tab, the bare kind name is used;
     * otherwise the tab is suffixed with the run it shows and, when given, the network name, so the
     * modeller can tell them apart without hovering.
     */
    public static String demandTabTitle(String kind, String runName, String networkName, boolean onlyOneTab) {
        if (onlyOneTab) return kind;
        // Passing false forces the suffix, so run "base" gives "Events (base)". A null or blank
        // run name still gives just "Events".
        String about = rowLabel("Events", runName, false);
        // Example: kind "Trips", run "base", network "net" gives "Trips: Events (base) · net".
        if (networkName != null && !networkName.isBlank()) about += " · " + networkName;
        return kind + ": " + about;
    }

    /**
     * The given layers in tab order: the layers panel lists the front-most layer first, while tabs
     * read in the reverse order, so the list is reversed.
     */
    public static <T> List<T> inTabOrder(List<T> layersTopMostFirst) {
        // Works on a copy, so the caller's list is never reordered; a list [A, B, C] comes back as
        // [C, B, A].
        List<T> ordered = new ArrayList<>(layersTopMostFirst);
        Collections.reverse(ordered);
        return ordered;
    }

    /**
     * The name for a newly created layer: the trimmed user-typed name, or "1" when the user typed
     * nothing, with the smallest free " (n)" suffix (from 2 on) appended on a case-insensitive clash.
     */
    public static String uniqueLayerName(String base, Collection<String> taken) {
        // A null base is treated like an empty one.
        String wanted = base == null ? "" : base.trim();
        // The "1" default is numeric, so isAutoAssignedName recognises it.
        if (wanted.isEmpty()) wanted = "1";
        if (!containsIgnoreCase(taken, wanted)) return wanted;
        // This loop always ends, because the taken collection is finite. With "Net" and "net (2)"
        // taken, "Net" becomes "Net (3)".
        for (int i = 2; ; i++) {
            String candidate = wanted + " (" + i + ")";
            if (!containsIgnoreCase(taken, candidate)) return candidate;
        }
    }

    /**
     * A null collection counts as empty, and null entries are skipped.
     */
    private static boolean containsIgnoreCase(Collection<String> names, String candidate) {
        if (names == null) return false;
        for (String name : names) {
            if (name != null && name.equalsIgnoreCase(candidate)) return true;
        }
        return false;
    }

    /**
     * Whether {@code name} is a purely numeric label ({@code "1"}, {@code "2"}, ...) as assigned to
     * newly added layers.
     */
    public static boolean isAutoAssignedName(String name) {
        // Only ASCII-digit-like strings of one or more digits match; "" and "1a" do not, and "007"
        // does.
        return name != null && name.matches("\\d+");
    }

    /**
     * The default layer stack as keys (top-most first). Single-per-type layers yield keys with a
     * {@code null} sub-id, so {@link LayerKey#id()} is just the type name.
     */
    public static List<LayerKey> defaultLayerKeyOrder() {
        List<LayerKey> keys = new ArrayList<>();
        // Each call returns a new, modifiable list in DEFAULT_LAYER_ORDER order, so callers may
        // rearrange it.
        for (LayerType type : DEFAULT_LAYER_ORDER) keys.add(LayerKey.of(type));
        return keys;
    }
}
