/*
 * Records that a person got off a vehicle at a given simulation time, holding the person and
 * vehicle ids, and renders itself as an ordered attribute map under the type string
 * "PersonLeavesVehicle" so it can be written as an event record.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A person gets off the given vehicle.
 */
public class PersonLeavesVehicleEvent extends Event {
    private final Id<Person> personId;
    private final Id<Vehicle> vehicleId;

    public PersonLeavesVehicleEvent(double time, Id<Person> personId, Id<Vehicle> vehicleId) {
        super(time);
        this.personId = personId;
        this.vehicleId = vehicleId;
    }

    public Id<Person> getPersonId() {
        return personId;
    }

    public Id<Vehicle> getVehicleId() {
        return vehicleId;
    }

    @Override
    public String getEventType() {
        return "PersonLeavesVehicle";
    }

    @Override
    public Map<String, String> getAttributes() {
        // Null ids are left out instead of failing.
        Map<String, String> attr = new LinkedHashMap<>();
        // The LinkedHashMap keeps insertion order, so keys come out as time, type, person,
        // vehicle; time is String.valueOf of the double, e.g. 3600.0 for one hour.
        attr.put("time", String.valueOf(getTime()));
        attr.put("type", getEventType());
        if (personId != null) attr.put("person", personId.toString());
        if (vehicleId != null) attr.put("vehicle", vehicleId.toString());
        return attr;
    }
}
