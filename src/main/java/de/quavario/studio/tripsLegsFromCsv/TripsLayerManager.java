/*
 * Holds trip rows read from a delimited text file, each with a start and end coordinate plus its
 * raw cells, and aggregates them into zones and origin-destination flows for drawing. A load fills
 * the rows and headers. recalculateAggregation then assigns each trip a zone, either a square or
 * hexagonal grid cell or a polygon from a PolygonLayerManager, and applies the filters and the
 * optional time bin. It counts trips per group key into per-zone incoming and outgoing maps and a
 * flow matrix, and rebuilds three quadtrees. Filter, grouping, grid and time setters recalculate
 * unless autoRecalculate is off, and dataVersion is bumped on loads and recalculations so callers
 * can spot changes. While time-linked, updateCurrentTime only marks the aggregation dirty on a bin
 * change, and the zone, flow, filtered-trip and trip-index getters recompute lazily.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.io.MStudioStreams;
import de.quavario.simInfra.population.Person;
import de.quavario.studio.Layer;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StylerTrip;
import de.quavario.studio.style.StylerTripFlow;
import de.quavario.studio.style.StylerTripZone;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Implements CrsLayer by pushing every row's start and end coordinate through the given operator
 * and then rebuilding the aggregation, so zones and indexes follow the new coordinates.
 */
public class TripsLayerManager implements CrsLayer {

	/**
	 * SQUARE and HEXAGON bucket coordinates by cellSize in getKey and getCenter. POLYGONS_LAYER
	 * uses polygon features, but only while a polygon manager with data is set; otherwise
	 * recalculateAggregation falls back to getKey, which treats every non-SQUARE type as hexagons.
	 */
	public enum GridType {
		SQUARE, HEXAGON, POLYGONS_LAYER
	}

	/**
	 * Static and shared by all instances, so each new layer gets the next number, for example
	 * "trips-csv-1", then "trips-csv-2".
	 */
	private static final AtomicLong ID_SEQUENCE = new AtomicLong();

	/** Stable unique key of this layer; only the display name changes on rename. */
	private final String layerId = "trips-csv-" + ID_SEQUENCE.incrementAndGet();

	/** Default layer name for a freshly added layer. */
	public static final String DEFAULT_NAME = "1";

	private String name = DEFAULT_NAME;

	private boolean explicit = false;

	/** Last CSV this layer was imported from. */
	private File sourceFile;

	// Per-layer stylers and visual parameters (defaults as in StylerSettings.NamedTripsStyle).
	private StylerTrip rawStyler = new StylerTrip();
	private StylerTripZone zoneStyler = new StylerTripZone();
	private StylerTripFlow flowStyler = new StylerTripFlow();
	private float widthScale = 1.0f;
	private float zoneTransparency = 0.6f;
	private float flowWidthScale = 1.0f;
	private int minFlowCount = 0;
	private boolean drawRaw = true;
	private boolean drawZones = true;
	private boolean drawFlows = false;

	// Loads are serialized on loadLock; loadsInProgress counts running and reserved loads.
	private final Object loadLock = new Object();
	/**
	 * Counts both running loadTrips calls and slots handed out by reserveLoad; isLoading reports
	 * true while it is above zero.
	 */
	private final AtomicInteger loadsInProgress = new AtomicInteger();

	/** Bumped whenever the rows or their aggregation change. */
	private volatile long dataVersion = 0;

	/**
	 * Cap on distinct values collected by scanUniqueValues and on polygon attribute values it
	 * requests.
	 */
	private static final int MAX_VALUES = 1000;

	private final LayerCrs layerCrs = new LayerCrs();
	/**
	 * Index of the first row not yet reprojected; loadTrips sets it before reading and
	 * reprojectRows moves it to the row count.
	 */
	private int crsFreshFrom = 0;

	public String getLayerId() {
		return layerId;
	}

	public String getName() {
		// A blank name always reads back as DEFAULT_NAME.
		return (name == null || name.isBlank()) ? DEFAULT_NAME : name;
	}

	public void setName(String name) {
		// Stores the trimmed name, so "  A " is kept as "A"; null or whitespace-only input stores
		// DEFAULT_NAME.
		this.name = (name == null || name.isBlank()) ? DEFAULT_NAME : name.trim();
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

	/** Row label built by {@link Layer#rowLabel}. */
	public String getDisplayName() {
		return Layer.rowLabel("Trips (CSV)", getName(), false);
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	public StylerTrip getRawStyler() {
		return rawStyler;
	}

	public void setRawStyler(StylerTrip s) {
		this.rawStyler = s;
	}

	public StylerTripZone getZoneStyler() {
		return zoneStyler;
	}

	public void setZoneStyler(StylerTripZone s) {
		this.zoneStyler = s;
	}

	public StylerTripFlow getFlowStyler() {
		return flowStyler;
	}

	public void setFlowStyler(StylerTripFlow s) {
		this.flowStyler = s;
	}

	public float getWidthScale() {
		return widthScale;
	}

	public void setWidthScale(float v) {
		this.widthScale = v;
	}

	public float getZoneTransparency() {
		return zoneTransparency;
	}

	public void setZoneTransparency(float v) {
		this.zoneTransparency = v;
	}

	public float getFlowWidthScale() {
		return flowWidthScale;
	}

	public void setFlowWidthScale(float v) {
		this.flowWidthScale = v;
	}

	public int getMinFlowCount() {
		return minFlowCount;
	}

	public void setMinFlowCount(int v) {
		this.minFlowCount = v;
	}

	public boolean getDrawRaw() {
		return drawRaw;
	}

	public void setDrawRaw(boolean v) {
		this.drawRaw = v;
	}

	public boolean getDrawZones() {
		return drawZones;
	}

	public void setDrawZones(boolean v) {
		this.drawZones = v;
	}

	public boolean getDrawFlows() {
		return drawFlows;
	}

	public void setDrawFlows(boolean v) {
		this.drawFlows = v;
	}

	public boolean isLoading() {
		return loadsInProgress.get() > 0;
	}

	/** Reserves a load slot; the returned Runnable releases it, running it again has no effect. */
	public Runnable reserveLoad() {
		// Counted before the Runnable exists, so isLoading stays true until the caller runs the
		// returned Runnable.
		loadsInProgress.incrementAndGet();
		AtomicBoolean released = new AtomicBoolean();
		return () -> {
			if (released.compareAndSet(false, true))
				loadsInProgress.decrementAndGet();
		};
	}

	public int getRowCount() {
		return rawTrips.size();
	}

	public long getDataVersion() {
		return dataVersion;
	}

	/** Index of the current time bin while time-linked, -1 otherwise. */
	public long getTimeBinKey() {
		// Example: with currentAnimationTime 1850 and timeBinSize 900 the key is floor(2.06) = 2.
		return isTimeLinked ? (long) Math.floor(currentAnimationTime / timeBinSize) : -1;
	}

	/** Lower-cased column name to index of headers. */
	public Map<String, Integer> getHeaderIndexMap() {
		// Read-only view over the live map; keys are lower-cased header names, and a later header
		// with the same lower-cased name overwrites an earlier one's index.
		return Collections.unmodifiableMap(headerIndexMap);
	}

	/** Writes the current headers and rows to {@code target}. */
	public void writeCsvTo(File target) throws IOException {
		// Writes every row, not only those passing filters, using each row's raw cells as stored;
		// short rows were padded with nulls to the header length when read.
		List<String[]> rows = new ArrayList<>(rawTrips.size());
		for (SimpleTrip trip : rawTrips) {
			rows.add(trip.rawData);
		}
		CsvRowWriter.write(target, headers, rows);
	}

	// --- CrsLayer ---

	@Override
	public LayerCrs layerCrs() {
		return layerCrs;
	}

	@Override
	public String crsLabel() {
		return getDisplayName();
	}

	@Override
	public void reproject(UnaryOperator<MStudioCoord> op) {
		// Reprojects all rows, from index 0.
		reprojectRows(false, op);
	}

	@Override
	public void reprojectFresh(UnaryOperator<MStudioCoord> op) {
		// Reprojects only rows appended since the last load, starting at crsFreshFrom.
		reprojectRows(true, op);
	}

	@Override
	public boolean hasCoordinates() {
		return hasData();
	}

	/**
	 * Re-projects trip coordinates and rebuilds zones and flows. onlyFresh limits re-projection
	 * to rows appended since the last load; false redoes all rows.
	 */
	void reprojectRows(boolean onlyFresh, UnaryOperator<MStudioCoord> op) {
		List<SimpleTrip> rows = rawTrips;
		// Math.min keeps the start in range when the rows list shrank below crsFreshFrom, for
		// example after clearData; with 0 rows the loop does nothing.
		int from = onlyFresh ? Math.min(crsFreshFrom, rows.size()) : 0;
		for (int i = from; i < rows.size(); i++) {
			SimpleTrip row = rows.get(i);
			// Coordinates are replaced on the shared SimpleTrip objects, so the existing spatial
			// indexes hold stale envelopes until the recalculation below rebuilds them.
			row.start = op.apply(row.start);
			row.end = op.apply(row.end);
		}
		// Marks every row as projected, so a later reprojectFresh touches only rows appended after
		// this point.
		crsFreshFrom = rows.size();
		// Zone keys, centers and polygon hits depend on coordinates, so zones, flows and indexes
		// are rebuilt.
		recalculateAggregation();
	}

	/**
	 * Row order matters: cachedTripTimes and the parallel aggregation address rows by their
	 * position in this list.
	 */
	private List<SimpleTrip> rawTrips = new ArrayList<>();
	private String[] headers = new String[0];
	private Map<String, Integer> headerIndexMap = new HashMap<>();

	/**
	 * When true, A-to-B and B-to-A counts are merged into one flow.
	 */
	private boolean aggregateBothDirections = false;
	/**
	 * Maps a flow id of the form "fromId-toId" to its flow; replaced wholesale on each
	 * recalculation.
	 */
	private Map<String, TripFlow> flowLookup = new ConcurrentHashMap<>();

	private List<String> groupByColumns = new ArrayList<>();
	private final List<TripFilter> filters = new ArrayList<>();

	private Collection<TripZone> zones = new ArrayList<>();
	private Collection<TripFlow> flows = new ArrayList<>();

	private Quadtree zoneSpatialIndex = new Quadtree();
	private Quadtree flowSpatialIndex = new Quadtree();
	private Quadtree tripSpatialIndex = new Quadtree();

	/**
	 * In coordinate units: the side length of a square cell, or the center-to-corner radius of a
	 * hexagon as drawn in createAbsoluteShape.
	 */
	private double cellSize = 5000;
	private GridType gridType = GridType.HEXAGON;
	/**
	 * Null or "All Layers" lets findPolygon search every visible polygon layer.
	 */
	private String activePolygonLayerName = null;

	private PolygonLayerManager polygonManager;

	public String getActivePolygonLayerName() {
		return activePolygonLayerName;
	}

	public void setActivePolygonLayerName(String name) {
		this.activePolygonLayerName = name;
	}

	private final GeometryFactory geometryFactory = new GeometryFactory();

	private boolean isTimeLinked = false;
	private int timeColumnIdx = -1;
	/**
	 * Width of one time bin in the units of the parsed time column; setTimeConfiguration names it
	 * seconds.
	 */
	private double timeBinSize = 900;
	private double currentAnimationTime = 0.0;

	/**
	 * One entry per row at the same index as rawTrips, NaN where the cell is missing or
	 * unparseable; null when no time column was parsed.
	 */
	private double[] cachedTripTimes = null;
	/**
	 * Sentinels for "no parsed time"; getMinDataTime and getMaxDataTime turn them into 0 and
	 * 86400.
	 */
	private double minDataTime = Double.MAX_VALUE;
	private double maxDataTime = Double.NEGATIVE_INFINITY;

	/**
	 * Set by updateCurrentTime when the bin changes and cleared at the start of every
	 * recalculation; the lazy getters check it.
	 */
	private boolean aggregationDirty = false;

	/**
	 * When false, recalculateAggregation returns at once, lazy recomputes included; applySettings
	 * switches it off while it assigns fields.
	 */
	private boolean autoRecalculate = true;

	public void setAutoRecalculate(boolean auto) {
		this.autoRecalculate = auto;
	}

	public enum FilterOperator {
		AND, OR
	}

	private FilterOperator filterOperator = FilterOperator.AND;

	public FilterOperator getFilterOperator() {
		return filterOperator;
	}

	public void setFilterOperator(FilterOperator op) {
		this.filterOperator = op;
	}

	/**
	 * Start and end change only through reprojectRows. The zone ids and polygons are written
	 * during recalculateAggregation from parallel threads, each trip by exactly one index.
	 */
	public static class SimpleTrip {
		private MStudioCoord start;
		private MStudioCoord end;
		private final String[] rawData;
		private final TripsLayerManager owner;

		/**
		 * Null until an aggregation run; in polygon mode both stay null when either endpoint lies
		 * outside every searched polygon.
		 */
		public String startZoneId;
		public String endZoneId;

		public PolygonFeature startPolygon;
		public PolygonFeature endPolygon;

		public SimpleTrip(MStudioCoord start, MStudioCoord end, String[] rawData, TripsLayerManager owner) {
			this.start = start;
			this.end = end;
			this.rawData = rawData;
			this.owner = owner;
		}

		public MStudioCoord start() {
			return start;
		}

		public MStudioCoord end() {
			return end;
		}

		public String[] rawData() {
			return rawData;
		}

		public TripsLayerManager owner() {
			return owner;
		}
	}

	/**
	 * Resolves the pseudo-columns start_zone, end_zone and from_to_zone first, then
	 * "start_zone.<attr>" and "end_zone.<attr>" polygon attributes, and finally a raw cell by
	 * lower-cased header name. Returns null for unknown columns or rows too short for the index.
	 */
	public static String getTripValue(SimpleTrip trip, String column, Map<String, Integer> headerMap) {
		if (column.equalsIgnoreCase("start_zone"))
			return trip.startZoneId;
		if (column.equalsIgnoreCase("end_zone"))
			return trip.endZoneId;
		if (column.equalsIgnoreCase("from_to_zone")) {
			// Missing sides become empty, so ids "3_-1" and "4_2" give "3_-1_4_2", and a trip with
			// no zones gives "_".
			return (trip.startZoneId != null ? trip.startZoneId : "") + "_"
					+ (trip.endZoneId != null ? trip.endZoneId : "");
		}

		// 11 is the length of "start_zone."; the prefix test is case-insensitive, so
		// "Start_Zone.NAME" asks for attribute "NAME". Without a start polygon the column falls
		// through to the header lookup.
		if (column.toLowerCase().startsWith("start_zone.") && trip.startPolygon != null) {
			String attrName = column.substring(11);

			// Exact-case attribute lookup first; if absent, the first key that matches ignoring
			// case in the map's iteration order is used.
			Object val = trip.startPolygon.getAttributes().get(attrName);
			if (val == null) {
				for (Map.Entry<String, Object> entry : trip.startPolygon.getAttributes().entrySet()) {
					if (entry.getKey().equalsIgnoreCase(attrName)) {
						val = entry.getValue();
						break;
					}
				}
			}
			return val != null ? val.toString() : null;
		}
		if (column.toLowerCase().startsWith("end_zone.") && trip.endPolygon != null) {
			// 9 is the length of "end_zone."; matching then works as for start_zone above.
			String attrName = column.substring(9);
			Object val = trip.endPolygon.getAttributes().get(attrName);

			if (val == null) {
				for (Map.Entry<String, Object> entry : trip.endPolygon.getAttributes().entrySet()) {
					if (entry.getKey().equalsIgnoreCase(attrName)) {
						val = entry.getValue();
						break;
					}
				}
			}
			return val != null ? val.toString() : null;

		}

		// Header keys are lower-cased, so column names match ignoring case.
		int idx = headerMap.getOrDefault(column.toLowerCase(), -1);

		if (idx != -1 && idx < trip.rawData.length)
			return trip.rawData[idx];

		return null;
	}

	/**
	 * A zone with per-group trip counts: incoming counts trips ending in the zone, outgoing counts
	 * trips starting in it.
	 */
	public static class TripZone {
		private final String id;
		private final MStudioCoord center;
		private final Shape shape;
		private final Map<String, Integer> incoming;
		private final Map<String, Integer> outgoing;

		/**
		 * Display shape cached together with a flag for which kind of display it was built for;
		 * this class only clears it.
		 */
		private Shape cachedDisplayShape = null;
		private boolean isCachedShapeOsm = false;

		public TripZone(String id, MStudioCoord center, Shape shape, Map<String, Integer> incoming,
				Map<String, Integer> outgoing) {
			this.id = id;
			this.center = center;
			this.shape = shape;
			this.incoming = incoming;
			this.outgoing = outgoing;
		}

		public String id() {
			return id;
		}

		public MStudioCoord center() {
			return center;
		}

		public Shape shape() {
			return shape;
		}

		public Map<String, Integer> incoming() {
			return incoming;
		}

		public Map<String, Integer> outgoing() {
			return outgoing;
		}

		/**
		 * Example: incoming {car=3}, outgoing {car=2, bike=1} gives getTotal("car") = 5 and
		 * getTotal("bus") = 0.
		 */
		public int getTotal(String groupKey) {
			return incoming.getOrDefault(groupKey, 0) + outgoing.getOrDefault(groupKey, 0);
		}

		public Shape getCachedShape() {
			return cachedDisplayShape;
		}

		public boolean isCachedShapeOsm() {
			return isCachedShapeOsm;
		}

		public void setCachedShape(Shape s, boolean isOsm) {
			this.cachedDisplayShape = s;
			this.isCachedShapeOsm = isOsm;
		}

		public void clearCache() {
			// Only the shape is cleared; the OSM flag keeps its last value until the next
			// setCachedShape.
			this.cachedDisplayShape = null;
		}
	}

	/**
	 * Affects only the zones of the current aggregation; a recalculation builds new TripZone
	 * objects whose caches start empty.
	 */
	public void invalidateZoneShapeCache() {
		for (TripZone z : zones) {
			z.clearCache();
		}
	}

	/**
	 * Returns trips that pass the filters and, when time-linked with parsed times, fall in the
	 * current bin [timeMin, timeMax). Example: time 1000 with bin 900 keeps times from 900 up to
	 * but not including 1800. Unlike the zone counts, it does not require zone ids.
	 */
	public List<SimpleTrip> getFilteredTrips() {
		// recalculateAggregation clears aggregationDirty before it calls this method, so this lazy
		// recompute does not recurse.
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}

		List<SimpleTrip> filtered = new ArrayList<>();

		long binIndex = (long) Math.floor(currentAnimationTime / timeBinSize);
		double timeMin = binIndex * timeBinSize;
		double timeMax = (binIndex + 1) * timeBinSize;

		for (int i = 0; i < rawTrips.size(); i++) {
			SimpleTrip trip = rawTrips.get(i);

			if (!passesFilters(trip))
				continue;

			// When time-linked but no time column was parsed, every trip that passes the filters
			// is returned.
			if (isTimeLinked && cachedTripTimes != null) {
				double t = cachedTripTimes[i];
				if (Double.isNaN(t))
					continue;
				if (t >= timeMin && t < timeMax)
					filtered.add(trip);
			} else {
				filtered.add(trip);
			}
		}
		return filtered;
	}

	/**
	 * Same filter test as getFilteredTrips but ignores the time bin and never triggers a
	 * recalculation.
	 */
	public List<SimpleTrip> getTripsMatchingFilters() {
		List<SimpleTrip> filtered = new ArrayList<>(rawTrips.size());
		for (SimpleTrip trip : rawTrips) {
			if (passesFilters(trip)) {
				filtered.add(trip);
			}
		}
		return filtered;
	}

	/**
	 * counts holds trips per group key; bidirectional is true only when aggregateBothDirections
	 * merged counts from the reverse direction.
	 */
	public record TripFlow(String id, TripZone from, TripZone to, Map<String, Integer> counts, boolean bidirectional) {
	}

	/**
	 * Serializable because filters travel inside Settings, which is written with Java
	 * serialization.
	 */
	public interface TripFilter extends Serializable {
		boolean pass(SimpleTrip trip, String[] headers, Map<String, Integer> headerMap);

		String getDescription();
	}

	public static class StringFilter implements TripFilter {
		private static final long serialVersionUID = 1L;
		private final String column;
		private final Set<String> matchValues;
		private final String pattern;
		private final StringFilterOperation op;

		/**
		 * Set mode: exact, case-sensitive membership of the cell value in matchValues.
		 */
		public StringFilter(String column, Set<String> matchValues, boolean isNegated) {
			this.column = column;
			this.matchValues = matchValues;
			this.pattern = null;
			this.op = isNegated ? StringFilterOperation.IS_NOT_IN : StringFilterOperation.IS_IN;
		}

		public StringFilter(String column, String pattern, StringFilterOperation op) {
			this.column = column;
			this.matchValues = null;
			// Pattern mode: the pattern is lower-cased once here and the value at each test, so
			// matching ignores case; a null pattern becomes "", which every STARTS_WITH, ENDS_WITH
			// or CONTAINS test matches.
			this.pattern = pattern == null ? "" : pattern.toLowerCase();
			this.op = op;
		}

		@Override
		public boolean pass(SimpleTrip trip, String[] headers, Map<String, Integer> headerMap) {
			String val = TripsLayerManager.getTripValue(trip, column, headerMap);
			// A missing value is compared as "", so IS_NOT_IN passes trips whose column is absent.
			if (val == null)
				val = "";

			switch (op) {
			case IS_IN:
				return matchValues.contains(val);
			case IS_NOT_IN:
				return !matchValues.contains(val);
			// The pattern operations share the lower-cased value computed here.
			default:
				String valLower = val.toLowerCase();
				switch (op) {
				case STARTS_WITH:
					return valLower.startsWith(pattern);
				case ENDS_WITH:
					return valLower.endsWith(pattern);
				case NOT_STARTS_WITH:
					return !valLower.startsWith(pattern);
				case NOT_ENDS_WITH:
					return !valLower.endsWith(pattern);
				case CONTAINS:
					return valLower.contains(pattern);
				case NOT_CONTAINS:
					return !valLower.contains(pattern);
				default:
					return false;
				}
			}
		}

		@Override
		public String getDescription() {
			if (op == StringFilterOperation.IS_IN || op == StringFilterOperation.IS_NOT_IN)
				return column + " " + op + " " + matchValues.toString();
			return column + " " + op + " \"" + pattern + "\"";
		}
	}

	public void setPolygonLayerManager(PolygonLayerManager mgr) {
		this.polygonManager = mgr;
	}

	public boolean isAggregateBothDirections() {
		return aggregateBothDirections;
	}

	public void setAggregateBothDirections(boolean b) {
		this.aggregateBothDirections = b;
	}

	public TripFlow getFlow(String id) {
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return flowLookup.get(id);
	}

	/**
	 * Resets rows, headers, filters, grouping, time linking, grid settings and aggregation results
	 * to their defaults. Name, stylers, source file, active polygon layer name, current animation
	 * time and autoRecalculate are kept.
	 */
	public void clearData() {
		rawTrips = new ArrayList<>();
		headers = new String[0];
		headerIndexMap.clear();
		groupByColumns.clear();
		filters.clear();
		zones.clear();
		flows.clear();
		if (flowLookup != null)
			flowLookup.clear();

		zoneSpatialIndex = new Quadtree();
		flowSpatialIndex = new Quadtree();
		tripSpatialIndex = new Quadtree();

		isTimeLinked = false;
		timeColumnIdx = -1;
		cachedTripTimes = null;
		minDataTime = Double.MAX_VALUE;
		maxDataTime = Double.NEGATIVE_INFINITY;

		aggregateBothDirections = false;
		filterOperator = FilterOperator.AND;
		cellSize = 5000;
		gridType = GridType.HEXAGON;
		timeBinSize = 900;
		aggregationDirty = false;
		dataVersion++;
	}

	/**
	 * Passes when the value, parsed as a number or as a time, lies within [min, max], both ends
	 * included.
	 */
	public static class RangeFilter implements TripFilter {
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
		public boolean pass(SimpleTrip trip, String[] headers, Map<String, Integer> headerMap) {
			String valStr = TripsLayerManager.getTripValue(trip, column, headerMap);
			// Unlike StringFilter, a missing or empty value fails the range.
			if (valStr == null || valStr.isEmpty())
				return false;

			try {
				double val;
				// Values containing ':' are parsed by MStudioTimeFormatUtils.parseTime, others as
				// decimals; any parse failure fails the trip.
				if (valStr.contains(":"))
					val = MStudioTimeFormatUtils.parseTime(valStr);
				else
					val = Double.parseDouble(valStr);
				return val >= min && val <= max;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public String getDescription() {
			// Infinite bounds are printed with the infinity sign instead of the Double text.
			return column + ": " + (min == Double.NEGATIVE_INFINITY ? "-\u221e" : String.valueOf(min))
					+ " < value < " + (max == Double.POSITIVE_INFINITY ? "+\u221e" : String.valueOf(max));
		}
	}

	/**
	 * Reads a file laid out as the import format says (delimiter, rows above the header, coordinate
	 * columns renamed to start_x/start_y/end_x/end_y), transparently decompressing files
	 * ending in .zst or .gz. start_x and end_x are required, and rows with missing or non-numeric
	 * coordinates are skipped. When clearExisting is false, rows are appended but the headers are
	 * replaced by the new file's headers, so the column indexes of older rows must match.
	 * Cancelling returns without aggregating.
	 */
	public void loadTrips(File file, CsvImportFormat format, boolean clearExisting,
			java.util.function.Consumer<String> statusUpdater, java.util.function.Supplier<Boolean> isCancelled)
			throws Exception {
		// Counted before taking the lock, so isLoading is already true while a load waits for
		// another to finish.
		loadsInProgress.incrementAndGet();
		try {
			synchronized (loadLock) {
				// Rows before this index were already reprojected; only later rows are fresh.
				crsFreshFrom = clearExisting ? 0 : rawTrips.size();
				readTrips(file, format, clearExisting, statusUpdater, isCancelled);
			}
		} finally {
			// Bumped in finally, so even a failed or cancelled load signals a change.
			dataVersion++;
			loadsInProgress.decrementAndGet();
		}
	}

	/**
	 * Reads the header and rows, rebuilds cached times, then aggregates. An empty file or a cancel
	 * returns early without aggregating and without marking layerCrs as loaded.
	 */
	private void readTrips(File file, CsvImportFormat format, boolean clearExisting,
			java.util.function.Consumer<String> statusUpdater, java.util.function.Supplier<Boolean> isCancelled)
			throws Exception {
		// Only a replacing load clears filters, grouping and time linking; grid settings and
		// headers stay until the new header is read.
		if (clearExisting) {
			rawTrips.clear();
			headerIndexMap.clear();
			filters.clear();
			groupByColumns.clear();
			isTimeLinked = false;
			timeColumnIdx = -1;
			cachedTripTimes = null;
		}

		// The file stream is closed again when a .gz or .zst file cannot be opened as such.
		InputStream is = MStudioStreams.openMaybeCompressed(file);

		if (statusUpdater != null)
			statusUpdater.accept("Opening file...");

		// InputStreamReader without a charset decodes with the platform default.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			// Stops early at end of file, in which case the next read returns null and the method
			// returns.
			for (int skipped = 0; skipped < format.skipRows() && br.readLine() != null; skipped++) {
				// rows above the header are skipped as the import format says
			}
			String line = br.readLine();
			// Headers, rows and aggregation stay as they were; the finally block still reparses
			// times.
			if (line == null)
				return;

			headers = format.layerHeader(line);
			// When appending, entries from the previous header stay in the map unless a new header
			// with the same lower-cased name overwrites them.
			for (int i = 0; i < headers.length; i++) {
				headerIndexMap.put(headers[i].toLowerCase(), i);
			}

			int idxSx = getColIdx("start_x"), idxSy = getColIdx("start_y");
			int idxEx = getColIdx("end_x"), idxEy = getColIdx("end_y");

			// All four coordinate columns must exist. The new headers are already in place when
			// this throws, and the finally block still reparses times.
			if (idxSx == -1 || idxSy == -1 || idxEx == -1 || idxEy == -1)
				throw new IllegalArgumentException("Missing coordinate columns (start_x, end_x, etc).");

			int count = 0;
			while ((line = br.readLine()) != null) {
				// Rows read so far stay in rawTrips; the return bypasses aggregation below.
				if (isCancelled != null && isCancelled.get())
					return;

				String[] parts = format.splitLine(line);
				// Short rows are padded with nulls to the header length, so later index lookups on
				// rawData stay in range; longer rows are kept whole.
				if (parts.length < headers.length)
					parts = Arrays.copyOf(parts, headers.length);

				try {
					String sX = idxSx < parts.length ? parts[idxSx] : null;
					String sY = idxSy < parts.length ? parts[idxSy] : null;
					String eX = idxEx < parts.length ? parts[idxEx] : null;
					String eY = idxEy < parts.length ? parts[idxEy] : null;

					// A null cell (padding) skips the row without an exception, so it still counts
					// toward the progress number.
					if (sX != null && sY != null && eX != null && eY != null) {
						// Double.parseDouble trims surrounding whitespace; an empty or non-numeric
						// cell throws, and that row is skipped without being counted.
						double sx = Double.parseDouble(sX), sy = Double.parseDouble(sY);
						double ex = Double.parseDouble(eX), ey = Double.parseDouble(eY);
						rawTrips.add(new SimpleTrip(new MStudioCoord(sx, sy), new MStudioCoord(ex, ey), parts, this));
					}
				} catch (NumberFormatException e) {
					continue;
				}

				count++;
				// Reports every 10000 counted rows.
				if (statusUpdater != null && count % 10000 == 0) {
					statusUpdater.accept("Loaded " + count + " trips...");
				}
			}
		} finally {
			// Cached times are indexed by row position, so they are rebuilt after rows change.
			preParseTimeColumn();
		}

		// Covers a cancel that arrives after the last row was read.
		if (isCancelled != null && isCancelled.get())
			return;

		if (statusUpdater != null)
			statusUpdater.accept("Aggregating zones and flows...");
		recalculateAggregation();
		// Runs only after a completed aggregation; tells layerCrs whether this load replaced or
		// appended rows.
		layerCrs.markLoaded(clearExisting);
	}

	public void loadTrips(File file) throws Exception {
		// Default format, replaces existing rows, no status output, never cancelled.
		loadTrips(file, CsvImportFormat.DEFAULT, true, null, () -> false);
	}

	private int getColIdx(String name) {
		return headerIndexMap.getOrDefault(name.toLowerCase(), -1);
	}

	public void setGroupByColumns(List<String> columns, java.util.function.Consumer<Integer> progressCallback,
			java.util.function.Supplier<Boolean> isCancelled) {
		// Copies the list, so later changes to the caller's list do not affect grouping.
		this.groupByColumns = new ArrayList<>(columns);
		recalculateAggregation(progressCallback, isCancelled);
	}

	public void addFilter(TripFilter filter, java.util.function.Consumer<Integer> progressCallback,
			java.util.function.Supplier<Boolean> isCancelled) {
		filters.add(filter);
		recalculateAggregation(progressCallback, isCancelled);
	}

	public void setConfiguration(double cellSize, GridType type, String activePolygonLayerName) {
		this.cellSize = cellSize;
		this.gridType = type;
		this.activePolygonLayerName = activePolygonLayerName;
		recalculateAggregation();
	}

	public void setConfiguration(double cellSize, GridType type, String activePolygonLayerName,
			java.util.function.Consumer<Integer> progressCallback, java.util.function.Supplier<Boolean> isCancelled) {
		this.cellSize = cellSize;
		this.gridType = type;
		this.activePolygonLayerName = activePolygonLayerName;
		recalculateAggregation(progressCallback, isCancelled);
	}

	public List<String> getGroupByColumns() {
		return Collections.unmodifiableList(groupByColumns);
	}

	public void setGroupByColumns(List<String> columns) {
		this.groupByColumns = new ArrayList<>(columns);
		recalculateAggregation();
	}

	/**
	 * Null clears grouping, so every trip falls into the "all" group key.
	 */
	public void setGroupByColumn(String columnName) {
		groupByColumns.clear();
		if (columnName != null)
			groupByColumns.add(columnName);
		recalculateAggregation();
	}

	/**
	 * Collected from the current zones, so only keys of trips that passed the filters and the time
	 * bin appear.
	 */
	public Set<String> getActiveGroupKeys() {
		Set<String> keys = new HashSet<>();
		for (TripZone z : zones) {
			keys.addAll(z.incoming().keySet());
			keys.addAll(z.outgoing().keySet());
		}
		return keys;
	}

	public List<TripFilter> getFilters() {
		return Collections.unmodifiableList(filters);
	}

	public void addFilter(TripFilter filter) {
		filters.add(filter);
		recalculateAggregation();
	}

	public void removeFilter(TripFilter filter) {
		filters.remove(filter);
		recalculateAggregation();
	}

	public void clearFilters() {
		filters.clear();
		recalculateAggregation();
	}

	/**
	 * No filters passes every trip. AND stops at the first failing filter, OR at the first passing
	 * one; with OR and filters [A fails, B passes] the trip passes.
	 */
	private boolean passesFilters(SimpleTrip trip) {
		if (filters.isEmpty())
			return true;
		if (filterOperator == FilterOperator.AND) {
			for (TripFilter f : filters) {
				if (!f.pass(trip, headers, headerIndexMap))
					return false;
			}
			return true;
		} else {
			for (TripFilter f : filters) {
				if (f.pass(trip, headers, headerIndexMap))
					return true;
			}
			return false;
		}
	}

	/**
	 * The column is resolved against the current headers; an unknown name gives index -1, and
	 * preParseTimeColumn then returns without parsing.
	 */
	public void setTimeConfiguration(String columnName, double binSizeSeconds, boolean active) {
		this.isTimeLinked = active;
		this.timeBinSize = binSizeSeconds;

		if (active && columnName != null) {
			this.timeColumnIdx = getColIdx(columnName);
			preParseTimeColumn();
		} else {
			this.timeColumnIdx = -1;
		}
		recalculateAggregation();
	}

	/**
	 * Only marks the aggregation dirty; the lazy getters recompute. Example with bin 900: moving
	 * from 899 to 901 crosses from bin 0 to bin 1, while moving from 901 to 1700 stays in bin 1.
	 */
	public void updateCurrentTime(double time) {
		if (!isTimeLinked)
			return;

		long oldBin = (long) Math.floor(currentAnimationTime / timeBinSize);
		long newBin = (long) Math.floor(time / timeBinSize);

		// The time is stored even without a bin change, so getTimeBinKey and getFilteredTrips
		// always see the latest value.
		this.currentAnimationTime = time;

		if (oldBin != newBin) {
			this.aggregationDirty = true;
		}
	}

	/**
	 * Parses the time column of every row into cachedTripTimes and tracks the range. A null cell
	 * makes val.contains throw, which is caught and stored as NaN like any unparseable value.
	 */
	private void preParseTimeColumn() {
		if (timeColumnIdx == -1)
			return;

		// Sized to the current row count, so it must be rebuilt whenever rows change; readTrips
		// does so in its finally block.
		this.cachedTripTimes = new double[rawTrips.size()];
		minDataTime = Double.MAX_VALUE;
		maxDataTime = Double.NEGATIVE_INFINITY;

		for (int i = 0; i < rawTrips.size(); i++) {
			SimpleTrip trip = rawTrips.get(i);
			if (timeColumnIdx >= trip.rawData.length) {
				cachedTripTimes[i] = Double.NaN;
				continue;
			}
			String val = trip.rawData[timeColumnIdx];
			try {
				double t;
				if (val.contains(":"))
					t = MStudioTimeFormatUtils.parseTime(val);
				else
					t = Double.parseDouble(val);

				cachedTripTimes[i] = t;
				if (t < minDataTime)
					minDataTime = t;
				if (t > maxDataTime)
					maxDataTime = t;
			} catch (Exception e) {
				cachedTripTimes[i] = Double.NaN;
			}
		}
	}

	public double getMinDataTime() {
		// With no parsed times the range reads as 0 to 86400.
		return minDataTime == Double.MAX_VALUE ? 0 : minDataTime;
	}

	public double getMaxDataTime() {
		return maxDataTime == Double.NEGATIVE_INFINITY ? 86400 : maxDataTime;
	}

	public boolean isTimeLinked() {
		return isTimeLinked;
	}

	/**
	 * For "start_zone.<attr>" or "end_zone.<attr>" it reads the attribute from every feature
	 * returned by polygonManager.getFeatures(), without the active-layer scope used by
	 * scanUniqueValues. Otherwise it collects non-empty cell values of all rows. Results are
	 * sorted.
	 */
	public Set<String> getUniqueValues(String column) {
		if (column.toLowerCase().startsWith("start_zone.") || column.toLowerCase().startsWith("end_zone.")) {
			// Everything after the first dot is the attribute, so "start_zone.a.b" asks for "a.b".
			String attr = column.substring(column.indexOf('.') + 1);
			Set<String> values = new TreeSet<>();
			if (polygonManager != null && polygonManager.hasData()) {
				for (PolygonFeature pf : polygonManager.getFeatures()) {
					Object val = pf.getAttributes().get(attr);
					if (val == null) {
						for (Map.Entry<String, Object> entry : pf.getAttributes().entrySet()) {
							if (entry.getKey().equalsIgnoreCase(attr)) {
								val = entry.getValue();
								break;
							}
						}
					}
					if (val != null)
						values.add(val.toString());
				}
			}
			return values;
		}

		Set<String> values = new TreeSet<>();
		for (SimpleTrip t : rawTrips) {
			String val = getTripValue(t, column, headerIndexMap);
			if (val != null && !val.isEmpty())
				values.add(val);
		}
		return values;
	}

	/**
	 * Result of a cancellable unique-value scan.
	 * @param values sorted distinct values (capped at MAX_VALUES)
	 * @param rowsScanned rows examined
	 * @param rowsTotal total rows the scan was bounded by
	 * @param complete true if the whole dataset was examined and distinct values don't exceed MAX_VALUES.
	 */
	public record ValueScan(Set<String> values, int rowsScanned, int rowsTotal, boolean complete) {
	}

	/**
	 * Collects unique, sorted values for a column (or a "start_zone.<attr>" / "end_zone.<attr>"
	 * polygon attribute resolved through the polygon manager), reading at most maxRows rows
	 * (0 or less reads all).
	 */
	public ValueScan scanUniqueValues(String column, int maxRows) {
		// A null column yields an empty, complete scan.
		if (column == null)
			return new ValueScan(new TreeSet<>(), 0, 0, true);

		if (column.toLowerCase().startsWith("start_zone.") || column.toLowerCase().startsWith("end_zone.")) {
			String attr = column.substring(column.indexOf('.') + 1);
			if (polygonManager != null && polygonManager.hasData()) {
				// Attribute values come from the polygon manager for the active layer name, capped
				// at MAX_VALUES; no trip rows are read, so both row counts are 0.
				Set<String> attrValues = polygonManager.attributeValuesInScope(activePolygonLayerName, attr, MAX_VALUES);
				// Exactly MAX_VALUES values counts as incomplete, since more may have been cut
				// off.
				return new ValueScan(attrValues, 0, 0, attrValues.size() < MAX_VALUES);
			}
			return new ValueScan(new TreeSet<>(), 0, 0, true);
		}

		List<SimpleTrip> rows = rawTrips;
		int total = rows.size();
		// Example: maxRows 5000 over 20000 rows reads at most 5000 rows and reports complete
		// false; maxRows 0 reads all 20000.
		int limit = (maxRows <= 0) ? total : Math.min(maxRows, total);

		Set<String> values = new TreeSet<>();
		int scanned = 0;
		boolean capped = false;
		while (scanned < limit) {
			SimpleTrip trip = rows.get(scanned);
			scanned++;
			String val = getTripValue(trip, column, headerIndexMap);
			if (val == null || val.isEmpty())
				continue;
			values.add(val);
			// Stops at the first row that brings the distinct count to MAX_VALUES.
			if (values.size() >= MAX_VALUES) {
				capped = true;
				break;
			}
		}
		// complete needs every row read and no cap hit.
		return new ValueScan(values, scanned, total, scanned >= total && !capped);
	}

	public String[] getHeaders() {
		return headers;
	}

	public double getCellSize() {
		return cellSize;
	}

	public GridType getGridType() {
		return gridType;
	}

	public Quadtree getZoneSpatialIndex() {
		return zoneSpatialIndex;
	}

	public Quadtree getFlowSpatialIndex() {
		return flowSpatialIndex;
	}

	public Quadtree getTripSpatialIndex() {
		// Lazy recompute when the time bin has changed since the last aggregation.
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return tripSpatialIndex;
	}

	/**
	 * Rebuilds zone and flow counts, the zone, flow and trip quadtrees and every trip's zone
	 * fields. Trips are processed in parallel, and zones and flows are built afterwards in
	 * sequence. Progress goes out as a percentage every 1000 trips.
	 */
	public void recalculateAggregation(java.util.function.Consumer<Integer> progressCallback,
			java.util.function.Supplier<Boolean> isCancelled) {
		if (!autoRecalculate)
			return;

		// Cleared and bumped before any work, so a cancelled run still counts as a new version and
		// no longer looks dirty.
		this.aggregationDirty = false;
		dataVersion++;

		Map<String, Map<String, Integer>> zoneIncoming = new ConcurrentHashMap<>();
		Map<String, Map<String, Integer>> zoneOutgoing = new ConcurrentHashMap<>();

		Map<String, PolygonFeature> polygonCache = new ConcurrentHashMap<>();
		Map<String, MStudioCoord> calculatedCenters = new ConcurrentHashMap<>();

		Map<String, Map<String, Map<String, Integer>>> flowMatrix = new ConcurrentHashMap<>();

		// Same bin bounds as getFilteredTrips, so counts and the trip index agree on the bin.
		long binIndex = (long) Math.floor(currentAnimationTime / timeBinSize);
		double timeMin = binIndex * timeBinSize;
		double timeMax = (binIndex + 1) * timeBinSize;

		// POLYGONS_LAYER without a polygon manager or without polygon data falls through to the
		// hexagon grid.
		boolean usePolygons = (gridType == GridType.POLYGONS_LAYER && polygonManager != null
				&& polygonManager.hasData());
		java.util.concurrent.atomic.AtomicInteger processedCount = new java.util.concurrent.atomic.AtomicInteger(0);
		int totalTrips = rawTrips.size();

		// Trips are assigned zones in parallel, so every shared map here is a ConcurrentHashMap
		// and counts use merge; a plain HashMap would lose increments. Cancellation only skips
		// remaining trips, and the early return after the loop leaves zones, flows and the three
		// spatial indexes from the previous run.
		java.util.stream.IntStream.range(0, rawTrips.size()).parallel().forEach(i -> {
			if (isCancelled != null && isCancelled.get())
				return;

			int count = processedCount.incrementAndGet();
			if (progressCallback != null && count % 1000 == 0) {
				// Example: 3000 of 12000 trips processed reports 25.
				progressCallback.accept((int) ((count / (double) totalTrips) * 100));
			}

			SimpleTrip trip = rawTrips.get(i);

			String startId = null, endId = null;

			if (usePolygons) {
				PolygonFeature startPoly = findPolygon(trip.start);
				PolygonFeature endPoly = findPolygon(trip.end);

				// If only one endpoint lies inside a polygon, both ids stay null and the trip is
				// left out of the counts, though the polygon that was found is still stored on the
				// trip.
				if (startPoly != null && endPoly != null) {
					startId = startPoly.getId();
					endId = endPoly.getId();

					polygonCache.put(startId, startPoly);
					polygonCache.put(endId, endPoly);
				}
				trip.startPolygon = startPoly;
				trip.endPolygon = endPoly;
			} else {
				startId = getKey(trip.start);
				endId = getKey(trip.end);

				// All trips in one cell compute the same center, so putIfAbsent keeps the first
				// without changing the result.
				calculatedCenters.putIfAbsent(startId, getCenter(trip.start));
				calculatedCenters.putIfAbsent(endId, getCenter(trip.end));

				trip.startPolygon = null;
				trip.endPolygon = null;
			}

			// Zone fields are written before filtering because filters on start_zone, end_zone or
			// zone attributes read them through getTripValue.
			trip.startZoneId = startId;
			trip.endZoneId = endId;

			if (startId == null || endId == null)
				return;
			if (!passesFilters(trip))
				return;

			if (isTimeLinked && cachedTripTimes != null) {
				double t = cachedTripTimes[i];
				if (Double.isNaN(t) || t < timeMin || t >= timeMax)
					return;
			}

			// Without grouping the key is "all"; with columns mode and purpose, a car trip to work
			// gets "car+work", and a missing value becomes "unknown".
			String groupKey = "all";
			if (groupByColumns != null && !groupByColumns.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String col : groupByColumns) {
					String val = getTripValue(trip, col, headerIndexMap);
					if (val == null)
						val = "unknown";

					if (sb.length() > 0)
						sb.append("+");
					sb.append(val);
				}
				if (sb.length() > 0)
					groupKey = sb.toString();
			}

			// A trip counts as incoming at its end zone and outgoing at its start zone; a trip
			// that starts and ends in one zone counts in both but creates no flow.
			zoneIncoming.computeIfAbsent(endId, k -> new ConcurrentHashMap<>()).merge(groupKey, 1, Integer::sum);
			zoneOutgoing.computeIfAbsent(startId, k -> new ConcurrentHashMap<>()).merge(groupKey, 1, Integer::sum);

			if (!startId.equals(endId)) {
				flowMatrix.computeIfAbsent(startId, k -> new ConcurrentHashMap<>())
						.computeIfAbsent(endId, k -> new ConcurrentHashMap<>()).merge(groupKey, 1, Integer::sum);
			}
		});

		// On cancel, zones, flows and all three indexes from the previous run stay, although the
		// trips processed so far already carry new zone fields.
		if (isCancelled != null && isCancelled.get())
			return;

		// New objects instead of cleared ones, so readers holding the old references keep a
		// consistent old set.
		this.zoneSpatialIndex = new Quadtree();
		this.flowSpatialIndex = new Quadtree();
		this.tripSpatialIndex = new Quadtree();

		this.zones = new ArrayList<>();
		Map<String, TripZone> zoneLookup = new HashMap<>();
		// Union of ids with any incoming or outgoing count.
		Set<String> allIds = new HashSet<>();
		allIds.addAll(zoneIncoming.keySet());
		allIds.addAll(zoneOutgoing.keySet());

		for (String id : allIds) {
			MStudioCoord center;
			Shape shape;

			if (usePolygons) {
				PolygonFeature poly = polygonCache.get(id);
				if (poly == null)
					continue;

				// JTS getInteriorPoint lies inside the geometry, which a centroid of a concave
				// polygon need not do.
				var interiorPoint = poly.getGeometry().getInteriorPoint();
				center = new MStudioCoord(interiorPoint.getX(), interiorPoint.getY());

				shape = convertGeometryToShape(poly.getGeometry());
			} else {
				center = calculatedCenters.get(id);
				shape = createAbsoluteShape(center);
			}

			// A zone with trips in only one direction gets an empty map for the other.
			TripZone z = new TripZone(id, center, shape, zoneIncoming.getOrDefault(id, new HashMap<>()),
					zoneOutgoing.getOrDefault(id, new HashMap<>()));

			zones.add(z);
			zoneLookup.put(id, z);

			Rectangle2D b = shape.getBounds2D();
			// JTS Envelope takes x1, x2, y1, y2 in that order, not minX, minY, maxX, maxY.
			zoneSpatialIndex.insert(new org.locationtech.jts.geom.Envelope(b.getMinX(), b.getMaxX(), b.getMinY(),
					b.getMaxY()), z);
		}

		this.flows = new ArrayList<>();
		this.flowLookup = new java.util.concurrent.ConcurrentHashMap<>();
		// Holds both orientations of each merged pair so the reverse entry is skipped later.
		var processedPairs = new HashSet<String>();

		for (var fromEntry : flowMatrix.entrySet()) {
			var from = zoneLookup.get(fromEntry.getKey());
			for (var toEntry : fromEntry.getValue().entrySet()) {
				var to = zoneLookup.get(toEntry.getKey());
				if (from == null || to == null)
					continue;

				String forwardKey = from.id() + "-" + to.id();
				String reverseKey = to.id() + "-" + from.id();

				TripFlow f;

				// When merging, whichever direction the iteration of flowMatrix reaches first
				// becomes from and to of the combined flow.
				if (aggregateBothDirections) {
					if (processedPairs.contains(forwardKey) || processedPairs.contains(reverseKey))
						continue;

					processedPairs.add(forwardKey);
					processedPairs.add(reverseKey);

					// Copied so merging the reverse counts leaves flowMatrix untouched. Example:
					// A-B {car=3} and B-A {car=2, bike=1} become {car=5, bike=1} with
					// bidirectional true.
					var combinedCounts = new HashMap<>(toEntry.getValue());

					boolean isBidirectional = false;
					if (flowMatrix.containsKey(to.id()) && flowMatrix.get(to.id()).containsKey(from.id())) {
						var reverseCounts = flowMatrix.get(to.id()).get(from.id());
						reverseCounts.forEach((k, v) -> combinedCounts.merge(k, v, Integer::sum));
						isBidirectional = true;
					}

					f = new TripFlow(forwardKey, from, to, combinedCounts, isBidirectional);

				} else {
					// One flow per direction, sharing the matrix's own count map.
					f = new TripFlow(forwardKey, from, to, toEntry.getValue(), false);
				}

				flows.add(f);
				flowLookup.put(f.id(), f);

				// Control point of the drawn curve: the midpoint shifted by half the vector
				// rotated a quarter turn. From (0,0) to (1000,0) the midpoint is (500,0) and the
				// control point (500,500); bidirectional flows stay straight.
				double dx = to.center().getX() - from.center().getX();
				double dy = to.center().getY() - from.center().getY();
				double midX = (from.center().getX() + to.center().getX()) / 2.0;
				double midY = (from.center().getY() + to.center().getY()) / 2.0;

				double curveFactor = f.bidirectional() ? 0.0 : 0.5;
				double ctrlX = midX - (dy * curveFactor);
				double ctrlY = midY + (dx * curveFactor);

				// The envelope covers both centers and the control point, widened by 2000 on every
				// side so clicks near the curve still find the flow.
				var env = new org.locationtech.jts.geom.Envelope(from.center().getX(), to.center().getX(),
						from.center().getY(), to.center().getY());
				env.expandToInclude(ctrlX, ctrlY);
				env.expandBy(2000);

				flowSpatialIndex.insert(env, f);
			}
		}
		// The trip index holds trips passing the filters and the time bin, including trips whose
		// zone ids are null and so were left out of the counts.
		var filteredTrips = getFilteredTrips();

		for (SimpleTrip trip : filteredTrips) {
			var env = new org.locationtech.jts.geom.Envelope(trip.start().getX(), trip.end().getX(),
					trip.start().getY(), trip.end().getY());
			if (env.isNull())
				env.expandBy(1.0);
			tripSpatialIndex.insert(env, trip);
		}
	}

	/**
	 * Runs without progress reporting and is never cancelled.
	 */
	private void recalculateAggregation() {
		recalculateAggregation(null, () -> false);
	}

	/**
	 * Searches visible layers in the order getLayers returns them and returns the first feature
	 * whose prepared geometry covers the point, boundary included. The quadtree query only narrows
	 * candidates, so the covers test decides.
	 */
	private PolygonFeature findPolygon(MStudioCoord c) {
		var env = new org.locationtech.jts.geom.Envelope(c.getX(), c.getX(), c.getY(), c.getY());
		var p = geometryFactory.createPoint(new Coordinate(c.getX(), c.getY()));

		for (var layer : polygonManager.getLayers()) {
			if (!layer.visible)
				continue;
			if (activePolygonLayerName != null && !activePolygonLayerName.equals("All Layers")
					&& !activePolygonLayerName.equals(layer.name))
				continue;

			List<PolygonFeature> candidates = layer.spatialIndex.query(env);
			for (PolygonFeature pf : candidates) {
				if (pf.getPreparedGeometry().covers(p))
					return pf;
			}
		}
		return null;
	}

	/**
	 * Appends each polygon part, including every polygon of a multi-polygon, with its exterior
	 * ring and holes as separate closed subpaths; parts that are not polygons are left out.
	 */
	private Shape convertGeometryToShape(Geometry geom) {
		Path2D.Double path = new Path2D.Double();

		for (int i = 0; i < geom.getNumGeometries(); i++) {
			Geometry g = geom.getGeometryN(i);
			if (g instanceof Polygon) {
				Polygon poly = (Polygon) g;
				appendRing(path, poly.getExteriorRing());

				for (int j = 0; j < poly.getNumInteriorRing(); j++) {
					appendRing(path, poly.getInteriorRingN(j));
				}
			}
		}
		return path;
	}

	/**
	 * A ring with no coordinates adds nothing; otherwise the path is closed back to the first
	 * point.
	 */
	private void appendRing(Path2D path, LineString ring) {
		var coords = ring.getCoordinates();
		if (coords.length == 0)
			return;

		path.moveTo(coords[0].x, coords[0].y);
		for (int i = 1; i < coords.length; i++) {
			path.lineTo(coords[i].x, coords[i].y);
		}
		path.closePath();
	}

	/**
	 * Sums every group's count, for example {car=3, bike=1} gives 4.
	 */
	public int getActiveCount(Map<String, Integer> counts) {
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}

	/**
	 * Square example with cellSize 5000: (12000, -3000) gives floor(2.4) = 2 and floor(-0.6) = -1,
	 * so key "2_-1". Hexagons convert to fractional axial coordinates q, r and round them with
	 * roundHex.
	 */
	private String getKey(MStudioCoord c) {
		if (gridType == GridType.SQUARE) {
			long x = (long) Math.floor(c.getX() / cellSize);
			long y = (long) Math.floor(c.getY() / cellSize);
			return x + "_" + y;
		} else {
			// Point-to-axial conversion for hexagons with a corner at 0 degrees and
			// center-to-corner radius cellSize, matching createAbsoluteShape.
			double q = (2.0 / 3.0 * c.getX()) / cellSize;
			double r = (-1.0 / 3.0 * c.getX() + Math.sqrt(3) / 3.0 * c.getY()) / cellSize;
			return roundHex(q, r);
		}
	}

	/**
	 * Cube rounding: each coordinate is rounded, then the one with the largest rounding error is
	 * recomputed so x + y + z stays 0. Example: q 0.6, r 0.3 gives y -0.9, rounded 1, -1, 0 with
	 * errors 0.4, 0.1, 0.3, so x is recomputed as 1 and the key is "1_0".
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

		if (x_diff > y_diff && x_diff > z_diff) {
			rx = -ry - rz;
		} else if (y_diff > z_diff) {
			ry = -rx - rz;
		} else {
			rz = -rx - ry;
		}

		return rx + "_" + rz;
	}

	/**
	 * Repeats the rounding of roundHex so each center belongs to the same cell as its key.
	 * Example: cell 1_0 with cellSize 5000 has center (7500, 4330.13).
	 */
	private MStudioCoord getCenter(MStudioCoord c) {
		if (gridType == GridType.SQUARE) {
			long x = (long) Math.floor(c.getX() / cellSize);
			long y = (long) Math.floor(c.getY() / cellSize);
			return new MStudioCoord(x * cellSize + cellSize / 2.0, y * cellSize + cellSize / 2.0);
		} else {

			double q = (2.0 / 3.0 * c.getX()) / cellSize;
			double r = (-1.0 / 3.0 * c.getX() + Math.sqrt(3) / 3.0 * c.getY()) / cellSize;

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
			} else if (y_diff > z_diff) {
				ry = -rx - rz;
			} else {
				rz = -rx - ry;
			}

			// Axial-to-point conversion, the inverse of the conversion in getKey.
			double cx = cellSize * (3.0 / 2.0 * rx);
			double cy = cellSize * (Math.sqrt(3) / 2.0 * rx + Math.sqrt(3) * rz);

			return new MStudioCoord(cx, cy);
		}
	}

	/**
	 * Square: a cellSize-wide box centered on the cell center. Hexagon: six corners at 0, 60, ...
	 * 300 degrees at distance cellSize, which tiles with the centers from getCenter.
	 */
	private Shape createAbsoluteShape(MStudioCoord center) {
		if (gridType == GridType.SQUARE) {
			return new Rectangle2D.Double(center.getX() - cellSize / 2, center.getY() - cellSize / 2, cellSize,
					cellSize);
		} else {
			Path2D.Double p = new Path2D.Double();
			for (int i = 0; i < 6; i++) {

				double angle_rad = Math.toRadians(60 * i); // 0, 60, 120...
				double x = center.getX() + cellSize * Math.cos(angle_rad);
				double y = center.getY() + cellSize * Math.sin(angle_rad);

				if (i == 0)
					p.moveTo(x, y);
				else
					p.lineTo(x, y);
			}
			p.closePath();
			return p;
		}
	}

	public boolean hasData() {
		return !rawTrips.isEmpty();
	}

	public Collection<TripZone> getZones() {
		// Lazy recompute before handing out a read-only view of the current list.
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return Collections.unmodifiableCollection(zones);
	}

	public Collection<TripFlow> getFlows() {
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return Collections.unmodifiableCollection(flows);
	}

	public double getTimeBinSize() {
		return timeBinSize;
	}

	/**
	 * Returns the live list, not a copy; cachedTripTimes relies on its order.
	 */
	public List<SimpleTrip> getRawTrips() {
		return rawTrips;
	}

	public void removeFilter(TripFilter filter, java.util.function.Consumer<Integer> progressCallback,
			java.util.function.Supplier<Boolean> isCancelled) {
		filters.remove(filter);
		recalculateAggregation(progressCallback, isCancelled);
	}

	public void clearFilters(java.util.function.Consumer<Integer> progressCallback,
			java.util.function.Supplier<Boolean> isCancelled) {
		filters.clear();
		recalculateAggregation(progressCallback, isCancelled);
	}

	/**
	 * Matches against a "person" column, else a "person_id" column; without either, any cell of
	 * the row may match. Ids are compared by toString.
	 */
	public List<SimpleTrip> findTripsByPersonIds(Set<Id<Person>> vehiclePassengerIds) {
		List<SimpleTrip> matches = new ArrayList<>();
		if (vehiclePassengerIds == null || vehiclePassengerIds.isEmpty() || rawTrips.isEmpty())
			return matches;

		Set<String> searchIds = new HashSet<>();
		for (Id<?> id : vehiclePassengerIds) {
			searchIds.add(id.toString());
		}

		int idColIndex = -1;

		String[] likelyNames = { "person", "person_id" };
		for (String name : likelyNames) {
			if (headerIndexMap.containsKey(name)) {
				idColIndex = headerIndexMap.get(name);
				break;
			}
		}

		for (SimpleTrip trip : rawTrips) {
			boolean match = false;

			if (idColIndex == -1) {
				// Padding nulls in rawData never match, since the search set holds only id
				// strings.
				for (String val : trip.rawData) {
					if (searchIds.contains(val)) {
						match = true;
						break;
					}
				}
			} else {
				if (idColIndex < trip.rawData.length) {
					if (searchIds.contains(trip.rawData[idColIndex])) {
						match = true;
					}
				}
			}

			if (match) {
				matches.add(trip);
			}
		}
		return matches;
	}

	/**
	 * Labels are shown through toString, including in StringFilter.getDescription.
	 */
	public enum StringFilterOperation {
		IS_IN("Is equal to (any of)"), IS_NOT_IN("Is NOT equal to"), STARTS_WITH("Starts with"),
		ENDS_WITH("Ends with"), NOT_STARTS_WITH("Does not start with"), NOT_ENDS_WITH("Does not end with"),
		CONTAINS("Contains"), NOT_CONTAINS("Does not contain");

		private final String label;

		StringFilterOperation(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Everything exportSettings captures about filtering and aggregation; the time column is
	 * stored by name so it is resolved again against the headers when applied.
	 */
	public static class Settings implements Serializable {
		private static final long serialVersionUID = 1L;

		public List<TripFilter> filters = new ArrayList<>();
		public List<String> groupByColumns = new ArrayList<>();
		public double cellSize = 5000;
		public GridType gridType = GridType.HEXAGON;
		public String activePolygonLayerName = null;
		public FilterOperator filterOperator = FilterOperator.AND;
		public boolean aggregateBothDirections = false;
		public boolean isTimeLinked = false;
		public String timeColumnName = null;
		public double timeBinSize = 900;
	}

	public String getTimeColumnName() {
		// Null when no time column is set or its index lies beyond the current headers.
		if (timeColumnIdx >= 0 && timeColumnIdx < headers.length) {
			return headers[timeColumnIdx];
		}
		return null;
	}

	public Settings exportSettings() {
		Settings s = new Settings();
		// Copies both lists, so later filter or grouping changes do not alter the exported object.
		s.filters = new ArrayList<>(filters);
		s.groupByColumns = new ArrayList<>(groupByColumns);
		s.cellSize = this.cellSize;
		s.gridType = this.gridType;
		s.activePolygonLayerName = this.activePolygonLayerName;
		s.filterOperator = this.filterOperator;
		s.aggregateBothDirections = this.aggregateBothDirections;
		s.isTimeLinked = this.isTimeLinked;
		s.timeColumnName = this.getTimeColumnName();
		s.timeBinSize = this.timeBinSize;
		return s;
	}

	public void saveSettingsToFile(File file) throws IOException {
		// Gzip-compressed Java serialization of the exported settings.
		try (ObjectOutputStream oos = new ObjectOutputStream(
				new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(file)))) {
			oos.writeObject(this.exportSettings());
		}
	}

	public static Settings loadSettingsFromFile(File file) throws IOException, ClassNotFoundException {
		try (java.io.FileInputStream fis = new java.io.FileInputStream(file);
				ObjectInputStream ois = MStudioSerialization.newObjectInputStream(
						new java.util.zip.GZIPInputStream(fis))) {
			// The cast fails with ClassCastException if the file holds another type.
			return (Settings) ois.readObject();
		}
	}

	/**
	 * Null fields fall back to defaults, the time column is resolved against the current headers
	 * (unknown gives -1), then one recalculation runs. Null input changes nothing.
	 */
	public void applySettings(Settings s) {
		if (s == null)
			return;

		boolean prevAuto = this.autoRecalculate;
		// Off while fields are assigned and restored in finally, even if an assignment throws.
		this.autoRecalculate = false;

		try {
			this.filters.clear();
			if (s.filters != null) {
				this.filters.addAll(s.filters);
			}

			this.groupByColumns = new ArrayList<>(s.groupByColumns != null ? s.groupByColumns : new ArrayList<>());
			this.cellSize = s.cellSize;
			this.gridType = s.gridType != null ? s.gridType : GridType.HEXAGON;
			this.activePolygonLayerName = s.activePolygonLayerName;
			this.filterOperator = s.filterOperator != null ? s.filterOperator : FilterOperator.AND;
			this.aggregateBothDirections = s.aggregateBothDirections;
			this.isTimeLinked = s.isTimeLinked;
			this.timeBinSize = s.timeBinSize;

			if (s.isTimeLinked && s.timeColumnName != null) {
				this.timeColumnIdx = getColIdx(s.timeColumnName);
				preParseTimeColumn();
			} else {
				this.timeColumnIdx = -1;
			}
		} finally {
			this.autoRecalculate = prevAuto;
		}

		// A single recalculation after every field is set; it is skipped when autoRecalculate was
		// already off.
		recalculateAggregation();
	}
}
