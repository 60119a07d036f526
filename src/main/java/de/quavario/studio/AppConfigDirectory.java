package de.quavario.studio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * The per-user folder for QuavaRio's own configuration files (the licence clock reference, the
 * SSH {@code known_hosts}), resolved per platform in the manner of
 * {@link MapTileCache#platformCacheRoot()}: macOS {@code ~/Library/Application Support/QuavaRio},
 * Windows {@code %APPDATA%\QuavaRio}, everything else {@code $XDG_CONFIG_HOME/QuavaRio}
 * respectively {@code ~/.config/QuavaRio}.
 */
public final class AppConfigDirectory {

    private AppConfigDirectory() {
    }

    /**
     * The configuration folder, created if it is missing. Resolving never fails: if the folder
     * cannot be created, a message goes to stderr and the path is returned all the same.
     */
    public static Path configRoot() {
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path root;
        if (os.contains("mac")) {
            root = Paths.get(home, "Library", "Application Support", "QuavaRio");
        } else if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            root = (appData != null && !appData.isBlank()
                    ? Paths.get(appData)
                    : Paths.get(home, "AppData", "Roaming")).resolve("QuavaRio");
        } else {
            String xdg = System.getenv("XDG_CONFIG_HOME");
            root = (xdg != null && !xdg.isBlank() ? Paths.get(xdg) : Paths.get(home, ".config"))
                    .resolve("QuavaRio");
        }
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            System.err.println("Could not create the configuration directory " + root + ": " + e.getMessage());
        }
        return root;
    }
}
