/*
 * Compares two captured transit schedule snapshots, A and B, and builds one difference record per
 * stop, route and line, each with change categories and a single primary category for styling and
 * display. Capturing stores a snapshot and discards the old result. performComparison or compare
 * then compares stops, routes and lines in that order, because lines read the routes' service
 * flags. An apply step then publishes the lists, lookup maps and quadtree spatial indices. In
 * spatial mode, B stop ids are first remapped to nearby A stops, and both the stop and route
 * passes use that mapping. resultVersion keeps stale background results from being applied, and
 * settings and snapshots can be stored as gzip-compressed Java serialized files.
 */
package de.quavario.studio.diffMapTransit;

import static de.quavario.studio.diffMapTransit.TransitComparisonManager.ChangeCategory.*;

import de.quavario.simInfra.MStudioSerialization;
import de.quavario.studio.style.StylerTransitRouteComparison;
import de.quavario.studio.style.StylerTransitStopComparison;
import de.quavario.studio.transit.TransitManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class TransitComparisonManager {
    /**
     * Says which snapshot holds an element; toString gives the label shown to users.
     */
    public enum Presence { BOTH("Both"), A_ONLY("A only"), B_ONLY("B only");
        private final String displayName; Presence(String d) { displayName = d; } @Override public String toString() { return displayName; } }
    /**
     * Declaration order is also the iteration order of the EnumSet in ElementDiff, so
     * getCategoriesLabel lists categories in this order, e.g. "Stops, Geometry".
     */
    public enum ChangeCategory {
        IDENTICAL("Identical"), ONLY_IN_A("Only in A"), ONLY_IN_B("Only in B"),
        STOPS("Stops"), DEPARTURES("Departures"), STOP_TIMES("Stop times"), VEHICLES("Vehicles"), MODE("Mode"), GEOMETRY("Geometry"),
        POSITION("Position"), LINK_REFERENCE("Link reference"), NAME("Name"), ROUTES("Routes"), SERVICE("Service"), ATTRIBUTES("Attributes");
        private final String displayName; ChangeCategory(String d) { displayName = d; } @Override public String toString() { return displayName; } }
    /**
     * The first entry of this list that is present becomes a route's primary category, so a route
     * with both GEOMETRY and STOPS is primarily STOPS.
     */
    private static final List<ChangeCategory> ROUTE_PRECEDENCE = List.of(ONLY_IN_A, ONLY_IN_B, STOPS, DEPARTURES, STOP_TIMES, VEHICLES, MODE, GEOMETRY, ATTRIBUTES);
    /**
     * A stop that both moved and was renamed is primarily POSITION.
     */
    private static final List<ChangeCategory> STOP_PRECEDENCE = List.of(ONLY_IN_A, ONLY_IN_B, POSITION, LINK_REFERENCE, SERVICE, NAME, ATTRIBUTES);
    private static final List<ChangeCategory> LINE_PRECEDENCE = List.of(ONLY_IN_A, ONLY_IN_B, ROUTES, SERVICE, NAME, ATTRIBUTES);
    /**
     * Route categories that set isServiceChanged; stops and lines pass their own sets to finish.
     */
    private static final Set<ChangeCategory> SERVICE_CATEGORIES = EnumSet.of(STOPS, STOP_TIMES, DEPARTURES, VEHICLES, MODE);
    /**
     * Distances are plain Euclidean over x and y, so the 0.1 threshold assumes coordinates in
     * meters; the time epsilon of one microsecond only absorbs floating-point noise in
     * second-based times.
     */
    private static final double COORD_EPSILON_M = 0.1, TIME_EPSILON_S = 1e-6;

    /**
     * Subclasses add categories while they are built, and finish must then run once to add
     * presence categories and fix the primary category and the service flag; before that,
     * getCategory reports IDENTICAL.
     */
    public abstract static class ElementDiff {
        private final TransitComparisonManager owner; private final Presence presence;
        private final EnumSet<ChangeCategory> categories = EnumSet.noneOf(ChangeCategory.class);
        private ChangeCategory primaryCategory = IDENTICAL; private boolean serviceChanged;
        ElementDiff(TransitComparisonManager owner, Presence presence) { this.owner = owner; this.presence = presence; }
        public TransitComparisonManager owner() { return owner; } public Presence getPresence() { return presence; }
        public String getStatus() { return presence.toString(); } public Set<ChangeCategory> getCategories() { return Collections.unmodifiableSet(categories); }
        public ChangeCategory getCategory() { return primaryCategory; } public boolean hasCategory(ChangeCategory c) { return categories.contains(c); }
        /**
         * A one-sided element always counts as changed, and so does any recorded category,
         * ATTRIBUTES included.
         */
        public boolean isServiceChanged() { return serviceChanged; } public boolean isChanged() { return presence != Presence.BOTH || primaryCategory != ChangeCategory.IDENTICAL; }
        /**
         * The set is empty only before finish runs; afterwards it holds at least IDENTICAL.
         */
        public String getCategoriesLabel() { if (categories.isEmpty()) return IDENTICAL.toString(); List<String> n = new ArrayList<>(); for (ChangeCategory c : categories) n.add(c.toString()); return String.join(", ", n); }
        void add(ChangeCategory c) { categories.add(c); }
        /**
         * The primary category falls back to the first category in enum order when no precedence
         * entry is present; serviceChanged is true for one-sided elements or when any of
         * serviceCats is present.
         */
        void finish(List<ChangeCategory> precedence, Set<ChangeCategory> serviceCats) {
            if (presence == Presence.A_ONLY) categories.add(ONLY_IN_A); if (presence == Presence.B_ONLY) categories.add(ONLY_IN_B);
            // Example: a stop with NAME and ATTRIBUTES is primarily NAME under STOP_PRECEDENCE; a
            // stop with no category at all gets IDENTICAL recorded explicitly.
            if (!categories.isEmpty()) { primaryCategory = categories.iterator().next(); for (ChangeCategory c : precedence) if (categories.contains(c)) { primaryCategory = c; break; } } else { categories.add(IDENTICAL); primaryCategory = IDENTICAL; }
            serviceChanged = presence != Presence.BOTH; for (ChangeCategory c : serviceCats) if (categories.contains(c)) { serviceChanged = true; break; } } }

    /**
     * Per-stop result: a and b are null on the side where the stop is absent, and moved stays NaN
     * unless both sides have coordinates. The departure counts and serving route keys are computed
     * in compareStops.
     */
    public static final class StopDiff extends ElementDiff {
        private final String id; private final ScheduleSnapshot.StopSnapshot a, b; private final double movedMeters; private final int departuresA, departuresB; private final Set<String> servingRoutesA, servingRoutesB;
        StopDiff(TransitComparisonManager owner, String id, ScheduleSnapshot.StopSnapshot a, ScheduleSnapshot.StopSnapshot b, double movedMeters, int departuresA, int departuresB, Set<String> servingRoutesA, Set<String> servingRoutesB) { super(owner, presenceOf(a, b)); this.id = id; this.a = a; this.b = b; this.movedMeters = movedMeters; this.departuresA = departuresA; this.departuresB = departuresB; this.servingRoutesA = servingRoutesA; this.servingRoutesB = servingRoutesB; }
        public String getId() { return id; } public ScheduleSnapshot.StopSnapshot getA() { return a; } public ScheduleSnapshot.StopSnapshot getB() { return b; }
        /**
         * Differences are B minus A: 12 departures in A and 15 in B give 3.
         */
        public double getMovedMeters() { return movedMeters; } public int getDeparturesA() { return departuresA; } public int getDeparturesB() { return departuresB; } public int getDiffDepartures() { return departuresB - departuresA; }
        public Set<String> getServingRoutesA() { return servingRoutesA; } public Set<String> getServingRoutesB() { return servingRoutesB; } public int getDiffServingRoutes() { return servingRoutesB.size() - servingRoutesA.size(); }
        /**
         * Uses B's name, and falls back to A's name when B is absent or unnamed.
         */
        public String getName() { return b != null && b.name != null ? b.name : (a != null ? a.name : null); }
        /**
         * Coordinates come from B whenever B exists, even if B's value is NaN; A is used only for
         * stops that exist only in A, and a NaN result keeps the stop out of the spatial index.
         */
        public double getX() { return b != null ? b.x : (a != null ? a.x : Double.NaN); } public double getY() { return b != null ? b.y : (a != null ? a.y : Double.NaN); } }

    /**
     * One position in the aligned stop sequence built by alignRouteStops; the index on a missing
     * side is -1, and timesChanged can be true only for positions present on both sides.
     */
    public static final class RouteStopDiff {
        private final String stopId; private final int indexA, indexB; private final ScheduleSnapshot.RouteStopSnapshot a, b; private final boolean timesChanged;
        RouteStopDiff(String stopId, int indexA, int indexB, ScheduleSnapshot.RouteStopSnapshot a, ScheduleSnapshot.RouteStopSnapshot b, boolean timesChanged) { this.stopId = stopId; this.indexA = indexA; this.indexB = indexB; this.a = a; this.b = b; this.timesChanged = timesChanged; }
        public String getStopId() { return stopId; } public int getIndexA() { return indexA; } public int getIndexB() { return indexB; } public ScheduleSnapshot.RouteStopSnapshot getA() { return a; } public ScheduleSnapshot.RouteStopSnapshot getB() { return b; } public boolean isTimesChanged() { return timesChanged; }
        /**
         * A paired position whose times did not change reads "Both".
         */
        public String getStatus() { if (a == null) return "Added in B"; if (b == null) return "Removed in B"; return timesChanged ? "Times changed" : "Both"; } }

    /**
     * Per-route result keyed by line id and route id. routeStops is the LCS alignment of the two
     * stop sequences, and the vehicle sets are sorted ids taken from the departures.
     */
    public static final class RouteDiff extends ElementDiff {
        private final String lineId, routeId; private final ScheduleSnapshot.RouteSnapshot a, b; private final List<RouteStopDiff> routeStops;
        private final Set<String> vehiclesA, vehiclesB, vehicleTypesA, vehicleTypesB; private final boolean linkPathChanged;
        RouteDiff(TransitComparisonManager owner, String lineId, String routeId, ScheduleSnapshot.RouteSnapshot a, ScheduleSnapshot.RouteSnapshot b, List<RouteStopDiff> routeStops, Set<String> vehiclesA, Set<String> vehiclesB, Set<String> vehicleTypesA, Set<String> vehicleTypesB, boolean linkPathChanged) { super(owner, presenceOf(a, b)); this.lineId = lineId; this.routeId = routeId; this.a = a; this.b = b; this.routeStops = routeStops; this.vehiclesA = vehiclesA; this.vehiclesB = vehiclesB; this.vehicleTypesA = vehicleTypesA; this.vehicleTypesB = vehicleTypesB; this.linkPathChanged = linkPathChanged; }
        /**
         * The "||" key format matches the one getRouteDiff builds for lookups in routeDiffsByKey.
         */
        public String getLineId() { return lineId; } public String getRouteId() { return routeId; } public String getKey() { return lineId + "||" + routeId; } public ScheduleSnapshot.RouteSnapshot getA() { return a; } public ScheduleSnapshot.RouteSnapshot getB() { return b; }
        public List<RouteStopDiff> getRouteStops() { return routeStops; } public String getModeA() { return a != null ? a.mode : null; } public String getModeB() { return b != null ? b.mode : null; }
        public int getStopCountA() { return a != null ? a.routeStops.size() : 0; } public int getStopCountB() { return b != null ? b.routeStops.size() : 0; } public int getDiffStops() { return getStopCountB() - getStopCountA(); }
        /**
         * A missing side counts as zero, so a route that exists only in B with 8 departures gives
         * a difference of 8.
         */
        public int getDeparturesA() { return a != null ? a.departures.size() : 0; } public int getDeparturesB() { return b != null ? b.departures.size() : 0; } public int getDiffDepartures() { return getDeparturesB() - getDeparturesA(); }
        public double getFirstDepartureA() { return firstDeparture(a); } public double getFirstDepartureB() { return firstDeparture(b); }
        public double getLastDepartureA() { return lastDeparture(a); } public double getLastDepartureB() { return lastDeparture(b); }
        /**
         * Headway is the mean spacing between the first and last departure in list order:
         * departures at 0, 600, 1200 and 1800 s give (1800 - 0) / 3 = 600. Fewer than two
         * departures give NaN.
         */
        public double getHeadwayA() { return headway(a); } public double getHeadwayB() { return headway(b); }
        /**
         * NaN on either side makes the difference NaN instead of treating a missing headway as
         * zero.
         */
        public double getDiffHeadway() { double ha = getHeadwayA(), hb = getHeadwayB(); return (Double.isNaN(ha) || Double.isNaN(hb)) ? Double.NaN : hb - ha; }
        public Set<String> getVehiclesA() { return vehiclesA; } public Set<String> getVehiclesB() { return vehiclesB; }
        public Set<String> getVehicleTypesA() { return vehicleTypesA; } public Set<String> getVehicleTypesB() { return vehicleTypesB; }
        public boolean isLinkPathChanged() { return linkPathChanged; }
        /**
         * Uses B's line if it has at least two points, otherwise A's; if neither has two points it
         * uses whichever short list exists, or an empty list.
         */
        public List<ScheduleSnapshot.Pt> getGeometry() { if (b != null && b.geometry.size() >= 2) return b.geometry; if (a != null && a.geometry.size() >= 2) return a.geometry; return b != null ? b.geometry : (a != null ? a.geometry : List.of()); }
        /**
         * First and last mean positions in the departures list, not the minimum and maximum times;
         * a missing route or one with no departures gives NaN.
         */
        private static double firstDeparture(ScheduleSnapshot.RouteSnapshot r) { return r != null && !r.departures.isEmpty() ? r.departures.get(0).time : Double.NaN; }
        private static double lastDeparture(ScheduleSnapshot.RouteSnapshot r) { return r != null && !r.departures.isEmpty() ? r.departures.get(r.departures.size() - 1).time : Double.NaN; }
        private static double headway(ScheduleSnapshot.RouteSnapshot r) { if (r == null || r.departures.size() < 2) return Double.NaN; return (r.departures.get(r.departures.size() - 1).time - r.departures.get(0).time) / (r.departures.size() - 1); } }

    /**
     * Per-line result. Route counts and the only-in sets come from the route ids in each line
     * snapshot, and routesWithServiceChange counts this line's route diffs that have the service
     * flag set, one-sided routes included.
     */
    public static final class LineDiff extends ElementDiff {
        private final String id; private final ScheduleSnapshot.LineSnapshot a, b; private final int routesA, routesB, departuresA, departuresB; private final Set<String> routesOnlyInA, routesOnlyInB; private final int routesWithServiceChange;
        LineDiff(TransitComparisonManager owner, String id, ScheduleSnapshot.LineSnapshot a, ScheduleSnapshot.LineSnapshot b, int routesA, int routesB, int departuresA, int departuresB, Set<String> routesOnlyInA, Set<String> routesOnlyInB, int routesWithServiceChange) { super(owner, presenceOf(a, b)); this.id = id; this.a = a; this.b = b; this.routesA = routesA; this.routesB = routesB; this.departuresA = departuresA; this.departuresB = departuresB; this.routesOnlyInA = routesOnlyInA; this.routesOnlyInB = routesOnlyInB; this.routesWithServiceChange = routesWithServiceChange; }
        public String getId() { return id; } public ScheduleSnapshot.LineSnapshot getA() { return a; } public ScheduleSnapshot.LineSnapshot getB() { return b; }
        public String getNameA() { return a != null ? a.name : null; } public String getNameB() { return b != null ? b.name : null; }
        public int getRoutesA() { return routesA; } public int getRoutesB() { return routesB; } public int getDiffRoutes() { return routesB - routesA; }
        public int getDeparturesA() { return departuresA; } public int getDeparturesB() { return departuresB; } public int getDiffDepartures() { return departuresB - departuresA; }
        public Set<String> getRoutesOnlyInA() { return routesOnlyInA; } public Set<String> getRoutesOnlyInB() { return routesOnlyInB; } public int getRoutesWithServiceChange() { return routesWithServiceChange; } }

    /**
     * Two nulls would give B_ONLY, but every caller passes at least one non-null side, because ids
     * come from the union of A and B or from a route that exists.
     */
    private static Presence presenceOf(Object a, Object b) { return a != null && b != null ? Presence.BOTH : (a != null ? Presence.A_ONLY : Presence.B_ONLY); }
    private ScheduleSnapshot snapshotA, snapshotB; private String labelA = "Empty", labelB = "Empty", layerIdA, layerIdB, layerNameA, layerNameB;
    /**
     * Invalidation and the apply step replace these lists with new ones and never add to the old
     * ones, so the unmodifiable views returned earlier keep their contents.
     */
    private List<StopDiff> stopDiffs = new ArrayList<>(); private List<LineDiff> lineDiffs = new ArrayList<>(); private List<RouteDiff> routeDiffs = new ArrayList<>();
    private Map<String, StopDiff> stopDiffsById = new LinkedHashMap<>(); private Map<String, RouteDiff> routeDiffsByKey = new LinkedHashMap<>();
    /**
     * resultVersion goes up on every invalidation and every applied result, so callers and
     * performComparison can tell whether the result they hold is still current.
     */
    private Quadtree stopIndex, routeIndex; private int resultVersion;
    private StylerTransitStopComparison stopStyler = new StylerTransitStopComparison(); private StylerTransitRouteComparison routeStyler = new StylerTransitRouteComparison();
    private boolean stopsVisible = true, routesVisible = true; private double stopSize = 4.0, lineWidth = 2.0;
    /**
     * With spatial comparison on, a B stop whose id is missing from A can be paired with an A stop
     * up to spatialToleranceMeters away, and routes can be paired by stop signature.
     */
    private boolean spatialComparison = false; private double spatialToleranceMeters = 20.0;

    /**
     * Capturing drops the previous result and resets both stylers before the snapshot is taken; a
     * null layer leaves a null layer id and the generic name "Transit Schedule".
     */
    public void captureStateAsA(TransitManager layer) { invalidateResult(); snapshotA = ScheduleSnapshot.capture(layer); layerIdA = layer != null ? layer.getLayerId() : null; layerNameA = labelFor(layer); labelA = describe(layerNameA, snapshotA); }
    public void captureStateAsB(TransitManager layer) { invalidateResult(); snapshotB = ScheduleSnapshot.capture(layer); layerIdB = layer != null ? layer.getLayerId() : null; layerNameB = labelFor(layer); labelB = describe(layerNameB, snapshotB); }
    private static String labelFor(TransitManager layer) { return layer != null ? layer.getDisplayName() : "Transit Schedule"; }
    /**
     * Example label: "Captured: Depot — 120 stops, 8 lines, 20 routes"; a missing snapshot gives
     * "Empty".
     */
    private static String describe(String name, ScheduleSnapshot snapshot) { return snapshot == null ? "Empty" : "Captured: " + name + " — " + snapshot.stopCount() + " stops, " + snapshot.lineCount() + " lines, " + snapshot.routeCount() + " routes"; }
    public boolean isAReady() { return snapshotA != null; } public boolean isBReady() { return snapshotB != null; } public String getLabelA() { return labelA; } public String getLabelB() { return labelB; }
    public String getLayerIdOfA() { return layerIdA; } public String getLayerIdOfB() { return layerIdB; } public String getLayerNameOfA() { return layerNameA; } public String getLayerNameOfB() { return layerNameB; }
    public ScheduleSnapshot getSnapshotA() { return snapshotA; } public ScheduleSnapshot getSnapshotB() { return snapshotB; }
    /**
     * Replaces only the snapshot and its label; the layer id, layer name and current result stay
     * as they are until the next comparison.
     */
    public void setSnapshotA(ScheduleSnapshot snapshot, String label) { snapshotA = snapshot; labelA = label; } public void setSnapshotB(ScheduleSnapshot snapshot, String label) { snapshotB = snapshot; labelB = label; }
    /**
     * False before any comparison, and also after comparing snapshots that contain no stops,
     * routes or lines.
     */
    public boolean hasData() { return !stopDiffs.isEmpty() || !routeDiffs.isEmpty() || !lineDiffs.isEmpty(); }
    public List<StopDiff> getStopDiffs() { return Collections.unmodifiableList(stopDiffs); } public List<LineDiff> getLineDiffs() { return Collections.unmodifiableList(lineDiffs); } public List<RouteDiff> getRouteDiffs() { return Collections.unmodifiableList(routeDiffs); }
    /**
     * Both return null for unknown ids and before any result has been applied.
     */
    public StopDiff getStopDiff(String id) { return stopDiffsById.get(id); } public RouteDiff getRouteDiff(String lineId, String routeId) { return routeDiffsByKey.get(lineId + "||" + routeId); }
    public int getResultVersion() { return resultVersion; } public Quadtree getStopIndex() { return stopIndex; } public Quadtree getRouteIndex() { return routeIndex; }
    public StylerTransitStopComparison getStopStyler() { return stopStyler; } public void setStopStyler(StylerTransitStopComparison styler) { if (styler != null) stopStyler = styler; }
    public StylerTransitRouteComparison getRouteStyler() { return routeStyler; } public void setRouteStyler(StylerTransitRouteComparison styler) { if (styler != null) routeStyler = styler; }
    public boolean isStopsVisible() { return stopsVisible; } public void setStopsVisible(boolean visible) { stopsVisible = visible; }
    public boolean isRoutesVisible() { return routesVisible; } public void setRoutesVisible(boolean visible) { routesVisible = visible; }
    /**
     * The lower bounds keep sizes positive: setStopSize(0) stores 0.02, setLineWidth(-1) stores
     * 0.01, and a negative tolerance becomes 0.
     */
    public double getStopSize() { return stopSize; } public void setStopSize(double size) { stopSize = Math.max(0.02, size); }
    public double getLineWidth() { return lineWidth; } public void setLineWidth(double width) { lineWidth = Math.max(0.01, width); }
    public boolean isSpatialComparison() { return spatialComparison; } public void setSpatialComparison(boolean spatial) { spatialComparison = spatial; }
    public double getSpatialToleranceMeters() { return spatialToleranceMeters; } public void setSpatialToleranceMeters(double tolerance) { spatialToleranceMeters = Math.max(0, tolerance); }

    /**
     * Offers the fixed result field names plus a "val_A_" and a "val_B_" name for every attribute
     * key found in either snapshot, sorted by the TreeSet; a key "zone" present only in B still
     * yields both "val_A_zone" and "val_B_zone".
     */
    public Set<String> knownStopAttributes() { Set<String> names = new TreeSet<>(List.of("category", "categories", "status", "changed", "service_changed", "moved_m", "departures_a", "departures_b", "diff_departures", "routes_a", "routes_b", "diff_routes", "name", "id", "position_changed", "link_changed", "name_changed", "attributes_changed")); collectAttributeKeys(snapshotA != null ? snapshotA.getStops().values() : List.of(), names, true); collectAttributeKeys(snapshotB != null ? snapshotB.getStops().values() : List.of(), names, true); return names; }
    public Set<String> knownRouteAttributes() { Set<String> names = new TreeSet<>(List.of("category", "categories", "status", "changed", "service_changed", "line_id", "route_id", "mode_a", "mode_b", "stops_a", "stops_b", "diff_stops", "departures_a", "departures_b", "diff_departures", "headway_a", "headway_b", "diff_headway", "vehicles_a", "vehicles_b", "vehicle_types_a", "vehicle_types_b", "stops_changed", "stop_times_changed", "departures_changed", "vehicles_changed", "geometry_changed", "mode_changed", "attributes_changed", "link_path_changed")); collectAttributeKeys(snapshotA != null ? snapshotA.getRoutes().values() : List.of(), names, false); collectAttributeKeys(snapshotB != null ? snapshotB.getRoutes().values() : List.of(), names, false); return names; }
    /**
     * The stops flag decides which snapshot type each element is cast to, so stop collections must
     * be passed with true and route collections with false.
     */
    private static void collectAttributeKeys(Collection<?> elements, Set<String> names, boolean stops) { for (Object element : elements) { Map<String, String> attributes = stops ? ((ScheduleSnapshot.StopSnapshot) element).attributes : ((ScheduleSnapshot.RouteSnapshot) element).attributes; for (String key : attributes.keySet()) { names.add("val_A_" + key); names.add("val_B_" + key); } } }

    /**
     * Resets the snapshots, labels and all display options to their defaults, then
     * invalidateResult drops the result and resets the stylers.
     */
    public void clear() { snapshotA = null; snapshotB = null; labelA = "Empty"; labelB = "Empty"; layerIdA = null; layerIdB = null; layerNameA = null; layerNameB = null; stopsVisible = true; routesVisible = true; stopSize = 4.0; lineWidth = 2.0; spatialComparison = false; spatialToleranceMeters = 20.0; invalidateResult(); }
    /**
     * Both stylers are replaced with new default instances, so any styling set up for the old
     * result is not carried over.
     */
    private void invalidateResult() { stopDiffs = new ArrayList<>(); lineDiffs = new ArrayList<>(); routeDiffs = new ArrayList<>(); stopDiffsById = new LinkedHashMap<>(); routeDiffsByKey = new LinkedHashMap<>(); stopIndex = null; routeIndex = null; resultVersion++; stopStyler = new StylerTransitStopComparison(); routeStyler = new StylerTransitRouteComparison(); }

    /**
     * Runs the comparison passes on a background thread and applies the result on the event
     * thread, unless a capture has replaced the result meanwhile. process passes only the newest
     * progress value to the callback. If the comparison throws, the error is logged and neither
     * the 100% callback nor onComplete runs.
     */
    public void performComparison(Runnable onComplete, Consumer<Integer> progressCallback) {
        // A capture, a clear or another applied result during the background run raises
        // resultVersion, and done() then drops this result; the 100% progress call and onComplete
        // still run in that case.
        int startVersion = resultVersion;
        // doInBackground only computes; the returned Runnable writes the fields on the event
        // thread in done(). get() rethrows any exception from the computation, and the catch block
        // logs it.
        SwingWorker<Runnable, Integer> worker = new SwingWorker<>() { @Override protected Runnable doInBackground() { return computeResult(p -> publish(p)); } @Override protected void process(List<Integer> chunks) { if (progressCallback != null && !chunks.isEmpty()) progressCallback.accept(chunks.get(chunks.size() - 1)); } @Override protected void done() { try { Runnable apply = get(); if (resultVersion == startVersion) apply.run(); if (progressCallback != null) progressCallback.accept(100); if (onComplete != null) onComplete.run(); } catch (Exception e) { LogManager.getLogger(TransitComparisonManager.class).error("Transit schedule comparison failed.", e); } } };
        worker.execute(); }

    /**
     * Runs synchronously: computes and applies on the calling thread with no version check, then
     * reports 100.
     */
    public void compare(Consumer<Integer> progress) { computeResult(progress).run(); report(progress, 100); }

    /**
     * Nothing is written to fields here; the stop mapping is computed once and shared by the stop
     * and route passes, and lines come last because compareLines reads the route diffs.
     */
    private Runnable computeResult(Consumer<Integer> progress) {
        // A missing capture is replaced by a newly constructed snapshot, so the passes below need
        // no null checks on a or b.
        ScheduleSnapshot a = snapshotA != null ? snapshotA : new ScheduleSnapshot(), b = snapshotB != null ? snapshotB : new ScheduleSnapshot();
        Map<String, String> stopIdMappingB = spatialComparison ? matchStopsByPosition(a, b) : Map.of();
        List<StopDiff> stops = compareStops(a, b, stopIdMappingB); report(progress, 40);
        List<RouteDiff> routes = compareRoutes(a, b, stopIdMappingB); report(progress, 80);
        List<LineDiff> lines = compareLines(a, b, routes); report(progress, 95);
        // The apply step must assign the lists before buildSpatialIndices runs, because that
        // method reads the fields; it then rebuilds the id and key lookups and raises
        // resultVersion.
        return () -> {
        stopDiffs = stops; routeDiffs = routes; lineDiffs = lines;
        stopDiffsById = new LinkedHashMap<>(); for (StopDiff diff : stops) stopDiffsById.put(diff.getId(), diff);
        routeDiffsByKey = new LinkedHashMap<>(); for (RouteDiff diff : routes) routeDiffsByKey.put(diff.getKey(), diff);
        buildSpatialIndices(); resultVersion++; }; }

    /**
     * Every progress callback may be null.
     */
    private static void report(Consumer<Integer> progress, int percent) { if (progress != null) progress.accept(percent); }

    // Maps ids of B stops that are missing in A to the nearest unclaimed A stop within the tolerance.
    private Map<String, String> matchStopsByPosition(ScheduleSnapshot a, ScheduleSnapshot b) {
        // Only A stops with coordinates are indexed, each as a point envelope.
        Quadtree index = new Quadtree();
        for (ScheduleSnapshot.StopSnapshot stop : a.getStops().values()) if (!Double.isNaN(stop.x) && !Double.isNaN(stop.y)) index.insert(new Envelope(stop.x, stop.x, stop.y, stop.y), stop);
        Map<String, String> mapping = new HashMap<>(); Set<String> claimed = new HashSet<>(); double tolerance = spatialToleranceMeters;
        // A stops whose id also exists in B are claimed in advance, so a match by id always wins
        // over a match by position.
        for (ScheduleSnapshot.StopSnapshot stopB : b.getStops().values()) if (a.getStops().containsKey(stopB.id)) claimed.add(stopB.id);
        for (ScheduleSnapshot.StopSnapshot stopB : b.getStops().values()) {
            // B stops without coordinates, or already matched by id, are not searched for.
            if (Double.isNaN(stopB.x) || Double.isNaN(stopB.y) || a.getStops().containsKey(stopB.id)) continue;
            Envelope query = new Envelope(stopB.x - tolerance, stopB.x + tolerance, stopB.y - tolerance, stopB.y + tolerance);
            List<ScheduleSnapshot.StopSnapshot> candidates = index.query(query); ScheduleSnapshot.StopSnapshot best = null; double bestDistance = Double.MAX_VALUE;
            // The quadtree can return candidates outside the query square, and the square's
            // corners lie beyond the radius, so the exact distance is checked again, inclusively.
            // With tolerance 20, a B stop at (100, 100) and a free A stop at (112, 116) are
            // exactly 20 apart and match. On equal distances the first candidate found is kept.
            for (ScheduleSnapshot.StopSnapshot candidate : candidates) { if (claimed.contains(candidate.id)) continue; double distance = Math.hypot(candidate.x - stopB.x, candidate.y - stopB.y); if (distance <= tolerance && distance < bestDistance) { best = candidate; bestDistance = distance; } }
            // Matching is greedy in B's iteration order: once an A stop is claimed, a later B stop
            // that lies even closer to it cannot take it.
            if (best != null) { mapping.put(stopB.id, best.id); claimed.add(best.id); } }
        return mapping; }

    /**
     * A null id stays null and an id without a mapping passes through unchanged, so an empty
     * mapping leaves every id as it is.
     */
    private static String mapped(String stopId, Map<String, String> mapping) { if (stopId == null) return null; String mappedId = mapping.get(stopId); return mappedId != null ? mappedId : stopId; }

    private List<StopDiff> compareStops(ScheduleSnapshot a, ScheduleSnapshot b, Map<String, String> mappingB) {
        // Only the B-side counts use the mapping, so the service of a matched B stop is counted
        // under the A id it was paired with.
        Map<String, Integer> departuresAtStopA = departuresPerStop(a, Map.of()), departuresAtStopB = departuresPerStop(b, mappingB);
        Map<String, Set<String>> routesAtStopA = routesPerStop(a, Map.of()), routesAtStopB = routesPerStop(b, mappingB);
        // B stops are keyed by their mapped id, so a stop matched by position pairs with its A
        // stop. Keys cannot collide, because the mapping only targets A ids that no B stop carries
        // and claims each one once.
        Map<String, ScheduleSnapshot.StopSnapshot> stopsB = new LinkedHashMap<>(); for (ScheduleSnapshot.StopSnapshot s : b.getStops().values()) stopsB.put(mapped(s.id, mappingB), s);
        // Ids in A's order come first, then ids found only in B, in B's order; this order carries
        // into the result and into stopDiffsById.
        Set<String> allIds = new LinkedHashSet<>(a.getStops().keySet()); allIds.addAll(stopsB.keySet()); List<StopDiff> result = new ArrayList<>(allIds.size());
        for (String id : allIds) {
            ScheduleSnapshot.StopSnapshot sa = a.getStops().get(id); ScheduleSnapshot.StopSnapshot sb = stopsB.get(id);
            // Movement is measured only when both sides have an x value; otherwise it stays NaN
            // and POSITION cannot be set.
            double moved = Double.NaN; if (sa != null && sb != null && !Double.isNaN(sa.x) && !Double.isNaN(sb.x)) moved = Math.hypot(sb.x - sa.x, sb.y - sa.y);
            // Route keys are used as they stand in each snapshot; only stop ids are remapped.
            Set<String> routesA = routesAtStopA.getOrDefault(id, Set.of()), routesB = routesAtStopB.getOrDefault(id, Set.of());
            int depA = departuresAtStopA.getOrDefault(id, 0), depB = departuresAtStopB.getOrDefault(id, 0);
            StopDiff diff = new StopDiff(this, id, sa, sb, moved, depA, depB, routesA, routesB);
            if (sa != null && sb != null) {
                // A stop shifted by 0.05 m is not marked POSITION; one shifted by 0.3 m is.
                if (!Double.isNaN(moved) && moved > COORD_EPSILON_M) diff.add(POSITION); if (!Objects.equals(sa.linkId, sb.linkId)) diff.add(LINK_REFERENCE); if (!Objects.equals(sa.name, sb.name)) diff.add(NAME);
                if (!routesA.equals(routesB) || depA != depB) diff.add(SERVICE);
                // ATTRIBUTES covers the blocking flag, the stop area id and the free attribute
                // map.
                if (sa.blocking != sb.blocking || !Objects.equals(sa.stopAreaId, sb.stopAreaId) || !sa.attributes.equals(sb.attributes)) diff.add(ATTRIBUTES); }
            // For stops, only SERVICE sets the service flag, besides being one-sided.
            diff.finish(STOP_PRECEDENCE, EnumSet.of(SERVICE)); result.add(diff); }
        return result; }

    /**
     * Each route adds its full departure count for every one of its route stops, so a route with
     * 10 departures that visits a stop twice adds 20.
     */
    private static Map<String, Integer> departuresPerStop(ScheduleSnapshot snapshot, Map<String, String> mapping) {
        Map<String, Integer> counts = new HashMap<>();
        for (ScheduleSnapshot.RouteSnapshot route : snapshot.getRoutes().values()) { int departures = route.departures.size();
            // Null stop ids are skipped and produce no entry.
            for (ScheduleSnapshot.RouteStopSnapshot rs : route.routeStops) { String id = mapped(rs.stopId, mapping); if (id == null) continue; counts.merge(id, departures, Integer::sum); } }
        return counts; }

    /**
     * Unlike the departure count, a route that visits a stop twice is recorded only once in that
     * stop's sorted set of route keys.
     */
    private static Map<String, Set<String>> routesPerStop(ScheduleSnapshot snapshot, Map<String, String> mapping) {
        Map<String, Set<String>> routes = new HashMap<>();
        for (ScheduleSnapshot.RouteSnapshot route : snapshot.getRoutes().values()) for (ScheduleSnapshot.RouteStopSnapshot rs : route.routeStops) { String id = mapped(rs.stopId, mapping); if (id == null) continue; routes.computeIfAbsent(id, k -> new TreeSet<>()).add(route.key()); }
        return routes; }

    private List<RouteDiff> compareRoutes(ScheduleSnapshot a, ScheduleSnapshot b, Map<String, String> mappingB) {
        // These are working copies: routesB shrinks as routes are paired, and the routes left in
        // it are reported as B-only.
        Map<String, ScheduleSnapshot.RouteSnapshot> routesA = new LinkedHashMap<>(a.getRoutes()), routesB = new LinkedHashMap<>(b.getRoutes()), pairedB = new LinkedHashMap<>();
        // Routes are first paired by identical key.
        for (String key : routesA.keySet()) { ScheduleSnapshot.RouteSnapshot match = routesB.remove(key); if (match != null) pairedB.put(key, match); }
        // Signature pairing runs only in spatial mode, and only while unpaired B routes remain.
        if (spatialComparison && !routesB.isEmpty()) {
            Map<String, String> signatureToKeyA = new LinkedHashMap<>();
            // Unpaired A routes are signed with their raw stop ids; putIfAbsent keeps the first A
            // route for a signature, so a later A route with the same signature can only be paired
            // by key.
            for (Map.Entry<String, ScheduleSnapshot.RouteSnapshot> entry : routesA.entrySet()) if (!pairedB.containsKey(entry.getKey())) signatureToKeyA.putIfAbsent(signatureOf(entry.getValue(), Map.of()), entry.getKey());
            // B signatures use mapped stop ids, so a B route over stops matched by position can
            // equal an A signature. Removing a used signature pairs each A route only once. The
            // loop runs over a copy because routesB is modified inside it.
            for (ScheduleSnapshot.RouteSnapshot routeB : new ArrayList<>(routesB.values())) { String keyA = signatureToKeyA.remove(signatureOf(routeB, mappingB)); if (keyA != null) { pairedB.put(keyA, routeB); routesB.remove(routeB.key()); } } }
        List<RouteDiff> result = new ArrayList<>();
        // Every A route appears once, in A's order, whether paired or not, and the remaining B
        // routes follow in B's order; a route paired by signature is reported under A's line and
        // route ids.
        for (Map.Entry<String, ScheduleSnapshot.RouteSnapshot> entry : routesA.entrySet()) result.add(buildRouteDiff(entry.getValue(), pairedB.get(entry.getKey()), mappingB));
        for (ScheduleSnapshot.RouteSnapshot routeB : routesB.values()) result.add(buildRouteDiff(null, routeB, mappingB));
        return result; }

    /**
     * Mode "bus" over stops s1 and s2 gives "bus|s1|s2"; a null mode becomes an empty prefix.
     */
    private static String signatureOf(ScheduleSnapshot.RouteSnapshot route, Map<String, String> mapping) { StringBuilder sb = new StringBuilder(route.mode != null ? route.mode : ""); for (ScheduleSnapshot.RouteStopSnapshot rs : route.routeStops) sb.append('|').append(mapped(rs.stopId, mapping)); return sb.toString(); }

    private RouteDiff buildRouteDiff(ScheduleSnapshot.RouteSnapshot a, ScheduleSnapshot.RouteSnapshot b, Map<String, String> mappingB) {
        String lineId = a != null ? a.lineId : b.lineId, routeId = a != null ? a.routeId : b.routeId;
        List<String> stopsA = a != null ? a.stopIds() : List.of(), stopsB = new ArrayList<>();
        // B's stop ids are mapped so that they can equal A's ids, both in the STOPS check and in
        // the alignment.
        if (b != null) for (ScheduleSnapshot.RouteStopSnapshot rs : b.routeStops) stopsB.add(mapped(rs.stopId, mappingB));
        // linkPathChanged is kept as a separate flag; GEOMETRY is decided by geometryChanged,
        // which compares link ids only when either side has some.
        List<RouteStopDiff> routeStops = alignRouteStops(a, b, stopsA, stopsB); Set<String> vehiclesA = vehicleIds(a), vehiclesB = vehicleIds(b), vehicleTypesA = vehicleTypeIds(a), vehicleTypesB = vehicleTypeIds(b); boolean linkPathChanged = a != null && b != null && !a.linkIds.equals(b.linkIds);
        RouteDiff diff = new RouteDiff(this, lineId, routeId, a, b, routeStops, vehiclesA, vehiclesB, vehicleTypesA, vehicleTypesB, linkPathChanged);
        // Categories are assigned only when both sides exist. STOP_TIMES is set if any aligned
        // pair of stops has changed times, and ATTRIBUTES covers the description and the free
        // attribute map.
        if (a != null && b != null) { if (!stopsA.equals(stopsB)) diff.add(STOPS); for (RouteStopDiff rs : routeStops) if (rs.isTimesChanged()) { diff.add(STOP_TIMES); break; } if (departuresChanged(a, b)) diff.add(DEPARTURES); if (!vehiclesA.equals(vehiclesB) || !vehicleTypesA.equals(vehicleTypesB)) diff.add(VEHICLES); if (!Objects.equals(a.mode, b.mode)) diff.add(MODE); if (geometryChanged(a, b)) diff.add(GEOMETRY); if (!Objects.equals(a.description, b.description) || !a.attributes.equals(b.attributes)) diff.add(ATTRIBUTES); }
        // STOPS, STOP_TIMES, DEPARTURES, VEHICLES or MODE mark the route's service as changed;
        // GEOMETRY and ATTRIBUTES do not.
        diff.finish(ROUTE_PRECEDENCE, SERVICE_CATEGORIES); return diff; }

    /**
     * The ids are sorted and nulls are skipped, so comparing A with B ignores departure order and
     * repeated vehicles.
     */
    private static Set<String> vehicleIds(ScheduleSnapshot.RouteSnapshot route) { if (route == null) return Set.of(); Set<String> ids = new TreeSet<>(); for (ScheduleSnapshot.DepartureSnapshot dep : route.departures) if (dep.vehicleId != null) ids.add(dep.vehicleId); return ids; }
    private static Set<String> vehicleTypeIds(ScheduleSnapshot.RouteSnapshot route) { if (route == null) return Set.of(); Set<String> ids = new TreeSet<>(); for (ScheduleSnapshot.DepartureSnapshot dep : route.departures) if (dep.vehicleTypeId != null) ids.add(dep.vehicleTypeId); return ids; }
    /**
     * Departures are compared position by position: a different count is a change, and equal
     * counts must match time for time within a microsecond, so 3600 and 3600.0000005 count as
     * equal.
     */
    private static boolean departuresChanged(ScheduleSnapshot.RouteSnapshot a, ScheduleSnapshot.RouteSnapshot b) { if (a.departures.size() != b.departures.size()) return true; for (int i = 0; i < a.departures.size(); i++) if (Math.abs(a.departures.get(i).time - b.departures.get(i).time) > TIME_EPSILON_S) return true; return false; }
    /**
     * When neither route has link ids, the point geometries are compared vertex by vertex against
     * 0.1 m, and a different point count is a change. Otherwise the link id lists decide, so a
     * route with links compared to one without always differs.
     */
    private static boolean geometryChanged(ScheduleSnapshot.RouteSnapshot a, ScheduleSnapshot.RouteSnapshot b) { if (a.linkIds.isEmpty() && b.linkIds.isEmpty()) { if (a.geometry.size() != b.geometry.size()) return true; for (int i = 0; i < a.geometry.size(); i++) if (Math.hypot(a.geometry.get(i).x() - b.geometry.get(i).x(), a.geometry.get(i).y() - b.geometry.get(i).y()) > COORD_EPSILON_M) return true; return false; } return !a.linkIds.equals(b.linkIds); }

    /**
     * Produces one merged sequence that covers every stop of both sides in order, pairing the
     * stops that lie along a longest common subsequence.
     */
    private static List<RouteStopDiff> alignRouteStops(ScheduleSnapshot.RouteSnapshot a, ScheduleSnapshot.RouteSnapshot b, List<String> stopsA, List<String> stopsB) {
        List<RouteStopDiff> result = new ArrayList<>(); int n = stopsA.size(), m = stopsB.size();
        // A one-sided route yields only one-sided positions, and their times are never marked
        // changed.
        if (a == null) { for (int j = 0; j < m; j++) result.add(new RouteStopDiff(stopsB.get(j), -1, j, null, b.routeStops.get(j), false)); return result; }
        if (b == null) { for (int i = 0; i < n; i++) result.add(new RouteStopDiff(stopsA.get(i), i, -1, a.routeStops.get(i), null, false)); return result; }
        // Longest common subsequence table of the two stop sequences, used to align matching stops.
        int[][] lcs = new int[n + 1][m + 1]; for (int i = n - 1; i >= 0; i--) for (int j = m - 1; j >= 0; j--) if (Objects.equals(stopsA.get(i), stopsB.get(j))) lcs[i][j] = lcs[i + 1][j + 1] + 1; else lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);
        // lcs[i][j] holds the common-subsequence length of stopsA from i on and stopsB from j on;
        // it is filled from the ends backwards, and row n and column m stay 0.
        int i = 0, j = 0;
        // Equal stops pair at once; otherwise the side whose skip keeps the longer remaining
        // common subsequence is skipped, and ties drop the A stop, so removals come before
        // additions. With A = s1 s2 s3 and B = s1 s3 s4, s1 pairs, then lcs[2][1] = 1 beats
        // lcs[1][2] = 0 so s2 is removed, s3 pairs, and the tail loop adds s4.
        while (i < n && j < m) { if (Objects.equals(stopsA.get(i), stopsB.get(j))) { ScheduleSnapshot.RouteStopSnapshot ra = a.routeStops.get(i), rb = b.routeStops.get(j); result.add(new RouteStopDiff(stopsA.get(i), i, j, ra, rb, timesChanged(ra, rb))); i++; j++; } else if (lcs[i + 1][j] >= lcs[i][j + 1]) { result.add(new RouteStopDiff(stopsA.get(i), i, -1, a.routeStops.get(i), null, false)); i++; } else { result.add(new RouteStopDiff(stopsB.get(j), -1, j, null, b.routeStops.get(j), false)); j++; } }
        // Leftover A stops are removals and leftover B stops are additions; at most one of these
        // two loops has work to do.
        while (i < n) { result.add(new RouteStopDiff(stopsA.get(i), i, -1, a.routeStops.get(i), null, false)); i++; }
        while (j < m) { result.add(new RouteStopDiff(stopsB.get(j), -1, j, null, b.routeStops.get(j), false)); j++; }
        return result; }

    /**
     * Any change in the offsets, the await flag, the boarding or alighting flags, or a minimum
     * stop duration change beyond a microsecond counts as a time change.
     */
    private static boolean timesChanged(ScheduleSnapshot.RouteStopSnapshot a, ScheduleSnapshot.RouteStopSnapshot b) { return offsetChanged(a.arrivalOffset, b.arrivalOffset) || offsetChanged(a.departureOffset, b.departureOffset) || a.awaitDeparture != b.awaitDeparture || Math.abs(a.minStopDuration - b.minStopDuration) > TIME_EPSILON_S || a.allowBoarding != b.allowBoarding || a.allowAlighting != b.allowAlighting; }
    /**
     * NaN marks a missing offset: both missing is no change, one missing is a change, and two
     * numbers differ only beyond a microsecond.
     */
    private static boolean offsetChanged(double a, double b) { if (!Double.isNaN(a) && !Double.isNaN(b)) return Math.abs(a - b) > TIME_EPSILON_S; return Double.isNaN(a) != Double.isNaN(b); }

    private List<LineDiff> compareLines(ScheduleSnapshot a, ScheduleSnapshot b, List<RouteDiff> routes) {
        // Route diffs are grouped by the line id they report, which is A's for paired routes.
        Map<String, List<RouteDiff>> routesByLine = new HashMap<>(); for (RouteDiff route : routes) routesByLine.computeIfAbsent(route.getLineId(), k -> new ArrayList<>()).add(route);
        Set<String> allIds = new LinkedHashSet<>(a.getLines().keySet()); allIds.addAll(b.getLines().keySet()); List<LineDiff> result = new ArrayList<>(allIds.size());
        for (String id : allIds) {
            ScheduleSnapshot.LineSnapshot la = a.getLines().get(id), lb = b.getLines().get(id);
            // Route ids come from each line's own route map; the TreeSets keep them and the
            // only-in sets sorted.
            Set<String> routeIdsA = la != null ? new TreeSet<>(la.routes.keySet()) : new TreeSet<>(), routeIdsB = lb != null ? new TreeSet<>(lb.routes.keySet()) : new TreeSet<>();
            Set<String> onlyInA = new TreeSet<>(routeIdsA); onlyInA.removeAll(routeIdsB); Set<String> onlyInB = new TreeSet<>(routeIdsB); onlyInB.removeAll(routeIdsA);
            int departuresA = countDepartures(la), departuresB = countDepartures(lb); int serviceChangedRoutes = 0;
            for (RouteDiff route : routesByLine.getOrDefault(id, List.of())) if (route.isServiceChanged()) serviceChangedRoutes++;
            LineDiff diff = new LineDiff(this, id, la, lb, routeIdsA.size(), routeIdsB.size(), departuresA, departuresB, onlyInA, onlyInB, serviceChangedRoutes);
            if (la != null && lb != null) {
                if (!Objects.equals(la.name, lb.name)) diff.add(NAME);
                if (!routeIdsA.equals(routeIdsB)) diff.add(ROUTES);
                // SERVICE is set when any of the line's routes changed service or the departure
                // totals differ; a new or removed route alone already counts, because one-sided
                // routes have the service flag.
                if (serviceChangedRoutes > 0 || departuresA != departuresB) diff.add(SERVICE);
                if (!la.attributes.equals(lb.attributes)) diff.add(ATTRIBUTES); }
            // For lines, both ROUTES and SERVICE mark the service as changed.
            diff.finish(LINE_PRECEDENCE, EnumSet.of(ROUTES, SERVICE)); result.add(diff); }
        return result; }

    private static int countDepartures(ScheduleSnapshot.LineSnapshot line) { if (line == null) return 0; int total = 0; for (ScheduleSnapshot.RouteSnapshot route : line.routes.values()) total += route.departures.size(); return total; }

    private void buildSpatialIndices() {
        // Stop diffs are indexed as points at their position, which prefers B; those without
        // coordinates are left out.
        stopIndex = new Quadtree(); for (StopDiff diff : stopDiffs) { double x = diff.getX(), y = diff.getY(); if (!Double.isNaN(x) && !Double.isNaN(y)) stopIndex.insert(new Envelope(x, x, y, y), diff); }
        // Each route diff is indexed by the bounding box of its drawn geometry; routes without
        // points are left out, and a single point still gives a zero-size box.
        routeIndex = new Quadtree(); for (RouteDiff diff : routeDiffs) { List<ScheduleSnapshot.Pt> geometry = diff.getGeometry(); if (geometry.isEmpty()) continue; Envelope envelope = new Envelope(); for (ScheduleSnapshot.Pt p : geometry) envelope.expandToInclude(p.x(), p.y()); if (envelope.isNull()) continue; routeIndex.insert(envelope, diff); } }

    /**
     * Holds labels, layer names, display options and stylers, but no snapshots, layer ids or
     * comparison result; the serialVersionUID must stay fixed for previously saved files to load.
     */
    public static class Settings implements Serializable { private static final long serialVersionUID = 1L; public String labelA = "Empty", labelB = "Empty", layerNameA, layerNameB; public boolean stopsVisible = true, routesVisible = true; public double stopSize = 4.0, lineWidth = 2.0; public boolean spatialComparison = false; public double spatialToleranceMeters = 20.0; public StylerTransitStopComparison stopStyler; public StylerTransitRouteComparison routeStyler; }
    /**
     * The stylers are stored by reference, so later edits to them also show in an exported
     * Settings object that has not been saved yet.
     */
    public Settings exportSettings() { Settings s = new Settings(); s.labelA = labelA; s.labelB = labelB; s.layerNameA = layerNameA; s.layerNameB = layerNameB; s.stopsVisible = stopsVisible; s.routesVisible = routesVisible; s.stopSize = stopSize; s.lineWidth = lineWidth; s.spatialComparison = spatialComparison; s.spatialToleranceMeters = spatialToleranceMeters; s.stopStyler = stopStyler; s.routeStyler = routeStyler; return s; }
    /**
     * Values are taken as stored, without the lower bounds the setters apply; a null styler keeps
     * the current one, and the snapshots and any existing result are left untouched.
     */
    public void applySettings(Settings s) { if (s == null) return; labelA = s.labelA; labelB = s.labelB; layerNameA = s.layerNameA; layerNameB = s.layerNameB; stopsVisible = s.stopsVisible; routesVisible = s.routesVisible; stopSize = s.stopSize; lineWidth = s.lineWidth; spatialComparison = s.spatialComparison; spatialToleranceMeters = s.spatialToleranceMeters; if (s.stopStyler != null) stopStyler = s.stopStyler; if (s.routeStyler != null) routeStyler = s.routeStyler; }
    /**
     * Writes three separate gzip-compressed Java serialization files; a snapshot that is not set
     * writes nothing to its file.
     */
    public void saveToFile(File settingsFile, File snapshotAFile, File snapshotBFile) throws IOException { writeObject(settingsFile, exportSettings()); if (snapshotA != null) writeObject(snapshotAFile, snapshotA); if (snapshotB != null) writeObject(snapshotBFile, snapshotB); }
    /**
     * Closing the object stream closes the gzip stream, which writes the gzip trailer the file
     * needs to be read back.
     */
    private static void writeObject(File file, Object value) throws IOException { try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) { oos.writeObject(value); } }
    /**
     * The cast throws ClassCastException if the file holds an object of another type.
     */
    public static Settings loadSettingsFromFile(File file) throws IOException, ClassNotFoundException { return (Settings) readObject(file); }
    public static ScheduleSnapshot loadSnapshotFromFile(File file) throws IOException, ClassNotFoundException { return (ScheduleSnapshot) readObject(file); }
    /**
     * Reads through MStudioSerialization's stream factory over the decompressed file;
     * try-with-resources closes both streams.
     */
    private static Object readObject(File file) throws IOException, ClassNotFoundException { try (FileInputStream fis = new FileInputStream(file); ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new GZIPInputStream(fis))) { return ois.readObject(); } } }
