/*
 * Shows a modal dialog in which the user picks one source layer and names a new column, then turns
 * that layer into weighted points or line segments and sums them per zone through
 * PolygonSpatialCount. sources builds the list of choices from the panel. show blocks until the
 * dialog closes and returns the Config held in result. compute takes that Config with the zone
 * features and returns the array that PolygonSpatialCount produces. While the dialog is open,
 * onSourceChanged shows only the controls that fit the selected kind, and suggestColumn keeps the
 * proposed column name in step with each choice.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * Picks a source layer and a name, and performs the count.
 */
final class PolygonCountDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    /**
     * First entry of the activity-type combo; while it is selected no type is passed on and the
     * suggested name keeps the kind's default.
     */
    private static final String ALL_TYPES = "(all types)";

    /** What is counted, and what it is called by default. */
    enum Kind {
        ACTIVITIES("activities", "n_activities", true),
        FACILITIES("facilities", "n_facilities", true),
        STOPS("stops", "n_stops", true),
        DEPARTURES("departures (stop calls)", "n_departures", true),
        /**
         * The only kind with integral false, because it sums kilometres of link length inside a
         * zone rather than counting items.
         */
        LINK_KM("network length (km)", "network_km", false),
        NODES("nodes", "n_nodes", true),
        POLYGONS("polygons (by their centroid)", "n_polygons", true),
        XY_TIME_POINTS("XY-time points", "n_points", true);

        /**
         * label is what the source combo shows through Source.toString; defaultColumn is the
         * starting name that suggestColumn proposes.
         */
        final String label;
        final String defaultColumn;
        final boolean integral;

        Kind(String label, String defaultColumn, boolean integral) {
            this.label = label;
            this.defaultColumn = defaultColumn;
            this.integral = integral;
        }
    }

    /**
     * layer holds the manager object for the kind, and compute and onSourceChanged cast it back by
     * kind, so every Source must pair a kind with the matching layer type, as sources does.
     */
    record Source(Kind kind, String layerName, Object layer) {
        @Override
        public String toString() {
            // Rendered by the combo, e.g. "stops — " followed by the layer name.
            return kind.label + " — " + layerName;
        }
    }

    /**
     * activityType null means all types, an empty mode means all modes, and filter is null unless
     * XY-time points are counted with a real filter column chosen.
     */
    record Config(Source source, String column, String activityType,
            boolean firstActivityOnly, String mode, TextFilter filter) {
        Config(Source source, String column, String activityType,
                boolean firstActivityOnly, String mode) {
            // Leaves the filter null, so configs built this way count every XY-time point.
            this(source, column, activityType, firstActivityOnly, mode, null);
        }
    }

    /** How a filter value is matched against the attribute. */
    enum Match {
        EQUALS("equals"),
        CONTAINS("contains"),
        STARTS_WITH("starts with"),
        ENDS_WITH("ends with");

        final String label;

        Match(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Case-insensitive text filter on one attribute column
     * ({@code contains home} finds home_86400 and Home).
     */
    record TextFilter(String column, Match match, String text) {
        /**
         * Cell and filter text are both trimmed and lower-cased with the root locale, so " Home "
         * equals "home"; a null filter text becomes empty, which CONTAINS, STARTS_WITH and
         * ENDS_WITH accept for every non-null cell.
         */
        boolean matches(String cell) {
            if (cell == null) {
                return false;
            }
            String value = cell.trim().toLowerCase(java.util.Locale.ROOT);
            String wanted = text == null ? "" : text.trim()
                    .toLowerCase(java.util.Locale.ROOT);
            return switch (match) {
                // Besides exact text, EQUALS accepts equal numbers: "3,0" and "3" both parse to
                // 3.0 after the comma becomes a dot.
                case EQUALS -> value.equals(wanted) || sameNumber(value, wanted);
                case CONTAINS -> value.contains(wanted);
                case STARTS_WITH -> value.startsWith(wanted);
                case ENDS_WITH -> value.endsWith(wanted);
            };
        }

        /**
         * Returns false as soon as either side does not parse as a double.
         */
        private static boolean sameNumber(String a, String b) {
            try {
                return Double.parseDouble(a.replace(',', '.'))
                        == Double.parseDouble(b.replace(',', '.'));
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    private final JComboBox<Source> sourceCombo;
    private final JComboBox<String> typeCombo = new JComboBox<>();
    private final JCheckBox firstOnlyBox = new JCheckBox(
            "Only the first activity of each plan (≈ home)");
    private final JTextField modeField = new JTextField(12);
    private final JTextField columnField = new JTextField(16);
    private final JLabel typeLabel = new JLabel("Activity type:");
    private final JLabel modeLabel = new JLabel("Mode (empty = all):");
    /** "Only where value = ..." – every attribute column of the XY-time points. */
    private static final String NO_FILTER = "(all points)";
    private final JLabel filterLabel = new JLabel("Only where:");
    private final JComboBox<String> filterColumnCombo = new JComboBox<>();
    private final JComboBox<Match> filterMatchCombo = new JComboBox<>(Match.values());
    private final JTextField filterTextField = new JTextField(10);
    private final JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    /**
     * Sorted union of attribute keys over all target features, so a column present on only some
     * zones still triggers the overwrite warning in onOk.
     */
    private final Set<String> existingColumns;
    /**
     * Set only by onOk; Cancel or closing the window leaves it null, which show then returns.
     */
    private Config result;

    static Config show(Window owner, PolygonLayerManager.PolygonLayer target,
            List<Source> sources) {
        PolygonCountDialog d = new PolygonCountDialog(owner, target, sources);
        d.setVisible(true);
        // The dialog is application modal, so setVisible blocks until dispose and result is read
        // only after the user has finished.
        return d.result;
    }

    /**
     * Offers only layers with something to count: populations with persons, facility and transit
     * layers with coordinates, networks and XY-time layers with data, and polygon layers with
     * features other than the target, so the zones are never counted into themselves. Each transit
     * layer yields two entries (stops, departures) and each network two (km, nodes), sharing the
     * same layer object.
     */
    static List<Source> sources(QuavaRioPanel panel,
            PolygonLayerManager.PolygonLayer target) {
        List<Source> s = new ArrayList<>();
        for (PopulationManager p : panel.getPopulationLayers()) {
            if (p.getPopulation() != null && !p.getPopulation().getPersons().isEmpty()) {
                s.add(new Source(Kind.ACTIVITIES, p.getName(), p));
            }
        }
        for (FacilitiesManager f : panel.getFacilitiesLayers()) {
            if (f.hasCoordinates()) {
                s.add(new Source(Kind.FACILITIES, f.getName(), f));
            }
        }
        for (TransitManager t : panel.getTransitLayers()) {
            if (!t.hasCoordinates()) {
                continue;
            }
            s.add(new Source(Kind.STOPS, t.getName(), t));
            s.add(new Source(Kind.DEPARTURES, t.getName(), t));
        }
        for (NetworkLayer n : panel.getNetworkLayerObjects()) {
            if (!n.hasData()) {
                continue;
            }
            s.add(new Source(Kind.LINK_KM, n.getName(), n));
            s.add(new Source(Kind.NODES, n.getName(), n));
        }
        for (PolygonLayerManager.PolygonLayer l : panel.getPolygonManager().getLayers()) {
            if (l != target && !l.features.isEmpty()) {
                s.add(new Source(Kind.POLYGONS, l.getName(), l));
            }
        }
        for (XyTimeManager x : panel.getXyTimeLayers()) {
            if (x.hasData()) {
                s.add(new Source(Kind.XY_TIME_POINTS, x.getDisplayName(), x));
            }
        }
        return s;
    }

    private PolygonCountDialog(Window owner, PolygonLayerManager.PolygonLayer target,
            List<Source> sources) {
        super(owner, "Count in Zones", Dialog.ModalityType.APPLICATION_MODAL);
        Set<String> cols = new TreeSet<>();
        for (PolygonLayerManager.PolygonFeature f : target.features) {
            cols.addAll(f.getAttributes().keySet());
        }
        this.existingColumns = cols;
        // With an empty source list nothing is selected, and onOk then returns without doing
        // anything.
        this.sourceCombo = new JComboBox<>(sources.toArray(new Source[0]));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;

        addRow(form, c, row++, new JLabel("Zones:"),
                new JLabel(target.getName() + "  (" + target.features.size()
                        + " polygons)"));
        addRow(form, c, row++, new JLabel("Count:"), sourceCombo);
        addRow(form, c, row++, typeLabel, typeCombo);
        // The checkbox sits alone in the field column under the type combo, reusing the width and
        // weight left by the previous addRow.
        c.gridx = 1;
        c.gridy = row++;
        form.add(firstOnlyBox, c);
        addRow(form, c, row++, modeLabel, modeField);
        filterPanel.add(filterColumnCombo);
        filterPanel.add(filterMatchCombo);
        filterPanel.add(filterTextField);
        filterColumnCombo.setToolTipText(
                "Count only the points whose value in this column matches the text (ignoring case)");
        filterTextField.setToolTipText(
                "e.g. home — with 'starts with' this also finds home_86400");
        addRow(form, c, row++, filterLabel, filterPanel);
        addRow(form, c, row++, new JLabel("New column:"), columnField);

        // Spans both columns, which is why addRow resets gridwidth to 1 before each later use of
        // the constraints.
        JLabel hint = new JLabel("<html><small>A point in two overlapping zones "
                + "counts in both. Links count with the part of their length "
                + "inside the zone. Zones without anything get 0.</small></html>");
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 2;
        form.add(hint, c);

        JButton ok = new JButton("Count");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> onOk());
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in any field triggers Count.
        getRootPane().setDefaultButton(ok);

        // Filling the combos in onSourceChanged fires these listeners as well, so suggestColumn
        // also runs during refills and has to cope with a null selection; any name typed into the
        // column field is replaced whenever one of these controls changes.
        sourceCombo.addActionListener(e -> onSourceChanged());
        typeCombo.addActionListener(e -> suggestColumn());
        filterColumnCombo.addActionListener(e -> {
            // Match mode and text are editable only while a real column is chosen, matching the
            // null that filter returns for the no-filter entry.
            boolean on = filterColumnCombo.getSelectedItem() != null
                    && !NO_FILTER.equals(filterColumnCombo.getSelectedItem());
            filterMatchCombo.setEnabled(on);
            filterTextField.setEnabled(on);
            suggestColumn();
        });
        // Every edit of the filter text re-suggests the column, so typing "home" turns the name
        // into n_home.
        filterTextField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                suggestColumn();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                suggestColumn();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                suggestColumn();
            }
        });
        firstOnlyBox.addActionListener(e -> suggestColumn());

        // Fills the combos and sets visibility for the initially selected source before pack, so
        // the first size already fits the shown rows.
        onSourceChanged();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Label column gets weight 0 and field column weight 1, so extra dialog width goes to the
     * fields.
     */
    private static void addRow(JPanel form, GridBagConstraints c, int row,
            JLabel label, Component field) {
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = row;
        c.weightx = 0;
        form.add(label, c);
        c.gridx = 1;
        c.weightx = 1;
        form.add(field, c);
    }

    private Source source() {
        return (Source) sourceCombo.getSelectedItem();
    }

    /**
     * Activities show the type combo and first-only box; stops, departures and link length show
     * the mode field; XY-time points show the filter row. Both combos are emptied on every change
     * and refilled only for the matching kind, so no entries from a previous layer remain; pack at
     * the end resizes for rows that appeared or vanished.
     */
    private void onSourceChanged() {
        Source s = source();
        Kind k = s == null ? null : s.kind();
        boolean activities = k == Kind.ACTIVITIES;
        typeLabel.setVisible(activities);
        typeCombo.setVisible(activities);
        firstOnlyBox.setVisible(activities);
        boolean modes = k == Kind.STOPS || k == Kind.DEPARTURES
                || k == Kind.LINK_KM;
        modeLabel.setVisible(modes);
        modeField.setVisible(modes);
        boolean xyTime = k == Kind.XY_TIME_POINTS;
        filterLabel.setVisible(xyTime);
        filterPanel.setVisible(xyTime);
        filterColumnCombo.removeAllItems();
        if (xyTime) {
            filterColumnCombo.addItem(NO_FILTER);
            for (String col : PolygonCountDialog
                    .filterColumns((XyTimeManager) s.layer())) {
                filterColumnCombo.addItem(col);
            }
        }

        typeCombo.removeAllItems();
        if (activities) {
            typeCombo.addItem(ALL_TYPES);
            for (String t : activityTypes((PopulationManager) s.layer())) {
                typeCombo.addItem(t);
            }
        }
        suggestColumn();
        pack();
    }

    /**
     * Distinct non-null types from selected plans only, sorted; persons without a selected plan
     * are skipped, as in activityPoints.
     */
    private static Set<String> activityTypes(PopulationManager p) {
        Set<String> types = new TreeSet<>();
        for (Person person : p.getPopulation().getPersons().values()) {
            if (person.getSelectedPlan() == null) {
                continue;
            }
            for (PlanElement e : person.getSelectedPlan().getPlanElements()) {
                if (e instanceof PlanActivity activity && activity.getType() != null) {
                    types.add(activity.getType());
                }
            }
        }
        return types;
    }

    /**
     * Each run of characters other than ASCII letters and digits becomes one underscore. Examples:
     * type "work place" gives n_work_place, and with first-only n_work_place_first; all types with
     * first-only gives n_activities_first; XY filter text "home 1" gives n_home_1; a polygon layer
     * "City Blocks" gives n_City_Blocks.
     */
    private void suggestColumn() {
        Source s = source();
        if (s == null) {
            return;
        }
        String name = s.kind().defaultColumn;
        if (s.kind() == Kind.ACTIVITIES) {
            Object t = typeCombo.getSelectedItem();
            if (t != null && !ALL_TYPES.equals(t)) {
                name = "n_" + t.toString().replaceAll("[^A-Za-z0-9]+", "_");
            }
            if (firstOnlyBox.isSelected()) {
                name = name + "_first";
            }
        } else if (s.kind() == Kind.XY_TIME_POINTS) {
            String text = filterTextField.getText().trim();
            // Needs both a real filter column and non-empty text; otherwise the default n_points
            // stays.
            if (filter() != null && !text.isEmpty()) {
                name = "n_" + text.replaceAll("[^A-Za-z0-9]+", "_");
            }
        } else if (s.kind() == Kind.POLYGONS) {
            name = "n_" + s.layerName().replaceAll("[^A-Za-z0-9]+", "_");
        }
        columnField.setText(name);
    }

    private void onOk() {
        Source s = source();
        if (s == null) {
            return;
        }
        String column = columnField.getText().trim();
        // An empty name and the reserved name ID get the same warning and keep the dialog open.
        if (column.isEmpty() || column.equals("ID")) {
            JOptionPane.showMessageDialog(this, "Enter a name for the new column.",
                    "Count in Zones", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (existingColumns.contains(column)) {
            int choice = JOptionPane.showConfirmDialog(this,
                    "Column '" + column + "' exists and will be overwritten.",
                    "Count in Zones", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            // Cancelling the overwrite warning returns to the dialog instead of closing it.
            if (choice != JOptionPane.OK_OPTION) {
                return;
            }
        }
        Object t = typeCombo.getSelectedItem();
        // A type is passed only for activities with a concrete type chosen; otherwise null means
        // every type.
        String type = s.kind() == Kind.ACTIVITIES && t != null && !ALL_TYPES.equals(t)
                ? t.toString() : null;
        // The mode is read only while its field is visible, else empty, and the filter only for
        // XY-time points, so settings left from a previously selected kind never reach compute.
        result = new Config(s, column, type,
                s.kind() == Kind.ACTIVITIES && firstOnlyBox.isSelected(),
                modeField.isVisible() ? modeField.getText().trim() : "",
                s.kind() == Kind.XY_TIME_POINTS ? filter() : null);
        dispose();
    }

    /**
     * The text is not checked here: a chosen column with empty text still yields a filter, which
     * with CONTAINS keeps every point whose cell is non-null.
     */
    private TextFilter filter() {
        Object col = filterColumnCombo.getSelectedItem();
        if (col == null || NO_FILTER.equals(col)) {
            return null;
        }
        return new TextFilter(col.toString(),
                (Match) filterMatchCombo.getSelectedItem(), filterTextField.getText());
    }

    /** Columns to filter: the measured value first, then the attributes. */
    static List<String> filterColumns(XyTimeManager layer) {
        // "value" is listed only when the layer has a measured value column; attribute names
        // follow in the layer's own order.
        List<String> cols = new ArrayList<>();
        if (layer.hasValueColumn()) {
            cols.add("value");
        }
        for (String a : layer.getAttributeNames()) {
            cols.add(a);
        }
        return cols;
    }

    // -------------------------------------------------------------------------
    // Computation
    // -------------------------------------------------------------------------

    static double[] compute(Config cfg, List<PolygonLayerManager.PolygonFeature> zones) {
        // Point kinds go through sumPoints with weighted points, LINK_KM through sumSegments with
        // segments carrying kilometres; a null mode becomes empty, meaning no mode filter.
        PolygonSpatialCount count = new PolygonSpatialCount(zones);
        Object layer = cfg.source().layer();
        String mode = cfg.mode() == null ? "" : cfg.mode();
        return switch (cfg.source().kind()) {
            case ACTIVITIES -> count.sumPoints(activityPoints(
                    (PopulationManager) layer, cfg.activityType(), cfg.firstActivityOnly()));
            case FACILITIES -> count.sumPoints(facilityPoints((FacilitiesManager) layer));
            case STOPS -> count.sumPoints(stopPoints(
                    ((TransitManager) layer).getTransitSchedule(), mode, false));
            case DEPARTURES -> count.sumPoints(stopPoints(
                    ((TransitManager) layer).getTransitSchedule(), mode, true));
            case LINK_KM -> count.sumSegments(linkSegments(
                    ((NetworkLayer) layer).getNetwork(), mode));
            case NODES -> count.sumPoints(nodePoints(
                    ((NetworkLayer) layer).getNetwork()));
            case POLYGONS -> count.sumPoints(polygonPoints(
                    (PolygonLayerManager.PolygonLayer) layer));
            case XY_TIME_POINTS -> count.sumPoints(xyTimePoints(
                    (XyTimeManager) layer, cfg.filter()));
        };
    }

    /**
     * Every activity of the selected plan is one point of weight 1, so a person with two home
     * activities in the same zone adds 2 there; activities without a coordinate are dropped in
     * add.
     */
    private static List<PolygonSpatialCount.WeightedPoint> activityPoints(
            PopulationManager p, String type, boolean firstOnly) {
        List<PolygonSpatialCount.WeightedPoint> pts = new ArrayList<>();
        for (Person person : p.getPopulation().getPersons().values()) {
            if (person.getSelectedPlan() == null) {
                continue;
            }
            for (PlanElement e : person.getSelectedPlan().getPlanElements()) {
                if (e instanceof PlanActivity activity) {
                    boolean typeOk = type == null || type.equals(activity.getType());
                    if (typeOk) {
                        add(pts, activity.getCoord(), 1);
                    }
                    // The loop stops after the first activity whether or not its type matched, so
                    // with a type and first-only each plan adds at most one point, and only when
                    // its first activity has that type.
                    if (firstOnly) {
                        break;
                    }
                }
            }
        }
        return pts;
    }

    private static List<PolygonSpatialCount.WeightedPoint> facilityPoints(
            FacilitiesManager f) {
        List<PolygonSpatialCount.WeightedPoint> pts = new ArrayList<>();
        // One point of weight 1 per facility; facilities without a coordinate are dropped in add.
        for (Facility fac : f.getFacilities().getFacilities().values()) {
            add(pts, fac.getCoord(), 1);
        }
        return pts;
    }

    private static List<PolygonSpatialCount.WeightedPoint> stopPoints(
            PtSchedule schedule, String mode, boolean departures) {
        List<PolygonSpatialCount.WeightedPoint> pts = new ArrayList<>();
        if (schedule == null) {
            return pts;
        }
        // Plain stop counts without a mode take every stop facility in the schedule, including
        // stops that no route calls at.
        if (!departures && mode.isEmpty()) {
            for (PtStopFacility stop : schedule.getFacilities().values()) {
                add(pts, stop.getCoord(), 1);
            }
            return pts;
        }
        // Build the served-stop set and call index in one pass over the data.
        Set<PtStopFacility> served = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<PtStopFacility, Integer> calls = new IdentityHashMap<>();
        for (PtLine line : schedule.getPtLines().values()) {
            for (PtRoute route : line.getRoutes().values()) {
                if (!mode.isEmpty() && !mode.equals(route.getTransportMode())) {
                    continue;
                }
                // Each route-stop entry adds the route's full number of departures: routes with 10
                // and 4 departures calling at the same stop give it 1 as a stop and 14 as
                // departures, and a route calling twice at one stop adds its count twice.
                int n = route.getPtDepartures().size();
                for (PtRouteStop stop : route.getPtRouteStops()) {
                    PtStopFacility f = stop.getPtStopFacility();
                    if (f == null) {
                        continue;
                    }
                    // A stop served by two routes counts once as a stop,
                    // with the sum of both departure counts when called.
                    served.add(f);
                    calls.merge(f, n, Integer::sum);
                }
            }
        }
        // Departures weight each stop by its summed calls; plain stops weight each served stop by
        // 1.
        if (departures) {
            calls.forEach((f, count) -> add(pts, f.getCoord(), count));
        } else {
            for (PtStopFacility stop : served) {
                add(pts, stop.getCoord(), 1);
            }
        }
        return pts;
    }

    private static List<PolygonSpatialCount.Segment> linkSegments(Network network,
            String mode) {
        List<PolygonSpatialCount.Segment> segs = new ArrayList<>();
        if (network == null) {
            return segs;
        }
        // With a mode, a link is kept only if its allowed modes exist and contain it; links with a
        // missing node or node coordinate are skipped.
        for (Link link : network.getLinks().values()) {
            if (!mode.isEmpty()
                    && (link.getAllowedModes() == null
                    || !link.getAllowedModes().contains(mode))) {
                continue;
            }
            MStudioCoord from = link.getFromNode() == null ? null
                    : link.getFromNode().getCoord();
            MStudioCoord to = link.getToNode() == null ? null
                    : link.getToNode().getCoord();
            if (from == null || to == null) {
                continue;
            }
            // The weight is the link's stored length converted to km (2500 m gives 2.5), not the
            // straight distance between its nodes.
            segs.add(new PolygonSpatialCount.Segment(
                    from.getX(), from.getY(), to.getX(), to.getY(),
                    link.getLengthMeters() / 1000.0));
        }
        return segs;
    }

    private static List<PolygonSpatialCount.WeightedPoint> nodePoints(Network network) {
        List<PolygonSpatialCount.WeightedPoint> pts = new ArrayList<>();
        if (network == null) {
            return pts;
        }
        // One point of weight 1 per node; nodes without a coordinate are dropped in add.
        for (Node node : network.getNodes().values()) {
            add(pts, node.getCoord(), 1);
        }
        return pts;
    }

    /** Each point is the polygon's centroid, or interior point when the centroid lies outside
     * a concave polygon (a C- or U-shaped district). */
    private static List<PolygonSpatialCount.WeightedPoint> polygonPoints(
            PolygonLayerManager.PolygonLayer layer) {
        // Null or empty geometries are skipped since they have no point to place; each other
        // feature counts in every zone containing its point.
        List<PolygonSpatialCount.WeightedPoint> pts = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature f : layer.features) {
            Geometry g = f.getGeometry();
            if (g == null || g.isEmpty()) {
                continue;
            }
            Point c = g.getCentroid();
            if (!g.contains(c)) {
                c = g.getInteriorPoint();
            }
            pts.add(new PolygonSpatialCount.WeightedPoint(c.getX(), c.getY(), 1));
        }
        return pts;
    }

    static List<PolygonSpatialCount.WeightedPoint> xyTimePoints(
            XyTimeManager layer, TextFilter filter) {
        List<PolygonSpatialCount.WeightedPoint> pts = new ArrayList<>();
        // Each XY-time point is one point of weight 1, however many measurements it holds.
        for (XyTimePoint p : layer.getPoints()) {
            if (filter != null && !anyRowMatches(layer, p, filter)) {
                continue;
            }
            add(pts, p.getCoord(), 1);
        }
        return pts;
    }

    /**
     * Looks up the raw attribute at each measurement time and returns true on the first match; a
     * point without measurements never matches.
     */
    private static boolean anyRowMatches(XyTimeManager layer, XyTimePoint p,
            TextFilter filter) {
        for (Double time : p.getMeasurements().keySet()) {
            if (filter.matches(layer.rawAttributeAt(p, filter.column(), time))) {
                return true;
            }
        }
        return false;
    }

    private static void add(List<PolygonSpatialCount.WeightedPoint> pts,
            MStudioCoord c, double w) {
        // Items without a coordinate add nothing, so the counts cover only located items.
        if (c != null) {
            pts.add(new PolygonSpatialCount.WeightedPoint(c.getX(), c.getY(), w));
        }
    }
}
