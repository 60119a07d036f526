/*
 * Stores named attribute values in parallel arrays (keys, values and an optional class-name
 * array), which are searched linearly instead of through a hash map. Keys are interned in a
 * bounded process-wide pool, so equal key strings share one instance and lookups mostly match by
 * identity. compact() additionally lets containers with the same key order share one key array. A
 * shared key array is never written: every path that writes keys first detaches it through
 * unshareKeys, directly or via ensureCapacity. Class names are kept only where they differ from
 * the value's runtime class, and serialization writes logical triples that readObject replays
 * through putAttribute.
 */
package de.quavario.simInfra;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Container holding arbitrary attribute values.
 * <p>
 * Consumers can read values directly via {@link #getAttribute(String)} or inspect the full collections via {@link #getAsMap()} and {@link #getEntries()}.
 * </p>
 * Keys are treated in a case-sensitive manner. Stored values can be any object type; callers are responsible for performing any required casting.
 */
public class MStudioAttributes implements Serializable {

    /**
     * Serialization version.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Memory guard: at most {@code KEY_POOL_LIMIT} distinct key strings are pooled; further
     * keys are not pooled and each container holds its own key references.
     */
    private static final int KEY_POOL_LIMIT = 65536;

    /**
     * Immutable wrapper describing a single attribute entry.
     */
    public static final class AttributeEntry implements Serializable {

        /** Serialization version. */
        private static final long serialVersionUID = 1L;

        /** The attribute value. */
        private final Object value;

        /** The declared class name associated with the attribute value. */
        private final String className;

        private AttributeEntry(final Object value, final String className) {
            this.value = value;
            // A null className falls back to the value's runtime class name, which then needs a
            // non-null value.
            this.className = className != null ? className : value.getClass().getName();
        }

        /**
         * @return the attribute value
         */
        public Object getValue() {
            return this.value;
        }

        /**
         * @return the class name associated with the attribute value
         */
        public String getClassName() {
            return this.className;
        }

    }

    /**
     * Process-wide pool behind {@link #internKey(String)}. Maps a key String to itself.
     * Entries are never evicted.
     */
    private static final ConcurrentHashMap<String, String> KEY_POOL = new ConcurrentHashMap<>();

    /**
     * Returns the single, process-wide instance of {@code key}. Equal keys (also across
     * different containers and objects) end up referencing the very same String instance,
     * so {@link #indexOf(String)} can mostly resolve keys by identity.
     * Once {@link #KEY_POOL_LIMIT} distinct keys are pooled, further keys are returned
     * unchanged and simply are not pooled.
     *
     * @param key the key to intern (may be {@code null}).
     * @return the pooled instance, or {@code key} itself.
     */
    static String internKey(final String key) {
        if (key == null) {
            return null;
        }
        // The plain get lets keys that are already pooled return without attempting an insert.
        final String pooled = KEY_POOL.get(key);
        if (pooled != null) {
            return pooled;
        }
        // Past the limit a new key is returned as given; lookups still find it because indexOf
        // falls back to equals.
        if (KEY_POOL.size() >= KEY_POOL_LIMIT) {
            return key;
        }
        // If another thread pooled an equal key in between, putIfAbsent returns that thread's
        // instance, so every caller ends up holding one String.
        final String previous = KEY_POOL.putIfAbsent(key, key);
        return previous != null ? previous : key;
    }

    /**
     * Process-wide pool of key arrays, used by {@link #compact()}. Containers with an
     * identical set of keys (same content and order) can share a single array. Bounded
     * by {@link #KEY_LAYOUT_POOL_LIMIT} distinct layouts; beyond that, containers simply
     * do not share.
     */
    private static final ConcurrentHashMap<List<String>, String[]> KEY_LAYOUTS = new ConcurrentHashMap<>();

    /** Maximum number of pooled key layouts before further compactions stop sharing. */
    private static final int KEY_LAYOUT_POOL_LIMIT = 4096;

    /** Backing arrays: the parallel arrays hold the keys, values and, if needed, the class names. */
    private transient String[] keys;

    /** Whether the key array is shared with other containers from the layout pool. A shared array is never written to. */
    private transient boolean keysShared;

    /** Backing arrays: the parallel arrays hold the keys, values and, if needed, the class names. */
    private transient Object[] values;

    /** Backing arrays: the parallel arrays hold the keys, values and, if needed, the class names. */
    private transient String[] classNames;

    /** Number of stored attributes. */
    private transient int size;

    // --------------------------------------------------------------------------------------
    // Map-like operations
    // --------------------------------------------------------------------------------------

    public Object putAttribute(String key, Object value) {
        // a value of the same type keeps its stored class name
        final int index = indexOf(key);
        final String className;
        // Replacing a value with one of the same runtime class keeps any declared class name
        // stored earlier. For example, an Integer put with className "java.lang.Number" and later
        // overwritten by another Integer still reports "java.lang.Number". The value must be
        // non-null because its class is read here.
        if (index >= 0 && this.values[index] != null && this.values[index].getClass().equals(value.getClass())) {
            className = classNameAt(index);
        } else {
            className = value.getClass().getName();
        }
        return putAttribute(key, value, className);
    }

    /**
     * Adds or replaces an attribute.
     *
     * @return previous value for the attribute
     */
    public Object putAttribute(String key, Object value, String className) {
        // A null className means the value's runtime class, which again requires a non-null value.
        final String effectiveClassName = className != null ? className : value.getClass().getName();
        final int index = indexOf(key);
        if (index >= 0) {
            final Object old = this.values[index];
            this.values[index] = value;
            // Replacing in place keeps the key's position and never writes the key array, so this
            // path is fine even while the keys are shared.
            setClassNameAt(index, effectiveClassName);
            return old;
        }
        // Besides growing, ensureCapacity detaches a shared key array, which the write to keys on
        // the next line relies on.
        ensureCapacity(this.size + 1);
        this.keys[this.size] = internKey(key);
        this.values[this.size] = value;
        this.size++;
        // The class name is set only after the value is stored, because setClassNameAt compares it
        // with that stored value's runtime class to decide whether it needs recording.
        setClassNameAt(this.size - 1, effectiveClassName);
        return null;
    }

    public Object getAttribute(String key) {
        final int index = indexOf(key);
        return index >= 0 ? this.values[index] : null;
    }

    public Map<String, Object> getAsMap() {
        // Builds a new HashMap copy, so changing it does not affect this container, and insertion
        // order is not kept.
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < this.size; i++) {
            map.put(this.keys[i], this.values[i]);
        }
        return map;
    }

    /**
     * Returns an unmodifiable snapshot containing all attribute entries.
     * <p>
     * The returned collection is backed by a freshly created map and therefore never mutated
     * concurrently, so it is safe to consume even if the original container changes.
     * </p>
     *
     * @return snapshot of all attribute entries.
     */
    public Set<Map.Entry<String, AttributeEntry>> getEntries() {
        if (this.size == 0) {
            return Collections.emptySet();
        }
        // The LinkedHashMap keeps entries in storage order, which is insertion order with removed
        // keys taken out. Each entry carries the effective class name from classNameAt.
        final Map<String, AttributeEntry> entries = new LinkedHashMap<>();
        for (int i = 0; i < this.size; i++) {
            entries.put(this.keys[i], new AttributeEntry(this.values[i], classNameAt(i)));
        }
        return Collections.unmodifiableSet(entries.entrySet());
    }

    /**
     * Removes the attribute identified by the provided key.
     *
     * @param attributeKey attribute name.
     * @return the previous value of the attribute.
     */
    public Object removeAttribute(String attributeKey) {
        final int index = indexOf(attributeKey);
        if (index < 0) {
            return null;
        }
        // Removal shifts keys. A pooled array shared with other containers must therefore be
        // copied first, or their keys would shift too.
        unshareKeys(); // never write into a shared key array
        final Object old = this.values[index];
        // moved counts the entries after the removed slot: removing index 1 of 4 shifts indices 2
        // and 3 down by one, preserving order.
        final int moved = this.size - index - 1;
        if (moved > 0) {
            System.arraycopy(this.keys, index + 1, this.keys, index, moved);
            System.arraycopy(this.values, index + 1, this.values, index, moved);
            if (this.classNames != null) {
                System.arraycopy(this.classNames, index + 1, this.classNames, index, moved);
            }
        }
        this.size--;
        // The vacated last slot is cleared so the arrays no longer reference the removed key and
        // value.
        this.keys[this.size] = null;
        this.values[this.size] = null;
        if (this.classNames != null) {
            this.classNames[this.size] = null;
        }
        return old;
    }

    /**
     * Shrinks the backing arrays to the number of stored attributes and hands the key array
     * to the global pool, deduplicating identical key layouts across all containers. The
     * container stays fully usable afterwards.
     */
    public void compact() {
        if (this.size == 0) {
            // a zero-sized array cannot be shared
            this.keys = null;
            this.values = null;
            this.classNames = null;
            this.keysShared = false;
            return;
        }
        // The value and class-name arrays are trimmed to exactly size, so the next put after
        // compact has to grow them.
        if (this.values.length != this.size) {
            this.values = Arrays.copyOf(this.values, this.size);
        }
        if (this.classNames != null && this.classNames.length != this.size) {
            this.classNames = Arrays.copyOf(this.classNames, this.size);
        }
        if (this.keysShared) {
            return; // the array is already the pooled instance
        }
        // The pool key must be exactly size long, so that trailing empty capacity does not make
        // otherwise equal layouts differ.
        final String[] exact = this.keys.length == this.size ? this.keys : Arrays.copyOf(this.keys, this.size);
        // List equality compares content and order, so keys a, b and keys b, a map to different
        // pooled arrays.
        final List<String> layout = List.of(exact);
        String[] pooled = KEY_LAYOUTS.get(layout);
        if (pooled == null) {
            if (KEY_LAYOUTS.size() >= KEY_LAYOUT_POOL_LIMIT) {
                this.keys = exact; // keep the exact-sized array, just do not pool it
                return;
            }
            // If another thread pooled an equal layout meanwhile, its array is adopted instead of
            // this one.
            pooled = KEY_LAYOUTS.putIfAbsent(layout, exact);
            if (pooled == null) {
                pooled = exact;
            }
        }
        this.keys = pooled;
        this.keysShared = true;
    }

    /**
     * @return the number of stored attributes.
     */
    public int size() {
        return this.size;
    }

    public boolean isEmpty() {
        return this.size == 0;
    }

    // --------------------------------------------------------------------------------------
    // Internal helpers
    // --------------------------------------------------------------------------------------

    /**
     * Linear search; keys are interned, so most comparisons resolve by identity before
     * falling back to string comparison.
     *
     * @return the index of {@code key}, or {@code -1} if absent.
     */
    private int indexOf(final String key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < this.size; i++) {
            // The identity test is the fast path for pooled keys; equals covers keys left unpooled
            // because the pool was full.
            if (this.keys[i] == key || key.equals(this.keys[i])) {
                return i;
            }
        }
        return -1;
    }

    private String classNameAt(final int index) {
        final String stored = this.classNames != null ? this.classNames[index] : null;
        // No stored name means the value's runtime class, which needs a non-null value at that
        // index.
        return stored != null ? stored : this.values[index].getClass().getName();
    }

    private void setClassNameAt(final int index, final String className) {
        final Object value = this.values[index];
        // A name equal to the runtime class is recorded as null, so classNames is only allocated
        // once some value has a differing declared class. For example, an Integer with
        // "java.lang.Integer" stores nothing, while an Integer with "java.lang.Number" allocates
        // the array.
        if (value != null && className.equals(value.getClass().getName())) {
            if (this.classNames != null) {
                this.classNames[index] = null; // implicit class reference
            }
            return;
        }
        if (this.classNames == null) {
            // Sized to the key array's capacity so the same index addresses a key, its value and
            // its class name.
            this.classNames = new String[this.keys.length];
        }
        this.classNames[index] = className;
    }

    /** Detaches {@link #keys} from a pooled layout array before it is modified. */
    private void unshareKeys() {
        if (this.keysShared) {
            this.keys = Arrays.copyOf(this.keys, this.keys.length);
            this.keysShared = false;
        }
    }

    /** Grows the backing arrays to at least {@code required} entries. */
    private void ensureCapacity(final int required) {
        if (this.keys == null) {
            this.keys = new String[Math.max(4, required)];
            this.values = new Object[this.keys.length];
            return; // classNames stays null until the first differing type
        }
        if (required <= this.keys.length) {
            // There is already room, but the caller is about to write a key slot, so a pooled
            // array is detached here.
            unshareKeys();
            return;
        }
        // Growth is about one half plus two: a full array of 4 grows to max(5, 4 + 2 + 2) = 8, and
        // 8 then grows to 14.
        final int capacity = Math.max(required, this.keys.length + (this.keys.length >> 1) + 2);
        final String[] newKeys = new String[capacity];
        final Object[] newValues = new Object[capacity];
        System.arraycopy(this.keys, 0, newKeys, 0, this.size);
        System.arraycopy(this.values, 0, newValues, 0, this.size);
        this.keys = newKeys;
        this.keysShared = false;
        this.values = newValues;
        if (this.classNames != null) {
            final String[] newClassNames = new String[capacity];
            System.arraycopy(this.classNames, 0, newClassNames, 0, this.size);
            this.classNames = newClassNames;
        }
    }

    // --------------------------------------------------------------------------------------
    // Serialization
    // --------------------------------------------------------------------------------------

    /**
     * Writes the entries as logical (key, classname, value) triples. Equal keys occurring in
     * several containers remain deduplicated through the Java serialization handle table.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        // All data fields are transient, so defaultWriteObject writes no attribute data; the count
        // and the triples written next are the whole persisted state.
        out.defaultWriteObject();
        out.writeInt(this.size);
        for (int i = 0; i < this.size; i++) {
            out.writeObject(this.keys[i]);
            // classNameAt yields the effective name even when none is stored, so a reader always
            // gets a class name.
            out.writeObject(classNameAt(i));
            out.writeObject(this.values[i]);
        }
    }

    /** Reads the persisted (key, classname, value) triples. */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String key = (String) in.readObject();
            final String className = (String) in.readObject();
            final Object value = in.readObject();
            // Replaying through putAttribute builds fresh arrays and re-interns keys into this
            // process's pool. It also stores class names only where they differ from the value's
            // runtime class.
            putAttribute(key, value, className);
        }
    }
}
