package de.quavario.studio;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facility;
import de.quavario.studio.Layer.LayerKey;
import de.quavario.studio.Layer.LayerType;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.visualize3d.QuavaRio3DViewer;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import org.locationtech.jts.geom.Envelope;

public class QuavaRioPanel extends JPanel {

    private final QuavaRioGuiApp appReference;

    private final List<EventsProcessing> eventsLayers = new ArrayList<>();
    private TrainStatesProcessing trainStatesManager;

    private PanelInteractionHandler interactionHandler;

    private List<LayerKey> layerOrder = Layer.defaultLayerKeyOrder();

    public void launch3dViewer(Envelope matsimBounds) {
        // Without usable bounds there is nothing to frame, so nothing is opened.
        if (matsimBounds == null || matsimBounds.isNull()) return;

        // Step 0: pick the network (and its network-scoped run) the 3D viewer
        // should render.
        NetworkLayer scopedNetwork = choose3dScopeNetwork();
        if (scopedNetwork == null) return;
        // The run may be null, for example when the scoped network has no run with data. The
        // viewer is still launched in that case.
        EventsProcessing scopedRun = choose3dScopeRun(scopedNetwork);

        // Step 1: compute the global time bounds from data of already-imported
        // layers only.
        double globalMinTime = Double.MAX_VALUE;
        double globalMaxTime = Double.NEGATIVE_INFINITY;
        boolean hasAnimationData = false;
        boolean trainstatesLoaded = false;
        boolean vehicleFromEventsLoaded = false;

        for (EventsProcessing eventsLayer : eventsLayers) {
            // Layers whose max time is not positive count as having no animation data and are left
            // out of the bounds.
            if (eventsLayer.getMaxTime() <= 0) continue;
            globalMinTime = Math.min(globalMinTime, eventsLayer.getMinTime());
            globalMaxTime = Math.max(globalMaxTime, eventsLayer.getMaxTime());
            hasAnimationData = true;
            vehicleFromEventsLoaded = true;
        }
        if (trainStatesManager != null && trainStatesManager.getMaxTime() > 0) {
            globalMinTime = Math.min(globalMinTime, trainStatesManager.getMinTime());
            globalMaxTime = Math.max(globalMaxTime, trainStatesManager.getMaxTime());
            hasAnimationData = true;
            trainstatesLoaded = true;
        }

        // Step 2: show the time-range dialog or launch directly.
        if (hasAnimationData) {
            JDialog timeDialog = new JDialog(appReference, "Select Time Range for Animation", true);
            timeDialog.setLayout(new BorderLayout(10, 10));

            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // Seconds are cut to whole ints for the sliders, so the ends of the range lose any
            // fraction of a second.
            int minTimeInt = (int) globalMinTime;
            int maxTimeInt = (int) globalMaxTime;

            int initialStart;
            int initialEnd;
            // Spans longer than two hours (7200 s) start on a 07:00-09:00 window, clamped into the
            // data range. Example: data covering 0-86400 opens on 25200-32400. Data covering
            // 30000-86400 gives start 30000 and end 32400. If the data ends before 07:00, both
            // values clamp to the maximum, and the OK check below rejects that until the user
            // moves a slider.
            if ((globalMaxTime - globalMinTime) > 7200) {
                int defaultStartTime = 25200;  // 07:00
                int defaultEndTime   = 32400;  // 09:00
                initialStart = Math.max(minTimeInt, Math.min(maxTimeInt, defaultStartTime));
                // initialEnd is never less than initialStart, which keeps the two sliders'
                // defaults in order.
                initialEnd   = Math.max(initialStart, Math.min(maxTimeInt, defaultEndTime));
            } else {
                initialStart = minTimeInt;
                initialEnd   = maxTimeInt;
            }

            JLabel startLabel = new JLabel("Start Time: " + MStudioTimeFormatUtils.writeTime(initialStart));
            JSlider startSlider = new JSlider(minTimeInt, maxTimeInt, initialStart);
            JLabel endLabel = new JLabel("End Time: " + MStudioTimeFormatUtils.writeTime(initialEnd));
            JSlider endSlider = new JSlider(minTimeInt, maxTimeInt, initialEnd);

            startSlider.addChangeListener(e -> startLabel.setText("Start Time: " + MStudioTimeFormatUtils.writeTime(startSlider.getValue())));
            endSlider.addChangeListener(e -> endLabel.setText("End Time: " + MStudioTimeFormatUtils.writeTime(endSlider.getValue())));

            JButton okButton = new JButton("Launch 3D Viewer");

            // Capture for lambda
            boolean eventsLoaded = vehicleFromEventsLoaded;
            boolean trainsLoaded = trainstatesLoaded;
            okButton.addActionListener(e -> {
                double selectedStart = startSlider.getValue();
                double selectedEnd = endSlider.getValue();

                // An empty or reversed range is rejected. The dialog stays open so the user can
                // correct it.
                if (selectedEnd <= selectedStart) {
                    JOptionPane.showMessageDialog(timeDialog, "End time must be after start time.", "Time Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                timeDialog.dispose();
                launch3dViewerWithProgress(matsimBounds, scopedNetwork.getNetwork(), scopedRun, selectedStart, selectedEnd, eventsLoaded, trainsLoaded);
            });

            panel.add(startLabel);
            panel.add(startSlider);
            panel.add(Box.createVerticalStrut(15));
            panel.add(endLabel);
            panel.add(endSlider);

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.add(okButton);

            timeDialog.add(panel, BorderLayout.CENTER);
            timeDialog.add(buttonPanel, BorderLayout.SOUTH);
            timeDialog.pack();
            timeDialog.setSize(500, timeDialog.getHeight());
            timeDialog.setLocationRelativeTo(this);
            timeDialog.setVisible(true);
        } else {
            // Without timed data, -1/-1 and both flags false are passed as the "no animation"
            // signal.
            launch3dViewerWithProgress(matsimBounds, scopedNetwork.getNetwork(), scopedRun, -1, -1, false, false);
        }
    }

    /**
     * Asks which network the 3D Viewer should render.
     * <ul>
     *   <li>no network with data → the edit network, else the first network, else null;</li>
     *   <li>1 network with data → returned silently (no dialog);</li>
     *   <li>≥2 networks with data → a combo box, pre-selecting the edit-side network.</li>
     * </ul>
     */
    private NetworkLayer choose3dScopeNetwork() {
        List<NetworkLayer> candidates = new ArrayList<>();
        for (NetworkLayer layer : getNetworkLayerObjects()) {
            if (layer.hasData()) candidates.add(layer);
        }
        if (candidates.isEmpty()) {
            // No network has data: fall back to the edit network or the first one.
            NetworkLayer edit = getEditNetworkLayer();
            return edit != null ? edit
                    : (getNetworkLayerObjects().isEmpty() ? null : getNetworkLayerObjects().get(0));
        }
        if (candidates.size() == 1) return candidates.get(0);

        NetworkLayer edit = getEditNetworkLayer();
        NetworkLayer preselect = (edit != null && candidates.contains(edit))
                ? edit : candidates.get(0);
        Object chosen = JOptionPane.showInputDialog(this,
                "Which network should the 3D viewer render?",
                "3D Viewer — Scope",
                JOptionPane.QUESTION_MESSAGE, null,
                candidates.toArray(), preselect);
        // If the dialog is cancelled, the result is null and the launch is aborted.
        return chosen instanceof NetworkLayer nl ? nl : null;
    }

    /**
     * Picks which run's events drive the 3D animation for the scoped
     * network. ≥2 candidates → a dialog, pre-selecting the canonical
     * {@link #runFor run} for that network.
     */
    private EventsProcessing choose3dScopeRun(NetworkLayer scopedNetwork) {
        if (scopedNetwork == null) return null;
        List<EventsProcessing> candidates = new ArrayList<>();
        for (EventsProcessing run : eventsLayersForNetwork(scopedNetwork.getNetwork())) {
            if (run.getMaxTime() > 0) candidates.add(run);
        }
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) return candidates.get(0);

        EventsProcessing preselect = runFor(scopedNetwork);
        if (preselect == null || !candidates.contains(preselect)) {
            preselect = candidates.get(0);
        }
        Object chosen = JOptionPane.showInputDialog(this,
                "Which run should the 3D viewer animate for '" + scopedNetwork.getName() + "'?",
                "3D Viewer — Run",
                JOptionPane.QUESTION_MESSAGE, null,
                candidates.toArray(), preselect);
        // Unlike the network dialog, cancelling here does not abort. It falls back to the
        // preselected run.
        return chosen instanceof EventsProcessing r ? r : preselect;
    }

    private void launch3dViewerWithProgress(Envelope matsimBounds, Network scopedNetwork,
                                            EventsProcessing scopedRun,
                                            double startTime, double endTime,
                                            boolean eventsLoaded, boolean trainsLoaded) {
        JDialog progressDialog = new JDialog(appReference, "Opening 3D View", false);
        progressDialog.setAlwaysOnTop(true);

        JPanel panel = new JPanel(new BorderLayout(0, 15));
        panel.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
        JLabel messageLabel = new JLabel("Initializing 3D viewer, please wait...", SwingConstants.CENTER);
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD));
        panel.add(messageLabel, BorderLayout.NORTH);
        FlatSVGIcon icon = new FlatSVGIcon("logos/export_3d.svg", 64,64);
        JLabel iconLabel = new JLabel(icon);
        panel.add(iconLabel, BorderLayout.CENTER);
        progressDialog.add(panel);
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(appReference);
        // The user cannot close the progress dialog while the viewer is being built. It only goes
        // away in done().
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progressDialog.setResizable(false);

        SwingWorker<QuavaRio3DViewer, Void> worker = new SwingWorker<>() {
            @Override
            protected QuavaRio3DViewer doInBackground() throws Exception {
                return new QuavaRio3DViewer(QuavaRioPanel.this, scopedNetwork,
                        scopedRun, matsimBounds, startTime, endTime, eventsLoaded, trainsLoaded);
            }

            @Override
            protected void done() {
                try {
                    QuavaRio3DViewer viewer = get();
                    viewer.setVisible(true);
                } catch (Exception e) {
                    // get() wraps a failure from doInBackground in an ExecutionException, so the
                    // underlying cause is unwrapped to show a useful message.
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    cause.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioPanel.this, "Could not open the 3D Viewer due to an initialization error:\n" + cause.getMessage(), "3D Viewer Launch Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    progressDialog.dispose();
                    appReference.setEnabled(true);
                }
            }
        };

        // The main window stays disabled until done() runs. The finally block re-enables it on
        // both success and failure, so a throwing constructor cannot leave the app locked.
        appReference.setEnabled(false);
        worker.execute();
        // The progress dialog is modeless, so setVisible returns at once and does not block the
        // worker. done() later disposes it on the EDT.
        progressDialog.setVisible(true);
    }

    // -----------------------------------------------------------------------
    // Annotation layer
    // -----------------------------------------------------------------------

    /** Active annotation layer. */
    private AnnotationManager annotationManager;



    // -----------------------------------------------------------------------
    // Getters / setters for created managers
    // -----------------------------------------------------------------------

    public AnnotationManager getAnnotationManager() { return annotationManager; }
    public DrtAreaManager getDrtAreaManager() { return editDrtAreaLayer; }

    public void setAnnotationManager(AnnotationManager annotationManager) {
        this.annotationManager = annotationManager;
        if (annotationManager != null) {
            // The CRS is supplied as a method reference, so the manager reads the current CRS each
            // time it needs it rather than a value fixed now.
            annotationManager.setMapCrs(this::getMatsimDataCrsName);
        }
    }

    public void setDrtAreaManager(DrtAreaManager drtAreaManager) {
        drtAreaLayers.clear();
        // There is always at least one zone layer. A null argument installs a fresh empty one, and
        // the edit layer is reset to the top.
        drtAreaLayers.add(drtAreaManager != null ? drtAreaManager : new DrtAreaManager(this));
        editDrtAreaLayer = drtAreaLayers.get(0);
        syncDrtAreaLayerKeys();
        repaint();
    }

    // -----------------------------------------------------------------------
    // DRT operating-area layers (many, ordered in the World layer order)
    // -----------------------------------------------------------------------

    /** All DRT zone overlay layers, index 0 drawn on top (see {@link #layerOrder}). */
    private final List<DrtAreaManager> drtAreaLayers = new ArrayList<>();
    private DrtAreaManager editDrtAreaLayer;

    /** Read-only view of all DRT zone layers, top first. */
    public java.util.List<DrtAreaManager> getDrtAreaLayers() {
        return java.util.Collections.unmodifiableList(drtAreaLayers);
    }

    /** The zone layer new zones are created on and shown in the side panel. */
    public DrtAreaManager getEditDrtAreaLayer() {
        return editDrtAreaLayer;
    }

    /** Selects the zone layer edits go to. */
    public void setEditDrtAreaLayer(DrtAreaManager layer) {
        // A layer that is not in the list, or null, is ignored, so the edit layer always stays one
        // of drtAreaLayers. The repaint happens in either case.
        if (layer != null && drtAreaLayers.contains(layer)) editDrtAreaLayer = layer;
        repaint();
    }

    /** Finds a zone layer by its id, or null. */
    public DrtAreaManager getDrtAreaLayerById(String layerId) {
        if (layerId == null) return null;
        for (DrtAreaManager m : drtAreaLayers) {
            if (m.getLayerId().equals(layerId)) return m;
        }
        return null;
    }

    /** The zone layer holding {@code polygon} (the edit layer when unknown). */
    public DrtAreaManager getDrtAreaLayerFor(DrtAreaManager.DrtPolygon polygon) {
        if (polygon != null) {
            for (DrtAreaManager m : drtAreaLayers) {
                if (m.holds(polygon)) return m;
            }
        }
        // For a null polygon, or one held by no layer, the edit layer is returned. This is null
        // only before any layer has been set.
        return editDrtAreaLayer;
    }

    /** Adds a new empty zone layer at the top of the stack and returns it. */
    public DrtAreaManager addDrtAreaLayer(String name) {
        DrtAreaManager layer = new DrtAreaManager(this, name);
        // Marked explicit because the user created it, unlike the default layer set up in
        // setDrtAreaManager.
        layer.setExplicit(true);
        drtAreaLayers.add(0, layer);
        syncDrtAreaLayerKeys();
        return layer;
    }

    /** Removes a zone layer. The last remaining layer cannot be removed. */
    public void removeDrtAreaLayer(DrtAreaManager layer) {
        // At least one layer must remain, so editDrtAreaLayer can always fall back to index 0.
        if (layer == null || drtAreaLayers.size() <= 1) return;
        drtAreaLayers.remove(layer);
        // If the edit layer was removed, editing moves to the new top layer.
        if (editDrtAreaLayer == layer) editDrtAreaLayer = drtAreaLayers.get(0);
        syncDrtAreaLayerKeys();
    }

    /** Z-order index of a zone layer (0 = drawn on top), or -1. */
    public int indexOfDrtAreaLayer(DrtAreaManager layer) {
        return drtAreaLayers.indexOf(layer);
    }

    /** Inserts (re-adds) an existing zone layer at the given z-order index. */
    public void insertDrtAreaLayer(DrtAreaManager layer, int index) {
        // A layer that is already present is not added again. The index is clamped into 0..size,
        // so out-of-range values land at the top or the bottom.
        if (layer == null || drtAreaLayers.contains(layer)) return;
        int at = Math.max(0, Math.min(index, drtAreaLayers.size()));
        drtAreaLayers.add(at, layer);
        syncDrtAreaLayerKeys();
    }

    /** Next free default name for a new zone layer. */
    public String nextDrtAreaLayerName() {
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (DrtAreaManager m : drtAreaLayers) taken.add(m.getName());
        return nextNumberedName(taken);
    }

    /** True when any zone layer holds at least one polygon. */
    public boolean hasAnyDrtAreaData() {
        for (DrtAreaManager m : drtAreaLayers) {
            if (m.hasPolygons()) return true;
        }
        return false;
    }

    /** Reconciles zone-layer keys with {@link #drtAreaLayers}, keeping order. */
    public void syncDrtAreaLayerKeys() {
        int anchor = layerOrderAnchorFor(LayerType.DRT_AREA);
        java.util.List<LayerKey> existing = new java.util.ArrayList<>();
        // Collect the DRT_AREA keys that still match a live layer, in their current order. Keys of
        // removed layers are dropped here, so they vanish from layerOrder below.
        for (LayerKey k : layerOrder) {
            if (k.type() != LayerType.DRT_AREA) continue;
            boolean live = false;
            for (DrtAreaManager m : drtAreaLayers) {
                if (m.getLayerId().equals(k.subId())) { live = true; break; }
            }
            if (live) existing.add(k);
        }
        // Keys for layers that have no entry in layerOrder yet, kept in drtAreaLayers order (top
        // first).
        java.util.List<LayerKey> wanted = new java.util.ArrayList<>();
        for (DrtAreaManager m : drtAreaLayers) {
            LayerKey key = LayerKey.of(LayerType.DRT_AREA, m.getLayerId());
            if (!existing.contains(key)) wanted.add(key);
        }
        wanted.addAll(existing);
        // Every DRT_AREA key is dropped before the re-insert, so a key can never end up in
        // layerOrder twice, even if this runs repeatedly.
        layerOrder.removeIf(k -> k.type() == LayerType.DRT_AREA);
        // The anchor is clamped because the removeIf above may have shortened layerOrder below the
        // anchor index. New keys go in first, so a freshly added zone layer lands above the layers
        // already there, matching index 0 = top in drtAreaLayers.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
        // drtAreaLayers is rebuilt from the new key order, so the list and layerOrder always agree
        // after a sync.
        reorderDrtAreaLayersFromLayerOrder();
    }

    /** Reorders {@link #drtAreaLayers} to follow the DRT_AREA keys in layerOrder. */
    public void reorderDrtAreaLayersFromLayerOrder() {
        java.util.List<DrtAreaManager> reordered = new java.util.ArrayList<>();
        for (LayerKey k : layerOrder) {
            if (k.type() != LayerType.DRT_AREA || k.subId() == null) continue;
            for (DrtAreaManager m : drtAreaLayers) {
                // The contains check stops one layer being added twice when two keys share the
                // same subId.
                if (m.getLayerId().equals(k.subId()) && !reordered.contains(m)) {
                    reordered.add(m);
                }
            }
        }
        // A layer whose key was not found in layerOrder is appended at the bottom rather than
        // dropped, so reordering never shrinks the list.
        for (DrtAreaManager m : drtAreaLayers) {
            if (!reordered.contains(m)) reordered.add(m); // safety: never lose a layer
        }
        drtAreaLayers.clear();
        drtAreaLayers.addAll(reordered);
    }

    public Facility getFacilityBeingDragged() {
        if (interactionHandler != null) {
            return interactionHandler.getFacilityBeingDragged();
        }
        return null;
    }
}
