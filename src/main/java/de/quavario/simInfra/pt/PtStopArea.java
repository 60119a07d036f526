package de.quavario.simInfra.pt;

/**
 * Marker type for stop area ids ({@code Id<PtStopArea>}); a stop area groups stop facilities.
 */
public class PtStopArea {
}
