package de.quavario.studio.runOnServer;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import de.quavario.studio.AppConfigDirectory;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Sets up host-key trust for QuavaRio's SSH connections.
 *
 * <p>The {@code known_hosts} file is QuavaRio's own, in its own configuration folder. An
 * unknown or changed key is put to the user on screen through {@link SshHostKeyPrompt} instead of
 * being accepted silently.</p>
 */
public final class SshHostKeyPolicy {

    /**
     * Always "ask": unknown and changed keys go through the prompt rather than being refused
     * outright or accepted without a question.
     */
    static final String STRICT_HOST_KEY_CHECKING = "ask";

    private static final String KNOWN_HOSTS_FILE = "known_hosts";

    private SshHostKeyPolicy() {
    }

    /**
     * Points this JSch instance at QuavaRio's own {@code known_hosts} file and asks about
     * unknown or changed host keys in a Swing dialog over {@code parent}.
     */
    public static void apply(JSch jsch, Session session, Component parent) throws JSchException {
        // Resolved on every call, so a change to the configuration root takes effect on the next
        // connection.
        Path knownHosts = knownHostsPath();
        // The repository is read from jsch before setKnownHosts runs, so the prompt holds whatever
        // repository jsch had at this moment.
        apply(jsch, session, knownHosts, new SshHostKeyPrompt(jsch,
                SshHostKeyPrompt.repositoryHost(session.getHost(), session.getPort()),
                jsch.getHostKeyRepository(), SshHostKeyPrompt.swingDialog(parent)));
    }

    /** What {@link #apply} delegates to, with an explicit {@code known_hosts} path and prompt. */
    static void apply(JSch jsch, Session session, Path knownHosts, UserInfo prompt) throws JSchException {
        // Creating the file before handing it over means a first run gets an empty repository
        // instead of a read failure, and accepted keys can be written back to this same path.
        jsch.setKnownHosts(ensureExists(knownHosts).toString());
        // Set per session, so other JSch sessions keep their own setting; with "ask", JSch
        // consults the prompt set just below for unknown and changed keys.
        session.setConfig("StrictHostKeyChecking", STRICT_HOST_KEY_CHECKING);
        session.setUserInfo(prompt);
    }

    /**
     * Where QuavaRio keeps its {@code known_hosts}: beside the other configuration files, in
     * {@link AppConfigDirectory}.
     */
    public static Path knownHostsPath() {
        return configRoot().resolve(KNOWN_HOSTS_FILE);
    }

    static Path configRoot() {
        return AppConfigDirectory.configRoot();
    }

    /*
     * Creates the file and its folder if they are missing, so JSch always has a file to read and
     * to remember accepted keys in.
     */
    private static Path ensureExists(Path knownHosts) throws JSchException {
        try {
            // createDirectories does nothing when the folder already exists, so repeated
            // connections are harmless.
            Files.createDirectories(knownHosts.getParent());
            if (!Files.exists(knownHosts)) {
                Files.createFile(knownHosts);
            }
            return knownHosts;
        } catch (IOException e) {
            // Wrapped in JSchException so callers handle a file problem the same way as a failed
            // connection.
            throw new JSchException("Could not prepare the known_hosts file " + knownHosts + ": " + e.getMessage(), e);
        }
    }

}
