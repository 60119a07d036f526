package de.quavario.simInfra.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Container of the persons of a scenario, keyed by their <code>Id</code>s
 * ({@link #getPersons()}).
 */
public class Population {

    private String description;
    private final Map<Id<Person>, Person> persons = new LinkedHashMap<>();
    private final MStudioAttributes attributes = new MStudioAttributes();

    /**
     * Transient counter incremented on every change that could change the set of
     * persons (add, remove, clear). Mutations of existing persons (selected plan)
     * do not increment it. See {@link #getModificationCount()}.
     */
    private transient int modificationCount;

    /**
     * Unmodifiable live view of the persons; callers cannot mutate the
     * collection - use {@link #addPerson(Person)} and
     * {@link #removePerson(Id)} instead.
     */
    public Map<Id<Person>, ? extends Person> getPersons() {
        // Live read-only view, so later adds and removes show through it.
        return Collections.unmodifiableMap(this.persons);
    }

    public void addPerson(final Person p) {
        // A person with an existing id replaces the old one in place and still counts as a change.
        this.persons.put(p.getId(), p);
        this.modificationCount++;
    }

    public Person removePerson(final Id<Person> id) {
        // Incremented even when no person with this id exists, so a changed count does not prove
        // the set changed.
        this.modificationCount++;
        return this.persons.remove(id);
    }

    /**
     * @return a counter that is incremented on every change that could change the
     *         set of persons (add, remove, clear). Mutations of persons themselves
     *         (e.g. {@link Person#setSelectedPlan(Plan)}) do not increment it.
     */
    public int getModificationCount() {
        return this.modificationCount;
    }

    /** Removes all persons. */
    public void clearPersons() {
        this.persons.clear();
        this.modificationCount++;
    }

    public MStudioAttributes getAttributes() {
        return this.attributes;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

}
