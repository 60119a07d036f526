/*
 * A modal dialog for editing the ordered list of style rules held by a transit line styler. The
 * constructor gathers attribute names from six built-in names plus every route attribute in the
 * schedule. It copies the styler's rules into a list model and wires the buttons, a double-click
 * and a template combo box to handlers that change only that model. The styler is updated only
 * when OK runs onConfirm, which writes the model back in list order; Cancel disposes without
 * writing. Rule builder panels are cached per styler in a static map, so their attribute
 * classification is built only once.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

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

public class StylerDialogTransitLine extends JDialog {
    private static final long serialVersionUID = 1L;

    private final StylerTransitLine styler;
    /**
     * Attribute names offered to the rule dialogs; the TreeSet keeps them sorted and drops
     * duplicates, so a route attribute that matches a built-in name appears once.
     */
    private final Set<String> knownAttributes;
    private final StyleRuleGenerator.AnalysisSource analysisSource;
    private final QuavaRioPanel panel;
    /**
     * Working copy of the rules: index 0 is the top rule, applied first, and nothing here reaches
     * the styler until onConfirm.
     */
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;

    /**
     * Static, so a builder's state survives closing and reopening this dialog for the same styler;
     * weak keys let an entry go once its styler is otherwise unreachable.
     */
    private static final WeakHashMap<StylerTransitLine, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    public StylerDialogTransitLine(JFrame parent, StylerTransitLine styler, PtSchedule schedule, QuavaRioPanel panel) {
        super(parent, "Advanced PT Line/Route Styler", true);
        this.styler = styler;
        this.panel = panel;
        this.analysisSource = StyleRuleGenerator.AnalysisSource.forTransitSchedule(schedule);

        this.knownAttributes = new TreeSet<>();
        knownAttributes.add("id");
        knownAttributes.add("parentLineId");
        knownAttributes.add("lineRouteId");
        knownAttributes.add("transportMode");
        knownAttributes.add("departures.size");
        knownAttributes.add("stops.size");

        // With no schedule or no lines, only the six built-in names are offered; otherwise the
        // attribute keys of every route on every line are merged in.
        if (schedule != null && schedule.getPtLines() != null) {
            for (PtLine line : schedule.getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    knownAttributes.addAll(route.getAttributes().getAsMap().keySet());
                }
            }
        }

        setSize(600, 450);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));

        ruleListModel = new DefaultListModel<>();
        styler.getRules().forEach(ruleListModel::addElement);

        ruleList = new JList<>(ruleListModel);
        ruleList.setCellRenderer(new StyleRule.Renderer());
        ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        ruleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int index = ruleList.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest cell even for a point below the last
                    // row, so the bounds check keeps a double-click on empty space from editing
                    // the last rule.
                    if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
                        ruleList.setSelectedIndex(index);
                        onEdit();
                    }
                }
            }
        });

        rulesPanel.add(new JScrollPane(ruleList), "Center");

        JPanel ruleButtonsPanel = new JPanel();
        ruleButtonsPanel.setLayout(new BoxLayout(ruleButtonsPanel, BoxLayout.Y_AXIS));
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
        rulesPanel.add(ruleButtonsPanel, "East");

        JPanel mainButtonPanel = new JPanel(new BorderLayout());
        JPanel loadTemplatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        loadTemplatePanel.add(new JLabel("Load Template:"));
        // The listener below branches on these positions (0 prompt, 1 and 3 separators, 2 builder,
        // 4 and 5 templates), so reordering this array means changing those numbers too.
        String[] templateOptions = { 
            "Select Template...", 
            "---", 
            "By Attribute (Rule Builder)...", 
            "---", 
            "All Unique (Default Green)", 
            "By Transport Mode" 
        };
        JComboBox<String> loadTemplateCombo = new JComboBox<>(templateOptions);
        loadTemplatePanel.add(loadTemplateCombo);
        mainButtonPanel.add(loadTemplatePanel, BorderLayout.WEST);

        JPanel okCancelPanel = new JPanel();
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

        add(rulesPanel, "Center");
        add(mainButtonPanel, "South");

        ruleBuilderButton.addActionListener(e -> openRuleBuilder());
        addButton.addActionListener(e -> onAdd());
        editButton.addActionListener(e -> onEdit());
        duplicateButton.addActionListener(e -> onDuplicate());
        removeButton.addActionListener(e -> onRemove());
        moveUpButton.addActionListener(e -> onMove(-1));
        moveDownButton.addActionListener(e -> onMove(1));
        loadTemplateCombo.addActionListener(new ActionListener() {
            // Set while the combo is reset to index 0, because that reset fires actionPerformed
            // again and would otherwise be handled as a new choice.
            private boolean isAdjusting = false;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (isAdjusting) return;

                int selectedIndex = loadTemplateCombo.getSelectedIndex();
                // The prompt and the two separators do nothing when picked.
                if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3) return;

                loadTemplateCombo.setPopupVisible(false);
                ruleList.requestFocusInWindow();

                // Deferred so the popup is closed and focus has moved before a modal dialog opens;
                // selectedIndex is captured before the combo is reset.
                SwingUtilities.invokeLater(() -> {
                    isAdjusting = true;
                    // Returning to "Select Template..." makes the combo act as a menu rather than
                    // showing the last template that was loaded.
                    loadTemplateCombo.setSelectedIndex(0);
                    isAdjusting = false;

                    if (selectedIndex == 2) { // "By Attribute"
                        openRuleBuilder();
                        return;
                    }

                    List<StyleRule> rulesToLoad = null;
                    String description = "";

                    switch (selectedIndex) {
                        case 4: description = "This will replace all current rules with a single default rule that colors all lines green."; rulesToLoad = StylerTransitLine.getDefaultUniqueRule(); break;
                        case 5: description = "This will replace all current rules with a set that colors lines based on transport mode."; rulesToLoad = StylerTransitLine.getModeTemplateRules(); break;
                    }
                    
                    // Loading a template replaces every current rule, so it asks first; answering
                    // No leaves the list unchanged.
                    if (rulesToLoad != null) {
                        int choice = JOptionPane.showConfirmDialog(StylerDialogTransitLine.this, description, "Confirm Load Template", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (choice == JOptionPane.YES_OPTION) {
                            ruleListModel.clear();
                            rulesToLoad.forEach(ruleListModel::addElement);
                        }
                    }
                });
            }
        });
        okButton.addActionListener(e -> onConfirm());
        cancelButton.addActionListener(e -> dispose());
        UIUtils.addCloseOnWShortcut(this);
    }
    
    private void openRuleBuilder() {
        // Reusing the cached panel keeps the user's earlier builder choices, and the
        // classification, shown under a wait cursor, runs only the first time for each styler.
        UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(styler);
        if (ruleDialog == null) {
            // First time opening for this styler, create and cache it
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            StyleRuleGenerator.AttributeClassification classif = StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.TRANSIT_ROUTE, panel, analysisSource);
            this.setCursor(Cursor.getDefaultCursor());
            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.TRANSIT_ROUTE, panel, analysisSource);
            ruleBuilderCache.put(styler, ruleDialog);
        }
        
        // The builder panel is shown as the message of an OK/Cancel option dialog rather than as a
        // window of its own.
        int result = JOptionPane.showConfirmDialog(this, ruleDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            List<StyleRule> rulesToLoad = ruleDialog.generateRules();
            // A null or empty result leaves the current rules as they are even after OK; a
            // non-empty result replaces all of them.
            if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                ruleListModel.clear();
                rulesToLoad.forEach(ruleListModel::addElement);
            }
        }
    }
    
    /**
     * With several rows selected, getSelectedIndex gives the lowest one, so only that rule is
     * duplicated.
     */
    private void onDuplicate() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, 
                "Please select a rule to duplicate.", 
                "No Selection", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
        StyleRule newRule = new StyleRule(selectedRule);
        
        // Insert duplicate directly below the original
        ruleListModel.add(selectedIndex + 1, newRule);
        // The copy goes directly below its source and takes the selection; duplicating index 2
        // inserts the copy at 3 and selects 3.
        ruleList.setSelectedIndex(selectedIndex + 1);
    }

    private void onAdd() {
    	// Passing null as the rule asks the dialog to create a new one rather than edit an
    	// existing one.
    	StylerDialogRule dialog = new StylerDialogRule(
            this,
            null,
            knownAttributes,
            false,
            true,
            false,
            panel,
            StyleRule.ElementType.TRANSIT_ROUTE,
            analysisSource
        );
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            // New rules go to the top of the list, so they are applied before all existing rules.
            ruleListModel.add(0, dialog.getRule());
        }
    }

    /**
     * Also reached by double-clicking a row; with several rows selected, only the lowest one is
     * edited.
     */
    private void onEdit() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, 
                "Please select a rule to edit.", 
                "No Selection", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
        StylerDialogRule dialog = new StylerDialogRule(
            this,
            ruleToEdit,
            knownAttributes,
            false,
            true,
            false,
            panel,
            StyleRule.ElementType.TRANSIT_ROUTE,
            analysisSource
        );
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            // The edited rule replaces the original at the same index, so its place in the order
            // is kept.
            ruleListModel.set(selectedIndex, dialog.getRule());
        }
    }

    private void onRemove() {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if (selectedIndices.length > 0) {
            // Removes from the highest index down so that earlier removals don't shift rows still
            // waiting: for selected {1, 3} it removes 3 then 1, while going upward would remove 1
            // and then hit the rule that moved from 4 to 3.
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                ruleListModel.remove(selectedIndices[i]);
            }
        }
    }

    /**
     * direction is -1 for up and +1 for down; only a single selected rule can be moved.
     */
    private void onMove(int direction) {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if (selectedIndices.length == 0) {
            JOptionPane.showMessageDialog(this, 
                "Please select a rule to move.", 
                "No Selection", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (selectedIndices.length > 1) {
            JOptionPane.showMessageDialog(this, 
                "Please select only one rule to move at a time.", 
                "Multiple Selection", 
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) return;
        
        int newIndex = selectedIndex + direction;
        // Out-of-range moves are silently ignored: in a list of 4, moving index 3 down gives 4,
        // which is not below the size, so nothing changes.
        if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
            StyleRule rule = ruleListModel.remove(selectedIndex);
            ruleListModel.add(newIndex, rule);
            ruleList.setSelectedIndex(newIndex);
        }
    }

    /**
     * Copies the model into a new list in top-to-bottom order, so the styler receives a list that
     * is separate from the model.
     */
    private void onConfirm() {
        List<StyleRule> newRules = new ArrayList<>();
        for (int i = 0; i < ruleListModel.getSize(); i++) {
            newRules.add(ruleListModel.getElementAt(i));
        }
        styler.setRules(newRules);
        dispose();
    }
}
