/*
 * Runs the studio's main window actions for emptying and exporting population layers, launching a
 * custom executable JAR, and loading dynamic link attributes and events files. Input loads go
 * through loadGate, which takes a load kind, a label and the work to run, and reports its messages
 * to the info text area. Long reads and writes run in SwingWorkers that the gate also tracks, each
 * with a cancellable progress dialog. In every one of these, worker.execute() is called before the
 * dialog is shown, so the task is already running even if showing the dialog blocks. networkPanel,
 * scenarioFilesPanel and infoTextArea are the shared state that every step reads or updates.
 */
package de.quavario.studio;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.io.PopulationWriter;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main frame that also receives selection callbacks from QuavaRioPanel through the
 * SelectionListener interface.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/**
	 * May be null, so every use below checks it before adding or removing entries.
	 */
	private ScenarioFilesPanel scenarioFilesPanel;

	// Population editor
	private EditorDialogPopulation populationDialog = null;

	/**
	 * Per-user preferences node for this package; the custom JAR path is stored under the key
	 * "customJarPath" so it is kept across sessions.
	 */
	private final java.util.prefs.Preferences prefs = java.util.prefs.Preferences
			.userNodeForPackage(QuavaRioGuiApp.class);

	// File management
	private QuavaRioPanel networkPanel;
	/**
	 * Kept in step with the network panel's edit population layer; createNewPopulation reads it
	 * again after a layer is cleared.
	 */
	private PopulationManager populationManager;
	
	// Info text area
	private JTextArea infoTextArea;
	/** Gates input loads; its messages go to the info area. */
	final LoadGate loadGate = new LoadGate(msg -> { if (infoTextArea != null) infoTextArea.append(msg); });

	/**
	 * Null until the user picks a JAR; once set it holds an absolute path from the file chooser.
	 */
	private String customJarPath;
	/**
	 * Menu item that shows only the JAR's file name, with the full path as its tooltip; may be
	 * null, which updateCustomJarLabel allows for.
	 */
	private javax.swing.JMenuItem customJarPathLabel;
	
	// Editor helpers
	private UndoRedoManager undoRedoManager;

	/** Current working directory for the custom JAR runner; may be null until set by the user. */
	private String workingDirectory;

	/** Empties the population layer {@code layer} (the edit population layer when {@code layer} is null). The Population entry is only removed when a single population layer remains. */
	void createNewPopulation(PopulationManager layer) {
		// With a null argument the edit population layer is emptied; if there is none, nothing
		// happens.
		PopulationManager emptied = layer != null ? layer : networkPanel.getEditPopulationLayer();
		if (emptied == null) return;
		// Only asks for confirmation when the layer has persons; when not interactive the answer
		// counts as yes, so a scripted call always empties the layer.
		if (!emptied.getPopulation().getPersons().isEmpty()) {
			int choice = !isInteractive() ? JOptionPane.YES_OPTION
			        : JOptionPane.showConfirmDialog(this,
					"This empties population layer '" + emptied.getName() + "' ("
							+ emptied.getPopulation().getPersons().size()
							+ " person(s)).\nOther population layers are not touched. Are you sure?",
					"Delete Population", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (choice != JOptionPane.YES_OPTION) return;
		}
		// The file entry name is taken before the layer is cleared, and that entry is removed from
		// the files panel afterwards.
		String emptiedEntryName = populationFileEntryName(emptied);
		// The undo snapshot must be recorded before the clear so that undo can restore the persons
		// just removed.
		if (undoRedoManager != null) undoRedoManager.recordFullStateBeforeEdit("Delete population “" + emptied.getName() + "”");
		networkPanel.clearPopulationLayer(emptied);
		// Reads the edit layer again after clearing, so this field follows whatever layer the
		// panel now reports.
		populationManager = networkPanel.getEditPopulationLayer();
		if (scenarioFilesPanel != null) {
			scenarioFilesPanel.removeFile(emptiedEntryName);
			// The shared "Population" entry is dropped only when a single population layer is
			// left.
			if (networkPanel.getPopulationLayers().size() == 1) scenarioFilesPanel.removeFile("Population");
		}
		// The open editor is disposed and forgotten, so the next open builds a new dialog instead
		// of reusing one from before the layer was emptied.
		if (populationDialog != null) {
			populationDialog.dispose();
			populationDialog = null;
		}
		infoTextArea.append("\nPopulation layer '" + emptied.getName() + "' emptied.");
		// Refreshes the tables, then the layer controls, then the enabled state of the controls,
		// and repaints last so the map shows the emptied layer.
		refreshChangeEventsAndHouseholdsTables();
		rebuildLayerControls();
		setControlsEnabled(editNetworkHasData());
		networkPanel.repaint();
	}

	/**
	 * Gathers the selected persons, plus selected activities followed by selected legs in one
	 * list, and hands both to the population editor dialog.
	 */
	private void openPopulationEditor() {
		SelectionModel sm = networkPanel.getSelectionModel();
		java.util.List<PlanElementId> planElements = new ArrayList<>();
		planElements.addAll(sm.getSelectedPlanActivities());
		planElements.addAll(sm.getSelectedPlanLegs());
		showPopulationEditorDialog(sm.getSelectedPersonsFromPopulation(), planElements);
	}

	/**
	 * Lets the user choose a JAR and stores its absolute path both in the field and in
	 * preferences; a cancelled chooser changes nothing.
	 */
	private void selectAndStoreCustomJar() {
		javax.swing.JFileChooser fileChooser = new javax.swing.JFileChooser();
		fileChooser.setDialogTitle("Select Custom Executable JAR");

		javax.swing.filechooser.FileNameExtensionFilter jarFilter = new javax.swing.filechooser.FileNameExtensionFilter("Executable JAR Files (*.jar)", "jar");
		fileChooser.setFileFilter(jarFilter);
		
		// Preselects the current JAR so the chooser opens where it was last picked.
		if (customJarPath != null) {
			fileChooser.setSelectedFile(new File(customJarPath));
		}

		if (fileChooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
			customJarPath = fileChooser.getSelectedFile().getAbsolutePath();
			prefs.put("customJarPath", customJarPath);
			JOptionPane.showMessageDialog(this, "Custom JAR path set to:\n" + customJarPath, "Path Set", JOptionPane.INFORMATION_MESSAGE);
			updateCustomJarLabel();
		}
	}

	/**
	 * For example, a path ending in "tools/run.jar" shows "run.jar" with the whole path as
	 * tooltip; a null or empty path shows "Not set" with no tooltip.
	 */
	private void updateCustomJarLabel() {
		if (customJarPathLabel != null) {
			if (customJarPath != null && !customJarPath.isEmpty()) {
				customJarPathLabel.setText(new File(customJarPath).getName());
				customJarPathLabel.setToolTipText(customJarPath);
			} else {
				customJarPathLabel.setText("Not set");
				customJarPathLabel.setToolTipText(null);
			}
		}
	}

	/**
	 * Checks two preconditions in order, a working directory and then an existing JAR file, and
	 * opens the runner dialog only when both hold.
	 */
	private void openCustomJarRunner() {
		if (workingDirectory == null || workingDirectory.isEmpty()) {
			JOptionPane.showMessageDialog(this,
					"Please set a working directory first (File > Working Directory...).",
					"Working Directory Required",
					JOptionPane.WARNING_MESSAGE);
			setWorkingDirectory();
			// Checked again because the user may cancel the working-directory prompt, in which
			// case the runner is not opened.
			if (workingDirectory == null || workingDirectory.isEmpty()) {
				return;
			}
		}

		if (customJarPath == null || customJarPath.isEmpty() || !new File(customJarPath).exists()) {
			// When not interactive the answer counts as yes, so the JAR chooser is still shown.
			int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this,
					"Custom JAR is not set or file does not exist.\nDo you want to select it now?",
					"Custom JAR Required", JOptionPane.YES_NO_OPTION);
			if (choice == JOptionPane.YES_OPTION) {
				selectAndStoreCustomJar();
			}
			// Checked again after the chooser, since the user may cancel it or pick a file that
			// does not exist.
			if (customJarPath == null || customJarPath.isEmpty() || !new File(customJarPath).exists()) {
				return;
			}
		}
		
		// The runner gets the Java executable path, the JAR and the working directory.
		new CustomJarRunnerDialog(this, getJavaExecutablePath(), customJarPath, workingDirectory).setVisible(true);
	}
	
    /**
     * Creates a JRadioButton with an icon. It automatically tries to find and load
     * a corresponding "_selected.svg" version for the selected state.
     * @param toolTipText The tooltip to display on hover.
     * @param baseIconFileName The base name of the SVG icon (e.g., "gear.svg").
     * @return A configured JRadioButton.
     */
    private JRadioButton createRadioButtonWithIcon(String toolTipText, String baseIconFileName) {
        // Map a .png name to its .svg equivalent
        String svgName = baseIconFileName.toLowerCase().endsWith(".png") ? baseIconFileName.substring(0, baseIconFileName.length() - 4) + ".svg" : baseIconFileName;

        // Both icon states are scaled to 24 by 24 pixels.
        final int displaySize = 24;
        JRadioButton radioButton = new JRadioButton();
        
        // A failure to load either icon lands in the catch below, leaving the button without its
        // icon.
        try {
            // Load the standard SVG icon for the unselected state
            FlatSVGIcon normalIcon = new FlatSVGIcon("logos/" + svgName, displaySize, displaySize);
            radioButton.setIcon(normalIcon);

            // Check if a "_selected.svg" version exists before trying to load it
            String selectedSvgName = svgName.replace(".svg", "_selected.svg");
            // The "_selected" variant is optional and only used if it exists as a resource. For
            // example, "gear.svg" looks for "gear_selected.svg", and "gear.png" is first mapped to
            // "gear.svg".
            java.net.URL selectedUrl = getClass().getResource("/logos/" + selectedSvgName);
            
            if (selectedUrl != null) {
                FlatSVGIcon selectedIcon = new FlatSVGIcon("logos/" + selectedSvgName, displaySize, displaySize);
                radioButton.setSelectedIcon(selectedIcon);
            }
        } catch (Exception e) {
            // If loading an icon fails, print a warning and fall back to a text label.
            System.err.println("Warning: Could not load SVG icon: " + svgName);
            // Uses up to the first four characters of the tooltip, so "Select" gives "Sele".
            radioButton.setText(toolTipText.substring(0, Math.min(toolTipText.length(), 4)));
        }

        radioButton.setText("");
        radioButton.setToolTipText(toolTipText);
        // Minimize padding to make the toolbar compact
        radioButton.setMargin(new Insets(1, 1, 1, 1));
        return radioButton;
    }


/**
 * Exports one chosen population layer to MATSim population XML. A null or empty layer stops with a
 * warning before any file dialog opens.
 */
private void savePopulationToFileDialog() {
		PopulationManager pickedPopulation = choosePopulationLayer("Export which population?", "Export Population",
		        true);
		if (pickedPopulation == null || pickedPopulation.getPopulation().getPersons().isEmpty()) {
			JOptionPane.showMessageDialog(this, "No population data to save.", "Save Error",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Save MATSim Population '" + pickedPopulation.getName() + "' As...");
		// The default name is built from the layer name, run through safeFileNamePart.
		fc.setSelectedFile(new File("population_" + safeFileNamePart(pickedPopulation.getName())));
		FileNameExtensionFilter popGzipFilter = new FileNameExtensionFilter("Population GZipped XML (*.xml.gz)",
				"xml.gz", "gz");
		fc.setFileFilter(popGzipFilter);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("Population XML (*.xml)", "xml"));

		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			// The path after extension handling is used both for the overwrite check and for the
			// write, so the prompt checks the file that will actually be written.
			String path = ensureFileExtension(file.getAbsolutePath(), fc);
			File fileToCheck = new File(path);

			if (fileToCheck.exists()) {
				int result = JOptionPane.showConfirmDialog(this,
						"The file \"" + fileToCheck.getName() + "\" already exists.\nDo you want to overwrite it?",
						"Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (result != JOptionPane.YES_OPTION)
					return;
			}

			PopulationWriter writer = new PopulationWriter(pickedPopulation.getPopulation());
			// Coordinates are converted with the export transform chosen for this layer.
			writer.setCoordinateTransform(exportCrs(pickedPopulation));

			// The write runs off the event thread; done() then reports the result on the event
			// thread.
			SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
				@Override
				protected String doInBackground() throws Exception {
					writer.write(path);
					return "Population saved successfully to:\n" + path;
				}

				@Override
				protected void done() {
					try {
                        // get() rethrows a failure from doInBackground wrapped in an
                        // ExecutionException, which is why the cause is unwrapped below.
                        String result = get();
                        // Warnings are read only after a successful write, and each one is listed
                        // in the info area as well as counted in the dialog.
                        List<String> warnings = writer.getWarnings();
                        if (!warnings.isEmpty()) {
                            infoTextArea.append("\nPopulation Export Warnings:\n");
                            for(String w : warnings) infoTextArea.append(" - " + w + "\n");
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this, result + "\n\n(Completed with " + warnings.size() + " warnings. See console or info text panel for details.)", "Save Successful (with warnings)", JOptionPane.WARNING_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this, result, "Save Successful",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
					} catch (CancellationException e) {
						// On cancel the partly written file at the target path is deleted.
						infoTextArea.append("\nPopulation XML export cancelled by user.");
						new File(path).delete();
					} catch (Exception e) {
						// Shows the underlying exception when there is one, instead of the
						// wrapper.
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						cause.printStackTrace();
						JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
								"Error saving population: " + cause.getMessage(), "Save Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			};

			// The progress dialog gets the worker so the user can cancel it, and the worker is
			// registered with the load gate before it starts.
			JDialog progressDialog = createCancellableProgressDialog("Exporting Population",
					"Writing population XML file...", worker);
			loadGate.track(worker);
			worker.execute();
			progressDialog.setVisible(true);
		}
    }

	// --- Methods for Dynamic Attributes ---

	void loadDynamicLinkAttributesFile() {
		// Guard: link attributes need a network.
		if (!offersLinkAttributeLoad()) {
			// Refuses to open a file chooser at all when no network can take link attributes.
			JOptionPane.showMessageDialog(this, "A network must be loaded before loading link attributes.",
					"Network Required", JOptionPane.WARNING_MESSAGE);
			return;
		}
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load Dynamic Link Attributes File");
		// The "gz" extension accepts any gzipped file, not only .csv.gz.
		fc.setFileFilter(new FileNameExtensionFilter("CSV Files (*.csv, *.csv.gz)", "csv", "gz"));
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			loadDynamicLinkAttributesFile(fc.getSelectedFile(), null);
		}
	}

	/**
	 * Public entry point. The load is handed to the gate under the LINK_ATTRIBUTES kind, with a
	 * label built from the file name, and the gate decides when it runs.
	 */
	public void loadDynamicLinkAttributesFile(File attributesFile, Runnable onCompletion) {
		loadGate.run(LoadGate.Kind.LINK_ATTRIBUTES, "Link attributes " + attributesFile.getName(),
				() -> loadDynamicLinkAttributesFileNow(attributesFile, onCompletion));
	}

	/**
	 * Parses the CSV in a worker while the network panel shows its loading spinner. On success the
	 * result is installed, and on failure empty attributes are installed instead.
	 */
	private void loadDynamicLinkAttributesFileNow(File attributesFile, Runnable onCompletion) {
		// Start Worker Mode (Shows Spinner)
		infoTextArea.append("\nLoading dynamic link attributes from: " + attributesFile.getName() + "...\n\n");
		networkPanel.setAnimationDataLoading(true);

		SwingWorker<RailsimDynamicLinkAttributes, Void> worker = new SwingWorker<>() {
			@Override
			protected RailsimDynamicLinkAttributes doInBackground() throws Exception {
				// Parsing happens entirely off the event thread, and a new instance is built each
				// time, so a failed parse leaves nothing half filled.
				RailsimDynamicLinkAttributes manager = new RailsimDynamicLinkAttributes();
				manager.parse(attributesFile);
				return manager;
			}

			@Override
			protected void done() {
				// The spinner is stopped first, so it ends on success, cancel and failure alike.
				networkPanel.setAnimationDataLoading(false); // Stop spinner
				try {
					// The early return on cancel still goes through finally, so onCompletion runs.
					if (isCancelled()) {
						infoTextArea.append("\nDynamic attributes loading cancelled.\n");
						return;
					}

					RailsimDynamicLinkAttributes newManager = get();
					// Attributes are installed before the time range is updated and the painter is
					// switched to dynamic mode, since both of those follow the new data.
					networkPanel.setDynamicLinkAttributes(newManager);
					infoTextArea.append("Dynamic link attributes loaded successfully.\n");
					infoTextArea.append("The network painter mode is set to 'dynamic'.\n");
					if (scenarioFilesPanel != null) {
						scenarioFilesPanel.setFile("Link Attributes", attributesFile);
					}
					updateAnimationTimeRange();
					setControlsEnabled(editNetworkHasData());
					networkPanel.getPainter().updateDynamicMode();
				} catch (Exception e) {
					String errorMessage = "Error loading dynamic attributes: " + e.getMessage();
					// Uses the cause's message when there is one, because get() wraps failures.
					if (e.getCause() != null) {
						errorMessage = "Error loading dynamic attributes: " + e.getCause().getMessage();
					}
					infoTextArea.append(errorMessage + "\n");
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, errorMessage, "Load Error",
							JOptionPane.ERROR_MESSAGE);
					// Replaces any attributes installed earlier with an empty instance after a
					// failed load.
					networkPanel.setDynamicLinkAttributes(new RailsimDynamicLinkAttributes());
					setControlsEnabled(editNetworkHasData());
				} finally {
					// Runs on every path out of done(), so callers that chain loads always
					// continue.
					if (onCompletion != null) {
						onCompletion.run();
					}
				}
			}
		};

		JDialog progressDialog = createCancellableProgressDialog("Loading Dynamic Attributes", "Parsing file...",
				worker);
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true);
	}

	/**
	 * For large events files, asks the user which analyses to run (and an optional time window),
	 * then starts loading the events file.
	 */
	private void promptAndLoadEvents(File eventsFile, Runnable onCompletion) {
		// A null or missing file is skipped quietly, but the completion callback still runs so any
		// load chain goes on.
		if (eventsFile == null || !eventsFile.exists()) {
			if (onCompletion != null) onCompletion.run();
			return;
		}

		Double startTime = null;
		Double endTime = null;
		// Integer division rounds down, so a 50.9 MB file counts as 50 and is not prompted for;
		// the dialog only appears from 51 whole megabytes up.
		long fileSizeInMB = eventsFile.length() / (1024 * 1024);

		Set<EventsProcessing.AnalysisOption> options = new HashSet<>();

		// Only large files get the analysis selection dialog; smaller files get every option with
		// no time window.
		if(fileSizeInMB > 50) {

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			String style = "<html><body style='width: 450px; font-weight: normal;'>";
			JCheckBox vehicleCheck = new JCheckBox(style + "<b>Analyze Vehicle Movements</b><br>Required to visualize vehicles moving on the network, to track vehicles, etc.</body></html>", true);
			JCheckBox activityCheck = new JCheckBox(style + "<b>Analyze Person Activities</b><br>Required to visualize activities, track agents at activity locations, etc.</body></html>", true);
			JCheckBox ptCheck = new JCheckBox(style + "<b>Detailed In-Vehicle Passenger Analysis</b><br>Required for transit demand analysis (boarding/alighting, loads by line/stop).</body></html>", true);
			JCheckBox volumesCheck = new JCheckBox(style + "<b>Analyze Link Volumes/Passengers and Average Speeds</b><br>Required for counts comparison, plotting link volumes or difference maps, or for congested car isochrones.</body></html>", true);
			JCheckBox personMoveCheck = new JCheckBox(style + "<b>Analyze Person Movements</b><br>Required to visualize agents' legs, teleported modes, etc.</body></html>", true);
			JCheckBox spiderCheck = new JCheckBox(style + "<b>Analyze Trip Paths</b><br>Required for the spider view.</body></html>", true);
			// Signal reading is preselected only when the network has signals.
			JCheckBox signalsCheck = new JCheckBox(style + "<b>Read Signal States</b><br>The signal group states of a run with traffic signals (signalGroupStateChangedEvent events), shown on the map's traffic signals. Needs the run's signal files loaded on its network.</body></html>", hasAnySignals());

			JLabel headerLabel = new JLabel("Large events file detected. Select analyses to perform:");
			headerLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(headerLabel);
			panel.add(Box.createVerticalStrut(10));

			// The boxes are added in this order, which is the order the user sees them.
			JCheckBox[] checks = {vehicleCheck, activityCheck, ptCheck, volumesCheck, personMoveCheck, spiderCheck, signalsCheck};
			for(JCheckBox cb : checks) {
				cb.setAlignmentX(Component.LEFT_ALIGNMENT);
				// Puts the check box at the top of its multi-line HTML label instead of centring
				// it.
				cb.setVerticalTextPosition(SwingConstants.TOP); // Align with multi-line text
				panel.add(cb);
				panel.add(Box.createVerticalStrut(5));
			}

			panel.add(new JSeparator());

			JLabel warningLabel = new JLabel(style + "<b>Optional:</b> Process events only within a time window (e.g., 08:00:00 - 09:00:00).<br><font color='red'>Use carefully!</font> Analysis results will be incomplete and may be wrong.<br>Only recommended for testing or debugging (or if you are really running out of time/memory).</body></html>");
			warningLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(warningLabel);
			panel.add(Box.createVerticalStrut(5));

			JPanel timePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			timePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			JTextField startTimeField = new JTextField(8);
			JTextField endTimeField = new JTextField(8);
			timePanel.add(new JLabel("Start Time: ")); timePanel.add(startTimeField);
			timePanel.add(Box.createHorizontalStrut(15));
			timePanel.add(new JLabel("End Time: ")); timePanel.add(endTimeField);
			panel.add(timePanel);

			int result = JOptionPane.showConfirmDialog(this, panel,
					"Select Event Analysis", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

			// Cancelling the dialog aborts the whole load, and the callback still runs.
			if (result != JOptionPane.OK_OPTION) {
				infoTextArea.append("\nEvent loading cancelled by user.");
				if (onCompletion != null)
					onCompletion.run();
				return;
			}

			if (vehicleCheck.isSelected()) options.add(EventsProcessing.AnalysisOption.VEHICLE_MOVEMENTS);
			if (activityCheck.isSelected()) options.add(EventsProcessing.AnalysisOption.ACTIVITIES);
			if (ptCheck.isSelected()) options.add(EventsProcessing.AnalysisOption.PUBLIC_TRANSIT);
			if (volumesCheck.isSelected()) options.add(EventsProcessing.AnalysisOption.LINK_VOLUMES);
			if (personMoveCheck.isSelected()) options.add(EventsProcessing.AnalysisOption.PERSON_MOVEMENTS);
			if (spiderCheck.isSelected()) options.add(EventsProcessing.AnalysisOption.SPIDER_VIEW_PATHS);
			if (signalsCheck.isSelected()) options.add(EventsProcessing.AnalysisOption.SIGNALS);

			// Both fields are parsed inside one try, so a bad end time aborts the load even when
			// the start time was valid.
			try {
				String startStr = startTimeField.getText().trim();
				// An empty field leaves its bound null, and null is what performEventsLoading
				// receives.
				if (!startStr.isEmpty()) startTime = MStudioTimeFormatUtils.parseTime(startStr);
				String endStr = endTimeField.getText().trim();
				if (!endStr.isEmpty()) endTime = MStudioTimeFormatUtils.parseTime(endStr);
			} catch (IllegalArgumentException e) {
				JOptionPane.showMessageDialog(this, "Invalid time format. Please use HH:MM:SS.", "Time Format Error", JOptionPane.ERROR_MESSAGE);
				if (onCompletion != null)
					onCompletion.run();
				return;
			}

		} else {
			// For small files, run all analyses without asking.
			options.add(EventsProcessing.AnalysisOption.VEHICLE_MOVEMENTS);
			// Same seven options the dialog offers, all enabled, including signal reading even
			// when the network has no signals.
			options.add(EventsProcessing.AnalysisOption.ACTIVITIES);
			options.add(EventsProcessing.AnalysisOption.PUBLIC_TRANSIT);
			options.add(EventsProcessing.AnalysisOption.LINK_VOLUMES);
			options.add(EventsProcessing.AnalysisOption.PERSON_MOVEMENTS);
			options.add(EventsProcessing.AnalysisOption.SPIDER_VIEW_PATHS);
			options.add(EventsProcessing.AnalysisOption.SIGNALS);
		}

		// All paths that reach this call have a filled option set; the time bounds may be null.
		performEventsLoading(eventsFile, options, onCompletion, startTime, endTime);
	}

	/**
	 * Takes the chooser result straight to promptAndLoadEvents with no completion callback and
	 * without calling loadGate.run.
	 */
	void loadEventsFile() {
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load MATSim Events File");
		fc.setFileFilter(new FileNameExtensionFilter("Events Files (*.xml, *.xml.gz)", "xml", "gz"));
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File eventsFile = fc.getSelectedFile();
			promptAndLoadEvents(eventsFile, null);
		}
	}

	/** Loads a directory as if it had been dropped onto the network panel. */
	public void loadDirectory(File directory) {
		// Reuses the drop listener's processing on a one-element list, so a directory is treated
		// exactly like a dropped one.
		new PanelDropTargetListener(networkPanel, this).processFiles(Collections.singletonList(directory));
	}

	/**
	 * Append text to the info area (EDT-safe).
	 */
	public void appendInfo(String text) {
		// Swing components should be touched on the event thread, so calls from other threads are
		// queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			infoTextArea.append(text);
		} else {
			SwingUtilities.invokeLater(() -> infoTextArea.append(text));
		}
	}

	/**
	 * Loads an events file through the load gate; {@code onCompletion} runs once loading has finished
	 * or was cancelled.
	 */
	public void loadEventsFile(File eventsFile, Runnable onCompletion) {
		// The gate runs loadEventsFileNow for this file under the EVENTS kind.
		loadGate.run(LoadGate.Kind.EVENTS, "Events " + eventsFile.getName(),
				() -> loadEventsFileNow(eventsFile, onCompletion));
	}

	private void loadEventsFileNow(File eventsFile, Runnable onCompletion) {
		// Goes through the size check and optional analysis dialog before the actual load.
		promptAndLoadEvents(eventsFile, onCompletion);
	}

	/** Loads events files one after another through the load gate. */
	public void loadEventsFiles(List<File> files, Runnable onComplete) {
		// An empty or null list still runs onComplete, so callers waiting on it are not stalled.
		if (files == null || files.isEmpty()) {
			if (onComplete != null) onComplete.run();
			return;
		}
		// A copy is used so later changes to the caller's list cannot shift the indices during the
		// sequence, which starts at index 0.
		loadEventsFilesSequentially(new ArrayList<>(files), 0, onComplete);
	}

	private void loadEventsFilesSequentially(List<File> files, int index, Runnable onComplete) {
		// The label names the current file; once the index is past the end it reads "Events
		// files".
		loadGate.run(LoadGate.Kind.EVENTS, index < files.size()
				? "Events " + files.get(index).getName() : "Events files",
				() -> loadEventsFilesSequentiallyNow(files, index, onComplete));
	}

}
