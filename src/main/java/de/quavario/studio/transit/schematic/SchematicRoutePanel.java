/*
 * Shows one transit route as a vertical schematic, with a sorted departure list beside it. The
 * constructor places a stop-drawing panel in the centre and a scrollable text list on the east
 * side. The drawing panel reads the route's stop list each time it is sized or painted. It draws
 * one line and then one marker per stop, 60 pixels apart, using the chosen label option for stop
 * names.
 */
package de.quavario.studio.transit.schematic;

import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Schematic panel for a public transport route.
 * Displays the route as a vertical sequence of stops on a fixed-spacing grid,
 * with the route's departures listed beside it.
 */
public class SchematicRoutePanel extends JPanel {

    private final PtRoute route;
    private final Color lineColor;
    /**
     * Label option passed to SchematicStopLabel.label; a stop whose chosen value is missing or
     * blank is labelled with its ID.
     */
    private final String stopLabel;

    public SchematicRoutePanel(PtRoute route, Color lineColor, String stopLabel) {
        this.route = route;
        this.lineColor = lineColor;
        this.stopLabel = stopLabel;

        setLayout(new BorderLayout(10, 10));
        setBackground(Color.WHITE);
        
        // Setup padding
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        DrawingPanel drawingPanel = new DrawingPanel();
        add(drawingPanel, BorderLayout.CENTER);

        // Add a text area showing departures
        JTextArea departuresArea = new JTextArea();
        departuresArea.setEditable(false);
        departuresArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        departuresArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // Departures are sorted by time, one per line; for example times 3600 and 1800 list 1800
        // first.
        StringBuilder depStr = new StringBuilder("Departures:\n\n");
        route.getPtDepartures().values().stream()
             .sorted(Comparator.comparing(PtDeparture::getDepartureTime))
             .forEach(d -> depStr.append(formatTime(d.getDepartureTime())).append("\n"));
             
        departuresArea.setText(depStr.toString());
        // Moves the caret back to the start after setText, so the scroll pane opens at the top of
        // the list.
        departuresArea.setCaretPosition(0);
        JScrollPane scrollPane = new JScrollPane(departuresArea);
        // Height 0 is ignored in practice, because BorderLayout stretches the east component to
        // the panel's full height; only the 150-pixel width counts.
        scrollPane.setPreferredSize(new Dimension(150, 0));
        add(scrollPane, BorderLayout.EAST);
    }

    /**
     * Negative, NaN or infinite seconds come back as "N/A" instead of a formatted time.
     */
    private String formatTime(double seconds) {
        return SchematicTimeFormat.format(seconds);
    }

    private class DrawingPanel extends JPanel {
        private static final int STOP_DIAMETER = 12;
        private static final int Y_SPACING = 60;

        DrawingPanel() {
            setBackground(Color.WHITE);
        }

        @Override
        public Dimension getPreferredSize() {
            // One spacing of margin above the first stop and below the last; for example 3 stops
            // give a height of 240.
            return new Dimension(400, (route.getPtRouteStops().size() + 1) * Y_SPACING);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int centerX = getWidth() / 2;
            int startY = Y_SPACING; // top margin

            // draw Vertical Line
            g2d.setColor(lineColor);
            g2d.setStroke(new BasicStroke(4f));
            // The line runs from the first stop's centre to the last; with 3 stops that is y=60 to
            // y=180.
            g2d.drawLine(centerX, startY, centerX, startY + (route.getPtRouteStops().size() - 1) * Y_SPACING);

            // draw Stops
            for (PtRouteStop stop : route.getPtRouteStops()) {
                
                // Draw station circles
                g2d.setColor(Color.WHITE);
                // The white fill is drawn after the route line, so each marker hides the line
                // behind it before its outline is added.
                g2d.fill(new Ellipse2D.Double(centerX - STOP_DIAMETER / 2.0, startY - STOP_DIAMETER / 2.0, STOP_DIAMETER, STOP_DIAMETER));
                g2d.setColor(Color.BLACK);
                g2d.setStroke(new BasicStroke(1.5f));
                g2d.draw(new Ellipse2D.Double(centerX - STOP_DIAMETER / 2.0, startY - STOP_DIAMETER / 2.0, STOP_DIAMETER, STOP_DIAMETER));

                // Draw label based on configured choice
                g2d.setFont(new Font("SansSerif", Font.BOLD, 14));
                String textLabel = SchematicStopLabel.label(stop.getPtStopFacility(), stopLabel);
                // The label baseline is set 5 pixels below the stop centre, so the 14-point text
                // sits about level with the marker.
                g2d.drawString(textLabel, centerX + 20, startY + 5);

                // Draw arrival and departure offsets
                g2d.setFont(new Font("SansSerif", Font.ITALIC, 12));
                g2d.setColor(Color.DARK_GRAY);
                String timeStr = "Arrival Offset: " + (stop.getArrivalTimeOffset().isDefined() ? MStudioTimeFormatUtils.writeTime(stop.getArrivalTimeOffset().inSeconds()) : "N/A");
                // The two offset lines at +25 and +42 stay within the 60-pixel spacing, so they do
                // not run into the next stop's label.
                g2d.drawString(timeStr, centerX + 20, startY + 25);

                timeStr = "Departure Offset: " + (stop.getDepartureTimeOffset().isDefined() ? MStudioTimeFormatUtils.writeTime(stop.getDepartureTimeOffset().inSeconds()) : "N/A");
                g2d.drawString(timeStr, centerX + 20, startY + 42);

                startY += Y_SPACING;
            }
        }
    }
}
