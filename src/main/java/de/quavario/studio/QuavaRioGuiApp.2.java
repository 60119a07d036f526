/*
 * Builds the main editor window. The constructor restores per-user settings, creates the network
 * and its data managers, and passes them to the map panel; the panel's own population and transit
 * layers then replace two of the fields here. It next builds a two-row toolbar. In the first row
 * every tool radio shares one ButtonGroup, and each listener switches the map panel's mode and
 * opens the matching layer row. The second row holds action buttons that export data, start a
 * MATSim JAR as a child process or open server-run dialogs. The layer list, map, right-hand tabs
 * and animation strip are added last. The map panel must exist before any listener or layer row is
 * built, and the info area is created late, so callbacks that can fire earlier check it for null.
 */
package de.quavario.studio;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.signals.SignalBuildingBlocks;
import de.quavario.studio.ai.StudioCopilotPanel;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.annotations.AnnotationStyleDefaults;
import de.quavario.studio.assignment.AssignmentDialog;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.help.Handbook;
import de.quavario.studio.licensing.LicenseManager;
import de.quavario.studio.placesearch.PlaceSearchToolbarBox;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.runOnServer.AzureServerRunDialog;
import de.quavario.studio.runOnServer.RemoteRunKind;
import de.quavario.studio.runOnServer.RemoteSSHRunDialog;
import de.quavario.studio.runOnServer.ServerChooserDialog;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonGeoprocessingActions;
import de.quavario.studio.videoRecording.RecordTimerLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.geotools.api.referencing.FactoryException;

/**
 * The frame registers itself in the constructor as the map panel's selection listener, so map
 * selections arrive at onElementsSelected. The cancel buttons and the display-limit spinner also
 * call that method directly, to redraw the info text for the current selection.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/**
	 * Given by the caller and kept for the lifetime of the window; it is final, so it cannot be
	 * replaced after construction.
	 */
	private final LicenseManager			licenseManager;
	/**
	 * Starts false and is then overwritten in the constructor from the stored preference of the
	 * same key, so the value carries over between sessions.
	 */
	private boolean							sbbClockUnlocked				= false;
	private ScenarioFilesPanel				scenarioFilesPanel;
	private DataLayersPanel					dataLayersPanel;

	/**
	 * Per-user preference node for this package. The constructor reads matsimJarPath,
	 * customJarPath, sbbClockUnlocked and studioMode from it. The Run MATSim GUI action writes
	 * matsimJarPath back when the user picks "Set for Future Use".
	 */
	private final Preferences				prefs							= Preferences.userNodeForPackage(QuavaRioGuiApp.class);
	// Pfad zum Original-JAR (für "Run MATSim GUI")
	private String							matsimJarPath;
	/**
	 * Stays STANDARD unless the stored studioMode preference equals the name of AUTO. In AUTO mode
	 * the MATSim run action also writes the detected run argument to the info area.
	 */
	private StudioMode						studioMode						= StudioMode.STANDARD;
	/**
	 * Map background for a light look and feel. The constructor picks this or the dark colour by
	 * checking whether the current look and feel is FlatDarkLaf.
	 */
	private static final Color				DEFAULT_LIGHT_BG				= new Color(242, 242, 242);
	private static final Color				DEFAULT_DARK_BG					= new Color(60, 63, 65);
	/**
	 * The central map component. Nearly every tool listener calls setMode on it, so it has to be
	 * built before any listener is attached.
	 */
	private QuavaRioPanel				networkPanel;
	/**
	 * Created empty at startup and shared with the transit manager and the map panel. The MATSim
	 * run action offers network.xml.gz for overwriting only when this network has at least one
	 * node.
	 */
	private Network							network;
	private TransitManager					transitManager;
	private DrtStopsManager					drtStopsManager;
	/**
	 * Built at declaration, unlike the other managers. The MATSim run action checks for one
	 * vehicles file per fleet key it holds.
	 */
	private DrtVehiclesManager				drtVehiclesManager				= new DrtVehiclesManager();
	/**
	 * Reassigned in the constructor to the population layer returned by the map panel, so after
	 * construction it refers to the panel's instance.
	 */
	private PopulationManager				populationManager;
	private FacilitiesManager				facilitiesManager;
	private AnnotationManager				annotationManager;
	private JRadioButton					addCommentRadio;
	private JRadioButton					drawOnMapRadio;
	private JRadioButton					highlightOnMapRadio;
	private JRadioButton					addDrtAreaRadio;
	private JRadioButton					adjustDrtAreaRadio;
	private JRadioButton					addPolygonRadio;
	private JRadioButton					adjustPolygonRadio;
	private JRadioButton					moveAnnotationRadio;
	private JRadioButton					addCountRadio;
	private JRadioButton					moveCountRadio;
	private JRadioButton					addSignalRadio;
	private JRadioButton					addMultiStopRouteRadio;
	private JRadioButton					editTransitRouteRadio;
	private JRadioButton					addNewTransitLineRadio;
	private JRadioButton					moveMapRadio;
	private JRadioButton					selectModeRadio;
	private JRadioButton					polygonSelectRadio;
	private JRadioButton					addNodeRadio;
	private JRadioButton					addLinkRadio;
	private JRadioButton					addStopRadio;
	private JRadioButton					addDrtStopRadio;
	private JRadioButton					addRouteRadio;
	private JRadioButton					zoomInRadio;
	private JRadioButton					zoomOutRadio;
	private JRadioButton					moveNodeRadio;
	private JRadioButton					splitLinkRadio;
	private JRadioButton					addMultipleNodesAndLinksRadio;
	private JRadioButton					moveSelectionRadio;
	private JRadioButton					measureRadio;
	private JRadioButton					export3dRadio;
	private JPanel							railsimModePanel;
	private JPanel							bicycleModePanel;
	private JRadioButton					addSwitchRadio;
	private JRadioButton					addCrossingRadio;
	private JRadioButton					addUnderpassRadio;
	private JRadioButton					addStationRadio;
	private JRadioButton					addBikeHighwayRadio;
	private JRadioButton					addBikeBridgeRadio;
	private JRadioButton					addBikeTunnelRadio;
	private JPanel							signalsModePanel;
	/**
	 * One radio per signal building block type, filled in the constructor loop. EnumMap gives
	 * lookup by type and iterates in enum declaration order.
	 */
	private final Map<SignalBuildingBlocks.Type, JRadioButton> signalBlockRadios = new EnumMap<>(SignalBuildingBlocks.Type.class);
	/**
	 * Records which block the ADD_SIGNAL_BLOCK mode should insert. All signal block radios switch
	 * to that same mode, so this field is what tells them apart. It stays X_CROSSING_1_LANE until
	 * one of those radios is clicked.
	 */
	private SignalBuildingBlocks.Type		signalBuildingBlockType			= SignalBuildingBlocks.Type.X_CROSSING_1_LANE;
	private JRadioButton					connectNetworkRadio;
	private JRadioButton					rotateSelectedRadio;
	private JRadioButton					addFacilityRadio;
	private JRadioButton					moveFacilityRadio;
	private JTextArea						infoTextArea;
	private JButton							deleteSelectedButton;
	private JButton							editAttributesButton;
	private JButton							cutSelectionButton;
	private JButton							addInverseLinkButton;
	private JButton							finalizeTransitRouteButton;
	private JButton							cancelTransitRouteButton;
	private JRadioButton					addSnappedRouteRadio;
	private JRadioButton					spiderViewRadio;
	private JRadioButton					isochroneRadio;
	private JRadioButton					routingRadio;
	private JButton							runStandaloneMATSimGuiButton;
	private JTextField						matsimCrsTextField;
	/**
	 * Right-hand tabs in this order: Info, CPU/RAM, Run Stats, Data Sources, Data Layers, Views
	 * and AI Copilot.
	 */
	private JTabbedPane						rightTabbedPane;
	private StudioCopilotPanel				aiCopilotPanel;												// the assistant tab
	private JButton							recordStopButton;
	private JPanel							animationPanel;												// strip under the map
	private JRadioButton					addPlanRadio;
	private JRadioButton					movePlanActivityRadio;
	private JButton							finalizePlanButton;
	private JButton							cancelPlanButton;
	private JButton							runOnServerButton;
	/**
	 * Read from the customJarPath preference at startup; null when no value is stored.
	 */
	private String							customJarPath;
	/**
	 * Working draw order of the layers. It starts as Layer.defaultLayerKeyOrder() and is given to
	 * the map panel before anything paints. Dragging a row in the layer list changes it through
	 * moveLayerBefore.
	 */
	private List<Layer.LayerKey>			layerOrder;
	/**
	 * Holds the layer rows. The constructor overrides its paint method so the drag insertion
	 * indicator is drawn on top of the rows.
	 */
	private JPanel							westPanelLayerContainer;
	private LayerRowDragSupport				layerRowDragSupport;
	/**
	 * Created at declaration and placed right after the record button in the action row.
	 */
	private RecordTimerLabel				recordTimerLabel				= new RecordTimerLabel();

	/**
	 * Read when the record button is created, so it has to be assigned before that point in the
	 * constructor.
	 */
	private ImageIcon						recordIcon;
	/**
	 * Target directory for exports and the working directory of the MATSim child process. Both run
	 * actions refuse to go on while it is null or empty.
	 */
	private String							workingDirectory;

	/**
	 * Created only once the undo and redo buttons exist, because its constructor takes both
	 * buttons; the buttons start disabled.
	 */
	private UndoRedoManager					undoRedoManager;
	private RunStatisticsPanel				runStatisticsPanel;
	private JButton							exportAllFilesButton;
	private JButton							openOutputButton;
	private JPanel							findPersonPanel;
	private JButton							cloneSelectedPersonsButton;
	private JButton							populationModifierButton;

	private JButton							networkComparisonButton;
	private JButton							transitComparisonButton;
	private JButton							flowComparisonButton;
	private JButton							personComparisonButton;

	/*
	 * -------------------- Constructor --------------------
	 */
	public QuavaRioGuiApp(final LicenseManager licenseManager) throws FactoryException {
		// Sets the window title. The superclass constructor must run first, so the preference
		// reads come after it.
		super("QuavaRio");
		this.licenseManager = licenseManager;
		// Both JAR paths default to null when no preference is stored. A null, empty or missing
		// matsimJarPath makes the Run MATSim GUI action ask for a JAR.
		this.matsimJarPath = prefs.get("matsimJarPath", null);
		this.customJarPath = prefs.get("customJarPath", null);
		this.sbbClockUnlocked = prefs.getBoolean("sbbClockUnlocked", false);
		// Only AUTO is restored from the stored name. A missing value or any other name leaves the
		// STANDARD default in place.
		if (StudioMode.AUTO.name().equals(prefs.get("studioMode", null))) {
			studioMode = StudioMode.AUTO;
		}
		// With DO_NOTHING_ON_CLOSE the close button no longer closes the frame on its own. The
		// window listener below routes the request to confirmAndQuit, which decides whether the
		// application ends.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				confirmAndQuit();
			}
		});
		// macOS: quitting via the Dock or Cmd+Q goes through the Desktop quit handler, so ask for confirmation there too.
		if (Desktop.isDesktopSupported()) {
			final Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
				// The handler must answer every request with either performQuit or cancelQuit. It
				// asks the same confirmation as the close path and quits only on a positive
				// answer, so Dock and Cmd+Q cannot bypass the prompt.
				desktop.setQuitHandler((e, response) -> {
					if (askForQuitConfirmation()) {
						response.performQuit();
					} else {
						response.cancelQuit();
					}
				});
			}
		}
		// Default size + basic setup
		setSize(1400, 1000);
		// Passing null centres the 1400 by 1000 window on the screen.
		setLocationRelativeTo(null);
		// The data model is created before the map panel because the panel constructor takes the
		// network and the managers as arguments.
		network = MStudioNetworkUtils.createNetwork();
		transitManager = new TransitManager(network);
		drtStopsManager = new DrtStopsManager();
		populationManager = new PopulationManager();
		facilitiesManager = new FacilitiesManager();
		// Starting layer order. It is pushed to the panel further down, before the first paint.
		layerOrder = Layer.defaultLayerKeyOrder();

		// Main Panel
		final JPanel mainPanel = new JPanel(new BorderLayout());

		// Network Panel
		networkPanel = new QuavaRioPanel(network, transitManager, facilitiesManager, drtStopsManager, this);
		// The panel exposes its own population and transit layers. These two fields are reassigned
		// to them, so later calls in this class act on what the panel draws rather than on the
		// objects built a few lines above.
		populationManager = networkPanel.getEditPopulationLayer();
		transitManager = networkPanel.getEditTransitLayer();
		annotationManager = new AnnotationManager();
		// CRS messages are written into the info area
		networkPanel.getCrsService().setLog(msg -> {
			if (infoTextArea != null) {
				infoTextArea.append(msg);
			}
		});
		// Surface CRS warnings (e.g. imported MATSim data in a different CRS than its network)
		// to the user instead of only logging them.
		networkPanel.getCrsService().setWarning(msg -> {
			// A dialog is shown only when isInteractive() holds. It is queued on the event
			// dispatch thread with invokeLater, so the warning callback can be triggered from any
			// thread.
			if (isInteractive()) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, msg,
						"Different CRS than its network", JOptionPane.WARNING_MESSAGE));
			}
		});
		// keep the CRS field in sync with the panel's MATSim data CRS
		networkPanel.addPropertyChangeListener("matsimDataCrsName", evt -> {
			// The text field shows the bare code: a new value of EPSG:4326 is written as 4326.
			// Null values are ignored, and so are events that arrive before the field is built.
			if (matsimCrsTextField != null && evt.getNewValue() != null) {
				matsimCrsTextField.setText(evt.getNewValue().toString().replace("EPSG:", ""));
			}
		});
		// Make sure the DRT area editor layer exists.
		networkPanel.getEditDrtAreaLayer();
		// With a null layout, any child components of the panel are placed by their own absolute
		// bounds.
		networkPanel.setLayout(null);
		networkPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor")));
		networkPanel.setFocusable(true);
		// Apply the working layer order to the panel before anything draws.
		networkPanel.setLayerOrder(layerOrder);
		// Sync the layer keys of each data type with the panel.
		syncCountsLayerKeys();
		syncFacilitiesLayerKeys();
		syncDrtStopsLayerKeys();
		syncDrtAreaLayerKeys();
		syncNetworkLayerKeys();
		// Registers this frame for selection callbacks, then gives the panel the final population
		// manager and the new annotation manager.
		networkPanel.setSelectionListener(this);
		networkPanel.setPopulationManager(populationManager);
		networkPanel.setAnnotationManager(annotationManager);

		// The menu bar is built before the toolbars; the tool radios below do not depend on it.
		setupMenuBar();

		// Top Panel with two rows
		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// First Row for Mode Selection
		final JPanel modePanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 3, 3));
		modePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// One group for every tool, including the railsim, bicycle and signal block radios in the
		// nested panels. Selecting any tool therefore deselects the previous one.
		final ButtonGroup modeGroup = new ButtonGroup();

		// Load SVG icons for toolbar actions
		loadActionIcons();

		// ---------------- Mode Radio Buttons (Order: Select, Map, Network) ----------------
		selectModeRadio = createRadioButtonWithIcon("Select elements (single click or box selection)", "select.svg");
		polygonSelectRadio = createRadioButtonWithIcon("Select elements (by drawing a polygon)", "select_polygon.svg");
		moveMapRadio = createRadioButtonWithIcon("Move Map", "move_map.svg");
		zoomInRadio = createRadioButtonWithIcon("Zoom In", "zoom_in.svg");
		zoomOutRadio = createRadioButtonWithIcon("Zoom Out", "zoom_out.svg");
		addNodeRadio = createRadioButtonWithIcon("Add Node", "add_node.svg");
		moveNodeRadio = createRadioButtonWithIcon("Move Node", "move_node.svg");
		addLinkRadio = createRadioButtonWithIcon("Add Link", "add_link.svg");
		splitLinkRadio = createRadioButtonWithIcon("Split Link (click on a link to split it into <linkId>_split1 and <linkId>_split2)", "split_link.svg");
		addMultipleNodesAndLinksRadio = createRadioButtonWithIcon("Add Multiple Nodes/Links", "add_multiple_nodes.svg");
		moveSelectionRadio = createRadioButtonWithIcon("Move Selection", "move_selection.svg");
		measureRadio = createRadioButtonWithIcon("Measure Distance", "ruler.svg");
		export3dRadio = createRadioButtonWithIcon("Export 3D Animation", "export_3d.svg");
		connectNetworkRadio = createRadioButtonWithIcon("Connect Network", "connect_network.svg");
		rotateSelectedRadio = createRadioButtonWithIcon("Rotate Selection", "rotate_selection.svg");
		addStopRadio = createRadioButtonWithIcon("Add Transit Stop", "add_stop.svg");
		addDrtStopRadio = createRadioButtonWithIcon("Add DRT Stop", "stop_drt.svg");
		addRouteRadio = createRadioButtonWithIcon("Add Transit Route by clicking on each stop and link.", "add_route.svg");
		addSnappedRouteRadio = createRadioButtonWithIcon("Add Transit Route by clicking on the first and final stop.", "add_snapped_route.svg");
		addMultiStopRouteRadio = createRadioButtonWithIcon("Add Transit Route by clicking on each stop.", "add_snapped_route_each_stop.svg");
		addNewTransitLineRadio = createRadioButtonWithIcon("Add Transit Route by creating new nodes, links and stops.", "add_node_link_stop_route.svg");
		editTransitRouteRadio = createRadioButtonWithIcon("Edit Transit Route by dragging to alternative link sequences.", "edit_transit_route.svg");
		addSwitchRadio = createRadioButtonWithIcon("Add Switch", "add_switch.svg");
		addCrossingRadio = createRadioButtonWithIcon("Add Crossing", "add_crossing.svg");
		addUnderpassRadio = createRadioButtonWithIcon("Add Underpass", "add_underpass.svg");
		addStationRadio = createRadioButtonWithIcon("Add Station", "add_station.svg");
		addBikeHighwayRadio = createRadioButtonWithIcon("Insert a straight bidirectional bicycle highway.", "add_bike_highway.svg");
		addBikeBridgeRadio = createRadioButtonWithIcon("Insert a bicycle bridge with spiral (Kleeblatt) ramps at both ends.", "add_bike_bridge.svg");
		addBikeTunnelRadio = createRadioButtonWithIcon("Insert a bicycle underpass with straight approach ramps.", "add_bike_tunnel.svg");
		addPlanRadio = createRadioButtonWithIcon("Add Person/Plan", "add_plan.svg");
		movePlanActivityRadio = createRadioButtonWithIcon("Move Plan Activity", "move_activity.svg");
		addFacilityRadio = createRadioButtonWithIcon("Add Facility", "add_facility.svg");
		moveFacilityRadio = createRadioButtonWithIcon("Move Facility", "move_facility.svg");
		addCountRadio = createRadioButtonWithIcon("Add Count Station", "add_count.svg");
		moveCountRadio = createRadioButtonWithIcon("Move Count Station", "move_count.svg");
		addSignalRadio = createRadioButtonWithIcon("Place Traffic Signal", "add_signal.svg");
		spiderViewRadio = createRadioButtonWithIcon("Spider View", "spider_view.svg");
		isochroneRadio = createRadioButtonWithIcon("Show Isochrone", "isochrone.svg");
		routingRadio = createRadioButtonWithIcon("Compute Route", "routing.svg");
		addCommentRadio = createRadioButtonWithIcon("Add Comment (right-click: comment color)", "annotation_comment.svg");
		moveAnnotationRadio = createRadioButtonWithIcon("Move Annotation", "annotation_move.svg");
		drawOnMapRadio = createRadioButtonWithIcon("Draw on Map (right-click: pen color and width)", "annotation_draw.svg");
		highlightOnMapRadio = createRadioButtonWithIcon("Highlight on Map (right-click: highlight color and width)", "annotation_highlight.svg");
		addDrtAreaRadio = createRadioButtonWithIcon("Add DRT Area", "polygon_drt.svg");
		adjustDrtAreaRadio = createRadioButtonWithIcon("Adjust DRT Area", "polygons_edit.svg");
		addPolygonRadio = createRadioButtonWithIcon("Draw a new polygon and add it to the polygon layer", "polygons.svg");
		adjustPolygonRadio = createRadioButtonWithIcon("Edit polygon geometry (drag vertices, double-click an edge to insert, Alt-click a vertex to delete)", "polygon_vertices.svg");

		// This only sets the button state. setSelected fires no ActionEvent, so the Move Map
		// listener attached further down is not run by this call.
		moveMapRadio.setSelected(true);

		// Each radio is added both to the group and to the panel. The order of the panel additions
		// is the order in which the tools appear in the toolbar.
		modeGroup.add(selectModeRadio);
		modePanel.add(selectModeRadio);
		modeGroup.add(polygonSelectRadio);
		modePanel.add(polygonSelectRadio);
		modeGroup.add(moveMapRadio);
		modePanel.add(moveMapRadio);
		modeGroup.add(zoomInRadio);
		modePanel.add(zoomInRadio);
		modeGroup.add(zoomOutRadio);
		modePanel.add(zoomOutRadio);
		modeGroup.add(addNodeRadio);
		modePanel.add(addNodeRadio);
		modeGroup.add(moveNodeRadio);
		modePanel.add(moveNodeRadio);
		modeGroup.add(addLinkRadio);
		modePanel.add(addLinkRadio);
		modeGroup.add(addMultipleNodesAndLinksRadio);
		modePanel.add(addMultipleNodesAndLinksRadio);
		modeGroup.add(moveSelectionRadio);
		modePanel.add(moveSelectionRadio);
		modeGroup.add(splitLinkRadio);
		modePanel.add(splitLinkRadio);
		modeGroup.add(connectNetworkRadio);
		modePanel.add(connectNetworkRadio);
		modeGroup.add(rotateSelectedRadio);
		modePanel.add(rotateSelectedRadio);
		modeGroup.add(addStopRadio);
		modePanel.add(addStopRadio);
		modeGroup.add(addRouteRadio);
		modePanel.add(addRouteRadio);
		modeGroup.add(addMultiStopRouteRadio);
		modePanel.add(addMultiStopRouteRadio);
		modeGroup.add(addSnappedRouteRadio);
		modePanel.add(addSnappedRouteRadio);
		modeGroup.add(addNewTransitLineRadio);
		modePanel.add(addNewTransitLineRadio);
		modeGroup.add(editTransitRouteRadio);
		modePanel.add(editTransitRouteRadio);
		modeGroup.add(addPlanRadio);
		modePanel.add(addPlanRadio);
		modeGroup.add(movePlanActivityRadio);
		modePanel.add(movePlanActivityRadio);
		modeGroup.add(addFacilityRadio);
		modePanel.add(addFacilityRadio);
		modeGroup.add(moveFacilityRadio);
		modePanel.add(moveFacilityRadio);
		modeGroup.add(addCountRadio);
		modePanel.add(addCountRadio);
		modeGroup.add(moveCountRadio);
		modePanel.add(moveCountRadio);

		modeGroup.add(addSignalRadio);
		modePanel.add(addSignalRadio);
		modeGroup.add(addDrtAreaRadio);
		modePanel.add(addDrtAreaRadio);
		modeGroup.add(adjustDrtAreaRadio);
		modePanel.add(adjustDrtAreaRadio);
		modeGroup.add(addDrtStopRadio);
		modePanel.add(addDrtStopRadio);

		modeGroup.add(addPolygonRadio);
		modePanel.add(addPolygonRadio);
		modeGroup.add(adjustPolygonRadio);
		modePanel.add(adjustPolygonRadio);

		modeGroup.add(spiderViewRadio);
		modePanel.add(spiderViewRadio);
		modeGroup.add(isochroneRadio);
		modePanel.add(isochroneRadio);
		modeGroup.add(routingRadio);
		modePanel.add(routingRadio);
		modeGroup.add(measureRadio);
		modePanel.add(measureRadio);
		modeGroup.add(export3dRadio);
		modePanel.add(export3dRadio);
		modeGroup.add(addCommentRadio);
		modePanel.add(addCommentRadio);
		modeGroup.add(moveAnnotationRadio);
		modePanel.add(moveAnnotationRadio);
		modeGroup.add(drawOnMapRadio);
		modePanel.add(drawOnMapRadio);
		modeGroup.add(highlightOnMapRadio);
		modePanel.add(highlightOnMapRadio);

		// Railsim Building Blocks Panel
		railsimModePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		railsimModePanel.add(new JLabel("  Railsim Building Blocks:"));
		modeGroup.add(addSwitchRadio);
		railsimModePanel.add(addSwitchRadio);
		modeGroup.add(addCrossingRadio);
		railsimModePanel.add(addCrossingRadio);
		modeGroup.add(addUnderpassRadio);
		railsimModePanel.add(addUnderpassRadio);
		modeGroup.add(addStationRadio);
		railsimModePanel.add(addStationRadio);
		modePanel.add(railsimModePanel);
		
		// Bicycle Building Blocks Panel
		bicycleModePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		bicycleModePanel.add(new JLabel("  Bicycle Building Blocks:"));
		modeGroup.add(addBikeHighwayRadio);
		bicycleModePanel.add(addBikeHighwayRadio);
		modeGroup.add(addBikeBridgeRadio);
		bicycleModePanel.add(addBikeBridgeRadio);
		modeGroup.add(addBikeTunnelRadio);
		bicycleModePanel.add(addBikeTunnelRadio);
		modePanel.add(bicycleModePanel);
		
		// Signals Building Blocks Panel — one radio per signal building block type.
		signalsModePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		signalsModePanel.add(new JLabel("  Signal Building Blocks:"));
		for (SignalBuildingBlocks.Type t : SignalBuildingBlocks.Type.values()) {
			JRadioButton rb = createRadioButtonWithIcon(
					"Insert a " + t.getLabel() + " with its traffic signals: " + t.getDescription(),
					signalBlockIcon(t));
			// The loop variable is effectively final in each pass, so every lambda keeps its own
			// type. The type is stored before the mode switch, so the field already names the
			// chosen block when the mode changes.
			rb.addActionListener(e -> {
				signalBuildingBlockType = t;
				networkPanel.setMode(QuavaRioPanel.Mode.ADD_SIGNAL_BLOCK);
				expandLayerControls(Layer.LayerType.NODES);
			});
			signalBlockRadios.put(t, rb);
			modeGroup.add(rb);
			signalsModePanel.add(rb);
		}
		modePanel.add(signalsModePanel);

		// ---------------- Set Mode Actions ----------------
		moveMapRadio.setSelected(true);
		
		// The pattern for most tool listeners: switch the map panel's mode, then open the layer
		// row that the tool edits so its controls are in view.
		movePlanActivityRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY);
			expandLayerControls(Layer.LayerType.ACTIVITIES_FROM_PLANS);
		});
		addFacilityRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_FACILITY);
			expandLayerControls(Layer.LayerType.FACILITIES);
		});
		moveFacilityRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.MOVE_FACILITY);
			expandLayerControls(Layer.LayerType.FACILITIES);
		});
		addCountRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_COUNT);
			expandLayerControls(Layer.LayerType.COUNTS);
		});
		moveCountRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.MOVE_COUNT);
			expandLayerControls(Layer.LayerType.COUNTS);
		});

		addSignalRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_SIGNAL);
			// The layer rows are rebuilt before the signals row is opened, so the open call acts
			// on the freshly built rows.
			rebuildLayerControls();
			// Show the signals layer while placing signals.
			expandLayerControls(Layer.LayerType.SIGNALS);
		});
		spiderViewRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.SPIDER_VIEW));
		isochroneRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.ISOCHRONE));
		routingRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.ROUTING));
		// Besides switching mode, this turns on plan activity drawing and recomputes which
		// controls are enabled from editNetworkHasData(), then repaints the map.
		addPlanRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_PLAN);
			networkPanel.setDrawPlanActivities(true); // Ensure activities are visible
			expandLayerControls(Layer.LayerType.ACTIVITIES_FROM_PLANS);
			setControlsEnabled(editNetworkHasData());
			networkPanel.repaint();
		});
		moveMapRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.MOVE_MAP));
		selectModeRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.SELECT));
		polygonSelectRadio.addActionListener(e -> {
			// Vertices left over from an earlier unfinished polygon selection are cleared before
			// the mode switch, so the next click starts a new polygon.
			networkPanel.clearPolygonSelectVertices(); // start on a clean slate
			networkPanel.setMode(QuavaRioPanel.Mode.POLYGON_SELECT);
		});
		zoomInRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.ZOOM_IN));
		zoomOutRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.ZOOM_OUT));

		// These one-line listeners follow the same pattern. Adding multiple nodes and links opens
		// both the nodes row and the links row.
		addNodeRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_NODE); expandLayerControls(Layer.LayerType.NODES); });
		addLinkRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_LINK); expandLayerControls(Layer.LayerType.LINKS); });
		splitLinkRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.SPLIT_LINK); expandLayerControls(Layer.LayerType.LINKS); });
		addMultipleNodesAndLinksRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS); expandLayerControls(Layer.LayerType.NODES); expandLayerControls(Layer.LayerType.LINKS); });
		addStopRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_TRANSIT_STOP); expandLayerControls(Layer.LayerType.STOPS); });

		addDrtStopRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_DRT_STOP); expandLayerControls(Layer.LayerType.DRT_STOPS); });

		// The three route-adding tools also force stops and links to be drawn, because these tools
		// build routes from clicks on stops and links.
		addRouteRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE);
			networkPanel.setDrawStops(true);
			networkPanel.setDrawLinks(true);
			expandLayerControls(Layer.LayerType.TRANSIT_LINES);
		});
		addSnappedRouteRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE);
			networkPanel.setDrawStops(true);
			networkPanel.setDrawLinks(true);
			expandLayerControls(Layer.LayerType.TRANSIT_LINES);
		});
		addMultiStopRouteRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS);
			networkPanel.setDrawStops(true);
			networkPanel.setDrawLinks(true);
			expandLayerControls(Layer.LayerType.TRANSIT_LINES);
		});

		// Editing also turns on transit line drawing, together with links and stops, so the route
		// being reshaped and its alternatives are visible.
		editTransitRouteRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE);
			networkPanel.setDrawTransitLines(true);
			networkPanel.setDrawLinks(true);
			networkPanel.setDrawStops(true);
			expandLayerControls(Layer.LayerType.TRANSIT_LINES);
		});

		// This tool creates new nodes, links and stops for the line, so nodes are drawn as well.
		addNewTransitLineRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_NEW_TRANSIT_LINE);
			networkPanel.setDrawNodes(true);
			networkPanel.setDrawLinks(true);
			networkPanel.setDrawStops(true);
			expandLayerControls(Layer.LayerType.TRANSIT_LINES);
		});
		moveNodeRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.MOVE_NODE); expandLayerControls(Layer.LayerType.NODES); });
		moveSelectionRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.MOVE_SELECTION));
		measureRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.MEASURE));
		export3dRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.EXPORT_3D));
		connectNetworkRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.CONNECT_NETWORK));
		rotateSelectedRadio.addActionListener(e -> networkPanel.setMode(QuavaRioPanel.Mode.ROTATE_SELECTED));
		
		// Listeners for Railsim Blocks
		addSwitchRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_SWITCH); expandLayerControls(Layer.LayerType.NODES); });
		addCrossingRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_CROSSING); expandLayerControls(Layer.LayerType.NODES); });
		addUnderpassRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_UNDERPASS); expandLayerControls(Layer.LayerType.NODES); });
		addStationRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_STATION); expandLayerControls(Layer.LayerType.NODES); });

		// Listeners for Bicycle Blocks
		addBikeHighwayRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_BIKE_HIGHWAY); expandLayerControls(Layer.LayerType.NODES); });
		addBikeBridgeRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_BIKE_BRIDGE); expandLayerControls(Layer.LayerType.NODES); });
		addBikeTunnelRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ADD_BIKE_TUNNEL); expandLayerControls(Layer.LayerType.NODES); });

		// Annotation (map annotation / sketching) tools.
		addCommentRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ANNOTATION_COMMENT); expandLayerControls(Layer.LayerType.ANNOTATIONS); });
		drawOnMapRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ANNOTATION_DRAW); expandLayerControls(Layer.LayerType.ANNOTATIONS); });
		highlightOnMapRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ANNOTATION_HIGHLIGHT); expandLayerControls(Layer.LayerType.ANNOTATIONS); });
		moveAnnotationRadio.addActionListener(e -> { networkPanel.setMode(QuavaRioPanel.Mode.ANNOTATION_MOVE); expandLayerControls(Layer.LayerType.ANNOTATIONS); });
		// Right-click on the toggles sets the default style of new annotations.
		AnnotationStyleDefaults.installContextMenu(addCommentRadio, AnnotationStyleDefaults.Kind.COMMENT);
		AnnotationStyleDefaults.installContextMenu(drawOnMapRadio, AnnotationStyleDefaults.Kind.PEN);
		AnnotationStyleDefaults.installContextMenu(highlightOnMapRadio, AnnotationStyleDefaults.Kind.HIGHLIGHT);

		// Listener for the DRT Area button
		addDrtAreaRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_DRT_AREA);
			expandLayerControls(Layer.LayerType.DRT_AREA);
		});

		// Listener for the Adjust DRT Area button
		adjustDrtAreaRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADJUST_DRT_AREA);
			expandLayerControls(Layer.LayerType.DRT_AREA);
		});

		addPolygonRadio.addActionListener(e -> {
			// Discard any polygon still in progress so the next click starts a fresh one.
			networkPanel.getPolygonManager().cancelCurrentPolygon();
			networkPanel.setMode(QuavaRioPanel.Mode.ADD_POLYGON);
			expandLayerControls(Layer.LayerType.POLYGONS);
		});
		adjustPolygonRadio.addActionListener(e -> {
			networkPanel.setMode(QuavaRioPanel.Mode.ADJUST_POLYGON);
			expandLayerControls(Layer.LayerType.POLYGONS);
		});

		// Second Row for Action Buttons
		final JPanel actionButtonsPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 3, 3, true));
		actionButtonsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// ButtonUtils builds each action button from a tooltip, an SVG file name and an icon size
		// of 24.
		deleteSelectedButton = new ButtonUtils().createActionButtonWithIcon("Delete", "delete.svg", 24);
		deleteSelectedButton.addActionListener(e -> deleteSelectedElements());
		actionButtonsPanel.add(deleteSelectedButton);

		actionButtonsPanel.add(new JSeparator(SwingConstants.VERTICAL));

		// Both buttons start disabled because there is nothing to undo yet. Both are then given to
		// the undo manager's constructor.
		JButton undoButton = new ButtonUtils().createActionButtonWithIcon("Undo", "undo.svg", 24);
		undoButton.setEnabled(false);
		JButton redoButton = new ButtonUtils().createActionButtonWithIcon("Redo", "redo.svg", 24);
		redoButton.setEnabled(false);
		undoRedoManager = new UndoRedoManager(this, networkPanel, undoButton, redoButton);
		// Style-dialog changes are recorded for undo as a whole: the style snapshot taken before the
		// dialog is handed to the undo manager.
		StyleDialogUndoTracker styleTracker = new StyleDialogUndoTracker(
				this::captureStyleSnapshot, before -> undoRedoManager.recordStyleChange(before));
		styleTracker.install();
		undoRedoManager.setStyleTracker(styleTracker);
		// The toolbar buttons step one entry at a time. The history popups below reuse undoFromUi
		// and redoFromUi to jump several entries at once.
		undoButton.addActionListener(e -> undoRedoManager.undoFromUi(1, this));
		redoButton.addActionListener(e -> undoRedoManager.redoFromUi(1, this));
		// History popups on the undo/redo buttons: picking an entry undoes/redoes up to it.
		UndoHistoryPopup.install(undoButton, "Undo", undoRedoManager::undoHistory, undoRedoManager::undoFromUi);
		UndoHistoryPopup.install(redoButton, "Redo", undoRedoManager::redoHistory, undoRedoManager::redoFromUi);
		actionButtonsPanel.add(undoButton);
		actionButtonsPanel.add(redoButton);
		
		actionButtonsPanel.add(new JSeparator(SwingConstants.VERTICAL));

		editAttributesButton = new ButtonUtils().createActionButtonWithIcon("Edit Attributes", "edit_attributes.svg", 24);
		editAttributesButton.addActionListener(e -> openAttributeEditor());
		actionButtonsPanel.add(editAttributesButton);

		showInTableViewButton = new ButtonUtils().createActionButtonWithIcon("Show/Edit selected elements in Table View", "table_view.svg", 24);
		showInTableViewButton.addActionListener(e -> showSelectionInTableView());
		actionButtonsPanel.add(showInTableViewButton);

		actionButtonsPanel.add(new JSeparator(SwingConstants.VERTICAL));

		cutSelectionButton = new ButtonUtils().createActionButtonWithIcon("Cut Selection", "cut_selection.svg", 24);
		cutSelectionButton.addActionListener(e -> cutSelectedElements());
		actionButtonsPanel.add(cutSelectionButton);

		addInverseLinkButton = new ButtonUtils().createActionButtonWithIcon("Add/Show Inverse Link(s)", "add_inverse_link.svg", 24);
		addInverseLinkButton.addActionListener(e -> addOrShowInverseLinksAction());
		actionButtonsPanel.add(addInverseLinkButton);

		finalizeTransitRouteButton = new ButtonUtils().createActionButtonWithIcon("Finalize Transit Route", "finalize_route.svg", 24);
		finalizeTransitRouteButton.addActionListener(e -> finalizeCurrentTransitRoute());
		actionButtonsPanel.add(finalizeTransitRouteButton);

		cancelTransitRouteButton = new ButtonUtils().createActionButtonWithIcon("Cancel Transit Route", "cancel_route.svg", 24);
		cancelTransitRouteButton.addActionListener(e -> {
			// "ADD_NEW_TRANSIT_LINE" mode has its own dedicated cancel; the other
			// transit-route modes only need the route-building state reset.
			if (networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_NEW_TRANSIT_LINE) {
				networkPanel.cancelNewTransitLine();
			}
			// The route-building state is reset in every mode. In the ADD_NEW_TRANSIT_LINE case,
			// that mode's own cancel has already run just before.
			networkPanel.resetTransitRouteBuildingState();
			// Only these three modes fall back to the Select tool; in ADD_SNAPPED_TRANSIT_ROUTE or
			// EDIT_TRANSIT_ROUTE the tool stays active. Both the radio and the panel mode are set,
			// because setSelected fires no action event that would switch the mode.
			if (networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS
					|| networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_NEW_TRANSIT_LINE) {
				selectModeRadio.setSelected(true);
				networkPanel.setMode(QuavaRioPanel.Mode.SELECT);
			}
			// Reset the info panel on cancel.
			SelectionModel _sm=networkPanel.getSelectionModel();
			// Passes the current selection, as 23 separate collections, to the listener method.
			// The argument order must match onElementsSelected exactly; the same call appears in
			// the plan cancel button and the spinner listener.
			onElementsSelected(_sm.getSelectedNodes(), _sm.getSelectedLinks(), _sm.getSelectedStopFacilities(), _sm.getSelectedTransitLines(), _sm.getSelectedTransitRoutes(), _sm.getSelectedVehicleIds(), _sm.getSelectedActivitiesFromEvents(), _sm.getSelectedTrainIds(), _sm.getSelectedFacilities(), _sm.getSelectedPersonsFromPopulation(), _sm.getSelectedPlanActivities(), _sm.getSelectedPlanLegs(), _sm.getSelectedPersonsFromEvents(), _sm.getSelectedTripZones(), _sm.getSelectedTripFlows(), _sm.getSelectedPolygons(), _sm.getSelectedTrips(), _sm.getSelectedLegZones(), _sm.getSelectedLegFlows(), _sm.getSelectedLegs(), _sm.getSelectedCounts(), _sm.getSelectedAnnotations(), _sm.getSelectedDrtStops());
		});
		actionButtonsPanel.add(cancelTransitRouteButton);
		finalizePlanButton = new ButtonUtils().createActionButtonWithIcon("Finalize Person/Plan", "finalize_plan.svg", 24);
		finalizePlanButton.addActionListener(e -> finalizeCurrentPlan());
		actionButtonsPanel.add(finalizePlanButton);

		cancelPlanButton = new ButtonUtils().createActionButtonWithIcon("Cancel Person/Plan", "cancel_plan.svg", 24);
		cancelPlanButton.addActionListener(e -> {
			// Plan-building state is always reset, but only ADD_PLAN falls back to the Select
			// tool, using the same pairing of radio and mode as the route cancel.
			networkPanel.resetPlanBuildingState();
			if (networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_PLAN) {
				selectModeRadio.setSelected(true);
				networkPanel.setMode(QuavaRioPanel.Mode.SELECT);
			}

			// Reset the info panel on cancel.
			SelectionModel _sm=networkPanel.getSelectionModel();
			onElementsSelected(_sm.getSelectedNodes(), _sm.getSelectedLinks(), _sm.getSelectedStopFacilities(), _sm.getSelectedTransitLines(), _sm.getSelectedTransitRoutes(), _sm.getSelectedVehicleIds(), _sm.getSelectedActivitiesFromEvents(), _sm.getSelectedTrainIds(), _sm.getSelectedFacilities(), _sm.getSelectedPersonsFromPopulation(), _sm.getSelectedPlanActivities(), _sm.getSelectedPlanLegs(), _sm.getSelectedPersonsFromEvents(), _sm.getSelectedTripZones(), _sm.getSelectedTripFlows(), _sm.getSelectedPolygons(), _sm.getSelectedTrips(), _sm.getSelectedLegZones(), _sm.getSelectedLegFlows(), _sm.getSelectedLegs(), _sm.getSelectedCounts(), _sm.getSelectedAnnotations(), _sm.getSelectedDrtStops());
		});
		actionButtonsPanel.add(cancelPlanButton);

		cloneSelectedPersonsButton = new ButtonUtils().createActionButtonWithIcon("Clone Person(s)", "clone.svg", 24);
		cloneSelectedPersonsButton.addActionListener(e -> cloneSelectedPersonsAction());
		actionButtonsPanel.add(cloneSelectedPersonsButton);

		// Polygon geoprocessing tools. They start disabled and their visibility follows
		// polygonToolbarVisible; the merge/split/select-inside buttons are also kept in their own fields.
		polygonToolbarButtons.clear();
		for (final PolygonGeoprocessingActions.Tool tool : polygonTools().tools(null, this, null)) {
			final JButton b = PolygonGeoprocessingActions.button(tool);
			b.putClientProperty("polygonTool", tool.icon());
			b.setEnabled(false);
			// Three buttons are also kept in their own fields, found by their icon file name; the
			// other tools are reachable only through polygonToolbarButtons. The icon name is also
			// stored as the polygonTool client property, so code that holds only the button can
			// tell which tool it belongs to.
			switch (tool.icon()) {
				case "merge_polygons.svg"   -> mergePolygonsButton = b;
				case "split_polygon.svg"    -> splitPolygonButton = b;
				case "select_inside_polygon.svg" -> selectInsidePolygonsButton = b;
				default -> { }
			}
			b.setVisible(polygonToolbarVisible);
			polygonToolbarButtons.add(b);
			actionButtonsPanel.add(b);
		}
		// Polygon-attribute tools: same treatment as the geoprocessing tools above.
		for (JButton b : polygonAttributeToolbarButtons()) {
			b.setEnabled(false);
			b.setVisible(polygonToolbarVisible);
			polygonToolbarButtons.add(b);
			actionButtonsPanel.add(b);
		}

		// Population modifier dialog (filter / clone / scale by polygon area).
		populationModifierButton = new ButtonUtils().createActionButtonWithIcon(
				"Population Modifier (filter / clone / scale by polygon area)", "population_modifier.svg", 24);
		populationModifierButton.addActionListener(e -> openPopulationModifier());
		actionButtonsPanel.add(populationModifierButton);

		networkComparisonButton = new ButtonUtils().createActionButtonWithIcon("Open Network Comparison Editor", "diff_map.svg", 24);
		networkComparisonButton.addActionListener(e -> showNetworkComparisonSetupDialog());
		actionButtonsPanel.add(networkComparisonButton);

		transitComparisonButton = new ButtonUtils().createActionButtonWithIcon("Open Transit Schedule Comparison Editor", "diff_transit.svg", 24);
		transitComparisonButton.addActionListener(e -> showTransitComparisonSetupDialog());
		actionButtonsPanel.add(transitComparisonButton);

		flowComparisonButton = new ButtonUtils().createActionButtonWithIcon("Open Trips/Legs Comparison", "diff_trips_legs.svg", 24);
		flowComparisonButton.addActionListener(e -> showFlowComparisonSetupDialog());
		actionButtonsPanel.add(flowComparisonButton);

		personComparisonButton = new ButtonUtils().createActionButtonWithIcon("Open Persons Comparison Editor", "diff_population.svg", 24);
		personComparisonButton.addActionListener(e -> showPersonComparisonDialog());
		actionButtonsPanel.add(personComparisonButton);
		// Called after all four comparison buttons are created, so it can act on every one of
		// them.
		updateComparisonToolbarButtons();

		final JButton heatmapButton = new ButtonUtils().createActionButtonWithIcon(
				"Heatmap (density of any layer, static or following the simulation time)", "heatmap.svg", 24);
		heatmapButton.addActionListener(e -> showHeatmapDialog());
		actionButtonsPanel.add(heatmapButton);

		JButton zoomToLayerExtentButton = new ButtonUtils().createActionButtonWithIcon("Zoom to Layer Extent", "zoom_extent.svg", 24);
		zoomToLayerExtentButton.addActionListener(e -> networkPanel.zoomToLayerExtent());
		actionButtonsPanel.add(zoomToLayerExtentButton);
		// Cycle through the table editor window arrangements.
		JButton tileWindowsButton = new ButtonUtils().createActionButtonWithIcon(
				"Change Table Editor Window Arrangement (Click multiple times for different views: vertical, grid, second screen, original)", "tile_view.svg", 24);
		tileWindowsButton.addActionListener(e -> cycleTileLayout());
		actionButtonsPanel.add(tileWindowsButton);
		
		// Bring all table windows to the front together.
		JButton raiseWindowsButton = new ButtonUtils().createActionButtonWithIcon("Bring All Table Windows to Front", "collect_windows.svg", 24);
		raiseWindowsButton.addActionListener(e -> raiseAllTableWindows());
		actionButtonsPanel.add(raiseWindowsButton);
		
		// Export the loaded data into the working directory.
		exportAllFilesButton = new ButtonUtils().createActionButtonWithIcon("Export all Files", "export_files.svg", 24);
		exportAllFilesButton.addActionListener(e -> exportAllFiles(true));
		actionButtonsPanel.add(exportAllFilesButton);
		
		// Static network assignment: needs a network.
		networkAssignmentButton = new ButtonUtils().createActionButtonWithIcon("Run Static Network Assignment", "assignment.svg", 24);
		networkAssignmentButton.addActionListener(e -> {
			// Refuses with a warning when offersNetworkAssignment() is false.
			if (!offersNetworkAssignment()) {
				JOptionPane.showMessageDialog(this, "Please load a network first.", "Error", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// Single instance: reuse an open dialog instead of opening another one.
			for (Window w : Window.getWindows()) {
				// isDisplayable excludes disposed dialogs. An assignment dialog that is hidden but
				// still alive is shown and focused again; once disposed, a new one is created.
				if (w instanceof AssignmentDialog && w.isDisplayable()) {
					if (!w.isVisible()) w.setVisible(true);
					w.toFront();
					w.requestFocus();
					return;
				}
			}
			// Population and facilities are passed as null when their managers are missing, so in
			// that case the dialog gets the network and the map panel only.
			Population pop = getPopulationManager() != null ? getPopulationManager().getPopulation() : null;
			new AssignmentDialog(this, network, pop,
					getFacilitiesManager() != null ? getFacilitiesManager().getFacilities() : null,
					networkPanel).setVisible(true);
		});
		actionButtonsPanel.add(networkAssignmentButton);

		// "Run MATSim GUI" button
		runStandaloneMATSimGuiButton = new ButtonUtils().createActionButtonWithIcon("Run MATSim GUI", "open_matsim_gui.svg", 24);
		runStandaloneMATSimGuiButton.addActionListener(e -> {
			// Without a working directory the user is prompted once through setWorkingDirectory.
			// The run stops if it is still unset afterwards.
			if (workingDirectory == null || workingDirectory.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Please set a working directory first (File > Working Directory...).", "Working Directory Required", JOptionPane.WARNING_MESSAGE);
				setWorkingDirectory();
				if (workingDirectory == null || workingDirectory.isEmpty()) {
					return; // Exit if directory is still not set
				}
			}
			String jarToRun = matsimJarPath;
			// A stored path that no longer exists on disk is handled the same way as an unset one.
			if (jarToRun == null || jarToRun.isEmpty() ||!new File(jarToRun).exists()) {
				String[] options = {"Select Once", "Set for Future Use", "Cancel"};
				int choice = JOptionPane.showOptionDialog(this, "The MATSim executable JAR file has not been set.\nPlease select it now or set it permanently in Settings > Set MATSim Executable JAR...", "MATSim JAR Required", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
				// Indices follow the options array: 0 is Select Once, 1 is Set for Future Use, 2
				// is Cancel. Closing the dialog returns CLOSED_OPTION and also cancels. With 0 the
				// chosen JAR is used for this run only; with 1 it is also kept in the field and
				// the preferences.
				if (choice == 2 ||choice == JOptionPane.CLOSED_OPTION) {
					return;
				}
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setDialogTitle("Select MATSim Executable JAR");
				fileChooser.setFileFilter(new FileNameExtensionFilter("Executable JAR Files (*.jar)", "jar"));
				if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fileChooser.getSelectedFile();
					jarToRun = selectedFile.getAbsolutePath();
					if (choice == 1) { // If "Set for Future Use"
						this.matsimJarPath = jarToRun;
						prefs.put("matsimJarPath", jarToRun);
					}
				} else {
					return; // User cancelled file chooser
				}
			}

			// Collect the export targets that already exist in the working directory.
			final String finalJarToRun = jarToRun;
			// Only files of data that is actually loaded are checked, and only if they already
			// exist. The overwrite prompt therefore names just the existing files that belong to
			// loaded data.
			final List<String> existingFiles = new ArrayList<>();
			final File finalDir = new File(workingDirectory);

			// Check each file explicitly using its known, fixed name
			if (network != null &&!network.getNodes().isEmpty()) {
				if (new File(finalDir, "network.xml.gz").exists()) existingFiles.add("network.xml.gz");
			}
			if (getTransitManager() != null && getTransitManager().isTransitScheduleLoaded() &&!getTransitManager().getTransitSchedule().getFacilities().isEmpty()) {
				if (new File(finalDir, "transitSchedule.xml.gz").exists()) existingFiles.add("transitSchedule.xml.gz");
			}
			if (getTransitManager() != null && getTransitManager().getVehicles() != null &&!getTransitManager().getVehicles().getVehicles().isEmpty()) {
				if (new File(finalDir, "transitVehicles.xml.gz").exists()) existingFiles.add("transitVehicles.xml.gz");
			}
			if (getPopulationManager() != null &&!getPopulationManager().getPopulation().getPersons().isEmpty()) {
				if (new File(finalDir, "population.xml.gz").exists()) existingFiles.add("population.xml.gz");
			}
			if (networkPanel.hasAnyFacilitiesData()) {
				if (new File(finalDir, "facilities.xml.gz").exists()) existingFiles.add("facilities.xml.gz");
			}
			if (networkPanel.hasAnyCountsData()) {
				if (new File(finalDir, "counts.xml.gz").exists()) existingFiles.add("counts.xml.gz");
			}
			if (networkPanel.getVehiclesManager() != null &&!networkPanel.getVehiclesManager().getVehicles().getVehicles().isEmpty()) {
				if (new File(finalDir, "vehicles.xml.gz").exists()) existingFiles.add("vehicles.xml.gz");
			}
			if (annotationManager != null && annotationManager.hasData()) {
				if (new File(finalDir, "annotations.anno").exists()) existingFiles.add("annotations.anno");
			}
			// One file is checked per fleet key: a fleet with id drt is looked up as
			// vehicles_drt.xml.gz.
			if (drtVehiclesManager != null && !drtVehiclesManager.getFleets().isEmpty()) {
				for (String fleetId : drtVehiclesManager.getFleets().keySet()) {
					final String fileName = "vehicles_" + fleetId + ".xml.gz";
					File potentialFile = new File(finalDir, fileName);
					if (potentialFile.exists()) {
						existingFiles.add(fileName);
					}
				}
			}
			// one .gpkg per DRT area layer that has polygons
			for (DrtAreaManager drtAreaLayer : networkPanel.getDrtAreaLayers()) {
				if (!drtAreaLayer.hasPolygons()) {
					continue;
				}
				File f = new File(finalDir, drtAreaExportBaseName(drtAreaLayer) + ".gpkg");
				if (f.exists()) {
					existingFiles.add(f.getName());
				}
			}
			if (networkPanel.hasAnyDrtStopsData()) {
				if (new File(finalDir, "drtStops.xml.gz").exists()) existingFiles.add("drtStops.xml.gz");
			}

			boolean doExport = true;
			// With no existing files the export runs without asking. Option 0 exports and
			// overwrites. Option 1 runs MATSim on the files as they are. Option 2, or closing the
			// dialog, ends the action.
			if (!existingFiles.isEmpty()) {
				String message = "The following file(s) already exist in the working directory:\n\n" +
						String.join("\n", existingFiles) +
						"\n\nDo you want to overwrite them before running MATSim?";

				String[] options = {"Yes, overwrite", "No, continue without overwriting", "Cancel"};
				int choice = JOptionPane.showOptionDialog(this, message, "Confirm Overwrite",
						JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

				if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) {
					return;
				}
				if (choice == 1) {
					doExport = false;
				}
			}

			final boolean finalDoExport = doExport;
			// resolve the setup argument to pass to the JAR (null = none)
			String setup = resolveRunArgument();
			if (studioMode == StudioMode.AUTO) {
				infoTextArea.append("\nStudio Mode Auto: run argument " + detectAutoChoice().describe() + ".");
			}
			// Export and the child process run on a new thread, so the event dispatch thread stays
			// free while MATSim runs. Process output and errors are posted back with invokeLater.
			new Thread(() -> {
				try {
					if (finalDoExport) {
						infoTextArea.append("\nExporting all files to working directory before running MATSim...");
						// Pass 'true' to suppress the export's own messages, as we handle messaging here
						exportAllFiles(false, true);
					}

					// Run the MATSim JAR as its own process.
					infoTextArea.append("\nStarting MATSim JAR: " + new File(finalJarToRun).getName() + "...");
					ProcessBuilder pb;
					if (setup == null) {
						// The child JVM gets a maximum heap of 2 GB, and headless mode is
						// explicitly off so it can open windows. Both command variants differ only
						// in the trailing setup argument.
						pb = new ProcessBuilder(getJavaExecutablePath(), "-Djava.awt.headless=false", "-Xmx2G", "-jar", finalJarToRun);
					} else {
						pb = new ProcessBuilder(getJavaExecutablePath(), "-Djava.awt.headless=false", "-Xmx2G", "-jar", finalJarToRun, setup);
					}
					// The working directory becomes the child's current directory, so relative
					// file names resolve against the exported files.
					pb.directory(new File(workingDirectory));
					// Standard error is merged into standard output, so the single reader below
					// drains both streams and the child cannot stall on a full error pipe.
					pb.redirectErrorStream(true);
					System.out.println("Command: " + pb.command());
					Process process = pb.start();

					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
						String line;
						// Reads until the child closes its output and appends each line on the
						// event dispatch thread. capturedLine gives the lambda an effectively
						// final copy of the loop variable.
						while ((line = reader.readLine()) != null) {
							final String capturedLine = line;
							SwingUtilities.invokeLater(() ->								infoTextArea.append("\n[MATSim GUI]: " + capturedLine)						);
						}
					}

					// Reached only after the output stream ends; waitFor then blocks until the
					// process exits and returns its exit code.
					int exitCode = process.waitFor();
					final String exitMessage = "\nMATSim GUI process finished with exit code: " + exitCode + "\n";
					SwingUtilities.invokeLater(() ->					infoTextArea.append(exitMessage)				);

				} catch (Exception ex) {
					ex.printStackTrace();
					SwingUtilities.invokeLater(() ->					JOptionPane.showMessageDialog(this, "Failed to run the MATSim JAR file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE)				);
				}
			}).start();
		});
		actionButtonsPanel.add(runStandaloneMATSimGuiButton);
		
		// Run MATSim on a server: optionally exports all files first, then opens the chosen backend dialog.
		runOnServerButton = new ButtonUtils().createActionButtonWithIcon("Run MATSim on Server", "run_on_server.svg", 24);
		runOnServerButton.addActionListener(e -> {
			// offersServerRun() decides whether files are exported first. A working directory is
			// required only in that case.
			boolean export = offersServerRun();
			if (export && (workingDirectory == null || workingDirectory.isEmpty())) {
				JOptionPane.showMessageDialog(this,
						"Please set a working directory first (File > Working Directory...).",
						"Working Directory Required", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// Skip the picker when a backend is preselected.
			ServerChooserDialog.Choice preset = runOnServerPreset();
			// A non-null preset skips the chooser dialog. CANCEL ends the action, whether it came
			// from the preset or from the dialog.
			ServerChooserDialog.Choice choice = preset != null ? preset : ServerChooserDialog.showDialog(this);
			if (choice == ServerChooserDialog.Choice.CANCEL) {
				return;
			}
			// Maps each backend choice to its dialog. The SSH-based dialog is shared and is told
			// which kind of remote run to set up; any other value opens nothing.
			final Runnable open = () -> {
				switch (choice) {
				case AZURE -> AzureServerRunDialog.showFor(this);
				case SERVER_SSH -> RemoteSSHRunDialog.showFor(this, RemoteRunKind.SSH_SERVER);
				case ORACLE_CLOUD -> RemoteSSHRunDialog.showFor(this, RemoteRunKind.ORACLE_CLOUD);
				case AWS -> RemoteSSHRunDialog.showFor(this, RemoteRunKind.AWS_EC2);
				case SLURM -> RemoteSSHRunDialog.showFor(this, RemoteRunKind.SLURM);
				default -> { }
				}
			};
			if (!export) {
				open.run();
				return;
			}
			// Open the backend dialog only once the export has completed.
			infoTextArea.append("\nExporting all files to working directory before setting up MATSim run on a server...");
			// The backend dialog opens from the export callback only on success. A null or false
			// result counts as failure, because Boolean.TRUE.equals is false for both.
			exportAllFilesTo(new File(workingDirectory), true, ok -> {
				if (Boolean.TRUE.equals(ok)) {
					open.run();
				} else {
					infoTextArea.append("\nThe export did not complete - the server dialog was not opened.");
				}
			});
		});
		actionButtonsPanel.add(runOnServerButton);
		// Run Custom JAR
		runCustomJarButton = new ButtonUtils().createActionButtonWithIcon("Run Custom JAR", "runCustomJar.svg", 24);
		runCustomJarButton.setToolTipText("Run Custom Executable JAR");
		runCustomJarButton.addActionListener(e -> openCustomJarRunner());
		actionButtonsPanel.add(runCustomJarButton);

		// Open Output Directory Button
		openOutputButton = new ButtonUtils().createActionButtonWithIcon("Open Working Directory", "show_working_directory.svg", 24);
		openOutputButton.addActionListener(e -> openOutputDirectory());
		actionButtonsPanel.add(openOutputButton);

		// Screenshot Button
		screenshotButton = new ButtonUtils().createActionButtonWithIcon("Take Screenshot", "screenshot.svg", 24);
		screenshotButton.addActionListener(e -> takeScreenshot());
		actionButtonsPanel.add(screenshotButton);
		
		// Record / stop video recording of the map view.
		recordStopButton = new JButton(recordIcon);
		recordStopButton.setToolTipText("Record Video");
		recordStopButton.setMargin(new Insets(2, 2, 2, 2));
		recordStopButton.addActionListener(e -> toggleRecording());
		actionButtonsPanel.add(recordStopButton);
		actionButtonsPanel.add(recordTimerLabel);
		
		// Place search box: choosing a place moves the map to it.
		placeSearchBox = new PlaceSearchToolbarBox(placeSearchClient, networkPanel::goToPlace);
		actionButtonsPanel.add(placeSearchBox);
		
		// Help handbook button.
		actionButtonsPanel.add(Handbook.createToolbarButton(this));

		// Set the application icon from SVG
		try {
			// getResource returns null when the SVG is not on the classpath; the window then keeps
			// its default icon.
			URL svgUrl = getClass().getResource("/logos/studio_app.svg");
			if (svgUrl != null) {
				// Load the SVG icon
				FlatSVGIcon appIcon = new FlatSVGIcon(svgUrl);

				// Create a list of images for different sizes
				java.util.List<Image> icons = new java.util.ArrayList<>();
				// Several sizes are rendered so the platform can choose the closest one for the
				// title bar, task bar or dock.
				int[] sizes = {8, 16, 24, 32, 48, 64, 128, 256};

				// Store original dimensions of the SVG
				float originalWidth = appIcon.getIconWidth();
				float originalHeight = appIcon.getIconHeight();

				// Disable the global color mapper while rendering the application icons,
				// so the dark icon color does not affect the window and dock icons.
				FlatSVGIcon.ColorFilter globalFilter = FlatSVGIcon.ColorFilter.getInstance();
				// The global FlatSVGIcon colour filter would recolour the app icon the same way as
				// the toolbar icons. The mapper is cleared for this block and restored in the
				// finally clause, even if rendering throws.
				globalFilter.setMapper(null);

				try {
					for (int size : sizes) {
						BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = image.createGraphics();

						// Calculate scaling to maintain aspect ratio
						float scale = Math.min(
								(float) size / originalWidth,
								(float) size / originalHeight
								);

						// Calculate new dimensions that maintain aspect ratio
						int newWidth = Math.round(originalWidth * scale);
						int newHeight = Math.round(originalHeight * scale);

						// Center the image
						int x = (size - newWidth) / 2;
						int y = (size - newHeight) / 2;

						// Set high quality rendering hints
						g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
						g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

						// Create a scaled version of the icon
						FlatSVGIcon scaledIcon = appIcon.derive(newWidth, newHeight);

						// Paint the scaled icon
						scaledIcon.paintIcon(null, g, x, y);

						g.dispose();
						icons.add(image);
					}
				} finally {
					// Restore the dark icon mapper for the toolbar icons
					globalFilter.setMapper(DARK_ICON_COLOR_MAPPER);
				}

				// Set the icons
				setIconImages(icons);
			}
		} catch (Exception e) {
			// A failure only prints a message. The window continues without the custom icons.
			System.err.println("Error setting application icon from SVG: " + e.getMessage());
		}
		
		// Create a logo panel for the right side of the action panel
		final JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		logoPanel.setOpaque(false);

		// Define a common height for both logos
		final int logoHeight = 30;

		// Load and add the QuavaRio logo
		URL msLogoUrl = getClass().getResource("/logos/studio_app.svg");
		if (msLogoUrl != null) {
			FlatSVGIcon msLogo = new FlatSVGIcon(msLogoUrl);
			logoPanel.add(new JLabel(msLogo.derive(logoHeight, logoHeight)));
		}

		// Add the application name next to the logo for clarity
		final JLabel appNameLabel = new JLabel("QuavaRio");
		appNameLabel.setFont(appNameLabel.getFont().deriveFont(Font.BOLD, 14f));
		logoPanel.add(appNameLabel);

		// Add a separator
		logoPanel.add(Box.createHorizontalStrut(15));

		// Load and add the MATSim logo
		URL matsimLogoUrl = getClass().getResource("/logos/matsim_logo_neu.svg");
		if (matsimLogoUrl != null) {
			FlatSVGIcon matsimLogo = new FlatSVGIcon(matsimLogoUrl);

			// Calculate the new width to maintain the aspect ratio
			float scaleFactor = (float) logoHeight / matsimLogo.getIconHeight();
			int newWidth = Math.round(matsimLogo.getIconWidth() * scaleFactor);

			logoPanel.add(new JLabel(matsimLogo.derive(newWidth, logoHeight)));
		}

		// Add a spacer before the logos
		actionButtonsPanel.add(Box.createHorizontalStrut(30));
		actionButtonsPanel.add(logoPanel);

		topPanel.add(modePanel);
		topPanel.add(actionButtonsPanel);
		topPanel.add(Box.createVerticalGlue());

		mainPanel.add(topPanel, BorderLayout.NORTH);

		// West panel: layer management
		final JPanel westPanel = new ScrollablePanel();
		// Stacks the layer rows first, then a 10-pixel strut, then vertical glue that takes up any
		// leftover height.
		westPanel.setLayout(new BoxLayout(westPanel, BoxLayout.Y_AXIS));
		westPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		
		// The container whose children are the layer rows; it also paints the
		// LayerRowDragSupport insertion indicator on top of its children.
		westPanelLayerContainer = new JPanel() {
			private static final long serialVersionUID = 1L;
			// super.paint draws the rows first, so the indicator appears on top of them.
			// layerRowDragSupport is read only at paint time and is assigned on the next
			// statement, before the frame is shown.
			@Override public void paint(Graphics g) {
				super.paint(g);
				layerRowDragSupport.paintIndicator(g);
			}
		};
		// Dragging a row reorders the layers — see LayerRowDragSupport.
		layerRowDragSupport = new LayerRowDragSupport(westPanelLayerContainer, this::moveLayerBefore);
		westPanelLayerContainer.setLayout(new BoxLayout(westPanelLayerContainer, BoxLayout.Y_AXIS));

		// Rows are built only after the container has its vertical BoxLayout, so they stack top to
		// bottom.
		rebuildLayerControls();

		westPanel.add(westPanelLayerContainer);
		westPanel.add(Box.createVerticalStrut(10));

		// Find Person(s) panel (initially hidden).
		findPersonPanel = createFindPersonPanel();
		findPersonPanel.setVisible(false);
		
		westPanel.add(Box.createVerticalGlue());

		JScrollPane westScrollPane = new JScrollPane(westPanel);
		// A preferred width of 270 matches the left divider location set below. Horizontal
		// scrolling is disabled, so rows have to fit that width.
		westScrollPane.setPreferredSize(new Dimension(270, getHeight()));
		westScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		westScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		westScrollPane.setBorder(null);

		// Add drop target for file loading on both the west panel and its scroll pane, so
		// drops below the last row (inside the viewport) also work.
		PanelDropTargetListener westDropListener = new PanelDropTargetListener(networkPanel, this);
		new DropTarget(westPanel, westDropListener);
		new DropTarget(westScrollPane, westDropListener);

		// Information Panel with Scroll Pane and Spinner
		infoTextArea = new JTextArea(8, 30);
		infoTextArea.setEditable(false);
		infoTextArea.setLineWrap(true);
		infoTextArea.setWrapStyleWord(true);
		JScrollPane infoScrollPane = new JScrollPane(infoTextArea);

		// Starts at maxInfoElements and accepts whole numbers from 1 to 999999 in steps of 1.
		infoLimitSpinner = new JSpinner(new SpinnerNumberModel(maxInfoElements, 1, 999999, 1));
		infoLimitSpinner.setPreferredSize(new Dimension(60, infoLimitSpinner.getPreferredSize().height));
		infoLimitSpinner.setToolTipText("Max number of items of each type to show in the info panel");
		// A change stores the new limit in maxInfoElements and redraws the current selection, so
		// the limit takes effect without making a new selection.
		infoLimitSpinner.addChangeListener(e -> {
			maxInfoElements = (Integer) infoLimitSpinner.getValue();
			// Re-trigger the info display with the current selection
			SelectionModel _sm=networkPanel.getSelectionModel();
			onElementsSelected(_sm.getSelectedNodes(), _sm.getSelectedLinks(), _sm.getSelectedStopFacilities(), _sm.getSelectedTransitLines(), _sm.getSelectedTransitRoutes(), _sm.getSelectedVehicleIds(), _sm.getSelectedActivitiesFromEvents(), _sm.getSelectedTrainIds(), _sm.getSelectedFacilities(), _sm.getSelectedPersonsFromPopulation(), _sm.getSelectedPlanActivities(), _sm.getSelectedPlanLegs(), _sm.getSelectedPersonsFromEvents(), _sm.getSelectedTripZones(), _sm.getSelectedTripFlows(), _sm.getSelectedPolygons(), _sm.getSelectedTrips(), _sm.getSelectedLegZones(), _sm.getSelectedLegFlows(), _sm.getSelectedLegs(), _sm.getSelectedCounts(), _sm.getSelectedAnnotations(), _sm.getSelectedDrtStops());
		});
		
		final JPanel infoControlsPanel = new JPanel(new WrapLayout(FlowLayout.RIGHT, 5, 2));
		infoControlsPanel.add(new JLabel("Display limit:"));
		infoControlsPanel.add(infoLimitSpinner);

		// This is the panel that will be added as the first "Info" tab
		final JPanel informationTabPanel = new JPanel(new BorderLayout());
		informationTabPanel.add(infoControlsPanel, BorderLayout.NORTH);
		informationTabPanel.add(infoScrollPane, BorderLayout.CENTER);


		rightTabbedPane = new JTabbedPane();
		rightTabbedPane.addTab("Info", informationTabPanel);
		performancePanel = new PerformancePanel();
		rightTabbedPane.addTab("CPU/RAM", performancePanel);

		runStatisticsPanel = new RunStatisticsPanel();
		rightTabbedPane.addTab("Run Stats", runStatisticsPanel);

		// Allow the divider to collapse the right tabs completely.
		rightTabbedPane.setMinimumSize(new Dimension(0, 0));
		scenarioFilesPanel = new ScenarioFilesPanel();
		rightTabbedPane.addTab("Data Sources", scenarioFilesPanel);
		dataLayersPanel = new DataLayersPanel();
		rightTabbedPane.addTab("Data Layers", dataLayersPanel);
		rightTabbedPane.addTab("Views", getMapViewsPanel());
		// The copilot tab is created last and is also kept in aiCopilotPanel.
		rightTabbedPane.addTab("AI Copilot", aiCopilotPanel = new StudioCopilotPanel(this));

		// Check memory usage every 10 seconds.
		memoryMonitorTimer = new Timer(10000, e -> checkMemoryUsage());
		if (memoryWarningsEnabled()) {
			memoryMonitorTimer.start();
		}
		
		JSplitPane leftSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, westScrollPane, networkPanel);

		leftSplitPane.setDividerLocation(270);
		// Resize weight 0 keeps the layer list at its width and gives any extra width to the map.
		// The outer weight of 1 sends extra width to the left side, so the right tabs keep their
		// size.
		leftSplitPane.setResizeWeight(0.0);

		mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftSplitPane, rightTabbedPane);
		mainSplitPane.setResizeWeight(1.0);
		// Freeze heavy rendering while either divider is dragged.
		installDividerDragFreeze(leftSplitPane);
		installDividerDragFreeze(mainSplitPane);

		mainPanel.add(mainSplitPane, BorderLayout.CENTER);

		// South strip hosting the animation panel under the map.
		animationPanel = createAnimationPanel();
		mainPanel.add(animationPanel, BorderLayout.SOUTH);

		// Keyboard shortcuts — see KeyboardShortcutManager.
		KeyboardShortcutManager shortcutManager = new KeyboardShortcutManager(this);
		shortcutManager.setupShortcuts();

		// Ensure fit is applied after the layout is realized/visible.
		addComponentListener(new ComponentAdapter() {
			private boolean firstTime = true;
			@Override
			public void componentResized(ComponentEvent componentEvent) {
				// Runs on the first resize at which the map has a real size, because both fitting
				// the view and placing the divider need actual dimensions. With a split pane 1400
				// pixels wide, the divider goes to 1080, leaving 320 for the tabs. firstTime keeps
				// later resizes from repeating this.
				if (firstTime && networkPanel.getWidth() > 0 && networkPanel.getHeight() > 0) {
					mainSplitPane.setDividerLocation(mainSplitPane.getWidth() - 320);
					networkPanel.fitToView();
					firstTime = false;
				}
			}
		});

		// Add the completed main panel to the frame
		add(mainPanel);

		// Controls start enabled or disabled depending on whether the network already has data.
		setControlsEnabled(editNetworkHasData());
		infoTextArea.setText("Start building your network. Drag & drop files or use File menu. Toggle OSM map in settings.\n");

		// Force-set the background on startup to match the default theme.
		if (UIManager.getLookAndFeel() instanceof FlatDarkLaf) {
			networkPanel.setBackgroundColor(DEFAULT_DARK_BG);
		} else {
			networkPanel.setBackgroundColor(DEFAULT_LIGHT_BG);
		}
		// Visibility of the three building block panels is set once every panel exists.
		updateRailsimControlsVisibility();
		updateBicycleControlsVisibility();
		updateSignalsControlsVisibility();

		// For macOS: connect About menu item to native macOS About dialog
		String os = System.getProperty("os.name").toLowerCase();
		// The About handler is installed only when the os.name property contains mac and the
		// Desktop API is available.
		if (os.contains("mac") && Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			desktop.setAboutHandler(e -> showAboutDialog());
		}

		// Runs last, after matsimJarPath has been read from preferences and all controls exist.
		updateMatsimJarLabel();
	}
}
