/*
 * Captures two network states as copies, A and B, and builds a third network whose links carry
 * per-link presence, geometry and attribute differences for styling and hover lookups. Capturing A
 * or B copies the chosen layer's network and turns the current timestep's dynamic link values into
 * static attributes. Each capture also cancels any running comparison and drops the previous
 * result. performComparison runs calculateDifferences on a SwingWorker against the A and B
 * references held at call time, then on the EDT stores the result and builds a quadtree of link
 * envelopes. An optional spatial mode re-keys both networks by rounded coordinates before
 * matching, so links pair by position rather than by id. Display options and labels can be
 * exported as a small serializable Settings object and written to or read from a gzip file,
 * without the networks.
 */
package de.quavario.studio.diffMapNetwork;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StylerNetworkComparison;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingWorker;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Holds two network snapshots (A and B) for visual comparison in the Difference-Map.
 * A network is "captured" as a deep copy of a layer's network; the comparison result is computed from
 * these snapshots. UI settings can be saved/loaded; the networks themselves are not persisted.
 */
public class NetworkComparisonManager {

    private Network networkA; // captured snapshot A
    /**
     * Status text shown for A: reset to "Empty" by clear, and overwritten by captures, setNetworkA
     * and applySettings.
     */
    private String labelA = "Empty";
    private String layerIdA;  // layer the captured snapshot belongs to (null when no layer)
    private String layerNameA;
    private Network networkB; // captured snapshot B
    private String labelB = "Empty";
    private String layerIdB;
    private String layerNameB;
    
    /**
     * Result of the last finished comparison. It is null until one completes and is set back to
     * null by captures, clear and failed runs, so hasData reports false in those states.
     */
    private Network comparisonNetwork;
    /**
     * Replaced with a fresh instance on every capture and on clear, so callers holding an old
     * reference should re-read it through getStyler after those calls.
     */
    private StylerNetworkComparison styler;
    /**
     * Quadtree of result-link bounding boxes mapped to link ids. It is rebuilt after each
     * successful comparison and nulled together with comparisonNetwork.
     */
    private Quadtree spatialIndex;
    
    // State for UI persistence
    private boolean visible = true;
    private float widthScale = 1.0f;
    private double linkOffset = 0.0;

    /**
     * When true, calculateDifferences matches links by rounded endpoint coordinates instead of by
     * link id. The flag is read by calculateDifferences on the worker thread, not taken by
     * performComparison.
     */
    private boolean spatialComparison = false;
    public void setSpatialComparison(boolean spatial) { this.spatialComparison = spatial; }
    public boolean isSpatialComparison() { return spatialComparison; }

    public void setSharedAttributesOnly(boolean sharedOnly) {
        this.sharedAttributesOnly = sharedOnly;
    }

    public boolean isSharedAttributesOnly() {
        return sharedAttributesOnly;
    }

    /**
     * When true, only attribute keys found on links of both A and B are compared; otherwise the
     * union of both key sets is used.
     */
    private boolean sharedAttributesOnly = false;

    // background worker of the comparison in progress; a fresh capture of A/B cancels it
    private SwingWorker<Network, Integer> runningComparison;

    public NetworkComparisonManager() {
        this.styler = new StylerNetworkComparison();
    }

    /** Width scale factor for drawing the comparison links. */
    public void setWidthScale(float s) { this.widthScale = s; }
    public float getWidthScale() { return widthScale; }

    /** Sideways offset of the comparison links. */
    public void setLinkOffset(double meters) { this.linkOffset = meters; }
    public double getLinkOffset() { return linkOffset; }

    /**
     * Capture the panel's currently active network layer as snapshot A.
     * The snapshot carries the values of the current timestep as static link attributes.
     * Re-clicking always takes the CURRENTLY active layer.
     */
    public void captureStateAsA(QuavaRioPanel panel) {
        // Delegates with the edit layer, so a repeated call follows whichever layer is active at
        // that moment.
        captureStateAsA(panel, panel.getEditNetworkLayer());
    }

    /**
     * Capture snapshot A from an EXPLICIT layer; with a null layer the panel's network is captured.
     */
    public void captureStateAsA(QuavaRioPanel panel, NetworkLayer layer) {
        // Cancel and discard first, so no result computed from the old A survives alongside the
        // new snapshot.
        invalidateComparisonResult();
        // Null when neither the layer nor the panel has a network; isAReady then reports false.
        this.networkA = createSnapshot(panel, layer);
        // With no explicit layer, the recorded id and name are taken from the panel's edit layer.
        NetworkLayer captured = (layer != null) ? layer : panel.getEditNetworkLayer();
        this.layerIdA = (captured != null) ? captured.getLayerId() : null;
        this.layerNameA = labelFor(captured);
        // Label example: a layer displayed as "Base" with 1200 links gives "Captured: Base — 1200
        // links"; a null snapshot reports 0 links.
        this.labelA = "Captured: " + labelFor(layer) + " — "
                + (networkA != null ? networkA.getLinks().size() : 0) + " links";
        if (networkA != null) attributeKeysOf(networkA); // warm the cache for the overlap readout
    }

    /**
     * Falls back to "Network" when no layer is given, which is the case where the panel's own
     * network is copied.
     */
    private static String labelFor(NetworkLayer layer) {
        return (layer != null) ? layer.getDisplayName() : "Network";
    }

    /** capture snapshot B from the panel's currently active network layer. */
    public void captureStateAsB(QuavaRioPanel panel) {
        captureStateAsB(panel, panel.getEditNetworkLayer());
    }

    /** Capture snapshot B from an EXPLICIT layer (see {@link #captureStateAsA(QuavaRioPanel, NetworkLayer)}). */
    public void captureStateAsB(QuavaRioPanel panel, NetworkLayer layer) {
        // Same sequence as for A: invalidate first, then snapshot, then record the layer identity
        // and label.
        invalidateComparisonResult();
        this.networkB = createSnapshot(panel, layer);
        NetworkLayer captured = (layer != null) ? layer : panel.getEditNetworkLayer();
        this.layerIdB = (captured != null) ? captured.getLayerId() : null;
        this.layerNameB = labelFor(captured);
        this.labelB = "Captured: " + labelFor(layer) + " — "
                + (networkB != null ? networkB.getLinks().size() : 0) + " links";
        if (networkB != null) attributeKeysOf(networkB); // warm the cache for the overlap readout
    }
    
    /**
     * Resets both captures, the result, the index and the display options to their defaults, and
     * cancels a running comparison. spatialComparison and sharedAttributesOnly keep their current
     * values.
     */
    public void clear() {
        cancelComparison();
        this.networkA = null;
        this.networkB = null;
        this.labelA = "Empty";
        this.labelB = "Empty";
        this.layerIdA = null;
        this.layerIdB = null;
        this.layerNameA = null;
        this.layerNameB = null;
        this.comparisonNetwork = null;
        this.spatialIndex = null;
        this.visible = true;
        this.widthScale = 1.0f;
        this.linkOffset = 0.0;
        this.styler = new StylerNetworkComparison();
    }

    /** Capturing invalidates any previously computed comparison. */
    private void invalidateComparisonResult() {
        // Cancelling comes first so a worker finishing later cannot write its result after the
        // fields below were cleared; done() also ignores any worker that is no longer
        // runningComparison.
        cancelComparison();
        this.comparisonNetwork = null;
        this.spatialIndex = null;
        this.styler = new StylerNetworkComparison(); // fresh styler for the coming result
    }

    public boolean isAReady() {
        return networkA != null;
    }

    public boolean isBReady() {
        return networkB != null;
    }

    public String getLabelA() {
        return labelA;
    }

    public String getLabelB() {
        return labelB;
    }
    
    /**
     * False both before any comparison and when the result has no links, since an empty result
     * holds nothing to draw.
     */
    public boolean hasData() {
        return comparisonNetwork != null && !comparisonNetwork.getLinks().isEmpty();
    }

    /** Layer id/name of the captured A (null when no layer was captured). */
    public String getLayerIdOfA() { return layerIdA; }
    public String getLayerIdOfB() { return layerIdB; }
    public String getLayerNameOfA() { return layerNameA; }
    public String getLayerNameOfB() { return layerNameB; }

    public Network getComparisonNetwork() {
        return comparisonNetwork;
    }
    
    public StylerNetworkComparison getStyler() {
        return styler;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public Quadtree getSpatialIndex() {
        return spatialIndex;
    }

    /** True while a comparison calculation is running in the background. */
    public boolean isComparing() {
        // isDone is also true for a cancelled worker, and cancelComparison clears the field as
        // well.
        return runningComparison != null && !runningComparison.isDone();
    }

    /** Cancel a running comparison. */
    public void cancelComparison() {
        // cancel(true) interrupts the worker thread and makes isCancelled true at once, so
        // calculateDifferences throws at its next per-link check. Clearing the field makes the old
        // worker's done() skip its result.
        if (runningComparison != null) {
            runningComparison.cancel(true);
            runningComparison = null;
        }
    }

    /**
     * Attribute-key overlap between the two captured networks: keys present in both, only in A and only in B.
     */
    public static final class AttributeOverlap {
        public final Set<String> shared;
        public final Set<String> onlyA;
        public final Set<String> onlyB;

        /**
         * Each set is a new TreeSet, so callers get sorted keys and the inputs are not changed.
         * Example: A={lanes,speed,volume} and B={speed,flow} give shared={speed},
         * onlyA={lanes,volume} and onlyB={flow}.
         */
        AttributeOverlap(Set<String> keysA, Set<String> keysB) {
            this.shared = new TreeSet<>(keysA);
            this.shared.retainAll(keysB);
            this.onlyA = new TreeSet<>(keysA);
            this.onlyA.removeAll(keysB);
            this.onlyB = new TreeSet<>(keysB);
            this.onlyB.removeAll(keysA);
        }

        /** True when more attribute keys are exclusive to one network than are shared by both. */
        public boolean isMostlyDisjoint() {
            // With the example above, exclusive is 3 and shared is 1, so the keys count as mostly
            // disjoint; two empty key sets give 0 > 0, which is false.
            int exclusive = onlyA.size() + onlyB.size();
            return exclusive > shared.size();
        }
    }

    /** Overlap of the attribute keys of both captures, or null while either is not captured. */
    public AttributeOverlap attributeOverlap() {
        // Keys come from the cache filled at capture time, so the UI can call this repeatedly at
        // little cost.
        if (networkA == null || networkB == null) return null;
        return new AttributeOverlap(attributeKeysOf(networkA), attributeKeysOf(networkB));
    }

    /** Per-network attribute-key cache (identity-keyed — captures are snapshots). */
    private final Map<Network, Set<String>> attributeKeyCache =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Keys are computed once per network object. Identity keys mean lookup goes by object, not by
     * any equals of Network.
     */
    private Set<String> attributeKeysOf(Network net) {
        Set<String> keys = attributeKeyCache.get(net);
        // Collection runs outside the lock, so two threads may compute the same set; the later put
        // simply replaces the earlier one.
        if (keys == null) {
            keys = new HashSet<>();
            collectKeys(net, keys);
            // Pruning and inserting share one lock, because iterating the key set of a
            // synchronized map must be guarded by the map itself.
            synchronized (attributeKeyCache) {
                // drop entries whose network has been replaced — bounds the cache
                attributeKeyCache.keySet().removeIf(n -> n != networkA && n != networkB);
                // The entry is added after pruning, so it stays even when net is not currently A
                // or B.
                attributeKeyCache.put(net, keys);
            }
        }
        return keys;
    }

    // Deep copy of a network snapshot
    private Network createSnapshot(QuavaRioPanel panel, NetworkLayer layer) {
        // An explicit layer wins; without one the panel's network is copied. Returns null when
        // there is nothing to copy.
        Network currentNet = (layer != null) ? layer.getNetwork() : panel.getNetwork();
        if (currentNet == null) return null;
        
        Network snapshot = MStudioNetworkUtils.createNetwork();
        // The run, if any, supplies dynamic link values; with no run only static data is copied.
        EventsProcessing run = (layer != null) ? panel.runFor(layer) : panel.runFor(currentNet);
        
        // 1. Nodes
        for (Node n : currentNet.getNodes().values()) {
            // Nodes are rebuilt with the same id and coordinate, so the snapshot holds its own
            // node objects rather than the live network's.
            snapshot.addNode(new Node(n.getId(), n.getCoord()));
        }
        
        // 2. Links
        Set<String> dynamicKeys = new HashSet<>();
        if (run != null) {
            dynamicKeys.addAll(run.getKnownDynamicLinkAttributesFromEvents());
        }
        
        double currentTime = panel.getCurrentTime();

        for (Link l : currentNet.getLinks().values()) {
            // Endpoints missing from the network's node map are added here, so every snapshot link
            // has both nodes.
            Node f = snapshot.getNodes().get(l.getFromNode().getId());
            if (f == null) {
                f = new Node(l.getFromNode().getId(), l.getFromNode().getCoord());
                snapshot.addNode(f);
            }
            Node t = snapshot.getNodes().get(l.getToNode().getId());
            if (t == null) {
                t = new Node(l.getToNode().getId(), l.getToNode().getCoord());
                snapshot.addNode(t);
            }
            
            // Core link fields are copied explicitly. Allowed modes go into a new set, so later
            // edits to the live link's set do not show up in the snapshot.
            Link snapLink = new Link(l.getId(), f, t);
            snapLink.setLengthMeters(l.getLengthMeters());
            snapLink.setFreespeed(l.getFreespeed());
            snapLink.setFlowCapacity(l.getFlowCapacity());
            snapLink.setNumberOfLanes(l.getNumberOfLanes());
            snapLink.setAllowedModes(new HashSet<>(l.getAllowedModes()));
            
            // Copy static attributes
            for (Map.Entry<String, Object> entry : l.getAttributes().getAsMap().entrySet()) {
                // Values are put as they are. A dynamic key with the same name is overwritten
                // below whenever its per-time value is non-null.
                snapLink.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            
            // Add dynamic attributes at current simulation time as static values for this snapshot
            for (String key : dynamicKeys) {
                // The value at the panel's current time becomes an ordinary attribute, fixing what
                // was shown at capture time.
                Object val = (run != null) ? run.getLinkVolumePerBinTypeAndTime(l.getId(), key, currentTime) : null;
                if (val != null) {
                    snapLink.getAttributes().putAttribute(key, val);
                }
                
                // Also store the full time series
                Object timeSeries = (run != null) ? run.getLinkVolumeTimeSeries(l.getId(), key) : null;
                if (timeSeries != null) {
                    // The "timeseries_" prefix marks these keys for calculateDifferences, which
                    // copies them to ts_A_/ts_B_ attributes instead of diffing them.
                    snapLink.getAttributes().putAttribute("timeseries_" + key, timeSeries);
                }
            }
            
            snapshot.addLink(snapLink);
        }
        
        return snapshot;
    }

    /**
     * Without a failure handler, done() prints failures to the error stream.
     */
    public void performComparison(Runnable onComplete, Consumer<Integer> progressCallback) {
        performComparison(onComplete, progressCallback, null);
    }

    /**
     * Build the comparison network off the EDT.
     * Results of a superseded run are discarded; exceptions are routed to onFailure so the UI
     * never reports a phantom-empty layer.
     */
    public void performComparison(Runnable onComplete, Consumer<Integer> progressCallback,
                                   Consumer<Throwable> onFailure) {
        cancelComparison(); // supersede any in-flight run
        final Network netA = this.networkA; // snapshot references for this run
        final Network netB = this.networkB;

        // The worker returns the result network; Integer chunks carry percent progress published
        // from the background thread.
        SwingWorker<Network, Integer> worker = new SwingWorker<Network, Integer>() {
            @Override
            protected Network doInBackground() {
                // isCancelled is passed as the stop check, so a cancel makes calculateDifferences
                // throw instead of returning a partial network.
                return calculateDifferences(netA, netB, p -> publish(p), this::isCancelled);
            }

            @Override
            protected void process(List<Integer> chunks) {
                // process runs on the EDT and can still receive buffered chunks after
                // cancellation; those chunks are dropped.
                if (isCancelled()) return;
                if (progressCallback != null && !chunks.isEmpty()) {
                    // Only show the latest progress value
                    progressCallback.accept(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                if (isCancelled() || runningComparison != this) return; // superseded by a newer run
                // Cleared before reading the result, so isComparing is already false when
                // onComplete runs.
                runningComparison = null;
                try {
                    // get() does not wait here, since done() runs only after doInBackground has
                    // finished.
                    NetworkComparisonManager.this.comparisonNetwork = get();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException ex) {
                    // The cause is the exception thrown in doInBackground; the wrapper itself is
                    // used when no cause is present.
                    Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
                    // A CancellationException from the stop check is a quiet exit, not a failure.
                    if (cause instanceof CancellationException) return;
                    NetworkComparisonManager.this.comparisonNetwork = null; // never report phantom data
                    NetworkComparisonManager.this.spatialIndex = null;
                    if (onFailure != null) onFailure.accept(cause);
                    else cause.printStackTrace();
                    return;
                }
                
                // Build spatial index for hover detection
                NetworkComparisonManager.this.buildSpatialIndex();
                
                // Sending 100 here also covers an empty comparison, where the link loop reports
                // nothing.
                if (progressCallback != null) progressCallback.accept(100);
                if (onComplete != null) onComplete.run();
            }
        };
        // Set before execute so this worker's done() finds itself as the current run.
        runningComparison = worker;
        worker.execute();
    }

    /**
     * Pure calculation on the given snapshots; polls {@code stopRequested} every link.
     *
     * Throws {@link CancellationException} when stopped — produces no half-built network.
     */
    Network calculateDifferences(Network netA, Network netB, Consumer<Integer> progressReporter,
                                 BooleanSupplier stopRequested) {
        // Spatial mode replaces both inputs with coordinate-keyed copies; the stop check is also
        // honoured during that conversion.
        if (spatialComparison) {
            netA = transformToSpatialNetwork(netA, stopRequested);
            netB = transformToSpatialNetwork(netB, stopRequested);
        }
        
        Network res = MStudioNetworkUtils.createNetwork();
        
        // Result nodes are the union of both node-id sets. A node's coordinate comes from A when
        // the node exists in both.
        Set<Id<Node>> allNodeIds = new HashSet<>(netA.getNodes().keySet());
        allNodeIds.addAll(netB.getNodes().keySet());
        for (Id<Node> nid : allNodeIds) {
            Node nA = netA.getNodes().get(nid);
            Node nB = netB.getNodes().get(nid);
            Node ref = (nA != null) ? nA : nB;
            // ref is non-null because every id in the union comes from at least one of the two
            // maps.
            res.addNode(new Node(nid, ref.getCoord()));
        }

        // The link-id union defines every result link; each one gets presence Both, A_only or
        // B_only.
        Set<Id<Link>> allLinkIds = new HashSet<>(netA.getLinks().keySet());
        allLinkIds.addAll(netB.getLinks().keySet());

        // Harvest all attribute keys first — include static AND dynamic
        Set<String> allAttributeKeys = new HashSet<>();
        collectKeys(netA, allAttributeKeys);
        // Example: A keys {speed, volume} and B keys {volume, flow} give {volume} in shared-only
        // mode and {speed, volume, flow} otherwise.
        if (sharedAttributesOnly) {
            Set<String> keysB = new HashSet<>();
            collectKeys(netB, keysB);
            allAttributeKeys.retainAll(keysB);
        } else {
            collectKeys(netB, allAttributeKeys);
        }

        int totalLinks = allLinkIds.size();
        int processedCount = 0;
        int lastReportedPercent = 0;

        for (Id<Link> lid : allLinkIds) {
            if (stopRequested != null && stopRequested.getAsBoolean()) 
                throw new CancellationException("network comparison cancelled");
            processedCount++;
            
            if (progressReporter != null) {
                // The percent is truncated and reported only when it grows. With 250 links, link 3
                // gives 1, link 4 also gives 1 and is skipped, link 5 gives 2, and link 250 gives
                // 100.
                int percent = (int)((processedCount / (double)totalLinks) * 100);
                if (percent > lastReportedPercent) {
                    progressReporter.accept(percent);
                    lastReportedPercent = percent;
                }
            }

            Link lA = netA.getLinks().get(lid);
            Link lB = netB.getLinks().get(lid);
            
            String presence;
            boolean geoDiff = false;
            boolean hasDiffAttributes = false;
            Link lRes;

            if (lA != null && lB != null) {
                presence = "Both";
                // A's link supplies the result geometry and base fields for shared links.
                lRes = createResultLink(lid, lA, res);
                
                double distFrom = MStudioNetworkUtils.getEuclideanDistance(lA.getFromNode().getCoord(), lB.getFromNode().getCoord());
                double distTo = MStudioNetworkUtils.getEuclideanDistance(lA.getToNode().getCoord(), lB.getToNode().getCoord());
                // A move of more than 0.1 coordinate units at either endpoint flags a geometry
                // change; smaller shifts are ignored.
                if (distFrom > 0.1 || distTo > 0.1) geoDiff = true;

                // Differences are B minus A, so a positive value means B is larger. Freespeed 13.9
                // in A and 16.7 in B gives about 2.8.
                double dFreespeed = lB.getFreespeed() - lA.getFreespeed();
                double dCapacity = lB.getFlowCapacity() - lA.getFlowCapacity();
                double dLanes = lB.getNumberOfLanes() - lA.getNumberOfLanes();
                double dLength = lB.getLengthMeters() - lA.getLengthMeters();
                boolean modesDiff = !lA.getAllowedModes().equals(lB.getAllowedModes());

                lRes.getAttributes().putAttribute("diff_freespeed", dFreespeed);
                lRes.getAttributes().putAttribute("diff_capacity", dCapacity);
                lRes.getAttributes().putAttribute("diff_lanes", dLanes);
                lRes.getAttributes().putAttribute("diff_length", dLength);
                
                // The 1e-9 tolerance ignores floating-point residue. A change in allowed modes
                // alone also marks the link.
                if (Math.abs(dFreespeed) > 1.e-9 || Math.abs(dCapacity) > 1.e-9 || Math.abs(dLanes) > 1.e-9 || Math.abs(dLength) > 1.e-9 || modesDiff) {
                    hasDiffAttributes = true;
                }
            } else if (lA != null) {
                // Single-sided links keep diff_geometry false and get no core diff_ values, only
                // the val_ fields of the side they exist on.
                presence = "A_only"; lRes = createResultLink(lid, lA, res);
            } else {
                presence = "B_only"; lRes = createResultLink(lid, lB, res);
            }

            lRes.getAttributes().putAttribute("compare_presence", presence);
            lRes.getAttributes().putAttribute("diff_geometry", geoDiff);
            
            if (lA != null) {
                lRes.getAttributes().putAttribute("val_A_length", lA.getLengthMeters());
                lRes.getAttributes().putAttribute("val_A_freespeed", lA.getFreespeed());
                lRes.getAttributes().putAttribute("val_A_capacity", lA.getFlowCapacity());
                lRes.getAttributes().putAttribute("val_A_lanes", lA.getNumberOfLanes());
            }
            if (lB != null) {
                lRes.getAttributes().putAttribute("val_B_length", lB.getLengthMeters());
                lRes.getAttributes().putAttribute("val_B_freespeed", lB.getFreespeed());
                lRes.getAttributes().putAttribute("val_B_capacity", lB.getFlowCapacity());
                lRes.getAttributes().putAttribute("val_B_lanes", lB.getNumberOfLanes());
            }

            for (String key : allAttributeKeys) {
                Object attrA = (lA != null) ? lA.getAttributes().getAttribute(key) : null;
                Object attrB = (lB != null) ? lB.getAttributes().getAttribute(key) : null;

                // Raw values are kept per side under val_A_/val_B_, except time series, which go
                // to ts_ keys below.
                if (attrA != null && !key.startsWith("timeseries_")) lRes.getAttributes().putAttribute("val_A_" + key, attrA);
                if (attrB != null && !key.startsWith("timeseries_")) lRes.getAttributes().putAttribute("val_B_" + key, attrB);
                
                if (key.startsWith("timeseries_")) {
                    String baseKey = key.substring("timeseries_".length());
                    // Store time series individually for styling and frontend
                    if (attrA != null) lRes.getAttributes().putAttribute("ts_A_" + baseKey, attrA);
                    if (attrB != null) lRes.getAttributes().putAttribute("ts_B_" + baseKey, attrB);
                    
                    // No diff_timeseries_ key; a placeholder 0 is stored under the base key instead,
                    // unless the base key has its own diff.
                    if (!allAttributeKeys.contains(baseKey)) lRes.getAttributes().putAttribute("diff_" + baseKey, 0.0);
                    // continue skips the numeric and text diffing, so a time series never sets
                    // has_diff_attributes.
                    continue;
                }

                boolean isDiff = false;
                // Numbers, and strings that parse as numbers, are compared numerically; anything
                // else falls to the text comparison below.
                Double valA = asDouble(attrA);
                Double valB = asDouble(attrB);

                // A missing side counts as 0: A absent and B = 7 gives diff 7. A change above
                // 0.0001 marks the key as different.
                if (valA != null || valB != null) {
                    double numA = (valA != null) ? valA : 0.0;
                    double numB = (valB != null) ? valB : 0.0;
                    double diff = numB - numA;
                    lRes.getAttributes().putAttribute("diff_" + key, diff);
                    if (Math.abs(diff) > 0.0001) isDiff = true;

                    if (key.equals("volume_total") || key.equals("passengers_total")) {
                        double relDiff = 0.0;
                        // Relative change against A: A 200 and B 250 give 0.25. With A near zero,
                        // the sign of B picks plus or minus infinity, and both near zero leave 0.
                        if (Math.abs(numA) > 1.e-9) relDiff = (numB - numA) / numA;
                        else if (Math.abs(numB) > 1.e-9) relDiff = (numB > 0) ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
                        lRes.getAttributes().putAttribute("rel_diff_" + key, relDiff);
                    }
                } else {
                    // Values that are not numeric are described in words; "Changed" is decided by
                    // equals on the two attribute values.
                    if (attrA == null && attrB == null) {
                        lRes.getAttributes().putAttribute("diff_" + key, "Equal");
                    } else if (attrA == null) {
                        lRes.getAttributes().putAttribute("diff_" + key, "New in B"); isDiff = true;
                    } else if (attrB == null) {
                        lRes.getAttributes().putAttribute("diff_" + key, "Removed in B"); isDiff = true;
                    } else if (!attrA.equals(attrB)) {
                        lRes.getAttributes().putAttribute("diff_" + key, "Changed"); isDiff = true;
                    } else {
                        lRes.getAttributes().putAttribute("diff_" + key, "Equal");
                    }
                }
                
                // Only links present in both can count as changed. In spatial mode orig_id is
                // skipped, because it carries the source link id, which can differ for links
                // paired by position.
                if ("Both".equals(presence) && isDiff && !(spatialComparison && "orig_id".equals(key))) {
                    hasDiffAttributes = true;
                }
            }
            // Single-sided links are stored as false, since compare_presence already marks them.
            lRes.getAttributes().putAttribute("has_diff_attributes", "Both".equals(presence) ? hasDiffAttributes : false);
            res.addLink(lRes);
        }
        return res;
    }

    /**
     * Shares the stop rule of the link loop in calculateDifferences, so a cancel during the
     * spatial conversion ends the run the same way.
     */
    private static void throwIfStopped(BooleanSupplier stopRequested) {
        if (stopRequested != null && stopRequested.getAsBoolean()) {
            throw new CancellationException("network comparison cancelled");
        }
    }

    private static void collectKeys(Network net, Set<String> keys) {
        // Null or link-less networks add nothing. Keys from every link are merged, so a key found
        // on a single link still counts.
        if (net == null || net.getLinks().isEmpty()) return;
        for (Link l : net.getLinks().values()) {
            keys.addAll(l.getAttributes().getAsMap().keySet());
        }
    }
    
    /**
     * Example: Integer 5 gives 5.0, "12.5" gives 12.5, and "high" or Boolean true give null.
     */
    private Double asDouble(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(o.toString()); } catch (Exception e) { return null; }
    }
    
    /**
     * Endpoints are looked up by id in the target, so its nodes must be added before any link,
     * which calculateDifferences does first. Attributes are not copied; the caller adds the val_
     * and diff_ entries.
     */
    private Link createResultLink(Id<Link> id, Link src, Network targetNet) {
        Node f = targetNet.getNodes().get(src.getFromNode().getId());
        Node t = targetNet.getNodes().get(src.getToNode().getId());
        Link l = new Link(id, f, t);
        l.setLengthMeters(src.getLengthMeters());
        l.setFreespeed(src.getFreespeed());
        l.setFlowCapacity(src.getFlowCapacity());
        l.setNumberOfLanes(src.getNumberOfLanes());
        l.setAllowedModes(new HashSet<>(src.getAllowedModes()));
        return l;
    }
    
    private void buildSpatialIndex() {
        // A new tree is set even when there is no result, so getSpatialIndex is non-null after
        // every successful run.
        this.spatialIndex = new Quadtree();
        if (comparisonNetwork != null) {
            for (Link link : comparisonNetwork.getLinks().values()) {
                MStudioCoord from = link.getFromNode().getCoord();
                MStudioCoord to = link.getToNode().getCoord();
                // JTS Envelope takes x1, x2, y1, y2 and orders them itself, so a link pointing in
                // any direction gets a valid bounding box.
                Envelope env = new Envelope(from.getX(), to.getX(), from.getY(), to.getY());
                // Only the link id is stored; hover code must resolve it through
                // comparisonNetwork.
                spatialIndex.insert(env, link.getId());
            }
        }
    }

    private Network transformToSpatialNetwork(Network original, BooleanSupplier stopRequested) {
        Network spatialNet = MStudioNetworkUtils.createNetwork();

        // 1. Create all Nodes as fixed nodes based on their coordinates.
        for (Node n : original.getNodes().values()) {
            MStudioCoord c = n.getCoord();
            // Coordinates are rounded to whole units, so (10.4, 20.6) becomes node_10_21 and nodes
            // that round to the same pair merge into one. Locale.US keeps the id text identical
            // under any default locale.
            String newIdStr = String.format(Locale.US, "node_%.0f_%.0f", c.getX(), c.getY());
            Id<Node> newId = Id.createId(newIdStr, Node.class);
            // Note: multiple nodes at the same coordinate will be merged
            if (!spatialNet.getNodes().containsKey(newId)) {
                spatialNet.addNode(new Node(newId, c));
            }
        }

        // 2. Create all Links using spatially stable IDs.
        for (Link l : original.getLinks().values()) {
            // Checked once per link, the same granularity as the comparison loop.
            throwIfStopped(stopRequested);
            MStudioCoord fromC = l.getFromNode().getCoord();
            MStudioCoord toC = l.getToNode().getCoord();
            String newFromIdStr = String.format(Locale.US, "node_%.0f_%.0f", fromC.getX(), fromC.getY());
            String newToIdStr = String.format(Locale.US, "node_%.0f_%.0f", toC.getX(), toC.getY());

            // Every endpoint was created in the node pass above, so these lookups find the merged
            // node for the rounded coordinate.
            Node f = spatialNet.getNodes().get(Id.createId(newFromIdStr, Node.class));
            Node t = spatialNet.getNodes().get(Id.createId(newToIdStr, Node.class));
            
            // Create a unique but deterministic link ID
            String baseLinkIdStr = String.format(Locale.US, "link_%.0f_%.0f_to_%.0f_%.0f",
                    fromC.getX(), fromC.getY(), toC.getX(), toC.getY());
            
            // Ensure link ID is unique for overlapping links
            Id<Link> finalLinkId = Id.createId(baseLinkIdStr, Link.class);
            // Parallel links with the same rounded endpoints get _1, _2 and so on in visiting
            // order. Pairing such duplicates between A and B therefore depends on that order.
            int counter = 1;
            while (spatialNet.getLinks().containsKey(finalLinkId)) {
                finalLinkId = Id.createId(baseLinkIdStr + "_" + counter, Link.class);
                counter++;
            }

            Link spatialLink = new Link(finalLinkId, f, t);
            spatialLink.setLengthMeters(l.getLengthMeters());
            spatialLink.setFreespeed(l.getFreespeed());
            spatialLink.setFlowCapacity(l.getFlowCapacity());
            spatialLink.setNumberOfLanes(l.getNumberOfLanes());
            spatialLink.setAllowedModes(new HashSet<>(l.getAllowedModes()));

            // Copy all attributes
            for (Map.Entry<String, Object> entry : l.getAttributes().getAsMap().entrySet()) {
                spatialLink.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            // Keeps the source id on each spatial link; calculateDifferences excludes this key
            // from has_diff_attributes.
            spatialLink.getAttributes().putAttribute("orig_id", l.getId().toString());

            spatialNet.addLink(spatialLink);
        }
        return spatialNet;
    }

    public void setStyler(StylerNetworkComparison networkComparisonStyler) {
        this.styler = networkComparisonStyler;
    }

    // --- Getter / Setter ---
    public Network getNetworkA() { return networkA;	}
    public Network getNetworkB() {	return networkB;	}
    /**
     * Replaces snapshot A and its label only; the layer id, layer name and any computed result
     * stay as they were.
     */
    public void setNetworkA(Network netA, String label) {
        this.networkA = netA;
        this.labelA = label;
    }
    public void setNetworkB(Network netB, String label) {
        this.networkB = netB;
        this.labelB = label;
    }

    /**
     * Serializable holder of the display options and labels; the fixed serialVersionUID lets saved
     * files load after compatible field changes.
     */
    public static class Settings implements Serializable {
        private static final long serialVersionUID = 1L;
        public String labelA = "Empty";
        public String labelB = "Empty";
        public boolean visible = true;
        public float widthScale = 1.0f;
        public double linkOffset = 0.0;
        public boolean spatialComparison = false;
        public boolean sharedAttributesOnly = false;
        // names of the captured A/B layers
        public String layerNameA;
        public String layerNameB;
    }

    /**
     * Copies the current options; networks, layer ids and the comparison result are not included.
     */
    public Settings exportSettings() {
        Settings s = new Settings();
        s.labelA = this.labelA;
        s.labelB = this.labelB;
        s.visible = this.visible;
        s.widthScale = this.widthScale;
        s.linkOffset = this.linkOffset;
        s.spatialComparison = this.spatialComparison;
        s.sharedAttributesOnly = this.sharedAttributesOnly;
        s.layerNameA = this.layerNameA;
        s.layerNameB = this.layerNameB;
        return s;
    }

    /**
     * A null argument leaves everything unchanged. Labels are restored but networks are not, so
     * isAReady can be false while labelA still reads as captured.
     */
    public void applySettings(Settings s) {
        if (s == null) return;
        this.labelA = s.labelA;
        this.labelB = s.labelB;
        this.visible = s.visible;
        this.widthScale = s.widthScale;
        this.linkOffset = s.linkOffset;
        this.spatialComparison = s.spatialComparison;
        this.sharedAttributesOnly = s.sharedAttributesOnly;
        this.layerNameA = s.layerNameA;
        this.layerNameB = s.layerNameB;
    }

    public void saveSettingsToFile(File file) throws IOException {
        // Settings are Java-serialized through gzip; closing the outer stream finishes the gzip
        // trailer and closes the file.
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(exportSettings());
        }
    }

    /**
     * Static, so it returns the settings without applying them; pass the result to applySettings.
     * The cast throws ClassCastException if the file holds another object type.
     */
    public static Settings loadSettingsFromFile(File file) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = MStudioSerialization
                .newObjectInputStream(new GZIPInputStream(fis))) {
            return (Settings) ois.readObject();
        }
    }
}
