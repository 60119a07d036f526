package de.quavario.simInfra.signals;

import java.util.Locale;

/**
 * The states a {@link SignalGroup} can show: green, yellow (amber), red, red-yellow and off.
 */
public enum SignalGroupState {
    GREEN, YELLOW, RED, REDYELLOW, OFF;

    /** Parses a state name leniently, ignoring case and surrounding whitespace. */
    public static SignalGroupState parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return SignalGroupState.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A rank of how permissive the state is: 4 = GREEN, 3 = YELLOW, 2 = REDYELLOW, 1 = RED, 0 = OFF.
     */
    public int permissiveness() {
        return switch (this) {
            case GREEN -> 4;
            case YELLOW -> 3;
            case RED -> 1;
            case REDYELLOW -> 2;
            case OFF -> 0;
        };
    }
}
