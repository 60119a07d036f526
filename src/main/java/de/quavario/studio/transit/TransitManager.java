/*
 * Holds one transit schedule layer: a stop-and-line schedule, its vehicle fleet, the road network
 * it is bound to, view settings, and JTS quadtrees over stop points and route bounds. Data arrives
 * from files in one of two ways: a whole load with readTransitSchedule then adoptTransitSchedule,
 * or a merge with readScheduleToMerge then mergeReadSchedule. Editing methods add, rebuild,
 * rename, duplicate and remove lines, routes, stops, departures, vehicles and vehicle types. Most
 * route edits do not change a route in place: they build a new PtRoute that carries over the
 * description, attributes and departures, swap it into the parent line, and update routeToLineMap,
 * which findParentLine depends on. Stop and route edits can also add or remove links in the shared
 * network, and load problems are printed and shown in warning dialogs queued on the Swing event
 * thread.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.MStudioVehicleUtils;
import de.quavario.simInfra.io.PtScheduleReader;
import de.quavario.simInfra.io.PtScheduleWriter;
import de.quavario.simInfra.io.VehicleReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtChainedDeparture;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleCapacity;
import de.quavario.simInfra.pt.VehicleEngineInfo;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.simInfra.routing.DijkstraPathCalculator;
import de.quavario.simInfra.routing.LinkDisutility;
import de.quavario.simInfra.routing.LinkTime;
import de.quavario.simInfra.routing.RoutePath;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.NetworkBoundLayer;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.style.StylerTransitLine;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * The layer is network-bound, so it is tied to a network layer by id. As a CRS layer, coordinate
 * changes reach it only through the stop facility coordinates, because routes here hold link ids
 * rather than points.
 */
public class TransitManager implements NetworkBoundLayer, CrsLayer {
    /**
     * The counter is static, so all instances share it and each layer gets a distinct id such as
     * "transit-1" or "transit-2" for the life of the JVM. The counter is never reset.
     */
    private static final AtomicLong ID_SEQUENCE =
            new AtomicLong();
    /**
     * The field is volatile, so a schedule reference swapped in by adoptTransitSchedule is visible
     * to threads that read the field afterwards. The object itself is changed in place by most
     * editing methods.
     */
    private volatile PtSchedule schedule;
    private Vehicles vehicles;
    /**
     * Used only in the constructor, to supply the initial empty schedule.
     */
    private final MStudioScenarioContainer scenarioForFactories;
    private Network network;

    /**
     * Fixed when the instance is created and never changed, so renaming the layer with setName
     * leaves this id unchanged.
     */
    private final String layerId = "transit-" + ID_SEQUENCE.incrementAndGet();
    public String getLayerId() { return layerId; }

    private final LayerCrs layerCrs =
            new LayerCrs();
    @Override public LayerCrs layerCrs() {
        return layerCrs;
    }
    /**
     * The CRS parent is the network layer that the panel pairs with this layer, so both are
     * treated as one coordinate system.
     */
    @Override public CrsLayer crsParent(QuavaRioPanel panel) {
        return panel.networkLayerFor(this);
    }
    @Override public String crsLabel() {
        return "Transit Schedule (" + name + ")";
    }
    /**
     * The declared CRS is read from the schedule's attributes, so it comes from whatever the
     * loaded file declared or crsChanged last wrote. Without a schedule the result is null.
     */
    @Override public String declaredCrs() {
        return schedule != null ? CrsLayer.declaredIn(schedule.getAttributes()) : null;
    }
    /**
     * Only stop facility coordinates are rewritten, and stops without a coordinate are left alone.
     * The quadtrees still hold the old positions until buildSpatialIndices runs again.
     */
    @Override public void reproject(UnaryOperator<MStudioCoord> op) {
        if (schedule == null) {
            return;
        }
        for (PtStopFacility stop : schedule.getFacilities().values()) {
            if (stop.getCoord() != null) {
                stop.setCoord(op.apply(stop.getCoord()));
            }
        }
    }
    /**
     * Writes the new CRS into the schedule's attributes, where declaredCrs reads it back. Without
     * a schedule, nothing is recorded.
     */
    @Override public void crsChanged(String crs) {
        if (schedule != null) {
            CrsLayer.declareIn(schedule.getAttributes(), crs);
        }
    }
    /**
     * True only when at least one stop facility exists. A schedule that has lines but no stops
     * reports no coordinates.
     */
    @Override public boolean hasCoordinates() {
        return schedule != null && !schedule.getFacilities().isEmpty();
    }

    /**
     * Starts at DEFAULT_NAME, and setName falls back to it for blank input, so the name is never
     * null.
     */
    private String name = DEFAULT_NAME;

    private boolean explicit = false;

    private File sourceFile;

    private String networkLayerId;

    public static final String DEFAULT_NAME = "1";

    @Override
    public String getName() {
        return name;
    }

    /**
     * Null or blank input gives DEFAULT_NAME; anything else is trimmed, so "  North  " is stored
     * as "North".
     */
    public void setName(String name) {
        this.name = (name == null || name.isBlank())
                ? DEFAULT_NAME : name.trim();
    }

    public boolean isExplicit() {
        return explicit;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    public String getNetworkLayerId() {
        return networkLayerId;
    }

    @Override
    public void setNetworkLayerId(String networkLayerId) {
        this.networkLayerId = networkLayerId;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * Performs the same test as isTransitScheduleLoaded: a schedule with stops only, or with lines
     * only, counts as having data.
     */
    public boolean hasData() {
        return schedule != null
                && (!schedule.getFacilities().isEmpty()
                || !schedule.getPtLines().isEmpty());
    }

    private boolean drawStops = true;

    /**
     * The drawing size stays 200.0 until a caller sets it. stopSizeChosen records whether that has
     * happened.
     */
    private double stopSize = 200.0;

    private boolean stopSizeChosen = false;

    private StylerStop stopStyler = new StylerStop();

    private Quadtree stopSpatialIndex = new Quadtree();

    private boolean drawTransitLines = false;

    private double lineWidth = 10.0;

    private StylerTransitLine lineStyler = new StylerTransitLine();

    private Quadtree routeSpatialIndex = new Quadtree();

    public boolean getDrawStops() {
        return drawStops;
    }

    public void setDrawStops(boolean drawStops) {
        this.drawStops = drawStops;
    }

    public double getStopSize() {
        return stopSize;
    }

    public void setStopSize(double stopSize) {
        // Values below 0.02 are clamped up, so 0 or a negative size becomes 0.02. Any call, even
        // one that leaves the value unchanged, marks the size as chosen.
        this.stopSize = Math.max(0.02, stopSize);
        this.stopSizeChosen = true;
    }

    public boolean isStopSizeChosen() {
        return stopSizeChosen;
    }

    public StylerStop getStopStyler() {
        return stopStyler;
    }

    /**
     * Null is ignored and the current styler is kept, so the field never becomes null through this
     * setter.
     */
    public void setStopStyler(StylerStop styler) {
        if (styler != null) {
            this.stopStyler = styler;
        }
    }

    public Quadtree getStopSpatialIndex() {
        return stopSpatialIndex;
    }

    public boolean getDrawTransitLines() {
        return drawTransitLines;
    }

    public void setDrawTransitLines(boolean drawTransitLines) {
        this.drawTransitLines = drawTransitLines;
    }

    public double getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(double lineWidth) {
        // Values below 0.01 are clamped up to 0.01, so a zero or negative width never reaches
        // drawing code.
        this.lineWidth = Math.max(0.01, lineWidth);
    }

    public StylerTransitLine getLineStyler() {
        return lineStyler;
    }

    public void setLineStyler(StylerTransitLine styler) {
        if (styler != null) {
            this.lineStyler = styler;
        }
    }

    /**
     * The route quadtree holds route ids keyed by the bounds that buildSpatialIndices obtained for
     * each route.
     */
    public Quadtree getRouteSpatialIndex() {
        return routeSpatialIndex;
    }

    /**
     * Copies the view and style settings (stop and line drawing, sizes and
     * stylers) from {@code previous} into this layer. Does nothing when
     * {@code previous} is null or this layer itself. The stylers are shared
     * by reference, not copied.
     */
    public void adoptViewStateFrom(TransitManager previous) {
        // Copies only drawing settings; schedule, vehicles, network and name stay as they are. The
        // styler objects are the same instances as in previous, so a later change to one of them
        // shows in both layers.
        if (previous == null || previous == this) {
            return;
        }
        drawStops = previous.drawStops;
        stopSize = previous.stopSize;
        stopSizeChosen = previous.stopSizeChosen;
        stopStyler = previous.stopStyler;
        drawTransitLines = previous.drawTransitLines;
        lineWidth = previous.lineWidth;
        lineStyler = previous.lineStyler;
    }

    /**
     * Both quadtrees are replaced before anything else, so a null schedule leaves both empty
     * rather than stale. Stops are indexed as point envelopes keyed by stop id. Routes are indexed
     * by the rectangle that routeBoundsFn computes from the route and the current network; a null
     * rectangle leaves that route out, and a null routeBoundsFn indexes stops only.
     */
    public void buildSpatialIndices(BiFunction<PtRoute, Network, Rectangle2D> routeBoundsFn) {
        stopSpatialIndex = new Quadtree();
        routeSpatialIndex = new Quadtree();

        if (schedule == null) {
            return;
        }

        for (PtStopFacility stop : schedule.getFacilities().values()) {
            MStudioCoord c = stop.getCoord();
            if (c == null) {
                continue;
            }
            // JTS takes an envelope as (x1, x2, y1, y2), so a stop at (10, 20) is stored as the
            // degenerate box from x 10 to 10 and from y 20 to 20.
            stopSpatialIndex.insert(
                    new Envelope(c.getX(), c.getX(), c.getY(), c.getY()),
                    stop.getId());
        }

        if (routeBoundsFn == null) {
            return;
        }

        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                Rectangle2D bounds = routeBoundsFn.apply(route, network);
                if (bounds == null) {
                    continue;
                }
                // The rectangle's min and max corners are passed in the same x1, x2, y1, y2 order
                // that JTS expects.
                routeSpatialIndex.insert(
                        new Envelope(
                                bounds.getMinX(), bounds.getMaxX(),
                                bounds.getMinY(), bounds.getMaxY()),
                        route.getId());
            }
        }
    }

    /**
     * Empties the existing schedule object rather than replacing it, starts an empty vehicle
     * container and fresh lookup structures, and forgets the source file. The network binding,
     * name and view settings stay as they are.
     */
    public void clearContent() {
        clearSchedule();
        vehicles = MStudioVehicleUtils.createVehiclesContainer();
        routeToLineMap = new HashMap<>();
        stopSpatialIndex = new Quadtree();
        routeSpatialIndex = new Quadtree();
        sourceFile = null;
    }

    /**
     * Adds one stop to the existing stop quadtree without rebuilding it. A null stop, a stop
     * without a coordinate, or a missing index is silently ignored.
     */
    public void indexStop(PtStopFacility stop) {
        if (stop == null || stop.getCoord() == null || stopSpatialIndex == null) {
            return;
        }
        MStudioCoord c = stop.getCoord();
        stopSpatialIndex.insert(
                new Envelope(c.getX(), c.getX(), c.getY(), c.getY()),
                stop.getId());
    }

    public String getDisplayName() {
        return Layer.rowLabel("Schedule", name, false);
    }

    @Override
    public String toString() { return getDisplayName(); }

    /**
     * When set, vehicle types created through addVehicleType, and default types whose mode is
     * "rail", receive fixed values: 999 seats, 999 standing places, length 300, maximum velocity
     * 44.44, and engine acceleration and deceleration of 0.5.
     */
    private boolean isRailsimMode = false;

    /**
     * Maps each route id to the line that owns it, so route ids act as unique across all lines.
     * Whole rebuilds swap in a new map in one assignment; single edits put or remove individual
     * entries.
     */
    private volatile Map<Id<PtRoute>, PtLine> routeToLineMap;

    /**
     * NUMBER_OF_ROUTES and the three following names are the only attribute names countPerStop
     * accepts; STOP_COUNT_ATTRIBUTES lists them in this order.
     */
    public static final String NUMBER_OF_ROUTES = "numberOfRoutes";


    public static final String NUMBER_OF_STOPS = "numberOfStops";


    public static final String NUMBER_OF_DEPARTURES = "numberOfDepartures";


    public static final String NUMBER_OF_ARRIVALS = "numberOfArrivals";

    /**
     * The values the user entered in promptForNewRouteInfo, trimmed and each non-blank.
     */
    public record NewRouteInfo(String lineId, String routeId, String transportMode) {} 

    /**
     * Asked once per merge when stop or route ids collide. Returning true skips the duplicates and
     * merges the rest; returning false aborts the merge with a CancellationException.
     */
    public interface MergeConflictCallback {

        boolean resolveConflict(String message);
    }

    /**
     * Starts with an empty schedule and an empty vehicle container, so editing methods can run
     * before any file is loaded. The network can be replaced later with setNetwork.
     */
    public TransitManager(Network network) {
        this.network = network;
        stopSpatialIndex = new Quadtree();
        routeSpatialIndex = new Quadtree();
        this.scenarioForFactories = new MStudioScenarioContainer();
        this.schedule = scenarioForFactories.getPtSchedule();
        this.vehicles = MStudioVehicleUtils.createVehiclesContainer();
        this.routeToLineMap = new HashMap<>();
        rebuildRouteToLineMap();
    }

    public void setRailsimMode(boolean isRailsimMode) {
        this.isRailsimMode = isRailsimMode;
    }

    /**
     * Uses a merge that warns about problems and applies no coordinate transform.
     */
    public void mergeTransitSchedule(File file,
                                     Consumer<String> progressConsumer,
                                     MergeConflictCallback conflictCallback) throws Exception {
        mergeTransitSchedule(file, progressConsumer, conflictCallback, true);
    }

    /**
     * Uses no coordinate transform for the incoming file.
     */
    public void mergeTransitSchedule(File file,
                                     Consumer<String> progressConsumer,
                                     MergeConflictCallback conflictCallback,
                                     boolean warnAboutProblems) throws Exception {
        mergeTransitSchedule(file, progressConsumer, conflictCallback,
                warnAboutProblems, null);
    }

    /**
     * Reads the file and resolves conflicts, then merges. Both phases are public, so a caller can
     * also run them separately.
     */
    public void mergeTransitSchedule(File file,
                                     Consumer<String> progressConsumer,
                                     MergeConflictCallback conflictCallback,
                                     boolean warnAboutProblems,
                                     Function<String, UnaryOperator<MStudioCoord>> incoming) throws Exception {
        mergeReadSchedule(readScheduleToMerge(
                file, progressConsumer, conflictCallback, incoming),
                progressConsumer, warnAboutProblems);
    }

    /**
     * Reads the file into a separate scenario, so this layer is unchanged unless the returned
     * schedule is later passed to mergeReadSchedule. The steps are: reproject the file's stops if
     * asked, log route stops the reader dropped, count id collisions with this layer, and ask
     * conflictCallback when stops or routes collide. Declining throws CancellationException.
     */
    public PtSchedule readScheduleToMerge(File file,
                                           Consumer<String> progressConsumer,
                                           MergeConflictCallback conflictCallback,
                                           Function<String, UnaryOperator<MStudioCoord>> incoming) throws Exception {
        // Each message is prefixed with a line break. Nothing is logged without a consumer,
        // although the reader itself still receives the raw progressConsumer.
        Consumer<String> log = (text -> {
            if (progressConsumer != null) progressConsumer.accept("\n" + text);
        });

        log.accept("Reading file...");
        MStudioScenarioContainer tempScenario = new MStudioScenarioContainer();
        PtScheduleReader reader = new PtScheduleReader(tempScenario);
        reader.readFile(file.getAbsolutePath(), progressConsumer);
        PtSchedule scheduleFromFile = tempScenario.getPtSchedule();
        // incoming receives the CRS the file declares, which may be null, and returns the
        // transform to apply, or null to keep the coordinates as read.
        if (incoming != null) {
            UnaryOperator<MStudioCoord> op =
                    incoming.apply(CrsLayer.declaredIn(scheduleFromFile.getAttributes()));
            if (op != null) {
                for (PtStopFacility stop : scheduleFromFile.getFacilities().values()) {
                    if (stop.getCoord() != null) {
                        stop.setCoord(op.apply(stop.getCoord()));
                    }
                }
            }
        }

        // The route count in this report comes from the file's schedule, so it reads, for example,
        // "3 of 40 transit routes" of the file, not of this layer.
        MissingStopFacilityReport droppedStops = buildMissingStopFacilityReport(
                reader.getDroppedRouteStops(), scheduleFromFile);
        if (!droppedStops.isEmpty()) {
            log.accept(droppedStops.describe());
        }

        log.accept("Scanning for ID conflicts...");
        List<Id<PtStopFacility>> duplicateStops = new ArrayList<>();
        List<Id<PtRoute>> duplicateRoutes = new ArrayList<>();
        int duplicateLines = 0;

        for (PtStopFacility s : scheduleFromFile.getFacilities().values()) {
            if (this.schedule.getFacilities().containsKey(s.getId())) {
                duplicateStops.add(s.getId());
            }
        }

        // A route in a line that already exists collides if its id is taken in that line or in any
        // other line. A route in a new line collides only if its id is taken in another line.
        // Colliding line ids only raise duplicateLines, because routes are merged into the
        // existing line.
        for (PtLine line : scheduleFromFile.getPtLines().values()) {
            if (this.schedule.getPtLines().containsKey(line.getId())) {
                duplicateLines++;
                PtLine existingLine = this.schedule.getPtLines().get(line.getId());
                for (PtRoute route : line.getRoutes().values()) {
                    if (existingLine.getRoutes().containsKey(route.getId()) ||
                            routeToLineMap.containsKey(route.getId())) {
                        duplicateRoutes.add(route.getId());
                    }
                }
            } else {
                for (PtRoute route : line.getRoutes().values()) {
                    if (routeToLineMap.containsKey(route.getId())) {
                        duplicateRoutes.add(route.getId());
                    }
                }
            }
        }

        // The prompt appears only for stop or route collisions. A file whose only overlap is line
        // ids merges without asking, and conflictCallback must be non-null whenever the prompt
        // appears.
        if (!duplicateStops.isEmpty() || !duplicateRoutes.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            msg.append("Conflicts detected in the schedule file:\n");
            if (!duplicateStops.isEmpty()) {
                msg.append("- ").append(duplicateStops.size())
                        .append(" Stop IDs already exist (e.g., ")
                        .append(duplicateStops.get(0)).append("...)\n");
            }
            if (duplicateLines > 0) {
                msg.append("- ").append(duplicateLines)
                        .append(" Line IDs already exist (Routes will be merged into them)\n");
            }
            if (!duplicateRoutes.isEmpty()) {
                msg.append("- ").append(duplicateRoutes.size())
                        .append(" Route IDs already exist (e.g., ")
                        .append(duplicateRoutes.get(0)).append("...)\n");
            }
            msg.append("\nDo you want to skip these duplicates and merge the rest?\n");
            msg.append("(Select 'No' to abort the entire operation)");

            boolean proceed = conflictCallback.resolveConflict(msg.toString());

            if (!proceed) {
                log.accept("Merge aborted by user.");
                throw new CancellationException("User aborted merge due to conflicts.");
            }
            log.accept("Proceeding... duplicates will be skipped.");
        }
        return scheduleFromFile;
    }

    /**
     * Stops are merged before lines, so the check that a route's stops exist already sees the
     * stops added by the same merge. Stop objects and route objects from the file are added as
     * they are, not copied; new lines are built fresh with their attributes copied. The spatial
     * indices are not updated here.
     */
    public void mergeReadSchedule(PtSchedule scheduleFromFile,
                                   Consumer<String> progressConsumer,
                                   boolean warnAboutProblems) {
        Consumer<String> log = (msg) -> {
            if (progressConsumer != null) progressConsumer.accept("\n" + msg);
        };

        int stopsAdded = 0;
        for (PtStopFacility stopFromFile : scheduleFromFile.getFacilities().values()) {
            // An existing stop with the same id is kept, and the file's stop is dropped without a
            // log line.
            if (this.schedule.getFacilities().containsKey(stopFromFile.getId())) {
                continue;
            }
            // A stop whose link the bound network lacks is skipped. With no network, or with a
            // stop that has no link, the stop is accepted unchecked.
            if (stopFromFile.getLinkId() != null && this.network != null &&
                    !this.network.getLinks().containsKey(stopFromFile.getLinkId())) {
                log.accept("Warning: Skipping stop " + stopFromFile.getId() +
                        ". Link " + stopFromFile.getLinkId() + " not found.");
                continue;
            }
            this.schedule.addStopFacility(stopFromFile);
            stopsAdded++;
        }
        log.accept("Stops added: " + stopsAdded);

        int linesAdded = 0;
        int routesAdded = 0;

        for (PtLine lineFromFile : scheduleFromFile.getPtLines().values()) {
            PtLine targetLine;
            if (this.schedule.getPtLines().containsKey(lineFromFile.getId())) {
                targetLine = this.schedule.getPtLines().get(lineFromFile.getId());
            } else {
                targetLine = new PtLine(lineFromFile.getId());
                // Only the attributes of the file's line are carried over into the new line; its
                // routes follow one by one below.
                for (Map.Entry<String, Object> entry : lineFromFile.getAttributes().getAsMap().entrySet()) {
                    targetLine.getAttributes().putAttribute(entry.getKey(), entry.getValue());
                }
                this.schedule.addPtLine(targetLine);
                linesAdded++;
            }

            for (PtRoute routeFromFile : lineFromFile.getRoutes().values()) {
                // A route already present in the target line is skipped silently; the next check
                // catches an id that belongs to another line.
                if (targetLine.getRoutes().containsKey(routeFromFile.getId())) {
                    continue;
                }
                if (routeToLineMap.containsKey(routeFromFile.getId())) {
                    log.accept("Warning: Skipping route " + routeFromFile.getId() +
                            " (ID exists in another line).");
                    continue;
                }
                // One missing stop rejects the whole route, so a route that would lose stops is
                // never merged in a partial state.
                boolean allStopsExist = true;
                for (PtRouteStop s : routeFromFile.getPtRouteStops()) {
                    if (!this.schedule.getFacilities().containsKey(s.getPtStopFacility().getId())) {
                        log.accept("Error: Skipping route " + routeFromFile.getId() +
                                ". Missing stop " + s.getPtStopFacility().getId());
                        allStopsExist = false;
                        break;
                    }
                }
                if (allStopsExist) {
                    targetLine.addPtRoute(routeFromFile);
                    // The map entry is added right away, so a later line in the same file that
                    // reuses this route id is skipped as a duplicate.
                    routeToLineMap.put(routeFromFile.getId(), targetLine);
                    routesAdded++;
                }
            }
        }
        // linesAdded counts only newly created lines; routes merged into lines that already
        // existed raise routesAdded alone.
        log.accept("Lines added/merged: " + linesAdded);
        log.accept("Routes added: " + routesAdded);
        // validateStops may queue a warning dialog that lists links the merged schedule refers to
        // but the network lacks.
        if (warnAboutProblems) {
            validateStops();
        }
    }

    /**
     * Every type id and vehicle id from the file is prefixed: with prefix "b_", type "bus" becomes
     * "b_bus" and vehicle "v1" becomes "b_v1". Ids that already exist after prefixing are skipped
     * with a message on standard error.
     */
    public void mergeVehicles(File file, String prefix) throws Exception {
        Vehicles vehiclesFromFile = MStudioVehicleUtils.createVehiclesContainer();
        VehicleReader reader = new VehicleReader(vehiclesFromFile);
        reader.readFile(file.getAbsolutePath());

        Map<Id<VehicleType>, Id<VehicleType>> typeIdMap = new HashMap<>();

        for (VehicleType typeFromFile : vehiclesFromFile.getVehicleTypes().values()) {
            Id<VehicleType> newTypeId = Id.createId(prefix + typeFromFile.getId().toString(), VehicleType.class);
            // The mapping is recorded before the collision check, so a vehicle whose type was
            // skipped is attached to the type already stored under the prefixed id.
            typeIdMap.put(typeFromFile.getId(), newTypeId);
            if (this.vehicles.getVehicleTypes().containsKey(newTypeId)) {
                System.err.println("Skipping vehicle type '" + typeFromFile.getId() +
                        "' as prefixed ID '" + newTypeId + "' already exists.");
                continue;
            }
            VehicleType newType = new VehicleType(newTypeId);
            MStudioVehicleUtils.copyFromTo(typeFromFile, newType);
            this.vehicles.addVehicleType(newType);
        }

        for (Vehicle vehicleFromFile : vehiclesFromFile.getVehicles().values()) {
            Id<Vehicle> newVehicleId = Id.createId(prefix + vehicleFromFile.getId().toString(), Vehicle.class);
            if (this.vehicles.getVehicles().containsKey(newVehicleId)) {
                System.err.println("Skipping vehicle '" + vehicleFromFile.getId() +
                        "' as prefixed ID '" + newVehicleId + "' already exists.");
                continue;
            }
            // A vehicle is skipped when its type's prefixed id is not found among this container's
            // types.
            Id<VehicleType> newMappedTypeId = typeIdMap.get(vehicleFromFile.getVehicleType().getId());
            VehicleType typeInMainContainer = this.vehicles.getVehicleTypes().get(newMappedTypeId);
            if (typeInMainContainer == null) {
                System.err.println("Warning: Skipping vehicle '" + newVehicleId + "' because its mapped type '" +
                        newMappedTypeId + "' was not found (likely skipped due to collision).");
                continue;
            }
            Vehicle newVehicle = new Vehicle(newVehicleId, typeInMainContainer);
            this.vehicles.addVehicle(newVehicle);
        }

        // Departures are matched by vehicle id alone: any departure whose vehicle id also appears
        // in the file is pointed at the prefixed id, such as "v1" to "b_v1", but only when that
        // prefixed vehicle now exists. Otherwise the departure keeps its old id and a warning is
        // printed.
        for (PtLine line : this.schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                for (PtDeparture dep : route.getPtDepartures().values()) {
                    Id<Vehicle> oldVehId = dep.getVehicleId();
                    if (vehiclesFromFile.getVehicles().containsKey(oldVehId)) {
                        Id<Vehicle> newVehId = Id.createId(prefix + oldVehId.toString(), Vehicle.class);
                        if (this.vehicles.getVehicles().containsKey(newVehId)) {
                            dep.setVehicleId(newVehId);
                        } else {
                            System.err.println("Warning: Could not remap departure vehicle ID from '" +
                                    oldVehId + "' to '" + newVehId + "'. The target vehicle may have been skipped due to a collision.");
                        }
                    }
                }
            }
        }
        rebuildRouteToLineMap();
    }

    /**
     * Collects the transport modes of the routes that call at each stop, so a stop served by
     * "tram" and "bus" routes maps to "bus, tram", because TreeSet keeps the modes sorted. Blank
     * or null modes count as "unknown". Stops that no route serves are absent from the result.
     */
    public Map<Id<PtStopFacility>, String> getStopFacilityModes() {
        Map<Id<PtStopFacility>, Set<String>> modesPerStop = new HashMap<>();
        if (this.schedule != null) {
            for (PtLine line : this.schedule.getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    String mode = route.getTransportMode();
                    if (mode == null || mode.trim().isEmpty()) {
                        mode = "unknown";
                    }
                    for (PtRouteStop stop : route.getPtRouteStops()) {
                        modesPerStop.computeIfAbsent(stop.getPtStopFacility().getId(), k -> new TreeSet<>())
                                .add(mode);
                    }
                }
            }
        }
        Map<Id<PtStopFacility>, String> result = new HashMap<>();
        for (Map.Entry<Id<PtStopFacility>, Set<String>> entry : modesPerStop.entrySet()) {
            result.put(entry.getKey(), String.join(", ", entry.getValue()));
        }
        return result;
    }

    public static final List<String> STOP_COUNT_ATTRIBUTES = List.of(
            NUMBER_OF_ROUTES,
            NUMBER_OF_STOPS,
            NUMBER_OF_DEPARTURES,
            NUMBER_OF_ARRIVALS);

    /**
     * Maximum warning height in pixels; taller text is put in a scroll pane of this height.
     */
    private static final int MAX_WARNING_HEIGHT = 420;

    /**
     * Matches without regard to case and returns the canonical spelling, so "NUMBEROFSTOPS" gives
     * "numberOfStops". Null or any other name gives null.
     */
    public static String stopCountAttribute(String name) {
        if (name == null) return null;
        for (String attribute : STOP_COUNT_ATTRIBUTES) {
            if (attribute.equalsIgnoreCase(name)) return attribute;
        }
        return null;
    }

    public Map<Id<PtStopFacility>, Integer> getStopFacilityCounts(String attribute) {
        return countPerStop(this.schedule, attribute);
    }

    /**
     * Counts, per stop facility, how much each route serves it. The attribute chooses both which
     * route stops count and how much each route weighs. Each route adds its weight at most once
     * per stop, even if it calls there twice. An unknown attribute throws IllegalArgumentException
     * before the schedule is looked at, so it throws even when the schedule is null.
     */
    public static Map<Id<PtStopFacility>, Integer> countPerStop(PtSchedule schedule, String attribute) {
        String which = stopCountAttribute(attribute);
        if (which == null) {
            throw new IllegalArgumentException("not a stop count attribute: " + attribute);
        }

        // Departures count only stops where boarding is allowed, and arrivals only stops where
        // alighting is allowed. Routes and stops count a stop where either is allowed.
        Predicate<PtRouteStop> counts = switch (which) {
            case NUMBER_OF_DEPARTURES -> PtRouteStop::isAllowBoarding;
            case NUMBER_OF_ARRIVALS -> PtRouteStop::isAllowAlighting;
            default -> rs -> rs.isAllowBoarding() || rs.isAllowAlighting();
        };

        // numberOfRoutes weighs each route as 1. The other three attributes weigh a route by its
        // departure count, so numberOfStops counts how many departures call at the stop.
        ToIntFunction<PtRoute> weight = NUMBER_OF_ROUTES.equals(which)
                ? route -> 1
                : route -> route.getPtDepartures().size();

        Map<Id<PtStopFacility>, Integer> result = new HashMap<>();
        if (schedule == null) return result;

        // Every defined facility starts at 0, so unserved stops still appear. A facility that
        // routes use but the facility map lacks is added later by merge.
        for (Id<PtStopFacility> stopId : schedule.getFacilities().keySet()) {
            result.put(stopId, 0);
        }

        Set<Id<PtStopFacility>> served = new HashSet<>();

        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                // The set is reused across routes and cleared for each one. For example, a route
                // with 4 departures that visits stop A twice and allows boarding there adds 4 to A
                // for numberOfDepartures and 1 for numberOfRoutes.
                served.clear();
                for (PtRouteStop stop : route.getPtRouteStops()) {
                    if (stop.getPtStopFacility() != null && counts.test(stop)) {
                        served.add(stop.getPtStopFacility().getId());
                    }
                }
                // Routes with no qualifying stop are skipped. A route with zero departures still
                // runs the merge but adds 0.
                if (served.isEmpty()) continue;
                int w = weight.applyAsInt(route);
                for (Id<PtStopFacility> stopId : served) {
                    result.merge(stopId, w, Integer::sum);
                }
            }
        }

        return result;
    }

    /**
     * Returns null when no check is possible: no schedule, no network, or a network without links.
     * Otherwise it returns the missing link ids, possibly empty. A warning is printed and a dialog
     * queued only when some are missing.
     */
    private Set<Id<Link>> validateStops() {
        MissingLinkReport report = findMissingNetworkLinks(this.schedule, this.network);
        if (report == null) {

            return null;
        }
        if (!report.isEmpty()) {
            String message = report.describe();

            System.out.println(message);

            // The dialog is handed to the Swing event thread, so this method can run on a loading
            // thread without blocking.
            SwingUtilities.invokeLater(() -> showMissingLinkWarning(message));
        }
        return report.missingLinkIds();
    }

    public Set<Id<Link>> validateAgainstBoundNetwork() {
        return validateStops();
    }

    private static void showMissingLinkWarning(String message) {
        JOptionPane.showMessageDialog(null,
                buildWarningContent(message),
                "Schedule-Network Mismatch",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The text area is given a width of 80 'n' characters and a very large height, so its
     * preferred height becomes the wrapped height at that width. With an 'n' 7 pixels wide, the
     * width is 560. Text up to 420 pixels tall is returned as it is; taller text goes into a
     * scroll pane fixed at 420 pixels and widened by the scrollbar's width.
     */
    static Component buildWarningContent(String message) {
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        text.setFont(UIManager.getFont("Label.font"));
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        int width = text.getFontMetrics(text.getFont()).charWidth('n') * 80;
        text.setSize(width, Short.MAX_VALUE);
        int height = text.getPreferredSize().height;

        if (height <= MAX_WARNING_HEIGHT) {
            text.setPreferredSize(new Dimension(width, height));

            return text;
        }
        JScrollPane scroller = new JScrollPane(text,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(null);
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        scroller.setPreferredSize(new Dimension(
                width + scroller.getVerticalScrollBar().getPreferredSize().width,
                MAX_WARNING_HEIGHT));
        return scroller;
    }

    /**
     * One route or stop with missing links. The missing ids are distinct, while
     * referencedLinkCount counts every link reference, repeats included.
     */
    record MissingLinkReference(String description,
                                 List<Id<Link>> missingLinkIds,
                                 int referencedLinkCount) {
    }

    /**
     * Missing link ids collected from both routes and stops, with counts of all routes and all
     * stops checked. The report is empty when no link id is missing.
     */
    record MissingLinkReport(Set<Id<Link>> missingLinkIds,
                              List<MissingLinkReference> routeProblems,
                              int routeCount,
                              List<MissingLinkReference> stopProblems,
                              int stopCount) {

        /**
         * At most 8 problem entries are listed per section, and at most 2 missing link ids per
         * entry.
         */
        private static final int MAX_LISTED = 8;

        private static final int MAX_LINKS_PER_ENTRY = 2;

        boolean isEmpty() {
            return missingLinkIds.isEmpty();
        }

        String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("The transit schedule refers to ")
                    .append(missingLinkIds.size())
                    .append(missingLinkIds.size() == 1 ? " link that does" : " links that do")
                    .append(" not exist in the loaded network.\n");
            if (!routeProblems.isEmpty()) {
                sb.append('\n').append(routeProblems.size()).append(" of ").append(routeCount)
                        .append(" transit routes have missing links in their network route:\n");
                appendEntries(sb, routeProblems, "route");
            }
            if (!stopProblems.isEmpty()) {
                sb.append('\n').append(stopProblems.size()).append(" of ").append(stopCount)
                        .append(" stop facilities refer to a missing link:\n");
                appendEntries(sb, stopProblems, "stop facility");
            }
            sb.append("\nThe schedule was loaded completely \u2014 nothing was dropped.")
                    .append(" The missing links are ignored wherever they are used,")
                    .append(" so an affected route is drawn only along the links that")
                    .append(" exist and may appear interrupted on the map.\n")
                    .append("Loading the network file that belongs to this schedule resolves the mismatch.");
            return sb.toString();
        }

        private static void appendEntries(StringBuilder sb,
                                           List<MissingLinkReference> problems,
                                           String noun) {
            // An entry with a single referenced link prints as link "x". Any other entry prints as
            // 3 of 12 links missing ("a", "b", ...), and the trailing ellipsis appears only when
            // more than two links are missing.
            for (MissingLinkReference problem : problems.stream().limit(MAX_LISTED).toList()) {
                sb.append("  \u2022 ").append(problem.description()).append(": ");
                String links = problem.missingLinkIds().stream()
                        .limit(MAX_LINKS_PER_ENTRY)
                        .map(id -> "\"" + id + "\"")
                        .collect(Collectors.joining(", "));
                if (problem.referencedLinkCount() == 1) {
                    sb.append("link ").append(links);
                } else {
                    sb.append(problem.missingLinkIds().size()).append(" of ")
                            .append(problem.referencedLinkCount()).append(" links missing (")
                            .append(links).append(problem.missingLinkIds().size() > MAX_LINKS_PER_ENTRY
                                    ? ", ...)" : ")");
                }
                sb.append('\n');
            }
            // For 11 route problems, 8 are listed, followed by "... and 3 more routes"; exactly
            // one extra gives the singular "route".
            if (problems.size() > MAX_LISTED) {
                sb.append("  ... and ").append(problems.size() - MAX_LISTED)
                        .append(" more ").append(noun)
                        .append(problems.size() - MAX_LISTED == 1 ? "\n" : "s\n");
            }
        }
    }

    /**
     * Returns null when there is no schedule, no network or no links. An empty network therefore
     * yields no report instead of one that lists every referenced link as missing.
     */
    static MissingLinkReport findMissingNetworkLinks(PtSchedule schedule, Network network) {
        if (schedule == null || network == null || network.getLinks().isEmpty()) {
            return null;
        }
        // A LinkedHashSet keeps first-seen order: route links first, then stop links, and each id
        // only once.
        Set<Id<Link>> missingLinkIds = new LinkedHashSet<>();
        List<MissingLinkReference> routeProblems = new ArrayList<>();
        int routeCount = 0;
        if (schedule.getPtLines() != null) {
            for (PtLine line : schedule.getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    // Every route is counted, including those without a network route, so
                    // routeCount is the total against which problems are reported.
                    routeCount++;
                    NetworkRoute networkRoute = route.getNetworkRoute();
                    if (networkRoute == null) {
                        continue;
                    }
                    // The start link, the middle links and the end link all count. For example,
                    // start L1, middle [L2, L3], end L4 with only L3 missing gives 4 references
                    // and the entry "1 of 4 links missing".
                    List<Id<Link>> referenced = new ArrayList<>();
                    if (networkRoute.getStartLinkId() != null) {
                        referenced.add(networkRoute.getStartLinkId());
                    }
                    referenced.addAll(networkRoute.getLinkIds());
                    if (networkRoute.getEndLinkId() != null) {
                        referenced.add(networkRoute.getEndLinkId());
                    }
                    List<Id<Link>> missing = referenced.stream()
                            .filter(id -> !network.getLinks().containsKey(id))
                            .distinct()
                            .toList();
                    if (!missing.isEmpty()) {
                        missingLinkIds.addAll(missing);
                        routeProblems.add(new MissingLinkReference(
                                "line \"" + line.getId() + "\", route \"" + route.getId() + "\"",
                                missing,
                                referenced.size()));
                    }
                }
            }
        }
        List<MissingLinkReference> stopProblems = new ArrayList<>();
        int stopCount = 0;
        if (schedule.getFacilities() != null) {
            // stopCount covers all facilities, including stops without a link, which are never
            // reported.
            stopCount = schedule.getFacilities().size();
            for (PtStopFacility stop : schedule.getFacilities().values()) {
                if (stop.getLinkId() != null && !network.getLinks().containsKey(stop.getLinkId())) {
                    missingLinkIds.add(stop.getLinkId());
                    stopProblems.add(new MissingLinkReference(
                            "stop \"" + stop.getId() + "\"",
                            List.of(stop.getLinkId()),
                            1));
                }
            }
        }
        return new MissingLinkReport(missingLinkIds, routeProblems, routeCount, stopProblems, stopCount);
    }

    /**
     * Union of "stop facilities referenced but not defined" across all route
     * stops the reader dropped, alongside the routes it touched so the warning
     * can tell the user how much of the schedule was actually affected.
     */
    record MissingStopFacilityReport(
            List<PtScheduleReader.DroppedRouteStops> affectedRoutes,
            int routeCount) {

        private static final int MAX_LISTED = 8;
        private static final int MAX_IDS_LISTED = 3;

        /**
         * The report is empty when the reader dropped nothing, even if the route count is
         * non-zero.
         */
        boolean isEmpty() {
            return affectedRoutes.isEmpty();
        }

        /**
         * The union keeps first-seen order and drops ids repeated across routes.
         */
        Set<String> missingStopFacilityIds() {
            return affectedRoutes.stream()
                    .flatMap(entry -> entry.missingStopFacilityIds().stream())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /**
         * Sums the missing ids per route, so a missing stop dropped from three routes counts three
         * times.
         */
        int droppedRouteStopCount() {
            return affectedRoutes.stream()
                    .mapToInt(entry -> entry.missingStopFacilityIds().size())
                    .sum();
        }

        /**
         * The header names up to 3 missing ids. Up to 8 affected routes follow, each as "all N
         * route stops dropped" when the dropped count equals the entry's routeStopCount, otherwise
         * as "2 of 7 route stops dropped", with up to 3 ids each.
         */
        String describe() {
            Set<String> missingIds = missingStopFacilityIds();
            StringBuilder sb = new StringBuilder();
            sb.append("The transit schedule refers to ")
                    .append(missingIds.size())
                    .append(missingIds.size() == 1 ? " stop facility that is" : " stop facilities that are")
                    .append(" not defined in the file: ")
                    .append(missingIds.stream().limit(MAX_IDS_LISTED)
                            .map(id -> "\"" + id + "\"")
                            .collect(Collectors.joining(", ")))
                    .append(missingIds.size() > MAX_IDS_LISTED ? ", ...\n" : "\n");
            sb.append('\n').append(affectedRoutes.size()).append(" of ")
                    .append(routeCount).append(" transit routes lost route stops as a result:\n");
            for (PtScheduleReader.DroppedRouteStops entry
                    : affectedRoutes.stream().limit(MAX_LISTED).toList()) {
                sb.append("  \u2022 line \"").append(entry.lineId()).append("\", route \"")
                        .append(entry.routeId()).append("\": ");
                int dropped = entry.missingStopFacilityIds().size();
                if (dropped == entry.routeStopCount()) {
                    sb.append("all ").append(dropped).append(dropped == 1 ? " route stop" : " route stops")
                            .append(" dropped");
                } else {
                    sb.append(dropped).append(" of ").append(entry.routeStopCount())
                            .append(" route stops dropped");
                }
                sb.append(" (")
                        .append(entry.missingStopFacilityIds().stream().limit(MAX_IDS_LISTED)
                                .map(id -> "\"" + id + "\"")
                                .collect(Collectors.joining(", ")))
                        .append(dropped > MAX_IDS_LISTED ? ", ...)\n" : ")\n");
            }
            if (affectedRoutes.size() > MAX_LISTED) {
                sb.append("  ... and ").append(affectedRoutes.size() - MAX_LISTED)
                        .append(" more route")
                        .append(affectedRoutes.size() - MAX_LISTED == 1 ? "\n" : "s\n");
            }
            sb.append("\nThe schedule was loaded anyway: an affected route was kept")
                    .append(" without those stops, so its route profile is shorter")
                    .append(" than in the file and its departures serve fewer stops")
                    .append(" than intended.\n")
                    .append("Loading a schedule file that also defines these stop")
                    .append(" facilities resolves this.");
            return sb.toString();
        }
    }

    /**
     * The route count comes from this.schedule, so this is called after the read schedule has been
     * adopted, as adoptTransitSchedule does.
     */
    private void warnAboutMissingStopFacilities(
            List<PtScheduleReader.DroppedRouteStops> droppedRouteStops) {
        MissingStopFacilityReport report = buildMissingStopFacilityReport(
                droppedRouteStops, this.schedule);
        if (report.isEmpty()) {
            return;
        }

        String message = report.describe();

        System.out.println(message);

        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                buildWarningContent(message),
                "Incomplete Transit Schedule",
                JOptionPane.WARNING_MESSAGE));
    }

    /**
     * Null or empty input gives an empty report with route count 0. Otherwise the list is copied
     * with List.copyOf, so later changes to the reader's list do not reach the report.
     */
    static MissingStopFacilityReport buildMissingStopFacilityReport(
            List<PtScheduleReader.DroppedRouteStops> droppedRouteStops,
            PtSchedule schedule) {
        if (droppedRouteStops == null || droppedRouteStops.isEmpty()) {
            return new MissingStopFacilityReport(List.of(), 0);
        }
        int routeCount = 0;
        if (schedule != null && schedule.getPtLines() != null) {
            for (PtLine line : schedule.getPtLines().values()) {
                routeCount += line.getRoutes().size();
            }
        }
        return new MissingStopFacilityReport(List.copyOf(droppedRouteStops), routeCount);
    }

    /**
     * Builds a complete new map and swaps it in with one assignment, so readers of the volatile
     * field never see a half-built map. If two lines hold the same route id, the line visited last
     * wins.
     */
    public void rebuildRouteToLineMap() {
        Map<Id<PtRoute>, PtLine> rebuilt = new HashMap<>();
        if (this.schedule != null && this.schedule.getPtLines() != null) {
            for (PtLine line : this.schedule.getPtLines().values()) {
                if (line.getRoutes() != null) {
                    for (PtRoute route : line.getRoutes().values()) {
                        rebuilt.put(route.getId(), line);
                    }
                }
            }
        }
        this.routeToLineMap = rebuilt;
    }

    public PtSchedule getTransitSchedule() {
        return this.schedule;
    }

    public Vehicles getVehicles() {
        return this.vehicles;
    }

    /**
     * Null or blank input falls back to "stop". For node "N5" the candidates are "N5_stop", then
     * "N5_stop1", "N5_stop2" and so on, and the first id not taken by a facility is returned.
     */
    public String suggestNextStopFacilityId(String nodeIdStr) {
        if (nodeIdStr == null || nodeIdStr.trim().isEmpty()) {
            nodeIdStr = "stop";
        }
        String base = nodeIdStr + "_stop";
        Id<PtStopFacility> tryId = Id.createId(base, PtStopFacility.class);
        if (!this.schedule.getFacilities().containsKey(tryId)) {
            return base;
        }
        int i = 1;
        while (true) {
            String candidate = base + i;
            tryId = Id.createId(candidate, PtStopFacility.class);
            if (!this.schedule.getFacilities().containsKey(tryId)) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * Returns the first free id of the form "line_1", "line_2" and so on.
     */
    public String suggestNextTransitLineId() {
        String base = "line_";
        int i = 1;
        while (true) {
            String candidate = base + i;
            Id<PtLine> tryId = Id.createId(candidate, PtLine.class);
            if (!this.schedule.getPtLines().containsKey(tryId)) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * For line "L" the candidates are "L_route_1", "L_route_2" and so on, checked only within that
     * line and not against routeToLineMap. An unknown line returns "L_route_1" without any check.
     */
    public String suggestNextTransitRouteId(Id<PtLine> lineId) {
        PtLine line = this.schedule.getPtLines().get(lineId);
        String base = lineId.toString() + "_route_";
        int i = 1;
        if (line == null) return base + "1";
        while (true) {
            String candidate = base + i;
            Id<PtRoute> tryId = Id.createId(candidate, PtRoute.class);
            if (!line.getRoutes().containsKey(tryId)) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * Characters other than letters, digits, '_', '.' and '-' are removed, so "Bus (big)" becomes
     * "Busbig_1". A prefix that ends up empty falls back to "type_1". basePrefix must not be null.
     */
    public String suggestNextVehicleTypeId(String basePrefix) {
        String cleanPrefix = basePrefix.replaceAll("[^a-zA-Z0-9_.-]", "");
        if (cleanPrefix.isEmpty()) {
            cleanPrefix = "type";
        }
        String base = cleanPrefix + "_";
        int i = 1;
        while (true) {
            String candidate = base + i;
            Id<VehicleType> tryId = Id.createId(candidate, VehicleType.class);
            if (!this.vehicles.getVehicleTypes().containsKey(tryId)) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * Uses the same filtering as type ids but has no fallback for an empty prefix, so "" yields
     * "_veh_1".
     */
    public String suggestNextVehicleId(String basePrefix) {
        String cleanPrefix = basePrefix.replaceAll("[^a-zA-Z0-9_.-]", "");
        String base = cleanPrefix + "_veh_";
        int i = 1;
        while (true) {
            String candidate = base + i;
            Id<Vehicle> tryId = Id.createIdForVehicle(candidate);
            if (!this.vehicles.getVehicles().containsKey(tryId)) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * Without a known route, the first candidate "<route>_dep_1" is returned unchecked.
     */
    public String suggestNextDepartureId(Id<PtRoute> routeId) {
        PtLine line = findParentLine(routeId);
        PtRoute route = (line != null) ? line.getRoutes().get(routeId) : null;
        String base = routeId.toString() + "_dep_";
        int i = 1;
        while (true) {
            String candidate = base + i;
            Id<PtDeparture> tryId = Id.createId(candidate, PtDeparture.class);
            boolean exists = false;
            if (route != null) {
                exists = route.getPtDepartures().containsKey(tryId);
            }
            if (!exists) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * Places the stop on the loop link "stop_loop_<node id>", which runs from the node back to
     * itself and is shared by all stops at that node. The loop link is created if missing, and
     * "pt" is added to its modes if absent. An existing facility id triggers a warning dialog and
     * returns the existing stop unchanged. The network must be non-null.
     */
    public PtStopFacility addTransitStopFacility(Node atNode, String facilityIdStr, Link underlyingLinkIgnored) {
        Id<PtStopFacility> facilityId = Id.createId(facilityIdStr, PtStopFacility.class);
        if (this.schedule.getFacilities().containsKey(facilityId)) {
            JOptionPane.showMessageDialog(null, "A stop facility with the ID '" + facilityIdStr + "' already exists.", "ID Exists", JOptionPane.WARNING_MESSAGE);
            return this.schedule.getFacilities().get(facilityId);
        }
        Id<Link> stopLoopLinkId = Id.createIdForLink("stop_loop_" + atNode.getId().toString());
        Link stopLoopLink = network.getLinks().get(stopLoopLinkId);

        if (stopLoopLink == null) {
            // A new loop link is 1 m long, with free speed 27.78, flow capacity 100000, one lane
            // and "pt" as its only mode.
            stopLoopLink = new Link(stopLoopLinkId, atNode, atNode);
            stopLoopLink.setLengthMeters(1.0);
            stopLoopLink.setFreespeed(27.78);
            stopLoopLink.setFlowCapacity(100000.0);
            stopLoopLink.setNumberOfLanes(1.0);
            Set<String> modes = new HashSet<>();
            modes.add("pt");
            stopLoopLink.setAllowedModes(modes);
            network.addLink(stopLoopLink);

            System.out.println("Created new stop loop link: " + stopLoopLinkId + " for node " + atNode.getId());
        } else if (!stopLoopLink.getAllowedModes().contains("pt")) {

            // The link's mode set is replaced with a copy that has "pt" added; the link's other
            // modes are kept.
            Set<String> currentModes = new HashSet<>(stopLoopLink.getAllowedModes());
            currentModes.add("pt");
            stopLoopLink.setAllowedModes(currentModes);
            System.out.println("Added 'pt' mode to existing stop loop link: " + stopLoopLinkId);
        }

        // The stop takes the node's coordinate and uses its id as its display name.
        PtStopFacility stopFacility = new PtStopFacility(facilityId, atNode.getCoord(), false);
        stopFacility.setLinkId(stopLoopLink.getId());
        stopFacility.setPtStopName(facilityIdStr);
        this.schedule.addStopFacility(stopFacility);
        System.out.println("Added transit stop facility: " + stopFacility.getId() + " at node " + atNode.getId() + ", on link " + stopFacility.getLinkId());
        return stopFacility;
    }

    /**
     * Walks the link path, adding length divided by free speed for each link. Each facility on the
     * current link that was not seen before becomes a stop with a 30 s dwell, and the clock moves
     * on from its departure time. For a 300 m link at 10 m/s followed by a stop link of 1 m at
     * 27.78 m/s, the stop arrives at about 30.036 s and departs at about 60.036 s. Paths shorter
     * than two links return null.
     */
    public PtRoute createProvisionalTransitRoute(String lineIdStr, String routeIdStr, String transportMode, List<Id<Link>> fullLinkPath) {
        if (fullLinkPath == null || fullLinkPath.size() < 2) {
            System.err.println("Cannot create transit route: path is too short.");
            return null;
        }
        Id<PtLine> lineId = Id.createId(lineIdStr, PtLine.class);
        PtLine transitLine = this.schedule.getPtLines().get(lineId);
        boolean lineCreated = false;
        if (transitLine == null) {
            transitLine = new PtLine(lineId);
            this.schedule.addPtLine(transitLine);
            lineCreated = true;
        }

        List<PtRouteStop> discoveredStops = new ArrayList<>();
        Set<Id<PtStopFacility>> stopsFound = new HashSet<>();
        double cumulativeTime = 0;
        double stopDuration = 30.0;

        for (Id<Link> linkId : fullLinkPath) {
            Link link = network.getLinks().get(linkId);
            if (link == null) continue;

            cumulativeTime += link.getLengthMeters() / link.getFreespeed();
            // Every facility is scanned for every link, so the cost grows with path length times
            // stop count.
            for (PtStopFacility facility : this.schedule.getFacilities().values()) {
                if (linkId.equals(facility.getLinkId()) && !stopsFound.contains(facility.getId())) {

                    double arrivalOffset = cumulativeTime;
                    double departureOffset = cumulativeTime + stopDuration;

                    PtRouteStop routeStop = new PtRouteStop(facility, MStudioTime.defined(arrivalOffset), MStudioTime.defined(departureOffset));
                    routeStop.setAwaitPtDeparture(true);
                    routeStop.setMinimumStopDuration(0.0);

                    discoveredStops.add(routeStop);
                    stopsFound.add(facility.getId());
                    cumulativeTime = departureOffset;
                }
            }
        }

        // Fewer than two stops leaves no valid route. The line is removed again only if this call
        // created it.
        if (discoveredStops.size() < 2) {
            System.err.println("Provisional route must have at least two stops. Found: " + discoveredStops.size());
            if (lineCreated) {
                this.schedule.removePtLine(transitLine);
            }
            return null;
        }

        // Repeats that follow each other are collapsed, so [L1, L1, L2, L2] becomes [L1, L2].
        // Repeats that do not follow each other are kept.
        List<Id<Link>> cleanedPath = new ArrayList<>();

        cleanedPath.add(fullLinkPath.get(0));

        for (int i = 1; i < fullLinkPath.size(); i++) {
            if (!fullLinkPath.get(i).equals(fullLinkPath.get(i - 1))) {
                cleanedPath.add(fullLinkPath.get(i));
            }
        }

        NetworkRoute newNetworkRoute = MStudioRouteUtils.createNetworkRoute(cleanedPath);
        Id<PtRoute> routeId = Id.createId(routeIdStr, PtRoute.class);
        PtRoute transitRoute = new PtRoute(routeId, newNetworkRoute, discoveredStops, transportMode);

        // Two fixed departures at 08:00 and 09:00, each served by its own new vehicle of type
        // "<mode>_defaultType".
        double[] departureTimes = {
                MStudioTimeFormatUtils.parseTime("08:00:00"),
                MStudioTimeFormatUtils.parseTime("09:00:00")
        };
        VehicleType vehicleType = ensureVehicleTypeExists(transportMode + "_defaultType", transportMode);

        int depIdx = 1;
        for (double depTime : departureTimes) {
            // The vehicle is created before the next id is suggested, so the two departures get
            // distinct ids such as "r1_veh_1" and "r1_veh_2". The route id passes through the same
            // character filter as suggestNextVehicleId.
            Id<Vehicle> vehicleId = Id.createIdForVehicle(suggestNextVehicleId(routeId.toString()));
            getOrCreateVehicle(vehicleType.getId(), vehicleId);
            // The route is new, so plain numbering from "_dep_1" cannot collide.
            Id<PtDeparture> departureId = Id.createId(routeId.toString() + "_dep_" + (depIdx++), PtDeparture.class);
            PtDeparture departure = new PtDeparture(departureId, depTime);
            departure.setVehicleId(vehicleId);
            transitRoute.addPtDeparture(departure);
        }

        transitLine.addPtRoute(transitRoute);
        routeToLineMap.put(transitRoute.getId(), transitLine);
        return transitRoute;
    }

    /**
     * Shows a modal dialog asking for line id, route id and mode. The line box lists existing
     * lines sorted by id, is editable, and starts at the next free line id. Null is returned on
     * cancel or when any field is blank after trimming.
     */
    public NewRouteInfo promptForNewRouteInfo(Component parent) {
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.add(new JLabel("Transit Line ID:"));

        Vector<String> existingLineIds = new Vector<>();
        if (this.schedule != null && this.schedule.getPtLines() != null) {
            this.schedule.getPtLines().keySet().stream().map(Id::toString).sorted().forEach(existingLineIds::add);
        }

        JComboBox<String> lineComboBox = new JComboBox<>(existingLineIds);
        lineComboBox.setEditable(true);
        lineComboBox.setSelectedItem(suggestNextTransitLineId());
        panel.add(lineComboBox);

        panel.add(new JLabel("Transit Route ID:"));
        JTextField routeIdField = new JTextField(15);
        MStudioIdInput.restrictToValidId(routeIdField);
        panel.add(routeIdField);

        panel.add(new JLabel("Transport Mode:"));
        JTextField transportModeField = new JTextField("pt", 10);
        panel.add(transportModeField);

        // Whenever a line is picked, the route field is refilled with the next free route id for
        // that line, which overwrites anything typed there.
        ItemListener routeIdUpdater = e -> {
            Object selectedItem = lineComboBox.getSelectedItem();
            if (selectedItem != null && !selectedItem.toString().trim().isEmpty()) {
                routeIdField.setText(suggestNextTransitRouteId(Id.createId(selectedItem.toString().trim(), PtLine.class)));
            }
        };

        lineComboBox.addItemListener(routeIdUpdater);

        // Typing a line id refreshes the suggested route id on every keystroke, in the same way as
        // picking from the list.
        if (lineComboBox.getEditor() != null && lineComboBox.getEditor().getEditorComponent() instanceof JTextField) {
            MStudioIdInput.restrictToValidId((JTextField) lineComboBox.getEditor().getEditorComponent());
            ((JTextField) lineComboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
                @Override public void changedUpdate(DocumentEvent e) { update(); }
                @Override public void removeUpdate(DocumentEvent e) { update(); }
                @Override public void insertUpdate(DocumentEvent e) { update(); }
                public void update() {
                    Object selectedItem = lineComboBox.getEditor().getItem();
                    if (selectedItem != null && !selectedItem.toString().trim().isEmpty()) {
                        routeIdField.setText(suggestNextTransitRouteId(Id.createId(selectedItem.toString().trim(), PtLine.class)));
                    }
                }
            });
        }

        // Fills the route field once for the initial line suggestion; the listener never reads its
        // event, so null is accepted.
        routeIdUpdater.itemStateChanged(null);

        int result = JOptionPane.showConfirmDialog(parent, panel, "Specify New Route Details", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            // For an editable combo box, the selected item holds the typed text, so a new line id
            // is returned as typed.
            String lineId = lineComboBox.getSelectedItem().toString().trim();
            String routeId = routeIdField.getText().trim();
            String mode = transportModeField.getText().trim();
            if (!lineId.isEmpty() && !routeId.isEmpty() && !mode.isEmpty()) {
                return new NewRouteInfo(lineId, routeId, mode);
            }
        }
        return null;
    }

    /**
     * Rebuilds a route from a travel path. Stops are taken from self-loop links at the nodes the
     * path reaches and from the travel links themselves, each with a 30 s dwell. The route is
     * replaced under the same id with its departures and attributes kept. logger must be non-null,
     * and the first path link must exist in the network.
     */
    public void updateRoutePathAndStops(PtRoute routeToUpdate, List<Id<Link>> newTravelLinkPath, Consumer<String> logger) {
        if (routeToUpdate == null || newTravelLinkPath == null || newTravelLinkPath.isEmpty()) {
            logger.accept("\nERROR: Cannot update route: invalid input provided.");
            return;
        }

        PtLine parentLine = findParentLine(routeToUpdate.getId());
        if (parentLine == null) {
            logger.accept("\nFATAL ERROR: Could not find parent line for route " + routeToUpdate.getId() + ". Route cannot be updated.");
            return;
        }

        // Groups facilities by link, so several stops on one link are found in one lookup.
        Map<Id<Link>, List<PtStopFacility>> stopsByLinkId = new HashMap<>();
        for (PtStopFacility facility : this.schedule.getFacilities().values()) {
            if (facility.getLinkId() != null) {
                stopsByLinkId.computeIfAbsent(facility.getLinkId(), k -> new ArrayList<>()).add(facility);
            }
        }

        List<PtRouteStop> discoveredStops = new ArrayList<>();
        List<Id<Link>> finalRouteLinkPath = new ArrayList<>();
        Set<Id<PtStopFacility>> stopsAddedToRoute = new HashSet<>();
        double cumulativeTime = 0;
        double stopDuration = 30.0;

        // Stops on self-loop links at the start node come first, before any travel link: at times
        // 0 to 30, then 30 to 60 and so on. Each such loop link is inserted into the link path.
        Node currentNode = network.getLinks().get(newTravelLinkPath.get(0)).getFromNode();
        if (currentNode.getOutgoingLinks() != null) {
            for (Link outLink : currentNode.getOutgoingLinks().values()) {
                if (outLink.getToNode().equals(currentNode) && stopsByLinkId.containsKey(outLink.getId())) {
                    for (PtStopFacility facility : stopsByLinkId.get(outLink.getId())) {
                        if (!stopsAddedToRoute.contains(facility.getId())) {
                            PtRouteStop routeStop = new PtRouteStop(facility, MStudioTime.defined(cumulativeTime), MStudioTime.defined(cumulativeTime + stopDuration));
                            routeStop.setAwaitPtDeparture(true);
                            routeStop.setMinimumStopDuration(0.0);
                            discoveredStops.add(routeStop);
                            stopsAddedToRoute.add(facility.getId());
                            finalRouteLinkPath.add(facility.getLinkId());
                            cumulativeTime += stopDuration;
                        }
                    }
                }
            }
        }

        for (Id<Link> travelLinkId : newTravelLinkPath) {
            Link travelLink = network.getLinks().get(travelLinkId);
            // A stop's loop link the path repeats right after it was added with its stop is skipped.
            if (travelLink == null || (!finalRouteLinkPath.isEmpty() && finalRouteLinkPath.get(finalRouteLinkPath.size() - 1).equals(travelLinkId))) continue;

            // The vehicle starts at the end of the route's first link, so that link adds no time.
            if (!finalRouteLinkPath.isEmpty()) cumulativeTime += travelLink.getLengthMeters() / travelLink.getFreespeed();
            // With no stops at the start, the trace runs like this: first link a adds no time; a
            // loop at a's end node with stop X gives X from 0 to 30 and the path [a, loop]; then
            // link b of 200 m at 10 m/s brings the clock to 50, and a stop Y on b runs from 50 to
            // 80.
            finalRouteLinkPath.add(travelLinkId);
            currentNode = travelLink.getToNode();

            // Stops on the travel link itself (ordinary links, as in schedule files) are served at its end.
            for (PtStopFacility facility : stopsByLinkId.getOrDefault(travelLinkId, List.of())) {
                if (stopsAddedToRoute.add(facility.getId())) {
                    PtRouteStop routeStop = new PtRouteStop(facility, MStudioTime.defined(cumulativeTime), MStudioTime.defined(cumulativeTime + stopDuration));
                    routeStop.setAwaitPtDeparture(true);
                    routeStop.setMinimumStopDuration(0.0);
                    discoveredStops.add(routeStop);
                    cumulativeTime += stopDuration;
                }
            }

            // After each travel link, stops on self-loop links at its end node are inserted, so a
            // stop node the path passes through is served even though the loop itself is not part
            // of the travel path.
            if (currentNode.getOutgoingLinks() != null) {
                for (Link outLink : currentNode.getOutgoingLinks().values()) {
                    if (outLink.getToNode().equals(currentNode) && stopsByLinkId.containsKey(outLink.getId())) {
                        for (PtStopFacility facility : stopsByLinkId.get(outLink.getId())) {
                            if (!stopsAddedToRoute.contains(facility.getId())) {
                                PtRouteStop routeStop = new PtRouteStop(facility, MStudioTime.defined(cumulativeTime), MStudioTime.defined(cumulativeTime + stopDuration));
                                routeStop.setAwaitPtDeparture(true);
                                routeStop.setMinimumStopDuration(0.0);
                                discoveredStops.add(routeStop);
                                stopsAddedToRoute.add(facility.getId());
                                finalRouteLinkPath.add(facility.getLinkId());
                                cumulativeTime += stopDuration;
                            }
                        }
                    }
                }
            }
        }

        // Fewer than two stops leaves the existing route untouched.
        if (discoveredStops.size() < 2) {
            logger.accept("\nERROR: New path for route " + routeToUpdate.getId() + " results in fewer than 2 stops. Update aborted.");
            return;
        }

        NetworkRoute newNetworkRoute = MStudioRouteUtils.createNetworkRoute(finalRouteLinkPath);
        // Falls back to a "transportMode" attribute when the route's own mode is blank. The
        // attribute's value is used as it stands, even if it is blank.
        String safeMode = routeToUpdate.getTransportMode();
        if (safeMode == null || safeMode.trim().isEmpty()) {

            Object attrMode = routeToUpdate.getAttributes().getAttribute("transportMode");
            if (attrMode != null) safeMode = attrMode.toString();
        }
        PtRoute newRoute = new PtRoute(routeToUpdate.getId(), newNetworkRoute, discoveredStops, safeMode);

        newRoute.setDescription(routeToUpdate.getDescription());
        for (Map.Entry<String, Object> attr : routeToUpdate.getAttributes().getAsMap().entrySet()) {
            newRoute.getAttributes().putAttribute(attr.getKey(), attr.getValue());
        }
        // The departure objects themselves move to the new route; they are not copied.
        for (PtDeparture dep : routeToUpdate.getPtDepartures().values()) {
            newRoute.addPtDeparture(dep);
        }

        // The old route leaves the line before the replacement with the same id is added. The map
        // entry is overwritten with the same line.
        parentLine.removePtRoute(routeToUpdate);
        parentLine.addPtRoute(newRoute);

        this.routeToLineMap.put(newRoute.getId(), parentLine);

        logger.accept("\nUpdated path and stops for route: " + newRoute.getId() + ". New stop count: " + discoveredStops.size());
    }

    /**
     * Creates the type only when its id is absent, using the given values. Only when isRailsimMode
     * is set and the mode is "rail" are those values overridden with the fixed rail values. An
     * existing type is returned unchanged, even if its mode differs from networkMode.
     */
    private VehicleType ensureVehicleTypeExists(Id<VehicleType> typeId, String networkMode, int seats, int standingRoom, double length, double maxVelocity, double accessTime, double egressTime, double pce) {
        if (!this.vehicles.getVehicleTypes().containsKey(typeId)) {
            VehicleType vehicleType = new VehicleType(typeId);
            vehicleType.getVehicleCapacity().setSeats(seats);
            vehicleType.getVehicleCapacity().setStandingRoom(standingRoom);
            vehicleType.setNetworkMode(networkMode);
            vehicleType.setLength(length);
            vehicleType.setMaxVelocity(maxVelocity);
            MStudioVehicleUtils.setAccessTime(vehicleType, accessTime);
            MStudioVehicleUtils.setEgressTime(vehicleType, egressTime);
            vehicleType.setPCE(pce);
            if (isRailsimMode && "rail".equalsIgnoreCase(networkMode)) {
                VehicleCapacity capacity = vehicleType.getVehicleCapacity();

                capacity.setSeats(999);
                capacity.setStandingRoom(999);

                vehicleType.setLength(300.0);
                vehicleType.setMaxVelocity(44.44);

                VehicleEngineInfo engineInfo = vehicleType.getEngineInformation();
                engineInfo.getAttributes().putAttribute("acceleration", Double.valueOf(0.5));
                engineInfo.getAttributes().putAttribute("deceleration", Double.valueOf(0.5));
            }
            this.vehicles.addVehicleType(vehicleType);
            System.out.println("Created default vehicle type: " + typeId);
            return vehicleType;
        }
        return this.vehicles.getVehicleTypes().get(typeId);
    }

    /**
     * Default values: 50 seats, 30 standing places, length 7.5, maximum velocity 27.7778, access
     * and egress times 1.0, and PCE 1.0.
     */
    private VehicleType ensureVehicleTypeExists(String typeIdStr, String networkMode) {
        Id<VehicleType> typeId = Id.createId(typeIdStr, VehicleType.class);
        return ensureVehicleTypeExists(typeId, networkMode, 50, 30, 7.5, 27.7778, 1.0, 1.0, 1.0);
    }

    /**
     * Builds a route from stop entries the panel collected and the panel's link path. It needs at
     * least two entries and a non-empty path. The route id must be new within the line; other
     * lines are not checked. A line created here stays in the schedule even when a later check
     * returns null. The route gets three default departures.
     */
    public PtRoute finalizeTransitRoute(String lineIdStr, String routeIdStr, String transportMode, List<TransitStopEntry> stopEntries, List<Id<Link>> fullLinkPathFromPanel) {
        if (stopEntries.isEmpty() || stopEntries.size() < 2) {
            System.err.println("Cannot create route: must have at least two stops.");
            return null;
        }
        if (fullLinkPathFromPanel.isEmpty()) {
            System.err.println("Cannot create route: link path is empty.");
            return null;
        }

        Id<PtLine> lineId = Id.createId(lineIdStr, PtLine.class);
        PtLine transitLine = this.schedule.getPtLines().get(lineId);
        if (transitLine == null) {
            transitLine = new PtLine(lineId);
            this.schedule.addPtLine(transitLine);
        }
        Id<PtRoute> routeId = Id.createId(routeIdStr, PtRoute.class);
        if (transitLine.getRoutes().containsKey(routeId)) {
            System.err.println("Route with ID " + routeIdStr + " already exists in line " + lineIdStr);
            return null;
        }

        Id<Link> startLoopLinkId = stopEntries.get(0).getFacilityLinkId();
        Id<Link> endLoopLinkId = stopEntries.get(stopEntries.size() - 1).getFacilityLinkId();
        // A path that does not start or end on the first or last stop's loop link only produces a
        // warning; the route is still built from the path as given.
        if (!fullLinkPathFromPanel.get(0).equals(startLoopLinkId)) {
            System.err.println("Warning: Route panel's link path does not start with the first stop's loop link.");

        }
        if (!fullLinkPathFromPanel.get(fullLinkPathFromPanel.size() - 1).equals(endLoopLinkId)) {
            System.err.println("Warning: Route panel's link path does not end with the last stop's loop link.");

        }

        NetworkRoute networkRouteMATSim;
        // A one-link path becomes a route that starts and ends on that link with no middle links.
        // Otherwise [L1, L2, L3] becomes start L1, middle [L2], end L3.
        if (fullLinkPathFromPanel.size() == 1) {
            networkRouteMATSim = MStudioRouteUtils.createLinkNetworkRouteImpl(fullLinkPathFromPanel.get(0), Collections.emptyList(), fullLinkPathFromPanel.get(0));
        } else {
            Id<Link> startLink = fullLinkPathFromPanel.get(0);
            Id<Link> endLink = fullLinkPathFromPanel.get(fullLinkPathFromPanel.size() - 1);
            List<Id<Link>> intermediateLinks = new ArrayList<>(fullLinkPathFromPanel);
            intermediateLinks.remove(0);
            if (!intermediateLinks.isEmpty()) {
                intermediateLinks.remove(intermediateLinks.size() - 1);
            }
            networkRouteMATSim = MStudioRouteUtils.createLinkNetworkRouteImpl(startLink, intermediateLinks, endLink);
        }

        List<PtRouteStop> routeStops = new ArrayList<>();
        for (TransitStopEntry entry : stopEntries) {
            PtStopFacility facility = schedule.getFacilities().get(entry.getStopFacilityId());
            if (facility == null) {
                System.err.println("Stop facility " + entry.getStopFacilityId() + " not found for route.");
                return null;
            }
            // A NaN offset stands for an undefined time, so a stop may have only an arrival or
            // only a departure.
            MStudioTime arrivalOpt = Double.isNaN(entry.getArrivalOffset()) ? MStudioTime.undefined() : MStudioTime.defined(entry.getArrivalOffset());
            MStudioTime departureOpt = Double.isNaN(entry.getDepartureOffset()) ? MStudioTime.undefined() : MStudioTime.defined(entry.getDepartureOffset());
            PtRouteStop routeStop = new PtRouteStop(facility, arrivalOpt, departureOpt);
            routeStop.setAwaitPtDeparture(entry.isAwaitDeparture());
            routeStop.setMinimumStopDuration(entry.getMinimumStopTime());
            routeStops.add(routeStop);
        }

        PtRoute transitRoute = new PtRoute(routeId, networkRouteMATSim, routeStops, transportMode);

        VehicleType vehicleType = ensureVehicleTypeExists(transportMode + "_defaultType", transportMode);
        if (vehicleType != null) {
            addDefaultDepartures(transitRoute, vehicleType);
        }

        transitLine.addPtRoute(transitRoute);
        routeToLineMap.put(transitRoute.getId(), transitLine);
        System.out.println("Finalized transit route: " + routeId + " for line " + lineId);
        return transitRoute;
    }

    /**
     * Adds departures at 07:00, 08:00 and 09:00, each with a newly created vehicle. A time whose
     * vehicle cannot be created is skipped.
     */
    private void addDefaultDepartures(PtRoute route, VehicleType vehicleType) {
        String[] departureTimes = {"07:00:00", "08:00:00", "09:00:00"};
        for (String timeStr : departureTimes) {
            Id<Vehicle> vehicleId = Id.createIdForVehicle(suggestNextVehicleId(route.getId().toString()));
            Vehicle createdVehicle = getOrCreateVehicle(vehicleType.getId(), vehicleId);
            if (createdVehicle != null) {
                addDeparture(route, MStudioTimeFormatUtils.parseTime(timeStr), vehicleId);
            } else {
                System.err.println("Could not create vehicle " + vehicleId + " for default departure. Skipping.");
            }
        }
    }

    /**
     * The vehicle must already exist in this container. The departure gets the first free id
     * "<route>_dep_N", so with "_dep_1" and "_dep_3" taken, "_dep_2" is used.
     */
    PtDeparture addDeparture(PtRoute route, double departureTime, Id<Vehicle> vehicleId) {
        if (route == null) {
            System.err.println("Cannot add departure to a null route.");
            return null;
        }
        if (vehicleId == null || !this.vehicles.getVehicles().containsKey(vehicleId)) {
            System.err.println("Vehicle " + vehicleId + " not found. Ensure it's created.");
            return null;
        }

        String depBase = route.getId().toString() + "_dep_";
        int depIdx = 1;
        Id<PtDeparture> departureId;
        do {
            departureId = Id.createId(depBase + depIdx, PtDeparture.class);
            depIdx++;
        } while (route.getPtDepartures().containsKey(departureId));

        PtDeparture departure = new PtDeparture(departureId, departureTime);
        departure.setVehicleId(vehicleId);
        route.addPtDeparture(departure);
        System.out.println("Added departure " + departureId + " at " + MStudioTimeFormatUtils.writeTime(departureTime) + " with vehicle " + vehicleId + " to route " + route.getId());
        return departure;
    }

    /**
     * Looks the departure up by id and removes it; a departure that is not found is only reported.
     */
    void removeDepartureFromRoute(PtRoute route, Id<PtDeparture> departureId) {
        if (route == null || departureId == null) {
            System.err.println("Cannot remove departure: route or departureId is null.");
            return;
        }
        PtDeparture depToRemove = route.getPtDepartures().get(departureId);
        if (depToRemove != null) {
            route.removePtDeparture(depToRemove);
            System.out.println("Removed departure " + departureId + " from route " + route.getId());
        } else {
            System.err.println("Departure " + departureId + " not found on route " + route.getId());
        }
    }

	/**
	 * Replaces a route's stops. Unknown facilities are skipped, and fewer than two stops shows an
	 * error dialog and returns the original route. If the facility sequence is the same, only
	 * times and flags change and the network route is kept. Otherwise the link path is recomputed
	 * between successive stop links, and the panel is told that data changed.
	 */
	public PtRoute updateRouteStops(PtRoute route, List<TransitRouteStopData> newStopDataList, QuavaRioPanel panel) {
		if (route == null) {
			System.err.println("Cannot update stops for a null route.");
			return null;
		}

		PtLine parentLine = findParentLine(route.getId());
		if (parentLine == null) {
			System.err.println("Could not find parent line for route " + route.getId() + ". Cannot update stops.");
			return route;
		}

		List<PtRouteStop> newRouteStops = new ArrayList<>();
		for (TransitRouteStopData stopData : newStopDataList) {
			PtStopFacility facility = this.schedule.getFacilities().get(stopData.facilityId);
			if (facility == null) {
				System.err.println("Facility " + stopData.facilityId + " not found in schedule. Skipping stop for route " + route.getId());
				continue;
			}
			MStudioTime arrOpt = Double.isNaN(stopData.arrivalOffset) ? MStudioTime.undefined() : MStudioTime.defined(stopData.arrivalOffset);
			MStudioTime depOpt = Double.isNaN(stopData.departureOffset) ? MStudioTime.undefined() : MStudioTime.defined(stopData.departureOffset);
			PtRouteStop newStop = new PtRouteStop(facility, arrOpt, depOpt);
			newStop.setAwaitPtDeparture(stopData.awaitDeparture);
			newStop.setMinimumStopDuration(stopData.minimumStopTime);
			newStop.setAllowBoarding(stopData.allowBoarding);
			newStop.setAllowAlighting(stopData.allowAlighting);
			newRouteStops.add(newStop);
		}

		if (newRouteStops.size() < 2) {
			JOptionPane.showMessageDialog(null, "Route must have at least two stops. Update aborted.", "Error", JOptionPane.ERROR_MESSAGE);
			return route; 
		}

		// Compares facility ids position by position, so [A, B, C] against [A, C, B] counts as
		// changed, and a different length always does.
		boolean sequenceChanged = false;
		List<PtRouteStop> oldStops = route.getPtRouteStops();
		if (oldStops.size() == newRouteStops.size()) {
			for (int i = 0; i < oldStops.size(); i++) {
				if (!oldStops.get(i).getPtStopFacility().getId().equals(newRouteStops.get(i).getPtStopFacility().getId())) {
					sequenceChanged = true;
					break;
				}
			}
		} else {
			sequenceChanged = true;
		}

		if (!sequenceChanged) {
			PtRoute newRoute = new PtRoute(route.getId(), route.getNetworkRoute(), newRouteStops, route.getTransportMode());
			newRoute.setDescription(route.getDescription());
			// The attributes, description and departure objects carry over unchanged; only the
			// route stops are new.
			route.getAttributes().getAsMap().forEach(newRoute.getAttributes()::putAttribute);
			route.getPtDepartures().values().forEach(newRoute::addPtDeparture);

			parentLine.removePtRoute(route);
			this.routeToLineMap.remove(route.getId());
			parentLine.addPtRoute(newRoute);
			this.routeToLineMap.put(newRoute.getId(), parentLine);

			System.out.println("Updated times/attributes for route " + route.getId() + ". Network path preserved.");
			return newRoute;
		}

		// The new path is: each stop's link, then the least-cost links to the next stop, and
		// finally the last stop's link. Stops on s1 and s2 give [s1, path links, s2].
		List<Id<Link>> newFullLinkPath = new ArrayList<>();
		LinkTime travelTime = new LinkTime();
		LinkDisutility travelDisutility = new LinkDisutility();
		DijkstraPathCalculator router = new DijkstraPathCalculator(travelDisutility, travelTime);

		for (int i = 0; i < newRouteStops.size() - 1; i++) {
			PtRouteStop fromStop = newRouteStops.get(i);
			PtRouteStop toStop = newRouteStops.get(i + 1);

			Link fromLink = this.network.getLinks().get(fromStop.getPtStopFacility().getLinkId());
			Link toLink = this.network.getLinks().get(toStop.getPtStopFacility().getLinkId());

			if (fromLink == null || toLink == null) {
				JOptionPane.showMessageDialog(null,
						"Error: Link ID for stop " + (fromLink == null ? fromStop.getPtStopFacility().getId() : toStop.getPtStopFacility().getId()) + " not found in network. Cannot calculate path.",
						"Routing Error", JOptionPane.ERROR_MESSAGE);
				return route;
			}

			newFullLinkPath.add(fromLink.getId());

			// Routing runs from the end node of the current stop's link to the start node of the
			// next stop's link, so neither stop link is part of the computed path.
			Node fromNode = fromLink.getToNode();
			Node toNode = toLink.getFromNode();

			RoutePath path = router.calcLeastCostPath(fromNode, toNode, 0.0, null, null);
			boolean pathFound = (path != null);

			if (!pathFound) {
				String message = String.format("Could not find a network path between stop '%s' (on node %s) and stop '%s' (on node %s).",
						fromStop.getPtStopFacility().getId(), fromNode.getId(), toStop.getPtStopFacility().getId(), toNode.getId());

				Object[] options = {"Create Direct Link", "Abort Update"};
				int choice = JOptionPane.showOptionDialog(null, message, "Path Not Found",
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, options, options[0]);

				if (choice == JOptionPane.YES_OPTION) {
					// The user may bridge a gap with a link named "pt_direct_<from>_to_<to>". Its
					// length is the straight-line distance between the two nodes, but at least 1,
					// so nodes 300 and 400 apart give 500. It gets free speed 8.333..., capacity
					// 1000, and the route's mode as its only mode. A link with that id that
					// already exists is reused unchanged.
					Id<Link> newLinkId = Id.createIdForLink("pt_direct_" + fromNode.getId() + "_to_" + toNode.getId());

					if (!this.network.getLinks().containsKey(newLinkId)) {
						Link newLink = new Link(newLinkId, fromNode, toNode);
						double distance = Math.sqrt(Math.pow(fromNode.getCoord().getX() - toNode.getCoord().getX(), 2.0)
								+ Math.pow(fromNode.getCoord().getY() - toNode.getCoord().getY(), 2.0));
						newLink.setLengthMeters(Math.max(1.0, distance));
						newLink.setFreespeed(8.333333333333334);
						newLink.setFlowCapacity(1000.0);
						newLink.setAllowedModes(Set.of(route.getTransportMode()));
						this.network.addLink(newLink);
						newFullLinkPath.add(newLink.getId());
						System.out.println("User chose to create new direct link: " + newLinkId);
					} else {
						System.out.println("Direct link " + newLinkId + " already exists. Using it.");
						newFullLinkPath.add(newLinkId);
					}
				} else {
					// Aborting returns the original route. Direct links created for earlier stop
					// pairs remain in the network.
					JOptionPane.showMessageDialog(null, "Route update aborted by user.", "Aborted", JOptionPane.INFORMATION_MESSAGE);
					return route; 
				}
			} else {
				for (Link linkInPath : path.links()) {
					newFullLinkPath.add(linkInPath.getId());
				}
			}
		}
		newFullLinkPath.add(newRouteStops.get(newRouteStops.size() - 1).getPtStopFacility().getLinkId());

		NetworkRoute newNetworkRoute = MStudioRouteUtils.createNetworkRoute(newFullLinkPath);
		PtRoute newRoute = new PtRoute(route.getId(), newNetworkRoute, newRouteStops, route.getTransportMode());

		newRoute.setDescription(route.getDescription());
		route.getAttributes().getAsMap().forEach(newRoute.getAttributes()::putAttribute);
		route.getPtDepartures().values().forEach(newRoute::addPtDeparture);

		parentLine.removePtRoute(route);
		this.routeToLineMap.remove(route.getId());
		parentLine.addPtRoute(newRoute);
		this.routeToLineMap.put(newRoute.getId(), parentLine);

		if (panel != null) {
			panel.onDataChanged();
		}

		System.out.println("Replaced route " + route.getId() + " with updated stops and a recalculated network path. New stop count: " + newRouteStops.size());
		return newRoute;
    }

    /**
     * Replaces all departures of a route. Ids are numbered from "_dep_1" in list order, so skipped
     * entries leave no gaps. Entries with a null vehicle are skipped. A vehicle that does not
     * exist is created with the default type for the route's mode. Chained departures and
     * attributes are copied onto each new departure.
     */
    public PtRoute updateRouteDepartures(PtRoute route, List<DepartureData> newDepartureDataList) {
        if (route == null) {
            System.err.println("Cannot update departures for a null route.");
            return null;
        }

        PtLine parentLine = findParentLine(route.getId());
        if (parentLine == null) {
            System.err.println("Could not find parent line for route " + route.getId() + ". Cannot update departures.");
            return route;
        }

        List<PtDeparture> newDepartures = new ArrayList<>();
        String baseId = route.getId().toString() + "_dep_";
        int idCounter = 1;

        for (DepartureData depData : newDepartureDataList) {
            Id<Vehicle> vehicleIdToUse = depData.vehicleId;

            if (vehicleIdToUse == null) {
                System.err.println("Skipping departure with null vehicleId for route " + route.getId() + " at time " + MStudioTimeFormatUtils.writeTime(depData.departureTime));
                continue;
            }

            Vehicle vehicleInstance = this.vehicles.getVehicles().get(vehicleIdToUse);
            if (vehicleInstance == null) {

                System.err.println("Cannot add departure: Vehicle " + vehicleIdToUse + " not found. Attempting to create with default type for mode " + route.getTransportMode());
                VehicleType typeForMissingVeh = ensureVehicleTypeExists(route.getTransportMode() + "_defaultType", route.getTransportMode());
                if (typeForMissingVeh == null) {
                    System.err.println("Failed to ensure/create vehicle type for vehicle " + vehicleIdToUse + ". Skipping departure.");
                    continue;
                }
                vehicleInstance = getOrCreateVehicle(typeForMissingVeh.getId(), vehicleIdToUse);
                if (vehicleInstance == null) {
                    System.err.println("Failed to create/ensure missing vehicle " + vehicleIdToUse + ". Skipping departure.");
                    continue;
                }
            }

            Id<PtDeparture> newDepartureId = Id.createId(baseId + (idCounter++), PtDeparture.class);
            PtDeparture newDeparture = new PtDeparture(newDepartureId, depData.departureTime);
            newDeparture.setVehicleId(vehicleInstance.getId());

            if (depData.chainedDepartures != null) {
                depData.chainedDepartures.forEach(newDeparture::addChainedDeparture);
            }
            if (depData.attributes != null) {
                depData.attributes.getAsMap().keySet().forEach(attributeKey ->
                        newDeparture.getAttributes().putAttribute(attributeKey, depData.attributes.getAttribute(attributeKey)));
            }
            newDepartures.add(newDeparture);
        }

        // The stop list and network route are handed to the new route unchanged; only its
        // departures differ.
        PtRoute newRoute = new PtRoute(route.getId(), route.getNetworkRoute(), route.getPtRouteStops(), route.getTransportMode());
        newRoute.setDescription(route.getDescription());
        route.getAttributes().getAsMap().forEach(newRoute.getAttributes()::putAttribute);
        newDepartures.forEach(newRoute::addPtDeparture);

        parentLine.removePtRoute(route);
        this.routeToLineMap.remove(route.getId());
        parentLine.addPtRoute(newRoute);
        this.routeToLineMap.put(newRoute.getId(), parentLine);

        System.out.println("Replaced route " + route.getId() + " with updated departures. New departure count: " + newDepartures.size());
        return newRoute;
    }

    /**
     * The lookup relies only on routeToLineMap, so a route added to a line outside this class's
     * methods is not found until rebuildRouteToLineMap runs.
     */
    public PtLine findParentLine(Id<PtRoute> routeId) {
        if (routeId == null) return null;
        return this.routeToLineMap.get(routeId);
    }

    /**
     * The returned map is read-only, but the lines in it can still be changed.
     */
    public Map<Id<PtLine>, PtLine> getTransitLines() {
        return Collections.unmodifiableMap(this.schedule.getPtLines());
    }

    public Map<Id<VehicleType>, VehicleType> getVehicleTypes() {
        return Collections.unmodifiableMap(this.vehicles.getVehicleTypes());
    }

    /**
     * A type that already exists is returned unchanged. When isRailsimMode is set, every given
     * value is overridden and the mode is forced to "rail", whatever networkMode was passed in;
     * ensureVehicleTypeExists applies the rail values only to the "rail" mode.
     */
    VehicleType addVehicleType(Id<VehicleType> typeId, String networkMode, int seats, int standingRoom, double length, double maximumVelocity) {
        if (vehicles.getVehicleTypes().containsKey(typeId)) {
            System.err.println("VehicleType " + typeId + " already exists.");
            return vehicles.getVehicleTypes().get(typeId);
        }
        VehicleType vt = new VehicleType(typeId);
        VehicleCapacity capacity = vt.getVehicleCapacity();
        capacity.setSeats(seats);
        capacity.setStandingRoom(standingRoom);
        vt.setNetworkMode(networkMode);
        vt.setLength(length);
        vt.setMaxVelocity(maximumVelocity);
        if (isRailsimMode) {

            vt.setNetworkMode("rail");

            capacity.setSeats(999);
            capacity.setStandingRoom(999);

            vt.setLength(300.0);

            vt.setMaxVelocity(44.44);

            MStudioVehicleUtils.setAccessTime(vt, 1.0);

            MStudioVehicleUtils.setEgressTime(vt, 1.0);

            vt.setPCE(1.0);

            VehicleEngineInfo engineInfo = vt.getEngineInformation();
            engineInfo.getAttributes().putAttribute("acceleration", Double.valueOf(0.5));
            engineInfo.getAttributes().putAttribute("deceleration", Double.valueOf(0.5));
        }
        vehicles.addVehicleType(vt);
        System.out.println("Added VehicleType: " + typeId);
        return vt;
    }

    /**
     * A vehicle that already exists is returned unchanged. An unknown type returns null without
     * creating anything.
     */
    public Vehicle addVehicle(Id<Vehicle> vehicleId, Id<VehicleType> typeId) {
        if (vehicles.getVehicles().containsKey(vehicleId)) {
            System.err.println("Vehicle " + vehicleId + " already exists.");
            return vehicles.getVehicles().get(vehicleId);
        }
        VehicleType type = vehicles.getVehicleTypes().get(typeId);
        if (type == null) {
            System.err.println("VehicleType " + typeId + " not found. Cannot create vehicle " + vehicleId);
            return null;
        }
        Vehicle v = new Vehicle(vehicleId, type);
        vehicles.addVehicle(v);
        System.out.println("Added Vehicle: " + vehicleId + " of type " + typeId);
        return v;
    }

    /**
     * Refuses only when a vehicle uses the type. A route whose transport mode equals the type id
     * only triggers a printed note, and the type is removed anyway.
     */
    public boolean removeVehicleType(Id<VehicleType> typeId) {
        boolean inUseByVehicle = vehicles.getVehicles().values().stream()
                .anyMatch(v -> v.getVehicleType() != null && v.getVehicleType().getId().equals(typeId));
        if (inUseByVehicle) {
            System.err.println("VehicleType " + typeId + " is in use by one or more vehicles. Cannot remove.");
            return false;
        }

        boolean inUseByRoute = schedule.getPtLines().values().stream()
                .flatMap(line -> line.getRoutes().values().stream())
                .anyMatch(route -> route.getTransportMode().equals(typeId.toString()));
        if (inUseByRoute) {
            System.err.println("VehicleType " + typeId + " (or a string matching its ID) is used as a transport mode for one or more routes. Consider implications before removing.");

        }

        vehicles.removeVehicleType(typeId);
        System.out.println("Removed VehicleType: " + typeId);
        return true;
    }

    /**
     * Returns the ids that were kept because some departure uses them. Every other requested id is
     * passed to removeVehicle and counted as removed, even if no such vehicle existed.
     */
    public Set<Id<Vehicle>> removeVehicles(Set<Id<Vehicle>> vehicleIdsToRemove) {
        if (vehicleIdsToRemove == null || vehicleIdsToRemove.isEmpty()) {
            return Collections.emptySet();
        }

        Set<Id<Vehicle>> usedVehicleIds = new HashSet<>();
        if (this.schedule != null) {
            for (PtLine line : this.schedule.getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtDeparture departure : route.getPtDepartures().values()) {
                        usedVehicleIds.add(departure.getVehicleId());
                    }
                }
            }
        }

        Set<Id<Vehicle>> notRemovedIds = new HashSet<>();
        int removedCount = 0;

        for (Id<Vehicle> idToRemove : vehicleIdsToRemove) {
            if (usedVehicleIds.contains(idToRemove)) {
                notRemovedIds.add(idToRemove);
            } else {
                this.vehicles.removeVehicle(idToRemove);
                removedCount++;
            }
        }

        if (removedCount > 0) {
            System.out.println("Removed " + removedCount + " unused vehicles.");
        }
        if (!notRemovedIds.isEmpty()) {
            System.err.println("Could not remove " + notRemovedIds.size() + " vehicles because they are in use.");
        }

        return notRemovedIds;
    }

    /**
     * Stops at the first departure that uses the vehicle and returns false, leaving the vehicle in
     * place.
     */
    public boolean removeVehicle(Id<Vehicle> vehicleId) {
        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                for (PtDeparture dep : route.getPtDepartures().values()) {
                    if (dep.getVehicleId().equals(vehicleId)) {
                        System.err.println("Vehicle " + vehicleId + " is used in a departure for route " + route.getId() + ". Cannot remove.");
                        return false;
                    }
                }
            }
        }
        vehicles.removeVehicle(vehicleId);
        System.out.println("Removed Vehicle: " + vehicleId);
        return true;
    }

    public List<Vehicle> getVehiclesOfType(Id<VehicleType> vehicleTypeId) {
        if (vehicleTypeId == null) return Collections.emptyList();
        return this.vehicles.getVehicles().values().stream()
                .filter(v -> v.getVehicleType() != null && vehicleTypeId.equals(v.getVehicleType().getId()))
                .collect(Collectors.toList());
    }

    /**
     * A missing type is first created with the defaults for mode "pt". An existing vehicle is
     * returned as it is, even when its type differs from the requested one, and in that case the
     * requested type may have been created for nothing. An existing vehicle without a type yields
     * null.
     */
    public Vehicle getOrCreateVehicle(Id<VehicleType> vehicleTypeId, Id<Vehicle> vehicleId) {
        if (vehicleId == null) {
            System.err.println("Cannot get or create vehicle with a null ID.");
            return null;
        }
        if (vehicleTypeId == null) {
            System.err.println("Cannot get or create vehicle " + vehicleId + " with a null VehicleType ID.");
            return null;
        }

        VehicleType requestedVehicleType = vehicles.getVehicleTypes().get(vehicleTypeId);
        if (requestedVehicleType == null) {
            System.err.println("Requested VehicleType " + vehicleTypeId + " for vehicle " + vehicleId + " does not exist. Attempting to create with defaults.");
            requestedVehicleType = ensureVehicleTypeExists(vehicleTypeId.toString(), "pt");
            if (requestedVehicleType == null) {
                System.err.println("Failed to create requested VehicleType " + vehicleTypeId + ".");
                return null;
            }
        }

        if (vehicles.getVehicles().containsKey(vehicleId)) {
            Vehicle existingVehicle = vehicles.getVehicles().get(vehicleId);
            VehicleType currentVehicleType = existingVehicle.getVehicleType();

            if (currentVehicleType == null) {

                System.err.println("Error: Existing vehicle " + vehicleId + " has NO type. This is an inconsistent state.");

                return null;
            }

            if (!currentVehicleType.getId().equals(requestedVehicleType.getId())) {

                System.err.println("Warning: Existing vehicle " + vehicleId + " has type " + currentVehicleType.getId() + ", but type " + requestedVehicleType.getId() + " was requested. The type of an existing vehicle cannot be changed by this operation. Returning existing vehicle as is.");

            }
            return existingVehicle;
        }

        Vehicle newVehicle = new Vehicle(vehicleId, requestedVehicleType);
        this.vehicles.addVehicle(newVehicle);
        System.out.println("Created new vehicle: " + vehicleId + " of type " + requestedVehicleType.getId());
        return newVehicle;
    }

    /**
     * Replaces the vehicle with a new object of the same id and the new type; the old vehicle's
     * attributes are not carried over. Departures refer to vehicles by id, so they keep pointing
     * at the replacement.
     */
    public boolean changeVehicleType(Id<Vehicle> vehicleId, Id<VehicleType> newTypeId) {
        if (vehicleId == null || newTypeId == null) {
            System.err.println("Cannot change vehicle type: vehicleId or newTypeId is null.");
            return false;
        }

        if (!this.vehicles.getVehicles().containsKey(vehicleId)) {
            System.err.println("Cannot change type for vehicle " + vehicleId + ": Vehicle not found.");
            return false;
        }

        VehicleType newType = this.vehicles.getVehicleTypes().get(newTypeId);
        if (newType == null) {
            System.err.println("Cannot change vehicle " + vehicleId + " to type " + newTypeId + ": New type not found.");
            return false;
        }

        Vehicle newVehicle = new Vehicle(vehicleId, newType);
        this.vehicles.removeVehicle(vehicleId);
        this.vehicles.addVehicle(newVehicle);

        System.out.println("Changed type of vehicle " + vehicleId + " to " + newTypeId);
        return true;
    }

    /**
     * Creates a type with only the id set, plus the rail values when isRailsimMode is set. A type
     * that already exists yields null here, whereas the six-value overload returns the existing
     * type.
     */
    public VehicleType addVehicleType(Id<VehicleType> typeId) {
        if (vehicles.getVehicleTypes().containsKey(typeId)) {
            System.err.println("VehicleType " + typeId + " already exists.");
            return null;
        }
        VehicleType vt = new VehicleType(typeId);

        if (isRailsimMode) {
            vt.setNetworkMode("rail");

            VehicleCapacity capacity = vt.getVehicleCapacity();
            capacity.setSeats(999);
            capacity.setStandingRoom(999);
            vt.setLength(300.0);
            vt.setMaxVelocity(44.44);
            MStudioVehicleUtils.setAccessTime(vt, 1.0);
            MStudioVehicleUtils.setEgressTime(vt, 1.0);
            vt.setPCE(1.0);
            VehicleEngineInfo engineInfo = vt.getEngineInformation();
            engineInfo.getAttributes().putAttribute("acceleration", Double.valueOf(0.5));
            engineInfo.getAttributes().putAttribute("deceleration", Double.valueOf(0.5));
        }

        vehicles.addVehicleType(vt);
        System.out.println("Added new blank VehicleType: " + typeId);
        return vt;
    }

    /**
     * Removes the facilities and strips them from routes without recomputing paths, so each
     * changed route keeps its old network route. Routes left with fewer than two stops are
     * removed, and then every line without routes is removed, including lines that had none
     * before. Stop loop links stay in the network.
     */
    public void removeStopsFromScheduleFast(Set<Id<PtStopFacility>> stopIdsToRemove) {
        if (stopIdsToRemove == null || stopIdsToRemove.isEmpty() || this.schedule == null) {
            return;
        }

        // Affected routes are collected before the facilities are removed, while the route stops
        // can still be matched by id.
        Set<PtRoute> affectedRoutes = new HashSet<>();
        for (PtLine line : this.schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                for (PtRouteStop routeStop : route.getPtRouteStops()) {
                    if (stopIdsToRemove.contains(routeStop.getPtStopFacility().getId())) {
                        affectedRoutes.add(route);
                        break;
                    }
                }
            }
        }

        for (Id<PtStopFacility> stopId : stopIdsToRemove) {
            PtStopFacility stopObj = this.schedule.getFacilities().get(stopId);
            if (stopObj != null) {
                this.schedule.removeStopFacility(stopObj);
            }
        }
        System.out.println("Removed " + stopIdsToRemove.size() + " stop facilities from the main schedule list.");

        Set<PtRoute> routesToRemoveCompletely = new HashSet<>();
        for (PtRoute route : affectedRoutes) {
            List<PtRouteStop> updatedStops = route.getPtRouteStops().stream()
                    .filter(stop -> !stopIdsToRemove.contains(stop.getPtStopFacility().getId()))
                    .collect(Collectors.toList());

            // A route [A, B, C] that loses B and C keeps only [A], so it is removed as a whole.
            if (updatedStops.size() < 2) {
                routesToRemoveCompletely.add(route);
                continue;
            }

            // A route that has no entry in routeToLineMap is left as it was, with the removed
            // stops still in it.
            PtLine parentLine = findParentLine(route.getId());
            if (parentLine == null) continue;

            PtRoute newRoute = new PtRoute(route.getId(), route.getNetworkRoute(), updatedStops, route.getTransportMode());
            newRoute.setDescription(route.getDescription());
            route.getAttributes().getAsMap().forEach(newRoute.getAttributes()::putAttribute);
            route.getPtDepartures().values().forEach(newRoute::addPtDeparture);

            parentLine.removePtRoute(route);
            parentLine.addPtRoute(newRoute);

            this.routeToLineMap.put(newRoute.getId(), parentLine);
        }
        System.out.println("Logically updated " + (affectedRoutes.size() - routesToRemoveCompletely.size()) + " routes without recalculating paths.");

        if (!routesToRemoveCompletely.isEmpty()) {
            for (PtRoute routeToRemove : routesToRemoveCompletely) {
                PtLine parentLine = findParentLine(routeToRemove.getId());
                if (parentLine != null) {
                    parentLine.removePtRoute(routeToRemove);
                    this.routeToLineMap.remove(routeToRemove.getId());
                }
            }
            System.out.println("Removed " + routesToRemoveCompletely.size() + " routes that became invalid.");
        }

        // Lines are collected first and removed afterwards, so the schedule's line map is not
        // changed while it is being streamed.
        List<Id<PtLine>> emptyLineIds = this.schedule.getPtLines().values().stream()
                .filter(line -> line.getRoutes().isEmpty())
                .map(PtLine::getId)
                .collect(Collectors.toList());
        if (!emptyLineIds.isEmpty()) {
            for (Id<PtLine> lineId : emptyLineIds) {
                PtLine lineObj = this.schedule.getPtLines().get(lineId);
                if (lineObj != null) {
                    this.schedule.removePtLine(lineObj);
                }
            }
            System.out.println("Removed " + emptyLineIds.size() + " transit lines that became empty.");
        }
    }

    /**
     * Removes the given lines, then the stops. Each route that loses stops is rebuilt with a
     * freshly routed path, or removed if fewer than two stops remain. Lines left empty and
     * orphaned stop loop links are removed last. Progress runs to 80 during the route rebuilds,
     * then 90, 95 and 100. progressReporter must be non-null, even when there is nothing to do.
     */
    public void removeTransitLinesAndStopsCompletely(Set<Id<PtLine>> lineIdsToRemove, Set<Id<PtStopFacility>> stopIdsToRemove, Consumer<Integer> progressReporter) {
        if (((lineIdsToRemove == null || lineIdsToRemove.isEmpty()) && (stopIdsToRemove == null || stopIdsToRemove.isEmpty()))
                || this.schedule == null) {
            progressReporter.accept(100);
            return;
        }

        if (lineIdsToRemove != null) {
            for (Id<PtLine> lineId : lineIdsToRemove) {
                PtLine lineToRemove = this.schedule.getPtLines().get(lineId);
                if (lineToRemove != null) {
                    if (lineToRemove.getRoutes() != null) {
                        for (Id<PtRoute> routeId : lineToRemove.getRoutes().keySet()) {
                            // Map entries are dropped before the line leaves the schedule, so
                            // findParentLine cannot return a removed line.
                            this.routeToLineMap.remove(routeId);
                        }
                    }
                    this.schedule.removePtLine(lineToRemove);
                }
            }
            System.out.println("Removed " + lineIdsToRemove.size() + " transit lines and their routes.");
        }

        Set<PtRoute> affectedRoutesByStopDeletion = new HashSet<>();
        if (stopIdsToRemove != null && !stopIdsToRemove.isEmpty()) {
            for (PtLine line : this.schedule.getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtRouteStop routeStop : route.getPtRouteStops()) {
                        if (stopIdsToRemove.contains(routeStop.getPtStopFacility().getId())) {
                            affectedRoutesByStopDeletion.add(route);
                            break;
                        }
                    }
                }
            }
        }

        if (stopIdsToRemove != null) {
            for (Id<PtStopFacility> stopId : stopIdsToRemove) {
                PtStopFacility stopObj = this.schedule.getFacilities().get(stopId);
                if (stopObj != null) {
                    this.schedule.removeStopFacility(stopObj);
                }
            }
            System.out.println("Removed " + stopIdsToRemove.size() + " stop facilities from the schedule.");
        }

        int totalRoutesToProcess = affectedRoutesByStopDeletion.size();
        int processedCount = 0;
        Set<PtRoute> routesToRemoveCompletely = new HashSet<>();

        // Stop removal can reach this loop only when stopIdsToRemove is non-null and non-empty, so
        // the filter never reads a null set.
        for (PtRoute oldRoute : affectedRoutesByStopDeletion) {
            List<PtRouteStop> updatedStops = oldRoute.getPtRouteStops().stream()
                    .filter(stop -> !stopIdsToRemove.contains(stop.getPtStopFacility().getId()))
                    .collect(Collectors.toList());

            if (updatedStops.size() < 2) {
                routesToRemoveCompletely.add(oldRoute);
            } else {
                recreateRouteWithNewStopsAndPath(oldRoute, updatedStops);
            }

            processedCount++;
            if (totalRoutesToProcess > 0) {
                // Route rebuilds fill the first 80 percent: after 3 of 4 routes, 3 / 4 × 80 = 60
                // is reported.
                int progress = (int) Math.round(((double) processedCount / totalRoutesToProcess) * 80);
                progressReporter.accept(progress);
            }
        }

        if (!routesToRemoveCompletely.isEmpty()) {
            for (PtRoute routeToRemove : routesToRemoveCompletely) {
                PtLine parentLine = findParentLine(routeToRemove.getId());
                if (parentLine != null) {
                    parentLine.removePtRoute(routeToRemove);
                    this.routeToLineMap.remove(routeToRemove.getId());
                }
            }
            System.out.println("Removed " + routesToRemoveCompletely.size() + " routes that became invalid.");
        }
        progressReporter.accept(90);

        List<Id<PtLine>> emptyLineIds = this.schedule.getPtLines().values().stream()
                .filter(line -> line.getRoutes().isEmpty())
                .map(PtLine::getId)
                .collect(Collectors.toList());
        if (!emptyLineIds.isEmpty()) {
            for (Id<PtLine> lineId : emptyLineIds) {
                PtLine lineObj = this.schedule.getPtLines().get(lineId);
                if (lineObj != null) {
                    this.schedule.removePtLine(lineObj);
                }
            }
            System.out.println("Removed " + emptyLineIds.size() + " transit lines that became empty.");
        }
        progressReporter.accept(95);

        removeOrphanedStopLoopLinks();
        progressReporter.accept(100);
    }

    /**
     * Rebuilds a route along the least-cost path between successive stop links, in the same way as
     * updateRouteStops but without dialogs. A stop link missing from the network leaves the old
     * route in place. A stop pair with no path contributes only the from-stop's link, so the
     * network route jumps straight from one stop link to the next.
     */
    private void recreateRouteWithNewStopsAndPath(PtRoute oldRoute, List<PtRouteStop> newStopList) {
        PtLine parentLine = findParentLine(oldRoute.getId());
        if (parentLine == null) {
            System.err.println("FATAL ERROR: Could not find parent line for route " + oldRoute.getId() + ". Cannot update.");
            return;
        }

        List<Id<Link>> newFullLinkPath = new ArrayList<>();
        LinkTime travelTime = new LinkTime();
        LinkDisutility travelDisutility = new LinkDisutility();
        DijkstraPathCalculator router = new DijkstraPathCalculator(travelDisutility, travelTime);

        for (int i = 0; i < newStopList.size() - 1; i++) {
            PtRouteStop fromStop = newStopList.get(i);
            PtRouteStop toStop = newStopList.get(i + 1);

            Link fromLink = this.network.getLinks().get(fromStop.getPtStopFacility().getLinkId());
            Link toLink = this.network.getLinks().get(toStop.getPtStopFacility().getLinkId());

            if (fromLink == null || toLink == null) {
                System.err.println("ERROR during route rebuild: Link for a stop not found. Aborting update for route " + oldRoute.getId());
                return;
            }

            newFullLinkPath.add(fromLink.getId());

            Node fromNode = fromLink.getToNode();
            Node toNode = toLink.getFromNode();

            RoutePath path = router.calcLeastCostPath(fromNode, toNode, 0.0, null, null);

            if (path == null) {
                System.err.println(String.format(
                        "ERROR during route rebuild: Could not find a path for route %s between stop '%s' and stop '%s'. Route path will be inconsistent.",
                        oldRoute.getId(), fromStop.getPtStopFacility().getId(), toStop.getPtStopFacility().getId()));
            } else {
                for (Link linkInPath : path.links()) {
                    newFullLinkPath.add(linkInPath.getId());
                }
            }
        }
        newFullLinkPath.add(newStopList.get(newStopList.size() - 1).getPtStopFacility().getLinkId());

        NetworkRoute newNetworkRoute = MStudioRouteUtils.createNetworkRoute(newFullLinkPath);
        PtRoute newRoute = new PtRoute(oldRoute.getId(), newNetworkRoute, newStopList, oldRoute.getTransportMode());

        newRoute.setDescription(oldRoute.getDescription());
        oldRoute.getAttributes().getAsMap().forEach(newRoute.getAttributes()::putAttribute);
        oldRoute.getPtDepartures().values().forEach(newRoute::addPtDeparture);

        parentLine.removePtRoute(oldRoute);
        parentLine.addPtRoute(newRoute);
        this.routeToLineMap.put(newRoute.getId(), parentLine);
        System.out.println("Rebuilt route " + oldRoute.getId() + " with " + newStopList.size() + " stops.");
    }

    /**
     * A link is an orphan when its id starts with "stop_loop_", it starts and ends at the same
     * node, and no facility refers to it. Orphans are collected first and removed afterwards, so
     * the network's link map is not changed while it is being read. Returns the number removed.
     */
    public int removeOrphanedStopLoopLinks() {
        if (this.network == null || this.schedule == null) {
            return 0;
        }

        Set<Id<Link>> usedStopLinkIds = new HashSet<>();
        for (PtStopFacility facility : this.schedule.getFacilities().values()) {
            if (facility.getLinkId() != null) {
                usedStopLinkIds.add(facility.getLinkId());
            }
        }

        List<Id<Link>> orphanedLinkIds = new ArrayList<>();
        for (Link link : this.network.getLinks().values()) {
            if (link.getId().toString().startsWith("stop_loop_") &&
                    link.getFromNode().equals(link.getToNode()) &&
                    !usedStopLinkIds.contains(link.getId())) {
                orphanedLinkIds.add(link.getId());
            }
        }

        for (Id<Link> linkId : orphanedLinkIds) {
            this.network.removeLink(linkId);
        }

        if (!orphanedLinkIds.isEmpty()) {
            System.out.println("Cleaned up and removed " + orphanedLinkIds.size() + " orphaned stop loop links from the network.");
        }

        return orphanedLinkIds.size();
    }

    /**
     * An existing id returns null rather than the existing line.
     */
    public PtLine addTransitLine(Id<PtLine> lineId) {
        if (this.schedule.getPtLines().containsKey(lineId)) {
            System.err.println("Transit line " + lineId + " already exists.");
            return null;
        }
        PtLine line = new PtLine(lineId);
        this.schedule.addPtLine(line);
        System.out.println("Added transit line: " + lineId);
        return line;
    }

    /**
     * Removes the line's route entries from routeToLineMap before removing the line, so route
     * lookups stop finding it.
     */
    public void removeTransitLineAndAssociatedData(Id<PtLine> lineId) {
        if (lineId == null || !this.schedule.getPtLines().containsKey(lineId)) {
            System.err.println("Cannot remove transit line " + lineId + ": not found.");
            return;
        }
        PtLine lineToRemove = this.schedule.getPtLines().get(lineId);
        if (lineToRemove != null) {
            if (lineToRemove.getRoutes() != null) {
                for (Id<PtRoute> routeId : lineToRemove.getRoutes().keySet()) {
                    this.routeToLineMap.remove(routeId);
                }
            }
            this.schedule.removePtLine(lineToRemove);
            System.out.println("Removed transit line: " + lineId + " and all its routes/departures.");
        }
    }

    /**
     * Removing the last route of a line also removes the line itself.
     */
    public boolean removeTransitRoute(Id<PtRoute> routeId) {
        if (routeId == null) {
            return false;
        }
        PtLine parentLine = findParentLine(routeId);
        if (parentLine == null) {
            System.err.println("Cannot remove route " + routeId + ": parent line not found.");
            return false;
        }
        PtRoute routeToRemove = parentLine.getRoutes().get(routeId);
        if (routeToRemove == null) {
            System.err.println("Cannot remove route " + routeId + ": not found in parent line " + parentLine.getId());
            return false;
        }
        parentLine.removePtRoute(routeToRemove);
        this.routeToLineMap.remove(routeId);
        System.out.println("Removed route " + routeId + " from line " + parentLine.getId());

        if (parentLine.getRoutes().isEmpty()) {
            this.schedule.removePtLine(parentLine);
            System.out.println("Removed empty transit line: " + parentLine.getId());
        }
        return true;
    }

    /**
     * Keeps the stops, mode, description, attributes and departures and replaces only the link
     * path. The replacement is put straight into the line's route map under the same id instead of
     * going through removePtRoute and addPtRoute. The link list is copied first, so later changes
     * to the caller's list do not reach the route.
     */
    public PtRoute replaceNetworkRoute(Id<PtRoute> routeId, List<Id<Link>> linkSequence) {
        if (routeId == null || linkSequence == null || linkSequence.isEmpty()) {
            return null;
        }
        PtLine parentLine = findParentLine(routeId);
        if (parentLine == null) return null;
        PtRoute old = parentLine.getRoutes().get(routeId);
        if (old == null) return null;

        PtRoute replacement = new PtRoute(old.getId(),
                MStudioRouteUtils.createNetworkRoute(new ArrayList<>(linkSequence)), old.getPtRouteStops(), old.getTransportMode());
        replacement.setDescription(old.getDescription());
        old.getAttributes().getAsMap().forEach(replacement.getAttributes()::putAttribute);
        old.getPtDepartures().values().forEach(replacement::addPtDeparture);

        parentLine.getRoutes().put(routeId, replacement);
        this.routeToLineMap.put(routeId, parentLine);
        return replacement;
    }

    /**
     * Loads with problem warnings switched on.
     */
    public void loadTransitSchedule(File file, Consumer<String> statusConsumer) throws Exception {
        loadTransitSchedule(file, statusConsumer, true);
    }

    public void loadTransitSchedule(File file, Consumer<String> statusConsumer,
                                     boolean warnAboutProblems) throws Exception {
        adoptTransitSchedule(readTransitSchedule(file, statusConsumer), warnAboutProblems);
    }

    /**
     * The result of reading a schedule file, held apart from any layer until adoptTransitSchedule
     * installs it. The private constructor means only readTransitSchedule creates instances.
     */
    public static final class ReadSchedule {
        final File file;
        final PtSchedule schedule;
        final Map<Id<PtRoute>, PtLine> routeToLine;

        final List<PtScheduleReader.DroppedRouteStops> droppedRouteStops;

        private ReadSchedule(File file, PtSchedule schedule,
                              Map<Id<PtRoute>, PtLine> routeToLine,
                              List<PtScheduleReader.DroppedRouteStops> droppedRouteStops) {
            this.file = file;
            this.schedule = schedule;
            this.routeToLine = routeToLine;
            this.droppedRouteStops = droppedRouteStops;
        }
    }

    /**
     * Static and free of layer state, so reading never changes the current layer. The
     * route-to-line map is built here, so adopting the result needs no rebuild.
     */
    public static ReadSchedule readTransitSchedule(File file, Consumer<String> statusConsumer) throws Exception {
        MStudioScenarioContainer tempScenario = new MStudioScenarioContainer();
        PtScheduleReader reader = new PtScheduleReader(tempScenario);
        reader.readFile(file.getAbsolutePath(), statusConsumer);
        PtSchedule read = tempScenario.getPtSchedule();
        Map<Id<PtRoute>, PtLine> routeToLine = new HashMap<>();
        if (read != null && read.getPtLines() != null) {
            for (PtLine line : read.getPtLines().values()) {
                if (line.getRoutes() == null) continue;
                for (PtRoute route : line.getRoutes().values()) {
                    routeToLine.put(route.getId(), line);
                }
            }
        }
        return new ReadSchedule(file, read, routeToLine, reader.getDroppedRouteStops());
    }

    /**
     * Replaces the schedule and route map with the ones that were read; the spatial indices are
     * not rebuilt here. Warnings about missing stop facilities come first, then warnings about
     * missing links. read.schedule must be non-null, because its counts are printed.
     */
    public void adoptTransitSchedule(ReadSchedule read, boolean warnAboutProblems) {
        this.schedule = read.schedule;
        this.routeToLineMap = read.routeToLine;
        System.out.println("Transit schedule loaded from: " + read.file.getAbsolutePath() + ". Stop count: " + this.schedule.getFacilities().size() + ", Line count: " + this.schedule.getPtLines().size());
        if (warnAboutProblems) {
            warnAboutMissingStopFacilities(read.droppedRouteStops);
            validateStops();
        }
    }

    /**
     * Reads into a new container without touching this layer; adoptVehicles installs the result.
     */
    public static Vehicles readVehicles(File file, Consumer<String> statusConsumer) throws Exception {
        Vehicles read = MStudioVehicleUtils.createVehiclesContainer();
        new VehicleReader(read).readFile(file.getAbsolutePath(), statusConsumer);
        return read;
    }

    public void adoptVehicles(Vehicles read) {
        this.vehicles = read;
    }

    public void saveTransitSchedule(File file) throws Exception {
        saveTransitSchedule(file, null);
    }

    public void saveTransitSchedule(File file, UnaryOperator<MStudioCoord> toFileCrs) throws Exception {
        new PtScheduleWriter(this.schedule)
                .setCoordinateTransform(toFileCrs)
                .write(file.getAbsolutePath());
        System.out.println("Transit schedule saved to: " + file.getAbsolutePath());
    }

    /**
     * Replaces the vehicles, or reads the file into the existing container when clearExisting is
     * false and a container exists.
     */
    public void loadVehicles(File file, boolean clearExisting, Consumer<String> statusConsumer) throws Exception {
        if (clearExisting || this.vehicles == null) {
            this.vehicles = readVehicles(file, statusConsumer);
        } else {

            new VehicleReader(this.vehicles).readFile(file.getAbsolutePath(), statusConsumer);
        }
        rebuildRouteToLineMap();
        System.out.println("Vehicles " + (clearExisting ? "loaded (cleared previous)" : "merged/updated") +
                " from: " + file.getAbsolutePath() +
                ". Vehicle count: " + this.vehicles.getVehicles().size() +
                ", Type count: " + this.vehicles.getVehicleTypes().size());
    }

    /**
     * Each line appears once; since lines are gathered in a HashSet, the list order is not
     * defined.
     */
    public List<PtLine> findLinesUsingVehicles(Set<Id<Vehicle>> vehicleIds) {
        if (vehicleIds == null || vehicleIds.isEmpty() || this.schedule == null) {
            return Collections.emptyList();
        }

        Set<PtLine> linesFound = new HashSet<>();
        for (PtLine line : this.schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                for (PtDeparture departure : route.getPtDepartures().values()) {
                    if (vehicleIds.contains(departure.getVehicleId())) {
                        linesFound.add(line);
                        break;
                    }
                }
            }
        }
        return new ArrayList<>(linesFound);
    }

    /**
     * Before writing, each departure's vehicle is made to exist: a missing vehicle is created with
     * the type "<mode>_defaultType", and a vehicle without a type is replaced by a typed copy.
     * Saving can therefore add vehicles and types to this container.
     */
    public void saveVehicles(File file) {
        for (PtLine line : this.schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                String defaultVehicleTypeName = route.getTransportMode() + "_defaultType";
                Id<VehicleType> typeId = Id.createId(defaultVehicleTypeName, VehicleType.class);

                for (PtDeparture dep : route.getPtDepartures().values()) {
                    Vehicle vehicle = this.vehicles.getVehicles().get(dep.getVehicleId());
                    if (vehicle == null) {

                        System.err.println("Error during save: Vehicle " + dep.getVehicleId() + " referenced in a departure for route " + route.getId() + " does not exist. Attempting to create with default type " + typeId);
                        VehicleType defaultType = ensureVehicleTypeExists(typeId.toString(), route.getTransportMode());
                        if (defaultType != null) {
                            vehicle = getOrCreateVehicle(defaultType.getId(), dep.getVehicleId());
                            if (vehicle == null) {
                                System.err.println("FATAL: Could not create vehicle " + dep.getVehicleId() + " for saving. Schedule/Vehicle data might be inconsistent.");
                            }
                        } else {
                            System.err.println("FATAL: Could not ensure default vehicle type " + typeId + " for vehicle " + dep.getVehicleId() + ". Schedule/Vehicle data might be inconsistent.");
                        }
                    } else {

                        if (vehicle.getVehicleType() == null) {
                            System.err.println("Warning during save: Vehicle " + vehicle.getId() + " exists without a type. This is an inconsistent state. Assigning default type " + typeId + " for mode " + route.getTransportMode());
                            Vehicle typed = new Vehicle(vehicle.getId(), ensureVehicleTypeExists(typeId.toString(), route.getTransportMode()));
                            // Each attribute is copied with its stored class name, so the typed
                            // copy keeps the value types of the original.
                            vehicle.getAttributes().getEntries().forEach(a -> typed.getAttributes().putAttribute(a.getKey(), a.getValue().getValue(), a.getValue().getClassName()));
                            this.vehicles.addVehicle(typed);
                        }
                    }
                }
            }
        }
        MStudioVehicleUtils.writeVehicles(vehicles, file.getAbsolutePath());
        System.out.println("Vehicles saved to: " + file.getAbsolutePath());
    }

    /**
     * Values for one route stop as the editor collected them. An offset of NaN means undefined,
     * and updateRouteStops turns it into an undefined time.
     */
    public static class TransitRouteStopData {
        public final Id<PtStopFacility> facilityId;
        public final double arrivalOffset;
        public final double departureOffset;
        public final boolean awaitDeparture;
        public final double minimumStopTime;
        public final boolean allowBoarding;
        public final boolean allowAlighting;

        public TransitRouteStopData(Id<PtStopFacility> facilityId, double arrivalOffset, double departureOffset,
                                    boolean awaitDeparture, double minimumStopTime,
                                    boolean allowBoarding, boolean allowAlighting) {
            this.facilityId = facilityId;
            this.arrivalOffset = arrivalOffset;
            this.departureOffset = departureOffset;
            this.awaitDeparture = awaitDeparture;
            this.minimumStopTime = minimumStopTime;
            this.allowBoarding = allowBoarding;
            this.allowAlighting = allowAlighting;
        }
    }

    /**
     * This class is not static, so each instance belongs to a TransitManager and the first
     * constructor can read that manager's vehicles.
     */
    public class DepartureData {
        public final double departureTime;
        public Id<Vehicle> vehicleId;
        public Id<VehicleType> intendedTypeId;
        public final List<PtChainedDeparture> chainedDepartures;
        public final MStudioAttributes attributes;

        /**
         * When the vehicle exists and has a type, intendedTypeId is taken from it; otherwise it
         * stays null. A null chained-departure list becomes an empty one.
         */
        public DepartureData(double departureTime, Id<Vehicle> vehicleId, List<PtChainedDeparture> chainedDepartures) {
            this.attributes = new MStudioAttributes();
            this.departureTime = departureTime;
            this.vehicleId = vehicleId;
            this.chainedDepartures = chainedDepartures != null ? chainedDepartures : Collections.emptyList();
            if (vehicleId != null && TransitManager.this.vehicles != null) {
                Vehicle v = TransitManager.this.vehicles.getVehicles().get(vehicleId);
                if (v != null && v.getVehicleType() != null) {
                    this.intendedTypeId = v.getVehicleType().getId();
                }
            }
        }

        /**
         * Takes the intended type as given, without looking up the vehicle.
         */
        public DepartureData(double departureTime, Id<Vehicle> vehicleId, Id<VehicleType> typeId, List<PtChainedDeparture> chainedDepartures) {
            this.attributes = new MStudioAttributes();
            this.departureTime = departureTime;
            this.vehicleId = vehicleId;
            this.intendedTypeId = typeId;
            this.chainedDepartures = chainedDepartures != null ? chainedDepartures : Collections.emptyList();
        }
    }

    /**
     * One stop as the route panel collected it: the facility, its link, and the offsets, where NaN
     * means undefined.
     */
    public static class TransitStopEntry {
        private Id<PtStopFacility> stopFacilityId;
        private Id<Link> facilityLinkId;
        private double arrivalOffset;
        private double departureOffset;
        private boolean awaitDeparture;
        private double minimumStopTime;

        public TransitStopEntry(Id<PtStopFacility> stopFacilityId, Id<Link> facilityLinkId,
                                double arrivalOffset, double departureOffset, boolean awaitDeparture, double minimumStopTime) {
            this.stopFacilityId = stopFacilityId;
            this.facilityLinkId = facilityLinkId;
            this.arrivalOffset = arrivalOffset;
            this.departureOffset = departureOffset;
            this.awaitDeparture = awaitDeparture;
            this.minimumStopTime = minimumStopTime;
        }

        public double getMinimumStopTime() {
            return minimumStopTime;
        }

        public Id<PtStopFacility> getStopFacilityId() {
            return stopFacilityId;
        }

        public Id<Link> getFacilityLinkId() {
            return facilityLinkId;
        }

        public double getArrivalOffset() {
            return arrivalOffset;
        }

        public double getDepartureOffset() {
            return departureOffset;
        }

        public boolean isAwaitDeparture() {
            return awaitDeparture;
        }

        @Override
        public String toString() {
            return "StopEntry{id=" + stopFacilityId + ", linkId=" + facilityLinkId + ", arrOffset=" +
                    (Double.isNaN(arrivalOffset) ? "undef" : MStudioTimeFormatUtils.writeTime(arrivalOffset)) +
                    ", depOffset=" +
                    (Double.isNaN(departureOffset) ? "undef" : MStudioTimeFormatUtils.writeTime(departureOffset)) +
                    ", await=" + awaitDeparture + "}";
        }

        /**
         * Keeps only the first eight characters of each formatted time.
         */
        public String toStringShort() {
            return stopFacilityId + " (Arr: " + (Double.isNaN(arrivalOffset) ? "undef" : MStudioTimeFormatUtils.writeTime(arrivalOffset).substring(0, 8)) +
                    ", Dep: " + (Double.isNaN(departureOffset) ? "undef" : MStudioTimeFormatUtils.writeTime(departureOffset).substring(0, 8)) + ")";
        }
    }

    /**
     * Empties the existing schedule object, including its minimum transfer times, but keeps its
     * attributes such as the declared CRS. It also resets the route map and both quadtrees;
     * vehicles are not touched.
     */
    public void clearSchedule() {
        if (this.schedule != null) {
            this.schedule.getFacilities().clear();
            this.schedule.getPtLines().clear();

            this.schedule.getMinimumTransferTimes().clear();
        }
        this.routeToLineMap = new HashMap<>();
        this.stopSpatialIndex = new Quadtree();
        this.routeSpatialIndex = new Quadtree();
    }

    /**
     * Performs the same test as hasData.
     */
    public boolean isTransitScheduleLoaded() {
        return schedule != null && (!schedule.getFacilities().isEmpty() || !schedule.getPtLines().isEmpty());
    }

    /**
     * Builds a new line object with copied attributes and moves the same route objects into it.
     * The routes are iterated over a copy, because removePtRoute changes the old line's route map
     * during the loop.
     */
    public boolean renameTransitLine(Id<PtLine> oldLineId, Id<PtLine> newLineId) {
        if (this.schedule.getPtLines().containsKey(newLineId)) {
            System.err.println("Cannot rename line: new ID '" + newLineId + "' already exists.");
            return false;
        }
        PtLine oldLine = this.schedule.getPtLines().get(oldLineId);
        if (oldLine == null) {
            System.err.println("Cannot rename line: old ID '" + oldLineId + "' not found.");
            return false;
        }
        PtLine newLine = new PtLine(newLineId);
        for (Map.Entry<String, Object> entry : oldLine.getAttributes().getAsMap().entrySet()) {
            newLine.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }
        for (PtRoute route : new ArrayList<>(oldLine.getRoutes().values())) {
            oldLine.removePtRoute(route);
            newLine.addPtRoute(route);

            this.routeToLineMap.put(route.getId(), newLine);
        }
        this.schedule.removePtLine(oldLine);
        this.schedule.addPtLine(newLine);
        System.out.println("Renamed transit line from " + oldLineId + " to " + newLineId);
        return true;
    }

    /**
     * A new route object with the new id takes the old route's stops, network route and departure
     * objects. Departure ids keep their old "<route>_dep_N" prefix. The new id is checked only
     * within this line.
     */
    public boolean renameTransitRoute(Id<PtLine> parentLineId, Id<PtRoute> oldRouteId, Id<PtRoute> newRouteId) {
        PtLine parentLine = this.schedule.getPtLines().get(parentLineId);
        if (parentLine == null) {
            System.err.println("Cannot rename route: parent line '" + parentLineId + "' not found.");
            return false;
        }
        if (parentLine.getRoutes().containsKey(newRouteId)) {
            System.err.println("Cannot rename route: new route ID '" + newRouteId + "' already exists in line '" + parentLineId + "'.");
            return false;
        }
        PtRoute oldRoute = parentLine.getRoutes().get(oldRouteId);
        if (oldRoute == null) {
            System.err.println("Cannot rename route: old route ID '" + oldRouteId + "' not found in line '" + parentLineId + "'.");
            return false;
        }
        PtRoute newRoute = new PtRoute(newRouteId, oldRoute.getNetworkRoute(), oldRoute.getPtRouteStops(), oldRoute.getTransportMode());

        for (PtDeparture departure : oldRoute.getPtDepartures().values()) {
            newRoute.addPtDeparture(departure);
        }

        for (Map.Entry<String, Object> entry : oldRoute.getAttributes().getAsMap().entrySet()) {
            newRoute.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }
        newRoute.setDescription(oldRoute.getDescription());

        parentLine.removePtRoute(oldRoute);
        parentLine.addPtRoute(newRoute);

        this.routeToLineMap.remove(oldRouteId);
        this.routeToLineMap.put(newRouteId, parentLine);

        System.out.println("In line " + parentLineId + ", renamed route from " + oldRouteId + " to " + newRouteId);
        return true;
    }

    public boolean isVehicleInUse(Id<Vehicle> vehicleId) {
        if (this.schedule == null || vehicleId == null) return false;

        for (PtLine line : this.schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                for (PtDeparture departure : route.getPtDepartures().values()) {
                    if (vehicleId.equals(departure.getVehicleId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The copy gets the id "<id>_duplicate", or "_duplicate_2" and so on when that is taken. Each
     * route is copied through duplicateTransitRoute, so route ids become "<route>_duplicate"
     * within the new line.
     */
    public PtLine duplicateTransitLine(Id<PtLine> originalLineId) {
        PtLine originalLine = this.schedule.getPtLines().get(originalLineId);
        if (originalLine == null) {
            System.err.println("Cannot duplicate line: original line '" + originalLineId + "' not found.");
            return null;
        }

        Id<PtLine> newLineId = findUniqueLineId(originalLine.getId().toString());
        PtLine newLine = new PtLine(newLineId);

        for (Map.Entry<String, Object> entry : originalLine.getAttributes().getAsMap().entrySet()) {
            newLine.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }
        this.schedule.addPtLine(newLine);

        for (PtRoute originalRoute : originalLine.getRoutes().values()) {
            duplicateTransitRoute(newLine.getId(), originalRoute.getId());
        }
        System.out.println("Duplicated transit line '" + originalLineId + "' to new line '" + newLineId + "'.");
        return newLine;
    }

    /**
     * The network route and the route stop list are shared by reference with the original.
     * Departures are new objects with ids "<new route>_dep_1" onwards, but they use the same
     * vehicles and chained departures. The new route id is made unique only within the target
     * line.
     */
    public PtRoute duplicateTransitRoute(Id<PtLine> targetLineId, Id<PtRoute> originalRouteId) {
        PtLine targetLine = this.schedule.getPtLines().get(targetLineId);
        if (targetLine == null) {
            System.err.println("Cannot duplicate route: target line '" + targetLineId + "' not found.");
            return null;
        }

        PtLine originalParentLine = findParentLine(originalRouteId);
        if (originalParentLine == null) {
            System.err.println("Cannot duplicate route: could not find original route '" + originalRouteId + "' in any line.");
            return null;
        }
        PtRoute originalRoute = originalParentLine.getRoutes().get(originalRouteId);
        if (originalRoute == null) {
            System.err.println("Cannot duplicate route: original route '" + originalRouteId + "' not found in its parent line.");
            return null;
        }

        Id<PtRoute> newRouteId = findUniqueRouteId(targetLine, originalRoute.getId().toString());
        PtRoute newRoute = new PtRoute(newRouteId, originalRoute.getNetworkRoute(),
                originalRoute.getPtRouteStops(), originalRoute.getTransportMode());

        int depIndex = 1;
        for (PtDeparture originalDep : originalRoute.getPtDepartures().values()) {
            Id<PtDeparture> newDepartureId = Id.createId(newRouteId.toString() + "_dep_" + (depIndex++), PtDeparture.class);
            PtDeparture newDeparture = new PtDeparture(newDepartureId, originalDep.getDepartureTime());
            newDeparture.setVehicleId(originalDep.getVehicleId());

            if (originalDep.getChainedDepartures() != null) {
                for (PtChainedDeparture chained : originalDep.getChainedDepartures()) {
                    newDeparture.addChainedDeparture(chained);
                }
            }
            if (originalDep.getAttributes() != null) {
                for (Map.Entry<String, Object> entry : originalDep.getAttributes().getAsMap().entrySet()) {
                    newDeparture.getAttributes().putAttribute(entry.getKey(), entry.getValue());
                }
            }
            newRoute.addPtDeparture(newDeparture);
        }

        for (Map.Entry<String, Object> entry : originalRoute.getAttributes().getAsMap().entrySet()) {
            newRoute.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }
        newRoute.setDescription(originalRoute.getDescription());

        targetLine.addPtRoute(newRoute);
        this.routeToLineMap.put(newRouteId, targetLine);
        System.out.println("Duplicated route '" + originalRouteId + "' to new route '" + newRouteId + "' in line '" + targetLineId + "'.");
        return newRoute;
    }

    /**
     * "L" gives "L_duplicate", then "L_duplicate_2" and so on; "_duplicate_1" is never produced.
     */
    private Id<PtLine> findUniqueLineId(String baseId) {
        String newIdStr = baseId + "_duplicate";
        Id<PtLine> newId = Id.createId(newIdStr, PtLine.class);
        if (!this.schedule.getPtLines().containsKey(newId)) {
            return newId;
        }
        int i = 2;
        while (true) {
            newIdStr = baseId + "_duplicate_" + i;
            newId = Id.createId(newIdStr, PtLine.class);
            if (!this.schedule.getPtLines().containsKey(newId)) {
                return newId;
            }
            i++;
        }
    }

    /**
     * Removes every vehicle that no departure references. It then removes every type that no
     * remaining vehicle uses and whose id is not some route's transport mode. A type named "bus"
     * survives because a route has mode "bus", while "bus_defaultType" gets no such protection.
     */
    public String removeUnusedVehiclesAndTypes() {
        Set<Id<Vehicle>> usedVehicleIds = new HashSet<>();
        Set<String> usedTransportModes = new HashSet<>();

        if (this.schedule != null) {
            for (PtLine line : this.schedule.getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    if (route.getTransportMode() != null) {
                        usedTransportModes.add(route.getTransportMode());
                    }
                    for (PtDeparture departure : route.getPtDepartures().values()) {
                        if (departure.getVehicleId() != null) {
                            usedVehicleIds.add(departure.getVehicleId());
                        }
                    }
                }
            }
        }

        int removedVehicles = 0;

        List<Id<Vehicle>> allVehicles = new ArrayList<>(this.vehicles.getVehicles().keySet());
        for (Id<Vehicle> vid : allVehicles) {
            if (!usedVehicleIds.contains(vid)) {
                this.vehicles.removeVehicle(vid);
                removedVehicles++;
            }
        }

        Set<Id<VehicleType>> usedVehicleTypeIds = new HashSet<>();
        for (Vehicle v : this.vehicles.getVehicles().values()) {
            if (v.getVehicleType() != null) {
                usedVehicleTypeIds.add(v.getVehicleType().getId());
            }
        }

        int removedTypes = 0;
        List<Id<VehicleType>> allTypes = new ArrayList<>(this.vehicles.getVehicleTypes().keySet());
        for (Id<VehicleType> tid : allTypes) {
            if (!usedVehicleTypeIds.contains(tid) && !usedTransportModes.contains(tid.toString())) {
                this.vehicles.removeVehicleType(tid);
                removedTypes++;
            }
        }

        return "Removed " + removedVehicles + " unused vehicle(s) and " + removedTypes + " unused vehicle type(s).";
    }

    /**
     * Counts distinct vehicle ids that departures use but the container lacks, so one missing
     * vehicle used by five departures counts once.
     */
    public int countMissingVehicles() {
        Set<Id<Vehicle>> missing = new HashSet<>();
        if (this.schedule != null) {
            for (PtLine line : this.schedule.getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtDeparture dep : route.getPtDepartures().values()) {
                        Id<Vehicle> vehId = dep.getVehicleId();
                        if (vehId != null && !this.vehicles.getVehicles().containsKey(vehId)) {
                            missing.add(vehId);
                        }
                    }
                }
            }
        }
        return missing.size();
    }

    public static class CreateMissingResult {
        public final java.util.List<Vehicle> createdVehicles = new java.util.ArrayList<>();
        public final java.util.List<VehicleType> createdTypes = new java.util.ArrayList<>();

        public String summary() {
            return "Created " + createdVehicles.size()
                    + " missing vehicle(s) and " + createdTypes.size()
                    + " default vehicle type(s).";
        }
    }

    /**
     * Creates each vehicle that a departure names but the container lacks, with the type
     * "<mode>_defaultType" for its route's mode. New types are found by comparing type ids before
     * and after, so any type created along the way is reported.
     */
    public CreateMissingResult createMissingVehicles() {
        CreateMissingResult result = new CreateMissingResult();
        Set<Id<VehicleType>> typesBefore = new HashSet<>(this.vehicles.getVehicleTypes().keySet());

        for (PtLine line : this.schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                String mode = route.getTransportMode();
                Id<VehicleType> typeId = Id.createId(mode + "_defaultType", VehicleType.class);
                for (PtDeparture dep : route.getPtDepartures().values()) {
                    Id<Vehicle> vehId = dep.getVehicleId();
                    if (vehId != null && !this.vehicles.getVehicles().containsKey(vehId)) {
                        VehicleType defaultType = ensureVehicleTypeExists(typeId.toString(), mode);
                        if (defaultType == null) {
                            System.err.println("Could not ensure default vehicle type " + typeId
                                    + " for missing vehicle " + vehId);
                            continue;
                        }
                        Vehicle created = getOrCreateVehicle(defaultType.getId(), vehId);
                        if (created != null) {
                            result.createdVehicles.add(created);
                        }
                    }
                }
            }
        }

        for (VehicleType t : this.vehicles.getVehicleTypes().values()) {
            if (!typesBefore.contains(t.getId())) {
                result.createdTypes.add(t);
            }
        }

        return result;
    }

    /**
     * Works like findUniqueLineId, but only against route ids of the given line.
     */
    private Id<PtRoute> findUniqueRouteId(PtLine parentLine, String baseId) {
        String newIdStr = baseId + "_duplicate";
        Id<PtRoute> newId = Id.createId(newIdStr, PtRoute.class);
        if (!parentLine.getRoutes().containsKey(newId)) {
            return newId;
        }
        int i = 2;
        while (true) {
            newIdStr = baseId + "_duplicate_" + i;
            newId = Id.createId(newIdStr, PtRoute.class);
            if (!parentLine.getRoutes().containsKey(newId)) {
                return newId;
            }
            i++;
        }
    }

    /**
     * Copies the type field by field under a fresh "_duplicate" id: capacity, dimensions, speeds,
     * access and egress times, door mode, cost information and all attribute maps. Vehicles keep
     * their original type.
     */
    public VehicleType duplicateVehicleType(Id<VehicleType> originalTypeId) {
        VehicleType originalType = this.vehicles.getVehicleTypes().get(originalTypeId);
        if (originalType == null) {
            System.err.println("Cannot duplicate vehicle type: original type '" + originalTypeId + "' not found.");
            return null;
        }

        Id<VehicleType> newTypeId = findUniqueVehicleTypeId(originalType.getId().toString());
        VehicleType newType = new VehicleType(newTypeId);

        newType.setNetworkMode(originalType.getNetworkMode());
        newType.getVehicleCapacity().setSeats(originalType.getVehicleCapacity().getNumberOfSeats());
        newType.getVehicleCapacity().setStandingRoom(originalType.getVehicleCapacity().getStandingRoom());
        newType.setLength(originalType.getVehicleLength());
        newType.setMaxVelocity(originalType.getMaxVelocity());

        MStudioVehicleUtils.setAccessTime(newType, MStudioVehicleUtils.getAccessTime(originalType));
        MStudioVehicleUtils.setEgressTime(newType, MStudioVehicleUtils.getEgressTime(originalType));
        newType.setPCE(originalType.getPCE());

        MStudioVehicleUtils.setDoorOperationMode(newType, MStudioVehicleUtils.getDoorOperationMode(originalType));

        newType.setDescription(originalType.getDescription());
        newType.setWidth(originalType.getWidth());
        newType.setFlowEfficiencyFactor(originalType.getFlowEfficiencyFactor());

        newType.getVehicleCapacity().setVolumeInCubicMeters(originalType.getVehicleCapacity().getVolumeInCubicMeters());
        newType.getVehicleCapacity().setWeightInTons(originalType.getVehicleCapacity().getWeightInTons());
        newType.getVehicleCapacity().setOther(originalType.getVehicleCapacity().getOther());

        if (originalType.getCostInformation() != null) {
            VehicleType.CostInformation cost = new VehicleType.CostInformation();
            cost.setFixedCostsPerDay(originalType.getCostInformation().getFixedCostsPerDay());
            cost.setCostsPerMeter(originalType.getCostInformation().getCostsPerMeter());
            cost.setCostsPerSecond(originalType.getCostInformation().getCostsPerSecond());

            for (Map.Entry<String, Object> entry : originalType.getCostInformation().getAttributes().getAsMap().entrySet()) {
                cost.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            newType.setCostInformation(cost);
        }

        if (originalType.getEngineInformation() != null) {
            for (Map.Entry<String, Object> entry : originalType.getEngineInformation().getAttributes().getAsMap().entrySet()) {
                newType.getEngineInformation().getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, Object> entry : originalType.getAttributes().getAsMap().entrySet()) {
            newType.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }

        this.vehicles.addVehicleType(newType);
        System.out.println("Duplicated vehicle type '" + originalTypeId + "' to new type '" + newTypeId + "'.");
        return newType;
    }

    /**
     * The copy gets only the original's type and a fresh "_duplicate" id; the vehicle's attributes
     * are not copied.
     */
    public Vehicle duplicateVehicle(Id<Vehicle> originalVehicleId) {
        Vehicle originalVehicle = this.vehicles.getVehicles().get(originalVehicleId);
        if (originalVehicle == null) {
            System.err.println("Cannot duplicate vehicle: original vehicle '" + originalVehicleId + "' not found.");
            return null;
        }
        if (originalVehicle.getVehicleType() == null) {
            System.err.println("Cannot duplicate vehicle '" + originalVehicleId + "' because it has no assigned type.");
            return null;
        }

        Id<Vehicle> newVehicleId = findUniqueVehicleId(originalVehicle.getId().toString());
        Vehicle newVehicle = new Vehicle(newVehicleId, originalVehicle.getVehicleType());

        this.vehicles.addVehicle(newVehicle);
        System.out.println("Duplicated vehicle '" + originalVehicleId + "' to new vehicle '" + newVehicleId + "'.");
        return newVehicle;
    }

    private Id<VehicleType> findUniqueVehicleTypeId(String baseId) {
        String newIdStr = baseId + "_duplicate";
        Id<VehicleType> newId = Id.createId(newIdStr, VehicleType.class);
        if (!this.vehicles.getVehicleTypes().containsKey(newId)) {
            return newId;
        }
        int i = 2;
        while (true) {
            newIdStr = baseId + "_duplicate_" + i;
            newId = Id.createId(newIdStr, VehicleType.class);
            if (!this.vehicles.getVehicleTypes().containsKey(newId)) {
                return newId;
            }
            i++;
        }
    }

    private Id<Vehicle> findUniqueVehicleId(String baseId) {
        String newIdStr = baseId + "_duplicate";
        Id<Vehicle> newId = Id.createIdForVehicle(newIdStr);
        if (!this.vehicles.getVehicles().containsKey(newId)) {
            return newId;
        }
        int i = 2;
        while (true) {
            newIdStr = baseId + "_duplicate_" + i;
            newId = Id.createIdForVehicle(newIdStr);
            if (!this.vehicles.getVehicles().containsKey(newId)) {
                return newId;
            }
            i++;
        }
    }

    /**
     * Copies the type under the new id in the same way as duplicateVehicleType, moves every
     * vehicle of the old type onto it through changeVehicleType, and then removes the old type.
     * The new type is added first, because changeVehicleType refuses types it cannot find.
     */
    public boolean renameVehicleType(Id<VehicleType> oldId, Id<VehicleType> newId) {
        if (this.vehicles.getVehicleTypes().containsKey(newId)) {
            System.err.println("Cannot rename vehicle type: new ID '" + newId + "' already exists.");
            return false;
        }
        VehicleType oldType = this.vehicles.getVehicleTypes().get(oldId);
        if (oldType == null) {
            System.err.println("Cannot rename vehicle type: old ID '" + oldId + "' not found.");
            return false;
        }

        VehicleType newType = new VehicleType(newId);
        newType.setNetworkMode(oldType.getNetworkMode());
        newType.getVehicleCapacity().setSeats(oldType.getVehicleCapacity().getNumberOfSeats());
        newType.getVehicleCapacity().setStandingRoom(oldType.getVehicleCapacity().getStandingRoom());
        newType.setLength(oldType.getVehicleLength());
        newType.setMaxVelocity(oldType.getMaxVelocity());
        MStudioVehicleUtils.setAccessTime(newType, MStudioVehicleUtils.getAccessTime(oldType));
        MStudioVehicleUtils.setEgressTime(newType, MStudioVehicleUtils.getEgressTime(oldType));
        newType.setPCE(oldType.getPCE());
        MStudioVehicleUtils.setDoorOperationMode(newType, MStudioVehicleUtils.getDoorOperationMode(oldType));
        newType.setDescription(oldType.getDescription());
        newType.setWidth(oldType.getWidth());
        newType.setFlowEfficiencyFactor(oldType.getFlowEfficiencyFactor());
        newType.getVehicleCapacity().setVolumeInCubicMeters(oldType.getVehicleCapacity().getVolumeInCubicMeters());
        newType.getVehicleCapacity().setWeightInTons(oldType.getVehicleCapacity().getWeightInTons());
        newType.getVehicleCapacity().setOther(oldType.getVehicleCapacity().getOther());

        if (oldType.getCostInformation() != null) {
            VehicleType.CostInformation cost = new VehicleType.CostInformation();
            cost.setFixedCostsPerDay(oldType.getCostInformation().getFixedCostsPerDay());
            cost.setCostsPerMeter(oldType.getCostInformation().getCostsPerMeter());
            cost.setCostsPerSecond(oldType.getCostInformation().getCostsPerSecond());
            for (Map.Entry<String, Object> entry : oldType.getCostInformation().getAttributes().getAsMap().entrySet()) {
                cost.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            newType.setCostInformation(cost);
        }

        if (oldType.getEngineInformation() != null) {
            for (Map.Entry<String, Object> entry : oldType.getEngineInformation().getAttributes().getAsMap().entrySet()) {
                newType.getEngineInformation().getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
        }

        for (Map.Entry<String, Object> entry : oldType.getAttributes().getAsMap().entrySet()) {
            newType.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }

        this.vehicles.addVehicleType(newType);

        // Iterates over a copy, because changeVehicleType removes and re-adds vehicles in the
        // container.
        for (Vehicle vehicle : new ArrayList<>(this.vehicles.getVehicles().values())) {
            if (vehicle.getVehicleType().getId().equals(oldId)) {

                changeVehicleType(vehicle.getId(), newId);
            }
        }

        this.vehicles.removeVehicleType(oldId);
        System.out.println("Renamed vehicle type from '" + oldId + "' to '" + newId + "'.");
        return true;
    }

    /**
     * Adds a new vehicle with the same type, removes the old one, and points every departure that
     * used the old id at the new one. The vehicle's attributes are not carried over.
     */
    public boolean renameVehicle(Id<Vehicle> oldId, Id<Vehicle> newId) {
        if (this.vehicles.getVehicles().containsKey(newId)) {
            System.err.println("Cannot rename vehicle: new ID '" + newId + "' already exists.");
            return false;
        }
        Vehicle oldVehicle = this.vehicles.getVehicles().get(oldId);
        if (oldVehicle == null) {
            System.err.println("Cannot rename vehicle: old ID '" + oldId + "' not found.");
            return false;
        }

        Vehicle newVehicle = new Vehicle(newId, oldVehicle.getVehicleType());
        this.vehicles.addVehicle(newVehicle);
        this.vehicles.removeVehicle(oldId);

        for (PtLine line : this.schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                for (PtDeparture departure : route.getPtDepartures().values()) {
                    if (departure.getVehicleId().equals(oldId)) {
                        departure.setVehicleId(newId);
                    }
                }
            }
        }

        System.out.println("Renamed vehicle from '" + oldId + "' to '" + newId + "'.");
        return true;
    }
}
