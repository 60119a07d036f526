package de.quavario.studio.placesearch;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.crs.CrsTransforms;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Der geteilte, statische Kern der Ortssuche: die Antwort des
 * Suchdienstes zu {@link Place}s lesen und die Ausdehnung in den
 * Kartenausschnitt einrechnen.
 */
public final class PlaceSearch {

	/** Mindestausdehnung der Ausschnittsbox in Metern. Ein Punkt-Ort
	 *  (Adresse, Haltestelle) hat eine Bounding Box der Ausdehnung null;
	 *  300 m halten Ort und Umgebung im Bild. */
	public static final double MIN_BOX_METRES = 300;

	// WGS84-Grad <-> Meter: 111 320 m je Grad Breite (für Längengrade
	// zusätzlich mal Cosinus der Breite).
	private static final double METRES_PER_DEGREE_LATITUDE = 111_320;

	private static final double MAX_LATITUDE = 85.0;

	private static final int SAMPLES_PER_EDGE = 8;

	private PlaceSearch() {
	}

	/**
	 * Liest eine Nominatim-Antwort (Format {@code jsonv2}) zu Orten — in
	 * Dienst-Reihenfolge, mit {@code display_name} als Anzeige-Namen.
	 *
	 * <p>Was sich nicht als JSON-Array lesen lässt (HTML-Fehlerseite o. Ä.),
	 * kommt als {@link IllegalArgumentException} mit Klartext. Einträge ohne
	 * lesbaren Ortspunkt werden übergangen.
	 */
	public static List<Place> parse(final String json) {
		final JSONArray array;
		try {
			array = new JSONArray(json);
		} catch (final JSONException ex) {
			throw new IllegalArgumentException("The search service sent an answer that cannot be read.", ex);
		}
		final List<Place> places = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			final JSONObject o = array.optJSONObject(i);
			if (o == null) {
				continue;
			}
			// lat/lon können als String oder als Zahl kommen.
			final double lat = number(o.opt("lat"));
			final double lon = number(o.opt("lon"));
			// Entries with an unreadable point are dropped instead of placed at 0/0.
			if (!Double.isFinite(lat) || !Double.isFinite(lon)) {
				continue;
			}
			String name = o.optString("display_name", "").trim();
			if (name.isEmpty()) {
				name = o.optString("name", "").trim();
			}
			String type = o.optString("addresstype", "").trim();
			if (type.isEmpty()) {
				type = o.optString("type", "").trim();
			}
			// Types such as "bus_stop" are shown as "bus stop".
			type = type.replace('_', ' ');
			// boundingbox [south, north, west, east].
			final JSONArray bb = o.optJSONArray("boundingbox");
			if (bb != null && bb.length() == 4) {
				final double south = number(bb.opt(0));
				final double north = number(bb.opt(1));
				final double west = number(bb.opt(2));
				final double east = number(bb.opt(3));
				if (Double.isFinite(south) && Double.isFinite(north)
						&& Double.isFinite(west) && Double.isFinite(east)
						&& south <= north && west <= east) {
					places.add(new Place(name, type, lat, lon, south, north, west, east, true));
					continue;
				}
			}
			places.add(Place.point(name, type, lat, lon));
		}
		return places;
	}

	/** Zahl oder als Zahl lesbarer String; sonst {@code NaN}. */
	private static double number(final Object value) {
		if (value instanceof Number n) {
			return n.doubleValue();
		}
		if (value instanceof String s) {
			try {
				return Double.parseDouble(s.trim());
			} catch (final NumberFormatException e) {
				return Double.NaN;
			}
		}
		return Double.NaN;
	}

	/**
	 * Der Kartenausschnitt-Rahmen für einen Ort in Display-Koordinaten,
	 * mindestens {@link #MIN_BOX_METRES} in jeder Richtung.
	 *
	 * <p>Die Ränder der Box werden an mehreren Punkten (WGS84 →
	 * Kartenkoordinaten → Display) umgerechnet, weil sich die Kanten in der
	 * Zielprojektion biegen können; nicht umrechenbare Punkte werden
	 * übergangen.
	 *
	 * @param mapCrs CRS der Kartenebene, der Ort ist in WGS84
	 * @param toDisplay Kartenkoordinaten → Display
	 * @throws IllegalArgumentException kein umrechenbares {@code mapCrs}
	 *     oder kein darstellbarer Rahmen
	 */
	public static Rectangle2D.Double displayBox(final Place place, final String mapCrs,
			final Function<MStudioCoord, MStudioCoord> toDisplay) {
		if (!CrsTransforms.isConvertible(mapCrs)) {
			throw new IllegalArgumentException("The map CRS " + (mapCrs == null ? "(none)" : mapCrs)
					+ " cannot be related to geographic coordinates, so a found place cannot be shown. "
					+ "Set the map CRS in the Background Map row first.");
		}
		final UnaryOperator<MStudioCoord> toMap = CrsTransforms.between("EPSG:4326", mapCrs);

		double south = place.south();
		double north = place.north();
		double west = place.west();
		double east = place.east();

		// Mindestausdehnung: um den Mittelpunkt aufweiten. Ein Längengrad ist
		// abseits des Äquators kürzer als ein Breitengrad — darum je Richtung
		// eigene Wunschbreite in Grad.
		final double minLatSpan = MIN_BOX_METRES / METRES_PER_DEGREE_LATITUDE;
		if (north - south < minLatSpan) {
			final double mid = (north + south) / 2.0;
			south = mid - minLatSpan / 2.0;
			north = mid + minLatSpan / 2.0;
		}
		// Polnahe Orte: cos(lat) → 0 blähte minLonSpan gen Unendlich.
		south = Math.max(-MAX_LATITUDE, south);
		north = Math.min(MAX_LATITUDE, north);
		// The 0.01 floor caps the longitude span at 100 times the latitude span even if the clamp
		// above were widened.
		final double cos = Math.max(0.01,
				Math.cos(Math.toRadians((north + south) / 2.0)));
		// At 52 degrees latitude cos is about 0.616, so 300 m need about 0.0044 degrees of
		// longitude.
		final double minLonSpan = MIN_BOX_METRES / (METRES_PER_DEGREE_LATITUDE * cos);
		if (east - west < minLonSpan) {
			final double mid = (east + west) / 2.0;
			west = mid - minLonSpan / 2.0;
			east = mid + minLonSpan / 2.0;
		}

		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		final int steps = SAMPLES_PER_EDGE;
		// Nine points per edge (0 to 8 inclusive) give 36 samples, corners counted twice; the box
		// is the hull of all that convert.
		for (int i = 0; i <= steps; i++) {
			final double f = (double) i / steps;
			final double lon = west + f * (east - west);
			final double lat = south + f * (north - south);
			for (final MStudioCoord lonLat : new MStudioCoord[] {
					new MStudioCoord(lon, south), new MStudioCoord(lon, north),
					new MStudioCoord(west, lat), new MStudioCoord(east, lat) }) {
				final MStudioCoord display;
				try {
					// A null transform is treated as maps already in WGS84, so coordinates pass
					// through unchanged.
					final MStudioCoord map = toMap == null ? lonLat : toMap.apply(lonLat);
					display = toDisplay.apply(map);
				} catch (final RuntimeException nonUmrechenbar) {
					continue;
				}
				if (display != null && Double.isFinite(display.getX()) && Double.isFinite(display.getY())) {
					minX = Math.min(minX, display.getX());
					minY = Math.min(minY, display.getY());
					maxX = Math.max(maxX, display.getX());
					maxY = Math.max(maxY, display.getY());
				}
			}
		}
		// Also catches the case where no sample converted, since the bounds are then still
		// infinite.
		if (maxX <= minX || maxY <= minY) {
			throw new IllegalArgumentException("The place cannot be shown in the map CRS " + mapCrs + ".");
		}
		return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
	}

}
