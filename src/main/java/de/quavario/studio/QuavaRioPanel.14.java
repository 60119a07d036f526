package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.events.ActivityFromEvents;
import de.quavario.studio.events.PersonFromEvents;
import de.quavario.studio.events.VehicleFromEvents;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.style.StylerActivityEvent;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerLegPlan;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerNode;
import de.quavario.studio.style.StylerPersonFromEvents;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.style.StylerTrain;
import de.quavario.studio.style.StylerTransitLine;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.transit.TransitManager;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JPanel;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPanel extends JPanel {

    private NetworkLayer editNetworkLayer;
    private TransitManager editTransitLayer;
    private final List<EventsProcessing> eventsLayers = new ArrayList<>();
    private EventsProcessing editEventsLayer;
    private TrainStatesProcessing trainStatesManager;
    private RailsimDynamicLinkAttributes dynamicLinkAttributes;
    private final List<CountsManager> countsLayers = new ArrayList<>();
    private CountsManager editCountsLayer;
    // Central view/render state.
    private final ViewState viewState;
    private final SelectionModel selectionModel;
    private final QuavaRioPainter painter;
    private final CoordinateTransformer coordinateTransformer;

    private double activitySize = 6;
    private double personSize = 20;
    private final VehicleTraceManager vehicleTraceManager = new VehicleTraceManager();
    private boolean drawActivities = false;
    private boolean drawPersonsFromEvents = false;
    private StylerVehicle vehicleStyler;
    private StylerActivityEvent activityStyler;
    private StylerTrain trainStyler;
    private StylerPersonFromEvents personStyler;
    // Route-snapping mode state.
    private boolean isRouteSnappingInProgress = false;
    private PtRoute activeSnappedRoute = null;
    private List<Id<Link>> temporarySnappedPath = null;
    private PopulationManager editPopulationLayer;


    /**
     * Called after the view transform changes, because cached geometry is in the old screen space.
     * It is a no-op while the painter is not yet built.
     */
    private void invalidateLayerCachesForReframe() {
        if (painter == null) {
            return;
        }
        // Rebuild all caches on next paint after the view transform changed.
        painter.invalidateLinkCache();
        painter.invalidateNodeCache();
        painter.invalidateTransitLineCache();
        painter.invalidateStopCache();
        painter.invalidateFacilityCache();
        painter.invalidatePlanActivityCache();
        painter.invalidatePlanLegCache();
        painter.invalidateTripLayersCache();
        painter.invalidateLegLayersCache();
        painter.invalidateDrtLayersCache();
        painter.invalidatePolygonCache();
        painter.invalidateActivityCache();
        painter.invalidateEventsCaches();
        painter.invalidateNetworkComparisonCache();
        repaint();
    }
    /**
     * Registers listener for selection changes.
     */
    public void setSelectionListener(SelectionListener listener) {
        if (selectionModel != null) {
            selectionModel.setSelectionListener(listener);
        }
    }

    /**
     * Centers viewport on MATSim coordinate (model-space input).
     * The coordinate is transformed into display space when OSM background is active.
     */
    public void centerOnCoord(MStudioCoord matsimCoord) {
        if (matsimCoord == null) return;

        MStudioCoord displayCoord = matsimCoord;
        // Falls back to the MATSim coordinate when the transform returns null, so centering still
        // happens, possibly in the wrong space.
        if (getDrawOsmBackground() && coordinateTransformer.isTransformNeeded()) {
            MStudioCoord transformed = coordinateTransformer.transformMatsimToOsm(matsimCoord);
            if (transformed != null) {
                displayCoord = transformed;
            }
        }
        
        // The minimum zoom depends on the view. OSM display coordinates need a much smaller scale,
        // 0.005, than MATSim units, 0.5. The view zooms in up to that minimum but never zooms out:
        // at scale 0.2 without OSM it jumps to 0.5, at scale 2 it stays 2.
        double zoomScale = getDrawOsmBackground() ? 0.005 : 0.5;
        viewState.setTransform(
            displayCoord.getX(),
            displayCoord.getY(),
            viewState.getScale() > zoomScale ? viewState.getScale() : zoomScale
        );
        repaint();
    }

    /**
     * Returns the model-space anchor coordinate of a selectable element, or null when it cannot be
     * resolved or the type is unknown. For link-based elements, the link is looked up in the
     * network of the layer that owns the element.
     */
    private MStudioCoord coordinateOf(Object element) {
        if (element instanceof Node n) {
            return n.getCoord();
        } else if (element instanceof Link l) {
            return l.getCoord();
        } else if (element instanceof PtStopFacility s) {
            return s.getCoord();
        } else if (element instanceof Facility f) {
            return f.getCoord();
        } else if (element instanceof PtRoute r) {
            // A route is anchored at its start link when that link exists in its transit layer's
            // network, otherwise at its first stop.
            if (r.getNetworkRoute() != null && r.getNetworkRoute().getStartLinkId() != null) {
                Network rNet = networkFor(getTransitLayerForRoute(r));
                Link startLink = rNet != null ? rNet.getLinks().get(r.getNetworkRoute().getStartLinkId()) : null;
                if (startLink != null) return startLink.getCoord();
            }
            // Fallback: Start at first stop
            if (!r.getPtRouteStops().isEmpty()) {
                return r.getPtRouteStops().get(0).getPtStopFacility().getCoord();
            }
            return null;
        } else if (element instanceof VehicleFromEvents vfe) {
            return new MStudioCoord(vfe.vehicle().x(), vfe.vehicle().y());
        } else if (element instanceof PersonFromEvents pfe) {
            return new MStudioCoord(pfe.person().x(), pfe.person().y());
        } else if (element instanceof ActivityFromEvents afe) {
            // An explicit activity coordinate wins. Otherwise the activity's link in its own
            // events layer is used.
            if (afe.activity().coord() != null) return afe.activity().coord();
            Network aeNet = networkFor(getEventsLayerById(afe.layerId()));
            Link link = aeNet != null ? aeNet.getLinks().get(afe.activity().linkId()) : null;
            return link != null ? link.getCoord() : null;
        } else if (element instanceof VehicleMovementHandler.RenderableVehicle rv) {
            return new MStudioCoord(rv.x(), rv.y());
        } else if (element instanceof PersonMovementHandler.RenderablePerson rp) {
            return new MStudioCoord(rp.x(), rp.y());
        } else if (element instanceof ActivityAnalysisHandler.PersonActivityInfo act) {
            // These activities are resolved against the currently edited events layer, not a layer
            // of their own.
            if (act.coord() != null) return act.coord();
            Network actNet = networkFor(getEditEventsLayer());
            Link link = actNet != null ? actNet.getLinks().get(act.linkId()) : null;
            return link != null ? link.getCoord() : null;
        } else if (element instanceof CountStation cs) {
            Network countsNet = networkFor(getCountsLayerFor(cs));
            Link link = (countsNet != null && cs.getLinkId() != null) ? countsNet.getLinks().get(cs.getLinkId()) : null;
            return link != null ? link.getCoord() : null;
        } else if (element instanceof DrtAreaManager.DrtPolygon dp) {
            org.locationtech.jts.geom.Point centroid = dp.getJtsPolygon().getCentroid();
            return new MStudioCoord(centroid.getX(), centroid.getY());
        } else if (element instanceof Signal sig) {
            NetworkLayer signalLayer = networkLayerOfSignal(sig);
            Link link = (signalLayer != null && signalLayer.getNetwork() != null) ? signalLayer.getNetwork().getLinks().get(sig.getLinkId()) : null;
            // A signal is placed at the to-node of its link, where the signal stands at the link's
            // end.
            return link != null ? link.getToNode().getCoord() : null;
        } else if (element instanceof SignalSystem ss) {
            NetworkLayer systemLayer = networkLayerOfSignalSystem(ss);
            if (systemLayer != null && systemLayer.getNetwork() != null) {
                // The system uses the first signal in map order whose link exists; null if none
                // resolve.
                for (Signal s : ss.getSignals().values()) {
                    Link link = systemLayer.getNetwork().getLinks().get(s.getLinkId());
                    if (link != null) return link.getToNode().getCoord();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Centers viewport and selects element in one step.
     * Resolves IDs/lines to concrete model objects first when needed.
     */
    public void centerOnAndSelect(Object element) {
        if (element == null) return;

        Object elementToSelect = element;

        // A line is shown through its first route in map iteration order. A line without routes is
        // ignored.
        if (element instanceof PtLine line) {
            if (line.getRoutes().isEmpty()) return;
            centerOnAndSelect(line.getRoutes().values().iterator().next());
            return;
        } else if (element instanceof Id<?> idObj) {
            var rv = findVehicleStateInAnyEventsLayer((Id) idObj);
            if (rv == null) return;
            elementToSelect = rv;
        }

        MStudioCoord matsimCoord = coordinateOf(elementToSelect);
        if (matsimCoord == null) return;

        MStudioCoord displayCoord = matsimCoord;
        if (getDrawOsmBackground() && coordinateTransformer.isTransformNeeded()) {
            MStudioCoord transformed = coordinateTransformer.transformMatsimToOsm(matsimCoord);
            if (transformed != null) {
                displayCoord = transformed;
            }
        }
        
        // Selection is replaced, not added to. The listener is notified by hand here because the
        // selection is cleared and toggled directly.
        selectionModel.clearSelection();
        selectionModel.toggleSelection(elementToSelect);
        selectionModel.notifyListener();
        
        // The same minimum zoom rule as centerOnCoord: it zooms in if needed but never zooms out.
        double zoomScale = getDrawOsmBackground() ? 0.005 : 0.5;
        viewState.setTransform(
            displayCoord.getX(),
            displayCoord.getY(),
            viewState.getScale() > zoomScale ? viewState.getScale() : zoomScale
        );
        // The highlight gets the model-space coordinate, not the display coordinate used for the
        // transform.
        playPositionHighlight(Collections.singletonList(matsimCoord));
        repaint();
    }

    /**
     * Pans to element center while keeping current zoom and selects it.
     */
    public void panToAndSelect(Object element) {
        if (element == null) return;

        Object elementToSelect = element;
        if (element instanceof PtLine line) {
            if (line.getRoutes().isEmpty()) return;
            panToAndSelect(line.getRoutes().values().iterator().next());
            return;
        } else if (element instanceof Id<?> idObj) {
            var rv = findVehicleStateInAnyEventsLayer((Id) idObj);
            if (rv == null) return;
            elementToSelect = rv;
        }

        MStudioCoord matsimCoord = coordinateOf(elementToSelect);
        if (matsimCoord == null) return;

        MStudioCoord displayCoord = matsimCoord;
        if (getDrawOsmBackground() && coordinateTransformer.isTransformNeeded()) {
            MStudioCoord transformed = coordinateTransformer.transformMatsimToOsm(matsimCoord);
            if (transformed != null) {
                displayCoord = transformed;
            }
        }

        viewState.setTransform(
            displayCoord.getX(),
            displayCoord.getY(),
            viewState.getScale()
        );
        // Unlike centerOnAndSelect, this neither notifies the selection listener, plays a
        // highlight nor repaints.
        selectionModel.clearSelection();
        selectionModel.toggleSelection(elementToSelect);
    }

    /**
     * Initializes counts manager list with the currently loaded base network.
     */
    public void initCountsManager() {
        countsLayers.clear();
        // Replaces all counts layers with a single base layer on the current network. That layer
        // also becomes the edited layer, and layer keys are resynced.
        CountsManager base = new CountsManager(network(), "1");
        countsLayers.add(base);
        editCountsLayer = base;
        syncCountsLayerKeys();
    }

    public void setDynamicLinkAttributes(RailsimDynamicLinkAttributes dynamicLinkAttributes) {
        this.dynamicLinkAttributes = dynamicLinkAttributes;
        // Dynamic link mode is turned on only when data exists with a positive max time. A null
        // argument or max time 0 switches it off.
        boolean hasDynamicData = dynamicLinkAttributes != null && dynamicLinkAttributes.getMaxTime() > 0;
        painter.setDynamicLinkMode(hasDynamicData);
        repaint();
    }

    /**
     * Returns 0 for a missing or empty network and when no node ID holds a digit, so the caller
     * cannot tell "no numeric IDs" apart from "highest ID is 0".
     */
    private long getMaxNodeId() {
        if (network() == null || network().getNodes() == null || network().getNodes().isEmpty()) {
            return 0L;
        }

        // Every digit in an ID is joined into one number: "n12_3" yields 123, and an ID with no
        // digits is skipped. A digit run too long for a long parses as 0 and does not raise the
        // maximum.
        return network().getNodes().keySet().stream()
                .map(id -> id.toString().replaceAll("[^0-9]", ""))
                .filter(s -> !s.isEmpty())
                .mapToLong(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException ignored) {
                        return 0L;
                    }
                })
                .max()
                .orElse(0L);
    }

    /**
     * Returns 0 for a missing or empty network and when no link ID holds a digit.
     */
    private long getMaxLinkId() {
        if (network() == null || network().getLinks() == null || network().getLinks().isEmpty()) {
            return 0L;
        }

        // Parses link IDs the same way as node IDs: "L7a9" yields 79, an ID without digits is
        // skipped, and an overflowing digit run counts as 0.
        return network().getLinks().keySet().stream()
                .map(id -> id.toString().replaceAll("[^0-9]", ""))
                .filter(s -> !s.isEmpty())
                .mapToLong(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException ignored) {
                        return 0L;
                    }
                })
                .max()
                .orElse(0L);
    }

    public void setTrainStatesManager(TrainStatesProcessing trainStatesManager) {
        this.trainStatesManager = trainStatesManager;
        repaint();
    }

    /**
     * Replaces the events layers with the given one, resets trace state and drops selections of removed layers.
     */
    public void setEventsManager(EventsProcessing eventsManager) {
        // At most one layer remains, and a null argument leaves none. Traces are cleared,
        // selections of removed layers dropped and event caches invalidated, so nothing stale is
        // painted.
        eventsLayers.clear();
        if (eventsManager != null) {
            eventsLayers.add(eventsManager);
        }
        editEventsLayer = eventsManager;
        for (EventsProcessing layer : eventsLayers) {
            layer.getVehicleTraceManager().clear();
        }
        vehicleTraceManager.clear();
        if (selectionModel != null) {
            selectionModel.dropSelectionOfMissingEventsLayers();
        }
        syncEventsLayerKeys();
        if (painter != null) {
            painter.invalidateEventsCaches();
        }
        repaint();
    }

    public QuavaRioPainter getPainter() {
        return painter;
    }

    public void setActivityFromPlanStyler(StylerActivityPlan activityFromPlanStyler) {
        if (editPopulationLayer != null) {
            editPopulationLayer.setActivityStyler(activityFromPlanStyler);
        }
        if (painter != null) {
            painter.invalidatePlanActivityCache();
        }
    }

    public void setPlanLegStyler(StylerLegPlan legStyler) {
        if (editPopulationLayer != null) {
            editPopulationLayer.setLegStyler(legStyler);
        }
        if (painter != null) {
            painter.invalidatePlanLegCache();
        }
    }

    /** Sets the node styler of the edited network layer. */
    public void setNodeStyler(StylerNode nodeStyler) {
        if (editNetworkLayer != null) {
            editNetworkLayer.setNodeStyler(nodeStyler);
        }
        if (painter != null) {
            painter.invalidateNodeCache();
        }
    }

    /** Sets the link styler of the edited network layer. */
    public void setLinkStyler(StylerLink linkStyler){
        if (editNetworkLayer != null) {
            editNetworkLayer.setLinkStyler(linkStyler);
        }
    }

    /** Sets the stop styler of the edited transit layer. */
    public void setStopStyler(StylerStop stopStyler){
        if (editTransitLayer != null) {
            editTransitLayer.setStopStyler(stopStyler);
        }
        if (painter != null) {
            painter.invalidateStopCache();
        }
    }

    /** Sets the line styler of the edited transit layer. */
    public void setTransitLineStyler(StylerTransitLine transitLineStyler){
        if (editTransitLayer != null) {
            editTransitLayer.setLineStyler(transitLineStyler);
        }
    }

    /**
     * Configures vehicle styler for movement rendering.
     * Stores styler on active events layer if present, otherwise keeps it on the panel.
     */
    public void setVehicleStyler(StylerVehicle vehicleStyler) {
        if (vehicleStyler == null) {
            return;
        }
        if (editEventsLayer != null) {
            editEventsLayer.setVehicleStyler(vehicleStyler);
        } else {
            this.vehicleStyler = vehicleStyler;
        }
    }

    public void setActivityStyler(StylerActivityEvent activityStyler) {
        if (activityStyler == null) {
            return;
        }
        if (editEventsLayer != null) {
            editEventsLayer.setActivityStyler(activityStyler);
        } else {
            this.activityStyler = activityStyler;
        }
        if (painter != null) {
            painter.invalidateActivityCache();
        }
    }

    public void setTrainStyler(StylerTrain trainStyler) {
        this.trainStyler = trainStyler;
    }

    public StylerActivityEvent getActivityStyler() {
        return editEventsLayer != null ? editEventsLayer.getActivityStyler() : activityStyler;
    }

    /**
     * With no events layers, the panel's own flag applies. Otherwise it is true if any layer draws
     * activities.
     */
    public boolean getDrawActivities() {
        if (eventsLayers.isEmpty()) return drawActivities;
        for (EventsProcessing layer : eventsLayers) {
            if (layer.getDrawActivities()) return true;
        }
        return false;
    }

    public double getActivitySize() {
        return editEventsLayer != null ? editEventsLayer.getActivitySize() : activitySize;
    }

    /**
     * The panel flag is stored too, so the value still applies when layers are later empty.
     */
    public void setDrawActivities(boolean drawActivities) {
        this.drawActivities = drawActivities;
        for (EventsProcessing layer : eventsLayers) {
            layer.setDrawActivities(drawActivities);
        }
        repaint();
    }

    /**
     * Only the panel-level fallback is clamped to at least 0.1; a size on the edited layer is
     * passed through unclamped.
     */
    public void setActivitySize(double size) {
        if (editEventsLayer != null) {
            editEventsLayer.setActivitySize(size);
        } else {
            this.activitySize = Math.max(0.1, size); // avoid zero/negative
        }
        repaint();
    }

    /**
     * The envelope must already be in display coordinates. It is passed to the view as is, with no
     * OSM transform.
     */
    public void zoomToEnvelope(Envelope envelope) {
        viewState.zoomToBox(new Rectangle2D.Double(
                envelope.getMinX(),
                envelope.getMinY(),
                envelope.getWidth(),
                envelope.getHeight()
        ));
    }

    /**
     * Zooms to MATSim envelope.
     * If OSM background is active, envelope is transformed into display coordinates first.
     */
    public void zoomToMatsimEnvelope(Envelope matsimEnvelope) {
        // A null or empty envelope is ignored; an empty JTS envelope has no usable bounds.
        if (matsimEnvelope == null || matsimEnvelope.isNull()) {
            return;
        }

        Envelope displayEnvelope = matsimEnvelope;
        if (getDrawOsmBackground() && getCoordinateTransformer().isTransformNeeded()) {
            CoordinateTransformer transformer = getCoordinateTransformer();
            // The two corners are taken as (minX, maxY) and (maxX, minY). The min/max below
            // re-sorts the transformed values, so the result stays a valid box even if the
            // projection flips an axis.
            MStudioCoord minCoord = new MStudioCoord(matsimEnvelope.getMinX(), matsimEnvelope.getMaxY());
            MStudioCoord maxCoord = new MStudioCoord(matsimEnvelope.getMaxX(), matsimEnvelope.getMinY());

            MStudioCoord transformedMin = transformer.transformMatsimToOsm(minCoord);
            MStudioCoord transformedMax = transformer.transformMatsimToOsm(maxCoord);

            // If either corner fails to transform, the untransformed MATSim envelope is zoomed to
            // unchanged.
            if (transformedMin != null && transformedMax != null) {
                double minX = Math.min(transformedMin.getX(), transformedMax.getX());
                double minY = Math.min(transformedMin.getY(), transformedMax.getY());
                double maxX = Math.max(transformedMin.getX(), transformedMax.getX());
                double maxY = Math.max(transformedMin.getY(), transformedMax.getY());
                displayEnvelope = new Envelope(minX, maxX, minY, maxY);
            }
        }

        zoomToEnvelope(displayEnvelope);
    }

    public StylerPersonFromEvents getPersonStyler() {
        return editEventsLayer != null ? editEventsLayer.getPersonStyler() : personStyler;
    }

    public void setPersonStyler(StylerPersonFromEvents styler) {
        if (styler == null) {
            return;
        }
        if (editEventsLayer != null) {
            editEventsLayer.setPersonStyler(styler);
        } else {
            personStyler = styler;
        }
    }

    /**
     * True if any events layer draws persons; the panel flag applies only without layers.
     */
    public boolean getDrawPersonsFromEvents() {
        if (eventsLayers.isEmpty()) return drawPersonsFromEvents;
        for (EventsProcessing layer : eventsLayers) {
            if (layer.getDrawPersonsFromEvents()) return true;
        }
        return false;
    }

    public void setDrawPersonsFromEvents(boolean draw) {
        this.drawPersonsFromEvents = draw;
        for (EventsProcessing layer : eventsLayers) {
            layer.setDrawPersonsFromEvents(draw);
        }
        repaint();
    }

    public double getPersonSize() {
        return editEventsLayer != null ? editEventsLayer.getPersonSize() : personSize;
    }

    public void setPersonSize(double size) {
        if (editEventsLayer != null) {
            editEventsLayer.setPersonSize(size);
        } else {
            // Clamped to at least 0.1 only when there is no edited events layer.
            this.personSize = Math.max(0.1, size);
        }
        repaint();
    }

    public boolean isRouteSnappingInProgress() {
        return isRouteSnappingInProgress;
    }

    public PtRoute getActiveSnappedRoute() {
        return activeSnappedRoute;
    }

    /**
     * A null path is accepted, and the panel then repaints.
     */
    public void setTemporarySnappedPath(List<Id<Link>> path) {
        this.temporarySnappedPath = path;
        repaint();
    }
}
