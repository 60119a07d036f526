/*
 * Empty marker type letting Plan keep activities and legs in one list.
 */
package de.quavario.simInfra.population;

public interface PlanElement {

}
