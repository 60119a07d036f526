package de.quavario.simInfra.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The network change events of one file, in file order.
 */
public class NetworkChangeEvents {

    private final List<NetworkChangeEvent> events = new ArrayList<>();

    /**
     * @return the live, mutable list of events.
     */
    public List<NetworkChangeEvent> getEvents() {
        return events;
    }

    public int size() {
        return events.size();
    }

    /**
     * Deep copy: later edits of the events in this container do not reach the copy.
     */
    public NetworkChangeEvents copy() {
        NetworkChangeEvents copy = new NetworkChangeEvents();
        for (NetworkChangeEvent event : events) {
            copy.events.add(event.copy());
        }
        return copy;
    }
}
