/*
 * Turns the stops and links a user has drawn on the map panel into a saved transit route.
 * finalizeCurrentTransitRoute checks the drawn data and asks for a line ID, route ID and mode. It
 * then passes them to createDrawnTransitRoute, which calls TransitManager.finalizeTransitRoute
 * and, on request, createInverseTransitRoute. Both route builders read the panel's current stop
 * entries and link IDs, so the inverse route must be built before the panel's building state is
 * reset. Each new route is recorded for undo when an undo manager exists, added to the route
 * spatial index and redrawn.
 */
package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.TransitManager;
import java.awt.GridLayout;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/**
 * Main GUI application class for QuavaRio.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Holds the drawn route lists and supplies the painter, the selection model and the fallback
     * network and link index for every method here.
     */
    private QuavaRioPanel networkPanel;

    /**
     * Receives only the success or failure note for the inverse route; the forward route reports
     * through dialogs instead.
     */
    private javax.swing.JTextArea infoTextArea;

    /**
     * May be null; every record call below is guarded, and without it nothing is recorded for
     * undo.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Finalizes the transit route currently being built in
     * {@link QuavaRioPanel}.
     * A dialog will prompt for the line ID, route ID and
     * transport mode.
     */
    void finalizeCurrentTransitRoute() {
        // Either list being empty gets this warning, so the check below only fires when links
        // exist but there is exactly one stop.
        if (networkPanel.getCurrentRouteStopEntries()
                .isEmpty() || networkPanel.getCurrentRouteLinkIds().isEmpty()) {
            JOptionPane.showMessageDialog(this, "No complete route data (stops and links) to finalize.",
                    "Finalize Route", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (networkPanel.getCurrentRouteStopEntries().size() < 2) {
            JOptionPane.showMessageDialog(this, "A transit route must have at least two stops.",
                    "Finalize Route Error", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // A missing transit layer ends the method with no message at all.
        TransitManager routeLayer = networkPanel.getEditTransitLayer();
        if (routeLayer == null) {
            return;
        }

        // The suggested line ID seeds the route ID suggestion, so the dialog opens with a matching
        // pair.
        JTextField lineIdField = new JTextField(routeLayer.suggestNextTransitLineId(), 15);
        JTextField routeIdField = new JTextField(
                routeLayer.suggestNextTransitRouteId(Id.createId(lineIdField.getText(), PtLine.class)), 15);
        JTextField modeField = new JTextField("bus", 10); // Default mode

        // Restrict both fields to valid IDs and auto-fill the route ID
        // as the line ID changes
        MStudioIdInput.restrictToValidId(lineIdField);
        MStudioIdInput.restrictToValidId(routeIdField);
        // Fires on every caret move, including each keystroke, and overwrites the route field, so
        // a hand-edited route ID is lost once the line field is touched again; a blank line ID
        // leaves it alone.
        lineIdField.addCaretListener(e -> {
            if (!lineIdField.getText().trim().isEmpty()) {
                routeIdField.setText(routeLayer
                        .suggestNextTransitRouteId(Id.createId(lineIdField.getText().trim(), PtLine.class)));
            }
        });

        JPanel inputPanel = new JPanel(new GridLayout(0, 2, 5, 5));
        inputPanel.add(new JLabel("Transit Line ID:"));
        inputPanel.add(lineIdField);
        inputPanel.add(new JLabel("Transit Route ID:"));
        inputPanel.add(routeIdField);
        inputPanel.add(new JLabel("Transport Mode:"));
        inputPanel.add(modeField);

        javax.swing.JCheckBox inverseCheckbox = new javax.swing.JCheckBox("Create inverse direction route", false);
        inputPanel.add(inverseCheckbox);
        // The grid has two columns, so this empty label fills the cell beside the checkbox and
        // keeps the row complete.
        inputPanel.add(new JLabel("")); // Placeholder

        int result = JOptionPane.showConfirmDialog(this, inputPanel, "Finalize Transit Route Details",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Cancel or closing the dialog leaves the drawn stops and links intact for another try.
        if (result == JOptionPane.OK_OPTION) {
            String lineIdStr = lineIdField.getText().trim();
            String routeIdStr = routeIdField.getText().trim();
            String mode = modeField.getText().trim();

            if (lineIdStr.isEmpty() || routeIdStr.isEmpty() || mode.isEmpty()) {
                JOptionPane.showMessageDialog(this, "All fields are required.", "Input Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            PtRoute createdPtRoute = createDrawnTransitRoute(routeLayer, lineIdStr, routeIdStr, mode,
                    inverseCheckbox.isSelected());
            // A null result leaves the panel's building state untouched, because
            // createDrawnTransitRoute resets it only after success, so the user can correct the
            // drawing and retry.
            if (createdPtRoute == null) {
                JOptionPane.showMessageDialog(this,
                        "Failed to create transit route. Check console and ensure route is valid (e.g. links connect stops).",
                        "Finalize Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Creates a {@link PtRoute} in {@code routeLayer} from the stops and
     * links currently being drawn on the map.
     * Optionally also builds the inverse-direction route.
     */
    PtRoute createDrawnTransitRoute(TransitManager routeLayer,
            String lineIdStr,
            String routeIdStr,
            String mode,
            boolean createInverseRoute) {
        // finalizeTransitRoute returns null when it rejects the data; the method then returns null
        // before touching undo, indexes or panel state.
        PtRoute createdPtRoute = routeLayer.finalizeTransitRoute(
                lineIdStr, routeIdStr, mode,
                networkPanel.getCurrentRouteStopEntries(), networkPanel.getCurrentRouteLinkIds());

        if (createdPtRoute == null) {
            return null;
        }

        // Runs while the panel still holds the drawn lists, which createInverseTransitRoute
        // reverses; route "r1" yields "r1_rev" on the same line.
        if (createInverseRoute) {
            createInverseTransitRoute(routeLayer, lineIdStr, routeIdStr + "_rev", mode);
        }

        if (undoRedoManager != null) {
            undoRedoManager.recordTransitRouteAddition(Id.createId(lineIdStr, PtLine.class), createdPtRoute.getId(),
                    routeLayer);
        }

        // Rectangle2D bounds are reordered into the Envelope constructor's (x1, x2, y1, y2) form;
        // with null bounds the route is saved but not indexed.
        Rectangle2D routeBounds = networkPanel.getPainter().getRouteNativeBounds(createdPtRoute,
                routeLayer.getNetwork());
        if (routeBounds != null) {
            org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope(
                    routeBounds.getMinX(), routeBounds.getMaxX(), routeBounds.getMinY(), routeBounds.getMaxY());
            routeLayer.getRouteSpatialIndex().insert(env, createdPtRoute.getId());
        }
        // Caches are invalidated so the new route and any stops added for the inverse are drawn,
        // then the building state is cleared for the next route.
        networkPanel.getPainter().invalidateTransitLineCache();
        networkPanel.getPainter().invalidateStopCache();
        networkPanel.resetTransitRouteBuildingState();
        networkPanel.getSelectionModel().clearSelection();
        networkPanel.setDrawTransitLines(true);
        rebuildLayerControls();
        networkPanel.onDataChanged();
        networkPanel.repaint();
        setControlsEnabled(editNetworkHasData());
        return createdPtRoute;
    }

    private void createInverseTransitRoute(TransitManager reverseLayer, String forwardLineId,
            String reverseRouteIdStr, String mode) {
        // Falls back to the panel's network when the transit layer has none.
        Network network = reverseLayer.getNetwork() != null ? reverseLayer.getNetwork() : networkPanel.getNetwork();
        // May be null; link indexing then uses the panel's index and the undo record is made
        // without a layer ID.
        NetworkLayer reverseNetLayer = networkPanel.networkLayerHolding(network);
        List<Id<Link>> forwardRouteLinks = networkPanel.getCurrentRouteLinkIds();
        List<TransitManager.TransitStopEntry> forwardStopEntries = networkPanel.getCurrentRouteStopEntries();

        List<Id<Link>> reverseRouteLinkIds = new java.util.ArrayList<>();
        // Maps each forward link to its reverse link so that step 2 can move every stop onto the
        // matching reverse link.
        Map<Id<Link>, Id<Link>> forwardToReverseLinkIdMap = new java.util.HashMap<>();

        // 1. Create or find inverse links
        for (int i = forwardRouteLinks.size() - 1; i >= 0; i--) {
            // Links are walked last to first so the reverse list comes out in the inverse travel
            // order; IDs not found in the network are skipped.
            Id<Link> fLinkId = forwardRouteLinks.get(i);
            Link fLink = network.getLinks().get(fLinkId);
            if (fLink == null)
                continue;

            // A link that starts and ends at the same node serves as its own reverse.
            if (fLink.getFromNode().getId().equals(fLink.getToNode().getId())) { // Self loop / same node
                reverseRouteLinkIds.add(fLink.getId());
                forwardToReverseLinkIdMap.put(fLink.getId(), fLink.getId());
                continue;
            }

            Node rFrom = fLink.getToNode();
            Node rTo = fLink.getFromNode();
            Link rLink = null;
            // Takes the first link back to the forward from-node that allows every forward mode;
            // for forward modes {bus, car}, a link with {bus} is passed over but one with {bus,
            // car, bike} is taken.
            for (Link l : rFrom.getOutgoingLinks().values()) {
                if (l.getToNode().getId().equals(rTo.getId())) {
                    if (l.getAllowedModes().containsAll(fLink.getAllowedModes())) {
                        rLink = l;
                        break;
                    }
                }
            }

            if (rLink == null) { // Inverse link doesn't exist, create it
                // Strips non-digits from every link ID and takes the largest value plus one, so
                // "12" and "a7" give "13"; "l3_4" counts as 34, and IDs whose digits fail to
                // parse, including overlong ones, count as 0.
                long maxLinkIdNum = network.getLinks().keySet().stream()
                        .mapToLong(id -> {
                            try {
                                return Long.parseLong(id.toString().replaceAll("[^0-9]", ""));
                            } catch (Exception e) {
                                return 0L;
                            }
                        }).max().orElse(0L);
                Id<Link> newRLinkId = Id.createIdForLink(String.valueOf(maxLinkIdNum + 1));
                rLink = new Link(newRLinkId, rFrom, rTo);
                rLink.setLengthMeters(fLink.getLengthMeters()); // Copy properties
                rLink.setFreespeed(fLink.getFreespeed());
                rLink.setFlowCapacity(fLink.getFlowCapacity());
                rLink.setNumberOfLanes(fLink.getNumberOfLanes());
                // Allowed modes go into a new set, so later mode edits on one link do not reach
                // the other.
                rLink.setAllowedModes(new java.util.HashSet<>(fLink.getAllowedModes()));
                network.addLink(rLink);

                Quadtree layerILS = reverseNetLayer != null
                        ? reverseNetLayer.getLinkSpatialIndex()
                        : networkPanel.getLinkSpatialIndex();
                if (layerILS != null) {
                    // The envelope spans the two node coordinates; JTS Envelope sorts min and max
                    // itself, so the direction of the link does not matter.
                    Envelope env = new Envelope(
                            rFrom.getCoord().getX(), rTo.getCoord().getX(),
                            rFrom.getCoord().getY(), rTo.getCoord().getY());
                    layerILS.insert(env, rLink.getId());
                }
                if (undoRedoManager != null) {
                    java.util.Set<Id<Link>> link = new java.util.HashSet<>();
                    link.add(rLink.getId());
                    String targetLayerId = reverseNetLayer != null ? reverseNetLayer.getLayerId() : null;
                    if (targetLayerId != null) {
                        undoRedoManager.recordNetworkAddition(null, link, targetLayerId);
                    } else {
                        undoRedoManager.recordNetworkAddition(null, link);
                    }
                }
            }
            // Reached with either the found or the newly created reverse link.
            reverseRouteLinkIds.add(rLink.getId());
            forwardToReverseLinkIdMap.put(fLink.getId(), rLink.getId());
        }

        // 2. Create or find inverse stops
        List<TransitManager.TransitStopEntry> reverseStopEntries = new java.util.ArrayList<>();
        double currentTime = 0;

        for (int i = forwardStopEntries.size() - 1; i >= 0; i--) {
            TransitManager.TransitStopEntry fEntry = forwardStopEntries.get(i);
            Id<Link> fFacLinkId = fEntry.getFacilityLinkId();
            // A stop whose link has no mapping stays on its forward link.
            Id<Link> rFacLinkId = forwardToReverseLinkIdMap.get(fFacLinkId);
            if (rFacLinkId == null)
                rFacLinkId = fFacLinkId; // Fallback to same link

            // Facilities are read from the transit layer's schedule; a stop missing there is left
            // out of the inverse route.
            PtStopFacility fFacility = reverseLayer.getTransitSchedule().getFacilities().get(fEntry.getStopFacilityId());
            if (fFacility == null)
                continue;

            // Look for existing stop at same location on rLink
            PtStopFacility rFacility = null;
            // Linear scan that reuses a stop already on the reverse link at the same coordinate,
            // so inverting a route twice does not duplicate stops.
            for (PtStopFacility rf : reverseLayer.getTransitSchedule().getFacilities().values()) {
                if (rf.getLinkId().equals(rFacLinkId) && rf.getCoord().equals(fFacility.getCoord())) {
                    rFacility = rf;
                    break;
                }
            }

            if (rFacility == null) { // Create new inverse stop
                // The new stop sits at the reverse link's to-node but takes the forward stop's
                // coordinate and name.
                String rStopId = reverseLayer.suggestNextStopFacilityId(fFacility.getId().toString() + "_rev");
                rFacility = reverseLayer.addTransitStopFacility(network.getLinks().get(rFacLinkId).getToNode(), rStopId,
                        network.getLinks().get(rFacLinkId));
                rFacility.setCoord(fFacility.getCoord());
                if (fFacility.getPtStopName() != null) {
                    rFacility.setPtStopName(fFacility.getPtStopName());
                }

                // Update spatial index
                if (reverseLayer.getStopSpatialIndex() != null) {
                    Envelope env = new Envelope(
                            rFacility.getCoord().getX(), rFacility.getCoord().getX(),
                            rFacility.getCoord().getY(), rFacility.getCoord().getY());
                    reverseLayer.getStopSpatialIndex().insert(env, rFacility.getId());
                }
                if (undoRedoManager != null) {
                    undoRedoManager.recordTransitStopAddition(rFacility.getId());
                }
            }

            // Compute arrival/departure offsets: the forward time differences are
            // reused in reverse order, a negative difference falls back to 60s.
            double arrivalOffset = currentTime;
            // Forward arrivals 0, 120, 300 are visited as 300, 120, 0 and become 0, 180 (300−120)
            // and 300 (+120−0); a negative gap counts as 60 seconds.
            if (i < forwardStopEntries.size() - 1) {
                double diff = forwardStopEntries.get(i + 1).getArrivalOffset() - fEntry.getArrivalOffset();
                if (diff < 0)
                    diff = 60; // Fallback
                currentTime += diff;
                arrivalOffset = currentTime;
            }

            // Departure keeps the forward stop's dwell time, departure minus arrival, added to the
            // new arrival.
            reverseStopEntries.add(new TransitManager.TransitStopEntry(rFacility.getId(), rFacLinkId, arrivalOffset,
                    arrivalOffset + (fEntry.getDepartureOffset() - fEntry.getArrivalOffset()), true, 0));
        }

        // 3. Create the route
        PtRoute inverseRoute = reverseLayer.finalizeTransitRoute(forwardLineId, reverseRouteIdStr, mode,
                reverseStopEntries, reverseRouteLinkIds);

        // The inverse route joins the forward line; its undo record is made without the layer
        // argument used for the forward route.
        if (inverseRoute != null) {
            if (undoRedoManager != null) {
                undoRedoManager.recordTransitRouteAddition(Id.createId(forwardLineId, PtLine.class), inverseRoute.getId());
            }

            // Update spatial index for the new route
            Rectangle2D routeBounds = networkPanel.getPainter().getRouteNativeBounds(inverseRoute, network);
            if (routeBounds != null) {
                org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope(
                        routeBounds.getMinX(), routeBounds.getMaxX(), routeBounds.getMinY(), routeBounds.getMaxY());
                reverseLayer.getRouteSpatialIndex().insert(env, inverseRoute.getId());
            }
            // Either outcome is only logged here; links and stops created above stay in place even
            // when the route fails.
            infoTextArea.append("\nCreated inverse route: " + inverseRoute.getId() + " automatically.");
        } else {
            infoTextArea.append("\nWarning: Failed to create inverse route automatically.");
        }
    }

}
