/*
 * Hands out one shared Id instance per identifier string from a process-wide concurrent cache, so
 * repeated createId calls with the same text return the same object. All typed factories funnel
 * into createId(String, Class). The class argument only fixes the generic type and is neither
 * stored nor part of the cache key. Equality, hashing and ordering all go through the wrapped
 * string, so Ids that are not the same instance still compare equal by content, such as ones made
 * before clearCache or read back by Java serialization.
 */
package de.quavario.simInfra;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed identifier for graph elements (persons, links, nodes, etc.).
 * <p>
 * MStudio uses this class whenever a specific domain element needs a stable identifier. Examples
 * include {@link de.quavario.simInfra.population.Person}, {@link de.quavario.simInfra.network.Link}, 
 * and {@link de.quavario.simInfra.network.Node}. Use IDs when they can be stored in a graph
 * or referenced across multiple objects.
 * <p>
 * Instances are generic and type-safe, allowing compile-time checking while remaining lightweight.
 * IDs are immutable, thread-safe, and can be compared, hashed, and serialized. Uniqueness within a
 * type is the responsibility of the caller.
 * <p>
 * Use the static factory methods ({@link #createId(String, Class)},
 * {@link #createIdForPerson(String)}, etc.) to construct IDs.
 *
 * @param <T> the type of element this id refers to
 */
public class Id<T> implements Serializable, Comparable<Id<T>> {

    /**
     * Serialization variable.
     */
    private static final long serialVersionUID = 1L;

    /** Caches interned IDs to safely store large numbers of identifiers in memory. */
    private static final ConcurrentHashMap<String, Id<?>> CACHE = new ConcurrentHashMap<>();

    /** The intern String used in the comparator. */
    private final String id;

    /** Private constructor. Use the static factory {@code createId} instead. */
    private Id(String id) {
        this.id = id;
    }

    /**
     * Empties the internal {@link #CACHE} of Ids.
     * <p>
     * This is toxic:<br>
     * <ul>
     * <li>Do not call this if other threads might call Id methods, it might corrupt the Id caches</li>
     * <li>Do not call this if {@link Id Ids} have already been created, IDs created before this call can
     * become out of sync with the id cache</li>
     * </ul>
     *
     * @return the number of {@link Id}s that were in the cache.
     */
    public static int clearCache() {
        // The size is read before clearing so the return value reports how many entries were
        // dropped. Existing Id objects remain usable and equal to new ones with the same text, but
        // they are no longer the same instance, so == between an old and a new Id is false.
        final int size = CACHE.size();
        CACHE.clear();
        return size;
    }

    /**
     * @return the number of {@link Id}s in the internal cache.
     */
    public static int cacheSize() {
        return CACHE.size();
    }

    /**
     * @param <T> type of element {@code id} identifies
     * @param id string representation of the id
     * @param type type of element {@code id} identifies
     * @return The instance of Id for the id string.
     */
    @SuppressWarnings("unchecked")
    public static <T> Id<T> createId(final String id, final Class<T> type) {
        if (id == null) {
            // A null string yields a null Id rather than an exception, so callers must be prepared
            // to receive null.
            return null;
        }
        // computeIfAbsent builds at most one Id per string, even under concurrent calls. Because
        // the key is the string alone, createId("7", Person.class) and createId("7", Link.class)
        // return the same object, cast unchecked to each type.
        return (Id<T>) CACHE.computeIfAbsent(id, k -> new Id<>(k));
    }

    /**
     * @param <T> type of element {@code id} identifies
     * @param id long representation of the id
     * @param type type of element {@code id} identifies
     * @return The instance of Id for the long number
     */
    public static <T> Id<T> createId(final long id, final Class<T> type) {
        // The number becomes its decimal text, so createId(42L, t) and createId("42", t) resolve
        // to the same cached instance.
        return createId(Long.toString(id), type);
    }

    /**
     * @param id string representation of the id
     * @return The instance of Id for the id string, identifying a Person
     */
    public static Id<Person> createIdForPerson(final String id) {
        return createId(id, Person.class);
    }

    /**
     * @param id string representation of the id
     * @return The instance of Id for the id string, identifying a link
     */
    public static Id<Link> createIdForLink(final String id) {
        return createId(id, Link.class);
    }

    /**
     * @param id string representation of the id
     * @return The instance of Id for the id string, identifying a node
     */
    public static Id<Node> createIdForNode(final String id) {
        return createId(id, Node.class);
    }

    /**
     * @param id string representation of the id
     * @return The instance of Id for the id string, identifying a vehicle
     */
    public static Id<Vehicle> createIdForVehicle(final String id) {
        return createId(id, Vehicle.class);
    }

    /**
     * @return The string representation of this Id.
     */
    @Override
    public String toString() {
        return this.id;
    }

    /**
     * @param o the object this instance is compared to
     * @return a negative value, zero or a positive value as the string of this id is less than,
     *         equal to or greater than the string of the other id
     */
    @Override
    public int compareTo(final Id<T> o) {
        // Ordering is by string, not by number: an Id made from 10 sorts before one made from 9
        // because '1' precedes '9'.
        return this.id.compareTo(o.id);
    }

    /**
     * @see Object#hashCode()
     * @return hash code of the id
     */
    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    /**
     * @see Object#equals(Object)
     * @param obj The given id instance that is to be compared with this instance.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact-class check rejects subclasses. Generic types are erased at run time, so an
        // Id<Person> and an Id<Link> with the same text are equal.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        @SuppressWarnings("rawtypes")
        Id other = (Id) obj;
        return Objects.equals(this.id, other.id);
    }

}
