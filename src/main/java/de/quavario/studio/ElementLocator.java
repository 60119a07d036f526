/*
 * Finds which drawn map element lies under a screen point, allowing a tolerance in pixels, for a
 * panel that shows many kinds of layers. Each search turns the click into the panel's world frame
 * through the view state. When an OSM background is drawn and the transformer needs a transform,
 * the click is then turned into the native data frame, where the spatial indexes are queried. Each
 * candidate is projected back through getDisplayCoord and the view state, so the final test runs
 * in screen pixels. Per-layer helpers return small records with squared pixel distances, and the
 * multi-layer wrappers keep the nearest hit. findElementAtScreenPos chains the searches in a fixed
 * priority order and returns the first match.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.events.ActivityFromEvents;
import de.quavario.studio.events.PersonFromEvents;
import de.quavario.studio.events.VehicleFromEvents;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerTrain;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Besides the transformer captured in the constructor, every search reads the panel's view state,
 * layers, draw flags and current time when it is called, so a hit reflects the display at that
 * moment. In the nearest-hit searches the best-so-far comparison is strict, so a later candidate
 * at exactly the same distance never displaces an earlier one. The zone and polygon searches
 * return the first container they meet instead of the nearest. The vehicle search is the only one
 * that writes panel state.
 */
public class ElementLocator {

    private final QuavaRioPanel panel;
    /**
     * Read once here. Several searches below call panel.getCoordinateTransformer() each time
     * instead. Either way, the transformer is used together with the panel's background flag to
     * decide whether coordinates need converting.
     */
    private final CoordinateTransformer transformer;

    public ElementLocator(QuavaRioPanel panel) {
        this.panel = panel;
        this.transformer = panel.getCoordinateTransformer();
    }

    /**
     * Converts a native coordinate into the frame the panel draws in. The native value comes back
     * unchanged when no OSM background is drawn or no transform is needed. It also comes back
     * unchanged when the transform yields null, so a point that cannot be converted is tested at
     * its native position rather than dropped.
     */
    MStudioCoord getDisplayCoord(MStudioCoord matsimCoord) {
        if (!panel.getDrawOsmBackground() || !transformer.isTransformNeeded()) {
            return matsimCoord;
        }
        MStudioCoord displayCoord = transformer.transformMatsimToOsm(matsimCoord);
        return (displayCoord != null) ? displayCoord : matsimCoord;
    }

    /**
     * Builds the spatial-index query box for a click. The tolerance in pixels is divided by the
     * view scale to get world units. With tolerance 5 and scale 0.5 pixels per unit, the box
     * reaches 10 units each way, 20 by 20 around the clicked world point. Without a background
     * transform that box is already native; otherwise it is reprojected below. A null result means
     * the box could not be converted, and every caller treats it as no hit.
     */
    private Envelope getNativeSearchEnvelope(Point screenPoint, double tolerancePx) {
        Point2D centerWorldDisplay = panel.getViewState().screenToWorld(screenPoint);
        double worldTolerance = tolerancePx / panel.getViewState().getScale();

        Envelope displayEnvelope = new Envelope(
                centerWorldDisplay.getX() - worldTolerance, centerWorldDisplay.getX() + worldTolerance,
                centerWorldDisplay.getY() - worldTolerance, centerWorldDisplay.getY() + worldTolerance
        );

        if (!panel.getDrawOsmBackground() || !transformer.isTransformNeeded()) {
            return displayEnvelope;
        }

        // Only two corners are converted: top-left (min x, max y) and bottom-right (max x, min y).
        // The native box is the axis-aligned span between them. The JTS Envelope constructor
        // orders each min and max pair, so the box stays well formed even if the transform flips
        // an axis.
        MStudioCoord tl = transformer.transformOsmToMatsim(new MStudioCoord(displayEnvelope.getMinX(), displayEnvelope.getMaxY()));
        MStudioCoord br = transformer.transformOsmToMatsim(new MStudioCoord(displayEnvelope.getMaxX(), displayEnvelope.getMinY()));

        // If either corner fails to convert, the whole search is abandoned rather than querying
        // with a partial box.
        if (tl == null || br == null) return null;
        return new Envelope(tl.getX(), br.getX(), br.getY(), tl.getY());
    }

    /**
     * Asks each XYT layer for its own nearest point and keeps the overall nearest by squared pixel
     * distance. Because the comparison is strict, when two layers tie, the layer listed first in
     * getXyTimeLayers wins. Returns null when no layer has a point within reach.
     */
    public XyTimePoint findXYTAtScreenPos(Point screenPoint, double tolerancePx) {
        XyTimePoint closest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (XyTimeManager xyTimeLayer : panel.getXyTimeLayers()) {
            XyTimeHit hit = findXYTInLayer(screenPoint, tolerancePx, xyTimeLayer);
            if (hit != null && hit.distSq < bestDistSq) {
                bestDistSq = hit.distSq;
                closest = hit.point;
            }
        }
        return closest;
    }

    /**
     * Pairs a layer's best point with its squared screen distance, so the caller can compare hits
     * from different layers without measuring again.
     */
    private record XyTimeHit(XyTimePoint point, double distSq) {}

    /**
     * Returns null for a null, hidden or empty layer, for a box that cannot be converted, or when
     * no candidate is within reach. Otherwise returns the closest candidate with its squared pixel
     * distance.
     */
    private XyTimeHit findXYTInLayer(Point screenPoint, double tolerancePx, XyTimeManager xyTimeLayer) {
        if (xyTimeLayer == null || !xyTimeLayer.isVisible() || !xyTimeLayer.hasData()) return null;

        Envelope searchEnvelope = getNativeSearchEnvelope(screenPoint, tolerancePx);
        if (searchEnvelope == null) return null;

        // The quadtree query is only a coarse filter. It returns items stored in cells that
        // overlap the box, which can include points outside it, so each candidate is tested again
        // in screen space below.
        List<XyTimePoint> candidates = xyTimeLayer.getSpatialIndex().query(searchEnvelope);
        if (candidates.isEmpty()) return null;

        XyTimePoint closestPoint = null;
        double minScreenDistSq = Double.POSITIVE_INFINITY;

        // The layer's scale value is used directly as a point radius in pixels, floored at 5. With
        // scale 2 and tolerance 3, the radius becomes 5 and a point counts when its centre is less
        // than 8 pixels away, a squared distance below 64.
        double pointScreenRadius = xyTimeLayer.getScale();
        if (pointScreenRadius < 5) pointScreenRadius = 5;

        for (XyTimePoint pt : candidates) {
            MStudioCoord displayCoord = getDisplayCoord(pt.getCoord());
            // Null can arise only for a point without a coordinate, because a failed transform
            // falls back to the native value.
            if (displayCoord == null) continue;

            Point2D centerScreen = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());
            double effectiveRadiusSq = (pointScreenRadius + tolerancePx) * (pointScreenRadius + tolerancePx);
            double distSq = screenPoint.distanceSq(centerScreen);

            // Both bounds are strict. A point exactly on the rim of its radius misses, and of two
            // points at equal distance the first candidate is kept.
            if (distSq < effectiveRadiusSq && distSq < minScreenDistSq) {
                minScreenDistSq = distSq;
                closestPoint = pt;
            }
        }
        return (closestPoint != null) ? new XyTimeHit(closestPoint, minScreenDistSq) : null;
    }

    /**
     * Hit-tests annotations against a world point, using the panel passed in rather than the
     * field. The world point is first turned back into screen pixels, so comments can be tested
     * against their text box in pixels. The list is walked from its last entry to its first, so
     * where annotations overlap, the one stored later is returned. The tolerance applies only to
     * drawings; a comment must be hit inside its box.
     */
    public de.quavario.studio.annotations.AnnotationManager.Annotation findAnnotationAt(Point2D worldPoint,
                                                                                              double tolerance, QuavaRioPanel panel) {
        if (panel == null || panel.getAnnotationManager() == null || !panel.getAnnotationManager().hasData()) {
            return null;
        }

        Point2D screenClickPoint = panel.getViewState().worldToScreen(worldPoint.getX(), worldPoint.getY());

        java.util.List<de.quavario.studio.annotations.AnnotationManager.Annotation> annotations = panel.getAnnotationManager().getAnnotations();
        for (int i = annotations.size() - 1; i >= 0; i--) {
            de.quavario.studio.annotations.AnnotationManager.Annotation a = annotations.get(i);
            if (a instanceof de.quavario.studio.annotations.AnnotationManager.Comment c) {
                // A comment's box has its top-left corner at the comment's screen position and
                // grows right and down by the measured text. Take two lines, the wider 60 pixels,
                // with a line height of 15. The box is 60 + 16 by 30 + 16, that is 76 by 46
                // pixels, because 8 pixels of padding are added on each side.
                Point2D commentScreenPos = panel.getViewState().worldToScreen(getDisplayCoord(c.position));
                // The font is measured through the panel's font metrics, so the box matches
                // 12-point sans-serif text. Font and metrics are rebuilt for every comment.
                Font font = new Font("SansSerif", Font.PLAIN, 12);
                FontMetrics fm = panel.getFontMetrics(font);
                // String.split drops trailing empty strings, so a text ending in a newline counts
                // one line fewer. An empty text still counts as one line.
                String[] lines = c.text.split("\n");
                int maxWidth = 0;
                for (String line : lines) {
                    maxWidth = Math.max(maxWidth, fm.stringWidth(line));
                }
                int textHeight = fm.getHeight() * lines.length;
                int padding = 8;

                Rectangle2D.Double commentBounds = new Rectangle2D.Double(
                        commentScreenPos.getX(),
                        commentScreenPos.getY(),
                        maxWidth + padding * 2,
                        textHeight + padding * 2
                );

                if (commentBounds.contains(screenClickPoint)) {
                    return c;
                }
            } else if (a instanceof de.quavario.studio.annotations.AnnotationManager.Drawing d) {
                // A drawing is hit only near one of its stored points, within the tolerance plus
                // its stroke width added as pixels. The stretches between points are not tested,
                // and a drawing with no points is never hit.
                for (MStudioCoord p : d.points) {
                    MStudioCoord displayCoord = getDisplayCoord(p);
                    Point2D pointScreenPos = panel.getViewState().worldToScreen(displayCoord);
                    if (screenClickPoint.distance(pointScreenPos) < tolerance + d.strokeWidth) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds a DRT area polygon under the click by testing a single converted point, not a
     * tolerance box. It returns the first containing polygon in layer and polygon order, skipping
     * hidden layers and polygons hidden by style. JTS contains excludes the boundary, so a click
     * exactly on a polygon's edge does not count.
     */
    public de.quavario.studio.drt.DrtAreaManager.DrtPolygon findDrtAreaAtScreenPos(Point screenPos) {
        if (!panel.getDrawDrtArea()) return null;

        Point2D worldPos = panel.getViewState().screenToWorld(screenPos);

        MStudioCoord nativePos;
        if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
            nativePos = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(worldPos.getX(), worldPos.getY()));
        } else {
            nativePos = new MStudioCoord(worldPos.getX(), worldPos.getY());
        }

        // A click that cannot be converted to native coordinates gives no hit.
        if (nativePos == null) return null;

        org.locationtech.jts.geom.Point p = new org.locationtech.jts.geom.GeometryFactory()
                .createPoint(new org.locationtech.jts.geom.Coordinate(nativePos.getX(), nativePos.getY()));

        // Layers are tried in panel order, and the first polygon that contains the point ends the
        // search.
        for (de.quavario.studio.drt.DrtAreaManager drtAreaLayer : panel.getDrtAreaLayers()) {
            if (!drtAreaLayer.isVisible() || !drtAreaLayer.hasPolygons()) continue;

            for (de.quavario.studio.drt.DrtAreaManager.DrtPolygon poly : drtAreaLayer.getPolygons()) {
                // Null polygons and polygons without a JTS geometry are passed over.
                if (poly != null && poly.getJtsPolygon() != null && poly.getJtsPolygon().contains(p)
                        && !drtAreaLayer.isHiddenByStyle(poly)) {
                    return poly;
                }
            }
        }
        return null;
    }

    /**
     * Searches every facilities layer of the panel; the overload below holds the rules.
     */
    public Facility findFacilityAtScreenPos(Point screenPoint, double tolerancePx) {
        return findFacilityAtScreenPosInLayers(screenPoint, tolerancePx, panel.getFacilitiesLayers());
    }

    /**
     * Returns the facility whose marker is closest to the click across the given layers, or null
     * for a null or empty collection. One native box is shared by all layers. Layers that are
     * null, hidden or not loaded are skipped.
     */
    public Facility findFacilityAtScreenPosInLayers(Point screenPoint, double tolerancePx, Collection<FacilitiesManager> layers) {
        if (layers == null || layers.isEmpty()) return null;

        Envelope searchEnvelope = getNativeSearchEnvelope(screenPoint, tolerancePx);
        if (searchEnvelope == null) return null;

        Facility closestFacility = null;
        double minScreenDistSq = Double.POSITIVE_INFINITY;

        for (FacilitiesManager facilitiesLayer : layers) {
            if (facilitiesLayer == null || !facilitiesLayer.isVisible() || !facilitiesLayer.isFacilitiesLoaded()) continue;

            List<Id<Facility>> candidates = facilitiesLayer.getSpatialIndex().query(searchEnvelope);
            // The layer size is a diameter in world units. Halving it gives the marker radius,
            // which is turned into pixels for each facility below.
            double worldRadius = facilitiesLayer.getSize() / 2.0;

            for (Id<Facility> id : candidates) {
                // Index ids that no longer resolve to a facility are skipped.
                Facility facility = facilitiesLayer.getFacilities().getFacilities().get(id);
                if (facility == null) continue;

                // Only an explicit FALSE hides an element; a rule whose visibility is null counts
                // as visible. Every styled element in this class is filtered with the same test.
                if (Boolean.FALSE.equals(facilitiesLayer.getStyler().getRuleForFacility(facility, panel).getVisible())) continue;

                MStudioCoord displayCoord = getDisplayCoord(facility.getCoord());
                if (displayCoord == null) continue;

                Point2D centerScreen = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());
                // The pixel radius is floored at 4 before the tolerance is added. With size 10 and
                // scale 0.2, the radius is 1 pixel, raised to 4. With tolerance 5, a click up to 9
                // pixels away hits, a squared distance of 81 or less. Unlike most searches here, a
                // click exactly on that rim counts.
                double screenRadius = worldRadius * panel.getViewState().getScale();
                double hitRadius = Math.max(screenRadius, 4) + tolerancePx;

                double distSq = screenPoint.distanceSq(centerScreen);
                if (distSq <= (hitRadius * hitRadius) && distSq < minScreenDistSq) {
                    minScreenDistSq = distSq;
                    closestFacility = facility;
                }
            }
        }
        return closestFacility;
    }

    /**
     * Searches all network layers for the nearest visible node; the earlier layer wins a tie.
     */
    public Node findNodeAtScreenPos(Point screenPoint, double tolerancePx) {
        Node closest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (NetworkLayer networkLayer : panel.getNetworkLayerObjects()) {
            NodeHit hit = findNodeInLayer(screenPoint, tolerancePx, networkLayer);
            if (hit != null && hit.distSq < bestDistSq) {
                bestDistSq = hit.distSq;
                closest = hit.node;
            }
        }
        return closest;
    }

    /**
     * Restricts the node search to the panel's edit network layer, so only nodes of the network
     * being edited are returned.
     */
    public Node findEditableNodeAtScreenPos(Point screenPoint, double tolerancePx) {
        NodeHit hit = findNodeInLayer(screenPoint, tolerancePx, panel.getEditNetworkLayer());
        return (hit != null) ? hit.node : null;
    }

    /**
     * Node plus its squared pixel distance, for comparison across layers.
     */
    private record NodeHit(Node node, double distSq) {}

    /**
     * Returns null when the layer is null, not drawing nodes or empty, when the box cannot be
     * converted, or when no node is within reach.
     */
    private NodeHit findNodeInLayer(Point screenPoint, double tolerancePx, NetworkLayer networkLayer) {
        if (networkLayer == null || !networkLayer.getDrawNodes() || !networkLayer.hasData()) return null;

        Envelope searchEnvelope = getNativeSearchEnvelope(screenPoint, tolerancePx);
        if (searchEnvelope == null) return null;

        List<Id<Node>> candidates = networkLayer.getNodeSpatialIndex().query(searchEnvelope);
        if (candidates.isEmpty()) return null;

        // The node radius is in world units and is scaled to pixels with no minimum. With radius
        // 2, scale 1.5 and tolerance 4, the reach is 7 pixels, so a node hits when its squared
        // distance is below 49.
        double hitRadius = tolerancePx + (networkLayer.getNodeRadius() * panel.getViewState().getScale());
        double maxDistSq = hitRadius * hitRadius;

        Node closestNode = null;
        double bestDistSq = Double.POSITIVE_INFINITY;

        for (Id<Node> nodeId : candidates) {
            Node node = networkLayer.getNetwork().getNodes().get(nodeId);
            // Stale ids and nodes hidden by style are skipped.
            if (node == null || Boolean.FALSE.equals(
                    networkLayer.getNodeStyler().getRuleForNode(node, panel).getVisible())) continue;

            MStudioCoord nodeDisplayCoord = getDisplayCoord(node.getCoord());
            if (nodeDisplayCoord == null) continue;

            Point2D nodeScreenPos = panel.getViewState().worldToScreen(nodeDisplayCoord.getX(), nodeDisplayCoord.getY());
            double distSq = nodeScreenPos.distanceSq(screenPoint);

            if (distSq < maxDistSq && distSq < bestDistSq) {
                bestDistSq = distSq;
                closestNode = node;
            }
        }

        return (closestNode != null) ? new NodeHit(closestNode, bestDistSq) : null;
    }

    /**
     * Looks for another node close to a node of the edit network. The scan runs over every node of
     * panel.getNetwork() without the spatial index, and measures in display world units rather
     * than pixels. Returns null for an empty network, for a source outside the edit network, or
     * when no other node is close enough.
     */
    public Node findNearestNode(Node sourceNode, double screenTolerance) {
        if (panel.getNetwork() == null || panel.getNetwork().getNodes().isEmpty()) return null;
        if (!panel.belongsToEditNetwork(sourceNode)) return null;

        MStudioCoord sourceDisplayCoord = getDisplayCoord(sourceNode.getCoord());
        Node closestNode = null;
        // The pixel tolerance is turned into world units and squared once. With tolerance 10 and
        // scale 2, a target must be closer than 5 units, a squared distance under 25. The
        // threshold then shrinks to each closer match, so the loop ends holding the nearest.
        double minFoundDistSq = (screenTolerance / panel.getViewState().getScale()) *
                (screenTolerance / panel.getViewState().getScale());

        for (Node potentialTarget : panel.getNetwork().getNodes().values()) {
            // The source is excluded by id, so a different node lying exactly on the source's
            // position still qualifies.
            if (potentialTarget.getId().equals(sourceNode.getId())) continue;

            MStudioCoord targetDisplayCoord = getDisplayCoord(potentialTarget.getCoord());
            double dx = targetDisplayCoord.getX() - sourceDisplayCoord.getX();
            double dy = targetDisplayCoord.getY() - sourceDisplayCoord.getY();
            double distSq = dx * dx + dy * dy;

            if (distSq < minFoundDistSq) {
                minFoundDistSq = distSq;
                closestNode = potentialTarget;
            }
        }
        return closestNode;
    }

    /**
     * Searches all network layers for the nearest visible link, keeping the earlier layer on a
     * tie.
     */
    public Link findLinkAtScreenPos(Point screenPoint, double tolerancePx) {
        Link closest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (NetworkLayer networkLayer : panel.getNetworkLayerObjects()) {
            LinkHit hit = findLinkInLayer(screenPoint, tolerancePx, networkLayer);
            if (hit != null && hit.distSq < bestDistSq) {
                bestDistSq = hit.distSq;
                closest = hit.link;
            }
        }
        return closest;
    }

    /**
     * Link search limited to the panel's edit network layer.
     */
    public Link findEditableLinkAtScreenPos(Point screenPoint, double tolerancePx) {
        LinkHit hit = findLinkInLayer(screenPoint, tolerancePx, panel.getEditNetworkLayer());
        return (hit != null) ? hit.link : null;
    }

    /**
     * The same test on one given layer, for callers that already know which network to search.
     */
    public Link findLinkAtScreenPosInLayer(Point screenPoint, double tolerancePx, NetworkLayer networkLayer) {
        LinkHit hit = findLinkInLayer(screenPoint, tolerancePx, networkLayer);
        return (hit != null) ? hit.link : null;
    }

    /**
     * Link plus its squared pixel distance, for comparison across layers.
     */
    private record LinkHit(Link link, double distSq) {}

    /**
     * Returns null when the layer is null, not drawing links or has no links, when the box cannot
     * be converted, or when nothing is within reach.
     */
    private LinkHit findLinkInLayer(Point screenPoint, double tolerancePx, NetworkLayer networkLayer) {
        if (networkLayer == null || !networkLayer.getDrawLinks() || networkLayer.getNetwork() == null
                || networkLayer.getNetwork().getLinks().isEmpty()) return null;

        // The index box uses twice the pixel tolerance, wider than the final reach. Candidates
        // still have to pass the exact segment-distance test.
        Envelope searchEnvelope = getNativeSearchEnvelope(screenPoint, tolerancePx * 2);
        if (searchEnvelope == null) return null;

        List<Id<Link>> candidates = networkLayer.getLinkSpatialIndex().query(searchEnvelope);
        if (candidates.isEmpty()) return null;

        // The link offset is read once and applied to every candidate. Zero keeps links on the
        // line between their nodes.
        double offsetVal = networkLayer.getLinkOffset();
        // The stroke width in world units is scaled to pixels and floored at 1, and half of it is
        // added to the tolerance. With stroke 4, scale 0.5 and tolerance 5, the reach is 5 + 1 = 6
        // pixels, a squared distance under 36.
        double linkScreenStrokeWidth = Math.max(1, networkLayer.getLinkStrokeWidth() * panel.getViewState().getScale());
        double effectiveToleranceSq_Screen = (tolerancePx + linkScreenStrokeWidth / 2.0) * (tolerancePx + linkScreenStrokeWidth / 2.0);

        Link closestLink = null;
        double bestDistSq = Double.POSITIVE_INFINITY;

        for (Id<Link> linkId : candidates) {
            Link link = networkLayer.getNetwork().getLinks().get(linkId);
            if (link == null || Boolean.FALSE.equals(
                    networkLayer.getLinkStyler().getRuleForLink(link, panel).getVisible())) continue;

            MStudioCoord fromNodeDisplay = getDisplayCoord(link.getFromNode().getCoord());
            MStudioCoord toNodeDisplay = getDisplayCoord(link.getToNode().getCoord());
            if (fromNodeDisplay == null || toNodeDisplay == null) continue;

            double offX_display = 0.0, offY_display = 0.0;
            // A nonzero offset shifts the link sideways along the unit vector (-dy, dx), a quarter
            // turn counter-clockwise from its direction in display coordinates. A link from (0,0)
            // to (10,0) with offset 2 is tested along y = 2. The reverse link between the same
            // nodes moves to y = -2, so the two directions can be told apart.
            if (offsetVal != 0) {
                double dx_d = toNodeDisplay.getX() - fromNodeDisplay.getX();
                double dy_d = toNodeDisplay.getY() - fromNodeDisplay.getY();
                double length_d = Math.sqrt(dx_d * dx_d + dy_d * dy_d);
                // Links shorter than 1e-6 have no usable direction and are tested unshifted, which
                // also avoids dividing by a near-zero length.
                if (length_d > 1e-6) {
                    offX_display = (-dy_d / length_d) * offsetVal;
                    offY_display = (dx_d / length_d) * offsetVal;
                }
            }

            Point2D fromScreen = panel.getViewState().worldToScreen(fromNodeDisplay.getX() + offX_display, fromNodeDisplay.getY() + offY_display);
            Point2D toScreen = panel.getViewState().worldToScreen(toNodeDisplay.getX() + offX_display, toNodeDisplay.getY() + offY_display);

            // ptSegDistSq measures to the nearest point of the segment, clamped to its ends, so a
            // click beyond a link's end is measured to that end.
            double distSqScreen = Line2D.ptSegDistSq(fromScreen.getX(), fromScreen.getY(), toScreen.getX(), toScreen.getY(),
                    screenPoint.x, screenPoint.y);

            if (distSqScreen < effectiveToleranceSq_Screen && distSqScreen < bestDistSq) {
                bestDistSq = distSqScreen;
                closestLink = link;
            }
        }
        return (closestLink != null) ? new LinkHit(closestLink, bestDistSq) : null;
    }

    /**
     * Searches all transit layers for the nearest visible stop facility; the earlier layer wins a
     * tie.
     */
    public PtStopFacility findStopFacilityAtScreenPos(Point screenPoint, double tolerancePx) {
        PtStopFacility closest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (TransitManager transitLayer : panel.getTransitLayers()) {
            StopHit hit = findStopInLayer(screenPoint, tolerancePx, transitLayer);
            if (hit != null && hit.distSq < bestDistSq) {
                bestDistSq = hit.distSq;
                closest = hit.stop;
            }
        }
        return closest;
    }

    /**
     * Returns a stop only from the edit transit layer, and only when that layer belongs to the
     * edit network.
     */
    public PtStopFacility findEditableStopFacilityAtScreenPos(Point screenPoint, double tolerancePx) {
        if (!panel.editTransitLayerIsInEditNetwork()) return null;
        StopHit hit = findStopInLayer(screenPoint, tolerancePx, panel.getEditTransitLayer());
        return (hit != null) ? hit.stop : null;
    }

    private record StopHit(PtStopFacility stop, double distSq) {}

    /**
     * Returns null when the layer is null, not drawing stops or without a loaded schedule, when
     * the box cannot be converted, or when no stop is within reach.
     */
    private StopHit findStopInLayer(Point screenPoint, double tolerancePx, TransitManager transitLayer) {
        if (transitLayer == null || !transitLayer.getDrawStops() || !transitLayer.isTransitScheduleLoaded())
            return null;

        Envelope searchEnvelope = getNativeSearchEnvelope(screenPoint, tolerancePx);
        if (searchEnvelope == null) return null;

        List<Id<PtStopFacility>> candidates = transitLayer.getStopSpatialIndex().query(searchEnvelope);
        if (candidates.isEmpty()) return null;

        PtStopFacility closestStop = null;
        double minScreenDistSq = Double.POSITIVE_INFINITY;

        for (Id<PtStopFacility> stopId : candidates) {
            PtStopFacility stop = transitLayer.getTransitSchedule().getFacilities().get(stopId);
            if (stop == null || Boolean.FALSE.equals(
                    transitLayer.getStopStyler().getRuleForStop(stop, panel).getVisible())) continue;

            MStudioCoord stopDisplayCoord = getDisplayCoord(stop.getCoord());
            Point2D stopCenterScreen = panel.getViewState().worldToScreen(stopDisplayCoord.getX(), stopDisplayCoord.getY());

            // Stop size is a world-unit diameter scaled to pixels with no floor. With size 20,
            // scale 0.25 and tolerance 3, the reach is 2.5 + 3 = 5.5 pixels, a squared distance
            // under 30.25.
            double stopScreenRadius = (transitLayer.getStopSize() / 2.0) * panel.getViewState().getScale();
            double effectiveTotalRadius_Screen = stopScreenRadius + tolerancePx;

            double distSq_Screen = screenPoint.distanceSq(stopCenterScreen);

            if (distSq_Screen < (effectiveTotalRadius_Screen * effectiveTotalRadius_Screen) && distSq_Screen < minScreenDistSq) {
                minScreenDistSq = distSq_Screen;
                closestStop = stop;
            }
        }
        return (closestStop != null) ? new StopHit(closestStop, minScreenDistSq) : null;
    }

    /**
     * Collects every route hit from all transit layers, in layer order. The lists of separate
     * layers are joined without removing duplicates.
     */
    public List<PtRoute> findTransitRoutesAtScreenPos(Point screenPoint, double tolerancePx) {
        List<PtRoute> all = new ArrayList<>();
        for (TransitManager transitLayer : panel.getTransitLayers()) {
            all.addAll(findTransitRoutesInLayer(screenPoint, tolerancePx, transitLayer));
        }
        return all;
    }

    /**
     * Returns an empty list, not null, when there is no edit transit layer or it lies outside the
     * edit network.
     */
    public List<PtRoute> findEditableTransitRoutesAtScreenPos(Point screenPoint, double tolerancePx) {
        TransitManager editLayer = panel.getEditTransitLayer();
        if (editLayer == null || !panel.editTransitLayerIsInEditNetwork()) return Collections.emptyList();
        return findTransitRoutesInLayer(screenPoint, tolerancePx, editLayer);
    }

    /**
     * Tests each candidate route link by link and returns every route with a link within the pixel
     * tolerance, not just the nearest. Link geometry comes from the layer's own network when it
     * has one, otherwise from the panel's network. The list is empty when lines are not drawn, the
     * schedule is not loaded, the route index is missing or empty, the box cannot be converted, or
     * nothing hits.
     */
    private List<PtRoute> findTransitRoutesInLayer(Point screenPoint, double tolerancePx, TransitManager transitManager) {
        ViewState viewState = panel.getViewState();
        Network network = transitManager.getNetwork() != null ? transitManager.getNetwork() : panel.getNetwork();
        Quadtree routeIndex = transitManager.getRouteSpatialIndex();

        if (!transitManager.getDrawTransitLines() || !transitManager.isTransitScheduleLoaded()
                || routeIndex == null || routeIndex.isEmpty()) return Collections.emptyList();

        // Builds the same box as getNativeSearchEnvelope: tolerance divided by view scale,
        // converted through its top-left and bottom-right corners.
        double worldTolerance = tolerancePx / viewState.getScale();
        Point2D clickWorldPos = viewState.screenToWorld(screenPoint);
        Envelope queryEnvelopeDisplay = new Envelope(
                clickWorldPos.getX() - worldTolerance, clickWorldPos.getX() + worldTolerance,
                clickWorldPos.getY() - worldTolerance, clickWorldPos.getY() + worldTolerance
        );

        Envelope queryEnvelopeNative;
        if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
            MStudioCoord topLeftNative = transformer.transformOsmToMatsim(new MStudioCoord(
                    queryEnvelopeDisplay.getMinX(), queryEnvelopeDisplay.getMaxY()));
            MStudioCoord bottomRightNative = transformer.transformOsmToMatsim(new MStudioCoord(
                    queryEnvelopeDisplay.getMaxX(), queryEnvelopeDisplay.getMinY()));
            if (topLeftNative == null || bottomRightNative == null) return Collections.emptyList();
            queryEnvelopeNative = new Envelope(topLeftNative.getX(), bottomRightNative.getX(),
                    bottomRightNative.getY(), topLeftNative.getY());
        } else {
            queryEnvelopeNative = queryEnvelopeDisplay;
        }

        // The raw quadtree returns an untyped list, read here as route ids.
        @SuppressWarnings("unchecked")
        List<Id<PtRoute>> candidateRouteIds = routeIndex.query(queryEnvelopeNative);
        if (candidateRouteIds.isEmpty()) return Collections.emptyList();

        List<PtRoute> foundRoutes = new ArrayList<>();
        Set<Id<PtRoute>> addedRouteIds = new HashSet<>();

        for (Id<PtRoute> routeId : candidateRouteIds) {
            // The same id can come back from the index more than once. Ids already accepted are
            // skipped, while an id that failed its test is simply tested again.
            if (addedRouteIds.contains(routeId)) continue;
            // The owning line resolves the id to a route. Ids without a line, routes without a
            // network route, and routes hidden by the line styler are skipped.
            PtLine parentLine = transitManager.findParentLine(routeId);
            if (parentLine == null) continue;

            PtRoute route = parentLine.getRoutes().get(routeId);
            if (route == null || route.getNetworkRoute() == null) continue;
            if (Boolean.FALSE.equals(transitManager.getLineStyler().getRule(route, panel).getVisible())) continue;

            // The links to test are the start link, then the middle links, then the end link
            // unless it repeats the last one. Start A, links B and C, end C gives A, B, C. End D
            // gives A, B, C, D. Start A with no middle links and end A gives just A.
            List<Id<Link>> allRouteLinkIds = new ArrayList<>();
            NetworkRoute networkRoute = route.getNetworkRoute();
            if (networkRoute.getStartLinkId() != null) allRouteLinkIds.add(networkRoute.getStartLinkId());
            if (networkRoute.getLinkIds() != null) allRouteLinkIds.addAll(networkRoute.getLinkIds());
            if (networkRoute.getEndLinkId() != null && (allRouteLinkIds.isEmpty()
                    || !allRouteLinkIds.get(allRouteLinkIds.size() - 1).equals(networkRoute.getEndLinkId())))
                allRouteLinkIds.add(networkRoute.getEndLinkId());

            for (Id<Link> linkId : allRouteLinkIds) {
                Link link = network.getLinks().get(linkId);
                if (link == null) continue;

                MStudioCoord fromDisplay = getDisplayCoord(link.getFromNode().getCoord());
                MStudioCoord toDisplay = getDisplayCoord(link.getToNode().getCoord());

                double offX = 0, offY = 0;
                // The panel's transit offset for this layer is multiplied by 1.3 and applied
                // sideways with the same quarter-turn normal as the link test. The tested segment
                // therefore lies beside the link's centre line by that amount.
                double pureTransitVisualOffset = panel.linkOffsetFor(transitManager);
                double effectiveOffset = pureTransitVisualOffset * 1.3;
                if (Math.abs(effectiveOffset) > 1e-9) {
                    double dx = toDisplay.getX() - fromDisplay.getX();
                    double dy = toDisplay.getY() - fromDisplay.getY();
                    double len = Math.sqrt(dx * dx + dy * dy);
                    // A zero-length link keeps no offset.
                    if (len > 0) { offX = (-dy / len) * effectiveOffset; offY = (dx / len) * effectiveOffset; }
                }

                Point2D fromScreen = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
                Point2D toScreen = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);
                double distance = Line2D.ptSegDist(fromScreen.getX(), fromScreen.getY(),
                        toScreen.getX(), toScreen.getY(), screenPoint.x, screenPoint.y);

                // A route is accepted on its first link within the tolerance, with no allowance
                // for line width. The break stops testing the rest of its links.
                if (distance <= tolerancePx) {
                    foundRoutes.add(route);
                    addedRouteIds.add(routeId);
                    break;
                }
            }
        }
        return foundRoutes;
    }

    /**
     * Returns the first route of the combined list, so the choice follows layer and index order
     * rather than distance.
     */
    public PtRoute findTransitRouteAtScreenPos(Point screenPoint, double tolerancePx) {
        List<PtRoute> found = findTransitRoutesAtScreenPos(screenPoint, tolerancePx);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Finds the nearest visible vehicle across all events layers that draw vehicles and have
     * analysed vehicle movements. Positions are taken at the panel's current time, on the network
     * the panel assigns to each layer. The hit is wrapped with the layer id, so the caller knows
     * which layer it came from.
     */
    public VehicleFromEvents findVehicleAtScreenPos(Point screenPoint, double tolerancePx) {
        VehicleFromEvents closest = null;
        double minScreenDistSq = Double.POSITIVE_INFINITY;

        for (EventsProcessing eventsLayer : panel.getEventsLayers()) {
            if (eventsLayer.getDrawVehicles() && eventsLayer.isVehicleMovementsAnalyzed()) {
                // The layer's transit layer, if any, supplies the vehicle set handed to the
                // styler; without one, the styler gets null.
                TransitManager transitLayer = panel.transitLayerFor(eventsLayer);
                double vehicleWorldRadius = eventsLayer.getVehicleSize() / 2.0;
                // Vehicle size is a world diameter scaled to pixels, with the tolerance added
                // before squaring. Size 6, scale 1 and tolerance 4 give 7 pixels, a squared
                // distance under 49.
                double vehicleScreenRadius = vehicleWorldRadius * panel.getViewState().getScale();
                double effectiveTotalRadiusSq_Screen = (vehicleScreenRadius + tolerancePx) * (vehicleScreenRadius + tolerancePx);

                List<VehicleMovementHandler.RenderableVehicle> vehiclesOnScreen = eventsLayer.getVehiclePositionsAtTime(
                        panel.getCurrentTime(), panel.networkFor(eventsLayer));
                // This layer is set as the panel's events-layer context while its vehicles are
                // styled. The finally block clears it even if a styler call throws, so it is not
                // left set after this layer.
                panel.setEventsLayerInContext(eventsLayer);
                try {
                    for (VehicleMovementHandler.RenderableVehicle rv : vehiclesOnScreen) {
                        if (Boolean.FALSE.equals(eventsLayer.getVehicleStyler()
                                .getRuleForVehicleId(rv.id(),
                                        transitLayer != null ? transitLayer.getVehicles() : null, panel)
                                .getVisible())) continue;

                        // Vehicle positions are native coordinates and go through getDisplayCoord
                        // like every stored coordinate.
                        MStudioCoord worldCoord = new MStudioCoord(rv.x(), rv.y());
                        MStudioCoord displayCoord = getDisplayCoord(worldCoord);

                        Point2D vehicleCenterScreen = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());
                        double distSq_Screen = screenPoint.distanceSq(vehicleCenterScreen);

                        // The best distance is shared across layers, so this keeps the single
                        // nearest vehicle overall.
                        if (distSq_Screen < effectiveTotalRadiusSq_Screen && distSq_Screen < minScreenDistSq) {
                            minScreenDistSq = distSq_Screen;
                            closest = new VehicleFromEvents(eventsLayer.getLayerId(), rv);
                        }
                    }
                } finally {
                    panel.setEventsLayerInContext(null);
                }
            }
        }
        return closest;
    }

    /**
     * Finds the nearest visible activity among those active at the panel's current time. Each
     * events layer counts only if it draws activities and has analysed activity events. The view
     * scale is read once for all layers.
     */
    public ActivityFromEvents findActivityAtScreenPos(Point screenPoint, double tolerancePx) {
        ActivityFromEvents closest = null;
        double minScreenDistSq = Double.POSITIVE_INFINITY;
        double currentScale = panel.getViewState().getScale();

        for (EventsProcessing eventsLayer : panel.getEventsLayers()) {
            if (eventsLayer.getDrawActivities() && eventsLayer.isActivityEventsAnalyzed()) {
                Set<de.quavario.analysis.ActivityAnalysisHandler.PersonActivityInfo> activeActivities = eventsLayer.getActivityAnalysisHandler()
                        .getActivitiesAtTimeIncremental(panel.getCurrentTime());

                // Layers with no active activities at this time are skipped before any geometry
                // work.
                if (activeActivities == null || activeActivities.isEmpty()) continue;

                Network ownNetwork = panel.networkFor(eventsLayer);
                double activityWorldRadius = eventsLayer.getActivitySize() / 2.0;
                double activityScreenRadius = activityWorldRadius * currentScale;
                double effectiveTotalRadiusSq_Screen = (activityScreenRadius + tolerancePx)
                        * (activityScreenRadius + tolerancePx);

                for (de.quavario.analysis.ActivityAnalysisHandler.PersonActivityInfo activity : activeActivities) {
                    if (Boolean.FALSE.equals(eventsLayer.getActivityStyler()
                            .getRuleForActivity(activity).getVisible())) continue;

                    // An activity without its own coordinate is placed at the coordinate of its
                    // link on the layer's network. It is skipped when it has no link id, when the
                    // layer has no network, or when the link is not found.
                    MStudioCoord matsimCoord = activity.coord();
                    if (matsimCoord == null) {
                        if (activity.linkId() != null && ownNetwork != null) {
                            Link link = ownNetwork.getLinks().get(activity.linkId());
                            if (link != null) matsimCoord = link.getCoord();
                            else continue;
                        } else continue;
                    }

                    MStudioCoord displayCoord = getDisplayCoord(matsimCoord);
                    if (displayCoord == null) continue;

                    Point2D activityCenterScreen = panel.getViewState()
                            .worldToScreen(displayCoord.getX(), displayCoord.getY());

                    double distSq_Screen = screenPoint.distanceSq(activityCenterScreen);
                    if (distSq_Screen < effectiveTotalRadiusSq_Screen && distSq_Screen < minScreenDistSq) {
                        minScreenDistSq = distSq_Screen;
                        closest = new ActivityFromEvents(eventsLayer.getLayerId(), activity);
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Finds the nearest visible count station across count layers. One native box from the click
     * is shared by all layers. Each station is placed at its link's coordinate on the network the
     * panel assigns to that layer, so a station whose link is absent is skipped.
     */
    public CountStation findCountAtScreenPos(Point p, double tolerancePx) {
        Envelope searchEnvelope = getNativeSearchEnvelope(p, tolerancePx);
        if (searchEnvelope == null) return null;

        CountStation closestCount = null;
        double minScreenDistSq = Double.POSITIVE_INFINITY;
        double currentViewScale = panel.getViewState().getScale();
        double currentTime = panel.getCurrentTime();

        for (CountsManager cm : panel.getCountsLayers()) {
            if (!cm.isVisible() || !cm.hasData() || cm.getSpatialIndex() == null) continue;

            // Layers without a network cannot place their stations and are skipped.
            Network network = panel.networkFor(cm);
            if (network == null) continue;

            @SuppressWarnings("unchecked")
            List<CountStation> candidates = cm.getSpatialIndex().query(searchEnvelope);
            if (candidates.isEmpty()) continue;

            double globalSizeScale = cm.getScale();

            for (CountStation count : candidates) {
                Link link = network.getLinks().get(count.getLinkId());
                if (link == null) continue;

                if (Boolean.FALSE.equals(cm.getStyler().getRuleForCount(count, panel).getVisible())) continue;

                MStudioCoord displayCoord = getDisplayCoord(link.getCoord());
                Point2D centerScreen = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());

                // The marker grows with the logarithm of the volume at the current time: diameter
                // = ln(volume + 2) × layer scale × rule width × view scale. The +2 keeps the
                // factor above zero at volume 0, where ln 2 ≈ 0.69. With layer scale 10, width 1
                // and view scale 1, volume 0 gives a radius of about 3.5 pixels, raised to the
                // 5-pixel floor. Volume 98 gives ln 100 ≈ 4.6 and a radius of about 23. The
                // tolerance is then added before squaring.
                StyleRule rule = cm.getStyler().getRuleForCount(count, panel);
                double volume = cm.getVolumeAtTime(count, currentTime);

                double dynamicFactor = Math.log(volume + 2);
                double screenDiameter = (dynamicFactor * globalSizeScale * rule.getWidth() * currentViewScale);
                double screenRadius = screenDiameter / 2.0;

                double hitRadius = Math.max(screenRadius, 5.0);
                double effectiveRadiusSq = (hitRadius + tolerancePx) * (hitRadius + tolerancePx);

                double distSq = p.distanceSq(centerScreen);

                if (distSq < effectiveRadiusSq && distSq < minScreenDistSq) {
                    minScreenDistSq = distSq;
                    closestCount = count;
                }
            }
        }
        return closestCount;
    }

    /**
     * Finds the nearest visible train at the panel's current time, treating each train as the
     * straight segment from its head to its tail in screen space. Returns null when there is no
     * train manager or train states are not drawn.
     */
    public TrainStatesProcessing.RenderableTrain findTrainAtScreenPos(Point screenPoint, double tolerancePx) {
        TrainStatesProcessing manager = panel.getTrainStatesManager();
        if (manager == null || !panel.getDrawTrainStates()) return null;

        List<TrainStatesProcessing.RenderableTrain> trains = manager.getTrainPositionsAtTime(
                panel.getCurrentTime());
        TrainStatesProcessing.RenderableTrain closestTrain = null;
        double minDistanceSqScreen = Double.POSITIVE_INFINITY;

        for (TrainStatesProcessing.RenderableTrain train : trains) {
            if (Boolean.FALSE.equals(panel.getTrainStyler().getRuleForTrain(train).getVisible())) continue;

            // Head and tail are native coordinates. A train of zero length becomes a point, and
            // the segment distance is then the distance to that point.
            MStudioCoord headDisplay = getDisplayCoord(train.head());
            MStudioCoord tailDisplay = getDisplayCoord(train.tail());
            Point2D headScreen = panel.getViewState().worldToScreen(headDisplay.getX(), headDisplay.getY());
            Point2D tailScreen = panel.getViewState().worldToScreen(tailDisplay.getX(), tailDisplay.getY());

            Line2D.Double lineSegmentScreen = new Line2D.Double(headScreen, tailScreen);
            double distSq = lineSegmentScreen.ptSegDistSq(screenPoint);
            StylerTrain styler = panel.getTrainStyler();
            // The width starts from the panel's train width in world units. It is multiplied by
            // the rule width only when that is zero or more; a negative rule width leaves the base
            // width. The result is scaled to pixels, floored at 1, and half of it is added to the
            // tolerance. Width 3, rule 2, scale 0.5 and tolerance 4 give 3 pixels and a reach of
            // 5.5, a squared distance under 30.25.
            double trainWidthWorld = panel.getTrainWidth();
            if (styler != null) {
                StyleRule rule = styler.getRuleForTrain(train);
                if (rule.getWidth() >= 0) {
                    trainWidthWorld *= rule.getWidth();
                }
            }
            double trainWidthScreen = Math.max(1.0, trainWidthWorld * panel.getViewState().getScale());
            double effectiveToleranceSq = (tolerancePx + trainWidthScreen / 2.0) * (tolerancePx + trainWidthScreen / 2.0);

            if (distSq < effectiveToleranceSq && distSq < minDistanceSqScreen) {
                minDistanceSqScreen = distSq;
                closestTrain = train;
            }
        }
        return closestTrain;
    }

    /**
     * Searches all population layers for the nearest plan activity and returns its PlanElementId;
     * earlier layers win ties.
     */
    public PlanElementId findPlanActivityAtScreenPos(Point screenPoint, double tolerancePx) {
        PlanElementId closest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (PopulationManager popLayer : panel.getPopulationLayers()) {
            PlanHit hit = findPlanActivityInLayer(screenPoint, tolerancePx, popLayer);
            if (hit != null && hit.distSq < bestDistSq) {
                bestDistSq = hit.distSq;
                closest = hit.id;
            }
        }
        return closest;
    }

    /**
     * Activity search limited to the edit population layer.
     */
    public PlanElementId findEditablePlanActivityAtScreenPos(Point screenPoint, double tolerancePx) {
        PlanHit hit = findPlanActivityInLayer(screenPoint, tolerancePx, panel.getEditPopulationLayer());
        return (hit != null) ? hit.id : null;
    }

    /**
     * Leg search limited to the edit population layer.
     */
    public PlanElementId findEditablePlanLegAtScreenPos(Point screenPoint, double tolerancePx) {
        PlanHit hit = findPlanLegInLayer(screenPoint, tolerancePx, panel.getEditPopulationLayer());
        return (hit != null) ? hit.id : null;
    }

    private record PlanHit(PlanElementId id, double distSq) {}

    /**
     * Returns the nearest visible activity of a person's active plan. Index entries can name any
     * plan, but only the selected plan counts, or the first plan when none is selected; entries of
     * other plans are ignored. Returns null for a null layer, activities not drawn, no data, an
     * unconvertible box, or no hit.
     */
    private PlanHit findPlanActivityInLayer(Point screenPoint, double tolerancePx, PopulationManager popManager) {
        if (popManager == null || !popManager.getDrawActivities() || !popManager.hasData()) return null;
        Envelope searchEnvelope = getNativeSearchEnvelope(screenPoint, tolerancePx);
        if (searchEnvelope == null) return null;
        List<PlanElementId> candidates = popManager.getActivitySpatialIndex().query(searchEnvelope);
        if (candidates.isEmpty()) return null;

        double minScreenDistSq = Double.POSITIVE_INFINITY;
        PlanElementId closestActivityId = null;

        for (PlanElementId id : candidates) {
            Person person = popManager.getPopulation().getPersons().get(id.personId());
            // A stale person or an index beyond the person's plan count is skipped.
            if (person == null || id.planIndex() >= person.getPlans().size()) continue;
            Plan plan = person.getPlans().get(id.planIndex());

            Plan activePlan = person.getSelectedPlan();
            if (activePlan == null && !person.getPlans().isEmpty()) activePlan = person.getPlans().get(0);
            // Plans are compared by reference, so the entry must point at the very plan object
            // that is active.
            if (plan != activePlan) continue;

            // The element index must lie inside the plan and name an activity. An index that now
            // points at a leg is skipped.
            if (plan != null && id.elementIndex() < plan.getPlanElements().size() &&
                    plan.getPlanElements().get(id.elementIndex()) instanceof PlanActivity act) {
                if (Boolean.FALSE.equals(popManager.getActivityStyler().getRuleForActivity(person, act).getVisible())) continue;

                MStudioCoord displayCoord = getDisplayCoord(act.getCoord());
                Point2D activityCenterScreen = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());
                // Activity size is a world diameter scaled to pixels with no floor. Size 10, scale
                // 0.5 and tolerance 3 give a reach of 5.5 pixels.
                double activityScreenRadius = (popManager.getActivitySize() / 2.0) * panel.getViewState().getScale();
                double effectiveRadiusSq = (activityScreenRadius + tolerancePx) * (activityScreenRadius + tolerancePx);

                double distSq = screenPoint.distanceSq(activityCenterScreen);
                if (distSq < effectiveRadiusSq && distSq < minScreenDistSq) {
                    minScreenDistSq = distSq;
                    closestActivityId = id;
                }
            }
        }
        return (closestActivityId != null) ? new PlanHit(closestActivityId, minScreenDistSq) : null;
    }

    /**
     * Searches all population layers for the nearest plan leg; earlier layers win ties.
     */
    public PlanElementId findPlanLegAtScreenPos(Point screenPoint, double tolerancePx) {
        PlanElementId closest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (PopulationManager popLayer : panel.getPopulationLayers()) {
            PlanHit hit = findPlanLegInLayer(screenPoint, tolerancePx, popLayer);
            if (hit != null && hit.distSq < bestDistSq) {
                bestDistSq = hit.distSq;
                closest = hit.id;
            }
        }
        return closest;
    }

    /**
     * Returns the nearest visible leg, drawn as a straight segment between the activities on
     * either side of it. Any plan whose index is in range is accepted; there is no selected-plan
     * test here. The index box uses twice the pixel tolerance.
     */
    private PlanHit findPlanLegInLayer(Point screenPoint, double tolerancePx, PopulationManager popManager) {
        if (popManager == null || !popManager.getDrawLegs() || !popManager.hasData()) return null;
        Envelope searchEnvelope = getNativeSearchEnvelope(screenPoint, tolerancePx * 2);
        if (searchEnvelope == null) return null;
        List<PlanElementId> candidates = popManager.getLegSpatialIndex().query(searchEnvelope);
        if (candidates.isEmpty()) return null;

        double minScreenDistSq = Double.POSITIVE_INFINITY;
        PlanElementId closestLegId = null;

        for (PlanElementId id : candidates) {
            Person person = popManager.getPopulation().getPersons().get(id.personId());
            if (person == null) continue;
            // A stale index beyond the person's plan count is skipped.
            if (id.planIndex() >= person.getPlans().size()) continue;
            Plan plan = person.getPlans().get(id.planIndex());
            if (plan == null) continue;
            List<PlanElement> elements = plan.getPlanElements();
            // A leg needs an element before and after it, so index 0 and the last index are
            // rejected before the neighbours are read. With elements activity, leg, activity, only
            // index 1 qualifies.
            if (id.elementIndex() <= 0 || id.elementIndex() >= elements.size() - 1 ||
                    !(elements.get(id.elementIndex()) instanceof PlanLeg leg)) continue;

            if (Boolean.FALSE.equals(popManager.getLegStyler().getRuleForLeg(person, leg).getVisible())) continue;
            // A leg whose neighbours are not both activities cannot be placed and is skipped.
            if (!(elements.get(id.elementIndex() - 1) instanceof PlanActivity fromAct) ||
                    !(elements.get(id.elementIndex() + 1) instanceof PlanActivity toAct)) continue;

            Point2D fromScreen = panel.getViewState().worldToScreen(getDisplayCoord(fromAct.getCoord()));
            Point2D toScreen = panel.getViewState().worldToScreen(getDisplayCoord(toAct.getCoord()));

            double distSq = Line2D.ptSegDistSq(fromScreen.getX(), fromScreen.getY(), toScreen.getX(), toScreen.getY(),
                    screenPoint.x, screenPoint.y);
            // Leg width is scaled to pixels and floored at 1, and half of it widens the tolerance,
            // as for links.
            double legScreenWidth = Math.max(1, popManager.getLegWidth() * panel.getViewState().getScale());
            double effectiveToleranceSq = (tolerancePx + legScreenWidth / 2.0) * (tolerancePx + legScreenWidth / 2.0);

            if (distSq < effectiveToleranceSq && distSq < minScreenDistSq) {
                minScreenDistSq = distSq;
                closestLegId = id;
            }
        }
        return (closestLegId != null) ? new PlanHit(closestLegId, minScreenDistSq) : null;
    }

    /**
     * Finds the nearest visible person among positions computed at the panel's current time. Each
     * events layer counts only if it draws persons and has a person movement handler. No
     * events-layer context is set around the styler here, unlike the vehicle search.
     */
    public PersonFromEvents findPersonAtScreenPos(Point screenPoint, double tolerancePx) {
        PersonFromEvents closest = null;
        double minScreenDistSq = Double.POSITIVE_INFINITY;

        for (EventsProcessing eventsLayer : panel.getEventsLayers()) {
            if (eventsLayer.getDrawPersonsFromEvents() && eventsLayer.getPersonMovementHandler() != null) {
                double personWorldRadius = eventsLayer.getPersonSize() / 2.0;
                double personScreenRadius = personWorldRadius * panel.getViewState().getScale();
                double effectiveTotalRadiusSq_Screen = (personScreenRadius + tolerancePx) * (personScreenRadius + tolerancePx);

                List<PersonMovementHandler.RenderablePerson> personsOnScreen = eventsLayer.getPersonMovementHandler()
                        .getPersonPositionsAtTime(panel.getCurrentTime(), panel.networkFor(eventsLayer));

                for (PersonMovementHandler.RenderablePerson rp : personsOnScreen) {
                    if (Boolean.FALSE.equals(eventsLayer.getPersonStyler().getRuleForPerson(rp).getVisible())) continue;

                    MStudioCoord worldCoord = new MStudioCoord(rp.x(), rp.y());
                    MStudioCoord displayCoord = getDisplayCoord(worldCoord);

                    Point2D personCenterScreen = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());
                    double distSq_Screen = screenPoint.distanceSq(personCenterScreen);

                    if (distSq_Screen < effectiveTotalRadiusSq_Screen && distSq_Screen < minScreenDistSq) {
                        minScreenDistSq = distSq_Screen;
                        closest = new PersonFromEvents(eventsLayer.getLayerId(), rp);
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Returns the first element found under the click, trying searches in a fixed priority order.
     * The order runs annotations, event activities, vehicles, persons, plan activities, counts,
     * XYT points, stop differences, stops, nodes, facilities, difference zones and flows, trip
     * zones and flows, plan legs, trains, links, route differences, routes, polygons, DRT areas,
     * trips, then leg and DRT data. An earlier hit hides anything later, so a node on a link wins
     * over the link. Signals and DRT stops are searched only through their own methods.
     */
    public Object findElementAtScreenPos(Point p, double tolerancePx) {
        // The annotation search takes a world point, so the click is converted here and turned
        // back into pixels inside findAnnotationAt.
        AnnotationManager.Annotation clickedAnnotation = findAnnotationAt(panel.getViewState().screenToWorld(p), tolerancePx, panel);
        if (clickedAnnotation != null) return clickedAnnotation;
        ActivityFromEvents clickedEventActivity = findActivityAtScreenPos(p, tolerancePx);
        if (clickedEventActivity != null) return clickedEventActivity;
        VehicleFromEvents clickedVehicle = findVehicleAtScreenPos(p, tolerancePx);
        if (clickedVehicle != null) return clickedVehicle;
        PersonFromEvents clickedPerson = findPersonAtScreenPos(p, tolerancePx);
        if (clickedPerson != null) return clickedPerson;
        PlanElementId clickedPlanActivityId = findPlanActivityAtScreenPos(p, tolerancePx);
        if (clickedPlanActivityId != null) return clickedPlanActivityId;
        CountStation clickedCount = findCountAtScreenPos(p, tolerancePx);
        if (clickedCount != null) return clickedCount;
        // XYT points are tested only while the panel draws XYT data; several later searches are
        // gated on the panel's draw flags in the same way.
        XyTimePoint clickedXyPoint = panel.getDrawXyTimeData() ? findXYTAtScreenPos(p, tolerancePx) : null;
        if (clickedXyPoint != null) return clickedXyPoint;
        TransitComparisonManager.StopDiff clickedStopDiff = findTransitStopDiffAtScreenPos(p, tolerancePx);
        if (clickedStopDiff != null) return clickedStopDiff;
        PtStopFacility clickedStop = findStopFacilityAtScreenPos(p, tolerancePx);
        if (clickedStop != null) return clickedStop;
        Node clickedNode = findNodeAtScreenPos(p, tolerancePx);
        if (clickedNode != null) return clickedNode;
        Facility clickedFacility = findFacilityAtScreenPos(p, tolerancePx);
        if (clickedFacility != null) return clickedFacility;
        FlowComparisonManager.DiffZone clickedDiffZone = findFlowDiffZoneAtScreenPos(p);
        if (clickedDiffZone != null) return clickedDiffZone;
        FlowComparisonManager.DiffFlow clickedDiffFlow = findFlowDiffFlowAtScreenPos(p, tolerancePx);
        if (clickedDiffFlow != null) return clickedDiffFlow;
        TripsLayerManager.TripZone clickedZone = findTripZoneAtScreenPos(p);
        if (clickedZone != null) return clickedZone;
        TripsLayerManager.TripFlow clickedFlow = findTripFlowAtScreenPos(p, tolerancePx);
        if (clickedFlow != null) return clickedFlow;
        PlanElementId clickedPlanLegId = findPlanLegAtScreenPos(p, tolerancePx);
        if (clickedPlanLegId != null) return clickedPlanLegId;
        TrainStatesProcessing.RenderableTrain clickedTrain = findTrainAtScreenPos(p, tolerancePx);
        if (clickedTrain != null) return clickedTrain;
        Link clickedLink = findLinkAtScreenPos(p, tolerancePx);
        if (clickedLink != null) return clickedLink;
        // Route differences get twice the tolerance and transit routes one and a half times, so
        // with tolerance 4 they reach 8 and 6 pixels.
        TransitComparisonManager.RouteDiff clickedRouteDiff = findTransitRouteDiffAtScreenPos(p, tolerancePx * 2);
        if (clickedRouteDiff != null) return clickedRouteDiff;
        List<PtRoute> clickedRoutes = findTransitRoutesAtScreenPos(p, tolerancePx * 1.5);
        if (!clickedRoutes.isEmpty()) return clickedRoutes.get(0);
        PolygonLayerManager.PolygonFeature clickedPoly = findPolygonAtScreenPos(p);
        if (clickedPoly != null) return clickedPoly;
        de.quavario.studio.drt.DrtAreaManager.DrtPolygon clickedDrtArea = panel.getDrawDrtArea() ? findDrtAreaAtScreenPos(p) : null;
        if (clickedDrtArea != null) return clickedDrtArea;

        TripsLayerManager.SimpleTrip clickedTrip = panel.getDrawTrips() ? findTripAtScreenPos(p, tolerancePx) : null;
        if (clickedTrip != null) return clickedTrip;

        LegsLayerManager.LegZone clickedLegZone = panel.getDrawLegZones() ? findLegZoneAtScreenPos(p) : null;
        if (clickedLegZone != null) return clickedLegZone;

        LegsLayerManager.LegFlow clickedLegFlow = panel.getDrawLegFlows() ? findLegFlowAtScreenPos(p, tolerancePx) : null;
        if (clickedLegFlow != null) return clickedLegFlow;

        LegsLayerManager.SimpleLeg clickedLeg = panel.getDrawLegs() ? findLegAtScreenPos(p, tolerancePx) : null;
        if (clickedLeg != null) return clickedLeg;

        de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtZone clickedDrtZone = panel.getDrawDrtZones() ? findDrtZoneAtScreenPos(p) : null;
        if (clickedDrtZone != null) return clickedDrtZone;

        de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtFlow clickedDrtFlow = panel.getDrawDrtFlows() ? findDrtFlowAtScreenPos(p, tolerancePx) : null;
        if (clickedDrtFlow != null) return clickedDrtFlow;

        de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtLeg clickedDrtLeg = panel.getDrawDrtLegs() ? findDrtLegAtScreenPos(p, tolerancePx) : null;
        if (clickedDrtLeg != null) return clickedDrtLeg;

        return null;
    }

    /**
     * Finds the nearest visible DRT leg among the modes whose legs are visible, each leg being the
     * straight segment from its start to its end. The click is converted whenever an OSM
     * background is drawn, with no isTransformNeeded test. The box spans tolerance/scale world
     * units around that native point. A leg hits when it is strictly closer than the tolerance in
     * pixels; stroke width is not added.
     */
    public DrtLegsLayerManager.DrtLeg findDrtLegAtScreenPos(Point screenPos, double tolerancePx) {
        if (!panel.getDrawDrtLegs() || panel.getDrtDataRegistry() == null) return null;

        java.util.List<de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtMode> visibleModes =
                panel.getDrtDataRegistry().getVisibleModes(de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtLayerKind.LEGS);
        if (visibleModes.isEmpty()) return null;

        Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
        MStudioCoord nativePos = panel.getDrawOsmBackground()
                ? panel.getCoordinateTransformer().transformOsmToMatsim(
                new MStudioCoord(worldPos.getX(), worldPos.getY()))
                : new MStudioCoord(worldPos.getX(), worldPos.getY());
        if (nativePos == null) return null;

        double scale = panel.getViewState().getScale();
        double searchDist = tolerancePx / scale;
        Envelope env = new Envelope(nativePos.getX() - searchDist, nativePos.getX() + searchDist,
                nativePos.getY() - searchDist, nativePos.getY() + searchDist);

        de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtLeg bestLeg = null;
        // Distances here are plain, not squared, and start at Double.MAX_VALUE. The best is kept
        // across all modes.
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtMode drtMode : visibleModes) {
            @SuppressWarnings("unchecked")
            List<de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtLeg> candidates =
                    drtMode.getLegs().getLegSpatialIndex().query(env);

            for (de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtLeg leg : candidates) {
                if (Boolean.FALSE.equals(drtMode.getLegStyler().getRuleForLeg(leg, panel).getVisible())) continue;
                MStudioCoord s = getDisplayCoord(leg.start());
                MStudioCoord e = getDisplayCoord(leg.end());
                if (s == null || e == null) continue;
                Point2D p1 = panel.getViewState().worldToScreen(s.getX(), s.getY());
                Point2D p2 = panel.getViewState().worldToScreen(e.getX(), e.getY());
                double dist = Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(),
                        screenPos.getX(), screenPos.getY());
                if (dist < tolerancePx && dist < minDist) {
                    minDist = dist;
                    bestLeg = leg;
                }
            }
        }
        return bestLeg;
    }

    /**
     * Returns the first visible DRT zone whose shape contains the converted click point, in mode
     * and index order, rather than the nearest; zones ignore the tolerance.
     */
    public de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtZone findDrtZoneAtScreenPos(Point screenPos) {
        if (!panel.getDrawDrtZones() || panel.getDrtDataRegistry() == null) return null;

        java.util.List<de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtMode> visibleModes =
                panel.getDrtDataRegistry().getVisibleModes(de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtLayerKind.ZONES);
        if (visibleModes.isEmpty()) return null;

        Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
        MStudioCoord nativePos = panel.getDrawOsmBackground()
                ? panel.getCoordinateTransformer().transformOsmToMatsim(
                new MStudioCoord(worldPos.getX(), worldPos.getY()))
                : new MStudioCoord(worldPos.getX(), worldPos.getY());
        if (nativePos == null) return null;

        // A zero-size box at the click point pulls candidates from the index; the shape test then
        // decides.
        Envelope env = new Envelope(nativePos.getX(), nativePos.getX(), nativePos.getY(), nativePos.getY());

        for (de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtMode drtMode : visibleModes) {
            @SuppressWarnings("unchecked")
            List<de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtZone> candidates =
                    drtMode.getLegs().getZoneSpatialIndex().query(env);

            for (de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtZone z : candidates) {
                if (Boolean.FALSE.equals(drtMode.getZoneStyler().getRuleForZone(z, panel).getVisible())) continue;
                if (!z.shape().contains(nativePos.getX(), nativePos.getY())) continue;
                return z;
            }
        }
        return null;
    }

    /**
     * Finds the nearest visible DRT flow, drawn as a curve between the centres of its two zones.
     * Modes come from the registry's visible FLOWS set. Each mode supplies its own styler, width
     * scale and minimum count.
     */
    public de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtFlow findDrtFlowAtScreenPos(Point screenPos, double tolerancePx) {
        if (!panel.getDrawDrtFlows() || panel.getDrtDataRegistry() == null) return null;

        List<de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtMode> visibleModes =
                panel.getDrtDataRegistry().getVisibleModes(de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtLayerKind.FLOWS);
        if (visibleModes.isEmpty()) return null;

        Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
        double worldScale = panel.getViewState().getScale();
        double worldTol = tolerancePx / worldScale;
        // The index box adds the world length of 50 pixels to the tolerance. With tolerance 5 at
        // scale 0.1, the box reaches 50 + 500 = 550 world units each way.
        double queryBuffer = worldTol + (50.0 / worldScale);

        MStudioCoord nativePos = panel.getDrawOsmBackground()
                ? panel.getCoordinateTransformer().transformOsmToMatsim(
                new MStudioCoord(worldPos.getX(), worldPos.getY()))
                : new MStudioCoord(worldPos.getX(), worldPos.getY());
        if (nativePos == null) return null;

        org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope(
                nativePos.getX() - queryBuffer, nativePos.getX() + queryBuffer,
                nativePos.getY() - queryBuffer, nativePos.getY() + queryBuffer);

        de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtFlow closestFlow = null;
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtMode drtMode : visibleModes) {
            de.quavario.studio.drtFromCsv.DrtLegsLayerManager mgr = drtMode.getLegs();
            de.quavario.studio.style.StylerDrtFlow styler = drtMode.getFlowStyler();
            float globalScale = drtMode.getFlowWidthScale();
            int minCountThreshold = drtMode.getMinFlowCount();

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtFlow> candidates =
                    mgr.getFlowSpatialIndex().query(env);

            for (de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtFlow flow : candidates) {
                StyleRule rule = styler.getRuleForFlow(flow, panel);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;
                // Flows whose active count is below the mode's minimum are dropped before any
                // geometry; the same count sets the width below.
                int count = mgr.getActiveCount(flow.counts());
                if (count < minCountThreshold) continue;

                MStudioCoord fromDisplay = getDisplayCoord(flow.from().center());
                MStudioCoord toDisplay = getDisplayCoord(flow.to().center());
                if (fromDisplay == null || toDisplay == null) continue;

                double dx = toDisplay.getX() - fromDisplay.getX();
                double dy = toDisplay.getY() - fromDisplay.getY();
                // The curve is a quadratic Bézier. Its control point sits off the midpoint by 15%
                // of the from-to vector, turned a quarter turn counter-clockwise. From (0,0) to
                // (100,0), the midpoint is (50,0) and the control point is (50,15).
                double curveFactor = 0.15;
                double midX = (fromDisplay.getX() + toDisplay.getX()) / 2.0;
                double midY = (fromDisplay.getY() + toDisplay.getY()) / 2.0;
                double ctrlX = midX - (dy * curveFactor);
                double ctrlY = midY + (dx * curveFactor);

                // The three defining points are projected to the screen and the curve is rebuilt
                // there, so the distance test runs in pixels.
                Point2D p1 = panel.getViewState().worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                Point2D p2 = panel.getViewState().worldToScreen(toDisplay.getX(), toDisplay.getY());
                Point2D pc = panel.getViewState().worldToScreen(ctrlX, ctrlY);

                java.awt.geom.QuadCurve2D.Double screenCurve = new java.awt.geom.QuadCurve2D.Double(
                        p1.getX(), p1.getY(), pc.getX(), pc.getY(), p2.getX(), p2.getY());

                // Width in pixels is ln(count + 1) × rule width × mode scale, independent of zoom.
                // It is floored at 1 pixel when the rule width is positive. A count of 9 with
                // width 2 and scale 1 gives about 4.6 pixels, so the curve hits within 2.3 pixels
                // plus the tolerance.
                float screenPixelWidth = (float) (Math.log(count + 1) * rule.getWidth() * globalScale);
                if (rule.getWidth() > 0) screenPixelWidth = Math.max(1.0f, screenPixelWidth);
                double hitThreshold = (screenPixelWidth / 2.0) + tolerancePx;

                // With flatness 1.0, the iterator returns the curve as straight pieces lying
                // within one pixel of it, so only move-to and line-to segments need handling. The
                // smallest distance to any piece stands in for the distance to the curve.
                java.awt.geom.PathIterator pi = screenCurve.getPathIterator(null, 1.0);
                double[] coords = new double[6];
                double lastX = 0, lastY = 0;
                double localMinDist = Double.MAX_VALUE;

                while (!pi.isDone()) {
                    int type = pi.currentSegment(coords);
                    double currX = coords[0], currY = coords[1];
                    if (type == java.awt.geom.PathIterator.SEG_MOVETO) {
                        lastX = currX; lastY = currY;
                    } else if (type == java.awt.geom.PathIterator.SEG_LINETO) {
                        double segDist = java.awt.geom.Line2D.ptSegDist(lastX, lastY, currX, currY,
                                screenPos.getX(), screenPos.getY());
                        if (segDist < localMinDist) localMinDist = segDist;
                        lastX = currX; lastY = currY;
                    }
                    pi.next();
                }

                // The curve must lie within its threshold, a non-strict bound, and be closer than
                // the best flow so far across modes.
                if (localMinDist <= hitThreshold && localMinDist < minDist) {
                    minDist = localMinDist;
                    closestFlow = flow;
                }
            }
        }
        return closestFlow;
    }

    /**
     * Finds the nearest visible raw trip across trips layers that draw raw trips. Each trip is a
     * straight start-to-end segment in pixels and must be strictly closer than the tolerance. The
     * click is converted and the box rebuilt for every layer, though both depend only on the click
     * and the view.
     */
    public de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.SimpleTrip findTripAtScreenPos(Point screenPos,
                                                                                                      double tolerancePx) {
        de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.SimpleTrip bestTrip = null;
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.tripsLegsFromCsv.TripsLayerManager layer : panel.getTripsLayers()) {
            if (!layer.getDrawRaw() || !layer.hasData()) continue;
            Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
            MStudioCoord nativePos = panel.getDrawOsmBackground()
                    ? panel.getCoordinateTransformer().transformOsmToMatsim(
                    new MStudioCoord(worldPos.getX(), worldPos.getY()))
                    : new MStudioCoord(worldPos.getX(), worldPos.getY());
            if (nativePos == null) continue;

            double scale = panel.getViewState().getScale();
            // Tolerance 6 at scale 0.2 gives a box 30 world units each way around the native click
            // point.
            double searchDist = tolerancePx / scale;
            Envelope env = new Envelope(nativePos.getX() - searchDist, nativePos.getX() + searchDist,
                    nativePos.getY() - searchDist, nativePos.getY() + searchDist);

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.SimpleTrip> candidates =
                    layer.getTripSpatialIndex().query(env);

            for (de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.SimpleTrip trip : candidates) {
                if (Boolean.FALSE.equals(layer.getRawStyler().getRuleForTrip(trip, panel).getVisible())) continue;
                MStudioCoord s = getDisplayCoord(trip.start());
                MStudioCoord e = getDisplayCoord(trip.end());
                if (s == null || e == null) continue;
                Point2D p1 = panel.getViewState().worldToScreen(s.getX(), s.getY());
                Point2D p2 = panel.getViewState().worldToScreen(e.getX(), e.getY());

                double dist = java.awt.geom.Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(),
                        screenPos.getX(), screenPos.getY());
                if (dist < tolerancePx && dist < minDist) {
                    minDist = dist;
                    bestTrip = trip;
                }
            }
        }
        return bestTrip;
    }

    /**
     * Returns the first visible trip zone containing the click, in layer and index order, ignoring
     * the tolerance.
     */
    public de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.TripZone findTripZoneAtScreenPos(Point screenPos) {
        for (de.quavario.studio.tripsLegsFromCsv.TripsLayerManager layer : panel.getTripsLayers()) {
            if (!layer.getDrawZones() || !layer.hasData()) continue;
            Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
            MStudioCoord nativePos = panel.getDrawOsmBackground()
                    ? panel.getCoordinateTransformer().transformOsmToMatsim(
                    new MStudioCoord(worldPos.getX(), worldPos.getY()))
                    : new MStudioCoord(worldPos.getX(), worldPos.getY());
            if (nativePos == null) continue;
            // A zero-size box at the native click point; the shape test below decides containment.
            Envelope env = new Envelope(nativePos.getX(), nativePos.getX(), nativePos.getY(), nativePos.getY());

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.TripZone> candidates =
                    layer.getZoneSpatialIndex().query(env);

            for (de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.TripZone z : candidates) {
                if (Boolean.FALSE.equals(layer.getZoneStyler().getRuleForZone(z, panel).getVisible())) continue;
                if (!z.shape().contains(nativePos.getX(), nativePos.getY())) continue;
                return z;
            }
        }
        return null;
    }

    /**
     * Returns the first visible polygon feature covering the click point across the polygon
     * manager's visible layers. It uses covers, so points on the boundary count, unlike the DRT
     * area search. The click is converted only when a background is drawn and the transformer
     * needs a transform.
     */
    public de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature findPolygonAtScreenPos(Point screenPos) {
        if (panel.getPolygonManager() == null || !panel.getPolygonManager().hasData() || !panel.getPolygonManager().isVisible()) return null;
        Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
        MStudioCoord nativePos;
        if (!panel.getDrawOsmBackground() || !panel.getCoordinateTransformer().isTransformNeeded()) {
            nativePos = new MStudioCoord(worldPos.getX(), worldPos.getY());
        } else {
            nativePos = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(worldPos.getX(), worldPos.getY()));
        }
        if (nativePos == null) return null;
        Envelope env = new Envelope(nativePos.getX(), nativePos.getX(), nativePos.getY(), nativePos.getY());
        org.locationtech.jts.geom.Point p = new org.locationtech.jts.geom.GeometryFactory().createPoint(new org.locationtech.jts.geom.Coordinate(nativePos.getX(), nativePos.getY()));
        for (de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
            if (!layer.visible) continue;
            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(env);
            for (de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature poly : candidates) {
                if (Boolean.FALSE.equals(layer.styler.getRuleForPolygon(poly, panel).getVisible())) continue;
                if (!containsPoint(poly, p)) continue;
                return poly;
            }
        }
        return null;
    }

    /**
     * Uses the prepared geometry for the covers test when present, otherwise the plain geometry; a
     * feature with neither is never hit. If the covers test throws a runtime exception, the
     * bounding box of the plain geometry decides instead, which accepts any point inside that box.
     */
    private static boolean containsPoint(
            de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonFeature poly,
            org.locationtech.jts.geom.Point p
    ) {
        try {
            return poly.getPreparedGeometry() != null
                    ? poly.getPreparedGeometry().covers(p)
                    : (poly.getGeometry() != null && poly.getGeometry().covers(p));
        } catch (RuntimeException ignored) {
            return poly.getGeometry() != null && poly.getGeometry().getEnvelopeInternal().contains(p.getCoordinate());
        }
    }

    /**
     * The same curved hit test as the DRT flow search, applied to each trips layer that draws
     * flows, with that layer's styler, width scale and minimum count.
     */
    public de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.TripFlow findTripFlowAtScreenPos(Point screenPos,
                                                                                                        double tolerancePx) {
        de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.TripFlow closestFlow = null;
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.tripsLegsFromCsv.TripsLayerManager layer : panel.getTripsLayers()) {
            if (!layer.getDrawFlows() || !layer.hasData()) continue;

            Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
            double worldScale = panel.getViewState().getScale();
            double worldTol = tolerancePx / worldScale;
            // The index box widens the tolerance by the world length of 50 pixels, recomputed per
            // layer.
            double queryBuffer = worldTol + (50.0 / worldScale);

            MStudioCoord nativePos = panel.getDrawOsmBackground()
                    ? panel.getCoordinateTransformer().transformOsmToMatsim(
                    new MStudioCoord(worldPos.getX(), worldPos.getY()))
                    : new MStudioCoord(worldPos.getX(), worldPos.getY());
            if (nativePos == null) continue;

            Envelope env = new Envelope(
                    nativePos.getX() - queryBuffer, nativePos.getX() + queryBuffer,
                    nativePos.getY() - queryBuffer, nativePos.getY() + queryBuffer);

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.TripFlow> candidates =
                    layer.getFlowSpatialIndex().query(env);

            de.quavario.studio.style.StylerTripFlow styler = layer.getFlowStyler();
            float globalScale = layer.getFlowWidthScale();
            int minCountThreshold = layer.getMinFlowCount();

            for (de.quavario.studio.tripsLegsFromCsv.TripsLayerManager.TripFlow flow : candidates) {
                StyleRule rule = styler.getRuleForFlow(flow, panel);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                int count = layer.getActiveCount(flow.counts());
                // With a minimum of 5, a flow whose active count is 4 is skipped even if the click
                // lies on it.
                if (count < minCountThreshold) continue;

                MStudioCoord fromNative = flow.from().center();
                MStudioCoord toNative = flow.to().center();
                MStudioCoord fromDisplay = getDisplayCoord(fromNative);
                MStudioCoord toDisplay = getDisplayCoord(toNative);
                if (fromDisplay == null || toDisplay == null) continue;

                double dx = toDisplay.getX() - fromDisplay.getX();
                double dy = toDisplay.getY() - fromDisplay.getY();
                // From (0,0) to (0,40), the control point is (-6,20): the midpoint (0,20) moved by
                // -0.15 × 40 in x.
                double curveFactor = 0.15;
                double midX = (fromDisplay.getX() + toDisplay.getX()) / 2.0;
                double midY = (fromDisplay.getY() + toDisplay.getY()) / 2.0;
                double ctrlX = midX - (dy * curveFactor);
                double ctrlY = midY + (dx * curveFactor);

                Point2D p1 = panel.getViewState().worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                Point2D p2 = panel.getViewState().worldToScreen(toDisplay.getX(), toDisplay.getY());
                Point2D pc = panel.getViewState().worldToScreen(ctrlX, ctrlY);

                java.awt.geom.QuadCurve2D.Double screenCurve = new java.awt.geom.QuadCurve2D.Double(
                        p1.getX(), p1.getY(), pc.getX(), pc.getY(), p2.getX(), p2.getY());

                // A count of 0 gives ln 1 = 0, which the floor raises to 1 pixel when the rule
                // width is positive. With a rule width of 0, the curve hits only within the bare
                // tolerance.
                float screenPixelWidth = (float) (Math.log(count + 1) * rule.getWidth() * globalScale);
                if (rule.getWidth() > 0) screenPixelWidth = Math.max(1.0f, screenPixelWidth);
                double hitThreshold = (screenPixelWidth / 2.0) + tolerancePx;

                java.awt.geom.PathIterator pi = screenCurve.getPathIterator(null, 1.0);
                double[] coords = new double[6];
                double lastX = 0, lastY = 0;
                double localMinDist = Double.MAX_VALUE;

                while (!pi.isDone()) {
                    int type = pi.currentSegment(coords);
                    double currX = coords[0];
                    double currY = coords[1];

                    if (type == java.awt.geom.PathIterator.SEG_MOVETO) {
                        lastX = currX;
                        lastY = currY;
                    } else if (type == java.awt.geom.PathIterator.SEG_LINETO) {
                        double segDist = java.awt.geom.Line2D.ptSegDist(lastX, lastY, currX, currY,
                                screenPos.getX(), screenPos.getY());
                        if (segDist < localMinDist) localMinDist = segDist;
                        lastX = currX;
                        lastY = currY;
                    }
                    pi.next();
                }

                if (localMinDist <= hitThreshold && localMinDist < minDist) {
                    minDist = localMinDist;
                    closestFlow = flow;
                }
            }
        }
        return closestFlow;
    }

    /**
     * First visible difference zone containing the click across comparison layers that draw zones;
     * no tolerance and no nearest test.
     */
    public de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffZone
    findFlowDiffZoneAtScreenPos(Point screenPos) {
        for (de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager layer : panel.getFlowComparisonLayers()) {
            if (!layer.getDrawZones() || !layer.hasData()) continue;
            Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
            MStudioCoord nativePos = panel.getDrawOsmBackground()
                    ? panel.getCoordinateTransformer().transformOsmToMatsim(
                    new MStudioCoord(worldPos.getX(), worldPos.getY()))
                    : new MStudioCoord(worldPos.getX(), worldPos.getY());
            if (nativePos == null) continue;
            Envelope env = new Envelope(nativePos.getX(), nativePos.getX(), nativePos.getY(), nativePos.getY());

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffZone> candidates =
                    layer.getZoneSpatialIndex().query(env);

            for (de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffZone zone : candidates) {
                if (Boolean.FALSE.equals(layer.getZoneStyler().getRuleForZone(zone, panel).getVisible())) continue;
                if (!zone.shape().contains(nativePos.getX(), nativePos.getY())) continue;
                return zone;
            }
        }
        return null;
    }

    /**
     * Finds the nearest visible stop of the transit comparison when its stops are shown and
     * loaded. The index box adds twice the stop size, in world units, to the tolerance. Stops with
     * NaN coordinates are skipped.
     */
    public de.quavario.studio.diffMapTransit.TransitComparisonManager.StopDiff
    findTransitStopDiffAtScreenPos(Point screenPos, double tolerancePx) {
        de.quavario.studio.diffMapTransit.TransitComparisonManager mgr = panel.getTransitComparisonManager();
        if (mgr == null || !mgr.isStopsVisible() || !mgr.hasData() || mgr.getStopIndex() == null) return null;

        Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
        double scale = panel.getViewState().getScale();
        double worldTol = tolerancePx / scale;
        double queryBuffer = worldTol + mgr.getStopSize() * 2.0;

        MStudioCoord nativePos = panel.getDrawOsmBackground()
                ? panel.getCoordinateTransformer().transformOsmToMatsim(
                new MStudioCoord(worldPos.getX(), worldPos.getY()))
                : new MStudioCoord(worldPos.getX(), worldPos.getY());
        if (nativePos == null) return null;

        Envelope env = new Envelope(
                nativePos.getX() - queryBuffer, nativePos.getX() + queryBuffer,
                nativePos.getY() - queryBuffer, nativePos.getY() + queryBuffer);

        @SuppressWarnings("unchecked")
        List<de.quavario.studio.diffMapTransit.TransitComparisonManager.StopDiff> candidates =
                mgr.getStopIndex().query(env);

        de.quavario.studio.diffMapTransit.TransitComparisonManager.StopDiff closest = null;
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.diffMapTransit.TransitComparisonManager.StopDiff stop : candidates) {
            if (Double.isNaN(stop.getX()) || Double.isNaN(stop.getY())) continue;
            StyleRule rule = mgr.getStopStyler().getRuleForStop(stop, panel);
            if (Boolean.FALSE.equals(rule.getVisible())) continue;
            MStudioCoord display = getDisplayCoord(new MStudioCoord(stop.getX(), stop.getY()));
            if (display == null) continue;
            Point2D screen = panel.getViewState().worldToScreen(display.getX(), display.getY());
            // A null rule width counts as 1. The radius in pixels is stop size × rule width ×
            // scale / 2. Size 8, width 1.5 and scale 0.5 give 3 pixels, so with tolerance 4 a stop
            // hits at 7 pixels or less. Plain distances are compared here, not squares.
            double ruleWidth = rule.getWidth() != null ? rule.getWidth() : 1.0;
            double radiusPx = mgr.getStopSize() * ruleWidth * scale / 2.0;
            double distance = screen.distance(screenPos);
            if (distance <= radiusPx + tolerancePx && distance < minDist) {
                minDist = distance;
                closest = stop;
            }
        }
        return closest;
    }

    /**
     * Finds the nearest visible route of the transit comparison, tested along its stored polyline
     * rather than network links. Routes with fewer than two points cannot form a segment and are
     * skipped.
     */
    public de.quavario.studio.diffMapTransit.TransitComparisonManager.RouteDiff
    findTransitRouteDiffAtScreenPos(Point screenPos, double tolerancePx) {
        de.quavario.studio.diffMapTransit.TransitComparisonManager mgr = panel.getTransitComparisonManager();
        if (mgr == null || !mgr.isRoutesVisible() || !mgr.hasData() || mgr.getRouteIndex() == null) return null;

        Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
        double scale = panel.getViewState().getScale();
        // The index box adds twice the line width, in world units, to the tolerance.
        double queryBuffer = tolerancePx / scale + mgr.getLineWidth() * 2.0;

        MStudioCoord nativePos = panel.getDrawOsmBackground()
                ? panel.getCoordinateTransformer().transformOsmToMatsim(
                new MStudioCoord(worldPos.getX(), worldPos.getY()))
                : new MStudioCoord(worldPos.getX(), worldPos.getY());
        if (nativePos == null) return null;

        Envelope env = new Envelope(
                nativePos.getX() - queryBuffer, nativePos.getX() + queryBuffer,
                nativePos.getY() - queryBuffer, nativePos.getY() + queryBuffer);

        @SuppressWarnings("unchecked")
        List<de.quavario.studio.diffMapTransit.TransitComparisonManager.RouteDiff> candidates =
                mgr.getRouteIndex().query(env);

        de.quavario.studio.diffMapTransit.TransitComparisonManager.RouteDiff closest = null;
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.diffMapTransit.TransitComparisonManager.RouteDiff route : candidates) {
            List<de.quavario.studio.diffMapTransit.ScheduleSnapshot.Pt> geometry = route.getGeometry();
            if (geometry.size() < 2) continue;
            StyleRule rule = mgr.getRouteStyler().getRuleForRoute(route, panel);
            if (Boolean.FALSE.equals(rule.getVisible())) continue;
            double ruleWidth = rule.getWidth() != null ? rule.getWidth() : 1.0;
            // The reach is half of line width × rule width × scale in pixels, plus the tolerance.
            // Line width 4, rule width 1 and scale 0.5 give 1 pixel plus the tolerance.
            double hitThreshold = mgr.getLineWidth() * ruleWidth * scale / 2.0 + tolerancePx;

            Point2D previous = null;
            for (de.quavario.studio.diffMapTransit.ScheduleSnapshot.Pt pt : geometry) {
                MStudioCoord display = getDisplayCoord(new MStudioCoord(pt.x(), pt.y()));
                // A point that cannot be displayed breaks the line. Resetting previous keeps a
                // segment from bridging the gap.
                if (display == null) {
                    previous = null;
                    continue;
                }
                Point2D current = panel.getViewState().worldToScreen(display.getX(), display.getY());
                if (previous != null) {
                    double distance = Line2D.ptSegDist(previous.getX(), previous.getY(),
                            current.getX(), current.getY(), screenPos.getX(), screenPos.getY());
                    if (distance <= hitThreshold && distance < minDist) {
                        minDist = distance;
                        closest = route;
                    }
                }
                previous = current;
            }
        }
        return closest;
    }

    /**
     * Finds the nearest visible difference flow across comparison layers that draw flows, using
     * the same curved geometry as the other flow searches, with width following the absolute
     * difference.
     */
    public de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffFlow
    findFlowDiffFlowAtScreenPos(Point screenPos, double tolerancePx) {
        de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffFlow closestFlow = null;
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager layer : panel.getFlowComparisonLayers()) {
            if (!layer.getDrawFlows() || !layer.hasData()) continue;

            Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
            double worldScale = panel.getViewState().getScale();
            double worldTol = tolerancePx / worldScale;
            double queryBuffer = worldTol + (50.0 / worldScale);

            MStudioCoord nativePos = panel.getDrawOsmBackground()
                    ? panel.getCoordinateTransformer().transformOsmToMatsim(
                    new MStudioCoord(worldPos.getX(), worldPos.getY()))
                    : new MStudioCoord(worldPos.getX(), worldPos.getY());
            if (nativePos == null) continue;

            Envelope env = new Envelope(
                    nativePos.getX() - queryBuffer, nativePos.getX() + queryBuffer,
                    nativePos.getY() - queryBuffer, nativePos.getY() + queryBuffer);

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffFlow> candidates =
                    layer.getFlowSpatialIndex().query(env);

            de.quavario.studio.style.StylerFlowDiffFlow styler = layer.getFlowStyler();
            float globalScale = layer.getFlowWidthScale();
            int minAbsDiff = layer.getMinAbsDiff();

            for (de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.DiffFlow flow : candidates) {
                int absDiff = flow.absDiff();
                // A zero difference is skipped even when the minimum is 0, so only flows that
                // changed can be hit.
                if (absDiff == 0 || absDiff < minAbsDiff) continue;

                StyleRule rule = styler.getRuleForFlow(flow, panel);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                MStudioCoord fromDisplay = getDisplayCoord(flow.from().center());
                MStudioCoord toDisplay = getDisplayCoord(flow.to().center());
                if (fromDisplay == null || toDisplay == null) continue;

                double dx = toDisplay.getX() - fromDisplay.getX();
                double dy = toDisplay.getY() - fromDisplay.getY();
                double curveFactor = 0.15;
                double midX = (fromDisplay.getX() + toDisplay.getX()) / 2.0;
                double midY = (fromDisplay.getY() + toDisplay.getY()) / 2.0;
                double ctrlX = midX - (dy * curveFactor);
                double ctrlY = midY + (dx * curveFactor);

                Point2D p1 = panel.getViewState().worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                Point2D p2 = panel.getViewState().worldToScreen(toDisplay.getX(), toDisplay.getY());
                Point2D pc = panel.getViewState().worldToScreen(ctrlX, ctrlY);

                java.awt.geom.QuadCurve2D.Double screenCurve = new java.awt.geom.QuadCurve2D.Double(
                        p1.getX(), p1.getY(), pc.getX(), pc.getY(), p2.getX(), p2.getY());

                // A null rule width counts as 1. An absolute difference of 4 with width 1 and
                // scale 2 gives ln 5 × 2 ≈ 3.2 pixels.
                double ruleWidth = rule.getWidth() != null ? rule.getWidth() : 1.0;
                float screenPixelWidth = (float) (Math.log(absDiff + 1) * ruleWidth * globalScale);
                if (ruleWidth > 0) screenPixelWidth = Math.max(1.0f, screenPixelWidth);
                double hitThreshold = (screenPixelWidth / 2.0) + tolerancePx;

                java.awt.geom.PathIterator pi = screenCurve.getPathIterator(null, 1.0);
                double[] coords = new double[6];
                double lastX = 0, lastY = 0;
                double localMinDist = Double.MAX_VALUE;

                while (!pi.isDone()) {
                    int type = pi.currentSegment(coords);
                    double currX = coords[0];
                    double currY = coords[1];

                    if (type == java.awt.geom.PathIterator.SEG_MOVETO) {
                        lastX = currX;
                        lastY = currY;
                    } else if (type == java.awt.geom.PathIterator.SEG_LINETO) {
                        double segDist = java.awt.geom.Line2D.ptSegDist(lastX, lastY, currX, currY,
                                screenPos.getX(), screenPos.getY());
                        if (segDist < localMinDist) localMinDist = segDist;
                        lastX = currX;
                        lastY = currY;
                    }
                    pi.next();
                }

                if (localMinDist <= hitThreshold && localMinDist < minDist) {
                    minDist = localMinDist;
                    closestFlow = flow;
                }
            }
        }
        return closestFlow;
    }

    /**
     * Nearest visible raw leg across legs layers, tested as a straight start-to-end segment
     * strictly within the tolerance in pixels, with the click converted per layer.
     */
    public de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.SimpleLeg findLegAtScreenPos(Point screenPos,
                                                                                                   double tolerancePx) {
        de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.SimpleLeg bestLeg = null;
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.tripsLegsFromCsv.LegsLayerManager layer : panel.getLegsLayers()) {
            if (!layer.getDrawRaw() || !layer.hasData()) continue;
            Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
            MStudioCoord nativePos = panel.getDrawOsmBackground()
                    ? panel.getCoordinateTransformer().transformOsmToMatsim(
                    new MStudioCoord(worldPos.getX(), worldPos.getY()))
                    : new MStudioCoord(worldPos.getX(), worldPos.getY());
            if (nativePos == null) continue;

            double scale = panel.getViewState().getScale();
            double searchDist = tolerancePx / scale;
            Envelope env = new Envelope(nativePos.getX() - searchDist, nativePos.getX() + searchDist,
                    nativePos.getY() - searchDist, nativePos.getY() + searchDist);

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.SimpleLeg> candidates =
                    layer.getLegSpatialIndex().query(env);

            for (de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.SimpleLeg leg : candidates) {
                if (Boolean.FALSE.equals(layer.getRawStyler().getRuleForLeg(leg, panel).getVisible())) continue;
                MStudioCoord s = getDisplayCoord(leg.start());
                MStudioCoord e = getDisplayCoord(leg.end());
                if (s == null || e == null) continue;
                Point2D p1 = panel.getViewState().worldToScreen(s.getX(), s.getY());
                Point2D p2 = panel.getViewState().worldToScreen(e.getX(), e.getY());

                double dist = java.awt.geom.Line2D.ptSegDist(p1.getX(), p1.getY(), p2.getX(), p2.getY(),
                        screenPos.getX(), screenPos.getY());
                if (dist < tolerancePx && dist < minDist) {
                    minDist = dist;
                    bestLeg = leg;
                }
            }
        }
        return bestLeg;
    }

    /**
     * First visible leg zone containing the click, in layer and index order.
     */
    public de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegZone findLegZoneAtScreenPos(Point screenPos) {
        for (de.quavario.studio.tripsLegsFromCsv.LegsLayerManager layer : panel.getLegsLayers()) {
            if (!layer.getDrawZones() || !layer.hasData()) continue;
            Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
            MStudioCoord nativePos = panel.getDrawOsmBackground()
                    ? panel.getCoordinateTransformer().transformOsmToMatsim(
                    new MStudioCoord(worldPos.getX(), worldPos.getY()))
                    : new MStudioCoord(worldPos.getX(), worldPos.getY());
            if (nativePos == null) continue;
            Envelope env = new Envelope(nativePos.getX(), nativePos.getX(), nativePos.getY(), nativePos.getY());

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegZone> candidates =
                    layer.getZoneSpatialIndex().query(env);

            for (de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegZone z : candidates) {
                if (Boolean.FALSE.equals(layer.getZoneStyler().getRuleForZone(z, panel).getVisible())) continue;
                if (!z.shape().contains(nativePos.getX(), nativePos.getY())) continue;
                return z;
            }
        }
        return null;
    }

    /**
     * Curved flow hit test for legs layers that draw flows, with each layer's styler, width scale
     * and minimum count.
     */
    public de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegFlow findLegFlowAtScreenPos(Point screenPos,
                                                                                                      double tolerancePx) {
        de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegFlow closestFlow = null;
        double minDist = Double.MAX_VALUE;

        for (de.quavario.studio.tripsLegsFromCsv.LegsLayerManager layer : panel.getLegsLayers()) {
            if (!layer.getDrawFlows() || !layer.hasData()) continue;

            Point2D worldPos = panel.getViewState().screenToWorld(screenPos);
            double worldScale = panel.getViewState().getScale();
            double worldTol = tolerancePx / worldScale;
            double queryBuffer = worldTol + (50.0 / worldScale);

            MStudioCoord nativePos = panel.getDrawOsmBackground()
                    ? panel.getCoordinateTransformer().transformOsmToMatsim(
                    new MStudioCoord(worldPos.getX(), worldPos.getY()))
                    : new MStudioCoord(worldPos.getX(), worldPos.getY());
            if (nativePos == null) continue;

            Envelope env = new Envelope(
                    nativePos.getX() - queryBuffer, nativePos.getX() + queryBuffer,
                    nativePos.getY() - queryBuffer, nativePos.getY() + queryBuffer);

            @SuppressWarnings("unchecked")
            List<de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegFlow> candidates =
                    layer.getFlowSpatialIndex().query(env);

            de.quavario.studio.style.StylerLegFlow styler = layer.getFlowStyler();
            float globalScale = layer.getFlowWidthScale();
            int minCountThreshold = layer.getMinFlowCount();

            for (de.quavario.studio.tripsLegsFromCsv.LegsLayerManager.LegFlow flow : candidates) {
                StyleRule rule = styler.getRuleForFlow(flow, panel);
                if (Boolean.FALSE.equals(rule.getVisible())) continue;

                int count = layer.getActiveCount(flow.counts());
                // Flows below the layer's minimum count are skipped before any geometry is built.
                if (count < minCountThreshold) continue;

                MStudioCoord fromNative = flow.from().center();
                MStudioCoord toNative = flow.to().center();
                MStudioCoord fromDisplay = getDisplayCoord(fromNative);
                MStudioCoord toDisplay = getDisplayCoord(toNative);
                if (fromDisplay == null || toDisplay == null) continue;

                double dx = toDisplay.getX() - fromDisplay.getX();
                double dy = toDisplay.getY() - fromDisplay.getY();
                double curveFactor = 0.15;
                double midX = (fromDisplay.getX() + toDisplay.getX()) / 2.0;
                double midY = (fromDisplay.getY() + toDisplay.getY()) / 2.0;
                double ctrlX = midX - (dy * curveFactor);
                double ctrlY = midY + (dx * curveFactor);

                Point2D p1 = panel.getViewState().worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                Point2D p2 = panel.getViewState().worldToScreen(toDisplay.getX(), toDisplay.getY());
                Point2D pc = panel.getViewState().worldToScreen(ctrlX, ctrlY);

                java.awt.geom.QuadCurve2D.Double screenCurve = new java.awt.geom.QuadCurve2D.Double(
                        p1.getX(), p1.getY(), pc.getX(), pc.getY(), p2.getX(), p2.getY());

                // A count of 99 gives ln 100 ≈ 4.6, times rule width and layer scale, in pixels
                // regardless of zoom.
                float screenPixelWidth = (float) (Math.log(count + 1) * rule.getWidth() * globalScale);
                if (rule.getWidth() > 0) screenPixelWidth = Math.max(1.0f, screenPixelWidth);
                double hitThreshold = (screenPixelWidth / 2.0) + tolerancePx;

                java.awt.geom.PathIterator pi = screenCurve.getPathIterator(null, 1.0);
                double[] coords = new double[6];
                double lastX = 0, lastY = 0;
                double localMinDist = Double.MAX_VALUE;

                while (!pi.isDone()) {
                    int type = pi.currentSegment(coords);
                    double currX = coords[0];
                    double currY = coords[1];

                    if (type == java.awt.geom.PathIterator.SEG_MOVETO) {
                        lastX = currX;
                        lastY = currY;
                    } else if (type == java.awt.geom.PathIterator.SEG_LINETO) {
                        double segDist = java.awt.geom.Line2D.ptSegDist(lastX, lastY, currX, currY,
                                screenPos.getX(), screenPos.getY());
                        if (segDist < localMinDist) localMinDist = segDist;
                        lastX = currX;
                        lastY = currY;
                    }
                    pi.next();
                }

                if (localMinDist <= hitThreshold && localMinDist < minDist) {
                    minDist = localMinDist;
                    closestFlow = flow;
                }
            }
        }
        return closestFlow;
    }

    /** Signal within one network layer. */
    public Object findSignalAtScreenPosInLayer(Point p, double tolPx, NetworkLayer layer) {
        // Uses the layer's own signal scale and style, and returns null when the layer does not
        // draw signals.
        if (layer == null || !layer.getDrawSignals()) return null;
        return findSignalAtScreenPos(p, tolPx, layer, layer.getSignalScale(), layer.getSignalStyle());
    }

    /** Signal within one events run, on the signal network of that run. */
    public Object findSignalAtScreenPosInRun(Point p, double tolPx, EventsProcessing run) {
        // Returns null for a run that does not draw signals or has no signal states. Otherwise the
        // panel's signal network for the run is searched with the run's scale and style.
        if (run == null || !run.getDrawSignals() || !run.hasSignalStates()) return null;
        return findSignalAtScreenPos(p, tolPx, panel.signalNetworkOf(run),
                run.getSignalScale(), run.getSignalStyle());
    }

    /**
     * The panel computes the light layout for this network, scale and style.
     * SignalMapGeometry.lightAt then picks the light under the click, and the signal attached to
     * that light is returned as a plain Object.
     */
    private Object findSignalAtScreenPos(Point p, double tolPx, NetworkLayer layer,
                                         double scale, de.quavario.studio.signals.SignalStyle style) {
        if (layer == null || !layer.hasSignals()) return null;
        de.quavario.studio.signals.SignalMapGeometry.Layout layout =
                panel.signalLayout(layer, scale, style);
        de.quavario.studio.signals.SignalMapGeometry.Light hit =
                de.quavario.studio.signals.SignalMapGeometry.lightAt(layout, p, tolPx);
        return hit != null ? hit.signal : null;
    }

    /** Signal in any network layer; returns the first hit. */
    public Object findSignalAtScreenPos(Point p, double tolPx) {
        for (NetworkLayer layer : panel.getNetworkLayerObjects()) {
            Object hit = findSignalAtScreenPosInLayer(p, tolPx, layer);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * Finds the nearest visible stop across DRT stops layers, sharing one native box. The schedule
     * lookup returns a plain Object, so the pattern match drops both missing ids and anything that
     * is not a stop facility.
     */
    public PtStopFacility findDrtStopAtScreenPos(Point screenPoint, double tolerancePx) {
        Envelope searchEnvelope = getNativeSearchEnvelope(screenPoint, tolerancePx);
        if (searchEnvelope == null) return null;

        PtStopFacility closestStop = null;
        double minScreenDistSq = Double.POSITIVE_INFINITY;

        for (DrtStopsManager drtStopsLayer : panel.getDrtStopsLayers()) {
            if (!drtStopsLayer.isVisible() || !drtStopsLayer.hasStops()) continue;

            List<Id<PtStopFacility>> candidates = drtStopsLayer.getSpatialIndex().query(searchEnvelope);
            if (candidates.isEmpty()) continue;

            double stopScreenRadius = (drtStopsLayer.getSize() / 2.0) * panel.getViewState().getScale();
            // Stop size is a world diameter scaled to pixels without a floor. Size 10, scale 0.4
            // and tolerance 2 give a reach of 4 pixels, a squared distance under 16.
            double effectiveTotalRadius_Screen = stopScreenRadius + tolerancePx;

            for (Id<PtStopFacility> stopId : candidates) {
                Object facility = drtStopsLayer.getDrtSchedule().getFacilities().get(stopId);
                if (!(facility instanceof PtStopFacility stop)) continue;
                if (Boolean.FALSE.equals(drtStopsLayer.getStyler().getRuleForStop(stop, panel).getVisible())) continue;

                MStudioCoord displayCoord = getDisplayCoord(stop.getCoord());
                if (displayCoord == null) continue;

                Point2D stopCenterScreen = panel.getViewState().worldToScreen(displayCoord.getX(), displayCoord.getY());
                double distSq_Screen = screenPoint.distanceSq(stopCenterScreen);

                if (distSq_Screen < (effectiveTotalRadius_Screen * effectiveTotalRadius_Screen) && distSq_Screen < minScreenDistSq) {
                    minScreenDistSq = distSq_Screen;
                    closestStop = stop;
                }
            }
        }
        return closestStop;
    }

}
