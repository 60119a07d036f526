/*
 * Receives link-entry events and may be combined with other processor interfaces.
 */
package de.quavario.simInfra.simulationEvents;

public interface EnteredLinkEventProcessor extends EventProcessor {
    void process(EnteredLinkEvent event);
}
