/*
 * Builds the per-layer control rows of the main window's layer list for DRT OD flows, leg zones,
 * raw legs and leg OD flows. Each row has a visibility toggle, a configuration button, a style
 * button and sliders that write straight into the layer object held by networkPanel and then
 * invalidate or repaint the painter. Sliders are registered in maps keyed by layer id so they can
 * be reached after the row is built. Right-click menus, rename and remove act on the DRT registry
 * and keep the scenario file rows named after each layer in step with it.
 */
package de.quavario.studio;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtZoneConfigDialog;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerDialogTripLegCSV;
import de.quavario.studio.tripsLegsFromCsv.LegZoneConfigDialog;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Main application class for the Mobility Studio GUI.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Holds the scenario file rows whose labels embed DRT layer names; it may be null, and
     * removeDrtLayerFiles then does nothing.
     */
    private ScenarioFilesPanel scenarioFilesPanel;
    /**
     * Supplies the layers looked up by sub id, the selection model and the painter whose caches
     * every control here invalidates after a change.
     */
    private QuavaRioPanel networkPanel;

    /**
     * Slider registries keyed by layer id. LinkedHashMap keeps layers in insertion order, and
     * rebuilding a row replaces the earlier slider for the same id because put overwrites.
     */
    private final Map<String, JSlider> legWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> legZoneOpacitySliders = new LinkedHashMap<>();
    private final Map<String, JSlider> legFlowWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> legFlowThresholdSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> drtFlowWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> drtFlowThresholdSliders = new LinkedHashMap<>();
    /**
     * Running log; rename and remove append a new line to it instead of replacing its text.
     */
    private JTextArea infoTextArea;

    /**
     * Returns null when no DRT layer matches the key's sub id, so the caller gets no row for a
     * layer that has since vanished.
     */
    private JPanel createDrtFlowControlPanel(Layer.LayerKey layerKey) {
        DrtDataRegistry.DrtMode layer = networkPanel.getDrtCsvLayerById(layerKey.subId());
        if (layer == null) return null;

        // The callback receives the new visibility; it also re-runs setControlsEnabled so controls
        // that depend on loaded data follow the change.
        JButton visBtn = createLayerVisibilityButton(
                "Show or hide the DRT OD flows of '" + layer.getName() + "'",
                layer.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS),
                v -> {
                    layer.setVisible(DrtDataRegistry.DrtLayerKind.FLOWS, v);
                    // Hiding the flows drops any DRT selection, so no element that can no longer
                    // be seen stays selected.
                    if (!v) networkPanel.getSelectionModel().clearDrtSelection();
                    networkPanel.getPainter().invalidateDrtLayersCache();
                    setControlsEnabled(editNetworkHasData());
                });

        // The DRT layer cache is invalidated once setVisible returns, so the next paint uses the
        // styler that the dialog edited.
        JComponent styleBtn = createStyleButton(e -> {
            new StylerDialogTripLegCSV(this, layer.getFlowStyler(), networkPanel, StyleRule.ElementType.DRT_FLOW)
                    .setVisible(true);
            networkPanel.getPainter().invalidateDrtLayersCache();
        });

        // The zoning button is added before the style button, so it sits to the left of it in the
        // right-aligned group.
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        right.add(createDrtZoningConfigButton(layer));
        right.add(styleBtn);

        JPanel top = new JPanel(new BorderLayout());
        top.add(visBtn, BorderLayout.WEST);
        top.add(right, BorderLayout.EAST);

        // Positions are tenths of the width scale: a scale of 1.5 starts at 15, and the listener
        // turns position 15 back into 1.5, so the range 1..50 covers 0.1 to 5.0.
        JSlider widthSlider = UIUtils.clampedSlider(1, 50, (int) (layer.getFlowWidthScale() * 10));
        widthSlider.setBorder(BorderFactory.createTitledBorder("Width"));
        widthSlider.setToolTipText("Scales the visual thickness of flow lines");
        widthSlider.addChangeListener(e -> {
            layer.setFlowWidthScale(widthSlider.getValue() / 10.0f);
            networkPanel.getPainter().invalidateDrtLayersCache();
        });
        SliderValueEditor.installScaled(widthSlider, "Width", 10);

        // The start value is raised to at least 1, matching the lower bound, because a stored
        // minimum of 0 has no position on this 1..100000 scale.
        JSlider thresholdSlider = createPowerSlider("Minimum Count", 1, 100000,
                Math.max(1, layer.getMinFlowCount()), 3, e -> {
                    JSlider s = (JSlider) e.getSource();
                    // Converts the position back into a count with the same bounds and shape
                    // argument 3 used to build the slider; the count is truncated to int before it
                    // is stored and shown in the title.
                    double val = powerSliderValue(s.getValue(), 1, 100000, 3);
                    layer.setMinFlowCount((int) val);
                    ((TitledBorder) s.getBorder()).setTitle("Minimum Count: " + (int) val);
                    s.repaint();
                    networkPanel.getPainter().invalidateDrtLayersCache();
                });

        // Setze initial BEFORE first repaint
        int currentVal = Math.max(1, layer.getMinFlowCount());
        ((TitledBorder) thresholdSlider.getBorder()).setTitle("Minimum Count: " + currentVal);

        // Registered under the layer id so that code outside this row can later reach these
        // sliders.
        drtFlowWidthSliders.put(layer.getLayerId(), widthSlider);
        drtFlowThresholdSliders.put(layer.getLayerId(), thresholdSlider);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(widthSlider);
        content.add(Box.createVerticalStrut(5));
        content.add(thresholdSlider);

        // The label flag from isOnlyDrtCsvLayer lets rowLabel treat a lone DRT layer differently
        // from one of several.
        JPanel row = createReorderableLayerPanel(layerKey,
                Layer.rowLabel(Layer.LayerType.DRT_LEG_FLOWS.toString(), layer.getName(), isOnlyDrtCsvLayer()), top,
                content);
        installDrtCsvLayerContextMenu(row, layer);
        return row;
    }

    /** True when there is at most one DRT layer or no DRT registry at all. */
    private boolean isOnlyDrtCsvLayer() {
        DrtDataRegistry registry = networkPanel.getDrtDataRegistry();
        return registry == null || registry.getModes().size() <= 1;
    }

    /**
     * The dialog gets the layer's legs rather than the mode object itself, together with this
     * frame and the network panel.
     */
    private JButton createDrtZoningConfigButton(DrtDataRegistry.DrtMode layer) {
        JButton configBtn = new ButtonUtils().createActionButtonWithIcon(null, "configure.svg", 15);
        configBtn.setToolTipText("Configure zoning, grouping & filters for '" + layer.getName() + "'");
        configBtn.setMargin(new Insets(0, 0, 0, 0));

        // Only on macOS is the square button style client property set, which the macOS look and
        // feel reads to draw the small icon button.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            configBtn.putClientProperty("JButton.buttonType", "square");
        }

        // Each click opens a new dialog for the layer captured when the row was built.
        configBtn.addActionListener(e -> DrtZoneConfigDialog.showDialog(this, networkPanel, this, layer.getLegs()));
        return configBtn;
    }

    /**
     * The tooltip adds the legs file name only when the layer has one, and tells the user about
     * double-click rename and right-click options.
     */
    private void installDrtCsvLayerContextMenu(JPanel row, DrtDataRegistry.DrtMode layer) {
        row.setToolTipText("DRT layer \"" + layer.getName() + "\" (mode " + layer.getMode() + ")"
                + (layer.getLegsFile() != null ? " — " + layer.getLegsFile().getName() : "")
                + " (double-click to rename, right-click for layer options)");
        java.awt.event.MouseAdapter adapter = new java.awt.event.MouseAdapter() {
            private void maybeShowPopup(java.awt.event.MouseEvent e) {
                // Both press and release are checked because Swing reports the popup trigger on
                // press on some platforms and on release on others.
                if (!e.isPopupTrigger()) return;
                JPopupMenu popup = new JPopupMenu();
                JMenuItem renameItem = new JMenuItem("Rename Layer...");
                renameItem.addActionListener(ev -> renameDrtCsvLayer(layer));
                popup.add(renameItem);
                popup.addSeparator();
                JMenuItem removeItem = new JMenuItem("Remove this Layer");
                removeItem.addActionListener(ev -> removeDrtCsvLayer(layer));
                popup.add(removeItem);
                popup.addSeparator();
                // Below the rename and remove items, style copy/paste and CRS entries are built
                // from the same layer object.
                addStyleCopyPasteItems(popup, drtCsvStyleKind(), layer);
                addCrsMenuItems(popup, layer);
                showLayerPopup(popup, e);
            }
            @Override
            public void mousePressed(java.awt.event.MouseEvent e) { maybeShowPopup(e); }
            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) { maybeShowPopup(e); }
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // Only a left-button double click renames; single clicks and other buttons do
                // nothing here.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    renameDrtCsvLayer(layer);
                }
            }
        };
        // Marks the row as one that has its own context menu, for code that reads this client
        // property.
        row.putClientProperty("quavario.layerRow.hasMenu", Boolean.TRUE);
        row.addMouseListener(adapter);
    }

    /**
     * Does nothing without a registry. A cancelled or blank name is ignored, and the name is
     * trimmed before any check.
     */
    private void renameDrtCsvLayer(DrtDataRegistry.DrtMode layer) {
        DrtDataRegistry registry = networkPanel.getDrtDataRegistry();
        if (registry == null) return;
        String input = askForLayerName("DRT", layer.getName());
        if (input == null || input.trim().isEmpty()) return;
        String name = input.trim();
        for (DrtDataRegistry.DrtMode other : registry.getModes()) {
            // The check ignores case and skips the layer itself, so renaming "Zone A" to "zone a"
            // passes while a clash with another layer shows a warning and stops.
            if (other != layer && other.getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this,
                        "A DRT layer named '" + name + "' already exists.",
                        "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // The old file rows are removed before renameLayer because their labels are built from the
        // current name; doing it after the rename would target labels that do not exist and leave
        // the old rows behind. recordDrtLayerFiles then adds the rows under the new name.
        renameUndoably(layer.getName(), name, n -> {
            removeDrtLayerFiles(layer);
            registry.renameLayer(layer, n);
            recordDrtLayerFiles(layer);
            onDrtDataChanged();
            infoTextArea.append("\nDRT layer renamed to '" + n + "'.");
        });
    }

    /**
     * Returns early if the layer is not in the registry, so a second remove of the same layer
     * changes nothing.
     */
    void removeDrtCsvLayer(DrtDataRegistry.DrtMode layer) {
        DrtDataRegistry registry = networkPanel.getDrtDataRegistry();
        if (registry == null || !registry.contains(layer)) return;
        // Without interaction the confirmation counts as YES; otherwise the dialog shows the
        // layer's raw leg count, and anything but YES cancels.
        int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
                "Remove DRT layer '" + layer.getName() + "' with "
                        + layer.getLegs().getRawLegs().size() + " leg(s)?",
                "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) return;
        // Steps run in order: the registry entry goes first, then the file rows, the layer keys,
        // the DRT selection and the painter's bitmap cache, and finally the change notification.
        registry.remove(layer);
        removeDrtLayerFiles(layer);
        syncDrtCsvLayerKeys();
        networkPanel.getSelectionModel().clearDrtSelection();
        networkPanel.getPainter().clearDrtLayerBitmapCache();
        onDrtDataChanged();
        // The removed layer object still supplies its name for the log message.
        infoTextArea.append("\nDRT layer '" + layer.getName() + "' removed.");
    }

    /** Drops the scenario rows of all three files belonging to one layer. */
    private void removeDrtLayerFiles(DrtDataRegistry.DrtMode layer) {
        // Each of the three labels embeds the layer's current name, so this must run while that
        // name is still the one the rows were recorded under.
        if (scenarioFilesPanel == null) return;
        scenarioFilesPanel.removeFile("DRT Legs (" + layer.getName() + ")");
        scenarioFilesPanel.removeFile("DRT Vehicle Stats (" + layer.getName() + ")");
        scenarioFilesPanel.removeFile("DRT Customer Stats (" + layer.getName() + ")");
    }

    /**
     * Returns null when no legs layer matches the sub id.
     */
    private JPanel createLegZoneControlPanel(Layer.LayerKey layerKey) {
        LegsLayerManager layer = networkPanel.getLegsLayerById(layerKey.subId());
        if (layer == null) return null;

        JButton visBtn = createLayerVisibilityButton("Toggle Leg Zones", layer.getDrawZones(), v -> {
            layer.setDrawZones(v);
            networkPanel.repaint();
            setControlsEnabled(editNetworkHasData());

        });

        // Transparency maps to percent: 0.35 starts at 35, and the listener turns position 35 back
        // into 0.35.
        JSlider legZoneOpacitySlider = UIUtils.clampedSlider(0, 100, (int) (layer.getZoneTransparency() * 100));
        legZoneOpacitySlider.setPreferredSize(new Dimension(80, 20));
        legZoneOpacitySlider.addChangeListener(e -> {
            layer.setZoneTransparency(legZoneOpacitySlider.getValue() / 100.0f);
            networkPanel.getPainter().invalidateLegLayersCache();
        });
        SliderValueEditor.installScaled(legZoneOpacitySlider, "Opacity (%)", 1);

        JPanel sliderPanel = new JPanel(new BorderLayout());
        sliderPanel.add(new JLabel("Opacity:"), BorderLayout.WEST);
        sliderPanel.add(legZoneOpacitySlider, BorderLayout.CENTER);

        // Button-Container für Rechts-Ausrichtung
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        JComponent styleBtn = createStyleButton(e -> {
            new StylerDialogTripLegCSV(this, layer.getZoneStyler(), networkPanel, StyleRule.ElementType.LEG_ZONE).setVisible(true);
            networkPanel.getPainter().invalidateLegLayersCache();
        });

        JButton configBtn = new ButtonUtils().createActionButtonWithIcon(null, "configure.svg", 15);
        configBtn.setToolTipText("Configure Zoning, Grouping & Filters");
        configBtn.setMargin(new Insets(0, 0, 0, 0));

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            configBtn.putClientProperty("JButton.buttonType", "square");

        }

        // Action für den multifunktionalen Dialog

        configBtn.addActionListener(e -> {
            LegZoneConfigDialog.showDialog(this, networkPanel,this, layer);
        });

        JPanel configWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        configWrapper.add(configBtn);
        right.add(configWrapper);

        // Zum Container hinzufügen
        right.add(styleBtn);

        JPanel top = new JPanel(new BorderLayout());
        top.add(visBtn, BorderLayout.WEST);
        top.add(right, BorderLayout.EAST);

        boolean hasData = layer.hasData();
        // The slider can be used only when the layer has data and its zones are drawn.
        legZoneOpacitySlider.setEnabled(hasData && layer.getDrawZones());
        legZoneOpacitySliders.put(layer.getLayerId(), legZoneOpacitySlider);

        JPanel row = createReorderableLayerPanel(layerKey,
                Layer.rowLabel(Layer.LayerType.LEG_ZONES.toString(), layer.getName(),
                        networkPanel.getLegsLayers().size() <= 1),
                top, sliderPanel);
        installLegsLayerContextMenu(row, layer);
        return row;
    }

    /**
     * Returns null when no legs layer matches the sub id. Unlike the flow rows, the width listener
     * here only repaints the panel.
     */
    private JPanel createLegsControlPanel(Layer.LayerKey layerKey) {
        LegsLayerManager layer = networkPanel.getLegsLayerById(layerKey.subId());
        if (layer == null) return null;

        JButton visBtn = createLayerVisibilityButton("Toggle Raw Legs", layer.getDrawRaw(), v -> {
            layer.setDrawRaw(v);
            networkPanel.repaint();
            setControlsEnabled(editNetworkHasData());

        });
        JComponent styleBtn = createStyleButton(e -> {
            new StylerDialogTripLegCSV(this, layer.getRawStyler(), networkPanel, StyleRule.ElementType.LEG).setVisible(true);
            networkPanel.getPainter().invalidateLegLayersCache();
        });

        // Button für kombinierte Zonen-Konfiguration hinzufügen
        JButton configBtn = new ButtonUtils().createActionButtonWithIcon(null, "configure.svg", 15);
        configBtn.setToolTipText("Configure Zoning, Grouping & Filters");
        configBtn.setMargin(new Insets(0, 0, 0, 0));

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            configBtn.putClientProperty("JButton.buttonType", "square");
        }

        // Action für den multifunktionalen Dialog
        configBtn.addActionListener(e -> {
            LegZoneConfigDialog.showDialog(this, networkPanel, this, layer
            );
        });

        // Container für korrekte Ausrichtung einbauen
        JPanel configWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        configWrapper.add(configBtn);


        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        // Zonen-Config Button hinzufügen (vor dem Stil-Button)
        right.add(configWrapper);
        // Hier fügen wir den Stil-Button zum Panel hinzu
        right.add(styleBtn);

        JPanel top = new JPanel(new BorderLayout());
        top.add(visBtn, BorderLayout.WEST);
        top.add(right, BorderLayout.EAST);

        // The range 1..100 in tenths covers width scales 0.1 to 10.0; for example, position 25
        // sets a scale of 2.5.
        JSlider legWidthSlider = UIUtils.clampedSlider(1, 100, (int) (layer.getWidthScale() * 10));
        legWidthSlider.setBorder(BorderFactory.createTitledBorder("Width"));
        legWidthSlider.addChangeListener(e -> {
            layer.setWidthScale(legWidthSlider.getValue() / 10.0f);
            networkPanel.repaint();
        });
        SliderValueEditor.installScaled(legWidthSlider, "Width", 10);

        boolean hasData = layer.hasData();
        // The slider can be used only when the layer has data and raw legs are drawn.
        legWidthSlider.setEnabled(hasData && layer.getDrawRaw());
        legWidthSliders.put(layer.getLayerId(), legWidthSlider);

        JPanel row = createReorderableLayerPanel(layerKey,
                Layer.rowLabel(Layer.LayerType.LEGS.toString(), layer.getName(),
                        networkPanel.getLegsLayers().size() <= 1),
                top, legWidthSlider);
        installLegsLayerContextMenu(row, layer);
        return row;
    }

    /**
     * Besides the power slider, the threshold has a text field for exact values; both feed the
     * layer's minimum flow count.
     */
    private JPanel createLegFlowControlPanel(Layer.LayerKey layerKey) {
        // 1. Objekt holen
        LegsLayerManager layer = networkPanel.getLegsLayerById(layerKey.subId());
        if (layer == null) return null;

        // 2. Top Panel (Toggle + Style)
        JButton visBtn = createLayerVisibilityButton("Toggle Leg OD Flows", layer.getDrawFlows(), v -> {
            layer.setDrawFlows(v);
            networkPanel.repaint();
            setControlsEnabled(editNetworkHasData());

        });

        JComponent styleBtn = createStyleButton(e -> {
            // Dialog öffnen und FlowStyler übergeben
            new StylerDialogTripLegCSV(this, layer.getFlowStyler(), networkPanel, StyleRule.ElementType.LEG_FLOW).setVisible(true);
            networkPanel.getPainter().invalidateLegLayersCache();
        });

        JButton configBtn = new ButtonUtils().createActionButtonWithIcon(null, "configure.svg", 15);
        configBtn.setToolTipText("Configure Zoning, Grouping & Filters");
        configBtn.setMargin(new Insets(0, 0, 0, 0));

        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            configBtn.putClientProperty("JButton.buttonType", "square");
        }

        // Action für den multifunktionalen Dialog
        configBtn.addActionListener(e -> {
            LegZoneConfigDialog.showDialog(this, networkPanel, this, layer
            );
        });

        // Container für korrekte Ausrichtung einbauen
        JPanel configWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        configWrapper.add(configBtn);

        JPanel rightButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        // Zonen-Config Button hinzufügen (vor dem Stil-Button)
        rightButtonsPanel.add(configWrapper);
        // Hier fügen wir den Stil-Button zum Panel hinzu
        rightButtonsPanel.add(styleBtn);


        // 3. Slider Panel (Breite + Filter)
        JSlider legFlowWidthSlider = UIUtils.clampedSlider(1, 50, (int) (layer.getFlowWidthScale() * 10));
        legFlowWidthSlider.setBorder(BorderFactory.createTitledBorder("Width"));
        legFlowWidthSlider.setToolTipText("Scales the visual thickness of flow lines");
        legFlowWidthSlider.addChangeListener(e -> {
            layer.setFlowWidthScale(legFlowWidthSlider.getValue() / 10.0f);
            networkPanel.repaint();
        });
        SliderValueEditor.installScaled(legFlowWidthSlider, "Width", 10);

        // Direkte Zahleneingabe für den Schwellenwert: ein Textfeld
        // neben dem Slider. Der Slider bleibt für schnelle grobe
        // Einstellungen, das Feld für eine exakte Eingabe.
        final javax.swing.JTextField legFlowThresholdField = new javax.swing.JTextField(5);
        legFlowThresholdField.setToolTipText("Minimum Count direkt eingeben");
        // A one-element array acts as a mutable flag the lambdas can capture. When set, it stops
        // the slider listener from writing its rounded count back into the text field.
        final boolean[] syncingThreshold = {false};
        JSlider legFlowThresholdSlider = createPowerSlider("Minimum Count", 1, 100000, Math.max(1, layer.getMinFlowCount()), 3, e -> {
            JSlider s = (JSlider) e.getSource();
            double val = powerSliderValue(s.getValue(), 1, 100000, 3);
            layer.setMinFlowCount((int) val);
            ((TitledBorder) s.getBorder()).setTitle("Minimum Count: " + (int) val);
            s.repaint();
            // Slider moves made by the user copy the count into the field; moves made by
            // applyLegThreshold leave the field alone, because it then sets the exact value
            // itself.
            if (!syncingThreshold[0]) {
                syncingThreshold[0] = true;
                legFlowThresholdField.setText(String.valueOf((int) val));
                syncingThreshold[0] = false;
            }
            networkPanel.getPainter().invalidateLegLayersCache();
        });
        // Feld-Enablement spiegelt den Slider (wird weiter unten nochmal
        // auf den finalen Wert gesetzt, das Listener hält's synchron).
        legFlowThresholdField.setEnabled(legFlowThresholdSlider.isEnabled());
        // The field follows every later enabled change of the slider, including calls to
        // setEnabled made outside this method.
        legFlowThresholdSlider.addPropertyChangeListener("enabled",
                evt -> legFlowThresholdField.setEnabled(legFlowThresholdSlider.isEnabled()));

        // Setze initial BEFORE first repaint
        int currentVal = Math.max(1, layer.getMinFlowCount());
        ((TitledBorder) legFlowThresholdSlider.getBorder()).setTitle("Minimum Count: " + currentVal);
        // Field and title start from the same clamped count, so both agree before the first edit.
        legFlowThresholdField.setText(String.valueOf(currentVal));

        // Feld → Slider/Layer: der Wert wird exakt übernommen, der Slider
        // springt auf die nächstliegende Position.
        java.util.function.IntConsumer applyLegThreshold = typedRaw -> {
            // Typed values are clamped to 1..100000: 0 becomes 1 and 250000 becomes 100000.
            int typed = Math.max(1, Math.min(100000, typedRaw));
            int best = legFlowThresholdSlider.getMinimum();
            double bestDiff = Double.MAX_VALUE;
            // Scans every position and keeps the first one whose count is closest to the typed
            // value; the strict comparison means a tie keeps the lower position.
            for (int p = legFlowThresholdSlider.getMinimum(); p <= legFlowThresholdSlider.getMaximum(); p++) {
                double diff = Math.abs(powerSliderValue(p, 1, 100000, 3) - typed);
                if (diff < bestDiff) { bestDiff = diff; best = p; }
            }
            // The flag stays set while setValue fires the slider listener, so that listener may
            // store the slider's rounded count but does not overwrite the field.
            syncingThreshold[0] = true;
            legFlowThresholdSlider.setValue(best);
            syncingThreshold[0] = false;
            // Runs after setValue so the exact typed count replaces the rounded count the listener
            // may have stored; for example, a typed 137 stays 137 even though the nearest position
            // yields a different count.
            layer.setMinFlowCount(typed);
            ((TitledBorder) legFlowThresholdSlider.getBorder()).setTitle("Minimum Count: " + typed);
            legFlowThresholdSlider.repaint();
            legFlowThresholdField.setText(String.valueOf(typed));
            networkPanel.getPainter().invalidateLegLayersCache();
        };

        // Exakt am Slider eingegebene Werte laufen über dieselbe Übernahme
        // wie das Textfeld.
        SliderValueEditor.setExactApplier(legFlowThresholdSlider,
                v -> applyLegThreshold.accept((int) Math.round(v)));

        // Übernahme bei Enter oder Fokusverlust; ungültige Eingaben
        // werden auf den aktuellen Wert zurückgesetzt.
        Runnable commitThresholdField = () -> {
            // Surrounding spaces are trimmed before parsing; the parsed value is clamped inside
            // applyLegThreshold.
            try {
                applyLegThreshold.accept(Integer.parseInt(legFlowThresholdField.getText().trim()));
            } catch (NumberFormatException ignored) {
                // Text that cannot be parsed, such as an empty field or letters, is replaced by
                // the layer's current count, raised to at least 1.
                legFlowThresholdField.setText(String.valueOf(Math.max(1, layer.getMinFlowCount())));
            }
        };
        // Enter and focus loss both commit. Committing the same value twice sets the same clamped
        // count again, so the result does not change.
        legFlowThresholdField.addActionListener(e -> commitThresholdField.run());
        legFlowThresholdField.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override public void focusLost(java.awt.event.FocusEvent e) { commitThresholdField.run(); }
        });

        // Slider übereinander stacken (Stacked Layout)
        JPanel slidersPanel = new JPanel();
        slidersPanel.setLayout(new BoxLayout(slidersPanel, BoxLayout.Y_AXIS));
        // Hinzufügen zum neuen slidersPanel
        slidersPanel.add(legFlowWidthSlider);
        slidersPanel.add(Box.createVerticalStrut(5)); // Kleiner Abstand
        // Zeile mit Count-Slider und Eingabefeld (Feld rechts)
        final JPanel thresholdRow = new JPanel(new java.awt.BorderLayout(5, 0));
        thresholdRow.add(legFlowThresholdSlider, java.awt.BorderLayout.CENTER);
        JPanel fieldWrap = new JPanel(new java.awt.GridBagLayout());
        // Oberer Rand rückt das Feld unter den Rahmentitel des Sliders,
        // auf die Höhe seiner Spur.
        fieldWrap.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        fieldWrap.add(legFlowThresholdField);
        thresholdRow.add(fieldWrap, java.awt.BorderLayout.EAST);
        // Hinzufügen zum neuen slidersPanel
        slidersPanel.add(thresholdRow);

        // Top-Panel zusammenbauen
        JPanel top = new JPanel(new BorderLayout());
        top.add(visBtn, BorderLayout.WEST);
        // Rechts Config- und Stil-Button im FlowLayout
        top.add(rightButtonsPanel, BorderLayout.EAST);

        // 5. Enable Logic
        boolean hasData = layer.hasData();
        // Flow controls stay usable while either flows or zones are drawn, as long as the layer
        // has data.
        boolean enableFlowControls = hasData && (layer.getDrawFlows() || layer.getDrawZones());
        legFlowWidthSlider.setEnabled(enableFlowControls);
        legFlowThresholdSlider.setEnabled(enableFlowControls);
        // auch direkte Werteingabe folgt dem Layer-Zustand
        legFlowThresholdField.setEnabled(enableFlowControls);

        // 6. Sliders registrieren
        legFlowWidthSliders.put(layer.getLayerId(), legFlowWidthSlider);
        // The threshold slider is registered, but the text field is not; it follows the slider
        // through the enabled listener.
        legFlowThresholdSliders.put(layer.getLayerId(), legFlowThresholdSlider);

        // 7. Return Panel
        // top als Header, der Slider-Container als Inhalt.
        JPanel row = createReorderableLayerPanel(layerKey,
                Layer.rowLabel(Layer.LayerType.LEG_FLOWS.toString(), layer.getName(),
                        networkPanel.getLegsLayers().size() <= 1),
                top,
                slidersPanel // Den kombinierten Slider-Container übergeben
        );
        // Leg rows use the legs-layer context menu rather than the DRT one installed on DRT rows.
        installLegsLayerContextMenu(row, layer);
        return row;
    }

}
