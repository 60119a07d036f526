/*
 * Contract for registering processors and feeding events to them one by one.
 */
package de.quavario.simInfra.simulationEvents;

public interface EventsProcessor {
    void addProcessor(EventProcessor eventProcessor);
    void removeProcessor(EventProcessor eventProcessor);
    void process(Event event);
}
