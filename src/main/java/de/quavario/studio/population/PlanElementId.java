package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;

import java.io.Serializable;

/**
 * Identifies a single plan element of a person's plan within a layer.
 */
public record PlanElementId(String layerId, Id<Person> personId, int planIndex, int elementIndex) implements Serializable {
}
