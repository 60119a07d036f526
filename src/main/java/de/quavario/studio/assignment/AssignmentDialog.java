package de.quavario.studio.assignment;

import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.TableRowSorter;

public class AssignmentDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public enum DemandSource {
		/**
		 * Each constant carries its display label, and toString returns it so combo boxes show the
		 * label instead of the constant name.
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

	/** Per-mode configuration panel */
	class ModeConfigPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		String mode;
		JCheckBox excludeBox;
		JComboBox<NetworkAssignment.AssignmentType> typeCombo;
		JSpinner pcuSpinner;
		JPanel pcuPanel;
		// Order specific
		JSpinner orderSpinner;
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

	/**
	 * Placeholder entry in the CSV column combos meaning no column is mapped.
	 */
	private static final String NO_COLUMN = "<none>";
	private JTabbedPane tabs;
	private AnalysisScopePanel scope;
	private JComboBox<DemandSource> sourceCombo;
	private JComboBox<String> resolutionCombo;
	private JButton generateDemandBtn;
	private JButton addRowBtn, editRowBtn, removeRowBtn;
	private JLabel demandStatusLabel;
	private JTable demandTable;
	private DemandTableModel tableModel;
	// Demand-table sorter and column filter fields.
	private TableRowSorter<DemandTableModel> demandSorter;
	private List<JTextField> demandColumnFilters;
	private JSplitPane demandSplit;
	// Settings sections stacked vertically.
	private ScrollableStack settingsStack;

	// CSV layer mode - column mapping.
	private javax.swing.JPanel csvMappingPanel;
	private JComboBox<String> colFromLink, colToLink, colDepTime, colMode, colCount;
	private JComboBox<String> colPerson, colActO, colActD;
	private JTextField csvFallbackModeField;
	private javax.swing.JCheckBox csvUseLayerFiltersBox;
	private JLabel csvHintLabel;

	// Assignment tab - road-link search configuration
	private JSpinner searchRadiusSpinner;
	private JTable modeSpeedsTable;
	private ModeSpeedsTableModel modeSpeedsModel;

	private JTextField alphaField, betaField;
	private JSpinner capScaleSpinner;

	private JSpinner speedScaleSpinner;
	private JTextField timeWeightField, distWeightField;
	private JComboBox<String> customAttrCombo;
	private JTextField customWeightField;
	private JSpinner exLengthSpinner;
	private JSpinner exCapSpinner;
	private JSpinner exSpeedSpinner;
	private BPRPlotPanel plotPanel;
	private Map<String, ModeConfigPanel> modeConfigPanels = new HashMap<>();
	private JPanel modesContainer; // holder for mode rows
	private JButton runButton, convergenceBtn, btnGenerateEvents;
	/** Callback that refreshes the scale hint. */
	private Runnable scaleHintUpdater = () -> { };

	private JSpinner ptTransferRadiusSpinner;
	private JSpinner ptMaxTransfersSpinner;
	private JSpinner ptMinTransferTimeSpinner;
	private JSpinner ptAccessRadiusSpinner;
	private JSpinner ptEgressRadiusSpinner;
	private JSpinner ptMaxTravelTimeSpinner;
	/** PT mode names. */
	private JTextField ptModesField;
	private JComboBox<String> distributionCombo;
	private JSpinner disaggScaleSpinner;
	private JCheckBox emitScheduleBox;
	private JSpinner schedFromSpinner, schedToSpinner;
	/**
	 * The distribution defaults are static too, so a new dialog starts from the last choices
	 * rather than fixed values.
	 */
	private static String cachedDistributionType = "Uniform (Random within bin)";
	private static double cachedDisaggScale = 1.0;
	private static boolean cachedEmitSchedule = false;
	private static int cachedSchedFrom = 0;
	private static int cachedSchedTo = 24;

	// Currently running background worker
	private javax.swing.SwingWorker<?, ?> activeWorker = null;

	// Settings of the last run
	private Map<String, NetworkAssignment.ModeSettings> lastRunModeSettings = null;
	private PtScheduleRouter.Params lastRunPtParams = null;
	private Set<String> lastRunPtModes = null;

	// Whether an assignment has completed.
	private boolean assignmentDone = false;

	// Per-network settings cache.
	/** Bundled per-network settings snapshot. */
	private static final class NetworkSettings {
		// Scope and demand
		List<NetworkAssignment.DemandEntry> demand;
		int binSize;
		String alpha;
		String beta;
		String timeW;
		String distW;
		String customAttrName;
		String customW;
		double capScale;
		double speedScale;
		double searchRadius;
		Map<String, Double> modeSpeeds;
		int resIdx;
		String sourceName;
		// PT
		String ptModes;
		// Column mapping
		Map<String, String> csvMapping;
		String csvFallbackMode;
		boolean csvUseFilters;
		// Assignment tab
		Map<String, NetworkAssignment.ModeSettings> modeSettings;
		double ptTransferRadius, ptMinTransferTime, ptAccessRadius, ptEgressRadius;
		int ptMaxTransfers, ptMaxTravelTime;
		// Distribution settings
		String distributionType;
		double disaggScale;
		boolean emitSchedule;
		int schedFrom, schedTo;
	}

	/**
	 * Keyed by a string and kept in insertion order, this map holds one settings snapshot per
	 * network and outlives any single dialog, since it is static.
	 */
	private static final Map<String, NetworkSettings> SETTINGS_BY_NETWORK = new LinkedHashMap<>();



	private Network network;
	private Population population;
	private Facilities facilities;
	private QuavaRioPanel panel;

	private List<NetworkAssignment.DemandEntry> generatedDemand = null;
	/**
	 * Time-bin size, starting at 3600, matching cachedBinSize.
	 */
	private int currentBinSize = 3600;

	/**
	 * Static state shared by every dialog instance; the cached values below survive closing and
	 * reopening the dialog.
	 */
	private static Network cachedNetwork = null;
	// Static analysis settings remembered across panel open/close.
	/** Cached demand. */
	private static List<NetworkAssignment.DemandEntry> cachedDemand = null;
	private static int cachedBinSize = 3600;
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
	private static java.util.Map<String, Double> cachedModeSpeeds = new java.util.HashMap<>();
	// Cached resolution index and demand-source selection.
	private static int cachedResIdx = 0;
	private static String cachedSourceName = null;
	// Cached pt-mode names (default "pt").
	private static String cachedPtModes = "pt";
	// Cached CSV column mapping.
	private static java.util.Map<String, String> cachedCsvMapping = new java.util.LinkedHashMap<>();
	private static String cachedCsvFallbackMode = "car";
	private static boolean cachedCsvUseFilters = true;
	// Cached per-mode configs (Assignment tab).
	private static java.util.Map<String, NetworkAssignment.ModeSettings> cachedModeSettings = new java.util.HashMap<>();
	private static double cachedPtTransferRadius = 800;
	private static double cachedPtMinTransferTime = 2;
	private static double cachedPtAccessRadius = 1500;
	private static double cachedPtEgressRadius = 1500;
	private static int cachedPtMaxTransfers = 3;
	private static int cachedPtMaxTravelTime = 180;

	/**
	 * Applies the scope selection: switches the per-network settings when the
	 * network changes and drops generated demand when network or population change.
	 */
	private void onScopeChanged() {
		Network chosenNetwork = scope.getNetwork();
		Population chosenPopulation = scope.getPopulation();
		Facilities chosenFacilities = scope.getFacilities();
		// A null scope network never counts as a change, so the current network and its settings
		// stay in place; only a different non-null network triggers a switch.
		boolean networkChanged = chosenNetwork != null && chosenNetwork != network;
		// Unlike the network, a population change includes going to or from null, so clearing the
		// population selection also drops generated demand.
		boolean populationChanged = chosenPopulation != population;
		if (networkChanged) {
			// Settings are switched before the field is reassigned, so the outgoing network is
			// still in the field while the swap runs; reversing these two lines would hand the
			// swap the new network twice.
			switchSettingsTo(chosenNetwork, panel);
			network = chosenNetwork;
		}
		// Population and facilities are taken from the scope unconditionally, even when null, so
		// the dialog never keeps a stale population after the scope clears it.
		population = chosenPopulation;
		facilities = chosenFacilities;
		// Generated demand was built from the previous network or population, so it is discarded
		// on either change; a facilities-only change keeps it.
		if (networkChanged || populationChanged) {
			generatedDemand = null;
		}
		// Clearing the busy state and recounting run on every scope change, including ones where
		// nothing differs.
		setBusy(false);
		updateDemandStatusCounts();
	}

	// ================================================================
	//  Helpers
	// ================================================================

	/** Population attached to the given network, first one or null. */
	private static de.quavario.simInfra.population.Population populationOf(de.quavario.simInfra.network.Network n, QuavaRioPanel panel) {
		// Only the first attached population layer is used; a network with several population
		// layers yields the one listed first.
		List<PopulationManager> lst = panel.populationLayersForNetwork(n);
		return lst.isEmpty() ? null : lst.get(0).getPopulation();
	}

	/** Facilities attached to the given network, first one or null. */
	private static de.quavario.simInfra.population.Facilities facilitiesOf(de.quavario.simInfra.network.Network n, QuavaRioPanel panel) {
		// Same rule as for populations: the first attached facilities layer wins, and none gives
		// null.
		List<FacilitiesManager> lst = panel.facilitiesLayersForNetwork(n);
		return lst.isEmpty() ? null : lst.get(0).getFacilities();
	}

}
