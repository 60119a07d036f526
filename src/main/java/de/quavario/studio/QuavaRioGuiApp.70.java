/*
 * Main application window that creates, reuses and raises the editor and analysis dialogs opened
 * for objects picked on the map panel. Most show methods follow one pattern: under a lock on the
 * window, build the dialog when it is missing or already disposed, then make it visible, bring it
 * to the front, focus it, and pass on any non-empty selection. Transit demand dialogs are the
 * exception: several may be open at once, kept in a list ordered by most recent activation, each
 * given the lowest free window number and cascaded. The link analysis table is rebuilt whenever
 * the set of runs with analyzed link volumes has changed. Helper methods work out which network or
 * schedule a selection belongs to, and from that whether the demand analysis entries apply.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.annotations.EditorDialogAnnotations;
import de.quavario.studio.counts.EditorDialogCounts;
import de.quavario.studio.diffMapNetwork.EditorDialogNetworkComparisonTable;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.drt.EditorDialogDrtStops;
import de.quavario.studio.drt.EditorDialogDrtVehicles;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.network.demand.DialogLinkAnalysisTable;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.EditorDialogTransit;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.transit.demand.TransitDemandAnalysisDialog;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPolygons;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.EditorDialogFlowComparison;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import de.quavario.studio.xyt.EditorDialogXyTime;
import de.quavario.studio.xyt.XyTimePoint;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;

/**
 * Listens for map selections; every dialog it opens gets this window as owner and the shared map
 * panel for access to the loaded layers.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Each dialog field starts null and is never reset to null; once the user closes and disposes
     * a dialog, isDisplayable() turns false and the next show call replaces it with a fresh
     * instance.
     */
    private EditorDialogPopulation populationDialog = null;
    private EditorDialogFacilities facilitiesDialog = null;
    private EditorDialogTransit transitDialog = null;                          // SINGLE dialog for both stops and lines
    // Ordered list of open transit demand dialogs (most recently activated first).
    private final java.util.List<TransitDemandAnalysisDialog> transitDemandDialogs =
            new java.util.ArrayList<>();
    private EditorDialogTransitVehicles transitVehiclesDialog = null;          // SINGLE dialog for transit vehicles
    private EditorDialogCounts countsDialog = null;
    private EditorDialogAnnotations annotationsDialog = null;                  // SINGLE dialog for all annotations
    private EditorDialogDrtArea drtAreaDialog = null;                          // SINGLE dialog for all DRT areas
    private EditorDialogDrtStops drtStopsDialog = null;                        // SINGLE dialog for all DRT stops
    private EditorDialogVehicles normalVehiclesDialog = null;                  // SINGLE dialog for normal vehicles
    private EditorDialogDrtVehicles drtVehiclesDialog = null;                  // SINGLE dialog for DRT vehicles
    private EditorDialogXyTime xyTimeDialog = null;                            // SINGLE dialog for all XY/Time points
    private EditorDialogPolygons polygonsDialog = null;
    private EditorDialogNetworkComparisonTable networkComparisonTableDialog = null;
    private EditorDialogFlowComparison flowComparisonTableDialog = null;
    /**
     * Shared by the node, link and element analysis entry points, which all dispose and rebuild it
     * when it is missing, disposed or stale.
     */
    private DialogLinkAnalysisTable linkAnalysisDialog = null;

    // Map panel
    private QuavaRioPanel networkPanel;

    // Network
    private Network network;

    // DRT vehicles
    private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();

    // Annotations
    private AnnotationManager annotationManager;

        /**
         * Unlike the other editors, the selection is applied before the dialog is made visible; a
         * null map keeps the current selection, while an empty map is still passed on.
         */
        public void showPolygonsEditorDialog(java.util.Map<de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonLayer, java.util.List<de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature>> grouped) {
            // The null/disposed check and the assignment sit under the window's monitor, so two
            // calls cannot both build a dialog; the visibility steps run outside the lock.
            synchronized (this) {
                if (polygonsDialog == null || !polygonsDialog.isDisplayable()) {
                    polygonsDialog = new EditorDialogPolygons(this, networkPanel);
                }
            }
            if (grouped != null) {
                polygonsDialog.setSelectedPolygonsByLayer(grouped, false);
            }
            if (!polygonsDialog.isVisible()) {
                polygonsDialog.setVisible(true);
            }
            polygonsDialog.toFront();
            polygonsDialog.requestFocus();
        }

        /**
         * Wraps bare person ids into {@link PersonRef}s by checking which
         * population layer holds each id, preferring the active editing layer.
         * Ids found in no layer are skipped.
         */
        private java.util.Set<PersonRef> personRefsOf(java.util.Set<Id<Person>> personIds) {
            java.util.Set<PersonRef> refs = new java.util.HashSet<>();
            // A null input yields an empty set rather than null.
            if (personIds == null) return refs;
            PopulationManager preferred = networkPanel.getEditPopulationLayer();
            for (Id<Person> personId : personIds) {
                // The active editing layer is checked first, so an id present in several layers
                // resolves to that layer; otherwise the first matching layer in
                // getPopulationLayers() order wins, because of the break below.
                if (preferred != null && preferred.getPopulation().getPersons().containsKey(personId)) {
                    refs.add(new PersonRef(preferred.getLayerId(), personId));
                    continue;
                }
                for (PopulationManager populationLayer : networkPanel.getPopulationLayers()) {
                    if (populationLayer.getPopulation().getPersons().containsKey(personId)) {
                        refs.add(new PersonRef(populationLayer.getLayerId(), personId));
                        break;
                    }
                }
            }
            return refs;
        }

        /**
         * Passes no preferred layer, so the dialog keeps whichever layer tab is currently active.
         */
        public void showPopulationEditorDialog(java.util.Set<PersonRef> persons, java.util.List<PlanElementId> planElements) {
            showPopulationEditorDialog(persons, planElements, null);
        }

        public void showPopulationEditorDialog(java.util.Set<PersonRef> persons,
                                               java.util.List<PlanElementId> planElements,
                                               PopulationManager preferredLayer) {
        // The dialog is bound to the population manager returned at creation time; later calls
        // reuse that instance until the dialog is disposed.
        synchronized (this) {
                if (populationDialog == null || !populationDialog.isDisplayable()) {
                    populationDialog = new EditorDialogPopulation(this, getPopulationManager(), networkPanel);
                }
            }
            // Here the dialog is shown first and the selection applied afterwards, the reverse of
            // the polygons editor.
            if (!populationDialog.isVisible()) {
                populationDialog.setVisible(true);
            }
            populationDialog.toFront();
            populationDialog.requestFocus();
            // The selection is pushed only when at least one of the two collections has entries;
            // with both empty, preferredLayer is ignored and the tab does not change.
            if ((persons != null && !persons.isEmpty())
                    || (planElements != null && !planElements.isEmpty())) {
                populationDialog.setInitialSelection(persons, planElements, true);
                // Make sure the layer of the origin object is the active tab.
                if (preferredLayer != null) {
                    populationDialog.showLayer(preferredLayer);
                }
            }
        }

        /**
         * Creates or reuses the single facilities editor, raises it, and selects the given
         * facilities when the list is non-empty.
         */
        public void showFacilitiesEditorDialog(java.util.List<Facility> facilities) {
            synchronized (this) {
                if (facilitiesDialog == null || !facilitiesDialog.isDisplayable()) {
                    facilitiesDialog = new EditorDialogFacilities(this, networkPanel);
                }
            }
            if (!facilitiesDialog.isVisible()) {
                facilitiesDialog.setVisible(true);
            }
            facilitiesDialog.toFront();
            facilitiesDialog.requestFocus();
            if (facilities != null && !facilities.isEmpty()) {
                facilitiesDialog.setSelectedFacilities(facilities);
            }
        }

        /**
         * Creates a new Transit Demand Analysis dialog for the current transit layer (or the
         * first layer with a loaded schedule), cascades it over the open ones and tracks it.
         * Returns null when there is no transit layer.
         */
        public TransitDemandAnalysisDialog openTransitDemandAnalysisDialog() {
            // Starts from the active transit manager; if it is null or has no schedule loaded, the
            // first layer in getTransitLayers() order with a loaded schedule is used instead.
            TransitManager fallback = getTransitManager();
            if (fallback == null || !fallback.isTransitScheduleLoaded()) {
                for (TransitManager candidate : networkPanel.getTransitLayers()) {
                    if (candidate.isTransitScheduleLoaded()) {
                        fallback = candidate;
                        break;
                    }
                }
            }
            // Null is returned only when there is no active manager and no layer with a loaded
            // schedule; an active manager without a schedule is kept if no other layer has one.
            if (fallback == null) {
                return null;
            }
            // Forget dialogs whose window has since been closed.
            transitDemandDialogs.removeIf(d -> !d.isDisplayable());
            TransitDemandAnalysisDialog dialog =
                    new TransitDemandAnalysisDialog(this, fallback, networkPanel);
            // Lowest free window number.
            int number = 1;
            while (hasTransitDemandDialogNumber(number)) {
                number++;
            }
            dialog.setWindowNumber(number);
            // The count is taken before the new dialog is added, so the first dialog (count 0)
            // keeps its default position and the second is shifted once.
            cascade(dialog, transitDemandDialogs.size());
            // Placed at the front so the no-argument show method raises it next.
            transitDemandDialogs.add(0, dialog);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent e) {
                    // Keep the most recently activated dialog first.
                    transitDemandDialogs.remove(dialog);
                    transitDemandDialogs.add(0, dialog);
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    // Dropping the dialog here keeps it from being returned by
                    // showTransitDemandAnalysisDialog; the removeIf pruning handles any dialog
                    // disposed without this event.
                    transitDemandDialogs.remove(dialog);
                }
            });
            dialog.setVisible(true);
            dialog.toFront();
            dialog.requestFocus();
            return dialog;
        }

        /**
         * Linear scan over the open dialogs; it is called once per candidate number while the
         * lowest free one is searched for.
         */
        private boolean hasTransitDemandDialogNumber(int number) {
            for (TransitDemandAnalysisDialog d : transitDemandDialogs) {
                if (d.getWindowNumber() == number) return true;
            }
            return false;
        }

        /**
         * Moves the window diagonally from its current location by 28 pixels per already open
         * dialog, wrapping after eight: 1 open gives 28, 7 gives 196, and 8 gives 0 again, so
         * windows stay near the screen origin.
         */
        private void cascade(java.awt.Window window, int alreadyOpen) {
            if (alreadyOpen <= 0) return;
            int offset = 28 * (alreadyOpen % 8);
            window.setLocation(window.getX() + offset, window.getY() + offset);
        }

        /** Raises the most recently activated dialog, or opens one if none is open yet. */
        public TransitDemandAnalysisDialog showTransitDemandAnalysisDialog() {
            // Passes a null schedule to the dialog.
            return showTransitDemandAnalysisDialog(null);
        }

        /**
         * Shows the most recently activated dialog (restoring it if iconified) and points it
         * to {@code schedule}. Opens a new dialog only when none is open yet; returns null
         * when there is no transit manager.
         */
        public TransitDemandAnalysisDialog showTransitDemandAnalysisDialog(TransitManager schedule) {
            // Unlike openTransitDemandAnalysisDialog, this requires an active transit manager and
            // does not fall back to other layers before giving up.
            if (getTransitManager() == null) {
                return null;
            }
            transitDemandDialogs.removeIf(d -> !d.isDisplayable());
            // When nothing is open, a new dialog is opened and the schedule is still applied to
            // it.
            if (transitDemandDialogs.isEmpty()) {
                TransitDemandAnalysisDialog opened = openTransitDemandAnalysisDialog();
                if (opened != null) {
                    opened.showSchedule(schedule);
                }
                return opened;
            }
            // The front entry is the most recently activated dialog, kept so by the window
            // listener.
            TransitDemandAnalysisDialog dialog = transitDemandDialogs.get(0);
            // A minimized window is restored first; otherwise toFront and requestFocus would leave
            // it iconified.
            if (dialog.getState() == java.awt.Frame.ICONIFIED) {
                dialog.setState(java.awt.Frame.NORMAL);
            }
            if (!dialog.isVisible()) {
                dialog.setVisible(true);
            }
            dialog.showSchedule(schedule);
            dialog.toFront();
            dialog.requestFocus();
            return dialog;
        }

        /**
         * Passes no layer, so the active transit editing layer is used.
         */
        public void showTransitEditorDialog(java.util.List<PtStopFacility> stops, java.util.List<PtLine> lines) {
            showTransitEditorDialog(stops, lines, null);
        }

        /** Opens the transit editor on the given layer; null = the active transit layer. */
        public void showTransitEditorDialog(java.util.List<PtStopFacility> stops, java.util.List<PtLine> lines,
                                            TransitManager transitLayer) {
            // The explicit layer wins; otherwise the panel's current editing layer is the target.
            TransitManager target = transitLayer != null ? transitLayer : networkPanel.getEditTransitLayer();
            synchronized (this) {
                if (transitDialog == null || !transitDialog.isDisplayable()) {
                    // The layer passed at construction only sets up a new dialog; showLayer below
                    // switches a reused dialog to the target on every call.
                    transitDialog = new EditorDialogTransit(this, target, network, networkPanel);
                }
            }
            if (!transitDialog.isVisible()) {
                transitDialog.setVisible(true);
            }
            transitDialog.showLayer(target);
            transitDialog.toFront();
            transitDialog.requestFocus();
            // Stops and lines are selected only when at least one list has entries.
            if ((stops != null && !stops.isEmpty()) || (lines != null && !lines.isEmpty())) {
                transitDialog.setSelectedElements(stops, lines, true);
            }
        }

        public void showTransitVehiclesEditorDialog(java.util.Set<Id<Vehicle>> vehicleIds) {
            showTransitVehiclesEditorDialog(vehicleIds, null);
        }

        /** Opens the vehicles editor bound to the given schedule; null = the active transit layer. */
        public void showTransitVehiclesEditorDialog(java.util.Set<Id<Vehicle>> vehicleIds,
                                                    TransitManager transitLayer) {
            // Resolves the target schedule the same way as the transit editor.
            TransitManager target = transitLayer != null ? transitLayer : networkPanel.getEditTransitLayer();
            synchronized (this) {
                if (transitVehiclesDialog == null || !transitVehiclesDialog.isDisplayable()) {
                    transitVehiclesDialog = new EditorDialogTransitVehicles(this, networkPanel, target);
                }
            }
            if (!transitVehiclesDialog.isVisible()) {
                transitVehiclesDialog.setVisible(true);
            }
            // Called on every invocation, so a reused dialog is switched to the requested schedule
            // before vehicles are highlighted.
            transitVehiclesDialog.showLayer(target);
            transitVehiclesDialog.toFront();
            transitVehiclesDialog.requestFocus();
            // Vehicles are highlighted only for a non-empty id set; otherwise the current
            // selection is left as it is.
            if (vehicleIds != null && !vehicleIds.isEmpty()) {
                transitVehiclesDialog.selectAndHighlightVehicles(vehicleIds);
            }
        }

        /**
         * Creates or reuses the single count station editor and selects the given stations when
         * the list is non-empty.
         */
        public void showCountsEditorDialog(java.util.List<CountStation> counts) {
            synchronized (this) {
                if (countsDialog == null || !countsDialog.isDisplayable()) {
                    countsDialog = new EditorDialogCounts(this, networkPanel);
                }
            }
            if (!countsDialog.isVisible()) {
                countsDialog.setVisible(true);
            }
            countsDialog.toFront();
            countsDialog.requestFocus();
            if (counts != null && !counts.isEmpty()) {
                countsDialog.setSelectedCounts(counts);
            }
        }

        /**
         * The dialog gets the window's annotation manager at creation and keeps it for its
         * lifetime.
         */
        public void showAnnotationsEditorDialog(java.util.List<AnnotationManager.Annotation> annotations) {
            synchronized (this) {
                if (annotationsDialog == null || !annotationsDialog.isDisplayable()) {
                    annotationsDialog = new EditorDialogAnnotations(this, annotationManager, networkPanel);
                }
            }
            if (!annotationsDialog.isVisible()) {
                annotationsDialog.setVisible(true);
            }
            annotationsDialog.toFront();
            annotationsDialog.requestFocus();
            if (annotations != null && !annotations.isEmpty()) {
                annotationsDialog.setSelectedAnnotations(annotations);
            }
        }

        /**
         * Null areas skip the preselection below, so this only opens and raises the editor.
         */
        public void showDrtAreaEditorDialog() {
            showDrtAreaEditorDialog(null);
        }

        /** Opens the DRT area editor, preselecting the given areas. */
        public void showDrtAreaEditorDialog(java.util.Set<de.quavario.studio.drt.DrtAreaManager.DrtPolygon> selected) {
            synchronized (this) {
                if (drtAreaDialog == null || !drtAreaDialog.isDisplayable()) {
                    drtAreaDialog = new EditorDialogDrtArea(this, networkPanel);
                }
            }
            if (!drtAreaDialog.isVisible()) {
                drtAreaDialog.setVisible(true);
            }
            drtAreaDialog.toFront();
            drtAreaDialog.requestFocus();
            if (selected != null && !selected.isEmpty()) {
                drtAreaDialog.setSelectedDrtAreas(selected);
            }
        }

        /**
         * Creates or reuses the single DRT stops editor and selects the given stops when the list
         * is non-empty.
         */
        public void showDrtStopsEditorDialog(java.util.List<PtStopFacility> stops) {
            synchronized (this) {
                if (drtStopsDialog == null || !drtStopsDialog.isDisplayable()) {
                    drtStopsDialog = new EditorDialogDrtStops(this, networkPanel);
                }
            }
            if (!drtStopsDialog.isVisible()) {
                drtStopsDialog.setVisible(true);
            }
            drtStopsDialog.toFront();
            drtStopsDialog.requestFocus();
            if (stops != null && !stops.isEmpty()) {
                drtStopsDialog.setSelectedStops(stops);
            }
        }

        /**
         * Takes no selection; the vehicles manager is fetched from the panel only when the dialog
         * is built.
         */
        public void showNormalVehiclesEditorDialog() {
            synchronized (this) {
                if (normalVehiclesDialog == null || !normalVehiclesDialog.isDisplayable()) {
                    normalVehiclesDialog = new EditorDialogVehicles(this, networkPanel, networkPanel.getVehiclesManager(), "Normal");
                }
            }
            if (!normalVehiclesDialog.isVisible()) {
                normalVehiclesDialog.setVisible(true);
            }
            normalVehiclesDialog.toFront();
            normalVehiclesDialog.requestFocus();
        }

        /**
         * Every rebuilt DRT vehicles dialog receives the same manager instance, which is created
         * together with this window.
         */
        public void showDrtVehiclesEditorDialog() {
            synchronized (this) {
                if (drtVehiclesDialog == null || !drtVehiclesDialog.isDisplayable()) {
                    drtVehiclesDialog = new EditorDialogDrtVehicles(this, drtVehiclesManager, networkPanel);
                }
            }
            if (!drtVehiclesDialog.isVisible()) {
                drtVehiclesDialog.setVisible(true);
            }
            drtVehiclesDialog.toFront();
            drtVehiclesDialog.requestFocus();
        }

        /**
         * The XY/time manager is read from the panel at creation; the points are selected only
         * when the list is non-empty.
         */
        public void showXyTimeEditorDialog(java.util.List<XyTimePoint> points) {
            synchronized (this) {
                if (xyTimeDialog == null || !xyTimeDialog.isDisplayable()) {
                    xyTimeDialog = new EditorDialogXyTime(this, networkPanel.getXyTimeManager(), networkPanel);
                }
            }
            if (!xyTimeDialog.isVisible()) {
                xyTimeDialog.setVisible(true);
            }
            xyTimeDialog.toFront();
            xyTimeDialog.requestFocus();
            if (points != null && !points.isEmpty()) {
                xyTimeDialog.setSelectedPoints(points);
            }
        }

        /**
         * The comparison network is captured when the dialog is built, so a reused dialog keeps
         * showing the network it was created with.
         */
        public void showNetworkComparisonTableDialog(java.util.List<Link> links) {
            synchronized (this) {
                if (networkComparisonTableDialog == null || !networkComparisonTableDialog.isDisplayable()) {
                    networkComparisonTableDialog = new EditorDialogNetworkComparisonTable(
                            this, networkPanel.getNetworkComparisonManager().getComparisonNetwork(), networkPanel);
                }
            }
            if (!networkComparisonTableDialog.isVisible()) {
                networkComparisonTableDialog.setVisible(true);
            }
            networkComparisonTableDialog.toFront();
            networkComparisonTableDialog.requestFocus();
            if (links != null && !links.isEmpty()) {
                networkComparisonTableDialog.setSelectedLinks(links);
            }
        }

        /** True when the runs shown by the open table differ from the runs whose
          *  link volumes are analyzed. */
        private boolean linkAnalysisTableIsStale() {
            if (linkAnalysisDialog == null) return false;
            java.util.Set<EventsProcessing> shown =
                    new java.util.HashSet<>(linkAnalysisDialog.shownRuns());
            java.util.Set<EventsProcessing> current = new java.util.HashSet<>();
            for (EventsProcessing events : networkPanel.getEventsLayers()) {
                if (events.isLinkVolumesAnalyzed()) current.add(events);
            }
            return !shown.equals(current);
        }

        /**
         * Passes no source network along with the node ids.
         */
        public void showNodeAnalysisTableDialog(java.util.Set<Id<Node>> nodeIds) {
            showNodeAnalysisTableDialog(nodeIds, null);
        }

        /**
         * Opens the analysis table and switches to the Nodes tab with the given nodes selected.
         */
        public void showNodeAnalysisTableDialog(java.util.Set<Id<Node>> nodeIds,
                                                Network sourceNetwork) {
            // A missing, disposed or stale table is replaced; an up-to-date one is only refreshed,
            // which keeps its window and state.
            synchronized (this) {
                if (linkAnalysisDialog == null || !linkAnalysisDialog.isDisplayable()
                        || linkAnalysisTableIsStale()) {
                    // The old dialog is disposed before being replaced so its window does not stay
                    // open unreferenced.
                    if (linkAnalysisDialog != null) {
                        linkAnalysisDialog.dispose();
                    }
                    linkAnalysisDialog = new DialogLinkAnalysisTable(this, network, networkPanel);
                } else {
                    linkAnalysisDialog.refreshData();
                }
            }
            if (!linkAnalysisDialog.isVisible()) {
                linkAnalysisDialog.setVisible(true);
            }
            linkAnalysisDialog.toFront();
            linkAnalysisDialog.requestFocus();
            // The node tab is switched to only when nodes are given; otherwise the table opens on
            // its current tab.
            if (nodeIds != null && !nodeIds.isEmpty()) {
                linkAnalysisDialog.switchToNodeTabAndSelect(nodeIds, sourceNetwork);
            }
        }

        /** Opens the analysis table and selects the given nodes and links. */
        public void showElementAnalysisTableDialog(java.util.Set<Id<Node>> nodeIds,
                                                   java.util.Set<Id<Link>> linkIds,
                                                   Network sourceNetwork) {
            // Makes sure the table exists, is current and is raised before the selection is
            // applied.
            openLinkAnalysisDialog();
            // Unlike the node and link variants, the selection is applied even when both id sets
            // are null or empty.
            linkAnalysisDialog.setSelectedElements(nodeIds, linkIds, sourceNetwork);
        }

        /**
         * The same rebuild-or-refresh-then-raise sequence used inline by the node and link entry
         * points, without applying a selection.
         */
        private void openLinkAnalysisDialog() {
            synchronized (this) {
                if (linkAnalysisDialog == null || !linkAnalysisDialog.isDisplayable()
                        || linkAnalysisTableIsStale()) {
                    if (linkAnalysisDialog != null) {
                        linkAnalysisDialog.dispose();
                    }
                    linkAnalysisDialog = new DialogLinkAnalysisTable(this, network, networkPanel);
                } else {
                    linkAnalysisDialog.refreshData();
                }
            }
            if (!linkAnalysisDialog.isVisible()) {
                linkAnalysisDialog.setVisible(true);
            }
            linkAnalysisDialog.toFront();
            linkAnalysisDialog.requestFocus();
        }

        /**
         * The network a selection belongs to: the unique network its elements' layers
         * resolve to. Null when the elements span several networks or when no element
         * belongs to any network layer.
         */
        Network sourceNetworkOf(java.util.Set<Node> nodes, java.util.Set<Link> links) {
            // Both sets must be non-null, as they are iterated directly. Networks are compared by
            // identity, and elements without a layer are skipped. Example: a link in a layer of
            // network N and a node in a layer of network M return null, while two layers sharing
            // network N count as one network.
            Network found = null;
            for (Link link : links) {
                NetworkLayer layer = networkPanel.getNetworkLayerForLink(link);
                if (layer == null) continue;
                // The first conflict ends the search; links are checked before nodes.
                if (found != null && found != layer.getNetwork()) return null;
                found = layer.getNetwork();
            }
            for (Node node : nodes) {
                NetworkLayer layer = networkPanel.getNetworkLayerForNode(node);
                if (layer == null) continue;
                if (found != null && found != layer.getNetwork()) return null;
                found = layer.getNetwork();
            }
            return found;
        }

        /**
         * The schedule a PT selection belongs to; null when it spans several
         * schedules or resolves to none.
         */
        TransitManager sourceScheduleOf(java.util.Set<PtStopFacility> stops,
                                        java.util.Set<PtLine> lines,
                                        java.util.Set<PtRoute> routes) {
            // Owners are compared by identity across stops, then lines, then routes; elements
            // whose owner cannot be found do not affect the result.
            TransitManager found = null;
            for (PtStopFacility stop : stops) {
                TransitManager owner = networkPanel.getTransitLayerForStop(stop);
                if (owner == null) continue;
                if (found != null && found != owner) return null;
                found = owner;
            }
            for (PtLine line : lines) {
                TransitManager owner = networkPanel.getTransitLayerForLine(line);
                if (owner == null) continue;
                if (found != null && found != owner) return null;
                found = owner;
            }
            for (PtRoute route : routes) {
                TransitManager owner = networkPanel.getTransitLayerForRoute(route);
                if (owner == null) continue;
                if (found != null && found != owner) return null;
                found = owner;
            }
            return found;
        }

        /**
         * Whether Network Demand Analysis applies to this selection: it needs a non-empty
         * selection and a link volume run for the selection's network
         * ({@link #sourceNetworkOf}).
         */
        boolean offersNetworkDemandAnalysis(java.util.Set<Node> nodes, java.util.Set<Link> links) {
            // Without this check an empty selection would resolve to null, the same argument the
            // menu-level check passes; a selection spanning several networks still resolves to
            // null.
            if (nodes.isEmpty() && links.isEmpty()) {
                return false;
            }
            return networkPanel.hasLinkVolumeRunFor(sourceNetworkOf(nodes, links));
        }

        /**
         * Menu-level variant: always passes null, independent of any selection.
         */
        boolean menuOffersNetworkDemandAnalysis() {
            return networkPanel.hasLinkVolumeRunFor(null);
        }

        /**
         * Menu-level transit variant: always passes null to the panel, independent of any
         * selection.
         */
        boolean menuOffersTransitDemandAnalysis() {
            return networkPanel.hasPublicTransitRunFor(null);
        }

        /**
         * Whether Transit Demand Analysis applies to this selection: it needs a non-empty
         * selection and a public transit run for the selection's schedule
         * ({@link #sourceScheduleOf}).
         */
        boolean offersTransitDemandAnalysis(java.util.Set<PtStopFacility> stops,
                                            java.util.Set<PtLine> lines,
                                            java.util.Set<PtRoute> routes) {
            // An empty selection is rejected before resolving, just as in the network variant, so
            // a lookup is only made for a real selection.
            if (stops.isEmpty() && lines.isEmpty() && routes.isEmpty()) {
                return false;
            }
            return networkPanel.hasPublicTransitRunFor(
                    sourceScheduleOf(stops, lines, routes));
        }

        /**
         * Passes no source network, so the links are selected without one.
         */
        public void showLinkAnalysisTableDialog(java.util.Set<Id<Link>> linkIds) {
            showLinkAnalysisTableDialog(linkIds, null);
        }

        public void showLinkAnalysisTableDialog(java.util.Set<Id<Link>> linkIds,
                                                Network sourceNetwork) {
            // Rebuilds a missing, disposed or stale table and refreshes a current one, the same
            // pattern used by the node variant.
            synchronized (this) {
                if (linkAnalysisDialog == null || !linkAnalysisDialog.isDisplayable()
                        || linkAnalysisTableIsStale()) {
                    if (linkAnalysisDialog != null) {
                        linkAnalysisDialog.dispose();
                    }
                    linkAnalysisDialog = new DialogLinkAnalysisTable(this, network, networkPanel);
                } else {
                    linkAnalysisDialog.refreshData();
                }
            }
            if (!linkAnalysisDialog.isVisible()) {
                linkAnalysisDialog.setVisible(true);
            }
            linkAnalysisDialog.toFront();
            linkAnalysisDialog.requestFocus();
            // Links are selected only for a non-empty id set.
            if (linkIds != null && !linkIds.isEmpty()) {
                linkAnalysisDialog.setSelectedLinks(linkIds, sourceNetwork);
            }
        }

        /**
         * May return null before the first analysis call, or a dialog that has since been
         * disposed.
         */
        public DialogLinkAnalysisTable getLinkAnalysisDialog() {
            return linkAnalysisDialog;
        }

        /**
         * Never assigned in this class, so it returns whatever the field holds.
         */
        public EditorDialogFlowComparison getFlowComparisonTableDialog() {
            return flowComparisonTableDialog;
        }

        /**
         * Package-private; may return null or a disposed dialog, as with the other getters.
         */
        EditorDialogPolygons getPolygonsEditorDialog() {
            return polygonsDialog;
        }
}
