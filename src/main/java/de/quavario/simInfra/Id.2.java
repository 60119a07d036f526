package de.quavario.simInfra;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typisierte ID auf String (mit Cache). Getypte ID's sind leicht voneinander zu unterscheiden und
 * schützen daher vor Verwechslungen derselben.
 */
public class Id<T> implements Serializable, Comparable<Id<T>> {
    private static final long serialVersionUID = 1L;
    /**
     * All typed ids share one cache keyed by the string alone, so an Id<Person> and an Id<Link>
     * with the same text are the same instance.
     */
    private static final ConcurrentHashMap<String, Id<?>> CACHE = new ConcurrentHashMap<>();

    private final String id;

    private Id (String id){this.id = id; }

    /**
     * After clearing, later calls build new instances, so ids must be compared with equals, not
     * ==.
     */
    public static void clearCache() { CACHE.clear(); }

    public static <T> Id<T> createId (String id,Class<T> type) {
        if (id == null) {
            // A null string gives a null id rather than an exception, so callers must handle null.
            return null;
        }
        // The cast is unchecked; the type argument is not stored, so equals and compareTo only
        // compare the string.
        return (Id<T>) CACHE.computeIfAbsent(id, k -> new Id<>(k));
    }

    public static <T> Id<T> createId (long id,Class<T> type) {
        // Numeric ids share cache entries with their decimal text, so createId(7, ...) and
        // createId("7", ...) return the same instance.
        return createId(Long.toString(id), type);
    }

    public static Id<Person> createIdForPerson (String id) { return createId(id,Person.class); }
    public static Id<Link> createIdForLink (String id) { return createId (id, Link.class); }
    public static Id<Node> createIdForNode (String id) { return createId (id, Node.class); }
    public static Id<Vehicle> createIdForVehicle (String id) { return createId (id, Vehicle.class); }

    public String toString() { return id; }

    public int compareTo (Id<T> id2) { return id.compareTo(id2.id); }

    public int hashCode() { return id.hashCode(); }

    public boolean equals (Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match is needed; the generic type is erased and never compared.
        if (getClass() != obj.getClass())
            return false;
        Id<?> other = (Id<?>) obj;
        return Objects.equals(id, other.id);
    }
}
