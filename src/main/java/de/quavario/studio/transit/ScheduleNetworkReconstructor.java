package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.io.PtScheduleReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.ModeSet;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.crs.CrsLayer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Rebuilds a road-free network purely from a transit schedule: every link referenced by a route or
 * stop gets two ports, ports joined by consecutive links collapse into nodes, and node positions
 * come from stop coordinates.
 */
public final class ScheduleNetworkReconstructor {

	/** Spacing used when the position of a port has to be guessed from a neighbouring one. */
	static final double OFFSET_METERS = 50.0;

	/** Minimum freespeed of every link; raised where the schedule requires a higher speed. */
	static final double DEFAULT_FREESPEED_KMH = 50.0;

	/** Effectively unconstrained flow capacity. */
	static final double CAPACITY = 9999.0;

	/** Shortest link length. */
	static final double MIN_LENGTH_METERS = 1.0;

	/** Slack added when deriving freespeed from an observed traversal time. */
	static final double SPEED_SLACK = 1.05;

	public record Result(Network network, int routesUsed, int routesWithoutLinks, int stopsWithoutLink) {}

	private ScheduleNetworkReconstructor() {}

	/**
	 * Reads the schedule file, reconstructs the network and copies the schedule's declared
	 * coordinate system onto it; with no declared system the network carries no such attribute.
	 */
	public static Result reconstruct(File scheduleFile, Consumer<String> status) throws Exception {
		MStudioScenarioContainer scenario = new MStudioScenarioContainer();
		new PtScheduleReader(scenario).readFile(scheduleFile.getAbsolutePath(), status);
		PtSchedule schedule = scenario.getPtSchedule();
		Result result = reconstruct(schedule);
		String crs = CrsLayer.declaredIn(schedule.getAttributes());
		if (crs != null) {
			result.network().getAttributes().putAttribute("coordinateReferenceSystem", crs);
		}
		return result;
	}

	/**
	 * Link indices are assigned in first-seen order, so routed links get the lowest indices, then
	 * stop-only route links, then links known only from a stop.
	 */
	public static Result reconstruct(PtSchedule schedule) {
		Map<Id<Link>, Integer> linkIndex = new LinkedHashMap<>();
		Map<Id<Link>, Set<String>> linkModes = new LinkedHashMap<>();

		// Routes with a link sequence come first. Routes without one contribute the links of their
		// stops instead and are appended after the routed ones.
		List<PtRoute> routes = new ArrayList<>();
		List<List<Id<Link>>> sequences = new ArrayList<>();
		List<PtRoute> routesWithoutLinks = new ArrayList<>();
		for (PtLine line : schedule.getPtLines().values()) {
			for (PtRoute route : line.getRoutes().values()) {
				List<Id<Link>> seq = MStudioRouteUtils.fullLinkSequence(route.getNetworkRoute());
				if (seq.isEmpty()) {
					routesWithoutLinks.add(route);
					continue;
				}
				routes.add(route);
				sequences.add(seq);
				addLinks(linkIndex, linkModes, seq, route.getTransportMode());
			}
		}
		// Snapshot of links used by real link sequences, taken before stop-only sequences add
		// theirs; step 1 relies on it to keep stop-only joins away from these links.
		Set<Id<Link>> routedLinks = new LinkedHashSet<>(linkIndex.keySet());
		// Sequences at index realRoutes or later are stop-derived; the loops below and the result
		// counts depend on this split.
		int realRoutes = routes.size();

		for (PtRoute route : routesWithoutLinks) {
			List<Id<Link>> seq = new ArrayList<>();
			for (PtRouteStop rs : route.getPtRouteStops()) {
				Id<Link> id = rs.getPtStopFacility() == null ? null : rs.getPtStopFacility().getLinkId();
				// Consecutive stops on the same link yield that link once, so a stop-only sequence
				// never joins a link's to-port with its own from-port.
				if (id != null && (seq.isEmpty() || !seq.get(seq.size() - 1).equals(id))) {
					seq.add(id);
				}
			}
			// A route whose stops have no links contributes nothing and is not counted in the
			// result.
			if (seq.isEmpty()) {
				continue;
			}
			routes.add(route);
			sequences.add(seq);
			addLinks(linkIndex, linkModes, seq, route.getTransportMode());
		}

		// A stop keeps its own link even if no route crosses it.
		int stopsWithoutLink = 0;
		for (PtStopFacility stop : schedule.getFacilities().values()) {
			if (stop.getLinkId() == null) {
				stopsWithoutLink++;
				continue;
			}
			// putIfAbsent keeps an existing index; a new link gets the next free index, so indices
			// stay dense from 0 to size-1.
			linkIndex.putIfAbsent(stop.getLinkId(), linkIndex.size());
			linkModes.computeIfAbsent(stop.getLinkId(), k -> new LinkedHashSet<>());
		}

		// --- 1. Connectivity ---------------------------------------------------------------------------
		//
		// Each link has two ports (2*i = from-side, 2*i+1 = to-side). Along each sequence the to-port of a
		// link is joined with the from-port of the next link; the joined ports become one node.
		int[] parent = new int[linkIndex.size() * 2];
		for (int i = 0; i < parent.length; i++) {
			parent[i] = i;
		}
		for (int r = 0; r < sequences.size(); r++) {
			List<Id<Link>> seq = sequences.get(r);
			// Stop-only sequences jump across unknown track between stops, so they may only join
			// links that no routed sequence fixes.
			boolean standIn = r >= realRoutes;
			for (int k = 0; k + 1 < seq.size(); k++) {
				if (standIn && (routedLinks.contains(seq.get(k)) || routedLinks.contains(seq.get(k + 1)))) {
					// Stop-only sequences do not join links that a routed sequence already uses.
					continue;
				}
				union(parent, toPort(linkIndex, seq.get(k)), fromPort(linkIndex, seq.get(k + 1)));
			}
		}

		// --- 2. Geometry -------------------------------------------------------------------------------
		//
		// A stop fixes the to-port of its link at its coordinate. The remaining ports of each route are
		// placed from the fixed ones:
		//
		//   - a port between two fixed ports is interpolated linearly between them,
		//   - a port before the first or beyond the last fixed port is only guessed, by stepping along
		//     the direction of the known part of the route.
		//
		// Interpolated positions take precedence over guessed ones.
		double[][] anchorSum = new double[parent.length][];
		for (PtStopFacility stop : schedule.getFacilities().values()) {
			if (stop.getLinkId() == null || stop.getCoord() == null) {
				continue;
			}
			// Coordinates are accumulated per node root, so several stops ending at the same node
			// are averaged.
			add(anchorSum, find(parent, toPort(linkIndex, stop.getLinkId())),
					stop.getCoord().getX(), stop.getCoord().getY());
		}
		double[][] fixed = new double[parent.length][];
		for (int r = 0; r < parent.length; r++) {
			if (anchorSum[r] != null) {
				fixed[r] = mean(anchorSum[r]);
			}
		}

		double[][] estimateSum = new double[parent.length][];
		double[][] guessSum = new double[parent.length][];
		for (List<Id<Link>> seq : sequences) {
			// A sequence of n links visits n+1 nodes: the first link's from-node followed by each
			// link's to-node.
			int n = seq.size() + 1;
			int[] nodes = new int[n];
			nodes[0] = find(parent, fromPort(linkIndex, seq.get(0)));
			for (int k = 0; k < seq.size(); k++) {
				nodes[k + 1] = find(parent, toPort(linkIndex, seq.get(k)));
			}

			List<Integer> known = new ArrayList<>();
			for (int k = 0; k < n; k++) {
				if (fixed[nodes[k]] != null) {
					known.add(k);
				}
			}
			// Without any fixed node the route cannot place anything; its nodes fall through to
			// the fallback below.
			if (known.isEmpty()) {
				continue;
			}
			for (int k = 0; k < n; k++) {
				if (fixed[nodes[k]] != null) {
					continue;
				}
				double[] p = estimateAlongRoute(k, known, nodes, fixed);
				boolean between = known.get(0) < k && k < known.get(known.size() - 1);
				// Estimates from several routes are averaged per node; a guessed value is used
				// only if no route could interpolate it.
				add(between ? estimateSum : guessSum, nodes[k], p[0], p[1]);
			}
		}

		double[][] coords = new double[parent.length][];
		for (int r = 0; r < parent.length; r++) {
			if (fixed[r] != null) {
				coords[r] = fixed[r];
			} else if (estimateSum[r] != null) {
				coords[r] = mean(estimateSum[r]);
			} else if (guessSum[r] != null) {
				coords[r] = mean(guessSum[r]);
			}
		}
		// Fallback for nodes no route could place: offset by OFFSET_METERS east or west of the
		// link's other end, or at the origin if neither end is known. Earlier links' results feed
		// later links that share a node.
		for (int i = 0; i < linkIndex.size(); i++) {
			int from = find(parent, 2 * i);
			int to = find(parent, 2 * i + 1);
			if (coords[from] == null && coords[to] != null) {
				coords[from] = new double[] { coords[to][0] - OFFSET_METERS, coords[to][1] };
			}
			if (coords[to] == null && coords[from] != null) {
				coords[to] = new double[] { coords[from][0] + OFFSET_METERS, coords[from][1] };
			}
			if (coords[from] == null) {
				coords[from] = new double[] { 0.0, 0.0 };
			}
			if (coords[to] == null) {
				coords[to] = new double[] { coords[from][0] + OFFSET_METERS, coords[from][1] };
			}
		}

		// --- 3. Build ----------------------------------------------------------------------------------
		Network network = MStudioNetworkUtils.createNetwork();
		Map<Integer, Node> nodeByRoot = new LinkedHashMap<>();
		Map<Id<Link>, Link> links = new LinkedHashMap<>();
		for (Map.Entry<Id<Link>, Integer> e : linkIndex.entrySet()) {
			int i = e.getValue();
			Node from = node(network, nodeByRoot, find(parent, 2 * i), coords);
			Node to = node(network, nodeByRoot, find(parent, 2 * i + 1), coords);
			Link link = new Link(e.getKey(), from, to);
			double dx = to.getCoord().getX() - from.getCoord().getX();
			double dy = to.getCoord().getY() - from.getCoord().getY();
			// Both ends may share one position (e.g. joined or averaged onto one stop), so length
			// is floored at MIN_LENGTH_METERS to keep it positive.
			link.setLengthMeters(Math.max(MIN_LENGTH_METERS, Math.hypot(dx, dy)));
			link.setFlowCapacity(CAPACITY);
			link.setNumberOfLanes(1.0);
			ModeSet modes = new ModeSet();
			modes.add("pt");
			// Every link allows "pt" plus each non-blank route mode seen on it; stop-only links
			// get just "pt".
			modes.addAll(linkModes.get(e.getKey()));
			link.setAllowedModes(modes);
			network.addLink(link);
			links.put(e.getKey(), link);
		}

		// --- 4. Freespeed from the schedule itself -----------------------------------------------------
		//
		// The highest speed the schedule requires on a link between two consecutive stops, with slack.
		Map<Id<Link>, Double> requiredSpeed = new LinkedHashMap<>();
		for (int r = 0; r < routes.size(); r++) {
			List<Id<Link>> seq = sequences.get(r);
			int lastIndex = -1;
			Double lastDeparture = null;
			for (PtRouteStop rs : routes.get(r).getPtRouteStops()) {
				PtStopFacility stop = rs.getPtStopFacility();
				int idx = stop == null || stop.getLinkId() == null ? -1
						: indexFrom(seq, stop.getLinkId(), Math.max(lastIndex, 0));
				if (idx < 0) {
					continue;
				}
				Double arrival = timeOf(rs.getArrivalTimeOffset(), rs.getDepartureTimeOffset());
				// Speed is derived only when the stop moved forward and both times are known;
				// otherwise the stop just becomes the new reference.
				if (lastIndex >= 0 && idx > lastIndex && lastDeparture != null && arrival != null) {
					double length = 0.0;
					for (int k = lastIndex + 1; k <= idx; k++) {
						length += links.get(seq.get(k)).getLengthMeters();
					}
					// One second is deducted for each link traversed.
					int linkCount = idx - lastIndex;
					// Example: 1000 m over 3 links with 63 s scheduled gives 60 s, so 1000/60*1.05
					// = 17.5 m/s. The floor of 1 s avoids division by zero or a negative time.
					double seconds = Math.max(1.0, arrival - lastDeparture - linkCount);
					double speed = length / seconds * SPEED_SLACK;
					for (int k = lastIndex + 1; k <= idx; k++) {
						// A link crossed by several stop pairs or routes keeps the highest
						// required speed.
						requiredSpeed.merge(seq.get(k), speed, Math::max);
					}
				}
				lastIndex = idx;
				lastDeparture = timeOf(rs.getDepartureTimeOffset(), rs.getArrivalTimeOffset());
			}
		}
		// km/h to m/s: 50/3.6 ≈ 13.9 m/s.
		double defaultSpeed = DEFAULT_FREESPEED_KMH / 3.6;
		for (Link link : links.values()) {
			link.setFreespeed(Math.max(defaultSpeed, requiredSpeed.getOrDefault(link.getId(), 0.0)));
		}

		// Counts: all routes that produced a sequence, of these the stop-derived ones, and stops
		// without a link.
		return new Result(network, routes.size(), routes.size() - realRoutes, stopsWithoutLink);
	}

	private static void addLinks(Map<Id<Link>, Integer> linkIndex, Map<Id<Link>, Set<String>> linkModes,
			List<Id<Link>> seq, String mode) {
		for (Id<Link> id : seq) {
			linkIndex.putIfAbsent(id, linkIndex.size());
			Set<String> modes = linkModes.computeIfAbsent(id, k -> new LinkedHashSet<>());
			if (mode != null && !mode.isBlank()) {
				modes.add(mode);
			}
		}
	}

	/**
	 * Where port {@code k} of a route's node sequence lies if it is not itself fixed: interpolated
	 * linearly between the nearest fixed ports on either side, otherwise — before the first or beyond the
	 * last fixed port — stepped {@link #OFFSET_METERS} per position along the direction of the known part.
	 */
	private static double[] estimateAlongRoute(int k, List<Integer> known, int[] nodes, double[][] fixed) {
		int before = -1;
		int after = -1;
		for (int kk : known) {
			if (kk < k) {
				before = kk;
			} else if (kk > k && after < 0) {
				after = kk;
			}
		}
		if (before >= 0 && after >= 0) {
			double[] a = fixed[nodes[before]];
			double[] b = fixed[nodes[after]];
			double t = (double) (k - before) / (after - before);
			return new double[] { a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]) };
		}
		// Only one side is fixed here, so the node is extrapolated OFFSET_METERS per step from the
		// nearest fixed node; e.g. 2 steps past the end lands 100 m out.
		int edge = before >= 0 ? before : after;
		int steps = Math.abs(k - edge);
		double[] p = fixed[nodes[edge]];
		double[] dir = direction(known, nodes, fixed, before >= 0);
		return new double[] { p[0] + dir[0] * OFFSET_METERS * steps, p[1] + dir[1] * OFFSET_METERS * steps };
	}

	/**
	 * The unit direction pointing outward from the outermost fixed port, away from the nearest other fixed
	 * port at a different position; a horizontal direction if there is none.
	 */
	private static double[] direction(List<Integer> known, int[] nodes, double[][] fixed, boolean atEnd) {
		// atEnd picks the last fixed node and walks inward; otherwise the first and walks forward,
		// skipping fixed nodes at the same spot.
		double[] edge = fixed[nodes[known.get(atEnd ? known.size() - 1 : 0)]];
		for (int i = 1; i < known.size(); i++) {
			double[] other = fixed[nodes[known.get(atEnd ? known.size() - 1 - i : i)]];
			double dx = edge[0] - other[0];
			double dy = edge[1] - other[1];
			double len = Math.hypot(dx, dy);
			if (len > 0) {
				return new double[] { dx / len, dy / len };
			}
		}
		return atEnd ? new double[] { 1.0, 0.0 } : new double[] { -1.0, 0.0 };
	}

	/**
	 * One node per root, created on demand; ids "rn_0", "rn_1", ... follow creation order.
	 */
	private static Node node(Network network, Map<Integer, Node> nodeByRoot, int root, double[][] coords) {
		return nodeByRoot.computeIfAbsent(root, r -> {
			Node node = new Node(Id.createIdForNode("rn_" + nodeByRoot.size()),
					new MStudioCoord(coords[r][0], coords[r][1]));
			network.addNode(node);
			return node;
		});
	}

	/** Position of a link within a sequence at or after {@code start}. */
	private static int indexFrom(List<Id<Link>> seq, Id<Link> id, int start) {
		for (int i = start; i < seq.size(); i++) {
			if (seq.get(i).equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the preferred offset in seconds, else the fallback, else null when neither is
	 * defined.
	 */
	private static Double timeOf(MStudioTime preferred, MStudioTime fallback) {
		if (preferred != null && preferred.isDefined()) {
			return preferred.inSeconds();
		}
		if (fallback != null && fallback.isDefined()) {
			return fallback.inSeconds();
		}
		return null;
	}

	/** Port at the from-side of the link. */
	private static int fromPort(Map<Id<Link>, Integer> linkIndex, Id<Link> id) {
		return 2 * linkIndex.get(id);
	}

	/** Port at the to-side of the link. */
	private static int toPort(Map<Id<Link>, Integer> linkIndex, Id<Link> id) {
		return 2 * linkIndex.get(id) + 1;
	}

	private static void add(double[][] sums, int at, double x, double y) {
		if (sums[at] == null) {
			sums[at] = new double[3];
		}
		sums[at][0] += x;
		sums[at][1] += y;
		sums[at][2] += 1.0;
	}

	private static double[] mean(double[] sum) {
		// sum holds x, y and count; add always sets count to at least 1, so division is never by
		// zero.
		return new double[] { sum[0] / sum[2], sum[1] / sum[2] };
	}

	private static int find(int[] parent, int i) {
		while (parent[i] != i) {
			// Path halving: each visited entry points to its grandparent, keeping later lookups
			// short.
			parent[i] = parent[parent[i]];
			i = parent[i];
		}
		return i;
	}

	private static void union(int[] parent, int a, int b) {
		int ra = find(parent, a);
		int rb = find(parent, b);
		if (ra != rb) {
			// The first argument's root becomes the new root.
			parent[rb] = ra;
		}
	}
}
