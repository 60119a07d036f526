/*
 * Immutable record of a person departing on a link with a given leg mode. It is exposed through
 * getters and as a flat string attribute map.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Person;

import java.util.Map;

public class DepartureEvent extends Event {
    private final Id<Person> personId;
    private final Id<Link> linkId;
    private final String legMode;

    public DepartureEvent(double time, Id<Person> personId, Id<Link> linkId, String legMode) {
        super(time);
        this.personId = personId;
        this.linkId = linkId;
        this.legMode = legMode;
    }

    public Id<Person> getPersonId() {
        return personId;
    }

    public Id<Link> getLinkId() {
        return linkId;
    }

    public String getLegMode() {
        return legMode;
    }

    @Override
    public String getEventType() {
        return "departure";
    }

    /**
     * Map.of throws NullPointerException on any null value, and both ids are dereferenced by
     * toString, so personId, linkId and legMode must all be non-null when this is called.
     */
    @Override
    public Map<String, String> getAttributes() {
        return Map.of(
                "time", String.valueOf(getTime()),
                "type", getEventType(),
                "person", personId.toString(),
                "link", linkId.toString(),
                "legMode", legMode
        );
    }
}
