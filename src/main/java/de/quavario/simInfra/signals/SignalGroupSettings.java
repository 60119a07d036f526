package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;

/**
 * The switching points of one {@link SignalGroup} inside a fixed-time {@link SignalPlan}:
 * {@code onset} and {@code dropping}, in seconds from the start of the cycle.
 */
public class SignalGroupSettings {

    private Id<SignalGroup> signalGroupId;
    private int onset;
    /**
     * Onset and dropping are seconds from the start of the cycle; nothing here checks that they
     * lie within the cycle or that onset comes before dropping.
     */
    private int dropping;

    /**
     * The block builders create settings with onset 0 and dropping equal to the green time.
     */
    public SignalGroupSettings(Id<SignalGroup> signalGroupId, int onset, int dropping) {
        this.signalGroupId = signalGroupId;
        this.onset = onset;
        this.dropping = dropping;
    }

    public Id<SignalGroup> getSignalGroupId() {
        return signalGroupId;
    }

    public void setSignalGroupId(Id<SignalGroup> signalGroupId) {
        this.signalGroupId = signalGroupId;
    }

    public int getOnset() {
        return onset;
    }

    public void setOnset(int onset) {
        this.onset = onset;
    }

    public int getDropping() {
        return dropping;
    }

    public void setDropping(int dropping) {
        this.dropping = dropping;
    }

    SignalGroupSettings copy() {
        return new SignalGroupSettings(signalGroupId, onset, dropping);
    }
}
