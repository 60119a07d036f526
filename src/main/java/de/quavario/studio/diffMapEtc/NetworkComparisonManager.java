/*
 * Holds two network snapshots in slots A and B, compares them link by link in a background
 * SwingWorker, and keeps the resulting difference network plus a Quadtree of link envelopes for
 * drawing and lookup. Slots are filled by captureStateAsA/B, which copy the panel's network with
 * static attributes and the event-derived values at the current time, or directly by
 * setNetworkA/B. performComparison runs calculateDifferences off the EDT, optionally after
 * rekeying both networks by rounded coordinates, then stores the result and builds the spatial
 * index on the EDT. A generation counter, bumped by both captures and by clear, lets a finished
 * worker drop a result that is out of date. Display settings travel separately as a Serializable
 * Settings object written to gzip-compressed files.
 */
package de.quavario.studio.diffMapEtc;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.style.StylerNetworkComparison;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.SwingWorker;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Manages the state for comparing two networks and rendering them
 */
public class NetworkComparisonManager {

    /**
     * Slot A; null until captured or set. calculateDifferences dereferences both slots without a
     * null check, so callers should test isAReady and isBReady before performComparison.
     */
    private Network networkA;
    /**
     * Text shown for slot A; the captures overwrite it with the link count, and it reads
     * "Captured: 0 links" when the panel had no network and the slot stayed null.
     */
    private String labelA = "Empty";

    private Network networkB;
    private String labelB = "Empty";

    /**
     * Result of the last comparison whose worker was still current when it finished; null after
     * any invalidation.
     */
    private Network comparisonNetwork;
    private StylerNetworkComparison styler;
    /**
     * Quadtree of link envelopes holding link Ids, rebuilt only after a comparison completes and
     * null whenever the result is invalidated.
     */
    private Quadtree spatialIndex;
    private boolean visible = true;

    private float widthScale = 1.0f;
    private double linkOffset = 0.0; // Pixel offset to minimize overlap
    /**
     * Incremented on every invalidation; performComparison copies it so done() can tell whether a
     * capture or clear happened while the worker ran.
     */
    private int comparisonGeneration = 0;

    /**
     * When true, calculateDifferences matches nodes and links by rounded coordinates instead of by
     * their ids.
     */
    private boolean spatialComparison = false;

    /**
     * Changing the mode leaves any existing result in place; it only affects the next
     * performComparison.
     */
    public void setSpatialComparison(boolean spatial) {
        this.spatialComparison = spatial;
    }

    public boolean isSpatialComparison() {
        return spatialComparison;
    }

    /**
     * Starts with a default styler; invalidateComparisonResult and clear replace it with a new
     * default one.
     */
    public NetworkComparisonManager() {
        this.styler = new StylerNetworkComparison();
    }

    public void setWidthScale(float scale) {
        this.widthScale = scale;
    }

    public float getWidthScale() {
        return widthScale;
    }

    /**
     * Stored and carried through exportSettings and applySettings; clear resets it to 0.
     */
    public void setLinkOffset(double offset) {
        this.linkOffset = offset;
    }

    public double getLinkOffset() {
        return linkOffset;
    }


    /**
     * Invalidates before replacing the slot, so a worker started on the old data finishes without
     * publishing its result.
     */
    public void captureStateAsA(QuavaRioPanel panel) {
        invalidateComparisonResult();
        this.networkA = createSnapshot(panel);
        this.labelA = "Captured: " + (networkA != null ? networkA.getLinks().size() : 0) + " links";
    }

    /**
     * Transforms a network into a spatial network where nodes with the same coordinates
     * have the same ID. Links with same from/to coordinates have the same ID.
     */
    private Network transformToSpatialNetwork(Network original) {
        // Builds a fresh network whose nodes are keyed by coordinates rounded to whole units via
        // %.0f; for example (1234.4, 567.6) becomes node_1234_568. Locale.US keeps the text
        // independent of the default locale, so A and B produce matching ids.
        Network spatialNet = MStudioNetworkUtils.createNetwork();

        // 1. Create nodes with new IDs based on coordinates
        for (Node n : original.getNodes().values()) {
            MStudioCoord c = n.getCoord();
            // Use a very specific ID scheme based on coordinates
            String newIdStr = String.format(Locale.US, "node_%.0f_%.0f", c.getX(), c.getY());
            Id<Node> newId = Id.createId(newIdStr, Node.class);
            
            // If duplicate coords (total overlap), merge them
            if (!spatialNet.getNodes().containsKey(newId)) {
                spatialNet.addNode(new Node(newId, c));
            }
        }

        // 2. Create links with new IDs based on node coordinates
        for (Link l : original.getLinks().values()) {
            MStudioCoord fromC = l.getFromNode().getCoord();
            MStudioCoord toC = l.getToNode().getCoord();
            
            // Recomputes the ids with the same format as the node step, so the lookups find the
            // merged nodes created above.
            String newFromIdStr = String.format(Locale.US, "node_%.0f_%.0f", fromC.getX(), fromC.getY());
            String newToIdStr = String.format(Locale.US, "node_%.0f_%.0f", toC.getX(), toC.getY());
            
            Node f = spatialNet.getNodes().get(Id.createId(newFromIdStr, Node.class));
            Node t = spatialNet.getNodes().get(Id.createId(newToIdStr, Node.class));
            
            // Unique link ID based on coordinates
            String baseLinkIdStr = String.format(Locale.US, "link_%.0f_%.0f_to_%.0f_%.0f", 
                fromC.getX(), fromC.getY(), toC.getX(), toC.getY());
                
            // Link ids come from the rounded end coordinates, so a link present in A and B under
            // different original ids still matches when its endpoints round alike.
            Id<Link> finalLinkId = Id.createId(baseLinkIdStr, Link.class);
            
            // Handle potential duplicates (multiple links between same pair)
            int counter = 1;
            // Parallel links get suffixes in iteration order: the first keeps the base id, the
            // second becomes base_1, and the third tries base_1, finds it taken and becomes
            // base_2.
            while (spatialNet.getLinks().containsKey(finalLinkId)) {
                finalLinkId = Id.createId(baseLinkIdStr + "_" + counter, Link.class);
                counter++;
            }
            
            Link spatialLink = new Link(finalLinkId, f, t);
            spatialLink.setLengthMeters(l.getLengthMeters());
            spatialLink.setFreespeed(l.getFreespeed());
            spatialLink.setFlowCapacity(l.getFlowCapacity());
            spatialLink.setNumberOfLanes(l.getNumberOfLanes());
            spatialLink.setAllowedModes(new java.util.HashSet<>(l.getAllowedModes()));
            
            // Transfer all original attributes
            for (Map.Entry<String, Object> entry : l.getAttributes().getAsMap().entrySet()) {
                spatialLink.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            
            // Store original ID for reference
            spatialLink.getAttributes().putAttribute("orig_id", l.getId().toString());
            
            spatialNet.addLink(spatialLink);
        }

        return spatialNet;
    }

    /**
     * Captures the current network and dynamic state as Network B.
     */
    public void captureStateAsB(QuavaRioPanel panel) {
        // Same order as slot A: invalidate first, then snapshot and relabel.
        invalidateComparisonResult();
        this.networkB = createSnapshot(panel);
        this.labelB = "Captured: " + (networkB != null ? networkB.getLinks().size() : 0) + " links";
    }

    /**
     * Clears both slots and resets the tool.
     */
    public void clear() {
        // Unlike invalidateComparisonResult, this also empties both slots and resets visibility,
        // width scale, offset and labels; spatialComparison keeps its value.
        this.networkA = null;
        this.networkB = null;
        this.labelA = "Empty";
        this.labelB = "Empty";
        this.comparisonNetwork = null;
        // Bumping the generation makes any running worker discard its result in done().
        this.comparisonGeneration++;
        this.spatialIndex = null;
        this.visible = true;
        this.widthScale = 1.0f;
        this.linkOffset = 0.0;
        this.styler = new StylerNetworkComparison();
    }

    /**
     * Clears only the diff calculation result
     */
    private void invalidateComparisonResult() {
        // Drops the result and its index, and swaps in a new default styler, so a styler passed to
        // setStyler does not survive a recapture.
        this.comparisonNetwork = null;
        this.comparisonGeneration++;
        this.spatialIndex = null;
        this.styler = new StylerNetworkComparison();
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
     * False both before any comparison finishes and when the comparison produced a network with no
     * links.
     */
    public boolean hasData() {
        return comparisonNetwork != null && !comparisonNetwork.getLinks().isEmpty();
    }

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

    /**
     * Creates a deep-ish copy of the current network state plus the dynamic attributes
     * currently known from the event stream at the present time.
     */
    private Network createSnapshot(QuavaRioPanel panel) {
        // Returns null when the panel has no network; the capture methods store that null as the
        // slot.
        Network currentNet = panel.getNetwork();
        if (currentNet == null) return null;

        Network snapshot = MStudioNetworkUtils.createNetwork();

        // Copy Nodes
        for (Node n : currentNet.getNodes().values()) {
            // Node and link ids are kept as they are, which is what lets the non-spatial
            // comparison pair elements of A and B by id.
            snapshot.addNode(new Node(n.getId(), n.getCoord()));
        }

        // Identify dynamic keys once to optimize loop
        Set<String> dynamicKeys = new java.util.HashSet<>();
        // Collects the dynamic keys once; without an events manager the set stays empty and only
        // static data is copied.
        if (panel.getEventsManager() != null) {
            dynamicKeys.addAll(panel.getEventsManager().getKnownDynamicLinkAttributesFromEvents());
        }

        // We capture the state at the moment of snapshotting
        double currentTime = panel.getCurrentTime();

        // Copy Links and Dynamic Attributes
        for (Link l : currentNet.getLinks().values()) {
            // An end node absent from the node map is created here, so every snapshot link has
            // both endpoints in the snapshot.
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

            // The copied link keeps the source id and numeric properties, and the allowed modes go
            // into a new HashSet.
            Link snapLink = new Link(l.getId(), f, t);
            snapLink.setLengthMeters(l.getLengthMeters());
            snapLink.setFreespeed(l.getFreespeed());
            snapLink.setFlowCapacity(l.getFlowCapacity());
            snapLink.setNumberOfLanes(l.getNumberOfLanes());
            snapLink.setAllowedModes(new java.util.HashSet<>(l.getAllowedModes()));
            
            // Copy static attributes
            for (Map.Entry<String, Object> entry : l.getAttributes().getAsMap().entrySet()) {
                snapLink.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }

            // Copy dynamic attributes (Volume/Speed at current time)
            for (String key : dynamicKeys) {
               // The value at the panel's current time is stored under the key itself; null values
               // leave the attribute unset.
               Object val = null;
               if (panel.getEventsManager() != null) {
                   val = panel.getEventsManager().getLinkVolumePerBinTypeAndTime(l.getId(), key, currentTime);
               }
               if (val != null) {
                   snapLink.getAttributes().putAttribute(key, val);
               }
               
               // Also copy time series if available
               Object timeSeries = null;
               // The series is stored under "timeseries_" plus the key; calculateDifferences
               // recognises that prefix and copies the series per side instead of diffing it.
               if (panel.getEventsManager() != null) {
                   timeSeries = panel.getEventsManager().getLinkVolumeTimeSeries(l.getId(), key);
               }
               if (timeSeries != null) {
                   snapLink.getAttributes().putAttribute("timeseries_" + key, timeSeries);
               }
            }
            snapshot.addLink(snapLink);
        }

        return snapshot;
    }

    /**
     * Runs the comparison in a background worker.
     * @param onComplete Runnable to execute when done (on EDT)
     * @param progressCallback Consumer to report progress percentage (on EDT)
     */
    public void performComparison(Runnable onComplete, java.util.function.Consumer<Integer> progressCallback) {
        // Captured on the EDT at submission; done() compares it with the field to spot later
        // invalidations.
        final int generation = comparisonGeneration;
        SwingWorker<Network, Integer> worker = new SwingWorker<>() {
            @Override
            protected Network doInBackground() {
                // Reads the slot fields when the worker thread starts; publish sends progress
                // values that Swing batches for process().
                return calculateDifferences(networkA, networkB, p -> publish(p));
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Swing may coalesce several published values into one chunk list, so only the
                // newest percentage is forwarded.
                if (progressCallback != null && !chunks.isEmpty()) {
                    progressCallback.accept(chunks.get(chunks.size() - 1));
                }
            }

            @Override
            protected void done() {
                // A capture or clear ran after submission, so the result is discarded and
                // onComplete is not called.
                if (generation != comparisonGeneration) return;
                try {
                    // get() rethrows a worker exception wrapped in an ExecutionException; it is
                    // caught below, the result stays null and onComplete does not run.
                    comparisonNetwork = get();
                    buildSpatialIndex();
                    // Reported after the index is built, so 100 arrives even when the loop's last
                    // report was lower.
                    if (progressCallback != null) progressCallback.accept(100);
                    if (onComplete != null) onComplete.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        worker.execute();
    }

    /**
     * Core math for the comparison
     */
    private Network calculateDifferences(Network netA, Network netB, java.util.function.Consumer<Integer> progressReporter) {
        // Works on rekeyed copies held in the local variables; the slot networks themselves are
        // left unchanged.
        if (spatialComparison) {
            netA = transformToSpatialNetwork(netA);
            netB = transformToSpatialNetwork(netB);
        }

        Network res = MStudioNetworkUtils.createNetwork();

        // 1. Process Nodes
        Set<Id<Node>> allNodeIds = new HashSet<>(netA.getNodes().keySet());
        // Node ids from both sides are merged, and each result node takes A's coordinate when A
        // has it, otherwise B's.
        allNodeIds.addAll(netB.getNodes().keySet());
        
        for (Id<Node> nid : allNodeIds) {
            Node nA = netA.getNodes().get(nid);
            Node nB = netB.getNodes().get(nid);
            Node ref = (nA != null) ? nA : nB;
            res.addNode(new Node(nid, ref.getCoord()));
        }

        // 2. Prepare Link Processing
        Set<Id<Link>> allLinkIds = new HashSet<>(netA.getLinks().keySet());
        // Every link id from either side yields exactly one result link.
        allLinkIds.addAll(netB.getLinks().keySet());

        Set<String> allAttributeKeys = new HashSet<>();
        // Keys are gathered over all links of both networks, so every result link gets an entry
        // for each key even when neither side has it.
        collectKeys(netA, allAttributeKeys);
        collectKeys(netB, allAttributeKeys);

        // With zero links the loop body never runs, so the percentage division is never reached.
        int totalLinks = allLinkIds.size();
        int processedCount = 0;
        int lastReportedPercent = 0;

        // 3. Process Links
        for (Id<Link> lid : allLinkIds) {
            processedCount++;
            if (progressReporter != null) {
                // For example 3 of 200 links gives 1; a value is sent only when it rises, so there
                // are at most 100 reports.
                int percent = (int) ((double) processedCount / totalLinks * 100);
                if (percent > lastReportedPercent) {
                    progressReporter.accept(percent);
                    lastReportedPercent = percent;
                }
            }

            Link lA = netA.getLinks().get(lid);
            Link lB = netB.getLinks().get(lid);
            
            Link lRes;
            String presence;
            boolean geoDiff = false;

            boolean hasDiffAttributes = false;

            if (lA != null && lB != null) {
                presence = "Both";
                // The result link is built from A's values and endpoints; B appears only through
                // the diff attributes below.
                lRes = createResultLink(lid, lA, res);
                
                // A shift of more than 0.1 coordinate units at either end marks the geometry as
                // changed.
                double distFrom = MStudioNetworkUtils.getEuclideanDistance(lA.getFromNode().getCoord(), lB.getFromNode().getCoord());
                double distTo = MStudioNetworkUtils.getEuclideanDistance(lA.getToNode().getCoord(), lB.getToNode().getCoord());
                if (distFrom > 0.1 || distTo > 0.1) geoDiff = true;

                // Differences are B minus A; for example freespeed 13.9 in A and 16.7 in B gives
                // diff_freespeed 2.8.
                double dFreespeed = lB.getFreespeed() - lA.getFreespeed();
                double dCapacity = lB.getFlowCapacity() - lA.getFlowCapacity();
                double dLanes = lB.getNumberOfLanes() - lA.getNumberOfLanes();
                boolean modesDiff = !lA.getAllowedModes().equals(lB.getAllowedModes());

                lRes.getAttributes().putAttribute("diff_freespeed", dFreespeed);
                lRes.getAttributes().putAttribute("diff_capacity", dCapacity);
                lRes.getAttributes().putAttribute("diff_lanes", dLanes);
                
                // Numerical diffs are considered significant for the filter
                if (Math.abs(dFreespeed) > 1e-9 || Math.abs(dCapacity) > 1e-9 || Math.abs(dLanes) > 1e-9 || modesDiff) {
                    // A change in freespeed, capacity, lanes or the allowed modes alone is enough
                    // to flag the link.
                    hasDiffAttributes = true;
                }

            } else if (lA != null) {
                // Links on one side only get no diff_freespeed, diff_capacity or diff_lanes, and
                // diff_geometry stays false.
                presence = "A_only";
                lRes = createResultLink(lid, lA, res);
            } else {
                presence = "B_only";
                lRes = createResultLink(lid, lB, res);
            }

            // The presence value is one of "Both", "A_only" or "B_only".
            lRes.getAttributes().putAttribute("compare_presence", presence);
            lRes.getAttributes().putAttribute("diff_geometry", geoDiff);

            for (String key : allAttributeKeys) {
                // A side without the link, or a link without the key, yields null here.
                Object attrA = lA != null ? lA.getAttributes().getAttribute(key) : null;
                Object attrB = lB != null ? lB.getAttributes().getAttribute(key) : null;

                if (key.startsWith("timeseries_")) {
                    String baseKey = key.substring("timeseries_".length());
                    if (attrA != null) lRes.getAttributes().putAttribute("ts_A_" + baseKey, attrA);
                    if (attrB != null) lRes.getAttributes().putAttribute("ts_B_" + baseKey, attrB);
                    // Time series are copied per side as ts_A_ and ts_B_ attributes; their diff_
                    // value is 0.0 unless a matching value key supplies it, and they never set
                    // hasDiffAttributes.
                    if (!allAttributeKeys.contains(baseKey)) lRes.getAttributes().putAttribute("diff_" + baseKey, 0.0); 
                } else {
                    // Smart comparison for numeric attributes to avoid false positives due to string representation
                    Double valA = asDouble(attrA);
                    // Numbers convert directly and text is parsed, so "12.50" and 12.5 compare as
                    // equal.
                    Double valB = asDouble(attrB);

                    boolean isDiff = false;
                    if (valA != null || valB != null) {
                        // A missing numeric side counts as 0; A without volume_total and B with 40
                        // gives a diff of 40.
                        double numA = valA != null ? valA : 0.0;
                        double numB = valB != null ? valB : 0.0;
                        double diff = numB - numA;
                        lRes.getAttributes().putAttribute("diff_" + key, diff);
                        
                        // Absolute threshold to ignore floating point noise
                        if (Math.abs(diff) > 0.0001) {
                            // Absolute differences up to 0.0001 are treated as equal.
                            isDiff = true;
                        }
                        
                        // Add normalized/relative difference for volume-like metrics
                        if (key.equals("volume_total") || key.equals("passengers_total")) {
                             // Relative difference: (B - A) / A
                             // If A is 0, the result is +/- infinity (or 0 if B is 0 too)
                             double relDiff = 0.0;
                             // A 200 and B 150 gives -0.25; A 0 and B 30 gives positive infinity;
                             // both 0 gives 0.
                             if (Math.abs(numA) > 1e-9) {
                                 relDiff = (numB - numA) / numA;
                             } else if (Math.abs(numB) > 1e-9) {
                                 relDiff = numB > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
                             }
                             lRes.getAttributes().putAttribute("rel_diff_" + key, relDiff);
                        }
                        
                    } else {
                        // Fallback to equality comparison for non-numeric attributes
                        lRes.getAttributes().putAttribute("diff_" + key, 0.0);
                        // Non-numeric values get a diff_ of 0.0, but any mismatch, including one
                        // side missing, still marks a difference; for example "car,bus" against
                        // "car".
                        if (attrA != null || attrB != null) {
                            if (attrA == null || attrB == null) {
                                 isDiff = true; // New or disappeared attribute
                            } else if (!attrA.equals(attrB)) {
                                 isDiff = true;
                            }
                        }
                    }
                    
                    // Only links present in both networks can be flagged.
                    if ("Both".equals(presence) && isDiff && !(spatialComparison && "orig_id".equals(key))) {
                        hasDiffAttributes = true;
                    }
                }
            }

            // Store flag if link has any interesting differences (only for "Both" links)
            lRes.getAttributes().putAttribute("has_diff_attributes", "Both".equals(presence) ? hasDiffAttributes : false);

            // Every result link carries compare_presence, diff_geometry, has_diff_attributes and
            // one diff_ entry per attribute key, except that a timeseries_ key whose base key is
            // also collected adds no diff_ of its own.
            res.addLink(lRes);
        }
        return res;
    }

    private void collectKeys(Network net, Set<String> keys) {
        // Returns early for a null or link-less network, leaving the key set unchanged.
        if (net == null || net.getLinks().isEmpty()) return;
        for (Link l : net.getLinks().values()) {
            keys.addAll(l.getAttributes().getAsMap().keySet());
        }
    }

    /**
     * Numbers become doubles, other values are parsed from their text, and anything that fails to
     * parse, such as a Boolean, returns null and goes down the equality path.
     */
    private Double asDouble(Object value) {
        if (value == null) return null;
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Endpoints are looked up in the target by the source's node ids; step 1 already added every
     * node id from both sides, so the lookups resolve. Attributes are not copied, only the core
     * values.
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
        // Replaces any earlier index. JTS Envelope orders each axis itself, so a link drawn from
        // east to west still gets a valid box.
        spatialIndex = new Quadtree();
        if (comparisonNetwork != null) {
            for (Link link : comparisonNetwork.getLinks().values()) {
                MStudioCoord from = link.getFromNode().getCoord();
                MStudioCoord to = link.getToNode().getCoord();
                Envelope env = new Envelope(from.getX(), to.getX(), from.getY(), to.getY());
                spatialIndex.insert(env, link.getId());
            }
        }
    }

    /**
     * A styler set here is replaced by a default one at the next capture or clear.
     */
    public void setStyler(StylerNetworkComparison networkComparisonStyler) {
		this.styler = networkComparisonStyler;
	}

    public Network getNetworkA() {
        return networkA;
    }

    public Network getNetworkB() {
        return networkB;
    }

    /**
     * Unlike captureStateAsA, this neither bumps the generation nor drops an existing result.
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
     * Holds only display state and the comparison mode, not the networks themselves.
     */
    public static class Settings implements Serializable {
        private static final long serialVersionUID = 1L;

        public String labelA = "Empty";
        public String labelB = "Empty";
        public boolean visible = true;
        public float widthScale = 1.0f;
        public double linkOffset = 0.0;
        public boolean spatialComparison = false;
    }

    /**
     * Copies the current field values into a new Settings object.
     */
    public Settings exportSettings() {
        Settings s = new Settings();
        s.labelA = this.labelA;
        s.labelB = this.labelB;
        s.visible = this.visible;
        s.widthScale = this.widthScale;
        s.linkOffset = this.linkOffset;
        s.spatialComparison = this.spatialComparison;
        return s;
    }

    /**
     * A null argument is ignored. Labels are restored even though the slots may be empty, and no
     * existing result is invalidated.
     */
    public void applySettings(Settings s) {
        if (s == null) return;
        this.labelA = s.labelA;
        this.labelB = s.labelB;
        this.visible = s.visible;
        this.widthScale = s.widthScale;
        this.linkOffset = s.linkOffset;
        this.spatialComparison = s.spatialComparison;
    }

    public void saveSettingsToFile(File file) throws IOException {
        // Closing the stream chain finishes the gzip trailer, so the file is complete only after
        // the try block exits.
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(exportSettings());
        }
    }

    /**
     * Returns the loaded Settings without applying them; a file holding another object type fails
     * the cast with a ClassCastException.
     */
    public static Settings loadSettingsFromFile(File file) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new GZIPInputStream(fis))) {
            return (Settings) ois.readObject();
        }
    }
}
