/*
 * Edits, in a modal dialog, the minimum transfer times between one chosen stop and any other stop,
 * in both directions. The schedule stores these as a nested map whose outer key is the stop a
 * transfer starts at and whose inner key is the stop it ends at. initializeWorkingCopies copies
 * the entries touching the chosen stop into a "from" map and a "to" map, and each table model
 * edits one of those maps directly. Add opens a searchable picker filtered by text and distance,
 * and Remove deletes the selected row. applyChanges compares the working maps with the schedule,
 * records undo state when possible, then deletes every entry touching the stop and rewrites it
 * from the working maps.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

public class EditorDialogTransferTimes extends JDialog {

    /**
     * The fixed stop: the from-map holds transfers leaving it, keyed by destination, and the
     * to-map holds transfers arriving at it, keyed by origin.
     */
    private final PtStopFacility primaryStop;
    private final TransitManager transitManager;
    private final JFrame parentFrame;

    private JTable fromTable;
    private TransferTimesTableModel fromModel;
    private JTable toTable;
    private TransferTimesTableModel toModel;

    // Local copies of the data to be edited.
    private Map<Id<PtStopFacility>, Double> fromTransfersWorkingCopy;
    /**
     * The same map objects are handed to the table models, so edits in the tables land here and
     * are read back by applyChanges.
     */
    private Map<Id<PtStopFacility>, Double> toTransfersWorkingCopy;

    public EditorDialogTransferTimes(JFrame parent, PtStopFacility selectedStop, TransitManager manager) {
        super(parent, "Edit Transfer Times for Stop: " + selectedStop.getId(), true);
        this.parentFrame = parent;
        this.primaryStop = selectedStop;
        this.transitManager = manager;

        // Must run before the table models are built, because each model reads its map in its
        // constructor through refresh.
        initializeWorkingCopies();

        setSize(800, 600);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // "From" Panel
        fromModel = new TransferTimesTableModel(fromTransfersWorkingCopy);
        fromTable = new JTable(fromModel);
        fromTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Cell selection lets the Copy menu item copy a single cell instead of a whole row.
        fromTable.setCellSelectionEnabled(true);
        // With a row sorter the view row can differ from the model row, which is why the remove
        // actions convert the index before removing.
        fromTable.setAutoCreateRowSorter(true);
        addCopyContextMenu(fromTable);
        MStudioTableUtils.setupColumnWidthMenu(fromTable);
        JPanel fromPanel = createTablePanel("Transfers FROM " + primaryStop.getId(), fromTable, this::addFromAction, this::removeFromAction);

        // "To" Panel
        toModel = new TransferTimesTableModel(toTransfersWorkingCopy);
        toTable = new JTable(toModel);
        toTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        toTable.setCellSelectionEnabled(true);
        toTable.setAutoCreateRowSorter(true);
        addCopyContextMenu(toTable);
        MStudioTableUtils.setupColumnWidthMenu(toTable);
        JPanel toPanel = createTablePanel("Transfers TO " + primaryStop.getId(), toTable, this::addToAction, this::removeToAction);

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, fromPanel, toPanel);
        splitPane.setResizeWeight(0.5);
        add(splitPane, BorderLayout.CENTER);

        // Bottom button panel
        JPanel bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton applyButton = new JButton("Apply");
        // Apply writes to the schedule but keeps the dialog open, so a second Apply compares
        // against the values just written and returns early if nothing changed since.
        applyButton.addActionListener(e -> applyChanges());
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            applyChanges();
            dispose();
        });
        JButton cancelButton = new JButton("Cancel");
        // Cancel drops only the edits made since the last Apply; anything already applied stays in
        // the schedule.
        cancelButton.addActionListener(e -> dispose());

        bottomButtonPanel.add(applyButton);
        bottomButtonPanel.add(okButton);
        bottomButtonPanel.add(cancelButton);
        add(bottomButtonPanel, BorderLayout.SOUTH);
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Runs the table's own "copy" action from its ActionMap, the same one the keyboard shortcut
     * uses, and makes a right click first select the cell under the pointer so Copy acts on that
     * cell.
     */
    private void addCopyContextMenu(JTable table) {
        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem copyItem = new JMenuItem("Copy");
        copyItem.addActionListener(e -> {
            Action copyAction = table.getActionMap().get("copy");
            if (copyAction != null) {
                copyAction.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "copy"));
            }
        });
        popupMenu.add(copyItem);
        table.setComponentPopupMenu(popupMenu);

        table.addMouseListener(new MouseAdapter() {
            private void handleRightClick(MouseEvent e) {
                // Checked on both press and release because platforms differ in which of the two
                // events counts as the popup trigger.
                if (e.isPopupTrigger()) {
                    int row = table.rowAtPoint(e.getPoint());
                    int col = table.columnAtPoint(e.getPoint());
                    // An already selected cell keeps the current selection, and a click outside
                    // any cell (index -1) changes nothing.
                    if (row >= 0 && col >= 0 && !table.isCellSelected(row, col)) {
                        table.changeSelection(row, col, false, false);
                    }
                }
            }

            @Override public void mousePressed(MouseEvent e) { handleRightClick(e); }
            @Override public void mouseReleased(MouseEvent e) { handleRightClick(e); }
        });
    }

    /**
     * Example: with schedule {A: {B: 60}, C: {A: 120}} and primary stop A, the from-map becomes
     * {B=60} and the to-map {C=120}.
     */
    private void initializeWorkingCopies() {
        this.fromTransfersWorkingCopy = new HashMap<>();
        this.toTransfersWorkingCopy = new HashMap<>();

        Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> allTransfers = transitManager.getTransitSchedule().getMinimumTransferTimes();

        // Populate "from" map
        if (allTransfers.containsKey(primaryStop.getId())) {
            // Copies the entries instead of keeping the schedule's inner map, so table edits do
            // not reach the schedule until applyChanges.
            fromTransfersWorkingCopy.putAll(allTransfers.get(primaryStop.getId()));
        }

        // Populate "to" map
        for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> entry : allTransfers.entrySet()) {
            Id<PtStopFacility> fromStopId = entry.getKey();
            if (entry.getValue().containsKey(primaryStop.getId())) {
                toTransfersWorkingCopy.put(fromStopId, entry.getValue().get(primaryStop.getId()));
            }
        }
    }

    private JPanel createTablePanel(String title, JTable table, ActionListener addAction, ActionListener removeAction) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createTitledBorder(title));

        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton addButton = new JButton("Add");
        addButton.addActionListener(addAction);
        JButton removeButton = new JButton("Remove");
        removeButton.addActionListener(removeAction);

        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        return panel;
    }

    // --- Action Listeners for Add/Remove ---

    private void addFromAction(ActionEvent e) {
        // Stops already in the from-map are left out of the picker, so Add cannot overwrite an
        // existing time; each chosen stop starts at 60 seconds.
        List<PtStopFacility> selected = showStopSelectionDialog(fromTransfersWorkingCopy.keySet());
        if (selected != null && !selected.isEmpty()) {
            for (PtStopFacility stop : selected) {
                fromModel.addTransfer(stop.getId(), 60.0); // Default to 60 seconds
            }
        }
    }

    private void addToAction(ActionEvent e) {
        // Only the to-map is checked here, so a stop may appear in both tables, once per
        // direction.
        List<PtStopFacility> selected = showStopSelectionDialog(toTransfersWorkingCopy.keySet());
        if (selected != null && !selected.isEmpty()) {
            for (PtStopFacility stop : selected) {
                toModel.addTransfer(stop.getId(), 60.0);
            }
        }
    }

    private void removeFromAction(ActionEvent e) {
        int selectedRow = fromTable.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, which leads to the warning instead
        // of a removal.
        if (selectedRow != -1) {
            // Converts the sorted view row to the model row, which indexes the model's transfers
            // list; using the view row directly would delete the wrong stop after sorting.
            int modelRow = fromTable.convertRowIndexToModel(selectedRow);
            fromModel.removeTransfer(modelRow);
        } else {
            JOptionPane.showMessageDialog(this, "Please select a row to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void removeToAction(ActionEvent e) {
        int selectedRow = toTable.getSelectedRow();
        if (selectedRow != -1) {
            int modelRow = toTable.convertRowIndexToModel(selectedRow);
            toModel.removeTransfer(modelRow);
        } else {
            JOptionPane.showMessageDialog(this, "Please select a row to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Offers every facility except the primary stop and the IDs already listed, sorted by the text
     * of the ID. Returns an empty list when none are left or when the picker is cancelled or
     * closed without a selection.
     */
    private List<PtStopFacility> showStopSelectionDialog(Set<Id<PtStopFacility>> existingIds) {
        List<PtStopFacility> allStops = new ArrayList<>(transitManager.getTransitSchedule().getFacilities().values());
        List<PtStopFacility> availableStops = allStops.stream()
                .filter(s -> !s.getId().equals(primaryStop.getId()) && !existingIds.contains(s.getId()))
                .sorted(Comparator.comparing(s -> s.getId().toString()))
                .collect(Collectors.toList());

        if (availableStops.isEmpty()) {
            JOptionPane.showMessageDialog(this, "There are no other available stops to add.", "No Stops Available", JOptionPane.INFORMATION_MESSAGE);
            return new ArrayList<>(); // Return empty list when nothing can be added
        }

        SearchableStopDialog dialog = new SearchableStopDialog(parentFrame, availableStops);
        // The picker is modal, so setVisible blocks until it is disposed; getSelectedStops is only
        // read after that.
        dialog.setVisible(true);
        return dialog.getSelectedStops();
    }

    /**
     * Public and also reached through the OK button, which calls it before dispose.
     */
    public void applyChanges() {
        // Ends any cell edit still in progress so the typed value goes through setValueAt into the
        // working copy before the comparison below.
        if (fromTable.isEditing()) fromTable.getCellEditor().stopCellEditing();
        if (toTable.isEditing()) toTable.getCellEditor().stopCellEditing();

        // Rebuilds the schedule's current from/to state in the same way as
        // initializeWorkingCopies; it serves both as the comparison base and as the undo snapshot.
        Map<Id<PtStopFacility>, Double> oldFrom = new HashMap<>();
        if (transitManager.getTransitSchedule().getMinimumTransferTimes().containsKey(primaryStop.getId())) {
            oldFrom.putAll(transitManager.getTransitSchedule().getMinimumTransferTimes().get(primaryStop.getId()));
        }
        Map<Id<PtStopFacility>, Double> oldTo = new HashMap<>();
        for(Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> entry : transitManager.getTransitSchedule().getMinimumTransferTimes().entrySet()) {
            if(entry.getValue().containsKey(primaryStop.getId())) {
                oldTo.put(entry.getKey(), entry.getValue().get(primaryStop.getId()));
            }
        }

        // Map equality compares every key and value, so when nothing differs there is no undo
        // entry, no unsaved flag and no success message.
        if(oldFrom.equals(fromTransfersWorkingCopy) && oldTo.equals(toTransfersWorkingCopy)) {
            return;
        }

        // Record the previous state for undo
        if (parentFrame instanceof EditorDialogTransit) {
            UndoRedoManager urm = ((EditorDialogTransit) parentFrame).getNetworkPanel().getAppReference().getUndoRedoManager();
            urm.recordTransferTimesBeforeEdit(primaryStop.getId(), oldFrom, oldTo, this.transitManager);
            ((EditorDialogTransit) parentFrame).markUnsavedChange();
        }

        PtSchedule schedule = transitManager.getTransitSchedule();
        // Every entry touching the primary stop is removed before rewriting, so rows removed in
        // the tables vanish from the schedule; inner maps emptied by the second step stay in the
        // outer map.
        schedule.getMinimumTransferTimes().remove(primaryStop.getId());
        schedule.getMinimumTransferTimes().values().forEach(toMap -> toMap.remove(primaryStop.getId()));

        // Argument order is origin then destination: from-map entries are written as primary to
        // other, to-map entries below as other to primary.
        for (Map.Entry<Id<PtStopFacility>, Double> entry : fromTransfersWorkingCopy.entrySet()) {
            schedule.setMinimumTransferTime(primaryStop.getId(), entry.getKey(), entry.getValue());
        }
        for (Map.Entry<Id<PtStopFacility>, Double> entry : toTransfersWorkingCopy.entrySet()) {
            schedule.setMinimumTransferTime(entry.getKey(), primaryStop.getId(), entry.getValue());
        }

        // The confirmation only appears in interactive mode, so applyChanges can run without a
        // blocking message otherwise.
        if (QuavaRioGuiApp.isInteractive()) {
            JOptionPane.showMessageDialog(this, "Transfer times have been updated.", "Success", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Shows one working map as rows ordered by the text of the stop ID. The transfers list is a
     * snapshot of the map entries and decides the model row order, so every add or remove goes
     * through refresh to rebuild it.
     */
    private class TransferTimesTableModel extends AbstractTableModel {
        private final String[] columnNames = {"Other Stop ID", "Other Stop Name", "Time (seconds)"};
        private List<Map.Entry<Id<PtStopFacility>, Double>> transfers;
        private final Map<Id<PtStopFacility>, Double> workingCopy;

        TransferTimesTableModel(Map<Id<PtStopFacility>, Double> workingCopy) {
            this.workingCopy = workingCopy;
            this.transfers = new ArrayList<>();
            refresh();
        }

        public void refresh() {
            // Rebuilt from the map on every call, so the list never keeps a row for a key that has
            // been removed.
            this.transfers = new ArrayList<>(workingCopy.entrySet());
            transfers.sort(Map.Entry.comparingByKey(Comparator.comparing(Id::toString))); // Keep table sorted
            fireTableDataChanged();
        }

        public void addTransfer(Id<PtStopFacility> otherStopId, double time) {
            workingCopy.put(otherStopId, time);
            refresh();
        }

        public void removeTransfer(int modelRow) {
            // An index outside the current list is ignored without any message.
            if (modelRow >= 0 && modelRow < transfers.size()) {
                Id<PtStopFacility> keyToRemove = transfers.get(modelRow).getKey();
                workingCopy.remove(keyToRemove);
                refresh();
            }
        }

        @Override public int getRowCount() { return transfers.size(); }
        @Override public int getColumnCount() { return columnNames.length; }
        @Override public String getColumnName(int col) { return columnNames[col]; }

        @Override
        public Class<?> getColumnClass(int col) {
            // Declaring Double for the time column gives it a numeric editor and renderer and
            // makes the row sorter compare times as numbers.
            if (col == 2) return Double.class;
            return String.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) { return col == 2; }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Map.Entry<Id<PtStopFacility>, Double> entry = transfers.get(rowIndex);
            Id<PtStopFacility> otherStopId = entry.getKey();
            switch (columnIndex) {
                case 0: return otherStopId.toString();
                case 1:
                    // The name is looked up on each paint, and an ID missing from the facilities
                    // map shows "Unknown".
                    PtStopFacility facility = transitManager.getTransitSchedule().getFacilities().get(otherStopId);
                    return (facility != null) ? facility.getPtStopName() : "Unknown";
                case 2: return entry.getValue();
                default: return null;
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 2) {
                try {
                    double time = Double.parseDouble(aValue.toString());
                    // A negative time goes through the same catch as unparsable text, so both show
                    // the error dialog and leave the stored value as it was.
                    if (time < 0) throw new NumberFormatException("Time must be non-negative.");

                    Id<PtStopFacility> key = transfers.get(rowIndex).getKey();
                    workingCopy.put(key, time);
                    transfers.get(rowIndex).setValue(time); // Update the temporary list for immediate UI feedback
                    fireTableCellUpdated(rowIndex, columnIndex);
                } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(EditorDialogTransferTimes.this, "Invalid input. Please enter a non-negative number for time.", "Input Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Modal picker for one or more stops. selectedStops stays empty unless confirmSelection finds
     * a selection, and Cancel clears it, so the caller gets an empty list for every way of leaving
     * without confirming.
     */
    private class SearchableStopDialog extends JDialog {
        private List<PtStopFacility> selectedStops = new ArrayList<>();
        private List<PtStopFacility> allAvailableStops;
        private StopListModel listModel;
        private JList<PtStopFacility> stopList;
        private JTextField searchField;
        private JSlider radiusSlider;
        private Timer filterTimer;

        public SearchableStopDialog(JFrame parent, List<PtStopFacility> availableStops) {
            super(parent, "Select Stop(s)", true);
            this.allAvailableStops = availableStops;

            setSize(550, 600);
            setLocationRelativeTo(parent);
            setLayout(new BorderLayout(10, 10));

            // Top Panel for Filters
            JPanel topPanel = new JPanel(new BorderLayout(5, 5));
            topPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
            JPanel searchPanel = new JPanel(new BorderLayout(5,5));
            searchField = new JTextField();
            searchPanel.add(new JLabel("Search (ID or Name):"), BorderLayout.WEST);
            searchPanel.add(searchField, BorderLayout.CENTER);
            topPanel.add(searchPanel, BorderLayout.NORTH);

            JPanel radiusPanel = new JPanel(new BorderLayout());
            radiusPanel.add(new JLabel("Show stops in radius:"), BorderLayout.NORTH);
            // The range runs from 0 to 5000 in the coordinate units used by getDistance, starting
            // at 300; the maximum value 5000 is labelled "All" and turns the distance filter off.
            radiusSlider = new JSlider(0, 5000, 300);
            Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
            labelTable.put(0, new JLabel("0m"));
            labelTable.put(300, new JLabel("300m"));
            labelTable.put(1000, new JLabel("1km"));
            labelTable.put(2000, new JLabel("2km"));
            labelTable.put(5000, new JLabel("All"));
            radiusSlider.setLabelTable(labelTable);
            radiusSlider.setPaintLabels(true);
            radiusSlider.setMajorTickSpacing(1000);
            radiusSlider.setMinorTickSpacing(100);
            radiusSlider.setPaintTicks(true);
            radiusPanel.add(radiusSlider, BorderLayout.CENTER);
            topPanel.add(radiusPanel, BorderLayout.SOUTH);
            add(topPanel, BorderLayout.NORTH);

            // Center Panel for List
            listModel = new StopListModel();
            stopList = new JList<>(listModel);
            stopList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            stopList.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value instanceof PtStopFacility) {
                        PtStopFacility f = (PtStopFacility) value;
                        String name = f.getPtStopName() != null ? f.getPtStopName() : "";
                        setText(f.getId().toString() + (name.isEmpty() ? "" : " - " + name));
                    }
                    return this;
                }
            });
            stopList.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    if (evt.getClickCount() == 2) {
                        confirmSelection();
                    }
                }
            });
            add(new JScrollPane(stopList), BorderLayout.CENTER);

            // Bottom Panel for Buttons
            JPanel bottomPanel = new JPanel(new BorderLayout());
            JPanel leftButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton selectAllButton = new JButton("Select All Filtered");
            selectAllButton.addActionListener(e -> {
                if (listModel.getSize() > 0) {
                    stopList.setSelectionInterval(0, listModel.getSize() - 1);
                }
            });
            leftButtonPanel.add(selectAllButton);

            JPanel rightButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton okButton = new JButton("OK");
            okButton.addActionListener(e -> confirmSelection());
            JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(e -> {
                selectedStops.clear();
                dispose();
            });
            rightButtonPanel.add(okButton);
            rightButtonPanel.add(cancelButton);

            bottomPanel.add(leftButtonPanel, BorderLayout.WEST);
            bottomPanel.add(rightButtonPanel, BorderLayout.EAST);
            add(bottomPanel, BorderLayout.SOUTH);

            // Listeners to trigger the filter
            filterTimer = new Timer(250, e -> applyFilter());
            filterTimer.setRepeats(false);
            searchField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { filterTimer.restart(); }
                public void removeUpdate(DocumentEvent e) { filterTimer.restart(); }
                public void changedUpdate(DocumentEvent e) { filterTimer.restart(); }
            });
            radiusSlider.addChangeListener(e -> {
                // Waits until the slider is released, so dragging does not refilter on every
                // intermediate value.
                if (!radiusSlider.getValueIsAdjusting()) filterTimer.restart();
            });

            // Fills the list at once with the starting radius of 300 and an empty search text.
            applyFilter(); // Initial population of the list
        }

        private void applyFilter() {
            String searchText = searchField.getText().toLowerCase();
            int radius = radiusSlider.getValue();
            // Only the exact maximum counts as "All"; a value of 4999 still filters by distance.
            boolean showAll = (radius == radiusSlider.getMaximum());

            List<PtStopFacility> filtered = allAvailableStops.stream()
                    .filter(f -> {
                        if (!showAll) {
                            // Stops without coordinates get Double.MAX_VALUE and are therefore
                            // only listed when "All" is selected.
                            double dist = getDistance(primaryStop, f);
                            if (dist > radius) return false;
                        }
                        if (!searchText.isEmpty()) {
                            String id = f.getId() != null ? f.getId().toString().toLowerCase() : "";
                            String name = f.getPtStopName() != null ? f.getPtStopName().toLowerCase() : "";
                            // Case-insensitive substring match on either ID or name; for example
                            // "cent" matches a stop named "Central".
                            return id.contains(searchText) || name.contains(searchText);
                        }
                        return true;
                    })
                    .collect(Collectors.toList());
            listModel.setData(filtered);
        }

        /**
         * Straight-line distance in the coordinate plane: points (0,0) and (300,400) give 500. A
         * missing coordinate or any exception yields Double.MAX_VALUE, which puts the stop outside
         * every radius.
         */
        private double getDistance(PtStopFacility f1, PtStopFacility f2) {
            try {
                if (f1.getCoord() == null || f2.getCoord() == null) return Double.MAX_VALUE;
                double dx = f1.getCoord().getX() - f2.getCoord().getX();
                double dy = f1.getCoord().getY() - f2.getCoord().getY();
                return Math.sqrt(dx * dx + dy * dy);
            } catch (Exception e) {
                return Double.MAX_VALUE;
            }
        }

        private void confirmSelection() {
            // Stored before the emptiness check, so an empty selection leaves an empty list and
            // keeps the dialog open with a warning.
            this.selectedStops = stopList.getSelectedValuesList();
            if (this.selectedStops != null && !this.selectedStops.isEmpty()) {
                dispose();
            } else {
                JOptionPane.showMessageDialog(this, "Please select at least one stop.", "No Selection", JOptionPane.WARNING_MESSAGE);
            }
        }

        public List<PtStopFacility> getSelectedStops() {
            return selectedStops;
        }

        /**
         * Holds the current filtered list and replaces it as a whole on each filter run.
         */
        private class StopListModel extends AbstractListModel<PtStopFacility> {
            private List<PtStopFacility> data = new ArrayList<>();
            public void setData(List<PtStopFacility> newData) {
                this.data = newData;
                // Indices from the previous list no longer point at the same stops.
                stopList.clearSelection();
                // Math.max keeps the end index at 0 for an empty list, so the change event never
                // gets the range 0 to -1.
                fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
            }
            @Override public int getSize() { return data.size(); }
            @Override public PtStopFacility getElementAt(int index) { return data.get(index); }
        }
    }
}
