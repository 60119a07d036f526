package de.quavario.studio.objectAttributes;

import de.quavario.simInfra.MStudioAttributes;
import de.quavario.studio.LoadGate;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.vehicles.EditorDialogVehicles;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * End-to-end <em>import an object attributes file onto a loaded layer</em>.
 *
 * <p><b>Conditions:</b> Loading goes through the {@link LoadGate} and can be cancelled.
 * The file is read off the event thread; the user is asked which layer the file belongs
 * to and how to treat existing values only after the file has been read.</p>
 *
 * <p><b>Errors:</b> A broken file is reported in the info log and in a message dialog;
 * the completion callback is run in any case.</p>
 */
public final class ObjectAttributesImporter
{
	private ObjectAttributesImporter() {}

	/** Imports the file through the load gate: asks for the target, shows the result. */
	public static void importFile(final QuavaRioGuiApp app, final File file, final Runnable onComplete)
	{
		// The actual work runs inside the load gate under the OBJECT_ATTRIBUTES kind.
		app.getLoadGate().run(LoadGate.Kind.OBJECT_ATTRIBUTES, "Object attributes " + file.getName(),
				() -> importFileNow(app, file, onComplete));
	}

	/** A loaded file together with the best-matching layer. */
	private record Loaded(ObjectAttributesImport data, ObjectAttributesTarget best) {}

	private static void importFileNow(final QuavaRioGuiApp app, final File file, final Runnable onComplete)
	{
		final QuavaRioPanel panel = app.getNetworkPanel();
		// Fetched once on the calling thread, then shared by the worker's matching step and the
		// dialog.
		final List<ObjectAttributesTarget> candidates = ObjectAttributesTarget.candidates(panel);
		if (candidates.isEmpty())
		{
			app.appendInfo("\nObject attributes " + file.getName()
					+ " skipped: no persons, network, facilities, stops or vehicles loaded.");
			// the message dialog only in interactive mode
			if (QuavaRioGuiApp.isInteractive())
				JOptionPane.showMessageDialog(app,
						"Object attributes belong to loaded elements (persons, links, nodes"
								+ ", facilities, stops, vehicles)."
								+ "\nPlease load the population, network, … first.",
						"Nothing to Attach To", JOptionPane.WARNING_MESSAGE);
			// onComplete runs even on this early return, so callers are always notified.
			if (onComplete != null)
				onComplete.run();
			return;
		}
		app.appendInfo("\nReading object attributes from " + file.getName() + "...");

		// non-modal, so that showing it does not block until the worker is done
		final JDialog progressDialog = new JDialog(app, "Loading Object Attributes", false);
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		final JLabel progressLabel = new JLabel("Reading " + file.getName() + "...");
		final JButton cancelButton = new JButton("Cancel");

		final JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		content.add(progressLabel, BorderLayout.NORTH);
		content.add(progressBar, BorderLayout.CENTER);
		final JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottom.add(cancelButton);
		content.add(bottom, BorderLayout.SOUTH);
		progressDialog.add(content);
		progressDialog.pack();
		// A minimum width of 400 keeps the label readable when the progress text gets longer; the
		// height stays the packed height.
		progressDialog.setMinimumSize(new Dimension(400, progressDialog.getHeight()));
		progressDialog.setLocationRelativeTo(app);
		// cancel goes through the button; a stray close does not cancel the load by accident
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// The worker reads and matches off the event thread; done() runs on the event thread and
		// does all the UI work.
		final SwingWorker<Loaded, String> worker = new SwingWorker<Loaded, String>()
		{
			@Override
			protected Loaded doInBackground() throws Exception
			{
				final Map<String, MStudioAttributes> objects = ObjectAttributesReader.read(file,
						count -> publish("Processed " + count + " objects..."),
						this::isCancelled);
				final ObjectAttributesImport data = new ObjectAttributesImport(objects);
				// An empty file is not matched, and showAndApply reports it without opening the
				// dialog.
				if (data.size() == 0) // an empty file matches no target
					return new Loaded(data, null);
				publish("Read " + data.size() + " objects. Matching them against the loaded layers...");
				return new Loaded(data, data.bestTarget(candidates));
			}

			@Override
			protected void process(final List<String> chunks)
			{
				if (!chunks.isEmpty()) // only the newest message is shown
					progressLabel.setText(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done()
			{
				progressDialog.dispose();
				try
				{
					// get() throws CancellationException if the worker was cancelled; otherwise
					// any failure comes wrapped in an ExecutionException.
					showAndApply(app, panel, file, get(), candidates);
				}
				catch (final CancellationException e)
				{
					app.appendInfo("\nReading object attributes " + file.getName() + " was cancelled by the user.");
				}
				catch (final Exception e)
				{
					// Unwraps the ExecutionException so that the reader's own message is logged; a
					// CancellationException thrown by the reader arrives wrapped this way.
					final Throwable cause = e.getCause() != null ? e.getCause() : e;
					if (cause instanceof CancellationException)
						app.appendInfo("\nReading object attributes " + file.getName() + " was cancelled by the user.");
					else
					{
						app.appendInfo("\nCould not read object attributes " + file.getName() + ": " + cause.getMessage());
						JOptionPane.showMessageDialog(app,
								"Could not read the object attributes file:\n" + cause.getMessage(),
								"Import Object Attributes", JOptionPane.ERROR_MESSAGE);
					}
				}
				finally
				{
					if (onComplete != null) // only now all shown dialogs are closed
						onComplete.run();
				}
			}
		};
		cancelButton.addActionListener(e -> {
			// Sets the worker's cancelled flag, which the reader polls; the button is disabled so
			// a second click does nothing.
			worker.cancel(true);
			cancelButton.setEnabled(false);
			cancelButton.setText("Cancelling...");
		});
		// The worker is registered with the load gate before it starts.
		app.getLoadGate().track(worker);
		worker.execute();
		// Called after execute; because the dialog is non-modal this returns at once, and done()
		// disposes the dialog.
		progressDialog.setVisible(true);
	}

	/** Scenario panel name for a remembered file, derived from the element it attaches to. */
	static String dataSourcesEntryName(final ObjectAttributesTarget target)
	{
		// Uses the target's toString, so the entry name matches the layer name shown in the
		// dialog.
		return "Object Attributes (" + target + ")";
	}

	/**
	 * Refreshes the tables that do not update themselves on data changes, so that they
	 * do not keep showing values the import may have overwritten.
	 */
	private static void refreshTablesNotListening(final QuavaRioGuiApp app)
	{
		app.refreshChangeEventsAndHouseholdsTables();
		for (Window w : Window.getWindows())
			if (w.isDisplayable() && w instanceof EditorDialogVehicles vehiclesTable)
				vehiclesTable.refreshAfterUndo();
	}

	private static void showAndApply(final QuavaRioGuiApp app, final QuavaRioPanel panel,
			final File file, final Loaded loaded, final List<ObjectAttributesTarget> candidates)
	{
		final ObjectAttributesImport data = loaded.data();
		if (data.size() == 0)
		{
			app.appendInfo("\nObject attributes " + file.getName() + ": the file holds no objects.");
			return;
		}
		final ObjectAttributesImportDialog dialog = new ObjectAttributesImportDialog(app,
				file.getName(), data, candidates, loaded.best() != null ? loaded.best() : candidates.get(0));
		// Blocks until the user imports or cancels.
		dialog.setVisible(true); // modal
		final ObjectAttributesTarget target = dialog.getTarget();
		if (target == null)
		{
			app.appendInfo("\nObject attributes import cancelled.");
			return;
		}
		final ObjectAttributesImport.Result result = data.apply(target, dialog.getPolicy());
		// Notifies the panel first, then refreshes the tables that do not listen for changes.
		panel.onDataChanged();
		refreshTablesNotListening(app);
		if (app.getScenarioFilesPanel() != null)
		{
			// The container is captured at import time, so the entry can later tell whether that
			// same layer instance is still loaded.
			final Object containerAtImport = target.container();
			app.getScenarioFilesPanel().addFile(dataSourcesEntryName(target), file,
					() -> target.isStillLoaded(panel, containerAtImport));
		}
		app.appendInfo("\nObject attributes " + file.getName() + " → " + target + ": "
				+ result.objects() + " object(s), " + result.written() + " value(s) written"
				+ (result.skipped() > 0 ? ", " + result.skipped() + " existing value(s) kept" : "")
				+ ", " + (data.size() - result.objects()) + " id(s) not found.");
	}
}
