package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.ActEndEvent;
import de.quavario.simInfra.simulationEvents.ActEndEventProcessor;
import de.quavario.simInfra.simulationEvents.ActStartEvent;
import de.quavario.simInfra.simulationEvents.ActStartEventProcessor;
import de.quavario.simInfra.simulationEvents.DepartureEvent;
import de.quavario.simInfra.simulationEvents.DepartureEventProcessor;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEventProcessor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * The {@code PersonMovementHandler} processes simulation events 
 * to build a history of every person's movement. It ingests raw events and reconstructs
 * each person's journey as a sequence of legs, each defined by a start and end coordinate, a 
 * departure time, and an arrival time.
 *
 * <p>This class is designed for analysis and visualization:
 * <ul>
 *   <li><b>Event Processing:</b> It implements various event processor interfaces to listen for
 *       departures, vehicle entries, activity starts/ends, etc.</li>
 *   <li><b>Movement History:</b> It organizes movements for each person into a time-ordered list,
 *       allowing for efficient queries about a person's state at any point in time.</li>
 *   <li><b>Spatial Indexing:</b> It can create a {@link Quadtree} spatial index of all movement
 *       legs, enabling fast bounding-box queries to find which people are visible in a
 *       given map view.</li>
 *   <li><b>Positional Logic:</b> It interpolates a person's position between their start and
 *       end coordinates based on the current simulation time.</li>
 * </ul>
 * The class is serializable to allow for saving and loading of processed event data.
 */
@SuppressWarnings("FieldMayBeFinal")
public class PersonMovementHandler implements
        ActEndEventProcessor,
        DepartureEventProcessor,
        ActStartEventProcessor,
        PersonEntersVehicleEventProcessor,
        Serializable {

    @Serial
    private static final long serialVersionUID = 1L;
    private static final Comparator<PersonFromEventsLegInfo> ENTER_TIME_COMPARATOR =
            Comparator.comparingDouble(PersonFromEventsLegInfo::departureTime);

    /**
     * Transient: the quadtree is rebuilt from personMovements in readObject rather than
     * serialized.
     */
    private transient Quadtree personLegIndex = new Quadtree();
    private final Map<Id<Person>, List<PersonFromEventsLegInfo>> personMovements = new HashMap<>();
    private final Map<Id<Person>, PersonFromEventsLegInfo> inProgressMoves = new HashMap<>();
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative, so maxTime stays at
     * that tiny positive value until a later time is seen.
     */
    private double maxTime = Double.MIN_VALUE;
    private double minTime = Double.MAX_VALUE;
    private Map<Id<Person>, MStudioCoord> personId2previousActEndEvent= new HashMap<>();
    private final Map<Id<Person>, Double> personId2lastVehicleEntryTime = new HashMap<>();

    /**
     * A data class that immutably holds the rendered state of a person on the map at a specific
     * point in time. It combines basic leg information with computed data like position and angle.
     *
     * @param id            The unique ID of the person.
     * @param x             The x-coordinate on the map.
     * @param y             The y-coordinate on the map.
     * @param angle         The orientation angle for rendering (e.g., for an arrow).
     * @param mode          The current transport mode (e.g., "walk", "car", "pt").
     * @param departureTime The time the leg began.
     * @param arrivalTime   The time the leg ended.
     */
    public record RenderablePerson(
            Id<Person> id,
            double x,
            double y,
            double angle,
            String mode,
            double departureTime,
            double arrivalTime
    ) implements PersonLegAttributes, Serializable {}

    /**
     * A data class to store a person's state for a single movement leg, parsed directly from events.
     * An in-progress instance is created when a person departs and replaced by a completed one when they arrive.
     *
     * @param personId        The unique ID of the person.
     * @param start           The starting coordinate of the leg. Can be null.
     * @param end             The ending coordinate of the leg. Null while the leg is in progress.
     * @param departureTime   The simulation time when the leg started.
     * @param arrivalTime     The simulation time when the leg ended, or -1.0 while in progress.
     * @param mode            The transportation mode for this leg (e.g., "walk", "car").
     * @param vehicleEntryTime The time the person entered a vehicle, or -1.0 if not applicable.
     */
     public record PersonFromEventsLegInfo(
             Id<Person> personId,
             MStudioCoord start,
             MStudioCoord end,
             double departureTime,
             double arrivalTime,
             String mode,
             double vehicleEntryTime
     ) implements PersonLegAttributes, Serializable {

         /**
          * Convenience constructor for legs without a vehicle entry time.
          */
         public PersonFromEventsLegInfo(Id<Person> personId, MStudioCoord start, MStudioCoord end,
                                        double departureTime, double arrivalTime, String mode) {
             this(personId, start, end, departureTime, arrivalTime, mode, -1.0);
         }
     }

    /**
     * An interface for data records that represent a single leg of a person's journey,
     * providing a common set of accessors.
     */
    public interface PersonLegAttributes extends Serializable {
        String mode();
        double departureTime();
        double arrivalTime();
    }

    /**
     * Custom deserializer method. It's called by Java when reconstructing the object.
     * It calls `defaultReadObject()` to restore all serializable fields and then re-initializes
     * the transient spatial index, as its contents are not serialized.
     */
    @Serial
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Step 1: Read all non-transient fields from the stream.
        in.defaultReadObject();

        // Step 2: Re-initialize the transient 'personLegIndex' object, as its content was not saved.
        this.personLegIndex = new Quadtree();

        // Step 3: Build the spatial index from the restored 'personMovements' data.
        buildSpatialIndex();
    }

    /**
     * Populates the spatial index from the completed movements in the {@code personMovements} map.
     */
    public void buildSpatialIndex() {
        // The index can be null after deserialization paths that skip field initializers.
        if (this.personLegIndex == null) {
            this.personLegIndex = new Quadtree();
        }

        // Legs are inserted again on every call, so calling this twice without a fresh Quadtree
        // indexes each leg twice.
        for (final List<PersonFromEventsLegInfo> legs : this.personMovements.values()) {
            for (final PersonFromEventsLegInfo leg : legs) {
                if (leg.start() != null && leg.end() != null) {
                    // Envelope orders each axis pair itself, so legs running in any direction get
                    // a valid bounding box.
                    final Envelope legEnvelope = new Envelope(
                            leg.start().getX(), leg.end().getX(),
                            leg.start().getY(), leg.end().getY()
                    );
                    this.personLegIndex.insert(legEnvelope, leg);
                }
            }
        }
    }

    @Override
    public void process(final DepartureEvent event) {
        this.maxTime = Math.max(this.maxTime, event.getTime());
        this.minTime = Math.min(this.minTime, event.getTime());
        // A later departure before the matching ActStartEvent overwrites the earlier in-progress
        // leg. The start is the coordinate of the person's last ActEndEvent, or null if none was
        // seen.
        this.inProgressMoves.put(event.getPersonId(),
                new PersonFromEventsLegInfo(event.getPersonId(), personId2previousActEndEvent.get(event.getPersonId()), null, event.getTime(), -1.0, event.getLegMode()));
    }

    /** Returns the internal map of all completed person movements. */
    public Map<Id<Person>, List<PersonFromEventsLegInfo>> getPersonMovements() {
        return this.personMovements;
    }

    private void addCompletedMovement(Id<Person> personId, PersonFromEventsLegInfo segment) {
        // Legs are appended in arrival order; findSegmentForTime's binary search assumes they are
        // also sorted by departure time.
        this.personMovements.computeIfAbsent(personId, k -> new ArrayList<>()).add(segment);
    }

    /** Retrieves the complete, ordered movement history for a specific person. */
    public List<PersonFromEventsLegInfo> getMovementHistory(final Id<Person> personId) {
        return this.personMovements.get(personId);
    }

    /**
     * Discards all in-progress movements and rebuilds the spatial index from the completed movements.
     */
    public void finishProcessing() {
        // Count the in-progress movements that are dropped
        System.out.println("Finish processing person movements...");
        // The loop only counts in-progress legs for progress output; they are then discarded.
        int n = 0;
        for(Map.Entry<Id<Person>, PersonFromEventsLegInfo> entry : inProgressMoves.entrySet()) {
            n++;
            if(n%10000 == 0) {
                System.out.println("Processed "+n+" in-progress vehicle movements.");
            }
        }

        // Clear the in-progress map as it's no longer needed
        this.inProgressMoves.clear();

        // Build the spatial index from the completed movements
        this.buildSpatialIndex();
    }

    /**
     * Gets a list of renderable data for ALL persons at a given time. Use
     * {@link #getVisiblePersonPositionsAtTime} for better performance in a GUI context.
     *
     * @param time    The simulation time to query.
     * @param network The network; if {@code null}, an empty list is returned.
     * @return A list of {@link RenderablePerson} records for all persons active at the given time.
     */
    public List<RenderablePerson> getPersonPositionsAtTime(double time, Network network) {
        List<RenderablePerson> positions = new ArrayList<>();
        if (network == null) return positions;

        for (final Id<Person> personId : this.personMovements.keySet()) {
            final RenderablePerson rv = this.getPersonStateAtTime(personId, time, network);
            if (rv != null) {
                positions.add(rv);
            }
        }
        return positions;
    }

    /**
     * Calculates the detailed state (position, mode, etc.) of a single person at a specific point in time.
     *
     * @param personId The person to query.
     * @param time     The simulation time to query.
     * @param network  The network; only checked for {@code null}.
     * @return A {@code RenderablePerson} record if the person is active at the given time, otherwise {@code null}.
     */
    public RenderablePerson getPersonStateAtTime(final Id<Person> personId, final double time, final Network network) {
        var history = this.personMovements.get(personId);
        if ((network == null) || history == null) {
            return null;
        }
        PersonFromEventsLegInfo activeSegment = findSegmentForTime(history, time);

        if (activeSegment == null) {
            return null;
        }

        double fromX = activeSegment.start.getX();
        double fromY = activeSegment.start.getY();
        double toX = activeSegment.end.getX();
        double toY = activeSegment.end.getY();

        // The angle uses the whole leg direction, even while the person waits at the start.
        double angle = Math.atan2(toY - fromY, toX - fromX);
        double enterTime = activeSegment.departureTime();
        double leaveTime = activeSegment.arrivalTime();
        double duration = leaveTime - enterTime;
        String mode = activeSegment.mode;

        double currentX, currentY;
        // A leg with a vehicle entry time keeps the person at the start until boarding, then moves
        // them over the ride only; e.g. departure 100, entry 160, arrival 260, time 210 gives
        // fraction (210-160)/100 = 0.5.
        if (activeSegment.vehicleEntryTime() >= 0.0) {
            if (time < activeSegment.vehicleEntryTime()) {
                currentX = fromX;
                currentY = fromY;
                // While waiting, the mode becomes "wait_" plus the lower-cased leg mode, or "wait"
                // when the mode is null.
                mode = waitModeFor(activeSegment.mode());
            } else {
                double rideDuration = leaveTime - activeSegment.vehicleEntryTime();
                // A ride of (near) zero length would divide by zero, so the person is placed at
                // the end point.
                if (rideDuration > 1e-9) {
                    // The fraction is clamped to [0, 1] so rounding never places the person beyond
                    // either end.
                    double fraction = Math.max(0, Math.min(1, (time - activeSegment.vehicleEntryTime()) / rideDuration));
                    currentX = fromX + (fraction * (toX - fromX));
                    currentY = fromY + (fraction * (toY - fromY));
                } else {
                    currentX = toX;
                    currentY = toY;
                }
            }
        } else {
            if (duration > 1e-9) {
                double fraction = Math.max(0, Math.min(1, (time - enterTime) / duration));
                currentX = fromX + (fraction * (toX - fromX));
                currentY = fromY + (fraction * (toY - fromY));
            } else {
                currentX = toX;
                currentY = toY;
            }
        }

        return new RenderablePerson(personId, currentX, currentY, angle, mode, enterTime, leaveTime);
    }

    private static String waitModeFor(final String mode) {
        if (mode == null) {
            return "wait";
        }
        String normalized = mode.toLowerCase();
        return "wait_" + normalized;
    }

    /**
     * A helper method to find which movement leg a person is on at a given time.
     * It uses a binary search on the time-sorted list of leg records for efficiency.
     *
     * @param history The time-sorted list of movement legs for a single person.
     * @param time The simulation time to query.
     * @return The {@code PersonFromEventsLegInfo} that is active at the given time, or {@code null} if none.
     */
    private PersonFromEventsLegInfo findSegmentForTime(final List<PersonFromEventsLegInfo> history, final double time) {
        if (history == null || history.isEmpty()) {
            return null;
        }

        final int index = Collections.binarySearch(
                history,
                new PersonFromEventsLegInfo(null, null, null, time, 0, null),
                ENTER_TIME_COMPARATOR
        );

        final int candidateIndex;
        if (index >= 0) {
            int i = index;
            // An exact hit may land on any of several legs with the same departure time, so step
            // back to the first of them before scanning forward.
            while (i > 0 && history.get(i - 1).departureTime() == time) {
                i--;
            }
            candidateIndex = i;
        } else {
            // binarySearch returns -(insertion point) - 1, so this is the last leg departing
            // before the query time; e.g. index -4 gives candidate 2, and -1 gives -1 (query
            // precedes every leg).
            candidateIndex = -index - 2;
        }

        if (candidateIndex < 0) {
            return null;
        }

        // Scanning forward covers legs sharing a departure time and overlapping legs; the loop
        // stops at the first leg departing after the query time.
        for (int i = candidateIndex; i < history.size(); i++) {
            PersonFromEventsLegInfo candidate = history.get(i);
            if (candidate.departureTime() > time) {
                break;
            }
            if (time >= candidate.departureTime() && time <= candidate.arrivalTime()) {
                return candidate;
            }
        }

        return null;
    }
    
	/**
	 * Queries the spatial index for all persons whose movement legs are visible within a given area at a specific time.
	 * This is the primary method for rendering persons on the map view.
	 *
	 * @param time          The current simulation time.
	 * @param queryEnvelope The geographical bounding box to query.
	 * @return A list of {@link RenderablePerson} objects that are active at the specified time and location.
	 */
	public List<RenderablePerson> getVisiblePersonPositionsAtTime(final double time, final Envelope queryEnvelope) {
		final List<RenderablePerson> positions = new ArrayList<>();
		// An empty index returns nothing, so buildSpatialIndex or finishProcessing must have run
		// first.
		if (queryEnvelope == null || this.personLegIndex.isEmpty()) {
			return positions;
		}

		final List<PersonFromEventsLegInfo> visibleLegs = this.personLegIndex.query(queryEnvelope);
		final Set<Id<Person>> processedPersons = new HashSet<>();

		for (final PersonFromEventsLegInfo leg : visibleLegs) {
			// The quadtree query returns legs whose boxes intersect the view; the time check then
			// keeps only the active ones.
			if (time >= leg.departureTime() && time <= leg.arrivalTime()) {
				final var personId = leg.personId();
				// Each person is drawn once, from the first matching leg whose computed point lies
				// in the view.
				if (processedPersons.contains(personId)) continue;
				
				final double fromX = leg.start().getX();
				final double fromY = leg.start().getY();
				final double toX = leg.end().getX();
				final double toY = leg.end().getY();
				final double duration = leg.arrivalTime() - leg.departureTime();
				String mode = leg.mode();

				double currentX, currentY;
				if (leg.vehicleEntryTime() >= 0.0) {
					if (time < leg.vehicleEntryTime()) {
						currentX = fromX;
						currentY = fromY;
						mode = waitModeFor(leg.mode());
					} else {
						double rideDuration = leg.arrivalTime() - leg.vehicleEntryTime();
						if (rideDuration > 1e-9) {
							double fraction = Math.max(0, Math.min(1, (time - leg.vehicleEntryTime()) / rideDuration));
							currentX = fromX + (fraction * (toX - fromX));
							currentY = fromY + (fraction * (toY - fromY));
						} else {
							currentX = toX;
							currentY = toY;
						}
					}
				} else if (duration > 1e-9) {
					final double fraction = Math.max(0, Math.min(1, (time - leg.departureTime()) / duration));
					currentX = fromX + (fraction * (toX - fromX));
					currentY = fromY + (fraction * (toY - fromY));
				} else {
					currentX = toX;
					currentY = toY;
				}
				
				// Final check to ensure the calculated point is still within the query envelope.
				if(queryEnvelope.contains(currentX, currentY)) {
					final double angle = Math.atan2(toY - fromY, toX - fromX);
					positions.add(new RenderablePerson(personId, currentX, currentY, angle, mode, leg.departureTime(), leg.arrivalTime()));
					processedPersons.add(personId);
				}
			}
		}
		return positions;
	}
	
	/**
	 * Gets the positions of all persons that are moving at a given time. The position is a linear
	 * interpolation between the start and end of the active leg over the whole leg duration; vehicle
	 * entry times are ignored.
	 *
	 * @param time          The current simulation time.
	 * @param network       The network; if {@code null}, an empty list is returned.
	 * @param visibleLinkIds The currently visible link IDs; if {@code null} or empty, an empty list is returned.
	 * @return A list of {@link RenderablePerson} objects for all persons active at the given time.
	 */
	public List<RenderablePerson> getVisibleVehiclePositionsAtTime(double time, Network network, Set<Id<Link>> visibleLinkIds) {
		final List<RenderablePerson> positions = new ArrayList<>();
		if (network == null || visibleLinkIds == null || visibleLinkIds.isEmpty()) {
			return positions;
		}

		for (final var personId : this.personMovements.keySet()) {
            final var history = this.personMovements.get(personId);

            if(history == null) continue;

            final PersonFromEventsLegInfo activeSegment = findSegmentForTime(history, time);

            if (activeSegment == null) {
                continue;
            }

            double fromX = activeSegment.start.getX();
            double fromY = activeSegment.start.getY();
            double toX = activeSegment.end.getX();
            double toY = activeSegment.end.getY();

            // The angle gives the direction of travel
            final double angle = Math.atan2(toY - fromY, toX - fromX);
            double enterTime = activeSegment.departureTime();
            double leaveTime = activeSegment.arrivalTime();
            double duration = leaveTime - enterTime;

            double currentX, currentY;
            // Unlike the other position methods, the vehicle entry time is ignored here, so
            // waiting time is spread over the movement.
            if (duration > 1e-9) {
                double fraction = Math.max(0, Math.min(1, (time - enterTime) / duration));
                currentX = fromX + (fraction * (toX - fromX));
                currentY = fromY + (fraction * (toY - fromY));
            } else {
                currentX = toX;
                currentY = toY;
            }

            String mode = activeSegment.mode;
            positions.add(new RenderablePerson(personId, currentX, currentY, angle, mode, enterTime, leaveTime));
        }

		return positions;
	}

    /**
     * Resets the handler, clearing all stored movement data.
     */
    @Override
    public void reset() {
        this.personMovements.clear();
        this.inProgressMoves.clear();
        this.personId2previousActEndEvent.clear();
        this.personId2lastVehicleEntryTime.clear();
        this.personLegIndex = new Quadtree();
        this.maxTime = Double.MIN_VALUE;
        this.minTime = Double.MAX_VALUE;
    }

    /** Checks if movement data for a given vehicle ID exists. */
    public boolean isVehicleTracked(final Id<Vehicle> vehicleId) {
        return this.personMovements.containsKey(vehicleId);
    }

    /** Returns the time of the latest event processed. */
    public double getMaxTime() {
        return this.maxTime;
    }

    /** Returns the time of the earliest event processed. */
    public double getMinTime() {
        return this.minTime;
    }
    
    @Override
    public void process(final ActEndEvent event) {
        this.personId2previousActEndEvent.put(event.getPersonId(), event.getCoord());
    }

    @Override
    public void process(final PersonEntersVehicleEvent event) {
        this.personId2lastVehicleEntryTime.put(event.getPersonId(), event.getTime());
    }

    @Override
    public void process(final ActStartEvent event) {
        this.maxTime = Math.max(this.maxTime, event.getTime());
        // Removing here means a second ActStartEvent without a new departure records nothing.
        final var inProgress = this.inProgressMoves.remove(event.getPersonId());
        // Legs with no start coordinate (no prior ActEndEvent) or no end coordinate are dropped,
        // so every stored leg has both ends, which the position methods rely on when they read
        // start and end without a null check.
        if (inProgress != null && inProgress.start() != null && event.getCoord() != null) {
            final Double lastVehicleEntry = this.personId2lastVehicleEntryTime.get(event.getPersonId());
            // The entry time counts only if it falls inside this leg's [departure, arrival]
            // window; an entry left over from an earlier leg is ignored and the leg is treated as
            // vehicle-less (-1.0).
            final double vehicleEntryTime = (lastVehicleEntry != null
                    && lastVehicleEntry >= inProgress.departureTime
                    && lastVehicleEntry <= event.getTime()) ? lastVehicleEntry : -1.0;

            this.addCompletedMovement(event.getPersonId(), new PersonFromEventsLegInfo(
                    event.getPersonId(),
                    inProgress.start,
                    event.getCoord(),
                    inProgress.departureTime,
                    event.getTime(),
                    inProgress.mode,
                    vehicleEntryTime
                ));
        }
    }

}
