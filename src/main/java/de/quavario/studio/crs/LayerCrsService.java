package de.quavario.studio.crs;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.QuavaRioPanel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * The one place that decides, moves and converts coordinate reference systems.
 * <p>
 * Reprojected points are tagged with their original file coordinate (see {@link LayerCrs#originals}),
 * so that a later reference system change starts from the file coordinate again instead of from an
 * already transformed one.
 * <p>
 * The service holds no view state. The panel supplies that through {@link Host}.
 */
public final class LayerCrsService {

    /** How the current map CRS was determined — mirrors {@link LayerCrs.Source} for the map itself. */
    public enum MapOrigin {

        /** Nothing detected or set yet; the map follows the first loaded layer. */
        DEFAULT,
        /** Taken from a layer that is not a network. */
        LAYER,
        /** Taken from a network — everything else is drawn to fit it. */
        NETWORK,
        /** Set explicitly by the user; file detection no longer changes it. */
        USER
    }

    /** What the service needs from the panel. */
    public interface Host {

        /** All loaded CRS layers. */
        List<CrsLayer> crsLayers();

        /** The current map CRS. */
        String mapCrs();

        /** Switches the map CRS to {@code newCrs}. */
        void applyMapCrs(String newCrs) throws Exception;

        /** Whether {@code layer} carries the network. */
        boolean isNetwork(CrsLayer layer);

        /** The panel, for finding a layer's network relative. */
        QuavaRioPanel panel();
    }

    private final Host host;
    private MapOrigin origin = MapOrigin.DEFAULT;
    private CrsLayer mapNetwork;
    private Consumer<String> log = s -> {};
    private Consumer<String> warning = s -> {};

    public LayerCrsService(Host host) {
        this.host = host;
    }

    /** The console — where the result of an operation is reported. */
    public void setLog(Consumer<String> log) {
        this.log = log != null ? log : s -> {};
    }

    /** The notification for problems the user should be told about. */
    public void setWarning(Consumer<String> warning) {
        this.warning = warning != null ? warning : s -> {};
    }

    public MapOrigin mapOrigin() {
        return origin;
    }

    public CrsLayer mapNetwork() {
        return mapNetwork;
    }

    /** Back to the fresh state — called when all data is unloaded and the map resets to its default. */
    public void reset() {
        origin = MapOrigin.DEFAULT;
        mapNetwork = null;
    }

    /**
     * Sets the map to {@code crs} for the fresh state, then forgets the origin and the reference
     * network, so that the layers loading next decide the map anew. This does not go through
     * {@link #recompute}: no layer is re-expressed here.
     */
    public void resetMap(String crs) throws Exception {
        // The map is switched directly, so layers keep their coordinates and states; the caller is
        // expected to have unloaded them.
        host.applyMapCrs(CrsTransforms.normalize(crs));
        reset();
    }

    // --- settling ---------------------------------------------------------------------------

    /**
     * Settles every layer whose state is {@link LayerCrs#isPending()} and reprojects it for display.
     *
     * @return {@code true} if any layer was pending
     */
    public boolean settlePending() {
        boolean any = false;
        for (CrsLayer layer : host.crsLayers()) {
            LayerCrs state = layer.layerCrs();
            if (!state.isPending()) {
                continue;
            }
            any = true;
            if (state.isSettled()) {
                // The CRS is known already: only reproject and put the origins on record, so a later
                // reference system change remembers this layer.
                UnaryOperator<MStudioCoord> op = CrsTransforms.between(state.name(), host.mapCrs());
                if (op != null) {
                    // Existing origins are kept and extended, so points recorded earlier still
                    // resolve after this reprojection.
                    IdentityHashMap<MStudioCoord, MStudioCoord> originals =
                            state.originals() != null ? state.originals() : new IdentityHashMap<>();
                    layer.reprojectFresh(remembering(op, originals), host.panel());
                    state.originals(originals);
                }
                state.settled();
                continue;
            }
            // A pending layer that is not settled is placed from scratch, and this may move the
            // map, which re-expresses all layers settled so far.
            settleFresh(layer, state);
        }
        return any;
    }

    /**
     * Settles a layer whose origins are gone. May change the map CRS first — that is what
     * "this is a network" means — and must do so before the layer is reprojected, because the reprojection
     * targets the map CRS.
     */
    private void settleFresh(CrsLayer layer, LayerCrs state) {
        String declared = CrsTransforms.normalize(layer.declaredCrs());
        CrsLayer parent = layer.crsParent(host.panel());
        // The network relative only counts once it has settled itself; otherwise the layer is treated
        // as having none.
        if (parent == layer || parent != null && !parent.layerCrs().isSettled()) {
            parent = null;
        }
        boolean isNetwork = host.isNetwork(layer);

        if (declared != null && !CrsTransforms.isConvertible(declared)) {
            log.accept("\n" + layer.crsLabel() + " declares the CRS '" + declared
                    + "', which cannot be converted. Its coordinates are taken as they are.");
        }
        boolean usable = declared != null && CrsTransforms.isConvertible(declared);

        // A network takes over the map unless the user chose the map or another network already
        // set it; a plain layer only decides the map while nothing has been detected yet.
        if (isNetwork && (origin == MapOrigin.DEFAULT || origin == MapOrigin.LAYER)) {
            // A network is the dominant identity of the map and outranks any layer that came first.
            if (usable && !CrsTransforms.same(declared, host.mapCrs())) {
                moveMap(declared);
            }
            origin = MapOrigin.NETWORK;
            mapNetwork = layer;
        } else if (!isNetwork && usable && origin == MapOrigin.DEFAULT) {
            if (!CrsTransforms.same(declared, host.mapCrs())) {
                moveMap(declared);
            }
            origin = MapOrigin.LAYER;
        }

        String crs;
        LayerCrs.Source source;
        if (declared != null) {
            crs = declared;
            source = LayerCrs.Source.FILE;
        } else if (parent != null) {
            crs = parent.layerCrs().name();
            source = LayerCrs.Source.NETWORK;
        } else {
            crs = host.mapCrs();
            source = LayerCrs.Source.MAP;
        }

        state.set(crs, source);
        UnaryOperator<MStudioCoord> op = CrsTransforms.between(crs, host.mapCrs());
        // The re-transform starts cleanly from the file coordinates again; whatever origins were
        // recorded belonged to the old reference system.
        state.originals(null);
        if (op != null) {
            IdentityHashMap<MStudioCoord, MStudioCoord> originals = new IdentityHashMap<>();
            layer.reprojectFresh(remembering(op, originals), host.panel());
            state.originals(originals);
            log.accept("\n" + layer.crsLabel() + " is in " + crs + " and was reprojected to the map CRS "
                    + host.mapCrs() + " for display. Its file keeps " + crs + ".");
        } else {
            log.accept("\nCRS of " + layer.crsLabel() + ": " + crs + " (" + source.label() + ").");
        }
        layer.crsChanged(crs);
        state.settled();

        // Only a layer with both its own declaration and a settled network in a different CRS
        // triggers the warning; it is logged and also sent to the user notification.
        if (declared != null && parent != null && !CrsTransforms.same(declared, parent.layerCrs().name())) {
            String message = layer.crsLabel() + " is in " + declared + ", its network " + parent.crsLabel()
                    + " in " + parent.layerCrs().name() + ". Both are drawn in the right place, but references "
                    + "between them (stops on links, activities on links) may not match geometrically.";
            log.accept("\nWarning: " + message);
            warning.accept(message);
        }
    }

    /**
     * Changes the whole map CRS to follow a layer, reporting the outcome to the log instead of raising it.
     */
    private void moveMap(String newMap) {
        try {
            recompute(new IdentityHashMap<>(), newMap);
            log.accept("\nMap CRS set to " + newMap + ".");
        } catch (Exception e) {
            log.accept("\nWarning: could not switch the map to " + newMap + ": " + e.getMessage());
        }
    }

    // --- operations -------------------------------------------------------------------------

    /**
     * Re-expresses one layer in another CRS: its file coordinates are read as {@code crs} and
     * reprojected to the map CRS. If the layer is the map's network, the map CRS follows it.
     *
     * @throws IllegalArgumentException if {@code crs} is not an EPSG code
     * @throws Exception if the reprojection fails
     */
    public void setLayerCrs(CrsLayer layer, String crs) throws Exception {
        String normalized = requireConvertible(crs);
        LayerCrs state = layer.layerCrs();
        // Settling first may move the map when the layer is a network, and it sets mapNetwork,
        // which the check below reads.
        if (!state.isSettled()) {
            // Not settled yet: settle it first, otherwise recompute skips it.
            settleFresh(layer, state);
        }
        Map<CrsLayer, String[]> overrides = new IdentityHashMap<>();
        overrides.put(layer, new String[] {normalized, LayerCrs.Source.USER.name()});
        // The map follows the layer only if it is the map's network. A plain layer never changes the map.
        String newMap = host.mapCrs();
        // Identity comparison: only the exact layer recorded as the map's network drags the map
        // along.
        if (layer == mapNetwork) {
            newMap = normalized;
        }
        recompute(overrides, newMap);
        log.accept("\nCRS of " + layer.crsLabel() + " set to " + normalized
                + (layer == mapNetwork ? "; the map CRS follows it." : "."));
    }

    /**
     * Sets the map CRS chosen by the user; from then on file detection no longer changes it.
     *
     * @throws IllegalArgumentException if {@code crs} is not an EPSG code
     * @throws Exception if the reprojection fails
     */
    public void setMapCrs(String crs) throws Exception {
        String normalized = requireConvertible(crs);
        // Choosing the CRS the map already has still locks it against detection, without
        // recomputing.
        if (CrsTransforms.same(normalized, host.mapCrs())) {
            origin = MapOrigin.USER;
            return;
        }
        recompute(new IdentityHashMap<>(), normalized);
        origin = MapOrigin.USER;
        log.accept("\nMap CRS set to " + normalized + ".");
    }

    /** Normalizes {@code crs} and rejects it unless it is given and convertible. */
    private static String requireConvertible(String crs) {
        String normalized = CrsTransforms.normalize(crs);
        if (normalized == null) {
            throw new IllegalArgumentException("No CRS given.");
        }
        if (!CrsTransforms.isConvertible(normalized)) {
            throw new IllegalArgumentException("Unknown CRS '" + crs
                    + "'. Use an EPSG code such as 2056 or 25832.");
        }
        return normalized;
    }

    /**
     * Recomputes the coordinates of every settled layer for a new map CRS and new layer CRSs.
     * <p>
     * The layers are handled in the order {@link Host#crsLayers()} gives them; a layer anchored to its
     * network follows the network only if the network comes earlier.
     *
     * @param overrides layers whose target CRS is fixed by the caller (the layer just re-expressed),
     *                  pointing to the {@code [crs, source]} it got; every other layer keeps what it had
     * @param newMap the target map CRS
     */
    private void recompute(Map<CrsLayer, String[]> overrides, String newMap) throws Exception {
        String oldMap = host.mapCrs();
        List<CrsLayer> layers = host.crsLayers();

        // Resolve every target CRS first, so a layer follows wherever its network lands.
        Map<CrsLayer, String[]> next = new LinkedHashMap<>();
        for (CrsLayer layer : layers) {
            LayerCrs state = layer.layerCrs();
            // Pending layers are skipped entirely: they keep their state and are placed later by
            // settlePending against whatever the map became.
            if (!state.isSettled()) {
                continue;
            }
            String[] o = overrides.get(layer);
            if (o != null) {
                next.put(layer, o);
                continue;
            }
            switch (state.source()) {
                case FILE, USER, DRAWN ->  // An explicit statement of the reference system survives every map change.
                    next.put(layer, new String[] {state.name(), state.source().name()});
                case MAP ->  // Following the map is the whole point of MAP.
                    next.put(layer, new String[] {newMap, LayerCrs.Source.MAP.name()});
                case NETWORK -> {
                    CrsLayer parent = layer.crsParent(host.panel());
                    // This lookup only finds the network if it came earlier in the host's order; a
                    // network listed later leaves parentNext null and drops this layer to MAP.
                    String[] parentNext = parent != null ? next.get(parent) : null;
                    // A missing relative drops it to MAP: nothing anchors it to anything else any more.
                    next.put(layer, new String[] {
                            parentNext != null ? parentNext[0] : newMap,
                            parentNext != null ? LayerCrs.Source.NETWORK.name() : LayerCrs.Source.MAP.name()});
                }
                default -> {
                }
            }
        }

        // Switch the map before any layer is re-expressed.
        if (!CrsTransforms.same(oldMap, newMap)) {
            host.applyMapCrs(newMap);
        }
        // Re-express and re-label every layer.
        for (Map.Entry<CrsLayer, String[]> e : next.entrySet()) {
            CrsLayer layer = e.getKey();
            LayerCrs state = layer.layerCrs();
            String oldCrs = state.name();
            String newCrs = e.getValue()[0];
            LayerCrs.Source newSource = LayerCrs.Source.valueOf(e.getValue()[1]);
            boolean crsSame = CrsTransforms.same(oldCrs, newCrs);
            boolean mapSame = CrsTransforms.same(oldMap, newMap);

            // Coordinates move only if the layer CRS or the map CRS actually changed; otherwise
            // only the state is relabelled.
            if ((!crsSame || !mapSame) && layer.hasCoordinates()) {
                UnaryOperator<MStudioCoord> back = CrsTransforms.between(oldMap, oldCrs);
                UnaryOperator<MStudioCoord> forth = CrsTransforms.between(newCrs, newMap);
                UnaryOperator<MStudioCoord> op = CrsTransforms.chain(back, forth);
                // With no transform and no recorded origins there is nothing to move. With
                // recorded origins but a null op, the points still pass through the reproject so
                // the table is rebuilt for the new layer CRS.
                if (op != null || state.originals() != null) {
                    // Each displayed point with a recorded origin is reprojected from its file coordinate.
                    IdentityHashMap<MStudioCoord, MStudioCoord> known = state.originals();
                    IdentityHashMap<MStudioCoord, MStudioCoord> originals = new IdentityHashMap<>();
                    // A layer that ends up in the map CRS needs no recorded origins.
                    boolean inMapCrs = forth == null;
                    UnaryOperator<MStudioCoord> step = op != null ? op : c -> c;
                    layer.reproject(c -> {
                        MStudioCoord file = known != null ? known.get(c) : null;
                        // A point with a recorded origin is moved from that file coordinate by
                        // forth alone, so repeated reference system changes never compound
                        // rounding; any other point goes through the chained back-and-forth step,
                        // which is the identity when both transforms are null.
                        MStudioCoord moved = file != null ? (forth != null ? forth.apply(file) : file) : step.apply(c);
                        if (!inMapCrs) {
                            // The key is the new displayed point and the value its file
                            // coordinate: the recorded one if known, otherwise the old display
                            // point carried back into the old layer CRS (or kept as is when no
                            // back transform exists).
                            originals.put(moved, file != null ? file : (back != null ? back.apply(c) : c));
                        }
                        return moved;
                    });
                    state.originals(inMapCrs ? null : originals);
                }
            }

            state.set(newCrs, newSource);
            if (!crsSame) {
                layer.crsChanged(newCrs);
            }
        }
    }

    // --- crossing CRS borders ---------------------------------------------------------------

    /**
     * The way back out to a layer's own CRS, for export and for every dialog that serializes in file
     * coordinates.
     *
     * @return the operator, or {@code null} if the layer is not settled or already in the map CRS
     */
    public UnaryOperator<MStudioCoord> toFile(CrsLayer layer) {
        LayerCrs state = layer.layerCrs();
        if (!state.isSettled()) {
            return null;
        }
        UnaryOperator<MStudioCoord> back = CrsTransforms.between(host.mapCrs(), state.name());
        if (back == null) {
            return null;
        }
        IdentityHashMap<MStudioCoord, MStudioCoord> originals = state.originals();
        if (originals == null) {
            // No recorded origins: convert by the transform alone.
            return back;
        }
        // Lookups are by identity, so only the very point objects produced by the last
        // reprojection find their origin; an equal but new object is transformed back.
        return c -> {
            // A recorded origin is exact; only points without one are transformed back.
            MStudioCoord file = originals.get(c);
            return file != null ? file : back.apply(c);
        };
    }

    /** Wraps {@code op} so that every point it produces remembers the point it came from. */
    private static UnaryOperator<MStudioCoord> remembering(UnaryOperator<MStudioCoord> op,
            IdentityHashMap<MStudioCoord, MStudioCoord> originals) {
        return c -> {
            MStudioCoord moved = op.apply(c);
            // Unmoved or null results are not recorded, so a point the op leaves as is has no
            // entry and toFile converts it by the transform.
            if (moved != null && moved != c) {
                originals.put(moved, c);
            }
            return moved;
        };
    }

    /**
     * The operator for incoming coordinates: from their declared CRS into the map CRS.
     * <p>
     * Without a usable declaration, the CRS of the settled target layer applies, otherwise the map CRS.
     *
     * @param declaredByFile the CRS the incoming coordinates declare, or {@code null}
     * @param target the layer to borrow the reference system from, or {@code null}
     * @return the operator, or {@code null} if no transform applies
     */
    public UnaryOperator<MStudioCoord> incoming(String declaredByFile, CrsLayer target) {
        String from = CrsTransforms.normalize(declaredByFile);
        if (from == null || !CrsTransforms.isConvertible(from)) {
            // An undeclared or unconvertible CRS borrows the target layer's CRS only once that
            // layer is settled; otherwise the coordinates are taken to be in the map CRS, and the
            // result is null.
            from = (target != null && target.layerCrs().isSettled()) ? target.layerCrs().name() : host.mapCrs();
        }
        return CrsTransforms.between(from, host.mapCrs());
    }

    // --- atomicity --------------------------------------------------------------------------

    /**
     * The map CRS, its origin and network, and every layer's {@code [crs, source]}, for restoring later.
     */
    public static final class Snapshot {
        final String mapCrs;
        final MapOrigin origin;
        final CrsLayer mapNetwork;
        /**
         * Each value is {crs, source name}, the same shape recompute takes as overrides.
         */
        final java.util.Map<CrsLayer, String[]> layers;

        Snapshot(String mapCrs, MapOrigin origin, CrsLayer mapNetwork,
                java.util.Map<CrsLayer, String[]> layers) {
            this.mapCrs = mapCrs;
            this.origin = origin;
            this.mapNetwork = mapNetwork;
            this.layers = layers;
        }
    }

    public Snapshot snapshot() {
        java.util.Map<CrsLayer, String[]> layers = new IdentityHashMap<>();
        for (CrsLayer layer : host.crsLayers()) {
            LayerCrs s = layer.layerCrs();
            if (s.isSettled()) {
                layers.put(layer, new String[] {s.name(), s.source().name()});
            } else {
                // A pending layer has no CRS of its own yet; it is recorded as following the map.
                layers.put(layer, new String[] {host.mapCrs(), LayerCrs.Source.MAP.name()});
            }
        }
        return new Snapshot(host.mapCrs(), origin, mapNetwork, layers);
    }

    public void restore(Snapshot snapshot) throws Exception {
        // The snapshot map is copied because recompute only reads it; every settled layer in it is
        // treated as an override with its saved CRS and source.
        recompute(new IdentityHashMap<>(snapshot.layers), snapshot.mapCrs);
        // Origin and network are restored only after recompute succeeds, so a failed restore
        // leaves them as they were.
        origin = snapshot.origin;
        mapNetwork = snapshot.mapNetwork;
    }

    /** A short dump of the current reference systems — for errors and tests. */
    public List<String> describe() {
        List<String> out = new ArrayList<>();
        out.add("map: " + host.mapCrs() + " (" + origin + ")");
        for (CrsLayer layer : host.crsLayers()) {
            out.add(layer.crsLabel() + ": " + layer.layerCrs());
        }
        return out;
    }
}
