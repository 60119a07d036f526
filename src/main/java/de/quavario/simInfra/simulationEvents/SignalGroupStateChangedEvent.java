package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.signals.SignalGroupState;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A signal group of a signal system switches to a new state; both ids are the plain strings of
 * the events file.
 */
public class SignalGroupStateChangedEvent extends Event {
    private final String signalSystemId;
    private final String signalGroupId;
    private final SignalGroupState state;

    public SignalGroupStateChangedEvent(double time, String signalSystemId, String signalGroupId, SignalGroupState state) {
        super(time);
        this.signalSystemId = signalSystemId;
        this.signalGroupId = signalGroupId;
        this.state = state;
    }

    public String getSignalSystemId() {
        return signalSystemId;
    }

    public String getSignalGroupId() {
        return signalGroupId;
    }

    public SignalGroupState getState() {
        return state;
    }

    @Override
    public String getEventType() {
        return "signalGroupStateChanged";
    }

    @Override
    public Map<String, String> getAttributes() {
        // Null values are left out instead of failing.
        Map<String, String> attr = new LinkedHashMap<>();
        attr.put("time", String.valueOf(getTime()));
        attr.put("type", getEventType());
        if (signalSystemId != null) attr.put("signalSystemId", signalSystemId);
        if (signalGroupId != null) attr.put("signalGroupId", signalGroupId);
        if (state != null) attr.put("signalGroupState", state.name());
        return attr;
    }
}
