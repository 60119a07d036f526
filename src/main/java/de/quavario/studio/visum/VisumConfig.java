package de.quavario.studio.visum;

/**
 * Plain mutable holder; fields are read and written directly by the import dialog.
 */
public class VisumConfig {
    // --- General ---
    public String targetCrs = "EPSG:2056"; // Target projected CRS

    // --- Fallbacks (if attributes are missing in VISUM) ---
    public double defaultCapacity = 1000.0; // veh/h
    /**
     * 13.89 m/s is 50 km/h divided by 3.6.
     */
    public double defaultFreespeed = 13.89; // m/s (50 km/h)
    /**
     * Not exposed in the import dialog, so it always keeps this value there.
     */
    public double defaultLanes = 1.0;

    // --- Options ---
    public boolean importTransitStops = true;
    public boolean importTransitSchedule = true;
}
