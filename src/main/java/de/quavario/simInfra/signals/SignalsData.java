package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The editable signals collection: systems with their signals, groups and controllers per system, plus amber and intergreen times.
 */
public class SignalsData {

  /**
   * Insertion order of every map here is kept on purpose: iteration order decides which signal is
   * reported first, which one wins a tie on green time, and the order of report lists.
   */
  private final Map<Id<SignalSystem>, SignalSystem> systems = new LinkedHashMap<>();
  private final Map<Id<SignalSystem>, Map<Id<SignalGroup>, SignalGroup>> groups = new LinkedHashMap<>();
  private final Map<Id<SignalSystem>, SignalController> controllers = new LinkedHashMap<>();
  private AmberTimes amberTimes;
  private IntergreenTimes intergreenTimes;

  // Increases on every change.
  private long version;

  // ---------------------------------------------------------------------
  // Data access
  // ---------------------------------------------------------------------

  public Map<Id<SignalSystem>, SignalSystem> getSystems() {
    // The live maps are returned, so callers that edit them must call markChanged themselves.
    return systems;
  }

  public Map<Id<SignalSystem>, Map<Id<SignalGroup>, SignalGroup>> getGroups() {
    return groups;
  }

  public Map<Id<SignalSystem>, SignalController> getControllers() {
    return controllers;
  }

  public AmberTimes getAmberTimes() {
    return amberTimes;
  }

  public void setAmberTimes(AmberTimes amberTimes) {
    this.amberTimes = amberTimes;
  }

  public IntergreenTimes getIntergreenTimes() {
    return intergreenTimes;
  }

  public void setIntergreenTimes(IntergreenTimes intergreenTimes) {
    this.intergreenTimes = intergreenTimes;
  }

  /** @return {@code true}, if there are no systems, groups, controllers, amber times or intergreen times. */
  public boolean isEmpty() {
    return systems.isEmpty() && groups.isEmpty() && controllers.isEmpty() && amberTimes == null && intergreenTimes == null;
  }

  public long getVersion() {
    return version;
  }

  /** Marks the content as changed. */
  public void markChanged() {
    version++;
  }

  // ---------------------------------------------------------------------
  // Navigation
  // ---------------------------------------------------------------------

  /** @return the system with this id, or {@code null}. */
  public SignalSystem getSystem(Id<SignalSystem> id) {
    return systems.get(id);
  }

  /** @return the group map of a system; it is created empty if it does not exist yet. */
  public Map<Id<SignalGroup>, SignalGroup> groupsOf(Id<SignalSystem> system) {
    // Creates and stores an empty map for an unknown system, so even a read makes isEmpty return
    // false afterwards.
    return groups.computeIfAbsent(system, k -> new LinkedHashMap<>());
  }

  /** @return the system that owns this signal, or {@code null}. */
  public SignalSystem systemOf(Signal signal) {
    for (SignalSystem system : systems.values()) {
      // Compares by identity, so an equal-looking signal taken from a copy of this data is not
      // found here.
      if (system.getSignals().get(signal.getId()) == signal) {
        return system;
      }
    }
    return null;
  }

  /**
   * @return all groups of the system in which this signal is a member.
   */
  public List<SignalGroup> groupsOf(SignalSystem system, Signal signal) {
    List<SignalGroup> result = new ArrayList<>();
    Map<Id<SignalGroup>, SignalGroup> g = groups.get(system.getId());
    if (g == null) {
      return result;
    }
    for (SignalGroup group : g.values()) {
      if (group.getSignalIds().contains(signal.getId())) {
        result.add(group);
      }
    }
    return result;
  }

  // ---------------------------------------------------------------------
  // Mutation
  // ---------------------------------------------------------------------

  /** @return {@code true}, if any signal stands on the link or leads into it. */
  public boolean refersTo(Id<Link> linkId) {
    for (SignalSystem system : systems.values()) {
      for (Signal signal : system.getSignals().values()) {
        if (linkId.equals(signal.getLinkId()) || signal.getToLinkIds().contains(linkId)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Repoints all references to a link: signals standing on it move to {@code standOn}, targets leading into it are replaced by {@code leadInto}.
   * 
   * @param standOn    the link the signals move to, or {@code null}, if these signals are removed.
   * @param leadInto   the replacement target, or {@code null}, if the target is dropped.
   * @return the labels "system/signal" of all removed signals.
   */
  public List<String> replaceLink(Id<Link> oldId, Id<Link> standOn, Id<Link> leadInto) {
    List<String> removed = new ArrayList<>();
    // Both loops iterate over snapshots because removeSignal can remove the signal and, with its
    // last signal, the whole system while the loop runs.
    for (SignalSystem system : new ArrayList<>(systems.values())) {
      for (Signal signal : new ArrayList<>(system.getSignals().values())) {
        if (oldId.equals(signal.getLinkId())) {
          if (standOn == null) {
            removed.add(system.getId() + "/" + signal.getId());
            removeSignal(system, signal);
            continue;
          }
          // A moved signal falls through to the target check, so a link that is both its stand
          // link and a target is handled in one pass.
          signal.setLinkId(standOn);
        }
        // Only the first occurrence of oldId is replaced or removed; duplicates further down the
        // list stay.
        int at = signal.getToLinkIds().indexOf(oldId);
        if (at < 0) {
          continue;
        }
        // If leadInto is already a target, replacing would create a duplicate, so the old entry is
        // removed instead. Example: targets [A, B], oldId A, leadInto B gives [B].
        if (leadInto != null && !signal.getToLinkIds().contains(leadInto)) {
          signal.getToLinkIds().set(at, leadInto);
        } else {
          // The remaining targets now restrict the turning moves.
          signal.getToLinkIds().remove(at);
          signal.setTurningMoveRestrictions(true);
        }
      }
    }
    // Marks a change even when no signal referred to oldId.
    markChanged();
    return removed;
  }

  /** @return {@code true}, if any signal has lane ids. */
  public boolean hasLanes() {
    for (SignalSystem system : systems.values()) {
      for (Signal s : system.getSignals().values()) {
        if (!s.getLaneIds().isEmpty()) {
          return true;
        }
      }
    }
    return false;
  }

  /** @return all signals with lane ids. */
  public List<Signal> signalsWithLanes() {
    List<Signal> result = new ArrayList<>();
    for (SignalSystem system : systems.values()) {
      for (Signal s : system.getSignals().values()) {
        if (!s.getLaneIds().isEmpty()) {
          result.add(s);
        }
      }
    }
    return result;
  }

  /**
   * Outcome of {@link #replaceLanes(Collection, Map, boolean)}.
   *
   * @param converted          signals whose lanes were turned into target links.
   * @param keptRestrictions   signals that already had turning-move restrictions; only their lanes were dropped.
   * @param removedWithoutTarget signals whose lanes were dropped because no lane targets were given.
   * @param untouched          signals left as they were because a lane had no known targets.
   * @param resolved           labels of the targets removed by {@link #resolveSharedDirections(Collection)}.
   * @param contradicting      the contradicting signals found after the replacement.
   */
  public record LaneReplacement(List<String> converted, List<String> keptRestrictions, List<String> removedWithoutTarget, List<String> untouched,
      List<String> resolved, Map<Id<Link>, List<String>> contradicting) {
    /** @return the number of signals that have changed. */
    public int changed() {
      // Untouched signals are not counted, since they keep their lanes and targets.
      return converted.size() + keptRestrictions.size() + removedWithoutTarget.size();
    }
  }

  /**
   * Replaces the lane ids of signals by target links: the targets of all lanes of a signal become its turning-move restrictions. Signals that already have
   * turning-move restrictions only lose their lanes; a signal with a lane without known targets is left unchanged.
   * 
   * @param only  the signals to be treated, or {@code null} for each signal with lanes.
   * @param lanes link ID → lane ID → targets of this lane, or {@code null}; then only the lane lists are dropped.
   */
  public LaneReplacement replaceLanes(Collection<Signal> only, Map<Id<Link>, Map<String, List<Id<Link>>>> lanes) {
    return replaceLanes(only, lanes, false);
  }

  /**
   * As {@link #replaceLanes(Collection, Map)}, optionally followed by {@link #resolveSharedDirections(Collection)} on the links of the converted signals.
   * 
   * @param resolveShared also resolve targets shared by several signals after the conversion.
   */
  public LaneReplacement replaceLanes(Collection<Signal> only, Map<Id<Link>, Map<String, List<Id<Link>>>> lanes, boolean resolveShared) {
    Set<Signal> wanted = null;
    if (only != null) {
      // Identity set, so membership does not depend on how Signal defines equals; signals from
      // another copy never match.
      wanted = Collections.newSetFromMap(new IdentityHashMap<>());
      wanted.addAll(only);
    }
    List<String> converted = new ArrayList<>();
    List<String> kept = new ArrayList<>();
    List<String> removed = new ArrayList<>();
    List<String> untouched = new ArrayList<>();
    Set<Id<Link>> convertedLinks = new LinkedHashSet<>();
    for (SignalSystem system : systems.values()) {
      for (Signal s : system.getSignals().values()) {
        // Signals without lanes are skipped before the filter, so passing such a signal in only
        // has no effect.
        if (s.getLaneIds().isEmpty() || wanted != null && !wanted.contains(s)) {
          continue;
        }
        String label = system.getId() + "/" + s.getId();
        if (s.hasTurningMoveRestrictions()) {
          // Existing turning-move restrictions win over the lanes.
          s.getLaneIds().clear();
          kept.add(label);
          continue;
        }
        if (lanes == null) {
          s.getLaneIds().clear();
          removed.add(label);
          continue;
        }
        // Lanes are looked up under the link the signal stands on, not under a target link.
        Map<String, List<Id<Link>>> ofLink = lanes.get(s.getLinkId());
        Set<Id<Link>> targets = new LinkedHashSet<>();
        // With no entry for the stand link the signal counts as incomplete and lands in untouched,
        // unless it has no lanes at all.
        boolean complete = ofLink != null;
        for (String lane : s.getLaneIds()) {
          List<Id<Link>> to = ofLink == null ? null : ofLink.get(lane);
          if (to == null || to.isEmpty()) {
            // A lane without targets would narrow the signal; it is kept as it is.
            complete = false;
            // Stops at the first lane without targets; targets collected so far are discarded and
            // the signal stays as it was.
            break;
          }
          targets.addAll(to);
        }
        if (!complete) {
          untouched.add(label);
          continue;
        }
        s.getLaneIds().clear();
        // The previous targets are replaced, not merged, by the union of the lane targets in lane
        // order without duplicates. Example: lanes 1 → [A, B], 2 → [B, C] give [A, B, C].
        s.getToLinkIds().clear();
        s.getToLinkIds().addAll(targets);
        s.setTurningMoveRestrictions(true);
        converted.add(label);
        convertedLinks.add(s.getLinkId());
      }
    }
    // Resolving runs only on links of converted signals and is skipped when lanes is null, since
    // then nothing was converted.
    List<String> resolved = resolveShared && lanes != null ? resolveSharedDirections(convertedLinks) : List.of();
    markChanged();
    // Contradictions are computed after resolving, so they reflect the final state.
    return new LaneReplacement(converted, kept, removed, untouched, resolved, SignalsValidator.contradictingSignals(this));
  }

  /**
   * For the signals with turning-move restrictions on the given links, a target shared by several signals stays only with the signal of the longest green time
   * and with signals showing the same green. A tie between different greens leaves the target alone, and no signal loses its last target.
   * 
   * @return labels "system/signal → targets (to system/signal)" of the removed targets.
   */
  public List<String> resolveSharedDirections(Collection<Id<Link>> links) {
    List<String> result = new ArrayList<>();
    // The LinkedHashSet drops duplicate links so each link is treated once, in first-seen order.
    for (Id<Link> link : new LinkedHashSet<>(links)) {
      List<Signal> signals = new ArrayList<>();
      Map<Signal, SignalSystem> systemOf = new IdentityHashMap<>();
      for (SignalSystem system : systems.values()) {
        for (Signal s : system.getSignals().values()) {
          // Signals that still carry lane ids are left out, so signals in untouched never give up
          // targets here.
          if (link.equals(s.getLinkId()) && s.getLaneIds().isEmpty() && s.hasTurningMoveRestrictions()) {
            signals.add(s);
            systemOf.put(s, system);
          }
        }
      }
      // Removed targets per signal and the signal that kept them, for the report.
      Map<Signal, List<Id<Link>>> given = new IdentityHashMap<>();
      Map<Signal, Signal> givenTo = new IdentityHashMap<>();
      // Targets are collected before any removal, so each shared target is checked even after
      // earlier targets were taken away.
      Set<Id<Link>> targets = new LinkedHashSet<>();
      for (Signal s : signals) {
        targets.addAll(s.getToLinkIds());
      }
      for (Id<Link> to : targets) {
        List<Signal> sharing = new ArrayList<>();
        for (Signal s : signals) {
          if (s.getToLinkIds().contains(to)) {
            sharing.add(s);
          }
        }
        if (sharing.size() < 2) {
          continue;
        }
        // The signal with the longest green time keeps the target.
        Signal winner = null;
        // Starts at -1 so the first sharing signal always becomes the winner; on equal green the
        // earlier signal in system order stays winner.
        int best = -1;
        for (Signal s : sharing) {
          int g = SignalsValidator.greenSeconds(this, systemOf.get(s), s);
          if (g > best) {
            best = g;
            winner = s;
          }
        }
        // When no sharing signal has a positive green time the target is left to all of them.
        if (best <= 0) {
          continue;
        }
        List<Signal> losers = new ArrayList<>();
        boolean clear = true;
        for (Signal s : sharing) {
          // Signals whose green matches the winner's keep the target alongside the winner.
          if (s == winner || SignalsValidator.sameGreen(this, systemOf.get(winner), winner, systemOf.get(s), s)) {
            continue;
          }
          int g = SignalsValidator.greenSeconds(this, systemOf.get(s), s);
          // Another signal with the same length but a different green means there is no clear
          // winner, so nobody loses this target.
          if (g == best) {
            // A tie between different greens is left unresolved.
            clear = false;
            break;
          }
          losers.add(s);
        }
        if (!clear) {
          continue;
        }
        for (Signal s : losers) {
          // A signal never loses its last target; it keeps the shared one even when it loses.
          if (s.getToLinkIds().size() <= 1) {
            continue;
          }
          s.getToLinkIds().remove(to);
          given.computeIfAbsent(s, k -> new ArrayList<>()).add(to);
          // A signal that loses several targets to different winners is reported with the last
          // winner only.
          givenTo.put(s, winner);
        }
      }
      // Reported in signal order per link, not in the order targets were removed.
      for (Signal s : signals) {
        List<Id<Link>> gone = given.get(s);
        if (gone != null) {
          Signal w = givenTo.get(s);
          result.add(systemOf.get(s).getId() + "/" + s.getId() + " → " + String.join(", ", gone.stream().map(Object::toString).toList()) + " (to "
              + systemOf.get(w).getId() + "/" + w.getId() + ")");
        }
      }
    }
    if (!result.isEmpty()) {
      markChanged();
    }
    return result;
  }

  /**
   * Computes the outcome of {@link #replaceLanes(Collection, Map, boolean)} on a copy, leaving this data unchanged.
   */
  public LaneReplacement previewReplaceLanes(Collection<Signal> only, Map<Id<Link>, Map<String, List<Id<Link>>>> lanes) {
    return previewReplaceLanes(only, lanes, false);
  }

  /**
   * As {@link #previewReplaceLanes(Collection, Map)}, optionally resolving targets shared by several signals.
   */
  public LaneReplacement previewReplaceLanes(Collection<Signal> only, Map<Id<Link>, Map<String, List<Id<Link>>>> lanes, boolean resolveShared) {
    // Works on a deep copy; the given signals are mapped to their copies by system id and signal
    // id, since identity does not carry over.
    SignalsData c = copy();
    List<Signal> inCopy = null;
    if (only != null) {
      inCopy = new ArrayList<>();
      for (Signal s : only) {
        SignalSystem system = systemOf(s);
        SignalSystem other = system == null ? null : c.getSystem(system.getId());
        Signal match = other == null ? null : other.getSignals().get(s.getId());
        // Signals not found in this data are dropped; if none are found the copy runs with an
        // empty filter and changes nothing, unlike a null filter.
        if (match != null) {
          inCopy.add(match);
        }
      }
    }
    return c.replaceLanes(inCopy, lanes, resolveShared);
  }

  /**
   * @return all signals standing on the link.
   */
  public List<Signal> signalsOnLink(Id<Link> linkId) {
    List<Signal> result = new ArrayList<>();
    for (SignalSystem system : systems.values()) {
      for (Signal s : system.getSignals().values()) {
        if (linkId.equals(s.getLinkId())) {
          result.add(s);
        }
      }
    }
    return result;
  }

  /** @return the number of signals in all systems. */
  public int signalCount() {
    int n = 0;
    for (SignalSystem s : systems.values()) {
      n += s.getSignals().size();
    }
    return n;
  }

  /**
   * Removes a signal from its system and its groups, together with its amber times. Groups left without signals are removed, and so is the system once it has no
   * signals left.
   */
  public void removeSignal(SignalSystem system, Signal signal) {
    // A null system or signal is ignored without error.
    if (system == null || signal == null) {
      return;
    }
    system.getSignals().remove(signal.getId());
    Map<Id<SignalGroup>, SignalGroup> g = groups.get(system.getId());
    if (g != null) {
      // Groups left without signals go along with their plan settings and intergreen times.
      List<Id<SignalGroup>> emptied = new ArrayList<>();
      for (SignalGroup group : g.values()) {
        group.getSignalIds().remove(signal.getId());
        if (group.getSignalIds().isEmpty()) {
          emptied.add(group.getId());
        }
      }
      for (Id<SignalGroup> id : emptied) {
        // Removal is deferred to after the loop so the group map is not changed while it is
        // iterated.
        removeGroup(system.getId(), id);
      }
    }
    // Amber times of the removed signal are dropped.
    if (amberTimes != null) {
      AmberTimes.SystemTimes st = amberTimes.getSystems().get(system.getId());
      if (st != null) {
        // An emptied SystemTimes entry is kept; it goes only with removeSystem.
        st.getSignalTimes().remove(signal.getId());
      }
    }
    if (system.getSignals().isEmpty()) {
      // With its last signal the system goes too, together with its groups, controller and all
      // times.
      removeSystem(system.getId());
    }
  }

  /**
   * Removes a group of a system together with its plan settings and intergreen times.
   */
  public void removeGroup(Id<SignalSystem> system, Id<SignalGroup> group) {
    Map<Id<SignalGroup>, SignalGroup> g = groups.get(system);
    if (g != null) {
      g.remove(group);
      if (g.isEmpty()) {
        // The system's empty group map is dropped so isEmpty can become true again.
        groups.remove(system);
      }
    }
    SignalController c = controllers.get(system);
    if (c != null) {
      for (SignalPlan plan : c.getPlans()) {
        // The controller and its plans stay even when the system's last group is gone.
        plan.getGroupSettings().remove(group);
      }
    }
    if (intergreenTimes != null) {
      Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>> bySystem = intergreenTimes.getSystems().get(system);
      if (bySystem != null) {
        bySystem.remove(group);
        // Intergreen times are keyed by ending group then beginning group, so the group is removed
        // on both levels and empty rows are pruned.
        for (Map<Id<SignalGroup>, Integer> beginning : bySystem.values()) {
          beginning.remove(group);
        }
        bySystem.values().removeIf(Map::isEmpty);
        if (bySystem.isEmpty()) {
          intergreenTimes.getSystems().remove(system);
        }
      }
    }
  }

  /** Removes a system including all data dependent on it: groups, controller, times. */
  public void removeSystem(Id<SignalSystem> system) {
    systems.remove(system);
    groups.remove(system);
    controllers.remove(system);
    if (amberTimes != null) {
      amberTimes.getSystems().remove(system);
    }
    if (intergreenTimes != null) {
      intergreenTimes.getSystems().remove(system);
    }
  }

  // ------------------------------------------------------------------
  // Renaming: ids are changed in all maps and cross references.
  // ------------------------------------------------------------------

  /** @return {@code false}, if {@code oldId} is unknown or {@code newId} is already taken by another system. */
  public boolean renameSystem(Id<SignalSystem> oldId, Id<SignalSystem> newId) {
    if (oldId.equals(newId)) {
      return true;
    }
    if (!systems.containsKey(oldId) || systems.containsKey(newId)) {
      return false;
    }
    // The system object's own id is set first so map key and object id stay equal.
    systems.get(oldId).setId(newId);
    renameKey(systems, oldId, newId);
    renameKey(groups, oldId, newId);
    renameKey(controllers, oldId, newId);
    if (amberTimes != null) {
      renameKey(amberTimes.getSystems(), oldId, newId);
    }
    if (intergreenTimes != null) {
      renameKey(intergreenTimes.getSystems(), oldId, newId);
    }
    markChanged();
    return true;
  }

  /** @return {@code false}, if the signal is not in this system or {@code newId} is already taken in it. */
  public boolean renameSignal(SignalSystem system, Signal signal, Id<Signal> newId) {
    Id<Signal> oldId = signal.getId();
    if (oldId.equals(newId)) {
      return true;
    }
    // Identity check on the stored signal, so a signal from a copy cannot rename one here.
    if (system.getSignals().get(oldId) != signal || system.getSignals().containsKey(newId)) {
      return false;
    }
    signal.setId(newId);
    renameKey(system.getSignals(), oldId, newId);
    Map<Id<SignalGroup>, SignalGroup> g = groups.get(system.getId());
    if (g != null) {
      for (SignalGroup group : g.values()) {
        List<Id<Signal>> ids = group.getSignalIds();
        for (int i = 0; i < ids.size(); i++) {
          if (ids.get(i).equals(oldId)) {
            // Every occurrence is renamed, including duplicates within a group.
            ids.set(i, newId);
          }
        }
      }
    }
    if (amberTimes != null) {
      AmberTimes.SystemTimes st = amberTimes.getSystems().get(system.getId());
      if (st != null) {
        renameKey(st.getSignalTimes(), oldId, newId);
      }
    }
    markChanged();
    return true;
  }

  /** @return {@code false}, if the group is unknown or {@code newId} is already taken in this system. */
  public boolean renameGroup(Id<SignalSystem> system, Id<SignalGroup> oldId, Id<SignalGroup> newId) {
    if (oldId.equals(newId)) {
      return true;
    }
    Map<Id<SignalGroup>, SignalGroup> g = groups.get(system);
    if (g == null || !g.containsKey(oldId) || g.containsKey(newId)) {
      return false;
    }
    g.get(oldId).setId(newId);
    renameKey(g, oldId, newId);
    SignalController c = controllers.get(system);
    if (c != null) {
      for (SignalPlan plan : c.getPlans()) {
        SignalGroupSettings s = plan.getGroupSettings().get(oldId);
        if (s != null) {
          // Settings carry their own group id, which must match the new map key.
          s.setSignalGroupId(newId);
          renameKey(plan.getGroupSettings(), oldId, newId);
        }
      }
    }
    if (intergreenTimes != null) {
      Map<Id<SignalGroup>, Map<Id<SignalGroup>, Integer>> bySystem = intergreenTimes.getSystems().get(system);
      if (bySystem != null) {
        renameKey(bySystem, oldId, newId);
        for (Map<Id<SignalGroup>, Integer> beginning : bySystem.values()) {
          renameKey(beginning, oldId, newId);
        }
      }
    }
    markChanged();
    return true;
  }

  /** Renames a key in the map and keeps the order of the entries. */
  static <K, V> void renameKey(Map<K, V> map, K oldKey, K newKey) {
    // An absent key leaves the map untouched, including its order.
    if (!map.containsKey(oldKey)) {
      return;
    }
    // Rebuilding is needed because a LinkedHashMap cannot change a key in place; remove and put
    // would move the entry to the end. The map must support clear and put.
    Map<K, V> copy = new LinkedHashMap<>(map);
    map.clear();
    for (Map.Entry<K, V> e : copy.entrySet()) {
      // If newKey already exists after oldKey, the later entry overwrites the renamed one; the
      // rename methods check for a free newKey beforehand.
      map.put(e.getKey().equals(oldKey) ? newKey : e.getKey(), e.getValue());
    }
  }

  // ---------------------------------------------------------------------
  // Copying
  // ---------------------------------------------------------------------

  /** @return a deep copy of the entire signals data. */
  public SignalsData copy() {
    SignalsData c = new SignalsData();
    c.copyFrom(this);
    return c;
  }

  /** Replaces the content with a deep copy of {@code other}. */
  public void copyFrom(SignalsData other) {
    // Clears first, so copying from this same object would wipe it before reading.
    systems.clear();
    groups.clear();
    controllers.clear();
    for (SignalSystem s : other.systems.values()) {
      systems.put(s.getId(), s.copy());
    }
    other.groups.forEach((sys, g) -> {
      Map<Id<SignalGroup>, SignalGroup> gc = new LinkedHashMap<>();
      g.forEach((id, group) -> gc.put(id, group.copy()));
      groups.put(sys, gc);
    });
    other.controllers.forEach((sys, c) -> controllers.put(sys, c.copy()));
    amberTimes = other.amberTimes == null ? null : other.amberTimes.copy();
    intergreenTimes = other.intergreenTimes == null ? null : other.intergreenTimes.copy();
    // The version is not copied; it only rises, so views of this object notice the replaced
    // content.
    markChanged();
  }

  /** Removes all signal data. */
  public void clear() {
    systems.clear();
    groups.clear();
    controllers.clear();
    amberTimes = null;
    intergreenTimes = null;
    markChanged();
  }
}
