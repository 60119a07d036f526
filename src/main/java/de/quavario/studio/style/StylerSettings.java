/*
 * Holds the styling configuration for every map layer: single styler objects for the layers that
 * have one, and lists of named style bundles for layers that can show several styled copies. The
 * class only stores and returns what callers give it and computes nothing. Every field starts null
 * and stays null until its setter runs, and no call order is required. Each nested type groups a
 * name, one or more styler objects, numeric sizes or widths and visibility flags, with defaults
 * set in field initializers. The class and all its nested types implement Serializable so that the
 * whole settings tree can be written as one object graph.
 */
package de.quavario.studio.style;

import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.heatmap.HeatmapSettings;

import java.io.Serializable;
import java.util.List;

/**
 * Container for all styler instances and the named style settings.
 */
public class StylerSettings implements Serializable {

    /**
     * A fixed stream version lets Java serialization read older streams after compatible field
     * changes; a mismatched value makes reading fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * None of the single-styler fields has an initializer and there is no explicit constructor, so
     * each getter returns null until its setter is called, and callers must handle null.
     */
    private StylerNode nodeStyler;
    private StylerLink linkStyler;
    private StylerStop stopStyler;
    private StylerTransitLine transitLineStyler;
    private StylerVehicle vehicleStyler;
    private StylerActivityEvent activityStyler;
    private StylerTrain trainStyler;
    private StylerActivityPlan activityFromPlanStyler;
    /**
     * The list fields also start as null rather than as empty lists, so code that iterates over
     * them must check for null first.
     */
    private List<NamedPopulationStyle> populationStylers;
    private StylerLegPlan legFromPlanStyler;
    private StylerPersonFromEvents personFromEventsStyler;
    private StylerFacility facilityStyler;
    private StylerTrip tripStyler;
    private StylerTripZone tripZoneStyler;
    private StylerTripFlow tripFlowStyler;
    private StylerLeg legStyler;
    private StylerLegZone legZoneStyler;
    private StylerLegFlow legFlowStyler;
    private StylerPolygon polygonStyler;
    /**
     * This list sits beside the single polygonStyler field, and both are kept independently;
     * nothing in this class keeps one in step with the other. The same holds for countsStyler and
     * countsStylers, xyTimeStyler and xyTimeStylers, and the DRT stop fields.
     */
    private List<NamedPolygonStyle> polygonStylers;
    private List<NamedCountsStyle> countsStylers;
    private List<NamedFacilitiesStyle> facilitiesStylers;
    private List<NamedDrtStopsStyle> drtStopsStylers;
    private List<NamedDrtAreaStyle> drtAreaStylers;
    private List<NamedXyTimeStyle> xyTimeStylers;
    private List<NamedNetworkStyle> networkStylers;
    private List<NamedTransitStyle> transitStylers;
    private List<NamedEventsStyle> eventsStylers;
    private List<NamedTripsStyle> tripsStylers;
    private List<NamedLegsStyle> legsStylers;
    private List<NamedDrtCsvStyle> drtCsvStylers;
    private StylerCounts countsStyler;
    private StylerNetworkComparison networkComparisonStyler;
    private TransitComparisonStyle transitComparisonStyle;
    private List<NamedFlowDiffStyle> flowComparisonStylers;
    /**
     * When this field is non-null it must be serializable at runtime, like every other non-null
     * styler here, or writing the settings throws NotSerializableException.
     */
    private PersonComparisonManager.Settings personComparisonStyle;
    private StylerXyTime xyTimeStyler;
    /**
     * This field has the same StylerStop type as stopStyler but is a separate field, so each has
     * its own setter and getter.
     */
    private StylerStop drtStopStyler;
    /**
     * Nothing else in this class refers to the heatmap settings; they are only stored and returned
     * through their getter and setter.
     */
    private HeatmapSettings heatmapSettings;

    /**
     * Named bundle for one network layer. It holds node and link stylers, the node radius, link
     * stroke width and link offset, and flags that choose which of the two parts are drawn.
     */
    public static class NamedNetworkStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerNode nodeStyler;
        public StylerLink linkStyler;
        public double nodeRadius = 3;
        public double linkStrokeWidth = 0.5;
        public double linkOffset = 0;
        /**
         * By default only links are drawn (drawNodes false, drawLinks true), so a style built with
         * the no-arg constructor shows no nodes.
         */
        public boolean drawNodes = false;
        public boolean drawLinks = true;

        /**
         * Keeps every initializer default. A binder that creates the object this way and then
         * assigns fields leaves any field missing from the input at its default, for example
         * nodeRadius 3.
         */
        public NamedNetworkStyle() {}

        /**
         * Overwrites every field, including the defaults, with the given values as they are. There
         * is no validation, so null stylers or negative sizes are stored unchanged.
         */
        public NamedNetworkStyle(String name, StylerNode nodeStyler, StylerLink linkStyler,
                double nodeRadius, double linkStrokeWidth, double linkOffset,
                boolean drawNodes, boolean drawLinks) {
            this.name = name;
            this.nodeStyler = nodeStyler;
            this.linkStyler = linkStyler;
            this.nodeRadius = nodeRadius;
            this.linkStrokeWidth = linkStrokeWidth;
            this.linkOffset = linkOffset;
            this.drawNodes = drawNodes;
            this.drawLinks = drawLinks;
        }
    }

    /**
     * Named bundle for one plan-based population layer. It pairs an activity styler with a leg
     * styler, each with its own size or width and its own draw flag.
     */
    public static class NamedPopulationStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerActivityPlan activityStyler;
        public StylerLegPlan legStyler;
        /**
         * The defaults are activitySize 40 and legWidth 1.0, with both parts drawn. The full
         * constructor below replaces all of these.
         */
        public double activitySize = 40;
        public double legWidth = 1.0;
        public boolean drawActivities = true;
        public boolean drawLegs = true;

        public NamedPopulationStyle() {}

        public NamedPopulationStyle(String name, StylerActivityPlan activityStyler,
                StylerLegPlan legStyler, double activitySize, double legWidth,
                boolean drawActivities, boolean drawLegs) {
            this.name = name;
            this.activityStyler = activityStyler;
            this.legStyler = legStyler;
            this.activitySize = activitySize;
            this.legWidth = legWidth;
            this.drawActivities = drawActivities;
            this.drawLegs = drawLegs;
        }
    }

    /**
     * Named bundle for one transit layer. Stops and lines each have a styler, a size or width (200
     * and 10 by default) and a draw flag that is on by default.
     */
    public static class NamedTransitStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerStop stopStyler;
        public StylerTransitLine lineStyler;
        public double stopSize = 200;
        public double lineWidth = 10;
        public boolean drawStops = true;
        public boolean drawTransitLines = true;

        public NamedTransitStyle() {}

        public NamedTransitStyle(String name, StylerStop stopStyler, StylerTransitLine lineStyler,
                double stopSize, double lineWidth, boolean drawStops, boolean drawTransitLines) {
            this.name = name;
            this.stopStyler = stopStyler;
            this.lineStyler = lineStyler;
            this.stopSize = stopSize;
            this.lineWidth = lineWidth;
            this.drawStops = drawStops;
            this.drawTransitLines = drawTransitLines;
        }
    }

    /**
     * Named bundle for one XY-time layer: a single styler, a scale of 10.0 by default, and a
     * visibility flag.
     */
    public static class NamedXyTimeStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerXyTime styler;
        public double scale = 10.0;
        public boolean visible = true;

        public NamedXyTimeStyle() {}

        public NamedXyTimeStyle(String name, StylerXyTime styler, double scale, boolean visible) {
            this.name = name;
            this.styler = styler;
            this.scale = scale;
            this.visible = visible;
        }
    }

    /**
     * Named bundle for one events layer. It holds separate stylers, sizes and draw flags for
     * vehicles, activities and persons. By default only vehicles are drawn.
     */
    public static class NamedEventsStyle implements Serializable {

        private static final long serialVersionUID = 1L;

        public String name;
        public StylerVehicle vehicleStyler;
        public StylerActivityEvent activityStyler;
        public StylerPersonFromEvents personStyler;

        public double vehicleSize = 120.;
        public double activitySize = 6;
        public double personSize = 20;
        /**
         * The animation scale and trace duration both default to 0.0, and a trace width of 1.0 is
         * also preset.
         */
        public double activityAnimationScale = 0.0;
        public double traceDurationSeconds = 0.0;
        public double traceWidth = 1.0;
        /**
         * This is the only String setting besides name and it has no initializer, so it stays null
         * unless it is assigned directly; neither constructor sets it.
         */
        public String linkPlacement;
        public boolean drawVehicles = true;
        public boolean drawActivities = false;
        public boolean drawPersons = false;

        public NamedEventsStyle() {}

        /**
         * Sets eleven of the fourteen fields. traceDurationSeconds, traceWidth and linkPlacement
         * keep their initializer values, so a style built this way has a 0.0 trace duration, a 1.0
         * trace width and a null linkPlacement until those fields are assigned.
         */
        public NamedEventsStyle(String name, StylerVehicle vehicleStyler,
                StylerActivityEvent activityStyler, StylerPersonFromEvents personStyler,
                double vehicleSize, double activitySize, double personSize,
                double activityAnimationScale, boolean drawVehicles, boolean drawActivities,
                boolean drawPersons) {
            this.name = name;
            this.vehicleStyler = vehicleStyler;
            this.activityStyler = activityStyler;
            this.personStyler = personStyler;
            this.vehicleSize = vehicleSize;
            this.activitySize = activitySize;
            this.personSize = personSize;
            this.activityAnimationScale = activityAnimationScale;
            this.drawVehicles = drawVehicles;
            this.drawActivities = drawActivities;
            this.drawPersons = drawPersons;
        }
    }

    /**
     * Named bundle for one trips layer with three views: raw trips, zones and flows, each with its
     * own styler and draw flag. It has only the implicit no-arg constructor, so instances are set
     * up by assigning fields after creation.
     */
    public static class NamedTripsStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerTrip rawStyler;
        public StylerTripZone zoneStyler;
        public StylerTripFlow flowStyler;
        /**
         * These scales and the transparency are floats, unlike the double sizes in the network,
         * population and transit bundles. By default zones are 0.6 transparent and both width
         * scales are 1.0.
         */
        public float widthScale = 1.0f;
        public float zoneTransparency = 0.6f;
        public float flowWidthScale = 1.0f;
        /**
         * The default of 0 with raw and zones drawn and flows off is the starting state before any
         * field is assigned.
         */
        public int minFlowCount = 0;
        public boolean drawRaw = true;
        public boolean drawZones = true;
        public boolean drawFlows = false;
    }

    /**
     * Mirrors NamedTripsStyle field for field, with the same defaults, but uses the leg styler
     * types for the raw, zone and flow views.
     */
    public static class NamedLegsStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerLeg rawStyler;
        public StylerLegZone zoneStyler;
        public StylerLegFlow flowStyler;
        public float widthScale = 1.0f;
        public float zoneTransparency = 0.6f;
        public float flowWidthScale = 1.0f;
        public int minFlowCount = 0;
        public boolean drawRaw = true;
        public boolean drawZones = true;
        public boolean drawFlows = false;
    }

    /**
     * Named bundle for one DRT CSV layer with leg, zone and flow views. Its flags are named
     * legsVisible, zonesVisible and flowsVisible rather than draw*, and by default only zones are
     * visible.
     */
    public static class NamedDrtCsvStyle implements Serializable {

        private static final long serialVersionUID = 1L;

        public String name;
        public StylerDrtLeg legStyler;
        public StylerDrtZone zoneStyler;
        public StylerDrtFlow flowStyler;
        public float legWidthScale = 1.0f;
        public float zoneTransparency = 0.6f;
        public float flowWidthScale = 1.0f;
        /**
         * Unlike the trips and legs bundles, this one starts at a minimum flow count of 1, not 0.
         */
        public int minFlowCount = 1;
        public boolean legsVisible = false;
        public boolean zonesVisible = true;
        public boolean flowsVisible = false;
    }

    /**
     * Named bundle for one DRT stops layer: a stop styler, a size of 200.0 by default, and a
     * visibility flag.
     */
    public static class NamedDrtStopsStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerStop styler;
        public double size = 200.0;
        public boolean visible = true;

        public NamedDrtStopsStyle() {}

        public NamedDrtStopsStyle(String name, StylerStop styler, double size, boolean visible) {
            this.name = name;
            this.styler = styler;
            this.size = size;
            this.visible = visible;
        }
    }

    /**
     * Named bundle for one DRT area layer. It keeps a fileName next to the display name, plus a
     * polygon styler, a float opacity of 1.0 by default and a visibility flag.
     */
    public static class NamedDrtAreaStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String fileName;
        public StylerPolygon styler;
        public float opacity = 1.0f;
        public boolean visible = true;

        public NamedDrtAreaStyle() {}

        public NamedDrtAreaStyle(String name, String fileName, StylerPolygon styler,
                float opacity, boolean visible) {
            this.name = name;
            this.fileName = fileName;
            this.styler = styler;
            this.opacity = opacity;
            this.visible = visible;
        }
    }

    /**
     * Named bundle for one facilities layer: a styler, a size of 20.0 by default, a flag for
     * drawing connectors (off by default) and a visibility flag.
     */
    public static class NamedFacilitiesStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerFacility styler;
        public double size = 20.0;
        public boolean drawConnectors = false;
        public boolean visible = true;

        public NamedFacilitiesStyle() {}

        public NamedFacilitiesStyle(String name, StylerFacility styler, double size,
                boolean drawConnectors, boolean visible) {
            this.name = name;
            this.styler = styler;
            this.size = size;
            this.drawConnectors = drawConnectors;
            this.visible = visible;
        }
    }

    /**
     * Named bundle for one counts layer. scale (20.0) and simulationScaleFactor (10.0) are two
     * separate values, and nothing in this class combines them.
     */
    public static class NamedCountsStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public StylerCounts styler;
        public double scale = 20.0;
        public double simulationScaleFactor = 10.0;
        public boolean visible = true;

        public NamedCountsStyle() {}

        public NamedCountsStyle(String name, StylerCounts styler, double scale,
                double simulationScaleFactor, boolean visible) {
            this.name = name;
            this.styler = styler;
            this.scale = scale;
            this.simulationScaleFactor = simulationScaleFactor;
            this.visible = visible;
        }
    }

    /**
     * Named bundle for one polygon layer. It stores both name and originalName, and nothing here
     * keeps the two related, so renaming one leaves the other as it was.
     */
    public static class NamedPolygonStyle implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String originalName;
        public StylerPolygon styler;

        public NamedPolygonStyle() {}

        public NamedPolygonStyle(String name, String originalName, StylerPolygon styler) {
            this.name = name;
            this.originalName = originalName;
            this.styler = styler;
        }
    }

    /**
     * Unnamed style for transit comparison, held as a single instance in transitComparisonStyle
     * rather than in a list. stopSize and lineWidth have no initializer, so they default to 0.0
     * until assigned, while both visibility flags start true.
     */
    public static class TransitComparisonStyle implements Serializable {

        private static final long serialVersionUID = 1L;

        public StylerTransitStopComparison stopStyler;
        public StylerTransitRouteComparison routeStyler;

        public double stopSize;
        public double lineWidth;
        public boolean stopsVisible = true;
        public boolean routesVisible = true;
    }

    /**
     * Named bundle for one flow-difference layer with zone and flow stylers. Zone transparency
     * defaults to 1.0 here rather than the 0.6 used in the trips, legs and DRT CSV bundles.
     */
    public static class NamedFlowDiffStyle implements Serializable {

        private static final long serialVersionUID = 1L;

        public String name;
        public StylerFlowDiffZone zoneStyler;
        public StylerFlowDiffFlow flowStyler;
        public float flowWidthScale = 1.0f;
        public float zoneTransparency = 1.0f;
        /**
         * With no initializer, minAbsDiff defaults to 0.
         */
        public int minAbsDiff;
        public boolean drawZones = true;
        public boolean drawFlows = true;
    }

    /**
     * Each getter returns the stored reference as is, with no copy and no default, so the result
     * may be null and changes to a returned object affect these settings.
     */
    public HeatmapSettings getHeatmapSettings() {
        return heatmapSettings;
    }

    public void setHeatmapSettings(HeatmapSettings heatmapSettings) {
        this.heatmapSettings = heatmapSettings;
    }

    public StylerNode getNodeStyler() {
        return nodeStyler;
    }

    public StylerFacility getFacilityStyler() {
        return facilityStyler;
    }

    /**
     * Returns the list that was passed to the setter, so adding to or removing from it changes the
     * settings directly.
     */
    public List<NamedFacilitiesStyle> getFacilitiesStylers() {
        return facilitiesStylers;
    }

    public StylerLink getLinkStyler() {
        return linkStyler;
    }

    public StylerStop getStopStyler() {
        return stopStyler;
    }

    public StylerTransitLine getTransitLineStyler() {
        return transitLineStyler;
    }

    public StylerVehicle getVehicleStyler() {
        return vehicleStyler;
    }

    public StylerActivityEvent getActivityStyler() {
        return activityStyler;
    }

    public StylerTrain getTrainStyler() {
        return trainStyler;
    }

    public StylerActivityPlan getActivityFromPlanStyler() {
        return activityFromPlanStyler;
    }

    public List<NamedPopulationStyle> getPopulationStylers() {
        return populationStylers;
    }

    public StylerLegPlan getLegFromPlanStyler() {
        return legFromPlanStyler;
    }

    /**
     * Under JavaBeans naming this getter reads as property personStyler, which matches the
     * JsonProperty name on setPersonFromEventsStyler, so Jackson uses the same key for writing and
     * reading.
     */
    public StylerPersonFromEvents getPersonStyler() {
        return personFromEventsStyler;
    }

    public StylerTrip getTripStyler() {
        return tripStyler;
    }

    public StylerTripZone getTripZoneStyler() {
        return tripZoneStyler;
    }

    public StylerTripFlow getTripFlowStyler() {
        return tripFlowStyler;
    }

    public StylerLeg getLegStyler() {
        return legStyler;
    }

    public StylerLegZone getLegZoneStyler() {
        return legZoneStyler;
    }

    public StylerLegFlow getLegFlowStyler() {
        return legFlowStyler;
    }

    public StylerPolygon getPolygonStyler() {
        return polygonStyler;
    }

    public List<NamedPolygonStyle> getPolygonStylers() {
        return polygonStylers;
    }

    public StylerCounts getCountsStyler() {
        return countsStyler;
    }

    public List<NamedCountsStyle> getCountsStylers() {
        return countsStylers;
    }

    public StylerNetworkComparison getNetworkComparisonStyler() {
        return networkComparisonStyler;
    }

    public TransitComparisonStyle getTransitComparisonStyle() {
        return transitComparisonStyle;
    }

    public List<NamedFlowDiffStyle> getFlowComparisonStylers() {
        return flowComparisonStylers;
    }

    public PersonComparisonManager.Settings getPersonComparisonStyle() {
        return personComparisonStyle;
    }

    public StylerXyTime getXyTimeStyler() {
        return xyTimeStyler;
    }

    public StylerStop getDrtStopStyler() {
        return drtStopStyler;
    }

    public List<NamedDrtStopsStyle> getDrtStopsStylers() {
        return drtStopsStylers;
    }

    public List<NamedDrtAreaStyle> getDrtAreaStylers() {
        return drtAreaStylers;
    }

    public List<NamedXyTimeStyle> getXyTimeStylers() {
        return xyTimeStylers;
    }

    public List<NamedNetworkStyle> getNetworkStylers() {
        return networkStylers;
    }

    public List<NamedEventsStyle> getEventsStylers() {
        return eventsStylers;
    }

    public List<NamedTripsStyle> getTripsStylers() {
        return tripsStylers;
    }

    public List<NamedLegsStyle> getLegsStylers() {
        return legsStylers;
    }

    public List<NamedDrtCsvStyle> getDrtCsvStylers() {
        return drtCsvStylers;
    }

    public List<NamedTransitStyle> getTransitStylers() {
        return transitStylers;
    }

    /**
     * Each setter stores the argument as given, without a null check or copy, and replaces any
     * earlier value.
     */
    public void setNodeStyler(StylerNode nodeStyler) {
        this.nodeStyler = nodeStyler;
    }

    public void setLinkStyler(StylerLink linkStyler) {
        this.linkStyler = linkStyler;
    }

    public void setStopStyler(StylerStop stopStyler) {
        this.stopStyler = stopStyler;
    }

    public void setTransitLineStyler(StylerTransitLine transitLineStyler) {
        this.transitLineStyler = transitLineStyler;
    }

    public void setVehicleStyler(StylerVehicle vehicleStyler) {
        this.vehicleStyler = vehicleStyler;
    }

    public void setActivityStyler(StylerActivityEvent activityStyler) {
        this.activityStyler = activityStyler;
    }

    public void setTrainStyler(StylerTrain trainStyler) {
        this.trainStyler = trainStyler;
    }

    public void setActivityFromPlanStyler(StylerActivityPlan styler) {
        this.activityFromPlanStyler = styler;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show up in
     * getPopulationStylers.
     */
    public void setPopulationStylers(List<NamedPopulationStyle> populationStylers) {
        this.populationStylers = populationStylers;
    }

    /**
     * Writes the field that getLegFromPlanStyler reads, even though the setter and getter names
     * differ.
     */
    public void setPlanLegStyler(StylerLegPlan styler) {
        this.legFromPlanStyler = styler;
    }

    /**
     * The annotation binds the JSON key personStyler to this setter, so input using that key
     * reaches personFromEventsStyler.
     */
    @com.fasterxml.jackson.annotation.JsonProperty("personStyler")
    public void setPersonFromEventsStyler(StylerPersonFromEvents styler) {
        this.personFromEventsStyler = styler;
    }

    public void setFacilityStyler(StylerFacility styler) {
        this.facilityStyler = styler;
    }

    public void setFacilitiesStylers(List<NamedFacilitiesStyle> facilitiesStylers) {
        this.facilitiesStylers = facilitiesStylers;
    }

    public void setTripStyler(StylerTrip tripStyler) {
        this.tripStyler = tripStyler;
    }

    public void setTripZoneStyler(StylerTripZone tripZoneStyler) {
        this.tripZoneStyler = tripZoneStyler;
    }

    public void setTripFlowStyler(StylerTripFlow tripFlowStyler) {
        this.tripFlowStyler = tripFlowStyler;
    }

    public void setLegStyler(StylerLeg legStyler) {
        this.legStyler = legStyler;
    }

    public void setLegZoneStyler(StylerLegZone legZoneStyler) {
        this.legZoneStyler = legZoneStyler;
    }

    public void setLegFlowStyler(StylerLegFlow legFlowStyler) {
        this.legFlowStyler = legFlowStyler;
    }

    public void setPolygonStyler(StylerPolygon polygonStyler) {
        this.polygonStyler = polygonStyler;
    }

    public void setPolygonStylers(List<NamedPolygonStyle> polygonStylers) {
        this.polygonStylers = polygonStylers;
    }

    public void setCountsStyler(StylerCounts countsStyler) {
        this.countsStyler = countsStyler;
    }

    public void setCountsStylers(List<NamedCountsStyle> countsStylers) {
        this.countsStylers = countsStylers;
    }

    public void setNetworkComparisonStyler(StylerNetworkComparison networkComparisonStyler) {
        this.networkComparisonStyler = networkComparisonStyler;
    }

    public void setTransitComparisonStyle(TransitComparisonStyle style) {
        this.transitComparisonStyle = style;
    }

    public void setFlowComparisonStylers(List<NamedFlowDiffStyle> stylers) {
        this.flowComparisonStylers = stylers;
    }

    public void setPersonComparisonStyle(PersonComparisonManager.Settings style) {
        this.personComparisonStyle = style;
    }

    public void setXyTimeStyler(StylerXyTime xyTimeStyler) {
        this.xyTimeStyler = xyTimeStyler;
    }

    public void setDrtStopStyler(StylerStop drtStopStyler) {
        this.drtStopStyler = drtStopStyler;
    }

    public void setDrtStopsStylers(List<NamedDrtStopsStyle> drtStopsStylers) {
        this.drtStopsStylers = drtStopsStylers;
    }

    public void setDrtAreaStylers(List<NamedDrtAreaStyle> drtAreaStylers) {
        this.drtAreaStylers = drtAreaStylers;
    }

    public void setXyTimeStylers(List<NamedXyTimeStyle> xyTimeStylers) {
        this.xyTimeStylers = xyTimeStylers;
    }

    public void setNetworkStylers(List<NamedNetworkStyle> networkStylers) {
        this.networkStylers = networkStylers;
    }

    public void setEventsStylers(List<NamedEventsStyle> eventsStylers) {
        this.eventsStylers = eventsStylers;
    }

    public void setTripsStylers(List<NamedTripsStyle> tripsStylers) {
        this.tripsStylers = tripsStylers;
    }

    public void setLegsStylers(List<NamedLegsStyle> legsStylers) {
        this.legsStylers = legsStylers;
    }

    public void setDrtCsvStylers(List<NamedDrtCsvStyle> drtCsvStylers) {
        this.drtCsvStylers = drtCsvStylers;
    }

    /**
     * Like the other list setters, passing null here makes getTransitStylers return null again.
     */
    public void setTransitStylers(List<NamedTransitStyle> transitStylers) {
        this.transitStylers = transitStylers;
    }
}
