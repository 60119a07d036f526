package de.quavario.studio;

import com.fasterxml.jackson.databind.ObjectMapper;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.style.StyleSnapshot;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import de.quavario.studio.vehicles.VehiclesManager;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UndoRedoManager {

	private static final Logger log = LogManager.getLogger(UndoRedoManager.class);

	private final QuavaRioGuiApp app;
	private final QuavaRioPanel panel;
	private final JButton undoButton;
	private final JButton redoButton;

	// Maximum number of undo steps kept in memory.
	private static final int MAX_HISTORY_SIZE = 50;

	// Each edit is recorded together with a short human-readable label
	// describing the operation.
	private final Deque<Step> undoStack = new ArrayDeque<>();
	private final Deque<Step> redoStack = new ArrayDeque<>();

	/**
	 * Buffer, nesting depth and label of an open compound edit.
	 */
	private List<Step> compoundBuffer = null;
	private int compoundDepth = 0;
	private String compoundLabel = null;

	/**
	 * Volatile, so a change made on one thread is seen by readers on other threads.
	 */
	private volatile boolean busy = false;
	/**
	 * Title of the busy notice shown while an undo or redo runs.
	 */
	private String heavyTitle = "Undo";

	/**
	 * Undo bookkeeping of the style dialog. Null until one is registered.
	 */
	private StyleDialogUndoTracker styleTracker;

	/**
	 * One undo or redo step as listed in the history: a short human-readable
	 * description of the edit and whether undoing/redoing it replaces the whole
	 * data set (the "heavy" kind).
	 */
	public record HistoryEntry(String label, boolean heavy) {
	}

	private interface UndoableAction {
		void restore() throws Exception;
	}

	/** One entry in the undo/redo stack: the action to replay AND its label. */
	private static final class Step {
		final UndoableAction action;
		final String label;

		Step(UndoableAction action, String label) {
			this.action = action;
			this.label = label;
		}
	}


	public UndoRedoManager(QuavaRioGuiApp app, QuavaRioPanel panel, JButton undoBtn, JButton redoBtn) {
		this.app = app;
		this.panel = panel;
		this.undoButton = undoBtn;
		this.redoButton = redoBtn;
		updateButtons();
	}

	/**
	 * Clears both stacks and refreshes the buttons. A compound edit that is still open is left
	 * untouched.
	 */
	public void reset() {
		undoStack.clear();
		redoStack.clear();
		updateButtons();
	}

	/** Enables each button when its stack is non-empty, and updates its tooltip. */
	private void updateButtons() {
		// Either button may be null, and it is then skipped.
		if (undoButton != null) {
			undoButton.setEnabled(!undoStack.isEmpty());
			undoButton.setToolTipText(buttonTooltip("Undo", undoStack));
		}
		if (redoButton != null) {
			redoButton.setEnabled(!redoStack.isEmpty());
			redoButton.setToolTipText(buttonTooltip("Redo", redoStack));
		}
	}

	/** Hover text for Undo/Redo: names what would be undone, points at the history menu. */
	private static String buttonTooltip(String verb, Deque<Step> stack) {
		if (stack.isEmpty()) {
			return "Nothing to " + verb.toLowerCase();
		}
		// The label of the top step is HTML-escaped, because Swing renders text starting with
		// "<html>" as markup.
		return "<html>" + verb + ": " + escapeHtml(stack.peek().label)
				+ "<br><span style='color:gray'>Right-click for the history</span></html>";
	}

	static String escapeHtml(String s) {
		// The ampersand is replaced first. Doing it later would turn the "&lt;" and "&gt;" already
		// produced into "&amp;lt;" and "&amp;gt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}


	/**
	 * A best-effort description of undo action <em>a</em>, derived from its class
	 * name.
	 */
	private String defaultLabel(UndoableAction a) {
		if (a == null) {
			return "Edit";
		}
		String n = a.getClass().getSimpleName();
		switch (n) {
		case "StyleSnapshotAction":
			return "Change style";
		case "LayerLookAction":
			return "Paste style";
		case "LayerRenameAction":
			return "Rename layer";
		case "CompoundAction":
			return "Several changes";
		case "BatchEditAction":
			return "Edit attributes";
		case "LinkModesRestoreAction":
			return "Change link modes";
		case "GeneralVehiclesSnapshotAction":
		case "VehiclesSnapshotAction":
			return "Edit vehicles";
		case "NodesMoveAction":
			return "Move nodes";
		case "AnnotationMoveAction":
			return "Move annotation";
		case "ActivityMoveAction":
			return "Move activity";
		case "FacilityMoveAction":
			return "Move facility";
		case "CountMoveAction":
			return "Move count station";
		case "ElementCreatedAction":
			return "Add nodes and links";
		case "FacilityCreatedAction":
			return "Add facility";
		case "FacilitiesBatchCreatedAction":
			return "Add facilities";
		case "TransitStopCreatedAction":
			return "Add transit stop";
		case "DrtStopCreatedAction":
			return "Add DRT stop";
		case "DrtAreaCreatedAction":
		case "DrtAreasCreatedAction":
			return "Add DRT area";
		case "DrtAreaAdjustAction":
			return "Reshape DRT area";
		case "DrtVehiclesStateAction":
			return "Edit DRT vehicles";
		case "PersonsAndFacilitiesCreatedAction":
			return "Add persons and facilities";
		case "PersonCreatedAction":
			return "Add person";
		case "PersonsBatchCreatedAction":
			return "Add persons";
		case "PolygonsCreatedAction":
			return "Add polygons";
		case "PolygonsRestoredAction":
			return "Delete polygons";
		case "PolygonGeometryAction":
			return "Reshape polygon";
		case "CountCreatedAction":
			return "Add count station";
		case "NetworkMergeAction":
			return "Merge nodes";
		case "AnnotationCreatedAction":
			return "Add annotation";
		case "ElementsDeletedAction":
			return "Delete";
		case "TransitRouteCreatedAction":
			return "Add transit route";
		case "TransitRouteEditAction":
			return "Edit transit route";
		case "CutOperationAction":
			return "Cut links";
		case "CrsChangeAction":
			return "Change CRS";
		case "FullSnapshotAction":
			return "Replace data";
		case "TransitLinesCreatedAction":
			return "Add transit lines";
		case "LinesStateAction":
			return "Edit transit lines";
		case "LineRenameAction":
			return "Rename transit line";
		case "RouteRenameAction":
			return "Rename transit route";
		case "TransferTimesEditAction":
		case "AllTransferTimesEditAction":
			return "Edit transfer times";
		case "MissingVehiclesCreatedAction":
			return "Create missing vehicles";
		case "TransitLayerSnapshotAction":
			return "Change schedule";
		case "ChangeEventsChangedAction":
			return "Edit network change events";
		case "ChangeEventsAddedAction":
			return "Add network change events";
		case "ChangeEventsRemovedAction":
			return "Delete network change events";
		case "SignalsSnapshotAction":
			return "Edit traffic signals";
		case "HouseholdsChangedAction":
			return "Edit households";
		case "HouseholdsAddedAction":
			return "Add households";
		case "HouseholdsRemovedAction":
			return "Delete households";
		default:
			// Layer add/remove actions of any kind.
			if (n.endsWith("LayerAddedAction")) {
				return "Add layer";
			} else if (n.endsWith("LayerRemovedAction")) {
				return "Remove layer";
			}
			return "Edit";
		}
	}

	/** Grammar: "1 node" / "3 nodes". */
	public static String count(int n, String one, String many) {
		// Only exactly 1 takes the singular, so 0 gives "0 nodes" and 3 gives "3 nodes".
		return n + " " + (n == 1 ? one : many);
	}


	private static int size(Collection<?> c) {
		return c == null ? 0 : c.size();
	}

	private static String layerLabel(String verb, String kind, String name) {
		// A null or blank name leaves out the quoted part. For example, "Remove polygon layer"
		// versus "Remove polygon layer “Roads”".
		return name == null || name.isBlank() ? verb + " " + kind + " layer" : verb + " " + kind + " layer “" + name + "”";
	}

	/** Joins parts into "a", "a and b", "a, b and c" — natural-language lists. */
	static String joinParts(List<String> parts) {
		if (parts.isEmpty()) {
			return "";
		}
		if (parts.size() == 1) {
			return parts.get(0);
		}
		return String.join(", ", parts.subList(0, parts.size() - 1))
				+ " and " + parts.get(parts.size() - 1);
	}

	/**
	 * Undo capture for a <b>per-layer</b> paste (“Paste style” — one row).
	 * Captures what that one paste replaces; {@link #restore} puts it back.
	 */
	public interface LayerLookSlot {
		/** Snapshot of what this paste will overwrite (taken BEFORE applying). */
		Object capture() throws Exception;

		/** Writes a {@link #capture()} result back. */
		void restore(Object look) throws Exception;
	}

	public List<HistoryEntry> undoHistory() {
		return history(undoStack);
	}

	public List<HistoryEntry> redoHistory() {
		return history(redoStack);
	}

	/**
	 * Entries follow the deque's iteration order, which starts at the top of the stack. So the
	 * step that would be undone or redone next comes first.
	 */
	private List<HistoryEntry> history(Deque<Step> stack) {
		List<HistoryEntry> out = new ArrayList<>(stack.size());
		for (Step s : stack) {
			out.add(new HistoryEntry(s.label, isHeavy(s.action)));
		}
		return out;
	}

	/** True for full snapshots, also when nested in a compound action. */
	private boolean isHeavy(UndoableAction a) {
		if (a instanceof FullSnapshotAction) {
			return true;
		}
		if (a instanceof CompoundAction c) {
			for (UndoableAction sub : c.actions) {
				if (isHeavy(sub)) {
					return true;
				}
			}
		}
		return false;
	}

	void setStyleTracker(StyleDialogUndoTracker styleTracker) {
		this.styleTracker = styleTracker;
	}

	StyleDialogUndoTracker getStyleTracker() {
		return styleTracker;
	}

	/**
	 * Arms an undoer for a <b>per-layer</b> paste: {@code before} is what the
	 * object slot held before the paste, and {@code slot} knows how to write it
	 * back on undo. Nothing is recorded if either is null.
	 */
	public void recordLayerLookChange(LayerLookSlot slot, Object before) {
		// A per-layer paste is recorded only when both the slot and the value it replaces are
		// present.
		if (slot == null || before == null) {
			return;
		}
		addToUndoStack(new LayerLookAction(slot, before));
	}

	/**
	 * Arms an undoer for a layer rename. {@code apply} writes a name into the
	 * layer list; undo writes the old name back.
	 */
	public void recordLayerRename(String oldName, String newName, Consumer<String> apply) {
		// Renaming a layer to its current name adds no undo step. Both names may be null, and
		// Objects.equals treats two nulls as equal.
		if (apply == null || Objects.equals(oldName, newName)) {
			return;
		}
		addToUndoStack(new LayerRenameAction(oldName, newName, apply),
				"Rename layer “" + oldName + "” to “" + newName + "”");
	}

	/**
	 * Records the style values that changed since {@code before} was captured.
	 * Returns false if nothing changed.
	 */
	public boolean recordStyleChange(StyleSnapshot before) {
		if (before == null) {
			return false;
		}
		ObjectMapper mapper = app.getStyleObjectMapper();
		// Only the values that differ between the snapshot and a fresh capture are kept. If
		// nothing changed, no step is pushed and the method returns false.
		StyleSnapshot changed = before.onlyChangedAgainst(before.recapture(mapper));
		if (changed.isEmpty()) {
			return false;
		}
		addToUndoStack(new StyleSnapshotAction(changed));
		return true;
	}

	public void recordLinkModes(Map<Id<Link>, Set<String>> oldModes) {
		recordLinkModes(oldModes, editNetworkLayerId());
	}

	public void recordLinkModes(Map<Id<Link>, Set<String>> oldModes, String networkLayerId) {
		// A null map is counted as 0 links in the label, for example "Change modes of 0 links",
		// but the step is still pushed.
		addToUndoStack(new LinkModesRestoreAction(oldModes, networkLayerId),
				"Change modes of " + count(oldModes == null ? 0 : oldModes.size(), "link", "links"));
	}

	public void recordGeneralVehiclesStateBeforeEdit(VehiclesManager vm) {
		try {
			// Nothing is recorded when the manager or its vehicle list is null.
			if (vm != null && vm.getVehicles() != null) {
				// The vehicle list is serialized before the edit, so undo can reload it as a
				// whole. On failure the stack trace is printed, no step is recorded, and the
				// exception does not reach the caller.
				byte[] vData = writeToBytes(file -> vm.saveVehicles(file));
				addToUndoStack(new GeneralVehiclesSnapshotAction(vm, vData),
						"Edit vehicles “" + vm.getName() + "”");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveNodesBeforeMove(Collection<Node> nodes) {
		// Null or empty input records no step. For a single node, the label names its id.
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		addToUndoStack(new NodesMoveAction(nodes),
				nodes.size() == 1 ? "Move node " + nodes.iterator().next().getId()
						: "Move " + count(nodes.size(), "node", "nodes"));
	}

	public void saveAnnotationBeforeMove(AnnotationManager.Annotation annotation) {
		if (annotation == null) {
			return;
		}
		addToUndoStack(new AnnotationMoveAction(annotation));
	}

	public void saveNodeBeforeMove(Node node) {
		saveNodesBeforeMove(Collections.singleton(node));
	}

	public void saveActivityBeforeMove(PlanElementId actId, PlanActivity activity) {
		addToUndoStack(new ActivityMoveAction(actId, activity));
	}

	public void saveFacilityBeforeMove(Facility facility) {
		addToUndoStack(new FacilityMoveAction(facility),
				"Move facility " + String.valueOf(facility != null ? (Object) facility.getId() : ""));
	}

	public void recordNetworkAddition(Collection<Id<Node>> newNodes, Collection<Id<Link>> newLinks) {
		recordNetworkAddition(newNodes, newLinks, editNetworkLayerId());
	}

	public void recordNetworkAddition(Collection<Id<Node>> newNodes, Collection<Id<Link>> newLinks,
			String networkLayerId) {
		// A step is recorded only if at least one node or link was created. For example, 2 nodes
		// and 3 links give the label "Add 2 nodes and 3 links".
		if (size(newNodes) == 0 && size(newLinks) == 0) {
			return;
		}
		List<String> parts = new ArrayList<>();
		if (size(newNodes) > 0) {
			parts.add(count(size(newNodes), "node", "nodes"));
		}
		if (size(newLinks) > 0) {
			parts.add(count(size(newLinks), "link", "links"));
		}
		addToUndoStack(new ElementCreatedAction(newNodes, newLinks, networkLayerId), "Add " + joinParts(parts));
	}

	public void recordFacilityAddition(Id<Facility> facilityId) {
		addToUndoStack(new FacilityCreatedAction(facilityId), "Add facility " + facilityId);
	}

	public void recordTransitStopAddition(Id<PtStopFacility> stopId) {
		addToUndoStack(new TransitStopCreatedAction(stopId), "Add transit stop " + stopId);
	}

	public void recordTransitStopAddition(PtStopFacility stop, TransitManager owner) {
		if (stop == null || owner == null) {
			return;
		}
		addToUndoStack(new TransitStopCreatedAction(stop, owner.getLayerId()), "Add transit stop " + stop.getId());
	}

	public void recordDrtStopAddition(Id<PtStopFacility> stopId) {
		addToUndoStack(new DrtStopCreatedAction(stopId), "Add DRT stop " + stopId);
	}

	public void recordDrtStopAddition(Id<PtStopFacility> stopId, DrtStopsManager owner) {
		if (stopId == null || owner == null) {
			return;
		}
		// The stop is looked up in the owner's DRT schedule. If the id is unknown there, nothing
		// is recorded.
		PtStopFacility stop = owner.getDrtSchedule().getFacilities().get(stopId);
		if (stop == null) {
			return;
		}
		addToUndoStack(new DrtStopCreatedAction(stop, owner.getLayerId()), "Add DRT stop " + stopId);
	}

	public void recordDrtAreasCreation(List<DrtAreaManager.DrtPolygon> polygons) {
		recordDrtAreasCreation(polygons, null);
	}

	public void recordDrtAreasCreation(List<DrtAreaManager.DrtPolygon> polygons, DrtAreaManager layer) {
		if (polygons == null || polygons.isEmpty()) {
			return;
		}
		// Without an explicit layer, the layer is resolved from the first polygon.
		addToUndoStack(new DrtAreasCreatedAction(polygons,
				layer != null ? new DrtAreaLayerRef(layer) : new DrtAreaLayerRef(polygons.get(0))),
				"Add " + count(polygons.size(), "DRT area", "DRT areas"));
	}

	public void recordDrtAreaLayerAdded(DrtAreaManager layer) {
		// The layer's position in the panel is stored, presumably so undo can put it back at the
		// same index. The layer must not be null, because its name is read for the label.
		addToUndoStack(new DrtAreaLayerAddedAction(layer, panel.indexOfDrtAreaLayer(layer), editDrtAreaLayerId()),
				layerLabel("Add", "DRT areas", layer.getName()));
	}

	public void recordDrtAreaLayerRemoved(DrtAreaManager layer) {
		addToUndoStack(new DrtAreaLayerRemovedAction(layer, panel.indexOfDrtAreaLayer(layer), editDrtAreaLayerId()),
				layerLabel("Remove", "DRT areas", layer.getName()));
	}

	public void recordPolygonLayerRemoved(PolygonLayerManager.PolygonLayer layer) {
		// Nothing is recorded without a layer or a polygon manager.
		if (layer == null || panel.getPolygonManager() == null) {
			return;
		}
		addToUndoStack(new PolygonLayerRemovedAction(layer, panel.getPolygonManager().indexOfLayer(layer)),
				layerLabel("Remove", "polygon", layer.getName()));
	}

	/** Layer id of the DRT area layer currently being edited, or null. */
	private String editDrtAreaLayerId() {
		DrtAreaManager layer = panel.getEditDrtAreaLayer();
		return layer != null ? layer.getLayerId() : null;
	}

	public void recordDrtVehiclesStateBeforeEdit(DrtVehiclesManager vm) {
		if (vm == null) {
			return;
		}
		addToUndoStack(new DrtVehiclesStateAction(vm));
	}

	public void recordFacilitiesAddition(Collection<Id<Facility>> facilityIds) {
		if (facilityIds == null || facilityIds.isEmpty()) {
			return;
		}
		addToUndoStack(new FacilitiesBatchCreatedAction(facilityIds),
				"Add " + count(facilityIds.size(), "facility", "facilities"));
	}

	public void recordFacilitiesAddition(Collection<Id<Facility>> facilityIds, FacilitiesManager owner) {
		if (facilityIds == null || facilityIds.isEmpty()) {
			return;
		}
		addToUndoStack(new FacilitiesBatchCreatedAction(facilityIds, owner != null ? owner.getLayerId() : null),
				"Add " + count(facilityIds.size(), "facility", "facilities"));
	}

	public void recordPersonsAndFacilitiesAddition(Collection<Id<Person>> personIds,
			Collection<Id<Facility>> facilityIds) {
		if (size(personIds) == 0 && size(facilityIds) == 0) {
			return;
		}
		addToUndoStack(new PersonsAndFacilitiesCreatedAction(personIds, facilityIds),
				personsAndFacilitiesLabel(personIds, facilityIds));
	}

	/**
	 * Restores a captured style snapshot.
	 */
	private class StyleSnapshotAction implements UndoableAction {
		final StyleSnapshot snapshot;

		StyleSnapshotAction(StyleSnapshot snapshot) {
			this.snapshot = snapshot;
		}

		@Override
		public void restore() throws Exception {
			snapshot.restore(app.getStyleObjectMapper());
		}
	}

	/**
	 * Records one per-layer paste (“Paste style”): writes a captured layer
	 * object back.
	 */
	private class LayerLookAction implements UndoableAction {
		final LayerLookSlot slot;
		final Object look;

		LayerLookAction(LayerLookSlot slot, Object look) {
			this.slot = slot;
			this.look = look;
		}

		@Override
		public void restore() throws Exception {
			slot.restore(look);
		}
	}

	/**
	 * Records a layer rename: writes {@code name} back into the layer list.
	 */
	private class LayerRenameAction implements UndoableAction {
		final String name;
		final String other;
		final Consumer<String> apply;

		LayerRenameAction(String name, String other, Consumer<String> apply) {
			this.name = name;
			this.other = other;
			this.apply = apply;
		}

		@Override
		public void restore() {
			apply.accept(name);
		}
	}

	/**
	 * Combines multiple actions into one — restored in insertion order.
	 */
	private class CompoundAction implements UndoableAction {
		final List<UndoableAction> actions;

		CompoundAction(List<UndoableAction> actions) {
			this.actions = actions;
		}

		@Override
		public void restore() throws Exception {
			// Sub-actions run in the order they were recorded, each on the state the previous one
			// left. The first exception stops the loop, and later sub-actions are not restored.
			for (UndoableAction a : actions) {
				a.restore();
			}
		}
	}

	/**
	 * Restores the per-link allowed-mode sets captured before a link-mode edit.
	 * Links are re-fetched from the network by id.
	 *
	 * <p>
	 * The target network is stored by its <b>layer id</b> (see
	 * {@link NetworkLayerRef}) and resolved at undo time.
	 */
	private class LinkModesRestoreAction implements UndoableAction {
		final Map<Id<Link>, Set<String>> savedModes;
		final NetworkLayerRef target;

		LinkModesRestoreAction(Map<Id<Link>, Set<String>> modes, String networkLayerId) {
			this.savedModes = modes;
			this.target = new NetworkLayerRef(networkLayerId);
		}

		@Override
		public void restore() {
			// The network is looked up by layer id when undo runs. If that layer is gone, the
			// restore does nothing.
			Network net = target.get();
			if (net == null) {
				return;
			}
			for (Map.Entry<Id<Link>, Set<String>> entry : savedModes.entrySet()) {
				// Links that no longer exist in the network are skipped, and the rest are still
				// restored.
				Link l = net.getLinks().get(entry.getKey());
				if (l != null) {
					l.setAllowedModes(entry.getValue());
				}
			}
		}
	}

	/**
	 * Re-sets the coordinates of a list of nodes. Records the original coords
	 * (deep-copied) at construction time.
	 */
	private class NodesMoveAction implements UndoableAction {
		final Map<Node, MStudioCoord> savedCoords = new LinkedHashMap<>();

		NodesMoveAction(Collection<Node> nodes) {
			for (Node n : nodes) {
				if (n != null && n.getCoord() != null) {
					// A copy is stored so that later edits to the live coordinate object cannot
					// change the saved value. Null nodes and nodes without a coordinate are
					// skipped and are never restored.
					savedCoords.put(n, new MStudioCoord(n.getCoord().getX(), n.getCoord().getY()));
				}
			}
		}

		@Override
		public void restore() {
			// Entries replay in capture order, because the map is a LinkedHashMap keyed by the
			// node object itself rather than its id.
			for (Map.Entry<Node, MStudioCoord> entry : savedCoords.entrySet()) {
				Node n = entry.getKey();
				MStudioCoord currentCoord = n.getCoord();
				MStudioCoord newCoord = entry.getValue();

				// Stops located at the node's current position follow the node to the
				// restored coordinate.
				for (PtStopFacility stop : panel.stopsAtCoordInLayersOf(n, currentCoord)) {
					// Each stop gets its own coordinate copy, so it never shares the instance that
					// the node keeps.
					stop.setCoord(new MStudioCoord(newCoord.getX(), newCoord.getY()));
				}

				n.setCoord(newCoord);
			}
		}
	}

	/**
	 * Snapshot of a vehicle list. Restoring reloads it from bytes and refreshes
	 * open vehicle editors.
	 */
	private class GeneralVehiclesSnapshotAction implements UndoableAction {
		final VehiclesManager vm;
		final byte[] vehicleData;

		GeneralVehiclesSnapshotAction(VehiclesManager vm, byte[] data) {
			this.vm = vm;
			this.vehicleData = data;
		}

		@Override
		public void restore() throws Exception {
			readFromBytes(vehicleData, file -> vm.loadVehicles(file, true, msg -> {
			}));
			// Reload open editor windows to reflect the undone vehicle list.
			for (Window win : Window.getWindows()) {
				// Only visible vehicle editors are refreshed. Hidden ones are skipped.
				if (win instanceof EditorDialogVehicles && win.isVisible()) {
					SwingUtilities.invokeLater(() -> ((EditorDialogVehicles) win).refreshAfterUndo());
				}
			}
		}
	}

	/**
	 * One UndoableAction covering one insertion operation. Undo removes exactly
	 * the nodes and links the operation created.
	 *
	 * <p>
	 * The target network is stored by its <b>layer id</b> and resolved at undo
	 * time.
	 */
	private class ElementCreatedAction implements UndoableAction {
		final List<Id<Node>> createdNodeIds;
		final List<Id<Link>> createdLinkIds;
		final NetworkLayerRef target;

		ElementCreatedAction(Collection<Id<Node>> nodes, Collection<Id<Link>> links, String networkLayerId) {
			// The id collections are copied into lists at record time, so later changes to the
			// caller's collection do not change what undo removes. A null collection stays null
			// and is skipped on restore.
			this.createdNodeIds = nodes != null ? new ArrayList<>(nodes) : null;
			this.createdLinkIds = links != null ? new ArrayList<>(links) : null;
			this.target = new NetworkLayerRef(networkLayerId);
		}

		@Override
		public void restore() {
			Network net = target.get();
			if (net == null) {
				return; // layer no longer exists
			}
			// Links first, then nodes.
			if (createdLinkIds != null) {
				for (Id<Link> id : createdLinkIds) {
					net.removeLink(id);
				}
			}
			if (createdNodeIds != null) {
				for (Id<Node> id : createdNodeIds) {
					net.removeNode(id);
				}
			}

		}
	}

}
