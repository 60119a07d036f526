package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.ActEndEvent;
import de.quavario.simInfra.simulationEvents.ActEndEventProcessor;
import de.quavario.simInfra.simulationEvents.ActStartEvent;
import de.quavario.simInfra.simulationEvents.ActStartEventProcessor;
import de.quavario.simInfra.simulationEvents.DepartureEvent;
import de.quavario.simInfra.simulationEvents.DepartureEventProcessor;
import de.quavario.simInfra.simulationEvents.EventProcessor;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEventProcessor;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEventProcessor;
import de.quavario.simInfra.simulationEvents.TransitDriverStartsEvent;
import de.quavario.simInfra.simulationEvents.TransitDriverStartsEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleArrivesAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleArrivesAtFacilityEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleDepartsAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleDepartsAtFacilityEventProcessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

public class PublicTransitAnalysisHandler implements TransitDriverStartsEventProcessor,
        PersonEntersVehicleEventProcessor, PersonLeavesVehicleEventProcessor,
        VehicleArrivesAtFacilityEventProcessor, VehicleDepartsAtFacilityEventProcessor,
        ActStartEventProcessor, ActEndEventProcessor, DepartureEventProcessor, EventProcessor, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Comparator<String> INT_STRING_COMPARATOR = IntStringComparator.INSTANCE;

    /**
     * This is the smallest positive double, not a negative bound. With no passenger events,
     * maxTime stays near 0 and only bin 0 gets values.
     */
    private double maxTime = Double.MIN_VALUE;
    private double minTime = Double.MAX_VALUE;

    private final Set<Id<Vehicle>> ptVehicles = new HashSet<>();
    private final Set<Id<Person>> ptDrivers = new HashSet<>();
    private final Set<Id<Person>> drtDrivers = new HashSet<>();

    /** One vehicle arrival at a stop: which facility, when it arrived, when it left. Together with
     * the vehicle id this lets consumers reconstruct each vehicle's route and the stop-to-stop
     * demand it produced. */
    public static class StopVisit implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Id<PtStopFacility> stopId;
        private final double arrivalTime;
        /**
         * The departure time stays NaN until a VehicleDepartsAtFacilityEvent closes the visit, and
         * it is still NaN for the last stop of a vehicle.
         */
        private double departureTime = Double.NaN;
        private int boardings;
        private int alightings;
        /** Scheduled run this visit belongs to, or {@code null} for data without departure ids.
         * All visits of one transit departure share one {@link RunKey}. */
        private RunKey run;
        /** Position of this visit within its vehicle's stream. Lets a boarding address this visit
         * later without scanning the whole stream. */
        private int indexInVehicle;
        /** Alightings of passengers who boarded at this visit, keyed by the {@code indexInVehicle}
         * of the later visit of the same vehicle where they alighted. Lazily allocated. */
        private Map<Integer, Integer> alightingsAtVisit;

        StopVisit(Id<PtStopFacility> stopId, double arrivalTime) {
            this.stopId = stopId;
            this.arrivalTime = arrivalTime;
        }

        /** Constructor for a fully-known visit (e.g. built outside of event processing). The
         * departure time stays unset ({@code NaN}). */
        public StopVisit(Id<PtStopFacility> stopId, double arrivalTime, RunKey run,
                int boardings, int alightings) {
            this(stopId, arrivalTime);
            this.run = run;
            this.boardings = boardings;
            this.alightings = alightings;
        }

        /** The scheduled run this visit belongs to, or {@code null} if the data carries no
         * departure ids. Together with the vehicle id it forms a full visit identity. */
        public RunKey getRun() {
            return run;
        }

        public Id<PtStopFacility> getStopId() {
            return stopId;
        }

        public double getArrivalTime() {
            return arrivalTime;
        }

        public double getDepartureTime() {
            return departureTime;
        }

        public int getBoardings() {
            return boardings;
        }

        public int getAlightings() {
            return alightings;
        }

        /** Hour bin of this visit's arrival (arrival time / 3600, not wrapped at 24 hours). */
        public int getHour() {
            // Example: an arrival at 90000 s gives hour 25.
            return (int) (arrivalTime / 3600.0);
        }

        /** Position of this visit within its vehicle's stream. */
        public int getIndexInVehicle() {
            return indexInVehicle;
        }

        /** Alightings of passengers who boarded at this visit, keyed by the
         * {@code #getIndexInVehicle()} of the visit where they alighted; empty if none. */
        public Map<Integer, Integer> getAlightingsAtVisit() {
            return alightingsAtVisit == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(alightingsAtVisit);
        }

        public void setIndexInVehicle(int index) {
            this.indexInVehicle = index;
        }

        public void addAlightingAtVisit(int alightIndex) {
            if (alightingsAtVisit == null) {
                alightingsAtVisit = new HashMap<>(4);
            }
            // Keys are later indexInVehicle values of the same vehicle. Each call adds one
            // passenger for that boarding-to-alighting pair.
            alightingsAtVisit.merge(alightIndex, 1, Integer::sum);
        }
    }
    /** A passenger's open boarding, recorded so a later stop of the same vehicle can book the ride
     * as an onward alighting. One entry per person — a second boarding overwrites the first. */
    private record Boarding(Id<Vehicle> vehicleId, StopVisit visit) {}

    private transient Map<Id<Person>, Boarding> boardedAt = new HashMap<>();

    /** Scheduled-run identity of a pt vehicle trip, taken from the TransitDriverStartsEvent: line,
     * route and departure id. */
    public record RunKey(String lineId, String routeId, String departureId) implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    // Ordered stop visits per pt vehicle, each with its passenger counters.
    private Map<Id<Vehicle>, List<StopVisit>> vehicleStopVisits = new HashMap<>();
    // vehicleId -> its still-open visit (ArrivesAtFacility seen, DepartsAtFacility not yet);
    // boardings and alightings on this vehicle are booked on it.
    private Map<Id<Vehicle>, StopVisit> currentVisit = new HashMap<>();
    // vehicleId -> scheduled run of the trip currently on that vehicle (from TransitDriverStartsEvent).
    // A pt vehicle without any TransitDriverStartsEvent — or whose driver event lacks a departureId —
    // never gets a RunKey; its visits share the null key.
    private transient Map<Id<Vehicle>, RunKey> currentRun = new HashMap<>();
    // vehicleId -> bookings for events that happened while the vehicle was not reported at a stop;
    // they are booked on the stop where it next arrives.
    private transient Map<Id<Vehicle>, List<Consumer<StopVisit>>> pendingAtNextStop = new HashMap<>();
    private transient int deferredPassengerEvents;
    private transient int unassignedPassengerEvents;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient collections come back null after deserialization: reinitialize them. The stop
        // visit stream is null in bundles written before it was recorded; repair it to empty and
        // tell the user to re-run the analysis.
        if (vehicleStopVisits == null) {
            vehicleStopVisits = new HashMap<>();
            System.out.println("This project bundle predates per-vehicle stop visit recording. "
                    + "Re-run the public transit analysis to get route and stop-to-stop demand.");
        }
        if (currentVisit == null) {
            currentVisit = new HashMap<>();
        }
        // These maps hold in-progress state only and always come back empty. Processing after
        // deserialization starts with no open runs, pending bookings or boardings.
        currentRun = new HashMap<>();
        pendingAtNextStop = new HashMap<>();
        boardedAt = new HashMap<>();
    }

    private final Map<Id<PtStopFacility>, StopData> stopAnalysis = new HashMap<>();

    /** Passenger flows at one stop between pt vehicles and walking, keyed by vehicle id. */
    public static class StopTransferStats implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Alight vehicle → alightings at this stop not followed by a boarding at this stop. */
        public final Map<Id<Vehicle>, Integer> vehToWalk = new HashMap<>();
        /** Board vehicle → boardings at this stop not preceded by an alighting at this stop. */
        public final Map<Id<Vehicle>, Integer> walkToVeh = new HashMap<>();
        /** Alight vehicle → board vehicle → transfer count at this stop. */
        public final Map<Id<Vehicle>, Map<Id<Vehicle>, Integer>> vehToVeh = new HashMap<>();
        /** Board vehicle → walk-on boardings split by where the passenger came from: a previous pt
         * vehicle or the mode of a previous non-connector leg. */
        public Map<Id<Vehicle>, Map<FlowEnd, Integer>> walkToVehBySource = new HashMap<>();
        /** Alight vehicle → walk-off alightings split by where the passenger went next: a later pt
         * vehicle, the mode of a following non-connector leg, or {@link #WALK}. */
        public Map<Id<Vehicle>, Map<FlowEnd, Integer>> vehToWalkByTarget = new HashMap<>();

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Fields missing from older bundles come back null; repair them so callers never have to.
            if (walkToVehBySource == null) walkToVehBySource = new HashMap<>();
            if (vehToWalkByTarget == null) vehToWalkByTarget = new HashMap<>();
        }
    }

    /** Other end of a flow: either a pt vehicle or a leg mode. */
    public record FlowEnd(Id<Vehicle> ptVehicle, String legMode) implements Serializable {
        public static FlowEnd ofPtVehicle(Id<Vehicle> vehicleId) { return new FlowEnd(vehicleId, null); }
        public static FlowEnd ofLegMode(String legMode) { return new FlowEnd(null, legMode); }
        /**
         * This is true when the other end is a pt vehicle, meaning the walk linked two pt rides.
         */
        public boolean isTransferWalk() { return ptVehicle != null; }
    }

    /** Default flow end: source of a walk-on without a known access source, and target of an
     * egress that ends at an activity. */
    public static final FlowEnd WALK = FlowEnd.ofLegMode("walk");
    /** Walking modes that only connect stages: a finished leg in one of these modes sets no access
     * source and closes no egress. */
    private static final Set<String> CONNECTOR_MODES = Set.of(
            "walk", "transit_walk", "access_walk", "egress_walk", "non_network_walk");

    /** Per-passenger open-trip state: the last alighting stop and vehicle (open egress), the last
     * access source, and the current leg's mode and whether it is a pt ride. */
    private static class TripState implements Serializable {
        private static final long serialVersionUID = 1L;
        Id<PtStopFacility> alightStop;
        Id<Vehicle> alightVehicle;
        FlowEnd accessSource;
        /** Mode of the current leg (from its {@link DepartureEvent}); {@code null} before the first
         * departure and after the leg has been committed. */
        String currentLegMode;
        boolean currentLegIsPt;
    }
    private final Map<Id<Person>, TripState> tripStates = new HashMap<>();
    private final Map<Id<PtStopFacility>, StopTransferStats> stopTransferStats = new HashMap<>();

    private final Set<String> knownStopAttributeNames = Set.of(
            "boardings_total", "boardings_hour", "boardings_15min",
            "alightings_total", "alightings_hour", "alightings_15min",
            "transfers_total", "transfers_hour", "transfers_15min"
    );
    private final Map<String, Set<String>> knownStopAttributeValues = new HashMap<>();

    private final Set<String> knownVehicleAttributeNames = Set.of("passengers");
    private final Map<String, Set<String>> knownVehicleAttributeValues = new HashMap<>();

    private final Map<Id<Vehicle>, NavigableMap<Double, Integer>> ptVehicleOccupancy = new HashMap<>();
    private final Map<Id<Vehicle>, NavigableMap<Double, Integer>> privateVehicleOccupancy = new HashMap<>();

    private static class TimeInterval implements Serializable {
        private static final long serialVersionUID = 1L;
        final double startTime;
        double endTime;

        TimeInterval(double start, double end) {
            this.startTime = start;
            this.endTime = end;
        }
    }
    private final Map<Id<Vehicle>, Map<Id<Person>, List<TimeInterval>>> vehicleToPassengersMap = new HashMap<>();
    private final Map<Id<Person>, Map.Entry<Id<Vehicle>, Double>> personInVehicleState = new HashMap<>();
    private static class StopData implements Serializable {
        private static final long serialVersionUID = 1L;
        final List<Double> boardingTimes = new ArrayList<>();
        final List<Double> alightingTimes = new ArrayList<>();
        final List<Double> transferTimes = new ArrayList<>();
    }

    public void finishProcessing() {
        System.out.println("Finalizing public transit analysis...");

        // A passenger still on board at the end gets an interval that is open toward infinity.
        // They then count as present at every later query time.
        for (Map.Entry<Id<Person>, Map.Entry<Id<Vehicle>, Double>> entry : personInVehicleState.entrySet()) {
            addPassengerInterval(entry.getValue().getKey(), entry.getKey(), entry.getValue().getValue(), Double.POSITIVE_INFINITY);
        }
        personInVehicleState.clear();

        // Leftover deferred events never met a stop arrival on their vehicle.
        for (List<Consumer<StopVisit>> pending : pendingAtNextStop.values()) {
            unassignedPassengerEvents += pending.size();
        }
        pendingAtNextStop.clear();
        currentRun.clear();
        if (deferredPassengerEvents > 0 || unassignedPassengerEvents > 0) {
            System.out.println("Public transit analysis: " + deferredPassengerEvents
                    + " boardings/alightings happened while the vehicle was not reported at a "
                    + "stop and were booked on the vehicle's next stop; "
                    + unassignedPassengerEvents + " could not be assigned to any stop.");
        }
        // The keys are copied into a new list because endTrip removes entries from tripStates.
        // Every trip still open gets its leg committed and its egress credited to WALK.
        for (Id<Person> personId : new ArrayList<>(tripStates.keySet())) {
            endTrip(personId);
        }

        if (!stopAnalysis.isEmpty()) {
            // Values are sorted numerically by IntStringComparator rather than as text.
            knownStopAttributeNames.forEach(name -> knownStopAttributeValues.put(name, new TreeSet<>(INT_STRING_COMPARATOR)));
            for (StopData data : stopAnalysis.values()) {
                Collections.sort(data.boardingTimes);
                Collections.sort(data.alightingTimes);
                Collections.sort(data.transferTimes);

                knownStopAttributeValues.get("boardings_total").add(String.valueOf(data.boardingTimes.size()));
                knownStopAttributeValues.get("alightings_total").add(String.valueOf(data.alightingTimes.size()));
                knownStopAttributeValues.get("transfers_total").add(String.valueOf(data.transferTimes.size()));

                // maxTime only follows enter and leave events. The value sets therefore cover hour
                // bins from 0 up to the last passenger event, including it.
                for (double t = 0; t <= maxTime; t += 3600) {
                    knownStopAttributeValues.get("boardings_hour").add(String.valueOf(getBinnedVolumeAtTime(data.boardingTimes, t, 3600)));
                    knownStopAttributeValues.get("alightings_hour").add(String.valueOf(getBinnedVolumeAtTime(data.alightingTimes, t, 3600)));
                    knownStopAttributeValues.get("transfers_hour").add(String.valueOf(getBinnedVolumeAtTime(data.transferTimes, t, 3600)));
                }
                for (double t = 0; t <= maxTime; t += 900) {
                    knownStopAttributeValues.get("boardings_15min").add(String.valueOf(getBinnedVolumeAtTime(data.boardingTimes, t, 900)));
                    knownStopAttributeValues.get("alightings_15min").add(String.valueOf(getBinnedVolumeAtTime(data.alightingTimes, t, 900)));
                    knownStopAttributeValues.get("transfers_15min").add(String.valueOf(getBinnedVolumeAtTime(data.transferTimes, t, 900)));
                }
            }
            System.out.println("Finished finalizing public transit stop analysis for " + stopAnalysis.size() + " stops.");
        }

        knownVehicleAttributeValues.put("passengers", new TreeSet<>(INT_STRING_COMPARATOR));
        Map<Id<Vehicle>, NavigableMap<Double, Integer>> allVehicles = new HashMap<>(ptVehicleOccupancy);
        allVehicles.putAll(privateVehicleOccupancy);

        for (NavigableMap<Double, Integer> timeSeries : allVehicles.values()) {
            int currentOccupancy = 0;
            // The TreeMap walks times in ascending order. Each running sum is the occupancy right
            // after that time, and identical times were already merged into one delta.
            for (int change : timeSeries.values()) {
                currentOccupancy += change;
                knownVehicleAttributeValues.get("passengers").add(String.valueOf(currentOccupancy));
            }
        }
        System.out.println("Finished finalizing vehicle occupancy analysis for " + allVehicles.size() + " vehicles.");
    }

    public Set<String> getKnownStopAttributeNames() { return Collections.unmodifiableSet(knownStopAttributeNames); }
    public Set<String> getKnownVehicleAttributeNames() { return Collections.unmodifiableSet(knownVehicleAttributeNames); }
    public Set<String> getKnownStopAttributeValues(String attributeName) { return knownStopAttributeValues.getOrDefault(attributeName, Collections.emptySet()); }
    public Set<String> getKnownVehicleAttributeValues(String attributeName) { return knownVehicleAttributeValues.getOrDefault(attributeName, Collections.emptySet()); }

    public Integer getAttributeAtTime(Id<PtStopFacility> stopId, String attributeName, double time) {
        StopData data = stopAnalysis.get(stopId);
        if (data == null) return 0;

        return switch (attributeName.toLowerCase()) {
            case "boardings_total" -> data.boardingTimes.size();
            case "boardings_hour" -> getBinnedVolumeAtTime(data.boardingTimes, time, 3600);
            case "boardings_15min" -> getBinnedVolumeAtTime(data.boardingTimes, time, 900);
            case "alightings_total" -> data.alightingTimes.size();
            case "alightings_hour" -> getBinnedVolumeAtTime(data.alightingTimes, time, 3600);
            case "alightings_15min" -> getBinnedVolumeAtTime(data.alightingTimes, time, 900);
            case "transfers_total" -> data.transferTimes.size();
            case "transfers_hour" -> getBinnedVolumeAtTime(data.transferTimes, time, 3600);
            case "transfers_15min" -> getBinnedVolumeAtTime(data.transferTimes, time, 900);
            default -> null;
        };
    }

    public Integer getVehicleAttributeAtTime(Id<Vehicle> vehicleId, String attributeName, double time) {
        if ("passengers".equalsIgnoreCase(attributeName)) {
            return getPassengersInVehicle(vehicleId, time);
        }
        return null;
    }

    public int getPassengersInVehicle(Id<Vehicle> vehicleId, double time) {
        // A vehicle that shows up as pt only after its events were recorded is looked up in the
        // wrong map and returns 0.
        NavigableMap<Double, Integer> occupancyChanges = ptVehicles.contains(vehicleId) ?
                ptVehicleOccupancy.get(vehicleId) :
                privateVehicleOccupancy.get(vehicleId);

        if (occupancyChanges == null) {
            return 0;
        }
        // headMap is inclusive, so a change at exactly `time` is already counted. With +1 at 100
        // and -1 at 200, the count is 1 at 150 and 0 at 200.
        return occupancyChanges.headMap(time, true).values().stream().mapToInt(Integer::intValue).sum();
    }

    public Set<Id<Person>> getPassengersInVehicleAtTime(Id<Vehicle> vehicleId, double time) {
        Map<Id<Person>, List<TimeInterval>> passengers = vehicleToPassengersMap.get(vehicleId);
        if (passengers == null) {
            return Collections.emptySet();
        }

        Set<Id<Person>> passengersAtTime = new HashSet<>();

        for (Map.Entry<Id<Person>, List<TimeInterval>> entry : passengers.entrySet()) {
            for (TimeInterval interval : entry.getValue()) {
                // The interval end is exclusive. A passenger is no longer counted at the exact
                // time they leave.
                if (time >= interval.startTime && time < interval.endTime) {
                    passengersAtTime.add(entry.getKey());
                    break;
                }
            }
        }

        return passengersAtTime;
    }

    @Override
    public void process(PersonLeavesVehicleEvent event) {
        this.maxTime = Math.max(this.maxTime, event.getTime());
        this.minTime = Math.min(this.minTime, event.getTime());
        // Drivers are excluded so that occupancy and stop counts reflect passengers only.
        if (this.ptDrivers.contains(event.getPersonId()) || this.drtDrivers.contains(event.getPersonId())) return;

        Map.Entry<Id<Vehicle>, Double> ongoingTrip = personInVehicleState.remove(event.getPersonId());
        // A leave event for a different vehicle than the recorded one closes no interval, but it
        // still removes the open entry.
        if (ongoingTrip != null && ongoingTrip.getKey().equals(event.getVehicleId())) {
            addPassengerInterval(event.getVehicleId(), event.getPersonId(), ongoingTrip.getValue(), event.getTime());
        }

        if (ptVehicles.contains(event.getVehicleId())) {
            // These fields are set before the stop is known. The deferred branch below relies on
            // alightVehicle to recognise the trip it waits for.
            TripState trip = tripStates.computeIfAbsent(event.getPersonId(), k -> new TripState());
            trip.alightVehicle = event.getVehicleId();
            trip.accessSource = FlowEnd.ofPtVehicle(event.getVehicleId());
            StopVisit visit = currentVisit.get(event.getVehicleId());
            if (visit != null) {
                bookAlighting(event, trip, visit);
            } else {
                // No stop reported for the vehicle: book the alighting at the stop where it next arrives.
                trip.alightStop = null;
                // The alighting is booked later, when the vehicle next arrives. By then the same
                // person may have boarded again, alighted elsewhere or ended the trip. The
                // deferred booking must not overwrite that newer state.
                deferToNextStop(event.getVehicleId(), v -> {
                    // Use the trip state only if it still waits for this alighting; otherwise book
                    // on a throwaway state so a later part of the trip is not overwritten.
                    TripState t = tripStates.get(event.getPersonId()) == trip
                            && trip.alightStop == null && event.getVehicleId().equals(trip.alightVehicle)
                            ? trip : new TripState();
                    bookAlighting(event, t, v);
                });
            }
            updateVehicleOccupancy(ptVehicleOccupancy, event.getVehicleId(), event.getTime(), -1);
        } else {
            updateVehicleOccupancy(privateVehicleOccupancy, event.getVehicleId(), event.getTime(), -1);
        }
    }

    @Override
    public void process(PersonEntersVehicleEvent event) {
        this.maxTime = Math.max(this.maxTime, event.getTime());
        this.minTime = Math.min(this.minTime, event.getTime());
        if (this.ptDrivers.contains(event.getPersonId()) || this.drtDrivers.contains(event.getPersonId())) return;

        // A second enter event without a leave overwrites the open interval, and the earlier ride
        // interval is lost.
        personInVehicleState.put(event.getPersonId(), new AbstractMap.SimpleEntry<>(event.getVehicleId(), event.getTime()));

        TripState trip = tripStates.computeIfAbsent(event.getPersonId(), k -> new TripState());
        if (ptVehicles.contains(event.getVehicleId())) {
            // The current leg is a pt ride.
            trip.currentLegIsPt = true;
            StopVisit visit = currentVisit.get(event.getVehicleId());
            if (visit != null) {
                bookBoarding(event, trip, visit);
            } else {
                // No stop reported for the vehicle: book the boarding at the stop where it next
                // arrives, against a snapshot of the trip state as it is now.
                TripState snapshot = new TripState();
                snapshot.alightStop = trip.alightStop;
                snapshot.alightVehicle = trip.alightVehicle;
                snapshot.accessSource = trip.accessSource;
                deferToNextStop(event.getVehicleId(), v -> bookBoarding(event, snapshot, v));
            }
            // The open alighting is consumed by this boarding.
            trip.alightStop = null;
            trip.alightVehicle = null;
            updateVehicleOccupancy(ptVehicleOccupancy, event.getVehicleId(), event.getTime(), 1);
        } else {
            updateVehicleOccupancy(privateVehicleOccupancy, event.getVehicleId(), event.getTime(), 1);
        }
    }

    private void bookAlighting(PersonLeavesVehicleEvent event, TripState trip, StopVisit visit) {
        Id<PtStopFacility> stopId = visit.stopId;
        stopAnalysis.computeIfAbsent(stopId, k -> new StopData()).alightingTimes.add(event.getTime());
        stopTransferStats.computeIfAbsent(stopId, k -> new StopTransferStats())
                .vehToWalk.merge(event.getVehicleId(), 1, Integer::sum);
        visit.alightings++;

        // Record the ride on the visit where the passenger boarded this vehicle.
        Boarding boarded = boardedAt.remove(event.getPersonId());
        // Only a ride on the same vehicle that moved to a later visit counts. An alighting at the
        // boarding visit itself, or one after the vehicle changed, books no onward demand. The
        // Boarding entry is removed in every case, so each boarding pairs with at most one
        // alighting.
        if (boarded != null && boarded.vehicleId().equals(event.getVehicleId())
                && boarded.visit().indexInVehicle < visit.indexInVehicle) {
            boarded.visit().addAlightingAtVisit(visit.indexInVehicle);
        }

        trip.alightStop = stopId;
        trip.alightVehicle = event.getVehicleId();
        trip.accessSource = FlowEnd.ofPtVehicle(event.getVehicleId());
    }

    private void bookBoarding(PersonEntersVehicleEvent event, TripState trip, StopVisit visit) {
        Id<PtStopFacility> stopId = visit.stopId;
        StopData data = stopAnalysis.computeIfAbsent(stopId, k -> new StopData());
        data.boardingTimes.add(event.getTime());

        StopTransferStats stats = stopTransferStats.computeIfAbsent(stopId, k -> new StopTransferStats());
        // This is a transfer only when the passenger alighted at this same stop and no leg has
        // closed the egress since then. Boarding at any other stop counts as a walk-on.
        if (stopId.equals(trip.alightStop)) {
            // Transfer: the passenger alighted at this stop and now boards again. Move the count
            // from walk-off to vehicle-to-vehicle; the entry is removed instead of dropping to 0.
            stats.vehToWalk.computeIfPresent(trip.alightVehicle, (k, v) -> v > 1 ? v - 1 : null);
            stats.vehToVeh.computeIfAbsent(trip.alightVehicle, k -> new HashMap<>())
                    .merge(event.getVehicleId(), 1, Integer::sum);
            data.transferTimes.add(event.getTime());
        } else {
            // Walk-on: count it by where the passenger came from, and close any open egress
            // towards this vehicle.
            stats.walkToVeh.merge(event.getVehicleId(), 1, Integer::sum);
            bump(stats.walkToVehBySource, event.getVehicleId(),
                    trip.accessSource != null ? trip.accessSource : WALK);
            // A walk-on ends the open egress of the previous alighting toward this vehicle. This
            // egress belongs to an alighting at another stop.
            finishEgress(trip, FlowEnd.ofPtVehicle(event.getVehicleId()));
        }
        visit.boardings++;
        // Remember where the ride started, so its alighting can be recorded on this visit.
        boardedAt.put(event.getPersonId(), new Boarding(event.getVehicleId(), visit));
    }

    /** Holds a boarding/alighting whose vehicle did not report a stop at that moment until the
     * vehicle's next stop visit opens (see {@link #bookPending(Id, StopVisit)}). */
    private void deferToNextStop(Id<Vehicle> vehicleId, Consumer<StopVisit> booking) {
        pendingAtNextStop.computeIfAbsent(vehicleId, k -> new ArrayList<>()).add(booking);
    }

    /** Books everything deferred for that vehicle on the visit just opened, in event order. */
    private void bookPending(Id<Vehicle> vehicleId, StopVisit visit) {
        List<Consumer<StopVisit>> pending = pendingAtNextStop.remove(vehicleId);
        if (pending == null) {
            return;
        }
        for (Consumer<StopVisit> booking : pending) {
            booking.accept(visit);
        }
        deferredPassengerEvents += pending.size();
    }

    @Override
    public void process(DepartureEvent event) {
        // A departure ends the previous leg: commit its outcome, then start the new leg as non-pt
        // until the passenger enters a pt vehicle.
        TripState trip = tripStates.computeIfAbsent(event.getPersonId(), k -> new TripState());
        // The previous leg is committed before the new mode is stored, so each leg is judged by
        // its own mode.
        commitFinishedLeg(trip);
        trip.currentLegMode = event.getLegMode();
        trip.currentLegIsPt = false;
    }

    /** Commits the finished leg: a non-pt leg in a non-connector mode becomes the access source of
     * the next boarding and closes an open egress towards that mode. */
    private void commitFinishedLeg(TripState trip) {
        String mode = trip.currentLegMode;
        trip.currentLegMode = null;
        if (mode == null) return;
        // Pt rides and connector walks leave the access source alone. A pt ride has already set it
        // at the alighting. A walk between two stops must not hide the vehicle the passenger came
        // from.
        if (trip.currentLegIsPt || CONNECTOR_MODES.contains(mode)) {
            return;
        }
        trip.accessSource = FlowEnd.ofLegMode(mode);
        finishEgress(trip, FlowEnd.ofLegMode(mode));
    }

    /** Credits the open egress (last alighting) to {@code target} and clears it. No-op if no
     * alighting is open. */
    private void finishEgress(TripState trip, FlowEnd target) {
        if (trip.alightStop == null) return;
        StopTransferStats stats = stopTransferStats.get(trip.alightStop);
        if (stats != null) {
            bump(stats.vehToWalkByTarget, trip.alightVehicle, target);
        }
        trip.alightStop = null;
        trip.alightVehicle = null;
    }

    /** Increments a vehicle → flow end counter. */
    private static void bump(Map<Id<Vehicle>, Map<FlowEnd, Integer>> map, Id<Vehicle> vehicleId, FlowEnd end) {
        map.computeIfAbsent(vehicleId, k -> new HashMap<>()).merge(end, 1, Integer::sum);
    }

    /**
     * ptVehicles is filled only here. Enter and leave events, and arrivals at facilities, that
     * come before a vehicle's driver event are treated as private, or are ignored.
     */
    @Override public void process(TransitDriverStartsEvent event) {
        this.ptDrivers.add(event.getDriverId());
        this.ptVehicles.add(event.getVehicleId());
        // A driver event without departure id leaves the vehicle without a run.
        if (event.getDepartureId() != null) {
            currentRun.put(event.getVehicleId(), new RunKey(
                    event.getTransitLineId(), event.getTransitRouteId(), event.getDepartureId()));
        } else {
            // An older run is removed so later visits of the trip do not inherit the previous
            // departure's run.
            currentRun.remove(event.getVehicleId());
        }
    }
    @Override
    public void process(ActEndEvent event) {
        // A person who ends an activity of this type is treated as a drt driver from then on.
        // Their later enter and leave events are ignored in the passenger counts.
        if ("BeforeVrpSchedule".equals(event.getActType())) this.drtDrivers.add(event.getPersonId());
        // Ending a real activity also closes any trip state left from before. This covers
        // passengers whose previous ActStartEvent was missing.
        if (!isStageActivity(event.getActType())) endTrip(event.getPersonId());
    }
    @Override
    public void process(ActStartEvent event) {
        if (!isStageActivity(event.getActType())) endTrip(event.getPersonId());
    }

    /** Closes the passenger's open trip at a real activity. A stage activity must not close the
     * trip while the passenger still transfers. */
    private void endTrip(Id<Person> personId) {
        // The state is removed before committing. A later event for the same person starts a new
        // trip with no access source.
        TripState trip = tripStates.remove(personId);
        if (trip == null) return;
        // Commit the still-open leg, then credit any open egress to the activity (WALK).
        commitFinishedLeg(trip);
        finishEgress(trip, WALK);
    }

    /** Stage activities (type ending in {@code " interaction"}) do not end a trip. */
    private static boolean isStageActivity(String actType) {
        // A null type is treated as a real activity and ends the trip.
        return actType != null && actType.endsWith(" interaction");
    }

    @Override public void process(VehicleDepartsAtFacilityEvent event) {
        StopVisit visit = currentVisit.remove(event.getVehicleId());
        // A departure without an open visit but with pending bookings: open a visit at this
        // facility so they get a stop.
        if (visit == null && pendingAtNextStop.containsKey(event.getVehicleId())) {
            visit = openVisit(event.getVehicleId(), event.getFacilityId(), event.getTime());
            // openVisit registers the new visit as current again; removing it here keeps the
            // vehicle without an open visit, because the vehicle is already leaving this facility.
            // Its bookings still land on the visit, which gets this departure time as both arrival
            // and departure.
            currentVisit.remove(event.getVehicleId());
        }
        if (visit != null) {
            visit.departureTime = event.getTime();
        }
    }

    @Override public void process(VehicleArrivesAtFacilityEvent event) {
        if (ptVehicles.contains(event.getVehicleId())) {
            openVisit(event.getVehicleId(), event.getFacilityId(), event.getTime());
        }
    }

    /** Opens the vehicle's next stop visit and books everything deferred to it. */
    private StopVisit openVisit(Id<Vehicle> vehicleId, Id<PtStopFacility> stopId, double time) {
        StopVisit visit = new StopVisit(stopId, time);
        // This is null when the vehicle has no run yet, or when the last driver event had no
        // departure id.
        visit.run = currentRun.get(vehicleId);
        List<StopVisit> ofVehicle = vehicleStopVisits.computeIfAbsent(vehicleId, k -> new ArrayList<>());
        // indexInVehicle equals the visit's position in the vehicle's list. addAlightingAtVisit
        // keys depend on that match.
        visit.indexInVehicle = ofVehicle.size();
        ofVehicle.add(visit);
        currentVisit.put(vehicleId, visit);
        // The pending bookings run after the visit is registered as current. Boarding and
        // alighting stats then see a fully set up visit.
        bookPending(vehicleId, visit);
        return visit;
    }

    @Override
    public void reset() {
        this.maxTime = Double.MIN_VALUE;
        this.minTime = Double.MAX_VALUE;
        this.ptVehicles.clear();
        this.ptDrivers.clear();
        this.drtDrivers.clear();
        this.vehicleStopVisits.clear();
        this.currentVisit.clear();
        this.currentRun.clear();
        this.pendingAtNextStop.clear();
        this.boardedAt.clear();
        this.deferredPassengerEvents = 0;
        this.unassignedPassengerEvents = 0;
        this.stopAnalysis.clear();
        this.tripStates.clear();
        this.stopTransferStats.clear();
        this.ptVehicleOccupancy.clear();
        this.privateVehicleOccupancy.clear();
        this.knownStopAttributeValues.clear();
        this.knownVehicleAttributeValues.clear();
        this.vehicleToPassengersMap.clear();
        this.personInVehicleState.clear();
    }

    private void addPassengerInterval(Id<Vehicle> vehicleId, Id<Person> personId, double startTime, double endTime) {
        vehicleToPassengersMap.computeIfAbsent(vehicleId, k -> new HashMap<>())
                .computeIfAbsent(personId, k -> new ArrayList<>())
                .add(new TimeInterval(startTime, endTime));
    }

    private void updateVehicleOccupancy(Map<Id<Vehicle>, NavigableMap<Double, Integer>> occupancyMap, Id<Vehicle> vehicleId, double time, int change) {
        NavigableMap<Double, Integer> timeSeries = occupancyMap.computeIfAbsent(vehicleId, k -> new TreeMap<>());
        timeSeries.put(time, timeSeries.getOrDefault(time, 0) + change);
    }

    private int getBinnedVolumeAtTime(List<Double> eventTimes, double time, int binSizeInSeconds) {
        double binStart = Math.floor(time / binSizeInSeconds) * binSizeInSeconds;
        // getAttributeAtTime can run before finishProcessing. In that case the time lists are
        // still unsorted and the bin counts are not reliable.
        double binEnd = binStart + binSizeInSeconds;
        // Both bounds are shifted by 1e-9. An event exactly at binStart is counted, and one
        // exactly at binEnd falls into the next bin. For example, with a 900 s bin and time 1000,
        // the bin is [900, 1800): an event at 900 counts and one at 1800 does not.
        int totalBeforeBinStart = getTotalVolumeUpToTime(eventTimes, binStart - 1e-9);
        int totalUpToBinEnd = getTotalVolumeUpToTime(eventTimes, binEnd - 1e-9);
        return totalUpToBinEnd - totalBeforeBinStart;
    }

    /**
     * Counts the events at or before time. The list must be sorted in ascending order, which
     * finishProcessing does, so binarySearch is valid.
     */
    private int getTotalVolumeUpToTime(List<Double> eventTimes, double time) {
        int index = Collections.binarySearch(eventTimes, time);
        if (index >= 0) {
            // binarySearch may hit any one of several equal values. This walk moves to the last of
            // them so every tie is counted.
            while (index + 1 < eventTimes.size() && eventTimes.get(index + 1) == time) {
                index++;
            }
            return index + 1;
        } else {
            // For a miss, binarySearch returns -(insertion point) - 1. This turns it back into the
            // number of elements below time.
            return -index - 1;
        }
    }

    /** Per-vehicle ordered stop visits, keyed by the pt vehicle id. */
    public Map<Id<Vehicle>, List<StopVisit>> getVehicleStopVisits() {
        return Collections.unmodifiableMap(vehicleStopVisits);
    }

    /** Boardings/alightings that were booked on a later stop of their vehicle because the vehicle
     * was not reported at a stop at that moment. */
    public int getDeferredPassengerEvents() {
        return deferredPassengerEvents;
    }

    /** Deferred boardings/alightings that never met a stop arrival on their vehicle at all. */
    public int getUnassignedPassengerEvents() {
        return unassignedPassengerEvents;
    }

    public double getMaxTime() {
        return maxTime;
    }

    public double getMinTime() {
        return minTime;
    }

    public Map<Id<PtStopFacility>, StopTransferStats> getStopTransferStats() {
        return stopTransferStats;
    }
}
