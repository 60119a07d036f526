package de.quavario.studio.transit.schematic;

/**
 * A schematic of the network: one position per station, plus optionally
 * the bend points of each leg's polyline in the same coordinate system.
 *
 * <p>{@code bends} is {@code null} for node-only layouts (every leg is
 * drawn as a straight segment between its end stations); when present, it
 * holds, per leg, the interior corner points the line traverses.</p>
 */
public record SchematicLayout(double[][] positions, double[][][] bends) {

    /** Whether legs carry intermediate corner points. */
    public boolean continuousLines() {
        // A null bends array means node-only drawing: every leg is a straight segment.
        return bends != null;
    }
}
