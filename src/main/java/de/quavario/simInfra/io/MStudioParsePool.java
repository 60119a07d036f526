package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioCoord;

import java.util.HashMap;
import java.util.Map;

/**
 * Interns repeated values (strings, boxed scalars, coordinates) read during a load, so that
 * equal values share one instance: a value already pooled is answered with the earlier
 * instance instead of filling memory with copies.
 *
 * <p>Bounded: once the limit is reached, new values are let through untouched rather than
 * the pool growing with the file.
 */
final class MStudioParsePool
{
	private final Map<Object, Object> pool;

	/**
	 * @param limit how many values may be kept for interning
	 */
	MStudioParsePool(int limit)
	{
		this.pool = new HashMap<>();
		this.limit = limit;
	}

	private final int limit;

	/**
	 * Returns the pooled instance for a string.
	 *
	 * @param text the string to fold
	 * @return the pooled instance, or {@code null} for {@code null}
	 */
	String text(String text)
	{
		if (text == null)
			return null;
		return (String) fold(text);
	}

	/**
	 * Returns the pooled instance for a scalar attribute value (string, boolean or boxed number);
	 * every other value type is handed back unchanged.
	 *
	 * @param value the attribute value
	 * @return the pooled instance, or the value unchanged
	 */
	Object value(Object value)
	{
		// Only immutable scalar types are pooled, since sharing a mutable instance would let a
		// change to one value show up in every place that holds it.
		if (value instanceof String || value instanceof Double || value instanceof Integer
				|| value instanceof Boolean || value instanceof Float || value instanceof Long)
			return fold(value);
		return value;
	}

	/**
	 * Returns the pooled instance for a coordinate, under the same bound.
	 *
	 * @param coord the coordinate
	 * @return the pooled instance, or {@code null} for {@code null}
	 */
	MStudioCoord coord(MStudioCoord coord)
	{
		if (coord == null)
			return null;
		// Sharing coordinate instances is harmless only as long as callers do not modify the
		// coordinate they get back.
		return (MStudioCoord) fold(coord);
	}

	private Object fold(Object value)
	{
		// Lookup goes by equals and hashCode, so values that are equal but of different types,
		// such as Integer 1 and Long 1, stay in separate entries.
		Object existing = pool.get(value);
		if (existing != null)
			return existing;
		// Once full, values already pooled are still returned, but nothing new is added.
		if (pool.size() >= limit)
			return value;
		pool.put(value, value);
		return value;
	}
}
