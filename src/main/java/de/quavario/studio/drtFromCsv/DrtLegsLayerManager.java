/*
 * Loads a semicolon- or comma-separated table of legs, each row with start and end coordinates,
 * into leg objects that carry four derived columns after the file's own columns. It then sorts the
 * legs that pass the configured filters and the optional time window into zones and
 * origin–destination flows. Zones are square or hexagonal grid cells, or polygons from a
 * PolygonLayerManager. Each aggregation run builds new zone, flow and lookup containers plus three
 * JTS quadtrees for hit detection, and publishes them into volatile fields only at the end.
 * Filter, group-by and grid mutators recalculate at once unless autoRecalculate is off, while
 * moving the animation time only marks the result dirty so that the zone, flow and leg-index
 * getters rebuild it lazily. Loads run one at a time on a lock and are counted for isLoading, and
 * Settings captures and restores the analysis configuration without any rows.
 */
package de.quavario.studio.drtFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.io.MStudioStreams;
import de.quavario.studio.CsvValuePool;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Manager for DRT Legs.
 */
public class DrtLegsLayerManager {

	// Derived columns appended after the file columns.
	public static final String COL_TOTAL_TRAVEL_TIME = "totalTravelTime";
	public static final String COL_DETOUR_RATIO_TIME = "detourRatioTime";
	public static final String COL_DETOUR_RATIO_DISTANCE = "detourRatioDistance";
	public static final String COL_DRT_MODE = "drtMode";

	/**
	 * SQUARE and HEXAGON bin coordinates into cells of cellSize. POLYGONS_LAYER is used only when
	 * a polygon manager with data is set. Otherwise getKey, getCenter and createAbsoluteShape take
	 * their hexagon branch, because they test only for SQUARE.
	 */
	public enum GridType {
        SQUARE, HEXAGON, POLYGONS_LAYER
    }

	/**
	 * The order must match readLegs, which writes the sum into derivedBase, the two ratios into
	 * derivedBase + 1 and + 2, and the mode into derivedBase + 3.
	 */
	private static final String[] DERIVED_COLUMNS = {
			COL_TOTAL_TRAVEL_TIME, COL_DETOUR_RATIO_TIME,
			COL_DETOUR_RATIO_DISTANCE, COL_DRT_MODE
	};
	// Label of this layer; also written to the drtMode derived column.
	private String mode = "drt";

	// Thread-safe data containers for background loading
	private volatile List<DrtLeg> rawLegs = new ArrayList<>();
	private volatile String[] headers = new String[0];
	/**
	 * Keys are lower-cased header names, derived columns included. When two headers share a name,
	 * the later index wins.
	 */
	private volatile Map<String, Integer> headerIndexMap = new HashMap<>();

	// Loading coordination: loads are serialized on loadLock; loadsInProgress counts running and reserved loads.
	private final Object loadLock = new Object();
	/**
	 * loadLegs counts itself for its whole run, including time spent waiting on loadLock. Each
	 * reserveLoad adds one until its Runnable runs.
	 */
	private final AtomicInteger loadsInProgress = new AtomicInteger();

	public boolean isLoading() {
		return loadsInProgress.get() > 0;
	}

	/** Reserves a load slot; the returned Runnable releases it, running it again has no effect. */
	public Runnable reserveLoad() {
		// The count rises at once, so isLoading is already true before the reserved load gets the
		// lock. compareAndSet makes a second release a no-op, which keeps the counter from
		// dropping below the number of real loads.
		loadsInProgress.incrementAndGet();
		AtomicBoolean released = new AtomicBoolean();
		return () -> { if (released.compareAndSet(false, true)) loadsInProgress.decrementAndGet(); };
	}

	// Configuration for grouping
	private List<String> groupByColumns = new ArrayList<>();

	// Filter Container
	private final List<DrtLegFilter> filters = new ArrayList<>();

	// Aggregated Data (thread-safe)
	private volatile Collection<DrtZone> zones = new ArrayList<>();
	private volatile Collection<DrtFlow> flows = new ArrayList<>();
	/**
	 * Keyed by flow id, which is "fromZoneId-toZoneId".
	 */
	private volatile Map<String, DrtFlow> flowLookup = new ConcurrentHashMap<>();
	/**
	 * Read only during aggregation; the setter does not trigger a recalculation.
	 */
	private boolean aggregateBothDirections = false;
	// Spatial Indices for Hit Detection (thread-safe replacement)
	private volatile Quadtree zoneSpatialIndex = new Quadtree();
    private volatile Quadtree flowSpatialIndex = new Quadtree();
    private volatile Quadtree legSpatialIndex = new Quadtree();

	// --- Grid/Polygon Config ---
	public static final double DEFAULT_CELL_SIZE = 5000.0;
	public static final int PREVIEW_ROW_LIMIT = 20_000;
	/**
	 * Caps the number of distinct values collected by scanUniqueValues.
	 */
	private static final int MAX_VALUES = 1000;
	/**
	 * For SQUARE this is the edge length. For hexagons it scales the axial coordinates and is the
	 * center-to-corner distance of the drawn shape.
	 */
	private double cellSize = DEFAULT_CELL_SIZE;
	private GridType gridType = GridType.HEXAGON;
	/**
	 * Passed to layersInScope and attributeValuesInScope to pick the polygon layers. The setter
	 * does not recalculate.
	 */
	private String activePolygonLayerName = null;
	private PolygonLayerManager polygonManager;

	public String getActivePolygonLayerName() { return activePolygonLayerName; }
	public void setActivePolygonLayerName(String name) { this.activePolygonLayerName = name; }
	/**
	 * Only used by findPolygon to build the probe point for the covers test.
	 */
	private final GeometryFactory geometryFactory = new GeometryFactory();

	// --- Time / Filter Logic ---
	private boolean isTimeLinked = false;
	/**
	 * Index into headers of the column whose values bin legs in time, or -1 when none is set or
	 * the name is unknown.
	 */
	private int timeColumnIdx = -1;
	/**
	 * Bins are half-open: with 900 and an animation time of 3700, binIndex is 4 and the window is
	 * [3600, 4500).
	 */
	private double timeBinSize = 900.0; // 15 minutes default

	private double currentAnimationTime = 0.0;
	/**
	 * Parallel to rawLegs by index, with NaN for values that could not be parsed. It is rebuilt by
	 * preParseTimeColumn and must be rebuilt whenever the row count changes.
	 */
	private double[] cachedLegTimes = null; // optimizes time parsing

	// Cached Min/Max for Slider
	private double minDataTime = Double.MAX_VALUE;
	private double maxDataTime = Double.NEGATIVE_INFINITY;

	// Flag to defer aggregation
	private boolean aggregationDirty = false;

	// Auto-Recalculate Flag
	private boolean autoRecalculate = true;

	public void setAutoRecalculate(boolean auto) { this.autoRecalculate = auto; }

	// --- Data Structures ---

	public enum FilterOperator {
		AND, OR
	}

	/**
	 * The setter does not recalculate, so a new operator applies from the next aggregation.
	 */
	private FilterOperator filterOperator = FilterOperator.AND;

	public FilterOperator getFilterOperator() { return filterOperator; }
	public void setFilterOperator(FilterOperator op) { this.filterOperator = op; }

	public DrtLegsLayerManager() {
	}

	/**
	 * Unlike setLabel, this accepts any label, null or blank included.
	 */
	public DrtLegsLayerManager(String label) {
		this.mode = label;
	}

	public String getMode() { return mode; }

	public void setMode(String mode) { this.mode = mode; }

	/**
	 * The mode is written into each row's drtMode column while parsing, so a new label affects
	 * only rows loaded afterwards.
	 */
	public void setLabel(String label) {
		if (label == null || label.isBlank()) return;
		this.mode = label;
	}

	/**
	 * Start and end are not final because reprojectRows replaces them in place. rawData has one
	 * slot per header, derived columns included.
	 */
	public static class DrtLeg {
		private MStudioCoord start;
		private MStudioCoord end;
		private final String[] rawData;
		private final DrtLegsLayerManager owner;

		// Zone linkage, set during aggregation
		public String startZoneId;
		public String endZoneId;
		/**
		 * Set independently of each other, so one end may hold a polygon while both zone IDs are
		 * null.
		 */
		public PolygonLayerManager.PolygonFeature startPolygon;
		public PolygonLayerManager.PolygonFeature endPolygon;

		public DrtLeg(MStudioCoord start, MStudioCoord end, String[] rawData, DrtLegsLayerManager owner) {
			this.start = start;
			this.end = end;
			this.rawData = rawData;
			this.owner = owner;
		}
		public MStudioCoord start() { return start; }
		public MStudioCoord end() { return end; }
		public String[] rawData() { return rawData; }

		public DrtLegsLayerManager owner() { return owner; }
	}

	/**
	 * Resolves a CSV column value, or the virtual columns "start_zone",
	 * "end_zone", "from_to_zone" and the polygon attributes
	 * "start_zone.<attr>" / "end_zone.<attr>".
	 */
	public static String getLegValue(DrtLeg leg, String column, Map<String, Integer> headerMap) {
		// Expose the resolved zone IDs to the UI if requested directly
		if (column.equalsIgnoreCase("start_zone")) return leg.startZoneId;
		// The virtual names are checked before the header map, so they win over a CSV column with
		// the same name. They yield null until an aggregation has placed the leg.
		if (column.equalsIgnoreCase("end_zone")) return leg.endZoneId;

		// Virtual column combining start zone and end zone
		if (column.equalsIgnoreCase("from_to_zone")) {
			// A missing ID becomes an empty string. Zones "4_-2" and null give "4_-2_".
			return (leg.startZoneId != null ? leg.startZoneId : "") + "_" + (leg.endZoneId != null ? leg.endZoneId : "");
		}

		// Resolve polygon attribute for zone filters (Support "start_zone.AttrName" and "end_zone.AttrName")
		if (column.toLowerCase().startsWith("start_zone.") && leg.startPolygon != null) {
			// When no polygon is attached, the full name falls through to the ordinary column
			// lookup below.
			return polygonAttribute(leg.startPolygon, column.substring("start_zone.".length()));
		}
		if (column.toLowerCase().startsWith("end_zone.") && leg.endPolygon != null) {
			return polygonAttribute(leg.endPolygon, column.substring("end_zone.".length()));
		}

		// Lower-cased because the index keys are lower-cased. An index past the end of the row
		// yields null, as an unknown column does.
		int idx = headerMap.getOrDefault(column.toLowerCase(), -1);
		if (idx != -1 && idx < leg.rawData.length) {
			return leg.rawData[idx];
		}
		return null;
	}

	private static String polygonAttribute(PolygonLayerManager.PolygonFeature feature, String attrName) {
		// An exact key match is tried first. Otherwise the first key that matches ignoring case,
		// in the map's iteration order, is used.
		Object val = feature.getAttributes().get(attrName);
		if (val == null) {
			// Fallback: try finding case-insensitively
			for (Map.Entry<String, Object> entry : feature.getAttributes().entrySet()) {
				if (entry.getKey().equalsIgnoreCase(attrName)) {
					val = entry.getValue();
					break;
				}
			}
		}
		return val != null ? val.toString() : null;
	}

	/**
	 * incoming counts legs that end in the zone and outgoing counts legs that start there, each
	 * per group key. Both maps are the ones built during aggregation, not copies.
	 */
	public static class DrtZone {
		private final String id;
		private final MStudioCoord center;
		private final Shape shape;

		// Aggregated counts per group key (e.g. "all")
		private final Map<String, Integer> incoming;
		private final Map<String, Integer> outgoing;
		private final DrtLegsLayerManager owner;

        // Cached Shape for Rendering
        private Shape cachedDisplayShape = null;
        /**
         * Records whether the cached display shape was made for the OSM view. clearCache drops
         * only the shape and leaves this flag as it is.
         */
        private boolean isCachedShapeOsm = false;

		public DrtZone(String id, MStudioCoord center, Shape shape, Map<String, Integer> incoming, Map<String, Integer> outgoing, DrtLegsLayerManager owner) {
			this.id = id;
			this.center = center;
			this.shape = shape;
			this.incoming = incoming;
			this.outgoing = outgoing;
			this.owner = owner;
		}

		public DrtLegsLayerManager owner() { return owner; }
		public String id() { return id; }
		public MStudioCoord center() { return center; }
		public Shape shape() { return shape; }
		public Map<String, Integer> incoming() { return incoming; }
		public Map<String, Integer> outgoing() { return outgoing; }
		/**
		 * With incoming all=3 and outgoing all=5 this returns 8. A leg that starts and ends in the
		 * zone counts twice.
		 */
		public int getTotal(String groupKey) { return incoming.getOrDefault(groupKey, 0) + outgoing.getOrDefault(groupKey, 0); }

        public Shape getCachedShape() { return cachedDisplayShape; }
        public boolean isCachedShapeOsm() { return isCachedShapeOsm; }

        public void setCachedShape(Shape s, boolean isOsm) { 
            this.cachedDisplayShape = s; 
            this.isCachedShapeOsm = isOsm;
        }
        
        public void clearCache() {
            this.cachedDisplayShape = null;
        }
	}

	/**
	 * bidirectional is true only when aggregateBothDirections combined counts from both directions
	 * of a pair.
	 */
	public record DrtFlow(String id, DrtZone from, DrtZone to, Map<String, Integer> counts, boolean bidirectional) {
	}

	/** A leg predicate; serializable so it round-trips via Settings. */
	public interface DrtLegFilter extends Serializable {
		/**
		 * The filters shown here use only the header map; headers is passed along unused by them.
		 */
		boolean pass(DrtLeg leg, String[] headers, Map<String, Integer> headerMap);
		String getDescription();
	}

	// Combined Filter Logic Enums
	public enum StringFilterOperation {
		IS_IN           ("Is equal to (any of)"),
		IS_NOT_IN       ("Is NOT equal to"),
		STARTS_WITH     ("Starts with"),
		ENDS_WITH       ("Ends with"),
		NOT_STARTS_WITH ("Does not start with"),
		NOT_ENDS_WITH   ("Does not end with"),
		CONTAINS        ("Contains"),
		NOT_CONTAINS    ("Does not contain");

		private final String label;
		StringFilterOperation(String label) { this.label = label; }
		@Override
		public String toString() { return label; }
	}

	/**
	 * Two modes: exact, case-sensitive set membership (IS_IN and IS_NOT_IN), or a case-insensitive
	 * match against a single pattern.
	 */
	public static class StringFilter implements DrtLegFilter {
		private static final long serialVersionUID = 1L;
		private final String column;
		private final Set<String> matchValues;
		private final String pattern;
		private final StringFilterOperation op;

		public StringFilter(String column, Set<String> matchValues, boolean isNegated) {
			this.column = column;
			this.matchValues = matchValues;
			this.pattern = null;
			this.op = isNegated ? StringFilterOperation.IS_NOT_IN : StringFilterOperation.IS_IN;
		}

		public StringFilter(String column, String pattern, StringFilterOperation op) {
			this.column = column;
			this.matchValues = null;
			// The pattern is lower-cased once here and the value on every call, which makes
			// matching case-insensitive. A null pattern becomes "", so STARTS_WITH, ENDS_WITH and
			// CONTAINS match every leg and their NOT forms match none.
			this.pattern = (pattern == null) ? "" : pattern.toLowerCase();
			this.op = op;
		}

		@Override
		public boolean pass(DrtLeg leg, String[] headers, Map<String, Integer> headerMap) {
			String val = DrtLegsLayerManager.getLegValue(leg, column, headerMap);
			// A missing column or zone counts as the empty string. It matches IS_IN only when the
			// set contains "".
			if (val == null) val = "";

			switch (op) {
				case IS_IN:           return matchValues.contains(val);
				case IS_NOT_IN:       return !matchValues.contains(val);
				default: // String matching cases
					String valLower = val.toLowerCase();
					return switch (op) {
						case STARTS_WITH     -> valLower.startsWith(pattern);
						case ENDS_WITH       -> valLower.endsWith(pattern);
						case NOT_STARTS_WITH -> !valLower.startsWith(pattern);
						case NOT_ENDS_WITH   -> !valLower.endsWith(pattern);
						case CONTAINS        -> valLower.contains(pattern);
						case NOT_CONTAINS    -> !valLower.contains(pattern);
						// Reached only for IS_IN and IS_NOT_IN, which the outer switch already
						// returned for. The switch expression still needs a branch for them.
						default              -> false;
					};
			}
		}

		@Override
		public String getDescription() {
			if (op == StringFilterOperation.IS_IN || op == StringFilterOperation.IS_NOT_IN) {
				return column + " " + op + " " + (matchValues.toString());
			}
			return column + " " + op + " \"" + pattern + "\"";
		}
	}

	/**
	 * Passes only when the value lies within min and max, both ends included. Empty, missing or
	 * unparsable values always fail, even with infinite bounds.
	 */
	public static class RangeFilter implements DrtLegFilter {
		private static final long serialVersionUID = 1L;
		private final String column;
		private final double min;
		private final double max;

		public RangeFilter(String column, double min, double max) {
			this.column = column;
			this.min = min;
			this.max = max;
		}

		@Override
		public boolean pass(DrtLeg leg, String[] headers, Map<String, Integer> headerMap) {
			String valStr = DrtLegsLayerManager.getLegValue(leg, column, headerMap);
			if (valStr == null || valStr.isEmpty()) return false;

			try {
				double val;
				// Values containing ':' go through MStudioTimeFormatUtils.parseTime, so min and
				// max must use the unit that parseTime returns for such columns.
				if (valStr.contains(":")) {
					val = MStudioTimeFormatUtils.parseTime(valStr);
				}
				else {
					val = Double.parseDouble(valStr);
				}
				return val >= min && val <= max;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public String getDescription() {
			return column + ": " + (min == Double.NEGATIVE_INFINITY ? "-∞" : min) + " < value < " + (max == Double.POSITIVE_INFINITY ? "+∞" : max);
		}
	}

	// --- Mutators ---

	public void setGroupByColumns(List<String> columns, Consumer<Integer> progressCallback, Supplier<Boolean> isCancelled) {
		// Copies the list, so later changes to the caller's list do not affect grouping.
		this.groupByColumns = new ArrayList<>(columns);
		recalculateAggregation(progressCallback, isCancelled);
	}

	public void addFilter(DrtLegFilter filter, Consumer<Integer> progressCallback, Supplier<Boolean> isCancelled) {
		this.filters.add(filter);
		recalculateAggregation(progressCallback, isCancelled);
	}

	public void removeFilter(DrtLegFilter filter, Consumer<Integer> progressCallback, Supplier<Boolean> isCancelled) {
		this.filters.remove(filter);
		recalculateAggregation(progressCallback, isCancelled);
	}

	public void clearFilters(Consumer<Integer> progressCallback, Supplier<Boolean> isCancelled) {
		this.filters.clear();
		recalculateAggregation(progressCallback, isCancelled);
	}

	/**
	 * Takes effect only at the next aggregation.
	 */
	public void setPolygonLayerManager(PolygonLayerManager mgr) {
		this.polygonManager = mgr;
	}

	public boolean isAggregateBothDirections() {
		return aggregateBothDirections;
	}

	public void setAggregateBothDirections(boolean b) {
		this.aggregateBothDirections = b;
	}

	/**
	 * Helper to find a flow by its ID.
	 */
	public DrtFlow getFlow(String id) {
		// A pending bin change is aggregated here first, so the flow returned matches the current
		// animation time.
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return flowLookup.get(id);
	}

	/** Drops the zones, flows and spatial indexes built from the rows. */
	private void clearAggregation() {
		// New instances are assigned instead of clearing the old ones, so a reader still holding
		// the previous collections keeps a consistent set.
		this.zones = new ArrayList<>();
		this.flows = new ArrayList<>();
		this.flowLookup = new ConcurrentHashMap<>();
		this.zoneSpatialIndex = new Quadtree();
		this.flowSpatialIndex = new Quadtree();
		this.legSpatialIndex = new Quadtree();
	}

	/**
	 * Resets rows and configuration but keeps the mode, animation time, polygon layer name,
	 * polygon manager and CRS state. It does not recalculate.
	 */
	public void clearData() {
		this.rawLegs = new ArrayList<>();
		this.headers = new String[0];
		this.headerIndexMap = new HashMap<>();
		this.groupByColumns.clear();
		this.filters.clear();
		clearAggregation();

		// Reset configs/time
		this.isTimeLinked = false;
		this.timeColumnIdx = -1;
		this.cachedLegTimes = null;
		this.minDataTime = Double.MAX_VALUE;
		this.maxDataTime = Double.NEGATIVE_INFINITY;
		this.aggregateBothDirections = false;
		this.filterOperator = FilterOperator.AND;
		this.cellSize = DEFAULT_CELL_SIZE;
		this.gridType = GridType.HEXAGON;
		this.timeBinSize = 900.0;
		this.aggregationDirty = false;
	}

	/** Maps a dropped file to its mode: the name after its "drt_legs_" marker. */
	public static String modeFromFileName(String fileName) {
		// "drt_legs_taxi.csv.gz" loses ".gz" and then ".csv", leaving "drt_legs_taxi", and the
		// mode is "taxi".
		return modeFromFileName(fileName, "drt_legs_");
	}

	/** Maps a dropped file to its mode via the given marker, e.g. "drt_legs_". */
	public static String modeFromFileName(String fileName, String marker) {
		String name = fileName;
		String lower = name.toLowerCase();
		// The extensions are checked in this order, so "a.zst.gz" loses both while "a.gz.zst"
		// loses only ".zst".
		for (String ext : new String[]{".gz", ".zst"}) {
			if (lower.endsWith(ext)) { name = name.substring(0, name.length() - ext.length()); lower = name.toLowerCase(); }
		}
		if (lower.endsWith(".csv")) { name = name.substring(0, name.length() - 4); lower = name.toLowerCase(); }
		// The match ignores case, but the result keeps the file's own case. When nothing follows
		// the marker, as in "x_drt_legs_.csv", the stripped name "x_drt_legs_" is returned.
		int idx = lower.lastIndexOf(marker.toLowerCase());
		if (idx >= 0) {
			String mode = name.substring(idx + marker.length());
			if (!mode.isEmpty()) return mode;
		}
		return name;
	}

	public void loadLegs(File file, boolean clearExisting, Consumer<String> statusUpdater, Supplier<Boolean> isCancelled) throws Exception {
		// The counter rises before the lock is awaited, so isLoading reports queued loads too. The
		// finally block releases it even when parsing throws.
		loadsInProgress.incrementAndGet();
		try {
			synchronized (loadLock) {
				readLegs(file, clearExisting, statusUpdater, isCancelled);
			}
		} finally {
			loadsInProgress.decrementAndGet();
		}
	}

	private void readLegs(File file, boolean clearExisting, Consumer<String> statusUpdater, Supplier<Boolean> isCancelled) throws Exception {
		// The index where the new rows will start, 0 for a replacing load or the old size when
		// appending. reprojectRows(true, ...) starts from it.
		crsFreshFrom = clearExisting ? 0 : rawLegs.size();
		// Replace (first load) or append (stack modes) the working copies; the
		// shared containers are only assigned once parsing completes, so stacked
		// rows never disappear while the new file streams in.
		List<DrtLeg> rows = clearExisting ? new ArrayList<>() : new ArrayList<>(rawLegs);
		String[] readHeaders = null;
		Map<String, Integer> readIndex = null;
		try {
			InputStream is = MStudioStreams.openMaybeCompressed(file);
			if (statusUpdater != null) statusUpdater.accept("Opening file...");

			try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
				String line = br.readLine();
				// An empty file returns through the finally block, which for a replacing load
				// empties headers and aggregation. The recalculation and markLoaded below are
				// skipped.
				if (line == null) return;

				String[] fileHeaders = splitRow(line);
				// Layout: the file columns stay verbatim, derived columns follow.
				String[] layout = new String[fileHeaders.length + DERIVED_COLUMNS.length];
				System.arraycopy(fileHeaders, 0, layout, 0, fileHeaders.length);
				System.arraycopy(DERIVED_COLUMNS, 0, layout, fileHeaders.length, DERIVED_COLUMNS.length);
				Map<String, Integer> index = new HashMap<>();
				// With 20 file columns the layout has 24 entries, and the derived columns sit at
				// 20 to 23.
				for (int i = 0; i < layout.length; i++) index.put(layout[i].toLowerCase(), i);

				// The first alias present wins. Names are lower-cased before lookup, so header
				// case does not matter.
				int idxSx = firstColIdx(index, "fromx", "from_x", "start_x", "startx");
				int idxSy = firstColIdx(index, "fromy", "from_y", "start_y", "starty");
				int idxEx = firstColIdx(index, "tox",   "to_x",   "end_x",   "endx");
				int idxEy = firstColIdx(index, "toy",   "to_y",   "end_y",   "endy");
				// Throwing here leaves readHeaders null. A replacing load then ends with no
				// headers and no rows, while an appending load keeps its earlier rows and layout.
				if (idxSx == -1 || idxSy == -1 || idxEx == -1 || idxEy == -1) {
					throw new IllegalArgumentException(
							"Missing coordinate columns. A MATSim DRT legs CSV is expected to have fromX/fromY/toX/toY.");
				}
				// Commit the header map only once coordinates are known; on a
				// failed head load the settings keep the previous layout.
				readHeaders = layout;
				readIndex = index;

				// Column lookups for the derived columns.
				final int idxWait = firstColIdx(index, "waitTime");
				final int idxRide = firstColIdx(index, "inVehicleRideTime");
				final int idxDirectRide = firstColIdx(index, "directRideTime");
				final int idxDist = firstColIdx(index, "inVehicleDistance");
				final int idxDirectDist = firstColIdx(index, "directRideDistance");
				final int derivedBase = fileHeaders.length;
				final String[] headers = layout;

				// The pool is sized to the full layout. It splits each row and supplies the
				// strings and coordinates stored in the legs.
				CsvValuePool pool = new CsvValuePool(headers.length);
				int count = 0;
				while ((line = br.readLine()) != null) {
					// A cancelled load returns here. The finally block still publishes the rows
					// parsed so far, and the aggregation below does not run.
					if (isCancelled != null && isCancelled.get()) return;

					String[] fields = splitRow(line, pool);
					// copyOf pads short rows with null, which the next loop turns into "", and
					// cuts rows longer than the layout. File fields beyond the header count land
					// in derived slots, which are overwritten below.
					String[] parts = Arrays.copyOf(fields, headers.length);
					for (int i = 0; i < parts.length; i++) if (parts[i] == null) parts[i] = "";
					try {
						// A blank or non-numeric coordinate throws NumberFormatException, and the
						// row is skipped without being counted.
						double sx = Double.parseDouble(parts[idxSx]);
						double sy = Double.parseDouble(parts[idxSy]);
						double ex = Double.parseDouble(parts[idxEx]);
						double ey = Double.parseDouble(parts[idxEy]);

						// With waitTime 120, inVehicleRideTime 600 and directRideTime 480,
						// totalTravelTime is "720.0" and detourRatioTime is "1.25".
						parts[derivedBase]     = pool.value(derivedBase,     formatDerived(sum(parts, idxWait, idxRide)));
						parts[derivedBase + 1] = pool.value(derivedBase + 1, formatDerived(ratio(parts, idxRide, idxDirectRide)));
						parts[derivedBase + 2] = pool.value(derivedBase + 2, formatDerived(ratio(parts, idxDist, idxDirectDist)));
						// The mode at parse time, so stacked files keep their own label.
						parts[derivedBase + 3] = mode;

						MStudioCoord startC = pool.coord(sx, sy);
						MStudioCoord endC = pool.coord(ex, ey);
						rows.add(new DrtLeg(startC, endC, parts, this));
					} catch (NumberFormatException e) {
						continue;
					}

					count++;
					if (statusUpdater != null && count % 10000 == 0) statusUpdater.accept("Loaded " + count + " DRT legs...");
				}
			}
		} finally {
			// These run even when the load fails or is cancelled, so a replacing load always drops
			// the previous filters, grouping and time link.
			if (clearExisting) {
				this.filters.clear();
				this.groupByColumns.clear();
				this.isTimeLinked = false;
				this.timeColumnIdx = -1;
				this.cachedLegTimes = null;
			}
			// Headers change only once coordinate columns were found.
			if (readHeaders != null) {
				this.headers = readHeaders;
				this.headerIndexMap = readIndex;
			} else if (clearExisting) {
				// Empty or unusable file: the predecessor's layout must
				// not survive without data to display against.
				this.headers = new String[0];
				this.headerIndexMap = new HashMap<>();
				clearAggregation();
			}
			// Always published, whether the load completed, was cancelled or failed.
			this.rawLegs = rows;

			// After a replacing load the time link was switched off above, so this re-parses only
			// when rows were appended under an active time link.
			if (this.isTimeLinked && this.timeColumnIdx >= 0) {
				preParseTimeColumn();
			}
		}

		if (isCancelled != null && isCancelled.get()) return;
		if (rawLegs instanceof ArrayList) ((ArrayList<DrtLeg>) rawLegs).trimToSize();

        if (statusUpdater != null) statusUpdater.accept("Aggregating zones and flows...");
        // Runs only for a load that finished without cancellation. markLoaded follows, after the
        // zones reflect the new rows.
        recalculateAggregation();
		layerCrs.markLoaded(clearExisting);
	}

	private final LayerCrs layerCrs = new LayerCrs();
	private int crsFreshFrom = 0;

	public LayerCrs layerCrs() { return layerCrs; }

	/**
	 * Re-projects leg coordinates (and with them the derived zones, flows and
	 * the legs layer). onlyFresh limits re-projection to rows appended since
	 * the last load; false redoes all rows.
	 */
	void reprojectRows(boolean onlyFresh, UnaryOperator<MStudioCoord> op) {
		// Coordinates are changed in place on the published legs. With 1000 old rows and 500
		// appended, crsFreshFrom is 1000 and onlyFresh projects rows 1000 to 1499.
		List<DrtLeg> rows = rawLegs;
		// min guards a list that has shrunk since crsFreshFrom was set.
		int from = onlyFresh ? Math.min(crsFreshFrom, rows.size()) : 0;
		for (int i = from; i < rows.size(); i++) {
			DrtLeg row = rows.get(i);
			row.start = op.apply(row.start);
			row.end = op.apply(row.end);
		}
		// Marks every current row as projected, so the next onlyFresh pass starts after them.
		crsFreshFrom = rows.size();
		recalculateAggregation();
	}

	/** Splits on ';', or on ',' when the line has no ';' but a ','. */
	private static String[] splitRow(String line) { return splitRow(line, null); }

	private static String[] splitRow(String line, CsvValuePool pool) {
		// "a;b,c" splits on ';', "a,b" splits on ',' and "abc" gives a single field via ';'.
		char delimiter = (line.indexOf(';') >= 0 || line.indexOf(',') < 0) ? ';' : ',';
		// A limit of -1 keeps trailing empty fields, so the header count is not cut short.
		if (pool == null) return line.split(String.valueOf(delimiter), -1);
		return pool.split(line, delimiter, true);
	}

	/** NaN for missing/unparsable, so formatDerived yields "" instead of "null" or "0.0". */
	private static double parseOrNaN(String[] parts, int idx) {
		if (idx < 0 || idx >= parts.length) return Double.NaN;
		String v = parts[idx];
		if (v == null || v.isEmpty()) return Double.NaN;
		try {
			// Values are trimmed before parsing, so " 12 " reads as 12.
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static double sum(String[] parts, int firstIdx, int secondIdx) {
		double va = parseOrNaN(parts, firstIdx);
		double vb = parseOrNaN(parts, secondIdx);
		if (Double.isNaN(va) || Double.isNaN(vb)) return Double.NaN;
		return va + vb;
	}

	private static double ratio(String[] parts, int numerator, int denominator) {
		double n = parseOrNaN(parts, numerator);
		double d = parseOrNaN(parts, denominator);
		// A zero or negative denominator gives NaN, which formatDerived then writes as "".
		if (Double.isNaN(n) || Double.isNaN(d) || d <= 0) return Double.NaN;
		return n / d;
	}

	/** Round to 3 decimals; NaN and infinity become an empty value. */
	private static String formatDerived(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v)) return "";
		// 1.23456 becomes round(1234.56) / 1000 = 1.235. Whole numbers print with ".0", as in
		// "720.0".
		return String.valueOf(Math.round(v * 1000.0) / 1000.0);
	}

	private int getColIdx(String name) {
		// The lookup ignores case and returns -1 for an unknown name.
		return headerIndexMap.getOrDefault(name.toLowerCase(), -1);
	}

	private int firstColIdx(String... names) { return firstColIdx(headerIndexMap, names); }

	/**
	 * Returns the index of the first name present, in argument order, or -1 when none is present.
	 */
	private static int firstColIdx(Map<String, Integer> index, String... names) {
		for (String n : names) {
			int idx = index.getOrDefault(n.toLowerCase(), -1);
			if (idx != -1) return idx;
		}
		return -1;
	}

	/**
	 * Sets all three values before recalculating, so the aggregation sees a consistent grid
	 * configuration.
	 */
	public void setConfiguration(double cellSize, GridType type, String activePolygonLayerName) {
		this.cellSize = cellSize;
		this.gridType = type;
		this.activePolygonLayerName = activePolygonLayerName;
		recalculateAggregation();
	}

	public void setConfiguration(double cellSize, GridType type, String activePolygonLayerName, Consumer<Integer> progressCallback, Supplier<Boolean> isCancelled) {
		this.cellSize = cellSize;
		this.gridType = type;
		this.activePolygonLayerName = activePolygonLayerName;
		recalculateAggregation(progressCallback, isCancelled);
	}

	/**
	 * A read-only view of the current list; setGroupByColumns replaces the list, so an old view
	 * does not follow.
	 */
	public List<String> getGroupByColumns() { return Collections.unmodifiableList(groupByColumns); }

	public void setGroupByColumns(List<String> columns) {
		this.groupByColumns = new ArrayList<>(columns);
		recalculateAggregation();
	}

	/**
	 * Reads the current zones without the lazy recalculation that getZones does.
	 */
	public Set<String> getActiveGroupKeys() {
		Set<String> keys = new HashSet<>();
		for (DrtZone z : zones) {
			keys.addAll(z.incoming().keySet());
			keys.addAll(z.outgoing().keySet());
		}
		return keys;
	}

	public List<DrtLegFilter> getFilters() { return Collections.unmodifiableList(filters); }

	public void addFilter(DrtLegFilter filter) {
		this.filters.add(filter);
		recalculateAggregation();
	}

	public void removeFilter(DrtLegFilter filter) {
		this.filters.remove(filter);
		recalculateAggregation();
	}

	public void clearFilters() {
		this.filters.clear();
		recalculateAggregation();
	}

	/**
	 * An empty filter list passes every leg whatever the operator. AND stops at the first failing
	 * filter and OR at the first passing one.
	 */
	private boolean passesFilters(DrtLeg leg) {
		if (filters.isEmpty()) return true;
		if (filterOperator == FilterOperator.AND) {
			for (DrtLegFilter f : filters) {
				if (!f.pass(leg, headers, headerIndexMap)) return false;
			}
			return true;
		} else {
			// OR
			for (DrtLegFilter f : filters) {
				if (f.pass(leg, headers, headerIndexMap)) return true;
			}
			return false;
		}
	}

	/**
	 * Returns a list of DrtLeg objects that pass all currently configured filters.
	 * Also filters by the current animation time if time-linked filtering is active.
	 */
	public List<DrtLeg> getFilteredLegs() {
		// recalculateAggregation calls this method itself after clearing the dirty flag, so that
		// call does not recurse.
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation(); // This will update the cache with the new binIndex
		}

		List<DrtLeg> filtered = new ArrayList<>();
		// The same half-open window [binIndex * size, (binIndex + 1) * size) that the aggregation
		// uses.
		long binIndex = (long) Math.floor(currentAnimationTime / timeBinSize);
		double timeMin = binIndex * timeBinSize;
		double timeMax = (binIndex + 1) * timeBinSize;

		// Use a traditional loop to access cachedLegTimes by index. rawLegs is read once, before
		// cachedLegTimes, as in recalculateAggregation, so a clearing load cannot swap the list
		// mid-loop.
		final List<DrtLeg> legs = rawLegs;
		final double[] legTimes = cachedLegTimes;
		for (int i = 0; i < legs.size(); i++) {
			DrtLeg leg = legs.get(i);
			if (passesFilters(leg)) {

				// Without a time cache, for example when the time column was unknown, no time
				// window is applied even when time-linked.
				if (isTimeLinked && legTimes != null) {
					double t = legTimes[i];
					if (Double.isNaN(t) || t < timeMin || t >= timeMax) continue;
				}

				filtered.add(leg);
			}
		}
		return filtered;
	}

	/**
	 * Unlike getFilteredLegs(), ignores the time-bin window so time-based filters
	 * (e.g. start_time) are applied globally.
	 */
	public List<DrtLeg> getLegsMatchingFilters() {
		// Applies only the configured filters and ignores the time bin, even while time-linked.
		List<DrtLeg> filtered = new ArrayList<>(rawLegs.size());
		for (DrtLeg leg : rawLegs) {
			if (passesFilters(leg)) filtered.add(leg);
		}
		return filtered;
	}

	public void invalidateZoneShapeCache() {
		for(DrtZone z : zones) {
			z.clearCache();
		}
	}

	// --- Time Linking API ---

	public void setTimeConfiguration(String columnName, double binSizeSeconds, boolean active) {
		// The bin size is stored even when the link is switched off, and it decides bin changes
		// from then on.
		this.isTimeLinked = active;
		this.timeBinSize = binSizeSeconds;

		if (active && columnName != null) {
			// The column is found by name, ignoring case. An unknown name gives -1, and
			// preParseTimeColumn then returns without building a cache.
			this.timeColumnIdx = getColIdx(columnName);
			preParseTimeColumn();
		}
		else {
			this.timeColumnIdx = -1;
		}

		recalculateAggregation();
	}

	public void updateCurrentTime(double time) {
		if (!this.isTimeLinked) return;

		// With a bin size of 900, moving from 3590 to 3610 changes the bin from 3 to 4 and marks
		// the aggregation dirty. Moving from 3500 to 3590 does not.
		long oldBin = (long) Math.floor(this.currentAnimationTime / timeBinSize);
		long newBin = (long) Math.floor(time / timeBinSize);

		this.currentAnimationTime = time;
		if (oldBin != newBin) {
			this.aggregationDirty = true; // Defer aggregation
		}
	}

	private void preParseTimeColumn() {
		// Resets the min and max markers, so values from an earlier column do not mix into the new
		// range.
		if (this.timeColumnIdx == -1) return;
		this.cachedLegTimes = new double[rawLegs.size()];
		this.minDataTime = Double.MAX_VALUE;
		this.maxDataTime = Double.NEGATIVE_INFINITY;

		for (int i = 0; i < rawLegs.size(); i++) {
			DrtLeg leg = rawLegs.get(i);
			if (timeColumnIdx >= leg.rawData.length) {
				cachedLegTimes[i] = Double.NaN;
				continue;
			}
			String val = leg.rawData[timeColumnIdx];
			try {
				double t;
				// Values with ':' use parseTime and others use parseDouble. Failures, including
				// empty cells, store NaN and are left out of min and max.
				if (val.contains(":")) {
					t = MStudioTimeFormatUtils.parseTime(val);
				}
				else {
					t = Double.parseDouble(val);
				}
				cachedLegTimes[i] = t;
				if (t < minDataTime) minDataTime = t;
				if (t > maxDataTime) maxDataTime = t;
			}
			catch (Exception ignored) {
				cachedLegTimes[i] = Double.NaN;
			}
		}
	}

	public double getMinDataTime() { return minDataTime == Double.MAX_VALUE ? 0 : minDataTime; }

	public double getMaxDataTime() { return maxDataTime == Double.NEGATIVE_INFINITY ? 86400 : maxDataTime; }

	public boolean isTimeLinked() { return isTimeLinked; }

	/**
	 * Result of a cancellable unique-value scan.
	 * @param values sorted distinct values (capped at MAX_VALUES)
	 * @param rowsScanned rows examined
	 * @param rowsTotal total rows the scan was bounded by
	 * @param complete true if the whole dataset was examined and distinct values don't exceed MAX_VALUES.
	 */
	public record ValueScan(Set<String> values, int rowsScanned, int rowsTotal, boolean complete) {}

	/**
	 * Collects unique, sorted values for a column (or a "start_zone.<attr>" /
	 * "end_zone.<attr>" polygon attribute resolved through the polygon
	 * manager). Supports early termination.
	 */
	public ValueScan scanUniqueValues(String column, int maxRows) {
		// A null column yields an empty result that counts as complete.
		if (column == null) return new ValueScan(new TreeSet<>(), 0, 0, true);

		// Polygon attributes are spatial metadata (not row values): collect the values of the polygons in scope.
		if (column.toLowerCase().startsWith("start_zone.") || column.toLowerCase().startsWith("end_zone.")) {
			// "start_zone.Name" yields the attribute "Name". The values come from the polygons in
			// scope, not from the legs, so the row counts are 0.
			String attr = column.substring(column.indexOf('.') + 1);
			if (polygonManager != null && polygonManager.hasData()) {
				Set<String> attrValues = polygonManager.attributeValuesInScope(activePolygonLayerName, attr, MAX_VALUES);
				// Complete only when fewer than MAX_VALUES values came back, because reaching the
				// cap may mean the list was cut.
				return new ValueScan(attrValues, 0, 0, attrValues.size() < MAX_VALUES);
			}
			return new ValueScan(new TreeSet<>(), 0, 0, true);
		}

		List<DrtLeg> rows = rawLegs;
		int total = rows.size();
		// A maxRows of 0 or less scans every row. With 50000 rows and maxRows 20000 the scan stops
		// at 20000, and the result is incomplete even with few values.
		int limit = (maxRows <= 0) ? total : Math.min(maxRows, total);

		Set<String> values = new TreeSet<>();
		int scanned = 0;
		boolean capped = false;
		while (scanned < limit) {
			DrtLeg leg = rows.get(scanned);
			scanned++;
			String val = getLegValue(leg, column, headerIndexMap);
			// Null and empty values are not collected.
			if (val == null || val.isEmpty()) continue;
			values.add(val);
			// Hitting 1000 distinct values ends the scan early and marks the result incomplete.
			if (values.size() >= MAX_VALUES) {
				capped = true;
				break;
			}
		}
		return new ValueScan(values, scanned, total, scanned >= total && !capped);
	}

	// --- Accessors ---

	/** The CSV header row followed by the derived columns. */
	public String[] getHeaders() { return headers; }

	/** Lower-cased column name to index of headers. */
	public Map<String, Integer> getHeaderIndexMap() { return Collections.unmodifiableMap(headerIndexMap); }

	public double getCellSize() { return cellSize; }
	public GridType getGridType() { return gridType; }

	/**
	 * Unlike getLegSpatialIndex, these return the last built index without checking for a pending
	 * bin change.
	 */
	public Quadtree getZoneSpatialIndex() { return zoneSpatialIndex; }
	public Quadtree getFlowSpatialIndex() { return flowSpatialIndex; }

	public Quadtree getLegSpatialIndex() {
		// If we have pending changes in time, rebuild index
		if(isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return legSpatialIndex;
	}

	// --- Core Logic (thread-safe) ---

	/**
	 * Recalculates zones, flows and spatial indices in parallel.
	 */
	public void recalculateAggregation(Consumer<Integer> progressCallback, Supplier<Boolean> isCancelled) {
		// Also returns while applySettings has switched auto-recalculation off, leaving the
		// previous results published.
		if (!autoRecalculate) {
			return;
		}

		// Cleared first, so the getFilteredLegs call near the end does not recurse. A bin change
		// during the run can set it again.
		this.aggregationDirty = false;

		Quadtree newZoneIndex = new Quadtree();
		Quadtree newFlowIndex = new Quadtree();
		Quadtree newLegIndex = new Quadtree();

		List<DrtZone> newZones = new ArrayList<>();
		List<DrtFlow> newFlows = new ArrayList<>();
		Map<String, DrtFlow> newFlowLookup = new ConcurrentHashMap<>();

		Map<String, Map<String, Integer>> zoneIncoming = new ConcurrentHashMap<>();
		Map<String, Map<String, Integer>> zoneOutgoing = new ConcurrentHashMap<>();
		Map<String, PolygonLayerManager.PolygonFeature> polygonCache = new ConcurrentHashMap<>();
		Map<String, MStudioCoord> calculatedCenters = new ConcurrentHashMap<>();

		Map<String, String> cellIds = new ConcurrentHashMap<>();
		Map<String, Map<String, Map<String, Integer>>> flowMatrix = new ConcurrentHashMap<>();

		// The same window that getFilteredLegs computes, taken once so that every leg in this pass
		// uses one bin.
		long binIndex = (long) Math.floor(currentAnimationTime / timeBinSize);
		double timeMin = binIndex * timeBinSize;
		double timeMax = (binIndex + 1) * timeBinSize;

		// Without a usable polygon manager, the grid is used even when POLYGONS_LAYER is selected.
		boolean usePolygons = (gridType == GridType.POLYGONS_LAYER) && polygonManager != null && polygonManager.hasData();
		AtomicInteger processedCount = new AtomicInteger(0);
		// rawLegs is read before cachedLegTimes, so a clearing load that publishes new rows is
		// paired with its already-reset time cache.
		final List<DrtLeg> legs = rawLegs;
		final double[] legTimes = cachedLegTimes;
		int totalLegs = legs.size();

		// Every leg is assigned zones before the filter and time checks, so zone fields and zone
		// attribute filters stay current for all legs. ConcurrentHashMap.merge with Integer::sum
		// keeps the parallel counts exact per key.
		IntStream.range(0, legs.size()).parallel().forEach(i -> {
			if (isCancelled != null && isCancelled.get()) return;

			int count = processedCount.incrementAndGet();
			// Reports progress every 5000 legs as a percentage of all legs. Legs skipped after
			// cancellation are not counted.
			if (progressCallback != null && count % 5000 == 0) {
				progressCallback.accept((int)(((double) count / totalLegs) * 100));
			}

			DrtLeg leg = legs.get(i);

			String startId = null;
			String endId = null;

			if (usePolygons) {
				// Each end takes the first covering polygon found in the order of the layers in
				// scope.
				PolygonLayerManager.PolygonFeature startPoly = findPolygon(leg.start);
				PolygonLayerManager.PolygonFeature endPoly = findPolygon(leg.end);

				// A leg is counted only when both ends lie in a polygon. Its polygons are still
				// attached to it below.
				if (startPoly != null && endPoly != null) {
					startId = startPoly.getId();
					endId = endPoly.getId();
					polygonCache.put(startId, startPoly);
					polygonCache.put(endId, endPoly);
				}

				// Cache the found polygons on the leg object so the UI can access non-standard attributes
				leg.startPolygon = startPoly;
				leg.endPolygon = endPoly;
			}
			else {
				// computeIfAbsent with the identity function hands back one stored String per
				// cell, so equal keys share an instance.
				startId = cellIds.computeIfAbsent(getKey(leg.start), k -> k);
				endId = cellIds.computeIfAbsent(getKey(leg.end), k -> k);
				// Every point with a given key rounds to the same center, so keeping the first one
				// is enough.
				calculatedCenters.putIfAbsent(startId, getCenter(leg.start));
				calculatedCenters.putIfAbsent(endId, getCenter(leg.end));

				leg.startPolygon = null;
				leg.endPolygon = null;
			}

			leg.startZoneId = startId;
			leg.endZoneId = endId;

			// Legs that cannot be placed in zones are neither counted nor filtered.
			if (startId == null || endId == null) {
				return;
			}

			if (!passesFilters(leg)) return;

			if (isTimeLinked && legTimes != null) {
				double t = legTimes[i];
				if (Double.isNaN(t) || t < timeMin || t >= timeMax) return;
			}

			String groupKey = "all";
			// With group-by columns "a" and "b" holding "drt" and nothing, the key is
			// "drt+unknown". A single column whose value is "" leaves the builder empty, so the
			// leg counts under "all".
			if (groupByColumns != null && !groupByColumns.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String col : groupByColumns) {
					String val = getLegValue(leg, col, headerIndexMap);
					if (val == null) val = "unknown";
					if (sb.length() > 0) sb.append("+");
					sb.append(val);
				}
				if (sb.length() > 0) groupKey = sb.toString();
			}

			final String finalStartId = startId;
			final String finalEndId = endId;
			final String finalGroupKey = groupKey;

			// Incoming counts are keyed by the end zone and outgoing counts by the start zone.
			zoneIncoming.computeIfAbsent(finalEndId, k -> new ConcurrentHashMap<>())
					.merge(finalGroupKey, 1, Integer::sum);

			zoneOutgoing.computeIfAbsent(finalStartId, k -> new ConcurrentHashMap<>())
					.merge(finalGroupKey, 1, Integer::sum);

			// A leg that stays within one zone adds to that zone's counts but creates no flow.
			if (!finalStartId.equals(finalEndId)) {
				flowMatrix.computeIfAbsent(finalStartId, k -> new ConcurrentHashMap<>())
						.computeIfAbsent(finalEndId, k -> new ConcurrentHashMap<>())
						.merge(finalGroupKey, 1, Integer::sum);
			}
		});

		// Fast-Fail for the Consolidation Phase
		if (isCancelled != null && isCancelled.get()) return;

		// Create zone objects
		Map<String, DrtZone> zoneLookup = new HashMap<>();
		Set<String> allIds = new HashSet<>();
		allIds.addAll(zoneIncoming.keySet());
		allIds.addAll(zoneOutgoing.keySet());

		for (String id : allIds) {
			MStudioCoord center;
			Shape shape;

			if (usePolygons) {
				PolygonLayerManager.PolygonFeature poly = polygonCache.get(id);
				if (poly == null) continue;
				// The JTS interior point lies inside the polygon even when it is concave, where a
				// centroid may not.
				Point interiorPoint = poly.getGeometry().getInteriorPoint();
				center = new MStudioCoord(interiorPoint.getX(), interiorPoint.getY());
				shape = convertGeometryToShape(poly.getGeometry());
			}
			else {
				center = calculatedCenters.get(id);
				shape = createAbsoluteShape(center);
			}

			// A zone seen in only one direction gets an empty map for the other, so getTotal needs
			// no null checks.
			DrtZone z = new DrtZone(id, center, shape,
					zoneIncoming.getOrDefault(id, new HashMap<>()),
					zoneOutgoing.getOrDefault(id, new HashMap<>()),
					this);

			z.clearCache();

			newZones.add(z);
			zoneLookup.put(id, z);

			// JTS Envelope takes (x1, x2, y1, y2), not (minX, minY, maxX, maxY).
			Rectangle2D b = shape.getBounds2D();
			newZoneIndex.insert(new Envelope(b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY()), z);
		}

		// When combining directions, each unordered pair is emitted once. With A→B counted 3 and
		// B→A counted 2, the first of the two reached in the map's iteration order becomes the
		// flow, with 5 and bidirectional set, and the other is skipped.
		Set<String> processedPairs = new HashSet<>();
		for (Map.Entry<String, Map<String, Map<String, Integer>>> fromEntry : flowMatrix.entrySet()) {
			DrtZone from = zoneLookup.get(fromEntry.getKey());
			for (Map.Entry<String, Map<String, Integer>> toEntry : fromEntry.getValue().entrySet()) {
				DrtZone to = zoneLookup.get(toEntry.getKey());
				if (from == null || to == null) continue;

				String forwardKey = from.id() + "-" + to.id();
				String reverseKey = to.id() + "-" + from.id();
				DrtFlow f;

				if (aggregateBothDirections) {
					if (processedPairs.contains(forwardKey) || processedPairs.contains(reverseKey)) continue;
					processedPairs.add(forwardKey);
					processedPairs.add(reverseKey);

					// The counts are copied so that merging the reverse counts leaves flowMatrix
					// unchanged. One-way flows share the matrix map directly.
					Map<String, Integer> combinedCounts = new HashMap<>(toEntry.getValue());
					boolean isBidirectional = false;
					if (flowMatrix.containsKey(to.id()) && flowMatrix.get(to.id()).containsKey(from.id())) {
						Map<String, Integer> reverseCounts = flowMatrix.get(to.id()).get(from.id());
						reverseCounts.forEach((k, v) -> combinedCounts.merge(k, v, Integer::sum));
						isBidirectional = true;
					}
					f = new DrtFlow(forwardKey, from, to, combinedCounts, isBidirectional);
				}
				else {
					f = new DrtFlow(forwardKey, from, to, toEntry.getValue(), false);
				}

				newFlows.add(f);
				newFlowLookup.put(f.id(), f);

				// The control point lies half the from–to vector off the midpoint, at right
				// angles. From (0,0) to (1000,0) it is (500,500), and the index box becomes x
				// -2000..3000, y -2000..2500.
				double dx = to.center().getX() - from.center().getX();
				double dy = to.center().getY() - from.center().getY();
				double midX = (from.center().getX() + to.center().getX()) / 2.0;
				double midY = (from.center().getY() + to.center().getY()) / 2.0;
				double curveFactor = 0.5;
				double ctrlX = midX - dy * curveFactor;
				double ctrlY = midY + dx * curveFactor;
				Envelope env = new Envelope(from.center().getX(), to.center().getX(), from.center().getY(), to.center().getY());
				env.expandToInclude(ctrlX, ctrlY);
				env.expandBy(2000);
				newFlowIndex.insert(env, f);
			}
		}

		// Fast-Fail for the final indexing
		if (isCancelled != null && isCancelled.get()) return;

		// Rebuilds the leg index from the legs that pass the filters and the current time window.
		List<DrtLeg> filteredLegs = getFilteredLegs();
		for (DrtLeg leg : filteredLegs) {
			Envelope env = new Envelope(leg.start().getX(), leg.end().getX(), leg.start().getY(), leg.end().getY());
			if (env.isNull()) env.expandBy(1.0);
			newLegIndex.insert(env, leg);
		}

		// Apply
		this.zones = newZones;
		this.flows = newFlows;
		this.flowLookup = newFlowLookup;
		this.zoneSpatialIndex = newZoneIndex;
		this.flowSpatialIndex = newFlowIndex;
		this.legSpatialIndex = newLegIndex;
	}

	// Convenience overload without progress reporting or cancellation
	private void recalculateAggregation() {
		// A supplier that always returns false means this run is never cancelled.
		recalculateAggregation(null, () -> false);
	}

	private PolygonLayerManager.PolygonFeature findPolygon(MStudioCoord c) {
		// A point envelope is enough to query the quadtree, which returns candidates by bounds.
		// The exact covers test then decides, counting points on the boundary as inside.
		Envelope env = new Envelope(c.getX(), c.getX(), c.getY(), c.getY());
		Point p = geometryFactory.createPoint(new Coordinate(c.getX(), c.getY()));
		for (PolygonLayerManager.PolygonLayer layer : polygonManager.layersInScope(activePolygonLayerName)) {
			List<PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(env);
			for (PolygonLayerManager.PolygonFeature pf : candidates) {
				if (pf.getPreparedGeometry().covers(p)) return pf;
			}
		}
		return null;
	}

	private Shape convertGeometryToShape(Geometry geom) {
		Path2D.Double path = new Path2D.Double();
		// Only polygon parts of a multi-part geometry are drawn. Interior rings are added as extra
		// subpaths after their shell.
		for (int i = 0; i < geom.getNumGeometries(); i++) {
			Geometry g = geom.getGeometryN(i);
			if (g instanceof Polygon poly) {
				appendRing(path, poly.getExteriorRing());
				for (int j = 0; j < poly.getNumInteriorRing(); j++) appendRing(path, poly.getInteriorRingN(j));
			}
		}
		return path;
	}

	private void appendRing(Path2D path, LineString ring) {
		Coordinate[] coords = ring.getCoordinates();
		if (coords.length == 0) return;
		path.moveTo(coords[0].x, coords[0].y);
		for (int i = 1; i < coords.length; i++) path.lineTo(coords[i].x, coords[i].y);
		path.closePath();
	}

	public int getActiveCount(Map<String, Integer> counts) {
		// Sums the counts over all group keys, so {a=2, b=3} gives 5.
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}

	private String getKey(MStudioCoord c) {
		if (gridType == GridType.SQUARE) {
			// floor keeps negative coordinates in the lower cell. With cellSize 5000, (12300,
			// -100) gives the key "2_-1".
			long x = (long) Math.floor(c.getX() / cellSize);
			long y = (long) Math.floor(c.getY() / cellSize);
			return x + "_" + y;
		}
		else {
			// Convert meters to axial coordinates: transform to Q/R,
			// then scale by the cell size.
			double q = (2.0 / 3.0 * c.getX()) / cellSize;
			double r = ((-1.0 / 3.0 * c.getX()) + (Math.sqrt(3.0) / 3.0 * c.getY())) / cellSize;

			return roundHex(q, r);
		}
	}

	/**
	 * Cube rounding: each of x, y and z = -x - z is rounded, and the one with the largest error is
	 * recomputed so the three sum to zero. The key is q and r.
	 */
	private String roundHex(double q, double r) {
		double x = q;
		double z = r;
		double y = -x - z;

		long rx = Math.round(x);
		long ry = Math.round(y);
		long rz = Math.round(z);

		double x_diff = Math.abs(rx - x);
		double y_diff = Math.abs(ry - y);
		double z_diff = Math.abs(rz - z);

		// With q = 1, r = -0.5 the rounded values are 1, 0 and 0, with errors 0, 0.5 and 0.5. The
		// tie falls to the last branch and gives rz = -1.
		if (x_diff > y_diff && x_diff > z_diff) {
			rx = -ry - rz;
		}
		else if (y_diff > z_diff) {
			ry = -rx - rz;
		}
		else {
			rz = -rx - ry;
		}

		return rx + "_" + rz;
	}

	private MStudioCoord getCenter(MStudioCoord c) {
		if (gridType == GridType.SQUARE) {
			long x = (long) Math.floor(c.getX() / cellSize);
			long y = (long) Math.floor(c.getY() / cellSize);
			// The cell's midpoint: (12300, -100) with cellSize 5000 gives (12500, -2500).
			return new MStudioCoord((x * cellSize) + (cellSize / 2.0), (y * cellSize) + (cellSize / 2.0));
		}
		else {
			// Convert meters to axial coordinates
			double q = (2.0 / 3.0 * c.getX()) / cellSize;
			double r = ((-1.0 / 3.0 * c.getX()) + (Math.sqrt(3.0) / 3.0 * c.getY())) / cellSize;

			double x_ax = q;
			double z_ax = r;
			double y_ax = -x_ax - z_ax;

			long rx = Math.round(x_ax);
			long ry = Math.round(y_ax);
			long rz = Math.round(z_ax);

			double x_diff = Math.abs(rx - x_ax);
			double y_diff = Math.abs(ry - y_ax);
			double z_diff = Math.abs(rz - z_ax);

			if (x_diff > y_diff && x_diff > z_diff) {
				rx = -ry - rz;
			}
			else if (y_diff > z_diff) {
				ry = -rx - rz;
			}
			else {
				rz = -rx - ry;
			}

			// Convert axial back to meters
			double cx = cellSize * (3.0 / 2.0 * rx);
			// Axial (1, -1) with cellSize 5000 maps to (7500, about -4330).
			double cy = cellSize * (Math.sqrt(3.0) / 2.0 * rx + Math.sqrt(3.0) * rz);

			return new MStudioCoord(cx, cy);
		}
	}

	private Shape createAbsoluteShape(MStudioCoord center) {
		if (gridType == GridType.SQUARE) {
			// A square of side cellSize centered on the cell.
			return new Rectangle2D.Double(center.getX() - cellSize / 2.0, center.getY() - cellSize / 2.0, cellSize, cellSize);
		}
		else {
			// Render flat-top hexagon to match the axial grid
			Path2D.Double p = new Path2D.Double();
			for (int i = 0; i < 6; i++) {
				// Corners every 60 degrees, starting at 0 degrees
				double angle_deg = 60 * i;
				double angle_rad = Math.toRadians(angle_deg);
				// Corners lie at distance cellSize from the center, at 0°, 60° and so on. Around
				// (0,0) with 5000, the first two are (5000,0) and (2500, about 4330).
				double x = center.getX() + cellSize * Math.cos(angle_rad);
				double y = center.getY() + cellSize * Math.sin(angle_rad);
				if (i == 0) {
					p.moveTo(x, y);
				}
				else {
					p.lineTo(x, y);
				}
			}
			p.closePath();
			return p;
		}
	}

	// --- Access ---

	public boolean hasData() {
		// True once any row has loaded, even if filters or zones exclude every leg.
		return !rawLegs.isEmpty();
	}

	public Collection<DrtZone> getZones() {
		// Rebuilds first if the animation moved into another bin, then returns a read-only view of
		// the current collection.
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return Collections.unmodifiableCollection(zones);
	}

	public Collection<DrtFlow> getFlows() {
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return Collections.unmodifiableCollection(flows);
	}

	/**
	 * Returns the published list itself; a later load assigns a new list instead of changing this
	 * one.
	 */
	public List<DrtLeg> getRawLegs() { return rawLegs; }

	public double getTimeBinSize() { return timeBinSize; }

	// --- Settings persistence ---

	/**
	 * Persistable analysis settings. Data (rawLegs) is not included.
	 */
	public static class Settings implements Serializable {
		/**
		 * Filters must be serializable because they travel inside Settings. The time column is
		 * kept by name and found again among the headers on apply.
		 */
		private static final long serialVersionUID = 1L;
		public List<DrtLegFilter> filters = new ArrayList<>();
		public List<String> groupByColumns = new ArrayList<>();
		public double cellSize = DEFAULT_CELL_SIZE;
		public GridType gridType = GridType.HEXAGON;
		public String activePolygonLayerName = null;
		public FilterOperator filterOperator = FilterOperator.AND;
		public boolean aggregateBothDirections = false;
		public boolean isTimeLinked = false;
		public String timeColumnName = null;
		public double timeBinSize = 900.0;
	}

	public String getTimeColumnName() {
		// The name as written in the header row, or a derived column name, or null when no column
		// is set.
		if (timeColumnIdx >= 0 && timeColumnIdx < headers.length) return headers[timeColumnIdx];
		return null;
	}

	public Settings exportSettings() {
		Settings s = new Settings();
		s.filters = new ArrayList<>(filters);
		s.groupByColumns = new ArrayList<>(groupByColumns);
		s.cellSize = cellSize;
		s.gridType = gridType;
		s.activePolygonLayerName = activePolygonLayerName;
		s.filterOperator = filterOperator;
		s.aggregateBothDirections = aggregateBothDirections;
		s.isTimeLinked = isTimeLinked;
		s.timeColumnName = getTimeColumnName();
		s.timeBinSize = timeBinSize;
		return s;
	}

	public void applySettings(Settings s) {
		if (s == null) return;
		// The previous flag is restored in the finally block even if applying throws. The single
		// recalculation after it is skipped when auto-recalculation was already off.
		boolean prevAuto = autoRecalculate;
		autoRecalculate = false;
		try {
			filters.clear();
			if (s.filters != null) filters.addAll(s.filters);
			this.groupByColumns = new ArrayList<>(s.groupByColumns != null ? s.groupByColumns : new ArrayList<>());
			this.cellSize = s.cellSize;
			// Null grid type and operator fall back to their defaults. Other values are taken as
			// given, including a cell size of 0.
			this.gridType = s.gridType != null ? s.gridType : GridType.HEXAGON;
			this.activePolygonLayerName = s.activePolygonLayerName;
			this.filterOperator = s.filterOperator != null ? s.filterOperator : FilterOperator.AND;
			this.aggregateBothDirections = s.aggregateBothDirections;
			this.isTimeLinked = s.isTimeLinked;
			this.timeBinSize = s.timeBinSize;

			if (s.isTimeLinked && s.timeColumnName != null) {
				// Found by name, ignoring case, against the current headers. An unknown name gives
				// -1 and no time cache is built.
				this.timeColumnIdx = getColIdx(s.timeColumnName);
				preParseTimeColumn();
			}
			else {
				this.timeColumnIdx = -1;
			}
		} finally {
			autoRecalculate = prevAuto;
		}
		recalculateAggregation();
	}
}
