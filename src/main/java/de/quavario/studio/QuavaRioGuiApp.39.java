/*
 * Saves and reopens the whole session as a single project bundle. Saving confirms an empty or
 * existing target, then a background worker runs one export task per data layer into a temporary
 * directory, adds the assignment settings, zips the directory into the chosen file and always
 * deletes the temporary directory. Progress goes to the info text area through publish and
 * process. Opening asks before replacing loaded data, then resets the session and unpacks the
 * bundle. Static helpers build unique, sanitised export names and copy source files, including
 * shapefile companions. The static interactive flag and the agent-load flag decide whether dialogs
 * appear and whether layers are replaced in place.
 */
package de.quavario.studio;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.assignment.AssignmentDialog;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.transit.TransitManager;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	private QuavaRioPanel networkPanel;
	private AnnotationManager annotationManager;
	private JTextArea infoTextArea;
	private JMenuItem scenarioNameLabel;
	/**
	 * The lambda reads infoTextArea when it is called, not when the field is initialised, so
	 * messages sent before the text area exists are dropped instead of failing.
	 */
	final LoadGate loadGate = new LoadGate(msg -> {
		if (infoTextArea != null) infoTextArea.append(msg);
	});

	/** Removes a trailing ".shp" or ".gpkg" extension (case-insensitive); other names are returned unchanged. */
	private static String stripGeoExtension(String fileName) {
		if (fileName == null) return "";
		int dot = fileName.lastIndexOf('.');
		// A name with no dot, or whose only dot is the first character, is returned as is;
		// "roads.SHP" becomes "roads", and "roads.csv" stays unchanged.
		if (dot <= 0) return fileName;
		String ext = fileName.substring(dot + 1).toLowerCase();
		return !ext.equals("shp") && !ext.equals("gpkg") ? fileName : fileName.substring(0, dot);
	}

	/**
	 * Hands out export file names that are unique within one export, ignoring case: claiming "net"
	 * with ".xml" three times gives "net.xml", "net_2.xml", "net_3.xml", and a later "NET.xml"
	 * would become "NET_2.xml".
	 */
	static final class ExportFileNames {
		private final Set<String> taken = new LinkedHashSet<>();
		String allocate(String prefix, String rawName, String extension) {
			return claim(prefix + sanitizeFileBaseName(rawName), extension);
		}
		String claim(String base, String extension) {
			String candidate = base + extension;
			int n = 2;
			// Set.add returns false for a name already taken, so the suffix counter keeps rising
			// until a free lowercase form is found.
			while (!taken.add(candidate.toLowerCase(Locale.ROOT))) {
				candidate = base + "_" + n + extension;
				n++;
			}
			return candidate;
		}
	}

	@FunctionalInterface
	private interface CsvLayerWriter {
		void writeTo(File target) throws IOException;
	}

	private static String sanitizeFileBaseName(String name) {
		if (name == null) return "polygons";
		// Runs of characters outside letters, digits, dot, underscore and dash each become one
		// underscore; then leading underscores and dots and trailing underscores are cut, so "  My
		// Zones (v2)" becomes "My_Zones_v2".
		String base = name.trim().replaceAll("[^a-zA-Z0-9._-]+", "_");
		base = base.replaceAll("^[_.]+", "").replaceAll("_+$", "");
		// Null, or a name that sanitises to nothing such as "???", falls back to "polygons".
		return base.isEmpty() ? "polygons" : base;
	}

	/**
	 * Static, so one setting covers every window; the system property quavario.noDialogs set
	 * to "true" starts the app with confirmations skipped.
	 */
	private static boolean interactive = !Boolean.getBoolean("quavario.noDialogs");

	public static void setInteractive(boolean value) {
		interactive = value;
	}

	public static boolean isInteractive() {
		return interactive;
	}

	private boolean agentDrivenLoad = false;

	public void setAgentDrivenLoad(boolean active) {
		agentDrivenLoad = active;
	}

	public boolean isAgentDrivenLoad() {
		return agentDrivenLoad;
	}

	/**
	 * True only during an agent-driven load when exactly one layer of that kind exists, so that
	 * layer is the one to replace.
	 */
	private boolean agentReplacesTheOnlyLayer(int layersOfThisKind) {
		return agentDrivenLoad && layersOfThisKind == 1;
	}

	/**
	 * True when an agent-driven network load may replace the current network in place: exactly one
	 * network layer with data, no events layers, and at most one transit and one counts layer with data.
	 */
	public boolean agentNetworkLoadReplacesInPlace() {
		if (agentDrivenLoad && editNetworkHasData()) {
			if (networkPanel.getNetworkLayers().size() != 1) return false;
			if (!networkPanel.getEventsLayers().isEmpty()) return false;
			return countWithData(networkPanel.getTransitLayers(), TransitManager::hasData) <= 1
					&& countWithData(networkPanel.getCountsLayers(), CountsManager::hasData) <= 1;
		}
		return false;
	}

	/**
	 * Counts the layers the predicate accepts; an empty iterable gives 0.
	 */
	private static <T> int countWithData(Iterable<T> layers, Predicate<T> hasData) {
		int n = 0;
		for (T layer : layers) {
			if (hasData.test(layer)) n++;
		}
		return n;
	}

	/**
	 * Performs a dry run of the export planning into a scratch task list with the final flag false
	 * and returns only the names collected.
	 */
	public List<String> plannedExportFileNames(File directory) {
		List<String> names = new ArrayList<>();
		buildExportTasks(directory, names, new ArrayList<>(), false);
		return names;
	}

	private void writeCsvFromMemory(CsvLayerWriter layer, File target, String layerLabel, File missingSource)
			throws IOException {
		// The message is appended only after writeTo returns; if writing throws, the exception
		// propagates and nothing is reported.
		layer.writeTo(target);
		String where = missingSource == null ? "it was never loaded from a file"
				: "\"" + missingSource.getAbsolutePath() + "\" is no longer there";
		String message = "\nSaved " + layerLabel + " as " + target.getName() + " from the rows in memory, because "
				+ where + ".";
		// Queued with invokeLater so the text area is touched on the event thread even when this
		// runs inside the save worker.
		SwingUtilities.invokeLater(() -> infoTextArea.append(message));
	}

	private static String bundleNameForCsv(String stem, File src) {
		return bundleNameForCsv(stem, src, "");
	}

	/** Builds the bundle file name, keeping a ".csv.gz" or ".csv.zst" compression suffix of the source. */
	private static String bundleNameForCsv(String stem, File src, String tag) {
		// The match ignores case but the suffix written is lowercase: stem "legs", tag "_b" and
		// source "Trips.CSV.GZ" give "legs_b.csv.gz".
		String lower = src.getName().toLowerCase();
		if (lower.endsWith(".csv.gz")) return stem + tag + ".csv.gz";
		if (lower.endsWith(".csv.zst")) return stem + tag + ".csv.zst";
		return stem + tag + ".csv";
	}

	private static String getExtension(String fileName) {
		int idx = fileName.lastIndexOf('.');
		// Returns the text after the last dot without the dot, so "a.tar.gz" gives "gz" and
		// "README" gives an empty string.
		return idx < 0 ? "" : fileName.substring(idx + 1);
	}

	private static void copyFile(File src, File dst) throws IOException {
		if (isSameFile(src, dst)) return; // already there — copying onto itself would truncate
		// try-with-resources closes both streams, flushing the buffered output even if a read
		// fails part way.
		try (InputStream in = new BufferedInputStream(new FileInputStream(src), 64 * 1024);
			 OutputStream out = new BufferedOutputStream(new FileOutputStream(dst), 64 * 1024)) {
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
	}

	private static boolean isSameFile(File src, File dst) {
		try {
			// If either file is missing they cannot be the same file, and Files.isSameFile would
			// throw for a missing path.
			if (!src.exists() || !dst.exists()) return false;
			return Files.isSameFile(src.toPath(), dst.toPath());
		} catch (IOException e) {
			// When the file system cannot compare them, equal absolute paths are treated as the
			// same file.
			return src.getAbsoluteFile().equals(dst.getAbsoluteFile());
		}
	}

	private static void copyShapefileSiblings(File shpFile, File dstDir, String dstBase) throws IOException {
		File dir = shpFile.getParentFile();
		// A bare file name with no parent directory has no siblings to look up.
		if (dir == null) return;
		String srcName = shpFile.getName();
		int dot = srcName.lastIndexOf('.');
		if (dot < 0) return;
		String srcBase = srcName.substring(0, dot);
		File[] siblings = dir.listFiles((d, name) -> {
			// Keeps names that start with the shapefile's base name (ignoring case), then a dot,
			// then one of the listed companion extensions; for "Roads.shp", "roads.DBF" and
			// "Roads.shp.xml" match but "Roads2.dbf" does not.
			if (!name.regionMatches(true, 0, srcBase, 0, srcBase.length())) return false;
			if (name.length() <= srcBase.length()) return false;
			if (name.charAt(srcBase.length()) != '.') return false;
			String ext = name.substring(srcBase.length()).toLowerCase();
			return Arrays.asList(".shx", ".dbf", ".prj", ".sbn", ".sbx", ".fbn", ".fbx",
					".ain", ".aih", ".ixs", ".mxs", ".atx", ".cpg", ".qix", ".qpj", ".shp.xml").contains(ext);
		});
		// listFiles returns null when the directory cannot be read.
		if (siblings == null) return;
		for (File s : siblings) {
			// The extension keeps its on-disk case, so with dstBase "net" the file "roads.DBF" is
			// copied as "net.DBF".
			String ext = s.getName().substring(srcBase.length());
			if (".shp".equalsIgnoreCase(ext)) continue;
			copyFile(s, new File(dstDir, dstBase + ext));
		}
	}

	boolean hasAnythingToSave() {
		// True when any layer kind holds data; optional managers are checked for null first, and
		// train states count only once their maximum time is positive.
		return networkPanel.hasAnyNetworkData()
				|| networkPanel.hasAnyPopulationData()
				|| networkPanel.hasAnyTripsData()
				|| networkPanel.hasAnyLegsData()
				|| (networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData())
				|| networkPanel.hasAnyCountsData()
				|| networkPanel.hasAnyXyTimeData()
				|| (networkPanel.getNetworkComparisonManager() != null && (networkPanel.getNetworkComparisonManager().isAReady() || networkPanel.getNetworkComparisonManager().isBReady()))
				|| (annotationManager != null && annotationManager.hasData())
				|| networkPanel.hasAnyEventsData()
				|| (networkPanel.getTrainStatesManager() != null && networkPanel.getTrainStatesManager().getMaxTime() > 0)
				|| networkPanel.hasAnyFacilitiesData()
				|| networkPanel.hasAnyTransitData()
				|| networkPanel.hasAnyDrtAreaData()
				|| networkPanel.hasAnyDrtStopsData()
				|| networkPanel.hasAnyVehiclesData()
				|| networkPanel.hasAnyPersonsCsvData()
				|| (networkPanel.getDrtDataRegistry() != null && networkPanel.getDrtDataRegistry().hasData());
	}

	void saveProjectFile() {
		// Without dialogs, an empty project is saved without asking.
		if (!hasAnythingToSave() && isInteractive()) {
			int c = JOptionPane.showConfirmDialog(
					this,
					"No scenario data appears to be loaded. Save an empty project file anyway?",
					"Empty Scenario", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (c != JOptionPane.YES_OPTION) return;
		}

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Save Project File");
		fc.setFileFilter(new FileNameExtensionFilter("QuavaRio Project File (*.msproj)", "msproj"));
		String defaultName = "project";
		// The scenario name becomes the default file name unless it is blank or the placeholder
		// "Not set".
		if (scenarioNameLabel != null && scenarioNameLabel.getText() != null
				&& !scenarioNameLabel.getText().equals("Not set") && !scenarioNameLabel.getText().isEmpty()) {
			defaultName = scenarioNameLabel.getText();
		}
		fc.setSelectedFile(new File(defaultName + ".msproj"));

		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File chosen = fc.getSelectedFile();
		// The check ignores case: "plan" becomes "plan.msproj" while "plan.MSPROJ" is kept.
		if (!chosen.getName().toLowerCase().endsWith(".msproj")) {
			chosen = new File(chosen.getAbsolutePath() + ".msproj");
		}
		final File targetFile = chosen;

		if (targetFile.exists()) {
			int c = JOptionPane.showConfirmDialog(
					this,
					"File already exists:\n" + targetFile.getAbsolutePath() + "\n\nOverwrite?",
					"Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (c != JOptionPane.YES_OPTION) return;
		}

		SwingWorker<String, String> worker = new SwingWorker<String, String>() {
			@Override
			protected String doInBackground() throws Exception {
				// All layers are written into a fresh temporary directory first, and only the
				// finished directory is zipped into the target.
				Path tempDir = Files.createTempDirectory("mstudio_project_");
				try {
					File tmp = tempDir.toFile();
					List<Runnable> exportTasks = new ArrayList<>();
					List<String> taskNames = new ArrayList<>();
					// The two lists are filled in step, so taskNames.get(i) labels
					// exportTasks.get(i).
					buildExportTasks(tmp, taskNames, exportTasks, true);
					File assignmentSettingsFile = new File(tmp, "assignment_settings.bin");
					exportTasks.add(() -> AssignmentDialog.saveSettingsToFile(assignmentSettingsFile));
					taskNames.add("assignment_settings.bin");

					int total = exportTasks.size();
					for (int i = 0; i < total; i++) {
						// Cancellation is checked only between tasks; a task already running
						// completes first.
						if (isCancelled()) {
							return null;
						}
						String msg = "Writing " + taskNames.get(i) + " (" + (i + 1) + "/" + total + ")...";
						publish(msg);
						// publish feeds process on the event thread, while the "message" property
						// change reaches listeners registered on the worker.
						firePropertyChange("message", null, msg);
						exportTasks.get(i).run();
					}

					if (isCancelled()) {
						return null;
					}

					String packMsg = "Packing project bundle...";
					publish(packMsg);
					firePropertyChange("message", null, packMsg);
					QuavaRioGuiApp.zipDirectoryContents(tmp, targetFile);
				} finally {
					// Runs on success, cancellation and failure alike, since the early returns and
					// exceptions all leave through this finally block.
					QuavaRioGuiApp.deleteRecursively(tempDir.toFile());
				}
				return "Project saved to: " + targetFile.getAbsolutePath();
			}

			@Override
			protected void process(List<String> chunks) {
				for (String msg : chunks) infoTextArea.append("\n" + msg);
			}

			@Override
			protected void done() {
				try {
					// done runs on the event thread; after a cancel the target file is deleted so
					// no half-written bundle remains.
					if (isCancelled()) {
						infoTextArea.append("\nProject saving cancelled by user.");
						if (targetFile.exists()) targetFile.delete();
						return;
					}

					// get rethrows a failure from doInBackground wrapped in an ExecutionException,
					// which the catch unwraps to show the real cause.
					String msg = get();
					infoTextArea.append("\n" + msg);
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, msg, "Project Saved", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ex) {
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					cause.printStackTrace();
					JOptionPane.showMessageDialog(
							QuavaRioGuiApp.this,
							"Failed to save project file: " + cause.getMessage(),
							"Save Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
		// The dialog is built and the worker tracked before execute, and the dialog is shown last.
		JDialog progressDialog = createCancellableProgressDialog("Saving Project File", "Preparing project bundle...", worker);
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true);
	}

	void openProjectFile() {
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Open Project File");
		fc.setFileFilter(new FileNameExtensionFilter("QuavaRio Project File (*.msproj)", "msproj"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		final File sourceFile = fc.getSelectedFile();
		openProjectFile(sourceFile);
	}

	public void openProjectFile(File sourceFile) {
		// A null or missing file is ignored without any message.
		if (sourceFile == null || !sourceFile.exists()) return;

		// Confirmation is asked only when dialogs are enabled and the session already holds data.
		if (isInteractive() && hasLoadedData()) {
			int answer = JOptionPane.showConfirmDialog(this,
					"Opening a project replaces all data currently loaded in this session. Continue?",
					"Open Project File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.OK_OPTION) {
				infoTextArea.append("\nProject loading cancelled by user.");
				return;
			}
		}

		// The bundle is unpacked only as the follow-up action of the session reset, so restored
		// data never mixes with the old layers.
		resetSessionThen("Opening project " + sourceFile.getName(), () -> unpackAndRestoreProject(sourceFile));
	}
}
