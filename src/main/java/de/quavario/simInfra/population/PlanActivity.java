package de.quavario.simInfra.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTime;
import de.quavario.simInfra.MStudioTimeUtils;
import de.quavario.simInfra.network.Link;

/**
 * An activity in a plan; negative times mean undefined.
 */
public class PlanActivity implements PlanElement {

    private String type;
    private MStudioCoord coord;
    private double activityEndTime = -1.0; // negative values mean undefined
    private double activityStartTime = -1.0; // negative values mean undefined
    private Id<Link> linkId;
    private Id<Facility> facilityId;
    private volatile MStudioAttributes attributes;
    /**
     * NaN is the initial state and makes getMaximumDuration return null; the setters use -1.0 for
     * undefined instead.
     */
    private double maximumDuration = Double.NaN;

    public PlanActivity(final String type, final MStudioCoord coord) {
        this.type = type;
        this.coord = coord;
    }

    public String getType() {
        return this.type;
    }

    public MStudioCoord getCoord() {
        return this.coord;
    }

    public MStudioTime getActivityEndTime() {
        return MStudioTimeUtils.doubleToOptionalTime(this.activityEndTime);
    }

    /**
     * Set the end time of the activity. If the activity end time is not defined, use
     * {@link #setEndTimeUndefined()}.
     *
     * @param seconds time in seconds after midnight at which the agent leaves this activity
     */
    public void setActivityEndTime(final double seconds) {
        this.activityEndTime = seconds;
    }

    /**
     * Returns the network link on which the activity takes place.
     *
     * @return the id of the link on which the activity takes place, or null if no link has been assigned.
     */
    public Id<Link> getLinkId() {
        return this.linkId;
    }

    /**
     * Sets the network link on which the activity takes place.
     *
     * @param id the id of the link on which the activity takes place
     */
    public void setLinkId(final Id<Link> id) {
        this.linkId = id;
    }

    /**
     * @param id of facility corresponding to activity.
     */
    public void setFacilityId(final Id<Facility> id) {
        this.facilityId = id;
    }

    /**
     * @return id of facility corresponding to activity. This might be null!
     */
    public Id<Facility> getFacilityId() {
        return this.facilityId;
    }

    public void setActivityType(final String actType) {
        this.type = actType;
    }

    public void setCoord(final MStudioCoord coord) {
        this.coord = coord;
    }

    public void setEndTimeUndefined() {
        this.activityEndTime = -1.0; // set negative, therefore undefined
    }

    public void setMaximumDuration(double time) {
        // NaN passed in is stored as -1.0, so after any set the getter goes through the time
        // conversion and never returns null.
        this.maximumDuration = Double.isNaN(time) ? -1.0 : time;
    }

    public void setMaximumDurationUndefined() {
        this.maximumDuration = -1.0;
    }

    /**
     * Returns custom attributes of the activity
     *
     * @return custom attributes of the activity
     */
    public MStudioAttributes getAttributes() {
        // The first read avoids locking once attributes exist; the lazy creation under the lock
        // happens only once.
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
     * Does not create the attributes object.
     */
    public boolean hasAttributes() {
        MStudioAttributes a = attributes;
        return a != null && !a.isEmpty();
    }


    public MStudioTime getMaximumDuration() {
        return Double.isNaN(this.maximumDuration) ? null : MStudioTimeUtils.doubleToOptionalTime(this.maximumDuration);
    }

	public MStudioTime getActivityStartTime() {
		return MStudioTimeUtils.doubleToOptionalTime(this.activityStartTime);
	}

	public void setActivityStartTime(double time) {
		this.activityStartTime = time;

	}
}
