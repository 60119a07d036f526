package de.quavario.studio.licensing;

import de.quavario.studio.AppConfigDirectory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Provides a trusted date/time for license validation.
 * <p>
 * A persisted lower bound (the time floor) keeps working offline. Every date surfaced to the user
 * or used during license validation is clamped below by that monotonic floor; a successful NTP
 * query replaces the floor.
 */
public class TrustedTimeProvider {
	
	/**
	 * Holds the time floor as epoch milliseconds; 0 or absent means no reference yet.
	 */
	private static final String PREF_KEY_LAST_VALIDATED_TIMESTAMP = "lastValidatedTimestamp";
	/**
	 * Set only after a successful NTP query; it starts the 30-day grace period.
	 */
	private static final String PREF_KEY_LAST_NTP_CHECK_TIMESTAMP = "lastNtpCheckTimestamp";
	/**
	 * Set before every NTP attempt, successful or not; it drives the 24-hour retry backoff.
	 */
	private static final String PREF_KEY_LAST_NTP_ATTEMPT_TIMESTAMP = "lastNtpAttemptTimestamp";
	
	// Plain-text copy of the time floor in the config directory, kept alongside the preference.
	// It is best-effort like the preference: a missing or unreadable file only means the floor
	// starts over, it never blocks the application.
	static final String CLOCK_REFERENCE_FILE = "clock-reference.txt";
	
	public static final String NTP_SERVER = "pool.ntp.org";
	// Valid for 30 days after an NTP call has succeeded.
	private final static long NTP_GRACE_PERIOD_MS = TimeUnit.DAYS.toMillis(30);
	// An online attempt is not repeated while the last attempt is younger than this, so that a
	// machine without internet access is not made to wait for an NTP timeout on every start.
	static final long NTP_RETRY_BACKOFF_MS = TimeUnit.HOURS.toMillis(24);
	// Cap for the local advancing of the floor. Without a successful NTP call the floor can be
	// moved forward by no more than this per check.
	static final long FLOOR_ADVANCE_CAP_MS = TimeUnit.DAYS.toMillis(31);
	// The notice about a system clock behind the floor is only produced when the floor is ahead
	// of the clock by more than this.
	static final long CLOCK_TOLERANCE_MS = TimeUnit.HOURS.toMillis(24);
	// The NTP call may take no longer than this before the local clock is used instead.
	static final int NTP_TIMEOUT_MS = 5000;
	
	private final Preferences prefs;
	/**
	 * Once set, resolve() is never run again for this instance, so the trusted time is fixed for
	 * the object's lifetime.
	 */
	private boolean resolved;
	private Date resolvedTime;
	
	public TrustedTimeProvider(final Preferences prefs) {
		this.prefs = prefs;
	}
	
	/**
	 * Resolves the trusted time at most once; later calls return at once. Calling it early lets a
	 * slow NTP query happen before the first caller needs the date.
	 */
	public synchronized void prewarm() {
		if (resolved) {
			return;
		}
		
		resolvedTime = resolve();
		resolved = true;
	}
	
	/**
	 * The date to use for license validation and to display to the user. Never earlier than the
	 * highest date this installation has already seen.
	 */
	public synchronized Date getTrustedTime() {
		prewarm();
		return resolvedTime;
	}
	
	/**
	 * A notice for the user when the system clock reads earlier than the newest date this
	 * installation has seen and licences are therefore judged against that higher date instead,
	 * or {@code null} when no such notice is needed.
	 *
	 * <p>The monotonic floor is not lowered by the local clock (see {@link #resolve()}), so the
	 * reported date does not track a clock that reads earlier. Differences up to
	 * {@link #CLOCK_TOLERANCE_MS} produce no notice.
	 */
	public synchronized String clockBehindFloorNotice() {
		prewarm();
		
		// Compared with the live clock, not with the clock at resolve time, so the notice reflects
		// the current difference.
		long now = currentTimeMillis();
		long trusted = resolvedTime.getTime();
		// Example: a floor 25 hours ahead of the clock gives a notice; 24 hours or less gives
		// none.
		if (trusted - now <= CLOCK_TOLERANCE_MS) {
			return null;
		}
		
		DateTimeFormatter fmt = DateTimeFormatter
				.ofLocalizedDateTime(FormatStyle.MEDIUM)
				.withZone(ZoneId.systemDefault());
		return "QuavaRio is using " + fmt.format(Instant.ofEpochMilli(trusted)) +
				" as the current date.\n\n" +
				"That is the most recent date this installation has seen. The system clock reads " +
				fmt.format(Instant.ofEpochMilli(now)) + ", which is earlier, and the licence is\n" +
				"always checked against the later of the two.\n\n" +
				"If the system clock is correct, connect this computer to the internet once and\n" +
				"start QuavaRio again: the date is then taken from a time server and the\n" +
				"stored reference is corrected.";
	}
	
	/**
	 * Reads and updates the persisted floor, so it must run only once per instance; prewarm()
	 * guarantees that.
	 */
	private Date resolve() {
		long now = currentTimeMillis();
		long floor = getTimeFloor();
		
		Date ntpTime = null;
		if (onlineCheckDue(now, floor)) {
			System.out.println("Online time check is due. Attempting...");
			// Recorded before the attempt itself, so that a failing attempt still starts the
			// retry backoff.
			prefs.putLong(PREF_KEY_LAST_NTP_ATTEMPT_TIMESTAMP, now);
			ntpTime = fetchNetworkTime();
		}
		
		// A null result covers both a check that was not due and a failed or timed-out query.
		if (ntpTime != null) {
			System.out.println("NTP check successful.");
			prefs.putLong(PREF_KEY_LAST_NTP_CHECK_TIMESTAMP, now);
			setTimeFloor(ntpTime.getTime());
			flush();
			// A valid NTP time replaces the floor even if it is lower, which corrects a floor
			// raised by a manipulated clock.
			return ntpTime;
		}
		
		// Offline check (or NTP failed): advance the floor towards the local clock by at most the
		// cap and use the later of clock and floor.
		long advanced = advanceFloorLocally(floor, now);
		// The floor is only written when it moved, so an offline start with the clock behind the
		// floor leaves it untouched.
		if (advanced != floor) {
			setTimeFloor(advanced);
		}
		flush();
		// Example: clock 10 days behind the floor returns the floor; clock 40 days ahead of it
		// returns the clock, while the stored floor moves up by only 31 days.
		return new Date(Math.max(now, advanced));
	}
	
	/**
	 * Whether an online time check should be attempted right now: due when the last NTP call is
	 * older than the 30-day grace period, but only when the last attempt is itself out of the
	 * backoff window - otherwise an unreachable NTP server would be asked on every start.
	 */
	private boolean onlineCheckDue(long now, long floor) {
		// Covers a first start and the case where both the preference and the file were lost.
		if (floor <= 0) {
			// No time reference yet, so the check is mandatory.
			return true;
		}
		
		long lastNtpCheckTime = prefs.getLong(PREF_KEY_LAST_NTP_CHECK_TIMESTAMP, 0);
		// A last check dated after now means the clock went back, so the grace period is not
		// granted and an online check is sought.
		if (lastNtpCheckTime > 0 && lastNtpCheckTime <= now && (now - lastNtpCheckTime) < NTP_GRACE_PERIOD_MS) {
			System.out.println("NTP check not required (within 30-day grace period). Using local time.");
			return false;
		}
		
		long lastAttempt = prefs.getLong(PREF_KEY_LAST_NTP_ATTEMPT_TIMESTAMP, 0);
		// A last attempt dated after now gives a negative difference and so also counts as recent.
		if (lastAttempt > 0 && (now - lastAttempt) < NTP_RETRY_BACKOFF_MS) {
			System.out.println("NTP check due, but the last attempt was recent. Using local time.");
			return false;
		}
		return true;
	}
	
	/**
	 * Moves the floor forward to the local clock when that reads later, but at most by
	 * {@link #FLOOR_ADVANCE_CAP_MS} per call. With no floor yet, the local clock is used as-is.
	 */
	static long advanceFloorLocally(long floor, long now) {
		// A negative clock reading is clamped to 0, so a floor is never stored negative.
		if (floor <= 0) {
			return Math.max(now, 0);
		}
		// The local clock can never lower the floor; only an NTP result can.
		if (now <= floor) {
			return floor;
		}
		// Example: floor at day 0 and clock at day 100 gives day 31; the next start can move it to
		// day 62.
		return Math.min(now, floor + FLOOR_ADVANCE_CAP_MS);
	}
	
	/**
	 * Returns null on timeout, interruption or any query error; callers treat null as "use the
	 * local clock". Protected so the network call can be replaced.
	 */
	protected Date fetchNetworkTime() {
		// Daemon thread: a query that is still running when the JVM shuts down must not keep it
		// alive for however long the server takes.
		ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "mstudio-ntp-check");
			thread.setDaemon(true);
			return thread;
		});
		try {
			Future<Date> future = executor.submit(this::queryNtpServer);
			// The overall wait is bounded here even if DNS resolution inside the query blocks
			// longer than the socket timeout.
			return future.get(NTP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restore the interrupt flag and fall back to local time.
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			System.err.println("Could not get the time from " + NTP_SERVER + " within " + NTP_TIMEOUT_MS
					+ " ms. Falling back to local time. Reason: " + e.getMessage());
			return null;
		} finally {
			// A query still waiting for an answer from the server must not keep this thread
			// alive once the timeout has been reached.
			executor.shutdownNow();
		}
	}
	
	/**
	 * Runs on the executor thread. The result is the local clock corrected by the measured offset,
	 * not the server's raw timestamp.
	 */
	protected Date queryNtpServer() throws Exception {
		NTPUDPClient client = new NTPUDPClient();
		// Limits a single UDP receive; the outer future timeout bounds the whole call.
		client.setDefaultTimeout(NTP_TIMEOUT_MS);
		
		try {
			client.open();
			InetAddress hostAddr = InetAddress.getByName(NTP_SERVER);
			TimeInfo info = client.getTime(hostAddr);
			info.computeDetails();
			// Add the calculated offset to the local time for an accurate result.
			Long offset = info.getOffset();
			// If offset is null, fall back to the local time.
			return new Date(currentTimeMillis() + (offset == null ? 0 : offset));
		} finally {
			if (client.isOpen()) {
				client.close();
			}
		}
	}
	
	/**
	 * Protected so the clock source can be replaced; every time reading in this class goes through
	 * it.
	 */
	protected long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	protected Path clockReferencePath() {
		return AppConfigDirectory.configRoot().resolve(CLOCK_REFERENCE_FILE);
	}
	
	private long getTimeFloor() {
		// The later of the preference and the file wins, so losing either one alone does not
		// reset the floor.
		return Math.max(prefs.getLong(PREF_KEY_LAST_VALIDATED_TIMESTAMP, 0), readClockReferenceFile());
	}
	
	private void setTimeFloor(long timestamp) {
		// The preference is only written here; it reaches the backing store once flush() runs.
		prefs.putLong(PREF_KEY_LAST_VALIDATED_TIMESTAMP, timestamp);
		writeClockReferenceFile(timestamp);
	}
	
	private long readClockReferenceFile() {
		try {
			Path path = clockReferencePath();
			if (!Files.isRegularFile(path)) {
				return 0;
			}
			// Any read or parse error falls back to 0.
			long value = Long.parseLong(Files.readString(path).trim());
			// Negative values count as no reference.
			return Math.max(value, 0);
		} catch (IOException | RuntimeException e) {
			System.err.println("Ignoring the stored clock reference: " + e.getMessage());
			return 0;
		}
	}
	
	private void writeClockReferenceFile(long timestamp) {
		try {
			Path path = clockReferencePath();
			Files.createDirectories(path.getParent());
			// Overwrites the whole file with the decimal millisecond value, the same form that
			// readClockReferenceFile parses.
			Files.writeString(path, Long.toString(timestamp));
		} catch (IOException | RuntimeException e) {
			System.err.println("Could not store the clock reference: " + e.getMessage());
		}
	}
	
	private void flush() {
		try {
			// A failing flush is only logged; the resolved time is still returned, and the floor
			// may then count from an older value on the next start.
			prefs.flush();
		} catch (BackingStoreException e) {
			System.err.println("Could not persist the time-check state: " + e.getMessage());
		}
	}
}
