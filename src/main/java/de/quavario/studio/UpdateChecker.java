/*
 * Decides whether a newer release exists. It reads the first line of a remote text file, checks
 * that the line looks like a dotted version, and compares it with the version in this build's jar
 * manifest. getLatestVersion wraps readVersionFrom and turns every failure into null with a logged
 * warning. compareVersions returns 0 whenever a version is missing or unreadable, so callers show
 * nothing rather than a wrong notice. The only state is the per-user preferences node that
 * remembers a version the user chose to skip.
 */
package de.quavario.studio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks whether a newer release is available.
 *
 * <p>A single HTTP GET against a tiny text file holding the latest version number, compared
 * against the current version baked into the jar manifest.
 */
public class UpdateChecker {

    private static final Logger log = LogManager.getLogger(UpdateChecker.class);

    /** File containing just the latest version number, e.g. "0.4.0". */
    private static final String VERSION_URL = "https://download.vendor.example/version.txt";

    /** System property with the URL of a version file that replaces {@link #VERSION_URL}. */
    public static final String VERSION_URL_PROPERTY = "quavario.update.url";

    /** Page the user is sent to when a new version is available. */
    public static final String DOWNLOAD_URL = "https://www.vendor.example/";

    /** A dotted version number with an optional pre-release suffix, e.g. "0.4.0" or "0.4.0-R001". */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*([-+][0-9A-Za-z.\\-+]+)?");

    /**
     * A per-user preferences node for this package; values stored here persist between runs of the
     * application.
     */
    private static final java.util.prefs.Preferences prefs =
            java.util.prefs.Preferences.userNodeForPackage(UpdateChecker.class);
    private static final String SKIPPED_VERSION_KEY = "skippedUpdateVersion";

    /**
     * Records that the given version was explicitly deferred by the user, so we don't
     * nag about it repeatedly.
     */
    public static void setSkippedVersion(String version) {
        // A null argument is ignored, so passing null never clears an earlier skipped version.
        if (version != null) {
            prefs.put(SKIPPED_VERSION_KEY, version);
        }
    }

    /**
     * Returns the last version the user deferred, or an empty string if none.
     */
    public static String getSkippedVersion() {
        // Returns the empty default when no version has been stored yet.
        return prefs.get(SKIPPED_VERSION_KEY, "");
    }

    /**
     * Queries the update server for the newest available version.
     *
     * @return the version string, or {@code null} if the check failed (offline, server not reachable,
     *         unparsable answer – anything). Failures are logged, never shown to the user.
     */
    public static String getLatestVersion() {
        try {
            // Both URI.create and toURL can throw, and so can the fetch; the catch below handles
            // any Exception, so this method never throws.
            return readVersionFrom(URI.create(System.getProperty(VERSION_URL_PROPERTY, VERSION_URL)).toURL());
        } catch (Exception e) {
            // e.toString() logs the exception class and message only, without a stack trace.
            log.warn("Update check failed: {}", e.toString());
            return null;
        }
    }

    /**
     * Fetches the version file and validates its content.
     *
     * @return the version, or {@code null} if the answer does not look like a version number at all
     *         (a proxy's HTML error page, an empty file, …)
     * @throws IOException if the file could not be fetched
     */
    static String readVersionFrom(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // With both timeouts set, an unreachable or stalled server costs at most about 5 s to
        // connect plus 5 s per blocked read, instead of hanging.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // try-with-resources closes the reader, and with it the connection's input stream, on
        // every path including the early returns.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Only the first line is read; anything after it is ignored.
            String raw = reader.readLine();
            if (raw == null) {
                log.warn("Update check: {} answered with an empty file.", url);
                return null;
            }
            // Trimming removes surrounding whitespace such as a trailing carriage return, which
            // would otherwise make the pattern match fail.
            String version = raw.trim();
            // matches() needs the whole string to fit the pattern, so "0.4.0" passes while an HTML
            // page starting with "<html>" is rejected.
            if (!VERSION_PATTERN.matcher(version).matches()) {
                log.warn("Update check: {} did not answer with a version number but with \"{}\".", url, abbreviate(version));
                return null;
            }
            return version;
        }
    }

    /** Keeps log lines short even if a proxy answers with a page full of HTML. */
    private static String abbreviate(String text) {
        // Text longer than 60 characters is cut to its first 60 characters followed by an
        // ellipsis.
        return text.length() <= 60 ? text : text.substring(0, 60) + '…';
    }

    /**
     * @return the version baked into this build (taken from the jar manifest), or
     *         {@code "IDE"} when running from the IDE/classes folder without a built jar.
     */
    public static String getCurrentVersion() {
        // Reads the Implementation-Version entry of the manifest for the package of
        // QuavaRioGuiApp; it is null when no manifest entry is available.
        String version = QuavaRioGuiApp.class.getPackage().getImplementationVersion();
        return (version != null) ? version : "IDE";
    }

    /**
     * Compares two dotted version strings.
     *
     * <p>Rules: numeric components are compared field by field (major.minor.patch…);
     * missing components count as 0. On a tie, a final release counts as newer than a
     * pre-release of the same number (so "0.4.0-R001" counts as older than "0.4.0").
     *
     * @return 1 if {@code latestVersion} is newer than {@code currentVersion}; -1 if it is older;
     *         0 if equal. Returns 0 whenever either version is missing or unreadable, and for the
     *         {@code "IDE"} development version – better to show no dialog than a wrong one.
     */
    public static int compareVersions(String currentVersion, String latestVersion) {
        // The "IDE" placeholder from getCurrentVersion is never compared, so a development run
        // never reports an update.
        if (currentVersion == null || latestVersion == null || currentVersion.equals("IDE")) return 0;
        // a wrong notice is worse than no notice: for an unreadable version, report "not newer" rather than guess
        if (!VERSION_PATTERN.matcher(currentVersion).matches() || !VERSION_PATTERN.matcher(latestVersion).matches()) return 0;
        // The pre-release suffix stays attached to the last component, e.g. "0.4.0-R001" splits
        // into "0", "4" and "0-R001".
        String[] currentParts = currentVersion.split("\\.");
        String[] latestParts = latestVersion.split("\\.");
        // The shorter version is padded with "0" components, so "1.2" and "1.2.0" compare as a
        // numeric tie.
        int length = Math.max(currentParts.length, latestParts.length);
        for (int i = 0; i < length; i++) {
            // leading digits only, so a pre-release suffix in the last component ("0-R001") is ignored in the numeric compare
            int currentPart = leadingNumber(i < currentParts.length ? currentParts[i] : "0");
            int latestPart = leadingNumber(i < latestParts.length ? latestParts[i] : "0");
            // Example: current "0.3.9" and latest "0.4.0" tie at index 0, then 4 > 3 at index 1
            // returns 1.
            if (latestPart > currentPart) return 1;
            if (latestPart < currentPart) return -1;
        }
        // numeric tie: a final release beats a pre-release build of the same number
        boolean currentIsPreRelease = currentVersion.indexOf('-') >= 0;
        boolean latestIsPreRelease = latestVersion.indexOf('-') >= 0;
        // Example: current "0.4.0-R001" and latest "0.4.0" tie numerically; only the current one
        // has '-', so the result is 1.
        if (currentIsPreRelease && !latestIsPreRelease) return 1;
        if (!currentIsPreRelease && latestIsPreRelease) return -1;
        return 0;
    }

    /** @return the numeric part of a version component, e.g. "0-R001" → 0, "12x" → 12 */
    private static int leadingNumber(String component) {
        // Counts the run of leading digits; a component that starts with a non-digit, such as
        // "R001", yields 0.
        int end = 0;
        while (end < component.length() && Character.isDigit(component.charAt(end))) end++;
        if (end == 0) return 0;
        try {
            // More digits than an int can hold make parseInt throw NumberFormatException, which
            // the catch handles.
            return Integer.parseInt(component.substring(0, end));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE; // absurdly long digit run: treat as very new rather than blow up
        }
    }
}
