package de.quavario.studio.visualize3d;

/**
 * A complete camera pose: the look point (pivot) plus yaw, pitch and distance of the camera
 * around it.
 */
public record CameraPose(
    double pivotX, double pivotY, double pivotZ, double yaw, double pitch, double distance) {

  /** Same view, moved look point. */
  public CameraPose withPivot(double x, double y, double z) {
    return new CameraPose(x, y, z, yaw, pitch, distance);
  }

  /** Ground-plane (x/z) distance to another pose's look point. */
  public double groundDistanceTo(CameraPose other) {
    double dx = other.pivotX - pivotX;
    double dz = other.pivotZ - pivotZ;
    // Ignores pivotY, so height differences do not count towards the arc's pull-back.
    return Math.sqrt(dx * dx + dz * dz);
  }
}
