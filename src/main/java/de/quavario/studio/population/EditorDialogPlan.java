/*
 * Implements a modal Swing dialog for editing one person's plans. The top table lists the plans,
 * and the bottom table shows the elements of whichever plan is selected there. Selecting a plan
 * row runs updateElementsTable, which loads that plan into the elements model and refreshes which
 * element buttons are enabled. Every edit changes the person's objects at once, after first
 * calling recordState; that call snapshots the person in the application's undo manager and sets
 * the unsaved flag, and both table models call it through a back-reference to the dialog. Cancel
 * reverts to the undo mark taken in the constructor. OK checks that each plan alternates
 * activities and legs before it closes.
 */
package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogAttribute;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * A dialog for editing a person's plans and their elements.
 * This dialog functions as a complete editor:
 * Changes are made directly to the data objects as the user edits.
 * The "OK" button validates the data and closes the dialog.
 * The "Cancel" button reverts all changes made since the dialog was opened.
 */
public class EditorDialogPlan extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * The person whose plans are edited. Both tables index straight into person.getPlans(), so a
     * plans-table model row is the plan's position in that list.
     */
    private final Person person;
    private final PopulationManager populationManager;
    /**
     * Gives access to the application's undo manager, layer controls and selection; onDataChanged
     * is called on it after each change so the map view follows the edits.
     */
    private final QuavaRioPanel networkPanel;

    // UI Components
    private JTable plansTable;
    /**
     * Reads person.getPlans() live, so every add or remove of a plan must be followed by a fire
     * call on this model.
     */
    private PlansTableModel plansTableModel;

    private JTable elementsTable;
    /**
     * Holds only the plan currently shown; setPlan swaps it whenever the plans-table selection
     * changes.
     */
    private PlanElementsTableModel elementsTableModel;

    /**
     * Kept as fields so updateElementButtonsState can enable or disable them from the current plan
     * and element selections.
     */
    private JButton addActivityBtn, addLegBtn, removeElementBtn, moveElementUpBtn, moveElementDownBtn, editElementBtn;
    
    /**
     * Opaque token from the undo manager, taken before any edit in this session; cancelAndRestore
     * passes it to revertToMark to undo everything recorded since the dialog opened.
     */
    private Object initialUndoMark;
    /**
     * Set only by recordState and never cleared here; it decides whether Cancel closes at once or
     * asks the user first.
     */
    private boolean hasUnsavedChanges = false;

    public EditorDialogPlan(JFrame owner, Person person, PopulationManager manager, QuavaRioPanel panel) {
        // The true argument makes the dialog modal, so the owner frame is blocked until dispose is
        // called.
        super(owner, "Plan Editor for Person: " + person.getId(), true);
        this.person = person;
        this.populationManager = manager;
        this.networkPanel = panel;

        // Get the initial undo mark when the dialog is created.
        this.initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();

        setSize(900, 700);
        setLocationRelativeTo(owner);
        setLayout(new BorderLayout(10, 10));

        // --- Top Panel (Plans Table) ---
        JPanel plansPanel = new JPanel(new BorderLayout(5, 5));
        plansPanel.setBorder(BorderFactory.createTitledBorder("Plans"));

        // The plans model gets this dialog so that ticking the selected-plan checkbox can call
        // recordState before it changes the person.
        plansTableModel = new PlansTableModel(this, person, networkPanel);
        plansTable = new JTable(plansTableModel);
        plansTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        MStudioTableUtils.setupColumnWidthMenu(plansTable);
        // Reacts only to the final selection event, so the elements table is rebuilt once per
        // selection change rather than on every intermediate event during a drag.
        plansTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateElementsTable();
            }
        });
        plansPanel.add(new JScrollPane(plansTable), BorderLayout.CENTER);

        // Plan Control Buttons
        JPanel planControls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addPlanBtn = new ButtonUtils().createActionButtonWithIcon("Add Plan", "add.svg", 24);
        addPlanBtn.addActionListener(e -> addPlan());
        JButton removePlanBtn = new ButtonUtils().createActionButtonWithIcon("Delete Plan", "delete.svg", 24);
        removePlanBtn.addActionListener(e -> removeSelectedPlan());
        planControls.add(addPlanBtn);
        planControls.add(removePlanBtn);
        planControls.add(new JSeparator(SwingConstants.VERTICAL));
        
        JButton removeUnselectedPlansBtn = new ButtonUtils().createActionButtonWithIcon("Remove Unselected Plans", "remove_unselected_plans.svg", 24);
        removeUnselectedPlansBtn.addActionListener(e -> removeUnselectedPlansForPerson());
        planControls.add(removeUnselectedPlansBtn);

        JButton removeRoutesBtn = new ButtonUtils().createActionButtonWithIcon("Remove Network Routes", "remove_network_route.svg", 24);
        removeRoutesBtn.addActionListener(e -> removeNetworkRoutesForPerson());
        planControls.add(removeRoutesBtn);

        plansPanel.add(planControls, BorderLayout.SOUTH);

        // --- Bottom Panel (Plan Elements Table) ---
        JPanel elementsPanel = new JPanel(new BorderLayout(5, 5));
        elementsPanel.setBorder(BorderFactory.createTitledBorder("Plan Elements"));

        // Starts with a null plan, so the elements table shows zero rows until a plan row is
        // selected; the facilities manager lets facility-ID edits be checked against existing
        // facilities.
        elementsTableModel = new PlanElementsTableModel(this, null, networkPanel.facilitiesLayerFor(populationManager), networkPanel);
        elementsTable = new JTable(elementsTableModel);
        elementsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        MStudioTableUtils.setupColumnWidthMenu(elementsTable);
        // Element selection only changes which element buttons are enabled; it never reloads data.
        elementsTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                updateElementButtonsState();
            }
        });
        elementsPanel.add(new JScrollPane(elementsTable), BorderLayout.CENTER);

        // Element Control Buttons
        JPanel elementControls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addActivityBtn = new ButtonUtils().createActionButtonWithIcon("Add Activity", "add_activity.svg", 24);
        // The wrapper objects carry no data; their class alone tells addElement whether to build
        // an activity or a leg.
        addActivityBtn.addActionListener(e -> addElement(new ActivityWrapper()));
        addLegBtn = new ButtonUtils().createActionButtonWithIcon("Add Leg", "add_leg.svg", 24);
        addLegBtn.addActionListener(e -> addElement(new LegWrapper()));
        removeElementBtn = new ButtonUtils().createActionButtonWithIcon("Remove", "delete.svg", 24);
        removeElementBtn.addActionListener(e -> removeSelectedElement());
        editElementBtn = new ButtonUtils().createActionButtonWithIcon("View/Edit Attributes", "edit_attributes.svg", 24);
        editElementBtn.addActionListener(e -> editSelectedElement());
        moveElementUpBtn = new ButtonUtils().createActionButtonWithIcon("Up", "arrow_up.svg", 24);
        // The direction is added to the selected row index: -1 moves the element one place up, +1
        // one place down.
        moveElementUpBtn.addActionListener(e -> moveSelectedElement(-1));
        moveElementDownBtn = new ButtonUtils().createActionButtonWithIcon("Down", "arrow_down.svg", 24);
        moveElementDownBtn.addActionListener(e -> moveSelectedElement(1));
        elementControls.add(addActivityBtn);
        elementControls.add(addLegBtn);
        elementControls.add(new JSeparator(SwingConstants.VERTICAL));
        elementControls.add(moveElementUpBtn);
        elementControls.add(moveElementDownBtn);
        elementControls.add(new JSeparator(SwingConstants.VERTICAL));
        elementControls.add(editElementBtn);
        elementControls.add(removeElementBtn);
        elementsPanel.add(elementControls, BorderLayout.SOUTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, plansPanel, elementsPanel);
        // Gives the plans pane 40 percent of any extra height when the dialog is resized.
        splitPane.setResizeWeight(0.4);
        add(splitPane, BorderLayout.CENTER);

        // --- Bottom Buttons (OK and Cancel) ---
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> validateAndClose());

        // Cancel button reverts changes made during the dialog's session.
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancelAndRestore());

        bottomPanel.add(okButton);
        bottomPanel.add(cancelButton);
        add(bottomPanel, BorderLayout.SOUTH);

        // Selecting the first row fires the selection listener, which fills the elements table and
        // sets the buttons. With no plans nothing fires, so the buttons are set here directly and
        // start out disabled.
        if (plansTableModel.getRowCount() > 0) {
            plansTable.setRowSelectionInterval(0, 0);
        } else {
            updateElementButtonsState();
        }
		// Registers the shared close shortcut from UIUtils on this dialog.
		UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Records the current state of the application to the undo stack.
     * This should be called by its child dialogs/sub-windows before modifying
     * any data they manage.
     */
    public void recordState() {
        // If the panel, app reference or undo manager is missing, nothing is recorded and the
        // unsaved flag stays false, so a later Cancel closes without prompting or reverting.
        if (networkPanel != null && networkPanel.getAppReference() != null && networkPanel.getAppReference().getUndoRedoManager() != null) {
            // The snapshot is limited to a one-element list holding this person.
            networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(person));
            hasUnsavedChanges = true;
        }
    }

    /**
     * Lets other windows ask whether this session has recorded any edit.
     */
    public boolean hasUnsavedChanges() {
        return hasUnsavedChanges;
    }
    
    /**
     * Cancels the dialog. Without unsaved changes it closes immediately;
     * otherwise the user is asked whether to save, discard or keep editing.
     * Discarding reverts to the undo mark taken when the dialog was opened.
     */
    private void cancelAndRestore() {
        // No recordState call happened in this session, so there is nothing to revert.
        if (!hasUnsavedChanges) {
        	dispose();
            return;
        }

        // The helper returns one of three decisions: stay open, save and close, or discard.
        MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);

        if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
            return;
        } else if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            // Save-and-close runs the same validation as OK; if a plan's sequence is invalid, the
            // dialog stays open with that plan selected.
            validateAndClose();
            return;
        }

        // Revert to the specific state captured at the start of this session.
        networkPanel.getAppReference().getUndoRedoManager().revertToMark(initialUndoMark);

        // Sync UI with the reverted state
        networkPanel.getSelectionModel().clearSelection();
        // After the revert, the selection is cleared and the view is told the data changed; the
        // layer controls are rebuilt and the panel repainted before the dialog goes away.
        networkPanel.onDataChanged();
        networkPanel.getAppReference().rebuildLayerControls();
        networkPanel.repaint();
        dispose();
    }

    /**
     * Removes all plans except for the one currently selected as the "selected plan" for this person.
     */
    private void removeUnselectedPlansForPerson() {
        String message = "This will permanently remove all non-selected plans from this person.\n" +
                         "Are you sure you want to continue?";

        // Only an explicit Yes proceeds; No or closing the prompt leaves all plans in place.
        int choice = JOptionPane.showConfirmDialog(this, message, "Confirm Remove Unselected Plans", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if (choice == JOptionPane.YES_OPTION) {
            // State is recorded before anything is removed, so Cancel can bring the removed plans
            // back.
            recordState();
            int plansRemovedCount = 0;
            
            Person p = this.person;
            // Example: a person with plans [A, B, C] and no selected plan keeps A, removes B and
            // C, and the message reports 2.
            Plan selectedPlan = p.getSelectedPlan();
    
            // If no plan is explicitly selected, keep the first one found.
            if (selectedPlan == null && !p.getPlans().isEmpty()) {
                selectedPlan = p.getPlans().get(0);
            }
    
            // The plans to drop are collected first and removed afterwards, so the person's plan
            // list is not changed while the for-each loop is walking it.
            List<Plan> plansToRemove = new ArrayList<>();
            for (Plan plan : p.getPlans()) {
                // Comparison is by identity, so only the exact kept plan object survives.
                if (plan != selectedPlan) {
                    plansToRemove.add(plan);
                }
            }
            
            for (Plan plan : plansToRemove) {
                p.removePlanFromPerson(plan);
                plansRemovedCount++;
            }
    
            plansTableModel.fireTableDataChanged();
            networkPanel.onDataChanged();
            JOptionPane.showMessageDialog(this, plansRemovedCount + " unselected plan(s) removed.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Opens a dialog to configure and apply the removal of network routes for the currently selected plan.
     */
    private void removeNetworkRoutesForPerson() {
        // The operation targets only the plan selected in the table, so it stops early when no row
        // is selected.
        int selectedPlanRow = plansTable.getSelectedRow();
        if (selectedPlanRow < 0) {
            JOptionPane.showMessageDialog(this, "A plan must be selected to perform this operation.", "No Plan Selected", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
    
        // --- Create Options Dialog ---
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        // Leg consolidation options
        JPanel legPanel = new JPanel(new GridLayout(0, 1, 5, 5));
        legPanel.setBorder(BorderFactory.createTitledBorder("Leg Consolidation (if multiple legs between activities)"));
        JRadioButton useRoutingModeRadio = new JRadioButton("Use 'routingMode' from the trip");
        // The specified-mode option is the default, which matches the text field starting enabled
        // with "car".
        JRadioButton useSpecifiedModeRadio = new JRadioButton("Use a specified mode for all new legs:", true);
        JTextField specifiedModeField = new JTextField("car");
        ButtonGroup legGroup = new ButtonGroup();
        legGroup.add(useRoutingModeRadio);
        legGroup.add(useSpecifiedModeRadio);
        // These listeners only toggle whether the mode field can be edited; its text is still read
        // later whichever radio button is chosen.
        useRoutingModeRadio.addActionListener(e -> specifiedModeField.setEnabled(false));
        useSpecifiedModeRadio.addActionListener(e -> specifiedModeField.setEnabled(true));
        legPanel.add(useRoutingModeRadio);
        JPanel specifiedModePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        specifiedModePanel.add(useSpecifiedModeRadio);
        specifiedModePanel.add(specifiedModeField);
        legPanel.add(specifiedModePanel);
        panel.add(legPanel);
        
        // Remove linkId checkbox
        JCheckBox removeLinkIdsCheckbox = new JCheckBox("Remove link IDs from all activities", true);
        panel.add(removeLinkIdsCheckbox);
        
        // --- Remove Helpers Checkbox and Input ---
        JPanel helperPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Helper removal is off by default, so the suffix field stays disabled until the box is
        // ticked.
        JCheckBox removeHelpersCheckbox = new JCheckBox("Remove 'helper' activities with suffix:", false);
        JTextField suffixField = new JTextField("interaction", 10);
        suffixField.setEnabled(false);
        removeHelpersCheckbox.addActionListener(e -> suffixField.setEnabled(removeHelpersCheckbox.isSelected()));
        helperPanel.add(removeHelpersCheckbox);
        helperPanel.add(suffixField);
        panel.add(helperPanel);

        // --- Show Dialog and Process ---
        int result = JOptionPane.showConfirmDialog(this, panel, "Remove Routes / Edit Modes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    
        if (result != JOptionPane.OK_OPTION) {
            return;
        }
    
        try {
            // Passes null when helper removal is unticked; otherwise it passes the trimmed suffix
            // text.
            String suffixToRemove = removeHelpersCheckbox.isSelected() ? suffixField.getText().trim() : null;
            // The radio choice maps to the LegMode passed to simplifyPlans: routing mode from the
            // trip, or the typed mode.
            PopulationManager.LegMode legModeOption = useRoutingModeRadio.isSelected() ? PopulationManager.LegMode.FROM_ROUTING_MODE : PopulationManager.LegMode.SPECIFIED;
            String specifiedMode = specifiedModeField.getText().trim();
            
            // The view row is converted to a model index before indexing the person's plan list.
            Plan selectedPlan = person.getPlans().get(plansTable.convertRowIndexToModel(selectedPlanRow));
            
            // Recorded just before simplifyPlans runs, so the route removal can be reverted by
            // Cancel.
            recordState();
            
            // simplifyPlans works on a list of persons. A temporary person with the same ID,
            // holding only the selected plan, keeps the person's other plans out of the call.
            Person tempPerson = new Person(person.getId());
            tempPerson.addPlanToPerson(selectedPlan);
            List<Person> targetPersons = Collections.singletonList(tempPerson);

            // The returned map is keyed by statistic name; getOrDefault below reports a missing
            // key as 0.
            Map<String, Integer> stats = populationManager.simplifyPlans(targetPersons, legModeOption, specifiedMode, removeLinkIdsCheckbox.isSelected(), suffixToRemove);
            
            String summary = String.format(
                "Operation Complete on selected plan:\n" +
                "- Legs consolidated: %d\n" +
                "- Activities with links cleared: %d\n" +
                "- Helper activities removed: %d",
                stats.getOrDefault("legsConsolidated", 0),
                stats.getOrDefault("linksRemoved", 0),
                stats.getOrDefault("helpersRemoved", 0));
            JOptionPane.showMessageDialog(this, summary, "Summary", JOptionPane.INFORMATION_MESSAGE);
    
            // All plan rows are refreshed, and the elements table is reloaded from the selected
            // plan, because the simplification may have changed its elements.
            plansTableModel.fireTableRowsUpdated(0, plansTableModel.getRowCount() - 1);
            updateElementsTable();
            networkPanel.onDataChanged();
            
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this, "Error: " + e.getMessage(), "Input Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Maps the plans-table selection to the elements model: no selection gives a null plan and an
     * empty table. It always ends by refreshing the element buttons.
     */
    private void updateElementsTable() {
        int selectedRow = plansTable.getSelectedRow();
        if (selectedRow >= 0) {
            Plan plan = person.getPlans().get(plansTable.convertRowIndexToModel(selectedRow));
            elementsTableModel.setPlan(plan);
        } else {
            elementsTableModel.setPlan(null);
        }
        updateElementButtonsState();
    }

    /**
     * Marker types with no members, used only to pick the branch in addElement.
     */
    private interface ElementWrapper {}
    private static class ActivityWrapper implements ElementWrapper {}
    private static class LegWrapper implements ElementWrapper {}

    /**
     * Prompts according to the element type. Cancelling a prompt returns null and adds nothing;
     * state is recorded only once valid input exists, and the new element is appended to the
     * selected plan.
     */
    private void addElement(ElementWrapper type) {
        int selectedPlanRow = plansTable.getSelectedRow();
        if (selectedPlanRow < 0) return;
    
        Plan plan = person.getPlans().get(plansTable.convertRowIndexToModel(selectedPlanRow));
        PlanElement newElement = null;
    
        if (type instanceof ActivityWrapper) {
            // A new activity gets type "h" at coordinate (0, 0); these can be changed afterwards
            // in the table cells.
            PlanActivity newAct = new PlanActivity("h", new MStudioCoord(0, 0));
            // The prompt starts filled with the pattern text. Blank input leaves the end time
            // unset; text that fails to parse shows an error and adds no activity.
            String timeStr = JOptionPane.showInputDialog(this, "Enter activity end time (HH:MM:SS) or leave blank:", "HH:MM:SS");
            if (timeStr != null) {
                if (!timeStr.isBlank()) {
                    try {
                        newAct.setActivityEndTime(MStudioTimeFormatUtils.parseTime(timeStr));
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(this, "Invalid time format.", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                newElement = newAct;
            }
        } else if (type instanceof LegWrapper) {
            // Blank input falls back to "car"; cancelling the prompt adds no leg.
            String mode = JOptionPane.showInputDialog(this, "Enter leg mode:", "car");
            if (mode != null) {
                newElement = new PlanLeg(mode.isBlank() ? "car" : mode);
            }
        }
    
        if (newElement != null) {
            // Recording only at this point means a cancelled prompt or bad time leaves no undo
            // entry and does not set the unsaved flag.
            recordState();
            if (newElement instanceof PlanActivity) {
                plan.addPlanActivity((PlanActivity) newElement);
            } else if (newElement instanceof PlanLeg) {
                plan.addPlanLeg((PlanLeg) newElement);
            } else {
                throw new IllegalArgumentException("Unsupported PlanElement type: " + newElement.getClass().getSimpleName());
            }
            // A full data change is fired because the row count has grown.
            elementsTableModel.fireTableDataChanged();
            updateElementButtonsState();
            networkPanel.onDataChanged();
        }
    }
    
    /**
     * Removes the selected element by model index without checking the sequence; alternation is
     * only checked when the dialog is closed with OK.
     */
    private void removeSelectedElement() {
        int selectedPlanRow = plansTable.getSelectedRow();
        int selectedElementRow = elementsTable.getSelectedRow();
        if (selectedPlanRow >= 0 && selectedElementRow >= 0) {
            recordState();
            Plan plan = person.getPlans().get(plansTable.convertRowIndexToModel(selectedPlanRow));
            // Removes by int index through List.remove(int), not by element value.
            plan.getPlanElements().remove(elementsTable.convertRowIndexToModel(selectedElementRow));
            elementsTableModel.fireTableDataChanged();
            updateElementButtonsState();
            networkPanel.onDataChanged();
        }
    }
    
    /**
     * Swaps the selected element with its neighbour. Example: with row 2 selected and direction
     * -1, elements 2 and 1 swap and the selection moves to row 1. The bounds check stops the first
     * row moving up and the last row moving down, and records nothing in those cases.
     */
    private void moveSelectedElement(int direction) {
        int selectedPlanRow = plansTable.getSelectedRow();
        int selectedElementRow = elementsTable.getSelectedRow();
        if (selectedPlanRow >= 0 && selectedElementRow >= 0) {
            Plan plan = person.getPlans().get(plansTable.convertRowIndexToModel(selectedPlanRow));
            List<PlanElement> elements = plan.getPlanElements();
            int newIndex = selectedElementRow + direction;
            if (newIndex >= 0 && newIndex < elements.size()) {
                recordState();
                Collections.swap(elements, selectedElementRow, newIndex);
                elementsTableModel.fireTableDataChanged();
                // The moved element is reselected, so repeated clicks keep moving the same
                // element.
                elementsTable.setRowSelectionInterval(newIndex, newIndex);
                networkPanel.onDataChanged();
            }
        }
    }

    /**
     * Add buttons need only a selected plan; remove and edit also need a selected element. Example
     * with 5 elements: row 0 disables Up, row 4 disables Down, row 2 enables both.
     */
    private void updateElementButtonsState() {
        int selectedPlanRow = plansTable.getSelectedRow();
        if (selectedPlanRow < 0) {
            setAllElementButtonsEnabled(false);
            return;
        }
        addActivityBtn.setEnabled(true);
        addLegBtn.setEnabled(true);

        int selectedElementRow = elementsTable.getSelectedRow();
        boolean elementIsSelected = selectedElementRow >= 0;

        removeElementBtn.setEnabled(elementIsSelected);
        editElementBtn.setEnabled(elementIsSelected);

        int elementCount = elementsTable.getRowCount();
        moveElementUpBtn.setEnabled(elementIsSelected && selectedElementRow > 0);
        moveElementDownBtn.setEnabled(elementIsSelected && selectedElementRow < elementCount - 1);
    }

    private void setAllElementButtonsEnabled(boolean isEnabled) {
        addActivityBtn.setEnabled(isEnabled);
        addLegBtn.setEnabled(isEnabled);
        removeElementBtn.setEnabled(isEnabled);
        editElementBtn.setEnabled(isEnabled);
        moveElementUpBtn.setEnabled(isEnabled);
        moveElementDownBtn.setEnabled(isEnabled);
    }
    
    /**
     * A null or empty plan counts as valid. Otherwise the first and last elements must be
     * activities, and no two neighbours may have the same runtime class. Examples: A-L-A and a
     * lone A pass; A-A and A-L-L-A fail.
     */
    private boolean isPlanSequenceValid(Plan plan) {
        if (plan == null) return true;
        List<PlanElement> elements = plan.getPlanElements();
        if (elements.isEmpty()) return true;

        if (!(elements.get(0) instanceof PlanActivity)) {
            return false;
        }
        if (!(elements.get(elements.size() - 1) instanceof PlanActivity)) {
            return false;
        }
        for (int i = 0; i < elements.size() - 1; i++) {
            if (elements.get(i).getClass() == elements.get(i + 1).getClass()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first invalid plan, reports its list index and selects that row so its elements
     * are shown. On success it only refreshes the view and closes, because edits were already
     * applied to the data as they were made.
     */
    private void validateAndClose() {
        for (Plan plan : person.getPlans()) {
            if (!isPlanSequenceValid(plan)) {
                // indexOf finds the plan's position in the person's plan list, which is also the
                // number shown in the message.
                int planIndex = person.getPlans().indexOf(plan);
                JOptionPane.showMessageDialog(this,
                    "Plan " + planIndex + " has an invalid element sequence.\n" +
                    "A plan must start and end with an Activity, and elements must alternate between Activity and Leg.\n\n" +
                    "Please correct the order before closing.",
                    "Invalid Plan", JOptionPane.ERROR_MESSAGE);
                plansTable.setRowSelectionInterval(planIndex, planIndex);
                return;
            }
        }
        networkPanel.repaint();
        networkPanel.getAppReference().rebuildLayerControls();
        dispose();
    }

    /**
     * A new plan is seeded with one "home" activity at (0, 0), so it already passes the sequence
     * check on OK.
     */
    private void addPlan() {
    	recordState();
        Plan newPlan = new Plan(null);
        newPlan.addPlanActivity(new PlanActivity("home", new MStudioCoord(0,0)));
        person.addPlanToPerson(newPlan);
		networkPanel.getAppReference().rebuildLayerControls();
        plansTableModel.fireTableDataChanged();
        // Selects the last row, where the new plan is expected to appear, which also loads it into
        // the elements table.
        plansTable.setRowSelectionInterval(person.getPlans().size() - 1, person.getPlans().size() - 1);
    }

    /**
     * Refuses to remove the person's only plan or the person's selected plan; after a removal the
     * selection resets to the first row.
     */
    private void removeSelectedPlan() {
        int selectedRow = plansTable.getSelectedRow();
        if (selectedRow >= 0) {
            if (person.getPlans().size() <= 1) {
                JOptionPane.showMessageDialog(this, "Cannot remove the last plan of a person.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Plan planToRemove = person.getPlans().get(plansTable.convertRowIndexToModel(selectedRow));
            if (planToRemove == person.getSelectedPlan()){
                 JOptionPane.showMessageDialog(this, "Cannot remove the currently selected plan. Please select another plan first.", "Error", JOptionPane.ERROR_MESSAGE);
                 return;
            }
            recordState();
            person.removePlanFromPerson(planToRemove);
            plansTableModel.fireTableDataChanged();
             if(plansTableModel.getRowCount() > 0) {
                plansTable.setRowSelectionInterval(0, 0);
            }
        }
    }

    /**
     * Looks up the element and builds its PlanElementId from model indices, then opens the
     * attribute dialog for an activity or a leg. Other element types return without recording
     * state.
     */
    private void editSelectedElement() {
        int selectedPlanRow = plansTable.getSelectedRow();
        int selectedElementRow = elementsTable.getSelectedRow();

        if (selectedPlanRow < 0 || selectedElementRow < 0) {
            JOptionPane.showMessageDialog(this, "Please select a plan element to edit.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        Plan plan = person.getPlans().get(plansTable.convertRowIndexToModel(selectedPlanRow));
        PlanElement element = plan.getPlanElements().get(elementsTable.convertRowIndexToModel(selectedElementRow));
        PlanElementId id = populationManager.planElementId(person, plansTable.convertRowIndexToModel(selectedPlanRow), elementsTable.convertRowIndexToModel(selectedElementRow));

        DialogAttribute dialog;
        if (element instanceof PlanActivity) {
            dialog = new DialogAttribute((JFrame) getOwner(), (PlanActivity) element, id);
        } else if (element instanceof PlanLeg) {
            dialog = new DialogAttribute((JFrame) getOwner(), (PlanLeg) element, id);
        } else {
            return;
        }

        // State is recorded before the attribute dialog opens, since that dialog may change the
        // element; the unsaved flag is therefore set even if the user does not apply.
        recordState();
		dialog.setVisible(true);
		if(dialog.isApplied()){
	        // Only the edited row is refreshed, and only when the attribute dialog reports that
	        // changes were applied.
	        elementsTableModel.fireTableRowsUpdated(selectedElementRow, selectedElementRow);
	        networkPanel.onDataChanged();
		}
    }

    // table model for the top table (plans)
    static class PlansTableModel extends AbstractTableModel {

        /**
         * Table model for the plans list, read live from the person. Its only editable cell is the
         * selected-plan checkbox, whose edits go through the parent dialog's recordState.
         */
        private final EditorDialogPlan parentDialog;
        private final Person person;
        private final QuavaRioPanel networkPanel;
        /**
         * Column order fixes the indices used below: 0 index, 1 score text, 2 selected flag.
         */
        private final String[] columnNames = {"Index", "Score", "Is Selected?"};

        public PlansTableModel(EditorDialogPlan parentDialog, Person person, QuavaRioPanel networkPanel) {
            this.parentDialog = parentDialog;
            this.person = person;
            this.networkPanel = networkPanel;
        }

        @Override
        public int getRowCount() {
            return person.getPlans().size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // Declaring Boolean for column 2 makes JTable render and edit that column as a
            // checkbox.
            if (col == 2) {
                return Boolean.class;
            }
            return String.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The index column shows the row index itself. A score is formatted with two decimals,
            // for example 12.3456 becomes "12.35"; a null score shows "N/A".
            Plan plan = person.getPlans().get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return rowIndex;
                case 1:
                    return (plan.getScore() != null) ? String.format("%.2f", plan.getScore()) : "N/A";
                case 2:
                    // True only for the exact object the person has as its selected plan.
                    return plan == person.getSelectedPlan();
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the selected-plan checkbox can be edited.
            return columnIndex == 2;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Only ticking a box has an effect; unticking is ignored, so the current selected plan
            // can only be replaced, never cleared.
            if (columnIndex == 2 && aValue instanceof Boolean) {
                boolean isSelected = (Boolean) aValue;
                if (isSelected) {
                    parentDialog.recordState();
                    Plan planToSelect = person.getPlans().get(rowIndex);
                    person.setSelectedPlan(planToSelect);
                    // Every row is refreshed because the previously selected plan's checkbox must
                    // also turn off.
                    fireTableRowsUpdated(0, getRowCount() - 1);
                    if (networkPanel != null) {
                        networkPanel.onDataChanged();
                    }
                }
            }
        }
    }

    // table model for the bottom table (plan elements)
    static class PlanElementsTableModel extends AbstractTableModel {

        /**
         * Table model for the elements of one plan. Activities and legs share columns, and the
         * element's type decides what each cell shows and edits; every write goes through the
         * parent dialog's recordState.
         */
        private final EditorDialogPlan parentDialog;
        private Plan plan;
        /**
         * Twelve columns; the switch statements below depend on this order.
         */
        private final String[] columnNames = {"#", "Type", "Details", "Start Time", "End/Dep Time", "Max Dur", "Travel Time", "Facility ID", "Link ID", "X", "Y", "Routing Mode"};
        private final FacilitiesManager facilitiesManager;
        private final QuavaRioPanel networkPanel;

        public PlanElementsTableModel(EditorDialogPlan parentDialog, Plan plan, FacilitiesManager facilitiesManager, QuavaRioPanel networkPanel) {
            this.parentDialog = parentDialog;
            this.plan = plan;
            this.facilitiesManager = facilitiesManager;
            this.networkPanel = networkPanel;
        }

        public void setPlan(Plan plan) {
            this.plan = plan;
            // A full data change is fired so the table recomputes its row count for the new plan.
            fireTableDataChanged();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
             // The row number is an Integer and X and Y are Doubles, so JTable uses numeric
             // renderers for them; all other columns are text.
             switch (columnIndex) {
                case 0: return Integer.class;
                case 9: case 10: return Double.class;
                default: return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // The row and Type columns are never editable. Column 2 edits an activity type or a
            // leg mode, and column 4 edits an activity end time or a leg departure time; the
            // remaining columns follow the element type.
            if (plan == null) return false;
            PlanElement element = plan.getPlanElements().get(rowIndex);
            boolean isActivity = element instanceof PlanActivity;
            boolean isLeg = element instanceof PlanLeg;
            switch (columnIndex) {
                case 2: return true; // type or mode
                case 3: return isActivity; // start time
                case 4: return true;
                case 5: return isActivity;
                case 6: return isLeg;
                case 7: case 8: case 9: case 10: return isActivity;
                case 11: return isLeg;
                default: return false;
            }
        }

        @Override
        public int getRowCount() {
            return plan != null ? plan.getPlanElements().size() : 0;
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // With no plan there are zero rows, so this null return is only a guard.
            if (plan == null) return null;
            PlanElement element = plan.getPlanElements().get(rowIndex);
            switch (columnIndex) {
                case 0: return rowIndex;
                case 1: return (element instanceof PlanActivity) ? "Activity" : "Leg";
                // Shows the activity type for activities, the transport mode for legs, and empty
                // text for any other element.
                case 2: return (element instanceof PlanActivity) ? ((PlanActivity) element).getType() : (element instanceof PlanLeg) ? ((PlanLeg) element).getTransportMode() : "";
                // Time cells show empty text when the time is undefined; otherwise writeTime
                // formats the time in seconds.
                case 3: if (element instanceof PlanActivity) { MStudioTime time = ((PlanActivity) element).getActivityStartTime(); return time.isDefined() ? MStudioTimeFormatUtils.writeTime(time.inSeconds()) : ""; } return "";
                case 4: if (element instanceof PlanActivity) { MStudioTime time = ((PlanActivity) element).getActivityEndTime(); return time.isDefined() ? MStudioTimeFormatUtils.writeTime(time.inSeconds()) : ""; } if (element instanceof PlanLeg) { MStudioTime time = ((PlanLeg) element).getDepartureTime(); return time.isDefined() ? MStudioTimeFormatUtils.writeTime(time.inSeconds()) : ""; } return "";
                // The maximum duration is also checked for null before its defined flag is read.
                case 5: if (element instanceof PlanActivity) { MStudioTime time = ((PlanActivity) element).getMaximumDuration(); return (time != null && time.isDefined()) ? MStudioTimeFormatUtils.writeTime(time.inSeconds()) : ""; } return "";
                case 6: if (element instanceof PlanLeg) { MStudioTime time = ((PlanLeg) element).getTravelTime(); return time.isDefined() ? MStudioTimeFormatUtils.writeTime(time.inSeconds()) : ""; } return "";
                case 7: if (element instanceof PlanActivity) {Id<Facility> fId = ((PlanActivity) element).getFacilityId(); return fId != null ? fId.toString() : ""; } return "";
                case 8: if (element instanceof PlanActivity) {Id<Link> lId = ((PlanActivity) element).getLinkId(); return lId != null ? lId.toString() : ""; } return "";
                // X and Y are null when the activity has no coordinate, which leaves the numeric
                // cell blank.
                case 9: if (element instanceof PlanActivity) {MStudioCoord coord = ((PlanActivity) element).getCoord(); return coord != null ? coord.getX() : null; } return null;
                case 10: if (element instanceof PlanActivity) {MStudioCoord coord = ((PlanActivity) element).getCoord(); return coord != null ? coord.getY() : null; } return null;
                case 11: if (element instanceof PlanLeg) {String mode = ((PlanLeg) element).getRoutingMode(); return mode != null ? mode : ""; } return "";
                default: return null;
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // A null value becomes empty text. State is recorded before parsing, and empty text
            // generally clears the field: times get -1.0, IDs become null, the duration is made
            // undefined and the routing attribute is removed. Parse errors reach the catch below.
            PlanElement element = plan.getPlanElements().get(rowIndex);
            String valStr = aValue != null ? aValue.toString() : "";
            
            parentDialog.recordState();

            try {
                switch (columnIndex) {
                    case 2:
                        if (element instanceof PlanActivity) ((PlanActivity) element).setActivityType(valStr);
                        if (element instanceof PlanLeg) ((PlanLeg) element).setTransportMode(valStr);
                        break;
                    case 3:
                        // Empty text clears the start time by passing -1.0; anything else must
                        // parse as a time.
                        if (element instanceof PlanActivity) { if (valStr.trim().isEmpty()) { ((PlanActivity) element).setActivityStartTime(-1.0); } else { ((PlanActivity) element).setActivityStartTime(MStudioTimeFormatUtils.parseTime(valStr)); } }
                        break;
                    case 4:
                        // The same column sets the end time for activities and the departure time
                        // for legs, so both branches check the element type.
                        if (valStr.trim().isEmpty()) {
                            if (element instanceof PlanActivity) ((PlanActivity) element).setActivityEndTime(-1.0);
                            if (element instanceof PlanLeg) ((PlanLeg) element).setDepartureTime(-1.0);
                        } else {
                            double time = MStudioTimeFormatUtils.parseTime(valStr);
                            if (element instanceof PlanActivity) ((PlanActivity) element).setActivityEndTime(time);
                            if (element instanceof PlanLeg) ((PlanLeg) element).setDepartureTime(time);
                        }
                        break;
                    case 5:
                        if (element instanceof PlanActivity) { if (valStr.trim().isEmpty()) { ((PlanActivity) element).setMaximumDurationUndefined(); } else { ((PlanActivity) element).setMaximumDuration(MStudioTimeFormatUtils.parseTime(valStr)); } }
                        break;
                    case 6:
                        if (element instanceof PlanLeg) { if (valStr.trim().isEmpty()) { ((PlanLeg) element).setTravelTime(-1.0); } else { ((PlanLeg) element).setTravelTime(MStudioTimeFormatUtils.parseTime(valStr)); } }
                        break;
                    case 7: {
                        if (element instanceof PlanActivity act) {
                            if (valStr.trim().isEmpty()) {
                                act.setFacilityId(null);
                            } else {
                                // A non-empty ID is checked against the facilities manager when
                                // one exists. An unknown facility shows a warning and changes
                                // nothing. A facility lacking an option for the activity's type
                                // may get that option added on Yes; No changes nothing. Without a
                                // manager the ID is set unchecked.
                                Id<Facility> fId = Id.createId(valStr.trim(), Facility.class);
                                if (facilitiesManager != null) {
                                    Facility f = facilitiesManager.getFacilities().getFacilities().get(fId);
                                    if (f == null) {
                                        JOptionPane.showMessageDialog(null, "Facility '" + fId + "' does not exist.", "Invalid Facility", JOptionPane.WARNING_MESSAGE);
                                        return;
                                    }
                                    boolean hasOption = f.getFacilityActivityOptions().stream().anyMatch(o -> o.getActivityType().equals(act.getType()));
                                    if (!hasOption) {
                                        int response = JOptionPane.showConfirmDialog(null, "Facility '" + fId + "' exists but does not have activity option '" + act.getType() + "'.\nAdd this option to the facility?", "Missing Activity Option", JOptionPane.YES_NO_OPTION);
                                        if (response == JOptionPane.YES_OPTION) {
                                            f.addFacilityActivityOption(new FacilityActivityOption(act.getType()));
                                            // The activity is moved to the facility's coordinate
                                            // so its position matches the facility it now refers
                                            // to.
                                            act.setCoord(f.getCoord());
                                            act.setFacilityId(fId);
                                        } else {
                                            return;
                                        }
                                    } else {
                                        act.setCoord(f.getCoord());
                                        act.setFacilityId(fId);
                                    }
                                } else {
                                    act.setFacilityId(fId);
                                }
                            }
                        }
                        break;
                    }
                    case 8:
                        // The trimmed text is checked for emptiness, and the link id is created
                        // from the trimmed text.
                        if (element instanceof PlanActivity) { if (valStr.trim().isEmpty()) { ((PlanActivity) element).setLinkId(null); } else { ((PlanActivity) element).setLinkId(Id.createIdForLink(valStr.trim())); } }
                        break;
                    case 9: {
                        if (element instanceof PlanActivity act) {
                            // Non-numeric text throws NumberFormatException, which the catch below
                            // reports. Y is kept, or taken as 0.0 when there is no coordinate; for
                            // example, entering 5 with no coordinate gives (5, 0).
                            double newX = Double.parseDouble(valStr);
                            double oldY = (act.getCoord() != null) ? act.getCoord().getY() : 0.0;
                            act.setCoord(new MStudioCoord(newX, oldY));
                        }
                        break;
                    }
                    case 10: {
                        if (element instanceof PlanActivity act) {
                            // Mirrors the X column: X is kept, or taken as 0.0 when there is no
                            // coordinate.
                            double newY = Double.parseDouble(valStr);
                            double oldX = (act.getCoord() != null) ? act.getCoord().getX() : 0.0;
                            act.setCoord(new MStudioCoord(oldX, newY));
                        }
                        break;
                    }
                    case 11:
                        // Empty text removes the routingMode attribute from the leg rather than
                        // storing an empty string.
                        if (element instanceof PlanLeg) { if (valStr.trim().isEmpty()) { ((PlanLeg) element).getAttributes().removeAttribute("routingMode"); } else { ((PlanLeg) element).setRoutingMode(valStr.trim()); } }
                        break;
                }
                // Reached only when no exception occurred and no early return was taken, so
                // rejected edits do not fire a cell update.
                fireTableCellUpdated(rowIndex, columnIndex);
                if (networkPanel != null) {
                    networkPanel.onDataChanged();
                }
            } catch (Exception e) {
                // The message has no parent component, so JOptionPane uses its default frame; the
                // recorded state stays on the undo stack.
                JOptionPane.showMessageDialog(null, "Invalid value entered: " + e.getMessage(), "Input Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
