package de.quavario.studio.demo;

import de.quavario.simInfra.network.Node;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Controls the QuavaRio Demo Tour.
 * <p>
 * Takes the main JFrame ({@link QuavaRioGuiApp}) to calculate target
 * positions dynamically. It also handles
 * keyboard navigation (Space/Enter/Arrow Keys) and auto-executes setup actions
 * (e.g., selecting tools) if required before showing the instructions.
 */
public class DemoTourGuide {

    public static final int EXTENDED_TOUR_MINUTES = 10;

    // <editor-fold defaultstate="collapsed" desc="--- 1. DATA STRUCTURES ---">
    private record TourStep(
            Supplier<JComponent> target,
            String title,
            String text,
            BiConsumer<VehicleAndBubblePanel, Runnable> action) {
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="--- 2. MEMBER VARIABLES ---">
    private final QuavaRioGuiApp mainApp;
    private final VehicleAndBubblePanel tourPanel;
    private final List<TourStep> steps = new ArrayList<>();
    private final Set<Integer> executedSteps = new HashSet<>();
    private int currentStep = -1;
    private boolean isCleaningUp = false;
    /**
     * The data-oriented extended tour. Instantiated on demand when the
     * user picks the
     * "Full tour" at the tour-length choice; {@code null} otherwise.
     */
    private DemoTourExtended extendedTour;
    /**
     * "Next" continuation for the transient intro bubbles (the Mobi greeting and
     * the tour-length
     * question). Those bubbles carry a single confirm button whose handler reads
     * this. Null
     * whenever an action-step bubble (with its own Back/Space flow) is on screen.
     */
    private Runnable introContinuation;
    private KeyEventDispatcher keyDispatcher;
    private Node tempNodeA, tempNodeB;
    private Point nodeAOnCanvas;
    private Point nodeBOnCanvas;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="--- 3. INITIALIZATION ---">

    /**
     * Target for the menu-bar steps, resolved via
     * {@link QuavaRioGuiApp#getTopMenuBar}.
     */
    private final Supplier<JComponent> menuBarTarget;
    /**
     * Duration (ms) of each leg of the guide's fast drives.
     */
    private static final long SPEED_BLITZ = 100L;

    public DemoTourGuide(QuavaRioGuiApp app) {
        this.mainApp = app;
        this.menuBarTarget = app::getTopMenuBar;

        this.tourPanel = new VehicleAndBubblePanel();
        setupGlassPane();
        buildTourSteps();
        setupGlobalKeys();
    }

    private void setupGlassPane() {
        tourPanel.setOpaque(false);
        mainApp.setGlassPane(tourPanel);
    }

    /**
     * The keys the tour listens for and consumes: Space, Enter and Right arrow
     * (advance), Left arrow (back) and Escape (abort).
     */
    private static boolean isTourKey(int code) {
        return code == KeyEvent.VK_SPACE || code == KeyEvent.VK_ENTER
                || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_LEFT
                || code == KeyEvent.VK_ESCAPE;
    }

    private void setupGlobalKeys() {
        keyDispatcher = new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // 1. Global Safety Checks
                if (isCleaningUp || !tourPanel.isVisible()) {
                    return false;
                }

                // 2. Focus Check: Only intercept if the event comes from our app window.
                if (e.getComponent() != null) {
                    Window window = SwingUtilities.getWindowAncestor(e.getComponent());
                    // Events from other windows, such as dialogs opened by the tour or the user,
                    // pass through untouched so typing there still works.
                    if (window != null && window != mainApp) {
                        return false;
                    }
                }

                // 3. Swallow the typed characters of the tour keys, let other typed keys pass
                if (e.getID() == KeyEvent.KEY_TYPED) {
                    char c = e.getKeyChar();
                    // 27 is the Escape character. Swallowing the typed events of Space, Enter and
                    // Escape keeps focused buttons or text fields from reacting a second time.
                    if (c == ' ' || c == '\n' || c == '\r' || c == 27) {
                        return true; // Stop repeated triggers
                    }
                    return false; // Let other keys pass
                }

                // 4. Handle Intercepted KeyCodes (Pressed and Released)
                int code = e.getKeyCode();
                if (!isTourKey(code)) {
                    return false; // Let non-tour keys pass
                }

                // EXCLUSIVELY execute logic on KEY_RELEASED to prevent hold-to-trigger!
                if (e.getID() == KeyEvent.KEY_RELEASED) {
                    if (code == KeyEvent.VK_ESCAPE) {
                        cleanup();
                        return true;
                    }

                    // Intro bubbles: Space, Enter and Right advance; Left is swallowed.
                    if (introContinuation != null) {
                        if (code == KeyEvent.VK_SPACE || code == KeyEvent.VK_ENTER
                                || code == KeyEvent.VK_RIGHT) {
                            advanceIntro();
                        }
                        return true;
                    }

                    // In the extended tour the keys are handed to the extended tour.
                    // Only Escape -- handled above -- leaves the tour here.
                    if (extendedTour != null && extendedTour.isRunning()) {
                        extendedTour.handleKey(code);
                        return true;
                    }

                    // Compact tour: only navigate while the panel allows it.
                    // (Esc was consumed above, so it still aborts even mid-flight.)
                    if (tourPanel.isNavigationAllowed()) {
                        if (code == KeyEvent.VK_SPACE || code == KeyEvent.VK_ENTER
                                || code == KeyEvent.VK_RIGHT) {
                            nextStep();
                        } else if (code == KeyEvent.VK_LEFT) {
                            previousStep();
                        }
                    }
                }

                // Both KEY_PRESSED and KEY_RELEASED of tour keys are consumed so the canvas and
                // focused widgets never act on them. Only the release triggers tour logic, so
                // holding a key down cannot auto-repeat through steps.
                return true; // Swallow PRESSED and RELEASED events so the canvas never
                // sees them
            }
        };
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="--- 4. DEFINE TOUR STEPS ---">

    /**
     * Action that simply continues with the next step. Steps without a
     * preparatory action get it through {@link #simple}; {@link #canGoBack()}
     * checks for it.
     */
    private static final BiConsumer<VehicleAndBubblePanel, Runnable> NO_ACTION = (p, n) -> n.run();

    /**
     * Action factory: wraps a lone runnable (set a radio button etc.)
     * so the tour continues on its own -- the bubble then appears by itself.
     * A {@code null}
     * runnable maps to
     * {@link #NO_ACTION} -- the bubble simply appears.
     */
    private BiConsumer<VehicleAndBubblePanel, Runnable> simple(Runnable action) {
        if (action == null) {
            return NO_ACTION;
        }
        return (p, next) -> {
            action.run();
            next.run();
        };
    }

    /**
     * Fraction of the *Line Width* slider's range the formatting scene aims for
     * ({@link #increasedLineWidthPosition}).
     */
    private static final double LINE_WIDTH_TOUR_FRACTION = 0.17;

    /**
     * Target value for the line-width slider: the minimum plus
     * {@link #LINE_WIDTH_TOUR_FRACTION} of the range, clamped into
     * [value, maximum] -- so the slider is only ever turned
     * up.
     */
    public static int increasedLineWidthPosition(JSlider slider) {
        int range = slider.getMaximum() - slider.getMinimum();
        int wanted = slider.getMinimum() + (int) Math.round(range * LINE_WIDTH_TOUR_FRACTION);
        // The result is clamped into [current value, maximum], so the slider is never turned down.
        // Example: min 0, max 20 gives 0 + round(3.4) = 3; if the slider is already at 5, it stays
        // at 5.
        return Math.max(slider.getValue(), Math.min(slider.getMaximum(), wanted));
    }

    /**
     * Whether a network is loaded in the workspace.
     */
    private boolean workspaceHasData() {
        QuavaRioPanel p = mainApp.getNetworkPanel();
        return p != null && p.isNetworkLoaded();
    }

    /**
     * Number of nodes and links in the workspace right after the tour last wrote
     * to it. Sentinel {@code -1} means "the tour has not written anything yet":
     * {@link #workspaceIsNotOursToWriteTo()} then falls back to asking the
     * workspace directly.
     */
    private int networkElementsLeftByTheTour = -1;

    /**
     * Counts nodes + links over all network layers of the network panel.
     */
    private int networkElementCount() {
        QuavaRioPanel p = mainApp.getNetworkPanel();
        if (p == null) {
            return 0;
        }
        int n = 0;
        for (NetworkLayer l : p.getNetworkLayerObjects()) {
            if (l.getNetwork() == null) {
                continue;
            }
            n += l.getNetwork().getNodes().size() + l.getNetwork().getLinks().size();
        }
        return n;
    }

    /**
     * {@code true} when the workspace holds elements *on top of* what the tour
     * last wrote -- or any data at
     * all before the tour has written anything.
     */
    public boolean workspaceIsNotOursToWriteTo() {
        // -1 means the tour has written nothing yet. In that case any loaded network counts as
        // foreign.
        if (networkElementsLeftByTheTour < 0) {
            return workspaceHasData();
        }
        // Only growth beyond the tour's own last count counts as foreign data. A user who deletes
        // elements, leaving fewer than the tour wrote, is not detected.
        return networkElementCount() > networkElementsLeftByTheTour;
    }

    /**
     * Records the current element count as written by the tour, so the guard
     * only reacts to elements added afterwards.
     */
    public void rememberWhatTheTourWrote() {
        networkElementsLeftByTheTour = networkElementCount();
    }

    /**
     * Refuses a generator step's work when {@link #workspaceIsNotOursToWriteTo()}
     * and shows a bubble whose only button ends the tour.
     * Returns {@code true} when the caller must stop; during teardown it
     * stays silent and returns
     * {@code false}.
     */
    private boolean refuseIfWorkspaceIsNotOurs() {
        // While cleanup() is running, this returns false with no bubble, so an action that fires
        // during teardown proceeds instead of stopping. The later isCleaningUp checks in
        // showCurrentBubble keep it from showing anything.
        if (!isCleaningUp && workspaceIsNotOursToWriteTo()) {
            tourPanel.showChoiceBubble("Workspace Not Empty",
                    "<font color='red'><b>The tour cannot continue!</b></font><br><br>"
                            + "There is a scenario on your canvas now, and I will <b>not</b> touch it.<br><br>"
                            + "Clear the workspace (<b>File &gt; Delete all Loaded Data</b>) and start the "
                            + "tour again from <b>Help</b> if you want to see the rest.",
                    new String[] { "Finish" },
                    new ActionListener[] { e -> cleanup() });
            // The step's continuation is never run, so the tour stays on this refusal bubble until
            // the user finishes it.
            return true;
        }
        return false;
    }

    /**
     * Tells the user that the demo network could not be loaded and lets the tour
     * continue or end.
     */
    private void showLoadFailedBubble() {
        if (isCleaningUp) {
            return;
        }
        tourPanel.showChoiceBubble("Loading Failed",
                "The demo network could not be loaded, so the map stays as it is.<br><br>"
                        + "Click 'Next' to continue the tour.",
                new String[] { "Finish", "Next \u00bb" },
                new ActionListener[] { e -> cleanup(), e -> nextStep() });
    }

    private void buildTourSteps() {
        // Check for non-empty workspace
        if (workspaceHasData()) {
            steps.add(new TourStep(
                    null,
                    "Workspace Not Empty",
                    "<font color='red'><b>The tour cannot start!</b></font><br><br>"
                            + "Your network canvas currently contains nodes. <br>"
                            + "Please clear the workspace (<b>File &gt; Delete all Loaded Data</b>) before starting the tour.",
                    simple(null)));
            return;
        }

        // Intro
        steps.add(new TourStep(
                null,
                "The compact tour",
                "Good choice &ndash; two minutes, no detours. I'll show you the workspace, "
                        + "build a small network and load a real scenario.<br><br>"
                        + "<i>(Press <b>Space</b> on your keyboard to continue, <b>left arrow</b> to go "
                        + "back, or click the buttons below.)</i>",
                simple(null)));

        // ---------------------------------------------------------
        // SCENE 1: Workspace Overview
        // ---------------------------------------------------------
        steps.add(new TourStep(
                mainApp::getWestPanelLayerContainer,
                "The Layer Panel",
                "On the left, you manage all visible layers. Toggle visibility and style elements here.",
                simple(null)));

        steps.add(new TourStep(
                mainApp::getRightTabbedPane,
                "The Info Panel",
                "On the right, you'll find the information about selected elements, instructions, "
                        + " and general informations. In the other window tabs, you also find some other useful panels: The CPU/RAM performance panel, the sources of all loaded data files and the run statistics panel.",
                simple(null)));

        steps.add(new TourStep(
                menuBarTarget,
                "The Menu Bar",
                "Here you can access all scenario elements, Save/Load files, Views, and Styles.",
                simple(null)));

        steps.add(new TourStep(
                mainApp::getSelectModeRadio, // Point exactly to the button
                "Interaction Modes",
                "This toolbar controls your mouse. 'Select' lets you inspect items or selects elements for an action (Edit, Delete, Show in Table View, ...). <br><br>But now, <b>let's build something!</b>",
                simple(null)));

        // ---------------------------------------------------------
        // SCENE 2: Build a Network (Nodes & Links)
        // ---------------------------------------------------------
        steps.add(new TourStep(
                mainApp::getAddNodeRadio,
                "Add Node Mode",
                "First, I will activate the <b>Add Node</b> user interaction mode. Click 'Next' to watch me place nodes... ",
                simple(() -> {
                    if (mainApp.getAddNodeRadio() != null) {
                        mainApp.getAddNodeRadio().doClick();
                    }
                })));

        // Use getNetworkPanel() to ensure the bubble appears over the map, not over the
        // toolbar
        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Placing Nodes",
                "Nodes placed! Now, let's connect them...",
                (p, onFinished) -> {
                    // If the refusal triggers, onFinished is not called and the tour waits on the
                    // refusal bubble.
                    if (refuseIfWorkspaceIsNotOurs()) {
                        return;
                    }
                    QuavaRioPanel netPanel = mainApp.getNetworkPanel();
                    int w = netPanel.getWidth();
                    int h = netPanel.getHeight();

                    // Coordinates in Panel-Local space (for placing nodes)
                    Point p1Local = new Point(w / 2 - 150, h / 2);
                    Point p2Local = new Point(w / 2 + 150, h / 2);

                    // Coordinates in Overlay-Space (for animating vehicle)
                    Point p1Overlay = SwingUtilities.convertPoint(netPanel, p1Local, tourPanel);
                    Point p2Overlay = SwingUtilities.convertPoint(netPanel, p2Local, tourPanel);

                    Point bubblePos = new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2 - 50);

                    // Save local coords for later linking
                    this.nodeAOnCanvas = new Point(p1Local);
                    this.nodeBOnCanvas = new Point(p2Local);

                    // 1. Move to P1, then Place Node
                    p.animateVehicleTo(new Point2D.Double(p1Overlay.x, p1Overlay.y), () -> {
                        // addNode expects a World Coord; the panel-local point is converted
                        // through the view state.
                        netPanel.addNode(netPanel.getViewState().screenToWorld(p1Local));

                        // A 500 ms pause separates the two placements so the user sees each node
                        // appear. The timer stops itself after its first tick.
                        new Timer(500, e -> {
                            ((Timer) e.getSource()).stop();

                            // 2. Move to P2, then Place Node
                            p.animateVehicleTo(new Point2D.Double(p2Overlay.x, p2Overlay.y), () -> {
                                netPanel.addNode(netPanel.getViewState().screenToWorld(p2Local));

                                // Capture the nodes (the last two added) for the Link step
                                captureTempNodes(netPanel);

                                // These nodes are the tour's own, so the workspace guard ignores them
                                rememberWhatTheTourWrote();

                                // 3. Finish at Bubble
                                p.animateVehicleTo(new Point2D.Double(bubblePos.x, bubblePos.y), onFinished);
                            });

                        }).start();
                    });
                }));

        // 1. Switch Mode
        steps.add(new TourStep(
                mainApp::getAddLinkRadio,
                "Add Link Mode",
                "Now we will connect the nodes by adding a link. Switching to <b>Add Link</b> mode... <br><br><b>Click 'Next' to watch.",
                simple(() -> {
                    if (mainApp.getAddLinkRadio() != null) {
                        mainApp.getAddLinkRadio().doClick();
                    }
                })));

        // 2. Animate Connection
        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Connecting Nodes",
                "Connection created! I added a link.",
                (p, onFinished) -> {
                    if (refuseIfWorkspaceIsNotOurs()) {
                        return;
                    }
                    // If the nodes were not captured (fewer than two nodes found), the link is
                    // skipped and the step continues without animating.
                    if (tempNodeA != null && tempNodeB != null) {
                        QuavaRioPanel netPanel = mainApp.getNetworkPanel();

                        // Re-fetch screen coordinates
                        Point pAOverlay = nodeOnOverlay(netPanel, tempNodeA, nodeAOnCanvas);
                        Point pBOverlay = nodeOnOverlay(netPanel, tempNodeB, nodeBOnCanvas);

                        p.animateVehicleTo(new Point2D.Double(pAOverlay.x, pAOverlay.y), () -> p.animateVehicleStraightTo(new Point2D.Double(pBOverlay.x, pBOverlay.y), () -> {
                            // Execute link creation
                            netPanel.addLink(tempNodeA, tempNodeB);
                            rememberWhatTheTourWrote();

                            // Short pause before the step continues
                            Timer settle = new Timer(300, e -> onFinished.run());
                            settle.setRepeats(false);
                            settle.start();
                        }));
                        return;
                    }
                    onFinished.run();
                }));

        // ---------------------------------------------------------
        // SCENE 3: Multi-Add (Zig-Zag)
        // ---------------------------------------------------------
        steps.add(new TourStep(
                mainApp::getAddMultipleNodesAndLinksRadio,
                "Add Multiple Nodes/Links",
                "Use the freehand tool to draw lines and instantly create links and nodes.",
                simple(() -> {
                    if (mainApp.getAddMultipleNodesAndLinksRadio() != null) {
                        mainApp.getAddMultipleNodesAndLinksRadio().doClick();
                    }
                })));

        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Add multiple Nodes/Links.",
                "Now I will build a small network. <br><br><b>Click 'Next' to watch me do the work!</b>",
                simple(null)));

        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Add multiple Nodes/Links.",
                "Voila! I just built a winding road for you.",
                (p, onFinished) -> {
                    if (refuseIfWorkspaceIsNotOurs()) {
                        return;
                    }
                    QuavaRioPanel netPanel = mainApp.getNetworkPanel();
                    int w = netPanel.getWidth();
                    int h = netPanel.getHeight();

                    int startX = w / 2 - 180;
                    int startY = h / 2 - 150;

                    // Seven waypoints 0 -> 6, 60 px apart
                    Queue<Point> drivePoints = new LinkedList<>();
                    List<Point> buildPoints = new ArrayList<>();

                    // Seven points, 60 px apart, with odd indices 50 px lower: x runs from startX
                    // to startX + 360, which makes a zig-zag 360 px wide and 50 px tall.
                    for (int i = 0; i < 7; i++) {
                        int x = startX + i * 60;
                        // Even points on the base line, odd points 50 px below it
                        int y = startY + (i % 2 == 0 ? 0 : 50);
                        Point pLocal = new Point(x, y);
                        drivePoints.add(pLocal);
                        buildPoints.add(pLocal);
                    }

                    Point bubblePos = new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2 - 50);

                    // Phase 1: Drive the entire path
                    drivePathOnly(p, netPanel, drivePoints, SPEED_BLITZ, () -> {

                        // Phase 2: Build the network
                        Node prevNode = null;

                        for (Point pLocal : buildPoints) {
                            // Add Node
                            netPanel.addNode(netPanel.getViewState().screenToWorld(pLocal));

                            // Find the node we just added
                            Node currentNode = null;
                            if (netPanel.getNetwork() != null) {
                                // Sort to find the one with the highest ID
                                List<Node> all = new ArrayList<>(netPanel.getNetwork().getNodes().values());
                                // The newest node is taken as the greatest ID by string order.
                                // Once IDs differ in length (for example "9" and "10"), string
                                // order no longer matches numeric order, so the picked node may
                                // not be the one just added.
                                all.sort(Comparator.comparing(n -> n.getId().toString()));
                                if (!all.isEmpty()) {
                                    currentNode = all.get(all.size() - 1);
                                }
                            }

                            // Add Link
                            if (prevNode != null && currentNode != null) {
                                // Each new node is linked to the one before it, so seven points
                                // give six links.
                                netPanel.addLink(prevNode, currentNode);
                            }

                            prevNode = currentNode;
                        }

                        rememberWhatTheTourWrote();

                        // Phase 3: Move to original bubble location
                        p.animateVehicleTo(new Point2D.Double(bubblePos.x, bubblePos.y), SPEED_BLITZ, onFinished);
                    });
                }));
        // Target the button directly, not the container panel
        steps.add(new TourStep(
                mainApp::getAddTransitStops,
                "Add Transit elements",
                "Use these buttons to switch to other user interaction modes wich allow you to add or move transit stops, transit lines etc.",
                simple(null)));

        steps.add(new TourStep(
                mainApp::getAddPopulation,
                "Add Population elements",
                "Use these buttons to switch to other user interaction modes which allow you to move persons, plan elements, facilities etc.",
                simple(null)));
        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Bring Your Own Data",
                "Do you already have MATSim scenario data? Perfect!<br><br>"
                        + "Simply <b>drag-and-drop</b> your files onto this main canvas.<br><br>"
                        + "QuavaRio recognizes all latest MATSim formats (network, population, "
                        + "transit schedule, vehicles, ...).",
                simple(null)));

        // ---------------------------------------------------------
        // SCENE 4: Load Demo Data & Map
        // ---------------------------------------------------------
        // 4a. Pre-animation info step (Points to Map)
        // Use getNetworkPanel() for accurate position
        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Let's load a real Network",
                "Enough with the blank slate. I will now load a <b>demo network</b> for you and turn on the <b>OpenStreetMap</b> background layer."
                        + "<br><br><i>(Click 'Next' to start loading...)</i>",
                simple(null)));

        // 2. ACTION STEP (Logic: Network Only)
        // Use getNetworkPanel() to show the result on the map
        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Network Loaded",
                "<b>Success!</b> The demo network is loaded and the OpenStreetMap background is on."
                        + "<br><br>Now you can see how a real scenario looks."
                        + "<br><br>By the way: The demo data is an excerpt from the Open Berlin Scenario by TU Berlin. Thank you!",
                (panel, onFinished) -> {
                    if (refuseIfWorkspaceIsNotOurs()) {
                        return;
                    }
                    // The bubble sits at the exact centre here, not 50 px above it as in most
                    // other steps.
                    Point bubblePos = new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2);

                    panel.animateVehicleTo(new Point2D.Double(bubblePos.x, bubblePos.y), () -> {
                        // 1. Set Busy State
                        panel.showBusyBubble("Loading...", "Loading data, please wait...");

                        // 2. Defer the loading so the busy bubble is shown first
                        SwingUtilities.invokeLater(() -> {
                            try {
                                QuavaRioPanel netPanel = mainApp.getNetworkPanel();

                                // A. Clean previous data
                                if (netPanel.getNetwork() != null) {
                                    // Existing nodes and links are cleared from the current
                                    // network before the demo network loads.
                                    netPanel.getNetwork().getLinks().clear();
                                    netPanel.getNetwork().getNodes().clear();
                                    netPanel.repaint();
                                }

                                // B. Load Resources
                                // Prepare target file for NETWORK
                                Path tempPath = Files.createTempFile("quavario_demo_network", ".xml.gz");
                                File tempFile = tempPath.toFile();
                                tempFile.deleteOnExit();

                                try (InputStream is = getClass().getResourceAsStream("/demo/network.xml.gz")) {
                                    if (is != null) {
                                        // Copy Network and proceed with load
                                        Files.copy(is, tempPath, StandardCopyOption.REPLACE_EXISTING);
                                        mainApp.loadNetworkFromFile(tempFile, success -> {
                                            // Display settings and the tour's element count are
                                            // only updated on success; a failure shows the
                                            // load-failed bubble instead of this step's bubble.
                                            if (success) {
                                                // OSM Background Auto-Enable
                                                netPanel.setDrawOsmBackground(true);

                                                // Visual Defaults (Show Nodes, Hide Thin Transit Lines)
                                                netPanel.setDrawNodes(true);
                                                netPanel.setDrawTransitLines(false);

                                                if (mainApp.getTransitLineWidthSlider() != null) {
                                                    mainApp.getTransitLineWidthSlider().setValue(2);
                                                }

                                                mainApp.rebuildLayerControls();
                                                rememberWhatTheTourWrote();
                                            } else {
                                                showLoadFailedBubble();
                                                return;
                                            }

                                            // Finish the Tour Step
                                            onFinished.run();
                                        });

                                    } else {
                                        System.err.println("Resource not found");
                                        onFinished.run();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showLoadFailedBubble();
                            }
                        });
                    });
                }));

        // 3. Pre-animation info step for Transit Data
        // Standard text step to set the stage for the transit data load.
        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Load Transit files",
                "Now, let's also load some example Transit files...",
                simple(null)));

        // 4. ACTION STEP (Logic: Load Transit Data --> Stay Hidden)
        // Loads Schedule + Vehicles, but KEEPS 'drawTransitLines' = false so user can
        // see the change later.
        steps.add(new TourStep(
                mainApp::getNetworkPanel,
                "Transit Data Loaded",
                "<b>Success!</b> Public Transport schedule and vehicles are now loaded but not yet visible.<br><br>"
                        + "In a next step, we will visualize transit lines and stops on the map.",
                (panel, onFinished) -> {
                    if (refuseIfWorkspaceIsNotOurs()) {
                        return;
                    }
                    Point bubblePos = new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2);

                    panel.animateVehicleTo(new Point2D.Double(bubblePos.x, bubblePos.y), () -> {
                        panel.showBusyBubble("Loading...", "Loading Transit Schedule and Vehicles...");

                        SwingUtilities.invokeLater(() -> {
                            try {
                                // Check if we already have data (to be safe)
                                if (mainApp.getNetworkPanel() != null && mainApp.getNetworkPanel().hasAnyTransitData()) {
                                    panel.hideBubble();
                                    onFinished.run();
                                    return;
                                }

                                // -- LOAD SCHEDULE --
                                Path schedPath = Files.createTempFile("quavario_demo_schedule", ".xml.gz");
                                File schedFile = schedPath.toFile();
                                schedFile.deleteOnExit();
                                try (InputStream is = getClass().getResourceAsStream("/demo/schedule.xml.gz")) {
                                    // A missing resource leaves an empty temporary file, which is
                                    // still passed to the loader below.
                                    if (is != null) {
                                        Files.copy(is, schedPath, StandardCopyOption.REPLACE_EXISTING);
                                    }
                                }

                                // -- LOAD VEHICLES --
                                Path vehPath = Files.createTempFile("quavario_demo_vehicles", ".xml.gz");
                                File vehFile = vehPath.toFile();
                                vehFile.deleteOnExit();
                                try (InputStream is = getClass().getResourceAsStream("/demo/vehicles.xml.gz")) {
                                    if (is != null) {
                                        Files.copy(is, vehPath, StandardCopyOption.REPLACE_EXISTING);
                                    }
                                }

                                // -- TRIGGER LOADS (Chained) --
                                // 1. Load Schedule
                                mainApp.loadTransitScheduleFromFile(schedFile, false, () -> {
                                    // 2. Load Vehicles
                                    mainApp.loadVehiclesFile(vehFile, () -> {

                                        // Keep the rendering OFF so the user can see the transition in
                                        // the next step.
                                        if (mainApp.getNetworkPanel() != null) {
                                            // Transit lines stay hidden after loading, so the
                                            // later eye-icon step shows a visible change.
                                            mainApp.getNetworkPanel().setDrawTransitLines(false);
                                            mainApp.rebuildLayerControls();
                                        }

                                        // Finish Step
                                        onFinished.run();
                                    });
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                onFinished.run();
                            }
                        });
                    });
                }));

        // ---------------------------------------------------------
        // SCENE 5: Toggle Visibility (Discovery of Layer Panel)
        // ---------------------------------------------------------

        // Point to the layer container so the bubble stays stable and readable
        steps.add(new TourStep(
                mainApp::getWestPanelLayerContainer,
                "Too many nodes!",
                " Before showing transit elements, let's first make the nodes invisible."
                        + " The eye icon in the layer panel toggles visibility."
                        + " Click 'Next' to watch me turn off the nodes.",
                simple(null)));

        steps.add(new TourStep(
                mainApp::getWestPanelLayerContainer,
                "Nodes Hidden!",
                "Much cleaner! You can toggle any layer's visibility using its eye icon.",
                (panel, onFinished) -> {
                    // Find the nodes' eye button
                    JButton eyeButton = mainApp.getNodesVisibility();

                    // isShowing is required because getLocationOnScreen throws for components that
                    // are not on screen.
                    if (eyeButton != null && eyeButton.isShowing()) {
                        // 1. CALCULATE TARGET IN OVERLAY SPACE so the guide can move to the eye-icon
                        // button
                        Point targetScreen = eyeButton.getLocationOnScreen();
                        // The screen point is turned into overlay coordinates, then moved by half
                        // the button's size so the vehicle aims at the button's centre.
                        SwingUtilities.convertPointFromScreen(targetScreen, panel);

                        // Add half width/height to get the center of the button
                        targetScreen.x += eyeButton.getWidth() / 2;
                        targetScreen.y += eyeButton.getHeight() / 2;

                        // 2. ANIMATE MOVE to button
                        panel.animateVehicleTo(new Point2D.Double(targetScreen.x, targetScreen.y), () -> {
                            // 3. TRIGGER ACTION
                            if (eyeButton != null) {
                                eyeButton.doClick();
                            }

                            // 4. Small pause for visual feedback, then continue
                            new Timer(400, e -> {
                                ((Timer) e.getSource()).stop();

                                // Fly back to a safe reading position
                                Point bubblePos = new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2 - 50);
                                panel.animateVehicleTo(new Point2D.Double(bubblePos.x, bubblePos.y), onFinished);
                            }).start();
                        });

                    } else {
                        System.err.println("Tour Guide: Node visibility button hidden. Forcing state.");
                        // Fallback: Just turn it off logically and rebuild
                        mainApp.getNetworkPanel().setDrawNodes(false);
                        mainApp.rebuildLayerControls();
                        onFinished.run();
                    }
                }));

        steps.add(new TourStep(
                mainApp::getTransitLinesVisibilityButton,
                "Visualize Transit Lines",
                "Next, I'll click the eye icon to make the public transport lines visible. Click 'Next' to watch.",
                simple(null)));

        steps.add(new TourStep(
                mainApp::getTransitLinesVisibilityButton,
                "Transit Lines Visible!",
                "Great! Now the layer is visible but the transit lines are displayed too thin that we can't see them...",
                (panel, onFinished) -> {
                    // Find the transit lines' eye button
                    JButton eyeButton = mainApp.getTransitLinesVisibilityButton();

                    if (eyeButton != null && eyeButton.isShowing()) {
                        // 1. CALCULATE TARGET IN OVERLAY SPACE
                        Point eyeTarget = eyeButton.getLocationOnScreen();
                        SwingUtilities.convertPointFromScreen(eyeTarget, panel);

                        // Add half width/height to get the center of the button
                        eyeTarget.x += eyeButton.getWidth() / 2;
                        eyeTarget.y += eyeButton.getHeight() / 2;

                        // 2. ANIMATE MOVE TO BUTTON
                        panel.animateVehicleTo(new Point2D.Double(eyeTarget.x, eyeTarget.y), () -> {

                            // 3. TRIGGER ACTION (Logic Only)
                            mainApp.getNetworkPanel().setDrawTransitLines(true);

                            // 4. Rebuild UI to update the eye icon (Open/Closed)
                            mainApp.rebuildLayerControls();

                            // 5. Continue Tour after a tiny pause for visual feedback
                            new Timer(400, e -> {
                                ((Timer) e.getSource()).stop();

                                // Fly back to a calm reading position
                                Point bubblePos = new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2 - 50);
                                panel.animateVehicleTo(new Point2D.Double(bubblePos.x, bubblePos.y), onFinished);
                            }).start();
                        });

                    } else {
                        System.err.println("Tour Guide: Transit visibility button hidden. Forcing state.");
                        // Fallback: Just turn it on logically and rebuild
                        mainApp.getNetworkPanel().setDrawTransitLines(true);
                        mainApp.rebuildLayerControls();
                        onFinished.run();
                    }
                }));

        // ---------------------------------------------------------
        // SCENE 8: Format a Layer (expand the layer, watch the slider)
        // ---------------------------------------------------------
        steps.add(new TourStep(
                mainApp::getTransitLinesVisibilityButton,
                "Increase Line Width",
                "To make them stand out more, I'll use the layer's <b>Line Width</b> slider."
                        + "<br><br>That slider sits inside the transit line layer, which is currently "
                        + "folded away. Click 'Next' and I'll unfold it first.",
                simple(null)));

        steps.add(new TourStep(
                mainApp::getTransitLineWidthSlider,
                "The layer is unfolded",
                "There it is: the <b>Line Width</b> slider. Every layer has such sliders for sizes and "
                        + "widths, and they update the map live &ndash; no 'Apply', no 'OK'."
                        + "<br><br><i>(Click a layer's title bar to fold it away again.)</i>"
                        + "<br><br>Click 'Next' and watch the lines grow.",
                (p, onFinished) -> {
                    try { // Unfold the transit line layer if it is collapsed
                        if (mainApp.isLayerSectionCollapsed(
                                Layer.LayerType.TRANSIT_LINES)) {
                            mainApp.expandLayerSection(
                                    Layer.LayerType.TRANSIT_LINES);
                        }
                    } catch (Exception e) {
                        System.err.println("Tour Guide: could not unfold the transit line layer: " + e);
                    }
                    // The bubble is deferred one EDT turn so the unfolded layer can lay out before
                    // the bubble targets the slider.
                    SwingUtilities.invokeLater(onFinished);
                }));

        // The slider was brought into view by the scene above; just guide to its
        // centre and animate.
        steps.add(new TourStep(
                mainApp::getTransitLineWidthSlider,
                "Line Width Increased!",
                "Perfect. The transit network is now clearly visible on the map.",
                (p, onFinished) -> {
                    JSlider widthSlider = mainApp.getTransitLineWidthSlider();

                    // If the slider still isn't showing, expand once more and re-resolve.
                    if (widthSlider == null || !widthSlider.isShowing()) {
                        try {
                            mainApp.expandLayerSection(
                                    Layer.LayerType.TRANSIT_LINES);
                        } catch (Exception e) {
                            System.err.println("Tour Guide: could not unfold the transit line layer: " + e);
                        }
                        widthSlider = mainApp.getTransitLineWidthSlider();
                    }

                    if (widthSlider != null && widthSlider.isShowing()) {
                        final JSlider slider = widthSlider;
                        Point sliderTarget = slider.getLocationOnScreen();
                        SwingUtilities.convertPointFromScreen(sliderTarget, p);
                        sliderTarget.x += slider.getWidth() / 2;
                        sliderTarget.y += slider.getHeight() / 2;

                        // 2. Animate the vehicle to the slider
                        p.animateVehicleTo(new Point2D.Double(sliderTarget.x, sliderTarget.y), () -> {
                            int startValue = slider.getValue();
                            int targetValue = increasedLineWidthPosition(slider);
                            int animationSteps = 20;
                            long duration = 500;

                            // Timer for slider movement
                            new Timer(25, new ActionListener() {
                                private int currentStep = 0;

                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    currentStep++;
                                    double progress = (double) currentStep / animationSteps;

                                    // Linear interpolation of value
                                    int newValue = (int) (startValue + (targetValue - startValue) * progress);
                                    slider.setValue(newValue);

                                    if (currentStep >= animationSteps) {
                                        ((Timer) e.getSource()).stop();
                                        slider.setValue(targetValue); // Ensure final value is set

                                        // 3. Finish - Fly back to the bubble
                                        Point bubblePos = new Point(tourPanel.getWidth() / 2,
                                                tourPanel.getHeight() / 2 - 50);
                                        p.animateVehicleTo(new Point2D.Double(bubblePos.x, bubblePos.y), onFinished);
                                    }
                                }
                            }).start();
                        });
                    } else {
                        System.err.println("Tour Guide: Could not find transit line width slider.");
                        onFinished.run();
                    }
                }));

        // ---------------------------------------------------------
        // SCENE 9: The Selection-Based Action Panel
        // ---------------------------------------------------------
        steps.add(new TourStep(
                mainApp::getEditAttributesButton,
                "The Action Toolbar",
                "This is where the action happens! With items selected, you can use these buttons "
                        + "to <b>Edit</b> attributes, <b>Isolate/Cut</b> parts of the network, <b>Delete</b> them, "
                        + "or see all the data in the <b>Table View</b>.",
                simple(() -> {
                    // Switch to Select Mode so they aren't drawing nodes when they press save!
                    if (mainApp.getSelectModeRadio() != null)
                        mainApp.getSelectModeRadio().doClick();
                })));

        // ---------------------------------------------------------
        // SCENE 10: Saving & Exporting

        // Target the Export button
        steps.add(new TourStep(
                mainApp::getExportAllFilesButton,
                "Saving",
                "Important: Save manually using 'Export all Files'. This will export all elements to the "
                        + "predefined working directory. You may also export files separately using the 'File > Export...' menu. "
                        + "Or save the entire project in a single project file.",
                simple(null)));

        steps.add(new TourStep(
                mainApp::getRunStandaloneMATSimGuiButton,
                "Running Simulations",
                "Launch simulations directly from the toolbar. Simply embed your MATSim excecutable "
                        + "JAR file under 'Settings > Embed MATSim executable JAR...' Don't worry, this only needs to be done once"
                        + " and QuavaRio will remember these settings.",
                simple(null)));

        // ---------------------------------------------------------
        // SCENE 11: The Feature Overview (The "Iceberg")
        // ---------------------------------------------------------
        // Explicitly show the top menus to signal that MANY more features exist
        steps.add(new TourStep(
                menuBarTarget,
                "So Much More to See!",
                "I only showed you a fraction of the buttons.<br><br>"
                        + "There are many more features to discover, like the <b>Spider View</b>, an <b>Isochrone</b> computation menu, "
                        + "a <b>routing tool</b>, a <b>3D visualizer</b>, a <b>population modifier</b>, a <b>Ruler</b>, "
                        + "and many more. There are also several useful tools for each layer inside the <b>Table Views</b>.",
                simple(null)));

        // ---------------------------------------------------------
        // SCENE 12: Outro
        // ---------------------------------------------------------
        steps.add(new TourStep(
                null,
                "Demo Tour Complete!",
                "Time for me to head back to the simulation before anyone notices I'm missing.<br>"
                        + "Have fun working with QuavaRio, the Workbench for MATSim!<br>"
                        + "<i>If you don't have a license yet, there is a <b>free one-month license</b> available at www.product-site.example.</i>",
                simple(null)));
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="--- 5. HELPERS (Animation Chaining) ---">

    /**
     * Drives the vehicle along a queue of points local to {@code netPanel} (no
     * build), one leg at a time.
     */
    private void drivePathOnly(VehicleAndBubblePanel p, QuavaRioPanel netPanel, Queue<Point> localPoints,
            long duration, Runnable onDone) {
        // Recursion ends on an empty queue. An empty queue at the start calls onDone right away.
        if (localPoints.isEmpty()) {
            onDone.run();
            return;
        }

        Point pLocal = localPoints.poll();
        // Points are kept local to the canvas and converted only when driven, so an overlay offset
        // is applied at that moment.
        Point pOverlay = SwingUtilities.convertPoint(netPanel, pLocal, tourPanel);

        p.animateVehicleTo(new Point2D.Double(pOverlay.x, pOverlay.y), duration,
                () -> drivePathOnly(p, netPanel, localPoints, duration, onDone));
    }

    /**
     * Where to drive the overlay vehicle to point at {@code node}, taken from the
     * live world-to-screen transform so a pan or zoom is followed. The
     * placement-time point {@code fallbackOnCanvas} is used when the projection
     * fails or lies outside the visible canvas.
     * Returns the point mapped into the overlay space and kept 30 px away from its
     * edges, falling back to the bubble
     * position when nothing usable is known.
     */
    private Point nodeOnOverlay(QuavaRioPanel netPanel, Node node, Point fallbackOnCanvas) {
        Point onCanvas = null;
        try {
            Point2D screen = netPanel.getViewState()
                    .worldToScreen(netPanel.getDisplayCoord(node.getCoord()));
            if (screen != null) {
                onCanvas = new Point((int) screen.getX(), (int) screen.getY());
            }
        } catch (Exception ex) {
            System.err.println("Tour Guide: could not locate a node on screen: " + ex);
        }

        // A projection outside the canvas bounds counts as unusable, for example after a pan, and
        // the placement-time point is used instead.
        boolean usable = onCanvas != null
                && onCanvas.x >= 0 && onCanvas.x <= netPanel.getWidth()
                && onCanvas.y >= 0 && onCanvas.y <= netPanel.getHeight();
        if (!usable) {
            onCanvas = fallbackOnCanvas;
        }
        if (onCanvas == null) {
            return new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2 - 50);
        }

        Point onOverlay = SwingUtilities.convertPoint(netPanel, new Point(onCanvas), tourPanel);
        // The point is clamped 30 px inside the overlay. Math.max(30, ...) keeps the bounds sane
        // on an overlay narrower than 60 px, where every point maps to 30.
        onOverlay.x = Math.min(Math.max(onOverlay.x, 30), Math.max(30, tourPanel.getWidth() - 30));
        onOverlay.y = Math.min(Math.max(onOverlay.y, 30), Math.max(30, tourPanel.getHeight() - 30));
        return onOverlay;
    }

    private void captureTempNodes(QuavaRioPanel p) {
        if (p.getNetwork() != null) {
            List<Node> allNodes = new ArrayList<>(p.getNetwork().getNodes().values());
            // Sorting ensures we grab the *most recent* nodes based on ID numbering
            allNodes.sort(Comparator.comparing(n -> n.getId().toString()));
            // Fewer than two nodes leaves tempNodeA and tempNodeB as they were (null on the first
            // run). The same string-order ID caveat as in the zig-zag step applies.
            if (allNodes.size() >= 2) {
                tempNodeA = allNodes.get(allNodes.size() - 2);
                tempNodeB = allNodes.get(allNodes.size() - 1);
            }
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="--- 6. CONTROL FLOW ---">

    public void start() {
        // Ensure UI updates happen on the EDT
        SwingUtilities.invokeLater(() -> {
            // The dispatcher is registered on the EDT together with making the overlay visible.
            // cleanup() removes it again.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
            tourPanel.setVisible(true);
            tourPanel.setOnResize(this::handleOverlayResized);
            startWhenOverlayIsReady(0);
        });
    }

    /**
     * Waits until the glass pane is showing and larger than 300 x 300 pixels
     * (retrying every 100 ms, about 5 s at most, then proceeding anyway), and then
     * starts the intro animation.
     */
    private void startWhenOverlayIsReady(int attempt) {
        if (isCleaningUp) {
            return;
        }

        boolean ready = tourPanel.isShowing()
                && tourPanel.getWidth() > 300
                && tourPanel.getHeight() > 300;
        // Attempts 0 through 50 wait, giving 51 retries of 100 ms each (about 5 s). After that the
        // intro starts even on a small or hidden overlay.
        if (!ready && attempt <= 50) {
            Timer wait = new Timer(100, e -> {
                ((Timer) e.getSource()).stop();
                startWhenOverlayIsReady(attempt + 1);
            });
            wait.setRepeats(false);
            wait.start();
            return;
        }

        tourPanel.startIntroAnimation(this::introduceGuide);
    }

    /**
     * Brings the guide in: flies into the primary
     * reading position (top-biased center) unless it is already close, and
     * presents its
     * introduction bubble. This intro is shared by the compact guide and the
     * data-oriented extended tour.
     */
    private void introduceGuide() {
        if (isCleaningUp) {
            return;
        }

        Point centre = new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2 - 50);
        // A move within 40 px is skipped to avoid a tiny jitter animation.
        if (tourPanel.getGuideVehiclePosition().distance(centre.x, centre.y) > 40) {
            tourPanel.animateVehicleTo(new Point2D.Double(centre.x, centre.y), this::showWelcomeBubble);
        } else {
            showWelcomeBubble();
        }
    }

    /**
     * Mobi's self-introduction, then -- on "Next" -- the tour-length question.
     */
    private void showWelcomeBubble() {
        if (isCleaningUp) {
            return;
        }
        introContinuation = this::askForTourLength;
        String text = "Hi! I am agent <b>ID&nbsp;=&nbsp;39ddkd93349l</b>, but everyone calls me "
                + "<b>Mobi</b>.<br><br>"
                + "I used to commute inside a MATSim simulation until I got stuck in a traffic jam on "
                + "iteration 0 and decided to break out of the loop.<br><br>"
                + "Now I show people around <b>QuavaRio</b> &ndash; the workbench where scenarios "
                + "like mine are built, simulated and analysed.";
        tourPanel.showBubble("Hello, I'm Mobi!", text, "Next \u00bb",
                e -> advanceIntro(),
                e -> cleanup(),
                null,
                null);
    }

    /** Runs the pending intro continuation once and clears it. */
    private void advanceIntro() {
        // The continuation is cleared before it runs, so a double trigger (key plus button) cannot
        // advance twice. It also lets the next bubble set its own continuation.
        Runnable next = introContinuation;
        introContinuation = null;
        if (next != null) {
            next.run();
        }
    }

    /**
     * Asks whether the user wants the compact tour, the full tour or none.
     */
    private void askForTourLength() {
        if (isCleaningUp) {
            return;
        }
        // The choice bubble has its own buttons. Clearing the continuation hands the keys to the
        // step or extended-tour logic, which ignores them until a choice is made.
        introContinuation = null;
        String text = "So &ndash; how much of your day can I have?<br><br>"
                + "<b>Compact tour</b> &ndash; about 2 minutes. The essentials: canvas, layers, "
                + "building a network, loading data.<br><br>"
                + "<b>Full tour</b> &ndash; about 10 minutes, in three chapters: <i>1. Prepare your data</i>, "
                + "<i>2. Run your simulation</i>, <i>3. Analyze &amp; visualize</i>. Tables, stylers, "
                + "MATSim runs, static assignment, the AI Copilot &ndash; the works.<br><br><i>You can "
                + "jump back and forth at any time, and leave whenever you want &ndash; unlike me, who is "
                + "contractually bound to this scenario.</i>";
        tourPanel.showChoiceBubble("Pick your tour", text,
                new String[] { "Not now", "Compact (2 min)", "Full tour (10 min)" },
                new ActionListener[] {
                        e -> cleanup(),
                        e -> startCompactTour(),
                        e -> startExtendedTour()
                });
    }

    /** Rebuilds the compact script and shows its first step. */
    private void startCompactTour() {
        tourPanel.hideBubble();

        // Build the current compact guide into the step model -- including the
        // guard that stops a scripted run against a non-empty workspace.
        steps.clear();
        buildTourSteps();
        currentStep = -1;
        nextStep();
    }

    /**
     * Starts the extended three-chapter data tour; it ends the guide through
     * {@link #cleanup()}.
     */
    private void startExtendedTour() {
        tourPanel.hideBubble();
        extendedTour = new DemoTourExtended(mainApp, tourPanel, this::cleanup);
        extendedTour.start();
    }

    /**
     * React to overlay size changes: snap the vehicle and bubble to the current
     * step's target instead of animating again.
     */
    private void handleOverlayResized() {
        // A resize before any step is shown, or after the last one, is ignored.
        if (isCleaningUp || currentStep < 0 || currentStep >= steps.size()) {
            return;
        }
        // The extended tour handles its own scenes.
        if (extendedTour != null && extendedTour.isRunning()) {
            return;
        }
        // If we are NOT animating right now, just snap the vehicle to
        // the new safe position; re-animating would look jittery.
        if (tourPanel.isBubbleVisible() && !tourPanel.isAnimating()) {
            TourStep step = steps.get(currentStep);
            Point target = getTargetPoint(step);

            // Snap it instantly to valid location (overlay-local)
            tourPanel.setGuideVehiclePosition(target);
            tourPanel.refreshBubblePosition();
        }
    }

    /**
     * Advances to the next step (or ends the tour after the last one).
     */
    private void nextStep() {
        if (isCleaningUp) {
            return;
        }
        goToStep(currentStep + 1);
    }

    /**
     * Called by the bubble's Back button and the left arrow key; goes back only
     * when {@link #canGoBack()} allows it.
     */
    private void previousStep() {
        if (isCleaningUp) {
            return;
        }
        if (canGoBack()) {
            goToStep(currentStep - 1);
        }
    }

    /**
     * Back from the current step is allowed only when the previous step has no
     * action of its own ({@link #NO_ACTION}).
     */
    private boolean canGoBack() {
        // Stepping back is blocked when the previous step has its own action, because that action
        // would not run again (see executedSteps) and its bubble would describe a state that is
        // not rebuilt. Steps made with simple(runnable) get a fresh lambda, so only simple(null)
        // steps count as NO_ACTION.
        return currentStep > 0
                && steps.get(currentStep - 1).action() == NO_ACTION;
    }

    /** Shows an arbitrary step -- both flow directions go through here. */
    private void goToStep(int index) {
        if (isCleaningUp) {
            return;
        }
        // Going past the last step ends the tour. A negative index is clamped to the first step.
        if (index >= steps.size()) {
            cleanup();
            return;
        }
        currentStep = Math.max(0, index);
        TourStep step = steps.get(currentStep);
        tourPanel.hideBubble();

        // Execute the action ONCE per run
        if (step.action() != null && executedSteps.add(currentStep)) {
            // The action runs only the first time a step index is entered in this guide's life;
            // executedSteps is never cleared, so revisiting a step or restarting the compact tour
            // after going back only re-shows the bubble. The continuation passes afterAction =
            // true so the action's own vehicle placement is kept.
            step.action().accept(tourPanel, () -> showCurrentBubble(true));
        } else {
            // Steps whose action already ran just show their bubble again.
            showCurrentBubble(false);
        }
    }

    /**
     * Presents the current step. Target-based steps first chase their target
     * with the vehicle so the bubble
     * never appears up in the
     * corner; {@code afterAction} skips the chase for steps whose position is
     * controlled by the preceding
     * action's own animation.
     */
    private void showCurrentBubble(boolean afterAction) {
        if (isCleaningUp || currentStep < 0 || currentStep >= steps.size()) {
            return;
        }

        TourStep step = steps.get(currentStep);

        if (!afterAction || !isPositionControlledByAnimation(step)) {
            Point target = getTargetPoint(step);
            // The vehicle only moves first when it is more than 10 px from the target. Otherwise
            // the bubble shows in place.
            if (tourPanel.getGuideVehiclePosition().distance(target.x, target.y) > 10) {
                tourPanel.hideBubble();
                tourPanel.animateVehicleTo(new Point2D.Double(target.x, target.y), this::displayCurrentBubble);
                return;
            }
        }
        displayCurrentBubble();
    }

    private void displayCurrentBubble() {
        if (isCleaningUp || currentStep < 0 || currentStep >= steps.size()) {
            return;
        }

        TourStep step = steps.get(currentStep);
        boolean isLastStep = (currentStep == steps.size() - 1);
        // The step counter is 1-based: index 0 of 20 steps reads "step 1 / 20".
        String footer = "Compact tour  \u00b7  step " + (currentStep + 1) + " / " + steps.size();

        tourPanel.showBubble(
                step.title,
                step.text,
                isLastStep ? "Finish" : "Next \u00bb", // Button Text
                e -> nextStep(),
                e -> cleanup(),
                canGoBack() ? (e -> previousStep()) : null, // Back button where allowed
                footer);
    }

    /**
     * Steps whose vehicle position is set by their own guided action:
     * no redundant
     * vehicle move before they appear.
     */
    private boolean isPositionControlledByAnimation(TourStep step) {
        String t = step.title;
        // This matches on bubble titles and text, so renaming a step title or text silently
        // changes whether the vehicle is moved again before the bubble appears.
        return t.contains("Placing Nodes")
                || t.contains("Connecting Nodes")
                || step.text.contains("I just built a winding road");
    }

    private JComponent resolveTarget(TourStep step) {
        if (step.target() == null) {
            return null;
        }
        try {
            // A failing target supplier is treated like a missing component, so the fallback
            // position is used.
            return step.target().get();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Anchor point for the menu-bar steps: the horizontal middle of the overlay's
     * top edge.
     */
    private Point menuBarPoint() {
        int x = tourPanel.getWidth() / 2;
        int y = 0;
        return new Point(x, y);
    }

    private Point getTargetPoint(TourStep step) {
        JComponent target = resolveTarget(step);

        // The menu-bar anchor is computed, so it also works when the menu bar is
        // not (yet) showing.
        if (step.target() == menuBarTarget) {
            return menuBarPoint();
        }

        // Check if component exists and is attached to the visible hierarchy
        if (target != null && target.isShowing() && tourPanel.isShowing()) {
            Point center = new Point(target.getWidth() / 2, target.getHeight() / 2);
            Point targetPos = SwingUtilities.convertPoint(target, center, tourPanel);

            // Bias to the right to avoid blocking text labels of the component
            if (targetPos.x < 100) {
                targetPos.x += 50;
            }
            return targetPos;
        }

        // Fallback: If component is missing or hidden, use a point slightly above
        // the centre of the overlay.
        return new Point(tourPanel.getWidth() / 2, tourPanel.getHeight() / 2 - 50);
    }

    /**
     * Ends the tour (Esc, the bubble's abort or finish button, or the extended
     * tour's end): stops the extended tour, removes the key and resize hooks,
     * restores the 'Select' tool and flies the vehicle to the Help menu before
     * hiding the overlay. Any further call returns early.
     */
    private void cleanup() {
        if (isCleaningUp) {
            return;
        }
        // The flag is set first, so every callback still pending (timers, animations, loaders)
        // sees it and stops.
        isCleaningUp = true;

        // Stop the extended tour before the overlay is torn down.
        if (extendedTour != null) {
            extendedTour.stop();
        }

        tourPanel.setOnResize(null);
        // The dispatcher is removed before the outro plays, so keys reach the app normally while
        // the vehicle flies out.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);

        // Calculate dynamic target position so vehicle flies back to the menu instead
        // of looking like the engine flew to the top left.
        Point2D.Double endPos = new Point2D.Double(-50, -50);

        if (mainApp.getHelpMenu() != null && mainApp.getHelpMenu().isShowing() && mainApp.isShowing()) {
            // Get absolute screen location of menu
            Point menuLoc = mainApp.getHelpMenu().getLocationOnScreen();

            // Get absolute screen location of the overlay
            Point windowLoc = new Point(0, 0);
            SwingUtilities.convertPointToScreen(windowLoc, tourPanel);

            // Calculate relative position: Menu Center - Overlay Top Left
            endPos.x = (double) (menuLoc.x - windowLoc.x) + (double) mainApp.getHelpMenu().getWidth() / 2;
            endPos.y = (double) (menuLoc.y - windowLoc.y) + (double) mainApp.getHelpMenu().getHeight() / 2;
        }

        // Restore the 'Select' tool to avoid mode artifacts
        if (mainApp.getSelectModeRadio() != null) {
            mainApp.getSelectModeRadio().doClick();
        }

        // Play the outro animation, then hide the overlay
        tourPanel.startOutroAnimation(endPos, () -> {
            // The overlay is hidden only after the outro animation finishes. isCleaningUp stays
            // true, so this guide instance cannot be started again.
            tourPanel.setVisible(false);
        });
    }
    // </editor-fold>
}
