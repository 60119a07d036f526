package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.routing.DijkstraPathCalculator;
import de.quavario.simInfra.routing.LinkDisutility;
import de.quavario.simInfra.routing.LinkTime;
import de.quavario.simInfra.routing.RoutePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Finds <b>broken transit routes</b>: a route is a fixed list of link IDs, so
 * links that no longer exist or no longer connect break it.
 *
 * <p>A route may be broken in several ways:</p>
 * <ul>
 *   <li>{@link IssueType#NO_NETWORK_ROUTE} — the route holds no links at all.</li>
 *   <li>{@link IssueType#MISSING_LINK} — a referenced link no longer exists.</li>
 *   <li>{@link IssueType#NOT_CONNECTED} — consecutive links do not meet, so the
 *   route could not be driven.</li>
 *   <li>{@link IssueType#INVALID_STOP_LINK} — a stop has no link or points at a
 *   link that does not exist.</li>
 *   <li>{@link IssueType#STOP_NOT_ON_ROUTE} — a stop sits on a link the route
 *   does not run over (in stop order).</li>
 * </ul>
 *
 * <p>A repair recalculates the path with Dijkstra from the end node of the
 * previous stop's link to the start node of the next stop's link, chained over
 * all stops. An already intact segment between two adjacent stops is kept as
 * it is; only the broken segments are recalculated.</p>
 */
public final class TransitNetworkRouteCheck
{

	private TransitNetworkRouteCheck()
	{
	}

	/** Kinds of breakage (see the class doc). */
	public enum IssueType
	{
		NO_NETWORK_ROUTE("No network route"),
		MISSING_LINK("Link does not exist"),
		NOT_CONNECTED("Not reachable from previous link"),
		INVALID_STOP_LINK("Stop link does not exist"),
		STOP_NOT_ON_ROUTE("Stop link not on route");

		private final String label;

		IssueType(final String label)
		{
			this.label = label;
		}

		public String label()
		{
			return label;
		}
	}

	/**
	 * One problem found on a route.
	 *
	 * @param type the kind of breakage
	 * @param index position within the <i>full</i> link sequence, or -1
	 * @param linkId the involved link, if any
	 * @param stopId the involved stop, if the problem is a stop
	 * @param message human-readable explanation
	 */
	public record Issue(IssueType type, int index, Id<Link> linkId, Id<PtStopFacility> stopId, String message)
	{
	}

	/** The check result for a single route. */
	public static final class RouteReport
	{
		private final PtLine line;
		private final PtRoute route;
		private final List<Id<Link>> oldSequence;
		private final List<Issue> issues;
		private final List<Id<Link>> repairedSequence;
		private final String repairNote;

		RouteReport(final PtLine line, final PtRoute route, final List<Id<Link>> oldSequence,
				final List<Issue> issues, final List<Id<Link>> repairedSequence, final String repairNote)
		{
			this.line = line;
			this.route = route;
			// Wrapped read-only views over the caller's lists, not copies; check() creates its
			// lists fresh for each report.
			this.oldSequence = Collections.unmodifiableList(oldSequence);
			this.issues = Collections.unmodifiableList(issues);
			// null stays null so isRepairable() can tell "nothing produced" apart from an empty
			// sequence.
			this.repairedSequence = repairedSequence == null ? null : Collections.unmodifiableList(repairedSequence);
			this.repairNote = repairNote;
		}

		public PtLine getLine()
		{
			return line;
		}

		public PtRoute getRoute()
		{
			return route;
		}

		/** The current full link sequence (stale links included). */
		public List<Id<Link>> getOldSequence()
		{
			return oldSequence;
		}

		public List<Issue> getIssues()
		{
			return issues;
		}

		public boolean hasIssues()
		{
			return !issues.isEmpty();
		}

		/** The recalculated full link sequence, or {@code null} if none was produced (see {@link #isRepairable()}). */
		public List<Id<Link>> getRepairedSequence()
		{
			return repairedSequence;
		}

		public boolean isRepairable()
		{
			// An empty repaired sequence counts as not repairable, the same as null.
			return repairedSequence != null && !repairedSequence.isEmpty();
		}

		/** Why no sequence was produced, or a warning about links used without the route's mode. */
		public String getRepairNote()
		{
			return repairNote;
		}

		public boolean has(final IssueType type)
		{
			for (final Issue i : issues)
			{
				if (i.type() == type)
				{
					return true;
				}
			}
			return false;
		}

		/** Short summary, e.g. "2× Link does not exist, 1× Stop link not on route". */
		public String summary()
		{
			final StringBuilder sb = new StringBuilder();
			for (final IssueType t : IssueType.values())
			{
				// Iterating IssueType.values() fixes the order of the summary to the enum order,
				// whatever order the issues were found in.
				final long n = issues.stream().filter(i -> i.type() == t).count();
				if (n != 0)
				{
					if (sb.length() > 0)
					{
						sb.append(", ");
					}
					sb.append(n).append("× ").append(t.label());
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Checks every route of the given lines. Consistent routes are not reported.
	 *
	 * @return reports for the broken routes only, in line/route order
	 */
	public static List<RouteReport> checkLines(Network network, Collection<PtLine> lines)
	{
		final List<RouteReport> reports = new ArrayList<>();
		for (final PtLine line : lines)
		{
			for (final PtRoute route : line.getRoutes().values())
			{
				final RouteReport report = check(network, line, route);
				// Routes without issues are dropped, so an empty result means every route was
				// consistent.
				if (report.hasIssues())
				{
					reports.add(report);
				}
			}
		}
		return reports;
	}

	/** Checks a single route against the network. */
	public static RouteReport check(Network network, PtLine line, PtRoute route)
	{
		final List<Id<Link>> sequence = MStudioRouteUtils.fullLinkSequence(route.getNetworkRoute());
		final List<Issue> issues = new ArrayList<>();

		if (sequence.isEmpty())
		{
			issues.add(new Issue(IssueType.NO_NETWORK_ROUTE, -1, null, null,
					"The route has no network route (no links at all)."));
		}
		for (int i = 0; i < sequence.size(); i++)
		{
			final Id<Link> id = sequence.get(i);
			final Link link = network.getLinks().get(id);
			if (link == null)
			{
				issues.add(new Issue(IssueType.MISSING_LINK, i, id, null,
						"Link " + id + " (position " + (i + 1) + ") does not exist in the network."));
				continue;
			}
			if (i > 0)
			{
				final Link previous = network.getLinks().get(sequence.get(i - 1));
				// A missing previous link was already reported as MISSING_LINK, so no second
				// NOT_CONNECTED issue is added for the same gap.
				if (previous != null && !previous.getToNode().getId().equals(link.getFromNode().getId()))
				{
					issues.add(new Issue(IssueType.NOT_CONNECTED, i, id, null,
							"Link " + id + " (position " + (i + 1) + ") does not start where link " + previous.getId()
									+ " ends (node " + previous.getToNode().getId() + " → node "
									+ link.getFromNode().getId() + ")."));
				}
			}
		}

		final List<PtRouteStop> stops = route.getPtRouteStops();
		final int[] positions = stopPositions(network, sequence, stops, issues);

		// Issues only come from the link and stop checks above, so an empty list means the route
		// is consistent and no repair is attempted.
		if (issues.isEmpty())
		{
			return new RouteReport(line, route, sequence, issues, null, null);
		}

		List<Id<Link>> repaired = null;
		String note = null;
		try
		{
			final Repair r = repair(network, route, sequence, positions);
			// An unchanged result means every stop segment was kept as it was, so the reported
			// issues cannot be cured by rerouting; offering the same sequence as a repair would be
			// meaningless.
			if (r.sequence().equals(sequence))
			{ // rebuilding changed nothing, so there is no repaired sequence to offer
				note = "Rebuilding the path from the stops gives the same links — the problem lies in the stops, not in the path.";
			}
			else
			{
				repaired = r.sequence();
				note = r.note();
			}
		}
		catch (RepairImpossible e)
		{
			note = e.getMessage();
		}
		return new RouteReport(line, route, sequence, issues, repaired, note);
	}

	/**
	 * Locates every stop on the link sequence. Positions must follow the stop
	 * order (a route loop may visit a stop link twice, hence "nearest at or
	 * after the previous stop"). Unlocated stops get -1.
	 */
	private static int[] stopPositions(Network network, List<Id<Link>> sequence, List<PtRouteStop> stops,
			List<Issue> issues)
	{
		final int[] positions = new int[stops.size()];
		// The cursor moves to the last found position, not one past it, so two consecutive stops
		// on the same link can both match the same index.
		int cursor = 0;
		for (int s = 0; s < stops.size(); s++)
		{
			final PtStopFacility facility = stops.get(s).getPtStopFacility();
			final Id<Link> stopLink = facility == null ? null : facility.getLinkId();
			positions[s] = -1;
			// A stop without a facility is reported as an invalid stop link here; repair() rejects
			// it later with RepairImpossible.
			if (facility == null)
			{
				issues.add(new Issue(IssueType.INVALID_STOP_LINK, -1, null, null,
						"Stop " + (s + 1) + " has no stop facility."));
				continue;
			}
			if (stopLink == null || network.getLinks().get(stopLink) == null)
			{
				issues.add(new Issue(IssueType.INVALID_STOP_LINK, -1, stopLink, facility.getId(),
						"Stop " + facility.getId() + " (stop " + (s + 1) + ") "
								+ (stopLink == null ? "has no link." : "references link " + stopLink + ", which does not exist in the network.")));
				continue;
			}
			if (sequence.isEmpty())
			{
				continue; // already reported as NO_NETWORK_ROUTE
			}
			int found = -1;
			for (int i = cursor; i < sequence.size(); i++)
			{
				if (sequence.get(i).equals(stopLink))
				{
					found = i;
					break;
				}
			}
			if (found < 0)
			{
				// Only decides the wording: a link found before the cursor means the stops are out
				// of order, not that the link is absent.
				final boolean elsewhere = sequence.contains(stopLink);
				issues.add(new Issue(IssueType.STOP_NOT_ON_ROUTE, -1, stopLink, facility.getId(),
						"Stop " + facility.getId() + " (stop " + (s + 1) + ") is on link " + stopLink + ", which "
								+ (elsewhere ? "the route only passes before the previous stop (wrong order)."
										: "the route does not pass.")));
			}
			else
			{
				positions[s] = found;
				cursor = found;
			}
		}
		return positions;
	}

	/** Thrown when no repaired link sequence can be built; the message says why. */
	private static final class RepairImpossible extends Exception
	{
		private static final long serialVersionUID = 1L;

		RepairImpossible(final String message)
		{
			super(message);
		}
	}

	private record Repair(List<Id<Link>> sequence, String note)
	{
	}

	/**
	 * Rebuilds the path: the intact stem before the first stop, then per stop
	 * its link and the hop towards the next stop's link, and finally the intact
	 * tail after the last stop. A segment keeps its original links whenever they
	 * are still intact and in stop order; otherwise it is routed via Dijkstra.
	 */
	private static Repair repair(Network network, PtRoute route, List<Id<Link>> old, int[] positions)
			throws RepairImpossible
	{
		final List<PtRouteStop> stops = route.getPtRouteStops();
		// positions[0] is read below, so an empty stop list must stop here.
		if (stops.isEmpty())
		{
			throw new RepairImpossible("The route has no stops to rebuild its path from.");
		}
		final List<Link> stopLinks = new ArrayList<>();
		for (final PtRouteStop stop : stops)
		{
			final PtStopFacility facility = stop.getPtStopFacility();
			final Id<Link> id = facility == null ? null : facility.getLinkId();
			final Link link = id == null ? null : network.getLinks().get(id);
			if (link == null)
			{
				// Every stop needs an existing link, because each one anchors a segment; one bad
				// stop makes the whole route unrepairable.
				throw new RepairImpossible("Stop " + (facility == null ? "?" : facility.getId())
						+ " has no valid link — fix or remove the stop first, or delete the route.");
			}
			stopLinks.add(link);
		}

		final Router router = new Router(route.getTransportMode());
		final List<Id<Link>> result = new ArrayList<>();
		// keep the links before the first stop if they are still intact
		if (positions[0] > 0 && intact(network, old, 0, positions[0]))
		{
			result.addAll(old.subList(0, positions[0]));
		}
		result.add(stopLinks.get(0).getId());
		for (int s = 1; s < stops.size(); s++)
		{
			final int from = positions[s - 1];
			final int to = positions[s];
			// Keeping old.subList(from + 1, to + 1) relies on result already ending with
			// old[from], the previous stop's link. Any -1 position or out-of-order pair falls
			// through to routing.
			if (from >= 0 && to >= from && intact(network, old, from, to))
			{
				// the original segment is still intact: keep it
				result.addAll(old.subList(from + 1, to + 1));
				continue;
			}
			final Link fromLink = stopLinks.get(s - 1);
			final Link toLink = stopLinks.get(s);
			// Dijkstra from the end node of the previous stop's link to the
			// start node of the next one
			if (!fromLink.getId().equals(toLink.getId()))
			{
				// Routing runs node to node, so the result holds only the links between the two
				// stop links, which are added around it by the surrounding steps.
				final List<Link> path = router.path(network, fromLink.getToNode(), toLink.getFromNode());
				if (path == null)
				{
					throw new RepairImpossible("The network holds no path from stop "
							+ stops.get(s - 1).getPtStopFacility().getId() + " (link " + fromLink.getId()
							+ ") to stop " + stops.get(s).getPtStopFacility().getId() + " (link " + toLink.getId()
							+ ").");
				}
				for (final Link link : path)
				{
					result.add(link.getId());
				}
				result.add(toLink.getId());
			}
			// equal stop link: the route simply drives over it, no hop
		}
		// The tail is kept only if the last stop was located before the final link and the stretch
		// from it to the end is intact; otherwise the repaired route ends at the last stop's link.
		if (positions[stops.size() - 1] >= 0 && positions[stops.size() - 1] < old.size() - 1
				&& intact(network, old, positions[stops.size() - 1], old.size() - 1))
		{
			result.addAll(old.subList(positions[stops.size() - 1] + 1, old.size()));
		}
		final String note = router.usedLinksWithoutMode
				? "Some repaired segments run over links that do not allow mode '" + route.getTransportMode() + "'."
				: null;
		return new Repair(result, note);
	}

	/** Both consecutive-connectivity and existence of {@code [from, to]}. */
	private static boolean intact(Network network, List<Id<Link>> old, int from, int to)
	{
		Link previous = null;
		for (int i = from; i <= to; i++)
		{
			final Link link = network.getLinks().get(old.get(i));
			if (link == null)
			{
				return false;
			}
			if (previous != null && !previous.getToNode().getId().equals(link.getFromNode().getId()))
			{
				return false;
			}
			previous = link;
		}
		return true;
	}

	/**
	 * Dijkstra that uses only links allowing the route's mode and falls back
	 * to all links if the mode does not reach.
	 */
	private static final class Router
	{
		private final DijkstraPathCalculator modeRestricted;
		private final DijkstraPathCalculator unrestricted;
		boolean usedLinksWithoutMode;

		Router(final String mode)
		{
			final LinkDisutility byMode = new LinkDisutility()
			{
				@Override
				public double getLinkDisutility(Link link)
				{
					final Set<String> modes = link.getAllowedModes();
					// links without modes, or allowing the mode or "pt", stay passable
					if (mode != null && modes != null && !modes.isEmpty() && !modes.contains(mode)
							&& !modes.contains("pt"))
					{
						// Infinite disutility keeps the restricted search off this link, so a null
						// path means the mode alone cannot reach the target.
						return Double.POSITIVE_INFINITY;
					}
					return super.getLinkDisutility(link);
				}
			};
			this.modeRestricted = new DijkstraPathCalculator(byMode, new LinkTime());
			this.unrestricted = new DijkstraPathCalculator(new LinkDisutility(), new LinkTime());
		}

		List<Link> path(Network network, Node from, Node to)
		{
			// Adjacent stop links that already meet need no links in between; the empty list is
			// different from null, which means unreachable.
			if (from.getId().equals(to.getId()))
			{
				return new ArrayList<>();
			}
			// Mode-restricted routing is tried first; the unrestricted router is used only when it
			// finds no path.
			RoutePath p = modeRestricted.calcLeastCostPath(from, to, 0.0, null, null);
			if (p != null)
			{
				return p.links();
			}
			p = unrestricted.calcLeastCostPath(from, to, 0.0, null, null);
			if (p != null)
			{
				// Set once and never cleared, so one fallback anywhere in the route marks the
				// whole repair with the mode warning.
				usedLinksWithoutMode = true;
				return p.links();
			}
			return null;
		}
	}
}
