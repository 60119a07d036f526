package de.quavario.studio.assignment;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.ActEndEvent;
import de.quavario.simInfra.simulationEvents.ActStartEvent;
import de.quavario.simInfra.simulationEvents.DepartureEvent;
import de.quavario.simInfra.simulationEvents.EnteredLinkEvent;
import de.quavario.simInfra.simulationEvents.Event;
import de.quavario.simInfra.simulationEvents.LeftLinkEvent;
import de.quavario.simInfra.simulationEvents.PersonEntersVehicleEvent;
import de.quavario.simInfra.simulationEvents.PersonLeavesVehicleEvent;
import de.quavario.simInfra.simulationEvents.TransitDriverStartsEvent;
import de.quavario.simInfra.simulationEvents.VehicleArrivesAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleDepartsAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleEntersTrafficEvent;
import de.quavario.simInfra.simulationEvents.VehicleLeavesTrafficEvent;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.TransitManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.RandomAccess;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Static traffic assignment.
 * <p>
 * The routines here take the travel demand, resolve each origin-destination
 * pair onto the network, and then allocate (assign) that demand onto the
 * network with one of several methods:
 * <ul>
 *   <li><b>All-or-Nothing</b> - every trip takes the current shortest path.</li>
 *   <li><b>Incremental</b> - demand is released in slices, re-costing the
 *       network with the volume accumulated so far (loading analysis).</li>
 *   <li><b>MSA</b> - Method of Successive Averages, an iterative scheme
 *       towards user-equilibrium traffic assignment.</li>
 *   <li><b>Teleport</b> - demand is not loaded onto the network; each trip
 *       travels at a (possibly per-mode) straight-line speed, independent of
 *       congestion.</li>
 * </ul>
 * Public-transit demand is <i>not</i> sent over the ground network: it is
 * routed over the schedule (see {@link PtScheduleRouter}) and loaded onto the
 * links the transit runs drive.
 * <p>
 * Results are written to link attributes with the prefix {@code assign_}
 * (time series with {@code ts_A_assign_}), are returned as a textual summary,
 * and are injected into the visualisation engine.  A passenger-car equivalent
 * (PCU) factor is applied per mode when computing the congestion-dependent
 * travel time.
 */
public class NetworkAssignment {

	/** Routes chosen for the most recent assignment run except teleport. */
	public static volatile Map<ODRouteKey, List<ODRoute>> lastRunAssignedRoutes = Collections.emptyMap();

	/** The default name of the public-transit mode.  PT-sensitive calls carry
	 *  the set of PT modes actually in use. */
	public static final String DEFAULT_PT_MODE = "pt";

	/** The PT modes used when none are configured: {@value #DEFAULT_PT_MODE}. */
	public static final Set<String> DEFAULT_PT_MODES = Set.of(DEFAULT_PT_MODE);

	/**
	 * Builds the lowercase PT-mode set from a loose list (trimmed, deduplicated,
	 * in insertion order).  An empty result yields {@link #DEFAULT_PT_MODES} -
	 * "no PT modes configured" means the defaults, not "no PT".
	 */
	public static Set<String> normalisePtModes(Collection<String> modes) {
		// A null list means the defaults.
		if (modes == null) return DEFAULT_PT_MODES;
		Set<String> out = new LinkedHashSet<>();
		for (String m : modes) {
			if (m == null) continue;
			String t = m.trim().toLowerCase();
			if (!t.isEmpty()) out.add(t);
		}
		// An empty result falls back to the defaults, so a configuration can never turn PT off
		// entirely.
		return out.isEmpty() ? DEFAULT_PT_MODES : out;
	}

	/** Parses a comma/semicolon/whitespace-separated PT-mode list.
	 *  Blank → {@link #DEFAULT_PT_MODES}. */
	public static Set<String> parsePtModes(String text) {
		if (text == null || text.isBlank()) return DEFAULT_PT_MODES;
		return normalisePtModes(Arrays.asList(text.split("[,;\\s]+")));
	}

	/** Whether {@code mode} belongs to the PT family under {@code ptModes}. */
	public static boolean isPtMode(String mode, Set<String> ptModes) {
		if (mode == null) return false;
		return (ptModes == null ? DEFAULT_PT_MODES : ptModes)
				.contains(mode.trim().toLowerCase());
	}

	/**
	 * Convergence figures recorded for one mode during the last assignment run.
	 * One entry per assignment <i>step</i> - an MSA iteration or an incremental
	 * loading slice.  All arrays are indexed by step and have equal length.
	 */
	public static final class ConvergenceStat {
		public final String mode;
		public final AssignmentType type;
		/** MSA: cost of the current flow state on the current link costs;
		 *  0 for incremental loading. */
		public final double[] systemCost;
		/** total travel cost when every trip takes the current shortest path */
		public final double[] shortestPathCost;
		/** MSA: flow moved by the averaging step; 0 for incremental loading */
		public final double[] flowShift;
		/** incremental: trips released in the step; MSA: total flow of the current state */
		public final double[] trips;

		ConvergenceStat(String mode, AssignmentType type, double[] systemCost,
						double[] shortestPathCost, double[] flowShift, double[] trips) {
			this.mode = mode; this.type = type; this.systemCost = systemCost;
			this.shortestPathCost = shortestPathCost; this.flowShift = flowShift;
			this.trips = trips;
		}

		public int steps() { return shortestPathCost.length; }

		/** Relative gap {@code (systemCost − shortestPathCost) / shortestPathCost};
		 *  NaN when undefined. */
		public double relativeGap(int i) {
			double sp = shortestPathCost[i];
			// A gap is undefined when either cost is 0, as in incremental steps where the system
			// cost is 0.
			if (sp <= 0.0 || systemCost[i] <= 0.0) return Double.NaN;
			return (systemCost[i] - sp) / sp;
		}

		/** Loading analysis: average route cost paid by the slice assigned in
		 *  step {@code i}, under the congestion created by all slices before it.
		 *  NaN without trips. */
		public double avgCostPerTrip(int i) {
			if (trips == null || trips[i] <= 0.0) return Double.NaN;
			return shortestPathCost[i] / trips[i];
		}

		/** Flow moved in step {@code i} relative to the total flow.  NaN without
		 *  flow. */
		public double flowShiftShare(int i) {
			// The negated comparison also yields NaN when trips is NaN.
			if (!(trips[i] > 0.0)) return Double.NaN;
			return flowShift[i] / trips[i];
		}

		/** Relative gap of the last step where it is defined, or NaN. */
		public double finalGap() {
			for (int i = steps() - 1; i >= 0; i--) {
				double g = relativeGap(i);
				if (!Double.isNaN(g)) return g;
			}
			return Double.NaN;
		}
	}

	/** Convergence statistics of the most recent run, keyed by mode.
	 *  Replaced wholesale at the end of every run; empty before the first one. */
	public static volatile Map<String, ConvergenceStat> lastRunConvergence = Collections.emptyMap();

	public static final double DEFAULT_PCU = 1.0;
	public static final double DEFAULT_PT_PCU = 0.0;
	public static final int DEFAULT_MSA_ITERATIONS = 50;
	/** MSA iteration count used when a mode's setting is unset. */
	private static final int LEGACY_MSA_ITERATIONS = 10;

	/** Per-mode convergence figures accumulated across steps and time bins. */
	private static final class ConvergenceAccumulator {
		final AssignmentType type;
		double[] systemCost;
		double[] shortestPathCost;
		double[] flowShift;
		double[] trips;

		ConvergenceAccumulator(AssignmentType type, int steps) {
			this.type = type;
			systemCost = new double[steps];
			shortestPathCost = new double[steps];
			flowShift = new double[steps];
			trips = new double[steps];
		}

		void ensure(int steps) {
			// Only grows; statistics from earlier time bins are kept and later bins add into the
			// same step index.
			if (steps <= systemCost.length) return;
			systemCost = Arrays.copyOf(systemCost, steps);
			shortestPathCost = Arrays.copyOf(shortestPathCost, steps);
			flowShift = Arrays.copyOf(flowShift, steps);
			trips = Arrays.copyOf(trips, steps);
		}

		void add(int step, double sysCost, double spCost, double shift, double tripCount) {
			ensure(step + 1);
			systemCost[step] += sysCost;
			shortestPathCost[step] += spCost;
			flowShift[step] += shift;
			trips[step] += tripCount;
		}

		ConvergenceStat toStat(String mode) {
			return new ConvergenceStat(mode, type, systemCost, shortestPathCost, flowShift, trips);
		}
	}

	/**
	 * The non-PT modes in loading order: ascending {@link ModeSettings#loadOrder},
	 * ties broken by mode name.  Assignment and disaggregation use the same order.
	 */
	private static List<String> loadingOrder(Set<String> uniqueModes,
											 Map<String, ModeSettings> modeSettings,
											 Set<String> transitModes) {
		List<String> ordered = new ArrayList<>();
		for (String m : uniqueModes) {
			if (isPtMode(m, transitModes)) continue;
			ordered.add(m);
		}
		// Modes without settings sort as loadOrder 0.
		ordered.sort((a, b) -> {
			int oa = (modeSettings != null && modeSettings.get(a) != null) ? modeSettings.get(a).loadOrder : 0;
			int ob = (modeSettings != null && modeSettings.get(b) != null) ? modeSettings.get(b).loadOrder : 0;
			return (oa != ob) ? Integer.compare(oa, ob) : a.compareTo(b);
		});
		return ordered;
	}

	/**
	 * PCU value the mode contributes to the standing traffic state.  A PT-family
	 * mode defaults to 0, any other mode to 1.0, unless a value was set.
	 */
	private static double pcuOf(String mode, Map<String, ModeSettings> modeSettings,
								Set<String> transitModes) {
		boolean transit = isPtMode(mode, transitModes);
		ModeSettings ms = modeSettings != null ? modeSettings.get(mode) : null;
		// Without settings: PT defaults to 0.0 PCU and other modes to 1.0.
		return ms != null ? ms.pcu(transit) : transit ? DEFAULT_PT_PCU : DEFAULT_PCU;
	}

	/** Dot product of two flow/cost vectors, skipping zero flows. */
	private static double dot(double[] a, double[] b) {
		double s = 0.0;
		for (int k = 0; k < a.length; k++) {
			// Zero flows are skipped so a zero times an infinite cost does not produce NaN.
			if (a[k] != 0.0) s += a[k] * b[k];
		}
		return s;
	}

	/**
	 * An OD-pair the run could not assign, as reported in the summary.
	 */
	public static final class UnroutedSample {
		public final String fromLink;   // external link ids - readable in a dialog
		public final String toLink;
		public final String mode;
		public final int firstBin;
		public final String reason;
		public double trips;
		UnroutedSample(String fromLink, String toLink, String mode, int firstBin, String reason) {
			this.fromLink = fromLink;
			this.toLink = toLink;
			this.mode = mode;
			this.firstBin = firstBin;
			this.reason = reason;
		}
	}

	/**
	 * One unroutable OD-pair as found inside a pass, by link index.
	 * {@code reason} is non-null only when the finder already knows it.
	 */
	private static final class UnroutedOD {
		final int fromLink;
		final int toLink;
		final double count;
		final String reason;
		UnroutedOD(int fromLink, int toLink, double count, String reason) {
			this.fromLink = fromLink;
			this.toLink = toLink;
			this.count = count;
			this.reason = reason;
		}
	}

	public static class DemandResult {
		public final List<DemandEntry> entries;
		/** Number of fallback resolutions, summed over both ends of each trip. */
		public final int fallbackCount;
		/** Trip ENDS (a trip has two) whose resolution used a fallback. */
		public final int mismatchEnds;
		/** Trip ENDS that used a fallback and still found a link. */
		public final int resnappedEnds;
		/** Human-readable detail for the first few fallbacks, so a non-zero
		 *  count can be acted on instead of merely reported. */
		public final List<String> fallbackSamples;
		/** Trips that could not be placed on the network at all, per mode.  These
		 *  never appear in {@link #entries} - a trip without an origin and a
		 *  destination cannot be assigned. */
		public final Map<String, Integer> droppedByMode;
		/** Trips whose origin and destination snapped to the same link. */
		public final int degenerateCount;
		/** Links available for each mode on the current network, so a dropped
		 *  mode can be explained instead of merely counted. */
		public final Map<String, Integer> modeSupport;

		public DemandResult(List<DemandEntry> entries, int fallbackCount) {
			this(entries, fallbackCount, 0, 0, List.of(), Map.of(), 0, Map.of());
		}

		public DemandResult(List<DemandEntry> entries, int fallbackCount, int mismatchEnds,
							int resnappedEnds, List<String> fallbackSamples,
							Map<String, Integer> droppedByMode, int degenerateCount,
							Map<String, Integer> modeSupport) {
			this.entries = entries;
			this.fallbackCount = fallbackCount;
			this.mismatchEnds = mismatchEnds;
			this.resnappedEnds = resnappedEnds;
			this.fallbackSamples = fallbackSamples;
			this.droppedByMode = droppedByMode;
			this.degenerateCount = degenerateCount;
			this.modeSupport = modeSupport;
		}
	}

	/** How many fallback samples to keep - enough to diagnose, not to flood a dialog. */
	private static final int MAX_FALLBACK_SAMPLES = 5;

	/** How many unrouted OD-pairs to keep as samples, for the same reason. */
	private static final int MAX_UNROUTED_SAMPLES = 5;

	/**
	 * How many links allow each mode.  A mode absent from the map has no links
	 * at all on this network.
	 */
	public static Map<String, Integer> modeSupport(Network network) {
		Map<String, Integer> counts = new TreeMap<>();
		if (network == null) return counts;
		for (Link l : network.getLinks().values()) {
			Set<String> modes = l.getAllowedModes();
			if (modes == null) continue;
			for (String m : modes) counts.merge(m, 1, Integer::sum);
		}
		return counts;
	}

	public record TripRecord(String personId, String actO, String actD) implements Serializable {}

	public static class DemandEntry {
		public final Link fromLink;
		public final Link toLink;
		public final int timeBin;
		public final String mode;
		public double count;
		public List<TripRecord> trips;

		public DemandEntry(Link fromLink, Link toLink, int timeBin, String mode, double count, List<TripRecord> trips) {
			this.fromLink = fromLink;
			this.toLink = toLink;
			this.timeBin = timeBin;
			this.mode = mode;
			this.count = count;
			this.trips = trips;
		}
	}

	/** Identifies one origin-destination pair within a time bin and mode. */
	public record ODRouteKey(Id<Link> fromLinkId, Id<Link> toLinkId, int bin, String mode)
			implements Serializable {}

	/**
	 * One route of an origin-destination pair: the links a traveller drives
	 * (origin link, the links of the path, destination link), the share of the
	 * pair's demand using it, and the travel time along those links.
	 * {@code linkIds} is unmodifiable.
	 */
	public static final class ODRoute implements Serializable {
		private static final long serialVersionUID = 1L;
		final List<Id<Link>> linkIds;
		double share;
		double travelTime;   // seconds, summed link travel times

		ODRoute(List<Id<Link>> linkIds, double share, double travelTime) {
			this.linkIds = Collections.unmodifiableList(new ArrayList<>(linkIds));
			this.share = share;
			this.travelTime = travelTime;
		}

		ODRoute(ArrayList<Id<Link>> linkIds, double share, double travelTime) {
			// internal-only: the caller passes a fresh, never-reused ArrayList,
			// so sealing it read-only here without copying is safe
			this.linkIds = Collections.unmodifiableList(linkIds);
			this.share = share;
			this.travelTime = travelTime;
		}
	}

	/** Assignment methods offered per mode. */
	public enum AssignmentType {
		ALL_OR_NOTHING("All-or-Nothing"),
		INCREMENTAL("Incremental"),
		MSA("Method of Successive Averages (MSA)"),
		TELEPORT("Teleport (Direct)");

		private String label;
		AssignmentType(String label) { this.label = label; }
		@Override
		public String toString() { return label; }
	}

	/**
	 * Per-mode configuration: whether the mode is assigned, the assignment
	 * method and its method-specific parameters.
	 */
	public static class ModeSettings implements Serializable {
		private static final long serialVersionUID = 1L;

		public boolean exclude;
		public AssignmentType type;
		public double[] increments;   // demand share per incremental step
		public int msaIterations;     // only used by MSA
		public double teleportSpeedKmh; // speed used by the teleport method
		/**
		 * Capacity weight of one trip of this mode.
		 * {@code pcuSet == false} means "whatever the mode type implies":
		 * 1.0 for road modes, 0.0 for a PT-family mode.
		 */
		public double pcuValue;
		public boolean pcuSet;
		/** Loading position: modes are loaded in ascending order, ties broken by name. */
		public int loadOrder;

		/** Convenience constructor: iteration count and teleport speed left at their defaults. */
		public ModeSettings(boolean exclude, AssignmentType type, double[] increments) {
			this(exclude, type, increments, 0, 0.0);
		}

		public ModeSettings(boolean exclude, AssignmentType type, double[] increments, int msaIterations) {
			this(exclude, type, increments, msaIterations, 0.0);
		}

		public ModeSettings(boolean exclude, AssignmentType type, double[] increments,
							int msaIterations, double teleportSpeedKmh) {
			this.exclude = exclude;
			this.type = type;
			this.increments = increments;
			this.msaIterations = msaIterations;
			this.teleportSpeedKmh = teleportSpeedKmh;
		}

		/** Iteration count for MSA, with a default if unset. */
		public int iterations() { return msaIterations > 0 ? msaIterations : LEGACY_MSA_ITERATIONS; }

		/**
		 * The PCU this mode adds to the standing traffic state: the set value
		 * (never negative), otherwise 0.0 for transit modes and 1.0 for others.
		 */
		public double pcu(boolean isTransitMode) {
			// A negative set value counts as 0.
			if (pcuSet) return Math.max(0.0, pcuValue);
			return isTransitMode ? DEFAULT_PT_PCU : DEFAULT_PCU;
		}
	}

	/**
	 * Routing cost parameters: the BPR congestion function plus an optional
	 * custom link attribute term.
	 */
	public static class CostSettings {
		public double alpha;          // BPR alpha
		public double beta;           // BPR beta
		public double capScale;       // multiplies link capacity
		public double speedScale;     // multiplies free-flow speed
		public double timeWeight;     // weight of travel time
		public double distWeight;     // weight of link length

		public String customAttrName; // link attribute; empty disables
		public double customWeight;   // weight of the attribute value

		public CostSettings(double alpha, double beta, double capScale, double speedScale,
							double timeWeight, double distWeight,
							String customAttrName, double customWeight) {
			this.alpha = alpha;
			this.beta = beta;
			this.capScale = capScale;
			this.speedScale = speedScale;
			this.timeWeight = timeWeight;
			this.distWeight = distWeight;
			this.customAttrName = customAttrName;
			this.customWeight = customWeight;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Shared Worker Pool
	// ---------------------------------------------------------------------------------------------
	private static ForkJoinPool workerPool = null;

	private static synchronized ForkJoinPool getWorkerPool() {
		if (workerPool == null) {
			// Two cores are left free for the interface, with at least one worker; the pool is
			// created lazily once and reused.
			int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
			workerPool = new ForkJoinPool(threads);
		}
		return workerPool;
	}

	// ---------------------------------------------------------------------------------------------
	// PHASE 1: DEMAND GENERATION
	// ---------------------------------------------------------------------------------------------

	public static final String DEFAULT_ORIGIN_ACT = "origin_act";
	public static final String DEFAULT_DEST_ACT = "destination_act";
	/** Street mode assumed for plan legs that do not name one. */
	public static final String DEFAULT_MODE = "car";

	public static DemandResult generateDemandMatrix(Population population, Network network,
													Facilities facilities, int binSizeSeconds,
													Map<String, Double> modeAccessSpeedsKmh,
													double searchRadiusMeters,
													Set<String> ptModes,
													Consumer<String> progressConsumer) {
		progressConsumer.accept("Indexing network nodes...");
		LinkLocator locator = new LinkLocator(network, facilities, searchRadiusMeters, ptModes);

		progressConsumer.accept("Extracting trips from population...");
		record TripKey(Id<Link> from, Id<Link> to, int bin, String mode) { }
		ConcurrentHashMap<TripKey, List<TripRecord>> matrix = new ConcurrentHashMap<>();

		LongAdder fallbackCount = new LongAdder();
		LongAdder mismatchEnds = new LongAdder();
		LongAdder resnappedEnds = new LongAdder();
		LongAdder degenerate = new LongAdder();
		ConcurrentHashMap<String, LongAdder> droppedByMode = new ConcurrentHashMap<>();
		ConcurrentHashMap<String, String> fallbackSamples = new ConcurrentHashMap<>();
		LongAdder tripCount = new LongAdder();
		AtomicInteger processed = new AtomicInteger();
		int personTotal = population.getPersons().size();

		try {
			getWorkerPool().submit(() -> {
				population.getPersons().entrySet().parallelStream().forEach(personEntry -> {
					Person person = personEntry.getValue();
					Plan plan = person.getSelectedPlan();
					if (plan == null) {
						return;
					}

					List<PlanElement> elements = plan.getPlanElements();
					// Trips are read as activity-leg-activity triples in steps of two; a triple
					// that breaks the pattern is skipped without resynchronising.
					for (int i = 0; i + 2 < elements.size(); i += 2) {
						if (!(elements.get(i) instanceof PlanActivity act1)) continue;
						if (!(elements.get(i + 1) instanceof PlanLeg leg)) continue;
						if (!(elements.get(i + 2) instanceof PlanActivity act2)) continue;

						String mode = leg.getTransportMode() != null ? leg.getTransportMode() : DEFAULT_MODE;
						LinkLocator.Resolved r1 = locator.resolveOrigin(act1, mode);
						// If no link is found for the leg's mode, resolution is retried with no
						// mode filter.
						if (r1.link == null) r1 = locator.resolveOrigin(act1, null);
						LinkLocator.Resolved r2 = locator.resolveDestination(act2, mode);
						if (r2.link == null) r2 = locator.resolveDestination(act2, null);
						int fb = r1.fallbacks + r2.fallbacks;
						// Count fallbacks per trip end.
						if (r1.fallbacks > 0) { mismatchEnds.increment(); if (r1.link != null) resnappedEnds.increment(); }
						if (r2.fallbacks > 0) { mismatchEnds.increment(); if (r2.link != null) resnappedEnds.increment(); }
						if (fb > 0) {
							fallbackCount.add(fb);
							// The size check and putIfAbsent are not atomic across threads, so a
							// few more than MAX_FALLBACK_SAMPLES samples can end up stored.
							if (fallbackSamples.size() < MAX_FALLBACK_SAMPLES) {
								// One sample per mode and rejected-link pair.
								String key = mode + "|"
										+ (r1.rejectedLink != null ? r1.rejectedLink : "-") + "|"
										+ (r2.rejectedLink != null ? r2.rejectedLink : "-");
								fallbackSamples.putIfAbsent(key, describeFallback(
										personEntry.getKey(), mode, r1, r2));
							}
						}
						Link link1 = r1.link;
						Link link2 = r2.link;

						if (link1 != null && link2 != null) {
							// Trips that start and end on the same link are counted as degenerate
							// and never become demand.
							if (link1.getId().equals(link2.getId())) {
								degenerate.increment();
							} else {
								double depTime = leg.getDepartureTime().isDefined() ?
										leg.getDepartureTime().inSeconds() :
										(act1.getActivityEndTime().isDefined() ? act1.getActivityEndTime().inSeconds() : 0.0);

								// Shift the departure by the access walk from the
								// activity to the origin link.
								MStudioCoord act1Coord = locator.coordOf(act1);
								// Modes with no access speed walk at 5 km/h, which is 1.39 m/s;
								// 500 m of access therefore delays the departure by about 360 s,
								// possibly into a later bin.
								double accessSpeedKmh = modeAccessSpeedsKmh.getOrDefault(mode, 5.0);
								double accessSpeedMps = accessSpeedKmh / 3.6;
								if (act1Coord != null && accessSpeedMps > 0) {
									double dist = MStudioNetworkUtils.getEuclideanDistance(
											act1Coord, link1.getFromNode().getCoord());
									depTime += dist / accessSpeedMps;
								}

								// A negative departure time truncates toward zero, so it lands in
								// bin 0 (or a negative bin only when below -binSize); the rows
								// path clamps to 0 first.
								int bin = (int) (depTime / binSizeSeconds);
								TripKey key = new TripKey(link1.getId(), link2.getId(), bin, mode);

								// Lists are synchronised because parallel persons can append to
								// the same OD key at once.
								matrix.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()))
										.add(new TripRecord(personEntry.getKey().toString(), act1.getType(), act2.getType()));

								tripCount.increment();
							}
						} else {
							droppedByMode.computeIfAbsent(mode, k -> new LongAdder()).increment();
						}
					}

					int done = processed.incrementAndGet();
					// Progress is reported every 16384 persons (mask 0x3FFF).
					if ((done & 0x3FFF) == 0) progressConsumer.accept(
							"Extracting trips... " + done + " / " + personTotal + " persons");
				});
			}).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new DemandResult(new ArrayList<>(), 0);
		} catch (Exception e) {
			throw new RuntimeException("Demand generation failed", e);
		}

		progressConsumer.accept("Building demand entries...");
		List<DemandEntry> entries = new ArrayList<>(matrix.size());
		for (Map.Entry<TripKey, List<TripRecord>> e : matrix.entrySet()) {
			TripKey k = e.getKey();
			entries.add(new DemandEntry(network.getLinks().get(k.from()), network.getLinks().get(k.to()), k.bin(), k.mode(), e.getValue().size(), e.getValue()));
		}

		progressConsumer.accept("Aggregated " + tripCount.sum() + " trips into " + entries.size() + " unique OD-pairs.");
		List<String> samples = new ArrayList<>(fallbackSamples.values());
		Collections.sort(samples);
		Map<String, Integer> dropped = new TreeMap<>();
		// Counts are clamped to Integer.MAX_VALUE instead of wrapping around when narrowed to int.
		droppedByMode.forEach((m, a) -> dropped.put(m, (int) Math.min(Integer.MAX_VALUE, a.sum())));
		return new DemandResult(entries, (int) Math.min(Integer.MAX_VALUE, fallbackCount.sum()),
				(int) Math.min(Integer.MAX_VALUE, mismatchEnds.sum()),
				(int) Math.min(Integer.MAX_VALUE, resnappedEnds.sum()), samples, dropped,
				(int) Math.min(Integer.MAX_VALUE, degenerate.sum()), modeSupport(network));
	}

	// ---------------------------------------------------------------------------------------------
	// DEMAND FROM IMPORTED MATRIX ROWS
	// ---------------------------------------------------------------------------------------------

	/**
	 * One demand row from an imported OD matrix or a long demand file. Coords
	 * are carried for re-resolving the link onto each mode's network;
	 * {@code personId}/{@code actOrigin}/{@code actDest} may be null, in which
	 * case default ids and activities are used.
	 */
	public record DemandRow(Id<Link> fromLinkId, MStudioCoord fromCoord,
							Id<Link> toLinkId, MStudioCoord toCoord,
							double departureTime, String mode, double count,
							String personId, String actOrigin, String actDest) {}

	/**
	 * Builds demand entries from imported matrix/long-file rows. Additive: the
	 * caller merges the result into the in-memory demand (see {@link #mergeRows}).
	 * Links are re-resolved onto the given mode's network via {@link LinkLocator}.
	 */
	public static DemandResult generateDemandMatrixFromRows(List<DemandRow> rows, Network network,
															Facilities facilities, int binSizeSeconds,
															Map<String, Double> modeAccessSpeedsKmh,
															double searchRadiusMeters,
															Set<String> ptModes,
															Consumer<String> progressConsumer) {
		progressConsumer.accept("Indexing network nodes...");
		LinkLocator locator = new LinkLocator(network, facilities, searchRadiusMeters, ptModes);

		// Indexed access per row, from the parallel resolution below.
		List<DemandRow> src = rows instanceof RandomAccess ? rows : new ArrayList<>(rows);
		int n = src.size();

		// Resolve every row onto the network first, in parallel: it is
		// independent per row. The entry assembly below stays strictly in row
		// order.
		progressConsumer.accept("Resolving " + n + " rows onto the network...");
		LinkLocator.Resolved[] fromRes = new LinkLocator.Resolved[n];
		LinkLocator.Resolved[] toRes = new LinkLocator.Resolved[n];
		String[] rowModes = new String[n];
		AtomicInteger resolved = new AtomicInteger();
		try {
			getWorkerPool().submit(() -> {
				IntStream.range(0, n).parallel().forEach(i -> {
					DemandRow row = src.get(i);
					String mode = (row.mode() == null || row.mode().isBlank()) ? "car" : row.mode().trim();
					rowModes[i] = mode;
					LinkLocator.Resolved r1 = locator.resolveLinkId(row.fromLinkId(), row.fromCoord(), mode, true);
					if (r1.link == null) r1 = locator.resolveLinkId(row.fromLinkId(), row.fromCoord(), null, true);
					LinkLocator.Resolved r2 = locator.resolveLinkId(row.toLinkId(), row.toCoord(), mode, false);
					if (r2.link == null) r2 = locator.resolveLinkId(row.toLinkId(), row.toCoord(), null, false);
					fromRes[i] = r1;
					toRes[i] = r2;
					int done = resolved.incrementAndGet();
					if ((done & 0x3FFF) == 0) progressConsumer.accept("Resolving rows... " + done + " / " + n);
				});
			}).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new DemandResult(new ArrayList<>(), 0);
		} catch (Exception e) {
			throw new RuntimeException("Demand generation failed", e);
		}

		progressConsumer.accept("Building demand entries...");
		record TripKey(Id<Link> from, Id<Link> to, int bin, String mode) { }
		// A LinkedHashMap keeps entries in first-row order, so the output is deterministic despite
		// the parallel resolution.
		Map<TripKey, DemandEntry> matrix = new LinkedHashMap<>();
		int fallbackCount = 0;
		int mismatchEnds = 0, resnappedEnds = 0, degenerate = 0;
		Map<String, Integer> droppedByMode = new TreeMap<>();
		Map<String, String> fallbackSamples = new LinkedHashMap<>();
		double tripCount = 0;

		for (int rowIndex = 0; rowIndex < n; rowIndex++) {
			DemandRow row = src.get(rowIndex);
			String mode = rowModes[rowIndex];
			LinkLocator.Resolved r1 = fromRes[rowIndex];
			LinkLocator.Resolved r2 = toRes[rowIndex];
			int fb = r1.fallbacks + r2.fallbacks;
			if (r1.fallbacks > 0) { mismatchEnds++; if (r1.link != null) resnappedEnds++; }
			if (r2.fallbacks > 0) { mismatchEnds++; if (r2.link != null) resnappedEnds++; }
			if (fb > 0) {
				fallbackCount += fb;
				if (fallbackSamples.size() < MAX_FALLBACK_SAMPLES) {
					// One sample per mode and rejected-link pair (see
					// generateDemandMatrix).
					String key = mode + "|"
							+ (r1.rejectedLink != null ? r1.rejectedLink : "-") + "|"
							+ (r2.rejectedLink != null ? r2.rejectedLink : "-");
					fallbackSamples.putIfAbsent(key, describeFallback(row.personId(), mode, r1, r2));
				}
			}
			Link link1 = r1.link;
			Link link2 = r2.link;
			if (link1 == null || link2 == null) { droppedByMode.merge(mode, 1, Integer::sum); continue; }
			if (link1.getId().equals(link2.getId())) { degenerate++; continue; }

			double depTime = row.departureTime();
			// Same access-walk correction as the population-derived demand.
			MStudioCoord originCoord = row.fromCoord();
			double accessSpeedMps = modeAccessSpeedsKmh.getOrDefault(mode, 5.0) / 3.6;
			if (originCoord != null && accessSpeedMps > 0) {
				double dist = MStudioNetworkUtils.getEuclideanDistance(originCoord, link1.getFromNode().getCoord());
				depTime += dist / accessSpeedMps;
			}
			int bin = (int) (Math.max(0, depTime) / binSizeSeconds);

			// A non-positive count means one trip.
			double count = row.count() > 0 ? row.count() : 1.0;
			String actO = (row.actOrigin() == null || row.actOrigin().isBlank()) ? DEFAULT_ORIGIN_ACT : row.actOrigin();
			String actD = (row.actDest() == null || row.actDest().isBlank()) ? DEFAULT_DEST_ACT : row.actDest();
			// Rows without a person id get a "row_" + index id, unique within this import only.
			String person = (row.personId() == null || row.personId().isBlank()) ? "row_" + rowIndex : row.personId();

			DemandEntry entry = matrix.computeIfAbsent(new TripKey(link1.getId(), link2.getId(), bin, mode),
					k -> new DemandEntry(link1, link2, bin, mode, 0, new ArrayList<>()));
			entry.count += count;
			entry.trips.add(new TripRecord(person, actO, actD));
			tripCount += count;
		}

		progressConsumer.accept("Aggregated " + (long) tripCount + " trips into " + matrix.size() + " unique OD-pairs.");
		List<String> samples = new ArrayList<>(fallbackSamples.values());
		Collections.sort(samples);
		return new DemandResult(new ArrayList<>(matrix.values()), fallbackCount, mismatchEnds, resnappedEnds, samples,
				droppedByMode, degenerate, modeSupport(network));
	}

	/**
	 * Merges additional demand rows into the existing demand: entries with the
	 * same OD-pair, bin and mode are summed (counts combined, trip records
	 * appended), new ones are appended.
	 */
	public static List<DemandEntry> mergeRows(List<DemandEntry> existing, List<DemandEntry> additions) {
		// Merge is linear per addition (O(n*m)); existing entries that match are mutated in place,
		// so the caller's objects change.
		List<DemandEntry> merged = existing == null ? new ArrayList<>() : new ArrayList<>(existing);
		for (DemandEntry add : additions) {
			DemandEntry hit = null;
			for (DemandEntry d : merged) {
				if (d.timeBin == add.timeBin && d.mode.equals(add.mode)
						&& d.fromLink.getId().equals(add.fromLink.getId())
						&& d.toLink.getId().equals(add.toLink.getId())) {
					hit = d;
					break;
				}
			}
			if (hit == null) {
				merged.add(add);
			} else {
				hit.count += add.count;
				if (hit.trips == null) hit.trips = new ArrayList<>();
				if (add.trips != null) hit.trips.addAll(add.trips);
			}
		}
		return merged;
	}

	// ---------------------------------------------------------------------------------------------
	// PHASE 2: TRAFFIC ASSIGNMENT
	// ---------------------------------------------------------------------------------------------

	/**
	 * Runs the static assignment per time bin: assigns each mode with its own
	 * method (parallel over origins per pass), writes volumes, travel times and
	 * costs to link attributes and turning volumes to node attributes, and
	 * injects the volumes into the viewer engine.
	 *
	 * @param ptModes which modes are public transit on this network (see
	 *     {@link #normalisePtModes}); they route over the transit schedule
	 *     instead of the ground network.  Defaults internally when empty.
	 * @return textual summary for the GUI log
	 */
	public static String runAssignment(Network network,
									   List<DemandEntry> demand,
									   QuavaRioPanel panel,
									   int binSizeSeconds,
									   Map<String, ModeSettings> modeSettings,
									   CostSettings cost,
									   PtScheduleRouter.Params ptParams,
									   Set<String> ptModes,
									   Consumer<String> progressConsumer) {
		Set<String> transitModes = normalisePtModes(ptModes);
		long startTimeMs = System.currentTimeMillis();
		progressConsumer.accept("Indexing network...");
		AssignmentGraph g = new AssignmentGraph(network, cost, binSizeSeconds);
		int L = g.links.length;

		// --- Cleanup: remove stats from any previous assignment run ---
		for (Link link : network.getLinks().values()) {
			Set<String> keysToRemove = new HashSet<>();
			for (String key : link.getAttributes().getAsMap().keySet()) {
				if (key.startsWith("assign_") ||
					key.startsWith("ts_A_assign_") || key.startsWith("ts_B_assign_")) {
					keysToRemove.add(key);
				}
			}
			keysToRemove.forEach(k -> link.getAttributes().removeAttribute(k));
		}
		for (Node node : network.getNodes().values()) {
			Set<String> keysToRemove = new HashSet<>();
			for (String key : node.getAttributes().getAsMap().keySet()) {
				if (key.startsWith("assign_transition_") || key.startsWith("ts_A_assign_transition_")) {
					keysToRemove.add(key);
				}
			}
			keysToRemove.forEach(k -> node.getAttributes().removeAttribute(k));
		}

		if (demand == null) demand = Collections.emptyList();

		Map<Integer, List<DemandEntry>> demandByBin = new HashMap<>();
		for (DemandEntry d : demand) {
			demandByBin.computeIfAbsent(d.timeBin, k -> new ArrayList<>()).add(d);
		}
		List<Integer> binsSorted = new ArrayList<>(demandByBin.keySet());
		Collections.sort(binsSorted);

		Set<String> uniqueModes = new TreeSet<>(demand.stream().map(d -> d.mode).collect(Collectors.toSet()));
		// PT-family demand is excluded from every road pass below and is
		// instead routed over the schedule.
		List<String> ptDemandModes = uniqueModes.stream().filter(m -> isPtMode(m, transitModes)).toList();
		List<String> roadOrder = loadingOrder(uniqueModes, modeSettings, transitModes);

		// PT routing is only set up if a PT mode is assigned and a schedule is
		// loaded for this network.
		PtScheduleRouter ptRouter = null;
		boolean ptWanted = !ptDemandModes.isEmpty() && ptDemandModes.stream()
				.anyMatch(m -> { var ms = modeSettings.get(m); return ms != null && !ms.exclude; });
		if (ptWanted) {
			TransitManager scheduleLayer = panel.transitLayerForNetwork(network);
			if (scheduleLayer != null && scheduleLayer.isTransitScheduleLoaded()) {
				progressConsumer.accept("Indexing transit schedule...");
				ptRouter = new PtScheduleRouter(scheduleLayer.getTransitSchedule(), ptParams);
			} else {
				progressConsumer.accept("WARNING: PT demand detected, but no Transit Schedule is loaded for this network. PT trips will be skipped.");
			}
		}

		Map<Integer, double[]> allBinTotals = new HashMap<>();
		Map<Integer, Map<String, double[]>> allBinModes = new HashMap<>();
		Map<Integer, Map<Long, Double>> allBinTransitions = new HashMap<>();
		Map<ODRouteKey, List<ODRoute>> allAssignedRoutes = new ConcurrentHashMap<>();
		
		// Summary accumulators for overall system performance
		int[] totalVolRounded = new int[L];
		boolean[] hasTotal = new boolean[L];
		Map<String, int[]> modeVolRounded = new HashMap<>();
		double totalVehKm = 0.0;
		double totalVehHrFreeFlow = 0.0;
		double totalVehHrCongested = 0.0;
		double totalUnrouted = 0.0;
		// Sample OD-pairs behind the unrouted total, for the report.
		LinkedHashMap<String, UnroutedSample> unroutedSamples = new LinkedHashMap<>();

		// PT summary
		double ptRides = 0.0;
		double ptTransfers = 0.0;
		double ptInVehicleHours = 0.0;
		double ptWaitWalkHours = 0.0;

		// Convergence record for this run, one accumulator per mode.
		Map<String, ConvergenceAccumulator> convergence = new TreeMap<>();

		double[] costVol = new double[L];
		double[] linkCost = new double[L];
		double[] binPcu = new double[L];

		int binsDone = 0;
		for (int bin : binsSorted) {
			// Cancelling returns early, leaving the attributes cleared but not rewritten and the
			// last-run statics unchanged.
			if (Thread.currentThread().isInterrupted()) return "Assignment cancelled by user.";

			List<DemandEntry> binDemand = demandByBin.get(bin);
			int size = binDemand.size();
			binsDone++;
			progressConsumer.accept("Assigning time bin " + bin + " (" + size + " OD-pairs) [" + binsDone + "/" + binsSorted.size() + "]...");

			double[] binTotal = new double[L];
			Map<String, double[]> binModeVol = new HashMap<>();
			Map<Long, Double> binTrans = new HashMap<>();
			Arrays.fill(costVol, 0.0);
			Arrays.fill(binPcu, 0.0);

			// PT modes ride the schedule instead of the ground network and are
			// loaded before any road mode is routed.
			for (String ptMode : ptDemandModes) {
				ModeSettings ptMs = modeSettings.get(ptMode);
				if (ptMs == null || ptMs.exclude) continue;
				List<DemandEntry> ptDemand = binDemand.stream().filter(d -> ptMode.equals(d.mode)).toList();
				if (ptDemand.isEmpty()) continue;
				if (ptRouter == null) {
					// Report the trips as unrouted instead of silently dropping them.
					for (DemandEntry d : ptDemand) {
						totalUnrouted += d.count;
						collectUnrouted(g, List.of(new UnroutedOD(linkIdx(g, d.fromLink), linkIdx(g, d.toLink),
								d.count, "no transit schedule loaded")), ptMode, bin, unroutedSamples);
					}
					continue;
				}
				// PT departs at the bin's midpoint, for example bin 7 with 900 s bins gives 7*900
				// + 450 = 6750 s.
				double ptDepTime = (double) bin * binSizeSeconds + binSizeSeconds / 2.0;
				Map<Id<Link>, List<DemandEntry>> byOrigin = new HashMap<>();
				for (DemandEntry d : ptDemand) {
					byOrigin.computeIfAbsent(d.fromLink.getId(), k -> new ArrayList<>()).add(d);
				}
				PtBinResult r = routePtBin(g, ptRouter, byOrigin.values(), ptDepTime);
				double[] ptVol = binModeVol.computeIfAbsent(ptMode, k -> new double[L]);
				addInto(binTotal, r.vol);
				addInto(ptVol, r.vol);
				// PT volume adds to the PCU load at its own PCU, which defaults to 0.0, so PT
				// volume by default adds no congestion for road modes.
				addScaled(binPcu, r.vol, ptMs.pcu(true));
				mergeTransitions(binTrans, r.trans);
				totalUnrouted += r.unrouted;
				collectUnrouted(g, r.unroutedSamples, ptMode, bin, unroutedSamples);
				ptRides += r.rides;
				ptTransfers += r.transfers;
				ptInVehicleHours += r.inVehicleSec / 3600.0;
				ptWaitWalkHours += r.waitWalkSec / 3600.0;
			}

			for (String mode : roadOrder) {
				ModeSettings ms = modeSettings.get(mode);
				if (ms == null || ms.exclude || ms.type == AssignmentType.TELEPORT) continue;

				List<OriginGroup> groups = buildOriginGroups(g, binDemand, mode);
				if (groups.isEmpty()) continue;
				boolean[] allowed = g.allowed(mode);
				double[] modeVol = binModeVol.computeIfAbsent(mode, k -> new double[L]);
				AssignmentType type = ms.type;
				double pcu = ms.pcu(false);

				if (type == AssignmentType.ALL_OR_NOTHING) {
					// All-or-nothing ignores the standing load: costs are free-flow (zero volume)
					// even when earlier modes or PT already loaded the bin.
					Arrays.fill(costVol, 0.0);
					g.computeCosts(costVol, linkCost);
					PassResult r = routePass(g, linkCost, allowed, groups, 1.0, bin);
					addInto(binTotal, r.vol); addInto(modeVol, r.vol); addScaled(binPcu, r.vol, pcu);
					mergeTransitions(binTrans, r.trans);
					totalUnrouted += r.unrouted;
					collectUnrouted(g, r.unroutedSamples, mode, bin, unroutedSamples);
					for (Map.Entry<ODRouteKey, List<ODRoute>> entry : r.routes.entrySet()) {
						allAssignedRoutes.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
					}
					continue;
				}

				if (type == AssignmentType.INCREMENTAL) {
					double[] increments = (ms.increments != null && ms.increments.length > 0)
							? ms.increments : new double[]{1.0};
					// Loading analysis: record the average route cost each slice
					// pays under the congestion of the slices before it.
					double groupTrips = 0.0;
					for (OriginGroup grp : groups) for (int i = 0; i < grp.size; i++) groupTrips += grp.count[i];
					ConvergenceAccumulator acc = convergence.computeIfAbsent(mode,
							m -> new ConvergenceAccumulator(AssignmentType.INCREMENTAL, increments.length));
					int step = 0;
					for (double incrementPct : increments) {
						if (Thread.currentThread().isInterrupted()) return "Assignment cancelled by user.";
						// Each slice is costed on the standing PCU load, which already includes
						// the earlier slices because their volume is added to binPcu below.
						System.arraycopy(binPcu, 0, costVol, 0, L);
						g.computeCosts(costVol, linkCost);
						PassResult r = routePass(g, linkCost, allowed, groups, incrementPct, bin);
						// No system cost for a slice; the per-slice average cost
						// is the figure to read.
						acc.add(step++, 0.0, dot(r.vol, linkCost), 0.0, groupTrips * incrementPct);
						addInto(binTotal, r.vol); addInto(modeVol, r.vol); addScaled(binPcu, r.vol, pcu);
						mergeTransitions(binTrans, r.trans);
						totalUnrouted += r.unrouted;
						collectUnrouted(g, r.unroutedSamples, mode, bin, unroutedSamples);
						for (Map.Entry<ODRouteKey, List<ODRoute>> entry : r.routes.entrySet()) {
							allAssignedRoutes.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
						}
					}
					continue;
				}

				// MSA: average successive all-or-nothing passes with step 1/it.
				double[] msaTotal = new double[L];
				Map<Long, Double> msaTrans = new HashMap<>();
				int iterations = ms.iterations();

				ConvergenceAccumulator acc = convergence.computeIfAbsent(mode,
						m -> new ConvergenceAccumulator(AssignmentType.MSA, iterations));

				for (int it = 1; it <= iterations; it++) {
					if (Thread.currentThread().isInterrupted()) return "Assignment cancelled by user.";
					// Costs of the current traffic state, PCU-converted.
					for (int k = 0; k < L; k++) costVol[k] = binPcu[k] + pcu * msaTotal[k];
					g.computeCosts(costVol, linkCost);

					PassResult r = routePass(g, linkCost, allowed, groups, 1.0, bin);

					double w = 1.0 / it;
					// Current state on current costs, against the shortest-path
					// flow on the same costs.
					double sysCost = dot(msaTotal, linkCost);
					// Flow moved by this averaging step.
					double shift = 0.0, flowTotal = 0.0;
					for (int k = 0; k < L; k++) {
						shift += Math.abs(w * (r.vol[k] - msaTotal[k]));
						flowTotal += msaTotal[k];
					}
					acc.add(it - 1, sysCost, dot(r.vol, linkCost), shift, flowTotal);
					
					// Every iteration's route counts equally; shares are
					// normalised on disaggregation.
					for (Map.Entry<ODRouteKey, List<ODRoute>> entry : r.routes.entrySet()) {
						List<ODRoute> currentRoutes = entry.getValue();
						for (ODRoute odRoute : currentRoutes) {
							// Each MSA iteration's route gets share 1, so a route found in k
							// iterations weighs k; emitPass sums shares per link sequence and
							// normalises them.
							odRoute.share = 1.0;
						}
						allAssignedRoutes.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(currentRoutes);
					}

					// MSA averaging with step 1/it: after iteration 1 the state equals the first
					// all-or-nothing flow, after iteration 2 it is the mean of the first two, and
					// so on. Example: state 100 and auxiliary flow 40 at it=3 give 100 +
					// (40-100)/3 = 80.
					for (int k = 0; k < L; k++) msaTotal[k] += w * (r.vol[k] - msaTotal[k]);
					// Existing turn entries are averaged the same way as link volumes; an entry
					// missing from this pass's auxiliary flow is averaged toward 0.
					for (Map.Entry<Long, Double> e : msaTrans.entrySet()) {
						double aux = r.trans.getOrDefault(e.getKey(), 0.0);
						e.setValue(e.getValue() + w * (aux - e.getValue()));
					}
					// New turn entries start at w times their value, which equals averaging in
					// from an implicit previous value of 0.
					for (Map.Entry<Long, Double> e : r.trans.entrySet()) {
						if (!msaTrans.containsKey(e.getKey())) msaTrans.put(e.getKey(), w * e.getValue());
					}

					// Unrouted demand is counted only in the first iteration; every iteration
					// routes the same groups, so counting each one would multiply the total.
					if (it == 1) {
						totalUnrouted += r.unrouted;
						collectUnrouted(g, r.unroutedSamples, mode, bin, unroutedSamples);
					}
				}

				addInto(binTotal, msaTotal); addInto(modeVol, msaTotal); addScaled(binPcu, msaTotal, pcu);
				mergeTransitions(binTrans, msaTrans);
			}

			// Keep per-bin volumes for the time series
			allBinTotals.put(bin, binTotal);
			allBinModes.put(bin, binModeVol);
			allBinTransitions.put(bin, binTrans);

			// Accumulate totals for system summary
			for (int k = 0; k < L; k++) {
				double v = binTotal[k];
				if (v > 0) {
					hasTotal[k] = true;
					// Totals are summed from per-bin rounded volumes, so they can differ from
					// rounding the unrounded sum.
					totalVolRounded[k] += (int) Math.round(v);
					totalVehKm += v * (g.length[k] / 1000.0);
					totalVehHrFreeFlow += v * g.t0[k] / 3600.0;
					// Congestion-dependent travel time under the bin's PCU load
					totalVehHrCongested += v * g.travelTime(k, binPcu[k]) / 3600.0;
				}
			}
			// Per-mode rounded totals
			for (Map.Entry<String, double[]> me : binModeVol.entrySet()) {
				int[] acc = modeVolRounded.computeIfAbsent(me.getKey(), k -> new int[L]);
				double[] src = me.getValue();
				for (int k = 0; k < L; k++) {
					if (src[k] > 0) acc[k] += (int) Math.round(src[k]);
				}
			}
		}

		progressConsumer.accept("Building time series...");

		String attrStat = "assign_volume_hour";
		String attrNodeStat = "assign_transition_hour";
		// Attribute names depend on the bin size: 3600 s means hour and 900 s means 15 minutes;
		// any other size is labelled "day". generateEvents picks the same names with the same
		// rule.
		if (binSizeSeconds == 3600) {
			attrStat = "assign_volume_hour";
			attrNodeStat = "assign_transition_hour";
		} else if (binSizeSeconds == 900) {
			attrStat = "assign_volume_15min";
			attrNodeStat = "assign_transition_15min";
		} else {
			attrStat = "assign_volume_day";
			attrNodeStat = "assign_transition_day";
		}

		final int binSize = binSizeSeconds;

		// Time series always span one day: 86400 / binSize bins, for example 96 at 900 s. A bin
		// with index 96 or more is left out of the series but still counts in the totals.
		final int totalBinsIn24h = Math.max(1, 86400 / binSizeSeconds);

		Map<Id<Link>, Map<String, TreeMap<Double, Integer>>> assignmentLinkVolumes = new HashMap<>();
		Map<Id<Link>, Map<String, Integer>> assignmentTotalVolumes = new HashMap<>();

		for (int k = 0; k < L; k++) {
			assignmentLinkVolumes.put(g.links[k].getId(), new HashMap<>());
			assignmentTotalVolumes.put(g.links[k].getId(), new HashMap<>());
		}

		for (int k = 0; k < L; k++) {
			Id<Link> lId = g.links[k].getId();
			if (hasTotal[k]) {
				Map<String, Integer> tot = assignmentTotalVolumes.get(lId);
				tot.put("assign_volume_total", totalVolRounded[k]);
				for (Map.Entry<String, int[]> me : modeVolRounded.entrySet()) {
					int v = me.getValue()[k];
					if (v > 0) tot.put("assign_volume_total_" + me.getKey(), v);
				}

				Map<String, TreeMap<Double, Integer>> series = assignmentLinkVolumes.get(lId);
				for (int b = 0; b < totalBinsIn24h; b++) {
					// Time keys are bin starts in seconds as doubles; generateEvents reads them
					// back with the same bin*binSize double, so the key arithmetic must stay
					// identical.
					double timeKey = b * (double) binSize;
					double[] binTot = allBinTotals.get(b);
					double totVol = binTot != null ? binTot[k] : 0.0;

					series.computeIfAbsent(attrStat, x -> new TreeMap<>()).put(timeKey, (int) Math.round(totVol));

					// PCU-weighted volume of the bin for the congested travel time.
					double pcuVol = 0;
					Map<String, double[]> binModes = allBinModes.get(b);
					for (String mode : uniqueModes) {
						double[] mv = (binModes != null) ? binModes.get(mode) : null;
						double v = (mv != null) ? mv[k] : 0.0;
						series.computeIfAbsent(attrStat + "_" + mode, x -> new TreeMap<>()).put(timeKey, (int) Math.round(v));
						// The PCU volume is rebuilt from per-mode bin volumes with pcuOf, so it
						// matches the binPcu used during routing only when the settings have not
						// changed.
						pcuVol += v * pcuOf(mode, modeSettings, transitModes);
					}

					double ttSeconds = g.travelTime(k, pcuVol);
					double ttCost = ttSeconds * cost.timeWeight + g.length[k] * cost.distWeight;
					series.computeIfAbsent("assign_tt_avg", x -> new TreeMap<>()).put(timeKey, (int) Math.round(ttSeconds));
					series.computeIfAbsent("assign_cost_avg", x -> new TreeMap<>()).put(timeKey, (int) Math.round(ttCost));
				}
			}
		}

		progressConsumer.accept("Injecting results into visualization engine...");
		List<EventsProcessing> ownRuns = panel.eventsLayersForNetwork(network);
		EventsProcessing ep = ownRuns.isEmpty() ? null : ownRuns.get(0);
		if (ep == null) {
			ep = new EventsProcessing();
			ep.reattach(network, panel.transitLayerForNetwork(network));
		}

		// Node attributes this run provides
		Set<String> nodeAttrs = new HashSet<>();
		nodeAttrs.add("assign_transition_total");
		nodeAttrs.add(attrNodeStat);
		ep.injectAssignmentVolumes(assignmentLinkVolumes, assignmentTotalVolumes, nodeAttrs);

		// Install the run into the viewer.
		panel.installAssignmentRun(ep, network);

		// Routes are published before the attributes are written; generateEvents reads both.
		lastRunAssignedRoutes = allAssignedRoutes;

		// --- Loop over links to apply stats as a single pass ---
		for (int k = 0; k < L; k++) {
			Link link = g.links[k];
			Id<Link> lId = link.getId();

			// Apply volume totals
			for (Map.Entry<String, Integer> entry : assignmentTotalVolumes.get(lId).entrySet()) {
				link.getAttributes().putAttribute(entry.getKey(), entry.getValue());
			}

			// Time series plus their maximum (volumes) or average (travel time, cost)
			for (Map.Entry<String, TreeMap<Double, Integer>> entry : assignmentLinkVolumes.get(lId).entrySet()) {
				String statName = entry.getKey();
				link.getAttributes().putAttribute("ts_A_" + statName, entry.getValue());

				// Travel time and cost are summarised as the average over all 24-hour bins, empty
				// bins included; volumes use the maximum bin.
				if (statName.equals("assign_tt_avg") || statName.equals("assign_cost_avg")) {
					double avgVal = entry.getValue().values().stream().mapToInt(Integer::intValue).average().orElse(0);
					link.getAttributes().putAttribute(statName, (int) Math.round(avgVal));
				} else {
					int maxVal = entry.getValue().values().stream().mapToInt(Integer::intValue).max().orElse(0);
					link.getAttributes().putAttribute(statName, maxVal);
				}
			}
		}

		// --- Transitions aggregation & application ---
		Map<Long, Double> finalTransitions = new HashMap<>();
		Map<Id<Node>, Double> nodeTotalTransitions = new HashMap<>();
		Map<Id<Node>, TreeMap<Double, Integer>> nodeTimeSeriesTransitions = new HashMap<>();

		// time-series
		for (Map.Entry<Integer, Map<Long, Double>> binEntry : allBinTransitions.entrySet()) {
			int b = binEntry.getKey();
			double timeKey = b * (double) binSizeSeconds;

			Map<Id<Node>, Double> binNodeSum = new HashMap<>();
			for (Map.Entry<Long, Double> e : binEntry.getValue().entrySet()) {
				// Skip empty transitions
				if (e.getValue() <= 0.0) continue;
				
				finalTransitions.merge(e.getKey(), e.getValue(), Double::sum);

				long key = e.getKey();
				// Upper 32 bits of the transition key are the incoming link index; its toNode is
				// the junction the turn belongs to.
				int lA = (int) (key >>> 32);
				Node node = g.links[lA].getToNode();
				if (node != null) {
					binNodeSum.put(node.getId(), binNodeSum.getOrDefault(node.getId(), 0.0) + e.getValue());
					nodeTotalTransitions.put(node.getId(), nodeTotalTransitions.getOrDefault(node.getId(), 0.0) + e.getValue());
				}
			}

			for (Map.Entry<Id<Node>, Double> entry : binNodeSum.entrySet()) {
				nodeTimeSeriesTransitions.computeIfAbsent(entry.getKey(), x -> new TreeMap<>()).put(timeKey, (int) Math.round(entry.getValue()));
			}
		}

		// Per-transition attributes on the junction node
		for (Map.Entry<Long, Double> e : finalTransitions.entrySet()) {
			if (e.getValue() <= 0.0) continue;
			long key = e.getKey();
			int a = (int) (key >>> 32);
			int b = (int) (key & 0xFFFFFFFFL);

			Node node = g.links[a].getToNode();
			if (node == null) continue;

			String tKey = g.links[a].getId().toString() + "->" + g.links[b].getId().toString();
			node.getAttributes().putAttribute("assign_transition_" + tKey, (int) Math.round(e.getValue()));
		}

		for (Map.Entry<Id<Node>, Double> entry : nodeTotalTransitions.entrySet()) {
			Node node = network.getNodes().get(entry.getKey());
			if (node != null) {
				node.getAttributes().putAttribute("assign_transition_total", (int) Math.round(entry.getValue()));
				TreeMap<Double, Integer> timeSeries = nodeTimeSeriesTransitions.get(entry.getKey());
				if (timeSeries != null) {
					node.getAttributes().putAttribute("ts_A_" + attrNodeStat, timeSeries);
					int maxVal = timeSeries.values().stream().mapToInt(Integer::intValue).max().orElse(0);
					node.getAttributes().putAttribute(attrNodeStat, maxVal);
				}
			}
		}

		// Publish this run's convergence record.
		Map<String, ConvergenceStat> convergenceStats = new TreeMap<>();
		convergence.forEach((m, a) -> convergenceStats.put(m, a.toStat(m)));
		lastRunConvergence = convergenceStats;

		long durationMs = System.currentTimeMillis() - startTimeMs;
		double avgFfSpeed = totalVehHrFreeFlow > 0 ? (totalVehKm / totalVehHrFreeFlow) : 0.0;
		double avgCongSpeed = totalVehHrCongested > 0 ? (totalVehKm / totalVehHrCongested) : 0.0;

		double demandSum = demand.stream().mapToDouble(d -> d.count).sum();
		StringBuilder out = new StringBuilder(1024);
		out.append("ASSIGNMENT COMPLETE\n");
		out.append("===================\n\n");
		out.append(String.format("Runtime                        : %,d ms%n", durationMs));
		// Assigned trips = total demand minus unrouted. Excluded and teleport modes are still
		// counted as assigned here.
		out.append(String.format("Trips assigned                 : %,.0f%n", demandSum - totalUnrouted));
		out.append(String.format("Network traffic                : %,.0f veh-km%n", totalVehKm));
		out.append(String.format("System travel time (free-flow) : %,.0f h  (avg %.1f km/h)%n", totalVehHrFreeFlow, avgFfSpeed));
		out.append(String.format("System travel time (congested) : %,.0f h  (avg %.1f km/h)%n", totalVehHrCongested, avgCongSpeed));
		if (ptRides > 0) {
			out.append('\n');
			out.append("TRANSIT\n");
			out.append(String.format("Boardings                      : %,.0f%n", ptRides));
			out.append(String.format("Transfers                      : %,.0f  (%.2f per trip)%n",
					ptTransfers, ptRides - ptTransfers > 0 ? ptTransfers / (ptRides - ptTransfers) : 0.0));
			out.append(String.format("In-vehicle time                : %,.0f h%n", ptInVehicleHours));
			out.append(String.format("Walk + wait time               : %,.0f h%n", ptWaitWalkHours));
		}
		String convergenceReport = describeConvergence(convergenceStats);
		if (!convergenceReport.isEmpty()) {
			out.append('\n').append(convergenceReport);
		}
		if (totalUnrouted > 0) {
			out.append('\n');
			out.append("UNROUTED TRIPS\n");
			out.append(String.format("%,.0f trips could not be routed and are missing from every figure above.%n", totalUnrouted));
			if (!unroutedSamples.isEmpty()) {
				// One example person per sampled OD-pair.
				Map<String, String> examplePerson = new HashMap<>();
				for (UnroutedSample s : unroutedSamples.values()) {
					examplePerson.put(s.fromLink + "|" + s.toLink + "|" + s.mode, null);
				}
				for (DemandEntry d : demand) {
					if (d.trips == null || d.trips.isEmpty()) continue;
					String key = d.fromLink.getId() + "|" + d.toLink.getId() + "|" + d.mode;
					if (examplePerson.containsKey(key) && examplePerson.get(key) == null) {
						examplePerson.put(key, d.trips.get(0).personId());
					}
				}

				out.append(String.format("%nAffected OD-pairs (%d shown), as from_link -> to_link:%n", unroutedSamples.size()));
				for (UnroutedSample s : unroutedSamples.values()) {
					String person = examplePerson.get(s.fromLink + "|" + s.toLink + "|" + s.mode);
					out.append(String.format("  %s -> %s   mode=%s  from=%s  trips=%,.0f%s%n",
							s.fromLink, s.toLink, s.mode, hhmm(s.firstBin * binSizeSeconds),
							s.trips, person != null ? "  e.g. person=" + person : ""));
					out.append(String.format("      reason: %s%n", s.reason));
				}
				out.append("\nPaste a link id into the filter row of the demand table on tab 1 to see\n");
				out.append("the full set of affected trips.\n");
			}
		}
		out.append("\nResults saved with attribute prefix assign_volume_...\n");

		return out.toString();
	}

	/** Convergence report of the last assignment run, for re-reading after the
	 *  dialog was closed. Empty when the run used no iterative method. */
	public static String lastConvergenceReport() {
		return describeConvergence(lastRunConvergence);
	}

	/** Renders convergence statistics: MSA gap traces and incremental loading costs. */
	private static String describeConvergence(Map<String, ConvergenceStat> stats) {
		if (stats.isEmpty()) return "";
		StringBuilder sb = new StringBuilder(512);
		for (ConvergenceStat st : stats.values()) {
			if (st.type == AssignmentType.MSA) {
				sb.append("CONVERGENCE - mode '").append(st.mode).append("' (MSA)\n");
				sb.append("Relative gap = (cost of assigned flow - cost on shortest paths) / cost on\n");
				sb.append("shortest paths. 0 % is a user equilibrium: nobody can improve by switching.\n\n");
				sb.append("  iter   relative gap   flow rerouted\n");
				for (int i = 0; i < st.steps(); i++) {
					double gap = st.relativeGap(i);
					if (!Double.isNaN(gap)) {
						sb.append(String.format("  %4d   %11.4f %%   %11.2f %%%n",
								i + 1, gap * 100.0, st.flowShiftShare(i) * 100.0));
					}
				}
				double finalGap = st.finalGap();
				if (!Double.isNaN(finalGap)) {
					sb.append(String.format("%nFinal relative gap: %.4f %% - %s%n",
							finalGap * 100.0, verdictForGap(finalGap)));
				}
				sb.append('\n');
			} else if (st.type == AssignmentType.INCREMENTAL) {
				// Not a convergence trace: incremental loading shows congestion
				// building up slice by slice.
				sb.append("LOADING COSTS - mode '").append(st.mode).append("' (incremental)\n");
				sb.append("Average route cost paid by each slice of demand, under the congestion the\n");
				sb.append("earlier slices had already created.\n\n");
				sb.append("  step   trips loaded   avg cost/trip   vs first step\n");
				double first = Double.NaN;
				for (int i = 0; i < st.steps(); i++) {
					double avg = st.avgCostPerTrip(i);
					if (Double.isNaN(avg)) continue;
					if (Double.isNaN(first)) first = avg;
					sb.append(String.format("  %4d   %,12.0f   %13.2f   %+11.1f %%%n",
							i + 1, st.trips[i], avg,
							first > 0 ? (avg / first - 1.0) * 100.0 : 0.0));
				}
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/** A verdict a reader can act on, not just a number to compare. */
	private static String verdictForGap(double gap) {
		double pct = Math.abs(gap) * 100.0;
		if (pct < 0.1) return "converged, this is a solid equilibrium";
		if (pct < 1.0) return "close to equilibrium, fine for most studies";
		if (pct < 5.0) return "loose; add iterations if you need route-level accuracy";
		return "not converged - increase the MSA iteration count";
	}

	// ---------------------------------------------------------------------------------------------
	// PHASE 3: FLOW DISAGGREGATION (Monte Carlo Flow -> Agents)
	// ---------------------------------------------------------------------------------------------

	/**
	 * Disaggregates the assigned flows of the last static assignment into
	 * individual agents on a pseudo-dynamic timetable and injects the events
	 * into the visualization engine.
	 *
	 * <p>Road agents are drawn from the assigned route shares per OD-pair, bin
	 * and mode (scaled by the scale factor), get a departure within their time
	 * bin and follow their route link by link with travel times from the
	 * assigned volumes. PT trips are routed over the schedule and their vehicle
	 * runs are emitted with boardings and alightings; teleport trips travel at a
	 * straight-line speed.</p>
	 */
	public static String generateEvents(Network network,
										List<DemandEntry> demand,
										QuavaRioPanel panel,
										int binSizeSeconds,
										Map<String, ModeSettings> modeSettings,
										CostSettings cost,
										PtScheduleRouter.Params ptParams,
										Set<String> ptModes,
										Map<ODRouteKey, List<ODRoute>> assignedRoutes,
										String distributionType,
										double scaleFactor,
										boolean emitEmptySchedule,
										double scheduleFromSec,
										double scheduleToSec,
										Consumer<String> progressConsumer) throws Exception {
		Set<String> transitModes = normalisePtModes(ptModes);
		long startTimeMs = System.currentTimeMillis();
		progressConsumer.accept("Indexing network for path calculations...");
		AssignmentGraph g = new AssignmentGraph(network, cost, binSizeSeconds);
		int L = g.links.length;

		// Demand per time bin
		Map<Integer, List<DemandEntry>> demandByBin = new HashMap<>();
		for (DemandEntry d : demand) {
			demandByBin.computeIfAbsent(d.timeBin, k -> new ArrayList<>()).add(d);
		}
		List<Integer> binsSorted = new ArrayList<>(demandByBin.keySet());
		Collections.sort(binsSorted);

		Set<String> uniqueModes = new TreeSet<>(demand.stream().map(d -> d.mode).collect(Collectors.toSet()));
		List<Event> allEvents = new ArrayList<>();
		EmitCtx ctx = new EmitCtx();
		ctx.g = g;
		ctx.out = allEvents;
		ctx.assignedRoutes = assignedRoutes;
		ctx.binSizeSeconds = binSizeSeconds;
		ctx.distributionType = distributionType;
		ctx.scaleFactor = scaleFactor;
		ctx.finalCostVol = new double[L];

		double[] binTotal = new double[L];
		double[] costVol = new double[L];
		double[] msaTotal = new double[L];
		double[] linkCost = new double[L];
		double[] binPcu = new double[L];

		// Same mode loading order as the static assignment.
		List<String> roadOrder = loadingOrder(uniqueModes, modeSettings, transitModes);

		PtScheduleRouter ptRouter = null;
		// PT is wanted unless every PT mode in the demand is excluded.
		List<String> ptDemandModes = uniqueModes.stream().filter(m -> isPtMode(m, transitModes)).toList();
		boolean ptWanted = ptDemandModes.stream()
				.anyMatch(m -> modeSettings == null || modeSettings.get(m) == null || !modeSettings.get(m).exclude);
		if ((ptWanted || emitEmptySchedule) && panel.transitLayerForNetwork(network) != null
				&& panel.transitLayerForNetwork(network).isTransitScheduleLoaded()) {
			progressConsumer.accept("Indexing transit schedule...");
			ptRouter = new PtScheduleRouter(panel.transitLayerForNetwork(network).getTransitSchedule(), ptParams);
		}
		// PT vehicle runs keyed by run, collected across bins and modes and
		// emitted at the end.
		Map<String, RunManifest> ptRunsMap = new LinkedHashMap<>();

		int binsDone = 0;
		for (int bin : binsSorted) {
			if (Thread.currentThread().isInterrupted()) return "Cancelled by user.";
			List<DemandEntry> binDemand = demandByBin.get(bin);

			binsDone++;
			progressConsumer.accept("Disaggregating trips for time bin " + bin + " [" + binsDone + "/" + binsSorted.size() + "]...");
			ctx.bin = bin;

			double timeKey = (double) bin * binSizeSeconds;

			// Link volumes of the last assignment for this bin (or the total
			// volume) as the basis of the emitted travel times.
			String tsAttr = binSizeSeconds == 3600 ? "ts_A_assign_volume_hour" :
					(binSizeSeconds == 900 ? "ts_A_assign_volume_15min" : "ts_A_assign_volume_day");
			for (int k = 0; k < L; k++) {
				double vol = 0.0;
				Object ts = g.links[k].getAttributes().getAttribute(tsAttr);
				if (ts instanceof TreeMap<?, ?> map) {
					// Keys match only when computed the same way as in runAssignment (bin *
					// (double) binSize).
					Integer v = (Integer) map.get(timeKey);
					if (v != null) vol = v;
				} else {
					Object tot = g.links[k].getAttributes().getAttribute("assign_volume_total");
					if (tot instanceof Number) vol = ((Number) tot).doubleValue();
				}
				ctx.finalCostVol[k] = vol;
			}

			Arrays.fill(binTotal, 0.0);
			Arrays.fill(binPcu, 0.0);

			// PT riders first, so road modes are loaded on top of them.
			if (ptRouter != null && ptWanted) {
				for (String ptMode : ptDemandModes) {
					ModeSettings ptMs = modeSettings != null ? modeSettings.get(ptMode) : null;
					if (ptMs != null && ptMs.exclude) continue;
					double[] ptVol = emitPtBin(ctx, ptRouter, binDemand, ptMode, ptRunsMap, progressConsumer, panel);
					addInto(binTotal, ptVol);
					addScaled(binPcu, ptVol, pcuOf(ptMode, modeSettings, transitModes));
				}
			}

			for (String mode : roadOrder) {
				ModeSettings ms = modeSettings != null ? modeSettings.get(mode) : null;
				if (ms == null || ms.exclude || ms.type == AssignmentType.TELEPORT) continue;

				List<OriginGroup> groups = buildOriginGroups(g, binDemand, mode);
				if (groups.isEmpty()) continue;
				boolean[] allowed = g.allowed(mode);
				double pcu = ms.pcu(false);

				if (ms.type == AssignmentType.ALL_OR_NOTHING) {
					Arrays.fill(costVol, 0.0);
					g.computeCosts(costVol, linkCost);
					double[] aon = emitPass(ctx, groups, linkCost, allowed, mode, 1.0, 0.0, 1.0);
					addInto(binTotal, aon); addScaled(binPcu, aon, pcu);
					continue;
				}
				if (ms.type == AssignmentType.INCREMENTAL) {
					double[] incs = (ms.increments != null && ms.increments.length > 0)
							? ms.increments : new double[]{1.0};
					double cum = 0.0;
					for (int i = 0; i < incs.length; i++) {
						if (Thread.currentThread().isInterrupted()) return "Cancelled by user.";
						System.arraycopy(binPcu, 0, costVol, 0, L);
						g.computeCosts(costVol, linkCost);
						// The last slice always ends at 1.0, so rounding or increments that do not
						// sum to 1 never leave agents unreleased.
						double cumAfter = (i == incs.length - 1) ? 1.0 : cum + incs[i];
						double[] slice = emitPass(ctx, groups, linkCost, allowed, mode, incs[i], cum, cumAfter);
						addInto(binTotal, slice); addScaled(binPcu, slice, pcu);
						cum = cumAfter;
					}
					continue;
				}
				Arrays.fill(msaTotal, 0.0);
				int iterations = ms.iterations();
				for (int it = 1; it <= iterations; it++) {
					if (Thread.currentThread().isInterrupted()) return "Cancelled by user.";
					for (int k = 0; k < L; k++) costVol[k] = binPcu[k] + pcu * msaTotal[k];
					g.computeCosts(costVol, linkCost);
					// Iteration it releases its 1/iterations share of the agents.
					double[] aux = emitPass(ctx, groups, linkCost, allowed, mode, 1.0,
							(double) (it - 1) / iterations, (it == iterations) ? 1.0 : (double) it / iterations);
					double w = 1.0 / it;
					for (int k = 0; k < L; k++) msaTotal[k] += w * (aux[k] - msaTotal[k]);
				}
				addInto(binTotal, msaTotal); addScaled(binPcu, msaTotal, pcu);
			}

			for (String mode : uniqueModes) {
				ModeSettings ms = modeSettings != null ? modeSettings.get(mode) : null;
				if (ms == null || ms.exclude || ms.type != AssignmentType.TELEPORT) continue;

				List<DemandEntry> unassignedDemand = binDemand.stream().filter(d -> d.mode.equals(mode)).toList();
				for (DemandEntry d : unassignedDemand) {
					int n = (int) Math.round(d.count * ctx.scaleFactor);
					for (int a = 0; a < n; a++) {
						TripRecord tr = null;
						if (d.trips != null && !d.trips.isEmpty()) {
							// Records are spread over agents: agent a uses record a/scale, capped
							// at the last one. With scale 2, agents 0-1 use record 0.
							tr = d.trips.get((int) Math.min(d.trips.size() - 1, a / ctx.scaleFactor));
						}
						Id<Person> pid = Id.createIdForPerson((tr != null ? tr.personId() : "agent_teleport") + "_" + (ctx.agentCounter++));
						String actO = (tr != null) ? tr.actO() : "assignment_origin";
						String actD = (tr != null) ? tr.actD() : "assignment_destination";

						double t = (double) ctx.bin * ctx.binSizeSeconds;
						if (ctx.distributionType.contains("Uniform")) {
							t += ctx.random.nextDouble() * ctx.binSizeSeconds;
						} else if (ctx.distributionType.contains("Center")) {
							t += ctx.binSizeSeconds / 2.0;
						}

						ctx.out.add(new ActEndEvent(t, pid, actO, d.fromLink.getToNode() != null ? d.fromLink.getToNode().getCoord() : null, d.fromLink.getId(), null));
						ctx.out.add(new DepartureEvent(t, pid, d.fromLink.getId(), mode));

						// Straight-line distance at the mode's teleport speed
						// (default walk 5, bike 15, other modes 30 km/h);
						// at least one second.
						double dist = 100.0;
						if (d.fromLink.getToNode() != null && d.toLink.getFromNode() != null) {
							dist = MStudioNetworkUtils.getEuclideanDistance(d.fromLink.getToNode().getCoord(), d.toLink.getFromNode().getCoord());
						}
						double speedKmh = ms.teleportSpeedKmh > 0.0 ? ms.teleportSpeedKmh
								: (mode.equalsIgnoreCase("walk") ? 5.0
								: (mode.equalsIgnoreCase("bike") ? 15.0 : 30.0));
						double speedMps = speedKmh / 3.6;
						double tt = Math.max(1.0, dist / speedMps);

						ctx.out.add(new ActStartEvent(t + tt + 0.001, pid, actD, d.toLink.getFromNode() != null ? d.toLink.getFromNode().getCoord() : null, d.toLink.getId(), null));
					}
				}
			}
		}

		long ptAgents = ctx.ptAgents;
		long ptRuns = 0;
		long ptLoadedRuns = ptRunsMap.size();
		if (!ptRunsMap.isEmpty() || emitEmptySchedule) {
			// Optionally add the scheduled runs that carry no riders.
			if (emitEmptySchedule && ptRouter != null) {
				addScheduleOnlyRuns(ptRouter, ptRunsMap, scheduleFromSec, scheduleToSec);
			}
			progressConsumer.accept("Emitting " + ptRunsMap.size() + " transit vehicle runs...");
			flushPtRuns(allEvents, network, ptRunsMap);
			ptRuns = ptRunsMap.size();
		}

		progressConsumer.accept("Sorting " + allEvents.size() + " generated events by time (this might take a moment)...");
		// A stable sort, so events at equal times keep their emission order.
		allEvents.sort(Comparator.comparingDouble(Event::getTime));

		progressConsumer.accept("Injecting events into QuavaRio Analysis Engine...");
		EventsProcessing ep = new EventsProcessing();
		reinjectAssignmentVolumes(network, ep);
		Set<EventsProcessing.AnalysisOption> options = new HashSet<>();
		options.add(EventsProcessing.AnalysisOption.ACTIVITIES);
		options.add(EventsProcessing.AnalysisOption.VEHICLE_MOVEMENTS);
		options.add(EventsProcessing.AnalysisOption.LINK_VOLUMES);
		options.add(EventsProcessing.AnalysisOption.PERSON_MOVEMENTS);
		options.add(EventsProcessing.AnalysisOption.SPIDER_VIEW_PATHS);
		if (ptRuns > 0) {
			options.add(EventsProcessing.AnalysisOption.PUBLIC_TRANSIT);
		}

		Consumer<Object> objConsumer = (Object msg) -> progressConsumer.accept(msg != null ? msg.toString() : "");
		ep.processEventsList(allEvents, options, panel.transitLayerForNetwork(network), network, objConsumer);

		// Install the run into the viewer.
		panel.installAssignmentRun(ep, network);

		long durationMs = System.currentTimeMillis() - startTimeMs;
		// agentCounter starts at 1 and is incremented per road agent and per teleport
		// agent, so minus one is that agent count.
		long carAgents = ctx.agentCounter - 1;
		long emptyRuns = ptRuns - ptLoadedRuns;

		StringBuilder sb = new StringBuilder();
		sb.append((carAgents <= 0 && ptAgents <= 0)
				? "TIMETABLE ANIMATION COMPLETE\n============================\n\n"
				: "FLOW DISAGGREGATION COMPLETE\n============================\n\n");
		if (carAgents > 0) {
			sb.append(String.format("Road      : %,d agents on %s%n", carAgents, modeList(uniqueModes, modeSettings, transitModes)));
		}
		if (ptAgents > 0) {
			sb.append(String.format("Transit   : %,d riders on %,d vehicle runs%n", ptAgents, ptLoadedRuns));
		}
		if (emptyRuns > 0) {
			sb.append(String.format("Timetable : %,d further scheduled runs emitted with no passengers%n", emptyRuns));
		}
		if (carAgents == 0 && ptAgents == 0 && ptRuns == 0) {
			sb.append("Nothing was generated. Check that the assignment produced routes, or widen\n");
			sb.append("the timetable window.\n");
		}
		sb.append(String.format("%nTotal events : %,d%nTime elapsed : %,d ms%n", allEvents.size(), durationMs));
		sb.append("\nDisclaimer: agents have been drawn from the static assignment distributions.\n");
		sb.append("This event data is a pseudo-dynamic approximation intended for visual draft\n");
		sb.append("studies. For rigorous agent-based resolution, mode choice and true dynamic\n");
		sb.append("traffic congestion, run a full MATSim simulation.\n");

		return sb.toString();
	}

	/** Demand entries of one (time bin, mode) grouped by origin node - the unit
	 *  of shortest-path-tree sharing. */
	private static final class OriginGroup {
		final int source;
		final String mode;
		int[] targets = new int[4];
		int[] fromLink = new int[4];
		int[] toLink = new int[4];
		double[] count = new double[4];
		List<TripRecord>[] trips = new List[4];
		int size = 0;

		OriginGroup(int source, String mode) { this.source = source; this.mode = mode; }

		void add(int target, int fLink, int tLink, double c, List<TripRecord> t) {
			if (size == targets.length) {
				int cap = size * 2;
				targets = Arrays.copyOf(targets, cap);
				fromLink = Arrays.copyOf(fromLink, cap);
				toLink = Arrays.copyOf(toLink, cap);
				count = Arrays.copyOf(count, cap);
				trips = Arrays.copyOf(trips, cap);
			}
			targets[size] = target;
			fromLink[size] = fLink;
			toLink[size] = tLink;
			count[size] = c;
			trips[size] = t;
			size++;
		}
	}

	/** Result of one routed pass over all origin groups: link volumes, turning
	 *  volumes, routes and the demand that could not be routed. */
	private static final class PassResult {
		final double[] vol;
		final Map<Long, Double> trans = new HashMap<>();
		final List<UnroutedOD> unroutedSamples = new ArrayList<>();
		double unrouted = 0;
		private final AssignmentGraph g;
		private final PathTree tree;
		final Map<ODRouteKey, List<ODRoute>> routes = new HashMap<>();
		PassResult(AssignmentGraph g) { this.g = g; vol = new double[g.links.length]; tree = new PathTree(g); }

		/**
		 * The tree is computed once per group and reused for every target in it.
		 */
		void route(OriginGroup grp, double[] linkCost, boolean[] allowed, double scale, int bin) {
			tree.compute(grp.source, linkCost, allowed, grp.targets, grp.size);
			for (int i = 0; i < grp.size; i++) {
				Id<Link> fromId = g.links[grp.fromLink[i]].getId();
				Id<Link> toId = g.links[grp.toLink[i]].getId();
				double c = grp.count[i] * scale;
				// A negative length means the target is unreachable from the source.
				int len = tree.buildPath(grp.targets[i]);
				if (len < 0) {
					unrouted += c;
					if (unroutedSamples.size() < MAX_UNROUTED_SAMPLES) {
						unroutedSamples.add(new UnroutedOD(grp.fromLink[i], grp.toLink[i], c, null));
					}
					continue;
				}
				// Origin == destination: an empty path, but real volume that
				// must be carried by its own link.
				if (len == 0 && grp.fromLink[i] == grp.toLink[i]) {
					List<Id<Link>> pathLinkIds = List.of(fromId);
					double travelTime = g.travelTime(grp.fromLink[i], c);
					ODRoute odRoute = new ODRoute(pathLinkIds, scale, travelTime);
					ODRouteKey key = new ODRouteKey(fromId, toId, bin, grp.mode);
					routes.computeIfAbsent(key, k -> new ArrayList<>()).add(odRoute);
					vol[grp.fromLink[i]] += c;
					continue;
				}

				int[] p = tree.buffer();
				
				// Construct full sequence of link IDs for this path:
				// [fromLinkId, path[0] ... path[len-1], toLinkId]
				ArrayList<Id<Link>> fullPathLinkIds = new ArrayList<>(len + 2);
				fullPathLinkIds.add(fromId);
				for (int k = 0; k < len; k++) {
					fullPathLinkIds.add(g.links[p[k]].getId());
				}
				fullPathLinkIds.add(toId);
				// Route travel time: sum of the links' travel times
				double pathTravelTime = 0.0;
				for (Id<Link> linkId : fullPathLinkIds) {
					Integer linkIdx = g.linkIndex.get(linkId);
					if (linkIdx != null) pathTravelTime += g.travelTime(linkIdx, c);
				}

				vol[grp.fromLink[i]] += c;
				for (int k = 0; k < len; k++) vol[p[k]] += c;
				// The destination link is loaded only when it differs from the origin link, so a
				// link is never counted twice.
				if (grp.fromLink[i] != grp.toLink[i]) vol[grp.toLink[i]] += c;
				addTransitions(g, grp.fromLink[i], p, len, grp.toLink[i], c, trans);
				
				ODRoute odRoute = new ODRoute(fullPathLinkIds, scale, pathTravelTime);
				ODRouteKey key = new ODRouteKey(fromId, toId, bin, grp.mode);
				routes.computeIfAbsent(key, k -> new ArrayList<>()).add(odRoute);
			}
		}

		void mergeFrom(PassResult other) {
			for (int k = 0; k < vol.length; k++) vol[k] += other.vol[k];
			for (Map.Entry<Long, Double> e : other.trans.entrySet()) trans.merge(e.getKey(), e.getValue(), Double::sum);
			unrouted += other.unrouted;
			for (UnroutedOD u : other.unroutedSamples) {
				if (unroutedSamples.size() >= MAX_UNROUTED_SAMPLES) break;
				unroutedSamples.add(u);
			}
			for (Map.Entry<ODRouteKey, List<ODRoute>> entry : other.routes.entrySet()) {
				routes.merge(entry.getKey(), entry.getValue(), (list1, list2) -> {
					ArrayList<ODRoute> combined = new ArrayList<>(list1);
					combined.addAll(list2);
					return combined;
				});
			}
		}
	}

	/** Route one assignment pass over all origin groups. Parallelises over
	 *  origin groups when there are enough of them; the per-thread partial
	 *  results are summed at the end. */
	private static PassResult routePass(AssignmentGraph g, double[] linkCost, boolean[] allowed,
										List<OriginGroup> groups, double scale, int bin) {
		try {
			return getWorkerPool().submit(() -> {
				// Below nine groups the stream runs sequentially; the parallel overhead would
				// outweigh the gain.
				Stream<OriginGroup> s = groups.size() > 8 ? groups.parallelStream() : groups.stream();
				// Each worker owns a PassResult with its own PathTree, so the trees are not shared
				// between threads; results merge in the combiner.
				return s.collect(() -> new PassResult(g),
						(acc, grp) -> acc.route(grp, linkCost, allowed, scale, bin),
						PassResult::mergeFrom);
			}).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Assignment cancelled by user.");
		} catch (Exception e) {
			throw new RuntimeException("Routing failed", e);
		}
	}

	/** Groups one bin's demand of the given mode by origin node; each group
	 *  needs only one shortest-path tree per assignment pass. */
	private static List<OriginGroup> buildOriginGroups(AssignmentGraph g, List<DemandEntry> binDemand, String mode) {
		Map<Integer, OriginGroup> byOrigin = new HashMap<>();
		for (DemandEntry d : binDemand) {
			if (!d.mode.equals(mode)) continue;
			// A missing node gives -1; such groups are passed to the path tree with source -1.
			int src = nodeIdx(g, d.fromLink.getToNode());
			int dst = nodeIdx(g, d.toLink.getFromNode());
			byOrigin.computeIfAbsent(src, s -> new OriginGroup(s, mode))
					.add(dst, linkIdx(g, d.fromLink), linkIdx(g, d.toLink), d.count, d.trips);
		}
		return new ArrayList<>(byOrigin.values());
	}

	/**
	 * Lifts the assignment volume/stat attributes back out of the network so a
	 * freshly created {@link EventsProcessing} can re-emit them.  Needed by the
	 * event-generation path because it creates its own EventsProcessing.
	 */
	private static void reinjectAssignmentVolumes(Network network, EventsProcessing ep) {
		Map<Id<Link>, Map<String, TreeMap<Double, Integer>>> dyn = new HashMap<>();
		Map<Id<Link>, Map<String, Integer>> tot = new HashMap<>();
		Set<String> nodeAttrs = new HashSet<>();
		for (Link l : network.getLinks().values()) {
			Map<String, TreeMap<Double, Integer>> d = new HashMap<>();
			Map<String, Integer> t = new HashMap<>();
			for (String key : new ArrayList<>(l.getAttributes().getAsMap().keySet())) {
				Object val = l.getAttributes().getAttribute(key);
				// Only assignment series and totals are copied back; the unchecked cast assumes
				// runAssignment stored Double-to-Integer maps.
				if (key.startsWith("ts_A_assign_") && val instanceof TreeMap<?, ?> ts) {
					d.put(key.substring("ts_A_".length()), (TreeMap<Double, Integer>) ts);
				} else if (key.startsWith("assign_volume_total") && val instanceof Number) {
					t.put(key, ((Number) val).intValue());
				}
			}
			if (!d.isEmpty()) dyn.put(l.getId(), d);
			if (!t.isEmpty()) tot.put(l.getId(), t);
		}
		for (Node n : network.getNodes().values()) {
			for (String key : new ArrayList<>(n.getAttributes().getAsMap().keySet())) {
				if (key.startsWith("ts_A_assign_transition_")) {
					nodeAttrs.add(key.substring("ts_A_".length()));
				}
			}
		}
		nodeAttrs.add("assign_transition_total");
		// Nothing is injected when the network has no assignment data.
		if (!dyn.isEmpty() || !tot.isEmpty()) {
			ep.injectAssignmentVolumes(dyn, tot, nodeAttrs);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// PT ASSIGNMENT (schedule-routed, loads physical vehicle links)
	// ---------------------------------------------------------------------------------------------

	/** Per-bin PT result: link volumes, turning volumes and demand that could
	 *  not be routed - plus the transit figures of the summary. */
	private static final class PtBinResult {
		final double[] vol;
		final Map<Long, Double> trans = new HashMap<>();
		final List<UnroutedOD> unroutedSamples = new ArrayList<>();
		double unrouted = 0;
		double rides = 0;        // weighted boardings
		double transfers = 0;    // weighted transfers
		double inVehicleSec = 0; // weighted in-vehicle time
		double waitWalkSec = 0;  // weighted walk + wait time
		PtBinResult(int L) { vol = new double[L]; }

		void merge(PtBinResult o) {
			for (int k = 0; k < vol.length; k++) vol[k] += o.vol[k];
			for (Map.Entry<Long, Double> e : o.trans.entrySet()) trans.merge(e.getKey(), e.getValue(), Double::sum);
			unrouted += o.unrouted;
			rides += o.rides;
			transfers += o.transfers;
			for (UnroutedOD u : o.unroutedSamples) {
				if (unroutedSamples.size() >= MAX_UNROUTED_SAMPLES) break;
				unroutedSamples.add(u);
			}
			inVehicleSec += o.inVehicleSec;
			waitWalkSec += o.waitWalkSec;
		}
	}

	/**
	 * Schedule-routes one bin's PT demand (parallel over origins) and loads the
	 * riding legs' links, like the road assignment does with paths: every
	 * riding leg through a link adds the OD-pair's count.  One search per
	 * origin at the given departure time serves all its destinations.
	 */
	private static PtBinResult routePtBin(AssignmentGraph g, PtScheduleRouter router,
										  Collection<List<DemandEntry>> originGroups, double depTime) {
		try {
			return getWorkerPool().submit(() -> originGroups.parallelStream()
					.collect(() -> new PtBinResult(g.links.length),
							(acc, group) -> {
								DemandEntry first = group.get(0);
								MStudioCoord origin = first.fromLink.getToNode() != null
										? first.fromLink.getToNode().getCoord() : null;
								if (origin == null) {
									for (DemandEntry d : group) {
										acc.unrouted += d.count;
										if (acc.unroutedSamples.size() < MAX_UNROUTED_SAMPLES) {
											acc.unroutedSamples.add(new UnroutedOD(linkIdx(g, d.fromLink), linkIdx(g, d.toLink),
													d.count, "origin link has no toNode coordinate"));
										}
									}
									return;
								}
								// One search per origin serves every destination in the group.
								PtScheduleRouter.Search s = router.search(origin, depTime);
								for (DemandEntry d : group) {
									MStudioCoord dest = d.toLink.getFromNode() != null
											? d.toLink.getFromNode().getCoord() : null;
									PtScheduleRouter.Trip trip = dest == null ? null : router.extract(s, dest);
									if (trip == null) {
										acc.unrouted += d.count;
										if (acc.unroutedSamples.size() < MAX_UNROUTED_SAMPLES) {
											acc.unroutedSamples.add(new UnroutedOD(linkIdx(g, d.fromLink), linkIdx(g, d.toLink),
													d.count, dest == null ? "destination link has no fromNode coordinate"
															: "no journey found within the transfer/radius/journey-time limits on tab 3"));
										}
										continue;
									}
									acc.rides += trip.rides * d.count;
									acc.transfers += trip.transfers() * d.count;
									for (PtScheduleRouter.Leg leg : trip.legs) {
										if (leg.walk) {
											acc.waitWalkSec += (leg.arrTime - leg.depTime) * d.count;
											continue;
										}
										acc.inVehicleSec += (leg.arrTime - leg.depTime) * d.count;
										// Turns are recorded only between consecutive known links
										// of a riding leg; walk legs add time but no volume.
										int prev = -1;
										for (Id<Link> lid : leg.linkIds) {
											Integer li = g.linkIndex.get(lid);
											if (li == null) continue;
											acc.vol[li] += d.count;
											if (prev >= 0) addTransition(g, prev, li, d.count, acc.trans);
											prev = li;
										}
									}
								}
							}, PtBinResult::merge)).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Assignment cancelled by user.");
		} catch (Exception e) {
			throw new RuntimeException("PT routing failed", e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// PT EVENT EMISSION
	// ---------------------------------------------------------------------------------------------

	/**
	 * One emitted PT vehicle run: its schedule plus the riders boarding and
	 * alighting at each stop.
	 */
	private static final class RunManifest {
		PtScheduleRouter.RunSchedule sched;
		/** The vehicle that drives the run: the schedule's own vehicle id when
		 *  one exists, otherwise a synthetic id. */
		Id<Vehicle> vehId;
		Id<Person> driverId;
		final Map<Id<PtStopFacility>, List<Id<Person>>> board = new HashMap<>();
		final Map<Id<PtStopFacility>, List<Id<Person>>> alight = new HashMap<>();
	}

	/** Mutable context for the (single-threaded) agent emission phase. */
	private static final class EmitCtx {
		AssignmentGraph g;
		List<Event> out;
		double[] finalCostVol;
		int bin;
		int binSizeSeconds;
		String distributionType;
		double scaleFactor;
		long agentCounter = 1;
		long ptAgents = 0;
		Map<ODRouteKey, List<ODRoute>> assignedRoutes;
		Random random = new Random();
	}

	/**
	 * Emits one slice of a pass: for every OD-pair, the agents with index in
	 * {@code [cumBefore, cumAfter)} of the pair's scaled demand each draw one
	 * route from the assigned route shares and become events.
	 *
	 * @return the slice volumes per link, split by route share
	 */
	private static double[] emitPass(EmitCtx c, List<OriginGroup> groups, double[] linkCost,
									 boolean[] allowed, String mode, double scale,
									 double cumBefore, double cumAfter) {
		AssignmentGraph g = c.g;
		double[] vol = new double[g.links.length];
		
		for (OriginGroup grp : groups) {
			for (int i = 0; i < grp.size; i++) {
				ODRouteKey routeKey = new ODRouteKey(g.links[grp.fromLink[i]].getId(), g.links[grp.toLink[i]].getId(), c.bin, mode);
				List<ODRoute> odRoutes = c.assignedRoutes.get(routeKey);
				if (odRoutes == null || odRoutes.isEmpty()) continue;

				// how much of this OD's assigned agents the slice releases
				double totalAgentsForOD = grp.count[i] * c.scaleFactor;
				// The agent range is [round(cumBefore*N), round(cumAfter*N)). Consecutive slices
				// share their boundaries, so every agent is released exactly once. Example: N=10
				// with slices 0.33 and 1.0 gives 0-3 and 3-10.
				int a0 = (int) Math.round(cumBefore * totalAgentsForOD);
				int a1 = (int) Math.round(cumAfter * totalAgentsForOD);
				if (a1 <= a0) continue;

				// Merge the shares of routes with the same link sequence, then
				// normalise them to sum to 1.
				Map<List<Id<Link>>, Double> aggregatedRouteShares = new HashMap<>();
				for (ODRoute route : odRoutes) {
					// Routes are merged by identical link list; List equality compares element by
					// element, so duplicates from different iterations combine.
					aggregatedRouteShares.merge(route.linkIds, route.share, Double::sum);
				}
				List<Map.Entry<List<Id<Link>>, Double>> normalizedRoutes = new ArrayList<>();
				double totalAggregatedShare = aggregatedRouteShares.values().stream().mapToDouble(Double::doubleValue).sum();
				if (totalAggregatedShare == 0) continue;
				for (Map.Entry<List<Id<Link>>, Double> entry : aggregatedRouteShares.entrySet()) {
					normalizedRoutes.add(Map.entry(entry.getKey(), entry.getValue() / totalAggregatedShare));
				}

				// Loop through the slice's agents for this OD-pair
				for (int agentIdx = a0; agentIdx < a1; agentIdx++) {
					// Draw a random value to select the route for this agent
					double rand = c.random.nextDouble();
					double cumulativeShare = 0.0;
					List<Id<Link>> sampledPathIds = null;
					for (Map.Entry<List<Id<Link>>, Double> routeEntry : normalizedRoutes) {
						cumulativeShare += routeEntry.getValue();
						// Inverse-CDF draw over the normalised shares; the fallback below covers
						// rand above the rounded sum.
						if (rand <= cumulativeShare) {
							sampledPathIds = routeEntry.getKey();
							break;
						}
					}
					// Fallback for floating point inaccuracies
					if (sampledPathIds == null && !normalizedRoutes.isEmpty()) {
						sampledPathIds = normalizedRoutes.get(normalizedRoutes.size() - 1).getKey();
					}

					if (sampledPathIds != null) {
						// Get the actual origin and destination link IDs from the start and end of the full path
						Id<Link> actualFromLinkId = sampledPathIds.get(0);
						Id<Link> actualToLinkId = sampledPathIds.get(sampledPathIds.size() - 1);
						
						Integer actualFromLinkIdx = c.g.linkIndex.get(actualFromLinkId);
						Integer actualToLinkIdx = c.g.linkIndex.get(actualToLinkId);

						if (actualFromLinkIdx != null && actualToLinkIdx != null) {
							// Extract intermediate path IDs (excluding from and to Ids)
							List<Id<Link>> intermediatePathIds;
							if (sampledPathIds.size() <= 2) {
								intermediatePathIds = Collections.emptyList(); // No intermediate links
							} else {
								intermediatePathIds = sampledPathIds.subList(1, sampledPathIds.size() - 1);
							}
							
							int[] p = new int[intermediatePathIds.size()];
							for (int k = 0; k < intermediatePathIds.size(); k++) {
								Integer linkIdx = c.g.linkIndex.get(intermediatePathIds.get(k));
								if (linkIdx == null) {
									// Unmappable link: fall back to an empty intermediate path.
									p = new int[0];
									break;
								}
								p[k] = linkIdx;
							}
							
							int len = p.length; // Length of intermediate path
							TripRecord tr = null;
							if (grp.trips[i] != null && !grp.trips[i].isEmpty()) {
								int recordIdx = (int) Math.min(grp.trips[i].size() - 1, agentIdx / c.scaleFactor);
								tr = grp.trips[i].get(recordIdx);
							}
							
							emitCarAgent(c, mode, actualFromLinkIdx, actualToLinkIdx, p, len, tr);
						}
					}
				}
				
				// Slice volume of the OD-pair, split over its routes by share
				double v_for_volume_calc = grp.count[i] * scale;
				for (Map.Entry<List<Id<Link>>, Double> routeEntry : normalizedRoutes) {
					double routeVol = v_for_volume_calc * routeEntry.getValue();
					for (Id<Link> linkId : routeEntry.getKey()) {
						Integer linkIdx = c.g.linkIndex.get(linkId);
						if (linkIdx != null) vol[linkIdx] += routeVol;
					}
				}
			}
		}
		return vol;
	}

	/** Emits one road agent's trip along the given path, with link travel times
	 *  from the assigned volumes. */
	private static void emitCarAgent(EmitCtx c, String mode, int fromLink, int toLink, int[] path, int len, TripRecord tr) {
		AssignmentGraph g = c.g;
		Link fromLinkObj = g.links[fromLink];
		Link toLinkObj = g.links[toLink];

		Id<Person> personId = Id.createIdForPerson((tr != null ? tr.personId() : "agent_disagg") + "_" + c.agentCounter);
		String pIdStr = personId.toString();
		Id<Vehicle> vehId = Id.createIdForVehicle("vehicle_" + mode + "_" + pIdStr);
		String actO = (tr != null) ? tr.actO() : "assignment_origin";
		String actD = (tr != null) ? tr.actD() : "assignment_destination";

		c.agentCounter++;
		double t = (double) c.bin * c.binSizeSeconds;
		// This draws from Math.random rather than ctx.random, so a seed set on ctx.random does not
		// control this draw.
		if (c.distributionType.contains("Uniform")) t += Math.random() * c.binSizeSeconds;
		else if (c.distributionType.contains("Center")) t += c.binSizeSeconds / 2.0;

		c.out.add(new ActEndEvent(t, personId, actO, fromLinkObj.getToNode() != null ? fromLinkObj.getToNode().getCoord() : null, fromLinkObj.getId(), null));
		c.out.add(new DepartureEvent(t, personId, fromLinkObj.getId(), mode));
		c.out.add(new PersonEntersVehicleEvent(t, personId, vehId));
		c.out.add(new VehicleEntersTrafficEvent(t, vehId, fromLinkObj.getId(), mode));
		c.out.add(new EnteredLinkEvent(t, vehId, fromLinkObj.getId()));
		// Every link takes at least 1 s, so events on a link never share a timestamp and stay
		// ordered after sorting.
		t += Math.max(1, g.travelTime(fromLink, c.finalCostVol[fromLink]));
		c.out.add(new LeftLinkEvent(t, vehId, fromLinkObj.getId()));
		for (int k = 0; k < len; k++) {
			Link l = g.links[path[k]];
			c.out.add(new EnteredLinkEvent(t, vehId, l.getId()));
			t += Math.max(1, g.travelTime(path[k], c.finalCostVol[path[k]]));
			c.out.add(new LeftLinkEvent(t, vehId, l.getId()));
		}
		// When origin equals destination the link is entered only once.
		if (fromLink != toLink) {
			c.out.add(new EnteredLinkEvent(t, vehId, toLinkObj.getId()));
			t += Math.max(1, g.travelTime(toLink, c.finalCostVol[toLink]));
		}
		c.out.add(new VehicleLeavesTrafficEvent(t, vehId, toLinkObj.getId()));
		c.out.add(new PersonLeavesVehicleEvent(t, personId, vehId));
		// The activity starts 1 ms after arrival so a stable time sort keeps it after the leave
		// events.
		c.out.add(new ActStartEvent(t + 0.001, personId, actD, toLinkObj.getToNode() != null ? toLinkObj.getToNode().getCoord() : null, toLinkObj.getId(), null));
	}

	/**
	 * Schedule-routes one bin's demand of the given {@code ptMode} and emits
	 * each rider's legs (access, riding, transfer and egress) as events. Riders
	 * are added to the boarding and alighting sets of the vehicle runs they
	 * use; runs are created on first use.
	 *
	 * @return the link volumes of the riding legs
	 */
	private static double[] emitPtBin(EmitCtx c, PtScheduleRouter router, List<DemandEntry> binDemand, String ptMode,
									  Map<String, RunManifest> runs, Consumer<String> progress, QuavaRioPanel panel) {
		AssignmentGraph g = c.g;
		double[] vol = new double[g.links.length];
		List<DemandEntry> ptDemand = binDemand.stream().filter(d -> ptMode.equals(d.mode)).toList();
		if (ptDemand.isEmpty()) return vol;
		// The same midpoint departure as routePtBin, so the emitted journeys match the assigned
		// ones.
		double depTime = (double) c.bin * c.binSizeSeconds + c.binSizeSeconds / 2.0;
		Map<Id<Link>, List<DemandEntry>> byOrigin = new HashMap<>();
		for (DemandEntry d : ptDemand) byOrigin.computeIfAbsent(d.fromLink.getId(), k -> new ArrayList<>()).add(d);
		progress.accept("Transit '" + ptMode + "': bin " + c.bin + " (" + byOrigin.size() + " origins)...");

		// Helper map to quickly retrieve coordinates and link IDs for stops
		Map<Id<PtStopFacility>, PtStopFacility> facilitiesMap = (panel.transitLayerForNetwork(g.network) != null && panel.transitLayerForNetwork(g.network).getTransitSchedule() != null)
		                                                        ? panel.transitLayerForNetwork(g.network).getTransitSchedule().getFacilities() 
		                                                        : Collections.emptyMap();

		for (List<DemandEntry> group : byOrigin.values()) {
			DemandEntry first = group.get(0);
			if (first.fromLink.getToNode() == null) continue;

			PtScheduleRouter.Search s = router.search(first.fromLink.getToNode().getCoord(), depTime);
			for (DemandEntry d : group) {
				if (d.toLink.getFromNode() == null) continue;
				PtScheduleRouter.Trip trip = router.extract(s, d.toLink.getFromNode().getCoord());
				if (trip == null) continue;

				// Link volumes of the riding legs
				for (PtScheduleRouter.Leg leg : trip.legs) {
					if (leg.walk) continue;
					int prev = -1;
					for (Id<Link> lid : leg.linkIds) {
						Integer li = g.linkIndex.get(lid);
						if (li == null) continue;
						vol[li] += d.count;
						prev = li;
					}
				}

				// PT riders are emitted per trip record at round(count*scale), like teleport
				// trips.
				int n = (int) Math.round(d.count * c.scaleFactor);
				for (int a = 0; a < n; a++) {
					TripRecord tr = null;
					if (d.trips != null && !d.trips.isEmpty()) {
						tr = d.trips.get((int) Math.min(d.trips.size() - 1, a / c.scaleFactor));
					}
					Id<Person> pid = Id.createIdForPerson((tr != null ? tr.personId() : "agent_disagg_" + ptMode)
							+ "_" + (c.ptAgents++));
					String actO = (tr != null) ? tr.actO() : "assignment_origin";
					String actD = (tr != null) ? tr.actD() : "assignment_destination";

					// Without legs: a single trip from origin to destination.
					if (trip.legs == null || trip.legs.isEmpty()) {
						c.out.add(new ActEndEvent(trip.departureTime, pid, actO, d.fromLink.getToNode().getCoord(), d.fromLink.getId(), null));
						c.out.add(new DepartureEvent(trip.departureTime, pid, d.fromLink.getId(), ptMode));
						c.out.add(new ActStartEvent(trip.arrivalTime + 0.001, pid, actD, d.toLink.getFromNode().getCoord(), d.toLink.getId(), null));
						continue;
					}

					MStudioCoord curCoord = (d.fromLink.getToNode() != null) ? d.fromLink.getToNode().getCoord() : null;
					Id<Link> curLinkId = d.fromLink.getId();

					c.out.add(new ActEndEvent(trip.departureTime, pid, actO, curCoord, curLinkId, null));

					for (int i = 0; i < trip.legs.size(); i++) {
						PtScheduleRouter.Leg leg = trip.legs.get(i);
						boolean isLastLeg = (i == trip.legs.size() - 1);

						PtStopFacility fromFac = leg.fromStop != null ? facilitiesMap.get(leg.fromStop) : null;
						PtStopFacility toFac = leg.toStop != null ? facilitiesMap.get(leg.toStop) : null;

						String legMode;
						MStudioCoord endCoord;
						Id<Link> endLinkId;

						if (leg.walk) {
							if (i == 0) {
								legMode = "pt_access";
							} else if (isLastLeg) {
								legMode = "pt_egress";
							} else {
								legMode = "pt_transfer";
							}

							if (toFac != null) {
								endCoord = toFac.getCoord();
								endLinkId = toFac.getLinkId() != null ? toFac.getLinkId() : curLinkId;
							} else {
								endCoord = (d.toLink.getFromNode() != null) ? d.toLink.getFromNode().getCoord() : curCoord;
								endLinkId = d.toLink.getId();
							}
						} else {
							legMode = "pt";
							endCoord = (toFac != null) ? toFac.getCoord() : (d.toLink.getFromNode() != null ? d.toLink.getFromNode().getCoord() : curCoord);
							endLinkId = (toFac != null && toFac.getLinkId() != null) ? toFac.getLinkId() : d.toLink.getId();

							// Register the rider with the vehicle run
							if (leg.departure != null) {
								// Runs are keyed by route and departure and shared across bins and
								// modes, so riders of one run accumulate on a single manifest.
								String key = PtScheduleRouter.runKey(leg.route, leg.departure);
								RunManifest rm = runs.get(key);
								if (rm == null) {
									PtScheduleRouter.RunSchedule sched = router.runSchedule(leg.route, leg.departure);
									if (sched != null) {
										rm = newManifest(sched, key);
										runs.put(key, rm);
									}
								}
								if (rm != null) {
									rm.board.computeIfAbsent(leg.fromStop, k -> new ArrayList<>()).add(pid);
									rm.alight.computeIfAbsent(leg.toStop, k -> new ArrayList<>()).add(pid);
								}
							}
						}

						// Emit Departure
						c.out.add(new DepartureEvent(leg.depTime, pid, curLinkId, legMode));

						// Emit ActStart and ActEnd for interaction
						if (isLastLeg) {
							c.out.add(new ActStartEvent(leg.arrTime + 0.001, pid, actD, endCoord, endLinkId, null));
						} else {
							// Interchange stops get an equal start and end time, so the "pt
							// interaction" activity has zero duration.
							c.out.add(new ActStartEvent(leg.arrTime, pid, "pt interaction", endCoord, endLinkId, null));
							c.out.add(new ActEndEvent(leg.arrTime, pid, "pt interaction", endCoord, endLinkId, null));
						}

						curCoord = endCoord;
						curLinkId = endLinkId;
					}
				}
			}
		}
		return vol;
	}

	private static RunManifest newManifest(PtScheduleRouter.RunSchedule sched, String key) {
		RunManifest rm = new RunManifest();
		rm.sched = sched;
		// Use the schedule's own vehicle where it has one, else a synthetic id.
		Id<Vehicle> schedVeh = (sched.departure != null) ? sched.departure.getVehicleId() : null;
		rm.vehId = (schedVeh != null) ? schedVeh : Id.createIdForVehicle("pt_" + key);
		rm.driverId = Id.createIdForPerson("ptdrv_" + key);
		return rm;
	}

	/** Adds every schedule run inside [fromSec, toSec] that no rider
	 *  references yet. */
	private static void addScheduleOnlyRuns(PtScheduleRouter router, Map<String, RunManifest> runs,
											double fromSec, double toSec) {
		for (PtScheduleRouter.RunSchedule s : router.allRunSchedules(fromSec, toSec)) {
			String key = PtScheduleRouter.runKey(s.route, s.departure);
			if (runs.containsKey(key)) continue;
			runs.put(key, newManifest(s, key));
		}
	}

	/**
	 * Emits every collected run: driver start, the stop arrivals and
	 * departures with their alightings and boardings, and the link moves
	 * between stops, with the run time between two stops spread over the
	 * links by length.
	 */
	private static void flushPtRuns(List<Event> out, Network network, Map<String, RunManifest> runs) {
		for (RunManifest rm : runs.values()) {
			PtScheduleRouter.RunSchedule s = rm.sched;
			int nStops = s.stopIds.size();
			// Runs with no stops, no links, or a first stop that lies on no link are skipped
			// entirely.
			if (nStops == 0 || s.linkIds.isEmpty() || s.stopLinkIndex[0] < 0) continue;

			// The driver starts one second before the first departure, but never before time 0.
			out.add(new TransitDriverStartsEvent(Math.max(0, s.depTimes[0] - 1), rm.driverId, rm.vehId));
			int curLink = s.stopLinkIndex[0];
			out.add(new VehicleEntersTrafficEvent(s.depTimes[0], rm.vehId, s.linkIds.get(curLink), "pt"));
			out.add(new EnteredLinkEvent(s.depTimes[0], rm.vehId, s.linkIds.get(curLink)));
			double curTime = s.depTimes[0];
			for (int k = 0; k < nStops; k++) {
				// Arrival and departure times are clamped to stay non-decreasing even when the
				// schedule times run backwards.
				double ta = Math.max(curTime, s.arrTimes[k]);
				out.add(new VehicleArrivesAtFacilityEvent(ta, rm.vehId, s.stopIds.get(k)));
				for (Id<Person> p : rm.alight.getOrDefault(s.stopIds.get(k), List.of())) {
					out.add(new PersonLeavesVehicleEvent(ta, p, rm.vehId));
				}
				double td = Math.max(ta, s.depTimes[k]);
				for (Id<Person> p : rm.board.getOrDefault(s.stopIds.get(k), List.of())) {
					out.add(new PersonEntersVehicleEvent(td, p, rm.vehId));
				}
				out.add(new VehicleDepartsAtFacilityEvent(td, rm.vehId, s.stopIds.get(k)));
				curTime = td;
				if (k + 1 >= nStops) break;

				int nextLink = s.stopLinkIndex[k + 1];
				// If the next stop lies on the same or an earlier link index, the vehicle makes no
				// link move between the stops.
				if (nextLink > curLink) {
					// Distribute the run time to the next stop according to link lengths
					double totalLen = 0.0;
					for (int j = curLink + 1; j <= nextLink; j++) {
						Link l = network.getLinks().get(s.linkIds.get(j));
						totalLen += l != null ? l.getLengthMeters() : 1.0;
					}
					double span = Math.max(1.0, s.arrTimes[k + 1] - td);
					double t = td;
					for (int j = curLink + 1; j <= nextLink; j++) {
						Link l = network.getLinks().get(s.linkIds.get(j));
						double len = l != null ? l.getLengthMeters() : 1.0;
						out.add(new LeftLinkEvent(t, rm.vehId, s.linkIds.get(j - 1)));
						out.add(new EnteredLinkEvent(t, rm.vehId, s.linkIds.get(j)));
						// The segment time is split by link length. Example: 60 s over links of
						// 100 and 200 m gives 20 s and 40 s. If the total length is 0, the links
						// get equal parts.
						t += span * (totalLen > 0.0 ? len / totalLen : 1.0 / (nextLink - curLink));
					}
					curTime = Math.max(t, s.arrTimes[k + 1]);
					curLink = nextLink;
				}
			}

			out.add(new LeftLinkEvent(curTime, rm.vehId, s.linkIds.get(curLink)));
			out.add(new VehicleLeavesTrafficEvent(curTime, rm.vehId, s.linkIds.get(curLink)));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// SHARED DETAILS
	// ---------------------------------------------------------------------------------------------

	/** The non-PT modes of the demand that are assigned, with the excluded
	 *  ones listed in brackets. */
	private static String modeList(Set<String> uniqueModes, Map<String, ModeSettings> modeSettings,
								   Set<String> ptModes) {
		List<String> used = new ArrayList<>();
		List<String> skipped = new ArrayList<>();
		for (String m : uniqueModes) {
			if (isPtMode(m, ptModes)) continue;
			ModeSettings ms = modeSettings != null ? modeSettings.get(m) : null;
			if (ms == null || ms.exclude) skipped.add(m);
			else used.add(m);
		}
		if (used.isEmpty()) return "no modes";
		String s = String.join(", ", used);
		return skipped.isEmpty() ? s : s + " (" + String.join(", ", skipped) + " excluded)";
	}

	/** "07:30" for a count of seconds past midnight. */
	private static String hhmm(double seconds) {
		// Negative times are clamped to 0; hours are not wrapped, so 90000 s prints as 25:00.
		int t = (int) Math.max(0, seconds);
		return String.format("%02d:%02d", t / 3600, (t % 3600) / 60);
	}

	/** Folds one pass's unrouted samples into the per-run table. */
	private static void collectUnrouted(AssignmentGraph g, List<UnroutedOD> src, String mode, int bin,
			Map<String, UnroutedSample> out) {
		for (UnroutedOD u : src) {
			if (u.fromLink < 0 || u.toLink < 0) continue;
			// Keyed by the external ids actually printed.
			String from = g.links[u.fromLink].getId().toString();
			String to   = g.links[u.toLink].getId().toString();
			String key = from + "|" + to + "|" + mode;
			UnroutedSample s = out.get(key);
			if (s == null) {
				// New OD keys stop being added once the table is full, but trips still accumulate
				// onto existing keys.
				if (out.size() >= MAX_UNROUTED_SAMPLES) continue;   // sample table is full
				s = new UnroutedSample(from, to, mode, bin,
						u.reason != null ? u.reason : unroutedReason(g, u.fromLink, u.toLink, mode));
				out.put(key, s);
			}
			s.trips += u.count;
		}
	}

	/**
	 * Why this OD-pair cannot be routed for the mode: a missing usable link at
	 * either end, or otherwise no connected path between them.
	 */
	private static String unroutedReason(AssignmentGraph g, int fromLink, int toLink, String mode) {
		Node origin = g.links[fromLink].getToNode();
		Node dest   = g.links[toLink].getFromNode();
		// Only whether some link allows the mode is checked; reachability beyond the first link is
		// not.
		boolean canLeave  = origin != null && anyAllows(origin.getOutgoingLinks().values(), mode);
		boolean canArrive = dest   != null && anyAllows(dest.getIngoingLinks().values(), mode);
		if (!canLeave && !canArrive) return "neither end has a link allowing '" + mode + "'";
		if (!canLeave)  return "origin node has no outgoing link allowing '" + mode + "'";
		if (!canArrive) return "destination node has no ingoing link allowing '" + mode + "'";
		return "both ends are usable, but no connected path exists for '" + mode
				+ "' — the sub-network is probably split";
	}

	private static boolean anyAllows(Collection<? extends Link> links, String mode) {
		for (Link l : links) {
			Set<String> m = l.getAllowedModes();
			if (m != null && m.contains(mode)) return true;
		}
		return false;
	}

	/**
	 * What went wrong for one trip's resolution, stated separately for the
	 * origin and the destination end.
	 */
	private static String describeFallback(Object personId, String mode, LinkLocator.Resolved origin, LinkLocator.Resolved dest) {
		StringBuilder sb = new StringBuilder(96);
		sb.append("person ").append(personId).append(" (mode ").append(mode).append("): ");
		if (origin.fallbacks > 0) {
			sb.append("origin link ").append(origin.rejectedLink != null ? origin.rejectedLink : "?")
					.append(" -> ").append(origin.link != null ? origin.link.getId() : "NO LINK FOUND");
		}
		if (origin.fallbacks > 0 && dest.fallbacks > 0) sb.append("; ");
		if (dest.fallbacks > 0) {
			sb.append("destination link ").append(dest.rejectedLink != null ? dest.rejectedLink : "?")
					.append(" -> ").append(dest.link != null ? dest.link.getId() : "NO LINK FOUND");
		}
		return sb.toString();
	}

	private static int nodeIdx(AssignmentGraph g, Node n) {
		if (n == null) return -1;
		Integer i = g.nodeIndex.get(n.getId());
		return i != null ? i : -1;
	}

	private static int linkIdx(AssignmentGraph g, Link l) {
		if (l == null) return -1;
		Integer i = g.linkIndex.get(l.getId());
		return i != null ? i : -1;
	}

	private static void addInto(double[] t, double[] s) {
		for (int k = 0; k < t.length; k++) t[k] += s[k];
	}

	private static void addScaled(double[] t, double[] s, double f) {
		if (f == 0.0) return;
		for (int k = 0; k < t.length; k++) t[k] += f * s[k];
	}

	private static void mergeTransitions(Map<Long, Double> into, Map<Long, Double> from) {
		for (Map.Entry<Long, Double> e : from.entrySet()) into.merge(e.getKey(), e.getValue(), Double::sum);
	}

	/** Registers link-to-link transitions for one routed path. */
	private static void addTransitions(AssignmentGraph g, int fromLink, int[] path, int len, int toLink,
									   double count, Map<Long, Double> out) {
		int prev = fromLink;
		for (int k = 0; k < len; k++) {
			addTransition(g, prev, path[k], count, out);
			prev = path[k];
		}
		addTransition(g, prev, toLink, count, out);
	}

	/** Adds one transition a -> b, keyed by both link indices, if the links meet. */
	private static void addTransition(AssignmentGraph g, int a, int b, double count, Map<Long, Double> out) {
		if (a < 0 || b < 0) return;
		// Only links that actually meet at a node form a turn; a pair that does not share a node
		// is dropped silently rather than recorded.
		if (g.linkTo[a] != g.linkFrom[b]) return;
		// Transition key packs the source link index into the upper 32 bits and the target index
		// into the lower 32; the mask keeps a negative-looking int from sign-extending into the
		// upper half. runAssignment decodes it with >>> 32 and & 0xFFFFFFFFL, so both sides must
		// change together.
		long key = ((long) a << 32) | (b & 0xFFFFFFFFL);
		out.merge(key, count, Double::sum);
	}
}
