/*
 * Records that a person starts an activity at a given time, along with the activity type,
 * coordinate, link and facility. getEventType returns a fixed name, and getAttributes turns the
 * time, that name, the person and the activity type into strings; the coordinate, link and
 * facility are available only through their getters.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An activity-start record for one person; coord, link and facility are kept for handlers but left
 * out of the exported attributes.
 */
public class ActStartEvent extends Event {
    private final Id<Person> personId;
    private final String actType;
    private final MStudioCoord coord;
    private final Id<Link> linkId;
    private final Id<Facility> facilityId;

    public ActStartEvent(double time, Id<Person> personId, String actType, MStudioCoord coord, Id<Link> linkId,
            Id<Facility> facilityId) {
        super(time);
        this.personId = personId;
        this.actType = actType;
        this.coord = coord;
        this.linkId = linkId;
        this.facilityId = facilityId;
    }

    public Id<Person> getPersonId() {
        return personId;
    }

    public String getActType() {
        return actType;
    }

    @Override
    public String getEventType() {
        return "actstart";
    }

    /**
     * Builds a new insertion-ordered map on each call, so keys come out as time, type, person,
     * actType, and changes to the returned map do not reach the event.
     */
    @Override
    public Map<String, String> getAttributes() {
        // Null values are left out instead of failing.
        Map<String, String> attr = new LinkedHashMap<>();
        // The time is a double, so 3600 seconds is written as "3600.0".
        attr.put("time", String.valueOf(getTime()));
        attr.put("type", getEventType());
        if (personId != null) attr.put("person", personId.toString());
        if (actType != null) attr.put("actType", actType);
        return attr;
    }

    public MStudioCoord getCoord() {
        return coord;
    }

    public Id<Link> getLinkId() {
        return linkId;
    }

    public Id<Facility> getFacilityId() {
        return facilityId;
    }
}
