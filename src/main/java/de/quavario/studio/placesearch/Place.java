package de.quavario.studio.placesearch;

/**
 * Ein Ort aus der Freitext-Suche. Trägt die Ausdehnung, nicht nur den
 * Mittelpunkt, so wie ihn der Suchdienst selbst begrenzt.
 *
 * <p>{@code hasBox} gibt an, ob der Suchdienst eine Ausdehnung geliefert
 * hat; ohne sie ist die Ausdehnung der Punkt selbst.
 */
public record Place(
		String name,
		String type,
		double lat,
		double lon,
		double south,
		double north,
		double west,
		double east,
		boolean hasBox) {

	/** Ort ohne eigene Ausdehnung (Adresse/Haltestelle): die Ausdehnung
	 *  ist der Punkt selbst, hasBox steht auf false. */
	public static Place point(final String name, final String type, final double lat, final double lon) {
		// South and north are both the latitude, west and east both the longitude, so the box has
		// zero size until displayBox widens it.
		return new Place(name, type, lat, lon, lat, lat, lon, lon, false);
	}

	/** Listen-Anzeige: der Name, dahinter die Ortsart in Klammern, sofern
	 *  vorhanden. */
	public String label() {
		// A null or blank type shows the name alone.
		return type == null || type.isBlank() ? name : name + "  (" + type + ")";
	}
}
