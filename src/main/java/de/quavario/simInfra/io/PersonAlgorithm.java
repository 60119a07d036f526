package de.quavario.simInfra.io;

import de.quavario.simInfra.population.Person;

/**
 * Operation applied to a single {@link Person}.
 */
@FunctionalInterface
public interface PersonAlgorithm {
	/**
	 * Called once per person; what it may change depends on the caller.
	 */
	void run(Person person);
}
