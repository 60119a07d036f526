package de.quavario.simInfra.population;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that a {@link Facility} offers: its activity type, capacity and opening times.
 */
public class FacilityActivityOption {

    private String activityType;
    /**
     * Infinite capacity means no limit; it is left out when written.
     */
    private double capacity = Double.POSITIVE_INFINITY;
    private final List<OpenTime> openTimes = new ArrayList<>();

    public FacilityActivityOption(final String activityType) {
        this.activityType = activityType;
    }

    public String getActivityType() {
        return activityType;
    }

    /**
     * The facility keeps its options by type, so a caller changing the type of an option that
     * belongs to a facility re-adds the options to it.
     */
    public void setActivityType(final String activityType) {
        this.activityType = activityType;
    }

    public double getCapacity() {
        return capacity;
    }

    public void setCapacity(final double capacity) {
        this.capacity = capacity;
    }

    /**
     * @return the live, mutable list of opening times, in the order they were added.
     */
    public List<OpenTime> getOpenTimes() {
        return openTimes;
    }

    public boolean hasOpenTimes() {
        return !openTimes.isEmpty();
    }

    /**
     * Adds an opening time; the times are kept as the raw text, e.g. "30:00:00".
     */
    public void addOpenTime(final String day, final String startTime, final String endTime) {
        openTimes.add(new OpenTime(day, startTime, endTime));
    }

    /**
     * One opening time: a day (e.g. "wk") and start and end time as text.
     */
    public static class OpenTime {

        private final String day;
        private final String startTime;
        private final String endTime;

        public OpenTime(final String day, final String startTime, final String endTime) {
            this.day = day;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public String getDay() {
            return day;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }
}
