package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;

import java.io.Serializable;

/**
 * Identification of a person across several population layers: the Id is only unique within a layer, so the
 * layer id is part of the key.
 */
public record PersonRef(String layerId, Id<Person> personId) implements Serializable {
}
