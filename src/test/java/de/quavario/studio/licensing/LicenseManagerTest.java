/*
 * Builds a LicenseManager on a fresh preferences node, an offline trusted-time provider fixed at
 * NOW and a public key generated in the test, then feeds it licences that must be refused. sign
 * makes SHA256withRSA signatures over License.getSignableData. A licence rebuilt with a changed
 * licensee or expiry therefore keeps a signature that no longer matches. The clock reference file
 * lives in the JUnit temp directory, so a test can plant a later date there before the manager is
 * built.
 */
package de.quavario.studio.licensing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence check refuses what it must refuse. The licences here are signed with a key pair
 * made in the test and are checked through the package-private constructor; the shipped key
 * would refuse every one of them.
 */
class LicenseManagerTest {

    /**
     * A fixed millisecond instant from which every expiry is computed, so the outcomes do not
     * depend on the real clock.
     */
    private static final long NOW = 1_800_000_000_000L;
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @TempDir
    Path configDir;

    private Preferences prefs;
    private KeyPair testKeys;

    @BeforeEach
    void setUp() throws Exception {
        // The nanoTime suffix gives each test its own node, so no stored licence data carries
        // over; tearDown removes the node again.
        prefs = Preferences.userRoot().node("/de/quavario/j6-licence-test-" + System.nanoTime());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A fresh 2048-bit pair for each test, since BeforeEach runs before every test method.
        testKeys = generator.generateKeyPair();
    }

    @AfterEach
    void tearDown() throws Exception {
        prefs.removeNode();
    }

    /** The trusted time at a fixed clock, without network, with the clock reference in the temp dir. */
    private TrustedTimeProvider offlineTimeAt(long clock) {
        // Returning null from fetchNetworkTime keeps the provider offline, and the overridden path
        // keeps the clock reference inside the temp directory.
        return new TrustedTimeProvider(prefs) {
            @Override protected Date fetchNetworkTime() { return null; }
            @Override protected long currentTimeMillis() { return clock; }
            @Override protected Path clockReferencePath() { return configDir.resolve(CLOCK_REFERENCE_FILE); }
        };
    }

    private static SignedLicense sign(PrivateKey key, String licensee, long expiry) throws Exception {
        License license = new License(licensee, new Date(expiry));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        // Only the bytes from getSignableData are signed, so a licence whose fields produce other
        // bytes fails verification against this signature.
        s.update(license.getSignableData());
        return new SignedLicense(license, s.sign());
    }

    @Test
    void noLicenceAndUnreadableStoredDataAreRefused() {
        LicenseManager manager = new LicenseManager(prefs, offlineTimeAt(NOW), testKeys.getPublic());
        assertNull(manager.getCurrentLicense());
        assertFalse(manager.isLicenseValid(null));

        // The ! and the spaces lie outside the base64 alphabet, so this value cannot be decoded.
        prefs.put("licenseInfo", "this is not base64!");
        assertNull(manager.getCurrentLicense());
        // Reading data that cannot be decoded also removes it from the preferences.
        assertNull(prefs.get("licenseInfo", null), "undecodable data is dropped");
    }

    @Test
    void licencesWithAForeignOrBrokenSignatureOrPastTheirDateAreRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair otherKeys = generator.generateKeyPair();
        LicenseManager manager = new LicenseManager(prefs, offlineTimeAt(NOW), testKeys.getPublic());

        assertFalse(manager.isLicenseValid(sign(otherKeys.getPrivate(), "a@example.invalid", NOW + 30 * DAY)),
                "signed with another key");
        SignedLicense genuine = sign(testKeys.getPrivate(), "a@example.invalid", NOW + 30 * DAY);
        // The genuine signature is reused over content that differs from what was signed.
        SignedLicense renamed = new SignedLicense(new License("b@example.invalid", genuine.getLicense().getExpirationDate()),
                genuine.getSignature());
        assertFalse(manager.isLicenseValid(renamed), "licensee changed after signing");
        SignedLicense extended = new SignedLicense(new License("a@example.invalid", new Date(NOW + 400 * DAY)),
                genuine.getSignature());
        assertFalse(manager.isLicenseValid(extended), "expiry changed after signing");
        // Signed with the right key but ending one day before NOW.
        assertFalse(manager.isLicenseValid(sign(testKeys.getPrivate(), "a@example.invalid", NOW - DAY)), "expired");
    }

    @Test
    void aClockSetBackDoesNotReviveAnExpiredLicence() throws Exception {
        // This installation has already seen a date ten days later than the clock reads now.
        Files.writeString(configDir.resolve(TrustedTimeProvider.CLOCK_REFERENCE_FILE), Long.toString(NOW + 10 * DAY));
        LicenseManager manager = new LicenseManager(prefs, offlineTimeAt(NOW), testKeys.getPublic());

        // With the floor at NOW + 10 days, a licence ending at NOW + 5 days is past its date
        // although the clock reads NOW.
        assertFalse(manager.isLicenseValid(sign(testKeys.getPrivate(), "a@example.invalid", NOW + 5 * DAY)));
    }
}
