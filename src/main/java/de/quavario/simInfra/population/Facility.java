package de.quavario.simInfra.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A facility with a coordinate, an optional link and at most one activity option per activity
 * type.
 */
public class Facility {

    private final Id<Facility> id;
    private MStudioCoord coord;
    private Id<Link> linkId;

    /**
     * Created lazily by getAttributes; volatile so the unsynchronized read sees a fully built
     * object.
     */
    private volatile MStudioAttributes attributes;
    /**
     * Null until the first option is added and again after clearActivityOptions.
     */
    private FacilityActivityOption[] activityOptions;

    public Facility(final Id<Facility> id, final MStudioCoord coord) {
        this.id = id;
        this.coord = coord;
    }

    public Id<Facility> getId() {
        return this.id;
    }

    public MStudioCoord getCoord() {
        return this.coord;
    }

    public void setCoord(final MStudioCoord coord) {
        this.coord = coord;
    }

    public Id<Link> getLinkId() {
        return this.linkId;
    }

    public MStudioAttributes getAttributes() {
        // The first read avoids locking once the attributes exist; the check under the lock makes
        // sure only one instance is created.
        MStudioAttributes a = attributes;
        if (a != null) {
            return a;
        }
        synchronized (this) {
            if (attributes == null) {
                attributes = new MStudioAttributes();
            }
            return attributes;
        }
    }

    /**
     * Does not create the attributes object, so it can be called without allocating.
     */
    public boolean hasAttributes() {
        MStudioAttributes a = attributes;
        return a != null && !a.isEmpty();
    }

    /**
     * Adds (or replaces, when one with the same
     * {@linkplain FacilityActivityOption#getActivityType() activity type} already
     * exists) the given {@link FacilityActivityOption}.
     */
    public void addFacilityActivityOption(final FacilityActivityOption option) {
        if (option == null) {
            return;
        }
        // A match keeps the position of the replaced option in the iteration order.
        final int existing = indexOfType(option.getActivityType());
        if (existing >= 0) {
            this.activityOptions[existing] = option;
            return;
        }
        if (this.activityOptions == null) {
            this.activityOptions = new FacilityActivityOption[] { option };
        } else {
            // The array grows by one per new type, so adding n types copies O(n²) elements in
            // total.
            FacilityActivityOption[] grown = Arrays.copyOf(this.activityOptions, this.activityOptions.length + 1);
            grown[grown.length - 1] = option;
            this.activityOptions = grown;
        }
    }

    /**
     * Returns a read-only live view of the activity options of this facility,
     * backed by an internal array.
     *
     * @return a read-only collection of the activity options
     */
    public Collection<FacilityActivityOption> getFacilityActivityOptions() {
        // Each call returns a new view over whatever array is current when it is iterated.
        return new ActivityOptions();
    }

    public void setLinkId(final Id<Link> idForLink) {
        this.linkId = idForLink;
    }

    /**
     * Returns {@code true} when this facility has an activity option with the
     * given activity type, found by a linear scan over the backing array.
     */
    public boolean hasActivityType(final String activityType) {
        return indexOfType(activityType) >= 0;
    }

    /**
     * Returns the activity option for the given activity type, or {@code null}
     * when no such option exists.
     */
    public FacilityActivityOption getActivityOption(final String activityType) {
        final int index = indexOfType(activityType);
        return index >= 0 ? this.activityOptions[index] : null;
    }

    /**
     * Clears all activity options.
     */
    public void clearActivityOptions() {
        this.activityOptions = null;
    }

    private int indexOfType(final String activityType) {
        FacilityActivityOption[] options = this.activityOptions;
        if (options == null || activityType == null) {
            return -1;
        }
        for (int i = 0; i < options.length; i++) {
            String type = options[i].getActivityType();
            // The identity check is a fast path; equals handles distinct but equal strings. A null
            // type never matches.
            if (type == activityType || activityType.equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Live, read-only view of the activity options that iterates the backing
     * array without any defensive copying.
     */
    private final class ActivityOptions extends AbstractCollection<FacilityActivityOption> {

        @Override
        public int size() {
            FacilityActivityOption[] options = Facility.this.activityOptions;
            return options == null ? 0 : options.length;
        }

        @Override
        public Iterator<FacilityActivityOption> iterator() {
            // The iterator captures the array at creation, so adding a new type or clearing
            // afterwards does not affect a running iteration, but replacing an option of an
            // existing type does.
            final FacilityActivityOption[] options = Facility.this.activityOptions;
            return new Iterator<FacilityActivityOption>() {
                private int next = 0;

                @Override
                public boolean hasNext() {
                    return options != null && next < options.length;
                }

                @Override
                public FacilityActivityOption next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return options[next++];
                }
            };
        }
    }
}
