package de.quavario.studio;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.diffMapEtc.NetworkComparisonManager;
import de.quavario.studio.network.TransitRouteRepair;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import org.locationtech.jts.geom.Envelope;

public class PanelInteractionHandler extends MouseAdapter {
    private final QuavaRioPanel panel;
    private final ViewState viewState;
    private final ElementLocator locator;
    private final CoordinateTransformer transformer;

    private final Timer zoomDebounceTimer;
    private Facility facilityBeingDragged;

    /**
     * The outcome of analysing a merge against the data that references the merged links
     * (counts, facilities). Computed first so it can be confirmed with the user before
     * anything is touched. Counts that cannot move to a free link are deleted (undoably),
     * and the user is warned beforehand. A facility keeps its position when its link
     * vanishes and can be connected elsewhere, so it is never deleted, only detached.
     */
    private record ReferenceRelocationPlan(
            Map<CountStation, Id<Link>> countsToMove,
            List<CountStation> countsToRemove,
            Map<Facility, Id<Link>> facilitiesToMove,
            List<Facility> facilitiesToDetach) {

        /** True when the plan deletes counts or detaches facilities. */
        boolean hasLosses() {
            return !countsToRemove.isEmpty() || !facilitiesToDetach.isEmpty();
        }
    }

    /**
     * Swaps the dropped links of every affected transit route for the links that replaced
     * them. Each route is validated afterwards, and routes that are no longer continuous
     * are reported instead of silently corrupted. Stops are handled separately.
     */
    private List<String> adaptTransitRoutes(List<PtRoute> affectedRoutes,
                                            Set<PtRoute> intactBeforeMerge,
                                            Map<Id<Link>, Id<Link>> linkReplacements,
                                            UndoRedoManager undoManager) {
        List<String> brokenRoutes = new ArrayList<>();
        // Returns an empty, mutable list so callers can always test isEmpty without a null check.
        if (affectedRoutes.isEmpty()) {
            return brokenRoutes;
        }

        Network network = panel.getNetwork();
        List<String> adaptedRoutes = new ArrayList<>();

        for (PtRoute route : affectedRoutes) {
            if (undoManager != null) {
                // Recorded before the links are swapped so undo can restore the original route.
                undoManager.recordTransitRouteEdit(route);
            }
            TransitRouteRepair.replaceLinks(route.getNetworkRoute(), linkReplacements);

            // A route that is not continuous after the swap is neither reported as adapted nor as
            // broken unless it was intact before the merge.
            if (TransitRouteRepair.isContiguous(network, route.getNetworkRoute())) {
                adaptedRoutes.add(describeTransitRoute(route));
            } else if (intactBeforeMerge.contains(route)) {
                // Only routes the merge itself broke are reported; routes already broken
                // before the merge are left out.
                brokenRoutes.add(describeTransitRoute(route));
            }
        }

        // The cache is cleared even when every route broke, since links were swapped in all of
        // them.
        panel.getPainter().invalidateTransitLineCache();
        if (!adaptedRoutes.isEmpty()) {
            panel.getAppReference().getInfoText().append("\nAdapted "
                    + adaptedRoutes.size() + " transit route(s) to the merged node: "
                    + String.join(", ", adaptedRoutes));
        }
        if (!brokenRoutes.isEmpty()) {
            panel.getAppReference().getInfoText().append("\nWarning: " + brokenRoutes.size()
                    + " transit route(s) are no longer continuous: " + String.join(", ", brokenRoutes));
        }
        return brokenRoutes;
    }

    private void warnAboutBrokenRoutes(List<String> brokenRoutes) {
        StringBuilder message = new StringBuilder();
        message.append(brokenRoutes.size())
                .append(" transit route(s) could not be adapted and are no longer continuous:\n");
        // At most five routes are listed; the rest are summed up in one line to keep the dialog
        // small. Example: 8 routes list 5 and add "... and 3 more."
        brokenRoutes.stream().limit(5).forEach(route -> message.append("- ").append(route).append("\n"));
        if (brokenRoutes.size() > 5) {
            message.append("... and ").append(brokenRoutes.size() - 5).append(" more.\n");
        }
        message.append("\nPlease re-route them manually, or use Undo to restore the previous network.");

        JOptionPane.showMessageDialog(panel, message.toString(),
                "Broken Transit Routes", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Moves transit and DRT stops from links dropped by a merge to their replacement links.
     * Stops without a replacement link are kept where they are and only reported. Stops in
     * alreadyRelocated are skipped.
     */
    private void relocateStopsOnDroppedLinks(Map<Id<Link>, Id<Link>> linkReplacements,
                                             List<PtStopFacility> alreadyRelocated,
                                             UndoRedoManager undoManager) {
        List<PtStopFacility> allStops = new ArrayList<>();
        if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
            allStops.addAll(panel.getTransitManager().getTransitSchedule().getFacilities().values());
        }
        if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
            allStops.addAll(panel.getDrtStopsManager().getDrtSchedule().getFacilities().values());
        }

        List<PtStopFacility> stopsToUpdate = new ArrayList<>();
        for (PtStopFacility stop : allStops) {
            // Stops on links that were not replaced are left untouched, as are stops another step
            // already moved.
            if (alreadyRelocated.contains(stop) || !linkReplacements.containsKey(stop.getLinkId())) {
                continue;
            }
            // The map holds the dropped link with a null value when there is no replacement, so
            // containsKey and get are checked separately.
            if (linkReplacements.get(stop.getLinkId()) != null) {
                stopsToUpdate.add(stop);
            } else {
                // A stop is never deleted - it keeps its position and can be relinked
                // manually afterwards.
                panel.getAppReference().getInfoText().append("\nWarning: Link "
                        + stop.getLinkId() + " of stop " + stop.getId()
                        + " no longer exists after the merge.");
            }
        }

        if (stopsToUpdate.isEmpty()) {
            return;
        }

        if (undoManager != null) {
            // All stops are recorded once before any link id changes, so a single undo restores
            // them all.
            undoManager.recordStateBeforeEdit(stopsToUpdate);
        }
        for (PtStopFacility stop : stopsToUpdate) {
            // The lookup must use the old link id, so it runs before setLinkId overwrites it.
            stop.setLinkId(linkReplacements.get(stop.getLinkId()));
        }

        panel.getPainter().invalidateStopCache();
    }

    /**
     * Builds the counts/facilities relocation plan for a set of link replacements.
     * Only counts on replaced links are considered; a count is removed when its link has
     * no replacement or the replacement link already holds a count.
     */
    private ReferenceRelocationPlan planReferenceRelocation(Map<Id<Link>, Id<Link>> linkReplacements) {
        Map<CountStation, Id<Link>> countsToMove = new LinkedHashMap<>();
        List<CountStation> countsToRemove = new ArrayList<>();
        Map<Facility, Id<Link>> facilitiesToMove = new LinkedHashMap<>();
        List<Facility> facilitiesToDetach = new ArrayList<>();

        if (panel.getCountsManager() != null && panel.getCountsManager().getCounts() != null) {
            Map<Id<Link>, CountStation> counts = panel.getCountsManager().getCounts().getCounts();
            // Seeded with every counted link, not only replaced ones, so a move never lands on a
            // link that already holds an unrelated count.
            Set<Id<Link>> takenLinks = new HashSet<>(counts.keySet());

            for (Map.Entry<Id<Link>, Id<Link>> replacement : linkReplacements.entrySet()) {
                CountStation count = counts.get(replacement.getKey());
                if (count == null) {
                    continue;
                }
                // The old link is freed before checking the target, so a count whose replacement
                // is its own link, or a link freed earlier in this loop, can still move there.
                // Example: counts on A and B, A→B then B→C: A is removed since B is still taken, B
                // moves to C.
                takenLinks.remove(replacement.getKey());

                Id<Link> newLinkId = replacement.getValue();
                // A null replacement means the link is dropped without a successor; the count is
                // then removed, never moved.
                if (newLinkId == null || takenLinks.contains(newLinkId)) {
                    countsToRemove.add(count);
                } else {
                    countsToMove.put(count, newLinkId);
                    // Claiming the target keeps two counts from landing on the same link; the
                    // second count mapped to the same link is removed instead.
                    takenLinks.add(newLinkId);
                }
            }
        }

        if (panel.getFacilitiesManager() != null && panel.getFacilitiesManager().getFacilities() != null) {
            for (Facility facility : panel.getFacilitiesManager().getFacilities().getFacilities().values()) {
                if (!linkReplacements.containsKey(facility.getLinkId())) {
                    continue;
                }
                Id<Link> newLinkId = linkReplacements.get(facility.getLinkId());
                if (newLinkId == null) {
                    facilitiesToDetach.add(facility);
                } else {
                    // Several facilities may share a link, so no collision check is needed.
                    facilitiesToMove.put(facility, newLinkId);
                }
            }
        }

        return new ReferenceRelocationPlan(countsToMove, countsToRemove, facilitiesToMove, facilitiesToDetach);
    }

    /**
     * Warns the user about the counts and facilities whose link vanishes and lets them
     * cancel the merge before anything is touched. Returns true when the merge may proceed.
     */
    private boolean confirmReferenceLosses(ReferenceRelocationPlan plan) {
        StringBuilder message = new StringBuilder();
        message.append("Merging these nodes removes link(s) that other data refers to:\n");

        if (!plan.countsToRemove().isEmpty()) {
            message.append("\n").append(plan.countsToRemove().size()).append(" count station(s) will be deleted:\n");
            // Same five-entry cap as for facilities below; 7 counts show 5 and "... and 2 more."
            plan.countsToRemove().stream().limit(5)
                    .forEach(count -> message.append("- ").append(describeCountStation(count)).append("\n"));
            if (plan.countsToRemove().size() > 5) {
                message.append("... and ").append(plan.countsToRemove().size() - 5).append(" more.\n");
            }
        }

        if (!plan.facilitiesToDetach().isEmpty()) {
            message.append("\n").append(plan.facilitiesToDetach().size())
                    .append(" facility/facilities lose their link reference:\n");
            plan.facilitiesToDetach().stream().limit(5)
                    .forEach(facility -> message.append("- ").append(facility.getId()).append("\n"));
            if (plan.facilitiesToDetach().size() > 5) {
                message.append("... and ").append(plan.facilitiesToDetach().size() - 5).append(" more.\n");
            }
            message.append("They stay where they are and can be connected to another link afterwards.\n");
        }

        message.append("\nMerge anyway?");

        int answer = JOptionPane.showConfirmDialog(panel, message.toString(),
                "Merge Nodes Affects Counts And Facilities",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog counts as No, so the merge only proceeds on an explicit Yes.
        return answer == JOptionPane.YES_OPTION;
    }

    /**
     * Applies a relocation plan: moves counts to their new links, deletes the counts that
     * could not be moved, then retargets or detaches the facilities. All touched facilities
     * are recorded for undo before any of them changes.
     */
    private void applyReferenceRelocation(ReferenceRelocationPlan plan, UndoRedoManager undoManager) {
        Map<Id<Link>, CountStation> counts = panel.getCountsManager() != null
                && panel.getCountsManager().getCounts() != null
                ? panel.getCountsManager().getCounts().getCounts() : null;
        if (counts != null) {
            for (Map.Entry<CountStation, Id<Link>> move : plan.countsToMove().entrySet()) {
                CountStation count = move.getKey();
                Id<Link> oldLinkId = count.getLinkId();
                if (undoManager != null) {
                    // Recorded before the map and the count change, so undo sees the count on its
                    // old link.
                    undoManager.recordCountMove(count, move.getValue());
                }
                // The counts map is keyed by link id, so the entry must be removed under the old
                // id before the id changes and re-added under the new one; changing the id alone
                // would leave the map keyed wrongly.
                counts.remove(oldLinkId);
                count.setLinkId(move.getValue());
                counts.put(move.getValue(), count);
            }

            if (!plan.countsToRemove().isEmpty()) {
                if (undoManager != null) {
                    // Recorded before removal so the deleted counts can be restored by undo; only
                    // the counts argument is used here.
                    undoManager.recordDeletion(null, null, null, null, null, null, null,
                            plan.countsToRemove(), null, null);
                }
                for (CountStation count : plan.countsToRemove()) {
                    panel.getCountsManager().removeCountStation(count);
                }
            }
        }

        // Moved and detached facilities are recorded together in one undo step before any of them
        // changes, so undo restores both kinds at once.
        List<Facility> facilitiesToEdit = new ArrayList<>(plan.facilitiesToMove().keySet());
        facilitiesToEdit.addAll(plan.facilitiesToDetach());
        if (!facilitiesToEdit.isEmpty()) {
            if (undoManager != null) {
                undoManager.recordStateBeforeEdit(facilitiesToEdit);
            }
            for (Map.Entry<Facility, Id<Link>> move : plan.facilitiesToMove().entrySet()) {
                move.getKey().setLinkId(move.getValue());
                // Keep a stored "linkId" attribute in sync with the new link.
                if (move.getKey().getAttributes().getAttribute("linkId") != null) {
                    // Only an attribute that already exists is rewritten; none is added.
                    move.getKey().getAttributes().putAttribute("linkId", move.getValue().toString());
                }
            }
            for (Facility facility : plan.facilitiesToDetach()) {
                // Only the link reference is cleared; the facility and its position stay.
                facility.setLinkId(null);
                facility.getAttributes().removeAttribute("linkId");
            }
        }

        if (!plan.countsToRemove().isEmpty()) {
            panel.getAppReference().getInfoText().append("\nDeleted "
                    + plan.countsToRemove().size() + " count station(s) whose link did not survive the merge.");
        }
        if (!plan.facilitiesToDetach().isEmpty()) {
            panel.getAppReference().getInfoText().append("\n"
                    + plan.facilitiesToDetach().size() + " facility/facilities lost their link reference in the merge.");
        }
    }

    private String describeCountStation(CountStation count) {
        String name = count.getStationName();
        // The station name is appended only when it is non-blank.
        return name != null && !name.isBlank() ? count.getId() + " (" + name + ")" : count.getId();
    }

    private String describeTransitRoute(PtRoute route) {
        PtLine parentLine = panel.getTransitManager() != null
                ? panel.getTransitManager().findParentLine(route.getId()) : null;
        return parentLine != null ? parentLine.getId() + " / " + route.getId() : route.getId().toString();
    }

    private Point2D getVehicleScreenPosWithOffset(VehicleMovementHandler.RenderableVehicle rv) {
        double vehX = rv.x();
        double vehY = rv.y();
        double linkOffset = panel.getLinkOffset();

        // The offset shifts the vehicle sideways so it is drawn on the offset lane; near-zero
        // offsets are skipped.
        if (Math.abs(linkOffset) > 1e-9 && panel.getNetwork() != null) {
            Link link = panel.getNetwork().getLinks().get(rv.linkId());
            if (link != null) {
                MStudioCoord from = link.getFromNode().getCoord();
                MStudioCoord to = link.getToNode().getCoord();
                double dx = to.getX() - from.getX();
                double dy = to.getY() - from.getY();
                double len = Math.sqrt(dx * dx + dy * dy);
                // A zero-length link has no direction, so no offset is applied there instead of
                // dividing by zero.
                if (len > 0) {
                    // (-dy, dx) / len is the unit normal to the left of the link direction.
                    // Example: a link along +x with offset 2 moves the point by (0, 2).
                    double offX = -dy / len * linkOffset;
                    double offY = dx / len * linkOffset;
                    vehX += offX;
                    vehY += offY;
                }
            }
        }

        MStudioCoord displayCoord = locator.getDisplayCoord(new MStudioCoord(vehX, vehY));
        // Null means the point has no display position, so callers get no screen point for this
        // vehicle.
        if (displayCoord == null) return null;
        return viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
    }

    /**
     * Finds the comparison (diff) link at a given screen position, if the comparison network is shown.
     */
    private Link findComparisonLinkAtScreenPos(Point p, double tolerance) {
        NetworkComparisonManager compMgr = panel.getNetworkComparisonManager();
        if (compMgr == null || !compMgr.hasData() || !compMgr.isVisible()) return null;

        Point2D worldPos = viewState.screenToWorld(p);
        // Converts the pixel tolerance to world units. Example: 5 px at scale 2 gives 2.5 world
        // units.
        double worldTol = tolerance / viewState.getScale();

        Envelope nativeEnv = new Envelope(
                worldPos.getX() - worldTol, worldPos.getX() + worldTol,
                worldPos.getY() - worldTol, worldPos.getY() + worldTol
        );

        // With the OSM background shown the view is in OSM coordinates, but the spatial index
        // holds native network coordinates, so the search box is rebuilt around the transformed
        // point. If the transform fails, the untransformed box is used.
        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
            MStudioCoord c = transformer.transformOsmToMatsim(new MStudioCoord(worldPos.getX(), worldPos.getY()));
            if (c != null) {
                nativeEnv = new Envelope(
                        c.getX() - worldTol, c.getX() + worldTol,
                        c.getY() - worldTol, c.getY() + worldTol
                );
            }
        }

        // The index returns candidates by bounding box only; the exact distance check below picks
        // the real hit.
        List<Id<Link>> ids = compMgr.getSpatialIndex().query(nativeEnv);
        Link closest = null;
        double minDist = Double.MAX_VALUE;
        Network compNet = compMgr.getComparisonNetwork();
        double linkOffset = compMgr.getLinkOffset();

        for (Id<Link> id : ids) {
            Link l = compNet.getLinks().get(id);
            if (l == null) continue;

            MStudioCoord fromDisplay = locator.getDisplayCoord(l.getFromNode().getCoord());
            MStudioCoord toDisplay = locator.getDisplayCoord(l.getToNode().getCoord());
            if (fromDisplay == null || toDisplay == null) continue;

            double offX = 0, offY = 0;
            if (Math.abs(linkOffset) > 1e-9) {
                double dx = toDisplay.getX() - fromDisplay.getX();
                double dy = toDisplay.getY() - fromDisplay.getY();
                double len = Math.sqrt(dx * dx + dy * dy);
                if (len > 0) {
                    offX = -dy / len * linkOffset;
                    offY = dx / len * linkOffset;
                }
            }

            Point2D p1 = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
            Point2D p2 = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);
            Line2D.Double line = new Line2D.Double(p1, p2);
            // Distance is measured in screen pixels against the drawn, offset segment, so
            // tolerance stays in pixels.
            double dist = line.ptSegDist(p);

            // A link exactly at the tolerance distance does not count as a hit.
            if (dist < tolerance && dist < minDist) {
                minDist = dist;
                closest = l;
            }
        }
        return closest;
    }

    /**
     * Copies speed, capacity, lanes, allowed modes and all attributes from the source link
     * to the destination link.
     */
    private void copyLinkAttributes(Link source, Link destination) {
        destination.setFreespeed(source.getFreespeed());
        destination.setFlowCapacity(source.getFlowCapacity());
        destination.setNumberOfLanes(source.getNumberOfLanes());
        // A new set is used so later mode edits on one link do not change the other.
        destination.setAllowedModes(new HashSet<>(source.getAllowedModes()));

        // Attributes are added on top of the destination's own; existing keys are overwritten,
        // others kept.
        for (Map.Entry<String, Object> entry : source.getAttributes().getAsMap().entrySet()) {
            destination.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }
    }

    public Facility getFacilityBeingDragged() {
        return facilityBeingDragged;
    }

    public boolean isFastScrolling() {
        // True while the zoom debounce timer runs, that is, shortly after a zoom step.
        return zoomDebounceTimer != null && zoomDebounceTimer.isRunning();
    }
}
