package de.quavario.simInfra.pt;

import de.quavario.simInfra.MStudioAttributes;

/**
 * Engine information of a vehicle type; it holds free attributes only.
 */
public class VehicleEngineInfo {

	private final MStudioAttributes attributes = new MStudioAttributes();

	public MStudioAttributes getAttributes() {
		return attributes;
	}
}
