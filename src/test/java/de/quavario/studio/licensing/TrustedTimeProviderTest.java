package de.quavario.studio.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The time the licence is checked against: a floor that the local clock cannot lower, an online
 * check that is asked for rarely and may fail, and an answer from it that corrects the floor.
 * The time server is never reached here: the query fails or answers from the test.
 */
class TrustedTimeProviderTest {

    private static final long T0 = 1_800_000_000_000L;
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @TempDir
    Path configDir;

    private Preferences prefs;
    private final AtomicInteger queries = new AtomicInteger();

    @BeforeEach
    void setUp() {
        prefs = Preferences.userRoot().node("/de/quavario/j6-time-test-" + System.nanoTime());
    }

    @AfterEach
    void tearDown() throws Exception {
        prefs.removeNode();
    }

    /** A provider at a fixed clock whose time-server query fails, or answers {@code ntp}. */
    private TrustedTimeProvider at(long clock, Long ntp) {
        return new TrustedTimeProvider(prefs) {
            @Override protected Date queryNtpServer() throws Exception {
                queries.incrementAndGet();
                if (ntp == null) throw new IOException("no network");
                return new Date(ntp);
            }
            @Override protected long currentTimeMillis() { return clock; }
            @Override protected Path clockReferencePath() { return configDir.resolve(CLOCK_REFERENCE_FILE); }
        };
    }

    @Test
    void offlineTheClockIsUsedButNeverBelowTheFloorAndTheTimeServerIsAskedOncePerDay() throws Exception {
        assertEquals(T0, at(T0, null).getTrustedTime().getTime());
        assertEquals(1, queries.get(), "first start: one attempt");
        assertEquals(Long.toString(T0), Files.readString(configDir.resolve(TrustedTimeProvider.CLOCK_REFERENCE_FILE)));

        // The clock set back by two days: the floor holds, and the user is told why.
        TrustedTimeProvider back = at(T0 - 2 * DAY, null);
        assertEquals(T0, back.getTrustedTime().getTime());
        assertNotNull(back.clockBehindFloorNotice());
        assertEquals(T0 + HOUR, at(T0 + HOUR, null).getTrustedTime().getTime());
        assertEquals(1, queries.get(), "a failed attempt is not repeated within 24 hours");

        // Clock 40 days ahead: that time is used, the stored floor moves by 31 days only.
        TrustedTimeProvider ahead = at(T0 + 40 * DAY, null);
        assertEquals(T0 + 40 * DAY, ahead.getTrustedTime().getTime());
        assertNull(ahead.clockBehindFloorNotice());
        assertEquals(2, queries.get());
        assertEquals(Long.toString(T0 + HOUR + 31 * DAY), Files.readString(configDir.resolve(TrustedTimeProvider.CLOCK_REFERENCE_FILE)));
        // Losing the preferences alone does not reset the floor.
        prefs.clear();
        assertEquals(T0 + HOUR + 31 * DAY, at(T0, null).getTrustedTime().getTime());
    }

    @Test
    void anAnswerOfTheTimeServerCorrectsTheFloorAndLastsThirtyDays() {
        // A floor pushed far ahead by a wrong clock ...
        assertEquals(T0 + 20 * DAY, at(T0 + 20 * DAY, null).getTrustedTime().getTime());
        // ... is corrected by the time server, downwards too.
        assertEquals(T0, at(T0 + 25 * DAY + HOUR, T0).getTrustedTime().getTime());
        assertEquals(2, queries.get());
        assertEquals(T0 + 27 * DAY, at(T0 + 27 * DAY, T0).getTrustedTime().getTime());
        assertEquals(2, queries.get(), "within 30 days of a successful check the time server is not asked");
    }
}
