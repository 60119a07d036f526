package de.quavario.studio;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import org.locationtech.jts.index.quadtree.Quadtree;

public class QuavaRioPanel extends JPanel {
    private NetworkLayer editNetworkLayer;
    private final QuavaRioGuiApp appReference;
    private final List<EventsProcessing> eventsLayers = new ArrayList<>();
    private final ViewState viewState;
    private final QuavaRioPainter painter;
    private final CoordinateTransformer coordinateTransformer;
    private PtStopFacility startStopForSnappedRoute = null;
    private PolygonLayerManager polygonManager;

    private boolean isRouteSnappingInProgress = false;
    private PtRoute activeSnappedRoute = null;

    // -------------------------------------------------------------------------
    // Facilities layers
    // -------------------------------------------------------------------------
    private final List<FacilitiesManager> facilitiesLayers = new ArrayList<>();

    // Order of the layer entries; sub-entries per events layer are kept per type.
    private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();

    private Mode currentMode = Mode.MOVE_MAP;

    // --- MEASUREMENT TOOL FIELDS ---
    private final List<MStudioCoord> measurementPoints = new ArrayList<>();
    private double measurementDistance = 0.0;
    private JDialog measurementDialog;
    private JLabel measurementLabel;
    private JCheckBox freehandCheckBox; // Für Freihand-Modus

    private CountStation countBeingDragged;
    private Link currentSnapLink;

    private boolean drawOsmBackground = false;

    private final List<PopulationManager> populationLayers = new ArrayList<>();

    // Last known mouse position
    private Point lastMousePosition = null;

    // =========================================================================

    /**
     * Population layers with data for the given network. Layers bound to another network layer are
     * excluded; unbound layers and layers bound to "network-main" are included. If no network layer
     * holds the network, every population layer with data is returned.
     */
    public List<PopulationManager> populationLayersForNetwork(Network network) {
        NetworkLayer layer = networkLayerHolding(network);
        List<PopulationManager> own = new ArrayList<>();
        for (PopulationManager population : populationLayers) {
            if (!population.hasData()) continue;
            // Without a holding network layer there is no id to compare, so every layer with data
            // is accepted.
            if (layer == null) { own.add(population); continue; }
            String boundId = population.getNetworkLayerId();
            // A null binding or "network-main" counts as unbound and is shared by every network;
            // only a binding to a different layer id excludes the entry.
            if (boundId != null && !"network-main".equals(boundId)
                    && !boundId.equals(layer.getLayerId())) continue;
            own.add(population);
        }
        return own;
    }

    /** Loaded facilities layers for the given network — same pairing rules as {@link #populationLayersForNetwork}. */
    public List<FacilitiesManager> facilitiesLayersForNetwork(Network network) {
        NetworkLayer layer = networkLayerHolding(network);
        List<FacilitiesManager> own = new ArrayList<>();
        for (FacilitiesManager facilitiesLayer : facilitiesLayers) {
            if (!facilitiesLayer.isFacilitiesLoaded()) continue;
            if (layer == null) { own.add(facilitiesLayer); continue; }
            String boundId = facilitiesLayer.getNetworkLayerId();
            if (boundId != null && !"network-main".equals(boundId)
                    && !boundId.equals(layer.getLayerId())) continue;
            own.add(facilitiesLayer);
        }
        return own;
    }

    /**
     * True if any event run on the network has analyzed link volumes. {@code network == null}
     * counts every run.
     */
    public boolean hasLinkVolumeRunFor(Network network) {
        // A null network skips the pairing lookup and checks every events layer.
        for (EventsProcessing events : network == null ? eventsLayers : eventsLayersForNetwork(network)) {
            if (events.isLinkVolumesAnalyzed()) return true;
        }
        return false;
    }

    /** True if any run with analyzed public transit data is bound to the given schedule or to no
     *  schedule at all; {@code schedule == null} accepts any such run. */
    public boolean hasPublicTransitRunFor(TransitManager schedule) {
        for (EventsProcessing events : eventsLayers) {
            if (!events.isPublicTransitAnalyzed()) continue;
            // A null schedule means any analyzed run is enough, so the binding is not looked up.
            if (schedule == null) return true;
            TransitManager bound = events.getTransitLayerId() == null
                    ? null : getTransitLayerById(events.getTransitLayerId());
            // A run whose transit layer id resolves to no loaded schedule is treated like an
            // unbound run and still counts.
            if (bound != null && bound != schedule) continue;
            return true;
        }
        return false;
    }

    /**
     * Events layers for the given network, paired via their recorded networkLayerId like population
     * and facilities. If no network layer holds the network, every events layer is returned.
     */
    public List<EventsProcessing> eventsLayersForNetwork(Network network) {
        NetworkLayer layer = networkLayerHolding(network);
        List<EventsProcessing> own = new ArrayList<>();
        for (EventsProcessing events : eventsLayers) {
            if (layer == null) { own.add(events); continue; }
            String boundId = events.getNetworkLayerId();
            if (boundId != null && !"network-main".equals(boundId)
                    && !boundId.equals(layer.getLayerId())) continue;
            own.add(events);
        }
        return own;
    }

    /** The analyzed run for the given network layer: its chosen run if available, else the first candidate. */
    public EventsProcessing runFor(NetworkLayer networkLayer) {
        // A null layer also comes from runFor(Network) when no layer holds the network, so that
        // overload returns null in that case.
        if (networkLayer == null) return null;
        List<EventsProcessing> candidates = eventsLayersForNetwork(networkLayer.getNetwork());
        if (candidates.isEmpty()) return null;
        // The run id stored on the network layer takes precedence; if it names no current
        // candidate, the first candidate in eventsLayers order is used, so the order set by
        // reorderEventsLayersFromLayerOrder decides the default.
        String chosen = networkLayer.getRunLayerId(); // persisted pairing wins
        if (chosen != null) {
            for (EventsProcessing candidate : candidates) {
                if (chosen.equals(candidate.getLayerId())) return candidate;
            }
        }
        return candidates.get(0);
    }

    /** The analyzed run living on the given network, resolved via the holding layer. */
    public EventsProcessing runFor(Network network) {
        return runFor(networkLayerHolding(network));
    }

    /** The analyzed run for a renderer registered as a {@link NetworkBoundLayer}. */
    public EventsProcessing runForBoundLayer(NetworkBoundLayer layer) {
        return runFor(networkLayerFor(layer));
    }

    /** The link index of the renderer's bound network; falls back to the primary index when no
     *  network layer is found. */
    public Quadtree linkSpatialIndexFor(NetworkBoundLayer layer) {
        NetworkLayer bound = networkLayerFor(layer);
        // Falls back to the primary index when the bound id names no loaded network layer.
        return bound != null ? bound.getLinkSpatialIndex() : getLinkSpatialIndex();
    }

    /** Link offset of the renderer's bound network; falls back to the primary offset. */
    public double linkOffsetFor(NetworkBoundLayer layer) {
        NetworkLayer bound = networkLayerFor(layer);
        return bound != null ? bound.getLinkOffset() : getLinkOffset();
    }

    /** The network layer a renderer is bound to; unbound renderers and "network-main" map to the
     *  edit network layer. */
    public NetworkLayer networkLayerFor(NetworkBoundLayer layer) {
        if (layer == null) return editNetworkLayer;
        String boundId = layer.getNetworkLayerId();
        // A bound id that matches no network layer makes getNetworkLayerById decide the result,
        // which may be null; callers below fall back to the primary network in that case.
        if (boundId != null && !"network-main".equals(boundId)) {
            return getNetworkLayerById(boundId);
        }
        return editNetworkLayer;
    }

    /**
     * Position in layerOrder for a layer type: the first entry of that type if present; otherwise
     * before the first existing entry whose type comes later in the default order. Types missing
     * from the default order go to the end.
     */
    private int layerOrderAnchorFor(Layer.LayerType type) {
        // 1) exact type entries keep their place
        for (int i = 0; i < layerOrder.size(); i++) {
            // The first match is returned, so sub-entries of the same type stay grouped at the
            // position of the earliest one.
            if (layerOrder.get(i).type() == type) return i;
        }
        // 2) missing type: anchor before the first existing type that follows it in the default
        int defaultPosition = Layer.DEFAULT_LAYER_ORDER.indexOf(type);
        // A type absent from the default order has no rank to compare against, so it is appended.
        if (defaultPosition < 0) return layerOrder.size(); // unknown type even to the default
        for (int i = 0; i < layerOrder.size(); i++) {
            int otherPosition = Layer.DEFAULT_LAYER_ORDER.indexOf(layerOrder.get(i).type());
            // Example: default order [A, B, C], type B missing, layerOrder [A, C] gives index 1,
            // so B is placed between A and C.
            if (otherPosition > defaultPosition) return i;
        }
        return layerOrder.size(); // comes after every existing type -> end
    }

    /** Brings the entries of all events-based types in sync with the loaded event layers. */
    public void syncEventsLayerKeys() {
        syncEventsLayerKeys(Layer.LayerType.VEHICLES);
        syncEventsLayerKeys(Layer.LayerType.PERSONS);
        syncEventsLayerKeys(Layer.LayerType.ACTIVITIES);
        syncEventsLayerKeys(Layer.LayerType.SIGNALS_FROM_EVENTS);
        // Runs after the key sync so the events list follows the freshly rebuilt VEHICLES order;
        // only VEHICLES entries drive this order.
        reorderEventsLayersFromLayerOrder();
    }

    /**
     * Brings the sub-entries of the given type in sync with the loaded event layers: entries for
     * new layers are added before the existing ones, entries of vanished layers are dropped, and the
     * relative order of the remaining entries is preserved.
     */
    private void syncEventsLayerKeys(Layer.LayerType type) {
        // The anchor must be taken before this type's entries are removed below, otherwise the
        // type's own position would be lost.
        int anchor = layerOrderAnchorFor(type); // structural fallback for a missing type
        List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != type) continue;
            for (EventsProcessing layer : eventsLayers) {
                // Only keys whose sub id matches a loaded layer survive, which drops vanished runs
                // and also the bare placeholder key that has no sub id.
                if (layer.getLayerId().equals(key.subId())) { existing.add(key); break; }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (EventsProcessing layer : eventsLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(type, layer.getLayerId());
            // Relies on LayerKey equality by type and sub id, so a key for an already listed run
            // is not added twice.
            if (!existing.contains(key)) wanted.add(key);
        }
        // Newcomers go in front, so a freshly loaded run appears at the top of its type's entries.
        // Example: existing [B, A] plus new run C gives [C, B, A].
        wanted.addAll(existing); // newcomers first, then the existing entries
        // With no events layers loaded, a bare key without sub id is kept so the type still has a
        // slot in layerOrder and keeps its position for later syncs.
        if (wanted.isEmpty()) wanted.add(Layer.LayerKey.of(type)); // stays addressable
        // Replace the type's entries at its position.
        layerOrder.removeIf(key -> key.type() == type);
        // The anchor was computed before removeIf, so it can exceed the shrunken list; clamping
        // keeps addAll in range. Removing this type's own entries never shifts entries in front of
        // the anchor, because the anchor is the type's first entry or a position before any of its
        // entries.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
    }

    /**
     * Aligns eventsLayers with the order of their VEHICLES sub-entries in the layerOrder. Runs
     * without such an entry keep their relative order and follow behind.
     */
    public void reorderEventsLayersFromLayerOrder() {
        List<EventsProcessing> reordered = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.VEHICLES || key.subId() == null) continue;
            for (EventsProcessing layer : eventsLayers) {
                // The contains check keeps a run from being added twice when two VEHICLES entries
                // share its id.
                if (layer.getLayerId().equals(key.subId()) && !reordered.contains(layer)) {
                    reordered.add(layer);
                }
            }
        }
        // Runs with no VEHICLES entry are appended in their previous relative order, so no loaded
        // run is lost.
        for (EventsProcessing layer : eventsLayers) {
            if (!reordered.contains(layer)) reordered.add(layer);
        }
        // The list is refilled in place rather than replaced because the field is final and other
        // code may hold this same list.
        eventsLayers.clear();
        eventsLayers.addAll(reordered);
    }

    // ==================== MEASUREMENT TOOL ====================

    public void initMeasurementMode() {
        measurementPoints.clear();
        measurementDistance = 0.0;
        // The dialog is created once and reused; later calls only reset the points and distance
        // and show it again.
        if (measurementDialog == null) {
            createMeasurementDialog();
        }
        measurementDialog.setVisible(true);
        updateMeasurementDisplay();
        repaint();
    }

    public CountStation getCountBeingDragged() { return countBeingDragged; }

    public void setCountBeingDragged(CountStation c) { this.countBeingDragged = c; }

    public Link getCurrentSnapLink() { return currentSnapLink; }

    public void setCurrentSnapLink(Link l) { this.currentSnapLink = l;
        repaint();
    }

    /** Zooms to the loaded polygon layer's full extent. */
    public void zoomToPolygonLayerExtent() {
        if (polygonManager != null && polygonManager.hasData()) {
            zoomToMatsimEnvelope(polygonManager.getTotalExtent());
        }
    }

    private void createMeasurementDialog() {
        measurementDialog = new JDialog(appReference, "Measure Distance", false);
        measurementDialog.setLayout(new BorderLayout(15, 5));
        measurementDialog.setSize(420, 130);
        measurementDialog.setLocationRelativeTo(this);

        FlatSVGIcon rulerIcon = new FlatSVGIcon("logos/ruler.svg", 48, 48);
        JLabel logoLabel = new JLabel(rulerIcon);
        logoLabel.setBorder(new EmptyBorder(5, 10, 5, 0));
        measurementDialog.add(logoLabel, BorderLayout.WEST);

        JPanel controlsPanel = new JPanel(new GridLayout(2, 1));
        measurementDialog.add(controlsPanel, BorderLayout.CENTER);

        measurementLabel = new JLabel("Distance: 0.00 m");
        measurementLabel.setFont(new Font("SansSerif", Font.BOLD, 14));

        JButton copyButton = new JButton("Copy");
        copyButton.addActionListener(e -> {
            // Copies the bare number with two decimals and no unit, for example "123.46".
            String val = String.format("%.2f", measurementDistance);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(val), null);
        });

        JButton resetButton = new JButton("Reset");
        resetButton.addActionListener(e -> {
            measurementPoints.clear();
            measurementDistance = 0.0;
            updateMeasurementDisplay();
            repaint();
        });

        freehandCheckBox = new JCheckBox("Freehand (Drag)");
        freehandCheckBox.setToolTipText("If checked, dragging draws a continuous line. If unchecked, click to add straight segments.");

        JPanel topControlsRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topControlsRow.add(measurementLabel);
        topControlsRow.add(copyButton);
        topControlsRow.add(resetButton);

        // Checkbox untereinander
        JPanel bottomControlsRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bottomControlsRow.add(freehandCheckBox);

        controlsPanel.add(topControlsRow);
        controlsPanel.add(bottomControlsRow);

        // The dialog is hidden, not disposed, on close, so initMeasurementMode can show it again
        // without rebuilding it.
        measurementDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        measurementDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the dialog while measuring also leaves measure mode, so the map does not
                // keep collecting points with no display.
                if (currentMode == Mode.MEASURE) {
                    setMode(Mode.SELECT);
                    appReference.restoreSelectModeState();
                }
            }
        });
    }

    private void updateMeasurementDisplay() {
        if (measurementLabel != null) {
            measurementLabel.setText(String.format("Dist: %.2f m", measurementDistance));
        }
    }

    public void addMeasurementPoint(Point2D screenPoint, boolean isFreehandDrag) {
        Point2D worldPos = viewState.screenToWorld(screenPoint);
        MStudioCoord nativeCoord;

        // Screen positions are in OSM display coordinates while the background is shown, so they
        // are converted back to network coordinates before measuring.
        if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
            // Wir sind im OSM-Modus -> Transformiere zum MATSim-Koordinatensystem
            nativeCoord = coordinateTransformer.transformOsmToMatsim(new MStudioCoord(worldPos.getX(), worldPos.getY()));
        } else {
            // Wir sind im normalen MATSim-Modus
            nativeCoord = new MStudioCoord(worldPos.getX(), worldPos.getY());
        }
        // A failed transform drops the click rather than adding a point with no valid position.
        if (nativeCoord == null) return;

        // The first point adds no distance; each later point adds the straight-line distance from
        // the previous point, so the total is the polyline length.
        if (!measurementPoints.isEmpty()) {
            MStudioCoord last = measurementPoints.get(measurementPoints.size() - 1);
            // WICHTIG: Distanz in der Netzwerk-Einheit messen (MATSim = Meter)
            double dist = MStudioNetworkUtils.getEuclideanDistance(last, nativeCoord);
            // The distance is in network units, and the label shows it as meters.
            measurementDistance += dist;
        }

        measurementPoints.add(nativeCoord);
        updateMeasurementDisplay();
        repaint();
    }

    public void updateLastMeasurementPointForPreview(Point2D screenPoint) {
        // Nur Trigger zum Neuzeichnen
        repaint();
    }

    public List<MStudioCoord> getMeasurementPoints() { return measurementPoints; }

    public boolean isFreehandMeasurement() {
        return freehandCheckBox != null && freehandCheckBox.isSelected();
    }

    public void closeMeasurementDialog() {
        if (measurementDialog != null) measurementDialog.setVisible(false);
    }

    public MStudioCoord getDisplayCoord(MStudioCoord matsimCoord) {
        if (getDrawOsmBackground() && getCoordinateTransformer().isTransformNeeded()) {
            MStudioCoord displayCoord = getCoordinateTransformer().transformMatsimToOsm(matsimCoord);
            // If the transform fails, the network coordinate is drawn unchanged.
            return displayCoord != null ? displayCoord : matsimCoord;
        }
        return matsimCoord;
    }

    public Point getLastMousePosition() {
        return lastMousePosition;
    }

    public void setLastMousePosition(Point lastMousePosition) {
        this.lastMousePosition = lastMousePosition;
    }

    public PtStopFacility getStartStopForSnappedRoute() {
        return startStopForSnappedRoute;
    }
    public void setStartStopForSnappedRoute(PtStopFacility startStop) {
        this.startStopForSnappedRoute = startStop;
        getSelectionModel().notifyListener();
    }
    public void resetSnappedRouteBuildingState() {
        // Repaints only when a start stop was actually cleared.
        boolean changed = startStopForSnappedRoute != null;
        this.startStopForSnappedRoute = null;
        if (changed) {
            repaint();
        }
    }
    public void setActiveSnappedRoute(PtRoute route) {
        // Passing null ends route editing through the reset path instead of storing null.
        if (route == null) {
            resetActiveSnappedRoute();
            return;
        }
        this.activeSnappedRoute = route;
        this.isRouteSnappingInProgress = true;
        // The route becomes the only selection so the drag edits act on it.
        getSelectionModel().clearAndSelect(this.activeSnappedRoute);
        appReference.getInfoText().append("\nNow editing route: " + route.getId() + ". Drag to modify path.");
        repaint();
    }
    public void createSwitch(MStudioCoord centerCoord) {
        // All railway builders below need railsim mode and do nothing else when it is off.
        if (!appReference.isRailsimModeActive()) {
            JOptionPane.showMessageDialog(this, "Railsim mode is not active. Activate it in Config > Custom modules.", "Mode Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        double length = 100.0; // Länge der Weichen-Äste in Metern
        double angle = Math.toRadians(15); // 15 Grad Abzweigung

        // 1. Erstelle die drei Knoten
        Node baseNode = createAndAddNode(centerCoord);
        Node branchNode1 = createAndAddNode(new MStudioCoord(centerCoord.getX() + length, centerCoord.getY()));
        // Example: with length 100 and 15 degrees the branch ends about 96.6 right and 25.9 up
        // from the center.
        Node branchNode2 = createAndAddNode(new MStudioCoord(centerCoord.getX() + length * Math.cos(angle), centerCoord.getY() + length * Math.sin(angle)));

        // 2. Erstelle die sich gegenseitig ausschließenden Links
        String sharedResourceId = "switch_" + baseNode.getId().toString();

        // Both outgoing branches share one resource id, so only one of them can be used at a time.
        createAndAddRailLink(baseNode, branchNode1, sharedResourceId);
        createAndAddRailLink(baseNode, branchNode2, sharedResourceId);

        // 3. Erstelle die Rückwege-Links (getrennte Ressourcen)
        createAndAddRailLink(branchNode1, baseNode, "return_" + branchNode1.getId().toString());
        createAndAddRailLink(branchNode2, baseNode, "return_" + branchNode2.getId().toString());

        getAppReference().getInfoText().append("\nCreated switch with resource ID: " + sharedResourceId);
        // The link cache is cleared after adding links so the new links are drawn.
        painter.invalidateLinkCache();
        repaint();
        appReference.rebuildLayerControls();
    }

    public void createCrossing(MStudioCoord centerCoord) {
        if (!appReference.isRailsimModeActive()) { JOptionPane.showMessageDialog(this, "Railsim mode is not active.", "Mode Error", JOptionPane.WARNING_MESSAGE); return; }
        double armLength = 50.0;

        Node centerNode = createAndAddNode(centerCoord);
        Node nodeN = createAndAddNode(new MStudioCoord(centerCoord.getX(), centerCoord.getY() + armLength));
        Node nodeS = createAndAddNode(new MStudioCoord(centerCoord.getX(), centerCoord.getY() - armLength));
        Node nodeE = createAndAddNode(new MStudioCoord(centerCoord.getX() + armLength, centerCoord.getY()));
        Node nodeW = createAndAddNode(new MStudioCoord(centerCoord.getX() - armLength, centerCoord.getY()));

        String sharedResourceId = "crossing_" + centerNode.getId().toString();

        // Alle Links bekommen dieselbe, geteilte Ressource-ID
        createAndAddRailLink(nodeN, centerNode, sharedResourceId);
        createAndAddRailLink(centerNode, nodeN, sharedResourceId);
        createAndAddRailLink(nodeS, centerNode, sharedResourceId);
        createAndAddRailLink(centerNode, nodeS, sharedResourceId);
        createAndAddRailLink(nodeE, centerNode, sharedResourceId);
        createAndAddRailLink(centerNode, nodeE, sharedResourceId);
        createAndAddRailLink(nodeW, centerNode, sharedResourceId);
        createAndAddRailLink(centerNode, nodeW, sharedResourceId);

        getAppReference().getInfoText().append("\nCreated crossing with resource ID: " + sharedResourceId);
        painter.invalidateLinkCache();
        repaint();
        appReference.rebuildLayerControls();
    }

    public void createUnderpass(MStudioCoord centerCoord) {
        if (!appReference.isRailsimModeActive()) { JOptionPane.showMessageDialog(this, "Railsim mode is not active.", "Mode Error", JOptionPane.WARNING_MESSAGE); return; }
        double armLength = 50.0;

        Node centerNode = createAndAddNode(centerCoord);
        Node nodeN = createAndAddNode(new MStudioCoord(centerCoord.getX(), centerCoord.getY() + armLength));
        Node nodeS = createAndAddNode(new MStudioCoord(centerCoord.getX(), centerCoord.getY() - armLength));
        Node nodeE = createAndAddNode(new MStudioCoord(centerCoord.getX() + armLength, centerCoord.getY()));
        Node nodeW = createAndAddNode(new MStudioCoord(centerCoord.getX() - armLength, centerCoord.getY()));

        String resourceNS = "line_NS_" + centerNode.getId().toString();
        String resourceEW = "line_EW_" + centerNode.getId().toString();

        // Links für die Nord-Süd-Achse

        createAndAddRailLink(nodeN, centerNode, resourceNS);
        createAndAddRailLink(centerNode, nodeN, resourceNS);
        createAndAddRailLink(nodeS, centerNode, resourceNS);
        createAndAddRailLink(centerNode, nodeS, resourceNS);

        // Links für die Ost-West-Achse

        createAndAddRailLink(nodeE, centerNode, resourceEW);
        createAndAddRailLink(centerNode, nodeE, resourceEW);
        createAndAddRailLink(nodeW, centerNode, resourceEW);
        createAndAddRailLink(centerNode, nodeW, resourceEW);

        getAppReference().getInfoText().append("\nCreated underpass with separate resources.");
        painter.invalidateLinkCache();
        repaint();
        appReference.rebuildLayerControls();
    }

    public void createStation(MStudioCoord centerCoord) {
        if (!appReference.isRailsimModeActive()) { JOptionPane.showMessageDialog(this, "Railsim mode is not active.", "Mode Error", JOptionPane.WARNING_MESSAGE); return; }

        double switchTaperLength = 80.0; // Wie weit die Weichen auseinandergehen
        double platformLength = 200.0; // Wie lang die parallelen Gleise sind
        double trackSpacing = 20.0;      // Wie weit die Gleise auseinanderliegen

        // --- 1. Knoten erstellen ---
        // Weiche 1 (links)
        Node entryNode = createAndAddNode(new MStudioCoord(centerCoord.getX() - platformLength / 2 - switchTaperLength, centerCoord.getY()));
        // Gleise 1
        Node platform1StartNode = createAndAddNode(new MStudioCoord(centerCoord.getX() - platformLength / 2, centerCoord.getY()));
        // Gleise 2
        Node platform2StartNode = createAndAddNode(new MStudioCoord(centerCoord.getX() - platformLength / 2, centerCoord.getY() + trackSpacing));

        // Zielknoten der Gleise
        Node platform1EndNode = createAndAddNode(new MStudioCoord(centerCoord.getX() + platformLength / 2, centerCoord.getY()));
        Node platform2EndNode = createAndAddNode(new MStudioCoord(centerCoord.getX() + platformLength / 2, centerCoord.getY() + trackSpacing));

        // Weiche 2 (rechts)
        Node exitNode = createAndAddNode(new MStudioCoord(centerCoord.getX() + platformLength / 2 + switchTaperLength, centerCoord.getY()));

        // --- 2. Ressourcen-IDs definieren ---
        String entrySwitchResource = "switch_" + entryNode.getId().toString();
        String platform1Resource = "platform1_" + platform1StartNode.getId().toString();
        String platform2Resource = "platform2_" + platform2StartNode.getId().toString();
        String exitSwitchResource = "switch_" + exitNode.getId().toString();

        // --- 3. Alle Standard-Verbindungen erstellen ---
        // Linke Weiche -> Gleise 1
        createAndAddRailLink(entryNode, platform1StartNode, entrySwitchResource);
        // Linke Weiche -> Gleise 2
        createAndAddRailLink(entryNode, platform2StartNode, entrySwitchResource);

        // Durchgehende Gleis-Verbindungen
        // Gleise 1: von Anfang bis Ende
        createAndAddRailLink(platform1StartNode, platform1EndNode, platform1Resource);
        // Gleise 2: von Anfang bis Ende
        createAndAddRailLink(platform2StartNode, platform2EndNode, platform2Resource);

        // Gleise (rechtes Ende) -> Rechte Weiche
        createAndAddRailLink(platform1EndNode, exitNode, exitSwitchResource);
        createAndAddRailLink(platform2EndNode, exitNode, exitSwitchResource);

        getAppReference().getInfoText().append("\nCreated station layout with diagonal switches.");
        painter.invalidateLinkCache();
        repaint();
        appReference.rebuildLayerControls();
    }
}
