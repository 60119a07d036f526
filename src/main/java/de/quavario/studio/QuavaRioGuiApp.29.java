/*
 * Builds the main window's behaviour: loading saved map views from a file, checking for updates,
 * the graphics and map-tile cache menus, the license dialog, the MATSim JAR setting, and theme and
 * layer-row styling. User choices are stored in one per-user Preferences node. They are read back
 * as field defaults or menu states, so they survive restarts. Slow work, such as the version
 * lookup and cache measuring or deleting, runs in SwingWorkers whose done() methods update
 * components back on the event thread. Results are appended to the info text area. When
 * isInteractive() is false, dialogs are skipped and confirmations count as yes.
 */
package de.quavario.studio;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.studio.licensing.LicenseManager;
import de.quavario.studio.licensing.SignedLicense;
import de.quavario.studio.views.MapView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The frame also receives selection callbacks as a QuavaRioPanel.SelectionListener.
 */
@SuppressWarnings("serial")
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * showLicenseDialog asks it for the current license each time it opens, so a change or removal
     * is seen on the next opening.
     */
    private final LicenseManager licenseManager;
    /**
     * One node serves every setting here, under string keys such as "theme", "layer_design",
     * "matsimJarPath" and the "graphics.*" keys. A misspelled key reads back its default without
     * any error.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
    /**
     * Absolute path of the chosen JAR. While it is null, the file chooser opens without a
     * preselected file.
     */
    private String matsimJarPath;

    /**
     * applyTheme uses the dark colour only when the active look and feel is FlatDarkLaf. Every
     * other theme gets this light one.
     */
    private static final Color DEFAULT_LIGHT_BG = new Color(242, 242, 242);
    private static final Color DEFAULT_DARK_BG = new Color(60, 63, 65);
    /**
     * applyTheme dereferences this panel. If it is still null, the call fails inside the try and
     * the theme error dialog is shown.
     */
    private QuavaRioPanel networkPanel;
    /**
     * It has no initializer, so it is still null while field initializers such as loadGate's run.
     * That is why loadGate's message callback checks for null.
     */
    private JTextArea infoTextArea;
    /**
     * Tracks background jobs; its messages are appended to the info area.
     */
    final LoadGate loadGate = new LoadGate(
            msg -> { if (infoTextArea != null) infoTextArea.append(msg); });
    /** How the layer rows draw their dividers (see {@link LayerRowBorders}). Persisted. */
    private LayerRowBorders.Design layerDesign =
            LayerRowBorders.Design.parse(prefs.get("layer_design", null));
    // Cache sizes measured when the "Map Tiles" menu opens; the confirmation
    // questions of the clean-up and delete actions show them.
    private long cachedTileCacheBytes;
    /**
     * All three start at 0. A question asked before the first measurement finishes therefore
     * quotes zero bytes, and a failed measurement keeps the earlier values.
     */
    private long cachedBuildingDataBytes;
    private long cachedElevationBytes;

    /**
     * Loads map views from a given file, without showing a file chooser.
     * Replaces the current views in the panel with the loaded ones.
     *
     * @param file The file to load from.
     */
    public void loadViewsFromFile(File file) {
        // Null and missing files are rejected before any stream is opened. A directory passes
        // exists() but fails in FileInputStream and ends up in the catch below.
        if (file == null || !file.exists()) {
            JOptionPane.showMessageDialog(this, "The specified file does not exist.", "Load Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The file is read through an 8192-byte buffer. Try-with-resources closes the whole stream
        // chain on every path, including the exception thrown below.
        try (ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new BufferedInputStream(new FileInputStream(file), 8192))) {
            List<MapView> loadedViews = new ArrayList<>();
            // Only the first object in the stream is read; anything written after it is ignored.
            Object readObject = ois.readObject();

            // Elements of any other type are skipped silently. For example, a list of ten entries
            // holding three MapView objects loads three views.
            if (readObject instanceof List<?>) {
                // A list of views.
                for (Object o : (List<?>) readObject) {
                    if (o instanceof MapView) {
                        loadedViews.add((MapView) o);
                    }
                }
            } else if (readObject instanceof Map<?, ?>) {
                // A map whose values are saved views.
                Map<?, ?> savedViewsMap = (Map<?, ?>) readObject;
                // Map keys are ignored, and views are added in the map's own iteration order.
                for (Object value : savedViewsMap.values()) {
                    if (value instanceof SavedView) {
                        loadedViews.add(((SavedView) value).toMapView());
                    }
                }
            } else {
                 // If the file contains neither a List nor a Map, throw an error.
                 readObject = null; // Force the exception path
            }

            // readObject is null here in two cases: when the top-level type was neither List nor
            // Map, and when the stream itself held null. The exception is caught below and
            // reported like any read error.
            if (readObject == null) {
                throw new ClassCastException("File does not contain valid view data.");
            }

            // Replace the current views (don't append).
            this.getMapViewsPanel().setViews(loadedViews);

            // Success is reported even when no element matched, in which case the panel has just
            // been given an empty view list.
            JOptionPane.showMessageDialog(this, "Views loaded successfully from:\n" + file.getName(), "Load Successful", JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception ex) {
            // Any failure (I/O, an unknown class, or the exception above) happens before setViews,
            // so the panel keeps its current views.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error loading views file: " + ex.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Performs the update check in a background thread to prevent the GUI from freezing.
     * @param isAutomatic If true, no progress dialog is shown, only an available update
     *                    that was not skipped is reported, and failures stay silent.
     */
    private void performUpdateCheck(boolean isAutomatic) {
        // The dialog is built only for manual checks. It stays null for automatic ones, so done()
        // and the end of this method test it before using it.
        final JDialog progressDialog;
        if (!isAutomatic) {
            // Modal, so setVisible at the end of this method blocks the caller until done()
            // disposes the dialog.
            progressDialog = new JDialog(this, "Checking for Updates...", true);
            JPanel p = new JPanel(new BorderLayout(10, 10));
            p.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
            p.add(new JLabel("Connecting to the update server..."), BorderLayout.NORTH);
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            p.add(progressBar, BorderLayout.CENTER);
            p.setMinimumSize(new Dimension(350, 0));
            progressDialog.getContentPane().add(p);
            progressDialog.setResizable(false);
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(this);
        } else {
            progressDialog = null;
        }

        // The Integer result is the comparison from compareVersions. Both version strings are kept
        // in worker fields because done() needs them for the message.
        SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>() {
            private String latestVersion;
            private String currentVersion;

            @Override
            protected Integer doInBackground() throws Exception {
            	// Runs off the event thread. A null latest version is turned into an exception,
            	// which get() in done() rethrows wrapped in an ExecutionException, leading to the
            	// failure branch.
            	currentVersion = UpdateChecker.getCurrentVersion();
                latestVersion = UpdateChecker.getLatestVersion();
                if (latestVersion == null) {
                    throw new Exception("Could not retrieve version information from the server.");
                }
                return UpdateChecker.compareVersions(currentVersion, latestVersion);
            }

            @Override
            protected void done() {
                // Disposed first, on success and failure alike, so the modal wait ends before any
                // result dialog opens.
                if (progressDialog != null) {
                    progressDialog.dispose();
                }
                try {
                    int comparisonResult = get();
                    // Sign convention used by the branches: positive means the server version is
                    // newer, zero means equal, negative means the running version is newer.
                    if (comparisonResult > 0) { // A new version is available
                        // Only automatic checks honour the skipped version; a manual check still
                        // reports that version.
                        if (isAutomatic && latestVersion.equals(UpdateChecker.getSkippedVersion())) {
                            return;
                        }
                        
                        String messageText = String.format(
                            "<html>A new version of QuavaRio is available!<br><br>" +
                            "Your version: <b>%s</b><br>" +
                            "Latest version: <b>%s</b><br><br>" +
                            "Would you like to go to the download page?</html>",
                            currentVersion, latestVersion);
                        
                        JLabel messageLabel = new JLabel(messageText);
                        JCheckBox skipCheckbox = new JCheckBox("Don't notify me about this version (" + latestVersion + ") again");
                        
                        JPanel dialogPanel = new JPanel(new BorderLayout(0, 15));
                        dialogPanel.add(messageLabel, BorderLayout.CENTER);
                        dialogPanel.add(skipCheckbox, BorderLayout.SOUTH);
                        
                        String[] options = {"Yes, go to Download page", "No, not now"};

                        int choice = JOptionPane.showOptionDialog(QuavaRioGuiApp.this,
                                dialogPanel,
                                "Update Available",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE, null,
                                options, options[0]);
                        
                        // The skip choice is stored whichever button was pressed, including when
                        // the dialog was closed without a choice.
                        if (skipCheckbox.isSelected()) {
                            UpdateChecker.setSkippedVersion(latestVersion);
                        }

                        // Closing the dialog returns CLOSED_OPTION, which is not YES_OPTION, so no
                        // page is opened.
                        if (choice == JOptionPane.YES_OPTION) {
                            openWebpage("https://www.download-portal.example/");
                        }

                    } else if (!isAutomatic) {
                        // The equal and newer-than-release outcomes are announced only for manual
                        // checks; automatic checks say nothing.
                        if (comparisonResult == 0) {
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                    "You are running the latest version of QuavaRio.",
                                    "Up-to-Date",
                                    JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                    "You are running a version that is newer than the latest official release.",
                                    "Development Version",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    }
                } catch (Exception e) {
                    // Automatic checks swallow every failure, including a missing connection,
                    // without any message.
                    if (!isAutomatic) {
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                "Could not check for updates. Please check your internet connection and try again.",
                                "Update Check Failed",
                                JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        // The worker is registered before execute, so loadGate tracks it from the moment it may
        // start.
        loadGate.track(worker);
        // execute must come before setVisible, because the modal dialog blocks here; if started
        // afterwards, no worker would be running to close it. When this method is called on the
        // event thread, done() is queued behind it and runs inside the modal loop, so the dialog
        // cannot be disposed before it is shown.
        worker.execute();

        if (progressDialog != null) {
            progressDialog.setVisible(true);
        }
    }
    /**
     * The graphics-acceleration switch. Only the preference is changed here; it
     * takes effect at the next start, and the menu says so.
     */
    private JCheckBoxMenuItem buildOpenGlItem() {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem("Graphics Acceleration (OpenGL)");
        // No tooltip is set here. The change listener added below fills it in on the first model
        // change, such as the item being armed on hover, because setSelected runs before that
        // listener exists.
        item.setSelected(prefs.getBoolean("graphics.openglPipeline", false));
        // The tooltip is rebuilt on every state change of the item, so that it
        // names the graphics pipeline currently in use.
        item.addChangeListener(e -> item.setToolTipText(
                "<html>Draw the map through the graphics card with OpenGL. Worth trying only"
                        + " where the pipeline in use is <b>software</b>, i.e. Windows offers Java"
                        + " no Direct3D.<br>Takes effect after a restart; the first start with it"
                        + " asks whether to keep it.<br>In use now: <b>"
                        + graphicsPipelineName(getGraphicsConfiguration())
                        + "</b> (software / Direct3D / OpenGL)</html>"));
        item.addActionListener(e -> {
            // Only preferences change. The running graphics pipeline is untouched, so the tooltip
            // keeps naming the pipeline that is actually in use.
            prefs.putBoolean("graphics.openglPipeline", item.isSelected());
            // Any change resets the confirmation state and the "starting" mark.
            prefs.putBoolean("graphics.openglConfirmed", false);
            prefs.remove("graphics.openglStarting");
            flushPrefs();
            // The note always goes to the info area; the dialog appears only in interactive
            // sessions.
            infoTextArea.append("\nOpenGL graphics acceleration "
                    + (item.isSelected() ? "on" : "off") + " \u2014 takes effect at the next start.");
            if (isInteractive()) {
                JOptionPane.showMessageDialog(this,
                        (item.isSelected()
                                ? "OpenGL graphics acceleration is switched on."
                                : "OpenGL graphics acceleration is switched off.")
                                + "\nIt takes effect when QuavaRio is started the next time.",
                        "Graphics Acceleration", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        return item;
    }

    /**
     * Menu showing where the tile caches are and how large they are, with actions
     * to clean up the map and terrain tiles or to delete the map tile, terrain
     * elevation or 3D building data caches.
     */
    private JMenu buildMapTilesMenu() {
        JMenu mapTilesMenu = new JMenu("Map Tiles");

        // Disabled items showing the cache location and sizes; they are refreshed
        // each time the menu opens.
        JMenuItem locationLabel = new JMenuItem();
        // Disabled so they display text but cannot be triggered like the action items below them.
        locationLabel.setEnabled(false);
        JMenuItem sizeLabel = new JMenuItem();
        sizeLabel.setEnabled(false);
        JMenuItem elevationSizeLabel = new JMenuItem();
        elevationSizeLabel.setEnabled(false);
        JMenuItem buildingSizeLabel = new JMenuItem();
        buildingSizeLabel.setEnabled(false);
        mapTilesMenu.add(locationLabel);
        mapTilesMenu.add(sizeLabel);
        mapTilesMenu.add(elevationSizeLabel);
        mapTilesMenu.add(buildingSizeLabel);
        mapTilesMenu.addSeparator();
        // Sizes are measured on every opening rather than once, so they reflect deletions made
        // since the menu was last opened.
        mapTilesMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Initialise the elevation cache directory before listing the
                // managed directories.
                MapTileCache.elevationDirectory();
                // The label shows the parent of the first managed directory plus a separator. For
                // example, a first directory cache/tiles shows cache followed by the separator.
                List<Path> dirs = MapTileCache.managedDirectories();
                locationLabel.setText(dirs.isEmpty()
                        ? "No tile cache in use yet"
                        : dirs.get(0).getParent() + File.separator);
                // Placeholders appear immediately and are replaced when the worker finishes; the
                // menu stays usable in the meantime.
                sizeLabel.setText("Measuring size...");
                elevationSizeLabel.setText("Terrain elevation: measuring...");
                buildingSizeLabel.setText("3D building data: measuring...");
                // The three sizes are measured off the event thread and returned in a fixed order
                // (map tiles, elevation, building data), which the indexes in done() rely on.
                new SwingWorker<long[], Void>() {
                    @Override
                    protected long[] doInBackground() {
                        return new long[] { MapTileCache.mapTileBytes(),
                                MapTileCache.elevationBytes(),
                                MapTileCache.buildingDataBytes() };
                    }

                    @Override
                    protected void done() {
                        try {
                            long[] sizes = get();
                            // These fields are written only in done(), on the event thread. The
                            // confirmation questions quote them instead of measuring again.
                            cachedTileCacheBytes = sizes[0];
                            cachedElevationBytes = sizes[1];
                            cachedBuildingDataBytes = sizes[2];
                            sizeLabel.setText("Map tiles: "
                                    + MapTileCache.formatBytes(cachedTileCacheBytes));
                            elevationSizeLabel.setText("Terrain elevation: "
                                    + MapTileCache.formatBytes(cachedElevationBytes));
                            buildingSizeLabel.setText("3D building data: "
                                    + MapTileCache.formatBytes(cachedBuildingDataBytes));
                        } catch (Exception ex) {
                            // On failure the cached fields keep their earlier values, so later
                            // questions quote those.
                            sizeLabel.setText("Size unavailable");
                            elevationSizeLabel.setText("");
                            buildingSizeLabel.setText("");
                        }
                    }
                }.execute();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        JMenuItem cleanUpItem = new JMenuItem("Clean up...");
        // The same byte limit appears in the tooltip and in the clean-up question. Changing one
        // without the other makes them disagree.
        cleanUpItem.setToolTipText("If map and terrain tiles together take more than "
                + MapTileCache.formatBytes(524288000L)
                + ", delete the oldest tiles until they fit. Below that, nothing is deleted.");
        // The question quotes map plus elevation bytes because the clean-up covers both tile
        // kinds. If the item is clicked before measuring finishes, the figure comes from the last
        // finished measurement, or is zero.
        cleanUpItem.addActionListener(e -> runTileCacheJob(
                "Clean up map tile cache",
                "Shrink map and terrain tiles to "
                        + MapTileCache.formatBytes(524288000L)
                        + " by deleting the\noldest tiles?\n\nCurrently using "
                        + MapTileCache.formatBytes(cachedTileCacheBytes + cachedElevationBytes)
                        + ".\nNothing is deleted if the cache is already smaller than that."
                        + "\nRemoved tiles are downloaded again when they are next shown.",
                MapTileCache::cleanUp));
        mapTilesMenu.add(cleanUpItem);

        JMenuItem deleteItem = new JMenuItem("Delete map tile cache");
        // Only the map tile total is quoted here, unlike the clean-up question, because this
        // deletion covers background tiles alone.
        deleteItem.addActionListener(e -> runTileCacheJob(
                "Delete map tile cache",
                "Delete every cached background tile?\n\nCurrently using "
                        + MapTileCache.formatBytes(cachedTileCacheBytes)
                        + ".\nThe map background keeps working; the tiles are downloaded again as they are shown.",
                MapTileCache::deleteAll));
        mapTilesMenu.add(deleteItem);

        JMenuItem deleteElevationItem = new JMenuItem("Delete terrain elevation cache");
        deleteElevationItem.setToolTipText("Height data the 3D viewer uses for the terrain");
        deleteElevationItem.addActionListener(e -> runTileCacheJob(
                "Delete terrain elevation cache",
                "Delete the cached terrain elevation tiles?\n\nCurrently using "
                        + MapTileCache.formatBytes(cachedElevationBytes)
                        + ".\nThey are downloaded again the next time the 3D viewer shows terrain.",
                MapTileCache::deleteElevationData));
        mapTilesMenu.add(deleteElevationItem);

        // The buildings and trees the 3D viewer fetched from OpenStreetMap.
        mapTilesMenu.addSeparator();
        JMenuItem deleteBuildingsItem = new JMenuItem("Delete 3D building data cache");
        deleteBuildingsItem.setToolTipText("Buildings and trees the 3D viewer downloaded from OpenStreetMap");
        deleteBuildingsItem.addActionListener(e -> runTileCacheJob(
                "Delete 3D building data cache",
                "Delete the cached 3D buildings and trees?\n\nCurrently using "
                        + MapTileCache.formatBytes(cachedBuildingDataBytes)
                        + ".\nThey are downloaded again from OpenStreetMap the next time the 3D viewer loads them.",
                MapTileCache::deleteBuildingData));
        mapTilesMenu.add(deleteBuildingsItem);
        return mapTilesMenu;
    }

    /**
     * The shared confirm-and-run pattern of the tile cache menu items: ask
     * (headless reads as yes), delete on a background thread, report the outcome
     * and log it. Used for the whole-cache clean-up as well as the three
     * per-layer deletions.
     */
    private void runTileCacheJob(String title, String question,
            Supplier<MapTileCache.CleanUpResult> job) {
        // Non-interactive runs skip the question and proceed as if yes had been chosen. In a
        // dialog, choosing No or closing it ends the method here.
        int answer = !isInteractive() ? JOptionPane.YES_OPTION
                : JOptionPane.showConfirmDialog(this, question,
                        title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) return;

        // job.get() runs on a worker thread, so the supplied method must not touch Swing
        // components.
        new SwingWorker<MapTileCache.CleanUpResult, Void>() {
            @Override
            protected MapTileCache.CleanUpResult doInBackground() {
                return job.get();
            }

            @Override
            protected void done() {
                try {
                    MapTileCache.CleanUpResult result = get();
                    // The message is built from the three result values. For example, a clean-up
                    // below the limit gives "0 files deleted, " followed by the formatted freed
                    // and remaining sizes.
                    String message = result.filesDeleted() + " files deleted, "
                            + MapTileCache.formatBytes(result.bytesFreed()) + " freed. "
                            + "The cache now holds " + MapTileCache.formatBytes(result.bytesRemaining()) + ".";
                    // Every outcome is logged to the info area; the dialog appears only in
                    // interactive sessions.
                    infoTextArea.append("\n" + message);
                    if (isInteractive()) {
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this, message, title,
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception ex) {
                    // A job that threw is reported only in the info area, with no dialog, even in
                    // interactive sessions.
                    infoTextArea.append("\nCould not clean the map tile cache: " + ex.getMessage());
                }
            }
        }.execute();
    }
    
    private void showLicenseDialog() {
        // With no license stored, this method only offers to add one and returns without building
        // the information dialog.
        SignedLicense currentLicense = licenseManager.getCurrentLicense();

        if (currentLicense == null) {
            // Non-interactive sessions take the yes branch and go straight to
            // processNewLicenseFile.
            int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
                    "No license is currently stored.\nWould you like to add one now?",
                    "No License Found", JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                // Its boolean result is not used here; the method returns either way.
                licenseManager.processNewLicenseFile(this);
            }
            return;
        }

        // Modal with a fixed 450 by 220 size and centred on the frame, so setVisible at the end
        // blocks until the dialog is closed.
        JDialog dialog = new JDialog(this, "License Information", true);
        dialog.setSize(450, 220);
        dialog.setLocationRelativeTo(this);
        dialog.setLayout(new BorderLayout(10, 10));

        // Two rows by two columns, filled row by row, so the order of the adds below pairs each
        // title with its value.
        JPanel infoPanel = new JPanel(new GridLayout(2, 2, 5, 5));
        infoPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        JLabel licenseeTitleLabel = new JLabel("Licensed To:");
        licenseeTitleLabel.setFont(licenseeTitleLabel.getFont().deriveFont(Font.BOLD));
        JLabel expiryTitleLabel = new JLabel("Expires On:");
        expiryTitleLabel.setFont(expiryTitleLabel.getFont().deriveFont(Font.BOLD));
        JLabel licenseeValueLabel = new JLabel(currentLicense.getLicense().getLicensee());
        // The pattern gives weekday, full month name, day and four-digit year in the default
        // locale. The change button reuses the same formatter.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d, yyyy");
        JLabel expiryValueLabel = new JLabel(sdf.format(currentLicense.getLicense().getExpirationDate()));

        infoPanel.add(licenseeTitleLabel);
        infoPanel.add(licenseeValueLabel);
        infoPanel.add(expiryTitleLabel);
        infoPanel.add(expiryValueLabel);

        JPanel mainButtonPanel = new JPanel(new BorderLayout());
        JPanel rightButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton changeButton = new JButton("Change License...");
        JButton closeButton = new JButton("Close");
        rightButtonPanel.add(changeButton);
        rightButtonPanel.add(closeButton);

        JPanel leftButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton removeButton = new JButton("Remove License");
        leftButtonPanel.add(removeButton);
        
        mainButtonPanel.add(leftButtonPanel, BorderLayout.WEST);
        mainButtonPanel.add(rightButtonPanel, BorderLayout.EAST);

        closeButton.addActionListener(e -> dialog.dispose());
        // The labels are refreshed in place only when processNewLicenseFile reports success; the
        // dialog stays open either way.
        changeButton.addActionListener(e -> {
            boolean success = licenseManager.processNewLicenseFile(this);
            if (success) {
                // The new values are read back through getCurrentLicense rather than from the
                // chosen file.
                SignedLicense newLicense = licenseManager.getCurrentLicense();
                licenseeValueLabel.setText(newLicense.getLicense().getLicensee());
                expiryValueLabel.setText(sdf.format(newLicense.getLicense().getExpirationDate()));
            }
        });
        
        removeButton.addActionListener(e -> {
            // Parented to the license dialog so the confirmation appears above it.
            int choice = JOptionPane.showConfirmDialog(dialog,
                    "Are you sure you want to remove the current license?\n" +
                    "The application will require a license key on the next startup.",
                    "Confirm License Removal",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) {
                licenseManager.removeLicense();
                JOptionPane.showMessageDialog(dialog,
                        "License has been removed.\nYou will be prompted for a new license on the next startup.",
                        "Success",
                        JOptionPane.INFORMATION_MESSAGE);
                // The dialog closes after removal because its labels still describe the removed
                // license.
                dialog.dispose();
            }
        });
        
        dialog.add(infoPanel, BorderLayout.CENTER);
        dialog.add(mainButtonPanel, BorderLayout.SOUTH);
        dialog.setVisible(true);
    }
    
    private void selectAndStoreMatsimJar() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Select MATSim Executable JAR");
        // The filter only narrows the listing. The chooser keeps its default accept-all choice, so
        // the stored path may name any file.
        fileChooser.setFileFilter(new FileNameExtensionFilter("Executable JAR Files (*.jar)", "jar"));

        if (matsimJarPath != null) {
            // Preselects the previously stored JAR so the chooser opens in its folder.
            fileChooser.setSelectedFile(new File(matsimJarPath));
        }

        int userSelection = fileChooser.showOpenDialog(this);

        // Cancelling or an error result leaves the field, the preference and the labels unchanged.
        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File selectedJar = fileChooser.getSelectedFile();
            // Stored as an absolute path, so it does not depend on the working directory of a
            // later start.
            this.matsimJarPath = selectedJar.getAbsolutePath();
            prefs.put("matsimJarPath", this.matsimJarPath);
            JOptionPane.showMessageDialog(this, "MATSim JAR path set to:\n" + this.matsimJarPath, "Path Set", JOptionPane.INFORMATION_MESSAGE);
            
            // Both labels are refreshed after the field is assigned, so they read the new path.
            updateMatsimJarLabel();
            updateCustomJarLabel();
        }
    }
    
    private void setupAppearanceMenu(JMenuItem appearanceMenu) {
        ButtonGroup themeGroup = new ButtonGroup();
        
        LookAndFeel currentLaf = UIManager.getLookAndFeel();
        String currentTheme;
        // Any look and feel other than FlatLaf collapses to "SYSTEM_DEFAULT". With such a theme,
        // or with a FlatLaf theme other than these two, neither radio item starts selected.
        if (currentLaf instanceof FlatLaf) {
            currentTheme = currentLaf.getClass().getName();
        } else {
            currentTheme = "SYSTEM_DEFAULT";
        }

        JRadioButtonMenuItem darkThemeItem = new JRadioButtonMenuItem("Dark");
        darkThemeItem.setSelected(currentTheme.equals("com.formdev.flatlaf.FlatDarkLaf"));
        darkThemeItem.addActionListener(e -> applyTheme("com.formdev.flatlaf.FlatDarkLaf"));
        // The shared ButtonGroup keeps at most one theme item selected at a time.
        themeGroup.add(darkThemeItem);
        appearanceMenu.add(darkThemeItem);

        JRadioButtonMenuItem lightThemeItem = new JRadioButtonMenuItem("Light");
        lightThemeItem.setSelected(currentTheme.equals("com.formdev.flatlaf.FlatLightLaf"));
        lightThemeItem.addActionListener(e -> applyTheme("com.formdev.flatlaf.FlatLightLaf"));
        themeGroup.add(lightThemeItem);
        appearanceMenu.add(lightThemeItem);
    }

    /** Menu. Selection takes effect at once; the value is remembered for the next start. */
    private void setupLayerDesignMenu(JMenu menu) {
        ButtonGroup group = new ButtonGroup();
        // One item is created per enum constant in declaration order, labelled by its label field.
        // The item for the current layerDesign starts selected.
        for (LayerRowBorders.Design design : LayerRowBorders.Design.values()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(design.label);
            item.setSelected(design == layerDesign);
            // Each lambda captures its own loop constant, so each item applies the design it was
            // created for.
            item.addActionListener(e -> setLayerDesign(design));
            group.add(item);
            menu.add(item);
        }
    }

    /** Restyles the rows and remembers the choice for the next start. */
    void setLayerDesign(LayerRowBorders.Design design) {
        // Stored by the enum's name(). At construction that string is fed to Design.parse, which
        // receives null when nothing has been stored yet.
        prefs.put("layer_design", design.name());
        applyLayerDesign(design);
    }

    /**
     * Restyles the rows now, without storing the choice.
     */
    void applyLayerDesign(LayerRowBorders.Design design) {
        // Assigned before the rebuild, so anything reading layerDesign during rebuildLayerControls
        // sees the new design.
        layerDesign = design;
        rebuildLayerControls();
    }

    private void applyTheme(String themeIdentifier) {
        try {
            String lafClassName = themeIdentifier;
            // "SYSTEM_DEFAULT" resolves to the platform's look and feel class. The identifier
            // itself is what gets stored, so the preference never holds a platform-specific class
            // name.
            if ("SYSTEM_DEFAULT".equals(themeIdentifier)) {
                lafClassName = UIManager.getSystemLookAndFeelClassName();
            }
            // An unknown or unloadable class name throws here. The remaining steps are then
            // skipped and the preference is not written.
            UIManager.setLookAndFeel(lafClassName);
            applyUiTuning();
            // Reinstalls UI delegates across this frame's component tree; without it, existing
            // components keep painting with the old theme.
            SwingUtilities.updateComponentTreeUI(this);
            updateOtherWindowsToTheme();
            networkPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor")));

            // Only FlatDarkLaf counts as dark; the light theme and the system default both get the
            // light background.
            if (UIManager.getLookAndFeel() instanceof FlatDarkLaf) {
                networkPanel.setBackgroundColor(DEFAULT_DARK_BG);
            } else {
                networkPanel.setBackgroundColor(DEFAULT_LIGHT_BG);
            }
            // Written last, so only a theme whose every step succeeded is remembered for the next
            // start.
            prefs.put("theme", themeIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Failed to apply the selected theme: " + e.getMessage(), "Theme Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
