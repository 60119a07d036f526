/*
 * Keeps one vehicles layer's container of vehicle types and vehicles, together with the layer's
 * name and source file, and applies edits to it. Loading reads a file into a fresh container, then
 * replaces or merges the current one on the Swing event thread. Saving writes whatever container
 * is current. Edit methods resolve types by id through the container, so a type must exist before
 * a vehicle can reference it, and a type still referenced by a vehicle is not removed. Renames and
 * type changes build replacement objects and swap them in, while duplicates and suggested ids
 * probe numbered suffixes until they find an id not yet taken.
 */
package de.quavario.studio.vehicles;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioVehicleUtils;
import de.quavario.simInfra.io.VehicleReader;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleCapacity;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.studio.Layer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public class VehiclesManager {

    private static final AtomicLong ID_SEQUENCE = new AtomicLong();
    /**
     * The static counter gives every instance a distinct layer id within the running process: the
     * first manager gets "vehicles-1", the second "vehicles-2", because incrementAndGet starts
     * from zero and returns the new value.
     */
    private final String layerId = "vehicles-" + ID_SEQUENCE.incrementAndGet();
    public static final String DEFAULT_NAME = "1";
    private String name = DEFAULT_NAME;
    private boolean explicit = false;
    private java.io.File sourceFile;
    private Vehicles vehicles = MStudioVehicleUtils.createVehiclesContainer();

    public String getLayerId() {
        return layerId;
    }

    public String getName() {
        // setName already maps blank input to the default, but the getter repeats the check so a
        // blank name can never reach labels.
        return name == null || name.isBlank() ? DEFAULT_NAME : name;
    }

    public void setName(String name) {
        // Surrounding whitespace is trimmed, so "  A  " is stored as "A", while null, "" or "   "
        // all become DEFAULT_NAME.
        this.name = name == null || name.isBlank() ? DEFAULT_NAME : name.trim();
    }

    public boolean isExplicit() {
        return explicit;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public java.io.File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(java.io.File sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getDisplayName() {
        return Layer.rowLabel("Vehicles", getName(), false);
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public void clearVehicles() {
        // A new container is assigned instead of emptying the old one, so a reference obtained
        // earlier from getVehicles still holds the previous data.
        vehicles = MStudioVehicleUtils.createVehiclesContainer();
    }

    public boolean hasData() {
        // A container holding only types, or only vehicles, already counts as data. Only when both
        // maps are empty does this return false.
        return vehicles != null && (!vehicles.getVehicleTypes().isEmpty() || !vehicles.getVehicles().isEmpty());
    }

    // ===== Vehicles =====

    public Vehicles getVehicles() {
        return vehicles;
    }

    public void loadVehicles(
            File file,
            boolean clearExisting,
            Consumer<String> statusConsumer) throws Exception {
        // The file is read into a separate container on the calling thread. If reading throws, the
        // exception propagates before the current container is touched, so a failed load leaves
        // existing data unchanged.
        Vehicles read = MStudioVehicleUtils.createVehiclesContainer();
        VehicleReader reader = new VehicleReader(read);
        reader.readFile(file.getAbsolutePath(), statusConsumer);
        // Only the swap or merge runs on the event thread, and the caller blocks until it
        // finishes, so the container changes on the same thread that Swing code reads it from.
        onEdtAndWait(() -> {
            // Merge or replace, depending on flag
            if (clearExisting || vehicles == null) {
                vehicles = read;
            } else {
                // simple merge: add types + vehicles
                for (VehicleType vt : read.getVehicleTypes().values()) {
                    // Types are merged before vehicles, so every merged vehicle's type is already
                    // present in the target container when the vehicle is added.
                    vehicles.addVehicleType(vt);
                }
                for (Vehicle v : read.getVehicles().values()) {
                    vehicles.addVehicle(v);
                }
            }
        });
    }

    private static void onEdtAndWait(Runnable r) throws Exception {
        // Running directly on the event thread is required because SwingUtilities.invokeAndWait
        // throws an Error when called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            // Blocks until the runnable completes. An exception thrown inside it surfaces as
            // InvocationTargetException, and an interrupt while waiting surfaces as
            // InterruptedException.
            SwingUtilities.invokeAndWait(r);
        }
    }

    public void saveVehicles(File file) {
        // Writes the container that is current at the time of the call to the file's absolute
        // path.
        MStudioVehicleUtils.writeVehicles(vehicles, file.getAbsolutePath());
    }

    // VehicleType helpers
    public Map<Id<VehicleType>, VehicleType> getVehicleTypes() {
        // Return unmodifiable view to prevent external modification without going through manager
        return Collections.unmodifiableMap(vehicles.getVehicleTypes());
    }

    /**
     * If the id already exists, the existing type is returned unchanged: none of the passed seats,
     * length, mode or velocity values are applied to it. Callers therefore cannot tell a fresh
     * type from an existing one by the return value.
     */
    public VehicleType addVehicleType(Id<VehicleType> typeId, String networkMode, int seats, int standingRoom, double length, double maximumVelocity) {
         if (vehicles.getVehicleTypes().containsKey(typeId)) {
             System.err.println("VehicleType " + typeId + " already exists.");
             return vehicles.getVehicleTypes().get(typeId);
         }

        VehicleType vt = new VehicleType(typeId);
        // The capacity object is obtained from the type and set in place, so no separate capacity
        // needs to be attached afterwards.
        VehicleCapacity capacity = vt.getVehicleCapacity();
        capacity.setSeats(seats);
        capacity.setStandingRoom(standingRoom);
        vt.setNetworkMode(networkMode);
        vt.setLength(length);
        vt.setMaxVelocity(maximumVelocity);

        vehicles.addVehicleType(vt);
        return vt;
    }

    public VehicleType addVehicleType(Id<VehicleType> typeId) {
        // Unlike the overload with parameters, a duplicate id yields null here rather than the
        // existing type.
        if (vehicles.getVehicleTypes().containsKey(typeId)) {
            return null;
        }

        VehicleType vt = new VehicleType(typeId);
        vehicles.addVehicleType(vt);
        return vt;
    }

    public Vehicle addVehicle(Id<Vehicle> vehicleId, Id<VehicleType> typeId) {
        // An existing vehicle with this id is returned as is, even if its type differs from
        // typeId.
        if (vehicles.getVehicles().containsKey(vehicleId)) {
             return vehicles.getVehicles().get(vehicleId);
        }
         VehicleType type = vehicles.getVehicleTypes().get(typeId);
         // Nothing is added when the type is unknown, so a vehicle always refers to a type that
         // was registered in this container.
         if (type == null) {
             return null;
         }
        Vehicle v = new Vehicle(vehicleId, type);
        vehicles.addVehicle(v);
        return v;
    }

    public boolean removeVehicleType(Id<VehicleType> typeId) {
         // Check if type is used by any vehicles
         boolean inUseByVehicle = vehicles.getVehicles().values().stream()
                                          .anyMatch(v -> v.getVehicleType() != null && v.getVehicleType().getId().equals(typeId));
         if (inUseByVehicle) {
             return false;
         }
        vehicles.removeVehicleType(typeId);
         return true;
    }

    public Set<Id<Vehicle>> removeVehicles(Set<Id<Vehicle>> vehicleIdsToRemove) {
        // Null or empty input returns an immutable empty set without touching the container.
        if (vehicleIdsToRemove == null || vehicleIdsToRemove.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Id<Vehicle>> notRemovedIds = new HashSet<>();
        for (Id<Vehicle> idToRemove : vehicleIdsToRemove) {
            vehicles.removeVehicle(idToRemove);
        }
        return notRemovedIds;
    }

    public boolean removeVehicle(Id<Vehicle> vehicleId) {
        vehicles.removeVehicle(vehicleId);
        return true;
    }

    public boolean changeVehicleType(Id<Vehicle> vehicleId, Id<VehicleType> newTypeId) {
        // Fails without changes when either id is null or the vehicle does not exist.
        if (vehicleId == null || newTypeId == null || !vehicles.getVehicles().containsKey(vehicleId)) {
            return false;
        }
        VehicleType newType = vehicles.getVehicleTypes().get(newTypeId);
        if (newType == null) {
            return false;
        }
        // Replace the vehicle with a new one of the same ID and the new type
        Vehicle newVehicle = new Vehicle(vehicleId, newType);
        // Removal must come before adding, because the replacement uses the same id as the vehicle
        // it replaces.
        vehicles.removeVehicle(vehicleId);
        vehicles.addVehicle(newVehicle);
        return true;
    }
    
    public VehicleType duplicateVehicleType(Id<VehicleType> originalTypeId) {
        VehicleType originalType = vehicles.getVehicleTypes().get(originalTypeId);
        if (originalType == null) {
            return null; // Original type not found
        }

        // The new id is derived from the original's id, for example "bus" becomes "bus_duplicate"
        // when that id is still free.
        Id<VehicleType> newTypeId = findUniqueVehicleTypeId(originalType.getId().toString());
        VehicleType newType = new VehicleType(newTypeId);

        // Copy properties from the original type
        newType.setNetworkMode(originalType.getNetworkMode());
        newType.getVehicleCapacity().setSeats(originalType.getVehicleCapacity().getNumberOfSeats());
        newType.getVehicleCapacity().setStandingRoom(originalType.getVehicleCapacity().getStandingRoom());
        newType.setLength(originalType.getVehicleLength());
        newType.setMaxVelocity(originalType.getMaxVelocity());
        // Access time, egress time and door operation mode are read and written through
        // MStudioVehicleUtils rather than through setters on VehicleType.
        MStudioVehicleUtils.setAccessTime(newType, MStudioVehicleUtils.getAccessTime(originalType));
        MStudioVehicleUtils.setEgressTime(newType, MStudioVehicleUtils.getEgressTime(originalType));
        newType.setPCE(originalType.getPCE());
        MStudioVehicleUtils.setDoorOperationMode(newType, MStudioVehicleUtils.getDoorOperationMode(originalType));
        newType.setDescription(originalType.getDescription());
        newType.setWidth(originalType.getWidth());
        newType.setFlowEfficiencyFactor(originalType.getFlowEfficiencyFactor());

        newType.getVehicleCapacity().setVolumeInCubicMeters(originalType.getVehicleCapacity().getVolumeInCubicMeters());
        newType.getVehicleCapacity().setWeightInTons(originalType.getVehicleCapacity().getWeightInTons());
        newType.getVehicleCapacity().setOther(originalType.getVehicleCapacity().getOther());
        // Copy cost/engine information if present
        if (originalType.getCostInformation() != null) {
            // A new cost object is built and filled, so the duplicate does not share the
            // original's cost information instance.
            VehicleType.CostInformation cost = new VehicleType.CostInformation();
            cost.setFixedCostsPerDay(originalType.getCostInformation().getFixedCostsPerDay());
            cost.setCostsPerMeter(originalType.getCostInformation().getCostsPerMeter());
            cost.setCostsPerSecond(originalType.getCostInformation().getCostsPerSecond());
            // Copy attributes from the original cost information
            for (Map.Entry<String, Object> entry : originalType.getCostInformation().getAttributes().getAsMap().entrySet()) {
                // Attribute values are passed on as the same objects, so mutable values end up
                // referenced by both types.
                cost.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            newType.setCostInformation(cost);
        }
        if (originalType.getEngineInformation() != null) {
            // Copy attributes from the original engine information
            for (Map.Entry<String, Object> entry : originalType.getEngineInformation().getAttributes().getAsMap().entrySet()) {
                 // Engine attributes are written into the engine information the new type already
                 // has. No new engine object is created here.
                 newType.getEngineInformation().getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
        }

        // Copy attributes 
        for (Map.Entry<String, Object> entry : originalType.getAttributes().getAsMap().entrySet()) {
            newType.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }


        // The duplicate is registered only after all properties are copied. No vehicle is moved to
        // it.
        vehicles.addVehicleType(newType);
        return newType; // Return the newly created type
    }

    public Vehicle duplicateVehicle(Id<Vehicle> originalVehicleId) {
        Vehicle originalVehicle = vehicles.getVehicles().get(originalVehicleId);
        // A vehicle without a type is not duplicated, because the copy must be constructed with a
        // type.
        if (originalVehicle == null || originalVehicle.getVehicleType() == null) {
            return null; // Original vehicle or its type not found
        }

        Id<Vehicle> newVehicleId = findUniqueVehicleId(originalVehicle.getId().toString());
        
        // The copy shares the original's type object and receives only the new id.
        Vehicle newVehicle = new Vehicle(newVehicleId, originalVehicle.getVehicleType());

        vehicles.addVehicle(newVehicle);
        return newVehicle; // Return the newly created vehicle
    }

    /** Helper to find a unique ID like originalId_duplicate or originalId_duplicate_2 */
    private Id<VehicleType> findUniqueVehicleTypeId(String baseId) {
        // Suffix numbering starts at 2, never 1. With "bus_duplicate" and "bus_duplicate_2" taken,
        // base "bus" yields "bus_duplicate_3".
        String newIdStr = baseId + "_duplicate";
        Id<VehicleType> newId = Id.createId(newIdStr, VehicleType.class);
        if (!vehicles.getVehicleTypes().containsKey(newId)) {
            return newId;
        }
        int i = 2;
        while (true) {
            newIdStr = baseId + "_duplicate_" + i;
            newId = Id.createId(newIdStr, VehicleType.class);
            if (!vehicles.getVehicleTypes().containsKey(newId)) {
                return newId;
            }
            i++;
        }
    }

     /** Helper to find a unique ID like originalId_duplicate or originalId_duplicate_2 */
    private Id<Vehicle> findUniqueVehicleId(String baseId) {
        // Same probing scheme as for types, but checked against vehicle ids. For example, "v7"
        // becomes "v7_duplicate" when that id is free.
        String newIdStr = baseId + "_duplicate";
        Id<Vehicle> newId = Id.createIdForVehicle(newIdStr);
        if (!vehicles.getVehicles().containsKey(newId)) {
            return newId;
        }
        int i = 2;
        while (true) {
            newIdStr = baseId + "_duplicate_" + i;
            newId = Id.createIdForVehicle(newIdStr);
            if (!vehicles.getVehicles().containsKey(newId)) {
                return newId;
            }
            i++;
        }
    }

    public boolean renameVehicleType(Id<VehicleType> oldId, Id<VehicleType> newId) {
        // The target id is checked first, so renaming a type to its own id returns false.
        if (vehicles.getVehicleTypes().containsKey(newId)) {
            return false; // New ID already exists
        }
        VehicleType oldType = vehicles.getVehicleTypes().get(oldId);
        if (oldType == null) {
            return false; // Original ID not found
        }

        // Create new type and copy properties (as in duplicate)

        VehicleType newType = new VehicleType(newId);
        newType.setNetworkMode(oldType.getNetworkMode());
        newType.getVehicleCapacity().setSeats(oldType.getVehicleCapacity().getNumberOfSeats());
        newType.getVehicleCapacity().setStandingRoom(oldType.getVehicleCapacity().getStandingRoom());
        newType.setLength(oldType.getVehicleLength());
        newType.setMaxVelocity(oldType.getMaxVelocity());
        MStudioVehicleUtils.setAccessTime(newType, MStudioVehicleUtils.getAccessTime(oldType));
        MStudioVehicleUtils.setEgressTime(newType, MStudioVehicleUtils.getEgressTime(oldType));
        newType.setPCE(oldType.getPCE());
        MStudioVehicleUtils.setDoorOperationMode(newType, MStudioVehicleUtils.getDoorOperationMode(oldType));
        newType.setDescription(oldType.getDescription());
        newType.setWidth(oldType.getWidth());
        newType.setFlowEfficiencyFactor(oldType.getFlowEfficiencyFactor());

        newType.getVehicleCapacity().setVolumeInCubicMeters(oldType.getVehicleCapacity().getVolumeInCubicMeters());
        newType.getVehicleCapacity().setWeightInTons(oldType.getVehicleCapacity().getWeightInTons());
        newType.getVehicleCapacity().setOther(oldType.getVehicleCapacity().getOther());
        
        if (oldType.getCostInformation() != null) {
            VehicleType.CostInformation cost = new VehicleType.CostInformation();
            cost.setFixedCostsPerDay(oldType.getCostInformation().getFixedCostsPerDay());
            cost.setCostsPerMeter(oldType.getCostInformation().getCostsPerMeter());
            cost.setCostsPerSecond(oldType.getCostInformation().getCostsPerSecond());
            // Copy attributes from the original cost information
            for (Map.Entry<String, Object> entry : oldType.getCostInformation().getAttributes().getAsMap().entrySet()) {
                cost.getAttributes().putAttribute(entry.getKey(), entry.getValue());
            }
            newType.setCostInformation(cost);
        }
         if (oldType.getEngineInformation() != null) {
            // Copy attributes from the original engine information
             for (Map.Entry<String, Object> entry : oldType.getEngineInformation().getAttributes().getAsMap().entrySet()) {
                  newType.getEngineInformation().getAttributes().putAttribute(entry.getKey(), entry.getValue());
             }
        }

        // Copy attributes 
        for (Map.Entry<String, Object> entry : oldType.getAttributes().getAsMap().entrySet()) {
            newType.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }


        // The new type must be registered before the loop below, because changeVehicleType looks
        // newId up in the container and returns false if it is missing.
        vehicles.addVehicleType(newType); // Add new type

        // Update vehicles using the old type ID to use the new type ID
        for (Vehicle vehicle : new ArrayList<>(vehicles.getVehicles().values())) {
            if (vehicle.getVehicleType().getId().equals(oldId)) {
                 changeVehicleType(vehicle.getId(), newId);
            }
        }

        // The old type is removed last, once no vehicle refers to it by id any more.
        vehicles.removeVehicleType(oldId); // Remove old type
        return true;
    }

    public boolean renameVehicle(Id<Vehicle> oldId, Id<Vehicle> newId) {
        // A rename to the vehicle's own id is rejected here, because that id already exists.
        if (vehicles.getVehicles().containsKey(newId)) {
            return false; // New ID already exists
        }
        Vehicle oldVehicle = vehicles.getVehicles().get(oldId);
        if (oldVehicle == null) {
            return false; // Original ID not found
        }

         // Create new vehicle with the new ID and same type
        Vehicle newVehicle = new Vehicle(newId, oldVehicle.getVehicleType());

        // The new vehicle is added before the old one is removed. Both ids are distinct here, so
        // the two steps cannot collide.
        vehicles.addVehicle(newVehicle); // Add new vehicle
        vehicles.removeVehicle(oldId); // Remove old vehicle
        return true;
    }
    
    // Method to suggest a unique ID
    public String suggestNextVehicleTypeId(String basePrefix) {
        // Sanitize prefix
        String cleanPrefix = basePrefix.replaceAll("[^a-zA-Z0-9_.-]", "");
        if (cleanPrefix.isEmpty()) {
            // A prefix with no allowed characters falls back to "type", giving "type_1" in an
            // empty container.
            cleanPrefix = "type"; // Default prefix
        }
        
        int i = 1;

        String base = cleanPrefix + "_";
        while (true) {
            String candidate =  base + i;
            Id<VehicleType> tryId = Id.createId(candidate, VehicleType.class);
            if (!vehicles.getVehicleTypes().containsKey(tryId)) {
                // The result is returned as a string; no type is created or reserved, so two calls
                // without an add in between return the same suggestion.
                return candidate;
            }
            i++;
        }
    }

    // Method to suggest a unique ID
    public String suggestNextVehicleId(String basePrefix) {
        // Sanitize prefix
        String cleanPrefix = basePrefix.replaceAll("[^a-zA-Z0-9_.-]", "");

        // Candidates take the form prefix_veh_N with N counting from 1. For example, prefix "bus"
        // with "bus_veh_1" taken yields "bus_veh_2".
        String base = cleanPrefix + "_veh_";
        int i = 1;
        while (true) {
            String candidate = base + i;
            Id<Vehicle> tryId = Id.createIdForVehicle(candidate);
            if (!vehicles.getVehicles().containsKey(tryId)) {
                return candidate;
            }
            i++;
        }
    }
}
