package de.quavario.simInfra;

import de.quavario.simInfra.io.VehiclesWriterV2;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;

import java.util.Objects;
import java.util.Optional;

/**
 * High-level utilities for managing MATSim vehicle types, transport modes, and physics parameters.
 * <p>
 * This class is essential for <strong>Vehicle Scaling</strong> and <strong>Multimodal Integration</strong>. In large-scale 
 * simulations, vehicle dimensions (length) and physical characteristics (PCE) determine road occupancy and congestion. 
 * These utilities simplify the creation of consistent vehicle catalogs and expose crucial dynamic parameters such as 
 * `boarding` times or custom operation modes.
 * </p>
 * <p>
 * In MATSim, vehicles carried by agents must have a matching {@link VehicleType} defined in the {@code vehicles.xml} 
 * file. While PT transit vehicles (buses/trains) and Taxis are strictly handled by dedicated schedules and systems, 
 * general modes (like car, bike, or ride) use basic vehicle types to determine physical properties like PCE or maximum 
 * speed on links.
 * </p>
 *  <p>This class performs two related jobs:</p>
 *   <ol>
 *     <li><b>Catalog Management:</b> Creating, storing, and copying {@link Vehicles} containers and {@link VehicleType}s.</li>
 *     <li><b>Parameter Encapsulation:</b> Setting and retrieving dynamic parameters (like boarding time and door mode)
 *         via the `{@link VehicleType#getAttributes()}` map.</li>
 *   </ol>
 *
 * @see VehicleType
 * @see Vehicles
 */
public class MStudioVehicleUtils {

    // --- Internal Constants for Vehicle Attributes ---
    
    /** Attribute key for storing the boarding door mode on the VehicleType. */
    private static final String ATTR_DOOR_MODE = "doorOperationMode";
    
    /** Attribute key for storing the egress time (per person). */
    private static final String ATTR_EGRESS_TIME = "egressTimeInSecondsPerPerson";
    
    /** Attribute key for storing the access (boarding) time (per person). */
    private static final String ATTR_ACCESS_TIME = "accessTimeInSecondsPerPerson";
    
    /** Default time constant used if a specific time attribute is missing. */
    private static final double DEFAULT_TIME_VALUE = 1.0;
	
    
    /** Not instantiable. */
	private MStudioVehicleUtils( ){}
	
	/**
     * <p>Instantiate a new datastructure to hold the vehicle types. 
     * The vehicle container is the package java class {@code Vehicles}.</p>
     *
     * @return a new {@link Vehicles} container
     * @see Vehicles
     * @see VehicleType
     */
	public static Vehicles createVehiclesContainer() {
		return new Vehicles();
	}
	
	/**
	 * Copies core physical properties, capacity limits, and attributes from one {@code VehicleType} to another.
	 * <p>
	 * This method copies essential simulation parameters such as vehicle length, maximum speed, and PCE factor.
	 * Capacity is only copied if both vehicle types have a capacity set.
	 *
	 * @param source the original VehicleType
	 * @param dest the new VehicleType
	 */
	 public static void copyFromTo(final VehicleType source, final VehicleType dest) {
		 
		// Both checks run before any field of dest is touched, so a null argument fails fast and
		// leaves dest unchanged.
		Objects.requireNonNull(source, "Source must not be null");
		Objects.requireNonNull(dest, "Target must not be null");

		// Copy simple, non-null primitive values
		dest.setLength(source.getVehicleLength());
		// Length, speed, PCE and network mode are copied as they are, with no range check, so a
		// zero or negative source value carries over.
		dest.setMaxVelocity(source.getMaxVelocity());
		dest.setPCE(source.getPCE());
		dest.setNetworkMode(source.getNetworkMode());

		// copy number of seats and standing room

		if (source.getVehicleCapacity() != null && dest.getVehicleCapacity() != null) { 
			dest.getVehicleCapacity().setSeats(source.getVehicleCapacity().getNumberOfSeats());
			dest.getVehicleCapacity().setStandingRoom(source.getVehicleCapacity().getStandingRoom());
		}

		// Copy engine information attributes (if available)
		Optional.ofNullable(source.getEngineInformation())
			.map(engine -> engine.getAttributes().getAsMap())
			.ifPresent(attributes -> {
				// Entries are added to dest's engine attributes and never cleared, so keys present
				// only on dest survive and equal keys are overwritten by source.
				attributes.forEach((key, value) -> 
					dest.getEngineInformation().getAttributes().putAttribute(key, value)
				);
			});
	}

	// -------------------------------------------------------------------------
    // Vehicle Type Attributes (Boarding/Door Operation)
    // -------------------------------------------------------------------------
    
    /**
     * <p>Gets the custom door operation mode defined on the VehicleType attributes.</p>
     * <p>The attribute may hold either a {@code DoorOperationMode} or its name as a String
     * (case-insensitive).</p>
     *
     * <p>The default value is "serial" if the attribute is not found on the VehicleType.</p>
     *
     * @param vehicleType The VehicleType to query.
     * @return The vehicle's {@code DoorOperationMode}.
     * @throws IllegalArgumentException if the attribute is a String that names no known mode.
     */
	public static VehicleType.DoorOperationMode getDoorOperationMode(final VehicleType vehicleType){
		
	    Object ret = vehicleType.getAttributes().getAttribute(ATTR_DOOR_MODE);
        // A value stored by setDoorOperationMode comes back here as the enum itself; a String form
        // arises when attributes come from a file.
        if (ret instanceof VehicleType.DoorOperationMode mode) return mode;
        if (ret instanceof String s) {
        	try {
        		// The name is lower-cased before valueOf, so "SERIAL" and "Serial" both match the
        		// lower-case constant serial; any other text raises an exception naming the
        		// vehicle type.
        		return VehicleType.DoorOperationMode.valueOf(s.toLowerCase());
	        } catch (IllegalArgumentException ex) {
	            // Ungültige Daten früh und verständlich melden
	            throw new IllegalArgumentException(
	                String.format("Unsupported door mode '%s' for vehicle %s. Use 'serial' or 'parallel'.", 
	                              s, vehicleType.getId()));
	        }
        }
	    
		
        // A missing attribute, or one of any other type such as a number, falls back to serial
        // instead of failing.
        return VehicleType.DoorOperationMode.serial;
	}
	
	
    /**
     * <p>Sets the custom door operation mode on the VehicleType attributes.</p>
     *
     * @param vehicleType The VehicleType to modify.
     * @param mode The {@code DoorOperationMode} to set.
     */
	public static void setDoorOperationMode(final VehicleType vehicleType, final VehicleType.DoorOperationMode mode){
		
		  // A null mode is passed through as given, and the getter then treats the stored value as
		  // missing and returns serial.
		  vehicleType.getAttributes().putAttribute(ATTR_DOOR_MODE, mode);
		
	}
	 		
    // -------------------------------------------------------------------------
    // Vehicle Type Attributes (Time Parameters)
    // -------------------------------------------------------------------------
	
	/**
     * <p>Retrieves the egress time per person stored as an attribute.</p>
     *
     * @param vehicleType The VehicleType to query.
     * @return The egress time in seconds, or 1.0 if not set.
     */
	public static double getEgressTime(final VehicleType vehicleType){
		// Any Number is accepted, so an Integer 2 read from a file yields 2.0; a String "2" is not
		// parsed and gives the 1.0 default.
		return fetchDoubleAttribute(vehicleType, ATTR_EGRESS_TIME, DEFAULT_TIME_VALUE);
	}
	
	
	/**
     * <p>Sets the egress time per person as an attribute.</p>
     *
     * @param vehicleType The VehicleType to modify.
     * @param value The time in seconds.
     */
	public static void setEgressTime(final VehicleType vehicleType, final double value){
		// Stored as a boxed Double, which fetchDoubleAttribute reads back as a Number.
		vehicleType.getAttributes().putAttribute(ATTR_EGRESS_TIME, value);
	}
	
	/**
     * <p>Retrieves the access (boarding) time per person stored as an attribute.</p>
     *
     * @param vehicleType The VehicleType to query.
     * @return The access time in seconds, or 1.0 if not set.
     */
	public static double getAccessTime(final VehicleType vehicleType){
		return fetchDoubleAttribute(vehicleType, ATTR_ACCESS_TIME, DEFAULT_TIME_VALUE);
	}
	
	/**
     * <p>Sets the access (boarding) time per person as an attribute.</p>
     *
     * @param vehicleType The VehicleType to modify.
     * @param value The time in seconds.
     */	
	public static void setAccessTime(final VehicleType vehicleType, final double value){
		vehicleType.getAttributes().putAttribute(ATTR_ACCESS_TIME, value);
	}
	
	// -------------------------------------------------------------------------
    // Vehicle Container Export
    // -------------------------------------------------------------------------

    /**
	 * <p>Writes the vehicle types to an XML file.</p>
	 *
	 * @param vehicles The {@link Vehicles} object containing the types.
	 * @param outFile The output file name.
	 * @throws RuntimeException if writing fails.
	 */
	@SuppressWarnings("deprecation")
	public static void writeVehicles(final Vehicles vehicles, String outFile) {
		
		try {
			
			new VehiclesWriterV2(vehicles).write(outFile);
		
		} catch (Exception e) {
			
			// Every failure, checked or not, is rewrapped with the target path so the caller sees
			// which file could not be written.
			throw new RuntimeException("Failed to export vehicle data to: " + outFile, e);
		}
	}
	
	// ==================================================================================
    // Internal Utility Methods
    // ==================================================================================

	 private static double fetchDoubleAttribute(final VehicleType vehicleType, 
	                                            final String key, 
	                                            final double defaultValue) {
	    Object attr = vehicleType.getAttributes().getAttribute(key);
	    // Only a Number counts; a missing key, null or non-numeric value all return the default.
	    if (attr instanceof Number n) return n.doubleValue();
	    return defaultValue;
	}
    
}
