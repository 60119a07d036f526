/*
 * Builds the per-layer control rows of the main Swing window and their right-click menus. For each
 * facilities layer and each events (activities) layer it makes a row with a visibility toggle, a
 * style button, an ID search field and sliders that use a power curve; facilities rows also get an
 * edit-target toggle and a connector checkbox. Every control acts directly on its layer object and
 * on networkPanel, then clears the painter's caches where needed and repaints. Sliders and
 * checkboxes are kept in maps keyed by layer id, and removing a layer drops its entries. Adding,
 * removing or renaming a layer, or changing the edit target, ends with rebuildLayerControls,
 * because row labels and button states depend on how many layers exist and which one is the edit
 * target.
 */
package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.studio.events.VehicleFromEvents;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.style.StylerDialogActivityEvent;
import de.quavario.studio.style.StylerDialogFacility;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * The open facilities editor, if any. It is disposed and set to null whenever facilities
     * layers are added, removed or renamed, so the next open builds it against the current layers.
     */
    private EditorDialogFacilities facilitiesDialog = null;
    private QuavaRioPanel networkPanel;
    /**
     * Reassigned to the panel's edit layer after a removal, so it never keeps pointing at a layer
     * that has been removed.
     */
    private FacilitiesManager facilitiesManager;
    /**
     * These per-layer control maps are keyed by layer id, and their insertion order follows the
     * order in which rows were built. Rebuilding a row replaces the entry for that id.
     */
    private final Map<String, JCheckBox> facilityConnectorBoxes = new LinkedHashMap<>();
    private final Map<String, JSlider> activitySizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> activityAnimationSliders = new LinkedHashMap<>();
    private JTextArea infoTextArea;
    private final Map<String, JSlider> facilitySizeSliders = new LinkedHashMap<>();
    /** Icons of the edit-target toggle button: active glyph and inactive glyph. */
    private ImageIcon editTargetIcon;
    private ImageIcon editTargetInactiveIcon;
    /**
     * May be null. Every record call below checks for null first, so the layer operations still
     * work without undo support.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Returns null when the key's subId no longer resolves to a facilities layer, so callers must
     * handle a missing row.
     */
    private JPanel createFacilityControlsPanel(Layer.LayerKey layerKey) {
        FacilitiesManager layer = networkPanel.getFacilitiesLayerById(layerKey.subId());
        if (layer == null) return null;

        // Hiding or showing the layer clears the facility cache before repainting. Controls are
        // then re-enabled because the slider and checkbox states depend on visibility.
        JButton showLayerButton = createLayerVisibilityButton("Toggle " + layer.getName(), layer.isVisible(), visible -> {
            layer.setVisible(visible);
            networkPanel.getPainter().invalidateFacilityCache();
            networkPanel.repaint();
            setControlsEnabled(editNetworkHasData());
        });

        // Edit-target toggle: choose which facilities layer receives map-edits (add/move/delete).
        // Shown only when more than one facilities layer exists.
        JButton editTargetButton = null;
        // The edit-target toggle only makes sense with a choice of layers, so a single layer gets
        // no such button.
        if (networkPanel.getFacilitiesLayers().size() > 1) {
            // This is an identity comparison: only the exact layer object set as the panel's edit
            // layer shows the active icon and tooltip.
            boolean isEditTarget = (networkPanel.getEditFacilitiesLayer() == layer);
            editTargetButton = createLayerIconToggleButton(
                isEditTarget
                    ? "Edit mode is on: facilities added, moved or deleted on the map belong to this layer."
                    : "Switch edit mode to this layer, so map edits apply to it",
                isEditTarget ? editTargetIcon : editTargetInactiveIcon);
            editTargetButton.addActionListener(e -> {
                networkPanel.setEditFacilitiesLayer(layer);
                // Each row's icon and tooltip are fixed when the row is built, so every row must
                // be rebuilt to move the active glyph to the new target.
                rebuildLayerControls(); // edit-target button states changed
                setControlsEnabled(editNetworkHasData());
            });
        }

        // The facility cache is cleared and the map repainted once setVisible returns, so style
        // changes made in the dialog are drawn.
        JComponent stylerButton = createStyleButton(e -> {
            StylerDialogFacility dialog = new StylerDialogFacility(this, layer.getStyler(), layer, networkPanel);
            dialog.setVisible(true);
            networkPanel.getPainter().invalidateFacilityCache();
            networkPanel.repaint();
        });

        // Row 1: Toggle, Styler
        JPanel buttonsPanel = new JPanel(new BorderLayout());
        JPanel buttonsLeftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        buttonsLeftPanel.setOpaque(false);
        buttonsLeftPanel.add(showLayerButton);
        if (editTargetButton != null) {
            buttonsLeftPanel.add(editTargetButton);
        }
        buttonsPanel.add(buttonsLeftPanel, BorderLayout.WEST);
        buttonsPanel.add(stylerButton, BorderLayout.EAST);

        // Row 2: Search
        JTextField searchField = new JTextField(8);
        JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
        // The search trims the input and ignores blank text. It reports a layer without
        // facilities, then looks the ID up exactly as typed, through Id.createId with the Facility
        // class.
        findButton.addActionListener(e -> {
            String idString = searchField.getText().trim();
            if (idString.isEmpty()) return;
            if (!layer.isFacilitiesLoaded()) {
                JOptionPane.showMessageDialog(this, "Layer '" + layer.getName() + "' holds no facilities.", "Info", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            try {
                Facilities facilities = layer.getFacilities();
                Map<Id<Facility>, ? extends Facility> facilityMap = facilities.getFacilities();
                Id<Facility> facilityId = Id.createId(idString, Facility.class);
                Facility foundFacility = facilityMap.get(facilityId);

                if (foundFacility != null) {
                    networkPanel.centerOnAndSelect(foundFacility);
                } else {
                    // On a miss, up to five IDs from the loaded map go to standard output, so the
                    // user can compare the format of their input with real IDs.
                    System.out.println("--- Facility Search Debug ---");
                    System.out.println("Search for ID: '" + facilityId + "' in layer '" + layer.getName() + "'");
                    System.out.println("Total facilities loaded: " + facilityMap.size());
                    if (!facilityMap.isEmpty()) {
                        System.out.println("Example IDs from loaded data:");
                        facilityMap.keySet().stream().limit(5).forEach(id -> System.out.println("  - '" + id.toString() + "'"));
                    }
                    System.out.println("-----------------------------");
                    JOptionPane.showMessageDialog(this, "Facility with ID '" + idString + "' not found in layer '" + layer.getName() + "'.\n\nCheck the application's Console tab for debugging info, including example IDs.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(this, "An error occurred during search: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
        JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

        // Row 3: Size
        JSlider sizeSlider = createPowerSlider("Facility Size", 1.0, 25000.0, layer.getSize(), 3.0, e -> {
            double value = powerSliderValue(((JSlider) e.getSource()).getValue(), 1.0, 25000.0, 3.0);
            layer.setSize(value);
            networkPanel.repaint();
        });
        facilitySizeSliders.put(layer.getLayerId(), sizeSlider);

        // Row 4: Connector
        JCheckBox connectorCheckBox = new JCheckBox("Draw Connectors");
        connectorCheckBox.setSelected(layer.isDrawConnectors());
        connectorCheckBox.addActionListener(e -> {
            layer.setDrawConnectors(connectorCheckBox.isSelected());
            networkPanel.getPainter().invalidateFacilityCache();
        });
        facilityConnectorBoxes.put(layer.getLayerId(), connectorCheckBox);

        // Enable/disable logic based on facilities being loaded
        boolean facilitiesReady = layer.isFacilitiesLoaded();
        boolean facilityAddMode = networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_FACILITY;

        sizeSlider.setEnabled((facilitiesReady || facilityAddMode) && layer.isVisible());
        connectorCheckBox.setEnabled((facilitiesReady || facilityAddMode) && layer.isVisible());

        JPanel connectorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        connectorPanel.add(connectorCheckBox);

        // The last argument to rowLabel is true when at most one facilities layer exists.
        JPanel panel = createReorderableLayerPanel(layerKey, Layer.rowLabel(Layer.LayerType.FACILITIES.toString(), layer.getName(), networkPanel.getFacilitiesLayers().size() <= 1), buttonsPanel, searchPanel, sizeSlider, connectorPanel);
        installFacilitiesLayerContextMenu(panel, layer);
        return panel;
    }

    /** Installs the right-click menu (and double-click rename) on a facilities layer row. */
    private void installFacilitiesLayerContextMenu(JPanel layerPanel, FacilitiesManager layer) {
        // The file name is appended to the tooltip only when the layer has a source file.
        layerPanel.setToolTipText("Facilities layer \"" + layer.getName() + "\""
                + (layer.getSourceFile() != null ? " \u2014 " + layer.getSourceFile().getName() : "")
                + " (double-click to rename, right-click for layer options)");
        java.awt.event.MouseAdapter adapter = new java.awt.event.MouseAdapter() {
            // Called from both mousePressed and mouseReleased, because Swing reports the popup
            // trigger on press on some platforms and on release on others.
            private void maybeShowPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                JPopupMenu popup = new JPopupMenu();

                JMenuItem rename = new JMenuItem("Rename Layer...");
                rename.addActionListener(ev -> renameFacilitiesLayer(layer));
                popup.add(rename);

                JMenuItem load = new JMenuItem("Load Facilities File into this Layer...");
                load.addActionListener(ev -> {
                    File file = chooseFacilitiesFileToLoad();
                    if (file != null) {
                        loadFacilitiesFileInto(file, layer, null);
                    }
                });
                popup.add(load);

                JMenuItem export = new JMenuItem("Export this Layer...");
                // Export needs loaded facilities. Remove is enabled only while more than one layer
                // exists, which matches the guard in removeFacilitiesLayer.
                export.setEnabled(layer.isFacilitiesLoaded());
                export.addActionListener(ev -> exportFacilitiesLayer(layer));
                popup.add(export);

                popup.addSeparator();

                JMenuItem newLayerItem = new JMenuItem("New Facilities Layer");
                newLayerItem.addActionListener(ev -> createNewFacilitiesLayer());
                popup.add(newLayerItem);

                JMenuItem remove = new JMenuItem("Remove this Layer");
                remove.setEnabled(networkPanel.getFacilitiesLayers().size() > 1);
                remove.addActionListener(ev -> removeFacilitiesLayer(layer));
                popup.add(remove);

                popup.addSeparator();
                addStyleCopyPasteItems(popup, facilitiesStyleKind(), layer);
                addCrsMenuItems(popup, layer);
                showLayerPopup(popup, e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    renameFacilitiesLayer(layer);
                }
            }
        };
        // Marks the row as having its own context menu.
        layerPanel.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE); // right-click → context menu
        layerPanel.addMouseListener(adapter);
    }

    /** Renames a facilities map layer (undoable). */
    private void renameFacilitiesLayer(FacilitiesManager layer) {
        // A cancelled dialog (null) or a blank name does nothing. The duplicate check ignores case
        // and skips the layer itself, so renaming to "shops" fails if another layer is called
        // "Shops", but changing only the case of this layer's own name is allowed.
        String input = askForLayerName(Layer.LayerType.FACILITIES.toString(), layer.getName());
        if (input == null) return;
        String newName = input.trim();
        if (newName.isEmpty()) return;
        for (FacilitiesManager other : networkPanel.getFacilitiesLayers()) {
            if (other != layer && other.getName().equalsIgnoreCase(newName)) {
                JOptionPane.showMessageDialog(this, "A facilities layer named '" + newName + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // renameUndoably gets the old and new names and a callback that applies a given name. All
        // UI refreshing lives inside that callback, so every name it applies refreshes the rows,
        // the dialog and the info text.
        renameUndoably(layer.getName(), newName, name -> {
            layer.setName(name);
            if (facilitiesDialog != null) {
                facilitiesDialog.dispose();
                facilitiesDialog = null;
            }
            rebuildLayerControls();
            networkPanel.repaint();
            infoTextArea.append("\nFacilities layer renamed to '" + name + "'.");
        });
    }

    /** Adds a fresh, empty facilities layer and makes it the edit target. */
    public void createNewFacilitiesLayer() {
        // The new layer is recorded for undo before it becomes the edit target.
        // syncFacilitiesLayerKeys runs before rebuildLayerControls, so the rebuilt rows include
        // the new layer.
        FacilitiesManager layer = networkPanel.addFacilitiesLayer(networkPanel.nextFacilitiesLayerName());
        layer.setVisible(true); // visible by default, so adding geometry is immediately visible
        if (undoRedoManager != null)
            undoRedoManager.recordFacilitiesLayerAdded(layer);
        networkPanel.setEditFacilitiesLayer(layer);
        syncFacilitiesLayerKeys();
        if (facilitiesDialog != null) {
            facilitiesDialog.dispose();
            facilitiesDialog = null;
        }
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\nNew facilities layer '" + layer.getName() + "' created and set to edit mode.");
    }

    /** Removes a facilities layer after confirmation (undoable; at least one layer always remains). */
    void removeFacilitiesLayer(FacilitiesManager layer) {
        // This guard also protects calls that do not come from the context menu, where the Remove
        // item is already disabled.
        if (networkPanel.getFacilitiesLayers().size() <= 1) {
            JOptionPane.showMessageDialog(this, "The last facilities layer cannot be removed. Use " +
                    "Facilities > Delete Facilities to empty it.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Confirmation is asked only in interactive mode; otherwise the removal goes ahead without
        // a prompt.
        if (isInteractive()) {
            int confirm = JOptionPane.showConfirmDialog(this, "Remove facilities layer '" + layer.getName()
                    + "' with " + layer.getFacilities().getFacilities().size() + " facility/facilities?",
                    "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) return;
        }
        // The layer's slider and checkbox entries are dropped first, so the maps hold no controls
        // for a row that will not be rebuilt.
        facilitySizeSliders.remove(layer.getLayerId());
        facilityConnectorBoxes.remove(layer.getLayerId());
        if (undoRedoManager != null)
            undoRedoManager.recordFacilitiesLayerRemoved(layer);
        networkPanel.removeFacilitiesLayer(layer);
        // The removed layer may have been the edit target, so the field is re-read from the panel
        // after the removal.
        facilitiesManager = networkPanel.getEditFacilitiesLayer();
        // The selection is cleared because it may still hold facilities of the removed layer.
        networkPanel.getSelectionModel().clearSelection();
        syncFacilitiesLayerKeys();
        if (facilitiesDialog != null) {
            facilitiesDialog.dispose();
            facilitiesDialog = null;
        }
        rebuildLayerControls();
        setControlsEnabled(editNetworkHasData());
        networkPanel.repaint();
        infoTextArea.append("\nFacilities layer '" + layer.getName() + "' removed.");
    }

    /**
     * Returns null when the key's subId no longer resolves to an events layer.
     */
    private JPanel createActivityControlsPanel(Layer.LayerKey layerKey) {
        EventsProcessing layer = networkPanel.getEventsLayerById(layerKey.subId());
        if (layer == null) return null;

        // The visibility toggle drives the layer's drawActivities flag rather than a separate
        // visibility flag.
        JButton showActivitiesButton = createLayerVisibilityButton("Toggle " + layer.getDisplayName() + " \u2014 Activities", layer.getDrawActivities(), visible -> {
            layer.setDrawActivities(visible);
            networkPanel.repaint();
            setControlsEnabled(editNetworkHasData());
        });

        JComponent activityStylerButton = createStyleButton(e -> {
            // The styler needs the known activity types, which exist only after activity events
            // have been analyzed. Otherwise the user gets a message instead of the dialog.
            if (layer.isActivityEventsAnalyzed()) {
                StylerDialogActivityEvent dialog = new StylerDialogActivityEvent(this, layer.getActivityStyler(), layer.getKnownActivityTypes(), networkPanel, layer);
                dialog.setVisible(true);
                networkPanel.getPainter().invalidateActivityCache();
                networkPanel.repaint();
            } else {
                JOptionPane.showMessageDialog(this, "Cannot open styler without loaded events.", "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Row 1: Toggle, Styler
        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(showActivitiesButton, BorderLayout.WEST);
        buttonsPanel.add(activityStylerButton, BorderLayout.EAST);

        // Row 2: Search
        JTextField searchField = new JTextField(8);
        JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
        findButton.addActionListener(e -> {
            String personIdString = searchField.getText().trim();
            if (personIdString.isEmpty()) return;

            // networkFor may return null, so the link lookup below checks the network before using
            // it.
            Network searchNetwork = networkPanel.networkFor(layer);
            Id<Person> personId = Id.createIdForPerson(personIdString);

            // The result is an Object: a String carries a message, PersonActivityInfo means an
            // activity at the current time, RenderableVehicle means the person is driving, and
            // anything else counts as not found.
            Object info = layer.getPersonLocation(personId, networkPanel.getCurrentTime(), searchNetwork);

            if (info instanceof String) { // Error/info message
                JOptionPane.showMessageDialog(this, (String) info, "Search Result", JOptionPane.WARNING_MESSAGE);
            } else if (info instanceof ActivityAnalysisHandler.PersonActivityInfo paInfo) {
                Link link = searchNetwork != null ? searchNetwork.getLinks().get(paInfo.linkId()) : null;
                // Centring and selection need the activity's link in that network.
                if (link != null) {
                    networkPanel.centerOnCoord(link.getCoord());
                    // The selection is cleared and the activity added under this layer's id.
                    // Listeners are then notified explicitly, followed by a repaint.
                    networkPanel.getSelectionModel().clearSelection();
                    networkPanel.getSelectionModel().addActivityToSelection(layer.getLayerId(), paInfo);
                    networkPanel.getSelectionModel().notifyListener();
                    networkPanel.repaint();
                }
            } else if (info instanceof VehicleMovementHandler.RenderableVehicle) { // Person is a vehicle driver
                // The vehicle is wrapped with this layer's id so the selection knows which events
                // layer it came from.
                networkPanel.centerOnAndSelect(new VehicleFromEvents(layer.getLayerId(), (VehicleMovementHandler.RenderableVehicle) info));
            } else {
                JOptionPane.showMessageDialog(this, "Person '" + personIdString + "' not found performing an activity at the current time.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

        // Row 3: Activity Size
        boolean eventFileLoaded = layer.isActivityEventsAnalyzed();
        JSlider sizeSlider = createPowerSlider("Activity Size", 0.005, 100.0, layer.getActivitySize(), 3.0, e -> {
            double value = powerSliderValue(((JSlider) e.getSource()).getValue(), 0.005, 100.0, 3.0);
            layer.setActivitySize(value);
            networkPanel.repaint();
        });
        sizeSlider.setEnabled(eventFileLoaded && layer.getDrawActivities());
        activitySizeSliders.put(layer.getLayerId(), sizeSlider);

        // Row 4: Activity Animation Scale
        JSlider animationSlider = createPowerSlider("Activity Start Animation Size", 0.0, 5000.0, layer.getActivityAnimationScale(), 3.0, e -> {
            double value = powerSliderValue(((JSlider) e.getSource()).getValue(), 0.0, 5000.0, 3.0);
            // Values below 1 are stored as exactly 0. For example, a curve value of 0.4 becomes
            // 0.0, so the low end of the slider gives a true zero instead of a tiny scale.
            if (value < 1.0) { value = 0.0; }
            layer.setActivityAnimationScale(value);
            networkPanel.repaint();
        });
        animationSlider.setEnabled(eventFileLoaded && layer.getDrawActivities());
        activityAnimationSliders.put(layer.getLayerId(), animationSlider);


        JPanel panel = createReorderableLayerPanel(layerKey, eventsRowLabel(Layer.LayerType.ACTIVITIES.toString(), layer), buttonsPanel, searchPanel, sizeSlider, animationSlider);
        installEventsLayerContextMenu(panel, layer);
        return panel;
    }

    /**
     * Row label for events-derived layers: type + layer name.
     */
    private String eventsRowLabel(String typeName, EventsProcessing layer) {
        // The last argument is true when at most one events layer exists.
        return Layer.rowLabel(typeName, layer.getName(), networkPanel.getEventsLayers().size() <= 1);
    }

    /** Installs the context menu on a trips CSV layer row. */
    private void installTripsLayerContextMenu(JPanel layerPanel, TripsLayerManager layer) {
        installCsvLayerContextMenu(layerPanel, layer.getName(), layer.getSourceFile(), "trips",
                () -> renameTripsLayer(layer),
                () -> {
                    networkPanel.setTripsLayerManager(layer);
                    rebuildLayerControls();
                },
                layer == networkPanel.getTripsLayerManager(),
                () -> {
                    networkPanel.setTripsLayerManager(layer);
                    rebuildLayerControls();
                    loadTripsAction();
                },
                () -> removeTripsLayer(layer),
                networkPanel.getTripsLayers().size() > 1,
                popup -> addStyleCopyPasteItems(popup, tripsStyleKind(), layer),
                layer);
    }

    /** Installs the context menu on a legs CSV layer row. */
    private void installLegsLayerContextMenu(JPanel layerPanel, LegsLayerManager layer) {
        installCsvLayerContextMenu(layerPanel, layer.getName(), layer.getSourceFile(), "legs",
                () -> renameLegsLayer(layer),
                () -> {
                    networkPanel.setLegsLayerManager(layer);
                    rebuildLayerControls();
                },
                layer == networkPanel.getLegsLayerManager(),
                () -> {
                    networkPanel.setLegsLayerManager(layer);
                    rebuildLayerControls();
                    loadLegsAction();
                },
                () -> removeLegsLayer(layer),
                networkPanel.getLegsLayers().size() > 1,
                popup -> addStyleCopyPasteItems(popup, legsStyleKind(), layer),
                layer);
    }
}
