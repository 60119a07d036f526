/*
 * Presents a modal Swing dialog for editing the ordered style rules of a StylerActivityEvent. The
 * constructor copies the styler's rules into a DefaultListModel, lays out the list with a column
 * of action buttons and a bottom bar, and binds each button to a private handler that changes only
 * that model. The styler sees the edited list only when OK runs onConfirm; Cancel disposes without
 * writing anything back. The Rule Builder button and the template combo both lead to
 * openRuleBuilder, which reuses one builder panel per styler through a static weak map and
 * replaces the whole list with the rules it generates.
 */
package de.quavario.studio.style;

import de.quavario.analysis.EventsProcessing;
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

public class StylerDialogActivityEvent extends JDialog {

    private static final long serialVersionUID = 1L;
    private final StylerActivityEvent styler;
    /**
     * Attribute names offered to the rule editor and to attribute classification; the TreeSet
     * keeps them sorted and free of duplicates, and in this dialog it holds only the three names
     * added in the constructor.
     */
    private final Set<String> knownAttributes;
    private final QuavaRioPanel panel;
    /**
     * May be null, which the deprecated constructor always passes; the rule builder then gets no
     * analysis source.
     */
    private final EventsProcessing eventsLayer;
    /**
     * Working copy of the rule list; its order from top to bottom is the order handed to the
     * styler on OK.
     */
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;
    /**
     * One builder panel per styler, shared by every instance of this dialog, so reopening the
     * builder for the same styler skips classification and shows the same panel with whatever it
     * still holds. Keys are held weakly, so an entry can be dropped once its styler is no longer
     * reachable elsewhere.
     */
    private static final WeakHashMap<StylerActivityEvent, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    /**
     * @deprecated Use the constructor with the eventsLayer parameter
     */
    @Deprecated
    public StylerDialogActivityEvent(JFrame parent, StylerActivityEvent styler, Set<String> knownActivityTypes,
                                     QuavaRioPanel panel) {
        // Delegates with a null events layer.
        this(parent, styler, knownActivityTypes, panel, null);
    }

    /**
     * Creates a new activity event styler dialog.
     *
     * @param parent The parent frame
     * @param styler The activity event styler
     * @param knownActivityTypes The known activity types in the events
     * @param panel The QuavaRio panel
     * @param eventsLayer The events layer to analyze (can be null)
     */
    public StylerDialogActivityEvent(JFrame parent, StylerActivityEvent styler, Set<String> knownActivityTypes,
                                     QuavaRioPanel panel, EventsProcessing eventsLayer) {
        super(parent, "Advanced Activity Styler", true);
        this.styler = styler;
        this.panel = panel;
        this.eventsLayer = eventsLayer;

        this.knownAttributes = new TreeSet<>();
        this.knownAttributes.add("personId");
        this.knownAttributes.add("actType");
        this.knownAttributes.add("linkId");

        setSize(600, 450);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));

        this.ruleListModel = new DefaultListModel<>();
        // Filled once here; later changes go to this model and not to the styler until onConfirm.
        styler.getRules().forEach(rule -> this.ruleListModel.addElement(rule));

        this.ruleList = new JList<>(this.ruleListModel);
        this.ruleList.setCellRenderer(new StyleRule.Renderer());
        // Multiple selection lets Remove delete several rows at once; Edit and Duplicate act on
        // the lowest selected index, and Move rejects more than one selected row.
        this.ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        this.ruleList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // locationToIndex returns -1 for an empty list. A click below the last row maps
                    // to the nearest row, so that row's bounds are checked too.
                    int index = ruleList.locationToIndex(e.getPoint());
                    if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
                        // The row is selected first because onEdit reads the list selection, not
                        // the click position.
                        ruleList.setSelectedIndex(index);
                        onEdit();
                    }
                }
            }
        });
        rulesPanel.add(new JScrollPane(this.ruleList), BorderLayout.CENTER);

        JPanel ruleButtonsPanel = new JPanel();
        ruleButtonsPanel.setLayout(new BoxLayout(ruleButtonsPanel, BoxLayout.Y_AXIS));
        final JButton ruleBuilderButton = new ButtonUtils().createActionButtonWithIcon("Rule Builder", "add_multiple.svg", 24);
        final JButton addButton = new ButtonUtils().createActionButtonWithIcon("Add Rule", "add.svg", 24);
        final JButton editButton = new ButtonUtils().createActionButtonWithIcon("Edit Rule", "edit_attributes.svg", 24);
        final JButton duplicateButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Rule", "copy.svg", 24);
        final JButton removeButton = new ButtonUtils().createActionButtonWithIcon("Remove Rule", "delete.svg", 24);
        final JButton moveUpButton = new ButtonUtils().createActionButtonWithIcon("Up", "arrow_up.svg", 24);
        final JButton moveDownButton = new ButtonUtils().createActionButtonWithIcon("Down", "arrow_down.svg", 24);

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
        JPanel loadDefaultsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        loadDefaultsPanel.add(new JLabel("Load Template:"));

        String[] defaultOptions = {"Select Template...", "---", "By Attribute (Rule Builder)..."};
        final JComboBox<String> loadDefaultsCombo = new JComboBox<>(defaultOptions);
        loadDefaultsPanel.add(loadDefaultsCombo);
        mainButtonPanel.add(loadDefaultsPanel, BorderLayout.WEST);

        loadDefaultsCombo.addActionListener(new ActionListener() {
            // Guards against re-entry, because resetting the combo to index 0 fires this listener
            // again.
            private boolean isAdjusting = false;
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isAdjusting) return;

                int selectedIndex = loadDefaultsCombo.getSelectedIndex();

                // Filter out invalid choices (e.g., the "---" separator at index 1)
                if (selectedIndex == 0 || selectedIndex == 1) return;

                // The popup is closed and focus moved to the list before the deferred work opens a
                // modal dialog over the combo.
                loadDefaultsCombo.setPopupVisible(false);
                ruleList.requestFocusInWindow();

                // Deferred so the combo finishes handling the current selection first; afterwards
                // the combo is put back on the placeholder at index 0, and only index 2 goes on to
                // open the builder.
                SwingUtilities.invokeLater(() -> {
                    isAdjusting = true;
                    loadDefaultsCombo.setSelectedIndex(0);
                    isAdjusting = false;

                    if (selectedIndex == 2) { // Rule Builder
                        openRuleBuilder();
                    }
                });
            }
        });

        JPanel okCancelPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");
        okCancelPanel.add(okButton);
        okCancelPanel.add(cancelButton);

        mainButtonPanel.add(okCancelPanel, BorderLayout.EAST);

        this.add(rulesPanel, BorderLayout.CENTER);
        this.add(mainButtonPanel, BorderLayout.SOUTH);

        ruleBuilderButton.addActionListener(e -> openRuleBuilder());
        addButton.addActionListener(e -> onAdd());
        editButton.addActionListener(e -> onEdit());
        duplicateButton.addActionListener(e -> onDuplicate());
        removeButton.addActionListener(e -> onRemove());
        moveUpButton.addActionListener(e -> onMove(-1));
        moveDownButton.addActionListener(e -> onMove(1));
        okButton.addActionListener(e -> onConfirm());
        cancelButton.addActionListener(e -> dispose());

        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * On the first call for this styler, classifies the known attributes for ACTIVITY_FROM_EVENTS
     * under a wait cursor, builds the builder panel and caches it. The panel is then shown in an
     * OK/Cancel dialog; on OK, a non-empty generated list replaces every rule in the model, while
     * a null or empty list, or Cancel, leaves the model unchanged.
     */
    private void openRuleBuilder() {
        UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(this.styler);
        if (ruleDialog == null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            StyleRuleGenerator.AttributeClassification classif =
                    StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.ACTIVITY_FROM_EVENTS, panel);
            setCursor(Cursor.getDefaultCursor());

            // Without an events layer the builder is given a null source.
            StyleRuleGenerator.AnalysisSource source = (eventsLayer != null)
                ? StyleRuleGenerator.AnalysisSource.forEvents(eventsLayer)
                : null;
            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.ACTIVITY_FROM_EVENTS, panel, source);
            ruleBuilderCache.put(this.styler, ruleDialog);
        }
        int result = JOptionPane.showConfirmDialog(this, ruleDialog, "Create Rules By Attribute",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            List<StyleRule> rulesToLoad = ruleDialog.generateRules();
            if (rulesToLoad != null && !rulesToLoad.isEmpty()) {
                ruleListModel.clear();
                rulesToLoad.forEach(ruleListModel::addElement);
            }
        }
    }

    /**
     * Copies the selected rule through StyleRule's copy constructor, inserts the copy just below
     * it and selects the copy. Example: with rows 0 to 3 and row 1 selected, the copy becomes row
     * 2 and the old rows 2 and 3 shift to 3 and 4.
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
     * Passes null as the rule to edit; a confirmed result is inserted at index 0, the top of the
     * list, so it is applied before every existing rule.
     */
    private void onAdd() {
        StylerDialogRule dialog = new StylerDialogRule(
                this,
                null,
                this.knownAttributes,
                true,
                true,
                false,
                this.panel,
                StyleRule.ElementType.ACTIVITY_FROM_EVENTS
        );
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.add(0, dialog.getRule());
        }
    }

    /**
     * Opens the rule editor on the selected rule and, on confirm, sets that model entry to the
     * rule the editor returns; if the editor is not confirmed the entry stays as it was.
     */
    private void onEdit() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule ruleToEdit = ruleListModel.getElementAt(selectedIndex);
        StylerDialogRule dialog = new StylerDialogRule(
                this,
                ruleToEdit,
                this.knownAttributes,
                true,
                true,
                false,
                this.panel,
                StyleRule.ElementType.ACTIVITY_FROM_EVENTS
        );
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.set(selectedIndex, dialog.getRule());
        }
    }

    private void onRemove() {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if (selectedIndices.length > 0) {
            // Removes from the highest index down because each removal shifts later rows up.
            // Example: with rows 1 and 3 selected, removing 3 then 1 is correct, while removing 1
            // first would move the old row 4 into index 3 and delete it instead.
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                ruleListModel.remove(selectedIndices[i]);
            }
        }
    }

    /**
     * Moves exactly one selected row by direction, -1 for up and +1 for down, by removing it and
     * inserting it at the new index; a move past either end does nothing. Example: row 0 moved up
     * gives newIndex -1, so the list stays as it is.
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
     * Copies the model into a new list in display order and passes it to setRules; this is the
     * only place the styler's rules change, after which the dialog closes.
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
