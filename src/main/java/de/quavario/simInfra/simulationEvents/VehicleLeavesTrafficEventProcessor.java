package de.quavario.simInfra.simulationEvents;

/**
 * Processes events of a vehicle leaving traffic.
 */
public interface VehicleLeavesTrafficEventProcessor extends EventProcessor {

    /**
     * Handles one event of a vehicle leaving traffic.
     */
    abstract void process(VehicleLeavesTrafficEvent event);

}
