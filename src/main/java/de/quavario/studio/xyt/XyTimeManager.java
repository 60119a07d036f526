package de.quavario.studio.xyt;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.Layer;
import de.quavario.studio.crs.CrsLayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

/**
 * Owns the X-Y-Time data: a list of coordinates, each with time-stamped
 * values and a spatial quadtree index.
 */
public class XyTimeManager implements CrsLayer {

    /** Global id sequence so each layer has a stable unique key. */
    private static final java.util.concurrent.atomic.AtomicLong ID_SEQUENCE =
            new java.util.concurrent.atomic.AtomicLong();

    private final List<XyTimePoint> points = new ArrayList<>();
    private org.locationtech.jts.index.quadtree.Quadtree spatialIndex = new org.locationtech.jts.index.quadtree.Quadtree();
    private de.quavario.studio.style.StylerXyTime styler = new de.quavario.studio.style.StylerXyTime();
    private org.locationtech.jts.geom.Envelope totalExtent = new org.locationtech.jts.geom.Envelope();

    public org.locationtech.jts.geom.Envelope getTotalExtent() { return totalExtent; }

    
    public List<XyTimePoint> getPoints() { return points; }

    private final String layerId = "xy-time-" + ID_SEQUENCE.incrementAndGet();
    private String name = "1";
    private boolean explicit = false;
    private java.io.File sourceFile;
    private boolean visible = true;

    private double scale = 10.0;
    private double minTime = -1.0; 
    private double maxTime = -1.0; 
    private boolean timeRangeCalculated = false;

    public XyTimeManager() {}

    /** The CRS this layer's coordinates are in. */
    private final de.quavario.studio.crs.LayerCrs layerCrs =
            new de.quavario.studio.crs.LayerCrs();

    @Override
    public de.quavario.studio.crs.LayerCrs layerCrs() { return layerCrs; }

    @Override
    public String crsLabel() { return getDisplayName(); }

    @Override
    public boolean hasCoordinates() { return hasData(); }

    /**
     * Applies {@code op} to every point's coordinate, recomputes the extent
     * and the quadtree index, then bumps the data version.
     */
    @Override
    public void reproject(java.util.function.UnaryOperator<MStudioCoord> op) {
        totalExtent = new org.locationtech.jts.geom.Envelope();
        for (XyTimePoint pt : points) {
            MStudioCoord moved = op.apply(pt.getCoord());
            pt.setCoord(moved);
            totalExtent.expandToInclude(moved.getX(), moved.getY());
        }
        buildSpatialIndex();
        dataVersion++;
    }

    public XyTimeManager(String name) {
        setName(name);
    }

    public String getLayerId() { return layerId; }
    public String getName() { return name; }

    public void setName(String name) {
        this.name = (name == null || name.isBlank()) ? "1" : name.trim();
    }

    public boolean isExplicit() { return explicit; }
    public void setExplicit(boolean explicit) { this.explicit = explicit; }

    public java.io.File getSourceFile() { return sourceFile; }
    public void setSourceFile(java.io.File sourceFile) { this.sourceFile = sourceFile; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public String getDisplayName() {
        return Layer.rowLabel("X_Y_time data", getName(), false);
    }

    @Override
    public String toString() { return getDisplayName(); }

    /** What {@link #loadData} extracts from each CSV line. */
    public record LoadConfig(int skipRows, int xCol, int yCol, int timeCol,
                             int endCol, int valueCol, boolean onePointPerRow,
                             boolean loadAttributes) {}

    /** Column names of files saved by {@link #saveToFile}, in order. */
    static final String[] SAVED_COLUMNS = {"point_id", "x", "y", "time", "end_time", "value"};

    /** Names of the free-form data columns, in file order. */
    private String[] attributeNames = new String[0];
    private final Map<String, Integer> attributeIndex = new HashMap<>();
    /**
     * Whether each data column holds only numbers. Columns start numeric and
     * lose the flag as soon as one non-numeric value is seen.
     */
    private boolean[] numericAttribute = new boolean[0];

    /** Whether the loaded data carried the measurements' own values. */
    private boolean hasValueColumn = true;

    /** True when loaded data carried end times. */
    private boolean hasEndTimes = false;
    /** True when each loaded row became its own point. */
    private boolean onePointPerRow = false;

    /** Names of the free-form data columns (a copy), in file order. */
    public String[] getAttributeNames() { return attributeNames.clone(); }

    /** True when the column holds only numbers. */
    public boolean isNumericAttribute(String name) {
        Integer i = attributeIndex.get(name);
        return i != null && numericAttribute[i];
    }

    /** True when loaded data carried the measurements' own values (column "value"). */
    public boolean hasValueColumn() { return hasValueColumn; }

    /** True when loaded data carried end times. */
    public boolean hasEndTimes() { return hasEndTimes; }

    /** True when each loaded row became its own point. */
    public boolean isOnePointPerRow() { return onePointPerRow; }

    /** Loads raw X-Y-Time data, mapping the columns by position, no names. */
    public void loadData(File file, int skipRows, int xCol, int yCol, int timeCol,
                         int valCol, Consumer<String> statusConsumer) throws Exception {
        // The caller's skipRows counts the header line among the rows to skip, while
        // LoadConfig.skipRows counts only the lines before the header; for example skipRows 3
        // skips 2 lines and reads the third as the header. Values of 0 or less clamp to 0.
        loadData(file, new LoadConfig(Math.max(0, skipRows - 1), xCol, yCol, timeCol, -1, valCol, false, false), statusConsumer);
    }

    /** Loads X-Y-Time data with the full column mapping and the load options. */
    public void loadData(File file, LoadConfig config, Consumer<String> statusConsumer) throws Exception {
        read(file, config, -1, statusConsumer);
    }

    /**
     * Loads a file saved by {@link #saveToFile} under the canonical column
     * layout. A file with any other header is read by position as
     * x, y, time, value.
     */
    public void loadSavedFile(File file, Consumer<String> statusConsumer) throws Exception {
        String header;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                de.quavario.simInfra.io.MStudioStreams.openMaybeCompressed(file)))) {
            header = reader.readLine();
        }
        // Only a header starting with "point_id," is treated as the saved layout; a missing header
        // (empty file) or any other first line falls back to positional x, y, time, value with the
        // first line taken as the header.
        if (header == null || !header.startsWith(SAVED_COLUMNS[0] + ",")) {
            loadData(file, 1, 0, 1, 2, 3, statusConsumer);
            return;
        }
        // Passing point id column 0 makes rows group by their saved id, and attribute columns
        // start after the six fixed saved columns.
        read(file, new LoadConfig(0, 1, 2, 3, 4, 5, false, true), 0, statusConsumer);
    }

    /** Open ends of the validity window (an empty value is treated like "undefined"). */
    private static boolean isOpenTime(String text) {
        // These texts mark an open time end. A missing start time becomes negative infinity, so
        // the measurement applies from any time.
        return text.isEmpty() || "undefined".equalsIgnoreCase(text)
                || "nan".equalsIgnoreCase(text)
                || "infinity".equalsIgnoreCase(text) || "-infinity".equalsIgnoreCase(text);
    }

    /**
     * A time value as one number: plain numbers are taken as they are; any
     * other text is parsed by
     * {@link de.quavario.simInfra.MStudioTimeFormatUtils}.
     */
    private static double parseTime(String text) {
        // Plain numbers are tried first, so only non-numeric text reaches the time-format parser.
        // If both fail, the exception drops the row in read.
        try { return XyTimeCsv.parseNumber(text); }
        catch (NumberFormatException e) {
            return de.quavario.simInfra.MStudioTimeFormatUtils.parseTime(text);
        }
    }

    // --- Reading core ---
    /**
     * Streams a CSV into points. When {@code pointIdCol >= 0} that column
     * groups rows into points (the saved-file format); otherwise points come
     * from coordinates per {@link LoadConfig#onePointPerRow}. Data columns
     * are all columns the mapping does not consume, named from the header.
     * Columns whose values are all numeric are recorded as numeric.
     */
    private void read(File file, LoadConfig config, int pointIdCol, Consumer<String> statusConsumer) throws Exception {
        org.locationtech.jts.geom.Envelope envelope = new org.locationtech.jts.geom.Envelope();
        Map<String, XyTimePoint> pointMap = new HashMap<>();
        Map<String, String> pool = new HashMap<>(); // canonical attribute strings across points
        int[] attrCols = new int[0];
        String[] attrNames = new String[0];
        boolean[] attrNumeric = new boolean[0];
        boolean sawEnd = false;
        boolean sawValue = false;
        boolean sharedPoint = false;
        int skippedRows = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                de.quavario.simInfra.io.MStudioStreams.openMaybeCompressed(file)))) {
            // If the file ends within the skipped lines, the header comes back null and is treated
            // as an empty line below.
            for (int i = 0; i < config.skipRows; i++) reader.readLine();
            String headerLine = reader.readLine();
            if (headerLine == null) headerLine = "";
            char delim = XyTimeCsv.detectDelimiter(headerLine);
            String[] headers = XyTimeCsv.split(headerLine, delim);

            if (config.loadAttributes) {
                List<Integer> cols = new ArrayList<>();
                List<String> names = new ArrayList<>();
                Set<String> taken = new HashSet<>();
                // "value" is reserved so that no data column can shadow the name that
                // getAttributeAt and rawAttributeAt route to the measurements.
                taken.add("value"); // holds the measurements' fixed time series
                int attrStart = pointIdCol >= 0 ? SAVED_COLUMNS.length : 0;
                for (int c = attrStart; c < headers.length; c++) {
                    if (c == config.xCol || c == config.yCol || c == config.timeCol
                            || c == config.endCol || c == config.valueCol || c == pointIdCol) continue;
                    String name = headers[c].isEmpty() ? "column_" + c : headers[c];
                    String unique = name;
                    // Duplicate or reserved names get a numeric suffix; for example two columns
                    // named "speed" become "speed" and "speed_2", and a column named "value"
                    // becomes "value_2".
                    for (int n = 2; "value".equalsIgnoreCase(unique) || !taken.add(unique); n++) unique = name + "_" + n;
                    cols.add(c);
                    names.add(unique);
                }
                attrCols = cols.stream().mapToInt(Integer::intValue).toArray();
                attrNames = names.toArray(new String[0]);
                attrNumeric = new boolean[attrNames.length];
                java.util.Arrays.fill(attrNumeric, true);
            }

            String line;
            int count = 0;
            int row = 0; // 1-based; used to synthesize point ids
            while ((line = reader.readLine()) != null) {
                // Blank lines are not counted as rows, so synthesized one-point-per-row ids stay
                // consecutive.
                if (line.trim().isEmpty()) continue;
                row++;
                String[] parts = XyTimeCsv.split(line, delim);
                try {
                    // A short row or an unparsable x or y throws here and the whole row is counted
                    // as skipped, not partly applied.
                    double x = XyTimeCsv.parseNumber(parts[config.xCol]);
                    double y = XyTimeCsv.parseNumber(parts[config.yCol]);
                    double time = 0.0;
                    if (config.timeCol >= 0) {
                        String tText = config.timeCol < parts.length ? parts[config.timeCol] : "";
                        time = isOpenTime(tText) ? Double.NEGATIVE_INFINITY : parseTime(tText);
                    }
                    // Blank or open ends count as the open end; a parsed end
                    // or an explicit "Infinity" marks the file as carrying end times.
                    double end = Double.NaN;
                    if (config.endCol >= 0) {
                        String ePart = config.endCol < parts.length ? parts[config.endCol] : "";
                        if (isOpenTime(ePart)) {
                            // Only an explicit "Infinity" marks end times as present; blank,
                            // "undefined", "nan" and "-infinity" stay open without marking them.
                            if ("infinity".equalsIgnoreCase(ePart)) sawEnd = true;
                        } else {
                            end = parseTime(ePart);
                            sawEnd = true;
                        }
                    }
                    double val = 1.0;
                    if (config.valueCol >= 0) {
                        String vStr = config.valueCol < parts.length ? parts[config.valueCol] : "";
                        if (!vStr.isEmpty()) {
                            val = XyTimeCsv.parseNumber(vStr);
                            sawValue = true;
                        } else if (pointIdCol < 0) {
                            throw new NumberFormatException("no value");
                        }
                    }

                    String key;
                    if (pointIdCol >= 0) key = parts[pointIdCol];
                    else if (config.onePointPerRow) key = Integer.toString(row);
                    else key = String.format("%.3f_%.3f", x, y);

                    XyTimePoint pt = pointMap.get(key);
                    if (pt == null) {
                        pt = new XyTimePoint(new MStudioCoord(x, y));
                        pt.setOwner(this);
                        pointMap.put(key, pt);
                    } else {
                        // A repeated key means several rows fed one point. For saved files this
                        // decides whether the load counts as one point per row.
                        sharedPoint = true;
                    }
                    // A later row with the same time on the same point overwrites the earlier
                    // measurement, end time and attributes.
                    pt.addMeasurement(time, val);
                    if (config.endCol >= 0) {
                        // A missing end is stored as positive infinity, meaning an open interval
                        // that never closes.
                        pt.putEndTime(time, Double.isNaN(end) ? Double.POSITIVE_INFINITY : end);
                    }
                    if (attrCols.length > 0) {
                        String[] row2 = new String[attrCols.length];
                        for (int a = 0; a < attrCols.length; a++) {
                            int c = attrCols[a];
                            String s = c < parts.length ? parts[c] : "";
                            // A column loses its numeric flag for good on its first non-empty
                            // non-number; empty cells never clear it.
                            if (attrNumeric[a] && !s.isEmpty()) {
                                try { XyTimeCsv.parseNumber(s); }
                                catch (NumberFormatException nfe) { attrNumeric[a] = false; }
                            }
                            String canonical = pool.get(s);
                            if (canonical != null) s = canonical;
                            else if (pool.size() < 200_000) pool.put(s, s);
                            row2[a] = s;
                        }
                        pt.putAttributes(time, row2);
                    }
                    envelope.expandToInclude(x, y);
                } catch (Exception e) {
                    skippedRows++;
                }
                count++;
                if (count % 10_000 == 0) statusConsumer.accept("Parsed " + count + " lines...\n");
            }
        }

        // Effective flags, per file format: a saved file infers them from the
        // data just read, other CSVs take them from the column mapping.
        boolean loadedHasEnd = pointIdCol >= 0 ? sawEnd : config.endCol >= 0;
        boolean loadedHasValue = pointIdCol >= 0 ? sawValue : config.valueCol >= 0;
        boolean loadedOnePerRow = pointIdCol >= 0 ? !sharedPoint : config.onePointPerRow;
        // If no row carried an end, any stored ends (all open infinities) are discarded, so
        // isActiveAt treats every point as always active.
        if (!loadedHasEnd) pointMap.values().forEach(XyTimePoint::dropEndTimes);

        org.locationtech.jts.index.quadtree.Quadtree index = new org.locationtech.jts.index.quadtree.Quadtree();
        for (XyTimePoint pt : pointMap.values()) {
            MStudioCoord c = pt.getCoord();
            index.insert(new org.locationtech.jts.geom.Envelope(c.getX(), c.getX(), c.getY(), c.getY()), pt);
        }

        // Everything — points, index, options — is published in one piece on
        // the EDT, so a GUI thread reading the layer mid-load never sees a
        // half-built state.
        String[] finalNames = attrNames;
        boolean[] finalNumeric = attrNumeric;
        Runnable publish = () -> {
            this.attributeNames = finalNames;
            this.numericAttribute = finalNumeric;
            this.attributeIndex.clear();
            for (int a = 0; a < finalNames.length; a++) this.attributeIndex.put(finalNames[a], a);
            this.hasEndTimes = loadedHasEnd;
            this.hasValueColumn = loadedHasValue;
            this.onePointPerRow = loadedOnePerRow;
            this.points.clear();
            this.points.addAll(pointMap.values());
            this.spatialIndex = index;
            this.totalExtent = envelope;
            this.timeRangeCalculated = false;
            this.dataVersion++;
        };
        // invokeAndWait blocks until the publish step has run, so the status message below reads
        // the new points and flags.
        if (javax.swing.SwingUtilities.isEventDispatchThread()) publish.run();
        else javax.swing.SwingUtilities.invokeAndWait(publish);
        statusConsumer.accept("Loaded " + points.size()
                + (onePointPerRow ? " points" : " unique locations")
                + (skippedRows > 0 ? ", skipped " + skippedRows + " rows that could not be read" : "") + ".\n");
    }

    // --- Saving ---
    /**
     * Writes a gzip-compressed, re-loadable file: a header naming the columns,
     * one row per measurement carrying its end time and the data columns as
     * of that interval, and point ids grouping rows into coordinates.
     */
    public void saveToFile(File file) throws Exception {
        saveToFile(file, null);
    }

    /**
     * {@link #saveToFile(File)} with a coordinate transform applied to each
     * point on the way out.
     */
    public void saveToFile(File file,
            java.util.function.UnaryOperator<MStudioCoord> toFileCrs) throws Exception {
        try (PrintWriter pw = new PrintWriter(new GZIPOutputStream(new FileOutputStream(file)))) {
            StringBuilder header = new StringBuilder(String.join(",", SAVED_COLUMNS));
            for (String name : attributeNames) header.append(',').append(XyTimeCsv.quote(name));
            pw.println(header);

            int pointId = 0;
            for (XyTimePoint pt : points) {
                MStudioCoord c = toFileCrs != null ? toFileCrs.apply(pt.getCoord()) : pt.getCoord();
                for (java.util.Map.Entry<Double, Double> e : pt.getMeasurements().entrySet()) {
                    double time = e.getKey();
                    StringBuilder line = new StringBuilder();
                    line.append(pointId).append(',').append(c.getX()).append(',').append(c.getY()).append(',');
                    // Infinite start times (open starts) are written as an empty field, which
                    // isOpenTime maps back to negative infinity on reload.
                    if (!Double.isInfinite(time)) line.append(time);
                    line.append(',');
                    if (pt.getEndTimes() != null) {
                        Double end = pt.getEndTimes().get(time);
                        if (end != null) line.append(Double.isInfinite(end) ? "Infinity" : String.valueOf(end));
                    }
                    line.append(',');
                    // The value is left empty when the load carried no
                    // value column.
                    if (hasValueColumn) line.append(e.getValue());
                    String[] attrs = pt.getAttributes() != null ? pt.getAttributes().get(time) : null;
                    for (int a = 0; a < attributeNames.length; a++) {
                        line.append(',');
                        if (attrs != null && a < attrs.length) line.append(XyTimeCsv.quote(attrs[a]));
                    }
                    pw.println(line);
                }
                // Point ids are only the list position at save time; they are not stable across
                // saves.
                pointId++;
            }
            pw.close();
            if (pw.checkError()) throw new java.io.IOException("Could not write " + file);
        }
    }

    // --- Time logic ---
    /** Active = at/after the first measurement and not after the end time of the most recent started event. */
    public boolean isActiveAt(XyTimePoint point, double time) {
        TreeMap<Double, Double> ends = point.getEndTimes();
        if (ends == null) return true; // no end times carried in the load: always active
        // The interval in force is the one with the latest start at or before time. Before the
        // first start, floorEntry is null and the point is inactive; the end is inclusive.
        java.util.Map.Entry<Double, Double> e = ends.floorEntry(time);
        return e != null && time <= e.getValue();
    }

    /**
     * The data column's value as of {@code time}: held from the most recent
     * measurement up to {@code time}, falling back to the first measurement;
     * numeric columns yield numbers. The name "value" reads the measurements'
     * value column.
     */
    public Object getAttributeAt(XyTimePoint point, String name, double time) {
        if (name == null) return null;
        if ("value".equalsIgnoreCase(name)) {
            return getValueAtTime(point, time);
        }
        Integer i = attributeIndex.get(name);
        if (i == null) return null;
        String raw = rawAttributeAt(point, i, time);
        if (raw == null || raw.isEmpty()) return null;
        // A numeric column still returns text for a value that fails to parse.
        if (!numericAttribute[i]) return raw;
        try {
            return XyTimeCsv.parseNumber(raw);
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    /** The column's value held from the latest measurement up to {@code time}, as text. */
    String rawAttributeAt(XyTimePoint point, int index, double time) {
        TreeMap<Double, String[]> sets = point.getAttributes();
        if (sets == null || sets.isEmpty()) return null;
        java.util.Map.Entry<Double, String[]> e = sets.floorEntry(time);
        // Before the first measurement, the earliest data columns apply, matching getValueAtTime.
        String[] row = (e != null ? e : sets.firstEntry()).getValue();
        // A row shorter than the column list yields null for the missing columns.
        return index < row.length ? row[index] : null;
    }

    /**
     * Text of a data column as of {@code time}. The name "value" reads the
     * measurements' value column; anything unknown yields null.
     */
    public String rawAttributeAt(XyTimePoint point, String name, double time) {
        if ("value".equalsIgnoreCase(name)) {
            return String.valueOf(getValueAtTime(point, time));
        }
        Integer i = attributeIndex.get(name);
        return i == null ? null : rawAttributeAt(point, i, time);
    }

    /**
     * Streams all non-empty values of a column over all points to
     * {@code consumer}. The name "value" streams the measurements' value column.
     */
    public void forEachAttributeValue(String name, java.util.function.Consumer<Object> consumer) {
        if ("value".equalsIgnoreCase(name)) {
            for (XyTimePoint pt : points) {
                for (Double v : pt.getMeasurements().values()) consumer.accept(v);
            }
            return;
        }
        Integer i = attributeIndex.get(name);
        if (i == null) return;
        boolean numeric = numericAttribute[i];
        for (XyTimePoint pt : points) {
            if (pt.getAttributes() == null) continue;
            for (String[] row : pt.getAttributes().values()) {
                String raw = i < row.length ? row[i] : null;
                if (raw == null || raw.isEmpty()) continue;
                if (numeric) {
                    try {
                        consumer.accept(XyTimeCsv.parseNumber(raw));
                        continue;
                    } catch (NumberFormatException e) {
                        // not a number: passed on as text
                    }
                }
                consumer.accept(raw);
            }
        }
    }

    public void buildSpatialIndex() {
        spatialIndex = new org.locationtech.jts.index.quadtree.Quadtree();
        for (XyTimePoint pt : points) {
            MStudioCoord c = pt.getCoord();
            spatialIndex.insert(new org.locationtech.jts.geom.Envelope(c.getX(), c.getX(), c.getY(), c.getY()), pt);
        }
    }

    private void calculateTimeRange() {
        if (points.isEmpty()) {
            minTime = -1;
            maxTime = -1;
            timeRangeCalculated = true;
            return;
        }

        double tempMin = Double.POSITIVE_INFINITY;
        double tempMax = Double.NEGATIVE_INFINITY;

        for (XyTimePoint pt : points) {
            for (Double t : pt.getMeasurements().keySet()) {
                // Infinite times do not widen the range, so an open start or end alone cannot make
                // the range infinite.
                if (Double.isInfinite(t)) continue; // sentinel for "any time"
                if (t < tempMin) tempMin = t;
                if (t > tempMax) tempMax = t;
            }
            if (pt.getEndTimes() != null) {
                for (Double t : pt.getEndTimes().values()) {
                    if (Double.isInfinite(t)) continue; // open end
                    if (t < tempMin) tempMin = t;
                    if (t > tempMax) tempMax = t;
                }
            }
        }

        // When every time was infinite, the range reports -1 to -1, the same as having no points.
        if (Double.isInfinite(tempMin)) {
            minTime = -1;
            maxTime = -1;
        } else {
            minTime = tempMin;
            maxTime = tempMax;
        }

        timeRangeCalculated = true;
    }

    /** The value of the most recent measurement up to {@code time}; before it, the first measurement's value (0.0 when there is none). */
    public double getValueAtTime(XyTimePoint point, double time) {
        if (point.getMeasurements().isEmpty()) return 0.0;

        java.util.Map.Entry<Double, Double> entry = point.getMeasurements().floorEntry(time);
        if (entry != null) {
            return entry.getValue();
        }

        return point.getMeasurements().firstEntry().getValue();
    }

    public double getMinTime() {
        // The range is computed lazily and recomputed after a load or clear resets the flag.
        // reproject does not reset it, since coordinates do not affect times.
        if (!timeRangeCalculated) calculateTimeRange();
        return minTime;
    }

    public double getMaxTime() {
        if (!timeRangeCalculated) calculateTimeRange();
        return maxTime;
    }

    public boolean hasData() {return !points.isEmpty();}

    public org.locationtech.jts.index.quadtree.Quadtree getSpatialIndex() {return spatialIndex;}

    public de.quavario.studio.style.StylerXyTime getStyler() {return styler;}
    public void setStyler(de.quavario.studio.style.StylerXyTime styler) {this.styler = styler;}

    public double getScale() {return scale;}
    public void setScale(double scale) {this.scale = scale;}

    public void clearData() {
        points.clear();
        attributeNames = new String[0];
        numericAttribute = new boolean[0];
        attributeIndex.clear();
        hasValueColumn = true;
        hasEndTimes = false;
        onePointPerRow = false;
        spatialIndex = new org.locationtech.jts.index.quadtree.Quadtree();
        totalExtent = new org.locationtech.jts.geom.Envelope();
        timeRangeCalculated = false;
        dataVersion++;
    }

    // --- Change tracking ---
    /** Monotonic counter bumped on every data change. */
    private volatile long dataVersion = 0;
    public long getDataVersion() { return dataVersion; }

    /** Sorted times where the data changes. */
    private double[] changeTimes = new double[0];
    private long changeTimesVersion = -1;

    /** Number of change times at or before {@code time}. */
    public int changesUpTo(double time) {
        double[] times = changeTimes();
        int i = java.util.Arrays.binarySearch(times, time);
        // binarySearch returns -(insertion point) - 1 on a miss, so both branches give the count
        // of entries at or before time. With duplicates removed by the TreeSet, a hit counts its
        // own entry.
        return i >= 0 ? i + 1 : -i - 1;
    }

    /**
     * The sorted times where the data changes. With end times these are every
     * finite start time and the instant just after every finite end time;
     * without them, every time a point's value or data columns differ from its
     * previous measurement. Cached by data version.
     */
    private double[] changeTimes() {
        // The version is read once so the cache is tagged with the version it was built from, even
        // if the data changes during the build.
        long version = dataVersion;
        if (changeTimesVersion != version) {
            java.util.TreeSet<Double> times = new java.util.TreeSet<>();
            for (XyTimePoint point : points) {
                java.util.TreeMap<Double, Double> ends = point.getEndTimes();
                java.util.TreeMap<Double, String[]> attrs = point.getAttributes();
                Double prevValue = null; String[] prevAttrs = null;
                boolean first = true;
                for (java.util.Map.Entry<Double, Double> e : point.getMeasurements().entrySet()) {
                    double match = e.getKey();
                    String[] rowAttrs = attrs != null ? attrs.get(match) : null;
                    if (ends != null) {
                        if (!Double.isInfinite(match)) times.add(match);
                        Double end = ends.get(match);
                        if (end != null && !Double.isInfinite(end)) {
                            // active through the end, inactive just after it
                            times.add(Math.nextUp(end));
                        }
                    } else if (!first && !(prevValue.equals(e.getValue())
                            && java.util.Arrays.equals(prevAttrs, rowAttrs))) {
                        // no end times: value held from match to the next match
                        times.add(match);
                    }
                    prevValue = e.getValue();
                    prevAttrs = rowAttrs;
                    first = false;
                }
            }
            double[] arr = new double[times.size()];
            int i = 0;
            for (double t : times) arr[i++] = t;
            changeTimes = arr;
            changeTimesVersion = version;
        }
        return changeTimes;
    }
}
