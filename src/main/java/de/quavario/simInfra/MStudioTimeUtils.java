/*
 * Maps raw seconds to MStudioTime, turning the -1.0 sentinel into undefined.
 */
package de.quavario.simInfra;

public class MStudioTimeUtils {
    public static MStudioTime doubleToOptionalTime(double seconds) {
        return seconds == MStudioTimeFormatUtils.UNDEFINED_TIME ? MStudioTime.undefined() : MStudioTime.defined(seconds);
    }

}
