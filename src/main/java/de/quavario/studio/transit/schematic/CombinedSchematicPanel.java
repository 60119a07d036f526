package de.quavario.studio.transit.schematic;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;

/**
 * Renders a schematic (non-geographic) map of transit lines. Stops that lie close to each other or
 * share a name are merged into stations, consecutive stations of a route form legs, and the selected
 * {@link SchematicLayoutMethod} positions the stations. A continuous layout also delivers per-leg
 * bends; the lines are then bundled via {@link SchematicBundling} and drawn as offset polylines,
 * otherwise every leg is drawn straight with its lines offset in parallel. Supports pan, zoom,
 * station dragging, click details and image and HTML export.
 */
public class CombinedSchematicPanel extends JPanel {

    private static final double MERGE_DISTANCE = 100; // in native coordinate units
    private static final Color TEXT_BG_COLOR = new Color(255, 255, 255, 192);
    private static final double MIN_PARALLEL_SPACING = 0; // in pixels
    private float lineWidth = 1.0f;
    private String stopLabel = "Stop Name";
    private int fontSize = 12;

    private final Map<Id<PtLine>, Integer> globalLineRankMap = new HashMap<>();
    private final Map<Leg, Set<PtLine>> legToLinesMap = new HashMap<>();
    private final List<Station> stations = new ArrayList<>();
    private final Map<Id<PtStopFacility>, Station> stopToStationMap = new HashMap<>();
    private final Map<Id<PtLine>, Color> lineColors;
    private final Map<Station, Point2D.Double> stationLayoutCoords = new HashMap<>();

    private double scale = 1.0;
    private double translateX = 0;
    private double translateY = 0;
    private Point lastMousePoint;
    private Station draggedStation = null;
    private Point pressPoint = null; // To distinguish between a click and a drag

    private final Map<Id<PtRoute>, PtLine> routeToLineMap;
    // the selected method; a finished layout run compares against it to detect a stale result
    private volatile SchematicLayoutMethod layoutMethod;
    private boolean layoutReady = false; // gate: layout runs once off the EDT, then the panel enables
    private boolean relayoutRunning = false; // shows "Calculating…" over a live view while re-laying out

    /**
     * The station sequence of one route of a line, with consecutive duplicate stations collapsed.
     */
    private record RoutePath(PtLine line, PtRoute route, List<Station> stations) {}

    private final List<RoutePath> routePaths = new ArrayList<>();
    /** Per-leg bend waypoints — non-null selects the continuous rendering path. */
    private Map<Leg, double[][]> legBends = null;

    /**
     * The routes' node/piece graph derived from {@link #legBends}, see {@link SchematicBundling}.
     * Null in straight mode; rebuilt whenever the layout or a station moves.
     */
    private SchematicBundling bundling = null;
    private List<Leg> bundledLegs = List.of();
    private Map<Leg, Integer> bundledLegIndex = Map.of();
    private Map<Station, Integer> bundlingStationIndex = Map.of();
    private List<PtLine> bundledLines = List.of();

    /**
     * Renderer-level stroke colour rule: the display colour of a route, overriding its
     * {@link PtLine} colour in both views. Null = {@link #lineColors}. Never mutates the model.
     */
    private Function<PtRoute, Color> ruleColour = null;

    /** How a terminal station is marked, see {@link #drawStationMark} and {@link SchematicStationStyle}. */
    private SchematicStationStyle stationStyle = SchematicStationStyle.BARS;

    /** A computed layout: station positions and, for a continuous layout, each leg's bend waypoints. */
    private record PanelLayout(Map<Station, Point2D.Double> positions, Map<Leg, double[][]> bends) {}

    // Nested class to represent a unique segment (leg) between two stations. Used as the key in maps.
    private static class Leg {
        final Station s1, s2;

        Leg(Station s1, Station s2) {
            // Ensure a canonical order so that Leg(a,b) is equal to Leg(b,a)
            if (s1.internalId > s2.internalId) {
                this.s1 = s2;
                this.s2 = s1;
            } else {
                this.s1 = s1;
                this.s2 = s2;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Leg other)) return false;
            return this.s1 == other.s1 && this.s2 == other.s2;
        }

        @Override
        public int hashCode() { return Objects.hash(s1, s2); }
    }

    private static class RouteInfoDialog extends JDialog {
        private final JTextArea detailArea;
        private final Map<Id<PtRoute>, PtLine> routeToLineMap;
        RouteInfoDialog(Component parent, List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap) {
            super(JOptionPane.getFrameForComponent(parent), "Route Information", true);
            this.routeToLineMap = routeToLineMap;

            setLayout(new BorderLayout(10, 10));
            setSize(500, 600);
            setLocationRelativeTo(parent);

            detailArea = new JTextArea();
            detailArea.setEditable(false);
            detailArea.setFont(new Font("Monospaced", Font.PLAIN, 12));

            // The dropdown appears only for more than one route. The list passed in is sorted in
            // place. An empty list would fail at get(0).
            if (routes.size() > 1) {
                JComboBox<RouteWrapper> routeSelector = new JComboBox<>();
                // Sort for deterministic order in the dropdown
                routes.sort(Comparator.comparing(r -> r.getId().toString()));
                for (PtRoute route : routes) {
                    routeSelector.addItem(new RouteWrapper(route, routeToLineMap.get(route.getId())));
                }
                routeSelector.addActionListener(e -> updateDetails((RouteWrapper) routeSelector.getSelectedItem()));
                add(routeSelector, BorderLayout.NORTH);
                updateDetails(routeSelector.getItemAt(0));
            } else {
                updateDetails(new RouteWrapper(routes.get(0), routeToLineMap.get(routes.get(0).getId())));
            }
            add(new JScrollPane(detailArea), BorderLayout.CENTER);
        }

        private void updateDetails(RouteWrapper wrapper) {
            if (wrapper == null) return;
            StringBuilder sb = new StringBuilder();
            sb.append("Line ID:  ").append(wrapper.line.getId()).append("\n");
            sb.append("Route ID: ").append(wrapper.route.getId()).append("\n\n");
            sb.append("-------------------- STOPS ---------------------\n");

            for (PtRouteStop stop : wrapper.route.getPtRouteStops()) {
                String name = stop.getPtStopFacility().getPtStopName();
                if (name == null || name.trim().isEmpty()) {
                    name = "(No Name)";
                }
                sb.append(String.format("ID: %-20s | %s\n", stop.getPtStopFacility().getId(), name));
            }
            detailArea.setText(sb.toString());
            // Moves the caret so the area scrolls back to the first line.
            detailArea.setCaretPosition(0); // Scroll to top
        }

        private static class RouteWrapper {
            final PtRoute route;
            final PtLine line;
            RouteWrapper(PtRoute route, PtLine line) {
                this.route = route;
                this.line = line;
            }
            @Override
            public String toString() {
                return "Line: " + line.getId() + " - Route: " + route.getId();
            }
        }
    }

    private static class Station {
        private static int STATION_COUNTER = 0;
        final int internalId;
        final List<PtStopFacility> stops = new ArrayList<>();
        String name;
        MStudioCoord avgCoord;

        Station(PtStopFacility s) {
            // internalId is drawn from one counter shared by all panels. It is unique and
            // increasing, but not zero-based per panel. Only its order and uniqueness are used,
            // for the Leg canonical order, route-path keys and label tiebreaks.
            synchronized (Station.class) {
                this.internalId = STATION_COUNTER++;
            }
            stops.add(s);
            this.avgCoord = s.getCoord();
            this.name = determineName(s);
        }

        void addStop(PtStopFacility s) {
            // Weighted coordinate average
            this.avgCoord = new MStudioCoord(
                    (this.avgCoord.getX() * stops.size() + s.getCoord().getX()) / (stops.size() + 1),
                    (this.avgCoord.getY() * stops.size() + s.getCoord().getY()) / (stops.size() + 1)
            );
            stops.add(s);
            String n = s.getPtStopName();
            // A real name replaces the name only while the station is still labelled with its
            // first stop's id. So the first valid name wins, and later names never override it.
            if (n != null && !n.trim().isEmpty() && !n.trim().equalsIgnoreCase("new") && this.name.equals(stops.get(0).getId().toString())) {
                this.name = n.trim();
            }
        }

        private String determineName(PtStopFacility s) {
            String n = s.getPtStopName();
            // Blank names and the placeholder "new" (compared case-insensitively) fall back to the
            // stop id.
            if (n != null && !n.trim().isEmpty() && !n.trim().equalsIgnoreCase("new")) return n.trim();
            return s.getId().toString();
        }

        /** The label of this station for the given stop-label option; the first stop's id if no stop has a value. */
        String label(String option) {
            if ("Stop Name".equals(option)) {
                return name;
            }
            for (PtStopFacility s : stops) {
                String v = SchematicStopLabel.valueOrNull(s, option);
                if (v != null) return v;
            }
            // The first stop's id is the final fallback when no stop has a value for the chosen
            // option.
            return stops.get(0).getId().toString();
        }
    }

    public CombinedSchematicPanel(List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap, Map<Id<PtLine>, Color> lineColors) {
        this(routes, routeToLineMap, lineColors, SchematicLayoutMethod.DEFAULT);
    }

    public CombinedSchematicPanel(List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap,
                                  Map<Id<PtLine>, Color> lineColors, SchematicLayoutMethod layoutMethod) {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        this.lineColors = lineColors;
        this.layoutMethod = layoutMethod;

        this.routeToLineMap = routeToLineMap;

        // Do the layout off the EDT so the UI stays responsive,
        // and only then wire mouse handling and fit the view.
        JLabel statusLabel = new JLabel("Calculating schematic layout...", SwingConstants.CENTER);
        statusLabel.setFont(new Font("SansSerif", Font.BOLD, 16));
        add(statusLabel, BorderLayout.CENTER);

        new LayoutCalculator(routes, routeToLineMap, statusLabel).execute();
    }

    /** Builds the model and runs the layout off the EDT, then hands the result to the panel. */
    private class LayoutCalculator extends SwingWorker<Void, Void> {
        private final List<PtRoute> routes;
        private final Map<Id<PtRoute>, PtLine> routeToLineMap;
        private final JLabel statusLabel;
        /** The method this run solves for — compared against the panel's layoutMethod to redo a stale one. */
        private final SchematicLayoutMethod method = layoutMethod;
        private PanelLayout layout;

        LayoutCalculator(List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap, JLabel statusLabel) {
            this.routes = routes;
            this.routeToLineMap = routeToLineMap;
            this.statusLabel = statusLabel;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The order of these steps matters. Stations must exist before legs and paths are
            // built, and paths feed the layout.
            establishGlobalLineOrder(routeToLineMap.values());
            aggregateStopsIntoStations(routes);
            buildRouteLegs(routes, routeToLineMap);
            buildRoutePaths(routes, routeToLineMap);
            layout = calculateSchematicLayout(method);
            return null;
        }

        @Override
        protected void done() {
            remove(statusLabel);
            try {
                get(); // re-throws a build/layout failure on the EDT; the layout stays null
            } catch (Exception ex) {
                LogManager.getLogger(CombinedSchematicPanel.class).error(
                        "Schematic layout '" + method + "' failed", ex);
            }
            if (layout != null) {
                apply(layout);
            }
            // The panel counts as ready even after a failure, so setLayoutMethod will then
            // relayout instead of waiting.
            layoutReady = true;
            setupMouseHandlers();
            frameSchematicView();
            revalidate();
            repaint();
            // Another method may have been picked while this run was busy; lay out again for it.
            if (method != layoutMethod) {
                relayout();
            }
        }
    }

    /**
     * Re-runs the layout in the background while the current view stays visible; the
     * result replaces the layout once it is ready.
     */
    private void relayout() {
        // The method is captured before the worker starts. A result for a superseded method is
        // discarded in done.
        SchematicLayoutMethod method = layoutMethod;
        relayoutRunning = true;
        repaint(); // paint draws the "Calculating…" overlay while the solve runs
        new SwingWorker<PanelLayout, Void>() {
            @Override
            protected PanelLayout doInBackground() {
                return calculateSchematicLayout(method);
            }

            @Override
            protected void done() {
                // A superseded run leaves relayoutRunning set, because the newer run owns the
                // overlay and will clear it.
                if (method != layoutMethod) return; // superseded by another selection
                relayoutRunning = false;
                try {
                    apply(get());
                    frameSchematicView(); // a method can shift the whole picture on screen
                    repaint();
                } catch (Exception ex) {
                    LogManager.getLogger(CombinedSchematicPanel.class).error(
                            "Schematic layout '" + method + "' failed", ex);
                }
            }
        }.execute();
    }

    /**
     * Lays a computed layout onto the panel: station positions always, leg bends only for a
     * continuous layout (otherwise the renderer falls back to the straight legs).
     *
     * @param layout station positions and, for a continuous layout, each leg's bend waypoints
     */
    private void apply(PanelLayout layout) {
        stationLayoutCoords.clear();
        stationLayoutCoords.putAll(layout.positions());
        // Bends are replaced as a whole. Null switches to straight mode, and rebuildBundling then
        // drops the bundling.
        legBends = layout.bends();
        rebuildBundling();
    }

    /** Switches the layout method — re-lays-out in the background, keeps the current view. */
    public void setLayoutMethod(SchematicLayoutMethod method) {
        // Null and unchanged methods are ignored, so they start no work.
        if (method != null && method != this.layoutMethod) {
            this.layoutMethod = method;
            if (layoutReady) {
                relayout();
            }
            // else: the initial layout run picks up the new method when it is done
        }
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        repaint();
    }

    public float getLineWidth() { return lineWidth; }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        repaint();
    }

    public int getFontSize() { return fontSize; }

    /** Sets the renderer-level stroke colour rule (null ⇒ {@link #lineColors}) and repaints. */
    public void setRuleColour(Function<PtRoute, Color> ruleColour) {
        this.ruleColour = ruleColour;
        repaint();
    }

    /** Switches how terminal stations are marked (see {@link SchematicStationStyle}) and repaints. */
    public void setStationStyle(SchematicStationStyle style) {
        if (style != null) this.stationStyle = style;
        repaint();
    }

    /** The current station-marking style, see {@link SchematicStationStyle}. */
    public SchematicStationStyle getStationStyle() { return stationStyle; }

    /** The display colour of a route: the rule colour when one applies to it, else the line's fallback. */
    private Color colourOf(RoutePath rp) {
        // The rule is tried first. A null result from it falls back to the line colour, and black
        // is the final fallback.
        if (ruleColour != null && rp.route() != null) {
            Color c = ruleColour.apply(rp.route());
            if (c != null) return c;
        }
        return lineColors.getOrDefault(rp.line().getId(), Color.BLACK);
    }

    /**
     * Display colour of a line for paintings that are per-leg rather than per-route — with a rule
     * set, the colour of the line's first shown route, else the line's own colour.
     */
    private Color lineColour(PtLine line) {
        if (ruleColour != null) {
            // With a rule, the first route path of the line decides its colour. A line with no
            // shown route uses its own colour.
            for (RoutePath rp : routePaths) {
                if (rp.line() == line) return colourOf(rp);
            }
        }
        return lineColors.getOrDefault(line.getId(), Color.BLACK);
    }

    public void setStopLabel(String stopLabel) {
        this.stopLabel = stopLabel;
        repaint();
    }

    private void setupMouseHandlers() {
        MouseAdapter adapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                lastMousePoint = e.getPoint();
                pressPoint = e.getPoint();
                try {
                    // Pressing on a station starts a drag of that station. Anywhere else, the
                    // press starts a pan.
                    draggedStation = findStationAt(screenToWorld(e.getPoint()));
                } catch (Exception ex) {
                    draggedStation = null;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release within 5 pixels of the press counts as a click. Longer movements are
                // treated only as a drag.
                if (pressPoint != null && pressPoint.distance(e.getPoint()) < 5) {
                    try {
                        Point2D worldPoint = screenToWorld(e.getPoint());
                        Station clickedStation = findStationAt(worldPoint);
                        if (clickedStation != null) {
                            showStationInfo(clickedStation);
                        } else {
                            findAndShowLineInfo(worldPoint);
                        }
                    } catch (Exception ignored) {}
                }
                draggedStation = null;
                pressPoint = null;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (lastMousePoint == null) return;
                try {
                    if (draggedStation != null) {
                        Point2D lastWorldPoint = screenToWorld(lastMousePoint);
                        Point2D currentWorldPoint = screenToWorld(e.getPoint());
                        double dx = currentWorldPoint.getX() - lastWorldPoint.getX();
                        double dy = currentWorldPoint.getY() - lastWorldPoint.getY();
                        Point2D.Double stationPos = stationLayoutCoords.get(draggedStation);
                        if (stationPos != null) {
                            // The position object in the map is moved in place, so every reader of
                            // stationLayoutCoords sees the new place.
                            stationPos.setLocation(stationPos.getX() + dx, stationPos.getY() + dy);
                            // Dragging changes the layout: every leg at the dragged station
                            // re-runs the octilinear bend, then the bundling follows.
                            rerouteLegsOf(draggedStation);
                            // The bundling is rebuilt only in continuous mode. Straight mode
                            // recomputes its geometry on each paint.
                            if (legBends != null) rebuildBundling();
                        }
                    } else {
                        translateX += e.getX() - lastMousePoint.getX();
                        translateY += e.getY() - lastMousePoint.getY();
                    }
                    lastMousePoint = e.getPoint();
                    repaint();
                } catch (Exception ignored) {}
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                try {
                    // Each notch zooms by 10 %. Only the sign of the rotation counts, not its
                    // magnitude.
                    double zoom = e.getPreciseWheelRotation() < 0 ? 1.1 : 1.0 / 1.1;
                    Point p = e.getPoint();
                    // The world point under the cursor is kept fixed while zooming.
                    translateX = p.x - (p.x - translateX) * zoom;
                    translateY = p.y - (p.y - translateY) * zoom;
                    scale *= zoom;
                    repaint();
                } catch (Exception ignored) {}
            }
        };
        addMouseListener(adapter);
        addMouseMotionListener(adapter);
        addMouseWheelListener(adapter);
    }

    private void establishGlobalLineOrder(Collection<PtLine> allLines) {
        // Ranks are dense from 0 in id string order, with duplicate lines removed.
        List<PtLine> sortedLines = allLines.stream()
                .distinct()
                .sorted(Comparator.comparing(line -> line.getId().toString()))
                .collect(Collectors.toList());
        for (int i = 0; i < sortedLines.size(); i++) {
            globalLineRankMap.put(sortedLines.get(i).getId(), i);
        }
    }

    private void aggregateStopsIntoStations(List<PtRoute> routes) {
        stations.clear();
        stopToStationMap.clear();
        for (PtRoute route : routes) {
            for (PtRouteStop stop : route.getPtRouteStops()) {
                PtStopFacility facility = stop.getPtStopFacility();
                // A stop without a coordinate never becomes part of a station. Any leg or path
                // through it skips it, joining its neighbours directly. A stop already assigned is
                // not processed twice, even when several routes share it.
                if (facility.getCoord() == null || stopToStationMap.containsKey(facility.getId()))
                    continue;
                boolean merged = false;
                String fName = facility.getPtStopName();
                boolean hasValidName = (fName != null && !fName.trim().isEmpty() && !fName.trim().equalsIgnoreCase("new"));
                // The first station that qualifies takes the stop, not the nearest one. Station
                // order is creation order, so the result depends on the order of routes and stops.
                for (Station existingStation : stations) {
                    double distance = MStudioNetworkUtils.getEuclideanDistance(facility.getCoord(), existingStation.avgCoord);
                    boolean closeEnough = distance < MERGE_DISTANCE;
                    boolean sameName = hasValidName && fName.trim().equals(existingStation.name);
                    // Stops with the same valid name merge over five times the normal radius. With
                    // MERGE_DISTANCE 100 that is under 500 native units, compared with under 100
                    // for unnamed proximity.
                    boolean nameMerge = sameName && (distance < MERGE_DISTANCE * 5);

                    if (closeEnough || nameMerge) {
                        existingStation.addStop(facility);
                        stopToStationMap.put(facility.getId(), existingStation);
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    Station newStation = new Station(facility);
                    stations.add(newStation);
                    stopToStationMap.put(facility.getId(), newStation);
                }
            }
        }
    }

    private void buildRouteLegs(List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap) {
        legToLinesMap.clear();
        for (PtRoute route : routes) {
            Station prevStation = null;
            for (PtRouteStop stop : route.getPtRouteStops()) {
                Station currentStation = stopToStationMap.get(stop.getPtStopFacility().getId());
                if (currentStation == null) continue;
                // Consecutive stops in the same station make no leg, so a leg never joins a
                // station to itself. Stops missing from the station map are skipped without
                // resetting prevStation, so the leg bridges the gap.
                if (prevStation != null && !prevStation.equals(currentStation)) {
                    Leg leg = new Leg(prevStation, currentStation);
                    // A null line from routeToLineMap is still added to the set. The painter, the
                    // HTML export, linesAt and the leg click drop null entries explicitly.
                    legToLinesMap.computeIfAbsent(leg, k -> new LinkedHashSet<>()).add(routeToLineMap.get(route.getId()));
                }
                prevStation = currentStation;
            }
        }
    }

    /**
     * Builds {@link #routePaths}: for each (line, route) the chain of stations traversed,
     * consecutive duplicates collapsed and forward/reverse twins of the same line dropped. The
     * sequences feed the layout and the bundled strokes; they do not depend on positions.
     */
    private void buildRoutePaths(List<PtRoute> routes, Map<Id<PtRoute>, PtLine> routeToLineMap) {
        routePaths.clear();
        Set<String> seen = new HashSet<>();
        for (PtRoute route : routes) {
            PtLine line = routeToLineMap.get(route.getId());
            if (line == null) continue;

            List<Station> path = new ArrayList<>();
            for (PtRouteStop stop : route.getPtRouteStops()) {
                Station s = stopToStationMap.get(stop.getPtStopFacility().getId());
                // Consecutive duplicates are collapsed by identity. A station revisited after
                // other stations stays in the path.
                if (s != null && (path.isEmpty() || path.get(path.size() - 1) != s)) {
                    path.add(s);
                }
            }
            // A route touching fewer than two stations has no stroke and no layout sequence.
            if (path.size() < 2) continue;

            String forward = line.getId() + ":" + path.stream()
                    .map(s -> String.valueOf(s.internalId)).collect(Collectors.joining(","));
            List<Station> rev = new ArrayList<>(path);
            Collections.reverse(rev);
            String backward = line.getId() + ":" + rev.stream()
                    .map(s -> String.valueOf(s.internalId)).collect(Collectors.joining(","));
            // A route whose station chain equals an already kept route of the same line, forwards
            // or reversed, is dropped. The key includes the line id, so identical chains on
            // different lines are all kept. Only the forward key is recorded, which is enough
            // because the check tests both directions.
            if (seen.contains(forward) || seen.contains(backward)) continue;
            seen.add(forward);

            routePaths.add(new RoutePath(line, route, path));
        }
    }

    /**
     * Computes station positions (and, for a continuous layout, leg bends) with the selected
     * method, on the model's coordinates.
     *
     * @param method the selected layout method
     * @return station → position, plus the method's per-leg bend waypoints
     *     (null for a station-only method, which falls back to straight legs)
     */
    private PanelLayout calculateSchematicLayout(SchematicLayoutMethod method) {
        Map<Station, Integer> index = new HashMap<>();
        double[] x = new double[stations.size()];
        double[] y = new double[stations.size()];
        for (int i = 0; i < stations.size(); i++) {
            Station s = stations.get(i);
            index.put(s, i);
            x[i] = s.avgCoord.getX();
            y[i] = s.avgCoord.getY();
        }

        List<Leg> legs = new ArrayList<>(legToLinesMap.keySet());
        List<int[]> edges = new ArrayList<>();
        for (Leg leg : legs) {
            // The leg order in this list fixes the edge index. result.bends()[e] below is read
            // back in the same order, so both loops must iterate this one list.
            edges.add(new int[]{index.get(leg.s1), index.get(leg.s2)});
        }
        List<PtLine> lines = new ArrayList<>();
        Map<PtLine, Integer> lineIndex = new HashMap<>();
        List<int[]> sequences = new ArrayList<>();
        int[] lineOf = new int[routePaths.size()];
        for (int r = 0; r < routePaths.size(); r++) {
            RoutePath rp = routePaths.get(r);
            // Line indices are assigned in first-seen order over routePaths. lineOf maps each
            // route to that dense index.
            lineOf[r] = lineIndex.computeIfAbsent(rp.line(), l -> {
                lines.add(l);
                return lines.size() - 1;
            });
            // index::get unboxes, so every station on a route path must be in the station list.
            // Paths are built from the same stopToStationMap, which guarantees this.
            sequences.add(rp.stations().stream().mapToInt(index::get).toArray());
        }

        SchematicLayout result = method.layout(new SchematicLayoutGraph(x, y, edges, sequences, lineOf));

        Map<Station, Point2D.Double> positions = new HashMap<>();
        for (int i = 0; i < stations.size(); i++) {
            positions.put(stations.get(i), new Point2D.Double(result.positions()[i][0], result.positions()[i][1]));
        }
        // A station-only method leaves the bends null. That null is what switches rendering,
        // hit-testing and export to the straight-leg path.
        if (!result.continuousLines()) {
            return new PanelLayout(positions, null);
        }
        Map<Leg, double[][]> bends = new HashMap<>();
        for (int e = 0; e < legs.size(); e++) {
            bends.put(legs.get(e), result.bends()[e]);
        }
        return new PanelLayout(positions, bends);
    }

    /**
     * The polyline path of a leg, oriented from its endpoint {@code from}: the endpoints plus the
     * leg's bend waypoints (straight in non-continuous mode).
     */
    private List<Point2D.Double> legPolyline(Leg leg, Station from) {
        List<Point2D.Double> pts = new ArrayList<>();
        pts.add(stationLayoutCoords.get(leg.s1));
        double[][] b = legBends != null ? legBends.get(leg) : null;
        if (b != null) for (double[] p : b) pts.add(new Point2D.Double(p[0], p[1]));
        pts.add(stationLayoutCoords.get(leg.s2));
        // The points are built from s1 to s2 and reversed when asked from s2. The first segment
        // therefore always leaves the station given as from.
        if (from == leg.s2) Collections.reverse(pts);
        return pts;
    }

    /**
     * Slot spacing between parallel lines, read by offsets and strokes alike: 1.35 line widths in
     * continuous mode, two line widths otherwise.
     */
    private double bundleSpacing() {
        // Continuous mode packs slots at 1.35 line widths, while straight mode uses two line
        // widths. A lineWidth of 2 gives 2.7 versus 4. Hit-testing, label padding and mark sizes
        // all read this value, so it must match the strokes.
        return legBends != null ? lineWidth * 1.35 : Math.max(MIN_PARALLEL_SPACING, lineWidth * 2);
    }

    /**
     * (Re)builds {@link #bundling} from the delivered layout — station positions, every leg's
     * bend waypoints and the line sequences — onto its node numbering. Called after a layout
     * is applied and after interactive station drags; a null {@link #legBends}
     * yields a null bundling (straight mode).
     */
    private void rebuildBundling() {
        if (legBends == null) {
            bundling = null;
            return;
        }
        // The leg order is rebuilt here and indexed in bundledLegIndex. The bundling's leg
        // numbering is only valid together with that map.
        bundledLegs = new ArrayList<>(legToLinesMap.keySet());
        Map<Station, Integer> stationIndex = new HashMap<>();
        double[][] stationPos = new double[stations.size()][];
        for (int i = 0; i < stations.size(); i++) {
            stationIndex.put(stations.get(i), i);
            Point2D.Double p = stationLayoutCoords.get(stations.get(i));
            // Every station must have a layout position. A missing entry would throw here, which
            // is why apply replaces all positions before rebuilding.
            stationPos[i] = new double[]{p.x, p.y};
        }
        int[][] legStations = new int[bundledLegs.size()][];
        double[][][] bends = new double[bundledLegs.size()][][];
        bundledLegIndex = new HashMap<>();
        for (int e = 0; e < bundledLegs.size(); e++) {
            Leg leg = bundledLegs.get(e);
            bundledLegIndex.put(leg, e);
            legStations[e] = new int[]{stationIndex.get(leg.s1), stationIndex.get(leg.s2)};
            double[][] b = legBends.get(leg);
            // A leg with no bends gets an empty waypoint array, so the bundling sees it as a
            // straight leg instead of a null.
            bends[e] = b != null ? b : new double[0][];
        }
        bundledLines = new ArrayList<>();
        Map<PtLine, Integer> lineIndex = new HashMap<>();
        List<int[]> routes = new ArrayList<>();
        int[] lineOf = new int[routePaths.size()];
        for (int r = 0; r < routePaths.size(); r++) {
            RoutePath rp = routePaths.get(r);
            lineOf[r] = lineIndex.computeIfAbsent(rp.line(), l -> {
                bundledLines.add(l);
                return bundledLines.size() - 1;
            });
            routes.add(rp.stations().stream().mapToInt(stationIndex::get).toArray());
        }
        // The station index is published only after all arrays are filled, next to the new
        // bundling.
        bundlingStationIndex = stationIndex;
        bundling = new SchematicBundling(stationPos, legStations, bends, routes, lineOf);
    }

    /**
     * A line's slot on one piece: the offset of its position within the piece's line
     * order, centred on 0. A line not in the order, or a piece with fewer than two lines, gets 0.
     */
    private double slotOffset(int p, int line) {
        int[] order = bundling.lineOrder[p];
        // A single-line piece, or a piece with no lines, draws on the centreline.
        if (order.length < 2) return 0;
        for (int i = 0; i < order.length; i++) {
            // Slots are centred on 0. With four lines and a spacing of 1.35, positions 0 to 3 give
            // -2.025, -0.675, 0.675 and 2.025.
            if (order[i] == line) return (i - (order.length - 1) / 2.0) * bundleSpacing();
        }
        return 0;
    }

    /**
     * Half width of a leg's bundle envelope in world units — used for label-avoidance padding and
     * leg hit-testing; from the node/piece graph when bundled, else from the leg's line count.
     */
    private double halfBundle(Leg leg) {
        Integer e = bundling != null ? bundledLegIndex.get(leg) : null;
        int k = e != null ? bundling.maxLinesOnLeg(e)
                : (legToLinesMap.get(leg) != null ? legToLinesMap.get(leg).size() : 1);
        return Math.max(0, k - 1) * bundleSpacing() / 2.0;
    }

    /** As {@link #halfBundle}, for the station itself: the most-carrying node it is on. */
    private double halfBundleAt(Station station) {
        Integer s = bundling != null ? bundlingStationIndex.get(station) : null;
        if (s == null) return 0;
        // The half width comes from the most-loaded node the station sits on, not from any one
        // leg.
        return Math.max(0, bundling.maxLinesAt(bundling.stationNode[s]) - 1) * bundleSpacing() / 2.0;
    }

    /**
     * The world-space stroke of one route: its node path, each segment offset by the route's
     * slot on that piece. Drawn by the live view and the HTML export alike.
     */
    private Path2D.Double routeStroke(int r) {
        int[] nodes = bundling.routeNodes.get(r);
        int line = bundling.lineOfRoute[r];
        List<Point2D.Double> pts = new ArrayList<>();
        List<Double> offsets = new ArrayList<>();
        for (int i = 0; i < nodes.length; i++) {
            double[] p = bundling.nodes.get(nodes[i]);
            pts.add(new Point2D.Double(p[0], p[1]));
            if (i > 0) {
                int piece = bundling.pieceOf(nodes[i - 1], nodes[i]);
                double o = slotOffset(piece, line);
                // Offsets are signed per traversal direction. A piece stores its own start node,
                // and a route walking the piece backwards has its perpendicular flipped. The -o
                // keeps the route in the same physical slot either way.
                offsets.add(bundling.pieces.get(piece)[0] == nodes[i - 1] ? o : -o);
            }
        }
        Path2D.Double path = new Path2D.Double();
        // A route collapsed to a single node yields an empty path instead of a degenerate moveTo.
        if (pts.size() < 2) return path;
        List<Point2D.Double> out = offsetPolyline(pts, offsets);
        for (int i = 0; i < out.size(); i++) {
            if (i == 0) path.moveTo(out.get(i).x, out.get(i).y);
            else path.lineTo(out.get(i).x, out.get(i).y);
        }
        return path;
    }

    /**
     * Offsets a polyline by per-segment perpendicular offsets: every inner vertex becomes the
     * intersection of its two offset segments, with the miter limited to four times the widest
     * adjacent offset; beyond that, and for parallel segments, both offset points are kept.
     */
    static List<Point2D.Double> offsetPolyline(List<Point2D.Double> pts, List<Double> offsets) {
        List<Point2D.Double> out = new ArrayList<>();
        int segs = pts.size() - 1;
        // Fewer than two points yields an empty list. The offsets list must have one entry per
        // segment, so pts.size() - 1 entries.
        if (segs < 1) return out;
        double[][] n = new double[segs][], d = new double[segs][];
        for (int s = 0; s < segs; s++) {
            double dx = pts.get(s + 1).x - pts.get(s).x, dy = pts.get(s + 1).y - pts.get(s).y;
            double len = Math.hypot(dx, dy);
            // A zero-length segment gets an arbitrary unit direction along +x. Without this the
            // division would produce NaN normals that poison every later vertex.
            if (len == 0) { dx = 1; dy = 0; len = 1; }
            d[s] = new double[]{dx / len, dy / len};
            n[s] = new double[]{-dy / len, dx / len};
        }
        // The first and last output points are the endpoints shifted by their own segment's normal
        // only. There is no neighbour to intersect with.
        out.add(shift(pts.get(0), n[0], offsets.get(0)));
        for (int s = 1; s < segs; s++) {
            Point2D.Double p = pts.get(s);
            Point2D.Double a = shift(p, n[s - 1], offsets.get(s - 1));
            Point2D.Double b = shift(p, n[s], offsets.get(s));
            double cross = d[s - 1][0] * d[s][1] - d[s - 1][1] * d[s][0];
            // Near-parallel segments have no stable intersection. Both offset points are kept,
            // which produces a perpendicular step when the slot changes across the vertex. The
            // second point is skipped when it coincides with the first.
            if (Math.abs(cross) < 1e-6) { // parallel neighbours — join perpendicular
                out.add(a);
                if (a.distance(b) > 1e-9) out.add(b);
                continue;
            }
            // This solves a + t·d[s-1] = b + u·d[s] for t by crossing with d[s]. x is then the
            // point where the two offset segments would meet.
            double t = ((b.x - a.x) * d[s][1] - (b.y - a.y) * d[s][0]) / cross;
            Point2D.Double x = new Point2D.Double(a.x + t * d[s - 1][0], a.y + t * d[s - 1][1]);
            // The miter limit is four times the larger adjacent offset, plus an epsilon. With zero
            // offsets on both sides, the limit is still 1e-6, so an exact intersection at p is
            // accepted.
            double limit = 4.0 * Math.max(Math.abs(offsets.get(s - 1)), Math.abs(offsets.get(s))) + 1e-6;
            if (x.distance(p) > limit) { // beyond the miter limit — bevel between the offset points
                out.add(a);
                out.add(b);
            } else {
                out.add(x);
            }
        }
        out.add(shift(pts.get(segs), n[segs - 1], offsets.get(segs - 1)));
        return out;
    }

    private static Point2D.Double shift(Point2D.Double p, double[] n, double o) {
        return new Point2D.Double(p.x + n[0] * o, p.y + n[1] * o);
    }

    /** Direction (world units) of a leg's first segment as seen from {@code s} (straight when non-continuous). */
    private double[] awayAlong(Leg leg, Station s) {
        List<Point2D.Double> poly = legPolyline(leg, s);
        return new double[]{poly.get(1).x - poly.get(0).x, poly.get(1).y - poly.get(0).y};
    }

    /**
     * Re-runs the octilinear bend on every leg at a just-dragged station (continuous mode only): each
     * keeps its remote endpoint and re-solves its own shape against the others' current directions.
     */
    private void rerouteLegsOf(Station moved) {
        if (legBends == null) return;
        for (Leg leg : legToLinesMap.keySet()) {
            if (leg.s1 != moved && leg.s2 != moved) continue;
            Point2D.Double p1 = stationLayoutCoords.get(leg.s1), p2 = stationLayoutCoords.get(leg.s2);
            // Only legs touching the dragged station are re-bent. Each bend is solved against the
            // first-segment directions of the other legs at both ends, so it avoids leaving along
            // an occupied direction.
            legBends.put(leg, SchematicOctilinear.bend(new double[]{p1.x, p1.y}, new double[]{p2.x, p2.y},
                    otherDirections(leg.s1, leg), otherDirections(leg.s2, leg)));
        }
    }

    /** First-segment directions of all legs at {@code s}, except {@code except}'s — the bend's neighbour list. */
    private List<double[]> otherDirections(Station s, Leg except) {
        List<double[]> dirs = new ArrayList<>();
        for (Leg leg : legToLinesMap.keySet()) {
            // The leg being re-bent is excluded so it is not solved against its own current
            // direction.
            if (!leg.equals(except) && (leg.s1 == s || leg.s2 == s)) dirs.add(awayAlong(leg, s));
        }
        return dirs;
    }

    /**
     * Calculates and sets the initial panning and zoom to fit the entire schematic in the view.
     */
    private void frameSchematicView() {
        // Framing needs a realized size. Before the panel is laid out, getWidth() is 0 and the
        // call leaves scale and translation unchanged.
        if (stations.isEmpty() || stationLayoutCoords.isEmpty() || getWidth() < 1) {
            return;
        }
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point2D.Double p : stationLayoutCoords.values()) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }

        double schematicWidth = maxX - minX;
        double schematicHeight = maxY - minY;
        // A layout where all stations coincide, within 1 unit in both axes, keeps the current view
        // instead of zooming without limit.
        if (schematicWidth < 1 && schematicHeight < 1) return;

        // A flat layout along one axis is clamped to 1 unit there. The other axis then decides the
        // scale.
        schematicWidth = Math.max(schematicWidth, 1);
        schematicHeight = Math.max(schematicHeight, 1);

        // This fits the tighter axis and leaves a 10 % margin. A 1000 × 500 unit layout in an 800
        // × 800 panel gives min(0.8, 1.6) · 0.9 = 0.72.
        scale = Math.min(getWidth() / schematicWidth, getHeight() / schematicHeight) * 0.9;
        // The bounding-box centre is placed at the panel centre.
        translateX = getWidth() / 2.0 - (minX + maxX) / 2.0 * scale;
        translateY = getHeight() / 2.0 - (minY + maxY) / 2.0 * scale;
    }


    private AffineTransform getTransform() {
        AffineTransform at = new AffineTransform();
        at.translate(translateX, translateY);
        at.scale(scale, scale);
        return at;
    }

    private Point2D screenToWorld(Point screenPoint) throws Exception {
        return getTransform().inverseTransform(screenPoint, null);
    }

    private Station findStationAt(Point2D worldPoint) {
        if (stationLayoutCoords.isEmpty()) return null;
        // The pick radius is 20 screen pixels, converted to world units, so it stays constant
        // under zoom.
        double threshold = 20.0 / scale;
        return stations.stream()
                .filter(station -> {
                    Point2D.Double center = stationLayoutCoords.get(station);
                    return center != null && center.distance(worldPoint) < threshold;
                })
                .min(Comparator.comparingDouble(s -> stationLayoutCoords.get(s).distance(worldPoint)))
                .orElse(null);
    }

    private void findAndShowLineInfo(Point2D worldPoint) {
        Leg clickedLeg = findLegAt(worldPoint);
        if (clickedLeg == null) return;

        List<PtRoute> routesOnLeg = new ArrayList<>();
        Set<PtLine> linesOnLeg = legToLinesMap.get(clickedLeg);

        // Routes are collected from each line's full route set, not only the routes passed to the
        // panel. A route matches on its first consecutive stop pair that falls on the clicked leg.
        for (PtLine line : linesOnLeg) {
            if (line == null) continue;
            for (PtRoute route : line.getRoutes().values()) {
                Station prevStation = null;
                for (PtRouteStop stop : route.getPtRouteStops()) {
                    Station currentStation = stopToStationMap.get(stop.getPtStopFacility().getId());
                    // Stops with no station are skipped without resetting prevStation, as in
                    // buildRouteLegs, so a route matches across a coordinate-less stop.
                    if (currentStation == null) continue;
                    if (prevStation != null) {
                        Leg routeLeg = new Leg(prevStation, currentStation);
                        if (routeLeg.equals(clickedLeg)) {
                            routesOnLeg.add(route);
                            break; // Found it for this route, no need to check other stops
                        }
                    }
                    prevStation = currentStation;
                }
            }
        }

        if (!routesOnLeg.isEmpty()) {
            new RouteInfoDialog(this, routesOnLeg, routeToLineMap).setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this, "Could not find specific route information for this leg.", "No Routes Found", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private Leg findLegAt(Point2D worldPoint) {
        if (legBends != null) return findContinuousLegAt(worldPoint);
        double minDistance = Double.MAX_VALUE;
        Leg bestLeg = null;
        // The hit margin is half the stroke plus 4 pixels, in world units. Distances below are
        // measured in world space.
        double hitThreshold = (lineWidth / 2.0 + 4) / scale;
        double dynamicSpacing = Math.max(MIN_PARALLEL_SPACING, lineWidth * 2);

        for (Map.Entry<Leg, Set<PtLine>> entry : legToLinesMap.entrySet()) {
            Leg leg = entry.getKey();
            Point2D.Double p1 = stationLayoutCoords.get(leg.s1);
            Point2D.Double p2 = stationLayoutCoords.get(leg.s2);
            Set<PtLine> lines = entry.getValue();
            double dist;

            if (lines.size() <= 1) {
                dist = new Line2D.Double(p1, p2).ptSegDist(worldPoint);
            } else {
                double dx = p2.x - p1.x;
                double dy = p2.y - p1.y;
                double len = Math.sqrt(dx * dx + dy * dy);
                // Legs shorter than one world unit cannot be hit in the multi-line branch.
                if (len < 1) continue;
                // The distance is measured to the centreline, less half the slot spread, so a
                // click on any stroke of the bundle addresses its leg.
                dist = new Line2D.Double(p1, p2).ptSegDist(worldPoint) - dynamicSpacing * (lines.size() - 1) / 2.0;
            }

            if (dist < minDistance) {
                minDistance = dist;
                bestLeg = leg;
            }
        }
        // The nearest leg counts only inside the margin, so clicks on empty space select nothing.
        return (minDistance < hitThreshold) ? bestLeg : null;
    }

    /**
     * Renders the schematic from the node/piece model: one world-space stroke per route (slotted
     * offsets), the station marks at the pieces each station touches, then the placed labels.
     */
    private void paintContinuous(Graphics2D g2d) {
        AffineTransform originalTransform = g2d.getTransform();
        AffineTransform worldTransform = getTransform();
        g2d.transform(worldTransform);
        // The bundling is built lazily if a layout applied bends without one.
        if (bundling == null) rebuildBundling();

        // Strokes in global line order.
        List<Integer> ordered = new ArrayList<>();
        for (int r = 0; r < routePaths.size(); r++) ordered.add(r);
        // Strokes are drawn in global line rank order, which is the id string order. Later lines
        // paint over earlier ones where strokes overlap, and unranked lines go last.
        ordered.sort(Comparator.comparing((Integer r) -> globalLineRankMap.getOrDefault(routePaths.get(r).line().getId(), Integer.MAX_VALUE)));
        // Round caps and joins in continuous mode hide the seams between the polyline's offset
        // vertices.
        g2d.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int r : ordered) {
            g2d.setColor(colourOf(routePaths.get(r)));
            g2d.draw(routeStroke(r));
        }

        // Station marks: one per direction of the pieces leaving the station's node.
        Map<Integer, List<Integer>> piecesAt = new HashMap<>();
        for (int p = 0; p < bundling.pieces.size(); p++) {
            // Each piece is listed at both of its end nodes, so every node knows all the pieces
            // leaving it.
            piecesAt.computeIfAbsent(bundling.pieces.get(p)[0], k -> new ArrayList<>()).add(p);
            piecesAt.computeIfAbsent(bundling.pieces.get(p)[1], k -> new ArrayList<>()).add(p);
        }
        Map<Station, Double> markRadius = new HashMap<>(); // feeds the label avoidance
        for (Station station : stations) {
            Integer s = bundlingStationIndex.get(station);
            if (s == null) continue;
            int node = bundling.stationNode[s];
            List<double[]> marks = stationMarks(node, piecesAt.getOrDefault(node, List.of()));
            if (marks.isEmpty()) continue;
            Point2D.Double at = stationLayoutCoords.get(station);
            drawStationMark(g2d, at, marks);
            double maxHalf = 0;
            for (double[] m : marks) maxHalf = Math.max(maxHalf, m[2]);
            // The label clearance radius is the widest mark half plus 0.75 line width plus one
            // world unit. The straight view computes the same radius.
            markRadius.put(station, maxHalf + lineWidth * 0.75 + 1);
        }

        g2d.setTransform(originalTransform);
        // The labels are drawn after restoring the screen transform so their size does not scale
        // with the zoom. A font size of 0 or less hides them.
        if (fontSize > 0) paintPlacedLabels(g2d, worldTransform, markRadius);
    }

    /**
     * The marks of one station node: per direction bucket (folded to eight half-turn buckets) the
     * direction of a piece leaving there and the half width of its widest slot field. Returns
     * {dx, dy, half} entries.
     */
    private List<double[]> stationMarks(int node, List<Integer> pieces) {
        return stationMarks(bundling, node, pieces, bundleSpacing());
    }

    /** {@link #stationMarks(int, List)} over an explicit bundling and slot spacing. */
    static List<double[]> stationMarks(SchematicBundling bundling, int node, List<Integer> pieces, double spacing) {
        Map<Integer, double[]> byDirection = new HashMap<>(); // bucket → {dx, dy, half}
        double[] at = bundling.nodes.get(node);
        for (int p : pieces) {
            int[] pc = bundling.pieces.get(p);
            double[] other = bundling.nodes.get(pc[0] == node ? pc[1] : pc[0]);
            double dx = other[0] - at[0], dy = other[1] - at[1];
            if (dx == 0 && dy == 0) continue;
            double angle = Math.atan2(dy, dx);
            // Angles are folded into [0, π) because a mark lies across its direction and extends
            // both ways. A piece leaving east and one leaving west should share a single mark.
            if (angle < 0) angle += Math.PI; // fold sides together — a cap grows both ways
            // Eight buckets of π/8 each. The modulo sends an angle that rounds up to π (key 8)
            // back to key 0, so an almost-westward piece lands with the eastward one. For example,
            // an angle of 0.39 rad rounds to key 1, and 3.10 rad rounds to 8, which becomes 0.
            int key = (int) Math.round(angle / (Math.PI / 8)) % 8;
            double half = Math.max(0, bundling.lineOrder[p].length - 1) * spacing / 2.0;
            double[] m = byDirection.get(key);
            if (m == null) byDirection.put(key, new double[]{dx, dy, half});
            else m[2] = Math.max(m[2], half); // two pieces in one bucket share the widest half
        }
        return new ArrayList<>(byDirection.values());
    }

    /** Draws a station's marks as bars. */
    static void drawStationMark(Graphics2D g2d, Point2D.Double at, List<double[]> marks, float lineWidth) {
        drawMarkShapes(g2d, markShapes(at, marks, SchematicStationStyle.BARS, lineWidth), lineWidth);
    }

    /**
     * The world-space shapes of a station's marks: in the circle style one circle (or, for a single
     * mark over a bundle, an ellipse stretched across it); otherwise one capsule per mark, lying
     * across the mark direction and spanning its slot field.
     */
    static List<Shape> markShapes(Point2D.Double at, List<double[]> marks, SchematicStationStyle style, float lineWidth) {
        List<Shape> shapes = new ArrayList<>();
        if (marks.isEmpty()) return shapes;
        if (style == SchematicStationStyle.CIRCLES) {
            double maxHalf = 0;
            for (double[] m : marks) maxHalf = Math.max(maxHalf, m[2]);
            // The circle radius covers the widest slot field plus most of one stroke, so every
            // slotted line ends under it.
            double across = maxHalf + lineWidth * 0.9 + 0.5; // wide enough to cover the slot field
            double along = lineWidth * 0.9 + 0.5;
            // a single mark over a bundle renders as an ellipse across it; anything else as a circle
            if (marks.size() <= 1 && maxHalf != 0) {
                double[] m = marks.get(0);
                Ellipse2D.Double e = new Ellipse2D.Double(-along, -across, 2 * along, 2 * across);
                AffineTransform t = new AffineTransform();
                t.translate(at.x, at.y);
                t.rotate(Math.atan2(m[1], m[0]));
                shapes.add(t.createTransformedShape(e));
            } else {
                shapes.add(new Ellipse2D.Double(at.x - across, at.y - across, 2 * across, 2 * across));
            }
            return shapes;
        }
        float capsuleHeight = lineWidth + 1;
        for (double[] m : marks) {
            // The capsule spans the slot field plus 1.5 line widths and 2 units. For half 2.7 and
            // lineWidth 2, that is 5.4 + 3 + 2 = 10.4.
            double capsuleLength = 2 * m[2] + lineWidth * 1.5 + 2;
            RoundRectangle2D.Float capsule = new RoundRectangle2D.Float(
                    (float) (-capsuleLength / 2), -capsuleHeight / 2, (float) capsuleLength,
                    capsuleHeight, capsuleHeight, capsuleHeight);
            AffineTransform t = new AffineTransform();
            t.translate(at.x, at.y);
            // Rotating by the mark direction plus a quarter turn lays the capsule's long axis
            // across the lines.
            t.rotate(Math.atan2(m[1], m[0]) + Math.PI / 2); // capsule lies across (dx,dy)
            shapes.add(t.createTransformedShape(capsule));
        }
        return shapes;
    }

    /**
     * Draws mark shapes in world coordinates: a black outline, then a white fill on top.
     */
    static void drawMarkShapes(Graphics2D g2d, List<Shape> shapes, float lineWidth) {
        g2d.setColor(Color.BLACK);
        // The stroke is centred on the outline, so doubling the width and then filling over it
        // leaves a visible outer ring of exactly markOutline.
        g2d.setStroke(new BasicStroke(markOutline(lineWidth) * 2)); // CENTERED: half inside, half overlaid
        for (Shape s : shapes) g2d.draw(s);
        g2d.setColor(Color.WHITE);
        for (Shape s : shapes) g2d.fill(s); // white fill covers the inner half, keeping the outer ring
    }

    /**
     * Outline width of mark shapes: one tenth of the line width, so it grows with the strokes,
     * floored so hairlines stay visible.
     */
    static float markOutline(float lineWidth) {
        // Floored at 0.1 so the outline does not vanish for very thin lines.
        return Math.max(0.1f, lineWidth * 0.1f);
    }

    /** Draws a station's marks in the current station style. */
    private void drawStationMark(Graphics2D g2d, Point2D.Double at, List<double[]> marks) {
        drawMarkShapes(g2d, markShapes(at, marks, stationStyle, lineWidth), lineWidth);
    }

    /**
     * Draws the placed labels of the continuous view: text in screen space at the computed
     * positions (scale-independent size).
     */
    private void paintPlacedLabels(Graphics2D g2d, AffineTransform worldTransform,
                                   Map<Station, Double> markRadius) {
        g2d.setFont(new Font("SansSerif", Font.BOLD, fontSize));
        FontMetrics fm = g2d.getFontMetrics();
        // The label view extends 300 pixels beyond the panel. Labels of stations just offscreen
        // are still placed and still block, which keeps the placement stable while panning.
        Rectangle2D view = new Rectangle2D.Double(-300, -300, getWidth() + 600, getHeight() + 600);
        for (PlacedLabel l : placeLabels(g2d, fm, worldTransform, scale, view, markRadius)) {
            g2d.setColor(TEXT_BG_COLOR);
            g2d.fill(l.box());
            g2d.setColor(Color.BLACK);
            g2d.drawString(l.text(), (float) (l.box().getX() + 2), (float) (l.box().getY() + 1 + fm.getAscent()));
        }
    }

    /**
     * Renders the schematic to an image in its current state (zoom and pan included, visible
     * part only) — the same painting path as the live view.
     *
     * @param factor output scale (1.0 = on-screen size)
     * @return the rendered image ({@link BufferedImage#TYPE_INT_ARGB})
     */
    public BufferedImage renderImage(double factor) {
        int w = Math.max(1, (int) Math.ceil(getWidth() * factor));
        int h = Math.max(1, (int) Math.ceil(getHeight() * factor));
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.scale(factor, factor);
            // paint, not paintComponent, is called so the export matches the screen, including the
            // overlay. The earlier scale by factor multiplies the live transform.
            paint(g); // includes child components and the relayout overlay
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * The schematic as self-contained vector HTML: in continuous mode each route as its bundled
     * stroke ({@link #routeStroke}), otherwise straight legs with parallel offsets; stations marked
     * with the mark shapes and labels placed by {@link #placeLabels}, both with hover information.
     *
     * @param title document title
     * @return the full document, or "" when there is no layout to render
     */
    public String toHtml(String title) {
        // An empty string signals that no layout exists yet.
        if (stationLayoutCoords.isEmpty()) return "";

        if (legBends != null && bundling == null) rebuildBundling();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point2D.Double p : stationLayoutCoords.values()) {
            minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
        }
        // Bend waypoints can reach beyond the stations, so they widen the frame too.
        if (legBends != null) { // bends included: the frame covers the drawn geometry
            for (double[][] b : legBends.values()) {
                for (double[] p : b) {
                    minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
                    minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
                }
            }
        }

        // The diagram's own scale: world units → page pixels. A fixed target size (not the live
        // view's zoom) keeps exports comparable.
        double target = 2400, margin = 120;
        // The longer side is mapped to 2400 page pixels. The 1e-9 floor avoids division by zero
        // for a single-point layout. For example, 8000 × 4000 units gives s = 0.3 and a page of
        // 2640 × 1440.
        double s = target / Math.max(1e-9, Math.max(maxX - minX, maxY - minY));
        // Maps the model world onto the page.
        AffineTransform toPage = new AffineTransform();
        toPage.translate(margin, margin);
        toPage.scale(s, s);
        // Transforms apply in reverse order: shift the minimum to the origin, scale, then add the
        // margin.
        toPage.translate(-minX, -minY);

        double pageW = (maxX - minX) * s + 2 * margin, pageH = (maxY - minY) * s + 2 * margin;
        SchematicHtml html = new SchematicHtml(toPage, pageW, pageH);

        if (legBends != null) {
            // Bundled lines: each route as one path with slot offsets — the live view's geometry.
            List<Integer> ordered = new ArrayList<>();
            for (int r = 0; r < routePaths.size(); r++) ordered.add(r);
            ordered.sort(Comparator.comparing((Integer r) -> globalLineRankMap.getOrDefault(routePaths.get(r).line().getId(), Integer.MAX_VALUE)));
            for (int r : ordered) {
                RoutePath rp = routePaths.get(r);
                // Stroke widths are passed in page pixels, so the world line width is multiplied
                // by s.
                html.line(routeStroke(r), colourOf(rp), lineWidth * s, rp.line().getId().toString(), routeInfo(rp));
            }
        } else {
            for (Map.Entry<Leg, Set<PtLine>> entry : legToLinesMap.entrySet()) {
                Leg leg = entry.getKey();
                Point2D.Double p1 = stationLayoutCoords.get(leg.s1), p2 = stationLayoutCoords.get(leg.s2);
                List<PtLine> linesOnLeg = new ArrayList<>(entry.getValue());
                linesOnLeg.removeIf(Objects::isNull);
                linesOnLeg.sort(Comparator.comparing(l -> globalLineRankMap.getOrDefault(l.getId(), Integer.MAX_VALUE)));

                double spacing = Math.max(MIN_PARALLEL_SPACING, lineWidth * 2);
                double dx = p2.x - p1.x, dy = p2.y - p1.y;
                // The same direction normalisation as the live view, so each line sits on the same
                // side in both outputs.
                if (dx < 0 || (dx == 0 && dy < 0)) { dx = -dx; dy = -dy; } // keep the pixel path's stroke order
                // A zero-length leg gets a zero perpendicular, which puts all of its lines on the
                // centre.
                double len = Math.hypot(dx, dy), px = len > 0 ? -dy / len : 0, py = len > 0 ? dx / len : 0;
                for (int i = 0; i < linesOnLeg.size(); i++) {
                    // The offsets are centred. Three lines at a spacing of 4 give -4, 0 and 4.
                    double o = linesOnLeg.size() > 1 ? -(linesOnLeg.size() - 1) * spacing / 2 + i * spacing : 0;
                    PtLine line = linesOnLeg.get(i);
                    html.line(new Line2D.Double(p1.x + px * o, p1.y + py * o, p2.x + px * o, p2.y + py * o),
                            lineColour(line), lineWidth * s, line.getId().toString(), lineInfo(line));
                }
            }
        }

        Map<Station, Double> markRadius = new HashMap<>(); // world units — also the label avoidance's pad
        Map<Integer, List<Integer>> piecesAt = new HashMap<>();
        if (bundling != null) {
            for (int p = 0; p < bundling.pieces.size(); p++) {
                piecesAt.computeIfAbsent(bundling.pieces.get(p)[0], k -> new ArrayList<>()).add(p);
                piecesAt.computeIfAbsent(bundling.pieces.get(p)[1], k -> new ArrayList<>()).add(p);
            }
        }
        for (Station station : stations) {
            Point2D.Double at = stationLayoutCoords.get(station);
            List<double[]> marks;
            // In bundled mode the marks cover every direction at the station. Otherwise one mark
            // lies across the dominant leg only.
            if (bundling != null && legBends != null) { // all marks of the station, not just the dominant leg's
                Integer idx = bundlingStationIndex.get(station);
                if (idx == null) continue;
                int node = bundling.stationNode[idx];
                marks = stationMarks(node, piecesAt.getOrDefault(node, List.of()));
            } else {
                Map.Entry<Leg, Set<PtLine>> dominant = findDominantLegForStation(station);
                if (dominant == null) continue;
                Leg leg = dominant.getKey();
                Point2D.Double nb = stationLayoutCoords.get(leg.s1 == station ? leg.s2 : leg.s1);
                int k = dominant.getValue().size();
                double half = k > 1 ? (k - 1) * Math.max(MIN_PARALLEL_SPACING, lineWidth * 2) / 2.0 : 0;
                marks = List.of(new double[]{ nb.x - at.x, nb.y - at.y, half });
            }
            if (marks.isEmpty()) continue;
            html.stop(markShapes(at, marks, stationStyle, lineWidth), markOutline(lineWidth) * s,
                    linesAtKeys(station), stationInfo(station));
            double maxHalf = 0;
            for (double[] m : marks) maxHalf = Math.max(maxHalf, m[2]);
            markRadius.put(station, maxHalf + lineWidth * 0.75 + 1);
        }

        if (fontSize > 0) {
            BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scratch.createGraphics();
            try {
                g.setFont(new Font("SansSerif", Font.BOLD, fontSize));
                FontMetrics fm = g.getFontMetrics();
                // The label view covers a band one page wide or high around the page, so labels
                // are never culled by it.
                Rectangle2D view = new Rectangle2D.Double(-pageW, -pageH, 3 * pageW, 3 * pageH);
                for (PlacedLabel l : placeLabels(g, fm, toPage, s, view, markRadius)) {
                    Rectangle2D b = l.box();
                    html.label(b.getX(), b.getY(), b.getWidth(), b.getHeight(), fm.getAscent(), fontSize, l.text(),
                            linesAtKeys(l.station()), stationInfo(l.station()));
                }
            } finally {
                g.dispose();
            }
        }

        return html.page(title);
    }

    /** Space-joined identifiers of the lines serving a station. */
    private String linesAtKeys(Station station) {
        return linesAt(station).stream().map(l -> l.getId().toString()).collect(Collectors.joining(" "));
    }

    /** All distinct lines serving a station, id-ordered, null entries dropped. */
    private Collection<PtLine> linesAt(Station station) {
        // The map is keyed by the id string, so iteration order and duplicate removal do not
        // depend on Id's own ordering or equality.
        TreeMap<String, PtLine> lines = new TreeMap<>(); // by string ⇒ deterministic regardless of Id's natural order
        for (Map.Entry<Leg, Set<PtLine>> e : legToLinesMap.entrySet()) {
            if (e.getKey().s1 == station || e.getKey().s2 == station) {
                for (PtLine l : e.getValue()) if (l != null) lines.put(l.getId().toString(), l);
            }
        }
        return lines.values();
    }

    private String stationInfo(Station station) {
        StringBuilder b = new StringBuilder(station.label(stopLabel));
        b.append("\nStops: ").append(station.stops.stream()
                .map(s -> s.getId() + (s.getPtStopName() != null ? " (" + s.getPtStopName() + ")" : ""))
                .collect(Collectors.joining(", ")));
        Collection<PtLine> lines = linesAt(station);
        if (!lines.isEmpty()) {
            b.append("\nLines: ").append(lines.stream().map(this::lineName).collect(Collectors.joining(", ")));
        }
        return b.toString();
    }

    private String lineName(PtLine line) {
        Object name = line.getAttributes().getAttribute("name");
        // The "name" attribute is shown with the id when it is present and not blank.
        return name != null && !name.toString().isBlank() ? name + " (" + line.getId() + ")" : line.getId().toString();
    }

    private String lineInfo(PtLine line) {
        long routes = routePaths.stream().filter(rp -> rp.line() == line).count();
        return "Line " + lineName(line) + "\n" + routes + " route(s) shown";
    }

    private String routeInfo(RoutePath rp) {
        List<Station> st = rp.stations();
        StringBuilder b = new StringBuilder("Line ").append(lineName(rp.line()));
        if (rp.route() != null) {
            b.append("\nRoute ").append(rp.route().getId());
            if (rp.route().getTransportMode() != null) b.append(" (").append(rp.route().getTransportMode()).append(')');
            // The route endpoints are the first and last stations of the collapsed path, which
            // always has at least two stations.
            b.append("\n").append(st.get(0).label(stopLabel)).append(" → ").append(st.get(st.size() - 1).label(stopLabel));
            b.append("\n").append(st.size()).append(" stations, ").append(rp.route().getPtDepartures().size()).append(" departures");
        }
        return b.toString();
    }

    /** A placed station label: the station, its text and its box (screen coords live, page coords in HTML). */
    private record PlacedLabel(Station station, String text, Rectangle2D box) {}

    /**
     * Places the station labels, independent of the drawing surface: screen space in the live view,
     * page space in the HTML export. Stations served by more lines are placed first; each label
     * picks the cheapest of eight candidate positions around its station, penalising overlap with
     * already placed labels, leg segments (padded by their bundle width) and station marks, with
     * a small tiebreak by candidate order. Blockers are bucketed in a grid for lookup.
     */
    private List<PlacedLabel> placeLabels(Graphics2D g2d, FontMetrics fm, AffineTransform worldTransform,
                                          double scaleFactor, Rectangle2D view, Map<Station, Double> markRadius) {
        List<PlacedLabel> result = new ArrayList<>();
        int cellSize = 48; // grid cell for blocker lookups
        double scale = scaleFactor;
        // Blockers: leg segments (padded by the line half-width plus half the slot spread, so the
        // label clears the whole bundle) — grid bucketed.
        List<Line2D> segments = new ArrayList<>();
        List<Double> pads = new ArrayList<>();
        Map<Long, List<Integer>> segmentCells = new HashMap<>();
        for (Leg leg : legToLinesMap.keySet()) {
            List<Point2D.Double> poly = legPolyline(leg, leg.s1);
            // The pad is the bundle half width plus half a stroke, converted to surface pixels by
            // the given scale.
            double pad = (halfBundle(leg) + lineWidth / 2.0) * scale;
            for (int i = 1; i < poly.size(); i++) {
                Point2D a = worldTransform.transform(poly.get(i - 1), null);
                Point2D b = worldTransform.transform(poly.get(i), null);
                Rectangle2D box = new Rectangle2D.Double(
                        Math.min(a.getX(), b.getX()) - pad, Math.min(a.getY(), b.getY()) - pad,
                        Math.abs(a.getX() - b.getX()) + 2 * pad, Math.abs(a.getY() - b.getY()) + 2 * pad);
                // Segments whose padded box misses the view are not indexed. They are only
                // registered in the cells of their visible part.
                if (!box.intersects(view)) continue;
                int idx = segments.size();
                segments.add(new Line2D.Double(a, b));
                pads.add(pad);
                forCells(box.createIntersection(view), cellSize,
                        c -> segmentCells.computeIfAbsent(c, k -> new ArrayList<>()).add(idx));
            }
        }
        // Station marks as square blockers sized by their mark radius.
        List<Rectangle2D> marks = new ArrayList<>();
        Map<Long, List<Integer>> markCells = new HashMap<>();
        for (Station station : stations) {
            Point2D p = worldTransform.transform(stationLayoutCoords.get(station), null);
            if (!view.contains(p)) continue;
            // Stations without a recorded mark radius fall back to 1 world unit. The extra 2
            // pixels keep a gap between the label and the mark.
            double r = markRadius.getOrDefault(station, 1.0) * scale + 2;
            Rectangle2D rect = new Rectangle2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r);
            int idx = marks.size();
            marks.add(rect);
            forCells(rect, cellSize, c -> markCells.computeIfAbsent(c, k -> new ArrayList<>()).add(idx));
        }
        // Priority: stations with many lines first.
        Map<Station, Integer> linesAt = new HashMap<>();
        for (Map.Entry<Leg, Set<PtLine>> e : legToLinesMap.entrySet()) {
            // A station's priority counts its lines once per adjacent leg. A through station on
            // one line therefore scores 2 and ranks above a terminus.
            linesAt.merge(e.getKey().s1, e.getValue().size(), Integer::sum);
            linesAt.merge(e.getKey().s2, e.getValue().size(), Integer::sum);
        }
        List<Station> order = new ArrayList<>(stations);
        order.sort(Comparator.comparing((Station s) -> -linesAt.getOrDefault(s, 0))
                .thenComparing(s -> s.internalId));

        List<Rectangle2D> placed = new ArrayList<>(); // placed labels as boxes, for overlap counting
        Map<Long, List<Integer>> placedCells = new HashMap<>();
        for (Station station : order) {
            Point2D p = worldTransform.transform(stationLayoutCoords.get(station), null);
            if (!view.contains(p)) continue;
            String label = station.label(stopLabel);
            Rectangle2D bounds = fm.getStringBounds(label, g2d);
            double w = bounds.getWidth() + 4, h = bounds.getHeight() + 2;
            double r = markRadius.getOrDefault(station, 1.0) * scale + 4;
            // The diagonal candidates sit at 0.75 r on each axis, so their corner is about r·1.06
            // from the station, close to the E and W distance.
            double q = r * 0.75;
            double[][] candidates = {
                {p.getX() + r, p.getY() - h / 2},         // E
                {p.getX() - r - w, p.getY() - h / 2},     // W
                {p.getX() + q, p.getY() - q - h},         // NE
                {p.getX() + q, p.getY() + q},             // SE
                {p.getX() - q - w, p.getY() - q - h},     // NW
                {p.getX() - q - w, p.getY() + q},         // SW
                {p.getX() - w / 2, p.getY() - r - h},     // N
                {p.getX() - w / 2, p.getY() + r},         // S
            };
            double bestScore = Double.MAX_VALUE;
            Rectangle2D best = null;
            for (int c = 0; c < candidates.length; c++) {
                Rectangle2D rect = new Rectangle2D.Double(candidates[c][0], candidates[c][1], w, h);
                // Each candidate index adds 0.05, which is far below one penalty (3 or 10), so the
                // order only decides between otherwise equal positions.
                double score = 0.05 * c; // geometric tiebreak: compass order E, W, diagonals, N, S
                // A blocker spanning several cells would be found once per cell. The seen set
                // counts it only once per candidate.
                Set<Integer> seen = new HashSet<>();
                for (long cell : cellsOf(rect, cellSize))
                    for (int i : placedCells.getOrDefault(cell, List.of()))
                        if (seen.add(i) && placed.get(i).intersects(rect)) score += 10;
                seen.clear();
                for (long cell : cellsOf(rect, cellSize))
                    for (int i : segmentCells.getOrDefault(cell, List.of()))
                        if (seen.add(i)) {
                            double pad = pads.get(i);
                            Rectangle2D grown = new Rectangle2D.Double(
                                    rect.getX() - pad, rect.getY() - pad, w + 2 * pad, h + 2 * pad);
                            if (segments.get(i).intersects(grown)) score += 3;
                        }
                seen.clear();
                for (long cell : cellsOf(rect, cellSize))
                    for (int i : markCells.getOrDefault(cell, List.of()))
                        if (seen.add(i) && marks.get(i).intersects(rect)) score += 3;
                if (score < bestScore) { bestScore = score; best = rect; }
            }
            int idx = placed.size();
            // Every station in view gets a label even when all candidates collide. best is always
            // set, because each score is finite.
            placed.add(best);
            forCells(best, cellSize, cell -> placedCells.computeIfAbsent(cell, k -> new ArrayList<>()).add(idx));
            result.add(new PlacedLabel(station, label, best));
        }
        return result;
    }

    private static List<Long> cellsOf(Rectangle2D r, int cellSize) {
        List<Long> cells = new ArrayList<>();
        forCells(r, cellSize, cells::add);
        return cells;
    }

    private static void forCells(Rectangle2D r, int cellSize, LongConsumer action) {
        // Floor, not truncation, keeps cells consistent across zero. A coordinate of -10 with a
        // cell size of 48 falls in cell -1, not cell 0. The loop bounds are inclusive, so a
        // rectangle lying on a cell edge is registered in both cells.
        int x0 = (int) Math.floor(r.getMinX() / cellSize), x1 = (int) Math.floor(r.getMaxX() / cellSize);
        int y0 = (int) Math.floor(r.getMinY() / cellSize), y1 = (int) Math.floor(r.getMaxY() / cellSize);
        // Each cell is packed into one long key: the column in the high 32 bits, the row in the
        // low 32 bits. The row is masked with 0xFFFFFFFFL so a negative row does not sign-extend
        // over the column bits. For example, column 1, row -1 gives 0x00000001FFFFFFFF, and column
        // 0, row -1 gives 0x00000000FFFFFFFF, so the two stay distinct.
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++) action.accept(((long) x << 32) ^ (y & 0xFFFFFFFFL));
    }

    /**
     * Finds the nearest leg of a continuous-mode panel, measured over the leg's polyline
     * ({@link #legPolyline}) minus its bundle half width; the hit margin is the single-line half
     * width plus four pixels.
     */
    private Leg findContinuousLegAt(Point2D worldPoint) {
        double best = Double.MAX_VALUE;
        Leg bestLeg = null;
        for (Leg leg : legToLinesMap.keySet()) {
            List<Point2D.Double> poly = legPolyline(leg, leg.s1);
            double dist = Double.MAX_VALUE;
            for (int i = 1; i < poly.size(); i++) {
                dist = Math.min(dist, new Line2D.Double(poly.get(i - 1), poly.get(i)).ptSegDist(worldPoint));
            }
            // A click on any slotted stroke of the bundle addresses its leg.
            dist -= halfBundle(leg);
            if (dist < best) {
                best = dist;
                bestLeg = leg;
            }
        }
        double hitThreshold = (lineWidth / 2.0 + 4) / scale;
        return best < hitThreshold ? bestLeg : null;
    }

    @Override
    public void paint(Graphics g) {
        // super.paint paints the component and its children first, so the overlay stays on top of
        // the status label and the schematic.
        super.paint(g);
        if (relayoutRunning) {
            // Drawn after the children so the notice stays on top.
            g.setFont(new Font("SansSerif", Font.BOLD, 14));
            g.setColor(new Color(255, 255, 255, 220));
            g.fillRect(8, 8, 230, 26);
            g.setColor(Color.DARK_GRAY);
            g.drawString("Calculating schematic layout...", 16, 26);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Nothing is drawn until a layout has positions, for example while the first run is in
        // progress.
        if (stationLayoutCoords.isEmpty()) return;
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (legBends != null) {
            paintContinuous(g2d);
            return;
        }
        AffineTransform originalTransform = g2d.getTransform();
        AffineTransform worldTransform = getTransform();
        g2d.transform(worldTransform);

        for (Map.Entry<Leg, Set<PtLine>> entry : legToLinesMap.entrySet()) {
            Leg leg = entry.getKey();
            Point2D.Double p1 = stationLayoutCoords.get(leg.s1);
            Point2D.Double p2 = stationLayoutCoords.get(leg.s2);
            List<PtLine> linesOnLeg = new ArrayList<>(entry.getValue());
            linesOnLeg.removeIf(Objects::isNull);
            // Lines are sorted by global rank, so each line keeps the same slot order on every leg
            // it shares.
            linesOnLeg.sort(Comparator.comparing(l -> globalLineRankMap.getOrDefault(l.getId(), Integer.MAX_VALUE)));

            double dynamicSpacing = Math.max(MIN_PARALLEL_SPACING, lineWidth * 2);

            if (linesOnLeg.size() > 1) {
                // Draw parallel offset lines for visual distinction
                double dx = p2.x - p1.x, dy = p2.y - p1.y;
                if (dx < 0 || (dx == 0 && dy < 0)) { dx = -dx; dy = -dy; }
                double len = Math.sqrt(dx * dx + dy * dy);
                // Legs shorter than one world unit with several lines are skipped entirely,
                // because their normal would be unstable.
                if (len < 1) continue;
                double perpX = -dy / len, perpY = dx / len;

                double totalOffsetWidth = (linesOnLeg.size() - 1) * dynamicSpacing;

                // Draw all lines as butt-capped segments offset from their center
                g2d.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
                for(int i=0; i<linesOnLeg.size(); i++){
                    double offset = -totalOffsetWidth / 2.0 + i * dynamicSpacing;
                    g2d.setColor(lineColour(linesOnLeg.get(i)));
                    // The int casts snap world coordinates to whole units before the transform.
                    g2d.drawLine((int)(p1.x + perpX * offset), (int)(p1.y + perpY * offset),
                            (int)(p2.x + perpX * offset), (int)(p2.y + perpY * offset));
                }

            } else if (!linesOnLeg.isEmpty()) {
                // Single line, draw from center with round caps
                g2d.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(lineColour(linesOnLeg.get(0)));
                g2d.drawLine((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
            }
        }

        // Station marks are world-space shapes that scale with the zoom; drawn under the
        // screen-space labels, hence in the world transform above.
        for (Station station : stations) {
            Map.Entry<Leg, Set<PtLine>> dominantLegEntry = findDominantLegForStation(station);
            if (dominantLegEntry != null) {
                Leg leg = dominantLegEntry.getKey();
                Point2D.Double stationPoint = stationLayoutCoords.get(station);
                Point2D.Double neighborPoint = stationLayoutCoords.get(leg.s1.equals(station) ? leg.s2 : leg.s1);
                int numLines = dominantLegEntry.getValue().size();
                double halfBundleWidth = (numLines > 1) ? (numLines - 1) * Math.max(MIN_PARALLEL_SPACING, lineWidth * 2) / 2.0 : 0;

                if (stationStyle == SchematicStationStyle.BARS) {
                    // A capsule across the station's dominant leg.
                    drawTerminalCap(g2d, stationPoint, neighborPoint, halfBundleWidth);
                } else {
                    // A single mark across the dominant leg, sized to its bundle.
                    drawStationMark(g2d, stationPoint, List.of(new double[]{
                            neighborPoint.x - stationPoint.x, neighborPoint.y - stationPoint.y, halfBundleWidth }));
                }
            }
        }

        g2d.setTransform(originalTransform);

        for (Station station : stations) {
            Point screenPoint = new Point();
            worldTransform.transform(stationLayoutCoords.get(station), screenPoint);

            if (fontSize > 0) {
                // Label offset follows the drawn mark, so the gap stays constant
                // under zoom (world distances scale with the zoom, pixels do not).
                Map.Entry<Leg, Set<PtLine>> dominantLegEntry = findDominantLegForStation(station);
                double halfBundleWidth = 0;
                if (dominantLegEntry != null) {
                    int numLines = dominantLegEntry.getValue().size();
                    halfBundleWidth = (numLines > 1) ? (numLines - 1) * Math.max(MIN_PARALLEL_SPACING, lineWidth * 2) / 2.0 : 0;
                }
                // This matches the mark radius used in continuous mode, so labels sit just outside
                // the capsule at any zoom.
                double terminalRadiusInWorld = halfBundleWidth + lineWidth * 0.75 + 1;
                // The world radius is converted to pixels and 6 more are added. The labels here
                // are always placed east, without avoidance.
                int offset = (int) (terminalRadiusInWorld * scale) + 6;

                g2d.setFont(new Font("SansSerif", Font.BOLD, fontSize));
                String label = station.label(stopLabel);
                Rectangle2D labelBounds = g2d.getFontMetrics().getStringBounds(label, g2d);
                int labelX = screenPoint.x + offset;
                // This converts a box centred on the station into a baseline for drawString.
                int labelY = screenPoint.y - (int) (labelBounds.getHeight() / 2) + g2d.getFontMetrics().getAscent();

                g2d.setColor(TEXT_BG_COLOR);
                g2d.fillRect(labelX - 2, (int) (screenPoint.y - labelBounds.getHeight() / 2 - 1), (int) labelBounds.getWidth() + 4, (int) labelBounds.getHeight() + 2);
                g2d.setColor(Color.BLACK);
                g2d.drawString(label, labelX, labelY);
            }
        }
    }

    /**
     * Draws a white, black-outlined capsule at a station, lying across the direction towards the
     * neighbouring station and spanning the leg's bundle.
     */
    private void drawTerminalCap(Graphics2D g2d, Point2D.Double stationPoint, Point2D.Double neighborPoint, double halfBundleWidth) {
        AffineTransform originalTransform = g2d.getTransform();
        double dx = neighborPoint.x - stationPoint.x;
        double dy = neighborPoint.y - stationPoint.y;
        g2d.translate(stationPoint.x, stationPoint.y);
        g2d.rotate(Math.atan2(dy, dx) + Math.PI / 2);

        float capsuleHeight = lineWidth + 1;
        // The same outline width rule as markOutline.
        float strokeWidth = Math.max(0.1f, lineWidth * 0.1f);
        // The capsule length matches markShapes: the bundle width plus 1.5 line widths plus 2.
        double capsuleLength = halfBundleWidth * 2 + lineWidth * 1.5 + 2;
        RoundRectangle2D.Float capsule = new RoundRectangle2D.Float(
                (float)(-capsuleLength / 2), -capsuleHeight / 2,
                (float)capsuleLength, capsuleHeight, capsuleHeight, capsuleHeight);

        g2d.setColor(Color.WHITE);
        g2d.fill(capsule);
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(strokeWidth));
        g2d.draw(capsule);
        g2d.setTransform(originalTransform);
    }

    private Map.Entry<Leg, Set<PtLine>> findDominantLegForStation(Station station) {
        return legToLinesMap.entrySet()
                .stream()
                .filter(entry -> entry.getKey().s1.equals(station) || entry.getKey().s2.equals(station))
                .max(Comparator
                        .<Map.Entry<Leg, Set<PtLine>>>comparingInt(entry -> entry.getValue().size())
                        .thenComparing(entry -> (entry.getKey().s1.equals(station) ? entry.getKey().s2 : entry.getKey().s1).name))
                .orElse(null);
    }

    private boolean isAttributeLabel() { return !"Stop Name".equals(stopLabel) && !"Stop ID".equals(stopLabel); }

    private void showStationInfo(Station station) {
        String info = station.stops.stream().map(s -> "<b>ID:</b> " + s.getId() + " | <b>Name:</b> " + s.getPtStopName() + (isAttributeLabel() ? " | <b>" + stopLabel + ":</b> " + SchematicStopLabel.label(s, stopLabel) : "")).collect(Collectors.joining("<br>"));
        JOptionPane.showMessageDialog(this, "<html><h2>Station: " + station.label(stopLabel) + "</h2>Represents " + station.stops.size() + " facility/facilities:<br><hr>" + info, "Station Information", JOptionPane.INFORMATION_MESSAGE);
    }
}
