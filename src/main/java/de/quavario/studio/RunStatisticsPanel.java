/*
 * Swing panel that lets the user pick a scenario and a simulation run directory under a base
 * working directory, then reads that run's semicolon-separated output files and shows each one as
 * a chart tab. setWorkingDirectory fills the scenario combo, whose selection drives
 * refreshRunDirectories, which lists the directories holding a *scorestats.csv file. The Load
 * button then calls loadStatistics, which builds one tab per file it finds. The trip tab is
 * interactive: the user picks grouping fields and an aggregate, and a PivotTableWorker reads the
 * gzipped trip file off the event thread, groups it with pivot and fills a table and a bar chart.
 * baseWorkingDirectory and noDataLabel are shared by these steps and decide which message the
 * centre area shows.
 */
package de.quavario.studio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class RunStatisticsPanel extends JPanel {
    private static final long serialVersionUID = 16L;

    /**
     * Palette used in order by series index in every chart; series beyond the ninth wrap around,
     * so series index 9 reuses the first colour.
     */
    private static final Color[] CHART_COLORS = {
            new Color(68, 114, 196), new Color(237, 125, 49), new Color(165, 165, 165),
            new Color(255, 192, 0), new Color(91, 155, 213), new Color(112, 173, 71),
            new Color(37, 94, 145), new Color(158, 72, 14), new Color(99, 99, 99)
    };

    /**
     * Holds the "-None-" String entry followed by File entries for each subdirectory of the base
     * directory; refreshRunDirectories tells the two apart by their type.
     */
    private final JComboBox<Object> scenarioComboBox;
    /**
     * Holds RunDirectoryItem entries, or a single String placeholder when nothing was found;
     * loadStatistics accepts only a RunDirectoryItem selection.
     */
    private final JComboBox<Object> runDirectoryComboBox;
    private final JPanel centerPanel;
    private final JLabel noDataLabel;
    private final JLabel baseWorkingDirLabel;

    /**
     * Stays null until setWorkingDirectory receives an existing directory. It is the scan root
     * when the "-None-" scenario entry is selected, and it decides which hint text clearLoadedData
     * shows.
     */
    private File baseWorkingDirectory;

    /**
     * Fixed key set of every row map built by loadTripData: each row gets exactly these keys, with
     * "" for any column the file lacks, so later lookups never see a missing key for these names.
     */
    private static final String[] TRIP_COLUMN_HEADERS = {
            "person", "trip_number", "trip_id", "dep_time", "trav_time", "wait_time",
            "traveled_distance", "euclidean_distance", "main_mode", "longest_distance_mode",
            "modes", "start_activity_type", "end_activity_type", "start_facility_id",
            "start_link", "start_x", "start_y", "end_facility_id", "end_link", "end_x",
            "end_y", "first_pt_boarding_stop", "last_pt_egress_stop"};
    /**
     * Offered as grouping fields in the pivot list; each value is a subset of TRIP_COLUMN_HEADERS,
     * so every row has an entry for it.
     */
    private static final String[] CATEGORICAL_TRIP_COLUMNS = {"main_mode", "longest_distance_mode", "start_activity_type", "end_activity_type", "modes"};
    /**
     * Offered as the value to Sum or Average; values are parsed with safeParseDouble at
     * aggregation time.
     */
    private static final String[] NUMERICAL_TRIP_COLUMNS = {"trav_time", "wait_time", "traveled_distance", "euclidean_distance"};


    public RunStatisticsPanel() {
        super(new BorderLayout(10, 10));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // --- North Panel (Controls) ---
        JPanel controlPanel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every control, so each block below resets the
        // fields it depends on before its add call.
        GridBagConstraints gbc = new GridBagConstraints();

        // Base Working Directory display
        gbc.gridx = 0; gbc.gridy = GridBagConstraints.RELATIVE; gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(0, 0, 5, 0); gbc.weightx = 1.0;
        baseWorkingDirLabel = new JLabel("<html>Base Working Directory not set.<br>Please set via File > Working Directory.</html>");
        controlPanel.add(baseWorkingDirLabel, gbc);

        // Scenario Selection
        gbc.gridwidth = 1; gbc.weightx = 0.0; gbc.insets = new Insets(0, 0, 5, 5);
        controlPanel.add(new JLabel("Scenario:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.insets = new Insets(0, 0, 5, 0);
        scenarioComboBox = new JComboBox<>();
        scenarioComboBox.setEnabled(false);
        // Any change of scenario rebuilds the run list without a preferred selection;
        // setWorkingDirectory detaches this listener while it repopulates so the suggested run is
        // not lost.
        scenarioComboBox.addActionListener(e -> refreshRunDirectories(null));
        controlPanel.add(scenarioComboBox, gbc);

        // Run Directory Selection
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.insets = new Insets(0, 0, 5, 5);
        controlPanel.add(new JLabel("Run Directory:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.insets = new Insets(0, 0, 5, 0);
        JPanel dirChooserPanel = new JPanel(new BorderLayout(5, 0));
        runDirectoryComboBox = new JComboBox<>();
        runDirectoryComboBox.setEnabled(false);
        dirChooserPanel.add(runDirectoryComboBox, BorderLayout.CENTER);
        JButton refreshButton = new JButton("Refresh");
        refreshButton.addActionListener(e -> refreshRunDirectories(null)); // Refresh run dirs for current scenario
        dirChooserPanel.add(refreshButton, BorderLayout.EAST);
        controlPanel.add(dirChooserPanel, gbc);


        // Load Button
        gbc.gridx = 0; gbc.gridwidth = 2; gbc.insets = new Insets(5, 0, 0, 0);
        JButton loadButton = new JButton("Load Run Statistics");
        loadButton.addActionListener(e -> loadStatistics());
        controlPanel.add(loadButton, gbc);

        add(controlPanel, BorderLayout.NORTH);

        // --- Center Panel (for Statistics/Graphs) ---
        centerPanel = new JPanel(new BorderLayout());
        // noDataLabel is the single placeholder reused by every empty or error state; callers only
        // change its text and put it back into centerPanel.
        noDataLabel = new JLabel("<html>Base Working Directory not set.<br>Please set via File > Working Directory.<br> Then select a scenario/run and click 'Load Run Statistics'.</html>");
        noDataLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        centerPanel.add(noDataLabel, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Accepts a base directory plus an optional run to preselect. With an invalid or null base it
     * resets both combos and the centre area. Otherwise it rebuilds the scenario list, selects the
     * scenario that contains the suggested run, and then refreshes the run list with that run as
     * the target.
     */
    public void setWorkingDirectory(File workDir, File suggestedRunDir) {
        if (workDir != null && workDir.isDirectory()) {
            this.baseWorkingDirectory = workDir;
            baseWorkingDirLabel.setText("<html>Base Directory: " + workDir.getAbsolutePath() + "</html>");

            // The first registered action listener is removed while the model is replaced and a
            // selection is set, so those changes do not call refreshRunDirectories(null) before
            // the suggested run is applied at the end of this branch.
            ActionListener scenarioListener = scenarioComboBox.getActionListeners().length > 0 ? scenarioComboBox.getActionListeners()[0] : null;
            if (scenarioListener != null) {
                scenarioComboBox.removeActionListener(scenarioListener);
            }

            populateScenarioComboBox();

            // This String equals the first entry added by populateScenarioComboBox, so selecting
            // it picks the "scan base directory" entry whenever no matching scenario is found.
            Object defaultSelection = "-None- (scan base directory)";
            if (suggestedRunDir != null && suggestedRunDir.exists()) {
                File parentDir = suggestedRunDir.getParentFile();
                // A scenario is preselected only when the suggested run sits exactly two levels
                // below the base. For example, base /w and run /w/s1/run3 select scenario /w/s1,
                // while /w/run3 or /w/a/b/run3 leave "-None-" selected.
                if (parentDir != null && parentDir.getParentFile() != null && parentDir.getParentFile().equals(baseWorkingDirectory)) {
                    for (int i = 0; i < scenarioComboBox.getItemCount(); i++) {
                        Object item = scenarioComboBox.getItemAt(i);
                        if (item instanceof File && item.equals(parentDir)) {
                            defaultSelection = item;
                            break;
                        }
                    }
                }
            }
            scenarioComboBox.setSelectedItem(defaultSelection);

            if (scenarioListener != null) {
                scenarioComboBox.addActionListener(scenarioListener);
            }

            // Runs after the listener is restored, so the run list matches the final scenario
            // selection and can select suggestedRunDir when that directory is one of the listed
            // runs.
            refreshRunDirectories(suggestedRunDir);
        } else {
            this.baseWorkingDirectory = null;
            baseWorkingDirLabel.setText("<html>Base Working Directory not set.<br>Please set via File > Working Directory.</html>");
            scenarioComboBox.setModel(new DefaultComboBoxModel<>());
            scenarioComboBox.setEnabled(false);
            runDirectoryComboBox.setModel(new DefaultComboBoxModel<>());
            runDirectoryComboBox.setEnabled(false);
            // Without a base directory the placeholder text switches back to the "set working
            // directory" hint.
            clearLoadedData();
        }
    }

    /**
     * Puts the "-None-" entry first and then every immediate subdirectory sorted by name. File
     * entries are displayed by name through ScenarioComboBoxRenderer instead of by their full
     * path.
     */
    private void populateScenarioComboBox() {
        if (baseWorkingDirectory == null) return;
        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        model.addElement("-None- (scan base directory)");
        // listFiles returns null when the directory cannot be read, which leaves only the "-None-"
        // entry.
        File[] subDirs = baseWorkingDirectory.listFiles(File::isDirectory);
        if (subDirs != null) {
            Arrays.sort(subDirs, Comparator.comparing(File::getName));
            for (File dir : subDirs) {
                model.addElement(dir);
            }
        }
        scenarioComboBox.setModel(model);
        scenarioComboBox.setRenderer(new ScenarioComboBoxRenderer());
        scenarioComboBox.setEnabled(true);
    }

    /**
     * Replaces whatever tabs are showing with the placeholder, and picks the hint text by whether
     * a base directory is set.
     */
    public void clearLoadedData() {
        centerPanel.removeAll();
        centerPanel.add(noDataLabel, BorderLayout.CENTER);
        if (baseWorkingDirectory == null) {
            noDataLabel.setText("<html>Base Working Directory not set.<br>Please set via File > Working Directory.<br> Then select a scenario/run and click 'Load Run Statistics'.</html>");
        } else {
            noDataLabel.setText("Please select a run directory and click 'Load Run Statistics'.");
        }
        revalidateAndRepaint();
    }

    /**
     * Rebuilds the centre area from the selected run. Each of the four files is looked up by name
     * suffix and turned into a tab on its own, so one file that fails to parse only drops its own
     * tab. The tabs appear only if at least one was created; otherwise a message replaces them.
     */
    private void loadStatistics() {
        Object selectedItem = runDirectoryComboBox.getSelectedItem();
        // The run combo can hold the String placeholder "No simulation output found." or nothing
        // at all, and both are rejected here.
        if (!(selectedItem instanceof RunDirectoryItem)) {
            centerPanel.removeAll();
            centerPanel.add(noDataLabel, BorderLayout.CENTER);
            noDataLabel.setText("Please select a valid run directory.");
            revalidateAndRepaint();
            return;
        }
        File selectedRunDir = ((RunDirectoryItem) selectedItem).getDirectory();
        // The directory may have been removed after the run list was built.
        if (!selectedRunDir.isDirectory()) {
            centerPanel.removeAll();
            centerPanel.add(noDataLabel, BorderLayout.CENTER);
            noDataLabel.setText("Selected path is not a valid directory.");
            revalidateAndRepaint();
            return;
        }

        JTabbedPane tabbedPane = new JTabbedPane();
        boolean dataFound = false;

        // When several files share a suffix, findFileBySuffix returns the first one listFiles
        // reports, and that order is not defined.
        File scoreStatsFile = findFileBySuffix(selectedRunDir, "scorestats.csv");
        File modeStatsFile = findFileBySuffix(selectedRunDir, "modestats.csv");
        File stopwatchFile = findFileBySuffix(selectedRunDir, "stopwatch.csv");
        File tripFile = findFileBySuffix(selectedRunDir, "trips.csv.gz");

        if (scoreStatsFile != null) {
            try {
                tabbedPane.addTab("Agent Scores", createScoreChartPanel(scoreStatsFile));
                dataFound = true;
            } catch (Exception e) {
                System.err.println("Error creating score chart: " + e.getMessage());
            }
        }

        if (modeStatsFile != null) {
            try {
                tabbedPane.addTab("Modal Split", createModeShareChartPanel(modeStatsFile));
                dataFound = true;
            } catch (Exception e) {
                System.err.println("Error creating mode share chart: " + e.getMessage());
            }
        }

        if(stopwatchFile != null) {
            try {
                tabbedPane.addTab("Stopwatch", createStopwatchChartPanel(stopwatchFile));
                dataFound = true;
            } catch (Exception e) {
                System.err.println("Error creating stopwatch chart: " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (tripFile != null) {
            try {
                // Only the controls are built here; the trip file itself is read later, when the
                // user clicks Generate.
                tabbedPane.addTab("Trip Analysis", createTripAnalysisPanel(tripFile));
                dataFound = true;
            } catch (Exception e) {
                System.err.println("Error creating trip analysis panel: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Cleared only after all tabs are built, so the old view stays visible until the new one
        // is ready.
        centerPanel.removeAll();
        if (dataFound) {
            centerPanel.add(tabbedPane, BorderLayout.CENTER);
        } else {
            noDataLabel.setText("No statistics files (*scorestats, *modestats, *trips.csv.gz, *stopwatch) found in directory.");
            centerPanel.add(noDataLabel, BorderLayout.CENTER);
        }
        revalidateAndRepaint();
    }

    /**
     * Reads a gzip-compressed, semicolon-separated trip file into one map per line keyed by
     * TRIP_COLUMN_HEADERS. Columns are found by name through the file's header, so their order in
     * the file does not matter and columns outside TRIP_COLUMN_HEADERS are dropped. An empty file
     * gives an empty list.
     */
    private List<Map<String, String>> loadTripData(File tripFile) throws IOException {
        List<Map<String, String>> data = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(tripFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(fis)))) {
            String headerLine = reader.readLine();
            if (headerLine == null) return data;

            String[] columnNames = TRIP_COLUMN_HEADERS;
            Map<String, Integer> headerMap = new HashMap<>();
            // Maps each header name to its column index; if a name repeats, the last index wins
            // because put overwrites.
            String[] fileHeaders = headerLine.split(";");
            for(int i=0; i < fileHeaders.length; i++) {
                headerMap.put(fileHeaders[i], i);
            }

            String line;
            while ((line = reader.readLine()) != null) {
                // Checked once per line so that SwingWorker.cancel(true), which interrupts the
                // worker thread, stops a long read. The exception is caught below and the rows
                // read so far are returned.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Trip data loading cancelled by user.");
                }
                // The -1 limit keeps trailing empty fields, so a line ending in ";;" still has a
                // slot for every header index instead of a shorter array.
                String[] parts = line.split(";", -1);
                Map<String, String> row = new HashMap<>();
                for(String header : columnNames) {
                    Integer colIdx = headerMap.get(header);
                    // A column that the header lacks, or a line shorter than the header, yields ""
                    // rather than a missing key.
                    if (colIdx != null && colIdx < parts.length) {
                        row.put(header, parts[colIdx]);
                    } else {
                        row.put(header, "");
                    }
                }
                data.add(row);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Builds the trip tab: pivot controls on the left, and on the right a table above a chart with
     * a status bar below them. Each Generate click starts a new PivotTableWorker that receives
     * these components and fills them when it finishes. Cancel interrupts the worker that is
     * running.
     */
    private JPanel createTripAnalysisPanel(File tripFile) {
        JPanel analysisPanel = new JPanel(new BorderLayout(10, 10));

        // --- Result Panels ---
        JTable table = new JTable();
        ChartPanel chartPanel = new ChartPanel(null);
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), chartPanel);
        // The table gets 60% of any extra height and the chart the rest.
        splitPane.setResizeWeight(0.6);

        // --- Status and Cancel Panel ---
        JPanel southPanel = new JPanel(new BorderLayout(5, 5));
        JLabel statusLabel = new JLabel("Configure options and click 'Generate'.");
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setVisible(false);
        JPanel progressPanel = new JPanel(new BorderLayout(5, 0));
        progressPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(cancelButton, BorderLayout.EAST);
        southPanel.add(statusLabel, BorderLayout.CENTER);
        southPanel.add(progressPanel, BorderLayout.EAST);

        // A one-element array lets both button lambdas read and replace the current worker, which
        // a captured local variable could not do.
        final javax.swing.SwingWorker<Object[], Void>[] worker = new SwingWorker[1];

        // --- Build Control Panel ---
        JPanel controlPanel = buildPivotControlPanel();
        // These client-property keys must match the ones buildPivotControlPanel stores; a mismatch
        // gives null and a NullPointerException in the listeners below.
        final JList<String> rowList = (JList<String>) controlPanel.getClientProperty("rowList");
        final JComboBox<String> valueCombo = (JComboBox<String>) controlPanel.getClientProperty("valueCombo");
        final JComboBox<String> aggCombo = (JComboBox<String>) controlPanel.getClientProperty("aggCombo");
        final JButton generateButton = (JButton) controlPanel.getClientProperty("generateButton");

        // --- Add Listeners ---
        cancelButton.addActionListener(e -> {
            // A worker that is already done is left alone, so clicking after completion has no
            // effect.
            if (worker[0] != null && !worker[0].isDone()) {
                worker[0].cancel(true);
            }
        });

        generateButton.addActionListener(e -> {
            List<String> rowFields = rowList.getSelectedValuesList();
            if (rowFields.isEmpty()) {
                statusLabel.setText("Error: Please select at least one field to group by.");
                return;
            }

            // Generate stays disabled until the worker's done method re-enables it, so only one
            // worker runs per tab at a time.
            generateButton.setEnabled(false);
            cancelButton.setVisible(true);
            progressBar.setVisible(true);
            // Clears the previous results right away, so stale output is never shown next to the
            // new status text.
            table.setModel(new DefaultTableModel());
            chartPanel.setChart(null);
            statusLabel.setText("Loading and processing trip data...");

            // Read even for Count; pivot ignores the value field in that case and the chart title
            // leaves it out.
            String valueField = (String) valueCombo.getSelectedItem();
            String aggMethod = (String) aggCombo.getSelectedItem();

            worker[0] = new PivotTableWorker(
                    tripFile, rowFields, valueField, aggMethod,
                    table, chartPanel, generateButton, statusLabel, progressBar, cancelButton
            );
            worker[0].execute();
        });

        JPanel centerWrapper = new JPanel(new BorderLayout());
        centerWrapper.add(splitPane, BorderLayout.CENTER);
        centerWrapper.add(southPanel, BorderLayout.SOUTH);

        analysisPanel.add(controlPanel, BorderLayout.WEST);
        analysisPanel.add(centerWrapper, BorderLayout.CENTER);

        return analysisPanel;
    }

    /**
     * Groups trip rows by the selected fields and reduces each group to one number. The group key
     * joins the field values with " | ", so fields main_mode and start_activity_type on a row with
     * car and home give "car | home". Count counts rows, while Sum and Average parse the value
     * field with safeParseDouble. Because blank or unparseable values become 0.0 they still take
     * part, so values "10", "" and "x" average to 10/3, about 3.33.
     */
    private Map<String, Double> pivot(List<Map<String, String>> data, List<String> rowFields, String valueField, String aggMethod) {
        Function<Map<String, String>, String> rowClassifier =
                row -> rowFields.stream()
                        .map(field -> Objects.toString(row.get(field), ""))
                        .collect(Collectors.joining(" | "));

        Collector<Map<String, String>, ?, Double> finalAggregator;
        // Any text other than "Sum" or "Average", including "Count", counts rows.
        switch (aggMethod) {
            case "Sum":
                finalAggregator = Collectors.summingDouble(row -> safeParseDouble(row.get(valueField)));
                break;
            case "Average":
                finalAggregator = Collectors.averagingDouble(row -> safeParseDouble(row.get(valueField)));
                break;
            case "Count":
            default:
                // counting yields a Long, which is turned into a Double so every method returns
                // the same map value type.
                finalAggregator = Collectors.collectingAndThen(Collectors.counting(), Long::doubleValue);
                break;
        }

        // The filter keeps only rows that have an entry for the first grouping field. rowFields
        // must not be empty, which the Generate listener checks before starting a worker.
        return data.stream()
                .filter(row -> row.get(rowFields.get(0)) != null)
                .collect(Collectors.groupingBy(rowClassifier, finalAggregator));
    }

    /**
     * Builds the pivot controls and returns the list, the two combos and the button through client
     * properties on the returned panel, because the method returns only one component and the
     * caller needs all four.
     */
    private JPanel buildPivotControlPanel() {
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.weightx = 1.0;

        // --- Grouping Panel ---
        JPanel groupingPanel = new JPanel(new BorderLayout(0, 5));
        groupingPanel.setBorder(new TitledBorder("1. Group Rows By (use Ctrl-Click)"));
        // The list allows several fields at once, and their selection order becomes the group-key
        // order in pivot.
        JList<String> rowList = new JList<>(CATEGORICAL_TRIP_COLUMNS);
        groupingPanel.add(new JScrollPane(rowList), BorderLayout.CENTER);

        gbc.gridy = 0;
        // The list takes 40% of the extra height and the spacer at the bottom takes the other 60%,
        // which keeps the calculation controls and the button near the top.
        gbc.weighty = 0.4;
        gbc.fill = GridBagConstraints.BOTH;
        controlPanel.add(groupingPanel, gbc);

        // --- Calculation Panel ---
        gbc.gridy = 1;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JPanel calcPanel = new JPanel(new GridBagLayout());
        calcPanel.setBorder(new TitledBorder("2. Calculate Value"));
        GridBagConstraints gbcCalc = new GridBagConstraints();
        gbcCalc.insets = new Insets(2, 5, 2, 5);
        gbcCalc.fill = GridBagConstraints.HORIZONTAL;

        gbcCalc.gridx = 0; gbcCalc.gridy = 0; gbcCalc.weightx = 0.0;
        calcPanel.add(new JLabel("Aggregate:"), gbcCalc);
        gbcCalc.gridx = 1; gbcCalc.weightx = 1.0;
        final JComboBox<String> aggCombo = new JComboBox<>(new String[]{"Count", "Sum", "Average"});
        calcPanel.add(aggCombo, gbcCalc);

        gbcCalc.gridx = 0; gbcCalc.gridy = 1; gbcCalc.weightx = 0.0;
        calcPanel.add(new JLabel("Of:"), gbcCalc);
        gbcCalc.gridx = 1; gbcCalc.weightx = 1.0;
        final JComboBox<String> valueCombo = new JComboBox<>(NUMERICAL_TRIP_COLUMNS);
        calcPanel.add(valueCombo, gbcCalc);

        aggCombo.addActionListener(e -> {
            // Count does not read a value field, so the field combo is disabled while Count is
            // chosen.
            valueCombo.setEnabled(!"Count".equals(aggCombo.getSelectedItem()));
        });
        // Sets the initial enabled state, because the listener above fires only on later changes;
        // with Count as the first item the combo starts disabled.
        valueCombo.setEnabled(!"Count".equals(aggCombo.getSelectedItem()));

        controlPanel.add(calcPanel, gbc);

        // --- Generate Button Panel ---
        JPanel buttonPanel = new JPanel(new BorderLayout());
        JButton generateButton = new JButton("Generate");
        buttonPanel.add(generateButton, BorderLayout.CENTER);
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        controlPanel.add(buttonPanel, gbc);

        // --- Spacer ---
        gbc.gridy = 3;
        gbc.weighty = 0.6;
        controlPanel.add(new JLabel(), gbc);

        // --- Store references in panel ---
        controlPanel.putClientProperty("rowList", rowList);
        controlPanel.putClientProperty("valueCombo", valueCombo);
        controlPanel.putClientProperty("aggCombo", aggCombo);
        controlPanel.putClientProperty("generateButton", generateButton);

        return controlPanel;
    }


    /**
     * Rebuilds the run list for the selected scenario. A String selection scans the base directory
     * and a File selection scans that scenario. Each immediate subdirectory holding a
     * *scorestats.csv file becomes an entry; if none does but the scan root has one, the root
     * itself is offered. When directoryToSelect matches an entry's directory, that entry is
     * selected.
     */
    public void refreshRunDirectories(File directoryToSelect) {
        Object selectedScenario = scenarioComboBox.getSelectedItem();
        if (selectedScenario == null) {
            runDirectoryComboBox.setModel(new DefaultComboBoxModel<>());
            runDirectoryComboBox.setEnabled(false);
            return;
        }

        File scanRoot;
        if (selectedScenario instanceof String) {
            scanRoot = baseWorkingDirectory;
        } else if (selectedScenario instanceof File) {
            scanRoot = (File) selectedScenario;
        } else {
            // Any other item type leaves the run list unchanged.
            return;
        }

        if (scanRoot == null || !scanRoot.isDirectory()) {
            runDirectoryComboBox.setModel(new DefaultComboBoxModel<>());
            runDirectoryComboBox.setEnabled(false);
            return;
        }

        List<RunDirectoryItem> runDirs = new ArrayList<>();
        // Only directories that contain a scorestats file count as runs, so folders holding other
        // output files alone are not listed.
        File[] potentialRunDirs = scanRoot.listFiles(f -> f.isDirectory() && findFileBySuffix(f, "scorestats.csv") != null);

        if (potentialRunDirs != null) {
            Arrays.sort(potentialRunDirs, Comparator.comparing(File::getName));
            for (File runDir : potentialRunDirs) {
                runDirs.add(new RunDirectoryItem(runDir, runDir.getName()));
            }
        }

        // Handles a scenario or base directory that is itself a run folder: it is listed once,
        // under a fixed label, and only when no subdirectory qualified.
        if (runDirs.isEmpty() && findFileBySuffix(scanRoot, "scorestats.csv") != null) {
            runDirs.add(new RunDirectoryItem(scanRoot, ". (Selected Directory)"));
        }

        if (!runDirs.isEmpty()) {
            DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>(runDirs.toArray());
            runDirectoryComboBox.setModel(model);
            runDirectoryComboBox.setEnabled(true);
            noDataLabel.setText("Please select a run directory and click 'Load Run Statistics'.");

            if (directoryToSelect != null) {
                for(RunDirectoryItem item : runDirs) {
                    // RunDirectoryItem equality compares only the directory, so matching does not
                    // depend on the display label.
                    if (item.getDirectory().equals(directoryToSelect)) {
                        runDirectoryComboBox.setSelectedItem(item);
                        break;
                    }
                }
            }
        } else {
            // The placeholder is a String, so loadStatistics rejects it if the user clicks Load.
            DefaultComboBoxModel<Object> emptyModel = new DefaultComboBoxModel<>(new String[]{"No simulation output found."});
            runDirectoryComboBox.setModel(emptyModel);
            runDirectoryComboBox.setEnabled(false);
            noDataLabel.setText("No run directories found in the selected location.");
        }
        revalidateAndRepaint();
    }

    /**
     * Treats null, blank and unparseable text as 0.0, so a bad value does not stop an aggregation.
     */
    private double safeParseDouble(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Plots worst, average and best score per iteration. Column 0 is the iteration and columns 2,
     * 3 and 4 are the worst, average and best scores, while column 1 is not read. An unparseable
     * score drops only that point, but an unparseable iteration or a line with fewer than five
     * fields throws out of this method and loadStatistics drops the tab.
     */
    private ChartPanel createScoreChartPanel(File file) throws IOException, NumberFormatException {
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries avgScore = new XYSeries("Average");
        XYSeries bestScore = new XYSeries("Best");
        XYSeries worstScore = new XYSeries("Worst");

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // The first line is treated as the header and skipped without checking its content.
            reader.readLine(); // Skip header
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(";");
                int iter = Integer.parseInt(parts[0]);
                try { worstScore.add(iter, Double.parseDouble(parts[2])); } catch (NumberFormatException e) { /* ignore */ }
                try { avgScore.add(iter, Double.parseDouble(parts[3])); } catch (NumberFormatException e) { /* ignore */ }
                try { bestScore.add(iter, Double.parseDouble(parts[4])); } catch (NumberFormatException e) { /* ignore */ }
            }
        }

        // Series are added in the order average, best, worst, which gives them palette colours 0,
        // 1 and 2; an empty series is left out and the later ones move up one colour.
        if (!avgScore.isEmpty()) dataset.addSeries(avgScore);
        if (!bestScore.isEmpty()) dataset.addSeries(bestScore);
        if (!worstScore.isEmpty()) dataset.addSeries(worstScore);

        JFreeChart chart = ChartFactory.createXYLineChart(
                "Agent Scores per Iteration",
                "Iteration", "Score", dataset
        );
        applyXYChartTheme(chart);
        return new ChartPanel(chart);
    }

    /**
     * Plots one stacked area per mode across iterations. Column 0 of each line is the iteration
     * and every following header names a mode. Any unparseable number, or a line with more fields
     * than the header, throws, and loadStatistics then drops the tab.
     */
    private ChartPanel createModeShareChartPanel(File file) throws IOException, NumberFormatException {
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        Map<String, XYSeries> seriesMap = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            if (line == null) throw new IOException("modestats file is empty.");
            String[] headers = line.split(";");

            for (int i = 1; i < headers.length; i++) {
                // Series sort by X and reject duplicate X values, which DefaultTableXYDataset
                // requires; a repeated iteration number therefore throws.
                seriesMap.put(headers[i], new XYSeries(headers[i], true, false));
            }

            // A line with fewer fields than the header simply adds no point for the missing modes.
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(";");
                int iteration = Integer.parseInt(parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    seriesMap.get(headers[i]).add(iteration, Double.parseDouble(parts[i]));
                }
            }
        }

        for (XYSeries series : seriesMap.values()) {
            dataset.addSeries(series);
        }

        JFreeChart chart = ChartFactory.createStackedXYAreaChart(
                "Modal Split (pkm)",
                "Iteration", "Person-Kilometers", dataset
        );
        applyXYChartTheme(chart);
        return new ChartPanel(chart);
    }

    /**
     * Turns wall-clock BEGIN/END timestamps per task into durations in seconds per iteration and
     * draws them as bars. Only the part of each line before the first ";;" is read. The header
     * there names columns "BEGIN <task>" and "END <task>", and each data line's timestamps are
     * paired by those task names.
     */
    private ChartPanel createStopwatchChartPanel(File file) throws IOException {
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        Map<String, XYSeries> seriesMap = new LinkedHashMap<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String headerLine = reader.readLine();
            if (headerLine == null || !headerLine.contains(";;")) {
                throw new IOException("Invalid stopwatch header format.");
            }

            // The split at ";;" drops the rest of the header, and columns are then indexed within
            // the timestamp section only, matching how data lines are split below.
            String[] timestampHeaders = headerLine.split(";;")[0].split(";");
            Map<String, Integer> beginCols = new HashMap<>();
            Map<String, Integer> endCols = new HashMap<>();

            for (int i = 0; i < timestampHeaders.length; i++) {
                String header = timestampHeaders[i].trim();
                if (header.startsWith("BEGIN ")) {
                    String task = header.substring(6);
                    beginCols.put(task, i);
                    // The iteration's own BEGIN/END pair is recorded but gets no series, so
                    // overall iteration time is not drawn beside the tasks it contains.
                    if (!task.equals("iteration")) {
                        seriesMap.put(task, new XYSeries(task, true, false));
                    }
                } else if (header.startsWith("END ")) {
                    endCols.put(header.substring(4), i);
                }
            }

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                // Lines without the ";;" separator do not match the header layout and are skipped.
                if (!line.contains(";;")) continue;

                String[] parts = line.split(";;")[0].split(";");
                int iteration = Integer.parseInt(parts[0].trim());

                for (String task : seriesMap.keySet()) {
                    Integer beginCol = beginCols.get(task);
                    Integer endCol = endCols.get(task);
                    // A task whose columns are missing, or whose timestamps do not parse, still
                    // gets a point of 0. Every series therefore has a value at each iteration,
                    // which the shared-X table dataset expects.
                    double duration = 0;

                    if (beginCol != null && endCol != null && beginCol < parts.length && endCol < parts.length) {
                        long beginSec = parseTimestampToSeconds(parts[beginCol]);
                        long endSec = parseTimestampToSeconds(parts[endCol]);

                        if(beginSec != -1 && endSec != -1) {
                            // An end before the begin is read as crossing midnight: begin 23:59:50
                            // (86390 s) and end 00:00:10 (10 s) give 10 + 86400 − 86390 = 20
                            // seconds.
                            if (endSec < beginSec) {
                                endSec += 24 * 3600;
                            }
                            duration = endSec - beginSec;
                        }
                    }
                    seriesMap.get(task).add(iteration, duration);
                }
            }
        }

        for (XYSeries series : seriesMap.values()) {
            dataset.addSeries(series);
        }

        NumberAxis domainAxis = new NumberAxis("Iteration");
        NumberAxis rangeAxis = new NumberAxis("Time (seconds)");
        XYBarRenderer renderer = new XYBarRenderer();

        // The plot is built by hand with a plain XYBarRenderer, so applyXYChartTheme sets its bar
        // style and colours.
        XYPlot plot = new XYPlot(dataset, domainAxis, rangeAxis, renderer);
        // The final true turns the legend on, which the theme then styles.
        JFreeChart chart = new JFreeChart("Stopwatch Timings per Iteration", JFreeChart.DEFAULT_TITLE_FONT, plot, true);

        applyXYChartTheme(chart);

        return new ChartPanel(chart);
    }

    /**
     * Converts a timestamp string (HH:mm:ss) to the total number of seconds.
     * @param timestamp The timestamp to convert.
     * @return The number of seconds, or -1 if parsing fails.
     */
    private long parseTimestampToSeconds(String timestamp) {
        if (timestamp == null || timestamp.trim().isEmpty()) {
            return -1;
        }
        try {
            // Only whole-second H:M:S values parse; "01:02:03" gives 3723, while fractional
            // seconds such as "03.5" fail Long.parseLong and give -1.
            String[] parts = timestamp.split(":");
            if (parts.length != 3) {
                return -1;
            }
            long hours = Long.parseLong(parts[0]);
            long minutes = Long.parseLong(parts[1]);
            long seconds = Long.parseLong(parts[2]);
            return hours * 3600 + minutes * 60 + seconds;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void revalidateAndRepaint() {
        revalidate();
        repaint();
    }

    /**
     * Applies the shared theme and then per-renderer styling, chosen by the renderer's runtime
     * type: stacked area charts get colours only, bar charts also lose shading and shadows, and
     * line charts show point markers. Colours come from CHART_COLORS by series index.
     */
    private void applyXYChartTheme(JFreeChart chart) {
        applyChartTheme(chart);
        XYPlot plot = chart.getXYPlot();
        var renderer = plot.getRenderer();

        if (renderer instanceof StackedXYAreaRenderer || renderer instanceof StackedXYAreaRenderer2) {
            for (int i = 0; i < plot.getDataset().getSeriesCount(); i++) {
                renderer.setSeriesPaint(i, CHART_COLORS[i % CHART_COLORS.length]);
            }
        } else if (renderer instanceof XYBarRenderer) {
            XYBarRenderer barRenderer = (XYBarRenderer) renderer;
            barRenderer.setBarPainter(new StandardXYBarPainter());
            barRenderer.setShadowVisible(false);
            // A margin of 0.2 trims each bar's width, leaving visible gaps between adjacent
            // iterations.
            barRenderer.setMargin(0.2);
            for (int i = 0; i < plot.getDataset().getSeriesCount(); i++) {
                barRenderer.setSeriesPaint(i, CHART_COLORS[i % CHART_COLORS.length]);
            }
        }
        else if (renderer instanceof XYLineAndShapeRenderer) {
            // When the first series has at most one point, lines are hidden for every series so
            // that only markers show. A dataset with no series leaves nothing to style.
            var singlePoint = plot.getDataset().getSeriesCount() > 0 && plot.getDataset().getItemCount(0) <= 1;
            for (int i = 0; i < plot.getDataset().getSeriesCount(); i++) {
                renderer.setSeriesPaint(i, CHART_COLORS[i % CHART_COLORS.length]);
                ((XYLineAndShapeRenderer) renderer).setSeriesShapesVisible(i, true);
                if (singlePoint) {
                    ((XYLineAndShapeRenderer) renderer).setSeriesLinesVisible(i, false);
                }
            }
        }
    }

    /**
     * Matches the chart to the current look-and-feel colours and label font from UIManager. The
     * axis styling runs only for XY plots, so the category bar chart built for pivots receives
     * just the chart-level settings.
     */
    private void applyChartTheme(JFreeChart chart) {
        chart.setAntiAlias(true);
        chart.setBorderVisible(false);

        Color bg = UIManager.getColor("Panel.background");
        Color fg = UIManager.getColor("Label.foreground");
        Font font = UIManager.getFont("Label.font");

        chart.setBackgroundPaint(bg);
        chart.getTitle().setPaint(fg);
        chart.getTitle().setFont(font.deriveFont(Font.BOLD, 14f));
        if (chart.getLegend() != null) {
            chart.getLegend().setBackgroundPaint(bg);
            chart.getLegend().setItemPaint(fg);
            chart.getLegend().setBorder(0, 0, 0, 0);
        }

        if (chart.getPlot() instanceof XYPlot) {
            XYPlot plot = chart.getXYPlot();
            plot.setOutlineVisible(false);
            plot.setBackgroundPaint(bg);
            plot.setDomainGridlinePaint(UIManager.getColor("Component.borderColor"));
            plot.setRangeGridlinePaint(UIManager.getColor("Component.borderColor"));

            NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
            // Integer tick units keep the iteration axis on whole numbers. The cast assumes a
            // NumberAxis, which every XY chart built in this class uses.
            domainAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
            domainAxis.setLabelPaint(fg);
            domainAxis.setTickLabelPaint(fg);

            NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
            rangeAxis.setLabelPaint(fg);
            rangeAxis.setTickLabelPaint(fg);
        }
    }

    /**
     * Returns one file in the directory whose name ends with the suffix, or null when the
     * directory is missing, unreadable or has no match. Only the directory's own entries are
     * searched.
     */
    private File findFileBySuffix(File directory, String suffix) {
        if (directory == null || !directory.isDirectory()) return null;
        File[] matchingFiles = directory.listFiles((dir, name) -> name.endsWith(suffix));
        return (matchingFiles != null && matchingFiles.length > 0) ? matchingFiles[0] : null;
    }

    /**
     * Shows File entries by their name alone instead of the full path that File.toString gives;
     * other entries such as the "-None-" String keep the default text.
     */
    private static class ScenarioComboBoxRenderer extends BasicComboBoxRenderer {
        private static final long serialVersionUID = 1L;
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof File) {
                setText(((File) value).getName());
            }
            return this;
        }
    }

    /**
     * Pairs a run directory with the label shown in the combo, which comes from toString. Equality
     * and hash depend only on the directory, so two items for the same folder match whatever their
     * labels are.
     */
    private static class RunDirectoryItem {
        private final File directory;
        private final String displayName;
        public RunDirectoryItem(File directory, String displayName) {
            this.directory = directory;
            this.displayName = displayName;
        }
        public File getDirectory() {
            return directory;
        }
        @Override
        public String toString() {
            return displayName;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            RunDirectoryItem that = (RunDirectoryItem) obj;
            return Objects.equals(directory, that.directory);
        }
        @Override
        public int hashCode() {
            return Objects.hash(directory);
        }
    }

    /**
     * Runs one pivot request: doInBackground loads and groups the trip data off the event thread
     * and builds the table model and chart, and done puts them into the components passed in or
     * reports cancellation or an error. The result array holds the model at index 0 and the chart
     * at index 1.
     */
    private class PivotTableWorker extends SwingWorker<Object[], Void> {
        private final File tripFile;
        private final List<String> rowFields;
        private final String valueField;
        private final String aggMethod;
        private final JTable table;
        private final ChartPanel chartPanel;
        private final JButton generateButton;
        private final JLabel statusLabel;
        private final JProgressBar progressBar;
        private final JButton cancelButton;

        public PivotTableWorker(File tripFile, List<String> rowFields, String valueField, String aggMethod,
                                JTable table, ChartPanel chartPanel, JButton generateButton, JLabel statusLabel,
                                JProgressBar progressBar, JButton cancelButton) {
            this.tripFile = tripFile;
            this.rowFields = rowFields;
            this.valueField = valueField;
            this.aggMethod = aggMethod;
            this.table = table;
            this.chartPanel = chartPanel;
            this.generateButton = generateButton;
            this.statusLabel = statusLabel;
            this.progressBar = progressBar;
            this.cancelButton = cancelButton;
        }

        @Override
        protected Object[] doInBackground() throws Exception {
            // The trip file is read again on every Generate click, so changes to the file show up
            // in the next result.
            List<Map<String, String>> tripData = loadTripData(tripFile);
            Map<String, Double> pivotData = pivot(tripData, rowFields, valueField, aggMethod);

            String header = String.join(" | ", rowFields);
            Vector<String> headers = new Vector<>(Arrays.asList(header, aggMethod));
            Vector<Vector<Object>> data = new Vector<>();

            // Rows are sorted by group key in plain String order, so "bike | home" comes before
            // "car | home".
            pivotData.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        Vector<Object> row = new Vector<>();
                        row.add(entry.getKey());
                        row.add(entry.getValue());
                        data.add(row);
                    });

            TableModel model = new DefaultTableModel(data, headers);
            // Returns null when the model has no rows, and done then passes that null on to the
            // chart panel, leaving it empty.
            JFreeChart chart = createPivotChart(model);
            return new Object[]{model, chart};
        }

        @Override
        protected void done() {
            try {
                // With cancel(true) the future reports cancelled even while the background read is
                // still stopping, so this branch clears the output without calling get.
                if (isCancelled()) {
                    statusLabel.setText("Operation cancelled by user.");
                    table.setModel(new DefaultTableModel());
                    chartPanel.setChart(null);
                } else {
                    Object[] result = get();
                    TableModel model = (TableModel) result[0];
                    JFreeChart chart = (JFreeChart) result[1];

                    table.setModel(model);
                    chartPanel.setChart(chart);
                    statusLabel.setText("Done. " + table.getRowCount() + " rows generated.");
                }
            } catch (Exception e) {
                // get wraps a failure from doInBackground in an ExecutionException, so the cause
                // shows whether an interrupt ended the work.
                if (e.getCause() instanceof InterruptedException) {
                    statusLabel.setText("Operation cancelled by user.");
                } else {
                    e.printStackTrace();
                    statusLabel.setText("Error: " + e.getMessage());
                }
                table.setModel(new DefaultTableModel());
                chartPanel.setChart(null);
            } finally {
                progressBar.setVisible(false);
                cancelButton.setVisible(false);
                generateButton.setEnabled(true);
            }
        }

        /**
         * Builds a single-series vertical bar chart with one bar per group key, taking labels from
         * column 0 and values from column 1 of the model. The legend is off because there is only
         * one series.
         */
        private JFreeChart createPivotChart(TableModel model) {
            if (model.getRowCount() == 0 || model.getColumnCount() <= 1) {
                return null;
            }

            DefaultCategoryDataset dataset = new DefaultCategoryDataset();
            String seriesName = model.getColumnName(1);

            for (int row = 0; row < model.getRowCount(); row++) {
                // The casts match the model built in doInBackground: the key column holds Strings
                // and the value column holds Doubles.
                String categoryName = (String) model.getValueAt(row, 0);
                Number value = (Number) model.getValueAt(row, 1);
                dataset.addValue(value, seriesName, categoryName);
            }

            // For Count, the title omits the value field because it played no part; for example,
            // Average with trav_time gives "Trip Analysis: Average of trav_time".
            String chartTitle = "Trip Analysis: " + aggMethod + ("Count".equals(aggMethod) ? "" : " of " + valueField);
            String xAxisLabel = String.join(" | ", rowFields);
            JFreeChart barChart = ChartFactory.createBarChart(chartTitle, xAxisLabel, aggMethod, dataset, PlotOrientation.VERTICAL, false, true, false);

            applyChartTheme(barChart);

            CategoryPlot plot = barChart.getCategoryPlot();
            if (plot.getRenderer() instanceof BarRenderer) {
                BarRenderer renderer = (BarRenderer) plot.getRenderer();
                renderer.setBarPainter(new StandardBarPainter());
                renderer.setShadowVisible(false);
                renderer.setItemMargin(0.2);
            }
            // The single series always takes the first palette colour.
            plot.getRenderer().setSeriesPaint(0, CHART_COLORS[0]);

            return barChart;
        }
    }
}
