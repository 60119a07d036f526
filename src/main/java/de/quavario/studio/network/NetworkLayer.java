package de.quavario.studio.network;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.io.SignalsReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkChangeEvents;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.Layer;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.signals.SignalStyle;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerNode;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Layer for one loaded network file.
 */
public class NetworkLayer implements CrsLayer {
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();
    /**
     * Unique per instance for the life of the process, even when several layers share a name.
     */
    private final String layerId = "network-" + ID_SEQUENCE.incrementAndGet();

    public static final String DEFAULT_NAME = "1";

    private String name;

    private boolean explicit = false;

    /** The file this network was loaded from, or null. */
    private File sourceFile;

    private Network network;

    /** Id of the run layer this network belongs to, or null for a standalone network. */
    private String runLayerId;

    /** {@code networkChangeEvents} attached to this network (at most one file per layer). */
    private final NetworkChangeEventsSet changeEvents = new NetworkChangeEventsSet(null);
    /** Lazily built from {@code changeEvents}; rebuilt when the attached set's version changes. */
    private NetworkChangeTimeline changeTimeline;
    /**
     * -1 means no timeline built yet; it forces a rebuild on the next call.
     */
    private long changeTimelineVersion = -1L;

    /** The traffic-signal data attached to this network. */
    private final SignalsData signals = new SignalsData();
    /** The currently-attached signals files, by their file type. */
    private final Map<SignalsReader.FileType, File> signalFiles = new EnumMap<>(SignalsReader.FileType.class);
    /** True once a signals layer was created for this network, so the layer appears even without signals. */
    private boolean signalsLayerCreated = false;

    private boolean drawSignals = true;
    private double signalScale = 1.0;
    private SignalStyle signalStyle = new SignalStyle();

    private boolean drawNodes = false;
    private double nodeRadius = 3.0;
    private StylerNode nodeStyler = new StylerNode();
    /**
     * Holds node ids keyed by point envelopes. It must be rebuilt whenever node coordinates or the
     * network change.
     */
    private Quadtree nodeSpatialIndex;

    private boolean drawLinks = true;
    private double linkStrokeWidth = 0.5;
    private double linkOffset = 0.0;
    private StylerLink linkStyler = new StylerLink();
    private Quadtree linkSpatialIndex;

    /** CRS of this layer's geometry (see {@link CrsLayer}). */
    private final LayerCrs layerCrs = new LayerCrs();

    public NetworkLayer(Network network, String name) {
        this.network = network;
        // A null or blank name falls back to DEFAULT_NAME. Unlike setName, the constructor does
        // not trim.
        this.name = (name == null || name.isBlank()) ? DEFAULT_NAME : name;
    }

    public String getLayerId() {
        return layerId;
    }

    public String getName() {
        return name;
    }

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

    /** Id of the run layer this network belongs to, or null if standalone. */
    public String getRunLayerId() {
        return runLayerId;
    }

    public void setRunLayerId(String runLayerId) {
        this.runLayerId = runLayerId;
    }

    // ---- Network change events (the *one* attached file) ----
    public NetworkChangeEventsSet getChangeEvents() {
        return changeEvents;
    }

    public boolean hasNetworkChangeEvents() {
        return !changeEvents.isEmpty();
    }

    /**
     * Attaches {@code events} from {@code file} as this network's change-events set (replacing any
     * previous content — one file per network). Returns the set.
     */
    public NetworkChangeEventsSet setChangeEventsFromFile(NetworkChangeEvents events, File file, String name) {
        changeEvents.setName(name);
        changeEvents.setFile(file);
        changeEvents.setEvents(events);
        return changeEvents;
    }

    /**
     * Returns the timeline built from the attached change events, rebuilding it
     * lazily when the set content changed. Null when no events are attached.
     */
    public synchronized NetworkChangeTimeline getChangeTimeline() {
        // Also drops any cached timeline, so a later attach with a different version always
        // triggers a rebuild.
        if (changeEvents.isEmpty()) {
            changeTimeline = null;
            changeTimelineVersion = -1L;
            return null;
        }
        long version = changeEvents.getVersion();
        // Rebuilt only when the set's version counter moves, so repeated calls between edits reuse
        // one timeline.
        if (changeTimeline == null || changeTimelineVersion != version) {
            changeTimeline = new NetworkChangeTimeline(changeEvents.getEvents());
            changeTimelineVersion = version;
        }
        return changeTimeline;
    }

    public SignalsData getSignals() {
        return signals;
    }

    public boolean hasSignals() {
        return !signals.isEmpty();
    }

    /** The attached signals files, keyed by file type. */
    public Map<SignalsReader.FileType, File> getSignalFiles() {
        return signalFiles;
    }

    /** True when signals are attached or a signals layer was created for this network. */
    public boolean hasSignalsLayer() {
        return hasSignals() || signalsLayerCreated;
    }

    public void setSignalsLayerCreated(boolean created) {
        this.signalsLayerCreated = created;
    }

    public boolean getDrawSignals() {
        return drawSignals;
    }

    public void setDrawSignals(boolean drawSignals) {
        this.drawSignals = drawSignals;
    }

    public double getSignalScale() {
        return signalScale;
    }

    public void setSignalScale(double signalScale) {
        // Clamped to at least 0.05, so the scale can never reach zero or go negative.
        this.signalScale = Math.max(0.05, signalScale);
    }

    public SignalStyle getSignalStyle() {
        return signalStyle;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
        // The new network's geometry replaces the old one, so both spatial indices are rebuilt
        // straight away.
        buildSpatialIndices();
    }

    @Override
    public LayerCrs layerCrs() {
        return layerCrs;
    }

    @Override
    public String crsLabel() {
        return "Network (" + name + ")";
    }

    @Override
    public String declaredCrs() {
        return network != null ? CrsLayer.declaredIn(network.getAttributes()) : null;
    }

    @Override
    public void reproject(UnaryOperator<MStudioCoord> op) {
        if (network == null) return;
        for (Node node : network.getNodes().values()) {
            node.setCoord(op.apply(node.getCoord()));
        }
        // Node coords moved -> the spatial indices are stale.
        buildSpatialIndices();
    }

    @Override
    public void crsChanged(String crs) {
        if (network != null) CrsLayer.declareIn(network.getAttributes(), crs);
    }

    @Override
    public boolean hasCoordinates() {
        return network != null;
    }

    public boolean hasData() {
        return network != null
                && network.getNodes() != null
                && !network.getNodes().isEmpty();
    }

    public boolean getDrawNodes() {
        return drawNodes;
    }

    public void setDrawNodes(boolean drawNodes) {
        this.drawNodes = drawNodes;
    }

    public double getNodeRadius() {
        return nodeRadius;
    }

    public void setNodeRadius(double nodeRadius) {
        // Floor of 0.01 keeps node markers from collapsing to zero or a negative radius.
        this.nodeRadius = Math.max(0.01, nodeRadius);
    }

    public StylerNode getNodeStyler() {
        return nodeStyler;
    }

    public void setNodeStyler(StylerNode nodeStyler) {
        if (nodeStyler != null) {
            this.nodeStyler = nodeStyler;
        }
    }

    public Quadtree getNodeSpatialIndex() {
        if (nodeSpatialIndex == null) {
            buildSpatialIndices();
        }
        return nodeSpatialIndex;
    }

    public boolean getDrawLinks() {
        return drawLinks;
    }

    public void setDrawLinks(boolean drawLinks) {
        this.drawLinks = drawLinks;
    }

    public double getLinkStrokeWidth() {
        return linkStrokeWidth;
    }

    public void setLinkStrokeWidth(double linkStrokeWidth) {
        this.linkStrokeWidth = Math.max(0.005, linkStrokeWidth);
    }

    public double getLinkOffset() {
        return linkOffset;
    }

    public void setLinkOffset(double linkOffset) {
        this.linkOffset = linkOffset;
    }

    public StylerLink getLinkStyler() {
        return linkStyler;
    }

    public void setLinkStyler(StylerLink linkStyler) {
        if (linkStyler != null) {
            this.linkStyler = linkStyler;
        }
    }

    public Quadtree getLinkSpatialIndex() {
        if (linkSpatialIndex == null) {
            buildSpatialIndices();
        }
        return linkSpatialIndex;
    }

    /**
     * Copies the user-tunable view state (the draw flags/sizes and stylers) from {@code previous} into
     * this layer. The layer's identity (id, source file, run link, its own network) is left untouched.
     */
    public void adoptViewStateFrom(NetworkLayer previous) {
        if (previous == null || previous == this) return;
        this.drawNodes = previous.drawNodes;
        this.nodeRadius = previous.nodeRadius;
        this.nodeStyler = previous.nodeStyler;
        this.drawLinks = previous.drawLinks;
        this.linkStrokeWidth = previous.linkStrokeWidth;
        this.linkOffset = previous.linkOffset;
        this.linkStyler = previous.linkStyler;
        this.drawSignals = previous.drawSignals;
        this.signalScale = previous.signalScale;
        // Signal style is copied into this layer's own instance, whereas the node and link stylers
        // are shared by reference with previous.
        this.signalStyle.copyFrom(previous.signalStyle);
    }

    public void buildSpatialIndices() {
        nodeSpatialIndex = new Quadtree();
        linkSpatialIndex = new Quadtree();
        // With no network, the indices are left empty rather than null, so the lazy getters do not
        // keep rebuilding.
        if (network == null) return;

        if (network.getNodes() != null) {
            for (Node node : network.getNodes().values()) {
                MStudioCoord c = node.getCoord();
                // Nodes without a coordinate are left out of the index.
                if (c == null) continue;
                Envelope env = new Envelope(c.getX(), c.getX(), c.getY(), c.getY());
                nodeSpatialIndex.insert(env, node.getId());
            }
        }

        if (network.getLinks() != null) {
            for (Link link : network.getLinks().values()) {
                MStudioCoord from = link.getFromNode() != null ? link.getFromNode().getCoord() : null;
                MStudioCoord to = link.getToNode() != null ? link.getToNode().getCoord() : null;
                if (from == null || to == null) continue;
                // Envelope normalises min and max, so the endpoint order does not matter here. The
                // box covers the straight segment between the endpoint coordinates.
                Envelope env = new Envelope(from.getX(), to.getX(), from.getY(), to.getY());
                linkSpatialIndex.insert(env, link.getId());
            }
        }
    }

    /** Label shown in the layer tree. */
    public String getDisplayName() {
        return Layer.rowLabel("Network", name, false);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
