package de.quavario.simInfra;

import java.io.Serializable;

/**
 * A simple value object to represent a time that may or may not be defined.
 */
public class MStudioTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double value;
    /**
     * NaN marks the undefined value, so isDefined works for this singleton and for defined(NaN)
     * alike.
     */
    private static final MStudioTime UNDEFINED = new MStudioTime(Double.NaN);

    private MStudioTime(double value) {
        this.value = value;
    }

    /**
     * @return A singleton instance representing an undefined time.
     */
    public static MStudioTime undefined() {
        return UNDEFINED;
    }

    /**
     * Creates a new instance of a defined time.
     * @param time The time in seconds.
     * @return A new MStudioTime instance.
     */
    public static MStudioTime defined(double time) {
        return new MStudioTime(time);
    }

    public boolean isDefined() {
        return !Double.isNaN(value);
    }

    /**
     * @return The time in seconds.
     * @throws IllegalStateException if the time is not defined.
     */
    public double inSeconds() {
        if (!isDefined()) {
            throw new IllegalStateException("Time is undefined.");
        }
        return value;
    }

    /**
     * @return The time in seconds, or a default value if it is not defined.
     */
    public double orElse(double other) {
        // Undefined times yield the given fallback instead of the exception inSeconds throws.
        return isDefined() ? value : other;
    }
}
