/*
 * Collects the results of several optional analyses of simulation events, along with the display
 * settings of the layer that shows them, and answers the time-based queries the renderer and
 * attribute views ask. Events come either from a list (processEventsList) or from a file
 * (parseEventsFile). For each requested AnalysisOption a fresh handler is registered on one
 * EventsProcessorNormal, and every event is dispatched through it. Each handler is then finished
 * and stored in its field, and minTime/maxTime are widened to cover it. The requested options are
 * recorded in loadedOptions. Assignment volumes can be injected as a separate source. A network
 * must be loaded before either parse method runs. The whole object is saved and loaded as a gzip
 * Java-serialization stream, and reattach must be called after loading to restore the network
 * links.
 */
package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.simulationEvents.Event;
import de.quavario.simInfra.simulationEvents.EventsProcessor;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;
import de.quavario.simInfra.simulationEvents.EventsProcessorTimeFiltering;
import de.quavario.studio.Layer;
import de.quavario.studio.NetworkBoundLayer;
import de.quavario.studio.VehicleTraceManager;
import de.quavario.studio.signals.SignalStyle;
import de.quavario.studio.style.StylerActivityEvent;
import de.quavario.studio.style.StylerPersonFromEvents;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.transit.TransitManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Implements Serializable so the analysis results survive saveToFile/loadFromFile. The network,
 * layer id and trace manager are transient: they come back null after loading and are rebuilt
 * lazily or through reattach.
 */
public class EventsProcessing implements Serializable, NetworkBoundLayer {
    @Serial private static final long serialVersionUID = 1L;
	
	private VehicleMovementHandler vehicleMovementHandler;
    private ActivityAnalysisHandler activityAnalysisHandler;
    private PublicTransitAnalysisHandler publicTransitAnalysisHandler;
    private LinkVolumeCounter linkVolumeCounter;
    private PersonMovementHandler personMovementHandler;
    private PathAnalysisHandler pathAnalysisHandler;
    private StopPassengerAnalysisHandler stopPassengerAnalysisHandler;
    private SignalStateHandler signalStateHandler;

    public enum AnalysisOption {
        VEHICLE_MOVEMENTS,
        ACTIVITIES,
        PUBLIC_TRANSIT,
        LINK_VOLUMES,
        PERSON_MOVEMENTS,
        SPIDER_VIEW_PATHS,
        SIGNALS
    }
    
    /**
     * Volumes from an assignment rather than from events, keyed link, then attribute name, then
     * start time of a bin. The value is the count in that bin. The map is null until
     * injectAssignmentVolumes is called.
     */
    private Map<Id<Link>, Map<String, TreeMap<Double, Integer>>> assignmentLinkVolumes = null;
    /**
     * Per-link, per-attribute totals without a time axis, consulted by
     * getLinkVolumePerBinTypeAndTime only after the event counter and the binned assignment series
     * yield nothing.
     */
    private Map<Id<Link>, Map<String, Integer>> assignmentTotalVolumes = null;
    /**
     * Union of the attribute names found in both assignment maps, rebuilt on each injection and
     * merged into the link attribute names that getKnownDynamicLinkAttributesFromEvents reports.
     */
    private Set<String> assignmentDynamicAttributes = new HashSet<>();
    private Set<String> assignmentNodeDynamicAttributes = new HashSet<>();

    /**
     * Transient, so it is null after loadFromFile until reattach or one of the parse methods sets
     * it; getVehicleAttributeFromEventsAtTime dereferences it.
     */
    private transient Network network;

    /**
     * Starts as an empty interval (max below min) so the first Math.min/Math.max from any handler
     * replaces it. Later loads only ever widen it, apart from the startTime override and the reset
     * on empty assignment volumes.
     */
    private double maxTime = Double.NEGATIVE_INFINITY;
    private double minTime = Double.POSITIVE_INFINITY;

    /**
     * Options whose results are already held. hasData is true once any option is present, and
     * parseEventsFile skips an option found here when the same source file is parsed again.
     */
    private Set<AnalysisOption> loadedOptions = new HashSet<>();

    /**
     * Static, so layer ids stay unique across all instances in one JVM run; the counter is not
     * serialized.
     */
    private static final AtomicLong ID_SEQUENCE = new AtomicLong();
    private transient String layerId;
    public static final String DEFAULT_NAME = "1";
    private String name = DEFAULT_NAME;

    private boolean explicit = false;
    /**
     * parseEventsFile compares its file argument with this field to decide whether loaded options
     * must be parsed again; only setSourceFile assigns it.
     */
    private File sourceFile;
    private boolean fromAssignment = false;
    private String networkLayerId;
    private String transitLayerId;
    private boolean drawVehicles = true;
    private double vehicleSize = 120.0;
    private StylerVehicle vehicleStyler = new StylerVehicle();
    private transient VehicleTraceManager vehicleTraceManager;
    /**
     * Persisted copies of the trace settings, because the trace manager itself is transient.
     * getVehicleTraceManager seeds a newly created manager from these two values.
     */
    private double traceDurationSeconds = 0.0;
    private double traceWidth = 1.0;
    /**
     * LINEAR by default; after vehicle movements are parsed, a LINEAR setting is switched to
     * SIMULATION when the handler reports position data.
     */
    private VehicleMovementHandler.LinkPlacement linkPlacement = VehicleMovementHandler.LinkPlacement.LINEAR;

    /**
     * Stored inverted so that the default false means signals are drawn; getDrawSignals and
     * setDrawSignals flip it back.
     */
    private boolean signalsHidden = false;
    private double signalScale = 1.0;
    private SignalStyle signalStyle;

    private boolean drawActivities = false;
    private double activitySize = 6.0;
    private StylerActivityEvent activityStyler = new StylerActivityEvent();
    private double activityAnimationScale = 0.0;

    private boolean drawPersonsFromEvents = false;
    private double personSize = 20.0;
    private StylerPersonFromEvents personStyler = new StylerPersonFromEvents();

    /**
     * Clamped by setSamplePercent to the range 0.0001 to 100. The getter falls back to 10 when the
     * stored value is not positive.
     */
    private double samplePercent = 10.0;

    /**
     * Created on first request, e.g. "events-1" for the first layer asked in a run. Because the
     * field is transient, a reloaded instance draws a new id from the counter.
     */
    public String getLayerId() {
        if (layerId == null) layerId = "events-" + ID_SEQUENCE.incrementAndGet();
        return layerId;
    }

    /**
     * A name that is null or blank reads as DEFAULT_NAME; the setter trims, so "  Run A " is
     * stored as "Run A" and "   " becomes "1".
     */
    @Override public String getName() { return name != null && !name.isBlank() ? name : DEFAULT_NAME; }
    public void setName(String name) { this.name = name != null && !name.isBlank() ? name.trim() : DEFAULT_NAME; }
    public boolean isExplicit() { return explicit; }
    public void setExplicit(boolean explicit) { this.explicit = explicit; }
    public File getSourceFile() { return sourceFile; }
    public void setSourceFile(File sourceFile) { this.sourceFile = sourceFile; }
    public boolean isFromAssignment() { return fromAssignment; }
    public void setFromAssignment(boolean fromAssignment) { this.fromAssignment = fromAssignment; }
    @Override public String getNetworkLayerId() { return networkLayerId; }
    @Override public void setNetworkLayerId(String networkLayerId) { this.networkLayerId = networkLayerId; }
    public String getTransitLayerId() { return transitLayerId; }
    public void setTransitLayerId(String transitLayerId) { this.transitLayerId = transitLayerId; }

    /**
     * True as soon as any option has been recorded, including LINK_VOLUMES added by
     * injectAssignmentVolumes without any event parsing.
     */
    public boolean hasData() { return !loadedOptions.isEmpty(); }
    public boolean hasVehicleData() { return vehicleMovementHandler != null; }
    public boolean hasActivityData() { return activityAnalysisHandler != null; }
    public SignalStateHandler getSignalStates() { return signalStateHandler; }
    public boolean hasSignalStates() { return signalStateHandler != null && !signalStateHandler.isEmpty(); }
    /**
     * Requires a positive maximum time from the person handler, so a handler that saw no person
     * events, or only events at time 0, counts as having no data.
     */
    public boolean hasPersonData() { return personMovementHandler != null && personMovementHandler.getMaxTime() > 0; }

    public boolean getDrawVehicles() { return drawVehicles; }
    public void setDrawVehicles(boolean drawVehicles) { this.drawVehicles = drawVehicles; }
    public double getVehicleSize() { return vehicleSize; }
    /**
     * Sizes are clamped to at least 0.1, so zero or negative input gives 0.1 rather than an
     * invisible marker.
     */
    public void setVehicleSize(double vehicleSize) { this.vehicleSize = Math.max(0.1, vehicleSize); }
    /**
     * Recreates a default styler when the field is null, so callers always receive an instance;
     * the setter ignores null for the same reason.
     */
    public StylerVehicle getVehicleStyler() {
        if (vehicleStyler == null) vehicleStyler = new StylerVehicle();
        return vehicleStyler;
    }
    public void setVehicleStyler(StylerVehicle styler) { if (styler != null) vehicleStyler = styler; }
    /**
     * Lazily created because the manager is transient. The persisted duration and width are pushed
     * into it before it is returned; the width is passed with isAdjusting false.
     */
    public VehicleTraceManager getVehicleTraceManager() {
        if (vehicleTraceManager == null) {
            vehicleTraceManager = new VehicleTraceManager();
            vehicleTraceManager.setTraceDurationSeconds(traceDurationSeconds);
            vehicleTraceManager.setTraceWidth(traceWidth, false);
        }
        return vehicleTraceManager;
    }
    /**
     * Null falls back to LINEAR, so callers comparing placements never see null.
     */
    public VehicleMovementHandler.LinkPlacement getLinkPlacement() { return linkPlacement != null ? linkPlacement : VehicleMovementHandler.LinkPlacement.LINEAR; }
    public boolean hasPositionData() { return vehicleMovementHandler != null && vehicleMovementHandler.hasPositionData(); }
    /**
     * LINEAR and QUEUE are always offered; SIMULATION is added only when the vehicle handler holds
     * position data.
     */
    public List<VehicleMovementHandler.LinkPlacement> availableLinkPlacements() {
        List<VehicleMovementHandler.LinkPlacement> placements = new ArrayList<>(List.of(
                VehicleMovementHandler.LinkPlacement.LINEAR,
                VehicleMovementHandler.LinkPlacement.QUEUE));
        if (hasPositionData()) placements.add(VehicleMovementHandler.LinkPlacement.SIMULATION);
        return placements;
    }
    /**
     * Stores the placement and forwards it at once to an existing vehicle handler so rendering
     * switches immediately; null is stored as LINEAR.
     */
    public void setLinkPlacement(VehicleMovementHandler.LinkPlacement placement) {
        this.linkPlacement = placement != null ? placement : VehicleMovementHandler.LinkPlacement.LINEAR;
        if (vehicleMovementHandler != null) vehicleMovementHandler.setLinkPlacement(linkPlacement);
    }
    public double getTraceDurationSeconds() { return getVehicleTraceManager().getTraceDurationSeconds(); }
    /**
     * Reads the value back from the manager so the persisted copy holds whatever the manager kept,
     * not the raw argument.
     */
    public void setTraceDurationSeconds(double seconds) {
        getVehicleTraceManager().setTraceDurationSeconds(seconds);
        traceDurationSeconds = getVehicleTraceManager().getTraceDurationSeconds();
    }
    public double getTraceWidth() { return getVehicleTraceManager().getTraceWidth(); }
    /**
     * Same write-then-read-back pattern as the duration; isAdjusting is handed through to the
     * manager only, while the persisted width is updated on every call.
     */
    public void setTraceWidth(double width, boolean isAdjusting) {
        getVehicleTraceManager().setTraceWidth(width, isAdjusting);
        traceWidth = getVehicleTraceManager().getTraceWidth();
    }

    public boolean getDrawSignals() { return !signalsHidden; }
    public void setDrawSignals(boolean draw) { this.signalsHidden = !draw; }
    /**
     * A stored value that is not positive reads as 1.0; the setter clamps to at least 0.1.
     */
    public double getSignalScale() { return signalScale > 0 ? signalScale : 1.0; }
    public void setSignalScale(double scale) { this.signalScale = Math.max(0.1, scale); }
    public SignalStyle getSignalStyle() {
        if (signalStyle == null) signalStyle = new SignalStyle();
        return signalStyle;
    }

    public boolean getDrawActivities() { return drawActivities; }
    public void setDrawActivities(boolean drawActivities) { this.drawActivities = drawActivities; }
    public double getActivitySize() { return activitySize; }
    public void setActivitySize(double activitySize) { this.activitySize = Math.max(0.1, activitySize); }
    public double getActivityAnimationScale() { return activityAnimationScale; }
    /**
     * Negative input is clamped to 0, which is also the default.
     */
    public void setActivityAnimationScale(double scale) { this.activityAnimationScale = Math.max(0.0, scale); }
    public StylerActivityEvent getActivityStyler() {
        if (activityStyler == null) activityStyler = new StylerActivityEvent();
        return activityStyler;
    }
    public void setActivityStyler(StylerActivityEvent styler) { if (styler != null) activityStyler = styler; }

    public boolean getDrawPersonsFromEvents() { return drawPersonsFromEvents; }
    public void setDrawPersonsFromEvents(boolean draw) { this.drawPersonsFromEvents = draw; }
    public double getPersonSize() { return personSize; }
    public void setPersonSize(double personSize) { this.personSize = Math.max(0.1, personSize); }
    public StylerPersonFromEvents getPersonStyler() {
        if (personStyler == null) personStyler = new StylerPersonFromEvents();
        return personStyler;
    }
    public void setPersonStyler(StylerPersonFromEvents styler) { if (styler != null) personStyler = styler; }

    public double getSamplePercent() { return samplePercent > 0 ? samplePercent : 10.0; }
    /**
     * Clamps into the range 0.0001 to 100, e.g. 150 becomes 100 and 0 or -5 becomes 0.0001.
     */
    public void setSamplePercent(double percent) { this.samplePercent = Math.max(0.0001, Math.min(100.0, percent)); }

    /**
     * The label combines the fixed "Events" prefix with getName, so an unnamed layer shows with
     * the default name "1".
     */
    public String getDisplayName() { return Layer.rowLabel("Events", getName(), false); }
    @Override public String toString() { return getDisplayName(); }

    public Network getNetwork() {
        return network;
    }

    /**
     * Runs the requested analyses over an in-memory list of events. It builds handlers for every
     * requested option, even ones already loaded, replaces the stored handlers with the new ones
     * and widens the time range. The network is stored before the empty-network check, so it is
     * kept even when the call then throws.
     */
    public void processEventsList(List<Event> events, Set<AnalysisOption> requestedOptions, TransitManager transitManager, Network network, Consumer<Object> progressConsumer) throws Exception{
        this.network = network;
        if (network.getLinks().size() == 0) {
            throw new IllegalArgumentException("Cannot process events because the network is not loaded.");
        }
        // A null or empty request is a no-op after the network has been stored.
        if (requestedOptions == null || requestedOptions.isEmpty()) return;

        Set<AnalysisOption> newOptionsToParse = new HashSet<>();
        for (AnalysisOption requested : requestedOptions) {
            if (!loadedOptions.contains(requested)) {
                newOptionsToParse.add(requested);
            }
        }

        // The progress handler is registered first so it sees each event before the analysis
        // handlers.
        EventsProcessor realEventsManager = new EventsProcessorNormal();
        TimeProgressHandler timeProgressHandler = new TimeProgressHandler(progressConsumer);
        realEventsManager.addProcessor(timeProgressHandler);
        VehicleMovementHandler tempVehicleHandler = null;
        ActivityAnalysisHandler tempActivityHandler = null;
        PublicTransitAnalysisHandler tempPtHandler = null;
        LinkVolumeCounter tempLinkVolumeCounter = null;
        PersonMovementHandler tempPersonMovementHandler = null;
        PathAnalysisHandler tempPathHandler = null;
        StopPassengerAnalysisHandler tempStopPathHandler = null;
        SignalStateHandler tempSignalHandler = null;

        if (requestedOptions.contains(AnalysisOption.VEHICLE_MOVEMENTS)) {
            // Without a transit manager the handler is given null instead of the transit vehicles.
            tempVehicleHandler = new VehicleMovementHandler(network, transitManager != null ? transitManager.getVehicles() : null);
            realEventsManager.addProcessor(tempVehicleHandler);
        }
        if (requestedOptions.contains(AnalysisOption.ACTIVITIES)) {
            tempActivityHandler = new ActivityAnalysisHandler(network);
            realEventsManager.addProcessor(tempActivityHandler);
        }
        if (requestedOptions.contains(AnalysisOption.PUBLIC_TRANSIT)) {
            tempPtHandler = new PublicTransitAnalysisHandler();
            realEventsManager.addProcessor(tempPtHandler);
        }
        if (requestedOptions.contains(AnalysisOption.LINK_VOLUMES)) {
            tempLinkVolumeCounter = new LinkVolumeCounter();
            tempLinkVolumeCounter.setNetwork(network);
            realEventsManager.addProcessor(tempLinkVolumeCounter);
        }
        if (requestedOptions.contains(AnalysisOption.PERSON_MOVEMENTS)) {
            tempPersonMovementHandler = new PersonMovementHandler();
            realEventsManager.addProcessor(tempPersonMovementHandler);
        }
        if (requestedOptions.contains(AnalysisOption.SIGNALS)) {
            tempSignalHandler = new SignalStateHandler();
            realEventsManager.addProcessor(tempSignalHandler);
        }
        // Stop-level path analysis needs a loaded transit schedule, so with SPIDER_VIEW_PATHS but
        // no schedule only link paths are collected.
        if (requestedOptions.contains(AnalysisOption.SPIDER_VIEW_PATHS)) {
            tempPathHandler = new PathAnalysisHandler();
            realEventsManager.addProcessor(tempPathHandler);

            if (transitManager != null && transitManager.isTransitScheduleLoaded()) {
                tempStopPathHandler = new StopPassengerAnalysisHandler(transitManager.getTransitSchedule());
                realEventsManager.addProcessor(tempStopPathHandler);
            }
        }

        // A status message is sent every 250,000 events, e.g. 1,000,000 events produce four
        // messages, the last "Processing generated event 1000000 / 1000000".
        int total = events.size();
        int count = 0;
        for (Event e : events) {
            realEventsManager.process(e);
            count++;
            if (count % 250000 == 0 && progressConsumer != null) {
                progressConsumer.accept("Processing generated event " + count + " / " + total);
            }
        }

        if (progressConsumer != null) progressConsumer.accept("Finalizing analysis...");

        // Each handler is finished before it is published to its field, so queries never see a
        // half-built handler from this run.
        if (tempVehicleHandler != null) {
            tempVehicleHandler.finishProcessing();
            vehicleMovementHandler = tempVehicleHandler;
            // A LINEAR placement is promoted to SIMULATION when real positions exist; QUEUE or an
            // explicit SIMULATION is left as chosen.
            if (vehicleMovementHandler.hasPositionData() && getLinkPlacement() == VehicleMovementHandler.LinkPlacement.LINEAR) {
                linkPlacement = VehicleMovementHandler.LinkPlacement.SIMULATION;
            }
            vehicleMovementHandler.setLinkPlacement(getLinkPlacement());
            // Math.min/Math.max against the current range, so repeated loads can only widen it.
            minTime = Math.min(minTime, vehicleMovementHandler.getMinTime()); maxTime = Math.max(maxTime, vehicleMovementHandler.getMaxTime());
        }
        if (tempActivityHandler != null) {
            tempActivityHandler.finishProcessing();
            activityAnalysisHandler = tempActivityHandler;
            minTime = Math.min(minTime, activityAnalysisHandler.getMinTime()); maxTime = Math.max(maxTime, activityAnalysisHandler.getMaxTime());
        }
        if (tempPtHandler != null) {
            tempPtHandler.finishProcessing();
            publicTransitAnalysisHandler = tempPtHandler;
            minTime = Math.min(minTime, publicTransitAnalysisHandler.getMinTime()); maxTime = Math.max(maxTime, publicTransitAnalysisHandler.getMaxTime());
        }
        if (tempPersonMovementHandler != null) {
            tempPersonMovementHandler.finishProcessing();
            personMovementHandler = tempPersonMovementHandler;
            minTime = Math.min(minTime, personMovementHandler.getMinTime()); maxTime = Math.max(maxTime, personMovementHandler.getMaxTime());
        }
        if (tempLinkVolumeCounter != null) {
            tempLinkVolumeCounter.finishProcessing();
            linkVolumeCounter = tempLinkVolumeCounter;
            minTime = Math.min(minTime, linkVolumeCounter.getMinTime()); maxTime = Math.max(maxTime, linkVolumeCounter.getMaxTime());
        }
        // The path handlers are published without a finishProcessing call and do not contribute to
        // the time range.
        if (tempPathHandler != null) pathAnalysisHandler = tempPathHandler;
        if (tempStopPathHandler != null) stopPassengerAnalysisHandler = tempStopPathHandler;
        if (tempSignalHandler != null) {
            signalStateHandler = tempSignalHandler;
            // An empty signal handler is still stored, but its times are skipped so they cannot
            // stretch the range.
            if (!signalStateHandler.isEmpty()) {
                minTime = Math.min(minTime, signalStateHandler.getMinTime());
                maxTime = Math.max(maxTime, signalStateHandler.getMaxTime());
            }
        }
        
        // All requested options are marked as loaded once processing completes.
        loadedOptions.addAll(requestedOptions);
    }

    /**
     * Reads an events file, optionally limited to a time window. Only the options that are
     * missing, or all requested options when the file differs from sourceFile, are parsed. The
     * results replace the matching handlers, widen the time range, and the parsed options are
     * recorded. Null start or end means the window is open on that side.
     */
    public void parseEventsFile(File file, Set<AnalysisOption> requestedOptions, TransitManager transitManager, Network network, Consumer<Object> progressConsumer, Double startTime, Double endTime) throws Exception {
        this.network = network;
        if (network.getLinks().size() == 0) {
            throw new IllegalArgumentException("Cannot parse events because the network is not loaded. Please load a network first.");
        }
        if (requestedOptions == null || requestedOptions.isEmpty()) return;

        // This is the key logic: if the options are already loaded from this file, don't parse again.
        Set<AnalysisOption> newOptionsToParse = new HashSet<>();
        for (AnalysisOption requested : requestedOptions) {
            // An option is parsed again when it is not loaded yet or when a different file is
            // given, e.g. ACTIVITIES loaded from a.xml and requested for b.xml is parsed again.
            if (!loadedOptions.contains(requested) || !file.equals(sourceFile)) {
                newOptionsToParse.add(requested);
            }
        }

        // When everything is already loaded from this file, it returns before any reading and
        // reports that through the progress consumer.
        if (newOptionsToParse.isEmpty()) {
            if (progressConsumer != null) {
                progressConsumer.accept("All requested analyses already loaded.");
            }
            return;
        }


        EventsProcessor realEventsManager = new EventsProcessorNormal();
        TimeProgressHandler timeProgressHandler = new TimeProgressHandler(progressConsumer);
        realEventsManager.addProcessor(timeProgressHandler);
        VehicleMovementHandler tempVehicleHandler = null;
        ActivityAnalysisHandler tempActivityHandler = null;
        PublicTransitAnalysisHandler tempPtHandler = null;
        LinkVolumeCounter tempLinkVolumeCounter = null;
        PersonMovementHandler tempPersonMovementHandler = null;
        PathAnalysisHandler tempPathHandler = null;
        StopPassengerAnalysisHandler tempStopPathHandler = null;
        SignalStateHandler tempSignalHandler = null;

        // Handlers are created only for newOptionsToParse, so handlers for options already loaded
        // from this file are left untouched.
        if (newOptionsToParse.contains(AnalysisOption.VEHICLE_MOVEMENTS)) {
            tempVehicleHandler = new VehicleMovementHandler(network, transitManager != null ? transitManager.getVehicles() : null);
            realEventsManager.addProcessor(tempVehicleHandler);
        }
        if (newOptionsToParse.contains(AnalysisOption.ACTIVITIES)) {
            tempActivityHandler = new ActivityAnalysisHandler(network);
            realEventsManager.addProcessor(tempActivityHandler);
        }
        if (newOptionsToParse.contains(AnalysisOption.PUBLIC_TRANSIT)) {
            tempPtHandler = new PublicTransitAnalysisHandler();
            realEventsManager.addProcessor(tempPtHandler);
        }
        if (newOptionsToParse.contains(AnalysisOption.LINK_VOLUMES)) {
            tempLinkVolumeCounter = new LinkVolumeCounter();
            tempLinkVolumeCounter.setNetwork(network);
            realEventsManager.addProcessor(tempLinkVolumeCounter);
        }
        if (newOptionsToParse.contains(AnalysisOption.PERSON_MOVEMENTS)) {
            tempPersonMovementHandler = new PersonMovementHandler();
            realEventsManager.addProcessor(tempPersonMovementHandler);
        }
        if (newOptionsToParse.contains(AnalysisOption.SIGNALS)) {
            tempSignalHandler = new SignalStateHandler();
            realEventsManager.addProcessor(tempSignalHandler);
        }
        if (newOptionsToParse.contains(AnalysisOption.SPIDER_VIEW_PATHS)) {
            tempPathHandler = new PathAnalysisHandler();
            realEventsManager.addProcessor(tempPathHandler);

            if (transitManager != null && transitManager.isTransitScheduleLoaded()) {
                tempStopPathHandler = new StopPassengerAnalysisHandler(transitManager.getTransitSchedule());
                realEventsManager.addProcessor(tempStopPathHandler);
            }
        }

        // Create the filtering manager if time ranges are set
        EventsProcessor eventsForReader = realEventsManager;
        // The time filter is wrapped around the real processor only when at least one bound is
        // given; otherwise the reader feeds the handlers directly.
        if ((startTime != null) || (endTime != null)) {
            // Open bounds are shown as "beginning" or "end" in the status text.
            String start_t = (startTime != null) ? MStudioTimeFormatUtils.writeTime(startTime) : "beginning";
            String end_t = (endTime != null) ? MStudioTimeFormatUtils.writeTime(endTime) : "end";
            if (progressConsumer != null) {
                progressConsumer.accept("Applying time filter: " + start_t + " to " + end_t);
            }
            // The filter may stop reading early by throwing TimeFilterAbortException, which is
            // handled below as a normal end.
            eventsForReader = new EventsProcessorTimeFiltering(realEventsManager, startTime, endTime, progressConsumer);
        }

        try {
            // Adapts the nullable progress consumer to the reader's String status callback so the
            // reader never needs a null check.
            Consumer<String> statusConsumer = message -> {if (progressConsumer != null) {progressConsumer.accept(message);}};
            new EventsReader(eventsForReader).readFile(file.getAbsolutePath(), statusConsumer);
        } catch (Exception e) {
            // The abort can reach this point wrapped by the reader, so the whole cause chain is
            // searched, not just the top exception.
            boolean isControlledAbort = false;
            Throwable cause = e;
            while (cause != null) {
                if (cause instanceof EventsProcessorTimeFiltering.TimeFilterAbortException) {
                    isControlledAbort = true;
                    break;
                }
                cause = cause.getCause();
            }
            // A filter abort is treated as a completed read and falls through to finishing the
            // handlers; any other exception propagates and leaves the stored handlers and
            // loadedOptions unchanged.
            if (isControlledAbort) {
                System.out.println("Event reading successfully terminated by time filter.");
            } else {
                throw e; // It's a real exception, re-throw it
            }
        }

        if (progressConsumer != null) progressConsumer.accept("Finalizing analysis...");

        // Same finishing and publishing sequence as in processEventsList, applied only to handlers
        // built for this call.
        if (tempVehicleHandler != null) {
            tempVehicleHandler.finishProcessing();
            vehicleMovementHandler = tempVehicleHandler;
            if (vehicleMovementHandler.hasPositionData() && getLinkPlacement() == VehicleMovementHandler.LinkPlacement.LINEAR) {
                linkPlacement = VehicleMovementHandler.LinkPlacement.SIMULATION;
            }
            vehicleMovementHandler.setLinkPlacement(getLinkPlacement());
            minTime = Math.min(minTime, vehicleMovementHandler.getMinTime()); maxTime = Math.max(maxTime, vehicleMovementHandler.getMaxTime());
        }
        if (tempActivityHandler != null) {
            tempActivityHandler.finishProcessing();
            activityAnalysisHandler = tempActivityHandler;
            minTime = Math.min(minTime, activityAnalysisHandler.getMinTime()); maxTime = Math.max(maxTime, activityAnalysisHandler.getMaxTime());
        }
        if (tempPtHandler != null) {
            tempPtHandler.finishProcessing();
            publicTransitAnalysisHandler = tempPtHandler;
            minTime = Math.min(minTime, publicTransitAnalysisHandler.getMinTime()); maxTime = Math.max(maxTime, publicTransitAnalysisHandler.getMaxTime());
        }
        if (tempPersonMovementHandler != null) {
            tempPersonMovementHandler.finishProcessing();
            personMovementHandler = tempPersonMovementHandler;
            minTime = Math.min(minTime, personMovementHandler.getMinTime()); maxTime = Math.max(maxTime, personMovementHandler.getMaxTime());
        }
        if (tempLinkVolumeCounter != null) {
            tempLinkVolumeCounter.finishProcessing();
            linkVolumeCounter = tempLinkVolumeCounter;
            minTime = Math.min(minTime, linkVolumeCounter.getMinTime()); maxTime = Math.max(maxTime, linkVolumeCounter.getMaxTime());
        }
        if (tempPathHandler != null) pathAnalysisHandler = tempPathHandler;
        if (tempStopPathHandler != null) stopPassengerAnalysisHandler = tempStopPathHandler;
        if (tempSignalHandler != null) {
            signalStateHandler = tempSignalHandler;
            if (!signalStateHandler.isEmpty()) {
                minTime = Math.min(minTime, signalStateHandler.getMinTime());
                maxTime = Math.max(maxTime, signalStateHandler.getMaxTime());
            }
        }
    
        // With a start time the range begins exactly there, even if earlier data was already
        // loaded, e.g. startTime 21600 with the first event at 21650 gives minTime 21600.
        if (startTime != null) {
            this.minTime = startTime;
        }
        
        // If all was successful, mark the new options as loaded.
        loadedOptions.addAll(newOptionsToParse);
    }


    /**
     * Delegates with no node attribute names, which the full overload stores as an empty set.
     */
    public void injectAssignmentVolumes(Map<Id<Link>, Map<String, TreeMap<Double, Integer>>> linkVol, Map<Id<Link>, Map<String, Integer>> totalVol) {
        injectAssignmentVolumes(linkVol, totalVol, null);
    }
    /**
     * Installs externally computed link volumes as a LINK_VOLUMES source. It replaces any earlier
     * assignment maps and attribute sets, then widens the time range to cover every binned series.
     * The maps are stored as given, while the node attribute names are copied into a new set.
     */
    public void injectAssignmentVolumes(Map<Id<Link>, Map<String, TreeMap<Double, Integer>>> linkVol, Map<Id<Link>, Map<String, Integer>> totalVol, Set<String> dynamicNodeAttributes) {
        this.assignmentLinkVolumes = linkVol;
        this.assignmentTotalVolumes = totalVol;
        this.assignmentDynamicAttributes = new HashSet<>();
        this.assignmentNodeDynamicAttributes = dynamicNodeAttributes != null ? new HashSet<>(dynamicNodeAttributes) : new HashSet<>();
        
        // With no binned volumes the time range is reset to empty, discarding any range from
        // earlier event loads, and LINK_VOLUMES is not recorded.
        if (linkVol.isEmpty()) {
            minTime = Double.POSITIVE_INFINITY; maxTime = Double.NEGATIVE_INFINITY;
            return;
        }

        // Every attribute name seen under any link counts as known, even when its series is empty.
        for (Map<String, TreeMap<Double, Integer>> map : linkVol.values()) {
            assignmentDynamicAttributes.addAll(map.keySet());
            for (TreeMap<Double, Integer> timeSeries : map.values()) {
                if (!timeSeries.isEmpty()) {
                    double localMin = timeSeries.firstKey();
                    double lastKey = timeSeries.lastKey();
                    // Calculate bin step to get the end time
                    double step = 3600.0;
                    // The bin width is taken from the first two keys, defaulting to 3600 s when
                    // only one bin exists.
                    if (timeSeries.size() > 1) {
                        Double secondKey = timeSeries.higherKey(localMin);
                        if (secondKey != null) step = secondKey - localMin;
                    }
                    // The end covers the last whole bin, e.g. keys 0, 900 and 1800 give step 900
                    // and localMax 2700, while a single key 3600 gives 7200.
                    double localMax = lastKey + step;
                // The infinity checks let the first series replace the empty initial range.
                if (Double.isInfinite(minTime) || localMin < minTime) minTime = localMin;
                if (Double.isInfinite(maxTime) || localMax > maxTime) maxTime = localMax;
                }
            }
        }
        // Attribute names that appear only in the totals map are added too, so they are reported
        // even without a time series.
        for (Map<String, Integer> map : totalVol.values()) { assignmentDynamicAttributes.addAll(map.keySet()); }
        
        // Recorded without a LinkVolumeCounter, so isLinkVolumesAnalyzed can still be false while
        // this option is listed as loaded.
        loadedOptions.add(AnalysisOption.LINK_VOLUMES);
    }

    /**
     * Empty list when spider-view paths were not loaded.
     */
    public List<PathAnalysisHandler.TimedPath> getPathsForLink(Id<Link> linkId) {
        if (pathAnalysisHandler == null) return Collections.emptyList();
        return pathAnalysisHandler.getPathsForLink(linkId);
    }

    /**
     * Resolves where a person is at a given time. With activities loaded, the activity handler's
     * answer is returned directly unless it is an Id. An Id is treated as a vehicle and resolved
     * through the vehicle handler to a renderable state. A missing analysis yields a
     * human-readable String instead of a location, so callers must check the runtime type of the
     * result.
     */
    public Object getPersonLocation(Id<Person> personId, double time, Network network) {
        // First, check if Activity Analysis is loaded, as it's the source of truth for who is where.
        if (activityAnalysisHandler == null) {
            return "Cannot find person: 'Activities' analysis was not loaded.";
        }

        // Use the activity handler to get the person's last known location state.
        var location = activityAnalysisHandler.getPersonLocation(personId, time);

        // If the location is a vehicle ID, we need the Vehicle Movement Handler to resolve it.
        if (location instanceof Id) {
            // The Id is cast to a vehicle Id unchecked; this branch needs vehicle movements to be
            // loaded as well as activities.
            if (vehicleMovementHandler == null) {
                return "Person is in a vehicle, but 'Vehicle Movements' analysis was not loaded.";
            }
            // Resolve the vehicle's position
            return vehicleMovementHandler.getVehicleRenderableStateAtTime((Id<Vehicle>) location, time, network);
        }

        // Otherwise, return the direct activity location.
        return location;
    }

    /**
     * Empty results when activities were not loaded, so callers need no null check.
     */
    public List<ActivityAnalysisHandler.PersonActivityInfo> getAllActivities() {
        if (activityAnalysisHandler == null) return Collections.emptyList();
        return activityAnalysisHandler.getAllActivities();
    }
    public Set<String> getKnownActivityTypes() {
        if (activityAnalysisHandler == null) return Collections.emptySet();
        return activityAnalysisHandler.getKnownActivityTypes();
    }
    /**
     * Positive infinity from getMinTime and negative infinity from getMaxTime mean no data has set
     * the range yet.
     */
    public double getMaxTime() {
        return maxTime;
    }
    public double getMinTime() {
        return minTime;
    }

    /**
     * Returns null when vehicle movements were not loaded.
     */
    public VehicleMovementHandler.RenderableVehicle getVehicleStateAtTime(Id<Vehicle> vehicle, double currentTime, Network network) {
        if (vehicleMovementHandler == null) return null;
        return vehicleMovementHandler.getVehicleRenderableStateAtTime(vehicle, currentTime, network);
    }


    public List<VehicleMovementHandler.RenderableVehicle> getVehiclePositionsAtTime(double time, Network network) {
        if (vehicleMovementHandler == null) return Collections.emptyList();
        return vehicleMovementHandler.getVehiclePositionsAtTime(time, network);
    }

    /**
     * The cursor overload passes caller-held state through to the handler; without vehicle data
     * both overloads return an empty list.
     */
    public List<VehicleMovementHandler.RenderableVehicle> getVehiclePositionsAtTime(double time, Network network, VehicleMovementHandler.PositionCursor cursor) {
        if (vehicleMovementHandler == null) return Collections.emptyList();
        return vehicleMovementHandler.getVehiclePositionsAtTime(time, network, cursor);
    }

    /**
     * Unlike the non-visible variants, both visible-position overloads return null, not an empty
     * list, when vehicle movements are absent.
     */
    public List<VehicleMovementHandler.RenderableVehicle> getVisibleVehiclePositionsAtTime(double currentTime, Network network, Set<Id<Link>> visibleLinkIdsSet) {
        if (vehicleMovementHandler == null) return null;
        return vehicleMovementHandler.getVisibleVehiclePositionsAtTime(currentTime, network, visibleLinkIdsSet);
    }

    public List<VehicleMovementHandler.RenderableVehicle> getVisibleVehiclePositionsAtTime(double currentTime, Network network, Set<Id<Link>> visibleLinkIdsSet, VehicleMovementHandler.PositionCursor cursor) {
        if (vehicleMovementHandler == null) return null;
        return vehicleMovementHandler.getVisibleVehiclePositionsAtTime(currentTime, network, visibleLinkIdsSet, cursor);
    }

    public boolean isVehicleTracked(Id<Vehicle> vehicleId) {
        return vehicleMovementHandler != null && vehicleMovementHandler.isVehicleTracked(vehicleId);
    }

    /**
     * Read-only view over the live set, so it reflects later loads without copying.
     */
    public Set<AnalysisOption> getLoadedOptions() {
        return Collections.unmodifiableSet(loadedOptions);
    }

    /**
     * Returns null when vehicle movements were not loaded.
     */
    public List<VehicleMovementHandler.VehicleLinkInfo> getMovementHistory(Id<Vehicle> selectedVehicleId) {
        if (vehicleMovementHandler == null) return null;
        return vehicleMovementHandler.getMovementHistory(selectedVehicleId);
    }

    /**
     * Union of the names counted from events and the names from injected assignment volumes; a
     * fresh set is built on each call.
     */
    public Set<String> getKnownDynamicLinkAttributesFromEvents() {
        Set<String> dynamicLinkAttributes = new HashSet<>();
        if (linkVolumeCounter != null) {
            dynamicLinkAttributes.addAll(linkVolumeCounter.getKnownAttributeNames());
        }
        if (assignmentDynamicAttributes != null) {
            dynamicLinkAttributes.addAll(assignmentDynamicAttributes);
        }

        return dynamicLinkAttributes;
    }

    /**
     * Derives node attributes from the link attributes. Each name not starting with "speed" yields
     * three node names, e.g. "car" gives "incoming_car", "outgoing_car" and "total_car", while
     * "speed_avg" gives none. The injected node names are then added.
     */
    public Set<String> getKnownDynamicNodeAttributesFromEvents() {
        Set<String> dynamicNodeAttributes = new HashSet<>();
        // Tests the event counter only, so link attribute names that come solely from assignment
        // volumes produce derived node names only when a counter is also present.
        if (isLinkVolumesAnalyzed()) {
            Set<String> linkVolumeAttributes = getKnownDynamicLinkAttributesFromEvents();
            for (String attr : linkVolumeAttributes) {
                if (!attr.startsWith("speed")) { 
                    dynamicNodeAttributes.add("incoming_" + attr);
                    dynamicNodeAttributes.add("outgoing_" + attr);
                    dynamicNodeAttributes.add("total_" + attr);
                }
            }
        }
        if (assignmentNodeDynamicAttributes != null) {
            dynamicNodeAttributes.addAll(assignmentNodeDynamicAttributes);
        }
        return dynamicNodeAttributes;
    }

    /**
     * Empty when public transit was not analyzed.
     */
    public Set<String> getKnownDynamicStopAttributesFromEvents() {
        Set<String> dynamicStopAttributes = new HashSet<>();
        if (publicTransitAnalysisHandler != null) {
            dynamicStopAttributes.addAll(publicTransitAnalysisHandler.getKnownStopAttributeNames());
        }
        return dynamicStopAttributes;
    }
    
    /**
     * Looks up a link value in a fixed order: the event counter first, then the binned assignment
     * series, then the assignment totals. Null means no source knows the link and attribute.
     */
    public Integer getLinkVolumePerBinTypeAndTime(Id<Link> linkId, String attributeName, double time) {
        // Check Link Volume Counter (Normal VS Assignment)
        if (this.linkVolumeCounter != null) {
            Integer val = this.linkVolumeCounter.getAttributeAtTime(linkId, attributeName, time);
            if (val != null) return val;
        }
        if (this.assignmentLinkVolumes != null && this.assignmentLinkVolumes.containsKey(linkId)) {
            TreeMap<Double, Integer> timeSeries = this.assignmentLinkVolumes.get(linkId).get(attributeName);
            if (timeSeries != null) {
                // floorEntry picks the bin containing the time, e.g. bins 0 and 3600 with time
                // 5000 return the 3600 value, and a time before the first bin returns 0.
                Map.Entry<Double, Integer> entry = timeSeries.floorEntry(time);
                return entry != null ? entry.getValue() : 0;
            }
        }
        if (this.assignmentTotalVolumes != null && this.assignmentTotalVolumes.containsKey(linkId)) {
            // Returns whatever the totals map holds for the attribute, which is null when the link
            // has totals but not this attribute.
            return this.assignmentTotalVolumes.get(linkId).get(attributeName);
        }
        return null;
    }
    
    /**
     * Returns null when public transit was not analyzed.
     */
    public Integer getStopBoardingAlightingPerBinTypeAndTime(Id<PtStopFacility> stop, String attributeName, double time) {
        if (publicTransitAnalysisHandler == null) return null;
        return publicTransitAnalysisHandler.getAttributeAtTime(stop, attributeName, time);
    }
    
    public PersonMovementHandler getPersonMovementHandler() {
        return personMovementHandler;
    }

    /**
     * Only the event counter is consulted; null when it is absent.
     */
    public Set<String> getKnownDynamicLinkAttributesFromEvents2KnownValues(String attributeName) {
        if (linkVolumeCounter != null) {
            return linkVolumeCounter.getKnownAttributeValues(attributeName);
        }
        return null;
    }

    public Set<String> getKnownDynamicStopAttributesFromEvents2KnownValues(String attributeName) {
        if (publicTransitAnalysisHandler != null) {
            return publicTransitAnalysisHandler.getKnownStopAttributeValues(attributeName);
        }
        return null;
    }

    /**
     * Adds the computed names that getVehicleAttributeFromEventsAtTime derives itself:
     * "passengers" with public transit data, and the three speed names with vehicle movement data.
     */
    public Set<String> getKnownDynamicVehicleAttributesFromEvents() {
        Set<String> dynamicVehicleAttributes = new HashSet<>();
        
        if (publicTransitAnalysisHandler != null) {
            dynamicVehicleAttributes.addAll(publicTransitAnalysisHandler.getKnownVehicleAttributeNames());
            dynamicVehicleAttributes.add("passengers");
        }
        
        if (vehicleMovementHandler != null) {
            dynamicVehicleAttributes.addAll(vehicleMovementHandler.getKnownVehicleAttributeNames());
            dynamicVehicleAttributes.add("speed");
            dynamicVehicleAttributes.add("speed_diff_abs");
            dynamicVehicleAttributes.add("speed_diff_rel");
        }
        
        return dynamicVehicleAttributes;
    }

    /**
     * The transit handler wins when both handlers know the attribute name.
     */
    public Set<String> getKnownDynamicVehicleAttributesFromEvents2KnownValues(String attributeName) {
        if (publicTransitAnalysisHandler != null && publicTransitAnalysisHandler.getKnownVehicleAttributeNames().contains(attributeName)) {
            return publicTransitAnalysisHandler.getKnownVehicleAttributeValues(attributeName);
        }
        if (vehicleMovementHandler != null && vehicleMovementHandler.getKnownVehicleAttributeNames().contains(attributeName)) {
            return vehicleMovementHandler.getKnownVehicleAttributeValues(attributeName);
        }
        return null;
    }

    /**
     * Answers a vehicle attribute at a time. Names known to the transit handler are delegated to
     * it. Otherwise the link the vehicle is on at that time is used to compute "speed" (matched
     * case-insensitively) and its difference to the link's free speed. Anything else yields null.
     */
    public Object getVehicleAttributeFromEventsAtTime(Id<Vehicle> vehicleId, String attributeName, double time) {
        // Check PT Handler dynamic attributes
        if (publicTransitAnalysisHandler != null && publicTransitAnalysisHandler.getKnownVehicleAttributeNames().contains(attributeName)) {
            return publicTransitAnalysisHandler.getVehicleAttributeAtTime(vehicleId, attributeName, time);
        }

        // intercept movement handler properties dynamically
        if (vehicleMovementHandler != null) {
            // Uses the instance's network field, not a parameter, so the network must be attached
            // through parsing or reattach.
            VehicleMovementHandler.VehicleLinkInfo state = vehicleMovementHandler.getVehicleStateAtTime(vehicleId, time);
            if (state != null) {
                Link link = network.getLinks().get(state.linkId());
                if (link != null) {
                    double duration = state.leaveTime() - state.enterTime();
                    // Speed is the link length over its traversal time, capped at free speed, e.g.
                    // 500 m in 60 s gives 8.33 against a free speed of 13.89. That yields
                    // speed_diff_abs 5.56 and speed_diff_rel 0.4. A near-zero duration returns the
                    // free speed.
                    double speed = (duration > 1e-9) ? Math.min(link.getFreespeed(), link.getLengthMeters() / duration) : link.getFreespeed();
                    
                    return switch(attributeName.toLowerCase()) {
                        case "speed" -> speed;
                        case "speed_diff_abs" -> link.getFreespeed() - speed; 
                        // A free speed near zero gives a relative difference of 0.0 instead of
                        // dividing by it.
                        case "speed_diff_rel" -> link.getFreespeed() > 1e-9 ? (link.getFreespeed() - speed) / link.getFreespeed() : 0.0;
                        default -> null;
                    };
                }
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty set, when public transit was not analyzed.
     */
    public Set<Id<Person>> getPassengersInVehicleAtTime(Id<Vehicle> selectedVehicleId, double currentTime) {
        if (publicTransitAnalysisHandler == null) return null;
        return publicTransitAnalysisHandler.getPassengersInVehicleAtTime(selectedVehicleId, currentTime);
    }

    /**
     * Counts only from events; injected assignment totals are not consulted here, and null means
     * no counter is present.
     */
    public Integer getTotalDailyLinkVolume(Id<Link> linkId) {
        if (linkVolumeCounter != null) {
            return linkVolumeCounter.getTotalVolumeForLink(linkId);
        }
        return null;
    }

    public Integer getTotalDailyLinkPassengers(Id<Link> linkId) {
        if (linkVolumeCounter != null) {
            return linkVolumeCounter.getTotalPassengersForLink(linkId);
        }
        return null;
    }

    /**
     * Per-mode variant of the daily volume; null when no counter is present.
     */
    public Integer getTotalDailyLinkVolume(Id<Link> linkId, String mode) {
        if (linkVolumeCounter != null) {
            return linkVolumeCounter.getTotalVolumeForLink(linkId, mode);
        }
        return null;
    }

    /**
     * Returns null when vehicle movements were not loaded.
     */
    public String getModeForVehicle(Id<Vehicle> vehicleId) {
        if (vehicleMovementHandler == null) return null;
        return vehicleMovementHandler.getModeForVehicle(vehicleId);
    }

    /**
     * The stop path queries return empty lists when stop passenger analysis was not built, which
     * also happens when no transit schedule was loaded.
     */
    public List<PathAnalysisHandler.TimedPath> getBoardingPathsForStop(Id<PtStopFacility> stopId) {
        if (stopPassengerAnalysisHandler == null) return Collections.emptyList();
        return stopPassengerAnalysisHandler.getBoardingPathsForStop(stopId);
    }
    public List<PathAnalysisHandler.TimedPath> getAlightingPathsForStop(Id<PtStopFacility> stopId) {
        if (stopPassengerAnalysisHandler == null) return Collections.emptyList();
        return stopPassengerAnalysisHandler.getAlightingPathsForStop(stopId);
    }

    public List<PathAnalysisHandler.TimedPath> getThroughPathsForStop(Id<PtStopFacility> stopId) {
        if (stopPassengerAnalysisHandler == null) return Collections.emptyList();
        return stopPassengerAnalysisHandler.getThroughPathsForStop(stopId);
    }

    /**
     * Empty map when public transit was not analyzed.
     */
    public Map<Id<Vehicle>, List<PublicTransitAnalysisHandler.StopVisit>> getPtVehicleStopVisits() {
        if (publicTransitAnalysisHandler == null) return Collections.emptyMap();
        return publicTransitAnalysisHandler.getVehicleStopVisits();
    }

    public Map<Id<PtStopFacility>, PublicTransitAnalysisHandler.StopTransferStats> getStopTransferStats() {
        if (publicTransitAnalysisHandler == null) return Collections.emptyMap();
        return publicTransitAnalysisHandler.getStopTransferStats();
    }

    /**
     * True whenever an activity handler exists, whether it came from a list or a file.
     */
    public boolean isActivityEventsAnalyzed() {
        if (activityAnalysisHandler == null) {
            return false;
        } else {
            return true;
        }
    }

    public ActivityAnalysisHandler getActivityAnalysisHandler() {
        return activityAnalysisHandler;
    }

    public boolean isVehicleMovementsAnalyzed() {
        if (vehicleMovementHandler == null) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isLinkVolumesAnalyzed() {
        return linkVolumeCounter != null;
    }

    public boolean isPublicTransitAnalyzed() {
        return publicTransitAnalysisHandler != null;
    }

    /**
     * Both node transition queries return a new empty map when no event counter exists.
     */
    public Map<String, Integer> getNodeTransitionVolumes(Node node, double startTime, double endTime) {
        return (linkVolumeCounter != null) ? linkVolumeCounter.getNodeTransitionVolumes(node, startTime, endTime) : new HashMap<>();
    }

    public Map<String, Integer> getNodeTransitionPassengers(Node node, double startTime, double endTime) {
        return (linkVolumeCounter != null) ? linkVolumeCounter.getNodeTransitionPassengers(node, startTime, endTime) : new HashMap<>();
    }

    /**
     * Prefers the event counter's series and falls back to the injected series; null when the
     * attribute or link is absent from both.
     */
    public Map<Double, Integer> getLinkVolumeTimeSeries(Id<Link> linkId, String attributeName) {
        if (linkVolumeCounter != null) {
            Map<Double, Integer> ts = linkVolumeCounter.getLinkVolumeTimeSeries(linkId, attributeName);
            if (ts != null) return ts;
        }
        if (assignmentLinkVolumes != null && assignmentLinkVolumes.containsKey(linkId)) {
            return assignmentLinkVolumes.get(linkId).get(attributeName);
        }
        return null;
    }

    /**
     * Restores links that are not serialized after loadFromFile and after a network or transit
     * reload. Handlers that are absent are skipped, and vehicles and the schedule are only set
     * when a transit manager, and for the schedule a loaded schedule, is supplied.
     */
    public void reattach(Network network, TransitManager transitManager) {
        this.network = network;
        if (activityAnalysisHandler != null) activityAnalysisHandler.setNetwork(network);
        if (linkVolumeCounter != null) linkVolumeCounter.setNetwork(network);
        
        if (vehicleMovementHandler != null && transitManager != null) {
            vehicleMovementHandler.setVehicles(transitManager.getVehicles());
        }
        if (stopPassengerAnalysisHandler != null && transitManager != null && transitManager.isTransitScheduleLoaded()) {
            stopPassengerAnalysisHandler.setTransitSchedule(transitManager.getTransitSchedule());
        }
    }

    /**
     * Writes the whole object graph, including all handlers, through gzip; the transient network,
     * layer id and trace manager are not stored.
     */
    public void saveToFile(File file) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            oos.writeObject(this);
        }
    }

    /**
     * After loading, the network is null and the layer id and trace manager are rebuilt lazily, so
     * reattach should be called before any query that needs the network.
     */
    public static EventsProcessing loadFromFile(File file) throws IOException, ClassNotFoundException {
        // Reads a gzip stream written by saveToFile. The filter admits only the listed package
        // patterns and rejects any other class through the trailing "!*". A handler field whose
        // class falls outside these patterns makes loading fail, so a new dependency stored in
        // serialized state needs its package added to MStudioSerialization.
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new GZIPInputStream(fis))) {
            return (EventsProcessing) ois.readObject();
        }
    }
}
