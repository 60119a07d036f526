/*
 * Decides at startup whether the application may run: with a license stored in user preferences,
 * with a short trial session, or with a license file the user picks. Stored and new licenses both
 * go through isLicenseValid, which compares the expiration date with the time provider's current
 * time and then verifies an RSA signature over the license's signable data using the embedded
 * public key. An accepted license is serialized, Base64-encoded and kept under one preferences
 * key, and loadLicenseFromPrefs reverses this on each call. Trial sessions are counted by
 * TrialPolicy in the same preferences node and enforced by two one-shot Swing timers, a reminder
 * and a forced exit; saving a license during a trial stops both.
 */
package de.quavario.studio.licensing;

import de.quavario.simInfra.MStudioSerialization;
import de.quavario.studio.QuavaRioGuiApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Manages the application's licensing state, including storing, validating, and enforcing the expiration date.
 * Time checks use the TrustedTimeProvider.
 */
public class LicenseManager {
    /**
     * Preferences key for the Base64 text of the serialized signed license; loadLicenseFromPrefs
     * deletes it when the text cannot be decoded.
     */
    private static final String PREF_KEY_LICENSE = "licenseInfo";
    /**
     * One preferences node, handed to the trial policy and, in the public constructor, to the time
     * provider, so the stored license and the trial counters sit in the same node.
     */
    private final Preferences prefs;
    private final PublicKey publicKey;
    private final TrustedTimeProvider timeProvider;
    private final TrialPolicy trialPolicy;
    /**
     * Set only by startTrialMode; null means no trial was started in this run, and
     * saveLicenseToPrefs checks it to cancel a running trial.
     */
    private Timer trialTimer;
    private Timer trialWarningTimer;

    /**
     * X.509-encoded RSA public key in Base64, turned into a key object by loadPublicKey; every
     * license signature is checked against it.
     */
    private static final String PUBLIC_KEY_B64 =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq4V6m8mr8Z56XEXIUG9SuxZlVrKK6GaFOQK+BEL0eD3Q3eResFKcHbvSKWeB9inOV2NfTy5vvjVHaN2klPv6A20CKICo6IgpQ++RAqMcu7fXe4qk6A4QoHFIGUa1DblsTZual389UlwbbNZN0PzYMEiW/tzbibu8hrGMAQvwhnMUfLWc3m/BgJBS7rSEb174DWP+ell84QU485eggKNBh5bZu/Qk9A5zmzs6O8OONSzhcgpPIE8p26D1Nu6so1701Zt10s0JD6p2pzsg4Dvn0hl5X5T+pjrI0JcKB0jmA7HTP5AeORWCHEjAjl8CxnXNTp3oxqhHg5iOFnZCsAOZZQIDAQAB";


    public LicenseManager() {
        // Uses the user preferences node for the package of the application's GUI class.
        this.prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
        this.trialPolicy = new TrialPolicy(prefs);
        this.timeProvider = new TrustedTimeProvider(prefs);

        // The catch ends with a throw, so the final publicKey field is assigned on every path that
        // completes the constructor; the error dialog appears before the exception propagates.
        try {
            this.publicKey = loadPublicKey();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            JOptionPane.showMessageDialog(null,
                    "Critical error: Could not load the application's public key.\n" +
                            "The application cannot verify licenses and will exit.\n" +
                            "Please contact support.",
                    "Fatal Application Error",
                    JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException("Failed to load public key.", e);
        }
    }

    /**
     * Lets callers inject the settings store, the time provider and the public key.
     */
    LicenseManager(Preferences prefs, TrustedTimeProvider timeProvider, PublicKey publicKey) {
        this.prefs = prefs;
        // The trial policy is still built from the given preferences, so trial state follows the
        // injected store as well.
        this.trialPolicy = new TrialPolicy(prefs);
        this.timeProvider = timeProvider;
        this.publicKey = publicKey;
    }

    /**
     * Returns true when the application may continue: a valid stored license, a started trial, or
     * a newly accepted license file. It returns false on Exit, on a closed dialog, on a cancelled
     * file choice or on a rejected file.
     */
    public boolean startupCheck(JFrame parent) {
        SignedLicense license = getCurrentLicense();
        if (isLicenseValid(license)) {
            System.out.println("License found in preferences and is valid.");
            return true;
        }

        // A stored license was rejected; explain a system clock that is behind the stored reference.
        if (license != null) {
            explainClockReferenceIfAhead(parent);
        }

        // Asked once before the dialog, so the message, icon and button labels all match the trial
        // state at that moment.
        boolean canStartTrial = isTrialAvailable();
        long trialMinutes = TrialPolicy.trialMinutes();
        String choiceMessage;
        String[] options;
        int defaultOption;

        if (canStartTrial) {
            choiceMessage = "No valid license was found.\n\n" +
                    "Please visit www.quavario.de to get a free 1-month trial license or purchase a full license.\n\n" +
                    "Would you like to start a quick " + trialMinutes + "-minute trial session or add a license now? " +
                    "You may use the " + trialMinutes + "-minute trial session to run the demo tour.";
            options = new String[]{"Start " + trialMinutes + "-Minute Trial", "Add License Now"};
            defaultOption = 0;
        } else {
            // Rounds minutes up to whole hours and shows at least 1: 61 minutes gives (61 + 59) /
            // 60 = 2, while 0 minutes, also returned when the time lookup fails, gives 0 and is
            // raised to 1.
            long hoursLeft = Math.max(1, (minutesUntilTrialRefills() + 59) / 60);
            choiceMessage = "No valid license was found.\n" +
                    "The " + trialMinutes + "-minute trial session is currently unavailable (cooldown active).\n\n" +
                    "Please wait about " + hoursLeft + " hour(s) or add a valid license to continue.";
            options = new String[]{"Add License Now", "Exit"};
            defaultOption = 0;
        }

        int choice = JOptionPane.showOptionDialog(
                parent,
                choiceMessage,
                "License Required",
                JOptionPane.DEFAULT_OPTION,
                canStartTrial ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[defaultOption]
        );

        // Button indexes mean different things per branch: with a trial available, 0 starts it and
        // 1 asks for a file; during cooldown, 0 asks for a file and 1 is Exit. Closing the dialog
        // yields CLOSED_OPTION (-1), which falls to the final else.
        if (canStartTrial && choice == 0) {
            startTrialMode(parent);
            return true;
        } else if ((canStartTrial && choice == 1) || (!canStartTrial && choice == 0)) {
            if (processNewLicenseFile(parent)) {
                return true;
            } else {
                // Follows the error message from processNewLicenseFile when a file was rejected,
                // or appears alone when the file chooser was cancelled.
                JOptionPane.showMessageDialog(parent, "No valid license was provided. The application will now exit.", "License Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Records the session, explains it, then schedules the reminder and the forced exit; the
     * method returns at once and leaves enforcement to the timers.
     */
    private void startTrialMode(JFrame parent) {
        long now;
        try {
            // If the time provider throws, the local clock is used so the trial can still be
            // recorded.
            now = timeProvider.getTrustedTime().getTime();
        } catch (Exception e) {
            now = System.currentTimeMillis();
        }
        trialPolicy.recordTrialStart(now);

        long trialMinutes = TrialPolicy.trialMinutes();
        // Read after recordTrialStart, so the session just begun is already counted; with one
        // session per window this is 0 and the "only trial session" text is shown.
        int sessionsLeft = trialPolicy.sessionsLeft(now);
        String startMessage =
                "Starting a " + trialMinutes + "-minute trial session.\n" +
                "You will be reminded " + TrialPolicy.warningMinutes() + " minutes before it ends, " +
                "and the application closes when the time expires.\n" +
                (sessionsLeft > 0
                        ? "You can start " + sessionsLeft + " more trial session(s) within the next 24 hours.\n"
                        : "This is your only trial session for the next 24 hours.\n") +
                "\nYou can add a full license at any time under Settings > License.\n\n" +
                "Please visit www.quavario.de to get a license.";
        JOptionPane.showMessageDialog(parent, startMessage, "Trial Mode Activated", JOptionPane.INFORMATION_MESSAGE);

        // Warn before the trial ends so work can be saved before the forced exit.
        trialWarningTimer = new Timer((int) TrialPolicy.warningDelayMs(), e ->
                showTrialWarning(parent,
                    "Your trial session ends in about " + TrialPolicy.warningMinutes() + " minutes.\n\n" +
                    "Save anything you want to keep now (File > Save Project File),\n" +
                    "or add a license under Settings > License to keep working."));
        // Fires once, warningDelayMs = 10 - 2 = 8 minutes, that is 480,000 ms after start; the int
        // cast keeps the value since it is far below Integer.MAX_VALUE.
        trialWarningTimer.setRepeats(false);
        trialWarningTimer.start();

        // Fires once after 600,000 ms on the Swing event thread; the notice has no parent, and
        // System.exit(0) runs once it is dismissed.
        trialTimer = new Timer((int) TrialPolicy.TRIAL_DURATION_MS, e -> {
            String expirationMessage =
                    "Your " + trialMinutes + "-minute trial session has expired.\n" +
                    "The application will now close.\n\n" +
                    "Please visit www.quavario.de to get a license.";
            JOptionPane.showMessageDialog(null, expirationMessage, "Trial Expired", JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        });
        trialTimer.setRepeats(false);
        trialTimer.start();
        System.out.println("Started " + trialMinutes + "-minute trial session.");
    }

    private void showTrialWarning(JFrame parent, String message) {
        // Non-modal, so setVisible returns at once and the auto-close timer below gets started;
        // the dialog closes when the button sets the pane's value or after 60 seconds, whichever
        // comes first.
        JDialog dialog = new JDialog(parent, "Trial Session Ending", false);
        javax.swing.JOptionPane pane = new javax.swing.JOptionPane(message,
                javax.swing.JOptionPane.WARNING_MESSAGE, javax.swing.JOptionPane.DEFAULT_OPTION);
        dialog.setContentPane(pane);
        // Close the dialog when the user confirms it.
        pane.addPropertyChangeListener("value", e -> dialog.dispose());
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        // Close the warning automatically after one minute.
        Timer autoClose = new Timer(60_000, e -> dialog.dispose());
        autoClose.setRepeats(false);
        autoClose.start();
    }

    /**
     * Returns 0 both when no trial window is active and when the time lookup throws; startupCheck
     * then shows one hour.
     */
    private long minutesUntilTrialRefills() {
        try {
            return trialPolicy.minutesUntilWindowEnds(timeProvider.getTrustedTime().getTime());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A failed time lookup counts as no trial available, so the dialog offers only a license file
     * or Exit.
     */
    private boolean isTrialAvailable() {
        try {
            return trialPolicy.isTrialAvailable(timeProvider.getTrustedTime().getTime());
        } catch (Exception e) {
            System.err.println("Could not verify time for trial check.");
            return false;
        }
    }

    /**
     * Null, from an absent stored license or an unreadable file, is rejected. Expiry is checked
     * before the signature; an expiration equal to the current time still passes because before is
     * strict. The signature covers licensee, "|" and the expiration in epoch milliseconds as
     * UTF-8, so changing either field makes verification fail.
     */
    boolean isLicenseValid(SignedLicense signedLicense) {
        if (signedLicense == null) return false;

        try {
            // Use the trusted time provider for all time-sensitive checks.
            Date currentTime = timeProvider.getTrustedTime();
            System.out.println("Trusted time for validation: " + currentTime);

            if (signedLicense.getLicense().getExpirationDate().before(currentTime)) {
                System.err.println("License has expired on: " + signedLicense.getLicense().getExpirationDate());
                return false;
            }

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(signedLicense.getLicense().getSignableData());
            // A signature that does not match gives false; the catch handles an unavailable
            // algorithm, an unusable key or an unreadable signature.
            return sig.verify(signedLicense.getSignature());

        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            System.err.println("Error while verifying license signature.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the time check early, e.g. at application start.
     */
    public void prewarmTimeCheck() {
        timeProvider.prewarm();
    }

    /** Shows a notice if the system clock is behind the stored clock reference. */
    private void explainClockReferenceIfAhead(JFrame parent) {
        // A null notice means the clock is not behind the stored reference, and nothing is shown.
        String notice = timeProvider.clockBehindFloorNotice();
        if (notice == null) return;
        System.err.println("The system clock is behind the stored clock reference.");
        JOptionPane.showMessageDialog(parent, notice,
                "System Clock", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Returns null when the user cancels or closes the chooser; the filter only limits which files
     * are listed.
     */
    private File promptForLicenseFile(JFrame parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Your License File");
        chooser.setFileFilter(new FileNameExtensionFilter("License Key File (*.key)", "key"));
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    private SignedLicense loadLicenseFromFile(File file) {
        // Returns null for a missing file, a read failure or an unknown class; the stream comes
        // from MStudioSerialization and is closed by try-with-resources.
        if (!file.exists()) return null;
        try (ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new FileInputStream(file))) {
            return (SignedLicense) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses Java serialization and then Base64 because Preferences stores strings; the running
     * trial is stopped only after the value has been put.
     */
    private void saveLicenseToPrefs(SignedLicense signedLicense) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(signedLicense);
            byte[] bytes = bos.toByteArray();
            String base64License = Base64.getEncoder().encodeToString(bytes);
            prefs.put(PREF_KEY_LICENSE, base64License);

            // Both timers are stopped so neither the reminder nor the forced exit fires after a
            // license is accepted during a trial.
            if (trialTimer != null && trialTimer.isRunning()) {
                trialTimer.stop();
                if (trialWarningTimer != null) trialWarningTimer.stop();
                System.out.println("Trial timer stopped due to valid license activation.");
                JOptionPane.showMessageDialog(null, "Trial mode has been deactivated. The application is now fully licensed.", "License Activated", JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (IOException e) {
            System.err.println("Could not save license to preferences.");
            e.printStackTrace();
        }
    }

    /**
     * Decodes anew on every call, with no cached copy. IllegalArgumentException covers text that
     * is not valid Base64. Any failure removes the key, so later calls see no license instead of
     * failing again.
     */
    private SignedLicense loadLicenseFromPrefs() {
        String base64License = prefs.get(PREF_KEY_LICENSE, null);
        if (base64License == null) return null;
        try {
            byte[] bytes = Base64.getDecoder().decode(base64License);
            try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                 ObjectInputStream ois = MStudioSerialization.newObjectInputStream(bis)) {
                return (SignedLicense) ois.readObject();
            }
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            System.err.println("Could not load/decode license from preferences.");
            prefs.remove(PREF_KEY_LICENSE);
            return null;
        }
    }

    /**
     * Exceptions propagate to the public constructor, which turns them into a fatal error.
     */
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = Base64.getDecoder().decode(PUBLIC_KEY_B64);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
    }

    /**
     * Does not check validity; callers pair it with isLicenseValid, as startupCheck does.
     */
    public SignedLicense getCurrentLicense() {
        return loadLicenseFromPrefs();
    }

    /**
     * Only a license passing isLicenseValid is stored; a cancelled chooser returns false with no
     * message, while a rejected file shows an error first.
     */
    public boolean processNewLicenseFile(JFrame parent) {
        File licenseFile = promptForLicenseFile(parent);
        if (licenseFile == null) return false;
        SignedLicense newSignedLicense = loadLicenseFromFile(licenseFile);
        if (isLicenseValid(newSignedLicense)) {
            saveLicenseToPrefs(newSignedLicense);
            JOptionPane.showMessageDialog(parent, "License accepted successfully. Enjoy QuavaRio!", "Success", JOptionPane.INFORMATION_MESSAGE);
            return true;
        } else {
            JOptionPane.showMessageDialog(parent, "The provided license file is invalid or has expired.", "License Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Deletes only the stored entry; trial counters and any running trial timers are left as they
     * are, and the next validity check finds no license.
     */
    public void removeLicense() {
        prefs.remove(PREF_KEY_LICENSE);
        System.out.println("Stored license information has been removed from preferences.");
    }
}
