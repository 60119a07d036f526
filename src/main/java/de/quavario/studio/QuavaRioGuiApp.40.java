package de.quavario.studio;

import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioSerialization;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.drtFromCsv.DrtProjectBundle;
import de.quavario.studio.xyt.XyTimeManager;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	private QuavaRioPanel networkPanel;
	private JTextArea infoTextArea;
	/** Load gate; its progress messages are appended to the info area. */
	final LoadGate loadGate = new LoadGate(msg -> {
		if (infoTextArea != null) infoTextArea.append(msg);
	});
	private ScenarioFilesPanel scenarioFilesPanel;

	/**
	 * Unzips a project file into a temporary directory in the background, then restores
	 * its layers, settings, styles and comparisons from the extracted files.
	 */
	private void unpackAndRestoreProject(File sourceFile) {
		Object sessionLoad = loadGate.currentLoad();
		SwingWorker<java.io.File, String> worker = new SwingWorker<>() {
			@Override
			protected java.io.File doInBackground() throws Exception {
				java.nio.file.Path tempDir = java.nio.file.Files.createTempDirectory("mstudio_open_");
				unzipFile(sourceFile, tempDir.toFile());
				return tempDir.toFile();
			}

			@Override
			protected void done() {
				loadGate.continueLoad(sessionLoad, this::restore);
			}

			private void restore() {
				try {
					if (isCancelled()) {
						infoTextArea.append("\nProject loading cancelled by user.");
						return;
					}
					java.io.File tempDir = get();
					infoTextArea.append("\nProject file unpacked to: " + tempDir.getAbsolutePath());

					// Collect the processed_events*.evt files, sorted by name descending;
					// the plain "processed_events.evt" always sorts last.
					java.util.List<java.io.File> processedEventsFiles = new java.util.ArrayList<>();
					java.io.File[] listed = tempDir.listFiles();
					if (listed != null) {
						for (java.io.File f : listed) {
							String n = f.getName();
							if (n.equals("processed_events.evt")
								|| (n.startsWith("processed_events_") && n.endsWith(".evt"))) {
								processedEventsFiles.add(f);
							}
						}
						processedEventsFiles.sort((a, b) -> {
							boolean aPlain = a.getName().equals("processed_events.evt");
							boolean bPlain = b.getName().equals("processed_events.evt");
							if (aPlain != bPlain) return aPlain ? 1 : -1; // plain file sorts last
							return b.getName().compareToIgnoreCase(a.getName()); // name descending
						});
					}
					// Per-layer settings sidecars.
					java.util.List<java.io.File> tripsSettingsFiles = settingsSidecars(tempDir, "trips");
					java.util.List<java.io.File> legsSettingsFiles = settingsSidecars(tempDir, "legs");
					java.util.List<java.io.File> flowDiffSettingsFiles = settingsSidecars(tempDir, "flowdiff");
					java.io.File polygonsSettingsFile = new java.io.File(tempDir, "polygons_settings.bin");
					java.util.List<java.io.File> xyTimeFiles = new java.util.ArrayList<>();
					java.io.File[] listedXy = tempDir.listFiles();
					if (listedXy != null) {
						for (java.io.File f : listedXy) {
							String n = f.getName();
							// "xy_time_data.csv.gz" and "xy_time_data_<layer name>.csv.gz"
							if (n.startsWith("xy_time_data") && n.endsWith(".csv.gz")) xyTimeFiles.add(f);
						}
						// xy_time_data.csv.gz holds the default layer and is pinned first;
						// the other files follow sorted by name.
						xyTimeFiles.sort((a, b) -> {
							boolean aPlain = a.getName().equals("xy_time_data.csv.gz");
							boolean bPlain = b.getName().equals("xy_time_data.csv.gz");
							if (aPlain != bPlain) return aPlain ? -1 : 1; // default layer first
							return a.getName().compareToIgnoreCase(b.getName());
						});
					}
					// Number of schedule files, used by the transit styling pass.
					int scheduleFileCount = countScheduleFiles(tempDir);
					java.io.File trainStatesFile = new java.io.File(tempDir, "train_states.csv.gz");
					java.io.File linkAttrFile = new java.io.File(tempDir, "link_attributes.csv.gz");
					// DRT manifest; null when the bundle has none.
					DrtProjectBundle drtManifest = readDrtManifest(new java.io.File(tempDir, "drt_layers.bin"));
					// Scenario-layer manifest; null when the bundle has none.
					ScenarioLayersBundle scenarioLayers = readScenarioLayers(
							new java.io.File(tempDir, "scenario_layers.bin"));

					// Files restored by the dedicated steps below; every other extracted
					// file is handed to the drop target.
					Set<String> sidecarNames = new HashSet<>(Arrays.asList(
							"processed_events.evt", "trips_settings.bin", "legs_settings.bin",
							"polygons_settings.bin", "drt_layers.bin", "styles.mgs",
							"xy_time_data.csv.gz", "diffmap_netA.xml.gz", "diffmap_netB.xml.gz",
							"diffmap_settings.bin", "transitdiff_settings.bin",
							"transitdiff_scheduleA.bin", "transitdiff_scheduleB.bin",
							"persondiff_settings.bin", "train_states.csv.gz", "link_attributes.csv.gz",
							"assignment_settings.bin", "legend_settings.bin",
							"decorations_settings.bin", "background_settings.bin"));
					// ...files referenced by the DRT manifest.
					if (drtManifest != null) sidecarNames.addAll(drtManifest.referencedFileNames());
					if (scenarioLayers != null) {
						sidecarNames.add("scenario_layers.bin");
						// ...same for the scenario-layer manifest's file references.
						sidecarNames.addAll(scenarioLayers.referencedFileNames());
					}
					// ...xy_time_data files are loaded by the XY-time step below
					for (java.io.File f : xyTimeFiles) sidecarNames.add(f.getName());
					// ...processed_events files are re-read via loadProcessedEventsFilesWhenReady
					for (java.io.File f : processedEventsFiles) sidecarNames.add(f.getName());
					// ...per-layer trips / legs / flow comparison settings have their own handlers.
					for (java.io.File f : tripsSettingsFiles) sidecarNames.add(f.getName());
					for (java.io.File f : flowDiffSettingsFiles) sidecarNames.add(f.getName());
					for (java.io.File f : legsSettingsFiles) sidecarNames.add(f.getName());
					java.util.List<File> filesForDropTarget = new java.util.ArrayList<File>();
					java.io.File[] children = tempDir.listFiles();
					if (children != null) for (java.io.File k : children)
						if (!sidecarNames.contains(k.getName())) filesForDropTarget.add(k);

					// Restores the rest of the bundle: DRT binding, dropped files, processed
					// events, settings, styles, comparisons, train states, link attributes and
					// XY-time data, then fits the view.
					Runnable continueProjectLoad = () -> {
						applyDrtVehiclesBinding(scenarioLayers);
						setRestoringLayerManifest(scenarioLayers, tempDir);
						(new PanelDropTargetListener(networkPanel, QuavaRioGuiApp.this)).processFiles(filesForDropTarget);
						// 1) Processed events.
						if (!processedEventsFiles.isEmpty()) {
							loadProcessedEventsFilesWhenReady(processedEventsFiles, scenarioLayers);
						}
						// 1b) DRT layers from the manifest.
						if (drtManifest != null) restoreDrtBundle(tempDir, drtManifest);
						// 2) Assignment settings.
						java.io.File assignmentSettingsFile = new java.io.File(tempDir, "assignment_settings.bin");
						if (assignmentSettingsFile.exists()) {
							loadAssignmentSettingsWhenReady(assignmentSettingsFile);
						}
						// 3) Legend settings.
						java.io.File legendSettingsFile = new java.io.File(tempDir, "legend_settings.bin");
						if (legendSettingsFile.exists()) {
							try (java.io.ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new java.io.FileInputStream(legendSettingsFile))) {
								LegendPainter.LegendConfig cfg = (LegendPainter.LegendConfig) ois.readObject();
								networkPanel.getPainter().getLegendPainter().importConfig(cfg);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// Map background settings.
						java.io.File backgroundSettingsFile = new java.io.File(tempDir, "background_settings.bin");
						if (backgroundSettingsFile.exists()) {
							try (java.io.ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new java.io.FileInputStream(backgroundSettingsFile))) {
								networkPanel.importBackgroundConfig((MapBackground.Config) ois.readObject());
								rebuildLayerControls(); // layer controls follow the restored background
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// Map decorations; a bundle without the file restores none.
						java.io.File decorationsSettingsFile = new java.io.File(tempDir, "decorations_settings.bin");
						if (decorationsSettingsFile.exists()) {
							try (java.io.ObjectInputStream ois = MStudioSerialization.newObjectInputStream(new java.io.FileInputStream(decorationsSettingsFile))) {
								MapDecorationsPainter.MapDecorationsConfig cfg = (MapDecorationsPainter.MapDecorationsConfig) ois.readObject();
								networkPanel.getPainter().getDecorationsPainter().importConfig(cfg);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// 4) Per-layer trips settings.
						applyTripsSettingsWhenReady(tripsSettingsFiles);
						// 4b) Flow comparison layers.
						restoreFlowComparisonsWhenReady(flowDiffSettingsFiles);
						// 4c) Per-layer legs settings.
						applyLegsSettingsWhenReady(legsSettingsFiles);
						// 4d) Polygon settings.
						if (polygonsSettingsFile.exists()) {
							applyPolygonSettingsWhenReady(polygonsSettingsFile);
						}
						// 5) Styles (styles.mgs), without the CSV layer styles, which are
						// applied separately once the trips and legs layers exist.
						java.io.File stylesFile = new java.io.File(tempDir, "styles.mgs");
						if (stylesFile.exists()) {
							loadGraphicSettingsFromFile(stylesFile, false);
							applyPolygonStylesWhenReady(stylesFile);
							applyDrtAreaStylesWhenReady(stylesFile, drtAreaFilesIn(tempDir));
							applyTransitStylesWhenReady(stylesFile, scheduleFileCount);
							applyCsvStylesWhenReady(stylesFile, tripsSettingsFiles.size(), legsSettingsFiles.size());
						}
						// 6) Network Comparison: both networks are read on a worker thread;
						// the layer controls are refreshed even when a network file is missing.
						java.io.File diffSettingsFile = new java.io.File(tempDir, "diffmap_settings.bin");
						if (diffSettingsFile.exists()) {
							infoTextArea.append("\nRestoring Network Comparison layer...");
							SwingWorker<Void, String> diffWorker = new SwingWorker<Void, String>() {
								@Override protected Void doInBackground() throws Exception {
									de.quavario.studio.diffMapNetwork.NetworkComparisonManager diffMgr =
											networkPanel.getNetworkComparisonManager();
									de.quavario.studio.diffMapNetwork.NetworkComparisonManager.Settings s =
											de.quavario.studio.diffMapNetwork.NetworkComparisonManager.loadSettingsFromFile(diffSettingsFile);
									java.io.File netAFile = new java.io.File(tempDir, "diffmap_netA.xml.gz");
									if (netAFile.exists()) {
										publish("Loading Comparison Layer A...");
										de.quavario.simInfra.network.Network netA = MStudioNetworkUtils.createNetwork();
										new de.quavario.simInfra.io.NetworkReader(netA).readFile(netAFile.getAbsolutePath(), msg -> {});
										diffMgr.setNetworkA(netA, s.labelA);
									}
									java.io.File netBFile = new java.io.File(tempDir, "diffmap_netB.xml.gz");
									if (netBFile.exists()) {
										publish("Loading Comparison Layer B...");
										de.quavario.simInfra.network.Network netB = MStudioNetworkUtils.createNetwork();
										new de.quavario.simInfra.io.NetworkReader(netB).readFile(netBFile.getAbsolutePath(), msg -> {});
										diffMgr.setNetworkB(netB, s.labelB);
									}
									diffMgr.applySettings(s);
									return null;
								}
								@Override protected void done() {
									try {
										if (isCancelled()) return;
										get();
										de.quavario.studio.diffMapNetwork.NetworkComparisonManager diffMgr =
												networkPanel.getNetworkComparisonManager();
										if (diffMgr.isAReady() && diffMgr.isBReady()) {
											infoTextArea.append("\nCalculating network differences...");
											diffMgr.performComparison(() -> {
												rebuildLayerControls();
												networkPanel.repaint();
												infoTextArea.append("\nNetwork Comparison restored successfully.");
											}, null);
										} else {
											rebuildLayerControls();
											networkPanel.repaint();
										}
									} catch (Exception e) {
										infoTextArea.append("\nFailed to load Network Comparison: " + e.getMessage());
									}
								}
							};
							JDialog diffDialog = createCancellableProgressDialog(
									"Restoring Comparison Layer", "Parsing networks...", diffWorker);
							loadGate.track(diffWorker);
							diffWorker.execute();
							diffDialog.setVisible(true);
						}
						// 6b) Transit Schedule Comparison from the saved snapshots.
						java.io.File transitDiffSettingsFile = new java.io.File(tempDir, "transitdiff_settings.bin");
						if (transitDiffSettingsFile.exists()) {
							infoTextArea.append("\nRestoring Transit Schedule Comparison...");
							try {
								de.quavario.studio.diffMapTransit.TransitComparisonManager transitDiffMgr =
										networkPanel.getTransitComparisonManager();
								de.quavario.studio.diffMapTransit.TransitComparisonManager.Settings s =
										de.quavario.studio.diffMapTransit.TransitComparisonManager
												.loadSettingsFromFile(transitDiffSettingsFile);
								// Each snapshot file is optional; a missing one leaves that side unloaded.
								java.io.File scheduleAFile = new java.io.File(tempDir, "transitdiff_scheduleA.bin");
								if (scheduleAFile.exists()) {
									transitDiffMgr.setSnapshotA(
											de.quavario.studio.diffMapTransit.TransitComparisonManager
													.loadSnapshotFromFile(scheduleAFile), s.labelA);
								}
								java.io.File scheduleBFile = new java.io.File(tempDir, "transitdiff_scheduleB.bin");
								if (scheduleBFile.exists()) {
									transitDiffMgr.setSnapshotB(
											de.quavario.studio.diffMapTransit.TransitComparisonManager
													.loadSnapshotFromFile(scheduleBFile), s.labelB);
								}
								transitDiffMgr.applySettings(s);
								if (transitDiffMgr.isAReady() && transitDiffMgr.isBReady()) {
									transitDiffMgr.performComparison(() -> {
										rebuildLayerControls();
										networkPanel.getPainter().invalidateTransitComparisonCache();
										networkPanel.repaint();
										infoTextArea.append("\nTransit Schedule Comparison restored successfully.");
									}, null);
								}
							} catch (Exception e) {
								infoTextArea.append("\nFailed to load Transit Schedule Comparison: " + e.getMessage());
							}
						}
						// 6c) Person Comparison.
						java.io.File personDiffSettingsFile = new java.io.File(tempDir, "persondiff_settings.bin");
						if (personDiffSettingsFile.exists()) {
							infoTextArea.append("\nRestoring Person Comparison...");
							restorePersonComparisonWhenReady(personDiffSettingsFile);
						}
						// 7) Link attributes (link_attributes.csv.gz), loaded after the train states.
						Runnable loadLinkAttrs = () -> {
							if (linkAttrFile.exists()) {
								infoTextArea.append("\nRestoring Dynamic Link Attributes...");
								loadDynamicLinkAttributesFile(linkAttrFile, null);
							}
						};

						// 8) Train states (train_states.csv.gz); link attributes follow on completion.
						Runnable loadTrainStates = () -> {
							if (trainStatesFile.exists()) {
								infoTextArea.append("\nRestoring Train States...");
								loadTrainStatesFile(trainStatesFile, loadLinkAttrs);
							} else loadLinkAttrs.run();
						};
						loadTrainStates.run();

						// 9) XY-time (xy_time_data[_<name>].csv.gz), parsed off the EDT with a
						// cancellable progress dialog.
						if (!xyTimeFiles.isEmpty()) {
							loadGate.run(LoadGate.Kind.XY_TIME, "XY-time data of the project", () -> {
							infoTextArea.append("\nRestoring XY-Time data...");
							// Map each file to its layer up front: the first file loads into the
							// default layer, every further file into a new layer.
							java.util.List<XyTimeManager> targets = new java.util.ArrayList<>();
							for (int i = 0; i < xyTimeFiles.size(); i++) {
								XyTimeManager layer = (i == 0)
										? networkPanel.getDefaultXyTimeLayer()
										: networkPanel.addXyTimeLayer(xyTimeLayerNameFor(xyTimeFiles.get(i)));
								String recordedCrs = (scenarioLayers != null)
										? scenarioLayers.crsForFile(xyTimeFiles.get(i).getName()) : null;
								// Pin the recorded CRS before the file is loaded.
								if (recordedCrs != null) layer.layerCrs().expect(recordedCrs, LayerCrs.Source.USER);
								targets.add(layer);
							}
							syncXyTimeLayerKeys();
							SwingWorker<Void, String> xytWorker = new SwingWorker<Void, String>() {
								@Override protected Void doInBackground() throws Exception {
									for (int i = 0; i < xyTimeFiles.size(); i++) {
										targets.get(i).loadSavedFile(xyTimeFiles.get(i),
												line -> publish(line));
									}
									return null;
								}
								@Override protected void done() {
									try {
										if (isCancelled()) return;
										get(); // surface a load failure
										networkPanel.setDrawXyTimeData(true);
										// Record the source files only after a complete load.
										for (int i = 0; i < xyTimeFiles.size(); i++) {
											targets.get(i).layerCrs().markLoaded(true);
											targets.get(i).setSourceFile(xyTimeFiles.get(i));
											if (scenarioFilesPanel != null) {
												scenarioFilesPanel.setFile(xyTimeFileEntryName(targets.get(i)),
														xyTimeFiles.get(i));
											}
										}
										networkPanel.onDataChanged();
										syncXyTimeLayerKeys();
										rebuildLayerControls();
										updateAnimationTimeRange();
										networkPanel.repaint();
										infoTextArea.append("\nXY-Time data restored successfully.");
									} catch (Exception e) {
										infoTextArea.append("\nFailed to load XY-Time data: " + e.getMessage());
									}
								}
							};
							JDialog xytDialog = createCancellableProgressDialog(
									"Restoring XY-Time Data", "Parsing points...", xytWorker);
							loadGate.track(xytWorker);
							xytWorker.execute();
							xytDialog.setVisible(true);
							}); // end xy-time gate
						}
						fitToViewWhenProjectSettled();
					};

					if (scenarioLayers != null) {
						// Scenario layers are restored first; the rest of the load continues
						// in the same load session once they are done.
						restoreScenarioLayers(tempDir, scenarioLayers,
								() -> loadGate.continueLoad(sessionLoad, continueProjectLoad));
					} else continueProjectLoad.run();
				} catch (Exception ex) {
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					cause.printStackTrace();
					JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
							"Failed to open project file: " + cause.getMessage(),
							"Open Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		};

		JDialog progressDialog = createCancellableProgressDialog("Opening Project File", "Unpacking " + sourceFile.getName() + "...", worker);
		loadGate.track(worker);
		worker.execute();
		progressDialog.setVisible(true);
	}
}
