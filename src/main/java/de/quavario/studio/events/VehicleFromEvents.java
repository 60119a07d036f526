/*
 * Immutable record pairing a layer id with a vehicle from VehicleMovementHandler.
 */
package de.quavario.studio.events;

import de.quavario.analysis.VehicleMovementHandler;

public record VehicleFromEvents(String layerId, VehicleMovementHandler.RenderableVehicle vehicle) {}
