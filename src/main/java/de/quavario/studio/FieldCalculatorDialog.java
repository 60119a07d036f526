/*
 * Lets the user rewrite one table column, or a newly created one, for a chosen set of rows, using
 * either a single operation or an ordered IF / ELSE-IF chain of condition rules. The constructor
 * collects column references from the table, builds the target, scope, mode and action controls,
 * and starts a timer that keeps re-running the same per-row evaluation to show a live preview.
 * Apply validates the target and the active actions, then evaluates every affected row on a
 * SwingWorker while a modal progress dialog blocks. Only after evaluation finishes are the
 * collected values written back, on the event thread, inside one compound undo step. Formula
 * tokens are evaluated with an operator-precedence stack, and conditions compare numerically when
 * both sides parse as numbers and as case-insensitive text otherwise.
 */
package de.quavario.studio;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

/**
 * Dialog to derive a target column's values: one operation, a formula over
 * columns and numbers (+ − × ÷, parentheses), a copy from another column,
 * or an IF / ELSE-IF chain of rules, each with one or more conditions.
 *
 * **Scope:** either the selected rows or all rows of the table; with no
 * selection, all rows are used.
 */
public class FieldCalculatorDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JTable table;
    /**
     * Cached at construction; all reads and writes go through model coordinates, so view row and
     * column indices are converted before they are used.
     */
    private final TableModel model;
    /**
     * View index of the header column the dialog was opened from; a value outside 0..columnCount-1
     * simply means nothing is preselected (see preselectTarget).
     */
    private final int clickedViewColumn;

    /**
     * Immutable handle on one model column: the model index used for reads and writes, the header
     * name shown and matched in name checks, and the simple class name, which only appears in the
     * combo text. For example, a Double column "Speed" renders as "Speed  [Double]".
     */
    private static class ColRef {
        final int modelCol;
        final String name;
        final String typeName;
        ColRef(int modelCol, String name, String typeName) {
            this.modelCol = modelCol; this.name = name; this.typeName = typeName;
        }
        @Override public String toString() {
            return name + "  [" + typeName + "]";
        }
    }

    /** Pseudo-entry in the target combo: start a brand-new attribute. */
    private static final ColRef NEW_ATTRIBUTE =
            new ColRef(-1, "New attribute…", "") {
        // Only the display text changes; the instance is recognised purely by identity (isNew and
        // the == checks). Its modelCol of -1 must never reach the model, which is why oldValueAt,
        // targetEditable and targetClassOf branch on isNew first.
        @Override public String toString() { return "➕ New attribute…"; }
    };

    /**
     * The label doubles as combo display text. LEAVE is only offered where an ActionPanel is built
     * with allowLeave (the ELSE panel), and SET_COLUMN and FORMULA are the only ops that read
     * other columns, which decides whether a new attribute can be offered.
     */
    enum ActionOp {
        SET("Set to"),
        SET_COLUMN("Set to column…"),
        ADD("Add"),
        SUB("Subtract"),
        MUL("Multiply by"),
        DIV("Divide by"),
        FORMULA("Formula…"),
        LEAVE("Leave unchanged");
        final String label;
        ActionOp(String l) { label = l; }
        @Override public String toString() { return label; }
    }

    /**
     * EMPTY and NOT_EMPTY ignore the typed value, and its field is disabled for them. CONTAINS,
     * STARTS and ENDS are always compared as lower-cased text. The other six compare numerically
     * when both sides parse as doubles and as case-insensitive strings otherwise (see
     * evalCondition).
     */
    enum Cmp {
        EQ("="), NEQ("≠"), GT(">"), LT("<"), GE("≥"), LE("≤"),
        CONTAINS("contains"), STARTS("starts with"), ENDS("ends with"),
        EMPTY("is empty"), NOT_EMPTY("is not empty");
        final String label;
        Cmp(String l) { label = l; }
        @Override public String toString() { return label; }
    }

    /**
     * How a rule combines its conditions: ALL needs every condition to be true, ANY needs at least
     * one; read by ruleMatches.
     */
    enum MatchMode {
        ALL("Match ALL (AND)"), ANY("Match ANY (OR)");
        final String label;
        MatchMode(String l) { label = l; }
        @Override public String toString() { return label; }
    }

    /**
     * label is the typographic symbol shown in the combo and in the formula text; sym is the ASCII
     * character that the evaluator's operator stack and applyTop switch on.
     */
    enum FormOp {
        ADD("+", '+'), SUB("−", '-'), MUL("×", '*'), DIV("÷", '/');
        final String label; final char sym;
        FormOp(String l, char s) { label = l; sym = s; }
        @Override public String toString() { return label; }
    }

    /**
     * Both lists hold the same ColRef objects in view column order. allCols has every column with
     * a non-blank header and feeds the source, condition and formula combos; editableCols is the
     * subset whose first visible row is editable and feeds the target combo.
     */
    private final List<ColRef> editableCols = new ArrayList<>();
    private final List<ColRef> allCols = new ArrayList<>();

    /**
     * Its model starts as editableCols and gains or loses NEW_ATTRIBUTE at runtime via
     * refreshNewAttributeOption; the cast to DefaultComboBoxModel there relies on the array
     * constructor used in buildUI.
     */
    private JComboBox<ColRef> targetCombo;
    private final JTextField newAttributeField = new JTextField(12);
    private final JLabel newAttributeLabel = new JLabel("Name:");
    private JRadioButton applySelected;
    private JRadioButton applyAll;
    private JRadioButton modeSimple, modeConditional;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    private ActionPanel simpleAction;
    private JLabel livePreviewLabel;
    /**
     * Repeating Swing timer that recomputes the preview on the event thread; dispose stops it.
     */
    private Timer livePreviewTimer;

    private JPanel rulesContainer;
    /**
     * Rules in evaluation order: the first is titled IF and the rest ELSE IF. removeRule keeps at
     * least one entry.
     */
    private final List<RulePanel> rulePanels = new ArrayList<>();
    /**
     * ELSE action, the only panel built with LEAVE available; it runs for rows that no rule
     * matches.
     */
    private ActionPanel elseAction;

    /**
     * Order matters here: the column lists must exist before buildUI creates combos from them, and
     * pack follows buildUI. The timer starts last, so its first tick (300 ms later, then every 700
     * ms) finds every control built; updateLivePreview skips ticks while the dialog is not
     * showing.
     */
    public FieldCalculatorDialog(Window owner, JTable table, int clickedViewColumn) {
        super(owner, "Edit Values Using an Operator", ModalityType.APPLICATION_MODAL);
        this.table = table;
        this.model = table.getModel();
        this.clickedViewColumn = clickedViewColumn;
        buildColumnLists();
        buildUI();
        pack();
        setLocationRelativeTo(owner);
        
        // Setup live preview timer
        livePreviewTimer = new Timer(700, e -> updateLivePreview());
        livePreviewTimer.setInitialDelay(300);
        livePreviewTimer.start();
    }

    /**
     * Stops the preview timer before releasing the window; a Swing timer keeps firing until it is
     * stopped.
     */
    @Override
    public void dispose() {
        if (livePreviewTimer != null) {
            livePreviewTimer.stop();
        }
        super.dispose();
    }

    /**
     * Walks view columns so the combos list columns in on-screen order. Editability is probed on a
     * single cell per column, in the model row of the first visible row. With an empty table
     * sampleRow is -1, editableCols stays empty and the target combo starts empty.
     */
    private void buildColumnLists() {
        // Use the first VISIBLE row to probe editability; -1 if the table is empty.
        int sampleRow = table.getRowCount() > 0 ? table.convertRowIndexToModel(0) : -1;
        for (int viewCol = 0; viewCol < table.getColumnCount(); viewCol++) {
            // Skip id columns (blank headers)
            String name = table.getColumnName(viewCol);
            if (name != null && name.isEmpty()) {
                continue;
            }
            int modelCol = table.convertColumnIndexToModel(viewCol);
            Class<?> cls = model.getColumnClass(modelCol);
            ColRef ref = new ColRef(modelCol, name,
                    cls == null ? "?" : cls.getSimpleName());
            allCols.add(ref);
            // Non-editable columns stay in allCols, so they can still be read as sources,
            // conditions and formula operands, and their names still block duplicates in
            // newAttributeNameError.
            if (sampleRow >= 0 && model.isCellEditable(sampleRow, modelCol)) {
                editableCols.add(ref);
            }
        }
    }

    /**
     * Builds three regions: target and scope on top; the mode radio buttons over a CardLayout that
     * swaps the simple and conditional panels in the centre; the preview and buttons at the
     * bottom.
     */
    private void buildUI() {
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // --- north: target column + scope ---
        JPanel top = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(2, 2, 2, 2);
        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0; g.gridy = 0;
        top.add(new JLabel("Target column:"), g);

        targetCombo = new JComboBox<>(editableCols.toArray(new ColRef[0]));
        // Runs before the action listener is added at the end of this block, so the initial
        // selection triggers no name-field update.
        preselectTarget();
        g.gridx = 1; top.add(targetCombo, g);

        // "New attribute"-name field: shown only when the
        // "➕ New attribute…" pseudo-entry is selected as target.
        g.gridx = 2; top.add(newAttributeLabel, g);
        g.gridx = 3; top.add(newAttributeField, g);
        // Both start hidden; updateNewAttributeField compares against the field's visibility to
        // decide whether to relayout, so the label and field are toggled together.
        newAttributeLabel.setVisible(false);
        newAttributeField.setVisible(false);
        targetCombo.addActionListener(e -> updateNewAttributeField());

        // The scope is fixed from the selection when the dialog opens. With 3 of 40 rows selected,
        // the labels read "3 selected row(s)" and "all 40 row(s)" and the first is preselected;
        // with no selection the first is disabled and "all" is preselected.
        int selCount = table.getSelectedRowCount();
        int totalCount = table.getRowCount();
        applySelected = new JRadioButton(selCount + " selected row(s)", selCount > 0);
        applyAll = new JRadioButton("all " + totalCount + " row(s)", selCount == 0);
        applySelected.setEnabled(selCount > 0);
        ButtonGroup scopeGroup = new ButtonGroup();
        scopeGroup.add(applySelected);
        scopeGroup.add(applyAll);
        JPanel scopePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        scopePanel.add(new JLabel("Apply to:"));
        scopePanel.add(applySelected);
        scopePanel.add(applyAll);
        // gridwidth 4 lets the scope row span the label, combo, name label and name field columns.
        g.gridx = 0; g.gridy = 1; g.gridwidth = 4; top.add(scopePanel, g);

        content.add(top, BorderLayout.NORTH);

        // --- center: mode + card ---
        JPanel center = new JPanel(new BorderLayout(6, 6));
        JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        modeSimple = new JRadioButton("Simple operation", true);
        modeConditional = new JRadioButton("Conditional (if / else)");
        ButtonGroup modeGroup = new ButtonGroup();
        modeGroup.add(modeSimple); modeGroup.add(modeConditional);
        modeRow.add(new JLabel("Mode:"));
        modeRow.add(modeSimple); modeRow.add(modeConditional);
        center.add(modeRow, BorderLayout.NORTH);

        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.add(buildSimplePanel(), "simple");
        cardPanel.add(buildConditionalPanel(), "conditional");
        center.add(cardPanel, BorderLayout.CENTER);

        // Switching mode changes which actions are active (activeActions), so the New attribute
        // option is re-evaluated after the card flips.
        modeSimple.addActionListener(e -> {
            cardLayout.show(cardPanel, "simple");
            refreshNewAttributeOption();
        });
        modeConditional.addActionListener(e -> {
            cardLayout.show(cardPanel, "conditional");
            refreshNewAttributeOption();
        });

        content.add(center, BorderLayout.CENTER);

        // --- south: buttons ---
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelBtn = new JButton("Cancel");
        JButton applyBtn = new JButton("Apply");
        // On validation failure apply leaves the dialog open; after a successful calculation the
        // worker's done() disposes it.
        cancelBtn.addActionListener(e -> dispose());
        applyBtn.addActionListener(e -> { if (apply()) { dispose(); } });
        buttons.add(cancelBtn);
        buttons.add(applyBtn);

        JPanel south = new JPanel(new BorderLayout(4, 4));
        
        JPanel previewPanel = new JPanel(new BorderLayout());
        previewPanel.setBorder(BorderFactory.createTitledBorder("Live preview"));
        livePreviewLabel = new JLabel(" ");
        livePreviewLabel.setVerticalAlignment(SwingConstants.TOP);
        JScrollPane previewScroll = new JScrollPane(livePreviewLabel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // The fixed preferred size keeps the dialog from resizing as the preview text changes.
        previewScroll.setPreferredSize(new Dimension(580, 110));
        previewScroll.setBorder(null);
        previewPanel.add(previewScroll, BorderLayout.CENTER);

        south.add(previewPanel, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        
        content.add(south, BorderLayout.SOUTH);

        setContentPane(content);
        // Pressing Enter in the dialog's fields triggers Apply.
        getRootPane().setDefaultButton(applyBtn);
    }

    /** True when the model can append columns (result written to a new attribute). */
    private boolean canCreateColumns() {
        // The check is by type only; creating the column later casts the model to this interface,
        // so the New attribute option is never offered for other models.
        return model instanceof MStudioTableUtils.NewAttributeColumnModel;
    }

    /**
     * These two ops take their values from other columns rather than from the target's old value
     * or a typed constant.
     */
    private static boolean readsColumns(ActionOp op) {
        return op == ActionOp.FORMULA || op == ActionOp.SET_COLUMN;
    }

    /** The action panels currently in effect (one for simple mode, all rules +
     *  else for conditional mode). */
    private List<ActionPanel> activeActions() {
        // The null checks let this run from listeners that fire while the controls are still being
        // built; it then falls back to simple mode or skips panels that do not exist yet.
        // Conditional mode yields the rules in order followed by ELSE, which is the order
        // newAttributeClass pairs ops with sources.
        List<ActionPanel> actions = new ArrayList<>();
        if (modeSimple == null || modeSimple.isSelected()) {
            if (simpleAction != null) {
                actions.add(simpleAction);
            }
        } else {
            for (RulePanel rp : rulePanels) {
                if (rp.action != null) {
                    actions.add(rp.action);
                }
            }
            if (elseAction != null) {
                actions.add(elseAction);
            }
        }
        return actions;
    }

    /** "New attribute" is offered only for column-reading ops (Formula /
     *  Set to column) and "Leave unchanged". */
    private boolean newAttributeAllowed() {
        return newAttributeAllowed(
                activeActions().stream().map(ActionPanel::getOp).toList());
    }

    /** True when the op mix makes a new attribute sensible: at least one
     *  column-reading op, every other action merely "Leave unchanged". */
    static boolean newAttributeAllowed(List<ActionOp> ops) {
        // Examples: [FORMULA, LEAVE] gives true; [LEAVE] alone or an empty list gives false
        // because nothing reads a column; [SET_COLUMN, ADD] returns false as soon as it reaches
        // ADD.
        boolean anyReading = false;
        for (ActionOp op : ops) {
            if (readsColumns(op)) {
                anyReading = true;
            } else if (op != ActionOp.LEAVE) {
                return false;
            }
        }
        return anyReading;
    }

    /**
     * Inferred storage class of a new attribute: Double for a formula, the
     * (attribute class of the) source class for a copy-from-column, widened
     * to Double if several classes disagree but are both numeric, String if
     * they disagree otherwise; Double when no column-reading op exists.
     */
    static Class<?> newAttributeClass(List<ActionOp> ops,
                                      List<Class<?>> sourceClasses) {
        // result is initialized on the first column-reading op; later ops only
        // widen it.
        Class<?> result = null;
        // ops and sourceClasses are paired by index. For [SET_COLUMN from an Integer column,
        // FORMULA]: result first becomes Integer, then Double differs and both are numbers, so
        // result widens to Double. For [SET_COLUMN from Integer, SET_COLUMN from a String column]
        // it ends as String, and once String it stays String, because String is not a Number.
        for (int i = 0; i < ops.size(); i++) {
            Class<?> c;
            if (ops.get(i) == ActionOp.FORMULA) {
                c = Double.class;
            } else if (ops.get(i) == ActionOp.SET_COLUMN) {
                c = attributeClassOf(sourceClasses.get(i));
            } else {
                continue; // LEAVE reads nothing
            }
            if (result == null || result.equals(c)) {
                result = c;
            } else if (Number.class.isAssignableFrom(result)
                    && Number.class.isAssignableFrom(c)) {
                result = Double.class;
            } else {
                result = String.class;
            }
        }
        // With no column-reading op (only LEAVE, or no ops at all) the class falls back to Double.
        return result == null ? Double.class : result;
    }

    /** Storage class for a copied value: Integer, Double and Boolean stay,
     *  other numbers map to Double, every other class to String. */
    private static Class<?> attributeClassOf(Class<?> c) {
        // For example, a Long or BigDecimal source maps to Double, a String or Date source to
        // String, and a null class to String.
        if (c == null) {
            return String.class;
        }
        if (Integer.class.equals(c) || Double.class.equals(c)
                || Boolean.class.equals(c)) {
            return c;
        }
        return Number.class.isAssignableFrom(c) ? Double.class : String.class;
    }

    /** Adds/removes the "➕ New attribute…" entry to match the current op
     *  mix — called whenever a behavior-relevant control changes. */
    private void refreshNewAttributeOption() {
        if (targetCombo == null) {
            return; // still constructing — refreshed once the combo exists
        }
        // The entry is offered only when the model can append columns and the op mix allows it. It
        // is appended at the end; if it is removed while selected, the selection moves to the
        // first remaining column, if any.
        boolean offer = canCreateColumns() && newAttributeAllowed();
        DefaultComboBoxModel<ColRef> m =
                (DefaultComboBoxModel<ColRef>) targetCombo.getModel();
        // getIndexOf matches by equals, which ColRef does not override, so only the NEW_ATTRIBUTE
        // instance itself is found.
        boolean present = m.getIndexOf(NEW_ATTRIBUTE) >= 0;
        if (offer && !present) {
            targetCombo.addItem(NEW_ATTRIBUTE);
        } else if (!offer && present) {
            boolean wasSelected = targetCombo.getSelectedItem() == NEW_ATTRIBUTE;
            targetCombo.removeItem(NEW_ATTRIBUTE);
            if (wasSelected && targetCombo.getItemCount() > 0) {
                targetCombo.setSelectedIndex(0);
            }
        }
        // Called on every refresh, so the tooltip's class name follows changes to ops and source
        // columns even when the entry was already present.
        updateNewAttributeField();
    }

    /** Shows/hides the name field and relayouts the dialog. */
    private void updateNewAttributeField() {
        // While the new attribute is selected, the tooltip is refreshed on each call because the
        // inferred class depends on the current ops and source columns; visibility and layout are
        // only touched when they actually flip.
        boolean show = targetCombo.getSelectedItem() == NEW_ATTRIBUTE;
        if (show) {
            newAttributeField.setToolTipText(
                    "Name of the new column; it is created as "
                            + newAttributeClass().getSimpleName());
        }
        if (show == newAttributeField.isVisible()) {
            return;
        }
        newAttributeLabel.setVisible(show);
        newAttributeField.setVisible(show);
        if (show) {
            newAttributeField.requestFocusInWindow();
        }
        revalidate();
        // pack only once the dialog is on screen; during construction, the constructor's own pack
        // sizes it.
        if (isShowing()) {
            pack();
        }
    }

    private static boolean isNew(ColRef target) {
        return target == NEW_ATTRIBUTE;
    }

    /** Storage class a new attribute would get from the active actions. */
    private Class<?> newAttributeClass() {
        // Builds the two parallel lists the static overload expects: one op per active action, in
        // activeActions order, and the source column's model class for Set-to-column actions or
        // null for every other op. The static method only reads the class at SET_COLUMN positions.
        List<ActionOp> ops = new ArrayList<>();
        List<Class<?>> sources = new ArrayList<>();
        for (ActionPanel ap : activeActions()) {
            ops.add(ap.getOp());
            ColRef src = ap.getSource();
            sources.add(src == null ? null : model.getColumnClass(src.modelCol));
        }
        return newAttributeClass(ops, sources);
    }

    /** Target storage class: the selected column's, or for the new attribute
     *  the class inferred from the op mix. */
    private Class<?> targetClassOf(ColRef target) {
        return isNew(target) ? newAttributeClass() : model.getColumnClass(target.modelCol);
    }

    /** The old cell value — null for not-yet-existing new attributes. */
    private Object oldValueAt(int modelRow, ColRef target) {
        // A null old value makes arithmetic start from 0 and shows as empty text in the preview.
        return isNew(target) ? null : model.getValueAt(modelRow, target.modelCol);
    }

    /** New attributes are always writable; existing columns per the model. */
    private boolean targetEditable(int modelRow, ColRef target) {
        return isNew(target) || model.isCellEditable(modelRow, target.modelCol);
    }

    /** Validates the new attribute's name: non-empty and not colliding with
     *  any existing column name (case-insensitive, covering non-editable
     *  columns too).
     *  @return an error message, or null when the name is acceptable */
    private String newAttributeNameError(String name) {
        // The name arrives already trimmed from apply, so whitespace-only input counts as empty.
        if (name.isEmpty()) {
            return "Enter a name for the new attribute.";
        }
        // The comparison ignores case, so "speed" is rejected when "Speed" exists. Only the
        // columns collected when the dialog opened are checked.
        for (ColRef c : allCols) { // allCols excludes "" headers
            if (c.name.equalsIgnoreCase(name)) {
                return "A column named '" + c.name + "' exists already; "
                        + "choose it as the target or pick another name.";
            }
        }
        return null;
    }

    /** Preselects the column that was clicked in the table header. */
    private void preselectTarget() {
        // A negative index, or one at or past the column count, leaves the combo on its first
        // entry.
        if (clickedViewColumn < 0 || clickedViewColumn >= table.getColumnCount()) {
            return;
        }
        int clickedModel = table.convertColumnIndexToModel(clickedViewColumn);
        // Matching by model index keeps the preselection right when view columns are reordered. A
        // non-editable clicked column is not in the combo, so the first entry stays selected.
        for (int i = 0; i < targetCombo.getItemCount(); i++) {
            if (targetCombo.getItemAt(i).modelCol == clickedModel) {
                targetCombo.setSelectedIndex(i);
                return;
            }
        }
    }

    // ---- simple panel ----

    private JPanel buildSimplePanel() {
        // Simple mode uses one ActionPanel without LEAVE, applied to every row in scope.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 8));
        p.setBorder(BorderFactory.createTitledBorder(
                "Apply one operation to every target cell"));
        simpleAction = new ActionPanel(false);
        p.add(new JLabel("Operation:"));
        p.add(simpleAction);
        return p;
    }

    // ---- conditional panel ----

    private JPanel buildConditionalPanel() {
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.setBorder(BorderFactory.createTitledBorder(
                "Rules are evaluated top-to-bottom; first match wins"));

        // Start with an empty container; addRule() populates it.
        // Using BoxLayout ensures rules are stacked vertically at the top.
        rulesContainer = new JPanel();
        rulesContainer.setLayout(new BoxLayout(rulesContainer, BoxLayout.Y_AXIS));
        addRule(); // start with one rule

        // The rules container is wrapped in a scroll pane for long rule lists.
        // A fixed preferred size keeps the dialog from growing with every rule.
        JScrollPane sp = new JScrollPane(rulesContainer);
        sp.setPreferredSize(new Dimension(580, 270));
        sp.getVerticalScrollBar().setUnitIncrement(16);
        p.add(sp, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JButton addRuleBtn = new JButton("+ Add rule (else if)");
        addRuleBtn.addActionListener(e -> addRule());
        bottom.add(addRuleBtn);
        bottom.add(new JLabel("      Else:"));
        // The ELSE panel is the only one that offers LEAVE, and it starts on it, so by default
        // rows matching no rule keep their value.
        elseAction = new ActionPanel(true);
        elseAction.opCombo.setSelectedItem(ActionOp.LEAVE);
        elseAction.valueField.setEnabled(false);
        bottom.add(elseAction);
        p.add(bottom, BorderLayout.SOUTH);
        return p;
    }

    /**
     * New rules go to the end. The container is rebuilt from the list so its visual order equals
     * evaluation order, and titles are reassigned. The op mix is re-checked because the new rule's
     * default SET action makes newAttributeAllowed false in conditional mode.
     */
    private void addRule() {
        RulePanel r = new RulePanel();
        rulePanels.add(r);
        rebuildRulesContainer();
        renumberRules();
        refreshNewAttributeOption();
    }

    /**
     * The last remaining rule cannot be removed; its button then does nothing.
     */
    private void removeRule(RulePanel r) {
        if (rulePanels.size() <= 1) {
            return;
        }
        rulePanels.remove(r);
        rebuildRulesContainer();
        renumberRules();
        refreshNewAttributeOption();
    }

    /**
     * Each rule is followed by a 6-pixel strut; revalidate and repaint are needed because children
     * were removed and added on a container that may already be displayed.
     */
    private void rebuildRulesContainer() {
        rulesContainer.removeAll();
        for (RulePanel rp : rulePanels) {
            rulesContainer.add(rp);
            rulesContainer.add(Box.createVerticalStrut(6));
        }
        rulesContainer.revalidate();
        rulesContainer.repaint();
    }

    /**
     * Renumbering after every add or removal keeps the rule that moves into first place from
     * keeping an ELSE IF title.
     */
    private void renumberRules() {
        for (int i = 0; i < rulePanels.size(); i++) {
            rulePanels.get(i).setTitle(i == 0 ? "IF" : "ELSE IF");
        }
    }

    // ---- inner panels ----

    /** An operation selector: operator combo + constant value + a
     *  source-column combo (for "Set to column") + a formula editor (for
     *  "Formula…"). */
    private class ActionPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * All four editors always exist. Which ones are visible depends on the selected op
         * (updateEditorVisibility), and the getters decide which editor is read.
         */
        final JComboBox<ActionOp> opCombo;
        final JTextField valueField;
        final JComboBox<ColRef> sourceCombo;
        final FormulaPanel formulaPanel;

        /**
         * allowLeave appends LEAVE as the last option. The op combo starts on SET, its first item,
         * so only the value field is active at first. Source changes re-run
         * refreshNewAttributeOption because the source column's class decides the inferred class
         * of a new attribute.
         */
        ActionPanel(boolean allowLeave) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 0));
            setOpaque(false);
            List<ActionOp> ops = new ArrayList<>();
            ops.add(ActionOp.SET);
            ops.add(ActionOp.SET_COLUMN);
            ops.add(ActionOp.ADD);
            ops.add(ActionOp.SUB);
            ops.add(ActionOp.MUL);
            ops.add(ActionOp.DIV);
            ops.add(ActionOp.FORMULA);
            if (allowLeave) ops.add(ActionOp.LEAVE);
            opCombo = new JComboBox<>(ops.toArray(new ActionOp[0]));
            valueField = new JTextField(10);
            sourceCombo = new JComboBox<>(allCols.toArray(new ColRef[0]));
            sourceCombo.setToolTipText(
                    "Each row gets this column's value of the same row, text or number");
            sourceCombo.setVisible(false);
            sourceCombo.addActionListener(e -> refreshNewAttributeOption());
            formulaPanel = new FormulaPanel();
            formulaPanel.setVisible(false);

            // An op change both re-lays out the editors and can add or drop the New attribute
            // entry.
            opCombo.addActionListener(e -> {
                updateEditorVisibility();
                refreshNewAttributeOption();
            });

            add(opCombo);
            add(valueField);
            add(sourceCombo);
            add(formulaPanel);
        }

        private void updateEditorVisibility() {
            ActionOp op = getOp();
            // Value field: shown for constant-value ops (hidden for Set to
            // column and Formula; disabled when "Leave unchanged" is chosen).
            valueField.setVisible(op != ActionOp.FORMULA && op != ActionOp.SET_COLUMN);
            // LEAVE keeps the value field visible but disabled; for FORMULA the field is both
            // hidden and disabled.
            valueField.setEnabled(op != ActionOp.LEAVE && op != ActionOp.FORMULA);
            sourceCombo.setVisible(op == ActionOp.SET_COLUMN);
            formulaPanel.setVisible(op == ActionOp.FORMULA);
            revalidate();
            repaint();
            // The whole dialog is revalidated and repacked because the editor that is shown
            // changes this panel's preferred size.
            FieldCalculatorDialog.this.revalidate();
            FieldCalculatorDialog.this.repaint();
            if (FieldCalculatorDialog.this.isShowing()) {
                FieldCalculatorDialog.this.pack();
            }
        }

        ActionOp getOp() { return (ActionOp) opCombo.getSelectedItem(); }
        String getValue() { return valueField.getText(); }
        /**
         * Returns null unless the op is SET_COLUMN; actionError reports a SET_COLUMN action with a
         * null source.
         */
        ColRef getSource() {
            return getOp() == ActionOp.SET_COLUMN
                    ? (ColRef) sourceCombo.getSelectedItem() : null;
        }
    }

    /**
     * Formula editor without free-text syntax: a token line (column /
     * operator / number / parenthesis widgets) plus buttons to append the
     * next token or remove the last one, with the assembled formula and any
     * syntax error shown underneath.
     */
    private class FormulaPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Paren tokens are JLabels padded with spaces around these texts; kindOf trims them back
         * before comparing.
         */
        private static final String LP = "(";
        private static final String RP = ")";
        /**
         * Each token is a live widget, read afresh on every validation and evaluation: a JComboBox
         * of ColRef for a column, a JComboBox of FormOp for an operator, a JTextField for a number
         * and a JLabel for a parenthesis.
         */
        private final List<JComponent> tokens = new ArrayList<>();
        private final JPanel tokenLine =
                new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        private final JLabel formulaLabel = new JLabel();

        /**
         * The editor starts with one column token, so a new formula simply yields the selected
         * column's numeric value.
         */
        FormulaPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(false);

            tokenLine.setOpaque(false);
            tokenLine.setAlignmentX(LEFT_ALIGNMENT);
            add(tokenLine);

            JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
            btns.setOpaque(false);
            btns.setAlignmentX(LEFT_ALIGNMENT);
            JButton addCol = new JButton("+ Column");
            JButton addOp = new JButton("+ Operator");
            JButton addNum = new JButton("+ Number");
            JButton addLp = new JButton("+ (");
            JButton addRp = new JButton("+ )");
            JButton undo = new JButton("⌫");
            undo.setToolTipText("Remove last element");
            for (JButton b : new JButton[]{addCol, addOp, addNum, addLp,
                    addRp, undo}) {
                b.setMargin(new Insets(0, 5, 0, 5));
            }
            addCol.addActionListener(e -> {
                tokens.add(newColCombo());
                rebuild();
            });
            addOp.addActionListener(e -> {
                tokens.add(newOpCombo());
                rebuild();
            });
            addNum.addActionListener(e -> {
                tokens.add(newNumberField());
                rebuild();
            });
            addLp.addActionListener(e -> {
                tokens.add(newParen(LP));
                rebuild();
            });
            addRp.addActionListener(e -> {
                tokens.add(newParen(RP));
                rebuild();
            });
            // Tokens are only appended and removed at the end, so the line always reads left to
            // right in evaluation order; the values of existing widgets can still be changed in
            // place.
            undo.addActionListener(e -> {
                if (!tokens.isEmpty()) {
                    tokens.remove(tokens.size() - 1);
                    rebuild();
                }
            });
            btns.add(addCol);
            btns.add(addOp);
            btns.add(addNum);
            btns.add(addLp);
            btns.add(addRp);
            btns.add(undo);
            add(btns);

            formulaLabel.setFont(formulaLabel.getFont().deriveFont(Font.ITALIC));
            formulaLabel.setAlignmentX(LEFT_ALIGNMENT);
            add(formulaLabel);

            tokens.add(newColCombo());
            rebuild();
        }

        /**
         * Every token widget refreshes the formula label on change, so the syntax warning follows
         * edits immediately.
         */
        private JComboBox<ColRef> newColCombo() {
            JComboBox<ColRef> cb = new JComboBox<>(allCols.toArray(new ColRef[0]));
            cb.addActionListener(e -> refreshFormulaText());
            return cb;
        }

        private JComboBox<FormOp> newOpCombo() {
            JComboBox<FormOp> cb = new JComboBox<>(FormOp.values());
            cb.addActionListener(e -> refreshFormulaText());
            return cb;
        }

        /**
         * A DocumentListener reacts to every keystroke, whereas a text field's action listener
         * fires only on Enter.
         */
        private JTextField newNumberField() {
            JTextField f = new JTextField(4);
            f.setToolTipText("Constant number (e.g. 3.6)");
            f.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { refreshFormulaText(); }
                @Override public void removeUpdate(DocumentEvent e) { refreshFormulaText(); }
                @Override public void changedUpdate(DocumentEvent e) { refreshFormulaText(); }
            });
            return f;
        }

        private JLabel newParen(String p) {
            JLabel l = new JLabel(" " + p + " ");
            l.setFont(l.getFont().deriveFont(Font.BOLD));
            return l;
        }

        /** Re-lays the token widgets in the current order. */
        private void rebuild() {
            // The line is cleared and refilled from the list so its children match tokens; the
            // label is refreshed before the relayout, so its new width counts when the dialog
            // repacks.
            tokenLine.removeAll();
            for (JComponent c : tokens) tokenLine.add(c);
            refreshFormulaText();
            tokenLine.revalidate();
            tokenLine.repaint();
            FieldCalculatorDialog.this.revalidate();
            FieldCalculatorDialog.this.repaint();
            if (FieldCalculatorDialog.this.isShowing()) {
                FieldCalculatorDialog.this.pack();
            }
        }

        /**
         * Returns 'n' for a number, '(' or ')' for a paren, 'c' for a column and 'o' for an
         * operator; the two combo kinds are told apart by the type of their selected item.
         */
        private char kindOf(JComponent c) {
            if (c instanceof JTextField) return 'n';
            if (c instanceof JLabel) {
                return ((JLabel) c).getText().trim().equals("(") ? '(' : ')';
            }
            return ((JComboBox<?>) c).getSelectedItem() instanceof ColRef ? 'c' : 'o';
        }

        /** Grammar validation (the formula itself allows any syntactically
         *  valid structure — linear or bracketed).
         *  @return an error message, or null when the formula is valid */
        String validateExpr() {
            if (tokens.isEmpty()) return "the formula is empty";
            // One left-to-right pass tracks the open-paren depth and expectOperand, which is true
            // at the start and after an operator or '('. Trace for A + ( 2 × B ): A is fine, +
            // expects an operand, ( gives depth 1, 2 is fine, × expects an operand, B is fine, )
            // gives depth 0. The pass ends with expectOperand false and depth 0, so the formula is
            // valid.
            int depth = 0;
            boolean expectOperand = true;
            for (JComponent c : tokens) {
                switch (kindOf(c)) {
                case '(':
                    if (!expectOperand) {
                        return "'(' directly follows a value or ')' — insert an operator";
                    }
                    depth++;
                    break;
                case 'c':
                    if (!expectOperand) {
                        return "a column directly follows a value or ')' — insert an operator";
                    }
                    expectOperand = false;
                    break;
                case 'n': {
                    if (!expectOperand) {
                        return "a number directly follows a value or ')' — insert an operator";
                    }
                    // Commas are accepted as decimal separators, so "3,6" validates like "3.6";
                    // evaluate applies the same replacement, while formulaText shows the raw text.
                    String t = ((JTextField) c).getText().trim()
                            .replace(",", ".");
                    if (parseOperand(t) == null) {
                        return "'" + ((JTextField) c).getText() + "' is not a valid number";
                    }
                    expectOperand = false;
                    break;
                }
                case 'o':
                    if (expectOperand) {
                        return "an operator is missing its left operand";
                    }
                    expectOperand = true;
                    break;
                default: // ')'
                    if (expectOperand) {
                        return "')' directly follows an operator or '('";
                    }
                    // Checking depth here catches a ')' that closes nothing even when the totals
                    // would balance at the end; for example, A ) ( B fails at the ')'.
                    depth--;
                    if (depth < 0) {
                        return "unbalanced parentheses";
                    }
                    break;
                }
            }
            if (expectOperand) {
                return "the formula ends with an operator or '('";
            }
            if (depth != 0) {
                return "unbalanced parentheses";
            }
            return null;
        }

        /** Evaluates the formula for one row.
         *  @return the numeric result, or null when an operand is
         *  non-numeric or a division by zero occurs */
        Double evaluate(int modelRow) {
            try {
                // Two-stack operator-precedence evaluation: operands are pushed as they are read,
                // and an operator first applies every stacked operator of equal or higher
                // precedence down to the nearest '(', which makes same-level operators
                // left-associative. Trace for 2 + 3 × 4 − 1: × waits above +; − forces × (giving
                // 12), then + (giving 14); the final unwinding computes 14 − 1 = 13.
                Deque<Double> vals = new ArrayDeque<>();
                Deque<Character> ops = new ArrayDeque<>();
                for (JComponent c : tokens) {
                    char k = kindOf(c);
                    if (k == 'n') {
                        Double v = parseOperand(((JTextField) c).getText()
                                .trim().replace(",", "."));
                        if (v == null) return null;
                        vals.push(v);
                    } else if (k == 'c') {
                        ColRef col = (ColRef) ((JComboBox<?>) c).getSelectedItem();
                        // One empty or non-numeric cell makes the whole row's result null, which
                        // computeAction passes on as no value for that row.
                        if (col == null) return null;
                        Double v = toDouble(model.getValueAt(
                                modelRow, col.modelCol));
                        if (v == null) return null;
                        vals.push(v);
                    } else if (k == 'o') {
                        char op = ((FormOp) ((JComboBox<?>) c).getSelectedItem()).sym;
                        while (!ops.isEmpty() && ops.peek() != '('
                                && prec(ops.peek()) >= prec(op)) {
                            if (!applyTop(vals, ops)) return null;
                        }
                        ops.push(op);
                    } else if (k == '(') {
                        ops.push('(');
                    } else {
                        // ')' applies operators back to its matching '(' and then discards that
                        // '('.
                        while (!ops.isEmpty() && ops.peek() != '(') {
                            if (!applyTop(vals, ops)) return null;
                        }
                        if (ops.isEmpty()) return null; // unbalanced — cannot occur past validateExpr
                        ops.pop();
                    }
                }
                while (!ops.isEmpty()) {
                    if (ops.peek() == '(') return null; // unbalanced — cannot occur past validateExpr
                    if (!applyTop(vals, ops)) return null;
                }
                // Any number of remaining operands other than one means a malformed token
                // sequence, which is reported as null like any other failure.
                return vals.size() == 1 ? vals.pop() : null;
            } catch (Exception ex) {
                // Any runtime failure while reading widgets or computing ends as null, the same
                // outcome as a non-numeric operand.
                return null;
            }
        }

        /** Applies the top operator to the two top operands.
         *  @return false on division by zero or a missing operand/operator */
        private boolean applyTop(Deque<Double> vals, Deque<Character> ops) {
            // Operands come off in reverse order, so b is the right-hand side: for 10 − 4, b = 4
            // and a = 10 are popped and 6 is pushed. Division by exactly 0.0 aborts the whole
            // evaluation instead of producing Infinity.
            if (vals.size() < 2 || ops.isEmpty()) return false;
            char op = ops.pop();
            double b = vals.pop(), a = vals.pop();
            switch (op) {
            case '+': vals.push(a + b); return true;
            case '-': vals.push(a - b); return true;
            case '*': vals.push(a * b); return true;
            case '/':
                if (b == 0.0) return false;
                vals.push(a / b);
                return true;
            }
            return false;
        }

        /**
         * Only two levels: × and ÷ bind tighter than + and −.
         */
        private int prec(char op) {
            return (op == '*' || op == '/') ? 2 : 1;
        }

        /** Human-readable formula text. */
        String formulaText() {
            // Empty number fields render as '?', and operators get their typographic label with
            // spaces around it; for example, the tokens A, ×, (, B, +, 2, ) read "A × (B + 2)".
            StringBuilder sb = new StringBuilder();
            for (JComponent c : tokens) {
                switch (kindOf(c)) {
                case '(':
                    sb.append('(');
                    break;
                case 'n': {
                    String t = ((JTextField) c).getText().trim();
                    sb.append(t.isEmpty() ? "?" : t);
                    break;
                }
                case 'c': {
                    ColRef r = (ColRef) ((JComboBox<?>) c).getSelectedItem();
                    sb.append(r == null ? "?" : r.name);
                    break;
                }
                case 'o':
                    sb.append(' ')
                            .append(((FormOp) ((JComboBox<?>) c).getSelectedItem()).label)
                            .append(' ');
                    break;
                default:
                    sb.append(')');
                    break;
                }
            }
            return sb.toString();
        }

        /**
         * The assembled text is shown even when invalid, with the first validation error appended
         * after a warning sign.
         */
        private void refreshFormulaText() {
            String err = validateExpr();
            formulaLabel.setText(err == null
                    ? "= " + formulaText()
                    : "= " + formulaText() + "   ⚠ " + err);
        }
    }



    /**
     * One condition line of a rule: column, comparator, typed value, and buttons that insert a new
     * condition below this one or remove this one through the owning RulePanel. The column list
     * includes non-editable columns.
     */
    private class ConditionRow extends JPanel {
        private static final long serialVersionUID = 1L;
        final JComboBox<ColRef> colCombo;
        final JComboBox<Cmp> cmpCombo;
        final JTextField valueField;
        final RulePanel parentRule;

        ConditionRow(RulePanel parent) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 2));
            setOpaque(false);
            this.parentRule = parent;
            colCombo = new JComboBox<>(allCols.toArray(new ColRef[0]));
            cmpCombo = new JComboBox<>(Cmp.values());
            valueField = new JTextField(8);

            // The value field is disabled for the two emptiness tests, which ignore it in
            // evalCondition; it starts enabled because the comparator combo starts on EQ.
            cmpCombo.addActionListener(e -> {
                Cmp c = (Cmp) cmpCombo.getSelectedItem();
                valueField.setEnabled(c != Cmp.EMPTY && c != Cmp.NOT_EMPTY);
            });

            JButton addBtn = new JButton("+");
            JButton remBtn = new JButton("−");
            addBtn.setMargin(new Insets(0, 5, 0, 5));
            remBtn.setMargin(new Insets(0, 5, 0, 5));
            addBtn.addActionListener(e -> parentRule.addConditionAfter(this));
            remBtn.addActionListener(e -> parentRule.removeCondition(this));

            add(colCombo);
            add(cmpCombo);
            add(valueField);
            add(addBtn);
            add(remBtn);
        }
    }

    /**
     * One IF / ELSE-IF rule: a match-mode combo, an ordered list of conditions, and the action
     * that runs when the rule matches. conditions and conditionsPanel's children are kept in the
     * same order, because addConditionAfter inserts into both at the same index.
     */
    private class RulePanel extends JPanel {
        private static final long serialVersionUID = 1L;
        final JComboBox<MatchMode> matchCombo;
        final JPanel conditionsPanel;
        final List<ConditionRow> conditions = new ArrayList<>();
        final ActionPanel action;
        final JLabel titleLabel;

        RulePanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.GRAY),
                    BorderFactory.createEmptyBorder(4, 6, 4, 6)));
            setAlignmentX(LEFT_ALIGNMENT);

            JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            header.setOpaque(false);
            header.setAlignmentX(LEFT_ALIGNMENT);
            titleLabel = new JLabel("IF");
            matchCombo = new JComboBox<>(MatchMode.values());
            header.add(titleLabel);
            header.add(new JLabel("— match"));
            header.add(matchCombo);
            header.add(new JLabel("of these conditions:"));
            JButton removeRuleBtn = new JButton("Remove rule");
            removeRuleBtn.addActionListener(e -> removeRule(this));
            header.add(removeRuleBtn);
            add(header);

            conditionsPanel = new JPanel();
            conditionsPanel.setLayout(new BoxLayout(conditionsPanel, BoxLayout.Y_AXIS));
            conditionsPanel.setOpaque(false);
            conditionsPanel.setAlignmentX(LEFT_ALIGNMENT);
            add(conditionsPanel);

            JPanel actionLine = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            actionLine.setOpaque(false);
            actionLine.setAlignmentX(LEFT_ALIGNMENT);
            actionLine.add(new JLabel("→ then:"));
            action = new ActionPanel(false);
            actionLine.add(action);
            add(actionLine);

            // Each rule starts with one condition, and removeCondition never goes below one, so a
            // rule's condition list is never empty.
            addCondition();
        }

        void addCondition() {
            ConditionRow r = new ConditionRow(this);
            conditions.add(r);
            conditionsPanel.add(r);
            refreshLayout();
        }

        void addConditionAfter(ConditionRow after) {
            // Inserting at idx + 1 in both the list and the panel places the new row directly
            // under the clicked one; clicking + on the first of three rows makes the new row
            // second.
            int idx = conditions.indexOf(after);
            ConditionRow r = new ConditionRow(this);
            conditions.add(idx + 1, r);
            conditionsPanel.add(r, idx + 1);
            refreshLayout();
        }

        void removeCondition(ConditionRow row) {
            if (conditions.size() <= 1) return;
            conditions.remove(row);
            conditionsPanel.remove(row);
            refreshLayout();
        }

        /**
         * Revalidating both the conditions panel and the rule lets the rule's height change inside
         * the scrolling rules container; the dialog is not repacked here.
         */
        void refreshLayout() {
            conditionsPanel.revalidate();
            conditionsPanel.repaint();
            revalidate();
            repaint();
        }

        void setTitle(String t) { titleLabel.setText(t); }
    }

    // ---- apply ----

    private int[] getAffectedModelRows() {
        // If the user chose the selected rows, apply only to those. Otherwise
        // (no selection or toggled to "all") apply to every row.
        if (applySelected.isSelected() && applySelected.isEnabled()) {
            // The selection is read at apply or preview time and converted from view to model
            // indices, so sorting does not change which rows are touched.
            int[] viewRows = table.getSelectedRows();
            int[] out = new int[viewRows.length];
            for (int i = 0; i < viewRows.length; i++) {
                out[i] = table.convertRowIndexToModel(viewRows[i]);
            }
            return out;
        }
        // fallback: all rows
        int n = model.getRowCount();
        // This branch uses the model's row count, so rows that a table filter hides are included
        // as well.
        int[] out = new int[n];
        for (int i = 0; i < n; i++) out[i] = i;
        return out;
    }

    /**
     * Validates on the event thread, runs the per-row evaluation on a SwingWorker and writes the
     * results in done(). Every path returns false: after a validation failure the dialog stays
     * open, and otherwise the worker disposes it.
     */
    private boolean apply() {
        ColRef target = (ColRef) targetCombo.getSelectedItem();
        if (target == null) {
            warn("Please choose a target column.");
            return false;
        }
        
        // Read and trimmed once, so the same name is validated, used in the undo label and passed
        // to createAttributeColumn.
        String newName = newAttributeField.getText().trim();
        if (isNew(target)) {
            // "New attribute" — reject names that duplicate an existing
            // column; the column itself is created once values are computed.
            String nameErr = newAttributeNameError(newName);
            if (nameErr != null) {
                warn(nameErr);
                return false;
            }
        } else if (needsNumericTarget()
                && !Number.class.isAssignableFrom(
                        model.getColumnClass(target.modelCol))) {
            // The op mix computes numbers — offer to convert the column to a
            // numeric format first.
            MStudioTableUtils.offerColumnFormatChange(this, table,
                    target.modelCol, Double.class);
        }
        // The target class is read after the possible format change above, so a column that has
        // been converted to a number class passes the numeric check below; for a new attribute the
        // class is inferred from the op mix.
        Class<?> targetClass = targetClassOf(target);
        boolean numeric = Number.class.isAssignableFrom(targetClass);
        // Rejects, with a message naming the column, ops that don't fit the target, e.g. ADD on a
        // String column or a formula into a text column.
        String err = anyActionError(numeric, target.name);
        if (err != null) {
            warn(err);
            return false;
        }

        // An empty scope stops here, before any progress dialog appears.
        int[] rows = getAffectedModelRows();
        if (rows.length == 0) {
            warn("No rows to modify.");
            return false;
        }

        // Commits an open cell editor first, so the evaluation reads its pending value as the old
        // value.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }

        // Create a modal progress dialog
        JDialog progressDialog = new JDialog(this, "Calculating...", ModalityType.APPLICATION_MODAL);
        // The bar runs from 0 to rows.length, matching the indices the worker publishes. The
        // surrounding dialog is modal, cannot be closed by the user, and its setVisible call below
        // blocks until done() disposes it.
        JProgressBar progressBar = new JProgressBar(0, rows.length);
        progressBar.setStringPainted(true);
        JPanel pPanel = new JPanel(new BorderLayout(10, 10));
        pPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        pPanel.add(new JLabel("Evaluating formulas and rules..."), BorderLayout.NORTH);
        pPanel.add(progressBar, BorderLayout.CENTER);
        progressDialog.setContentPane(pPanel);
        progressDialog.pack();
        progressDialog.setSize(400, progressDialog.getHeight());
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // The mode is captured on the event thread before the worker starts, so the background
        // loop uses a fixed value instead of reading the radio button.
        boolean isSimpleMode = modeSimple.isSelected();

        // Run the evaluation in a background thread to keep the UI responsive
        SwingWorker<Void, Integer> worker = new SwingWorker<>() {
            // Rows and their new values are collected in parallel lists; done() reads them only
            // after doInBackground has finished.
            List<Integer> tRows = new ArrayList<>();
            List<String> tVals = new ArrayList<>();

            @Override
            protected Void doInBackground() throws Exception {
                // Progress is published at every 100th index and once at the end; skipped
                // non-editable rows still advance the count.
                for (int i = 0; i < rows.length; i++) {
                    int mr = rows[i];
                    if (!targetEditable(mr, target)) {
                        if (i % 100 == 0) publish(i); // update progress bar
                        continue;
                    }
                    Object oldVal = oldValueAt(mr, target);
                    String newVal = isSimpleMode
                            ? computeAction(mr, oldVal, simpleAction, targetClass)
                            : evaluateConditional(mr, oldVal, targetClass);
                    // A null value means leave unchanged (LEAVE, a failed formula, division by
                    // zero or a non-numeric operand). Values equal to the old ones are not
                    // collected either, so the final count includes only real changes.
                    if (newVal != null && wouldChange(oldVal, newVal, targetClass)) {
                        tRows.add(mr);
                        tVals.add(newVal);
                    }
                    if (i % 100 == 0) {
                        publish(i); // send progress to process
                    }
                }
                publish(rows.length); // final update
                return null;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Only the latest published index matters, since several publish calls can arrive
                // together in one chunk list.
                progressBar.setValue(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                // Closing the progress dialog first releases the blocked setVisible call in apply.
                progressDialog.dispose();
                try {
                    get(); // check for any errors thrown in doInBackground
                } catch (ExecutionException e) {
                    // A NotANumberException from copyValue arrives wrapped in the
                    // ExecutionException, and its message is shown as is; any other failure is
                    // printed and reported generically. No cell has been written at this point.
                    Throwable cause = e.getCause();
                    if (cause instanceof NotANumberException) {
                        warn(cause.getMessage());
                    } else {
                        e.printStackTrace();
                        warn("An error occurred during calculation: " + e.getMessage());
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    warn("An error occurred during calculation: " + e.getMessage());
                    return;
                }

                // With nothing collected, nothing is written, no new column is created and the
                // dialog stays open.
                if (tRows.isEmpty()) {
                    warn("No cells would change.");
                    return;
                }

                // Take one undo step for the whole calculation.
                UndoRedoManager urm = findUndoRedoManager();
                // Opens one compound edit, labelled with the target or new column name and the row
                // count, around the column creation and every write below.
                if (urm != null) {
                    urm.beginCompoundEdit("Field calculator: "
                            + (isNew(target) ? newName : target.name)
                            + " (" + UndoRedoManager.count(tRows.size(), "row", "rows") + ")");
                }
                int changed = 0;
                // Models implementing this interface are told the affected model rows before
                // writing, and the finally block notifies them of the end even if a write throws.
                boolean useFieldCalcModel = model instanceof MStudioTableUtils.FieldCalculatorModel;
                if (useFieldCalcModel) {
                    int[] affectedModelRows = tRows.stream().mapToInt(Integer::intValue).toArray();
                    ((MStudioTableUtils.FieldCalculatorModel) model).beginFieldCalculatorEdit(affectedModelRows);
                }
                try {
                    // Create the column only now, when the evaluation proved
                    // that something will be written — early-returning above
                    // must not leave a half-empty column behind.
                    int targetCol = isNew(target)
                            ? ((MStudioTableUtils.NewAttributeColumnModel) model)
                                    .createAttributeColumn(newName, targetClass)
                            : target.modelCol;
                    // Values are written in the order the rows were scanned, and they are passed
                    // as strings whatever the column class is.
                    MStudioTableUtils.executeBulkEdit(table, () -> {
                        for (int i = 0; i < tRows.size(); i++) {
                            model.setValueAt(tVals.get(i), tRows.get(i), targetCol);
                        }
                    });
                    changed = tRows.size();
                } finally {
                    // Closes the two brackets in the reverse order of opening: the field
                    // calculator edit first, then the compound undo edit.
                    if (useFieldCalcModel) ((MStudioTableUtils.FieldCalculatorModel) model).endFieldCalculatorEdit();
                    if (urm != null) urm.endCompoundEdit();
                }
                // On success this dialog closes before the summary message, which is parented to
                // the owner window.
                dispose();
                JOptionPane.showMessageDialog(getParent(),
                        changed + " cell(s) updated.", "Field Calculator",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        };

        worker.execute();
        progressDialog.setVisible(true); // Blocks until worker.done() calls dispose()
        return false; // the worker disposes this dialog itself on success
    }

    /**
     * Evaluate the conditional rules for a single row (IF / ELSE-IF).
     * The first rule whose condition combination matches determines the
     * action; if none matches, the ELSE action applies. Returns the new
     * cell value, or null for "leave unchanged".
     */
    private String evaluateConditional(int modelRow, Object oldValue, Class<?> targetClass) {
        // Rules are checked in list order and the first match returns immediately; with rule 1 "x
        // > 10" and rule 2 "x > 5", a row with x = 12 gets only rule 1's action.
        for (RulePanel rp : rulePanels) {
            if (ruleMatches(rp, modelRow)) {
                return computeAction(modelRow, oldValue, rp.action, targetClass);
            }
        }
        return computeAction(modelRow, oldValue, elseAction, targetClass);
    }

    /** Computes one action for one row (formula, column copy or constant operation). */
    private String computeAction(int modelRow, Object oldValue, ActionPanel ap,
                                 Class<?> targetClass) {
        // Dispatches on the op: formula results are formatted for the target class, copies go
        // through copyValue (which can throw NotANumberException for numeric targets), and every
        // other op, including SET and LEAVE, goes to computeNewValue with the old value.
        if (ap.getOp() == ActionOp.FORMULA) {
            Double result = ap.formulaPanel.evaluate(modelRow);
            return result == null ? null
                    : formatForClass(result, targetClass);
        }
        if (ap.getOp() == ActionOp.SET_COLUMN) {
            ColRef src = ap.getSource();
            return src == null ? null
                    : copyValue(model.getValueAt(modelRow, src.modelCol),
                                src.name, targetClass);
        }
        return computeNewValue(oldValue, ap.getOp(), ap.getValue(),
                targetClass);
    }

    /** A non-numeric source value meeting a numeric target; the message
     *  tells the user how to resolve it. */
    static class NotANumberException extends RuntimeException {
        /**
         * Unchecked, so it can pass out of computeAction and the SwingWorker; done() finds it as
         * the ExecutionException's cause, and the live preview catches it directly.
         */
        private static final long serialVersionUID = 1L;
        NotANumberException(String msg) {
            super(msg);
        }
    }
    /**
     * Value copied by "Set to column": null for empty sources, a formatted
     * number for numeric targets, otherwise the source as text (Double
     * values formatted).
     * @throws NotANumberException when a numeric target cannot receive the
     *         source value */
    static String copyValue(Object source, String sourceName,
                            Class<?> targetClass) {
        // Null or whitespace-only sources yield null, so empty source cells leave the target
        // unchanged.
        if (source == null || source.toString().trim().isEmpty()) {
            return null;
        }
        if (Number.class.isAssignableFrom(targetClass)) {
            Double d = toDouble(source);
            if (d == null) {
                throw new NotANumberException("'" + source + "' in column '"
                        + sourceName + "' is not a number, so it cannot go into "
                        + "a numeric column. Choose a text column as the target, "
                        + "or a new attribute.");
            }
            return formatForClass(d, targetClass);
        }
        // text target: Double values are formatted so raw float artifacts
        // never reach a text column
        if (source instanceof Double d) {
            return formatForClass(d, targetClass);
        }
        // Any other source, Integer and Boolean included, keeps its toString form.
        return source.toString();
    }

    /** Checks an action against the chosen target.
     *  @return an error message, or null when the action is applicable */
    private String actionError(ActionPanel ap, boolean numericTarget,
                               String targetName) {
        // Checks run in a fixed order and the first failure wins: arithmetic on a non-numeric
        // target, a formula on a non-numeric target, formula syntax, then a missing copy source.
        // SET and LEAVE always pass.
        if (isArithmetic(ap.getOp()) && !numericTarget) {
            return "Arithmetic operations require a numeric target column ('"
                    + targetName + "' is not numeric).";
        }
        if (ap.getOp() == ActionOp.FORMULA) {
            if (!numericTarget) {
                return "Formula results require a numeric target column ('"
                        + targetName + "' is not numeric).";
            }
            String err = ap.formulaPanel.validateExpr();
            if (err != null) {
                return "Invalid formula: " + err;
            }
        }
        if (ap.getOp() == ActionOp.SET_COLUMN && ap.getSource() == null) {
            return "Choose the column to copy from.";
        }
        return null;
    }

    private boolean ruleMatches(RulePanel rp, int modelRow) {
        // ALL returns false at the first failing condition; ANY scans every condition. A condition
        // whose column combo has no selection is skipped, so in ALL mode it does not block a
        // match, and in ANY mode it cannot produce one.
        boolean all = rp.matchCombo.getSelectedItem() == MatchMode.ALL;
        boolean any = false;
        for (ConditionRow cr : rp.conditions) {
            ColRef col = (ColRef) cr.colCombo.getSelectedItem();
            if (col == null) continue;
            Object cell = model.getValueAt(modelRow, col.modelCol);
            boolean r = evalCondition(cell, (Cmp) cr.cmpCombo.getSelectedItem(),
                    cr.valueField.getText());
            if (all) { if (!r) return false; }
            else { if (r) any = true; }
        }
        return all || any;
    }

    /** Whether applying newVal would actually change the cell. */
    private boolean wouldChange(Object oldVal, String newVal, Class<?> targetClass) {
        // Text equality is checked first. For numeric targets a textual difference is re-checked
        // as numbers, so an old Integer 5 and a new "5.0" count as unchanged; for text targets "5"
        // and "5.0" differ. A null old value equals an empty new value.
        if (newVal == null) return false;
        String oldStr = oldVal == null ? "" : oldVal.toString();
        if (newVal.equals(oldStr)) return false;
        if (Number.class.isAssignableFrom(targetClass)) {
            Double a = toDouble(oldVal);
            Double b = parseOperand(newVal);
            if (a != null && b != null) {
                return Double.compare(a.doubleValue(), b.doubleValue()) != 0;
            }
        }
        return true;
    }

    /** Returns the first error of the active actions, or null when all are applicable. */
    private String anyActionError(boolean numeric, String targetName) {
        // Mirrors activeActions' choice of mode: one check in simple mode; in conditional mode the
        // rules are checked in order and then the ELSE action, and the first message is returned.
        if (modeSimple.isSelected()) {
            return actionError(simpleAction, numeric, targetName);
        }
        for (RulePanel rp : rulePanels) {
            String e = actionError(rp.action, numeric, targetName);
            if (e != null) return e;
        }
        return actionError(elseAction, numeric, targetName);
    }

    /** True when any reachable action computes numeric results. */
    private boolean needsNumericTarget() {
        // Decides whether apply offers to convert an existing non-numeric target before
        // validation; SET, SET_COLUMN and LEAVE do not require a numeric target.
        if (modeSimple.isSelected()) {
            return isArithmetic(simpleAction.getOp())
                    || simpleAction.getOp() == ActionOp.FORMULA;
        }
        for (RulePanel rp : rulePanels) {
            if (isArithmetic(rp.action.getOp())
                    || rp.action.getOp() == ActionOp.FORMULA) {
                return true;
            }
        }
        return isArithmetic(elseAction.getOp())
                || elseAction.getOp() == ActionOp.FORMULA;
    }

    /**
     * The four constant arithmetic ops, which need a numeric target and start from the old cell
     * value.
     */
    private static boolean isArithmetic(ActionOp op) {
        return op == ActionOp.ADD || op == ActionOp.SUB
                || op == ActionOp.MUL || op == ActionOp.DIV;
    }

    // ---- helpers ----

    private static Double toDouble(Object o) {
        // Numbers convert directly; anything else is parsed from its trimmed text with
        // Double.parseDouble, so "1e3" gives 1000.0 and "3,6" gives null, because there is no
        // comma handling here, unlike for formula number tokens.
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).doubleValue();
        String s = o.toString().trim();
        if (s.isEmpty()) return null;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    }

    /**
     * Parses user-typed text; null, blank or unparsable input yields null, which callers treat as
     * no value.
     */
    private static Double parseOperand(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    }

    private static boolean evalCondition(Object cell, Cmp cmp, String operand) {
        // The emptiness tests look only at trimmed text. Numeric comparison happens only when both
        // cell and operand parse: cell 9 with operand "10" gives 9 < 10 true, whereas as text "9"
        // sorts after "10". If either side fails to parse, e.g. the cell "abc", the same
        // comparator is applied to case-insensitive strings.
        if (cmp == Cmp.EMPTY) {
            return cell == null || cell.toString().trim().isEmpty();
        }
        if (cmp == Cmp.NOT_EMPTY) {
            return cell != null && !cell.toString().trim().isEmpty();
        }
        
        Double c = toDouble(cell);
        Double o = parseOperand(operand);
        
        // Be safe: if a "contains", "starts with", or "ends with" is used, treat as Strings even if numeric.
        // This avoids the contradiction of text filters on numeric columns.
        boolean textOnly = (cmp == Cmp.CONTAINS || cmp == Cmp.STARTS || cmp == Cmp.ENDS);
        
        if (c != null && o != null && !textOnly) {
            double cv = c, ov = o;
            switch (cmp) {
            case EQ: return cv == ov;
            case NEQ: return cv != ov;
            case GT: return cv > ov;
            case LT: return cv < ov;
            case GE: return cv >= ov;
            case LE: return cv <= ov;
            default: break; // fall through to text comparison
            }
        }
        // A null cell compares as empty text, so "= (empty value)" holds for null cells.
        String cs = cell == null ? "" : cell.toString();
        String os = operand == null ? "" : operand;
        switch (cmp) {
        case EQ: return cs.equalsIgnoreCase(os);
        case NEQ: return !cs.equalsIgnoreCase(os);
        case GT: return cs.compareToIgnoreCase(os) > 0;
        case LT: return cs.compareToIgnoreCase(os) < 0;
        case GE: return cs.compareToIgnoreCase(os) >= 0;
        case LE: return cs.compareToIgnoreCase(os) <= 0;
        case CONTAINS: return cs.toLowerCase().contains(os.toLowerCase());
        case STARTS: return cs.toLowerCase().startsWith(os.toLowerCase());
        case ENDS: return cs.toLowerCase().endsWith(os.toLowerCase());
        default: return false;
        }
    }

    private static String computeNewValue(Object oldValue, ActionOp op, String operand,
                                          Class<?> targetClass) {
        // SET returns the typed text as is, without numeric formatting. Arithmetic needs a
        // parsable operand, and an empty or non-numeric old value counts as 0, so ADD 5 on an
        // empty cell gives "5". Division by zero returns null, which leaves the cell unchanged.
        if (op == ActionOp.LEAVE) return null;
        if (op == ActionOp.SET) return operand;
        Double base = toDouble(oldValue);
        Double val = parseOperand(operand);
        if (val == null) return null;
        if (base == null) base = 0.0;
        double result;
        switch (op) {
        case ADD: result = base + val; break;
        case SUB: result = base - val; break;
        case MUL: result = base * val; break;
        case DIV:
            if (val == 0.0) {
                return null;
            }
            result = base / val;
            break;
        default: return operand;
        }
        return formatForClass(result, targetClass);
    }

    /** Converts a result to a string fit for targetClass:
     *  Integer columns get rounded integer text; otherwise whole values are
     *  written without decimals and other values as plain decimals without
     *  float artifacts (e.g. 0.30000000000000004 -> "0.3"). */
    private static String formatForClass(double result, Class<?> targetClass) {
        // Integer targets round half up via Math.round: 2.5 gives "3" and -2.5 gives "-2".
        if (Integer.class.equals(targetClass)) {
            return Long.toString(Math.round(result));
        }
        // Values that are not whole use fixed-point notation with 10 decimals in US locale, so the
        // separator is always '.'; 1/3 becomes "0.3333333333" and 1e-12 collapses to "0". Infinity
        // prints without a decimal point and is returned unchanged.
        if (Double.isInfinite(result) || result != Math.rint(result)) {
            // 10 decimals, trailing zeros stripped
            String s = String.format(Locale.US, "%.10f", result);
            if (s.contains(".")) {
                s = s.replaceAll("0+$", "");
                if (s.endsWith(".")) {
                    s = s.substring(0, s.length() - 1);
                }
            }
            return s;
        }
        // Casting to long turns −0.0 into 0, so the cell gets "0". Values beyond the long range
        // are written as plain whole-number text instead of being cast.
        return Math.abs(result) < 0x1p63
                ? Long.toString((long) result) // toString(-0.0) would keep the sign
                : new BigDecimal(result).toPlainString();
    }

    /** Escapes &lt; &gt; &amp; for embedding into the HTML preview. */
    private static String esc(String s) {
        // & is replaced first, so the entities produced for < and > are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static UndoRedoManager findUndoRedoManager() {
        // Searches all open windows for the main application frame and returns the first match's
        // manager; with null, apply writes without a compound edit.
        for (Window w : Window.getWindows()) {
            if (w instanceof QuavaRioGuiApp) {
                return ((QuavaRioGuiApp) w).getUndoRedoManager();
            }
        }
        return null;
    }

    private void updateLivePreview() {
        // Repeats apply's validation and per-row evaluation on every timer tick, but read-only and
        // on the event thread, and it does nothing while the dialog is not visible.
        if (livePreviewLabel == null || !isShowing()) return;

        ColRef target = (ColRef) targetCombo.getSelectedItem();
        if (target == null) {
            livePreviewLabel.setText(" ");
            return;
        }

        Class<?> targetClass = targetClassOf(target);
        boolean numeric = Number.class.isAssignableFrom(targetClass);
        String err = anyActionError(numeric, target.name);
        if (err != null) {
            // an error hint replaces the misleading "no cells would
            // change" display for actions that could not apply
            livePreviewLabel.setText("<html><i>⚠ " + esc(err) + "</i></html>");
            return;
        }

        int[] rows = getAffectedModelRows();
        int changed = 0;
        int shown = 0;

        int scanned = 0;
        boolean capped = false;

        StringBuilder sb = new StringBuilder("<html>");
        for (int mr : rows) {
            // keep the preview responsive on large tables: only the first
            // 500 rows are evaluated; the changed count is then a lower bound
            if (++scanned > 500) {
                capped = true;
                break;
            }
            // Non-editable rows are not counted as changes, but they still count toward the 500
            // scanned rows.
            if (!targetEditable(mr, target)) continue;
            Object oldVal = oldValueAt(mr, target);
            String newVal;
            try {
                newVal = modeSimple.isSelected()
                        ? computeAction(mr, oldVal, simpleAction, targetClass)
                        : evaluateConditional(mr, oldVal, targetClass);
            } catch (NotANumberException ex) {
                // non-numeric source meeting a numeric target: actionable
                // error hint instead of a silent "no cells would change"
                livePreviewLabel.setText(
                        "<html><i>⚠ " + esc(ex.getMessage()) + "</i></html>");
                return;
            } catch (Exception ex) {
                // other evaluation failures simply count as "not changed"
                newVal = null;
            }
            
            if (newVal != null && wouldChange(oldVal, newVal, targetClass)) {
                changed++;
                // Only the first five changes are listed as old → new, and the rest are summed up;
                // 8 changes show 5 lines plus "… 3 more change(s)".
                if (shown < 5) {
                    sb.append(esc(oldVal == null ? "" : oldVal.toString()))
                      .append(" &rarr; <b>").append(esc(newVal)).append("</b><br>");
                    shown++;
                }
            }
        }

        if (changed == 0) {
            sb.append("<i>No cells would change.</i>");
        } else if (changed > shown) {
            sb.append("… ").append(changed - shown).append(" more change(s)");
        }
        if (capped) {
            sb.append("<br><i>(previewed first 500 rows only)</i>");
        }
        sb.append("</html>");

        livePreviewLabel.setText(sb.toString());
    }

    /**
     * Modal warning parented to this dialog; it is also called from the worker's done(), which
     * runs on the event thread.
     */
    private void warn(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Field Calculator",
                JOptionPane.WARNING_MESSAGE);
    }
}
