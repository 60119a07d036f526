package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fixed-time plan: per {@link SignalGroup} switching points (see {@link SignalGroupSettings}),
 * repeated every {@code cycleTime} seconds and shifted by {@code offset}. The plan is active
 * between {@code startTime} and {@code stopTime} (seconds of the day, optional).
 */
public class SignalPlan {

    private Id<SignalPlan> id;
    private Double startTime;
    private Double stopTime;
    private Integer cycleTime;
    private Integer offset;
    /**
     * A LinkedHashMap keeps insertion order; adding settings for a group that already has settings
     * replaces them but keeps the group's original position.
     */
    private final Map<Id<SignalGroup>, SignalGroupSettings> groupSettings = new LinkedHashMap<>();

    public SignalPlan(Id<SignalPlan> id) {
        this.id = id;
    }

    public Id<SignalPlan> getId() {
        return id;
    }

    public void setId(Id<SignalPlan> id) {
        this.id = id;
    }

    public Double getStartTime() {
        return startTime;
    }

    public void setStartTime(Double startTime) {
        this.startTime = startTime;
    }

    public Double getStopTime() {
        return stopTime;
    }

    public void setStopTime(Double stopTime) {
        this.stopTime = stopTime;
    }

    public Integer getCycleTime() {
        return cycleTime;
    }

    public void setCycleTime(Integer cycleTime) {
        this.cycleTime = cycleTime;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Map<Id<SignalGroup>, SignalGroupSettings> getGroupSettings() {
        return groupSettings;
    }

    public void addGroupSettings(SignalGroupSettings settings) {
        groupSettings.put(settings.getSignalGroupId(), settings);
    }

    /**
     * Whether this plan covers a time of day, handling plans that span midnight (start &gt; stop).
     * Plans without a time window are always active.
     */
    public boolean isActiveAt(double timeOfDay) {
        // A plan with only one bound set is treated as unbounded.
        if (startTime == null || stopTime == null) {
            return true;
        }
        double start = fold(startTime);
        double stop = fold(stopTime);
        double t = fold(timeOfDay);
        // Equal start and stop after folding mean the plan covers the whole day, not an empty
        // window.
        if (start == stop) {
            return true;
        }
        // When start > stop the window wraps past midnight. For example, start 79200 and stop
        // 21600 cover 22:00 to 06:00.
        return start < stop ? (t >= start && t < stop) : (t >= start || t < stop);
    }

    /**
     * Maps any time into [0, 86400), so negative times and times past one day are treated as times
     * of the same day. For example, -3600 becomes 82800.
     */
    private static double fold(double t) {
        double day = 86400;
        double r = t % day;
        return r < 0 ? r + day : r;
    }

    SignalPlan copy() {
        SignalPlan c = new SignalPlan(id);
        c.startTime = startTime;
        c.stopTime = stopTime;
        c.cycleTime = cycleTime;
        c.offset = offset;
        for (SignalGroupSettings s : groupSettings.values()) {
            c.addGroupSettings(s.copy());
        }
        return c;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
