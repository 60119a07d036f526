package de.quavario.studio.events;

import de.quavario.analysis.PersonMovementHandler;

/**
 * Okrajec z animacijskim prikazom: id sloja + objekt osebe za izris.
 */
public record PersonFromEvents(String layerId, PersonMovementHandler.RenderablePerson person) {}
