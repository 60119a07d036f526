package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StylerFacility;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JPanel;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

public class QuavaRioPanel extends JPanel {
    
	// ----------------------------------------------------------------------
    // Layer collections
    // ----------------------------------------------------------------------

    // Network layers.
    private final List<NetworkLayer> networkLayers = new ArrayList<>();
    private NetworkLayer editNetworkLayer;

    // Transit layers.
    private final List<TransitManager> transitLayers = new ArrayList<>();

    // DRT stops layers.
    private final List<DrtStopsManager> drtStopsLayers = new ArrayList<>();
    private final List<CountsManager> countsLayers = new ArrayList<>();
    private final List<XyTimeManager> xyTimeLayers = new ArrayList<>();

    // Facility layers.
    private final List<FacilitiesManager> facilitiesLayers = new ArrayList<>();
    private FacilitiesManager editFacilitiesLayer;

	/**
	 * The ordered list of layer keys of the study. Each layer family is kept as a
	 * block placed at the anchor given by {@link #layerOrderAnchorFor}.
	 */
    private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();
    // Population plan layers.
    private final List<PopulationManager> populationLayers = new ArrayList<>();
    private PopulationManager editPopulationLayer;

    /**
     * Create a rail link with the given id between two nodes, add it to the
     * network and, when there is an edit network layer, to its link index.
     */
    private Link createAndAddRailLink(Node from, Node to, String resourceId, long explicitId) {
        Id<Link> newLinkId = Id.createIdForLink(String.valueOf(explicitId));
        Link newLink = new Link(newLinkId, from, to);
        // The length is the straight-line distance between the node coordinates, in the units of
        // the network CRS.
        newLink.setLengthMeters(MStudioNetworkUtils.getEuclideanDistance(from.getCoord(), to.getCoord()));
        newLink.setAllowedModes(Collections.singleton("rail"));
        newLink.getAttributes().putAttribute("railsimTrainCapacity", Integer.valueOf(1));
        newLink.getAttributes().putAttribute("railsimResourceId", resourceId);
        network().addLink(newLink);
        if (editNetworkLayer != null) {
            MStudioCoord fromCoord = newLink.getFromNode().getCoord();
            MStudioCoord toCoord = newLink.getToNode().getCoord();
            // Envelope sorts its x and y pairs itself, so the from and to order does not matter;
            // the index entry is the link's bounding box, and it is keyed by link id.
            Envelope linkEnvelope = new Envelope(fromCoord.getX(), toCoord.getX(), fromCoord.getY(), toCoord.getY());
            editNetworkLayer.getLinkSpatialIndex().insert(linkEnvelope, newLink.getId());
        }
        return newLink;
    }

    /** Create a rail link with the next free link id. */
    private Link createAndAddRailLink(Node from, Node to, String resourceId) {
        // The next id is max plus one; for example, a maximum of 41 gives link "42". This assumes
        // the link ids are numeric.
        return createAndAddRailLink(from, to, resourceId, getMaxLinkId() + 1L);
    }

	public MapBackground getMapBackground() {
			return mapBackground;
	}

	private Color backgroundColor = Color.WHITE;
	private final MapBackground mapBackground = new MapBackground();
	
	 public Color getBackgroundColor() { return backgroundColor; }
	    public void setBackgroundColor(Color c) {
	        this.backgroundColor = c;
	        repaint();
	    }

	public void setTileOpacity(float opacity) {
			mapBackground.setTileOpacity(opacity);
			repaint();
		}

    public void setBackgroundPattern(MapBackground.Pattern pattern) {
			mapBackground.setPattern(pattern);
			repaint();
		}

    public void setBackgroundGridGapMetres(double gap) {
			mapBackground.setGridGapMetres(gap);
			repaint();
		}

    /** Snapshot the map colour and the map background settings. */
	public MapBackground.Config exportBackgroundConfig() {
			return mapBackground.exportConfig(backgroundColor);
		}

    /** Apply a loaded background config. */
	public void importBackgroundConfig(MapBackground.Config cfg) {
			if (cfg == null)
				return;
			mapBackground.importConfig(cfg);
			// A config without a colour keeps the current one, so older configs do not reset it to
			// null.
			if (cfg.backgroundColor != null)
				backgroundColor = cfg.backgroundColor;
			repaint();
		}

	// Points of the path currently being drawn.
	private final List<Point2D> currentPathPoints = new ArrayList<>();
    private final QuavaRioPainter painter;
    private final QuavaRioGuiApp appReference;

    public List<Point2D> getCurrentPathPoints() {
        return currentPathPoints;
    }

    public void resetMultipleNodeLinkDrawingState() {
        if (!currentPathPoints.isEmpty()) {
            currentPathPoints.clear();
            repaint();
        }
    }

    public void onDataChanged() {
        // Settle any pending CRS change; re-projected layers need fresh positions.
        if (crsService.settlePending()) {
            invalidateCachedPositions();
        }
        clearStopModeCaches();
        // Invalidate the paint caches so the next paint works from fresh data.
        painter.invalidateTransitLineCache();
        painter.invalidateStopCache();
        painter.invalidateLinkCache();
        painter.invalidatePlanLegCache();
        painter.invalidatePlanActivityCache();
        painter.invalidateFacilityCache();
        // Indices are rebuilt after the caches are invalidated and before the app is notified, so
        // listeners already see fresh indices.
        buildAllSpatialIndices();
        if (appReference != null) appReference.notifyDataChanged();
        repaint();
    }
    
    /**
     * Build spatial indices (Quadtree) for all loaded layer data.
     */
    private void buildAllSpatialIndices() {
        // Network layers.
        for (NetworkLayer layer : networkLayers) {
            layer.buildSpatialIndices();
        }
        // Counts — (re)point each layer at its bound Network before indexing.
        for (CountsManager layer : countsLayers) {
            // Counts are pointed at their bound network again first, since a reload can replace
            // the Network object their index is built from.
            Network n = networkFor(layer);
            if (n != null) layer.setNetwork(n);
            layer.buildSpatialIndex();
        }
        // DRT stops.
        for (DrtStopsManager layer : drtStopsLayers) {
            layer.buildSpatialIndex();
        }
        // XY-Time.
        for (XyTimeManager layer : xyTimeLayers) {
            layer.buildSpatialIndex();
        }
        // Transit layers — a layer that owns a network layer is first pointed at
        // its bound Network; route bounds come from the painter when there is one.
        for (TransitManager layer : transitLayers) {
            // Only a transit layer that owns a network layer is rebound; other transit layers keep
            // the network they already have.
            if (networkLayerIdOwnedBy(layer) != null) {
                Network n = networkFor(layer);
                if (n != null) layer.setNetwork(n);
            }
            // With no painter, null is passed, and route bounds must come from the layer itself.
            layer.buildSpatialIndices(painter != null
                    ? painter::getRouteNativeBounds : null);
        }
        // Facility layers — each builds its own spatial index.
        for (FacilitiesManager layer : facilitiesLayers) {
            layer.buildSpatialIndex();
        }
        // Plan layers — activity + leg quadtrees per layer.
        for (PopulationManager layer : populationLayers) {
            layer.buildSpatialIndices();
        }
    }

    /**
	 * Active facility manager — thin delegation only.
	 */
    public FacilitiesManager getFacilitiesManager() { return editFacilitiesLayer; }

    // ---- Facility layers ----

    public List<FacilitiesManager> getFacilitiesLayers() { return Collections.unmodifiableList(facilitiesLayers); }
    public FacilitiesManager getEditFacilitiesLayer() { return editFacilitiesLayer; }

    public void setEditFacilitiesLayer(FacilitiesManager layer) {
        if (layer != null && facilitiesLayers.contains(layer)) editFacilitiesLayer = layer;
    }

    public FacilitiesManager getFacilitiesLayerById(String layerId) {
        // A null id means the first layer; in a non-empty list this is the layer added most
        // recently at the front, or the one placed there by reordering.
        if (layerId == null) return facilitiesLayers.isEmpty() ? null : facilitiesLayers.get(0);
        for (FacilitiesManager layer : facilitiesLayers) {
            if (layer.getLayerId().equals(layerId)) return layer;
        }
        return null;
    }

    /**
     * The layer whose facilities hold this very facility object under its id.
     * Falls back to the edit layer.
     *
     * @param facility the facility whose owner we want
     * @return the owning layer, or the edit layer
     */
    public FacilitiesManager getFacilitiesLayerFor(Facility facility) {
        if (facility != null) {
            for (FacilitiesManager layer : facilitiesLayers) {
                if (layer.getFacilities() != null
                        && layer.getFacilities().getFacilities().get(facility.getId()) == facility) {
                    return layer;
                }
            }
        }
        return editFacilitiesLayer;
    }

    /** Add a new (empty, explicit) facility layer and return it. */
    public FacilitiesManager addFacilitiesLayer(String name) {
        FacilitiesManager layer = new FacilitiesManager(name);
        layer.setExplicit(true);
        facilitiesLayers.add(0, layer);
        syncFacilitiesLayerKeys();
        return layer;
    }

    /**
     * Remove a facility layer. The last remaining facility layer cannot be
     * removed.
     */
    public void removeFacilitiesLayer(FacilitiesManager layer) {
        // At least one layer always stays, so the edit layer can always be set again from index 0.
        if (layer == null || facilitiesLayers.size() <= 1) return;
        facilitiesLayers.remove(layer);
        // Read after the removal, so the new edit layer is the first remaining one.
        if (editFacilitiesLayer == layer) editFacilitiesLayer = facilitiesLayers.get(0);
        syncFacilitiesLayerKeys();
        if (painter != null) painter.invalidateFacilityCache();
    }

    /** Index of a facility layer, or -1. */
    public int indexOfFacilitiesLayer(FacilitiesManager layer) {
        return facilitiesLayers.indexOf(layer);
    }

    /**
     * Re-insert a layer removed by {@link #removeFacilitiesLayer} at the given
     * position, and rebuild its index. A no-op if the layer is already present.
     */
    public void insertFacilitiesLayer(FacilitiesManager layer, int index) {
        if (layer == null || facilitiesLayers.contains(layer)) return;
        // The index is clamped to [0, size]; for example index 7 with three layers inserts at 3,
        // and -2 inserts at 0.
        int at = Math.max(0, Math.min(index, facilitiesLayers.size()));
        facilitiesLayers.add(at, layer);
        // The index is rebuilt because the layer may have changed while it was outside the list
        // and buildAllSpatialIndices did not cover it.
        layer.buildSpatialIndex();
        syncFacilitiesLayerKeys();
        if (painter != null) painter.invalidateFacilityCache();
    }

    /**
     * The default name for a new facility layer, one not taken by any existing
     * facility layer.
     */
    public String nextFacilitiesLayerName() {
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (FacilitiesManager layer : facilitiesLayers) taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    /**
     * True when any facility layer actually has data loaded.
     */
    public boolean hasAnyFacilitiesData() {
        for (FacilitiesManager layer : facilitiesLayers) {
            if (layer.isFacilitiesLoaded()) return true;
        }
        return false;
    }

    /**
     * The facility layers that could supply a population's activities. Only
     * layers that actually carry data are candidates.
     *
     * <p>When both the population and a facility layer name a real network they
     * must match. A layer without one, or bound to the generic "network-main",
     * is compatible with anything.</p>
     */
    public List<FacilitiesManager> facilitiesLayersFor(PopulationManager populationLayer) {
        List<FacilitiesManager> loaded = new ArrayList<>();
        for (FacilitiesManager candidate : facilitiesLayers) {
            if (candidate.isFacilitiesLoaded()) loaded.add(candidate);
        }
        if (populationLayer == null) return loaded;

        String populationNetwork = normalizedNetworkLayerId(populationLayer.getNetworkLayerId());
        // A population with no real network accepts every loaded layer, without filtering.
        if (populationNetwork == null) return loaded;

        List<FacilitiesManager> sameNetwork = new ArrayList<>();
        for (FacilitiesManager candidate : loaded) {
            String facilitiesNetwork = normalizedNetworkLayerId(candidate.getNetworkLayerId());
            // A facilities layer with no network, or bound to "network-main", counts as compatible
            // with every population.
            if (facilitiesNetwork == null || facilitiesNetwork.equals(populationNetwork)) {
                sameNetwork.add(candidate);
            }
        }
        // With nothing compatible, offer all loaded ones.
        return sameNetwork.isEmpty() ? loaded : sameNetwork;
    }

    /**
     * The facility layer a population should resolve its activities against: the
     * one it is bound to if that is compatible, else the only candidate, else
     * null. Does not change the binding.
     */
    public FacilitiesManager facilitiesLayerFor(PopulationManager populationLayer) {
        if (populationLayer == null) return null;
        List<FacilitiesManager> candidates = facilitiesLayersFor(populationLayer);
        String boundId = populationLayer.getFacilitiesLayerId();
        // getFacilitiesLayerById(null) would return the first layer, so a null binding is mapped
        // to null here rather than passed on.
        FacilitiesManager bound = (boundId == null) ? null : getFacilitiesLayerById(boundId);
        // The bound layer is used only if it is still a candidate; a binding to a layer with no
        // data, or to a layer on another network, is ignored.
        if (bound != null && candidates.contains(bound)) return bound;
        // With no valid binding, the choice is made only when it is unambiguous; two or more
        // candidates give null.
        if (candidates.size() == 1) return candidates.get(0);
        return null;
    }

    /**
     * The population layers with data that resolve their activities in this
     * facilities layer.
     */
    public List<PopulationManager> populationLayersResolvingIn(FacilitiesManager facilitiesLayer) {
        List<PopulationManager> dependents = new ArrayList<>();
        if (facilitiesLayer == null) return dependents;
        for (PopulationManager population : populationLayers) {
            if (!population.hasData()) continue;
            if (facilitiesLayerFor(population) == facilitiesLayer) dependents.add(population);
        }
        return dependents;
    }

    /**
     * The facilities in a layer that carry a link id, either set directly or as
     * a "linkId" attribute.
     */
    public List<Facility> facilitiesNamingALink(FacilitiesManager facilitiesLayer) {
        List<Facility> named = new ArrayList<>();
        if (facilitiesLayer == null || facilitiesLayer.getFacilities() == null) return named;
        for (Facility f : facilitiesLayer.getFacilities().getFacilities().values()) {
            boolean hasId = (f.getLinkId() != null)
                || (f.getAttributes() != null && f.getAttributes().getAttribute("linkId") != null);
            if (hasId) named.add(f);
        }
        return named;
    }

    /**
     * Clear the link id, and the "linkId" attribute, of every facility in the
     * layer that names a link, and return those facilities.
     */
    public List<Facility> clearFacilityLinkIds(FacilitiesManager facilitiesLayer) {
        // The returned facilities are the ones changed, so the caller can restore their ids.
        List<Facility> changed = facilitiesNamingALink(facilitiesLayer);
        for (Facility f : changed) {
            f.setLinkId(null);
            if (f.getAttributes() != null) f.getAttributes().removeAttribute("linkId");
        }
        return changed;
    }

    /**
     * Point a facilities layer at another network layer, and return the
     * populations resolving in it; these are moved to the same network and bound
     * explicitly to the facilities layer.
     */
    public List<PopulationManager> reassignFacilitiesLayerToNetwork(
            FacilitiesManager facilitiesLayer, NetworkLayer target) {
        // Dependants are collected before the network is changed, because changing it can alter
        // which layer facilitiesLayerFor picks.
        List<PopulationManager> dependants = populationLayersResolvingIn(facilitiesLayer);
        if (facilitiesLayer == null || target == null) return dependants;

        facilitiesLayer.setNetworkLayerId(target.getLayerId());
        for (PopulationManager dependant : dependants) {
            dependant.setNetworkLayerId(target.getLayerId());
            // The binding is set explicitly, so the population keeps resolving in this layer even
            // if more candidates show up on the new network.
            dependant.setFacilitiesLayerId(facilitiesLayer.getLayerId());
        }
        return dependants;
    }

    /** The comparable form of a layer's network id, or null for none or "network-main". */
    private static String normalizedNetworkLayerId(String boundId) {
        return (boundId == null || "network-main".equals(boundId)) ? null : boundId;
    }

    /**
     * Ensure there is one {@link Layer.LayerType#FACILITIES} key in the order per
	 * facilities layer, placed as one block at the facilities anchor.
	 */
    public void syncFacilitiesLayerKeys() {
        int anchor = layerOrderAnchorFor(Layer.LayerType.FACILITIES);
        // Keep the facilities keys that still belong to a layer, in their current order;
        // new layers' keys go in front of them.
		List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.FACILITIES) continue;
            for (FacilitiesManager layer : facilitiesLayers) {
                if (layer.getLayerId().equals(key.subId())) { existing.add(key); break; }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (FacilitiesManager layer : facilitiesLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(Layer.LayerType.FACILITIES, layer.getLayerId());
            if (!existing.contains(key)) wanted.add(key);
        }
        // New layers' keys come first, then the surviving keys in their current order; a layer
        // added with add(0, ...) therefore ends up at the front of the block.
        wanted.addAll(existing);

        // Every facilities key is dropped, including keys of removed layers and any without a
        // subId, then the rebuilt block is put back as one contiguous run.
        layerOrder.removeIf(key -> key.type() == Layer.LayerType.FACILITIES);
        // Clamp the anchor: removing this family's keys can shrink the order below the anchor
        // position, and List.addAll would throw IndexOutOfBoundsException for an index past the
        // end.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
        reorderFacilitiesLayersFromLayerOrder();
    }

    /**
     * Reorder the facilities list to match the order of the facilities keys in
	 * the layer order.
	 */
    public void reorderFacilitiesLayersFromLayerOrder() {
        List<FacilitiesManager> reordered = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.FACILITIES || key.subId() == null) continue;
            for (FacilitiesManager layer : facilitiesLayers) {
                // The contains check keeps a layer from being added twice when the order holds
                // duplicate keys for the same id.
                if (layer.getLayerId().equals(key.subId()) && !reordered.contains(layer)) {
                    reordered.add(layer);
                }
            }
        }
        // Layers without a key go at the end, so nothing goes missing.
        for (FacilitiesManager layer : facilitiesLayers) {
            if (!reordered.contains(layer)) reordered.add(layer);
        }
        // The list is refilled in place, not replaced, because it is final and getFacilitiesLayers
        // hands out a live unmodifiable view of it.
        facilitiesLayers.clear();
        facilitiesLayers.addAll(reordered);
    }

    // ----- Convenience single-layer bridge for the painter / app wiring -----
	public void setFacilitiesManager(FacilitiesManager fm) {
        facilitiesLayers.clear();
        // A null manager is replaced with an empty one, so the list is never empty and the edit
        // layer is never null after this call.
        facilitiesLayers.add(fm != null ? fm : new FacilitiesManager());
        editFacilitiesLayer = facilitiesLayers.get(0);
        editFacilitiesLayer.buildSpatialIndex();
        syncFacilitiesLayerKeys();
        // The painter's facility cache refers to the old layer objects; drop it.
        buildAllSpatialIndices();
        if (painter != null) painter.invalidateFacilityCache();
        repaint();
    }

    /** Spatial index of the edit facility layer, or an empty one. */
    public Quadtree getFacilitySpatialIndex() {
        // With no edit layer, a new empty Quadtree is returned, so an insert into it is lost.
        return editFacilitiesLayer != null
	            ? editFacilitiesLayer.getSpatialIndex()
	            : new Quadtree();
    }

    // ----------------------------------------------------------------------
    // Property delegation
    // ----------------------------------------------------------------------

    /**
     * True when any facility layer is visible; the setter applies to every
	 * facility layer.
	 */
    public boolean getDrawFacilities() {
        for (FacilitiesManager layer : facilitiesLayers) if (layer.isVisible()) return true;
        return false;
    }
    public void setDrawFacilities(boolean v) {
        for (FacilitiesManager layer : facilitiesLayers) layer.setVisible(v);
        if (painter != null) painter.invalidateFacilityCache();
        repaint();
    }
    public boolean getDrawFacilityConnectors() {
        // The getter reads only the edit layer, while the setter writes to every layer; the two
        // can disagree if layers were set one by one.
        return editFacilitiesLayer != null && editFacilitiesLayer.isDrawConnectors();
    }
    public void setDrawFacilityConnectors(boolean v) {
        for (FacilitiesManager layer : facilitiesLayers) layer.setDrawConnectors(v);
        if (painter != null) painter.invalidateFacilityCache();
        repaint();
    }
    public double getFacilitySize() {
        // 20.0 is returned only when there is no edit layer.
        return editFacilitiesLayer != null ? editFacilitiesLayer.getSize() : 20.0;
    }
    public void setFacilitySize(double s) {
        if (editFacilitiesLayer != null) editFacilitiesLayer.setSize(s);
        if (painter != null) painter.invalidateFacilityCache();
        repaint();
    }
    public StylerFacility getFacilityStyler() {
        return editFacilitiesLayer != null ? editFacilitiesLayer.getStyler() : new StylerFacility();
    }
    public void setFacilityStyler(StylerFacility s) {
        // Only the edit layer gets the styler, unlike visibility and connectors, which apply to
        // every layer.
        if (editFacilitiesLayer != null) editFacilitiesLayer.setStyler(s);
        if (painter != null) painter.invalidateFacilityCache();
    }
    
    // ----------------------------------------------------------------------
    // Plan-element spatial index accessors
    // ----------------------------------------------------------------------

    public Quadtree getPlanActivitySpatialIndex() {
        return editPopulationLayer != null
	            ? editPopulationLayer.getActivitySpatialIndex()
	            : new Quadtree();
    }
    public Quadtree getPlanLegSpatialIndex() {
        return editPopulationLayer != null
	            ? editPopulationLayer.getLegSpatialIndex()
	            : new Quadtree();
    }

    // ----------------------------------------------------------------------
    // Convenience bridge — active manager accessors.
    // ----------------------------------------------------------------------
    public PopulationManager getPopulationManager() { return editPopulationLayer; }

    // =====================================================================
    // Multiple population layers — lookup, naming, add/remove
    // =====================================================================

    /** Replace the population layer list with one holding a single manager. */
	public void setPopulationManager(PopulationManager pm) {
        populationLayers.clear();
        // As with facilities, null becomes an empty manager, so there is always one population
        // layer to edit.
        populationLayers.add(pm != null ? pm : new PopulationManager());
        editPopulationLayer = populationLayers.get(0);
        syncPopulationLayerKeys();
        buildAllSpatialIndices();
        if (painter != null) painter.invalidatePlanLegCache();
        if (painter != null) painter.invalidatePlanActivityCache();
        repaint();
    }

    public List<PopulationManager> getPopulationLayers() {
        return Collections.unmodifiableList(populationLayers);
    }

    public PopulationManager getEditPopulationLayer() { return editPopulationLayer; }

    public void setEditPopulationLayer(PopulationManager layer) {
        if (layer != null && populationLayers.contains(layer)) editPopulationLayer = layer;
    }

    public PopulationManager getPopulationLayerById(String layerId) {
        if (layerId == null) return populationLayers.isEmpty() ? null : populationLayers.get(0);
        for (PopulationManager layer : populationLayers) {
            if (layer.getLayerId().equals(layerId)) return layer;
        }
        return null;
    }

    /**
     * Resolve a plan-element id to the live element it names, or null when
     * the id has no layer, the layer is gone, the plan is not found, or the
     * index no longer points at an element.
     */
    public PlanElement planElementOf(PlanElementId id) {
        if (id == null || id.layerId() == null) return null;
        // Going through getPopulationLayerById means a layer id that is no longer present yields
        // null, not the first layer, because the id is non-null here.
        PopulationManager owner = getPopulationLayerById(id.layerId());
        if (owner == null) return null;
        Plan plan = owner.planOf(id);
        // The index is checked against the current element count because the plan can shrink after
        // the id was made; an out-of-range id gives null instead of an exception.
        if (plan == null || id.elementIndex() < 0 || id.elementIndex() >= plan.getPlanElements().size()) {
            return null;
        }
        return plan.getPlanElements().get(id.elementIndex());
    }

    /**
     * The population layer that owns a person. Falls back to the edit layer.
     */
    public PopulationManager getPopulationLayerFor(Person person) {
        if (person != null) {
            for (PopulationManager layer : populationLayers) {
                if (layer.owns(person)) return layer;
            }
        }
        return editPopulationLayer;
    }

    /**
     * Every person in every loaded population, in layer order.
     */
    public Iterable<Person> allPersonsOfAllPopulations() {
        List<Person> all = new ArrayList<>();
        for (PopulationManager layer : populationLayers) {
            if (layer.getPopulation() != null) {
                all.addAll(layer.getPopulation().getPersons().values());
            }
        }
        return all;
    }

    /** Add a new (empty, explicit) population layer and return it. */
	public PopulationManager addPopulationLayer(String name) {
        PopulationManager layer = new PopulationManager(name);
        layer.setExplicit(true);
        populationLayers.add(0, layer);
        syncPopulationLayerKeys();
        return layer;
    }

    /**
     * Remove a population layer. The last one cannot be removed — there is
     * always a defined edit layer.
     */
	public void removePopulationLayer(PopulationManager layer) {
        // The last layer always stays, so editPopulationLayer is never left pointing at a removed
        // layer.
        if (layer == null || populationLayers.size() <= 1) return;
        populationLayers.remove(layer);
        if (editPopulationLayer == layer) editPopulationLayer = populationLayers.get(0);
        syncPopulationLayerKeys();
    }

    /** Index of a population layer in {@link #populationLayers}, or -1. */
    public int indexOfPopulationLayer(PopulationManager layer) {
        return populationLayers.indexOf(layer);
    }

    /** Re-insert a removed population layer at {@code index} (undo of a delete). */
    public void insertPopulationLayer(PopulationManager layer, int index) {
        if (layer == null || populationLayers.contains(layer)) return;
        // The same clamp as insertFacilitiesLayer, so any index is accepted.
        int at = Math.max(0, Math.min(index, populationLayers.size()));
        populationLayers.add(at, layer);
        layer.buildSpatialIndices();
        syncPopulationLayerKeys();
    }

    /**
     * The default name for a new population layer, one not taken by any
     * existing population layer.
     */
    public String nextPopulationLayerName() {
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (PopulationManager layer : populationLayers) taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    /** True when any population layer actually has data loaded. */
    public boolean hasAnyPopulationData() {
        for (PopulationManager layer : populationLayers) {
            if (layer.hasData()) return true;
        }
        return false;
    }

    /**
     * Keep one activities key and one legs key per population layer in the
     * layer order, dropping keys of layers that are gone, then reorder the
     * population layers to match.
     */
	public void syncPopulationLayerKeys() {
        syncPopulationSlots(Layer.LayerType.ACTIVITIES_FROM_PLANS);
        // Activities and legs are separate key types, so each population layer has two entries in
        // the order, each kept in its own block.
        syncPopulationSlots(Layer.LayerType.LEGS_FROM_PLANS);
        // The list order follows the activities keys first, because that block is visited first;
        // the legs keys only affect layers with no activities key.
        reorderPopulationLayersFromLayerOrder();
    }

    private void syncPopulationSlots(Layer.LayerType type) {
        // The anchor is read before this type's keys are removed, so it is the position in the
        // order as it stood on entry.
        int anchor = layerOrderAnchorFor(type);
        List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != type) continue;
            for (PopulationManager layer : populationLayers) {
                if (layer.getLayerId().equals(key.subId())) { existing.add(key); break; }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (PopulationManager layer : populationLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(type, layer.getLayerId());
            if (!existing.contains(key)) wanted.add(key);
        }
        wanted.addAll(existing);

        layerOrder.removeIf(key -> key.type() == type);
        // Same clamp as for facilities; the anchor is taken before this type's keys are removed,
        // so it can exceed the shrunken list.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
    }

}
