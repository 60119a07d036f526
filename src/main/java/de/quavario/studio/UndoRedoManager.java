/*
 * Keeps a bounded undo history and a redo history of labelled steps for the studio GUI, and
 * replays them on request. Record methods capture state before or after an edit, wrap it in an
 * action object and hand it to addToUndoStack, which holds it in a buffer while a compound edit is
 * open. Undo and redo pop steps in run: for each step the inverse is built from the current state
 * by createInverseAction and pushed on the opposite stack, then the step is restored and the GUI
 * is refreshed through finishOperation. Many actions keep layer ids rather than layer objects and
 * look them up at restore time, falling back to the layer in edit mode. Full snapshots serialize
 * every layer to bytes through temp files, and restore them by parsing everything first and then
 * applying it.
 */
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
import java.util.Comparator;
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
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.util.HashMap;
import java.util.stream.Collectors;
import org.locationtech.jts.geom.Geometry;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.studio.crs.LayerCrsService;
import java.awt.Color;
import java.io.Serializable;
import java.util.HashSet;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.network.NetworkChangeEventsSet;
import java.awt.Component;
import java.awt.Cursor;
import java.util.TreeMap;
import javax.swing.JOptionPane;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.population.FacilityActivityOption;
import de.quavario.simInfra.pt.PtDeparture;
import java.util.UUID;
import de.quavario.simInfra.MStudioPopulationUtils;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.drt.DrtFleet;
import de.quavario.simInfra.drt.DrtVehicle;
import de.quavario.studio.drt.EditorDialogDrtVehicles;
import de.quavario.simInfra.io.NetworkWriter;
import de.quavario.simInfra.io.PopulationWriter;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import java.io.File;
import java.util.IdentityHashMap;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.railsim.TrainStatesProcessing;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * All stack and compound state is held in plain fields that are changed on the calling thread;
 * only busy is volatile, and it is set only inside heavyWork while a full snapshot is captured or
 * read back.
 */
public class UndoRedoManager {

	/**
	 * Used only for the two warnings issued when an undo step has no layer pin, in networkFromId
	 * and capturePopulationLayerIds.
	 */
	private static final Logger log = LogManager.getLogger(UndoRedoManager.class);

	/**
	 * Supplies the style ObjectMapper, the refresh hooks for tables and layer controls, and the
	 * progress popup owner used by heavyWork.
	 */
	private final QuavaRioGuiApp app;

    /** Main panel — resolves layers by id and finds the layer an element belongs to. */
    private final QuavaRioPanel panel;
	/**
	 * May be null; updateButtons skips a missing button, so the manager also works without toolbar
	 * buttons.
	 */
	private final JButton undoButton;
	/**
	 * Same null rule as the undo button.
	 */
	private final JButton redoButton;

	// Maximum number of undo steps kept in memory.
	private static final int MAX_HISTORY_SIZE = 50;

	// Each edit is recorded together with a short human-readable label
	// describing the operation.
	private final Deque<Step> undoStack = new ArrayDeque<>();
	/**
	 * Filled only by run, which pushes the inverse of each undone step here; any new recorded step
	 * empties it.
	 */
	private final Deque<Step> redoStack = new ArrayDeque<>();
    /** Collects the steps of an open compound edit; null while none is open. */
    private List<Step> compoundBuffer = null;
	/**
	 * Nesting counter for beginCompoundEdit/endCompoundEdit; only the 0→1 transition creates the
	 * buffer and only the 1→0 transition flushes it.
	 */
	private int compoundDepth = 0;
	/**
	 * The first non-null label given to any nested beginCompoundEdit; endCompoundEdit uses it for
	 * the merged step.
	 */
	private String compoundLabel = null;
    // While `busy` is set, any further undo/redo request is rejected so the stacks are never
    // re-entered. heavyTitle names the operation currently running ("Undo"/"Redo").
    private volatile boolean busy = false;

    /** Title of the progress popup shown while heavy snapshot work runs. */
    private String heavyTitle = "Undo";
    /**
     * Coalesces style-dialog sessions into undo steps. May be {@code null}; live sessions are
     * flushed before an undo/redo and resumed afterwards.
     */
    private StyleDialogUndoTracker styleTracker;

	/**
	 * One undo or redo step as listed in the history: a short human-readable
	 * description of the edit and whether undoing/redoing it replaces the whole
	 * data set (the "heavy" kind).
	 */
	public record HistoryEntry(String label, boolean heavy) {
	}

    /**
     * restore() writes stored state back into live objects. run always calls createInverseAction
     * before restore, so an implementation may assume the live objects still hold the state it is
     * about to overwrite when its inverse is built.
     */
    private interface UndoableAction {
        void restore() throws Exception;
    }

    /**
     * An un-do/re-doable step: the action plus a short, human-readable description of the
     * change it reverses.
     */
    private static final class Step {
		/**
		 * The executable part of the step; it is replaced by its inverse each time the step
		 * crosses from one stack to the other.
		 */
		final UndoableAction action;
		/**
		 * Never null or blank once stored: addToUndoStack(action, label) substitutes defaultLabel
		 * for a missing label.
		 */
		final String label;

		Step(UndoableAction action, String label) {
			this.action = action;
			this.label = label;
		}
    }


	/**
	 * The buttons are refreshed right away so both start disabled with the "Nothing to …" tooltip.
	 */
	public UndoRedoManager(QuavaRioGuiApp app, QuavaRioPanel panel, JButton undoBtn, JButton redoBtn) {
		this.app = app;
		this.panel = panel;
		this.undoButton = undoBtn;
		this.redoButton = redoBtn;
		updateButtons();
	}

	/**
	 * Drops both histories but leaves compoundDepth, compoundBuffer and compoundLabel as they are,
	 * so an open compound edit still collects steps after a reset.
	 */
	public void reset() {
		undoStack.clear();
		redoStack.clear();
		updateButtons();
	}

	/** Enables each button when its stack is non-empty, and updates its tooltip. */
	private void updateButtons() {
		// Disabled exactly when the undo stack is empty; the tooltip names the step that would be
		// undone next.
		if (undoButton != null) {
			undoButton.setEnabled(!undoStack.isEmpty());
			// Rebuilt on every change because the top step's label changes with each push or pop.
			undoButton.setToolTipText(buttonTooltip("Undo", undoStack));
		}
		if (redoButton != null) {
			redoButton.setEnabled(!redoStack.isEmpty());
			redoButton.setToolTipText(buttonTooltip("Redo", redoStack));
		}
	}

	/** Hover text for Undo/Redo: names what would be undone, points at the history menu. */
	private static String buttonTooltip(String verb, Deque<Step> stack) {
		// Example: an empty redo stack gives "Nothing to redo"; the verb is lower-cased only in
		// this branch.
		if (stack.isEmpty()) {
			return "Nothing to " + verb.toLowerCase();
		}
		// peek() is the top, i.e. the step that a single click would apply. The label is escaped
		// because Swing renders the "<html>" tooltip as HTML; a label "Move 3 nodes" yields "Undo:
		// Move 3 nodes" plus the gray hint line.
		return "<html>" + verb + ": " + escapeHtml(stack.peek().label)
				+ "<br><span style='color:gray'>Right-click for the history</span></html>";
	}

	/**
	 * Only the three characters that matter inside the tooltip's HTML body are escaped; quotes
	 * stay as they are. Example: "a<b&c" becomes "a&lt;b&amp;c".
	 */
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
		// A null action can reach here only through the defaultLabel fallback in addToUndoStack.
		if (a == null) {
			return "Edit";
		}
		// The label is chosen by the nested class's simple name, so renaming an action class
		// changes its default label to the generic "Edit" unless this switch is updated too. An
		// anonymous class has an empty simple name and also ends up as "Edit".
		String n = a.getClass().getSimpleName();
		// Only consulted when the caller gave no label or a blank one; most record methods pass an
		// explicit, more specific label.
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
			// Any other action class, such as the ChangeEvents or Households classes without a
			// case, would fall here; those listed above get their own wording.
			return "Edit";
		}
	}

	/** Grammar: "1 node" / "3 nodes". */
	public static String count(int n, String one, String many) {
		// The count is printed as given, so 0 takes the plural: count(0, "link", "links") gives "0
		// links", count(1, "node", "nodes") gives "1 node".
		return n + " " + (n == 1 ? one : many);
	}


	private static int size(Collection<?> c) {
		// Lets label code treat a null collection as empty without a separate null check.
		return c == null ? 0 : c.size();
	}

	private static String layerLabel(String verb, String kind, String name) {
		// Example: layerLabel("Add", "counts", "base") gives "Add counts layer “base”"; a null or
		// blank name gives "Add counts layer".
		return name == null || name.isBlank() ? verb + " " + kind + " layer" : verb + " " + kind + " layer “" + name + "”";
	}

	/** Joins parts into "a", "a and b", "a, b and c" — natural-language lists. */
	static String joinParts(List<String> parts) {
		// Empty input yields an empty string, so a caller prefixing "Add " would get "Add " alone;
		// the callers check for that case before using it.
		if (parts.isEmpty()) {
			return "";
		}
		if (parts.size() == 1) {
			return parts.get(0);
		}
		// Example: ["1 node", "2 links", "3 facilities"] becomes "1 node, 2 links and 3
		// facilities"; two parts get just " and " between them.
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

	/**
	 * Newest first, matching the order in which undo(steps) would apply them.
	 */
	public List<HistoryEntry> undoHistory() {
		return history(undoStack);
	}

	/**
	 * Newest first as well; the first entry is what a single redo applies.
	 */
	public List<HistoryEntry> redoHistory() {
		return history(redoStack);
	}

	/**
	 * Walks the deque from the head, so index i in the result is the step that undo(i + 1) or
	 * redo(i + 1) would apply last.
	 */
	private List<HistoryEntry> history(Deque<Step> stack) {
		List<HistoryEntry> out = new ArrayList<>(stack.size());
		for (Step s : stack) {
			// The heavy flag lets the history menu mark steps whose replay triggers a full
			// snapshot restore.
			out.add(new HistoryEntry(s.label, isHeavy(s.action)));
		}
		return out;
	}

	/** True for full snapshots, also when nested in a compound action. */
	private boolean isHeavy(UndoableAction a) {
		// A FullSnapshotAction is heavy by itself, because restoring it re-reads all loaded data.
		if (a instanceof FullSnapshotAction) {
			return true;
		}
		// Compound actions are searched recursively, so a heavy step nested at any depth marks the
		// whole compound as heavy.
		if (a instanceof CompoundAction c) {
			for (UndoableAction sub : c.actions) {
				if (isHeavy(sub)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Set after construction; until then run skips the flush/resume of live style sessions.
	 */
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
		// A null before means the paste had nothing to capture, so the step is dropped rather than
		// recorded with an empty value.
		if (slot == null || before == null) {
			return;
		}
		// No label is passed, so defaultLabel gives "Paste style".
		addToUndoStack(new LayerLookAction(slot, before));
	}

	/**
	 * Arms an undoer for a layer rename. {@code apply} writes a name into the
	 * layer list; undo writes the old name back.
	 */
	public void recordLayerRename(String oldName, String newName, Consumer<String> apply) {
		// Objects.equals also treats two nulls as equal, so renaming from null to null records
		// nothing.
		if (apply == null || Objects.equals(oldName, newName)) {
			return;
		}
		// apply is stored and reused; the inverse swaps the two names so redo writes newName again
		// through the same consumer.
		addToUndoStack(new LayerRenameAction(oldName, newName, apply),
				"Rename layer “" + oldName + "” to “" + newName + "”");
	}

	/**
	 * Records the style values that changed since {@code before} was captured.
	 * Returns false if nothing changed.
	 */
	public boolean recordStyleChange(StyleSnapshot before) {
		// Without a baseline there is nothing to compare against, so false tells the caller no
		// step was pushed.
		if (before == null) {
			return false;
		}
		// The same mapper is used here, in StyleSnapshotAction.restore and in the inverse, so
		// values are read and written with one set of serialization rules.
		ObjectMapper mapper = app.getStyleObjectMapper();
		// The snapshot is compared with a fresh capture of the current style, and only the
		// differing part is kept.
		StyleSnapshot changed = before.onlyChangedAgainst(before.recapture(mapper));
		// An empty difference means the dialog session changed nothing; returning false lets the
		// caller skip any follow-up.
		if (changed.isEmpty()) {
			return false;
		}
		// Labelled "Change style" through defaultLabel.
		addToUndoStack(new StyleSnapshotAction(changed));
		return true;
	}

	public void recordLinkModes(Map<Id<Link>, Set<String>> oldModes) {
		// The edit network layer's id is read now, at record time, so a later switch of the edit
		// layer does not change which network undo touches.
		recordLinkModes(oldModes, editNetworkLayerId());
	}

	public void recordLinkModes(Map<Id<Link>, Set<String>> oldModes, String networkLayerId) {
		// A null map still produces a step; its action gets an empty map and restores nothing,
		// with the label "Change modes of 0 links".
		addToUndoStack(new LinkModesRestoreAction(oldModes, networkLayerId),
				"Change modes of " + count(oldModes == null ? 0 : oldModes.size(), "link", "links"));
	}

	public void recordGeneralVehiclesStateBeforeEdit(VehiclesManager vm) {
		// The vehicles are serialized through a temp file into a byte array, so the snapshot is
		// independent of later in-memory edits.
		try {
			if (vm != null && vm.getVehicles() != null) {
				// saveVehicles writes the whole vehicle list; restoring reloads all of it, not
				// only the edited vehicle.
				byte[] vData = writeToBytes(file -> vm.saveVehicles(file));
				addToUndoStack(new GeneralVehiclesSnapshotAction(vm, vData),
						"Edit vehicles “" + vm.getName() + "”");
			}
		} catch (Exception e) {
			// Any failure while serializing means no step is recorded; the edit itself is not
			// stopped.
			e.printStackTrace();
		}
	}

	public void saveNodesBeforeMove(Collection<Node> nodes) {
		// Nothing to move means nothing to record.
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		// One node gets its id in the label ("Move node 42"); several get a count ("Move 3
		// nodes").
		addToUndoStack(new NodesMoveAction(nodes),
				nodes.size() == 1 ? "Move node " + nodes.iterator().next().getId()
						: "Move " + count(nodes.size(), "node", "nodes"));
	}

	public void saveAnnotationBeforeMove(AnnotationManager.Annotation annotation) {
		if (annotation == null) {
			return;
		}
		// Labelled "Move annotation"; the action keeps the annotation's id, not the object.
		addToUndoStack(new AnnotationMoveAction(annotation));
	}

	public void saveNodeBeforeMove(Node node) {
		// Wraps a single node so both entry points share the label logic and the empty check.
		saveNodesBeforeMove(Collections.singleton(node));
	}

	public void saveActivityBeforeMove(PlanElementId actId, PlanActivity activity) {
		// No null check: the action constructor reads the activity's coordinate right away.
		addToUndoStack(new ActivityMoveAction(actId, activity));
	}

	public void saveFacilityBeforeMove(Facility facility) {
		// For a null facility the label becomes "Move facility " and the action restores nothing
		// because its saved coordinate is null.
		addToUndoStack(new FacilityMoveAction(facility),
				"Move facility " + String.valueOf(facility != null ? (Object) facility.getId() : ""));
	}

	public void recordNetworkAddition(Collection<Id<Node>> newNodes, Collection<Id<Link>> newLinks) {
		// Pins the edit network layer as of now, the same way the link-mode overload does.
		recordNetworkAddition(newNodes, newLinks, editNetworkLayerId());
	}

	public void recordNetworkAddition(Collection<Id<Node>> newNodes, Collection<Id<Link>> newLinks,
			String networkLayerId) {
		// Both lists empty or null: nothing was created, so no step.
		if (size(newNodes) == 0 && size(newLinks) == 0) {
			return;
		}
		List<String> parts = new ArrayList<>();
		if (size(newNodes) > 0) {
			// Parts are added only for non-empty kinds. Example: 2 nodes and 1 link give "Add 2
			// nodes and 1 link"; 0 nodes and 3 links give "Add 3 links".
			parts.add(count(size(newNodes), "node", "nodes"));
		}
		if (size(newLinks) > 0) {
			parts.add(count(size(newLinks), "link", "links"));
		}
		// The action copies the id lists, so later changes to the caller's collections do not
		// change what undo removes.
		addToUndoStack(new ElementCreatedAction(newNodes, newLinks, networkLayerId), "Add " + joinParts(parts));
	}

	public void recordFacilityAddition(Id<Facility> facilityId) {
		// The action looks the facility up by id in the panel's facilities manager now, so this
		// must run after the facility was added.
		addToUndoStack(new FacilityCreatedAction(facilityId), "Add facility " + facilityId);
	}

	public void recordTransitStopAddition(Id<PtStopFacility> stopId) {
		// The action searches all transit layers for the stop by id now, so the stop must already
		// be in a schedule.
		addToUndoStack(new TransitStopCreatedAction(stopId), "Add transit stop " + stopId);
	}

	public void recordTransitStopAddition(PtStopFacility stop, TransitManager owner) {
		// Without a stop or owner there is nothing to pin; the call is ignored.
		if (stop == null || owner == null) {
			return;
		}
		// The owner's layer id is stored instead of searching layers, which avoids picking a stop
		// with the same id in another transit layer.
		addToUndoStack(new TransitStopCreatedAction(stop, owner.getLayerId()), "Add transit stop " + stop.getId());
	}

	public void recordDrtStopAddition(Id<PtStopFacility> stopId) {
		// The stop is fetched from the panel's current DRT stops manager at record time.
		addToUndoStack(new DrtStopCreatedAction(stopId), "Add DRT stop " + stopId);
	}

	public void recordDrtStopAddition(Id<PtStopFacility> stopId, DrtStopsManager owner) {
		// Same pinned variant as for transit stops.
		if (stopId == null || owner == null) {
			return;
		}
		// The stop object itself is stored, so redo re-adds this very instance.
		PtStopFacility stop = owner.getDrtSchedule().getFacilities().get(stopId);
		// An id not found in the owner's schedule yields no step.
		if (stop == null) {
			return;
		}
		addToUndoStack(new DrtStopCreatedAction(stop, owner.getLayerId()), "Add DRT stop " + stopId);
	}

	public void recordDrtAreasCreation(List<DrtAreaManager.DrtPolygon> polygons) {
		// Passing null lets the action derive the layer from the first polygon.
		recordDrtAreasCreation(polygons, null);
	}

	public void recordDrtAreasCreation(List<DrtAreaManager.DrtPolygon> polygons, DrtAreaManager layer) {
		// Nothing created, nothing to record.
		if (polygons == null || polygons.isEmpty()) {
			return;
		}
		// Without an explicit layer, the layer is resolved from the first polygon.
		addToUndoStack(new DrtAreasCreatedAction(polygons,
				layer != null ? new DrtAreaLayerRef(layer) : new DrtAreaLayerRef(polygons.get(0))),
				"Add " + count(polygons.size(), "DRT area", "DRT areas"));
	}

	public void recordDrtAreaLayerAdded(DrtAreaManager layer) {
		// The index and the current edit DRT area layer id are read now; undo removes the layer
		// and then puts the layer with that id back in edit mode if it still exists.
		addToUndoStack(new DrtAreaLayerAddedAction(layer, panel.indexOfDrtAreaLayer(layer), editDrtAreaLayerId()),
				layerLabel("Add", "DRT areas", layer.getName()));
	}

	public void recordDrtAreaLayerRemoved(DrtAreaManager layer) {
		// The index comes from indexOfDrtAreaLayer, so this must run while the layer is still in
		// the panel's list; undo re-inserts it there and makes it the edit layer.
		addToUndoStack(new DrtAreaLayerRemovedAction(layer, panel.indexOfDrtAreaLayer(layer), editDrtAreaLayerId()),
				layerLabel("Remove", "DRT areas", layer.getName()));
	}

	public void recordPolygonLayerRemoved(PolygonLayerManager.PolygonLayer layer) {
		// Without a polygon manager there is no layer list to restore into.
		if (layer == null || panel.getPolygonManager() == null) {
			return;
		}
		// The index is taken now, before removal, so undo can insert the layer at its old
		// position.
		addToUndoStack(new PolygonLayerRemovedAction(layer, panel.getPolygonManager().indexOfLayer(layer)),
				layerLabel("Remove", "polygon", layer.getName()));
	}

	/** Layer id of the DRT area layer currently being edited, or null. */
	private String editDrtAreaLayerId() {
		// Read at record time; the layer actions later use it to choose which layer to put back in
		// edit mode.
		DrtAreaManager layer = panel.getEditDrtAreaLayer();
		return layer != null ? layer.getLayerId() : null;
	}

	public void recordDrtVehiclesStateBeforeEdit(DrtVehiclesManager vm) {
		// Null manager: ignored.
		if (vm == null) {
			return;
		}
		// The action deep-copies every fleet right away, so it must be called before the fleets
		// are changed.
		addToUndoStack(new DrtVehiclesStateAction(vm));
	}

	public void recordFacilitiesAddition(Collection<Id<Facility>> facilityIds) {
		// Empty or null: no step.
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
		// A null owner falls back to the edit facilities layer at record time, inside the action
		// constructor.
		addToUndoStack(new FacilitiesBatchCreatedAction(facilityIds, owner != null ? owner.getLayerId() : null),
				"Add " + count(facilityIds.size(), "facility", "facilities"));
	}

	public void recordPersonsAndFacilitiesAddition(Collection<Id<Person>> personIds,
			Collection<Id<Facility>> facilityIds) {
		// At least one of the two collections must be non-empty; size() treats null as empty.
		if (size(personIds) == 0 && size(facilityIds) == 0) {
			return;
		}
		// Label example: 2 persons and 1 facility give "Add 2 persons and 1 facility".
		addToUndoStack(new PersonsAndFacilitiesCreatedAction(personIds, facilityIds),
				personsAndFacilitiesLabel(personIds, facilityIds));
	}

    // Restores the whole style state captured in the snapshot
    private class StyleSnapshotAction implements UndoableAction {
		/**
		 * Holds only the entries that changed, as produced by recordStyleChange.
		 */
		final StyleSnapshot snapshot;

		StyleSnapshotAction(StyleSnapshot snapshot) {
			this.snapshot = snapshot;
		}

		@Override
		public void restore() throws Exception {
			// Writes the saved values back through the application's mapper; the style caches are
			// invalidated afterwards in finishOperation.
			snapshot.restore(app.getStyleObjectMapper());
		}
    }

	/**
	 * Records one per-layer paste (“Paste style”): writes a captured layer
	 * object back.
	 */
	private class LayerLookAction implements UndoableAction {
		/**
		 * The slot is kept so the inverse can capture the then-current look from the same place.
		 */
		final LayerLookSlot slot;
		/**
		 * An opaque value produced by slot.capture(); only the slot knows its type.
		 */
		final Object look;

		LayerLookAction(LayerLookSlot slot, Object look) {
			this.slot = slot;
			this.look = look;
		}

		@Override
		public void restore() throws Exception {
			// finishOperation invalidates the style caches and rebuilds the layer controls when a
			// LayerLookAction was applied.
			slot.restore(look);
		}
	}

	/**
	 * Records a layer rename: writes {@code name} back into the layer list.
	 */
	private class LayerRenameAction implements UndoableAction {
		/**
		 * The name this action writes back when restored.
		 */
		final String name;
		/**
		 * The name the inverse writes; createInverseAction swaps name and other so undo and redo
		 * alternate between the two.
		 */
		final String other;
		/**
		 * The same consumer serves both directions; it writes whatever name it is given into the
		 * layer list.
		 */
		final Consumer<String> apply;

		LayerRenameAction(String name, String other, Consumer<String> apply) {
			this.name = name;
			this.other = other;
			this.apply = apply;
		}

        @Override
        public void restore() {
            // A rename alone counts as look-only in finishOperation, so it does not trigger the
            // full clear-and-rebuild.
            apply.accept(name);
        }
	}

    /**
     * Compound action for combining multiple UndoableActions into a single rollback operation.
     */
    private class CompoundAction implements UndoableAction {
		/**
		 * Stored in recording order, oldest first; restore walks it backwards.
		 */
		final List<UndoableAction> actions;

		CompoundAction(List<UndoableAction> actions) {
			this.actions = actions;
		}

		@Override
		public void restore() throws Exception {
			// Sub-actions run newest first, each on the state the previous one left. The first
			// exception stops the loop, and the remaining sub-actions are not restored.
			for (int i = actions.size() - 1; i >= 0; i--) {
				// Each child may throw; the exception propagates to run, which then empties the
				// stack the step came from.
				actions.get(i).restore();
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
		/**
		 * Maps link id to the mode set that link had before the edit.
		 */
		final Map<Id<Link>, Set<String>> savedModes;
        // Resolves the network layer by its id when restoring.
        final NetworkLayerRef target;

		LinkModesRestoreAction(Map<Id<Link>, Set<String>> modes, String networkLayerId) {
			// A null map becomes an empty map, so restore and the inverse can iterate without null
			// checks.
			this.savedModes = modes != null ? modes : Collections.emptyMap();
			// Only the id is stored; the network is looked up again on every restore.
			this.target = new NetworkLayerRef(networkLayerId);
		}

		@Override
		public void restore() {
			// networkFromId returns the edit network when the pinned layer no longer exists, so
			// null here means there is no network at all.
			Network net = target.get();
			if (net == null) {
				return;
			}
			for (Map.Entry<Id<Link>, Set<String>> entry : savedModes.entrySet()) {
				// Links deleted since the edit are skipped silently.
				Link l = net.getLinks().get(entry.getKey());
				if (l != null) {
					// The saved set object itself is handed to the link; the inverse made before
					// this call already holds its own copies of the previous sets.
					l.setAllowedModes(entry.getValue());
				}
			}
		}
	}

    private class NodesMoveAction implements UndoableAction {
		/**
		 * Insertion order keeps the restore order equal to the caller's order of nodes.
		 */
		final Map<Node, MStudioCoord> savedCoords = new LinkedHashMap<>();

		NodesMoveAction(Collection<Node> nodes) {
			for (Node n : nodes) {
				// Nodes without a coordinate cannot be moved back and are left out.
				if (n != null && n.getCoord() != null) {
					// A new coordinate object is stored, so later in-place changes to the node's
					// coordinate do not alter the saved value.
					savedCoords.put(n, new MStudioCoord(n.getCoord().getX(), n.getCoord().getY()));
				}
			}
		}

		@Override
		public void restore() {
			// Each entry holds the node and the position it had before the move.
			for (Map.Entry<Node, MStudioCoord> entry : savedCoords.entrySet()) {
				Node n = entry.getKey();
				// Read before the node moves, because the stops are located by this position.
				MStudioCoord currentCoord = n.getCoord();
				MStudioCoord newCoord = entry.getValue();

				// Stops located at the node's current position follow the node to the
				// restored coordinate.
				for (PtStopFacility stop : panel.stopsAtCoordInLayersOf(n, currentCoord)) {
					// Every stop gets its own coordinate instance, so stops and node do not share
					// one object.
					stop.setCoord(new MStudioCoord(newCoord.getX(), newCoord.getY()));
				}

				// The node is moved last; moving it first would make the stop lookup search at the
				// restored position instead of the current one.
				n.setCoord(newCoord);
			}
		}
    }

	/**
	 * Snapshot of a vehicle list. Restoring reloads it from bytes and refreshes
	 * open vehicle editors.
	 */
	private class GeneralVehiclesSnapshotAction implements UndoableAction {
		/**
		 * Kept as an object reference; the snapshot belongs to this one vehicles layer.
		 */
		final VehiclesManager vm;
		/**
		 * The bytes written by saveVehicles before the edit.
		 */
		final byte[] vehicleData;

		GeneralVehiclesSnapshotAction(VehiclesManager vm, byte[] data) {
			this.vm = vm;
			this.vehicleData = data;
		}
        @Override
        public void restore() throws Exception {
            // The bytes go through a temp file to loadVehicles; the progress callback is a no-op
            // because this runs inside the undo click.
            readFromBytes(vehicleData, file -> vm.loadVehicles(file, true, msg -> {}));
            // Refresh open EditorDialogVehicles windows so they show the restored state
            for (Window w : Window.getWindows()) {
                // Only visible editor windows are refreshed; hidden ones pick up the state when
                // reopened.
                if (w instanceof EditorDialogVehicles && w.isVisible()) {
                    EditorDialogVehicles dlg = (EditorDialogVehicles) w;
                    final EditorDialogVehicles finalDlg = dlg;
                    // invokeLater defers the dialog refresh until the current event (the undo
                    // click) has finished.
                    SwingUtilities.invokeLater(() -> finalDlg.refreshAfterUndo());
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
		/**
		 * Null when the caller passed null; restore then skips nodes entirely.
		 */
		final List<Id<Node>> createdNodeIds;
		/**
		 * Same null rule as the node list.
		 */
		final List<Id<Link>> createdLinkIds;
		final NetworkLayerRef target;

		ElementCreatedAction(Collection<Id<Node>> nodes, Collection<Id<Link>> links, String networkLayerId) {
			// Copies the ids, so later changes to the caller's collection do not affect undo.
			this.createdNodeIds = nodes != null ? new ArrayList<>(nodes) : null;
			this.createdLinkIds = links != null ? new ArrayList<>(links) : null;
			// The network is resolved by layer id on each restore.
			this.target = new NetworkLayerRef(networkLayerId);
		}
        @Override public void restore() {
            Network net = target.get();
            // No network: nothing to remove.
            if (net == null) return;
            // Links are removed before nodes, so no remaining link points to a node that is taken
            // out.
            if (createdLinkIds != null) {
                for (Id<Link> id : createdLinkIds) {
                    net.removeLink(id);
                }
            }
            if (createdNodeIds != null) {
                for (Id<Node> id : createdNodeIds) {
                    // Ids no longer present are handed to removeNode too; what that does with an
                    // unknown id is up to the network.
                    net.removeNode(id);
                }
            }
        }
	}

    private interface Memento {
        /**
         * Writes the captured values back into the same live object.
         */
        void restore();
        Memento createNewFromCurrent(); // Required to perform mirrored undo/redo actions
    }

    // ------------------------------------------------------------------ DRT area mementos

    private class DrtAreaMemento implements Memento {
        /**
         * The live polygon; restore changes its attribute map in place.
         */
        DrtAreaManager.DrtPolygon drtPolygon; // referenced polygon
        /**
         * A separate map, so later edits to the polygon's attributes do not change the saved
         * values.
         */
        Map<String, Object> attributes;

        DrtAreaMemento(DrtAreaManager.DrtPolygon p){
            this.drtPolygon = p;
            this.attributes = new HashMap<>(p.getAttributes()); // create a copy!
        }

        @Override
        public void restore() {
            // Clearing first removes keys added after the capture; putAll alone would keep them.
            drtPolygon.getAttributes().clear();
            drtPolygon.getAttributes().putAll(attributes);
        }

        @Override public Memento createNewFromCurrent() {
            // Captures the polygon's attributes as they are now; BatchEditAction's inverse uses it
            // to build the redo state.
            return new DrtAreaMemento(drtPolygon);
        }
    }

    private class DrtAreaAdjustAction implements UndoableAction {
        /**
         * The live polygon whose vertex list is replaced on restore.
         */
        final DrtAreaManager.DrtPolygon drtPolygon;
        /**
         * Deep copies of the vertex coordinates taken at record time.
         */
        final List<DrtAreaManager.Vertex> savedVertices;
        /**
         * Resolves the owning DRT area layer, which supplies the geometry factory for rebuilding
         * the shape.
         */
        final DrtAreaLayerRef layerRef;

        DrtAreaAdjustAction(DrtAreaManager.DrtPolygon polygon) {
            this.drtPolygon = polygon;
            // The layer is looked up from the polygon now; if none is found, the ref falls back to
            // the edit DRT area layer later.
            this.layerRef = new DrtAreaLayerRef(polygon);
            // New Vertex objects with new coordinates, so later dragging of the live vertices does
            // not move the saved ones.
            this.savedVertices = polygon.getVertices().stream()
                    .map(v -> new DrtAreaManager.Vertex(new MStudioCoord(v.coord.getX(), v.coord.getY())))
                    .collect(Collectors.toList());
        }

        @Override public void restore() {
            // The list is emptied and refilled in place, keeping the polygon's own list instance.
            drtPolygon.getVertices().clear();
            drtPolygon.getVertices().addAll(savedVertices);
            // Without a resolvable layer the vertices are still restored, but the cached polygon
            // geometry is not rebuilt.
            DrtAreaManager owner = layerRef.get();
            if (owner != null) {
                // Rebuilds the derived polygon geometry from the restored vertices.
                drtPolygon.updateJtsPolygon(owner.getGeometryFactory());
            }
        }
    }

    private static class PolygonEntry {
        /**
         * The polygon layer that held the feature when the entry was built.
         */
        final PolygonLayerManager.PolygonLayer layer;
        final PolygonLayerManager.PolygonFeature feature;
        /**
         * Position in layer.features at record time, used to re-insert at the same slot.
         */
        final int index;
        PolygonEntry(PolygonLayerManager.PolygonLayer layer,
                     PolygonLayerManager.PolygonFeature feature, int index) {
            this.layer = layer;
            this.feature = feature;
            this.index = index;
        }
    }

    private class PolygonsCreatedAction implements UndoableAction {
        final List<PolygonEntry> entries;
        PolygonsCreatedAction(List<PolygonEntry> entries) {
            // Copies the list so the caller cannot change it afterwards.
            this.entries = new ArrayList<>(entries);
        }

        @Override
        public void restore() {
            // No polygon manager: nothing to remove from.
            if (panel.getPolygonManager() == null) return;
            List<PolygonLayerManager.PolygonFeature> features = 
                    new ArrayList<>();
            // Only the features are needed for removal; the layers and indexes stay for the
            // inverse.
            for (PolygonEntry e : entries) features.add(e.feature);
            panel.getPolygonManager().removeFeatures(features);
        }
    }

    private class PolygonsRestoredAction implements UndoableAction {
        final List<PolygonEntry> entries;
        PolygonsRestoredAction(List<PolygonEntry> entries) {
            // Copied for the same reason as in PolygonsCreatedAction.
            this.entries = new ArrayList<>(entries);
        }

        @Override
        public void restore() {
            // Without a manager the features cannot be put back.
            if (panel.getPolygonManager() == null) return;
            // Entries are reinserted in ascending index order; with several features from one
            // layer, earlier insertions shift positions, so this order keeps each feature at its
            // recorded slot.
            List<PolygonEntry> ordered = new ArrayList<>(entries);
            // Sorting by index is global, across all layers in the list.
            ordered.sort(Comparator.comparingInt(e -> e.index));
            for (PolygonEntry e : ordered) {
                // Each feature is inserted into its own recorded layer at its recorded index.
                panel.getPolygonManager().addFeature(e.layer, e.feature, e.index);
            }
        }
    }

    private class PolygonGeometryAction implements UndoableAction {
        /**
         * The live feature whose geometry is replaced.
         */
        final PolygonLayerManager.PolygonFeature feature;
        /**
         * A copy of the geometry as it was; null means nothing to restore.
         */
        final Geometry savedGeometry;
        PolygonGeometryAction(PolygonLayerManager.PolygonFeature feature) {
            // Takes the feature's current geometry as the state to restore.
            this(feature, feature.getGeometry());
        }
        PolygonGeometryAction(PolygonLayerManager.PolygonFeature feature, Geometry geometry) {
            this.feature = feature;
            // copy() detaches the saved geometry from the feature's live geometry.
            this.savedGeometry = geometry == null ? null : geometry.copy();
        }
        @Override public void restore() {
            // A null saved geometry or missing manager makes restore a no-op.
            if (savedGeometry == null || panel.getPolygonManager() == null) return;
            // Another copy is handed out, so later edits of the feature do not alter the stored
            // geometry.
            panel.getPolygonManager().setGeometry(feature, savedGeometry.copy());
        }
    }

    /** Undo removes the area from the manager found through its layer reference. */
    private class DrtAreaCreatedAction implements UndoableAction {
        /**
         * The live polygon object; undo removes it and redo adds this same instance back.
         */
        final DrtAreaManager.DrtPolygon drtArea;
        /**
         * Resolves the owning layer at run time.
         */
        final DrtAreaLayerRef layerRef;

        DrtAreaCreatedAction(DrtAreaManager.DrtPolygon area) {
            // Without an explicit ref the layer is derived from the polygon's current owner.
            this(area, null);
        }

        DrtAreaCreatedAction(DrtAreaManager.DrtPolygon area, DrtAreaLayerRef layerRef) {
            this.drtArea = area;
            // A given ref is reused, so created and restored actions share the same pin.
            this.layerRef = layerRef != null ? layerRef : new DrtAreaLayerRef(area);
        }

        @Override public void restore() {
            // Falls back to the edit DRT area layer when the pinned id is no longer found.
            DrtAreaManager owner = layerRef.get();
            if (owner != null) {
                // Removal from the polygon list by object equality.
                owner.getPolygons().remove(drtArea);
            }
        }
    }

    // ============================================================ public record API

    /**
     * Records the creation of persons/facilities together with the layer ids of
     * {@code population} and {@code facilitiesOwner}.
     */
    public void recordPersonsAndFacilitiesAddition(Collection<Id<Person>> personIds,
                                                   Collection<Id<Facility>> facilityIds,
                                                   FacilitiesManager facilitiesOwner,
                                                   PopulationManager population) {
        // Nothing created: no step.
        if ((personIds == null || personIds.isEmpty())
                && (facilityIds == null || facilityIds.isEmpty())) return;
        // Both layer ids are read now; a null owner or population means the action falls back to
        // the respective edit layer at construction time.
        addToUndoStack(new PersonsAndFacilitiesCreatedAction(
                personIds, facilityIds,
                facilitiesOwner != null ? facilitiesOwner.getLayerId() : null,
                population != null ? population.getLayerId() : null),
                personsAndFacilitiesLabel(personIds, facilityIds));
    }

    /** Records an in-place edit of one DRT area's attributes. {@code oldAttributes}
     *  must be a snapshot taken BEFORE the new values were applied; the memento
     *  puts it back on undo. */
    public void recordDrtAreaEdit(DrtAreaManager.DrtPolygon p, Map<String, Object> oldAttributes) {
        // A null polygon is ignored.
        if (p == null) return;
        // The anonymous subclass first copies the polygon's current attributes in the
        // DrtAreaMemento constructor, then its initializer replaces them with a copy of
        // oldAttributes, so the memento holds the pre-edit values.
        List<Memento> mementos = Collections.singletonList(new DrtAreaMemento(p){{
            this.attributes = new HashMap<>(oldAttributes);
        }});
        // BatchEditAction collects route vehicles only for route and line mementos; for this
        // memento it collects none.
        addToUndoStack(new BatchEditAction(mementos), "Edit DRT area attributes");
    }

    /** Records the vertices of a DRT area before they are changed in place. */
    public void recordDrtAreaAdjust(DrtAreaManager.DrtPolygon p) {
        // A null polygon is ignored.
        if (p == null) return;
        // Must run before the vertices are changed, because the constructor copies them right
        // away.
        addToUndoStack(new DrtAreaAdjustAction(p));
    }

    /** Records the creation of a new DRT area polygon. Undo removes it from its
     *  owning manager. */
    public void recordDrtAreaCreation(DrtAreaManager.DrtPolygon p) {
        // A null polygon is ignored.
        if (p == null) return;
        // The owning layer is taken from the polygon, so the polygon must already belong to a
        // layer.
        addToUndoStack(new DrtAreaCreatedAction(p));
    }

    public void recordPolygonCreation(PolygonLayerManager.PolygonFeature feature) {
        // A null feature is ignored.
        if (feature == null) return;
        recordPolygonCreation(Collections.singletonList(feature));
    }

    public void recordPolygonCreation(Collection<PolygonLayerManager.PolygonFeature> features) {
        // Features without a polygon layer are dropped here, so only features that can be located
        // are recorded.
        List<PolygonEntry> entries = toPolygonEntries(features);
        // No locatable feature: no step.
        if (entries.isEmpty()) return;
        addToUndoStack(new PolygonsCreatedAction(entries),
                "Add " + count(entries.size(), "polygon", "polygons"));
    }

    public void recordPolygonDeletion(Collection<PolygonLayerManager.PolygonFeature> features) {
        // Built before the features are removed, because index and layer are read from their
        // current position.
        List<PolygonEntry> entries = toPolygonEntries(features);
        // No locatable feature: no step.
        if (entries.isEmpty()) return;
        addToUndoStack(new PolygonsRestoredAction(entries),
                "Delete " + count(entries.size(), "polygon", "polygons"));
    }

    public void recordPolygonGeometry(PolygonLayerManager.PolygonFeature feature) {
        // A null feature is ignored.
        if (feature == null) return;
        // Captures the feature's geometry now, before the edit.
        addToUndoStack(new PolygonGeometryAction(feature));
    }

    /** Records the geometry as it was before the referenced vertex was inserted. */
    public void recordPolygonGeometryBeforeInsert(PolygonLayerManager.VertexRef ref) {
        // Needs both a vertex reference and a polygon manager.
        if (ref == null || panel.getPolygonManager() == null) return;
        // The manager computes the geometry as it would be without the newly inserted vertex.
        Geometry before = panel.getPolygonManager().geometryWithoutVertex(ref);
        // If no such geometry can be produced, no step is recorded.
        if (before == null) return;
        // The undo step puts back the vertex-free geometry.
        addToUndoStack(new PolygonGeometryAction(ref.feature, before));
    }

    public void recordCountsLayerAdded(CountsManager layer) {
        // The counts layer group: index and the current edit counts layer id are read now; undo
        // removes the layer and reactivates the previous edit layer if it still exists.
        addToUndoStack(new CountsLayerAddedAction(layer, panel.indexOfCountsLayer(layer),
                editCountsLayerId()), layerLabel("Add", "counts", layer.getName()));
    }

    public void recordCountsLayerRemoved(CountsManager layer) {
        // Index must be read while the layer is still listed; undo re-inserts it there and makes
        // it the edit counts layer.
        addToUndoStack(new CountsLayerRemovedAction(layer, panel.indexOfCountsLayer(layer),
                editCountsLayerId()), layerLabel("Remove", "counts", layer.getName()));
    }

    public void recordDrtStopsLayerAdded(DrtStopsManager layer) {
        // DRT stops layers follow the same add/remove pattern as counts layers.
        addToUndoStack(new DrtStopsLayerAddedAction(layer, panel.indexOfDrtStopsLayer(layer),
                editDrtStopsLayerId()), layerLabel("Add", "DRT stops", layer.getName()));
    }

    public void recordDrtStopsLayerRemoved(DrtStopsManager layer) {
        // Record before removal so the index is still valid.
        addToUndoStack(new DrtStopsLayerRemovedAction(layer, panel.indexOfDrtStopsLayer(layer),
                editDrtStopsLayerId()), layerLabel("Remove", "DRT stops", layer.getName()));
    }

    public void recordTransitLayerAdded(TransitManager layer) {
        // Transit layers: undo also calls app.onEditTransitLayerChanged after switching the edit
        // layer.
        addToUndoStack(new TransitLayerAddedAction(layer, panel.indexOfTransitLayer(layer),
                editTransitLayerId()), layerLabel("Add", "schedule", layer.getName()));
    }

    public void recordTransitLayerRemoved(TransitManager layer) {
        // Record before removal so the index is valid; undo re-inserts and selects the layer.
        addToUndoStack(new TransitLayerRemovedAction(layer, panel.indexOfTransitLayer(layer),
                editTransitLayerId()), layerLabel("Remove", "schedule", layer.getName()));
    }

    public void recordNetworkLayerAdded(NetworkLayer layer) {
        // Network layers: undo calls app.onEditNetworkLayerChanged after switching.
        addToUndoStack(new NetworkLayerAddedAction(layer, panel.indexOfNetworkLayer(layer),
                editNetworkLayerId()), layerLabel("Add", "network", layer.getName()));
    }

    public void recordNetworkLayerRemoved(NetworkLayer layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new NetworkLayerRemovedAction(layer, panel.indexOfNetworkLayer(layer),
                editNetworkLayerId()), layerLabel("Remove", "network", layer.getName()));
    }

    private String editTransitLayerId() {
        // Null when no transit layer is in edit mode.
        TransitManager l = panel.getEditTransitLayer();
        return l != null ? l.getLayerId() : null;
    }

    public void recordPopulationLayerAdded(PopulationManager layer) {
        // Population layers have no application hook in their undo; only the panel's edit layer
        // changes.
        addToUndoStack(new PopulationLayerAddedAction(layer, panel.indexOfPopulationLayer(layer),
                editPopulationLayerId()), layerLabel("Add", "population", layer.getName()));
    }

    public void recordPopulationLayerRemoved(PopulationManager layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new PopulationLayerRemovedAction(layer, panel.indexOfPopulationLayer(layer),
                editPopulationLayerId()), layerLabel("Remove", "population", layer.getName()));
    }

    private String editPopulationLayerId() {
        // Null when no population layer is in edit mode.
        PopulationManager l = panel.getEditPopulationLayer();
        return l != null ? l.getLayerId() : null;
    }

    public void recordXyTimeLayerAdded(XyTimeManager layer) {
        // XY-time layers use the default layer instead of an edit layer.
        addToUndoStack(new XyTimeLayerAddedAction(layer, panel.indexOfXyTimeLayer(layer),
                defaultXyTimeLayerId()), layerLabel("Add", "XY-time", layer.getName()));
    }

    public void recordXyTimeLayerRemoved(XyTimeManager layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new XyTimeLayerRemovedAction(layer, panel.indexOfXyTimeLayer(layer),
                defaultXyTimeLayerId()), layerLabel("Remove", "XY-time", layer.getName()));
    }

    public void recordVehiclesLayerAdded(VehiclesManager layer) {
        // Vehicles layers use the panel's current vehicles manager as the layer to restore.
        addToUndoStack(new VehiclesLayerAddedAction(layer, panel.indexOfVehiclesLayer(layer),
                loadTargetVehiclesLayerId()), layerLabel("Add", "vehicles", layer.getName()));
    }

    public void recordVehiclesLayerRemoved(VehiclesManager layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new VehiclesLayerRemovedAction(layer, panel.indexOfVehiclesLayer(layer),
                loadTargetVehiclesLayerId()), layerLabel("Remove", "vehicles", layer.getName()));
    }

    private String loadTargetVehiclesLayerId() {
        // The panel's current vehicles manager, or null.
        VehiclesManager l = panel.getVehiclesManager();
        return l != null ? l.getLayerId() : null;
    }

    public void recordPersonsCsvLayerAdded(PersonsCsvManager layer) {
        // Persons CSV layers follow the vehicles pattern.
        addToUndoStack(new PersonsCsvLayerAddedAction(layer, panel.indexOfPersonsCsvLayer(layer),
                loadTargetPersonsCsvLayerId()), layerLabel("Add", "persons", layer.getName()));
    }

    public void recordPersonsCsvLayerRemoved(PersonsCsvManager layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new PersonsCsvLayerRemovedAction(layer, panel.indexOfPersonsCsvLayer(layer),
                loadTargetPersonsCsvLayerId()), layerLabel("Remove", "persons", layer.getName()));
    }

    private String loadTargetPersonsCsvLayerId() {
        // The panel's current persons CSV manager, or null.
        PersonsCsvManager l = panel.getPersonsCsvManager();
        return l != null ? l.getLayerId() : null;
    }

    public void recordTripsLayerAdded(TripsLayerManager layer) {
        // Trips layers follow the same pattern with the panel's current trips manager.
        addToUndoStack(new TripsLayerAddedAction(layer, panel.indexOfTripsLayer(layer),
                loadTargetTripsLayerId()), layerLabel("Add", "trips", layer.getName()));
    }

    public void recordTripsLayerRemoved(TripsLayerManager layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new TripsLayerRemovedAction(layer, panel.indexOfTripsLayer(layer),
                loadTargetTripsLayerId()), layerLabel("Remove", "trips", layer.getName()));
    }

    public void recordLegsLayerAdded(LegsLayerManager layer) {
        // Legs layers follow the same pattern with the panel's current legs manager.
        addToUndoStack(new LegsLayerAddedAction(layer, panel.indexOfLegsLayer(layer),
                loadTargetLegsLayerId()), layerLabel("Add", "legs", layer.getName()));
    }

    public void recordLegsLayerRemoved(LegsLayerManager layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new LegsLayerRemovedAction(layer, panel.indexOfLegsLayer(layer),
                loadTargetLegsLayerId()), layerLabel("Remove", "legs", layer.getName()));
    }

    private String loadTargetTripsLayerId() {
        // The panel's current trips manager, or null.
        TripsLayerManager l = panel.getTripsLayerManager();
        return l != null ? l.getLayerId() : null;
    }

    private String loadTargetLegsLayerId() {
        // The panel's current legs manager, or null.
        LegsLayerManager l = panel.getLegsLayerManager();
        return l != null ? l.getLayerId() : null;
    }

    public void recordEventsLayerAdded(EventsProcessing layer) {
        // Events layers are labelled "run" layers; undo reactivates the previous edit events
        // layer.
        addToUndoStack(new EventsLayerAddedAction(layer, panel.indexOfEventsLayer(layer),
                editEventsLayerId()), layerLabel("Add", "run", layer.getName()));
    }

    public void recordEventsLayerRemoved(EventsProcessing layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new EventsLayerRemovedAction(layer, panel.indexOfEventsLayer(layer),
                editEventsLayerId()), layerLabel("Remove", "run", layer.getName()));
    }

    private String editEventsLayerId() {
        // Null when no events layer is in edit mode.
        EventsProcessing l = panel.getEditEventsLayer();
        return l != null ? l.getLayerId() : null;
    }

    private String defaultXyTimeLayerId() {
        // Null when no default XY-time layer is set.
        XyTimeManager l = panel.getDefaultXyTimeLayer();
        return l != null ? l.getLayerId() : null;
    }

    private String editDrtStopsLayerId() {
        // Null when no DRT stops layer is in edit mode.
        DrtStopsManager l = panel.getEditDrtStopsLayer();
        return l != null ? l.getLayerId() : null;
    }

    public void recordFacilitiesLayerAdded(FacilitiesManager layer) {
        // Facilities layers follow the counts pattern.
        addToUndoStack(new FacilitiesLayerAddedAction(layer, panel.indexOfFacilitiesLayer(layer),
                editFacilitiesLayerId()), layerLabel("Add", "facilities", layer.getName()));
    }

    public void recordFacilitiesLayerRemoved(FacilitiesManager layer) {
        // Record before removal so the index is valid.
        addToUndoStack(new FacilitiesLayerRemovedAction(layer, panel.indexOfFacilitiesLayer(layer),
                editFacilitiesLayerId()), layerLabel("Remove", "facilities", layer.getName()));
    }

    private String editCountsLayerId() {
        // Null when no counts layer is in edit mode.
        CountsManager l = panel.getEditCountsLayer();
        return l != null ? l.getLayerId() : null;
    }

    private String editFacilitiesLayerId() {
        // Null when no facilities layer is in edit mode.
        FacilitiesManager l = panel.getEditFacilitiesLayer();
        return l != null ? l.getLayerId() : null;
    }

    public void recordCountAddition(Id<Link> linkId) {
        // The action fetches the station on that link from the panel's counts manager now, so the
        // station must already exist.
        addToUndoStack(new CountCreatedAction(linkId), "Add count station on link " + linkId);
    }

    /** Records the station now on {@code linkId} together with the owner's layer id. */
    public void recordCountAddition(Id<Link> linkId, CountsManager owner) {
        // Any missing piece means nothing to record.
        if (linkId == null || owner == null || owner.getCounts() == null) return;
        // Counts are keyed by link id, so one station per link is found here.
        CountStation cs = owner.getCounts().getCounts().get(linkId);
        if (cs == null) return; // no station on that link
        // The station object and the owner's id are stored; redo re-adds this same instance.
        addToUndoStack(new CountCreatedAction(cs, owner.getLayerId()), "Add count station on link " + linkId);
    }

    public void recordCountMove(CountStation oldStation, Id<Link> newLinkId) {
        // Must run before the station moves: the action reads the old link id and all fields from
        // oldStation in its constructor.
        addToUndoStack(new CountMoveAction(oldStation, newLinkId), "Move count station to link " + newLinkId);
    }

    public void recordNetworkMerge(Node deletedNode, List<Link> deletedLinks, List<Link> createdLinks,
                                   MStudioCoord originalCoord,
                                   Map<PtStopFacility, MStudioCoord> oldStopCoords,
                                   Map<PtStopFacility, Id<Link>> oldStopLinks,
                                   Map<PtStopFacility, MStudioCoord> newStopCoords,
                                   Map<PtStopFacility, Id<Link>> newStopLinks) {
        // The merge data is passed through unchanged; the action copies the two link lists and
        // resolves the network from the created links when no id is given.
        addToUndoStack(new NetworkMergeAction(deletedNode, deletedLinks, createdLinks, originalCoord,
                oldStopCoords, oldStopLinks, newStopCoords, newStopLinks),
                "Merge node " + (deletedNode != null ? deletedNode.getId() : ""));
    }

    public void recordPersonAddition(Id<Person> personId) {
        // A null id is ignored.
        if (personId == null) return;
        // Pins the edit population layer at record time.
        addToUndoStack(new PersonCreatedAction(personId), "Add person " + personId);
    }

    public void recordPersonAddition(Id<Person> personId, PopulationManager owner) {
        // Both pieces are required for the pinned variant.
        if (personId == null || owner == null) return;
        addToUndoStack(new PersonCreatedAction(personId, owner.getLayerId()), "Add person " + personId);
    }

    /** Drops the most recent step if it records the creation of {@code annotation}. */
    public void discardAnnotationCreation(AnnotationManager.Annotation annotation) {
        // Only the top of the undo stack is examined; a step still held in an open compound buffer
        // is not found.
        if (undoStack.isEmpty()) return;
        UndoableAction lastAction = undoStack.peek().action;
        // Matches by identity, so a different annotation object with equal content does not count.
        if (lastAction instanceof AnnotationCreatedAction
                && ((AnnotationCreatedAction) lastAction).annotation == annotation) {
            // The step is dropped without undoing it; the caller has already handled the
            // annotation itself.
            undoStack.pop();
            updateButtons();
        }
    }

    public void recordPersonsAddition(Collection<Id<Person>> personIds) {
        // Empty or null: no step.
        if (personIds == null || personIds.isEmpty()) return;
        // Pins the edit population layer at record time.
        addToUndoStack(new PersonsBatchCreatedAction(personIds),
                "Add " + count(personIds.size(), "person", "persons"));
    }

    public void recordAnnotationAddition(AnnotationManager.Annotation annotation) {
        // A null annotation is ignored.
        if (annotation == null) return;
        // Labelled "Add annotation" by defaultLabel; undo removes this object.
        addToUndoStack(new AnnotationCreatedAction(annotation));
    }

    public void recordDeletion(Collection<Node> nodes, Collection<Link> links, Collection<Facility> facilities,
                               Collection<PtStopFacility> stops, Collection<PtStopFacility> drtStops,
                               Collection<PtLine> lines, Collection<Person> persons,
                               Collection<CountStation> counts,
                               Collection<AnnotationManager.Annotation> annotations,
                               Collection<DrtAreaManager.DrtPolygon> drtAreas) {
        // The constructor asks the panel which layer holds each element, so this must run before
        // the elements are removed; afterwards the pins are missing and undo falls back to the
        // edit layers.
        recordWithHouseholdCleanup(new ElementsDeletedAction(nodes, links, facilities, stops, drtStops, lines,
                persons, counts, annotations, drtAreas));
    }

    /** Like the overload above, additionally saving the link ids of
     *  {@code facilitiesToClearLinkId} as they are now. */
    public void recordDeletion(Collection<Node> nodes, Collection<Link> links, Collection<Facility> facilities,
                               Collection<PtStopFacility> stops, Collection<PtStopFacility> drtStops,
                               Collection<PtLine> lines, Collection<Person> persons,
                               Collection<CountStation> counts,
                               Collection<AnnotationManager.Annotation> annotations,
                               Collection<DrtAreaManager.DrtPolygon> drtAreas,
                               Collection<Facility> facilitiesToClearLinkId) {
        // Insertion order follows the caller's collection.
        Map<Facility, Id<Link>> clearedFacilityLinks = new LinkedHashMap<>();
        if (facilitiesToClearLinkId != null) {
            for (Facility f : facilitiesToClearLinkId) {
                // Saves the facility's current link id; undo writes it back and redo sets it to
                // null.
                clearedFacilityLinks.put(f, f.getLinkId());
            }
        }
        recordWithHouseholdCleanup(new ElementsDeletedAction(nodes, links, facilities, stops, drtStops, lines,
                persons, counts, annotations, drtAreas, clearedFacilityLinks));
    }

    /** When persons are deleted, they are also detached from their households
     *  within one compound undo step. */
    private void recordWithHouseholdCleanup(ElementsDeletedAction deletion) {
        // Without persons there are no household memberships to clear, so the deletion is a plain
        // step.
        if (deletion.persons.isEmpty()) {
            addToUndoStack(deletion, deletionLabel(deletion));
            return;
        }
        // The compound label is the deletion label, so the history shows e.g. "Delete 2 persons"
        // for the whole step.
        beginCompoundEdit(deletionLabel(deletion));
        try {
            // Goes into the compound buffer, ahead of the household step that detachFromHouseholds
            // records.
            addToUndoStack(deletion);
            // Records household copies and then removes the members. Undo runs the compound newest
            // first, so households get their members back before the persons are re-added.
            detachFromHouseholds(deletion.persons, deletion.personLayerIds);
        } finally {
            // Always closes the compound, also when the cleanup throws, so the depth counter stays
            // balanced.
            endCompoundEdit();
        }
    }

/**
 * Manages the "Undo" history for the GUI app.
 * It is designed around a modular "UndoableAction" interface
 * that allows any GUI action to be recorded in a consistent and reusable way.
 */

    /**
     * Memento for {@link Node}.
     */
    private class NodeMemento implements Memento {
        /**
         * The live node; restore writes into it.
         */
        Node node;
        /**
         * The coordinate object held at record time; it is stored by reference, not copied.
         */
        MStudioCoord coord;
        /**
         * A copy of the attribute map taken at record time.
         */
        Map<String, Object> attrs;

        NodeMemento(Node n) {
            this.node = n;
            this.coord = n.getCoord();
            // Copied, so later attribute edits do not reach the saved map.
            this.attrs = new HashMap<>(n.getAttributes().getAsMap());
        }
        @Override public void restore() { 
            // The coordinate is set back before the attributes are replaced.
            node.setCoord(coord);
            // Keys are copied into a list first, because removing entries while iterating the live
            // key set would fail.
            List<String> keys = new ArrayList<>(node.getAttributes().getAsMap().keySet());
            for (String k : keys) {
                node.getAttributes().removeAttribute(k);
            }
            // Re-adds exactly the captured attributes, so keys added since the capture are gone
            // afterwards.
            for (Map.Entry<String, Object> e : attrs.entrySet()) {
                node.getAttributes().putAttribute(e.getKey(), e.getValue());
            }        
        }
        /**
         * Captures the node as it is now, for the redo side.
         */
        @Override public Memento createNewFromCurrent() { return new NodeMemento(node); }
    }

    private class CommentMemento implements Memento {
        /**
         * The live comment whose fields restore overwrites.
         */
        AnnotationManager.Comment comment;
        
        /**
         * A copy of the position made at record time.
         */
        MStudioCoord position;
        String text;
        Color color;
        
        CommentMemento(AnnotationManager.Comment c) {
            this.comment = c;
            // A new coordinate object, so dragging the comment later does not move the saved
            // position.
            this.position = new MStudioCoord(c.position.getX(), c.position.getY());
            this.text = c.text;
            this.color = c.color;
        }
        @Override public void restore() {
            // The saved coordinate object itself becomes the comment's position.
            comment.position = position;
            comment.text = text;
            comment.color = color;
            
        }
        @Override public Memento createNewFromCurrent() { return new CommentMemento(comment); }
    }

    private class DrawingMemento implements Memento {
        /**
         * The live drawing whose points, colour and stroke restore overwrites.
         */
        AnnotationManager.Drawing drawing;
        
        /**
         * A new list holding the same point objects as the drawing had.
         */
        List<MStudioCoord> points;
        Color color;
        float strokeWidth;

        DrawingMemento(AnnotationManager.Drawing d) {
            this.drawing = d;
            // Copies the list, not the points themselves.
            this.points = new ArrayList<>(d.points);
            this.color = d.color;
            this.strokeWidth = d.strokeWidth;
        }
        @Override public void restore() {
            // A fresh list, so later edits to the drawing do not change the memento's list.
            drawing.points = new ArrayList<>(points);
            drawing.color = color;
            drawing.strokeWidth = strokeWidth;
        }
        @Override public Memento createNewFromCurrent() { return new DrawingMemento(drawing); }
    }

    private class PolygonFeatureMemento implements Memento {
        final PolygonLayerManager.PolygonFeature feature;
        /**
         * A copy of the feature's attribute map.
         */
        final Map<String, Object> attributes;

        PolygonFeatureMemento(PolygonLayerManager.PolygonFeature feature) {
            this.feature = feature;
            // Copied at record time so later edits do not reach it.
            this.attributes = new HashMap<>(feature.getAttributes());
        }

        @Override public void restore() {
            // Clearing first removes keys added after the capture.
            feature.getAttributes().clear();
            feature.getAttributes().putAll(attributes);
            // Attribute keys may have been added or removed since the snapshot;
            // let the owning layer refresh its list of available attributes.
            PolygonLayerManager.PolygonLayer layer = panel.getPolygonManager() == null ? null
                    : panel.getPolygonManager().getLayerOf(feature);
            // A feature no longer in any layer gets its attributes back but no layer refresh.
            if (layer != null) {
                layer.refreshAvailableAttributes();
            }
        }

        @Override public Memento createNewFromCurrent() {
            // Captures the feature's current attributes for the redo side.
            return new PolygonFeatureMemento(feature);
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Typed transit targets                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Identifies the transit layer that owns a recorded transit element. Only the layer id is
     * stored; it is resolved via {@link #transitLayerFromId} when the action is restored.
     */
    private final class TransitTarget implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Null when no transit layer could be found at record time; get() then falls back to the
         * edit transit layer.
         */
        private final String layerId;

        /** Precise: resolve a concrete owning layer via the panel's layer queries. */
        TransitTarget(de.quavario.simInfra.pt.PtStopFacility stop) {
            // The stop's current owner layer, looked up through the panel.
            TransitManager layer = panel.getTransitLayerForStop(stop);
            layerId = layer != null ? layer.getLayerId() : null;
        }
        /** Pins the transit layer owning the line. */
        TransitTarget(PtLine line) {
            // The layer that currently holds the line, or null.
            TransitManager manager = UndoRedoManager.this.panel.getTransitLayerForLine(line);
            this.layerId = manager != null ? manager.getLayerId() : null;
        }
        TransitTarget() {
            // The edit transit layer as of construction; used where no owner was passed.
            TransitManager manager = UndoRedoManager.this.panel.getEditTransitLayer();
            this.layerId = manager != null ? manager.getLayerId() : null;
        }
        /** Pins the layer with the given id. */
        TransitTarget(String layerId) {
            // Stored as given; null is allowed and means "edit layer at restore time".
            this.layerId = layerId;
        }

        /** The recorded owner layer's id ({@code null} when there was no transit layer at record time). */
        String id() {
            return layerId;
        }
        TransitManager get() {
            // Resolved anew on each call, so a layer removed and re-added by another undo step is
            // found again by id.
            return UndoRedoManager.this.transitLayerFromId(layerId);
        }
    }

    private class CrsChangeAction implements UndoableAction {
        /**
         * The CRS state taken by the caller before the change.
         */
        final LayerCrsService.Snapshot state;

        CrsChangeAction(LayerCrsService.Snapshot state) {
            this.state = state;
        }

        @Override
        public void restore() throws Exception {
            // Puts back the captured CRS state.
            panel.getCrsService().restore(state);
            // Lets the panel react to the moved coordinates after the CRS change is reverted.
            panel.afterCoordinatesMoved();
        }
    }

    /** Removes the given persons from every household of their population layer that lists them. */
    private void detachFromHouseholds(Collection<Person> persons, Map<Person, String> personLayerIds) {
        // Insertion order keeps the per-layer processing order stable.
        Map<PopulationManager, Set<Id<Person>>> byLayer = new LinkedHashMap<>();
        for (Person p : persons) {
            // A missing pin falls back to the edit population layer.
            PopulationManager layer = populationLayerFromId(personLayerIds.get(p));
            // Layers without households are skipped; persons in them have no membership to clear.
            if (layer != null && layer.hasHouseholds()) {
                byLayer.computeIfAbsent(layer, k -> new HashSet<>()).add(p.getId());
            }
        }
        boolean changed = false;
        for (Map.Entry<PopulationManager, Set<Id<Person>>> e : byLayer.entrySet()) {
            List<Household> touched = new ArrayList<>();
            // Households are scanned in their stored order.
            for (Household h : e.getKey().getHouseholds().inOrder()) {
                for (Id<Person> id : h.getMemberIds()) {
                    // One matching member is enough; the break avoids adding the same household
                    // twice.
                    if (e.getValue().contains(id)) {
                        touched.add(h);
                        break;
                    }
                }
            }
            // No household in this layer lists any of the deleted persons.
            if (touched.isEmpty()) {
                continue;
            }
            // Copies are taken before the member lists change; within recordWithHouseholdCleanup
            // this step joins the open compound buffer.
            recordHouseholdsBeforeEdit(e.getKey(), touched);
            for (Household h : touched) {
                // Removes every deleted person's id from the member list in one pass.
                h.getMemberIds().removeIf(e.getValue()::contains);
            }
            changed = true;
        }
        // The tables are refreshed once, and only if some household changed.
        if (changed && app != null) {
            app.refreshChangeEventsAndHouseholdsTables();
        }
    }

    public void recordNetworkDeletion(Collection<Node> nodes, Collection<Link> links, Collection<PtLine> lines,
            String networkLayerId, TransitManager lineOwner) {
        // && binds tighter than ||, so the condition is true when any one of the three collections
        // is non-empty.
        if (nodes != null && !nodes.isEmpty() || links != null && !links.isEmpty() || lines != null && !lines.isEmpty()) {
            // Every node is pinned to the given network layer id instead of being looked up, which
            // also works after the nodes are gone from the network.
            Map<Node, String> nodeLayerIds = new HashMap<>();
            if (nodes != null) {
                for (Node n : nodes) {
                    nodeLayerIds.put(n, networkLayerId);
                }
            }
            // Links get the same fixed pin.
            Map<Link, String> linkLayerIds = new HashMap<>();
            if (links != null) {
                for (Link l : links) {
                    linkLayerIds.put(l, networkLayerId);
                }
            }
            // Lines are pinned only when an owner is given.
            Map<PtLine, String> lineLayerIds = new HashMap<>();
            // Without an owner the map stays empty; because an empty map rather than null is
            // passed on, the constructor does not look the owners up, and undo falls back to the
            // edit transit layer.
            if (lines != null && lineOwner != null) {
                for (PtLine l : lines) {
                    lineLayerIds.put(l, lineOwner.getLayerId());
                }
            }
            // The argument positions are nodes, links, three unused kinds, lines, then nulls for
            // the other kinds; null person ids make the constructor capture them from the panel,
            // which for a null person list yields an empty map.
            addToUndoStack(new ElementsDeletedAction(nodes, links, null, null, null, lines, null, null, null, null,
                    null, null, null, nodeLayerIds, linkLayerIds, null, lineLayerIds, null),
                    deletionLabel(nodes, links, lines));
            return;
        }
    }

    public void recordPersonsDeletion(Collection<Person> persons, PopulationManager populationOwner) {
        // Empty or null: no step.
        if (persons != null && !persons.isEmpty()) {
            // Stays null without an owner, which makes the action constructor look the owners up
            // itself.
            Map<Person, String> personLayerIds = null;
            if (populationOwner != null) {
                personLayerIds = new HashMap<>();
                for (Person p : persons) {
                    // Every person is pinned to the given owner's layer.
                    personLayerIds.put(p, populationOwner.getLayerId());
                }
            }
            // Routed through recordWithHouseholdCleanup so household memberships are cleared in
            // the same step.
            recordWithHouseholdCleanup(new ElementsDeletedAction(null, null, null, null, null, null, persons, null,
                    null, null, null, null, null, null, null, null, null, personLayerIds));
            return;
        }
    }

    public void recordTransitRouteAddition(Id<PtLine> lineId, Id<PtRoute> routeId) {
        // The action reads the route and its vehicles now, so it must run after the route was
        // created.
        addToUndoStack(new TransitRouteCreatedAction(lineId, routeId),
                "Add transit route " + routeId + " on line " + lineId);
    }

    public void recordTransitRouteAddition(Id<PtLine> lineId, Id<PtRoute> routeId, TransitManager owner) {
        // A null owner falls back to the edit transit layer id read now.
        addToUndoStack(new TransitRouteCreatedAction(lineId, routeId,
                owner != null ? owner.getLayerId() : new TransitTarget().id()),
                "Add transit route " + routeId + " on line " + lineId);
    }

    public void recordTransitRouteEdit(PtRoute routeToEdit) {
        // The route's current owner layer is passed in, and the action copies the route right
        // away, so call this before editing.
        addToUndoStack(new TransitRouteEditAction(routeToEdit, panel.getTransitLayerForRoute(routeToEdit)),
                "Edit transit route " + (routeToEdit != null ? routeToEdit.getId() : ""));
    }

    public void recordCutOperation(List<Link> links, List<Node> clonedNodes, Map<Link, Node> undoFrom,
            Map<Link, Node> undoTo, Map<Link, Node> redoFrom, Map<Link, Node> redoTo) {
        // Maps and lists are copied by the action constructor.
        addToUndoStack(new CutOperationAction(links, clonedNodes, undoFrom, undoTo, redoFrom, redoTo),
                "Cut " + count(size(links), "link", "links"));
    }

    /** The id of the network layer holding the first link that has one, else the edit layer's id. */
    private String networkLayerIdOfLinks(Collection<Link> links) {
        // Links not found in any layer are skipped; the first one found decides.
        if (links != null) {
            for (Link link : links) {
                NetworkLayer layer = panel.getNetworkLayerForLink(link);
                if (layer != null) {
                    return layer.getLayerId();
                }
            }
        }
        // Used when no link belongs to a known layer, including a null or empty collection.
        return editNetworkLayerId();
    }

    public void recordStateBeforeEdit(Collection<?> elements) {
        // Empty or null: no step.
        if (elements != null && !elements.isEmpty()) {
            List<Memento> mementos = new ArrayList<>();
            // Each element is matched against the known kinds in a fixed order; an element of
            // another kind is ignored.
            for (Object el : elements) {
                if (el instanceof Node) {
                    mementos.add(new NodeMemento((Node) el));
                    continue;
                }
                if (el instanceof Link) {
                    mementos.add(new LinkMemento((Link) el));
                    continue;
                }
                if (el instanceof Facility) {
                    mementos.add(new FacilityMemento((Facility) el));
                    continue;
                }
                if (el instanceof Person) {
                    mementos.add(new PersonMemento((Person) el));
                    continue;
                }
                if (el instanceof PtStopFacility) {
                    mementos.add(new StopMemento((PtStopFacility) el));
                    continue;
                }
                if (el instanceof PlanActivity) {
                    mementos.add(new ActivityMemento((PlanActivity) el));
                    continue;
                }
                if (el instanceof PlanLeg) {
                    mementos.add(new LegMemento((PlanLeg) el));
                    continue;
                }
                if (el instanceof PtRoute) {
                    // The route's owner is resolved now; the memento looks up the parent line
                    // through it immediately.
                    mementos.add(new RouteMemento((PtRoute) el, panel.getTransitLayerForRoute((PtRoute) el)));
                    continue;
                }
                if (el instanceof PtLine) {
                    mementos.add(new LineMemento((PtLine) el));
                    continue;
                }
                if (el instanceof CountStation) {
                    mementos.add(new CountMemento((CountStation) el));
                    continue;
                }
                if (el instanceof AnnotationManager.Comment) {
                    mementos.add(new CommentMemento((AnnotationManager.Comment) el));
                    continue;
                }
                if (el instanceof AnnotationManager.Drawing) {
                    mementos.add(new DrawingMemento((AnnotationManager.Drawing) el));
                    continue;
                }
                if (el instanceof DrtAreaManager.DrtPolygon) {
                    mementos.add(new DrtAreaMemento((DrtAreaManager.DrtPolygon) el));
                    continue;
                }
                // Last kind, so no continue is needed after it.
                if (el instanceof PolygonLayerManager.PolygonFeature) {
                    mementos.add(new PolygonFeatureMemento((PolygonLayerManager.PolygonFeature) el));
                }
            }
            // Nothing matched any kind: no step.
            if (!mementos.isEmpty()) {
                // The label counts all elements, including those that got no memento. Example: 2
                // nodes and a link give "Edit 2 nodes and 1 link".
                addToUndoStack(new BatchEditAction(mementos), "Edit " + elementsLabel(elements));
            }
            return;
        }
    }

    public void recordCrsChange(LayerCrsService.Snapshot before) {
        // The caller takes the snapshot before changing the CRS; the label is "Change CRS".
        addToUndoStack(new CrsChangeAction(before));
    }

    private String deletionLabel(ElementsDeletedAction d) {
        // Kinds appear in a fixed order: nodes, links, facilities, transit stops, DRT stops,
        // lines, persons, counts, annotations, DRT areas.
        List<String> parts = new ArrayList<>();
        if (size(d.nodes) > 0) {
            parts.add(count(d.nodes.size(), "node", "nodes"));
        }
        if (size(d.links) > 0) {
            parts.add(count(d.links.size(), "link", "links"));
        }
        if (size(d.facilities) > 0) {
            parts.add(count(d.facilities.size(), "facility", "facilities"));
        }
        if (size(d.stops) > 0) {
            parts.add(count(d.stops.size(), "transit stop", "transit stops"));
        }
        if (size(d.drtStops) > 0) {
            parts.add(count(d.drtStops.size(), "DRT stop", "DRT stops"));
        }
        if (size(d.lines) > 0) {
            parts.add(count(d.lines.size(), "transit line", "transit lines"));
        }
        if (size(d.persons) > 0) {
            parts.add(count(d.persons.size(), "person", "persons"));
        }
        if (size(d.counts) > 0) {
            parts.add(count(d.counts.size(), "count station", "count stations"));
        }
        if (size(d.annotations) > 0) {
            parts.add(count(d.annotations.size(), "annotation", "annotations"));
        }
        if (size(d.drtAreas) > 0) {
            parts.add(count(d.drtAreas.size(), "DRT area", "DRT areas"));
        }
        // Example: 3 links and 1 person give "Delete 3 links and 1 person"; an all-empty deletion
        // gives "Delete".
        return parts.isEmpty() ? "Delete" : "Delete " + joinParts(parts);
    }

    private static String deletionLabel(Collection<Node> nodes, Collection<Link> links, Collection<PtLine> lines) {
        // The three kinds recordNetworkDeletion handles, in the same order.
        List<String> parts = new ArrayList<>();
        if (size(nodes) > 0) {
            parts.add(count(nodes.size(), "node", "nodes"));
        }
        if (size(links) > 0) {
            parts.add(count(links.size(), "link", "links"));
        }
        if (size(lines) > 0) {
            parts.add(count(lines.size(), "transit line", "transit lines"));
        }
        // The caller only gets here with at least one non-empty collection.
        return "Delete " + joinParts(parts);
    }

    /** Describes the elements by kind and count, e.g. "2 nodes and 1 link". */
    static String elementsLabel(Collection<?> elements) {
        // Insertion order keeps kinds in the order they first appear.
        Map<String, Integer> byKind = new LinkedHashMap<>();
        for (Object el : elements) {
            // Any element not matching a listed type is counted as "annotation".
            String kind = el instanceof Node ? "node"
                    : el instanceof Link ? "link"
                    : el instanceof Facility ? "facility"
                    : el instanceof Person ? "person"
                    : el instanceof PtStopFacility ? "stop"
                    : el instanceof PlanActivity ? "activity"
                    : el instanceof PlanLeg ? "leg"
                    : el instanceof PtRoute ? "transit route"
                    : el instanceof PtLine ? "transit line"
                    : el instanceof CountStation ? "count station"
                    : el instanceof DrtAreaManager.DrtPolygon ? "DRT area"
                    : el instanceof PolygonLayerManager.PolygonFeature ? "polygon" : "annotation";
            // Counts per kind; the first occurrence inserts 1.
            byKind.merge(kind, 1, Integer::sum);
        }
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : byKind.entrySet()) {
            // Example: [link, node, node] gives "1 link and 2 nodes".
            parts.add(count(e.getValue(), e.getKey(), plural(e.getKey())));
        }
        return joinParts(parts);
    }

    private static String plural(String kind) {
        String s;
        // Only two kinds need an irregular plural; the rest add "s", e.g. "DRT area" → "DRT
        // areas".
        switch (kind) {
            case "facility":
                s = "facilities";
                break;
            case "activity":
                s = "activities";
                break;
            default:
                s = kind + "s";
                break;
        }
        return s;
    }

    private static String linesLabel(String verb, List<Id<PtLine>> ids) {
        if (ids != null && !ids.isEmpty()) {
            // One id is named; example: ["L1"] with "Add" gives "Add transit line L1".
            if (ids.size() == 1) {
                return verb + " transit line " + ids.get(0);
            }
            // Example: three ids with "Edit" give "Edit 3 transit lines".
            return verb + " " + count(ids.size(), "transit line", "transit lines");
        }
        // Null or empty ids give a count-free label.
        return verb + " transit lines";
    }

    private static String personsAndFacilitiesLabel(Collection<?> personIds, Collection<?> facilityIds) {
        // Example: 3 persons and no facilities give "Add 3 persons".
        List<String> parts = new ArrayList<>();
        if (size(personIds) > 0) {
            parts.add(count(size(personIds), "person", "persons"));
        }
        if (size(facilityIds) > 0) {
            parts.add(count(size(facilityIds), "facility", "facilities"));
        }
        return "Add " + joinParts(parts);
    }

    private void addToUndoStack(UndoableAction action) {
        // Lets defaultLabel choose the text from the action class.
        addToUndoStack(action, defaultLabel(action));
    }

    private void addToUndoStack(UndoableAction action, String label) {
        // A null or blank label is replaced, so every step has a non-blank label.
        addToUndoStack(new Step(action, label != null && !label.isBlank() ? label : defaultLabel(action)));
    }

    private void addToUndoStack(Step step) {
        // Inside a compound edit the step is buffered until endCompoundEdit.
        if (compoundBuffer != null) {
            // The step waits here until the outermost endCompoundEdit merges the buffer.
            compoundBuffer.add(step);
            // A new edit invalidates the redo history even before the compound closes; the buttons
            // are refreshed when endCompoundEdit pushes the merged step.
            redoStack.clear();
            return;
        }
        // Becomes the new top, the next step a single undo applies.
        undoStack.push(step);
        // Keep at most 50 undo steps; drop the oldest.
        if (undoStack.size() > MAX_HISTORY_SIZE) {
            // The tail holds the oldest step; it is discarded without being applied.
            undoStack.removeLast();
        }
        // Any new edit discards the redo history.
        redoStack.clear();
        updateButtons();
    }

    public void recordFullStateBeforeEdit() {
        // A null label makes the step "Replace data".
        recordFullStateBeforeEdit(null);
    }

    public void recordFullStateBeforeEdit(String label) {
        // Titles the progress popup shown while the snapshot is taken.
        heavyTitle = "Preparing Undo";
        try {
            // The FullSnapshotAction constructor serializes all loaded data right away, behind the
            // blocking progress popup.
            addToUndoStack(new FullSnapshotAction(), label);
        } catch (Exception e) {
            // A failed capture leaves no step; the edit itself goes on.
            e.printStackTrace();
        }
    }

    public void beginCompoundEdit() {
        // Same as the labelled variant with no label of its own.
        beginCompoundEdit(null);
    }

    public void beginCompoundEdit(String label) {
        // Only the outermost begin creates the buffer. Example: begin("A") then begin("B") keeps
        // "A"; begin(null) then begin("B") takes "B".
        if (compoundDepth == 0) {
            compoundBuffer = new ArrayList<>();
            compoundLabel = label;
        } else if (compoundLabel == null) {
            compoundLabel = label;
        }
        // Each begin must be matched by one endCompoundEdit.
        compoundDepth++;
    }

    /** Closes a compound edit; at the outermost level its buffered steps become one undo step. */
    public void endCompoundEdit() {
        // An end without a matching begin is ignored.
        if (compoundDepth == 0) {
            return;
        }
        compoundDepth--;
        // Inner ends only lower the depth; the buffer stays open.
        if (compoundDepth > 0) {
            return;
        }
        List<Step> buf = compoundBuffer;
        String label = compoundLabel;
        // The buffer is cleared before pushing, so the push below goes straight onto the undo
        // stack instead of back into the buffer.
        compoundBuffer = null;
        compoundLabel = null;
        // An empty compound records nothing.
        if (buf != null && !buf.isEmpty()) {
            if (buf.size() == 1) {
                Step only = buf.get(0);
                // A single step is kept as it is, only relabelled when the compound has its own
                // label.
                addToUndoStack(label != null ? new Step(only.action, label) : only);
                return;
            }
            // The actions keep their buffered order, oldest first, which is the order
            // CompoundAction expects.
            List<UndoableAction> actions = new ArrayList<>(buf.size());
            for (Step s : buf) {
                actions.add(s.action);
            }
            // Without a compound label the first buffered step's label names the whole group.
            addToUndoStack(new Step(new CompoundAction(actions), label != null ? label : buf.get(0).label));
            return;
        }
    }

    public void recordTransitLinesAddition(List<Id<PtLine>> lineIds) {
        // The action reads the lines' vehicles now, so it must run after the lines were added.
        addToUndoStack(new TransitLinesCreatedAction(lineIds), linesLabel("Add", lineIds));
    }

    public void recordTransitLinesAddition(List<Id<PtLine>> lineIds, TransitManager owner) {
        // A null owner falls back to the edit transit layer id read now.
        addToUndoStack(new TransitLinesCreatedAction(lineIds,
                owner != null ? owner.getLayerId() : new TransitTarget().id()), linesLabel("Add", lineIds));
    }

    public void recordTransitLinesStateBeforeEdit(List<PtLine> linesToSave) {
        if (linesToSave != null && !linesToSave.isEmpty()) {
            // The lines are cloned now, before the edit; clonePtLine copies lines, routes and
            // attributes but shares network routes and departures.
            List<PtLine> cloned = linesToSave.stream().map(this::clonePtLine).collect(Collectors.toList());
            addToUndoStack(new LinesStateAction(cloned),
                    linesLabel("Edit", linesToSave.stream().map(PtLine::getId).toList()));
            // The return has no further effect at the end of the method.
            return;
        }
    }

    public void recordTransitLinesStateBeforeEdit(List<PtLine> linesToSave, TransitManager owner) {
        if (linesToSave != null && !linesToSave.isEmpty()) {
            List<PtLine> cloned = linesToSave.stream().map(this::clonePtLine).collect(Collectors.toList());
            // Pinned to the owner, or to the edit transit layer id read now.
            addToUndoStack(new LinesStateAction(cloned, owner != null ? owner.getLayerId() : new TransitTarget().id()),
                    linesLabel("Edit", linesToSave.stream().map(PtLine::getId).toList()));
            return;
        }
    }

    public void recordLineRename(Id<PtLine> oldId, Id<PtLine> newId) {
        // Pins the edit transit layer as of now; undo renames newId back to oldId there.
        addToUndoStack(new LineRenameAction(oldId, newId), "Rename transit line " + oldId + " to " + newId);
    }

    public void recordLineRename(Id<PtLine> oldId, Id<PtLine> newId, TransitManager owner) {
        // A null owner falls back to the edit transit layer id read now.
        addToUndoStack(new LineRenameAction(oldId, newId, owner != null ? owner.getLayerId() : new TransitTarget().id()),
                "Rename transit line " + oldId + " to " + newId);
    }

    public void recordRouteRename(Id<PtLine> lineId, Id<PtRoute> oldId, Id<PtRoute> newId) {
        // Pins the edit transit layer at record time.
        addToUndoStack(new RouteRenameAction(lineId, oldId, newId), "Rename transit route " + oldId + " to " + newId);
    }

/**
 * Application-wide undo/redo ledger.
 *
 * <p>Each transit step carries its owning layer's id and resolves it lazily at run time,
 * so an undo targets the layer the edit was made on.</p>
 *
 * <p>Deep-state steps (vehicles, the whole transit layer) store an in-memory byte snapshot
 * produced by the layer's own {@code save…} API.</p>
 */

    // === Transit timetable (stop-table edits) ========================================
    private class RouteRenameAction implements UndoableAction {
        /**
         * Line that holds the route.
         */
        final Id<PtLine> lineId;
        /**
         * Undo renames newId back to oldId; the inverse swaps them.
         */
        final Id<PtRoute> oldId, newId;

        /**
         * Resolved by id at restore time.
         */
        final TransitTarget target;

        // With `ref` omitted it targets the then-active edit-transit layer.
        RouteRenameAction(Id<PtLine> l, Id<PtRoute> o, Id<PtRoute> n) { this(l, o, n, new TransitTarget().id()); }
        /**
         * The ref may be null, which makes the target fall back to the edit transit layer.
         */
        RouteRenameAction(Id<PtLine> l, Id<PtRoute> o, Id<PtRoute> n, String ref) {
            lineId = l; oldId = o; newId = n; target = new TransitTarget(ref);
        }

        @Override
        public void restore() {
            TransitManager layer = target.get();  // resolve at run time
            if (layer != null) {
                layer.renameTransitRoute(lineId, newId, oldId);  // swap new → old
            }
        }
    }

    /** Restores the signals of a network layer from a copy. */
    private class SignalsSnapshotAction implements UndoableAction {
        /**
         * The network layer object itself is kept, not its id; the snapshot is a copy taken before
         * the edit.
         */
        final NetworkLayer layer; final SignalsData snapshot;
        /**
         * The snapshot must be a copy; recordSignalsBeforeEdit passes layer.getSignals().copy().
         */
        SignalsSnapshotAction(NetworkLayer layer, SignalsData snapshot) { this.layer = layer; this.snapshot = snapshot; }
        /**
         * copyFrom overwrites the live signals object in place, so references to it elsewhere stay
         * valid.
         */
        @Override public void restore() { layer.getSignals().copyFrom(snapshot); app.onSignalsChanged(layer); }
    }

    /** Removes network change events that were added. */
    private class ChangeEventsAddedAction implements UndoableAction {
        /**
         * The set whose event list is edited.
         */
        final NetworkChangeEventsSet set;
        /**
         * The event objects that were added; they are matched by identity on restore.
         */
        final List<NetworkChangeEvent> added;
        /**
         * The caller's list is copied by recordChangeEventsAdded before it gets here.
         */
        ChangeEventsAddedAction(NetworkChangeEventsSet set, List<NetworkChangeEvent> added) { this.set = set; this.added = added; }
        @Override
        public void restore() {
            // The live list inside the set; removal happens directly on it.
            java.util.List<NetworkChangeEvent> list = set.getEvents().getEvents();
            // Indexes of the added events in their current positions, ascending.
            final TreeMap<Integer, NetworkChangeEvent> positions = UndoRedoManager.positionsOf(list, added);
            // remove from the highest index down so earlier indices stay valid
            for (int index : positions.descendingKeySet()) {
                // Example: added events at {2, 5} are removed at 5 first and then 2, so index 2
                // still points at the right event.
                list.remove(index);
            }
            // Tables listing the events are refreshed after the list changes.
            app.refreshChangeEventsAndHouseholdsTables();
        }
    }

    /** Re-inserts removed network change events at their former positions. */
    private static class ChangeEventsRemovedAction implements UndoableAction {
        /**
         * Static, so the refresh hook is passed in rather than taken from the outer instance.
         */
        final NetworkChangeEventsSet set;
        /**
         * Index each event had before removal, ascending, as computed by positionsOf.
         */
        final java.util.TreeMap<Integer, NetworkChangeEvent> removedAt;
        /**
         * Run after re-insertion; all callers pass app::refreshChangeEventsAndHouseholdsTables.
         */
        final Runnable refresh;
        private ChangeEventsRemovedAction(NetworkChangeEventsSet set,
                                          java.util.TreeMap<Integer, NetworkChangeEvent> removedAt,
                                          Runnable refresh) {
            // The TreeMap is stored as given, not copied.
            this.set = set; this.removedAt = removedAt; this.refresh = refresh;
        }
        @Override
        public void restore() {
            // The live list inside the set.
            java.util.List<NetworkChangeEvent> list = set.getEvents().getEvents();
            // re-insert in ascending index order so later (higher) ones land after earlier ones
            for (java.util.Map.Entry<Integer, NetworkChangeEvent> en : removedAt.entrySet()) {
                // Math.min clamps to the end. Example: list of size 3 and removedAt {1, 7}: insert
                // at 1, then at min(7, 4) = 4, i.e. appended.
                list.add(Math.min(en.getKey(), list.size()), en.getValue());
            }
            // Refreshes the tables after all events are back.
            refresh.run();
        }
    }

    /** Removes households that were added, if they are still registered under their id. */
    private class HouseholdsAddedAction implements UndoableAction {
        /**
         * Layer object kept by reference; its households container is read on each restore.
         */
        final PopulationManager layer; final List<Household> added;
        /**
         * The list is copied by recordHouseholdsAdded.
         */
        HouseholdsAddedAction(PopulationManager layer, List<Household> added) { this.layer = layer; this.added = added; }
        @Override
        public void restore() {
            // Reads the container now, since setHouseholds may have replaced it since the record.
            Households households = layer.getHouseholds();
            for (Household h : added) {
                // Removes only if the registry still maps the id to this very object; a different
                // household registered under the same id later stays.
                if (households.get(h.getId()) == h) households.remove(h.getId());
            }
            // Tables are refreshed once after all removals.
            app.refreshChangeEventsAndHouseholdsTables();
        }
    }

    /** Records a transit route rename. */
    public void recordRouteRename(Id<PtLine> lineId, Id<PtRoute> oldId, Id<PtRoute> newId, TransitManager owner) {
        // Store the owner's id so undo resolves the layer at run time.
        addToUndoStack(new RouteRenameAction(lineId, oldId, newId, owner != null ? owner.getLayerId() : new TransitTarget().id()),
                "Rename transit route " + oldId + " to " + newId);
    }

    /**
     * Records the current transfer times involving a stop before it is edited.
     * The owner layer is the currently active edit-transit layer.
     */
    public void recordTransferTimesBeforeEdit(Id<PtStopFacility> stopId, Map<Id<PtStopFacility>, Double> oldFrom, Map<Id<PtStopFacility>, Double> oldTo) {
        // Pins the edit transit layer as of now. The two maps must be the transfer times before
        // the edit: from the stop to others, and from others to the stop.
        addToUndoStack(new TransferTimesEditAction(stopId, oldFrom, oldTo), "Edit transfer times at stop " + stopId);
    }
    /** As above, for an explicit {@code owner} layer. */
    public void recordTransferTimesBeforeEdit(Id<PtStopFacility> stopId, Map<Id<PtStopFacility>, Double> oldFrom, Map<Id<PtStopFacility>, Double> oldTo, TransitManager owner) {
        // A null owner falls back to the edit transit layer id read now.
        addToUndoStack(new TransferTimesEditAction(stopId, oldFrom, oldTo, owner != null ? owner.getLayerId() : new TransitTarget().id()), "Edit transfer times at stop " + stopId);
    }

    /** Snapshot the whole minimum-transfer-times map — for edits that touch many stops. */
    public void recordAllTransferTimesBeforeEdit() { recordAllTransferTimesBeforeEdit(panel.getEditTransitLayer()); }
    public void recordAllTransferTimesBeforeEdit(TransitManager owner) {
        // No owner or no schedule: nothing to capture.
        if (owner == null || owner.getTransitSchedule() == null) return;
        // Two-level copy: a new outer map with a new inner map per stop, so later edits to the
        // live maps do not reach the snapshot.
        Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> clone = new HashMap<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>>();
        // The live nested map: from-stop → (to-stop → seconds).
        Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> times = owner.getTransitSchedule().getMinimumTransferTimes();
        for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> e : times.entrySet()) {
            clone.put(e.getKey(), new HashMap<Id<PtStopFacility>, Double>(e.getValue()));
        }
        // Labelled "Edit transfer times" by defaultLabel.
        addToUndoStack(new AllTransferTimesEditAction(clone, owner.getLayerId()));
    }

    // === Network change events ===========================================================
    /**
     * Records the given events before they are edited, as one step. The returned handle accepts
     * further events via {@link #addChangeEventBeforeEdit}.
     */
    public Object recordChangeEventsBeforeEdit(NetworkChangeEventsSet set, Collection<NetworkChangeEvent> events) {
        // The action copies each event once, on first add.
        final ChangeEventsChangedAction action = new ChangeEventsChangedAction(set);
        // Must run before the events change, because add copies them right away.
        for (NetworkChangeEvent e : events) action.add(e);
        // Pushed before the handle is returned, so events added later through the handle still
        // belong to this step.
        addToUndoStack(action);
        // The handle is the action itself; it is typed as Object so callers cannot call its
        // methods directly.
        return action;
    }
    public void addChangeEventBeforeEdit(Object handle, NetworkChangeEvent event) {
        // Any other handle, including null, is ignored.
        if (handle instanceof ChangeEventsChangedAction) ((ChangeEventsChangedAction) handle).add(event);
    }
    /** Inverse for "add these events": remove them. */
    public void recordChangeEventsAdded(NetworkChangeEventsSet set, java.util.List<NetworkChangeEvent> added) {
        // Copies the list so the caller can reuse its own; label example: "Add 2 network change
        // events".
        addToUndoStack(new ChangeEventsAddedAction(set, new java.util.ArrayList<>(added)),
                "Add " + UndoRedoManager.count(added.size(), "network change event", "network change events"));
    }
    /** Inverse for "delete these events": re-insert them at their original positions. */
    public void recordChangeEventsRemoved(NetworkChangeEventsSet set, java.util.List<NetworkChangeEvent> removed) {
        // positionsOf scans the set's current list, so this must run before the events are removed
        // from it.
        addToUndoStack(new ChangeEventsRemovedAction(set,
                positionsOf(set.getEvents().getEvents(), removed), app::refreshChangeEventsAndHouseholdsTables),
                "Delete " + UndoRedoManager.count(removed.size(), "network change event", "network change events"));
    }

    // === Control signals: whole-plan snapshot =============================================
    /**
     * Inverse for any signal-plan edit: restore a deep copy of the signal system. Call BEFORE
     * mutating. A {@code null} layer is a no-op, so callers need not null-check.
     */
    public void recordSignalsBeforeEdit(NetworkLayer layer) {
        // A null layer is ignored.
        if (layer == null) return;
        // The copy is taken now, so call this before changing the signals.
        addToUndoStack(new SignalsSnapshotAction(layer, layer.getSignals().copy()));
    }

    // === Households =======================================================================
    /**
     * Records the given households before they are edited, as one step. The returned handle
     * accepts further households via {@link #addHouseholdBeforeEdit}.
     */
    public Object recordHouseholdsBeforeEdit(PopulationManager layer, Collection<Household> households) {
        // Works like recordChangeEventsBeforeEdit: copies on add, returns the action as handle.
        final HouseholdsChangedAction action = new HouseholdsChangedAction(layer);
        // Each household is copied now, with its current id.
        for (Household h : households) action.add(h);
        // Pushed before returning, so later additions through the handle still join this step.
        addToUndoStack(action);
        return action;
    }
    public void addHouseholdBeforeEdit(Object handle, Household household) {
        // Any other handle, including null, is ignored.
        if (handle instanceof HouseholdsChangedAction) ((HouseholdsChangedAction) handle).add(household);
    }
    /** Inverse for "add these households": remove them individually. */
    public void recordHouseholdsAdded(PopulationManager layer, java.util.List<Household> added) {
        // Copies the list; label example: "Add 3 households".
        addToUndoStack(new HouseholdsAddedAction(layer, new java.util.ArrayList<>(added)),
                "Add " + UndoRedoManager.count(added.size(), "household", "households"));
    }
    /** Inverse for "delete these households": re-insert them at their original positions. */
    public void recordHouseholdsRemoved(PopulationManager layer, java.util.List<Household> removed) {
        // Positions are read from the current ordered list, so this must run before the households
        // are removed.
        addToUndoStack(new HouseholdsRemovedAction(layer,
                positionsOf(layer.getHouseholds().inOrder(), removed), app::refreshChangeEventsAndHouseholdsTables),
                "Delete " + UndoRedoManager.count(removed.size(), "household", "households"));
    }

    // === Vehicles === The captured state belongs to a specific layer's transit manager,
    // so the owner is bound at record time by its layer id.

    /** Convenience: snapshot the currently active edit-transit layer's vehicles. */
    public void recordVehiclesStateBeforeEdit() { recordVehiclesStateBeforeEdit(panel.getEditTransitLayer()); }

    /** Snapshot the vehicles of {@code owner}. */
    public void recordVehiclesStateBeforeEdit(TransitManager owner) { recordVehiclesStateBeforeEdit(owner, null); }

    /**
     * As above, with an explicit {@code label} for the undo step.
     */
    public void recordVehiclesStateBeforeEdit(TransitManager owner, String label) {
        try {
            // No owner or no vehicles container: nothing to snapshot.
            if (owner == null || owner.getVehicles() == null) return;
            // Serializes the whole vehicles container through a temp file.
            final byte[] vData = writeToBytes(file -> owner.saveVehicles(file));
            // A null label makes defaultLabel produce "Edit vehicles".
            addToUndoStack(new VehiclesSnapshotAction(vData, owner.getLayerId()), label);
        } catch (Exception e) {
            // A serialization failure leaves no step.
            e.printStackTrace();
        }
    }

    /** Snapshot the transit schedule and vehicles of {@code layer}, before mutating it. */
    public void recordTransitLayerStateBeforeEdit(TransitManager layer) { recordTransitLayerStateBeforeEdit(layer, null); }

    /** As above, with an explicit {@code label} — {@code null} uses the generic "Change schedule “…”". */
    public void recordTransitLayerStateBeforeEdit(TransitManager layer, String label) {
        try {
            // A null layer is ignored.
            if (layer == null) return;
            // Null when no schedule is loaded; restoring such a snapshot clears the layer's
            // schedule.
            final byte[] scheduleData = layer.isTransitScheduleLoaded() ? writeToBytes(file -> layer.saveTransitSchedule(file)) : null;
            // Null when the layer has no vehicles container; restoring then leaves the vehicles as
            // they are.
            final byte[] vehicleData  = layer.getVehicles() != null ? writeToBytes(file -> layer.saveVehicles(file)) : null;
            // Pinned to the layer's id; example label: "Change schedule “base”".
            addToUndoStack(new TransitLayerSnapshotAction(scheduleData, vehicleData, layer.getLayerId()), label != null ? label : "Change schedule “" + layer.getName() + "”");
        } catch (Exception e) {
            // A serialization failure leaves no step.
            e.printStackTrace();
        }
    }

    // === Undo the creation of the automatic missing vehicles
    /**
     * Records that {@code createdVehicles}/{@code createdTypes} were just auto-created on the
     * active edit-transit layer.
     */
    public void recordMissingVehiclesCreation(List<Vehicle> createdVehicles, List<VehicleType> createdTypes) {
        // Binds the edit transit layer as of now.
        recordMissingVehiclesCreation(createdVehicles, createdTypes, panel.getEditTransitLayer());
    }

    /**
     * Records that {@code createdVehicles}/{@code createdTypes} were just auto-created on
     * {@code owner}, so the inverse removes them from that layer. Nothing is recorded when both
     * lists are null or empty.
     */
    public void recordMissingVehiclesCreation(List<Vehicle> createdVehicles, List<VehicleType> createdTypes, TransitManager owner) {
        // Both lists null or empty: nothing was created.
        if ((createdVehicles == null || createdVehicles.isEmpty())
                && (createdTypes == null || createdTypes.isEmpty())) return;
        // A null owner stores a null id, which resolves to the edit transit layer at restore time.
        addToUndoStack(new MissingVehiclesCreatedAction(createdVehicles, createdTypes,
                owner != null ? owner.getLayerId() : null),
                "Create " + UndoRedoManager.count(UndoRedoManager.size(createdVehicles), "missing vehicle", "missing vehicles"));
    }

    // === Undo / redo ======================================================================
    /** Undoes one step. */
    public void undo() { undo(1); }

    /** Re-applies one step. */
    public void redo() { redo(1); }

    /** Undoes {@code steps} steps at once. */
    public void undo(int steps) { run(steps, undoStack, redoStack); }

    /** Re-applies {@code steps} steps at once. */
    public void redo(int steps) { run(steps, redoStack, undoStack); }

    /** Applies up to {@code steps} inverse actions and moves them to the opposite stack. */
    private void run(int steps, Deque<Step> from, Deque<Step> to) {
        // A step still running is not re-entered.
        if (busy) return;
        // Chosen by identity of the source stack; the title shows on the progress popup if a full
        // snapshot is restored.
        heavyTitle = from == undoStack ? "Undo" : "Redo";
        // Flush every open live style session before its step can be moved between stacks;
        // resume them once the work is done.
        java.util.List<Window> live = styleTracker != null ? styleTracker.flushLiveSessions() : java.util.List.of();
        // The outer try exists so live style sessions are always resumed.
        try {
            // The finish hook decides from the actions actually applied.
            final List<UndoableAction> applied = new ArrayList<>();
            // Exceptions from inverse creation or restore are caught here, not passed to the
            // caller.
            try {
                // Stops early when the source runs out. Example: steps = 3 with 2 steps on the
                // stack applies 2.
                for (int i = 0; i < steps && !from.isEmpty(); i++) {
                    // Popped before anything else happens, so a failure below leaves this step in
                    // neither stack.
                    final Step step = from.pop();
                    // The inverse is built from the current state before restore changes it;
                    // pushing it first keeps the stacks paired one to one.
                    to.push(new Step(createInverseAction(step.action), step.label));
                    // Added before restore runs, so even a step that fails part way counts for the
                    // GUI refresh.
                    applied.add(step.action);
                    // Changes live data; when it throws, the remaining steps are not applied.
                    step.action.restore();
                }
            } catch (Exception e) {
                // The failing step's inverse is already on the opposite stack, and the catch below
                // discards the rest of the source stack.
                e.printStackTrace();
                // Stacks out of sync — discard history rather than risk corruption
                from.clear();
            }
            // Nothing applied means nothing to refresh.
            if (!applied.isEmpty()) {
                try {
                    // A failing refresh is printed and does not undo the data changes already
                    // made.
                    finishOperation(applied);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Buttons reflect both stacks after the moves.
            updateButtons();
        } finally {
            // Runs also when the work above throws, so no style session stays suspended.
            if (styleTracker != null) styleTracker.resumeLiveSessions(live);
        }
    }

    /**
     * User-initiated undo from the UI. Restoring a whole-data snapshot can take long on a large
     * scenario, so a run touching any heavy step first asks for confirmation, and a wait cursor is
     * shown for the duration. Programmatic {@link #undo()} stays silent.
     */
    public void undoFromUi(int steps, Component parent) {
        // A request while a heavy restore runs is dropped without a dialog.
        if (busy) return;
        // Shows a confirmation only if one of the next steps is heavy; cancel means nothing
        // happens.
        if (!confirmHeavySteps(undoStack, steps, "Undo", parent)) return;
        // The undo runs synchronously on the calling thread while the wait cursor is shown.
        withWaitCursor(parent, () -> undo(steps));
    }

    /** User-initiated redo from the UI — see {@link #undoFromUi}. */
    public void redoFromUi(int steps, Component parent) {
        // Same busy guard as undoFromUi.
        if (busy) return;
        // The same check runs against the redo stack.
        if (!confirmHeavySteps(redoStack, steps, "Redo", parent)) return;
        // Synchronous redo under a wait cursor.
        withWaitCursor(parent, () -> redo(steps));
    }

    /** Asks before restoring a whole-data snapshot among the next {@code steps} steps of {@code stack}; true → proceed. */
    private boolean confirmHeavySteps(Deque<Step> stack, int steps, String verb, Component parent) {
        if (!QuavaRioGuiApp.isInteractive()) return true;  // non-interactive run: never block on a dialog
        // Labels of heavy steps among the next steps.
        final List<String> heavy = new ArrayList<>();
        int i = 0;
        // Iterates from the top, in the order the steps would be applied.
        for (Step s : stack) {
            // Post-increment: with steps = 2 the entries at 0 and 1 are examined and the loop
            // breaks at the third.
            if (i++ >= steps) break;
            if (isHeavy(s.action)) heavy.add(s.label);
        }
        // No heavy step: no dialog.
        if (heavy.isEmpty()) return true;
        final StringBuilder msg = new StringBuilder();
        // One heavy step is named inline; several are listed as bullets below.
        msg.append(heavy.size() == 1
                ? verb + " “" + heavy.get(0) + "” restores all loaded data from a snapshot.\n"
                : verb + " includes " + heavy.size() + " steps that restore all loaded data from a snapshot:\n");
        if (heavy.size() > 1) {
            for (String h : heavy) msg.append("   • ").append(h).append('\n');
        }
        msg.append("\nWith a large scenario this can take from a few seconds to several minutes,\n")
           .append("during which the application does not respond.\n")
           .append("Please wait until it has finished and do not close the application meanwhile.\n\n")
           .append("Continue?");
        // Closing the dialog returns CLOSED_OPTION, which counts as cancel.
        final int choice = JOptionPane.showConfirmDialog(parent,
                msg.toString(), verb + ": Restore All Data?",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only OK proceeds.
        return choice == JOptionPane.OK_OPTION;
    }

    /** Shows a busy cursor on the owning window for the duration of {@code work} (restoring the previous one). */
    private static void withWaitCursor(Component parent, Runnable work) {
        // A Window parent is used directly; any other component uses its window ancestor.
        final Window w = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        // The previous cursor is kept so it can be put back exactly.
        final Cursor before = w != null ? w.getCursor() : null;
        // No window means no cursor change; the work still runs.
        if (w != null) w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // Runs on the calling thread.
            work.run();
        } finally {
            // Restored also when the work throws.
            if (w != null) w.setCursor(before);
        }
    }

    /**
     * Post-undo/redo bookkeeping, scoped to what the steps touched. Look-only steps (layer rename,
     * style and look restores) only invalidate the style caches and, for look steps, rebuild the
     * layer controls. Anything else falls back to the full clear-and-rebuild.
     */
    private void finishOperation(List<UndoableAction> applied) {
        // onlyLooks stays true only if every applied action is a style, look or rename action.
        boolean anyStyle = false, anyLook = false, onlyLooks = true;
        for (UndoableAction a : applied) {
            // A CompoundAction, even one holding only style steps, takes the last branch and
            // clears onlyLooks.
            if (a instanceof StyleSnapshotAction) anyStyle = true;
            else if (a instanceof LayerLookAction) anyLook = true;
            else if (!(a instanceof LayerRenameAction)) onlyLooks = false;
        }
        // Example: [StyleSnapshotAction, LayerRenameAction] only invalidates the style caches;
        // [LayerRenameAction] alone does nothing more here.
        if (onlyLooks) {
            if (anyStyle || anyLook) app.invalidateAllStyleCaches();
            // Look restores change what the layer controls show, so those are rebuilt.
            if (anyLook) app.rebuildLayerControls();
            return;
        }
        // Any data-changing step triggers the full refresh.
        finishOperation();
        // Style caches are also dropped when a mixed batch contained style or look steps.
        if (anyStyle || anyLook) app.invalidateAllStyleCaches();
    }

    /** Full finish: clears the selection, rebuilds the controls, drops the painter caches and repaints. */
    private void finishOperation() {
        // The selection may point at elements that undo has removed.
        panel.getSelectionModel().clearSelection();
        app.rebuildLayerControls();
        // Controls follow whether the edit network has data after the change.
        app.setControlsEnabled(app.editNetworkHasData());
        panel.onDataChanged();
        // Each painter cache is dropped, since any of them may hold restored or removed elements.
        panel.getPainter().invalidateLinkCache();
        panel.getPainter().invalidateTransitLineCache();
        panel.getPainter().invalidateStopCache();
        panel.getPainter().invalidatePolygonCache();
        panel.getPainter().invalidateFacilityCache();
        // Repaints once after all caches are cleared.
        panel.repaint();
    }

    private class DrtAreaRestoredAction implements UndoableAction {
        /**
         * The polygon object that redo adds back.
         */
        final DrtAreaManager.DrtPolygon drtArea;
        /**
         * Shared with the paired DrtAreaCreatedAction.
         */
        final DrtAreaLayerRef layerRef;

        DrtAreaRestoredAction(DrtAreaManager.DrtPolygon area, DrtAreaLayerRef layerRef) {
            this.drtArea = area;
            this.layerRef = layerRef;
        }

        @Override
        public void restore() {
            DrtAreaManager owner = layerRef.get();
            // holds() prevents adding the same polygon twice to the list.
            if (owner != null && !owner.holds(drtArea)) owner.getPolygons().add(drtArea);
        }
    }

    /**
     * Builds the action that reverts what restoring the given action does, capturing the current state where needed.
     */
    private UndoableAction createInverseAction(UndoableAction source) throws Exception {
        // Each branch reads the current live state, because run calls this before the source
        // restores.
        if (source instanceof CompoundAction compound) {
            List<UndoableAction> inv = new ArrayList<>();
            // Example: children [A, B, C] are inverted as [inv C, inv B, inv A].
            for (int i = compound.actions.size() - 1; i >= 0; i--) {
                // Invert each child recursively, in reverse order
                inv.add(createInverseAction(compound.actions.get(i)));
            }
            // The new list is in reverse order, and CompoundAction.restore runs its list from the
            // end, so the inverse replays the children in their recorded order.
            return new CompoundAction(inv);
        }
        if (source instanceof LayerLookAction action) {
            // The slot's current look is what this restore is about to overwrite, so redo gets it
            // back.
            return new LayerLookAction(action.slot, action.slot.capture());
        }
        if (source instanceof LayerRenameAction action) {
            // Swapping the names makes the inverse write the name the source removed.
            return new LayerRenameAction(action.other, action.name, action.apply);
        }
        if (source instanceof StyleSnapshotAction action) {
            // A fresh capture of the same entries at their current values.
            return new StyleSnapshotAction(action.snapshot.recapture(app.getStyleObjectMapper()));
        }
        if (source instanceof NodesMoveAction) {
            // The same nodes, at their current positions.
            return new NodesMoveAction(((NodesMoveAction)source).savedCoords.keySet());
        }
        if (source instanceof FacilityMoveAction) {
            // Re-scans all populations for activities at this facility, like the original record.
            return new FacilityMoveAction(((FacilityMoveAction)source).facility);
        }
        if (source instanceof DrtAreaAdjustAction) {
            // Copies the polygon's current vertices.
            return new DrtAreaAdjustAction(((DrtAreaAdjustAction)source).drtPolygon);
        }
        if (source instanceof DrtAreaCreatedAction action) {
            // Created and restored actions are swapped, sharing the polygon and layer pin.
            return new DrtAreaRestoredAction(action.drtArea, action.layerRef);
        }
        if (source instanceof DrtAreaRestoredAction action) {
            // The reverse swap of the pair above.
            return new DrtAreaCreatedAction(action.drtArea, action.layerRef);
        }
        if (source instanceof DrtAreasCreatedAction action) {
            // The plural pair swaps the same way, sharing the list contents and pin.
            return new DrtAreasRestoredAction(action.drtAreas, action.layerRef);
        }
        if (source instanceof DrtAreasRestoredAction action) {
            // The reverse swap of the plural pair.
            return new DrtAreasCreatedAction(action.drtAreas, action.layerRef);
        }
        if (source instanceof DrtAreaLayerAddedAction action) {
            // Layer-added and layer-removed actions swap, handing over layer, index and edit-layer
            // id, so repeated undo and redo alternate between them.
            return new DrtAreaLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        if (source instanceof DrtAreaLayerRemovedAction action) {
            // The reverse swap of the DRT area layer pair.
            return new DrtAreaLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof PolygonsCreatedAction action) {
            // Created and restored polygon actions swap over the same entries.
            return new PolygonsRestoredAction(action.entries);
        }
        if (source instanceof PolygonsRestoredAction action) {
            // The reverse swap of the polygon pair.
            return new PolygonsCreatedAction(action.entries);
        }
        if (source instanceof PolygonGeometryAction action) {
            // Captures the feature's current geometry.
            return new PolygonGeometryAction(action.feature);
        }
        if (source instanceof CrsChangeAction) {
            // The current CRS state becomes what redo restores.
            return new CrsChangeAction(panel.getCrsService().snapshot());
        }
        if (source instanceof DrtVehiclesStateAction action) {
            // Deep-copies the fleets as they are now.
            return new DrtVehiclesStateAction(action.vm);
        }
        if (source instanceof BatchEditAction action) {
            // Each memento recaptures its own object; the new BatchEditAction also collects the
            // route vehicles again.
            List<Memento> redoMementos = new ArrayList<>();
            for (Memento m : action.mementos) {
                redoMementos.add(m.createNewFromCurrent());
            }
            return new BatchEditAction(redoMementos);
        }
        if (source instanceof CutOperationAction cut) {
            // Same data with the direction flipped, so undo rewires to the pre-cut nodes and redo
            // to the post-cut ones.
            return new CutOperationAction(cut.links, cut.clonedNodes, cut.undoFrom, cut.undoTo, cut.redoFrom, cut.redoTo, !cut.isUndoDirection, cut.target.id());
        }
        if (source instanceof TransitRouteEditAction action) {
            // The route is looked up in its pinned layer now, before the old version replaces it.
            TransitManager editOwner = action.target.get();
            PtLine line = editOwner != null ? editOwner.getTransitSchedule().getPtLines().get(action.lineId) : null;
            PtRoute currentRoute = line != null ? line.getRoutes().get(action.routeId) : null;
            // Not found: a full snapshot is taken instead, which is heavy but captures everything
            // the restore can change.
            if (currentRoute == null) {
                System.err.println("[Undo/Redo] WARN: TransitRouteEditAction inverse — route " + action.routeId + " on line " + action.lineId + " not found; falling back to FullSnapshotAction.");
                return new FullSnapshotAction();
            }
            // Copies the current route, so redo puts the edited version back.
            return new TransitRouteEditAction(currentRoute, editOwner);
        }
        if (source instanceof TransitRouteCreatedAction action) {
            // The route that undo is about to remove is saved so redo can re-add it.
            TransitManager owner = action.target.get();
            PtLine line = owner != null ? owner.getTransitSchedule().getPtLines().get(action.lineId) : null;
            PtRoute routeToSave = line != null ? line.getRoutes().get(action.routeId) : null;
            // A null route is allowed; the deleted action then restores nothing.
            return new TransitRouteDeletedAction(action.lineId, routeToSave, action.target.id());
        }
        if (source instanceof TransitRouteDeletedAction action) {
            // Vehicles and types from the deleted action are passed on, so undo of the redo
            // removes the same ones.
            return new TransitRouteCreatedAction(action.lineId,
                action.route != null ? action.route.getId() : null, action.associatedVehicles, action.associatedVehicleTypes, action.target.id());
        }
        if (source instanceof FacilityCreatedAction fa) {
            // Facility created and restored actions swap over the same object and pin.
            return new FacilityRestoredAction(fa.facility, fa.target.id());
        }
        if (source instanceof FacilityRestoredAction fr) {
            // The reverse swap of the facility pair.
            return new FacilityCreatedAction(fr.facility, fr.target.id());
        }
        if (source instanceof TransitStopCreatedAction sc) {
            // Transit stop created and restored actions swap the same way.
            return new TransitStopRestoredAction(sc.stop, sc.target.id());
        }
        if (source instanceof TransitStopRestoredAction sr) {
            // The reverse swap of the transit stop pair.
            return new TransitStopCreatedAction(sr.stop, sr.target.id());
        }
        if (source instanceof DrtStopCreatedAction da) {
            // DRT stop created and restored actions swap with the same pin.
            return new DrtStopRestoredAction(da.stop, da.layerRef.id());
        }
        if (source instanceof DrtStopRestoredAction dr) {
            // The reverse swap of the DRT stop pair.
            return new DrtStopCreatedAction(dr.stop, dr.layerRef.id());
        }
        if (source instanceof CountsLayerAddedAction action) {
            // All following layer add/remove pairs swap like the DRT area pair.
            return new CountsLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        // The reverse swap of the counts layer pair.
        if (source instanceof CountsLayerRemovedAction action) {
            return new CountsLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        // The DRT stops layer pair.
        if (source instanceof DrtStopsLayerAddedAction action) {
            return new DrtStopsLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        // The reverse swap of the DRT stops layer pair.
        if (source instanceof DrtStopsLayerRemovedAction action) {
            return new DrtStopsLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        // The vehicles layer pair.
        if (source instanceof VehiclesLayerAddedAction action) {
            return new VehiclesLayerRemovedAction(action.layer, action.index, action.previousLoadTargetId);
        }
        // The reverse swap of the vehicles layer pair.
        if (source instanceof VehiclesLayerRemovedAction action) {
            return new VehiclesLayerAddedAction(action.layer, action.index, action.loadTargetIdAfterwards);
        }
        // The persons CSV layer pair.
        if (source instanceof PersonsCsvLayerAddedAction action) {
            return new PersonsCsvLayerRemovedAction(action.layer, action.index, action.previousLoadTargetId);
        }
        // The reverse swap of the persons CSV layer pair.
        if (source instanceof PersonsCsvLayerRemovedAction action) {
            return new PersonsCsvLayerAddedAction(action.layer, action.index, action.loadTargetIdAfterwards);
        }
        // The trips layer pair.
        if (source instanceof TripsLayerAddedAction action) {
            return new TripsLayerRemovedAction(action.layer, action.index, action.previousLoadTargetId);
        }
        // The reverse swap of the trips layer pair.
        if (source instanceof TripsLayerRemovedAction action) {
            return new TripsLayerAddedAction(action.layer, action.index, action.loadTargetIdAfterwards);
        }
        // The legs layer pair.
        if (source instanceof LegsLayerAddedAction action) {
            return new LegsLayerRemovedAction(action.layer, action.index, action.previousLoadTargetId);
        }
        // The reverse swap of the legs layer pair.
        if (source instanceof LegsLayerRemovedAction action) {
            return new LegsLayerAddedAction(action.layer, action.index, action.loadTargetIdAfterwards);
        }
        // The events layer pair.
        if (source instanceof EventsLayerAddedAction action) {
            return new EventsLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        // The reverse swap of the events layer pair.
        if (source instanceof EventsLayerRemovedAction action) {
            return new EventsLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        // The XY-time layer pair.
        if (source instanceof XyTimeLayerAddedAction action) {
            return new XyTimeLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        // The reverse swap of the XY-time layer pair.
        if (source instanceof XyTimeLayerRemovedAction action) {
            return new XyTimeLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        // The population layer pair.
        if (source instanceof PopulationLayerAddedAction action) {
            return new PopulationLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        // The reverse swap of the population layer pair.
        if (source instanceof PopulationLayerRemovedAction action) {
            return new PopulationLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        // The network layer pair.
        if (source instanceof NetworkLayerAddedAction action) {
            return new NetworkLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        // The reverse swap of the network layer pair.
        if (source instanceof NetworkLayerRemovedAction action) {
            return new NetworkLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        // The transit layer pair.
        if (source instanceof TransitLayerAddedAction action) {
            return new TransitLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        // The reverse swap of the transit layer pair.
        if (source instanceof TransitLayerRemovedAction action) {
            return new TransitLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        // The facilities layer pair.
        if (source instanceof FacilitiesLayerAddedAction action) {
            return new FacilitiesLayerRemovedAction(action.layer, action.index, action.previousEditLayerId);
        }
        // The reverse swap of the facilities layer pair.
        if (source instanceof FacilitiesLayerRemovedAction action) {
            return new FacilitiesLayerAddedAction(action.layer, action.index, action.editLayerIdAfterwards);
        }
        if (source instanceof CountCreatedAction ca) {
            // Count created and restored actions swap over the same station and pin.
            return new CountRestoredAction(ca.count, ca.layerRef.id());
        }
        if (source instanceof CountRestoredAction ra) {
            // The reverse swap of the count pair.
            return new CountCreatedAction(ra.count, ra.layerRef.id());
        }
        if (source instanceof NetworkMergeAction action) {
            // Merge and merge-redo share all captured data; only the direction differs.
            return new NetworkMergeRedoAction(action.deletedNode, action.deletedLinks, action.createdLinks, action.restoreCoord, action.oldStopCoords, action.oldStopLinks, action.newStopCoords, action.newStopLinks, action.target.id());
        }
        if (source instanceof NetworkMergeRedoAction action) {
            // The reverse swap of the merge pair.
            return new NetworkMergeAction(action.deletedNode, action.deletedLinks, action.createdLinks, action.restoreCoord, action.oldStopCoords, action.oldStopLinks, action.newStopCoords, action.newStopLinks, action.target.id());
        }
        if (source instanceof CountMoveAction action) {
            // Example: a move from link a to b has old = a, new = b; the inverse is built from the
            // station now at b with old = b, new = a, so redo removes it at a and re-creates it at
            // b.
            CountsManager layer = action.layerRef.get();
            CountStation current =
                    layer != null ? layer.getCounts().getCounts().get(action.newLinkId) : null;
            if (current != null) return new CountMoveAction(current, action.oldLinkId, action.layerRef.id());
            // No station at the new link: a full snapshot is taken instead.
            System.err.println("[Undo/Redo] WARN: CountMoveAction inverse — no count at link " + action.newLinkId + "; falling back to FullSnapshotAction.");
            return new FullSnapshotAction();
        }
        if (source instanceof AnnotationMoveAction) {
            // Looked up by id, so the annotation's current object is used even if it was replaced.
            AnnotationManager.Annotation anno = panel.getAnnotationManager().findAnnotationById(((AnnotationMoveAction)source).annotationId);
            if (anno != null) {
                return new AnnotationMoveAction(anno);
            }
            // Not found: a full snapshot is taken instead.
            System.err.println("[Undo/Redo] WARN: AnnotationMoveAction inverse — annotation id " + ((AnnotationMoveAction)source).annotationId + " not found; falling back to FullSnapshotAction.");
            return new FullSnapshotAction();
        }
        if (source instanceof AnnotationCreatedAction) {
            // Annotation created and restored actions swap over the same object.
            return new AnnotationRestoredAction(((AnnotationCreatedAction)source).annotation);
        }
        if (source instanceof AnnotationRestoredAction) {
            // The reverse swap of the annotation pair.
            return new AnnotationCreatedAction(((AnnotationRestoredAction)source).annotation);
        }
        if (source instanceof ElementCreatedAction action) {
            // Collects the live node and link objects by id before the source removes them, so
            // redo re-adds the same instances.
            java.util.List<Node> nodesToSave = new java.util.ArrayList<>();
            java.util.List<Link> linksToSave = new java.util.ArrayList<>();
            Network net = action.target.get();
            if (net != null) {
                // Ids no longer in the network are skipped.
                if (action.createdNodeIds != null) for (Id<Node> id : action.createdNodeIds) if (net.getNodes().containsKey(id)) nodesToSave.add(net.getNodes().get(id));
                if (action.createdLinkIds != null) for (Id<Link> id : action.createdLinkIds) if (net.getLinks().containsKey(id)) linksToSave.add(net.getLinks().get(id));
            }
            // Same network pin as the source.
            return new ElementRestoredAction(nodesToSave, linksToSave, action.target.id());
        }
        if (source instanceof ElementRestoredAction action) {
            // Redo of the restored action removes the same elements again by id.
            java.util.List<Id<Node>> nIds = new java.util.ArrayList<>();
            java.util.List<Id<Link>> lIds = new java.util.ArrayList<>();
            action.nodes.forEach(n -> nIds.add(n.getId()));
            action.links.forEach(l -> lIds.add(l.getId()));
            return new ElementCreatedAction(nIds, lIds, action.target.id());
        }
        if (source instanceof PersonCreatedAction pca) {
            Id<Person> personId = pca.personId;
            // The person is fetched from the pinned population before undo removes it.
            PopulationManager owner = pca.target.get();
            Person personToSave = owner != null ? owner.getPopulation().getPersons().get(personId) : null;
            if (personToSave != null) {
                return new PersonRestoredAction(Collections.singletonList(personToSave));
            }
            // Not found: a full snapshot is taken instead.
            System.err.println("[Undo/Redo] WARN: PersonCreatedAction inverse — person " + personId + " not found; falling back to FullSnapshotAction.");
            return new FullSnapshotAction();
        }
        if (source instanceof PersonsBatchCreatedAction pbca) {
            // Persons not found are skipped; the rest are restored on redo.
            java.util.List<Person> personsToSave = new java.util.ArrayList<>();
            PopulationManager owner = pbca.target.get();
            if (owner != null) {
                for (Id<Person> id : pbca.personIds) {
                    Person p = owner.getPopulation().getPersons().get(id);
                    if (p != null) personsToSave.add(p);
                }
            }
            return new PersonRestoredAction(personsToSave);
        }
        if (source instanceof PersonRestoredAction pra) {
            // The first person's layer id is used for the whole batch; an empty list yields a null
            // id, i.e. the edit population layer.
            String layerId = pra.persons.isEmpty() ? null : pra.personLayerIds.get(pra.persons.get(0));
            return new PersonsBatchCreatedAction(
                    pra.persons.stream().map(Person::getId).collect(java.util.stream.Collectors.toList()),
                    layerId);
        }
        if (source instanceof FacilitiesBatchCreatedAction fbca) {
            // Facilities not found in the pinned layer are skipped.
            java.util.List<Facility> facsToSave = new java.util.ArrayList<>();
            FacilitiesManager facilitiesOwner = fbca.target.get();
            if (facilitiesOwner != null) {
                for (Id<Facility> id : fbca.facilityIds) {
                    Facility f = facilitiesOwner.getFacilities().getFacilities().get(id);
                    if (f != null) facsToSave.add(f);
                }
            }
            // Same facilities pin as the source.
            return new FacilitiesBatchRestoredAction(facsToSave, fbca.target.id());
        }
        if (source instanceof FacilitiesBatchRestoredAction fbra) {
            // Redo of the restored action removes them again by id.
            return new FacilitiesBatchCreatedAction(
                    fbra.facilities.stream().map(Facility::getId).collect(java.util.stream.Collectors.toList()),
                    fbra.target.id());
        }
        if (source instanceof PersonsAndFacilitiesCreatedAction pafca) {
            java.util.List<Person> personsToSave = new java.util.ArrayList<>();
            if (pafca.personIds != null) {
                for (Id<Person> id : pafca.personIds) {
                    // A person with its own recorded layer is looked up there; others use the
                    // action's population target.
                    String pinnedLayer = pafca.personLayerIds.get(id);
                    PopulationManager owner = pinnedLayer != null ? populationLayerFromId(pinnedLayer) : pafca.populationTarget.get();
                    // A person whose layer cannot be resolved is left out of the inverse.
                    if (owner == null) continue;
                    Person p = owner.getPopulation().getPersons().get(id);
                    if (p != null) personsToSave.add(p);
                }
            }
            java.util.List<Facility> facsToSave = new java.util.ArrayList<>();
            FacilitiesManager facilitiesOwner = pafca.target.get();
            if (pafca.facilityIds != null && facilitiesOwner != null) {
                for (Id<Facility> id : pafca.facilityIds) {
                    Facility f = facilitiesOwner.getFacilities().getFacilities().get(id);
                    if (f != null) facsToSave.add(f);
                }
            }
            // The restored action captures each person's layer in its constructor, while the
            // persons are still in their layers.
            return new PersonsAndFacilitiesRestoredAction(personsToSave, facsToSave, pafca.target.id());
        }
        if (source instanceof PersonsAndFacilitiesRestoredAction pafra) {
            // Re-key the person layer ids by person id for the created action.
            Map<Id<Person>, String> byId = new HashMap<>();
            // The restored action keys layers by Person objects, the created action by id, so the
            // map is re-keyed.
            pafra.personLayerIds.forEach((p, s) -> {
                if (p != null && s != null) byId.put(p.getId(), s);
            });
            return new PersonsAndFacilitiesCreatedAction(
                    pafra.persons.stream().map(Person::getId).collect(java.util.stream.Collectors.toList()),
                    pafra.facilities.stream().map(Facility::getId).collect(java.util.stream.Collectors.toList()),
                    pafra.target.id(), null, byId);
        }
        if (source instanceof ElementsDeletedAction elementsDeleted) {
            // All layer pins are passed on, so they survive the round trip.
            return new ElementsRestoredAction(elementsDeleted.nodes, elementsDeleted.links,
                    elementsDeleted.facilities, elementsDeleted.stops, elementsDeleted.drtStops, elementsDeleted.lines,
                    elementsDeleted.persons, elementsDeleted.counts, elementsDeleted.annotations, elementsDeleted.drtAreas,
                    elementsDeleted.clearedFacilityLinks,
                    elementsDeleted.countsLayerIds, elementsDeleted.facilitiesLayerIds, elementsDeleted.nodeLayerIds,
                    elementsDeleted.linkLayerIds, elementsDeleted.stopLayerIds, elementsDeleted.lineLayerIds,
                    elementsDeleted.personLayerIds, elementsDeleted.drtAreasLayerIds, elementsDeleted.drtStopsLayerIds);
        }
        if (source instanceof ElementsRestoredAction elementsRestored) {
            java.util.List<Node> nodes = elementsRestored.nodes;
            java.util.List<Link> links = elementsRestored.links;
            java.util.List<Facility> facilities = elementsRestored.facilities;
            java.util.List<PtStopFacility> stops = elementsRestored.stops;
            java.util.List<PtLine> lines = elementsRestored.lines;
            java.util.List<Person> persons = elementsRestored.persons;
            java.util.List<PtStopFacility> drtStops = elementsRestored.drtStops;

            // DRT stop pins are not passed here; the deleted action captures them again from the
            // panel while the stops are still in place.
            return new ElementsDeletedAction(nodes, links, facilities, stops, drtStops, lines, persons,
                    elementsRestored.countStations, elementsRestored.annotations, elementsRestored.drtAreas,
                    elementsRestored.clearedFacilityLinks,
                    elementsRestored.countsLayerIds, elementsRestored.facilitiesLayerIds, elementsRestored.nodeLayerIds,
                    elementsRestored.linkLayerIds, elementsRestored.stopLayerIds, elementsRestored.lineLayerIds,
                    elementsRestored.personLayerIds, elementsRestored.drtAreasLayerIds);
        }
        // Re-reads the activity's current coordinate and facility through its id.
        if (source instanceof ActivityMoveAction) return new ActivityMoveAction(((ActivityMoveAction)source).actId);
        if (source instanceof TransitLinesCreatedAction tlca) {
            // Clones of the created lines as they are now, taken before the source removes them.
            java.util.List<PtLine> savedLines = new java.util.ArrayList<>();
            TransitManager linesOwner = tlca.target.get();
            if (linesOwner != null) {
                for (Id<PtLine> id : tlca.lineIds) {
                    PtLine current = linesOwner.getTransitSchedule().getPtLines().get(id);
                    if (current != null) savedLines.add(clonePtLine(current));
                }
            }
            // governedIds are the created ids; redo re-adds exactly these lines.
            return new LinesStateAction(savedLines, tlca.target.id(), tlca.lineIds);
        }
        if (source instanceof LinesStateAction action) {
            TransitManager statesOwner = action.target.get();
            // The current versions of the governed lines; lines no longer present are left out.
            List<PtLine> currentLines = new ArrayList<>();
            for (Id<PtLine> id : action.governedIds) {
                PtLine current = statesOwner != null ? statesOwner.getTransitSchedule().getPtLines().get(id) : null;
                if (current != null) currentLines.add(clonePtLine(current));
            }
            // governedIds is unchanged — the inverse governs exactly the same set.
            return new LinesStateAction(currentLines, action.target.id(), action.governedIds);
        }
        if (source instanceof LineRenameAction action) {
            // Swapped ids rename the line forward again on redo.
            return new LineRenameAction(action.newId, action.oldId, action.target.id());
        }
        if (source instanceof RouteRenameAction action) {
            // Swapped route ids, same line.
            return new RouteRenameAction(action.lineId, action.newId, action.oldId, action.target.id());
        }
        if (source instanceof TransferTimesEditAction action) {
            // Reads the current times around this stop from the pinned layer.
            PtSchedule schedule = action.target.get().getTransitSchedule();
            Map<Id<PtStopFacility>, Double> currentFrom = new HashMap<>();
            // From entries are the stop's own inner map. Example: {A: {B: 60}, C: {A: 120}} for
            // stop A gives from {B: 60}.
            if (schedule.getMinimumTransferTimes().containsKey(action.stopId)) {
                currentFrom.putAll(schedule.getMinimumTransferTimes().get(action.stopId));
            }
            Map<Id<PtStopFacility>, Double> currentTo = new HashMap<>();
            // To entries come from every other stop's map; in the example above to becomes {C:
            // 120}.
            for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> entry : schedule.getMinimumTransferTimes().entrySet()) {
                if (entry.getValue().containsKey(action.stopId)) {
                    currentTo.put(entry.getKey(), entry.getValue().get(action.stopId));
                }
            }
            return new TransferTimesEditAction(action.stopId, currentFrom, currentTo, action.target.id());
        }
        if (source instanceof AllTransferTimesEditAction action) {
            // Two-level copy of the whole current map.
            Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> currentTimes = new HashMap<>();
            TransitManager timesOwner = action.target.get();
            if (timesOwner != null) {
                PtSchedule schedule = timesOwner.getTransitSchedule();
                for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> entry : schedule.getMinimumTransferTimes().entrySet()) {
                    currentTimes.put(entry.getKey(), new HashMap<>(entry.getValue()));
                }
            }
            return new AllTransferTimesEditAction(currentTimes, action.target.id());
        }
        if (source instanceof LinkModesRestoreAction action) {
            // The current mode sets of the same links, copied.
            Map<Id<Link>, Set<String>> currentModes = new HashMap<>();
            Network net = action.target.get();
            if (net != null) {
                for (Id<Link> id : action.savedModes.keySet()) {
                    Link l = net.getLinks().get(id);
                    // Links that disappeared are left out of the inverse.
                    if (l != null) currentModes.put(id, new HashSet<>(l.getAllowedModes()));
                }
            }
            return new LinkModesRestoreAction(currentModes, action.target.id());
        }
        if (source instanceof MissingVehiclesCreatedAction action) {
            // Created and restored vehicle actions swap over the same objects.
            return new MissingVehiclesRestoredAction(action.createdVehicles, action.createdTypes, action.target.id());
        }
        if (source instanceof MissingVehiclesRestoredAction action) {
            // The reverse swap of the vehicles pair.
            return new MissingVehiclesCreatedAction(action.createdVehicles, action.createdTypes, action.target.id());
        }
        if (source instanceof ChangeEventsChangedAction action) {
            // Copies the same events as they are now.
            return action.inverse();
        }
        if (source instanceof SignalsSnapshotAction action) {
            // Counterpart: copy the signals as they are *now* (already mutated by source.restore()), so the
            // next undo restores forward changes symmetrically.
            return new SignalsSnapshotAction(action.layer, action.layer.getSignals().copy());
        }
        if (source instanceof ChangeEventsAddedAction action) {
            // Positions are read now, while the added events are still in the list.
            return new ChangeEventsRemovedAction(action.set,
                    positionsOf(action.set.getEvents().getEvents(), action.added), app::refreshChangeEventsAndHouseholdsTables);
        }
        if (source instanceof ChangeEventsRemovedAction action) {
            // Redo removes the re-inserted events again by identity.
            return new ChangeEventsAddedAction(action.set, new ArrayList<>(action.removedAt.values()));
        }
        if (source instanceof HouseholdsChangedAction action) {
            // Copies the same households as they are now.
            return action.inverse();
        }
        if (source instanceof HouseholdsAddedAction action) {
            // Positions are read now, while the added households are still listed.
            return new HouseholdsRemovedAction(action.layer,
                    positionsOf(action.layer.getHouseholds().inOrder(), action.added), app::refreshChangeEventsAndHouseholdsTables);
        }
        if (source instanceof HouseholdsRemovedAction action) {
            // Redo removes the re-inserted households again, if still registered.
            return new HouseholdsAddedAction(action.layer, new ArrayList<>(action.removedAt.values()));
        }
        if (source instanceof VehiclesSnapshotAction vsa) {
            TransitManager owner = vsa.target.get();
            // An unresolvable layer falls back to a full snapshot.
            if (owner == null) return new FullSnapshotAction();
            // Serializes the current vehicles for redo.
            byte[] currentData = writeToBytes(file -> owner.saveVehicles(file));
            return new VehiclesSnapshotAction(currentData, vsa.target.id());
        }
        if (source instanceof TransitLayerSnapshotAction tlsa) {
            TransitManager owner = tlsa.target.get();
            // An unresolvable layer falls back to a full snapshot.
            if (owner == null) return new FullSnapshotAction();
            // Null again when no schedule is loaded, mirroring the record method.
            byte[] currentSchedule = owner.isTransitScheduleLoaded()
                ? writeToBytes(file -> owner.saveTransitSchedule(file)) : null;
            byte[] currentVehicles = owner.getVehicles() != null
                ? writeToBytes(file -> owner.saveVehicles(file)) : null;
            // Same pin as the source.
            return new TransitLayerSnapshotAction(currentSchedule, currentVehicles, tlsa.target.id());
        }
        if (source instanceof GeneralVehiclesSnapshotAction gvs) {
            // Serializes the current state of the same vehicles layer.
            byte[] currentData = writeToBytes(file -> gvs.vm.saveVehicles(file));
            return new GeneralVehiclesSnapshotAction(gvs.vm, currentData);
        }
        // Captures everything again, which is the inverse of restoring everything.
        if (source instanceof FullSnapshotAction) return new FullSnapshotAction();
        // Last resort for action types without a dedicated branch: a heavy full snapshot, reported loudly.
        System.err.println("[Undo/Redo] WARN: no precise inverse for " + source.getClass().getSimpleName() + " — falling back to FullSnapshotAction (heavy). This action type is unhandled in createInverseAction.");
        // Also reached for any action class added later without a branch above.
        return new FullSnapshotAction();
    }

    private final class DrtAreaLayerRef {
        /**
         * Null when neither a polygon's owner nor a layer was known.
         */
        private final String layerId;

        DrtAreaLayerRef(DrtAreaManager.DrtPolygon polygon) {
            // The polygon's current owner; if none, get() falls back to the edit DRT area layer.
            DrtAreaManager layer = panel.getDrtAreaLayerFor(polygon);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        DrtAreaLayerRef(DrtAreaManager layer) {
            // A null layer gives a null id.
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        DrtAreaManager get() {
            // Resolved on every call.
            return drtAreaLayerFromId(this.layerId);
        }
    }

    private final class NetworkLayerRef {
        /**
         * May be null; networkFromId then logs a warning and uses the edit network.
         */
        private final String layerId;

        NetworkLayerRef(String layerId) {
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }
        /** The layer's network, resolved on each call. */
        Network get() {
            // Falls back to the edit network when the id is null or no longer found.
            return UndoRedoManager.this.networkFromId(layerId);
        }
    }

	// ---- Line Memento ----
	private class LineMemento implements Memento {
        /**
         * The live line whose attributes restore replaces.
         */
        PtLine line;
        /**
         * Copy of the line's attributes at record time.
         */
        Map<String, Object> attrs;

        LineMemento(PtLine l) {
            this.line = l;
            // Copied so later attribute edits do not reach it.
            attrs = new HashMap<>(l.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            // Keys copied first to avoid changing the set while iterating it.
            List<String> keys = new ArrayList<>(line.getAttributes().getAsMap().keySet());
            for (String k : keys) line.getAttributes().removeAttribute(k);
            // Afterwards the line holds exactly the captured attributes.
            for (Map.Entry<String, Object> e : attrs.entrySet())
                line.getAttributes().putAttribute(e.getKey(), e.getValue());
        }

		@Override public Memento createNewFromCurrent() { return new LineMemento(line); }
	}

    private class BatchEditAction implements UndoableAction {
        /**
         * Restored in list order; the order does not matter for mementos of different objects.
         */
        List<Memento> mementos;
        /**
         * Lightweight copies of the vehicles used by the touched routes; null when none are found.
         */
        List<Vehicle> associatedVehicles;
        /**
         * The transit layer the vehicles are put back into.
         */
        final TransitManager vehiclesOwner;

        BatchEditAction(List<Memento> mementos) {
            this.mementos = mementos;
            // Collect the vehicles of all touched routes so they can be put back on restore
            List<PtDeparture> allDeps = new ArrayList<>();
            List<PtRoute> touchedRoutes = new ArrayList<>();
            if (mementos != null) {
                for (Memento m : mementos) {
                    // Route mementos contribute their route's departures.
                    if (m instanceof RouteMemento) {
                        PtRoute r = ((RouteMemento) m).route;
                        if (r != null) {
                            allDeps.addAll(r.getPtDepartures().values());
                            touchedRoutes.add(r);
                        }
                    } else if (m instanceof LineMemento) {
                        PtLine l = ((LineMemento) m).line;
                        if (l != null) {
                            for (PtRoute r : l.getRoutes().values()) {
                                allDeps.addAll(r.getPtDepartures().values());
                                touchedRoutes.add(r);
                            }
                        }
                    }
                }
            }
            // The owner is the first route's layer that resolves; without any, the edit transit
            // layer.
            this.vehiclesOwner = transitOwnerOfRoutes(touchedRoutes);
            // Returns null when nothing is found, which makes restoreLightweightVehicles a no-op.
            this.associatedVehicles = extractVehiclesFromDepartures(allDeps, vehiclesOwner);
        }

        @Override
        public void restore() {
            for (Memento m : mementos) {
                // Each memento writes into its own live object.
                m.restore();
            }
            // Vehicles missing from the container are re-added; existing ones stay.
            restoreLightweightVehicles(associatedVehicles, vehiclesOwner);
        }
    }

    private class LinkMemento implements Memento {
        /**
         * The live link.
         */
        Link link;
        /**
         * Node objects, not ids, so the link is rewired to exactly these nodes.
         */
        Node from, to;
        /**
         * Length, free speed, flow capacity and lanes as plain values.
         */
        double len, fs, cap, lanes;
        /**
         * Copy of the allowed-mode set.
         */
        Set<String> modes;
        /**
         * Copy of the attributes.
         */
        Map<String, Object> attrs;

        LinkMemento(Link l) {
            this.link = l;
            this.from = l.getFromNode();
            this.to = l.getToNode();
            this.len = l.getLengthMeters();
            this.fs = l.getFreespeed();
            this.cap = l.getFlowCapacity();
            this.lanes = l.getNumberOfLanes();
            // A new set, so later mode edits do not reach it.
            this.modes = new HashSet<>(l.getAllowedModes());
            this.attrs = new HashMap<>(l.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            // Endpoints are set before the numeric values; each setter works on the same live
            // link.
            link.setFromNode(from);
            link.setToNode(to);
            link.setLengthMeters(len);
            link.setFreespeed(fs);
            link.setFlowCapacity(cap);
            link.setNumberOfLanes(lanes);
            // The memento's own set object is handed to the link.
            link.setAllowedModes(modes);
            // Keys copied first to avoid changing the set while iterating it.
            List<String> keys = new ArrayList<>(link.getAttributes().getAsMap().keySet());
            for (String k : keys) link.getAttributes().removeAttribute(k);
            // Afterwards the link holds exactly the captured attributes.
            for (Map.Entry<String, Object> e : attrs.entrySet())
                link.getAttributes().putAttribute(e.getKey(), e.getValue());
        }

        @Override
        public Memento createNewFromCurrent() {
            // Captures the link as it is now.
            return new LinkMemento(link);
        }
    }

    private class FacilityMemento implements Memento {
        Facility fac;
        /**
         * Coordinate object by reference.
         */
        MStudioCoord coord;
        /**
         * The link id the facility was attached to.
         */
        Id<Link> linkId;
        Map<String, Object> attrs;
        /**
         * Deep copies of the activity options.
         */
        List<FacilityActivityOption> options;

        FacilityMemento(Facility f) {
            this.fac = f;
            this.coord = f.getCoord();
            this.linkId = f.getLinkId();
            this.attrs = new HashMap<>(f.getAttributes().getAsMap());
            this.options = new ArrayList<>();
            // A null option list gives an empty saved list.
            if (f.getFacilityActivityOptions() != null) {
                for (FacilityActivityOption opt : f.getFacilityActivityOptions()) {
                    // Copies type, capacity and every open time into a new option.
                    FacilityActivityOption copy = new FacilityActivityOption(opt.getActivityType());
                    copy.setCapacity(opt.getCapacity());
                    // Options without open times get an empty list so the loop can run either way.
                    for (FacilityActivityOption.OpenTime ot : (opt.hasOpenTimes() ? opt.getOpenTimes() : List.<FacilityActivityOption.OpenTime>of())) {
                        copy.addOpenTime(ot.getDay(), ot.getStartTime(), ot.getEndTime());
                    }
                    options.add(copy);
                }
            }
        }

        @Override
        public void restore() {
            fac.setCoord(coord);
            fac.setLinkId(linkId);
            // Keys copied first to avoid changing the set while iterating it.
            List<String> keys = new ArrayList<>(fac.getAttributes().getAsMap().keySet());
            for (String k : keys) fac.getAttributes().removeAttribute(k);
            for (Map.Entry<String, Object> e : attrs.entrySet())
                fac.getAttributes().putAttribute(e.getKey(), e.getValue());

            // Options are replaced wholesale; options added since the capture are gone afterwards.
            fac.clearActivityOptions();
            for (FacilityActivityOption opt : options) {
                // The memento's own option copies are added to the facility.
                fac.addFacilityActivityOption(opt);
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            // Captures the facility as it is now.
            return new FacilityMemento(fac);
        }
    }

    private class StopMemento implements Memento {
        PtStopFacility stop;
        /**
         * Coordinate object by reference.
         */
        MStudioCoord coord;
        Id<Link> linkId;
        String name;
        /**
         * The stop's blocking flag.
         */
        boolean blocks;
        Map<String, Object> attrs;

        StopMemento(PtStopFacility s) {
            this.stop = s;
            this.coord = s.getCoord();
            this.linkId = s.getLinkId();
            this.name = s.getPtStopName();
            this.blocks = s.isBlocking();
            // Copied so later attribute edits do not reach it.
            this.attrs = new HashMap<>(s.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            // Position, link, name and blocking flag are written back before the attributes.
            stop.setCoord(coord);
            stop.setLinkId(linkId);
            stop.setPtStopName(name);
            stop.setIsBlocking(blocks);
            // Keys copied first to avoid changing the set while iterating it.
            List<String> keys = new ArrayList<>(stop.getAttributes().getAsMap().keySet());
            for (String k : keys) stop.getAttributes().removeAttribute(k);
            // Afterwards the stop holds exactly the captured attributes.
            for (Map.Entry<String, Object> e : attrs.entrySet())
                stop.getAttributes().putAttribute(e.getKey(), e.getValue());
        }

        @Override
        public Memento createNewFromCurrent() {
            // Captures the stop as it is now.
            return new StopMemento(stop);
        }
    }

    private List<PolygonEntry> toPolygonEntries(Collection<PolygonLayerManager.PolygonFeature> features) {
        List<PolygonEntry> entries = new ArrayList<>();
        // Without features or a polygon manager the result is empty, which the record methods
        // treat as "nothing to record".
        if (features == null || this.panel.getPolygonManager() == null) return entries;
        for (PolygonLayerManager.PolygonFeature feature : features) {
            PolygonLayerManager.PolygonLayer layer = this.panel.getPolygonManager().getLayerOf(feature);
            // Features not found in any layer are skipped.
            if (layer == null) continue;
            // indexOf gives the current slot; it must be read before the feature is removed.
            entries.add(new PolygonEntry(layer, feature, layer.features.indexOf(feature)));
        }
        return entries;
    }

    private class DrtAreasCreatedAction implements UndoableAction {
        /**
         * A copy of the list given at record time.
         */
        final List<DrtAreaManager.DrtPolygon> drtAreas;
        /**
         * Shared with the paired restored action.
         */
        final DrtAreaLayerRef layerRef;

        DrtAreasCreatedAction(List<DrtAreaManager.DrtPolygon> areas, DrtAreaLayerRef layerRef) {
            this.drtAreas = new ArrayList<>(areas);
            this.layerRef = layerRef;
        }

        @Override
        public void restore() {
            DrtAreaManager owner = layerRef.get();
            // removeAll drops every listed polygon from the layer in one call.
            if (owner != null) owner.getPolygons().removeAll(drtAreas);
        }
    }

    private class DrtAreasRestoredAction implements UndoableAction {
        /**
         * Same polygons as the paired created action.
         */
        final List<DrtAreaManager.DrtPolygon> drtAreas;
        final DrtAreaLayerRef layerRef;

        DrtAreasRestoredAction(List<DrtAreaManager.DrtPolygon> areas, DrtAreaLayerRef layerRef) {
            this.drtAreas = new ArrayList<>(areas);
            this.layerRef = layerRef;
        }

        @Override
        public void restore() {
            DrtAreaManager owner = layerRef.get();
            // No owner: nothing to add to.
            if (owner == null) return;
            for (DrtAreaManager.DrtPolygon area : drtAreas) {
                // holds() keeps a polygon from being added twice.
                if (!owner.holds(area)) owner.getPolygons().add(area);
            }
        }
    }

    private class DrtAreaLayerAddedAction implements UndoableAction {
        /**
         * The removed layer object, re-added by the inverse.
         */
        final DrtAreaManager layer;
        /**
         * Index at record time; used by the paired removed action.
         */
        final int index;
        /**
         * The edit layer id at record time.
         */
        final String previousEditLayerId;

        DrtAreaLayerAddedAction(DrtAreaManager layer, int index, String previousEditLayerId) {
            this.layer = layer;
            this.index = index;
            this.previousEditLayerId = previousEditLayerId;
        }

        @Override
        public void restore() {
            // Removes the added layer from the panel.
            panel.removeDrtAreaLayer(layer);
            // The previous edit layer is reactivated only if it still exists.
            DrtAreaManager previous = previousEditLayerId != null
                    ? panel.getDrtAreaLayerById(previousEditLayerId) : null;
            if (previous != null) panel.setEditDrtAreaLayer(previous);
        }
    }

    private class PolygonLayerRemovedAction implements UndoableAction {
        /**
         * The layer object to re-insert.
         */
        final PolygonLayerManager.PolygonLayer layer;
        /**
         * Index at record time.
         */
        final int index;

        PolygonLayerRemovedAction(PolygonLayerManager.PolygonLayer layer, int index) {
            this.layer = layer;
            this.index = index;
        }

        @Override
        public void restore() {
            // No manager: nothing to insert into.
            if (panel.getPolygonManager() == null) return;
            // Inserts at the recorded slot.
            panel.getPolygonManager().insertLayer(layer, index);
            // Lets the panel bring its per-layer keys in line with the manager's list.
            panel.syncPolygonLayerKeys();
        }
    }

    private class DrtAreaLayerRemovedAction implements UndoableAction {
        /**
         * The removed layer object.
         */
        final DrtAreaManager layer;
        /**
         * Position to re-insert at.
         */
        final int index;
        /**
         * Passed on to the inverse; restore does not read it.
         */
        final String editLayerIdAfterwards;

        DrtAreaLayerRemovedAction(DrtAreaManager layer, int index, String editLayerIdAfterwards) {
            this.layer = layer;
            this.index = index;
            this.editLayerIdAfterwards = editLayerIdAfterwards;
        }

        @Override
        public void restore() {
            // Inserts at the recorded index.
            panel.insertDrtAreaLayer(layer, index);
            // The restored layer becomes the edit layer.
            panel.setEditDrtAreaLayer(layer);
        }
    }

    private class AnnotationMoveAction implements UndoableAction {
        /**
         * Found again by id, so the step survives the annotation object being replaced.
         */
        final UUID annotationId;
        /**
         * Set only for comments.
         */
        final MStudioCoord savedCommentCoord;
        /**
         * Set only for drawings.
         */
        final List<MStudioCoord> savedDrawingPoints;

        AnnotationMoveAction(AnnotationManager.Annotation annotation) {
            this.annotationId = annotation.id;
            // A comment saves a copy of its position.
            if (annotation instanceof AnnotationManager.Comment c) {
                this.savedCommentCoord = new MStudioCoord(c.position.getX(), c.position.getY());
                this.savedDrawingPoints = null;
            } else if (annotation instanceof AnnotationManager.Drawing d) {
                // A drawing saves copies of all its points.
                this.savedDrawingPoints = d.points.stream()
                        .map(p -> new MStudioCoord(p.getX(), p.getY()))
                        .collect(Collectors.toList());
                this.savedCommentCoord = null;
            } else {
                // Other annotation kinds save nothing and restore nothing.
                this.savedCommentCoord = null;
                this.savedDrawingPoints = null;
            }
        }

        @Override
        public void restore() {
            // An annotation no longer present is skipped.
            AnnotationManager.Annotation annotation = panel.getAnnotationManager().findAnnotationById(annotationId);
            if (annotation == null) return;
            // The saved data is used only when the live annotation is the same kind as at record
            // time.
            if (annotation instanceof AnnotationManager.Comment && savedCommentCoord != null) {
                ((AnnotationManager.Comment) annotation).position = savedCommentCoord;
            } else if (annotation instanceof AnnotationManager.Drawing && savedDrawingPoints != null) {
                ((AnnotationManager.Drawing) annotation).points = new ArrayList<>(savedDrawingPoints);
            }
        }
    }


    private final class PopulationTarget implements Serializable {
        /**
         * Version number for Java serialization.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Null falls back to the edit population layer on each get().
         */
        private final String layerId;
        PopulationTarget() {
            // The edit population layer at construction.
            PopulationManager layer = UndoRedoManager.this.panel.getEditPopulationLayer();
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        PopulationTarget(String layerId) {
            // Stored as given; may be null.
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }
        PopulationManager get() {
            // Resolved on each call.
            return UndoRedoManager.this.populationLayerFromId(layerId);
        }
    }

    private class ActivityMemento implements Memento {

        /**
         * The live activity.
         */
        PlanActivity act;
        String type;
        MStudioCoord coord;
        Id<Facility> facId;
        /**
         * NaN stands for an undefined end time.
         */
        double endTime;
        Map<String, Object> attrs;

        ActivityMemento(PlanActivity a) {
            this.act = a;
            this.type = a.getType();
            this.coord = a.getCoord();
            this.facId = a.getFacilityId();
            // Example: an activity without end time stores NaN here.
            this.endTime = a.getActivityEndTime().isDefined() ? a.getActivityEndTime().inSeconds() : Double.NaN;
            // Copy of the attributes.
            this.attrs = new HashMap<>(a.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            // Type, coordinate and facility are written back first.
            act.setActivityType(type);
            act.setCoord(coord);
            act.setFacilityId(facId);
            // NaN is turned into NEGATIVE_INFINITY when written back, so an activity without end
            // time gets that value.
            act.setActivityEndTime(Double.isNaN(endTime) ? Double.NEGATIVE_INFINITY : endTime);

            // Keys copied first to avoid changing the set while iterating it.
            List<String> currentKeys = new ArrayList<>(act.getAttributes().getAsMap().keySet());
            for (String key : currentKeys) {
                act.getAttributes().removeAttribute(key);
            }
            // Afterwards the activity holds exactly the captured attributes.
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                act.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            // Captures the activity as it is now.
            return new ActivityMemento(act);
        }
    }

    private class LegMemento implements Memento {

        /**
         * The live leg.
         */
        PlanLeg leg;
        String mode;
        /**
         * NaN stands for an undefined departure time.
         */
        double depTime;
        /**
         * NaN stands for an undefined travel time.
         */
        double travTime;
        Map<String, Object> attrs;

        LegMemento(PlanLeg l) {
            this.leg = l;
            this.mode = l.getTransportMode();
            // Undefined times are stored as NaN.
            this.depTime = l.getDepartureTime().isDefined() ? l.getDepartureTime().inSeconds() : Double.NaN;
            this.travTime = l.getTravelTime().isDefined() ? l.getTravelTime().inSeconds() : Double.NaN;
            this.attrs = new HashMap<>(l.getAttributes().getAsMap());
        }

        @Override
        public void restore() {
            leg.setTransportMode(mode);
            // NaN is written back as NEGATIVE_INFINITY.
            leg.setDepartureTime(Double.isNaN(depTime) ? Double.NEGATIVE_INFINITY : depTime);
            leg.setTravelTime(Double.isNaN(travTime) ? Double.NEGATIVE_INFINITY : travTime);

            // Keys copied first to avoid changing the set while iterating it.
            List<String> currentKeys = new ArrayList<>(leg.getAttributes().getAsMap().keySet());
            for (String key : currentKeys) {
                leg.getAttributes().removeAttribute(key);
            }
            // Afterwards the leg holds exactly the captured attributes.
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                leg.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            // Captures the leg as it is now.
            return new LegMemento(leg);
        }
    }

    private class RouteMemento implements Memento {

        /**
         * The route object as it was at record time; its id is used to find the current version.
         */
        PtRoute route;
        /**
         * The parent line's id, resolved at construction.
         */
        Id<PtLine> lineId;
        /**
         * The saved copy that restore puts into the line.
         */
        PtRoute clonedRoute;
        /**
         * The owning layer object; used directly, without an id lookup.
         */
        TransitManager tm;

        RouteMemento(PtRoute r, TransitManager tm) {
            this.route = r;
            this.tm = tm;
            // Finds the route's parent line in the given layer at record time.
            this.lineId = tm.findParentLine(r.getId()).getId();

            NetworkRoute origNetRoute = r.getNetworkRoute();
            NetworkRoute clonedNetRoute = null;
            if (origNetRoute != null) {
                // A new network route with the same start, end and middle link ids.
                clonedNetRoute = new NetworkRoute(origNetRoute.getStartLinkId(), origNetRoute.getEndLinkId());
                clonedNetRoute.setMiddleLinkIds(new ArrayList<>(origNetRoute.getLinkIds()));
            }
            // A new list holding the same stop objects.
            List<PtRouteStop> clonedStops = new ArrayList<>(r.getPtRouteStops());

            // Route id and transport mode stay the same, so the copy replaces the live route under
            // the same id.
            this.clonedRoute = new PtRoute(r.getId(), clonedNetRoute, clonedStops, r.getTransportMode());
            this.clonedRoute.setDescription(r.getDescription());
            // Attribute values are copied by reference into the new route.
            for (Map.Entry<String, Object> entry : r.getAttributes().getAsMap().entrySet()) {
                this.clonedRoute.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }

            for (PtDeparture dep : r.getPtDepartures().values()) {
                // The departure objects are shared with the live route, not copied.
                this.clonedRoute.addPtDeparture(dep);
            }
        }

        @Override
        public void restore() {
            // A line removed since the record makes restore a no-op.
            PtLine line = tm.getTransitSchedule().getPtLines().get(lineId);
            if (line != null) {
                PtRoute currentVersion = line.getRoutes().get(route.getId());
                if (currentVersion != null) {
                    // The current version is removed first so the copy can take its place under
                    // the same id.
                    line.removePtRoute(currentVersion);
                }
                // The saved copy itself becomes the live route.
                line.addPtRoute(clonedRoute);
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            // Looks up the current route in the line, which after a restore is the inserted copy.
            PtLine line = tm.getTransitSchedule().getPtLines().get(lineId);
            PtRoute currentRoute = (line != null) ? line.getRoutes().get(route.getId()) : null;

            // Falls back to the stored route object if none is found.
            return new RouteMemento((currentRoute != null) ? currentRoute : route, tm);
        }
    }

    private class CountMemento implements Memento {

        /**
         * The live station.
         */
        CountStation count;
        String name;
        /**
         * The station's own string id.
         */
        String id;
        String refType;
        String desc;
        /**
         * Coordinates as boxed values; null is kept as null.
         */
        Double x;
        Double y;
        Id<Link> linkId;
        /**
         * Deep copies of the measurements keyed like the station's map.
         */
        Map<String, CountMeasurement> ms;

        CountMemento(CountStation c) {
            this.count = c;
            this.name = c.getStationName();
            this.linkId = c.getLinkId();
            this.id = c.getId();
            this.refType = c.getRefType();
            this.desc = c.getDescription();
            this.x = c.getX();
            this.y = c.getY();
            this.ms = new HashMap<>();
            for (Map.Entry<String, CountMeasurement> entry : c.getMeasurements().entrySet()) {
                CountMeasurement orig = entry.getValue();
                // A new measurement with the same mode, interval, type and values.
                CountMeasurement clone = new CountMeasurement(orig.getNetworkMode(), orig.getInterval());
                clone.setType(orig.getType());
                clone.getValues().putAll(orig.getValues());
                ms.put(entry.getKey(), clone);
            }
        }

        @Override
        public void restore() {
            // All fields are written back into the same station object.
            count.setStationName(name);
            count.setLinkId(linkId);
            count.setId(id);
            count.setRefType(refType);
            count.setDescription(desc);
            count.setX(x);
            count.setY(y);
            // The station's map is cleared and refilled with the memento's copies.
            count.getMeasurements().clear();
            count.getMeasurements().putAll(ms);
        }

        @Override
        public Memento createNewFromCurrent() {
            // Captures the station as it is now.
            return new CountMemento(count);
        }
    }

    private Plan clonePlan(Plan original) {
        // The clone points to the same person.
        Plan clone = new Plan(original.getPerson());

        // A null score is not written, leaving the clone's default.
        if (original.getScore() != null) {
            clone.setScore(original.getScore());
        }
        clone.setType(original.getType());

        // Activities and legs are copied through the population utilities; any other element kind
        // is skipped.
        for (PlanElement pe : original.getPlanElements()) {
            if (pe instanceof PlanActivity) {
                clone.addPlanActivity(MStudioPopulationUtils.createPLanActivity((PlanActivity) pe));
            } else if (pe instanceof PlanLeg) {
                clone.addPlanLeg(MStudioPopulationUtils.createPlanLeg((PlanLeg) pe));
            }
        }
        return clone;
    }

    private class PersonMemento implements Memento {

        /**
         * The live person.
         */
        Person person;
        Map<String, Object> attrs;
        /**
         * Clones of every plan, made at record time.
         */
        List<Plan> plans;
        /**
         * The clone that corresponds to the selected plan, or null.
         */
        Plan selectedPlan;

        PersonMemento(Person p) {
            this.person = p;
            this.attrs = new HashMap<>(p.getAttributes().getAsMap());
            this.plans = new ArrayList<>();
            // Each plan is cloned, so later edits to the live plans do not reach the memento.
            for (Plan origPlan : p.getPlans()) {
                this.plans.add(clonePlan(origPlan));
            }
            // Example: plans [p0, p1] with p1 selected give selIdx 1 and the clone at index 1.
            int selIdx = p.getPlans().indexOf(p.getSelectedPlan());
            this.selectedPlan = (selIdx >= 0) ? this.plans.get(selIdx) : null;
        }

        @Override
        public void restore() {
            // Keys copied first to avoid changing the set while iterating it.
            List<String> currentKeys = new ArrayList<>(person.getAttributes().getAsMap().keySet());
            for (String key : currentKeys) {
                person.getAttributes().removeAttribute(key);
            }
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                person.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }

            // The plan list is copied before removing, because removal changes the live list.
            List<Plan> currentPlans = new ArrayList<>(person.getPlans());
            for (Plan p : currentPlans) {
                person.removePlanFromPerson(p);
            }

            for (Plan origPlan : plans) {
                // Each restore clones the saved plans again, so the memento's plans stay
                // untouched.
                Plan clone = clonePlan(origPlan);
                person.addPlanToPerson(clone);
                // Identity comparison against the saved selected clone.
                if (origPlan == selectedPlan) {
                    person.setSelectedPlan(clone);
                }
            }
        }

        @Override
        public Memento createNewFromCurrent() {
            // Captures the person as it is now.
            return new PersonMemento(person);
        }
    }

    private class CutOperationAction implements UndoableAction {

        /**
         * The links that were rewired by the cut.
         */
        List<Link> links;
        /**
         * Nodes created by the cut; undo removes them, redo adds them.
         */
        List<Node> clonedNodes;
        /**
         * Endpoints before the cut, used on undo.
         */
        Map<Link, Node> undoFrom;
        Map<Link, Node> undoTo;
        /**
         * Endpoints after the cut, used on redo.
         */
        Map<Link, Node> redoFrom;
        Map<Link, Node> redoTo;
        /**
         * True for undo, false for redo; the inverse flips it.
         */
        boolean isUndoDirection;
        final NetworkLayerRef target;

        CutOperationAction(List<Link> links, List<Node> clonedNodes,
                Map<Link, Node> undoFrom, Map<Link, Node> undoTo,
                Map<Link, Node> redoFrom, Map<Link, Node> redoTo) {
            // The first constructor copies all lists and maps.
            this.links = new ArrayList<>(links);
            this.clonedNodes = new ArrayList<>(clonedNodes);
            this.undoFrom = new HashMap<>(undoFrom);
            this.undoTo = new HashMap<>(undoTo);
            this.redoFrom = new HashMap<>(redoFrom);
            this.redoTo = new HashMap<>(redoTo);
            // A freshly recorded cut always starts in the undo direction.
            this.isUndoDirection = true;
            // The network is found from the first link that has a layer.
            this.target = new NetworkLayerRef(networkLayerIdOfLinks(this.links));
        }

        CutOperationAction(List<Link> links, List<Node> clonedNodes,
                Map<Link, Node> undoFrom, Map<Link, Node> undoTo,
                Map<Link, Node> redoFrom, Map<Link, Node> redoTo,
                boolean isUndoDirection, String networkLayerId) {
            // The second constructor shares the collections, which the inverse reuses.
            this.links = links;
            this.clonedNodes = clonedNodes;
            this.undoFrom = undoFrom;
            this.undoTo = undoTo;
            this.redoFrom = redoFrom;
            this.redoTo = redoTo;
            this.isUndoDirection = isUndoDirection;
            this.target = new NetworkLayerRef(networkLayerId);
        }

        @Override
        public void restore() {
            Network network = target.get();
            // No network: nothing to rewire.
            if (network == null) {
                return;
            }

            if (isUndoDirection) {
                // Each link is taken out, rewired to its pre-cut nodes and put back, so the
                // network indexes it with the new endpoints.
                for (Link link : links) {
                    network.removeLink(link.getId());
                    link.setFromNode(undoFrom.get(link));
                    link.setToNode(undoTo.get(link));
                    network.addLink(link);
                }
                // Cloned nodes are removed only after no link refers to them.
                for (Node node : clonedNodes) {
                    network.removeNode(node.getId());
                }
            } else {
                // Cloned nodes are added first, so links can be rewired to them.
                for (Node node : clonedNodes) {
                    network.addNode(node);
                }
                // Links are re-added with their post-cut endpoints.
                for (Link link : links) {
                    network.removeLink(link.getId());
                    link.setFromNode(redoFrom.get(link));
                    link.setToNode(redoTo.get(link));
                    network.addLink(link);
                }
            }
        }
    }

    private class AnnotationCreatedAction implements UndoableAction {

        /**
         * The annotation object itself.
         */
        final AnnotationManager.Annotation annotation;

        AnnotationCreatedAction(AnnotationManager.Annotation anno) {
            this.annotation = anno;
        }

        @Override
        public void restore() {
            // A null annotation makes restore a no-op.
            if (annotation != null) {
                panel.getAnnotationManager().removeAnnotation(annotation);
            }
        }
    }

    private class AnnotationRestoredAction implements UndoableAction {

        /**
         * The same object that the created action removed.
         */
        final AnnotationManager.Annotation annotation;

        AnnotationRestoredAction(AnnotationManager.Annotation anno) {
            this.annotation = anno;
        }

        @Override
        public void restore() {
            // Re-adds this very object.
            if (annotation != null) {
                panel.getAnnotationManager().addAnnotation(annotation);
            }
        }
    }

    private class TransitRouteEditAction implements UndoableAction {

        /**
         * Id of the edited route.
         */
        Id<PtRoute> routeId;
        Id<PtLine> lineId;
        /**
         * A copy of the route before the edit.
         */
        PtRoute oldRoute;
        /**
         * Lightweight copies of the route's vehicles, or null.
         */
        final List<Vehicle> associatedVehicles;
        /**
         * Pinned by the given layer's id.
         */
        final TransitTarget target;

        TransitRouteEditAction(PtRoute r, TransitManager tm) {
            this.routeId = r.getId();
            // The parent line is found in the given layer at construction.
            this.lineId = tm.findParentLine(routeId).getId();
            this.target = new TransitTarget(tm.getLayerId());

            NetworkRoute origNetRoute = r.getNetworkRoute();
            NetworkRoute clonedNetRoute = null;
            if (origNetRoute != null) {
                // A new network route with the same link ids.
                clonedNetRoute = new NetworkRoute(origNetRoute.getStartLinkId(), origNetRoute.getEndLinkId());
                clonedNetRoute.setMiddleLinkIds(new ArrayList<>(origNetRoute.getLinkIds()));
            }
            // A new list holding the same stop objects.
            List<PtRouteStop> clonedStops = new ArrayList<>(r.getPtRouteStops());

            // The copy keeps the route id and transport mode.
            this.oldRoute = new PtRoute(r.getId(), clonedNetRoute, clonedStops, r.getTransportMode());
            this.oldRoute.setDescription(r.getDescription());
            for (Map.Entry<String, Object> entry : r.getAttributes().getAsMap().entrySet()) {
                this.oldRoute.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            for (PtDeparture dep : r.getPtDepartures().values()) {
                // Departure objects are shared with the live route.
                this.oldRoute.addPtDeparture(dep);
            }

            // Records the vehicles the route's departures use.
            this.associatedVehicles = extractVehiclesFromDepartures(r.getPtDepartures().values(), tm);
        }

        @Override
        public void restore() {
            TransitManager tm = target.get();
            // Nothing to restore without a layer.
            if (tm == null) return;
            PtLine line = tm.getTransitSchedule().getPtLines().get(lineId);
            // Nothing to restore without the parent line.
            if (line == null) return;
            PtRoute currentVersion = line.getRoutes().get(routeId);
            // The edited version is removed first so the copy can take its place.
            if (currentVersion != null) {
                line.removePtRoute(currentVersion);
            }
            // The saved copy itself becomes the live route.
            line.addPtRoute(oldRoute);
            // Vehicles missing from the container are re-added.
            restoreLightweightVehicles(associatedVehicles, tm);
        }
    }

    private class TransitRouteCreatedAction implements UndoableAction {

        final Id<PtLine> lineId;
        final Id<PtRoute> routeId;
        /**
         * Vehicles used by the new route, captured at construction.
         */
        final List<Vehicle> associatedVehicles;
        /**
         * Their vehicle types, captured at construction.
         */
        final List<VehicleType> associatedVehicleTypes;
        final TransitTarget target;

        TransitRouteCreatedAction(Id<PtLine> lineId, Id<PtRoute> routeId) {
            // Pins the edit transit layer as of now.
            this(lineId, routeId, new TransitTarget().id());
        }

        TransitRouteCreatedAction(Id<PtLine> lineId, Id<PtRoute> routeId, String transitLayerId) {
            this.lineId = lineId;
            this.routeId = routeId;
            this.target = new TransitTarget(transitLayerId);
            // Looks up the route now, so the route must already exist when this is built.
            TransitManager tm = target.get();
            PtLine line = (tm != null) ? tm.getTransitSchedule().getPtLines().get(lineId) : null;
            PtRoute route = (line != null) ? line.getRoutes().get(routeId) : null;
            // Null when the route is not found.
            this.associatedVehicles = (route != null)
                                ? extractVehiclesFromDepartures(route.getPtDepartures().values(), target.get())
                                : null;
            // Distinct types of those vehicles, or null.
            this.associatedVehicleTypes = extractTypesForVehicles(associatedVehicles, target.get());
        }

        /**
         * Used by createInverseAction to carry vehicles and types over from the deleted action.
         */
        TransitRouteCreatedAction(Id<PtLine> lineId, Id<PtRoute> routeId,
                List<Vehicle> associatedVehicles,
                List<VehicleType> associatedVehicleTypes,
                String transitLayerId) {
            this.lineId = lineId;
            this.routeId = routeId;
            this.target = new TransitTarget(transitLayerId);
            this.associatedVehicles = associatedVehicles;
            this.associatedVehicleTypes = associatedVehicleTypes;
        }

        @Override
        public void restore() {
            TransitManager tm = target.get();
            if (tm != null) {
                // Removes the route by id from the resolved layer.
                tm.removeTransitRoute(routeId);
            }
            // Both helpers return right away when the layer or list is null.
            removeLightweightVehicles(associatedVehicles, tm);
            // Types still used by some vehicle are kept.
            removeLightweightVehicleTypes(associatedVehicleTypes, tm);
        }
    }

    private class TransitRouteDeletedAction implements UndoableAction {

        final Id<PtLine> lineId;
        /**
         * The route object that redo re-adds; may be null.
         */
        final PtRoute route;
        final List<Vehicle> associatedVehicles;
        final List<VehicleType> associatedVehicleTypes;
        final TransitTarget target;

        TransitRouteDeletedAction(Id<PtLine> lineId, PtRoute route, String transitLayerId) {
            this.lineId = lineId;
            this.route = route;
            this.target = new TransitTarget(transitLayerId);
            // Vehicles used by the saved route, resolved against the pinned layer.
            this.associatedVehicles = (route != null)
                            ? extractVehiclesFromDepartures(route.getPtDepartures().values(), target.get())
                            : null;
            this.associatedVehicleTypes = extractTypesForVehicles(associatedVehicles, target.get());
        }

        @Override
        public void restore() {
            // A null route makes restore a no-op.
            if (route == null) return;
            TransitManager tm = target.get();
            if (tm == null) {
                return;
            }
            PtLine line = tm.getTransitSchedule().getPtLines().get(lineId);
            if (line == null) {
                // A line removed in the meantime is re-created empty so the route has a parent.
                line = new PtLine(lineId);
                tm.getTransitSchedule().addPtLine(line);
            }
            line.addPtRoute(route);
            // The route-to-line lookup is rebuilt after adding.
            tm.rebuildRouteToLineMap();
            // Types are restored before vehicles, so re-added vehicles find their types
            // registered.
            restoreLightweightVehicleTypes(associatedVehicleTypes, tm);
            restoreLightweightVehicles(associatedVehicles, tm);
        }
    }

    private class PersonsBatchCreatedAction implements UndoableAction {

        /**
         * A copy of the created ids.
         */
        final List<Id<Person>> personIds;
        final PopulationTarget target;

        PersonsBatchCreatedAction(Collection<Id<Person>> ids) {
            // Pins the edit population layer as of now.
            this(ids, new PopulationTarget().id());
        }

        PersonsBatchCreatedAction(Collection<Id<Person>> ids, String populationLayerId) {
            this.personIds = new ArrayList<>(ids);
            this.target = new PopulationTarget(populationLayerId);
        }

        @Override
        public void restore() {
            PopulationManager pm = target.get();
            if (pm != null) {
                // Removes all ids in one call.
                pm.removePersons(new HashSet<>(personIds));
            }
        }
    }

    /** Reference to a {@link CountsManager} layer by its layer id. Resolves lazily via
     *  the {@link QuavaRioPanel}. */
    private final class CountsLayerRef {
        /**
         * Null when the station had no layer; get() then falls back to the edit counts layer.
         */
        private final String layerId;

        CountsLayerRef(CountStation station) {
            // The station's current owner layer.
            CountsManager layer = panel.getCountsLayerFor(station);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        CountsLayerRef(String layerId) {
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }

        CountsManager get() {
            // Resolved on each call.
            return countsLayerFromId(layerId);
        }
    }

    private DrtAreaManager drtAreaLayerFromId(String layerId) {
        // A null id skips the lookup.
        DrtAreaManager dm = layerId != null ? panel.getDrtAreaLayerById(layerId) : null;
        // Falls back to the edit DRT area layer when the id is null or no longer found.
        return dm != null ? dm : panel.getEditDrtAreaLayer();
    }

    // ===== DRT AREA LAYER PINNING =====

    /** Records the id of the DRT area layer each polygon belongs to; polygons without a
     *  layer are left out. */
    private Map<DrtAreaManager.DrtPolygon, String> captureDrtAreaLayerIds(Collection<DrtAreaManager.DrtPolygon> polygons) {
        // Polygons without an owner are left out; lookups fall back to the edit layer later.
        Map<DrtAreaManager.DrtPolygon, String> owners = new HashMap<>();
        if (polygons == null) return owners;
        for (DrtAreaManager.DrtPolygon polygon : polygons) {
            // The polygon's current owner.
            DrtAreaManager layer = panel.getDrtAreaLayerFor(polygon);
            if (layer != null) owners.put(polygon, layer.getLayerId());
        }
        return owners;
    }

    // ===== DRT STOPS LAYER PINNING =====

    /** Resolves the DRT-stops layer a pinned stop belongs to, falling back to the one currently in
     *  edit mode when the pin is missing or stale. */
    private DrtStopsManager drtStopsLayerFromId(String layerId) {
        // A null id skips the lookup.
        DrtStopsManager layer = layerId != null ? panel.getDrtStopsLayerById(layerId) : null;
        // Falls back to the edit DRT stops layer.
        return layer != null ? layer : panel.getEditDrtStopsLayer();
    }

    /** Records the id of the DRT-stops layer each stop belongs to; stops without a layer
     *  are left out. */
    private Map<PtStopFacility, String> captureDrtStopsLayerIds(Collection<PtStopFacility> stops) {
        // Stops without a DRT stops layer are left out.
        Map<PtStopFacility, String> owners = new HashMap<>();
        if (stops == null) return owners;
        for (PtStopFacility stop : stops) {
            // The stop's current DRT stops layer.
            DrtStopsManager layer = panel.getDrtStopsLayerFor(stop);
            if (layer != null) owners.put(stop, layer.getLayerId());
        }
        return owners;
    }

    /** Refers to a DRT-stops layer by id and resolves it on each use. */
    private final class DrtStopsLayerRef {
        /**
         * Null when the stop had no layer.
         */
        private final String layerId;
        DrtStopsLayerRef(PtStopFacility stop) {
            // The stop's current owner.
            DrtStopsManager layer = UndoRedoManager.this.panel.getDrtStopsLayerFor(stop);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }
        DrtStopsLayerRef(String layerId) { this.layerId = layerId; }
        String id() { return layerId; }
        DrtStopsManager get() { return UndoRedoManager.this.drtStopsLayerFromId(layerId); }
    }

    // ===== COUNTS AND FACILITIES LAYER PINNING =====

    /** Records the id of the counts layer each station belongs to; stations without a layer
     *  are left out. */
    private Map<CountStation, String> captureCountsLayerIds(Collection<CountStation> stations) {
        // Stations without a layer are left out.
        Map<CountStation, String> owners = new HashMap<>();
        if (stations == null) return owners;
        for (CountStation station : stations) {
            // The station's current owner.
            CountsManager layer = panel.getCountsLayerFor(station);
            if (layer != null) owners.put(station, layer.getLayerId());
        }
        return owners;
    }

    /** Records the id of the facilities layer each facility belongs to; facilities without a
     *  layer are left out. */
    private Map<Facility, String> captureFacilitiesLayerIds(Collection<Facility> facilities) {
        // Facilities without a layer are left out.
        Map<Facility, String> owners = new HashMap<>();
        if (facilities == null) return owners;
        for (Facility facility : facilities) {
            // The facility's current owner.
            FacilitiesManager layer = panel.getFacilitiesLayerFor(facility);
            if (layer != null) owners.put(facility, layer.getLayerId());
        }
        return owners;
    }

    // ===== NETWORK LAYER PINNING =====

    /** Records the id of the network layer each node belongs to; nodes without a layer are
     *  left out. */
    private Map<Node, String> captureNetworkLayerIdsForNodes(Collection<Node> nodes) {
        // Nodes without a layer are left out.
        Map<Node, String> owners = new HashMap<>();
        if (nodes == null) return owners;
        for (Node node : nodes) {
            // The node's current owner, so this must run while the node is still in its network.
            NetworkLayer layer = panel.getNetworkLayerForNode(node);
            if (layer != null) owners.put(node, layer.getLayerId());
        }
        return owners;
    }

    /** Links twin of {@link #captureNetworkLayerIdsForNodes}. */
    private Map<Link, String> captureNetworkLayerIdsForLinks(Collection<Link> links) {
        // Links without a layer are left out.
        Map<Link, String> owners = new HashMap<>();
        if (links == null) return owners;
        for (Link link : links) {
            // The link's current owner.
            NetworkLayer layer = panel.getNetworkLayerForLink(link);
            if (layer != null) owners.put(link, layer.getLayerId());
        }
        return owners;
    }

    /** Resolves the network of a pinned layer, falling back to the network in edit mode when
     *  the pin is missing or stale. */
    private Network networkFromId(String layerId) {
        // A null id usually means the elements were already removed when the step was recorded.
        if (layerId == null) {
            log.warn("Undo step without a network layer pin \u2014 falling back to the network in edit mode. The caller recorded the deletion after removing the elements.");
        }
        // A pinned id that is no longer found also falls back.
        NetworkLayer layer = layerId != null ? panel.getNetworkLayerById(layerId) : null;
        // The fallback is the panel's edit network.
        return layer != null ? layer.getNetwork() : panel.getNetwork();
    }

    /** Id of the network layer currently in edit mode, or null when there is none. */
    private String editNetworkLayerId() {
        // Null when no network layer is in edit mode.
        NetworkLayer layer = panel.getEditNetworkLayer();
        return layer != null ? layer.getLayerId() : null;
    }

    /** Returns the transit layer that owns the first of the given routes that has one, or
     *  {@code panel.getEditTransitLayer()} when no route has an owner. */
    private TransitManager transitOwnerOfRoutes(Collection<PtRoute> routes) {
        // A null or empty collection falls straight through to the fallback.
        if (routes != null) {
            for (PtRoute route : routes) {
                TransitManager manager = UndoRedoManager.this.panel.getTransitLayerForRoute(route);
                // The first route with an owner decides.
                if (manager != null) return manager;
            }
        }
        // Fallback: the edit transit layer.
        return UndoRedoManager.this.panel.getEditTransitLayer();
    }

    /** Lines twin of {@link #transitOwnerOfRoutes}. */
    private TransitManager transitOwnerOfLines(Collection<PtLine> lines) {
        // A null or empty collection falls straight through to the fallback.
        if (lines != null) {
            for (PtLine line : lines) {
                TransitManager manager = UndoRedoManager.this.panel.getTransitLayerForLine(line);
                // The first line with an owner decides.
                if (manager != null) return manager;
            }
        }
        // Fallback: the edit transit layer.
        return UndoRedoManager.this.panel.getEditTransitLayer();
    }

    /** Resolves the transit layer a pinned id belongs to, falling back to the one currently in edit
     *  mode when the pin is missing or stale. */
    private TransitManager transitLayerFromId(String layerId) {
        // A null id skips the lookup.
        TransitManager layer = layerId != null ? panel.getTransitLayerById(layerId) : null;
        // Falls back to the edit transit layer.
        return layer != null ? layer : panel.getEditTransitLayer();
    }

    /** Per-stop owning transit layer ids; stops without a layer are left out. */
    private Map<PtStopFacility, String> captureTransitLayerIdsForStops(Collection<PtStopFacility> stops) {
        // Stops without an owner are left out.
        Map<PtStopFacility, String> map = new HashMap<>();
        if (stops == null) return map;
        for (PtStopFacility stop : stops) {
            // The stop's current owner layer.
            TransitManager layer = UndoRedoManager.this.panel.getTransitLayerForStop(stop);
            if (layer != null) {
                map.put(stop, layer.getLayerId());
            }
        }
        return map;
    }

    /** Per-line owning transit layer ids: the first layer whose schedule holds this very line
     *  instance under its id. */
    private Map<PtLine, String> captureTransitLayerIdsForLines(Collection<PtLine> lines) {
        // Lines not held by any layer are left out.
        Map<PtLine, String> map = new HashMap<>();
        if (lines == null) return map;
        for (PtLine line : lines) {
            // Layers are tried in panel order.
            for (TransitManager layer : panel.getTransitLayers()) {
                if (layer.getTransitSchedule() != null
                        && layer.getTransitSchedule().getPtLines().get(line.getId()) == line) {
                    map.put(line, layer.getLayerId());
                    // The first matching layer wins.
                    break;
                }
            }
        }
        return map;
    }

    /** Finds a transit stop with the given id in any transit layer. */
    private PtStopFacility findStopInAnyTransitLayer(Id<PtStopFacility> stopId) {
        // Delegates to the panel's search across all transit layers.
        return panel.findTransitStopInAnyLayer(stopId);
    }

    /** Resolves the counts layer a pinned id belongs to, falling back to the one currently in
     *  edit mode when the pin is missing or stale. */
    private CountsManager countsLayerFromId(String layerId) {
        // A null id skips the lookup.
        CountsManager layer = layerId != null ? panel.getCountsLayerById(layerId) : null;
        // Falls back to the edit counts layer.
        return layer != null ? layer : panel.getEditCountsLayer();
    }

    /** Facilities twin of {@link #countsLayerFromId}. */
    private FacilitiesManager facilitiesLayerFromId(String layerId) {
        // A null id skips the lookup.
        FacilitiesManager layer = layerId != null ? panel.getFacilitiesLayerById(layerId) : null;
        // Falls back to the edit facilities layer.
        return layer != null ? layer : panel.getEditFacilitiesLayer();
    }

    /** The person a plan element belongs to, looked up in the element's population layer. */
    private Person personOf(PlanElementId id) {
        // A null id gives no person.
        if (id == null) return null;
        // The id carries the population layer; a missing one falls back to the edit layer.
        PopulationManager owner = populationLayerFromId(id.layerId());
        // Looks the person up by id in that layer's population.
        return owner != null ? owner.getPopulation().getPersons().get(id.personId()) : null;
    }

    /** Population twin of {@link #countsLayerFromId}. */
    private PopulationManager populationLayerFromId(String layerId) {
        // A null id skips the lookup.
        PopulationManager layer = layerId != null ? panel.getPopulationLayerById(layerId) : null;
        // Falls back to the edit population layer.
        return layer != null ? layer : panel.getEditPopulationLayer();
    }

    /** Records the id of the population layer owning each person; persons no layer owns are
     *  left out and counted in a warning. */
    private Map<Person, String> capturePopulationLayerIds(Collection<Person> persons) {
        // Persons no layer owns are left out.
        Map<Person, String> owners = new HashMap<>();
        if (persons == null) return owners;
        int unattributed = 0;
        for (Person person : persons) {
            String layerId = null;
            // Each population layer is asked whether it owns the person; the first one that does
            // wins.
            for (PopulationManager layer : panel.getPopulationLayers()) {
                if (layer.owns(person)) {
                    layerId = layer.getLayerId();
                    break;
                }
            }
            if (layerId != null) {
                owners.put(person, layerId);
            } else {
                unattributed++;
            }
        }
        // One warning per call, with the number of unattributed persons.
        if (unattributed > 0) {
            log.warn("{} person(s) could not be attributed to a population when the undo step was recorded \u2014 undo will fall back to the population in edit mode. The caller recorded after removing them; it should name the population instead.",
                    unattributed);
        }
        return owners;
    }

    // ===== FACILITIES ACTIONS =====

    /** Refers to a facilities layer by id and resolves it on each use. */
    private final class FacilitiesTarget implements Serializable {
        /**
         * Version number for Java serialization.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Null falls back to the edit facilities layer.
         */
        private final String layerId;
        FacilitiesTarget(Facility facility) {
            // The facility's current owner.
            FacilitiesManager layer = UndoRedoManager.this.panel.getFacilitiesLayerFor(facility);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }
        FacilitiesTarget() {
            // The edit facilities layer at construction.
            FacilitiesManager layer = UndoRedoManager.this.panel.getEditFacilitiesLayer();
            this.layerId = layer != null ? layer.getLayerId() : null;
        }
        FacilitiesTarget(String layerId) {
            // Stored as given; may be null.
            this.layerId = layerId;
        }
        String id() {
            return layerId;
        }
        FacilitiesManager get() {
            // Resolved on each call.
            return UndoRedoManager.this.facilitiesLayerFromId(layerId);
        }
    }

    /** Undoes the creation of one facility by removing it again. */
    private class FacilityCreatedAction implements UndoableAction {
        /**
         * The facility object, found by id at record time.
         */
        final Facility facility;
        final FacilitiesTarget target;

        FacilityCreatedAction(Id<Facility> id) {
            // Looks the facility up in the panel's facilities manager at construction.
            this.facility = UndoRedoManager.this.panel.getFacilitiesManager().getFacilities().getFacilities()
                    .get(id);
            // The owner of that facility, or the edit layer later if none.
            this.target = new FacilitiesTarget(facility);
        }

        FacilityCreatedAction(Facility f, String layerId) {
            // Used by createInverseAction with an existing pin.
            this.facility = f;
            this.target = new FacilitiesTarget(layerId);
        }

        @Override
        public void restore() {
            // A missing layer or facility makes restore a no-op.
            if (target.get() != null && facility != null) {
                // Removes by id.
                target.get().removeFacilities(Collections.singleton(facility.getId()));
            }
        }
    }

    /** Undoes the creation of persons and facilities by removing them again; each person is
     *  removed from its named population layer, else from the pinned one. */
    private class PersonsAndFacilitiesCreatedAction implements UndoableAction {
        /**
         * Copy of the created person ids, or an empty list.
         */
        final List<Id<Person>> personIds;
        /**
         * Copy of the created facility ids, or an empty list.
         */
        final List<Id<Facility>> facilityIds;
        /**
         * The facilities layer to remove from.
         */
        final FacilitiesTarget target;
        /**
         * The population layer for persons without their own entry.
         */
        final PopulationTarget populationTarget;
        /**
         * Per-person population layer ids; empty unless the action came from createInverseAction.
         */
        final Map<Id<Person>, String> personLayerIds;

        PersonsAndFacilitiesCreatedAction(Collection<Id<Person>> pIds, Collection<Id<Facility>> fIds) {
            // Both targets fall back to the edit layers at construction.
            this(pIds, fIds, null, null);
        }

        PersonsAndFacilitiesCreatedAction(Collection<Id<Person>> pIds, Collection<Id<Facility>> fIds, String layerId) {
            this(pIds, fIds, layerId, null);
        }

        PersonsAndFacilitiesCreatedAction(Collection<Id<Person>> pIds, Collection<Id<Facility>> fIds, String layerId,
                String populationLayerId) {
            // An empty per-person map means every person uses the population target.
            this(pIds, fIds, layerId, populationLayerId, Collections.emptyMap());
        }

        PersonsAndFacilitiesCreatedAction(Collection<Id<Person>> pIds, Collection<Id<Facility>> fIds, String layerId,
                String populationLayerId, Map<Id<Person>, String> personLayerIds) {
            // A null id pins the edit facilities layer as of now.
            this.target = layerId != null ? new FacilitiesTarget(layerId) : new FacilitiesTarget();
            // A null id pins the edit population layer as of now.
            this.populationTarget = populationLayerId != null ? new PopulationTarget(populationLayerId)
                    : new PopulationTarget();
            this.personIds = pIds != null ? new ArrayList<>(pIds) : Collections.emptyList();
            this.facilityIds = fIds != null ? new ArrayList<>(fIds) : Collections.emptyList();
            // Copied so later changes to the caller's map do not apply.
            this.personLayerIds = personLayerIds != null ? new HashMap<>(personLayerIds) : Collections.emptyMap();
        }

        @Override
        public void restore() {
            if (!personIds.isEmpty()) {
                // Groups ids by their layer, so each layer's removePersons is called once.
                Map<PopulationManager, Set<Id<Person>>> byOwner = new HashMap<>();
                for (Id<Person> id : personIds) {
                    String namedLayer = personLayerIds.get(id);
                    PopulationManager owner = namedLayer != null
                            ? UndoRedoManager.this.populationLayerFromId(namedLayer) : populationTarget.get();
                    // A person whose layer cannot be resolved is skipped.
                    if (owner == null) continue;
                    byOwner.computeIfAbsent(owner, k -> new HashSet<>()).add(id);
                }
                // One removal call per layer.
                byOwner.forEach((layer, ids) -> layer.removePersons(ids));
            }
            // Facilities are removed from the one facilities target only.
            if (target.get() != null && !facilityIds.isEmpty()) {
                target.get().removeFacilities(facilityIds);
            }
        }
    }

    /** Undoes the removal of persons and facilities by adding them back. */
    private class PersonsAndFacilitiesRestoredAction implements UndoableAction {
        /**
         * Live person objects to re-add.
         */
        final List<Person> persons;
        /**
         * Live facility objects to re-add.
         */
        final List<Facility> facilities;
        final FacilitiesTarget target;
        /**
         * Captured at construction, while the persons are still in their layers.
         */
        final Map<Person, String> personLayerIds;

        PersonsAndFacilitiesRestoredAction(List<Person> p, List<Facility> f, String layerId) {
            this.target = new FacilitiesTarget(layerId);
            this.persons = p != null ? p : Collections.emptyList();
            this.facilities = f != null ? f : Collections.emptyList();
            // Persons no layer owns get no entry and fall back to the edit population layer.
            this.personLayerIds = UndoRedoManager.this.capturePopulationLayerIds(persons);
        }

        @Override
        public void restore() {
            for (Person p : persons) {
                // A null id falls back to the edit layer.
                PopulationManager populationOwner = UndoRedoManager.this.populationLayerFromId(personLayerIds.get(p));
                if (populationOwner != null) {
                    populationOwner.getPopulation().addPerson(p);
                }
            }
            if (target.get() != null) {
                for (Facility f : facilities) {
                    // Facilities are added to the target layer's container.
                    target.get().getFacilities().addFacility(f);
                }
                // The spatial index is rebuilt once after all facilities are back.
                target.get().buildSpatialIndex();
            }
        }
    }

    /** Undoes the creation of several facilities by removing them again. */
    private class FacilitiesBatchCreatedAction implements UndoableAction {
        /**
         * A copy of the created ids.
         */
        final List<Id<Facility>> facilityIds;
        final FacilitiesTarget target;

        FacilitiesBatchCreatedAction(Collection<Id<Facility>> ids) {
            // Pins the edit facilities layer as of now.
            this(ids, null);
        }

        FacilitiesBatchCreatedAction(Collection<Id<Facility>> ids, String layerId) {
            this.facilityIds = new ArrayList<>(ids);
            // A null id pins the edit layer as of now.
            this.target = layerId != null ? new FacilitiesTarget(layerId) : new FacilitiesTarget();
        }

        @Override
        public void restore() {
            if (target.get() != null) {
                // Removes all ids in one call.
                target.get().removeFacilities(facilityIds);
            }
        }
    }

    /** Undoes the removal of several facilities by adding them back. */
    private class FacilitiesBatchRestoredAction implements UndoableAction {
        /**
         * The facility objects to re-add; the list is shared, not copied.
         */
        final List<Facility> facilities;
        final FacilitiesTarget target;

        FacilitiesBatchRestoredAction(List<Facility> facilities, String layerId) {
            this.facilities = facilities;
            this.target = new FacilitiesTarget(layerId);
        }

        @Override
        public void restore() {
            // A missing layer or a null list makes restore a no-op.
            if (target.get() != null && facilities != null) {
                for (Facility f : facilities) {
                    target.get().getFacilities().addFacility(f);
                }
                // The spatial index is rebuilt after all facilities are back.
                target.get().buildSpatialIndex();
                return;
            }
        }
    }

    /** Undoes the removal of one facility by adding it back. */
    private class FacilityRestoredAction implements UndoableAction {
        /**
         * The facility object to re-add.
         */
        final Facility facility;
        final FacilitiesTarget target;

        FacilityRestoredAction(Facility f, String layerId) {
            this.facility = f;
            this.target = new FacilitiesTarget(layerId);
        }

        @Override
        public void restore() {
            // No layer: nothing to add to.
            if (target.get() == null) return;
            target.get().getFacilities().addFacility(facility);
            // Rebuilt so the restored facility can be found spatially.
            target.get().buildSpatialIndex();
        }
    }

    // ===== DRT AND TRANSIT STOP ACTIONS =====

    /** Undoes the creation of a DRT stop by removing it from its layer's schedule. */
    private class DrtStopCreatedAction implements UndoableAction {
        /**
         * The stop object, found at record time.
         */
        final PtStopFacility stop;
        final DrtStopsLayerRef layerRef;

        DrtStopCreatedAction(Id<PtStopFacility> id) {
            // Looks the stop up in the panel's DRT stops manager at construction.
            this.stop = UndoRedoManager.this.panel.getDrtStopsManager().getDrtSchedule().getFacilities()
                    .get(id);
            // Pins the stop's current DRT stops layer.
            this.layerRef = new DrtStopsLayerRef(stop);
        }

        DrtStopCreatedAction(PtStopFacility s, String layerId) {
            this.stop = s;
            this.layerRef = new DrtStopsLayerRef(layerId);
        }

        @Override
        public void restore() {
            DrtStopsManager layer = layerRef.get();
            // A missing layer or stop makes restore a no-op.
            if (layer != null && stop != null) {
                // Removed from the schedule's facility map by id.
                layer.getDrtSchedule().getFacilities().remove(stop.getId());
                // Rebuilt so the removed stop is not found spatially.
                layer.buildSpatialIndex();
            }
        }
    }

    /** Undoes the removal of a DRT stop by adding it back to its layer's schedule. */
    private class DrtStopRestoredAction implements UndoableAction {
        /**
         * The same stop object that the created action removed.
         */
        final PtStopFacility stop;
        final DrtStopsLayerRef layerRef;

        DrtStopRestoredAction(PtStopFacility s, String layerId) {
            this.stop = s;
            this.layerRef = new DrtStopsLayerRef(layerId);
        }

        @Override
        public void restore() {
            DrtStopsManager layer = layerRef.get();
            if (layer != null && stop != null) {
                // Adds this very stop back.
                layer.getDrtSchedule().addStopFacility(stop);
                // Rebuilt after adding.
                layer.buildSpatialIndex();
            }
        }
    }

    /** Undoes the creation of a transit stop by removing it from its layer's schedule. */
    private class TransitStopCreatedAction implements UndoableAction {
        /**
         * The stop object, found at record time.
         */
        final PtStopFacility stop;
        final TransitTarget target;

        TransitStopCreatedAction(Id<PtStopFacility> id) {
            // Searches all transit layers for the stop by id.
            this.stop = UndoRedoManager.this.findStopInAnyTransitLayer(id);
            // Pins the stop's current owner.
            this.target = new TransitTarget(stop);
        }

        TransitStopCreatedAction(PtStopFacility stop, String layerId) {
            this.stop = stop;
            this.target = new TransitTarget(layerId);
        }

        @Override
        public void restore() {
            TransitManager owner = target.get();
            // A missing layer or stop makes restore a no-op.
            if (owner != null && stop != null) {
                // Removes the stop by id through the layer's fast path.
                owner.removeStopsFromScheduleFast(Collections.singleton(stop.getId()));
            }
        }
    }

    /** Undoes the removal of a transit stop by adding it back to its layer's schedule. */
    private class TransitStopRestoredAction implements UndoableAction {
        /**
         * The stop object to re-add.
         */
        final PtStopFacility stop;
        final TransitTarget target;

        TransitStopRestoredAction(PtStopFacility s, String layerId) {
            this.stop = s;
            this.target = new TransitTarget(layerId);
        }

        @Override
        public void restore() {
            TransitManager owner = target.get();
            // No layer: nothing to add to.
            if (owner != null) {
                // Adds this very stop back to the schedule.
                owner.getTransitSchedule().addStopFacility(stop);
            }
        }
    }

    // ===== LAYER ACTIONS =====

    /** Undoes adding a counts layer: removes it and puts the previous edit layer back in edit mode. */
    private class CountsLayerAddedAction implements UndoableAction {
        /**
         * The added layer.
         */
        final CountsManager layer;
        /**
         * Passed on to the inverse, which re-inserts at this index.
         */
        final int index;
        /**
         * The edit counts layer id before the add.
         */
        final String previousEditLayerId;

        CountsLayerAddedAction(CountsManager layer, int index, String previousEditLayerId) {
            this.layer = layer;
            this.index = index;
            this.previousEditLayerId = previousEditLayerId;
        }

        @Override
        public void restore() {
            // Removes the added layer from the panel.
            UndoRedoManager.this.panel.removeCountsLayer(layer);
            // Reactivates the previous edit layer only if it still exists.
            CountsManager previous = previousEditLayerId != null
                    ? UndoRedoManager.this.panel.getCountsLayerById(previousEditLayerId) : null;
            if (previous != null) {
                UndoRedoManager.this.panel.setEditCountsLayer(previous);
            }
        }
    }

    /** Undoes removing a counts layer: inserts it at its old index and puts it in edit mode. */
    private class CountsLayerRemovedAction implements UndoableAction {
        /**
         * The removed layer.
         */
        final CountsManager layer;
        /**
         * Index at record time.
         */
        final int index;
        /**
         * Passed on to the inverse; restore does not read it.
         */
        final String editLayerIdAfterwards;

        CountsLayerRemovedAction(CountsManager layer, int index, String editLayerIdAfterwards) {
            this.layer = layer;
            this.index = index;
            this.editLayerIdAfterwards = editLayerIdAfterwards;
        }

        @Override
        public void restore() {
            // Inserts at the recorded index.
            UndoRedoManager.this.panel.insertCountsLayer(layer, index);
            // The restored layer becomes the edit counts layer.
            UndoRedoManager.this.panel.setEditCountsLayer(layer);
        }
    }

    /** Facilities twin of {@link CountsLayerAddedAction}. */
    private class FacilitiesLayerAddedAction implements UndoableAction {
        /**
         * The added layer.
         */
        final FacilitiesManager layer;
        /**
         * Passed on to the inverse.
         */
        final int index;
        /**
         * The edit facilities layer id before the add.
         */
        final String previousEditLayerId;

        FacilitiesLayerAddedAction(FacilitiesManager layer, int index, String previousEditLayerId) {
            this.layer = layer;
            this.index = index;
            this.previousEditLayerId = previousEditLayerId;
        }

        @Override
        public void restore() {
            // Removes the added layer from the panel.
            UndoRedoManager.this.panel.removeFacilitiesLayer(layer);
            // Reactivates the previous edit layer only if it still exists.
            FacilitiesManager previous = previousEditLayerId != null
                    ? UndoRedoManager.this.panel.getFacilitiesLayerById(previousEditLayerId) : null;
            if (previous != null) {
                UndoRedoManager.this.panel.setEditFacilitiesLayer(previous);
            }
        }
    }

    /** Facilities twin of {@link CountsLayerRemovedAction}. */
    private class FacilitiesLayerRemovedAction implements UndoableAction {
        /**
         * The removed layer.
         */
        final FacilitiesManager layer;
        /**
         * Index at record time.
         */
        final int index;
        /**
         * Passed on to the inverse.
         */
        final String editLayerIdAfterwards;

        FacilitiesLayerRemovedAction(FacilitiesManager layer, int index, String editLayerIdAfterwards) {
            this.layer = layer;
            this.index = index;
            this.editLayerIdAfterwards = editLayerIdAfterwards;
        }

        @Override
        public void restore() {
            // Inserts at the recorded index.
            UndoRedoManager.this.panel.insertFacilitiesLayer(layer, index);
            // The restored layer becomes the edit facilities layer.
            UndoRedoManager.this.panel.setEditFacilitiesLayer(layer);
        }
    }

    /**
     * All data structures needed to restore the application state.
     */
    private static class Snapshot {
        /**
         * Every byte map is keyed by layer id; a null value means the layer had no data at capture
         * time.
         */
        Map<String, byte[]> networkDataPerLayer;
        Map<String, byte[]> scheduleDataPerLayer;
        Map<String, byte[]> vehicleDataPerLayer;
        Map<String, byte[]> populationDataPerLayer;
        Map<String, byte[]> facilitiesDataPerLayer;
        Map<String, byte[]> countsDataPerLayer;
        Map<String, byte[]> drtStopsDataPerLayer;
        Map<String, byte[]> xyTimeDataPerLayer;
        /**
         * Vehicles layers that are not part of a transit layer.
         */
        Map<String, byte[]> standaloneVehiclesPerLayer;

        // Per-layer extended data
        Map<String, Households> householdsPerLayer;
        /**
         * Copies of each network layer's change events.
         */
        Map<String, NetworkChangeEventsSet> changeEventsPerLayer;
        /**
         * Copies of each network layer's signals.
         */
        Map<String, SignalsData> signalsPerLayer;
    }

    private class TransitLayerAddedAction implements UndoableAction {
        final TransitManager layer;
        final int index;
        final String previousEditLayerId;
        /**
         * Same fields as the other layer-added actions.
         */
        TransitLayerAddedAction(TransitManager layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        @Override
        public void restore() {
            // Removes the added transit layer from the panel.
            panel.removeTransitLayer(layer);
            // Reactivates the previous edit transit layer if it still exists.
            TransitManager previous = previousEditLayerId != null ? panel.getTransitLayerById(previousEditLayerId) : null;
            if (previous != null) {
                panel.setEditTransitLayer(previous);
            }
            // Lets the application react to the edit transit layer change.
            app.onEditTransitLayerChanged();
        }
    }
    private class NetworkLayerAddedAction implements UndoableAction {
        final NetworkLayer layer;
        final int index;
        final String previousEditLayerId;
        /**
         * Same fields as the other layer-added actions.
         */
        NetworkLayerAddedAction(NetworkLayer layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        @Override
        public void restore() {
            // Removes the added network layer from the panel.
            panel.removeNetworkLayer(layer);
            // Reactivates the previous edit network layer if it still exists.
            NetworkLayer previous = previousEditLayerId != null ? panel.getNetworkLayerById(previousEditLayerId) : null;
            if (previous != null) {
                panel.setEditNetworkLayer(previous);
            }
            // Lets the application react to the edit network change.
            app.onEditNetworkLayerChanged();
        }
    }
    private class NetworkLayerRemovedAction implements UndoableAction {
        final NetworkLayer layer;
        final int index;
        final String editLayerIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        NetworkLayerRemovedAction(NetworkLayer layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        @Override
        public void restore() { panel.insertNetworkLayer(layer, index); panel.setEditNetworkLayer(layer); app.onEditNetworkLayerChanged(); }
    }
    private class TransitLayerRemovedAction implements UndoableAction {
        final TransitManager layer;
        final int index;
        final String editLayerIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        TransitLayerRemovedAction(TransitManager layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        @Override
        public void restore() { panel.insertTransitLayer(layer, index); panel.setEditTransitLayer(layer); app.onEditTransitLayerChanged(); }
    }
    private class PopulationLayerAddedAction implements UndoableAction {
        final PopulationManager layer;
        final int index;
        final String previousEditLayerId;
        /**
         * Same fields as the other layer-added actions.
         */
        PopulationLayerAddedAction(PopulationManager layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        /**
         * Removes the layer and reactivates the previous edit population layer if it still exists;
         * no application hook is called.
         */
        @Override public void restore() { panel.removePopulationLayer(layer); PopulationManager previous = previousEditLayerId != null ? panel.getPopulationLayerById(previousEditLayerId) : null; if (previous != null) panel.setEditPopulationLayer(previous); }
    }
    private class PopulationLayerRemovedAction implements UndoableAction {
        final PopulationManager layer;
        final int index;
        final String editLayerIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        PopulationLayerRemovedAction(PopulationManager layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        /**
         * Inserts at the recorded index and makes the layer the edit population layer.
         */
        @Override public void restore() { panel.insertPopulationLayer(layer, index); panel.setEditPopulationLayer(layer); }
    }
    private class VehiclesLayerAddedAction implements UndoableAction {
        final VehiclesManager layer;
        final int index;
        final String previousLoadTargetId;
        /**
         * The vehicles layer pair tracks the panel's current vehicles manager.
         */
        VehiclesLayerAddedAction(VehiclesManager layer, int index, String previousLoadTargetId) { this.layer = layer; this.index = index; this.previousLoadTargetId = previousLoadTargetId; }
        /**
         * Removes the layer and makes the previous vehicles manager current again if it still
         * exists.
         */
        @Override public void restore() { panel.removeVehiclesLayer(layer); VehiclesManager previous = previousLoadTargetId != null ? panel.getVehiclesLayerById(previousLoadTargetId) : null; if (previous != null) panel.setVehiclesManager(previous); }
    }
    private class VehiclesLayerRemovedAction implements UndoableAction {
        final VehiclesManager layer;
        final int index;
        final String loadTargetIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        VehiclesLayerRemovedAction(VehiclesManager layer, int index, String loadTargetIdAfterwards) { this.layer = layer; this.index = index; this.loadTargetIdAfterwards = loadTargetIdAfterwards; }
        /**
         * Inserts at the recorded index and makes the layer the current vehicles manager.
         */
        @Override public void restore() { panel.insertVehiclesLayer(layer, index); panel.setVehiclesManager(layer); }
    }
    private class PersonsCsvLayerAddedAction implements UndoableAction {
        final PersonsCsvManager layer;
        final int index;
        final String previousLoadTargetId;
        /**
         * The persons CSV pair tracks the panel's current persons CSV manager.
         */
        PersonsCsvLayerAddedAction(PersonsCsvManager layer, int index, String previousLoadTargetId) { this.layer = layer; this.index = index; this.previousLoadTargetId = previousLoadTargetId; }
        /**
         * Removes the layer and restores the previous manager if it still exists.
         */
        @Override public void restore() { panel.removePersonsCsvLayer(layer); PersonsCsvManager previous = previousLoadTargetId != null ? panel.getPersonsCsvLayerById(previousLoadTargetId) : null; if (previous != null) panel.setPersonsCsvManager(previous); }
    }
    private class PersonsCsvLayerRemovedAction implements UndoableAction {
        final PersonsCsvManager layer;
        final int index;
        final String loadTargetIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        PersonsCsvLayerRemovedAction(PersonsCsvManager layer, int index, String loadTargetIdAfterwards) { this.layer = layer; this.index = index; this.loadTargetIdAfterwards = loadTargetIdAfterwards; }
        /**
         * Inserts at the recorded index and makes the layer current.
         */
        @Override public void restore() { panel.insertPersonsCsvLayer(layer, index); panel.setPersonsCsvManager(layer); }
    }
    private class TripsLayerAddedAction implements UndoableAction {
        final TripsLayerManager layer;
        final int index;
        final String previousLoadTargetId;
        /**
         * The trips pair tracks the panel's current trips manager.
         */
        TripsLayerAddedAction(TripsLayerManager layer, int index, String previousLoadTargetId) { this.layer = layer; this.index = index; this.previousLoadTargetId = previousLoadTargetId; }
        /**
         * Removes the layer and restores the previous manager if it still exists.
         */
        @Override public void restore() { panel.removeTripsLayer(layer); TripsLayerManager previous = previousLoadTargetId != null ? panel.getTripsLayerById(previousLoadTargetId) : null; if (previous != null) panel.setTripsLayerManager(previous); }
    }
    private class TripsLayerRemovedAction implements UndoableAction {
        final TripsLayerManager layer;
        final int index;
        final String loadTargetIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        TripsLayerRemovedAction(TripsLayerManager layer, int index, String loadTargetIdAfterwards) { this.layer = layer; this.index = index; this.loadTargetIdAfterwards = loadTargetIdAfterwards; }
        /**
         * Inserts at the recorded index and makes the layer current.
         */
        @Override public void restore() { panel.insertTripsLayer(layer, index); panel.setTripsLayerManager(layer); }
    }
    private class LegsLayerAddedAction implements UndoableAction {
        final LegsLayerManager layer;
        final int index;
        final String previousLoadTargetId;
        /**
         * The legs pair tracks the panel's current legs manager.
         */
        LegsLayerAddedAction(LegsLayerManager layer, int index, String previousLoadTargetId) { this.layer = layer; this.index = index; this.previousLoadTargetId = previousLoadTargetId; }
        /**
         * Removes the layer and restores the previous manager if it still exists.
         */
        @Override public void restore() { panel.removeLegsLayer(layer); LegsLayerManager previous = previousLoadTargetId != null ? panel.getLegsLayerById(previousLoadTargetId) : null; if (previous != null) panel.setLegsLayerManager(previous); }
    }
    private class LegsLayerRemovedAction implements UndoableAction {
        final LegsLayerManager layer;
        final int index;
        final String loadTargetIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        LegsLayerRemovedAction(LegsLayerManager layer, int index, String loadTargetIdAfterwards) { this.layer = layer; this.index = index; this.loadTargetIdAfterwards = loadTargetIdAfterwards; }
        /**
         * Inserts at the recorded index and makes the layer current.
         */
        @Override public void restore() { panel.insertLegsLayer(layer, index); panel.setLegsLayerManager(layer); }
    }
    private class EventsLayerAddedAction implements UndoableAction {
        final EventsProcessing layer;
        final int index;
        final String previousEditLayerId;
        /**
         * The events pair tracks the edit events layer.
         */
        EventsLayerAddedAction(EventsProcessing layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        /**
         * Removes the layer and reactivates the previous edit events layer if it still exists.
         */
        @Override public void restore() { panel.removeEventsLayer(layer); EventsProcessing previous = previousEditLayerId != null ? panel.getEventsLayerById(previousEditLayerId) : null; if (previous != null) { panel.setEditEventsLayer(previous); } }
    }
    private class EventsLayerRemovedAction implements UndoableAction {
        final EventsProcessing layer;
        final int index;
        final String editLayerIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        EventsLayerRemovedAction(EventsProcessing layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        /**
         * Inserts at the recorded index and makes the layer the edit events layer.
         */
        @Override public void restore() { panel.insertEventsLayer(layer, index); panel.setEditEventsLayer(layer); }
    }
    private class XyTimeLayerAddedAction implements UndoableAction {
        final XyTimeManager layer;
        final int index;
        final String previousEditLayerId;
        /**
         * The XY-time pair tracks the default XY-time layer.
         */
        XyTimeLayerAddedAction(XyTimeManager layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        /**
         * Removes the layer and restores the previous default layer if it still exists.
         */
        @Override public void restore() { panel.removeXyTimeLayer(layer); XyTimeManager previous = previousEditLayerId != null ? panel.getXyTimeLayerById(previousEditLayerId) : null; if (previous != null) { panel.setDefaultXyTimeLayer(previous); } }
    }
    private class XyTimeLayerRemovedAction implements UndoableAction {
        final XyTimeManager layer;
        final int index;
        final String editLayerIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        XyTimeLayerRemovedAction(XyTimeManager layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        /**
         * Inserts at the recorded index and makes the layer the default.
         */
        @Override public void restore() { panel.insertXyTimeLayer(layer, index); panel.setDefaultXyTimeLayer(layer); }
    }
    private class DrtStopsLayerAddedAction implements UndoableAction {
        final DrtStopsManager layer;
        final int index;
        final String previousEditLayerId;
        /**
         * The DRT stops layer pair tracks the edit DRT stops layer.
         */
        DrtStopsLayerAddedAction(DrtStopsManager layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        /**
         * Removes the layer and reactivates the previous edit layer if it still exists.
         */
        @Override public void restore() { panel.removeDrtStopsLayer(layer); DrtStopsManager previous = previousEditLayerId != null ? panel.getDrtStopsLayerById(previousEditLayerId) : null; if (previous != null) { panel.setEditDrtStopsLayer(previous); } }
    }
    private class DrtStopsLayerRemovedAction implements UndoableAction {
        final DrtStopsManager layer;
        final int index;
        final String editLayerIdAfterwards;
        /**
         * Same fields as the other layer-removed actions.
         */
        DrtStopsLayerRemovedAction(DrtStopsManager layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        /**
         * Inserts at the recorded index and makes the layer the edit DRT stops layer.
         */
        @Override public void restore() { panel.insertDrtStopsLayer(layer, index); panel.setEditDrtStopsLayer(layer); }
    }


    private class CountCreatedAction implements UndoableAction {
        /**
         * The station object and its owner pin.
         */
        final CountStation count; final CountsLayerRef layerRef;
        CountCreatedAction(Id<Link> linkId) {
            // Looks the station up by link id in the panel's counts manager at construction.
            count = panel.getCountsManager().getCounts().getCounts().get(linkId);
            // Pins the station's current owner, or none if not found.
            layerRef = new CountsLayerRef(count);
        }
        /**
         * Used with an existing pin, by the record overload and by createInverseAction.
         */
        CountCreatedAction(CountStation c, String layerId) { count = c; layerRef = new CountsLayerRef(layerId); }
        @Override
        public void restore() {
            // A null station makes restore a no-op.
            if (count == null) return;
            CountsManager layer = layerRef.get();
            // Removes this station object from its layer.
            if (layer != null) layer.removeCountStation(count);
        }
    }

    private class CountRestoredAction implements UndoableAction {
        /**
         * The same station object that the created action removed.
         */
        final CountStation count; final CountsLayerRef layerRef;
        CountRestoredAction(CountStation c, String layerId) { count = c; layerRef = new CountsLayerRef(layerId); }
        @Override
        public void restore() {
            // A null station makes restore a no-op.
            if (count == null) return;
            CountsManager layer = layerRef.get();
            if (layer != null) {
                // Re-adds this very station.
                layer.addCountStation(count);
            }
        }
    }

    private class DrtVehiclesStateAction implements UndoableAction {
        /**
         * The DRT vehicles manager whose fleet map restore replaces.
         */
        final DrtVehiclesManager vm;
        /**
         * Deep copies of all fleets in their original order.
         */
        final Map<String, DrtFleet> savedFleets;

        DrtVehiclesStateAction(DrtVehiclesManager vm) {
            // The copies are made in the constructor, so this must be built before the fleets
            // change.
            this.vm = vm;
            // Deep copy of every fleet, keeping the fleet order
            this.savedFleets = vm.getFleets().entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    e -> {
                        // A new fleet with the same id.
                        DrtFleet originalFleet = e.getValue();
                        // Each vehicle is re-created from its id, start link, service window and
                        // capacity.
                        DrtFleet copiedFleet = new DrtFleet(originalFleet.getFleetId());
                        originalFleet.getVehicles().getVehicles().values().forEach(v ->
                            copiedFleet.getVehicles().addVehicle(new DrtVehicle(
                                v.getId(), v.getStartLink(), v.getT0(), v.getT1(), v.getCapacity()))
                        );
                        // Duplicate keys cannot occur because the source is a map; the merge
                        // function keeps the first.
                        return copiedFleet;
                    },
                    (v1, v2) -> v1,
                    LinkedHashMap::new
                ));
        }

        @Override
        public void restore() {
            // The live fleet map is emptied and refilled.
            vm.getFleets().clear();
            // The saved fleet copies themselves become live.
            vm.getFleets().putAll(savedFleets);
            for (Window w : Window.getWindows()) {
                // Only visible DRT vehicle editors are refreshed.
                if (w instanceof EditorDialogDrtVehicles && w.isVisible()) {
                    EditorDialogDrtVehicles dlg = (EditorDialogDrtVehicles) w;
                    // Deferred until the current event has finished.
                    SwingUtilities.invokeLater(() -> dlg.refreshAfterUndo());
                }
            }
        }
    }

    private class CountMoveAction implements UndoableAction {
        /**
         * The link the station was on before the move.
         */
        final Id<Link> oldLinkId;
        /**
         * The link it was moved to.
         */
        final Id<Link> newLinkId;
        /**
         * The station's text fields at record time.
         */
        final String oldName, oldId, oldRefType, oldDesc;
        /**
         * Boxed coordinates; null stays null.
         */
        final Double oldX, oldY;
        /**
         * Deep copies of the measurements.
         */
        final Map<String, CountMeasurement> savedMeasurements;
        /**
         * The counts layer to work in.
         */
        final CountsLayerRef layerRef;

        /**
         * Without an id the station's current layer is used.
         */
        CountMoveAction(CountStation count, Id<Link> newLinkId) { this(count, newLinkId, null); }
        CountMoveAction(CountStation count, Id<Link> newLinkId, String layerId) {
            // A given id wins over the station's current layer.
            this.layerRef = layerId != null ? new CountsLayerRef(layerId) : new CountsLayerRef(count);
            // Read from the station now, so this runs before the move.
            this.oldLinkId = count.getLinkId();
            this.newLinkId = newLinkId;
            this.oldName = count.getStationName();
            this.oldId = count.getId();
            this.oldRefType = count.getRefType();
            this.oldDesc = count.getDescription();
            this.oldX = count.getX();
            this.oldY = count.getY();
            // Copies each measurement's mode, interval, type and values.
            this.savedMeasurements = new HashMap<>();
            for (Map.Entry<String, CountMeasurement> entry : count.getMeasurements().entrySet()) {
                CountMeasurement m = entry.getValue();
                CountMeasurement copy = new CountMeasurement(m.getNetworkMode(), m.getInterval());
                copy.setType(m.getType());
                copy.getValues().putAll(m.getValues());
                savedMeasurements.put(entry.getKey(), copy);
            }
        }
        @Override
        public void restore() {
            CountsManager manager = layerRef.get();
            // No layer: nothing to restore.
            if (manager == null) return;

            // Remove the station at the NEW position
            CountStation currentNew = manager.getCounts().getCounts().get(newLinkId);
            // The moved station is removed from the new link.
            if (currentNew != null) manager.removeCountStation(currentNew);

            // Remove any station at the OLD position so the re-created one does not collide with it
            CountStation currentOld = manager.getCounts().getCounts().get(oldLinkId);
            // Example: another station sitting on the old link is removed before the old station
            // is re-created there.
            if (currentOld != null) manager.removeCountStation(currentOld);

            // Re-create at old position with all attributes
            CountStation c = manager.getCounts().createAndAddCount(oldLinkId, oldName);
            // Restores the station's own id, which createAndAddCount may not set.
            c.setId(oldId);
            c.setRefType(oldRefType);
            c.setDescription(oldDesc);
            c.setX(oldX);
            c.setY(oldY);
            // The saved measurement copies go into the new station.
            c.getMeasurements().putAll(savedMeasurements);
            // Added to the layer after all fields are set.
            manager.addCountStation(c);
        }
    }


    /** Undoable network merge: restores deleted node/links and stop coordinates. */
    private class NetworkMergeAction implements UndoableAction {
        /**
         * The node that the merge deleted.
         */
        final Node deletedNode;
        /**
         * The links that the merge deleted.
         */
        final List<Link> deletedLinks;
        /**
         * The links that the merge created.
         */
        final List<Link> createdLinks;
        /**
         * The node's coordinate before the merge.
         */
        final MStudioCoord restoreCoord;
        /**
         * Stop coordinates before the merge.
         */
        final Map<PtStopFacility, MStudioCoord> oldStopCoords;
        /**
         * Stop link ids before the merge.
         */
        final Map<PtStopFacility, Id<Link>> oldStopLinks;
        /**
         * Stop coordinates after the merge, used by redo.
         */
        final Map<PtStopFacility, MStudioCoord> newStopCoords;
        /**
         * Stop link ids after the merge, used by redo.
         */
        final Map<PtStopFacility, Id<Link>> newStopLinks;
        /**
         * The network layer of the merge.
         */
        final NetworkLayerRef target;
        NetworkMergeAction(Node delNode, List<Link> delLinks, List<Link> newLinks,
                           MStudioCoord origCoord,
                           Map<PtStopFacility, MStudioCoord> oldCoords,
                           Map<PtStopFacility, Id<Link>> oldLinks,
                           Map<PtStopFacility, MStudioCoord> newCoords,
                           Map<PtStopFacility, Id<Link>> newStopLinkIds) {
            // Without an id the network is found from the created links.
            this(delNode, delLinks, newLinks, origCoord, oldCoords, oldLinks,
                    newCoords, newStopLinkIds, null);
        }

        NetworkMergeAction(Node delNode, List<Link> delLinks, List<Link> newLinks,
                           MStudioCoord origCoord,
                           Map<PtStopFacility, MStudioCoord> oldCoords,
                           Map<PtStopFacility, Id<Link>> oldLinks,
                           Map<PtStopFacility, MStudioCoord> newCoords,
                           Map<PtStopFacility, Id<Link>> newStopLinkIds,
                           String networkLayerId) {
            // A given id wins; otherwise the first created link with a layer decides.
            this.target = new NetworkLayerRef(networkLayerId != null ? networkLayerId
                    : networkLayerIdOfLinks(newLinks));
            this.deletedNode   = delNode;
            // Copies the two link lists.
            this.deletedLinks  = new ArrayList<>(delLinks);
            this.createdLinks  = new ArrayList<>(newLinks);
            this.restoreCoord  = origCoord;
            // The stop maps are stored as given.
            this.oldStopCoords = oldCoords;
            this.oldStopLinks  = oldLinks;
            this.newStopCoords = newCoords;
            this.newStopLinks  = newStopLinkIds;
        }
        @Override public void restore() {
            Network net = target.get();
            if (net == null) {
                // Target network layer is no longer available.
                return;
            }

            // First remove the links created by the merge.
            for (Link l : createdLinks)
                if (net.getLinks().containsKey(l.getId())) net.removeLink(l.getId());

            // Re-add the node at its original location.
            if (!net.getNodes().containsKey(deletedNode.getId())) {
                // The coordinate is reset only when the node is actually re-added.
                if (restoreCoord != null) deletedNode.setCoord(restoreCoord);
                // Re-adds the deleted node object itself.
                net.addNode(deletedNode);
            }

            // Add back the deleted link objects, replacing any link with the same id.
            for (Link l : deletedLinks) {
                // Any link now using the same id is replaced by the deleted one.
                if (net.getLinks().containsKey(l.getId())) {
                    net.removeLink(l.getId());
                }
                // The original link objects come back.
                net.addLink(l);
            }

            // Restore stop-facility coordinates and their referenced network links.
            if (oldStopCoords != null) {
                for (Map.Entry<PtStopFacility, MStudioCoord> entry : oldStopCoords.entrySet()) {
                    PtStopFacility stop = entry.getKey();
                    // Each stop goes back to its old coordinate.
                    stop.setCoord(entry.getValue());
                    // Each stop gets its old link id, looked up per stop.
                    stop.setLinkId(oldStopLinks.get(stop));
                }
            }
        }
    }

    /** Undoable action for redo: Re-applies the network merge. */
    private class NetworkMergeRedoAction implements UndoableAction {
        /**
         * Same data as the undo side, shared by reference.
         */
        final Node deletedNode;
        final List<Link> deletedLinks;
        final List<Link> createdLinks;
        final MStudioCoord restoreCoord;
        final Map<PtStopFacility, MStudioCoord> oldStopCoords;
        final Map<PtStopFacility, Id<Link>> oldStopLinks;
        final Map<PtStopFacility, MStudioCoord> newStopCoords;
        final Map<PtStopFacility, Id<Link>> newStopLinks;
        final NetworkLayerRef target;
        NetworkMergeRedoAction(Node delNode, List<Link> delLinks, List<Link> newLinks,
                               MStudioCoord origCoord,
                               Map<PtStopFacility, MStudioCoord> oldCoords,
                               Map<PtStopFacility, Id<Link>> oldLinks,
                               Map<PtStopFacility, MStudioCoord> newCoords,
                               Map<PtStopFacility, Id<Link>> newStopLinkIds,
                               String networkLayerId) {
            // A given id wins; otherwise the created links decide.
            this.target = new NetworkLayerRef(networkLayerId != null ? networkLayerId
                    : networkLayerIdOfLinks(newLinks));
            this.deletedNode = delNode;
            // The lists are shared with the undo side, not copied.
            this.deletedLinks = delLinks;
            this.createdLinks = newLinks;
            this.restoreCoord = origCoord;
            this.oldStopCoords = oldCoords;
            this.oldStopLinks = oldLinks;
            this.newStopCoords = newCoords;
            this.newStopLinks = newStopLinkIds;
        }
        @Override public void restore() {
            Network net = target.get();
            // No network: nothing to re-merge.
            if (net == null) return;
            // Deleted links are removed again by id.
            for (Link l : deletedLinks) net.removeLink(l.getId());
            // The merged-away node is removed after its links.
            net.removeNode(deletedNode.getId());
            for (Link l : createdLinks) {
                // Created links are added only if absent.
                if (!net.getLinks().containsKey(l.getId())) net.addLink(l);
            }
            // Re-apply the merged stop coordinates
            if (newStopCoords != null) {
                // Stops move to their merged positions.
                for (Map.Entry<PtStopFacility, MStudioCoord> entry : newStopCoords.entrySet()) {
                    PtStopFacility stop = entry.getKey();
                    stop.setCoord(entry.getValue());
                    // Each stop gets its merged link id.
                    stop.setLinkId(newStopLinks.get(stop));
                }
            }
        }
    }

    /** Undoable action for restoring previously deleted/removed network elements. */
    private class ElementRestoredAction implements UndoableAction {
        /**
         * Node objects to re-add.
         */
        final List<Node> nodes;
        /**
         * Link objects to re-add.
         */
        final List<Link> links;
        final NetworkLayerRef target;
        ElementRestoredAction(List<Node> nodes, List<Link> links, String networkLayerId) {
            this.nodes = nodes;
            this.links = links;
            // Same network pin as the paired created action.
            this.target = new NetworkLayerRef(networkLayerId);
        }
        @Override public void restore() {
            Network net = target.get();
            // No network: nothing to add.
            if (net == null) return;
            for (Node n : nodes) {
                // Nodes are added first so the links find their endpoints; existing ids are
                // skipped.
                if (!net.getNodes().containsKey(n.getId())) {
                    net.addNode(n);
                }
            }
            for (Link l : links) {
                // Links with an id already present are skipped.
                if (!net.getLinks().containsKey(l.getId())) {
                    net.addLink(l);
                }
            }
        }
    }

    /** Stores an old population activity location and linked facility ID. */
    private class ActivityMoveAction implements UndoableAction {
        /**
         * Identifies the activity by layer, person, plan index and element index.
         */
        final PlanElementId actId;
        /**
         * A copy of the coordinate at record time.
         */
        final MStudioCoord savedCoord;
        /**
         * The facility id at record time.
         */
        final Id<Facility> savedFacilityId;
        ActivityMoveAction(PlanElementId id, PlanActivity act) {
            this.actId = id;
            // Reads the activity given by the caller right away.
            this.savedCoord = new MStudioCoord(act.getCoord().getX(), act.getCoord().getY());
            this.savedFacilityId = act.getFacilityId();
        }
        /** Captures the current state of the activity the id points to, if any. */
        ActivityMoveAction(PlanElementId id) {
            this.actId = id;
            // The person is found through the id's layer.
            Person p = personOf(id);
            PlanActivity act = null;
            if (p != null) {
                // The plan is chosen by index in the person's plan list.
                Plan plan = p.getPlans().get(id.planIndex());
                // An element index past the end means the activity is not found.
                if (plan != null && id.elementIndex() < plan.getPlanElements().size()) {
                    PlanElement pe = plan.getPlanElements().get(id.elementIndex());
                    if (pe instanceof PlanActivity) act = (PlanActivity) pe;
                }
            }
            // Not found: both saved fields stay null.
            if (act != null) {
                this.savedCoord = new MStudioCoord(act.getCoord().getX(), act.getCoord().getY());
                this.savedFacilityId = act.getFacilityId();
            } else {
                this.savedCoord = null;
                this.savedFacilityId = null;
            }
        }
        @Override public void restore() {
            // Looked up again by id at restore time.
            Person p = personOf(actId);
            if (p != null) {
                Plan plan = p.getPlans().get(actId.planIndex());
                // Element index past the end: nothing is restored.
                if (plan != null && actId.elementIndex() < plan.getPlanElements().size()) {
                    PlanElement pe = plan.getPlanElements().get(actId.elementIndex());
                    // The slot must still hold an activity.
                    if (pe instanceof PlanActivity) {
                        PlanActivity act = (PlanActivity) pe;
                        // Coordinate and facility are written back.
                        act.setCoord(savedCoord);
                        act.setFacilityId(savedFacilityId);
                    }
                }
            }
        }
    }

    private PtLine clonePtLine(PtLine original) {
        // A new line with the same id.
        PtLine clonedLine = new PtLine(original.getId());
        // Attribute values are copied by reference.
        for (Map.Entry<String,Object> e : original.getAttributes().getAsMap().entrySet())
            clonedLine.getAttributes().putAttribute(e.getKey(), e.getValue());
        for (PtRoute r : original.getRoutes().values()) {
            // Each route is a new object with a copied stop list, but the network route object is
            // shared.
            PtRoute clonedRoute = new PtRoute(r.getId(), r.getNetworkRoute(), new ArrayList<>(r.getPtRouteStops()), r.getTransportMode());
            clonedRoute.setDescription(r.getDescription());
            for (Map.Entry<String,Object> e : r.getAttributes().getAsMap().entrySet())
                clonedRoute.getAttributes().putAttribute(e.getKey(), e.getValue());
            // Departures are shared with the original route.
            for (PtDeparture d : r.getPtDepartures().values()) clonedRoute.addPtDeparture(d);
            clonedLine.addPtRoute(clonedRoute);
        }
        // Restoring such a clone puts new line and route objects into the schedule.
        return clonedLine;
    }

    /** Undoable deletion: restores nodes, links, facilities, PT objects, persons, counts, annotations and DRT elements. */
    private class ElementsDeletedAction implements UndoableAction {
        /**
         * Station objects to re-add.
         */
        final List<CountStation> counts;
        /**
         * Owner pin per station.
         */
        final Map<CountStation, String> countsLayerIds;
        final Map<Facility, String> facilitiesLayerIds;
        final Map<PtStopFacility, String> drtStopsLayerIds;
        final Map<DrtAreaManager.DrtPolygon, String> drtAreasLayerIds;
        final Map<Node, String> nodeLayerIds;
        final Map<Link, String> linkLayerIds;
        final Map<Person, String> personLayerIds;
        final Map<PtStopFacility, String> stopLayerIds;
        final Map<PtLine, String> lineLayerIds;
        /**
         * The transit layer the deleted lines' vehicles are put back into.
         */
        final TransitManager vehiclesOwner;
        final List<Node> nodes;
        final List<Link> links;
        final List<Facility> facilities;
        final List<PtStopFacility> stops;
        /**
         * Clones of the deleted lines, not the originals.
         */
        final List<PtLine> lines;
        final List<Person> persons;
        final List<AnnotationManager.Annotation> annotations;
        final List<DrtAreaManager.DrtPolygon> drtAreas;
        final List<PtStopFacility> drtStops;
        /**
         * Facility link ids at record time.
         */
        final Map<Facility, Id<Link>> clearedFacilityLinks;
        /**
         * Lightweight copies of the vehicles the lines used.
         */
        final List<Vehicle> associatedVehicles;
        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas) {
            // No cleared link ids.
            this(n, l, f, s, drtStops, ptLines, p, c, a, drtAreas, null);
        }

        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas,
                              Map<Facility, Id<Link>> clearedFacilityLinks) {
            // The layer maps are left null so they are captured from the panel.
            this(n, l, f, s, drtStops, ptLines, p, c, a, drtAreas, clearedFacilityLinks,
                    null, null, null, null);
        }

        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas,
                              Map<Facility, Id<Link>> clearedFacilityLinks,
                              Map<CountStation, String> countsLayerIds,
                              Map<Facility, String> facilitiesLayerIds,
                              Map<Node, String> nodeLayerIds,
                              Map<Link, String> linkLayerIds) {
            // Stop, line and person pins are left null so they are captured.
            this(n, l, f, s, drtStops, ptLines, p, c, a, drtAreas, clearedFacilityLinks,
                    countsLayerIds, facilitiesLayerIds, nodeLayerIds, linkLayerIds, null,
                    null, null);
        }

        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas,
                              Map<Facility, Id<Link>> clearedFacilityLinks,
                              Map<CountStation, String> countsLayerIds,
                              Map<Facility, String> facilitiesLayerIds,
                              Map<Node, String> nodeLayerIds,
                              Map<Link, String> linkLayerIds,
                              Map<PtStopFacility, String> stopLayerIds,
                              Map<PtLine, String> lineLayerIds,
                              Map<Person, String> personLayerIds) {
            // DRT area pins are left null so they are captured.
            this(n, l, f, s, drtStops, ptLines, p, c, a, drtAreas, clearedFacilityLinks,
                    countsLayerIds, facilitiesLayerIds, nodeLayerIds, linkLayerIds,
                    stopLayerIds, lineLayerIds, personLayerIds, null);
        }

        ElementsDeletedAction(Collection<Node> n, Collection<Link> l,
                              Collection<Facility> f, Collection<PtStopFacility> s,
                              Collection<PtStopFacility> drtStops,
                              Collection<PtLine> ptLines,
                              Collection<Person> p, Collection<CountStation> c,
                              Collection<AnnotationManager.Annotation> a,
                              Collection<DrtAreaManager.DrtPolygon> drtAreas,
                              Map<Facility, Id<Link>> clearedFacilityLinks,
                              Map<CountStation, String> countsLayerIds,
                              Map<Facility, String> facilitiesLayerIds,
                              Map<Node, String> nodeLayerIds,
                              Map<Link, String> linkLayerIds,
                              Map<PtStopFacility, String> stopLayerIds,
                              Map<PtLine, String> lineLayerIds,
                              Map<Person, String> personLayerIds,
                              Map<DrtAreaManager.DrtPolygon, String> drtAreasLayerIds) {
            // Each pin map is copied if given, else captured from the panel now; capturing only
            // works while the elements are still in their layers.
            this.drtAreasLayerIds = drtAreasLayerIds != null
                    ? new HashMap<>(drtAreasLayerIds)
                    : captureDrtAreaLayerIds(drtAreas);
            this.nodeLayerIds = nodeLayerIds != null
                    ? new HashMap<>(nodeLayerIds)
                    : captureNetworkLayerIdsForNodes(n);
            this.linkLayerIds = linkLayerIds != null
                    ? new HashMap<>(linkLayerIds)
                    : captureNetworkLayerIdsForLinks(l);
            this.personLayerIds = personLayerIds != null
                    ? new HashMap<>(personLayerIds)
                    : capturePopulationLayerIds(p);
            this.stopLayerIds = stopLayerIds != null
                    ? new HashMap<>(stopLayerIds)
                    : captureTransitLayerIdsForStops(s);
            // Owners are keyed by the original line objects.
            Map<PtLine, String> originalLineOwners = lineLayerIds != null
                    ? new HashMap<>(lineLayerIds)
                    : captureTransitLayerIdsForLines(ptLines);
            this.countsLayerIds = countsLayerIds != null
                    ? new HashMap<>(countsLayerIds)
                    : captureCountsLayerIds(c);
            this.facilitiesLayerIds = facilitiesLayerIds != null
                    ? new HashMap<>(facilitiesLayerIds)
                    : captureFacilitiesLayerIds(f);
            // DRT stop pins are always captured, never passed in.
            this.drtStopsLayerIds = captureDrtStopsLayerIds(drtStops);
            this.clearedFacilityLinks = clearedFacilityLinks != null
                    ? new HashMap<>(clearedFacilityLinks)
                    : Collections.emptyMap();
            this.counts = c != null ? new ArrayList<>(c) : Collections.emptyList();
            this.nodes = n != null ? new ArrayList<>(n) : Collections.emptyList();
            this.links = l != null ? new ArrayList<>(l) : Collections.emptyList();
            this.facilities = f != null ? new ArrayList<>(f) : Collections.emptyList();
            this.stops = s != null ? new ArrayList<>(s) : Collections.emptyList();
            // Lines are cloned, so later edits to the originals do not change what undo restores.
            this.lines = ptLines != null
                    ? ptLines.stream().map(UndoRedoManager.this::clonePtLine).collect(Collectors.toList())
                    : Collections.emptyList();
            // The owners are moved onto the clones by position. Example: originals [L1, L2] with
            // owners {L1: "t1"} give clones [C1, C2] and pins {C1: "t1"}.
            this.lineLayerIds = new HashMap<>();
            if (ptLines != null) {
                int index = 0;
                for (PtLine original : ptLines) {
                    String owner = originalLineOwners.get(original);
                    // An original without an owner leaves its clone unpinned.
                    if (owner != null && index < lines.size())
                        this.lineLayerIds.put(lines.get(index), owner);
                    index++;
                }
            }
            this.persons = p != null ? new ArrayList<>(p) : Collections.emptyList();
            this.annotations = a != null ? new ArrayList<>(a) : Collections.emptyList();
            this.drtAreas = drtAreas != null ? new ArrayList<>(drtAreas) : Collections.emptyList();
            this.drtStops = drtStops != null ? new ArrayList<>(drtStops) : Collections.emptyList();
            // Collect the departures of the deleted lines to find their vehicles.
            List<PtDeparture> allDeps = new ArrayList<>();
            // Departures of all routes of the original lines.
            if (ptLines != null) {
                for (PtLine line : ptLines)
                    for (PtRoute r : line.getRoutes().values())
                        allDeps.addAll(r.getPtDepartures().values());
            }
            // Vehicles belong to the first recorded line owner, or else to the
            // lines' current owner.
            this.vehiclesOwner = !this.lineLayerIds.isEmpty()
                    ? transitLayerFromId(this.lineLayerIds.values().iterator().next())
                    : transitOwnerOfLines(ptLines);
            // Resolved against that owner's vehicle container.
            this.associatedVehicles = extractVehiclesFromDepartures(allDeps, vehiclesOwner);
        }
        @Override public void restore() {
            // Nodes are added first so links find their endpoints.
            for (Node n : nodes) {
                Network net = networkFromId(nodeLayerIds.get(n));
                // Already present ids are skipped.
                if (net != null && !net.getNodes().containsKey(n.getId())) net.addNode(n);
            }
            for (Link l : links) {
                Network net = networkFromId(linkLayerIds.get(l));
                // Links with an id already present are skipped.
                if (net != null && !net.getLinks().containsKey(l.getId())) net.addLink(l);
            }
            for (Facility f : facilities) {
                FacilitiesManager owner = facilitiesLayerFromId(facilitiesLayerIds.get(f));
                // Facilities are re-added to their pinned or fallback layer.
                if (owner != null) owner.getFacilities().addFacility(f);
            }
            // Every facilities layer rebuilds its spatial index, not only the touched ones.
            for (FacilitiesManager facilitiesLayer : panel.getFacilitiesLayers())
                facilitiesLayer.buildSpatialIndex();
            // Stops go back before lines, so the lines' routes find their stops.
            for (PtStopFacility s : stops) {
                TransitManager owner = transitLayerFromId(stopLayerIds.get(s));
                if (owner != null) owner.getTransitSchedule().addStopFacility(s);
            }
            Set<TransitManager> touched = new HashSet<>();
            for (PtLine line : lines) {
                TransitManager owner = transitLayerFromId(lineLayerIds.get(line));
                if (owner == null) continue;
                // A new clone is added each time, so the stored clones stay unchanged.
                owner.getTransitSchedule().addPtLine(clonePtLine(line));
                // Layers that got lines back rebuild their route lookup.
                touched.add(owner);
            }
            for (TransitManager owner : touched)
                owner.rebuildRouteToLineMap();
            for (Person p : persons) {
                PopulationManager populationOwner = populationLayerFromId(personLayerIds.get(p));
                // Persons are re-added to their pinned or fallback population.
                if (populationOwner != null) populationOwner.getPopulation().addPerson(p);
            }
            for (CountStation c : counts) {
                CountsManager owner = countsLayerFromId(countsLayerIds.get(c));
                // Stations are re-added to their pinned or fallback layer.
                if (owner != null) owner.addCountStation(c);
            }
            // Annotations are re-added only when the panel has an annotation manager.
            if (panel.getAnnotationManager() != null) {
                for (AnnotationManager.Annotation a : annotations) {
                    panel.getAnnotationManager().addAnnotation(a);
                }
            }
            for (DrtAreaManager.DrtPolygon area : drtAreas) {
                DrtAreaManager owner = drtAreaLayerFromId(drtAreasLayerIds.get(area));
                // holds() keeps a polygon from being added twice.
                if (owner != null && !owner.holds(area)) owner.getPolygons().add(area);
            }
            for (PtStopFacility s : drtStops) {
                DrtStopsManager owner = drtStopsLayerFromId(drtStopsLayerIds.get(s));
                // DRT stops are re-added to their pinned or fallback layer.
                if (owner != null) owner.getDrtSchedule().addStopFacility(s);
            }
            // Every DRT stops layer rebuilds its spatial index.
            for (DrtStopsManager drtStopsLayer : panel.getDrtStopsLayers())
                drtStopsLayer.buildSpatialIndex();
            // Facility link ids are restored after the links are back.
            for (Map.Entry<Facility, Id<Link>> e : clearedFacilityLinks.entrySet())
                e.getKey().setLinkId(e.getValue());
            // Vehicles missing from the owner's container are re-added.
            restoreLightweightVehicles(associatedVehicles, vehiclesOwner);
        }
    }

	// -------------------------------------------------------------------------
	// Action classes
	// -------------------------------------------------------------------------

	// ---- Elements Restored ----
	private class ElementsRestoredAction implements UndoableAction {
		final Map<CountStation, String> countsLayerIds;
		final Map<Facility, String> facilitiesLayerIds;
		final Map<Node, String> nodeLayerIds;
		final Map<Link, String> linkLayerIds;
		final Map<Person, String> personLayerIds;
		final Map<PtStopFacility, String> stopLayerIds;
		final Map<PtLine, String> lineLayerIds;
		final Map<DrtAreaManager.DrtPolygon, String> drtAreasLayerIds;
		/**
		 * The transit layer the lines' vehicles are removed from.
		 */
		final TransitManager vehiclesOwner;
		final List<Node> nodes;
		final List<Link> links;
		final List<Person> persons;
		final List<PtStopFacility> stops;
		/**
		 * The line objects as given, not cloned.
		 */
		final List<PtLine> lines;
		final List<Facility> facilities;
		final List<CountStation> countStations;
		final List<AnnotationManager.Annotation> annotations;
		final List<DrtAreaManager.DrtPolygon> drtAreas;
		final List<PtStopFacility> drtStops;
		/**
		 * Owner pins for DRT stops, passed from the deleted action.
		 */
		final Map<PtStopFacility, String> drtStopsLayerIds;
		final Map<Facility, Id<Link>> clearedFacilityLinks;
		final List<Vehicle> associatedVehicles;

		ElementsRestoredAction(Collection<Node> n, Collection<Link> l, Collection<Facility> f, Collection<PtStopFacility> s, Collection<PtStopFacility> drtStops, Collection<PtLine> ptLines, Collection<Person> p, Collection<CountStation> c, Collection<AnnotationManager.Annotation> a, Collection<DrtAreaManager.DrtPolygon> drtAreas, Map<Facility, Id<Link>> clearedFacilityLinks, Map<CountStation, String> countsLayerIds, Map<Facility, String> facilitiesLayerIds, Map<Node, String> nodeLayerIds, Map<Link, String> linkLayerIds, Map<PtStopFacility, String> stopLayerIds, Map<PtLine, String> lineLayerIds, Map<Person, String> personLayerIds, Map<DrtAreaManager.DrtPolygon, String> drtAreasLayerIds, Map<PtStopFacility, String> drtStopsLayerIds) {
			// Each pin map is copied if given, else captured from the panel now.
			this.drtAreasLayerIds = drtAreasLayerIds != null ? new HashMap<>(drtAreasLayerIds) : captureDrtAreaLayerIds(drtAreas);
			this.nodeLayerIds = nodeLayerIds != null ? new HashMap<>(nodeLayerIds) : captureNetworkLayerIdsForNodes(n);
			this.linkLayerIds = linkLayerIds != null ? new HashMap<>(linkLayerIds) : captureNetworkLayerIdsForLinks(l);
			this.countsLayerIds = countsLayerIds != null ? new HashMap<>(countsLayerIds) : captureCountsLayerIds(c);
			this.facilitiesLayerIds = facilitiesLayerIds != null ? new HashMap<>(facilitiesLayerIds) : captureFacilitiesLayerIds(f);
			this.clearedFacilityLinks = clearedFacilityLinks != null ? new HashMap<>(clearedFacilityLinks) : Collections.<Facility, Id<Link>>emptyMap();
			this.nodes = n != null ? new ArrayList<>(n) : Collections.<Node>emptyList();
			this.links = l != null ? new ArrayList<>(l) : Collections.<Link>emptyList();
			this.persons = p != null ? new ArrayList<>(p) : Collections.<Person>emptyList();
			this.personLayerIds = personLayerIds != null ? new HashMap<>(personLayerIds) : capturePopulationLayerIds(persons);
			this.stops = s != null ? new ArrayList<>(s) : Collections.<PtStopFacility>emptyList();
			// Lines are kept as given, so redo removes them by id.
			this.lines = ptLines != null ? new ArrayList<>(ptLines) : Collections.<PtLine>emptyList();
			this.stopLayerIds = stopLayerIds != null ? new HashMap<>(stopLayerIds) : captureTransitLayerIdsForStops(stops);
			this.lineLayerIds = lineLayerIds != null ? new HashMap<>(lineLayerIds) : captureTransitLayerIdsForLines(lines);
			this.facilities = f != null ? new ArrayList<>(f) : Collections.<Facility>emptyList();
			this.countStations = c != null ? new ArrayList<>(c) : Collections.<CountStation>emptyList();
			this.annotations = a != null ? new ArrayList<>(a) : Collections.<AnnotationManager.Annotation>emptyList();
			this.drtAreas = drtAreas != null ? new ArrayList<>(drtAreas) : Collections.<DrtAreaManager.DrtPolygon>emptyList();
			this.drtStops = drtStops != null ? new ArrayList<>(drtStops) : Collections.<PtStopFacility>emptyList();
			// Captured from the panel when no map is passed.
			this.drtStopsLayerIds = drtStopsLayerIds != null ? new HashMap<>(drtStopsLayerIds) : captureDrtStopsLayerIds(this.drtStops);
			List<PtDeparture> allDeps = new ArrayList<>();
			if (ptLines != null) {
				for (PtLine line : ptLines)
					for (PtRoute r : line.getRoutes().values())
						allDeps.addAll(r.getPtDepartures().values());
			}
			// The first line with a current owner, else the edit transit layer.
			this.vehiclesOwner = transitOwnerOfLines(lines);
			// Vehicles used by the lines' departures.
			this.associatedVehicles = extractVehiclesFromDepartures(allDeps, this.vehiclesOwner);
		}

		@Override public void restore() {
			for (Person p : persons) {
				// A null pin falls back to the edit population layer.
				PopulationManager populationOwner = populationLayerFromId(personLayerIds.get(p));
				// Only remove the person if the layer still holds this exact instance.
				if (populationOwner != null
					&& populationOwner.getPopulation().getPersons().get(p.getId()) == p)
					populationOwner.removePersons(Collections.singleton(p.getId()));
			}
			// Stops are grouped by layer so each layer removes its set in one call.
			Map<TransitManager, Set<Id<PtStopFacility>>> stopsByOwner = new HashMap<>();
			for (PtStopFacility stop : stops) {
				TransitManager owner = transitLayerFromId(stopLayerIds.get(stop));
				// A stop is removed only if its layer still holds this exact object.
				if (owner != null && owner.getTransitSchedule().getFacilities().get(stop.getId()) == stop)
					stopsByOwner.computeIfAbsent(owner, k -> new HashSet<>()).add(stop.getId());
			}
			for (Map.Entry<TransitManager, Set<Id<PtStopFacility>>> e : stopsByOwner.entrySet())
				e.getKey().removeStopsFromScheduleFast(e.getValue());
			for (PtLine line : lines) {
				TransitManager owner = transitLayerFromId(lineLayerIds.get(line));
				if (owner == null) continue;
				// Lines are removed by id together with their associated data.
				owner.removeTransitLineAndAssociatedData(line.getId());
			}
			for (PtStopFacility stop : drtStops) {
				DrtStopsManager owner = drtStopsLayerFromId(drtStopsLayerIds.get(stop));
				// Removed only if the layer still holds this exact stop.
				if (owner != null && owner.getDrtSchedule().getFacilities().get(stop.getId()) == stop) {
					owner.getDrtSchedule().getFacilities().remove(stop.getId());
					owner.buildSpatialIndex();
				}
			}
			// Only facilities with a recorded layer are removed; facilities without an entry in
			// this map stay.
			for (Map.Entry<Facility, String> entry : facilitiesLayerIds.entrySet()) {
				FacilitiesManager owner = facilitiesLayerFromId(entry.getValue());
				if (owner != null)
					owner.removeFacilities(Collections.singleton(entry.getKey().getId()));
			}
			// Stations are removed from their pinned or fallback layer.
			for (CountStation cs : countStations) {
				CountsManager owner = countsLayerFromId(countsLayerIds.get(cs));
				if (owner != null)
					owner.removeCountStation(cs);
			}
			// Annotations are removed only when the panel has an annotation manager.
			if (panel.getAnnotationManager() != null)
				for (AnnotationManager.Annotation ann : annotations)
					panel.getAnnotationManager().removeAnnotation(ann);
			// Polygons are removed from their pinned or fallback layer.
			for (DrtAreaManager.DrtPolygon area : drtAreas) {
				DrtAreaManager owner = drtAreaLayerFromId(drtAreasLayerIds.get(area));
				if (owner != null)
					owner.getPolygons().remove(area);
			}
			// Links are removed before nodes, and only if the network holds this exact link.
			for (Link l : links) {
				Network net = networkFromId(linkLayerIds.get(l));
				if (net != null && net.getLinks().get(l.getId()) == l)
					net.removeLink(l.getId());
			}
			// Nodes go last, once no link refers to them.
			for (Node n : nodes) {
				Network net = networkFromId(nodeLayerIds.get(n));
				if (net != null && net.getNodes().get(n.getId()) == n)
					net.removeNode(n.getId());
			}
			// Clear the link bindings recorded for these facilities.
			for (Facility f : clearedFacilityLinks.keySet()) {
				// Facilities lose their link id again, as after the original deletion.
				f.setLinkId(null);
			}
			// Vehicles are removed from the container.
			removeLightweightVehicles(associatedVehicles, vehiclesOwner);
		}
	}

	// ---- Facility Move ----
	private class FacilityMoveAction implements UndoableAction {
		/**
		 * The live facility.
		 */
		final Facility facility;
		/**
		 * A copy of its coordinate, or null.
		 */
		final MStudioCoord savedFacilityCoord;
		/**
		 * Coordinates of every activity that points to this facility, keyed by element id.
		 */
		final Map<PlanElementId, MStudioCoord> savedActivityCoords = new HashMap<>();

		FacilityMoveAction(Facility f) {
			this.facility = f;
			// A null facility or coordinate leaves this null, which makes restore a no-op.
			this.savedFacilityCoord = (f != null && f.getCoord() != null) ? new MStudioCoord(f.getCoord().getX(), f.getCoord().getY()) : null;
			// The scan runs in the constructor, so the activities' positions are read before the
			// move.
			findAndSaveAssociatedActivities(f != null ? f.getId() : null);
		}

		private void findAndSaveAssociatedActivities(Id<Facility> facilityIdToFind) {
			// A null id means nothing to scan.
			if (facilityIdToFind == null) return;
			// Every person in every population layer is scanned; the cost grows with the total
			// number of plan elements.
			for (PopulationManager populationLayer : panel.getPopulationLayers()) {
				// Layers without a population are skipped.
				if (populationLayer.getPopulation() == null) continue;
				for (Person person : populationLayer.getPopulation().getPersons().values()) {
					for (int planIdx = 0; planIdx < person.getPlans().size(); planIdx++) {
						Plan plan = person.getPlans().get(planIdx);
						for (int elemIdx = 0; elemIdx < plan.getPlanElements().size(); elemIdx++) {
							PlanElement pe = plan.getPlanElements().get(elemIdx);
							// Activities are matched by facility id.
							if (pe instanceof PlanActivity act && facilityIdToFind.equals(act.getFacilityId())) {
								// The layer builds the id used later by personOf.
								PlanElementId actId = populationLayer.planElementId(person, planIdx, elemIdx);
								// A copy of the activity's current coordinate.
								savedActivityCoords.put(actId, new MStudioCoord(act.getCoord().getX(), act.getCoord().getY()));
							}
						}
					}
				}
			}
		}

		@Override public void restore() {
			// No saved coordinate: nothing to restore.
			if (savedFacilityCoord == null || facility == null) return;
			// The facility moves back first.
			facility.setCoord(savedFacilityCoord);
			for (Map.Entry<PlanElementId, MStudioCoord> entry : savedActivityCoords.entrySet()) {
				PlanElementId actId = entry.getKey();
				MStudioCoord savedCoord = entry.getValue();
				// The person is looked up again through the saved id.
				Person p = personOf(actId);
				// A plan index past the end skips the entry.
				if (p != null && actId.planIndex() < p.getPlans().size()) {
					Plan plan = p.getPlans().get(actId.planIndex());
					// An element index past the end skips the entry.
					if (plan != null && actId.elementIndex() < plan.getPlanElements().size()) {
						PlanElement pe = plan.getPlanElements().get(actId.elementIndex());
						// The slot must still hold an activity.
						if (pe instanceof PlanActivity) {
							((PlanActivity) pe).setCoord(savedCoord);
						}
					}
				}
			}
		}
	}

	// ---- Person Created ----
	private class PersonCreatedAction implements UndoableAction {
		/**
		 * The created person's id.
		 */
		final Id<Person> personId;
		/**
		 * The population layer the person was created in.
		 */
		final PopulationTarget target;

		/**
		 * Pins the edit population layer as of now.
		 */
		PersonCreatedAction(Id<Person> personId) { this(personId, new PopulationTarget().id()); }
		PersonCreatedAction(Id<Person> personId, String layerId) {
			this.personId = personId;
			this.target = new PopulationTarget(layerId);
		}

		@Override public void restore() {
			PopulationManager owner = target.get();
			// A null id or missing layer makes restore a no-op.
			if (personId != null && owner != null) owner.removePersons(Collections.singleton(personId));
		}
	}

	// ---- Person Restored ----
	private class PersonRestoredAction implements UndoableAction {
		/**
		 * Person objects to re-add.
		 */
		final List<Person> persons;
		/**
		 * Owner pins per person, captured at construction if not given.
		 */
		final Map<Person, String> personLayerIds;

		PersonRestoredAction(List<Person> persons) { this(persons, null); }
		PersonRestoredAction(List<Person> persons, Map<Person, String> personLayerIds) {
			this.persons = persons;
			// Capturing only finds persons still in a layer, so this is built before they are
			// removed.
			this.personLayerIds = personLayerIds != null ? new HashMap<>(personLayerIds) : capturePopulationLayerIds(persons);
		}

		@Override public void restore() {
			// A null list makes restore a no-op.
			if (persons == null) return;
			for (Person p : persons) {
				// A missing pin falls back to the edit population layer.
				PopulationManager owner = populationLayerFromId(personLayerIds.get(p));
				if (owner != null)
					owner.getPopulation().addPerson(p);
			}
		}
	}

	// ---- Transit Lines Created ----
	private class TransitLinesCreatedAction implements UndoableAction {
		/**
		 * Copy of the created line ids.
		 */
		final List<Id<PtLine>> lineIds;
		/**
		 * Vehicles used by the lines, captured at construction.
		 */
		final List<Vehicle> associatedVehicles;
		/**
		 * Pinned layer of the lines.
		 */
		final TransitTarget target;

		/**
		 * Pins the edit transit layer as of now.
		 */
		TransitLinesCreatedAction(List<Id<PtLine>> ids) { this(ids, new TransitTarget().id()); }
		TransitLinesCreatedAction(List<Id<PtLine>> ids, String layerId) {
			this.lineIds = new ArrayList<>(ids);
			this.target = new TransitTarget(layerId);
			// The lines must already be in the pinned layer when this is built.
			TransitManager owner = target.get();
			List<PtDeparture> allDeps = new ArrayList<>();
			if (owner != null) {
				for (Id<PtLine> id : lineIds) {
					PtLine line = owner.getTransitSchedule().getPtLines().get(id);
					// Collects departures of every route of each created line.
					if (line != null) for (PtRoute r : line.getRoutes().values()) allDeps.addAll(r.getPtDepartures().values());
				}
			}
			// Null when the layer has no vehicles or none are found.
			this.associatedVehicles = extractVehiclesFromDepartures(allDeps, target.get());
		}

		@Override public void restore() {
			TransitManager owner = target.get();
			// No layer: nothing to remove.
			if (owner == null) return;
			// Each line is removed with its associated data.
			for (Id<PtLine> id : lineIds) owner.removeTransitLineAndAssociatedData(id);
			// Vehicles used by the lines are removed from the container.
			removeLightweightVehicles(associatedVehicles, owner);
		}
	}

	// ---- Lines State ----
	private class LinesStateAction implements UndoableAction {
		/**
		 * Clones of the lines to put back.
		 */
		final List<PtLine> savedLines;
		/**
		 * All line ids this action controls: saved ones are replaced, the others are removed.
		 */
		final List<Id<PtLine>> governedIds;
		/**
		 * Vehicles used by the saved lines.
		 */
		final List<Vehicle> associatedVehicles;
		/**
		 * Pinned layer.
		 */
		final TransitTarget target;
		/**
		 * Resolved once at construction; vehicles go back into this layer.
		 */
		final TransitManager vehiclesOwner;

		LinesStateAction(List<PtLine> l) { this(l, null); }
		LinesStateAction(List<PtLine> l, String layerId) { this(l, layerId, null); }
		LinesStateAction(List<PtLine> l, String layerId, List<Id<PtLine>> governedIds) {
			this.savedLines = l;
			// A given id wins; otherwise the owner is looked up from the first saved line.
			this.target = layerId != null ? new TransitTarget(layerId) : new TransitTarget(l != null && !l.isEmpty() ? l.get(0) : null);
			// An explicit list is copied.
			if (governedIds != null) {
				this.governedIds = new ArrayList<>(governedIds);
			} else {
				this.governedIds = new ArrayList<>();
				// By default the action governs exactly the saved lines.
				for (PtLine line : savedLines) {
					if (line != null) this.governedIds.add(line.getId());
				}
			}
			List<PtDeparture> allDeps = new ArrayList<>();
			// Departures of every route of every saved line.
			for (PtLine line : savedLines)
				if (line != null) for (PtRoute r : line.getRoutes().values()) allDeps.addAll(r.getPtDepartures().values());
			this.vehiclesOwner = target.get();
			this.associatedVehicles = extractVehiclesFromDepartures(allDeps, vehiclesOwner);
		}

		@Override public void restore() {
			TransitManager owner = target.get();
			// No layer: nothing to restore.
			if (owner == null) return;
			Set<Id<PtLine>> saved = new HashSet<>();
			for (PtLine sl : savedLines) {
				// The current version is removed before a new clone is added, so the saved clone
				// stays unchanged.
				owner.removeTransitLineAndAssociatedData(sl.getId());
				owner.getTransitSchedule().addPtLine(clonePtLine(sl));
				saved.add(sl.getId());
			}
			// Governed lines that are not saved are removed. Example: governed {L1, L2} and saved
			// [L1]: L1 is replaced, L2 is removed.
			for (Id<PtLine> id : governedIds) {
				if (!saved.contains(id)) owner.removeTransitLineAndAssociatedData(id);
			}
			// The route lookup is rebuilt once after all changes.
			owner.rebuildRouteToLineMap();
			// Missing vehicles are re-added.
			restoreLightweightVehicles(associatedVehicles, vehiclesOwner);
		}
	}

	// ---- Line Rename ----
	private class LineRenameAction implements UndoableAction {
		/**
		 * The line id before the rename.
		 */
		final Id<PtLine> oldId;
		/**
		 * The line id after the rename.
		 */
		final Id<PtLine> newId;
		final TransitTarget target;

		/**
		 * Pins the edit transit layer as of now.
		 */
		LineRenameAction(Id<PtLine> o, Id<PtLine> n) { this(o, n, new TransitTarget().id()); }
		LineRenameAction(Id<PtLine> o, Id<PtLine> n, String layerId) { this.oldId = o; this.newId = n; this.target = new TransitTarget(layerId); }

		@Override public void restore() {
			TransitManager owner = target.get();
			// Renames from newId back to oldId; the inverse swaps them.
			if (owner != null) owner.renameTransitLine(newId, oldId);
		}
	}

/**
 * Encapsulates undo/redo management for {@link QuavaRioGuiApp}.
 *
 * <p>Each {@link UndoableAction} records enough state to restore the data touched by one
 * user-initiated change.
 */

    /** Captured transfer times of a single stop (from/to entries that involve the stop). */
    private class TransferTimesEditAction implements UndoableAction {
        /**
         * The stop whose transfer times are restored.
         */
        final Id<PtStopFacility> stopId;
        /* from this stop to other stops: <toStop, time> */
        final Map<Id<PtStopFacility>, Double> savedFrom;
        /* from other stops to this stop: <fromStop, time> */
        final Map<Id<PtStopFacility>, Double> savedTo;
        /**
         * Pinned layer.
         */
        final TransitTarget target;

        TransferTimesEditAction(Id<PtStopFacility> stopId,
                                Map<Id<PtStopFacility>, Double> savedFrom,
                                Map<Id<PtStopFacility>, Double> savedTo) {
            // Pins the edit transit layer as of now.
            this(stopId, savedFrom, savedTo, new TransitTarget().id());
        }

        TransferTimesEditAction(Id<PtStopFacility> stopId,
                                Map<Id<PtStopFacility>, Double> savedFrom,
                                Map<Id<PtStopFacility>, Double> savedTo, String layerId) {
            this.stopId = stopId;
            this.target = new TransitTarget(layerId);
            // Null maps become empty maps.
            this.savedFrom = savedFrom != null ? new HashMap<>(savedFrom) : new HashMap<>();
            this.savedTo = savedTo != null ? new HashMap<>(savedTo) : new HashMap<>();
        }

        @Override public void restore() {
            // Remove every transfer time involving this stop, then replay the saved pairs.
            TransitManager owner = target.get();
            // No layer: nothing to restore.
            if (owner == null) return;
            PtSchedule ps = owner.getTransitSchedule();
            // Entries from this stop are removed.
            ps.getMinimumTransferTimes().remove(stopId);
            // Entries to this stop are removed from every other stop's map.
            for (var m : ps.getMinimumTransferTimes().values()) m.remove(stopId);
            for (var e : savedFrom.entrySet())
                ps.setMinimumTransferTime(stopId, e.getKey(), e.getValue());
            for (var e : savedTo.entrySet())
                ps.setMinimumTransferTime(e.getKey(), stopId, e.getValue());
        }
    }

    /** Restores the complete minimumTransferTimes map of a schedule. */
    private class AllTransferTimesEditAction implements UndoableAction {
        /**
         * The full nested map; not copied again here.
         */
        final Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> savedTimes;
        /**
         * Pinned layer.
         */
        final TransitTarget target;

        AllTransferTimesEditAction(Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> savedTimes) {
            // Pins the edit transit layer as of now.
            this(savedTimes, new TransitTarget().id());
        }

        AllTransferTimesEditAction(Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> savedTimes,
                                   String layerId) {
            this.savedTimes = savedTimes;
            this.target = new TransitTarget(layerId);
        }

        @Override public void restore() {
            TransitManager owner = target.get();
            // No layer: nothing to restore.
            if (owner == null) return;
            PtSchedule ps = owner.getTransitSchedule();
            // The live map is emptied, so pairs added since the record are gone.
            ps.getMinimumTransferTimes().clear();
            for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> entry :
                    savedTimes.entrySet()) {
                for (Map.Entry<Id<PtStopFacility>, Double> inner : entry.getValue().entrySet()) {
                    // Each saved pair is set through the schedule's setter.
                    ps.setMinimumTransferTime(entry.getKey(), inner.getKey(), inner.getValue());
                }
            }
        }
    }

    /** Undoes the creation of vehicles and vehicle types by removing them again. */
    private class MissingVehiclesCreatedAction implements UndoableAction {
        /**
         * The vehicles that were created.
         */
        final List<Vehicle> createdVehicles;
        /**
         * The vehicle types that were created.
         */
        final List<VehicleType> createdTypes;
        /**
         * Pinned layer; a null id resolves to the edit transit layer.
         */
        final TransitTarget target;
        MissingVehiclesCreatedAction(List<Vehicle> createdVehicles, List<VehicleType> createdTypes,
                                     String layerId) {
            // Null lists stay null.
            this.createdVehicles = createdVehicles != null ? new ArrayList<>(createdVehicles) : null;
            this.createdTypes = createdTypes != null ? new ArrayList<>(createdTypes) : null;
            this.target = new TransitTarget(layerId);
        }
        @Override public void restore() {
            TransitManager owner = target.get();
            // Vehicles are removed first.
            removeLightweightVehicles(createdVehicles, owner);
            // Types go second; types still used by a remaining vehicle are kept.
            removeLightweightVehicleTypes(createdTypes, owner);
        }
    }

    /** Restores the same vehicle and vehicle type objects that were removed. */
    private class MissingVehiclesRestoredAction implements UndoableAction {
        /**
         * The same vehicle objects that the created action removed.
         */
        final List<Vehicle> createdVehicles;
        final List<VehicleType> createdTypes;
        final TransitTarget target;
        MissingVehiclesRestoredAction(List<Vehicle> createdVehicles, List<VehicleType> createdTypes,
                                      String layerId) {
            // Null lists stay null.
            this.createdVehicles = createdVehicles != null ? new ArrayList<>(createdVehicles) : null;
            this.createdTypes = createdTypes != null ? new ArrayList<>(createdTypes) : null;
            this.target = new TransitTarget(layerId);
        }
        @Override public void restore() {
            TransitManager owner = target.get();
            // Types first, so the vehicles find their types registered.
            restoreLightweightVehicleTypes(createdTypes, owner);
            // Vehicles are re-added if missing.
            restoreLightweightVehicles(createdVehicles, owner);
        }
    }

    /** Restores the serialized schedule and vehicles of one transit layer. */
    private class TransitLayerSnapshotAction implements UndoableAction {
        /**
         * Null means no schedule was loaded at capture time.
         */
        final byte[] scheduleData;
        /**
         * Null means the layer had no vehicles container.
         */
        final byte[] vehicleData;
        /**
         * Pinned layer.
         */
        final TransitTarget target;
        TransitLayerSnapshotAction(byte[] scheduleData, byte[] vehicleData, String layerId) {
            this.scheduleData = scheduleData;
            this.vehicleData = vehicleData;
            this.target = new TransitTarget(layerId);
        }
        @Override public void restore() throws Exception {
            TransitManager owner = target.get();
            // No layer: nothing to restore.
            if (owner == null) return;
            if (scheduleData != null) {
                // Reads the saved schedule back through a temp file.
                readFromBytes(scheduleData, f -> owner.loadTransitSchedule(f, msg -> {}, false));
            } else {
                // A null schedule snapshot clears the layer's schedule.
                owner.clearSchedule();
            }
            if (vehicleData != null) {
                // Null vehicle data leaves the current vehicles as they are.
                readFromBytes(vehicleData, f -> owner.loadVehicles(f, true, msg -> {}));
            }
            // The route lookup is rebuilt after loading.
            owner.rebuildRouteToLineMap();
        }
    }

    /** Restores the serialized vehicles of one transit layer and refreshes open vehicle editors. */
    private class VehiclesSnapshotAction implements UndoableAction {
        /**
         * Serialized vehicles of the layer.
         */
        final byte[] vehicleData;
        /**
         * Pinned layer.
         */
        final TransitTarget target;
        VehiclesSnapshotAction(byte[] vehicleData, String layerId) {
            this.vehicleData = vehicleData;
            this.target = new TransitTarget(layerId);
        }
        @Override public void restore() throws Exception {
            TransitManager owner = target.get();
            // No layer: nothing to restore.
            if (owner == null) return;
            // Reloads the whole vehicles container from the bytes.
            readFromBytes(vehicleData, f -> owner.loadVehicles(f, true, msg -> {}));
            // Rebuilt after the vehicles change.
            owner.rebuildRouteToLineMap();
            for (Window w : Window.getWindows()) {
                // Only visible transit vehicle editors are refreshed.
                if (w instanceof EditorDialogTransitVehicles && w.isVisible()) {
                    SwingUtilities.invokeLater(() -> ((EditorDialogTransitVehicles) w).refreshAfterUndo());
                }
            }
        }
    }

    /** Maps the index of each element of {@code list} that is (by identity) in {@code wanted} to that element. */
    private static <T> TreeMap<Integer, T> positionsOf(List<T> list, Collection<T> wanted) {
        // An identity set, so equal but distinct objects are not matched.
        Set<T> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(wanted);
        // Ascending by index, which the re-insert and remove loops rely on.
        TreeMap<Integer, T> positions = new TreeMap<>();
        for (int i = 0; i < list.size(); i++) {
            // Example: list [a, b, c, d] and wanted {b, d} give {1: b, 3: d}.
            if (set.contains(list.get(i))) positions.put(i, list.get(i));
        }
        return positions;
    }

    /** Restores edited network change events from copies taken before the edit. */
    private class ChangeEventsChangedAction implements UndoableAction {
        /**
         * The set the events belong to.
         */
        final NetworkChangeEventsSet set;
        /**
         * Live event → copy taken before the edit, keyed by identity.
         */
        final IdentityHashMap<NetworkChangeEvent, NetworkChangeEvent> saved = new IdentityHashMap<>();
        ChangeEventsChangedAction(NetworkChangeEventsSet set) {
            this.set = set;
        }
        /** Saves a copy of the event unless one is already saved. */
        void add(NetworkChangeEvent e) {
            // Only the first copy of each event is kept, so the pre-edit state wins over later
            // calls.
            saved.computeIfAbsent(e, k -> k.copy());
        }
        @Override public void restore() {
            for (Map.Entry<NetworkChangeEvent, NetworkChangeEvent> entry : saved.entrySet()) {
                // Each live event takes its values back from its copy.
                entry.getKey().restoreFrom(entry.getValue());
            }
            // Tables listing the events are refreshed.
            app.refreshChangeEventsAndHouseholdsTables();
        }
        /** Captures the current state of the same events. */
        ChangeEventsChangedAction inverse() {
            // A new action for the same set.
            ChangeEventsChangedAction inv = new ChangeEventsChangedAction(set);
            // Copies each event as it is now.
            for (NetworkChangeEvent e : saved.keySet()) inv.add(e);
            return inv;
        }
    }

    /** Restores edited households from copies taken before the edit. */
    private class HouseholdsChangedAction implements UndoableAction {
        /**
         * The layer whose households container is read on restore.
         */
        final PopulationManager layer;
        /**
         * Live household → copy taken before the edit, keyed by identity.
         */
        final IdentityHashMap<Household, Household> saved = new IdentityHashMap<>();
        HouseholdsChangedAction(PopulationManager layer) {
            this.layer = layer;
        }
        /** Saves a copy of the household unless one is already saved. */
        void add(Household h) {
            // The copy keeps the household's current id; only the first copy counts.
            saved.computeIfAbsent(h, k -> k.copy(k.getId()));
        }
        @Override public void restore() {
            // Reads the current container.
            Households households = layer.getHouseholds();
            for (Map.Entry<Household, Household> entry : saved.entrySet()) {
                Household h = entry.getKey();
                // The live household takes its values back from the copy.
                h.restoreFrom(entry.getValue());
                // If the live household's id still differs from the copy's and it is registered
                // under its current id, the registry entry is renamed to the copy's id.
                if (!h.getId().equals(entry.getValue().getId()) && households.get(h.getId()) == h) {
                    households.rename(h, entry.getValue().getId());
                }
            }
            // Tables listing households are refreshed.
            app.refreshChangeEventsAndHouseholdsTables();
        }
        /** Captures the current state of the same households. */
        HouseholdsChangedAction inverse() {
            // A new action for the same layer.
            HouseholdsChangedAction inv = new HouseholdsChangedAction(layer);
            // Copies each household as it is now.
            for (Household h : saved.keySet()) inv.add(h);
            return inv;
        }
    }

    /** Re-inserts removed households at their former positions. */
    private static class HouseholdsRemovedAction implements UndoableAction {
        /**
         * Layer whose households container gets the re-inserted entries.
         */
        final PopulationManager layer;
        /**
         * Index each household had before removal, ascending.
         */
        final TreeMap<Integer, Household> removedAt;
        /**
         * Run after re-insertion.
         */
        final Runnable refresh;
        private HouseholdsRemovedAction(PopulationManager layer, TreeMap<Integer, Household> removedAt,
                                        Runnable refresh) {
            this.layer = layer;
            this.removedAt = removedAt;
            this.refresh = refresh;
        }
        @Override public void restore() {
            // Reads the current container.
            Households households = layer.getHouseholds();
            // The ordered list that is changed and written back.
            List<Household> ordered = households.inOrder();
            for (Map.Entry<Integer, Household> entry : removedAt.entrySet()) {
                // Math.min clamps to the end. Example: a list of size 2 and removedAt {0, 5}:
                // insert at 0, then append at 3.
                ordered.add(Math.min(entry.getKey().intValue(), ordered.size()), entry.getValue());
            }
            // The container takes the new order.
            households.replaceAll(ordered);
            // Refreshes the tables.
            refresh.run();
        }
    }


    // -------------------------------------------------------------------------
    // Full-snapshot helpers (used by FullSnapshotAction)
    // -------------------------------------------------------------------------

    /** Writes data to, or reads data from, a file. */
    @FunctionalInterface
    private interface FileAction { void run(File f) throws Exception; }

    /**
     * Captures the complete current state as a {@link Snapshot} together with the view transform, and restores both.
     */
    private class FullSnapshotAction implements UndoableAction {
        /**
         * The serialized state of all layers at capture time.
         */
        final Snapshot snapshot;
        /**
         * View position and zoom at capture time.
         */
        final double   tx, ty, scale;

        FullSnapshotAction() throws Exception {
            // Logged because capture can take long on large data.
            System.err.println("[Undo/Redo] Capturing full snapshot (heavy: serializing all loaded data).");
            // Runs behind the blocking progress popup with busy set.
            snapshot = heavyWork("Saving the current state\u2026", s -> captureCurrentState(s));
            // The view transform is read after the capture.
            tx       = panel.getViewState().getTranslateX();
            ty       = panel.getViewState().getTranslateY();
            scale    = panel.getViewState().getScale();
        }

        @Override public void restore() throws Exception {
            // Parses the snapshot behind the progress popup; these parts change no live layer.
            Prepared p = heavyWork("Reading the snapshot\u2026", s -> prepare(snapshot, s));
            // Applies the parsed data to the live layers.
            restoreState(snapshot, p);
            // Runs after restoreState's own view reset, so the view from capture time is the one
            // that stays.
            panel.getViewState().setTransform(tx, ty, scale);
        }
    }

    /**
     * Runs a heavy worker behind the blocking progress popup and sets the {@code busy} flag while it runs.
     */
    private <T> T heavyWork(String firstMessage, BlockingProgress.Work<T> work) throws Exception {
        // The previous value is kept, so a nested call does not clear an outer busy flag.
        boolean wasBusy = busy;
        // While set, run and the UI entry points ignore new requests.
        busy = true;
        try {
            // The popup is titled with heavyTitle; the work reports progress through status.
            return BlockingProgress.run(app, heavyTitle, status -> {
                status.accept(firstMessage);
                // The first message is shown before the work starts.
                return work.run(status);
            });
        } finally {
            // Restored also when the work throws.
            busy = wasBusy;
        }
    }

    /**
     * Builds and serializes the complete current state. Heavy, so the callback reports what is currently being saved.
     */
    private Snapshot captureCurrentState(Consumer<String> status) throws Exception {
        // Each layer kind is written into its own per-layer map.
        Snapshot s = new Snapshot();

        status.accept("Saving the current state: networks\u2026");
        s.networkDataPerLayer = new LinkedHashMap<>();
        // Every network layer is written, including ones with a null network, which get a null
        // entry.
        for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
            Network net = nl.getNetwork();
            s.networkDataPerLayer.put(nl.getLayerId(),
                    net != null ? writeToBytes(f -> new NetworkWriter(net).write(f.getAbsolutePath()))
                            : null);
        }

        status.accept("Saving the current state: transit schedules\u2026");
        s.scheduleDataPerLayer = new LinkedHashMap<>();
        s.vehicleDataPerLayer  = new LinkedHashMap<>();
        // Schedule and vehicles are captured separately per transit layer.
        for (TransitManager tl : panel.getTransitLayers()) {
            s.scheduleDataPerLayer.put(tl.getLayerId(),
                    tl.isTransitScheduleLoaded()
                            ? writeToBytes(f -> tl.saveTransitSchedule(f)) : null);
            s.vehicleDataPerLayer.put(tl.getLayerId(),
                    tl.getVehicles() != null
                            ? writeToBytes(f -> tl.saveVehicles(f)) : null);
        }

        status.accept("Saving the current state: populations\u2026");
        s.populationDataPerLayer = new LinkedHashMap<>();
        // Layers without data get a null entry, which restoreState treats as "clear this layer".
        for (PopulationManager pl : panel.getPopulationLayers()) {
            s.populationDataPerLayer.put(pl.getLayerId(),
                    pl.hasData()
                            ? writeToBytes(f -> new PopulationWriter(pl.getPopulation())
                            .write(f.getAbsolutePath())) : null);
        }

        s.householdsPerLayer    = new LinkedHashMap<>();
        for (PopulationManager pl : panel.getPopulationLayers()) {
            // A new container holding the same household objects, not copies of them.
            Households copy = new Households();
            for (Household h : pl.getHouseholds().getHouseholds().values()) copy.add(h);
            s.householdsPerLayer.put(pl.getLayerId(), copy);
        }
        s.changeEventsPerLayer = new LinkedHashMap<>();
        for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
            // Change events are copied into a new set with no owner.
            NetworkChangeEventsSet copy = new NetworkChangeEventsSet(null);
            copy.copyFrom(nl.getChangeEvents());
            s.changeEventsPerLayer.put(nl.getLayerId(), copy);
        }
        // Signals belong to the network layer; capture a copy per layer.
        s.signalsPerLayer = new LinkedHashMap<>();
        for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
            // Signals are copied per network layer.
            s.signalsPerLayer.put(nl.getLayerId(), nl.getSignals().copy());
        }

        status.accept("Saving the current state: facilities, counts and the rest\u2026");
        s.facilitiesDataPerLayer = new LinkedHashMap<>();
        for (FacilitiesManager fl : panel.getFacilitiesLayers()) {
            // Unloaded facilities layers get a null entry.
            s.facilitiesDataPerLayer.put(fl.getLayerId(),
                    fl.isFacilitiesLoaded() ? writeToBytes(fl::saveFacilities) : null);
        }

        s.countsDataPerLayer = new LinkedHashMap<>();
        for (CountsManager cl : panel.getCountsLayers()) {
            // Counts layers without data get a null entry.
            s.countsDataPerLayer.put(cl.getLayerId(),
                    cl.hasData() ? writeToBytes(cl::saveCounts) : null);
        }

        s.drtStopsDataPerLayer = new LinkedHashMap<>();
        for (DrtStopsManager dl : panel.getDrtStopsLayers()) {
            // DRT stops layers without stops get a null entry.
            s.drtStopsDataPerLayer.put(dl.getLayerId(),
                    !dl.getAllDrtStops().isEmpty() ? writeToBytes(dl::saveStops) : null);
        }

        s.xyTimeDataPerLayer = new LinkedHashMap<>();
        for (XyTimeManager xl : panel.getXyTimeLayers()) {
            // XY-time layers without data get a null entry.
            s.xyTimeDataPerLayer.put(xl.getLayerId(),
                    xl.hasData() ? writeToBytes(xl::saveToFile) : null);
        }

        s.standaloneVehiclesPerLayer = new LinkedHashMap<>();
        for (VehiclesManager vl : panel.getVehiclesLayers()) {
            // Vehicles layers without data get a null entry.
            s.standaloneVehiclesPerLayer.put(vl.getLayerId(),
                    vl.hasData() ? writeToBytes(vl::saveVehicles) : null);
        }

        return s;
    }

    // =========================================================================
    // Heavy state restore (used by undo / redo)
    // =========================================================================

    private static final class Prepared {
        /**
         * Parsed networks keyed by layer id.
         */
        final Map<String, Network> networks = new HashMap<>();
        /**
         * Parsed schedules keyed by layer id.
         */
        final Map<String, TransitManager.ReadSchedule> schedules = new HashMap<>();
        /**
         * Parsed transit vehicles keyed by layer id.
         */
        final Map<String, Vehicles> transitVehicles = new HashMap<>();
        /**
         * Parsed facilities keyed by layer id.
         */
        final Map<String, Facilities> facilities = new HashMap<>();
        /**
         * Parsed populations keyed by layer id.
         */
        final Map<String, Population> populations = new HashMap<>();
    }

/**
 * Undo/redo for operations on networks, schedules, vehicles, facilities,
 * populations and further layer data.
 *
 * <p>A heavy snapshot keeps the serialised file contents of each affected
 * layer as bytes; restoring reads them back through temp files.
 */

    /**
     * Reads every serialised artefact in the snapshot into fresh objects.
     * Facilities are read before populations, so a population that sits
     * on top of a facilities layer is resolved against the facilities
     * object produced by {@link #facilitiesAfterRestore}.
     */
    private Prepared prepare(Snapshot s, Consumer<String> status) throws Exception {
        // These five kinds are parsed before any live layer is changed; counts, DRT stops, XY-time
        // and standalone vehicles are read directly in restoreState.
        Prepared p = new Prepared();

        // ----- Networks --------------------------------------------------------
        if (s.networkDataPerLayer != null) {
            status.accept("Reading networks…");
            // Only layers that exist now are read; snapshot entries for layers no longer present
            // are ignored.
            for (NetworkLayer l : panel.getNetworkLayerObjects()) {
                byte[] data = s.networkDataPerLayer.get(l.getLayerId());
                // A null entry means the layer had no network; nothing is parsed.
                if (data == null) continue;
                readFromBytes(data, f -> {
                    // A fresh network object for each layer.
                    Network net = MStudioNetworkUtils.createNetwork();
                    new NetworkReader(net).readFile(f.getAbsolutePath());
                    p.networks.put(l.getLayerId(), net);
                });
            }
        }

        // ----- Schedules + vehicles --------------------------------------------
        if (s.scheduleDataPerLayer != null) {
            status.accept("Reading transit schedules…");
            for (TransitManager l : panel.getTransitLayers()) {
                String id = l.getLayerId();
                byte[] scheduleBytes = s.scheduleDataPerLayer.get(id);
                // Parsed only when the layer had a schedule.
                if (scheduleBytes != null) {
                    readFromBytes(scheduleBytes,
                            f -> p.schedules.put(id,
                                    TransitManager.readTransitSchedule(f, m -> {})));
                }
                // Vehicles are parsed independently of the schedule.
                byte[] vehBytes = s.vehicleDataPerLayer != null
                        ? s.vehicleDataPerLayer.get(id) : null;
                if (vehBytes != null) {
                    readFromBytes(vehBytes,
                            f -> p.transitVehicles.put(id,
                                    TransitManager.readVehicles(f, m -> {})));
                }
            }
        }

        // ----- Facilities ------------------------------------------------------
        // Stored per facilities layer, so each layer restores its own container.
        if (s.facilitiesDataPerLayer != null) {
            status.accept("Reading facilities…");
            for (FacilitiesManager layer : panel.getFacilitiesLayers()) {
                byte[] data = s.facilitiesDataPerLayer.get(layer.getLayerId());
                // A null entry means the layer had no facilities.
                if (data == null) continue;
                readFromBytes(data,
                        f -> p.facilities.put(layer.getLayerId(),
                                FacilitiesManager.readFacilities(f, m -> {})));
            }
        }

        // ----- Populations -----------------------------------------------------
        if (s.populationDataPerLayer != null) {
            status.accept("Reading populations…");
            for (PopulationManager l : panel.getPopulationLayers()) {
                byte[] data = s.populationDataPerLayer.get(l.getLayerId());
                // A null entry means the population had no data.
                if (data == null) continue;

                // Facilities are parsed above, so a population can be linked to its freshly read
                // facilities.
                Facilities linked = facilitiesAfterRestore(s, p, l);
                readFromBytes(data, f -> {
                    // A temporary manager does the loading; only the resulting population is kept.
                    PopulationManager tempMgr = new PopulationManager();
                    p.populations.put(l.getLayerId(),
                            tempMgr.loadPopulation(linked, f, m -> {}, () -> false));
                });
            }
        }
        status.accept("Putting the data back…");
        return p;
    }

    /**
     * Returns the Facilities the population will be linked to after the
     * restore: the freshly-loaded one when the snapshot carried facilities
     * data for that layer, otherwise the current object.
     */
    private Facilities facilitiesAfterRestore(
            Snapshot s, Prepared p, PopulationManager pop) {
        // The facilities layer the population is linked to, if any.
        FacilitiesManager own = panel.facilitiesLayerFor(pop);
        // A population without a facilities layer is loaded without facilities.
        if (own == null) return null;
        if (s.facilitiesDataPerLayer != null
                && s.facilitiesDataPerLayer.containsKey(own.getLayerId())) {
            // The snapshot holds this layer's facilities, so the freshly parsed object is used; it
            // is null when the entry itself was null.
            return p.facilities.get(own.getLayerId());
        }
        // Otherwise the live facilities object stays in use.
        return own.getFacilities();
    }

    // =========================================================================
    // Apply a prepared snapshot to the live objects.
    // =========================================================================

    private void restoreState(Snapshot s, Prepared prepared) throws Exception {
        System.out.println("[Undo/Redo] Restoring state via Heavy Snapshot...");
        long startTime = System.currentTimeMillis();

        // The current view is remembered and set again at the end.
        double savedTx = panel.getViewState().getTranslateX();
        double savedTy = panel.getViewState().getTranslateY();
        double savedScale = panel.getViewState().getScale();
        // The selection may refer to objects that are about to be replaced.
        panel.getSelectionModel().clearSelection();

        // These managers are kept so they can be set again after the edit network is swapped.
        EventsProcessing savedEvents = panel.getEventsManager();
        TrainStatesProcessing savedTrains = panel.getTrainStatesManager();
        RailsimDynamicLinkAttributes savedDLA = panel.getRailsimDynamicLinkAttributes();

        // -- Networks -------------------------------------------------------------
        if (s.networkDataPerLayer != null) {
            System.out.println("  - Restoring Networks...");
            for (NetworkLayer layer : panel.getNetworkLayerObjects()) {
                // Layers that did not exist at capture time keep their data.
                if (!s.networkDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.networkDataPerLayer.get(layer.getLayerId());
                // A null entry leaves the network layer unchanged.
                if (data == null) continue;

                // Decided before the swap, by identity with the panel's edit layer.
                boolean isEditLayer = (layer == panel.getEditNetworkLayer());
                Network net = prepared.networks.get(layer.getLayerId());
                // Parsing produced nothing: the layer stays unchanged.
                if (net == null) continue;
                layer.setNetwork(net);

                if (isEditLayer) {
                    // The application switches to the new edit network.
                    app.setNetwork(net);
                    for (TransitManager tl : panel.getTransitLayers()) {
                        // Every transit layer is rebound to the network the panel assigns to it.
                        Network bound = panel.networkFor(tl);
                        if (bound != null) tl.setNetwork(bound);
                    }
                    // The edit transit layer is handed to the application again.
                    app.setTransitManager(panel.getEditTransitLayer());
                    // The three saved managers are set back after the network switch.
                    panel.setEventsManager(savedEvents);
                    panel.setTrainStatesManager(savedTrains);
                    panel.setDynamicLinkAttributes(savedDLA);
                }
            }
        }

        // -- Schedules ------------------------------------------------------------
        if (s.scheduleDataPerLayer != null) {
            System.out.println("  - Restoring Schedules...");
            for (TransitManager tl : panel.getTransitLayers()) {
                if (!s.scheduleDataPerLayer.containsKey(tl.getLayerId())) continue;
                byte[] scheduleBytes = s.scheduleDataPerLayer.get(tl.getLayerId());
                if (scheduleBytes != null) {
                    // The parsed schedule replaces the layer's schedule.
                    tl.adoptTransitSchedule(prepared.schedules.get(tl.getLayerId()), false);
                }
                Vehicles v = prepared.transitVehicles.get(tl.getLayerId());
                // Vehicles are adopted only when parsed.
                if (v != null) tl.adoptVehicles(v);
                // The route lookup is rebuilt for every transit layer in the snapshot.
                tl.rebuildRouteToLineMap();
            }
        }

        // -- Facilities -----------------------------------------------------------
        // The fresh Facilities instance is adopted into the existing layer;
        // a layer without data in the snapshot is cleared.
        if (s.facilitiesDataPerLayer != null) {
            System.out.println("  - Restoring Facilities...");
            for (FacilitiesManager layer : panel.getFacilitiesLayers()) {
                if (!s.facilitiesDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.facilitiesDataPerLayer.get(layer.getLayerId());
                // A null entry clears the layer's facilities.
                if (data == null) {
                    layer.getFacilities().getFacilities().clear();
                    layer.buildSpatialIndex();
                    continue;
                }
                // The parsed facilities become the layer's container.
                layer.adoptFacilities(prepared.facilities.get(layer.getLayerId()));
            }
        }

        // -- Populations ----------------------------------------------------------
        if (s.populationDataPerLayer != null) {
            System.out.println("  - Restoring Populations...");
            for (PopulationManager l : panel.getPopulationLayers()) {
                if (!s.populationDataPerLayer.containsKey(l.getLayerId())) continue;
                byte[] data = s.populationDataPerLayer.get(l.getLayerId());
                // A null entry clears the layer's persons.
                if (data == null) {
                    l.getPopulation().clearPersons();
                    l.buildSpatialIndices();
                    continue;
                }
                Population loaded = prepared.populations.get(l.getLayerId());
                // Parsing produced nothing: the layer stays unchanged.
                if (loaded == null) continue;
                l.setPopulation(loaded);
                // Spatial indices are rebuilt for the new population.
                l.buildSpatialIndices();

                // A non-empty restored population has its activities and legs drawn.
                if (!loaded.getPersons().isEmpty()) {
                    if (!l.getDrawActivities()) l.setDrawActivities(true);
                    if (!l.getDrawLegs()) l.setDrawLegs(true);
                }
            }
        }


        // --- Extended layer data restore ---

        // Households
        if (s.householdsPerLayer != null) {
            for (PopulationManager pl : panel.getPopulationLayers()) {
                Households snapHh = s.householdsPerLayer.get(pl.getLayerId());
                if (snapHh == null) continue;
                // A new container holding the snapshot's household objects, so the snapshot's own
                // container is not handed out.
                Households copy = new Households();
                for (Household hh : snapHh.getHouseholds().values()) {
                    copy.add(hh);
                }
                pl.setHouseholds(copy);
            }
        }

        // Change Events
        if (s.changeEventsPerLayer != null) {
            for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
                NetworkChangeEventsSet saved = s.changeEventsPerLayer.get(nl.getLayerId());
                if (saved == null) continue;
                // Copied into the layer's existing set, not replaced.
                nl.getChangeEvents().copyFrom(saved);
            }
        }

        // Signals
        if (s.signalsPerLayer != null) {
            for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
                SignalsData saved = s.signalsPerLayer.get(nl.getLayerId());
                if (saved == null) continue;
                // Copied into the layer's existing signals, not replaced.
                nl.getSignals().copyFrom(saved);
            }
        }

        // == Counts ============================================================
        if (s.countsDataPerLayer != null) {
            System.out.println("  - Restoring Counts...");
            for (CountsManager layer : panel.getCountsLayers()) {
                if (!s.countsDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.countsDataPerLayer.get(layer.getLayerId());
                // A null entry clears the layer's counts.
                if (data == null) {
                    layer.getCounts().getCounts().clear();
                    layer.buildSpatialIndex();
                } else {
                    // Loading from a temp file changes the layer's source file, so the real path
                    // is saved first.
                    File originalSource = layer.getSourceFile();
                    readFromBytes(data, f -> {
                        try {
                            layer.loadCounts(f, m -> {});
                        } catch (Exception e) {
                            // Wrapped because the file action lambda is called inside
                            // readFromBytes.
                            throw new RuntimeException(e);
                        }
                    });
                    layer.setSourceFile(originalSource); // WICHTIG: Pfad zurücksetzen!
                }
            }
        }

        // == DRT Stops =========================================================
        if (s.drtStopsDataPerLayer != null) {
            for (DrtStopsManager layer : panel.getDrtStopsLayers()) {
                if (!s.drtStopsDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.drtStopsDataPerLayer.get(layer.getLayerId());
                // Saved before loading and written back afterwards.
                File origin = layer.getSourceFile();
                if (data == null) {
                    // A null entry clears all DRT stops.
                    layer.clearAllStops();
                } else {
                    readFromBytes(data, f -> {
                        try {
                            layer.loadStops(f, m -> {});
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                // The original source file is written back in both cases.
                layer.setSourceFile(origin);
            }
        }

        // == X-Y-Times =========================================================
        if (s.xyTimeDataPerLayer != null) {
            for (XyTimeManager layer : panel.getXyTimeLayers()) {
                if (!s.xyTimeDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.xyTimeDataPerLayer.get(layer.getLayerId());
                // Saved before loading and written back afterwards.
                File origin = layer.getSourceFile();
                if (data == null) {
                    // A null entry clears the layer.
                    layer.clearData();
                } else {
                    readFromBytes(data, f -> {
                        try {
                            layer.loadSavedFile(f, m -> {});
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                // The original source file is written back in both cases.
                layer.setSourceFile(origin);
            }
        }

        // == Standalone Vehicles ==============================================
        if (s.standaloneVehiclesPerLayer != null) {
            for (VehiclesManager layer : panel.getVehiclesLayers()) {
                if (!s.standaloneVehiclesPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.standaloneVehiclesPerLayer.get(layer.getLayerId());
                // Saved before loading and written back afterwards.
                File origin = layer.getSourceFile();
                if (data == null) {
                    // A null entry clears the vehicles.
                    layer.clearVehicles();
                } else {
                    readFromBytes(data, f -> {
                        try {
                            layer.loadVehicles(f, true, m -> {});
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                // The original source file is written back in both cases.
                layer.setSourceFile(origin);
            }
        }

        long duration = System.currentTimeMillis() - startTime;
        System.out.println("[Undo/Redo] Snapshot restored in " + duration + "ms.");

        // Layer controls and enablement follow the restored data.
        app.rebuildLayerControls();
        app.setControlsEnabled(app.editNetworkHasData());
        panel.onDataChanged();

        // All painter caches touched by any layer kind are dropped.
        panel.getPainter().invalidateLinkCache();
        panel.getPainter().invalidateTransitLineCache();
        panel.getPainter().invalidateStopCache();
        panel.getPainter().invalidateActivityCache();
        panel.getPainter().invalidateLegLayersCache();
        panel.getPainter().invalidateFacilityCache();

        // Puts back the view from before the restore.
        panel.getViewState().setTransform(savedTx, savedTy, savedScale);
        // One repaint after all changes.
        panel.repaint();
    }

    // =========================================================================
    // State queries
    // =========================================================================

    /** Whether a restore is currently running. */
    public boolean isBusy() { return busy; }
    /** Whether there is at least one step waiting to be undone. */
    public boolean canUndo() { return !undoStack.isEmpty(); }
    /** Whether there is at least one step waiting to be redone. */
    public boolean canRedo() { return !redoStack.isEmpty(); }

    /**
     * Returns the head of the undo stack as an opaque checkpoint token, or
     * {@code null} when the undo stack is empty. Pass it to
     * {@link #revertToMark(Object)} to undo the steps recorded since.
     */
    public Object getUndoMark() {
        // The token is the Step object itself, so it is compared by identity.
        return undoStack.isEmpty() ? null : undoStack.peek();
    }

    /**
     * Reverts (undoes) every step recorded since the given mark, top-down,
     * via the normal {@link #undo()} path.
     */
    public void revertToMark(Object mark) {
        // Undoes one step at a time until the mark is on top. A null mark, or one no longer on the
        // stack, undoes until the stack is empty.
        while (!undoStack.isEmpty() && undoStack.peek() != mark) {
            // Each call goes through run, including the inverse steps and the GUI refresh.
            undo();
        }
    }

    // =========================================================================
    // Helpers (Snapshot-Management)
    // =========================================================================

    /**
     * Clones the lightweight Vehicle wrapper objects (IDs and types only) for affected departures.
     * Returns {@code null} when nothing was found.
     */
    private List<Vehicle> extractVehiclesFromDepartures(Collection<PtDeparture> departures, TransitManager owner) {
        // Any missing input yields null, which the restore and remove helpers treat as nothing to
        // do.
        if (departures == null || owner == null || owner.getVehicles() == null) return null;
        List<Vehicle> result = new ArrayList<>();
        // The owner's live vehicle map, keyed by vehicle id.
        Map<Id<Vehicle>, Vehicle> vMap = owner.getVehicles().getVehicles();
        for (PtDeparture dep : departures) {
            // Departures without a vehicle id are skipped.
            if (dep.getVehicleId() != null) {
                Vehicle v = vMap.get(dep.getVehicleId());
                if (v != null) {
                    // Only id and type are copied; departures sharing a vehicle give duplicate
                    // entries, which restoreLightweightVehicles skips by id.
                    Vehicle clone = new Vehicle(v.getId(), v.getVehicleType());
                    result.add(clone);
                }
            }
        }
        // An empty result becomes null.
        return result.isEmpty() ? null : result;
    }

    /** Re-adds vehicle wrapper objects that are missing from the container map. */
    private void restoreLightweightVehicles(List<Vehicle> vehicles, TransitManager owner) {
        // Null list, owner or container: nothing to do.
        if (vehicles == null || owner == null || owner.getVehicles() == null) return;
        Vehicles container = owner.getVehicles();
        for (Vehicle v : vehicles) {
            // Only vehicles missing by id are added.
            if (!container.getVehicles().containsKey(v.getId())) container.addVehicle(v);
        }
        // Open vehicle editors are refreshed.
        refreshVehiclesUI();
    }

    /** Removes vehicle wrapper objects from the container map. */
    private void removeLightweightVehicles(List<Vehicle> vehicles, TransitManager owner) {
        // Null list, owner or container: nothing to do.
        if (vehicles == null || owner == null || owner.getVehicles() == null) return;
        Vehicles container = owner.getVehicles();
        // Removed by id.
        for (Vehicle v : vehicles) container.removeVehicle(v.getId());
        // Open vehicle editors are refreshed.
        refreshVehiclesUI();
    }

    /** Tells every visible transit vehicle editor dialog to refresh. */
    private void refreshVehiclesUI() {
        // Every open window is checked.
        for (Window window : Window.getWindows()) {
            if (window instanceof EditorDialogTransitVehicles && window.isVisible()) {
                // Deferred until the current event has finished.
                SwingUtilities.invokeLater(() -> ((EditorDialogTransitVehicles) window).refreshAfterUndo());
            }
        }
    }

    /** Collects the distinct vehicle types used by the given vehicles. */
    private List<VehicleType> extractTypesForVehicles(List<Vehicle> vehicles, TransitManager owner) {
        // Any missing input yields null.
        if (vehicles == null || vehicles.isEmpty() || owner == null || owner.getVehicles() == null) return null;
        // Each type id is handled once.
        Set<Id<VehicleType>> seen = new HashSet<>();
        List<VehicleType> result = new ArrayList<>();
        Map<Id<VehicleType>, VehicleType> typeMap = owner.getVehicles().getVehicleTypes();
        for (Vehicle v : vehicles) {
            // Vehicles without a type are skipped.
            if (v.getVehicleType() == null) continue;
            Id<VehicleType> tid = v.getVehicleType().getId();
            // add() returns false for a type id already seen.
            if (!seen.add(tid)) continue;
            VehicleType t = typeMap.get(tid);
            // Only types registered in the container are returned.
            if (t != null) result.add(t);
        }
        // An empty result becomes null.
        return result.isEmpty() ? null : result;
    }

    /** Re-registers vehicle types that are missing from the container. */
    private void restoreLightweightVehicleTypes(List<VehicleType> types, TransitManager owner) {
        // Null list, owner or container: nothing to do.
        if (types == null || owner == null || owner.getVehicles() == null) return;
        Vehicles container = owner.getVehicles();
        for (VehicleType t : types) {
            // Only types missing by id are added.
            if (!container.getVehicleTypes().containsKey(t.getId())) container.addVehicleType(t);
        }
        // Open vehicle editors are refreshed.
        refreshVehiclesUI();
    }

    /** Removes vehicle types from the container, skipping those still used by a vehicle. */
    private void removeLightweightVehicleTypes(List<VehicleType> types, TransitManager owner) {
        // Null list, owner or container: nothing to do.
        if (types == null || owner == null || owner.getVehicles() == null) return;
        Vehicles container = owner.getVehicles();
        for (VehicleType t : types) {
            // Every vehicle is checked for each type.
            boolean stillInUse = container.getVehicles().values().stream()
                    .anyMatch(v -> v.getVehicleType() != null && v.getVehicleType().getId().equals(t.getId()));
            // Types still used by a vehicle are kept.
            if (!stillInUse) {
                container.removeVehicleType(t.getId());
            }
        }
        // Open vehicle editors are refreshed.
        refreshVehiclesUI();
    }

    // =========================================================================
    // Byte serialisation helpers
    // =========================================================================

    /**
     * Runs a file-writing action against a temp file and returns its bytes.
     */
    private byte[] writeToBytes(FileAction writer) throws Exception {
        // The writer decides the file format; the suffix only names the temp file.
        File temp = File.createTempFile("ms_snap", ".xml.gz");
        try {
            // The writer fills the temp file.
            writer.run(temp);
            try (FileInputStream fis = new FileInputStream(temp);
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // Copies the whole file into memory.
                fis.transferTo(bos);
                return bos.toByteArray();
            }
        } finally {
            // The temp file is deleted also when writing fails.
            temp.delete();
        }
    }

    /**
     * Materialises {@code data} to a temp file and runs {@code reader} against
     * it. Null-safe — a no-op for a missing layer snapshot.
     */
    private void readFromBytes(byte[] data, FileAction reader) throws Exception {
        // Null data means nothing to read.
        if (data == null) return;
        File temp = File.createTempFile("ms_rest", ".xml.gz");
        try {
            // The bytes are written and the stream closed before the reader opens the file.
            try (FileOutputStream fos = new FileOutputStream(temp)) {
                fos.write(data);
            }
            // The reader sees a complete file.
            reader.run(temp);
        } finally {
            // The temp file is deleted also when reading fails.
            temp.delete();
        }
    }
}
