/*
 * Shows a modal dialog where the user edits the ordered list of style rules of a
 * StylerPersonFromEvents. The constructor fills a list model from the styler and offers a fixed
 * set of person keys to the rule editors. It wires buttons and a double click to handlers that
 * change only that model. Single rules go through StylerDialogRule, bulk creation through a
 * UnifiedRuleDialog kept per styler in a static cache. Only OK writes the model back to the
 * styler; Cancel disposes without touching it.
 */
package de.quavario.studio.style;

import de.quavario.analysis.EventsProcessing;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A dialog for managing the list of styling rules for persons.
 */
public class StylerDialogPerson extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Receives the new rule list only in onConfirm.
	 */
	private final StylerPersonFromEvents styler;
    private final Set<String> knownAttributes;
    private final QuavaRioPanel panel;
    /**
     * Optional events layer; when null the rule builder gets no analysis source.
     */
    private final EventsProcessing eventsLayer;
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;

    // Cache for UnifiedRuleDialog to persist user input (selected combinations) across open/close cycles.
    private static final WeakHashMap<StylerPersonFromEvents, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    /**
     * Constructor for StylerDialogPerson.
     * @param parent The parent frame.
     * @param styler The person styler instance to configure.
     * @param panel The main panel.
     */
    @Deprecated
    public StylerDialogPerson(JFrame parent, StylerPersonFromEvents styler, QuavaRioPanel panel) {
        // Delegates with a null events layer, so a rule builder first created through this
        // constructor has no analysis source.
        this(parent, styler, panel, null);
    }

    /**
     * Modal dialog; eventsLayer may be null and is used only when the rule builder is created.
     */
    public StylerDialogPerson(JFrame parent, StylerPersonFromEvents styler, QuavaRioPanel panel,
            EventsProcessing eventsLayer) {
        super(parent, "Person Styler", true);
        this.styler = styler;
        this.panel = panel;
        this.eventsLayer = eventsLayer;

        // Populate the set with common and plausible attribute keys for persons.
        this.knownAttributes = new TreeSet<>();
        // Unlike the node dialog, keys are not gathered from data: these four are the complete
        // attribute list offered to the editors and the rule builder.
        knownAttributes.add("id");
        knownAttributes.add("mode");
        knownAttributes.add("departureTime");
        knownAttributes.add("arrivalTime");

        setSize(600, 450);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // --- Main Panel for Style Rules ---
        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));
        ruleListModel = new DefaultListModel<>();
        // Rules are added by reference, so model and styler share the same StyleRule objects until
        // edits replace them.
        styler.getRules().forEach(ruleListModel::addElement);
        ruleList = new JList<>(ruleListModel);
        ruleList.setCellRenderer(new StyleRule.Renderer());
        ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); // Allow multiple selection
        ruleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex maps a click below the last row to the nearest row and returns
                // -1 for an empty list, so the cell bounds are checked before editing.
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
        mainButtonPanel.add(new JLabel("The first rule that matches from the top of the list is used."), BorderLayout.CENTER);
        JPanel okCancelPanel = new JPanel();
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);
        mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

        // Assemble dialog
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
     * Builds many rules at once from attribute values and replaces the whole list on OK. The
     * UnifiedRuleDialog is created on the first call for a given styler and kept in a static
     * WeakHashMap, so later dialogs for the same styler reuse it with its earlier choices and its
     * first analysis source.
     */
    private void openRuleBuilder() {
        // Try to get a cached and saved UnifiedRuleDialog first
    	// Allows to remember state of color choices etc. so the user can continue with his work
    	// after closing the dialog by mistake.
        UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(styler);
        if (ruleDialog == null) { // if not in cache create a new dialog
            // The wait cursor covers only the classification, which runs only when no cached
            // builder exists.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // classifyAttributes may take time - do not do it without need
            var classif = StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.PERSON_FROM_EVENTS, panel);
            setCursor(Cursor.getDefaultCursor());
            // Without an events layer the builder is created with a null source.
            StyleRuleGenerator.AnalysisSource source = eventsLayer != null ? StyleRuleGenerator.AnalysisSource.forEvents(eventsLayer) : null;
            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.PERSON_FROM_EVENTS, panel, source);
            ruleBuilderCache.put(styler, ruleDialog);
        }
        // The builder panel is shown as the message of an OK/Cancel dialog, and its state persists
        // in the cached instance either way.
        int result = JOptionPane.showConfirmDialog(StylerDialogPerson.this, ruleDialog, "Create Rules By Attribute", JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);

        if (result == JOptionPane.OK_OPTION) {
        	var rulesToLoad = ruleDialog.generateRules();
            // A null or empty result keeps the existing rules instead of clearing the list.
            if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                ruleListModel.clear(); // Replace existing rules
                rulesToLoad.forEach(ruleListModel::addElement);
            }        
        }
    }
    
    /**
     * Copies the lowest selected rule with the copy constructor and inserts the copy directly
     * below it, then selects the copy.
     */
    private void onDuplicate() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
        StyleRule newRule = new StyleRule(selectedRule);
        ruleListModel.add(selectedIndex + 1, newRule);
        ruleList.setSelectedIndex(selectedIndex + 1);
    }

    /**
     * A confirmed new rule goes to the top of the list, so it is matched before all existing
     * rules; the selection is left as it was.
     */
    private void onAdd() {
        var dialog = new StylerDialogRule(this, null, knownAttributes, true, true, false, panel, StyleRule.ElementType.PERSON_FROM_EVENTS);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.add(0, dialog.getRule());
        }
    }

    /**
     * Edits the lowest selected rule; the returned rule replaces it in the same slot only when the
     * editor was confirmed.
     */
    private void onEdit() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
        var dialog = new StylerDialogRule(this, ruleToEdit, knownAttributes, true, true, false, panel, StyleRule.ElementType.PERSON_FROM_EVENTS);
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.set(selectedIndex, dialog.getRule());
        }
    }

    /**
     * Removes from the highest index down: for selected indices 1 and 3, index 3 goes first, so
     * index 1 still refers to the same rule; in the other order the old index 3 would have shifted
     * to 2.
     */
    private void onRemove() {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if (selectedIndices.length > 0) {
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                ruleListModel.remove(selectedIndices[i]);
            }
        }
    }

    /**
     * Moves the single selected rule by direction; for 4 rules, index 3 moved down gives 4, which
     * is not below the size, so nothing changes.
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
            StyleRule rule = ruleListModel.remove(selectedIndex);
            ruleListModel.add(newIndex, rule);
            ruleList.setSelectedIndex(newIndex);
        }
    }

    /**
     * Copies the model into a new list in display order, passes it to the styler and closes;
     * Cancel skips this, so the styler keeps its old rules.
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
