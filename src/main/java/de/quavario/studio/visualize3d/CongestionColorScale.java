package de.quavario.studio.visualize3d;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The congestion colour scale: a speed ratio in [0,1] mapped to a colour along a gradient of
 * stops (red &rarr; yellow &rarr; green by default).
 *
 * <p>The ratio is quantised to steps of {@value #QUANTUM} before mapping to a colour, so the
 * result shows bands rather than a smooth gradient.
 */
public final class CongestionColorScale {

  /** Ratio step the scale snaps each value to. */
  static final double QUANTUM = 0.05;

  /** One knot of the gradient: a ratio and the colour shown at it. */
  public record Stop(double ratio, Color color) {}

  /** The default scale: red (congested) &rarr; yellow (loaded) &rarr; green (free flow). */
  public static CongestionColorScale defaultScale() {
    return new CongestionColorScale(
        List.of(
            new Stop(0.0, new Color(220, 20, 60)),   // crimson red
            new Stop(0.5, new Color(255, 200, 0)),   // amber yellow
            new Stop(1.0, new Color(0, 190, 0))));   // green
  }

  private final List<Stop> stops;

  public CongestionColorScale(List<Stop> stops) {
    List<Stop> sorted = new ArrayList<>();
    for (Stop s : stops) {
      // Null stops, null colours and NaN ratios are silently dropped; ratios outside [0,1] are
      // clamped rather than rejected.
      if (s != null && s.color() != null && !Double.isNaN(s.ratio())) {
        sorted.add(new Stop(clamp01(s.ratio()), s.color()));
      }
    }
    if (sorted.isEmpty()) {
      throw new IllegalArgumentException("A colour scale needs at least one stop");
    }
    // colorFor relies on ascending order to find the surrounding pair of stops.
    sorted.sort(Comparator.comparingDouble(Stop::ratio));
    this.stops = List.copyOf(sorted);
  }

  public List<Stop> getStops() {
    return stops;
  }

  /**
   * The colour for one speed ratio. Clamps to [0,1], snaps to {@value #QUANTUM} (the banding),
   * then interpolates the gradient. A NaN ratio falls back to the top of the scale.
   */
  public Color colorFor(double speedRatio) {
    double r = Double.isNaN(speedRatio) ? 1.0 : clamp01(speedRatio);
    // Example: 0.33 / 0.05 = 6.6 rounds to 7, giving 0.35.
    r = Math.round(r / QUANTUM) * QUANTUM;
    Stop first = stops.get(0);
    if (r <= first.ratio()) {
      return first.color();
    }
    for (int i = 1; i < stops.size(); i++) {
      Stop hi = stops.get(i);
      if (r <= hi.ratio()) {
        Stop lo = stops.get(i - 1);
        double span = hi.ratio() - lo.ratio();
        // Two stops at the same ratio make a hard edge; the upper colour wins there.
        double f = span < 1e-12 ? 1.0 : (r - lo.ratio()) / span;
        return mix(lo.color(), hi.color(), f);
      }
    }
    // Only reached when the last stop's ratio is below 1 and r is above it.
    return stops.get(stops.size() - 1).color();
  }

  /**
   * Converts a relative speed loss to a speed ratio in [0,1]: {@code 1 - relLoss}, clamped. A
   * NaN or non-numeric input returns {@code NaN}.
   */
  public static double speedRatioFromRelativeLoss(Object speedDiffRel) {
    // Any Number type is accepted; nulls and other objects give NaN, which colorFor draws as the
    // top of the scale.
    if (speedDiffRel instanceof Number n) {
      double loss = n.doubleValue();
      if (Double.isNaN(loss)) {
        return Double.NaN;
      }
      return clamp01(1.0 - loss);
    }
    return Double.NaN;
  }

  private static Color mix(Color a, Color b, double f) {
    int red = (int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * f);
    int green = (int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f);
    int blue = (int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * f);
    return new Color(red, green, blue);
  }

  private static double clamp01(double v) {
    return Math.max(0.0, Math.min(1.0, v));
  }
}
