/*
 * Opens the table view for a single map layer and builds the per-layer button that triggers it.
 * openTableForLayer reads the panel's shared SelectionModel, which holds selected objects from
 * every layer at once. It keeps only the objects owned by the requested layer, hands them to the
 * matching editor dialog, and then points that dialog at the layer. Ownership is checked by object
 * identity against the layer's own maps or the panel's owner lookups, so equal-looking objects
 * from sibling layers are left out. After each show…EditorDialog call the code immediately uses
 * the matching dialog field, so that call must leave the field non-null.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.counts.EditorDialogCounts;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.drt.EditorDialogDrtStops;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.signals.EditorDialogSignals;
import de.quavario.studio.transit.EditorDialogTransit;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogLegs;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPolygons;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogTrips;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.EditorDialogXyTime;
import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Main GUI application window for QuavaRio.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
  
  /**
   * The dialog fields start null. openTableForLayer calls showLayer on a field straight after the
   * corresponding show… method, so it relies on that method having created or assigned the dialog
   * first.
   */
  private EditorDialogNetwork networkDialog = null;
  private EditorDialogPopulation populationDialog = null;
  private EditorDialogFacilities facilitiesDialog = null;
  private EditorDialogTransit transitDialog = null;
  private EditorDialogCounts countsDialog = null;
  private EditorDialogDrtArea drtAreaDialog = null;
  private EditorDialogDrtStops drtStopsDialog = null;
  private EditorDialogXyTime xyTimeDialog = null;
  private EditorDialogPolygons polygonsDialog = null;
  /**
   * Supplies the selection model and all id-to-layer and object-to-layer lookups. Both methods use
   * it without a null check, so it must be set before either runs.
   */
  private QuavaRioPanel networkPanel;
  private EditorDialogTrips tripsDialog = null;
  private EditorDialogLegs legsDialog = null;

  // =====================================================================
  //  Table-View integration
  // =====================================================================

  /**
   * Opens the table view of one specific layer, scoped to the current
   * selection of that layer.
   *
   * <p>Each eligible layer type is dispatched to its dedicated editor dialog
   * (network, population, facilities, transit, DRT, counts, polygons, …).</p>
   *
   * @return {@code false} if the layer has no table or no data, or its type
   *         never produces a table; {@code true} otherwise
   */
  boolean openTableForLayer(Layer.LayerKey key) {
    // Both checks run before networkPanel is touched, so an unsupported or empty layer returns
    // false with no side effects and no dialog.
    if (!hasTable(key.type()) || !tableLayerHasData(key)) {
      return false;
    }
    // One selection model is shared by all layers, so every case below filters it down to the
    // objects of the layer named by key.
    SelectionModel sm = networkPanel.getSelectionModel();
    // subId tells apart several layers of the same type, for example two network layers, and is
    // the key for every get…LayerById lookup below.
    String id = key.subId();
    switch (key.type()) {
      // ----- Spatial backdrops: no rows to filter -----
      case BACKGROUND_COLOR:
      case OSM_BACKGROUND:
      // ----- Simulation-driven state: no table -----
      case VEHICLES:
      case ACTIVITIES:
      case PERSONS:
      case TRAIN_STATES:
        // These types return false even if they pass the guard above, and no dialog is opened for
        // them.
        return false;
      // ----- Network (nodes + links): dedicated network dialog -----
      case NODES:
      case LINKS: {
        NetworkLayer nl = networkPanel.getNetworkLayerById(id);
        Network net = nl.getNetwork();
        List<Node> selectedNodes = new ArrayList<>();
        for (Node n : sm.getSelectedNodes()) {
          // The node is fetched by id from this layer's network and compared with == so that a
          // node with the same id in another network layer is excluded. For example, if two
          // networks each have node "1", only the instance stored in net passes.
          if (net.getNodes().get(n.getId()) == n) selectedNodes.add(n);
        }
        List<Link> selectedLinks = new ArrayList<>();
        for (Link l : sm.getSelectedLinks()) {
          if (net.getLinks().get(l.getId()) == l) selectedLinks.add(l);
        }
        // This must run before networkDialog.showLayer, because it is what makes networkDialog
        // usable.
        showNetworkEditorDialog(selectedNodes, selectedLinks);
        // whether the dialog opens on its nodes table rather than its links table
        boolean tabInitially0 = (key.type() == Layer.LayerType.NODES) ? (selectedLinks.isEmpty() || !selectedNodes.isEmpty())
            : (selectedLinks.isEmpty() && !selectedNodes.isEmpty());
        // The tab choice follows the selection. A NODES key opens the nodes tab unless links are
        // selected and no nodes are, so selecting only links gives false. A LINKS key opens the
        // nodes tab only when no links and at least one node are selected.
        networkDialog.showLayer(nl, tabInitially0);
        break;
      }
      // ----- Signals (per network layer) -----
      case SIGNALS: {
        NetworkLayer nl = networkPanel.getNetworkLayerById(id);
        List<Signal> sigs = new ArrayList<>();
        for (Signal s : sm.getSelectedSignals()) {
          // Signals carry no network reference here, so the panel's reverse lookup decides which
          // network layer owns each one, and == compares against this layer.
          if (networkPanel.networkLayerOfSignal(s) == nl) sigs.add(s);
        }
        List<SignalSystem> syss = new ArrayList<>();
        for (SignalSystem s : sm.getSelectedSignalSystems()) {
          if (networkPanel.networkLayerOfSignalSystem(s) == nl) syss.add(s);
        }
        EditorDialogSignals dialog = showSignalsEditor(sigs, syss);
        // Unlike the other dialogs, the signals dialog is returned by the call and can be null, in
        // which case no layer is shown.
        if (dialog != null) dialog.showLayer(nl);
        break;
      }
      // ----- Events-layer signals (run viewer) -----
      case SIGNALS_FROM_EVENTS: {
        EventsProcessing ep = networkPanel.getEventsLayerById(id);
        // The signal selection belongs to a single events run. If it came from a different run
        // than this layer, the viewer gets empty lists instead of signals from another run.
        boolean isOwn = sm.getSignalSelectionRun() == ep;
        showSignalRunViewer(ep,
            isOwn ? sm.getSelectedSignals() : List.of(),
            isOwn ? sm.getSelectedSignalSystems() : List.of());
        break;
      }
      // ----- Transit: STOPS and TRANSIT_LINES open the same transit dialog -----
      case STOPS:
      // Stops and lines share one TransitManager, so both keys collect both kinds of selection and
      // open the same dialog.
      case TRANSIT_LINES: {
        TransitManager tl = networkPanel.getTransitLayerById(id);
        List<PtStopFacility> stops = new ArrayList<>();
        for (PtStopFacility s : sm.getSelectedStopFacilities()) {
          if (networkPanel.getTransitLayerForStop(s) == tl) stops.add(s);
        }
        List<PtLine> lines = new ArrayList<>();
        for (PtLine l : sm.getSelectedTransitLines()) {
          if (networkPanel.getTransitLayerForLine(l) == tl) lines.add(l);
        }
        showTransitEditorDialog(stops, lines, tl);
        transitDialog.showLayer(tl);
        break;
      }
      // ----- DRT stops (per DRT stops layer) -----
      case DRT_STOPS: {
        DrtStopsManager dsm = networkPanel.getDrtStopsLayerById(id);
        List<PtStopFacility> stops = new ArrayList<>();
        for (PtStopFacility s : sm.getSelectedDrtStops()) {
          if (networkPanel.getDrtStopsLayerFor(s) == dsm) stops.add(s);
        }
        showDrtStopsEditorDialog(stops);
        drtStopsDialog.showLayer(dsm);
        break;
      }
      // ----- Population (per plans layer) -----
      case ACTIVITIES_FROM_PLANS:
      case LEGS_FROM_PLANS: {
        PopulationManager pop = networkPanel.getPopulationLayerById(id);
        Set<PersonRef> pRefs = new HashSet<>();
        for (PersonRef pr : sm.getSelectedPersonsFromPopulation()) {
          // Persons and plan elements are matched by comparing the layer id string with equals,
          // not by instance identity. Selected activities and legs are merged into one element
          // list.
          if (pop.getLayerId().equals(pr.layerId())) pRefs.add(pr);
        }
        List<PlanElementId> elems = new ArrayList<>();
        for (PlanElementId e : sm.getSelectedPlanActivities()) {
          if (pop.getLayerId().equals(e.layerId())) elems.add(e);
        }
        for (PlanElementId e : sm.getSelectedPlanLegs()) {
          if (pop.getLayerId().equals(e.layerId())) elems.add(e);
        }
        showPopulationEditorDialog(pRefs, elems, pop);
        populationDialog.showLayer(pop);
        break;
      }
      // ----- Facilities (per facilities layer) -----
      case FACILITIES: {
        FacilitiesManager fl = networkPanel.getFacilitiesLayerById(id);
        List<Facility> facs = new ArrayList<>();
        for (Facility f : sm.getSelectedFacilities()) {
          if (networkPanel.getFacilitiesLayerFor(f) == fl) facs.add(f);
        }
        showFacilitiesEditorDialog(facs);
        facilitiesDialog.showLayer(fl);
        break;
      }
      // ----- Flow-comparison layers (zones + flows) -----
      case FLOW_DIFF_ZONES:
      case FLOW_DIFF_FLOWS:
        // No selection is forwarded here; the dialog receives the whole flow-comparison layer.
        showFlowComparisonTableDialog(networkPanel.getFlowComparisonLayerById(id));
        break;
      // ----- Trip zones / flows / trips (all bound to one TripsLayerManager) -----
      case TRIP_ZONES:
      case TRIP_FLOWS:
      case TRIPS: {
        TripsLayerManager tl = networkPanel.getTripsLayerById(id);
        List<TripsLayerManager.SimpleTrip> trips = new ArrayList<>();
        for (TripsLayerManager.SimpleTrip t : sm.getSelectedTrips()) {
          if (networkPanel.getTripsLayerFor(t) == tl) trips.add(t);
        }
        List<TripsLayerManager.TripZone> zones = new ArrayList<>();
        for (TripsLayerManager.TripZone z : sm.getSelectedTripZones()) {
          if (networkPanel.getTripsLayerFor(z) == tl) zones.add(z);
        }
        List<TripsLayerManager.TripFlow> flows = new ArrayList<>();
        for (TripsLayerManager.TripFlow f : sm.getSelectedTripFlows()) {
          if (networkPanel.getTripsLayerFor(f) == tl) flows.add(f);
        }
        showTripsEditorDialog(trips);
        tripsDialog.showLayer(tl);
        // Trips always go in through showTripsEditorDialog. Zone and flow selections are forwarded
        // only when at least one exists, so setSelectedTrips is skipped when both lists are empty.
        if (!zones.isEmpty() || !flows.isEmpty()) {
          tripsDialog.setSelectedTrips(zones, flows);
        }
        break;
      }
      // ----- Leg zones / flows / legs (all bound to one LegsLayerManager) -----
      case LEG_ZONES:
      case LEG_FLOWS:
      case LEGS: {
        LegsLayerManager ll = networkPanel.getLegsLayerById(id);
        List<LegsLayerManager.SimpleLeg> legs = new ArrayList<>();
        for (LegsLayerManager.SimpleLeg l : sm.getSelectedLegs()) {
          if (networkPanel.getLegsLayerFor(l) == ll) legs.add(l);
        }
        List<LegsLayerManager.LegZone> zones = new ArrayList<>();
        for (LegsLayerManager.LegZone z : sm.getSelectedLegZones()) {
          if (networkPanel.getLegsLayerFor(z) == ll) zones.add(z);
        }
        List<LegsLayerManager.LegFlow> flows = new ArrayList<>();
        for (LegsLayerManager.LegFlow f : sm.getSelectedLegFlows()) {
          if (networkPanel.getLegsLayerFor(f) == ll) flows.add(f);
        }
        showLegsEditorDialog(legs);
        legsDialog.showLayer(ll);
        // This mirrors the trips case: legs go in through showLegsEditorDialog, and
        // setSelectedLegs runs only when leg zones or flows are selected.
        if (!zones.isEmpty() || !flows.isEmpty()) {
          legsDialog.setSelectedLegs(zones, flows);
        }
        break;
      }
      // ----- DRT zones / flows / legs: all three open the same DRT editor -----
      case DRT_LEG_ZONES:
      case DRT_LEG_FLOWS:
      case DRT_LEGS: {
        // Only the layer id is passed on; no selection is filtered or forwarded for the DRT leg
        // types.
        showDrtEditorDialog(id);
        break;
      }
      // ----- COUNTS (per counts layer) -----
      case COUNTS: {
        CountsManager cl = networkPanel.getCountsLayerById(id);
        List<CountStation> counts = new ArrayList<>();
        for (CountStation c : sm.getSelectedCounts()) {
          if (networkPanel.getCountsLayerFor(c) == cl) counts.add(c);
        }
        showCountsEditorDialog(counts);
        countsDialog.showLayer(cl);
        break;
      }
      // ----- XY-time data: show rows of THIS XyTimeManager -----
      case XY_TIME_DATA: {
        XyTimeManager xm = networkPanel.getXyTimeLayerById(id);
        List<XyTimePoint> selectedPoints = new ArrayList<>();
        for (XyTimePoint pt : sm.getSelectedXyTimePoints()) {
          if (networkPanel.getXyTimeLayerFor(pt) == xm) selectedPoints.add(pt);
        }
        showXyTimeEditorDialog(selectedPoints);
        xyTimeDialog.showLayer(xm);
        break;
      }
      // ----- Polygons: only the selected features of THIS layer are passed on -----
      case POLYGONS: {
        PolygonLayerManager.PolygonLayer pm = networkPanel.getPolygonLayerById(id);
        Set<PolygonLayerManager.PolygonFeature> own = Collections.newSetFromMap(
            new IdentityHashMap<>());
        // An identity-based set of this layer's features lets each selected polygon be checked by
        // reference in constant time, instead of with equals or by scanning the feature list.
        own.addAll(pm.features);
        List<PolygonLayerManager.PolygonFeature> selPolys = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature f : sm.getSelectedPolygons()) {
          if (own.contains(f)) selPolys.add(f);
        }
        // The dialog takes a layer-to-features map; here it has exactly one entry, for this layer.
        showPolygonsEditorDialog(Map.of(pm, selPolys));
        polygonsDialog.showLayer(pm);
        break;
      }
      // ----- Network comparison: selected links of the comparison network -----
      case NETWORK_COMPARISON: {
        // Selected links are kept only if they are the same instances as those in the comparison
        // network, so links of the main network that share an id are left out.
        Network compared = networkPanel.getNetworkComparisonManager().getComparisonNetwork();
        List<Link> selLinks = new ArrayList<>();
        for (Link l : sm.getSelectedLinks()) if (compared.getLinks().get(l.getId()) == l) selLinks.add(l);
        showNetworkComparisonTableDialog(selLinks);
        break;
      }
      // ----- Transit comparison: selected stop / route differences -----
      case TRANSIT_STOP_COMPARISON:
        // Stop and route differences are copied without any per-layer filtering, because the shown
        // code has no owner lookup for them.
        showTransitComparisonTableDialog(new ArrayList<>(sm.getSelectedTransitStopDiffs()));
        break;
      case TRANSIT_ROUTE_COMPARISON:
        showTransitComparisonTableDialog(new ArrayList<>(sm.getSelectedTransitRouteDiffs()));
        break;
      // ----- Annotations -----
      case ANNOTATIONS:
        // Annotations are also passed unfiltered, as a copied list of everything selected.
        showAnnotationsEditorDialog(new ArrayList<>(sm.getSelectedAnnotations()));
        break;
      // ----- DRT Area (per DrtAreaManager) -----
      case DRT_AREA: {
        DrtAreaManager dm = networkPanel.getDrtAreaLayerById(id);
        Set<DrtAreaManager.DrtPolygon> selPolys = new HashSet<>();
        // The selected DRT areas are collected into a HashSet, unlike the List used by the other
        // cases, and filtered by the panel's owner lookup.
        for (DrtAreaManager.DrtPolygon p : sm.getSelectedDrtAreas()) {
          if (networkPanel.getDrtAreaLayerFor(p) == dm) selPolys.add(p);
        }
        showDrtAreaEditorDialog(selPolys);
        drtAreaDialog.showLayer(dm);
        break;
      }
      // Any other type that passes the guard falls through here and still returns true without
      // opening a dialog.
      default:
        break;
    }
    // True means a dialog was requested, except for the types that already returned false above.
    return true;
  }

  /**
   * Creates a per-layer button that opens the layer's data in the table
   * view. The button is disabled with a hint when the layer is empty.
   */
  private JButton createLayerTableButton(Layer.LayerKey key) {
    // The label doubles as the enabled tooltip text; 15 is passed as the icon size argument.
    JButton btn = new ButtonUtils().createActionButtonWithIcon(
        "Show this layer in Table View", "table_view.svg", 15);
    // Zero insets keep the icon-only button compact inside the layer row.
    btn.setMargin(new Insets(0, 0, 0, 0));
    // The enabled state and tooltip are worked out once, at creation. Nothing in this method
    // updates them if the layer's data changes later.
    boolean enabled = tableLayerHasData(key);
    btn.setEnabled(enabled);
    btn.setToolTipText(enabled
        ? "Show this layer in Table View"
        : "Show this layer in Table View (the layer is empty)");
    // Tags the button with its layer key under this client property name, so the button can be
    // matched back to its layer.
    btn.putClientProperty("quavario.layerTableButton", key);
    // The boolean result of openTableForLayer is ignored; a disabled button cannot fire this
    // listener anyway.
    btn.addActionListener(e -> openTableForLayer(key));
    // Any os.name that contains "mac" after lowercasing gets the square button style.
    if (System.getProperty("os.name").toLowerCase().contains("mac")) {
      // Square button style on macOS for the icon-only button.
      btn.putClientProperty("JButton.buttonType", "square");
    }
    return btn;
  }

}
