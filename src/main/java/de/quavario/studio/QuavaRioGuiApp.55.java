/*
 * Deletes a pre-analysed set of scenario elements (agents, facilities, transit lines and stops,
 * count stations, network links and nodes, annotations, DRT areas, polygons and DRT stops) on a
 * SwingWorker thread while a modal progress dialog blocks the window. The worker keeps a running
 * count of removed items against a total fixed up front and publishes it as a percentage. process
 * shows the latest value, and done closes the dialog, reports any failure and then always
 * refreshes selection, painter, layer controls and control state. loadGate tracks the worker, and
 * its messages go to infoTextArea once that exists.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	private QuavaRioPanel networkPanel;
	private AnnotationManager annotationManager;
	/**
	 * Messages that arrive while infoTextArea is still null are dropped rather than queued.
	 */
	final LoadGate loadGate = new LoadGate(msg -> {
		if (infoTextArea != null) infoTextArea.append(msg);
	});
	/**
	 * Displays a progress dialog and performs the final deletion operation on a background thread.
	 *
	 * @param result The pre-calculated DeletionAnalysisResult containing all items to delete.
	 */
	private void performDeletionWithProgressBar(DeletionAnalysisResult result) {
		final JDialog progressDialog = new JDialog(this, "Deletion in Progress", true);
		final JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressDialog.setLayout(new BorderLayout(10, 10));
		((JPanel) progressDialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		progressDialog.add(new JLabel("Deleting elements..."), BorderLayout.NORTH);
		progressDialog.add(progressBar, BorderLayout.CENTER);
		progressDialog.pack();
		progressDialog.setSize(400, progressDialog.getHeight());
		progressDialog.setLocationRelativeTo(this);
		// The dialog cannot be closed by the user; only done() disposes it, so it stays up for the
		// whole deletion.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		final SwingWorker<Void, Integer> deletionWorker = new SwingWorker<>() {
			@Override
			protected Void doInBackground() throws Exception {
				// This total is the denominator for every published percentage. For example, 3
				// selected persons, 2 dependent persons and 5 links give 10, so removing the
				// persons publishes round(3/10*100) = 30. Facilities whose link is only cleared
				// are not counted here.
				int totalItems = result.selectedPersonIds.size() + result.dependentPersonCount() +
								 result.selectedFacilityIds.size() +
								 result.getAllLinesToDelete().size() + result.getAllStopIdsToDelete().size() + result.getAllDrtStopIdsToDelete().size() +
								 result.selectedLinkIds.size() + result.selectedNodeIds.size() +
								 result.getAllCountsToDelete().size() +
								 result.selectedAnnotations.size() + result.drtAreasToDelete.size() +
								 result.polygonsToDelete.size();

				int itemsProcessed = 0;

				// 1. Delete Agents
				if (getPopulationManager() != null) {
					// The null check is on getPopulationManager(), but removal goes through the
					// panel's edit population layer.
					networkPanel.getEditPopulationLayer().removePersons(result.selectedPersonIds);
					itemsProcessed += result.selectedPersonIds.size();
					// Skips publishing when nothing is to be deleted, so there is never a division
					// by zero.
					if (totalItems > 0)
						publish((int) Math.round((double) itemsProcessed / totalItems * 100));
				}
				// Dependent persons are grouped by the PopulationManager that holds them, and each
				// group is removed from its own owner.
				for (Map.Entry<PopulationManager, Set<Id<Person>>> entry : result.dependentPersonsByPopulation.entrySet()) {
					entry.getKey().removePersons(entry.getValue());
					itemsProcessed += entry.getValue().size();
					if (totalItems > 0)
						publish((int) Math.round((double) itemsProcessed / totalItems * 100));
				}

				// 2. Delete Facilities
				if (networkPanel.getEditFacilitiesLayer() != null) {
					networkPanel.getEditFacilitiesLayer().removeFacilities(result.selectedFacilityIds);
					itemsProcessed += result.selectedFacilityIds.size();
					if (totalItems > 0)
						publish((int) Math.round((double) itemsProcessed / totalItems * 100));
				}

				// 3. Delete Transit Lines and Stops
				final TransitManager editTransitSchedule = networkPanel.getEditTransitLayer();
				if (editTransitSchedule != null) {
					Set<Id<PtLine>> allLinesToDelete = result.getAllLinesToDelete();
					// Lines are removed one at a time with a progress step per line, and this
					// happens before the stop removal below.
					for (Id<PtLine> lineId : allLinesToDelete) {
						editTransitSchedule.removeTransitLineAndAssociatedData(lineId);
						if (totalItems > 0)
							publish((int) Math.round((double) (++itemsProcessed) / totalItems * 100));
					}
					Set<Id<PtStopFacility>> stopsToDelete = result.getAllStopIdsToDelete();
					if (!stopsToDelete.isEmpty()) {
						// Stops go in one batch call. The counter still advances by the full stop
						// count even when the set is empty.
						editTransitSchedule.removeStopsFromScheduleFast(stopsToDelete);
					}
					itemsProcessed+=stopsToDelete.size();
					if (totalItems > 0)
						publish((int) Math.round((double) (itemsProcessed) / totalItems * 100));
				}

				// 4. Delete Counts
				for (CountStation count : result.getAllCountsToDelete()) {
					// Each count station is removed from whichever counts layer owns it. A station
					// with no owner is skipped but still counted, so progress can reach 100.
					CountsManager owner = networkPanel.getCountsLayerFor(count);
					if (owner != null) owner.removeCountStation(count);
					if (totalItems > 0)
						publish((int) Math.round((double) (++itemsProcessed) / totalItems * 100));
				}

				// 5. Delete Network Links, Nodes, and clear dependencies
				Network editNetwork = editNetwork();
				// Links are removed before nodes.
				for (Id<Link> linkId : result.selectedLinkIds) {
					editNetwork.removeLink(linkId);
					if (totalItems > 0)
						publish((int) Math.round((double) (++itemsProcessed) / totalItems * 100));
				}
				for (Id<Node> nodeId : result.selectedNodeIds) {
					editNetwork.removeNode(nodeId);
					if (totalItems > 0)
						publish((int) Math.round((double) (++itemsProcessed) / totalItems * 100));
				}
				// Facilities listed by the analysis lose their link reference and any "linkId"
				// attribute. This step adds nothing to itemsProcessed.
				if (!result.facilitiesToClearLinkId.isEmpty()) {
					for (Facility f : result.facilitiesToClearLinkId) {
						f.setLinkId(null);
						if (f.getAttributes() != null) f.getAttributes().removeAttribute("linkId");
					}
				}

				// 6. Delete Annotations, DRT areas and polygons
				if (annotationManager != null && !result.selectedAnnotations.isEmpty()) {
					// Annotations are removed only when an annotation manager exists, and only
					// then counted.
					result.selectedAnnotations.forEach(annotationManager::removeAnnotation);
					itemsProcessed += result.selectedAnnotations.size();
					if (totalItems > 0)
						publish((int) Math.round((double) itemsProcessed / totalItems * 100));
				}
				if (!result.drtAreasToDelete.isEmpty()) {
					for (DrtAreaManager.DrtPolygon area : result.drtAreasToDelete) {
						// Each DRT area is taken out of the polygon list of the layer that owns
						// it. Areas without an owner are left alone but counted.
						DrtAreaManager owner = networkPanel.getDrtAreaLayerFor(area);
						if (owner != null) {
							owner.getPolygons().remove(area);
						}
					}
					itemsProcessed += result.drtAreasToDelete.size();
					if (totalItems > 0)
						publish((int) Math.round((double) itemsProcessed / totalItems * 100));
				}
				if (!result.polygonsToDelete.isEmpty() && networkPanel.getPolygonManager() != null) {
					networkPanel.getPolygonManager().removeFeatures(result.polygonsToDelete);
					itemsProcessed += result.polygonsToDelete.size();
					if (totalItems > 0)
						publish((int) Math.round((double) itemsProcessed / totalItems * 100));
				}

				// 7. Delete DRT Stops
				// First, remove explicitly selected stops from the edit layer
				DrtStopsManager editDrtStopsLayer = networkPanel.getEditDrtStopsLayer();
				// Explicitly selected DRT stops are removed only from the edit DRT stops layer.
				if (editDrtStopsLayer != null && !result.selectedDrtStopIds.isEmpty()) {
					editDrtStopsLayer.removeStops(result.selectedDrtStopIds);
				}

				// Second, remove implicitly deleted stops from all DRT layers
				if (!result.implicitlyDeletedDrtStopIds.isEmpty()) {
					// Implicitly deleted DRT stops are removed from every DRT stops layer, not
					// just the edit one.
					for (DrtStopsManager drtStopsLayer : networkPanel.getDrtStopsLayers()) {
						drtStopsLayer.removeStops(result.implicitlyDeletedDrtStopIds);
					}
				}
				// Adds the combined DRT stop count even if the edit layer was null and nothing was
				// removed there.
				itemsProcessed += result.getAllDrtStopIdsToDelete().size();
				if (totalItems > 0)
					publish((int) Math.round((double) itemsProcessed / totalItems * 100));

				return null;
			}

			@Override protected void process(List<Integer> chunks) {
				// Several published values may arrive in one batch, so only the most recent one is
				// shown.
				progressBar.setValue(chunks.get(chunks.size() - 1));
			}

			@Override
			protected void done() {
				// The modal dialog is disposed first so that any error message is not hidden
				// behind it.
				progressDialog.dispose();
				try {
					get(); // Check for exceptions
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "An error occurred during deletion: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					// This runs whether or not the deletion failed, so a partial deletion is still
					// cleared from the selection and redrawn.
					networkPanel.getSelectionModel().clearSelection();
					networkPanel.getPainter().invalidatePolygonCache();
					networkPanel.onDataChanged();
					rebuildLayerControls();
					setControlsEnabled(editNetworkHasData());
				}
			}
		};
		// The worker is registered with loadGate before it starts.
		loadGate.track(deletionWorker);
		deletionWorker.execute();
		// A modal dialog's setVisible(true) returns only after done() disposes it, so this method
		// waits until the deletion ends.
		progressDialog.setVisible(true);
	}
}
