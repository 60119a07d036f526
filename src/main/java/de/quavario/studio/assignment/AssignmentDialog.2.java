package de.quavario.studio.assignment;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableRowSorter;

public class AssignmentDialog extends JDialog {

    // Cached state, kept across dialog instances
    private static List<NetworkAssignment.DemandEntry> cachedDemand = null;
    private static int cachedBinSize = 3600; // Default 1 hour
    private static String cachedAlpha = "0.15", cachedBeta = "4.0", cachedTimeW = "1.0", cachedDistW = "0.0";
    private static String cachedCustomAttrName = "None", cachedCustomW = "0.0";
    private static double cachedCapScale = 1.0, cachedSpeedScale = 1.0;
    private static double cachedSearchRadius = 5000.0;
    private static Map<String, Double> cachedModeSpeeds = new HashMap<>();
    private static int cachedResIdx = 0;
    // PT Cache
    private static String cachedPtModes = "pt";
    private static double cachedPtTransferRadius = 800.0;
    private static double cachedPtMinTransferTime = 2.0;
    private static double cachedPtAccessRadius = 1500.0;
    private static double cachedPtEgressRadius = 1500.0;
    private static int cachedPtMaxTransfers = 3;
    // PT cap on total journey time, in minutes.
    private static int cachedPtMaxTravelTime = 180;

    // The network being assigned.
    private Network network;
    private Population population;
    private Facilities facilities;
    private QuavaRioPanel panel;
    private List<NetworkAssignment.DemandEntry> generatedDemand = null;
    private int currentBinSize = 3600;

    private JTabbedPane tabs;
    private AnalysisScopePanel scope;
    private JComboBox<DemandSource> sourceCombo;
    private JComboBox<String> resolutionCombo;
    private JButton generateDemandBtn, addRowBtn, editRowBtn, removeRowBtn;
    private JLabel demandStatusLabel;
    private JTable demandTable;
    private DemandTableModel tableModel;
    private TableRowSorter<DemandTableModel> demandSorter;
    private List<JTextField> demandColumnFilters;
    /** The splitter between the settings panel and the demand table on the demand tab. */
    private JSplitPane demandSplit;
    /** The settings panel whose preferred height the splitter queries. */
    private ScrollableStack settingsStack;

    private JSpinner searchRadiusSpinner;
    private JTable modeSpeedsTable;
    private ModeSpeedsTableModel modeSpeedsModel;

    private JTextField alphaField, betaField, timeWeightField, distWeightField, customWeightField;
    private JSpinner capScaleSpinner, speedScaleSpinner;
    private JComboBox<String> customAttrCombo;
    private JSpinner exLengthSpinner, exCapSpinner, exSpeedSpinner;
    private BPRPlotPanel plotPanel;
	
	public enum DemandSource {
        POPULATION("Population (selected plans)"),
        TRIPS_CSV("Trips table (CSV layer)"),
        LEGS_CSV("Legs table (CSV layer)"),
        MANUAL("Manual entry only");

        private final String label;

        DemandSource(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private JPanel modesContainer;
    private JButton runButton, convergenceBtn;
    private JButton btnGenerateEvents;
    /** Refreshes the agent-count totals under the "agents per trip" factor.
     *  Runs whenever the factor or the demand matrix changes. */
    private Runnable scaleHintUpdater = () -> {};
    private JSpinner ptTransferRadiusSpinner, ptMaxTransfersSpinner, ptMinTransferTimeSpinner, ptAccessRadiusSpinner, ptEgressRadiusSpinner;
    private JSpinner ptMaxTravelTimeSpinner;
    private JTextField ptModesField;

    // Disaggregation (Stage 5) properties
    private JComboBox<String> distributionCombo;
    private JSpinner disaggScaleSpinner;
    // Full-timetable simulation: emit every scheduled departure as a demand-less transit vehicle.
    private JCheckBox emitScheduleBox;
    private JSpinner schedFromSpinner, schedToSpinner;

    // Static properties cache
    private static String cachedDistributionType = "Uniform (Random within bin)";
    private static double cachedDisaggScale = 1.0;
    private static boolean cachedEmitSchedule = false;
    private static int cachedSchedFrom = 0;
    private static int cachedSchedTo = 24;

    private SwingWorker<?, ?> activeWorker = null;

    // Snapshot of the per-mode settings the last assignment run used; the disaggregation
    // prefers it over the current panels.
    private Map<String, NetworkAssignment.ModeSettings> lastRunModeSettings = null;

    // The PT routing settings and PT modes of the last assignment run, preferred by the
    // disaggregation over the current panels.
    private PtScheduleRouter.Params lastRunPtParams = null;
    private Set<String> lastRunPtModes = null;

    // The PT mode list as last applied.
    private String lastPtModesText = null;

	public AssignmentDialog(JFrame parent, Network network, Population population, Facilities facilities, QuavaRioPanel panel) {
        super((JFrame) null, "Network Assignment", false); // Non-modal, no parent blocking
        switchSettingsTo(network, panel);
        this.network = network;
        
        // Prefer the population and facilities that belong to the network
        Population ownPop = populationOf(network, panel);
        this.population = (ownPop != null) ? ownPop : population;
        Facilities ownFac = facilitiesOf(network, panel);
        this.facilities = (ownFac != null) ? ownFac : facilities;
        this.panel = panel;
        
        // Set dialog size to a larger standard size
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        setSize(Math.min(820, Math.max(640, screen.width - 40)), Math.min(860, Math.max(600, screen.height - 40)));
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());
        
        // Top Info Panel
        JPanel headerPanel = new JPanel(new BorderLayout(15, 0));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
        headerPanel.add(new JLabel(new FlatSVGIcon("logos/assignment.svg", 48, 48)), BorderLayout.WEST);
        headerPanel.add(new JLabel("<html><h3>Network Assignment</h3>Generates demand matrices and performs static routing assignments.<br>"
                + "<font color='gray' size='-1'><i><b>Note:</b> This tool is designed for draft studies and rapid prototyping. "
                + "For production-grade analysis requiring dynamic traffic congestion, real agent-based behavior, and mode choice, "
                + "a full MATSim simulation is recommended.</i></font></html>"), BorderLayout.CENTER);
        scope = new AnalysisScopePanel(panel,
                EnumSet.of(AnalysisScopePanel.Part.NETWORK, AnalysisScopePanel.Part.TRANSIT,
                           AnalysisScopePanel.Part.POPULATION, AnalysisScopePanel.Part.FACILITIES,
                           AnalysisScopePanel.Part.TRIPS, AnalysisScopePanel.Part.LEGS),
                this::onScopeChanged);
        // The scope panel is placed on its own tab rather than in the header.
        add(headerPanel, BorderLayout.NORTH);

        tabs = new JTabbedPane();

        // Tab 2: Demand Generation & CSV Input Settings
        JPanel demandTab = new JPanel(new BorderLayout(10, 10));
        demandTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
		JPanel dTop = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        dTop.add(new JLabel("Demand Source:"));
        sourceCombo = new JComboBox<>(DemandSource.values());
        sourceCombo.setToolTipText("Where the trips in the OD matrix come from.");
        dTop.add(sourceCombo);
        
        dTop.add(new JLabel("  Temporal Resolution:"));
        resolutionCombo = new JComboBox<>(new String[]{"1 Hour Bin", "15 Minute Bin", "24 Hours (Daily)"});
        dTop.add(resolutionCombo);
        
        dTop.add(new JLabel(" Max Search Radius (m):"));
        searchRadiusSpinner = new JSpinner(new SpinnerNumberModel(5000.0, 100.0, 100000.0, 500.0));
        dTop.add(searchRadiusSpinner);

        // Mode Access Speeds Settings
        Set<String> popModes = new TreeSet<>();
        if (population != null) {
            for (Person p : population.getPersons().values()) {
                if (p.getSelectedPlan() != null) {
                    for (PlanElement pe : p.getSelectedPlan().getPlanElements()) {
                        if (pe instanceof PlanLeg leg && leg.getTransportMode() != null) popModes.add(leg.getTransportMode());
                    }
                }
            }
        }
        if (popModes.isEmpty()) popModes.add("car"); // Default fallback
        modeSpeedsModel = new ModeSpeedsTableModel(popModes);
        modeSpeedsTable = new JTable(modeSpeedsModel);
        modeSpeedsTable.setPreferredScrollableViewportSize(new Dimension(250, 100));
        JPanel speedsPanel = new JPanel(new BorderLayout());
        speedsPanel.setBorder(BorderFactory.createTitledBorder("Mode Access/Egress Speeds"));
        speedsPanel.add(new JScrollPane(modeSpeedsTable), BorderLayout.CENTER);

        settingsStack = new ScrollableStack();
        settingsStack.add(dTop);
        settingsStack.add(buildCsvMappingPanel());
        settingsStack.add(speedsPanel);

        JScrollPane settingsScroll = new JScrollPane(settingsStack,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        settingsScroll.setBorder(null);
        settingsScroll.getVerticalScrollBar().setUnitIncrement(16);
        
        generateDemandBtn = new JButton("Generate Demand Matrix");
        generateDemandBtn.setMnemonic('G');
        generateDemandBtn.setToolTipText("Extract all trips from the population into an OD matrix at the chosen resolution.");
		demandStatusLabel = new JLabel("Status: Not generated.");
        // The default button is set at the end of the constructor and follows the selected tab.
		
		addRowBtn = new JButton("Add Row...");
		addRowBtn.setToolTipText("Add a single OD-pair to the matrix by hand.");
		editRowBtn = new JButton("Edit Row...");
		editRowBtn.setToolTipText("Edit the selected OD-pair.");
		removeRowBtn = new JButton("Remove Row");
		removeRowBtn.setToolTipText("Delete the selected OD-pair(s) from the matrix.");
		demandTab.add(makeActionBar(demandStatusLabel, addRowBtn, editRowBtn, removeRowBtn, generateDemandBtn), BorderLayout.SOUTH);
        
        // Table Setup
        tableModel = new DemandTableModel();
        demandTable = new JTable(tableModel);
        demandTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        demandSorter = new TableRowSorter<>(tableModel);
        demandTable.setRowSorter(demandSorter);
        demandTable.getSelectionModel().addListSelectionListener(e -> updateRowButtons());
        JScrollPane demandScroll = new JScrollPane(demandTable);
        demandColumnFilters = new ArrayList<>();
        demandTable.getColumnModel().addColumnModelListener(createColumnSyncListener(demandTable, demandColumnFilters));

        // The settings panels sit in a splitter above the demand table, so the table stays on screen.
        demandSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, settingsScroll, demandScroll);
        demandSplit.setResizeWeight(0.0);
        demandSplit.setOneTouchExpandable(true);
        // A wider divider makes the one-touch buttons easier to hit.
        demandSplit.setDividerSize(Math.max(11, demandSplit.getDividerSize()));
        // Drag the divider live instead of showing an outline.
        demandSplit.setContinuousLayout(true);
        demandSplit.setBorder(null);
        // On a short screen the settings give way before the matrix does.
        settingsScroll.setMinimumSize(new Dimension(0, 0));
        demandScroll.setMinimumSize(new Dimension(0, 80));
        demandTab.add(demandSplit, BorderLayout.CENTER);

        installDemandFilterRow(demandScroll);

        // Tab 3: Cost Model Settings
        JPanel costTab = new JPanel(new BorderLayout(10, 10));
        costTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        JPanel paramsPanel = new JPanel(new GridBagLayout());
        paramsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.weightx = 1.0;

        // Row 0: Time & Dist Weights
        gbc.gridx = 0; gbc.gridy = 0; paramsPanel.add(new JLabel("<html>Time Cost Weight (W<sub>time</sub>):</html>"), gbc);
        gbc.gridx = 1; timeWeightField = new JTextField("1.0"); paramsPanel.add(timeWeightField, gbc);
        gbc.gridx = 2; paramsPanel.add(new JLabel("<html>Distance Cost Weight (W<sub>dist</sub>):</html>"), gbc);
        gbc.gridx = 3; distWeightField = new JTextField("0.0"); paramsPanel.add(distWeightField, gbc);
        
        // Row 1: Alpha & Beta
        gbc.gridx = 0; gbc.gridy = 1; paramsPanel.add(new JLabel("<html>BPR &alpha; (Alpha):</html>"), gbc);
        gbc.gridx = 1; alphaField = new JTextField("0.15"); paramsPanel.add(alphaField, gbc);
        gbc.gridx = 2; paramsPanel.add(new JLabel("<html>BPR &beta; (Beta):</html>"), gbc);
        gbc.gridx = 3; betaField = new JTextField("4.0"); paramsPanel.add(betaField, gbc);
        
        // Row 2: Capacity & Speed Multiplier
        gbc.gridx = 0; gbc.gridy = 2; paramsPanel.add(new JLabel("<html>Capacity Scale (f<sub>c</sub>):</html>"), gbc);
        gbc.gridx = 1; capScaleSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.01, 100.0, 0.1)); paramsPanel.add(capScaleSpinner, gbc);
        gbc.gridx = 2; paramsPanel.add(new JLabel("<html>Freespeed Scale (f<sub>v</sub>):</html>"), gbc);
        gbc.gridx = 3; speedScaleSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.01, 100.0, 0.1)); paramsPanel.add(speedScaleSpinner, gbc);
        
        // Row 3: Custom Attribute & Weight
        Set<String> attrKeys = new TreeSet<>();
        attrKeys.add("None");
        if (network != null) {
            for (Link l : network.getLinks().values()) attrKeys.addAll(l.getAttributes().getAsMap().keySet());
        }
        attrKeys.removeIf(k -> k.startsWith("ts_A_") || k.startsWith("ts_B_"));
        
        gbc.gridx = 0; gbc.gridy = 3; paramsPanel.add(new JLabel("Custom Link Attribute:"), gbc);
        gbc.gridx = 1; customAttrCombo = new JComboBox<>(attrKeys.toArray(new String[0])); paramsPanel.add(customAttrCombo, gbc);
        gbc.gridx = 2; paramsPanel.add(new JLabel("<html>Custom Attr Weight (W<sub>attr</sub>):</html>"), gbc);
        gbc.gridx = 3; customWeightField = new JTextField("0.0"); paramsPanel.add(customWeightField, gbc);
        
        // Formula Text
        JLabel formulaLabel = new JLabel("<html><b>Cost Function:</b> Cost = (Travel Time &middot; W<sub>time</sub>) + (Distance &middot; W<sub>dist</sub>) + (Custom Attr &middot; W<sub>attr</sub>)<br><br>"
                + "<b>Travel Time (BPR):</b> t = t<sub>0</sub> &middot; (1 + &alpha; &middot; (Volume / C)<sup>&beta;</sup>)<br><br>"
                + "<i>Where:</i><br>"
                + "t<sub>0</sub> = length / (freespeed &middot; f<sub>v</sub>)<br>"
                + "C = capacity &middot; f<sub>c</sub> &middot; (bin_size / 3600)</html>");
        formulaLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 10, 0));
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 4; paramsPanel.add(formulaLabel, gbc);
        
        JScrollPane paramsScroll = new JScrollPane(paramsPanel);
        paramsScroll.setBorder(BorderFactory.createTitledBorder("Model Parameters"));
        paramsScroll.setMinimumSize(new Dimension(300, 250));
        
        // Plot Panel Setup
        JPanel plotOuter = new JPanel(new BorderLayout());
        plotOuter.setBorder(BorderFactory.createTitledBorder("Travel Time Preview (BPR)"));
        plotOuter.setMinimumSize(new Dimension(300, 200));
        
        JPanel plotInputs = new JPanel(new FlowLayout(FlowLayout.CENTER));
        exLengthSpinner = new JSpinner(new SpinnerNumberModel(1000, 1, 100000, 50));
        exCapSpinner = new JSpinner(new SpinnerNumberModel(1000, 1, 100000, 50));
        exSpeedSpinner = new JSpinner(new SpinnerNumberModel(50, 1, 300, 5));
        plotInputs.add(new JLabel("Link Length (m):")); plotInputs.add(exLengthSpinner);
        plotInputs.add(new JLabel("Capacity (vph):")); plotInputs.add(exCapSpinner);
        plotInputs.add(new JLabel("Freespeed (km/h):")); plotInputs.add(exSpeedSpinner);
        
        plotPanel = new BPRPlotPanel();
        plotOuter.add(plotInputs, BorderLayout.NORTH);
        plotOuter.add(plotPanel, BorderLayout.CENTER);
        
        JSplitPane costSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, paramsScroll, plotOuter);
        costSplitPane.setResizeWeight(0.5);
        costSplitPane.setDividerLocation(340);
        costSplitPane.setBorder(null);
        costTab.add(costSplitPane, BorderLayout.CENTER);
        
        // Tab 4: Assignment Engine Execution
        JPanel runTab = new JPanel(new BorderLayout(10, 10));
        runTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton infoBtn = new JButton("Info: Assignment Types");
        infoBtn.addActionListener(e -> {
            String guide = "<html><body style='width: 350px; font-family: sans-serif;'>"
                    + "<h3>Network Assignment Approaches</h3>"
                    + "<b>All-or-Nothing:</b><br>Assigns all trips to the absolute shortest path based strictly on free-flow (uncongested) travel times. It does not account for capacity or congestion. Very fast, but often unrealistic for car traffic.<br><br>"
                    + "<b>Incremental (Custom splits):</b><br>Assigns demand in fractions (e.g., 25%, 25%, 25%, 25%). After each increment, link travel times are updated to reflect the newly loaded volume. Approximates equilibrium and accounts for congestion.<br><br>"
                    + "<b>MSA (Method of Successive Averages):</b><br>Performs an iterative equilibrium assignment. It repeatedly calculates shortest paths and averages the resulting link volumes over multiple iterations to converge towards a User Equilibrium (UE). Highly recommended for realistic road traffic simulation."
                    + "</body></html>";
            JOptionPane.showMessageDialog(this, guide, "Assignment Types", JOptionPane.INFORMATION_MESSAGE);
        });
        infoPanel.add(infoBtn);
        
        JPanel ptSettings = new JPanel(new GridBagLayout());
        ptSettings.setBorder(BorderFactory.createTitledBorder("Schedule-Based Transit Settings"));
        GridBagConstraints pgbc = new GridBagConstraints();
        pgbc.fill = GridBagConstraints.HORIZONTAL;
        pgbc.insets = new Insets(4, 5, 4, 5);
        pgbc.weightx = 1.0;
        
        ptModesField = new JTextField(cachedPtModes);
        ptModesField.setToolTipText("<html>Which demand modes are public transport, comma separated &mdash; for example "
                + "<b>pt, rail, bus, tram</b>.<br><br>"
                + "These modes are routed on the <b>transit schedule</b> instead of the road network, and their "
                + "trip ends may snap to any link (no link is tagged 'rail').<br>"
                + "Every other mode is assigned on the network with the BPR cost model.<br><br>"
                + "Each listed mode gets its own link volumes, but they all search the <b>whole schedule</b>: "
                + "a 'rail' trip may be routed over a bus line if that is faster.<br><br>"
                + "Leave empty to fall back to just 'pt'.</html>");
        ptTransferRadiusSpinner = new JSpinner(new SpinnerNumberModel(cachedPtTransferRadius, 100.0, 5000.0, 100.0));
        ptMaxTransfersSpinner = new JSpinner(new SpinnerNumberModel(cachedPtMaxTransfers, 0, 10, 1));
        ptMinTransferTimeSpinner = new JSpinner(new SpinnerNumberModel(cachedPtMinTransferTime, 0.0, 30.0, 0.5));
        ptAccessRadiusSpinner = new JSpinner(new SpinnerNumberModel(cachedPtAccessRadius, 100.0, 10000.0, 100.0));
        ptEgressRadiusSpinner = new JSpinner(new SpinnerNumberModel(cachedPtEgressRadius, 100.0, 10000.0, 100.0));
        ptMaxTravelTimeSpinner = new JSpinner(new SpinnerNumberModel(cachedPtMaxTravelTime, 10, 1440, 15));

        JLabel ptModesLabel = new JLabel("Public transport modes:");
        ptModesLabel.setToolTipText(ptModesField.getToolTipText());
        pgbc.gridx = 0; pgbc.gridy = 0; ptSettings.add(ptModesLabel, pgbc);
        pgbc.gridx = 1; pgbc.gridwidth = 3; ptSettings.add(ptModesField, pgbc);
        pgbc.gridwidth = 1;

        pgbc.gridx = 0; pgbc.gridy = 1; ptSettings.add(new JLabel("Transfer Radius (m):"), pgbc);
        pgbc.gridx = 1; ptSettings.add(ptTransferRadiusSpinner, pgbc);
        pgbc.gridx = 2; ptSettings.add(new JLabel("Max Transfers:"), pgbc);
        pgbc.gridx = 3; ptSettings.add(ptMaxTransfersSpinner, pgbc);
        
        pgbc.gridx = 0; pgbc.gridy = 2; ptSettings.add(new JLabel("Min Transfer Time (min):"), pgbc);
        pgbc.gridx = 1; ptSettings.add(ptMinTransferTimeSpinner, pgbc);
        pgbc.gridx = 2; ptSettings.add(new JLabel("Max Journey Time (min):"), pgbc);
        pgbc.gridx = 3; ptSettings.add(ptMaxTravelTimeSpinner, pgbc);

        pgbc.gridx = 0; pgbc.gridy = 3; ptSettings.add(new JLabel("Access Radius (m):"), pgbc);
        pgbc.gridx = 1; ptSettings.add(ptAccessRadiusSpinner, pgbc);
        pgbc.gridx = 2; ptSettings.add(new JLabel("Egress Radius (m):"), pgbc);
        pgbc.gridx = 3; ptSettings.add(ptEgressRadiusSpinner, pgbc);
        
        JLabel ptNote = new JLabel("<html><i>Walk speed is taken from the Access/Egress Speed on tab 1. Transit is always "
                + "all-or-nothing: no vehicle capacity or crowding is modelled.<br>"
                + "The mode list also decides how trip ends are snapped, so change it <b>before</b> generating the demand matrix.</i></html>");
        ptNote.setForeground(Color.GRAY);
        pgbc.gridx = 0; pgbc.gridy = 4; pgbc.gridwidth = 4; ptSettings.add(ptNote, pgbc);

        // Without a transit schedule the transit settings are greyed out and the title says why.
        boolean scheduleLoaded = panel.transitLayerForNetwork(network) != null
                && panel.transitLayerForNetwork(network).isTransitScheduleLoaded();
        if (!scheduleLoaded) {
            ptSettings.setBorder(BorderFactory.createTitledBorder(
                    "Schedule-Based Transit Settings \u2014 no transit schedule loaded"));
            // The field stays editable: it has to be possible to set the mode list before
            // generating a demand matrix.
            for (Component c : ptSettings.getComponents()) {
                c.setEnabled(false);
            }
            ptModesLabel.setEnabled(true);
            ptModesField.setEnabled(true);
            ptNote.setEnabled(true);
        }

        JPanel runNorth = new JPanel(new BorderLayout());
        runNorth.add(infoPanel, BorderLayout.NORTH);
        runNorth.add(ptSettings, BorderLayout.CENTER);
        runTab.add(runNorth, BorderLayout.NORTH);
        
        modesContainer = new JPanel();
        modesContainer.setLayout(new BoxLayout(modesContainer, BoxLayout.Y_AXIS));
        JScrollPane modesScroll = new JScrollPane(modesContainer);
        modesScroll.setBorder(BorderFactory.createTitledBorder("Mode-Specific Assignment Settings"));
        runTab.add(modesScroll, BorderLayout.CENTER);
        
        runButton = new JButton("Run Assignment");
        runButton.setMnemonic('R');
        runButton.setEnabled(false);
        runButton.addActionListener(e -> doRunAssignment());

        JButton openNetworkTableBtn = new ButtonUtils().createActionButtonWithIcon("Open Network Table", "add_multiple_nodes.svg", 24);
        openNetworkTableBtn.setToolTipText("Open the Network Editor to view assignment results (assign_volume_...) on links.");
        openNetworkTableBtn.addActionListener(e -> {
            saveState();
            if (panel.getAppReference() != null) {
                panel.getAppReference().showNetworkEditorDialog(null, null);
            }
        });

        convergenceBtn = new JButton("Convergence Report");
        convergenceBtn.setToolTipText("<html>Convergence charts and tables for the last run:<br>"
                + "relative gap per MSA iteration, cost growth per incremental step.<br>"
                + "One chart per mode; the tables stay copy-pasteable.</html>");
        convergenceBtn.addActionListener(e -> showConvergenceReport());

        runTab.add(makeActionBar(
                new JLabel("<html>Uses the demand matrix from tab 1<br>and the cost model from tab 2.</html>"),
                openNetworkTableBtn, convergenceBtn, runButton), BorderLayout.SOUTH);

        // Tab 5: Disaggregate (Generate Events)
        JPanel disaggTab = new JPanel(new BorderLayout(10, 10));
        disaggTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel disaggInfoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        disaggInfoPanel.add(new JLabel("<html><div style='width: 640px;'>"
                + "<h3>Generate Events (Disaggregation)</h3>"
                + "Simulates individual agent movements by drawing trips from the static assignment route distributions."
                + "<br>This produces MATSim events to enable QuavaRio's dynamic analysis tools"
                + "<br>(Vehicle Movements, Spider Views, Node Flows, etc.)."
                + "</div></html>"));
        disaggTab.add(disaggInfoPanel, BorderLayout.NORTH);

        JPanel disaggConfigPanel = new JPanel(new GridBagLayout());
        disaggConfigPanel.setBorder(BorderFactory.createTitledBorder("Event Generation Settings"));
        GridBagConstraints gbcD = new GridBagConstraints();
        gbcD.fill = GridBagConstraints.HORIZONTAL;
        gbcD.insets = new Insets(5, 5, 5, 5);
        gbcD.weightx = 1.0;

        gbcD.gridx = 0; gbcD.gridy = 0;
        disaggConfigPanel.add(new JLabel("Departure Time Distribution:"), gbcD);
        distributionCombo = new JComboBox<>(new String[]{"Uniform (Random within bin)", "Center of Bin", "Start of Bin"});
        distributionCombo.setSelectedItem(cachedDistributionType);
        gbcD.gridx = 1;
        disaggConfigPanel.add(distributionCombo, gbcD);

        gbcD.gridx = 0; gbcD.gridy = 1;
        disaggConfigPanel.add(new JLabel("Agents per trip:"), gbcD);
        disaggScaleSpinner = new JSpinner(new SpinnerNumberModel(cachedDisaggScale, 0.01, 10.0, 0.1));
        disaggScaleSpinner.setToolTipText("<html>How many moving agents each trip in the demand matrix becomes.<br><br>"
                + "<b>1.0</b> &ndash; one agent per trip (full detail, nothing is lost)<br>"
                + "<b>0.1</b> &ndash; a 10% sample: one agent per ten trips<br>"
                + "<b>2.0</b> &ndash; every trip is replayed by two agents<br><br>"
                + "Sampling below 1.0 is a performance setting: fewer agents to animate for<br>"
                + "the same spatial pattern. Note that it changes two things:<br>"
                + "&bull; the event-based <b>volume_*</b> layers scale with the factor<br>"
                + "&bull; the assignment's <b>assign_volume_*</b> layers do <i>not</i><br><br>"
                + "Excluded modes and unroutable OD-pairs emit no agents either way.</html>");
        gbcD.gridx = 1;
        disaggConfigPanel.add(disaggScaleSpinner, gbcD);

        JLabel scaleHint = new JLabel(" ");
        scaleHint.setForeground(Color.GRAY);
        scaleHintUpdater = () -> {
            double f = ((Number) disaggScaleSpinner.getValue()).doubleValue();
            if (generatedDemand == null || generatedDemand.isEmpty()) {
                scaleHint.setText("<html><i>1.0 emits one agent per trip. "
                        + "Generate a demand matrix to see totals.</i></html>");
                return;
            }
            double trips = 0;
            long agents = 0;
            long emptyPairs = 0;
            for (NetworkAssignment.DemandEntry d : generatedDemand) {
                trips += d.count;
                long n = Math.round(d.count * f);
                agents += n;
                if (n == 0) emptyPairs++;
            }
            String warn = emptyPairs > 0
                    ? String.format(" <b>%,d of %,d OD-pairs are too small to survive rounding "
                        + "and emit nothing at all.</b>", emptyPairs, generatedDemand.size())
                    : "";
            scaleHint.setText(String.format(
                    "<html><body style='width:420px'><i>%,d trips &rarr; %,d agents (%.0f%%). "
                    + "assign_volume_* is unchanged; the event-based volume_* layers scale with "
                    + "this factor.%s</i></body></html>",
                    (long) trips, agents, f * 100, warn));
        };
        disaggScaleSpinner.addChangeListener(ev -> scaleHintUpdater.run());
        scaleHintUpdater.run();
        gbcD.gridx = 0; gbcD.gridy = 2; gbcD.gridwidth = 2;
        disaggConfigPanel.add(scaleHint, gbcD);
        gbcD.gridwidth = 1;

        // Optionally emit every scheduled departure, so transit vehicles without assigned
        // passengers move on the map too.
        emitScheduleBox = new JCheckBox("Also animate the full timetable (vehicles with no assigned passengers)");
        emitScheduleBox.setToolTipText("Emits every scheduled departure in the window below, "
                + "so all buses and trains move on the map even where no demand was assigned.");
        schedFromSpinner = new JSpinner(new SpinnerNumberModel(cachedSchedFrom, 0, 30, 1));
        schedToSpinner = new JSpinner(new SpinnerNumberModel(cachedSchedTo, 0, 30, 1));
        emitScheduleBox.setEnabled(scheduleLoaded);
        if (scheduleLoaded) {
            emitScheduleBox.setSelected(cachedEmitSchedule);
            schedFromSpinner.setEnabled(cachedEmitSchedule);
            schedToSpinner.setEnabled(cachedEmitSchedule);
        } else {
            emitScheduleBox.setSelected(false);
            schedFromSpinner.setEnabled(false);
            schedToSpinner.setEnabled(false);
            emitScheduleBox.setToolTipText("No transit schedule is loaded.");
        }
        emitScheduleBox.addActionListener(ev -> {
            schedFromSpinner.setEnabled(emitScheduleBox.isSelected());
            schedToSpinner.setEnabled(emitScheduleBox.isSelected());
        });

        gbcD.gridx = 0; gbcD.gridy = 3; gbcD.gridwidth = 2;
        disaggConfigPanel.add(emitScheduleBox, gbcD);
        gbcD.gridwidth = 1;

        JPanel schedWindow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        schedWindow.add(new JLabel("from hour"));
        schedWindow.add(schedFromSpinner);
        schedWindow.add(new JLabel("to hour"));
        schedWindow.add(schedToSpinner);
        gbcD.gridx = 0; gbcD.gridy = 4;
        disaggConfigPanel.add(new JLabel("Timetable window:"), gbcD);
        gbcD.gridx = 1;
        disaggConfigPanel.add(schedWindow, gbcD);

        JLabel schedNote = new JLabel("<html><i>A full-day timetable can produce millions of events. "
                + "Narrow the window to a peak period if the run is slow.</i></html>");
        schedNote.setForeground(Color.GRAY);
        gbcD.gridx = 0; gbcD.gridy = 5; gbcD.gridwidth = 2;
        disaggConfigPanel.add(schedNote, gbcD);
        gbcD.gridwidth = 1;

        btnGenerateEvents = new JButton("Disaggregate Demand Flows (Generate Events)");
        btnGenerateEvents.setMnemonic('D');
        btnGenerateEvents.setEnabled(false);
        btnGenerateEvents.addActionListener(e -> {
            boolean haveDemand = generatedDemand != null && !generatedDemand.isEmpty();
            boolean wantSchedule = emitScheduleBox.isSelected();

            if (!haveDemand && !wantSchedule) {
                JOptionPane.showMessageDialog(this,
                        "Nothing to generate.\n\n"
                        + "Either generate a Demand Matrix (tab 1) and run the assignment (tab 3),\n"
                        + "or tick \"Also animate the full timetable\" to emit the schedule on its own.",
                        "Nothing to Generate", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Trip replay needs the assignment's routes. The schedule animation does not, so it
            // is not blocked by a missing assignment.
            boolean replayTrips = haveDemand && hasAssignment();
            if (haveDemand && !replayTrips) {
                if (!wantSchedule) {
                    JOptionPane.showMessageDialog(this,
                            "No assignment results found.\n\n"
                            + "Run the assignment on tab 3 before disaggregating trips.",
                            "Assignment Required", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                int c = JOptionPane.showConfirmDialog(this,
                        "No assignment results found, so individual trips cannot be replayed.\n\n"
                        + "Generate the timetable animation only?",
                        "Assignment Required", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (c != JOptionPane.YES_OPTION) return;
            }

            NetworkAssignment.CostSettings cost = getCostSettings();
            if (cost == null && replayTrips) {
                JOptionPane.showMessageDialog(this,
                        "The cost model on tab 2 could not be read.\n"
                        + "Check that Alpha, Beta and the weight fields are valid numbers.",
                        "Invalid Cost Model", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (cost == null) {
                // Schedule-only run: fall back to a default cost model.
                cost = new NetworkAssignment.CostSettings(0.15, 4.0, 1.0, 1.0, 1.0, 0.0, "None", 0.0);
            }
            final NetworkAssignment.CostSettings costFinal = cost;

            List<EventsProcessing> ownRuns = panel.eventsLayersForNetwork(network);
            EventsProcessing existing = ownRuns.isEmpty() ? null : ownRuns.get(0);
            if (existing != null && (existing.isVehicleMovementsAnalyzed() || existing.isActivityEventsAnalyzed())) {
                int c = JOptionPane.showConfirmDialog(this,
                        "Events are already loaded.\n"
                        + "Disaggregation replaces them with the generated trips.\n"
                        + "(Assignment volumes and node transitions are preserved.)\n\nContinue?",
                        "Replace Existing Events?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (c != JOptionPane.YES_OPTION) return;
            }

            // Trip replay prefers the per-mode settings the last run used; it falls back to the
            // current panels only when there is no such snapshot, and asks when they differ.
            Map<String, NetworkAssignment.ModeSettings> modeSettings = lastRunModeSettings;
            if (!replayTrips) {
                modeSettings = new HashMap<>();
            } else if (modeSettings == null) {
                modeSettings = buildModeSettings();
                if (modeSettings == null) return;
            } else {
                Map<String, NetworkAssignment.ModeSettings> current = buildModeSettings();
                if (current != null && !sameSchedules(current, modeSettings)) {
                    int c = JOptionPane.showConfirmDialog(this,
                            "Tab 3 has changed since the last assignment run.\n"
                            + "Disaggregate using the settings the assignment actually used?\n\n"
                            + "Yes = match the assignment,  No = use the current settings.",
                            "Settings changed", JOptionPane.YES_NO_CANCEL_OPTION);
                    if (c == JOptionPane.CANCEL_OPTION) return;
                    if (c == JOptionPane.NO_OPTION) modeSettings = current;
                }
            }
            double scale = ((Number) disaggScaleSpinner.getValue()).doubleValue();
            // An empty entry list means no trips are replayed, only the timetable.
            doDisaggregateFlows(
                distributionCombo.getSelectedItem().toString(),
                scale,
                costFinal,
                replayTrips ? generatedDemand : Collections.emptyList(),
                modeSettings,
                lastRunPtParams != null ? lastRunPtParams : getPtParams(),
                lastRunPtModes != null ? lastRunPtModes : ptModes(),
                emitScheduleBox.isSelected(),
                ((Number) schedFromSpinner.getValue()).doubleValue() * 3600.0,
                ((Number) schedToSpinner.getValue()).doubleValue() * 3600.0);
        });

        JButton analysisBtn = new ButtonUtils().createActionButtonWithIcon("Open Demand Analysis", "sum_map.svg", 24);
        analysisBtn.setToolTipText("Open the Demand Analysis table to view dynamic event volumes.");
        analysisBtn.addActionListener(e -> {
            saveState();
            if (panel.getAppReference() != null) {
                panel.getAppReference().showLinkAnalysisTableDialog(null);
            }
        });

        disaggTab.add(makeActionBar(
                new JLabel("<html>Trip replay needs an assignment (tab 4);<br>timetable animation needs only a schedule.</html>"),
                analysisBtn, btnGenerateEvents), BorderLayout.SOUTH);
        disaggTab.add(disaggConfigPanel, BorderLayout.CENTER);

        // Tab 1: the data layers every later tab works on.
        JPanel scopeTab = new JPanel(new BorderLayout(10, 10));
        scopeTab.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        scopeTab.add(scope, BorderLayout.NORTH);
        scopeTab.add(new JLabel("<html><i>A network, and the schedule, population and facilities that belong to it.<br>"
                + "Every later tab works on what is chosen here. A choice with only one candidate<br>"
                + "is shown but not offered \u2014 there is nothing to decide.</i></html>"), BorderLayout.CENTER);
        tabs.addTab("1. Data Layers", scopeTab);
		tabs.addTab("2. Demand Matrix", demandTab);
        tabs.addTab("3. Cost Models", costTab);
        tabs.addTab("4. Assignment", runTab);
        tabs.addTab("5. Disaggregate Flows", disaggTab);
        
        add(tabs, BorderLayout.CENTER);

        // Restore cached state safely after UI is constructed
        if (cachedDemand != null) {
            generatedDemand = new ArrayList<>(cachedDemand);
            currentBinSize = cachedBinSize;
            modeSpeedsModel.ensureModes(generatedDemand.stream().map(d -> d.mode).collect(Collectors.toSet()));
            demandStatusLabel.setText("Status: Loaded from cache. " + generatedDemand.size() + " OD-pairs.");
        }

        sourceCombo.setSelectedItem(restoreSource());
        resolutionCombo.setSelectedIndex(cachedResIdx);
        alphaField.setText(cachedAlpha); betaField.setText(cachedBeta);
        timeWeightField.setText(cachedTimeW); distWeightField.setText(cachedDistW);
        customAttrCombo.setSelectedItem(cachedCustomAttrName); customWeightField.setText(cachedCustomW);
        capScaleSpinner.setValue(cachedCapScale); speedScaleSpinner.setValue(cachedSpeedScale);
        searchRadiusSpinner.setValue(cachedSearchRadius);
        if (!cachedModeSpeeds.isEmpty()) {
            modeSpeedsModel.setSpeedMap(cachedModeSpeeds);
        }
        
        rebuildModesContainer();
        scaleHintUpdater.run();

        SwingUtilities.invokeLater(() -> {
            setBusy(false);
            // Size the splitter after the first layout, when the real heights are known, and keep
            // the divider on screen.
            demandSplit.setDividerLocation(Math.min(
                    settingsStack.getPreferredSize().height + 4,
                    Math.max(120, demandSplit.getHeight() - 160)));
            syncDemandFilterWidths();
        });
		
		JPanel btnPanel = new JPanel(new BorderLayout());
		btnPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 12, 10));
		
		JPanel leftBtnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		JPanel rightBtnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		JButton resetBtn = new JButton("Reset Settings & Data");
		resetBtn.addActionListener(e -> { 
			doReset(); 
		});
		JButton cancelButton = new JButton("Close");
        cancelButton.addActionListener(e -> {
            saveState();
            if (activeWorker != null && !activeWorker.isDone()) activeWorker.cancel(true);
            dispose();
        });
		rightBtnPanel.add(resetBtn);
		rightBtnPanel.add(cancelButton);
		
		btnPanel.add(leftBtnPanel, BorderLayout.WEST);
		btnPanel.add(rightBtnPanel, BorderLayout.EAST);
		
		add(btnPanel, BorderLayout.SOUTH);

		// The default button follows the selected tab, so Enter triggers the main action of
		// the tab on screen.
		Runnable syncDefaultButton = () -> {
			if (getRootPane() == null) {
				return;
			}
			switch (tabs.getSelectedIndex()) {
				case 1:
					getRootPane().setDefaultButton(generateDemandBtn);
					break;
				case 3:
					getRootPane().setDefaultButton(runButton);
					break;
				case 4:
					getRootPane().setDefaultButton(btnGenerateEvents);
					break;
				default:
					getRootPane().setDefaultButton(null);
					break;
			}
		};
		
		tabs.addChangeListener(e -> syncDefaultButton.run());
		syncDefaultButton.run();
		
		 // Safely tear down active threads so they don't leak if the dialog is closed via X
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                saveState();
                if (activeWorker != null && !activeWorker.isDone()) {
                    activeWorker.cancel(true);
                }
            }
        });

        // Listeners
        DocumentListener updateListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { plotPanel.repaint(); }
            public void removeUpdate(DocumentEvent e) { plotPanel.repaint(); }
            public void changedUpdate(DocumentEvent e) { plotPanel.repaint(); }
        };
        alphaField.getDocument().addDocumentListener(updateListener);
        betaField.getDocument().addDocumentListener(updateListener);
        capScaleSpinner.addChangeListener(e -> plotPanel.repaint());
        speedScaleSpinner.addChangeListener(e -> plotPanel.repaint());
        exLengthSpinner.addChangeListener(e -> plotPanel.repaint());
        exCapSpinner.addChangeListener(e -> plotPanel.repaint());
        exSpeedSpinner.addChangeListener(e -> plotPanel.repaint());

        generateDemandBtn.addActionListener(e -> doGenerateDemand());
        addRowBtn.addActionListener(e -> doAddManualRow()); 
        editRowBtn.addActionListener(e -> doEditManualRow());
        removeRowBtn.addActionListener(e -> doRemoveRows());
        sourceCombo.addActionListener(e -> onSourceChanged());

        // Remember the PT mode list as applied; edits to the field are handled on Enter and
        // on focus loss.
        lastPtModesText = String.join(",", ptModes());
        ptModesField.addActionListener(e -> onPtModesChanged());
        ptModesField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent ev) {
                onPtModesChanged();
            }
        });
        
        onSourceChanged();
    }

}
