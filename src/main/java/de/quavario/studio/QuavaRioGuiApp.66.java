/*
 * Holds part of the main application window's logic: it turns saved map views into flight poses,
 * builds the background-colour and pattern controls, and builds GeoPackage node and link features
 * for a network layer. Nearly every method reads or changes state through the shared networkPanel
 * field, so that field must be assigned before these methods run. Feature building runs in two
 * passes, nodes first and then links, and checks the cancel supplier before each element. Whether
 * a run has loaded link volumes decides both the link schema and the values added per link, so
 * those two decisions must stay in step. A small static helper gives each exported layer its own
 * table names.
 */
package de.quavario.studio;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.CrsTransforms;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.views.MapFlight;
import de.quavario.studio.views.MapView;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JWindow;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTSFactoryFinder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;

/**
 * The main window. It also acts as the map panel's selection listener, and most of its methods
 * delegate to networkPanel.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    /**
     * The central map panel. The view pose, the background controls, feature export and both
     * manager getters all go through it.
     */
    private QuavaRioPanel networkPanel;

    private ScenarioFilesPanel scenarioFilesPanel;

    private DataLayersPanel dataLayersPanel;

    private JMenuItem exportPolygonsItem;

    private JButton deleteSelectedButton;

    private javax.swing.JMenuItem exportPopulationItem;
    private javax.swing.JMenuItem exportFacilitiesItem;

    private javax.swing.JMenuItem exportScheduleItem;
    private javax.swing.JMenuItem exportVehiclesItem;
    private javax.swing.JMenuItem saveNormalVehiclesItem;

    private JSlider timeSlider;
    private JSlider speedSlider;

    /**
     * Animation state, reported by isAnimationPlaying. It starts as false.
     */
    private boolean isPlaying = false;

    private JButton mergePolygonsButton;
    private JButton splitPolygonButton;
    private JButton selectInsidePolygonsButton;

    /**
     * Fallback transit manager, returned by getTransitManager only when the panel has no edit
     * transit layer.
     */
    private TransitManager transitManager;

    /**
     * Fallback population manager, returned by getPopulationManager only when the panel has no
     * edit population layer.
     */
    private PopulationManager populationManager;

    /** Converts a saved map view into a pose in the current display CRS. */
    private MapFlight.Pose mapViewPose(MapView targetView) throws Exception {
        // Half the visible width in world units: the panel width in pixels divided by twice the
        // scale in pixels per unit. For example, 800 px at scale 2 gives 200 units.
        double halfWidth = networkPanel.getWidth() / (2 * targetView.getScale());
        MStudioCoord savedCenter = new MStudioCoord(targetView.getTranslateX(), targetView.getTranslateY());
        // A point half a view width to the right of the centre. After conversion its distance from
        // the converted centre recovers the scale.
        MStudioCoord savedEdge = new MStudioCoord(targetView.getTranslateX() + halfWidth, targetView.getTranslateY());
        String currentDisplayCrsName = networkPanel.getCurrentDisplayCrsName();
        String savedDisplayCrsName = targetView.getDisplayCrsName();
        // A view saved without a display CRS is treated as if it were saved in the current one.
        if (savedDisplayCrsName == null || CrsTransforms.same(savedDisplayCrsName, currentDisplayCrsName)) {
            // Saved in the current display CRS (or without one): the pose is used as it is.
            return new MapFlight.Pose(savedCenter.getX(), savedCenter.getY(), targetView.getScale());
        }

        // The saved view uses another display CRS: its centre and one edge point are converted
        // into the current display CRS. A transformation may yield null, which leads to the exception.
        CoordinateTransformer transformer = networkPanel.getCoordinateTransformer();
        boolean showingOsm = "EPSG:3857".equals(currentDisplayCrsName);
        UnaryOperator<MStudioCoord> toCurrent;
        // Views saved in the OSM CRS are mapped with transformOsmToMatsim alone.
        if ("EPSG:3857".equals(savedDisplayCrsName)) {
            toCurrent = transformer::transformOsmToMatsim;
        } else {
            // Reprojected map data (settled, fixed source CRS) takes the view into the MATSim data CRS
            // first; when OSM is shown, it then goes on into the OSM CRS.
            CrsLayer mapNetwork = networkPanel.getCrsService().mapNetwork();
            // Map data counts as reprojected only when a map network layer exists and its layer
            // CRS is settled with a fixed source.
            boolean dataReprojected = mapNetwork != null && mapNetwork.layerCrs().isSettled()
                    && mapNetwork.layerCrs().source().isFixed();
            UnaryOperator<MStudioCoord> toMap = dataReprojected
                    ? CrsTransforms.between(savedDisplayCrsName, networkPanel.getMatsimDataCrsName())
                    : null;
            // The two optional steps run in order: first into the MATSim data CRS, then into the
            // OSM CRS when OSM is shown.
            toCurrent = CrsTransforms.chain(toMap, showingOsm ? transformer::transformMatsimToOsm : null);
            // A null chain means that no conversion applies, so the saved pose is returned
            // unchanged.
            if (toCurrent == null) {
                return new MapFlight.Pose(savedCenter.getX(), savedCenter.getY(), targetView.getScale());
            }
        }
        MStudioCoord newCenter = toCurrent.apply(savedCenter);
        MStudioCoord newEdge = toCurrent.apply(savedEdge);
        // Only the converted centre is checked for finiteness. A bad edge point is handled by the
        // scale fallback below.
        if (newCenter == null || newEdge == null || !Double.isFinite(newCenter.getX()) || !Double.isFinite(newCenter.getY())) {
            throw new IllegalStateException("its position cannot be converted to " + currentDisplayCrsName);
        }
        // Keep the visible half width: the new scale follows from the converted edge distance
        double newHalfWidth = Math.hypot(newCenter.getX() - newEdge.getX(), newCenter.getY() - newEdge.getY());
        // halfWidth times the old scale is half the panel width in pixels. Dividing that by the
        // converted half width keeps the same pixel span. For example, 200 units at scale 2 is 400
        // px; a converted distance of 100 gives scale 4. A zero or NaN distance fails the > 0 test
        // and keeps the current view scale.
        double scale = newHalfWidth > 0 ? halfWidth * targetView.getScale() / newHalfWidth
                : networkPanel.getViewState().getScale();
        return new MapFlight.Pose(newCenter.getX(), newCenter.getY(), scale);
    }

    /**
     * Control panel for the map background: a colour swatch with a reset button and an
     * optional background pattern with its grid gap.
     */
    private JPanel createBackgroundColorPanel() {
        // The swatch shows the current background colour
        int SWATCH_WIDTH = 44, SWATCH_HEIGHT = 14;
        // The icon reads the panel's background colour on every paint, so a simple repaint after a
        // change shows the new colour.
        JButton swatchButton = new JButton(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Drawing happens on a copy of the graphics context, so the hint and colour do not
                // leak into the button's own painting. The copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(networkPanel.getBackgroundColor());
                // One pixel is subtracted so that the outline drawn below stays inside the icon
                // bounds.
                g2.fillRoundRect(x, y, getIconWidth() - 1, getIconHeight() - 1, 4, 4);
                // The border takes the look-and-feel colour for Component.borderColor, or gray
                // when that key is unset.
                g2.setColor(UIManager.getColor("Component.borderColor") != null
                        ? UIManager.getColor("Component.borderColor") : Color.GRAY);
                g2.drawRoundRect(x, y, getIconWidth() - 1, getIconHeight() - 1, 4, 4);
                g2.dispose();
            }
            @Override
            public int getIconWidth() { return SWATCH_WIDTH; }
            @Override
            public int getIconHeight() { return SWATCH_HEIGHT; }
        });
        swatchButton.setToolTipText("Background color — click to change");
        swatchButton.setMargin(new Insets(2, 2, 2, 2));
        swatchButton.setFocusPainted(false);
        swatchButton.addActionListener(e -> {
            // The dialog returns null when cancelled, and the colour then stays unchanged.
            Color newColor = JColorChooser.showDialog(this, "Choose Background Color",
                    networkPanel.getBackgroundColor());
            if (newColor != null) {
                networkPanel.setBackgroundColor(newColor);
                swatchButton.repaint();
            }
        });

        JButton resetColorButton = new JButton(new FlatSVGIcon("logos/reset_animation.svg", 14, 14));
        resetColorButton.setToolTipText("Reset to the default background color");
        resetColorButton.setMargin(new Insets(2, 2, 2, 2));
        resetColorButton.setFocusPainted(false);
        // Restores the default colour and repaints the swatch so it matches.
        resetColorButton.addActionListener(e -> {
            networkPanel.setBackgroundColor(defaultBackgroundColor());
            swatchButton.repaint();
        });

        // The swatch and its reset button get the same height
        int buttonHeight = Math.max(swatchButton.getPreferredSize().height,
                resetColorButton.getPreferredSize().height);
        // Preferred, minimum and maximum size are all fixed so that layouts neither stretch nor
        // shrink the two buttons.
        for (JButton b : new JButton[]{swatchButton, resetColorButton}) {
            Dimension size = new Dimension(b.getPreferredSize().width, buttonHeight);
            b.setPreferredSize(size);
            b.setMinimumSize(size);
            b.setMaximumSize(size);
        }

        // Pattern row beneath: an optional background pattern (drawn beneath the data)
        // and the grid gap in metres.
        MapBackground background = networkPanel.getMapBackground();

        JComboBox<MapBackground.Pattern> patternBox = new JComboBox<>(MapBackground.Pattern.values());
        patternBox.setSelectedItem(background.getPattern());
        patternBox.setToolTipText("Optional pattern on the background, drawn beneath the data");

        // The start value is clamped into the model's range of 0.1 to 1e6, because
        // SpinnerNumberModel rejects a value outside its bounds. A stored gap of 0 therefore shows
        // as 0.1. The step is 10 metres.
        JSpinner gapSpinner = new JSpinner(new SpinnerNumberModel(
                Math.max(0.1, Math.min(1e6, background.getGridGapMetres())), 0.1, 1e6, 10));
        gapSpinner.setToolTipText("Grid gap: distance between two grid lines, in metres");
        ((JSpinner.DefaultEditor) gapSpinner.getEditor()).getTextField().setColumns(3);
        // The grid gap matters only for the GRID pattern, so the spinner and its unit label are
        // enabled only then.
        gapSpinner.setEnabled(background.getPattern() == MapBackground.Pattern.GRID);
        // Each spinner change is pushed straight to the panel, with no confirm step.
        gapSpinner.addChangeListener(e ->
                networkPanel.setBackgroundGridGapMetres(((Number) gapSpinner.getValue()).doubleValue()));
        JLabel gapUnit = new JLabel("m");
        gapUnit.setToolTipText(gapSpinner.getToolTipText());
        gapUnit.setEnabled(gapSpinner.isEnabled());

        // A pattern change updates the panel first, then toggles the gap spinner and its label
        // together.
        patternBox.addActionListener(e -> {
            MapBackground.Pattern pattern = (MapBackground.Pattern) patternBox.getSelectedItem();
            networkPanel.setBackgroundPattern(pattern);
            gapSpinner.setEnabled(pattern == MapBackground.Pattern.GRID);
            gapUnit.setEnabled(gapSpinner.isEnabled());
        });

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        top.add(new JLabel("Color:"));
        top.add(swatchButton);
        top.add(resetColorButton);

        JPanel patternRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        patternRow.add(Box.createHorizontalStrut(4));
        patternRow.add(new JLabel("Pattern:"));
        patternRow.add(Box.createHorizontalStrut(3));
        patternRow.add(patternBox);
        patternRow.add(Box.createHorizontalStrut(6));
        patternRow.add(gapSpinner);
        patternRow.add(Box.createHorizontalStrut(3));
        patternRow.add(gapUnit);

        // Both rows are wrapped in a reorderable layer panel of type BACKGROUND_COLOR.
        return createReorderableLayerPanel(Layer.LayerType.BACKGROUND_COLOR, top, patternRow);
    }

    public QuavaRioPanel getNetworkPanel() {
        return networkPanel;
    }

    public ScenarioFilesPanel getScenarioFilesPanel() {
        return scenarioFilesPanel;
    }

    public JButton getDeleteSelectedButton() {
        return deleteSelectedButton;
    }

    javax.swing.JMenuItem getExportScheduleItemForTest() { return exportScheduleItem; }

    javax.swing.JMenuItem getExportVehiclesItemForTest() { return exportVehiclesItem; }

    javax.swing.JMenuItem getSaveNormalVehiclesItemForTest() { return saveNormalVehiclesItem; }

    javax.swing.JMenuItem getExportPopulationItemForTest() { return exportPopulationItem; }

    javax.swing.JMenuItem getExportFacilitiesItemForTest() { return exportFacilitiesItem; }

    javax.swing.JMenuItem getExportPolygonsItemForTest() { return exportPolygonsItem; }

    DataLayersPanel getDataLayersPanelForTest() { return dataLayersPanel; }

    javax.swing.JButton getMergePolygonsButtonForTest() { return mergePolygonsButton; }

    javax.swing.JButton getSplitPolygonButtonForTest() { return splitPolygonButton; }

    javax.swing.JButton getSelectInsidePolygonsButtonForTest() { return selectInsidePolygonsButton; }

    public boolean isAnimationPlaying() { return isPlaying; }

    public javax.swing.JSlider getSpeedSlider() { return speedSlider; }

    public javax.swing.JSlider getTimeSlider() { return timeSlider; }

    public TransitManager getTransitManager() {
        // The panel's edit transit layer wins over the field. The null check lets this getter run
        // before the panel exists.
        return (networkPanel != null && networkPanel.getEditTransitLayer() != null)
                ? networkPanel.getEditTransitLayer() : transitManager;
    }

    public PopulationManager getPopulationManager() {
        // Same preference as for transit: the panel's edit population layer wins, otherwise the
        // field is returned.
        return (networkPanel != null && networkPanel.getEditPopulationLayer() != null)
                ? networkPanel.getEditPopulationLayer() : populationManager;
    }

    /** Shows the always-on-top splash window, centred on screen, and starts its animation. */
    private static JWindow createAndShowSplashScreen() {
        JWindow splashWindow = new JWindow();
        SplashPanel contentPanel = new SplashPanel();
        splashWindow.setAlwaysOnTop(true);
        splashWindow.setContentPane(contentPanel);
        // pack runs before setLocationRelativeTo so the size is known when centring; a null
        // argument centres the window on the screen.
        splashWindow.pack();
        splashWindow.setLocationRelativeTo(null);
        splashWindow.setVisible(true);
        // The animation starts only after the window is visible.
        contentPanel.startAnimation();
        return splashWindow;
    }

    public interface DataChangeListener {
        void onDataChanged();
    }

    /**
     * Node and link feature types and features for a GeoPackage export; runName is set
     * when link volumes of that run are included.
     */
    static final class GpkgNetworkFeatures {
        /**
         * The schema for link features. It has two extra integer columns when hasVolumeData is
         * true.
         */
        final org.geotools.api.feature.simple.SimpleFeatureType linkType;
        final org.geotools.api.feature.simple.SimpleFeatureType nodeType;
        final java.util.List<org.geotools.api.feature.simple.SimpleFeature> linkFeatures;
        final java.util.List<org.geotools.api.feature.simple.SimpleFeature> nodeFeatures;

        /**
         * The name of the run whose volumes were written. It is null when no volume columns exist.
         */
        final String runName;

        GpkgNetworkFeatures(org.geotools.api.feature.simple.SimpleFeatureType linkType,
                            org.geotools.api.feature.simple.SimpleFeatureType nodeType,
                            java.util.List<org.geotools.api.feature.simple.SimpleFeature> linkFeatures,
                            java.util.List<org.geotools.api.feature.simple.SimpleFeature> nodeFeatures,
                            String runName) {
            this.linkType = linkType;
            this.nodeType = nodeType;
            this.linkFeatures = linkFeatures;
            this.nodeFeatures = nodeFeatures;
            this.runName = runName;
        }

        boolean hasVolumeData() {
            return runName != null;
        }
    }

    /**
     * Pure feature building without writing a file: nodes as points (node_id), links as LineStrings
     * with their attributes. Returns null when cancelled.
     */
    GpkgNetworkFeatures buildGpkgNetworkFeatures(NetworkLayer networkLayer,
                                                 org.geotools.api.referencing.crs.CoordinateReferenceSystem crs,
                                                 java.util.function.BooleanSupplier cancelled) {
        // An empty suffix gives the plain table names "nodes" and "links".
        return buildGpkgNetworkFeatures(networkLayer, crs, cancelled, "");
    }

    /**
     * As above, with tableSuffix appended to the table names "nodes" and "links". When the layer's
     * run has loaded link volumes, the columns volume_total and passengers_total are added.
     */
    GpkgNetworkFeatures buildGpkgNetworkFeatures(NetworkLayer networkLayer,
                                                 org.geotools.api.referencing.crs.CoordinateReferenceSystem crs,
                                                 java.util.function.BooleanSupplier cancelled,
                                                 String tableSuffix) {
        Network layerNetwork = networkLayer.getNetwork();
        // Volume columns require a run for this layer that has loaded LINK_VOLUMES. If the run is
        // missing, or only other options are loaded, the columns are left out.
        EventsProcessing run = networkPanel.runFor(networkLayer);
        boolean hasVolumeData = run != null
                && run.getLoadedOptions().contains(EventsProcessing.AnalysisOption.LINK_VOLUMES);
        // Geometries use the raw node coordinates. The crs argument only labels the feature types,
        // and no coordinates are transformed here.
        GeometryFactory geometryFactory = JTSFactoryFinder.getGeometryFactory();

        SimpleFeatureTypeBuilder nodeTypeBuilder = new SimpleFeatureTypeBuilder();
        nodeTypeBuilder.setName("nodes" + tableSuffix);
        nodeTypeBuilder.setCRS(crs);
        nodeTypeBuilder.add("the_geom", org.locationtech.jts.geom.Point.class);
        nodeTypeBuilder.add("node_id", String.class);
        SimpleFeatureType NODE_TYPE = nodeTypeBuilder.buildFeatureType();

        List<SimpleFeature> nodeFeatures = new ArrayList<>();
        // One builder is reused for every node. Values must be added in the schema order:
        // geometry, then node_id.
        SimpleFeatureBuilder nodeFeatureBuilder = new SimpleFeatureBuilder(NODE_TYPE);
        for (Node node : layerNetwork.getNodes().values()) {
            // Cancellation is checked before each node. A cancel returns null and drops all
            // features built so far.
            if (cancelled.getAsBoolean()) {
                return null;
            }
            org.locationtech.jts.geom.Point point = geometryFactory.createPoint(new Coordinate(node.getCoord().getX(), node.getCoord().getY()));
            nodeFeatureBuilder.add(point);
            nodeFeatureBuilder.add(node.getId().toString());
            // The node ID doubles as the feature ID.
            nodeFeatures.add(nodeFeatureBuilder.buildFeature(node.getId().toString()));
        }

        SimpleFeatureTypeBuilder linkTypeBuilder = new SimpleFeatureTypeBuilder();
        linkTypeBuilder.setName("links" + tableSuffix);
        linkTypeBuilder.setCRS(crs);
        linkTypeBuilder.add("the_geom", LineString.class);
        linkTypeBuilder.add("link_id", String.class);
        linkTypeBuilder.add("from_node", String.class);
        linkTypeBuilder.add("to_node", String.class);
        linkTypeBuilder.add("length", Double.class);
        linkTypeBuilder.add("freespeed", Double.class);
        linkTypeBuilder.add("capacity", Double.class);
        linkTypeBuilder.add("modes", String.class);
        // The volume columns are appended last, so the values added at the end of each link
        // feature must follow the same condition.
        if (hasVolumeData) {
            linkTypeBuilder.add("volume_total", Integer.class);
            linkTypeBuilder.add("passengers_total", Integer.class);
        }
        SimpleFeatureType LINK_TYPE = linkTypeBuilder.buildFeatureType();

        List<SimpleFeature> linkFeatures = new ArrayList<>();
        SimpleFeatureBuilder linkFeatureBuilder = new SimpleFeatureBuilder(LINK_TYPE);
        // Links are built only after all nodes, and the same cancel check applies before each one.
        for (Link link : layerNetwork.getLinks().values()) {
            if (cancelled.getAsBoolean()) {
                return null;
            }
            Coordinate fromCoord = new Coordinate(link.getFromNode().getCoord().getX(), link.getFromNode().getCoord().getY());
            Coordinate toCoord = new Coordinate(link.getToNode().getCoord().getX(), link.getToNode().getCoord().getY());
            // Each link is a straight two-point line between its end nodes. Any intermediate shape
            // is not exported.
            LineString line = geometryFactory.createLineString(new Coordinate[]{fromCoord, toCoord});
            linkFeatureBuilder.add(line);
            linkFeatureBuilder.add(link.getId().toString());
            linkFeatureBuilder.add(link.getFromNode().getId().toString());
            linkFeatureBuilder.add(link.getToNode().getId().toString());
            linkFeatureBuilder.add(link.getLengthMeters());
            linkFeatureBuilder.add(link.getFreespeed());
            linkFeatureBuilder.add(link.getFlowCapacity());
            // Allowed modes are written as the collection's toString text in a single column.
            linkFeatureBuilder.add(link.getAllowedModes().toString());
            if (hasVolumeData) {
                // These are the run's daily total volume and passenger count for the link, in the
                // schema order volume_total, passengers_total.
                linkFeatureBuilder.add(run.getTotalDailyLinkVolume(link.getId()));
                linkFeatureBuilder.add(run.getTotalDailyLinkPassengers(link.getId()));
            }
            linkFeatures.add(linkFeatureBuilder.buildFeature(link.getId().toString()));
        }

        // runName is passed only when volume columns exist, so hasVolumeData on the result matches
        // the schema.
        return new GpkgNetworkFeatures(LINK_TYPE, NODE_TYPE, linkFeatures, nodeFeatures,
                hasVolumeData ? run.getName() : null);
    }

    /**
     * Table suffix for exported network layers: empty for a single layer, otherwise
     * "_&lt;layer&gt;" so that the tables of several layers stay apart. Characters other than
     * letters, digits, '.', '_' and '-' become _.
     */
    static String gpkgTableSuffix(String layerName, boolean several) {
        // Only exports of several layers get a suffix. For example, layer "Run 1/a" gives
        // "_Run_1_a", while a single export gets "".
        return several ? "_" + layerName.replaceAll("[^A-Za-z0-9._-]", "_") : "";
    }
}
