package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** checks the signals of a model against its network and against themselves */
public final class SignalsValidator {

	private SignalsValidator() {
	}

	/** human readable problems; an empty list means none were found. {@code network} may be null */
	public static List<String> validate(SignalsData data, Network network) {
		List<String> problems = new ArrayList<>();
		Map<Id<Link>, ? extends Link> links = network == null ? null : network.getLinks();

		for (SignalSystem system : data.getSystems().values()) {
			Set<Id<Signal>> grouped = new HashSet<>();
			Map<Id<SignalGroup>, SignalGroup> groups = data.getGroups().get(system.getId());
			// Collects every signal named by any group of this system, so the loop below can flag
			// ungrouped signals.
			if (groups != null) groups.values().forEach(group -> grouped.addAll(group.getSignalIds()));

			for (Signal signal : system.getSignals().values()) {
				String where = "Signal \"" + signal.getId() + "\" of system \"" + system.getId() + "\"";
				Link link = links == null ? null : links.get(signal.getLinkId());
				// Missing links are reported only when a network is given; with a null network
				// every link check is skipped.
				if (links != null && link == null) {
					problems.add(where + " sits on link \"" + signal.getLinkId() + "\", which the network does not have.");
				}

				for (Id<Link> to : signal.getToLinkIds()) {
					Link toLink = links == null ? null : links.get(to);
					if (links != null && toLink == null) {
						problems.add(where + " lets traffic through to link \"" + to + "\", which the network does not have.");
					} else if (link != null && toLink != null && toLink.getFromNode() != link.getToNode()) {
						problems.add(where + " lets traffic through to link \"" + to + "\", which does not leave the end node of link \""
								+ link.getId() + "\".");
					}
				}

				if (!grouped.contains(signal.getId())) {
					problems.add(where + " is in no signal group, so no plan switches it.");
				}
			}

			if (!data.getControllers().containsKey(system.getId())) {
				problems.add("Signal system \"" + system.getId() + "\" has no controller (no entry in signal control).");
			}
		}

		// signals on the same link that control the same directions but are green at different times:
		// without lanes to tell them apart they contradict each other — green from one, red from another
		contradictingSignals(data).forEach((linkId, signals) -> {
			List<String> parts = new ArrayList<>();
			for (String label : signals) parts.add("\"" + label + "\" (" + describe(data, label) + ")");
			problems.add("Link \"" + linkId + "\" carries signals " + String.join(", ", parts)
					+ " that control the same directions but are green at different times — without lanes to tell them apart, "
					+ "they contradict each other (green from one, red from another). "
					+ "Give them disjoint Directions, or the same green times.");
		});

		for (Map.Entry<Id<SignalSystem>, Map<Id<SignalGroup>, SignalGroup>> e : data.getGroups().entrySet()) {
			SignalSystem system = data.getSystem(e.getKey());
			if (system == null) {
				problems.add("Signal groups refer to system \"" + e.getKey() + "\", which the signal systems do not have.");
				continue;
			}
			for (SignalGroup g : e.getValue().values()) {
				for (Id<Signal> s : g.getSignalIds()) {
					if (!system.getSignals().containsKey(s)) {
						problems.add("Signal group \"" + g.getId() + "\" of system \"" + e.getKey()
								+ "\" refers to signal \"" + s + "\", which the system does not have.");
					}
				}
			}
		}

		for (Map.Entry<Id<SignalSystem>, SignalController> e : data.getControllers().entrySet()) {
			Id<SignalSystem> sys = e.getKey();
			if (data.getSystem(sys) == null) {
				problems.add("Signal control refers to system \"" + sys + "\", which the signal systems do not have.");
			}
			Map<Id<SignalGroup>, SignalGroup> groups = data.getGroups().get(sys);
			SignalController c = e.getValue();

			if (c.getIdentifier() == null || c.getIdentifier().isBlank()) {
				problems.add("The controller of system \"" + sys + "\" has no identifier.");
			}

			for (SignalPlan plan : c.getPlans()) {
				String where = "Plan \"" + plan.getId() + "\" of system \"" + sys + "\"";
				Integer cycle = plan.getCycleTime();
				// A missing cycle only counts as a problem for fixed-time controllers; other
				// controllers may leave it unset.
				if (c.isFixedTime() && (cycle == null || cycle <= 0)) {
					problems.add(where + " has no cycle time.");
				}
				// The offset must be strictly shorter than the cycle: with a 60 s cycle, 59 s
				// passes and 60 s is reported.
				if (cycle != null && cycle > 0 && plan.getOffset() != null && plan.getOffset() >= cycle) {
					problems.add(where + " has an offset (" + plan.getOffset() + " s) not shorter than its cycle time (" + cycle + " s).");
				}
				for (SignalGroupSettings s : plan.getGroupSettings().values()) {
					if (groups == null || !groups.containsKey(s.getSignalGroupId())) {
						problems.add(where + " sets signal group \"" + s.getSignalGroupId() + "\", which the system does not have.");
					}
					// Onset is a second within the cycle, so it must stay below the cycle;
					// dropping may equal the cycle, ending green at the wrap.
					if (cycle != null && cycle > 0 && (s.getOnset() >= cycle || s.getDropping() > cycle)) {
						problems.add(where + ": the green time of group \"" + s.getSignalGroupId() + "\" (" + s.getOnset() + "–" + s.getDropping()
								+ " s) lies outside the cycle time of " + cycle + " s.");
					}
					if (s.getOnset() == s.getDropping()) {
						problems.add(where + ": group \"" + s.getSignalGroupId() + "\" has no green time (onset = dropping).");
					}
				}

				// Intergreens are checked only with a positive cycle, since floorMod needs a
				// nonzero divisor.
				if (data.getIntergreenTimes() != null && cycle != null && cycle > 0) {
					checkIntergreens(data, sys, plan, cycle, where, problems);
				}
			}

			// Each unordered pair of plans is tested once; n plans give n(n-1)/2 checks of 1440
			// minutes each.
			for (int i = 0; i < c.getPlans().size(); i++) {
				for (int j = i + 1; j < c.getPlans().size(); j++) {
					if (overlap(c.getPlans().get(i), c.getPlans().get(j))) {
						problems.add("Plans \"" + c.getPlans().get(i).getId() + "\" and \"" + c.getPlans().get(j).getId()
								+ "\" of system \"" + sys + "\" are active at the same time.");
					}
				}
			}
		}

		return problems;
	}

	/**
	 * Per link, the signals that control overlapping directions but are green at different times.
	 * Keys are link ids; values are "systemId/signalId" labels in the order the systems list their
	 * signals. Signals carrying lanes are skipped.
	 */
	public static Map<Id<Link>, List<String>> contradictingSignals(SignalsData data) {
		Map<Id<Link>, List<Signal>> byLink = new LinkedHashMap<>();
		// Keyed by identity, so two signals of different systems that compare equal still map to
		// their own system.
		Map<Signal, SignalSystem> systemOf = new IdentityHashMap<>();
		for (SignalSystem system : data.getSystems().values()) {
			for (Signal s : system.getSignals().values()) {
				// Signals with lanes are told apart by their lanes and cannot contradict each
				// other in this sense.
				if (!s.getLaneIds().isEmpty()) continue;
				byLink.computeIfAbsent(s.getLinkId(), k -> new ArrayList<>()).add(s);
				systemOf.put(s, system);
			}
		}
		Map<Id<Link>, List<String>> result = new LinkedHashMap<>();
		byLink.forEach((link, signals) -> {
			// A signal in several contradicting pairs is collected once; labels then follow the
			// order of the list, not the order pairs were found.
			Set<Signal> found = new LinkedHashSet<>();
			for (int i = 0; i < signals.size(); i++) {
				for (int j = i + 1; j < signals.size(); j++) {
					Signal a = signals.get(i), b = signals.get(j);
					if (directionsOverlap(a, b) && !sameGreen(data, systemOf.get(a), a, systemOf.get(b), b)) {
						found.add(a);
						found.add(b);
					}
				}
			}
			if (!found.isEmpty()) {
				List<String> labels = new ArrayList<>();
				for (Signal s : signals) {
					if (found.contains(s)) labels.add(systemOf.get(s).getId() + "/" + s.getId());
				}
				result.put(link, labels);
			}
		});
		return result;
	}

	/** do the two signals control anyone in common? A signal without turning restrictions controls every direction */
	private static boolean directionsOverlap(Signal a, Signal b) {
		boolean allA = !a.hasTurningMoveRestrictions(), allB = !b.hasTurningMoveRestrictions();
		if (allA && allB) return true;
		// An unrestricted signal overlaps a restricted one only if that one names at least one
		// to-link; a restricted signal with an empty list controls no direction.
		if (allA) return !b.getToLinkIds().isEmpty();
		if (allB) return !a.getToLinkIds().isEmpty();
		for (Id<Link> to : a.getToLinkIds()) {
			if (b.getToLinkIds().contains(to)) return true;
		}
		return false;
	}

	/**
	 * Are the two signals green at the same times? True if they belong to the same groups, or if every
	 * plan of their fixed-time controller shows both green in exactly the same seconds of the cycle.
	 * Signals of different systems never count as the same.
	 */
	static boolean sameGreen(SignalsData data, SignalSystem sa, Signal a, SignalSystem sb, Signal b) {
		// Different systems have independent controllers, so no shared timing can be shown between
		// them.
		if (sa != sb) return false;
		Set<Id<SignalGroup>> ga = groupIds(data, sa, a), gb = groupIds(data, sb, b);
		// Both signals switch from the same groups, so their states cannot differ; an empty group
		// set proves nothing and falls through to the per-second check.
		if (!ga.isEmpty() && ga.equals(gb)) return true; // one stream of states, one command
		SignalController c = data.getControllers().get(sa.getId());
		if (c == null || !c.isFixedTime() || c.getPlans().isEmpty()) return false;
		for (SignalPlan plan : c.getPlans()) {
			Integer cycle = plan.getCycleTime();
			// A plan without a usable cycle cannot be compared second by second, so the pair is
			// treated as contradicting rather than passed.
			if (cycle == null || cycle <= 0) return false; // nothing proven: do not wave it through
			// Compares every second of every plan; one differing second in any plan is enough to
			// report the pair.
			for (int second = 0; second < cycle; second++) {
				if (green(plan, ga, second, cycle) != green(plan, gb, second, cycle)) return false;
			}
		}
		return true;
	}

	/** green seconds per cycle of a signal, taken from the first plan of its fixed-time controller; -1 when unplanned */
	static int greenSeconds(SignalsData data, SignalSystem system, Signal signal) {
		SignalController c = data.getControllers().get(system.getId());
		// Only the first plan is counted, even when the controller has several.
		if (c == null || !c.isFixedTime() || c.getPlans().isEmpty()) return -1;
		SignalPlan plan = c.getPlans().get(0);
		Integer cycle = plan.getCycleTime();
		if (cycle == null || cycle <= 0) return -1;
		Set<Id<SignalGroup>> groups = groupIds(data, system, signal);
		int n = 0;
		for (int second = 0; second < cycle; second++) {
			if (green(plan, groups, second, cycle)) n++;
		}
		return n;
	}

	private static Set<Id<SignalGroup>> groupIds(SignalsData data, SignalSystem system, Signal signal) {
		Set<Id<SignalGroup>> ids = new HashSet<>();
		data.groupsOf(system, signal).forEach(g -> ids.add(g.getId()));
		return ids;
	}

	private static boolean green(SignalPlan plan, Set<Id<SignalGroup>> groups, int second, int cycle) {
		for (Id<SignalGroup> g : groups) {
			SignalGroupSettings s = plan.getGroupSettings().get(g);
			// A signal is green in a second if any of its groups is green then; both intergreen
			// arguments are passed as 0.
			if (s != null && SignalPlanStates.stateInCycle(second, cycle, s.getOnset(), s.getDropping(), 0, 0) == SignalGroupState.GREEN) {
				return true;
			}
		}
		return false;
	}

	private static String describe(SignalsData data, String label) {
		int slash = label.indexOf('/');
		// Labels come from contradictingSignals as "systemId/signalId"; the text before the first
		// slash is taken as the system id.
		SignalSystem system = data.getSystem(Id.createId(label.substring(0, slash), SignalSystem.class));
		Signal signal = system == null ? null : system.getSignals().get(Id.createId(label.substring(slash + 1), Signal.class));
		// An empty description is returned when the label no longer resolves to a signal.
		if (signal == null) return "";
		String to = signal.hasTurningMoveRestrictions()
				? "to " + String.join(", ", signal.getToLinkIds().stream().map(Object::toString).toList())
				: "to all links";
		SignalController c = data.getControllers().get(system.getId());
		// Without plans only the directions are described; green times are taken from the first
		// plan only.
		if (c == null || c.getPlans().isEmpty()) return to;
		SignalPlan plan = c.getPlans().get(0);
		List<String> greens = new ArrayList<>();
		for (Id<SignalGroup> g : groupIds(data, system, signal)) {
			SignalGroupSettings s = plan.getGroupSettings().get(g);
			if (s != null) greens.add(s.getOnset() + "–" + s.getDropping() + " s");
		}
		return to + "; green " + (greens.isEmpty() ? "never" : String.join(", ", greens))
				+ (c.getPlans().size() > 1 ? " in plan \"" + plan.getId() + "\"" : "");
	}

	/**
	 * Around the cycle, the green start of a beginning group has to lie at least the intergreen time
	 * after the green end of the ending group. Only the drop→onset direction is checked.
	 */
	private static void checkIntergreens(SignalsData data, Id<SignalSystem> sys, SignalPlan plan, int cycle,
			String where, List<String> problems) {
		Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>> bySystem = data.getIntergreenTimes().getSystems().get(sys);
		if (bySystem == null) return;
		for (Map.Entry<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>> end : bySystem.entrySet()) {
			SignalGroupSettings ending = plan.getGroupSettings().get(end.getKey());
			// Intergreens of groups this plan does not switch are ignored, as are pairs without a
			// required time.
			if (ending == null) continue; // the group is not switched by this plan
			for (Map.Entry<Id<SignalGroup>, Integer> beg : end.getValue().entrySet()) {
				Integer required = beg.getValue();
				SignalGroupSettings beginning = plan.getGroupSettings().get(beg.getKey());
				if (required == null || beginning == null) continue;
				// floorMod wraps the gap around the cycle, so a group dropping at 85 s and one
				// starting at 5 s in a 90 s cycle are 10 s apart, not -80.
				int gap = Math.floorMod(beginning.getOnset() - ending.getDropping(), cycle);
				// Gap 0 means the beginning group turns green in the same second the ending one
				// drops; it passes only when the required time is 0 or less.
				if (gap < required) {
					problems.add(where + ": group \"" + beg.getKey() + "\" turns green " + gap + " s after group \"" + end.getKey()
							+ "\" turned red, but the intergreen time is " + required + " s.");
				}
			}
		}
	}

	/** two plans overlap if some minute of a day belongs to both */
	static boolean overlap(SignalPlan a, SignalPlan b) {
		for (int minute = 0; minute < 24 * 60; minute++) {
			// Each minute is sampled at its start in seconds of the day, so overlaps shorter than
			// a minute between samples go unseen.
			double t = minute * 60.0;
			if (a.isActiveAt(t) && b.isActiveAt(t)) return true;
		}
		return false;
	}
}
