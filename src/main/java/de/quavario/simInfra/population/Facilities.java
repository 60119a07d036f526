package de.quavario.simInfra.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents the facilities of a scenario. Contains the facilities grouped in a
 * <code>Map</code>.
 */
public class Facilities {
    /**
     * Insertion-ordered; a facility added with an existing id replaces the old one in its original
     * position.
     */
    private final Map<Id<Facility>, Facility> facilities = new LinkedHashMap<>();
    private final MStudioAttributes attributes = new MStudioAttributes();

    public Map<Id<Facility>, Facility> getFacilities() {
        return facilities;
    }

    /**
     * Add a facility to this map
     */
    public void addFacility(final Facility facility) {
        // The key is taken from the facility, so its id must be set before it is added.
        facilities.put(facility.getId(), facility);
    }

    /**
     * Get all custom attributes of the facilities instance.
     */
    public MStudioAttributes getAttributes() {
        return this.attributes;
    }

}
