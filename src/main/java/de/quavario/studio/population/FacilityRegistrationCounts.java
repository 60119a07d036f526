package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Facility;
import de.quavario.studio.QuavaRioPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * Names and values of the dynamic "Reg. Persons (...)" and "Reg. Acts (...)" attributes of a facilities layer -
 * one pair per bound population, read from the PopulationManager's registration counts.
 */
public final class FacilityRegistrationCounts {

	private static final String PERSONS_PREFIX = "Reg. Persons (";
	private static final String ACTIVITIES_PREFIX = "Reg. Acts (";

	private FacilityRegistrationCounts() {
	}

	/** Column name for registered persons of the bound population. */
	public static String personsName(PopulationManager populationLayer) {
		// The population name is part of the column name, so renaming a population renames its
		// column.
		return PERSONS_PREFIX + populationLayer.getName() + ")";
	}

	/** Column name for registered activities of the bound population. */
	public static String activitiesName(PopulationManager populationLayer) {
		return ACTIVITIES_PREFIX + populationLayer.getName() + ")";
	}

	/** True for the generated counter columns. */
	public static boolean isRegistrationAttribute(String attributeName) {
		// Matches by prefix alone, so a user attribute starting with either prefix is treated as a
		// counter column too.
		return attributeName != null && (attributeName.startsWith(PERSONS_PREFIX) || attributeName.startsWith(ACTIVITIES_PREFIX));
	}

	/** The populations bound to the given facilities layer, in {@link QuavaRioPanel#getPopulationLayers} order. */
	public static List<PopulationManager> boundPopulations(QuavaRioPanel panel, FacilitiesManager facilitiesLayer) {
		List<PopulationManager> bound = new ArrayList<>();
		if (panel == null || facilitiesLayer == null) {
			return bound;
		}
		for (PopulationManager populationLayer : panel.getPopulationLayers()) {
			// Identity comparison: only the same layer instance counts as bound, not one that
			// merely looks equal.
			if (panel.facilitiesLayerFor(populationLayer) == facilitiesLayer) {
				bound.add(populationLayer);
			}
		}
		return bound;
	}

	/** The dynamic attribute names of the facilities layer - two per bound population. */
	public static List<String> attributeNames(QuavaRioPanel panel, FacilitiesManager facilitiesLayer) {
		List<String> names = new ArrayList<>();
		for (PopulationManager populationLayer : boundPopulations(panel, facilitiesLayer)) {
			names.add(personsName(populationLayer));
			names.add(activitiesName(populationLayer));
		}
		return names;
	}

	/**
	 * Value of {@code attributeName} for the given facility, or {@code null} when the attribute does not belong
	 * to this binding - an unbound layer yields no dynamic columns and no dynamic values.
	 */
	public static Integer valueFor(QuavaRioPanel panel, FacilitiesManager facilitiesLayer, Facility facility,
			String attributeName) {
		if (facility == null || attributeName == null) {
			return null;
		}
		// The prefix decides which counter is read; the exact name must still match a currently
		// bound population.
		boolean persons = attributeName.startsWith(PERSONS_PREFIX);
		if (!persons && !attributeName.startsWith(ACTIVITIES_PREFIX)) {
			return null;
		}
		for (PopulationManager populationLayer : boundPopulations(panel, facilitiesLayer)) {
			String name = persons ? personsName(populationLayer) : activitiesName(populationLayer);
			if (name.equals(attributeName)) {
				Id<Facility> id = facility.getId();
				return persons ? populationLayer.registeredPersons(id) : populationLayer.registeredActivities(id);
			}
		}
		// A counter column from a population that is no longer bound yields null instead of a
		// stale count.
		return null;
	}
}
