/*
 * Holds public-transit vehicle types and vehicles in two maps, each keyed by the object's own id.
 * The add methods put an object under its id, so adding a second object with an id already present
 * replaces the earlier entry. The remove methods drop an entry by id and do nothing if it is
 * absent. The getters return the same map objects the container uses, so changes made through them
 * are seen by the container.
 */
package de.quavario.simInfra.pt;

import de.quavario.simInfra.Id;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The main wrapper class for Public Transit vehicle information,
 * managing maps of {@link VehicleType} and {@link Vehicle} objects.
 */
public class Vehicles {

    private final Map<Id<VehicleType>, VehicleType> vehicleTypes;
    private final Map<Id<Vehicle>, Vehicle> vehicles;

    /**
     * Constructs an empty Vehicles container.
     */
    public Vehicles() {
        // Use LinkedHashMap to preserve insertion order
        this.vehicleTypes = new LinkedHashMap<>();
        // Both maps are LinkedHashMaps, so iteration follows the order of first insertion;
        // replacing the value under an existing id keeps that id's original position.
        this.vehicles = new LinkedHashMap<>();
    }

    /** @return The map of vehicle type definitions. */
    public Map<Id<VehicleType>, VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }

    /** @return The map of specific vehicle instances. */
    public Map<Id<Vehicle>, Vehicle> getVehicles() {
        return vehicles;
    }
    
    /**
     * Helper to add a vehicle type.
     * @param type The vehicle type to add.
     */
    public void addVehicleType(VehicleType type) {
        // The id is read from the argument, so a null type throws a NullPointerException.
        this.vehicleTypes.put(type.getId(), type);
    }
    
    /**
     * Helper to add a vehicle.
     * @param vehicle The vehicle to add.
     */
    public void addVehicle(Vehicle vehicle) {
        this.vehicles.put(vehicle.getId(), vehicle);
    }

    /**
     * Removes a vehicle type from the collection.
     * @param typeId The ID of the vehicle type to remove.
     */
    public void removeVehicleType(Id<VehicleType> typeId) {
        this.vehicleTypes.remove(typeId);
    }

    /**
     * Removes a vehicle from the collection.
     * @param vehicleId The ID of the vehicle to remove.
     */
    public void removeVehicle(Id<Vehicle> vehicleId) {
        this.vehicles.remove(vehicleId);
    }
}
