package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of {@link Signal}s that always show the same state. It is the unit that plans switch:
 * a fixed-time plan holds settings per group.
 */
public class SignalGroup {

    private Id<SignalGroup> id;
    private final List<Id<Signal>> signalIds = new ArrayList<>();

    public SignalGroup(Id<SignalGroup> id) {
        this.id = id;
    }

    public Id<SignalGroup> getId() {
        return id;
    }

    public void setId(Id<SignalGroup> id) {
        this.id = id;
    }

    /**
     * Returns the live list: changes made through it change the group itself.
     */
    public List<Id<Signal>> getSignalIds() {
        return signalIds;
    }

    /**
     * The copy gets its own list of the same signal ids.
     */
    SignalGroup copy() {
        SignalGroup c = new SignalGroup(id);
        c.signalIds.addAll(signalIds);
        return c;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
