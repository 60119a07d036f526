/*
 * Edits one count station's attributes and its measured time series in a modal Swing dialog, and
 * sets the series beside scaled simulated link volumes in a table and a bar chart. The constructor
 * copies each measurement into a working map keyed "mode|type", with its bin length in a parallel
 * map, so edits do not touch the station until Apply. Switching mode, type, bin size or sample
 * size first writes the visible table back into the working map, then rebuilds rows and chart
 * through refreshData. Apply writes fields and rebuilt measurements into the station after
 * recording undo state. OK only validates the link ID and leaves the entered values readable
 * through the public getters.
 */
package de.quavario.studio.counts;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Modal editor whose confirmed flag turns true only when OK passes the link checks; Cancel and
 * Apply leave it false.
 */
public class DialogCountAttributes extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Station being edited; Apply mutates it in place, while OK writes nothing to it.
     */
    private final CountStation count;
    private final QuavaRioPanel panel;
    /**
     * May be null when the dialog is built without a panel; refreshData then uses a scale factor
     * of 10.0.
     */
    private final CountsManager countsLayer;
    /**
     * Set to true only by onConfirm, just before dispose.
     */
    private boolean confirmed = false;
    
    // UI Components
    private JTextField nameField; 
    /**
     * Compared with the station's current link in onApply and parsed into an Id by getNewLinkId.
     */
    private JTextField linkIdField; 
    private JComboBox<String> modeComboBox;
    private JComboBox<String> typeComboBox; 
    private JTextField idField;
    private JTextField refTypeField;
    private JTextField descriptionField;
    private JTextField xField;
    private JTextField yField;
    
    /**
     * Holds the simulation sample as a percent; the stored scale factor is 100 divided by it, so
     * 10% gives a factor of 10.
     */
    private JTextField sampleSizeField; 

    private JTable volumeTable;
    private DefaultTableModel tableModel;
    private SimpleBarChartPanel chartPanel;

    // State
    private String currentMode;
    /**
     * Together with currentMode this names the series whose rows the table shows; the mode "All"
     * marks the read-only aggregated view.
     */
    private String currentType;
    
    // Nested maps to store data per Mode AND Type
    private final Map<String, Map<Double, Double>> workingData = new TreeMap<>();
    // Map to store interval per Mode AND Type (key is Mode|Type)
    private final Map<String, Integer> intervalMap = new TreeMap<>();

    /**
     * Resolves the counts layer from the panel, or passes null when there is no panel.
     */
    public DialogCountAttributes(Window parent, CountStation count, QuavaRioPanel panel) {
        this(parent, count, panel, panel != null ? panel.getCountsLayerFor(count) : null);
    }

    /**
     * Working data must be filled before initUI, because the mode and type combo boxes are built
     * from its keys.
     */
    public DialogCountAttributes(Window parent, CountStation count, QuavaRioPanel panel, CountsManager countsLayer) {
        super(parent, "Edit Count Station & Compare", ModalityType.APPLICATION_MODAL);
        this.count = count;
        this.panel = panel;
        this.countsLayer = countsLayer;

        // Initialize working data with composite keys
        for (CountMeasurement m : count.getMeasurements().values()) {
            // Mode and type are joined with a bar and split at the bar again later; only keys that
            // split into exactly two parts feed the combo boxes and the "All" aggregation.
            String compositeKey = m.getNetworkMode() + "|" + m.getType();
            
            int interval = m.getInterval();
            // A non-positive stored interval is treated as one hour (3600 s).
            if (interval <= 0) interval = 3600;
            intervalMap.put(compositeKey, interval);

            // A fresh TreeMap keeps time keys sorted, which refreshData relies on when it casts to
            // TreeMap and reads lastKey, and keeps table edits out of the measurement's own map.
            Map<Double, Double> timeData = new TreeMap<>();
            Map<Double, Double> rawValues = m.getValues();
            for(Map.Entry<Double, Double> e : rawValues.entrySet()) {
                timeData.put(e.getKey(), e.getValue());
            }
            workingData.put(compositeKey, timeData);
        }
        
        // Ensure base structure if empty
        if (workingData.isEmpty()) {
            // A station without measurements still gets one empty "car|volumes" series, so both
            // combo boxes have an entry to select.
            String defaultKey = "car|volumes";
            workingData.put(defaultKey, new TreeMap<>());
            intervalMap.put(defaultKey, 3600);
        }

        initUI();
        setSize(1000, 700);
        setLocationRelativeTo(parent);
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Builds the header fields, the mode, type, bin and sample controls, the table and chart tabs
     * and the buttons, then selects the first series and fills the table.
     */
    private void initUI() {
        setLayout(new BorderLayout(10, 10));

        // --- 1. Top Container (Header + Controls) ---
        JPanel northContainer = new JPanel();
        northContainer.setLayout(new BoxLayout(northContainer, BoxLayout.Y_AXIS));

        // A. Properties Panel (GridBag)
        JPanel headerPanel = new JPanel(new GridBagLayout());
        headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        // One constraints object is reused: each row sets gridy, labels sit in columns 0 and 2
        // with weight 0, and fields in columns 1 and 3 with weight 1.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        // ROW 0: Name
        gbc.gridy = 0;
        gbc.gridx = 0; gbc.weightx = 0;
        headerPanel.add(new JLabel("Station Name (optional):"), gbc);
        nameField = new JTextField(count.getStationName());
        gbc.gridx = 1; gbc.weightx = 1.0;
        headerPanel.add(nameField, gbc);
        
        gbc.gridx = 2; gbc.weightx = 0;
        headerPanel.add(new JLabel("Link ID:"), gbc);
        linkIdField = new JTextField(count.getLinkId().toString());
        gbc.gridx = 3; gbc.weightx = 1.0;
        headerPanel.add(linkIdField, gbc);

        // ROW 1: ID & Ref Type
        gbc.gridy = 1;
        gbc.gridx = 0; gbc.weightx = 0;
        headerPanel.add(new JLabel("Station ID (optional):"), gbc);
        idField = new JTextField(count.getId() != null ? count.getId() : "");
        gbc.gridx = 1; gbc.weightx = 1.0;
        headerPanel.add(idField, gbc);

        gbc.gridx = 2; gbc.weightx = 0;
        headerPanel.add(new JLabel("Ref Type (optional):"), gbc);
        refTypeField = new JTextField(count.getRefType() != null ? count.getRefType() : "");
        gbc.gridx = 3; gbc.weightx = 1.0;
        headerPanel.add(refTypeField, gbc);

        // ROW 2: Description
        gbc.gridy = 2;
        gbc.gridx = 0; gbc.weightx = 0;
        headerPanel.add(new JLabel("Description (optional):"), gbc);
        descriptionField = new JTextField(count.getDescription() != null ? count.getDescription() : "");
        // The description spans three columns; gridwidth goes back to 1 on the next row so the
        // coordinate fields keep one column each.
        gbc.gridx = 1; gbc.gridwidth = 3; gbc.weightx = 1.0;
        headerPanel.add(descriptionField, gbc);
        
        // ROW 3: Coords
        gbc.gridy = 3;
        gbc.gridwidth = 1;
        gbc.gridx = 0; gbc.weightx = 0;
        headerPanel.add(new JLabel("X Coord (optional):"), gbc);
        xField = new JTextField(count.getX() != null ? String.valueOf(count.getX()) : "");
        gbc.gridx = 1; gbc.weightx = 1.0;
        headerPanel.add(xField, gbc);
        
        gbc.gridx = 2; gbc.weightx = 0;
        headerPanel.add(new JLabel("Y Coord (optional):"), gbc);
        yField = new JTextField(count.getY() != null ? String.valueOf(count.getY()) : "");
        gbc.gridx = 3; gbc.weightx = 1.0;
        headerPanel.add(yField, gbc);

        northContainer.add(headerPanel);

        // B. Data Table Setup
        String[] columns = {"Time Bin", "Count Value", "Sim. Volume (Scaled)", "Abs. Diff", "Rel. Diff"};
        // Only "Count Value" is editable, and nothing is editable in the "All" view, because that
        // view shows sums that are never written back.
        tableModel = new DefaultTableModel(columns, 0) {
			private static final long serialVersionUID = 1L;

			@Override
            public boolean isCellEditable(int row, int column) {
                // Never allow editing of "All" mode
                if ("All".equals(currentMode)) return false;
                return column == 1; 
            }
            @Override
            public Class<?> getColumnClass(int column) {
                // Declaring Double for the numeric columns makes JTable render and edit them as
                // numbers.
                return column == 0 ? String.class : Double.class;
            }
        };
        volumeTable = new JTable(tableModel);
        // Commits a cell edit when focus leaves the table, so a value typed just before clicking a
        // button reaches the model.
        volumeTable.putClientProperty("terminateEditOnFocusLost", true);

        // C. Controls Panel
        JPanel controlsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controlsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        
        // Mode Selection
        // Extract available modes AND types from Keys
        TreeSet<String> modes = new TreeSet<>();
        TreeSet<String> types = new TreeSet<>();
        modes.add("All"); 
        for (String key : workingData.keySet()) {
            String[] parts = key.split("\\|");
            if(parts.length == 2) {
                modes.add(parts[0]);
                types.add(parts[1]);
            }
        }
        if(types.isEmpty()) types.add("volumes");

        // Bin Size Combo
        String[] binLabels = {"15 Minutes", "30 Minutes", "1 Hour", "2 Hours", "3 Hours", "4 Hours", "24 Hours"};
        // Matches binLabels by index; a label and its seconds must be changed together.
        int[] binSeconds = {900, 1800, 3600, 7200, 10800, 14400, 86400};
        JComboBox<String> binCombo = new JComboBox<>(binLabels);
        
        // Action Listener: Switch Mode/Type
        ActionListener switchListener = e -> {
            saveTableToWorkingData(currentMode, currentType); 
            currentMode = (String) modeComboBox.getSelectedItem();
            currentType = (String) typeComboBox.getSelectedItem();
            
            // Update Bin Combo
            if (currentMode != null && !"All".equals(currentMode)) {
                binCombo.setEnabled(true);
                // Update from map using composite key
                String compositeKey = currentMode + "|" + currentType;
                int interval = intervalMap.getOrDefault(compositeKey, 3600);
                // Index 2 is "1 Hour", used when the stored interval is not one of the listed bin
                // sizes.
                int idx = 2;
                for(int i=0; i<binSeconds.length; i++) if(binSeconds[i] == interval) idx = i;
                
                // Temporarily remove listeners to prevent the "Change Resolution" dialog from triggering
                ActionListener[] als = binCombo.getActionListeners();
                for(ActionListener al : als) binCombo.removeActionListener(al);
                binCombo.setSelectedIndex(idx);
                for(ActionListener al : als) binCombo.addActionListener(al);
                
            } else {
                binCombo.setEnabled(false); 
            }
            
            refreshData();
        };
        
        // Action Listener: Switch Bin Size
        binCombo.addActionListener(e -> {
            if (currentMode == null || "All".equals(currentMode) || !binCombo.isEnabled()) return;
            
            int idx = binCombo.getSelectedIndex();
            if(idx < 0) return;
            int newInterval = binSeconds[idx];
            String compositeKey = currentMode + "|" + currentType;
            int oldInterval = intervalMap.getOrDefault(compositeKey, 3600);
            
            if(oldInterval == newInterval) return;
            
            // CHECK IF DATA DESTRUCTION WARNING IS NEEDED
            saveTableToWorkingData(currentMode, currentType);
            // Only a strictly positive value counts as data; an all-zero series is reset without
            // asking.
            boolean hasData = false;
            Map<Double, Double> existing = workingData.get(compositeKey);
            if (existing != null) {
                for(Double v : existing.values()) {
                    if(v != null && v > 0) {
                        hasData = true;
                        break;
                    }
                }
            }
            
            if(hasData) {
                int response = JOptionPane.showConfirmDialog(this,
                        "Changing the time resolution will clear/reset all existing count values for this mode.\n\n" +
                        "Do you want to continue?",
                        "Confirm Resolution Change",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                if (response != JOptionPane.YES_OPTION) {
                    // On No, the previous bin is restored with the listeners detached, so
                    // restoring the selection does not run this handler again.
                    ActionListener[] als = binCombo.getActionListeners();
                    for(ActionListener al : als) binCombo.removeActionListener(al);
                    
                    for(int i=0; i<binSeconds.length; i++) if(binSeconds[i] == oldInterval) binCombo.setSelectedIndex(i);
                    
                    for(ActionListener al : als) binCombo.addActionListener(al);
                    return;
                }
            }

            // Perform update (reset to empty)
            workingData.put(compositeKey, new TreeMap<>());
            intervalMap.put(compositeKey, newInterval);
            
            refreshData();
        });

        // --- Mode Controls ---
        controlsPanel.add(new JLabel("Mode:"));
        modeComboBox = new JComboBox<>(modes.toArray(new String[0]));
        modeComboBox.addActionListener(switchListener);
        controlsPanel.add(modeComboBox);
        
        JButton addModeBtn = new JButton("+");
        addModeBtn.setMargin(new Insets(2, 4, 2, 4));
        addModeBtn.setToolTipText("Add a new Mode");
        // Adds a series "name|volumes" that takes the current series' interval, or 3600 s when
        // none is selected; an existing key leaves everything unchanged.
        addModeBtn.addActionListener(e -> {
            String newMode = JOptionPane.showInputDialog(this, "Enter New Mode Name (e.g. truck):");
            if (newMode != null && !newMode.trim().isEmpty()) {
                newMode = newMode.trim();
                // Always init with 'volumes' as default
                String compositeKey = newMode + "|volumes";
                
                if (!workingData.containsKey(compositeKey)) {
                    // Copy resolution from current context or default
                    int interval = 3600;
                    if(currentMode != null && currentType != null) {
                        interval = intervalMap.getOrDefault(currentMode + "|" + currentType, 3600);
                    }
                    
                    workingData.put(compositeKey, new TreeMap<>());
                    intervalMap.put(compositeKey, interval);
                    
                    // Update UI
                    ((DefaultComboBoxModel)modeComboBox.getModel()).addElement(newMode);
                    // Selecting the new mode runs the switch listener with whatever type is still
                    // selected; selecting "volumes" next runs it again, and any empty combination
                    // visited in between is dropped by saveTableToWorkingData.
                    modeComboBox.setSelectedItem(newMode);
                    
                    // Ensure "volumes" is in type list
                    boolean hasVol = false;
                    for(int i=0; i<typeComboBox.getItemCount(); i++) 
                        if("volumes".equals(typeComboBox.getItemAt(i))) hasVol = true;
                    if(!hasVol) ((DefaultComboBoxModel)typeComboBox.getModel()).addElement("volumes");
                    typeComboBox.setSelectedItem("volumes");
                }
            }
        });
        controlsPanel.add(addModeBtn);

        JButton remModeBtn = new JButton("-");
        remModeBtn.setMargin(new Insets(2, 4, 2, 4));
        remModeBtn.setToolTipText("Remove selected Mode");
        // Deletes every series of the selected mode. The prefix includes the bar, so removing
        // "car" keeps a "carpool|volumes" series.
        remModeBtn.addActionListener(e -> {
            String mode = (String) modeComboBox.getSelectedItem();
            if (mode != null && !"All".equals(mode)) {
                int confirm = JOptionPane.showConfirmDialog(this, "Delete mode '"+mode+"' and all its data?");
                if(confirm == JOptionPane.YES_OPTION) {
                    // The combo entry goes first and the keys after it, so anything saved under
                    // the deleted mode while the selection moves is removed as well.
                    modeComboBox.removeItem(mode);
                    // Remove all keys starting with mode|
                    List<String> keysToRemove = new ArrayList<>();
                    for(String k : workingData.keySet()) {
                        if(k.startsWith(mode+"|")) keysToRemove.add(k);
                    }
                    for(String k : keysToRemove) {
                        workingData.remove(k);
                        intervalMap.remove(k);
                    }
                }
            } else {
                JOptionPane.showMessageDialog(this, "Cannot remove 'All' or empty selection.");
            }
        });
        controlsPanel.add(remModeBtn);
        
        controlsPanel.add(Box.createHorizontalStrut(10));

        // --- Type Controls ---
        controlsPanel.add(new JLabel("Type:"));
        typeComboBox = new JComboBox<>(types.toArray(new String[0]));
        typeComboBox.addActionListener(switchListener);
        controlsPanel.add(typeComboBox);

        JButton addTypeBtn = new JButton("+");
        addTypeBtn.setMargin(new Insets(2, 4, 2, 4));
        addTypeBtn.setToolTipText("Add a new Type (e.g. passengers)");
        // A type belongs to one mode, so a specific mode must be selected; the new series copies
        // the interval of the currently shown series.
        addTypeBtn.addActionListener(e -> {
            String currentM = (String) modeComboBox.getSelectedItem();
            if ("All".equals(currentM)) {
                JOptionPane.showMessageDialog(this, "Please select a specific Mode first.");
                return;
            }
            String newType = JOptionPane.showInputDialog(this, "Enter New Type Name:", "passengers");
            if (newType != null && !newType.trim().isEmpty()) {
                newType = newType.trim();
                String compositeKey = currentM + "|" + newType;
                
                if(!workingData.containsKey(compositeKey)) {
                    int interval = intervalMap.getOrDefault(currentM + "|" + currentType, 3600);
                    workingData.put(compositeKey, new TreeMap<>());
                    intervalMap.put(compositeKey, interval);
                    
                    // Add to type list
                    boolean exists = false;
                    for(int i=0; i<typeComboBox.getItemCount(); i++) 
                        if(newType.equals(typeComboBox.getItemAt(i))) exists = true;
                    if(!exists) ((DefaultComboBoxModel)typeComboBox.getModel()).addElement(newType);
                    
                    // Selecting the type runs the switch listener, which saves the previous series
                    // and shows the new empty one.
                    typeComboBox.setSelectedItem(newType);
                }
            }
        });
        controlsPanel.add(addTypeBtn);

        controlsPanel.add(Box.createHorizontalStrut(15));

        controlsPanel.add(new JLabel("Bin:"));
        controlsPanel.add(binCombo);
        controlsPanel.add(new JLabel("Sim Sample (%):"));
        
        // Shows the stored factor as a percent, e.g. a factor of 4 as "25.0"; a non-positive
        // factor is shown as 10%. Commas from locale formatting become dots.
        double currentFactor = panel.getCountsLayerFor(count).getSimulationScaleFactor();
        double currentPercent = currentFactor > 0 ? 100.0 / currentFactor : 10.0;
        sampleSizeField = new JTextField(String.format("%.1f", currentPercent).replace(",", "."), 5);
        
        // The sample size is applied both on Enter and when the field loses focus.
        sampleSizeField.addActionListener(e -> updateSimScale());
        sampleSizeField.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) { updateSimScale(); }
        });
        controlsPanel.add(sampleSizeField);

        northContainer.add(controlsPanel);
        add(northContainer, BorderLayout.NORTH);

        // --- 2. Center (Tabs) ---
        JTabbedPane tabbedPane = new JTabbedPane();
        
        JPanel tablePanel = new JPanel(new BorderLayout(5,5));
        tablePanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        tablePanel.add(new JScrollPane(volumeTable), BorderLayout.CENTER);
        tabbedPane.addTab("Data Table", tablePanel);
        
        chartPanel = new SimpleBarChartPanel();
        tabbedPane.addTab("Chart", chartPanel);
        
        add(tabbedPane, BorderLayout.CENTER);

        // --- 3. Buttons ---
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        // Apply writes into the station right away and keeps the dialog open; OK only validates
        // and closes.
        JButton applyBtn = new JButton("Apply");
        applyBtn.addActionListener(e -> onApply());

        JButton saveBtn = new JButton("OK"); 
        saveBtn.addActionListener(e -> onConfirm());
        
        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(e -> dispose());
        
        buttonPanel.add(applyBtn);
        buttonPanel.add(saveBtn);
        buttonPanel.add(cancelBtn);
        add(buttonPanel, BorderLayout.SOUTH);

        // --- 4. Initial Load ---
        currentMode = (String) modeComboBox.getSelectedItem();
        currentType = (String) typeComboBox.getSelectedItem();
        if (currentMode != null && !"All".equals(currentMode)) {
            String key = currentMode + "|" + currentType;
            int interval = intervalMap.getOrDefault(key, 3600);
            for(int i=0; i<binSeconds.length; i++) {
                if(binSeconds[i] == interval) binCombo.setSelectedIndex(i);
            }
        } else {
            binCombo.setEnabled(false);
        }

        refreshData();
    }
    
    // --- ACTION: Apply ---
    private void onApply() {
        if (volumeTable.isEditing() && volumeTable.getCellEditor() != null) {
            volumeTable.getCellEditor().stopCellEditing();
        }
        saveTableToWorkingData(currentMode, currentType);
        
        boolean linkChanged = !linkIdField.getText().trim().equals(count.getLinkId().toString());
        if(linkChanged) {
            JOptionPane.showMessageDialog(this, 
                    "You have changed the Link ID.\n" +
                    "Link ID changes can only be applied by clicking 'OK' to close and recreate the station.",
                    "Link ID Change", 
                    JOptionPane.INFORMATION_MESSAGE);
        }

        // The undo snapshot must be taken before any setter below runs, so that it holds the state
        // before the edit.
        panel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(count));

        count.setStationName(nameField.getText().trim());
        // Blank text clears the ID, ref type and description to null rather than storing an empty
        // string.
        count.setId(idField.getText().trim().isEmpty() ? null : idField.getText().trim());
        count.setRefType(refTypeField.getText().trim().isEmpty() ? null : refTypeField.getText().trim());
        count.setDescription(descriptionField.getText().trim().isEmpty() ? null : descriptionField.getText().trim());
        
        try {
            String xTxt = xField.getText().trim();
            // Unparseable coordinates are stored as null instead of aborting the apply.
            count.setX(xTxt.isEmpty() ? null : Double.parseDouble(xTxt));
        } catch (NumberFormatException e) { count.setX(null); }
        
        try {
            String yTxt = yField.getText().trim();
            count.setY(yTxt.isEmpty() ? null : Double.parseDouble(yTxt));
        } catch (NumberFormatException e) { count.setY(null); }

        // Measurements are rebuilt from scratch, so series deleted in the dialog disappear, and an
        // empty series still produces a measurement without values.
        count.getMeasurements().clear();
        
        // Loop through composite keys
        for (Map.Entry<String, Map<Double, Double>> entry : workingData.entrySet()) {
            String[] parts = entry.getKey().split("\\|");
            String mode = parts[0];
            String type = parts.length > 1 ? parts[1] : "volumes";
            
            int interval = intervalMap.getOrDefault(entry.getKey(), 3600);
            CountMeasurement m = count.createMeasurement(mode, type, interval);
            
            for(Map.Entry<Double, Double> tVal : entry.getValue().entrySet()) {
                m.addValue(tVal.getKey(), tVal.getValue());
            }
        }
        
        panel.onDataChanged();
        panel.repaint();
    }
    
    /**
     * Accepts a comma or a dot as the decimal sign; zero, negative or unparseable input is
     * ignored. For example, 25 sets a factor of 4. The table is saved first because refreshData
     * rebuilds every row from the working map.
     */
    private void updateSimScale() {
        try {
            String txt = sampleSizeField.getText().replace(",", ".");
            double val = Double.parseDouble(txt);
            if(val > 0) {
                double factor = 100.0 / val;
                saveTableToWorkingData(currentMode, currentType);
                panel.getCountsLayerFor(count).setSimulationScaleFactor(factor);
                refreshData(); 
            }
        } catch (NumberFormatException e) {}
    }

    /**
     * Rebuilds the table and the chart for the current mode and type. Rows run from 0 s in steps
     * of the series interval, with simulated volumes added when events are loaded.
     */
    private void refreshData() {
        if(volumeTable.isEditing()) volumeTable.getCellEditor().stopCellEditing();
        if(currentMode == null || currentType == null) return;

        // With no bound layer the simulated volumes are multiplied by 10.
        double scaleFactor = countsLayer != null ? countsLayer.getSimulationScaleFactor() : 10.0;
        EventsProcessing simRun = panel.runForBoundLayer(countsLayer);
        // Without analyzed link volumes every simulated value stays 0.
        boolean eventsLoaded = simRun != null && simRun.isLinkVolumesAnalyzed();

        tableModel.setRowCount(0); 
        
        int displayInterval = 3600;
        Map<Double, Double> displayData = new TreeMap<>();

        if ("All".equals(currentMode)) {
            // The aggregated view uses the largest interval among series of this type, never less
            // than one hour. For example, car at 900 s with 10 in each quarter of the first hour
            // and truck at 7200 s with 5 at 0 s give one 7200 s bucket at 0 holding 45.
            int maxIntervalFound = 3600;
            // Find largest interval for this specific Type across all Modes
            for(Map.Entry<String, Integer> entry : intervalMap.entrySet()) {
                String key = entry.getKey();
                String[] parts = key.split("\\|");
                if(parts.length == 2 && parts[1].equals(currentType)) {
                    maxIntervalFound = Math.max(maxIntervalFound, entry.getValue());
                }
            }
            displayInterval = maxIntervalFound;

            // Aggregate data for this specific Type
            for (Map.Entry<String, Map<Double, Double>> entry : workingData.entrySet()) {
                String key = entry.getKey();
                String[] parts = key.split("\\|");
                if (parts.length == 2 && parts[1].equals(currentType)) {
                    for(Map.Entry<Double, Double> timeVal : entry.getValue().entrySet()) {
                        double tStart = timeVal.getKey();
                        double val = timeVal.getValue();
                        // Floors each start time to its bucket; summing in merge lets several
                        // modes and sub-bins add up in one row.
                        double tBucket = Math.floor(tStart / displayInterval) * displayInterval;
                        displayData.merge(tBucket, val, Double::sum);
                    }
                }
            }
        } else {
            String compositeKey = currentMode + "|" + currentType;
            // This returns the live map rather than a copy when the series exists, otherwise an
            // empty map that is not stored. Rows are read from it.
            displayData = workingData.getOrDefault(compositeKey, new TreeMap<>());
            // Rows in this view are indexed so that row i covers time i × interval, which
            // saveTableToWorkingData relies on when it writes them back.
            displayInterval = intervalMap.getOrDefault(compositeKey, 3600);
        }

        List<Double> chartCounts = new ArrayList<>();
        List<Double> chartSims = new ArrayList<>();
        
        chartPanel.setInterval(displayInterval);

        // 24-hour minimum range, extended to cover the data
        double maxTime = 86400; // 24h
        if(!displayData.isEmpty()) {
            // Every map stored in workingData is a TreeMap, and so is the empty default, so the
            // cast holds. A last key of 90000 with 3600 s bins gives 93600 s, that is 26 rows.
            double lastKey = ((TreeMap<Double, Double>) displayData).lastKey();
            maxTime = Math.max(86400, lastKey + displayInterval);
        }

        // Values are looked up by exact time key; a missing bin shows 0.
        for (double t = 0; t < maxTime; t += displayInterval) {
            Double countVal = displayData.getOrDefault(t, 0.0);
            
            Double simVal = 0.0;
            
            // Simulated volumes exist only for the type "volumes"; the attribute gets a "_mode"
            // suffix except in the aggregated view, which reads the total.
            if (eventsLoaded && "volumes".equals(currentType)) {
                String modeSuffix = "All".equals(currentMode) ? "" : "_" + currentMode;
                String attrHour = "volume_hour" + modeSuffix;
                
                if (displayInterval == 3600) {
                    // Each query time lies one second past the start of the hour it asks for.
                    Integer val = simRun.getLinkVolumePerBinTypeAndTime(count.getLinkId(), attrHour, t + 1);
                    if (val != null) simVal = val.doubleValue();
                } else if (displayInterval > 3600) {
                    // Coarser bins sum whole hours; a 10800 s bin queries t+1, t+3601 and t+7201.
                    int hoursToSum = displayInterval / 3600;
                    for(int i=0; i<hoursToSum; i++) {
                        Integer val = simRun.getLinkVolumePerBinTypeAndTime(count.getLinkId(), attrHour, t + (i * 3600) + 1);
                        if(val != null) simVal += val;
                    }
                } else {
                    // Finer bins take the share of their hour's total: 400 in the 08:00 hour gives
                    // 100 for each 900 s bin inside it.
                    double startHour = Math.floor(t / 3600.0) * 3600.0;
                    Integer hourlyTotal = simRun.getLinkVolumePerBinTypeAndTime(count.getLinkId(), attrHour, startHour + 1);
                    if (hourlyTotal != null) {
                         double ratio = (double) displayInterval / 3600.0;
                         simVal = hourlyTotal * ratio;
                    }
                }
                // Scales the sample up to full demand, e.g. 100 simulated vehicles × 10 gives
                // 1000.
                simVal = simVal * scaleFactor;
            }

            double absDiff = simVal - countVal;
            // With a count of 0, the relative difference is 1.0 if the simulation is positive and
            // 0 otherwise; a count of 200 against 250 simulated gives 0.25.
            double relDiff = (countVal == 0) ? (simVal > 0 ? 1.0 : 0.0) : (absDiff / countVal);

            tableModel.addRow(new Object[]{
                MStudioTimeFormatUtils.writeTime(t) + " - " + MStudioTimeFormatUtils.writeTime(t + displayInterval),
                countVal,       
                simVal,         
                absDiff,        
                relDiff         
            });

            chartCounts.add(countVal);
            chartSims.add(simVal);
        }
        
        double[] cArr = chartCounts.stream().mapToDouble(d->d).toArray();
        double[] sArr = chartSims.stream().mapToDouble(d->d).toArray();
        // Rows and chart arrays come from the same loop, so both arrays have one entry per table
        // row.
        chartPanel.setData(cArr, sArr);
    }
    
    /**
     * Overwrites the series with the table's count column. Row i maps to time i × interval, and
     * only strictly positive parsed values are kept, so zeros, blanks and bad text are dropped.
     * The rows must belong to this mode and type, which is why callers pass the series currently
     * shown.
     */
    private void saveTableToWorkingData(String mode, String type) {
        if(volumeTable.isEditing() && volumeTable.getCellEditor() != null) volumeTable.getCellEditor().stopCellEditing();
        if(mode == null || type == null || "All".equals(mode)) return;
        
        String compositeKey = mode + "|" + type;
        int interval = intervalMap.getOrDefault(compositeKey, 3600);
        boolean existed = workingData.containsKey(compositeKey);
        Map<Double, Double> data = workingData.computeIfAbsent(compositeKey, k -> new TreeMap<>());
        // Clears in place the same map object that refreshData reads from.
        data.clear();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            double t = i * interval;
            Object valObj = tableModel.getValueAt(i, 1);
            if (valObj != null) {
                try {
                    String valStr = valObj.toString().trim().replace(",", ".");
                    if (!valStr.isEmpty()) {
                        double val = Double.parseDouble(valStr);
                        if (val > 0) data.put(t, val);
                    } 
                } catch (NumberFormatException ex) {}
            }
        }
        // A combination that was only passed through with an empty table leaves no entry behind,
        // while an existing series emptied by the user is kept.
        if (!existed && data.isEmpty()) workingData.remove(compositeKey);
    }
    
    /**
     * Saves the table, then checks a changed link ID: it must exist in the bound network and must
     * not already carry a count in the layer. Parse or lookup exceptions show "Invalid Link ID"
     * and keep the dialog open.
     */
    private void onConfirm() {
        if(volumeTable.isEditing() && volumeTable.getCellEditor() != null) volumeTable.getCellEditor().stopCellEditing();
        saveTableToWorkingData(currentMode, currentType);

        try {
            // An unchanged link ID skips both checks.
            Id<Link> newLinkId = getNewLinkId();
            if(!newLinkId.equals(count.getLinkId())) {
                if(!EditorDialogCounts.linkExistsInBoundNetwork(panel, countsLayer, newLinkId)) {
                    JOptionPane.showMessageDialog(this, "Link ID does not exist.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                CountsManager layer = countsLayer != null ? countsLayer : panel.getCountsLayerFor(count);
                if(layer.getCounts().getCounts().containsKey(newLinkId)) {
                    JOptionPane.showMessageDialog(this, "Link already has a count.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            confirmed = true;
            dispose();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Invalid Link ID.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The getters below read the dialog's fields and maps directly, so they reflect the last edits
     * even after dispose.
     */
    public boolean isConfirmed() { return confirmed; }
    public Id<Link> getNewLinkId() { return Id.createIdForLink(linkIdField.getText().trim()); }
    public String getNewStationName() { return nameField.getText().trim(); }
    
    /**
     * Blank entries come back as null, as in onApply.
     */
    public String getRawId() { return idField.getText().trim().isEmpty() ? null : idField.getText().trim(); }
    public String getRawRefType() { return refTypeField.getText().trim().isEmpty() ? null : refTypeField.getText().trim(); }
    public String getRawDescription() { return descriptionField.getText().trim().isEmpty() ? null : descriptionField.getText().trim(); }
    /**
     * Unparseable coordinate text comes back as null.
     */
    public Double getRawX() { 
        try { return xField.getText().trim().isEmpty() ? null : Double.parseDouble(xField.getText().trim()); } 
        catch(Exception e) { return null; }
    }
    public Double getRawY() { 
        try { return yField.getText().trim().isEmpty() ? null : Double.parseDouble(yField.getText().trim()); } 
        catch(Exception e) { return null; }
    }
    
    /**
     * Returns the live working map, not a copy, including series with no values.
     */
    public Map<String, Map<Double, Double>> getRawWorkingData() { return workingData; }
    
    /**
     * Falls back to 3600 s for a combination that has no stored interval.
     */
    public int getIntervalFor(String mode, String type) {
        return intervalMap.getOrDefault(mode + "|" + type, 3600);
    }
    
    /**
     * Draws a count bar and a simulation bar side by side for each bin, with a value axis, a
     * legend and a tooltip for the bin under the mouse.
     */
    private static class SimpleBarChartPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        
        private double[] counts = new double[0];
        private double[] sims = new double[0];
        private int hoverIndex = -1;
        /**
         * Bin length in seconds, used only to turn bar indexes into time labels.
         */
        private int interval = 3600;
        
        /**
         * Bars use these colors at alpha 200; the legend draws them opaque.
         */
        private final Color COLOR_SIM = new Color(255, 69, 0); 
        private final Color COLOR_COUNT = new Color(100, 149, 237); 

        public SimpleBarChartPanel() {
            addMouseMotionListener(new MouseAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    updateHover(e.getX());
                }
            });
        }
        
        /**
         * refreshData calls setInterval before this, and the repaint here covers both changes,
         * since setInterval itself does not repaint.
         */
        public void setData(double[] counts, double[] sims) {
            this.counts = counts;
            this.sims = sims;
            repaint();
        }
        
        public void setInterval(int interval) {
            this.interval = interval;
        }
        
        /**
         * Maps the mouse x to a bar index. With width 1040, padding 40 and 24 bars each bar is 40
         * px wide, so x = 125 gives (125 − 40) / 40 = 2. The panel repaints only when the index
         * changes.
         */
        private void updateHover(int mx) {
            if(counts.length == 0) return;
            
            int w = getWidth();
            int padding = 40;
            double barWidth = (double)(w - 2*padding) / counts.length;
            
            int newHover = -1;
            if(mx >= padding && mx <= w - padding) {
                newHover = (int)((mx - padding) / barWidth);
                if(newHover >= counts.length) newHover = -1;
            }
            
            if(newHover != hoverIndex) {
                hoverIndex = newHover;
                repaint();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if(counts.length == 0) return;

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            int w = getWidth();
            int h = getHeight();
            int padding = 40;
            int graphH = h - 2*padding;
            
            double max = 0;
            for(double v : counts) max = Math.max(max, v);
            for(double v : sims) max = Math.max(max, v);
            // An all-zero chart still gets a scale of 10; other maxima round up to the next ten,
            // e.g. 47 becomes 50.
            if(max==0) max = 10; 
            max = Math.ceil(max / 10.0) * 10.0; 

            double barWidth = (double)(w - 2*padding) / counts.length;
            
            g2.setColor(Color.LIGHT_GRAY);
            // Five grid lines sit at 0, 25, 50, 75 and 100% of the scale; their labels are
            // truncated to integers, so a scale of 50 labels the first line above the axis 12.
            for(int i=0; i<=4; i++) {
                int y = h - padding - (int)(i * 0.25 * graphH);
                g2.drawLine(padding, y, w-padding, y);
                g2.setColor(Color.BLACK);
                g2.drawString(String.valueOf((int)(max*i*0.25)), 5, y+5);
                g2.setColor(Color.LIGHT_GRAY);
            }
            
            g2.setColor(Color.BLACK);
            g2.drawLine(padding, h-padding, w-padding, h-padding); 
            g2.drawLine(padding, padding, padding, h-padding);     

            for(int i=0; i<counts.length; i++) {
                int x = padding + (int)(i * barWidth);
                // Each bin is at least 1 px wide; the count bar fills its left half and the
                // simulation bar its right half.
                int bw = Math.max(1, (int)barWidth);
                
                int countH = (int)((counts[i] / max) * graphH);
                g2.setColor(new Color(COLOR_COUNT.getRed(), COLOR_COUNT.getGreen(), COLOR_COUNT.getBlue(), 200));
                g2.fillRect(x+1, h-padding-countH, (bw/2)-1, countH);
                
                int simH = (int)((sims[i] / max) * graphH);
                g2.setColor(new Color(COLOR_SIM.getRed(), COLOR_SIM.getGreen(), COLOR_SIM.getBlue(), 200));
                g2.fillRect(x + bw/2, h-padding-simH, (bw/2)-1, simH);
                
                // Spaces roughly twelve time labels across the axis: 96 bins of 900 s give a label
                // every 8 bins, that is every two hours.
                int step = Math.max(1, counts.length / 12);
                if(i % step == 0) {
                    g2.setColor(Color.DARK_GRAY);
                    g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
                    // Uses the first five characters of the formatted bin start time.
                    String timeStr = MStudioTimeFormatUtils.writeTime(i * interval).substring(0,5); 
                    g2.drawString(timeStr, x, h - padding + 15);
                }
            }
            
            // The legend sits in the top-right corner, 120 px in from the right edge.
            int lx = w - 120;
            int ly = 10;
            g2.setColor(COLOR_COUNT);
            g2.fillRect(lx, ly, 10, 10);
            g2.setColor(Color.BLACK);
            g2.drawString("Counts", lx + 15, ly + 9);
            g2.setColor(COLOR_SIM);
            g2.fillRect(lx, ly + 15, 10, 10);
            g2.setColor(Color.BLACK);
            g2.drawString("Simulation", lx + 15, ly + 24);
            
            if(hoverIndex >= 0 && hoverIndex < counts.length) {
                String tStr = MStudioTimeFormatUtils.writeTime(hoverIndex * interval).substring(0,5);
                String txt = String.format("Time: %s | Count: %.1f | Sim.: %.1f", tStr, counts[hoverIndex], sims[hoverIndex]);
                
                int txtW = g2.getFontMetrics().stringWidth(txt);
                int bx = padding + (int)(hoverIndex * barWidth);
                // Shifts the tooltip left so it stays inside the panel when the hovered bar is
                // near the right edge.
                if(bx + txtW + 10 > getWidth()) bx = getWidth() - txtW - 10;
                
                g2.setColor(new Color(255, 255, 220));
                g2.fillRect(bx, padding - 5, txtW + 10, 20);
                g2.setColor(Color.BLACK);
                g2.drawRect(bx, padding - 5, txtW + 10, 20);
                g2.drawString(txt, bx + 5, padding + 10);
            }
        }
    }
}
