package de.quavario.studio.xyt;

import de.quavario.simInfra.MStudioCoord;

import java.util.TreeMap;

/** A location with its time series of measurements. */
public class XyTimePoint {
    private MStudioCoord coord;
    /**
     * Keyed by time, so a second measurement at the same time replaces the first, and iteration
     * runs in time order.
     */
    private final TreeMap<Double, Double> measurements = new TreeMap<>();
    /** Data columns keyed by the match time they apply from; null when the load carried none. */
    private TreeMap<Double, String[]> attributes;
    /** End times keyed by the match time of the interval they close; null when the load carried none. */
    private TreeMap<Double, Double> endTimes;
    private XyTimeManager owner;

    public XyTimePoint(MStudioCoord coord) {
        this.coord = coord;
    }

    public MStudioCoord getCoord() { return coord; }

    /** Used when the layer is reprojected. */
    void setCoord(MStudioCoord coord) { this.coord = coord; }
    public void addMeasurement(double time, double value) { measurements.put(time, value); }
    public TreeMap<Double, Double> getMeasurements() { return measurements; }

    /** Stores the data columns valid at {@code matchTime} (canonical strings, shared across points). */
    void putAttributes(double matchTime, String[] values) {
        if (attributes == null) attributes = new TreeMap<>();
        // The array is stored without copying and may be shared through the pool, so callers must
        // not modify it.
        attributes.put(matchTime, values);
    }
    /** The data columns keyed by match time, or null when the file carried none. */
    public TreeMap<Double, String[]> getAttributes() { return attributes; }

    /** Stores the end time closing the interval that began at {@code matchTime}. */
    void putEndTime(double matchTime, double endTime) {
        if (endTimes == null) endTimes = new TreeMap<>();
        // A key matches a measurement time, so the end time pairs with the measurement that starts
        // at that time.
        endTimes.put(matchTime, endTime);
    }
    /** Discards all end times: the load carried none. */
    void dropEndTimes() { endTimes = null; }
    /** The end times keyed by match time, or null when the load carried none. */
    public TreeMap<Double, Double> getEndTimes() { return endTimes; }

    public XyTimeManager getOwner() { return owner; }

    /** Set when the point is created by its manager. */
    void setOwner(XyTimeManager owner) { this.owner = owner; }
}
