package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UndoRedoManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.transit.TransitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Everything that still references the links a deletion removes - the transit lines whose routes
 * run over them, the traffic counts, transit and DRT stops standing on them, the facilities
 * assigned to them and the traffic signals on them or leading into them.
 *
 * <p>{@link #describe(StringBuilder)} reports these dependencies for a deletion warning, and
 * {@link #applyToSignals()} cleans up the affected signals.</p>
 */
public final class LinkDeletionDependencies {

	/**
	 * Insertion-ordered sets keep the warning listing in iteration order of the layers and drop
	 * entries found twice.
	 */
	private final Set<PtLine> affectedLines = new LinkedHashSet<>();
	private final Set<CountStation> counts = new LinkedHashSet<>();
	private final Set<PtStopFacility> transitStops = new LinkedHashSet<>();
	private final Set<PtStopFacility> drtStops = new LinkedHashSet<>();
	private final Set<Facility> facilities = new LinkedHashSet<>();

	/** The transit schedule the affected lines live in, or {@code null} when there is none. */
	private TransitManager schedule;

	/** The signals standing on one of the deleted links. */
	private final Set<Signal> signals = new LinkedHashSet<>();

	/**
	 * Signals that only lose one of several incoming directions: they stand on a link that
	 * remains, so the signal itself stays, but some of its {@code toLink} entries point to a
	 * deleted link and have to be dropped.
	 */
	private final Set<Signal> signalsLosingDirection = new LinkedHashSet<>();

	/** The signals layer the signal entries belong to, or {@code null} when none is affected. */
	private NetworkLayer signalLayer;

	/**
	 * Kept only when signals are inspected; applyToSignals uses it to strip toLink entries after
	 * the caller's set may have changed.
	 */
	private Set<Id<Link>> deletedLinkIds = Set.of();

	private LinkDeletionDependencies() {
	}

	/**
	 * Analyses the current network of the given panel.
	 */
	public static LinkDeletionDependencies analyze(QuavaRioPanel panel, Set<Id<Link>> linkIdsToDelete) {
		// A null panel gives a null network; the three-argument overload then returns an empty
		// result.
		return analyze(panel, linkIdsToDelete, panel != null ? panel.getNetwork() : null);
	}

	/**
	 * Like {@link #analyze(QuavaRioPanel, Set)}, but scoped to one network: only layers
	 * bound to that network are inspected.
	 */
	public static LinkDeletionDependencies analyze(QuavaRioPanel panel, Set<Id<Link>> linkIdsToDelete,
			Network network) {
		LinkDeletionDependencies dep = new LinkDeletionDependencies();
		// No panel or no links to delete gives an empty result, so describe appends nothing and
		// applyToSignals does nothing.
		if (panel == null || linkIdsToDelete == null || linkIdsToDelete.isEmpty()) {
			return dep;
		}

		// Only the transit schedule bound to this network counts; links of another network must
		// not bring its schedule along.
		TransitManager schedule = network != null ? panel.transitLayerForNetwork(network) : null;
		// The layer looked up for the network has to be bound to that same network as well, or it
		// is dropped.
		if (schedule != null && panel.boundNetworkOf(schedule) != network) {
			schedule = null;
		}
		// Stored even when the schedule is not loaded, so getSchedule() may return a schedule with
		// no affected lines.
		dep.schedule = schedule;
		// Only a loaded transit schedule is inspected.
		if (schedule != null && schedule.isTransitScheduleLoaded()) {
			// A line with several routes is affected as soon as ONE of its routes runs over a
			// deleted link.
			for (PtLine line : schedule.getTransitSchedule().getPtLines().values()) {
				boolean affected = false;
				for (PtRoute route : line.getRoutes().values()) {
					// Routes without a network route cannot use a link and are skipped.
					if (route.getNetworkRoute() != null
							&& TransitRouteRepair.usesAnyLink(route.getNetworkRoute(), linkIdsToDelete)) {
						affected = true;
						break;
					}
				}
				if (affected) {
					dep.affectedLines.add(line);
				}
			}
			collectStopsOnLinks(schedule.getTransitSchedule().getFacilities().values(), linkIdsToDelete,
					dep.transitStops);
		}

		for (DrtStopsManager drtStopsLayer : panel.getDrtStopsLayers()) {
			// Only DRT stops of layers bound to this network are affected.
			if (panel.boundNetworkOf(drtStopsLayer) != network) {
				continue;
			}
			collectStopsOnLinks(drtStopsLayer.getDrtSchedule().getFacilities().values(), linkIdsToDelete,
					dep.drtStops);
		}

		for (CountsManager countsLayer : panel.getCountsLayers()) {
			// Layers without loaded counts are skipped instead of failing on null.
			if (countsLayer.getCounts() == null || panel.boundNetworkOf(countsLayer) != network) {
				continue;
			}
			for (CountStation count : countsLayer.getCounts().getCounts().values()) {
				if (count.getLinkId() != null && linkIdsToDelete.contains(count.getLinkId())) {
					dep.counts.add(count);
				}
			}
		}

		for (FacilitiesManager facilitiesLayer : panel.getFacilitiesLayers()) {
			if (facilitiesLayer.getFacilities() == null || panel.boundNetworkOf(facilitiesLayer) != network) {
				continue;
			}
			for (Facility facility : facilitiesLayer.getFacilities().getFacilities().values()) {
				if (facility.getLinkId() != null && linkIdsToDelete.contains(facility.getLinkId())) {
					dep.facilities.add(facility);
				}
			}
		}

		// The signals are checked on the network layer holding this network - a foreign network
		// layer says nothing about this network's signals.
		NetworkLayer layer = network != null ? panel.networkLayerHolding(network) : null;
		if (layer != null && layer.hasSignals()) {
			dep.signalLayer = layer;
			// An immutable copy, so applyToSignals does not depend on later changes to the
			// caller's set.
			dep.deletedLinkIds = Set.copyOf(linkIdsToDelete);
			for (SignalSystem system : layer.getSignals().getSystems().values()) {
				for (Signal signal : system.getSignals().values()) {
					// A signal on a deleted link is listed only once, as removed, even if its
					// toLink entries also point to deleted links.
					if (linkIdsToDelete.contains(signal.getLinkId())) {
						dep.signals.add(signal);
					} else if (signal.getToLinkIds().stream().anyMatch(linkIdsToDelete::contains)) {
						dep.signalsLosingDirection.add(signal);
					}
				}
			}
			// With no affected signal the layer reference is cleared, so recordSignalsForUndo and
			// applyToSignals do nothing.
			if (dep.signals.isEmpty() && dep.signalsLosingDirection.isEmpty()) {
				dep.signalLayer = null;
			}
		}

		return dep;
	}

	/** The signals standing on one of the deleted links. */
	public Set<Signal> getSignals() {
		return signals;
	}

	/**
	 * The signals that stay but lose the directions leading into deleted links.
	 */
	public Set<Signal> getSignalsLosingDirection() {
		return signalsLosingDirection;
	}

	/** The signals layer the signal entries belong to, or {@code null} when none is affected. */
	public NetworkLayer getSignalLayer() {
		return signalLayer;
	}

	/**
	 * Registers the undo baseline of the affected signals layer; to be called BEFORE
	 * {@link #applyToSignals()} runs.
	 */
	public void recordSignalsForUndo(UndoRedoManager undo) {
		// Nothing is recorded when no signal is affected, which keeps the undo history free of
		// empty edits.
		if (undo != null && signalLayer != null) {
			undo.recordSignalsBeforeEdit(signalLayer);
		}
	}

	/**
	 * Applies the signal clean-up of the planned link deletion: signals on deleted links are
	 * removed from their systems, the remaining affected signals lose their {@code toLink}
	 * entries to deleted links and get turning-move restrictions enabled, and the signals data
	 * is marked as changed. A second application finds nothing left to remove.
	 */
	public void applyToSignals() {
		if (signalLayer == null) {
			return;
		}
		SignalsData data = signalLayer.getSignals();
		for (Signal signal : signals) {
			// Looked up per signal, so a signal whose system is already gone is skipped.
			SignalSystem system = data.systemOf(signal);
			if (system != null) {
				data.removeSignal(system, signal);
			}
		}
		for (Signal signal : signalsLosingDirection) {
			// Changes the signal's own list in place; the undo baseline must already have been
			// recorded.
			signal.getToLinkIds().removeIf(deletedLinkIds::contains);
			signal.setTurningMoveRestrictions(true);
		}
		// Flag the signals data as changed so that a later save includes the clean-up.
		data.markChanged();
	}

	private static void collectStopsOnLinks(Collection<PtStopFacility> stops,
			Set<Id<Link>> linkIdsToDelete, Set<PtStopFacility> target) {
		for (PtStopFacility stop : stops) {
			if (stop.getLinkId() != null && linkIdsToDelete.contains(stop.getLinkId())) {
				target.add(stop);
			}
		}
	}

	/** The transit schedule the affected lines live in, or {@code null} when there is none. */
	public TransitManager getSchedule() {
		return schedule;
	}

	public Set<PtLine> getAffectedLines() {
		return affectedLines;
	}

	public Set<CountStation> getCounts() {
		return counts;
	}

	public Set<PtStopFacility> getTransitStops() {
		return transitStops;
	}

	public Set<PtStopFacility> getDrtStops() {
		return drtStops;
	}

	public Set<Facility> getFacilities() {
		return facilities;
	}

	public boolean isEmpty() {
		return affectedLines.isEmpty() && counts.isEmpty() && transitStops.isEmpty()
				&& drtStops.isEmpty() && facilities.isEmpty() && signals.isEmpty()
				&& signalsLosingDirection.isEmpty();
	}

	/**
	 * Appends the dependency summary to a deletion warning. Empty in case of no dependencies.
	 * The names are enumerated only up to five per group.
	 */
	public void describe(StringBuilder message) {
		if (isEmpty()) {
			return;
		}
		// Facilities are left out of this heading because they are not deleted, only have their
		// link cleared; they get a line of their own below.
		if (!affectedLines.isEmpty() || !counts.isEmpty() || !transitStops.isEmpty() || !drtStops.isEmpty()
				|| !signals.isEmpty()) {
			message.append("\nWARNING: this also deletes everything that refers to these links:\n");
			describeGroup(message, affectedLines.stream().map(PtLine::getId).toList(), "transit line(s) using them");
			describeGroup(message, counts.stream().map(CountStation::getId).toList(), "count station(s) on them");
			describeGroup(message, transitStops.stream().map(PtStopFacility::getId).toList(), "transit stop(s) on them");
			describeGroup(message, drtStops.stream().map(PtStopFacility::getId).toList(), "DRT stop(s) on them");
			describeGroup(message, signalNames(signals), "traffic signal(s) on them");
		}
		describeSignalsLosingDirection(message);
		if (!facilities.isEmpty()) {
			message.append("\n").append(facilities.size()).append(" facility/facilities reference these ")
					.append("links and will have their link assignment cleared.\n");
		}
	}

	/** Readable names of the given signals - traffic-signal system and signal id. */
	private List<String> signalNames(Collection<Signal> of) {
		List<String> names = new ArrayList<>();
		for (Signal signal : of) {
			// Without a signals layer or a system for the signal, the bare signal id is used.
			SignalSystem system = signalLayer == null ? null : signalLayer.getSignals().systemOf(signal);
			names.add(system == null ? String.valueOf(signal.getId()) : system.getId() + "/" + signal.getId());
		}
		return names;
	}

	/**
	 * Appends a note on the signals that lose an incoming direction: these signals are not
	 * removed by the deletion, only their {@code toLink} entries to deleted links are dropped.
	 */
	public void describeSignalsLosingDirection(StringBuilder message) {
		if (signalsLosingDirection.isEmpty()) {
			return;
		}
		// Example: 7 signals list the first five names followed by ", ...".
		message.append("\n").append(signalsLosingDirection.size()).append(" traffic signal(s) let traffic into these")
				.append(" links and will lose that direction: ")
				.append(signalNames(signalsLosingDirection).stream().limit(5).collect(Collectors.joining(", ")))
				.append(signalsLosingDirection.size() > 5 ? ", ..." : "").append("\n");
	}

	/** Readable names of the signals standing on the deleted links. */
	public List<String> signalNamesOnLinks() {
		return signalNames(signals);
	}

	/** Appends one clause {@code "- 3 count station(s) on them: a, b, c"}. */
	public static void describeGroup(StringBuilder message, Collection<?> elements, String label) {
		// An empty group appends nothing, not even its label.
		if (elements.isEmpty()) {
			return;
		}
		message.append("- ").append(elements.size()).append(" ").append(label).append(": ");
		message.append(elements.stream().limit(5).map(String::valueOf)
				.collect(Collectors.joining(", ")));
		if (elements.size() > 5) {
			// Example: 8 elements show five names and then ", ... and 3 more".
			message.append(", ... and ").append(elements.size() - 5).append(" more");
		}
		message.append("\n");
	}
}
