package de.quavario.simInfra.simulationEvents;

import java.io.Serializable;
import java.util.Map;

/**
 * Base of all simulation events: a point in time plus the type string and attributes of the
 * event as they appear in an events file.
 */
public abstract class Event implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double time;

    protected Event(double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }

    public abstract String getEventType();

    public abstract Map<String, String> getAttributes();
}
