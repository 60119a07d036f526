package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A reusable form that lets the user choose which layers an analysis or
 * export tool runs on.
 * 
 * The panel shows only the pickers for the given parts. Pickers whose list
 * offers at most one layer are locked, so a single-data project still works
 * without a choice. The transit, events, population and facilities lists are
 * filtered by the chosen network layer. The chooser never runs a tool itself:
 * it only notifies its owner through an on-change callback.
 */
public class AnalysisScopePanel extends JPanel
{
  private static final long serialVersionUID = 1L;

  /** The data kinds a panel can choose between. */
  public enum Part
  {
    NETWORK, TRANSIT, EVENTS, POPULATION, FACILITIES, TRIPS, LEGS
  }

  private final QuavaRioPanel panel;
  private final EnumSet<Part> parts;
  private final Runnable onChange;

  private final JComboBox<NetworkLayer> networkBox = new JComboBox<>();
  private final JComboBox<TransitManager> transitBox = new JComboBox<>();
  private final JComboBox<EventsProcessing> eventsBox = new JComboBox<>();
  private final JComboBox<PopulationManager> populationBox = new JComboBox<>();
  private final JComboBox<FacilitiesManager> facilitiesBox = new JComboBox<>();
  private final JComboBox<TripsLayerManager> tripsBox = new JComboBox<>();
  private final JComboBox<LegsLayerManager> legsBox = new JComboBox<>();

  /** Set while the lists are rebuilt so a list's own callback does not re-enter. */
  private boolean refilling = false;

  /**
   * @param panel   the tab host whose layer managers are listed
   * @param parts   which pickers to show
   * @param onChange called whenever a selection changes (may be null)
   */
  public AnalysisScopePanel(final QuavaRioPanel panel, final EnumSet<Part> parts, final Runnable onChange)
  {
    super(new GridBagLayout());
    this.panel = panel;
    this.parts = parts;
    this.onChange = onChange;
    setBorder(BorderFactory.createTitledBorder("Run on"));

    final GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(2, 4, 2, 4);
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    int row = 0;
    if (parts.contains(Part.NETWORK)) { row = addRow(c, row, "Network:", networkBox); }
    if (parts.contains(Part.TRANSIT)) { row = addRow(c, row, "Transit schedule:", transitBox); }
    if (parts.contains(Part.EVENTS)) { row = addRow(c, row, "Events:", eventsBox); }
    if (parts.contains(Part.POPULATION)) { row = addRow(c, row, "Population:", populationBox); }
    if (parts.contains(Part.FACILITIES)) { row = addRow(c, row, "Facilities:", facilitiesBox); }
    if (parts.contains(Part.TRIPS)) { row = addRow(c, row, "Trips (CSV):", tripsBox); }
    if (parts.contains(Part.LEGS)) { row = addRow(c, row, "Legs (CSV):", legsBox); }

    // The dependent lists are rebuilt before the owner is notified, so the callback sees transit,
    // events, population and facilities lists that match the new network.
    networkBox.addActionListener(e -> {
      if (refilling) { return; }
      refillDependentBoxes();
      fireChanged();
    });
    transitBox.addActionListener(e -> { if (!refilling) { fireChanged(); } });
    eventsBox.addActionListener(e -> { if (!refilling) { fireChanged(); } });
    // A new population changes which facilities sets are offered, so that list is rebuilt before
    // notifying.
    populationBox.addActionListener(e -> {
      if (refilling) { return; }
      refillFacilitiesBox();
      fireChanged();
    });
    facilitiesBox.addActionListener(e -> { if (!refilling) { fireChanged(); } });
    tripsBox.addActionListener(e -> { if (!refilling) { fireChanged(); } });
    legsBox.addActionListener(e -> { if (!refilling) { fireChanged(); } });

    // Repopulate whenever the panel becomes (re)visible so layers added or loaded
    // elsewhere show up.
    addHierarchyListener(e -> {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) { refresh(); }
    });
    // The listeners are already registered here, so this first fill must run with refilling set,
    // or construction would call onChange.
    refresh();
  }

  private int addRow(final GridBagConstraints c, final int row, final String label, final JComboBox<?> box)
  {
    // The constraints object is shared between rows, so every field that differs between label and
    // box is set again on each call.
    c.gridx = 0; c.gridy = row; c.weightx = 0;
    add(new JLabel(label), c);
    c.gridx = 1; c.weightx = 1;
    add(box, c);
    return row + 1;
  }

  // --------------------------------------------------------------------------
  //  Refilling
  // --------------------------------------------------------------------------

  /**
   * Rebuilds every list from the tab's current layers, keeping the user's
   * previous choice whenever that layer is still present. Called on panel show.
   */
  public final void refresh()
  {
    // Swapping a model or selection fires the boxes' action listeners; this flag keeps them from
    // refilling again or notifying the owner mid-rebuild.
    refilling = true;
    try
    {
      // Read before networkBox gets its new model, so the previous choice can be restored if that
      // layer still exists.
      final NetworkLayer network = getNetworkLayer();
      final List<NetworkLayer> networks = new ArrayList<>();
      for (final NetworkLayer candidate : panel.getNetworkLayerObjects())
      {
        if (candidate.hasData()) { networks.add(candidate); }
      }
      // Only layers with data are offered; if the previous choice is gone, the tab's edit network
      // layer is preferred, and fill falls back to the first entry when that is absent too.
      fill(networkBox, networks, networks.contains(network) ? network : panel.getEditNetworkLayer());

      final List<TripsLayerManager> tripsLayers = new ArrayList<>();
      for (final TripsLayerManager candidate : panel.getTripsLayers())
      {
        if (candidate.hasData()) { tripsLayers.add(candidate); }
      }
      // getTripsLayer still reads the old model here, because fill has not run yet for this box.
      fill(tripsBox, tripsLayers, tripsLayers.contains(getTripsLayer()) ? getTripsLayer() : panel.getTripsLayerManager());

      final List<LegsLayerManager> legsLayers = new ArrayList<>();
      for (final LegsLayerManager candidate : panel.getLegsLayers())
      {
        if (candidate.hasData()) { legsLayers.add(candidate); }
      }
      fill(legsBox, legsLayers, legsLayers.contains(getLegsLayer()) ? getLegsLayer() : panel.getLegsLayerManager());

      refillDependentBoxes();
    }
    finally
    {
      refilling = false;
    }
  }

  /** Rebuilds the lists that depend on the network layer (and the pairing below). */
  private void refillDependentBoxes()
  {
    // Saved and restored rather than cleared, because refresh calls this while already refilling
    // and must stay guarded until it finishes.
    final boolean wasRefilling = refilling;
    refilling = true;
    try
    {
      final NetworkLayer network = getNetworkLayer();

      final List<TransitManager> transitLayers = new ArrayList<>();
      for (final TransitManager candidate : panel.getTransitLayers())
      {
        // Layers without data, or bound to a different network, are dropped from the list.
        if (!candidate.hasData() || !belongsTo(candidate.getNetworkLayerId(), network)) { continue; }
        transitLayers.add(candidate);
      }
      final TransitManager preferredTransit = getTransitLayer();
      fill(transitBox, transitLayers, transitLayers.contains(preferredTransit) ? preferredTransit : panel.getEditTransitLayer());

      final List<EventsProcessing> eventsLayers = new ArrayList<>();
      for (final EventsProcessing candidate : panel.getEventsLayers())
      {
        if (!candidate.hasData() || !belongsTo(candidate.getNetworkLayerId(), network)) { continue; }
        eventsLayers.add(candidate);
      }
      final EventsProcessing preferredEvents = getEventsLayer();
      fill(eventsBox, eventsLayers, eventsLayers.contains(preferredEvents) ? preferredEvents : panel.getEditEventsLayer());

      final List<PopulationManager> populationLayers = new ArrayList<>();
      for (final PopulationManager candidate : panel.getPopulationLayers())
      {
        if (!candidate.hasData() || !belongsTo(candidate.getNetworkLayerId(), network)) { continue; }
        populationLayers.add(candidate);
      }
      final PopulationManager preferredPopulation = getPopulationLayer();
      fill(populationBox, populationLayers, populationLayers.contains(preferredPopulation) ? preferredPopulation : panel.getEditPopulationLayer());

      final List<FacilitiesManager> facilitiesLayers = new ArrayList<>();
      for (final FacilitiesManager candidate : panel.getFacilitiesLayers())
      {
        if (!candidate.isFacilitiesLoaded() || !belongsTo(candidate.getNetworkLayerId(), network)) { continue; }
        facilitiesLayers.add(candidate);
      }
      final FacilitiesManager preferredFacilities = getFacilitiesLayer();
      fill(facilitiesBox, facilitiesLayers, facilitiesLayers.contains(preferredFacilities) ? preferredFacilities : panel.getEditFacilitiesLayer());

      // Runs last so that, when both pickers are shown, the population pairing overrides the
      // network-filtered facilities list built above.
      refillFacilitiesBox();
    }
    finally
    {
      refilling = wasRefilling;
    }
  }

  /**
   * Keeps the facilities list paired to the chosen population layer: it offers the
   * facilities sets the tab lists for that population, with the population's own
   * set preferred (falling back to this box's current pick when the population has
   * none). Only done when both parts are chosen, so a population-only or
   * facilities-only panel leaves the box untouched.
   */
  private void refillFacilitiesBox()
  {
    if (!(parts.contains(Part.FACILITIES) && parts.contains(Part.POPULATION)))
    {
      return;
    }
    final boolean wasRefilling = refilling;
    refilling = true;
    try
    {
      final PopulationManager population = getPopulationLayer();
      // With no population chosen, the network-filtered facilities list built by
      // refillDependentBoxes stays in place.
      if (population == null)
      {
        return;
      }
      final List<FacilitiesManager> candidates = panel.facilitiesLayersFor(population);
      FacilitiesManager preferred = panel.facilitiesLayerFor(population);
      if (preferred == null)
      {
        final FacilitiesManager current = getFacilitiesLayer();
        // If neither the population's own set nor the current pick is a candidate, preferred stays
        // null and fill selects the first entry.
        preferred = candidates.contains(current) ? current : null;
      }
      fill(facilitiesBox, candidates, preferred);
    }
    finally
    {
      refilling = wasRefilling;
    }
  }

  /**
   * True when a layer bound to {@code boundId} can serve {@code network}. Unbound
   * layers and layers bound to the main network id fit any network.
   */
  private boolean belongsTo(final String boundId, final NetworkLayer network)
  {
    // Without a network picker there is nothing to filter by, so every layer fits.
    if (!parts.contains(Part.NETWORK))
    {
      return true;
    }
    if (network == null)
    {
      return true;
    }
    if (boundId == null || "network-main".equals(boundId))
    {
      return true;
    }
    // A bound id that differs from the chosen layer's id excludes the layer.
    return boundId.equals(network.getLayerId());
  }

  /** Fills a combo box, keeping the preferred item selected when it is present. */
  private static <T> void fill(final JComboBox<T> box, final List<T> candidates, final T preferred)
  {
    final DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>();
    for (final T candidate : candidates)
    {
      model.addElement(candidate);
    }
    // A fresh model replaces the old one, so stale entries never survive a refill.
    box.setModel(model);
    if (candidates.contains(preferred))
    {
      box.setSelectedItem(preferred);
    }
    else if (!candidates.isEmpty())
    {
      box.setSelectedIndex(0);
    }
    // Only offer the combo while a real choice exists; a single candidate stays locked.
    box.setEnabled(candidates.size() > 1);
  }

  private void fireChanged()
  {
    if (onChange != null)
    {
      onChange.run();
    }
  }

  // --------------------------------------------------------------------------
  //  Selection
  // --------------------------------------------------------------------------

  /** The network layer to run on, falling back to the tab's edit network layer. */
  public NetworkLayer getNetworkLayer()
  {
    // A hidden box is still filled by refresh, so its selection is ignored here in favour of the
    // tab's edit layer.
    if (!parts.contains(Part.NETWORK))
    {
      return panel.getEditNetworkLayer();
    }
    final NetworkLayer chosen = (NetworkLayer) networkBox.getSelectedItem();
    return chosen != null ? chosen : panel.getEditNetworkLayer();
  }

  /** The network to run on. */
  public Network getNetwork()
  {
    final NetworkLayer layer = getNetworkLayer();
    // Falls back to the tab's own network when no network layer exists at all.
    return layer != null ? layer.getNetwork() : panel.getNetwork();
  }

  /** The transit schedule to run on; without a transit picker, the one belonging to the events layer. */
  public TransitManager getTransitLayer()
  {
    // Without a transit picker, the schedule follows the chosen events layer, which may itself be
    // the tab's edit events layer.
    if (!parts.contains(Part.TRANSIT))
    {
      return panel.transitLayerFor(getEventsLayer());
    }
    return (TransitManager) transitBox.getSelectedItem();
  }

  /** The events layer to run on; without an events picker, the tab's edit events layer. */
  public EventsProcessing getEventsLayer()
  {
    if (!parts.contains(Part.EVENTS))
    {
      return panel.getEditEventsLayer();
    }
    return (EventsProcessing) eventsBox.getSelectedItem();
  }

  /** The population layer to run on; without a population picker, the tab's edit population layer. */
  public PopulationManager getPopulationLayer()
  {
    if (!parts.contains(Part.POPULATION))
    {
      return panel.getEditPopulationLayer();
    }
    return (PopulationManager) populationBox.getSelectedItem();
  }

  /** The population to run on. */
  public Population getPopulation()
  {
    final PopulationManager layer = getPopulationLayer();
    return layer != null ? layer.getPopulation() : null;
  }

  /** The facilities layer to run on; without a facilities picker, the tab's edit facilities layer. */
  public FacilitiesManager getFacilitiesLayer()
  {
    if (!parts.contains(Part.FACILITIES))
    {
      return panel.getEditFacilitiesLayer();
    }
    return (FacilitiesManager) facilitiesBox.getSelectedItem();
  }

  /** The facilities to run on. */
  public Facilities getFacilities()
  {
    final FacilitiesManager layer = getFacilitiesLayer();
    return layer != null ? layer.getFacilities() : null;
  }

  /** The trips layer to run on, falling back to the tab's trips layer manager. */
  public TripsLayerManager getTripsLayer()
  {
    if (!parts.contains(Part.TRIPS))
    {
      return panel.getTripsLayerManager();
    }
    final TripsLayerManager chosen = (TripsLayerManager) tripsBox.getSelectedItem();
    return chosen != null ? chosen : panel.getTripsLayerManager();
  }

  /** The legs layer to run on, falling back to the tab's legs layer manager. */
  public LegsLayerManager getLegsLayer()
  {
    if (!parts.contains(Part.LEGS))
    {
      return panel.getLegsLayerManager();
    }
    final LegsLayerManager chosen = (LegsLayerManager) legsBox.getSelectedItem();
    return chosen != null ? chosen : panel.getLegsLayerManager();
  }

  /** Whether any visible picker actually offers a choice. */
  public boolean hasAnyChoice()
  {
    // Only boxes added by addRow are children, so hidden pickers never count even though fill may
    // enable them.
    for (final Component child : getComponents())
    {
      if (child instanceof JComboBox && ((JComboBox<?>) child).isEnabled())
      {
        return true;
      }
    }
    return false;
  }
}
