/*
 * Holds an immutable x and y plus a mutable z, using negative infinity in z as the marker for a 2D
 * coordinate. The two-argument constructor sets that marker, and hasZ and toString test for it.
 */
package de.quavario.simInfra;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents coordinates. Coords can either be in a projected or geographic coordinate system.
 * <p>
 * 2D coordinates are defined using {@code xCoord} and {@code yCoord}. It is very common, that the coordinate system is defined in a projected form with x = Easting and y = Northing.
 * If a coordinate is specified in lon/lat, the first element is always the longitude (x) and the latitude (y).
 * <p>
 * It is supported, to use a 3D coordinate system using {@code xCoord}, {@code yCoord}, and {@code zCoord}. If in 2D mode, the z attribute is set to {@code Double.NEGATIVE_INFINITY}.
 */
public class MStudioCoord implements Serializable {

    /**
     * Serialization variable.
     */
    private static final long serialVersionUID = 1L;

    /** X Coordinate */
    private final double xCoord;

    /** Y Coordinate */
    private final double yCoord;

    /** Z Coordinate. {@code Double.NEGATIVE_INFINITY} if in 2D mode. */
    private double zCoord;

    /**
     * Constructor for 3D coordinate
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     */
    public MStudioCoord(double x, double y, double z) {
        this.xCoord = x;
        this.yCoord = y;
        this.zCoord = z;
    }

    /**
     * Constructor for 2D coordinate.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public MStudioCoord(double x, double y) {
        this.xCoord = x;
        this.yCoord = y;
        this.zCoord = Double.NEGATIVE_INFINITY;
    }

    /**
     * @return the X coordinate.
     */
    public double getX() {
        return xCoord;
    }

    /**
     * @return the y coordinate.
     */
    public double getY() {
        return yCoord;
    }

    /**
     * @return the Z coordinate.
     */
    public double getZ() {
        return zCoord;
    }

    @Override
    public String toString() {
        // A NaN z is not greater than negative infinity, so it prints like a 2D coordinate, just
        // as hasZ treats it.
        if (this.zCoord > Double.NEGATIVE_INFINITY) {
            return "MStudioCoord [xCoord=" + xCoord + ", yCoord=" + yCoord + ", zCoord=" + zCoord + "]";
        } else {
            return "MStudioCoord [xCoord=" + xCoord + ", yCoord=" + yCoord + "]";
        }
    }

    @Override
    public int hashCode() {
        // The hash leaves z out. This stays consistent with equals and keeps the hash unchanged
        // when setZ modifies a coordinate already held in a hash set.
        return Objects.hash(xCoord, yCoord);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MStudioCoord other = (MStudioCoord) obj;
        // Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0. Because z is
        // compared too, a 2D coordinate never equals a 3D one at the same x and y.
        return Double.doubleToLongBits(xCoord) == Double.doubleToLongBits(other.xCoord)
            && Double.doubleToLongBits(yCoord) == Double.doubleToLongBits(other.yCoord)
            && Double.doubleToLongBits(zCoord) == Double.doubleToLongBits(other.zCoord);
        }

    public void setZ(double z) {
        // Passing Double.NEGATIVE_INFINITY turns the coordinate back into a 2D one.
        this.zCoord = z;
    }

    /**
     * @return whether this is a 3D coordinate. Checks if {@code zCoord} is set to {@code Double.NEGATIVE_INFINITY}.
     */
    public boolean hasZ() {
        // Any finite z or positive infinity counts as 3D; negative infinity and NaN do not.
        if (zCoord > Double.NEGATIVE_INFINITY) {
            return true;
        } else {
            return false;
        }
    }

}
