/*
 * Draws an animated splash screen: a background network of 16 jittered grid nodes with particles
 * drifting along it, and an icon tile on which a route line is revealed while a circle and a
 * triangle slide in from outside, followed by a title and a version line. A Swing Timer created in
 * the constructor drives everything. startAnimation records the start time and starts the timer.
 * Each tick runs updateAnimation, which builds nodes and particles once the panel has a size,
 * advances the particles, turns elapsed time into eased progress values stored in fields, and
 * calls repaint. paintComponent only reads those fields, and the timer stops itself after
 * animationDuration.
 */
package de.quavario.studio;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.io.Serial;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Ein Splash-Panel mit animierten Elementen, das die Animation selbst verwaltet.
 * Es nutzt ein Timer-Objekt, um Bewegungen für Partikel, Route und Symbole
 * zu steuern und das Panel neu zu zeichnen.
 */

public class SplashPanel extends JPanel {

	@Serial
	private static final long serialVersionUID = 1L;
	// --- Animations-Management ---
    private final Timer animationTimer; // Der interne Timer
    /**
     * Set by startAnimation; updateAnimation measures elapsed time from it, so the timer has to be
     * started through that method.
     */
    private long startTime;
	private final int animationDuration = 2800; // Gesamtdauer in ms

	/**
	 * Eased route progress in 0..1, written by updateAnimation and read by paintComponent; while
	 * it is 0 no route and no stop is drawn.
	 */
	private float routeRevealProgress = 0f;

	// --- Positionen der Symbole (für die animierten Teile) ---
	private float circleX, circleY;
	/**
	 * Together with circleX/circleY, the current top-left corners of the two moving symbols in
	 * icon coordinates, interpolated each tick between the START_ and FINAL_ constants.
	 */
	private float triangleX, triangleY;

	// --- Partikel ---
	private final Particle[] particles;
	private final int NUM_PARTICLES = 30;

	// --- Status-Flag ---
	private boolean isInitialized = false;

	// --- Konstanten ---
    private static final float SCALE_FACTOR = 2.2f;
	/**
	 * paintComponent centres a square of this edge length, so all icon coordinates below lie in
	 * 0..ICON_SIZE.
	 */
	private static final int ICON_SIZE = 211;

	private static final Color SYMBOL_COLOR = new Color(0x006699);
	private static final Color BACKGROUND_COLOR_LIGHT = new Color(0x2D87B9);
	private static final Color GRID_COLOR = SYMBOL_COLOR;
	private static final int STROKE_WIDTH = 17;

	// Werte für das schwebende Netzwerk-Raster
	private static final int NUM_NETWORK_NODES = 16;
	private static final int NETWORK_GRID_COLS = 4;
	/**
	 * Static, so all instances share it; initializeEffects fills it with one jittered point per
	 * grid cell in row-major order, and the entries stay null until then, which is why particles
	 * are only created afterwards.
	 */
	private static final Point[] NETWORK_NODES = new Point[NUM_NETWORK_NODES];

	// Konstanten für Start- und Endpunkte der Symbole
	private static final int FINAL_CIRCLE_X = 44, FINAL_CIRCLE_Y = 44;
	private static final int FINAL_TRIANGLE_X = 123, FINAL_TRIANGLE_Y = 39;
	/**
	 * The start points lie one ICON_SIZE outside the tile, the circle above it and the triangle to
	 * its left, so each symbol slides in along a single axis.
	 */
	private static final int START_CIRCLE_X = 44, START_CIRCLE_Y = -ICON_SIZE;
	private static final int START_TRIANGLE_X = -ICON_SIZE, START_TRIANGLE_Y = 39;
	// Konstanten für die absoluten Punkte der Route (relativ zum Icon)
	private static final int[] ROUTE_X_POINTS = { 66, 92, 154, 173 };
	/**
	 * Four stops form three segments, and drawRevealingRoute splits its progress evenly across
	 * them.
	 */
	private static final int[] ROUTE_Y_POINTS = { 173, 114, 140, 88 };

	private static final int STOP_SIZE = 26;

	/**
	 * Konstruktor, der das Panel initialisiert und den Animations-Timer erstellt.
	 */
	public SplashPanel() {
		this.setBackground(SYMBOL_COLOR);
		this.setBorder(BorderFactory.createLineBorder(new Color(0x3298CB), 1));
		setPreferredSize(new Dimension(420, 320));

		// Only the array is allocated here; the particles need the network nodes, which depend on
		// the panel size and are built on a later timer tick.
		particles = new Particle[NUM_PARTICLES];

		// Startpositionen der animierten Symbole festlegen
		circleX = START_CIRCLE_X; circleY = START_CIRCLE_Y;
		triangleX = START_TRIANGLE_X; triangleY = START_TRIANGLE_Y;

		// Erstelle den Timer, der jede ~16ms (ca. 60 FPS) die updateAnimation() Methode aufruft.
		this.animationTimer = new Timer(16, e -> updateAnimation());
	}

	/**
	 * Innere Klasse zur Repräsentation eines einzelnen Netzwerk-Partikels.
	 */
	private static class Particle {
		float x, y;
		float lastX, lastY;
		/**
		 * Fraction 0..1 along the current path; update adds speed each tick, so one path lasts
		 * 1/speed ticks, about 67 to 200 ticks for the speed range set in the constructor.
		 */
		float progress;
		float speed;
		float alpha;
		/**
		 * Heading in degrees used for drawing; 90 is added because the drawn triangle points to
		 * negative y, so the direction angle plus 90 turns its tip along the motion.
		 */
		float rotation;
		int size;
		/**
		 * Triangles walk from node to node along grid edges in straight lines, while circles fly
		 * quadratic Bézier curves between two random distinct nodes.
		 */
		boolean isTriangle;

		Point startNode, endNode, controlNode;
		/**
		 * Used only by triangles: the index of the node they are heading to, from which the next
		 * neighbours are chosen.
		 */
		int currentNodeIndex;

		private final Random rand;

		Particle(Random random) {
			this.rand = random;
			progress = 0;
			// Random ranges: speed 0.005 to 0.015 per tick, size 6 to 17 px, alpha 0.2 to 0.7.
			speed = 0.005f + rand.nextFloat() * 0.010f;
			size = 6 + rand.nextInt(12);
			isTriangle = rand.nextBoolean();
			alpha = 0.2f + rand.nextFloat() * 0.5f;

			if (isTriangle) {
				this.currentNodeIndex = rand.nextInt(NETWORK_NODES.length);
			}

			assignNewPath();
			// assignNewPath resets progress to 0, so the random start point is set after it; this
			// keeps particles from all starting on a node.
			progress = rand.nextFloat();
			updatePosition();
			this.lastX = this.x;
			this.lastY = this.y;
		}

		void assignNewPath() {
			if (isTriangle) {
				if (endNode == null) {
					// The first walk starts at the random index chosen in the constructor, and
					// later walks continue from the previous end node, so the path stays
					// continuous.
					startNode = NETWORK_NODES[currentNodeIndex];
				} else {
					startNode = endNode;
				}

				int[] neighbors = new int[4];
				int count = 0;
				// Neighbours in the 4-column grid: node 5 (row 1, col 1) has 4, 6, 1 and 9, while
				// node 0 has only 1 and 4.
				int row = currentNodeIndex / NETWORK_GRID_COLS;
				int col = currentNodeIndex % NETWORK_GRID_COLS;

				if (col > 0) neighbors[count++] = currentNodeIndex - 1;
				if (col < NETWORK_GRID_COLS - 1 && currentNodeIndex + 1 < NETWORK_NODES.length) neighbors[count++] = currentNodeIndex + 1;
				if (row > 0) neighbors[count++] = currentNodeIndex - NETWORK_GRID_COLS;
				if (currentNodeIndex + NETWORK_GRID_COLS < NETWORK_NODES.length) neighbors[count++] = currentNodeIndex + NETWORK_GRID_COLS;

				if (count > 0) {
					int nextIndex = neighbors[rand.nextInt(count)];
					currentNodeIndex = nextIndex;
					endNode = NETWORK_NODES[nextIndex];
				} else {
					endNode = startNode;
				}
				controlNode = null;

			} else {
				int startIndex = rand.nextInt(NETWORK_NODES.length);
				int endIndex;
				// Redraws until the end differs from the start, so a circle never gets a
				// zero-length path; this needs at least two nodes.
				do {
					endIndex = rand.nextInt(NETWORK_NODES.length);
				} while (endIndex == startIndex);

				startNode = NETWORK_NODES[startIndex];
				endNode = NETWORK_NODES[endIndex];

				int midX = (startNode.x + endNode.x) / 2;
				int midY = (startNode.y + endNode.y) / 2;
				int variance = 200;
				// The control point is the midpoint shifted by -100..99 on each axis, which bends
				// the curve.
				controlNode = new Point(midX + rand.nextInt(variance) - variance / 2, midY + rand.nextInt(variance) - variance / 2);
			}
			progress = 0;
		}

		void updatePosition() {
			if (isTriangle) {
				x = startNode.x + (endNode.x - startNode.x) * progress;
				y = startNode.y + (endNode.y - startNode.y) * progress;
			} else {
				float t = progress;
				float oneMinusT = 1 - t;
				// Quadratic Bézier (1-t)²·start + 2(1-t)t·control + t²·end, which equals the start
				// node at t=0 and the end node at t=1.
				x = oneMinusT * oneMinusT * startNode.x + 2 * oneMinusT * t * controlNode.x + t * t * endNode.x;
				y = oneMinusT * oneMinusT * startNode.y + 2 * oneMinusT * t * controlNode.y + t * t * endNode.y;
			}
		}

		void update() {
			lastX = x;
			lastY = y;

			progress += speed;
			if (progress >= 1.0f) {
				// On reaching the end a new path starts at progress 0, and any overshoot beyond 1
				// is dropped.
				assignNewPath();
			}
			updatePosition();
			float dx = x - lastX;
			float dy = y - lastY;
			// Keeps the previous rotation when the particle barely moved, so a standstill does not
			// snap it to atan2(0,0)+90.
			if (Math.abs(dx) > 0.01 || Math.abs(dy) > 0.01) {
				rotation = (float) Math.toDegrees(Math.atan2(dy, dx)) + 90;
			}
		}
	}

	/**
	 * Initialisiert die Raster-Knoten und Partikel. Wird erst aufgerufen, wenn die Panelgröße bekannt ist.
	 */
	private void initializeEffects() {
		// Returns without setting isInitialized while the panel has no size, so updateAnimation
		// retries on the next tick.
		if (getWidth() <= 0 || getHeight() <= 0) return;

		Random rand = new Random();
		// 16 nodes in 4 columns give 4 rows; at the preferred 420×320 size each cell is 105×80 px.
		int rows = (int) Math.ceil((double) NUM_NETWORK_NODES / NETWORK_GRID_COLS);
		int cellWidth = getWidth() / NETWORK_GRID_COLS;
		int cellHeight = getHeight() / rows;

		for (int i = 0; i < NUM_NETWORK_NODES; i++) {
			int row = i / NETWORK_GRID_COLS;
			int col = i % NETWORK_GRID_COLS;
			// Each node lands at a random point inside its own cell, so neighbours stay roughly in
			// grid order.
			int x = col * cellWidth + rand.nextInt(cellWidth);
			int y = row * cellHeight + rand.nextInt(cellHeight);
			NETWORK_NODES[i] = new Point(x, y);
		}

		for (int i = 0; i < NUM_PARTICLES; i++) {
			particles[i] = new Particle(rand);
		}
		isInitialized = true;
	}

	/**
	 * Startet die Animation.
	 */
	public void startAnimation() {
		this.startTime = System.currentTimeMillis();
		this.animationTimer.start(); // Startet den internen Timer
	}

	/**
	 * Diese Methode wird jede ~16ms vom Timer aufgerufen.
	 * Sie berechnet die neuen Positionen aller animierten Elemente.
	 */
	private void updateAnimation() {
		// Built here rather than in the constructor because getWidth and getHeight are 0 until the
		// panel is laid out.
		if (!isInitialized) {
			initializeEffects();
		}

		long elapsedTime = System.currentTimeMillis() - this.startTime;
		// Clamped to 1 so the final frame lands exactly on the end positions; after 1400 ms it is
		// 0.5.
		float overallProgress = Math.min(1.0f, (float) elapsedTime / animationDuration);

		// 1. Partikel aktualisieren
		if(isInitialized) {
			for (Particle p : particles) {
				p.update();
			}
		}

		// 2. Progress für die einzelnen animierten Teile berechnen
		float routeProgress = Math.max(0, Math.min(1, (overallProgress - 0.1f) / 0.6f));
		routeRevealProgress = easeInOut(routeProgress);

		// The symbols move between 30% and 90% of the total time, overlapping the route reveal,
		// and after that they rest at their final positions.
		float movementProgress = Math.max(0, Math.min(1, (overallProgress - 0.3f) / 0.6f));
		float easedMovementProgress = easeInOut(movementProgress);

		// 3. Positionen der beweglichen Symbole aktualisieren
		circleX = START_CIRCLE_X + (FINAL_CIRCLE_X - START_CIRCLE_X) * easedMovementProgress;
		circleY = START_CIRCLE_Y + (FINAL_CIRCLE_Y - START_CIRCLE_Y) * easedMovementProgress;
		triangleX = START_TRIANGLE_X + (FINAL_TRIANGLE_X - START_TRIANGLE_X) * easedMovementProgress;
		triangleY = START_TRIANGLE_Y + (FINAL_TRIANGLE_Y - START_TRIANGLE_Y) * easedMovementProgress;

		// 4. Das Panel zum Neuzeichnen auffordern
		repaint();

		// 5. Timer stoppen, wenn die Animation abgeschlossen ist
		if (overallProgress >= 1.0f) {
			// The final tick has already requested a repaint with all progress values at 1, so the
			// last frame shows the end state.
			this.animationTimer.stop();
		}
	}

	/**
	 * Zeichnet das gesamte Panel-Aussehen. Wird vom Timer über repaint() aufgerufen.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Works on a copy so the transform, composite and stroke changes below stay out of the
		// caller's Graphics; the copy is disposed at the end.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// 1. Hintergrund füllen
		g2d.setColor(BACKGROUND_COLOR_LIGHT);
		g2d.fillRect(0, 0, getWidth(), getHeight());

		// 2. Animierte Netzwerk-Elemente zeichnen
		if (isInitialized) {
			drawNetworkGrid(g2d);
			drawNetworkParticles(g2d);
		}

		// 3. Icon zentriert positionieren
		int panelCenterX = getWidth() / 2;
		// The icon is centred horizontally and raised 35 px to leave room for the text; at 420×320
		// the translation is (105, 20).
		int panelCenterY = (getHeight() / 2) - 35;
		g2d.translate(panelCenterX - (ICON_SIZE / 2), panelCenterY - (ICON_SIZE / 2));

		// 4. Das Icon zeichnen
		// 4.1 Hintergrundkachel zeichnen
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		g2d.setColor(SYMBOL_COLOR);
		int arc = 70;
		g2d.fillRoundRect(17, 17, 176, 176, arc, arc);

		// 4.2 Weiße Symbole und die Route darauf zeichnen
		g2d.setColor(Color.WHITE);

		// Route zeichnen (darunter)
		drawRevealingRoute(g2d, routeRevealProgress);

		// Animierte Kreis- und Dreieck-Symbole zeichnen (mit neuer Position)
		drawAnimatedSymbols(g2d);

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		// 5. Transformation für das Icon rückgängig machen
		g2d.translate(-(panelCenterX - (ICON_SIZE / 2)), -(panelCenterY - (ICON_SIZE / 2)));

		// 6. Text zeichnen
		drawText(g2d);

		g2d.dispose();

	}

	/**
	 * Zeichnet die Verbindungslinien des Raster-Netzwerks.
	 */
	private void drawNetworkGrid(Graphics2D g) {
		g.setColor(GRID_COLOR);
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
		// Each node is joined to its right neighbour, except in the last column, and to the node
		// below it.
		g.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

		for (int i = 0; i < NUM_NETWORK_NODES; i++) {
			Point p1 = NETWORK_NODES[i];
			// (i + 1) % 4 != 0 skips the wrap from the end of one row to the start of the next.
			if ((i + 1) % NETWORK_GRID_COLS != 0 && i + 1 < NUM_NETWORK_NODES) {
				Point p2 = NETWORK_NODES[i + 1];
				g.drawLine(p1.x, p1.y, p2.x, p2.y);
			}
			if (i + NETWORK_GRID_COLS < NUM_NETWORK_NODES) {
				Point p2 = NETWORK_NODES[i + NETWORK_GRID_COLS];
				g.drawLine(p1.x, p1.y, p2.x, p2.y);
			}
		}
	}

	/**
	 * Zeichnet die Partikel-Elemente (Kreise und Dreiecke).
	 */
	private void drawNetworkParticles(Graphics2D g) {
		for (Particle p : particles) {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, p.alpha));
			g.setColor(Color.WHITE);

			// Each particle is translated and rotated about its own centre, then the saved
			// transform is restored so the next particle starts from the unrotated one.
			java.awt.geom.AffineTransform oldTransform = g.getTransform();
			g.translate(p.x, p.y);
			g.rotate(Math.toRadians(p.rotation));

			if (p.isTriangle) {
				int s = p.size;
				java.awt.Polygon triangle = new java.awt.Polygon();
				// Tip at (0, -0.8s), pointing to negative y, and base at y = 0.4s.
				triangle.addPoint(0, (int)(-s * 0.8));
				triangle.addPoint((int)(-s * 0.4), (int)(s * 0.4));
				triangle.addPoint((int)(s * 0.4), (int)(s * 0.4));
				g.fill(triangle);
			} else {
				g.fillOval(-p.size / 2, -p.size / 2, p.size, p.size);
			}
			g.setTransform(oldTransform);
		}
	}

	private void drawRevealingRoute(Graphics2D g, float progress) {
		if (progress <= 0) return;
		g.setStroke(new BasicStroke(STROKE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		Path2D.Float path = new Path2D.Float();
		path.moveTo(ROUTE_X_POINTS[0], ROUTE_Y_POINTS[0]);

		int totalSegments = ROUTE_X_POINTS.length - 1;
		// Four points give three segments of 1/3 each.
		float segmentLength = 1.0f / totalSegments;

		for (int i = 0; i < totalSegments; i++) {
			if (progress > (i + 1) * segmentLength) {
				path.lineTo(ROUTE_X_POINTS[i + 1], ROUTE_Y_POINTS[i + 1]);
			} else {
				// For progress 0.5, segment 0 is complete and segment 1 is half done, so the line
				// ends at (123, 127), midway between (92, 114) and (154, 140).
				float progressInSegment = (progress - i * segmentLength) / segmentLength;
				float currentX = ROUTE_X_POINTS[i] + (ROUTE_X_POINTS[i + 1] - ROUTE_X_POINTS[i]) * progressInSegment;
				float currentY = ROUTE_Y_POINTS[i] + (ROUTE_Y_POINTS[i + 1] - ROUTE_Y_POINTS[i]) * progressInSegment;
				path.lineTo(currentX, currentY);
				break;
			}
		}
		g.draw(path);
		int offset = STOP_SIZE / 2;
		for (int i = 0; i < ROUTE_X_POINTS.length; i++) {
			// A stop square appears once the line has reached it; at progress 0.5 stops 0 and 1
			// are shown.
			if (progress >= i * segmentLength) {
				g.fillRect(ROUTE_X_POINTS[i] - offset, ROUTE_Y_POINTS[i] - offset, STOP_SIZE, STOP_SIZE);
			}
		}
	}

	/**
	 * Zeichnet nur die animierten Kreis- und Dreieck-Symbole.
	 */
	private void drawAnimatedSymbols(Graphics2D g) {
		// The circle is a 52 px disc and the triangle a right-pointing 52×44 px wedge, both placed
		// by their top-left corners.
		g.fillOval((int) circleX, (int) circleY, 52, 52);		// Zeichne das Dreieck mit Polygon
		int[] xPoints = { (int) triangleX, (int) triangleX + 52, (int) triangleX };
		int[] yPoints = { (int) triangleY, (int) triangleY + 22, (int) triangleY + 44 };
		g.fillPolygon(xPoints, yPoints, 3);
	}
	
	 private void drawText(Graphics2D g2d) {
	        final int LEFT_MARGIN = 25;
	        final int RIGHT_MARGIN = 25;

	        // Konstanten für die Schattenfarbe und den Versatz
	        final Color SHADOW_COLOR = new Color(0, 0, 0, 0); 
	        final int SHADOW_OFFSET = 2; // Versatz des Schattens in Pixeln

	        // --- Haupttitel mit Schatteneffekt ---
	        String title = "QuavaRio";
	        Font titleFont = new Font("SansSerif", Font.BOLD, 28);
	        g2d.setFont(titleFont);

	        // 1. Zeichne den Schatten (um den Versatz verschoben)
	        g2d.setColor(SHADOW_COLOR);
	        g2d.drawString(title, LEFT_MARGIN + SHADOW_OFFSET, getHeight() - 40 + SHADOW_OFFSET);

	        // 2. Zeichne den eigentlichen Text (weiß) an der Originalposition
	        g2d.setColor(Color.WHITE);
	        // The title baseline sits 40 px above the bottom edge, and the version text shares
	        // that baseline.
	        g2d.drawString(title, LEFT_MARGIN, getHeight() - 40);

	        // --- Versionsnummer ---
	        String version = getClass().getPackage().getImplementationVersion();
	        if (version == null) {
	            version = "Running from IDE";
	        } else {
	            version = "v" + version;
	        }

	        g2d.setFont(new Font("SansSerif", Font.PLAIN, 12));
	        g2d.setColor(Color.WHITE);
	        FontMetrics fm = g2d.getFontMetrics();
	        int versionWidth = fm.stringWidth(version);
	        // Right-aligned: the measured width is subtracted so the text ends 25 px from the
	        // right edge.
	        g2d.drawString(version, getWidth() - versionWidth - RIGHT_MARGIN, getHeight() - 40);
	    }

	private float easeInOut(float t) {
		// Cubic ease-in-out on 0..1, slow at both ends and symmetric around 0.5; t=0.25 gives
		// 0.0625 and t=0.75 gives 0.9375.
		return t < 0.5 ? 4 * t * t * t : 1 - (float)Math.pow(-2 * t + 2, 3) / 2;
	}
}
