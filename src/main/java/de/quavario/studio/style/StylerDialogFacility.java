/*
 * A modal dialog edits the ordered style rules of a StylerFacility for facilities. The constructor
 * collects attribute names into a sorted set, loads the styler's current rules into a list model
 * and wires each button and the template combo to a handler. Every add, edit, duplicate, remove,
 * move, template or rule-builder action changes only ruleListModel. The styler receives the
 * model's rules only when OK runs onConfirm, which then repaints the panel and closes. Rule
 * builder dialogs are kept in a static cache keyed by styler, so they outlive this dialog.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.FacilityRegistrationCounts;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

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

public class StylerDialogFacility extends JDialog {
    private static final long serialVersionUID = 1L;
    private final StylerFacility styler;
    /**
     * Sorted and free of duplicates, so a name found on many facilities appears once; it is passed
     * to every rule dialog and to the attribute classifier.
     */
    private final Set<String> knownAttributes;
    private final StyleRuleGenerator.AnalysisSource analysisSource;
    private final QuavaRioPanel panel;
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;
    /**
     * The cache is static, so a later Styler dialog for the same styler reuses the builder and the
     * classification made at its first opening. Weak keys let an entry go once its styler is no
     * longer strongly reachable.
     */
    private static final WeakHashMap<StylerFacility, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    public StylerDialogFacility(JFrame parent, StylerFacility styler, FacilitiesManager facilitiesLayer, QuavaRioPanel panel) {
        super(parent, "Facility Styler", true);
        this.styler = styler;
        this.panel = panel;

        // With no facilities layer, facilities stays null: the attribute scan below is skipped and
        // null is handed to forFacilities.
        Facilities facilities = facilitiesLayer == null ? null : facilitiesLayer.getFacilities();
        this.analysisSource = StyleRuleGenerator.AnalysisSource.forFacilities(facilities);

        // These four names are offered even when there are no facilities at all.
        this.knownAttributes = new TreeSet<>();
        this.knownAttributes.add("id");
        this.knownAttributes.add("x");
        this.knownAttributes.add("y");
        this.knownAttributes.add("activityOptions");
        if (facilities != null) {
            for (Facility facility : facilities.getFacilities().values()) {
                // Facilities without attributes add no names; keys shared by several facilities
                // collapse into one entry in the TreeSet.
                if (facility.hasAttributes()) {
                    this.knownAttributes.addAll(facility.getAttributes().getAsMap().keySet());
                }
            }
        }
        this.knownAttributes.addAll(FacilityRegistrationCounts.attributeNames(panel, facilitiesLayer));

        setSize(600, 450);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));

        ruleListModel = new DefaultListModel<>();
        // The model starts with the styler's rules in their current order; the styler itself gets
        // a new list only in onConfirm.
        styler.getRules().forEach(ruleListModel::addElement);

        ruleList = new JList<>(ruleListModel);
        ruleList.setCellRenderer(new StyleRule.Renderer());
        // Multiple selection serves onRemove, which deletes every selected row. onEdit and
        // onDuplicate use the lowest selected index, and onMove refuses more than one.
        ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        ruleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click outside every row's bounds, such as the empty area below the
                // last row, is ignored; otherwise that row is selected first so onEdit sees it.
                if (e.getClickCount() == 2) {
                    int index = ruleList.locationToIndex(e.getPoint());
                    if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
                        ruleList.setSelectedIndex(index);
                        onEdit();
                    }
                }
            }
        });
        rulesPanel.add(new JScrollPane(ruleList), BorderLayout.CENTER);

        JPanel ruleButtonsPanel = new JPanel();
        ruleButtonsPanel.setLayout(new BoxLayout(ruleButtonsPanel, BoxLayout.Y_AXIS));
        // Every action button gets an icon at size 24; the strut separates the builder from the
        // single-rule actions.
        JButton ruleBuilderButton = new ButtonUtils().createActionButtonWithIcon("Rule Builder", "add_multiple.svg", 24);
        JButton addButton = new ButtonUtils().createActionButtonWithIcon("Add Rule", "add.svg", 24);
        JButton editButton = new ButtonUtils().createActionButtonWithIcon("Edit Rule", "edit_attributes.svg", 24);
        JButton duplicateButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Rule", "copy.svg", 24);
        JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Rule", "delete.svg", 24);
        JButton moveUpButton = new ButtonUtils().createActionButtonWithIcon("Up", "arrow_up.svg", 24);
        JButton moveDownButton = new ButtonUtils().createActionButtonWithIcon("Down", "arrow_down.svg", 24);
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

        JPanel mainButtonPanel = new JPanel(new BorderLayout());
        mainButtonPanel.add(new JLabel("The first rule that matches from the top of the list is used."), BorderLayout.CENTER);

        JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        loadDefaultsPanel.add(new JLabel("Load Template:"));

        // The combo index picks the action: 0 is the placeholder and 1 and 3 are separators, all
        // ignored. 2 opens the rule builder and 4 offers the default rule.
        String[] defaultOptions = {
            "Select Template...",
            "---",
            "By Attribute (Rule Builder)...",
            "---",
            "Default (Purple Squares)"
        };
        JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);
        loadDefaultsPanel.add(loadDefaultsCombo);
        mainButtonPanel.add(loadDefaultsPanel, BorderLayout.WEST);

        loadDefaultsCombo.addActionListener(new ActionListener() {
            // Set while the combo is reset to the placeholder below, so the event that reset fires
            // is dropped here.
            private boolean isAdjusting = false;

            @Override
            public void actionPerformed(ActionEvent e) {
                if(isAdjusting)
                    return;

                int selectedIndex = loadDefaultsCombo.getSelectedIndex();
                if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3)
                    return;
                // The popup is closed and focus moved before the deferred work, so no open popup
                // remains behind a modal dialog.
                loadDefaultsCombo.setPopupVisible(false);
                ruleList.requestFocusInWindow();
                // The work runs after the current combo event returns, and selectedIndex is
                // captured for it. Resetting to index 0 first lets the combo show the placeholder
                // again.
                SwingUtilities.invokeLater(() -> {
                    isAdjusting = true;
                    loadDefaultsCombo.setSelectedIndex(0);
                    isAdjusting = false;
                    String description = "";
                    List<StyleRule> rulesToLoad = null;

                    if (selectedIndex == 2) {
                        openRuleBuilder();
                        return;
                    }
                    // Choosing 4 builds a one-element list; it replaces the rules only if the user
                    // answers Yes.
                    if (selectedIndex == 4) {
                        description = "This will replace all current rules with the default purple square style. Do you want to proceed?";
                        rulesToLoad = new ArrayList<>();
                        rulesToLoad.add(StylerFacility.createDefaultRule());
                    }

                    // The empty-description fallback only shows if a template sets rules but no
                    // text; option 4 always sets both.
                    if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                        int choice = JOptionPane.showConfirmDialog(StylerDialogFacility.this, description.isEmpty() ? "Apply this template?" : description, "Confirm Template Replacement", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (choice == JOptionPane.YES_OPTION) {
                            // A template replaces the whole list rather than adding to it.
                            ruleListModel.clear();
                            rulesToLoad.forEach(ruleListModel::addElement);
                        }
                    }
                });
            }
        });

        JPanel okCancelPanel = new JPanel();
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

        add(rulesPanel, BorderLayout.CENTER);
        add(mainButtonPanel, BorderLayout.SOUTH);

        ruleBuilderButton.addActionListener(e -> openRuleBuilder());
        addButton.addActionListener(e -> onAdd());
        editButton.addActionListener(e -> onEdit());
        duplicateButton.addActionListener(e -> onDuplicate());
        removeButton.addActionListener(e -> onRemove());
        // -1 moves the selected rule up one row and +1 moves it down.
        moveUpButton.addActionListener(e -> onMove(-1));
        moveDownButton.addActionListener(e -> onMove(1));

        okButton.addActionListener(e -> onConfirm());
        // Cancel closes without calling setRules, so every edit made in this dialog is discarded.
        cancelButton.addActionListener(e -> dispose());

        UIUtils.addCloseOnWShortcut(this);
    }

    private void openRuleBuilder() {
        var ruleDialog = ruleBuilderCache.get(this.styler);
        if(ruleDialog == null)
        {
            // Classification runs synchronously on the event thread, so the wait cursor is the
            // only feedback until it returns; it happens only on a cache miss.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            StyleRuleGenerator.AttributeClassification classif = StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.FACILITY,
                    panel, analysisSource);

            setCursor(Cursor.getDefaultCursor());
            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.FACILITY,
                    panel, analysisSource);

            ruleBuilderCache.put(styler, ruleDialog);
        }
        // The cached builder panel is shown inside an option pane. On OK, a non-empty result
        // replaces all current rules without a further question. A null or empty result, or
        // Cancel, leaves the list untouched.
        int result = JOptionPane.showConfirmDialog(this, ruleDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            List<StyleRule> rulesToLoad = ruleDialog.generateRules();
            if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                ruleListModel.clear();
                rulesToLoad.forEach(ruleListModel::addElement);
            }
        }
    }

    private void onDuplicate() {
        // With several rows selected this is the lowest selected index.
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
        // The copy is inserted right below its source and selected, so it matches after the
        // original until one of them is moved or edited.
        StyleRule newRule = new StyleRule(selectedRule);
        ruleListModel.add(selectedIndex + 1, newRule);
        ruleList.setSelectedIndex(selectedIndex + 1);
    }

    private void onAdd() {
        // A null rule asks the dialog to create a new one.
        StylerDialogRule dialog = new StylerDialogRule(this, null, knownAttributes, true, false, false, panel, StyleRule.ElementType.FACILITY, this.analysisSource);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            // A new rule goes to the top, so it wins over every existing rule, since the first
            // match from the top is used.
            ruleListModel.add(0, dialog.getRule());
        }
    }

    private void onEdit() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
        // The result replaces the rule at the same index, keeping its place in the order.
        StylerDialogRule dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, true, false, false, panel, StyleRule.ElementType.FACILITY, this.analysisSource);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.set(selectedIndex, dialog.getRule());
        }
    }

    private void onRemove() {
        int[] selectedIndices = ruleList.getSelectedIndices();
        // With no selection nothing happens and no warning is shown, unlike the other actions.
        if (selectedIndices.length > 0) {
            // Indices are removed from last to first so earlier removals don't shift later ones.
            // For example, with rows 1 and 3 selected, removing 1 first would move the old row 3
            // to index 2.
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                ruleListModel.remove(selectedIndices[i]);
            }
        }
    }

    private void onMove(int direction) {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if(selectedIndices.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select a rule to move.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if(selectedIndices.length > 1) {
            JOptionPane.showMessageDialog(this, "Please select only one rule to move at a time.", "Multiple Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // At this point exactly one row is selected, so this is that row.
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) return;
        int newIndex = selectedIndex + direction;
        // Moves past either end are ignored. For example, Up on row 0 gives newIndex -1, and Down
        // on the last of 5 rows gives 5.
        if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
            // Removing first and inserting at newIndex swaps the rule with its neighbour. newIndex
            // stays valid because the list shrinks and grows by one.
            StyleRule rule = ruleListModel.remove(selectedIndex);
            ruleListModel.add(newIndex, rule);
            ruleList.setSelectedIndex(newIndex);
        }
    }

    private void onConfirm() {
        List<StyleRule> newRules = new ArrayList<>();
        // The model's order is copied unchanged because rule order decides which rule matches
        // first.
        for (int i = 0; i < ruleListModel.getSize(); i++) {
            newRules.add(ruleListModel.getElementAt(i));
        }
        styler.setRules(newRules);
        // The panel is repainted so the new rules take effect on screen before the dialog closes.
        panel.repaint();
        dispose();
    }
}
