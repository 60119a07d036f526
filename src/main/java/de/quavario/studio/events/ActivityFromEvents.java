package de.quavario.studio.events;

import de.quavario.analysis.ActivityAnalysisHandler;

/**
 * Okrajec s aktivnostjo: id sloja + podatki o aktivnosti osebe.
 */
public record ActivityFromEvents(String layerId, ActivityAnalysisHandler.PersonActivityInfo activity) {}
