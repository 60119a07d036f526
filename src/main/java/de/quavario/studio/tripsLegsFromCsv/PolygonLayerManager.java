package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioCoordinateUtils;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.simInfra.io.MStudioGeoPackageWriter;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.CrsTransforms;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.style.StylerPolygon;
import de.quavario.studio.style.StylerSettings;

import java.awt.Shape;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingUtilities;

import org.geotools.api.data.DataStore;
import org.geotools.api.data.DataStoreFinder;
import org.geotools.api.data.FileDataStoreFinder;
import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.data.SimpleFeatureStore;
import org.geotools.api.data.Transaction;
import org.geotools.api.feature.Property;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.DefaultFeatureCollection;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Holds polygon layers (loaded from files or drawn), each with its own spatial
 * index, plus polygon drawing and vertex editing.
 */
public class PolygonLayerManager {

    public static class PolygonFeature {
        private Geometry geometry;
        private final Map<String, Object> attributes;
        private String id;
        private PreparedGeometry preparedGeometry;
        
        // Render cache for high zoom performance
        private Shape cachedDisplayShape = null;
        private boolean isCachedShapeOsm = false;

        public PolygonFeature(String id, Geometry geometry, Map<String, Object> attributes) {
            this.id = id;
            this.geometry = geometry;
            this.attributes = attributes;
            this.preparedGeometry = PreparedGeometryFactory.prepare(geometry);
        }

        public Geometry getGeometry() {
            return geometry;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }

        public PreparedGeometry getPreparedGeometry() {
            return preparedGeometry;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Replace this feature's geometry in place and rebuild its prepared
         * geometry. The spatial index is NOT touched -- callers editing a
         * feature held by a layer must reindex that layer themselves (see
         * PolygonLayer.reindex).
         */
        public void setGeometry(Geometry g) {
            if (g == null) return;
            this.geometry = g;
            this.preparedGeometry = PreparedGeometryFactory.prepare(g);
            clearCache();
        }

        // --- Render cache accessors ---
        public Shape getCachedShape() { return cachedDisplayShape; }
        public boolean isCachedShapeOsm() { return isCachedShapeOsm; }
        public void setCachedShape(Shape shape, boolean isOsm) {
            this.cachedDisplayShape = shape;
            this.isCachedShapeOsm = isOsm;
        }

        /**
         * Drops this feature's cached draw shape so it is rebuilt on the next
         * paint.
         */
        public void clearCache() {
            this.cachedDisplayShape = null;
        }
    }

    public static class PolygonLayer implements CrsLayer {
        private static final AtomicInteger ID_SEQUENCE = new AtomicInteger();
        /**
         * Each layer draws a new number from one counter shared by every PolygonLayer, so two
         * layers with the same display name still get distinct ids.
         */
        private final String layerId = "polygon-layer-" + ID_SEQUENCE.incrementAndGet();
        public String name;
        public final String originalName;
        public List<PolygonFeature> features = new ArrayList<>();
        /**
         * The index and the extent are only kept in step with features by the manager's add,
         * remove and setGeometry helpers or by reindex(). Code that changes this list directly has
         * to call reindex() itself.
         */
        public Quadtree spatialIndex = new Quadtree();
        public Envelope totalExtent = new Envelope();

        public boolean visible = true;
        public float transparency = 0.5f;
        public StylerPolygon styler = new StylerPolygon();
        public Set<String> availableAttributes = new HashSet<>();

        /** This layer's CRS state; see {@link LayerCrs}. */
        private final LayerCrs layerCrs = new LayerCrs();

        @Override
        public LayerCrs layerCrs() {
            return layerCrs;
        }

        /** The file this layer was loaded from, or null for drawn layers. */
        public File sourceFile;
        
        // Dirty tracking for save workflow
        public boolean modified = false;

        public PolygonLayer(String name) {
            this.name = name;
            this.originalName = name;
        }

        /**
         * Stable identity for this layer, independent of the user-editable
         * display name. Use this as a map key / identifier instead of
         * {@code name}, which can change at runtime via rename.
         */
        public String getLayerId() {
            return layerId;
        }

        @Override
        public String crsLabel() {
            return "Polygons (" + name + ")";
        }

        @Override
        public boolean hasCoordinates() {
            return !features.isEmpty();
        }

        @Override
        public void reproject(UnaryOperator<MStudioCoord> op) {
            for (PolygonFeature f : features) {
                if (f.getGeometry() == null) continue;
                // The geometry is copied and then replaced via setGeometry, so that the prepared
                // geometry is rebuilt and the cached draw shape is dropped. Editing in place would
                // leave both stale.
                Geometry g = f.getGeometry().copy();
                g.apply(new CoordinateSequenceFilter() {
                    @Override
                    public void filter(CoordinateSequence seq, int i) {
                        MStudioCoord c = op.apply(new MStudioCoord(seq.getX(i), seq.getY(i)));
                        seq.setOrdinate(i, 0, c.getX());
                        seq.setOrdinate(i, 1, c.getY());
                    }
                    @Override
                    public boolean isDone() { return false; }
                    @Override
                    public boolean isGeometryChanged() { return true; }
                });
                g.geometryChanged();
                f.setGeometry(g); // rebuild prepared geometry; render shapes refresh lazily
            }
            // The index has to be rebuilt because every envelope has moved. Entries left under the
            // old keys would no longer be found by spatial queries.
            reindex();
        }

        public String getName() { return name; }

        /** Rebuilds the spatial index and total extent from the current features. */
        public void reindex() {
            // A fresh index and extent are built and then swapped in, so a reader never sees a
            // half-built index. Features with a null geometry are left out of both.
            Quadtree index = new Quadtree();
            Envelope extent = new Envelope();
            for (PolygonFeature f : features) {
                if (f.getGeometry() == null) continue;
                index.insert(f.getGeometry().getEnvelopeInternal(), f);
                extent.expandToInclude(f.getGeometry().getEnvelopeInternal());
            }
            this.spatialIndex = index;
            this.totalExtent = extent;
        }

        /** Rebuilds this layer's attribute set from its current features. */
        public void refreshAvailableAttributes() {
            Set<String> set = new HashSet<>();
            for (PolygonFeature f : features) {
                set.addAll(f.getAttributes().keySet());
            }
            this.availableAttributes = set;
        }
    }

    private List<PolygonLayer> layers = new ArrayList<>();
    private final QuavaRioPanel panel;

    public List<PolygonLayer> getLayers() {
        return layers;
    }

    public void invalidateShapeCache() {
        for (PolygonLayer layer : layers) {
            for (PolygonFeature pf : layer.features) {
                pf.clearCache();
            }
        }
    }

    public PolygonLayerManager(QuavaRioPanel panel) {
        this.panel = panel;
    }

    /**
     * Background-safe polygon load.
     * <p>
     * All disk I/O, GeoTools parsing, and coordinate reprojection runs on the
     * <b>calling thread</b> (normally a background thread). Only the final swap into
     * shared state is marshalled onto the Swing EDT.
     *
     * @param statusUpdater receives UI status strings (called from the calling thread)
     * @param isCancelled   cooperative cancellation; polled during the feature loop
     */
    public void loadPolygonFile(File file, boolean clearExisting,
                                Consumer<String> statusUpdater,
                                Supplier<Boolean> isCancelled) throws Exception {
        DataStore dataStore = null;
        if (file.getName().toLowerCase().endsWith(".gpkg")) {
            Map<String, Object> params = new HashMap<>();
            params.put("dbtype", "geopkg");
            params.put("database", file.getAbsolutePath());
            dataStore = DataStoreFinder.getDataStore(params);
        } else {
            dataStore = FileDataStoreFinder.getDataStore(file);
        }

        if (dataStore == null) {
            throw new Exception("Could not find a suitable DataStore for " + file.getName()
                    + ". If loading a GeoPackage, ensure 'gt-geopkg' is in your dependencies.");
        }

        SimpleFeatureSource featureSource = null;
        for (String typeName : dataStore.getTypeNames()) {
            SimpleFeatureType schema = dataStore.getSchema(typeName);
            // The first type name whose geometry binding is Polygon, MultiPolygon or plain
            // Geometry wins. Because of the plain Geometry case, a generic geometry column is also
            // picked, and non-polygon features in it are skipped in the loop below.
            if (schema.getGeometryDescriptor() != null) {
                Class<?> geomClass = schema.getGeometryDescriptor().getType().getBinding();
                if (Polygon.class.isAssignableFrom(geomClass)
                        || MultiPolygon.class.isAssignableFrom(geomClass)
                        || Geometry.class.equals(geomClass)) {
                    featureSource = dataStore.getFeatureSource(typeName);
                    break;
                }
            }
        }

        if (featureSource == null) {
            dataStore.dispose();
            throw new Exception("No polygon geometry layer found in: " + file.getName());
        }

        // --- All I/O and CRS work happens here, on the calling thread ---
        final String fileCrsCode;
        final String mapCrsAtLoad;
        MathTransform transform = null;
        FeatureCollection<SimpleFeatureType, SimpleFeature> collection;
        try {
            CoordinateReferenceSystem sourceCrs = featureSource.getSchema().getCoordinateReferenceSystem();
            // The target CRS is decoded from the map CRS name as it is now. If the map CRS changes
            // before the EDT swap, the late reprojection inside the swap corrects for it.
            CoordinateReferenceSystem targetCrs = CRS.decode(panel.getMatsimDataCrsName());

            // Resolve the source file's declared CRS code for the layer's CRS state
            // (null when the file declares none -- the layer then reads as Map CRS).
            String sourceCrsCode = null;
            if (sourceCrs != null) {
                // If the CRS cannot be resolved to a code, this gives null, and the layer is then
                // recorded as being in Map CRS even though its geometry was transformed from the
                // file's CRS.
                try { sourceCrsCode = CRS.lookupIdentifier(sourceCrs, true); }
                catch (Exception ignore) { sourceCrsCode = null; }
            }
            fileCrsCode = sourceCrsCode;
            mapCrsAtLoad = panel.getMatsimDataCrsName();

            if (sourceCrs != null) {
                transform = CRS.findMathTransform(sourceCrs, targetCrs, true);
            } else {
                String warningMsg = "WARNING: No CRS found in file.\n"
                        + "Assuming the polygons are in the map CRS (" + panel.getMatsimDataCrsName() + ").\n"
                        + "If misaligned, right-click the layer's row and use Change CRS...";
                if (statusUpdater != null) statusUpdater.accept(warningMsg);
            }

            collection = featureSource.getFeatures();
        } catch (Exception e) {
            dataStore.dispose();
            throw e;
        }
        List<PolygonFeature> newFeatures = new ArrayList<>();
        Quadtree newIndex = new Quadtree();
        Envelope newExtent = new Envelope();
        Set<String> newAttributes = new HashSet<>();
        // Per feature, parallel to newFeatures: the value of an attribute whose
        // name is "id" (case-insensitive), or null. Promoted to feature ids only
        // after the whole file is read and validated for uniqueness -- a file
        // with duplicate or missing "id" values must still load.
        List<String> attributeIds = new ArrayList<>();
        int count = 0;

        try (FeatureIterator<SimpleFeature> iterator = collection.features()) {
            while (iterator.hasNext()) {
                // Returning here on cancel still runs the finally block that disposes the store.
                // Nothing has been published yet, so shared state stays unchanged.
                if (isCancelled != null && isCancelled.get()) return;

                SimpleFeature feature = iterator.next();
                Object geom = feature.getDefaultGeometry();
                if (geom instanceof Geometry) {
                    Geometry sourceGeom = (Geometry) geom;
                    if (sourceGeom instanceof Polygon || sourceGeom instanceof MultiPolygon) {
                        Geometry targetGeom = transform != null ? JTS.transform(sourceGeom, transform) : sourceGeom;

                        Map<String, Object> attrs = new HashMap<>();
                        for (Property p : feature.getProperties()) {
                            String name = p.getName().toString();
                            Object value = p.getValue();
                            // Properties are compared by identity so that only the default
                            // geometry object is left out of the attribute table. Any other
                            // geometry-valued property is kept as an attribute.
                            if (value != geom) {
                                attrs.put(name, value);
                                newAttributes.add(name);
                            }
                        }

                        PolygonFeature polyFeature = new PolygonFeature(
                                localFeatureId(feature.getID()), targetGeom, attrs);
                        // This list must stay exactly parallel to newFeatures. applyAttributeIds
                        // refuses to apply ids when the two sizes differ.
                        attributeIds.add(idAttributeOf(attrs));
                        newFeatures.add(polyFeature);
                        newIndex.insert(targetGeom.getEnvelopeInternal(), polyFeature);
                        newExtent.expandToInclude(targetGeom.getEnvelopeInternal());

                        count++;
                        // A progress message is sent once every 100 accepted polygons, for example
                        // at 100, 200 and 300. Skipped non-polygon features do not count.
                        if (statusUpdater != null && count % 100 == 0) {
                            statusUpdater.accept("Loaded " + count + " polygons...");
                        }
                    }
                }
            }
        } finally {
            // The store is disposed before the EDT swap. The features have already been copied
            // into PolygonFeature objects, so they do not depend on the store afterwards.
            dataStore.dispose();
        }

        // Check cancellation one final time before committing to the UI/EDT
        if (isCancelled != null && isCancelled.get()) return;

        // If every feature carries a unique "id" attribute, adopt those as the
        // feature ids and drop the now-redundant attribute from the table; any
        // other file keeps the reader's ids and its data columns untouched.
        if (applyAttributeIds(newFeatures, attributeIds)) {
            // Attribute names are dropped case-insensitively, in the same way applyAttributeIds
            // strips the keys from each feature.
            newAttributes.removeIf(name -> "id".equalsIgnoreCase(name));
        }

        // --- Swap into shared state on the EDT ---
        onEdtAndWait(() -> {
            // The unique name is worked out on the EDT against the current layer list, so
            // concurrent loads cannot pick the same name.
            PolygonLayer layer = new PolygonLayer(uniqueLayerName(file.getName()));
            layer.features = newFeatures;
            layer.spatialIndex = newIndex;
            layer.totalExtent = newExtent;
            layer.availableAttributes = newAttributes;
            layer.sourceFile = file;
            layer.layerCrs().adopt(fileCrsCode != null ? fileCrsCode : mapCrsAtLoad,
                    fileCrsCode != null ? LayerCrs.Source.FILE : LayerCrs.Source.MAP);
            // Features are baked in the map CRS as it was at load time; if the
            // map CRS changed meanwhile, reproject them to the current one.
            UnaryOperator<MStudioCoord> late = CrsTransforms.between(mapCrsAtLoad, panel.getMatsimDataCrsName());
            // Returns null when the two CRS names need no transform. In that case the features are
            // kept exactly as loaded.
            if (late != null) layer.reproject(late);

            if (clearExisting) {
                layers.clear();
                // activeLayer is cleared together with the list, so the null check below makes the
                // new layer the active one.
                activeLayer = null;
            }
            // New layers are added at the top of the stack; syncLayerKeys()
            // keeps the panel's layer keys in step.
            layers.add(0, layer);
            syncLayerKeys();
            if (activeLayer == null) {
                activeLayer = layer;
            }
            panel.zoomToPolygonLayerExtent();
        });
    }

    private static void onEdtAndWait(Runnable work) throws Exception {
        // invokeAndWait throws when it is called on the EDT itself, so work already on the EDT is
        // run directly.
        if (SwingUtilities.isEventDispatchThread()) {
            work.run();
        } else {
            SwingUtilities.invokeAndWait(work);
        }
    }

    public void loadPolygonFile(File file) throws Exception {
        loadPolygonFile(file, false, null, () -> false);
    }

    /**
     * Strips the data-store/namespace prefix from a feature fid --
     * "Polygons.2871321" becomes "2871321" -- leaving fids that carry no
     * prefix (or end in a dot) untouched.
     */
    static String localFeatureId(String featureId) {
        if (featureId == null) return null;
        int dot = featureId.lastIndexOf('.');
        // A fid such as "abc." has nothing after its last dot, so it is returned whole rather than
        // as an empty id.
        if (dot < 0 || dot == featureId.length() - 1) return featureId;
        return featureId.substring(dot + 1);
    }

    /**
     * The first non-blank value of an attribute named "id" (case-insensitive)
     * on a loaded feature's attributes, or {@code null} when there is none.
     */
    private static String idAttributeOf(Map<String, Object> attributes) {
        if (attributes == null) return null;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (!"id".equalsIgnoreCase(entry.getKey())) continue;
            Object value = entry.getValue();
            if (value == null) continue;
            String trimmed = value.toString().trim();
            if (!trimmed.isEmpty()) return trimmed;
        }
        return null;
    }

    /**
     * Adopts each feature's {@code id}-attribute value as its feature id, but
     * only when every feature has one and all values are mutually distinct.
     * Anything else (missing IDs, duplicate IDs) leaves the features on their
     * reader fids. On success the {@code id} attribute is removed from each
     * feature so it doesn't duplicate the id in the table.
     *
     * @param attributeIds parallel to {@code features}: the {@code id}
     *                     attribute's value per feature, or null
     * @return true when the attribute ids were adopted
     */
    private static boolean applyAttributeIds(List<PolygonFeature> features, List<String> attributeIds) {
        // An empty file or a size mismatch means the ids are not adopted, so features keep their
        // reader fids.
        if (features.isEmpty() || features.size() != attributeIds.size()) return false;
        Set<String> distinct = new HashSet<>();
        for (String value : attributeIds) {
            // The loop stops at the first missing or repeated value, so no feature is renamed
            // unless every id passes. For example, the values ["a","b","a"] leave all ids
            // unchanged.
            if (value == null || !distinct.add(value)) return false;
        }
        for (int i = 0; i < features.size(); i++) {
            PolygonFeature feature = features.get(i);
            feature.setId(attributeIds.get(i));
            // The key is removed from the live attribute map, which here is the HashMap built
            // during loading.
            feature.getAttributes().keySet().removeIf(key -> "id".equalsIgnoreCase(key));
        }
        return true;
    }

    public void clear() {
        layers.clear();
        activeLayer = null;
        // Also drop any polygon still being drawn.
        currentVertices.clear();
        syncLayerKeys();
    }

    public Envelope getTotalExtent() {
        Envelope env = new Envelope();
        for (PolygonLayer l : layers) {
            env.expandToInclude(l.totalExtent);
        }
        return env;
    }

    // --- Polygon creation (drawing) ---
    private final GeometryFactory geometryFactory = new GeometryFactory();
    private PolygonLayer activeLayer;
    private final List<MStudioCoord> currentVertices = new ArrayList<>();
    private int newFeatureCounter = 0;

    /** Scope value meaning "every loaded layer". */
    public static final String ALL_LAYERS = "All Layers";

    public GeometryFactory getGeometryFactory() { return geometryFactory; }

    public PolygonLayer getActiveLayer() {
        // Returns null for a layer that has been removed from the stack, even if activeLayer still
        // refers to it.
        return (activeLayer != null && layers.contains(activeLayer)) ? activeLayer : null;
    }

    public void setActiveLayer(PolygonLayer layer) {
        this.activeLayer = layer;
        if (panel != null) panel.repaint();
    }

    /** Create a new, empty polygon layer and make it active. */
    public PolygonLayer createLayer(String name) {
        PolygonLayer layer = new PolygonLayer(uniqueLayerName(name));
        layer.modified = true;
        // Drawn layers go to the TOP of the stack, matching loaded layers.
        layers.add(0, layer);
        this.activeLayer = layer;
        syncLayerKeys();
        return layer;
    }

    /** Has the panel resync its polygon layer keys, on the EDT. */
    private void syncLayerKeys() {
        if (panel == null) return;
        if (SwingUtilities.isEventDispatchThread()) {
            panel.syncPolygonLayerKeys();
        } else {
            // Off the EDT the resync is queued rather than waited for, so the panel's keys may lag
            // behind this list for a short time.
            SwingUtilities.invokeLater(panel::syncPolygonLayerKeys);
        }
    }

    /** Resolves a layer by its stable {@link PolygonLayer#getLayerId() id}, or
     *  {@code null} if no such layer is loaded. */
    public PolygonLayer getLayerById(String layerId) {
        if (layerId == null) return null;
        for (PolygonLayer l : layers) {
            if (l.getLayerId().equals(layerId)) return l;
        }
        return null;
    }

    /** Removes a whole layer. */
    public void removeLayer(PolygonLayer layer) {
        if (layer == null) return;
        layers.remove(layer);
        if (activeLayer == layer) activeLayer = null;
        syncLayerKeys();
    }

    /** Position of a layer in the stack, or -1. */
    public int indexOfLayer(PolygonLayer layer) {
        return layers.indexOf(layer);
    }

    /** Re-inserts a previously removed layer at the given position (clamped). */
    public void insertLayer(PolygonLayer layer, int index) {
        if (layer == null || layers.contains(layer)) return;
        // The index is clamped to [0, size]. For example, index 7 with 3 layers appends at
        // position 3. A layer already present is ignored, so it is never listed twice.
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
        syncLayerKeys();
    }

    // --- Name-based scope queries ---

    /**
     * Layers in scope: every layer for {@link #ALL_LAYERS} (or null),
     * otherwise only the layers whose name matches {@code layerName}
     * (trimmed, case-insensitive).
     */
    public List<PolygonLayer> layersInScope(String layerName) {
        // This returns the live list itself, not a copy. Callers must not change it.
        if (layerName == null || ALL_LAYERS.equals(layerName)) return layers;
        List<PolygonLayer> scoped = new ArrayList<>();
        for (PolygonLayer l : layers) {
            if (nameEquals(l.name, layerName)) scoped.add(l);
        }
        return scoped;
    }

    /**
     * Distinct values of one feature attribute across all layers in scope,
     * sorted and capped at {@code maxValues}. The attribute name is matched
     * exactly first, then case-insensitively.
     */
    public Set<String> attributeValuesInScope(String layerName, String attribute, int maxValues) {
        Set<String> values = new TreeSet<>();
        if (attribute == null) return values;
        for (PolygonLayer layer : layersInScope(layerName)) {
            for (PolygonFeature pf : layer.features) {
                // The exact key is tried first. The case-insensitive scan runs only when that
                // gives null, which also covers an exact key whose value is null.
                Object val = pf.getAttributes().get(attribute);
                if (val == null) {
                    for (Map.Entry<String, Object> entry : pf.getAttributes().entrySet()) {
                        if (entry.getKey().equalsIgnoreCase(attribute)) {
                            val = entry.getValue();
                            break;
                        }
                    }
                }
                if (val != null) {
                    values.add(val.toString());
                    // Values are collected until there are maxValues of them, in traversal order,
                    // so it is the first values found that are kept. The sorted order only applies
                    // to what was collected. A maxValues of 0 or less still returns after the
                    // first value.
                    if (values.size() >= maxValues) return values;
                }
            }
        }
        return values;
    }

    /** A layer name derived from {@code base} that is not taken yet. */
    public String uniqueLayerName(String base) {
        return Layer.uniqueLayerName(base, layerNames());
    }

    /** Names currently taken by polygon layers. */
    private Set<String> layerNames() {
        Set<String> taken = new HashSet<>();
        for (PolygonLayer l : layers) taken.add(l.name);
        return taken;
    }

    /** Smallest unused positive layer number ("1", "2", ...) -- the default
     *  name of a new layer. */
    public String nextLayerName() {
        Set<String> taken = layerNames();
        // This always ends, because only a finite number of names can be taken.
        for (int i = 1; ; i++) {
            String candidate = String.valueOf(i);
            if (!taken.contains(candidate)) return candidate;
        }
    }

    /** Export default for a polygon layer: prefix "polygons_" plus the
     *  layer name (no extension), unless the name already starts with
     *  "polygons_" (case-insensitive). A trailing ".shp"/".gpkg" extension
     *  is stripped first, so dialogs don't end up suggesting ".gpkg.shp". */
    public static String exportFileBaseName(String layerName) {
        if (layerName == null || layerName.isBlank()) return "polygons";
        // The extension match is case-insensitive here. For example, "Zones.GPKG" becomes
        // "polygons_Zones".
        String base = layerName.trim().replaceAll("(?i)\\.(shp|gpkg)$", "");
        if (base.isEmpty()) return "polygons";
        return base.toLowerCase().startsWith("polygons_") ? base : "polygons_" + base;
    }

    /** Finds which layer owns the given feature (identity compare). */
    public PolygonLayer getLayerOf(PolygonFeature feature) {
        for (PolygonLayer l : layers) {
            for (PolygonFeature f : l.features) {
                if (f == feature) return l;
            }
        }
        return null;
    }

    /** Marks a layer as having unsaved changes. */
    public void markModified(PolygonLayer layer) {
        if (layer != null) layer.modified = true;
    }

    // --- Feature-level edit primitives ---

    /** Adds a feature to a layer: list, spatial index, extent, attributes. */
    public void addFeature(PolygonLayer layer, PolygonFeature feature) {
        addFeature(layer, feature, -1);
    }

    /**
     * Adds a feature at a specific index in the layer's list. An index that
     * is negative or past the end appends.
     */
    public void addFeature(PolygonLayer layer, PolygonFeature feature, int index) {
        if (layer == null || feature == null) return;
        if (index < 0 || index > layer.features.size()) {
            layer.features.add(feature);
        } else {
            layer.features.add(index, feature);
        }
        if (feature.getGeometry() != null) {
            layer.spatialIndex.insert(feature.getGeometry().getEnvelopeInternal(), feature);
            // The extent only grows. It is made smaller again only by reindex().
            layer.totalExtent.expandToInclude(feature.getGeometry().getEnvelopeInternal());
        }
        // Attribute names are only ever added here. removeFeatures rebuilds the set to drop names
        // that are no longer used.
        layer.availableAttributes.addAll(feature.getAttributes().keySet());
        layer.modified = true;
    }

    /**
     * Removes a set of features (identity match) from every layer that owns
     * them, rebuilding each affected layer's index, extent and attribute set.
     *
     * @return the layers that actually lost features
     */
    public Set<PolygonLayer> removeFeatures(Collection<PolygonFeature> features) {
        Set<PolygonLayer> touched = new LinkedHashSet<>();
        if (features == null || features.isEmpty()) return touched;
        // An identity map is used so that two features which would compare equal are still told
        // apart. Only the exact instances passed in are removed.
        IdentityHashMap<PolygonFeature, Boolean> doomed = new IdentityHashMap<>();
        for (PolygonFeature f : features) doomed.put(f, Boolean.TRUE);
        for (PolygonLayer layer : layers) {
            boolean removed = layer.features.removeIf(doomed::containsKey);
            if (removed) {
                layer.reindex();
                layer.refreshAvailableAttributes();
                layer.modified = true;
                touched.add(layer);
            }
        }
        return touched;
    }

    /** Replaces a feature's geometry in place and maintains its layer's index. */
    public void setGeometry(PolygonFeature feature, Geometry newGeometry) {
        if (feature == null || newGeometry == null) return;
        // The owning layer is looked up before the geometry changes. The old envelope is captured
        // first so that the stale index entry can be removed.
        PolygonLayer layer = getLayerOf(feature);
        Geometry old = feature.getGeometry();
        feature.setGeometry(newGeometry);
        if (layer == null) return;
        if (old != null) {
            // The Quadtree removes an item only when it is looked up under the envelope it was
            // inserted with, which is why the old geometry's envelope is used.
            layer.spatialIndex.remove(old.getEnvelopeInternal(), feature);
        }
        layer.spatialIndex.insert(newGeometry.getEnvelopeInternal(), feature);
        // The extent is expanded and never shrunk, so after an edit it can be larger than the
        // features it covers.
        layer.totalExtent.expandToInclude(newGeometry.getEnvelopeInternal());
        layer.modified = true;
    }

    /** Creates a feature with a fresh "polygon.N" id. */
    public PolygonFeature createFeature(Geometry geometry, Map<String, Object> attributes) {
        // The counter belongs to this manager, starts at 1 and is never reset. It does not check
        // ids of features that were loaded.
        String id = "polygon." + (++newFeatureCounter);
        return new PolygonFeature(id, geometry, attributes == null ? new HashMap<>() : attributes);
    }

    public List<MStudioCoord> getCurrentVertices() {
        return currentVertices;
    }

    public void cancelCurrentPolygon() {
        currentVertices.clear();
    }

    /**
     * Adds a vertex to the polygon currently being drawn.
     * If the click is close to the first vertex (i.e. the loop is closed), the
     * polygon is finished and finalized into the active layer.
     * @return the newly created PolygonFeature when the polygon was closed, otherwise null.
     */
    public PolygonFeature addVertex(MStudioCoord worldCoord) {
        if (worldCoord == null) return null;

        if (!currentVertices.isEmpty()) {
            MStudioCoord start = currentVertices.get(0);
            double distance = MStudioNetworkUtils.getEuclideanDistance(worldCoord, start);
            // Snap radius: 10 pixels in the current map zoom
            double worldTolerance = 10.0 / panel.getViewState().getScale();

            // The ring can only be closed with the start point once there are 3 vertices. Until
            // then, a click near the start is added as a normal vertex.
            if (currentVertices.size() >= 3 && distance < worldTolerance) {
                return finishCurrentPolygon();
            }
        }

        currentVertices.add(worldCoord);
        return null;
    }

    /** Closes the current polygon (if it has enough vertices) and finalizes it. */
    public PolygonFeature finishCurrentPolygon() {
        if (currentVertices.size() < 3) {
            return null;
        }

        Coordinate[] coords = new Coordinate[currentVertices.size() + 1];
        for (int i = 0; i < currentVertices.size(); i++) {
            coords[i] = new Coordinate(currentVertices.get(i).getX(), currentVertices.get(i).getY());
        }
        // JTS needs a closed ring, so the first coordinate is repeated at the end. Three vertices
        // give four coordinates.
        coords[currentVertices.size()] = coords[0]; // close the ring

        // The vertices are cleared before the geometry is built. If the ring is invalid and
        // createLinearRing throws, the drawing is still discarded.
        currentVertices.clear();

        Polygon polygon = geometryFactory.createPolygon(
                geometryFactory.createLinearRing(coords));

        // Target the active layer, or auto-create a fresh "1", "2", ... layer
        PolygonLayer target = getActiveLayer();
        // A numbered layer is created only when no active layer is still loaded. The new layer
        // then becomes the active one.
        if (target == null) {
            target = createLayer(nextLayerName());
        }

        PolygonFeature feature = createFeature(polygon, new HashMap<>());
        addFeature(target, feature);
        return feature;
    }

    // --- Vertex editing ---

    /** A reference to a single vertex of one feature geometry. */
    public static class VertexRef {
        public final PolygonFeature feature;
        public final int polygonIndex; // index of the polygon within a MultiPolygon (0 for a single Polygon)
        public final int ringIndex;    // 0 = exterior ring, >0 = interior rings/holes
        public final int coordIndex;
        public final MStudioCoord coord;
        public VertexRef(PolygonFeature feature, int polygonIndex, int ringIndex, int coordIndex, MStudioCoord coord) {
            this.feature = feature;
            this.polygonIndex = polygonIndex;
            this.ringIndex = ringIndex;
            this.coordIndex = coordIndex;
            this.coord = coord;
        }
    }

    /**
     * The active polygon layer if it is visible, otherwise null.
     */
    public PolygonLayer getEditableLayer() {
        PolygonLayer layer = getActiveLayer();
        return (layer != null && layer.visible) ? layer : null;
    }

    /**
     * Finds the vertex nearest to {@code worldCoord} in the editable layer
     * (exterior rings and holes).
     * @param worldTolerance snap radius in world units
     */
    public VertexRef findVertexAt(MStudioCoord worldCoord, double worldTolerance) {
        PolygonLayer layer = getEditableLayer();
        if (worldCoord == null || layer == null) return null;
        Envelope search = new Envelope(
                worldCoord.getX() - worldTolerance, worldCoord.getX() + worldTolerance,
                worldCoord.getY() - worldTolerance, worldCoord.getY() + worldTolerance);

        VertexRef best = null;
        double bestDist = Double.MAX_VALUE;

        // The index query returns candidates by bounding box. The exact distance test below
        // decides which one is the hit.
        List<PolygonFeature> candidates = layer.spatialIndex.query(search);
        for (PolygonFeature pf : candidates) {
            List<List<List<Coordinate>>> polygons = extractRings(pf.getGeometry());
            for (int pi = 0; pi < polygons.size(); pi++) {
                for (int ri = 0; ri < polygons.get(pi).size(); ri++) {
                    List<Coordinate> ring = polygons.get(pi).get(ri);
                    for (int ci = 0; ci < ring.size(); ci++) {
                        // Only vertices strictly closer than the tolerance count. If distances are
                        // equal, the vertex found first stays.
                        double d = Math.sqrt(Math.pow(ring.get(ci).x - worldCoord.getX(), 2)
                                + Math.pow(ring.get(ci).y - worldCoord.getY(), 2));
                        if (d < worldTolerance && d < bestDist) {
                            bestDist = d;
                            best = new VertexRef(pf, pi, ri, ci, new MStudioCoord(ring.get(ci).x, ring.get(ci).y));
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Finds the nearest EXISTING polygon vertex on any visible layer within
     * the snap tolerance, to which a vertex being moved snaps. The moving
     * vertex itself and its neighbours on its own ring are skipped so a
     * dragged point cannot snap onto them.
     */
    public MStudioCoord findSnapTarget(MStudioCoord coord, double worldTolerance, VertexRef moving) {
        if (coord == null) return null;
        Envelope search = new Envelope(
                coord.getX() - worldTolerance, coord.getX() + worldTolerance,
                coord.getY() - worldTolerance, coord.getY() + worldTolerance);

        MStudioCoord best = null;
        double bestDist = Double.MAX_VALUE;

        for (PolygonLayer layer : layers) {
            if (!layer.visible) continue;
            // Every visible layer can be a snap target, not just the layer being edited.
            for (PolygonFeature pf : (List<PolygonFeature>) layer.spatialIndex.query(search)) {
                List<List<List<Coordinate>>> polygons = extractRings(pf.getGeometry());
                for (int pi = 0; pi < polygons.size(); pi++) {
                    for (int ri = 0; ri < polygons.get(pi).size(); ri++) {
                        List<Coordinate> ring = polygons.get(pi).get(ri);
                        boolean sameRing = moving != null
                                && moving.feature == pf
                                && moving.polygonIndex == pi
                                && moving.ringIndex == ri;
                        for (int ci = 0; ci < ring.size(); ci++) {
                            // The ring wraps around, so for vertex 0 on a 5-vertex ring the
                            // skipped indices are 4, 0 and 1.
                            if (sameRing && isSelfOrNeighbour(ci, moving.coordIndex, ring.size())) continue;
                            double d = Math.sqrt(Math.pow(ring.get(ci).x - coord.getX(), 2)
                                    + Math.pow(ring.get(ci).y - coord.getY(), 2));
                            if (d < worldTolerance && d < bestDist) {
                                bestDist = d;
                                best = new MStudioCoord(ring.get(ci).x, ring.get(ci).y);
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    /** True when {@code index} is the given vertex itself or one of its ring
     *  neighbours (previous/next on the circular ring). */
    private static boolean isSelfOrNeighbour(int index, int self, int ringSize) {
        if (ringSize == 0) return false;
        int prev = (self - 1 + ringSize) % ringSize;
        int next = (self + 1) % ringSize;
        return index == self || index == prev || index == next;
    }

    /** Moves an existing vertex to a new position. */
    public void moveVertex(VertexRef ref, MStudioCoord newCoord) {
        if (ref == null || newCoord == null) return;
        List<List<List<Coordinate>>> polygons = extractRings(ref.feature.getGeometry());
        List<Coordinate> ring = ringAt(polygons, ref);
        // The ref may refer to a geometry that has changed since, so an index that is now out of
        // range does nothing.
        if (ring == null || ref.coordIndex >= ring.size()) return;
        ring.set(ref.coordIndex, new Coordinate(newCoord.getX(), newCoord.getY()));
        Geometry rebuilt = buildGeometry(polygons, ref.feature.getGeometry() instanceof MultiPolygon);
        if (rebuilt != null) setGeometry(ref.feature, rebuilt);
    }

    /** Removes a vertex (a ring needs at least 3 vertices to survive). */
    public boolean deleteVertex(VertexRef ref) {
        if (ref == null) return false;
        List<List<List<Coordinate>>> polygons = extractRings(ref.feature.getGeometry());
        List<Coordinate> ring = ringAt(polygons, ref);
        // Rings with 3 or fewer vertices refuse to delete, because a ring below 3 would be dropped
        // by buildGeometry.
        if (ring == null || ring.size() <= 3 || ref.coordIndex >= ring.size()) return false;
        ring.remove(ref.coordIndex);
        Geometry rebuilt = buildGeometry(polygons, ref.feature.getGeometry() instanceof MultiPolygon);
        if (rebuilt == null) return false;
        setGeometry(ref.feature, rebuilt);
        return true;
    }

    /**
     * Inserts a vertex into the ring segment closest to {@code worldCoord}.
     * @return the newly inserted vertex, if a segment was within tolerance.
     */
    public VertexRef insertVertexAt(MStudioCoord worldCoord, double worldTolerance) {
        PolygonLayer layer = getEditableLayer();
        if (worldCoord == null || layer == null) return null;
        Envelope search = new Envelope(
                worldCoord.getX() - worldTolerance, worldCoord.getX() + worldTolerance,
                worldCoord.getY() - worldTolerance, worldCoord.getY() + worldTolerance);

        PolygonFeature bestFeature = null;
        int bestPolygonIndex = -1;
        int bestRingIndex = -1;
        int bestSegment = -1;
        double bestDist = Double.MAX_VALUE;
        Coordinate bestPoint = null;

        List<PolygonFeature> candidates = layer.spatialIndex.query(search);
        for (PolygonFeature pf : candidates) {
            List<List<List<Coordinate>>> polygons = extractRings(pf.getGeometry());
            for (int pi = 0; pi < polygons.size(); pi++) {
                for (int ri = 0; ri < polygons.get(pi).size(); ri++) {
                    List<Coordinate> ring = polygons.get(pi).get(ri);
                    for (int ci = 0; ci < ring.size(); ci++) {
                        Coordinate a = ring.get(ci);
                        // Using the index modulo the ring size includes the closing segment from
                        // the last vertex back to the first.
                        Coordinate b = ring.get((ci + 1) % ring.size());
                        Coordinate projected = closestPointOnSegment(a, b, worldCoord.getX(), worldCoord.getY());
                        double d = projected.distance(new Coordinate(worldCoord.getX(), worldCoord.getY()));
                        if (d < worldTolerance && d < bestDist) {
                            bestDist = d;
                            bestFeature = pf;
                            bestPolygonIndex = pi;
                            bestRingIndex = ri;
                            bestSegment = ci;
                            bestPoint = projected;
                        }
                    }
                }
            }
        }

        if (bestFeature == null) return null;
        // The rings are extracted again because the lists from the search loop belonged to the
        // candidate loop and are not kept.
        List<List<List<Coordinate>>> polygons = extractRings(bestFeature.getGeometry());
        List<Coordinate> ring = polygons.get(bestPolygonIndex).get(bestRingIndex);
        ring.add(bestSegment + 1, bestPoint);
        Geometry rebuilt = buildGeometry(polygons, bestFeature.getGeometry() instanceof MultiPolygon);
        if (rebuilt == null) return null;
        setGeometry(bestFeature, rebuilt);
        return new VertexRef(bestFeature, bestPolygonIndex, bestRingIndex, bestSegment + 1,
                new MStudioCoord(bestPoint.x, bestPoint.y));
    }

    /**
     * Builds the geometry that would result from deleting {@code ref}'s vertex,
     * WITHOUT mutating the feature; callers can apply it via
     * {@link #setGeometry(PolygonFeature, Geometry)}.
     *
     * @return the vertex-less geometry, or null when the ref is stale or no
     *         polygon is left
     */
    public Geometry geometryWithoutVertex(VertexRef ref) {
        if (ref == null) return null;
        List<List<List<Coordinate>>> polygons = extractRings(ref.feature.getGeometry());
        List<Coordinate> ring = ringAt(polygons, ref);
        if (ring == null || ref.coordIndex >= ring.size()) return null;
        // Unlike deleteVertex there is no 3-vertex minimum here. A ring that falls below 3
        // vertices is dropped, and if that was the last polygon the result is null.
        ring.remove(ref.coordIndex);
        return buildGeometry(polygons, ref.feature.getGeometry() instanceof MultiPolygon);
    }

    private static List<Coordinate> ringAt(List<List<List<Coordinate>>> polygons, VertexRef ref) {
        if (ref.polygonIndex < 0 || ref.polygonIndex >= polygons.size()) return null;
        List<List<Coordinate>> rings = polygons.get(ref.polygonIndex);
        if (ref.ringIndex < 0 || ref.ringIndex >= rings.size()) return null;
        return rings.get(ref.ringIndex);
    }

    private static Coordinate closestPointOnSegment(Coordinate a, Coordinate b, double px, double py) {
        double ax = b.x - a.x, ay = b.y - a.y;
        double lengthSq = ax * ax + ay * ay;
        if (lengthSq == 0) return new Coordinate(a.x, a.y);
        // t is the projection parameter along a to b, clamped to [0,1] so the point stays on the
        // segment. For example, a=(0,0), b=(10,0), p=(15,3) gives t=1.5, clamped to 1, which
        // returns (10,0).
        double t = ((px - a.x) * ax + (py - a.y) * ay) / lengthSq;
        t = Math.max(0, Math.min(1, t));
        return new Coordinate(a.x + t * ax, a.y + t * ay);
    }

    /** Per polygon of the geometry: a list of rings (0 = exterior ring,
     *  >0 = interior rings/holes), each an open coordinate list (no repeated
     *  closing coordinate). A single Polygon is treated as a one-entry list. */
    private static List<List<List<Coordinate>>> extractRings(Geometry geometry) {
        List<List<List<Coordinate>>> out = new ArrayList<>();
        if (geometry == null) return out;
        for (int gi = 0; gi < geometry.getNumGeometries(); gi++) {
            Geometry g = geometry.getGeometryN(gi);
            if (g instanceof Polygon) {
                Polygon poly = (Polygon) g;
                List<List<Coordinate>> rings = new ArrayList<>();
                rings.add(openRing(poly.getExteriorRing().getCoordinates()));
                for (int i = 0; i < poly.getNumInteriorRing(); i++) {
                    rings.add(openRing(poly.getInteriorRingN(i).getCoordinates()));
                }
                out.add(rings);
            }
        }
        return out;
    }

    private static List<Coordinate> openRing(Coordinate[] coords) {
        List<Coordinate> ring = new ArrayList<>();
        // Drop the duplicated closing coordinate if present
        int n = coords.length;
        // The closing coordinate is dropped only when it equals the first one, so an open sequence
        // keeps all its points.
        if (n > 1 && coords[0].equals2D(coords[n - 1])) n--;
        // The coordinates are copied, so edits to these lists never change the source geometry.
        for (int i = 0; i < n; i++) ring.add(new Coordinate(coords[i].x, coords[i].y));
        return ring;
    }

    /** Reassembles polygonRings (per polygon, per ring -- see extractRings)
     *  into a polygonal geometry, preserving each polygon's holes. Shells and
     *  holes with fewer than 3 vertices are dropped. asMultiPolygon keeps the
     *  result a MultiPolygon even when only one polygon remains. */
    private Geometry buildGeometry(List<List<List<Coordinate>>> polygonRings, boolean asMultiPolygon) {
        List<Polygon> polygons = new ArrayList<>();
        for (List<List<Coordinate>> rings : polygonRings) {
            // A polygon whose shell has fewer than 3 vertices is dropped completely, together with
            // its holes.
            if (rings.isEmpty() || rings.get(0).size() < 3) continue;
            LinearRing shell = closedRing(rings.get(0));
            List<LinearRing> holes = new ArrayList<>();
            for (int i = 1; i < rings.size(); i++) {
                if (rings.get(i).size() >= 3) holes.add(closedRing(rings.get(i)));
            }
            polygons.add(geometryFactory.createPolygon(shell, holes.toArray(new LinearRing[0])));
        }
        if (polygons.isEmpty()) return null;
        // A single Polygon stays a Polygon unless the source was a MultiPolygon, so the geometry
        // type survives edits.
        if (!asMultiPolygon && polygons.size() <= 1) return polygons.get(0);
        return geometryFactory.createMultiPolygon(polygons.toArray(new Polygon[0]));
    }

    private LinearRing closedRing(List<Coordinate> ring) {
        Coordinate[] coords = new Coordinate[ring.size() + 1];
        for (int i = 0; i < ring.size(); i++) coords[i] = ring.get(i);
        coords[ring.size()] = ring.get(0); // close it
        return geometryFactory.createLinearRing(coords);
    }

    /**
     * Writes one layer out as a shapefile or geopackage, so an edited layer
     * can be saved and reloaded (attributes and feature ids included).
     */
    public void exportLayer(PolygonLayer layer, File file) throws Exception {
        if (layer == null || layer.features.isEmpty()) {
            throw new IllegalStateException("No polygons to export.");
        }
        boolean shapefile = file.getName().toLowerCase().endsWith(".shp");

        // Attribute columns: union over all features, narrowest type per
        // column that all its values parse as.
        List<String> attributeKeys = new ArrayList<>(new TreeSet<>(collectAttributeKeys(layer)));
        Map<String, Class<?>> attributeTypes = new HashMap<>();
        for (String key : attributeKeys) {
            attributeTypes.put(key, inferAttributeClass(layer, key));
        }

        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(sanitizeTypeName(layer.name));
        builder.setCRS(MStudioCoordinateUtils.getCRS(panel.getMatsimDataCrsName()));
        builder.add("the_geom", MultiPolygon.class);
        // The feature id is always written as the "id" column. An attribute named id or the_geom
        // in any case is skipped so the column is not duplicated. This matches the load path,
        // which adopts "id" values as ids.
        builder.add("id", String.class);
        for (String key : attributeKeys) {
            if ("id".equalsIgnoreCase(key) || "the_geom".equalsIgnoreCase(key)) continue;
            builder.add(key, attributeTypes.get(key));
        }
        SimpleFeatureType type = builder.buildFeatureType();

        // The old file is deleted first so the store creates a new file instead of adding to the
        // old one. For a shapefile, only the .shp file itself is deleted here.
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not overwrite existing file: " + file.getName());
        }

        DefaultFeatureCollection collection = new DefaultFeatureCollection();
        SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(type);
        int fid = 0;
        for (PolygonFeature polyFeature : layer.features) {
            Geometry geometry = polyFeature.getGeometry();
            // Features with a null geometry are left out. If every feature is left out, the export
            // fails below instead of writing an empty file.
            if (geometry == null) continue;
            // The column is declared as MultiPolygon, so a single Polygon is wrapped to fit the
            // schema.
            featureBuilder.set("the_geom", toMultiPolygon(geometry));
            featureBuilder.set("id", polyFeature.getId());
            for (String key : attributeKeys) {
                if ("id".equalsIgnoreCase(key) || "the_geom".equalsIgnoreCase(key)) continue;
                featureBuilder.set(key, convertValue(polyFeature.getAttributes().get(key),
                        attributeTypes.get(key)));
            }
            // Fids are numbered 1..n in list order under the type name. The loader's
            // localFeatureId strips the type-name prefix back off.
            collection.add(featureBuilder.buildFeature(type.getTypeName() + "." + (++fid)));
        }
        if (collection.isEmpty()) {
            throw new IllegalStateException("No polygons to export.");
        }

        if (shapefile) {
            writeShapefile(file, type, collection);
        } else {
            writeGeoPackage(file, type, collection);
        }
    }

    /** Writes a feature collection as a new shapefile with a spatial index. */
    public static void writeShapefile(File file, SimpleFeatureType type,
                                      DefaultFeatureCollection collection) throws Exception {
        ShapefileDataStoreFactory factory = new ShapefileDataStoreFactory();
        Map<String, Serializable> params = new HashMap<>();
        params.put("url", file.toURI().toURL());
        params.put("create spatial index", Boolean.TRUE);

        DataStore store = factory.createNewDataStore(params);
        if (store == null) {
            throw new IOException("Could not create a data store for " + file.getName());
        }
        try {
            store.createSchema(type);
            String[] typeNames = store.getTypeNames();
            if (typeNames.length == 0) {
                throw new IOException("Shapefile schema was not created.");
            }
            SimpleFeatureSource source = store.getFeatureSource(typeNames[0]);
            if (!(source instanceof SimpleFeatureStore)) {
                throw new IOException("Shapefile " + file.getName() + " is not writable.");
            }
            SimpleFeatureStore featureStore = (SimpleFeatureStore) source;
            try (Transaction transaction = new DefaultTransaction("create")) {
                featureStore.setTransaction(transaction);
                featureStore.addFeatures(collection);
                transaction.commit();
            }
        } finally {
            store.dispose();
        }
    }

    private void writeGeoPackage(File file, SimpleFeatureType type,
                                 DefaultFeatureCollection collection) throws Exception {
        try (MStudioGeoPackageWriter writer = new MStudioGeoPackageWriter(file)) {
            writer.addLayer(collection);
        }
    }

    /** All property keys used by the layer's features, first-seen order. */
    private static Set<String> collectAttributeKeys(PolygonLayer layer) {
        Set<String> keys = new LinkedHashSet<>();
        for (PolygonFeature f : layer.features) keys.addAll(f.getAttributes().keySet());
        return keys;
    }

    /** Narrowest type the column's values support: Integer, Double or String
     *  (empty / blank values are ignored, so they stay nullable writes). */
    private static Class<?> inferAttributeClass(PolygonLayer layer, String key) {
        boolean any = false, integer = true, decimal = true;
        for (PolygonFeature f : layer.features) {
            Object value = f.getAttributes().get(key);
            if (value == null) continue;
            String s = value.toString().trim();
            if (s.isEmpty()) continue;
            any = true;
            // A value like "3" parses as both an integer and a decimal. A value like "3.5" rules
            // out Integer only. Values too big for int make the column Double.
            try { Integer.parseInt(s); } catch (NumberFormatException e) { integer = false; }
            try { Double.parseDouble(s); } catch (NumberFormatException e) { decimal = false; }
            // Stops early once String is certain, because no later value can change the result.
            if (!integer && !decimal) break;
        }
        if (!any) return String.class;
        if (integer) return Integer.class;
        if (decimal) return Double.class;
        return String.class;
    }

    /** Converts a property value to the column's type; blanks and values that
     *  do not parse as the inferred number become null rather than failing
     *  the whole export. */
    private static Object convertValue(Object value, Class<?> targetClass) {
        if (value == null) return null;
        String s = value.toString().trim();
        if (s.isEmpty()) return null;
        try {
            if (targetClass == Integer.class) return Integer.valueOf(s);
            if (targetClass == Double.class) return Double.valueOf(s);
        } catch (NumberFormatException e) {
            // A value that fails to parse as the column's number type is written as null instead
            // of as text.
            return null;
        }
        return s;
    }

    private MultiPolygon toMultiPolygon(Geometry geometry) {
        if (geometry instanceof MultiPolygon) return (MultiPolygon) geometry;
        if (geometry instanceof Polygon) {
            return geometryFactory.createMultiPolygon(new Polygon[] { (Polygon) geometry });
        }
        return geometryFactory.createMultiPolygon(new Polygon[0]);
    }

    private static String sanitizeTypeName(String name) {
        if (name == null || name.trim().isEmpty()) return "polygons";
        // Drop a trailing ".shp"/".gpkg" extension instead of turning it
        // into underscores.
        String cleaned = name.trim().replaceAll("(?i)\\.(shp|gpkg)$", "").replaceAll("[^a-zA-Z0-9_]+", "_");
        cleaned = cleaned.replaceAll("^_+", "");
        return cleaned.isEmpty() ? "polygons" : cleaned;
    }

    public boolean hasData() {
        return !layers.isEmpty();
    }

    public boolean hasFeatures() {
        for (PolygonLayer l : layers) {
            if (!l.features.isEmpty()) return true;
        }
        return false;
    }

    public List<PolygonFeature> getFeatures() {
        List<PolygonFeature> all = new ArrayList<>();
        for (PolygonLayer l : layers) all.addAll(l.features);
        return all;
    }

    /**
     * Groups a flat selection by owning layer, preserving each layer's own
     * feature order and skipping selected features no loaded layer holds.
     * Shared features appear under every layer that holds them.
     */
    public Map<PolygonLayer, List<PolygonFeature>> groupSelectedByLayer(Collection<PolygonFeature> selected) {
        Map<PolygonLayer, List<PolygonFeature>> result = new LinkedHashMap<>();
        if (selected == null || selected.isEmpty()) return result;
        IdentityHashMap<PolygonFeature, Boolean> lookup = new IdentityHashMap<>();
        for (PolygonFeature f : selected) lookup.put(f, Boolean.TRUE);
        for (PolygonLayer layer : layers) {
            List<PolygonFeature> group = null;
            for (PolygonFeature f : layer.features) {
                if (lookup.containsKey(f)) {
                    if (group == null) group = new ArrayList<>();
                    group.add(f);
                }
            }
            if (group != null) result.put(layer, group);
        }
        return result;
    }

    // --- Visibility / styler ---

    public boolean isVisible() {
        return layers.stream().anyMatch(l -> l.visible);
    }

    public void setStyler(StylerPolygon styler) {
        // Only the top layer gets this styler. The other layers keep their own.
        if (!layers.isEmpty()) layers.get(0).styler = styler;
    }

    public StylerPolygon getStyler() {
        return layers.isEmpty() ? new StylerPolygon() : layers.get(0).styler;
    }

    // --- Settings persistence helpers ---
    public static class LayerSettings implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String originalName;
        public boolean visible;
        public float transparency;
    }

    public static class Settings implements Serializable {
        private static final long serialVersionUID = 1L;
        public List<LayerSettings> layerSettings = new ArrayList<>();
    }

    public Settings exportSettings() {
        Settings s = new Settings();
        for (PolygonLayer l : layers) {
            LayerSettings ls = new LayerSettings();
            ls.name = l.name;
            ls.originalName = l.originalName;
            ls.visible = l.visible;
            ls.transparency = l.transparency;
            s.layerSettings.add(ls);
        }
        return s;
    }

    public void saveSettingsToFile(File file) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(
                new GZIPOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(exportSettings());
        }
    }

    public static Settings loadSettingsFromFile(File file) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new GZIPInputStream(fis))) {
            return (Settings) ois.readObject();
        }
    }

    /** Applies saved layer settings. Matches layers by stored originalName, then
     *  by current name, then falls back to order; layers are reordered to the
     *  saved order, unmatched ones appended. */
    public void applySettings(Settings s) {
        if (s == null || s.layerSettings == null) return;
        List<PolygonLayer> reordered = new ArrayList<>();
        List<PolygonLayer> remaining = new ArrayList<>(layers);
        for (LayerSettings ls : s.layerSettings) {
            PolygonLayer target = null;
            if (ls.originalName != null) {
                for (PolygonLayer l : remaining) {
                    // The stored originalName is tried first. A renamed layer still matches what
                    // it was loaded as.
                    if (nameEquals(l.originalName, ls.originalName)) { target = l; break; }
                }
            }
            if (target == null) {
                for (PolygonLayer l : remaining) {
                    if (nameEquals(l.name, ls.name)) { target = l; break; }
                }
            }
            if (target == null && !remaining.isEmpty()) {
                // The fallback takes the first layer not yet matched, so each saved entry claims
                // at most one layer. The name is then overwritten with the saved one.
                target = remaining.get(0);
            }
            if (target != null) {
                target.name = ls.name;
                target.visible = ls.visible;
                target.transparency = ls.transparency;
                remaining.remove(target);
                reordered.add(target);
            }
        }
        // Layers that no saved entry matched keep their relative order, after the ones that were
        // matched.
        reordered.addAll(remaining);
        layers.clear();
        layers.addAll(reordered);
        syncLayerKeys();
    }

    // --- Per-layer styler persistence
    /** Each layer's styler with its name and original name. */
    public List<StylerSettings.NamedPolygonStyle> exportStylerSettings() {
        List<StylerSettings.NamedPolygonStyle> list = new ArrayList<>();
        for (PolygonLayer l : layers) {
            list.add(new StylerSettings.NamedPolygonStyle(l.name, l.originalName, l.styler));
        }
        return list;
    }

    /**
     * Match precedence: current name first, then original name, then index.
     * Each saved styler is used at most once; layers get copies.
     *
     * @param legacy single styler applied to all layers when no per-layer
     *               list exists
     */
    public void applyStylerSettings(List<StylerSettings.NamedPolygonStyle> saved, StylerPolygon legacy) {
        if (layers.isEmpty()) return;
        if (saved == null || saved.isEmpty()) {
            if (legacy != null) {
                for (PolygonLayer l : layers) l.styler = copyStyler(legacy);
            }
            return;
        }
        boolean[] savedUsed = new boolean[saved.size()];
        boolean[] layerUsed = new boolean[layers.size()];
        // Pass 1: current name.
        for (int li = 0; li < layers.size(); li++) {
            for (int si = 0; si < saved.size(); si++) {
                if (!savedUsed[si] && saved.get(si).styler != null
                        && nameEquals(layers.get(li).name, saved.get(si).name)) {
                    layers.get(li).styler = copyStyler(saved.get(si).styler);
                    savedUsed[si] = true;
                    layerUsed[li] = true;
                    break;
                }
            }
        }
        // Pass 2: original name.
        for (int li = 0; li < layers.size(); li++) {
            if (layerUsed[li]) continue;
            for (int si = 0; si < saved.size(); si++) {
                if (!savedUsed[si] && saved.get(si).styler != null
                        && nameEquals(layers.get(li).originalName, saved.get(si).originalName)) {
                    layers.get(li).styler = copyStyler(saved.get(si).styler);
                    savedUsed[si] = true;
                    layerUsed[li] = true;
                    break;
                }
            }
        }
        // Pass 3: index.
        for (int li = 0; li < layers.size(); li++) {
            // The index pass pairs layer li only with saved entry li, and only when neither was
            // used by a name match.
            if (layerUsed[li] || li >= saved.size() || savedUsed[li]) continue;
            if (saved.get(li).styler != null) {
                layers.get(li).styler = copyStyler(saved.get(li).styler);
                savedUsed[li] = true;
                layerUsed[li] = true;
            }
        }
    }

    /** All name matching is trimmed + case-insensitive; null never matches. */
    private static boolean nameEquals(String a, String b) {
        if (a == null || b == null) return false;
        return a.trim().equalsIgnoreCase(b.trim());
    }

    public static StylerPolygon copyStyler(StylerPolygon src) {
        StylerPolygon copy = new StylerPolygon();
        // The copy shares the rule list obtained from getRules unless setRules copies it.
        if (src != null) copy.setRules(src.getRules());
        return copy;
    }
}
