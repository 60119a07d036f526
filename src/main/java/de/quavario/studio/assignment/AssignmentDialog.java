/*
 * A non-modal Swing dialog that drives a static traffic assignment through five tabs: pick the
 * network and its layers, build an origin-destination demand matrix, set a BPR cost model, assign
 * per mode, then disaggregate into events. The dialog's widgets hold the settings while it is
 * open. saveState copies them into the static cached fields, and the constructor and
 * applyCachedSettingsToWidgets copy them back. switchSettingsTo swaps those caches per network
 * through SETTINGS_BY_NETWORK, and the same caches are serialized by saveSettingsToFile and
 * loadSettingsFromFile. At most one SwingWorker is tracked in activeWorker, and setBusy recomputes
 * every action button from the demand, assignment and schedule state.
 */
package de.quavario.studio.assignment;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

/**
 * The owner passed to super is null, so the dialog is a separate top-level window; the parent
 * frame is only used to centre it. Instance fields hold the widgets and the live matrix, while the
 * static cached* fields outlive the dialog and are shared by every instance, which is why closing
 * and reopening shows the same values.
 */
@SuppressWarnings("serial")
public class AssignmentDialog extends JDialog {

	private static final long serialVersionUID = 1L;

    /** Where the OD demand matrix comes from. */
    public enum DemandSource {
		/**
		 * toString returns the label, so the combo shows the labels; the constant names are what
		 * saveState stores in cachedSourceName and what restoreSource reads back with valueOf, so
		 * renaming a constant makes remembered and saved selections fall back to a default.
		 */
		POPULATION(
				"Population (selected plans)"), TRIPS_CSV("Trips table (CSV layer)"), LEGS_CSV("Legs table (CSV layer)"), MANUAL("Manual entry only");
		private final String label;

		DemandSource(String l) {
			this.label = l;
		}

		@Override
		public String toString() {
			return label;
		}
    }

    /**
     * Widgets holding the assignment settings of one mode.
     */
    class ModeConfigPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Key of this panel in modeConfigPanels and of its entry in every ModeSettings map built
		 * from it, so it must equal the mode string of the demand entries.
		 */
		String mode;
		JCheckBox excludeBox;
		/**
		 * The items offered depend on the mode: PT modes get only ALL_OR_NOTHING and modes no link
		 * allows get only TELEPORT, both disabled; other modes get all four types.
		 */
		JComboBox<NetworkAssignment.AssignmentType> typeCombo;
		JSpinner pcuSpinner;
		/**
		 * Hidden when the selected type is TELEPORT, since a teleported trip puts no load on any
		 * link.
		 */
		JPanel pcuPanel;
		// Order specific
		JSpinner orderSpinner;
		/**
		 * Hidden for TELEPORT and for PT modes; only road modes assigned on the network have a
		 * loading order.
		 */
		JPanel orderPanel;
		// Incremental specific
		JTextField incrementsField;
		JPanel incrementsPanel;
		// MSA specific
		JSpinner msaIterSpinner;
		JPanel msaPanel;
		// Teleporting specific
		JSpinner teleportSpeedSpinner;
		JPanel teleportPanel;
    }

	private static final String NO_COLUMN = "<none>";
	private JTabbedPane tabs;
	private AnalysisScopePanel scope;
	private JComboBox<DemandSource> sourceCombo;
	private JComboBox<String> resolutionCombo;
    /* Demand widgets */
    private JButton               generateDemandBtn;
	/**
	 * Their enabled state is decided only in setBusy: Add needs a network, Edit exactly one
	 * selected row, Remove at least one.
	 */
	private JButton addRowBtn, editRowBtn, removeRowBtn;
	private JLabel demandStatusLabel;
	private JTable demandTable;
    // Demand matrix table
    private DemandTableModel tableModel;
	// Demand-table sorter and column filter fields.
	private TableRowSorter<DemandTableModel> demandSorter;
	/**
	 * One text field per view column, created and filled by MStudioTableUtils.rebuildFilterPanel;
	 * field i sits above view column i, so updateDemandFilter must convert i to a model column.
	 */
	private List<JTextField> demandColumnFilters;
    /** The splitter between the settings panel and the demand table on the demand tab. */
    private JSplitPane demandSplit;
    /** The settings panel whose preferred height the splitter queries. */
    private ScrollableStack settingsStack;

	// CSV layer mode - column mapping.
	private javax.swing.JPanel csvMappingPanel;
	private JComboBox<String> colFromLink, colToLink, colDepTime, colMode, colCount;
	private JComboBox<String> colPerson, colActO, colActD;
	/**
	 * Mode used for rows whose mode cell is empty or when no mode column is mapped; an empty field
	 * becomes "car" in buildCsvRows.
	 */
	private JTextField csvFallbackModeField;
	private javax.swing.JCheckBox csvUseLayerFiltersBox;
	private JLabel csvHintLabel;

	// Assignment tab - road-link search configuration
	private JSpinner searchRadiusSpinner;
	/**
	 * Mode to access/egress speed table, in km/h; its map is passed to demand generation and one
	 * entry also sets the PT walking speed in getPtParams.
	 */
	private JTable modeSpeedsTable;
	private ModeSpeedsTableModel modeSpeedsModel;

	/**
	 * Kept as free text; getCostSettings parses them and returns null for the whole cost model if
	 * any of them is not a number.
	 */
	private JTextField alphaField, betaField;
	/**
	 * Capacity multiplier f_c, range 0.01 to 100; also scales the capacity of the preview plot.
	 */
	private JSpinner capScaleSpinner;

	private JSpinner speedScaleSpinner;
	private JTextField timeWeightField, distWeightField;
	/**
	 * Lists "None" plus every link attribute key found at construction; the chosen name is passed
	 * to the cost model as the custom term.
	 */
	private JComboBox<String> customAttrCombo;
	private JTextField customWeightField;
	/**
	 * Example link length, capacity and free speed that only feed the BPR preview plot; they are
	 * not saved or used by any run.
	 */
	private JSpinner exLengthSpinner;
	private JSpinner exCapSpinner;
	private JSpinner exSpeedSpinner;
	private BPRPlotPanel plotPanel;
	/**
	 * Rebuilt from scratch by rebuildModesContainer, one entry per mode in the demand;
	 * buildModeSettings and saveState read all settings back from these panels.
	 */
	private Map<String, ModeConfigPanel> modeConfigPanels = new HashMap<>();
	private JPanel modesContainer; // holder for mode rows
	/**
	 * The run and events buttons start disabled and are switched by setBusy.
	 */
	private JButton runButton, convergenceBtn, btnGenerateEvents;
    /** Refreshes the agent-count totals under the "agents per trip" factor.
     *  Runs whenever the factor or the demand matrix changes. */
    private Runnable scaleHintUpdater = () -> {};

	/**
	 * Read by getPtParams, which turns the minute spinners into seconds, and saved by saveState
	 * into the matching cachedPt* fields.
	 */
	private JSpinner ptTransferRadiusSpinner;
	private JSpinner ptMaxTransfersSpinner;
	private JSpinner ptMinTransferTimeSpinner;
	private JSpinner ptAccessRadiusSpinner;
	private JSpinner ptEgressRadiusSpinner;
	private JSpinner ptMaxTravelTimeSpinner;
	/** PT mode names. */
	private JTextField ptModesField;
    // Disaggregation (Stage 5) properties
    private JComboBox<String> distributionCombo;
	/**
	 * Agents per trip for the disaggregation, 0.01 to 10; the hint under it shows what the factor
	 * does to the current matrix.
	 */
	private JSpinner disaggScaleSpinner;
    // Full-timetable simulation: emit every scheduled departure as a demand-less transit vehicle.
    private JCheckBox emitScheduleBox;
	/**
	 * Hours of the timetable window, 0 to 30 so a window can run past midnight; the events button
	 * multiplies them by 3600 before passing seconds on.
	 */
	private JSpinner schedFromSpinner, schedToSpinner;
	/**
	 * Disaggregation settings remembered across dialog openings; reset and captured together with
	 * the other caches.
	 */
	private static String cachedDistributionType = "Uniform (Random within bin)";
	private static double cachedDisaggScale = 1.0;
	private static boolean cachedEmitSchedule = false;
	private static int cachedSchedFrom = 0;
	private static int cachedSchedTo = 24;

	// Currently running background worker
	private javax.swing.SwingWorker<?, ?> activeWorker = null;

    // Snapshot of the per-mode settings the last assignment run used; the disaggregation
    // prefers it over the current panels.
    private Map<String, NetworkAssignment.ModeSettings> lastRunModeSettings = null;
    // The PT routing settings and PT modes of the last assignment run, preferred by the
    // disaggregation over the current panels.
    private PtScheduleRouter.Params lastRunPtParams = null;
	/**
	 * Null means no run has happened since the last demand change; the events button then falls
	 * back to the current PT field.
	 */
	private Set<String> lastRunPtModes = null;

    /** True after a successful assignment run; false when started empty or user
     *  edited the demand table since the last run. */
    private boolean assignmentDone = false;

	/**
	 * Every value the dialog shows, for one network. The dialog keeps one
	 * of these per network and swaps them when the network changes.
	 *
	 * <p>Holds plain values only, never Swing components or the Network.
	 */
	private static final class NetworkSettings {
        // Demand + bin size + main weights
        List<NetworkAssignment.DemandEntry> demand;
		/**
		 * Seconds per time bin of the stored matrix: 3600, 900 or 86400, matching the three
		 * resolution choices.
		 */
		int binSize;
		String alpha;
		String beta;
		String timeW;
		String distW;
		String customAttrName;
		String customW;
		double capScale;
		double speedScale;
        // Matching
        double searchRadius;
		Map<String, Double> modeSpeeds;
		/**
		 * Index into the resolution combo, not a bin size.
		 */
		int resIdx;
		/**
		 * Name of a DemandSource constant, or null for no remembered choice.
		 */
		String sourceName;
        // PT GTFS
        String ptModes;
		// Column mapping
		Map<String, String> csvMapping;
		String csvFallbackMode;
		boolean csvUseFilters;
        // Per-mode overrides + PT
        Map<String, NetworkAssignment.ModeSettings> modeSettings;
		/**
		 * PT router settings in the units of the spinners: metres for radii, minutes for times.
		 */
		double ptTransferRadius, ptMinTransferTime, ptAccessRadius, ptEgressRadius;
		int ptMaxTransfers, ptMaxTravelTime;
        // Distribution + schedule
        String distributionType;
		double disaggScale;
		boolean emitSchedule;
		int schedFrom, schedTo;
	}

	/**
	 * Per-network snapshots keyed by settingsKeyFor. Being static it is shared by all dialogs and
	 * survives closing them; only forgetScenarioState empties it.
	 */
	private static final Map<String, NetworkSettings> SETTINGS_BY_NETWORK = new LinkedHashMap<>();

    // The network being assigned.
    private Network network;
	/**
	 * Population and facilities of the current scope; the constructor prefers those attached to
	 * the network, onScopeChanged replaces them with the scope's choice.
	 */
	private Population population;
	private Facilities facilities;
	/**
	 * Host panel that supplies the layers for a network and is told to refresh after runs and
	 * resets.
	 */
	private QuavaRioPanel panel;

    /** Current demand matrix (manual edits allowed). */
    private List<NetworkAssignment.DemandEntry> generatedDemand = null;
    /**
     * Bin size of the matrix in the table, which can differ from the resolution combo until a new
     * matrix is generated. The table and the manual-row dialog turn a bin index into seconds with
     * it: bin 8 at 3600 is 28800 s, shown as 08:00:00.
     */
    private int currentBinSize = 3600;

	/**
	 * Network whose settings the static caches currently hold; switchSettingsTo compares by
	 * identity against it.
	 */
	private static Network cachedNetwork = null;
	// Static analysis settings remembered across panel open/close.
	/** Cached demand. */
	private static List<NetworkAssignment.DemandEntry> cachedDemand = null;
    /**
     * The cached* fields below mirror the widgets; resetCachedSettingsToDefaults must repeat these
     * initial values so a reset and a fresh start agree.
     */
    private static int cachedBinSize = 3600; // Default 1 hour
	private static String cachedAlpha = "0.15";
	private static String cachedBeta = "4.0";
	private static String cachedTimeW = "1.0";
	private static String cachedDistW = "0.0";
	private static String cachedCustomAttrName = "None";
	private static String cachedCustomW = "0.0";
	private static double cachedCapScale = 1.0;
	private static double cachedSpeedScale = 1.0;
	// Cached search-radius setting.
	private static double cachedSearchRadius = 5000.0;
	/**
	 * Speeds keyed by mode name exactly as stored in the speeds table; setSpeedMap looks them up
	 * with that exact case.
	 */
	private static java.util.Map<String, Double> cachedModeSpeeds = new java.util.HashMap<>();
	// Cached resolution index and demand-source selection.
	private static int cachedResIdx = 0;
    /* Source selector, cached across refreshes */
    private static String cachedSourceName   = null;
    /**
     * Comma-separated PT mode list as typed, parsed by NetworkAssignment.parsePtModes whenever
     * needed.
     */
    private static String cachedPtModes         = "pt";
    /**
     * Remembered CSV column mapping: keys are the widget keys of
     * {@code csvMappingWidgets()}, values the chosen header name. Kept
     * in memory, like {@code cachedPtModes}.
     */
    private static Map<String, String> cachedCsvMapping = new LinkedHashMap<>();
	/**
	 * Fallback mode and filter switch of the CSV mapping, restored into the widgets by
	 * refreshCsvMapping.
	 */
	private static String cachedCsvFallbackMode = "car";
	private static boolean cachedCsvUseFilters = true;
	// Cached per-mode configs (Assignment tab).
	private static java.util.Map<String, NetworkAssignment.ModeSettings> cachedModeSettings = new java.util.HashMap<>();
	/**
	 * PT router defaults: radii in metres, minimum transfer time in minutes, at most three
	 * transfers.
	 */
	private static double cachedPtTransferRadius = 800;
	private static double cachedPtMinTransferTime = 2;
	private static double cachedPtAccessRadius = 1500;
	private static double cachedPtEgressRadius = 1500;
	private static int cachedPtMaxTransfers = 3;
    // PT cap on total journey time, in minutes.
    private static int cachedPtMaxTravelTime = 180;

	/**
	 * Applies the scope selection: switches the per-network settings when the
	 * network changes and drops generated demand when network or population change.
	 */
	private void onScopeChanged() {
		Network chosenNetwork = scope.getNetwork();
		Population chosenPopulation = scope.getPopulation();
		Facilities chosenFacilities = scope.getFacilities();
		// A scope without a network keeps the current network, so a network is never replaced by
		// null here.
		boolean networkChanged = chosenNetwork != null && chosenNetwork != network;
		// Compared by identity: picking the same population object again keeps the matrix.
		boolean populationChanged = chosenPopulation != population;
		if (networkChanged) {
			// Runs before the widgets are touched, because switchSettingsTo first flushes open
			// dialogs, this one included, so the values now on screen are stored under the network
			// being left.
			switchSettingsTo(chosenNetwork, panel);
			network = chosenNetwork;
		}
		population = chosenPopulation;
		facilities = chosenFacilities;
		if (networkChanged) {
			// Runs after population is updated, because restoreSource inside it asks hasData,
			// which reads the population field.
			applyCachedSettingsToWidgets();
		}
		// The matrix refers to links of the old network or trips of the old population, so it is
		// dropped and the per-mode panels and the agent hint are rebuilt for the empty state.
		if (networkChanged || populationChanged) {
			generatedDemand = null;
			tableModel.fireTableDataChanged();
			rebuildModesContainer();
			scaleHintUpdater.run();
		}
		// Button states depend on the new source data, schedule and assignment, so they are
		// recomputed even when nothing was dropped.
		setBusy(false);
		updateDemandStatusCounts();
	}

	/** Shows the values of the static caches in the widgets of this dialog. */
	private void applyCachedSettingsToWidgets() {
		// Hiding the mapping panel first stops onSourceChanged from capturing the old combo
		// selections into cachedCsvMapping, which would overwrite the mapping just restored for
		// this network.
		csvMappingPanel.setVisible(false);
		csvFallbackModeField.setText(cachedCsvFallbackMode);
		csvUseLayerFiltersBox.setSelected(cachedCsvUseFilters);
		// restoreSource keeps the remembered source only if its data is loaded, otherwise it picks
		// the first source that has data.
		sourceCombo.setSelectedItem(restoreSource());
		onSourceChanged();
		resolutionCombo.setSelectedIndex(cachedResIdx);
		alphaField.setText(cachedAlpha); betaField.setText(cachedBeta);
		timeWeightField.setText(cachedTimeW); distWeightField.setText(cachedDistW);
		customAttrCombo.setSelectedItem(cachedCustomAttrName); customWeightField.setText(cachedCustomW);
		capScaleSpinner.setValue(cachedCapScale); speedScaleSpinner.setValue(cachedSpeedScale);
		searchRadiusSpinner.setValue(cachedSearchRadius);
		// Only rows already in the table take a speed; modes of the other network that have no row
		// are ignored.
		modeSpeedsModel.setSpeedMap(cachedModeSpeeds);
		ptModesField.setText(cachedPtModes);
		// Records the applied PT list so the next focus loss on the field does not rebuild the
		// mode panels again.
		lastPtModesText = String.join(",", ptModes());
		ptTransferRadiusSpinner.setValue(cachedPtTransferRadius);
		ptMaxTransfersSpinner.setValue(cachedPtMaxTransfers);
		ptMinTransferTimeSpinner.setValue(cachedPtMinTransferTime);
		ptAccessRadiusSpinner.setValue(cachedPtAccessRadius);
		ptEgressRadiusSpinner.setValue(cachedPtEgressRadius);
		ptMaxTravelTimeSpinner.setValue(cachedPtMaxTravelTime);
		distributionCombo.setSelectedItem(cachedDistributionType);
		disaggScaleSpinner.setValue(cachedDisaggScale);
		// The box stays unticked when it was disabled at construction because no schedule was
		// loaded.
		emitScheduleBox.setSelected(cachedEmitSchedule && emitScheduleBox.isEnabled());
		schedFromSpinner.setValue(cachedSchedFrom);
		schedToSpinner.setValue(cachedSchedTo);
		// The hour spinners are only editable while the box is ticked, as in the box's action
		// listener.
		schedFromSpinner.setEnabled(emitScheduleBox.isSelected());
		schedToSpinner.setEnabled(emitScheduleBox.isSelected());
	}

	// ================================================================
	//  Helpers
	// ================================================================

	/** Population attached to the given network, first one or null. */
	private static de.quavario.simInfra.population.Population populationOf(de.quavario.simInfra.network.Network n, QuavaRioPanel panel) {
		// When several population layers belong to the network, the first one the panel returns is
		// used.
		List<PopulationManager> lst = panel.populationLayersForNetwork(n);
		return lst.isEmpty() ? null : lst.get(0).getPopulation();
	}

	/** Facilities attached to the given network, first one or null. */
	private static de.quavario.simInfra.population.Facilities facilitiesOf(de.quavario.simInfra.network.Network n, QuavaRioPanel panel) {
		List<FacilitiesManager> lst = panel.facilitiesLayersForNetwork(n);
		return lst.isEmpty() ? null : lst.get(0).getFacilities();
	}


    /** PT mode list the modes container was last rebuilt for. */
    private String lastPtModesText = null;

	/**
	 * Builds the header and the five tabs, restores the cached matrix and settings, then wires the
	 * listeners; the layout is finished in an invokeLater.
	 */
	public AssignmentDialog(JFrame parent, Network network, Population population, Facilities facilities, QuavaRioPanel panel) {
        super((JFrame) null, "Network Assignment", false); // Non-modal, no parent blocking
        // Must run before any widget is built: several widgets read the static caches in their
        // constructors, and those caches must already belong to this network.
        switchSettingsTo(network, panel);
        this.network = network;
        
        // Prefer the population and facilities that belong to the network
        Population ownPop = populationOf(network, panel);
        // The population argument is used only when no population layer belongs to the network.
        this.population = (ownPop != null) ? ownPop : population;
        Facilities ownFac = facilitiesOf(network, panel);
        this.facilities = (ownFac != null) ? ownFac : facilities;
        this.panel = panel;
        
        // Set dialog size to a larger standard size
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Width and height are clamped: on a 1920x1040 work area the dialog is 820x860; on 800x600
        // it is max(640, 760)=760 wide and max(600, 560)=600 high.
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
        // The scope panel calls onScopeChanged on every change of its selection.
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
        // The order of these items is tied to selectedBinSize: index 0 is 3600 s, 1 is 900 s, 2 is
        // 86400 s.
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
        // Without a population or legs the table still gets one row, so it is never empty.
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

        // Horizontal scrolling is off because ScrollableStack tracks the viewport width; only the
        // vertical bar appears.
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
        // With the sorter, view row indices differ from model indices, so every edit handler
        // converts selected rows before touching generatedDemand.
        demandSorter = new TableRowSorter<>(tableModel);
        demandTable.setRowSorter(demandSorter);
        // Selection changes go through setBusy, which enables Edit for exactly one selected row
        // and Remove for one or more.
        demandTable.getSelectionModel().addListSelectionListener(e -> updateRowButtons());
        JScrollPane demandScroll = new JScrollPane(demandTable);
        demandColumnFilters = new ArrayList<>();
        // Resizing a column resizes the filter field above it.
        demandTable.getColumnModel().addColumnModelListener(createColumnSyncListener(demandTable, demandColumnFilters));

        // The settings panels sit in a splitter above the demand table, so the table stays on screen.
        demandSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, settingsScroll, demandScroll);
        // A weight of 0 gives extra height to the demand table, not the settings.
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

        // Must follow the creation of the table, the model and the filter list, since the filter
        // row is built from all three.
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
            // The attribute list is the union of keys over all links and is built only once, here.
            for (Link l : network.getLinks().values()) attrKeys.addAll(l.getAttributes().getAsMap().keySet());
        }
        // Keys with the ts_A_ or ts_B_ prefix are left out of the custom attribute choice.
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
        // Parameters and plot share extra height equally.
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
        // SpinnerNumberModel rejects an initial value outside its bounds with an
        // IllegalArgumentException, so any cached value, including one read from a file, must lie
        // in these ranges.
        ptTransferRadiusSpinner = new JSpinner(new SpinnerNumberModel(cachedPtTransferRadius, 100.0, 5000.0, 100.0));
        ptMaxTransfersSpinner = new JSpinner(new SpinnerNumberModel(cachedPtMaxTransfers, 0, 10, 1));
        ptMinTransferTimeSpinner = new JSpinner(new SpinnerNumberModel(cachedPtMinTransferTime, 0.0, 30.0, 0.5));
        ptAccessRadiusSpinner = new JSpinner(new SpinnerNumberModel(cachedPtAccessRadius, 100.0, 10000.0, 100.0));
        ptEgressRadiusSpinner = new JSpinner(new SpinnerNumberModel(cachedPtEgressRadius, 100.0, 10000.0, 100.0));
        // Maximum journey time in minutes, 10 to 1440.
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
        // Starts disabled; setBusy enables it once a non-empty matrix exists.
        runButton.setEnabled(false);
        runButton.addActionListener(e -> doRunAssignment());

        JButton openNetworkTableBtn = new ButtonUtils().createActionButtonWithIcon("Open Network Table", "add_multiple_nodes.svg", 24);
        openNetworkTableBtn.setToolTipText("Open the Network Editor to view assignment results (assign_volume_...) on links.");
        openNetworkTableBtn.addActionListener(e -> {
            // Saves first so the caches hold the on-screen values while the other window is open.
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
            // Each entry becomes round(count x factor) agents. Example at factor 1.0: counts 3 and
            // 0.4 give 3.4 trips but 3 + 0 = 3 agents, and the second pair is reported as emitting
            // nothing.
            double trips = 0;
            long agents = 0;
            long emptyPairs = 0;
            for (NetworkAssignment.DemandEntry d : generatedDemand) {
                trips += d.count;
                // Math.round rounds halves up, so a count of 0.5 at factor 1.0 becomes one agent.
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
        // Spinner changes refresh the hint; demand changes call the same runnable from their
        // handlers.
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
        // Without a schedule the box is disabled and unticked regardless of the cached value.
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
        // Ticking the box enables the hour spinners, unticking disables them.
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
            // Decision order: nothing to do stops; demand without assignment either stops or, when
            // the timetable is wanted, asks to continue with the timetable only; then the cost
            // model, existing events and mode settings are checked in turn.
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
            // An unreadable cost model blocks trip replay only; a timetable-only run continues
            // with defaults.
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

            // Only the first events layer of this network is checked for existing movements or
            // activities.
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
                // Timetable-only runs need no per-mode settings.
                modeSettings = new HashMap<>();
            } else if (modeSettings == null) {
                modeSettings = buildModeSettings();
                if (modeSettings == null) return;
            } else {
                Map<String, NetworkAssignment.ModeSettings> current = buildModeSettings();
                // If the current panels fail validation, buildModeSettings has already shown its
                // error, current is null and the snapshot is used without asking.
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
            // The matrix is passed only when trips are replayed; an empty list tells
            // doDisaggregateFlows to emit the timetable alone.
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
        // Tab indices 0 to 4 follow this order; syncDefaultButton relies on 1, 3 and 4 being
        // demand, assignment and disaggregation.
        tabs.addTab("1. Data Layers", scopeTab);
		tabs.addTab("2. Demand Matrix", demandTab);
        tabs.addTab("3. Cost Models", costTab);
        tabs.addTab("4. Assignment", runTab);
        tabs.addTab("5. Disaggregate Flows", disaggTab);
        
        add(tabs, BorderLayout.CENTER);

        // Restore cached state safely after UI is constructed
        if (cachedDemand != null) {
            // A new list is made, so the dialog's matrix and the static cache are different lists
            // from here on.
            generatedDemand = new ArrayList<>(cachedDemand);
            currentBinSize = cachedBinSize;
            // Every mode in the restored matrix gets a speed row before cached speeds are applied.
            modeSpeedsModel.ensureModes(generatedDemand.stream().map(d -> d.mode).collect(Collectors.toSet()));
            demandStatusLabel.setText("Status: Loaded from cache. " + generatedDemand.size() + " OD-pairs.");
        }

        // The same restore as applyCachedSettingsToWidgets, done here inline for the freshly built
        // widgets.
        sourceCombo.setSelectedItem(restoreSource());
        resolutionCombo.setSelectedIndex(cachedResIdx);
        alphaField.setText(cachedAlpha); betaField.setText(cachedBeta);
        timeWeightField.setText(cachedTimeW); distWeightField.setText(cachedDistW);
        customAttrCombo.setSelectedItem(cachedCustomAttrName); customWeightField.setText(cachedCustomW);
        capScaleSpinner.setValue(cachedCapScale); speedScaleSpinner.setValue(cachedSpeedScale);
        searchRadiusSpinner.setValue(cachedSearchRadius);
        // An empty cache leaves the default speeds of each row in place.
        if (!cachedModeSpeeds.isEmpty()) {
            modeSpeedsModel.setSpeedMap(cachedModeSpeeds);
        }
        
        // Runs after generatedDemand is restored, since the mode panels are built from its modes.
        rebuildModesContainer();
        scaleHintUpdater.run();

        // Deferred to after the first layout, when heights are real. Example: settings preferred
        // height 300 and split height 600 put the divider at min(304, 440) = 304; a split of 350
        // px puts it at min(304, max(120, 190)) = 190.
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
            // cancel(true) interrupts a running worker before the dialog goes away.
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
			// The root pane can be null while the dialog is still being built.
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
                dispose();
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
        
        // Sets up the mapping panel and the Generate button for the selected source and ends in
        // setBusy, the first time the button states are computed.
        onSourceChanged();
    }


    /* ---------------------------- widget factories ---------------------------- */

    /**
     * Re-render the modes container only when the PT mode list actually changed.
     */
    private void onPtModesChanged() {
        // Edits that parse to the same mode list skip the rebuild; a rebuild restores panels from
        // cachedModeSettings, so per-mode edits not yet saved by saveState would be replaced.
        String now = String.join(",", ptModes());
        if (now.equals(lastPtModesText)) return;
        lastPtModesText = now;
        rebuildModesContainer();
    }

    /**
     * The combos start empty and are filled by refreshCsvMapping; the panel stays hidden until a
     * CSV source is chosen.
     */
    private JPanel buildCsvMappingPanel() {
        csvMappingPanel = new JPanel(new GridBagLayout());
        csvMappingPanel.setBorder(BorderFactory.createTitledBorder("CSV Column Mapping"));

        colFromLink = new JComboBox<>();
        colToLink   = new JComboBox<>();
        colDepTime  = new JComboBox<>();
        colMode     = new JComboBox<>();
        colCount    = new JComboBox<>();
        colPerson   = new JComboBox<>();
        colActO     = new JComboBox<>();
        colActD     = new JComboBox<>();

        // <none> on a link column means the start/end coordinates are
        // snapped to the nearest link instead.
        colFromLink.setToolTipText("<html>Link id the trip starts on. Set to <i>&lt;none&gt;</i> to snap "
                + "<b>start_x / start_y</b> to the nearest link instead.</html>");
        colToLink.setToolTipText("<html>Link id the trip ends on. Set to <i>&lt;none&gt;</i> to snap "
                + "<b>end_x / end_y</b> to the nearest link instead.</html>");
        colDepTime.setToolTipText("<html>Departure time, either <b>HH:MM:SS</b> or seconds past midnight. "
                + "Decides which time bin the trip lands in.</html>");
        colMode.setToolTipText("Transport mode. Rows with an empty value use the fallback mode below.");
        colCount.setToolTipText("<html>How many trips each row represents (an expansion factor). "
                + "<i>&lt;none&gt;</i> counts every row as exactly one trip.</html>");
        colPerson.setToolTipText("Person/agent id, carried into the disaggregated events on tab 4.");
        colActO.setToolTipText("Activity type at the origin. Defaults to 'origin_act'.");
        colActD.setToolTipText("Activity type at the destination. Defaults to 'destination_act'.");

        csvFallbackModeField = new JTextField(cachedCsvFallbackMode, 8);
        csvFallbackModeField.setToolTipText("Mode used when no mode column is mapped, or when a row's mode cell is empty.");
        csvUseLayerFiltersBox = new JCheckBox("Apply the layer's active filters",
                cachedCsvUseFilters);
        csvUseLayerFiltersBox.setToolTipText("<html>Only take rows that pass the filters configured on "
                + "the CSV layer. The layer's animation time window is always ignored &mdash; the "
                + "matrix covers the whole day.</html>");
        csvUseLayerFiltersBox.addActionListener(e -> updateCsvHint());

        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(3, 5, 3, 5);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST;

        // Row 0: origin link | destination link
        addMappingRow(g, 0, "Origin link:", colFromLink, "Destination link:", colToLink);
        // Row 1: departure time | mode
        addMappingRow(g, 1, "Departure time:", colDepTime, "Mode:", colMode);
        // Row 2: trips per row | person id
        addMappingRow(g, 2, "Trips per row:", colCount, "Person id:", colPerson);
        // Row 3: activities
        addMappingRow(g, 3, "Activity at origin:", colActO, "Activity at destination:", colActD);

        // Row 4: fallback mode + filter switch
        g.gridy = 4; g.gridx = 0; g.weightx = 0;
        csvMappingPanel.add(new JLabel("Fallback mode:"), g);
        g.gridx = 1; g.weightx = 1;
        csvMappingPanel.add(csvFallbackModeField, g);
        g.gridx = 2; g.gridwidth = 2;
        csvMappingPanel.add(csvUseLayerFiltersBox, g);
        g.gridwidth = 1;

        // Row 5: hint line
        csvHintLabel = new JLabel(" ");
        csvHintLabel.setForeground(Color.GRAY);
        g.gridy = 5; g.gridx = 0; g.gridwidth = 4; g.weightx = 1;
        csvMappingPanel.add(csvHintLabel, g);

        csvMappingPanel.setVisible(false);
        return csvMappingPanel;
    }

    /**
     * Fills one row of four cells and leaves gridy, gridx and weightx changed on the shared
     * constraints, which the caller sets again for the next row.
     */
    private void addMappingRow(GridBagConstraints g, int row,
                               String l1, JComboBox<String> c1,
                               String l2, JComboBox<String> c2) {
        g.gridy = row;
        g.gridx = 0; g.weightx = 0;
        csvMappingPanel.add(new JLabel(l1), g);
        g.gridx = 1; g.weightx = 1;
        csvMappingPanel.add(c1, g);
        g.gridx = 2; g.weightx = 0;
        csvMappingPanel.add(new JLabel(l2), g);
        g.gridx = 3; g.weightx = 1;
        csvMappingPanel.add(c2, g);
    }

    /** All CSV mapping combos with stable keys. */
    private Map<String, JComboBox<String>> csvMappingWidgets() {
        // The keys are stored in cachedCsvMapping and in saved files; renaming one loses the
        // remembered column for it.
        Map<String, JComboBox<String>> m = new LinkedHashMap<>();
        m.put("fromLink", colFromLink);
        m.put("toLink", colToLink);
        m.put("depTime", colDepTime);
        m.put("mode", colMode);
        m.put("count", colCount);
        m.put("person", colPerson);
        m.put("actOrigin", colActO);
        m.put("actDest", colActD);
        return m;
    }

    private Set<String> ptModes() {
        // The field is null while the constructor builds the speeds table, whose defaultSpeedFor
        // already asks for PT modes; the cached text answers until the field exists.
        return NetworkAssignment.parsePtModes(ptModesField != null ? ptModesField.getText() : cachedPtModes);
    }

    private boolean isPtMode(String mode) {
        return NetworkAssignment.isPtMode(mode, ptModes());
    }

    /* ---------------------------- demand source & CSV ---------------------------- */

    private DemandSource selectedSource() {
        // Treats no selection as POPULATION.
        DemandSource s = (DemandSource) sourceCombo.getSelectedItem();
        return s != null ? s : DemandSource.POPULATION;
    }

    /** Headers of the chosen CSV layer, or null when inapplicable/missing. */
    private String[] csvHeaders() {
        switch (selectedSource()) {
            case TRIPS_CSV: {
                TripsLayerManager m = scope.getTripsLayer();
                return m != null ? m.getHeaders() : null;
            }
            case LEGS_CSV: {
                LegsLayerManager m = scope.getLegsLayer();
                return m != null ? m.getHeaders() : null;
            }
            default:
                return null;
        }
    }

    /**
     * One CSV row with the start and end coordinates the layer parsed for it.
     */
    private record CsvSourceRow(String[] data, MStudioCoord start, MStudioCoord end) {}

    /**
     * Returns the filtered or raw rows of the chosen layer depending on the filter box; other
     * sources, or a missing layer, give an empty list.
     */
    private List<CsvSourceRow> csvSourceRows() {
        List<CsvSourceRow> out = new ArrayList<>();
        boolean filtered = csvUseLayerFiltersBox.isSelected();
        if (selectedSource() == DemandSource.TRIPS_CSV) {
            TripsLayerManager m = (panel != null && scope != null)
                    ? scope.getTripsLayer() : null;
            if (m == null) return out;
            for (TripsLayerManager.SimpleTrip t
                    : (filtered ? m.getTripsMatchingFilters() : m.getRawTrips())) {
                out.add(new CsvSourceRow(t.rawData(), t.start(), t.end()));
            }
        } else if (selectedSource() == DemandSource.LEGS_CSV) {
            LegsLayerManager m = (panel != null && scope != null)
                    ? scope.getLegsLayer() : null;
            if (m == null) return out;
            for (LegsLayerManager.SimpleLeg l
                    : (filtered ? m.getLegsMatchingFilters() : m.getRawLegs())) {
                out.add(new CsvSourceRow(l.rawData(), l.start(), l.end()));
            }
        }
        return out;
    }

    /**
     * Counts raw rows without filters, so the hint can compare the filtered number against the
     * whole layer.
     */
    private int csvRowCount() {
        if (selectedSource() == DemandSource.TRIPS_CSV) {
            TripsLayerManager m = scope.getTripsLayer();
            return m == null ? 0 : m.getRawTrips().size();
        }
        if (selectedSource() == DemandSource.LEGS_CSV) {
            LegsLayerManager m = scope.getLegsLayer();
            return m == null ? 0 : m.getRawLegs().size();
        }
        return 0;
    }

    /** Repopulate the column dropdowns from the selected CSV layer, keeping
     *  the user's choice where the header still exists. */
    private void refreshCsvMapping() {
        String[] headers = csvHeaders();
        // Mapping is only possible with both headers and at least one row.
        boolean haveData = headers != null && headers.length > 0 && csvRowCount() > 0;

        List<String> items = new ArrayList<>();
        if (haveData) {
            items.add("<none>");
            items.addAll(Arrays.asList(headers));
        } else {
            items.add("<none>");
        }
        for (JComboBox<String> c :
                List.of(colFromLink, colToLink, colDepTime, colMode,
                        colCount, colPerson, colActO, colActD)) {
            // A new model for every combo resets its selection; the lines below choose the
            // defaults again.
            c.setModel(new DefaultComboBoxModel<>(items.toArray(new String[0])));
            c.setSelectedItem("<none>");
            c.setEnabled(haveData);
        }
        csvFallbackModeField.setEnabled(haveData);
        csvUseLayerFiltersBox.setEnabled(haveData);

        if (!haveData) {
            csvHintLabel.setText(selectedSource() == DemandSource.TRIPS_CSV
                    ? "No trips CSV layer is loaded." : "No legs CSV layer is loaded.");
            return;
        }

        // Defaults by header name.
        preselect(colFromLink, headers, "start_link", "from_link", "start_link_id", "origin_link");
        preselect(colToLink,   headers, "end_link", "to_link", "end_link_id", "destination_link");
        preselect(colDepTime,  headers, "dep_time", "departure_time", "start_time", "time");
        preselect(colMode,     headers, "main_mode", "mode", "transport_mode", "longest_distance_mode");
        preselect(colCount,    headers, "weight", "trips", "count", "expansion_factor");
        preselect(colPerson,   headers, "person", "person_id", "agent", "agent_id", "id");
        preselect(colActO,     headers, "start_activity_type", "origin_activity", "start_act", "act_origin");
        preselect(colActD,     headers, "end_activity_type", "destination_activity", "end_act", "act_destination");

        // Prefer the layer's own time column for the departure time.
        String layerTimeCol = (selectedSource() == DemandSource.TRIPS_CSV)
                ? (scope.getTripsLayer() != null
                   ? scope.getTripsLayer().getTimeColumnName() : null)
                : (scope.getLegsLayer() != null
                   ? scope.getLegsLayer().getTimeColumnName() : null);
        if (layerTimeCol != null) colDepTime.setSelectedItem(layerTimeCol);

        // Remembered mappings override the heuristics, but only if the
        // column is present in the currently chosen layer.
        Set<String> present = new HashSet<>(Arrays.asList(headers));
        csvMappingWidgets().forEach((key, combo) -> {
            String saved = cachedCsvMapping.get(key);
            if (saved != null && present.contains(saved)) combo.setSelectedItem(saved);
        });
        csvFallbackModeField.setText(cachedCsvFallbackMode);
        csvUseLayerFiltersBox.setSelected(cachedCsvUseFilters);
        updateCsvHint();
    }

    private void updateCsvHint() {
        int total = csvRowCount();
        // With no rows the label keeps the "no layer" text set by refreshCsvMapping.
        if (total == 0) return;
        int usable = csvSourceRows().size();
        csvHintLabel.setText(String.format(
                "<html>%,d of %,d rows available%s. Ends without a mapped link column are snapped to "
                + "the nearest link that allows the mode.</html>",
                usable, total, csvUseLayerFiltersBox.isSelected() ? " after filtering" : ""));
    }

    /**
     * Matching ignores case and surrounding spaces, but the header string is selected as it is, so
     * mappedIndex later finds it by exact equality.
     */
    private static void preselect(JComboBox<String> combo, String[] headers, String... candidates) {
        for (String cand : candidates) {
            for (String h : headers) {
                if (h != null && h.trim().equalsIgnoreCase(cand)) {
                    combo.setSelectedItem(h);
                    return;
                }
            }
        }
    }

    /** Column index of the combo's selected header, or -1 for <none>. */
    private int mappedIndex(JComboBox<String> combo) {
        // With duplicate headers the first matching column is used.
        Object sel = combo.getSelectedItem();
        if (sel == null || "<none>".equals(sel)) return -1;
        String[] headers = csvHeaders();
        if (headers == null) return -1;
        for (int i = 0; i < headers.length; i++) if (sel.equals(headers[i])) return i;
        return -1;
    }

    /** Remember the current mapping/fallback/filter settings across runs. */
    private void captureCsvMapping() {
        // Stores the fallback mode, filter switch and each mapped column under its widget key.
        cachedCsvFallbackMode = csvFallbackModeField.getText();
        cachedCsvUseFilters = csvUseLayerFiltersBox.isSelected();
        csvMappingWidgets().forEach((key, combo) -> {
            Object sel = combo.getSelectedItem();
            if (combo.getItemCount() <= 1) return; // dropdown never loaded - keep old memory
            if (sel == null || "<none>".equals(sel)) cachedCsvMapping.remove(key);
            else cachedCsvMapping.put(key, sel.toString());
        });
    }

    /** Show/hide the mapping block for the chosen source and relabel the
     *  button: in MANUAL mode the button only starts an empty matrix. */
    private void onSourceChanged() {
        // Captured before refreshCsvMapping resets the combos, so switching between trips and legs
        // keeps each chosen column when the other layer has it.
        if (csvMappingPanel.isVisible()) captureCsvMapping(); // remember before the dropdowns are reset
        boolean csv = selectedSource() == DemandSource.TRIPS_CSV
                || selectedSource() == DemandSource.LEGS_CSV;
        csvMappingPanel.setVisible(csv);
        if (csv) refreshCsvMapping();
        generateDemandBtn.setText(selectedSource() == DemandSource.MANUAL
                ? "Start Empty Matrix" : "Generate Demand Matrix");
        // Panel visibility may have flipped; relayout the host stack.
        if (settingsStack != null) {
            settingsStack.revalidate();
            settingsStack.repaint();
        }
        // Keeps the busy state of a running job while recomputing the buttons.
        setBusy(activeWorker != null && !activeWorker.isDone());
    }

    private int selectedBinSize() {
        // Index of the resolution combo to seconds; any index other than 1 or 2 gives one hour.
        switch (resolutionCombo.getSelectedIndex()) {
            case 1:  return 900;
            case 2:  return 86400;
            default: return 3600;
        }
    }

    /** Append one OD-row by hand. */
    private void doAddManualRow() {
        // The bin size is taken from the combo only for an empty matrix. With rows present, new
        // rows keep the matrix's size, so a matrix at 3600 s still puts a 08:15 row in bin 8 even
        // if the combo now says 15 minutes.
        if (generatedDemand == null || generatedDemand.isEmpty()) {
            currentBinSize = selectedBinSize();
        }
        // The row dialog is modal, so setVisible returns only once it is closed.
        ManualRowDialog dlg = new ManualRowDialog(null);
        dlg.setVisible(true);
        NetworkAssignment.DemandEntry created = dlg.getResult();
        if (created == null) return;
        // The new row is combined with the existing list by NetworkAssignment.mergeRows, whose
        // result replaces the matrix.
        generatedDemand = NetworkAssignment.mergeRows(generatedDemand, List.of(created));
        afterMatrixEdited();
    }

    /** Edit the selected row. */
    private void doEditManualRow() {
        int view = demandTable.getSelectedRow();
        if (view < 0 || generatedDemand == null) return;
        // The selected view row is mapped to the model row, since sorting and filtering change the
        // order.
        int model = demandTable.convertRowIndexToModel(view);
        if (model < 0 || model >= generatedDemand.size()) return;
        NetworkAssignment.DemandEntry original = generatedDemand.get(model);
        ManualRowDialog dlg = new ManualRowDialog(original);
        dlg.setVisible(true);
        NetworkAssignment.DemandEntry edited = dlg.getResult();
        if (edited == null) return;
        // The edited row is removed from a copy of the matrix and its replacement merged back in.
        List<NetworkAssignment.DemandEntry> rest = new ArrayList<>(generatedDemand);
        rest.remove(model);
        generatedDemand = NetworkAssignment.mergeRows(rest, List.of(edited));
        afterMatrixEdited();
    }

    /** Remove all selected rows. */
    private void doRemoveRows() {
        int[] view = demandTable.getSelectedRows();
        if (view.length == 0 || generatedDemand == null) return;
        // Highest index first so earlier removals don't shift later ones.
        Set<Integer> modelRows = new TreeSet<>(Collections.reverseOrder());
        for (int v : view) modelRows.add(demandTable.convertRowIndexToModel(v));
        List<NetworkAssignment.DemandEntry> rest = new ArrayList<>(generatedDemand);
        for (int m : modelRows) {
            if (m >= 0 && m < rest.size()) rest.remove(m);
        }
        generatedDemand = rest;
        afterMatrixEdited();
    }

    /** Common tail of all table edits: re-sync UI and invalidate any
     *  prior assignment results. */
    private void afterMatrixEdited() {
        // Every hand edit ends here: refresh the table, add speed rows for new modes, update the
        // status, rebuild the mode panels and the agent hint.
        tableModel.fireTableDataChanged();
        modeSpeedsModel.ensureModes(
                generatedDemand.stream().map(d -> d.mode).collect(Collectors.toSet()));
        double totalSum = generatedDemand.stream().mapToDouble(d -> d.count).sum();
        demandStatusLabel.setText("Status: Edited by hand. "
                + generatedDemand.size() + " OD-pairs (Total Demand: " + (int)totalSum + ")");
        rebuildModesContainer();
        scaleHintUpdater.run();

        // Hand edits invalidate the last run, so trip replay needs a new assignment and the
        // last-run snapshots are dropped.
        assignmentDone = false;
        lastRunModeSettings = null;
        lastRunPtParams = null;
        lastRunPtModes  = null;
        setBusy(false);
    }

    private void updateRowButtons() {
        setBusy(activeWorker != null && !activeWorker.isDone());
    }


    private void rebuildModesContainer() {
        // All panels are thrown away and built again; their settings come back only from
        // cachedModeSettings.
        modesContainer.removeAll();
        modeConfigPanels.clear();
        // No matrix means no panels; an empty matrix also ends with none, since it has no modes.
        if (generatedDemand == null) {
            modesContainer.revalidate();
            modesContainer.repaint();
            return;
        }

        // One panel per distinct mode, in the iteration order of the collected set.
        Set<String> uniqueModes = generatedDemand.stream().map(d -> d.mode).collect(Collectors.toSet());

        for (String mode : uniqueModes) {
            ModeConfigPanel mcp = new ModeConfigPanel();
            mcp.mode = mode;
            mcp.setLayout(new GridBagLayout());
            mcp.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5, 5, 5, 5),
                    BorderFactory.createTitledBorder("Mode: " + mode.toUpperCase())
            ));

            GridBagConstraints rgbc = new GridBagConstraints();
            rgbc.fill = GridBagConstraints.HORIZONTAL;
            rgbc.insets = new Insets(5, 5, 5, 5);
            rgbc.weightx = 1.0;

            mcp.excludeBox = new JCheckBox("Exclude from assignment");
            rgbc.gridx = 0; rgbc.gridy = 0; rgbc.gridwidth = 2;
            mcp.add(mcp.excludeBox, rgbc);

            rgbc.gridwidth = 1; rgbc.gridy = 1; rgbc.weightx = 0.3;
            mcp.add(new JLabel("Assignment Type:"), rgbc);

            rgbc.gridx = 1; rgbc.weightx = 0.7;

            // Number of links allowing each mode; a mode with zero links and not in the PT list
            // can only be teleported.
            Map<String, Integer> modeSupport = NetworkAssignment.modeSupport(network);
            // Transit demand is fixed to All-or-Nothing, and a mode the network
            // has no support for can only be teleported.
            final boolean isPt = isPtMode(mode);
            boolean isNonNetwork = !isPt && modeSupport.getOrDefault(mode, 0) == 0;
            if (isPt) {
                mcp.typeCombo = new JComboBox<>(new NetworkAssignment.AssignmentType[]{
                        NetworkAssignment.AssignmentType.ALL_OR_NOTHING});
                mcp.typeCombo.setEnabled(false);
            } else if (isNonNetwork) {
                mcp.typeCombo = new JComboBox<>(new NetworkAssignment.AssignmentType[]{
                        NetworkAssignment.AssignmentType.TELEPORT});
                mcp.typeCombo.setEnabled(false);
            } else {
                mcp.typeCombo = new JComboBox<>(new NetworkAssignment.AssignmentType[]{
                        NetworkAssignment.AssignmentType.ALL_OR_NOTHING,
                        NetworkAssignment.AssignmentType.INCREMENTAL,
                        NetworkAssignment.AssignmentType.MSA,
                        NetworkAssignment.AssignmentType.TELEPORT});
                // Road modes default to MSA.
                mcp.typeCombo.setSelectedItem(NetworkAssignment.AssignmentType.MSA);
            }
            mcp.add(mcp.typeCombo, rgbc);

            // Increments field
            mcp.incrementsPanel = new JPanel(new BorderLayout(5, 0));
            mcp.incrementsPanel.add(new JLabel("Load Splits (%):"), BorderLayout.WEST);
            mcp.incrementsField = new JTextField("25, 25, 25, 25");
            mcp.incrementsPanel.add(mcp.incrementsField, BorderLayout.CENTER);
            rgbc.gridx = 1; rgbc.gridy = 2;
            mcp.add(mcp.incrementsPanel, rgbc);
            // Only the option row of the selected type is visible; the action listener below keeps
            // this in step.
            mcp.incrementsPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL);

            // MSA iteration count
            mcp.msaPanel = new JPanel(new BorderLayout(5, 0));
            mcp.msaPanel.add(new JLabel("MSA Iterations:"), BorderLayout.WEST);
            mcp.msaIterSpinner = new JSpinner(new SpinnerNumberModel(50, 1, 500, 5));
            mcp.msaIterSpinner.setToolTipText("<html>How many shortest-path/averaging rounds MSA performs.<br><br>"
                    + "More iterations converge closer to User Equilibrium but cost<br>"
                    + "proportionally more runtime, in the assignment and again in<br>"
                    + "the disaggregation.<br><br>"
                    + "<b>10</b> &ndash; rough, fine for small test networks<br>"
                    + "<b>50</b> &ndash; reasonable default<br>"
                    + "<b>100+</b> &ndash; large or heavily congested networks<br><br>"
                    + "Note: each iteration carries weight 1/N in the result, so with<br>"
                    + "many iterations and small OD-pairs, the disaggregated agent<br>"
                    + "counts per route become coarse.</html>");
            mcp.msaPanel.add(mcp.msaIterSpinner, BorderLayout.CENTER);
            rgbc.gridx = 1; rgbc.gridy = 3;
            mcp.add(mcp.msaPanel, rgbc);
            mcp.msaPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.MSA);

            // Teleported modes move at a constant speed.
            mcp.teleportPanel = new JPanel(new BorderLayout(5, 0));
            mcp.teleportPanel.add(new JLabel("Teleport Speed (km/h):"), BorderLayout.WEST);
            // Default teleport speeds: 5 km/h for walk, 15 for bike, 30 for other modes.
            double defSpeed = mode.equalsIgnoreCase("walk") ? 5.0
                    : mode.equalsIgnoreCase("bike") ? 15.0 : 30.0;
            mcp.teleportSpeedSpinner = new JSpinner(new SpinnerNumberModel(defSpeed, 1.0, 200.0, 1.0));
            mcp.teleportPanel.add(mcp.teleportSpeedSpinner, BorderLayout.CENTER);
            rgbc.gridx = 1; rgbc.gridy = 4;
            mcp.add(mcp.teleportPanel, rgbc);
            mcp.teleportPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.TELEPORT);

            // How much road capacity each trip of this mode takes up; bikes,
            // pedestrians and transit passengers default to none.
            mcp.pcuPanel = new JPanel(new BorderLayout(5, 0));
            mcp.pcuPanel.add(new JLabel("PCU per trip:"), BorderLayout.WEST);
            // Default PCU: 0 for PT, walk and bike, 2.5 for truck or freight, 1 for other modes.
            double defPcu = isPt ? 0.0
                    : mode.equalsIgnoreCase("truck") || mode.equalsIgnoreCase("freight") ? 2.5
                    : mode.equalsIgnoreCase("bike") || mode.equalsIgnoreCase("walk") ? 0.0 : 1.0;
            mcp.pcuSpinner = new javax.swing.JSpinner(
                    new SpinnerNumberModel(defPcu, 0.0, 20.0, 0.5));
            mcp.pcuSpinner.setToolTipText("<html>How much road capacity one trip of this mode consumes"
                    + " in the BPR function.<br><br>"
                    + "<b>1.0</b> &ndash; a car<br>"
                    + "<b>2.5</b> &ndash; a typical heavy truck<br>"
                    + "<b>0.0</b> &ndash; causes no congestion at all<br><br>"
                    + "Reported volumes always stay in trips; this only scales the"
                    + " congestion term.<br>"
                    + (isPt ? "Transit demand counts <b>passengers</b>, not vehicles, so 0 is the"
                            + " sensible value."
                            : "Applies to All-or-Nothing too: that mode routes at free flow, but its"
                            + " load still slows down the modes assigned after it and the reported"
                            + " travel times.")
                    + "</html>");
            mcp.pcuPanel.add(mcp.pcuSpinner, BorderLayout.CENTER);
            rgbc.gridx = 1; rgbc.gridy = 5;
            mcp.add(mcp.pcuPanel, rgbc);

            // Lower numbers are loaded first; negative ones load before the default of 0.
            mcp.orderPanel = new JPanel(new BorderLayout(5, 0));
            mcp.orderPanel.add(new JLabel("Loading order:"), BorderLayout.WEST);
            mcp.orderSpinner = new javax.swing.JSpinner(
                    new SpinnerNumberModel(0, -99, 99, 1));
            mcp.orderSpinner.setToolTipText("<html>Modes are loaded onto the network one after another,"
                    + " low number first;<br>equal numbers fall back to alphabetical order.<br><br>"
                    + "A mode only sees the congestion of the modes loaded <b>before</b> it, so the"
                    + " mode whose routes matter most<br>should be loaded <b>last</b>."
                    + " Leave everything at 0 to keep the alphabetical default.</html>");
            mcp.orderPanel.add(mcp.orderSpinner, BorderLayout.CENTER);
            rgbc.gridx = 1; rgbc.gridy = 6;
            mcp.add(mcp.orderPanel, rgbc);

            // A teleported mode uses no road, so both rows are hidden for it;
            // transit keeps only the PCU row.
            Runnable syncNetworkFields = () -> {
                boolean onNetwork = mcp.typeCombo.getSelectedItem()
                        != NetworkAssignment.AssignmentType.TELEPORT;
                mcp.pcuPanel.setVisible(onNetwork);
                mcp.orderPanel.setVisible(onNetwork && !isPt);
            };
            syncNetworkFields.run();

            mcp.typeCombo.addActionListener(e -> {
                mcp.incrementsPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL);
                mcp.msaPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.MSA);
                mcp.teleportPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.TELEPORT);
                syncNetworkFields.run();
                mcp.revalidate(); mcp.repaint();
            });

            // The type stays disabled for PT and network-less modes even when the box is unticked,
            // because they offer only one type.
            mcp.excludeBox.addActionListener(e -> {
                boolean ex = mcp.excludeBox.isSelected();
                mcp.typeCombo.setEnabled(!ex && !isPt && !isNonNetwork);
                mcp.incrementsField.setEnabled(!ex);
                mcp.msaIterSpinner.setEnabled(!ex);
                mcp.teleportSpeedSpinner.setEnabled(!ex);
                mcp.pcuSpinner.setEnabled(!ex);
                mcp.orderSpinner.setEnabled(!ex);
            });

            // -- Auto-restore from cache --
            if (cachedModeSettings != null && cachedModeSettings.containsKey(mode)) {
                NetworkAssignment.ModeSettings ms = cachedModeSettings.get(mode);
                mcp.excludeBox.setSelected(ms.exclude);
                // PT panels keep their fixed ALL_OR_NOTHING type whatever the cache says.
                if (!isPt) mcp.typeCombo.setSelectedItem(ms.type);
                if (ms.increments != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < ms.increments.length; i++) {
                        // Fractions become whole percent for the field: 0.25 shows as 25, 0.333 as
                        // 33.
                        sb.append((int)(ms.increments[i] * 100));
                        if (i < ms.increments.length - 1) sb.append(", ");
                    }
                    mcp.incrementsField.setText(sb.toString());
                }
                mcp.msaIterSpinner.setValue(ms.iterations());
                // A speed of zero or less leaves the spinner at its mode default.
                if (ms.teleportSpeedKmh > 0) mcp.teleportSpeedSpinner.setValue(ms.teleportSpeedKmh);
                // Only a PCU that was set explicitly replaces the default; pcu(isPt) decides the
                // value.
                if (ms.pcuSet) mcp.pcuSpinner.setValue(ms.pcu(isPt));
                mcp.orderSpinner.setValue(ms.loadOrder);
                mcp.typeCombo.setEnabled(!ms.exclude && !isPt && !isNonNetwork);
                mcp.incrementsField.setEnabled(!ms.exclude);
                mcp.msaIterSpinner.setEnabled(!ms.exclude);
                mcp.teleportSpeedSpinner.setEnabled(!ms.exclude);
                mcp.pcuSpinner.setEnabled(!ms.exclude);
                mcp.orderSpinner.setEnabled(!ms.exclude);
                mcp.incrementsPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL);
                mcp.msaPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.MSA);
                mcp.teleportPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.TELEPORT);
                syncNetworkFields.run();
            }

            modesContainer.add(mcp);
            modeConfigPanels.put(mode, mcp);
        }

        modesContainer.revalidate();
        modesContainer.repaint();
    }

    private void saveState() {
        // The cache points at the same list as generatedDemand, not a copy.
        cachedDemand = generatedDemand;
        cachedBinSize = currentBinSize;
        cachedAlpha = alphaField.getText();
        cachedBeta = betaField.getText();
        cachedTimeW = timeWeightField.getText();
        cachedDistW = distWeightField.getText();
        cachedCustomAttrName = (String) customAttrCombo.getSelectedItem();
        cachedCustomW = customWeightField.getText();
        cachedCapScale = ((Number) capScaleSpinner.getValue()).doubleValue();
        cachedSpeedScale = ((Number) speedScaleSpinner.getValue()).doubleValue();
        cachedSearchRadius = ((Number) searchRadiusSpinner.getValue()).doubleValue();
        cachedModeSpeeds = modeSpeedsModel.getSpeedMap();
        cachedResIdx = resolutionCombo.getSelectedIndex();
        cachedSourceName = selectedSource().name();
        // The PT list is stored in normalized form, joined with ", ".
        cachedPtModes = String.join(", ", ptModes());
        captureCsvMapping();

        cachedPtTransferRadius = ((Number)ptTransferRadiusSpinner.getValue()).doubleValue();
        cachedPtMaxTransfers = ((Number)ptMaxTransfersSpinner.getValue()).intValue();
        cachedPtMinTransferTime = ((Number)ptMinTransferTimeSpinner.getValue()).doubleValue();
        cachedPtAccessRadius = ((Number)ptAccessRadiusSpinner.getValue()).doubleValue();
        cachedPtEgressRadius = ((Number)ptEgressRadiusSpinner.getValue()).doubleValue();
        cachedPtMaxTravelTime = ((Number)ptMaxTravelTimeSpinner.getValue()).intValue();

        cachedDistributionType = (String) distributionCombo.getSelectedItem();
        cachedDisaggScale = ((Number) disaggScaleSpinner.getValue()).doubleValue();
        cachedEmitSchedule = emitScheduleBox.isSelected();
        cachedSchedFrom = ((Number) schedFromSpinner.getValue()).intValue();
        cachedSchedTo = ((Number) schedToSpinner.getValue()).intValue();

        // Unlike buildModeSettings, an increments field that does not parse or does not sum to 100
        // % produces no message here.
        for (ModeConfigPanel mcp : modeConfigPanels.values()) {
            double[] incs = {1.0};
            if (mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL) {
                try {
                    String[] parts = mcp.incrementsField.getText().split(",");
                    incs = new double[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        incs[i] = Double.parseDouble(parts[i].trim()) / 100.0;
                    }
                } catch (Exception e) {}
            }

            // Only modes with a panel are written; entries of modes no longer in the matrix stay
            // in the cache.
            cachedModeSettings.put(mcp.mode, applyExtras(mcp, new NetworkAssignment.ModeSettings(
                    mcp.excludeBox.isSelected(),
                    (NetworkAssignment.AssignmentType) mcp.typeCombo.getSelectedItem(),
                    incs,
                    ((Number) mcp.msaIterSpinner.getValue()).intValue(),
                    ((Number) mcp.teleportSpeedSpinner.getValue()).doubleValue()
            )));
        }
    }

    /**
     * After confirmation, clears the matrix and its cache, resets widgets and caches to defaults,
     * and removes assignment attributes from all links and nodes of the network.
     */
    private void doReset() {
        int res = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to clear the demand matrix, reset settings to defaults, and remove all assignment attributes from the network?",
                "Confirm Reset", JOptionPane.YES_NO_OPTION);
        if (res == JOptionPane.YES_OPTION) {
            // 1. Clear UI and Caches
            generatedDemand = null;
            cachedDemand = null;
            tableModel.fireTableDataChanged();
            demandStatusLabel.setText("Status: Not generated.");
            runButton.setEnabled(false);

            // Reset combo to default index
            resolutionCombo.setSelectedIndex(0);

            // Reset input-source state; network results are cleared in the block below.
            cachedSourceName = null; cachedCsvMapping.clear(); cachedCsvFallbackMode = "car";
            cachedCsvUseFilters = true; cachedPtModes = "pt";
            ptModesField.setText("pt");
            // With cachedSourceName null, restoreSource picks the first source that has data.
            sourceCombo.setSelectedItem(restoreSource());
            onSourceChanged();

            // Reset parameters to defaults
            alphaField.setText("0.15"); betaField.setText("4.0");
            timeWeightField.setText("1.0"); distWeightField.setText("0.0");
            customAttrCombo.setSelectedItem("None"); customWeightField.setText("0.0");

            // Reset capacity and speed scaling spinners
            capScaleSpinner.setValue(1.0);
            speedScaleSpinner.setValue(1.0);

            searchRadiusSpinner.setValue(5000.0);
            cachedModeSpeeds.clear();
            modeSpeedsModel.setSpeedMap(new HashMap<>());

            ptTransferRadiusSpinner.setValue(800.0);
            ptMaxTransfersSpinner.setValue(3);
            ptMinTransferTimeSpinner.setValue(2.0);
            ptAccessRadiusSpinner.setValue(1500.0);
            ptEgressRadiusSpinner.setValue(1500.0);
            ptMaxTravelTimeSpinner.setValue(180);

            cachedDistributionType = "Uniform (Random within bin)";
            cachedDisaggScale = 1.0;
            cachedEmitSchedule = false;
            cachedSchedFrom = 0;
            cachedSchedTo = 24;

            // Cleared before the rebuild so the new mode panels start from their defaults.
            cachedModeSettings.clear();
            // A reset forgets the demand of the last run and must forget its results too.
            assignmentDone = false;
            lastRunModeSettings = null;
            lastRunPtParams = null;
            lastRunPtModes = null;
            rebuildModesContainer();
            scaleHintUpdater.run();
            setBusy(false);

            // 2. Clear Network Attributes
            for (Link link : network.getLinks().values()) {
                Set<String> keysToRemove = new HashSet<>();
                for (String key : link.getAttributes().getAsMap().keySet()) {
                    if (key.startsWith("assign_") || key.startsWith("ts_A_assign_")
                            || key.startsWith("ts_B_assign_")) {
                        keysToRemove.add(key);
                    }
                }
                keysToRemove.forEach(k -> link.getAttributes().removeAttribute(k));
            }

            // Node results use the "assign_" prefix, their time series "ts_A_assign_transition_".
            for (Node node : network.getNodes().values()) {
                Set<String> keysToRemove = new HashSet<>();
                for (String key : node.getAttributes().getAsMap().keySet()) {
                    if (key.startsWith("assign_") || key.startsWith("ts_A_assign_transition_")) {
                        keysToRemove.add(key);
                    }
                }
                keysToRemove.forEach(k -> node.getAttributes().removeAttribute(k));
            }

            // Clear any injected event volumes
            for (EventsProcessing run : panel.eventsLayersForNetwork(network)) {
                // Empty maps replace the volumes held by each events layer of this network.
                run.injectAssignmentVolumes(new HashMap<>(), new HashMap<>());
            }
            // The panel is told that the network data changed so the map redraws without the
            // removed attributes.
            panel.onDataChanged();
            JOptionPane.showMessageDialog(this, "Network Assignment settings and attributes cleared.", "Reset Complete", JOptionPane.INFORMATION_MESSAGE);
        }
    }


    /**
     * Converts the selected CSV layer into the row form the engine
     * consumes. Rows whose departure time cannot be interpreted are skipped
     * after a single warning rather than silently entering the first bin.
     *
     * @return the rows, or null if the user asked to abort.
     */
    private List<NetworkAssignment.DemandRow> buildCsvRows() {
        List<CsvSourceRow> raw = csvSourceRows();

        int iFrom = mappedIndex(colFromLink);
        int iTo = mappedIndex(colToLink);
        int iTime = mappedIndex(colDepTime);
        int iMode = mappedIndex(colMode);
        int iCount = mappedIndex(colCount);
        int iPerson = mappedIndex(colPerson);
        int iActO = mappedIndex(colActO);
        int iActD = mappedIndex(colActD);

        // An unmapped time column needs explicit consent, since every row would then depart at 0
        // s.
        if (iTime < 0) {
            int choice = JOptionPane.showConfirmDialog(this,
                    "<html>No departure time column is mapped.<br>"
                            + "Every trip would land in the first time bin, which makes the temporal "
                            + "resolution meaningless.<br><br>Continue anyway?</html>",
                    "No departure time", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) {
                return null;
            }
        }

        String fallbackMode = csvFallbackModeField.getText().trim();
        // A blank fallback falls back to "car".
        if (fallbackMode.isEmpty()) {
            fallbackMode = "car";
        }

        List<NetworkAssignment.DemandRow> out = new ArrayList<>(raw.size());
        int unreadableTimes = 0;

        for (CsvSourceRow src : raw) {
            String[] r = src.data();

            // Departure stays 0 when no time column is mapped.
            double dep = 0;
            if (iTime >= 0) {
                Double t = parseTimeCell(cell(r, iTime));
                // Rows with an unreadable time are counted and skipped, not placed in the first
                // bin.
                if (t == null) {
                    unreadableTimes++;
                    continue;
                }
                dep = t;
            }

            String mode = cell(r, iMode);
            if (mode == null || mode.isBlank()) {
                mode = fallbackMode;
            }

            // A count that is missing, not a number, zero or negative counts as 1 trip: "2.5"
            // gives 2.5, "0" and "abc" give 1.0.
            double count = 1.0;
            if (iCount >= 0) {
                try {
                    double v = Double.parseDouble(cell(r, iCount));
                    if (v > 0) {
                        count = v;
                    }
                } catch (Exception ignored) {
                }
            }

            // A null link id leaves that end to the engine, which uses the row's coordinate
            // instead.
            out.add(new NetworkAssignment.DemandRow(
                    linkIdOf(cell(r, iFrom)), src.start(),
                    linkIdOf(cell(r, iTo)), src.end(),
                    dep, mode.trim(), count,
                    cell(r, iPerson), cell(r, iActO), cell(r, iActD)));
        }

        // One prompt for all skipped rows; declining returns null, which doGenerateDemand treats
        // as an abort.
        if (unreadableTimes > 0) {
            int choice = JOptionPane.showConfirmDialog(this,
                    String.format(
                            "<html><div style='width:420px;'>%,d of %,d rows have a departure time "
                                    + "that could not be read as HH:MM:SS or as seconds, and will be "
                                    + "skipped.<br><br>Continue with the remaining %,d rows?</div></html>",
                            unreadableTimes, raw.size(), out.size()),
                    "Unreadable departure times", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) {
                return null;
            }
        }

        return out;
    }

    /** Null for an unmapped column (-1) or a blank cell. */
    private static String cell(String[] row, int idx) {
        // Returns null for an unmapped index, a short row or a blank cell, and trims anything
        // else.
        if (idx < 0 || row == null || idx >= row.length) {
            return null;
        }
        String v = row[idx];
        return (v == null || v.isBlank()) ? null : v.trim();
    }

    /** Null for a missing or blank cell. */
    private static Id<Link> linkIdOf(String raw) {
        return (raw == null || raw.isBlank()) ? null : Id.createIdForLink(raw.trim());
    }

    /**
     * Parse either HH:MM:SS or raw seconds. Returns null for anything
     * unreadable so the caller can skip the row instead of planting it
     * in bin 0.
     */
    private static Double parseTimeCell(String raw) {
        // "08:30:00" is parsed as a clock time and "30600" as seconds; a blank cell, "NaN", an
        // infinite value or unparsable text gives null.
        if (raw == null) {
            return null;
        }
        try {
            double t;
            if (raw.contains(":")) {
                t = MStudioTimeFormatUtils.parseTime(raw);
            } else {
                t = Double.parseDouble(raw);
            }
            return (Double.isNaN(t) || Double.isInfinite(t)) ? null : t;
        } catch (Exception e) {
            return null;
        }
    }

    // =====================================================================
    // DEMAND GENERATION
    // =====================================================================

    private void doGenerateDemand() {
        // MANUAL resets to an empty matrix at once; the other sources are checked, then the matrix
        // is built in a SwingWorker behind a progress dialog.
        DemandSource source = selectedSource();
        int finalBin = selectedBinSize();

        // MANUAL: empty matrix, user fills using "Add Row..."
        if (source == DemandSource.MANUAL) {
            // Starting empty over a non-empty matrix asks first.
            if (generatedDemand != null && !generatedDemand.isEmpty()) {
                int choice = JOptionPane.showConfirmDialog(this,
                        "Discard the current matrix and start an empty one?", "Start Empty Matrix",
                        JOptionPane.YES_NO_OPTION);
                if (choice != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // An empty manual matrix takes the combo's bin size, which later hand-added rows then
            // use.
            currentBinSize = finalBin;
            generatedDemand = new ArrayList<>();
            tableModel.fireTableDataChanged();
            demandStatusLabel.setText("Status: Empty matrix. Use \"Add Row...\" to enter OD-pairs.");
            rebuildModesContainer();
            scaleHintUpdater.run();

            // A new matrix invalidates the last run, as in afterMatrixEdited.
            assignmentDone = false;
            lastRunModeSettings = null;
            lastRunPtParams = null;
            lastRunPtModes = null;
            setBusy(false);
            return;
        }

        if (source == DemandSource.POPULATION && population == null) {
            JOptionPane.showMessageDialog(this, "No population is loaded.", "No demand source",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The CSV sources are read here, before the worker starts.
        List<NetworkAssignment.DemandRow> csvRows;
        // CSV rows are built here on the event thread because building them may open prompts; the
        // worker only gets the finished list.
        if (source == DemandSource.TRIPS_CSV || source == DemandSource.LEGS_CSV) {
            csvRows = buildCsvRows();
            if (csvRows == null) {
                return; // user aborted at a warning prompt
            }
            if (csvRows.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "The selected CSV layer has no usable rows. Load a table, or relax its filters.",
                        "No demand source", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Make sure the speeds table lists every mode the CSV uses.
            modeSpeedsModel.ensureModes(csvRows.stream()
                    .map(NetworkAssignment.DemandRow::mode)
                    .collect(Collectors.toSet()));
        } else {
            csvRows = null;
        }

        // Widget values are copied into locals here, so the worker thread does not read Swing
        // components.
        double searchRadiusMeters = ((Number) searchRadiusSpinner.getValue()).doubleValue();
        Map<String, Double> speedsMap = modeSpeedsModel.getSpeedMap();
        Set<String> transitModes = ptModes();

        // Lock the UI while work is in progress
        setBusy(true);

        // Create dedicated progress reporting dialog
        JDialog progressDialog = new JDialog(this, "Generating Demand Matrix", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Preparing to generate demand...");
        JButton cancelButton = new JButton("Cancel");
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);
        JPanel wrapper = new JPanel(new BorderLayout(10, 10));
        wrapper.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        wrapper.add(progressLabel, BorderLayout.NORTH);
        wrapper.add(progressBar, BorderLayout.CENTER);
        wrapper.add(bottomPanel, BorderLayout.SOUTH);
        progressDialog.add(wrapper);
        progressDialog.pack();
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        // The window cannot be closed directly; only Cancel and the worker's done() remove it.
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Background worker
        this.activeWorker = new SwingWorker<NetworkAssignment.DemandResult, String>() {

            @Override
            protected NetworkAssignment.DemandResult doInBackground() throws Exception {
                if (csvRows != null) {
                    // publish hands each progress message to process, which runs on the event
                    // thread.
                    return NetworkAssignment.generateDemandMatrixFromRows(csvRows, network, facilities, finalBin,
                            speedsMap, searchRadiusMeters, transitModes, progressMessage -> publish(progressMessage));
                }

                return NetworkAssignment.generateDemandMatrix(population, network, facilities, finalBin, speedsMap,
                        searchRadiusMeters, transitModes, progressMessage -> publish(progressMessage));
            }

            @Override
            protected void process(List<String> chunks) {
                // Show the latest progress message
                progressLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                // Cleared before setBusy so the buttons are computed with no running job.
                activeWorker = null; // clear worker handle
                progressDialog.dispose();
                setBusy(false); // unlock the UI

                try {
                    if (isCancelled()) {
                        if (AssignmentDialog.this.isDisplayable()) {
                            demandStatusLabel.setText("Status: Generation cancelled.");
                            setBusy(false);
                        }
                        return;
                    }

                    // get rethrows a failure of the background computation as an
                    // ExecutionException, handled by the catch below.
                    NetworkAssignment.DemandResult res = get();
                    // The engine's entries replace the matrix wholesale.
                    generatedDemand = res.entries;

                    currentBinSize = finalBin;
                    tableModel.fireTableDataChanged();

                    // Add speed rows for any new modes
                    modeSpeedsModel.ensureModes(generatedDemand.stream().map(d -> d.mode).collect(Collectors.toSet()));

                    double totalSum = generatedDemand.stream().mapToDouble(d -> d.count).sum();
                    demandStatusLabel.setText("Status: Ready from " + source + ". " + generatedDemand.size()
                            + " OD-pairs (Total Demand: " + (int) totalSum + ")");

                    // Rebuild container and update dynamic scale hint
                    rebuildModesContainer();
                    scaleHintUpdater.run();

                    // New demand invalidates the previous assignment.
                    assignmentDone = false;

                    lastRunModeSettings = null;
                    lastRunPtParams = null;
                    lastRunPtModes = null;
                    setBusy(false);
                    showDemandWarnings(res);
                } catch (Exception ex) {
                    // Failures caused by cancellation are not shown as errors.
                    if (!(ex.getCause() instanceof CancellationException)) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(AssignmentDialog.this,
                                "Error generating demand: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        // cancel(true) interrupts the worker thread; the button is disabled so it is pressed only
        // once.
        cancelButton.addActionListener(e -> {
            if (activeWorker != null) {
                activeWorker.cancel(true);
            }
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        // Started before the dialog is shown, so the dialog appears while work is already under
        // way.
        activeWorker.execute();
        progressDialog.setVisible(true);
    }

    // Runs the assignment on the current demand matrix in a background worker.
    private void doRunAssignment() {
        // Read the settings first, so invalid input is reported before the
        // progress dialog opens.
        saveState();

        NetworkAssignment.CostSettings cost = getCostSettings();
        if (cost == null) {
            JOptionPane.showMessageDialog(this,
                    "The cost model on tab 2 could not be read.\n"
                            + "Check that Alpha, Beta and the weight fields are valid numbers.",
                    "Invalid Cost Model", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Map<String, NetworkAssignment.ModeSettings> modeSettings = buildModeSettings();
        if (modeSettings == null) {
            return;
        }
        // The snapshots are stored before the run starts, so a failed or cancelled run still
        // leaves them set.
        lastRunModeSettings = modeSettings;
        PtScheduleRouter.Params ptParams = getPtParams();
        lastRunPtParams = ptParams;
        Set<String> transitModes = ptModes();
        lastRunPtModes = transitModes;

        // Lock the UI while work in progress
        setBusy(true);

        // Same progress-dialog pattern as doGenerateDemand above.
        JDialog progressDialog = new JDialog(this, "Running Assignment", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Preparing assignment...");
        JButton cancelButton = new JButton("Cancel");
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);
        JPanel wrapper = new JPanel(new BorderLayout(10, 10));
        wrapper.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        wrapper.add(progressLabel, BorderLayout.NORTH);
        wrapper.add(progressBar, BorderLayout.CENTER);
        wrapper.add(bottomPanel, BorderLayout.SOUTH);
        progressDialog.add(wrapper);
        progressDialog.pack();
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        this.activeWorker = new SwingWorker<String, String>() {

            @Override
            protected String doInBackground() throws Exception {
                // The engine gets the network, the matrix, the bin size of the matrix and all
                // settings, and reports progress through publish.
                return NetworkAssignment.runAssignment(network, generatedDemand, panel, currentBinSize, modeSettings,
                        cost, ptParams, transitModes, progressMessage -> publish(progressMessage));
            }

            @Override
            protected void process(List<String> chunks) {
                progressLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                activeWorker = null;
                progressDialog.dispose();
                setBusy(false);

                try {
                    if (isCancelled()) {
                        if (AssignmentDialog.this.isDisplayable()) {
                            JOptionPane.showMessageDialog(AssignmentDialog.this, "Assignment cancelled by user.",
                                    "Cancelled", JOptionPane.WARNING_MESSAGE);
                        }
                        return;
                    }

                    String summary = get();

                    // A cancelled run may still return normally with a
                    // summary saying so.
                    if (summary.contains("cancelled")) {
                        JOptionPane.showMessageDialog(AssignmentDialog.this, summary, "Cancelled",
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // Mark the assignment as done
                    assignmentDone = true;
                    setBusy(false);

                    // The panel and, when present, the app's time range and layer controls are
                    // refreshed to show the new link volumes.
                    panel.onDataChanged();

                    if (panel.getAppReference() != null) {
                        panel.getAppReference().updateAnimationTimeRange();
                        panel.getAppReference().rebuildLayerControls();
                    }

                    String additionalInfo = "\nNEXT STEP\n" + "To enable count comparisons, node flows, spider views and advanced transit\n" + "analysis, switch to tab 4 (Disaggregate Flows) and generate microscopic\n" + "events. The map and time slider already show the static assignment result,\n" + "but the advanced analysis tools need event data.\n";

                    // The summary opens with the convergence plots of this run above it.
                    showReport("Assignment Summary", summary + additionalInfo, true);

                } catch (Exception ex) {
                    if (!(ex.getCause() instanceof CancellationException)) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(AssignmentDialog.this,
                                "Error during assignment: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        cancelButton.addActionListener(e -> {
            if (activeWorker != null) {
                activeWorker.cancel(true);
            }
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        activeWorker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Generates microscopic events from the last assigned routes in a
     * background worker and refreshes the panel when done.
     */
    private void doDisaggregateFlows(String distribution, double scaleFactor,
            NetworkAssignment.CostSettings cost,
            List<NetworkAssignment.DemandEntry> demand,
            Map<String, NetworkAssignment.ModeSettings> modeSettings,
            PtScheduleRouter.Params ptParams, Set<String> transitModes,
            boolean emitEmptySchedule, double scheduleFromSec,
            double scheduleToSec) {
        // Ignore a second start while a worker is still running.
        if (activeWorker != null) {
            return;
        }

        // Save the settings before the run.
        saveState();

        // Block the UI while generation runs.
        setBusy(true);

        // Modeless progress dialog with live status and a cancel button.
        JDialog progressDialog = new JDialog(this, "Disaggregating Flows", false);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JLabel progressLabel = new JLabel("Preparing event generation...");
        JButton cancelButton = new JButton("Cancel");
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(cancelButton);
        JPanel wrapper = new JPanel(new BorderLayout(10, 10));
        wrapper.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        wrapper.add(progressLabel, BorderLayout.NORTH);
        wrapper.add(progressBar, BorderLayout.CENTER);
        wrapper.add(bottomPanel, BorderLayout.SOUTH);
        progressDialog.add(wrapper);
        progressDialog.pack();
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
        progressDialog.setLocationRelativeTo(this);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        this.activeWorker = new SwingWorker<String, String>() {

            @Override
            protected String doInBackground() throws Exception {
                // Replays against the routes of the last assignment, held in
                // NetworkAssignment.lastRunAssignedRoutes, with the matrix's bin size.
                return NetworkAssignment.generateEvents(network, demand != null ? demand : Collections.emptyList(), panel, currentBinSize, modeSettings, cost, ptParams, transitModes, NetworkAssignment.lastRunAssignedRoutes, distribution, scaleFactor, emitEmptySchedule, scheduleFromSec, scheduleToSec, progressMessage -> publish(progressMessage));
            }

            @Override
            protected void process(List<String> chunks) {
                progressLabel.setText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                activeWorker = null; // clear the handle so a new run can start
                progressDialog.dispose();
                setBusy(false);

                // Interruption and cancellation are reported as a cancel,
                // not as an error.
                try {
                    // A cancelled worker is reported as cancelled, not as an error.
                    if (isCancelled()) {
                        JOptionPane.showMessageDialog(AssignmentDialog.this, "Event generation cancelled.", "Cancelled", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    String summary = get();

                    // Refresh the panel and the time slider range.
                    panel.onDataChanged();
                    if (panel.getAppReference() != null) {
                        panel.getAppReference().updateAnimationTimeRange();
                        panel.getAppReference().rebuildLayerControls();
                    }

                    showReport("Disaggregation Complete", summary);

                } catch (Exception ex) {
                    // ExecutionException wraps the real failure; its cause decides whether this
                    // was an interruption, a cancellation or an error.
                    Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
                    if (cause instanceof InterruptedException || cause instanceof CancellationException) {
                        JOptionPane.showMessageDialog(AssignmentDialog.this, "Event generation cancelled.", "Cancelled", JOptionPane.WARNING_MESSAGE);
                    } else {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(AssignmentDialog.this, "Error generating events: " + cause.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        cancelButton.addActionListener(e -> {
            if (activeWorker != null) {
                activeWorker.cancel(true);
            }
            cancelButton.setEnabled(false);
            cancelButton.setText("Cancelling...");
        });

        activeWorker.execute();
        progressDialog.setVisible(true);
    }


    /**
     * Reads every mode panel into a ModeSettings map. Returns null and shows
     * an error dialog if validation fails (incremental percentages that
     * cannot be parsed or don't sum to 100%).
     */
    private Map<String, NetworkAssignment.ModeSettings> buildModeSettings() {
        // For INCREMENTAL each field must parse to percentages summing to 100 % within 1 point:
        // "25, 25, 50" gives 0.25, 0.25, 0.5; "30, 30, 30" sums to 90 % and is refused. Other
        // types use a single increment of 1.0. The first invalid mode stops the whole build with
        // null.
        Map<String, NetworkAssignment.ModeSettings> modeSettings = new HashMap<>();
        for (ModeConfigPanel mcp : modeConfigPanels.values()) {
            double[] incs = {1.0};
            if (mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL) {
                try {
                    String[] parts = mcp.incrementsField.getText().split(",");
                    incs = new double[parts.length];
                    double sum = 0;
                    for (int i = 0; i < parts.length; i++) {
                        incs[i] = Double.parseDouble(parts[i].trim()) / 100.0;
                        sum += incs[i];
                    }
                    if (Math.abs(sum - 1.0) > 0.01) {
                        JOptionPane.showMessageDialog(this,
                                "Increment percentages must sum to 100% for mode '" + mcp.mode + "'.",
                                "Input Error", JOptionPane.ERROR_MESSAGE);
                        return null;
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this,
                            "Invalid increment format for mode '" + mcp.mode + "'. Use comma-separated numbers (e.g., '25, 25, 50').",
                            "Input Error", JOptionPane.ERROR_MESSAGE);
                    return null;
                }
            }
            modeSettings.put(mcp.mode, applyExtras(mcp, new NetworkAssignment.ModeSettings(
                    mcp.excludeBox.isSelected(),
                    (NetworkAssignment.AssignmentType) mcp.typeCombo.getSelectedItem(),
                    incs,
                    ((Number) mcp.msaIterSpinner.getValue()).intValue(),
                    ((Number) mcp.teleportSpeedSpinner.getValue()).doubleValue())));
        }
        return modeSettings;
    }

    /**
     * Carries the PCU value and loading order onto a settings object
     * (applied for every assignment type).
     */
    private static NetworkAssignment.ModeSettings applyExtras(ModeConfigPanel mcp, NetworkAssignment.ModeSettings ms) {
        // Copies the PCU and loading order spinners onto the settings and marks the PCU as set
        // explicitly, so a later restore uses this value instead of the mode default.
        ms.pcuValue = ((Number) mcp.pcuSpinner.getValue()).doubleValue();
        ms.pcuSet = true;
        ms.loadOrder = ((Number) mcp.orderSpinner.getValue()).intValue();
        return ms;
    }

    /**
     * Compares only what changes the routes: the key sets, exclusion, type, increments for
     * INCREMENTAL, iterations for MSA, PCU and loading order. Teleport speed and settings of
     * unselected types are not compared.
     */
    private static boolean sameSchedules(Map<String, NetworkAssignment.ModeSettings> a,
                                  Map<String, NetworkAssignment.ModeSettings> b) {
        if (!a.keySet().equals(b.keySet())) return false;
        for (String k : a.keySet()) {
            NetworkAssignment.ModeSettings x = a.get(k), y = b.get(k);
            if (x.exclude != y.exclude || x.type != y.type) return false;
            if (x.type == NetworkAssignment.AssignmentType.INCREMENTAL
                    && !Arrays.equals(x.increments, y.increments)) return false;
            if (x.type == NetworkAssignment.AssignmentType.MSA
                    && x.iterations() != y.iterations()) return false;
            if (x.pcu(false) != y.pcu(false)) return false;
            if (x.loadOrder != y.loadOrder) return false;
        }
        return true;
    }

    private static String escapeHtml(String s) {
        // The ampersand is escaped first so the entities added after it are not escaped again.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Turns routing fallbacks into plain language: how many trips were lost
     * and why, which IDs are worth inspecting, and whether a mode is starved
     * of network links.
     */
    private void showDemandWarnings(NetworkAssignment.DemandResult res) {
        // The report opens only when trips were dropped or trip ends named a link that forbids the
        // mode; otherwise the method returns at once, even if other counts are non-zero.
        int totalDropped = res.droppedByMode.values().stream().mapToInt(Integer::intValue).sum();
        if (res.mismatchEnds == 0 && totalDropped == 0) return;

        // Total link count, used to put each mode's link count into proportion.
        int totalLinks = network != null ? network.getLinks().size() : 0;
        StringBuilder m = new StringBuilder(768);
        m.append("DEMAND GENERATION WARNINGS\n");
        m.append("==========================\n");
        if (totalDropped > 0) {
            m.append(String.format("%n%,d trips were dropped and are NOT in the demand matrix.%n", totalDropped));
            m.append("They are absent from every assignment total.\n\n");
            for (Map.Entry<String, Integer> e : res.droppedByMode.entrySet()) {
                // Zero links for a mode means no link allows it; otherwise links exist but none
                // near the trip ends.
                int links = res.modeSupport.getOrDefault(e.getKey(), 0);
                m.append(String.format("  mode=%-12s trips=%,-10d %s%n",
                        e.getKey(), e.getValue(),
                        links == 0
                                ? "no link in the network allows this mode"
                                : String.format("only %,d of %,d links allow it, and none near these activities",
                                links, totalLinks)));
            }
        }
        if (res.mismatchEnds > 0) {
            m.append(String.format("%n%,d trip end(s) named a link that does not allow the requested mode;%n",
                    res.mismatchEnds));
            m.append(String.format("%,d were re-snapped to the nearest link that does. Those trips start or%n",
                    res.resnappedEnds));
            m.append("end somewhere other than the source specified.\n");
        }
        if (res.degenerateCount > 0) {
            m.append(String.format("%n%,d trip(s) resolved to the same link at both ends and were skipped%n",
                    res.degenerateCount));
            m.append("as zero-length.\n");
        }
        // A mode allowed on fewer than 1 % of the links piles all of its
        // demand onto the few links that carry it.
        for (Map.Entry<String, Integer> e : res.modeSupport.entrySet()) {
            int links = e.getValue();
            // A mode counts as sparse below 1 % of links: with 5000 links the threshold is 50, so
            // a mode on 30 links is named. With 120 links the threshold is max(1, 1) = 1, which no
            // mode with at least one link is below.
            if (totalLinks > 0 && links > 0 && links < Math.max(1, totalLinks / 100)) {
                m.append(String.format("%nMode '%s' is allowed on only %,d of %,d links. Demand for it will pile%n",
                        e.getKey(), links, totalLinks));
                m.append("onto those few links. Check the network's 'modes' tagging before trusting the result.\n");
            }
        }
        // Samples hold one example trip per distinct mode and link combination, as built by the
        // engine.
        if (!res.fallbackSamples.isEmpty()) {
            // One example per distinct problem; the full affected population is
            // reachable through the demand table filter.
            m.append("\nAFFECTED TRIPS (one example per distinct mode / link combination)\n");
            for (String sample : res.fallbackSamples) {
                m.append("  ").append(sample).append('\n');
            }
            m.append("\nPaste a person or link id into the filter row of the demand table on tab 1,\n");
            m.append("or into the population editor, to inspect the affected trips.\n");
        }
        showReport("Demand Generation Warnings", m.toString());
    }

    // ==================================================================== //
    //  Convergence plot                                                    //
    // ==================================================================== //

    /**
     * Draws an {@link NetworkAssignment.ConvergenceStat} without third-party
     * charting dependencies.
     * <ul>
     *   <li>MSA: red = relative gap (%), blue = flow rerouted (%), both
     *       log-scaled over at most {@link #MAX_DECADES} decades. A falling
     *       gap line means "more iterations would help"; a flat one means
     *       "routing has converged". Zero has no place on a log axis and is
     *       drawn as the axis floor.</li>
     *   <li>INCREMENTAL: green bars = average cost per trip of each loading
     *       step, with the change against the first step labelled on its
     *       bar.</li>
     * </ul>
     */
    static class ConvergencePlotPanel extends JPanel {
        /**
         * Draws one ConvergenceStat in paintComponent, choosing the MSA line chart or the
         * incremental bar chart by the stat's type.
         */
        private static final long serialVersionUID = 1L;

        private static final Color GAP_COLOR   = new Color(192, 57, 43);
        private static final Color SHIFT_COLOR = new Color(41, 128, 185);
        private static final Color BAR_COLOR   = new Color(39, 174, 96);

        /** Deepest span of the log axis, in decades. */
        private static final double MAX_DECADES = 4.0;
        /** Top value of the axis when there is no positive value to scale by. */
        private static final double ZERO_SERIES_TOP = 1.0;

        private final NetworkAssignment.ConvergenceStat stat;

        ConvergencePlotPanel(NetworkAssignment.ConvergenceStat stat) {
            this.stat = stat;
            setPreferredSize(new Dimension(560, 240));
            setBorder(BorderFactory.createTitledBorder(title(stat)));
            setToolTipText(stat.type == NetworkAssignment.AssignmentType.MSA
                    ? "<html>Relative gap per MSA iteration on a log axis.<br>"
                    + "A line still falling steeply at the right edge means more iterations would help.</html>"
                    : "<html>Average route cost paid by each slice of demand,<br>"
                    + "under the congestion the earlier slices created.</html>");
        }

        /** Whether the stat holds anything worth drawing (avoids empty boxes). */
        static boolean hasPlottableData(NetworkAssignment.ConvergenceStat stat) {
            // MSA needs at least one gap that is not NaN; incremental needs a positive cost in
            // some step.
            for (int i = 0; i < stat.steps(); i++) {
                if (stat.type == NetworkAssignment.AssignmentType.MSA) {
                    if (!Double.isNaN(stat.relativeGap(i))) return true;
                } else {
                    if (stat.avgCostPerTrip(i) > 0) return true;
                }
            }
            return false;
        }

        static String title(NetworkAssignment.ConvergenceStat stat) {
            return stat.type == NetworkAssignment.AssignmentType.MSA
                    ? "Mode '" + stat.mode + "' \u2014 MSA convergence"
                    : "Mode '" + stat.mode + "' \u2014 incremental loading cost";
        }

        /** Maps a value onto [0,1], 0 = top of axis, on a log scale. */
        static double logFraction(double v, double lo, double hi) {
            // Zero is the top of the axis and 1 the bottom. With lo 0.01 and hi 100, v = 1 gives
            // (2 - 0) / (2 + 2) = 0.5, the middle. Values below lo are raised to lo, and a
            // non-positive v or an empty range gives 1.0.
            if (!(hi > lo) || !(v > 0)) return 1.0;
            double f = (Math.log10(hi) - Math.log10(Math.max(v, lo)))
                    / (Math.log10(hi) - Math.log10(lo));
            return Math.max(0.0, Math.min(1.0, f));
        }

        /**
         * Log-axis bounds for the given values: top = next power of ten at or
         * above the largest positive value, floor = power of ten below the
         * smallest (so every point sits inside the frame), capped to
         * {@link #MAX_DECADES} decades. Null when there are no positive values.
         */
        static double[] logBounds(double[] values) {
            // NaN and non-positive values are skipped. Example: 0.37 and 12 give hi 100 and lo
            // 0.1; a minimum of 0.00002 would give lo 0.00001, raised to 100 / 10^4 = 0.01 by the
            // decade cap.
            double max = 0, min = Double.MAX_VALUE;
            for (double v : values) {
                if (Double.isNaN(v) || v <= 0) continue;
                max = Math.max(max, v);
                min = Math.min(min, v);
            }
            if (max <= 0) return null;
            double hi = Math.pow(10, Math.ceil(Math.log10(max)));
            double lo = min == Double.MAX_VALUE ? hi / 10.0 : Math.pow(10, Math.floor(Math.log10(min)));
            lo = Math.max(lo, hi / Math.pow(10, MAX_DECADES));
            // If all values equal one power of ten, say 10, hi and lo are both 10 and lo drops one
            // decade to 1.
            if (!(lo < hi)) lo = hi / 10.0;
            return new double[]{lo, hi};
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color fg = UIManager.getColor("Label.foreground");
            if (fg == null) fg = getForeground();
            if (fg == null) fg = Color.DARK_GRAY;
            Color grid = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 45);
            Color axis = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 140);

            // Margins for axis labels; a panel too small for a 20 px plot area draws nothing.
            int leftPad = 62, rightPad = 14, topPad = 30, bottomPad = 34;
            int w = getWidth() - leftPad - rightPad;
            int h = getHeight() - topPad - bottomPad;
            if (w <= 20 || h <= 20) return;
            g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));

            if (stat.type == NetworkAssignment.AssignmentType.MSA) {
                paintMsa(g2, leftPad, topPad, w, h, fg, grid, axis);
            } else {
                paintIncremental(g2, leftPad, topPad, w, h, fg, grid, axis);
            }
        }

        private void paintMsa(Graphics2D g2, int x0, int y0, int w, int h,
                              Color fg, Color grid, Color axis) {
            int n = stat.steps();
            double[] gaps = new double[n], shifts = new double[n];
            int first = -1, last = -1;
            for (int i = 0; i < n; i++) {
                // Shares are turned into percent before scaling the axis.
                gaps[i] = stat.relativeGap(i) * 100.0;
                shifts[i] = stat.flowShiftShare(i) * 100.0;
                if (!Double.isNaN(gaps[i])) {
                    if (first < 0) first = i;
                    last = i;
                }
            }
            // Both series share one axis, so the bounds are taken over the gaps and shifts
            // together.
            double[] all = new double[n * 2];
            System.arraycopy(gaps, 0, all, 0, n);
            System.arraycopy(shifts, 0, all, n, n);
            // No iteration with a gap value means nothing to draw.
            if (first < 0) {
                drawCentered(g2, fg, "no iterations to plot", x0, y0, w, h);
                return;
            }
            // Real data keeps its true log-range; an all-zero series gets a
            // fixed scale below ZERO_SERIES_TOP.
            double[] bounds = logBounds(all);
            double hi, lo;
            if (bounds == null) {
                hi = ZERO_SERIES_TOP;
                lo = hi / Math.pow(10, MAX_DECADES);
            } else {
                lo = bounds[0];
                hi = bounds[1];
            }

            // A zero value has no place on a log axis: it sits on the floor
            // and is annotated rather than being drawn at the cap.
            int zeroFrom = -1;
            for (int i = first; i <= last; i++) {
                if (!Double.isNaN(gaps[i]) && gaps[i] <= 0) {
                    zeroFrom = i;
                    break;
                }
            }
            boolean zeroFloor = zeroFrom >= 0;
            // A zero gap lowers the floor one decade below the data, so the data keeps its place
            // and the floor row labelled "0 %" sits beneath it.
            if (zeroFloor && bounds != null) lo = bounds[0] / 10.0;

            // Y gridlines at each power of ten, labelled as percent.
            for (double v = hi; v >= lo * 0.999; v /= 10.0) {
                int y = y0 + (int) (logFraction(v, lo, hi) * h);
                g2.setColor(grid);
                g2.drawLine(x0, y, x0 + w, y);
                g2.setColor(axis);
                // The bottom line is labelled "0 %" only when a zero gap is drawn there.
                boolean isFloor = zeroFloor && v <= lo * 1.0001;
                g2.drawString(isFloor ? "0 %" : formatPercent(v), 6, y + 4);
            }
            g2.setColor(axis);
            g2.drawLine(x0, y0, x0, y0 + h);
            g2.drawLine(x0, y0 + h, x0 + w, y0 + h);

            drawSeries(g2, gaps, first, last, lo, hi, x0, y0, w, h, GAP_COLOR, true);
            drawSeries(g2, shifts, first, last, lo, hi, x0, y0, w, h, SHIFT_COLOR, false);

            if (zeroFloor) {
                g2.setColor(fg);
                String note = zeroFrom == first
                        ? "relative gap is 0 % throughout \u2014 exact user equilibrium"
                        : "relative gap reaches 0 % at iteration " + (zeroFrom + 1);
                g2.drawString(note, x0 + 6, y0 + 29);
            }

            // X axis: first and last populated iteration.
            g2.setColor(axis);
            // Iterations are shown counting from 1.
            g2.drawString("iteration " + (first + 1), x0, y0 + h + 14);
            String lastLabel = "iteration " + (last + 1);
            g2.drawString(lastLabel, x0 + w - g2.getFontMetrics().stringWidth(lastLabel), y0 + h + 14);

            legend(g2, x0 + w, y0 + 13, fg);
        }

        /** Draws one series; NaN entries break the line, zeros pin to the floor. */
        private void drawSeries(Graphics2D g2, double[] values, int first, int last,
                                double lo, double hi, int x0, int y0, int w, int h,
                                Color color, boolean thick) {
            // Points spread evenly over the width: first 0, last 9, w 500 puts iteration index 3
            // at x0 + 166. span is at least 1 so a single point does not divide by zero.
            int span = Math.max(1, last - first);
            g2.setColor(color);
            g2.setStroke(new BasicStroke(thick ? 2f : 1.4f));
            int px = -1, py = -1;
            for (int i = first; i <= last; i++) {
                double v = values[i];
                // A NaN value ends the current line, so the next valid point starts a new one.
                if (Double.isNaN(v)) { px = -1; continue; }
                // Non-positive values are drawn on the floor.
                if (v <= 0) v = lo;             // plots at the floor
                int x = x0 + (int) ((double) (i - first) / span * w);
                int y = y0 + (int) (logFraction(v, lo, hi) * h);
                if (px >= 0) g2.drawLine(px, py, x, y);
                px = x;
                py = y;
            }
            // A dot marks the last drawn point, whose value is the latest in the series.
            if (px >= 0) g2.fillOval(px - 3, py - 3, 6, 6);   // mark the latest value
            g2.setStroke(new BasicStroke(1f));
        }

        private void legend(Graphics2D g2, int rightEdge, int y, Color fg) {
            FontMetrics fm = g2.getFontMetrics();
            String a = "relative gap", b = "flow rerouted";
            // The legend's width is computed up front so it can be right-aligned against
            // rightEdge.
            int width = 13 + fm.stringWidth(a) + 14 + 9 + 4 + fm.stringWidth(b);
            int x = rightEdge - width - 6;
            g2.setColor(GAP_COLOR);
            g2.fillRect(x, y - 8, 9, 9);
            g2.setColor(fg);
            g2.drawString(a, x + 13, y);
            int shift = x + 13 + fm.stringWidth(a) + 14;
            g2.setColor(SHIFT_COLOR);
            g2.fillRect(shift, y - 8, 9, 9);
            g2.setColor(fg);
            g2.drawString(b, shift + 13, y);
        }

        private void paintIncremental(Graphics2D g2, int x0, int y0, int w, int h,
                                      Color fg, Color grid, Color axis) {
            // Only steps whose cost is not NaN get a bar.
            int n = stat.steps();
            double max = 0;
            int shown = 0;
            for (int i = 0; i < n; i++) {
                double v = stat.avgCostPerTrip(i);
                if (!Double.isNaN(v)) { max = Math.max(max, v); shown++; }
            }
            if (shown == 0 || max <= 0) {
                drawCentered(g2, fg, "no loading steps to plot", x0, y0, w, h);
                return;
            }
            // The axis top is 15 % above the largest cost, leaving room for the labels over the
            // bars.
            double top = max * 1.15;

            // Horizontal gridlines at five levels (25 % steps).
            for (int t = 0; t <= 4; t++) {
                double v = top * t / 4.0;
                int y = y0 + h - (int) (v / top * h);
                g2.setColor(grid);
                g2.drawLine(x0, y, x0 + w, y);
                g2.setColor(axis);
                g2.drawString(String.format("%.0f", v), 6, y + 4);
            }
            g2.setColor(axis);
            g2.drawLine(x0, y0, x0, y0 + h);
            g2.drawLine(x0, y0 + h, x0 + w, y0 + h);

            // Each shown step gets an equal slot and 60 % of it as bar width: w 480 with 4 steps
            // gives 120 px slots and 72 px bars, with floors of 6 and 4 px.
            int slot = Math.max(6, w / Math.max(1, shown));
            int barW = Math.max(4, (int) (slot * 0.6));
            double first = Double.NaN;
            int idx = 0;
            for (int i = 0; i < n; i++) {
                double v = stat.avgCostPerTrip(i);
                if (Double.isNaN(v)) continue;
                if (Double.isNaN(first)) first = v;
                int barH = (int) (v / top * h);
                int x = x0 + idx * slot + (slot - barW) / 2;
                g2.setColor(BAR_COLOR);
                g2.fillRect(x, y0 + h - barH, barW, barH);

                g2.setColor(axis);
                String label = String.valueOf(i + 1);
                g2.drawString(label, x + barW / 2 - g2.getFontMetrics().stringWidth(label) / 2,
                        y0 + h + 14);
                // Later bars show their change from the first bar: a first cost of 10 and a cost
                // of 12.5 give "+25%".
                if (idx > 0 && first > 0) {
                    String delta = String.format("%+.0f%%", (v / first - 1.0) * 100.0);
                    g2.setColor(fg);
                    g2.drawString(delta, x + barW / 2 - g2.getFontMetrics().stringWidth(delta) / 2,
                            y0 + h - barH - 4);
                }
                idx++;
            }

            g2.setColor(axis);
            g2.drawString("avg cost per trip", x0 + 6, y0 + 13);
        }

        private void drawCentered(Graphics2D g2, Color fg, String msg,
                                  int x0, int y0, int w, int h) {
            g2.setColor(fg);
            g2.drawString(msg, x0 + w / 2 - g2.getFontMetrics().stringWidth(msg) / 2, y0 + h / 2);
        }

        /** Percent label with enough decimals to be distinct from its neighbours. */
        static String formatPercent(double v) {
            // Values of 1 % or more get no decimals. Smaller ones get enough to show the first
            // significant digit: 0.05 gives 2 decimals, 0.001 gives 3, and 6 is the maximum.
            if (v >= 1.0) return String.format("%.0f %%", v);
            int decimals = (int) Math.min(6, Math.max(1, Math.ceil(-Math.log10(v))));
            return String.format("%." + decimals + "f %%", v);
        }
    }

    /**
     * Vertical stack that scrolls when content is taller than the viewport,
     * fills the viewport width, and lets each child keep its preferred
     * height. Children added via {@link #add(Component)} are left-aligned.
     */
    private static class ScrollableStack extends JPanel implements Scrollable {
        /**
         * Used both for the demand-tab settings and for the stacks of convergence plots.
         */
        private static final long serialVersionUID = 1L;

        ScrollableStack() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        @Override
        public Component add(Component c) {
            // Left alignment keeps BoxLayout from centring the narrower children.
            if (c instanceof JComponent jc) jc.setAlignmentX(Component.LEFT_ALIGNMENT);
            return super.add(c);
        }

        /**
         * Caps each child at its preferred height so BoxLayout stacks
         * sections instead of sharing the viewport height out, while the
         * width may still stretch.
         */
        @Override
        public void doLayout() {
            // Each child's maximum height is pinned to its current preferred height before every
            // layout, so a child that grows or hides is picked up next time.
            for (Component c : getComponents()) {
                if (c instanceof JComponent jc) {
                    Dimension pref = jc.getPreferredSize();
                    jc.setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height));
                }
            }
            super.doLayout();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 64;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // The stack always matches the viewport width, so it never scrolls horizontally.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;   // -> vertical scrolling when the stack is taller
        }
    }

    /**
     * Keeps a single shared filter row directly below the column names of the
     * demand table. Both sit in the scroll pane's column header, so the table
     * scrolls underneath them together.
     * <p>Built through {@link MStudioTableUtils#rebuildFilterPanel}, which
     * fills {@code demandColumnFilters}.</p>
     */
    private void installDemandFilterRow(JScrollPane scrollPane) {
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

        DocumentListener listener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { updateDemandFilter(); }
            public void removeUpdate(DocumentEvent e) { updateDemandFilter(); }
            public void changedUpdate(DocumentEvent e) { updateDemandFilter(); }
        };
        // Creates one field per column in demandColumnFilters; each edit to any field runs
        // updateDemandFilter.
        MStudioTableUtils.rebuildFilterPanel(filterPanel, demandTable, tableModel, demandColumnFilters, listener);

        JPanel header = new JPanel(new BorderLayout());
        JTableHeader th = demandTable.getTableHeader();
        if (th != null) header.add(th, BorderLayout.NORTH);
        header.add(filterPanel, BorderLayout.SOUTH);

        // Header and filters together form the column header view, so they scroll sideways with
        // the table but stay fixed vertically.
        scrollPane.setColumnHeaderView(header);

        // Align the filter fields with the table columns after layout.
        SwingUtilities.invokeLater(() -> syncDemandFilterWidths());
    }


    /**
     * Re-apply whatever is typed in the column filter fields. Each field is run
     * through {@link MStudioTableUtils#buildColumnFilter}; the non-null filters
     * are combined and the row counts refreshed.
     */
    private void updateDemandFilter() {
        if (demandSorter == null || demandColumnFilters == null) return;
        // The filters are combined with andFilter, so a row must pass every field that has text;
        // fields giving no filter are skipped.
        java.util.List<RowFilter<Object, Object>> filters = new ArrayList<>();
        for (int i = 0; i < demandColumnFilters.size(); i++) {
            // Filter field i sits over view column i, so it is mapped to its model column.
            int modelColumn = demandTable.convertColumnIndexToModel(i);
            RowFilter<Object, Object> f = MStudioTableUtils.buildColumnFilter(
                demandColumnFilters.get(i).getText(), modelColumn,
                tableModel.getColumnClass(modelColumn));
            if (f != null) filters.add(f);
        }
        // With no active filter the row filter is removed rather than set to an empty conjunction.
        demandSorter.setRowFilter(filters.isEmpty() ? null
                                                    : RowFilter.andFilter(filters));
        updateDemandStatusCounts();
    }

    /**
     * Give each column filter field the exact pixel width of the column above
     * it, so dragging a header divider resizes the inputs to match. Called from
     * a {@link TableColumnModelListener} on every column margin change.
     */
    private void syncDemandFilterWidths() {
        // Gives each filter field the current width of its column, fixed as preferred, minimum and
        // maximum so BoxLayout cannot stretch it.
        if (demandTable == null || demandColumnFilters == null) return;
        // filter fields out of step with the columns
        if (demandTable.getColumnCount() != demandColumnFilters.size()) return;
        for (int i = 0; i < demandTable.getColumnCount(); i++) {
            int w = demandTable.getColumnModel().getColumn(i).getWidth();
            // A column without a width yet uses its preferred width, but at least 100 px.
            if (w <= 0) w = Math.max(demandTable.getColumnModel().getColumn(i)
                                                  .getPreferredWidth(), 100);
            JTextField f = demandColumnFilters.get(i);
            Dimension d = new Dimension(w, 24);
            f.setPreferredSize(d);
            f.setMinimumSize(d);
            f.setMaximumSize(d);
        }
        if (!demandColumnFilters.isEmpty() && demandColumnFilters.get(0).getParent() != null) {
            demandColumnFilters.get(0).getParent().revalidate();
            demandColumnFilters.get(0).getParent().repaint();
        }
    }

    /** Listener that keeps the filter fields as wide as their columns while headers are resized. */
    private TableColumnModelListener createColumnSyncListener(JTable table, List<JTextField> filters) {
        // Only margin changes, which include column resizes, trigger a resync; the other events
        // are ignored.
        return new TableColumnModelListener() {
            @Override public void columnMarginChanged(ChangeEvent e) { syncDemandFilterWidths(); }
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
        };
    }

    /**
     * Refresh the grid's status label with live row counts whenever a column
     * filter is applied, so the user can see at a glance how many OD rows a
     * filter has narrowed the view down to. No-op until a demand is generated.
     */
    private void updateDemandStatusCounts() {
        // Nothing is shown until a matrix exists.
        if (generatedDemand == null || demandSorter == null) return;
        int shown = demandSorter.getViewRowCount();
        int total = generatedDemand.size();
        // strip any previous "(showing X of Y)" suffix before appending a fresh one
        String base = demandStatusLabel.getText()
                .replaceFirst("\\s*\\(showing [\\d,]+ of [\\d,]+\\)$", "");
        // The suffix appears only while a filter hides some rows.
        demandStatusLabel.setText(shown == total ? base
                : base + String.format(" (showing %,d of %,d)", shown, total));
    }

    /* Convergence + path diagnostics */

    /**
     * Build the convergence plots, one per mode, stacked in a scroll pane.
     * Null when there are no statistics.
     */
    private JScrollPane buildPlotStack(Map<String, NetworkAssignment.ConvergenceStat> stats) {
        // Returns null for no statistics, so callers can show the text alone.
        if (stats == null || stats.isEmpty()) return null;
        // plot-bearing modes first; the plain ones sink to the bottom
        List<NetworkAssignment.ConvergenceStat> ordered = new ArrayList<>(stats.values());
        // Modes with something to plot come first, then the rest; within each group the order is
        // alphabetical by mode.
        ordered.sort((a, b) -> {
            boolean pa = ConvergencePlotPanel.hasPlottableData(a);
            boolean pb = ConvergencePlotPanel.hasPlottableData(b);
            if (pa != pb) return pa ? -1 : 1;
            return a.mode.compareTo(b.mode);
        });
        ScrollableStack plots = new ScrollableStack();
        for (NetworkAssignment.ConvergenceStat st : ordered) plots.add(new ConvergencePlotPanel(st));
        JScrollPane plotScroll = new JScrollPane(plots,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        plotScroll.setBorder(null);
        plotScroll.getVerticalScrollBar().setUnitIncrement(16);
        plotScroll.setMinimumSize(new Dimension(0, 0));
        return plotScroll;
    }

    private void showConvergenceReport() {
        // Both come from the engine's static state of the last run.
        Map<String, NetworkAssignment.ConvergenceStat> stats = NetworkAssignment.lastRunConvergence;
        String text = NetworkAssignment.lastConvergenceReport();
        // A report opens only when there are stats and some text.
        if (stats.isEmpty() || text == null || text.isBlank()) {
            JOptionPane.showMessageDialog(this,
                    "No convergence data yet.\n\nRun an assignment with a mode set to MSA or Incremental — All-or-Nothing and Teleport do not iterate,\nso there is nothing to converge.",
                    "Convergence Report", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JScrollPane plotScroll = buildPlotStack(stats);
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        area.setCaretPosition(0);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane textScroll = new JScrollPane(area);

        // Plots above, text tables below; drag the divider to share the room.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, plotScroll, textScroll);
        // The plots get 55 % of any extra height when the window is resized.
        split.setResizeWeight(0.55);   // keep the plots' bias when the dialog resizes
        split.setOneTouchExpandable(true);
        split.setDividerSize(Math.max(11, split.getDividerSize()));
        split.setContinuousLayout(true);
        textScroll.setMinimumSize(new Dimension(0, 0));

        JButton copyBtn = new JButton("Copy Tables to Clipboard");
        copyBtn.addActionListener(e -> {
            // Copies the text tables only; the button label shows "Copied" for 1.5 seconds.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            copyBtn.setText("Copied");
            Timer t = new Timer(1500, ev -> copyBtn.setText("Copy Tables to Clipboard"));
            t.setRepeats(false);
            t.start();
        });
        // Modal: the report must be closed before the assignment dialog responds again.
        JDialog dlg = new JDialog(this, "Convergence Report", true);
        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dlg.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 8));
        buttons.add(copyBtn); buttons.add(closeBtn);
        dlg.setLayout(new BorderLayout());
        dlg.add(split, BorderLayout.CENTER);
        dlg.add(buttons, BorderLayout.SOUTH);
        dlg.getRootPane().setDefaultButton(closeBtn);
        dlg.setSize(760, 700);
        dlg.setLocationRelativeTo(this);
        // A proportional divider location only works once the split has a size, so it is set after
        // the dialog is shown.
        SwingUtilities.invokeLater(() -> split.setDividerLocation(0.55));
        dlg.setVisible(true);
    }

    /** View-only report in a copyable modal. */
    private void showReport(String title, String text) {
        showReport(title, text, false);
    }

    /** View-only report in a copyable modal. {@code withPlots} stacks the
     *  current convergence plots above the text. */
    private void showReport(String title, String text, boolean withPlots) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        area.setCaretPosition(0);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(720, 460));
        Component center = scroll;
        // Plots are added only on request and only if the last run has stats; otherwise the report
        // is text only.
        JScrollPane plotScroll = withPlots
                ? buildPlotStack(NetworkAssignment.lastRunConvergence) : null;
        JSplitPane split = null;
        if (plotScroll != null) {
            split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, plotScroll, scroll);
            split.setResizeWeight(0.5);
            split.setOneTouchExpandable(true);
            split.setDividerSize(Math.max(11, split.getDividerSize()));
            split.setContinuousLayout(true);
            split.setPreferredSize(new Dimension(760, 700));
            scroll.setMinimumSize(new Dimension(0, 0));
            center = split;
        }
        JButton copyBtn = new JButton("Copy to Clipboard");
        copyBtn.setToolTipText("Copies the whole report, including every link and person id listed.");
        copyBtn.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            copyBtn.setText("Copied");
            Timer t = new Timer(1500, ev -> copyBtn.setText("Copy to Clipboard"));
            t.setRepeats(false);
            t.start();
        });
        JButton closeBtn = new JButton("Close");
        JDialog dlg = new JDialog(this, title, true);
        closeBtn.addActionListener(e -> dlg.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 8));
        buttons.add(copyBtn); buttons.add(closeBtn);
        dlg.setLayout(new BorderLayout());
        dlg.add(center, BorderLayout.CENTER);
        dlg.add(buttons, BorderLayout.SOUTH);
        dlg.getRootPane().setDefaultButton(closeBtn);
        dlg.pack();
        dlg.setLocationRelativeTo(this);
        // The divider is set after pack has given the split its size.
        if (split != null) { // split the room once pack() has sized the dialog
            JSplitPane sp = split;
            SwingUtilities.invokeLater(() -> sp.setDividerLocation(0.5));
        }
        dlg.setVisible(true);
    }

    /**
     * A trailing action bar for the bottom of a tab: a greyed {@code hint} on the
     * left and the tab's primary action(s) pinned to the right. Pass
     * {@code null} {@code hint} to omit it.
     */
    private static JPanel makeActionBar(Component hint, JComponent... actions) {
        // Hints given as a JLabel are greyed; other components are added unchanged.
        JPanel bar = new JPanel(new BorderLayout(10, 0));
        bar.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        if (hint != null) {
            if (hint instanceof JLabel lbl) lbl.setForeground(Color.GRAY);
            bar.add(hint, BorderLayout.CENTER);
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        for (JComponent a : actions) right.add(a);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    /**
     * True when a run has completed in this panel OR the network already
     * carries assignment volumes on any of its links.
     */
    private boolean hasAssignment() {
        // Either a run in this dialog finished, or some link already carries the total assigned
        // volume attribute, for example from results loaded with the network.
        if (assignmentDone) return true;
        if (network == null) return false;
        for (Link l : network.getLinks().values())
            if (l.getAttributes().getAttribute("assign_volume_total") != null) return true;
        return false;
    }

    /** True when {@code source}'s backing data is loaded. */
    private boolean hasData(DemandSource source) {
        // MANUAL needs only a network, since rows are entered by hand.
        return switch (source) {
            case POPULATION -> population != null && population.getPersons() != null && !population.getPersons().isEmpty();
            case TRIPS_CSV -> panel != null && scope != null && scope.getTripsLayer() != null && !scope.getTripsLayer().getRawTrips().isEmpty();
            case LEGS_CSV -> panel != null && scope != null && scope.getLegsLayer() != null && !scope.getLegsLayer().getRawLegs().isEmpty();
            case MANUAL -> network != null;
        };
    }

    /** True when the currently selected demand source has data. */
    private boolean sourceHasData() {
        return hasData(selectedSource());
    }

    /** Cached {@link #cachedSourceName} when its data is loaded, else the first source that has any. */
    private DemandSource restoreSource() {
        // Example: a remembered TRIPS_CSV with no trips layer but a loaded population gives
        // POPULATION. An unknown name is ignored. If no source has data, the remembered one is
        // returned anyway, or POPULATION.
        DemandSource preferred = null;
        if (cachedSourceName != null) {
            try { preferred = DemandSource.valueOf(cachedSourceName); } catch (IllegalArgumentException e) { /* unknown name — fall through */ }
        }
        if (preferred != null && hasData(preferred)) return preferred;
        // The fallback scan never picks MANUAL; it is chosen only when remembered.
        for (DemandSource candidate : new DemandSource[] {
                DemandSource.POPULATION,
                DemandSource.TRIPS_CSV, DemandSource.LEGS_CSV})
            if (hasData(candidate)) return candidate;
        return preferred != null ? preferred : DemandSource.POPULATION;
    }

    /** Why the Generate Demand button is disabled, for its hover tooltip. */
    private String sourceMissingHint() {
        return switch (selectedSource()) {
            case POPULATION -> "No population loaded.";
            case TRIPS_CSV -> "No trips CSV layer loaded.";
            case LEGS_CSV -> "No legs CSV layer loaded.";
            case MANUAL -> "No network loaded.";
        };
    }

    /**
     * The one place that decides the enabled state and tooltips of the demand, run, events and row
     * buttons; it is called after every change to demand, selection, source or worker state.
     */
    private void setBusy(boolean busy) {
        boolean haveSource      = sourceHasData();
        boolean haveDemand      = generatedDemand != null && !generatedDemand.isEmpty();
        boolean haveAssignment  = hasAssignment();
        // Looked up on every call, unlike the check at construction.
        boolean haveSchedule    = panel.transitLayerForNetwork(network) != null
                                  && panel.transitLayerForNetwork(network).isTransitScheduleLoaded();
        // Events need an agent source: demand+assignment (the fuller replay)
        // or a loaded timetable.
        boolean canReplay       = haveDemand && haveAssignment;
        generateDemandBtn.setEnabled(!busy && haveSource);
        runButton.setEnabled(!busy && haveDemand);
        // Events need either demand with an assignment, for trip replay, or a loaded timetable to
        // animate.
        btnGenerateEvents.setEnabled(!busy && (canReplay || haveSchedule));
        addRowBtn.setEnabled(!busy && network != null);
        // Edit/Remove need a generated demand AND the relevant selection:
        // Edit = exactly one row, Remove = one or more.
        int selectedRows = (demandTable == null) ? 0 : demandTable.getSelectedRowCount();
        editRowBtn.setEnabled(!busy && generatedDemand != null && selectedRows == 1);
        removeRowBtn.setEnabled(!busy && generatedDemand != null && selectedRows > 0);
        generateDemandBtn.setToolTipText(!haveSource ? sourceMissingHint() :
            switch (selectedSource()) {
                case POPULATION -> "Extract all trips from the population into an OD matrix at the chosen resolution.";
                case TRIPS_CSV -> "Translate the trips CSV layer into an OD matrix using the column mapping above.";
                case LEGS_CSV -> "Translate the legs CSV layer into an OD matrix using the column mapping above.";
                case MANUAL -> "Clear the matrix so you can enter OD-pairs by hand.";
            });
        runButton.setToolTipText(haveDemand
        		? "Route the demand matrix onto the network using the settings above."
        		: "Generate a demand matrix on tab 1 first.");
        btnGenerateEvents.setToolTipText(canReplay
        		? "Emit individual agent events replaying the assignment's routes and travel times."
        		: haveSchedule
        		? "Timetable animation only — run a demand matrix and assignment to also replay trips."
        		: (!haveDemand ? "Generate a demand matrix on tab 1 first." : "Run the assignment on tab 3 first."));
        btnGenerateEvents.setText(canReplay ? "Generate Events" : "Generate Events");
    }

    /* Cost settings helpers */

    /** PT router parameters read from the PT spinners and the access-speed table. */
    private PtScheduleRouter.Params getPtParams() {
        PtScheduleRouter.Params prm = new PtScheduleRouter.Params();
        // Access/egress walk speed comes from the access-speed map so it
        // matches the speed shown in the table \u2014 scaled to m/s for the walk legs.
        double ptSpeedKmh = ptModes().stream().filter(modeSpeedsModel::hasMode)
                .findFirst().map(modeSpeedsModel::getSpeedFor)
                .orElseGet(() -> modeSpeedsModel.getSpeedFor("walk"));
        prm.walkSpeedMs = ptSpeedKmh / 3.6;
        prm.transferRadius = ((Number)ptTransferRadiusSpinner.getValue()).doubleValue();
        prm.maxTransfers = ((Number)ptMaxTransfersSpinner.getValue()).intValue();
        // Minutes become seconds: 2 becomes 120.
        prm.minTransferSec = ((Number)ptMinTransferTimeSpinner.getValue()).doubleValue() * 60;
        prm.accessRadius = ((Number)ptAccessRadiusSpinner.getValue()).doubleValue();
        prm.egressRadius = ((Number)ptEgressRadiusSpinner.getValue()).doubleValue();
        prm.maxTravelTimeSec = ((Number)ptMaxTravelTimeSpinner.getValue()).doubleValue() * 60;
        return prm;
    }

    /**
     * Any field that does not parse makes the whole result null; callers treat null as an invalid
     * cost model and the BPR preview then draws nothing.
     */
    private NetworkAssignment.CostSettings getCostSettings() {
        try {
            double alpha = Double.parseDouble(alphaField.getText());
            double beta = Double.parseDouble(betaField.getText());
            double capScale = ((Number)capScaleSpinner.getValue()).doubleValue();
            double speedScale = ((Number)speedScaleSpinner.getValue()).doubleValue();
            double tW = Double.parseDouble(timeWeightField.getText());
            double dW = Double.parseDouble(distWeightField.getText());
            String cAttr = (String)customAttrCombo.getSelectedItem();
            double cW = Double.parseDouble(customWeightField.getText());
            return new NetworkAssignment.CostSettings(alpha, beta, capScale, speedScale, tW, dW, cAttr, cW);
        } catch (Exception e) { return null; }
    }

    /* Mode speeds table model */

    class ModeSpeedsTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] cols = {"Mode", "Access/Egress Speed (km/h)"};
        private final List<String> modes = new ArrayList<>();
        private final List<Double> speeds = new ArrayList<>();

        ModeSpeedsTableModel(Set<String> popModes) {
            ensureModes(popModes);
        }

        double defaultSpeedFor(String mode) {
            String m = mode.toLowerCase();
            // Walk and PT modes default to 5 km/h, bike to 15, everything else to 50.
            return (m.equals("walk") || isPtMode(m)) ? 5.0
                 : (m.equals("bike") ? 15.0 : 50.0);
        }

        boolean hasMode(String mode) { return indexOf(mode) >= 0; }

        /** Ensure every given mode has a row; new modes get a speed-class default. */
        void ensureModes(Collection<String> wanted) {
            boolean added = false;
            // New modes are appended in sorted order after the rows already present; blank modes
            // and ones already listed under any case are skipped.
            for (String m : new TreeSet<>(wanted)) {
                if (m == null || m.isBlank() || indexOf(m) >= 0) continue;
                modes.add(m); speeds.add(defaultSpeedFor(m));
                added = true;
            }
            // The table is refreshed only when a row was added.
            if (added) fireTableDataChanged();
        }

        private int indexOf(String mode) {
            // Case-insensitive, so "Car" finds the row "car".
            for (int i = 0; i < modes.size(); i++)
                if (modes.get(i).equalsIgnoreCase(mode)) return i;
            return -1;
        }

        public Map<String,Double> getSpeedMap() {
            // A new map each call, keyed by the names as they appear in the table.
            Map<String,Double> map = new HashMap<>();
            for (int i=0; i<modes.size(); i++) map.put(modes.get(i), speeds.get(i));
            return map;
        }

        /** Speed for a mode (km/h); defaults to 5.0 if the mode is unknown. */
        public double getSpeedFor(String mode) {
            int i = indexOf(mode);
            // Unknown modes get 5 km/h.
            return i >= 0 ? speeds.get(i) : 5.0;
        }

        public void setSpeedMap(Map<String,Double> map) {
            // Only rows already in the table are updated, looked up by the exact key; map entries
            // with no row are ignored and rows with no entry keep their speed.
            for (int i=0; i<modes.size(); i++) {
                Double v = map.get(modes.get(i));
                if (v != null) speeds.set(i, v);
            }
            fireTableDataChanged();
        }

        @Override public int getRowCount() { return modes.size(); }
        @Override public int getColumnCount() { return cols.length; }
        @Override public String getColumnName(int col) { return cols[col]; }
        /**
         * Only the speed column can be edited.
         */
        @Override public boolean isCellEditable(int row, int col) { return col==1; }
        @Override public Object getValueAt(int row, int col) {
            return col==0 ? modes.get(row) : speeds.get(row);
        }
        @Override public void setValueAt(Object val, int row, int col) {
            if (col==1) {
                try {
                    // Input that is not a number is ignored and the old speed stays.
                    speeds.set(row, Double.parseDouble(val.toString()));
                    fireTableCellUpdated(row, col);
                } catch (Exception e) { /* ignore */ }
            }
        }
    } // ModeSpeedsTableModel


	/** Serializable form of a demand row, keeping its trip records. */
	public static class DemandEntryProxy implements Serializable {
		/**
		 * Java serialization refuses a stream whose serialVersionUID differs from this one, so
		 * changing it makes existing files unreadable.
		 */
		private static final long serialVersionUID = 2L;
		public String fromId;
		public String toId;
		public String mode;
		public int timeBin;
		public double count;
		public List<NetworkAssignment.TripRecord> trips;

		public DemandEntryProxy(NetworkAssignment.DemandEntry d) {
			this.fromId = d.fromLink.getId().toString();
			this.toId = d.toLink.getId().toString();
			this.mode = d.mode;
			this.timeBin = d.timeBin;
			this.count = d.count;
			this.trips = d.trips;
		}
	}

	/** Serializable configuration of the dialog. */
	public static class AssignmentConfig implements Serializable {
		private static final long serialVersionUID = 2L;
		public List<DemandEntryProxy> demand;
		public int binSize;
		public String alpha;
		public String beta;
		public String timeW;
		public String distW;
		public String customAttrName;
		public String customW;
		public double capScale;
		public double speedScale;
		public double searchRadius;
		public Map<String, Double> modeSpeeds;
		public int resIdx;
		public String demandSource;
		public String ptModes;
		public Map<String, String> csvMapping;
		public String csvFallbackMode;
		/**
		 * A Boolean, so a file without the field reads as null, which loading turns into true.
		 */
		public Boolean csvUseFilters;
		public Map<String, NetworkAssignment.ModeSettings> modeSettings;
		public double ptTransferRadius;
		public double ptMinTransferTime;
		public double ptAccessRadius;
		public double ptEgressRadius;
		public int ptMaxTransfers;
		public int ptMaxTravelTime;
		public String distributionType;
		public double disaggScale;
		public boolean emitSchedule;
		public int schedFrom;
		public int schedTo;
		/**
		 * Routes of the last assignment, saved so events can be generated again after loading.
		 */
		public Map<NetworkAssignment.ODRouteKey, List<NetworkAssignment.ODRoute>> assignedRoutes;
	}

	/**
	 * Modal form for one demand row; build validates the fields and getResult returns the row, or
	 * null if it was cancelled or never accepted.
	 */
	class ManualRowDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		private final JTextField fromField   = new JTextField(16);
		private final JTextField toField     = new JTextField(16);
		private final JTextField timeField   = new JTextField("08:00:00", 10);
		/** Editable, so that modes the network does not tag yet can be entered. */
		private final JComboBox<String> modeBox = new JComboBox<String>();
		private final JSpinner countSpinner
				= new JSpinner(new SpinnerNumberModel(1.0, 0.01, 1e6, 1.0));
		private final JTextField actOField   = new JTextField("origin_act", 12);
		private final JTextField actDField   = new JTextField("destination_act", 12);
		private final JTextField personField = new JTextField("manual", 12);

		private NetworkAssignment.DemandEntry result = null;

		/**
		 * @param prefill an existing row whose values the fields show, or
		 *                null for the add-an-empty-row case
		 */
		ManualRowDialog(NetworkAssignment.DemandEntry prefill) {
			// Owned by the assignment dialog and modal, so doAddManualRow and doEditManualRow wait
			// for it.
			super(AssignmentDialog.this, (prefill == null ? "Add Demand Row"
					: "Edit Demand Row"), true);
			setLayout(new BorderLayout());
			// modes from the speed table and the links of the loaded
			// network, plus car
			Set<String> modes = new TreeSet<String>(
					modeSpeedsModel.getSpeedMap().keySet());
			if (network != null) {
				for (Link l : network.getLinks().values()) {
					if (l.getAllowedModes() != null) {
						modes.addAll(l.getAllowedModes());
					}
				}
			}
			modes.add("car");
			modeBox.setModel(new DefaultComboBoxModel<String>(
					modes.toArray(new String[0])));
			modeBox.setEditable(true);
			modeBox.setSelectedItem("car");

			JPanel form = new JPanel(new GridBagLayout());
			form.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
			GridBagConstraints g = new GridBagConstraints();
			g.insets = new Insets(4, 4, 4, 4);
			g.fill = GridBagConstraints.HORIZONTAL;
			g.anchor = GridBagConstraints.WEST;

			int row = 0;
			row = addField(form, g, row, "From link id:*", fromField,
					"Id of the link the trips depart from."
					+ " Must exist in the loaded network.");
			row = addField(form, g, row, "To link id:*", toField,
					"Id of the link the trips arrive on."
					+ " Must differ from the origin link.");
			row = addField(form, g, row, "Departure time:*", timeField,
					"HH:MM:SS or seconds past midnight. Decides the time bin.");
			row = addField(form, g, row, "Mode:", modeBox,
					"Transport mode. Editable — type a mode the network does"
							+ " not tag yet if you need to.");
			row = addField(form, g, row, "Trips:", countSpinner,
					"How many trips this OD-pair carries in the chosen time bin.");
			row = addField(form, g, row, "Activity at origin:", actOField,
					"Label only. Appears on the departure event when you"
							+ " disaggregate on tab 4.");
			row = addField(form, g, row, "Activity at destination:", actDField,
					"Label only. Appears on the arrival event when you"
							+ " disaggregate on tab 4.");
			addField(form, g, row, "Person id:", personField,
					"Label only. Prefixes the synthetic agent ids created"
							+ " on tab 4.");

			JLabel hint = new JLabel("<html><font color='gray' size='-1'>Fields marked"
					+ " * are required. The row lands in the matrix's time bin ("
					+ (currentBinSize == 86400 ? "daily" : (currentBinSize / 60 + " min"))
					+ ").</font></html>");
			hint.setBorder(BorderFactory.createEmptyBorder(0, 14, 6, 14));

			JButton ok = new JButton(prefill == null ? "Add" : "Apply");
			JButton cancel = new JButton("Cancel");
			// The dialog closes only when build accepts the fields; an invalid entry keeps it open
			// after the warning.
			ok.addActionListener(e -> { if (build()) dispose(); });
			cancel.addActionListener(e -> dispose());
			JPanel buttons = new JPanel(
					new FlowLayout(FlowLayout.RIGHT, 5, 8));
			buttons.add(ok);
			buttons.add(cancel);

			JPanel south = new JPanel(new BorderLayout());
			south.add(hint, BorderLayout.NORTH);
			south.add(buttons, BorderLayout.SOUTH);

			add(form, BorderLayout.CENTER);
			add(south, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(ok);
			// Prefill runs after all fields exist and overrides their defaults.
			if (prefill != null) {
				applyPrefill(prefill);
			}
			pack();
			setResizable(false);
			setLocationRelativeTo(AssignmentDialog.this);
		}

		/**
		 * Fill the fields from an existing row. A row without trip records
		 * keeps the field defaults for the labels.
		 */
		private void applyPrefill(NetworkAssignment.DemandEntry d) {
			fromField.setText(d.fromLink.getId().toString());
			toField.setText(d.toLink.getId().toString());
			// The time becomes the start of the row's bin, since only the bin is stored: bin 8 at
			// 3600 s shows 08:00:00.
			timeField.setText(MStudioTimeFormatUtils.writeTime(
					d.timeBin * (double) currentBinSize, "HH:MM:SS"));
			modeBox.setSelectedItem(d.mode);
			countSpinner.setValue(Double.valueOf(d.count));
			if (d.trips != null && !d.trips.isEmpty()) {
				NetworkAssignment.TripRecord tr = d.trips.get(0);
				// Labels come from the first trip record only; empty labels keep the field
				// defaults.
				if (tr.actO() != null) actOField.setText(tr.actO());
				if (tr.actD() != null) actDField.setText(tr.actD());
				if (tr.personId() != null) personField.setText(tr.personId());
			}
		}

		private int addField(JPanel form, GridBagConstraints g, int row,
				String label, JComponent field, String tip) {
			// Places the label in column 0 and the field in column 1 of the given row, with the
			// same tooltip on both, and returns the next free row.
			g.gridy = row;
			g.gridx = 0;
			g.weightx = 0;
			JLabel l = new JLabel(label);
			l.setToolTipText(tip);
			form.add(l, g);
			g.gridx = 1;
			g.weightx = 1;
			field.setToolTipText(tip);
			form.add(field, g);
			return row + 1;
		}

		/** Validate the fields; on success store the entry and accept. */
		private boolean build() {
			String fromId = fromField.getText().trim();
			String toId = toField.getText().trim();
			// Checks run in order and stop at the first failure with a warning: ids present, both
			// links exist, links differ, time readable and not negative, count positive.
			if (fromId.isEmpty() || toId.isEmpty()) {
				warn("Both the origin and the destination link id are required.");
				return false;
			}
			Link from = network.getLinks()
					.get(Id.createIdForLink(fromId));
			Link to = network.getLinks()
					.get(Id.createIdForLink(toId));
			if (from == null) {
				warn("No link with id '" + fromId + "' exists in the loaded network.");
				return false;
			}
			if (to == null) {
				warn("No link with id '" + toId + "' exists in the loaded network.");
				return false;
			}
			if (from.getId().equals(to.getId())) {
				warn("Origin and destination link must differ — a zero-length trip cannot be assigned.");
				return false;
			}
			double depTime;
			try {
				String t = timeField.getText().trim();
				// Text with a colon is read as a clock time, anything else as seconds.
				depTime = (t.contains(":")
						? MStudioTimeFormatUtils.parseTime(t)
						: Double.parseDouble(t));
			} catch (Exception ex) {
				warn("Could not read the departure time. Use HH:MM:SS or a number of seconds.");
				return false;
			}
			if (depTime < 0) {
				warn("The departure time must not be negative.");
				return false;
			}
			Object modeSel = modeBox.getSelectedItem();
			String mode = (modeSel == null ? "" : modeSel.toString().trim());
			// An empty mode becomes car.
			if (mode.isEmpty()) {
				mode = "car";
			}
			double count = ((Number) countSpinner.getValue()).doubleValue();
			if (count <= 0) {
				warn("The number of trips must be greater than zero.");
				return false;
			}
			// PT modes are not checked against the modes of the links
			if (!isPtMode(mode) && (!allows(from, mode) || !allows(to, mode))) {
				// not fatal: the user may still add the row
				int c = JOptionPane.showConfirmDialog(this,
						"<html>Mode '<b>" + escapeHtml(mode) + "</b>' is not allowed on "
								+ (!allows(from, mode) ? "the origin link"
										: "the destination link")
								+ ".<br>The assignment will re-snap that end to the"
								+ " nearest link that does allow it.<br><br>Add the row anyway?</html>",
						"Mode not allowed on link",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (c != JOptionPane.YES_OPTION) {
					return false;
				}
			}
			String actO = blankToDefault(actOField.getText(), "origin_act");
			String actD = blankToDefault(actDField.getText(), "destination_act");
			String person = blankToDefault(personField.getText(), "manual");
			// The bin is the whole number of bins elapsed: 08:15:00 is 29700 s, bin 8 at 3600 s or
			// bin 33 at 900 s.
			int bin = (int) (depTime / currentBinSize);
			// The row carries one trip record with the person and activity labels.
			result = new NetworkAssignment.DemandEntry(from, to, bin, mode, count,
					new ArrayList<NetworkAssignment.TripRecord>(
							List.of(new NetworkAssignment.TripRecord(person, actO, actD))));
			return true;
		}

		private boolean allows(Link l, String mode) {
			Set<String> allowed = l.getAllowedModes();
			// A link with no mode list, or an empty one, allows every mode.
			return allowed == null || allowed.isEmpty() || allowed.contains(mode);
		}

		private String blankToDefault(String s, String fallback) {
			return (s == null || s.trim().isEmpty() ? fallback : s.trim());
		}

		private void warn(String msg) {
			JOptionPane.showMessageDialog(this, msg, "Invalid row",
					JOptionPane.WARNING_MESSAGE);
		}

		/** The built row, or null if none was accepted. */
		NetworkAssignment.DemandEntry getResult() {
			return result;
		}
	}

	/**
	 * Reads generatedDemand directly on every call, so code that replaces or changes the list must
	 * call fireTableDataChanged.
	 */
	class DemandTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final String[] cols = {"Origin Link", "Dest Link", "Time Bin", "Mode", "Trips"};

		@Override public int getRowCount() { return generatedDemand == null ? 0 : generatedDemand.size(); }
		@Override public int getColumnCount() { return cols.length; }
		@Override public String getColumnName(int c) { return cols[c]; }
		/**
		 * Trips is typed Integer so the sorter orders it by number; the others sort as text, and
		 * the zero-padded HH:MM:SS bins therefore sort in time order.
		 */
		@Override public Class<?> getColumnClass(int c) { return c == 4 ? Integer.class : String.class; }
		@Override public Object getValueAt(int r, int c) {
			NetworkAssignment.DemandEntry d = generatedDemand.get(r);
			if (c == 0) return d.fromLink.getId().toString();
			if (c == 1) return d.toLink.getId().toString();
			if (c == 2) {
				if (currentBinSize == 86400) {
					return "Daily";
				} else {
					return MStudioTimeFormatUtils.writeTime(d.timeBin * currentBinSize, "HH:MM:SS");
				}
			}
			if (c == 3) return d.mode;
			// Fractional counts are truncated for display, so 0.4 trips shows as 0.
			if (c == 4) return (int) d.count;
			return null;
		}
	}

	/**
	 * Draws the BPR curve for the example link on tab 3 from the cost fields; it is repainted
	 * whenever one of those inputs changes.
	 */
	class BPRPlotPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		@Override protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			NetworkAssignment.CostSettings cost = getCostSettings();
			if (cost == null) return;
			double len = ((Number) exLengthSpinner.getValue()).doubleValue(); // meters
			// The example capacity and speed are scaled like the real links, by f_c and f_v.
			double cap = ((Number) exCapSpinner.getValue()).doubleValue() * cost.capScale;   // capacity
			double speedKmH = ((Number) exSpeedSpinner.getValue()).doubleValue() * cost.speedScale; // free speed [km/h]
			double speed = speedKmH / 3.6; // m/s

			if (speed <= 0 || cap <= 0) return;

			// Grid and axis shades derived from the look-and-feel's text colour
			Color fg = UIManager.getColor("Label.foreground");
			if (fg == null) fg = getForeground();
			if (fg == null) fg = Color.DARK_GRAY;
			Color gridColor = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 45);
			Color axisColor = new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 140);

			// Free-flow travel time t0 in minutes
			double t0Min = (len / speed) / 60.0;
			// Max volume to display: 2x capacity
			double maxVol = cap * 2.0;
			// Max time on Y axis
			double maxTime = t0Min * (1 + cost.alpha * Math.pow(maxVol / cap, cost.beta));
			// A zero top would divide by zero in the scaling, so it becomes 1.
			if (maxTime <= 0) maxTime = 1.0;

			int leftPad = 70;
			int rightPad = 30;
			int topPad = 30;
			int bottomPad = 50;
			int w = getWidth() - leftPad - rightPad;
			int h = getHeight() - topPad - bottomPad;

			if (w <= 0 || h <= 0) return;

			g2d.setFont(new Font("SansSerif", Font.PLAIN, 10));
			FontMetrics fm = g2d.getFontMetrics();

			// Y Grid + Ticks
			int yTicks = 4;
			for (int i = 0; i <= yTicks; i++) {
				int yPix = topPad + h - (int)((double)i / yTicks * h);
				double valMin = ((double)i / yTicks) * maxTime;

				// Grid
				g2d.setColor(gridColor);
				g2d.drawLine(leftPad, yPix, leftPad + w, yPix);
				// Tick
				g2d.setColor(fg);
				g2d.drawLine(leftPad - 4, yPix, leftPad, yPix);

				String label = String.format("%.1f", valMin);
				g2d.drawString(label, leftPad - 8 - fm.stringWidth(label), yPix + fm.getAscent()/2 - 1);
			}

			// X Grid + Ticks
			int xTicks = 4;
			for (int i = 0; i <= xTicks; i++) {
				int xPix = leftPad + (int)((double)i / xTicks * w);
				double valVol = ((double)i / xTicks) * maxVol;

				// Grid
				g2d.setColor(gridColor);
				g2d.drawLine(xPix, topPad, xPix, topPad + h);
				// Tick
				g2d.setColor(fg);
				g2d.drawLine(xPix, topPad + h, xPix, topPad + h + 4);

				String label = String.format("%.0f", valVol);
				g2d.drawString(label, xPix - fm.stringWidth(label)/2, topPad + h + 18);
			}

			// Axis lines
			g2d.setColor(axisColor);
			g2d.drawRect(leftPad, topPad, w, h);

			// Axis Titles
			g2d.setColor(fg);
			g2d.setFont(new Font("SansSerif", Font.BOLD, 11));
			String xTitle = "Volume (vph)";
			g2d.drawString(xTitle, leftPad + w/2 - g2d.getFontMetrics().stringWidth(xTitle)/2, topPad + h + 38);

			Graphics2D gY = (Graphics2D) g2d.create();
			// Position and rotate for Y title
			gY.translate(15, topPad + h/2 + 35);
			gY.rotate(-Math.PI/2);
			gY.drawString("Travel Time (min)", 0, 0);
			gY.dispose();

			// Draw Anchor Lines (t0 and Cap)
			// t0
			int yT0 = topPad + h - (int)((t0Min / maxTime) * h);
			g2d.setColor(new Color(231, 76, 60, 180)); // Red for free flow
			g2d.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{4, 4}, 0));
			g2d.drawLine(leftPad, yT0, leftPad + w, yT0);
			g2d.drawString(String.format("t₀ = %.1f min", t0Min), leftPad + 5, yT0 - 5);

			// Cap
			int xCap = leftPad + (int)((cap / maxVol) * w);
			g2d.setColor(new Color(46, 204, 113, 180)); // Green for capacity
			g2d.drawLine(xCap, topPad, xCap, topPad + h);
			g2d.drawString(String.format("Cap = %.0f", cap), xCap + 5, topPad + 15);

			// Plot the BPR curve
			Path2D.Double path = new Path2D.Double();
			g2d.setColor(new Color(41, 128, 185));
			g2d.setStroke(new BasicStroke(2.5f));
			boolean first = true;
			// The curve is sampled every 2 pixels across the plot width.
			for (int xPix = 0; xPix <= w; xPix += 2) {
				double volActual = (xPix / (double)w) * maxVol;
				// t = t0 * (1 + alpha * (V/C)^beta)
				double tt = t0Min * (1 + cost.alpha * Math.pow(volActual / cap, cost.beta));

				double yPix = topPad + h - (tt / maxTime) * h;
				if (first) { path.moveTo(leftPad + xPix, yPix); first = false; }
				else { path.lineTo(leftPad + xPix, yPix); }
			}
			g2d.draw(path);
		}
	}

	/**
	 * Switch the cached settings to the given network, storing those of the
	 * network being left first.
	 */
	private static void switchSettingsTo(Network network,
			QuavaRioPanel panel) {
		// The same network object means the caches already hold its settings.
		if (cachedNetwork == network) {
			return; // already on this network, nothing to switch
		}
		String key = settingsKeyFor(network, panel);
		// Key of the network being left, or null when there was none.
		String previousKey = settingsKeyFor(cachedNetwork, panel);
		// Store the settings of the network being left, after flushing the
		// values of an open dialog into the cached state
		if (cachedNetwork != null && previousKey != null) {
			// Open dialogs are flushed first, so the snapshot stored for the old network includes
			// the values on screen.
			flushOpenDialogState();
			SETTINGS_BY_NETWORK.put(previousKey, captureCachedSettings());
		}
		// A network seen for the first time starts from the defaults.
		NetworkSettings saved = (key == null ? null : SETTINGS_BY_NETWORK.get(key));
		if (saved != null) {
			restoreCachedSettings(saved);
		} else {
			resetCachedSettingsToDefaults();
		}
		cachedNetwork = network;
	}

	/**
	 * Persistence key for a network — see {@code SETTINGS_BY_NETWORK}: the
	 * id of the layer holding it, or its identity when no layer holds it.
	 * Null for a null network.
	 */
	private static String settingsKeyFor(Network network,
			QuavaRioPanel panel) {
		// A network held by a layer is keyed by the layer id; otherwise by its identity hash,
		// which only matches the same object again.
		if (network == null) {
			return null;
		}
		NetworkLayer layer = (panel == null ? null : panel.networkLayerHolding(network));
		return (layer != null ? layer.getLayerId()
				: "network@" + System.identityHashCode(network));
	}


    // --- capture / restore the per-network snapshot ---

    /** Snapshot the current static caches into a NetworkSettings record. */
    private static NetworkSettings captureCachedSettings() {
        // Maps and the demand list are copied, but the entries and ModeSettings objects in them
        // are shared with the caches.
        NetworkSettings out = new NetworkSettings();
        out.demand              = cachedDemand != null ? new ArrayList<>(cachedDemand) : null;
        out.binSize             = cachedBinSize;
        out.alpha               = cachedAlpha;
        out.beta                = cachedBeta;
        out.timeW               = cachedTimeW;
        out.distW               = cachedDistW;
        out.customAttrName      = cachedCustomAttrName;
        out.customW             = cachedCustomW;
        out.capScale            = cachedCapScale;
        out.speedScale          = cachedSpeedScale;
        out.searchRadius        = cachedSearchRadius;
        out.modeSpeeds          = new HashMap<>(cachedModeSpeeds);
        out.resIdx              = cachedResIdx;
        out.sourceName          = cachedSourceName;
        out.ptModes             = cachedPtModes;
        out.csvMapping          = new LinkedHashMap<>(cachedCsvMapping);
        out.csvFallbackMode     = cachedCsvFallbackMode;
        out.csvUseFilters       = cachedCsvUseFilters;
        out.modeSettings        = new HashMap<>(cachedModeSettings);
        out.ptTransferRadius    = cachedPtTransferRadius;
        out.ptMinTransferTime   = cachedPtMinTransferTime;
        out.ptAccessRadius      = cachedPtAccessRadius;
        out.ptEgressRadius      = cachedPtEgressRadius;
        out.ptMaxTransfers      = cachedPtMaxTransfers;
        out.ptMaxTravelTime     = cachedPtMaxTravelTime;
        out.distributionType    = cachedDistributionType;
        out.disaggScale         = cachedDisaggScale;
        out.emitSchedule        = cachedEmitSchedule;
        out.schedFrom           = cachedSchedFrom;
        out.schedTo             = cachedSchedTo;
        return out;
    }

    /** Install a NetworkSettings snapshot back into the static caches. */
    private static void restoreCachedSettings(NetworkSettings in) {
        // Copies back into fresh collections; snapshots made by captureCachedSettings always carry
        // non-null maps.
        cachedDemand              = in.demand != null ? new ArrayList<>(in.demand) : null;
        cachedBinSize             = in.binSize;
        cachedAlpha               = in.alpha;
        cachedBeta                = in.beta;
        cachedTimeW               = in.timeW;
        cachedDistW               = in.distW;
        cachedCustomAttrName      = in.customAttrName;
        cachedCustomW             = in.customW;
        cachedCapScale            = in.capScale;
        cachedSpeedScale          = in.speedScale;
        cachedSearchRadius        = in.searchRadius;
        cachedModeSpeeds          = new HashMap<>(in.modeSpeeds);
        cachedResIdx              = in.resIdx;
        cachedSourceName          = in.sourceName;
        cachedPtModes             = in.ptModes;
        cachedCsvMapping          = new LinkedHashMap<>(in.csvMapping);
        cachedCsvFallbackMode     = in.csvFallbackMode;
        cachedCsvUseFilters       = in.csvUseFilters;
        cachedModeSettings        = new HashMap<>(in.modeSettings);
        cachedPtTransferRadius    = in.ptTransferRadius;
        cachedPtMinTransferTime   = in.ptMinTransferTime;
        cachedPtAccessRadius      = in.ptAccessRadius;
        cachedPtEgressRadius      = in.ptEgressRadius;
        cachedPtMaxTransfers      = in.ptMaxTransfers;
        cachedPtMaxTravelTime     = in.ptMaxTravelTime;
        cachedDistributionType    = in.distributionType;
        cachedDisaggScale         = in.disaggScale;
        cachedEmitSchedule        = in.emitSchedule;
        cachedSchedFrom           = in.schedFrom;
        cachedSchedTo             = in.schedTo;
    }

    // Disposes any open AssignmentDialog, clears the per-network cache,
    // resets the static caches to their defaults and drops the results of
    // the last assignment run.
    public static void forgetScenarioState() {
        // Dialogs are disposed on the event thread; from another thread invokeAndWait blocks until
        // that is done.
        Runnable disposeOpenDialogs = () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof AssignmentDialog d && d.isDisplayable()) {
                    d.dispose();
                }
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                disposeOpenDialogs.run();
            } else {
                SwingUtilities.invokeAndWait(disposeOpenDialogs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Per-network snapshots and the current-network marker are dropped, so the next dialog
        // starts from the defaults.
        SETTINGS_BY_NETWORK.clear();
        cachedNetwork = null;
        resetCachedSettingsToDefaults();
        // Stale post-assignment artifacts must not bleed across scenarios.
        NetworkAssignment.lastRunAssignedRoutes =
                Collections.emptyMap();
        NetworkAssignment.lastRunConvergence =
                Collections.emptyMap();
    }

    /** Reset every static cache field to its declared default. Called
     *  from {@link #forgetScenarioState()}. */
    private static void resetCachedSettingsToDefaults() {
        // These values must stay equal to the field initializers so a reset matches a fresh start.
        cachedDemand              = null;
        cachedBinSize             = 3600;
        cachedAlpha               = "0.15";
        cachedBeta                = "4.0";
        cachedTimeW               = "1.0";
        cachedDistW               = "0.0";
        cachedCustomAttrName      = "None";
        cachedCustomW             = "0.0";
        cachedCapScale            = 1.0;
        cachedSpeedScale          = 1.0;
        cachedSearchRadius        = 5000.0;
        cachedModeSpeeds          = new HashMap<>();
        cachedResIdx              = 0;
        cachedSourceName          = null;
        cachedPtModes             = "pt";
        cachedCsvMapping          = new LinkedHashMap<>();
        cachedCsvFallbackMode     = "car";
        cachedCsvUseFilters       = true;
        cachedModeSettings        = new HashMap<>();
        cachedPtTransferRadius    = 800.0;
        cachedPtMinTransferTime   = 2.0;
        cachedPtAccessRadius      = 1500.0;
        cachedPtEgressRadius      = 1500.0;
        cachedPtMaxTransfers      = 3;
        cachedPtMaxTravelTime     = 180;
        cachedDistributionType    = "Uniform (Random within bin)";
        cachedDisaggScale         = 1.0;
        cachedEmitSchedule        = false;
        cachedSchedFrom           = 0;
        cachedSchedTo             = 24;
    }

    /** Find any still-open AssignmentDialog and run its saveState() so the
     *  static caches reflect what is currently on screen. */
    private static void flushOpenDialogState() {
        // saveState reads widgets, so it runs on the event thread; a caller on another thread
        // waits for it.
        Runnable flush = () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof AssignmentDialog d && d.isDisplayable()) {
                    d.saveState();
                }
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) flush.run();
            else SwingUtilities.invokeAndWait(flush);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSettingsToFile(File fileToSave) {
        // Make sure any open dialog has been flushed into the static caches
        // before we snapshot them.
        flushOpenDialogState();
        AssignmentConfig config = new AssignmentConfig();

        // --- Save UI Settings from static cache ---
        config.binSize = cachedBinSize;
        config.alpha = cachedAlpha;
        config.beta = cachedBeta;
        config.timeW = cachedTimeW;
        config.distW = cachedDistW;
        config.customAttrName = cachedCustomAttrName;
        config.customW = cachedCustomW;
        config.capScale = cachedCapScale;
        config.speedScale = cachedSpeedScale;
        config.searchRadius = cachedSearchRadius;
        config.modeSpeeds = new HashMap<>(cachedModeSpeeds);
        config.resIdx = cachedResIdx;
        config.demandSource = cachedSourceName;
        config.ptModes = cachedPtModes;
        config.csvMapping = new LinkedHashMap<>(cachedCsvMapping);
        config.csvFallbackMode = cachedCsvFallbackMode;
        config.csvUseFilters = cachedCsvUseFilters;
        config.ptTransferRadius = cachedPtTransferRadius;
        config.ptMinTransferTime = cachedPtMinTransferTime;
        config.ptAccessRadius = cachedPtAccessRadius;
        config.ptEgressRadius = cachedPtEgressRadius;
        config.ptMaxTransfers = cachedPtMaxTransfers;
        config.ptMaxTravelTime = cachedPtMaxTravelTime;
        config.modeSettings = new HashMap<>(cachedModeSettings);

        // --- Save Demand Elements (only if populated) ---
        if (cachedDemand != null) {
            config.demand = new ArrayList<>();
            for (NetworkAssignment.DemandEntry d : cachedDemand) {
                config.demand.add(new DemandEntryProxy(d));
            }
        }

        // --- Save Distribution and Schedule Settings ---
        config.distributionType = cachedDistributionType;
        config.disaggScale = cachedDisaggScale;
        config.emitSchedule = cachedEmitSchedule;
        config.schedFrom = cachedSchedFrom;
        config.schedTo = cachedSchedTo;

        // --- Save last-run assignment results ---
        config.assignedRoutes = new HashMap<>(NetworkAssignment.lastRunAssignedRoutes);

        // Write GZIP-compressed and buffered; loadSettingsFromFile sniffs the
        // magic bytes so uncompressed files still load.
        try (ObjectOutputStream oos = new ObjectOutputStream(
                 new GZIPOutputStream(
                 new BufferedOutputStream(new FileOutputStream(fileToSave), 64 * 1024)))) {
            oos.writeObject(config);
        } catch (Exception ex) {
            // Failures are rethrown unchecked with the cause attached for the caller.
            throw new RuntimeException("Failed to save assignment settings: " + ex.getMessage(), ex);
        }
    }

    // --- LOAD FROM FILE ---
    public static void loadSettingsFromFile(File fileToLoad, Network network) {
        // Loads a file written by saveSettingsToFile into the static caches and links the matrix
        // to the given network.
        try (InputStream fileIn = new FileInputStream(fileToLoad)) {
            // Sniff the GZIP magic bytes so uncompressed files still load.
            InputStream bufferedIn = new BufferedInputStream(fileIn, 64 * 1024);
            InputStream in;
            // Peek two bytes from a buffered stream; mark/reset works on Buffered.
            bufferedIn.mark(2);
            int magic1 = bufferedIn.read(), magic2 = bufferedIn.read();
            bufferedIn.reset();
            if (magic1 == 0x1f && magic2 == 0x8b) {
                in = new GZIPInputStream(bufferedIn);
            } else {
                in = bufferedIn;
            }
            // The stream is created by MStudioSerialization.newObjectInputStream; a file holding
            // another object type fails the cast below.
            try (ObjectInputStream ois = MStudioSerialization.newObjectInputStream(in)) {
                AssignmentConfig config = (AssignmentConfig) ois.readObject();

                // --- Update static UI Settings cache ---
                cachedBinSize = config.binSize;
                cachedAlpha = config.alpha;
                cachedBeta = config.beta;
                cachedTimeW = config.timeW;
                cachedDistW = config.distW;
                cachedCustomAttrName = config.customAttrName;
                cachedCustomW = config.customW;
                cachedCapScale = config.capScale;
                cachedSpeedScale = config.speedScale;
                // Zero means the file holds no radius, so the current one stays.
                if (config.searchRadius > 0) cachedSearchRadius = config.searchRadius;
                if (config.modeSpeeds != null) cachedModeSpeeds = config.modeSpeeds;
                cachedResIdx = config.resIdx;
                cachedSourceName = config.demandSource;
                // A missing or blank PT list becomes "pt".
                cachedPtModes = (config.ptModes != null && !config.ptModes.isBlank()) ? config.ptModes : "pt";
                cachedCsvMapping = config.csvMapping != null ? new LinkedHashMap<>(config.csvMapping) : new LinkedHashMap<>();
                cachedCsvFallbackMode = (config.csvFallbackMode != null && !config.csvFallbackMode.isBlank())
                    ? config.csvFallbackMode : "car";
                cachedCsvUseFilters = config.csvUseFilters == null || config.csvUseFilters;  // null → default true
                // A zero transfer radius means the file carries no PT settings; keep the current ones.
                if (config.ptTransferRadius != 0) {
                    cachedPtTransferRadius = config.ptTransferRadius;
                    cachedPtMinTransferTime = config.ptMinTransferTime;
                    cachedPtAccessRadius = config.ptAccessRadius;
                    cachedPtEgressRadius = config.ptEgressRadius;
                    cachedPtMaxTransfers = config.ptMaxTransfers;
                    cachedPtMaxTravelTime = config.ptMaxTravelTime;
                }
                if (config.modeSettings != null) {
                    cachedModeSettings = config.modeSettings;
                }

                // --- Reconstruct Demand Elements tethered to the provided Network ---
                cachedNetwork = network;
                if (config.demand != null) {
                    cachedDemand = new ArrayList<>();
                    for (DemandEntryProxy p : config.demand) {
                        Link from = network.getLinks().get(Id.createIdForLink(p.fromId));
                        Link to = network.getLinks().get(Id.createIdForLink(p.toId));
                        // Rows whose links are not in the network are dropped without a warning.
                        if (from != null && to != null) {
                            cachedDemand.add(new NetworkAssignment.DemandEntry(from, to, p.timeBin, p.mode, p.count, p.trips));
                        }
                    }
                } else {
                    cachedDemand = null;
                }

                // --- Restore Distribution and Schedule Settings ---
                if (config.distributionType != null) cachedDistributionType = config.distributionType;
                // A non-positive scale keeps the current value.
                if (config.disaggScale > 0) cachedDisaggScale = config.disaggScale;
                cachedEmitSchedule = config.emitSchedule;
                cachedSchedFrom = config.schedFrom;
                // schedFrom=0, schedTo=0 keeps the current end hour
                if (config.schedTo > 0 || config.schedFrom > 0) {
                    cachedSchedTo = config.schedTo;
                }

                // --- Restore last-run assignment results ---
                // A missing field clears the last-run results.
                if (config.assignedRoutes != null) {
                    NetworkAssignment.lastRunAssignedRoutes =
                        config.assignedRoutes;
                } else {
                    NetworkAssignment.lastRunAssignedRoutes =
                        Collections.emptyMap();
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }
}
