/*
 * Builds, for each transit stop, lists of passenger trip paths split into trips that boarded
 * there, alighted there, or rode past it without stopping, all from a stream of simulation events.
 * An activity end opens a trip with an empty link path and a departure time, and vehicle arrival
 * and departure events track which stop each vehicle is standing at. Entering and leaving a
 * vehicle fixes the boarding and alighting stops, and each link a vehicle enters is added to the
 * path of every passenger aboard. The next non-interaction activity start closes the trip and
 * files it under its stops. Transit drivers are skipped once their driver-start event has been
 * seen, and results are read through the three getters.
 */
package de.quavario.analysis;

import de.quavario.analysis.PathAnalysisHandler.TimedPath;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.ActEndEvent;
import de.quavario.simInfra.simulationEvents.ActEndEventProcessor;
import de.quavario.simInfra.simulationEvents.ActStartEvent;
import de.quavario.simInfra.simulationEvents.ActStartEventProcessor;
import de.quavario.simInfra.simulationEvents.EnteredLinkEvent;
import de.quavario.simInfra.simulationEvents.EnteredLinkEventProcessor;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StopPassengerAnalysisHandler implements ActEndEventProcessor, PersonEntersVehicleEventProcessor, EnteredLinkEventProcessor, PersonLeavesVehicleEventProcessor, ActStartEventProcessor, TransitDriverStartsEventProcessor, VehicleArrivesAtFacilityEventProcessor, VehicleDepartsAtFacilityEventProcessor, Serializable {

    private static final long serialVersionUID = 2L;
    /**
     * Links entered by a vehicle while this person rode in it; an entry exists only between an
     * activity end and the next activity start.
     */
    private final Map<Id<Person>, List<Id<Link>>> personCurrentPaths = new HashMap<>();
    private final Map<Id<Person>, Double> personDepartureTimes = new HashMap<>();
    /**
     * Persons currently aboard each vehicle, so that a link entry can be added to each of their
     * paths.
     */
    private final Map<Id<Vehicle>, Set<Id<Person>>> vehicleToPassengers = new HashMap<>();
    private final Map<Id<Person>, Id<PtStopFacility>> personBoardingStop = new HashMap<>();
    private final Set<Id<Person>> activeTransitDrivers = new HashSet<>();
    /**
     * Stop a vehicle is halted at, put on arrival and removed on departure, so there is no entry
     * while the vehicle is moving.
     */
    private final Map<Id<Vehicle>, Id<PtStopFacility>> vehicle2stop = new HashMap<>();

    /**
     * The same TimedPath object is shared between the boarding list of one stop and the through
     * lists of other stops.
     */
    private final Map<Id<PtStopFacility>, List<TimedPath>> stopBoardingPaths = new HashMap<>();
    private final Map<Id<PtStopFacility>, List<TimedPath>> stopAlightingPaths = new HashMap<>();
    private final Map<Id<PtStopFacility>, List<TimedPath>> stopThroughPaths = new HashMap<>();
    /**
     * Stops where the person boarded or alighted during the current trip; these are removed from
     * the passed-through set when the trip closes.
     */
    private final Map<Id<Person>, Set<Id<PtStopFacility>>> personStopsInteracted = new HashMap<>();
    private final Map<Id<Person>, Set<Id<PtStopFacility>>> personStopsPassedThrough = new HashMap<>();

    /**
     * Not serialized, so after deserialization the schedule is null until setTransitSchedule is
     * called again.
     */
    private transient PtSchedule ptSchedule;
    private transient Map<Id<Link>, List<Id<PtStopFacility>>> linkToStops;

    public StopPassengerAnalysisHandler(PtSchedule ptSchedule) {
        setTransitSchedule(ptSchedule);
    }

    /**
     * Rebuilds the link-to-stop index from scratch; stops without a link are ignored, and stops
     * sharing a link are kept in the schedule's iteration order, which decides which one the
     * fallbacks pick.
     */
    public void setTransitSchedule(PtSchedule schedule) {
        this.ptSchedule = schedule;
        this.linkToStops = new HashMap<>();
        if (this.ptSchedule != null) {
            for (PtStopFacility stop : this.ptSchedule.getFacilities().values()) {
                if (stop.getLinkId() != null) {
                    linkToStops.computeIfAbsent(stop.getLinkId(), k -> new ArrayList<>()).add(stop.getId());
                }
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores the result maps, then gives the transient index an empty map so that lookups
        // find no stops instead of throwing, until a schedule is set.
        in.defaultReadObject();
        if (linkToStops == null) {
            linkToStops = new HashMap<>();
        }
    }

    @Override
    public void process(TransitDriverStartsEvent event) {
        // Drivers are remembered until reset, so all of their later boardings and alightings are
        // ignored.
        activeTransitDrivers.add(event.getDriverId());
    }

    @Override
    public void process(ActEndEvent event) {
        // Activity types ending in "interaction" are treated as part of the trip, so the path
        // keeps growing across transfers; any other type starts a new trip and replaces an
        // unfinished path.
        if (!event.getActType().endsWith("interaction")) {
            personCurrentPaths.put(event.getPersonId(), new ArrayList<>());
            personDepartureTimes.put(event.getPersonId(), event.getTime());
        }
    }

    @Override
    public void process(VehicleArrivesAtFacilityEvent event) {
        vehicle2stop.put(event.getVehicleId(), event.getFacilityId());
    }

    @Override
    public void process(VehicleDepartsAtFacilityEvent event) {
        vehicle2stop.remove(event.getVehicleId());
    }

    @Override
    public void process(PersonEntersVehicleEvent event) {
        if (activeTransitDrivers.contains(event.getPersonId())) {
            return;
        }

        // Added even when no trip is open; the link entries are then not stored, because the
        // person has no path.
        vehicleToPassengers.computeIfAbsent(event.getVehicleId(), k -> new HashSet<>()).add(event.getPersonId());

        Id<PtStopFacility> stopId = vehicle2stop.get(event.getVehicleId());
        if (stopId != null) {
            // putIfAbsent keeps the first boarding stop of the trip, so a transfer at a later stop
            // does not replace it.
            personBoardingStop.putIfAbsent(event.getPersonId(), stopId);
            personStopsInteracted.computeIfAbsent(event.getPersonId(), k -> new HashSet<>()).add(stopId);
        } else {
            // Fallback when the vehicle is not known to stand at a stop: take the first stop on
            // the last link of the path, e.g. path [a, b] with stops [s1, s2] on b gives s1; this
            // works only after an earlier leg of the same trip.
            List<Id<Link>> path = personCurrentPaths.get(event.getPersonId());
            if (path != null && !path.isEmpty()) {
                Id<Link> lastLink = path.get(path.size() - 1);
                List<Id<PtStopFacility>> stopsOnLink = linkToStops.get(lastLink);
                if (stopsOnLink != null) {
                    personBoardingStop.putIfAbsent(event.getPersonId(), stopsOnLink.get(0));
                    personStopsInteracted.computeIfAbsent(event.getPersonId(), k -> new HashSet<>()).add(stopsOnLink.get(0));
                }
            }
        }
    }

    @Override
    public void process(EnteredLinkEvent event) {
        Set<Id<Person>> passengers = vehicleToPassengers.get(event.getVehicleId());
        if (passengers != null) {
            for (Id<Person> personId : passengers) {
                List<Id<Link>> personPath = personCurrentPaths.get(personId);
                if (personPath != null) {
                    personPath.add(event.getLinkId());
                }
                
                // Every stop on the link counts as passed, including stops where the person later
                // boards or alights; those are filtered out when the trip closes.
                List<Id<PtStopFacility>> stopsOnLink = linkToStops.get(event.getLinkId());
                if (stopsOnLink != null) {
                    personStopsPassedThrough.computeIfAbsent(personId, k -> new HashSet<>()).addAll(stopsOnLink);
                }
            }
        }
    }

    @Override
    public void process(PersonLeavesVehicleEvent event) {
        if (activeTransitDrivers.contains(event.getPersonId())) {
            return;
        }

        // Removed before the alighting lookup, so further link entries of this vehicle no longer
        // extend this person's path.
        Set<Id<Person>> passengers = vehicleToPassengers.get(event.getVehicleId());
        if (passengers != null) {
            passengers.remove(event.getPersonId());
        }
        
        Id<PtStopFacility> alightingStopId = vehicle2stop.get(event.getVehicleId());

        // Same last-link fallback as for boarding.
        if (alightingStopId == null) {
            List<Id<Link>> path = personCurrentPaths.get(event.getPersonId());
            if (path != null && !path.isEmpty()) {
                Id<Link> lastLink = path.get(path.size() - 1);
                List<Id<PtStopFacility>> stopsOnLink = linkToStops.get(lastLink);
                if (stopsOnLink != null) {
                    alightingStopId = stopsOnLink.get(0);
                }
            }
        }

        if (alightingStopId != null) {
            // The alighting path is a copy of the trip so far; without a recorded departure, start
            // and end are both the alighting time, giving zero duration.
            List<Id<Link>> path = personCurrentPaths.get(event.getPersonId());
            List<Id<Link>> finalPath = (path != null) ? Collections.unmodifiableList(new ArrayList<>(path)) : Collections.emptyList();
            Double depTime = personDepartureTimes.get(event.getPersonId());
            
            TimedPath tp = new TimedPath(finalPath, (depTime != null ? depTime : event.getTime()), event.getTime());
            
            stopAlightingPaths.computeIfAbsent(alightingStopId, k -> new ArrayList<>()).add(tp);
            personStopsInteracted.computeIfAbsent(event.getPersonId(), k -> new HashSet<>()).add(alightingStopId);
        }
    }

    @Override
    public void process(ActStartEvent event) {
        if (!event.getActType().endsWith("interaction")) {
            Id<Person> personId = event.getPersonId();
            
            // All per-person state is removed here, whether or not a boarding path is stored.
            List<Id<Link>> completedPath = personCurrentPaths.remove(personId);
            Id<PtStopFacility> boardingStopId = personBoardingStop.remove(personId);
            Set<Id<PtStopFacility>> interacted = personStopsInteracted.remove(personId);
            Set<Id<PtStopFacility>> passedThrough = personStopsPassedThrough.remove(personId);
            Double depTime = personDepartureTimes.remove(personId);
            
            // No boarding path is stored if no boarding stop was found or no link was entered,
            // although an alighting path may already have been filed for that trip.
            if (boardingStopId != null && completedPath != null && !completedPath.isEmpty()) {
                List<Id<Link>> finalPath = Collections.unmodifiableList(new ArrayList<>(completedPath));
                TimedPath tp = new TimedPath(finalPath, (depTime != null ? depTime : event.getTime()), event.getTime());
               
                stopBoardingPaths.computeIfAbsent(boardingStopId, k -> new ArrayList<>()).add(tp);
                
                if (passedThrough != null) {
                    Set<Id<PtStopFacility>> interactedSet = (interacted != null) ? interacted : Collections.emptySet();
                    // Through stops are the passed stops minus the interacted ones, e.g. passed
                    // {s1, s2, s3} with boarding at s1 and alighting at s3 files the path only
                    // under s2.
                    for (Id<PtStopFacility> stopId : passedThrough) {
                        if (!interactedSet.contains(stopId)) {
                            stopThroughPaths.computeIfAbsent(stopId, k -> new ArrayList<>()).add(tp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the internal list itself for a known stop, and an immutable empty list otherwise.
     */
    public List<TimedPath> getBoardingPathsForStop(Id<PtStopFacility> stopId) {
        return stopBoardingPaths.getOrDefault(stopId, Collections.emptyList());
    }

    public List<TimedPath> getAlightingPathsForStop(Id<PtStopFacility> stopId) {
        return stopAlightingPaths.getOrDefault(stopId, Collections.emptyList());
    }
    
    public List<TimedPath> getThroughPathsForStop(Id<PtStopFacility> stopId) {
        return stopThroughPaths.getOrDefault(stopId, Collections.emptyList());
    }

    @Override
    public void reset() {
        personCurrentPaths.clear();
        personDepartureTimes.clear();
        vehicleToPassengers.clear();
        stopBoardingPaths.clear();
        stopAlightingPaths.clear();
        stopThroughPaths.clear();
        personBoardingStop.clear();
        personStopsInteracted.clear();
        personStopsPassedThrough.clear();
        activeTransitDrivers.clear();
        vehicle2stop.clear();
    }
}
