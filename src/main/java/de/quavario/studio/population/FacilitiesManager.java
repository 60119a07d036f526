package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.io.FacilitiesReader;
import de.quavario.simInfra.io.FacilitiesWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.NetworkBoundLayer;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StylerFacility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Backing store for a single facilities layer. Each {@code FacilitiesManager} holds its own
 * {@link Facilities} collection, display settings, and a per-layer {@link #spatialIndex}.
 * <ul>
 *   <li>{@link #explicit} marks a layer that was explicitly loaded or created; it is
 *       set through {@link #setExplicit(boolean)}.</li>
 *   <li>{@link #spatialIndex} is a JTS QuadTree in the <em>model CRS</em>
 *       (same CRS as the facility coordinates), holding the facility ids.</li>
 * </ul>
 */
public class FacilitiesManager implements Serializable, NetworkBoundLayer, CrsLayer {

	private static final long serialVersionUID = 1L;

	/**
	 * Sequence for the unique layer ids of facilities managers
	 */
	private static final AtomicLong ID_SEQUENCE = new AtomicLong();

	private final String layerId;

	/**
	 * All managed facilities
	 */
	private Facilities facilities;

	/**
	 * Scenario for setting up a new facilities collection
	 */
	private transient MStudioScenarioContainer scenarioForFactories;

	/**
	 * Name of the manager
	 */
	private String name;

	/**
	 * {@code true} when the layer was created from an explicitly loaded or explicitly provided
	 * facilities file or created by the user.
	 */
	private boolean explicit = false;

	/**
	 * Source file from which the facilities were loaded ({@code null} if created
	 * programmatically). Informational only.
	 */
	private File sourceFile;

	/**
	 * Id of the network layer this facilities layer is bound to.
	 * {@code null} means unbound.
	 */
	private String networkLayerId;

	/**
	 * Set when the layer was deliberately bound to no network, while {@link #networkLayerId} stays {@code null}.
	 * A regular binding resets it.
	 */
	private boolean deliberatelyUnbound;

	/**
	 * Whether the points of this layer are drawn
	 */
	private boolean visible;

	/**
	 * Visual size of the points/circles
	 */
	private double size;

	/**
	 * Whether the facility-to-activity connectors are drawn.
	 */
	private boolean drawConnectors;

	/**
	 * Private color style for the points of this layer. Serialized together with the layer.
	 */
	private StylerFacility styler;

	/**
	 * JTS QuadTree spatial index of facility location points, in <em>model CRS</em>.
	 * Transient - rebuilt lazily by {@link #getSpatialIndex()} when missing.
	 */
	private transient Quadtree spatialIndex;

	/**
	 * Creates a visible facilities layer named "1" with an empty facilities collection. {@code explicit} remains
	 * {@code false} until {@link #setExplicit(boolean)} is called for explicit layers.
	 */
	public FacilitiesManager() {
		// Layer ids come from a static counter, so they are unique only within one JVM run; a
		// deserialized layer keeps the id it was saved with, which may collide with ids issued
		// after a restart.
		this.layerId = "facilities-" + ID_SEQUENCE.incrementAndGet();
		this.name = "1";
		this.explicit = false;
		this.visible = true;
		this.size = 20;
		this.drawConnectors = false;
		this.styler = new StylerFacility();
		// The index is created before createNewFacilities so it is never null; createNewFacilities
		// replaces it anyway with an index built from the empty collection.
		this.spatialIndex = new Quadtree();
		// A fresh, empty Facilities collection exists from birth.
		createNewFacilities();
	}

	public FacilitiesManager(String name) {
		// Delegates all defaults to the no-arg constructor; the name is stored as given, without
		// the blank-to-"1" fallback that setName applies.
		this();
		this.name = name;
	}

	/** Creates a fresh empty Facilities collection. */
	public void createNewFacilities() {
		// Keeps the container that produced the collection; it is transient, so after
		// deserialization it is null while the facilities themselves survive.
		this.scenarioForFactories = new MStudioScenarioContainer();
		this.facilities = this.scenarioForFactories.getFacilities();
		this.buildSpatialIndex();
	}


	public String getLayerId() {
		return layerId;
	}

	private final LayerCrs layerCrs = new LayerCrs();

	/** The CRS state of this layer. */
	@Override public LayerCrs layerCrs() { return layerCrs; }

	/** The facilities live in the CRS of the network layer they are bound to. */
	@Override public CrsLayer crsParent(QuavaRioPanel panel) { return panel.networkLayerFor(this); }

	/** Label of this layer in CRS listings. */
	@Override public String crsLabel() { return "Facilities (" + name + ")"; }

	/** The CRS declared in the facilities' attributes, or {@code null} when there are no facilities. */
	@Override public String declaredCrs() {
		// Reads the CRS from the collection's attributes, so adopting or loading another
		// collection also changes the declared CRS.
		return facilities != null ? CrsLayer.declaredIn(facilities.getAttributes()) : null;
	}

	@Override
	public void reproject(UnaryOperator<MStudioCoord> op) {
		// Facilities without a coordinate are left untouched and stay out of the spatial index.
		if (facilities == null) return;
		for (Facility f : facilities.getFacilities().values()) {
			if (f.getCoord() != null) f.setCoord(op.apply(f.getCoord()));
		}
		// Quadtree keys are envelopes in the old frame, so the whole index must be rebuilt after
		// every coordinate has been transformed.
		buildSpatialIndex();   // same places, new frame
	}

	@Override
	public void crsChanged(String crs) {
		if (facilities != null) CrsLayer.declareIn(facilities.getAttributes(), crs);
	}

	@Override public boolean hasCoordinates() { return facilities != null && !facilities.getFacilities().isEmpty(); }

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		// A null or blank name falls back to "1", the constructor default; any other name is
		// trimmed, so "  A " becomes "A".
		this.name = (name != null && !name.isBlank()) ? name.trim() : "1";
	}

	public boolean isExplicit() {
		return explicit;
	}

	public void setExplicit(boolean explicit) {
		this.explicit = explicit;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	/* ---- NetworkBoundLayer: explicit home-network binding (null = unbound) ---- */

	@Override
	public String getNetworkLayerId() {
		return networkLayerId;
	}

	@Override
	public void setNetworkLayerId(String networkLayerId) {
		this.networkLayerId = networkLayerId;
		// Binding to a network, even to a null id, clears the "bound to none" flag; only
		// clearNetworkBinding sets it.
		this.deliberatelyUnbound = false; // a regular binding supersedes an earlier "no network" decision
	}

	public void clearNetworkBinding() {
		this.networkLayerId = null;
		this.deliberatelyUnbound = true; // "bound to none" is an explicit decision
	}

	@Override
	public boolean isDeliberatelyUnbound() {
		return deliberatelyUnbound;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public boolean isDrawConnectors() {
		return drawConnectors;
	}

	public void setDrawConnectors(boolean drawConnectors) {
		this.drawConnectors = drawConnectors;
	}

	public StylerFacility getStyler() {
		return styler;
	}

	public void setStyler(StylerFacility styler) {
		// A null styler is ignored, so the layer always keeps a non-null styler.
		if (styler != null) this.styler = styler;
	}

	/**
	 * Returns the current JTS QuadTree spatial index. Built lazily on first access
	 * if not present.
	 */
	public Quadtree getSpatialIndex() {
		// After deserialization the transient index is null; this rebuild is what restores it.
		if (this.spatialIndex == null) this.buildSpatialIndex();
		return this.spatialIndex;
	}

	/**
	 * (Re-)builds the JTS QuadTree spatial index from the current facility location
	 * points, in <em>model CRS</em>. Call whenever the facilities collection changes -
	 * import, location change, or deletion.
	 */
	public void buildSpatialIndex() {
		// A fresh Quadtree is always assigned first, so even with null facilities the index is
		// empty rather than null.
		this.spatialIndex = new Quadtree();
		if (this.facilities == null) return;
		for (Facility f : this.facilities.getFacilities().values()) {
			MStudioCoord c = f.getCoord();
			if (c == null) continue;
			// Each facility is stored as a zero-area envelope at its point, with its id (not the
			// Facility) as the item.
			this.spatialIndex.insert(new Envelope(c.getX(), c.getX(), c.getY(), c.getY()), f.getId());
		}
	}

	/* ---------------------------------------------------------------- */
	/* identity / display                                                */
	/* ---------------------------------------------------------------- */

	/** Table-row label with the shared "Facilities" core. */
	public String getDisplayName() {
		return Layer.rowLabel("Facilities", this.getName(), false);
	}

	@Override
	public String toString() {
		return this.getDisplayName();
	}

	/* ---------------------------------------------------------------- */
	/* Facilities authoring                                              */
	/* ---------------------------------------------------------------- */

	public Facilities getFacilities() {
		return facilities;
	}

	public boolean isFacilitiesLoaded() {
		// Same condition as hasCoordinates: an empty collection counts as not loaded.
		return facilities != null && !facilities.getFacilities().isEmpty();
	}

	/**
	 * Loads a facilities file into THIS layer, reporting status to standard output. Replaces the collection.
	 */
	public void loadFacilities(File file) {
		try {
			this.loadFacilities(file, System.out::println);
		} catch (Exception e) {
			// Wraps checked reader failures so this overload can be called without a throws
			// clause.
			throw new RuntimeException("Error loading facilities file: " + file.getName(), e);
		}
	}

	/**
	 * Reads facilities from {@code file} into a fresh collection and
	 * returns it without touching any layer.
	 */
	public static Facilities readFacilities(File file, Consumer<String> statusConsumer) throws Exception {
		MStudioScenarioContainer localScenario = new MStudioScenarioContainer();
		FacilitiesReader facilitiesReader = new FacilitiesReader(localScenario);
		facilitiesReader.readFile(file.getAbsolutePath(), statusConsumer);
		return localScenario.getFacilities();
	}

	/**
	 * Adopts an already-read {@link Facilities} collection as this layer's content
	 * and rebuilds the spatial index. {@code explicit} is not changed.
	 */
	public void adoptFacilities(Facilities read) {
		// Unlike loadFacilities, this leaves sourceFile unchanged; a null collection yields an
		// empty index.
		this.facilities = read;
		this.buildSpatialIndex();
	}

	public void loadFacilities(File file, Consumer<String> statusConsumer) throws Exception {
		MStudioScenarioContainer localScenario = new MStudioScenarioContainer();
		FacilitiesReader facilitiesReader = new FacilitiesReader(localScenario);
		facilitiesReader.readFile(file.getAbsolutePath(), statusConsumer);
		// The collection is replaced only after readFile returns, so a failing read leaves the
		// current facilities and index as they were.
		this.facilities = localScenario.getFacilities();
		this.sourceFile = file;
		this.buildSpatialIndex();
	}

	public void saveFacilities(File file) throws IOException {
		this.saveFacilities(file, null);
	}

	/**
	 * @param toFileCrs transform from the working CRS into the file's CRS, or {@code null} when the
	 *                  working CRS and the file CRS coincide.
	 */
	public void saveFacilities(File file, UnaryOperator<MStudioCoord> toFileCrs) throws IOException {
		// A null transform is passed through to the writer, meaning coordinates are written
		// unchanged.
		new FacilitiesWriter(this.facilities).setCoordinateTransform(toFileCrs).write(file.getAbsolutePath());
	}

	/**
	 * Adds a single new facility and inserts it into this layer's spatial index.
	 * Returns the new facility or {@code null} if the id is already taken.
	 */
	public Facility createAndAddFacility(Id<Facility> id, MStudioCoord coord) {
		// A duplicate id returns null before anything is created, so the existing facility and the
		// index stay unchanged.
		if (this.facilities.getFacilities().containsKey(id)) return null;
		Facility facility = new Facility(id, coord);
		this.facilities.addFacility(facility);
		// A facility without coordinates is added to the collection but not to the spatial index.
		if (coord != null) {
			// Incrementally insert only the new facility - no full rebuild needed for a single addition.
			this.getSpatialIndex().insert(new Envelope(coord.getX(), coord.getX(), coord.getY(), coord.getY()), id);
		}
		return facility;
	}

	/** Heuristic: the highest existing numeric key + 1, for the {@code f_} prefix. */
	public String suggestNextFacilityId() {
		if (this.facilities == null || this.facilities.getFacilities().isEmpty()) return "f_1";
		// All digits in an id are joined: "f_12" yields 12, "a1b2" yields 12, and ids without
		// digits are skipped.
		long maxIdNum = this.facilities.getFacilities().keySet().stream()
				.map(id -> id.toString().replaceAll("[^0-9]", ""))
				.filter(s -> !s.isEmpty())
				.mapToLong(s -> {
					try {
						return Long.parseLong(s);
					} catch (NumberFormatException e) {
						// A digit run too long for a long counts as 0 instead of failing the whole
						// suggestion.
						return 0;
					}
				})
				.max()
				.orElse(0);
		// For ids f_3 and f_10 this gives "f_11"; the result may still clash with an existing
		// non-numeric-looking id.
		return "f_" + (maxIdNum + 1);
	}

	/**
	 * Removes the given facilities from this layer and rebuilds the spatial index.
	 */
	public void removeFacilities(Collection<Id<Facility>> idsToRemove) {
		if ((idsToRemove == null) || idsToRemove.isEmpty()) return;
		// Ids that are not present are silently ignored; removal goes through the key set view, so
		// the backing map shrinks.
		this.facilities.getFacilities().keySet().removeAll(idsToRemove);
		// A full rebuild is needed because the index has no cheap removal by id alone.
		this.buildSpatialIndex();
	}

	/**
	 * Sync a facility's location change into all activities that reference it
	 * within {@code population}. Does NOT change {@code explicit}.
	 */
	public void moveFacilityAndUpdateActivities(Facility facility, MStudioCoord newCoord, Population population) {
		if ((facility == null) || (newCoord == null) || (population == null)) return;
		// The spatial index is not rebuilt here, so callers must call buildSpatialIndex to keep
		// lookups in step with the new location.
		facility.setCoord(newCoord);
		Id<Facility> facilityId = facility.getId();
		for (Person person : population.getPersons().values()) {
			for (Plan plan : person.getPlans()) {
				for (PlanElement pe : plan.getPlanElements()) {
					if (pe instanceof PlanActivity act) {
						// Only activities that name this facility's id move; activities with a
						// null facility id never match.
						if (facilityId.equals(act.getFacilityId())) {
							act.setCoord(newCoord);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns facilities whose {@code linkId} field references any link in
	 * {@code linkIds}.
	 */
	public List<Facility> getFacilitiesReferencingLinks(Collection<Id<Link>> linkIds) {
		List<Facility> result = new ArrayList<>();
		if ((linkIds == null) || linkIds.isEmpty() || (facilities == null)) return result;
		// A Set argument is used as is for lookups; any other collection is copied once so each
		// contains check is constant time.
		Set<Id<Link>> set = (linkIds instanceof Set) ? (Set<Id<Link>>) linkIds : new HashSet<>(linkIds);
		for (Facility f : facilities.getFacilities().values()) {
			if ((f.getLinkId() != null) && set.contains(f.getLinkId())) {
				result.add(f);
			}
		}
		return result;
	}
}
