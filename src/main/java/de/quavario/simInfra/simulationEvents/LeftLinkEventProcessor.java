/*
 * Receives link-exit events dispatched through the left-link processor list.
 */
package de.quavario.simInfra.simulationEvents;

public interface LeftLinkEventProcessor extends EventProcessor {
    void process(LeftLinkEvent event);
}
