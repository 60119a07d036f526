package de.quavario.studio.assignment;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.QuavaRioPanel;
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class AssignmentDialog extends JDialog {

    // --- State Caches ---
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
    private static double cachedSearchRadius = 5000.0;
    private static Map<String, Double> cachedModeSpeeds = new HashMap<>();
    private static int cachedResIdx = 0;
    private static String cachedSourceName = null;
    private static String cachedPtModes = "pt";
    private static Map<String, String> cachedCsvMapping = new LinkedHashMap<>();
    private static String cachedCsvFallbackMode = "car";
    private static boolean cachedCsvUseFilters = true;
    private static Map<String, NetworkAssignment.ModeSettings> cachedModeSettings = new HashMap<>();
    private static double cachedPtTransferRadius = 800.0;
    private static double cachedPtMinTransferTime = 2.0;
    private static double cachedPtAccessRadius = 1500.0;
    private static double cachedPtEgressRadius = 1500.0;
    private static int cachedPtMaxTransfers = 3;
    private static int cachedPtMaxTravelTime = 180;
    // --- UI Components ---
    private Network network;
    private QuavaRioPanel panel;
    private List<NetworkAssignment.DemandEntry> generatedDemand = null;
    private int currentBinSize = 3600;
    private JComboBox<DemandSource> sourceCombo;
    private JComboBox<String> resolutionCombo;
    private JLabel demandStatusLabel;
    private DemandTableModel tableModel;
    private JSpinner searchRadiusSpinner;
    private ModeSpeedsTableModel modeSpeedsModel;
    private JTextField alphaField, betaField, timeWeightField, distWeightField, customWeightField;
    private JComboBox<String> customAttrCombo;

    private JSpinner capScaleSpinner;
    private JSpinner speedScaleSpinner;

    // Dynamic Assignment UI
    class ModeConfigPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        String mode;
        JCheckBox excludeBox;
        JComboBox<NetworkAssignment.AssignmentType> typeCombo;
        javax.swing.JSpinner pcuSpinner;
        JPanel pcuPanel;
        javax.swing.JSpinner orderSpinner;
        JPanel orderPanel;
        JTextField incrementsField;
        JPanel incrementsPanel;
        JSpinner msaIterSpinner;
        JPanel msaPanel;
        javax.swing.JSpinner teleportSpeedSpinner;
        JPanel teleportPanel;

    }
    private Map<String, ModeConfigPanel> modeConfigPanels = new HashMap<>();
    private JPanel modesContainer;
    private JButton runButton;

    private Runnable scaleHintUpdater = () -> {};
    private JSpinner ptTransferRadiusSpinner;
    private JSpinner ptMaxTransfersSpinner;
    private JSpinner ptMinTransferTimeSpinner;
    private JSpinner ptAccessRadiusSpinner;
    private JSpinner ptEgressRadiusSpinner;
    private JSpinner ptMaxTravelTimeSpinner;
    private JTextField ptModesField;
    private JComboBox<String> distributionCombo;
    private JSpinner disaggScaleSpinner;
    private JCheckBox emitScheduleBox;
    private JSpinner schedFromSpinner;
    private JSpinner schedToSpinner;
    private static String cachedDistributionType = "Uniform (Random within bin)";
    private static double cachedDisaggScale = 1.0;
    private static boolean cachedEmitSchedule = false;
    private static int cachedSchedFrom = 0;
    private static int cachedSchedTo = 24;
    private Map<String, NetworkAssignment.ModeSettings> lastRunModeSettings = null;
    private PtScheduleRouter.Params lastRunPtParams = null;
    private Set<String> lastRunPtModes = null;
    private boolean assignmentDone = false;

    /**
     * This rebuilds one config panel for each distinct mode in the generated demand and throws
     * away the previous panels along with their unsaved edits. With no demand, the container is
     * left empty.
     */
    private void rebuildModesContainer() {
        modesContainer.removeAll();
        modeConfigPanels.clear();
        if (generatedDemand == null) {
            modesContainer.revalidate();
            modesContainer.repaint();
            return;
        }

        // A set removes duplicate modes, so each mode gets exactly one panel. The order of the
        // panels follows the set and not the demand list.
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

            // The support counts are the same for every mode, yet they are read again on each pass
            // of the loop.
            Map<String, Integer> modeSupport = NetworkAssignment.modeSupport(network);
            // Transit demand is fixed to All-or-Nothing, and a mode the network
            // has no support for can only be teleported.
            final boolean isPt = isPtMode(mode);
            // A non-transit mode counts as off-network when modeSupport has no entry for it or
            // reports zero for it.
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
                // MSA is preselected for road modes. The rows below read this selection to decide
                // their first visibility.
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
            // The default teleport speed comes from the mode name: "walk" is 5, "bike" is 15,
            // anything else is 30 km/h. The case of the name does not matter.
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
            // Transit is checked first, so a transit mode gets 0 whatever its name is. Trucks and
            // freight default to 2.5, and any other named mode defaults to 1.0.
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
                // Hiding the PCU and order rows depends only on whether the type is TELEPORT.
                // Transit never shows the order row, whatever its type.
                boolean onNetwork = mcp.typeCombo.getSelectedItem()
                        != NetworkAssignment.AssignmentType.TELEPORT;
                mcp.pcuPanel.setVisible(onNetwork);
                mcp.orderPanel.setVisible(onNetwork && !isPt);
            };
            // This runs once now so the first layout matches the initial type, before any combo
            // event fires.
            syncNetworkFields.run();

            mcp.typeCombo.addActionListener(e -> {
                mcp.incrementsPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL);
                mcp.msaPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.MSA);
                mcp.teleportPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.TELEPORT);
                syncNetworkFields.run();
                // Calling revalidate is needed so the GridBag layout takes back the space of rows
                // that were just hidden or shown.
                mcp.revalidate(); mcp.repaint();
            });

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
                // The type of a transit mode stays All-or-Nothing even when the cache holds
                // something else, because its combo offers no other choice.
                if (!isPt) mcp.typeCombo.setSelectedItem(ms.type);
                if (ms.increments != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < ms.increments.length; i++) {
                        // Each stored split is a fraction and is shown as a whole percent, so 0.25
                        // comes back as "25". The cast truncates, which means a split of 0.333
                        // comes back as "33".
                        sb.append((int)(ms.increments[i] * 100));
                        if (i < ms.increments.length - 1) sb.append(", ");
                    }
                    mcp.incrementsField.setText(sb.toString());
                }
                mcp.msaIterSpinner.setValue(ms.iterations());
                if (ms.teleportSpeedKmh > 0) mcp.teleportSpeedSpinner.setValue(ms.teleportSpeedKmh);
                // PCU is only restored when it was set explicitly. Otherwise the mode keeps the
                // default chosen above from its name.
                if (ms.pcuSet) mcp.pcuSpinner.setValue(ms.pcu(isPt));
                mcp.orderSpinner.setValue(ms.loadOrder);
                // Exclusion disables every input. A transit mode or a mode the network does not
                // support keeps its type combo disabled whether or not it is excluded.
                mcp.typeCombo.setEnabled(!ms.exclude && !isPt && !isNonNetwork);
                mcp.incrementsField.setEnabled(!ms.exclude);
                mcp.msaIterSpinner.setEnabled(!ms.exclude);
                mcp.teleportSpeedSpinner.setEnabled(!ms.exclude);
                mcp.pcuSpinner.setEnabled(!ms.exclude);
                mcp.orderSpinner.setEnabled(!ms.exclude);
                // The row visibility has to be worked out again here, because setSelectedItem
                // above may have changed the type after the first visibility pass.
                mcp.incrementsPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL);
                mcp.msaPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.MSA);
                mcp.teleportPanel.setVisible(mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.TELEPORT);
                // The PCU and loading-order rows must follow the type restored from the cache, so
                // this sync runs after it.
                syncNetworkFields.run();
            }

            modesContainer.add(mcp);
            modeConfigPanels.put(mode, mcp);
        }

        modesContainer.revalidate();
        modesContainer.repaint();
    }

    /**
     * This copies the dialog state into static fields so that a dialog opened later for this class
     * starts from the same values. The mode settings are merged into the cache per mode rather
     * than replacing it, so modes that no longer appear in the demand are kept.
     */
    private void saveState() {
        // The demand list is shared by reference with the cache, not copied.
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

        for (ModeConfigPanel mcp : modeConfigPanels.values()) {
            // A non-incremental mode is stored with one full split of 1.0. An incremental field
            // that fails to parse also keeps this single split, because the catch leaves incs as
            // it was; if the failure happens partway through, incs keeps the new array with the
            // parsed values so far and zeros after them.
            double[] incs = {1.0};
            if (mcp.typeCombo.getSelectedItem() == NetworkAssignment.AssignmentType.INCREMENTAL) {
                try {
                    String[] parts = mcp.incrementsField.getText().split(",");
                    incs = new double[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        // Percentages typed by the user are stored as fractions, so "25, 25, 25,
                        // 25" becomes 0.25 four times. The values are not checked to add up to
                        // 100.
                        incs[i] = Double.parseDouble(parts[i].trim()) / 100.0;
                    }
                } catch (Exception e) {}
            }

            cachedModeSettings.put(mcp.mode, applyExtras(mcp, new NetworkAssignment.ModeSettings(
                    mcp.excludeBox.isSelected(),
                    (NetworkAssignment.AssignmentType) mcp.typeCombo.getSelectedItem(),
                    incs,
                    ((Number) mcp.msaIterSpinner.getValue()).intValue(),
                    ((Number) mcp.teleportSpeedSpinner.getValue()).doubleValue()
            )));
        }
    }

    private void doReset() {
        int res = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to clear the demand matrix, reset settings to defaults, and remove all assignment attributes from the network?",
                "Confirm Reset", JOptionPane.YES_NO_OPTION);
        if (res == JOptionPane.YES_OPTION) {
            // 1. Clear UI and Caches
            generatedDemand = null;
            // Both the instance demand and the cached demand have to be cleared. Otherwise the
            // next dialog would bring the old matrix back.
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
            // The cached source name was cleared just above, so restoreSource runs without a saved
            // choice. onSourceChanged then refreshes the widgets that depend on the source.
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

            // Only the cache is set here for the distribution and schedule settings; their widgets
            // in this dialog keep their current values.
            cachedDistributionType = "Uniform (Random within bin)";
            cachedDisaggScale = 1.0;
            cachedEmitSchedule = false;
            cachedSchedFrom = 0;
            cachedSchedTo = 24;

            // The per-mode cache has to be cleared before the rebuild, otherwise
            // rebuildModesContainer would restore the old settings. With no demand left, the
            // rebuild also leaves the container empty.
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

            // Node results only use the plain "assign_" prefix.
            for (Node node : network.getNodes().values()) {
                Set<String> keysToRemove = new HashSet<>();
                for (String key : node.getAttributes().getAsMap().keySet()) {
                    if (key.startsWith("assign_")) {
                        keysToRemove.add(key);
                    }
                }
                keysToRemove.forEach(k -> node.getAttributes().removeAttribute(k));
            }

            // Clear any injected event volumes
            for (EventsProcessing run : panel.eventsLayersForNetwork(network)) {
                run.injectAssignmentVolumes(new HashMap<>(), new HashMap<>());
            }
            // The panel is notified only after both the network attributes and the event layers
            // have been cleared, so it redraws once with no assignment data.
            panel.onDataChanged();
            JOptionPane.showMessageDialog(this, "Network Assignment settings and attributes cleared.", "Reset Complete", JOptionPane.INFORMATION_MESSAGE);
        }
    }

}
