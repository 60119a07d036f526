package de.quavario.studio.drt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.io.PtScheduleReader;
import de.quavario.simInfra.io.PtScheduleWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.NetworkBoundLayer;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StylerStop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * A layer of DRT stops held as a stop-facility schedule, with a quadtree over stop coordinates
 * that every bulk mutation rebuilds so map lookups see the same stops as the schedule.
 */
public class DrtStopsManager implements NetworkBoundLayer, CrsLayer {
    /**
     * Shared across all instances so each layer id is unique within the process, e.g.
     * "drt-stops-1", "drt-stops-2".
     */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();
	private static final String DEFAULT_NAME = "1";

	private PtSchedule drtSchedule;
	private final String layerId;
	private String name = DEFAULT_NAME;
	private boolean explicit = false;
	private File sourceFile;
	private String networkLayerId;
	private boolean visible = true;
	private double size = 200.0;
	private StylerStop styler = new StylerStop();
	private Quadtree spatialIndex;

	public DrtStopsManager() {
		this.layerId = "drt-stops-" + ID_SEQUENCE.incrementAndGet();
		this.spatialIndex = new Quadtree();
		this.drtSchedule = new PtSchedule();
	}

	public DrtStopsManager(String name) {
		this();
		this.name = name;
	}

	/** DRT stops own their own coordinate system; it is declared on the
	 *  schedule's attributes. */
	private final LayerCrs layerCrs = new LayerCrs();

	@Override
	public LayerCrs layerCrs() {
		return layerCrs;
	}

	@Override
	public CrsLayer crsParent(QuavaRioPanel panel) {
		return panel.networkLayerFor(this);
	}

	@Override
	public String crsLabel() {
		return getDisplayName();
	}

	@Override
	public String declaredCrs() {
		return drtSchedule != null ? CrsLayer.declaredIn(drtSchedule.getAttributes()) : null;
	}

	@Override
	public void reproject(java.util.function.UnaryOperator<MStudioCoord> op) {
		if (drtSchedule == null) {
			return;
		}
		for (PtStopFacility stop : drtSchedule.getFacilities().values()) {
			if (stop.getCoord() != null) {
				// Each coordinate is replaced by the operator's result; stops without a coordinate
				// are left untouched and stay out of the index.
				stop.setCoord(op.apply(stop.getCoord()));
			}
		}
		// The quadtree keys on coordinates, so after moving every stop the old entries would point
		// at stale positions.
		buildSpatialIndex();
	}

	@Override
	public void crsChanged(String crs) {
		if (drtSchedule != null) {
			CrsLayer.declareIn(drtSchedule.getAttributes(), crs);
		}
	}

	@Override
	public boolean hasCoordinates() {
		return hasStops();
	}

	public PtSchedule getDrtSchedule() {
		return drtSchedule;
	}
	
	public String getLayerId() {
        return layerId;
    }

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Blank or null names fall back to the default, so the tree label never gets an empty name
		// part.
		this.name = (name == null || name.isBlank()) ? DEFAULT_NAME : name.trim();
	}

	public boolean isExplicit() {
		return explicit;
	}

	public void setExplicit(boolean explicit) {
		this.explicit = explicit;
	}

	/** File the stops were loaded from, if any. */
	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	/** Id of the network layer this layer's stops should be connected to. */
	@Override
	public String getNetworkLayerId() {
		return networkLayerId;
	}

	@Override
	public void setNetworkLayerId(String networkLayerId) {
		this.networkLayerId = networkLayerId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Stop symbol size. */
	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	/** Style descriptor for the stops; never null. */
	public StylerStop getStyler() {
		return styler;
	}

	public void setStyler(StylerStop styler) {
		// A null styler is ignored, which keeps the getter's never-null promise.
		if (styler != null) {
			this.styler = styler;
		}
	}

	/** Returns the spatial index, rebuilding it lazily if necessary. */
	public Quadtree getSpatialIndex() {
		if (this.spatialIndex == null) {
			buildSpatialIndex();
		}
		return spatialIndex;
	}

	/** Rebuilds the spatial index from the current contents of the DRT schedule. */
	public void buildSpatialIndex() {
		// A fresh tree is always created, even with no schedule, so callers of getSpatialIndex
		// never receive null after a rebuild.
		this.spatialIndex = new Quadtree();
		if (this.drtSchedule == null) {
			return;
		}
		for (PtStopFacility stop : this.drtSchedule.getFacilities().values()) {
			MStudioCoord c = stop.getCoord();
			if (c == null) continue;
			// Each stop is inserted as a zero-size envelope at its point and stored by id, not by
			// object, so queries return ids to look up in the schedule.
			this.spatialIndex.insert(
					new Envelope(c.getX(), c.getX(), c.getY(), c.getY()),
					stop.getId());
		}
	}

	/** Tree-row label for this layer. */
	public String getDisplayName() {
		return Layer.rowLabel("DRT Stops", getName(), false);
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
	
	/**
     * Checks if this manager contains any loaded DRT stops.
     */
	public boolean hasStops() {
		return drtSchedule != null && !drtSchedule.getFacilities().isEmpty();
	}

	/**
     * Clears all DRT stops from the manager.
     */
	public void clearAllStops() {
		// Clearing keeps the same schedule object, so its attributes, including the declared CRS,
		// survive.
		if (this.drtSchedule != null && this.drtSchedule.getFacilities() != null) {
			this.drtSchedule.getFacilities().clear();
		}
		buildSpatialIndex();
	}

	/**
     * Adds a collection of stops to the manager.
     */
	public void addStops(Collection<PtStopFacility> stopsToAdd) {
		if (stopsToAdd == null || stopsToAdd.isEmpty()) {
			return;
		}
		for (PtStopFacility stop : stopsToAdd) {
			// Assumes a schedule exists; the constructors always create one and loading replaces
			// it.
			drtSchedule.addStopFacility(stop);
		}
		buildSpatialIndex();
	}

	/**
     * Loads stops from a file, replacing current contents.
     * @throws Exception if the file cannot be read.
     */
	public void loadStops(File file, Consumer<String> logger) throws Exception {
		logger.accept("Reading DRT stops from " + file.getName() + "...");
		MStudioScenarioContainer tempScenario = new MStudioScenarioContainer();
		// Reading into a throwaway scenario means a failed read throws before the current
		// schedule, source file and index are touched.
		new PtScheduleReader(tempScenario).readFile(file.getAbsolutePath(), logger);
		this.drtSchedule = tempScenario.getPtSchedule();
		this.sourceFile = file;
		buildSpatialIndex();
		logger.accept(" Done.\n");
	}

	/**
     * Saves the current DRT stops to a file; nothing is written if there are no stops.
     */
	public void saveStops(File file) throws IOException {
		saveStops(file, null);
	}

	/**
     * Saves the DRT stops, transforming their coordinates with the given
     * operator (may be null) on the way out.
     */
	public void saveStops(File file, java.util.function.UnaryOperator<MStudioCoord> toFileCrs) throws IOException {
		// With no stops the method returns early, so an existing file at that path is left as it
		// was.
		if (!hasStops()) {
			return;
		}
		new PtScheduleWriter(drtSchedule).setCoordinateTransform(toFileCrs).write(file.getAbsolutePath());
	}
    
    /**
     * Adds a new DRT stop to the schedule at the location of the given node.
     * @param atNode The node whose coordinate is used for the stop.
     * @param stopFacilityIdStr The desired ID for the new stop facility, also used as its name.
     * @param underlyingLink The link to which this new stop should be associated; may be null.
     * @return The created PtStopFacility, or null if the ID already exists.
     */
	public PtStopFacility addStopFacility(Node atNode, String stopFacilityIdStr, Link underlyingLink) {
		Id<PtStopFacility> facilityId = Id.createId(stopFacilityIdStr, PtStopFacility.class);

		if (drtSchedule.getFacilities().containsKey(facilityId)) {
			return null;
		}

		// the link is optional
		Id<Link> linkId = (underlyingLink != null) ? underlyingLink.getId() : null;

		PtStopFacility newStop = new PtStopFacility(facilityId, 
													new MStudioCoord(atNode.getCoord().getX(), atNode.getCoord().getY()), 
													false);
		newStop.setPtStopName(stopFacilityIdStr);
		newStop.setLinkId(linkId); // Set the link ID on the stop itself
		drtSchedule.addStopFacility(newStop);

		// Keep the spatial index in sync for the new stop (no full rebuild).
		MStudioCoord c = newStop.getCoord();
		if (c != null) {
			// Only the one new entry is added; getSpatialIndex builds the full index first if none
			// exists yet.
			getSpatialIndex().insert(new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), newStop.getId());
		}

		return newStop;
	}
	
	
    /**
     * Removes multiple DRT stops from the schedule based on their IDs.
     * @param stopsToDelete A set of Id objects for the stops to remove.
     */
	public void removeStops(Set<Id<PtStopFacility>> stopsToDelete) {
		for (Id<PtStopFacility> stopId : stopsToDelete) {
			PtStopFacility stopObj = this.drtSchedule.getFacilities().get(stopId);
			if (stopObj != null) {
				drtSchedule.removeStopFacility(stopObj);
			}
		}
		buildSpatialIndex();
		// The count is of requested ids, including ones that were not present.
		System.out.println("Removed " + stopsToDelete.size() + " stop facilities from the main schedule list.");
	}

	/**
     * Removes a collection of stops from the manager.
     */
	public void removeStops(Collection<PtStopFacility> stopsToRemove) {
		if (stopsToRemove == null || stopsToRemove.isEmpty()) {
			return;
		}
		for (PtStopFacility stop : stopsToRemove) {
			drtSchedule.removeStopFacility(stop);
		}
		buildSpatialIndex();
	}
    
    /**
     * Suggests a unique ID for a new DRT stop.
     * @param linkId The base for the ID.
     * @return A unique suggested stop ID string.
     */
	public String suggestNextStopId(String linkId) {
		// Returns the bare base id if free, otherwise the first free suffix starting at 2, e.g.
		// "drt_stop_L1", then "drt_stop_L1_2", "drt_stop_L1_3".
		String baseId = "drt_stop_" + linkId;
		if (!drtSchedule.getFacilities().containsKey(Id.createId(baseId, PtStopFacility.class))) {
			return baseId;
		}
		int i = 2;
		while (true) {
			String nextId = baseId + "_" + i;
			if (!drtSchedule.getFacilities().containsKey(Id.createId(nextId, PtStopFacility.class))) {
				return nextId;
			}
			i++;
		}
	}
    
    /**
     * Returns a list of all DRT stop facilities
     *
     * @return A list of PtStopFacility objects.
     */
	public List<PtStopFacility> getAllDrtStops() {
		if (this.drtSchedule == null) {
			return new ArrayList<>();
		}
		// A copy, so callers may sort or change the list without altering the schedule.
		return new ArrayList<>(this.drtSchedule.getFacilities().values());
	}
	
}
