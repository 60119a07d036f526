/*
 * Gives a vehicle's height on a link from the point's projection onto it, and eases its heading
 * toward a target over a frame time.
 */
package de.quavario.studio.visualize3d;

/**
 * Height and heading math for vehicle animation (2D link projection + Y-height lerp).
 */
final class VehicleMotion {

    private VehicleMotion() {
    }

    static double heightOnLink(double fromX, double fromY, double toX, double toY,
                               double yFrom, double yTo, double px, double py) {
        final double dx = toX - fromX;
        final double dy = toY - fromY;
        final double lenSq = dx * dx + dy * dy;
        if (lenSq < 1e-12) {
            return yFrom;
        }
        // f is the clamped projection fraction: a point at the link's midpoint gives 0.5, which is
        // halfway between yFrom and yTo.
        double f = ((px - fromX) * dx + (py - fromY) * dy) / lenSq;
        f = Math.max(0.0, Math.min(1.0, f));
        return yFrom + (yTo - yFrom) * f;
    }

    static double smoothHeading(double current, double target, double dtSeconds) {
        if (Double.isNaN(current) || dtSeconds <= 0.0) {
            return target;
        }
        final double delta = CameraFlight.shortestAngleDelta(current, target);
        if (Math.abs(delta) > 120.0) {
            return target;
        }
        // At dt = 1/60 s, alpha is about 0.18, giving the same decay per second at any frame rate.
        final double alpha = 1.0 - Math.exp(-dtSeconds * 12.0);
        final double next = current + delta * alpha;
        return next % 360.0;
    }
}
