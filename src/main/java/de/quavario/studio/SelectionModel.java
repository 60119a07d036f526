/*
 * Keeps the editor's current selection as one set for each kind of element, from network nodes and
 * links through transit routes, plan elements, zones, flows and trips read from CSV, DRT items,
 * annotations and signals. It answers add, toggle, clear and membership queries on those sets.
 * Vehicles, persons and activities taken from events runs are stored with the layer id of their
 * run, so equal ids from two runs stay apart, and dropSelectionOfMissingEventsLayers prunes them
 * when a run leaves the panel. The population person set is rebuilt from the selected plan
 * activities and legs whenever these change through the plan-element methods. Most mutators change
 * state silently, so listeners only learn of a change when notifyListener runs. notifyListener
 * pushes read-only views to the panel's SelectionListener and then runs the DRT listener.
 */
package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.events.ActivityFromEvents;
import de.quavario.studio.events.PersonFromEvents;
import de.quavario.studio.events.VehicleFromEvents;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimePoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectionModel {

	/**
	 * Insertion-ordered sets, so iteration and getCurrentSelectionAsList follow the order in which
	 * elements were picked, and a repeated add leaves the set unchanged.
	 */
	private final Set<Node> selectedNodes = new LinkedHashSet<>();
	private final Set<Link> selectedLinks = new LinkedHashSet<>();
	private final Set<PtStopFacility> selectedStopFacilities = new LinkedHashSet<>();
	private final Set<PtLine> selectedTransitLines = new LinkedHashSet<>();
	private final Set<PtRoute> selectedTransitRoutes = new LinkedHashSet<>();
	/**
	 * Holds layer-scoped refs rather than bare ids; getSelectedVehicleIds gives the flattened
	 * view.
	 */
	private final Set<VehicleRef> selectedVehicles = new LinkedHashSet<>();
	private final Set<ActivityRef> selectedActivities = new LinkedHashSet<>();
	/**
	 * Trains are kept by bare id with no events-layer scope, unlike vehicles and events persons.
	 */
	private final Set<Id<Vehicle>> selectedTrainIds = new LinkedHashSet<>();

	/**
	 * Facilities are toggled through toggleSelection and count as deletable in
	 * hasSelectionWhichCanBeDeleted.
	 */
	private final Set<Facility> selectedFacilities = new LinkedHashSet<>();

	/**
	 * Membership here is by equals, except in removePolygonsFromSelection, which removes by
	 * identity.
	 */
	private final Set<PolygonLayerManager.PolygonFeature> selectedPolygons = new LinkedHashSet<>();
	/**
	 * A HashSet, so selected trips come back in no fixed order, unlike the sets backed by
	 * LinkedHashSet.
	 */
	private final Set<TripsLayerManager.SimpleTrip> selectedTrips = new HashSet<>();
	private final Set<CountStation> selectedCounts = new LinkedHashSet<>();
	/**
	 * Also a HashSet, and the only set handed out by its getter without a read-only wrapper.
	 */
	private final Set<XyTimePoint> selectedXyTimePoints = new HashSet<>();
	/**
	 * Plan activities and legs are keyed by PlanElementId; both sets feed
	 * rebuildSelectedPersonsFromPopulation.
	 */
	private final Set<PlanElementId> selectedPlanActivities = new LinkedHashSet<>();
	private final Set<PlanElementId> selectedPlanLegs = new LinkedHashSet<>();
	/**
	 * Derived from the two plan-element sets. A rebuild replaces its contents, so a person added
	 * here directly stays only until the next plan-element change that triggers a rebuild.
	 */
	private final Set<PersonRef> selectedPersonsFromPopulation = new HashSet<>();
	/**
	 * Layer-scoped like selectedVehicles: toggling the same person id from another layer adds a
	 * second entry.
	 */
	private final Set<EventsPersonRef> selectedPersonsFromEvents = new LinkedHashSet<>();

	/** A vehicle selected by its id, scoped to the {@link EventsProcessing#getLayerId() layer} it came from.
	 *  Keyed by value, so selecting twice deselects. */
	private record VehicleRef(String layerId, Id<Vehicle> vehicleId) {}

	/** A person selected by its id, scoped to the {@link EventsProcessing#getLayerId() layer} it came from,
	 *  like {@link VehicleRef}. Keyed by value, so selecting twice deselects. */
	private record EventsPersonRef(String layerId, Id<Person> personId) {}

	/** An activity selection, scoped to the {@link EventsProcessing#getLayerId() layer} it came from.
	 *  Keyed by value, so selecting twice deselects. */
	private record ActivityRef(String layerId, ActivityAnalysisHandler.PersonActivityInfo activity) {}
	/**
	 * Zones, flows and legs from the legs layers. hasSelection counts them, but
	 * hasSelectionWhichCanBeDeleted does not, and getCurrentSelectionAsList leaves them out.
	 */
	private final Set<LegsLayerManager.LegZone> selectedLegZones = new HashSet<>();
	private final Set<LegsLayerManager.LegFlow> selectedLegFlows = new HashSet<>();
	private final Set<LegsLayerManager.SimpleLeg> selectedLegs = new HashSet<>();
	/**
	 * DRT zones, flows and legs, cleared as a group by clearDrtSelection. They are not among the
	 * sets that notifyListener passes to the SelectionListener.
	 */
	private final Set<DrtLegsLayerManager.DrtZone> selectedDrtZones = new HashSet<>();
	private final Set<DrtLegsLayerManager.DrtFlow> selectedDrtFlows = new HashSet<>();
	private final Set<DrtLegsLayerManager.DrtLeg> selectedDrtLegs = new HashSet<>();
	/**
	 * A callback with no arguments. It runs at the end of every notifyListener call, and from
	 * clearSelection when something was cleared.
	 */
	private Runnable drtSelectionListener;
	private final Set<AnnotationManager.Annotation> selectedAnnotations = new LinkedHashSet<>();
	private final Set<DrtAreaManager.DrtPolygon> selectedDrtAreas = new LinkedHashSet<>();
	/**
	 * DRT stops share the PtStopFacility type with ordinary stops but live in their own set.
	 * toggleSelection never reaches it; only toggleDrtStopSelection and addDrtStopToSelection do.
	 */
	private final Set<PtStopFacility> selectedDrtStops = new LinkedHashSet<>();

	/** Currently selected signals and whole signal systems. */
	private final Set<Signal> selectedSignals = new LinkedHashSet<>();
	private final Set<SignalSystem> selectedSignalSystems = new LinkedHashSet<>();

	/** The events run the signal selection is bound to; cleared together with the signal selection. */
	private EventsProcessing signalSelectionRun;

	/**
	 * The single full-selection callback; only notifyListener calls it, and it is skipped when
	 * null.
	 */
	private QuavaRioPanel.SelectionListener selectionListener;

	/**
	 * A read-only live view: later selection changes show through it, and attempts to modify it
	 * throw UnsupportedOperationException.
	 */
	public Set<Signal> getSelectedSignals() {
		return Collections.unmodifiableSet(selectedSignals);
	}

	public Set<SignalSystem> getSelectedSignalSystems() {
		return Collections.unmodifiableSet(selectedSignalSystems);
	}

	/**
	 * Null is ignored, and adding a signal that is already selected leaves the set unchanged; no
	 * listener is notified.
	 */
	public void addSignalToSelection(Signal signal) {
		if (signal != null) {
			selectedSignals.add(signal);
		}
	}

	public void addSignalSystemToSelection(SignalSystem system) {
		if (system != null) {
			selectedSignalSystems.add(system);
		}
	}

	/**
	 * dropSelectionOfMissingEventsLayers reads this to clear the signal selection once the run's
	 * layer is gone.
	 */
	public EventsProcessing getSignalSelectionRun() {
		return signalSelectionRun;
	}

	/**
	 * Leaves the selected signals untouched. With a null run the signal selection is bound to no
	 * layer and survives layer pruning.
	 */
	public void setSignalSelectionRun(EventsProcessing run) {
		this.signalSelectionRun = run;
	}

	/** Clears the signal/signal-system selection and the bound events run; returns whether there was anything. */
	public boolean clearSignalSelection() {
		// changed looks only at the two sets, so a bound run with no signals gives false while
		// still being cleared below.
		boolean changed = !selectedSignals.isEmpty() || !selectedSignalSystems.isEmpty();
		selectedSignals.clear();
		selectedSignalSystems.clear();
		signalSelectionRun = null;
		return changed;
	}

	/**
	 * Zones and flows of the trips layer; backed by HashSet, so their order is unspecified.
	 */
	private final Set<TripsLayerManager.TripZone> selectedTripZones = new HashSet<>();
	private final Set<TripsLayerManager.TripFlow> selectedTripFlows = new HashSet<>();

	/** Selected trips-from-CSV zones. */
	public Set<TripsLayerManager.TripZone> getSelectedTripZones() {
		return Collections.unmodifiableSet(selectedTripZones);
	}

	/** Selected trips-from-CSV flows. */
	public Set<TripsLayerManager.TripFlow> getSelectedTripFlows() {
		return Collections.unmodifiableSet(selectedTripFlows);
	}

	/**
	 * Zones and flows of the difference layer. notifyListener does not pass them to the
	 * SelectionListener; they are reachable through the getters and getCurrentSelectionAsList.
	 */
	private final Set<FlowComparisonManager.DiffZone> selectedFlowDiffZones = new HashSet<>();
	private final Set<FlowComparisonManager.DiffFlow> selectedFlowDiffFlows = new HashSet<>();

	/** Selected scenario-difference zones (Flow Difference layer). Not deletable. */
	public Set<FlowComparisonManager.DiffZone> getSelectedFlowDiffZones() {
		return Collections.unmodifiableSet(selectedFlowDiffZones);
	}

	/** Selected scenario-difference flows (Flow Difference layer). Not deletable. */
	public Set<FlowComparisonManager.DiffFlow> getSelectedFlowDiffFlows() {
		return Collections.unmodifiableSet(selectedFlowDiffFlows);
	}

	/** Adds a scenario-difference zone to the selection. */
	public void addFlowDiffZoneToSelection(FlowComparisonManager.DiffZone zone) {
		// Null is skipped, and nothing is notified.
		if (zone != null) {
			selectedFlowDiffZones.add(zone);
		}
	}

	/** Adds a scenario-difference flow to the selection. */
	public void addFlowDiffFlowToSelection(FlowComparisonManager.DiffFlow flow) {
		if (flow != null) {
			selectedFlowDiffFlows.add(flow);
		}
	}

	/**
	 * Stops and routes of the transit difference layer. clearTransitComparisonSelection clears
	 * them alone, and clearSelection clears them together with everything else.
	 */
	private final Set<TransitComparisonManager.StopDiff> selectedTransitStopDiffs = new LinkedHashSet<>();
	private final Set<TransitComparisonManager.RouteDiff> selectedTransitRouteDiffs = new LinkedHashSet<>();

	/** Selected scenario-difference stops (Transit Difference layer). Not deletable. */
	public Set<TransitComparisonManager.StopDiff> getSelectedTransitStopDiffs() {
		return Collections.unmodifiableSet(selectedTransitStopDiffs);
	}

	/** Selected scenario-difference routes (Transit Difference layer). Not deletable. */
	public Set<TransitComparisonManager.RouteDiff> getSelectedTransitRouteDiffs() {
		return Collections.unmodifiableSet(selectedTransitRouteDiffs);
	}

	/** Adds a scenario-difference stop to the selection. */
	public void addTransitStopDiffToSelection(TransitComparisonManager.StopDiff stop) {
		if (stop != null) {
			selectedTransitStopDiffs.add(stop);
		}
	}

	/** Adds a scenario-difference route to the selection. */
	public void addTransitRouteDiffToSelection(TransitComparisonManager.RouteDiff route) {
		if (route != null) {
			selectedTransitRouteDiffs.add(route);
		}
	}

	/** Clears the transit-difference selection. */
	public void clearTransitComparisonSelection() {
		// Unlike clearNodeSelection and the other boolean clear methods, this returns nothing and
		// notifies nobody.
		selectedTransitStopDiffs.clear();
		selectedTransitRouteDiffs.clear();
	}

	/** Selected annotations. */
	public Set<AnnotationManager.Annotation> getSelectedAnnotations() {
		return Collections.unmodifiableSet(selectedAnnotations);
	}

	/** Selected DRT service areas. */
	public Set<DrtAreaManager.DrtPolygon> getSelectedDrtAreas() {
		return Collections.unmodifiableSet(selectedDrtAreas);
	}

	/** Selected DRT stop facilities. */
	public Set<PtStopFacility> getSelectedDrtStops() {
		return Collections.unmodifiableSet(selectedDrtStops);
	}

	/** Currently selected xy-time points (the live set). Cleared by {@link #clearSelection()}. */
	public Set<XyTimePoint> getSelectedXyTimePoints() {
		// Because the set is not wrapped, callers can add or remove points through it without
		// notifyListener running.
		return selectedXyTimePoints;
	}

	/** Adds an xy-time point and notifies the selection listeners. */
	public void addXyTimePointToSelection(XyTimePoint pt) {
		// Unlike most add methods this notifies at once, even when the point was already selected.
		selectedXyTimePoints.add(pt);
		notifyListener();
	}

	private final QuavaRioPanel panel;

	/**
	 * Keeps the panel for route-to-line and events-layer lookups; every selection set starts empty
	 * and no listener is set.
	 */
	public SelectionModel(QuavaRioPanel panel, PopulationManager populationManager) {
		this.panel = panel;
	}

	/** The transit line a route belongs to, or {@code null} if there is no panel. */
	private PtLine parentLineOf(PtRoute route) {
		// toggleSelection calls this for the toggled route and, when deselecting, once for every
		// other selected route, so each call goes to the panel.
		return panel != null ? panel.findParentLineForRoute(route) : null;
	}

	/** Selected traffic-count stations. */
	public Set<CountStation> getSelectedCounts() { return Collections.unmodifiableSet(selectedCounts); }

	/** Selected trips-from-legs OD zones. */
	public Set<LegsLayerManager.LegZone> getSelectedLegZones() { return Collections.unmodifiableSet(selectedLegZones); }
	/** Selected trips-from-legs zone→zone flows. */
	public Set<LegsLayerManager.LegFlow> getSelectedLegFlows() { return Collections.unmodifiableSet(selectedLegFlows); }
	/** Selected individual trips-from-legs line segments. */
	public Set<LegsLayerManager.SimpleLeg> getSelectedLegs() { return Collections.unmodifiableSet(selectedLegs); }

	/** Selected DRT OD zones. */
	public Set<DrtLegsLayerManager.DrtZone> getSelectedDrtZones() { return Collections.unmodifiableSet(selectedDrtZones); }
	/** Selected DRT zone→zone flows. */
	public Set<DrtLegsLayerManager.DrtFlow> getSelectedDrtFlows() { return Collections.unmodifiableSet(selectedDrtFlows); }
	/** Selected individual DRT line segments. */
	public Set<DrtLegsLayerManager.DrtLeg> getSelectedDrtLegs() { return Collections.unmodifiableSet(selectedDrtLegs); }
	/** Adds a DRT OD zone to the selection. */
	public void addDrtZoneToSelection(DrtLegsLayerManager.DrtZone z) { selectedDrtZones.add(z); }
	/** Adds a DRT zone→zone flow to the selection. */
	public void addDrtFlowToSelection(DrtLegsLayerManager.DrtFlow f) { selectedDrtFlows.add(f); }
	/** Adds a single individual DRT leg/segment to the selection. */
	public void addDrtLegToSelection(DrtLegsLayerManager.DrtLeg leg) { selectedDrtLegs.add(leg); }

	/** Clears the DRT-from-legs selection (zones, flows, legs). */
	public void clearDrtSelection() {
		// Returns nothing and notifies nobody; listeners hear of the change only through
		// notifyDrtSelectionListener or notifyListener.
		selectedDrtZones.clear();
		selectedDrtFlows.clear();
		selectedDrtLegs.clear();
	}

	/** Sets a listener that is run whenever the selection listeners are notified or a non-empty selection is cleared. */
	public void setDrtSelectionListener(Runnable listener) { drtSelectionListener = listener; }

	/** Fires the {@linkplain #setDrtSelectionListener DRT selection listener}, if set. */
	public void notifyDrtSelectionListener() {
		// notifyListener also ends with this call, so a full notification runs the DRT listener
		// too.
		if (drtSelectionListener != null) drtSelectionListener.run();
	}

	/** Selected polygons ({@link PolygonLayerManager}). */
	public Set<PolygonLayerManager.PolygonFeature> getSelectedPolygons() {
		return Collections.unmodifiableSet(selectedPolygons);
	}

	/**
	 * There is one listener slot: a second call replaces the first, and null turns off the main
	 * callback in notifyListener.
	 */
	public void setSelectionListener(QuavaRioPanel.SelectionListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Because the selection is cleared first, the toggle always selects the element if its type is
	 * handled; for a route this also selects its line and stops. Unlike clearSelection alone, this
	 * always notifies both listeners.
	 */
	public void clearAndSelect(Object element) {
		clearSelection();
		toggleSelection(element);
		notifyListener();
	}

	// --- API METHODS ---
	/** Whether the selection holds elements that can be deleted. */
	public boolean hasSelectionWhichCanBeDeleted() {
		// Counts only the editable kinds: network, stops, lines, routes, plan elements, population
		// persons, facilities, counts, annotations, DRT areas and stops, polygons and signals.
		// Events vehicles, persons and activities, trains, CSV trips, leg and DRT layers,
		// difference layers and xy-time points never make it true on their own.
		return !selectedNodes.isEmpty() || !selectedLinks.isEmpty() || !selectedStopFacilities.isEmpty() ||
				!selectedTransitLines.isEmpty() || !selectedTransitRoutes.isEmpty() ||
				!selectedPlanActivities.isEmpty() || !selectedPlanLegs.isEmpty() || !selectedPersonsFromPopulation.isEmpty() || !selectedFacilities.isEmpty()|| !selectedCounts.isEmpty()
				|| !selectedAnnotations.isEmpty() || !selectedDrtAreas.isEmpty() || !selectedDrtStops.isEmpty()
				|| !selectedPolygons.isEmpty()
				|| !selectedSignals.isEmpty() || !selectedSignalSystems.isEmpty();
	}

	/**
	 * Recomputes the person set from scratch: each selected plan activity or leg contributes a
	 * PersonRef of its layer and person. Example: activities {(L,p1)} and legs {(L,p1),(L,p2)}
	 * give persons {(L,p1),(L,p2)}. With both sets empty the person set ends up empty.
	 */
	private void rebuildSelectedPersonsFromPopulation() {
		selectedPersonsFromPopulation.clear();
		selectedPlanActivities
				.forEach(id -> selectedPersonsFromPopulation.add(new PersonRef(id.layerId(), id.personId())));
		selectedPlanLegs
				.forEach(id -> selectedPersonsFromPopulation.add(new PersonRef(id.layerId(), id.personId())));
	}
	/**
	 * changed is read before clearing, so it tells whether anything was selected. Only the DRT
	 * listener fires here; the SelectionListener waits for notifyListener.
	 */
	public boolean clearSelection() {
		boolean changed = hasSelection();
		selectedNodes.clear();
		selectedLinks.clear();
		selectedStopFacilities.clear();
		selectedTransitLines.clear();
		selectedTransitRoutes.clear();
		selectedVehicles.clear();
		selectedActivities.clear();
		selectedTrainIds.clear();
		selectedPlanActivities.clear();
		selectedPlanLegs.clear();
		selectedPersonsFromPopulation.clear();
		selectedPersonsFromEvents.clear();
		selectedFacilities.clear();
		selectedTripZones.clear();
		selectedTripFlows.clear();
		selectedFlowDiffZones.clear();
		selectedFlowDiffFlows.clear();
		selectedTransitStopDiffs.clear();
		selectedTransitRouteDiffs.clear();
		selectedPolygons.clear();
		selectedTrips.clear();
		selectedLegZones.clear();
		selectedLegFlows.clear();
		selectedLegs.clear();
		selectedDrtZones.clear();
		selectedDrtFlows.clear();
		selectedDrtLegs.clear();
		selectedCounts.clear();
		selectedXyTimePoints.clear();
		selectedAnnotations.clear();
		selectedDrtAreas.clear();
		selectedDrtStops.clear();
		selectedSignals.clear();
		selectedSignalSystems.clear();
		// The bound run goes with the signals, so the next signal selection starts unbound.
		signalSelectionRun = null;

		if (changed) {
			notifyDrtSelectionListener();
		}

		return changed;
	}

	/**
	 * Returns true only when nodes were actually removed; no listener is notified.
	 */
	public boolean clearNodeSelection() {
		if (selectedNodes.isEmpty()) return false;
		selectedNodes.clear();
		return true;
	}
	public boolean clearLinkSelection() {
		if (selectedLinks.isEmpty()) return false;
		selectedLinks.clear();
		return true;
	}

	public boolean clearStopFacilitySelection() {
		if (selectedStopFacilities.isEmpty()) return false;
		selectedStopFacilities.clear();
		return true;
	}

	/**
	 * Works only on the DRT stop set; toggleSelection sends a PtStopFacility to the ordinary stop
	 * set instead.
	 */
	public void toggleDrtStopSelection(PtStopFacility stop) {
		if (selectedDrtStops.contains(stop)) {
			selectedDrtStops.remove(stop);
		} else {
			selectedDrtStops.add(stop);
		}
	}

	/**
	 * Rebuilds the derived person set on every call, whether the activity was added or removed.
	 */
	public void togglePlanActivitySelection(PlanElementId activityId) {
		if (selectedPlanActivities.contains(activityId)) {
			selectedPlanActivities.remove(activityId);
		} else {
			selectedPlanActivities.add(activityId);
		}
		rebuildSelectedPersonsFromPopulation();
	}

	public void togglePlanLegSelection(PlanElementId legId) {
		if (selectedPlanLegs.contains(legId)) {
			selectedPlanLegs.remove(legId);
		} else {
			selectedPlanLegs.add(legId);
		}
		rebuildSelectedPersonsFromPopulation();
	}

	public void clearDrtAreaSelection() {
		if (!selectedDrtAreas.isEmpty()) selectedDrtAreas.clear();
	}

	public void clearPolygonSelection() {
		if (!selectedPolygons.isEmpty()) selectedPolygons.clear();
	}

	/**
	 * Dispatches on the runtime type: the first matching branch wins, and null or an element of a
	 * type with no branch is ignored. Nothing is notified. Several branches rely on Set.remove
	 * returning false for an absent element, then add it, which toggles in a single lookup.
	 */
	public void toggleSelection(Object element) {
		if (element instanceof Node) {
			if (selectedNodes.contains(element)) {
				selectedNodes.remove(element);
			} else {
				selectedNodes.add((Node) element);
			}
		} else if (element instanceof Link) {
			if (selectedLinks.contains(element)) {
				selectedLinks.remove(element);
			} else {
				selectedLinks.add((Link) element);
			}

		} else if (element instanceof PtStopFacility) {
			if (selectedStopFacilities.contains(element)) {
				selectedStopFacilities.remove(element);
			} else {
				selectedStopFacilities.add((PtStopFacility) element);
			}
		}
		else if (element instanceof CountStation) {
			if (selectedCounts.contains(element)) {
				selectedCounts.remove(element);
			} else {
				selectedCounts.add((CountStation) element);
			}

		} else if (element instanceof Signal signal) {
			if (!selectedSignals.remove(signal)) {
				selectedSignals.add(signal);
			}
		} else if (element instanceof SignalSystem system) {
			if (!selectedSignalSystems.remove(system)) {
				selectedSignalSystems.add(system);
			}

		} else if (element instanceof PtRoute trElement) {
			// Looked up once because both the removal path and the add path need the parent line.
			// It is null when the panel finds no line or no panel is set.
			PtLine parentLine = parentLineOf(trElement);
			Id<PtLine> parentLineId = parentLine != null ? parentLine.getId() : null;

			if (selectedTransitRoutes.contains(trElement)) {
				selectedTransitRoutes.remove(trElement);
				// Check if we should remove the parent line
				if (parentLineId != null) {
					// The line stays selected while any other selected route has the same parent,
					// compared by reference. Example: with routes r1 and r2 of line X selected,
					// deselecting r1 keeps X, and deselecting r2 afterwards removes X. Stops added
					// when a route was selected stay selected.
					boolean otherRoutesFromSameLineSelected = selectedTransitRoutes.stream()
							.anyMatch(r -> {
								PtLine pl = parentLineOf(r);
								return pl == parentLine;
							});

					if (!otherRoutesFromSameLineSelected) {
						selectedTransitLines.remove(parentLine);
					}
				}
			} else {
				// Adding also selects the parent line and every stop on the route.
				addTransitRouteToSelection(trElement, parentLine);
			}
		} else if (element instanceof VehicleFromEvents hit) {
			// The ref compares by value, so a second toggle of the same vehicle in the same layer
			// deselects it, while the same id from another layer is a separate entry.
			VehicleRef ref = new VehicleRef(hit.layerId(), hit.vehicle().id());
			if (!selectedVehicles.remove(ref)) selectedVehicles.add(ref);
		} else if (element instanceof VehicleMovementHandler.RenderableVehicle) {
			// A bare renderable vehicle carries no layer, so its layer comes from the panel,
			// falling back to the edit events layer.
			VehicleRef ref = new VehicleRef(eventsLayerIdOf((VehicleMovementHandler.RenderableVehicle) element),
					((VehicleMovementHandler.RenderableVehicle) element).id());
			if (!selectedVehicles.remove(ref)) selectedVehicles.add(ref);
		} else if (element instanceof PersonFromEvents hit) {
			EventsPersonRef ref = new EventsPersonRef(hit.layerId(), hit.person().id());
			if (!selectedPersonsFromEvents.remove(ref)) selectedPersonsFromEvents.add(ref);
		} else if (element instanceof PersonMovementHandler.RenderablePerson) {
			EventsPersonRef ref = new EventsPersonRef(eventsLayerIdOf((PersonMovementHandler.RenderablePerson) element),
					((PersonMovementHandler.RenderablePerson) element).id());
			if (!selectedPersonsFromEvents.remove(ref)) selectedPersonsFromEvents.add(ref);
		} else if (element instanceof Facility) {
			if (selectedFacilities.contains(element)) {
				selectedFacilities.remove(element);
			} else {
				selectedFacilities.add((Facility) element);
			}
		} else if (element instanceof TrainStatesProcessing.RenderableTrain) {
			// Trains toggle by id alone, so any two renderables with one id share a selection
			// state.
			Id<Vehicle> id = ((TrainStatesProcessing.RenderableTrain) element).id();
			if (selectedTrainIds.contains(id)) selectedTrainIds.remove(id);
			else selectedTrainIds.add(id);
		} else if (element instanceof ActivityFromEvents hit) {
			ActivityRef ref = new ActivityRef(hit.layerId(), hit.activity());
			if (!selectedActivities.remove(ref)) selectedActivities.add(ref);
		} else if (element instanceof ActivityAnalysisHandler.PersonActivityInfo) {
			ActivityRef ref = new ActivityRef(eventsLayerIdOf((ActivityAnalysisHandler.PersonActivityInfo) element),
					((ActivityAnalysisHandler.PersonActivityInfo) element));
			if (!selectedActivities.remove(ref)) selectedActivities.add(ref);
		} else if (element instanceof PersonRef) {
			// Toggles the person directly; the next rebuild from plan elements drops this entry.
			PersonRef personRef = (PersonRef) element;
			if (!selectedPersonsFromPopulation.remove(personRef)) {
				selectedPersonsFromPopulation.add(personRef);
			}
		} else if (element instanceof TripsLayerManager.TripZone) {
			if (selectedTripZones.contains(element)) {
				selectedTripZones.remove(element);
			} else {
				selectedTripZones.add((TripsLayerManager.TripZone) element);
			}
		} else if (element instanceof TripsLayerManager.TripFlow) {
			if (selectedTripFlows.contains(element)) {
				selectedTripFlows.remove(element);
			} else {
				selectedTripFlows.add((TripsLayerManager.TripFlow) element);
			}
		} else if (element instanceof FlowComparisonManager.DiffZone diffZone) {
			if (!selectedFlowDiffZones.remove(diffZone)) {
				selectedFlowDiffZones.add(diffZone);
			}
		} else if (element instanceof FlowComparisonManager.DiffFlow diffFlow) {
			if (!selectedFlowDiffFlows.remove(diffFlow)) {
				selectedFlowDiffFlows.add(diffFlow);
			}
		} else if (element instanceof TransitComparisonManager.StopDiff stopDiff) {
			if (!selectedTransitStopDiffs.remove(stopDiff)) {
				selectedTransitStopDiffs.add(stopDiff);
			}
		} else if (element instanceof TransitComparisonManager.RouteDiff routeDiff) {
			if (!selectedTransitRouteDiffs.remove(routeDiff)) {
				selectedTransitRouteDiffs.add(routeDiff);
			}
		} else if (element instanceof PolygonLayerManager.PolygonFeature) {
			if (selectedPolygons.contains(element)) {
				selectedPolygons.remove(element);
			} else {
				selectedPolygons.add((PolygonLayerManager.PolygonFeature) element);
			}
		} else if (element instanceof TripsLayerManager.SimpleTrip) {
			TripsLayerManager.SimpleTrip t = (TripsLayerManager.SimpleTrip) element;
			if (selectedTrips.contains(t))    selectedTrips.remove(t);
			else                              selectedTrips.add(t);
		} else if (element instanceof DrtLegsLayerManager.DrtZone) {
			if (selectedDrtZones.contains(element)) selectedDrtZones.remove(element);
			else selectedDrtZones.add((DrtLegsLayerManager.DrtZone) element);
		} else if (element instanceof DrtLegsLayerManager.DrtFlow) {
			if (selectedDrtFlows.contains(element)) selectedDrtFlows.remove(element);
			else selectedDrtFlows.add((DrtLegsLayerManager.DrtFlow) element);
		} else if (element instanceof DrtLegsLayerManager.DrtLeg) {
			if (selectedDrtLegs.contains(element)) selectedDrtLegs.remove(element);
			else selectedDrtLegs.add((DrtLegsLayerManager.DrtLeg) element);
		} else if (element instanceof LegsLayerManager.LegZone) {
			if (selectedLegZones.contains(element)) selectedLegZones.remove(element);
			else selectedLegZones.add((LegsLayerManager.LegZone) element);
		} else if (element instanceof LegsLayerManager.LegFlow) {
			if (selectedLegFlows.contains(element)) selectedLegFlows.remove(element);
			else selectedLegFlows.add((LegsLayerManager.LegFlow) element);
		} else if (element instanceof LegsLayerManager.SimpleLeg) {
			if (selectedLegs.contains(element)) selectedLegs.remove(element);
			else selectedLegs.add((LegsLayerManager.SimpleLeg) element);
		} else if (element instanceof AnnotationManager.Annotation) {
			if (selectedAnnotations.contains(element)) selectedAnnotations.remove(element);
			else selectedAnnotations.add((AnnotationManager.Annotation) element);
		} else if (element instanceof DrtAreaManager.DrtPolygon) {
			if (selectedDrtAreas.contains(element)) selectedDrtAreas.remove(element);
			else selectedDrtAreas.add((DrtAreaManager.DrtPolygon) element);
		}
	}

	/**
	 * Plain adds with no null check and no notification.
	 */
	public void addLegZoneToSelection(LegsLayerManager.LegZone z) { selectedLegZones.add(z); }
	public void addLegFlowToSelection(LegsLayerManager.LegFlow f) { selectedLegFlows.add(f); }
	public void addLegToSelection(LegsLayerManager.SimpleLeg l) { selectedLegs.add(l); }
	/** Selected individual trips-from-CSV trips. */
	public Set<TripsLayerManager.SimpleTrip> getSelectedTrips() { return Collections.unmodifiableSet(selectedTrips); }

	/**
	 * These two skip null, unlike most other add methods.
	 */
	public void addTripToSelection(TripsLayerManager.SimpleTrip t) { if (t != null) selectedTrips.add(t); }
	public void addDrtAreaToSelection(DrtAreaManager.DrtPolygon p) { if (p != null) selectedDrtAreas.add(p); }
	/**
	 * Rebuilds only when the id is new, so re-adding a selected activity leaves the derived set
	 * alone.
	 */
	public void addPlanActivityToSelection(PlanElementId activityId) {
		if (!selectedPlanActivities.contains(activityId)) {
			selectedPlanActivities.add(activityId);
			rebuildSelectedPersonsFromPopulation();
		}
	}

	public void addPolygonToSelection(PolygonLayerManager.PolygonFeature poly) {
		selectedPolygons.add(poly);
	}

	/** Removes the given polygons (by identity) from the selection set; other
	 *  selected polygons and the rest of the selection are untouched. */
	public void removePolygonsFromSelection(Collection<PolygonLayerManager.PolygonFeature> polys) {
		// Null or empty input does nothing.
		if (polys == null || polys.isEmpty()) return;
		// Matching is by identity, not equals. Example: with {a} selected, passing {a2} where
		// a2.equals(a) but a2 != a leaves a selected, while passing {a} removes it.
		IdentityHashMap<PolygonLayerManager.PolygonFeature, Boolean> doomed =
				new IdentityHashMap<>();
		for (PolygonLayerManager.PolygonFeature p : polys) doomed.put(p, Boolean.TRUE);
		selectedPolygons.removeIf(doomed::containsKey);
	}
	public void addCountToSelection(CountStation c) { selectedCounts.add(c); }

	public void addPlanLegToSelection(PlanElementId legId) {
		if (!selectedPlanLegs.contains(legId)) {
			selectedPlanLegs.add(legId);
			rebuildSelectedPersonsFromPopulation();
		}
	}

	/**
	 * Adds plan activities and plan legs in one batch and rebuilds the derived
	 * person selection only once.
	 */
	public void addPlanElementsInBatch(Collection<PlanElementId> activitiesToAdd,
			Collection<PlanElementId> legsToAdd) {
		boolean changed = false;
		// addAll returns true if at least one id was new, so when every id was already selected no
		// rebuild happens. Null or empty collections are skipped.
		if (activitiesToAdd != null && !activitiesToAdd.isEmpty() && selectedPlanActivities.addAll(activitiesToAdd)) {
			changed = true;
		}
		if (legsToAdd != null && !legsToAdd.isEmpty() && selectedPlanLegs.addAll(legsToAdd)) {
			changed = true;
		}
		if (changed) {
			rebuildSelectedPersonsFromPopulation();
		}
	}

	public void addDrtStopToSelection(PtStopFacility stop) {
		selectedDrtStops.add(stop);
	}

	public void addTransitRouteToSelection(PtRoute route, PtLine line) {
		if (!selectedTransitRoutes.contains(route)) {
			selectedTransitRoutes.add(route);
		}

		// A null line is allowed; then only the route and its stops are selected.
		if (line != null && !selectedTransitLines.contains(line)) {
			selectedTransitLines.add(line);
		}

		// Transitively select all stops
		for (PtRouteStop routeStop : route.getPtRouteStops()) {
			// Stops go into the ordinary stop set, so clearStopFacilitySelection removes them and
			// hasSelectionWhichCanBeDeleted counts them.
			selectedStopFacilities.add(routeStop.getPtStopFacility());
		}
	}

	public void addNodeToSelection(Node node) {
		selectedNodes.add(node);
	}
	public void addLinkToSelection(Link link) {
		selectedLinks.add(link);
	}
	public void addStopFacilityToSelection(PtStopFacility stop) {
		selectedStopFacilities.add(stop);
	}
	/**
	 * Without a layer id the vehicle is scoped to the edit events layer, so it matches only
	 * renderables that resolve to that layer.
	 */
	public void addVehicleToSelection(Id<Vehicle> vehicleId) {
		addVehicleToSelection(editEventsLayerId(), vehicleId);
	}

	public void addVehicleToSelection(String eventsLayerId, Id<Vehicle> vehicleId) {
		selectedVehicles.add(new VehicleRef(eventsLayerId, vehicleId));
	}
	public void addActivityToSelection(ActivityAnalysisHandler.PersonActivityInfo activity) {
		addActivityToSelection(editEventsLayerId(), activity);
	}

	public void addActivityToSelection(String eventsLayerId, ActivityAnalysisHandler.PersonActivityInfo activity) {
		selectedActivities.add(new ActivityRef(eventsLayerId, activity));
	}
	/**
	 * Trains take no layer id, matching the unscoped selectedTrainIds.
	 */
	public void addTrainToSelection(Id<Vehicle> trainId) {
		selectedTrainIds.add(trainId);
	}
	/**
	 * Like addVehicleToSelection without a layer, this scopes the person to the edit events layer.
	 */
	public void addPersonFromEventsToSelection(Id<Person> id) {
		addPersonFromEventsToSelection(editEventsLayerId(), id);
	}

	public void addPersonFromEventsToSelection(String eventsLayerId, Id<Person> id) {
		selectedPersonsFromEvents.add(new EventsPersonRef(eventsLayerId, id));
	}

	public void addTripZoneToSelection(TripsLayerManager.TripZone z) {
		selectedTripZones.add(z);
	}

	public void addTripFlowToSelection(TripsLayerManager.TripFlow f) {
		selectedTripFlows.add(f);
	}
	/**
	 * Passes read-only views of most sets, and fresh id sets with the layer stripped for vehicles,
	 * events activities and events persons. Difference layers, DRT zones, flows, legs and areas,
	 * signals and xy-time points are not among the arguments. The DRT listener runs afterwards
	 * whether or not a SelectionListener is set.
	 */
	public void notifyListener() {
		if (selectionListener != null) {
			selectionListener.onElementsSelected(
					getSelectedNodes(),
					getSelectedLinks(),
					getSelectedStopFacilities(),
					getSelectedTransitLines(),
					getSelectedTransitRoutes(),
					getSelectedVehicleIds(),
					getSelectedActivitiesFromEvents(),
					getSelectedTrainIds(),
					getSelectedFacilities(),
					getSelectedPersonsFromPopulation(),
					getSelectedPlanActivities(),
					getSelectedPlanLegs(),
					getSelectedPersonsFromEvents(),
					getSelectedTripZones(),
					getSelectedTripFlows(),
					getSelectedPolygons(),
					getSelectedTrips(),
					getSelectedLegZones(),
					getSelectedLegFlows(),
					getSelectedLegs(),
					getSelectedCounts(),
					getSelectedAnnotations(),
					getSelectedDrtStops());
		}
		notifyDrtSelectionListener();
	}

	/**
	 * Builds a new flat list in a fixed order of kinds, each kind in its set's iteration order;
	 * changing the list does not change the selection. CSV trips, the leg and DRT zones, flows and
	 * legs, and xy-time points are not included.
	 */
	public List<Object> getCurrentSelectionAsList() {
		List<Object> allSelected = new ArrayList<>();
		allSelected.addAll(selectedNodes);
		allSelected.addAll(selectedLinks);
		allSelected.addAll(selectedStopFacilities);
		allSelected.addAll(selectedTransitLines);
		allSelected.addAll(selectedTransitRoutes);
		// Vehicle and person selections are listed as bare ids, without their source layer.
		allSelected.addAll(getSelectedVehicleIds());
		allSelected.addAll(getSelectedActivitiesFromEvents());
		allSelected.addAll(selectedTrainIds);
		allSelected.addAll(selectedPlanActivities);
		allSelected.addAll(selectedPlanLegs);
		allSelected.addAll(selectedFacilities);
		allSelected.addAll(selectedPersonsFromPopulation);
		allSelected.addAll(getSelectedPersonsFromEvents());
		allSelected.addAll(selectedTripZones);
		allSelected.addAll(selectedTripFlows);
		allSelected.addAll(selectedFlowDiffZones);
		allSelected.addAll(selectedFlowDiffFlows);
		allSelected.addAll(selectedTransitStopDiffs);
		allSelected.addAll(selectedTransitRouteDiffs);
		allSelected.addAll(selectedPolygons);
		allSelected.addAll(selectedCounts);
		allSelected.addAll(selectedAnnotations);
		allSelected.addAll(selectedDrtAreas);
		allSelected.addAll(selectedDrtStops);
		allSelected.addAll(selectedSignals);
		allSelected.addAll(selectedSignalSystems);
		return allSelected;
	}

	/**
	 * Notifies only when the person is new, so null or an already selected person changes nothing.
	 * The person stays only until a rebuild from plan elements.
	 */
	public void addPersonFromPopulationToSelection(PersonRef person) {
		if (person != null && selectedPersonsFromPopulation.add(person)) {
			notifyListener();
		}
	}

	/**
	 * Scoped by the manager's layer id, so the same person id in two population layers gives two
	 * refs.
	 */
	public void addPersonFromPopulationToSelection(PopulationManager owner, Person person) {
		if (owner == null || person == null) {
			return;
		}
		addPersonFromPopulationToSelection(new PersonRef(owner.getLayerId(), person.getId()));
	}

	/**
	 * Selects the person and every activity and leg of the selected plan, without a rebuild or a
	 * notification. The person is added even when there is no selected plan or getPlans does not
	 * contain it; in that case no plan elements are added.
	 */
	public void addPersonWithSelectedPlan(PopulationManager owner, Person person) {
		if (owner == null || person == null) {
			return;
		}
		selectedPersonsFromPopulation.add(new PersonRef(owner.getLayerId(), person.getId()));

		Plan plan = person.getSelectedPlan();
		if (plan == null) {
			return;
		}
		// The index comes from List.indexOf, which compares with equals, and goes into each
		// PlanElementId with the element's position. Example: plans [p0, p1] with p1 selected and
		// elements [act, leg, act] add activities (1,0) and (1,2) and leg (1,1).
		int planIndex = person.getPlans().indexOf(plan);
		if (planIndex < 0) {
			return;
		}
		List<PlanElement> elements = plan.getPlanElements();
		for (int i = 0; i < elements.size(); i++) {
			PlanElement pe = elements.get(i);
			if (pe instanceof PlanActivity) {
				selectedPlanActivities.add(owner.planElementId(person, planIndex, i));
			} else if (pe instanceof PlanLeg) {
				selectedPlanLegs.add(owner.planElementId(person, planIndex, i));
			}
		}
	}

	/**
	 * Replaces the whole selection with the person and the elements of the person's selected plan.
	 * If there is no selected plan the selection is still cleared, but only the DRT listener hears
	 * of it, through clearSelection.
	 */
	public void selectPersonFromPopulationAndPlanElements(PopulationManager owner, Person person) {
		if (person == null || owner == null) {
			return;
		}
		clearSelection();
		Plan plan = person.getSelectedPlan();
		if (plan == null) {
			return;
		}
		boolean changed = false;
		List<PlanElement> elements = plan.getPlanElements();
		for (int i = 0; i < elements.size(); i++) {
			PlanElement pe = elements.get(i);
			int planIndex = person.getPlans().indexOf(person.getSelectedPlan());
			PlanElementId id = owner.planElementId(person, planIndex, i);
			if (pe instanceof PlanActivity) {
				if (selectedPlanActivities.add(id)) {
					changed = true;
				}
			} else if (pe instanceof PlanLeg) {
				if (selectedPlanLegs.add(id)) {
					changed = true;
				}
			}
		}
		// After the clear above this add always succeeds, so whenever a selected plan exists,
		// changed ends true and notifyListener runs.
		if (selectedPersonsFromPopulation.add(new PersonRef(owner.getLayerId(), person.getId()))) {
			changed = true;
		}

		if (changed) {
			notifyListener();
		}
	}

	// --- IS SELECTED CHECKS ---
	public boolean isSelected(Object element) {
		// Null is never selected.
		if (element == null) return false;

		if (element instanceof Node)                return selectedNodes.contains(element);
		if (element instanceof Link)                return selectedLinks.contains(element);
		// DRT stops are stop facilities too, so a stop counts as selected when it is in either set.
		if (element instanceof PtStopFacility)              return selectedStopFacilities.contains(element) || selectedDrtStops.contains(element);
		if (element instanceof PtRoute)              return selectedTransitRoutes.contains(element);
		if (element instanceof PtLine)          return selectedTransitLines.contains(element);
		// Events hits carry their own layer id, so the check is exact per layer.
		if (element instanceof VehicleFromEvents hit) return isVehicleFromEventsSelected(hit.layerId(), hit.vehicle().id());
		if (element instanceof PersonFromEvents hit) return isPersonFromEventsSelected(hit.layerId(), hit.person().id());
		if (element instanceof ActivityFromEvents hit) return selectedActivities.contains(new ActivityRef(hit.layerId(), hit.activity()));

		// Renderables resolve their layer through the panel as in toggleSelection, so a toggle and
		// a later check build the same ref.
		if (element instanceof VehicleMovementHandler.RenderableVehicle) return isVehicleFromEventsSelected(eventsLayerIdOf((VehicleMovementHandler.RenderableVehicle) element), ((VehicleMovementHandler.RenderableVehicle) element).id());
		if (element instanceof PersonMovementHandler.RenderablePerson) return isPersonFromEventsSelected(eventsLayerIdOf((PersonMovementHandler.RenderablePerson) element), ((PersonMovementHandler.RenderablePerson) element).id());
		if (element instanceof TrainStatesProcessing.RenderableTrain) return selectedTrainIds.contains(((TrainStatesProcessing.RenderableTrain) element).id());
		if (element instanceof ActivityAnalysisHandler.PersonActivityInfo) return selectedActivities.contains(new ActivityRef(eventsLayerIdOf((ActivityAnalysisHandler.PersonActivityInfo) element), (ActivityAnalysisHandler.PersonActivityInfo) element));
		if (element instanceof Facility)         return selectedFacilities.contains(element);
		if (element instanceof CountStation)     return selectedCounts.contains(element);
		if (element instanceof TripsLayerManager.TripZone)          return selectedTripZones.contains(element);
		if (element instanceof TripsLayerManager.TripFlow)          return selectedTripFlows.contains(element);
		if (element instanceof FlowComparisonManager.DiffZone)      return selectedFlowDiffZones.contains(element);
		if (element instanceof FlowComparisonManager.DiffFlow)      return selectedFlowDiffFlows.contains(element);
		if (element instanceof TransitComparisonManager.StopDiff)   return selectedTransitStopDiffs.contains(element);
		if (element instanceof TransitComparisonManager.RouteDiff)  return selectedTransitRouteDiffs.contains(element);
		// A plan element id counts as selected if it is in either the activity set or the leg set.
		if (element instanceof PlanElementId id) {
			return selectedPlanActivities.contains(id) || selectedPlanLegs.contains(id);
		}

		if (element instanceof PersonRef)   return selectedPersonsFromPopulation.contains(element);
		if (element instanceof PolygonLayerManager.PolygonFeature) return selectedPolygons.contains(element);
		if (element instanceof TripsLayerManager.SimpleTrip) return selectedTrips.contains(element);
		if (element instanceof AnnotationManager.Annotation) return selectedAnnotations.contains(element);
		if (element instanceof DrtAreaManager.DrtPolygon) return selectedDrtAreas.contains(element);
		if (element instanceof Signal)      return selectedSignals.contains(element);
		if (element instanceof SignalSystem) return selectedSignalSystems.contains(element);

		// Types without a branch report false; these include xy-time points and the zones, flows
		// and legs of the leg and DRT layers.
		return false;
	}

	// --- NETWORK & TRANSIT ---
	public Set<Node>                       getSelectedNodes()                { return Collections.unmodifiableSet(selectedNodes); }
	public Set<Link>                       getSelectedLinks()                { return Collections.unmodifiableSet(selectedLinks); }
	public Set<PtStopFacility>             getSelectedStopFacilities()       { return Collections.unmodifiableSet(selectedStopFacilities); }
	public Set<PtLine>         getSelectedTransitLines()         { return Collections.unmodifiableSet(selectedTransitLines); }
	public Set<PtRoute>         getSelectedTransitRoutes()         { return Collections.unmodifiableSet(selectedTransitRoutes); }
	public Set<Facility> getSelectedFacilities() { return Collections.unmodifiableSet(selectedFacilities); }

	// --- MOVEMENT & PLAN DATA ---
	/** All selected vehicles regardless of source layer (stripped of their events-layer id). */
	public Set<Id<Vehicle>> getSelectedVehicleIds() {
		// Flattens the layer-scoped refs: vehicle bus1 selected from runs A and B appears once.
		// The set is a new copy.
		Set<Id<Vehicle>> ids = new LinkedHashSet<>();
		for (VehicleRef ref : selectedVehicles) ids.add(ref.vehicleId());
		return ids;
	}

	/** The vehicles selected from one events layer, so two runs that reuse an id are kept apart. */
	public Set<Id<Vehicle>> getSelectedVehicleIds(String eventsLayerId) {
		// Filters by equals on the stored layer id; a layer with no selections yields an empty
		// set.
		Set<Id<Vehicle>> ids = new LinkedHashSet<>();
		for (VehicleRef ref : selectedVehicles) {
			if (ref.layerId().equals(eventsLayerId)) ids.add(ref.vehicleId());
		}
		return ids;
	}

	/** A vehicle selection with the events layer it came from. */
	public record SelectedVehicle(String layerId, Id<Vehicle> vehicleId) {}

	/**
	 * Copies each private ref into the public record, so callers see the layer, and the returned
	 * set is new.
	 */
	public Set<SelectedVehicle> getSelectedVehicleRefs() {
		Set<SelectedVehicle> out = new LinkedHashSet<>();
		for (VehicleRef ref : selectedVehicles) out.add(new SelectedVehicle(ref.layerId(), ref.vehicleId()));
		return out;
	}

	public boolean isVehicleFromEventsSelected(String eventsLayerId, Id<Vehicle> vehicleId) {
		return selectedVehicles.contains(new VehicleRef(eventsLayerId, vehicleId));
	}

	/** All selected events-file activities regardless of source layer. */
	public Set<ActivityAnalysisHandler.PersonActivityInfo> getSelectedActivitiesFromEvents() {
		// The same activity selected from two layers collapses into one entry, by the activity's
		// own equality.
		Set<ActivityAnalysisHandler.PersonActivityInfo> acts = new LinkedHashSet<>();
		for (ActivityRef ref : selectedActivities) acts.add(ref.activity());
		return acts;
	}

	/** The events-file activities selected from one layer — mirrors {@link #getSelectedVehicleIds(String)}. */
	public Set<ActivityAnalysisHandler.PersonActivityInfo> getSelectedActivitiesFromEvents(String eventsLayerId) {
		Set<ActivityAnalysisHandler.PersonActivityInfo> acts = new LinkedHashSet<>();
		for (ActivityRef ref : selectedActivities) {
			if (ref.layerId().equals(eventsLayerId)) acts.add(ref.activity());
		}
		return acts;
	}
public Set<Id<Vehicle>>                  getSelectedTrainIds()             { return Collections.unmodifiableSet(selectedTrainIds); }
	public Set<PlanElementId>      getSelectedPlanActivities()       { return Collections.unmodifiableSet(selectedPlanActivities); }
	public Set<PlanElementId>      getSelectedPlanLegs()             { return Collections.unmodifiableSet(selectedPlanLegs); }
	public Set<PersonRef> getSelectedPersonsFromPopulation() { return Collections.unmodifiableSet(selectedPersonsFromPopulation); }

	/**
	 * The layer scope is dropped, so the same person id from two population layers yields one id.
	 */
	public Set<Id<Person>> getSelectedPersonIdsFromPopulation() {
		Set<Id<Person>> ids = new HashSet<>();
		for (PersonRef ref : selectedPersonsFromPopulation) {
			ids.add(ref.personId());
		}
		return ids;
	}
	/** All selected persons regardless of source layer (stripped of their events-layer id). */
	public Set<Id<Person>> getSelectedPersonsFromEvents() {
		Set<Id<Person>> ids = new LinkedHashSet<>();
		for (EventsPersonRef ref : selectedPersonsFromEvents) ids.add(ref.personId());
		return ids;
	}

	/** A person selection with the events layer it came from — see {@link SelectedVehicle}. */
	public record SelectedEventsPerson(String layerId, Id<Person> personId) {}

	/**
	 * A new set of public records, parallel to getSelectedVehicleRefs.
	 */
	public Set<SelectedEventsPerson> getSelectedPersonRefsFromEvents() {
		Set<SelectedEventsPerson> out = new LinkedHashSet<>();
		for (EventsPersonRef ref : selectedPersonsFromEvents) {
			out.add(new SelectedEventsPerson(ref.layerId(), ref.personId()));
		}
		return out;
	}

	public boolean isPersonFromEventsSelected(String eventsLayerId, Id<Person> personId) {
		return selectedPersonsFromEvents.contains(new EventsPersonRef(eventsLayerId, personId));
	}

	/**
	 * Drops selections sourced from an {@link EventsProcessing events layer} that is no longer in the panel,
	 * including the signal selection bound to such a layer, and notifies the listeners if anything changed.
	 */
	public void dropSelectionOfMissingEventsLayers() {
		// Collects the ids of the panel's current events layers; every layer-scoped selection
		// whose id is not among them is removed.
		Set<String> alive = new HashSet<>();
		for (EventsProcessing layer : panel.getEventsLayers()) alive.add(layer.getLayerId());
		boolean changed = selectedVehicles.removeIf(ref -> !alive.contains(ref.layerId()));
		// The |= operator evaluates every removeIf, so all three sets are pruned even after the
		// first one reports a change.
		changed |= selectedPersonsFromEvents.removeIf(ref -> !alive.contains(ref.layerId()));
		changed |= selectedActivities.removeIf(ref -> !alive.contains(ref.layerId()));
		// The signal selection goes only when its bound run's layer is missing; a signal selection
		// with no bound run is kept.
		if (signalSelectionRun != null && !alive.contains(signalSelectionRun.getLayerId())) {
			changed |= clearSignalSelection();
		}
		if (changed) notifyListener();
	}

	/** Layer id of the edit events layer, or an empty string if there is none. */
	private String editEventsLayerId() {
		// Serves as the layer for adds that pass no layer id, and as the fallback when a
		// renderable's owning layer is not found.
		EventsProcessing layer = panel.getEditEventsLayer();
		return layer != null ? layer.getLayerId() : "";
	}
	private String eventsLayerIdOf(VehicleMovementHandler.RenderableVehicle vehicle) {
		// The panel decides which events layer owns the renderable. The fallback means
		// toggleSelection and isSelected build the same ref even when no layer owns it.
		EventsProcessing owner = panel.getEventsLayerFor(vehicle);
		return owner != null ? owner.getLayerId() : editEventsLayerId();
	}
	private String eventsLayerIdOf(PersonMovementHandler.RenderablePerson person) {
		EventsProcessing owner = panel.getEventsLayerFor(person);
		return owner != null ? owner.getLayerId() : editEventsLayerId();
	}
	private String eventsLayerIdOf(ActivityAnalysisHandler.PersonActivityInfo activity) {
		EventsProcessing owner = panel.getEventsLayerFor(activity);
		return owner != null ? owner.getLayerId() : editEventsLayerId();
	}

	/**
	 * clearSelection uses this for its return value and to decide whether the DRT listener fires;
	 * a bound signal run on its own does not count.
	 */
	public boolean hasSelection() {
		return !selectedNodes.isEmpty() || !selectedLinks.isEmpty() || !selectedStopFacilities.isEmpty() ||
				!selectedTransitLines.isEmpty() || !selectedTransitRoutes.isEmpty() ||
				!selectedVehicles.isEmpty() || !selectedActivities.isEmpty() ||
				!selectedTrainIds.isEmpty() || !selectedPlanActivities.isEmpty() ||
				!selectedPlanLegs.isEmpty() || !selectedPersonsFromEvents.isEmpty() || !selectedCounts.isEmpty()
				|| !selectedPersonsFromPopulation.isEmpty() || !selectedFacilities.isEmpty()|| !selectedTripZones.isEmpty() || !selectedTripFlows.isEmpty()
				|| !selectedPolygons.isEmpty() || !selectedTrips.isEmpty()
				|| !selectedLegZones.isEmpty() || !selectedLegFlows.isEmpty()
				|| !selectedLegs.isEmpty()
				|| !selectedDrtZones.isEmpty() || !selectedDrtFlows.isEmpty() || !selectedDrtLegs.isEmpty()
				|| !selectedCounts.isEmpty()
				|| !selectedAnnotations.isEmpty() || !selectedDrtAreas.isEmpty()
				|| !selectedDrtStops.isEmpty()
				|| !selectedFlowDiffZones.isEmpty() || !selectedFlowDiffFlows.isEmpty()
				|| !selectedTransitStopDiffs.isEmpty() || !selectedTransitRouteDiffs.isEmpty()
				|| !selectedSignals.isEmpty() || !selectedSignalSystems.isEmpty();
	}
}
