package de.quavario.studio.population;

import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * Stores Facility objects in an STRtree that is built once in the constructor; later facility
 * changes are not reflected.
 */
public class FacilitySpatialIndex {
	private final STRtree index;
	private final GeometryFactory gf = new GeometryFactory();

	public FacilitySpatialIndex(Iterable<Facility> facilities) {
		this.index = new STRtree();
		for (Facility f : facilities) {
			if (f.getCoord() != null) {
				index.insert(new Envelope(new org.locationtech.jts.geom.Coordinate(
								f.getCoord().getX(), f.getCoord().getY())), f);
			}
		}
		// After build the STRtree accepts no more inserts, so every facility must be added before
		// this call.
		index.build();
	}

	/** Findet die nächstgelegene Facility zur Koordinate, 
	 * falls strict=true muss auch das gewünschte Activity angeboten werden. */
	public Facility findNearest(org.locationtech.jts.geom.Coordinate target, String requiredActivityType, boolean strict) {
		// Suche mit wachsendem Radius per query + Filter
		double searchRadius = 100;
		// The radius doubles from 100 (100, 200, ... 51200) and stops before 100000, so targets
		// farther than about 51200 units return null.
		while (searchRadius < 100000) {
			Envelope env = new Envelope(target);
			env.expandBy(searchRadius);
			List<?> candidates = index.query(env);
			Facility best = null;
			double bestDist = Double.MAX_VALUE;
			for (Object o : candidates) {
				Facility f = (Facility) o;
				if (strict && !hasActivity(f, requiredActivityType)) continue;
				double dist = target.distance(new org.locationtech.jts.geom.Coordinate(
						f.getCoord().getX(), f.getCoord().getY()));
				// The query box is a square, so a candidate in a box corner may lie beyond the
				// radius; the closest one is returned once it lies within the radius or the search ends.
				if (dist < bestDist) { bestDist = dist; best = f; }
			}
			if (best != null && (bestDist <= searchRadius || searchRadius * 2 >= 100000)) return best;
			searchRadius *= 2;
		}
		return null;
	}

	/** Findet alle Facilities innerhalb einer Flächengeometrie (z.B. Gemeindegrenze). */
	public List<Facility> findInside(Geometry polygon, String requiredActivityType, boolean strict) {
		List<Facility> result = new ArrayList<>();
		Envelope env = polygon.getEnvelopeInternal();
		// The envelope query only preselects candidates; contains then checks each point exactly,
		// so points on the boundary are excluded.
		List<?> candidates = index.query(env);
		for (Object o : candidates) {
			Facility f = (Facility) o;
			if (strict && !hasActivity(f, requiredActivityType)) continue;
			if (polygon.contains(gf.createPoint(new org.locationtech.jts.geom.Coordinate(
					f.getCoord().getX(), f.getCoord().getY())))) {
				result.add(f);
			}
		}
		return result;
	}

	private boolean hasActivity(Facility f, String type) {
		// A null or empty type matches every facility, so strict mode with no type filters
		// nothing.
		if (type == null || type.isEmpty()) return true;
		if (f.getFacilityActivityOptions() == null) return false;
		return f.getFacilityActivityOptions().stream()
				.anyMatch(opt -> type.equals(opt.getActivityType()));
	}
}
