package de.quavario.simInfra.population;

import de.quavario.simInfra.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The households of a scenario - a container like {@link Population}
 * for persons.
 */
public class Households implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Insertion-ordered map keyed by household id; adding a household with an existing id replaces
     * it in place.
     */
    private final Map<Id<Household>, Household> households = new LinkedHashMap<>();

    public Map<Id<Household>, Household> getHouseholds() {
        return Collections.unmodifiableMap(this.households);
    }

    public boolean isEmpty() {
        return this.households.isEmpty();
    }

    public int size() {
        return this.households.size();
    }

    public void add(final Household household) {
        this.households.put(household.getId(), household);
    }

    public Household remove(final Id<Household> id) {
        return this.households.remove(id);
    }

    public Household get(final Id<Household> id) {
        return this.households.get(id);
    }

    /**
     * Renames a household. Returns {@code false} and leaves the collection unchanged
     * when the new id is already taken. The collection is re-keyed in its existing order.
     */
    public boolean rename(final Household household, final Id<Household> newId) {
        // Renaming to the current id succeeds without changes.
        if (household.getId().equals(newId)) {
            return true;
        }
        if (this.households.containsKey(newId)) {
            return false;
        }
        // The map is rebuilt rather than re-keying one entry, because removing and re-adding would
        // move the household to the end.
        List<Household> ordered = new ArrayList<>(this.households.values());
        this.households.clear();
        // The id is changed only after clearing, so every household is put under its current id
        // while the order is kept.
        household.setId(newId);
        for (Household h : ordered) {
            this.households.put(h.getId(), h);
        }
        return true;
    }

    /** The households in their current insertion order, as a snapshot for reordering. */
    public List<Household> inOrder() {
        return new ArrayList<>(this.households.values());
    }

    /** Replaces the collection content with the given order. */
    public void replaceAll(final List<Household> ordered) {
        // Households with equal ids in the list collapse to the last one, kept at the first one's
        // position.
        this.households.clear();
        for (Household h : ordered) {
            this.households.put(h.getId(), h);
        }
    }

    /**
     * Maps each household member to all households they occur in.
     */
    public Map<Id<Person>, List<Household>> householdsByPerson() {
        Map<Id<Person>, List<Household>> map = new HashMap<>();
        for (Household h : this.households.values()) {
            for (Id<Person> p : h.getMemberIds()) {
                map.computeIfAbsent(p, k -> new ArrayList<>(1)).add(h);
            }
        }
        return map;
    }
}
