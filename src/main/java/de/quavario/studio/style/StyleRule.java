/*
 * Decides whether one map-styling rule applies to an element, and holds the color, size, symbol,
 * visibility, label and border settings that the rule assigns. A caller passes an element and the
 * panel to matches. For an unconditional rule it returns true at once; otherwise it resolves the
 * named attribute through getAttribute and compares it in matchesAttributeValue. getAttribute
 * tries time-dependent sources first, reading the panel's current time and its events runs and
 * caching link values in a per-layer map from the painter. It then hands over to
 * getStaticAttribute, which dispatches on the element's class. invalidMatchValueReason lets an
 * editor reject numeric conditions whose value cannot be parsed, and the nested Renderer shows
 * rules in a Swing list using toString.
 */
package de.quavario.studio.style;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.DataPair;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.network.NetworkChangeTimeline;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilityRegistrationCounts;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;
import de.quavario.studio.xyt.XyTimePoint;

import java.awt.Color;
import java.awt.Component;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * Represents a single styling rule for a map element.
 */
public class StyleRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kinds of map element a rule can be attached to. The attribute lookup below dispatches on the
     * element's Java class, not on these constants.
     */
    public enum ElementType {
        LINK, NODE, VEHICLE, TRANSIT_STOP, TRANSIT_ROUTE, ACTIVITY_FROM_EVENTS, TRAIN,
        UNKNOWN, PLAN_ACTIVITY, PLAN_LEG, PERSON_FROM_EVENTS, FACILITY,
        TRIP_ZONE, TRIP_FLOW, POLYGON, TRIP,
        LEG_ZONE, LEG_FLOW, LEG,
        COUNTS,
        XY_TIME_DATA,
        DRT_ZONE, DRT_FLOW, DRT_LEG,
        FLOW_DIFF_ZONE, FLOW_DIFF_FLOW,
        TRANSIT_STOP_DIFF, TRANSIT_ROUTE_DIFF
    }


    /**
     * The comparison a rule applies to the resolved attribute value. Each constant carries
     * user-facing text that toString returns, so the rule's own toString prints, for example, "IF
     * mode equals 'car'" rather than the constant name.
     */
    public enum MatchType {
        DEFAULT("Default (matches all)"),
        EQUAL("equals"),
    	NOT_EQUAL("not equal"),
        CONTAINS("contains"),
    	NOT_CONTAINS("not contain"),
        PREFIX("starts with"),
    	SUFFIX("ends with"),
        GREATER_THAN(">"),
        LESS_THAN("<");

        private final String displayName;
        MatchType(String displayName) { this.displayName = displayName; }
        @Override
        public String toString() { return displayName; }
    }

	public enum ShapeType {
		CIRCLE, TRIANGLE, LONG_TRIANGLE, SQUARE, PLUS, MINUS,
		VEHICLE_ICON, LONG_VEHICLE_ICON_1_2, LONG_VEHICLE_ICON_1_3, LONG_VEHICLE_ICON_1_4,
		HOUSE, FACTORY, OFFICE,STAR, SYMMETRIC_TRIANGLE, BICYCLE, WALK, CAR
	}

    /**
     * Condition part: which attribute to read, how to compare it and against what. With the
     * DEFAULT match type the other two are ignored and the rule matches every element.
     */
    private String attributeName = "";
    private MatchType matchType = MatchType.DEFAULT;
    private String matchValue = "";

    /**
     * Style part. The boxed width, visible and showLabel may be null. toString lists a property
     * only when it is set, and lists visible only when FALSE and showLabel only when TRUE.
     */
    private Color color = Color.ORANGE;
    /**
     * A null shape means no symbol is set; toString then omits "Symbol".
     */
    private ShapeType shape = null;
    private Double width = 1.0;
    private Boolean visible = true;

    private Boolean showLabel = null;
    private String labelAttributeName = "";
    private Color labelColor = Color.BLACK;
    private double labelSize = 12.0;
    private Color labelBackgroundColor = null;
    private double labelVerticalOffset = 0.5;
    private double labelScaleFactor = 1.0;
    private Integer labelDecimals = null;
    /**
     * A null stroke color means no border is set; a non-null one is what toString reports as
     * "Border".
     */
    private Color strokeColor = null;
    private double strokeWidth = 1.0;

    /**
     * Transient, so Java serialization does not write it. A rule read back from a stream has it
     * false, while the copy constructor carries it over.
     */
    private transient boolean isolationRule = false;

    public StyleRule() {}

    /**
     * Copies every setting field by field, including the transient isolation flag. Colors and enum
     * constants are shared by reference; java.awt.Color and enums are immutable, so the copy
     * cannot be changed through the original. Any field added to the class must also be copied
     * here, or copies will fall back to its default.
     */
    public StyleRule(StyleRule other) {
        this.attributeName = other.attributeName; this.matchType = other.matchType; this.matchValue = other.matchValue;
        this.color = other.color; this.shape = other.shape; this.width = other.width; this.visible = other.visible;
        this.showLabel = other.showLabel; this.labelAttributeName = other.labelAttributeName; this.labelColor = other.labelColor;
        this.labelSize = other.labelSize; this.labelBackgroundColor = other.labelBackgroundColor; this.labelVerticalOffset = other.labelVerticalOffset;
        this.labelScaleFactor = other.labelScaleFactor; this.labelDecimals = other.labelDecimals;
		this.strokeColor = other.strokeColor;
		this.strokeWidth = other.strokeWidth;
        this.isolationRule = other.isolationRule;
    }

    /**
     * A DEFAULT rule returns true without reading the element or calling the panel. Otherwise the
     * value comes from getAttribute, which may depend on the panel's current time, and is then
     * judged by matchesAttributeValue.
     */
    public boolean matches(Object element, QuavaRioPanel mWindow) {
        if (this.matchType == MatchType.DEFAULT) return true;
        Object attributeValueObj = getAttribute(element, this.attributeName, mWindow);
        return matchesAttributeValue(attributeValueObj);
    }

    /**
     * Evaluates this rule's matching logic against an already-resolved
     * attribute value, without re-fetching the attribute.
     */
    public boolean matchesAttributeValue(Object attributeValueObj) {
        // Repeats the DEFAULT shortcut, so a caller that resolved the attribute itself gets the
        // same answer as matches would give.
        if (this.matchType == MatchType.DEFAULT) {
            return true;
        }
        // A missing attribute never matches, even under NOT_EQUAL or NOT_CONTAINS, because this
        // check runs before the switch.
        if (attributeValueObj == null) {
            return false;
        }
        // Both sides are compared as trimmed strings, so for all but the two numeric types a
        // number is compared by its String.valueOf text. For example, attribute " Car " with EQUAL
        // and value "car" gives true, but a Double 5.0 reads "5.0" and does not EQUAL "5".
        final String attributeValueStr = String.valueOf(attributeValueObj).trim();
        final String matchValueStr = this.matchValue.trim();

        switch (this.matchType) {
        case EQUAL:
            return attributeValueStr.equalsIgnoreCase(matchValueStr);
        case NOT_EQUAL:
			return ! attributeValueStr.equalsIgnoreCase(matchValueStr);
        case CONTAINS:
            // Text comparisons lower-case both sides with the default locale. An empty match value
            // is contained in every string and is a prefix and suffix of it, so CONTAINS ""
            // matches any non-null attribute.
            return attributeValueStr.toLowerCase().contains(matchValueStr.toLowerCase());
        case NOT_CONTAINS:
			return ! attributeValueStr.toLowerCase().contains(matchValueStr.toLowerCase());
        case PREFIX:
            return attributeValueStr.toLowerCase().startsWith(matchValueStr.toLowerCase());
        case SUFFIX:
            return attributeValueStr.toLowerCase().endsWith(matchValueStr.toLowerCase());
        case GREATER_THAN:
        case LESS_THAN:
            // Both sides must parse as doubles; for example, attribute "20" with GREATER_THAN
            // "15.5" is true. If either side fails to parse, a warning goes to standard error and
            // the rule does not match. invalidMatchValueReason can reject a bad match value before
            // it gets here.
            try {
                double attrVal = Double.parseDouble(attributeValueStr);
                double matchVal = Double.parseDouble(matchValueStr);
                return (this.matchType == MatchType.GREATER_THAN) ? (attrVal > matchVal) : (attrVal < matchVal);
            } catch (NumberFormatException e) {
                System.err.println("DEBUG WARNING: NumberFormatException for attribute '" + this.attributeName +
                                   "'. Could not compare '" + attributeValueStr + "' with '" + matchValueStr + "'.");
                return false;
            }
        // DEFAULT returned earlier, so none of the current constants reaches this branch; a newly
        // added match type would land here and match nothing.
        default:
            return false;
        }
    }

    /**
     * Returns a user-facing explanation when the rule's match value cannot be
     * interpreted (e.g. "auto" or "pt" entered under "<"/">" which only
     * compare numbers). Returns null when the combination is valid.
     */
    public static String invalidMatchValueReason(MatchType matchType, String matchValue) {
        // Only the two numeric comparisons have a value format to check; every other type accepts
        // any text, including empty. A null value counts as empty, and the same trim used in
        // matchesAttributeValue is applied, so this check agrees with how the value will be parsed
        // there.
        if (matchType != MatchType.GREATER_THAN && matchType != MatchType.LESS_THAN) {
            return null;
        }
        String value = matchValue == null ? "" : matchValue.trim();
        try {
            Double.parseDouble(value);
            return null;
        } catch (NumberFormatException e) {
            // The condition is shown through MatchType.toString, so the message reads, for
            // example, "The condition '>' compares numbers, but the value is empty."
            return "The condition '" + matchType + "' compares numbers, but the value "
                    + (value.isEmpty() ? "is empty" : "'" + value + "' is not a number")
                    + ".\nEnter a number (e.g. 20 or 0.5), or use 'equals' / 'contains' for text.";
        }
    }

    /**
     * Tries time-dependent sources first and falls back to getStaticAttribute. Block order
     * matters: comparison diffs on links come before the link cache, and cached or event-derived
     * link values come before static link fields. Each block returns as soon as it has a value, so
     * a dynamic source using the same name as a static attribute hides the static one.
     */
    public Object getAttribute(Object element, String attrName, QuavaRioPanel mWindow) {
		// Comparison diffs apply only to links, and only while the network comparison has data.
		// "diff_x" yields B minus A, and "rel_diff_x" yields B minus A divided by A. Both are read
		// from per-time maps stored on the link as "ts_A_x" and "ts_B_x".
		if (element instanceof Link && mWindow.getNetworkComparisonManager().hasData() &&
				(attrName.startsWith("diff_") || attrName.startsWith("rel_diff_"))) {
			Link link = (Link) element;
			String baseAttrName = null;
			// The substrings strip the marker: "diff_" is five characters long and "rel_diff_"
			// nine, so "rel_diff_volume" becomes "volume". A name starting with "rel_diff_" does
			// not start with "diff_", so the else branch handles it.
			if (attrName.startsWith("diff_")) {
				baseAttrName = attrName.substring(5);
			} else {
				baseAttrName = attrName.substring(9);
			}

			Object mapAObj = link.getAttributes().getAttribute("ts_A_" + baseAttrName);
			Object mapBObj = link.getAttributes().getAttribute("ts_B_" + baseAttrName);

			// If only one side has a map, the other is treated as empty, so that side's values
			// read as 0 below.
			if (mapAObj instanceof Map || mapBObj instanceof Map) {
				Map<Double, Number> mapA = (Map<Double, Number>) mapAObj;
				Map<Double, Number> mapB = (Map<Double, Number>) mapBObj;

				if (mapA == null) mapA = Collections.emptyMap();
				if (mapB == null) mapB = Collections.emptyMap();

				// Picks the latest time key at or before the current time across both maps; the
				// early breaks assume keys iterate in ascending order. Example: A keys 0 and 3600,
				// B keys 0 and 7200, current time 5000 give key 3600. Side B has no entry at 3600,
				// so it contributes 0.
				double currentTime = mWindow.getCurrentTime();
				Double timeKey = null;

				for (Double k : mapA.keySet()) { if (k <= currentTime) timeKey = k; else break; }
				for (Double k : mapB.keySet()) { if (k <= currentTime && (timeKey == null || k > timeKey)) timeKey = k; else if (k > currentTime) break; }

				if (timeKey != null) {
					double valA = mapA.getOrDefault(timeKey, 0).doubleValue();
					double valB = mapB.getOrDefault(timeKey, 0).doubleValue();
					// Example: A 10 and B 15 give a rel_diff of 0.5 and a diff of 5. When A is
					// zero within 1e-9, the ratio is infinity with the sign of B, and 0.0 when
					// both are zero, so no division by zero occurs.
					if (attrName.startsWith("rel_diff_")) {
						if (Math.abs(valA) > 1e-9) { return (valB - valA) / valA; }
                        else if (Math.abs(valB) > 1e-9) { return valB > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY; }
                        else { return 0.0; }
					} else {
						return valB - valA;
					}
				}
                // Before the first time key of either map, both kinds of diff read 0.0.
                return 0.0;
			}
			// When neither side has a time-series map, the diff name is read as a plain link
			// attribute and the method returns here, skipping every later source.
			return link.getAttributes().getAttribute(attrName);
		}

		// Dynamic link values are memoised per network layer in a map from link id to attribute
		// name to value, fetched from the painter. The key contains no time, so an entry keeps the
		// value it had when it was stored.
		if (element instanceof Link link) {
			Id<Link> linkId = link.getId();
			Map<Id<Link>, Map<String, Object>> cache =
					mWindow.getPainter().getDynamicAttributeCache(mWindow.getNetworkLayerForLink(link));
			Map<String, Object> linkCache = cache.get(linkId);
			if (linkCache != null && linkCache.containsKey(attrName)) {
				return linkCache.get(attrName);
			}
			Object value = null;
			boolean valueFound = false;
			// Event-derived link values come from the events run bound to the link's network
			// layer, at the current time. If that yields nothing, the value is derived from the
			// link itself. Names containing "speed" give the free speed, and names with "tt_avg"
			// or "travel_time" give length over free speed. Anything else gives 0; for example,
			// 500 m at 10 m/s gives 50.
			if (mWindow != null && mWindow.getDynamicLinkAttributeNames() != null && mWindow.getDynamicLinkAttributeNames().contains(attrName)) {
				EventsProcessing linkRun = mWindow.runFor(mWindow.getNetworkLayerForLink(link));
				value = linkRun == null ? null : linkRun.getLinkVolumePerBinTypeAndTime(linkId, attrName, mWindow.getCurrentTime());
				if (value == null) {
					String attrLower = attrName.toLowerCase();
					if (attrLower.contains("speed")) { value = link.getFreespeed(); }
					else if (attrLower.contains("tt_avg") || attrLower.contains("travel_time")) {
						double speed = link.getFreespeed() > 0 ? link.getFreespeed() : 13.89;
						value = link.getLengthMeters() / speed;
					} else { value = 0; }
				}
				valueFound = true;
			}
			// Names ending in "_dynamic" are read from the layer's network change timeline at the
			// current time, using the network's capacity period. A null from the timeline is
			// returned at once and is not cached.
			if (!valueFound && mWindow != null && attrName.endsWith("_dynamic")) {
				NetworkLayer networkLayer = mWindow.getNetworkLayerForLink(link);
				NetworkChangeTimeline timeline = networkLayer == null ? null : networkLayer.getChangeTimeline();
				if (timeline != null && timeline.provides(attrName)) {
					value = timeline.valueAt(link, networkLayer.getNetwork().getCapacityPeriod(),
							attrName, mWindow.getCurrentTime());
					if (value == null) return null;
					valueFound = true;
				}
			}
			// Railsim link attributes known to the panel are read at the current time. A null
			// reading becomes 0 and is cached like any other value.
			if (!valueFound && mWindow != null && mWindow.getRailsimDynamicLinkAttributes() != null
					&& mWindow.getRailsimDynamicLinkAttributes().getKnownDynamicAttributeNames().contains(attrName)) {
				value = mWindow.getRailsimDynamicLinkAttributes().getAttributeAtTime(linkId, attrName, mWindow.getCurrentTime());
				if (value == null) value = 0;
				valueFound = true;
			}
			// Every value found by the three sources above is cached under its name.
			// computeIfAbsent creates the per-link ConcurrentHashMap only once. A link name that
			// matched no source falls through to getStaticAttribute.
			if (valueFound) {
				if (linkCache == null) { linkCache = cache.computeIfAbsent(linkId, k -> new ConcurrentHashMap<>()); }
				linkCache.put(attrName, value);
				return value;
			}
		}

		// Node aggregates add up an event-derived value over the node's links. For example,
		// "incoming_volume_car" reads "volume_car" on each ingoing link at the current time and
		// sums them, skipping links with no value. Only bases starting with "volume_" or
		// "passengers_" are aggregated. Other names, or a node without an events run, continue to
		// the later lookups.
		if (element instanceof Node node) {
			if (attrName.startsWith("incoming_") || attrName.startsWith("outgoing_") || attrName.startsWith("total_")) {
				String baseAttrName = null;
				Collection<Link> linksToSum = null;

				if (attrName.startsWith("incoming_")) {
					baseAttrName = attrName.substring("incoming_".length());
					linksToSum = node.getIngoingLinks().values();
				} else if (attrName.startsWith("outgoing_")) {
					baseAttrName = attrName.substring("outgoing_".length());
					linksToSum = node.getOutgoingLinks().values();
				} else {
					baseAttrName = attrName.substring("total_".length());
					linksToSum = node.getIngoingLinks().values();
				}

				EventsProcessing nodeRun = mWindow == null ? null : mWindow.runFor(mWindow.getNetworkLayerForNode(node));

				boolean isAggregatable = (baseAttrName != null && (baseAttrName.startsWith("volume_") || baseAttrName.startsWith("passengers_")));

				if (isAggregatable && nodeRun != null) {
					double sum = 0.0;
					for (Link link : linksToSum) {
						Integer value = nodeRun.getLinkVolumePerBinTypeAndTime(link.getId(), baseAttrName, mWindow.getCurrentTime());
						if (value != null) {
							sum += value;
						}
					}
					// The sum is returned as a Double although each link value is an Integer; for
					// example, 12 and 30 give 42.0.
					return sum;
				}
			}
		}

		// Dynamic stop attributes come from the events run of the network that the stop's transit
		// schedule uses. This block returns even when the result is null, so such names never
		// reach the static stop lookup.
		if (element instanceof PtStopFacility stop) {
			if (mWindow != null && mWindow.getDynamicStopAttributeNames() != null
					&& mWindow.getDynamicStopAttributeNames().contains(attrName)) {
				TransitManager schedule = mWindow.getTransitLayerForStop(stop);
				EventsProcessing stopRun = schedule == null ? null : mWindow.runFor(mWindow.networkFor(schedule));
				return stopRun == null ? null : stopRun.getStopBoardingAlightingPerBinTypeAndTime(stop.getId(), attrName, mWindow.getCurrentTime());
			}
		}

		// Try to resolve a vehicle id from any vehicle object or bare id.
		Id<Vehicle> vehicleId = null;
		// A vehicle id is taken from a Vehicle, from a RenderableVehicle, or from any bare Id
		// object.
		if (element instanceof Vehicle) {
			vehicleId = ((Vehicle) element).getId();
		} else if (element instanceof VehicleMovementHandler.RenderableVehicle) {
			vehicleId = ((VehicleMovementHandler.RenderableVehicle) element).id();
		} else if (element instanceof Id<?> id) {
			try { vehicleId = (Id<Vehicle>) id; } catch (ClassCastException ignored) {}
		}
		// Vehicle attributes use the events layer currently in context, not one bound to the
		// element, and need both an id and that layer; otherwise the vehicle checks are skipped.
		EventsProcessing e = mWindow != null ? mWindow.getEventsLayerInContext() : null;

		if (vehicleId != null && e != null) {
			// Mode comes from the events data whenever an events layer is present, so it takes
			// precedence over the mode stored on a RenderableVehicle.
			if ("mode".equalsIgnoreCase(attrName)) {
				return e.getModeForVehicle(vehicleId);
			}
			if ("type".equalsIgnoreCase(attrName)) {
				// Defer to static lookup path which handles RenderableVehicle and Vehicle objects.
				return getStaticAttribute(element, attrName, mWindow);
			}
			// Other vehicle attribute names known from events are read at the current time.
			// Unknown names continue to the facility check and then the static lookup.
			Set<String> dynamicVehicleAttrs = e.getKnownDynamicVehicleAttributesFromEvents();
			if (dynamicVehicleAttrs != null && dynamicVehicleAttrs.contains(attrName)) {
				return e.getVehicleAttributeFromEventsAtTime(vehicleId, attrName, mWindow.getCurrentTime());
			}
		}

		// Facility registration counts are resolved through the facility's layer.
		if (element instanceof Facility && mWindow != null
				&& FacilityRegistrationCounts.isRegistrationAttribute(attrName)) {
			Integer registered = FacilityRegistrationCounts.valueFor(
					mWindow, mWindow.getFacilitiesLayerFor((Facility) element),
					(Facility) element, attrName);
			// A null count means the facility has no value under this name, so its static
			// attributes are tried next.
			if (registered != null) {
				return registered;
			}
		}

		return getStaticAttribute(element, attrName, mWindow);
	}

	public Color getStrokeColor() { return strokeColor; }
	public void setStrokeColor(Color strokeColor) { this.strokeColor = strokeColor; }
	public double getStrokeWidth() { return strokeWidth; }
	public void setStrokeWidth(double strokeWidth) { this.strokeWidth = strokeWidth; }
	public boolean isIsolationRule() { return isolationRule; }
	public void setIsolationRule(boolean isolationRule) { this.isolationRule = isolationRule; }

	/**
	 * Looks up values that do not come from an events run, dispatching on the element's class in
	 * one if-else chain where the first matching class wins. Fixed names are compared ignoring
	 * case, while some prefixes, such as "count:" on flows and "val_A_", must match exactly. Names
	 * a branch does not know either fall back to the element's generic attributes or yield null.
	 * The PlanActivity and PlanLeg checks sit after the chain so that the DataPair branch can
	 * recurse into them.
	 */
	public Object getStaticAttribute(Object element, String attrName, QuavaRioPanel mWindow) {
		// A RenderableVehicle answers only id, type and mode here; other names continue into the
		// chain below.
		if (element instanceof VehicleMovementHandler.RenderableVehicle rv) {
			if ("id".equalsIgnoreCase(attrName)) return rv.id().toString();
			if ("type".equalsIgnoreCase(attrName)) return rv.type();
			if ("mode".equalsIgnoreCase(attrName)) return rv.mode();
		}
		// A node may carry a time series under "ts_A_" plus the name. Its value at the latest key
		// at or before the current time is returned as an int, truncating any fraction, and 0
		// before the first key. Example: keys 0 and 3600 with 4.7 stored at 3600 give 4 at time
		// 4000. The early break assumes ascending keys.
		if (element instanceof Node node) {
			Object mapAObj = node.getAttributes().getAttribute("ts_A_" + attrName);
			if (mapAObj instanceof Map) {
				Map<Double, Number> mapA = (Map<Double, Number>) mapAObj;
				double currentTime = mWindow.getCurrentTime();
				Double timeKey = null;
				for (Double k : mapA.keySet()) { if (k <= currentTime) timeKey = k; else break; }
				if (timeKey != null) return mapA.getOrDefault(timeKey, 0).intValue();
				return 0;
			}
			// id, x, y and z are fixed names; anything else is read from the node's generic
			// attributes.
			if ("id".equalsIgnoreCase(attrName)) return node.getId().toString();
			if ("x".equalsIgnoreCase(attrName)) return node.getCoord().getX();
			if ("y".equalsIgnoreCase(attrName)) return node.getCoord().getY();
			if ("z".equalsIgnoreCase(attrName)) return node.getCoord().getZ();
			return node.getAttributes().getAttribute(attrName);
		} else if (element instanceof Facility facility) {
			if ("id".equalsIgnoreCase(attrName)) return facility.getId().toString();
			if ("x".equalsIgnoreCase(attrName)) return facility.getCoord().getX();
			if ("y".equalsIgnoreCase(attrName)) return facility.getCoord().getY();
			// Activity types are joined with commas, for example "home,work", which lets a
			// CONTAINS rule test for one type. An absent list gives an empty string instead of
			// null.
			if ("activityOptions".equalsIgnoreCase(attrName)) {
				if (facility.getFacilityActivityOptions() == null) return "";
				return facility.getFacilityActivityOptions().stream().map(FacilityActivityOption::getActivityType).collect(Collectors.joining(","));
			}
			// Generic facility attributes are consulted only when the facility reports having
			// them; otherwise the result is null.
			return facility.hasAttributes() ? facility.getAttributes().getAsMap().get(attrName) : null;
		} else if (element instanceof Link link) {
			// Fixed link names map to the link's own fields; "modes" joins the allowed modes with
			// commas.
			if ("id".equalsIgnoreCase(attrName)) return link.getId().toString();
			if ("modes".equalsIgnoreCase(attrName)) return String.join(",", link.getAllowedModes());
			if ("from".equalsIgnoreCase(attrName)) return link.getFromNode().getId().toString();
			if ("to".equalsIgnoreCase(attrName)) return link.getToNode().getId().toString();
			if ("length".equalsIgnoreCase(attrName)) return link.getLengthMeters();
			if ("freespeed".equalsIgnoreCase(attrName)) return link.getFreespeed();
			if ("capacity".equalsIgnoreCase(attrName)) return link.getFlowCapacity();
			if ("permlanes".equalsIgnoreCase(attrName)) return link.getNumberOfLanes();
			return link.getAttributes().getAttribute(attrName);
		} else if (element instanceof PtStopFacility stop) {
            if ("id".equalsIgnoreCase(attrName)) return stop.getId().toString();
            if ("name".equalsIgnoreCase(attrName)) return stop.getPtStopName();
            // A stop without a link id gives an empty string, and without a panel "modes" is also
            // empty.
            if ("linkId".equalsIgnoreCase(attrName)) return stop.getLinkId() != null ? stop.getLinkId().toString() : "";
            if ("modes".equalsIgnoreCase(attrName)) return mWindow != null ? mWindow.getStopModes(stop) : "";
            // Stop count attributes are resolved by the panel.
            if (TransitManager.stopCountAttribute(attrName) != null) {
                return mWindow != null ? mWindow.getStopCount(stop, attrName) : null;
            }
            return stop.getAttributes().getAttribute(attrName);
        } else if (element instanceof PtRoute route) {
            if ("id".equalsIgnoreCase(attrName)) return route.getId().toString();
            if ("transportMode".equalsIgnoreCase(attrName)) return route.getTransportMode();
            // Departure and stop counts are returned as list sizes, so GREATER_THAN and LESS_THAN
            // can compare them.
            if ("departures.size".equalsIgnoreCase(attrName)) return route.getPtDepartures().size();
            if ("stops.size".equalsIgnoreCase(attrName)) return route.getPtRouteStops().size();
            if ("parentLineId".equalsIgnoreCase(attrName)) return mWindow != null ? mWindow.getParentLineId(route) : "";
            // Combined key of parent line id and route id, so that same-named routes
            // belonging to different lines can be told apart.
            if ("lineRouteId".equalsIgnoreCase(attrName)) {
                String lineId = mWindow != null ? mWindow.getParentLineId(route) : "";
                // Without a panel the line part of the key is an empty string.
                return StylerTransitLine.lineRouteKey(lineId, route.getId().toString());
            }
            return route.getAttributes().getAttribute(attrName);
        } else if (element instanceof Vehicle vehicle) {
            if ("id".equalsIgnoreCase(attrName)) return vehicle.getId().toString();
            if ("type".equalsIgnoreCase(attrName)) return vehicle.getVehicleType().getId().toString();
            if ("vehicleType".equalsIgnoreCase(attrName)) return vehicle.getVehicleType().getId().toString();
            return vehicle.hasAttributes() ? vehicle.getAttributes().getAttribute(attrName) : null;
        } else if (element instanceof TrainStatesProcessing.RenderableTrain train) {
            if ("id".equalsIgnoreCase(attrName)) return train.id().toString();
		} else if (element instanceof PersonMovementHandler.PersonLegAttributes leg) {
            if ("mode".equalsIgnoreCase(attrName)) return leg.mode();
            if ("departureTime".equalsIgnoreCase(attrName)) return leg.departureTime();
            if ("arrivalTime".equalsIgnoreCase(attrName)) return leg.arrivalTime();
            if (element instanceof PersonMovementHandler.RenderablePerson p) {
                if ("id".equalsIgnoreCase(attrName)) return p.id().toString();
                if ("x".equalsIgnoreCase(attrName)) return p.x();
                if ("y".equalsIgnoreCase(attrName)) return p.y();
            }
            if (element instanceof PersonMovementHandler.PersonFromEventsLegInfo pl) {
                if ("id".equalsIgnoreCase(attrName) || "personId".equalsIgnoreCase(attrName)) return pl.personId().toString();
            }
		} else if (element instanceof XyTimePoint pt) {
			if ("x".equalsIgnoreCase(attrName)) return pt.getCoord().getX();
			if ("y".equalsIgnoreCase(attrName)) return pt.getCoord().getY();
			// The point's own layer is preferred over the panel's lookup. With no layer the result
			// is null, and with no panel the attribute is read at time 0.
			XyTimeManager layer = pt.getOwner() != null ? pt.getOwner() : (mWindow != null ? mWindow.getXyTimeLayerFor(pt) : null);
			if (layer == null) return null;
			return layer.getAttributeAt(pt, attrName, mWindow != null ? mWindow.getCurrentTime() : 0);
        } else if (element instanceof CountStation count) {
            // id and linkId both give the station's link id; name and stationName both give its
            // name.
            if ("id".equalsIgnoreCase(attrName) || "linkId".equalsIgnoreCase(attrName)) return count.getLinkId().toString();
            if ("name".equalsIgnoreCase(attrName) || "stationName".equalsIgnoreCase(attrName)) return count.getStationName();
            CountsManager cl = (mWindow != null) ? mWindow.getCountsLayerFor(count) : null;
            // Names starting with "count", in any case, take the form "count:mode:type". A missing
            // type defaults to "volumes" and a missing mode means all modes. Example:
            // "count:car:volumes" gives mode car and type volumes, while a plain "count" gives
            // mode null.
            if (cl != null && attrName.toLowerCase().startsWith("count")) {
                    String[] parts = attrName.split(":");
                    String mode = parts.length > 1 ? parts[1] : null;
                    String type = parts.length > 2 ? parts[2] : "volumes";
                    double value = 0.0;
                    // While the animation panel is visible the value depends on time. With a mode,
                    // the first measurement matching that mode and type supplies the value at the
                    // latest key at or before the current time, or at its first key when every key
                    // is later. Without a mode, the counts layer supplies the volume at the
                    // current time.
                    if (mWindow.getAppReference() != null && mWindow.getAppReference().isAnimationPanelVisible()) {
                        double currentTime = mWindow.getCurrentTime();
                        if (mode != null) {
                            for (CountMeasurement m : count.getMeasurements().values()) {
                                if (m.getNetworkMode().equalsIgnoreCase(mode) && m.getType().equalsIgnoreCase(type)) {
                                    Map<Double, Double> values = m.getValues();
                                    Double timeKey = null;
                                    for (Double key : values.keySet()) { if (key <= currentTime) timeKey = key; else break; }
                                    if (timeKey == null && !values.isEmpty()) timeKey = values.keySet().iterator().next();
                                    if (timeKey != null) value = values.get(timeKey);
                                    break;
                                }
                            }
                        } else {
                            value = cl.getVolumeAtTime(count, currentTime);
                        }
                    } else {
                        // Without the animation panel, whole series are summed over every matching
                        // measurement, and with no mode only "volumes" measurements count.
                        // Example: two car volume measurements with totals 100 and 250 give 350.0.
                        for (CountMeasurement m : count.getMeasurements().values()) {
                            boolean modeMatch = (mode == null || m.getNetworkMode().equalsIgnoreCase(mode));
                            boolean typeMatch = (type == null || m.getType().equalsIgnoreCase(type));
                            if (mode == null) { typeMatch = "volumes".equalsIgnoreCase(m.getType()); }
                            if (modeMatch && typeMatch) { value += m.getValues().values().stream().mapToDouble(d -> d).sum(); }
                        }
                    }
                    // The result is a double that stays 0.0 when no measurement matches.
                    return value;
                }
                // Simulation-versus-count comparisons need an events run bound to this counts
                // layer with link volumes analysed. The simulated value is the run's link value at
                // the current time multiplied by the layer's scale factor, or by a fixed factor
                // when there is no counts layer.
                EventsProcessing countsRun = mWindow == null ? null : mWindow.runForBoundLayer(cl);
                if (countsRun != null && countsRun.isLinkVolumesAnalyzed()) {
                    double scaleFactor = (cl != null) ? cl.getSimulationScaleFactor() : 10.0;
                    Function<String, Double[]> getSimAndCountValues = (simAttr) -> {
                        Integer simValRaw = countsRun.getLinkVolumePerBinTypeAndTime(count.getLinkId(), simAttr, mWindow.getCurrentTime());
                        double simVal = (simValRaw != null ? simValRaw : 0) * scaleFactor;
                        // The count side uses type volumes and mode car, unless the simulated name
                        // splits into three or more underscore parts. In that case the last part
                        // is the mode, so "x_y_bus" compares against bus counts.
                        String targetMode = "car"; String targetType = "volumes";
                        if (simAttr.contains("_")) {
                            String[] parts = simAttr.split("_");
                            if (parts.length >= 3) { targetMode = parts[parts.length - 1]; }
                        }
                        // The count value is picked as in the time-dependent branch above: from
                        // the first matching measurement, at the latest key at or before the
                        // current time, or else its first key.
                        double countVal = 0.0;
                        for (CountMeasurement m : count.getMeasurements().values()) {
                            if (m.getNetworkMode().equalsIgnoreCase(targetMode) && m.getType().equalsIgnoreCase(targetType)) {
                            	Map<Double, Double> values = m.getValues();
                                Double timeKey = null;
                                for (Double key : values.keySet()) { if (key <= mWindow.getCurrentTime()) timeKey = key; else break; }
                                if (timeKey == null && !values.isEmpty()) timeKey = values.keySet().iterator().next();
                                if (timeKey != null) countVal = values.get(timeKey);
                                break;
                            }
                        }
                        return new Double[]{simVal, countVal};
                    };
                    // Example: a simulated raw value of 12 with scale 10 gives 120; against a
                    // count of 100 that is an abs diff of 20.0 and a rel diff of 0.2. A zero count
                    // gives positive infinity when the simulation is positive, and 0.0 otherwise.
                    // Other names fall through and yield null.
                    if (attrName.toLowerCase().startsWith("abs_diff_sim_minus_count:")) {
                        String simAttr = attrName.substring("abs_diff_sim_minus_count:".length());
						Double[] values = getSimAndCountValues.apply(simAttr);
						return values[0] - values[1];
                    }
                    if (attrName.toLowerCase().startsWith("rel_diff_sim_minus_count:")) {
                        String simAttr = attrName.substring("rel_diff_sim_minus_count:".length());
                        Double[] values = getSimAndCountValues.apply(simAttr); double simVal = values[0]; double countVal = values[1];
                        if (countVal > 0) return (simVal - countVal) / countVal;
                        else if (simVal > 0) return Double.POSITIVE_INFINITY;
						else return 0.0;
                    }
                }
            } else if (element instanceof Id<?> id && "id".equalsIgnoreCase(attrName)) {
			// A bare Id answers only "id", as its string form.
			return element.toString();
            } else if (element instanceof DataPair<?, ?> pair) {
            // A person paired with a plan leg or activity answers personId directly. Other names
            // go to the leg or activity through a recursive call, and only a null from that reads
            // the person's attributes. So a leg or activity attribute hides a person attribute of
            // the same name.
            Object first = pair.getFirstElement(); Object second = pair.getSecondElement();
            if (first instanceof Person && second instanceof PlanLeg) {
                Person person = (Person) first; PlanLeg leg = (PlanLeg) second;
                if ("personId".equalsIgnoreCase(attrName)) return person.getId().toString();
                Object val = getStaticAttribute(leg, attrName, mWindow);
                if (val != null) return val;
                return person.getAttributes().getAttribute(attrName);
            } else if (first instanceof Person && second instanceof PlanActivity) {
                Person person = (Person) first; PlanActivity activity = (PlanActivity) second;
                if ("personId".equalsIgnoreCase(attrName)) return person.getId().toString();
                Object val = getStaticAttribute(activity, attrName, mWindow);
                if (val != null) return val;
                return person.getAttributes().getAttribute(attrName);
            }
        }
        // Plan times are returned in seconds, with -1.0 when undefined, so LESS_THAN with any
        // positive bound also matches undefined times.
        if (element instanceof PlanActivity activity) {
            if ("type".equalsIgnoreCase(attrName)) return activity.getType();
            if ("endTime".equalsIgnoreCase(attrName)) return activity.getActivityEndTime().isDefined() ? activity.getActivityEndTime().inSeconds() : -1.0;
            if ("startTime".equalsIgnoreCase(attrName)) return activity.getActivityStartTime().isDefined() ? activity.getActivityStartTime().inSeconds() : -1.0;
            return activity.hasAttributes() ? activity.getAttributes().getAttribute(attrName) : null;
        } else if (element instanceof PlanLeg leg) {
            if ("mode".equalsIgnoreCase(attrName)) return leg.getTransportMode();
            if ("departureTime".equalsIgnoreCase(attrName)) return leg.getDepartureTime().isDefined() ? leg.getDepartureTime().inSeconds() : -1.0;
            if ("travelTime".equalsIgnoreCase(attrName)) return leg.getTravelTime().isDefined() ? leg.getTravelTime().inSeconds() : -1.0;
            return leg.hasAttributes() ? leg.getAttributes().getAttribute(attrName) : null;
		} else if (element instanceof ActivityAnalysisHandler.PersonActivityInfo activity) {
            if ("personId".equalsIgnoreCase(attrName)) return activity.personId().toString();
            if ("linkId".equalsIgnoreCase(attrName)) return activity.linkId().toString();
            if ("actType".equalsIgnoreCase(attrName) || "type".equalsIgnoreCase(attrName)) return activity.actType();
            return activity.attributes().get(attrName);

        } else if (element instanceof PolygonLayerManager.PolygonFeature poly) {
            if ("id".equalsIgnoreCase(attrName)) return poly.getId();
            // Only the id and attributes present on the polygon are answered; any other name
            // yields null.
            if (poly.getAttributes().containsKey(attrName)) return poly.getAttributes().get(attrName);
		} else if (element instanceof TripsLayerManager.TripZone zone) {
            // Plain incoming, outgoing and total counts go through the trips layer's
            // getActiveCount, which requires a non-null panel. The grouped form below reads the
            // raw group counts instead.
            if ("incoming".equalsIgnoreCase(attrName)) return mWindow.getTripsLayerManager().getActiveCount(zone.incoming());
            if ("outgoing".equalsIgnoreCase(attrName)) return mWindow.getTripsLayerManager().getActiveCount(zone.outgoing());
            if ("count".equalsIgnoreCase(attrName) || "total".equalsIgnoreCase(attrName)) { return mWindow.getTripsLayerManager().getActiveCount(zone.incoming()) + mWindow.getTripsLayerManager().getActiveCount(zone.outgoing()); }
            // Grouped zone metrics use the form "metric:group", e.g. "incoming:car". A name ending
            // in ":" has an empty group part, which reads as 0.
            if (attrName.contains(":")) {
                String[] parts = attrName.split(":", -1);
                String metric = parts[0]; String group = parts[1];
                if ("incoming".equalsIgnoreCase(metric)) return zone.incoming().getOrDefault(group, 0);
                if ("outgoing".equalsIgnoreCase(metric)) return zone.outgoing().getOrDefault(group, 0);
                if ("total".equalsIgnoreCase(metric)) return zone.incoming().getOrDefault(group, 0) + zone.outgoing().getOrDefault(group, 0);
            }
            if ("id".equalsIgnoreCase(attrName)) return zone.id();
		} else if (element instanceof TripsLayerManager.TripFlow flow) {
            if ("count".equalsIgnoreCase(attrName)) return mWindow.getTripsLayerManager().getActiveCount(flow.counts());
            if ("id".equalsIgnoreCase(attrName)) return flow.id();
            if ("start_zone".equalsIgnoreCase(attrName)) return flow.from().id();
            if ("end_zone".equalsIgnoreCase(attrName)) return flow.to().id();
            if ("from_to_zone".equalsIgnoreCase(attrName)) return flow.from().id() + "_" + flow.to().id();
            // The "count:" prefix must match exactly, so "count:car" reads the car group while
            // "Count:car" is not recognised and yields null.
            if (attrName.startsWith("count:")) { String group = attrName.substring(6); return flow.counts().getOrDefault(group, 0); }
		} else if (element instanceof FlowComparisonManager.DiffZone zone) {
            // Comparison zones expose totals, per-direction counts and differences computed by the
            // zone itself. "diff:" in any case, followed by a group name, asks the zone for that
            // group's difference.
            if ("id".equalsIgnoreCase(attrName)) return zone.id();
            if ("status".equalsIgnoreCase(attrName)) return zone.presence().toString();
            if ("diff".equalsIgnoreCase(attrName) || "diff_total".equalsIgnoreCase(attrName)) return zone.diffTotal();
            if ("abs_diff".equalsIgnoreCase(attrName)) return zone.absDiffTotal();
            if ("rel_diff".equalsIgnoreCase(attrName)) return zone.relDiffTotal();
            if ("diff_incoming".equalsIgnoreCase(attrName)) return zone.diffIncoming();
            if ("diff_outgoing".equalsIgnoreCase(attrName)) return zone.diffOutgoing();
            if ("count_a".equalsIgnoreCase(attrName) || "total_a".equalsIgnoreCase(attrName)) return zone.totalA();
            if ("count_b".equalsIgnoreCase(attrName) || "total_b".equalsIgnoreCase(attrName)) return zone.totalB();
            if ("incoming_a".equalsIgnoreCase(attrName)) return zone.incomingCountA();
            if ("incoming_b".equalsIgnoreCase(attrName)) return zone.incomingCountB();
            if ("outgoing_a".equalsIgnoreCase(attrName)) return zone.outgoingCountA();
            if ("outgoing_b".equalsIgnoreCase(attrName)) return zone.outgoingCountB();
            if (attrName.toLowerCase().startsWith("diff:")) { return zone.diffOfGroup(attrName.substring(5)); }
		} else if (element instanceof FlowComparisonManager.DiffFlow flow) {
            if ("id".equalsIgnoreCase(attrName)) return flow.id();
            if ("status".equalsIgnoreCase(attrName)) return flow.presence().toString();
            if ("diff".equalsIgnoreCase(attrName)) return flow.diff();
            if ("abs_diff".equalsIgnoreCase(attrName)){return flow.absDiff();}
            if ("rel_diff".equalsIgnoreCase(attrName)){return flow.relDiff();}
            if ("count_a".equalsIgnoreCase(attrName)) return flow.countA();
            if ("count_b".equalsIgnoreCase(attrName)) return flow.countB();
            if ("start_zone".equalsIgnoreCase(attrName)) return flow.from().id();
            if ("end_zone".equalsIgnoreCase(attrName)) return flow.to().id();
            if ("from_to_zone".equalsIgnoreCase(attrName)) return flow.from().id() + "_" + flow.to().id();
            if (attrName.toLowerCase().startsWith("diff:")) { return flow.diffOfGroup(attrName.substring(5)); }
		} else if (element instanceof TransitComparisonManager.StopDiff stop) {
            // Stop comparisons answer fixed names from the stop diff. "val_A_" or "val_B_"
            // followed by a name reads that attribute from side A or B, so "val_B_name" reads
            // "name" from side B. The result is null when that side is missing.
            if ("id".equalsIgnoreCase(attrName)) return stop.getId();
            if ("name".equalsIgnoreCase(attrName)) return stop.getName();
            if ("status".equalsIgnoreCase(attrName)) return stop.getStatus();
            if ("category".equalsIgnoreCase(attrName)) return stop.getCategory().toString();
            if ("categories".equalsIgnoreCase(attrName)) return stop.getCategoriesLabel();
            if ("changed".equalsIgnoreCase(attrName)) return stop.isChanged();
            if ("service_changed".equalsIgnoreCase(attrName)) return stop.isServiceChanged();
            if ("moved_m".equalsIgnoreCase(attrName)) return stop.getMovedMeters();
            if ("departures_a".equalsIgnoreCase(attrName)) return stop.getDeparturesA();
            if ("departures_b".equalsIgnoreCase(attrName)) return stop.getDeparturesB();
            if ("diff_departures".equalsIgnoreCase(attrName)) return stop.getDiffDepartures();
            if ("routes_a".equalsIgnoreCase(attrName)) return stop.getServingRoutesA().size();
            if ("routes_b".equalsIgnoreCase(attrName)) return stop.getServingRoutesB().size();
            if ("diff_routes".equalsIgnoreCase(attrName)) return stop.getDiffServingRoutes();
            if ("position_changed".equalsIgnoreCase(attrName)) return stop.hasCategory(TransitComparisonManager.ChangeCategory.POSITION);
            if ("link_changed".equalsIgnoreCase(attrName)) return stop.hasCategory(TransitComparisonManager.ChangeCategory.LINK_REFERENCE);
            if ("name_changed".equalsIgnoreCase(attrName)) return stop.hasCategory(TransitComparisonManager.ChangeCategory.NAME);
            if ("attributes_changed".equalsIgnoreCase(attrName)) return stop.hasCategory(TransitComparisonManager.ChangeCategory.ATTRIBUTES);
            if (attrName.startsWith("val_A_") && stop.getA() != null) return stop.getA().attributes.get(attrName.substring(6));
            if (attrName.startsWith("val_B_") && stop.getB() != null) return stop.getB().attributes.get(attrName.substring(6));
		} else if (element instanceof TransitComparisonManager.RouteDiff route) {
            // Route comparisons work the same way: the id is the route's combined key, vehicle
            // counts are list sizes, and vehicle types are joined with ", ".
            if ("id".equalsIgnoreCase(attrName)) return route.getKey();
            if ("line_id".equalsIgnoreCase(attrName)) return route.getLineId();
            if ("route_id".equalsIgnoreCase(attrName)) return route.getRouteId();
            if ("status".equalsIgnoreCase(attrName)) return route.getStatus();
            if ("category".equalsIgnoreCase(attrName)) return route.getCategory().toString();
            if ("categories".equalsIgnoreCase(attrName)) return route.getCategoriesLabel();
            if ("changed".equalsIgnoreCase(attrName)) return route.isChanged();
            if ("service_changed".equalsIgnoreCase(attrName)) return route.isServiceChanged();
            if ("mode_a".equalsIgnoreCase(attrName)) return route.getModeA();
            if ("mode_b".equalsIgnoreCase(attrName)) return route.getModeB();
            if ("stops_a".equalsIgnoreCase(attrName)) return route.getStopCountA();
            if ("stops_b".equalsIgnoreCase(attrName)) return route.getStopCountB();
            if ("diff_stops".equalsIgnoreCase(attrName)) return route.getDiffStops();
            if ("departures_a".equalsIgnoreCase(attrName)) return route.getDeparturesA();
            if ("departures_b".equalsIgnoreCase(attrName)) return route.getDeparturesB();
            if ("diff_departures".equalsIgnoreCase(attrName)) return route.getDiffDepartures();
            if ("headway_a".equalsIgnoreCase(attrName)) return route.getHeadwayA();
            if ("headway_b".equalsIgnoreCase(attrName)) return route.getHeadwayB();
            if ("diff_headway".equalsIgnoreCase(attrName)) return route.getDiffHeadway();
            if ("vehicles_a".equalsIgnoreCase(attrName)) return route.getVehiclesA().size();
            if ("vehicles_b".equalsIgnoreCase(attrName)) return route.getVehiclesB().size();
            if ("vehicle_types_a".equalsIgnoreCase(attrName)) return String.join(", ", route.getVehicleTypesA());
            if ("vehicle_types_b".equalsIgnoreCase(attrName)) return String.join(", ", route.getVehicleTypesB());
            if ("link_path_changed".equalsIgnoreCase(attrName)) return route.isLinkPathChanged();
            if ("stops_changed".equalsIgnoreCase(attrName)) return route.hasCategory(TransitComparisonManager.ChangeCategory.STOPS);
            if ("stop_times_changed".equalsIgnoreCase(attrName)) return route.hasCategory(TransitComparisonManager.ChangeCategory.STOP_TIMES);
            if ("departures_changed".equalsIgnoreCase(attrName)) return route.hasCategory(TransitComparisonManager.ChangeCategory.DEPARTURES);
            if ("vehicles_changed".equalsIgnoreCase(attrName)) return route.hasCategory(TransitComparisonManager.ChangeCategory.VEHICLES);
            if ("geometry_changed".equalsIgnoreCase(attrName)) return route.hasCategory(TransitComparisonManager.ChangeCategory.GEOMETRY);
            if ("mode_changed".equalsIgnoreCase(attrName)) return route.hasCategory(TransitComparisonManager.ChangeCategory.MODE);
            if ("attributes_changed".equalsIgnoreCase(attrName)) return route.hasCategory(TransitComparisonManager.ChangeCategory.ATTRIBUTES);
            if (attrName.startsWith("val_A_") && route.getA() != null) return route.getA().attributes.get(attrName.substring(6));
            if (attrName.startsWith("val_B_") && route.getB() != null) return route.getB().attributes.get(attrName.substring(6));
		} else if (element instanceof TripsLayerManager.SimpleTrip trip) {
            // Trips answer start and end coordinates and zone ids; from_to_zone joins the zone ids
            // with an underscore, using an empty string for a missing zone, as in "Z1_". Other
            // names are looked up among the headers of the owning layer, or of the panel's trips
            // layer when there is no owner. The value is the raw field in that column, and a row
            // shorter than the headers yields null.
            if ("start_x".equalsIgnoreCase(attrName)) return trip.start().getX();
            if ("start_y".equalsIgnoreCase(attrName)) return trip.start().getY();
            if ("end_x".equalsIgnoreCase(attrName)) return trip.end().getX();
            if ("end_y".equalsIgnoreCase(attrName)) return trip.end().getY();
            if ("start_zone".equalsIgnoreCase(attrName)) return trip.startZoneId;
            if ("end_zone".equalsIgnoreCase(attrName)) return trip.endZoneId;
            if ("from_to_zone".equalsIgnoreCase(attrName)) return (trip.startZoneId != null ? trip.startZoneId : "") + "_" + (trip.endZoneId != null ? trip.endZoneId : "");
            TripsLayerManager tripLayer = trip.owner() != null ? trip.owner() : (mWindow == null ? null : mWindow.getTripsLayerManager());
            if (tripLayer != null) {
                String[] headers = tripLayer.getHeaders();
                for (int i=0; i<headers.length; i++) {
                    if (headers[i].equalsIgnoreCase(attrName) && i < trip.rawData().length) return trip.rawData()[i];
                }
            }
		} else if (element instanceof LegsLayerManager.LegZone zone) {
            // Leg zones mirror trip zones, using the legs layer for active counts and the same
            // "metric:group" form, with 0 for a missing group.
            if ("incoming".equalsIgnoreCase(attrName)) return mWindow.getLegsLayerManager().getActiveCount(zone.incoming());
            if ("outgoing".equalsIgnoreCase(attrName)) return mWindow.getLegsLayerManager().getActiveCount(zone.outgoing());
            if ("count".equalsIgnoreCase(attrName) || "total".equalsIgnoreCase(attrName)) { return mWindow.getLegsLayerManager().getActiveCount(zone.incoming()) + mWindow.getLegsLayerManager().getActiveCount(zone.outgoing()); }
            if (attrName.contains(":")) {
                String[] parts = attrName.split(":", -1);
                String metric = parts[0]; String group = parts[1];
                if ("incoming".equalsIgnoreCase(metric)) return zone.incoming().getOrDefault(group, 0);
                if ("outgoing".equalsIgnoreCase(metric)) return zone.outgoing().getOrDefault(group, 0);
                if ("total".equalsIgnoreCase(metric)) return zone.incoming().getOrDefault(group, 0) + zone.outgoing().getOrDefault(group, 0);
            }
            if ("id".equalsIgnoreCase(attrName)) return zone.id();
		} else if (element instanceof LegsLayerManager.LegFlow flow) {
            if ("count".equalsIgnoreCase(attrName)) return mWindow.getLegsLayerManager().getActiveCount(flow.counts());
            if ("id".equalsIgnoreCase(attrName)) return flow.id();
            if ("start_zone".equalsIgnoreCase(attrName)) return flow.from().id();
            if ("end_zone".equalsIgnoreCase(attrName)) return flow.to().id();
            if ("from_to_zone".equalsIgnoreCase(attrName)) return flow.from().id() + "_" + flow.to().id();
            if (attrName.startsWith("count:")) { String group = attrName.substring(6); return flow.counts().getOrDefault(group, 0); }
		} else if (element instanceof LegsLayerManager.SimpleLeg leg) {
            // Legs answer coordinates and otherwise their header columns, as trips do but without
            // zone names.
            if ("start_x".equalsIgnoreCase(attrName)) return leg.start().getX();
            if ("start_y".equalsIgnoreCase(attrName)) return leg.start().getY();
            if ("end_x".equalsIgnoreCase(attrName)) return leg.end().getX();
            if ("end_y".equalsIgnoreCase(attrName)) return leg.end().getY();
            LegsLayerManager legLayer = leg.owner() != null ? leg.owner() : (mWindow == null ? null : mWindow.getLegsLayerManager());
            if (legLayer != null) {
                String[] headers = legLayer.getHeaders();
                for (int i=0; i<headers.length; i++) {
                    if (headers[i].equalsIgnoreCase(attrName) && i < leg.rawData().length) return leg.rawData()[i];
                }
            }
		} else if (element instanceof DrtLegsLayerManager.DrtZone zone) {
            // DRT zones count through their own owner layer via countOf rather than through the
            // panel, so this branch works without a panel.
            DrtLegsLayerManager drtMgr = zone.owner();
            if ("incoming".equalsIgnoreCase(attrName)) { return countOf(drtMgr, zone.incoming()); }
            if ("outgoing".equalsIgnoreCase(attrName)) { return countOf(drtMgr, zone.outgoing()); }
            if ("count".equalsIgnoreCase(attrName) || "total".equalsIgnoreCase(attrName)) {
                return countOf(drtMgr, zone.incoming()) + countOf(drtMgr, zone.outgoing());
            }
            if (attrName.contains(":")) {
                String[] parts = attrName.split(":", -1);
                String metric = parts[0]; String group = parts[1];
                if ("incoming".equalsIgnoreCase(metric)) return zone.incoming().getOrDefault(group, 0);
                if ("outgoing".equalsIgnoreCase(metric)) return zone.outgoing().getOrDefault(group, 0);
                if ("total".equalsIgnoreCase(metric)) return zone.incoming().getOrDefault(group, 0) + zone.outgoing().getOrDefault(group, 0);
            }
            if ("id".equalsIgnoreCase(attrName)) return zone.id();
		} else if (element instanceof DrtLegsLayerManager.DrtFlow flow) {
            // A DRT flow counts through the owner of its start zone.
            if ("count".equalsIgnoreCase(attrName)) { return countOf(flow.from().owner(), flow.counts()); }
            if ("id".equalsIgnoreCase(attrName)) return flow.id();
            if ("start_zone".equalsIgnoreCase(attrName)) return flow.from().id();
            if ("end_zone".equalsIgnoreCase(attrName)) return flow.to().id();
            if ("from_to_zone".equalsIgnoreCase(attrName)) return flow.from().id() + "_" + flow.to().id();
            if (attrName.startsWith("count:")) { String group = attrName.substring(6); return flow.counts().getOrDefault(group, 0); }
		} else if (element instanceof DrtLegsLayerManager.DrtLeg leg) {
            // Coordinates also answer to fromx, fromy, tox and toy. Other names use the owner's
            // headers, and a leg without an owner gives null.
            if ("start_x".equalsIgnoreCase(attrName) || "fromx".equalsIgnoreCase(attrName)) return leg.start().getX();
            if ("start_y".equalsIgnoreCase(attrName) || "fromy".equalsIgnoreCase(attrName)) return leg.start().getY();
            if ("end_x".equalsIgnoreCase(attrName) || "tox".equalsIgnoreCase(attrName)) return leg.end().getX();
            if ("end_y".equalsIgnoreCase(attrName) || "toy".equalsIgnoreCase(attrName)) return leg.end().getY();
            DrtLegsLayerManager drtMgr = leg.owner();
            if (drtMgr != null) {
                String[] headers = drtMgr.getHeaders();
                for (int i=0; i<headers.length; i++) {
                    if (headers[i].equalsIgnoreCase(attrName) && i < leg.rawData().length) return leg.rawData()[i];
                }
            }
        }
		return null;
	}

	/**
	 * Active count as reported by the DRT layer, or the plain sum of all counts
	 * when no layer is known.
	 */
	private static int countOf(DrtLegsLayerManager mgr, java.util.Map<String,Integer> counts) {
		// Example: counts a=2 and b=3 with no layer give 5; with a layer the result is whatever
		// its getActiveCount reports.
		return mgr != null ? mgr.getActiveCount(counts)
				: counts.values().stream().mapToInt(Integer::intValue).sum();
	}

    public String getAttributeName() { return attributeName; }
    public void setAttributeName(String attributeName) { this.attributeName = attributeName; }
    public MatchType getMatchType() { return matchType; }
    public void setMatchType(MatchType matchType) { this.matchType = matchType; }
    public String getMatchValue() { return matchValue; }
    public void setMatchValue(String matchValue) { this.matchValue = matchValue; }
    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    public ShapeType getShape() { return shape; }
    public void setShape(ShapeType shape) { this.shape = shape; }
    public Double getWidth() { return width; }
    public void setWidth(Double width) { this.width = width; }
    public Boolean getVisible() { return visible; }
    public void setVisible(Boolean visible) { this.visible = visible; }
    public Boolean getShowLabel() { return showLabel; }
    public void setShowLabel(Boolean showLabel) { this.showLabel = showLabel; }
    public String getLabelAttributeName() { return labelAttributeName; }
    public void setLabelAttributeName(String labelAttributeName) { this.labelAttributeName = labelAttributeName; }
    public Color getLabelColor() { return labelColor; }
    public void setLabelColor(Color labelColor) { this.labelColor = labelColor; }
    public double getLabelSize() { return labelSize; }
    public void setLabelSize(double labelSize) { this.labelSize = labelSize; }
    public Color getLabelBackgroundColor() { return labelBackgroundColor; }
    public void setLabelBackgroundColor(Color labelBackgroundColor) { this.labelBackgroundColor = labelBackgroundColor; }
    public double getLabelVerticalOffset() { return labelVerticalOffset; }
    public void setLabelVerticalOffset(double labelVerticalOffset) { this.labelVerticalOffset = labelVerticalOffset; }
    public double getLabelScaleFactor() { return labelScaleFactor; }
    public void setLabelScaleFactor(double labelScaleFactor) { this.labelScaleFactor = labelScaleFactor; }
    public Integer getLabelDecimals() { return labelDecimals; }
    public void setLabelDecimals(Integer labelDecimals) { this.labelDecimals = labelDecimals; }

    /**
     * Example: a rule on "mode" EQUAL "car" with the default orange color and width 1.0 reads "IF
     * mode equals 'car' (Color, Size)". The match value is shown untrimmed, and an unconditional
     * rule reads "Default Rule".
     */
    @Override
    public String toString() {
        String baseString;
        if (this.matchType == MatchType.DEFAULT) {
            baseString = "Default Rule";
        } else {
            baseString = "IF " + this.attributeName + " " + this.matchType + " '" + this.matchValue + "'";
        }

        List<String> definedProperties = new ArrayList<>();

        if (this.color != null) {
            definedProperties.add("Color");
        }
        if (this.width != null) {
            definedProperties.add("Size");
        }
        if (this.shape != null) {
            definedProperties.add("Symbol");
        }
        // Hidden is listed only for FALSE and Label only for TRUE, so a null in either leaves it
        // out.
        if (Boolean.FALSE.equals(this.visible)) {
            definedProperties.add("Hidden");
        }
        if (this.strokeColor != null) {
			definedProperties.add("Border");
		}
        if (Boolean.TRUE.equals(this.showLabel)) {
            definedProperties.add("Label");
        }

        if (definedProperties.isEmpty()) {
            return baseString;
        }

        return baseString + " (" + String.join(", ", definedProperties) + ")";
    }

    /**
     * Draws each rule in a Swing list using its toString text, filled with the rule's color.
     */
    public static class Renderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        private static final Border SELECTED_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1), BorderFactory.createLineBorder(Color.WHITE, 2));
        private static final Border UNSELECTED_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call sets the default colors, font and border first; values that are
            // not StyleRules keep those defaults.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof StyleRule rule) {
                setText(rule.toString());
                setOpaque(true);
                // Hidden rules ignore their color and show grey text on the list background.
                if (Boolean.FALSE.equals(rule.getVisible())) {
                    setBackground(list.getBackground()); setForeground(Color.GRAY);
                } else {
                    Color ruleColor = rule.getColor();
                    if (ruleColor != null) {
                        setBackground(ruleColor);
                        // The text color is chosen by perceived brightness so that it stays
                        // readable on the fill.
                        setForeground(isDark(ruleColor) ? Color.WHITE : Color.BLACK);
                    } else {
                        setBackground(list.getBackground()); setForeground(list.getForeground());
                    }
                }
                // The selected border is a one-pixel dark grey line around a two-pixel white line,
                // three pixels in all. That matches the three-pixel empty border, so the text does
                // not shift when the selection changes.
                if (isSelected) setBorder(SELECTED_BORDER); else setBorder(UNSELECTED_BORDER);
            }
            return this;
        }
        /**
         * Weights red, green and blue by 0.299, 0.587 and 0.114 and calls the color dark below
         * 140. Example: orange (255, 200, 0) gives about 193.6, which is not dark, so the text is
         * black; pure blue (0, 0, 255) gives about 29.1, so the text is white.
         */
        private boolean isDark(Color color) {
            if (color == null) return false;
            return (color.getRed() * 0.299 + color.getGreen() * 0.587 + color.getBlue() * 0.114) < 140;
        }
    }
}
