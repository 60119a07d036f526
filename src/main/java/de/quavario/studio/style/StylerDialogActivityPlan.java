/*
 * Provides a modal Swing dialog for editing the ordered style rules of a StylerActivityPlan. The
 * constructor gathers attribute names from fixed defaults plus every person and plan activity,
 * copies the styler's rules into a list model, and wires buttons and the template combo to private
 * handlers that edit only that model. OK runs onConfirm, which writes the list to the styler,
 * calls the painter's plan activity cache invalidation and repaints; Cancel disposes without any
 * of this. One analysis source from the population manager is shared by the rule builder and the
 * single-rule editor, and builder panels are cached per styler in a static weak map.
 */
package de.quavario.studio.style;

import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.population.PopulationManager;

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

public class StylerDialogActivityPlan extends JDialog {

    private static final long serialVersionUID = 1L;
    private final StylerActivityPlan styler;
    private final Set<String> knownAttributes;
    /**
     * Built once in the constructor from the population manager and passed both to attribute
     * classification and to every rule editor opened here.
     */
    private final StyleRuleGenerator.AnalysisSource analysisSource;
    private final QuavaRioPanel panel;

    /**
     * Working copy of the rules; the styler receives its contents only in onConfirm.
     */
    private DefaultListModel<StyleRule> ruleListModel;
    private JList<StyleRule> ruleList;

    /**
     * Shared across all instances of this dialog and keyed weakly by styler, so classification
     * runs once per styler while it stays reachable and a reopened builder shows its earlier
     * panel.
     */
    private static final WeakHashMap<StylerActivityPlan, UnifiedRuleDialog> ruleBuilderCache = new WeakHashMap<>();

    public StylerDialogActivityPlan(JFrame parent, StylerActivityPlan styler, PopulationManager popManager, QuavaRioPanel panel) {
        super(parent, "Plan Activity Styler", true);
        this.styler = styler;
        this.panel = panel;
        this.analysisSource = StyleRuleGenerator.AnalysisSource.forPopulation(popManager);

        // Case-insensitive ordering treats names that differ only in case as one, keeping the
        // spelling inserted first; a person attribute "PersonID" therefore adds no second entry
        // next to "personId".
        this.knownAttributes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        this.knownAttributes.add("type");
        this.knownAttributes.add("personId");
        this.knownAttributes.add("startTime");
        this.knownAttributes.add("endTime");
        this.knownAttributes.add("linkId");
        this.knownAttributes.add("facilityId");
        this.knownAttributes.add("x");
        this.knownAttributes.add("y");

        // Scans all persons, all of their plans and all plan elements, so the cost grows with
        // population size and is paid each time this dialog is constructed; a null manager or
        // population leaves only the defaults.
        if (popManager != null && popManager.getPopulation() != null) {
            for (Person person : popManager.getPopulation().getPersons().values()) {
                // Person attributes are read without a check, while activity attributes are read
                // only when hasAttributes reports some.
                knownAttributes.addAll(person.getAttributes().getAsMap().keySet());
                for (Plan plan : person.getPlans()) {
                    for (PlanElement pe : plan.getPlanElements()) {
                        // Pattern matching picks out activities; other plan elements contribute no
                        // names.
                        if (pe instanceof PlanActivity activity) {
                            if (activity.hasAttributes()) {
                                knownAttributes.addAll(activity.getAttributes().getAsMap().keySet());
                            }
                        }
                    }
                }
            }
        }

        setSize(600, 450);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        JPanel rulesPanel = new JPanel(new BorderLayout());
        rulesPanel.setBorder(BorderFactory.createTitledBorder("Style Rules (applied from top to bottom)"));

        this.ruleListModel = new DefaultListModel<>();
        // Rules are loaded in the styler's order, which is also the order they are applied in, top
        // to bottom.
        styler.getRules().forEach(rule -> this.ruleListModel.addElement(rule));

        this.ruleList = new JList<>(this.ruleListModel);
        this.ruleList.setCellRenderer(new StyleRule.Renderer());
        this.ruleList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        this.ruleList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // Double-click edits a row; the bounds check rejects clicks in empty space
                    // below the last row, which locationToIndex maps onto that row.
                    int index = ruleList.locationToIndex(e.getPoint());
                    if (index >= 0 && ruleList.getCellBounds(index, index).contains(e.getPoint())) {
                        // Selection is set first because onEdit works from the selection.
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
            // Set while the deferred code resets the combo, so the action event that reset
            // triggers is ignored.
            private boolean isAdjusting = false;
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isAdjusting) return;

                int selectedIndex = loadDefaultsCombo.getSelectedIndex();

                // Filter out invalid choices (e.g., the "---" separator at index 1)
                if (selectedIndex == 0 || selectedIndex == 1) return;

                // Closing the popup and focusing the list come before the modal builder opens, so
                // the combo is not left open under it.
                loadDefaultsCombo.setPopupVisible(false);
                ruleList.requestFocusInWindow();

                // Runs after the current combo event completes; the combo returns to the
                // placeholder at index 0 and only index 2 opens the builder.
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
     * The first call per styler classifies the attributes for PLAN_ACTIVITY using the analysis
     * source under a wait cursor, then creates and caches the builder panel. The panel is shown in
     * an OK/Cancel dialog; on OK, generated rules replace the whole list unless the result is null
     * or empty, in which case nothing changes.
     */
    private void openRuleBuilder() {
        UnifiedRuleDialog ruleDialog = ruleBuilderCache.get(this.styler);
        if (ruleDialog == null) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            StyleRuleGenerator.AttributeClassification classif =
                    StyleRuleGenerator.classifyAttributes(knownAttributes, StyleRule.ElementType.PLAN_ACTIVITY, panel, analysisSource);
            setCursor(Cursor.getDefaultCursor());
            ruleDialog = new UnifiedRuleDialog(classif, StyleRule.ElementType.PLAN_ACTIVITY, panel, analysisSource);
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
     * Duplicates the row at the lowest selected index and selects the copy; with nothing selected
     * it only shows a warning.
     */
    private void onDuplicate() {
        int selectedIndex = ruleList.getSelectedIndex();
        if (selectedIndex == -1) {
            JOptionPane.showMessageDialog(this, "Please select a rule to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StyleRule selectedRule = ruleListModel.getElementAt(selectedIndex);
        StyleRule newRule = new StyleRule(selectedRule);
        // Insert the new rule right after the one it was duplicated from
        ruleListModel.add(selectedIndex + 1, newRule);
        ruleList.setSelectedIndex(selectedIndex + 1);
    }

    /**
     * The editor gets a null rule and the shared analysis source; a confirmed rule goes to index
     * 0, so it sits at the top and is applied before every existing rule.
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
                StyleRule.ElementType.PLAN_ACTIVITY,
                this.analysisSource
        );
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.add(0, dialog.getRule());
        }
    }

    /**
     * Edits the row at the lowest selected index; on confirm the model entry at that index is set
     * to the editor's result, and otherwise it is untouched.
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
                StyleRule.ElementType.PLAN_ACTIVITY,
                this.analysisSource
        );
        dialog.setVisible(true);
        if (dialog.isConfirmed()) {
            ruleListModel.set(selectedIndex, dialog.getRule());
        }
    }

    private void onRemove() {
        int[] selectedIndices = ruleList.getSelectedIndices();
        if (selectedIndices.length > 0) {
            // Iterates backwards over the ascending indices so each removal leaves the rows still
            // to be removed in place; for selected rows 0 and 2, row 2 goes first, then row 0.
            for (int i = selectedIndices.length - 1; i >= 0; i--) {
                ruleListModel.remove(selectedIndices[i]);
            }
        }
    }

    /**
     * Only a single selected row is moved, and remove-then-insert at selectedIndex + direction
     * keeps the other rows in order. Example: in a list of four, moving row 3 down gives newIndex
     * 4, which equals the size, so nothing moves.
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
     * Writes the model's rules to the styler in display order.
     */
    private void onConfirm() {
        List<StyleRule> newRules = new ArrayList<>();
        for (int i = 0; i < ruleListModel.getSize(); i++) {
            newRules.add(ruleListModel.getElementAt(i));
        }
        styler.setRules(newRules);

        // After the new rules are set, calls invalidatePlanActivityCache on the painter and then
        // repaints the panel; both steps are skipped when the panel is null, and the first also
        // when it has no painter.
        if (panel != null && panel.getPainter() != null) {
            panel.getPainter().invalidatePlanActivityCache();
        }

        if (panel != null) {
            panel.repaint();
        }
        // The dialog closes only after the rules are stored and the repaint is requested.
        dispose();
    }
}
