/*
 * Non-modal dialog whose controls edit the heatmap settings held by the panel's HeatmapManager and
 * repaint the panel after each change. Each listener writes one value into HeatmapSettings and
 * then calls changed(), which repaints and refreshes the status line. refreshFromModel copies the
 * settings back into every control. It runs once at construction and again whenever the window is
 * activated, and it raises the shared updating flag so that the listeners ignore the events fired
 * by those programmatic updates. The manager's after-paint callback keeps the footer's point count
 * and timings current, and static helpers convert the radius slider's 0–1000 range to meters or
 * pixels.
 */
package de.quavario.studio.heatmap;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.studio.QuavaRioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * The heatmap settings: source, style rules, colors and look. Non-modal.
 *
 * <p>Every control writes straight into the {@link HeatmapSettings} and calls
 * {@link QuavaRioPanel#repaint}. The status line in the footer reports
 * the number of drawn elements and the last collect and render timing.
 */
public class HeatmapDialog extends JDialog {

    private final JFrame owner;
    private final QuavaRioPanel panel;
    private final HeatmapManager manager;
    /**
     * Raised only for the duration of refreshFromModel. Every combo, checkbox and slider listener
     * returns early while it is set, so copying the model into the controls cannot write back into
     * the settings or trigger extra repaints.
     */
    private boolean updating;

    /** Texts recolored by the theme. */
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel presetHint = new JLabel(
            "Loads filter, colors and look once \u2014 change anything afterwards.");
    private final JLabel kindLabel = new JLabel();

    /** Data group. */
    private final JCheckBox showBox = new JCheckBox("Show heatmap");
    /**
     * One entry per HeatmapSource constant. The selection decides which layers layerBox offers and
     * which presets the preset button lists.
     */
    private final JComboBox<HeatmapSource> sourceBox = new JComboBox<>(HeatmapSource.values());
    /**
     * Empty at construction; refreshFromModel replaces its model with the layers of the current
     * source on every call.
     */
    private final JComboBox<HeatmapCollector.LayerChoice> layerBox = new JComboBox<>();
    private final JLabel layerLabel = new JLabel("Layer:");

    /** Filter and colors group. */
    private final JButton presetButton = new JButton("Load preset \u25be");
    private final JComboBox<HeatmapSettings.RuleSource> rulesBox = new JComboBox<>(HeatmapSettings.RuleSource.values());
    private final JButton editRulesButton = new JButton("Edit rules\u2026");
    private final JComboBox<HeatmapSettings.ColorMode> colorModeBox = new JComboBox<>(HeatmapSettings.ColorMode.values());
    private final JComboBox<HeatmapSettings.WeightMode> weightBox = new JComboBox<>(HeatmapSettings.WeightMode.values());
    private final JTextField weightAttributeField = new JTextField(10);
    private final JComboBox<HeatmapSettings.Aggregate> aggregateBox =
            new JComboBox<>(HeatmapSettings.Aggregate.values());

    /** Look group. */
    private final JComboBox<HeatmapColorRamp> rampBox = new JComboBox<>(HeatmapColorRamp.values());
    private final JLabel rampLabel = new JLabel("Color scale:");
    private final JComboBox<HeatmapSettings.RadiusUnit> radiusUnitBox =
            new JComboBox<>(HeatmapSettings.RadiusUnit.values());
    /**
     * The 0–1000 position is a unit-free slider scale, not a radius. The helper functions near the
     * end map it to 10 m–20 km (logarithmic) or 2–120 px (linear), depending on the radius unit.
     */
    private final JSlider radiusSlider = new JSlider(0, 1000, 500);
    private final JLabel radiusValue = new JLabel();
    /**
     * Position is intensity times 100, so the range 10–400 gives factors 0.10 to 4.00, and the
     * start value 100 gives 1.00.
     */
    private final JSlider intensitySlider = new JSlider(10, 400, 100);
    private final JLabel intensityValue = new JLabel();
    /**
     * Position is opacity in percent, so the range 5–100 gives 0.05 to 1.0. The dialog never
     * offers a fully transparent overlay.
     */
    private final JSlider opacitySlider = new JSlider(5, 100, 75);
    private final JLabel opacityValue = new JLabel();
    /**
     * Entry index plus one is the detail value stored in the settings, so "Normal" at index 1
     * stores 2. The order of these strings must match that mapping.
     */
    private final JComboBox<String> detailBox = new JComboBox<>(new String[]{
            "Sharp (1 px per cell)", "Normal (2 px per cell)",
            "Fast (3 px per cell)", "Fastest (4 px per cell)"});
    private final JComboBox<HeatmapSettings.ScaleMode> scaleBox =
            new JComboBox<>(HeatmapSettings.ScaleMode.values());
    private final JLabel scaleValue = new JLabel();
    private final JCheckBox legendBox = new JCheckBox("Show legend");

    /**
     * The window is built in a fixed order: components and layout first, then listeners, then the
     * first refreshFromModel, then pack. Packing last lets the layout size itself with the real
     * label texts and the layer row's final visibility.
     */
    public HeatmapDialog(JFrame owner, QuavaRioPanel panel, Runnable rebuildLayerRows) {
        super(owner, "Heatmap", false);
        this.owner = owner;
        this.panel = panel;
        this.manager = panel.getHeatmapManager();

        // Closing only hides the dialog, so the same instance, with its listeners and the manager
        // callback, can be shown again.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(4, 12, 6, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 8, 0);

        showBox.setFont(showBox.getFont().deriveFont(Font.BOLD, showBox.getFont().getSize2D() + 1f));
        showBox.setToolTipText("Draws the heatmap over the map. It does not need the layer "
                + "itself to be visible.");
        c.gridy = 0;
        content.add(showBox, c);
        c.gridy = 1;
        content.add(buildDataPanel(), c);
        c.gridy = 2;
        content.add(buildRulesPanel(), c);
        c.gridy = 3;
        content.add(buildLookPanel(), c);

        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(BorderFactory.createEmptyBorder(0, 12, 10, 12));
        footer.add(statusLabel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        JButton close = new JButton("Close");
        close.addActionListener(e -> setVisible(false));
        buttons.add(close);
        footer.add(buttons, BorderLayout.EAST);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buildHeader(), BorderLayout.NORTH);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(footer, BorderLayout.SOUTH);

        wireListeners();

        // The callback queues updateStatus with invokeLater, so the label is only touched on the
        // event dispatch thread, whichever thread runs the callback.
        manager.setAfterPaint(() -> SwingUtilities.invokeLater(this::updateStatus));
        addWindowListener(new WindowAdapter() {
            // Re-reads the settings each time the window gains activation, so changes made
            // elsewhere while it was in the background, for example through loadPreset, appear in
            // the controls.
            @Override public void windowActivated(WindowEvent e) {
                refreshFromModel();
            }
        });
        refreshFromModel();
        pack();
        // Keeps the packed height and widens the minimum to at least 480 px; a 420 px packed
        // width, for example, becomes a 480 px minimum.
        setMinimumSize(new Dimension(Math.max(480, getWidth()), getHeight()));
        setLocationRelativeTo(owner);
    }

    private HeatmapSettings settings() {
        return manager.getSettings();
    }

    // --- structure -------------------------------------------------------------

    private JPanel buildHeader() {
        JLabel logo = new JLabel(new FlatSVGIcon("logos/heatmap.svg"));
        JLabel intro = new JLabel("<html><div style='width:330px'><i>"
                + "Draws one layer as a smooth density \u2014 also while the layer itself is "
                + "hidden. Dynamic sources follow the time of the animation bar.</i></div></html>");
        JPanel header = new JPanel(new BorderLayout(10, 0));
        header.setBorder(BorderFactory.createEmptyBorder(10, 12, 6, 12));
        header.add(logo, BorderLayout.WEST);
        header.add(intro, BorderLayout.CENTER);
        return header;
    }

    private JPanel buildDataPanel() {
        // Three rows: source in row 0, layer in row 1, and the source-kind line in row 2 under the
        // field column.
        JPanel p = section("What the heatmap shows");
        GridBagConstraints c = rowConstraints();
        addRow(p, c, 0, new JLabel("Source:"), sourceBox);
        addRow(p, c, 1, layerLabel, layerBox);
        kindLabel.setFont(kindLabel.getFont().deriveFont(Font.ITALIC));
        // Placed by hand rather than with addRow because there is no label on the left. The shared
        // constraints are reset explicitly because addRow left gridx and weightx at its
        // field-column values.
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 1;
        p.add(kindLabel, c);
        return p;
    }

    private JPanel buildRulesPanel() {
        JPanel p = section("Filter & colors");
        GridBagConstraints c = rowConstraints();

        JPanel presetRow = new JPanel(new BorderLayout(8, 0));
        presetRow.add(presetButton, BorderLayout.WEST);
        presetHint.setFont(presetHint.getFont().deriveFont(Font.ITALIC, presetHint.getFont().getSize2D() - 1f));
        presetRow.add(presetHint, BorderLayout.CENTER);
        presetButton.setToolTipText("Ready-made filters and colors for this kind of layer. "
                + "Loading one replaces the heatmap's own rules and look; it is not kept as a setting.");
        addRow(p, c, 0, new JLabel("Preset:"), presetRow);

        JPanel rulesRow = new JPanel(new BorderLayout(6, 0));
        rulesRow.add(rulesBox, BorderLayout.CENTER);
        rulesRow.add(editRulesButton, BorderLayout.EAST);
        rulesBox.setToolTipText("<html>Own heatmap rules: filter and color only the heatmap."
                + "<br>The layer's style: the heatmap follows the layer's style rules, "
                + "even while the layer is hidden.</html>");
        editRulesButton.setToolTipText("Opens the style dialog of this layer kind on the chosen rules");
        addRow(p, c, 1, new JLabel("Rules:"), rulesRow);

        colorModeBox.setToolTipText("<html>Density: a color scale from few to many \u2014 pick "
                + "the scale under Look.<br>Rule colors: every element brings the color of its "
                + "rule; where colors meet they mix.</html>");
        addRow(p, c, 2, new JLabel("Color by:"), colorModeBox);

        JPanel weightRow = new JPanel(new BorderLayout(6, 0));
        weightRow.add(weightBox, BorderLayout.CENTER);
        weightRow.add(weightAttributeField, BorderLayout.EAST);
        weightAttributeField.setToolTipText("Name of a numeric attribute, e.g. length, capacity, z");
        addRow(p, c, 3, new JLabel("Weight:"), weightRow);

        aggregateBox.setToolTipText("<html>Sum: a density \u2014 right for amounts such as emissions "
                + "or counts.<br>Mean: the smoothed average of the weights around a point \u2014 "
                + "right for levels such as noise<br>or a concentration, where ten points at "
                + "50 dB are not 500 dB. A mean needs a weight by<br>attribute or rule size; "
                + "with \"each element counts 1\" every mean is 1.</html>");
        addRow(p, c, 4, new JLabel("Aggregate:"), aggregateBox);
        return p;
    }

    private JPanel buildLookPanel() {
        JPanel p = section("Look");
        GridBagConstraints c = rowConstraints();
        // The renderer is given the combo itself so it can read the enabled state when each cell
        // is drawn.
        rampBox.setRenderer(new RampRenderer(rampBox));
        addRow(p, c, 0, rampLabel, rampBox);
        addRow(p, c, 1, new JLabel("Radius in:"), radiusUnitBox);
        addRow(p, c, 2, new JLabel("Radius:"), withValue(radiusSlider, radiusValue));
        intensitySlider.setToolTipText("Higher brings out thinly covered areas, lower keeps only the hot spots");
        addRow(p, c, 3, new JLabel("Intensity:"), withValue(intensitySlider, intensityValue));
        addRow(p, c, 4, new JLabel("Opacity:"), withValue(opacitySlider, opacityValue));
        detailBox.setToolTipText("Coarser cells draw faster; with a large radius the difference is hardly visible");
        addRow(p, c, 5, new JLabel("Detail:"), detailBox);
        scaleBox.setToolTipText("<html>Fit to the view: the densest part of what is on screen is the "
                + "top color.<br>Fixed maximum: keeps the current top value, so views and time "
                + "steps can be compared.</html>");
        addRow(p, c, 6, new JLabel("Scale:"), withValue(scaleBox, scaleValue));
        // The legend checkbox sits in the field column of row 7, under the scale row, without a
        // label.
        c.gridx = 1;
        c.gridy = 7;
        p.add(legendBox, c);
        return p;
    }

    private static JPanel section(String title) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createCompoundBorder(
                new TitledBorder(title),
                BorderFactory.createEmptyBorder(2, 6, 4, 6)));
        return p;
    }

    /**
     * Fresh constraints for one section. The caller passes the same object to every addRow call,
     * which overwrites gridx, gridy, weightx and gridwidth each time.
     */
    private static GridBagConstraints rowConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        return c;
    }

    /**
     * The label column gets weightx 0 and the field column weightx 1, so all extra width goes to
     * the fields. The constraints object is mutated, not copied.
     */
    private static void addRow(JPanel p, GridBagConstraints c, int row, JComponent label, JComponent field) {
        c.gridy = row;
        c.gridx = 0;
        c.weightx = 0;
        c.gridwidth = 1;
        p.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        p.add(field, c);
    }

    private static JPanel withValue(JComponent control, JLabel value) {
        JPanel row = new JPanel(new BorderLayout(6, 0));
        row.add(control, BorderLayout.CENTER);
        // The value label's width is fixed at 110 px so the control next to it does not shift when
        // the text changes length, say from "447 m" to "12.3 km".
        value.setPreferredSize(new Dimension(110, value.getPreferredSize().height));
        row.add(value, BorderLayout.EAST);
        return row;
    }

    // --- behaviour ---------------------------------------------------------------

    private void wireListeners() {
        showBox.addActionListener(e -> {
            if (updating) return;
            settings().setEnabled(showBox.isSelected());
            changed();
        });
        // A new source invalidates the chosen layer, so the layer id is cleared. The heatmap is
        // switched on, and the dialog is refreshed to rebuild the layer list, preset button and
        // kind line for that source.
        sourceBox.addActionListener(e -> {
            if (updating) return;
            settings().setSource((HeatmapSource) sourceBox.getSelectedItem());
            settings().setLayerId(null);
            if (!settings().isEnabled()) settings().setEnabled(true);
            refreshFromModel();
            changed();
        });
        layerBox.addActionListener(e -> {
            if (updating) return;
            HeatmapCollector.LayerChoice choice = (HeatmapCollector.LayerChoice) layerBox.getSelectedItem();
            // A null selection clears both the layer id and the name. Otherwise both are taken
            // from the chosen entry.
            settings().setLayer(choice == null ? null : choice.id(), choice == null ? null : choice.name());
            refreshFromModel();
            changed();
        });
        presetButton.addActionListener(e -> showPresetMenu());
        rulesBox.addActionListener(e -> {
            if (updating) return;
            settings().setRuleSource((HeatmapSettings.RuleSource) rulesBox.getSelectedItem());
            // Refreshes so the edit button's text, tooltip and enabled state follow the new rule
            // source.
            refreshFromModel();
            changed();
        });
        editRulesButton.addActionListener(e -> editRules());
        colorModeBox.addActionListener(e -> {
            if (updating) return;
            settings().setColorMode((HeatmapSettings.ColorMode) colorModeBox.getSelectedItem());
            // Only the ramp's enabled state depends on the color mode, so a full refresh is not
            // needed here.
            updateRampEnabled();
            changed();
        });
        weightBox.addActionListener(e -> {
            if (updating) return;
            settings().setWeightMode((HeatmapSettings.WeightMode) weightBox.getSelectedItem());
            weightAttributeField.setEnabled(settings().getWeightMode() == HeatmapSettings.WeightMode.ATTRIBUTE);
            changed();
        });
        // Enter in the field commits the text. There is no updating check here; refreshFromModel's
        // setText does not fire action events.
        weightAttributeField.addActionListener(e -> {
            settings().setWeightAttribute(weightAttributeField.getText());
            changed();
        });
        weightAttributeField.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                // Focus loss commits only when the trimmed text differs from the stored attribute,
                // so tabbing through the field leaves the settings and the repaint untouched.
                if (!weightAttributeField.getText().trim().equals(settings().getWeightAttribute())) {
                    settings().setWeightAttribute(weightAttributeField.getText());
                    changed();
                }
            }
        });
        aggregateBox.addActionListener(e -> {
            if (updating) return;
            settings().setAggregate((HeatmapSettings.Aggregate) aggregateBox.getSelectedItem());
            // A new aggregate goes back to fitting the scale to the view.
            settings().setScaleMode(HeatmapSettings.ScaleMode.AUTO);
            // The refresh also updates the scale combo and the scale label. updateValueLabels
            // formats a mean maximum as a plain value and a sum maximum as a density.
            refreshFromModel();
            changed();
        });
        rampBox.addActionListener(e -> {
            if (updating) return;
            settings().setRamp((HeatmapColorRamp) rampBox.getSelectedItem());
            changed();
        });
        radiusUnitBox.addActionListener(e -> {
            if (updating) return;
            settings().setRadiusUnit((HeatmapSettings.RadiusUnit) radiusUnitBox.getSelectedItem());
            // Refreshes so the slider is repositioned on the other unit's scale; for example, 100
            // px becomes position 831 and 447 m becomes 500.
            refreshFromModel();
            changed();
        });
        radiusSlider.addChangeListener(e -> {
            if (updating) return;
            // Only the active unit's radius is written. The stored value of the other unit is left
            // as it was.
            if (settings().getRadiusUnit() == HeatmapSettings.RadiusUnit.METERS) {
                settings().setRadiusMeters(sliderToMeters(radiusSlider.getValue()));
            } else {
                settings().setRadiusPixels(sliderToPixels(radiusSlider.getValue()));
            }
            updateValueLabels();
            changed();
        });
        intensitySlider.addChangeListener(e -> {
            if (updating) return;
            settings().setIntensity(intensitySlider.getValue() / 100.0);
            updateValueLabels();
            changed();
        });
        opacitySlider.addChangeListener(e -> {
            if (updating) return;
            settings().setOpacity(opacitySlider.getValue() / 100f);
            updateValueLabels();
            changed();
        });
        detailBox.addActionListener(e -> {
            if (updating) return;
            settings().setDetail(detailBox.getSelectedIndex() + 1);
            changed();
        });
        scaleBox.addActionListener(e -> {
            if (updating) return;
            HeatmapSettings.ScaleMode mode =
                    (HeatmapSettings.ScaleMode) scaleBox.getSelectedItem();
            // With no positive density from the last full render, the previously stored fixed
            // maximum is kept, and only the mode changes.
            if (mode == HeatmapSettings.ScaleMode.FIXED && manager.lastFullDensity() > 0) {
                // Pin the scale where it is right now: 'Fixed maximum' means keep
                // comparing against this top value, steps and views.
                settings().setFixedMaximum(manager.lastFullDensity());
            }
            settings().setScaleMode(mode);
            updateValueLabels();
            changed();
        });
        legendBox.addActionListener(e -> {
            if (updating) return;
            settings().setShowLegend(legendBox.isSelected());
            changed();
        });
    }

    private void showPresetMenu() {
        // The menu is rebuilt on every click from the presets of the current source.
        // refreshFromModel disables the button when that list is empty.
        JPopupMenu menu = new JPopupMenu();
        for (HeatmapSource.Preset preset : settings().getSource().presets()) {
            JMenuItem item = new JMenuItem(preset.name());
            item.addActionListener(e -> loadPreset(preset));
            menu.add(item);
        }
        // Opens directly below the button, at y equal to its height.
        menu.show(presetButton, 0, presetButton.getHeight());
    }

    /** Applies a preset onto the settings, switches the heatmap on and refreshes the dialog. */
    public void loadPreset(HeatmapSource.Preset preset) {
        settings().applyPreset(preset);
        // Turns the heatmap on if it was off; like picking a source, loading a preset makes the
        // result visible.
        if (!settings().isEnabled()) settings().setEnabled(true);
        refreshFromModel();
        changed();
    }

    private void editRules() {
        // Returns quietly when no layer can be resolved; refreshFromModel keeps the button
        // disabled in that case.
        HeatmapCollector.LayerChoice choice = HeatmapCollector.resolveLayer(panel, settings());
        if (choice == null) return;
        Object styler = HeatmapCollector.stylerInUse(settings(), choice.layer());
        HeatmapLayerAccess.openStyleEditor(owner, panel, settings().getSource(), choice.layer(), styler);
        // These calls run after openStyleEditor returns, whether or not anything was changed. The
        // rule change is reported and the manager's points are invalidated before the repaint.
        settings().ownRulesChanged();
        manager.invalidatePoints();
        changed();
    }

    private void changed() {
        // The status line first shows the previous paint's figures. The after-paint callback
        // updates it again once the repaint has run.
        panel.repaint();
        updateStatus();
    }

    private void updateRampEnabled() {
        boolean density = settings().getColorMode() == HeatmapSettings.ColorMode.DENSITY;
        rampBox.setEnabled(density);
        rampLabel.setEnabled(density);
        // A null tooltip removes the hint while density coloring is active.
        String hint = density ? null
                : "Only used with \"Color by: Density\" \u2014 the rule colors are used now.";
        rampBox.setToolTipText(hint);
        rampLabel.setToolTipText(hint);
    }

    // --- model <-> components ----------------------------------------------------

    /** Reads the current settings into all controls. */
    public void refreshFromModel() {
        HeatmapSettings s = settings();
        // The flag is cleared in finally, so a failing getter cannot leave every listener muted.
        updating = true;
        try {
            showBox.setSelected(s.isEnabled());
            sourceBox.setSelectedItem(s.getSource());

            List<HeatmapCollector.LayerChoice> layers = HeatmapCollector.layersFor(panel, s.getSource());
            // The model is replaced, not edited, so layers added or removed since the last refresh
            // show up.
            layerBox.setModel(new DefaultComboBoxModel<>(layers.toArray(new HeatmapCollector.LayerChoice[0])));
            HeatmapCollector.LayerChoice current = HeatmapCollector.resolveLayer(panel, s);
            // Without a resolved layer the new model keeps its default selection, and the edit
            // button below stays disabled.
            if (current != null) layerBox.setSelectedItem(current);
            // With zero or one layer the row is hidden because there is nothing to choose.
            boolean several = layers.size() > 1;
            layerBox.setVisible(several);
            layerLabel.setVisible(several);

            kindLabel.setText(s.getSource().isDynamic()
                    ? "Dynamic: follows the time of the animation bar"
                    : "Static: read once, pans and zooms without reading the layer again");
            applyThemeColors();
            presetButton.setEnabled(!s.getSource().presets().isEmpty());

            rulesBox.setSelectedItem(s.getRuleSource());
            boolean own = s.getRuleSource() == HeatmapSettings.RuleSource.OWN;
            // Editing layer style needs only a layer. Editing own rules also needs canEditOwnRules
            // for the source; when it is false the tooltip points the user to the layer-style
            // option.
            boolean editable = current != null
                    && (!own || HeatmapLayerAccess.canEditOwnRules(s.getSource()));
            editRulesButton.setEnabled(editable);
            editRulesButton.setText(own ? "Edit heatmap rules\u2026" : "Edit layer style\u2026");
            editRulesButton.setToolTipText(editable ? null
                    : "The count-station style dialog edits the layer's style only \u2014 "
                      + "pick \"The layer's style\" to change the rules.");

            colorModeBox.setSelectedItem(s.getColorMode());
            weightBox.setSelectedItem(s.getWeightMode());
            weightAttributeField.setText(s.getWeightAttribute());
            weightAttributeField.setEnabled(s.getWeightMode() == HeatmapSettings.WeightMode.ATTRIBUTE);
            aggregateBox.setSelectedItem(s.getAggregate());

            rampBox.setSelectedItem(s.getRamp());
            updateRampEnabled();
            radiusUnitBox.setSelectedItem(s.getRadiusUnit());
            // The slider shows only the radius of the active unit. Values outside a range are
            // clamped: below 10 m goes to 0, 120 px or more goes to 1000.
            radiusSlider.setValue(s.getRadiusUnit() == HeatmapSettings.RadiusUnit.METERS
                    ? metersToSlider(s.getRadiusMeters()) : pixelsToSlider(s.getRadiusPixels()));
            // JSlider clamps to its range, so an intensity of 0.05 shows as 10 (0.10), while the
            // stored value stays as it is.
            intensitySlider.setValue((int) Math.round(s.getIntensity() * 100));
            opacitySlider.setValue(Math.round(s.getOpacity() * 100));
            // Detail values above 4 select the last entry; detail 6, for example, shows "Fastest".
            detailBox.setSelectedIndex(Math.min(3, s.getDetail() - 1));
            scaleBox.setSelectedItem(s.getScaleMode());
            legendBox.setSelected(s.isShowLegend());
            updateValueLabels();
        } finally {
            updating = false;
        }
        // Runs after the flag is cleared, and it returns early while the dialog is not yet
        // displayable, as during the constructor.
        updateStatus();
    }

    /** Theme-dependent texts: muted labels, amber kind line for dynamic sources, green for static ones. */
    private void applyThemeColors() {
        boolean dark = FlatLaf.isLafDark();
        Color muted = UIManager.getColor("Label.disabledForeground");
        // Fallback grays for looks that do not define Label.disabledForeground: lighter on dark
        // themes, darker on light ones.
        if (muted == null) muted = dark ? new Color(150, 150, 150) : new Color(120, 120, 120);
        statusLabel.setForeground(muted);
        presetHint.setForeground(muted);
        boolean dynamic = settings().getSource().isDynamic();
        // Amber marks dynamic sources and green marks static ones. Each has a brighter shade for
        // dark themes and a deeper shade for light ones.
        kindLabel.setForeground(dynamic
                ? (dark ? new Color(255, 180, 90) : new Color(200, 110, 0))
                : (dark ? new Color(140, 200, 140) : new Color(90, 130, 90)));
    }

    private void updateValueLabels() {
        HeatmapSettings s = settings();
        radiusValue.setText(s.getRadiusUnit() == HeatmapSettings.RadiusUnit.METERS
                ? formatMeters(s.getRadiusMeters()) : s.getRadiusPixels() + " px");
        // Two decimals followed by a multiplication sign, so intensity 1.5 reads "1.50×".
        intensityValue.setText(String.format("%.2f\u00D7", s.getIntensity()));
        opacityValue.setText(Math.round(s.getOpacity() * 100) + " %");
        boolean mean = s.getAggregate() == HeatmapSettings.Aggregate.MEAN;
        // The scale label is empty unless the maximum is fixed. A mean maximum is formatted as a
        // plain value, a sum maximum as a density.
        scaleValue.setText(s.getScaleMode() != HeatmapSettings.ScaleMode.FIXED ? ""
                : mean ? HeatmapManager.formatValue(s.getFixedMaximum())
                       : HeatmapManager.formatDensity(s.getFixedMaximum()));
    }

    private void updateStatus() {
        // Skips the update while the dialog has no native peer: during construction before pack,
        // and after disposal when a queued after-paint callback may still arrive.
        if (!isDisplayable()) return;
        String text;
        // Priority order: switched off, then the manager's problem text, then the counts and the
        // collect and render times of the last run.
        if (!settings().isEnabled()) {
            text = "The heatmap is switched off.";
        } else if (manager.problem() != null) {
            text = manager.problem();
        } else {
            // The %,d format inserts grouping separators, so 12345 points read as "12,345" in
            // English locales.
            text = String.format("%,d elements drawn \u00B7 read in %d ms \u00B7 drawn in %d ms",
                    manager.lastPointCount(), manager.lastCollectMillis(), manager.lastRenderMillis());
        }
        statusLabel.setText(text);
    }

    // --- component access ------------------------------------------------------------

    public JButton presetButton() {
        return presetButton;
    }

    public JComboBox<HeatmapColorRamp> rampBox() {
        return rampBox;
    }

    public JComboBox<HeatmapSettings.ColorMode> colorModeBox() {
        return colorModeBox;
    }

    public JComboBox<HeatmapSettings.Aggregate> aggregateBox() {
        return aggregateBox;
    }

    // --- unit conversion -------------------------------------------------------------
    // The radius slider works on a logarithmic scale in meters (10 m to 20 km) and
    // linearly in pixels (2 to 120 px). The model keeps meters/pixels; these
    // functions only translate.

    static double sliderToMeters(int value) {
        // Exponential mapping: position 0 gives 10 m, 500 gives 10·√2000 ≈ 447 m, and 1000 gives
        // 20 000 m. Each step of the slider scales the radius by the same factor.
        return 10.0 * Math.pow(2000, value / 1000.0);
    }

    static int metersToSlider(double meters) {
        // Inverse of sliderToMeters. Radii under 10 m are raised to 10 m first so the logarithm
        // stays at or above zero, and the result is clamped to 0–1000; 447 m maps back to 500.
        double value = Math.log(Math.max(10, meters) / 10.0) / Math.log(2000) * 1000.0;
        return (int) Math.round(Math.max(0, Math.min(1000, value)));
    }

    static int sliderToPixels(int value) {
        // Linear mapping: 0 gives 2 px, 500 gives 61 px, and 1000 gives 120 px.
        return 2 + (int) Math.round(value / 1000.0 * 118);
    }

    static int pixelsToSlider(int px) {
        // Inverse of sliderToPixels, clamped to 0–1000: 61 px gives 500, and 2 px or less gives 0.
        return (int) Math.round(Math.max(0, Math.min(1000, (px - 2) / 118.0 * 1000)));
    }

    static String formatMeters(double m) {
        // Meters below 1000 are shown whole, for example "447 m"; from 1000 up they are shown in
        // km with one decimal, so 1500 reads "1.5 km".
        return m >= 1000 ? String.format("%.1f km", m / 1000.0) : String.format("%.0f m", m);
    }

    // --- gradient preview in the ramp combo ----------------------------------------------

    private static final class RampRenderer extends DefaultListCellRenderer {
        /**
         * The combo whose enabled state decides whether the preview strips are drawn in color or
         * in gray.
         */
        private final JComboBox<HeatmapColorRamp> box;

        RampRenderer(JComboBox<HeatmapColorRamp> box) {
            this.box = box;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof HeatmapColorRamp ramp) {
                // The enabled state is read once per render call and captured by the icon, so a
                // strip keeps the look it had when the cell was rendered.
                boolean enabled = box.isEnabled();
                label.setIcon(new Icon() {
                    @Override
                    public void paintIcon(Component c, Graphics g, int x, int y) {
                        boolean on = enabled;
                        // Draws 90 one-pixel columns, sampling the ramp from 0 to 1 inclusive; i /
                        // 89.0 makes the last column exactly 1.0.
                        for (int i = 0; i < 90; i++) {
                            Color col = ramp.colorAt(i / 89.0);
                            if (!on) { // faint gray from the luminance
                                // Integer luminance with weights 30/59/11 percent. The next line
                                // compresses it into 150–235, so every disabled strip stays a
                                // light gray.
                                int gray = (col.getRed() * 30 + col.getGreen() * 59 + col.getBlue() * 11) / 100;
                                gray = (gray / 3) + 150;
                                col = new Color(gray, gray, gray);
                            }
                            g.setColor(col);
                            g.fillRect(x + i, y, 1, 12);
                        }
                        g.setColor(new Color(0, 0, 0, 60));
                        // drawRect covers width+1 by height+1 pixels, so 89×11 outlines exactly
                        // the 90×12 strip.
                        g.drawRect(x, y, 89, 11);
                    }

                    @Override
                    public int getIconWidth() {
                        return 90;
                    }

                    @Override
                    public int getIconHeight() {
                        return 12;
                    }
                });
                // Adds space between the strip and the ramp name.
                label.setIconTextGap(8);
                // A disabled combo also grays the ramp name, matching the gray strip.
                if (!enabled) label.setForeground(Color.GRAY);
            }
            return label;
        }
    }
}
