/*
 * Loads legs CSVs and MATSim DRT legs and statistics CSVs into map layers and reports progress in
 * the info text area. Long reads run on a SwingWorker behind a non-modal progress dialog with a
 * Cancel button, and each worker is registered with loadGate. A load first settles its target
 * layer and reserves it, so a layer still loading never receives a second file. When the worker
 * finishes, the load releases the reservation, records the source file, sets default visibility
 * and collapses tree nodes in collapsedLayers. DRT files are routed through DrtTargetResolver,
 * which keeps a run's files in one layer and prompts when two files claim the same slot.
 */
package de.quavario.studio;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtDataRegistry.DrtMode;
import de.quavario.studio.drtFromCsv.DrtIterationStats;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.CsvImportFormat;
import de.quavario.studio.tripsLegsFromCsv.CsvImportFormatDialog;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogLegs;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener
{
	private ScenarioFilesPanel scenarioFilesPanel;
	private QuavaRioPanel networkPanel;
	private JTextArea infoTextArea;

	/**
	 * Tracks loads still running for this window; its messages go to the info area.
	 */
	final LoadGate loadGate = new LoadGate(msg -> {
		// The gate is built during field initialisation, before the text area is assigned, so
		// messages arriving that early are dropped.
		if (infoTextArea != null) infoTextArea.append(msg);
	});


	/**
	 * A legs load that finishes without being cancelled disposes this editor and clears the field,
	 * before the worker's result is checked for errors.
	 */
	private EditorDialogLegs legsDialog = null;

	// Track collapsed state of layers in the tree
	private final Set<String> collapsedLayers = new HashSet<>(Set.of(
		Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id()));

	// Layer row markers
	static final String HAS_LAYER_MENU = "quavario.layerRow.hasMenu";
	static final String LAYER_ROW_KEY = "quavario.layerRow.layerKey";
	static final String LAYER_ZOOM_BUTTON_KEY = "quavario.layerZoomButton";

	private boolean movingDataShown;

	/**
	 * Test hooks: the layer choice and the layer name used instead of dialogs.
	 * Null outside a test.
	 */
	private ToIntFunction<List<?>> layerChoiceForTest;
	private String layerNameForTest;

	static final String BACKGROUND_SETTINGS_FILE_NAME = "background_settings.bin";

	/**
	 * Detects the CSV format of {@code file}; asks the user when the columns are not the default ones
	 * and the session is interactive.
	 *
	 * @return the format to parse {@code file} with, or null when the loading should abort
	 */
	private CsvImportFormat csvImportFormatFor(File file, String kind)
	{
		CsvImportFormat detected;
		try
		{
			detected = CsvImportFormat.detect(file);
		}
		catch (IOException e)
		{
			return CsvImportFormat.DEFAULT;
		}
		if (detected.usesDefaultColumns() || !isInteractive())
		{
			return detected;
		}
		return CsvImportFormatDialog.ask(this, file, detected, kind);
	}

	/**
	 * Every exit runs onCompletion exactly once: the format dialog cancelled, the option dialog
	 * cancelled, or the worker's done() finishing in any state. Once the target is settled, the
	 * method returns at once after showing a non-modal progress dialog.
	 */
	public void loadLegsFile(File file, Runnable onCompletion)
	{
		CsvImportFormat csvFormat = csvImportFormatFor(file, "Legs");
		if (csvFormat == null)
		{
			infoTextArea.append("\nLoading legs from " + file.getName() + " cancelled.");
			if (onCompletion != null) onCompletion.run();
			return;
		}

		// Picking "Add as new layer" or "Replace" keeps 1, so the target is loaded with its
		// existing legs cleared; only "Merge" sets 0.
		int choice = 1; // 1 = load and clear existing legs, 0 = merge
		// The target layer is looked up again from the panel after this choice rather than reusing
		// this reference.
		LegsLayerManager current = networkPanel.getLegsLayerManager();

		// A layer that is still loading never receives another file.
		if (current != null && current.isLoading())
		{
			// A layer that is still loading is never offered for merge or replace; the file always
			// gets a fresh layer without a dialog.
			infoTextArea.append("\nLegs layer " + current.getDisplayName() + " is still loading; " + file.getName() + " goes into a new layer.");
			addLegsLayerFor(file);
		}
		else if (current != null && !current.getRawLegs().isEmpty())
		{
			// The option dialog appears only when the current layer already holds legs; an empty
			// or absent layer is loaded into directly with choice 1.
			if (!isInteractive())
			{
				// No dialog without interaction: always a new layer.
				addLegsLayerFor(file);
			}
			else
			{
			JPanel dialogPanel = new JPanel(new GridLayout(0, 1, 5, 5));
			dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			dialogPanel.add(new JLabel("Legs are already loaded. How to proceed?"));

			JRadioButton newLayerRadio = new JRadioButton("Add as new layer", true);
			JRadioButton mergeRadio = new JRadioButton("Merge into layer " + networkPanel.getLegsLayerManager().getDisplayName());
			JRadioButton replaceRadio = new JRadioButton("Replace layer " + networkPanel.getLegsLayerManager().getDisplayName());

			ButtonGroup group = new ButtonGroup();
			group.add(newLayerRadio);
			group.add(mergeRadio);
			group.add(replaceRadio);

			dialogPanel.add(newLayerRadio);
			dialogPanel.add(mergeRadio);
			dialogPanel.add(replaceRadio);

			int result = JOptionPane.showConfirmDialog(this, dialogPanel, "Load Legs Option", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// No load has been reserved yet, so cancelling here has nothing to release and only
			// reports completion.
			if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
			{
				if (onCompletion != null) onCompletion.run();
				return;
			}

			if (newLayerRadio.isSelected())
			{
				addLegsLayerFor(file);
			}

			choice = mergeRadio.isSelected() ? 0 : 1;
			}
		}

		LegsLayerManager legsTarget = networkPanel.getLegsLayerManager();
		// Naming and the recorded CRS apply only when loading or replacing, so a merge keeps the
		// existing layer's name and CRS.
		if (choice != 0 && legsTarget != null)
		{
			// Name the layer after the file while it still has an automatic name,
			// then apply the recorded name for this file.
			adoptFileNameIfAutoNamed(legsTarget.getName(), legsTarget::setName,
					() -> legsLayerNameFor(file, legsTarget));
			// This runs after the automatic-name adoption, so a name recorded for this file
			// overrides the file-derived one.
			renameToRecordedName(file, legsTarget::getName, legsTarget::setName);

			// A CRS recorded for this file is expected as a user choice.
			String recordedCrs = recordedCrsFor(file);
			if (recordedCrs != null)
			{
				legsTarget.layerCrs().expect(recordedCrs, LayerCrs.Source.USER);
			}
		}

		// Mark the target layer as loading until the worker is done.
		Runnable endLoadReservation = legsTarget != null
				? legsTarget.reserveLoad()
				: () -> {};

		// An effectively final copy of choice is needed because the anonymous worker reads it.
		int finalChoice = choice;

		String operationVerb = finalChoice == 0 ? "Merging" : "Loading";
		infoTextArea.append("\n" + operationVerb +" legs from: " + file.getName()+"...");

		// Show progress dialog
		JDialog progressDialog = new JDialog(this, operationVerb+ " Legs", false);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JLabel progressLabel = new JLabel("Reading file...");
		JButton cancelButton = new JButton("Cancel");

		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(progressLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(cancelButton);
		panel.add(bottomPanel, BorderLayout.SOUTH);

		progressDialog.add(panel);
		progressDialog.pack();
		// The height comes from pack(); only the width is raised to at least 400 pixels so
		// progress text has room.
		progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
		progressDialog.setLocationRelativeTo(this);
		// Closing from the title bar does nothing; the dialog goes away only through done(), so it
		// cannot vanish while the worker still runs.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		SwingWorker<Void, String> worker = new SwingWorker<>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				boolean clearExisting = (finalChoice == 1);
				// Progress lines are published to the event thread, and the loader polls
				// isCancelled so a cancel stops the read.
				legsTarget.loadLegs(file, csvFormat, clearExisting, line -> publish(line), this::isCancelled);
				return null;
			}

			@Override
			protected void process(List<String> chunks)
			{
				// Published lines arrive in batches; only the newest one is shown, since earlier
				// ones are already stale.
				if (!chunks.isEmpty())
				{
					String msg = chunks.get(chunks.size() - 1);
					progressLabel.setText(msg);
				}
			}

			@Override
			protected void done()
			{
				// The dialog is disposed and the reservation released before any check, so
				// cancelled and failed loads also free the layer.
				progressDialog.dispose();
				endLoadReservation.run();
				try
				{
					// A cancelled worker's get() would throw, so cancellation is reported here;
					// the return still passes through finally and runs onCompletion.
					if (isCancelled()) {
						infoTextArea.append("\nLeg loading cancelled by user.");
						return;
					}
					if (QuavaRioGuiApp.this.legsDialog != null) {
						QuavaRioGuiApp.this.legsDialog.dispose();
						QuavaRioGuiApp.this.legsDialog = null;
					}
					get(); // Check for exceptions
					// get() above throws if loading failed, so the success message and layer setup
					// happen only for a completed load.
					int zonesCount = legsTarget.getZones().size();
					infoTextArea.append("\nLegs " + (finalChoice == 0 ? "merged" : "loaded") + " successfully. Zones created: " + zonesCount);

					// Anchor the layer to this file and show its name in the sidebar.
					LegsLayerManager loadedLegs = legsTarget;
					// The layer is tied to its source file, and the sidebar entry is named from
					// the layer, so a later load of another file shows as a separate entry.
					loadedLegs.setSourceFile(file);
					if (scenarioFilesPanel != null) {
						scenarioFilesPanel.setFile(legsFileEntryName(loadedLegs), file);
					}
					syncLegsLayerKeys();

					// The default view after a load is zones only; the flows and raw-legs nodes
					// are also collapsed in the layer tree.
					loadedLegs.setDrawZones(true);
					loadedLegs.setDrawFlows(false);
					loadedLegs.setDrawRaw(false);
					collapsedLayers.add(Layer.LayerKey.of(Layer.LayerType.LEG_FLOWS, loadedLegs.getLayerId()).id());
					collapsedLayers.add(Layer.LayerKey.of(Layer.LayerType.LEGS, loadedLegs.getLayerId()).id());

					// Controls are rebuilt before fitting so the tree reflects the new visibility
					// and collapsed state.
					rebuildLayerControls();
					networkPanel.fitToView();
					networkPanel.repaint();
				} catch (Exception ex) {
					ex.printStackTrace();
					// Exceptions from the background task reach done() wrapped by get(), so the
					// cause's message is shown when there is one.
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					String msg = "Error loading legs: " + cause.getMessage();
					infoTextArea.append("\n" + msg);
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, msg, "Load Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					if (onCompletion != null) onCompletion.run();
				}
			}
		};

		cancelButton.addActionListener(e -> {
			// cancel(true) also interrupts the worker thread; the button is disabled so a second
			// click does nothing, and done() still runs to report the cancellation.
			worker.cancel(true);
			cancelButton.setEnabled(false);
			progressLabel.setText("Cancelling...");
		});

		networkPanel.setDrawLegs(false);
		loadGate.track(worker);
		// The worker is tracked before it starts, so the gate counts it from the first moment it
		// can run.
		worker.execute();
		// The dialog is non-modal, so this call returns immediately; on the event thread done()
		// cannot run before this method returns, so the dialog is shown before it is disposed.
		progressDialog.setVisible(true);
	}


	/**
	 * Loads a MATSim DRT legs CSV ({@code *drt_legs*.csv[.gz|.zst]}) into the DRT layer its run resolves to.
	 * The mode is taken from the file name.
	 */
	private void loadDrtLegsAction()
	{
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load DRT Legs CSV");
		fc.setFileFilter(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				if (f.isDirectory()) return true;
				String name = f.getName().toLowerCase();
				// Plain, gzip and zstd variants are accepted, but only when the name contains
				// drt_legs.
				return name.contains("drt_legs") && (name.endsWith(".csv") || name.endsWith(".csv.gz") || name.endsWith(".csv.zst"));
			}

			@Override
			public String getDescription()
			{
				return "MATSim DRT legs CSV (*drt_legs*.csv[.gz|.zst])";
			}
		});

		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File file = fc.getSelectedFile();

		String mode = DrtLegsLayerManager.modeFromFileName(file.getName());
		DrtDataRegistry registry = networkPanel.getDrtDataRegistry();
		// The registry needs the polygon manager before resolving, since resolution may create a
		// new DRT layer.
		registry.setPolygonLayerManager(networkPanel.getPolygonManager());
		DrtMode drtMode = new DrtTargetResolver(registry).resolve(file, mode, DrtFileKind.LEGS);
		// Null means the resolver skipped the file or it had no target; nothing is reserved in
		// that case.
		if (drtMode == null) return;
		String finalMode = drtMode.getName();

		// Mark the layer's legs as loading until the worker is done.
		Runnable endLoadReservation = drtMode.getLegs().reserveLoad();

		infoTextArea.append("\nLoading DRT legs for '" + finalMode + "' from: " + file.getName() + "...");

		JDialog progressDialog = new JDialog(this, "Loading DRT Legs", false);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JLabel progressLabel = new JLabel("Reading file...");
		JButton cancelButton = new JButton("Cancel");

		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(progressLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(cancelButton);
		panel.add(bottomPanel, BorderLayout.SOUTH);

		progressDialog.add(panel);
		progressDialog.pack();
		progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
		progressDialog.setLocationRelativeTo(this);
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		SwingWorker<Void, String> worker = new SwingWorker<>()
		{
			@Override
			protected Void doInBackground() throws Exception
			{
				drtMode.getLegs().setPolygonLayerManager(networkPanel.getPolygonManager());
				// DRT legs are always loaded with clearing, so a file replaces the layer's legs
				// and never merges.
				drtMode.getLegs().loadLegs(file, true, line -> publish(line), this::isCancelled);
				return null;
			}

			@Override
			protected void process(List<String> chunks)
			{
				if (!chunks.isEmpty()) progressLabel.setText(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done()
			{
				progressDialog.dispose();
				endLoadReservation.run();
				try
				{
					if (isCancelled())
					{
						infoTextArea.append("\nDRT leg loading cancelled by user.");
						return;
					}
					get(); // check for exceptions
					// The legs file is recorded only after a successful load, so a cancelled or
					// failed load leaves the layer's file unchanged.
					drtMode.setLegsFile(file);
					// The freshly loaded layer becomes the active one.
					registry.setActiveLayerId(drtMode.getLayerId());

					int legs = drtMode.getLegs().getRawLegs().size();
					int zones = drtMode.getLegs().getZones().size();
					infoTextArea.append("\nDRT layer '" + finalMode + "' loaded: " + legs + " legs, " + zones + " zones.");

					recordDrtLayerFiles(drtMode);
					syncDrtCsvLayerKeys();

					// Default view: zones only.
					drtMode.setVisible(DrtDataRegistry.DrtLayerKind.ZONES, true);
					drtMode.setVisible(DrtDataRegistry.DrtLayerKind.FLOWS, false);
					drtMode.setVisible(DrtDataRegistry.DrtLayerKind.LEGS, false);
					collapsedLayers.add(Layer.LayerKey.of(Layer.LayerType.DRT_LEG_FLOWS, drtMode.getLayerId()).id());
					collapsedLayers.add(Layer.LayerKey.of(Layer.LayerType.DRT_LEGS, drtMode.getLayerId()).id());

					onDrtDataChanged();
					zoomToDrtData();
					networkPanel.repaint();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error loading DRT legs: " + ex.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		cancelButton.addActionListener(e -> worker.cancel(true));
		// The cancel action only requests cancellation; done() still runs and releases the
		// reservation.
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true);
	}

	/**
	 * Loads a MATSim DRT stats CSV ({@code *drt_vehicle_stats*} or {@code *drt_customer_stats*}) into its DRT layer. Only the last row is read.
	 */
	private void loadDrtIterationStatsAction(boolean vehicleStats)
	{
		DrtDataRegistry registry = networkPanel.getDrtDataRegistry();
		// Without a registry the action does nothing, not even opening the file chooser.
		if (registry == null) return;
		String kind = vehicleStats ? "vehicle" : "customer";
		String marker = vehicleStats ? "drt_vehicle_stats" : "drt_customer_stats";

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load DRT " + kind + " statistics CSV");
		fc.setFileFilter(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				if (f.isDirectory()) return true;
				String name = f.getName().toLowerCase();
				return name.contains(marker) && (name.endsWith(".csv") || name.endsWith(".csv.gz") || name.endsWith(".csv.zst"));
			}

			@Override
			public String getDescription()
			{
				return "MATSim DRT " + kind + " stats (*" + marker + "*.csv[.gz|.zst])";
			}
		});

		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File file = fc.getSelectedFile();

		// The mode is read from the file name using the marker followed by an underscore.
		String marker0 = marker + "_";
		String fileMode = DrtLegsLayerManager.modeFromFileName(file.getName(), marker0);

		DrtTargetResolver resolver = new DrtTargetResolver(registry);
		// This lookup only decides whether to ask; the actual target still comes from resolve
		// below.
		DrtMode drtMode = registry.findForSource(file.getAbsoluteFile().getParentFile(), fileMode);
		// The question is asked only when no loaded run matches, the session is interactive and at
		// least one layer exists to offer.
		if (drtMode == null && isInteractive() && registry.hasAnyMode())
		{
			// No loaded run matches the file: let the user pick a new layer or an existing one.
			List<String> options = new ArrayList<>();
			options.add("New layer '" + fileMode + "'");
			for (DrtMode m : registry.getModes()) options.add("Add to '" + m.getName() + "'");
			// Option 0 is a new layer and option i is mode i-1; with modes [a, b], choice 2 pins
			// b. A negative value means the dialog was dismissed and the action aborts.
			int choice = askVertically(this, "DRT Statistics",
					"These " + kind + " statistics do not belong to a loaded run.\n" + "Where should they go?",
					options.toArray(new String[0]));
			if (choice < 0) return;
			if (choice > 0)
			{
				// Pinning makes resolve use this layer for the file's run; choice 0 pins nothing,
				// so resolve falls through to creating a layer.
				resolver.pin(file, fileMode, registry.getModes().get(choice - 1));
			}
		}
		drtMode = resolver.resolve(file, fileMode, vehicleStats ? DrtFileKind.VEHICLE_STATS : DrtFileKind.CUSTOMER_STATS);
		if (drtMode == null) return;

		try
		{
			// Reading happens on the event thread without a worker, since only the final row is
			// kept.
			DrtIterationStats stats = DrtIterationStats.readLastRow(file);
			if (vehicleStats)
			{
				drtMode.setVehicleStats(stats, file);
			}
			else
			{
				drtMode.setCustomerStats(stats, file);
			}
			// The stats file's directory becomes the layer's source directory only if it has none,
			// so a directory set by an earlier load is kept.
			if (drtMode.getSourceDirectory() == null)
			{
				drtMode.setSourceDirectory(file.getAbsoluteFile().getParentFile());
			}

			infoTextArea.append("\nDRT " + kind + " statistics for '" + drtMode.getName() + "' loaded from " + file.getName() + " (iteration " + stats.getIteration() + " of " + stats.getRowCount() + " rows).");
			recordDrtLayerFiles(drtMode);
			onDrtDataChanged();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error loading DRT " + kind + " statistics: " + ex.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * What a file about to be loaded into a DRT layer means to that layer.
	 */
	enum DrtFileKind
	{
		/**
		 * Each kind names one file slot of a layer; the label is used in messages such as "already
		 * has legs from …".
		 */
		LEGS("legs"),
		VEHICLE_STATS("vehicle statistics"),
		CUSTOMER_STATS("customer statistics");

		/** The name this kind goes by in sentences. */
		private final String label;

		DrtFileKind(String label)
		{
			this.label = label;
		}
	}

	/**
	 * The file a layer already holds for one kind.
	 */
	private static File drtFileOf(DrtMode layer, DrtFileKind kind)
	{
		// A null layer has no files, so every slot counts as empty.
		if (layer == null) return null;
		switch (kind)
		{
			case LEGS: return layer.getLegsFile();
			case VEHICLE_STATS: return layer.getVehicleStatsFile();
			// The default branch covers CUSTOMER_STATS, the only remaining kind.
			default: return layer.getCustomerStatsFile();
		}
	}

	/**
	 * True if two paths name the same file, even when one reaches it through a symlink or "..".
	 */
	private static boolean isSameDrtFile(File a, File b)
	{
		if (a == null || b == null) return false;
		try
		{
			// Canonical paths resolve symlinks and "..", so two spellings of one path compare
			// equal.
			return a.getCanonicalFile().equals(b.getCanonicalFile());
		}
		catch (IOException ex)
		{
			// If canonicalisation fails, absolute paths are compared instead, which still catches
			// relative and absolute spellings of one path.
			return a.getAbsoluteFile().equals(b.getAbsoluteFile());
		}
	}

	/**
	 * Finds the target DRT layer for files, remembering the layer chosen per run and the files claimed per layer slot.
	 */
	final class DrtTargetResolver
	{
		/** Outcome of askAbout: replace the slot's occupant. */
		static final int REPLACE = 0;
		/** Outcome of askAbout: load into a new layer. */
		static final int NEW_LAYER = 1;
		/** Outcome of askAbout: skip the file. */
		static final int SKIP = 2;

		private final DrtDataRegistry registry;
		/**
		 * Maps runKey(file, mode) to the layer chosen for that run, filled by pin and by every
		 * accepted file.
		 */
		private final Map<String, DrtMode> runTargets = new HashMap<>();
		// Files claimed by this resolver, by layer slot.
		private final Map<String, File> claimedSlots = new HashMap<>();
		/**
		 * A preset outcome given at construction; the one-argument constructor leaves it null.
		 */
		private Integer answerForAll;

		DrtTargetResolver(DrtDataRegistry registry)
		{
			this(registry, null);
		}

		DrtTargetResolver(DrtDataRegistry registry, Integer answerForAll)
		{
			this.registry = registry;
			this.answerForAll = answerForAll;
		}

		/**
		 * Sets the layer a run's files go to.
		 */
		void pin(File file, String mode, DrtMode layer)
		{
			// A null layer is ignored, so pinning never erases an earlier choice.
			if (layer != null) runTargets.put(runKey(file, mode), layer);
		}

		/**
		 * The layer a file belongs to: the layer pinned for its run, the layer loaded from its
		 * directory and mode, or a new one.
		 *
		 * @return the layer, or null when there is no file or the file is skipped
		 */
		DrtMode resolve(File file, String mode, DrtFileKind kind)
		{
			if (file == null) return null;
			File directory = file.getAbsoluteFile().getParentFile();
			String runKey = runKey(file, mode);

			// A pinned or earlier accepted layer wins over the registry lookup by directory and
			// mode.
			DrtMode target = runTargets.get(runKey);
			if (target == null)
			{
				target = registry.findForSource(directory, mode);
			}
			if (target == null)
			{
				return accept(runKey, drtLayerFor(registry, file, mode, false), kind, file);
			}
			// A layer still loading legs cannot take another legs file.
			if (kind == DrtFileKind.LEGS && target.getLegs().isLoading())
			{
				infoTextArea.append("\nDRT layer '" + target.getName() + "' is still loading; " + file.getName() + " goes into a new layer.");
				return accept(runKey, drtLayerFor(registry, file, mode, true), kind, file);
			}
			// Collision is per occupied slot: two different runs filling disjoint
			// slots stays one layer; a true collision (same slot) prompts.
			File taken = claimedSlots.getOrDefault(slotKey(target, kind),
					drtFileOf(target, kind));
			if (taken == null)
			{
				return accept(runKey, target, kind, file);
			}
			// REPLACE and any unexpected outcome fall through to the default branch and load into
			// the occupied slot.
			switch (askAbout(target, taken, file, kind))
			{
				case NEW_LAYER:
					return accept(runKey, drtLayerFor(registry, file, mode, true), kind, file);
				case SKIP:
					infoTextArea.append("\nSkipped " + file.getName() + ": '" + target.getName() + "' already has " + kind.label + " from " + taken.getName() + ".");
					return null;
				default:
					return accept(runKey, target, kind, file);
			}
		}

		private DrtMode accept(String runKey, DrtMode target, DrtFileKind kind, File file)
		{
			// Both maps are updated, so later files of this run reach the same layer and a second
			// file for this slot is treated as a collision.
			runTargets.put(runKey, target);
			claimedSlots.put(slotKey(target, kind), file);
			return target;
		}
	}
}
