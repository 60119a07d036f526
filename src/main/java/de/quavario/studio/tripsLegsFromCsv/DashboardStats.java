package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * Pure (Swing-free) statistics engine behind the "Graphs and Metrics" dashboard.
 *
 * <p>Given the spatially-analysed trip/leg rows, it computes the dashboard's
 * aggregates in <b>one sequential pass</b> and stores only aggregates &mdash; plain
 * counters, per-mode maps and per-hour arrays &mdash; plus one double per row and
 * metric that is kept only until the distance percentiles have been derived.
 */
public final class DashboardStats
{
	/** Route relation classes, keyed on whether each leg end falls inside the fence. */
	public enum Relation
	{
		ALL("All Traffic Types"),
		INTERNAL("Internal only (Inside ⇄ Inside)"),
		INBOUND("Inbound only (Outside → Inside)"),
		OUTBOUND("Outbound only (Inside → Outside)"),
		EXTERNAL("External only (Outside ⇄ Outside)");

		private final String label;

		Relation(String label)
		{
			this.label = label;
		}

		public String label()
		{
			return label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	/** Bin labels (km) for the distance histograms. */
	public static final String[] DIST_BIN_NAMES =
	{
			"0-1", "1-2", "2-3", "3-5", "5-10", "10-20", "20-50", "50-100",
			">100"
	};
	/** Upper bound (km, inclusive) of each distance bin; the last is open-ended. */
	private static final double[] DIST_BIN_LIMITS_KM =
	{
			1, 2, 3, 5, 10, 20, 50, 100, Double.MAX_VALUE
	};
	/** Number of hour slots the per-hour arrays may grow to (one week). */
	private static final int MAX_HOUR_SLOTS = 24 * 7;

	/**
	 * Reads the minimal per-record facts the stats need, over either the trips or the
	 * legs row type, so the statistics logic exists exactly once.
	 */
	public interface Accessors<T>
	{
		/** The record's raw workspace CSV values. */
		String[] rawData(T record);

		MStudioCoord start(T record);

		MStudioCoord end(T record);

		boolean startInside(T record);

		boolean endInside(T record);

		/** Drawn-zone id of the trip/leg start, or {@code null} when it isn't inside one. */
		String startZoneId(T record);

		/** Drawn-zone id of the trip/leg end, or {@code null} when it isn't inside one. */
		String endZoneId(T record);
	}

	public static final Accessors<TripsLayerManager.SimpleTrip> TRIPS =
			new Accessors<TripsLayerManager.SimpleTrip>()
			{
				@Override public String[] rawData(TripsLayerManager.SimpleTrip r) { return r.rawData(); }
				@Override public MStudioCoord start(TripsLayerManager.SimpleTrip r) { return r.start(); }
				@Override public MStudioCoord end(TripsLayerManager.SimpleTrip r) { return r.end(); }
				// A row counts as inside when it has either a zone id or a polygon, so inside rows
				// can still lack a zone id.
				@Override public boolean startInside(TripsLayerManager.SimpleTrip r) { return r.startZoneId != null || r.startPolygon != null; }
				@Override public boolean endInside(TripsLayerManager.SimpleTrip r) { return r.endZoneId != null || r.endPolygon != null; }
				@Override public String startZoneId(TripsLayerManager.SimpleTrip r) { return r.startZoneId; }
				@Override public String endZoneId(TripsLayerManager.SimpleTrip r) { return r.endZoneId; }
			};

	public static final Accessors<LegsLayerManager.SimpleLeg> LEGS =
			new Accessors<LegsLayerManager.SimpleLeg>()
			{
				@Override public String[] rawData(LegsLayerManager.SimpleLeg r) { return r.rawData(); }
				@Override public MStudioCoord start(LegsLayerManager.SimpleLeg r) { return r.start(); }
				@Override public MStudioCoord end(LegsLayerManager.SimpleLeg r) { return r.end(); }
				@Override public boolean startInside(LegsLayerManager.SimpleLeg r) { return r.startZoneId != null || r.startPolygon != null; }
				@Override public boolean endInside(LegsLayerManager.SimpleLeg r) { return r.endZoneId != null || r.endPolygon != null; }
				@Override public String startZoneId(LegsLayerManager.SimpleLeg r) { return r.startZoneId; }
				@Override public String endZoneId(LegsLayerManager.SimpleLeg r) { return r.endZoneId; }
			};

	/** Resolved column indices into the workspace CSV (-1 = column absent). */
	public record Columns(int distance, int mode, int departure, int arrival, int travelTime)
	{
	}

	/**
	 * Summary statistics of one numeric series (distances in metres) &mdash; a
	 * distribution (count/mean/median/95th/max) and a total (sum).
	 */
	public record Summary(int count, double sum, double mean, double median, double p95, double max)
	{
		public boolean isEmpty()
		{
			return count == 0;
		}

		static final Summary EMPTY = new Summary(0, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
	}

	/** Aggregates for one relation class, or for all traffic combined. */
	public static final class RelationStats
	{
		private int count;
		private Summary actualDistanceM = Summary.EMPTY; // "traveled distance" column, else straight line
		private Summary euclideanDistanceM = Summary.EMPTY; // straight-line O→D
		private int intraZonal; // internal only: start and end in the same drawn zone
		private int interZonal; // internal only: start and end in different zones
		// Distance histogram (km) against [DIST_BIN_NAMES.length] bins, both metrics,
		// built incrementally in the same single pass as everything else.
		private final int[] distBinsActual = new int[DIST_BIN_NAMES.length];
		private final int[] distBinsEuclidean = new int[DIST_BIN_NAMES.length];
		private final Map<String, Integer> modeCounts = new LinkedHashMap<>();
		private final Map<String, Double> modeDistanceM = new HashMap<>(); // summed leg/trip distance per mode
		private final Map<String, int[]> modeDistBinsActual = new LinkedHashMap<>();
		private final Map<String, int[]> modeDistBinsEuclidean = new LinkedHashMap<>();
		// Departure/arrival spread over the day, counted per hour on the fly.
		private int[] perHourDeparture = new int[24];
		private int[] perHourArrival = new int[24];
		private int departureCount;
		private int arrivalCount;
		// Raw per-row distance values (8 bytes each, vs. a full row object), kept only
		// to derive the Summary (median/95th/max need the full set) and dropped
		// straight after summarising.
		private double[] actualBuffer = new double[0];
		private double[] euclideanBuffer = new double[0];
		private int bufferSize;

		public int count()
		{
			return count;
		}

		public Summary actualDistanceM()
		{
			return actualDistanceM;
		}

		public Summary euclideanDistanceM()
		{
			return euclideanDistanceM;
		}

		/** Distance stats for either metric &mdash; {@code true}=straight-line, {@code false}=actual route. */
		public Summary distanceM(boolean euclidean)
		{
			return euclidean ? euclideanDistanceM : actualDistanceM;
		}

		/** Internal-relation rows whose two ends fall inside the SAME drawn zone. */
		public int intraZonal()
		{
			return intraZonal;
		}

		/** Internal-relation rows whose two ends fall in DIFFERENT drawn zones (or outside all zones). */
		public int interZonal()
		{
			return interZonal;
		}

		public int[] distanceBins(boolean euclidean)
		{
			return euclidean ? distBinsEuclidean : distBinsActual;
		}

		public Map<String, Integer> modeCounts()
		{
			return modeCounts;
		}

		public Map<String, Double> modeDistanceM()
		{
			return modeDistanceM;
		}

		public Map<String, int[]> modeDistanceBins(boolean euclidean)
		{
			return euclidean ? modeDistBinsEuclidean : modeDistBinsActual;
		}

		/** Modes present in the data, ordered by descending trip count for a stable chart. */
		public List<String> modesByCount()
		{
			List<String> keys = new ArrayList<>(modeCounts.keySet());
			// Sorting by descending count; modes with equal counts keep first-seen order because
			// the list sort is stable and the map is insertion-ordered.
			keys.sort((a, b) -> Integer.compare(modeCounts.get(b), modeCounts.get(a)));
			return keys;
		}

		/** Per-hour count of arrivals ({@code true}) or departures, indexed by hour (at least 24 slots). */
		public int[] perHour(boolean arrival)
		{
			return arrival ? perHourArrival : perHourDeparture;
		}

		/** Whether any valid arrival ({@code true}) or departure time was counted. */
		public boolean hasTimes(boolean arrival)
		{
			return (arrival ? arrivalCount : departureCount) > 0;
		}

		/**
		 * Appends one row's distance (metres) to both per-metric buffers, doubling the
		 * buffer size when full. The buffers are discarded entirely by
		 * {@link #summarise()} once the {@link Summary} is derived.
		 */
		private void appendDistances(double actualM, double euclideanM)
		{
			if (bufferSize == actualBuffer.length)
			{
				// Both buffers grow together and share bufferSize, so their lengths always match;
				// growth starts at 64 slots and then doubles.
				int newCapacity = Math.max(64, actualBuffer.length * 2);
				actualBuffer = Arrays.copyOf(actualBuffer, newCapacity);
				euclideanBuffer = Arrays.copyOf(euclideanBuffer, newCapacity);
			}
			actualBuffer[bufferSize] = actualM;
			euclideanBuffer[bufferSize] = euclideanM;
			bufferSize++;
		}

		/**
		 * Computes {@link #actualDistanceM()}/{@link #euclideanDistanceM()} from the
		 * accumulated raw values and then drops them &mdash; called once, after all
		 * rows have been processed, since {@link Summary#median}/
		 * {@link Summary#p95} need the full, sorted set.
		 */
		private void summarise()
		{
			actualDistanceM = summaryOf(actualBuffer, bufferSize);
			euclideanDistanceM = summaryOf(euclideanBuffer, bufferSize);
			// Releasing the buffers means a second call would overwrite the summaries with EMPTY,
			// so this must run only once.
			actualBuffer = new double[0];
			euclideanBuffer = new double[0];
			bufferSize = 0;
		}
	}

	private static Summary summaryOf(double[] values, int size)
	{
		if (size == 0)
		{
			return Summary.EMPTY;
		}
		// Sorts a trimmed copy, because the buffer has spare capacity past size that must not join
		// the sort.
		double[] sorted = Arrays.copyOf(values, size);
		Arrays.sort(sorted);
		double sum = 0;
		for (double v : sorted)
		{
			sum += v;
		}
		// Median and 95th percentile rely on the array being sorted; the maximum is simply its
		// last element.
		return new Summary(size, sum, sum / size,
				percentile(sorted, 50), percentile(sorted, 95), sorted[size - 1]);
	}

	/** Linear-interpolated percentile over an already-sorted array (0-100). */
	private static double percentile(double[] sorted, double p)
	{
		if (sorted.length == 0)
		{
			return Double.NaN;
		}
		if (sorted.length == 1)
		{
			return sorted[0];
		}
		// Rank is a fractional index: with 5 sorted values, p=95 gives rank 3.8, so the result is
		// sorted[3] + 0.8 * (sorted[4] - sorted[3]).
		double rank = p / 100.0 * (sorted.length - 1);
		int lo = (int) Math.floor(rank);
		int hi = (int) Math.ceil(rank);
		if (lo == hi)
		{
			return sorted[lo];
		}
		return sorted[lo] + (rank - lo) * (sorted[hi] - sorted[lo]);
	}

	private final EnumMap<Relation, RelationStats> byRelation = new EnumMap<>(Relation.class);
	private final int rowCount;
	private final boolean hasDistanceColumn;

	private DashboardStats(int rowCount, boolean hasDistanceColumn)
	{
		this.rowCount = rowCount;
		this.hasDistanceColumn = hasDistanceColumn;
		for (Relation r : Relation.values())
		{
			byRelation.put(r, new RelationStats());
		}
	}

	public int rowCount()
	{
		return rowCount;
	}

	/** True when the workspace carries a traveled-distance column (distance KPIs have data). */
	public boolean hasDistanceColumn()
	{
		return hasDistanceColumn;
	}

	public RelationStats get(Relation relation)
	{
		return byRelation.get(relation);
	}

	/**
	 * Resolves the column indices from the workspace header map (-1 when the
	 * column isn't present). {@code modeCandidates} and {@code departureCandidates}
	 * are tried in order, so each caller can express its own preferred spelling.
	 */
	public static Columns columns(Map<String, Integer> headerMap, String[] modeCandidates, String[] departureCandidates)
	{
		return new Columns(
				findCol(headerMap, "traveled_distance", "distance", "trav_dist", "length"),
				findCol(headerMap, modeCandidates),
				findCol(headerMap, departureCandidates),
				findCol(headerMap, "arr_time", "arrival_time", "end_time"),
				findCol(headerMap, "trav_time", "travel_time", "duration"));
	}

	public static int findCol(Map<String, Integer> map, String... candidates)
	{
		if (map == null)
		{
			return -1;
		}
		for (String c : candidates)
		{
			// Candidates are lower-cased before lookup, so the header map is expected to hold
			// lower-case keys; the first candidate found wins.
			Integer idx = map.get(c.toLowerCase());
			if (idx != null)
			{
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Streams {@code rows} once, classifying each into its relation bucket and adding
	 * it to that bucket's aggregates (plus the "All" bucket). Honours
	 * {@code cancelled} between rows and reports percentage progress. Per-row
	 * distances are buffered and summarised once at the end (see
	 * {@link RelationStats#summarise()}).
	 */
	public static <T> DashboardStats compute(List<T> rows, Accessors<T> acc, Columns cols,
			IntConsumer progress, BooleanSupplier cancelled)
	{
		DashboardStats stats = new DashboardStats(rows.size(), cols.distance() != -1);
		RelationStats all = stats.byRelation.get(Relation.ALL);
		// Floor of 1 keeps the percentage division below defined for an empty list; with no rows
		// the loop never runs and only the final 100 is reported.
		int total = Math.max(1, rows.size());
		int lastReported = -1;
		for (int i = 0; i < rows.size(); i++)
		{
			// A cancelled run returns early without summarise(), so every Summary stays EMPTY and
			// the counters reflect only the rows seen so far.
			if (cancelled != null && cancelled.getAsBoolean())
			{
				return stats;
			}
			T row = rows.get(i);
			String[] raw = acc.rawData(row);
			boolean startInside = acc.startInside(row);
			boolean endInside = acc.endInside(row);
			Relation relation = relationOf(startInside, endInside);
			RelationStats bucket = stats.byRelation.get(relation);

			// The straight-line distance is always computed, so the euclidean histogram and
			// summary cover every row even when a distance column exists.
			double euclidean = euclideanMeters(acc.start(row), acc.end(row));
			double actual = columnMeters(raw, cols.distance());
			// Covers an absent column, a short row, an unparseable value and a negative value
			// alike; such rows silently take the straight-line distance.
			if (Double.isNaN(actual))
			{
				actual = euclidean; // fall back to the straight line when no column
			}
			String mode = modeOf(raw, cols.mode());
			double departure = departureSeconds(raw, cols);
			double arrival = arrivalSeconds(raw, cols);

			// Only internal rows are tested for a shared zone; for other relations the flag is
			// false and add() ignores it anyway.
			boolean sameZone = relation == Relation.INTERNAL && sameZone(acc, row);
			add(bucket, relation, actual, euclidean, mode, departure, arrival, sameZone);
			// Each row lands in exactly two buckets, its own relation and ALL, so ALL's count
			// equals the sum of the four relation buckets.
			add(all, relation, actual, euclidean, mode, departure, arrival, sameZone);

			// Progress is checked only every 1000 rows and reported only when the percentage
			// changed, e.g. with 250000 rows the report at row 2000 gives 0 and is skipped.
			if (progress != null && (i % 1000) == 0)
			{
				// The long cast stops i * 100 overflowing int for row counts above about 21
				// million.
				int pct = (int) ((long) i * 100 / total);
				if (pct != lastReported)
				{
					progress.accept(pct);
					lastReported = pct;
				}
			}
		}
		// Derive the distance percentile summaries off the buffered values, then
		// drop the raw buffers &mdash; see RelationStats#summarise.
		for (RelationStats bucket : stats.byRelation.values())
		{
			bucket.summarise();
		}
		if (progress != null)
		{
			progress.accept(100);
		}
		return stats;
	}

	/** True when the row carries two drawn-zone ids and both match — i.e. an intra-zonal leg. */
	private static <T> boolean sameZone(Accessors<T> acc, T row)
	{
		String from = acc.startZoneId(row);
		String to = acc.endZoneId(row);
		// Two null ids never match, so internal rows with no zone on either end are counted as
		// inter-zonal.
		return from != null && to != null && from.equals(to);
	}

	private static Relation relationOf(boolean startInside, boolean endInside)
	{
		if (startInside && endInside)
		{
			return Relation.INTERNAL;
		}
		if (!startInside && endInside)
		{
			return Relation.INBOUND;
		}
		if (startInside)
		{
			return Relation.OUTBOUND;
		}
		return Relation.EXTERNAL;
	}

	private static void add(RelationStats s, Relation relation, double actualM, double euclideanM,
			String mode, double departure, double arrival, boolean sameZone)
	{
		s.count++;
		if (relation == Relation.INTERNAL)
		{
			if (sameZone)
			{
				s.intraZonal++;
			}
			else
			{
				s.interZonal++;
			}
		}
		s.appendDistances(actualM, euclideanM);
		// Bins use kilometres while every stored distance and summary stays in metres.
		int binActual = binOf(actualM / 1000.0);
		int binEuclidean = binOf(euclideanM / 1000.0);
		s.distBinsActual[binActual]++;
		s.distBinsEuclidean[binEuclidean]++;
		// Rows without a mode value are grouped under "unknown", and mode strings are trimmed
		// first, so " car" and "car" count as one mode.
		s.modeCounts.merge(mode, 1, Integer::sum);
		s.modeDistanceM.merge(mode, actualM, Double::sum);
		// Per-mode bins share the bin index computed for the overall histograms, keeping both
		// views consistent.
		s.modeDistBinsActual.computeIfAbsent(mode, k -> new int[DIST_BIN_NAMES.length])[binActual]++;
		s.modeDistBinsEuclidean.computeIfAbsent(mode, k -> new int[DIST_BIN_NAMES.length])[binEuclidean]++;
		if (!Double.isNaN(departure) && departure >= 0)
		{
			// countHour may return a new, larger array, so the field has to be reassigned.
			s.perHourDeparture = countHour(s.perHourDeparture, departure);
			s.departureCount++;
		}
		if (!Double.isNaN(arrival) && arrival >= 0)
		{
			s.perHourArrival = countHour(s.perHourArrival, arrival);
			s.arrivalCount++;
		}
	}

	/**
	 * Increments the hour bucket for a seconds-past-midnight value, growing the
	 * array if a file's timestamps run past midnight (up to {@link #MAX_HOUR_SLOTS}
	 * slots; values beyond that are not bucketed).
	 */
	private static int[] countHour(int[] perHour, double seconds)
	{
		if (Double.isNaN(seconds) || Double.isInfinite(seconds))
		{
			return perHour;
		}
		// Hours past 23 are kept in extra slots, e.g. 90000 s gives hour 25 and grows the array to
		// 26 slots; anything at or beyond one week is dropped.
		double hourValue = Math.floor(seconds / 3600.0);
		if (hourValue >= MAX_HOUR_SLOTS)
		{
			return perHour;
		}
		int hour = (int) hourValue;
		// Negative hours are clamped to slot 0, though add() already filters out negative times
		// before calling here.
		if (hour < 0)
		{
			hour = 0;
		}
		int[] target = perHour;
		if (hour >= target.length)
		{
			// The array grows only as far as the highest hour seen, so callers must read its
			// length instead of assuming 24.
			target = Arrays.copyOf(target, hour + 1);
		}
		target[hour]++;
		return target;
	}

	private static int binOf(double km)
	{
		int b = 0;
		// Bounds are inclusive, so exactly 1 km falls in "0-1"; the loop never passes the last
		// index, so any larger value ends in ">100".
		while (b < DIST_BIN_LIMITS_KM.length - 1 && km > DIST_BIN_LIMITS_KM[b])
		{
			b++;
		}
		return b;
	}

	private static String modeOf(String[] raw, int modeCol)
	{
		if (modeCol == -1 || modeCol >= raw.length)
		{
			return "unknown";
		}
		String val = raw[modeCol];
		if (val == null || val.isBlank())
		{
			return "unknown";
		}
		return val.trim();
	}

	private static double euclideanMeters(MStudioCoord start, MStudioCoord end)
	{
		if (start == null || end == null)
		{
			// A missing coordinate yields a zero distance, which still counts into the first bin
			// and lowers the summaries.
			return 0;
		}
		return Math.hypot(start.getX() - end.getX(), start.getY() - end.getY());
	}

	private static double columnMeters(String[] raw, int distCol)
	{
		if (distCol == -1 || distCol >= raw.length)
		{
			return Double.NaN;
		}
		String val = raw[distCol];
		if (val == null)
		{
			return Double.NaN;
		}
		try
		{
			double parsed = Double.parseDouble(val.trim());
			return (Double.isNaN(parsed) || parsed < 0) ? Double.NaN : parsed;
		}
		catch (NumberFormatException e)
		{
			return Double.NaN;
		}
	}

	private static double departureSeconds(String[] raw, Columns cols)
	{
		if ((cols.departure() == -1) || (cols.departure() >= raw.length))
		{
			return Double.NaN;
		}
		return parseTimeVal(raw[cols.departure()]);
	}

	private static double arrivalSeconds(String[] raw, Columns cols)
	{
		if ((cols.arrival() != -1) && (cols.arrival() < raw.length))
		{
			return parseTimeVal(raw[cols.arrival()]);
		}
		// Without an arrival column, arrival is derived as departure plus travel time, e.g. 08:00
		// and 1800 s give 30600 s.
		if ((cols.departure() != -1) && (cols.travelTime() != -1) && (cols.departure() < raw.length) && (cols.travelTime() < raw.length))
		{
			double dep = parseTimeVal(raw[cols.departure()]);
			double trav = parseTimeVal(raw[cols.travelTime()]);
			if (!Double.isNaN(dep) && !Double.isNaN(trav))
			{
				return dep + trav;
			}
		}
		return Double.NaN;
	}

	/** Parses a colon-separated time or a plain seconds value; NaN when unparseable. */
	public static double parseTimeVal(String val)
	{
		if (val == null || val.isBlank())
		{
			return Double.NaN;
		}
		try
		{
			// Any value with a colon goes to the time parser; plain values are read as seconds,
			// and any parse failure becomes NaN.
			return val.contains(":") ? MStudioTimeFormatUtils.parseTime(val) : Double.parseDouble(val.trim());
		}
		catch (Exception e)
		{
			return Double.NaN;
		}
	}
}
