package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerTrain;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class QuavaRioPainter {
	private final QuavaRioPanel panel;

	/**
	 * Builds a GeneralPath for a train by connecting the tail, the end nodes of all
	 * occupied links except the last one, and the head.
	 *
	 * @param train           The renderable train containing position and link information.
	 * @param getDisplayCoord A function to map world coordinates to display coordinates.
	 * @return A GeneralPath representing the train's shape, or null if data is invalid.
	 */
	private GeneralPath buildTrainPath(TrainStatesProcessing.RenderableTrain train,
                                        Function<MStudioCoord, MStudioCoord> getDisplayCoord) {

		List<Id<Link>> occupiedLinks = train.occupiedLinks();
		Network network = panel.getNetwork();

		// A null result tells callers to draw a straight tail-to-head line instead.
		if (occupiedLinks == null || occupiedLinks.isEmpty() || network == null) {
			// Fallback handled by caller
			return null;
		}

		GeneralPath trainPath = new GeneralPath();

		// 1. Start at the tail end of the train
		MStudioCoord tailDisplay = getDisplayCoord.apply(train.tail());
		trainPath.moveTo(tailDisplay.getX(), tailDisplay.getY());

		// 2. Trace through all occupied links except the last one
		for (int i = 0; i < occupiedLinks.size() - 1; i++) {
			// Link ids not found in the network are skipped, so the path cuts straight to the next
			// known node.
			Link currentLink = network.getLinks().get(occupiedLinks.get(i));
			if (currentLink != null) {
				// Draw to the "toNode" of this occupied link
				MStudioCoord toNodeCoord = getDisplayCoord.apply(currentLink.getToNode().getCoord());
				trainPath.lineTo(toNodeCoord.getX(), toNodeCoord.getY());
			}
		}

		// 3. End at the head of the train
		MStudioCoord headDisplay = getDisplayCoord.apply(train.head());
		trainPath.lineTo(headDisplay.getX(), headDisplay.getY());

		return trainPath;
	}

	/**
	 * Renders the current states of all trains onto the provided Graphics2D context.
	 * <p>
	 * This method retrieves the train positions from the {@link TrainStatesProcessing}
	 * manager for the panel's current simulation time. Selected trains are first drawn
	 * with a yellow highlight, then every visible train is drawn using the colors and
	 * widths provided by the {@link StylerTrain}, and its label is queued and flushed.
	 * </p>
	 *
	 * @param g2d             The {@link Graphics2D} context to use for drawing.
	 * @param getDisplayCoord A function to map world coordinates to display coordinates.
	 */
	private void paintTrainStates(Graphics2D g2d, Function<MStudioCoord, MStudioCoord> getDisplayCoord) {
		TrainStatesProcessing trainStatesManager = panel.getTrainStatesManager();
		StylerTrain trainStyler = panel.getTrainStyler();
		Set<Id<Vehicle>> selectedTrainIds = panel.getSelectionModel().getSelectedTrainIds();

		// Pre-checks for manager/styler and toggle state
		if (!panel.getDrawTrainStates() || trainStatesManager == null || trainStyler == null) {
			return;
		}
		// Fetch the train positions at the current time
		List<TrainStatesProcessing.RenderableTrain> trainsToDraw = trainStatesManager.getTrainPositionsAtTime(panel.getCurrentTime());
		// With no trains, the method returns before flushLabels, so labels queued elsewhere are
		// not flushed by this call.
		if (trainsToDraw.isEmpty()) {
			return;
		}

		float baseTrainWidth = (float) panel.getTrainWidth();
		for (TrainStatesProcessing.RenderableTrain train : trainsToDraw) {
			// This pass runs before the body pass, so the doubled-width yellow stroke stays
			// visible as an outline around each selected train's normal body.
			if (selectedTrainIds.contains(train.id())) {
				StyleRule rule = trainStyler.getRuleForTrain(train);
				// Only an explicit FALSE hides a train. A null visibility counts as visible.
				if (Boolean.FALSE.equals(rule.getVisible())) continue;

				Double widthFromRule = rule.getWidth();
				// A missing width means a factor of 1.0. A negative factor falls back to the base
				// width instead of scaling it. Example: base 4 with factor 1.5 gives 6, and with
				// -2 gives 4.
				double widthNotNull = widthFromRule != null ? widthFromRule : 1.0;
				float finalWidth = widthNotNull >= 0 ? (float)(baseTrainWidth * widthNotNull) : baseTrainWidth;

				g2d.setColor(Color.YELLOW); // Use a bright, contrasting color
				// Make it thicker to create a visible outline, and stand out
				g2d.setStroke(new BasicStroke(finalWidth * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

				GeneralPath trainPath = buildTrainPath(train, getDisplayCoord);

				if (trainPath != null) {
					g2d.draw(trainPath);
				} else {
					MStudioCoord headDisplay = getDisplayCoord.apply(train.head());
					MStudioCoord tailDisplay = getDisplayCoord.apply(train.tail());
					g2d.draw(new Line2D.Double(tailDisplay.getX(), tailDisplay.getY(), headDisplay.getX(), headDisplay.getY()));
				}
			}
		}

		// --- First Pass: Draw all train bodies ---
		for (TrainStatesProcessing.RenderableTrain train : trainsToDraw) {
			// The style rule is fetched again here, so a selected train is highlighted and drawn
			// with the same visibility and width decisions.
			StyleRule rule = trainStyler.getRuleForTrain(train);
			if (Boolean.FALSE.equals(rule.getVisible())) continue;

			Color trainColor = rule.getColor();
			Double widthFromRule = rule.getWidth();
			double widthNotNull = widthFromRule != null ? widthFromRule : 1.0;
			float finalWidth = widthNotNull >= 0 ? (float)(baseTrainWidth * widthNotNull) : baseTrainWidth;

			g2d.setColor(trainColor);
			g2d.setStroke(new BasicStroke(finalWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

			GeneralPath trainPath = buildTrainPath(train, getDisplayCoord);

			if (trainPath != null) {
				g2d.draw(trainPath);
			} else {
				MStudioCoord headDisplay = getDisplayCoord.apply(train.head());
				MStudioCoord tailDisplay = getDisplayCoord.apply(train.tail());
				g2d.draw(new Line2D.Double(tailDisplay.getX(), tailDisplay.getY(), headDisplay.getX(), headDisplay.getY()));
			}

			// --- Label Calculation for THIS train ---
			MStudioCoord headDisplay = getDisplayCoord.apply(train.head());
			MStudioCoord tailDisplay = getDisplayCoord.apply(train.tail());

			// Get the center point for the label
			Point2D.Double center = new Point2D.Double((tailDisplay.getX() + headDisplay.getX()) / 2.0, (tailDisplay.getY() + headDisplay.getY()) / 2.0);

			// Get the angle of the straight line between head and tail
			double angle = Math.atan2(headDisplay.getY() - tailDisplay.getY(), headDisplay.getX() - tailDisplay.getX());

			// Queue the label for this train
			drawLabel(g2d, rule, train, center, angle, finalWidth * 10.0f);
		}

		// --- Second Pass: Draw all labels on top ---
		flushLabels();
	}

    /**
     * The clock is drawn centred at (x, y) with diameter size. The transform, stroke and
     * antialiasing hint are restored at the end. The color, font and rendering-quality hint are
     * left changed.
     */
    public void drawAnalogClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // --- 1. Time Calculation ---
        double secondsOnly = totalSeconds % 60;
        // The cast truncates toward zero, so a negative totalSeconds gives negative minutes. The %
        // results are then negative too, and the angles run counter-clockwise.
        int currentMinute = (int) (totalSeconds / 60);
        // The minute value comes from the integer minute, so the minute hand jumps once per
        // minute. The hour hand below creeps smoothly, because it divides the integer minute by
        // 60.0.
        double displayMinutes = currentMinute % 60;
        double displayHours = (currentMinute / 60.0) % 12;

        // Dividing by 58.5 rather than 60 makes the second hand sweep a full turn in 58.5 s. From
        // 58.5 s up to 60 s, progress is at least 1.0, so the hand waits at 12 o'clock. Example:
        // 29.25 s gives progress 0.5, pointing straight down.
        double secondHandProgress = secondsOnly / 58.5;
        double secondAngle = (secondHandProgress >= 1.0) ? -Math.PI / 2 : (2 * Math.PI * secondHandProgress) - Math.PI / 2;

        // Subtracting 15 minutes (or 3 hours below) turns Java's 3 o'clock zero angle into a 12
        // o'clock zero angle. Example: 0 minutes gives -π/2, pointing up.
        double minuteAngle = (2 * Math.PI * (displayMinutes - 15)) / 60;
        double hourAngle = (2 * Math.PI * (displayHours - 3)) / 12;

        // --- 2. Coordinate Setup ---
        // Translate to clock center
        g.translate(x, y);
        int radius = size / 2;

        // --- 3. Draw Clock Face ---
        // A. The "Paper" Face (Solid white circle to cover the gray panel background)
        float tickEndRadius = radius;
        // The face extends 4% of size beyond the tick radius, so the tick ends stay inside the
        // white disc and its outline.
        float faceRadius = radius + (size*.04f);

        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-faceRadius, -faceRadius, faceRadius * 2, faceRadius * 2));
        g.setColor(Color.GRAY.brighter());
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.025f)));
        g.draw(new Ellipse2D.Double(-faceRadius, -faceRadius, faceRadius * 2, faceRadius * 2));

        // B. The Tick Marks (ending at the clock radius)
        g.setColor(Color.BLACK);
        for (int i = 0; i < 60; i++) {
            double angle = 2 * Math.PI * i / 60;

            // This ensures the ring stays anchored to the size parameter
            double startX, startY;
            // Every fifth tick is an hour mark, drawn longer and thicker. The Math.max floors keep
            // small clocks legible.
            if (i % 5 == 0) {
                g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.035f)));
                double startD = tickEndRadius - (size * .1);
                startX = startD * Math.cos(angle);
                startY = startD * Math.sin(angle);
            } else {
                g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.015f)));
                double startD = tickEndRadius - (size * .03);
                startX = startD * Math.cos(angle);
                startY = startD * Math.sin(angle);
            }
            double endX = tickEndRadius * Math.cos(angle);
            double endY = tickEndRadius * Math.sin(angle);
            g.draw(new Line2D.Double(startX, startY, endX, endY));
        }

        // C. AM/PM Indicator
        double hourOfDay = (totalSeconds / 3600.0) % 24;
        String ampmText = hourOfDay < 12 ? "a.m." : "p.m.";
        g.setFont(new Font("SansSerif", Font.BOLD, (int)(size * 0.125)));
        FontMetrics fm = g.getFontMetrics();
        int textWidth = fm.stringWidth(ampmText);
        g.drawString(ampmText, -textWidth / 2, radius / 2);

        // --- 4. Draw Hands (Size-scalable) ---

        // Hour Hand (Solid Black)
        g.setStroke(new BasicStroke(Math.max(1.5f, size * 0.055f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        int hLen = (int)(radius * 0.65);
        int hBack = (int)(radius * 0.15);
        g.draw(new Line2D.Double(
                -hBack * Math.cos(hourAngle), -hBack * Math.sin(hourAngle),
                hLen * Math.cos(hourAngle), hLen * Math.sin(hourAngle)
        ));

        // Minute Hand (Solid Black - Thinner)
        g.setStroke(new BasicStroke(Math.max(1.2f, size * 0.05f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        int mLen = (int)(radius * 0.92);
        int mBack = (int)(radius * 0.20);
        g.draw(new Line2D.Double(
                -mBack * Math.cos(minuteAngle), -mBack * Math.sin(minuteAngle),
                mLen * Math.cos(minuteAngle), mLen * Math.sin(minuteAngle)
        ));

        // Second Hand (Red)
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(Math.max(1.0f, size * 0.018f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        int sLen = (int)(radius * 0.70);
        int sBack = (int)(radius * 0.18);
        // The tip is rounded to int so the end of the line and the red dot drawn below share the
        // same point.
        int endXSh = (int)(sLen * Math.cos(secondAngle));
        int endYSh = (int)(sLen * Math.sin(secondAngle));
        g.draw(new Line2D.Double(
                -sBack * Math.cos(secondAngle), -sBack * Math.sin(secondAngle),
                endXSh, endYSh
        ));

        // Circle at the second hand tip
        double pivotRadius = Math.max(1.5, size * 0.045);
        g.fill(new Ellipse2D.Double(endXSh - pivotRadius, endYSh - pivotRadius, pivotRadius * 2, pivotRadius * 2));

        // Restore state
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    /**
     * This clock has no tick ring, only four markers at 12, 3, 6 and 9, with hours and minutes
     * moving smoothly. Like the others, it restores the transform, stroke and antialiasing, but
     * not the color.
     */
    public void drawBauhausClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Time
        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        double hourAngle = 2 * Math.PI * (hours / 12) - Math.PI / 2;
        double minuteAngle = 2 * Math.PI * (minutes / 60) - Math.PI / 2;

        // Coordinates
        g.translate(x, y);
        int radius = size / 2;

        // --- 1. Face (Off-White / Bone) ---
        g.setColor(new Color(245, 243, 235));
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // --- 2. Geometric Markers (Orthogonal) ---
        g.setColor(new Color(40, 40, 40));
        for (int i = 0; i < 4; i++) {
            // i = 0 gives -π/2, which is 12 o'clock. Each step turns a quarter clockwise in screen
            // coordinates.
            double angle = i * (Math.PI / 2) - (Math.PI / 2);
            int markLen = (int) (radius * 0.15);
            int markW = (int) (size * 0.04);

            // Position marks slightly inside the edge
            double startX = (radius - markLen) * Math.cos(angle);
            double startY = (radius - markLen) * Math.sin(angle);
            double endX = (radius - size*.02) * Math.cos(angle);
            double endY = (radius - size*.02) * Math.sin(angle);

            // The BasicStroke width is an int here, truncated from size * 0.04.
            g.setStroke(new BasicStroke(markW, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            g.draw(new Line2D.Double(startX, startY, endX, endY));
        }

        // --- 3. Hands (Black and Deep Blue) ---
        // Hour Hand: Black, chunky, centered

        double lwC = 0.06;
        double lwD = 0.04;
        g.setColor(Color.BLACK);
        double hHandLen = radius * 0.6;
        g.setStroke(new BasicStroke((float)(size * lwC), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(new Line2D.Double(0, 0, hHandLen * Math.cos(hourAngle), hHandLen * Math.sin(hourAngle)));

        // Minute Hand: Deep Blue, longer
        g.setColor(new Color(20, 40, 100)); // Deep Blue
        double mHandLen = radius * 0.9;
        g.setStroke(new BasicStroke((float)(size * lwD), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(new Line2D.Double(0, 0, mHandLen * Math.cos(minuteAngle), mHandLen * Math.sin(minuteAngle)));

        // --- 4. Climbing Dot Seconds Hand ---
        double secondAngleRad = 2 * Math.PI * (seconds / 60.0) - (Math.PI / 2);
        double dotDist = radius * 0.75;

        double dotX = dotDist * Math.cos(secondAngleRad);
        double dotY = dotDist * Math.sin(secondAngleRad);
        double dotR = size * 0.04;

        g.setColor(new Color(200, 30, 30)); // Bauhaus Red
        g.fill(new Ellipse2D.Double(dotX - dotR, dotY - dotR, dotR * 2, dotR * 2));

        // --- 5. Center Pivot (Simple Black Dot) ---
        g.setColor(Color.BLACK);
        g.fill(new Ellipse2D.Double(-size * 0.02, -size * 0.02, size * 0.04, size * 0.04));

        // Restore
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    public void drawChronometerClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.translate(x, y);
        int radius = size / 2;

        // --- 1. Face ---
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(1f));
        g.draw(new Ellipse2D.Double(-radius, -radius, size, size));

        // --- 2. Tick Marks ---
        for (int i = 0; i < 300; i++) {
            double angle = 2 * Math.PI * i / 300;
            double len;
            float weight;

            if (i % 25 == 0) { // Major
                len = size * 0.10;
                weight = 2.0f;
            } else if (i % 5 == 0) { // Minor
                len = size * 0.06;
                weight = 1.0f;
            } else { // Micro
                len = size * 0.03;
                weight = 0.5f;
            }

            // Ticks end at 95% of the radius, leaving a margin inside the 1px rim.
            double rOut = radius * 0.95;
            double rIn = rOut - len;
            g.setStroke(new BasicStroke(weight));
            g.draw(new Line2D.Double(rOut * Math.cos(angle), rOut * Math.sin(angle),
                    rIn * Math.cos(angle), rIn * Math.sin(angle)));
        }

        // --- 3. Time Unit Calculation ---
        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        // Angles (adjusted by -PI/2 to start at 12 o'clock)
        double hAngle = (2 * Math.PI * (hours / 12)) - (Math.PI / 2);
        double mAngle = (2 * Math.PI * (minutes / 60)) - (Math.PI / 2);
        double sAngle = (2 * Math.PI * (seconds / 60)) - (Math.PI / 2);


        // --- 4. Hands ---
        g.setColor(Color.BLACK);
        // Hour
        g.setStroke(new BasicStroke((float)(size*.03)));
        g.draw(new Line2D.Double(-radius * 0.15 * Math.cos(hAngle), -radius * 0.15 * Math.sin(hAngle),
                radius * 0.6 * Math.cos(hAngle), radius * 0.6 * Math.sin(hAngle)));
        // Minute
        g.setStroke(new BasicStroke((float)(size*.02)));
        g.draw(new Line2D.Double(-radius * 0.15 * Math.cos(mAngle), -radius * 0.15 * Math.sin(mAngle),
                radius * 0.9 * Math.cos(mAngle), radius * 0.9 * Math.sin(mAngle)));
        // Second
        g.setColor(new Color(200, 0, 0));
        g.setStroke(new BasicStroke((float)(size*.01)));
        g.draw(new Line2D.Double(-radius * 0.20 * Math.cos(sAngle), -radius * 0.20 * Math.sin(sAngle),
                radius * 0.95 * Math.cos(sAngle), radius * 0.95 * Math.sin(sAngle)));

        g.fill(new Ellipse2D.Double((-(size*.015)), (-(size*.015)), (size*.03), size*.03));

        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }

    public void drawSectorClock(Graphics2D g, double totalSeconds, int x, int y, int size) {
        AffineTransform oldTransform = g.getTransform();
        Stroke oldStroke = g.getStroke();
        Object oldAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g.translate(x, y);
        int radius = size / 2;

        // Time Units
        double hours = (totalSeconds / 3600.0) % 12;
        double minutes = (totalSeconds / 60.0) % 60;
        double seconds = totalSeconds % 60;

        // Arc extents (Negative number means Clockwise)
        // 12 o'clock is 90 degrees in Java Graphics
        double hExt = -(hours / 12.0) * 360.0;
        double mExt = -(minutes / 60.0) * 360.0;
        double sExt = -(seconds / 60.0) * 360.0;

        // Background Face
        g.setColor(new Color(230, 230, 230));
        g.fill(new Ellipse2D.Double(-radius, -radius, size, size));

        // Draw Hour Sector (Largest / Outer)
        g.setColor(new Color(100, 150, 255, 100)); // Translucent Blue
        g.fill(new Arc2D.Double(-radius, -radius, size, size, 90, hExt, Arc2D.PIE));

        // Draw Minute Sector (Middle)
        int mRad = (int)(radius * 0.75);
        g.setColor(new Color(50, 100, 200, 150)); // Stronger Blue
        g.fill(new Arc2D.Double(-mRad, -mRad, mRad * 2, mRad * 2, 90, mExt, Arc2D.PIE));

        // Draw Second Sector (Innermost)
        int sRad = (int)(radius * 0.40);
        g.setColor(new Color(20, 50, 150, 200)); // Deepest Blue
        g.fill(new Arc2D.Double(-sRad, -sRad, sRad * 2, sRad * 2, 90, sExt, Arc2D.PIE));

        // Boundary Lines
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(2f));
        g.draw(new Ellipse2D.Double(-radius, -radius, size, size));
        g.draw(new Ellipse2D.Double(-mRad, -mRad, mRad * 2, mRad * 2));
        g.draw(new Ellipse2D.Double(-sRad, -sRad, sRad * 2, sRad * 2));

        // Restore
        g.setTransform(oldTransform);
        g.setStroke(oldStroke);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
    }
}
