/*
 * Common base of every typed processor, adding only a reset hook.
 */
package de.quavario.simInfra.simulationEvents;

public interface EventProcessor {
    void reset();
}
