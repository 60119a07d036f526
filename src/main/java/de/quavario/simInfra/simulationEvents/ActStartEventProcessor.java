/*
 * Receives act-start events; implementing it enrolls a processor for that type.
 */
package de.quavario.simInfra.simulationEvents;

public interface ActStartEventProcessor extends EventProcessor {
    void process(ActStartEvent event);
}
