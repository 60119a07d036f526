/*
 * Shows a modal dialog where the user edits the ordered list of node style rules held by a
 * StylerNode. The constructor copies the styler's rules into a list model and collects attribute
 * keys from the network's nodes and, when available, from an analysed events run. It wires
 * buttons, a double click and a template combo to handlers that change only that model. Single
 * rules go through StylerDialogRule, bulk creation through a UnifiedRuleDialog kept per styler in
 * a static cache, and templates through StylerNode's rule factories. Only OK writes the model back
 * to the styler; Cancel disposes without touching it.
 */
package de.quavario.studio.style;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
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
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal (third super argument), so the caller's code after setVisible runs only once the dialog
 * has closed.
 */
public class StylerDialogNode extends JDialog {
	private static final long serialVersionUID = 1L;
	private final StylerNode styler;
    /**
     * Sorted, duplicate-free key set offered to every rule editor and to the rule builder; it is
     * filled once in the constructor and not refreshed while the dialog is open.
     */
    private final Set<String> knownAttributes;
    /**
     * Built once from the network and passed unchanged to StylerDialogRule and UnifiedRuleDialog
     * so that both analyse the same data.
     */
    private final StyleRuleGenerator.AnalysisSource analysisSource;
    private final QuavaRioPanel panel;
    /**
     * Working copy of the rules; list order is application order, and nothing reaches the styler
     * until onConfirm.
     */
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;

    // Cache for UnifiedRuleDialog to persist user input (selected combinations) across open/close cycles.
    private static final WeakHashMap<StylerNode, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    public StylerDialogNode(JFrame parent, StylerNode styler, Network network, QuavaRioPanel panel) {
        super(parent, "Node Styler", true);
        this.styler = styler;
        this.panel = panel;

        this.analysisSource = StyleRuleGenerator.AnalysisSource.forNetwork(network);

        // Gather all unique attribute keys from nodes
        this.knownAttributes = new TreeSet<>();
    	// The coordinate and id keys are offered even for an empty or null network; the TreeSet
    	// drops them again if node attributes repeat them.
    	knownAttributes.add("id");
        knownAttributes.add("x");
        knownAttributes.add("y");
        knownAttributes.add("z");
        // Both null checks are needed because a missing network still opens the dialog with just
        // the four fixed keys.
        if (network != null && network.getNodes() != null) {
            for (Node node : network.getNodes().values()) {
                knownAttributes.addAll(node.getAttributes().getAsMap().keySet());
            }
        }
        // With no panel there is no events run to ask, so the dynamic keys below are skipped.
        EventsProcessing nodeRun = panel == null ? null : panel.runFor(panel.networkLayerHolding(network));
        // Event-derived node keys are added only when link volumes have been analysed for the run
        // holding this network.
        if (nodeRun != null && nodeRun.isLinkVolumesAnalyzed()) {
            knownAttributes.addAll(nodeRun.getKnownDynamicNodeAttributesFromEvents());
        }

        setSize(600, 450);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // --- Main Panel for Style Rules ---
        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));
        ruleListModel = new DefaultListModel<>();
        // Rules are added by reference, so the model and the styler share the same StyleRule
        // objects until edits replace them.
        styler.getRules().forEach(ruleListModel::addElement);
        ruleList = new JList<>(ruleListModel);
        ruleList.setCellRenderer(new StyleRule.Renderer());
        ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); // Allow multiple selection
        ruleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on empty space below the last row still maps to the nearest row,
                // so that row's bounds are checked too; -1 marks an empty list.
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

        // Buttons for managing the rules list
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
        rulesPanel.add(ruleButtonsPanel, BorderLayout.EAST);

        // --- Bottom Panel for OK/Cancel ---
        JPanel mainButtonPanel = new JPanel(new BorderLayout());
        JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        loadDefaultsPanel.add(new javax.swing.JLabel("Load Template:"));
        String[] defaultOptions = {
            "Select Template...", "---", "By Attribute (Rule Builder)...", "---", "Default (Red Circles)", "Elevation / Z-Coordinate (Topographic Map)"
        };
        JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);
        loadDefaultsPanel.add(loadDefaultsCombo);
        mainButtonPanel.add(loadDefaultsPanel, BorderLayout.WEST);
        
        // An anonymous class rather than a lambda, because the listener needs the isAdjusting
        // field to survive between calls.
        loadDefaultsCombo.addActionListener(new java.awt.event.ActionListener() {
        	boolean isAdjusting = false;
        	
			@Override
			public void actionPerformed(ActionEvent e) {
				// setSelectedIndex(0) below fires this listener again from inside itself; the flag
				// makes that nested call return at once.
				if (isAdjusting)
					return;
				
                int selectedIndex = loadDefaultsCombo.getSelectedIndex();
                // Ignore the separators and the initial "Select Template..." entry
                if (selectedIndex != 0 && selectedIndex != 1 && selectedIndex != 3) {
                    loadDefaultsCombo.setPopupVisible(false);
                    // Resetting to the prompt lets the same template be chosen again later and
                    // keeps the combo from showing a template as if it were applied.
                    isAdjusting = true;
                    loadDefaultsCombo.setSelectedIndex(0);
                    isAdjusting = false;

                    // Deferred so that the popup and combo reset finish handling the current event
                    // before modal dialogs open; selectedIndex is captured as a local so the reset
                    // does not affect it.
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        String description = "";
                        List<StyleRule> rulesToLoad = null;

                        // The rule builder asks and replaces on its own, so this path leaves
                        // before the confirmation logic.
                        if (selectedIndex == 2) {
                            openRuleBuilder();
                            return;
                        }
                        // Each template case sets a replacement list and the text for the
                        // confirmation prompt; an unmatched index leaves rulesToLoad null and
                        // nothing happens.
                        switch (selectedIndex) {
                            case 4:
                                description = "This will replace all current rules with the default red circle style. Do you want to proceed?";
                                rulesToLoad = new ArrayList<>();
                                rulesToLoad.add(StylerNode.createDefaultRule());
                                break;
                            case 5:
                                description = "This replaces rules with a topographic color scale based on the 'z' attribute.\nColors range from Blue (<0m), Green (0-100m), Yellow, to Brown/White (>500m).\n\nDo you want to proceed?";
                                rulesToLoad = StylerNode.getElevationRules();
                                break;
                        }

                        if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                            if (selectedIndex == 2) {
                                ruleListModel.clear();
                                rulesToLoad.forEach(ruleListModel::addElement);
                            } else {
                                // Replacement needs an explicit Yes because it discards every rule
                                // currently in the list.
                                int choice = JOptionPane.showConfirmDialog(StylerDialogNode.this, description.isEmpty() ? "Apply this template?" : description, "Confirm Template Replacement", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                if (choice == JOptionPane.YES_OPTION) {
                                    ruleListModel.clear();
                                    rulesToLoad.forEach(ruleListModel::addElement);
                                }
                            }
                        }
                    });
                }
            }
        });

        JPanel okCancelPanel = new JPanel();
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

        // Assemble main dialog
        add(rulesPanel, BorderLayout.CENTER);
        add(mainButtonPanel, BorderLayout.SOUTH);

        // --- Action Listeners ---
        ruleBuilderButton.addActionListener(e -> openRuleBuilder());
        addButton.addActionListener(e -> onAdd());
        editButton.addActionListener(e -> onEdit());
        duplicateButton.addActionListener(e -> onDuplicate());
        removeButton.addActionListener(e -> onRemove());
        moveUpButton.addActionListener(e -> onMove(-1));
        moveDownButton.addActionListener(e -> onMove(1));
        okButton.addActionListener(e -> onConfirm());
        cancelButton.addActionListener(e -> dispose());
        de.quavario.studio.UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Lets the user build many rules at once from attribute values, replacing the whole list on
     * OK. The UnifiedRuleDialog is created on the first call for a given styler and stored in a
     * static WeakHashMap, so later dialogs for the same styler reuse it together with its first
     * classification and the user's earlier choices.
     */
    private void openRuleBuilder() {
        // Try to get a cached and saved UnifiedRuleDialog first
    	// Allows to remember state of color choices etc. so the user can continue with his work
    	// after closing the dialog by mistake.
        UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(styler);
        // A WeakHashMap entry is kept only while its styler key is still reachable elsewhere, so a
        // discarded styler loses its cached builder.
        if (ruleDialog == null) { // if not in cache create a new dialog
            // The wait cursor covers only the classification step and is reset right after it.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // classifyAttributes takes time if big networks are analyzed - do not do it without need
            var classif = StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.NODE, panel, analysisSource);
           	setCursor(Cursor.getDefaultCursor());
            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.NODE, panel, analysisSource);
            ruleBuilderCache.put(styler, ruleDialog);
        }
        // The builder panel is shown as the message of an OK/Cancel dialog, and its state stays in
        // the cached instance whichever button is pressed.
        int result = JOptionPane.showConfirmDialog(StylerDialogNode.this, ruleDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
        	var rulesToLoad = ruleDialog.generateRules();
            // A null or empty result leaves the current list untouched instead of clearing it.
            if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                ruleListModel.clear(); // Replace existing rules
                rulesToLoad.forEach(ruleListModel::addElement);
            }        
        }
    }

    /**
     * Opens an empty rule editor; a confirmed rule goes to the top of the list, where it is
     * applied first, and is selected.
     */
    private void onAdd() {
        var dialog = new StylerDialogRule(this, null, knownAttributes, true, true, false, panel, StyleRule.ElementType.NODE, analysisSource);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.add(0, dialog.getRule());
            ruleList.setSelectedIndex(0);
        }
    }

    /**
     * Inserts a copy directly below the selected rule and selects it. With several rows selected
     * only the lowest index is used.
     */
    private void onDuplicate() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
        // Rules whose match type is DEFAULT are refused here, so only non-default rules get
        // copied.
        if (selectedRule.getMatchType() == StyleRule.MatchType.DEFAULT) {
            JOptionPane.showMessageDialog(this, "The Default rule cannot be duplicated.", "Action Denied", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The copy constructor gives the duplicate its own StyleRule object, so editing one of the
        // two later does not replace the other in the list.
        StyleRule newRule = new StyleRule(selectedRule);
        ruleListModel.add(selectedIndex + 1, newRule);
        ruleList.setSelectedIndex(selectedIndex + 1);
    }

    /**
     * Edits the lowest selected rule in StylerDialogRule and replaces that list slot with the
     * returned rule only when the editor was confirmed.
     */
    private void onEdit() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
        var dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, true, true, false, panel, StyleRule.ElementType.NODE, analysisSource);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            // The list position is kept, so the edited rule keeps its place in the application
            // order.
            ruleListModel.set(selectedIndex, dialog.getRule());
        }
    }

    /**
     * Deletes every selected rule; with nothing selected it returns silently, unlike the other
     * handlers, which warn.
     */
    private void onRemove() {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if (selectedIndices.length > 0) {
             // Remove from highest index to lowest to avoid index shifting
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                ruleListModel.remove(selectedIndices[i]);
            }
        }
    }

    /**
     * Swaps the single selected rule with its neighbour; direction is -1 for up and 1 for down.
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
        // Example with 3 rules: moving index 0 up gives -1 and moving index 2 down gives 3, both
        // out of range, so nothing changes; moving index 1 down removes it and reinserts it at 2.
        if (newIndex >= 0 && newIndex < ruleListModel.getSize()) {
            StyleRule rule = ruleListModel.remove(selectedIndex);
            ruleListModel.add(newIndex, rule);
            ruleList.setSelectedIndex(newIndex);
        }
    }

    /**
     * Copies the model into a fresh list in display order, hands it to the styler and closes; this
     * is the only place the styler's rules change.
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
