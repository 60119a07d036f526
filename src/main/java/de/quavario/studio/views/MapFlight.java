package de.quavario.studio.views;

public final class MapFlight {

  /** One map position: a centre point and a zoom scale. */
  public record Pose(double centerX, double centerY, double scale) {}

  /** How many travel distances the viewport spans at the top of an arc flight. */
  static final double ARC_SCREEN_WIDTHS_PER_TRAVEL = 1.5;

  private final Pose from;
  private final Pose to;
  /**
   * How much the log-zoom is pulled down at the midpoint (always &le; 0, zero when not in arc
   * mode). Logarithmic, because zoom is multiplicative.
   */
  private final double arcLogScaleDip;

  /**
   * @param arc dip the zoom towards the middle of the flight
   * @param viewportWidthPx the map's drawable width, used to size that dip
   */
  public MapFlight(Pose from, Pose to, boolean arc, double viewportWidthPx) {
    this.from = from;
    this.to = to;
    double dip = 0.0;
    if (arc && viewportWidthPx > 0.0) {
      double travel =
          Math.hypot(to.centerX() - from.centerX(), to.centerY() - from.centerY());
      if (travel > 0.0) {
        // Example: a 1200 px viewport and a travel of 400 units give 1200 / (400 * 1.5) = 2.0 as
        // the scale wanted at the midpoint.
        double wantedScale = viewportWidthPx / (travel * ARC_SCREEN_WIDTHS_PER_TRAVEL);
        // The midpoint of the straight path is the geometric mean of both scales, so the dip is
        // measured in log space against it.
        double midLog = 0.5 * (Math.log(safe(from.scale())) + Math.log(safe(to.scale())));
        // Only ever dip further: never zoom in beyond the straight interpolation.
        dip = Math.min(0.0, Math.log(wantedScale) - midLog);
      }
    }
    this.arcLogScaleDip = dip;
  }

  /** @param t 0 == at the start of the fly-over, 1 == at its end */
  public Pose poseAt(double t) {
    double e = easeInOut(t);
    double x = from.centerX() + (to.centerX() - from.centerX()) * e;
    double y = from.centerY() + (to.centerY() - from.centerY()) * e;
    // The sine term is zero at e = 0 and e = 1, so the flight still starts and ends exactly on
    // both poses.
    double logScale =
        Math.log(safe(from.scale())) * (1.0 - e)
            + Math.log(safe(to.scale())) * e
            + arcLogScaleDip * Math.sin(Math.PI * e);
    return new Pose(x, y, Math.exp(logScale));
  }

  /**
   * Ease-in-out: accelerate out of a view, cruise, decelerate into the next. Keeps the path
   * C1-continuous with the holds on either side of it.
   */
  static double easeInOut(double t) {
    // Clamping keeps t outside [0,1] from overshooting the end poses.
    t = Math.max(0.0, Math.min(1.0, t));
    // Hermite smoothstep: 3t^2 - 2t^3
    return t * t * (3.0 - 2.0 * t);
  }

  /**
   * Keeps Math.log finite for a zero or negative scale; such a scale is treated as 1e-12.
   */
  private static double safe(double scale) {
    return Math.max(1e-12, scale);
  }
}
