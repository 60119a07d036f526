/*
 * Lets the user reduce, clone or scale a population inside a chosen area, which comes either from
 * a polygon drawn on the map or from a polygon layer. Preview and Apply build the area with
 * resolveSelectedArea and a FilterConfig with buildFilterConfig. Apply then goes to runFilter,
 * runCloneInArea or runAdjust, depending on the selected mode radio button. Each of these does its
 * work in a SwingWorker behind a modal progress dialog, records undo entries and refreshes the
 * map. The population and facilities managers are swapped whenever the scope panel changes. The
 * per-activity-type blur rows are rebuilt from the current population and read back when cloning
 * options are assembled.
 */
package de.quavario.studio.population.modifier;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;
import de.quavario.studio.population.ClonePersonDialog;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

/**
 * Population Modifier — Cut / Clone / Increase / Decrease.
 *
 * Layout:
 *   1. Area source      (draw new OR pick from Polygon Layer)
 *   2. Mode             — cut, clone or adjust by percentage, plus activity/attribute criteria
 *   3. Cloning options  — coordinate/time blurring and facility handling
 *   4. Actions + status log
 *
 * Singleton: opening a second time brings the existing instance to front.
 * Reopening after close creates a fresh instance.
 */
public class PopulationModifierDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * The one dialog that showOrFocus reuses; a closed dialog is disposed and no longer
     * displayable, so the next call replaces this reference with a new instance.
     */
    private static PopulationModifierDialog INSTANCE;

    // ── Dependencies ───────────────────────────────────────────────────────

    private final QuavaRioGuiApp     app;
    private final QuavaRioPanel       panel;
    /**
     * Not final because onScopeChanged replaces this and facilitiesManager whenever the scope
     * panel selects other layers; every run method reads the current value.
     */
    private       PopulationManager         populationManager;
    private       FacilitiesManager     facilitiesManager;
    private       AnalysisScopePanel        scope;
    /**
     * Created once per dialog and shared by preview, filter, adjust and polygon randomizing, so
     * all of them use the same GeometryFactory.
     */
    private final PopulationModifier        modifier;

    // ── Area source ────────────────────────────────────────────────────────

    private final JRadioButton     srcDrawNew     = new JRadioButton("Draw a new area on the map", true);
    /**
     * Grouped with srcDrawNew in buildAreaPanel; resolveSelectedPolygons picks the area source
     * from whichever of the two is selected.
     */
    private final JRadioButton     srcPolygonLayer = new JRadioButton("Use polygon from Polygon Layer");

    /**
     * Holds polygon layer names; picking one rebuilds polygonAttributeCombo, which in turn
     * rebuilds polygonZoneCombo.
     */
    private final JComboBox<String> polygonLayerCombo  = new JComboBox<>();
    /**
     * Chooses which feature attribute is appended to each zone label; "[Internal ID]" is always
     * the first entry and adds no suffix.
     */
    private final JComboBox<String> polygonAttributeCombo = new JComboBox<>();
    /**
     * The first entry unions the whole layer, and each later entry holds exactly one feature.
     */
    private final JComboBox<PolygonItem> polygonZoneCombo = new JComboBox<>();
    /**
     * While true, refreshPolygonList, updateAttributeCombo and updateZoneCombo return at once, so
     * a combo listener that fires during a rebuild cannot start a nested rebuild. Each method
     * clears it before calling the next stage, otherwise that stage would be skipped.
     */
    private boolean isAdjustingCombos = false;

    // Set when the operator draws a polygon on the map
    private Polygon drawnPolygon = null;

    // ── Primary filter mode ────────────────────────────────────────────────

    private final JRadioButton modeFilterAtLeastOne = new JRadioButton(
            "Keep persons with AT LEAST ONE activity inside the area", true);
    /**
     * The three filter modes keep the persons that match and remove all others; they run without
     * the advanced activity and attribute criteria.
     */
    private final JRadioButton modeFilterAllInside  = new JRadioButton(
            "Keep persons with ALL activities inside the area");
    private final JRadioButton modeFilterTouches    = new JRadioButton(
            "Keep persons whose activities OR legs touch the area");
    /**
     * Clone and adjust modes take their spatial criterion from their own combo and also apply the
     * advanced criteria.
     */
    private final JRadioButton modeClone            = new JRadioButton(
            "Clone persons that match a criterion:");
    /**
     * With no area defined, clone and adjust modes work on the whole population after a
     * confirmation, whereas filter modes refuse to run.
     */
    private final JRadioButton modeAdjust           = new JRadioButton(
            "Increase / Decrease matching subset by percentage");

    /**
     * Filled with every CriterionItem in buildUI; the first one, ANY, is selected by default.
     */
    private final JComboBox<CriterionItem> cloneCriterionCombo  = new JComboBox<>();
    /**
     * Filled with the same CriterionItem values as cloneCriterionCombo, but kept as a separate
     * combo so the two modes keep independent choices.
     */
    private final JComboBox<CriterionItem> adjustCriterionCombo = new JComboBox<>();

    /**
     * Number of clones made per matching person, from 1 to 1000 and starting at 1.
     */
    private final JSpinner cloneCountSpinner = new JSpinner(
            new SpinnerNumberModel(1, 1, 1000, 1));

    /**
     * Percentage change of the matching subset, from -100 to 1000 in steps of 5, starting at 20.
     * At -100 the target becomes 0, so every matching person is removed.
     */
    private final JSpinner percentSpinner = new JSpinner(
            new SpinnerNumberModel(20, -100, 1000, 5));

    // ── Advanced criteria ──────────────────────────────────────────────────

    private final JComboBox<String> activityTypeCombo = new JComboBox<>();
    /**
     * Holds the person attribute keys found in the population, after a leading " (None)"
     * placeholder.
     */
    private final JComboBox<String> attributeCombo = new JComboBox<>();
    /**
     * The selected Condition is copied into FilterConfig unchanged, and only for clone and adjust
     * modes.
     */
    private final JComboBox<PopulationModifier.Condition> conditionCombo = new JComboBox<>(PopulationModifier.Condition.values());
    /**
     * Trimmed before use; it is compared with the chosen attribute according to conditionCombo.
     */
    private final JTextField attributeValueField = new JTextField();

    // ── Blurring ───────────────────────────────────────────────────────────

    private final JRadioButton radNoSpatialBlur = new JRadioButton("Do not blur coordinates", true);
    /**
     * Only this option sets blurCoords in the cloning options; the per-type radii come from
     * radiusFields.
     */
    private final JRadioButton radRadiusBlur = new JRadioButton("Blur by radius (meters)");
    /**
     * Not passed to cloning itself: after cloning, randomizeClonesInPolygons moves the new persons
     * using getAllAvailablePolygons.
     */
    private final JRadioButton radPolygonBlur = new JRadioButton("Randomly distribute strictly inside the containing polygon");
    
    /**
     * When checked, each activity type contributes one TimeBlurConfiguration built from its
     * distribution combo and its parameter field.
     */
    private final JCheckBox timeBlurCheckbox = new JCheckBox("Blur activity end times");

    /**
     * Both facility choices are passed into CloningOptions as separate booleans.
     */
    private final JRadioButton radCloneFacilities = new JRadioButton("Clone facilities along with activities", true);
    private final JRadioButton radReuseFacilities = new JRadioButton("Re-use existing facilities");
    /**
     * Enabled only while re-use is selected, and by syncEnable only in clone or adjust mode.
     */
    private final JCheckBox chkStrictFacilities = new JCheckBox("Strictly require matching Facility Activity Options "
    		+ "(e.g. 'home')");


    /**
     * Holds one radius row per activity type; populateFilterCombos rebuilds it and syncEnable
     * shows it only when radius blur applies.
     */
    private final JPanel radiusContentPanel = new JPanel();
    /**
     * Holds one distribution row per activity type; it is visible only while time blurring is
     * checked in clone or adjust mode.
     */
    private final JPanel timeOptionsContentPanel = new JPanel();
    /**
     * Keyed by activity type; it is rebuilt together with the two maps below, so all three always
     * cover the same set of types.
     */
    private final Map<String, JTextField> radiusFields = new HashMap<>();
    /**
     * Keyed by activity type; buildCloningOptionsFromUI walks these keys when building the time
     * blur configurations.
     */
    private final Map<String, JComboBox<String>> distributionComboBoxes = new HashMap<>();
    /**
     * Keyed by activity type; each field holds the number that goes with the distribution chosen
     * in the matching combo.
     */
    private final Map<String, JTextField> timeParameterFields = new HashMap<>();


    // ── Output ─────────────────────────────────────────────────────────────

    private final JTextArea statusArea     = new JTextArea(4, 40);
    /**
     * Calls startDrawing; enabled only while the draw-new source is selected.
     */
    private final JButton   drawBtn        = new JButton("Start Drawing");
    /**
     * Enabled only when a drawn polygon exists and the draw source is active; the map callback
     * turns it on.
     */
    private final JButton   clearDrawnBtn  = new JButton("Clear Drawn Area");

    // ── Open / reuse ───────────────────────────────────────────────────────

    public static void showOrFocus(QuavaRioGuiApp app) {
        // A disposed dialog reports not displayable, so a closed instance falls through and a new
        // one is built. A live one is refreshed first, so polygon layers and population data
        // loaded meanwhile are shown.
        if (INSTANCE != null && INSTANCE.isDisplayable()) {
            INSTANCE.refreshPolygonList();
            INSTANCE.scope.refresh();
            // Runs after scope.refresh so that a population layer picked during the refresh
            // reaches populationManager and rebuilds the filter combos.
            INSTANCE.onScopeChanged();
            INSTANCE.toFront();
            INSTANCE.requestFocus();
            return;
        }
        INSTANCE = new PopulationModifierDialog(app);
        INSTANCE.setVisible(true);
    }

    /**
     * Builds a dialog without showing it and without storing it in INSTANCE, so showOrFocus never
     * reuses it.
     */
    public static PopulationModifierDialog openForTest(QuavaRioGuiApp app) {
        return new PopulationModifierDialog(app);
    }

    // ── Constructor ────────────────────────────────────────────────────────

    private PopulationModifierDialog(QuavaRioGuiApp app) {
        // The dialog is non-modal, which leaves the map usable for drawing while it is open. Its
        // owner is the frame around the app component.
        super((Frame) SwingUtilities.getWindowAncestor(app), "Population Modifier", false);
        this.app                = app;
        this.panel              = app.getNetworkPanel();
        // The scope panel offers only population and facilities layers and calls onScopeChanged
        // whenever the user changes them.
        this.scope              = new AnalysisScopePanel(panel,
                                      EnumSet.of(AnalysisScopePanel.Part.POPULATION,
                                                 AnalysisScopePanel.Part.FACILITIES),
                                      this::onScopeChanged);
        // The initial managers are read straight from the scope here, because
        // populateFilterCombos, which runs inside buildUI, needs populationManager set.
        this.populationManager  = scope.getPopulationLayer();
        this.facilitiesManager  = scope.getFacilitiesLayer();
        // The GeometryFactory is created with default settings and used only by the modifier.
        this.modifier           = new PopulationModifier(new GeometryFactory());

        // Both content panels are set up here, before buildUI adds them to the options panel and
        // populateFilterCombos fills them.
        radiusContentPanel.setLayout(new BoxLayout(radiusContentPanel, BoxLayout.Y_AXIS));
        radiusContentPanel.setBorder(BorderFactory.createTitledBorder("Blur Radius (meters)"));
        
        timeOptionsContentPanel.setLayout(new BoxLayout(timeOptionsContentPanel, BoxLayout.Y_AXIS));
        timeOptionsContentPanel.setBorder(BorderFactory.createTitledBorder("Time Blurring Options"));
        
        
        // Dispose on close makes isDisplayable false, which showOrFocus relies on, and fires
        // windowClosed for the cleanup below.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Clean up if user closes with X — do NOT modify undo/redo stack
        addWindowListener(new WindowAdapter() {
            // Runs for the window X and for the Close button alike, since both dispose. It removes
            // the map overlay and unregisters the callback, so a later polygon drawn on the map no
            // longer reaches this dialog.
            @Override public void windowClosed(WindowEvent e) {
                panel.clearPopModifierArea();
                panel.setPopModifierCallback(null);
                // Only reset the mode if we were still drawing.
                if (panel.getCurrentMode() == QuavaRioPanel.Mode.DRAW_POP_MODIFIER_AREA) {
                    // Done only when the map is still in drawing mode, so a mode the user picked
                    // elsewhere is not overridden.
                    panel.setMode(QuavaRioPanel.Mode.MOVE_MAP);
                    app.restoreSelectModeState();
                }
            }
        });

        // Layer/attribute changes repopulate the dependent polygon combos
        polygonLayerCombo.addActionListener(e -> updateAttributeCombo());
        // An attribute change only relabels the zones; the layer listener above reaches the zones
        // through updateAttributeCombo.
        polygonAttributeCombo.addActionListener(e -> updateZoneCombo());

        // The UI must exist before refreshPolygonList fills its combos, and pack must come after
        // both so the sizes set in buildUI apply.
        buildUI();
        refreshPolygonList();
        pack();
        setLocationRelativeTo(app);
        UIUtils.addCloseOnWShortcut(this);
    }

    // ── UI construction ────────────────────────────────────────────────────

    private void buildUI() {
        // A root panel with the scrollable settings in the centre and the status area and buttons
        // fixed at the south, so the buttons stay visible however long the options grow.
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The icon is loaded from the classpath resource path given here.
        JLabel logoLabel = new JLabel(new FlatSVGIcon("logos/population_modifier.svg"));
        JLabel infoLabel = new JLabel("<html><i>Define a spatial area and use advanced filters<br>"
                + "to selectively cut, clone or adjust the population.</i></html>");

        JPanel headerPanel = new JPanel(new BorderLayout(10, 0));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        headerPanel.add(logoLabel, BorderLayout.WEST);
        headerPanel.add(infoLabel, BorderLayout.CENTER);

        // The scope selector sits directly under the header, so the population and facilities
        // layers are chosen before the area.
        JPanel headerWithScope = new JPanel(new BorderLayout(0, 5));
        headerWithScope.add(headerPanel, BorderLayout.NORTH);
        headerWithScope.add(scope, BorderLayout.CENTER);

        JPanel topWrap = new JPanel(new BorderLayout(0, 5));
        topWrap.add(headerWithScope, BorderLayout.NORTH);
        topWrap.add(buildAreaPanel(), BorderLayout.CENTER);

        // The mode options and the cloning options are stacked vertically, with a 10-pixel gap
        // between them.
        JPanel centerWrap = new JPanel();
        centerWrap.setLayout(new BoxLayout(centerWrap, BoxLayout.Y_AXIS));
        centerWrap.add(buildOptionsPanel());
        centerWrap.add(Box.createVerticalStrut(10));
        centerWrap.add(buildCloneOptionsPanel());

        // Filled after the panels are built; the combos are already in their rows, and the first
        // enum value becomes the default selection.
        for (CriterionItem c : CriterionItem.values()) {
            cloneCriterionCombo.addItem(c);
            adjustCriterionCombo.addItem(c);
        }

        // Group the primary mode radio buttons
        ButtonGroup modeGrp = new ButtonGroup();
        // A single group makes the five modes mutually exclusive, so exactly one of applyAction's
        // branches runs.
        modeGrp.add(modeFilterAtLeastOne);
        modeGrp.add(modeFilterAllInside);
        modeGrp.add(modeFilterTouches);
        modeGrp.add(modeClone);
        modeGrp.add(modeAdjust);

        // Enable/disable sub-controls when a mode is selected
        Runnable syncEnable = () -> {
            // True for clone and adjust modes. The filter modes call buildFilterConfig without
            // advanced criteria and never use cloning options, so those controls are disabled for
            // them.
            boolean isCloneRemove = modeClone.isSelected() || modeAdjust.isSelected();
            
            cloneCriterionCombo.setEnabled(modeClone.isSelected());
            cloneCountSpinner.setEnabled(modeClone.isSelected());
            adjustCriterionCombo.setEnabled(modeAdjust.isSelected());
            percentSpinner.setEnabled(modeAdjust.isSelected());
            
            // Advanced criteria and blurring/cloning options apply only to Clone / Remove
            activityTypeCombo.setEnabled(isCloneRemove);
            // Disabling does not clear the chosen values; they apply again as soon as clone or
            // adjust mode is picked.
            attributeCombo.setEnabled(isCloneRemove);
            conditionCombo.setEnabled(isCloneRemove);
            attributeValueField.setEnabled(isCloneRemove);

            radNoSpatialBlur.setEnabled(isCloneRemove);
            radRadiusBlur.setEnabled(isCloneRemove);
            radPolygonBlur.setEnabled(isCloneRemove);
            
            timeBlurCheckbox.setEnabled(isCloneRemove);
            radCloneFacilities.setEnabled(isCloneRemove);
            radReuseFacilities.setEnabled(isCloneRemove);
            // Requires both clone or adjust mode and the re-use option. The facility radio
            // listeners in buildCloneOptionsPanel check only the latter.
            chkStrictFacilities.setEnabled(isCloneRemove && radReuseFacilities.isSelected());

            // A panel is shown only when its option is selected and the mode uses cloning; hidden
            // panels keep their typed values.
            radiusContentPanel.setVisible(radRadiusBlur.isSelected() && isCloneRemove);
            timeOptionsContentPanel.setVisible(timeBlurCheckbox.isSelected() && isCloneRemove);

            // Visibility changes alter the layout, so the root is revalidated and repainted to
            // resize the scroll content at once.
            root.revalidate(); 
            root.repaint();
        };
        // Every mode button and blur option reruns syncEnable; the facility radios have their own
        // listeners instead.
        modeFilterAtLeastOne.addActionListener(e -> syncEnable.run());
        modeFilterAllInside .addActionListener(e -> syncEnable.run());
        modeFilterTouches   .addActionListener(e -> syncEnable.run());
        modeClone           .addActionListener(e -> syncEnable.run());
        modeAdjust          .addActionListener(e -> syncEnable.run());
        
        radNoSpatialBlur.addActionListener(e -> syncEnable.run());
        radRadiusBlur.addActionListener(e -> syncEnable.run());
        radPolygonBlur.addActionListener(e -> syncEnable.run());
        timeBlurCheckbox.addActionListener(e -> syncEnable.run());

        // The defaults are the first filter mode and no blur, so all cloning controls start
        // disabled and both content panels start hidden.
        syncEnable.run(); // initial state

        JPanel scrollContent = new JPanel(new BorderLayout(8, 8));
        scrollContent.add(topWrap, BorderLayout.NORTH);
        scrollContent.add(centerWrap, BorderLayout.CENTER);

        // Only the settings scroll; the status area and buttons in the south panel stay in place.
        JScrollPane scrollPane = new JScrollPane(scrollContent);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Raises wheel scrolling from the default single pixel to 16 pixels per step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        // With no horizontal scrolling, the content is laid out to the viewport width and the rows
        // wrap or shrink instead.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        root.add(scrollPane, BorderLayout.CENTER);
        root.add(buildSouthPanel(), BorderLayout.SOUTH);

        setContentPane(root);
        // The preferred size set here is the one pack in the constructor uses.
        setMinimumSize(new Dimension(520, 500));
        setPreferredSize(new Dimension(540, 750));
    }

    // ── Step 1: area source ────────────────────────────────────────────────

    private JPanel buildAreaPanel() {
        // Builds area step 1: one radio pair chooses between the draw buttons and the three
        // chained polygon combos, and syncSrc enables only the active side.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder("1. Define Area"));

        ButtonGroup srcGrp = new ButtonGroup();
        srcGrp.add(srcDrawNew);
        srcGrp.add(srcPolygonLayer);

        Runnable syncSrc = () -> {
            boolean drawMode = srcDrawNew.isSelected();
            drawBtn.setEnabled(drawMode);
            // Switching source keeps drawnPolygon, so a drawn area is still there after a round
            // trip through the polygon-layer option.
            clearDrawnBtn.setEnabled(drawMode && drawnPolygon != null);
            polygonLayerCombo.setEnabled(!drawMode);
            polygonAttributeCombo.setEnabled(!drawMode);
            polygonZoneCombo .setEnabled(!drawMode);
        };
        srcDrawNew.addActionListener(e -> syncSrc.run());
        srcPolygonLayer.addActionListener(e -> syncSrc.run());

        srcDrawNew.setAlignmentX(LEFT_ALIGNMENT);
        p.add(srcDrawNew);

        JPanel drawActionsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        drawActionsRow.setAlignmentX(LEFT_ALIGNMENT);
        drawActionsRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 5, 0));

        drawBtn.addActionListener(e -> startDrawing());
        drawActionsRow.add(drawBtn);

        // Starts disabled because no polygon exists yet; the drawing callback enables it once a
        // polygon is closed.
        clearDrawnBtn.setEnabled(false);
        clearDrawnBtn.addActionListener(e -> {
            // Clears only the polygon and its overlay; the map mode set by startDrawing is left as
            // it is.
            drawnPolygon = null;
            panel.clearPopModifierArea();
            clearDrawnBtn.setEnabled(false);
            statusArea.setText("Drawn area cleared.");
        });
        drawActionsRow.add(clearDrawnBtn);
        p.add(drawActionsRow);

        srcPolygonLayer.setAlignmentX(LEFT_ALIGNMENT);
        p.add(srcPolygonLayer);

        JPanel polyActionsRow = new JPanel();
        polyActionsRow.setLayout(new BoxLayout(polyActionsRow, BoxLayout.Y_AXIS));
        polyActionsRow.setAlignmentX(LEFT_ALIGNMENT);
        polyActionsRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 5, 0));
        
        // Row 1: Layer Selection
        JPanel r1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        r1.add(new JLabel("Layer:"));
        polygonLayerCombo.setPreferredSize(new Dimension(180, 25));
        r1.add(polygonLayerCombo);
        
        JButton refreshBtn = new JButton("Refresh");
        // Re-reads the layers from the map panel's polygon manager, which is needed after polygons
        // were loaded while the dialog was open.
        refreshBtn.addActionListener(e -> refreshPolygonList());
        r1.add(refreshBtn);
        polyActionsRow.add(r1);
        
        polyActionsRow.add(Box.createVerticalStrut(4));
        
        // Row 2: Attribute Selection
        JPanel r2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        r2.add(new JLabel("Descriptive Column:"));
        polygonAttributeCombo.setPreferredSize(new Dimension(180, 25));
        r2.add(polygonAttributeCombo);
        polyActionsRow.add(r2);
        
        polyActionsRow.add(Box.createVerticalStrut(4));
        
        // Row 3: Specific Zone/Polygon Selection
        JPanel r3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        r3.add(new JLabel("Zone/Polygon:"));
        polygonZoneCombo.setPreferredSize(new Dimension(180, 25));
        r3.add(polygonZoneCombo);
        polyActionsRow.add(r3);
        
        p.add(polyActionsRow);

        // Applies the initial source state; srcDrawNew starts selected, so the polygon combos
        // start disabled.
        syncSrc.run(); // initial state
        return p;
    }

    // ── Step 2 + Advanced ─────────────────────────────────────────────────

    private JPanel buildOptionsPanel() {
        // Lays out step 2: three filter modes, clone and adjust modes with their own controls, and
        // the advanced criteria rows that only clone and adjust use.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder("2. What do you want to do?"));

        // Spatial Filter Section
        JLabel cutLabel = new JLabel("Cut population");
        cutLabel.setFont(cutLabel.getFont().deriveFont(Font.BOLD));
        cutLabel.setAlignmentX(LEFT_ALIGNMENT);
        p.add(cutLabel);
        p.add(Box.createVerticalStrut(4));

        modeFilterAtLeastOne.setAlignmentX(LEFT_ALIGNMENT);
        modeFilterAllInside .setAlignmentX(LEFT_ALIGNMENT);
        modeFilterTouches   .setAlignmentX(LEFT_ALIGNMENT);
        
        p.add(modeFilterAtLeastOne);
        p.add(modeFilterAllInside);
        p.add(modeFilterTouches);
        
        p.add(Box.createVerticalStrut(12));
        
        // Clone/Remove Section
        JLabel cloneLabel = new JLabel("Clone / Remove");
        cloneLabel.setFont(cloneLabel.getFont().deriveFont(Font.BOLD));
        cloneLabel.setAlignmentX(LEFT_ALIGNMENT);
        p.add(cloneLabel);
        p.add(Box.createVerticalStrut(4));

        // Clone
        JPanel cloneModeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        cloneModeRow.setAlignmentX(LEFT_ALIGNMENT);
        cloneModeRow.add(modeClone);
        cloneModeRow.add(Box.createHorizontalStrut(10));
        cloneModeRow.add(new JLabel("Amount:"));
        cloneModeRow.add(Box.createHorizontalStrut(5));
        cloneModeRow.add(cloneCountSpinner);
        p.add(cloneModeRow);
        
        JPanel cloneCritRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        cloneCritRow.setAlignmentX(LEFT_ALIGNMENT);
        cloneCritRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        cloneCritRow.add(new JLabel("Criterion:"));
        cloneCritRow.add(cloneCriterionCombo);
        p.add(cloneCritRow);

        p.add(Box.createVerticalStrut(5));

        // Adjust
        modeAdjust.setAlignmentX(LEFT_ALIGNMENT);
        p.add(modeAdjust);

        JPanel adjustCritRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        adjustCritRow.setAlignmentX(LEFT_ALIGNMENT);
        adjustCritRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        adjustCritRow.add(new JLabel("Criterion:"));
        adjustCritRow.add(adjustCriterionCombo);
        p.add(adjustCritRow);
        
        JPanel adjustDeltaRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        adjustDeltaRow.setAlignmentX(LEFT_ALIGNMENT);
        adjustDeltaRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        adjustDeltaRow.add(new JLabel("Δ %:"));
        adjustDeltaRow.add(percentSpinner);
        // The sign of the percentage picks the operation in runAdjust: positive clones, negative
        // removes, and a rounded change of zero does nothing.
        adjustDeltaRow.add(new JLabel("(+ = clone, - = remove)"));
        p.add(adjustDeltaRow);
        
        p.add(Box.createVerticalStrut(10));
        JLabel advLabel = new JLabel("Advanced Criteria (Clone / Remove only):");
        advLabel.setFont(advLabel.getFont().deriveFont(Font.ITALIC));
        advLabel.setAlignmentX(LEFT_ALIGNMENT);
        advLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 0));
        p.add(advLabel);

        // Activity Filtering
        JPanel actRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        actRow.setAlignmentX(LEFT_ALIGNMENT);
        actRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        actRow.add(new JLabel("Activity Type contains:"));
        // Editable so that a substring not in the list can be typed; the typed text is what
        // getSelectedItem returns to buildFilterConfig.
        activityTypeCombo.setEditable(true);
        activityTypeCombo.setPreferredSize(new Dimension(140, 25));
        actRow.add(activityTypeCombo);
        p.add(actRow);

        // Attribute Filtering
        JPanel attrRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        attrRow.setAlignmentX(LEFT_ALIGNMENT);
        attrRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
        attrRow.add(new JLabel("Attr:"));
        attributeCombo.setPreferredSize(new Dimension(110, 25));
        attrRow.add(attributeCombo);
        attrRow.add(conditionCombo);
        attributeValueField.setPreferredSize(new Dimension(80, 25));
        attrRow.add(attributeValueField);
        p.add(attrRow);

        return p;
    }

    /**
     * Lays out step 3: spatial blur, time blur and facility options. It also fills the per-type
     * rows by calling populateFilterCombos, so those rows exist before syncEnable first runs.
     */
    private JPanel buildCloneOptionsPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder("3. Cloning & Blurring Options (Clone/Increase only)"));

        ButtonGroup spatialGroup = new ButtonGroup();
        spatialGroup.add(radNoSpatialBlur);
        spatialGroup.add(radRadiusBlur);
        spatialGroup.add(radPolygonBlur);

        radNoSpatialBlur.setAlignmentX(LEFT_ALIGNMENT);
        radRadiusBlur.setAlignmentX(LEFT_ALIGNMENT);
        radPolygonBlur.setAlignmentX(LEFT_ALIGNMENT);

        p.add(radNoSpatialBlur);
        p.add(radRadiusBlur);
        
        radiusContentPanel.setAlignmentX(LEFT_ALIGNMENT);
        // The radius rows sit directly under their radio button so they read as its sub-options.
        p.add(radiusContentPanel); // Radius fields go here
        
        p.add(radPolygonBlur);

        p.add(Box.createVerticalStrut(10));

        timeBlurCheckbox.setAlignmentX(LEFT_ALIGNMENT);
        p.add(timeBlurCheckbox);
        
        timeOptionsContentPanel.setAlignmentX(LEFT_ALIGNMENT);
        p.add(timeOptionsContentPanel); // Time controls go here
        
        p.add(Box.createVerticalStrut(10));

        ButtonGroup facGroup = new ButtonGroup();
        facGroup.add(radCloneFacilities);
        facGroup.add(radReuseFacilities);

        radCloneFacilities.setAlignmentX(LEFT_ALIGNMENT);
        radReuseFacilities.setAlignmentX(LEFT_ALIGNMENT);
        chkStrictFacilities.setAlignmentX(LEFT_ALIGNMENT);
        chkStrictFacilities.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

        // These listeners follow only the facility choice; syncEnable adds the mode check when a
        // mode or blur option changes.
        radCloneFacilities.addActionListener(e -> chkStrictFacilities.setEnabled(false));
        radReuseFacilities.addActionListener(e -> chkStrictFacilities.setEnabled(true));

        p.add(radCloneFacilities);
        p.add(radReuseFacilities);
        p.add(chkStrictFacilities);

        // Called during construction with the population read from the scope; onScopeChanged calls
        // it again when the population layer changes.
        populateFilterCombos();
        
        return p;
    }

    /**
     * Compares the population layer by reference and rebuilds the combos only when it changed,
     * which avoids discarding typed radius and time values on unrelated scope changes. The
     * facilities layer is updated without any rebuild.
     */
    private void onScopeChanged() {
        PopulationManager chosenPopulation = scope.getPopulationLayer();
        FacilitiesManager chosenFacilities = scope.getFacilitiesLayer();
        
        boolean populationChanged = (chosenPopulation != populationManager);
        populationManager  = chosenPopulation;
        facilitiesManager  = chosenFacilities;

        if (populationChanged) {
            populateFilterCombos();
            // Clear the status when the population was switched
            statusArea.setText("");
        }
    }

    private void populateFilterCombos() {
        // With no population these controls keep their previous contents; the per-type maps are
        // not cleared either.
        if (populationManager == null || populationManager.getPopulation() == null) { return; }

        // Scan for unique values
        java.util.Set<String> activities = new java.util.HashSet<>();
        java.util.Set<String> attributes = new java.util.HashSet<>();

        // Activity types come only from each person's selected plan, while attribute keys come
        // from every person.
        for (Person p : populationManager.getPopulation().getPersons().values()) {
            if (p.getAttributes() != null) {
                attributes.addAll(p.getAttributes().getAsMap().keySet());
            }
            if (p.getSelectedPlan() != null) {
                for (PlanElement pe : p.getSelectedPlan().getPlanElements()) {
                    if (pe instanceof PlanActivity) {
                        String type = ((PlanActivity) pe).getType();
                        if (type != null) { activities.add(type); }
                    }
                }
            }
        }

        // The activity types are sorted before " (Any)" is put at index 0, so the placeholder
        // stays first. Its leading space is removed by the trim in buildFilterConfig, which then
        // maps it to "".
        List<String> sortedActs = new ArrayList<>(activities);
        java.util.Collections.sort(sortedActs);
        sortedActs.add(0, " (Any)");
        activityTypeCombo.setModel(new DefaultComboBoxModel<>(sortedActs.toArray(new String[0])));

        List<String> sortedAttrs = new ArrayList<>(attributes);
        java.util.Collections.sort(sortedAttrs);
        // " (None)" is handled the same way: after trimming, buildFilterConfig turns it into an
        // empty attribute name.
        sortedAttrs.add(0, " (None)");
        attributeCombo.setModel(new DefaultComboBoxModel<>(sortedAttrs.toArray(new String[0])));
        
        // Populate specific blurring/distribution controls per activity type
        radiusContentPanel.removeAll();
        timeOptionsContentPanel.removeAll();
        radiusFields.clear();
        distributionComboBoxes.clear();
        timeParameterFields.clear();
        
        // These exact strings are passed to TimeBlurConfiguration and compared in the label
        // listener below.
        String[] distributions = {"Uniform", "Normal (Gaussian)", "Proportional"};

        for (String type : sortedActs) {
            // The placeholder is not an activity type, so it gets no radius or time row.
            if (type.equals(" (Any)")) { continue; } // Skip the "Any" filter option
            
            // Create the row content panel for Radius/Distance
            JPanel rRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            rRow.add(new JLabel(type + ":"));
            // Each type defaults to a 100-metre radius and a time parameter of 15.
            JTextField rField = new JTextField("100.0", 4);
            rRow.add(rField);
            radiusContentPanel.add(rRow);
            radiusFields.put(type, rField);
            
            // Create the row content panel for Time Blurring
            JPanel tRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            tRow.add(new JLabel(type + ":"));
            JComboBox<String> distCombo = new JComboBox<>(distributions);
            tRow.add(distCombo);

            JLabel paramLabel = new JLabel(" +/- (min):");
            tRow.add(paramLabel);
            JTextField paramField = new JTextField("15.0", 4);
            tRow.add(paramField);
            
            // Wire up the dynamic label change (Action Listener)
            distCombo.addActionListener(e -> {
                // Only the label changes; the number in paramField is passed on as typed. For
                // Proportional the label calls it a percentage, and for Normal a standard
                // deviation in minutes.
                String s = (String) distCombo.getSelectedItem();
                if ("Proportional".equals(s)) {
                    paramLabel.setText(" +/- (%):"); // Change the visual label
                } else if ("Normal (Gaussian)".equals(s)) {
                    paramLabel.setText(" StdDev (min):");
                } else {
                    paramLabel.setText(" +/- (min):");
                }
            });

            timeOptionsContentPanel.add(tRow);
            distributionComboBoxes.put(type, distCombo);
            timeParameterFields.put(type, paramField);
        }

        // The rows were replaced, so both panels are revalidated to lay out the new set.
        radiusContentPanel.revalidate();
        timeOptionsContentPanel.revalidate();
    }

    // ── Config assembly ────────────────────────────────────────────────────

    private PopulationModifier.FilterConfig buildFilterConfig(PopulationModifier.Criterion baseCriterion, boolean useAdvanced) {
        // Builds one filter for the given spatial criterion. The advanced activity and attribute
        // fields are copied only when useAdvanced is true; otherwise they keep whatever
        // FilterConfig sets by default.
        PopulationModifier.FilterConfig cfg = new PopulationModifier.FilterConfig();
        cfg.spatialCriterion = baseCriterion;

        if (useAdvanced) {
            Object actObj = activityTypeCombo.getSelectedItem();
            String actStr = actObj != null ? actObj.toString().trim() : "";
            // The text is trimmed first, so " (Any)" becomes "(Any)" and then "", while a typed "
            // home " becomes "home".
            cfg.activityTypeContains = actStr.equals("(Any)") ? "" : actStr;
            
            Object attrObj = attributeCombo.getSelectedItem();
            String attrStr = attrObj != null ? attrObj.toString().trim() : "";
            // Likewise, " (None)" becomes an empty attribute name, and any real key is passed
            // trimmed.
            cfg.attributeName = attrStr.equals("(None)") ? "" : attrStr;
            
            // The condition and value are copied even when no attribute is chosen; it is up to
            // PopulationModifier whether it uses them.
            cfg.attributeCondition = (PopulationModifier.Condition) conditionCombo.getSelectedItem();
            cfg.attributeValue = attributeValueField.getText().trim();
        }
        return cfg;
    }

    private ClonePersonDialog.CloningOptions buildCloningOptionsFromUI(int numClones) {
        // Turns the blur and facility controls into CloningOptions. Only fields that parse are
        // used, and polygon blur is absent because it is applied after cloning.
        boolean blurCoords = radRadiusBlur.isSelected();
        Map<String, Double> blurRadii = new HashMap<>();
        // The radius map stays empty unless radius blur is selected, even if the fields hold
        // numbers.
        if (blurCoords) {
            for (Map.Entry<String, JTextField> entry : radiusFields.entrySet()) {
                try {
                    // A field that does not parse, such as "abc" for home, is skipped, so that
                    // type has no radius entry at all and does not get a zero.
                    blurRadii.put(entry.getKey(), Double.parseDouble(entry.getValue().getText()));
                } catch (NumberFormatException e) {
                    // Skip unparsable values
                }
            }
        }

        boolean blurTimes = timeBlurCheckbox.isSelected();
        Map<String, PopulationManager.TimeBlurConfiguration> timeConfigs = new HashMap<>();
        if (blurTimes) {
            // Iterates the distribution combo keys; timeParameterFields has the same keys because
            // populateFilterCombos fills both maps in the same loop.
            for (String type : distributionComboBoxes.keySet()) {
                String dist = (String) distributionComboBoxes.get(type).getSelectedItem();
                try {
                    // As with the radii, an unparsable number drops the whole configuration for
                    // that type.
                    double param = Double.parseDouble(timeParameterFields.get(type).getText());
                    timeConfigs.put(type, new PopulationManager.TimeBlurConfiguration(dist, param));
                } catch (NumberFormatException e) {
                    // Skip unparsable values
                }
            }
        }

        // numClones is the spinner value for cloning and 1 for adjust increases; the facility
        // booleans come straight from the two radio buttons and the checkbox.
        return new ClonePersonDialog.CloningOptions(
            false,
            numClones,
            blurCoords, blurRadii,
            blurTimes, timeConfigs,
            radCloneFacilities.isSelected(),
            radReuseFacilities.isSelected(),
            chkStrictFacilities.isSelected()
        );
    }

    // ── South: status + actions ────────────────────────────────────────────

    private JPanel buildSouthPanel() {
        // The status area is in the centre and the buttons at the bottom right: Preview calls
        // previewMatching, Apply calls applyAction, and Close disposes the dialog, which fires the
        // windowClosed cleanup.
        JPanel p = new JPanel(new BorderLayout(5, 5));

        // Read-only and word-wrapped; every operation writes its result or message here.
        statusArea.setEditable(false);
        statusArea.setLineWrap(true);
        statusArea.setWrapStyleWord(true);
        statusArea.setBorder(BorderFactory.createTitledBorder("Status"));
        p.add(statusArea, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));

        JButton preview = new JButton("Preview Match Count");
        preview.addActionListener(e -> previewMatching());
        buttons.add(preview);

        JButton apply = new JButton("Apply");
        apply.addActionListener(e -> applyAction());
        buttons.add(apply);

        JButton close = new JButton("Close");
        // Disposes the dialog exactly as the window X does, so both go through the same cleanup.
        close.addActionListener(e -> dispose());
        buttons.add(close);

        p.add(buttons, BorderLayout.SOUTH);
        return p;
    }

    // ── Polygon drawing ────────────────────────────────────────────────────

    private void startDrawing() {
        // The old polygon and overlay are dropped first, so an unfinished new drawing never falls
        // back to the previous area.
        drawnPolygon = null;
        panel.clearPopModifierArea();
        // The map panel calls this callback with the closed polygon. It stores the area, enables
        // clearing and reports the vertex count.
        panel.setPopModifierCallback(polygon -> {
            drawnPolygon = polygon;
            clearDrawnBtn.setEnabled(true);
            statusArea.setText("Area drawn successfully ("
                    + polygon.getNumPoints()
                    + " vertices). Ready to apply.");
            // Switch back to MOVE_MAP on the EDT — safe to call from here
            SwingUtilities.invokeLater(() -> {
                // Queued on the event thread instead of running inside the callback; it also
                // reselects the app's Move Map radio so the toolbar matches the panel mode.
                panel.setMode(QuavaRioPanel.Mode.MOVE_MAP);
                app.getMoveMapRadio().setSelected(true);
                // Bring dialog back to front so user can read status
                toFront();
            });
        });
        // The mode is switched only after the callback is registered, so the first completed
        // polygon already reaches this dialog.
        panel.setMode(QuavaRioPanel.Mode.DRAW_POP_MODIFIER_AREA);
        statusArea.setText("Click on the map to add vertices. "
                + "Click the first vertex again to close the polygon.");
        // Ensure the dialog stays visible so statusArea is readable
        toFront();
    }

    // ── Polygon list management ────────────────────────────────────────────

    private void refreshPolygonList() {
        // Rebuilds the layer list from the map panel. A fresh DefaultComboBoxModel selects its
        // first added name, so the first layer, if any, becomes current.
        if (isAdjustingCombos) return;
        isAdjustingCombos = true;
        
        PolygonLayerManager plm = panel.getPolygonManager();
        DefaultComboBoxModel<String> layerModel = new DefaultComboBoxModel<>();
        
        // With no polygon manager or no data the model stays empty, so the attribute and zone
        // combos end up empty too.
        if (plm != null && plm.hasData()) {
            for (PolygonLayerManager.PolygonLayer layer : plm.getLayers()) {
                layerModel.addElement(layer.name);
            }
        }
        polygonLayerCombo.setModel(layerModel);
        // The flag is cleared before the next stage is called, because updateAttributeCombo
        // returns at once while it is set.
        isAdjustingCombos = false;

        // Trigger attribute update (which triggers zone update)
        updateAttributeCombo();
    }

    private void updateAttributeCombo() {
        // Rebuilds the attribute list for the selected layer, then rebuilds the zones.
        if (isAdjustingCombos) return;
        isAdjustingCombos = true;
        
        // Null when the layer list is empty, in which case an empty attribute model is installed.
        String selectedLayerName = (String) polygonLayerCombo.getSelectedItem();
        DefaultComboBoxModel<String> attrModel = new DefaultComboBoxModel<>();
        
        if (selectedLayerName != null) {
            PolygonLayerManager plm = panel.getPolygonManager();
            // The layer is found by name, and the first match wins if two layers share a name. A
            // name is in the combo only if the polygon manager had data when refreshPolygonList
            // ran.
            PolygonLayerManager.PolygonLayer selectedLayer = plm.getLayers().stream()
                    .filter(l -> l.name.equals(selectedLayerName))
                    .findFirst().orElse(null);
            
            if (selectedLayer != null) {
                // Added before the sorted attributes, so it is selected by default and zone labels
                // start out without an attribute suffix.
                attrModel.addElement("[Internal ID]");
                List<String> sortedAttrs = new ArrayList<>(selectedLayer.availableAttributes);
                java.util.Collections.sort(sortedAttrs);
                for (String attr : sortedAttrs) {
                    attrModel.addElement(attr);
                }
            }
        }
        
        polygonAttributeCombo.setModel(attrModel);
        // Cleared before updateZoneCombo, which would otherwise return without doing anything.
        isAdjustingCombos = false;
        
        // Trigger zone update
        updateZoneCombo();
    }

    private void updateZoneCombo() {
        // Rebuilds the zone list: one union entry for the layer, then one entry per feature,
        // labelled from its ID and, optionally, from the chosen attribute.
        if (isAdjustingCombos) return;
        isAdjustingCombos = true;
        
        String selectedLayerName = (String) polygonLayerCombo.getSelectedItem();
        String selectedAttr = (String) polygonAttributeCombo.getSelectedItem();
        DefaultComboBoxModel<PolygonItem> zoneModel = new DefaultComboBoxModel<>();
        
        if (selectedLayerName != null) {
            PolygonLayerManager plm = panel.getPolygonManager();
            PolygonLayerManager.PolygonLayer selectedLayer = plm.getLayers().stream()
                    .filter(l -> l.name.equals(selectedLayerName))
                    .findFirst().orElse(null);
            
            // The union entry holds the layer's own feature list; resolveSelectedArea merges all
            // its geometries.
            if (selectedLayer != null) {
                // Option 0: The entire layer combined
                zoneModel.addElement(new PolygonItem("All polygons in layer (union)", selectedLayer.features));
                
                // Other options: Each individual feature
                for (int i = 0; i < selectedLayer.features.size(); i++) {
                    PolygonLayerManager.PolygonFeature f = selectedLayer.features.get(i);
                    
                    // 1. Get the full ID
                    String bestId = f.getId();
                
                    // 2. Shorten the ID if it contains a dot (keep only the part after the last dot)
                    if (bestId != null && bestId.contains(".")) {
                        // Only the part after the last dot is kept, so "zones.42" becomes "42" and
                        // the label becomes "#42".
                        bestId = bestId.substring(bestId.lastIndexOf('.') + 1);
                    }
                    
                    // 3. Fallback to index if no ID is found
                    String idStr = (bestId != null) ? bestId : String.valueOf(i + 1);
                    // A feature without an ID is numbered from 1 by its index, so the third
                    // feature becomes "#3".
                    String label = "#" + idStr;
                    
                    // 4. Append requested attribute if available
                    if (selectedAttr != null && !selectedAttr.equals("[Internal ID]")) {
                        // An exact key match is tried first, and only if it yields null are the
                        // keys scanned case-insensitively, where the first match wins.
                        Object val = f.getAttributes().get(selectedAttr);
                        if (val == null) {
                            // Fallback for case-insensitive matches (e.g., "name" vs "NAME")
                            for (java.util.Map.Entry<String, Object> entry : f.getAttributes().entrySet()) {
                                if (entry.getKey().equalsIgnoreCase(selectedAttr)) {
                                    val = entry.getValue();
                                    break;
                                }
                            }
                        }
                        
                        // Blank values add nothing. For value " Mitte " the label becomes "#42 –
                        // Mitte", which PolygonItem shows as "#42 – Mitte (1 polygon)".
                        if (val != null && !val.toString().trim().isEmpty()) {
                            // Single-line structural formatting
                            label += " – " + val.toString().trim();
                        }
                    }
                    
                    // Each entry wraps exactly one feature, so picking it restricts the area to
                    // that polygon.
                    zoneModel.addElement(new PolygonItem(label, java.util.Collections.singletonList(f)));
                }
            }
        }
        polygonZoneCombo.setModel(zoneModel);
        isAdjustingCombos = false;

        // Update status if no polygons available and we're trying to use one
        if (zoneModel.getSize() == 0 && srcPolygonLayer.isSelected()) {
            // The hint appears only when polygon-layer mode is active and no layer produced any
            // zone.
            statusArea.setText("No polygons loaded. Load a .shp or .gpkg via "
                    + "File > Import > Load Polygons, then press Refresh.");
        }
    }

    // ── Area resolution ────────────────────────────────────────────────────

    private List<Geometry> resolveSelectedPolygons() {
        // The draw source gives the drawn polygon or nothing; the layer source gives the
        // geometries of the selected zone entry.
        if (srcDrawNew.isSelected()) {
            return drawnPolygon == null ? Collections.emptyList() : Collections.singletonList(drawnPolygon);
        }
        // Null when the zone combo is empty, which callers treat as no area.
        PolygonItem sel = (PolygonItem) polygonZoneCombo.getSelectedItem();
        if (sel == null) return Collections.emptyList();
        
        List<Geometry> geometryList = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature pf : sel.features) {
            // Features without a geometry are skipped, so a zone made only of such features yields
            // an empty list and thus no area.
            if (pf.getGeometry() != null) {
                geometryList.add(pf.getGeometry());
            }
        }
        return geometryList;
    }

    private Geometry resolveSelectedArea() {
        // Unions the polygons one after another; an empty list returns null, which clone and
        // adjust take to mean the whole population after confirmation.
        List<Geometry> geoms = resolveSelectedPolygons();
        if (geoms.isEmpty()) return null;

        // A single geometry is returned as it is; for A, B and C the result is (A ∪ B) ∪ C.
        Geometry union = geoms.get(0);
        for (int i = 1; i < geoms.size(); i++) {
            union = union.union(geoms.get(i));
        }
        return union;
    }
    
    /** Retrieves the drawn polygon and all features of the loaded polygon layers. */
    private List<Geometry> getAllAvailablePolygons() {
        // Ignores the area source and the zone selection, so polygon blur uses every polygon
        // present, not only the chosen area; the drawn polygon, if any, comes first.
        List<Geometry> all = new ArrayList<>();
        if (drawnPolygon != null) {
            all.add(drawnPolygon);
        }
        PolygonLayerManager plm = panel.getPolygonManager();
        if (plm != null && plm.hasData()) {
            all.addAll(plm.getFeatures().stream()
                    .map(PolygonLayerManager.PolygonFeature::getGeometry)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        return all;
    }

    private static final class PolygonItem {
        /**
         * Pairs the label built in updateZoneCombo with the features it stands for; the combo
         * displays it through toString.
         */
        final String label;
        final List<PolygonLayerManager.PolygonFeature> features;

        PolygonItem(String label, List<PolygonLayerManager.PolygonFeature> features) {
            this.label = label;
            this.features = features;
        }

        @Override
        public String toString() {
            // Appends the feature count with a plural s only when it is not 1, e.g. "All polygons
            // in layer (union) (5 polygons)".
            return label + " (" + features.size() + " polygon" + (features.size() == 1 ? "" : "s") + ")";
        }
    }

    // ── Preview ────────────────────────────────────────────────────────────
    
    private enum CriterionItem {
        /**
         * Maps each display label to the Criterion that the clone and adjust modes pass to
         * buildFilterConfig; previewMatching iterates Criterion itself instead.
         */
        ANY   ("Any activity in area",                        PopulationModifier.Criterion.ANY_ACTIVITY_IN_AREA),
        ALL   ("All activities in area",                      PopulationModifier.Criterion.ALL_ACTIVITIES_IN_AREA),
        TOUCH ("Any activity in area or leg touches area",    PopulationModifier.Criterion.ANY_LEG_TOUCHES_AREA);

        final String                      label;
        final PopulationModifier.Criterion criterion;

        CriterionItem(String l, PopulationModifier.Criterion c) { label = l; criterion = c; }

        @Override public String toString() { return label; }
    }

    private void previewMatching() {
        // Counts matches for every criterion without changing anything, so each option can be
        // compared before applying.
        Geometry area = resolveSelectedArea();
        boolean isCloneRemove = modeClone.isSelected() || modeAdjust.isSelected();
        // Filter modes need an area, while clone and adjust may preview with no area, which then
        // covers the whole population.
        if (area == null && !isCloneRemove) {
            JOptionPane.showMessageDialog(this,
                    "No area defined. Please draw or select an area for Cut operations.",
                    "No Area", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Unlike applyAction, this also checks that the population object itself is present.
        if (populationManager == null || populationManager.getPopulation() == null) {
            JOptionPane.showMessageDialog(this, "There is no population to preview.",
                    "Empty Population", JOptionPane.WARNING_MESSAGE);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Population total: ").append(populationManager.getPopulation().getPersons().size())
          .append("\n");
        for (PopulationModifier.Criterion c : PopulationModifier.Criterion.values()) {
            // The advanced criteria are included only in clone or adjust mode, which mirrors what
            // Apply would use for the current mode.
            PopulationModifier.FilterConfig cfg = buildFilterConfig(c, isCloneRemove);
            int n = modifier.findMatching(populationManager.getPopulation(), cfg, area).size();
            sb.append("  ").append(c.name()).append(": ").append(n).append("\n");
        }
        // Reachable only in clone or adjust mode, since filter modes returned earlier without an
        // area.
        if (area == null) {
            sb.append("\n(Warning: No area. Previews apply to ENTIRE population)");
        }
        statusArea.setText(sb.toString());
    }

    // ── Apply ──────────────────────────────────────────────────────────────

    private void applyAction() {
        // Area first: filter modes stop without one, and clone or adjust ask before applying to
        // everyone. The population check and the mode dispatch come after.
        Geometry area = resolveSelectedArea();
        if (area == null) {
            if (!modeClone.isSelected() && !modeAdjust.isSelected()) {
                JOptionPane.showMessageDialog(this,
                        "No area defined. Draw a polygon or select one from the "
                        + "Polygon Layer to cut the population.",
                        "No Area", JOptionPane.WARNING_MESSAGE);
                return;
            } else {
                // Confirm extended clone / increase action
                int choice = JOptionPane.showConfirmDialog(this,
                        "No area defined. The modification will be applied to the ENTIRE population.\n\n"
                        + "Proceed?",
                        "No Area Defined", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
                if (choice != JOptionPane.YES_OPTION) return;
            }
        }

        // An empty population ends here, before any worker or undo snapshot is created.
        if (populationManager == null || populationManager.getPopulation().getPersons().isEmpty()) {
            JOptionPane.showMessageDialog(this, "There is no population to modify.",
                    "Empty Population", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (modeFilterAtLeastOne.isSelected()) {
            // Filter modes pass false, so the advanced activity and attribute fields never narrow
            // a cut.
            runFilter(buildFilterConfig(PopulationModifier.Criterion.ANY_ACTIVITY_IN_AREA, false), area,
                    "Keep persons with AT LEAST ONE matching activity");
        } else if (modeFilterAllInside.isSelected()) {
            runFilter(buildFilterConfig(PopulationModifier.Criterion.ALL_ACTIVITIES_IN_AREA, false), area,
                    "Keep persons whose ALL matching activities are inside");
        } else if (modeFilterTouches.isSelected()) {
            runFilter(buildFilterConfig(PopulationModifier.Criterion.ANY_LEG_TOUCHES_AREA, false), area,
                    "Keep persons whose matching activities or legs touch");
        } else if (modeClone.isSelected()) {
            CriterionItem critItem = (CriterionItem) cloneCriterionCombo.getSelectedItem();
            // Clone and adjust include the advanced criteria; a null combo selection does nothing.
            if (critItem != null) runCloneInArea(area, buildFilterConfig(critItem.criterion, true));
        } else if (modeAdjust.isSelected()) {
            CriterionItem critItem = (CriterionItem) adjustCriterionCombo.getSelectedItem();
            if (critItem != null) runAdjust(area, buildFilterConfig(critItem.criterion, true));
        }
    }

    /**
     * Shows the counts, then removes non-matching persons in a worker. For total 1000 and matching
     * 640, the confirmation says 360 will be removed.
     */
    private void runFilter(PopulationModifier.FilterConfig config, Geometry area, String label) {
        int total = populationManager.getPopulation().getPersons().size();
        // Counted on the event thread for the confirmation only; the removal itself happens in
        // modifier.filter inside the worker.
        int matching = modifier.findMatching(populationManager.getPopulation(), config, area).size();
        int toRemove = total - matching;

        int choice = JOptionPane.showConfirmDialog(this,
                label + ".\n\n"
                + "Population total : " + total    + "\n"
                + "Matching         : " + matching + "\n"
                + "Will be removed  : " + toRemove + "\n\n"
                + "Proceed?",
                "Confirm Filter", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) { return; }

        // Person objects are captured before removal, because afterwards their IDs no longer lead
        // to them, and undo needs the objects to restore.
        Set<Person> snapshot = snapshotForUndo(populationManager.getPopulation().getPersons().keySet());

        // Progress panel without a cancel button
        JPanel progressPanel = new JPanel(new BorderLayout(0, 8));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        progressPanel.add(new JLabel("Applying filter... Please wait."), BorderLayout.NORTH);

        JPanel statusPanel = new JPanel(new BorderLayout());
        JLabel statusLabel = new JLabel("Starting...");
        statusPanel.add(statusLabel, BorderLayout.NORTH);

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        statusPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(statusPanel, BorderLayout.CENTER);

        // Modal dialog without buttons; closing by the user is disabled below
        JOptionPane optionPane = new JOptionPane(progressPanel, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[]{});
        // createDialog builds a modal dialog; it has no buttons and ignores the close request, so
        // only done() can dismiss it.
        JDialog progressDialog = optionPane.createDialog(this, "Filtering Population");
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getPreferredSize().height));
        progressDialog.setResizable(false);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        SwingWorker<PopulationModifier.Result, Void> worker = new SwingWorker<PopulationModifier.Result, Void>() {
            @Override
            protected PopulationModifier.Result doInBackground() throws Exception {
                // Runs off the event thread against the current populationManager and the area
                // resolved before confirmation.
                return modifier.filter(populationManager, config, area);
            }

            @Override
            protected void done() {
                if (isCancelled()) {
                    progressDialog.dispose();
                    return;
                }
                try {
                    PopulationModifier.Result r = get();
                    
                    statusLabel.setText("Updating map and UI... This may take a moment.");
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(100);
                    // Paints the new label at once, because the map refresh queued below can keep
                    // the event thread busy before the next normal repaint.
                    progressPanel.paintImmediately(progressPanel.getBounds());
                    
                    // Record Undo/Redo
                    recordRemovalUndo(snapshot, r.removed);

                    // Update map manager visuals on EDT
                    SwingUtilities.invokeLater(() -> {
                        // The map is refreshed in one queued step, and the dialog is closed with
                        // the summary shown in a later queued step, so the message appears only
                        // after the refresh has been processed.
                        panel.onDataChanged();
                        panel.repaint();
                        
                        // Close the progress dialog after the refresh has been queued
                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            statusArea.setText(r.summary + "\n"
                                    + "Total before: " + r.totalBefore
                                    + "  →  Total after: " + r.totalAfter);
                            JOptionPane.showMessageDialog(PopulationModifierDialog.this,
                                    r.summary, "Done", JOptionPane.INFORMATION_MESSAGE);
                        });
                    });
                } catch (Exception ex) {
                    // get() wraps a failure in the background job, so the message shown is that of
                    // the wrapper exception.
                    progressDialog.dispose();
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(PopulationModifierDialog.this,
                            "Error during filtering: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        worker.execute();
        // execute comes first so the job is already running while setVisible blocks in the modal
        // dialog's event loop; done() runs in that loop and closes the dialog.
        progressDialog.setVisible(true); // BLOCKS until worker.done() closes it
    }

    private void runCloneInArea(Geometry area, PopulationModifier.FilterConfig config) {
        // Only a guard: the criterion already went into config in applyAction.
        CriterionItem critItem = (CriterionItem) cloneCriterionCombo.getSelectedItem();
        if (critItem == null) { return; }

        // The persons to copy are fixed here, on the event thread, before the worker starts; an
        // empty result stops without opening the progress dialog.
        List<Person> matching = modifier.findMatching(populationManager.getPopulation(), config, area);
        if (matching.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No matching persons found for the selected criterion.",
                    "Nothing to clone", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int numClones = ((Number) cloneCountSpinner.getValue()).intValue();
        // Built before the progress dialog, so it captures the blur and facility settings at Apply
        // time.
        ClonePersonDialog.CloningOptions options = buildCloningOptionsFromUI(numClones);

        // Only a warning: cloning still runs, and randomizeClonesInPolygons later gets an empty
        // polygon list.
        if (radPolygonBlur.isSelected() && getAllAvailablePolygons().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No polygon layer is loaded and no area is drawn.\nActivity coordinates will not be blurred.",
                    "No Polygons Available", JOptionPane.WARNING_MESSAGE);
        }

        // New persons are found afterwards as the set difference: before {1,2,3} and afterwards
        // {1,2,3,4,5} give the new set {4,5}. Any other addition made during the run would be
        // counted too.
        Set<Id<Person>> before = new HashSet<>(populationManager.getPopulation().getPersons().keySet());
        
        // Setup modal progress dialog with a cancel button
        JPanel progressPanel = new JPanel(new BorderLayout(0, 8));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        progressPanel.add(new JLabel("Cloning " + matching.size() + " person(s)... Please wait."), BorderLayout.NORTH);
        
        JPanel statusPanel = new JPanel(new BorderLayout());
        JLabel statusLabel = new JLabel("Starting...");
        statusPanel.add(statusLabel, BorderLayout.NORTH);
        
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        statusPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(statusPanel, BorderLayout.CENTER);

        JButton cancelBtn = new JButton("Cancel");
        // The pane's only option is the Cancel button, whose listener is attached after the worker
        // exists.
        JOptionPane optionPane = new JOptionPane(progressPanel,
                JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
                null, new Object[]{cancelBtn});
        JDialog progressDialog = optionPane.createDialog(this, "Cloning Persons");
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getPreferredSize().height));
        progressDialog.setResizable(false);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // The Cancel button interrupts this thread instead of cancelling the worker, so done()
        // runs only once the job has stopped and get() gives what the job really did.
        AtomicReference<Thread> jobThread = new AtomicReference<>();

        // Launch worker to clone
        SwingWorker<PopulationManager.CloneResult, String> worker = new SwingWorker<PopulationManager.CloneResult, String>() {
            @Override
            protected PopulationManager.CloneResult doInBackground() throws Exception {
                // Published at the start of the job so the Cancel listener can reach this thread;
                // before that it is null and Cancel does nothing.
                jobThread.set(Thread.currentThread());
                // The progress callback publishes each message, and process shows them on the
                // event thread.
                return populationManager.clonePersons(matching, options, facilitiesManager,
                        msg -> publish(msg));
            }

            @Override
            protected void process(List<String> chunks) {
                // Messages arrive in batches, and only the newest is shown because the earlier
                // ones are already out of date.
                String latestMessage = chunks.get(chunks.size() - 1);
                statusLabel.setText(latestMessage);
            }

            @Override
            protected void done() {
                // The Cancel button does not cancel the worker: a clone run it stops before the
                // commit ends in the catch below with nothing added, one past it ends as a success.
                if (isCancelled()) {
                    // Nothing shown here calls worker.cancel, since the Cancel button only
                    // interrupts, so this branch is a fallback.
                    progressDialog.dispose();
                    statusArea.setText("Cloning cancelled by user.");
                    return;
                }
                try {
                    PopulationManager.CloneResult cloneResult = get();
                    
                    statusLabel.setText("Updating map and UI... This may take a moment.");
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(100);
                    // Cancel is disabled once the result is in, because interrupting the UI
                    // refresh would have no effect.
                    cancelBtn.setEnabled(false);
                    progressPanel.paintImmediately(progressPanel.getBounds());

                    Set<Id<Person>> after = new HashSet<>(populationManager.getPopulation().getPersons().keySet());
                    // after now holds only the IDs added by this run, and the undo record and
                    // polygon randomization below use exactly that set.
                    after.removeAll(before);
                    
                    // Add undo record
                    UndoRedoManager urm = app.getUndoRedoManager();
                    // An undo entry is recorded only when persons or facilities were added; the
                    // undo manager may be missing, in which case nothing is recorded.
                    if (urm != null && (!after.isEmpty() || !cloneResult.clonedFacilities().isEmpty())) {
                        urm.recordPersonsAndFacilitiesAddition(after, cloneResult.clonedFacilities(), facilitiesManager, populationManager);
                    }

                    // Distribute the new clones inside polygons if requested
                    if (radPolygonBlur.isSelected()) {
                        // Runs only for polygon blur, on the new persons only; originals keep
                        // their coordinates.
                        modifier.randomizeClonesInPolygons(populationManager.getPopulation(), after,
                                getAllAvailablePolygons(), new Random(), facilitiesManager, options);
                    }

                    PopulationModifier.Result r = new PopulationModifier.Result();
                    r.added.addAll(after);
                    r.totalBefore = before.size();
                    r.totalAfter = populationManager.getPopulation().getPersons().size();
                    r.matchingBefore = matching.size();
                    // For 50 matching persons and 150 clones, matchingAfter is 200.
                    r.matchingAfter = matching.size() + cloneResult.personsCloned();
                    r.summary = "Cloned " + cloneResult.personsCloned() + " new person(s) from "
                            + matching.size() + " matching person(s).";

                    // Redraw UI
                    SwingUtilities.invokeLater(() -> {
                        // The same two-step refresh as in runFilter: the map first, then closing
                        // the dialog and reporting.
                        panel.onDataChanged();
                        panel.repaint();
                        
                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            statusArea.setText(r.summary + "\n"
                                    + "Total before: " + r.totalBefore
                                    + "  →  Total after: " + r.totalAfter);
                            JOptionPane.showMessageDialog(PopulationModifierDialog.this,
                                    r.summary, "Done", JOptionPane.INFORMATION_MESSAGE);
                        });
                    });
                } catch (Exception ex) {
                    progressDialog.dispose();
                    // A CancellationException wrapped by get() is a controlled stop, not an error,
                    // so no stack trace is printed.
                    if (ex.getCause() instanceof java.util.concurrent.CancellationException) {
                        // Abort signalled while cloning
                        String msg = ex.getCause().getMessage();
                        // An "Abort:" message such as "Abort: no home facility" is shown with the
                        // prefix removed, under a facility heading.
                        if (msg != null && msg.startsWith("Abort:")) {
                            JOptionPane.showMessageDialog(PopulationModifierDialog.this,
                                    msg.replace("Abort:", "").trim(),
                                    "Facility Not Found", JOptionPane.WARNING_MESSAGE);
                            statusArea.setText(msg);
                        } else {
                            statusArea.setText(msg != null ? msg : "Cloning cancelled.");
                        }
                    } else {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(PopulationModifierDialog.this,
                                "Error during cloning: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        cancelBtn.addActionListener(e -> {
            Thread t = jobThread.get();
            // Interrupts only while the worker is still running; a click after completion or
            // before the job starts is ignored.
            if (t != null && !worker.isDone()) { t.interrupt(); }
        });

        worker.execute();
        // Blocks until done() disposes the dialog. The Cancel button only interrupts the job, and
        // done() closes the dialog once the job has stopped.
        progressDialog.setVisible(true);
    }

    /**
     * Scales the matching subset by the percentage, cloning or removing random persons. The counts
     * in the confirmation are computed here, while adjustByPercentage does the actual change.
     */
    private void runAdjust(Geometry area, PopulationModifier.FilterConfig config) {
        CriterionItem critItem = (CriterionItem) adjustCriterionCombo.getSelectedItem();
        if (critItem == null) { return; }

        // The spinner holds whole numbers, but the value is used as a double so the division below
        // is fractional.
        double delta = ((Number) percentSpinner.getValue()).doubleValue();
        List<Person> matchingPersons = modifier.findMatching(populationManager.getPopulation(), config, area);
        int matching = matchingPersons.size();
        // For 37 matching and +20 %, 44.4 rounds to 44 and diff is +7. For 10 matching and -5 %,
        // 9.5 rounds to 10, so diff is 0 and nothing happens.
        int target   = (int) Math.round(matching * (1.0 + delta / 100.0));
        int diff     = target - matching;

        String op;
        // The sign of diff picks the wording; removal shows the absolute count.
        if (diff > 0)      { op = "CLONE " + diff + " random person(s) from the matching subset"; }
        else if (diff < 0) { op = "REMOVE " + (-diff) + " random person(s) from the matching subset"; }
        else               { op = "do nothing (delta = 0)"; }

        int choice = JOptionPane.showConfirmDialog(this,
                "Criterion : " + critItem                    + "\n"
                + "Matching  : " + matching                   + "\n"
                + "Δ         : " + delta + "%"                 + "\n"
                + "Target    : " + target                     + "\n\n"
                + "This will " + op + ".\n\nProceed?",
                "Confirm Population Adjustment",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (choice != JOptionPane.YES_OPTION) { return; }

        // Cloning options are needed only for an increase, with one clone per chosen person; for a
        // decrease null is passed.
        ClonePersonDialog.CloningOptions options = diff > 0 ? buildCloningOptionsFromUI(1) : null;

        // The same warning as in cloning, and it applies only when persons will be added.
        if (diff > 0 && radPolygonBlur.isSelected() && getAllAvailablePolygons().isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "No polygon layer is loaded and no area is drawn.\nActivity coordinates will not be blurred.",
                    "No Polygons Available", JOptionPane.WARNING_MESSAGE);
        }

        // The snapshot is needed only when persons may be removed; increases skip the scan of the
        // whole population.
        Set<Person> snapshot = diff < 0 
                ? snapshotForUndo(populationManager.getPopulation().getPersons().keySet())
                : Collections.emptySet();

        // Setup modal progress dialog with a cancel button
        JPanel progressPanel = new JPanel(new BorderLayout(0, 8));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        progressPanel.add(new JLabel("Adjusting population... Please wait."), BorderLayout.NORTH);
        
        JPanel statusPanel = new JPanel(new BorderLayout());
        JLabel statusLabel = new JLabel("Starting...");
        statusPanel.add(statusLabel, BorderLayout.NORTH);
        
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        statusPanel.add(progressBar, BorderLayout.CENTER);
        progressPanel.add(statusPanel, BorderLayout.CENTER);

        JButton cancelBtn = new JButton("Cancel");
        JOptionPane optionPane = new JOptionPane(progressPanel,
                JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
                null, new Object[]{cancelBtn});
        JDialog progressDialog = optionPane.createDialog(this, "Adjusting Population");
        progressDialog.setMinimumSize(new Dimension(400, progressDialog.getPreferredSize().height));
        progressDialog.setResizable(false);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // As in cloning, Cancel interrupts the job and done() gets its real result: an increase
        // stops with the clones made so far, a decrease runs to its end.
        AtomicReference<Thread> jobThread = new AtomicReference<>();

        SwingWorker<PopulationModifier.Result, String> worker = new SwingWorker<PopulationModifier.Result, String>() {
            @Override
            protected PopulationModifier.Result doInBackground() throws Exception {
                jobThread.set(Thread.currentThread());
                // The job gets the same config, area and delta that the confirmation used, plus a
                // fresh Random, so the chosen persons differ between runs.
                return modifier.adjustByPercentage(populationManager, config, area, delta,
                        new Random(), options, facilitiesManager, msg -> publish(msg));
            }

            @Override
            protected void process(List<String> chunks) {
                // Only the newest progress message of each batch is shown.
                String latestMessage = chunks.get(chunks.size() - 1);
                statusLabel.setText(latestMessage);
            }

            @Override
            protected void done() {
                // As in cloning, this branch runs only if the worker itself is cancelled, which
                // the Cancel button does not do.
                if (isCancelled()) {
                    progressDialog.dispose();
                    statusArea.setText("Population adjustment was cancelled by the user.");
                    return;
                }
                try {
                    // The result reports both added and removed IDs, so the undo and randomizing
                    // below can handle either direction.
                    PopulationModifier.Result r = get();
                    
                    statusLabel.setText("Updating map and UI... This may take a moment.");
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(100);
                    cancelBtn.setEnabled(false);
                    progressPanel.paintImmediately(progressPanel.getBounds());

                    // Undo/Redo registration
                    UndoRedoManager urm = app.getUndoRedoManager();
                    if (urm != null) {
                        // Additions are recorded with their facilities whenever anything was
                        // added.
                        if (!r.added.isEmpty() || !r.addedFacilities.isEmpty()) {
                            urm.recordPersonsAndFacilitiesAddition(r.added, r.addedFacilities, facilitiesManager, populationManager);
                        }
                        // The removal undo uses the snapshot taken before the run; for an increase
                        // the snapshot is empty and nothing is recorded.
                        if (!r.removed.isEmpty()) { recordRemovalUndo(snapshot, r.removed); }
                    }
                    
                    // Distribute the added clones inside polygons if requested
                    if (radPolygonBlur.isSelected() && diff > 0) {
                        // Randomizes only the added persons, and only when the confirmed operation
                        // was an increase.
                        modifier.randomizeClonesInPolygons(populationManager.getPopulation(), r.added,
                                getAllAvailablePolygons(), new Random(), facilitiesManager, options);
                    }

                    // The same two-step refresh and report as in the other runners.
                    SwingUtilities.invokeLater(() -> {
                        panel.onDataChanged();
                        panel.repaint();
                        
                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            statusArea.setText(r.summary + "\n"
                                    + "Total before: " + r.totalBefore
                                    + "  →  Total after: " + r.totalAfter);
                            JOptionPane.showMessageDialog(PopulationModifierDialog.this,
                                    r.summary, "Done", JOptionPane.INFORMATION_MESSAGE);
                        });
                    });
                } catch (Exception ex) {
                    progressDialog.dispose();
                    // A controlled stop is reported in the same way as in cloning; any other
                    // failure prints a trace and shows an error dialog.
                    if (ex.getCause() instanceof java.util.concurrent.CancellationException) {
                        // Abort signalled while adjusting
                        String msg = ex.getCause().getMessage();
                        if (msg != null && msg.startsWith("Abort:")) {
                            JOptionPane.showMessageDialog(PopulationModifierDialog.this,
                                    msg.replace("Abort:", "").trim(),
                                    "Facility Not Found", JOptionPane.WARNING_MESSAGE);
                            statusArea.setText(msg);
                        } else {
                            statusArea.setText(msg != null ? msg : "Population adjustment was cancelled.");
                        }
                    } else {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(PopulationModifierDialog.this,
                                "Error during adjustment: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };

        // Interrupts the job thread if it is known and still running.
        cancelBtn.addActionListener(e -> {
            Thread t = jobThread.get();
            if (t != null && !worker.isDone()) { t.interrupt(); }
        });

        worker.execute();
        // Blocks in the modal loop until done() disposes the dialog.
        progressDialog.setVisible(true);
    }

    // ── Undo helpers ───────────────────────────────────────────────────────

    private Set<Person> snapshotForUndo(Set<Id<Person>> ids) {
        // Looks up the current Person for each ID, skipping IDs that no longer resolve, so the
        // result holds only live objects.
        Set<Person> result = new HashSet<>();
        for (Id<Person> id : ids) {
            Person p = populationManager.getPopulation().getPersons().get(id);
            if (p != null) { result.add(p); }
        }
        return result;
    }

    /**
     * Records an undoable deletion for the snapshot persons whose IDs were removed; it does
     * nothing without an undo manager or removals.
     */
    private void recordRemovalUndo(Set<Person> snapshotBefore, Set<Id<Person>> removed) {
        UndoRedoManager urm = app.getUndoRedoManager();
        if (urm == null) { return; }
        if (removed == null || removed.isEmpty()) { return; }

        List<Person> persons = new ArrayList<>();
        for (Person p : snapshotBefore) {
            // Membership is tested by ID, so only persons both captured in the snapshot and
            // reported as removed are recorded.
            if (removed.contains(p.getId())) { persons.add(p); }
        }
        if (!persons.isEmpty()) {
            urm.recordPersonsDeletion(persons, populationManager);
        }
    }

    // ── Map refresh ────────────────────────────────────────────────────────

    private void finishUpdate(PopulationModifier.Result r) {
        // Refreshes the map and reports the summary synchronously, on the calling thread, in the
        // status area and a message dialog.
        panel.onDataChanged();
        panel.repaint();
        statusArea.setText(r.summary + "\n"
                + "Total before: " + r.totalBefore
                + "  →  Total after: " + r.totalAfter);
        JOptionPane.showMessageDialog(this, r.summary,
                "Done", JOptionPane.INFORMATION_MESSAGE);
    }
}
