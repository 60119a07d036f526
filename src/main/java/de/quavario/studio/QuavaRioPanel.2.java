package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import org.locationtech.jts.geom.Polygon;

public class QuavaRioPanel extends JPanel {

	// =========================================================================
	//  NETWORK LAYERS (Plural)
	// =========================================================================
	/**
	 * Multiple network layers, in display order. The currently-edited network
	 * is tracked by editNetworkLayer.
	 */
	private final List<NetworkLayer> networkLayers = new ArrayList<>();
	private NetworkLayer editNetworkLayer;

	/**
	 * Reference to a network layer, as shown inside the application.
	 *
	 * @param id   layer id
	 * @param name layer name
	 */
	public record NetworkLayerRef(String id, String name) {
		@Override
		public String toString() {
			return name;
		}
	}

	// =========================================================================
	//  TRANSIT LAYERS (Plural)
	// =========================================================================
	/**
	 * Plural transit layers, each with its own schedule. Their networks are
	 * looked up when needed.
	 */
	private final List<TransitManager> transitLayers = new ArrayList<>();
	/** Backlink to the app hosting this panel. */
	private final QuavaRioGuiApp appReference;

	// =========================================================================
	//  COUNTS LAYERS (Plural)
	// =========================================================================
	/** Multiple counts layers, in display order. */
	private final List<CountsManager> countsLayers = new ArrayList<>();
	private CountsManager editCountsLayer;

	// =========================================================================
	//  CLOCK
	// =========================================================================
	private int analogClockSize = 80;
	private int clockDisplayType = 0;


	private final Map<String, Map<Id<PtStopFacility>, String>> stopModesCaches = new HashMap<>();
	private final Map<String, Map<String, Map<Id<PtStopFacility>, Integer>>> stopCountCaches = new HashMap<>();

	/**
	 * Resolve the {@link Network} a network-bound layer displays: its bound
	 * non-main view layer, or the edit network. Null when a concrete bound layer
	 * has since been deleted (the layer then renders nothing).
	 */
	public Network networkFor(NetworkBoundLayer layer) {
		if (layer == null) return getNetwork();
		String boundId = layer.getNetworkLayerId();
		// "network-main" is a sentinel for the edit network, not a real layer id.
		if (boundId == null || "network-main".equals(boundId)) return getNetwork();
		NetworkLayer bound = getNetworkLayerById(boundId);
		return bound != null ? bound.getNetwork() : null;
	}

	/** Every network layer (view + edit), display order. */
	public List<NetworkLayerRef> getAllNetworkLayers() {
		List<NetworkLayerRef> refs = new ArrayList<>();
		for (NetworkLayer nl : networkLayers)
			refs.add(new NetworkLayerRef(nl.getLayerId(), nl.getName()));
		return refs;
	}

	/** The non-main network layer a transit layer is bound to, or null when it is
	 * unbound, bound to the edit network, or bound to a layer that no longer exists. */
	public String networkLayerIdOwnedBy(TransitManager tl) {
		if (tl == null) return null;
		String bound = tl.getNetworkLayerId();
		// A binding to a layer id that no longer exists counts as unbound.
		if (bound == null || "network-main".equals(bound) ||
				getNetworkLayerById(bound) == null) return null;
		return bound;
	}

	/** The transit layer that owns <tt>networkLayerId</tt> — inverse of
	 * {@link #networkLayerIdOwnedBy}. Null if no schedule is bound to that
	 * layer. An explicit binding wins; for the edit network, the first layer
	 * with data that is unbound or bound to "network-main" is used. */
	public TransitManager transitLayerOwning(String networkLayerId) {
		if (networkLayerId == null) return null;
		for (TransitManager tl : transitLayers) {
			if (networkLayerId.equals(networkLayerIdOwnedBy(tl))) return tl;
		}
		// Edit-network fallback: layers bound to the "network-main" sentinel are
		// skipped by the loop above.
		if (editNetworkLayer != null && networkLayerId.equals(editNetworkLayer.getLayerId())) {
			for (TransitManager tl : transitLayers) {
				String b = tl.getNetworkLayerId();
				if ((b == null || "network-main".equals(b)) && tl.hasData()) return tl;
			}
		}
		return null;
	}

	/** Network layers not yet claimed by another transit layer, IGNORING
	 * <tt>except</tt>'s own claim (so a layer keeps showing its current network as
	 * selectable). */
	public List<NetworkLayerRef> freeNetworkLayers(TransitManager except) {
		Set<String> claimed = new HashSet<>();
		for (TransitManager tl : transitLayers) {
			if (tl == except) continue;
			String c = networkLayerIdOwnedBy(tl);
			if (c != null) claimed.add(c);
		}
		List<NetworkLayerRef> free = new ArrayList<>();
		for (NetworkLayerRef ref : getAllNetworkLayers())
			if (!claimed.contains(ref.id())) free.add(ref);
		return free;
	}

	/** The transit layer owning <tt>node</tt>'s network layer. Null when no
	 * schedule is bound to that network layer. */
	public TransitManager transitLayerForNodeNetwork(Node node) {
		NetworkLayer nl = getNetworkLayerForNode(node);
		return nl != null ? transitLayerOwning(nl.getLayerId()) : null;
	}

	/** Number of <tt>linkIds</tt> that exist in <tt>candidate</tt>'s network.
	 * Null/absent candidate → 0. */
	public int countMatchingLinks(NetworkLayerRef candidate, Collection<Id<Link>> linkIds) {
		if (candidate == null || linkIds == null) return 0;
		NetworkLayer nl = getNetworkLayerById(candidate.id());
		Network net = nl != null ? nl.getNetwork() : null;
		if (net == null) return 0;
		int c = 0;
		for (Id<Link> id : linkIds) if (id != null && net.getLinks().containsKey(id)) c++;
		return c;
	}

	public List<CountsManager> getCountsLayers() { return Collections.unmodifiableList(countsLayers); }
	public CountsManager getEditCountsLayer() { return editCountsLayer; }
	/**
	 * Only a layer already in countsLayers can become the edit layer; any other value, including
	 * null, leaves it unchanged.
	 */
	public void setEditCountsLayer(CountsManager l) {
		if (l != null && countsLayers.contains(l)) editCountsLayer = l;
	}

	/**
	 * The counts layer with the given id, or the first counts layer when id is
	 * null. Null when no layer has that id, or when id is null and there are no
	 * counts layers.
	 */
	public CountsManager getCountsLayerById(String layerId) {
		if (layerId == null) return countsLayers.isEmpty() ? null : countsLayers.get(0);
		for (CountsManager cl : countsLayers) {
			if (cl.getLayerId().equals(layerId)) return cl;
		}
		return null;
	}

	/** The counts layer holding <tt>station</tt>, or the edit counts layer if it is
	 * not owned by any layer. */
	public CountsManager getCountsLayerFor(CountStation station) {
		if (station != null) {
			for (CountsManager cl : countsLayers) {
				// Ownership is by identity: the station object stored under its link id must be
				// this very instance, not just an equal id.
				if (cl.getCounts() != null && cl.getCounts().getCounts().get(station.getLinkId()) == station) return cl;
			}
		}
		return editCountsLayer;
	}

	/** Add a new counts layer at the top of the list. Returns it. */
	public CountsManager addCountsLayer(String name) {
		CountsManager cl = new CountsManager(network(), name);
		// New layers go in at index 0, so they appear at the top; the sync then also places their
		// key above the existing counts rows.
		cl.setExplicit(true); // an intentionally created layer
		countsLayers.add(0, cl);
		syncCountsLayerKeys();
		return cl;
	}

	/** Delete a counts layer. Never removes the last one. The edit counts
	 * layer reassigns to the first remaining layer if it was removed. */
	public void removeCountsLayer(CountsManager cl) {
		if (cl == null || countsLayers.size() <= 1) return;
		countsLayers.remove(cl);
		if (editCountsLayer == cl) editCountsLayer = countsLayers.get(0);
		// sync the margin (drop the removed layer's key)
		syncCountsLayerKeys();
	}

	/** Index of a counts layer in the list (0 = top), used to restore
	 * its position on undo of a layer creation/removal. -1 if absent. */
	public int indexOfCountsLayer(CountsManager cl) { return countsLayers.indexOf(cl); }

	/** Re-insert a counts layer at <tt>index</tt> (clamped) without making it
	 * the edit layer. Rebuilds its spatial index so draw/hit-test work again. */
	public void insertCountsLayer(CountsManager cl, int index) {
		if (cl == null || countsLayers.contains(cl)) return;
		int i = Math.max(0, Math.min(index, countsLayers.size()));
		countsLayers.add(i, cl);
		cl.buildSpatialIndex();
		syncCountsLayerKeys();
	}

	/** Reconcile the counts rows of {@link #layerOrder} with {@link #countsLayers}:
	 * rows of still-present counts layers keep their relative order, removed ones
	 * vanish, and keys of new layers go above them. The block is placed at the
	 * counts anchor, and {@link #countsLayers} is then reordered to match. */
	public void syncCountsLayerKeys() {
		int anchor = layerOrderAnchorFor(Layer.LayerType.COUNTS);
		List<Layer.LayerKey> existing = new ArrayList<>();
		// Rows whose layer no longer exists in countsLayers are dropped here.
		for (Layer.LayerKey k : layerOrder) {
			if (k.type() != Layer.LayerType.COUNTS) continue;
			for (CountsManager cl : countsLayers) {
				if (cl.getLayerId().equals(k.subId())) {
					existing.add(k);
					break;
				}
			}
		}
		List<Layer.LayerKey> wanted = new ArrayList<>();
		for (CountsManager cl : countsLayers) {
			Layer.LayerKey k = Layer.LayerKey.of(Layer.LayerType.COUNTS, cl.getLayerId());
			if (!existing.contains(k)) wanted.add(k);
		}
		wanted.addAll(existing);
		layerOrder.removeIf(k -> k.type() == Layer.LayerType.COUNTS);
		layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
		reorderCountsLayersFromLayerOrder();
	}

	/** Reorder {@link #countsLayers} to follow the counts rows of {@link #layerOrder}. */
	public void reorderCountsLayersFromLayerOrder() {
		List<String> ids = new ArrayList<>();
		for (Layer.LayerKey k : layerOrder)
			if (k.type() == Layer.LayerType.COUNTS && k.subId() != null) ids.add(k.subId());
		reorderCountsLayers(ids);
	}

	/** Move counts layers to the given top-first id order (unknown ids are
	 * ignored, live layers not named keep their relative order at the bottom). */
	public void reorderCountsLayers(List<String> layerIdsTopFirst) {
		List<CountsManager> reordered = new ArrayList<>();
		for (String id : layerIdsTopFirst) {
			for (CountsManager cl : countsLayers) {
				if (cl.getLayerId().equals(id) && !reordered.contains(cl)) reordered.add(cl);
			}
		}
		for (CountsManager cl : countsLayers) {
			if (!reordered.contains(cl)) reordered.add(cl);
		}
		countsLayers.clear();
		countsLayers.addAll(reordered);
	}

	/** Next free numbered name against names already used by the counts layer list. */
	public String nextCountsLayerName() {
		Set<String> taken = new HashSet<>();
		for (CountsManager cl : countsLayers) taken.add(cl.getName());
		return nextNumberedName(taken);
	}

	/** True iff any counts layer holds data. */
	public boolean hasAnyCountsData() {
		for (CountsManager cl : countsLayers) if (cl.hasData()) return true;
		return false;
	}

	/** True iff any counts layer is visible — readback for the View
	 * checkbox. Setting writes every layer. */
	public boolean getDrawCounts() {
		// The getter is true if any one layer is visible; the setter forces every counts layer to
		// the same state.
		for (CountsManager cl : countsLayers) if (cl.isVisible()) return true;
		return false;
	}
	public void setDrawCounts(boolean v) {
		for (CountsManager cl : countsLayers) cl.setVisible(v);
		repaint();
	}

	/** @return (commaseparated) transport modes serving this stop */
	public String getStopModes(PtStopFacility stop) {
		if (stop == null) return "";
		TransitManager owner = transitLayerHoldingStop(stop);
		if (owner == null) return "";
		// Stop modes are cached per transit layer id and computed for all stops on first use;
		// clearStopModeCaches must be called when a schedule changes or the cache goes stale.
		Map<Id<PtStopFacility>, String> cache = stopModesCaches.computeIfAbsent(owner.getLayerId(),
				id -> computeStopModes(owner));
		return cache.getOrDefault(stop.getId(), "");
	}

	/**
	 * Returns null for a null stop, an unrecognised attribute, or a stop held by no layer; a known
	 * stop with no count gives 0.
	 */
	public Integer getStopCount(PtStopFacility stop, String attribute) {
		String which = TransitManager.stopCountAttribute(attribute);
		if (stop == null || which == null) return null;
		TransitManager owner = transitLayerHoldingStop(stop);
		if (owner == null) return null;
		Map<String, Map<Id<PtStopFacility>, Integer>> perLayer = stopCountCaches
				.computeIfAbsent(owner.getLayerId(), id -> new HashMap<>());
		Map<Id<PtStopFacility>, Integer> cache = perLayer.computeIfAbsent(which,
				owner::getStopFacilityCounts);
		return cache.getOrDefault(stop.getId(), 0);
	}

	/** The transit layer whose schedule contains <tt>stop</tt>, or null when no
	 * layer holds it. */
	private TransitManager transitLayerHoldingStop(PtStopFacility stop) {
		for (TransitManager tl : transitLayers) {
			// Stop ownership is checked by identity against the schedule's facility map, so a
			// different stop object with the same id is not matched.
			if (tl.getTransitSchedule() != null
					&& tl.getTransitSchedule().getFacilities().get(stop.getId()) == stop) return tl;
		}
		return null;
	}

	/** Computes all unique transport modes for every stop in the layer's transit
	 * schedule, in one pass. */
	private static Map<Id<PtStopFacility>, String> computeStopModes(TransitManager tl) {
		Map<Id<PtStopFacility>, String> modes = new HashMap<>();
		PtSchedule schedule = tl.getTransitSchedule();
		if (schedule == null) return modes;

		Map<Id<PtStopFacility>, Set<String>> tempModes = new HashMap<>();
		for (PtLine line : schedule.getPtLines().values()) {
			for (PtRoute route : line.getRoutes().values()) {
				String mode = route.getTransportMode();
				for (PtRouteStop stopProfile : route.getPtRouteStops()) {
					Id<PtStopFacility> stopId = stopProfile.getPtStopFacility().getId();
					// Each stop's modes are deduplicated and sorted, e.g. "bus,tram"; stops served
					// by no route get no entry and read back as "".
					tempModes.computeIfAbsent(stopId, k -> new TreeSet<>()).add(mode); // TreeSet sorts alphabetically
				}
			}
		}

		for (Map.Entry<Id<PtStopFacility>, Set<String>> entry : tempModes.entrySet()) {
			modes.put(entry.getKey(), String.join(",", entry.getValue()));
		}
		return modes;
	}

	private AnnotationManager.Comment commentBeingEdited = null;

	private JTextArea inlineCommentEditor = null;
	private JScrollPane inlineCommentScrollPane = null;

	public AnnotationManager.Comment getCommentBeingEdited() { return commentBeingEdited; }
	public JTextArea getInlineCommentEditor() { return inlineCommentEditor; }

	public void startInlineCommentEdit(AnnotationManager.Comment comment, Point clickScreenPoint) {
		// If already editing, cancel first
		if (inlineCommentEditor != null) {
			cancelInlineCommentEdit();
		}

		commentBeingEdited = comment;

		inlineCommentEditor = new JTextArea(comment.text);
		inlineCommentEditor.setBackground(comment.color);
		inlineCommentEditor.setFont(new Font("SansSerif", Font.PLAIN, 12));
		inlineCommentEditor.setLineWrap(true);
		inlineCommentEditor.setWrapStyleWord(true);
		inlineCommentEditor.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		inlineCommentScrollPane = new JScrollPane(inlineCommentEditor);
		inlineCommentScrollPane.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		inlineCommentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		inlineCommentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Add listeners to handle dynamic size
		inlineCommentEditor.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { updateEditorBounds(); }
			@Override public void removeUpdate(DocumentEvent e) { updateEditorBounds(); }
			@Override public void changedUpdate(DocumentEvent e) { updateEditorBounds(); }
		});

		inlineCommentEditor.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+Enter commits and Escape cancels; plain Enter stays in the text as a
				// newline.
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_ENTER) {
					e.consume();
					commitInlineCommentEdit();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					e.consume();
					cancelInlineCommentEdit();
				}
			}
		});

		inlineCommentEditor.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitInlineCommentEdit();
			}
		});

		add(inlineCommentScrollPane);
		// The editor is positioned at the comment's screen location, computed from the current
		// view once; it does not follow later pans or zooms.
		Point2D commentScreenPos = getViewState().worldToScreen(getDisplayCoord(comment.position));
		inlineCommentScrollPane.setLocation((int)commentScreenPos.getX(), (int)commentScreenPos.getY());

		updateEditorBounds();

		inlineCommentEditor.requestFocusInWindow();
		inlineCommentEditor.selectAll();

		revalidate();
		repaint();
	}

	private void updateEditorBounds() {
		if (inlineCommentScrollPane == null || inlineCommentEditor == null) return;
		// Deferred so the document change that triggered it has finished before text is measured
		// and the text area is resized.
		SwingUtilities.invokeLater(() -> {
			FontMetrics fm = inlineCommentEditor.getFontMetrics(inlineCommentEditor.getFont());
			String text = inlineCommentEditor.getText();
			int idealWidth = 0;
			for (String line : text.split("\n")) {
				idealWidth = Math.max(idealWidth, fm.stringWidth(line));
			}
			// Width is the widest line plus 25 px, clamped to at least 150 px and at most 40% of
			// the panel width. Example: panel 1000 px wide, longest line 600 px gives 625, clamped
			// to 400. If the panel is narrower than 375 px, the 150 px minimum wins over the 40%
			// cap.
			idealWidth += 25; // padding

			int minWidth = 150;
			int maxWidth = (int)(getWidth() * 0.4);
			int targetWidth = Math.max(minWidth, Math.min(maxWidth, idealWidth));

			// Need to set size of textarea first to calculate preferred height
			inlineCommentEditor.setSize(new Dimension(targetWidth, Integer.MAX_VALUE));
			Dimension preferredSize = inlineCommentEditor.getPreferredSize();

			int maxHeight = (int)(getHeight() * 0.3);
			// Height is the wrapped text height plus 10 px, capped at 30% of the panel height; the
			// scroll pane shows a vertical bar past that.
			int finalHeight = Math.min(maxHeight, preferredSize.height + 10); // padding

			inlineCommentScrollPane.setSize(targetWidth, finalHeight);
			inlineCommentScrollPane.revalidate();
			inlineCommentScrollPane.repaint();
		});
	}

	public void commitInlineCommentEdit() {
		if (commentBeingEdited == null || inlineCommentEditor == null) return;

		String newText = inlineCommentEditor.getText();

		// The editor fields are nulled before the annotation is updated, so a focus-lost event
		// fired by removing the component finds inlineCommentEditor null and returns early instead
		// of committing twice.
		remove(inlineCommentScrollPane);

		inlineCommentEditor = null;
		inlineCommentScrollPane = null;

		// Whitespace-only text, or text left exactly at the placeholder "New Comment...", counts
		// as no comment: the annotation is deleted and its creation is dropped from undo history
		// instead of being kept.
		boolean isDefaultOrEmpty = newText.trim().isEmpty() || "New Comment...".equals(newText);
		if (isDefaultOrEmpty) {
			if (annotationManager != null) annotationManager.removeAnnotation(commentBeingEdited);
			if (appReference != null && appReference.getUndoRedoManager() != null) {
				appReference.getUndoRedoManager().discardAnnotationCreation(commentBeingEdited);
			}
		} else {
			commentBeingEdited.text = newText;
		}

		commentBeingEdited = null;

		revalidate();
		onDataChanged();
		appReference.setControlsEnabled(isNetworkLoaded());
		repaint();
	}

	public void cancelInlineCommentEdit() {
		if (inlineCommentEditor == null) return;

		// Fields are cleared right after removal so the focus-lost listener, which commits, sees
		// no active editor and does nothing.
		remove(inlineCommentScrollPane);

		inlineCommentEditor = null;
		inlineCommentScrollPane = null;

		// Cancelling keeps edited text unchanged; only a comment still holding the placeholder is
		// treated as never created and removed along with its undo entry.
		if (commentBeingEdited != null && "New Comment...".equals(commentBeingEdited.text)) {
			if (annotationManager != null) annotationManager.removeAnnotation(commentBeingEdited);
			if (appReference != null && appReference.getUndoRedoManager() != null) {
				appReference.getUndoRedoManager().discardAnnotationCreation(commentBeingEdited);
			}
		}

		commentBeingEdited = null;

		revalidate();
		onDataChanged();
		appReference.setControlsEnabled(isNetworkLoaded());
		repaint();
	}

	/** Reset stop-derived caches (e.g. after a schedule reload). */
	public void clearStopModeCaches() {
		stopModesCaches.clear();
		stopCountCaches.clear();
	}

	// =========================================================================
	//  CLOCK
	// =========================================================================
	public int getAnalogClockSize() { return analogClockSize; }
	public void setAnalogClockSize(int size) { this.analogClockSize = size; repaint(); }
	public int getClockDisplayType() { return clockDisplayType; }
	public void setClockDisplayType(int type) { this.clockDisplayType = type; repaint(); }

	// =========================================================================
	//  LAYER ORDERING
	// =========================================================================
	/** Margin order (keys, front-to-back). Seeded with the default layout. */
	private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();

	// =========================================================================
	//  ANNOTATIONS
	// =========================================================================
	/** Shared annotation manager (freehand drawings, comments, text). */
	private AnnotationManager annotationManager;

	/** DRT design zones, one per layer. */
	private final List<DrtAreaManager> drtAreaLayers = new ArrayList<>();
	private DrtAreaManager editDrtAreaLayer;

	// Annotation visibility toggle (one flag for the single Annotations layer).
	private boolean drawAnnotations = true;
	public boolean getDrawAnnotations() { return drawAnnotations; }
	public void setDrawAnnotations(boolean v) { drawAnnotations = v; repaint(); }

	public enum Mode {
		MOVE_MAP, SELECT, ADD_NODE, MOVE_NODE, MOVE_PLAN_ACTIVITY, ADD_LINK, ADD_TRANSIT_STOP, ADD_TRANSIT_ROUTE, ADD_PLAN, ZOOM_IN, ZOOM_OUT, ADD_MULTIPLE_NODES_AND_LINKS, 
		ADD_SWITCH, ADD_CROSSING, ADD_UNDERPASS, ADD_STATION, ADD_BIKE_HIGHWAY, ADD_BIKE_BRIDGE, ADD_BIKE_TUNNEL,
		ADD_SIGNAL_BLOCK, MOVE_SELECTION, CONNECT_NETWORK, ROTATE_SELECTED,
		ADD_SNAPPED_TRANSIT_ROUTE, ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS, EDIT_TRANSIT_ROUTE, ADD_FACILITY, MOVE_FACILITY,
		SPIDER_VIEW, MEASURE,
		EXPORT_3D,
		ADD_COUNT, MOVE_COUNT,
		ISOCHRONE,
		ROUTING,
		ADD_NEW_TRANSIT_LINE,
		ANNOTATION_MOVE, ANNOTATION_COMMENT, ANNOTATION_DRAW, ANNOTATION_HIGHLIGHT, ANNOTATION_ERASE,
		ADD_DRT_AREA, ADJUST_DRT_AREA, ADD_DRT_STOP, DRAW_POP_MODIFIER_AREA,
		ADD_POLYGON, ADJUST_POLYGON, POLYGON_SELECT,
		SPLIT_LINK,	ADD_SIGNAL ,
	}

	/** Callback for when one or more elements of any type are selected on the map. */
	public interface SelectionListener {
		void onElementsSelected(
				Set<Node> nodes,
				Set<Link> links,
				Set<PtStopFacility> stops,
				Set<PtLine> lines,
				Set<PtRoute> routes,
				Set<Id<Vehicle>> mobsimVehicles,
				Set<ActivityAnalysisHandler.PersonActivityInfo> mobsimPersons,
				Set<Id<Vehicle>> ptMobsimVehicles,
				Set<Facility> facilities,
				Set<PersonRef> personRefs,
				Set<PlanElementId> activities,
				Set<PlanElementId> transitLegs,
				Set<Id<Person>> analysisPersons,
				Set<TripsLayerManager.TripZone> tripZones,
				Set<TripsLayerManager.TripFlow> tripFlows,
				Set<PolygonLayerManager.PolygonFeature> polygonFeats,
				Set<TripsLayerManager.SimpleTrip> simpleTrips,
				Set<LegsLayerManager.LegZone> legZones,
				Set<LegsLayerManager.LegFlow> legFlows,
				Set<LegsLayerManager.SimpleLeg> simpleLegs,
				Set<CountStation> countStations,
				Set<AnnotationManager.Annotation> annotations,
				Set<PtStopFacility> extraStopsForElement
		);
	}

	private Mode currentMode = Mode.MOVE_MAP;
	private final List<MStudioCoord> popModifierVertices = new ArrayList<>();
	private Polygon popModifierPolygon = null;
	private Consumer<Polygon> popModifierCallback = null;
}
