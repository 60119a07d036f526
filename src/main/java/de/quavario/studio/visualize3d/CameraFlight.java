package de.quavario.studio.visualize3d;

import java.util.List;

/**
 * A scripted camera path: {@link CameraPose stations} visited in order.
 *
 * <p>The path is time-parameterized: every leg takes the same time, eased so take-off and
 * landing are smooth.
 *
 * <p>Yaw is bridged per leg across the short way around. In arc mode the camera pulls back in
 * the middle of a leg and comes in again (see {@link #ARC_DISTANCE_PER_TRAVEL}).
 */
public final class CameraFlight {

  /**
   * Camera distance wanted per unit of station-to-station ground travel at the middle of an arc
   * flight - the 3D counterpart of {@link
   * de.quavario.studio.views.MapFlight#ARC_SCREEN_WIDTHS_PER_TRAVEL}.
   */
  static final double ARC_DISTANCE_PER_TRAVEL = 0.9;

  private final CameraPose[] poses;
  private final double secondsPerLeg;
  private final boolean arc;

  /**
   * @param poses the stations in flying order, at least two
   * @param secondsPerLeg the time of one station-to-station leg, positive
   * @param arc true: lift the camera in the middle of each leg
   */
  public CameraFlight(List<CameraPose> poses, double secondsPerLeg, boolean arc) {
    if (poses == null || poses.size() < 2) {
      throw new IllegalArgumentException("A camera flight needs at least two poses");
    }
    // Written negated so NaN is rejected as well as zero and negatives.
    if (!(secondsPerLeg > 0.0)) {
      throw new IllegalArgumentException("secondsPerLeg must be positive: " + secondsPerLeg);
    }
    // Copied to an array so the yaw rewrite below does not touch the caller's list.
    this.poses = poses.toArray(new CameraPose[0]);
    this.secondsPerLeg = secondsPerLeg;
    this.arc = arc;
    // Bridge the yaw across the short way around, leg by leg.
    for (int i = 1; i < this.poses.length; i++) {
      CameraPose prev = this.poses[i - 1];
      CameraPose cur = this.poses[i];
      // Builds on prev's already-unwrapped yaw, so yaws accumulate past 360 and each leg turns
      // less than half a circle. Example: 350 then 10 becomes 350 then 370.
      double yaw = prev.yaw() + shortestAngleDelta(prev.yaw(), cur.yaw());
      this.poses[i] =
          new CameraPose(cur.pivotX(), cur.pivotY(), cur.pivotZ(), yaw, cur.pitch(), cur.distance());
    }
  }

  /** The time the whole flight takes. */
  public double getTotalSeconds() {
    return secondsPerLeg * (poses.length - 1);
  }

  /** True once the flight is over and the camera rests on its last station. */
  public boolean isFinished(double elapsedSeconds) {
    return elapsedSeconds >= getTotalSeconds();
  }

  /**
   * The camera pose after the given time of flying. Clamped to the last station once past the
   * end.
   */
  public CameraPose poseAt(double elapsedSeconds) {
    double total = getTotalSeconds();
    double t = Math.max(0.0, Math.min(total, elapsedSeconds));
    // At t == total this gives poses.length - 1, which the check below sends to the last station
    // instead of reading past the array.
    int leg = (int) Math.floor(t / secondsPerLeg);
    if (leg >= poses.length - 1) {
      return poses[poses.length - 1];
    }
    double local = (t - leg * secondsPerLeg) / secondsPerLeg;
    return interpolate(poses[leg], poses[leg + 1], easeInOut(local), arc);
  }

  /**
   * Pivot, yaw and pitch glide linearly between the stations, DISTANCE geometrically - zooming
   * is multiplicative. The arc bow (when on) is measured against the geometric mean of both
   * station distances.
   */
  static CameraPose interpolate(CameraPose a, CameraPose b, double e, boolean arc) {
    double x = lerp(a.pivotX(), b.pivotX(), e);
    double y = lerp(a.pivotY(), b.pivotY(), e);
    double z = lerp(a.pivotZ(), b.pivotZ(), e);
    double yaw = a.yaw() + shortestAngleDelta(a.yaw(), b.yaw()) * e;
    double pitch = lerp(a.pitch(), b.pitch(), e);
    // Floors both distances at 0.001 so the ratio and power below stay finite for zero or negative
    // distances.
    double d0 = Math.max(0.001, a.distance());
    double d1 = Math.max(0.001, b.distance());
    // Geometric interpolation: halfway between 10 and 1000 gives 100, not 505.
    double distance = d0 * Math.pow(d1 / d0, e);
    if (arc) {
      // Pull back so the midpoint reaches a distance proportional to the ground travel.
      double wanted = a.groundDistanceTo(b) * ARC_DISTANCE_PER_TRAVEL;
      // Only ever pulls back; if the stations are already farther out than wanted, no bow is
      // added.
      double extra = Math.max(0.0, wanted - Math.sqrt(d0 * d1));
      distance += extra * Math.sin(Math.PI * e);
    }
    return new CameraPose(x, y, z, yaw, pitch, distance);
  }

  /**
   * Ease-in-out: accelerate out of a station, cruise, decelerate into the next. Keeps the path
   * C1-continuous across the stations.
   */
  static double easeInOut(double t) {
    t = Math.max(0.0, Math.min(1.0, t));
    return t * t * (3.0 - 2.0 * t);
  }

  /** Shortest signed turn from one compass angle to another, in (-180, 180]. */
  static double shortestAngleDelta(double from, double to) {
    // Java's % keeps the sign of the dividend, so d lies in (-360, 360) and the two steps below
    // bring it into (-180, 180].
    double d = (to - from) % 360.0;
    if (d > 180.0) {
      d -= 360.0;
    }
    if (d <= -180.0) {
      d += 360.0;
    }
    return d;
  }

  private static double lerp(double a, double b, double t) {
    return a + (b - a) * t;
  }
}
