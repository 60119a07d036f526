package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.network.NetworkChangeEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The link attributes over time that a set of network change events gives, read-only. Built from a
 * copy of the events, so later edits of the set need a new timeline (see
 * {@link NetworkLayer#getChangeTimeline()}).
 * <p>
 * The dynamic attributes are named after the changed property with the suffix {@code _dynamic}:
 * {@code capacity_dynamic} (in the link's capacity unit, i.e. per capacity period), {@code freespeed_dynamic},
 * {@code lanes_dynamic} and {@code <name>_dynamic} for a changed link attribute; for capacity, freespeed
 * and lanes also {@code <property>_ratio_dynamic}, the value relative to the link's static one.
 * As in the change events file format, absolute and offset changes of the flow capacity are given in
 * vehicles per second. Events take effect at their start time, in start time order (events with the
 * same start time in file order); an absolute change sets the value, a factor multiplies it and an
 * offset adds to it.
 */
public class NetworkChangeTimeline {

    public static final String CAPACITY = "capacity_dynamic";
    public static final String FREESPEED = "freespeed_dynamic";
    public static final String LANES = "lanes_dynamic";
    public static final String CAPACITY_RATIO = "capacity_ratio_dynamic";
    public static final String FREESPEED_RATIO = "freespeed_ratio_dynamic";
    public static final String LANES_RATIO = "lanes_ratio_dynamic";
    private static final String SUFFIX = "_dynamic";

    /** Events sorted by start time; the sort is stable, so equal start times keep the file order. */
    private final List<NetworkChangeEvent> events = new ArrayList<>();
    /** The events of each link id, in the order of {@link #events}. */
    private final Map<String, List<NetworkChangeEvent>> eventsByLink = new HashMap<>();
    /** The distinct start times, ascending. */
    private final double[] stepTimes;
    private final Set<String> attributeNames = new LinkedHashSet<>();

    public NetworkChangeTimeline(NetworkChangeEvents source) {
        for (NetworkChangeEvent event : source.getEvents()) {
            events.add(event.copy());
        }
        events.sort(Comparator.comparingDouble(NetworkChangeEvent::getStartTime));
        List<Double> times = new ArrayList<>();
        for (NetworkChangeEvent event : events) {
            if (times.isEmpty() || times.get(times.size() - 1) != event.getStartTime()) {
                times.add(event.getStartTime());
            }
            for (String linkId : event.getLinkIds()) {
                List<NetworkChangeEvent> ofLink = eventsByLink.computeIfAbsent(linkId, k -> new ArrayList<>());
                // An event naming a link twice applies once.
                if (ofLink.isEmpty() || ofLink.get(ofLink.size() - 1) != event) ofLink.add(event);
            }
            if (event.getFlowCapacityChange() != null) {
                attributeNames.add(CAPACITY);
                attributeNames.add(CAPACITY_RATIO);
            }
            if (event.getFreespeedChange() != null) {
                attributeNames.add(FREESPEED);
                attributeNames.add(FREESPEED_RATIO);
            }
            if (event.getLanesChange() != null) {
                attributeNames.add(LANES);
                attributeNames.add(LANES_RATIO);
            }
            for (NetworkChangeEvent.AttributeChange change : event.getAttributeChanges()) {
                if (change.getName() != null) attributeNames.add(change.getName() + SUFFIX);
            }
        }
        stepTimes = new double[times.size()];
        for (int i = 0; i < stepTimes.length; i++) stepTimes[i] = times.get(i);
    }

    /** The names of the dynamic link attributes this timeline provides. */
    public Set<String> getAttributeNames() {
        return Collections.unmodifiableSet(attributeNames);
    }

    public boolean provides(String attributeName) {
        return attributeNames.contains(attributeName);
    }

    /** Whether any event changes the given link. */
    public boolean hasChanges(Id<Link> linkId) {
        return linkId != null && eventsByLink.containsKey(linkId.toString());
    }

    /** The earliest start time, or NaN when the timeline holds no events. */
    public double getMinTime() {
        return stepTimes.length == 0 ? Double.NaN : stepTimes[0];
    }

    /** The latest start time, or NaN when the timeline holds no events. */
    public double getMaxTime() {
        return stepTimes.length == 0 ? Double.NaN : stepTimes[stepTimes.length - 1];
    }

    /**
     * The number of distinct start times at or before {@code time}: 0 before the first change. Two
     * times with the same step see the same attribute values.
     */
    public int stepAt(double time) {
        int low = 0, high = stepTimes.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (stepTimes[mid] <= time) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    /**
     * The value of a dynamic attribute of a link at {@code time}: the link's static value with all
     * changes up to that time applied. Null when the attribute is not one of this timeline's, or when
     * it has no value for the link (a link attribute the link lacks and no absolute change sets, or a
     * ratio to a static value of 0).
     *
     * @param capacityPeriod the capacity period of the link's network, in seconds
     */
    public Double valueAt(Link link, double capacityPeriod, String attributeName, double time) {
        if (link == null || !provides(attributeName)) return null;
        boolean ratio = ratioName(attributeName) != null;
        String base = ratio ? attributeName.substring(0, attributeName.length() - ("_ratio" + SUFFIX).length()) + SUFFIX
                : attributeName;
        Double staticValue = staticValue(link, base);
        Double value = staticValue;
        List<NetworkChangeEvent> ofLink = eventsByLink.get(link.getId().toString());
        if (ofLink != null) {
            for (NetworkChangeEvent event : ofLink) {
                if (event.getStartTime() > time) break;
                value = apply(value, event, base, capacityPeriod);
            }
        }
        if (!ratio) return value;
        if (value == null || staticValue == null || staticValue == 0.0) return null;
        return value / staticValue;
    }

    /**
     * All values a dynamic attribute takes for a link: the static value and the value after each
     * change of the link (null values left out).
     */
    public List<Double> allValues(Link link, double capacityPeriod, String attributeName) {
        List<Double> values = new ArrayList<>();
        if (link == null || !provides(attributeName)) return values;
        Double value = valueAt(link, capacityPeriod, attributeName, Double.NEGATIVE_INFINITY);
        if (value != null) values.add(value);
        List<NetworkChangeEvent> ofLink = eventsByLink.get(link.getId().toString());
        if (ofLink != null) {
            double previous = Double.NaN;
            for (NetworkChangeEvent event : ofLink) {
                if (event.getStartTime() == previous) continue;
                previous = event.getStartTime();
                value = valueAt(link, capacityPeriod, attributeName, previous);
                if (value != null) values.add(value);
            }
        }
        return values;
    }

    /** The ratio attribute name if {@code name} is one of the three property ratios, else null. */
    private static String ratioName(String name) {
        return switch (name) {
            case CAPACITY_RATIO, FREESPEED_RATIO, LANES_RATIO -> name;
            default -> null;
        };
    }

    private static Double staticValue(Link link, String attributeName) {
        switch (attributeName) {
            case CAPACITY: return link.getFlowCapacity();
            case FREESPEED: return link.getFreespeed();
            case LANES: return link.getNumberOfLanes();
            default:
                String name = attributeName.substring(0, attributeName.length() - SUFFIX.length());
                Object value = link.getAttributes() == null ? null : link.getAttributes().getAttribute(name);
                if (value instanceof Number n) return n.doubleValue();
                if (value != null) {
                    try {
                        return Double.parseDouble(value.toString().trim());
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                return null;
        }
    }

    /** Applies the change of {@code event} for one attribute to {@code value}. */
    private static Double apply(Double value, NetworkChangeEvent event, String attributeName, double capacityPeriod) {
        switch (attributeName) {
            case CAPACITY: return apply(value, event.getFlowCapacityChange(), capacityPeriod);
            case FREESPEED: return apply(value, event.getFreespeedChange(), 1.0);
            case LANES: return apply(value, event.getLanesChange(), 1.0);
            default:
                String name = attributeName.substring(0, attributeName.length() - SUFFIX.length());
                for (NetworkChangeEvent.AttributeChange change : event.getAttributeChanges()) {
                    if (name.equals(change.getName())) value = apply(value, change.getChange(), 1.0);
                }
                return value;
        }
    }

    /**
     * An absolute change (also one without a type) sets {@code change × unit}, a factor multiplies,
     * an offset adds {@code change × unit}; a factor or offset on a missing value leaves it missing.
     */
    private static Double apply(Double value, NetworkChangeEvent.ChangeValue change, double unit) {
        if (change == null) return value;
        NetworkChangeEvent.ChangeType type = change.getType();
        if (type == null || type == NetworkChangeEvent.ChangeType.ABSOLUTE) return change.getValue() * unit;
        if (value == null) return null;
        if (type == NetworkChangeEvent.ChangeType.FACTOR) return value * change.getValue();
        return value + change.getValue() * unit;
    }
}
