package de.quavario.studio.drt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.drt.DrtFleet;
import de.quavario.simInfra.drt.DrtVehicle;
import de.quavario.simInfra.drt.DrtVehicles;
import de.quavario.simInfra.io.DrtVehicleReader;
import de.quavario.simInfra.io.DrtVehiclesWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.NetworkBoundLayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Owns {@link DrtFleet}s.
 */
public class DrtVehiclesManager implements NetworkBoundLayer {
	/**
	 * Fleets keyed by fleet id; insertion order is kept, so saving, counting and validation walk
	 * fleets in the order they were added or loaded.
	 */
	private Map<String, DrtFleet> fleets = new LinkedHashMap<>();
	private String networkLayerId;
	/** True when the network binding was cleared deliberately. */
	private boolean deliberatelyUnbound;

	public Map<String, DrtFleet> getFleets() {
		return fleets;
	}

	@Override public String getNetworkLayerId() { return networkLayerId; }
	/**
	 * Any explicit binding, even to null, clears the deliberate-unbind flag; only
	 * clearNetworkBinding sets it.
	 */
	@Override public void setNetworkLayerId(String networkLayerId) {
		this.networkLayerId = networkLayerId;
		this.deliberatelyUnbound = false;
	}

	/**
	 * Clear the network-layer binding deliberately and flag the manager as deliberately unbound.
	 */
	public void clearNetworkBinding() {
		this.networkLayerId = null;
		this.deliberatelyUnbound = true;
	}

	@Override public boolean isDeliberatelyUnbound() { return deliberatelyUnbound; }

	/**
	 * Reconcile the binding with the fleet set: if no fleets are left, drop the binding and the
	 * deliberate-unbind flag together.
	 */
	public void releaseNetworkBindingIfEmpty() {
		// With fleets still present both the binding and the flag stay as they are, so a
		// deliberate unbind survives while data remains.
		if (!fleets.isEmpty()) return;
		this.networkLayerId = null;
		this.deliberatelyUnbound = false;
	}

	@Override
	public String getName() {
		return "DRT Vehicles";
	}
	
	/**
	 * Adds a new, empty fleet to the manager.
	 * @param fleetId The ID for the new fleet.
	 * @return The newly created fleet, or null if the ID is already taken.
	 */
	public DrtFleet addFleet(String fleetId) {
		// A duplicate id returns null without touching the existing fleet, so callers must check
		// the result.
		if (fleets.containsKey(fleetId)) {
			return null;
		}
		DrtFleet newFleet = new DrtFleet(fleetId);
		fleets.put(fleetId, newFleet);
		return newFleet;
	}

	/**
	 * Removes a fleet by its ID.
	 * @param fleetId The ID of the fleet to remove.
	 * @return true if the fleet was found and removed.
	 */
	public boolean removeFleet(String fleetId) {
		return fleets.remove(fleetId) != null;
	}

	/**
	 * Renames a fleet.
	 * @param oldId The current ID of the fleet.
	 * @param newId The new ID for the fleet.
	 * @return true if the rename was successful.
	 */
	public boolean renameFleet(String oldId, String newId) {
		// Checking newId first also rejects renaming a fleet to its own id, because oldId is then
		// already taken as newId.
		if (fleets.containsKey(newId) || !fleets.containsKey(oldId)) {
			return false;
		}
		// Remove, set the id, then put again so the map key and the fleet's own id stay equal; the
		// fleet moves to the end of the insertion order.
		DrtFleet fleet = fleets.remove(oldId);
		fleet.setFleetId(newId);
		fleets.put(newId, fleet);
		return true;
	}

	/**
	 * @return A unique default fleet ID (e.g., "drt_1", "drt_2").
	 */
	public String suggestNewFleetId() {
		// Counts from 1 upward and returns the first free id, so gaps are refilled: with drt_1 and
		// drt_3 present the result is drt_2.
		int i = 1;
		while (true) {
			String candidate = "drt_" + i;
			if (!fleets.containsKey(candidate)) {
				return candidate;
			}
			i++;
		}
	}

	// ===== Vehicle Methods =====

	/**
	 * Adds a specific vehicle to a specific fleet.
	 * @param fleetId The ID of the fleet to add the vehicle to.
	 * @param vehicleId The ID for the new vehicle.
	 * @param startLink The start link for the vehicle.
	 * @param t0 The service start time.
	 * @param t1 The service end time.
	 * @param capacity The passenger capacity.
	 * @return The newly created DrtVehicle, or null if the fleet or vehicle ID is invalid.
	 */
	public DrtVehicle addVehicle(String fleetId, String vehicleId, String startLink, double t0, double t1, int capacity) {
		DrtFleet fleet = fleets.get(fleetId);
		// An existing vehicle id returns null instead of replacing that vehicle.
		if (fleet == null || fleet.getVehicles().getVehicles().containsKey(vehicleId)) {
			return null;
		}
		DrtVehicle v = new DrtVehicle(vehicleId, startLink, t0, t1, capacity);
		fleet.getVehicles().addVehicle(v);
		return v;
	}

	/**
	 * Removes multiple vehicles by ID from a specific fleet.
	 * @param fleetId The ID of the fleet to modify.
	 * @param vehicleIdsToRemove A set of vehicle IDs to remove.
	 * @return A set of the vehicle IDs that were successfully removed.
	 */
	public Set<String> removeVehicles(String fleetId, Set<String> vehicleIdsToRemove) {
		DrtFleet fleet = fleets.get(fleetId);
		// Null or empty input and an unknown fleet all give an empty result set, never null.
		if (fleet == null || vehicleIdsToRemove == null || vehicleIdsToRemove.isEmpty()) {
			return new HashSet<>();
		}
		
		Set<String> removedIds = new HashSet<>();
		for (String id : vehicleIdsToRemove) {
			// Ids not present in the fleet are skipped silently, so the result can be smaller than
			// the request.
			if (fleet.getVehicles().getVehicles().remove(id) != null) {
				removedIds.add(id);
			}
		}
		return removedIds;
	}

	/**
	 * Duplicates a vehicle within a fleet.
	 * @param fleetId The fleet to operate on.
	 * @param originalVehicleId The vehicle to duplicate.
	 * @return The new duplicate vehicle, or null on failure.
	 */
	public DrtVehicle duplicateVehicle(String fleetId, String originalVehicleId) {
		DrtFleet fleet = fleets.get(fleetId);
		if (fleet == null) {
			return null;
		}

		DrtVehicle original = fleet.getVehicles().getVehicles().get(originalVehicleId);
		if (original == null) {
			return null;
		}
		// The copy gets a new id from the duplicate-naming scheme and the same start link, service
		// window and capacity.
		String newId = suggestNextVehicleId(fleetId, original.getId());
		DrtVehicle newVehicle = new DrtVehicle(newId, original.getStartLink(), original.getT0(), original.getT1(), original.getCapacity());
		fleet.getVehicles().addVehicle(newVehicle);
		return newVehicle;
	}

	/**
	 * Renames a vehicle within a fleet.
	 * @param fleetId The fleet to operate on.
	 * @param oldId The current vehicle ID.
	 * @param newId The new vehicle ID.
	 * @return true if successful.
	 */
	public boolean renameVehicle(String fleetId, String oldId, String newId) {
		DrtFleet fleet = fleets.get(fleetId);
		if (fleet == null) {
			return false;
		}

		DrtVehicles vehicles = fleet.getVehicles();
		// The target id is checked before anything is removed, so a failed rename leaves the fleet
		// unchanged. Renaming to the same id returns false here.
		if (vehicles.getVehicles().containsKey(newId)) {
			return false; // new ID is already taken in this fleet
		}
		DrtVehicle oldVehicle = vehicles.getVehicles().remove(oldId);
		if (oldVehicle == null) {
			return false; // original vehicle not found
		}
		
		// The vehicle's own id is updated before it is added again, so it is stored under newId.
		oldVehicle.setId(newId);
		vehicles.addVehicle(oldVehicle);
		return true;
	}

	/**
	 * Suggests a unique ID for a new vehicle within a fleet.
	 * @param fleetId The fleet to check against.
	 * @return A suggested vehicle ID (e.g., "v_0").
	 */
	public String suggestNewVehicleId(String fleetId) {
		DrtFleet fleet = fleets.get(fleetId);
		if (fleet == null) return "v_0";

		String base = "v_";
		// Starts at 0, unlike fleet ids, which start at 1; the first free index is returned.
		int i = 0;
		while (true) {
			String candidate = base + i;
			if (!fleet.getVehicles().getVehicles().containsKey(candidate)) {
				return candidate;
			}
			i++;
		}
	}
	
	/**
	 * Suggests the next ID for a duplicated vehicle within a fleet.
	 * @param fleetId The fleet to check against.
	 * @param basePrefix The original vehicle's ID.
	 * @return A suggested ID like "vehicle_1_duplicate", handling subsequent duplications.
	 */
	public String suggestNextVehicleId(String fleetId, String basePrefix) {
		DrtFleet fleet = fleets.get(fleetId);
		if (fleet == null) return basePrefix + "_duplicate";

		// Any existing duplicate suffix is stripped first so copies of copies do not stack:
		// v_duplicate_3 becomes v, so the result is v_duplicate, or v_duplicate_2 and upward if
		// that is taken.
		String cleanPrefix = basePrefix.replaceAll("(_duplicate_\\d+|_duplicate)$", "");
		String newIdStr = cleanPrefix + "_duplicate";
		if (!fleet.getVehicles().getVehicles().containsKey(newIdStr)) {
			return newIdStr;
		}

		// The first numbered duplicate is 2, because the plain _duplicate name counts as the first
		// copy.
		int i = 2;
		while (true) {
			newIdStr = cleanPrefix + "_duplicate_" + i;
			if (!fleet.getVehicles().getVehicles().containsKey(newIdStr)) {
				return newIdStr;
			}
			i++;
		}
	}

	/**
	 * Suggests the next available ID for a vehicle by appending a sequential number to a prefix,
	 * checking for conflicts within a specific fleet.
	 * Example: For prefix "veh_" -> "veh_0", "veh_1", etc.
	 * @param prefix The prefix to use for the new ID.
	 * @return A unique, sequential vehicle ID.
	 */
	public String suggestNextSequencedVehicleId(String fleetId, String prefix) {
		DrtFleet fleet = fleets.get(fleetId);
		if (fleet == null) return prefix + "0";

		int i = 0;
		while (true) {
			String candidate = prefix + i;
			if (!fleet.getVehicles().getVehicles().containsKey(candidate)) {
				return candidate;
			}
			i++;
		}
	}


	
	/**
	 * Loads a DRT vehicles file into the manager as a new fleet.
	 *
	 * <p>The fleet ID is the file name without its {@code .xml} / {@code .xml.gz} extension and
	 * {@code vehicles_} prefix. If {@code clearExisting} the current fleets are removed first; on
	 * an ID collision the fleet is assigned a new unique ID.
	 *
	 * <p>The parse runs on the calling thread; only the final fleet-map mutation runs on the EDT.
	 *
	 * @param file          the source {@code .xml} / {@code .xml.gz} file
	 * @param clearExisting replace all existing fleets (vs. append)
	 * @param statusConsumer status sink passed to the reader
	 * @throws Exception if the file cannot be parsed
	 */
	public void loadVehicles(File file, boolean clearExisting, Consumer<String> statusConsumer) throws Exception {
		String fileName = file.getName();
		// The extension check ignores case but the vehicles_ prefix check does not: Vehicles_a.XML
		// gives the fleet id Vehicles_a, while vehicles_a.xml.gz gives a.
		if (fileName.toLowerCase().endsWith(".xml.gz")) fileName = fileName.substring(0, fileName.length() - 7);
		else if (fileName.toLowerCase().endsWith(".xml")) fileName = fileName.substring(0, fileName.length() - 4);
		// Removes the 9-character vehicles_ prefix, so vehicles_city.xml becomes city.
		if (fileName.startsWith("vehicles_")) fileName = fileName.substring(9, fileName.length());
		final DrtFleet fleet = new DrtFleet(fileName);
		
		// Parsing fills a fleet that is not yet in the map, so a failed read throws before any
		// existing fleet is cleared or changed.
		new DrtVehicleReader(fleet.getVehicles()).readFile(file.getAbsolutePath(), statusConsumer);
		
		final String baseName = fileName;
		// Clearing, the collision check and the put run together in one task on the EDT, so the id
		// check sees the map state current at that point.
		onEdtAndWait(() -> {
			if (clearExisting) {
				fleets.clear();
			}
			// On a collision the fleet takes the next free drt_N id, not a variant of the file
			// name.
			String fleetId = fleets.containsKey(baseName) ? suggestNewFleetId() : baseName;
			fleet.setFleetId(fleetId);
			fleets.put(fleetId, fleet);
		});
	}

	/** Runs {@code r} on the EDT, waiting for it to finish when called from another thread. */
	private static void onEdtAndWait(Runnable r) throws Exception {
		// invokeAndWait may not be called from the EDT, so a caller already on it runs the task
		// directly.
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeAndWait(r);
	}
	
	/**
	 * Saves all fleets to gzipped XML files in a given directory.
	 * @param directory The target directory.
	 * @throws Exception on I/O errors.
	 */
	public void saveFleetsToDirectory(File directory) throws Exception {
		saveFleetsToDirectory(directory, Map.of());
	}

	/**
	 * Saves all fleets into the given directory. The destination file name for each fleet comes from
	 * {@code fileNamesByFleetId} (fleet id → file name); fleets without an entry fall back to the
	 * plain {@code vehicles_<id>.xml.gz} name.
	 */
	public void saveFleetsToDirectory(File directory, Map<String, String> fileNamesByFleetId) throws Exception {
		Set<String> usedFileNames = new HashSet<>();
		for (DrtFleet fleet : fleets.values()) {
			String fileName = fileNamesByFleetId.get(fleet.getFleetId());
			if (fileName == null) {
				// Fleet ids are sanitized only for this default file name; names given in the map
				// are used as they are. A default name already used in this save gets a number.
				String base = "vehicles_" + sanitizeFleetId(fleet.getFleetId());
				fileName = base + ".xml.gz";
				for (int i = 2; usedFileNames.contains(fileName); i++) {
					fileName = base + "_" + i + ".xml.gz";
				}
			}
			usedFileNames.add(fileName);
			File outputFile = new File(directory, fileName);
			// Fleets are written one at a time; an exception stops the loop and leaves the files
			// already written in place.
			new DrtVehiclesWriter(fleet.getVehicles()).write(outputFile.getAbsolutePath());
		}
	}

	/** Turns a fleet ID into a file-name-safe base: runs of other characters become {@code _},
	 * leading {@code _}/{@code .} and trailing {@code _} are stripped; falls back to {@code fleet}. */
	public static String sanitizeFleetId(String fleetId) {
		if (fleetId == null) return "fleet";
		// Each run of disallowed characters becomes one underscore: "my fleet#1" gives my_fleet_1.
		String base = fleetId.trim().replaceAll("[^a-zA-Z0-9._-]+", "_");
		// Leading dots are removed so the file is not hidden; a name made only of symbols becomes
		// empty here and falls back to fleet.
		base = base.replaceAll("^[_.]+", "").replaceAll("_+$", "");
		return base.isEmpty() ? "fleet" : base;
	}

	/**
	 * @return The total number of vehicles in all fleets.
	 */
	public int getTotalVehicleCount() {
		int total = 0;
		for (DrtFleet fleet : fleets.values()) {
			total += fleet.getVehicles().getVehicles().size();
		}
		return total;
	}

	/**
	 * Collects the start link IDs used by all vehicles in all fleets.
	 * @return A list of link IDs.
	 */
	public List<Id<Link>> getAllStartLinkIds() {
		List<Id<Link>> ids = new ArrayList<>();
		for (DrtFleet fleet : fleets.values()) {
			for (DrtVehicle vehicle : fleet.getVehicles().getVehicles().values()) {
				String linkIdStr = vehicle.getStartLink();
				// Blank start links are skipped. Duplicates are kept, so the list holds one entry
				// per vehicle, not per distinct link.
				if (linkIdStr != null && !linkIdStr.trim().isEmpty()) {
					ids.add(Id.createIdForLink(linkIdStr));
				}
			}
		}
		return ids;
	}
	
	/**
	 * Counts vehicle start links that cannot be resolved against the supplied
	 * network layer.
	 *
	 * <p>Returns 0 when {@code network} is {@code null}; callers must NOT infer
	 * validity from a missing network — the count is meaningful only when a
	 * network is bound.
	 */
	public int countUnresolvedStartLinks(Network network) {
		if (network == null) return 0;
		int unresolved = 0;
		for (DrtFleet fleet : fleets.values()) {
			for (DrtVehicle vehicle : fleet.getVehicles().getVehicles().values()) {
				String linkIdStr = vehicle.getStartLink();
				// The id is trimmed before lookup, as in validateAndReportInvalidLinks, so both
				// checks agree on which start links resolve.
				if (linkIdStr != null && !linkIdStr.trim().isEmpty()
						&& network.getLinks().get(Id.createIdForLink(linkIdStr.trim())) == null) {
					unresolved++;
				}
			}
		}
		return unresolved;
	}
	
	/**
	 * Validates vehicle start links against the provided network layer and
	 * reports each invalid link to {@code reporter}. No-op when
	 * {@code network} is {@code null} or {@code reporter} is {@code null}.
	 *
	 * @param network  current network layer, or {@code null} when no network
	 *                 layer is bound
	 * @param reporter sink that receives one human-readable message per invalid
	 *                 start link; ignored if {@code null}
	 */
	public void validateAndReportInvalidLinks(Network network, Consumer<String> reporter) {
		if (network == null || reporter == null) return;
		for (DrtFleet fleet : fleets.values()) {
			for (DrtVehicle vehicle : fleet.getVehicles().getVehicles().values()) {
				String linkIdStr = vehicle.getStartLink();
				if (linkIdStr != null && !linkIdStr.trim().isEmpty()) {
					// The trimmed string is used for lookup, the untrimmed one in the message.
					Id<Link> linkId = Id.createIdForLink(linkIdStr.trim());
					if (network.getLinks().get(linkId) == null) {
						reporter.accept("Fleet '" + fleet.getFleetId() + "', Vehicle '" + vehicle.getId() + "' refers to a non-existent start link: '" + linkIdStr + "'.");
					}
				}
			}
		}
	}
}
