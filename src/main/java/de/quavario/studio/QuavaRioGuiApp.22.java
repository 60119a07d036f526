/*
 * Builds the main window's whole menu bar for a desktop editor of transport simulation scenarios.
 * It covers networks, transit schedules, vehicles, populations, facilities, counts, DRT data,
 * trips, legs and persons from CSV, polygons, XY-time points and annotations. setupMenuBar creates
 * each top-level menu in turn and wires every item to a handler method of this frame, so the menu
 * code only routes user choices while loading, editing and export happen in those handlers. Many
 * menus attach a MenuListener that checks the loaded data each time the menu opens and enables
 * items then, not at build time. networkPanel must already be set when the bar is built, because
 * several items read its managers and flags while being created.
 */
package de.quavario.studio;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.annotations.EditorDialogAnnotations;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.demo.DemoTourGuide;
import de.quavario.studio.diffMapNetwork.EditorDialogNetworkComparisonTable;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.help.Handbook;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.objectAttributes.ObjectAttributesImporter;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogLegs;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPersonsCsv;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPolygons;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogTrips;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonGeoprocessingActions;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.EditorDialogXyTime;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.geotools.api.referencing.FactoryException;

/**
 * The frame also receives map selection changes as a QuavaRioPanel.SelectionListener. Its
 * fields hold the menu items and dialogs that setupMenuBar creates, so other handlers can still
 * reach them after the builder has returned.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    private ScenarioFilesPanel scenarioFilesPanel;
    /**
     * Each editor dialog field stays null until its dialog is opened. The delete actions below
     * dispose an open dialog and set the field back to null, so the next open starts from the
     * cleared data instead of showing rows that no longer exist.
     */
    private EditorDialogAnnotations annotationsDialog = null;
    private EditorDialogDrtArea drtAreaDialog = null;
    private EditorDialogXyTime xyTimeDialog = null;
    private EditorDialogPolygons polygonsDialog = null;
    private EditorDialogNetworkComparisonTable networkComparisonTableDialog = null;
    /**
     * Per-user preferences node chosen by the package of this class. The Working Directory submenu
     * stores a boolean under the key saveWorkingDirForNextSession here; when the key is absent it
     * is read as false.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
    /**
     * Disabled menu items used only as read-only labels. They show the current JAR path, working
     * directory and scenario name, and their text is changed in place rather than the menus being
     * rebuilt.
     */
    private JMenuItem matsimJarPathLabel;
    private JMenuItem workingDirectoryLabel;
    private JMenuItem scenarioNameLabel;
    private QuavaRioPanel networkPanel;
    private AnnotationManager annotationManager;
    /**
     * Items kept as fields rather than locals, so code outside setupMenuBar can still enable,
     * disable or relabel them once the menu bar exists.
     */
    private JMenuItem exportAnnotationsItem;
    private JMenuItem importAnnotationsItem;
    private JMenuItem exportDrtAreaItem;
    private JMenuItem saveDrtStopsItem;
    private JMenuItem exportPolygonsItem;
    /**
     * Sliders keyed by string, kept in insertion order by the LinkedHashMap. The XY-time delete
     * action empties this map before it replaces the layers, so no slider entry survives for a
     * layer that was dropped.
     */
    private final Map<String, JSlider> xyTimeScaleSliders = new LinkedHashMap<>();
    /**
     * Log area for the session. Every action in this method appends a message that begins with a
     * newline, so the messages pile up one per line below the earlier text.
     */
    private JTextArea infoTextArea;
    private JMenuItem exportPopulationItem;
    private JMenuItem exportFacilitiesItem;
    private JMenuItem exportScheduleItem;
    private JMenuItem exportVehiclesItem;
    private JMenuItem loadScheduleItem;
    private JMenuItem loadVehiclesItem;
    private JMenuItem loadTrainStatesItem;
    private JMenuItem loadDynamicLinkAttributesItem;
    private JMenuItem saveNormalVehiclesItem;
    private JMenuItem saveDrtVehiclesItem;
    private JMenuItem editNetworkItem;
    private JMenuItem editSchedulesItem;
    private JMenuItem editVehiclesItem;
    private JMenuItem editPopulationItem;
    private EditorDialogTrips tripsDialog = null;

    private EditorDialogLegs legsDialog = null;
    private EditorDialogPersonsCsv personsCsvDialog = null;
    private JMenuItem customJarPathLabel;
    private JMenuItem exportNetworkGpkgItem;
    private JMenuItem saveCountsItem;
    /**
     * May be null. Every recording call below checks it first, and the deletion itself still runs
     * when it is null; the change is then simply not undoable.
     */
    private UndoRedoManager undoRedoManager;
    /**
     * workingDirectory is the scenario folder and baseWorkingDirectory the folder the user set.
     * When the two are equal, the Scenario Name label shows Not set; otherwise it shows the last
     * path part of workingDirectory.
     */
    private String workingDirectory;
    private String baseWorkingDirectory;
    private JMenuItem exportNetworkMenuItem;
    private JMenuItem clearAllDataItem;
    private JMenuItem setWorkingDirectoryItem;
    private JMenuItem loadPopulationItem;
    /**
     * Kept as a field because rebuildFlyToViewMenu fills it. It is created and filled while the
     * View menu is being built.
     */
    private JMenu flyToViewMenu;
    /**
     * Geometry actions reached through polygonTools(), which supplies the Geometry Tools submenu
     * of the Polygons menu.
     */
    private PolygonGeoprocessingActions polygonTools;

    /**
     * Builds the menus in a fixed order and installs the bar only at the end. Items referenced
     * from a listener or lambda are created before that listener, because Java lets such code
     * capture only locals already declared. networkPanel must be non-null when this runs, since
     * the comparison manager and the scale bar, north arrow and legend flags are read from it
     * here. infoTextArea and annotationManager are read only later, when an action fires.
     */
    private void setupMenuBar() {
        JMenuBar menuBar = new ResponsiveMenuBar();
        JMenu fileMenu = new JMenu("File");

        JMenuItem openNewSessionItem = new JMenuItem("Open New Session");
        // Starts a separate session through openNewInstance; the scenario loaded in this window is
        // left as it is.
        openNewSessionItem.addActionListener(e -> openNewInstance());
        fileMenu.add(openNewSessionItem);
        fileMenu.addSeparator();

        JMenuItem openProjectFileItem = new JMenuItem("Open Project File...");
        openProjectFileItem.setToolTipText("Open a single QuavaRio project file (*.msproj) that bundles a whole scenario.");
        openProjectFileItem.addActionListener(e -> openProjectFile());
        fileMenu.add(openProjectFileItem);

        JMenuItem saveProjectFileItem = new JMenuItem("Save Project File...");
        saveProjectFileItem.setToolTipText("Save the entire currently loaded scenario (incl. processed events and styles) into a single project file (*.msproj).");
        saveProjectFileItem.addActionListener(e -> saveProjectFile());
        fileMenu.add(saveProjectFileItem);

        fileMenu.addSeparator();
        // Working Directory submenu: a disabled label with the current path, a Set/Change item
        // that calls setWorkingDirectory, and a checkbox whose state persists across sessions.
        JMenu workingDirectoryMenu = new JMenu("Working Directory");
        workingDirectoryLabel = new JMenuItem("Not set");
        workingDirectoryLabel.setEnabled(false);
        workingDirectoryMenu.add(workingDirectoryLabel);
        workingDirectoryMenu.addSeparator();
        setWorkingDirectoryItem = new JMenuItem("Set/Change...");
        setWorkingDirectoryItem.addActionListener(e -> setWorkingDirectory());
        workingDirectoryMenu.add(setWorkingDirectoryItem);
        workingDirectoryMenu.addSeparator();
        JCheckBoxMenuItem saveWorkingDirItem = new JCheckBoxMenuItem("Save for next Session");
        // The checkbox starts from the stored preference, which is false on the first run, and
        // writes its new state back on every click.
        boolean saveDirEnabled = prefs.getBoolean("saveWorkingDirForNextSession", false);
        saveWorkingDirItem.setSelected(saveDirEnabled);
        saveWorkingDirItem.addActionListener(e -> {
            prefs.putBoolean("saveWorkingDirForNextSession", saveWorkingDirItem.isSelected());
            // Unchecking the option also calls WorkingDirectoryStartupDecision.forget with the
            // same preferences node. Checking it stores only the flag itself.
            if(!saveWorkingDirItem.isSelected()){
                WorkingDirectoryStartupDecision.forget(prefs);
            }
        });
        workingDirectoryMenu.add(saveWorkingDirItem);
        fileMenu.add(workingDirectoryMenu);
        // Scenario Name submenu, built like the Working Directory one: a disabled label that the
        // code at the end of this method sets from workingDirectory, and a Set/Change item that
        // calls setScenarioName.
        JMenu scenarioNameMenu = new JMenu("Scenario Name");
        scenarioNameLabel = new JMenuItem("Not set");
        scenarioNameLabel.setEnabled(false);
        scenarioNameMenu.add(scenarioNameLabel);
        scenarioNameMenu.addSeparator();
        JMenuItem setScenarioNameItem = new JMenuItem("Set/Change...");
        setScenarioNameItem.addActionListener(e -> setScenarioName());
        scenarioNameMenu.add(setScenarioNameItem);
        fileMenu.add(scenarioNameMenu);
        fileMenu.addSeparator();
        JMenu importMenu = new JMenu("Import");

        JMenuItem loadDirectoryItem = new JMenuItem("Load Directory...");
        loadDirectoryItem.addActionListener(e -> {
            // Every chooser in this method comes from createFileChooser and is then given its own
            // title, selection mode and filters just before it is shown. Cancelling any chooser
            // leaves the scenario untouched.
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load Directory");
            // With DIRECTORIES_ONLY the chooser returns a folder. loadDirectory then receives that
            // folder as a File and reads whatever scenario files it finds there.
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // allow only directories
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File dir = fc.getSelectedFile();
                loadDirectory(dir);
            }
        });
        importMenu.add(loadDirectoryItem);

        importMenu.addSeparator();
        JMenuItem loadNetworkItem = new JMenuItem("Load Network...");
        loadNetworkItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load MATSim Network File");
            // FileNameExtensionFilter tests only the part after the last dot. So network.xml.gz
            // passes through the gz entry and network.xml through the xml entry, but any other .gz
            // file is accepted as well.
            fc.setFileFilter(new FileNameExtensionFilter("MATSim Network Files (*.xml, *.xml.gz)", "xml", "gz"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The callback passed here is empty, so a load started from the menu does nothing
                // further once loadNetworkFromFile has finished.
                loadNetworkFromFile(fc.getSelectedFile(), ok -> {});
            }
        });
        importMenu.add(loadNetworkItem);
        JMenuItem loadChangeEventsItem = new JMenuItem("Load Network Change Events...");
        loadChangeEventsItem.setToolTipText("Load a MATSim network change events file into a network; a network has one set of change events, so a file replaces the ones it has");
        // Change events and traffic signals are loaded by their own dialog methods, which ask for
        // the target network themselves. The signals loader gets a null argument here.
        loadChangeEventsItem.addActionListener(e -> loadNetworkChangeEventsFileDialog());
        importMenu.add(loadChangeEventsItem);
        JMenuItem loadSignalsItem = new JMenuItem("Load Traffic Signals...");
        loadSignalsItem.setToolTipText("Load MATSim signal files (signal systems, groups, control, yellow (amber) and intergreen times) into a network");
        loadSignalsItem.addActionListener(e -> loadSignalFilesDialog(null));
        importMenu.add(loadSignalsItem);
        JMenuItem loadCountsItem = new JMenuItem("Load Counts...");
        loadCountsItem.setToolTipText("Load one or more MATSim counts files; each additional file can become its own layer");
        loadCountsItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load Counts File(s)");
            // Multi-selection is on. If the chooser reports no selected files, the single
            // getSelectedFile path is used instead. Otherwise all chosen files go as a list to
            // loadCountsFiles with a null second argument; picking three files gives a list of
            // three.
            fc.setMultiSelectionEnabled(true);
            fc.setFileFilter(new FileNameExtensionFilter("Counts Files (*.xml, *.xml.gz)", "xml", "gz"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File[] selected = fc.getSelectedFiles();
                if (selected == null || selected.length == 0) {
                    loadCountsFile(fc.getSelectedFile());
                } else {
                    loadCountsFiles(java.util.Arrays.asList(selected), null);
                }
            }
        });
        importMenu.add(loadCountsItem);
        importMenu.addSeparator();
        // The transit schedule and transit vehicles load items are stored in fields, unlike most
        // import items, so their enabled state can be changed after the menu is built.
        loadScheduleItem = new JMenuItem("Load Transit Schedule...");
        loadScheduleItem.addActionListener(e -> loadTransitScheduleFromFileDialog());
        importMenu.add(loadScheduleItem);

        loadVehiclesItem = new JMenuItem("Load Transit Vehicles...");
        loadVehiclesItem.addActionListener(e -> loadVehiclesFromFileDialog());
        importMenu.add(loadVehiclesItem);
        importMenu.addSeparator();
        JMenuItem loadVisumItem = new JMenuItem("Load Network/Schedule from PTV Visum (.net)...");
        // The two importers for external network files accept only the .net and .att extensions
        // respectively, and each passes its chosen file on with a null second argument.
        loadVisumItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load PTV Visum .net File");
            fc.setFileFilter(new FileNameExtensionFilter("PTV Visum Files (*.net)", "net"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                loadVisumFile(fc.getSelectedFile(), null);
            }
        });
        importMenu.add(loadVisumItem);
        JMenuItem loadVisumAttItem = new JMenuItem("Load Network Attributes from PTV Visum (.att)...");
        loadVisumAttItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load PTV Visum .att File");
            fc.setFileFilter(new FileNameExtensionFilter("PTV Visum Attribute Files (*.att)", "att"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                loadVisumAttFile(fc.getSelectedFile(), null);
            }
        });
        importMenu.add(loadVisumAttItem);
        importMenu.addSeparator();
        loadPopulationItem = new JMenuItem("Load Population/Plans...");
        // Population, households and facilities each go through a dialog method of this frame. The
        // households loader adds its data to a population that is already loaded, according to its
        // tooltip.
        loadPopulationItem.addActionListener(e -> loadPopulationFileDialog());
        importMenu.add(loadPopulationItem);
        JMenuItem loadHouseholdsItem = new JMenuItem("Load Households...");
        loadHouseholdsItem.setToolTipText("Load a MATSim households file into a population");
        loadHouseholdsItem.addActionListener(e -> loadHouseholdsFileDialog());
        importMenu.add(loadHouseholdsItem);
        JMenuItem loadFacilitiesItem = new JMenuItem("Load Facilities...");
        loadFacilitiesItem.addActionListener(e -> loadFacilitiesFileDialog());
        importMenu.add(loadFacilitiesItem);
        JMenuItem loadNormalVehiclesItem = new JMenuItem("Load Vehicles...");
        // Normal vehicles are read by loadNormalVehiclesFile. DRT vehicles use the same xml/gz
        // filter but a separate loader, loadDrtVehiclesFile, further down.
        loadNormalVehiclesItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load MATSim Normal Vehicles File");
            fc.setFileFilter(new FileNameExtensionFilter("Vehicles Files (*.xml, *.xml.gz)", "xml", "gz"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                loadNormalVehiclesFile(fc.getSelectedFile(), null);
            }
        });
        importMenu.add(loadNormalVehiclesItem);
        importMenu.addSeparator();
        JMenuItem loadXyTimeItem = new JMenuItem("Load XY-Time CSV...");
        loadXyTimeItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load XY-Time CSV");
            // XY-time files may be plain or gzipped CSV. Because the filter checks only the last
            // extension, a name such as points.csv.gz is accepted through gz.
            fc.setFileFilter(new FileNameExtensionFilter("CSV files (*.csv, *.csv.gz)", "csv", "gz"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                loadXyTimeFile(fc.getSelectedFile(), null);
            }
        });
        importMenu.add(loadXyTimeItem);
        importMenu.addSeparator();
        JMenuItem loadTripsItem = new JMenuItem("Load Trips CSV...");
        // The trips, legs and persons CSV imports are delegated to action methods that handle
        // their own file choice and column setup.
        loadTripsItem.addActionListener(e -> loadTripsAction());
        importMenu.add(loadTripsItem);
        JMenuItem loadLegsItem = new JMenuItem("Load Legs CSV...");
        loadLegsItem.addActionListener(e -> loadLegsAction());
        importMenu.add(loadLegsItem);
        JMenuItem loadPolygonsItem = new JMenuItem("Load Polygons (.shp/.gpkg)...");
        loadPolygonsItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load Shapefile");
            fc.setFileFilter(new FileNameExtensionFilter("Shapefiles", "shp"));
            fc.setFileFilter(new FileNameExtensionFilter("GeoPackage", "gpkg"));

            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                loadPolygonsFile(fc.getSelectedFile());
            }
        });
        importMenu.add(loadPolygonsItem);
        JMenuItem loadPersonsCsvItem = new JMenuItem("Load Persons CSV...");
        loadPersonsCsvItem.addActionListener(e -> loadPersonsCsvAction());
        importMenu.add(loadPersonsCsvItem);

        importMenu.addSeparator();
        JMenuItem loadDrtVehiclesItem = new JMenuItem("Load DRT Vehicles...");
        loadDrtVehiclesItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load MATSim DRT Vehicles File");
            fc.setFileFilter(new FileNameExtensionFilter("Vehicles Files (*.xml, *.xml.gz)", "xml", "gz"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                loadDrtVehiclesFile(fc.getSelectedFile(), null);
            }
        });
        importMenu.add(loadDrtVehiclesItem);
        JMenuItem loadDrtAreaItem = new JMenuItem("Load DRT Area...");
        loadDrtAreaItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load DRT Area from Spatial File");
            // Unlike the other choosers here, this one adds its filters as choices and keeps the
            // accept-all filter. The user can switch between GeoPackage, Shapefile and any file,
            // and the chosen file goes to loadDrtAreaFile either way.
            fc.addChoosableFileFilter(new FileNameExtensionFilter("GeoPackage (*.gpkg)", "gpkg"));
            fc.addChoosableFileFilter(new FileNameExtensionFilter("ESRI Shapefile (*.shp)", "shp"));
            fc.setAcceptAllFileFilterUsed(true);
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                loadDrtAreaFile(fc.getSelectedFile());
            }
        });
        importMenu.add(loadDrtAreaItem);
        JMenuItem loadDrtStopsItem = new JMenuItem("Load DRT Stops...");
        loadDrtStopsItem.addActionListener(e -> loadDrtStopsFromFileDialog());
        importMenu.add(loadDrtStopsItem);
        JMenuItem loadDrtLegsItem = new JMenuItem("Load DRT Legs CSV...");
        loadDrtLegsItem.setToolTipText("MATSim output_drt_legs_<mode>.csv — one DRT mode per file, each becomes its own layer");
        loadDrtLegsItem.addActionListener(e -> loadDrtLegsAction());
        importMenu.add(loadDrtLegsItem);
        JMenuItem loadDrtVehicleStatsItem = new JMenuItem("Load DRT Vehicle Statistics CSV...");
        loadDrtVehicleStatsItem.setToolTipText("MATSim <runId>.drt_vehicle_stats_<mode>.csv — only the last iteration is used");
        // One method serves both DRT statistics importers: true selects the vehicle statistics
        // file and false the customer statistics file.
        loadDrtVehicleStatsItem.addActionListener(e -> loadDrtIterationStatsAction(true));
        importMenu.add(loadDrtVehicleStatsItem);
        JMenuItem loadDrtCustomerStatsItem = new JMenuItem("Load DRT Customer Statistics CSV...");
        loadDrtCustomerStatsItem.setToolTipText("MATSim <runId>.drt_customer_stats_<mode>.csv — supplies rejections and rejection rate");
        loadDrtCustomerStatsItem.addActionListener(e -> loadDrtIterationStatsAction(false));
        importMenu.add(loadDrtCustomerStatsItem);
        importMenu.addSeparator();
        importAnnotationsItem = new JMenuItem("Load Annotations...");
        // Annotations, Railsim train states, dynamic link attributes and events each have a
        // dedicated loader method. The events loader is the one whose options feed the network and
        // transit demand analyses offered in later menus.
        importAnnotationsItem.addActionListener(e -> loadAnnotations());
        importMenu.add(importAnnotationsItem);
        importMenu.addSeparator();
        loadTrainStatesItem = new JMenuItem("Load Railsim Train States...");
        loadTrainStatesItem.addActionListener(e -> loadTrainStatesFile());
        importMenu.add(loadTrainStatesItem);
        loadDynamicLinkAttributesItem = new JMenuItem("Load Dynamic Link Attributes...");
        loadDynamicLinkAttributesItem.addActionListener(e -> loadDynamicLinkAttributesFile());
        importMenu.add(loadDynamicLinkAttributesItem);
        importMenu.addSeparator();
        JMenuItem loadEventsItem = new JMenuItem("Load Events...");
        loadEventsItem.addActionListener(e ->  loadEventsFile());
        importMenu.add(loadEventsItem);
        importMenu.addSeparator();
        JMenuItem loadObjectAttributesItem = new JMenuItem("Load Object Attributes...");
        loadObjectAttributesItem.setToolTipText("Add the attributes of a separate MATSim object attributes file to the persons, links, nodes, facilities, stops or vehicles of a loaded layer");
        loadObjectAttributesItem.addActionListener(e -> {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Load Object Attributes File");
            fc.setFileFilter(new FileNameExtensionFilter("Object Attributes (*.xml, *.xml.gz)", "xml", "gz"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The importer gets this frame as owner, the chosen file and a null third
                // argument. It adds the file's attributes to objects of a layer that is already
                // loaded.
                ObjectAttributesImporter.importFile(this, fc.getSelectedFile(), null);
            }
        });
        importMenu.add(loadObjectAttributesItem);
        importMenu.addSeparator();
        JMenuItem loadViewsItem = new JMenuItem("Load Views from File...");
        // The same view and style loaders are also offered in the View and Styles menus. Every
        // route calls the same handler, so they behave alike.
        loadViewsItem.addActionListener(e -> loadViewsFromFileDialog());
        importMenu.add(loadViewsItem);
        JMenuItem loadStylesItem = new JMenuItem("Load Styles from File...");
        loadStylesItem.addActionListener(e -> loadGraphicSettingsFromDialog());
        importMenu.add(loadStylesItem);

        fileMenu.add(importMenu);

        JMenu exportMenu = new JMenu("Export");
        // Each time Export opens, setControlsEnabled runs with the result of editNetworkHasData.
        // Item states therefore follow the data loaded since the menu was last opened, not the
        // state when it was built.
        exportMenu.addMenuListener(new javax.swing.event.MenuListener() {
            @Override
            public void menuSelected(javax.swing.event.MenuEvent e) {
                setControlsEnabled(editNetworkHasData());
            }

            @Override
            public void menuDeselected(javax.swing.event.MenuEvent e) {
            }

            @Override
            public void menuCanceled(javax.swing.event.MenuEvent e) {
            }
        });

        exportNetworkMenuItem = new JMenuItem("Export Network...");
        exportNetworkMenuItem.addActionListener(e -> exportNetworkToFile());
        exportMenu.add(exportNetworkMenuItem);

        exportNetworkGpkgItem = new JMenuItem("Export Network as GPKG...");
        exportNetworkGpkgItem.addActionListener(e -> exportNetworkToGpkg());
        exportMenu.add(exportNetworkGpkgItem);
        JMenuItem exportChangeEventsItem = new JMenuItem("Export Network Change Events...");
        exportChangeEventsItem.addActionListener(e -> exportNetworkChangeEventsDialog());
        exportMenu.add(exportChangeEventsItem);
        JMenuItem exportSignalsItem = new JMenuItem("Export Traffic Signals...");
        exportSignalsItem.setToolTipText("Write the signal files of a network into a folder");
        exportSignalsItem.addActionListener(e -> exportSignalsDialog());
        exportMenu.add(exportSignalsItem);
        saveCountsItem = new JMenuItem("Export Counts...");
        saveCountsItem.addActionListener(e -> exportCounts());
        exportMenu.add(saveCountsItem);

        exportMenu.addSeparator();
        exportScheduleItem = new JMenuItem("Export Transit Schedule...");
        // Any exception from the schedule export is caught and only printed to standard error, so
        // from this handler a failed export gives no message in the window.
        exportScheduleItem.addActionListener(ae -> {
            try {
                saveTransitScheduleToFileDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        exportMenu.add(exportScheduleItem);
        exportVehiclesItem = new JMenuItem("Export Transit Vehicles...");
        exportVehiclesItem.addActionListener(e -> saveVehiclesToFileDialog());
        exportMenu.add(exportVehiclesItem);

        exportMenu.addSeparator();
        exportPopulationItem = new JMenuItem("Export Population/Plans...");
        exportPopulationItem.addActionListener(e -> savePopulationToFileDialog());
        exportMenu.add(exportPopulationItem);

        JMenuItem exportHouseholdsItem = new JMenuItem("Export Households...");
        exportHouseholdsItem.addActionListener(e -> exportHouseholdsDialog());
        exportMenu.add(exportHouseholdsItem);

        // Enables the items that need change events, signals or households
        exportMenu.addMenuListener(new javax.swing.event.MenuListener() {
            // This second listener on the same menu also runs when Export opens. The three items
            // it sets are locals of this method, so only this listener can reach them; each is
            // enabled only when some network has change events or signals, or some population has
            // households.
            @Override public void menuSelected(javax.swing.event.MenuEvent e) {
                exportChangeEventsItem.setEnabled(hasAnyNetworkChangeEvents());
                exportSignalsItem.setEnabled(hasAnySignals());
                exportHouseholdsItem.setEnabled(hasAnyHouseholds());
            }
            @Override public void menuDeselected(javax.swing.event.MenuEvent e) {}
            @Override public void menuCanceled(javax.swing.event.MenuEvent e) {}
        });

        exportFacilitiesItem = new JMenuItem("Export Facilities...");
        exportFacilitiesItem.addActionListener(ae -> saveFacilitiesToFileDialog());
        exportMenu.add(exportFacilitiesItem);

        saveNormalVehiclesItem = new JMenuItem("Export Vehicles...");
        saveNormalVehiclesItem.addActionListener(e -> {
            // The user picks which vehicles layer is written.
            VehiclesManager vm = chooseVehiclesLayer("Export which vehicles layer?", "Export Vehicles");
            // A null choice from chooseVehiclesLayer writes nothing. Otherwise the chosen layer
            // goes to the generic vehicles writer with the label Normal.
            if (vm != null) {
                saveGenericVehiclesToFileDialog(vm, "Normal");
            }
        });
        exportMenu.add(saveNormalVehiclesItem);
        exportMenu.addSeparator();
        saveDrtVehiclesItem = new JMenuItem("Export DRT Vehicles...");
        saveDrtVehiclesItem.addActionListener(e -> saveDrtVehiclesToFileDialog());
        exportMenu.add(saveDrtVehiclesItem);

        exportDrtAreaItem = new JMenuItem("Export DRT Area(s)...");
        exportDrtAreaItem.addActionListener(e -> exportDrtArea());
        exportMenu.add(exportDrtAreaItem);

        saveDrtStopsItem = new JMenuItem("Export DRT Stops...");
        saveDrtStopsItem.addActionListener(e -> {
            // Same pattern as the vehicles export: chooseDrtStopsLayer returns the layer to write,
            // and on null nothing is exported.
            de.quavario.studio.drt.DrtStopsManager layer = chooseDrtStopsLayer(
                    "Export which DRT stops layer?", "Export DRT Stops", true);
            if (layer != null) {
                exportDrtStopsLayer(layer);
            }
        });
        exportMenu.add(saveDrtStopsItem);

        exportMenu.addSeparator();
        exportPolygonsItem = new JMenuItem("Export Polygon Layer...");
        // The polygon export and the Export All Files item pass fixed arguments, null and true, to
        // their handlers.
        exportPolygonsItem.addActionListener(e -> exportPolygonLayer(null));
        exportMenu.add(exportPolygonsItem);

        exportMenu.addSeparator();
        exportAnnotationsItem = new JMenuItem("Export Annotations...");
        exportAnnotationsItem.addActionListener(e -> saveAnnotations());
        exportMenu.add(exportAnnotationsItem);

        exportMenu.addSeparator();

        JMenuItem saveViewsItem = new JMenuItem("Save Views to File...");
        saveViewsItem.addActionListener(e -> saveViewsToFile());
        exportMenu.add(saveViewsItem);

        JMenuItem saveStylesItem = new JMenuItem("Save Styles to File...");
        saveStylesItem.addActionListener(e -> saveGraphicSettings());
        exportMenu.add(saveStylesItem);

        exportMenu.addSeparator();
        JMenuItem exportAllFilesItem = new JMenuItem("Export All Files...");
        exportAllFilesItem.addActionListener(e -> exportAllFiles(true));
        exportMenu.add(exportAllFilesItem);

        fileMenu.add(exportMenu);

        fileMenu.addSeparator();
        clearAllDataItem = new JMenuItem("Delete all Loaded Data");
        clearAllDataItem.addActionListener(e -> {
            try {
                // createNewScenario may throw the geotools FactoryException. Here it is only
                // printed to standard error, and the user sees no message.
                createNewScenario();
            } catch (FactoryException e1) {
                e1.printStackTrace();
            }
        });
        fileMenu.add(clearAllDataItem);
        JMenuItem clearEventsItem = new JMenuItem("Delete Loaded Events");
        clearEventsItem.addActionListener(e -> clearLoadedEvents());
        fileMenu.add(clearEventsItem);
        fileMenu.addSeparator();
        JMenuItem quitItem = new JMenuItem("Quit");
        // Menu shortcut + Q, except on macOS
        boolean isMac = System.getProperty("os.name").toLowerCase().contains("mac");
        if (!isMac) {
            quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                    java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        }
        quitItem.addActionListener(e -> {
            // Quitting always goes through confirmAndQuit, whether from this item or its keyboard
            // shortcut.
            confirmAndQuit();
        });

        fileMenu.add(quitItem);
        menuBar.add(fileMenu);


        JMenu networkMenu = new JMenu("Network");
        editNetworkItem = new JMenuItem("View/Edit Network...");
        editNetworkItem.addActionListener(e -> {
            openNetworkEditorDialog();
        });
        networkMenu.add(editNetworkItem);
        JMenuItem changeEventsItem = new JMenuItem("View/Edit Network Change Events...");
        changeEventsItem.setToolTipText("The network change events of a network as a table: create, edit, load and save them");
        changeEventsItem.addActionListener(e ->             openNetworkChangeEventsEditor());
        networkMenu.add(changeEventsItem);
        JMenuItem viewAnalysisItem = new JMenuItem("View Network Demand Analysis...");
        // When menuOffersNetworkDemandAnalysis is false, no table opens. A message instead points
        // to the events import and the option that must be ticked there to produce link volumes.
        viewAnalysisItem.addActionListener(e -> {
            if (menuOffersNetworkDemandAnalysis()) showLinkAnalysisTableDialog(null);
            else JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                    "<html>No link volumes analysed yet.<br><br>Load an events file first (<i>File &gt; Import &gt; Load Events...</i>) with the option <b>Analyze Link Volumes/Passengers and Average Speeds</b>.</html>",
                    "Network Demand Analysis", JOptionPane.INFORMATION_MESSAGE);
        });
        networkMenu.add(viewAnalysisItem);

        JMenu signalsMenu = new JMenu("Signals");
        JMenuItem signalsItem = new JMenuItem("View/Edit Traffic Signal Plans...");
        signalsItem.setToolTipText("The traffic signals of a network as tables: signal systems, signals, phases, plans, green and intergreen times");
        // The signals editor receives the signals and signal systems currently selected on the
        // map, both read from the panel's selection model at click time.
        signalsItem.addActionListener(e ->
                showSignalsEditor(networkPanel.getSelectionModel().getSelectedSignals(),
                        networkPanel.getSelectionModel().getSelectedSignalSystems()));
        signalsMenu.add(signalsItem);
        JMenuItem signalsFromEventsItem = new JMenuItem("View Traffic Signals from Events...");
        signalsFromEventsItem.setToolTipText("The signal states of a run, read from its events: one tab per run (read-only)");
        signalsFromEventsItem.addActionListener(e -> openSignalsFromEventsTable());
        signalsMenu.add(signalsFromEventsItem);
        JMenuItem replaceLanesItem = new JMenuItem("Replace Lanes by Signal Directions...");
        replaceLanesItem.setToolTipText("MATSim's lanes are deprecated: turns the lane references of signals into the outgoing links each signal controls (its Directions; with a lanes file) or removes them (story 263). The network's turn bans are not touched");
        // The lanes dialog gets a null first argument and the map's selected signals. The Signals
        // menu listener enables the item only when some network with data has lanes.
        replaceLanesItem.addActionListener(e -> replaceLanesDialog(null,
                networkPanel.getSelectionModel().getSelectedSignals()));
        signalsMenu.add(replaceLanesItem);
        signalsMenu.addSeparator();
        JMenuItem newSignalsLayerItem = new JMenuItem("New Traffic Signals Layer");
        newSignalsLayerItem.setToolTipText("Adds an empty Traffic Signals from Plans layer to a network without signals and puts that network into edit mode, so placed signals go into it");
        newSignalsLayerItem.addActionListener(e -> createNewSignalsLayer());
        signalsMenu.add(newSignalsLayerItem);
        signalsMenu.addSeparator();
        installDeleteLayerEntry(signalsMenu, "Delete Traffic Signals", "Traffic Signals",
                this::networksWithSignalsLayer, NetworkLayer::getName,
                this::removeSignalsLayer, this::removeSignalsLayer);
        JMenuItem deleteAllSignalsItem = new JMenuItem("Delete All Traffic Signals");
        deleteAllSignalsItem.setToolTipText("Removes the traffic signals of every network (signals from events go with their run)");
        deleteAllSignalsItem.addActionListener(e -> removeAllSignals());
        signalsMenu.add(deleteAllSignalsItem);
        signalsMenu.addMenuListener(new javax.swing.event.MenuListener() {
            @Override public void menuSelected(javax.swing.event.MenuEvent e) {
                // Delete All Traffic Signals is enabled only while at least one network has a
                // signals layer.
                deleteAllSignalsItem.setEnabled(!networksWithSignalsLayer().isEmpty());
                // Lanes can only be replaced when a loaded network has any
                boolean lanes = false;
                for (NetworkLayer l : networkPanel.getNetworkLayerObjects()) {
                    // The loop ORs over all layers, so one network with data and lanes is enough
                    // to enable the item. Because of the short-circuit &&, a layer without data is
                    // never asked for its signals.
                    lanes |= l.hasData() && l.getSignals().hasLanes();
                }
                replaceLanesItem.setEnabled(lanes);
            }
            @Override public void menuDeselected(javax.swing.event.MenuEvent e) {}
            @Override public void menuCanceled(javax.swing.event.MenuEvent e) {} });
        networkMenu.add(signalsMenu);

        // -- Network Comparison --------
        JMenu compMenu = new JMenu("Network Comparison");
        // compMgr is read once while the menu is built. Every Network Comparison item and listener
        // below uses this same instance.
        NetworkComparisonManager compMgr = networkPanel.getNetworkComparisonManager();

        JCheckBoxMenuItem setLayerAItem = new JCheckBoxMenuItem("Set Current Network as Layer A");
        setLayerAItem.addActionListener(ae -> {
            // Clicking a JCheckBoxMenuItem toggles it before this listener runs. With no network
            // the toggle is undone and a warning shown. With a network, the capture runs through
            // runBackgroundCapture, and its completion callback checks the item and logs a line.
            if (editNetworkHasData()) {
                runBackgroundCapture("Layer A", "Capturing network state...",
                        () -> compMgr.captureStateAsA(networkPanel), () -> {
                    setLayerAItem.setSelected(true);
                    infoTextArea.append("\nCaptured current network as Comparison Layer A.");
                });
            } else {
                JOptionPane.showMessageDialog(this, "No network loaded!", "Error", JOptionPane.WARNING_MESSAGE);
                setLayerAItem.setSelected(false);
            }
        });

        JCheckBoxMenuItem setLayerBItem = new JCheckBoxMenuItem("Set Current Network as Layer B");
        // Same flow as Layer A, but the state is stored through captureStateAsB and the Layer B
        // item is checked on completion.
        setLayerBItem.addActionListener(ae -> {
            if (editNetworkHasData()) {
                runBackgroundCapture("Layer B", "Capturing network state...",
                        () -> compMgr.captureStateAsB(networkPanel), () -> {
                    setLayerBItem.setSelected(true);
                    infoTextArea.append("\nCaptured current network as Comparison Layer B.");
                });
            } else {
                JOptionPane.showMessageDialog(this, "No network loaded!", "Error", JOptionPane.WARNING_MESSAGE);
                setLayerBItem.setSelected(false);
            }
        });

        JMenuItem compSetupItem = new JMenuItem("Calculate Differences...");
        // Calculate Differences is always enabled; the menu listener sets it to true on every
        // opening. The setup dialog handles the case where A or B is missing.
        compSetupItem.addActionListener(e -> showNetworkComparisonSetupDialog());

        JMenuItem compTableItem = new JMenuItem("Show Comparison Results Table");
        compTableItem.addActionListener(ae -> {
            // The results table opens only when compMgr has data. Otherwise a message explains
            // that both layers must be set and the differences calculated first.
            if (compMgr.hasData()) {
                showNetworkComparisonTableDialog(null);
            } else {
                JOptionPane.showMessageDialog(this,
                        "No comparison data available.\nSet Layers A & B and Calculate first.");
            }
        });

        JMenuItem clearCompItem = new JMenuItem("Delete Comparison Data");
        clearCompItem.addActionListener(ae -> {
            // After the data is cleared, an open results table is disposed because it would show
            // removed rows. The layer controls are then rebuilt and the map repainted without
            // comparison data.
            compMgr.clear();
            if (networkComparisonTableDialog != null) {
                networkComparisonTableDialog.dispose();
                networkComparisonTableDialog = null;
            }
            rebuildLayerControls();
            networkPanel.repaint();
            infoTextArea.append("\nNetwork comparison data cleared.");
        });

        // Refresh checkbox states when the submenu is opened
        compMenu.addMenuListener(new javax.swing.event.MenuListener() {
            @Override public void menuSelected(javax.swing.event.MenuEvent e) {
                // The check marks are reset from isAReady and isBReady each time the submenu
                // opens. This overrides a toggle left by a click whose capture failed or has not
                // yet finished.
                setLayerAItem.setSelected(compMgr.isAReady());
                setLayerBItem.setSelected(compMgr.isBReady());
                compSetupItem.setEnabled(true);
                compTableItem.setEnabled(compMgr.hasData());
            }
            @Override public void menuDeselected(javax.swing.event.MenuEvent e) {}
            @Override public void menuCanceled(javax.swing.event.MenuEvent e) {}
        });

        compMenu.add(setLayerAItem);
        compMenu.add(setLayerBItem);
        compMenu.addSeparator();
        compMenu.add(compSetupItem);
        compMenu.add(compTableItem);
        compMenu.addSeparator();
        compMenu.add(clearCompItem);
        networkMenu.add(compMenu);
        networkMenu.addSeparator();
        JMenuItem newNetworkLayerItem = new JMenuItem("New Network Layer");
        // New network layers are created by createNewNetworkLayer; the menu item does no checks of
        // its own.
        newNetworkLayerItem.setToolTipText("Add an empty network as its own layer — with its own Nodes and Links rows — to draw a new network into");
        newNetworkLayerItem.addActionListener(e -> createNewNetworkLayer());
        networkMenu.add(newNetworkLayerItem);
        installRenameLayerEntry(networkMenu, "Rename Network Layer...", "Rename which network layer?",
                () -> userVisibleLayers(networkPanel.getNetworkLayerObjects(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getEditNetworkLayer(), NetworkLayer::getDisplayName,
                QuavaRioGuiApp.this::renameNetworkLayer);
        networkMenu.addSeparator();
        installDeleteLayerEntry(networkMenu, "Delete Network", "Network",
                () -> new ArrayList<>(networkPanel.getNetworkLayerObjects()), NetworkLayer::getName,
                this::removeNetworkLayer, layer -> {
            try {
                createNewNetwork();
            } catch (FactoryException e1) {
                e1.printStackTrace();
            }
        });
        installDeleteLayerEntry(networkMenu, "Delete Network Change Events", "Network Change Events",
                this::networksWithChangeEvents, NetworkLayer::getName,
                this::deleteNetworkChangeEvents, this::deleteNetworkChangeEvents);
        menuBar.add(networkMenu);


        JMenu transitMenu = new JMenu("Transit");
        editSchedulesItem = new JMenuItem("View/Edit Transit Schedule...");
        editSchedulesItem.addActionListener(e -> openScheduleEditorDialog());
        transitMenu.add(editSchedulesItem);
        editVehiclesItem = new JMenuItem("View/Edit Transit Vehicles...");
        editVehiclesItem.addActionListener(e -> openVehicleEditorDialog());
        transitMenu.add(editVehiclesItem);

        JMenuItem viewTransitDemandItem = new JMenuItem("View Transit Demand Analysis...");
        viewTransitDemandItem.setToolTipText(
                "Opens another analysis window each time, so several lines or stops can be compared side by side.");
        viewTransitDemandItem.addActionListener(e -> {
            // Without analysed transit passengers the handler shows what to load and returns
            // early. Otherwise each click opens another analysis window, as the tooltip says.
            if (!menuOffersTransitDemandAnalysis()) {
                JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                        "<html>No transit passengers analysed yet.<br><br>Load a transit schedule and an events file"
                        + " (<i>File &gt; Import &gt; Load Events...</i>) with the option"
                        + " <b>Detailed In-Vehicle Passenger Analysis</b>.</html>",
                        "Transit Demand Analysis", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            openTransitDemandAnalysisDialog();
        });
        transitMenu.add(viewTransitDemandItem);

        JMenu scheduleComparisonMenu = new JMenu("Schedule Comparison");
        scheduleComparisonMenu.setToolTipText(
                "Compares two transit schedules: stops, lines and routes, with the kind of change on every element");
        JMenuItem scheduleCompareItem = new JMenuItem("Calculate Differences...");
        scheduleCompareItem.addActionListener(e -> showTransitComparisonSetupDialog());
        scheduleComparisonMenu.add(scheduleCompareItem);
        JMenuItem scheduleCompareTableItem = new JMenuItem("Show Schedule Differences Table");
        scheduleCompareTableItem.addActionListener(e -> showTransitComparisonTableDialog(null));
        scheduleComparisonMenu.add(scheduleCompareTableItem);
        JMenuItem scheduleCompareDeleteItem = new JMenuItem("Delete Schedule Comparison Data");
        scheduleCompareDeleteItem.addActionListener(e -> deleteTransitComparisonAction());
        scheduleComparisonMenu.add(scheduleCompareDeleteItem);
        scheduleComparisonMenu.addMenuListener(new javax.swing.event.MenuListener() {
            @Override public void menuSelected(javax.swing.event.MenuEvent e) {
                // The differences table is enabled only when a transit comparison manager exists
                // and holds data. Calculate and Delete stay enabled all the time.
                TransitComparisonManager comparison = networkPanel.getTransitComparisonManager();
                scheduleCompareTableItem.setEnabled(comparison != null && comparison.hasData());
            }
            @Override public void menuDeselected(javax.swing.event.MenuEvent e) {}
            @Override public void menuCanceled(javax.swing.event.MenuEvent e) {} });
        transitMenu.add(scheduleComparisonMenu);

        transitMenu.addSeparator();
        JMenuItem newTransitLayerItem = new JMenuItem("New Transit Layer");
        newTransitLayerItem.setToolTipText("Adds an empty schedule and puts it into edit mode, "
                + "so new routes go into it");
        // New transit layers are created by createNewTransitLayer; new routes are then drawn into
        // that schedule.
        newTransitLayerItem.addActionListener(e -> createNewTransitLayer());
        transitMenu.add(newTransitLayerItem);
        installRenameLayerEntry(transitMenu, "Rename Transit Layer...", "Rename which transit layer?",
                () -> userVisibleLayers(networkPanel.getTransitLayers(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getEditTransitLayer(), TransitManager::getDisplayName,
                QuavaRioGuiApp.this::renameTransitLayer);
        transitMenu.addSeparator();
        installDeleteLayerEntry(transitMenu, "Delete Transit Schedule & Vehicles", "Schedule & Vehicles",
                () -> new ArrayList<>(networkPanel.getTransitLayers()), TransitManager::getName,
                this::removeTransitLayer, this::createNewTransitData);
        menuBar.add(transitMenu);

        // -- Normal Vehicles Menu (separate from PT) ----------------------
        JMenu normalVehiclesMenu = new JMenu("Vehicles");
        JMenuItem editNormalVehiclesItem = new JMenuItem("View/Edit Vehicles...");
        // Opens the normal vehicles editor. DRT vehicles have their own editor in the DRT menu.
        editNormalVehiclesItem.addActionListener(e -> showNormalVehiclesEditorDialog());
        normalVehiclesMenu.add(editNormalVehiclesItem);

        normalVehiclesMenu.addSeparator();
        JMenuItem newVehiclesLayerItem = new JMenuItem("New Vehicles Layer");
        newVehiclesLayerItem.setToolTipText("Adds an empty vehicles layer and makes it the one "
                + "further files are loaded into");
        newVehiclesLayerItem.addActionListener(e -> createNewVehiclesLayer());
        normalVehiclesMenu.add(newVehiclesLayerItem);
        installRenameLayerEntry(normalVehiclesMenu, "Rename Vehicles Layer...", "Rename which vehicles layer?",
                () -> userVisibleLayers(networkPanel.getVehiclesLayers(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getVehiclesManager(), VehiclesManager::getDisplayName,
                QuavaRioGuiApp.this::renameVehiclesLayer);
        normalVehiclesMenu.addSeparator();
        JMenuItem createNewVehiclesItem = new JMenuItem("Delete Vehicles");
        // The Delete Vehicles item runs createNewNormalVehicles. It gets no layer choice and no
        // confirmation in this handler.
        createNewVehiclesItem.addActionListener(e -> createNewNormalVehicles());
        normalVehiclesMenu.add(createNewVehiclesItem);
        menuBar.add(normalVehiclesMenu);


        JMenu populationMenu = new JMenu("Population");
        editPopulationItem = new JMenuItem("View/Edit Population...");
        editPopulationItem.addActionListener(e -> openPopulationEditor());
        populationMenu.add(editPopulationItem);
        JMenuItem householdsItem = new JMenuItem("View/Edit Households...");
        householdsItem.setToolTipText("The households of a population as a table: members, vehicles, income and attributes; create, edit, load and save them");
        // The households editor opens with a null first argument and an empty, immutable List.of()
        // as its second.
        householdsItem.addActionListener(e -> openHouseholdsEditor(null, java.util.List.of()));
        populationMenu.add(householdsItem);
        JMenuItem viewPersonsCsvItem = new JMenuItem("View Persons from CSV...");
        viewPersonsCsvItem.addActionListener(e -> {
            // Viewing persons from CSV needs data in at least one persons CSV layer. Otherwise
            // only a plain message dialog appears.
            if (!networkPanel.hasAnyPersonsCsvData()) {
                JOptionPane.showMessageDialog(this, "No Persons CSV data loaded.");
                return;
            }
            showPersonsCsvEditorDialog();
        });
        populationMenu.add(viewPersonsCsvItem);

        // -- Person Comparison (delta analysis between persons-CSV layers) ---
        JMenu personComparisonMenu = new JMenu("Person Comparison...");
        personComparisonMenu.setToolTipText("Computes B − A for the score of every person of two persons-CSV layers, and shows the winners and losers on the map");
        JMenuItem comparePersonsItem = new JMenuItem("Compare Persons...");
        comparePersonsItem.addActionListener(e -> showPersonComparisonDialog());
        personComparisonMenu.add(comparePersonsItem);
        JMenuItem personComparisonTableItem = new JMenuItem("Show Person Comparison Table");
        personComparisonTableItem.addActionListener(e -> showPersonComparisonTableDialog());
        personComparisonMenu.add(personComparisonTableItem);
        JMenuItem deletePersonComparisonItem = new JMenuItem("Delete Person Comparison Data");
        deletePersonComparisonItem.addActionListener(e -> deletePersonComparisonAction());
        personComparisonMenu.add(deletePersonComparisonItem);
        personComparisonMenu.addMenuListener(new javax.swing.event.MenuListener() {
            @Override public void menuSelected(javax.swing.event.MenuEvent e) {
                PersonComparisonManager comparison = networkPanel.getPersonComparisonManager();
                // The comparison table is enabled only when the person comparison manager exists
                // and has data. Compare and Delete stay enabled.
                personComparisonTableItem.setEnabled(comparison != null && comparison.hasData());
            }
            @Override public void menuDeselected(javax.swing.event.MenuEvent e) {}
            @Override public void menuCanceled(javax.swing.event.MenuEvent e) {} });
        populationMenu.add(personComparisonMenu);
        JMenuItem populationModifierItem = new JMenuItem("Open Population Modifier...");
        populationModifierItem.addActionListener(e -> openPopulationModifier());
        populationMenu.add(populationModifierItem);
        populationMenu.addSeparator();
        JMenuItem newPopulationLayerItem = new JMenuItem("New Population Layer");
        newPopulationLayerItem.setToolTipText("Adds an empty population and puts it into edit mode, "
                + "so new plans go into it");
        newPopulationLayerItem.addActionListener(e -> createNewPopulationLayer());
        populationMenu.add(newPopulationLayerItem);
        installRenameLayerEntry(populationMenu, "Rename Population Layer...", "Rename which population layer?",
                () -> userVisibleLayers(networkPanel.getPopulationLayers(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getEditPopulationLayer(), PopulationManager::getDisplayName,
                QuavaRioGuiApp.this::renamePopulationLayer);
        installRenameLayerEntry(populationMenu, "Rename Persons CSV Layer...", "Rename which persons CSV layer?",
                () -> userVisibleLayers(networkPanel.getPersonsCsvLayers(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getPersonsCsvManager(), PersonsCsvManager::getDisplayName,
                QuavaRioGuiApp.this::renamePersonsCsvLayer);
        populationMenu.addSeparator();
        installDeleteLayerEntry(populationMenu, "Delete Population", "Population",
                () -> new ArrayList<>(networkPanel.getPopulationLayers()), PopulationManager::getName,
                this::removePopulationLayer, this::createNewPopulation);
        installDeleteLayerEntry(populationMenu, "Delete Households", "Households",
                this::populationsWithHouseholds, PopulationManager::getName,
                this::deleteHouseholds, this::deleteHouseholds);
        JMenuItem clearPersonsItem = new JMenuItem("Delete Persons from CSV");
        clearPersonsItem.addActionListener(e -> {
            // Returns without any message when no persons CSV data is loaded.
            if (!networkPanel.hasAnyPersonsCsvData()) return;
            if (scenarioFilesPanel != null) {
                // File entries are removed first, while every layer still exists, because each
                // entry name is derived from its layer through personsCsvFileEntryName.
                for (PersonsCsvManager layer : networkPanel.getPersonsCsvLayers()) {
                    scenarioFilesPanel.removeFile(personsCsvFileEntryName(layer));
                }
            }
            // Explicitly created layers are removed; the other layers are cleared in place.
            for (PersonsCsvManager extra : new ArrayList<>(networkPanel.getPersonsCsvLayers())) {
                // The loop runs over a copy because removePersonsCsvLayer changes the panel's
                // layer list while it is being walked.
                if (extra.isExplicit()) networkPanel.removePersonsCsvLayer(extra);
            }
            // The layers that are left, those not created explicitly, keep their place but lose
            // their data through clearData.
            for (PersonsCsvManager layer : networkPanel.getPersonsCsvLayers()) layer.clearData();
            if (personsCsvDialog != null) { personsCsvDialog.dispose(); personsCsvDialog = null; }
            // Any person comparison is cleared too, since it is computed from persons CSV layers
            // that are now empty.
            clearPersonComparison();
            rebuildLayerControls();
            setControlsEnabled(editNetworkHasData());
            networkPanel.repaint();
            infoTextArea.append("\nPersons CSV data deleted.");
        });
        populationMenu.add(clearPersonsItem);
        menuBar.add(populationMenu);

        JMenu facilitiesMenu = new JMenu("Facilities");
        JMenuItem editFacilitiesItem = new JMenuItem("View/Edit Facilities...");
        editFacilitiesItem.addActionListener(e -> openFacilitiesEditor());
        facilitiesMenu.add(editFacilitiesItem);
        facilitiesMenu.addSeparator();
        JMenuItem newFacilitiesLayerItem = new JMenuItem("New Facilities Layer");
        newFacilitiesLayerItem.setToolTipText("Add another facilities layer with its own styles, slider and edit mode");
        newFacilitiesLayerItem.addActionListener(e -> createNewFacilitiesLayer());
        facilitiesMenu.add(newFacilitiesLayerItem);
        installRenameLayerEntry(facilitiesMenu, "Rename Facilities Layer...", "Rename which facilities layer?",
                () -> userVisibleLayers(networkPanel.getFacilitiesLayers(),
                        l -> l.isFacilitiesLoaded() || l.isExplicit()),
                () -> networkPanel.getEditFacilitiesLayer(), FacilitiesManager::getDisplayName,
                QuavaRioGuiApp.this::renameFacilitiesLayer);
        facilitiesMenu.addSeparator();
        installDeleteLayerEntry(facilitiesMenu, "Delete Facilities", "Facilities",
                () -> new ArrayList<>(networkPanel.getFacilitiesLayers()), FacilitiesManager::getName,
                this::removeFacilitiesLayer, this::createNewFacilities);
        menuBar.add(facilitiesMenu);

        JMenu countsMenu = new JMenu("Counts");
        JMenuItem editCountsItem = new JMenuItem("View/Edit Counts...");
        editCountsItem.addActionListener(e -> openCountsEditor());
        countsMenu.add(editCountsItem);
        countsMenu.addSeparator();
        JMenuItem newCountsLayerItem = new JMenuItem("New Counts Layer");
        newCountsLayerItem.setToolTipText("Add another counts layer with its own styles, slider and edit mode");
        newCountsLayerItem.addActionListener(e -> {
            // New counts layers need offersNewLayerCreation to be true. Otherwise a warning asks
            // for a network and nothing is created. The DRT stops layer below uses the same gate.
            if (!offersNewLayerCreation()) {
                JOptionPane.showMessageDialog(this, "A network must be loaded first.", "Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
            createNewCountsLayer();
        });
        countsMenu.add(newCountsLayerItem);
        installRenameLayerEntry(countsMenu, "Rename Counts Layer...", "Rename which counts layer?",
                () -> userVisibleLayers(networkPanel.getCountsLayers(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getEditCountsLayer(), CountsManager::getDisplayName,
                QuavaRioGuiApp.this::renameCountsLayer);
        countsMenu.addSeparator();
        installDeleteLayerEntry(countsMenu, "Delete Counts", "Counts",
                () -> new ArrayList<>(networkPanel.getCountsLayers()), CountsManager::getName,
                this::removeCountsLayer, this::createNewCounts);
        menuBar.add(countsMenu);

        // DRT Menu
        JMenu drtMenu = new JMenu("DRT");
        JMenuItem editDrtVehiclesItem = new JMenuItem("View/Edit DRT Vehicles...");
        editDrtVehiclesItem.addActionListener(e -> showDrtVehiclesEditorDialog());
        drtMenu.add(editDrtVehiclesItem);

        JMenuItem viewEditDrtAreaItem = new JMenuItem("View/Edit DRT Area(s)...");
        viewEditDrtAreaItem.addActionListener(e -> {
            // The DRT area editor receives the areas currently selected on the map.
            showDrtAreaEditorDialog(networkPanel.getSelectionModel().getSelectedDrtAreas());
        });
        drtMenu.add(viewEditDrtAreaItem);

        JMenuItem editDrtStopsItem = new JMenuItem("View/Edit DRT Stops...");
        editDrtStopsItem.addActionListener(e -> openDrtStopsEditor());
        drtMenu.add(editDrtStopsItem);

        JMenuItem viewDrtLegsItem = new JMenuItem("View DRT Legs & Statistics from CSV...");
        viewDrtLegsItem.addActionListener(e -> {
            // The registry is checked for null before hasAnyMode, so when no DRT CSV data was ever
            // loaded the user gets the message instead of an error.
            if (networkPanel.getDrtDataRegistry() != null && networkPanel.getDrtDataRegistry().hasAnyMode()) {
                showDrtEditorDialog(null);
            } else {
                JOptionPane.showMessageDialog(this,
                        "No DRT data loaded. Use File ▸ Import ▸ Load DRT Legs CSV… or one of the DRT statistics importers first.",
                        "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        drtMenu.add(viewDrtLegsItem);
        drtMenu.addSeparator();
        JMenuItem newDrtStopsLayerItem = new JMenuItem("New DRT Stops Layer");
        newDrtStopsLayerItem.setToolTipText("Add another DRT stops layer with its own styles, slider and edit mode");
        newDrtStopsLayerItem.addActionListener(e -> {
            if (!offersNewLayerCreation()) {
                JOptionPane.showMessageDialog(this, "A network must be loaded first.", "Error", JOptionPane.WARNING_MESSAGE);
                return;
            }
            createNewDrtStopsLayer();
        });
        drtMenu.add(newDrtStopsLayerItem);
        installRenameLayerEntry(drtMenu, "Rename DRT Stops Layer...", "Rename which DRT stops layer?",
                () -> userVisibleLayers(networkPanel.getDrtStopsLayers(),
                        l -> l.hasStops() || l.isExplicit()),
                () -> networkPanel.getEditDrtStopsLayer(), DrtStopsManager::getDisplayName,
                QuavaRioGuiApp.this::renameDrtStopsLayer);
        JMenuItem newDrtAreaLayerItem = new JMenuItem("New DRT Area Layer");
        newDrtAreaLayerItem.setToolTipText("Add another DRT area layer with its own visibility and edit mode");
        newDrtAreaLayerItem.addActionListener(e -> createNewDrtAreaLayer());
        drtMenu.add(newDrtAreaLayerItem);
        installRenameLayerEntry(drtMenu, "Rename DRT Area Layer...", "Rename which DRT area layer?",
                () -> userVisibleLayers(networkPanel.getDrtAreaLayers(),
                        l -> l.hasPolygons() || l.isExplicit()),
                () -> networkPanel.getEditDrtAreaLayer(), DrtAreaManager::getDisplayName,
                QuavaRioGuiApp.this::renameDrtAreaLayer);
        installRenameLayerEntry(drtMenu, "Rename DRT (CSV) Layer...", "Rename which DRT layer read from CSV?",
                () -> networkPanel.getDrtDataRegistry() == null ? new ArrayList<>()
                        : new ArrayList<>(networkPanel.getDrtDataRegistry().getModesWithData()),
                () -> null, DrtDataRegistry.DrtMode::getName,
                QuavaRioGuiApp.this::renameDrtCsvLayer);
        drtMenu.addSeparator();
        JMenuItem createNewDRTVehiclesItem = new JMenuItem("Delete DRT Vehicles");
        // Delete DRT Vehicles calls createNewDRTVehicles, and the DRT stops delete entry uses
        // createNewDrtStops as its second handler.
        createNewDRTVehiclesItem.addActionListener(e -> createNewDRTVehicles());
        drtMenu.add(createNewDRTVehiclesItem);
        installDeleteLayerEntry(drtMenu, "Delete DRT Stops", "DRT Stops",
                () -> new ArrayList<>(networkPanel.getDrtStopsLayers()), DrtStopsManager::getName,
                this::removeDrtStopsLayer, this::createNewDrtStops);
        JMenuItem clearDrtAreaItem = new JMenuItem("Delete All DRT Areas");
        clearDrtAreaItem.addActionListener(e -> {
            if (networkPanel.hasAnyDrtAreaData()) {
                // When isInteractive is false the confirmation dialog is skipped and the answer is
                // taken as yes. The same rule applies to the XY-time and annotation deletions.
                int choice = !isInteractive() ? JOptionPane.YES_OPTION :
                        JOptionPane.showConfirmDialog(
                                this,
                                "Are you sure you want to delete all DRT Areas?",
                                "Confirm Deletion",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE
                        );
                if (choice == JOptionPane.YES_OPTION) {
                    // Polygons from every DRT area layer are collected into one list before any
                    // layer is cleared. The undo record is then passed this list as its last
                    // argument, and every other argument is null.
                    java.util.List<DrtAreaManager.DrtPolygon> all = new java.util.ArrayList<>();
                    for (DrtAreaManager layer : networkPanel.getDrtAreaLayers()) {
                        all.addAll(layer.getPolygons());
                    }
                    if (undoRedoManager != null) {
                        undoRedoManager.recordDeletion(null, null, null, null, null, null, null, null, null, all);
                    }
                    // Every DRT area layer is cleared only after the deletion has been recorded,
                    // so the recorded polygons come from the layers as they were.
                    for (DrtAreaManager layer : networkPanel.getDrtAreaLayers()) layer.clear();
                    if (drtAreaDialog != null) {
                        drtAreaDialog.dispose();
                        drtAreaDialog = null;
                    }
                    infoTextArea.append("\nAll DRT Areas deleted.");
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());
                    networkPanel.repaint();
                }
            } else {
                JOptionPane.showMessageDialog(this, "No DRT areas to delete.", "Info", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        drtMenu.add(clearDrtAreaItem);

        JMenuItem clearDrtLegsItem = new JMenuItem("Delete DRT Legs & Statistics from CSV");
        // CSV-based DRT legs and statistics are removed by clearDrtCsvData, separately from the
        // DRT areas, stops and vehicles.
        clearDrtLegsItem.addActionListener(e -> clearDrtCsvData());
        drtMenu.add(clearDrtLegsItem);

        menuBar.add(drtMenu);


        // -- Trips Menu (Origin-Destination Data) ----------------------------
        JMenu tripsMenu = new JMenu("Trips & Legs");
        JMenuItem tripTableItem = new JMenuItem("View Trips from CSV Table...");
        tripTableItem.addActionListener(e -> {
            if (!networkPanel.hasAnyTripsData()) {
                JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "No Trips CSV data loaded.");
                return;
            }
            // Tell the trips-dialog what Zones were selected in QuavaRioPanel.
            SelectionModel sm = networkPanel.getSelectionModel();
            // The dialog receives a copy of the selected trips. Afterwards tripsDialog is tested
            // for null, and if zones or flows are selected, copies of those are forwarded as well.
            showTripsEditorDialog(new ArrayList<>(sm.getSelectedTrips()));
            if (tripsDialog != null && (!sm.getSelectedTripZones().isEmpty() || !sm.getSelectedTripFlows().isEmpty())) {
                tripsDialog.setSelectedTrips(new ArrayList<>(sm.getSelectedTripZones()), new ArrayList<>(sm.getSelectedTripFlows()));
            }
        });
        tripsMenu.add(tripTableItem);
        JMenuItem legTableItem = new JMenuItem("View Legs from CSV Table...");
        legTableItem.addActionListener(e -> {
            if (!networkPanel.hasAnyLegsData()) {
                JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "No Legs CSV data loaded.");
                return;
            }
            // Tell the legs-dialog what Zones were selected in QuavaRioPanel.
            SelectionModel sm = networkPanel.getSelectionModel();
            // Legs follow the trips pattern: a copy of the selected legs, then the selected leg
            // zones and flows if the dialog exists and either is non-empty.
            showLegsEditorDialog(new ArrayList<>(sm.getSelectedLegs()));
            if (legsDialog != null && (!sm.getSelectedLegZones().isEmpty() || !sm.getSelectedLegFlows().isEmpty())) {
                legsDialog.setSelectedLegs(new ArrayList<>(sm.getSelectedLegZones()), new ArrayList<>(sm.getSelectedLegFlows()));
            }
        });
        tripsMenu.add(legTableItem);

        JMenu flowComparisonMenu = new JMenu("Flow & Zone Comparison");
        flowComparisonMenu.setToolTipText("Computes B − A for the OD flows and zones of two trips or legs layers");
        JMenuItem flowComparisonItem = new JMenuItem("Calculate Differences...");
        flowComparisonItem.addActionListener(e -> showFlowComparisonSetupDialog());
        flowComparisonMenu.add(flowComparisonItem);
        JMenuItem flowComparisonTableItem = new JMenuItem("Show Flow & Zone Comparison Table");
        flowComparisonTableItem.addActionListener(e -> showFlowComparisonTableDialog(null));
        flowComparisonMenu.add(flowComparisonTableItem);
        JMenuItem flowComparisonDeleteItem = new JMenuItem("Delete Comparison Data");
        flowComparisonDeleteItem.addActionListener(e -> deleteFlowComparisonAction());
        flowComparisonMenu.add(flowComparisonDeleteItem);
        flowComparisonMenu.addMenuListener(new javax.swing.event.MenuListener() {
            @Override public void menuSelected(javax.swing.event.MenuEvent e) {
                // The comparison table is enabled only while the panel reports flow comparison
                // data; Calculate and Delete stay enabled.
                flowComparisonTableItem.setEnabled(networkPanel.hasAnyFlowComparisonData());
            }
            @Override public void menuDeselected(javax.swing.event.MenuEvent e) {}
            @Override public void menuCanceled(javax.swing.event.MenuEvent e) {}
        });
        tripsMenu.add(flowComparisonMenu);

        tripsMenu.addSeparator();
        installRenameLayerEntry(tripsMenu, "Rename Trips Layer...", "Rename which trips layer?",
                () -> userVisibleLayers(networkPanel.getTripsLayers(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getTripsLayerManager(), TripsLayerManager::getDisplayName,
                QuavaRioGuiApp.this::renameTripsLayer);
        installRenameLayerEntry(tripsMenu, "Rename Legs Layer...", "Rename which legs layer?",
                () -> userVisibleLayers(networkPanel.getLegsLayers(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getLegsLayerManager(), LegsLayerManager::getDisplayName,
                QuavaRioGuiApp.this::renameLegsLayer);
        tripsMenu.addSeparator();
        JMenuItem clearTripsItem = new JMenuItem("Delete Trips Data");
        clearTripsItem.addActionListener(e -> {
            // Only the layer returned by getTripsLayerManager is cleared. When it is null the
            // click does nothing at all.
            if (networkPanel.getTripsLayerManager() != null) {
                networkPanel.getTripsLayerManager().clearData();
                if (tripsDialog != null) { tripsDialog.dispose(); tripsDialog = null; }
                // Both trip caches of the painter are reset before the repaint, so the cleared
                // trips are not drawn again from a bitmap rendered earlier.
                networkPanel.getPainter().clearTripLayerBitmapCache();
                networkPanel.getPainter().invalidateTripLayersCache();
                rebuildLayerControls();
                setControlsEnabled(editNetworkHasData());
                networkPanel.repaint();
                // The scenario files panel loses the entry named Trips (CSV); the legs handler
                // below removes Legs (CSV) the same way.
                if (scenarioFilesPanel != null) scenarioFilesPanel.removeFile("Trips (CSV)");
                infoTextArea.append("\nTrips data deleted and configurations reset.");
            }
        });
        tripsMenu.add(clearTripsItem);
        JMenuItem clearLegsItem = new JMenuItem("Delete Legs Data");
        clearLegsItem.addActionListener(e -> {
            if (networkPanel.getLegsLayerManager() != null) {
                networkPanel.getLegsLayerManager().clearData();
                if (legsDialog != null) { legsDialog.dispose(); legsDialog = null; }
                // Leg caches are reset just like the trip caches above, before the controls are
                // rebuilt and the map repainted.
                networkPanel.getPainter().clearLegLayerBitmapCache();
                networkPanel.getPainter().invalidateLegLayersCache();
                rebuildLayerControls();
                setControlsEnabled(editNetworkHasData());
                networkPanel.repaint();
                if (scenarioFilesPanel != null) scenarioFilesPanel.removeFile("Legs (CSV)");
                infoTextArea.append("\nLegs data deleted and configurations reset.");
            }
        });
        tripsMenu.add(clearLegsItem);
        menuBar.add(tripsMenu);


        // -- Polygons Menu --------------------------------------------
        JMenu polygonsMenu = new JMenu("Polygons");
        JMenuItem polyTableItem = new JMenuItem("View/Edit Polygons Table...");
        polyTableItem.addActionListener(e -> {
            if (!networkPanel.getPolygonManager().hasData()) {
                JOptionPane.showMessageDialog(this, "No polygon data loaded.");
                return;
            }
            // Pass the currently selected polygons, grouped by layer.
            showPolygonsEditorDialog(networkPanel.getPolygonManager().groupSelectedByLayer(
                    networkPanel.getSelectionModel().getSelectedPolygons()));
        });
        polygonsMenu.add(polyTableItem);
        polygonsMenu.addSeparator();
        JMenuItem newPolygonLayerItem = new JMenuItem("New Empty Polygon Layer");
        newPolygonLayerItem.setToolTipText("Create an empty layer that newly drawn polygons are added to.");
        newPolygonLayerItem.addActionListener(e -> createNewPolygonLayer());
        polygonsMenu.add(newPolygonLayerItem);
        JMenuItem createZonesItem = new JMenuItem("Generate Zones...");
        createZonesItem.setToolTipText("Build a square or hexagon grid, or one catchment area per transit stop, "
                + "and put it into a new polygon layer.");
        // The zone builder gets a null first argument and this frame, and puts its grid or
        // catchment areas into a new polygon layer.
        createZonesItem.addActionListener(e -> showPolygonZoneBuilder(null, this));
        polygonsMenu.add(createZonesItem);
        // Enabled only while there are polygon features (see the menu listener below).
        JMenu geometryToolsMenu = polygonTools().geometryToolsMenu(this);
        polygonsMenu.add(geometryToolsMenu);
        // The same toolbar toggle is built again under Settings > Toolbars. Each call to
        // polygonToolbarMenuItem receives the menu that item sits in.
        polygonsMenu.add(polygonToolbarMenuItem("Show Geometry Tools in Toolbar", polygonsMenu));
        installRenameLayerEntry(polygonsMenu, "Rename Polygon Layer...", "Rename which polygon layer?",
                () -> networkPanel.getPolygonManager() == null ? new ArrayList<>()
                        : new ArrayList<>(networkPanel.getPolygonManager().getLayers()),
                () -> networkPanel.getPolygonManager() == null ? null
                        : networkPanel.getPolygonManager().getActiveLayer(),
                layer -> layer.name, QuavaRioGuiApp.this::renamePolygonLayer);
        polygonsMenu.addSeparator();
        installDeleteLayerEntry(polygonsMenu, "Delete Polygon Layer", "Polygon Layer",
                () -> networkPanel.getPolygonManager() == null ? new ArrayList<>()
                        : new ArrayList<>(networkPanel.getPolygonManager().getLayers()),
                layer -> layer.name, QuavaRioGuiApp.this::removePolygonLayer,
                QuavaRioGuiApp.this::removePolygonLayer);
        // Created here, before the listener below, because that listener captures it. Its action
        // is added after the listener.
        JMenuItem clearPolygonsItem = new JMenuItem("Delete All Polygon Data");
        polygonsMenu.addMenuListener(new javax.swing.event.MenuListener() {
            @Override public void menuSelected(javax.swing.event.MenuEvent e) {
                PolygonLayerManager mgr = networkPanel.getPolygonManager();
                // Delete All is enabled by hasData and the geometry tools by hasFeatures, two
                // separate tests. Both are false when the polygon manager is null.
                clearPolygonsItem.setEnabled(mgr != null && mgr.hasData());
                boolean anyPolygons = mgr != null && mgr.hasFeatures();
                geometryToolsMenu.setEnabled(anyPolygons);
            }
            @Override public void menuDeselected(javax.swing.event.MenuEvent e) {}
            @Override public void menuCanceled(javax.swing.event.MenuEvent e) {}
        });
        clearPolygonsItem.addActionListener(e -> {
            if (networkPanel.getPolygonManager() != null) {
                networkPanel.getPolygonManager().clear();
                // The keys are synced before the layer controls are rebuilt, so the rebuild sees
                // the layer set left after clear.
                syncPolygonLayerKeys();
                rebuildLayerControls();
                setControlsEnabled(editNetworkHasData());
                networkPanel.repaint();
                if (polygonsDialog != null) { polygonsDialog.dispose(); polygonsDialog = null; }
                if (scenarioFilesPanel != null) scenarioFilesPanel.removeFile("Polygons (SHP)");
                infoTextArea.append("\nPolygon data deleted.");
            }
        });
        polygonsMenu.add(clearPolygonsItem);
        menuBar.add(polygonsMenu);

        // -- XY-time Data Menu ----------------------------------------------------------------
        JMenu xyTimeMenu = new JMenu("XY-Time Data");
        JMenuItem viewXyTimeItem = new JMenuItem("View XY-Time Table...");
        viewXyTimeItem.addActionListener(e -> {
            if (!networkPanel.hasAnyXyTimeData()) {
                JOptionPane.showMessageDialog(this, "No XY-Time data loaded.");
                return;
            }
            showXyTimeEditorDialog(new ArrayList<>(networkPanel.getSelectionModel().getSelectedXyTimePoints()));
        });
        xyTimeMenu.add(viewXyTimeItem);
        xyTimeMenu.addSeparator();
        installRenameLayerEntry(xyTimeMenu, "Rename XY-Time Layer...", "Rename which XY-time layer?",
                () -> userVisibleLayers(networkPanel.getXyTimeLayers(),
                        l -> l.hasData() || l.isExplicit()),
                () -> networkPanel.getXyTimeManager(), XyTimeManager::getDisplayName,
                QuavaRioGuiApp.this::renameXyTimeLayer);
        xyTimeMenu.addSeparator();
        JMenuItem clearXyTimeItem = new JMenuItem("Delete XY-Time Data");
        clearXyTimeItem.addActionListener(e -> {
            if (!networkPanel.hasAnyXyTimeData()) {
                JOptionPane.showMessageDialog(this, "No XY-Time data to delete.", "Info", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The layer count only chooses the wording: with two layers the prompt reads This
            // removes all 2 XY-time layers and leaves one empty layer, and with one it asks about
            // the XY-Time data.
            int layerCount = networkPanel.getXyTimeLayers().size();
            int choice = !isInteractive() ? JOptionPane.YES_OPTION :
                    JOptionPane.showConfirmDialog(
                            this,
                            layerCount > 1
                                    ? "This removes all " + layerCount + " XY-time layers and leaves one empty layer.\nAre you sure?"
                                    : "Are you sure you want to delete the XY-Time data?",
                            "Confirm Deletion",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);
            if (choice != JOptionPane.YES_OPTION) return;
            // Entry names are gathered before any layer is replaced, because xyTimeFileEntryName
            // derives them from the layers that are about to be dropped.
            List<String> fileEntries = new ArrayList<>();
            for (XyTimeManager layer : networkPanel.getXyTimeLayers()) {
                fileEntries.add(xyTimeFileEntryName(layer));
            }
            xyTimeScaleSliders.clear();
            // One undoable step: the removal of every layer plus the addition of the
            // replacement layer.
            if (undoRedoManager != null) {
                // beginCompoundEdit and endCompoundEdit enclose the removals, a full-state
                // snapshot and the addition of the new layer. With a null manager both calls are
                // skipped, and the layers are still replaced.
                undoRedoManager.beginCompoundEdit("Delete XY-time data");
                // Removals are recorded from a copy of the layer list, and this happens before
                // setXyTimeManager changes the panel.
                for (XyTimeManager layer : new ArrayList<>(networkPanel.getXyTimeLayers())) {
                    undoRedoManager.recordXyTimeLayerRemoved(layer);
                }
                undoRedoManager.recordFullStateBeforeEdit();
            }
            networkPanel.setXyTimeManager(new XyTimeManager());  // fresh empty layer
            // Drawing of XY-time data is switched off along with the fresh, empty layer.
            networkPanel.setDrawXyTimeData(false);
            syncXyTimeLayerKeys();
            if (undoRedoManager != null) {
                // The added layer is recorded after setXyTimeManager, so the record refers to the
                // instance the panel actually holds.
                undoRedoManager.recordXyTimeLayerAdded(networkPanel.getXyTimeManager());
                undoRedoManager.endCompoundEdit();
            }
            rebuildLayerControls();
            setControlsEnabled(editNetworkHasData());
            // The animation time range is recomputed because the removed points no longer count
            // toward it.
            updateAnimationTimeRange();
            networkPanel.repaint();
            if (xyTimeDialog != null) { xyTimeDialog.dispose(); xyTimeDialog = null; }
            if (scenarioFilesPanel != null) {
                for (String entry : fileEntries) {
                    scenarioFilesPanel.removeFile(entry);
                }
                // Besides the per-layer entries, the generic XY_time_data entry is removed as
                // well.
                scenarioFilesPanel.removeFile("XY_time_data");
            }
            infoTextArea.append("\nXY-Time data deleted.");
        });
        xyTimeMenu.add(clearXyTimeItem);
        menuBar.add(xyTimeMenu);

        // -- Annotations Menu ----------------------------------------------------------------
        JMenu annotationsMenu = new JMenu("Annotations");
        JMenuItem viewEditAnnotationsItem = new JMenuItem("View/Edit Annotations...");
        viewEditAnnotationsItem.addActionListener(e -> {
            showAnnotationsEditorDialog(new ArrayList<>(networkPanel.getSelectionModel().getSelectedAnnotations()));
        });
        annotationsMenu.add(viewEditAnnotationsItem);
        annotationsMenu.addSeparator();
        JMenuItem createNewAnnotationsItem = new JMenuItem("Delete Annotations");
        createNewAnnotationsItem.addActionListener(e -> {
            // With annotations present the item deletes them after confirmation. With none, it
            // instead switches annotation drawing on and logs that an empty layer was created.
            if (annotationManager.hasData()) {
                int choice = !isInteractive() ? JOptionPane.YES_OPTION :
                        JOptionPane.showConfirmDialog(
                                this,
                                "This will delete all current annotations. Are you sure?",
                                "Confirm Annotations Deletion",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE
                        );

                if (choice == JOptionPane.YES_OPTION) {
                    if (undoRedoManager != null) {
                        // A copy of the annotation list is passed to the undo record before
                        // clearAnnotations runs, so the record keeps the deleted annotations;
                        // every other argument is null.
                        undoRedoManager.recordDeletion(null, null, null, null, null, null, null, null, new ArrayList(annotationManager.getAnnotations()), null);
                    }
                    annotationManager.clearAnnotations();
                    if (annotationsDialog != null) { annotationsDialog.dispose(); annotationsDialog = null; }
                    rebuildLayerControls();
                    networkPanel.repaint();
                    infoTextArea.append("\nAll annotations deleted.");
                }
            } else {
                networkPanel.setDrawAnnotations(true);
                rebuildLayerControls();
                infoTextArea.append("\nNew empty annotation layer created.");
            }
        });
        annotationsMenu.add(createNewAnnotationsItem);
        menuBar.add(annotationsMenu);

        // -- View Menu (Views & Heatmap) -----------------------------------------------------
        JMenu viewMenu = new JMenu("View");

        JMenuItem goToCoordinateItem = new JMenuItem("Go to Coordinate...");
        goToCoordinateItem.addActionListener(e -> showGoToCoordinateDialog());
        viewMenu.add(goToCoordinateItem);
        viewMenu.addSeparator();

        // Views
        JMenuItem saveCurrentViewItem = new JMenuItem("Save Current View...");
        saveCurrentViewItem.addActionListener(e -> saveCurrentView());
        viewMenu.add(saveCurrentViewItem);
        flyToViewMenu = new JMenu("Fly to View");
        viewMenu.add(flyToViewMenu);
        // Called only after flyToViewMenu has been assigned and added to the View menu, since the
        // rebuild fills that field.
        rebuildFlyToViewMenu();
        viewMenu.addSeparator();

        JMenuItem saveViewsItem2 = new JMenuItem("Save Views to File...");
        // The same view file handlers as under File > Import and File > Export, offered again
        // here.
        saveViewsItem2.addActionListener(e -> saveViewsToFile());
        viewMenu.add(saveViewsItem2);

        JMenuItem loadViewsItem2 = new JMenuItem("Load Views from File...");
        loadViewsItem2.addActionListener(e -> loadViewsFromFileDialog());
        viewMenu.add(loadViewsItem2);
        viewMenu.addSeparator();

        JMenuItem setCanvasSizeItem = new JMenuItem("Set Map Canvas Size...");
        setCanvasSizeItem.addActionListener(e -> showSetCanvasSizeDialog());
        viewMenu.add(setCanvasSizeItem);
        viewMenu.addSeparator();

        JMenuItem clearViewsItem = new JMenuItem("Delete all Views");
        clearViewsItem.addActionListener(e -> clearAllViews());
        viewMenu.add(clearViewsItem);
        viewMenu.addSeparator();

        // Scale bar and north arrow: a checkbox each, then one config dialog.
        JCheckBoxMenuItem toggleScaleBarItem = new JCheckBoxMenuItem("Show Scale Bar",
                networkPanel.getDrawScaleBar());
        toggleScaleBarItem.addActionListener(e -> networkPanel.setDrawScaleBar(toggleScaleBarItem.isSelected()));
        viewMenu.add(toggleScaleBarItem);

        JCheckBoxMenuItem toggleNorthArrowItem = new JCheckBoxMenuItem("Show North Arrow",
                networkPanel.getDrawNorthArrow());
        toggleNorthArrowItem.addActionListener(e -> networkPanel.setDrawNorthArrow(toggleNorthArrowItem.isSelected()));
        viewMenu.add(toggleNorthArrowItem);

        JMenuItem configDecorationsItem = new JMenuItem("Configure Scale Bar and North Arrow...");
        // The scale bar, north arrow and legend configuration dialogs are each owned by a painter
        // of the panel, not by this frame.
        configDecorationsItem.addActionListener(e -> networkPanel.getPainter().getDecorationsPainter()
                .showConfigDialog());
        viewMenu.add(configDecorationsItem);

        viewMenu.addSeparator();

        JCheckBoxMenuItem toggleLegendItem = new JCheckBoxMenuItem("Show Legend",
                networkPanel.getDrawLegend());
        toggleLegendItem.addActionListener(e -> networkPanel.setDrawLegend(toggleLegendItem.isSelected()));
        viewMenu.add(toggleLegendItem);

        JMenuItem configLegendItem = new JMenuItem("Configure Legend...");
        configLegendItem.addActionListener(e -> networkPanel.getPainter().getLegendPainter().showConfigDialog());
        viewMenu.add(configLegendItem);

        // Heatmap
        viewMenu.addSeparator();
        JMenuItem heatmapItem = new JMenuItem("Heatmap...");
        heatmapItem.addActionListener(e -> showHeatmapDialog());
        viewMenu.add(heatmapItem);

        menuBar.add(viewMenu);

        // -- Styles Menu ---------------------------------------------------------------------
        JMenu stylesMenu = new JMenu("Styles");
        // The local variable names from the File menu are reused for new items here. The File menu
        // items keep the listeners they were given earlier.
        loadStylesItem = new JMenuItem("Load from File...");
        saveStylesItem = new JMenuItem("Save to File...");

        loadStylesItem.addActionListener(e -> loadGraphicSettingsFromDialog());
        saveStylesItem.addActionListener(e -> saveGraphicSettings());

        stylesMenu.add(loadStylesItem);
        stylesMenu.add(saveStylesItem);
        menuBar.add(stylesMenu);

        // -- Settings Menu -------------------------------------------------------------------
        JMenu settingsMenu = new JMenu("Settings");

        // Theme (appearance)
        JMenu appearanceMenu = new JMenu("Theme");
        // Theme, Layer Design and Studio Mode submenus are filled by their own setup methods.
        setupAppearanceMenu(appearanceMenu);
        settingsMenu.add(appearanceMenu);
        JMenu layerDesignMenu = new JMenu("Layer Design");
        setupLayerDesignMenu(layerDesignMenu);
        settingsMenu.add(layerDesignMenu);
        JMenu toolbarsMenu = new JMenu("Toolbars");
        toolbarsMenu.add(polygonToolbarMenuItem("Polygon Geometry Tools", toolbarsMenu));
        settingsMenu.add(toolbarsMenu);

        JMenu studioModeMenu = new JMenu("Studio Mode");
        setupStudioModeMenu(studioModeMenu);
        settingsMenu.add(studioModeMenu);

        JMenu matsimJarMenu = new JMenu("MATSim Executable JAR");
        matsimJarPathLabel = new JMenuItem("Not set");
        matsimJarPathLabel.setEnabled(false);
        matsimJarMenu.add(matsimJarPathLabel);

        matsimJarMenu.addSeparator();
        JMenuItem changeMatsimJarItem = new JMenuItem("Set/Change...");
        // Selecting the JAR goes through selectAndStoreMatsimJar, and the label is refreshed by
        // updateMatsimJarLabel.
        changeMatsimJarItem.addActionListener(e -> selectAndStoreMatsimJar());
        matsimJarMenu.add(changeMatsimJarItem);
        matsimJarMenu.addSeparator();
        JMenuItem downloadJarItem = new JMenuItem("Download MATSim JAR (with Config Editor)...");
        downloadJarItem.setToolTipText("Open 'https://www.app-vendor.example/download/'. On the download page, scroll down below the app download buttons.");
        // The download item opens a fixed web page through openWebpage.
        downloadJarItem.addActionListener(e -> openWebpage("https://www.app-vendor.example/download/"));
        matsimJarMenu.add(downloadJarItem);
        settingsMenu.add(matsimJarMenu);

        JMenu customJarMenu = new JMenu("Custom Executable JAR");
        customJarPathLabel = new JMenuItem("Not set");
        customJarPathLabel.setEnabled(false);
        customJarMenu.add(customJarPathLabel);

        // The label updates run only after both label items exist, since they write into
        // matsimJarPathLabel and customJarPathLabel.
        updateMatsimJarLabel();
        updateCustomJarLabel();
        if (baseWorkingDirectory != null && workingDirectoryLabel != null) {
            workingDirectoryLabel.setText(baseWorkingDirectory);
        }
        if (workingDirectory != null && scenarioNameLabel != null) {
            // With a base of /data/runs and a working directory of /data/runs/berlin, the label
            // shows berlin. When both are /data/runs it shows Not set.
            if (workingDirectory.equals(baseWorkingDirectory)) {
                scenarioNameLabel.setText("Not set");
            } else {
                scenarioNameLabel.setText(new File(workingDirectory).getName());
            }
        }
        customJarMenu.addSeparator();
        JMenuItem changeCustomJarItem = new JMenuItem("Set/Change...");
        changeCustomJarItem.addActionListener(e -> selectAndStoreCustomJar());
        customJarMenu.add(changeCustomJarItem);
        settingsMenu.add(customJarMenu);

        // The server and map tiles submenus come from builder methods that return complete JMenu
        // objects.
        settingsMenu.add(buildRunOnServerMenu());
        settingsMenu.add(buildMapTilesMenu());
        // OpenGL option on Windows only
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            settingsMenu.add(buildOpenGlItem());
        }

        settingsMenu.addSeparator();
        JMenuItem licenseItem = new JMenuItem("License...");
        licenseItem.addActionListener(e -> showLicenseDialog());
        settingsMenu.add(licenseItem);

        menuBar.add(settingsMenu);


        JMenu helpMenu = new JMenu("Help");
        // Handbook adds its entries to the Help menu first, so they appear above the web links
        // added next.
        Handbook.addToHelpMenu(helpMenu, this);

        JMenuItem matsimWebsiteItem = new JMenuItem("MATSim Website (www.matsim.org)");
        matsimWebsiteItem.addActionListener(e -> openWebpage("https://www.matsim.org"));
        helpMenu.add(matsimWebsiteItem);

        JMenuItem documentationItem = new JMenuItem("MATSim Book/Documentation");
        documentationItem.addActionListener(e -> openWebpage("https://matsim.org/docs/"));
        helpMenu.add(documentationItem);

        JMenuItem scenarioDataItem = new JMenuItem("Get Scenario Data...");
        // ScenarioDataDialog.show gets this frame as its owner.
        scenarioDataItem.addActionListener(e -> de.quavario.studio.help.ScenarioDataDialog.show(this));
        helpMenu.add(scenarioDataItem);

        helpMenu.addSeparator();

        // -- AI Copilot --------------------------------------------------------------------
        JMenuItem aiCopilotItem = new JMenuItem("Ask the AI Copilot...");
        aiCopilotItem.addActionListener(e -> showAiCopilot());
        helpMenu.add(aiCopilotItem);

        // -- Keyboard Shortcuts ------------------------------------------------------------
        JMenuItem shortcutsItem = new JMenuItem("Keyboard Shortcuts...");
        shortcutsItem.addActionListener(e -> {
            // A new shortcuts dialog is built on every click, and the demo tour below likewise
            // starts a new DemoTourGuide each time.
            KeyboardShortcutsDialog dialog = new KeyboardShortcutsDialog(this);
            dialog.setVisible(true);
        });
        helpMenu.add(shortcutsItem);

        JMenuItem showIntroItem1 = new JMenuItem("Show Demo Tour...");
        showIntroItem1.addActionListener(e -> new DemoTourGuide(this).start());
        helpMenu.add(showIntroItem1);

        JMenuItem loadDemoData = new JMenuItem("Load Demo Data...");
        loadDemoData.addActionListener(e -> { loadDemoScenarios(); });
        helpMenu.add(loadDemoData);

        helpMenu.addSeparator();

        // -- Check for Updates ---
        JMenuItem checkUpdatesItem = new JMenuItem("Check for Updates...");
        // The manual update check passes false to performUpdateCheck.
        checkUpdatesItem.addActionListener(e -> performUpdateCheck(false));
        helpMenu.add(checkUpdatesItem);

        JMenuItem visitWebsite = new JMenuItem("Visit the QuavaRio Website");
        visitWebsite.addActionListener(e -> openWebpage("https://www.app-vendor.example"));
        helpMenu.add(visitWebsite);

        JMenuItem aboutItem = new JMenuItem("About QuavaRio");
        aboutItem.addActionListener(e -> showAboutDialog());
        helpMenu.add(aboutItem);

        menuBar.add(helpMenu);
        // The bar is installed on the frame only after every menu has been added to it.
        setJMenuBar(menuBar);
    }

}
