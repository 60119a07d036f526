/*
 * Main studio window; this part manages the households of populations and the change events of
 * networks. Households files are loaded one per step through loadGate. A SwingWorker reads each
 * file in the background while a cancellable progress dialog shows its messages, then the result
 * is merged into a PopulationManager and the next file follows. Deletions store undo data with
 * undoRedoManager before changing anything, then update the scenario files panel and the tables.
 * The households and change events editors are single instances held in fields, subscribed to data
 * change notifications while open and forgotten when closed.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.HouseholdsReader;
import de.quavario.simInfra.io.HouseholdsWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.population.Person;
import de.quavario.studio.network.EditorDialogNetworkChangeEvents;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.EditorDialogHouseholds;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PopulationManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	private ScenarioFilesPanel scenarioFilesPanel;
	private EditorDialogPopulation populationDialog = null;
	private QuavaRioPanel networkPanel;

	private JTextArea infoTextArea;
	/** Serialises multi-file loads and tracks their workers. */
	final LoadGate loadGate = new LoadGate(msg -> {
		// Field initializers run before the constructor body, so infoTextArea may still be null
		// when the gate reports a message; such messages are dropped.
		if (infoTextArea != null) infoTextArea.append(msg);
	});
	private UndoRedoManager undoRedoManager;
	
	/**
	 * Null until a working directory is set; openOutputDirectory refuses to open anything while it
	 * is null.
	 */
	private String workingDirectory;
	/**
	 * Holds the open households editor, or one that has already been disposed; readers check
	 * isDisplayable before reusing it, and the close handler clears it.
	 */
	private EditorDialogHouseholds householdsDialog;
	private EditorDialogNetworkChangeEvents networkChangeEventsDialog;

	/** All populations that hold households. */
	List<PopulationManager> populationsWithHouseholds() {
		// Keeps the order of getPopulationLayers, so the first entry is the first population that
		// has households.
		ArrayList<PopulationManager> result = new ArrayList<>();
		for (PopulationManager layer : networkPanel.getPopulationLayers()) {
			if (layer.hasHouseholds()) result.add(layer);
		}
		return result;
	}

	/**
	 * Deletes all network change events of a network layer, after confirmation when interactive.
	 * Undoable.
	 */
	void deleteNetworkChangeEvents(NetworkLayer layer) {
		// Returns quietly on a null layer or an empty event set, so no confirmation ever asks to
		// delete zero events and no undo entry is made.
		if (layer == null || layer.getChangeEvents().isEmpty()) return;
		NetworkChangeEventsSet set = layer.getChangeEvents();
		List<NetworkChangeEvent> events = set.getEvents().getEvents();
		// Without interaction the deletion goes ahead unconfirmed; with it, Cancel or closing the
		// dialog leaves everything unchanged.
		if (isInteractive()) {
			int answer = JOptionPane.showConfirmDialog(this,
				"Delete the " + events.size() + " network change event(s) of "
				+ layer.getDisplayName() + "? This can be undone.",
				"Delete Network Change Events", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.OK_OPTION) return;
		}
		if (undoRedoManager != null) {
			// The undo record gets a copy taken before events.clear(), because events is the very
			// list that clear empties; recording afterwards would store nothing to restore.
			undoRedoManager.recordChangeEventsRemoved(set, new ArrayList<>(events));
		}
		events.clear();
		set.markChanged();
		if (scenarioFilesPanel != null) {
			// The key is built from getName, not getDisplayName, and has to match the key under
			// which the change events file was registered.
			scenarioFilesPanel.removeFile("Network Change Events (" + layer.getName() + ")");
		}
		refreshChangeEventsAndHouseholdsTables();
		infoTextArea.append("\nNetwork change events of " + layer.getDisplayName() + " deleted.");
	}

	/**
	 * Deletes all households of a population, after confirmation when interactive. The agents themselves stay in
	 * the population. Undoable.
	 */
	void deleteHouseholds(PopulationManager layer) {
		// Same guard as for change events: nothing to delete means no prompt and no undo entry.
		if (layer == null || !layer.hasHouseholds()) return;
		Households households = layer.getHouseholds();
		if (isInteractive()) {
			int answer = JOptionPane.showConfirmDialog(this,
				"Delete the " + households.size() + " household(s) of "
				+ layer.getDisplayName() + "? The persons stay in the population. This can be undone.",
				"Delete Households", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer != JOptionPane.OK_OPTION) return;
		}
		List<Household> removed = households.inOrder();
		if (undoRedoManager != null) {
			// Recorded before the removal loop, so the undo entry holds every household in inOrder
			// order.
			undoRedoManager.recordHouseholdsRemoved(layer, removed);
		}
		for (Household household : removed) {
			households.remove(household.getId());
		}
		if (scenarioFilesPanel != null) {
			// Same key that loadHouseholdsFilesNow passes to setFile, so the panel stops listing a
			// households file for this population.
			scenarioFilesPanel.removeFile("Households (" + layer.getName() + ")");
		}
		refreshChangeEventsAndHouseholdsTables();
		infoTextArea.append("\nHouseholds of " + layer.getDisplayName() + " deleted.");
	}

	/**
	 * Opens the multi-population households editor on a population (picked from the selection when null) and selects
	 * the households of the given persons.
	 */
	public void openHouseholdsEditor(PopulationManager preferred, Collection<Id<Person>> personIds) {
		// Candidates only matter when no population is given; a preferred population passed in is
		// used even if it is not among them.
		List<PopulationManager> candidates = EditorDialogHouseholds.candidateLayers(networkPanel);
		if (preferred == null) {
			if (candidates.isEmpty()) {
				if (isInteractive()) JOptionPane.showMessageDialog(this, "No population loaded.", "Info", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// Selected persons first, then the edit layer, then the first candidate.
			for (PersonRef ref : networkPanel.getSelectionModel().getSelectedPersonsFromPopulation()) {
				// The first selected person whose population is a candidate decides; later
				// selected persons are ignored.
				PopulationManager holding = networkPanel.getPopulationLayerById(ref.layerId());
				if (holding != null && candidates.contains(holding)) {
					preferred = holding;
					break;
				}
			}
			if (preferred == null && candidates.contains(networkPanel.getEditPopulationLayer())) {
				preferred = networkPanel.getEditPopulationLayer();
			}
			if (preferred == null) preferred = candidates.get(0);
		}
		// An open editor is reused and only switched when it shows another population, so two
		// households editors never exist at once.
		if (householdsDialog != null && householdsDialog.isDisplayable()) {
			if (householdsDialog.getLayer() != preferred) householdsDialog.showLayer(preferred);
		} else {
			EditorDialogHouseholds dialog = new EditorDialogHouseholds(this, networkPanel, preferred);
			// Kept in a variable so the same instance can be removed on close; a second method
			// reference would be a different object.
			DataChangeListener listener = dialog::onScenarioChanged;
			addDataChangeListener(listener);
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					removeDataChangeListener(listener);
					// The identity check keeps the close event of an old dialog from clearing a
					// newer dialog stored since.
					if (QuavaRioGuiApp.this.householdsDialog == dialog) QuavaRioGuiApp.this.householdsDialog = null;
				}
			});
			householdsDialog = dialog;
		}
		householdsDialog.setVisible(true);
		householdsDialog.toFront();
		// A null or empty collection only opens the editor; the hint appears only when at least
		// one person was asked for and none of them has a household.
		if (personIds != null && !personIds.isEmpty()) {
			int found = householdsDialog.selectHouseholdsOf(personIds);
			if (found == 0 && isInteractive()) {
				JOptionPane.showMessageDialog(householdsDialog,
					noHouseholdMessage(personIds.size(), preferred.getName()),
					"Show Household(s)", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/** The message shown when none of the queried persons belongs to a household of a population. */
	static String noHouseholdMessage(int personCount, String populationName) {
		// Example: (1, "A") gives "The person does not belong to any household of Population
		// (A).", while (3, "A") gives "None of the 3 persons belongs to a household of Population
		// (A).".
		return (personCount == 1 ? "The person does not belong to any household" : "None of the " + personCount + " persons belongs to a household")
			+ " of Population (" + populationName + ").";
	}

	/** The multi-population households editor if open, otherwise null. */
	EditorDialogHouseholds getHouseholdsDialog() {
		// Returns null for a dialog that was created but already disposed, so callers never act on
		// a closed window.
		return householdsDialog != null && householdsDialog.isDisplayable() ? householdsDialog : null;
	}

	/**
	 * Shows persons of a population in the population editor and selects them; reports the persons that do not exist
	 * in the population.
	 */
	public void showPersonsInPopulationEditor(PopulationManager layer, Set<Id<Person>> personIds) {
		// LinkedHashSet keeps the caller's iteration order and drops duplicate refs.
		Set<PersonRef> refs = new LinkedHashSet<>();
		for (Id<Person> id : personIds) refs.add(new PersonRef(layer.getLayerId(), id));
		showPopulationEditorDialog(refs, new ArrayList<>(), layer);
		// populationDialog is used right after showPopulationEditorDialog, which therefore has to
		// leave it non-null.
		int found = populationDialog.selectPersons(layer, personIds);
		// Example: 5 ids with 3 found appends "2 household member(s) do not exist ..."; the note
		// appears only when interactive.
		if (found < personIds.size() && isInteractive()) {
			infoTextArea.append("\n" + (personIds.size() - found) + " household member(s) do not exist in Population (" + layer.getName() + ").");
		}
	}

	/**
	 * Loads households files into populations: the households belong to its agents, which have to be loaded. Several
	 * files are loaded one after another, prompting per file when the layer already has households (replace, append
	 * or skip).
	 */
	public void loadHouseholdsFiles(List<File> files, Runnable onComplete) {
		loadHouseholdsFiles(files, null, onComplete);
	}

	/** Same as {@link #loadHouseholdsFiles(List, Runnable)} with an explicit target population (null = from the filename). */
	private void loadHouseholdsFiles(List<File> files, PopulationManager target, Runnable onComplete) {
		// Every step, including each follow-up file, passes through loadGate.run again, because
		// the next runnable calls this method with the rest of the list.
		loadGate.run(LoadGate.Kind.HOUSEHOLDS, "Households", () -> loadHouseholdsFilesNow(files, target, onComplete));
	}

	private void loadHouseholdsFilesNow(List<File> files, PopulationManager target, Runnable onComplete) {
		// The empty list ends the chain: onComplete runs here after the last file, and once for a
		// call with no files.
		if (files == null || files.isEmpty()) {
			if (onComplete != null) onComplete.run();
			return;
		}
		// With an explicit target this check is skipped. Without one and with no population data,
		// the whole remaining list is abandoned, though onComplete still runs.
		if (target == null && !networkPanel.hasAnyPopulationData()) {
			String msg = "Households belong to a population. Please load a population first, or drop the population file at the same time.";
			infoTextArea.append("\n" + msg);
			if (isInteractive()) JOptionPane.showMessageDialog(this, msg, "Population Required", JOptionPane.WARNING_MESSAGE);
			if (onComplete != null) onComplete.run();
			return;
		}

		File file = files.get(0);
		// Example: for [a, b, c] this step loads a and next continues with [b, c], then [c], then
		// [], which runs onComplete. The copy keeps rest from being a view of the caller's list.
		List<File> rest = new ArrayList<>(files.subList(1, files.size()));
		Runnable next = () -> loadHouseholdsFiles(rest, target, onComplete);

		PopulationManager into = target != null ? target : populationLayerForHouseholdsFile(file);
		// Null only when no target was given and neither the filename nor the edit population
		// yields a layer.
		if (into == null) {
			infoTextArea.append("\nHouseholds file " + file.getName() + " skipped: no population layer.");
			next.run();
			return;
		}

		boolean append = false;
		// Without interaction existing households are replaced, since append stays false.
		if (into.hasHouseholds() && isInteractive()) {
			Object[] options = {"Replace", "Append", "Skip"};
			int choice = JOptionPane.showOptionDialog(this,
				"Population (" + into.getName() + ") already has " + into.getHouseholds().size() + " household(s).\n"
					+ "Replace them with the households of '" + file.getName() + "', or append them?",
				"Load Households", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
			// Index 0 is Replace and 1 is Append; Skip (2) and closing the dialog (CLOSED_OPTION,
			// -1) both move on to the next file without loading.
			if (choice != 0 && choice != 1) {
				next.run();
				return;
			}
			append = choice == 1;
		}
		boolean finalAppend = append;

		SwingWorker<Households, Void> worker = new SwingWorker<Households, Void>() {
			@Override
			protected Households doInBackground() throws Exception {
				// Reads into a fresh Households, so a failed or cancelled read leaves the
				// population untouched; merging happens only in done().
				Households read = new Households();
				new HouseholdsReader(read).readFile(file.getAbsolutePath());
				// The progress dialog's listener shows this "message" property as its label.
				firePropertyChange("message", null, "Read " + read.size() + " household(s) from " + file.getName());
				return read;
			}

			@Override
			protected void done() {
				// A cancelled worker still continues the chain, so Cancel skips only the current
				// file.
				if (isCancelled()) {
					infoTextArea.append("\nLoading households from " + file.getName() + " cancelled.");
					next.run();
					return;
				}
				try {
					// get() wraps a reader failure in an exception whose cause the catch below
					// unwraps for the message.
					Households read = get();
					if (finalAppend) {
						// Appending adds the read households one by one to the existing
						// collection; replacing swaps in the freshly read object.
						for (Household household : read.getHouseholds().values()) {
							into.getHouseholds().add(household);
						}
					} else {
						into.setHouseholds(read);
					}
					// Recorded in both modes, so after an append the population points to the last
					// appended file.
					into.setHouseholdsFile(file);
					if (scenarioFilesPanel != null) scenarioFilesPanel.setFile("Households (" + into.getName() + ")", file);
					infoTextArea.append("\nLoaded " + read.size() + " household(s) from " + file.getName()
						+ " into Population (" + into.getName() + "). View/edit them via Population > View/Edit Households...");
					// Listeners, including open editors, are notified only after a successful
					// merge.
					notifyDataChanged();
				} catch (Exception ex) {
					Throwable cause = (ex.getCause() != null) ? ex.getCause() : ex;
					infoTextArea.append("\nFailed to read households from " + file.getName() + ": " + cause.getMessage());
					if (isInteractive()) JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
						"Failed to read households:\n" + cause.getMessage(), "Load Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					// Runs after success and failure alike, so one unreadable file does not stop
					// the rest of the list.
					next.run();
				}
			}
		};
		// The dialog's listener is attached before execute(), so the worker's change to DONE
		// cannot be missed and always disposes the dialog.
		JDialog progressDialog = createCancellableProgressDialog("Loading Households",
			"Loading " + file.getName() + " into Population (" + into.getName() + ")...", worker);
		loadGate.track(worker);
		worker.execute();
		// The dialog is non-modal, so this returns at once; the chain continues from done().
		progressDialog.setVisible(true);
	}

	/** "Load Households File..." - a file choice plus a population choice. */
	private void loadHouseholdsFileDialog() {
		// Any population with data can receive households, unlike export, which needs existing
		// households.
		ArrayList<PopulationManager> candidates = new ArrayList<>();
		for (PopulationManager layer : networkPanel.getPopulationLayers()) {
			if (layer.hasData()) candidates.add(layer);
		}
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Households belong to a population. Please load a population first.",
				"Population Required", JOptionPane.WARNING_MESSAGE);
			return;
		}
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load Households File");
		fc.setFileFilter(new FileNameExtensionFilter("Households (*.xml, *.xml.gz)", "xml", "gz"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

		// With a single candidate nothing is asked; otherwise the edit population is preselected
		// when it is a candidate. A cancelled input dialog yields null.
		PopulationManager target = candidates.size() == 1 ? candidates.get(0)
			: (PopulationManager) JOptionPane.showInputDialog(this, "Load the households into which population?",
				"Load Households", JOptionPane.QUESTION_MESSAGE, null, candidates.toArray(),
				candidates.contains(networkPanel.getEditPopulationLayer()) ? networkPanel.getEditPopulationLayer() : candidates.get(0));
		if (target == null) return;
		PopulationManager chosen = target;
		// onComplete opens the editor with an empty id list, so nothing is selected and no hint
		// appears; it runs even when the file was skipped or failed.
		loadHouseholdsFiles(java.util.List.of(fc.getSelectedFile()), chosen,
			() -> openHouseholdsEditor(chosen, java.util.List.of()));
	}

	/** "Export Households..." - exports the households of a population (Save As). */
	private void exportHouseholdsDialog() {
		ArrayList<PopulationManager> candidates = new ArrayList<>();
		for (PopulationManager layer : networkPanel.getPopulationLayers()) {
			if (layer.hasHouseholds()) candidates.add(layer);
		}
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No households to export.", "Info", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// A single candidate is taken without asking; a cancelled choice returns null and ends the
		// export.
		PopulationManager layer = candidates.size() == 1 ? candidates.get(0)
			: (PopulationManager) JOptionPane.showInputDialog(this, "Export the households of which population?",
				"Export Households", JOptionPane.QUESTION_MESSAGE, null, candidates.toArray(), candidates.get(0));
		if (layer == null) return;

		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Export Households");
		fc.setFileFilter(new FileNameExtensionFilter("Households (*.xml.gz, *.xml)", "gz", "xml"));
		// Preselects the file the households came from or were last exported to, otherwise
		// households.xml.gz in the chooser's current directory.
		fc.setSelectedFile(layer.getHouseholdsFile() != null ? layer.getHouseholdsFile()
			: new File(fc.getCurrentDirectory(), "households.xml.gz"));
		File file = chooseXmlSaveFile(fc);
		if (file == null) return;
		try {
			new HouseholdsWriter(layer.getHouseholds()).write(file.getAbsolutePath());
			// Only a successful write updates the remembered households file; on an exception the
			// population keeps its previous file.
			layer.setHouseholdsFile(file);
			infoTextArea.append("\nExported " + layer.getHouseholds().size() + " household(s) to " + file.getAbsolutePath());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Could not write the file:\n" + ex.getMessage(),
				"Export Households", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * The population a households file belongs to: the 'households_&lt;population&gt;' naming, otherwise the population
	 * that is loaded for editing.
	 */
	private PopulationManager populationLayerForHouseholdsFile(File file) {
		// Strips a trailing .xml, .xml.gz or .xml.zst in any case. Example:
		// "Households_Berlin.XML.gz" gives base "Households_Berlin"; the prefix matches ignoring
		// case, so layerName becomes "Berlin".
		String base = file.getName().replaceAll("(?i)\\.xml(\\.gz|\\.zst)?$", "");
		String prefix = "households_";
		if (base.regionMatches(true, 0, prefix, 0, prefix.length())) {
			String layerName = base.substring(prefix.length());
			for (PopulationManager layer : networkPanel.getPopulationLayers()) {
				// A layer matches by its sanitized name or its plain name, both ignoring case; the
				// first match in layer order wins.
				if (sanitizeFileBaseName(layer.getName()).equalsIgnoreCase(layerName)
					|| layer.getName().equalsIgnoreCase(layerName)) return layer;
			}
		}
		// Fallback also for prefixed names that match no layer; the caller treats a null result as
		// no layer and skips the file.
		return networkPanel.getEditPopulationLayer();
	}

	/**
	 * Opens the multi-network change events editor on a network picked from the selected links, otherwise the edit
	 * network, otherwise the first candidate.
	 */
	void openNetworkChangeEventsEditor() {
		List<NetworkLayer> candidates = EditorDialogNetworkChangeEvents.candidateLayers(networkPanel);
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No network loaded.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		NetworkLayer preferred = null;
		// Selected links first, then the edit network, then the first network:
		for (Link link : networkPanel.getSelectionModel().getSelectedLinks()) {
			// The layer is looked up through the network that holds this exact link object, and
			// only a candidate layer is accepted.
			NetworkLayer holding = networkPanel.networkLayerHolding(networkOfLink(link));
			if (holding != null && candidates.contains(holding)) { preferred = holding; break; }
		}
		if (preferred == null && candidates.contains(networkPanel.getEditNetworkLayer())) {
			preferred = networkPanel.getEditNetworkLayer();
		}
		if (preferred == null) preferred = candidates.get(0);
		openNetworkChangeEventsEditor(preferred);
	}

	/** Opens (or refreshes) the multi-network change events editor on a network. */
	private EditorDialogNetworkChangeEvents openNetworkChangeEventsEditor(NetworkLayer preferred) {
		// A reused dialog is refreshed first, then switched to the requested network if needed,
		// and brought to the front.
		if (networkChangeEventsDialog != null && networkChangeEventsDialog.isDisplayable()) {
			networkChangeEventsDialog.onScenarioChanged();
			if (networkChangeEventsDialog.getLayer() != preferred) networkChangeEventsDialog.showLayer(preferred);
			networkChangeEventsDialog.setVisible(true);
			networkChangeEventsDialog.toFront();
			return networkChangeEventsDialog;
		}
		// A new dialog is shown but, unlike the reuse path, not explicitly brought to the front.
		EditorDialogNetworkChangeEvents dialog = new EditorDialogNetworkChangeEvents(this, networkPanel, preferred);
		DataChangeListener listener = dialog::onScenarioChanged;
		addDataChangeListener(listener);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				removeDataChangeListener(listener);
				if (QuavaRioGuiApp.this.networkChangeEventsDialog == dialog) QuavaRioGuiApp.this.networkChangeEventsDialog = null;
			}
		});
		networkChangeEventsDialog = dialog;
		dialog.setVisible(true);
		// Returning the dialog lets callers act on it at once, as showChangeEventsOfLinks does.
		return dialog;
	}

	/**
	 * Opens the change events editor pinned to the events of the given links, if any event refers to them.
	 */
	public void showChangeEventsOfLinks(NetworkLayer layer, Collection<String> linkIds) {
		if (layer == null || linkIds == null || linkIds.isEmpty()) return;
		boolean any = false;
		// Stops at the first event that refers to any given link id; the inner break only leaves
		// the id loop, so the outer check ends the scan.
		for (NetworkChangeEvent event : layer.getChangeEvents().getEvents().getEvents()) {
			for (String id : event.getLinkIds()) {
				if (linkIds.contains(id)) { any = true; break; }
			}
			if (any) break;
		}
		if (!any) {
			if (isInteractive()) JOptionPane.showMessageDialog(this,
				"No network change event of Network (" + layer.getName() + ") refers to the chosen link(s).",
				"Show Network Change Events", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		openNetworkChangeEventsEditor(layer).pinEventsOfLinks(linkIds);
	}

	/** The multi-network change events editor if open, otherwise null. */
	public EditorDialogNetworkChangeEvents getNetworkChangeEventsDialog() {
		return networkChangeEventsDialog != null && networkChangeEventsDialog.isDisplayable() ? networkChangeEventsDialog : null;
	}

	/** The network of a link. */
	private Network networkOfLink(Link link) {
		for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
			Network net = layer.getNetwork();
			// Compares link objects, not ids: a link with the same id in another network does not
			// count, so only the network owning this object is returned.
			if (net != null && net.getLinks().get(link.getId()) == link) return net;
		}
		return null;
	}

	private void openNetworkEditorDialog() {
		SelectionModel selectionModel = networkPanel.getSelectionModel();
		// The editor receives new lists filled from the current selection.
		showNetworkEditorDialog(new ArrayList<>(selectionModel.getSelectedNodes()), new ArrayList<>(selectionModel.getSelectedLinks()));
		networkPanel.repaint();
	}

	// JPanel that implements Scrollable for vertical scrolling only.
	private static class ScrollablePanel extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;
		@Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
		/**
		 * Tracking the viewport width means no horizontal scrolling: content is laid out to the
		 * visible width; unit steps move 16 pixels and block steps one visible height.
		 */
		@Override public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 16; }
		@Override public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return visibleRect.height; }
		@Override public boolean getScrollableTracksViewportWidth() { return true; }
		@Override public boolean getScrollableTracksViewportHeight() { return false; }
	}
	
	private void openOutputDirectory() {
		if (workingDirectory == null) {
			JOptionPane.showMessageDialog(this, 
				"Working directory has not been set. Please set via File > Working Directory...",
				"Working Directory Not Set", 
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			// Opens workingDirectory itself; there is no separate output folder here.
			File outputDirFile = new File(workingDirectory);
			if (Desktop.isDesktopSupported()) {
				// Check if the directory actually exists before trying to open it
				if (outputDirFile.exists()) {
					Desktop.getDesktop().open(outputDirFile);
				} else {
					JOptionPane.showMessageDialog(this,
						"The working directory does not exist.",
						"Directory Not Found",
						JOptionPane.WARNING_MESSAGE);
				}
			} else {
				JOptionPane.showMessageDialog(this,
					"Desktop operations not supported on this system.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
				"Failed to open output directory: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	/** Creates a non-modal progress dialog with a cancel button that cancels the given worker. */
	private JDialog createCancellableProgressDialog(String title, String initialMessage, SwingWorker<?, ?> worker) {
		// false makes the dialog non-modal, so showing it does not block the caller while the
		// worker runs.
		JDialog progressDialog = new JDialog(this, title, false);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JLabel progressLabel = new JLabel(initialMessage);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> {
			if (!worker.isDone()) {
				// cancel(true) may interrupt the worker thread. The button is disabled so repeated
				// clicks do nothing, and the dialog stays open until the DONE state disposes it.
				worker.cancel(true);
				cancelButton.setEnabled(false);
				cancelButton.setText("Cancelling...");
			}
		});
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottomPanel.add(cancelButton);
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(progressLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		progressDialog.add(panel);
		progressDialog.pack();
		// Keeps the packed height but gives the dialog at least 400 pixels of width.
		progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
		progressDialog.setLocationRelativeTo(this);
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); // closed via done/cancel

		// Dispose the dialog when the worker is done (completed, cancelled, or failed); show its progress messages.
		worker.addPropertyChangeListener(evt -> {
			if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
				progressDialog.dispose();
			} else if ("message".equals(evt.getPropertyName())) {
				// The cast holds because workers fire "message" with strings, as the households
				// worker does.
				progressLabel.setText((String) evt.getNewValue());
			}
		});
		return progressDialog;
	}
}
