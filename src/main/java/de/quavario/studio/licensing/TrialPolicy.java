package de.quavario.studio.licensing;

import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * The policy behind the trial sessions: a 10-minute session with a reminder two minutes
 * before the end, and {@value #SESSIONS_PER_WINDOW} session(s) per 24-hour window that
 * begins with the first session started in it.
 *
 * <p>The state lives in the user's {@link Preferences}.
 */
public final class TrialPolicy {

    /** Timing of a single trial session. */
    public static final long TRIAL_DURATION_MS = TimeUnit.MINUTES.toMillis(10);
    public static final long WARN_BEFORE_END_MS = TimeUnit.MINUTES.toMillis(2);

    /** Sessions allowed per window, and the length of the window. */
    public static final int SESSIONS_PER_WINDOW = 1;
    public static final long COOLDOWN_MS = TimeUnit.HOURS.toMillis(24);

    static final String PREF_KEY_LAST_TRIAL = "lastTrialTimestamp";
    static final String PREF_KEY_TRIALS_USED = "trialSessionsUsedInWindow";

    private final Preferences prefs;

    public TrialPolicy(Preferences prefs) {
        this.prefs = prefs;
    }

    public static long trialMinutes() {
        return TimeUnit.MILLISECONDS.toMinutes(TRIAL_DURATION_MS);
    }

    public static long warningMinutes() {
        return TimeUnit.MILLISECONDS.toMinutes(WARN_BEFORE_END_MS);
    }

    public static long warningDelayMs() {
        return TRIAL_DURATION_MS - WARN_BEFORE_END_MS;
    }

    /** True if at least one more trial session may be started at {@code now}. */
    public boolean isTrialAvailable(long now) {
        return sessionsLeft(now) > 0;
    }

    public int sessionsLeft(long now) {
        long windowStart = windowStart();
        if (windowStart == 0L || isWindowOver(windowStart, now)) {
            return SESSIONS_PER_WINDOW;
        }
        // Math.max keeps the result at 0 if the stored counter is higher than the limit.
        return Math.max(0, SESSIONS_PER_WINDOW - usedInWindow(windowStart));
    }

    /** Minutes until the current trial window ends (0 if no window is active). */
    public long minutesUntilWindowEnds(long now) {
        long windowStart = windowStart();
        if (windowStart == 0L || isWindowOver(windowStart, now)) {
            return 0;
        }
        // For example, 90 minutes after the window starts this gives 1440 - 90 = 1350 minutes; the
        // result is rounded down.
        return TimeUnit.MILLISECONDS.toMinutes(COOLDOWN_MS - (now - windowStart));
    }

    /** Stores the start of a new trial session, resetting the window when it has elapsed. */
    public void recordTrialStart(long now) {
        long windowStart = windowStart();
        if (windowStart == 0L || isWindowOver(windowStart, now)) {
            // A new window starts with this session, so it is counted as the first one used.
            prefs.putLong(PREF_KEY_LAST_TRIAL, now);
            prefs.putInt(PREF_KEY_TRIALS_USED, 1);
        } else {
            // The window start is kept, so extra sessions do not extend the cooldown.
            prefs.putInt(PREF_KEY_TRIALS_USED, usedInWindow(windowStart) + 1);
        }
        try {
            // Without a flush a crash could lose the record and allow a new session right away; a
            // failed flush is logged and ignored.
            prefs.flush();
        } catch (Exception e) {
            System.err.println("Could not persist the trial timestamp: " + e.getMessage());
        }
    }

    /** Start of the current trial window, 0 if no trial was started yet. */
    private long windowStart() {
        return prefs.getLong(PREF_KEY_LAST_TRIAL, 0L);
    }

    private static boolean isWindowOver(long windowStart, long now) {
        // Strictly greater than: at exactly 24 hours the window is still active and the cooldown
        // lasts one more millisecond.
        return now - windowStart > COOLDOWN_MS;
    }

    private int usedInWindow(long windowStart) {
        // A missing counter counts as one used session once a window has been started.
        return prefs.getInt(PREF_KEY_TRIALS_USED, windowStart == 0L ? 0 : 1);
    }
}
