package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrsService;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.placesearch.Place;
import de.quavario.studio.placesearch.PlaceSearch;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerLeg;
import de.quavario.studio.style.StylerLegFlow;
import de.quavario.studio.style.StylerLegPlan;
import de.quavario.studio.style.StylerLegZone;
import de.quavario.studio.style.StylerPolygon;
import de.quavario.studio.style.StylerTrip;
import de.quavario.studio.style.StylerTripFlow;
import de.quavario.studio.style.StylerTripZone;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JPanel;
import org.geotools.api.referencing.FactoryException;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPanel extends JPanel {

    // --- Komponenten & Zustand ---
    private final QuavaRioGuiApp appReference;
    private final List<EventsProcessing> eventsLayers = new ArrayList<>();  // Gespeicherte Events für Animation (auch Bahn usw.)

    private EventsProcessing editEventsLayer; // Editierbare Animation (Bahn usw.)
    private TrainStatesProcessing trainStatesManager;
    private RailsimDynamicLinkAttributes dynamicLinkAttributes; // Konfiguration für dynamische Link-Attribute
    private PersonComparisonManager personComparisonManager;

    // Delegates: viewState platziert die Welt im Fenster, painter zeichnet alles.
    private final ViewState viewState;
    private final QuavaRioPainter painter;
    private final CoordinateTransformer coordinateTransformer;
    private final OsmTileFetcher osmTileFetcher;

    private volatile boolean isAnimationDataLoading = false;
    private double currentTime = 0.0;  // Aktuelle Simulationszeit in Sekunden

    private TripsLayerManager tripsLayerManager;   // Trips-(OD-)Daten für die Karte
    private LegsLayerManager legsLayerManager;     // Leg-(HVM-)Daten für die Karte
    private DrtDataRegistry drtDataRegistry;      // DRT-Modi
    private int clockDisplayType = 0;  // 0=Keine Uhr, 1=CurrentTime, 2-14=Verschiedene Uhrdesigns
    private PolygonLayerManager polygonManager;    // geladene Polygongeometrie-Ebenen
    private List<Id<Link>> temporarySnappedPath = null; // Zeitweilige Extra-Route auf dem Netz

    // Zeichenreihenfolge der Ebenen auf der Karte.
    private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();

    // Beschriftungen auf der Karte.
    private AnnotationManager annotationManager;

    private boolean drawOsmBackground = false;  // Hintergrundkarte anzeigen?
    private String matsimDataCrsName = "EPSG:2056"; // z.B. "EPSG:2056" oder "EPSG:4326" // Koordinatensystem der MATSim-Daten (LV95 als Standard)

    /** Koordinate, zu der zuletzt navigiert wurde; wird
     *  als Markierung gezeichnet (null = keine Markierung). */
    private MStudioCoord goToMarker;

    private final List<PopulationManager> populationLayers = new ArrayList<>();
    private PopulationManager editPopulationLayer;

    private Person currentPersonForPlan;
    private Plan currentPlan;
    private List<PlanActivity> currentPlanActivities = new ArrayList<>();

    private Color backgroundColor = Color.WHITE;



    /**
     * Sorts populationLayers to follow the activity-plan keys in layerOrder; each layer is added
     * at most once, and layers with no matching key keep their relative order at the end.
     */
    public void reorderPopulationLayersFromLayerOrder() {
        List<PopulationManager> reordered = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() == Layer.LayerType.ACTIVITIES_FROM_PLANS && key.subId() != null) {
                for (PopulationManager p : populationLayers) {
                    if (p.getLayerId().equals(key.subId()) && !reordered.contains(p))
                        reordered.add(p);
                }
            }
        }

        // Fallback: nicht zugeordnete Ebenen hinten anfügen
        for (PopulationManager p : populationLayers) {
            if (!reordered.contains(p))
                reordered.add(p);
        }
        // The list is refilled in place rather than replaced, so any holder of this list sees the
        // new order.
        populationLayers.clear();
        populationLayers.addAll(reordered);
    }

    /**
     * Zeichenschalter der Plan-Ebenen (bei mehreren Plan-Ebenen
     * steuern sie alle zusammen).
     */
    public boolean getDrawPlanActivities() {
        // Reports true if any plan layer draws activities; with no population layers it is false.
        for (PopulationManager m : populationLayers)
            if (m.getDrawActivities())
                return true;
        return false;
    }
    /**
     * The setting goes to every plan layer, so they all switch together.
     */
    public void setDrawPlanActivities(boolean v) {
        for (PopulationManager m : populationLayers)
            m.setDrawActivities(v);
        repaint();
    }
    public boolean getDrawPlanLegs() {
        for (PopulationManager m : populationLayers)
            if (m.getDrawLegs())
                return true;
        return false;
    }
    public void setDrawPlanLegs(boolean v) {
        for (PopulationManager m : populationLayers)
            m.setDrawLegs(v);
        repaint();
    }

    /**
     * Without an editable plan layer, 40.0 is returned and a set call only clears the painter
     * cache.
     */
    public double getPlanActivitySize() {
        return editPopulationLayer != null ? editPopulationLayer.getActivitySize() : 40.0;
    }
    public void setPlanActivitySize(double s) {
        if (editPopulationLayer != null) {
            editPopulationLayer.setActivitySize(s);
        }
        // The cached activity shapes depend on the size, so they are discarded before repainting.
        if (painter != null) painter.invalidatePlanActivityCache();
        repaint();
    }

    public double getPlanLegWidth() {
        return editPopulationLayer != null ? editPopulationLayer.getLegWidth() : 1.0;
    }
    public void setLegWidth(double w) {
        if (editPopulationLayer != null) {
            editPopulationLayer.setLegWidth(w);
        }
        // The cached leg shapes depend on the width, so they are discarded before repainting.
        if (painter != null) painter.invalidatePlanLegCache();
        repaint();
    }

    public StylerActivityPlan getActivityFromPlanStyler() {
        // Without an editable layer a new styler is returned, so changes made to it are not kept.
        return editPopulationLayer != null
                ? editPopulationLayer.getActivityStyler() : new StylerActivityPlan();
    }

    public StylerLegPlan getPlanLegStyler() {
        return editPopulationLayer != null
                ? editPopulationLayer.getLegStyler() : new StylerLegPlan();
    }

    public List<PlanActivity> getCurrentPlanActivities() {
        return currentPlanActivities;
    }

    public Person getCurrentPersonForPlan() {
        return currentPersonForPlan;
    }

    public Plan getCurrentPlan() {
        return currentPlan;
    }

    public List<Layer.LayerKey> getLayerOrder() {
        return layerOrder;
    }

    /**
     * The list is stored as given, not copied, and the count layer keys are synchronised with it.
     */
    public void setLayerOrder(List<Layer.LayerKey> layerOrder) {
        this.layerOrder = layerOrder;
        syncCountsLayerKeys();
    }

    public RailsimDynamicLinkAttributes getRailsimDynamicLinkAttributes() {
        return dynamicLinkAttributes;
    }

    public void setTripStyler(StylerTrip s) {
        tripsLayerManager.setRawStyler(s); repaint();
    }

    public void setTripZoneStyler(StylerTripZone s) {
        tripsLayerManager.setZoneStyler(s); repaint();
    }

    public void setTripFlowStyler(StylerTripFlow s) {
        tripsLayerManager.setFlowStyler(s); repaint();
    }

    public void setLegStyler(StylerLeg s) {
        legsLayerManager.setRawStyler(s); repaint();
    }

    public void setLegZoneStyler(StylerLegZone s) {
        legsLayerManager.setZoneStyler(s); repaint();
    }

    public void setLegFlowStyler(StylerLegFlow s) {
        legsLayerManager.setFlowStyler(s); repaint();
    }

    public void setPolygonStyler(StylerPolygon s) {
        if (polygonManager != null) { polygonManager.setStyler(s); repaint(); }
    }

    /**
     * Returns null rather than an empty set when no events layer is loaded; otherwise the names of
     * all layers are merged without duplicates, in first-seen order.
     */
    public Set<String> getDynamicLinkAttributeNames() {
        if(eventsLayers.isEmpty()) return null;

        Set<String> names = new LinkedHashSet<>();
        for(EventsProcessing layer : eventsLayers) {
            names.addAll(layer.getKnownDynamicLinkAttributesFromEvents());
        }
        return names;
    }

    public Set<String> getDynamicStopAttributeNames() {
        if(eventsLayers.isEmpty()) return null;

        Set<String> names = new LinkedHashSet<>();
        for(EventsProcessing layer : eventsLayers) {
            names.addAll(layer.getKnownDynamicStopAttributesFromEvents());
        }
        return names;
    }

    /**
     * Setzt einen Standard-Zoom und -Mittelpunkt für die Ansicht.
     * Wird aufgerufen, wenn keine Netzwerkdaten vorhanden sind.
     */
    private void setDefaultView() {
        // The fixed centre and the 0.0005 scale apply only when map coordinates differ from the
        // data coordinates; otherwise the origin is shown at scale 1.
        if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
            // Beispiel: Zentriere auf einen CH-LV95 Punkt und setze einen Zoom,
            // der für OSM-Koordinaten sinnvoll ist.
            MStudioCoord centerCH_LV95 = new MStudioCoord(2600000.0, 1200000.0); // Bern ungefähr
            MStudioCoord centerToDisplay;

            //TODO hardcoded!!! besser aus der MatsimData bestimmung!
            if (matsimDataCrsName.equals("EPSG:2056")) {
                centerToDisplay = coordinateTransformer.transformMatsimToOsm(centerCH_LV95);
            } else {
                // Nullpunkt der Daten in die Bildmitte setzen
                centerToDisplay = coordinateTransformer.transformMatsimToOsm(new MStudioCoord(0,0));
            }

            // A failed transform gives null; then the map origin is shown instead.
            if (centerToDisplay != null) {
                viewState.setTransform(centerToDisplay.getX(), centerToDisplay.getY(), 0.0005);
            } else {
                viewState.setTransform(0,0, 0.0005); // Fallback
            }
        } else {
            // Standard für lokale Koordinaten
            viewState.setTransform(0,0, 1.0);
        }
    }

    // --- Get Methoden ---
    public CoordinateTransformer getCoordinateTransformer() { return coordinateTransformer; }
    public OsmTileFetcher getOsmTileFetcher() { return osmTileFetcher; }

    public EventsProcessing getEventsManager() { return editEventsLayer; }
    public TrainStatesProcessing getTrainStatesManager() { return trainStatesManager; }
    public List<Id<Link>> getTemporarySnappedPath() { return temporarySnappedPath; }
    public boolean getDrawOsmBackground() { return drawOsmBackground; }

    /** Switches the background map style and repaints. */
    public void setMapStyle(OsmTileFetcher.MapStyle style) {
        if (osmTileFetcher != null) {
            osmTileFetcher.setMapStyle(style);
            repaint();
        }
    }

    /** Switches the background map to a specific provider style. */
    public void selectMapStyle(Object entry) {
        if (osmTileFetcher != null) {
            osmTileFetcher.select(entry);
            repaint();
        }
    }

    private double calculateDistance(MStudioCoord c1, MStudioCoord c2) {
        double dx = c1.getX() - c2.getX();
        double dy = c1.getY() - c2.getY();
        return Math.sqrt(dx * dx + dy * dy);
    }

    public boolean isAnimationDataLoading() {
        return isAnimationDataLoading;
    }

    public void setAnimationDataLoading(boolean isLoading) {
        this.isAnimationDataLoading = isLoading;
    }

    /**
     * Schaltet die Anzeige der OSM-Hintergrundkarte ein oder aus und passt die View neu an.
     *
     * @param newDrawOsmBackground true, um den Hintergrund zu zeichnen, sonst false.
     */
    public void setDrawOsmBackground(boolean newDrawOsmBackground) {
        if (this.drawOsmBackground == newDrawOsmBackground) {
            return; // Keine Änderung
        }

        // Blickmittelpunkt vor der Koordinatenänderung speichern, um die Ansicht stabil zu halten
        // und die Skalierung neu zu berechnen.
        if (getWidth() <= 0 || getHeight() <= 0) {
            // Panel hat noch keine Größe, Fallback
            this.drawOsmBackground = newDrawOsmBackground;
            performFallbackViewAdjustment();
            repaint();
            return;
        }
        // The view centre and a point 100 pixels to its right are mapped to world coordinates
        // before the flag changes, so the same spot and roughly the same ground distance per pixel
        // stay on screen after the switch.
        Point screenCenter = new Point(getWidth() / 2, getHeight() / 2);
        Point2D worldCenterOld = viewState.screenToWorld(screenCenter);

        // Fügen Sie einen zweiten Punkt hinzu, um die alte Skalierung zu berechnen.
        // Wir verwenden einen Punkt, der horizontal um 100 Pixel vom Bildschirmmittelpunkt verschoben ist.
        Point screenRight = new Point(screenCenter.x + 100, screenCenter.y);
        Point2D worldRightOld = viewState.screenToWorld(screenRight);

        MStudioCoord worldCenterNew;
        MStudioCoord worldRightNew;
        if (newDrawOsmBackground) { // Umschalten AUF OSM-Karte -> Ansicht in OSM-Koordinaten umrechnen
            worldCenterNew = coordinateTransformer.transformMatsimToOsm(new MStudioCoord(worldCenterOld.getX(), worldCenterOld.getY()));
            worldRightNew = coordinateTransformer.transformMatsimToOsm(new MStudioCoord(worldRightOld.getX(), worldRightOld.getY()));
        } else { // Umschalten WEG VON OSM-Karte -> Ansicht in MATSim-Koordinaten zurückrechnen
            worldCenterNew = coordinateTransformer.transformOsmToMatsim(new MStudioCoord(worldCenterOld.getX(), worldCenterOld.getY()));
            worldRightNew = coordinateTransformer.transformOsmToMatsim(new MStudioCoord(worldRightOld.getX(), worldRightOld.getY()));
        }
        // If either transform yields null, the old view cannot be converted and the fallback refit
        // or default view is used.
        if (worldCenterNew != null && worldRightNew != null) {
            // Weltabstand der 100 Pixel im alten Koordinatensystem
            double distOld = worldCenterOld.distance(worldRightOld);

            // Derselbe Abstand im neuen Koordinatensystem
            double distNew = calculateDistance(worldCenterNew, worldRightNew);

            double oldScale = viewState.getScale();
            double newScale;

            // Neue Skalierung berechnen und anwenden.
            if (distNew > 1e-9) { // Division durch Null verhindern
                // Die neue Skalierung ist die alte, multipliziert mit dem Verhältnis der Abstände.
                newScale = oldScale * (distOld / distNew);
            } else {
                // Fallback, falls die neuen Koordinaten denselben Punkt ergeben.
                // Behalte die alte Skalierung.
                newScale = oldScale;
            }

            // Koordinatensystem-Flag und Blickmittelpunkt aktualisieren.
            this.drawOsmBackground = newDrawOsmBackground;
            viewState.setTransform(worldCenterNew.getX(), worldCenterNew.getY(), newScale);
            repaint();
        } else {
            // Fallback, falls die Koordinaten-Transformation fehlschlägt.
            this.drawOsmBackground = newDrawOsmBackground;
            performFallbackViewAdjustment();
            repaint();
        }
    }


    /**
     * Führt eine Anpassung der Ansicht durch, wenn Koordinaten gewechselt werden, die Blickmittelpunkt-Logik
     * aber nicht angewendet werden konnte. Dies dient als Fallback.
     */
    private void performFallbackViewAdjustment() {
        if (isNetworkLoaded()) {
            // Passe an Bounds an, wenn Netzwerk vorhanden
            fitToView(); // Versucht, das Netzwerk neu einzupassen
        } else {
            // Oder setze einen Standard-View für den Hintergrund
            setDefaultView();
        }
    }

    public String getMatsimDataCrsName() {
        return matsimDataCrsName;
    }

    /**
     * Karten-CRS-Dienst über alle CRS-fähigen Ebenen des Panels.
     */
    private final LayerCrsService crsService = new LayerCrsService(new LayerCrsService.Host() {
        @Override
        public List<CrsLayer> crsLayers() {
            return QuavaRioPanel.this.crsLayers();
        }
        @Override
        public String mapCrs() {
            return matsimDataCrsName;
        }
        @Override
        public void applyMapCrs(String crs) throws Exception {
            applyMapCrsName(crs);
        }
        @Override
        public boolean isNetwork(CrsLayer layer) {
            return layer instanceof NetworkLayer;
        }
        @Override
        public QuavaRioPanel panel() {
            return QuavaRioPanel.this;
        }
    });

    public static final String PROPERTY_MATSIM_DATA_CRS = "matsimDataCrsName";

    public LayerCrsService getCrsService() { return crsService; }

    /**
     * Nach dem Verschieben von Geodaten: zwischengespeicherte Positionen
     * verwerfen und die Datenänderung melden.
     */
    public void afterCoordinatesMoved() {
        invalidateCachedPositions();
        onDataChanged();
    }

    /**
     * Verwirft alle zwischengespeicherten Positionen (Painter-Caches,
     * Polygonformen, Personen-Vergleichsbild).
     */
    private void invalidateCachedPositions() {
        painter.invalidatePolygonCache();
        painter.invalidateNetworkComparisonCache();
        painter.invalidateTransitComparisonCache();
        painter.invalidateFacilityCache();
        painter.invalidateNodeCache();
        painter.invalidateStopCache();
        painter.invalidateTripLayersCache();
        painter.invalidateTransitLayerCache();
        painter.invalidateLegLayersCache();
        painter.invalidateDrtLayersCache();
        painter.invalidatePlanLegCache();
        painter.invalidatePlanActivityCache();
        painter.invalidateEventsCaches();
        painter.invalidateXyTimeCache();

        if (polygonManager != null) polygonManager.invalidateShapeCache();
        if (personComparisonManager != null) personComparisonManager.invalidateOverlayImage();
    }

    /**
     * Alle Ebenen mit Koordinatensystem in fester Reihenfolge
     * (Netze in umgekehrter Reihenfolge).
     */
    public List<CrsLayer> crsLayers() {
        // Networks are added in reverse of their stored order, ahead of all other layer kinds; the
        // annotation manager always comes last.
        List<CrsLayer> out = new ArrayList<>();
        List<NetworkLayer> nets = new ArrayList<>(getNetworkLayerObjects());
        Collections.reverse(nets);
        out.addAll(nets);
        out.addAll(getTransitLayers());
        out.addAll(getDrtStopsLayers());
        out.addAll(getFacilitiesLayers());
        out.addAll(getPopulationLayers());
        out.addAll(getCountsLayers());
        out.addAll(getTripsLayers());
        out.addAll(getLegsLayers());
        if (drtDataRegistry != null) out.addAll(drtDataRegistry.getModes());
        if (polygonManager != null) out.addAll(polygonManager.getLayers());
        out.addAll(getDrtAreaLayers());
        out.addAll(getXyTimeLayers());
        if (annotationManager != null) out.add(annotationManager);
        return out;
    }

    /**
     * Setzt das Koordinatensystem der MATSim-Daten über den {@link LayerCrsService}.
     *
     * @throws FactoryException Bei ungültigem CRS-Namen.
     */
    public void setMatsimDataCrsName(String newCrsName) throws FactoryException {
        // The name is compared without regard to case, so a repeat of the current CRS does
        // nothing.
        if (newCrsName == null || newCrsName.equalsIgnoreCase(matsimDataCrsName)) return;
        try {
            crsService.setMapCrs(newCrsName);
        } catch (FactoryException fe) {
            throw fe;
        } catch (Exception e) {
            throw new FactoryException(e.getMessage(), e);
        }
    }

    /**
     * Wechselt das Karten-CRS: Feld setzen, Änderung melden, Transformer
     * umstellen und die Ansicht neu einpassen.
     */
    private void applyMapCrsName(String newCrsName) throws FactoryException {
        // This repeats the null and same-name check, because the CRS service can call it directly.
        if (newCrsName == null || newCrsName.equalsIgnoreCase(matsimDataCrsName)) return;
        String oldCrsName = matsimDataCrsName;

        // The name is stored in upper case, so listeners and the transformer always receive the
        // same spelling.
        this.matsimDataCrsName = newCrsName.toUpperCase(); // Normalisieren
        // Listeners are told before the transformer switches and before fitToView, so both happen
        // after the event.
        firePropertyChange(PROPERTY_MATSIM_DATA_CRS, oldCrsName, this.matsimDataCrsName);
        coordinateTransformer.setMatsimCrs(this.matsimDataCrsName);

        fitToView(); // Ansicht neu anpassen
        repaint();
    }


    public void goToCoordinate(MStudioCoord scenarioCoord) {
        // The marker is kept until clearGoToMarker; the view is zoomed to a box built around the
        // coordinate with 1000.0 as the size argument.
        goToMarker = scenarioCoord;
        Rectangle2D.Double box = GoToCoordinate.displayBox(scenarioCoord, matsimDataCrsName,
                this::getDisplayCoord, 1000.0);
        viewState.zoomToBox(box);
        repaint();
    }

    /**
     * Zoomt die Karte auf ein Suchergebnis (siehe {@link PlaceSearch}),
     * ohne eine Markierung zu setzen.
     */
    public void goToPlace(Place place) {
        Rectangle2D.Double box = PlaceSearch.displayBox(place, matsimDataCrsName, this::getDisplayCoord);
        viewState.zoomToBox(box);
        repaint();
    }

    /** Navigations-Markierung (null = keine). */
    public MStudioCoord getGoToMarker() {
        return goToMarker;
    }

    /** Entfernt die Navigations-Markierung. */
    public void clearGoToMarker() {
        if (goToMarker != null) {
            goToMarker = null;
            repaint();
        }
    }

    /**
     * Prüft, ob Netzwerkdaten geladen sind.
     *
     * @return true, wenn Netzwerkdaten geladen sind.
     */
    public boolean isNetworkLoaded() {
        return hasAnyNetworkData();
    }

    /**
     * Liefert das aktuell wirksame Anzeigekoordinatensystem als Text.
     * Mit Hintergrundkarte ist das Web-Mercator (EPSG:3857), sonst das
     * MATSim-Koordinatensystem.
     *
     * @return Bezeichnung des aktiven Koordinatensystems.
     */
    public String getCurrentDisplayCrsName() {
        // With the background map on, the display works in EPSG:3857 whatever the data CRS is.
        return drawOsmBackground ? "EPSG:3857" : matsimDataCrsName;
    }


    /**
     * Tiefe verschachtelter paintImmediately-Aufrufe; größer 0 bedeutet
     * Malen auf den Bildschirm.
     */
    private int screenPaintDepth = 0;

    @Override
    public void paintImmediately(int x, int y, int w, int h) {
        // Counts nested calls so paintComponent can tell a direct screen repaint from painting
        // into an image; the finally keeps the depth from drifting if painting throws.
        screenPaintDepth++;
        try {
            super.paintImmediately(x, y, w, h);
        } finally {
            screenPaintDepth--;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Use the specified background color
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        Graphics2D g2d = (Graphics2D) g.create();
        // Malen in einen Bildpuffer gilt nicht als Bildschirm-Malerei.
        boolean onScreen = screenPaintDepth > 0
                || g2d.getDeviceConfiguration().getDevice().getType()
                        != java.awt.GraphicsDevice.TYPE_IMAGE_BUFFER;
        painter.beginFrame(onScreen);
        try {
            painter.paintLayers(g2d);
        } finally {
            // If the painter reports unfinished work for this frame, another repaint is queued;
            // this runs even when paintLayers throws, so a pending frame is not lost.
            if (painter.endFrame()) repaint();
        }

        if (clockDisplayType != 0 && appReference.isAnimationPanelVisible()) { // Nur zeichnen, wenn Uhr gewählt wurde und Animation sichtbar ist
            int clockSize = getAnalogClockSize(); // Einheitliche Größe für alle Uhrentypen
            int xPos = getWidth() - clockSize / 2 - 10; // Rechts positioniert
            int yPos = clockSize / 2 + 10; // Oben positioniert

            switch (clockDisplayType) {
                case 1:
                    drawCurrentTime(g2d);
                    break;
                case 2:
                    painter.drawAnalogClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 3:
                    painter.drawFuturisticClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 4:
                    painter.drawClassicClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 5:
                    painter.drawModernClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 6:
                    painter.drawBauhausClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 7:
                    painter.drawChronometerClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 8:
                    painter.drawSectorClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 9:
                    painter.drawSbbClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 10:
                    painter.drawNeonClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 11:
                    painter.drawTacticalClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 12:
                    painter.drawOrbitalClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 13:
                    painter.drawModernClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 14:
                    painter.drawClassicClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                default:
                    break;
            }
        }

        // Only the copy made by g.create() is disposed; the Graphics passed in by Swing is left
        // alone.
        g2d.dispose();
    }

    private void drawCurrentTime(Graphics2D g2d) {
        // 1. Format the time string
        String timeString = MStudioTimeFormatUtils.writeTime(currentTime);

        // 2. Save state
        Color originalColor = g2d.getColor();
        Font originalFont = g2d.getFont();
        Composite originalComposite = g2d.getComposite();

        // Use a sans-serif font
        Font timeFont = new Font("SansSerif", Font.BOLD, 14);
        g2d.setFont(timeFont);
        FontMetrics metrics = g2d.getFontMetrics(timeFont);

        // 3. Calculate dimensions based on text size
        int padding = 10;
        // The box is the text width plus 10 pixels on each side, and the text height plus 10; it
        // sits 5 pixels from the top right corner.
        int rectWidth = metrics.stringWidth(timeString) + (padding * 2);
        int rectHeight = metrics.getHeight() + padding;

        // Position: Top-Right with a small margin
        int x = getWidth() - rectWidth - 5;
        int y = 5;

        // 4. Draw transparent Black Rounded Rectangle
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f)); // 70% opacity
        g2d.setColor(Color.BLACK);
        g2d.fillRoundRect(x, y, rectWidth, rectHeight, 15, 15);

        // 5. Draw opaque White Text
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f)); // 100% opacity
        g2d.setColor(Color.WHITE);
        // Text inset by the padding: x + padding, baseline below the top padding
        g2d.drawString(timeString, x + padding, y + metrics.getAscent() + (padding / 2));

        // 6. Restore state to prevent affecting other drawing
        g2d.setColor(originalColor);
        g2d.setFont(originalFont);
        g2d.setComposite(originalComposite);
    }

    /**
     * Passt die Ansicht an die Ausdehnung der sichtbaren Daten an
     * (ersatzweise aller Daten, sonst Standardansicht).
     */
    public void fitToView() {
        // The extent of the visible layers is tried first; if it is empty, the extent of all
        // layers is used, and with no geometry at all the default view is shown.
        Envelope totalEnvelope = framedDataExtent(true);

        // Fallback auf alles, falls keine aktiven Ebenen Geometrie haben:
        if (totalEnvelope == null) {
            totalEnvelope = framedDataExtent(false);
        }

        if (totalEnvelope == null) {
            setDefaultView();
            repaint();
            return;
        }

        frameExtent(totalEnvelope);
    }



}
