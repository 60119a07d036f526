/*
 * Modal Swing dialog that edits the ordered rule list of one polygon styler. The constructor
 * copies the styler's rules into a list model, and every button, double click or template choice
 * changes only that model. The styler itself is written only when OK is pressed. Rule dialogs and
 * the rule builder get polygon features from a supplied source, or else from the panel's polygon
 * layer whose styler is this same instance. After applying, the dialog runs a supplied callback,
 * or without one invalidates the painter's polygon cache.
 */
package de.quavario.studio.style;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The main dialog for managing a Polygon Styler.
 * Shows the rules in a JList and offers a template loader.
 */
public class StylerDialogPolygon extends JDialog {

    private static final long serialVersionUID = 1L;

    private final QuavaRioPanel panel;
    private final StylerPolygon styler;
    /**
     * Caller's attributes copied in insertion order, with "id" added when missing; handed to every
     * rule dialog and to attribute classification.
     */
    private final Set<String> knownAttributes;

    /**
     * Working copy of the rules; the styler is untouched until onConfirm copies this model back.
     */
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;

    // Cache the UnifiedRuleDialog per styler instance
    private static final WeakHashMap<StylerPolygon, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    /**
     * Default title, no feature supplier and no callback, so features come from the layer lookup
     * and OK invalidates the painter's polygon cache.
     */
    public StylerDialogPolygon(JFrame parent, StylerPolygon styler, Set<String> knownAttributes, QuavaRioPanel panel) {
        this(parent, "Polygon Styler", styler, knownAttributes, panel, null, null);
    }

    /**
     * Inserts a copy made by StyleRule's copy constructor directly below the first selected row
     * and selects it, e.g. row 2 selected gives the copy at row 3.
     */
    private void onDuplicate() {
        int idx = ruleList.getSelectedIndex();
        if (idx == -1) return;

        StyleRule original = ruleListModel.get(idx);
        StyleRule copy = new StyleRule(original);
        ruleListModel.add(idx + 1, copy);
        ruleList.setSelectedIndex(idx + 1);
    }

    /**
     * A null rule opens the editor for a new rule; the feature list may be null when no layer
     * matches this styler.
     */
    public StylerDialogRule newRuleDialog(StyleRule ruleToEdit) {
        StylerDialogRule dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, false, false, true, panel, StyleRule.ElementType.POLYGON);
        dialog.setOverridePolygonFeatures(getLayerFeatures());
        return dialog;
    }

    /**
     * A confirmed new rule goes to index 0, the top of the list, which the panel title marks as
     * applied first; on cancel nothing changes.
     */
    private void onAdd() {
        StylerDialogRule dialog = newRuleDialog(null);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.add(0, dialog.getRule());
        }
    }

    /**
     * Edits only the first selected row and replaces it with the dialog's result; on cancel the
     * row is left as it was.
     */
    private void onEdit() {
        int idx = ruleList.getSelectedIndex();
        if (idx == -1) return;

        StyleRule rule = ruleListModel.get(idx);
        StylerDialogRule dialog = newRuleDialog(rule);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.set(idx, dialog.getRule());
        }
    }

    /**
     * Classifies the known attributes for polygons; openRuleBuilder uses this when it first
     * creates the builder for a styler.
     */
    public StyleRuleGenerator.AttributeClassification ruleBuilderAttributes(){
        return StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.POLYGON, panel);
    }

    /**
     * A non-null supplier always wins, even when it returns null; otherwise the first layer whose
     * styler is this exact instance (compared with ==) supplies its features, and null results
     * when there is no polygon manager or no match.
     */
    private List<PolygonLayerManager.PolygonFeature> getLayerFeatures() {
        if (layerFeatures != null) return layerFeatures.get();
        if(panel.getPolygonManager()!=null)
            for (PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
                if (layer.styler == styler) {
                    return layer.features;
                }
            }
        return null;
    }

    /**
     * Only the first call per styler classifies attributes and builds the dialog, so later calls
     * reuse that classification and feature list. On OK, a non-empty generated list replaces all
     * current rules; a null or empty result keeps the list.
     */
    private void openRuleBuilder() {
        UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(styler);
        if (ruleDialog == null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            StyleRuleGenerator.AttributeClassification classif = ruleBuilderAttributes();
            setCursor(Cursor.getDefaultCursor());
            // Pass the layer's features to the Rule Builder Dialog
            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.POLYGON, panel, null, null, getLayerFeatures());
            ruleBuilderCache.put(styler, ruleDialog);
        }
        int result = JOptionPane.showConfirmDialog(this, ruleDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            List<StyleRule> rulesToLoad = ruleDialog.generateRules();
            if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                ruleListModel.clear();
                rulesToLoad.forEach(ruleListModel::addElement);
            }
        }
    }

    /**
     * Indices arrive ascending, e.g. {1,3}: row 3 goes first, then row 1; removing 1 first would
     * shift the old row 3 to index 2.
     */
    private void onRemove() {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if (selectedIndices.length > 0) {
            // Remove from highest index to lowest to avoid shifting indices
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                ruleListModel.remove(selectedIndices[i]);
            }
        }
    }

    /**
     * direction is -1 for up and +1 for down, and exactly one row must be selected. At an edge the
     * move is skipped, e.g. the top row with -1 gives newIndex -1.
     */
    private void onMove(int direction) {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if (selectedIndices.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select a rule to move.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (selectedIndices.length > 1) {
            JOptionPane.showMessageDialog(this, "Please select only one rule to move at a time.", "Multiple Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) return;

        int newIndex = selectedIndex + direction;
        if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
            // Remove then re-insert at the neighbour's index swaps the two rows, and reselecting
            // keeps the moved rule highlighted.
            StyleRule rule = ruleListModel.remove(selectedIndex);
            ruleListModel.add(newIndex, rule);
            ruleList.setSelectedIndex(newIndex);
        }
    }

    /**
     * Optional feature source; when set it replaces the layer lookup in getLayerFeatures.
     */
    private final Supplier<List<PolygonLayerManager.PolygonFeature>> layerFeatures;
    /**
     * Optional callback run after the rules are applied; when null the painter's polygon cache is
     * invalidated instead.
     */
    private final Runnable onApply;

    /**
     * Copies the model in display order into a new list, so the styler receives the rules top to
     * bottom as shown.
     */
    private void onConfirm() {
        // Update the styler object with the data from the list model
        List<StyleRule> newRules = new ArrayList<>();
        for (int i = 0; i < ruleListModel.getSize(); i++) {
            newRules.add(ruleListModel.getElementAt(i));
        }
        styler.setRules(newRules);

        // Notify the caller, or else invalidate the painter's polygon cache
        if (onApply != null) onApply.run(); else panel.getPainter().invalidatePolygonCache();
        dispose();
    }

    // Constructor supporting an external features list and an apply callback
    public StylerDialogPolygon(JFrame parent, String title, StylerPolygon styler, Set<String> knownAttributes, QuavaRioPanel panel, Supplier<List<PolygonLayerManager.PolygonFeature>> layerFeatures, Runnable onApply) {
        // The final argument makes the dialog modal.
        super(parent, title, true);
        this.layerFeatures = layerFeatures;
        this.styler = styler;
        this.panel = panel;
        this.onApply = onApply;
        
        // Always make "id" available as an attribute
        this.knownAttributes = new LinkedHashSet<>(); // Preserves order
        if (knownAttributes != null) this.knownAttributes.addAll(knownAttributes);
        // The check ignores case, so a supplied "ID" stops a second "id" from being added.
        if (this.knownAttributes.stream().noneMatch(a -> a.equalsIgnoreCase("id"))) {
            this.knownAttributes.add("id");
        }

        setSize(600, 450);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // --- Rules Panel (Center) ---
        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));

        ruleListModel = new DefaultListModel<>();
        // The model is filled once here, so changes made to the styler later are not shown.
        styler.getRules().forEach(ruleListModel::addElement);
        ruleList = new JList<>(ruleListModel);
        // Multiple selection serves onRemove; edit and duplicate use the first selected row, and
        // move refuses more than one.
        ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        ruleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click selects the row under the pointer and edits it. A click below the
                // last row is ignored.
                if (e.getClickCount() == 2) {
                    int index = ruleList.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for points past the end, so the
                    // cell bounds check is what rejects such clicks.
                    if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
                        ruleList.setSelectedIndex(index);
                        onEdit();
                    }
                }
            }
        });
        ruleList.setCellRenderer(new StyleRule.Renderer());
        rulesPanel.add(new JScrollPane(ruleList), BorderLayout.CENTER);

        JPanel ruleButtonsPanel = new JPanel();
        ruleButtonsPanel.setLayout(new BoxLayout(ruleButtonsPanel, BoxLayout.Y_AXIS));
        JButton ruleBuilderButton = new ButtonUtils().createActionButtonWithIcon("Rule Builder", "add_multiple.svg", 24);
        ruleBuilderButton.addActionListener(e -> openRuleBuilder());
        JButton addButton = new ButtonUtils().createActionButtonWithIcon("Add Rule", "add.svg", 24);
        addButton.addActionListener(e -> onAdd());
        JButton duplicateButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Rule", "copy.svg", 24);
        duplicateButton.addActionListener(e -> onDuplicate());
        JButton editButton = new ButtonUtils().createActionButtonWithIcon("Edit Rule", "edit_attributes.svg", 24);
        editButton.addActionListener(e -> onEdit());
        JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Rule", "delete.svg", 24);
        removeButton.addActionListener(e -> onRemove());
        JButton moveUpButton = new ButtonUtils().createActionButtonWithIcon("Up", "arrow_up.svg", 24);
        moveUpButton.addActionListener(e -> onMove(-1));
        JButton moveDownButton = new ButtonUtils().createActionButtonWithIcon("Down", "arrow_down.svg", 24);
        moveDownButton.addActionListener(e -> onMove(1));

        ruleButtonsPanel.add(ruleBuilderButton);
        ruleButtonsPanel.add(Box.createVerticalStrut(10));
        ruleButtonsPanel.add(addButton);
        ruleButtonsPanel.add(editButton);
        ruleButtonsPanel.add(duplicateButton);
        ruleButtonsPanel.add(removeButton);
        ruleButtonsPanel.add(Box.createVerticalStrut(5));
        ruleButtonsPanel.add(moveUpButton);
        ruleButtonsPanel.add(moveDownButton);
        rulesPanel.add(ruleButtonsPanel, BorderLayout.EAST);

        // --- Bottom Panel (LoadTemplate/OK/Cancel) ---
        JPanel bottomPanel = new JPanel(new BorderLayout());

        // Panel for the Template Loading ComboBox
        JPanel loadTemplatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        loadTemplatePanel.add(new JLabel("Load Template:"));
        // Index 0 is the resting placeholder, index 1 a separator, and only index 2 triggers an
        // action.
        String[] templateOptions = {"Select Template...", "---", "By Attribute (Rule Builder)..."};
        JComboBox<String> loadTemplateCombo = new JComboBox<>(templateOptions);
        
        loadTemplatePanel.add(loadTemplateCombo);
        bottomPanel.add(loadTemplatePanel, BorderLayout.WEST);

        loadTemplateCombo.addActionListener(new ActionListener() {
            private boolean isAdjusting = false; // A re-entrancy guard
            @Override
            public void actionPerformed(ActionEvent e) {
                // Resetting the combo to index 0 fires this listener again; the flag makes that
                // nested call return at once.
                if (isAdjusting) return;
                int selectedIndex = loadTemplateCombo.getSelectedIndex();
                // Choosing the placeholder or the separator does nothing, which also stops the
                // reset from looping.
                if (selectedIndex == 0 || selectedIndex == 1) return;
                loadTemplateCombo.setPopupVisible(false);
                ruleList.requestFocusInWindow();
                // Deferred so the combo finishes its own event before being reset and before the
                // modal builder opens; the chosen index was captured beforehand, so the reset does
                // not lose it.
                SwingUtilities.invokeLater(() -> {
                    isAdjusting = true;
                    loadTemplateCombo.setSelectedIndex(0);
                    isAdjusting = false;
                    if (selectedIndex == 2) openRuleBuilder();
                });
            }
        });

        // Panel for OK/Cancel buttons
        JPanel okCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> onConfirm());
        JButton cancelButton = new JButton("Cancel");
        // Cancel disposes without calling setRules, so the styler keeps its previous rules and
        // every edit in the model is dropped.
        cancelButton.addActionListener(e -> dispose());
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        bottomPanel.add(okCancelPanel, BorderLayout.EAST);

        add(rulesPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);

        UIUtils.addCloseOnWShortcut(this);
    }
}
