/*
 * Holds one junction's signal heads keyed by their ids, in the order they were added, under an id
 * that can be changed later; copy builds a new system with the same id and a copy of each head.
 */
package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;

import java.util.LinkedHashMap;
import java.util.Map;

/** One signalised junction: its signal heads. */
public class SignalSystem {

    private Id<SignalSystem> id;
    private final Map<Id<Signal>, Signal> signals = new LinkedHashMap<>();

    public SignalSystem(Id<SignalSystem> id) {
        this.id = id;
    }

    public Id<SignalSystem> getId() {
        return id;
    }

    public void setId(Id<SignalSystem> id) {
        this.id = id;
    }

    /**
     * Returns the live map, so changes made by callers alter this system directly.
     */
    public Map<Id<Signal>, Signal> getSignals() {
        return signals;
    }

    /**
     * A head whose id is already present replaces the earlier one but keeps that one's place in
     * the iteration order.
     */
    public void addSignal(Signal signal) {
        signals.put(signal.getId(), signal);
    }

    /** Deep copy. */
    SignalSystem copy() {
        SignalSystem c = new SignalSystem(id);
        for (Signal s : signals.values()) {
            c.addSignal(s.copy());
        }
        return c;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
