package de.quavario.studio.transit.schematic;

import de.quavario.simInfra.MStudioTimeFormatUtils;

/** Time formatting shared by the schematic preview panels. */
final class SchematicTimeFormat {

    private SchematicTimeFormat() {
    }

    /** Formats a time given in seconds, or "N/A" for negative or non-finite values. */
    static String format(double seconds) {
        // Checked first, so writeTime only receives finite values of zero or more; zero is
        // formatted normally.
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds < 0) {
            return "N/A";
        }
        return MStudioTimeFormatUtils.writeTime(seconds);
    }
}
