package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * 
 * Represents the current transformation (scale and translation) from the world
 * coordinate system to the screen (pixel) coordinate system of the
 * QuavaRioPanel. It ensures clean encapsulation of view-related logic.
 * 
 */
public class ViewState {

	// Central State / Scale & Translate (the position and zoom state)
	private double scale;
	private double translateX; // World X coordinate in the center
	private double translateY;

	/**
	 * Minimum allowed scale (zoom limit).
	 */
	private final double minScale;

	/**
	 * Maximum allowed scale (zoom limit).
	 */
	private final double maxScale;

	// Reference to the main panel is retained to query the panel dimensions
	private final QuavaRioPanel panel;

	/**
	 * Constructor used by QuavaRioPanel.
	 * 
	 * @param panel    The main application panel.
	 * @param minScale The minimal scale
	 * @param maxScale The maximal scale
	 */
	public ViewState(QuavaRioPanel panel, double minScale, double maxScale) {
		// Starts at scale 1 centred on the world origin; callers are expected to set the real view
		// afterwards.
		this.scale = 1.0;
		this.translateX = 0.0;
		this.translateY = 0.0;

		this.panel = panel;
		this.minScale = minScale;
		this.maxScale = maxScale;
	}

	// ------------------------------------------------------------------
	// Getter and setter for the current transform
	// ------------------------------------------------------------------

	/** Returns the current scale factor. */
	public double getScale() {
		return this.scale;
	}

	/** Returns the current X translation (center of the view in world coords). */
	public double getTranslateX() {
		return this.translateX;
	}

	/** Returns the current Y translation (center of the view in world coords). */
	public double getTranslateY() {
		return this.translateY;
	}

	/**
	 * Sets the new scale, enforcing the min/max limits set at construction.
	 * 
	 * @param scale The desired new scale factor.
	 */
	public void setScale(double scale) {
		// The clamp sits in the setter, so zoom and setTransform get the same limits.
		this.scale = Math.max(this.minScale, Math.min(scale, this.maxScale));
	}

	/**
	 * Sets the absolute transformation parameters.
	 * 
	 * @param newTranslateX The new X translation (world center).
	 * @param newTranslateY The new Y translation (world center).
	 * @param newScale      The new scale factor.
	 */
	public void setTransform(double newTranslateX, double newTranslateY, double newScale) {
		this.translateX = newTranslateX;
		this.translateY = newTranslateY;
		setScale(newScale); // Use the safe setter to check limits
	}

	// ------------------------------------------------------------------
	// Helper for view updates (Pan and Zoom logic)
	// ------------------------------------------------------------------

	/**
	 * Moves the view center by a given world delta.
	 * 
	 * @param dxWorld Change in X translation (world units).
	 * @param dyWorld Change in Y translation (world units).
	 */
	public void pan(double dxWorld, double dyWorld) {
		this.translateX += dxWorld;
		this.translateY += dyWorld;
	}

	/**
	 * Applies a zoom relative to a world center point.
	 * 
	 * @param factor          The multiplicative zoom factor (e.g., 1.1 to zoom in,
	 *                        0.9 to zoom out).
	 * @param zoomCenterWorld The center point of the zoom action in world
	 *                        coordinates.
	 */
	public void zoom(double factor, Point2D zoomCenterWorld) {

		double oldScale = this.scale;
		setScale(this.scale * factor); // Apply scale change and enforce min/max limits

		// Adjust translation to keep zoomCenterWorld fixed on the screen.
		// The view center (translateX/Y) must shift proportional to the zoom factor's
		// effect.
		if (zoomCenterWorld != null) {
			// Keeps the zoom point at the same screen position: its distance to the centre shrinks
			// by oldScale/newScale; for example zooming 2× toward a point 100 units away leaves it
			// 50 units away. The ratio uses the clamped scale, so a zoom stopped by a limit moves
			// nothing.
			this.translateX = zoomCenterWorld.getX() - (zoomCenterWorld.getX() - this.translateX) * (oldScale / this.scale);
			this.translateY = zoomCenterWorld.getY() - (zoomCenterWorld.getY() - this.translateY) * (oldScale / this.scale);
		}
	}

	/**
	 * Calculates the visible world area bounding box based on current scale,
	 * translation, and panel size.
	 * 
	 * @return Rectangle2D representing the visible bounds in world coordinates.
	 */
	public Rectangle2D getVisibleWorldArea() {
		// Falls die Fenstergröße noch nicht bekannt ist (z.B. beim Start), liefern wir
		// ein leeres Rechteck im Mittelpunkt.
		if (panel.getWidth() <= 0 || panel.getHeight() <= 0) {
			// With no panel size yet, the view centre is returned as a zero-size rectangle so
			// callers still get a position.
			return new Rectangle2D.Double(translateX, translateY, 0, 0);
		}

		// Echten Bildschirm-Ausschnitt auf den Geo-Boden abbilden (Screen To World)
		Point2D topLeftWorld = screenToWorld(new Point(0, 0));
		Point2D bottomRightWorld = screenToWorld(new Point(panel.getWidth(), panel.getHeight()));

		// Min/abs are needed because the Y flip puts the top-left screen corner at the largest
		// world Y.
		double minX = Math.min(topLeftWorld.getX(), bottomRightWorld.getX());
		double minY = Math.min(topLeftWorld.getY(), bottomRightWorld.getY());
		double width = Math.abs(topLeftWorld.getX() - bottomRightWorld.getX());
		double height = Math.abs(topLeftWorld.getY() - bottomRightWorld.getY());

		return new Rectangle2D.Double(minX, minY, width, height);
	}

	/**
	 * Zentriert die Ansicht auf die Box und zoomt so, dass sie mit etwas Rand
	 * vollständig sichtbar ist (Zoom to Fit).
	 */
	public void zoomToBox(Rectangle2D.Double worldRect) {
		// A degenerate box would give an infinite scale; the view is left unchanged.
		if (worldRect.getWidth() <= 1e-6 || worldRect.getHeight() <= 1e-6)
			return;
		if (panel.getWidth() <= 0 || panel.getHeight() <= 0)
			return;

		// Projiziere die Box auf das aktuelle Viewport-Rechteck
		this.translateX = worldRect.getCenterX();
		this.translateY = worldRect.getCenterY();

		// Scale = (Bildschirmbreite) / (Weltbreite)
		double scaleX = panel.getWidth() / worldRect.getWidth();
		double scaleY = panel.getHeight() / worldRect.getHeight();

		// Kleinerer Faktor, damit die Box ganz passt, mit 5 % Rand
		double newScale = Math.min(scaleX, scaleY) * 0.95;
		setScale(newScale);
	}

	// ------------------------------------------------------------------
	// Coordinate Conversions (MUST be here, as they rely on state)
	// ------------------------------------------------------------------

	/**
	 * Converts a point from screen coordinates (pixels) to world coordinates.
	 * Accounts for Y-axis inversion (Up is positive) and translation/scale of the
	 * panel.
	 * 
	 * @param p The point in screen coordinates.
	 * @return The point in world coordinates.
	 */
	public Point2D screenToWorld(Point2D p) {
		// Ensure panel dims are valid before calculating
		if (this.panel.getWidth() <= 0 || this.panel.getHeight() <= 0) {
			return new Point2D.Double(this.translateX, this.translateY);
		}

		// Calculate the horizontal and vertical distance of the pixel
		// from the center of the screen.
		// This distance is divided by the current zoom factor (scale)
		// to know how many world units that corresponds to.
		// Then add the center of the world to get the actual world coordinate.
		double worldX = this.translateX + (p.getX() - this.panel.getWidth() / 2.0) / this.scale;
		// The minus sign flips Y: screen Y grows downward, while world Y grows upward.
		double worldY = this.translateY - (p.getY() - this.panel.getHeight() / 2.0) / this.scale;

		return new Point2D.Double(worldX, worldY);
	}

	/**
	 * Converts a world coordinate directly to screen coordinates (pixels).
	 * 
	 * @param worldX The X coordinate in world units.
	 * @param worldY The Y coordinate in world units.
	 * @return The point in screen coordinates.
	 */
	public Point2D worldToScreen(double worldX, double worldY) {
		if (this.panel.getWidth() <= 0 || this.panel.getHeight() <= 0) {
			// Returns the origin instead of dividing by a zero-size panel; the result then does
			// not reflect the view.
			return new Point2D.Double(0, 0);
		}

		double screenX = (worldX - this.translateX) * this.scale + (double) this.panel.getWidth() / 2;
		double screenY = (worldY - this.translateY) * -this.scale + (double) this.panel.getHeight() / 2;

		return new Point2D.Double(screenX, screenY);
	}
	
	public Point2D worldToScreen(MStudioCoord coord) {
		return worldToScreen(coord.getX(), coord.getY());
	}

}
