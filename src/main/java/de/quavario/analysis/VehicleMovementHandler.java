package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.simInfra.simulationEvents.EnteredLinkEvent;
import de.quavario.simInfra.simulationEvents.EnteredLinkEventProcessor;
import de.quavario.simInfra.simulationEvents.LeftLinkEvent;
import de.quavario.simInfra.simulationEvents.LeftLinkEventProcessor;
import de.quavario.simInfra.simulationEvents.PositionEvent;
import de.quavario.simInfra.simulationEvents.PositionEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleEntersTrafficEvent;
import de.quavario.simInfra.simulationEvents.VehicleEntersTrafficEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleLeavesTrafficEvent;
import de.quavario.simInfra.simulationEvents.VehicleLeavesTrafficEventProcessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class VehicleMovementHandler implements EnteredLinkEventProcessor, LeftLinkEventProcessor, VehicleLeavesTrafficEventProcessor, VehicleEntersTrafficEventProcessor, PositionEventProcessor, Serializable {

    private static final long serialVersionUID = 1L;

    public record RenderableVehicle(Id<Vehicle> id, String type, String mode, double x, double y, double angle, Id<Link> linkId) implements Serializable {}
    public record VehicleLinkInfo(Id<Link> linkId, double enterTime, double leaveTime) implements Serializable {}
    private record VehicleSpan(Id<Vehicle> vehicleId, double enterTime, double leaveTime, VehicleLinkInfo info) implements Serializable {}

    private final Map<Id<Link>, List<VehicleSpan>> linkOccupancyIndex = new HashMap<>();
    private final Map<Integer, Set<Id<Link>>> activeLinksPerTimeSlot = new HashMap<>();
    // Granularity of the spatial/temporal occupancy index (simulation seconds).
    private static final int TIME_SLOT_SIZE = 60;

    // Per-caller query state that lets position lookups advance with monotonic time.
    // Callers pass either the shared cursor or their own one for concurrent queries.
    public static final class PositionCursor {
        private final Map<Id<Link>, Integer> linkCursors = new HashMap<>();
        private double lastQueryTime = -1;
        private Object indexToken;
    }

    private transient Object indexToken = new Object(); // Per-instance: detects a rebuilt index (see finishProcessing)
    private transient PositionCursor sharedCursor = new PositionCursor();

    // Cache for vehicle movement history to speed up lookups.
    private transient Map<Id<Vehicle>, Integer> movementCursors = new java.util.concurrent.ConcurrentHashMap<>();

    // Comparators for binary search
    private static final Comparator<VehicleSpan> SPAN_ENTER_TIME_COMPARATOR = Comparator.comparingDouble(VehicleSpan::enterTime);
    private static final Comparator<VehicleLinkInfo> ENTER_TIME_COMPARATOR = Comparator.comparingDouble(VehicleLinkInfo::enterTime);

    // The core storage for trajectory data and simulation metadata.
    private final Map<Id<Vehicle>, List<VehicleLinkInfo>> vehicleMovements = new HashMap<>();
    private final Map<Id<Vehicle>, VehicleLinkInfo> inProgressMoves = new HashMap<>();
    private final Map<Id<Vehicle>, String> vehicleModes = new HashMap<>();
    private double maxTime = Double.MIN_VALUE;
    private double minTime = Double.MAX_VALUE;
    private transient Vehicles vehicles;
    private final Map<String, Set<String>> knownAttributeValues = new HashMap<>();

    // Fallback effective cell size (m) for a network that does not declare a usable one.
    static final double DEFAULT_EFFECTIVE_CELL_SIZE = 7.5;

    /**
     * How moving vehicles are placed along the links of the map.
     */
    public enum LinkPlacement {
        LINEAR("Linear"),
        QUEUE("Queue"),
        /** Reconstructed from the simulation's own PositionEvents (see hasPositionData()). */
        SIMULATION("Simulation positions");

        private final String label;
        LinkPlacement(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    private LinkPlacement linkPlacement = LinkPlacement.LINEAR;

    // Transient accelerator for spatial queries: for each link, the running maximum of the
    // leave times in the start-time-sorted span list (see spansOnLinkAt). Rebuilt lazily,
    // cleared whenever the occupancy index changes.
    private transient Map<Id<Link>, double[]> prefixMaxLeave = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Memory-packed position track of one vehicle (parallel arrays, time ascending): for each
     * recorded PositionEvent only the time, the link and the position FRACTION on that link.
     */
    static final class PositionTrack implements Serializable {
        private static final long serialVersionUID = 1L;
        double[] times = new double[16];
        float[] fractions = new float[16];
        Id<Link>[] links = new Id[16];
        int size;

        void add(double time, Id<Link> link, float fraction) {
            if (size == times.length) {
                // Capacity doubles, so adding n samples costs amortised O(1) each.
                int n = size * 2;
                times = Arrays.copyOf(times, n);
                fractions = Arrays.copyOf(fractions, n);
                links = Arrays.copyOf(links, n);
            }
            times[size] = time;
            links[size] = link;
            fractions[size] = fraction;
            size++;
        }

        void trim() {
            times = Arrays.copyOf(times, size);
            fractions = Arrays.copyOf(fractions, size);
            links = Arrays.copyOf(links, size);
        }

        /** Index of the last position at or before {@code time}, or -1. */
        int floorIndex(double time) {
            int lo = 0;
            int hi = size - 1;
            int found = -1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (times[mid] <= time) {
                    found = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            return found;
        }
    }

    // Simulation position tracks. Fractions are network bound - a PositionEvent is only
    // consumed while the vehicle is on the SAME link, so stale events are dropped at record time.
    private Map<Id<Vehicle>, PositionTrack> positionTracks = new HashMap<>();
    private transient Network processingNetwork; // Only set during loading/finishProcessing

    /**
     * Creates the movement handler. The Network is only kept until finishProcessing().
     *
     * @param network  The simulation network.
     * @param vehicles The vehicle definitions.
     */
    public VehicleMovementHandler(Network network, Vehicles vehicles) {
        this.vehicles = vehicles;
        this.processingNetwork = network;
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The transient caches are rebuilt empty after deserialization. A new token makes old
        // cursors reset.
        this.indexToken = new Object();
        this.sharedCursor = new PositionCursor();
        this.movementCursors = new java.util.concurrent.ConcurrentHashMap<>();
        this.prefixMaxLeave = new java.util.concurrent.ConcurrentHashMap<>();
    }

    /** How moving vehicles are placed along the links. */
    public LinkPlacement getLinkPlacement() {
        // Deserialized data may lack a placement value; LINEAR is the default then.
        return linkPlacement != null ? linkPlacement : LinkPlacement.LINEAR;
    }

    public void setLinkPlacement(LinkPlacement placement) {
        this.linkPlacement = placement != null ? placement : LinkPlacement.LINEAR;
    }

    /** True if simulation position events were recorded. */
    public boolean hasPositionData() {
        return positionTracks != null && !positionTracks.isEmpty();
    }

    /**
     * 2D point-to-link projection: the position is valid while the vehicle's CURRENT link
     * matches the event link (guards stale events).
     */
    @Override
    public void process(PositionEvent event) {
        // After finishProcessing() the network is released, so later position events are ignored.
        if (processingNetwork == null) return;
        VehicleLinkInfo current = inProgressMoves.get(event.getVehicleId());
        // Only events for the link the vehicle is on now are recorded. That keeps every stored
        // fraction tied to the right passage.
        if (current == null || !current.linkId().equals(event.getLinkId())) return;
        Link link = processingNetwork.getLinks().get(event.getLinkId());
        if (link == null) return;

        double fx = link.getFromNode().getCoord().getX();
        double fy = link.getFromNode().getCoord().getY();
        double dx = link.getToNode().getCoord().getX() - fx;
        double dy = link.getToNode().getCoord().getY() - fy;
        double len2 = dx * dx + dy * dy;
        // Also rejects NaN coordinates. Events on a zero-length link are not recorded at all.
        if (!(len2 > 1e-12)) return; // Degenerate link - the interpolation path handles it

        // Scalar projection onto the link vector, clamped to [0, 1]. From (0,0) to (10,0), a point
        // (4,3) gives 0.4.
        double fraction = ((event.getX() - fx) * dx + (event.getY() - fy) * dy) / len2;
        fraction = Math.max(0.0, Math.min(1.0, fraction));

        if (positionTracks == null) positionTracks = new HashMap<>();
        positionTracks.computeIfAbsent(event.getVehicleId(), k -> new PositionTrack())
                .add(event.getTime(), event.getLinkId(), (float) fraction);
    }

    /**
     * Simulation position fraction of one link passage at {@code time}, interpolated
     * between the recorded positions of the vehicle on THIS link; before the first one it
     * starts at 0 at the enter time, after the last one it runs towards 1 at the leave time
     * (or stays put when the vehicle never left). NaN when no recorded position on the link
     * is next to the query time.
     */
    double simulationFraction(Id<Vehicle> vehicleId, VehicleLinkInfo passage, double time) {
        if (positionTracks == null) return Double.NaN;
        PositionTrack track = positionTracks.get(vehicleId);
        if (track == null || track.size == 0) return Double.NaN;

        int floor = track.floorIndex(time);
        // The lower sample counts only if it lies in this passage: on the same link and at or
        // after this enter time. Samples from an earlier visit to the same link are ignored.
        boolean hasLower = floor >= 0 && track.times[floor] >= passage.enterTime()
                && track.links[floor].equals(passage.linkId());
        if (hasLower && track.times[floor] == time) return track.fractions[floor];

        int next = floor + 1;
        // The upper sample is the very next one in the track, so it counts only if it is still on
        // this link before the leave time.
        boolean hasUpper = next < track.size && track.times[next] <= passage.leaveTime()
                && track.links[next].equals(passage.linkId());
        if (!hasLower && !hasUpper) return Double.NaN;
        // Interpolation range: [enter, upper] before the first event, [lower, upper] in
        // between, [lower, leave] after the last one.
        double t0 = hasLower ? track.times[floor] : passage.enterTime();
        double f0 = hasLower ? track.fractions[floor] : 0.0;
        double t1;
        double f1;
        if (hasUpper) {
            t1 = track.times[next];
            f1 = track.fractions[next];
        } else if (passage.leaveTime() == Double.POSITIVE_INFINITY) {
            return f0;
        } else {
            t1 = passage.leaveTime();
            f1 = 1.0;
        }
        // Samples that are nearly simultaneous would divide by about zero; the later fraction is
        // used instead.
        if (!(t1 - t0 > 1e-9)) return f1;
        double share = Math.max(0.0, Math.min(1.0, (time - t0) / (t1 - t0)));
        return f0 + share * (f1 - f0);
    }

    // Single source of truth for "what do we place by": SIMULATION degrades to QUEUE when
    // the run recorded no positions.
    private LinkPlacement effectivePlacement() {
        LinkPlacement placement = getLinkPlacement();
        // Both the map view and the single-vehicle query go through this mapping.
        return placement == LinkPlacement.SIMULATION && !hasPositionData()
                ? LinkPlacement.QUEUE : placement;
    }

    public void setVehicles(Vehicles vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public void process(EnteredLinkEvent event) {
        maxTime = Math.max(maxTime, event.getTime());
        minTime = Math.min(minTime, event.getTime());
        // A new link entry without a LeftLinkEvent closes the previous passage at this entry time.
        VehicleLinkInfo previousMove = inProgressMoves.remove(event.getVehicleId());
        if (previousMove != null) {
            addCompletedMovement(event.getVehicleId(), new VehicleLinkInfo(previousMove.linkId(), previousMove.enterTime(), event.getTime()));
        }
        // leaveTime -1 marks a passage still in progress. It is replaced when the passage closes
        // or, at the end, with POSITIVE_INFINITY.
        inProgressMoves.put(event.getVehicleId(), new VehicleLinkInfo(event.getLinkId(), event.getTime(), -1));
    }

    @Override
    public void process(LeftLinkEvent event) {
        maxTime = Math.max(maxTime, event.getTime());
        VehicleLinkInfo inProgress = inProgressMoves.remove(event.getVehicleId());
        // A left event for a link other than the open passage drops that passage without recording
        // it; the in-progress entry is removed either way.
        if (inProgress != null && inProgress.linkId().equals(event.getLinkId())) {
            addCompletedMovement(event.getVehicleId(), new VehicleLinkInfo(inProgress.linkId(), inProgress.enterTime(), event.getTime()));
        }
    }

    @Override
    public void process(VehicleLeavesTrafficEvent event) {
        maxTime = Math.max(maxTime, event.getTime());
        VehicleLinkInfo inProgress = inProgressMoves.remove(event.getVehicleId());
        if (inProgress != null && inProgress.linkId().equals(event.getLinkId())) {
            addCompletedMovement(event.getVehicleId(), new VehicleLinkInfo(inProgress.linkId(), inProgress.enterTime(), event.getTime()));
        }
    }

    private void addCompletedMovement(Id<Vehicle> vehicleId, VehicleLinkInfo info) {
        if (info == null) return;
        vehicleMovements.computeIfAbsent(vehicleId, k -> new ArrayList<>()).add(info);
    }

    public List<VehicleLinkInfo> getMovementHistory(Id<Vehicle> vehicleId) {
        return vehicleMovements.get(vehicleId);
    }

    public void finishProcessing() {
        System.out.println("Finish processing vehicle movements...");
        // Finalize any vehicles that were on a link at the end of the simulation
        for (Map.Entry<Id<Vehicle>, VehicleLinkInfo> entry : inProgressMoves.entrySet()) {
            // Vehicles still on a link when the stream ends get an open-ended passage (leaveTime
            // infinity).
            addCompletedMovement(entry.getKey(), new VehicleLinkInfo(entry.getValue().linkId(), entry.getValue().enterTime(), Double.POSITIVE_INFINITY));
        }
        inProgressMoves.clear();
        System.out.println("Trimming movement lists...");
        // The cast relies on every list having been made by addCompletedMovement as an ArrayList.
        vehicleMovements.values().forEach(list -> ((ArrayList<VehicleLinkInfo>) list).trimToSize());

        // Pack the position tracks to their final size
        if (positionTracks != null) {
            positionTracks.values().forEach(PositionTrack::trim);
        }

        // Network no longer needed - position tracks store link fractions
        processingNetwork = null;

        System.out.println("Building indexes (Spatial & Temporal)...");
        // Build the link occupancy index and the new time-slot index
        linkOccupancyIndex.clear();
        activeLinksPerTimeSlot.clear();
        for (Map.Entry<Id<Vehicle>, List<VehicleLinkInfo>> entry : vehicleMovements.entrySet()) {
            Id<Vehicle> vehicleId = entry.getKey();
            for (VehicleLinkInfo info : entry.getValue()) {
                linkOccupancyIndex.computeIfAbsent(info.linkId(), k -> new ArrayList<>())
                        .add(new VehicleSpan(vehicleId, info.enterTime(), info.leaveTime(), info));

                // Calculate which time slots this vehicle segment occupies
                double end = (info.leaveTime() == Double.POSITIVE_INFINITY) ? maxTime : info.leaveTime();
                // Slot index is seconds / 60, so a passage from 59 s to 121 s covers slots 0, 1
                // and 2.
                int startSlot = (int) (info.enterTime() / TIME_SLOT_SIZE);
                int endSlot = (int) (end / TIME_SLOT_SIZE);
                for (int slot = startSlot; slot <= endSlot; slot++) {
                    activeLinksPerTimeSlot.computeIfAbsent(slot, k -> new HashSet<>()).add(info.linkId());
                }
            }
        }
        System.out.println("Sorting link index...");
        // Sort the lists by entry time for binary search and trim the lists
        linkOccupancyIndex.values().parallelStream().forEach(spans -> {
            Collections.sort(spans, SPAN_ENTER_TIME_COMPARATOR);
            ((ArrayList<VehicleSpan>) spans).trimToSize();
        });

        // The index is (re)built: release cursors into the previous one
        indexToken = new Object();
        movementCursors.clear();
        prefixMaxLeave.clear();
        System.out.println("Indexes built.");

        // Populate the list of known types and modes for the UI filters
        System.out.println("Registering attributes for UI...");
        knownAttributeValues.put("type", new TreeSet<>());
        knownAttributeValues.put("mode", new TreeSet<>());
        knownAttributeValues.put("speed", new TreeSet<>());
        knownAttributeValues.put("speed_diff_abs", new TreeSet<>());
        knownAttributeValues.put("speed_diff_rel", new TreeSet<>());
        for (Id<Vehicle> vehicleId : vehicleMovements.keySet()) {
            if (vehicles != null && vehicles.getVehicles() != null) {
                Vehicle vehicle = vehicles.getVehicles().get(vehicleId);
                if (vehicle != null && vehicle.getVehicleType() != null) {
                    knownAttributeValues.get("type").add(vehicle.getVehicleType().getId().toString());
                }
            }
            String mode = vehicleModes.get(vehicleId);
            if (mode != null) {
                knownAttributeValues.get("mode").add(mode);
            }
        }
        System.out.println("Processing finished.");
    }

    public List<RenderableVehicle> getVisibleVehiclePositionsAtTime(double time, Network network, Set<Id<Link>> visibleLinkIds) {
        return getVisibleVehiclePositionsAtTime(time, network, visibleLinkIds, sharedCursor);
    }

    /**
     * @param cursor the caller's own query state (see {@link PositionCursor}); pass a
     *               fresh one on worker threads, the shared one from interactive code.
     */
    public List<RenderableVehicle> getVisibleVehiclePositionsAtTime(double time, Network network, Set<Id<Link>> visibleLinkIds, PositionCursor cursor) {
        List<RenderableVehicle> positions = new ArrayList<>();
        if (network == null || visibleLinkIds == null || visibleLinkIds.isEmpty()) {
            return positions;
        }
        // The cursor is not thread safe: callers sharing one are serialized here.
        synchronized (cursor) {
        // Per-Cursor cache for link start indices.
        Map<Id<Link>, Integer> linkCursors = cursor.linkCursors;
        // Reset caches if the time has jumped backwards or the index was rebuilt
        if (time < cursor.lastQueryTime || cursor.indexToken != indexToken) {
            linkCursors.clear();
            cursor.indexToken = indexToken;
        }
        cursor.lastQueryTime = time;



        // Calculate current time slot
        final int currentSlot = (int) (time / TIME_SLOT_SIZE);
        // Open-ended passages appear in this slot index only up to the slot of maxTime.
        final Set<Id<Link>> activeLinksNow = activeLinksPerTimeSlot.get(currentSlot);

        if (activeLinksNow == null || activeLinksNow.isEmpty()) {
            return positions; // Early exit: No traffic in this time slot
        }
        final LinkPlacement placement = effectivePlacement();
        final boolean queue = placement != LinkPlacement.LINEAR;
        final boolean simulation = placement == LinkPlacement.SIMULATION;
        // Iterate over intersection: Active Traffic && Visible Links
        for (Id<Link> linkId : activeLinksNow) {
            if (!visibleLinkIds.contains(linkId)) {
                continue; // Skip links outside view (LOD)
            }
            List<VehicleSpan> trafficOnLink = linkOccupancyIndex.get(linkId);
            if (trafficOnLink == null || trafficOnLink.isEmpty()) {
                continue;
            }
            // get start index from cache
            int oldStartIndex = linkCursors.getOrDefault(linkId, 0);
            int startIndex = oldStartIndex;
            // Safety check
            if (startIndex >= trafficOnLink.size()) startIndex = trafficOnLink.size() - 1;
            if (startIndex < 0) startIndex = 0;
            // skip vehicles that have finished (time > leaveTime)
            while (startIndex < trafficOnLink.size() && trafficOnLink.get(startIndex).leaveTime() < time) {
                startIndex++;
            }
            // There may be overlapping vehicles - find first vehicle that is actually active right now
            while (startIndex > 0) {
                boolean isOutOfBounds = startIndex >= trafficOnLink.size();
                // If the index is out of bounds or the current vehicle has not entered yet,
                // step back by one.
                if (isOutOfBounds || trafficOnLink.get(startIndex).enterTime() > time) {
                    startIndex--;
                } else {
                    // We have found an active vehicle, stop.
                    break;
                }
            }

            // Keep the start cursor, so the next query knows where the first active vehicle is.
            if (startIndex != oldStartIndex) {
                linkCursors.put(linkId, startIndex);
            }

            // Queue placement needs the whole cell level before any position is computed.
            if (startIndex < trafficOnLink.size() && !(trafficOnLink.get(startIndex).enterTime() > time)) {

                if (queue) {
                    List<VehicleSpan> onLink = new ArrayList<>();
                    for (int i = startIndex; i < trafficOnLink.size(); i++) {
                        VehicleSpan span = trafficOnLink.get(i);
                        if (span.enterTime() > time) break;
                        // Spans after startIndex that already left are still in the list, so each
                        // one is filtered here.
                        if (span.leaveTime() >= time) onLink.add(span);
                    }
                    addQueuePositions(onLink, linkId, time, network, positions, simulation);
                } else {

                for (int i = startIndex; i < trafficOnLink.size(); i++) {
                    VehicleSpan item = trafficOnLink.get(i);
                    if (item.enterTime() > time) {
                        break;
                    }
                    if (item.leaveTime() >= time) {
                        RenderableVehicle rv = calculateRenderable(item.vehicleId, item.info, time, network);
                        if (rv != null) {
                            positions.add(rv);
                        }
                    }
                }
                }
            }
        }
        return positions;
        }
    }

    // Places all vehicles that are on this link at the given time in a cell level:
    // the front vehicle sits where it is driven to (or where the simulation recorded
    // the vehicle, for SIMULATION placement), every vehicle behind is pushed back by
    // enough cell space for its own vehicle type ('cellSize' per unit of PCE, shared
    // over the link's lanes; a missing or non-positive PCE counts as 1), capped at the
    // link start.
    private void addQueuePositions(List<VehicleSpan> onLink, Id<Link> linkId, double time,
            Network network, List<RenderableVehicle> out, boolean simulation) {
        if (onLink.isEmpty()) return;
        Link link = network.getLinks().get(linkId);
        if (link == null) return;
        // Simulation placement wins per vehicle (position stream); vehicles without
        // recorded positions on this link fall back to the queue rules.
        double[] fixed = null;
        if (simulation) {
            fixed = new double[onLink.size()];
            for (int i = 0; i < fixed.length; i++) {
                VehicleSpan span = onLink.get(i);
                fixed[i] = simulationFraction(span.vehicleId(), span.info(), time);
            }
        }
        double[] fractions = queueFractions(onLink, link, time, network, fixed);
        for (int i = 0; i < onLink.size(); i++) {
            VehicleSpan span = onLink.get(i);
            // A NaN fixed fraction means no recorded position is close enough, so the queue
            // fraction is used. A NaN from both sources falls through to linear interpolation in
            // calculateRenderable.
            double fraction = fixed != null && !Double.isNaN(fixed[i]) ? fixed[i]
                    : (fractions != null ? fractions[i] : Double.NaN);
            RenderableVehicle rv = calculateRenderable(span.vehicleId(), span.info(), time, network, fraction);
            if (rv != null) out.add(rv);
        }
    }

    /**
     * Queue fractions (0 = link start, 1 = link end) of all {@code onLink} vehicles at
     * {@code time}, or null for a link without length. Vehicles with a {@code fixed}
     * fraction keep it and still hold room for the vehicles behind them.
     * This is the QUEUE placement rule of the map view.
     */
    double[] queueFractions(List<VehicleSpan> onLink, Link link, double time, Network network) {
        return queueFractions(onLink, link, time, network, null);
    }

    double[] queueFractions(List<VehicleSpan> onLink, Link link, double time, Network network, double[] fixed) {
        double length = link.getLengthMeters();
        // Zero, negative and NaN lengths all fail this test, so callers get null and fall back to
        // linear placement.
        if (!(length > 1e-9)) return null;
        int n = onLink.size();
        // Each unit of PCE needs one effective cell size of room; lanes share the space.
        double cellSize = network.getEffectiveCellSize();
        // No (or degenerate) cell size from the network - fall back to the default.
        if (!(cellSize > 0)) cellSize = DEFAULT_EFFECTIVE_CELL_SIZE;
        double lanes = Math.max(1, link.getNumberOfLanes());

        // Front-to-back: earliest leaveTime first, earlier enterTime as the tie-breaker.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Order is front to back, so each vehicle is placed after every vehicle that can block it.
        Arrays.sort(order, Comparator.comparingDouble((Integer i) -> onLink.get(i).leaveTime())
                .thenComparingDouble(i -> onLink.get(i).enterTime()));

        double[] distance = new double[n];
        for (int k = 0; k < n; k++) {
            int i = order[k];
            VehicleSpan v = onLink.get(i);
            // Only vehicles with no fixed fraction are placed by the free-speed and queue rules.
            if (fixed == null || Double.isNaN(fixed[i])) {
                VehicleType type = vehicleTypeOf(v.vehicleId());
                // Free-speed traversal time, capped by the actual time on the link.
                double speed = link.getFreespeed();
                if (type != null && type.getMaxVelocity() != null && type.getMaxVelocity() > 0) {
                    speed = speed > 0 ? Math.min(speed, type.getMaxVelocity()) : type.getMaxVelocity();
                }
                // Without a positive speed the drive never ends, so the vehicle is placed by its
                // time on the link alone.
                double driveDuration = speed > 0 ? length / speed : Double.POSITIVE_INFINITY;
                double onLinkDuration = v.leaveTime() - v.enterTime();
                // A vehicle that left sooner than free speed allows finishes its drive at its real
                // leave time. A vehicle that stayed longer reaches its end of queue earlier and
                // waits there.
                if (onLinkDuration < driveDuration) driveDuration = onLinkDuration;

                // A zero-length drive puts the vehicle at the link end at once.
                double d = driveDuration > 1e-9
                        ? length * Math.max(0, Math.min(1.0, (time - v.enterTime()) / driveDuration))
                        : length;
                // The nearest vehicle ahead in the order that entered no later bounds the
                // position: stay behind it by this vehicle's reserved room.
                for (int j = k - 1; j >= 0; j--) {
                    VehicleSpan ahead = onLink.get(order[j]);
                    // Only a vehicle that entered no later than this one can block it; a later
                    // entrant earlier in the front-to-back order overtook it and is skipped.
                    if (ahead.enterTime() <= v.enterTime()) {
                        double pce = type != null && type.getPCE() != null && type.getPCE() > 0
                                ? type.getPCE() : 1.0;
                        // Each vehicle behind keeps cellSize * PCE / lanes metres of room. With
                        // the default 7.5 m, a PCE of 2 and 2 lanes, that is 7.5 m behind the
                        // distance of the vehicle ahead.
                        d = Math.min(d, distance[order[j]] - cellSize * pce / lanes);
                        break;
                    }
                }
                // The room for vehicles behind can push d below zero when the link is full; the
                // position is capped at the link start.
                distance[i] = Math.max(0, d);
            } else {
                // A recorded simulation position is kept as is, and it still bounds the vehicles
                // behind it in the loop above.
                distance[i] = length * fixed[i];
            }
        }
        double[] fractions = new double[n];
        for (int i = 0; i < n; i++) fractions[i] = distance[i] / length;
        return fractions;
    }

    private VehicleType vehicleTypeOf(Id<Vehicle> vehicleId) {
        if (vehicles == null || vehicles.getVehicles() == null) return null;
        Vehicle vehicle = vehicles.getVehicles().get(vehicleId);
        return vehicle != null ? vehicle.getVehicleType() : null;
    }

    /**
     * All vehicle passages of a link at a time, ordered by enterTime. The link span list
     * is sorted by enterTime, so a binary search finds the last span that started by
     * {@code time}; the running leaveTime maximum then bounds how far back spans can
     * still be on the link.
     */
    private List<VehicleSpan> spansOnLinkAt(Id<Link> linkId, double time) {
        List<VehicleSpan> spans = linkOccupancyIndex.get(linkId);
        if (spans == null || spans.isEmpty()) return Collections.emptyList();
        // The prefix array matches the sorted span list only until the next rebuild;
        // finishProcessing() and reset() clear it.
        double[] runningMax = prefixMaxLeave.computeIfAbsent(linkId, id -> {
            double[] max = new double[spans.size()];
            double m = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < max.length; i++) {
                m = Math.max(m, spans.get(i).leaveTime());
                max[i] = m;
            }
            return max;
        });
        // Last span with enterTime <= time
        int lo = 0;
        int hi = spans.size() - 1;
        int last = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (spans.get(mid).enterTime() <= time) {
                last = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        List<VehicleSpan> onLink = new ArrayList<>();
        // Walk back to the first span that can still be on the link (runningMax before
        // that point stays below 'time': nothing further back qualifies)
        for (int i = last; i >= 0 && runningMax[i] >= time; i--) {
            if (spans.get(i).leaveTime() >= time) {
                onLink.add(spans.get(i));
            }
        }
        // Spans were gathered walking backwards; reversing restores enterTime order.
        Collections.reverse(onLink);
        return onLink;
    }

    // Plain linear position along the link.
    private RenderableVehicle calculateRenderable(Id<Vehicle> vehicleId, VehicleLinkInfo activeSegment, double time, Network network) {
        return calculateRenderable(vehicleId, activeSegment, time, network, Double.NaN);
    }

    private RenderableVehicle calculateRenderable(Id<Vehicle> vehicleId, VehicleLinkInfo activeSegment, double time, Network network, double placedFraction) {
        Link link = network.getLinks().get(activeSegment.linkId());
        if (link == null) {
            return null;
        }
        double x0 = link.getFromNode().getCoord().getX();
        double y0 = link.getFromNode().getCoord().getY();
        double x1 = link.getToNode().getCoord().getX();
        double y1 = link.getToNode().getCoord().getY();

        // Robust bearing: If link is degenerate (loop/0-length), use next link
        double angle = 0.0;
        double dx = x1 - x0;
        double dy = y1 - y0;

        if (Math.abs(dx) < 1e-9 && Math.abs(dy) < 1e-9) {
            // Link is degenerate, try to use previous or next link
            List<VehicleLinkInfo> history = vehicleMovements.get(vehicleId);
            if (history != null && !history.isEmpty()) {
                // The binary search matches by enterTime; currentIndex is negative when no passage
                // has this exact enter time.
                int currentIndex = Collections.binarySearch(history, activeSegment, ENTER_TIME_COMPARATOR);
                if (currentIndex >= 0 && currentIndex < history.size() - 1) {
                    // Use next link
                    Id<Link> nextLinkId = history.get(currentIndex + 1).linkId();
                    Link nextLink = network.getLinks().get(nextLinkId);
                    if (nextLink != null) {
                        double nextDx = nextLink.getToNode().getCoord().getX() - nextLink.getFromNode().getCoord().getX();
                        double nextDy = nextLink.getToNode().getCoord().getY() - nextLink.getFromNode().getCoord().getY();
                        angle = Math.atan2(nextDy, nextDx);
                    }
                } else if (currentIndex > 0) {
                    // Use previous link
                    Id<Link> prevLinkId = history.get(currentIndex - 1).linkId();
                    Link prevLink = network.getLinks().get(prevLinkId);
                    if (prevLink != null) {
                        double prevDx = prevLink.getToNode().getCoord().getX() - prevLink.getFromNode().getCoord().getX();
                        double prevDy = prevLink.getToNode().getCoord().getY() - prevLink.getFromNode().getCoord().getY();
                        angle = Math.atan2(prevDy, prevDx);
                    }
                } else {
                    // Use the first outgoing link other than this one
                    if (!link.getToNode().getOutgoingLinks().isEmpty()) {
                        for (Link nextLink : link.getToNode().getOutgoingLinks().values()) {
                            if (!nextLink.getId().equals(link.getId())) {
                                double nextDx = nextLink.getToNode().getCoord().getX() - nextLink.getFromNode().getCoord().getX();
                                double nextDy = nextLink.getToNode().getCoord().getY() - nextLink.getFromNode().getCoord().getY();
                                angle = Math.atan2(nextDy, nextDx);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            angle = Math.atan2(dy, dx);
        }

        double enterTime = activeSegment.enterTime();
        double leaveTime = activeSegment.leaveTime();
        double duration = leaveTime - enterTime;

        double currentX;
        double currentY;

        // A given fraction wins over time interpolation; it is clamped to [0, 1].
        if (!Double.isNaN(placedFraction)) {
            // Placed fraction replaces the drive interpolation
            double f = Math.max(0, Math.min(1.0, placedFraction));
            currentX = x0 + f * (x1 - x0);
            currentY = y0 + f * (y1 - y0);
        } else if (duration > 1e-9 && leaveTime != Double.POSITIVE_INFINITY) {
            double f = Math.max(0, Math.min(1.0, (time - enterTime) / duration));
            currentX = x0 + f * (x1 - x0);
            currentY = y0 + f * (y1 - y0);
        } else {
            // Static vehicle (wait) or still in traffic at end (end at node)
            currentX = x1;
            currentY = y1;
        }

        String vehicleType = "unknown";
        if (vehicles != null && vehicles.getVehicles() != null) {
            Vehicle vehicle = vehicles.getVehicles().get(vehicleId);
            if (vehicle != null && vehicle.getVehicleType() != null) {
                vehicleType = vehicle.getVehicleType().getId().toString();
            }
        }
        String vehicleMode = vehicleModes.getOrDefault(vehicleId, "n/a");
        return new RenderableVehicle(vehicleId, vehicleType, vehicleMode, currentX, currentY, angle, activeSegment.linkId());
    }

    public List<RenderableVehicle> getVehiclePositionsAtTime(double time, Network network) {
        return getVehiclePositionsAtTime(time, network, sharedCursor);
    }

    public List<RenderableVehicle> getVehiclePositionsAtTime(double time, Network network, PositionCursor cursor) {
        final int currentSlot = (int) (time / TIME_SLOT_SIZE);
        final Set<Id<Link>> activeLinksNow = activeLinksPerTimeSlot.get(currentSlot);
        // The active links of this slot act as the visible set, so every link with traffic in the
        // slot is queried.
        if (activeLinksNow == null) return Collections.emptyList();
        // Delegate to the time-slot based query
        return getVisibleVehiclePositionsAtTime(time, network, activeLinksNow, cursor);
    }

    public VehicleLinkInfo getVehicleStateAtTime(Id<Vehicle> vehicleId, double time) {
        List<VehicleLinkInfo> history = vehicleMovements.get(vehicleId);
        if (history == null) return null;
        return findSegmentForTime(vehicleId, history, time);
    }

    /**
     * API for external consumers: Finds the segment and returns its renderable state.
     * Queue placements give queried vehicles their spatial index position, like the map.
     */
    public RenderableVehicle getVehicleRenderableStateAtTime(Id<Vehicle> vehicleId, double time, Network network) {
        VehicleLinkInfo activeSegment = getVehicleStateAtTime(vehicleId, time);
        if (activeSegment == null) return null;
        LinkPlacement placement = effectivePlacement();
        if (placement == LinkPlacement.SIMULATION) {
            // Exact recorded position - else: queue layout
            double fraction = simulationFraction(vehicleId, activeSegment, time);
            if (!Double.isNaN(fraction)) {
                return calculateRenderable(vehicleId, activeSegment, time, network, fraction);
            }
        }
        if (placement != LinkPlacement.LINEAR && network != null) {
            Link link = network.getLinks().get(activeSegment.linkId());
            List<VehicleSpan> onLink = spansOnLinkAt(activeSegment.linkId(), time);
            if (link != null && !onLink.isEmpty()) {
                double[] fixed = null;
                if (placement == LinkPlacement.SIMULATION) {
                    fixed = new double[onLink.size()];
                    for (int i = 0; i < fixed.length; i++) {
                        VehicleSpan span = onLink.get(i);
                        fixed[i] = simulationFraction(span.vehicleId(), span.info(), time);
                    }
                }
                double[] fractions = queueFractions(onLink, link, time, network, fixed);
                for (int i = 0; fractions != null && i < onLink.size(); i++) {
                    // Matched by identity: the span holds the same VehicleLinkInfo object as the
                    // history list.
                    if (onLink.get(i).info() == activeSegment) {
                        return calculateRenderable(vehicleId, activeSegment, time, network, fractions[i]);
                    }
                }
            }
        }
        return calculateRenderable(vehicleId, activeSegment, time, network);
    }

    private VehicleLinkInfo findSegmentForTime(Id<Vehicle> vehicleId, List<VehicleLinkInfo> history, double time) {
        if (history == null || history.isEmpty()) return null;

        // Optimization 1: check if the current segment is the same
        int startIndex = movementCursors.getOrDefault(vehicleId, 0);
        // A cursor past the end of the list comes from an older history; the scan starts again
        // from index 0.
        if (startIndex >= history.size()) startIndex = 0;

        // Check a few in order (linear search to gain time)
        for (int i = startIndex; i < history.size(); i++) {
            VehicleLinkInfo info = history.get(i);
            if (time >= info.enterTime() && time <= info.leaveTime()) {
                movementCursors.put(vehicleId, i);
                return info;
            }
            if (time < info.enterTime()) break; // Already too early, won't get any earlier
            // The linear scan gives up after about 50 steps and the binary search below takes
            // over.
            if (i - startIndex > 50) break;
        }
        // Optimization 2: binary search for the tail/jumps
        int index = Collections.binarySearch(history, new VehicleLinkInfo(null, time, 0), ENTER_TIME_COMPARATOR);
        // With no exact match this gives the last passage that started before 'time', or -1 when
        // 'time' is before the first one.
        int candidateIndex = index >= 0 ? index : -index - 2;
        if (candidateIndex < 0) {
            movementCursors.put(vehicleId, 0);
            return null;
        }
        for (int i = candidateIndex; i < history.size(); i++) {
            VehicleLinkInfo candidate = history.get(i);
            // Passages with the same enterTime, such as zero-length ones, are scanned forward
            // until one contains 'time'.
            if (candidate.enterTime() > time) break;
            if (time >= candidate.enterTime() && time <= candidate.leaveTime()) {
                movementCursors.put(vehicleId, i);
                return candidate;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        vehicleMovements.clear();
        inProgressMoves.clear();
        // Double.MIN_VALUE is the smallest positive double, not the lowest one, so this start
        // value stays above any negative event time.
        maxTime = Double.MIN_VALUE;
        minTime = Double.MAX_VALUE;
        knownAttributeValues.clear();
        vehicleModes.clear();
        linkOccupancyIndex.clear();
        movementCursors.clear();
        prefixMaxLeave.clear();
        if (positionTracks != null) positionTracks.clear();
        activeLinksPerTimeSlot.clear();
        indexToken = new Object();
    }

    public String getModeForVehicle(Id<Vehicle> vehicleId) {
        return vehicleModes.get(vehicleId);
    }

    public boolean isVehicleTracked(Id<Vehicle> vehicleId) {
        return vehicleMovements.containsKey(vehicleId);
    }

    public double getMaxTime() {
        return maxTime;
    }
    public double getMinTime() {
        return minTime;
    }

    public Set<String> getKnownVehicleAttributeNames() {
        return knownAttributeValues.keySet();
    }

    public Set<String> getKnownVehicleAttributeValues(String attributeName) {
        return knownAttributeValues.getOrDefault(attributeName, Collections.emptySet());
    }

    @Override
    public void process(VehicleEntersTrafficEvent event) {
        vehicleModes.put(event.getVehicleId(), event.getNetworkMode());
    }
}
