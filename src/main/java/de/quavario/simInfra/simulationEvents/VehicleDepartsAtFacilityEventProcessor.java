package de.quavario.simInfra.simulationEvents;

/**
 * Processes events of a vehicle departing at a facility.
 */
public interface VehicleDepartsAtFacilityEventProcessor extends EventProcessor {

    /**
     * Handles one departure; the event carries the vehicle and facility ids.
     */
    abstract void process(VehicleDepartsAtFacilityEvent event);

}
