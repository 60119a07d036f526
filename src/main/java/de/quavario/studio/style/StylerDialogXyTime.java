/*
 * Edits, in a modal dialog, the ordered style rules of one XY-time styler. The constructor loads
 * the styler's rules into a list model. The buttons, the double-click handler and the template
 * combo then change only that model, and nothing reaches the styler until OK hands the whole list
 * to setRules; Cancel just disposes. New and edited rules come from StylerDialogRule, generated
 * sets come from a UnifiedRuleDialog kept per styler in a static weak cache, and templates come
 * from static StylerXyTime factories. Every one of these dialogs gets the same attribute names and
 * analysis source, built once in the constructor.
 */
package de.quavario.studio.style;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.xyt.XyTimeManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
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

public class StylerDialogXyTime extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Working copy of the rules in display order; index 0 is evaluated first, and only OK copies
     * the list back to the styler.
     */
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;
    
    private final QuavaRioPanel panel;
    /**
     * Sorted attribute names offered in rule editors: always "value" plus whatever the layer
     * reports, with duplicates collapsed by the TreeSet.
     */
    private final Set<String> knownAttributes;
    private final StylerXyTime styler;
    private final StyleRuleGenerator.AnalysisSource analysisSource;

    // Static cache for the rule builder dialogs.
    private static final WeakHashMap<StylerXyTime, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    public StylerDialogXyTime(JFrame parent, StylerXyTime styler, XyTimeManager xyTimeLayer, QuavaRioPanel panel) {
        super(parent, "XY-Time Data Styler", true);
        this.panel = panel;
        this.styler = styler;
        // Built once and shared by every rule editor and the rule builder this dialog opens; the
        // layer is handed over even when null, since only the attribute lookup below checks for
        // null.
        this.analysisSource = StyleRuleGenerator.AnalysisSource.forXyTime(xyTimeLayer); 
        
        knownAttributes = new TreeSet<>(Collections.singleton("value"));
        if (xyTimeLayer != null) {
            Collections.addAll(knownAttributes, xyTimeLayer.getAttributeNames());
        }

        setSize(550, 400);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // Center Panel: Rules List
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
                // locationToIndex returns the nearest cell even for a click in the empty area
                // below the last row, so the bounds check keeps such clicks from editing the last
                // rule. Selecting the row first makes onEdit act on the clicked row rather than an
                // earlier selected one.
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

        // "East" Panel: Rule List Buttons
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

        // "South" Panel: Buttons and Presets ComboBox
        JPanel mainButtonPanel = new JPanel(new BorderLayout());

        // Left: Load Defaults
        JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        loadDefaultsPanel.add(new JLabel("Load Template:"));
        
        String[] defaultOptions = {
                "Select Template...",
                "---",
                "By Attribute (Rule Builder)...",
                "---",
                "Basic Points (Unique)", 
                "Heatmap Linear (0-10)", 
                "Heatmap Linear (0-100)", 
                "Heatmap Linear (0-1000)", 
                "Heatmap Logarithmic",
                "Noise Level dB(A)" 
            };

        JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);

        loadDefaultsPanel.add(loadDefaultsCombo);
        mainButtonPanel.add(loadDefaultsPanel, BorderLayout.WEST);

        // Right: OK/Cancel
        JPanel okCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

        add(rulesPanel, BorderLayout.CENTER);
        add(mainButtonPanel, BorderLayout.SOUTH);

        // Action Listeners
        ruleBuilderButton.addActionListener(e -> openRuleBuilder());
        addButton.addActionListener(e -> {
            StylerDialogRule dialog = new StylerDialogRule(this, null, knownAttributes, true, true, false, panel, StyleRule.ElementType.XY_TIME_DATA, analysisSource);
            dialog.setVisible(true);
            // A confirmed new rule is inserted at the top, so it is evaluated before all existing
            // rules.
            if (dialog.isConfirmed()) { ruleListModel.add(0, dialog.getRule()); }
        });
        editButton.addActionListener(e -> onEdit());
        duplicateButton.addActionListener(e -> onDuplicate());
        removeButton.addActionListener(e -> onRemove());
        moveUpButton.addActionListener(e -> onMove(-1));
        moveDownButton.addActionListener(e -> onMove(1));
        
        // Template Loader Logic
        loadDefaultsCombo.addActionListener(new ActionListener() {
            // Set while the listener resets the combo to its prompt, so the event fired by that
            // reset is ignored instead of being treated as a new template choice.
            private boolean isAdjusting = false;
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isAdjusting) return;

                // Indices 0, 1 and 3 are the prompt and the two "---" entries; they do nothing and
                // leave the combo showing them.
                int selectedIndex = loadDefaultsCombo.getSelectedIndex();

                // Ignore headers and separators
                if (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 3)
                {
                    return; 
                }

                loadDefaultsCombo.setPopupVisible(false);
                ruleList.requestFocusInWindow();

                // Deferred so the combo finishes its own event and closes its popup before the
                // reset and before any modal confirm or builder dialog opens.
                SwingUtilities.invokeLater(() -> {
                    isAdjusting = true;
                    loadDefaultsCombo.setSelectedIndex(0); 
                    isAdjusting = false;

                    // Logic for "By Attribute..."
                    if (selectedIndex == 2) { openRuleBuilder(); return; }

                    String confirmationMessage = "";
                    List<StyleRule> rulesToLoad = null;

                    // Only indices 4 to 9 set rulesToLoad. The linear heatmap argument grows
                    // tenfold with each range: 1.0 for 0-10, 10.0 for 0-100 and 100.0 for 0-1000.
                    switch (selectedIndex) {
                        // Rule Builder is index 2
                        // Separator is index 3
                        case 4: confirmationMessage = "Replace current rules with a Basic Style?\n(Draws all points uniquely as small semi-transparent circles)"; rulesToLoad = StylerXyTime.getBasicPointsRules(); break;
                        case 5: confirmationMessage = "Replace current rules with a Linear 0-10 Heatmap?\n(0 is transparent blue, >10 is solid red)"; rulesToLoad = StylerXyTime.getHeatmapLinearRules(1.0); break;
                        case 6: confirmationMessage = "Replace current rules with a Linear 0-100 Heatmap?\n(0 is transparent blue, >100 is solid red)"; rulesToLoad = StylerXyTime.getHeatmapLinearRules(10.0); break;
                        case 7: confirmationMessage = "Replace current rules with a Linear 0-1000 Heatmap?\n(0 is transparent blue, >1000 is solid red)"; rulesToLoad = StylerXyTime.getHeatmapLinearRules(100.0); break;
                        case 8: confirmationMessage = "Replace current rules with a Logarithmic Heatmap?\n(Scales 0, 1, 10, 100, 1000, 10000)"; rulesToLoad = StylerXyTime.getLogarithmicHeatmapRules(); break;
                        case 9: 
                            confirmationMessage = "Replace current rules with Noise Level dB(A) mapping?\n(Standard noise contours: Green for low dB, Red/Purple/Blue for >70dB)"; 
                            rulesToLoad = StylerXyTime.getNoiseDbRules(); 
                            break;
                    }

                    // Any answer but Yes, including closing the confirm box, keeps the current
                    // rules; Yes replaces the whole list rather than appending.
                    if (rulesToLoad != null) {
                        int choice = JOptionPane.showConfirmDialog(StylerDialogXyTime.this, confirmationMessage, "Confirm Load Template", JOptionPane.YES_NO_OPTION);
                        if (choice == JOptionPane.YES_OPTION) {
                            ruleListModel.clear();
                            rulesToLoad.forEach(ruleListModel::addElement);
                        }
                    }
                });
            }
        });


        // Passes the model's rules in display order to the styler; this is the only place the
        // dialog writes to it, so Cancel or closing the window discards every change.
        okButton.addActionListener(e -> {
            List<StyleRule> newRules = new ArrayList<>();
            for (int i = 0; i < ruleListModel.getSize(); i++) {
                newRules.add(ruleListModel.getElementAt(i));
            }
            styler.setRules(newRules);
            dispose();
        });
        cancelButton.addActionListener(e -> dispose());
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Builds the rule builder at most once per styler. The first call classifies the known
     * attributes on the event thread behind a wait cursor and caches the dialog. Later calls,
     * including those from new StylerDialogXyTime instances for the same styler, reuse that dialog
     * with its state and the attribute set it was first built with.
     */
    private void openRuleBuilder() {
        UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(styler);
        
        if (ruleDialog == null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            StyleRuleGenerator.AttributeClassification classif = 
                StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.XY_TIME_DATA, panel, analysisSource);
            
            setCursor(Cursor.getDefaultCursor());

            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.XY_TIME_DATA, panel, analysisSource);
            ruleBuilderCache.put(styler, ruleDialog);
        }

        // The cached builder panel is shown as the message of an OK/Cancel box. Only OK with a
        // non-null, non-empty result replaces the list; otherwise the rules stay unchanged.
        int result = JOptionPane.showConfirmDialog(this, ruleDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
            List<StyleRule> rulesToLoad = ruleDialog.generateRules();
            if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                ruleListModel.clear();
                rulesToLoad.forEach(ruleListModel::addElement);
            }
        }
    }

    private void onEdit() {
        // With several rows selected, getSelectedIndex gives the lowest one, so only that rule is
        // edited, and a confirmed result replaces it in place.
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
        StylerDialogRule dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, true, true, false, panel, StyleRule.ElementType.XY_TIME_DATA, analysisSource);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) { ruleListModel.set(selectedIndex, dialog.getRule()); }
    }

    private void onDuplicate() {
        // A missing selection is ignored silently. The copy goes directly below the original and
        // is selected, so where both match, the original's properties still take precedence.
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) return;
        StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
        StyleRule newRule = new StyleRule(selectedRule);
        ruleListModel.add(selectedIndex + 1, newRule);
        ruleList.setSelectedIndex(selectedIndex + 1);
    }

    private void onRemove() {
        int[] selectedIndices = ruleList.getSelectedIndices();
        // Removes from the highest index down so each removal leaves the lower indices valid; with
        // rows 1 and 3 selected, removing 1 first would shift the rule at 3 to index 2.
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            ruleListModel.remove(selectedIndices[i]);
        }
    }

    private void onMove(int direction) {
        // Moves only the lowest selected rule one step; a move past either end is ignored.
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) return;
        int newIndex = selectedIndex + direction;
        if (newIndex < 0 || newIndex >= ruleListModel.getSize()) return;
        // Removing and then inserting at selectedIndex + direction works both ways. Moving index 2
        // down removes it, which shifts the old index 3 rule to index 2, and reinserting at 3
        // places the moved rule after that one.
        StyleRule rule = ruleListModel.remove(selectedIndex);
        ruleListModel.add(newIndex, rule);
        ruleList.setSelectedIndex(newIndex);
    }
}
