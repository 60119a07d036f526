/*
 * Draws public transport trips as a time-distance graph in a Swing panel, with distance along a
 * reference route on the horizontal axis and clock time on the vertical axis. setReferenceRoute
 * rebuilds everything: processRoutes lays the reference route's stops out by cumulative link
 * length, then turns each departure of every route into (distance, time) points for the stops it
 * shares with that axis. paintComponent projects those points through an affine transform built
 * from the shared scale and translate fields. The mouse handlers change those fields for panning
 * and zooming, while clampTranslation and frameView keep the data in view; hovering near a segment
 * shows its line and route as a tooltip.
 */
package de.quavario.studio.transit.timeDistanceGraph;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkRoute;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TimeDistanceGraphPanel extends JPanel {

	private final List<PtRoute> allRoutes;
	private final Map<Id<PtRoute>, PtLine> routeToLineMap;
	private final Network network;

	private final List<RouteData> routeDataList;
	/**
	 * Reference stops in travel order, each with its cumulative distance in meters; the first stop
	 * is always at 0.
	 */
	private final List<AxisStop> axisStops;
	/**
	 * Built once in the constructor, so a line that is not among routeToLineMap's values is
	 * painted gray.
	 */
	private final Map<Id<PtLine>, Color> lineColors;

	// --- View State Variables ---
	private double minDataX = 0.0;
	/**
	 * Data bounds, in meters for X and seconds for Y, are set by processRoutes and read by wheel
	 * zoom and clampTranslation.
	 */
	private double maxDataX = 0.0;
	private double minDataY = 0.0;
	private double maxDataY = 0.0;
	private float lineWidth = 5.0f;
	/**
	 * A data point maps to screen as translateX + x * scaleX; after frameView, scaleY is negative
	 * so later times sit higher.
	 */
	private double scaleX = 1.0, scaleY = 1.0, translateX = 0.0, translateY = 0.0;
	private Point lastMousePoint;
	/**
	 * "Stop ID" and "Stop Name" select built-in labels; any other value is used as an attribute
	 * key in getStopLabel.
	 */
	private String stopLabelAttribute = "Stop Name";

	/**
	 * Groups the trips of one route under that route's line.
	 */
	private static class RouteData {
		final PtLine line;
		final List<TripData> trips = new ArrayList<>();
		RouteData(PtLine line) { this.line = line; }
	}

	public void setLineWidth(float width) {
		// Also widens the hover hit radius, since mouseMoved derives it from lineWidth.
		this.lineWidth = Math.max(0.5f, width);
		repaint();
	}

	/**
	 * One departure's plotted points, in the order its stops matched the axis.
	 */
	private static class TripData {
		final PtRoute route;
		final List<Point2D.Double> points = new ArrayList<>();
		TripData(PtRoute route) { this.route = route; }
	}
	
	private static class AxisStop {
		final PtStopFacility stopFacility;
		final double distance;
		AxisStop(PtStopFacility stopFacility, double distance) { this.stopFacility = stopFacility; this.distance = distance; }
	}

	public TimeDistanceGraphPanel(List<PtRoute> allRoutes, Map<Id<PtRoute>, PtLine> routeToLineMap, Network network) {
		this.allRoutes = allRoutes;
		this.routeToLineMap = routeToLineMap;
		this.network = network;
		this.routeDataList = new ArrayList<>();
		this.axisStops = new ArrayList<>();
		this.lineColors = generateLineColors(routeToLineMap.values());
		setBackground(Color.WHITE);
		setupMouseHandlers();
	}

	public void setStopLabelAttribute(String attribute) {
		this.stopLabelAttribute = attribute;
		repaint();
	}

	/**
	 * Both lists are cleared first, so a null or unusable reference route leaves an empty graph.
	 * Framing is queued with invokeLater so it runs after pending Swing events.
	 */
	public void setReferenceRoute(PtRoute referenceRoute) {
		axisStops.clear();
		routeDataList.clear();
		processRoutes(referenceRoute);
		SwingUtilities.invokeLater(this::frameView);
	}

	private Map<Id<PtLine>, Color> generateLineColors(Collection<PtLine> lines) {
		Map<Id<PtLine>, Color> colors = new HashMap<>();
		// Sorting the distinct IDs gives a fixed line order, and hues are spread evenly: with 4
		// lines, the hues are 0, 0.25, 0.5 and 0.75.
		List<Id<PtLine>> sortedLines = lines.stream().map(PtLine::getId).distinct().sorted().collect(Collectors.toList());
		for (int i = 0; i < sortedLines.size(); i++) {
			colors.put(sortedLines.get(i), Color.getHSBColor((float) i / sortedLines.size(), 0.85f, 0.9f));
		}
		return colors;
	}

	private void processRoutes(PtRoute referenceRoute) {
		if (allRoutes.isEmpty() || referenceRoute == null) return;
		
		NetworkRoute networkRoute = referenceRoute.getNetworkRoute();
		if (networkRoute == null) {
			JOptionPane.showMessageDialog(this, "The reference route has no network path defined.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Start link, inner links and end link, in travel order.
		List<Id<Link>> refLinkIds = new ArrayList<>();
		if (networkRoute.getStartLinkId() != null) refLinkIds.add(networkRoute.getStartLinkId());
		if (networkRoute.getLinkIds() != null) refLinkIds.addAll(networkRoute.getLinkIds());
		if (networkRoute.getEndLinkId() != null) refLinkIds.add(networkRoute.getEndLinkId());
		
		double currentDistance = 0.0;
		List<PtRouteStop> referenceStops = referenceRoute.getPtRouteStops();
		if (referenceStops.isEmpty()) return;
		
		axisStops.add(new AxisStop(referenceStops.get(0).getPtStopFacility(), 0.0));
		
		// Each segment's start link is searched from where the previous segment ended, so a link
		// that the route passes twice is matched in order.
		int linkSearchFrom = 0;

		for (int i = 0; i < referenceStops.size() - 1; i++) {
			PtRouteStop segmentStartStop = referenceStops.get(i);
			PtRouteStop segmentEndStop = referenceStops.get(i + 1);
			Id<Link> startLinkOfSegment = segmentStartStop.getPtStopFacility().getLinkId();
			Id<Link> endLinkOfSegment = segmentEndStop.getPtStopFacility().getLinkId();
			
			int startIndexInRoute = -1;
			for (int s = linkSearchFrom; s < refLinkIds.size(); s++) {
				if (refLinkIds.get(s).equals(startLinkOfSegment)) {
					startIndexInRoute = s;
					break;
				}
			}

			int endIndexInRoute = -1;
			if (startIndexInRoute != -1) {
				for (int s = startIndexInRoute + 1; s < refLinkIds.size(); s++) {
					if (refLinkIds.get(s).equals(endLinkOfSegment)) {
						endIndexInRoute = s;
						break;
					}
				}
			}

			// Lengths run from the start stop's link up to, but not including, the end stop's
			// link. With links A=100, B=200 and C=300 and stops on A and C, 300 m is added. If
			// either link is not found, the end stop gets the previous stop's distance.
			if (startIndexInRoute != -1 && endIndexInRoute != -1) {
				for (int j = startIndexInRoute; j < endIndexInRoute; j++) {
					Link link = network.getLinks().get(refLinkIds.get(j));
					if (link != null) {
						currentDistance += link.getLengthMeters();
					}
				}
				linkSearchFrom = endIndexInRoute;
			} 
			axisStops.add(new AxisStop(segmentEndStop.getPtStopFacility(), currentDistance));
		}
		
		List<java.util.Map.Entry<Id<PtStopFacility>, Double>> orderedStopDistances = new ArrayList<>();
		for(AxisStop as : axisStops) {
			orderedStopDistances.add(java.util.Map.entry(as.stopFacility.getId(), as.distance));
		}

		for (PtRoute route : allRoutes) {
			RouteData rd = new RouteData(routeToLineMap.get(route.getId()));
			for (PtDeparture departure : route.getPtDepartures().values()) {
				TripData trip = new TripData(route);
				// Matches only move forward along the axis, so stops that are off the axis or lie
				// behind the last match are skipped. A trip in the opposite direction matches just
				// one stop and draws no segment.
				int refIndex = 0;
				for (PtRouteStop routeStop : route.getPtRouteStops()) {
					Id<PtStopFacility> stopId = routeStop.getPtStopFacility().getId();
					for(int k = refIndex; k < orderedStopDistances.size(); k++) {
						if (orderedStopDistances.get(k).getKey().equals(stopId)) {
							double dist = orderedStopDistances.get(k).getValue();
							// A stop with no departure offset, such as the last stop, is plotted at
							// its arrival offset; with neither, at the trip's departure time.
							double time = departure.getDepartureTime() + routeStop.getDepartureTimeOffset().orElse(routeStop.getArrivalTimeOffset().orElse(0.0));
							trip.points.add(new Point2D.Double(dist, time));
							refIndex = k + 1;
							break;
						}
					}
				}
				// A single-point trip is kept for the bounds, but it produces no segment.
				if (!trip.points.isEmpty()) rd.trips.add(trip);
			}
			if (!rd.trips.isEmpty()) routeDataList.add(rd);
		}

		if (!axisStops.isEmpty() && !routeDataList.isEmpty()) {
			minDataX = 0.0;
			maxDataX = axisStops.get(axisStops.size() - 1).distance;
			minDataY = routeDataList.stream().flatMap(rd -> rd.trips.stream()).flatMap(t -> t.points.stream()).mapToDouble(p -> p.y).min().orElse(0.0);
			maxDataY = routeDataList.stream().flatMap(rd -> rd.trips.stream()).flatMap(t -> t.points.stream()).mapToDouble(p -> p.y).max().orElse(24 * 3600.0);
		}
	}

	private void setupMouseHandlers() {
		MouseAdapter adapter = new MouseAdapter() {
			@Override public void mousePressed(MouseEvent e) { lastMousePoint = e.getPoint(); }
			@Override public void mouseDragged(MouseEvent e) {
				// Ignores a drag that no press was seen for.
				if (lastMousePoint == null) return;
				translateX += e.getX() - lastMousePoint.getX();
				translateY += e.getY() - lastMousePoint.getY();
				clampTranslation();
				lastMousePoint = e.getPoint();
				repaint();
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				final int padding = 75;
				// When zooming out and the data already fits inside the padded panel, the view is
				// reframed instead of shrinking further.
				if (e.getPreciseWheelRotation() > 0) { 
					double currentDataWidthOnScreen = (maxDataX - minDataX) * scaleX;
					double currentDataHeightOnScreen = (maxDataY - minDataY) * Math.abs(scaleY);
					
					if (currentDataWidthOnScreen <= getWidth() - 2*padding && 
						currentDataHeightOnScreen <= getHeight() - 2*padding) {
						frameView(); 
						return;
					}
				}

				// Each wheel step changes the scale by a factor of 1.1.
				double zoom = e.getPreciseWheelRotation() < 0 ? 1.1 : 1 / 1.1;
				Point p = e.getPoint();

				double newScaleX = scaleX * zoom;
				double newScaleY = scaleY * zoom;

				// These are the scales at which the data span exactly fills the panel less 75 px
				// on each side; zooming below them snaps to frameView.
				double minScaleX = (double)(getWidth() - 2*padding) / (maxDataX - minDataX);
				double minScaleY = -(double)(getHeight() - 2*padding) / (maxDataY - minDataY);

				if (newScaleX < minScaleX || Math.abs(newScaleY) < Math.abs(minScaleY)) {
					frameView();
				} else {
					scaleX = newScaleX;
					scaleY = newScaleY;
					// Keeps the data point under the cursor fixed. With translateX=100, p.x=300
					// and zoom=1.1, translateX becomes 80, and the point that was 200 px from the
					// origin is now 220 px from it, which is still 300.
					translateX = p.x - (p.x - translateX) * zoom;
					translateY = p.y - (p.y - translateY) * zoom;
					clampTranslation();
					repaint();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				AffineTransform tx = getTransform();
				Point2D.Double screenP1 = new Point2D.Double(), screenP2 = new Point2D.Double();
				String tooltip = null;
				// With the default width of 5, a segment counts as hit within 6.5 px.
				double hitRadius = lineWidth / 2.0 + 4.0;

				// Routes are scanned in reverse because later routes are painted on top, so the
				// first hit is the visible one.
				for (int i = routeDataList.size() - 1; i >= 0; i--) {
					RouteData rd = routeDataList.get(i);
					for (TripData trip : rd.trips) {
						for (int j = 0; j < trip.points.size() - 1; j++) {
							tx.transform(trip.points.get(j), screenP1);
							tx.transform(trip.points.get(j + 1), screenP2);
							double dist = Line2D.ptSegDist(screenP1.x, screenP1.y, screenP2.x, screenP2.y, p.x, p.y);
							if (dist <= hitRadius) {
								tooltip = "<html><div style='padding:3px;'><b>Line:</b> " + rd.line.getId() + "<br><b>Route:</b> " + trip.route.getId() + "</div></html>";
								break;
							}
						}
						if (tooltip != null) break;
					}
					if (tooltip != null) break;
				}

				// The tooltip is only set when its text changes.
				if (tooltip != null && !tooltip.equals(getToolTipText())) {
					setToolTipText(tooltip);
				} else if (tooltip == null && getToolTipText() != null) {
					setToolTipText(null);
				}
			}
		};
		// One adapter serves all three listener kinds; the wheel handler needs its own
		// registration.
		addMouseListener(adapter);
		addMouseMotionListener(adapter);
		addMouseWheelListener(adapter);
	}

	private void clampTranslation() {
		if (axisStops.isEmpty() || routeDataList.isEmpty() || getWidth() < 1) return;

		final int padding = 100;
		// The right end of the data may not move left of width-50, and its left end may not move
		// right of 100 px. If both cannot hold, the left end is pinned at 100 px.
		double minTx = (getWidth() - padding/2) - maxDataX * scaleX;
		double maxTx = padding - minDataX * scaleX;
		if (minTx <= maxTx) {
			translateX = Math.max(minTx, Math.min(maxTx, translateX));
		} else {
			translateX = maxTx;
		}
		
		// Because scaleY is negative, the earliest time must stay at or below height-100 and the
		// latest at or above 50 px. Otherwise, the earliest time is pinned at height-100.
		double minTy = (getHeight() - padding) - minDataY * scaleY;
		double maxTy = padding/2 - maxDataY * scaleY;
		if (minTy <= maxTy) {
			translateY = Math.max(minTy, Math.min(maxTy, translateY));
		} else {
			translateY = minTy;
		}
	}

	/**
	 * Fits all data in the panel with 100 px left and bottom margins and 50 px right and top. For
	 * example, with width 1150 and a 10000 m axis, scaleX is 0.1 and the last stop lands at 1100
	 * px.
	 */
	void frameView() {
		if (axisStops.isEmpty() || routeDataList.isEmpty() || getWidth() < 1) return;

		double minX = 0;
		double maxX = axisStops.get(axisStops.size() - 1).distance;
		double minY = routeDataList.stream().flatMap(rd -> rd.trips.stream()).flatMap(t -> t.points.stream()).mapToDouble(p -> p.y).min().orElse(0.0);
		double maxY = routeDataList.stream().flatMap(rd -> rd.trips.stream()).flatMap(t -> t.points.stream()).mapToDouble(p -> p.y).max().orElse(24 * 3600.0);

		int padding = 100;
		double dataWidth = maxX - minX;
		double dataHeight = maxY - minY;

		// A single stop, or identical times everywhere, would otherwise divide by zero.
		if (dataWidth <= 0) dataWidth = 1;
		if (dataHeight <= 0) dataHeight = 1;

		this.scaleX = (getWidth() - 1.5 * padding) / dataWidth;
		this.scaleY = (getHeight() - 1.5 * padding) / dataHeight;
		this.scaleY = -this.scaleY; 
		
		this.translateX = padding - minX * this.scaleX;
		this.translateY = getHeight() - padding - minY * this.scaleY;
		
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (routeDataList.isEmpty()) return;

		// Paints on a copy of the graphics context, which is disposed at the end.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		try {
			// Inverting the corners gives the visible data range for the gridlines. If the
			// transform cannot be inverted, the axes are skipped and the trips are still drawn.
			Point2D viewTopLeft = getTransform().inverseTransform(new Point(0,0), null);
			Point2D viewBottomRight = getTransform().inverseTransform(new Point(getWidth(), getHeight()), null);
			drawAxes(g2d, viewTopLeft, viewBottomRight);
		} catch (Exception e) {
		}
		
		// Points are transformed by hand rather than set on g2d, so the stroke width stays in
		// pixels at any zoom.
		AffineTransform tx = getTransform();
		g2d.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Point2D.Double screenP1 = new Point2D.Double(), screenP2 = new Point2D.Double();

		for (RouteData rd : routeDataList) {
			g2d.setColor(lineColors.getOrDefault(rd.line.getId(), Color.GRAY));
			for (TripData trip : rd.trips) {
				for (int i = 0; i < trip.points.size() - 1; i++) {
					tx.transform(trip.points.get(i), screenP1);
					tx.transform(trip.points.get(i + 1), screenP2);
					g2d.draw(new Line2D.Double(screenP1, screenP2));
				}
			}
		}
		g2d.dispose();
	}

	private void drawAxes(Graphics2D g2d, Point2D viewTopLeft, Point2D viewBottomRight) throws Exception {
		final AffineTransform worldTx = getTransform();
		FontMetrics fm = g2d.getFontMetrics();
		final int yAxisPad = 80;
		final int xAxisPad = 60;

		// With a negative scaleY, the top-left corner holds the larger time, so the values are
		// ordered here.
		double minTime = Math.min(viewTopLeft.getY(), viewBottomRight.getY());
		double maxTime = Math.max(viewTopLeft.getY(), viewBottomRight.getY());
		double interval = calculateTimeInterval(maxTime - minTime);
		// Starts at the interval multiple at or below the visible top. With minTime=3725 and
		// interval 600, the first gridline is at 3600.
		for (double t = Math.floor(minTime / interval) * interval; t <= maxTime; t += interval) {
			Point screenPt = (Point) worldTx.transform(new Point2D.Double(0, t), new Point());
			if (screenPt.y > 0 && screenPt.y < getHeight()) {
				String label = MStudioTimeFormatUtils.writeTime(t);
				g2d.setColor(Color.LIGHT_GRAY);
				g2d.drawLine(yAxisPad, screenPt.y, getWidth(), screenPt.y);
				g2d.setColor(Color.DARK_GRAY);
				// Right-aligns the time label 5 px left of the gridline start and roughly centers
				// it vertically.
				g2d.drawString(label, yAxisPad - fm.stringWidth(label) - 5, screenPt.y + fm.getAscent() / 2);
			}
		}
		
		// Starts far left so the first visible stop always gets a label.
		int lastLabelX = -1000;
		for (AxisStop axisStop : axisStops) {
		    Point screenPt = (Point) worldTx.transform(new Point2D.Double(axisStop.distance, 0), new Point());
		    if (screenPt.x > yAxisPad && screenPt.x < getWidth()) {
		        g2d.setColor(Color.LIGHT_GRAY);
		        g2d.drawLine(screenPt.x, 0, screenPt.x, getHeight() - xAxisPad);
		        
		        String label = getStopLabel(axisStop.stopFacility);
		        
	            Rectangle2D labelBounds = fm.getStringBounds(label, g2d);
	            // Rotated labels take up their text height horizontally, so a label closer than
	            // that height plus 10 px to the previous one is skipped; its gridline is still
	            // drawn.
	            if (screenPt.x > lastLabelX + labelBounds.getHeight() + 10) {
	                g2d.setColor(Color.DARK_GRAY);
	                AffineTransform original = g2d.getTransform();
	                // Anchors the text 5 px below the gridline end and rotates it to read upward;
	                // half the ascent centers it on the gridline.
	                g2d.translate(screenPt.x + fm.getAscent()/2.0, getHeight() - xAxisPad + 5);
	                g2d.rotate(-Math.PI / 2.0);
	                g2d.drawString(label, 0, 0);
	                g2d.setTransform(original);
	                lastLabelX = screenPt.x;
	            }
		    }
		}
	}

	/**
	 * Translating before scaling gives screen = translate + scale * data.
	 */
	private AffineTransform getTransform() {
		AffineTransform at = new AffineTransform();
		at.translate(translateX, translateY);
		at.scale(scaleX, scaleY);
		return at;
	}

	private String getStopLabel(PtStopFacility stop) {
        if ("Stop ID".equals(stopLabelAttribute)) {
            return stop.getId().toString();
        } else if ("Stop Name".equals(stopLabelAttribute)) {
            // Falls back to the stop ID when there is no name, and likewise below when the
            // attribute is absent.
            return stop.getPtStopName() != null ? stop.getPtStopName() : stop.getId().toString();
        } else {
            Object attr = stop.getAttributes().getAttribute(stopLabelAttribute);
            return attr != null ? attr.toString() : stop.getId().toString();
        }
    }

	/**
	 * Takes the visible span in seconds and returns a gridline step in seconds: for example, a
	 * 7200 s span gets 900 s steps, giving eight gridlines.
	 */
	private double calculateTimeInterval(double range) {
		if (range <= 300) return 30;
		if (range <= 600) return 60;
		if (range <= 1800) return 300;
		if (range <= 3600) return 600;
		if (range <= 7200) return 900;
		if (range <= 14400) return 1800;
		if (range <= 43200) return 3600;
		return 7200;
	}
}
