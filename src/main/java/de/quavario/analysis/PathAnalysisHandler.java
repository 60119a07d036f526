package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Person;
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

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An event handler that analyzes agent movements from start to finish.
 * It reconstructs the links traversed by each person in vehicles between two activities
 * and stores them in a queryable format for visualization and analysis.
 */
public class PathAnalysisHandler implements
        ActEndEventProcessor,
        PersonEntersVehicleEventProcessor,
        EnteredLinkEventProcessor,
        PersonLeavesVehicleEventProcessor,
        ActStartEventProcessor,
        TransitDriverStartsEventProcessor,
        Serializable {

    @Serial
    private static final long serialVersionUID = 2L;
	
    /**
     * One trip between two non-interaction activities, from the ActEndEvent time to the
     * ActStartEvent time.
     */
    public static class TimedPath implements Serializable {
		private static final long serialVersionUID = 1L;
		public final List<Id<Link>> path;
        public final double departureTime; // Time when the agent started this path
        public final double arrivalTime;   // Time when the agent arrived at its destination
        
        public TimedPath(List<Id<Link>> path, double departureTime, double arrivalTime) {
            this.path = path;
            this.departureTime = departureTime;
            this.arrivalTime = arrivalTime;
        }
    }
	
    // --- Fields for data collection ---
	// Stores the links being traversed by each person in their current leg
    private final Map<Id<Person>, List<Id<Link>>> personCurrentPaths = new HashMap<>();
    private final Map<Id<Person>, Double> personDepartureTimes = new HashMap<>();
    private final Map<Id<Vehicle>, Set<Id<Person>>> vehicleToPassengers = new HashMap<>();

    // --- Fields for final, queryable data ---
	// This maps a Link ID to a list of all paths that use that link, including timing info.
    private final Map<Id<Link>, List<TimedPath>> linkPathUsers = new HashMap<>();
    
    private final Set<Id<Person>> activeTransitDrivers = new HashSet<>();

    @Override
    public void process(TransitDriverStartsEvent event) {
        this.activeTransitDrivers.add(event.getDriverId());
    }
    
    @Override
    public void process(ActEndEvent event) {
		// A new leg begins for the person.
        if (!event.getActType().endsWith("interaction")) {
            // Interaction activities sit inside a trip, so only real activities start a new path;
            // a new path replaces any unfinished one.
            personCurrentPaths.put(event.getPersonId(), new ArrayList<>());
            personDepartureTimes.put(event.getPersonId(), event.getTime()); // Record departure time
        }
    }

    @Override
    public void process(PersonEntersVehicleEvent event) {
        // Transit drivers are not tracked as passengers.
        if (!activeTransitDrivers.contains(event.getPersonId())) {
            // A person is a passenger from boarding until leaving; every link the vehicle then
            // enters is added to their path.
            vehicleToPassengers.computeIfAbsent(event.getVehicleId(), k -> new HashSet<>()).add(event.getPersonId());
        }
    }

    @Override
    public void process(EnteredLinkEvent event) {
        final Set<Id<Person>> passengers = vehicleToPassengers.get(event.getVehicleId());
        if (passengers != null) {
            for (final Id<Person> personId : passengers) {
                final List<Id<Link>> personPath = personCurrentPaths.get(personId);
                if (personPath != null) {
                    // Passengers with no open path (no prior non-interaction ActEndEvent) are
                    // skipped.
                    personPath.add(event.getLinkId());
                }
            }
        }
    }

    @Override
    public void process(PersonLeavesVehicleEvent event) {
        // Transit drivers are not tracked as passengers.
        if (!activeTransitDrivers.contains(event.getPersonId())) {
            final Set<Id<Person>> passengers = vehicleToPassengers.get(event.getVehicleId());
            if (passengers != null) {
                passengers.remove(event.getPersonId());
            }
        }
    }

    @Override
    public void process(ActStartEvent event) {
        if (!event.getActType().endsWith("interaction")) {
            final Id<Person> personId = event.getPersonId();
            // Both entries are removed even when the path is discarded, so a leg never carries
            // over to the next activity.
            final List<Id<Link>> completedPath = personCurrentPaths.remove(personId);
            final Double depTime = personDepartureTimes.remove(personId);

            // Trips that entered no link are not recorded.
            if (completedPath != null && !completedPath.isEmpty() && depTime != null) {
                // One read-only path object is shared by every link it uses; a link entered twice
                // gets the same TimedPath twice.
                final List<Id<Link>> finalPath = Collections.unmodifiableList(completedPath);
                final TimedPath timedPath = new TimedPath(finalPath, depTime, event.getTime());
                
                for (final Id<Link> linkId : finalPath) {
                    linkPathUsers.computeIfAbsent(linkId, k -> new ArrayList<>()).add(timedPath);
                }
            }
        }
    }

	/**
	 * Returns the list of paths that traverse a given link.
	 * @param linkId The ID of the link to query.
	 * @return A list of paths that use the link, or an empty list if none are found.
	 */
    public List<TimedPath> getPathsForLink(Id<Link> linkId) {
        // The returned list is the live internal list, or a shared immutable empty list.
        return linkPathUsers.getOrDefault(linkId, Collections.emptyList());
    }

    @Override
    public void reset() {
        personCurrentPaths.clear();
        personDepartureTimes.clear();
        vehicleToPassengers.clear();
        linkPathUsers.clear();
        activeTransitDrivers.clear();
    }
}
