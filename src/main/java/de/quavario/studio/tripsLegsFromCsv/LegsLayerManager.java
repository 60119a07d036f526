/*
 * Loads origin–destination legs from a CSV file and keeps each raw row. It groups the legs into
 * zones, which are square or hexagonal grid cells or polygons from a PolygonLayerManager, and into
 * zone-to-zone flows with counts per group, plus three JTS quadtrees for spatial lookup. loadLegs
 * reads the rows, and then recalculateAggregation gives each leg a start and end zone, applies the
 * filters combined by filterOperator and an optional time bin, and tallies incoming, outgoing and
 * flow counts under a group label built from groupByColumns. Adding, removing or clearing filters
 * and setting group-by columns, grid or time configuration start a fresh aggregation unless
 * autoRecalculate is off. While time-linked, updateCurrentTime only marks the aggregation dirty,
 * and the getters for zones, flows, filtered legs and the leg index rebuild it lazily. Settings
 * hold the aggregation configuration for gzip-compressed Java serialization.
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
import de.quavario.studio.style.StylerLeg;
import de.quavario.studio.style.StylerLegFlow;
import de.quavario.studio.style.StylerLegZone;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonLayer;


import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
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
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Implements CrsLayer so that a reprojection rewrites leg endpoints in place and then rebuilds
 * zones, flows and indexes from the new coordinates.
 */
public class LegsLayerManager implements CrsLayer {

	/**
	 * SQUARE and HEXAGON derive zone keys from cellSize in getKey. POLYGONS_LAYER uses polygon
	 * features, but when there is no polygon manager or it has no data, aggregation falls back to
	 * getKey, which then builds hexagonal cells.
	 */
	public enum GridType {
		SQUARE, HEXAGON, POLYGONS_LAYER
	}

	/**
	 * Shared by all instances, so each layer gets a distinct id within the running JVM; the
	 * counter starts at 0, so the first id ends in 1.
	 */
	private static final AtomicLong ID_SEQUENCE = new AtomicLong();

	/** Stable unique key of this layer; only the display name changes on rename. */
	private final String layerId = "legs-csv-" + ID_SEQUENCE.incrementAndGet();

	/** Default layer name for a freshly added layer. */
	public static final String DEFAULT_NAME = "1";

	private String name = DEFAULT_NAME;

	private boolean explicit = false;

	/** Last CSV this layer was imported from. */
	private File sourceFile;

	// Per-layer stylers and visual parameters (defaults as in StylerSettings.NamedLegsStyle).
	private StylerLeg rawStyler = new StylerLeg();
	private StylerLegZone zoneStyler = new StylerLegZone();
	private StylerLegFlow flowStyler = new StylerLegFlow();
	private float widthScale = 1.0f;
	private float zoneTransparency = 0.6f;
	private float flowWidthScale = 1.0f;
	private int minFlowCount = 0;
	private boolean drawRaw = true;
	private boolean drawZones = true;
	private boolean drawFlows = false;

	// Loads are serialized on loadLock; loadsInProgress counts running and reserved loads.
	private final Object loadLock = new Object();
	private final AtomicInteger loadsInProgress = new AtomicInteger();

	/** Bumped whenever the rows or their aggregation change. */
	private volatile long dataVersion = 0;

	private static final int MAX_VALUES = 1000;

	private final LayerCrs layerCrs = new LayerCrs();
	/**
	 * Index of the first leg that has not yet been reprojected. loadLegs sets it to the old row
	 * count when appending, and reprojectRows moves it to the current row count.
	 */
	private int crsFreshFrom = 0;

	public String getLayerId() {
		return layerId;
	}

	public String getName() {
		// A blank name always reads back as DEFAULT_NAME.
		return (name == null || name.isBlank()) ? DEFAULT_NAME : name;
	}

	/**
	 * Null or blank input stores DEFAULT_NAME; any other input is trimmed, so "  east " is stored
	 * as "east".
	 */
	public void setName(String name) {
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
		return Layer.rowLabel("Legs (CSV)", getName(), false);
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	public StylerLeg getRawStyler() {
		return rawStyler;
	}

	public void setRawStyler(StylerLeg s) {
		this.rawStyler = s;
	}

	public StylerLegZone getZoneStyler() {
		return zoneStyler;
	}

	public void setZoneStyler(StylerLegZone s) {
		this.zoneStyler = s;
	}

	public StylerLegFlow getFlowStyler() {
		return flowStyler;
	}

	public void setFlowStyler(StylerLegFlow s) {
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

	/**
	 * True while any loadLegs call is running or waiting for the lock, or while any slot from
	 * reserveLoad has not been released.
	 */
	public boolean isLoading() {
		return loadsInProgress.get() > 0;
	}

	/** Reserves a load slot; the returned Runnable releases it, running it again has no effect. */
	public Runnable reserveLoad() {
		// The counter rises before the release Runnable exists, so isLoading reports true from the
		// moment of reservation.
		loadsInProgress.incrementAndGet();
		AtomicBoolean released = new AtomicBoolean();
		return () -> {
			// compareAndSet lets only the first run decrement, so releasing the same slot twice
			// cannot take away a count that belongs to another load.
			if (released.compareAndSet(false, true))
				loadsInProgress.decrementAndGet();
		};
	}

	public int getRowCount() {
		return rawLegs.size();
	}

	public long getDataVersion() {
		return dataVersion;
	}

	/** Index of the current time bin while time-linked, -1 otherwise. */
	public long getTimeBinKey() {
		// Floor keeps negative times in negative bins. With timeBinSize 900, a time of 1000 gives
		// bin 1 and a time of -100 gives bin -1.
		return isTimeLinked ? (long) Math.floor(currentAnimationTime / timeBinSize) : -1;
	}

	/** Lower-cased column name to index of headers. */
	public Map<String, Integer> getHeaderIndexMap() {
		// A read-only view of the live map, which readLegs and clearData clear and refill in
		// place, so the view follows later loads.
		return java.util.Collections.unmodifiableMap(headerIndexMap);
	}

	/** Writes the current headers and rows to {@code target}. */
	public void writeCsvTo(File target) throws IOException {
		// Each row's raw values are written in the order in which they were read from their own
		// file.
		List<String[]> rows = new ArrayList<>(rawLegs.size());
		for (SimpleLeg leg : rawLegs) {
			rows.add(leg.rawData);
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
		// Reprojects every row, starting from index 0.
		reprojectRows(false, op);
	}

	@Override
	public void reprojectFresh(UnaryOperator<MStudioCoord> op) {
		// Reprojects only rows from crsFreshFrom onward.
		reprojectRows(true, op);
	}

	@Override
	public boolean hasCoordinates() {
		return hasData();
	}

	/**
	 * Re-projects leg coordinates and rebuilds zones and flows. onlyFresh limits re-projection
	 * to rows appended since the last load; false redoes all rows.
	 */
	void reprojectRows(boolean onlyFresh, UnaryOperator<MStudioCoord> op) {
		List<SimpleLeg> rows = rawLegs;
		// Math.min keeps the start inside the list when rawLegs has shrunk below crsFreshFrom, for
		// example after clearData replaced it with an empty list.
		int from = onlyFresh ? Math.min(crsFreshFrom, rows.size()) : 0;
		for (int i = from; i < rows.size(); i++) {
			SimpleLeg row = rows.get(i);
			row.start = op.apply(row.start);
			row.end = op.apply(row.end);
		}
		// After this, all rows count as reprojected, so a later fresh-only call with no new rows
		// changes no coordinates.
		crsFreshFrom = rows.size();
		// Zone keys, centers and the leg index depend on the coordinates, so they are rebuilt
		// after every reprojection.
		recalculateAggregation();
	}

	/**
	 * Null or "All Layers" lets findPolygon search every visible polygon layer; any other value
	 * limits the search to the layer of that name.
	 */
	private String	                     activePolygonLayerName = null;

	/**
	 * Index i of this list lines up with cachedLegTimes[i]. clearData replaces the list, while
	 * readLegs clears it in place when clearExisting is set.
	 */
	private List<SimpleLeg>              rawLegs                = new ArrayList<>();
	private String[]                     headers                = new String[0];
	private Map<String, Integer>         headerIndexMap         = new HashMap<>();

	/**
	 * Columns whose values, joined with "+", form the group key under which each leg is counted.
	 */
	private List<String>                 groupByColumns         = new ArrayList<>();

	private final List<LegFilter>        filters                = new ArrayList<>();

	/**
	 * Replaced by new collections on each completed aggregation; flowLookup maps a flow id of the
	 * form "fromId-toId" to its flow.
	 */
	private Collection<LegZone>          zones                  = new ArrayList<>();
	private Collection<LegFlow>          flows                  = new ArrayList<>();
	private Map<String, LegFlow>         flowLookup             = new ConcurrentHashMap<>();

	/**
	 * When true, traffic from A to B and from B to A is merged into one flow for the pair.
	 */
	private boolean                      aggregateBothDirections = false;

	private Quadtree                     zoneSpatialIndex       = new Quadtree();
	private Quadtree                     flowSpatialIndex       = new Quadtree();
	private Quadtree                     legSpatialIndex        = new Quadtree();

	/**
	 * For SQUARE this is the side length. For HEXAGON it is the distance from the center to each
	 * corner, as createAbsoluteShape draws it.
	 */
	private double                       cellSize               = 5000.0;
	private GridType                     gridType               = GridType.HEXAGON;
	private PolygonLayerManager          polygonManager;

	public String getActivePolygonLayerName() {
		return activePolygonLayerName;
	}

	public void setActivePolygonLayerName(String name) {
		this.activePolygonLayerName = name;
	}

	private final GeometryFactory        geometryFactory        = new GeometryFactory();

	private boolean                      isTimeLinked           = false;
	/**
	 * -1 means no time column; otherwise it indexes into each leg's rawData.
	 */
	private int                          timeColumnIdx          = -1;
	private double                       timeBinSize            = 900.0;
	private double                       currentAnimationTime   = 0.0;

	/**
	 * Parsed time per leg, by leg index, with NaN for cells that could not be parsed.
	 */
	private double[]                     cachedLegTimes         = null;

	/**
	 * Sentinels that stay in place while no time has been parsed; the getters then report 0 and
	 * 86400.
	 */
	private double                       minDataTime            = Double.MAX_VALUE;
	private double                       maxDataTime            = Double.NEGATIVE_INFINITY;

	/**
	 * Set by updateCurrentTime when the animation time crosses into another bin, and cleared at
	 * the start of each aggregation.
	 */
	private boolean                      aggregationDirty       = false;

	/**
	 * While false, recalculateAggregation returns at once, without clearing aggregationDirty or
	 * raising dataVersion.
	 */
	private boolean                      autoRecalculate        = true;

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
	 * start and end are overwritten by reprojection. The zone ids and polygons are written by each
	 * aggregation and stay null until the first one. In polygon mode both ids stay null unless
	 * both endpoints fall inside a polygon.
	 */
	public static class SimpleLeg {
		private MStudioCoord start;
		private MStudioCoord end;
		private final String[] rawData;
		private final LegsLayerManager owner;

		public String				 startZoneId;
		public String				 endZoneId;
		public PolygonFeature 	 startPolygon;
		public PolygonFeature 	 endPolygon;

		public SimpleLeg(MStudioCoord start, MStudioCoord end, String[] rawData, LegsLayerManager owner) {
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

		public LegsLayerManager owner() {
			return owner;
		}
	}

	/**
	 * Resolves a column to a value for filters, grouping and value scans. The virtual columns
	 * start_zone, end_zone and from_to_zone are checked first, without regard to case, and take
	 * precedence over CSV columns of the same name. Polygon attributes come next, then the CSV
	 * header lookup. For example, from_to_zone with start "3_4" and no end zone gives "3_4_".
	 */
	public static String getLegValue(SimpleLeg leg, String column, Map<String, Integer> headerMap) {
		if (column.equalsIgnoreCase("start_zone"))
			return leg.startZoneId;
		if (column.equalsIgnoreCase("end_zone"))
			return leg.endZoneId;
		if (column.equalsIgnoreCase("from_to_zone"))
			return (leg.startZoneId != null ? leg.startZoneId : "") + "_" + (leg.endZoneId != null ? leg.endZoneId : "");

		// The prefix is matched without regard to case, and substring(11) cuts off its length. An
		// exact-case attribute lookup comes first, then a case-insensitive scan. Without a start
		// polygon, the name falls through to the CSV header lookup.
		if (column.toLowerCase().startsWith("start_zone.") && leg.startPolygon != null) {
			String attrName = column.substring(11);
			Object val = leg.startPolygon.getAttributes().get(attrName);
			if (val == null) {
				for (Map.Entry<String, Object> entry : leg.startPolygon.getAttributes().entrySet()) {
					if (entry.getKey().equalsIgnoreCase(attrName)) {
						val = entry.getValue();
						break;
					}
				}
			}
			return val != null ? val.toString() : null;
		} else if (column.toLowerCase().startsWith("end_zone.") && leg.endPolygon != null) {
			String attrName = column.substring(9); 
			Object val = leg.endPolygon.getAttributes().get(attrName);
			if (val == null) {
				for (Map.Entry<String, Object> entry : leg.endPolygon.getAttributes().entrySet()) {
					if (entry.getKey().equalsIgnoreCase(attrName)) {
						val = entry.getValue();
						break;
					}
				}
			}
			return val != null ? val.toString() : null;
		}

		// Header keys are stored lower-cased. The length check covers rows that are shorter than
		// the current header, such as rows appended from an earlier file.
		int idx = headerMap.getOrDefault(column.toLowerCase(), -1);
		if (idx != -1 && idx < leg.rawData.length) {
			return leg.rawData[idx];
		}
		return null;
	}

	/**
	 * incoming counts the legs ending in the zone and outgoing counts the legs starting there,
	 * each keyed by group key. A leg that starts and ends in the same zone counts in both. The
	 * cached display shape and its flag are only stored here for callers to set and read.
	 */
	public static class LegZone {
		private final String				 id;
		private final MStudioCoord			 center;
		private final Shape					 shape;
		private final Map<String, Integer>	 incoming;
		private final Map<String, Integer>	 outgoing;

		private Shape cachedDisplayShape = null;
		private boolean isCachedShapeOsm = false;

		public LegZone(String id, MStudioCoord center, Shape shape, Map<String, Integer> incoming, Map<String, Integer> outgoing) {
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
		 * Sums both directions for one group. For example, incoming {all=3} and outgoing {all=2}
		 * give 5 for "all", and a missing key counts as 0.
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

		/**
		 * Only the shape is cleared; the stored flag keeps its last value.
		 */
		public void clearCache() {
			this.cachedDisplayShape = null;
		}
	}

	/**
	 * id is "fromId-toId" and counts holds legs per group key. bidirectional is true only when
	 * both directions are being aggregated and reverse traffic exists.
	 */
	public record LegFlow(String id, LegZone from, LegZone to, Map<String, Integer> counts, boolean bidirectional) {
	}

	/**
	 * Serializable so that filters can be stored inside Settings and written by
	 * saveSettingsToFile.
	 */
	public interface LegFilter extends Serializable {
		boolean pass(SimpleLeg leg, String[] headers, Map<String, Integer> headerMap);

		String getDescription();
	}

	/**
	 * The label serves as toString and appears in filter descriptions.
	 */
	public enum StringFilterOperation {
		IS_IN("Is equal to (any of)"), IS_NOT_IN("Is NOT equal to"), STARTS_WITH("Starts with"), ENDS_WITH("Ends with"), NOT_STARTS_WITH("Does not start with"), NOT_ENDS_WITH("Does not end with"), CONTAINS("Contains"), NOT_CONTAINS("Does not contain");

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
	 * The set-based operations compare exact strings against matchValues. The pattern operations
	 * compare lower-cased text, so they ignore case.
	 */
	public static class StringFilter implements LegFilter {
		private static final long		   serialVersionUID = 1L;
		private final String			   column;
		private final Set<String>		   matchValues;
		private final String			   pattern;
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
			// The pattern is lower-cased once here, and the value is lower-cased on each pass, so
			// "Car" and "car" match alike. A null pattern becomes "", which every value starts
			// with, ends with and contains.
			this.pattern = pattern == null ? "" : pattern.toLowerCase();
			this.op = op;
		}

		@Override
		public boolean pass(SimpleLeg leg, String[] headers, Map<String, Integer> headerMap) {
			String val = getLegValue(leg, column, headerMap);
			// A missing value is treated as "", so IS_IN with an empty string in the set passes
			// legs that have no value in that column.
			if (val == null) {
				val = "";
			}

			if (op == StringFilterOperation.IS_IN) {
				return matchValues.contains(val);
			}
			if (op == StringFilterOperation.IS_NOT_IN) {
				return !matchValues.contains(val);
			}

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

		@Override
		public String getDescription() {
			if (op == StringFilterOperation.IS_IN || op == StringFilterOperation.IS_NOT_IN) {
				// Produces, for example, the column name, the operation label, then the text of
				// the value set.
				return column + " " + op + " " + matchValues.toString();
			}
			return column + " " + op + " \"" + pattern + "\"";
		}
	}

	/**
	 * The list is copied, so later changes to the caller's list do not affect grouping.
	 */
	public void setGroupByColumns(List<String> columns, java.util.function.Consumer<Integer> progressCallback, java.util.function.Supplier<Boolean> isCancelled) {
		this.groupByColumns = new ArrayList<>(columns);
		recalculateAggregation(progressCallback, isCancelled);
	}

	public void addFilter(LegFilter filter, java.util.function.Consumer<Integer> progressCallback, java.util.function.Supplier<Boolean> isCancelled) {
		this.filters.add(filter);
		recalculateAggregation(progressCallback, isCancelled);
	}

	/**
	 * Both bounds are inclusive, so a value equal to min or max passes. Empty, missing or
	 * unparsable values always fail.
	 */
	public static class RangeFilter implements LegFilter {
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
		public boolean pass(SimpleLeg leg, String[] headers, Map<String, Integer> headerMap) {
			String valStr = getLegValue(leg, column, headerMap);
			if (valStr == null || valStr.isEmpty())
				return false;
			try {
				double val;
				// Values that contain a colon go through the time parser; everything else must
				// parse as a plain number.
				if (valStr.contains(":")) {
					val = MStudioTimeFormatUtils.parseTime(valStr);
				} else {
					val = Double.parseDouble(valStr);
				}
				return val >= min && val <= max;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public String getDescription() {
			// Infinite bounds are shown as symbols instead of numbers.
			return column + ": " + (min == Double.NEGATIVE_INFINITY ? "-∞" : min) + " < value < " + (max == Double.POSITIVE_INFINITY ? "+∞" : max);
		}
	}

	public void removeFilter(LegFilter filter, java.util.function.Consumer<Integer> progressCallback, java.util.function.Supplier<Boolean> isCancelled) {
		this.filters.remove(filter);
		recalculateAggregation(progressCallback, isCancelled);
	}

	public void clearFilters(java.util.function.Consumer<Integer> progressCallback, java.util.function.Supplier<Boolean> isCancelled) {
		this.filters.clear();
		recalculateAggregation(progressCallback, isCancelled);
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

	/**
	 * While time-linked, a bin change since the last build triggers a rebuild first, so the
	 * returned flow matches the current bin.
	 */
	public LegFlow getFlow(String id) {
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return flowLookup.get(id);
	}

	/**
	 * rawLegs gets a new list rather than being cleared, so a list obtained earlier from
	 * getRawLegs keeps its old rows. Grid, time and filter settings return to their defaults here.
	 * The name, stylers, source file, active polygon layer name and current animation time are
	 * left as they are.
	 */
	public void clearData() {
		this.rawLegs = new ArrayList<>();
		this.headers = new String[0];
		this.headerIndexMap.clear();
		this.groupByColumns.clear();
		this.filters.clear();
		this.zones.clear();
		this.flows.clear();
		if (flowLookup != null)
			flowLookup.clear();
		this.zoneSpatialIndex = new Quadtree();
		this.flowSpatialIndex = new Quadtree();
		this.legSpatialIndex = new Quadtree();
		this.isTimeLinked = false;
		this.timeColumnIdx = -1;
		this.cachedLegTimes = null;
		this.minDataTime = Double.MAX_VALUE;
		this.maxDataTime = Double.NEGATIVE_INFINITY;
		this.aggregateBothDirections = false;
		this.filterOperator = FilterOperator.AND;
		this.cellSize = 5000.0;
		this.gridType = GridType.HEXAGON;
		this.timeBinSize = 900.0;
		this.aggregationDirty = false;
		this.dataVersion++;
	}

	/**
	 * With clearExisting false, the new legs are appended and the headers are replaced by those of
	 * the new file, while earlier legs keep their original column order. While time-linked,
	 * cachedLegTimes is parsed again for all legs.
	 */
	public void loadLegs(File file, CsvImportFormat format, boolean clearExisting, java.util.function.Consumer<String> statusUpdater, java.util.function.Supplier<Boolean> isCancelled) throws Exception {
		// The counter rises before the lock is taken, so isLoading is already true while a second
		// load waits for the first.
		loadsInProgress.incrementAndGet();
		try {
			synchronized (loadLock) {
				// Rows before this index were already reprojected; only later rows are fresh.
				crsFreshFrom = clearExisting ? 0 : rawLegs.size();
				readLegs(file, format, clearExisting, statusUpdater, isCancelled);
			}
		} finally {
			// Runs in finally, so dataVersion also rises when a load throws or is cancelled and
			// has changed only part of the rows.
			dataVersion++;
			loadsInProgress.decrementAndGet();
		}
	}

	/**
	 * With clearExisting set, legs, filters, grouping and time linking are reset first; zones and
	 * flows keep their old values until the aggregation at the end.
	 */
	private void readLegs(File file, CsvImportFormat format, boolean clearExisting, java.util.function.Consumer<String> statusUpdater, java.util.function.Supplier<Boolean> isCancelled) throws Exception {
		if (clearExisting) {
			rawLegs.clear();
			headerIndexMap.clear();
			filters.clear();
			groupByColumns.clear();
			isTimeLinked = false;
			timeColumnIdx = -1;
			cachedLegTimes = null;
		}

		// The file stream is closed again when a .gz or .zst file cannot be opened as such.
		InputStream is = MStudioStreams.openMaybeCompressed(file);

		if (statusUpdater != null)
			statusUpdater.accept("Opening file...");

		// InputStreamReader decodes with the platform default charset.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
			// Stops early at end of file, so a file shorter than skipRows leaves line null below.
			for (int skipped = 0; skipped < format.skipRows() && br.readLine() != null; skipped++) {
				// rows above the header are skipped as the import format says
			}
			// A file with no header line returns here without aggregating or marking the CRS as
			// loaded.
			String line = br.readLine();
			if (line == null)
				return;

			// When appending, headerIndexMap is not cleared, so names that appear only in the
			// older header stay mapped. A name repeated within one header maps to its last column.
			headers = format.layerHeader(line);
			for (int i = 0; i < headers.length; i++) {
				headerIndexMap.put(headers[i].toLowerCase(), i);
			}

			int idxSx = getColIdx("start_x");
			int idxSy = getColIdx("start_y");
			int idxEx = getColIdx("end_x");
			int idxEy = getColIdx("end_y");

			// All four coordinate columns are required here.
			if (idxSx == -1 || idxSy == -1 || idxEx == -1 || idxEy == -1) {
				// Thrown after the headers have already been replaced by those of this file.
				throw new IllegalArgumentException("Missing coordinate columns (start_x, end_x, etc).");
			}

			int count = 0;
			while ((line = br.readLine()) != null) {
				if (isCancelled != null && isCancelled.get())
					return;

				String[] parts = format.splitLine(line);
				// Short rows are padded with nulls up to the header length, and longer rows are
				// kept whole, so rawData is never shorter than this file's header.
				if (parts.length < headers.length) {
					parts = java.util.Arrays.copyOf(parts, headers.length);
				}

				try {
					String sX = idxSx < parts.length ? parts[idxSx] : null;
					String sY = idxSy < parts.length ? parts[idxSy] : null;
					String eX = idxEx < parts.length ? parts[idxEx] : null;
					String eY = idxEy < parts.length ? parts[idxEy] : null;

					// rows with missing coordinates are skipped but still counted
					if (sX != null && sY != null && eX != null && eY != null) {
						double sx = Double.parseDouble(sX);
						double sy = Double.parseDouble(sY);
						double ex = Double.parseDouble(eX);
						double ey = Double.parseDouble(eY);

						rawLegs.add(new SimpleLeg(new MStudioCoord(sx, sy), new MStudioCoord(ex, ey), parts, this));
					}
				} catch (NumberFormatException e) {
					continue;
				}

				count++;
				// Reports progress every 10000 counted rows.
				if (statusUpdater != null && count % 10000 == 0) {
					statusUpdater.accept("Loaded " + count + " legs...");
				}
			}
		} finally {
			// Cached times are indexed by leg position, so they are rebuilt after legs change,
			// also when a cancelled load has appended only part of the file.
			if (isTimeLinked)
				preParseTimeColumn();
		}

		// A cancelled load keeps the legs appended so far but skips both aggregation and
		// markLoaded.
		if (isCancelled != null && isCancelled.get())
			return;

		if (statusUpdater != null)
			statusUpdater.accept("Aggregating zones and flows...");
		// Aggregation runs before markLoaded, so zones exist by the time the CRS state records the
		// load.
		recalculateAggregation();
		layerCrs.markLoaded(clearExisting);
	}

	/**
	 * The lookup ignores case because the map keys are stored lower-cased.
	 */
	private int getColIdx(String name) {
		return headerIndexMap.getOrDefault(name.toLowerCase(), -1);
	}

	/**
	 * Stores the grid settings and rebuilds at once, with no progress reporting and no
	 * cancellation.
	 */
	public void setConfiguration(double cellSize, GridType type, String activePolygonLayerName) {
		this.cellSize = cellSize;
		this.gridType = type;
		this.activePolygonLayerName = activePolygonLayerName;
		recalculateAggregation();
	}

	public void setConfiguration(double cellSize, GridType type, String activePolygonLayerName, java.util.function.Consumer<Integer> progressCallback, java.util.function.Supplier<Boolean> isCancelled) {
		this.cellSize = cellSize;
		this.gridType = type;
		this.activePolygonLayerName = activePolygonLayerName;
		recalculateAggregation(progressCallback, isCancelled);
	}

	public List<String> getGroupByColumns() {
		return java.util.Collections.unmodifiableList(groupByColumns);
	}

	public void setGroupByColumns(List<String> columns) {
		this.groupByColumns = new ArrayList<>(columns);
		recalculateAggregation();
	}

	/**
	 * Reads the zones from the last build and does not trigger the lazy rebuild.
	 */
	public Set<String> getActiveGroupKeys() {
		Set<String> keys = new HashSet<>();
		for (LegZone z : zones) {
			keys.addAll(z.incoming().keySet());
			keys.addAll(z.outgoing().keySet());
		}
		return keys;
	}

	public List<LegFilter> getFilters() {
		return java.util.Collections.unmodifiableList(filters);
	}

	public void addFilter(LegFilter filter) {
		this.filters.add(filter);
		recalculateAggregation();
	}

	public void removeFilter(LegFilter filter) {
		this.filters.remove(filter);
		recalculateAggregation();
	}

	public void clearFilters() {
		this.filters.clear();
		recalculateAggregation();
	}

	/**
	 * An empty filter list passes every leg under both operators. AND stops at the first failing
	 * filter, and OR stops at the first passing one.
	 */
	private boolean passesFilters(SimpleLeg leg) {
		if (filters.isEmpty())
			return true;
		if (filterOperator == FilterOperator.AND) {
			for (LegFilter f : filters) {
				if (!f.pass(leg, headers, headerIndexMap))
					return false;
			}
			return true;
		} else {
			for (LegFilter f : filters) {
				if (f.pass(leg, headers, headerIndexMap))
					return true;
			}
			return false;
		}
	}

	/**
	 * An unknown column name gives index -1, for which preParseTimeColumn parses nothing.
	 * Deactivating keeps cachedLegTimes, but it is then ignored because isTimeLinked is false.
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

	public void updateCurrentTime(double time) {
		if (!isTimeLinked)
			return;
		// Only a change of bin marks the aggregation dirty. With bins of 900, moving from 850 to
		// 950 crosses from bin 0 to bin 1, while moving from 100 to 800 does not. The rebuild
		// waits for the next getter.
		long oldBin = (long) Math.floor(currentAnimationTime / timeBinSize);
		long newBin = (long) Math.floor(time / timeBinSize);
		currentAnimationTime = time;
		if (oldBin != newBin) {
			aggregationDirty = true;
		}
	}

	/**
	 * Parsed times are stored by leg index, so the array is parsed again whenever legs are added.
	 * Unparsable times become NaN and those legs are excluded while time-linked.
	 */
	private void preParseTimeColumn() {
		// Without a time column, the previous array and the min and max values stay as they are.
		if (timeColumnIdx == -1)
			return;
		cachedLegTimes = new double[rawLegs.size()];
		minDataTime = Double.MAX_VALUE;
		maxDataTime = Double.NEGATIVE_INFINITY;

		for (int i = 0; i < rawLegs.size(); i++) {
			SimpleLeg leg = rawLegs.get(i);
			if (timeColumnIdx >= leg.rawData.length) {
				cachedLegTimes[i] = Double.NaN;
				continue;
			}
			// A null cell from row padding throws inside the try and also becomes NaN.
			String val = leg.rawData[timeColumnIdx];
			try {
				double t;
				if (val.contains(":")) {
					t = MStudioTimeFormatUtils.parseTime(val);
				} else {
					t = Double.parseDouble(val);
				}
				cachedLegTimes[i] = t;
				if (t < minDataTime)
					minDataTime = t;
				if (t > maxDataTime)
					maxDataTime = t;
			} catch (Exception e) {
				cachedLegTimes[i] = Double.NaN;
			}
		}
	}

	public double getMinDataTime() {
		// No parsed time gives 0 instead of the sentinel.
		return minDataTime == Double.MAX_VALUE ? 0 : minDataTime;
	}

	public double getMaxDataTime() {
		// No parsed time gives 86400 instead of the sentinel.
		return maxDataTime == Double.NEGATIVE_INFINITY ? 86400 : maxDataTime;
	}

	public boolean isTimeLinked() {
		return isTimeLinked;
	}

	/**
	 * The polygon branch reads the attribute from every feature of the polygon manager, whatever
	 * the active layer is, and keeps empty strings. The leg branch drops null and empty values.
	 * Both return sorted sets.
	 */
	public Set<String> getUniqueValues(String column) {
		if (column.toLowerCase().startsWith("start_zone.") || column.toLowerCase().startsWith("end_zone.")) {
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
		for (SimpleLeg t : rawLegs) {
			String val = getLegValue(t, column, headerIndexMap);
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
		// A null column returns an empty scan that counts as complete.
		if (column == null)
			return new ValueScan(new TreeSet<>(), 0, 0, true);

		if (column.toLowerCase().startsWith("start_zone.") || column.toLowerCase().startsWith("end_zone.")) {
			String attr = column.substring(column.indexOf('.') + 1);
			if (polygonManager != null && polygonManager.hasData()) {
				// Exactly MAX_VALUES values count as incomplete, because more values may exist
				// beyond the cap; a polygon scan reports 0 rows.
				Set<String> attrValues = polygonManager.attributeValuesInScope(activePolygonLayerName, attr, MAX_VALUES);
				return new ValueScan(attrValues, 0, 0, attrValues.size() < MAX_VALUES);
			}
			return new ValueScan(new TreeSet<>(), 0, 0, true);
		}

		List<SimpleLeg> rows = rawLegs;
		int total = rows.size();
		// For example, maxRows 500 with 200 legs reads all 200, while maxRows 0 reads every leg.
		int limit = (maxRows <= 0) ? total : Math.min(maxRows, total);

		Set<String> values = new TreeSet<>();
		int scanned = 0;
		boolean capped = false;
		while (scanned < limit) {
			SimpleLeg leg = rows.get(scanned);
			scanned++;
			String val = getLegValue(leg, column, headerIndexMap);
			if (val == null || val.isEmpty())
				continue;
			values.add(val);
			// Stops as soon as the cap is reached, so rowsScanned can be smaller than the row
			// limit.
			if (values.size() >= MAX_VALUES) {
				capped = true;
				break;
			}
		}
		// Complete only when every row was read and the cap was never hit. For example, 300 rows
		// with 12 distinct values give complete, and maxRows 100 of 300 gives incomplete.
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

	/**
	 * Returns the index from the last build, without the lazy rebuild that getLegSpatialIndex
	 * performs.
	 */
	public Quadtree getZoneSpatialIndex() {
		return zoneSpatialIndex;
	}

	public Quadtree getFlowSpatialIndex() {
		return flowSpatialIndex;
	}

	public Quadtree getLegSpatialIndex() {
		if (isTimeLinked && aggregationDirty) {
			recalculateAggregation();
		}
		return legSpatialIndex;
	}

	/**
	 * Rebuilds everything from rawLegs in two passes. A parallel pass assigns zone ids and counts
	 * legs. A serial pass then builds zones, flows and the three spatial indexes from those
	 * counts.
	 */
	public void recalculateAggregation(java.util.function.Consumer<Integer> progressCallback, java.util.function.Supplier<Boolean> isCancelled) {
		if (!autoRecalculate)
			return;
		// The flag is cleared before the work starts, so the getFilteredLegs call at the end does
		// not start a nested rebuild.
		aggregationDirty = false;
		dataVersion++;

		// Concurrent maps are used because the per-leg pass runs on a parallel stream; merge and
		// computeIfAbsent act atomically on them.
		Map<String, Map<String, Integer>> zoneIncoming = new ConcurrentHashMap<>();
		Map<String, Map<String, Integer>> zoneOutgoing = new ConcurrentHashMap<>();
		Map<String, PolygonFeature> polygonCache = new ConcurrentHashMap<>();
		Map<String, MStudioCoord> calculatedCenters = new ConcurrentHashMap<>();
		Map<String, Map<String, Map<String, Integer>>> flowMatrix = new ConcurrentHashMap<>();

		// The current bin as a half-open range. For example, time 1000 with bins of 900 gives
		// [900, 1800). The range is only used while time-linked.
		long binIndex = (long) Math.floor(currentAnimationTime / timeBinSize);
		double timeMin = binIndex * timeBinSize;
		double timeMax = (binIndex + 1) * timeBinSize;

		boolean usePolygons = gridType == GridType.POLYGONS_LAYER && polygonManager != null && polygonManager.hasData();

		java.util.concurrent.atomic.AtomicInteger processedCount = new java.util.concurrent.atomic.AtomicInteger(0);
		int totalLegs = rawLegs.size();

		java.util.stream.IntStream.range(0, rawLegs.size()).parallel().forEach(i -> {
			if (isCancelled != null && isCancelled.get())
				return;

			int count = processedCount.incrementAndGet();
			if (progressCallback != null && count % 5000 == 0) {
				// Progress is the percentage of legs visited, reported at every 5000th leg. For
				// example, 5000 of 20000 gives 25, so fewer than 5000 legs report nothing.
				progressCallback.accept((int) ((double) count / totalLegs * 100));
			}

			SimpleLeg currentLeg = rawLegs.get(i);

			String startId = null;
			String endId = null;

			if (usePolygons) {
				// Both endpoints must fall inside a polygon for the leg to get zone ids. The found
				// polygons are still stored on the leg, so attribute columns resolve even for legs
				// that are dropped.
				PolygonFeature startPoly = findPolygon(currentLeg.start);
				PolygonFeature endPoly = findPolygon(currentLeg.end);
				if (startPoly != null && endPoly != null) {
					startId = startPoly.getId();
					endId = endPoly.getId();
					polygonCache.put(startId, startPoly);
					polygonCache.put(endId, endPoly);
				}
				currentLeg.startPolygon = startPoly;
				currentLeg.endPolygon = endPoly;
			} else {
				// putIfAbsent is enough because every point in one cell produces the same center.
				startId = getKey(currentLeg.start);
				endId = getKey(currentLeg.end);
				calculatedCenters.putIfAbsent(startId, getCenter(currentLeg.start));
				calculatedCenters.putIfAbsent(endId, getCenter(currentLeg.end));
				currentLeg.startPolygon = null;
				currentLeg.endPolygon = null;
			}

			// Zone ids are assigned before filtering, so filters on start_zone or end_zone see the
			// ids of this build.
			currentLeg.startZoneId = startId;
			currentLeg.endZoneId = endId;

			if (startId == null || endId == null)
				return;

			if (!passesFilters(currentLeg))
				return;

			// Legs with an unparsable time are excluded. The upper bound is exclusive, so t = 1800
			// belongs to the bin [1800, 2700), not to [900, 1800).
			if (isTimeLinked && cachedLegTimes != null) {
				double t = cachedLegTimes[i];
				if (Double.isNaN(t) || t < timeMin || t >= timeMax)
					return;
			}

			// For grouping by mode then purpose with the values "car" and null, the key is
			// "car+unknown". Without grouping columns it is "all". A single empty value also
			// leaves "all", while two empty values give "+".
			String groupKey = "all";
			if (groupByColumns != null && !groupByColumns.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String col : groupByColumns) {
					String val = getLegValue(currentLeg, col, headerIndexMap);
					if (val == null)
						val = "unknown";
					if (sb.length() > 0)
						sb.append("+");
					sb.append(val);
				}
				if (sb.length() > 0) {
					groupKey = sb.toString();
				}
			}

			// Each leg counts once in its end zone's incoming map and once in its start zone's
			// outgoing map.
			zoneIncoming.computeIfAbsent(endId, k -> new ConcurrentHashMap<>()).merge(groupKey, 1, Integer::sum);
			zoneOutgoing.computeIfAbsent(startId, k -> new ConcurrentHashMap<>()).merge(groupKey, 1, Integer::sum);

			// Legs that stay within one zone count in the zone totals but create no flow.
			if (!startId.equals(endId)) {
				flowMatrix.computeIfAbsent(startId, k -> new ConcurrentHashMap<>()).computeIfAbsent(endId, k -> new ConcurrentHashMap<>()).merge(groupKey, 1, Integer::sum);
			}
		});

		// A cancelled run returns here and keeps the previous zones and flows lists and the
		// previous spatial indexes.
		if (isCancelled != null && isCancelled.get())
			return;

		// New quadtrees replace the old ones rather than being cleared, so indexes fetched earlier
		// keep their old contents.
		zoneSpatialIndex = new Quadtree();
		flowSpatialIndex = new Quadtree();
		legSpatialIndex = new Quadtree();

		zones = new ArrayList<>();
		Map<String, LegZone> zoneLookup = new HashMap<>();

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
				// An interior point lies inside the polygon even when the polygon is concave,
				// which a centroid does not ensure.
				Point interiorPoint = poly.getGeometry().getInteriorPoint();
				center = new MStudioCoord(interiorPoint.getX(), interiorPoint.getY());
				shape = convertGeometryToShape(poly.getGeometry());
			} else {
				center = calculatedCenters.get(id);
				shape = createAbsoluteShape(center);
			}

			// A zone with traffic in only one direction gets an empty map for the other direction.
			LegZone z = new LegZone(id, center, shape, zoneIncoming.getOrDefault(id, new HashMap<>()), zoneOutgoing.getOrDefault(id, new HashMap<>()));
			z.clearCache();
			zones.add(z);
			zoneLookup.put(id, z);

			Rectangle2D b = shape.getBounds2D();
			// JTS Envelope takes its arguments as minX, maxX, minY, maxY, not in the order of two
			// corner points.
			zoneSpatialIndex.insert(new Envelope(b.getMinX(), b.getMaxX(), b.getMinY(), b.getMaxY()), z);
		}

		flows = new ArrayList<>();
		flowLookup = new ConcurrentHashMap<>();

		// With both directions merged, whichever orientation the map iteration reaches first
		// supplies the flow id. flowLookup then holds only that key, not the reverse one.
		Set<String> processedPairs = new HashSet<>();

		for (Map.Entry<String, Map<String, Map<String, Integer>>> fromEntry : flowMatrix.entrySet()) {
			LegZone from = zoneLookup.get(fromEntry.getKey());
			for (Map.Entry<String, Map<String, Integer>> toEntry : fromEntry.getValue().entrySet()) {
				LegZone to = zoneLookup.get(toEntry.getKey());
				if (from == null || to == null)
					continue;

				String forwardKey = from.id() + "-" + to.id();
				String reverseKey = to.id() + "-" + from.id();
				LegFlow f;

				if (aggregateBothDirections) {
					if (processedPairs.contains(forwardKey) || processedPairs.contains(reverseKey)) {
						continue;
					}
					processedPairs.add(forwardKey);
					processedPairs.add(reverseKey);

					// The counts are copied so that merging the reverse counts leaves flowMatrix
					// unchanged. For example, A to B {all=3} plus B to A {all=2} gives {all=5},
					// marked bidirectional.
					Map<String, Integer> combinedCounts = new HashMap<>(toEntry.getValue());
					boolean isBidirectional = false;

					if (flowMatrix.containsKey(to.id()) && flowMatrix.get(to.id()).containsKey(from.id())) {
						Map<String, Integer> reverseCounts = flowMatrix.get(to.id()).get(from.id());
						reverseCounts.forEach((k, v) -> combinedCounts.merge(k, v, Integer::sum));
						isBidirectional = true;
					}

					f = new LegFlow(forwardKey, from, to, combinedCounts, isBidirectional);
				} else {
					// Without merging, the flow shares the counts map built in the parallel pass.
					f = new LegFlow(forwardKey, from, to, toEntry.getValue(), false);
				}

				flows.add(f);
				flowLookup.put(f.id(), f);

				double dx = to.center().getX() - from.center().getX();
				double dy = to.center().getY() - from.center().getY();
				double midX = (from.center().getX() + to.center().getX()) / 2.0;
				double midY = (from.center().getY() + to.center().getY()) / 2.0;

				// The control point is the midpoint shifted along the perpendicular (-dy, dx) by
				// half the distance. For example, the centers (0,0) and (1000,0) give the control
				// point (500,500).
				double curveFactor = 0.5;
				double ctrlX = midX - (dy * curveFactor);
				double ctrlY = midY + (dx * curveFactor);

				// The indexed box covers both centers and the control point, widened by 2000 on
				// every side.
				Envelope env = new Envelope(from.center().getX(), to.center().getX(), from.center().getY(), to.center().getY());
				env.expandToInclude(ctrlX, ctrlY);
				env.expandBy(2000);
				flowSpatialIndex.insert(env, f);
			}
		}

		// The same filters and time bin are applied again here to fill the leg index; the rebuild
		// does not recurse because the dirty flag is already cleared.
		List<SimpleLeg> filteredLegs = getFilteredLegs();
		for (SimpleLeg leg : filteredLegs) {
			Envelope env = new Envelope(leg.start().getX(), leg.end().getX(), leg.start().getY(), leg.end().getY());
			if (env.isNull())
				env.expandBy(1);
			legSpatialIndex.insert(env, leg);
		}
	}

	private void recalculateAggregation() {
		// Has no progress callback and is never cancelled.
		recalculateAggregation(null, () -> false);
	}

	/**
	 * Returns the first covering feature found, searching visible, in-scope layers in the order of
	 * getLayers. covers also counts the boundary, so a point on a shared edge goes to the earlier
	 * candidate. The quadtree only narrows the candidates, which is why each one is tested
	 * exactly.
	 */
	private PolygonFeature findPolygon(MStudioCoord c) {
		Envelope env = new Envelope(c.getX(), c.getX(), c.getY(), c.getY());
		Point p = geometryFactory.createPoint(new Coordinate(c.getX(), c.getY()));

		for (PolygonLayer layer : polygonManager.getLayers()) {
			if (!layer.visible)
				continue;
			if (activePolygonLayerName != null && !activePolygonLayerName.equals("All Layers") && !activePolygonLayerName.equals(layer.name)) {
				continue;
			}
			List<PolygonFeature> candidates = layer.spatialIndex.query(env);
			for (PolygonFeature pf : candidates) {
				if (pf.getPreparedGeometry().covers(p)) {
					return pf;
				}
			}
		}
		return null;
	}

	/**
	 * Each polygon part contributes its outer ring and its holes as separate closed subpaths.
	 * Parts that are not polygons, such as points or lines, are skipped.
	 */
	private Shape convertGeometryToShape(Geometry geom) {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < geom.getNumGeometries(); i++) {
			Geometry g = geom.getGeometryN(i);
			if (g instanceof Polygon) {
				Polygon poly = (Polygon) g;
				appendRing(path, poly.getExteriorRing());
				for (int j = 0; j < poly.getNumInteriorRing(); j++)
					appendRing(path, poly.getInteriorRingN(j));
			}
		}
		return path;
	}

	private void appendRing(Path2D path, LineString ring) {
		Coordinate[] coords = ring.getCoordinates();
		if (coords.length == 0)
			return;
		// The ring's repeated last coordinate becomes the final lineTo, and closePath then ends
		// the subpath.
		path.moveTo(coords[0].x, coords[0].y);
		for (int i = 1; i < coords.length; i++)
			path.lineTo(coords[i].x, coords[i].y);
		path.closePath();
	}

	/**
	 * Sums every group's count. For example, {car=2, bike=3} gives 5, and an empty map gives 0.
	 */
	public int getActiveCount(Map<String, Integer> counts) {
		return counts.values().stream().mapToInt(Integer::intValue).sum();
	}

	/**
	 * In square mode, floor keeps negative coordinates in their own cells. With cellSize 5000, the
	 * point (12000, -1) gives key "2_-1".
	 */
	private String getKey(MStudioCoord c) {
		if (gridType == GridType.SQUARE) {
			long x = (long) Math.floor(c.getX() / cellSize);
			long y = (long) Math.floor(c.getY() / cellSize);
			return x + "_" + y;
		} else {
			// axial hex coordinates (flat-topped layout)
			double q = (2.0 / 3.0 * c.getX()) / cellSize;
			double r = ((-1.0 / 3.0 * c.getX() + Math.sqrt(3) / 3.0 * c.getY())) / cellSize;
			return roundHex(q, r);
		}
	}

	/**
	 * Rounds each cube coordinate, then recomputes the one with the largest rounding error from
	 * the other two, so that x + y + z stays 0. The key joins the x and z values. In the example
	 * above, z had the largest error, so rz = -1 - (-1) = 0.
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
	 * Repeats the rounding of getKey and roundHex step for step. The two must be changed together,
	 * or centers stored under a key would fall into a different cell. Square example: x = 12000
	 * with cellSize 5000 lies in cell 2, whose center x is 12500.
	 */
	private MStudioCoord getCenter(MStudioCoord c) {
		if (gridType == GridType.SQUARE) {
			long x = (long) Math.floor(c.getX() / cellSize);
			long y = (long) Math.floor(c.getY() / cellSize);
			return new MStudioCoord(x * cellSize + cellSize / 2.0, y * cellSize + cellSize / 2.0);
		} else {
			double q = (2.0 / 3.0 * c.getX()) / cellSize;
			double r = ((-1.0 / 3.0 * c.getX() + Math.sqrt(3) / 3.0 * c.getY())) / cellSize;
			double x_ax = q;
			double z_ax = r;
			double y_ax = -x_ax - z_ax;
			long rx = Math.round(x_ax);
			long ry = Math.round(y_ax);
			long rz = Math.round(z_ax);
			double x_diff = Math.abs(rx - x_ax);
			double y_diff = Math.abs(ry - y_ax);
			double z_diff = Math.abs(rz - z_ax);
			if (x_diff > y_diff && x_diff > z_diff)
				rx = -ry - rz;
			else if (y_diff > z_diff)
				ry = -rx - rz;
			else
				rz = -rx - ry;

			// Converts axial coordinates back to a flat-topped cell center. Hex "1_0" with
			// cellSize 5000 gives (7500, ≈4330), near the sample point (7600, 4000).
			double cx = cellSize * (3.0 / 2.0 * rx);
			double cy = cellSize * (Math.sqrt(3.0) / 2.0 * rx + Math.sqrt(3.0) * rz);
			return new MStudioCoord(cx, cy);
		}
	}

	/**
	 * Squares are cellSize wide around the center. Hexagon corners sit at multiples of 60 degrees,
	 * cellSize from the center, so the top and bottom edges are flat.
	 */
	private Shape createAbsoluteShape(MStudioCoord center) {
		if (gridType == GridType.SQUARE) {
			return new Rectangle2D.Double(center.getX() - cellSize / 2.0, center.getY() - cellSize / 2.0, cellSize, cellSize);
		} else {
			Path2D.Double p = new Path2D.Double();
			for (int i = 0; i < 6; i++) {
				double angle_rad = Math.toRadians(60 * i);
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
		return !rawLegs.isEmpty();
	}

	/**
	 * Returns a view of the zones from the current build; after a later rebuild replaces the
	 * field, an old view still shows the old zones.
	 */
	public Collection<LegZone> getZones() {
		if (isTimeLinked && aggregationDirty)
			recalculateAggregation();
		return java.util.Collections.unmodifiableCollection(zones);
	}

	public Collection<LegFlow> getFlows() {
		if (isTimeLinked && aggregationDirty)
			recalculateAggregation();
		return java.util.Collections.unmodifiableCollection(flows);
	}

	/**
	 * Returns the live list, which loadLegs appends to and clearData replaces.
	 */
	public List<SimpleLeg> getRawLegs() {
		return rawLegs;
	}

	/**
	 * Uses the same filter and half-open time-bin rules as the aggregation, and runs filters on
	 * zone columns against the ids of the last build.
	 */
	public List<SimpleLeg> getFilteredLegs() {
		if (isTimeLinked && aggregationDirty)
			recalculateAggregation();

		List<SimpleLeg> filtered = new ArrayList<>();
		long binIndex = (long) Math.floor(currentAnimationTime / timeBinSize);
		double timeMin = binIndex * timeBinSize;
		double timeMax = (binIndex + 1) * timeBinSize;
		for (int i = 0; i < rawLegs.size(); i++) {
			SimpleLeg leg = rawLegs.get(i);
			if (!passesFilters(leg))
				continue;

			if (isTimeLinked && cachedLegTimes != null) {
				double t = cachedLegTimes[i];
				if (Double.isNaN(t) || t < timeMin || t >= timeMax)
					continue;
			}
			filtered.add(leg);
		}
		return filtered;
	}

	/**
	 * Applies only the filters, ignores the time bin and never triggers the lazy rebuild.
	 */
	public List<SimpleLeg> getLegsMatchingFilters() {
		List<SimpleLeg> filtered = new ArrayList<>(rawLegs.size());
		for (SimpleLeg leg : rawLegs) {
			if (passesFilters(leg))
				filtered.add(leg);
		}
		return filtered;
	}

	public void invalidateZoneShapeCache() {
		for (LegZone z : zones) {
			z.clearCache();
		}
	}

	/**
	 * Matches legs whose person column holds one of the given ids, trying "person" and then
	 * "person_id" through the lower-cased header map. When neither column exists, any cell equal
	 * to an id counts, so ids in other columns can match too. Null or empty input, or no legs,
	 * gives an empty list.
	 */
	public List<SimpleLeg> findLegsByPersonIds(Set<Id<Person>> vehiclePassengerIds) {
		List<SimpleLeg> matches = new ArrayList<>();
		if (vehiclePassengerIds == null || vehiclePassengerIds.isEmpty() || rawLegs.isEmpty())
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

		for (SimpleLeg leg : rawLegs) {
			boolean match = false;
			if (idColIndex == -1) {
				for (String val : leg.rawData) {
					if (searchIds.contains(val)) {
						match = true;
						break;
					}
				}
			} else {
				if (idColIndex < leg.rawData.length) {
					if (searchIds.contains(leg.rawData[idColIndex])) {
						match = true;
					}
				}
			}

			if (match)
				matches.add(leg);
		}
		return matches;
	}

	public double getTimeBinSize() {
		return timeBinSize;
	}

	/**
	 * Holds only the aggregation settings, not the stylers or draw flags. The time column is
	 * stored by name, so applying the settings to another file looks it up in that file's headers.
	 */
	public static class Settings implements Serializable {
		private static final long serialVersionUID = 1L;
		public List<LegFilter>           filters                = new ArrayList<>();
		public List<String>              groupByColumns         = new ArrayList<>();
		public double                    cellSize               = 5000.0;
		public GridType                  gridType               = GridType.HEXAGON;
		public String                    activePolygonLayerName = null;
		public FilterOperator            filterOperator         = FilterOperator.AND;
		public boolean                   aggregateBothDirections = false;
		public boolean                   isTimeLinked           = false;
		public String                    timeColumnName         = null;
		public double                    timeBinSize            = 900.0;
	}

	/**
	 * Null when no time column is set, or when the index lies beyond the current headers.
	 */
	public String getTimeColumnName() {
		if (timeColumnIdx >= 0 && timeColumnIdx < headers.length) {
			return headers[timeColumnIdx];
		}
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

	public void saveSettingsToFile(File file) throws IOException {
		// Writes gzip-compressed Java serialization, so the filter classes stored inside must stay
		// compatible with their serialVersionUID of 1L when they are changed.
		try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
			oos.writeObject(exportSettings());
		}
	}

	public static Settings loadSettingsFromFile(File file) throws IOException, ClassNotFoundException {
		try (FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new GZIPInputStream(fis))) {
			// A file holding another type of object fails this cast with ClassCastException.
			return (Settings) ois.readObject();
		}
	}

	/**
	 * Null settings change nothing. autoRecalculate is restored in finally, so the previous value
	 * survives an exception. The final rebuild only runs if autoRecalculate was on before the
	 * call.
	 */
	public void applySettings(Settings s) {
		if (s == null)
			return;

		boolean prevAuto = autoRecalculate;
		autoRecalculate = false;
		try {
			this.filters.clear();
			if (s.filters != null)
				this.filters.addAll(s.filters);

			this.groupByColumns = new ArrayList<>(s.groupByColumns != null ? s.groupByColumns : new ArrayList<>());
			this.cellSize = s.cellSize;
			this.gridType = s.gridType != null ? s.gridType : GridType.HEXAGON;
			this.activePolygonLayerName = s.activePolygonLayerName;
			this.filterOperator = s.filterOperator != null ? s.filterOperator : FilterOperator.AND;
			this.aggregateBothDirections = s.aggregateBothDirections;
			this.isTimeLinked = s.isTimeLinked;
			this.timeBinSize = s.timeBinSize;

			if (s.isTimeLinked && s.timeColumnName != null) {
				// A time column that is missing from the current headers gives index -1, and
				// nothing is parsed.
				this.timeColumnIdx = getColIdx(s.timeColumnName);
				preParseTimeColumn();
			} else {
				this.timeColumnIdx = -1;
			}
		} finally {
			autoRecalculate = prevAuto;
		}

		recalculateAggregation();
	}
}
