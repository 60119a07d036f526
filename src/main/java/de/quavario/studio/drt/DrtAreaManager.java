package de.quavario.studio.drt;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioCoordinateUtils;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.io.MStudioGeoPackageWriter;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.CrsTransforms;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerPolygon;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import javax.swing.JOptionPane;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFinder;
import org.geotools.api.data.FeatureSource;
import org.geotools.api.feature.Feature;
import org.geotools.api.feature.Property;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

/**
 * Layer of hand-drawn or file-loaded DRT area polygons, plus one outline that is still being
 * drawn. Vertices live in the map CRS in memory, and reprojection rewrites them in place.
 */
public class DrtAreaManager implements CrsLayer {

    /**
     * Mutable holder, so reprojection and vertex dragging can replace the coordinate without
     * rebuilding the owning list.
     */
    public static class Vertex {
        public MStudioCoord coord;

        public Vertex(MStudioCoord coord) {
            this.coord = coord;
        }
    }

    /**
     * A polygon kept as an open vertex list; the closed JTS ring is derived from it. After any
     * vertex change, updateJtsPolygon must be called, otherwise the geometry and the style feature
     * go stale.
     */
    public static class DrtPolygon {
        private Polygon jtsPolygon;
        private final List<Vertex> vertices;
        private final Map<String, Object> attributes = new HashMap<>();
        private PolygonLayerManager.PolygonFeature styleFeature;

        public DrtPolygon(List<Vertex> vertices, GeometryFactory gf) {
            // Defensive copy: addVertex passes currentVertices and clears it right after
            // construction, which would otherwise empty this polygon.
            this.vertices = new ArrayList<>(vertices);
            updateJtsPolygon(gf);
        }

        public Map<String, Object> getAttributes() { return attributes; }
        public Polygon getJtsPolygon() { return jtsPolygon; }
        public List<Vertex> getVertices() { return vertices; }

        /**
         * Created lazily and cached, so the same feature object keeps its identity across calls;
         * isHiddenByStyle relies on this. A degenerate polygon (fewer than 3 vertices) gets an
         * empty geometry so that the feature is never null-geometry.
         */
        public PolygonLayerManager.PolygonFeature getStyleFeature() {
            if (styleFeature == null) {
                Geometry geometry = (jtsPolygon != null) ? jtsPolygon : JTSFactoryFinder.getGeometryFactory().createPolygon();
                styleFeature = new PolygonLayerManager.PolygonFeature(
                        null, geometry, attributes
                );
            }
            return styleFeature;
        }

        /**
         * Fewer than 3 vertices cannot form a valid ring, so the polygon becomes null and callers
         * must handle that. The ring is closed by repeating the first coordinate: 4 vertices give
         * a 5-coordinate ring.
         */
        public void updateJtsPolygon(GeometryFactory gf) {
            if (vertices.size() < 3) {
                jtsPolygon = null;
                return;
            }

            Coordinate[] coords = new Coordinate[vertices.size() + 1];
            for (int i = 0; i < vertices.size(); i++) {
                coords[i] = new Coordinate(vertices.get(i).coord.getX(), vertices.get(i).coord.getY());
            }
            coords[vertices.size()] = coords[0];

            LinearRing ring = gf.createLinearRing(coords);
            jtsPolygon = gf.createPolygon(ring);

            // Keeps an already-created style feature in sync; without this, restyling would draw
            // the old shape.
            if (styleFeature != null) {
                styleFeature.setGeometry(jtsPolygon);
            }
        }
    }

    /**
     * Shared across instances so every layer gets a distinct id, for example drt-area-1 and
     * drt-area-2.
     */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();

    private final QuavaRioPanel panel;
    private final GeometryFactory geometryFactory;
    private List<DrtPolygon> polygons = new ArrayList<>();
    private List<Vertex> currentVertices = new ArrayList<>();

    // Per-instance layer id; the caption comes from getName()/getDisplayName().
    private final String layerId = "drt-area-" + ID_SEQUENCE.incrementAndGet();
    /**
     * Blank or null names fall back to "1"; see setName.
     */
    private String name = "1";
    private boolean explicit = false;
    private File sourceFile;

    // Visualisation state
    private boolean visible = true;
    private StylerPolygon styler = createDefaultStyler();
    private float opacity = 1.0f;

    public DrtAreaManager(QuavaRioPanel panel) {
        this.panel = panel;
        this.geometryFactory = JTSFactoryFinder.getGeometryFactory();
    }

    public DrtAreaManager(QuavaRioPanel panel, String name) {
        this(panel);
        setName(name);
    }

    /** Stable per-instance layer id; pairs with {@link #getName()}. */
    public String getLayerId() { return layerId; }

    private final LayerCrs layerCrs = new LayerCrs();
    public static final String PER_AREA_TABLE_NAME = "drt_area";
    public static final String AREAS_TABLE_NAME = "drt_areas";

    @Override public LayerCrs layerCrs() { return layerCrs; }

    @Override public String crsLabel() { return getDisplayName(); }

    /**
     * Both closed polygons and the open outline are converted, so drawing can continue in the new
     * CRS. Only closed polygons need their ring rebuilt.
     */
    @Override public void reproject(UnaryOperator<MStudioCoord> op) {
        for (DrtPolygon poly : polygons) {
            for (Vertex v : poly.getVertices()) {
                v.coord = op.apply(v.coord);
            }
            poly.updateJtsPolygon(geometryFactory);
        }
        // An unfinished outline not yet closed into a polygon.
        for (Vertex v : currentVertices) {
            v.coord = op.apply(v.coord);
        }
    }

    @Override public boolean hasCoordinates() { return !polygons.isEmpty() || !currentVertices.isEmpty(); }

    /**
     * A list of loaded areas that also carries the CRS of the file and, when the file CRS could not be used
     * directly and the polygons were transformed in memory, the CRS they were converted into (null otherwise).
     */
    public static final class LoadedAreas extends ArrayList<DrtPolygon> {
        private static final long serialVersionUID = 1L;
        public final String fileCrs;
        public final String convertedInto;

        LoadedAreas(List<DrtPolygon> polygons, String fileCrs, String convertedInto) {
            super(polygons);
            this.fileCrs = fileCrs;
            this.convertedInto = convertedInto;
        }
    }

    public String getName() { return name; }
    public void setName(String name) {
        this.name = (name == null || name.isBlank()) ? "1" : name.trim();
    }

    public boolean isExplicit() { return explicit; }
    public void setExplicit(boolean explicit) { this.explicit = explicit; }

    public File getSourceFile() { return sourceFile; }
    public void setSourceFile(File sourceFile) { this.sourceFile = sourceFile; }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public StylerPolygon getStyler() { return styler; }

    public void setStyler(StylerPolygon styler) {
        this.styler = (styler != null) ? styler : createDefaultStyler();
    }

    public float getOpacity() { return opacity; }

    public void setOpacity(float opacity) {
        // Clamped to the range 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
        this.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    /** The DRT area default visual: translucent blue fill with a solid blue outline. */
    public static StyleRule createDefaultRule() {
        StyleRule rule = StylerPolygon.createDefaultRule();
        // Alpha 60 of 255 gives a fill that is about 24% opaque.
        rule.setColor(new Color(0, 100, 255, 60));
        rule.setStrokeColor(new Color(0, 100, 255));
        rule.setStrokeWidth(2.0);
        return rule;
    }

    public static StylerPolygon createDefaultStyler() {
        StylerPolygon defaultStyler = new StylerPolygon();
        defaultStyler.setRules(List.of(createDefaultRule()));
        return defaultStyler;
    }

    /**
     * Shared style features for every polygon of this layer. The feature id is the polygon's "id" attribute,
     * or its 1-based index when it has none.
     */
    public List<PolygonLayerManager.PolygonFeature> getStyleFeatures() {
        List<PolygonLayerManager.PolygonFeature> features = new ArrayList<>(polygons.size());
        for (int i = 0; i < polygons.size(); i++) {
            DrtPolygon polygon = polygons.get(i);
            PolygonLayerManager.PolygonFeature feature = polygon.getStyleFeature();
            Object id = null;
            for (Map.Entry<String, Object> entry : polygon.getAttributes().entrySet()) {
                if (entry.getKey().equalsIgnoreCase("id")) {
                    id = entry.getValue();
                    break;
                }
            }
            feature.setId(id != null ? id.toString() : String.valueOf(i + 1));
            features.add(feature);
        }
        return features;
    }

    /** Union of all attribute names present in this layer's polygons, in first-seen order. */
    public Set<String> getAvailableAttributes() {
        Set<String> names = new LinkedHashSet<>();
        for (DrtPolygon polygon : polygons) {
            names.addAll(polygon.getAttributes().keySet());
        }
        return names;
    }

    /**
     * True when exactly this polygon of this layer is hidden by the layer style. The check uses the polygon's
     * shared style feature, so a different polygon with equal geometry is never counted hidden.
     */
    public boolean isHiddenByStyle(DrtPolygon polygon) {
        // getStyleFeatures is called first so the feature carries its current id before the rule
        // lookup, because rules may test the id.
        if (polygon == null || !holds(polygon)) return false;
        getStyleFeatures();
        return Boolean.FALSE.equals(styler.getRuleForPolygon(polygon.getStyleFeature(), panel).getVisible());
    }

    /** The row label shown in the layer legend. */
    public String getDisplayName() {
        return Layer.rowLabel(Layer.LayerType.DRT_AREA.toString(), getName(), false);
    }

    @Override
    public String toString() { return getDisplayName(); }

    public boolean holds(DrtPolygon polygon) {
        if (polygon == null) return false;
        // Identity comparison, not equals, so only this exact instance counts.
        for (DrtPolygon poly : polygons) {
            if (poly == polygon) return true;
        }
        return false;
    }

    public GeometryFactory getGeometryFactory() {
        return geometryFactory;
    }

    public List<DrtPolygon> getPolygons() {
        return polygons;
    }

    public void setPolygons(List<DrtPolygon> polygons) {
        this.polygons = new ArrayList<>(polygons);
    }

    public List<Vertex> getCurrentVertices() {
        return currentVertices;
    }

    public boolean hasPolygons() {
        return !polygons.isEmpty();
    }

    /**
     * A click within 10 screen pixels of the first vertex closes the outline, but only once at
     * least 3 vertices exist. At scale 2, the tolerance is 5 world units. Otherwise the click adds
     * a new vertex. The tolerance line uses panel before the null checks below.
     */
    public void addVertex(MStudioCoord worldCoord) {
        if (!currentVertices.isEmpty()) {
            double distanceToFirst = MStudioNetworkUtils.getEuclideanDistance(worldCoord, currentVertices.get(0).coord);
            double tolerance = 10.0 / panel.getViewState().getScale();

            if (currentVertices.size() >= 3 && distanceToFirst < tolerance) {
                // Built before clear(); the constructor copies the list.
                DrtPolygon newPolygon = new DrtPolygon(currentVertices, this.geometryFactory);
                this.polygons.add(newPolygon);
                this.currentVertices.clear();

                if (panel != null && panel.getAppReference() != null && panel.getAppReference().getUndoRedoManager() != null) {
                    panel.getAppReference().getUndoRedoManager().recordDrtAreaCreation(newPolygon);
                }

                if (panel != null && panel.getAppReference() != null) {
                    panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                }
                if (panel != null) {
                    panel.onDataChanged();
                }
                return;
            }
        }

        currentVertices.add(new Vertex(worldCoord));
    }

    /**
     * Returns the first vertex within tolerance, in polygon order. The open outline is not
     * searched.
     */
    public Vertex findVertexAt(MStudioCoord worldCoord, double worldTolerance) {
        if (!hasPolygons()) {
            return null;
        }
        for (DrtPolygon poly : polygons) {
            for (Vertex v : poly.getVertices()) {
                if (MStudioNetworkUtils.getEuclideanDistance(v.coord, worldCoord) < worldTolerance) {
                    return v;
                }
            }
        }
        return null;
    }

    public void rebuildPolygon() {
        if (hasPolygons()) {
            for (DrtPolygon poly : polygons) {
                poly.updateJtsPolygon(geometryFactory);
            }
        }
    }

    public void clear() {
        polygons.clear();
        currentVertices.clear();
    }

    public void cancelCurrentPolygon() {
        currentVertices.clear();
    }

    // === Spatial File Import / Export Methods ===

    /**
     * True when the given GeoPackage is a per-area export part, i.e. it contains a `drt_area` layer.
     */
    public static boolean isPerAreaExportPart(File file) {
        // Any failure to open or read the file counts as "not a part" instead of throwing.
        if (file == null || !file.getName().toLowerCase().endsWith(".gpkg")) return false;
        Map<String, Object> params = new HashMap<>();
        params.put("dbtype", "geopkg");
        params.put("database", file.getAbsolutePath());
        DataStore dataStore = null;
        try {
            dataStore = DataStoreFinder.getDataStore(params);
            if (dataStore == null) return false;
            for (String typeName : dataStore.getTypeNames()) {
                if (PER_AREA_TABLE_NAME.equalsIgnoreCase(typeName)) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // Disposed on every path so the GeoPackage file handle is released.
            if (dataStore != null) dataStore.dispose();
        }
    }

    /** Convenience: read a file and add it to this manager in one step. */
    public void loadFromSpatialFile(File file) throws Exception {
        addLoadedPolygons(readSpatialFile(file), file);
    }

    /**
     * Appends {@code loadedPolygons} to this layer, discards any unfinished outline and remembers {@code file}
     * as the source.
     */
    public void addLoadedPolygons(List<DrtPolygon> loadedPolygons, File file) {
        // Must run before addAll, because settleLoaded decides "fresh" from whether the layer is
        // still empty.
        settleLoaded(loadedPolygons);
        polygons.addAll(loadedPolygons);
        currentVertices.clear();
        this.sourceFile = file;
    }

    /**
     * Converts freshly loaded polygons into the map CRS and, for a fresh layer, adopts the file's CRS
     * (or the map CRS when the file has none) as the layer CRS.
     */
    private void settleLoaded(List<DrtPolygon> loaded) {
        String mapCrs = panel != null ? panel.getMatsimDataCrsName() : null;
        String fileCrs = loaded instanceof LoadedAreas la ? la.fileCrs : null;
        String converted = loaded instanceof LoadedAreas la ? la.convertedInto : null;
        // A layer counts as fresh if its CRS was never settled, or if it holds no geometry at all;
        // only a fresh layer adopts the loaded CRS.
        boolean fresh = !layerCrs.isSettled() || (polygons.isEmpty() && currentVertices.isEmpty());
        // The CRS the loaded vertices are in right now: the conversion target when they were transformed at load,
        // otherwise the file's CRS; without a file CRS an existing layer keeps its own CRS.
        String from = converted != null ? converted : (fresh || fileCrs != null) ? (fileCrs != null ? fileCrs : mapCrs) : layerCrs.name();
        // A null operator means no conversion is needed or possible, and the vertices stay as they
        // are.
        UnaryOperator<MStudioCoord> op = CrsTransforms.between(from, mapCrs);
        if (op != null) {
            for (DrtPolygon poly : loaded) {
                for (Vertex v : poly.getVertices()) v.coord = op.apply(v.coord);
                poly.updateJtsPolygon(geometryFactory);
            }
        }
        // Vertices converted at load report the map CRS as the file CRS, so the layer adopts the
        // map CRS with source FILE.
        if (fresh) layerCrs.adopt(fileCrs != null ? fileCrs : mapCrs,
                fileCrs != null ? LayerCrs.Source.FILE : LayerCrs.Source.MAP);
    }

    public List<DrtPolygon> readSpatialFile(File file) throws Exception {
        if (!file.exists()) {
            throw new FileNotFoundException("Spatial file not found: " + file.getAbsolutePath());
        }

        // Pick the connection parameters from the file extension
        Map<String, Object> map = new HashMap<>();
        // The extension alone selects the driver; anything other than .gpkg is opened as a
        // Shapefile URL.
        if (file.getName().toLowerCase().endsWith(".gpkg")) {
            map.put("dbtype", "geopkg");
            map.put("database", file.getAbsolutePath());
        } else {
            // Assume Shapefile
            map.put("url", file.toURI().toURL());
        }

        DataStore dataStore = null;
        try {
            dataStore = DataStoreFinder.getDataStore(map);
            if (dataStore == null) {
                throw new IOException("Could not connect to the spatial file. Check if the required driver (e.g., for GeoPackage) is in the classpath.");
            }

            String targetTypeName = null;
            for (String typeName : dataStore.getTypeNames()) {
                SimpleFeatureType schema = dataStore.getSchema(typeName);
                if (schema.getGeometryDescriptor() != null) {
                    Class<?> geomClass = schema.getGeometryDescriptor().getType().getBinding();
                    // The Geometry check matches any geometry binding, so the first layer with any
                    // geometry is taken. Non-polygon features are then skipped below.
                    if (Polygon.class.isAssignableFrom(geomClass) || MultiPolygon.class.isAssignableFrom(geomClass) || Geometry.class.isAssignableFrom(geomClass)) {
                        targetTypeName = typeName;
                        break;
                    }
                }
            }
            if (targetTypeName == null) {
                throw new IOException("No polygon layer found in the spatial file.");
            }

            @SuppressWarnings({"unchecked", "rawtypes"})
            FeatureSource<?, ?> source = (FeatureSource) dataStore.getFeatureSource(targetTypeName);
            @SuppressWarnings({"unchecked", "rawtypes"})
            FeatureCollection<?, ?> collection = source.getFeatures();
            // Identify the file's declared CRS by its authority code.
            CoordinateReferenceSystem sourceCrs = source.getSchema().getCoordinateReferenceSystem();
            String fileCrs = null;
            if (sourceCrs != null) {
                try {
                    // The second argument asks for a full comparison against the authority
                    // definition, not just a name match.
                    fileCrs = CRS.lookupIdentifier(sourceCrs, true);
                } catch (Exception ignored) {
                    // No authority identity: fall through to the transform path below.
                }
            }

            // When the file CRS has no usable identifier or cannot be converted by CrsTransforms, transform the
            // geometry into the map CRS once at load. On failure the vertices are left untouched.
            MathTransform transform = null;
            String convertedInto = null; // CRS the vertices were transformed into
            // A transform at load is used only when CrsTransforms cannot handle the file CRS
            // later. The transform runs from the declared CRS to the map CRS.
            if (sourceCrs != null && (fileCrs == null || !CrsTransforms.isConvertible(fileCrs))) {
                String mapCrs = panel != null ? panel.getMatsimDataCrsName() : null;
                CoordinateReferenceSystem mapGeoCrs = MStudioCoordinateUtils.getCRSOrNull(mapCrs);
                if (mapGeoCrs != null) {
                    try {
                        transform = CRS.findMathTransform(sourceCrs, mapGeoCrs, true);
                        convertedInto = mapCrs;
                        fileCrs = mapCrs; // transformed coords are in the map CRS
                    } catch (Exception ignored) {
                        transform = null; // unsupported mapping: keep vertices as-is
                    }
                }
            }

            try (FeatureIterator<?> iterator = collection.features()) {
                // An empty file is an error, while a file whose features are all non-polygons
                // yields an empty list.
                if (!iterator.hasNext()) {
                    throw new IOException("The spatial file contains no features/geometries.");
                }
                List<DrtPolygon> loadedPolygons = new ArrayList<>();
                while (iterator.hasNext()) {
                    Feature feature = iterator.next();
                    Object geometryObj = feature.getDefaultGeometryProperty().getValue();

                    Polygon jtsPoly = null;
                    if (geometryObj instanceof Polygon polygon) {
                        jtsPoly = polygon;
                    } else if (geometryObj instanceof MultiPolygon multiPolygon) {
                        // Take the first part of a multi-geometry feature
                        if (multiPolygon.getNumGeometries() > 0) {
                            Geometry geometry = multiPolygon.getGeometryN(0);
                            if (geometry instanceof Polygon polygon) {
                                jtsPoly = polygon;
                            }
                        }
                    }

                    if (jtsPoly != null && transform != null && !transform.isIdentity()) {
                        jtsPoly = (Polygon) JTS.transform(jtsPoly, transform);
                    }

                    if (jtsPoly != null) {
                        // Only the exterior ring is used, so holes are discarded. The last
                        // coordinate repeats the first and is skipped, so a 5-point ring gives 4
                        // vertices.
                        Coordinate[] coordinates = jtsPoly.getExteriorRing().getCoordinates();
                        List<Vertex> loadedVertices = new ArrayList<>();
                        for (int i = 0; i < coordinates.length - 1; i++) {
                            loadedVertices.add(new Vertex(new MStudioCoord(coordinates[i].x, coordinates[i].y)));
                        }

                        DrtPolygon newPolygon = new DrtPolygon(loadedVertices, this.geometryFactory);

                        // Copy all other attributes
                        for (Property attribute : feature.getProperties()) {
                            // Skips the geometry property, whatever its column name.
                            if (attribute.getValue() instanceof Geometry) {
                                continue;
                            }
                            newPolygon.getAttributes().put(attribute.getName().toString(), attribute.getValue());
                        }
                        loadedPolygons.add(newPolygon);
                    }
                }
                return new LoadedAreas(loadedPolygons, fileCrs, convertedInto);
            }

        } catch (Exception e) {
            // Every failure is wrapped with a uniform prefix and the cause is kept.
            throw new Exception("Error loading DRT area from spatial file: " + e.getMessage(), e);
        } finally {
            if (dataStore != null) {
                dataStore.dispose();
            }
        }
    }


    public void exportToGPKGorShapefile(File baseFile, boolean exportAsSingleFile, boolean overwriteWithoutAskingAgain) throws Exception {
        if (!hasPolygons()) {
            throw new IllegalStateException("No DRT Area polygons to export.");
        }

        // The file is written in the layer's CRS when it is settled, otherwise in the project's map CRS.
        String fileCrsName = layerCrs.isSettled() ? layerCrs.name() : panel.getMatsimDataCrsName();
        // Memory -> file CRS mapping; null when the vertices are already in the file CRS. The vertices themselves
        // are never touched.
        UnaryOperator<MStudioCoord> toFileCrs = panel.getCrsService().toFile(this);

        if (exportAsSingleFile) {
            // --- Export all polygons into a single file ---
            if (baseFile.exists()) {
                if (!overwriteWithoutAskingAgain) {
                    int result = JOptionPane.showConfirmDialog(panel.getAppReference(),
                            "The file \"" + baseFile.getName() + "\" already exists.\nDo you want to overwrite it?",
                            "Confirm Overwrite",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                    if (result != JOptionPane.YES_OPTION) {
                        return; // Stop export if user clicks No
                    }
                }
                // If user clicks Yes OR if we are overwriting without asking, delete the old file
                if (!baseFile.delete()) {
                    System.err.println("Warning: Could not delete existing GeoPackage file: " + baseFile.getName());
                }
            }

            // To support a single file for all polygons, the attribute schema must be a union
            // of attributes from all individual polygons.
            LinkedHashSet<String> allAttributeKeys = new LinkedHashSet<>();
            for (DrtPolygon polygon : polygons) {
                for (String key : polygon.getAttributes().keySet()) {
                    // Exclude attributes that will be handled separately
                    if (!key.equalsIgnoreCase("id") && !key.equalsIgnoreCase("name") && !key.equalsIgnoreCase("the_geom")) {
                        allAttributeKeys.add(key);
                    }
                }
            }

            // Build the feature type based on the union of attributes
            final SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
            builder.setName("drt_areas"); // A generic feature type name
            final CoordinateReferenceSystem crs = MStudioCoordinateUtils.getCRS(fileCrsName);
            builder.setCRS(crs);
            builder.add("the_geom", Polygon.class);
            // Declared as String, so text ids (e.g. polygon.1) are kept as well as numbers.
            builder.add("id", String.class);
            builder.add("name", String.class);
            for (String key : allAttributeKeys) {
                // All dynamic attributes are stored as String to ensure type compatibility
                builder.add(key, String.class);
            }
            final SimpleFeatureType TYPE = builder.buildFeatureType();

            // Create a collection of all features
            DefaultFeatureCollection collection = new DefaultFeatureCollection();
            for (int i = 0; i < polygons.size(); i++) {
                DrtPolygon currentPolygon = polygons.get(i);
                Map<String, Object> attributes = currentPolygon.getAttributes();

                Object existingId = null;
                Object existingName = null;
                // Extract existing 'id' and 'name' if present
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase("id")) {
                        existingId = entry.getValue();
                    }
                    if (entry.getKey().equalsIgnoreCase("name")) {
                        existingName = entry.getValue();
                    }
                }

                SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(TYPE);
                featureBuilder.add(fileGeometry(currentPolygon, toFileCrs)); // the_geom — in the layer's file CRS (converted if assigned)
                featureBuilder.add(existingId != null ? existingId : i + 1); // Use existing 'id' or default to index + 1
                featureBuilder.add(existingName != null ? existingName : "drt_operational_area_" + (i + 1)); // Use existing 'name' or default

                // Add all other available attributes (or null if they don't exist for this feature)
                for (String key : allAttributeKeys) {
                    Object value = null;
                    for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase(key)) {
                            value = entry.getValue();
                            break;
                        }
                    }
                    // Convert all attributes to String for consistent schema; missing attributes stay null.
                    featureBuilder.add(value != null ? value.toString() : null);
                }

                // Ids are 1-based, for example drt_areas.1 through drt_areas.n.
                collection.add(featureBuilder.buildFeature("drt_areas." + (i + 1))); // Feature ID must be unique within the collection
            }
            // Writes to the user-chosen format (Shapefile or GeoPackage — see writeAreaFile)
            writeAreaFile(baseFile, TYPE, collection);

        } else {
            // --- Export one file per polygon ---
            String basePath = baseFile.getAbsolutePath();
            // Match the delimiter (and any existing suffix) to the chosen format
            String ending = isShapefile(baseFile) ? ".shp" : ".gpkg";
            // Strips the suffix so numbering lands before the extension: areas.gpkg becomes
            // areas_1.gpkg, areas_2.gpkg and so on.
            if (basePath.toLowerCase().endsWith(ending)) {
                basePath = basePath.substring(0, basePath.length() - ending.length());
            }

            for (int i = 0; i < polygons.size(); i++) {
                File currentFile = new File(basePath + "_" + (i + 1) + ending);

                if (currentFile.exists()) {
                    if (!overwriteWithoutAskingAgain) {
                        int result = JOptionPane.showConfirmDialog(panel.getAppReference(),
                                "The file \"" + currentFile.getName() + "\" already exists.\nDo you want to overwrite it?",
                                "Confirm Overwrite",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                        if (result != JOptionPane.YES_OPTION) {
                            // A declined file is skipped, but numbering stays tied to the polygon
                            // index, so later files keep their numbers.
                            continue; // Skip this file and continue with the next one
                        }
                    }
                    // If user clicks Yes OR if we are overwriting without asking, delete the old file
                    if (!currentFile.delete()) {
                        System.err.println("Warning: Could not delete existing GeoPackage file: " + currentFile.getName());
                    }
                }

                DrtPolygon currentPolygon = polygons.get(i);
                final SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
                builder.setName("drt_area");
                final CoordinateReferenceSystem crs = MStudioCoordinateUtils.getCRS(fileCrsName);
                builder.setCRS(crs);

                builder.add("the_geom", Polygon.class);
                builder.add("id", String.class);
                builder.add("name", String.class);

                Map<String, Object> attributes = currentPolygon.getAttributes();
                Object existingId = null;
                Object existingName = null;
                // Extract existing 'id' and 'name' if present
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase("id")) {
                        existingId = entry.getValue();
                    }
                    if (entry.getKey().equalsIgnoreCase("name")) {
                        existingName = entry.getValue();
                    }
                }

                // Add other attributes, excluding 'id', 'name' and 'the_geom'
                for (String key : attributes.keySet()) {
                    if (!key.equalsIgnoreCase("id") && !key.equalsIgnoreCase("name") && !key.equalsIgnoreCase("the_geom")) {
                        builder.add(key, String.class);
                    }
                }
                final SimpleFeatureType TYPE = builder.buildFeatureType();

                SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(TYPE);
                featureBuilder.add(fileGeometry(currentPolygon, toFileCrs)); // the_geom — in the layer's file CRS (converted if assigned)
                featureBuilder.add(existingId != null ? existingId : i + 1); // Use existing 'id' or default to index + 1
                featureBuilder.add(existingName != null ? existingName : "drt_operational_area_" + (i + 1)); // Use existing 'name' or default

                // Add other attributes, excluding 'id', 'name' and 'the_geom'
                for (String key : attributes.keySet()) {
                    if (!key.equalsIgnoreCase("id") && !key.equalsIgnoreCase("name") && !key.equalsIgnoreCase("the_geom")) {
                        Object value = attributes.get(key);
                        featureBuilder.add(value != null ? value.toString() : null);
                    }
                }

                DefaultFeatureCollection collection = new DefaultFeatureCollection();
                collection.add(featureBuilder.buildFeature("drt_area." + (i + 1)));

                // Writes to the user-chosen format (Shapefile or GeoPackage — see writeAreaFile)
                writeAreaFile(currentFile, TYPE, collection);
            }
        }
    }

    /**
     * Geometry for the export: converted into the file CRS when a mapping is given, otherwise the polygon exactly
     * as it is. The source polygon is never touched — only a fresh ring built from converted vertices is returned.
     */
    private Polygon fileGeometry(DrtPolygon polygon, UnaryOperator<MStudioCoord> toFileCrs) {
        // A null polygon is returned as null, so the feature gets an empty geometry.
        if (toFileCrs == null || polygon.getJtsPolygon() == null) return polygon.getJtsPolygon();
        List<Vertex> vertices = polygon.getVertices();
        Coordinate[] coords = new Coordinate[vertices.size() + 1];
        for (int i = 0; i < vertices.size(); i++) {
            MStudioCoord c = toFileCrs.apply(vertices.get(i).coord);
            coords[i] = new Coordinate(c.getX(), c.getY());
        }
        // Closes the ring the same way updateJtsPolygon does.
        coords[vertices.size()] = coords[0];
        return geometryFactory.createPolygon(geometryFactory.createLinearRing(coords));
    }

    /** True when the chosen area-export file is a Shapefile (otherwise GeoPackage). Only determines the format. */
    private static boolean isShapefile(File file) {
        return file.getName().toLowerCase().endsWith(".shp");
    }

    /**
     * Writes one feature collection to {@code file} in its chosen format: Shapefile when the filename ends with
     * {@code .shp} (via {@link PolygonLayerManager#writeShapefile}), otherwise GeoPackage (via
     * {@link MStudioGeoPackageWriter}).
     */
    private static void writeAreaFile(File file, SimpleFeatureType type, DefaultFeatureCollection collection) throws Exception {
        if (isShapefile(file)) {
            PolygonLayerManager.writeShapefile(file, type, collection);
        } else {
            try (MStudioGeoPackageWriter writer = new MStudioGeoPackageWriter(file)) {
                writer.addLayer(collection);
            }
        }
    }

    /**
     * Returns a null (empty) envelope when there is nothing to include; callers must check isNull
     * before using it.
     */
    public Envelope getTotalExtent() {
        Envelope extent = new Envelope();
        if (hasPolygons()) {
            for (DrtPolygon poly : polygons) {
                if (poly.getJtsPolygon() != null) {
                    extent.expandToInclude(poly.getJtsPolygon().getEnvelopeInternal());
                }
            }
        }
        // Also consider the polygon currently being drawn
        if (currentVertices != null && !currentVertices.isEmpty()) {
            for (Vertex v : currentVertices) {
                extent.expandToInclude(v.coord.getX(), v.coord.getY());
            }
        }
        return extent;
    }
}
