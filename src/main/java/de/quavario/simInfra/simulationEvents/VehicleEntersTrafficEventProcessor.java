package de.quavario.simInfra.simulationEvents;

/**
 * Processes events of a vehicle entering traffic.
 */
public interface VehicleEntersTrafficEventProcessor extends EventProcessor
{

    /**
     * Handles one event of a vehicle entering traffic on a link.
     */
    abstract void process(VehicleEntersTrafficEvent event);

}
