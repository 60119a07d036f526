/*
 * Marks the moment a vehicle enters traffic on a network link under a named network mode. The
 * values are fixed at construction, and getAttributes turns time, type, vehicle, link and mode
 * into strings.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.Vehicle;

import java.util.Map;

/**
 * A vehicle enters traffic on the given link with the given network mode.
 */
public class VehicleEntersTrafficEvent extends Event
{
  private final Id<Vehicle> vehicleId;
  private final Id<Link> linkId;
  private final String networkMode;

  public VehicleEntersTrafficEvent(final double time, final Id<Vehicle> vehicleId, final Id<Link> linkId, final String mode)
  {
    super(time);
    this.vehicleId = vehicleId;
    this.linkId = linkId;
    this.networkMode = mode;
  }

  public Id<Vehicle> getVehicleId()
  {
    return vehicleId;
  }

  public Id<Link> getLinkId()
  {
    return linkId;
  }

  public String getNetworkMode()
  {
    return networkMode;
  }

  @Override
  public String getEventType()
  {
    return "vehicle enters traffic";
  }

  @Override
  public Map<String, String> getAttributes()
  {
    // Map.of rejects null values with a NullPointerException. A null mode is therefore accepted by
    // the constructor but fails only here, when the attributes are built.
    return Map.of(
        "time", String.valueOf(getTime()),
        "type", getEventType(),
        "vehicle", this.vehicleId.toString(),
        "link", this.linkId.toString(),
        "networkMode", this.networkMode);
  }
}
