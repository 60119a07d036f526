package de.quavario.studio.runOnServer;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.UserInfo;

import java.awt.Component;

/**
 * Asks the user about unknown and changed SSH host keys.
 *
 * <p>A key that matches QuavaRio's own {@code known_hosts} needs no question. An unknown key
 * is offered with "Connect and remember"; a changed key shows the stored fingerprints beside the
 * new one and defaults to cancelling.</p>
 *
 * Password and passphrase prompts are always refused; nothing is typed in here.
 */
class SshHostKeyPrompt implements UserInfo {

    /** Synchronous answers from a human. */
    interface Dialog {
        int ask(String title, String message, String[] options, int defaultIndex);
    }

    private final JSch jsch;
    /** The host's name as it appears in the repository and in a changed-key notice. */
    private final String repositoryHost;
    /** May be null: then no stored key is shown and every key is asked about as a new one. */
    private final HostKeyRepository repository;
    private final Dialog dialog;

    SshHostKeyPrompt(JSch jsch, String repositoryHost, HostKeyRepository repository, Dialog dialog) {
        this.jsch = jsch;
        this.repositoryHost = repositoryHost;
        this.repository = repository;
        this.dialog = dialog;
    }

    /** The name JSch uses for a server on this port: bare when the port is 22. */
    static String repositoryHost(String host, int port) {
        // Matches JSch's naming, so port 2222 on host "srv" is looked up as "[srv]:2222" and port
        // 22 as plain "srv"; any other form would miss the stored entry.
        return port == 22 ? host : "[" + host + "]:" + port;
    }

    @Override
    public boolean promptYesNo(String message) {
        // A stored key under this host name means the offered key differs from it; no stored key
        // means the host is new. That tells a changed key apart from an unknown one.
        String storedFingerprints = storedFingerprints();
        if (storedFingerprints != null) {
            String text = "The SSH host key of " + repositoryHost + " has CHANGED.\n\n"
                    + "Key on file:\n" + storedFingerprints + "\n"
                    + "What the server offered now:\n" + message + "\n\n"
                    + "This happens when the server was reinstalled - and it is also exactly "
                    + "what a\nredirected connection looks like. If you did not reinstall it, "
                    + "someone else may\nbe answering, and continuing sends them your password "
                    + "and your scenario.";
            String[] options = {"Cancel", "Accept the new key anyway"};
            // Index 0 is "Cancel" and the default, so closing the dialog, an interrupt or a dialog
            // failure all refuse a changed key; only an explicit click on index 1 accepts it.
            return dialog.ask("SSH host key has changed", text, options, 0) == 1;
        }
        String text = "QuavaRio has never connected to " + repositoryHost + " before.\n\n"
                + message + "\n\n"
                + "Accept only if this fingerprint is the one your server administrator gave you.\n"
                + "It is remembered, and you will not be asked again for this host.";
        String[] options = {"Connect and remember", "Cancel"};
        // Here the default is index 1, "Cancel", so only an explicit "Connect and remember" (index
        // 0) returns true.
        return dialog.ask("Unknown SSH host", text, options, 1) == 0;
    }

    private String storedFingerprints() {
        if (repository == null)
            return null;
        // A null key type returns keys of every type stored for this host, so all of them are
        // listed as "Key on file".
        HostKey[] keys = repository.getHostKey(repositoryHost, null);
        if (keys == null || keys.length == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        for (HostKey key : keys) {
            sb.append("  ").append(key.getType()).append(' ').append(key.getFingerPrint(jsch)).append('\n');
        }
        return sb.toString();
    }

    @Override
    public void showMessage(String message) {
        // The answer is ignored; showMessage only informs the user.
        dialog.ask("Run on server", message, new String[]{"OK"}, 0);
    }

    @Override
    public boolean promptPassword(String message) {
        // Returning false makes JSch skip password and passphrase authentication through this
        // object, so getPassword and getPassphrase are never used for a login.
        return false;
    }

    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getPassphrase() {
        return null;
    }

    /**
     * The Swing implementation of {@link Dialog}. Called from a worker thread, it shows the dialog
     * on the EDT and waits for the answer; closing the dialog or a failure counts as the default.
     */
    static Dialog swingDialog(Component parent) {
        return (title, message, options, defaultIndex) -> {
            // A one-element array, because the lambda that runs on the EDT cannot assign a local
            // variable; it starts at the default so a dialog that never shows still yields a valid
            // answer.
            int[] chosen = {defaultIndex};
            Runnable show = () -> {
                javax.swing.JTextArea area = new javax.swing.JTextArea(message);
                area.setEditable(false);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setOpaque(false);
                area.setBorder(null);
                javax.swing.JScrollPane scroll = new javax.swing.JScrollPane(area);
                scroll.setPreferredSize(new java.awt.Dimension(560, 260));
                scroll.setBorder(null);
                int answer = javax.swing.JOptionPane.showOptionDialog(parent, scroll, title,
                        javax.swing.JOptionPane.DEFAULT_OPTION, javax.swing.JOptionPane.WARNING_MESSAGE,
                        null, options, options[defaultIndex]);
                // showOptionDialog returns CLOSED_OPTION (-1) when the window is closed; any index
                // outside options falls back to the default.
                chosen[0] = answer >= 0 && answer < options.length ? answer : defaultIndex;
            };
            // Already on the EDT, invokeAndWait would throw, so the dialog is shown directly.
            if (javax.swing.SwingUtilities.isEventDispatchThread())
                show.run();
            else {
                try {
                    // Blocking is safe here: the calling worker is not the EDT.
                    javax.swing.SwingUtilities.invokeAndWait(show);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the worker can still see that it was
                    // interrupted; the answer is the default.
                    Thread.currentThread().interrupt();
                    return defaultIndex;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    System.err.println("Could not ask about the SSH host key: " + e.getMessage());
                    return defaultIndex;
                }
            }
            return chosen[0];
        };
    }
}
