package de.quavario.studio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One trial session per 24-hour window that begins with the first session. */
class TrialPolicyTest {

    private static final long T0 = 1_800_000_000_000L;
    private static final long HOUR = 3_600_000L;

    private Preferences prefs;

    @BeforeEach
    void setUp() {
        prefs = Preferences.userRoot().node("/de/quavario/j6-trial-test-" + System.nanoTime());
    }

    @AfterEach
    void tearDown() throws Exception {
        prefs.removeNode();
    }

    @Test
    void oneSessionPerWindowAndTheWindowKeepsItsStart() {
        TrialPolicy policy = new TrialPolicy(prefs);
        assertTrue(policy.isTrialAvailable(T0));

        policy.recordTrialStart(T0);
        assertFalse(policy.isTrialAvailable(T0 + HOUR));
        assertEquals(1350, policy.minutesUntilWindowEnds(T0 + 90 * 60_000L));
        assertFalse(policy.isTrialAvailable(T0 + TrialPolicy.COOLDOWN_MS), "exactly 24 h is still inside");
        assertTrue(policy.isTrialAvailable(T0 + TrialPolicy.COOLDOWN_MS + 1));

        // A fresh policy on the same preferences (the next start) sees the same state.
        assertFalse(new TrialPolicy(prefs).isTrialAvailable(T0 + 23 * HOUR));

        // A session in a new window opens a new window from its own start.
        policy.recordTrialStart(T0 + 30 * HOUR);
        assertFalse(policy.isTrialAvailable(T0 + 50 * HOUR));
        assertTrue(policy.isTrialAvailable(T0 + 54 * HOUR + 1));
    }

    @Test
    void aWindowStartWithoutCounterCountsAsUsed() {
        prefs.putLong(TrialPolicy.PREF_KEY_LAST_TRIAL, T0);
        TrialPolicy policy = new TrialPolicy(prefs);
        assertEquals(0, policy.sessionsLeft(T0 + HOUR));
        assertEquals(0, policy.minutesUntilWindowEnds(T0 + 25 * HOUR));
    }
}
