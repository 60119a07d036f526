/*
 * Presents a modal editor for one transit route's stop sequence and departures, backed by two
 * editable tables whose rows are copies of the route's data. The constructor turns each
 * PtRouteStop into a TransitRouteStopData row and each PtDeparture into a DepartureData row.
 * Listeners on both table models set a dirty flag that Apply, OK, Cancel and the window close
 * button all check. applyChanges validates the offsets, records an undo snapshot, then writes
 * stops and then departures back through TransitManager, keeping each returned route as the new
 * working copy before refreshing the map panel. A separate non-modal review window proposes this
 * route's stop times, shifted by an anchor offset, for other routes of the same line and applies
 * only the rows the user leaves ticked.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.transit.TransitManager.DepartureData;
import de.quavario.studio.transit.TransitManager.TransitRouteStopData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Dialog to edit the schedule (stops, offsets, departures, vehicles) of a
 * single transit route. All data exchanged with the model goes through
 * {@link TransitManager}.
 */
public class EditorDialogSchedule extends JDialog {
	private static final long serialVersionUID = 1L;

    // Core instance variables
    private PtRoute transitRouteWorkingCopy; // The route being edited
    private TransitManager transitManager; // Manager for transit operations
    private QuavaRioPanel networkPanel;  // Panel for visual feedback

    // UI Components
    private JTable stopsTable;
    /**
     * The stops model is replaced by applyChanges after a shift or reorder, so the undo and redo
     * key actions reach it through a supplier that reads this field at key-press time rather than
     * capturing the first instance.
     */
    private StopsTableModel stopsTableModel;
    private JTable departuresTable;
    private DeparturesTableModel departuresTableModel;

    /**
     * These two combos are fields rather than locals so updateVehicleComboBoxForSelectedType can
     * reach them. addDeparture rebuilds both on every call, and they stay null until its first
     * run, a case the update method checks for.
     */
    private JComboBox<VehicleTypeWrapper> vehicleTypeComboBoxForNewDeparture;
    private JComboBox<VehicleWrapper> vehicleComboBoxForNewDeparture;
    
    // Flag to track if changes have been made
    private boolean hasUnsavedChanges = false;
    
    // Store if changes were successfully applied, so caller knows if refresh is needed
    private boolean wasModifiedAndSaved = false;
    
    /**
     * Becomes true after a successful applyChanges, or after the review window writes at least one
     * other route. Nothing in this class sets it back to false.
     */
    public boolean wasModifiedAndSaved() {
        return wasModifiedAndSaved;
    }

    // Map to store attribute column classes for departures, shared with the table model
    static final Map<String, Class<?>> departureAttributeColumnClasses = new HashMap<>();

    // Wrapper for VehicleType to display its ID in JComboBox
    // and to be used as the base for VehicleId column editor options
    static class VehicleTypeWrapper {
        /**
         * May be null; it then renders as "None", and the Vehicle Type column editor uses such an
         * item when no vehicle types exist.
         */
        VehicleType type;
        public VehicleTypeWrapper(VehicleType type) { this.type = type; }
        @Override public String toString() { return type != null ? type.getId().toString() : "None"; }
        /**
         * Equality goes by type id, so a wrapper created fresh for a type matches an existing
         * combo item for the same id. Two wrappers holding null are equal, and null never equals a
         * real type.
         */
        @Override public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            VehicleTypeWrapper other = (VehicleTypeWrapper) obj;
            if (type == null) return other.type == null;
            if (other.type == null) return false;
            return type.getId().equals(other.type.getId());
        }
        /**
         * Uses the id's hash to stay consistent with equals, and 0 for the null "None" wrapper.
         */
        @Override public int hashCode() {
            return type != null ? type.getId().hashCode() : 0;
        }
    }

    // Wrapper for Vehicle to display its ID in JComboBox
    static class VehicleWrapper {
        /**
         * A null vehicle is the "None" entry that updateVehicleComboBoxForSelectedType always puts
         * at index 0 of the new-departure vehicle combo.
         */
        Vehicle vehicle;
        public VehicleWrapper(Vehicle vehicle) { this.vehicle = vehicle; }
        @Override public String toString() { return vehicle != null ? vehicle.getId().toString() : "None"; }
        /**
         * Compared by vehicle id, which lets updateVehicleComboBoxForSelectedType find the
         * previously chosen vehicle again among freshly created wrappers after it rebuilds the
         * list.
         */
        @Override public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            VehicleWrapper other = (VehicleWrapper) obj;
            if (vehicle == null) return other.vehicle == null;
            if (other.vehicle == null) return false;
            return vehicle.getId().equals(other.vehicle.getId());
        }
        @Override public int hashCode() {
            return vehicle != null ? vehicle.getId().hashCode() : 0;
        }
    }
    
	/**
	 * Class constructor.
	 * @param parent The parent window, used for dialog positioning and modality.
	 * @param route the {@link PtRoute} the dialog works on
	 * @param manager the {@link TransitManager} model bridge used for all schedule operations
	 * @param net the {@link Network}
	 * @param panel the {@link QuavaRioPanel}, used for visual feedback (highlighting, refresh)
	 */
	public EditorDialogSchedule(JFrame parent, PtRoute route, TransitManager manager, Network net, QuavaRioPanel panel) {
        // The route must be non-null because its id goes into the title here, and the true
        // argument makes the dialog modal to its parent frame.
        super(parent, "Edit Schedule for Route: " + route.getId(), true);
        this.transitRouteWorkingCopy = route;
        this.transitManager = manager;
        this.networkPanel = panel;

        setSize(800, 600);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());

        JTabbedPane tabbedPane = new JTabbedPane();

        // --- Stops Tab ---
        JPanel stopsPanel = new JPanel(new BorderLayout(5,5));
        // Absent optional offsets and a null minimum stop duration become NaN. The rest of the
        // class treats NaN as undefined: validation skips such values and the review window shows
        // them as "Undef".
        List<TransitRouteStopData> stopDataList = new ArrayList<>();
        for (PtRouteStop trs : transitRouteWorkingCopy.getPtRouteStops()) { // Use transitRouteWorkingCopy
            stopDataList.add(new TransitRouteStopData(
                trs.getPtStopFacility().getId(),
                trs.getArrivalTimeOffset().orElse(Double.NaN),
                trs.getDepartureTimeOffset().orElse(Double.NaN),
                trs.isAwaitPtDeparture(),
                trs.getMinimumStopDuration() != null ? trs.getMinimumStopDuration() : Double.NaN,
                trs.isAllowBoarding(),
                trs.isAllowAlighting()
            ));
        }
        // The model gets the stop rows together with the schedule's facility map.
        stopsTableModel = new StopsTableModel(stopDataList, transitManager.getTransitSchedule().getFacilities());
        stopsTable = new JTable(stopsTableModel);
        stopsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // "Column width" menu for the stops table.
        MStudioTableUtils.setupColumnWidthMenu(stopsTable);
        // Table keys (Delete / Backspace = remove stop, Ctrl+Z / Ctrl+Y = stop edit undo/redo).
        installStopsTableKeys(stopsTable, this::removeStopAction, () -> stopsTableModel);
        // The popup check runs on both press and release because platforms differ on which of the
        // two events reports isPopupTrigger.
        stopsTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e) { showPopup(e); }
            public void mouseReleased(java.awt.event.MouseEvent e) { showPopup(e); }
            private void showPopup(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // Move selection to the right-clicked row (preserving an existing multi-selection).
                    int row = stopsTable.rowAtPoint(e.getPoint());
                    if (row >= 0 && !stopsTable.isRowSelected(row)) {
                        stopsTable.changeSelection(row, Math.max(0, stopsTable.columnAtPoint(e.getPoint())), false, false);
                    }
                    // Returns when the click landed below the last row and no row was selected
                    // before.
                    if (stopsTable.getSelectedRow() == -1) return;
                    JPopupMenu popup = new JPopupMenu();
                    JMenuItem copyIdItem = new JMenuItem("Copy Stop ID");
                    copyIdItem.addActionListener(evt -> {
                        // Only the lead selected row is copied, even when several rows are
                        // selected. Model column 0 holds the stop id.
                        int modelRow = stopsTable.convertRowIndexToModel(stopsTable.getSelectedRow());
                        Object idValue = stopsTableModel.getValueAt(modelRow, 0); // Stop ID column
                        if (idValue != null) {
                            StringSelection selection = new StringSelection(idValue.toString());
                            // The StringSelection serves as both the transferred content and the
                            // clipboard owner.
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
                        }
                    });
                    popup.add(copyIdItem);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        stopsPanel.add(new JScrollPane(stopsTable), BorderLayout.CENTER);

        JPanel stopsControlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addStopButton = new ButtonUtils().createActionButtonWithIcon("Add Stop to Route", "add.svg", 24);
        addStopButton.addActionListener(this::addStopAction);
        JButton removeStopButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Stop(s) from Route", "delete.svg", 24);
        removeStopButton.addActionListener(this::removeStopAction);
        JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show Selected Stop on Map", "show_on_map.svg", 24);
        showOnMapButton.addActionListener(e -> showSelectedStopOnMap());
        
        // Opens the flow that copies this route's stop times onto other routes of the same line,
        // through applyTimesToOtherRoutesAction and the review window.
        JButton applyToOtherRoutesBtn = new ButtonUtils().createActionButtonWithIcon("Apply Times to Other Routes", "copy.svg", 24);
        applyToOtherRoutesBtn.addActionListener(this::applyTimesToOtherRoutesAction);
        
        stopsControlPanel.add(addStopButton);
        stopsControlPanel.add(removeStopButton);
        stopsControlPanel.add(showOnMapButton);
        stopsControlPanel.add(applyToOtherRoutesBtn);
        stopsPanel.add(stopsControlPanel, BorderLayout.SOUTH);
        tabbedPane.addTab("Stops", stopsPanel);

        // --- Departures Tab ---
        JPanel departuresPanel = new JPanel(new BorderLayout());
        List<DepartureData> departureDataList = new ArrayList<>();
        for (PtDeparture dep : transitRouteWorkingCopy.getPtDepartures().values()) { // Use transitRouteWorkingCopy
            // The inner-class syntax ties each row to this manager instance. The departure's
            // attributes are put one by one into the row's own attribute container, and the route
            // itself is written only through updateRouteDepartures in applyChanges.
            DepartureData dd = transitManager.new DepartureData(dep.getDepartureTime(), dep.getVehicleId(), dep.getChainedDepartures());
            dep.getAttributes().getAsMap().forEach(dd.attributes::putAttribute);
            departureDataList.add(dd);
        }
        departuresTableModel = new DeparturesTableModel(departureDataList, transitManager);
        departuresTable = new JTable(departuresTableModel);
        departuresTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Needs departuresTable to exist, because it installs editors on view columns 1 and 2 of
        // its column model.
        setupDepartureTableEditors();
        // Install the right-click context menu with "Duplicate" functionality
        addDepartureTableContextMenu();
        addDepartureTableHeaderRightClickListener(); // Header menu for column widths and formatting
        departuresPanel.add(new JScrollPane(departuresTable), BorderLayout.CENTER);
        JPanel departuresControlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addDepartureButton = new ButtonUtils().createActionButtonWithIcon("Add Departure", "add.svg", 24);
        addDepartureButton.addActionListener(e -> addDeparture());
        
        JButton addMultipleButton = new ButtonUtils().createActionButtonWithIcon("Add Multiple Departures", "add_multiple.svg", 24);
        addMultipleButton.addActionListener(e -> addMultipleDeparturesAction());
        
        JButton removeDepartureButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Departure(s)", "delete.svg", 24);
        removeDepartureButton.addActionListener(e -> removeSelectedDeparture());
        
        JButton addDepAttrBtn = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.png", 24);
        addDepAttrBtn.addActionListener(e -> addDepartureAttributeAction());
        
        JButton removeDepAttrBtn = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.png", 24);
        removeDepAttrBtn.addActionListener(e -> removeDepartureAttributeAction());
        
        departuresControlPanel.add(addDepartureButton);
        departuresControlPanel.add(addMultipleButton);
        departuresControlPanel.add(removeDepartureButton);
        departuresControlPanel.add(addDepAttrBtn);
        departuresControlPanel.add(removeDepAttrBtn);
        departuresPanel.add(departuresControlPanel, BorderLayout.SOUTH);
        tabbedPane.addTab("Departures", departuresPanel);

        add(tabbedPane, BorderLayout.CENTER);

        // Listener to detect changes in the tables
        stopsTableModel.addTableModelListener(e -> hasUnsavedChanges = true);
        // Every model event marks the dialog dirty, including attribute refreshes and added or
        // removed rows. applyChanges reattaches the stops listener when it swaps in a new stops
        // model.
        departuresTableModel.addTableModelListener(e -> hasUnsavedChanges = true);
        
        // --- Bottom Buttons ---
        JPanel bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton applyButton = new JButton("Apply");
        // Apply keeps the dialog open, while OK closes it, but only after applyChanges succeeds. A
        // validation error or a cancelled sequence prompt leaves the dialog open in both cases.
        applyButton.addActionListener(e -> applyChanges(false));
        bottomButtonPanel.add(applyButton);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> applyChanges(true));
        bottomButtonPanel.add(okButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancel());
        bottomButtonPanel.add(cancelButton);
        add(bottomButtonPanel, BorderLayout.SOUTH);
        // Handle window close button
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // The close button is routed through cancel() so unsaved edits trigger the prompt, and
        // DO_NOTHING_ON_CLOSE stops Swing from hiding the dialog first.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                cancel();
            }
        });

        // Close on Ctrl/Cmd+W.
        UIUtils.addCloseOnWShortcut(this);
	}


    /**
     * Installs stop-table key bindings that act only while no cell is being edited:
     *  - Delete / Backspace        -> remove the selected stops (confirmation dialog shown)
     *  - Ctrl+Z / Ctrl+Y / Shift+Z -> undo / redo edits of the Stops table
     * Pasting (Ctrl+V) is set up via MStudioTableUtils.setupPasteShortcut.
     */
    static void installStopsTableKeys(JTable table, java.util.function.Consumer<ActionEvent> removeAction,
                                       java.util.function.Supplier<StopsTableModel> model) {
        // Cell selection is switched on for whatever table this static helper is given, so it
        // changes selection behaviour as well as key handling.
        table.setCellSelectionEnabled(true);
        // Ctrl+V / Cmd+V pastes a copied rectangular block of cells.
        MStudioTableUtils.setupPasteShortcut(table);
        // Platform-aware accelerators (Cmd on macOS, Ctrl elsewhere) plus the plain Ctrl variants.
        int menu = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        int ctrl = java.awt.event.InputEvent.CTRL_DOWN_MASK;
        int shift = java.awt.event.InputEvent.SHIFT_DOWN_MASK;
        // WHEN_FOCUSED bindings fire only while the table itself holds focus. The isEditing checks
        // in the actions also keep Delete and Backspace from removing rows while a cell editor is
        // open.
        InputMap im = table.getInputMap(JComponent.WHEN_FOCUSED);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeStops");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "removeStops");
        // Both the platform menu mask and plain Ctrl are bound. Where the menu mask is Ctrl, the
        // second put simply replaces an identical keystroke with the same action name.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu), "undoStops");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, ctrl), "undoStops");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, menu), "redoStops");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, ctrl), "redoStops");
        // Shift plus menu key plus Z is a second redo binding, next to the menu-key and Ctrl
        // variants of Y.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, menu | shift), "redoStops");
        table.getActionMap().put("removeStops", new AbstractAction() {
            // removeAction receives the key event, so the same handler serves both the button and
            // the keyboard.
            public void actionPerformed(ActionEvent e) { if (!table.isEditing()) removeAction.accept(e); }
        });
        table.getActionMap().put("undoStops", new AbstractAction() {
            // The supplier is read on every key press, so undo and redo act on whichever stops
            // model the dialog currently holds.
            public void actionPerformed(ActionEvent e) { if (!table.isEditing()) model.get().undo(); }
        });
        table.getActionMap().put("redoStops", new AbstractAction() {
            public void actionPerformed(ActionEvent e) { if (!table.isEditing()) model.get().redo(); }
        });
    }

    /**
     * Handle cancel with unsaved changes prompt.
     */
    private void cancel() {
        // With nothing changed, the dialog closes at once and no prompt is shown.
        if (!hasUnsavedChanges) {
            dispose();
            return;
        }

        // There are three outcomes. CANCEL keeps the dialog open. SAVE_AND_CLOSE applies the edits
        // and closes only if applyChanges succeeds. Any other answer discards the edits and
        // closes.
        MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);
        if (decision == MStudioTableUtils.CloseDecision.CANCEL) return;
        if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            applyChanges(true);
        } else {
            dispose();
        }
    }
    
	private void addDepartureAttributeAction() {
        // 1. Gather existing attribute keys
        List<String> existingKeys = departuresTableModel.getAttributeColumnKeys();

        // 2. Show the dialog. The current class of an existing key defaults to String; null means "not yet present".
        DialogNewAttribute.Result input = DialogNewAttribute.show(this,
                "Add/Edit Departure Attribute",
                existingKeys,
                k -> existingKeys.contains(k)
                        ? departureAttributeColumnClasses.getOrDefault(k, java.lang.String.class)
                        : null,
                true);
        // Returning here leaves both the rows and the static column-class map untouched.
        if (input == null) return; // User cancelled

        String key = input.name();
        Object value = input.value();

        // 4. Apply the attribute
        int[] selectedViewRows = departuresTable.getSelectedRows();
        // Check if there is a selection
        if (selectedViewRows.length > 0) {
            // APPLY TO SELECTED ROWS
            departureAttributeColumnClasses.put(key, input.type().javaClass());
            // The column class goes into a static map, so every instance of this dialog sees it.
            // It is recorded only when the attribute is actually written to rows.
            for (int viewRow : selectedViewRows) {
                int modelRow = departuresTable.convertRowIndexToModel(viewRow);
                // Converting view rows to model rows keeps this loop correct if a row sorter is
                // ever attached. Without one, both indices are the same.
                DepartureData dd = departuresTableModel.getDepartureDataAt(modelRow);
                dd.attributes.putAttribute(key, value);
            }
        } else {
            // With no selection the user must confirm a bulk write. Answering No writes nothing,
            // although the table refresh below still runs.
            int choice = JOptionPane.showConfirmDialog(this,
                    "No departures selected. Apply this attribute to all departures?",
                    "Confirm Bulk Edit",
                    JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                // APPLY TO ALL ROWS
                departureAttributeColumnClasses.put(key, input.type().javaClass());
                for (int i = 0; i < departuresTableModel.getRowCount(); i++) {
                    DepartureData dd = departuresTableModel.getDepartureDataAt(i);
                    dd.attributes.putAttribute(key, value);
                }
            }
        }

        // 5. Refresh the table
        departuresTableModel.refreshAttributes();
    }
	
	private void applyTimesToOtherRoutesAction(ActionEvent e) {
	    // 0. Pre-Check: Ensure we don't copy unsaved data
	    if (stopsTable.isEditing()) {
	        // Commits a half-typed cell so that its value reaches the model and sets the dirty
	        // flag before that flag is checked.
	        stopsTable.getCellEditor().stopCellEditing();
	    }
	    
	    if (hasUnsavedChanges) {
	        int confirm = JOptionPane.showConfirmDialog(this,
	                "You have unsaved changes in the current route. Please apply these changes before copying times to other routes.\n\nDo you want to apply changes now?",
	                "Unsaved Changes", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	        
	        if (confirm == JOptionPane.YES_OPTION) {
	            // applyChanges clears hasUnsavedChanges only on success, so the flag still being
	            // set afterwards means validation failed or the user cancelled.
	            applyChanges(false);
	            // If applyChanges failed (e.g. validation error), we abort.
	            if (hasUnsavedChanges) return; 
	        } else {
	            return;
	        }
	    }

	    // 1. Identify the Parent Line
	    PtLine parentLine = transitManager.findParentLine(transitRouteWorkingCopy.getId());
	    // Without a parent line there are no sibling routes to compare against, so the action
	    // stops here.
	    if (parentLine == null) {
	        JOptionPane.showMessageDialog(this, "Could not find parent line for this route.", "Error", JOptionPane.ERROR_MESSAGE);
	        return;
	    }

	    // 2. Get Reference Data (Current Table State)
	    List<Id<PtStopFacility>> refStopIds = transitRouteWorkingCopy.getPtRouteStops().stream()
	            .map(s -> s.getPtStopFacility().getId())
	            .collect(Collectors.toList());
	    // refStopIds come from the route object and refData from the table. After the apply step
	    // above, both describe the same stop sequence.
	    List<TransitRouteStopData> refData = stopsTableModel.getAllStopData();

	    // 3. Find and Split Other Routes into Eligible vs Incompatible
	    List<PtRoute> allOtherRoutes = parentLine.getRoutes().values().stream()
	            .filter(r -> !r.getId().equals(transitRouteWorkingCopy.getId()))
	            .sorted(Comparator.comparing(r -> r.getId().toString()))
	            .collect(Collectors.toList());

	    List<PtRoute> eligibleRoutes = new ArrayList<>();
	    List<PtRoute> incompatibleRoutes = new ArrayList<>();

	    // A route is eligible if some ordered pair of its stops appears in the reference in the
	    // same order. For example, with reference A,B,C, candidate X,B,C qualifies through the
	    // pair (B,C) at indices 1 and 2, while candidate C,B fails because indexOf(C)=2 is not
	    // below lastIndexOf(B)=1.
	    for (PtRoute r : allOtherRoutes) {
	        List<Id<PtStopFacility>> candStopIds = r.getPtRouteStops().stream()
	                .map(s -> s.getPtStopFacility().getId())
	                .collect(Collectors.toList());

	        boolean hasValidPair = false;
	        // Check if there is at least ONE pair (i, j) in candidate that exists in ref with correct order
	        for (int i = 0; i < candStopIds.size() - 1; i++) {
	            Id<PtStopFacility> stop1 = candStopIds.get(i);
	            for (int j = i + 1; j < candStopIds.size(); j++) {
	                Id<PtStopFacility> stop2 = candStopIds.get(j);
	                int idx1 = refStopIds.indexOf(stop1);
	                // Taking the first index for the earlier stop and the last index for the later
	                // stop makes reference routes that visit a stop twice match as generously as
	                // possible.
	                int idx2 = refStopIds.lastIndexOf(stop2);

	                if (idx1 != -1 && idx2 != -1 && idx1 < idx2) {
	                    hasValidPair = true;
	                    break;
	                }
	            }
	            if (hasValidPair) break;
	        }

	        if (hasValidPair) {
	            eligibleRoutes.add(r);
	        } else {
	            incompatibleRoutes.add(r);
	        }
	    }

	    // When nothing is eligible, the message lists the incompatible routes, or "- None", and no
	    // review window opens.
	    if (eligibleRoutes.isEmpty()) {
	        String msg = "No other routes in this line share at least one common stop pair in the same direction.\n\n" +
	                     "Incompatible routes (must be adjusted manually):\n" +
	                     (incompatibleRoutes.isEmpty() ? "- None" : "- " + incompatibleRoutes.stream()
					.map(r -> r.getId().toString())
					.collect(Collectors.joining("\n- ")));
	        JOptionPane.showMessageDialog(this, msg, "Info", JOptionPane.INFORMATION_MESSAGE);
	        return;
	    }

	    // 4. Select Routes (Only Eligible)
	    JList<PtRoute> routeList = new JList<>(eligibleRoutes.toArray(new PtRoute[0]));
	    // The renderer shows route ids instead of PtRoute.toString().
	    routeList.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof PtRoute)
					setText(((PtRoute) value).getId().toString());
				return this;
			}
		});
	    routeList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	    // Every eligible route starts selected, so confirming without changes targets them all.
	    routeList.setSelectionInterval(0, eligibleRoutes.size() - 1); // Select all by default

	    JScrollPane scrollPane = new JScrollPane(routeList);
	    scrollPane.setPreferredSize(new Dimension(350, 200));
	    
	    // The list is embedded as the message of a confirm dialog, and anything other than OK,
	    // including closing the dialog, aborts.
	    int result = JOptionPane.showConfirmDialog(this, scrollPane, "Select Routes to Apply Times To", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	    if (result != JOptionPane.OK_OPTION) return;

	    List<PtRoute> selectedRoutes = routeList.getSelectedValuesList();
	    if (selectedRoutes.isEmpty()) return;

	    // 5. Build and show the review window
	    JFrame summaryWindow = buildProposedTimesReviewWindow(parentLine, refStopIds, refData, selectedRoutes, eligibleRoutes, incompatibleRoutes);
	    // The window is non-modal, so this method returns while the user is still reviewing, and
	    // the changes are written later by its Apply button.
	    summaryWindow.setVisible(true);
	    summaryWindow.toFront();
	}

	/**
	 * Builds the non-modal "Review & Apply Proposed Times" window for the routes the user chose in
	 * {@link #applyTimesToOtherRoutesAction(java.awt.event.ActionEvent)} — one tab per route with a per-stop
	 * "Apply" checkbox and a proposed-times diff, plus a shared Overview tab. On Apply it calls
	 * {@link TransitManager#updateRouteStops} for every route whose applied stops differ from the original
	 * and refreshes the map. The window is returned without {@code setVisible(true)}.
	 */
	JFrame buildProposedTimesReviewWindow(PtLine parentLine, List<Id<PtStopFacility>> refStopIds,
			List<TransitRouteStopData> refData, List<PtRoute> selectedRoutes, List<PtRoute> eligibleRoutes,
			List<PtRoute> incompatibleRoutes) {

	    // 6. Compute Proposed Times
	    class RouteProposal {
	        /**
	         * Holds one target route's review state. originalStops, proposedStops and the table
	         * rows run in parallel, so row i of the table describes entry i of both lists.
	         */
	        PtRoute route;
	        DefaultTableModel tableModel;
	        JTable table;
	        List<TransitRouteStopData> originalStops = new ArrayList<>();
	        List<TransitRouteStopData> proposedStops = new ArrayList<>();
	        /**
	         * Set by Apply for every proposal. Once set, the Apply column is no longer editable
	         * and is drawn disabled.
	         */
	        boolean isLocked = false;
	        // Disables this tab's own buttons after Apply. Wired when the tab is built.
	        Runnable onLock = () -> {};
	    }
	    List<RouteProposal> proposals = new ArrayList<>();
	    JTabbedPane summaryTabbedPane = new JTabbedPane();

	    // Lists eligible routes the user unticked, for the Overview tab only.
	    List<String> unselectedRoutes = eligibleRoutes.stream().filter(r -> !selectedRoutes.contains(r)).map(r -> r.getId().toString()).collect(Collectors.toList());

	    // Compares the formatted strings. When they differ, it returns HTML that strikes through
	    // the old value and bolds the new one, so "08:00:00" and "08:05:00" show both. Equal
	    // strings, including "Undef" on both sides, pass through as plain text.
	    BiFunction<String, String, String> formatCell = (oldVal, newVal) -> {
	        if (!oldVal.equals(newVal)) {
                return "<html><s><font color='#777777'>" + oldVal + "</font></s> &nbsp;<b>" + newVal + "</b></html>";
            }
	        return newVal;
	    };

	    // Helper to create tab content
	    for (PtRoute targetRoute : selectedRoutes) {
	        RouteProposal proposal = new RouteProposal();
	        proposal.route = targetRoute;

	        String[] colNames = { "Apply", "Stop ID", "Stop Name", "Arrival", "Departure", "Await Dep.", "Min. Stop", "Boarding", "Alighting", "Status" };
	        DefaultTableModel summaryModel = new DefaultTableModel(colNames, 0) {
	            // Only the Apply checkbox column can be edited, and only until the tab is locked.
	            public boolean isCellEditable(int row, int column) { return column == 0 && !proposal.isLocked; }
	            // Declaring column 0 as Boolean gives it the checkbox renderer and editor. It also
	            // keeps that column out of the Object renderer that colours rows below.
	            public Class<?> getColumnClass(int column) { return column == 0 ? Boolean.class : String.class; }
	        };
	        proposal.tableModel = summaryModel;

	        boolean routeHasProposedChanges = false;
	        Id<PtStopFacility> anchorStopId = null;
	        // NaN means no anchor was found. In that case no stop is matched against the reference
	        // and every row keeps its original values.
	        double globalShift = Double.NaN;

	        // Anchor Logic (Must exist now)
	        List<PtRouteStop> candStops = targetRoute.getPtRouteStops();
	        // The anchor is the first stop of the target route, in its own order, that occurs
	        // anywhere in the reference route.
	        for (PtRouteStop s : candStops) {
	            Id<PtStopFacility> facId = s.getPtStopFacility().getId();
	            if (refStopIds.contains(facId)) { anchorStopId = facId; break; }
	        }

	        if (anchorStopId != null) {
	            Id<PtStopFacility> finalAnchor = anchorStopId;
	            PtRouteStop candAnchor = candStops.stream().filter(s -> s.getPtStopFacility().getId().equals(finalAnchor)).findFirst().orElse(null);
	            TransitRouteStopData refAnchor = refData.stream().filter(sd -> sd.facilityId.equals(finalAnchor)).findFirst().orElse(null);
	            if (candAnchor != null && refAnchor != null) {
	                double cArr = candAnchor.getArrivalTimeOffset().orElse(Double.NaN);
	                double cDep = candAnchor.getDepartureTimeOffset().orElse(Double.NaN);
	                // The shift aligns the anchor stop. For example, a reference anchor arriving
	                // at 600 s and a target anchor arriving at 900 s give a shift of 300.
	                // Departures are used when either arrival is undefined, and the shift is 0
	                // when both kinds are undefined.
	                if (!Double.isNaN(cArr) && !Double.isNaN(refAnchor.arrivalOffset)) { globalShift = cArr - refAnchor.arrivalOffset; }
	                else if (!Double.isNaN(cDep) && !Double.isNaN(refAnchor.departureOffset)) { globalShift = cDep - refAnchor.departureOffset; }
	                else globalShift = 0;
	            }
	        }

	        // Carries the change of the last matched stop forward to the target's following stops
	        // that have no reference match.
	        double accumulatedDelta = 0;
	        // Lets a forward search keep matches in order when the reference visits the same
	        // facility more than once.
	        int lastRefIndex = -1;

	        for (PtRouteStop targetStop : candStops) {
	            Id<PtStopFacility> facId = targetStop.getPtStopFacility().getId();
	            PtStopFacility facObj = transitManager.getTransitSchedule().getFacilities().get(facId);
	            String stopName = (facObj != null && facObj.getPtStopName() != null) ? facObj.getPtStopName() : "";

	            double oldArr = targetStop.getArrivalTimeOffset().orElse(Double.NaN);
	            double oldDep = targetStop.getDepartureTimeOffset().orElse(Double.NaN);
	            boolean oldAwait = targetStop.isAwaitPtDeparture();
	            double oldMinStop = targetStop.getMinimumStopDuration() != null ? targetStop.getMinimumStopDuration() : Double.NaN;
	            boolean oldBoard = targetStop.isAllowBoarding();
	            boolean oldAlight = targetStop.isAllowAlighting();

	            double newArr = oldArr;
	            double newDep = oldDep;
	            boolean newAwait = oldAwait;
	            double newMinStop = oldMinStop;
	            boolean newBoard = oldBoard;
	            boolean newAlight = oldAlight;
	            String status = "Unchanged";

	            TransitRouteStopData refMatch = null;
	            // Searches only after the previous match first, so repeated facilities pair up in
	            // sequence.
	            for (int i = lastRefIndex + 1; i < refData.size(); i++) {
	                if (refData.get(i).facilityId.equals(facId)) {
	                    refMatch = refData.get(i);
	                    lastRefIndex = i;
	                    break;
	                }
	            }
	            // Falls back to the first occurrence anywhere, for example when the target visits
	            // stops in a different order. This fallback does not move lastRefIndex.
	            if (refMatch == null) {
	                for(int i = 0; i < refData.size(); i++) {
	                    if(refData.get(i).facilityId.equals(facId)) {
	                        refMatch = refData.get(i);
	                        break;
	                    }
	                }
	            }

	            // A matched stop takes every field from the reference, with both offsets moved by
	            // the anchor shift. Undefined reference offsets stay NaN.
	            if (refMatch != null && !Double.isNaN(globalShift)) {
	                newArr = refMatch.arrivalOffset + globalShift;
	                newDep = refMatch.departureOffset + globalShift;
	                newAwait = refMatch.awaitDeparture;
	                newMinStop = refMatch.minimumStopTime;
	                newBoard = refMatch.allowBoarding;
	                newAlight = refMatch.allowAlighting;

	                // The delta for later unmatched stops comes from the departure change, or else
	                // from the arrival change. If both are undefined, the earlier delta is kept.
	                if (!Double.isNaN(newDep) && !Double.isNaN(oldDep)) { accumulatedDelta = newDep - oldDep; }
	                else if (!Double.isNaN(newArr) && !Double.isNaN(oldArr)) { accumulatedDelta = newArr - oldArr; }

	                status = "Updated (Matched)";
	            } else if (accumulatedDelta != 0) {
	                // For example, a matched stop whose departure moves from 700 to 760 sets a
	                // delta of 60, so the next unmatched stop departing at 900 becomes 960.
	                // Unmatched stops before any match keep a delta of 0 and stay unchanged.
	                if (!Double.isNaN(oldArr)) newArr = oldArr + accumulatedDelta;
	                if (!Double.isNaN(oldDep)) newDep = oldDep + accumulatedDelta;
	                status = "Updated (Shifted)";
	            }

	            // Double.compare treats NaN as equal to NaN, so an offset that is undefined both
	            // before and after does not count as a change, which != would report.
	            boolean stopChanged = Double.compare(oldArr, newArr) != 0 || Double.compare(oldDep, newDep) != 0 ||
	                                  oldAwait != newAwait ||
	                                  Double.compare(oldMinStop, newMinStop) != 0 ||
	                                  oldBoard != newBoard || oldAlight != newAlight;

	            if (stopChanged) {
	                routeHasProposedChanges = true;
	            } else {
	                // Rows with no effective change get their status relabelled, which also
	                // replaces a "Shifted" status whose shift produced identical values.
	                status = (refMatch != null) ? "Unchanged (Already Match)" : "Not in Ref";
	            }

	            // These two lists, indexed like the table rows, are what the Apply handler picks
	            // between for each row.
	            proposal.originalStops.add(new TransitRouteStopData(facId, oldArr, oldDep, oldAwait, oldMinStop, oldBoard, oldAlight));
	            proposal.proposedStops.add(new TransitRouteStopData(facId, newArr, newDep, newAwait, newMinStop, newBoard, newAlight));

	            // Undefined offsets display as "Undef". Since formatCell compares these strings, a
	            // NaN-to-NaN cell is never marked as changed.
	            String oldArrStr = Double.isNaN(oldArr) ? "Undef" : MStudioTimeFormatUtils.writeTime(oldArr);
	            String newArrStr = Double.isNaN(newArr) ? "Undef" : MStudioTimeFormatUtils.writeTime(newArr);
	            String oldDepStr = Double.isNaN(oldDep) ? "Undef" : MStudioTimeFormatUtils.writeTime(oldDep);
	            String newDepStr = Double.isNaN(newDep) ? "Undef" : MStudioTimeFormatUtils.writeTime(newDep);

	            String oldMinStr = Double.isNaN(oldMinStop) ? "Undef" : MStudioTimeFormatUtils.writeTime(oldMinStop);
	            String newMinStr = Double.isNaN(newMinStop) ? "Undef" : MStudioTimeFormatUtils.writeTime(newMinStop);

	            // The Apply checkbox starts ticked only on rows whose proposal differs from the
	            // current values.
	            summaryModel.addRow(new Object[]{ stopChanged, facId.toString(), stopName, formatCell.apply(oldArrStr, newArrStr), formatCell.apply(oldDepStr, newDepStr), formatCell.apply(String.valueOf(oldAwait), String.valueOf(newAwait)), formatCell.apply(oldMinStr, newMinStr), formatCell.apply(String.valueOf(oldBoard), String.valueOf(newBoard)), formatCell.apply(String.valueOf(oldAlight), String.valueOf(newAlight)), status });
	        }

	        proposals.add(proposal);
	        JTable summaryTable = new JTable(summaryModel) {
				// Shows the Apply column as disabled once the tab is locked
	            @Override
				public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int column) {
	                java.awt.Component c = super.prepareRenderer(renderer, row, column);
	                // Renderer components are reused across cells, so the enabled state is reset
	                // in both branches and never stays disabled on other columns.
	                if(proposal.isLocked && column == 0) c.setEnabled(false);
	                else c.setEnabled(true);
	                return c;
	            }
	        };
	        // The widths follow the order of colNames, from Apply through Status.
	        summaryTable.getColumnModel().getColumn(0).setPreferredWidth(50);
	        summaryTable.getColumnModel().getColumn(1).setPreferredWidth(100);
	        summaryTable.getColumnModel().getColumn(2).setPreferredWidth(180);
	        summaryTable.getColumnModel().getColumn(3).setPreferredWidth(140);
	        summaryTable.getColumnModel().getColumn(4).setPreferredWidth(140);
	        summaryTable.getColumnModel().getColumn(5).setPreferredWidth(100);
	        summaryTable.getColumnModel().getColumn(6).setPreferredWidth(100);
	        summaryTable.getColumnModel().getColumn(7).setPreferredWidth(80);
	        summaryTable.getColumnModel().getColumn(8).setPreferredWidth(80);
	        summaryTable.getColumnModel().getColumn(9).setPreferredWidth(180);
	        summaryTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
	            @Override
	            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	                // The renderer reads the status from model column 9 of the row, so the
	                // background follows the row's status. A status starting with "Updated" is
	                // shown red, "Unchanged (Already Match)" green, and any other status uses the
	                // table's default colours.
	                String status = (String) table.getModel().getValueAt(table.convertRowIndexToModel(row), 9);
	                // Selected rows keep the selection colours so the selection stays visible. The
	                // other branches set both colours every time because the renderer component is
	                // shared between cells.
	                if (!isSelected) {
	                    if (status.startsWith("Updated")) { c.setBackground(new Color(255, 200, 200)); c.setForeground(Color.BLACK); }
	                    else if ("Unchanged (Already Match)".equals(status)) { c.setBackground(new Color(200, 255, 200)); c.setForeground(Color.BLACK); }
	                    else { c.setBackground(table.getBackground()); c.setForeground(table.getForeground()); }
	                } else { c.setBackground(table.getSelectionBackground()); c.setForeground(table.getSelectionForeground()); }
	                return c;
	            }
	        });
	        proposal.table = summaryTable;
	        // Per-tab bulk selection of the Apply checkboxes, with a live "x of N checked" count.
	        JButton checkAllBtn = new JButton("Check All");
	        checkAllBtn.setToolTipText("Tick the Apply checkbox of every stop shown in this tab");
	        JButton uncheckAllBtn = new JButton("Uncheck All");
	        uncheckAllBtn.setToolTipText("Clear the Apply checkbox of every stop shown in this tab");
	        JLabel checkedCountLabel = new JLabel();
	        // The label is recomputed on every model event, so toggling a single checkbox updates
	        // the "x of N checked" count.
	        Runnable refreshCheckedCount = () -> checkedCountLabel.setText(MStudioTableUtils.countCheckedRows(summaryModel, 0)
	                + " of " + summaryModel.getRowCount() + " checked");
	        refreshCheckedCount.run();
	        summaryModel.addTableModelListener(ev -> refreshCheckedCount.run());
	        checkAllBtn.addActionListener(ev -> MStudioTableUtils.setCheckboxForAllShownRows(summaryTable, 0, true));
	        uncheckAllBtn.addActionListener(ev -> MStudioTableUtils.setCheckboxForAllShownRows(summaryTable, 0, false));
	        MStudioTableUtils.installCheckboxSelectionMenu(summaryTable, 0, "Check Selected Row(s)", "Uncheck Selected Row(s)");
	        // The Apply handler runs this to disable the tab's bulk buttons, while isLocked covers
	        // the checkbox cells.
	        proposal.onLock = () -> { checkAllBtn.setEnabled(false); uncheckAllBtn.setEnabled(false); };

	        JPanel tabToolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
	        tabToolbar.add(checkAllBtn);
	        tabToolbar.add(uncheckAllBtn);
	        tabToolbar.add(checkedCountLabel);
	        JPanel tabPanel = new JPanel(new BorderLayout());
	        tabPanel.add(tabToolbar, BorderLayout.NORTH);
	        tabPanel.add(new JScrollPane(summaryTable), BorderLayout.CENTER);

	        String tabTitle = targetRoute.getId().toString();
	        // The suffix marks routes where no row differs from its current values.
	        if (!routeHasProposedChanges) {
                tabTitle += " (No Changes)";
            }
	        summaryTabbedPane.addTab(tabTitle, tabPanel);
	    }

	    // Overview Tab
	    StringBuilder overview = new StringBuilder();
	    overview.append("=== REVIEW PROPOSED CHANGES ===\n\n");
	    overview.append("Base Line ID:  ").append(parentLine.getId().toString()).append("\n");
	    overview.append("Base Route ID: ").append(transitRouteWorkingCopy.getId().toString()).append("\n");
	    overview.append("Total Stops in Base Route: ").append(refData.size()).append("\n");
	    overview.append("------------------------------------------------------------\n\n");
	    overview.append("Review the tabs above to accept or reject changes for specific routes and stops.\n");
	    overview.append("Use the 'Apply' checkboxes to confirm changes.\n\n");
	    overview.append("Routes skipped by user entirely:\n");
	    // The overview lists unticked eligible routes and incompatible routes so the user can see
	    // which routes still need manual work.
	    overview.append(unselectedRoutes.isEmpty() ? "- None\n" : "- " + String.join("\n- ", unselectedRoutes) + "\n");
	    overview.append("\nINCOMPATIBLE ROUTES (No common stop pair -> MUST BE ADJUSTED MANUALLY):\n");
	    List<String> incompIds = incompatibleRoutes.stream().map(r -> r.getId().toString()).collect(Collectors.toList());
	    overview.append(incompIds.isEmpty() ? "- None\n" : "- " + String.join("\n- ", incompIds) + "\n");

	    JTextArea overviewText = new JTextArea(overview.toString());
	    overviewText.setEditable(false);
	    overviewText.setFont(new Font("Monospaced", Font.PLAIN, 12));
	    overviewText.setMargin(new Insets(10, 10, 10, 10));
	    // The Overview tab is built after the route tabs but inserted at index 0 and selected, so
	    // it is what the window shows first.
	    summaryTabbedPane.insertTab("Overview", null, new JScrollPane(overviewText), "Summary of proposals", 0);
	    summaryTabbedPane.setSelectedIndex(0);

	    // 8. Summary Window (NON-MODAL: excluded from application modality, so other windows stay usable while reviewing)
	    JFrame summaryWindow = new JFrame("Review & Apply Proposed Times (Base: " + transitRouteWorkingCopy.getId() + ")");
	    summaryWindow.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
	    // Pressing X must only close the view; nothing is applied.
	    summaryWindow.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    // The wide window gives room for the ten summary columns with their preferred widths.
	    summaryWindow.setSize(1250, 600);
	    summaryWindow.setLocationRelativeTo(this);
	    summaryWindow.add(summaryTabbedPane, BorderLayout.CENTER);

	    JButton applyBtn = new JButton("Apply Checked Changes");
	    JButton closeBtn = new JButton("Cancel");

	    applyBtn.addActionListener(ev -> {
	        for (RouteProposal prop : proposals) {
	             // Commits a checkbox still being edited so its value is read below.
	             if (prop.table != null && prop.table.isEditing() && prop.table.getCellEditor() != null) prop.table.getCellEditor().stopCellEditing();
	        }

	        java.util.List<PtRoute> routesToRecord = new java.util.ArrayList<>();
            java.util.List<java.util.List<TransitRouteStopData>> finalStopsList = new java.util.ArrayList<>();
            java.util.List<RouteProposal> activeProposals = new java.util.ArrayList<>();
            
            // For each route, every row takes the proposed values if ticked and the original
            // values otherwise. The route is written only if at least one resulting row differs
            // from its original, yet every proposal is locked either way.
            for (RouteProposal prop : proposals) {
                List<TransitRouteStopData> finalStops = new ArrayList<>();
                boolean actuallyChanged = false;

                for (int i = 0; i < prop.tableModel.getRowCount(); i++) {
                    // Cells in column 0 hold Boolean values from addRow or the checkbox editor, so
                    // the unboxing cast matches that column.
                    boolean apply = (Boolean) prop.tableModel.getValueAt(i, 0);
                    TransitRouteStopData finalStop = apply ? prop.proposedStops.get(i) : prop.originalStops.get(i);
                    finalStops.add(finalStop);

                    TransitRouteStopData orig = prop.originalStops.get(i);
                    // Check if this specific stop deviates from the original
                    if (Double.compare(finalStop.arrivalOffset, orig.arrivalOffset) != 0 ||
                        Double.compare(finalStop.departureOffset, orig.departureOffset) != 0 ||
                        finalStop.awaitDeparture != orig.awaitDeparture ||
                        Double.compare(finalStop.minimumStopTime, orig.minimumStopTime) != 0 ||
                        finalStop.allowBoarding != orig.allowBoarding ||
                        finalStop.allowAlighting != orig.allowAlighting) {
                        actuallyChanged = true;
                    }
                }

                // ONLY apply if 'actuallyChanged' is True
                if (actuallyChanged) {
                    routesToRecord.add(prop.route);
                    finalStopsList.add(finalStops);
                    activeProposals.add(prop);
                }
                prop.isLocked = true;
                prop.onLock.run();
            }
            // A single undo snapshot covers all changed routes and is recorded before the first of
            // them is updated.
            int changedRouteCount = routesToRecord.size();
            if (changedRouteCount > 0) {
                networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(routesToRecord);
                for (int i = 0; i < changedRouteCount; i++) {
                    // Passes null where applyChanges passes the network panel. The panel refresh
                    // happens once below, after all routes have been written.
                    transitManager.updateRouteStops(activeProposals.get(i).route, finalStopsList.get(i), null);
                }
                wasModifiedAndSaved = true;
            }

	        // Immediate data and canvas refresh
	        if (changedRouteCount > 0 && networkPanel != null) {
				networkPanel.onDataChanged();
				networkPanel.getPainter().invalidateTransitLineCache(); networkPanel.getPainter().invalidateStopCache();
				networkPanel.repaint();
	        }

	        // Lock UI
	        applyBtn.setEnabled(false);
	        closeBtn.setText("Close");

	        // Repaint to show the locked tabs
	        summaryWindow.repaint();

	        // The message shows the count even when it is 0, which happens when every tick was
	        // cleared or no ticked row differed.
	        JOptionPane.showMessageDialog(summaryWindow,
				"Successfully updated " + changedRouteCount + " route(s).",
				"Apply Complete",
				JOptionPane.INFORMATION_MESSAGE);
	    });

	    closeBtn.addActionListener(ev -> summaryWindow.dispose());

	    JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    bottomPanel.add(applyBtn);
	    bottomPanel.add(closeBtn);
	    summaryWindow.add(bottomPanel, BorderLayout.SOUTH);

	    // The window is returned unshown; the caller sets it visible.
	    return summaryWindow;
	}
	
	
	private void removeDepartureAttributeAction() {
    // 1. Get all current attribute keys from the table model
    java.util.List<String> attributeKeys = departuresTableModel.getAttributeColumnKeys();
    // With no attribute columns there is nothing to offer, so the user gets a message instead of
    // an empty chooser.
    if (attributeKeys.isEmpty()) {
        JOptionPane.showMessageDialog(this, "There are no custom attributes to remove.", "No Attributes", JOptionPane.INFORMATION_MESSAGE);
        return;
    }

    // 2. Ask the user which attribute to remove
    JComboBox<String> keyComboBox = new JComboBox<>(attributeKeys.toArray(new String[0]));
    int result = JOptionPane.showConfirmDialog(this, keyComboBox, "Select Attribute to Remove", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (result == JOptionPane.OK_OPTION) {
        String keyToRemove = (String) keyComboBox.getSelectedItem();
        if (keyToRemove == null) return;

        // 3. Remove from the selected rows, or from all rows if none is selected
        int[] selectedViewRows = departuresTable.getSelectedRows();
        // Unlike adding an attribute, removal with no selection clears the key from every
        // departure without asking for confirmation.
        if (selectedViewRows.length > 0) {
            // REMOVE FROM SELECTED ROWS
            for (int viewRow : selectedViewRows) {
                int modelRow = departuresTable.convertRowIndexToModel(viewRow);
                DepartureData dd = departuresTableModel.getDepartureDataAt(modelRow);
                dd.attributes.removeAttribute(keyToRemove);
            }
        } else {
            // REMOVE FROM ALL ROWS
            for (int i = 0; i < departuresTableModel.getRowCount(); i++) {
                DepartureData dd = departuresTableModel.getDepartureDataAt(i);
                dd.attributes.removeAttribute(keyToRemove);
            }
        }

        // 4. Refresh the table
        departuresTableModel.refreshAttributes();
    }
}

	
	private void addDepartureTableHeaderRightClickListener() {
		// Remember the initial column widths for the column width menu items.
		MStudioTableUtils.trackInitialColumnWidths(departuresTable);
		departuresTable.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent e) { // Use mousePressed for popups
				// Only mousePressed is handled, and only the right button, so the menu appears on
				// press on every platform.
				if (javax.swing.SwingUtilities.isRightMouseButton(e)) {
					int viewColumn = departuresTable.columnAtPoint(e.getPoint());
					if (viewColumn == -1) return;

					// IMPORTANT: Convert view column index to model column index
					int modelColumn = departuresTable.convertColumnIndexToModel(viewColumn);
					JPopupMenu menu = new JPopupMenu(); // initializes the menu component
                    // Standard column width fitting items.
                    MStudioTableUtils.addFitColumnWidthItems(menu, departuresTable);
					// Only allow formatting for user-added attribute columns (which start after the 4 base columns)
					if (modelColumn >= 4) {
                        menu.addSeparator();
						JMenuItem setFormatItem = new JMenuItem("Set Column Format");
						setFormatItem.addActionListener(evt -> {
							String[] formats = { "String", "Integer", "Double", "Boolean" };
							String currentFormat = "String";
							// Any class other than Integer, Double or Boolean is offered as
							// "String" in the chooser.
							Class<?> currentClass = departuresTableModel.getColumnClass(modelColumn);
							if (currentClass.equals(Integer.class)) currentFormat = "Integer";
							else if (currentClass.equals(Double.class)) currentFormat = "Double";
							else if (currentClass.equals(Boolean.class)) currentFormat = "Boolean";
							String selectedFormat = (String) JOptionPane.showInputDialog(
								EditorDialogSchedule.this, "Select a format for '"
									+ departuresTable.getColumnName(viewColumn) + "'",
								"Set Column Format", JOptionPane.QUESTION_MESSAGE, null, formats,
								currentFormat);
							if (selectedFormat != null) {
								Class<?> formatClass = String.class;
								if (selectedFormat.equals("Integer")) formatClass = Integer.class;
								else if (selectedFormat.equals("Double")) formatClass = Double.class;
								else if (selectedFormat.equals("Boolean")) formatClass = Boolean.class;
								// Pass the reliable model column index to the table model
								departuresTableModel.setColumnClass(modelColumn, formatClass);
							}
						});
						menu.add(setFormatItem);
					}
					menu.show(departuresTable.getTableHeader(), e.getX(), e.getY());
				}
			}
		});
	}

	    private void showSelectedStopOnMap() {
	        // Only the lead selected row is shown on the map.
	        int viewRow = stopsTable.getSelectedRow();
	        if (viewRow == -1) {
	            JOptionPane.showMessageDialog(this, "Please select a stop to show on the map.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
	            return;
	        }
	        
	        if (networkPanel == null) {
	            JOptionPane.showMessageDialog(this, "Map panel is not available.", "Error", JOptionPane.ERROR_MESSAGE);
	            return;
	        }

			int modelRow = stopsTable.convertRowIndexToModel(viewRow);
			// Model column 0 holds the stop Id. If the value is not an Id, the method ends without
			// a message.
			Object idObj = stopsTableModel.getValueAt(modelRow, 0);
			if (idObj instanceof Id) {
				@SuppressWarnings("unchecked") Id<PtStopFacility> stopId = (Id<PtStopFacility>) idObj;
	            
	            PtStopFacility stop = transitManager.getTransitSchedule().getFacilities().get(stopId);
	            if (stop != null) {
	                if (stop.getCoord() == null) {
	                    JOptionPane.showMessageDialog(this, "Stop '" + stopId + "' has no coordinates defined.", "Invalid Data", JOptionPane.WARNING_MESSAGE);
	                    return;
	                }

	                // Hide the editor so the user interacts with the map
	                this.setVisible(false); 

	                // The finally block makes the editor visible again even if one of the map
	                // calls throws.
	                try {
	                    // 1. Clear selection to remove any previous large "chosen" marks
	                	networkPanel.getSelectionModel().clearSelection();

	                    // 2. Center map on the stop and select it
						networkPanel.centerOnAndSelect(stop);
	                    
	                    // 3. Trigger the Pulse Animation (Flash)
						List<MStudioCoord> coords = new ArrayList<>();
	                    coords.add(stop.getCoord());
	                    
						networkPanel.playPositionHighlight(coords);
						networkPanel.repaint();
	                    
	                    // 4. Show a dialog that only closes when the user is done looking at the map
	                    JOptionPane.showMessageDialog((JFrame) getOwner(), 
	                            "Map focused on stop: " + stopId + "\n\nClick OK to restore the Schedule Editor.", 
	                            "Map View Active", 
	                            JOptionPane.INFORMATION_MESSAGE);
	                } finally {
	                    // Always restore visibility when the info dialog is closed
	                    this.setVisible(true); 
	                }
	                
	            } else {
	                JOptionPane.showMessageDialog(this, "Stop '" + stopId + "' was not found in the loaded schedule facilities.", "Error", JOptionPane.ERROR_MESSAGE);
	            }
	        }
	    }
	
	/**
	 * Creates a right-click context menu for the Departures table and adds it.
	 * Currently, it provides the "Duplicate" functionality.
	 */
	private void addDepartureTableContextMenu() {
        // A single popup is built once and reused. Unlike the stops popup, a right-click does not
        // move the selection; it only enables or disables the menu item.
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem duplicateItem = new JMenuItem("Duplicate Selected Departure(s)");
        duplicateItem.addActionListener(e -> duplicateSelectedDepartures());
        popupMenu.add(duplicateItem);

        departuresTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent e) { showPopup(e); }
            public void mouseReleased(java.awt.event.MouseEvent e) { showPopup(e); }
            private void showPopup(java.awt.event.MouseEvent e) {
                if (e.isPopupTrigger()) {
                    duplicateItem.setEnabled(departuresTable.getSelectedRowCount() > 0);
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

	/**
	 * Duplicates the selected departure(s), adding one second to the departure
	 * time, and adds the new entry/entries to the table.
	 */
	private void duplicateSelectedDepartures() {
        int[] selectedViewRows = departuresTable.getSelectedRows();
        if (selectedViewRows.length == 0) {
            return;
        }

        List<DepartureData> newDepartures = new ArrayList<>();
        for (int viewRow : selectedViewRows) {
            int modelRow = departuresTable.convertRowIndexToModel(viewRow);
            // Reads the model's full departure list with a model index converted from the view
            // row.
            DepartureData originalData = departuresTableModel.getAllDepartureData().get(modelRow);

            // Create a new departure data with time + 1s
            DepartureData duplicatedData = transitManager.new DepartureData(
                originalData.departureTime + 1.0,
                originalData.vehicleId,
                originalData.intendedTypeId,
                originalData.chainedDepartures
            );
            originalData.attributes.getAsMap().forEach(duplicatedData.attributes::putAttribute);
            newDepartures.add(duplicatedData);
        }

        // All copies are added in one call after the loop, so rows added mid-loop cannot shift the
        // selected indices.
        departuresTableModel.addDepartures(newDepartures);
    }

	
	private void addMultipleDeparturesAction() {
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	
        JTextField startTimeField = new JTextField("05:00:00");
        JTextField endTimeField = new JTextField("23:00:00");
        JTextField intervalField = new JTextField("01:00:00");
        JTextField minuteField = new JTextField("04");
        JComboBox<VehicleTypeWrapper> typeComboBox = new JComboBox<>();
        transitManager.getVehicleTypes().values().stream()
            .sorted(Comparator.comparing(vt -> vt.getId().toString()))
            .forEach(vt -> typeComboBox.addItem(new VehicleTypeWrapper(vt)));
	
        // Stops before the input dialog appears, because every generated departure needs a type to
        // create its vehicles from.
        if (typeComboBox.getItemCount() == 0) {
            JOptionPane.showMessageDialog(this, "No vehicle types defined. Please add types via Transit > Edit Transit Vehicles.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
	
        panel.add(new JLabel("Start Time (HH:MM:SS):"));
        panel.add(startTimeField);
        panel.add(new JLabel("End Time (HH:MM:SS):"));
        panel.add(endTimeField);
        panel.add(new JLabel("Interval/Headway (HH:MM:SS):"));
        panel.add(intervalField);
		panel.add(new JLabel("Minute of the Hour (e.g., 04):"));
        panel.add(minuteField);
        panel.add(new JLabel("Vehicle Type:"));
        panel.add(typeComboBox);
	
        int result = JOptionPane.showConfirmDialog(this, panel, "Add Multiple Departures", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
	
        if (result == JOptionPane.OK_OPTION) {
            try {
                double startTime = MStudioTimeFormatUtils.parseTime(startTimeField.getText());
                double endTime = MStudioTimeFormatUtils.parseTime(endTimeField.getText());
                double interval = MStudioTimeFormatUtils.parseTime(intervalField.getText());
				// A non-numeric minute throws NumberFormatException, which the catch below reports
				// as invalid input.
				int minute = Integer.parseInt(minuteField.getText());
                VehicleType selectedType = ((VehicleTypeWrapper) typeComboBox.getSelectedItem()).type;
	
                // A positive interval is what lets both the alignment loop and the generation loop
                // terminate.
                if (startTime >= endTime || interval <= 0 || minute < 0 || minute > 59) {
                    throw new IllegalArgumentException("Invalid time range, interval, or minute value.");
                }
	
                List<DepartureData> newDepartures = new ArrayList<>();
                // Align the first departure time to the specified minute of the starting hour.
				double startHourInSeconds = Math.floor(startTime / 3600.0) * 3600.0;
				double firstDepartureTime = startHourInSeconds + (minute * 60.0);

				// If the aligned time is before the user's specified start, advance it to the next valid departure.
				while (firstDepartureTime < startTime) {
					firstDepartureTime += interval;
				}
	
				for (double departureTime = firstDepartureTime; departureTime <= endTime; departureTime += interval) {
					// Create a new vehicle for each departure.
                    Id<Vehicle> newVehicleId = Id.createIdForVehicle(transitManager.suggestNextVehicleId(selectedType.getId().toString()));
                    transitManager.getOrCreateVehicle(selectedType.getId(), newVehicleId);

                    // The arguments are the time, the new vehicle, the intended type id and null
                    // for chained departures.
                    DepartureData newDep = transitManager.new DepartureData(departureTime, newVehicleId, selectedType.getId(), null);
                    newDepartures.add(newDep);
                }
	
                // This case occurs when the aligned first departure already lies past the end
                // time.
                if (newDepartures.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "No departures were generated with the given time settings.", "Info", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    departuresTableModel.addDepartures(newDepartures);
                    JOptionPane.showMessageDialog(this, newDepartures.size() + " new departures were added.", "Success", JOptionPane.INFORMATION_MESSAGE);
                }
	
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Invalid input: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
	    
	/**
     * Action handler for the "Remove Stop(s)" button. Handles multiple selections.
     */
    private void removeStopAction(ActionEvent e) {
        // Get all selected rows from the VIEW, not the model.
        int[] selectedViewRows = stopsTable.getSelectedRows();
        if (selectedViewRows.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select one or more stops from the table to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return;
        }

        int confirm = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to remove the " + selectedViewRows.length + " selected stop(s) from this route?",
                "Confirm Removal", JOptionPane.YES_NO_OPTION);
        
        if (confirm == JOptionPane.YES_OPTION) {            
            // All selected rows go to the model in a single call, as model indices.
            int[] modelRows = new int[selectedViewRows.length];
            for (int i = 0; i < selectedViewRows.length; i++) {
                modelRows[i] = stopsTable.convertRowIndexToModel(selectedViewRows[i]);
            }
            stopsTableModel.removeStopsAt(modelRows);
        }
    }
	    
    /**
     * Action handler for the "Add Stop" button. Inserts the new stop after the
     * currently selected row in the table. If no row is selected, provides feedback.
     */
    private void addStopAction(ActionEvent e) {
        // The new stop is inserted after the lead selected row.
        int selectedViewRow = stopsTable.getSelectedRow();
        if (selectedViewRow == -1) {
            JOptionPane.showMessageDialog(this, "Please select a stop in the table. The new stop will be added after the selected one.", "Select Insertion Point", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Convert from view index to model index.
        int modelRow = stopsTable.convertRowIndexToModel(selectedViewRow);

        // Facilities already on the route are left out, so this dialog cannot add a stop to the
        // route a second time.
        List<Id<PtStopFacility>> stopsInRoute = stopsTableModel.getStopFacilityIdsInRoute();
        List<PtStopFacility> availableStops = transitManager.getTransitSchedule().getFacilities().values().stream()
                .filter(s -> !stopsInRoute.contains(s.getId()))
                .sorted(Comparator.comparing(s -> s.getId().toString()))
                .collect(Collectors.toList());

        if (availableStops.isEmpty()) {
            JOptionPane.showMessageDialog(this, "There are no other available stop facilities to add.", "No Stops Available", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        SearchableStopDialog dialog = new SearchableStopDialog((JFrame) getParent(), availableStops);
        // The owner passed here is this dialog's parent cast to JFrame.
        dialog.setVisible(true); // This will block until the user closes the dialog.

        PtStopFacility selectedStop = dialog.getSelectedStop();

        if (selectedStop != null) {
            // A new stop has undefined arrival, departure and minimum stop time, waits for
            // departure, and allows boarding and alighting. It is inserted at model index modelRow
            // + 1.
            TransitRouteStopData newStopData = new TransitRouteStopData(selectedStop.getId(), Double.NaN, Double.NaN, true, Double.NaN, true, true);
            
            // Insert the new stop data into the model at the correct (model) index.
            stopsTableModel.addStop(modelRow + 1, newStopData);
            JOptionPane.showMessageDialog(this, "Stop '" + selectedStop.getId() + "' added.\nPlease set its arrival and departure offsets in the table.", "Stop Added", JOptionPane.INFORMATION_MESSAGE);
        }
    }

	private void setupDepartureTableEditors() {
        // Editor for Vehicle Type column (Column Index 1)
        TableColumn vehicleTypeColumn = departuresTable.getColumnModel().getColumn(1);
        // The choices are sorted by id, matching the other vehicle type combos in this class.
        JComboBox<VehicleTypeWrapper> typeEditorComboBox = new JComboBox<>();
        transitManager.getVehicleTypes().values().stream()
            .sorted(Comparator.comparing(vt -> vt.getId().toString()))
            .forEach(vt -> typeEditorComboBox.addItem(new VehicleTypeWrapper(vt)));
        if (typeEditorComboBox.getItemCount() == 0) {
            typeEditorComboBox.addItem(new VehicleTypeWrapper(null)); // For safety
        }
        vehicleTypeColumn.setCellEditor(new DefaultCellEditor(typeEditorComboBox));

        // Editor for Vehicle ID column (Column Index 2) - custom editor
        TableColumn vehicleIdColumn = departuresTable.getColumnModel().getColumn(2);
        // The vehicle id editor receives the manager, the model and the table.
        vehicleIdColumn.setCellEditor(new VehicleIdCellEditor(transitManager, departuresTableModel, departuresTable));
    }
	
	private void addDeparture() {
        // Dialog to add a new departure, allowing selection of vehicle or new vehicle definition
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        JTextField timeField = new JTextField("HH:MM:SS");
        // Both combos are rebuilt on each call, replacing any instances left over from an earlier
        // call.
        vehicleTypeComboBoxForNewDeparture = new JComboBox<>();
        transitManager.getVehicleTypes().values().stream()
            .sorted(Comparator.comparing(vt -> vt.getId().toString()))
            .forEach(vt -> vehicleTypeComboBoxForNewDeparture.addItem(new VehicleTypeWrapper(vt)));
        
        if (vehicleTypeComboBoxForNewDeparture.getItemCount() == 0) {
            JOptionPane.showMessageDialog(this, "No vehicle types defined. Please add vehicle types first via Transit > Edit Transit Vehicles.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        vehicleComboBoxForNewDeparture = new JComboBox<>();
        JTextField newVehicleIdField = new JTextField();
        newVehicleIdField.setToolTipText("Enter specific ID, or leave blank if selecting an existing vehicle or for auto-generation.");

        vehicleTypeComboBoxForNewDeparture.addActionListener(e -> updateVehicleComboBoxForSelectedType());
        if (vehicleTypeComboBoxForNewDeparture.getItemCount() > 0) {
            vehicleTypeComboBoxForNewDeparture.setSelectedIndex(0);
        }
        // The explicit call fills the vehicle combo for the initially selected type, whatever the
        // combo's action listener has already done.
        updateVehicleComboBoxForSelectedType();

        panel.add(new JLabel("Departure Time (HH:MM:SS):")); panel.add(timeField);
        panel.add(new JLabel("Vehicle Type:")); panel.add(vehicleTypeComboBoxForNewDeparture);
        panel.add(new JLabel("Existing Vehicle:")); panel.add(vehicleComboBoxForNewDeparture);
        panel.add(new JLabel("OR New Vehicle ID (takes precedence):")); panel.add(newVehicleIdField);

        int result = JOptionPane.showConfirmDialog(this, panel, "Add New Departure", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            try {
                double time = MStudioTimeFormatUtils.parseTime(timeField.getText());
                VehicleTypeWrapper selectedTypeWrapper = (VehicleTypeWrapper) vehicleTypeComboBoxForNewDeparture.getSelectedItem();
                VehicleWrapper selectedVehicleWrapper = (VehicleWrapper) vehicleComboBoxForNewDeparture.getSelectedItem();
                String newVehicleIdStr = newVehicleIdField.getText().trim();
                Id<Vehicle> vehicleIdToUse;

                if (selectedTypeWrapper == null || selectedTypeWrapper.type == null) {
                     JOptionPane.showMessageDialog(this, "No vehicle type selected.", "Error", JOptionPane.ERROR_MESSAGE); return;
                }
                VehicleType selectedType = selectedTypeWrapper.type;

                // A typed vehicle id wins. Otherwise an existing vehicle of the selected type is
                // used, and failing that, a suggested new id.
                if (!newVehicleIdStr.isEmpty()) {
                    vehicleIdToUse = Id.createIdForVehicle(newVehicleIdStr);
                } else if (selectedVehicleWrapper != null && selectedVehicleWrapper.vehicle != null && 
                		   vehicleComboBoxForNewDeparture.getSelectedIndex() != -1 && 
                		   vehicleComboBoxForNewDeparture.getItemCount() > 0 && 
                		   selectedVehicleWrapper.vehicle.getVehicleType().getId().equals(selectedType.getId())) {
                    // Use selected existing vehicle if its type matches
                    vehicleIdToUse = selectedVehicleWrapper.vehicle.getId();
                } else { 
                    // Generate a new ID via TransitManager.
                    // This is needed if user selected a type but didn't pick an existing vehicle, or if vehicle list was empty.
					vehicleIdToUse = Id.createIdForVehicle(transitManager.suggestNextVehicleId(selectedType.getId().toString()));
                }
                
                // An id that already exists may belong to a vehicle of another type, which the
                // check below rejects.
                Vehicle vehicle = transitManager.getOrCreateVehicle(selectedType.getId(), vehicleIdToUse);

                if (vehicle == null) {
                     JOptionPane.showMessageDialog(this, "Failed to get or create vehicle " + vehicleIdToUse + " of type " + selectedType.getId() + ". Check console/Vehicle Editor.", "Error", JOptionPane.ERROR_MESSAGE);
                     return;
                }
                if (!vehicle.getVehicleType().getId().equals(selectedType.getId())) {
                     // An existing vehicle with the given ID has a different type.
                     JOptionPane.showMessageDialog(this, "Vehicle " + vehicle.getId() + " has type " + vehicle.getVehicleType().getId() + ", but type " + selectedType.getId() + " was selected. Departure not added. Please correct vehicle type in Vehicle Editor or select/create appropriate vehicle.", "Type Mismatch Error", JOptionPane.ERROR_MESSAGE);
                     return;
                }

                // The three-argument constructor takes the time, the vehicle id and null.
                DepartureData newDep = transitManager.new DepartureData(time, vehicle.getId(), null);
                departuresTableModel.addDepartureData(newDep);

            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Invalid input: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        }
    }

	private void updateVehicleComboBoxForSelectedType() {
        // Returns when called before addDeparture has created both combos.
        if (vehicleTypeComboBoxForNewDeparture == null || vehicleComboBoxForNewDeparture == null) return;

        VehicleTypeWrapper selectedTypeWrapper = (VehicleTypeWrapper) vehicleTypeComboBoxForNewDeparture.getSelectedItem();
        VehicleWrapper previouslySelectedVehicle = (VehicleWrapper) vehicleComboBoxForNewDeparture.getSelectedItem();
        
        vehicleComboBoxForNewDeparture.removeAllItems(); 
        // Index 0 is always the "None" entry, which the fallbacks below select.
        vehicleComboBoxForNewDeparture.addItem(new VehicleWrapper(null)); // Add "None" option

        if (selectedTypeWrapper != null && selectedTypeWrapper.type != null) {
            List<Vehicle> vehiclesOfType = transitManager.getVehiclesOfType(selectedTypeWrapper.type.getId());
            vehiclesOfType.stream()
                .sorted(Comparator.comparing(v -> v.getId().toString()))
                .forEach(v -> vehicleComboBoxForNewDeparture.addItem(new VehicleWrapper(v)));
            
            // Try to reselect old vehicle if it's still valid for the new type
            if (previouslySelectedVehicle != null && previouslySelectedVehicle.vehicle != null && 
                previouslySelectedVehicle.vehicle.getVehicleType().getId().equals(selectedTypeWrapper.type.getId())) {
                boolean foundAndSelected = false;
                for(int i=0; i < vehicleComboBoxForNewDeparture.getItemCount(); i++){
                    if(vehicleComboBoxForNewDeparture.getItemAt(i).equals(previouslySelectedVehicle)){
                        vehicleComboBoxForNewDeparture.setSelectedIndex(i);
                        foundAndSelected = true;
                        break;
                    }
                }
                if (!foundAndSelected) vehicleComboBoxForNewDeparture.setSelectedIndex(0); // Fallback to "None"
            } else {
                 vehicleComboBoxForNewDeparture.setSelectedIndex(0); // Default to "None" if no specific vehicle from type is selected/valid
            }
        } else { 
            vehicleComboBoxForNewDeparture.setSelectedIndex(0); // Default to "None" if no vehicle type is selected
        }
    }
	
	private void removeSelectedDeparture() {
        // Get all selected rows from the view.
        int[] selectedViewRows = departuresTable.getSelectedRows();

        if (selectedViewRows.length > 0) {
            int confirm = JOptionPane.showConfirmDialog(this, 
                    "Are you sure you want to remove the " + selectedViewRows.length + " selected departure(s)?", 
                    "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            
            if (confirm == JOptionPane.YES_OPTION) {
                // Convert all view indices to model indices.
                int[] modelRows = new int[selectedViewRows.length];
                for (int i = 0; i < selectedViewRows.length; i++) {
                    modelRows[i] = departuresTable.convertRowIndexToModel(selectedViewRows[i]);
                }

                // Call the multi-remove method in the model with the correct model indices.
                departuresTableModel.removeDeparturesAt(modelRows);

            }
        } else {
            JOptionPane.showMessageDialog(this, "Please select one or more departures to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }
	
	private void applyChanges(boolean closeDialog) {
        // Open editors are committed first so their values reach the models and set the dirty flag
        // before it is checked.
        if (stopsTable.isEditing()) stopsTable.getCellEditor().stopCellEditing();
        if (departuresTable.isEditing()) departuresTable.getCellEditor().stopCellEditing();
        // With nothing changed, OK just closes and Apply does nothing.
        if (!hasUnsavedChanges) {
            if (closeDialog) dispose();
            return;
        }
    
        try {
            List<TransitRouteStopData> newStopsData = stopsTableModel.getAllStopData();
            List<DepartureData> newDeparturesData = departuresTableModel.getAllDepartureData();
    
            // --- VALIDATION 1: Intra-Stop (Departure before Arrival) ---
            for (TransitRouteStopData stopData : newStopsData) {
                // For example, an arrival at 08:05:00 with a departure at 08:03:00 is rejected.
                // Stops with either offset undefined are skipped.
                if (!Double.isNaN(stopData.arrivalOffset) && !Double.isNaN(stopData.departureOffset)) {
                    if (stopData.departureOffset < stopData.arrivalOffset) {
                        PtStopFacility facility = transitManager.getTransitSchedule().getFacilities().get(stopData.facilityId);
                        String stopName = (facility != null) ? facility.getPtStopName() : stopData.facilityId.toString();
                        JOptionPane.showMessageDialog(this,
                                "Error for stop " + stopName + ": Departure offset (" + MStudioTimeFormatUtils.writeTime(stopData.departureOffset) +
                                ") cannot be before arrival offset (" + MStudioTimeFormatUtils.writeTime(stopData.arrivalOffset) + ").",
                                "Input Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }
    
            // --- VALIDATION 2: Subsequent Stops (Next Arrival before Prev Departure) ---
            boolean refreshStopsTable = false; 
            // Checks each stop's departure against the next stop's arrival. After a shift the loop
            // continues on the shifted values, so later pairs are checked again.
            for (int i = 0; i < newStopsData.size() - 1; i++) {
                TransitRouteStopData currentStop = newStopsData.get(i);
                TransitRouteStopData nextStop = newStopsData.get(i + 1);

                // Only validate if both times are defined
                if (!Double.isNaN(currentStop.departureOffset) && !Double.isNaN(nextStop.arrivalOffset)) {
                    if (currentStop.departureOffset > nextStop.arrivalOffset) {
                        
                        PtStopFacility currFacility = transitManager.getTransitSchedule().getFacilities().get(currentStop.facilityId);
                        PtStopFacility nextFacility = transitManager.getTransitSchedule().getFacilities().get(nextStop.facilityId);
                        String currName = currFacility != null ? currFacility.getPtStopName() : currentStop.facilityId.toString();
                        String nextName = nextFacility != null ? nextFacility.getPtStopName() : nextStop.facilityId.toString();
                        // For example, a departure at 610 s followed by an arrival at 600 s gives
                        // a difference of 10, and the shift moves every later stop by +10 so that
                        // the next arrival becomes 610.
                        double timeDiff = currentStop.departureOffset - nextStop.arrivalOffset;
                        String msg = String.format(
                            "Sequence Violation Detected:\n" +
                            "Stop '%s' departs at %s\n" +
                            "Stop '%s' arrives at %s\n\n" +
                            "The second stop is scheduled BEFORE the first stop.\n\n" +
                            "How would you like to resolve this?",
                            currName, MStudioTimeFormatUtils.writeTime(currentStop.departureOffset),
                            nextName, MStudioTimeFormatUtils.writeTime(nextStop.arrivalOffset)
                        );
                        Object[] options = { "Shift Times (Keep Order)", "Reorder Stops (Re-Route)", "Cancel" };
                        int choice = JOptionPane.showOptionDialog(this, msg,
                                "Route Sequence Violation",
                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                null, options, options[0]);

                        // The shift moves only the defined offsets of the stops after the
                        // violating pair. NaN offsets stay undefined.
                        if (choice == 0) { // SHIFT
                            // We must propagate the shift to ALL subsequent stops (i+1 to end)
                            for (int k = i + 1; k < newStopsData.size(); k++) {
                                TransitRouteStopData s = newStopsData.get(k);
                                double newArr = Double.isNaN(s.arrivalOffset) ? Double.NaN : s.arrivalOffset + timeDiff;
                                double newDep = Double.isNaN(s.departureOffset) ? Double.NaN : s.departureOffset + timeDiff;
                                newStopsData.set(k, new TransitRouteStopData(s.facilityId, newArr, newDep, s.awaitDeparture, s.minimumStopTime, s.allowBoarding, s.allowAlighting));
                            }
                            refreshStopsTable = true;
                        
                        } else if (choice == 1) { // REORDER
                            // After a reorder the loop breaks, so the sorted list gets no further
                            // sequence check. Closing the prompt returns -1, which falls into the
                            // cancel branch.
                            newStopsData.sort(StopsTableModel.getStopComparator());
                            refreshStopsTable = true;
                            break; 
                        } else { // CANCEL
                            return;
                        }
                    }
                }
            }
            
            // --- CHECK IF STOP SEQUENCE CHANGED ---
            boolean sequenceChanged = false;
            // Compares facility ids position by position. The result only chooses the wording of
            // the success message.
            List<PtRouteStop> oldStops = transitRouteWorkingCopy.getPtRouteStops();
            if (oldStops.size() != newStopsData.size()) {
                sequenceChanged = true;
            } else {
                for (int i = 0; i < oldStops.size(); i++) {
                    if (!oldStops.get(i).getPtStopFacility().getId().equals(newStopsData.get(i).facilityId)) {
                        sequenceChanged = true;
                        break;
                    }
                }
            }

            // --- BACKEND UPDATES ---
            // UNDO/REDO: snapshot the route before it is changed
            networkPanel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(java.util.Collections.singleton(transitRouteWorkingCopy));
            // Stops are written first, and departures are then written onto the route object that
            // step returns, because the manager may return a different PtRoute.
            PtRoute updatedRouteAfterStops = transitManager.updateRouteStops(transitRouteWorkingCopy, newStopsData, networkPanel);
            if (updatedRouteAfterStops == null) {
                System.err.println("Error: updateRouteStops returned null. Aborting further changes.");
                JOptionPane.showMessageDialog(this, "Critical error updating route stops. Check console.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            this.transitRouteWorkingCopy = updatedRouteAfterStops; 
            
            if (refreshStopsTable) {
                // If model changed (reordered or shifted), rebuild a new model to be safe
                this.stopsTableModel = new StopsTableModel(newStopsData, transitManager.getTransitSchedule().getFacilities());
                // A shifted or reordered list is shown by a new model. Its dirty listener must be
                // attached again, while the key actions pick it up through their supplier.
                stopsTable.setModel(this.stopsTableModel);
                this.stopsTableModel.addTableModelListener(ev -> hasUnsavedChanges = true);
            }
    
            // If this step fails, the stops are already written and hasUnsavedChanges stays true,
            // so the dialog remains dirty.
            PtRoute updatedRouteAfterDepartures = transitManager.updateRouteDepartures(this.transitRouteWorkingCopy, newDeparturesData);
            if (updatedRouteAfterDepartures == null) {
                System.err.println("Error: updateRouteDepartures returned null. Aborting further changes.");
                JOptionPane.showMessageDialog(this, "Critical error updating route departures. Check console.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            this.transitRouteWorkingCopy = updatedRouteAfterDepartures;
            
            // --- UI REFRESH ---
            if (networkPanel != null) {
                // The edited route is selected again on the map under its parent line before the
                // caches are invalidated and the panel repaints.
                networkPanel.getSelectionModel().clearSelection();
                PtLine parentLine = transitManager.findParentLine(transitRouteWorkingCopy.getId());
                if(parentLine != null) {
                	networkPanel.getSelectionModel().addTransitRouteToSelection(transitRouteWorkingCopy, parentLine);
                }
                networkPanel.onDataChanged();
                networkPanel.getPainter().invalidateTransitLineCache(); networkPanel.getPainter().invalidateStopCache();
                networkPanel.repaint();
            }
    
            // These flags are set only after both writes have succeeded, which callers such as
            // cancel and applyTimesToOtherRoutesAction rely on.
            this.hasUnsavedChanges = false;
            this.wasModifiedAndSaved = true;
            
            String successMessage = "Changes applied successfully to route " + transitRouteWorkingCopy.getId() + ".\n\n";
            if (sequenceChanged) {
                successMessage += "The physical network path, including arrival and departure offsets, has been recalculated.\nNew stop count: " + newStopsData.size();
            } else {
                successMessage += "The physical network path was preserved.";
            }
    
            JOptionPane.showMessageDialog(this, successMessage, "Success", JOptionPane.INFORMATION_MESSAGE);

            // The dialog is disposed only on this success path. Every error path returns with the
            // dialog still open.
            if (closeDialog)
                dispose();
        } catch (NumberFormatException e) { 
            // Number format errors get their own message and stack trace. Any other exception is
            // reported through the general handler below.
            JOptionPane.showMessageDialog(this, "Invalid number format in one of the fields: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        } catch (Exception ex) {
            System.err.println("Error during applyChanges in ScheduleEditorDialog:");
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error applying changes: " + ex.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
	
}
