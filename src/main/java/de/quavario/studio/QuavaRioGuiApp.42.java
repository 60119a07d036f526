/*
 * Restores a saved project into the main map window. It rebuilds the DRT modes from a bundle, then
 * applies saved layer settings, comparisons and styles once the layers they refer to have loaded.
 * Every deferred step goes through pollAndApply, a Swing timer that checks a readiness condition
 * on the EDT every 500 ms and runs its action once. Flow comparisons also wait on
 * pendingCsvSettingsApplications, a counter that leg-settings steps raise when queued and lower
 * when done, so comparisons are built after leg settings are in place. Saved entries are matched
 * to layers by tab-order position, or by source file name and then display name.
 */
package de.quavario.studio;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtIterationStats;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.drtFromCsv.DrtProjectBundle;
import de.quavario.studio.style.StyleTargetChooser;
import de.quavario.studio.style.StylerSettings;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * The frame listens to selections on its panel. Its restore helpers run on the EDT, either
 * directly or from pollAndApply timers; only the DRT worker's doInBackground runs off it.
 */
public class QuavaRioGuiApp extends JFrame
		implements QuavaRioPanel.SelectionListener {

	/**
	 * The main map view that owns and draws every layer.
	 */
	private QuavaRioPanel networkPanel;

	/**
	 * Incremented when a leg settings file is queued, and decremented once its
	 * application has finished or failed. Flow-comparison restore waits until it
	 * is back to zero.
	 */
	private final AtomicInteger pendingCsvSettingsApplications = new AtomicInteger();

	/**
	 * Text area that shows status and progress messages.
	 */
	private JTextArea infoTextArea;

	/** 
	 * Tracks running load tasks; the messages it reports go to the info area.
	 */
	final LoadGate loadGate = new LoadGate(msg -> {if (infoTextArea != null) infoTextArea.append(msg);});

	/**
	 * Rebuilds the DRT modes stored in a project bundle. The layers are created on
	 * the EDT, the legs and stats files are then read on a background worker, and
	 * saved settings are applied once the data is there.
	 */
	private void restoreDrtBundle(File bundleDir, DrtProjectBundle manifest) {
		DrtDataRegistry registry = networkPanel.getDrtDataRegistry();
		// With no registry or no manifest, no layer is created and no worker is started.
		if (registry == null || manifest == null) return;

		// Phase 1 (EDT): create and register a layer per mode.
		registry.setPolygonLayerManager(networkPanel.getPolygonManager());
		// Keyed by the manifest's own Entry objects, which the worker and done() iterate again to
		// find the mode each entry created. Entries skipped below get no key and are skipped later
		// through the null lookup.
		Map<DrtProjectBundle.Entry, DrtDataRegistry.DrtMode> restored = new LinkedHashMap<>();
		for (DrtProjectBundle.Entry entry : manifest.entries) {
			if (entry.modeName == null) continue;
			// The mode falls back to the mode name. For example, an entry with mode null and
			// modeName "drt" is registered as ("drt", "drt").
			String mode = entry.mode != null ? entry.mode : entry.modeName;
			restored.put(entry, registry.addLayer(mode, entry.modeName, bundleDir));
		}
		// Sync key dropdowns once for the new layer(s).
		syncDrtCsvLayerKeys();

		// Phase 2 (worker): load each mode's data sequentially; progress goes
		// through publish().
		SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
			@Override
			protected Void doInBackground() {
				// This iterates the same entries in the same order as phase 1, so modes load one
				// after another in manifest order.
				for (DrtProjectBundle.Entry entry : manifest.entries) {
					DrtDataRegistry.DrtMode drtMode = restored.get(entry);
					if (drtMode == null) continue;    // entry without a mode name

					// Re-bind polygons, restore per-kind visibility and stylers,
					// then read the legs file off the EDT.
					drtMode.getLegs().setPolygonLayerManager(networkPanel.getPolygonManager());
					// Each per-kind flag falls back to the shared entry.visible when it is null.
					// For example, legsVisible null with visible true leaves the legs shown, while
					// zonesVisible false still hides the zones.
					drtMode.setVisible(DrtDataRegistry.DrtLayerKind.LEGS,
							entry.legsVisible != null ? entry.legsVisible : entry.visible);
					drtMode.setVisible(DrtDataRegistry.DrtLayerKind.ZONES,
							entry.zonesVisible != null ? entry.zonesVisible : entry.visible);
					drtMode.setVisible(DrtDataRegistry.DrtLayerKind.FLOWS,
							entry.flowsVisible != null ? entry.flowsVisible : entry.visible);
					drtMode.setLegStyler(entry.legStyler);
					drtMode.setZoneStyler(entry.zoneStyler);
					drtMode.setFlowStyler(entry.flowStyler);
					// Optional numeric style parameters.
					if (entry.legWidthScale != null) drtMode.setLegWidthScale(entry.legWidthScale);
					if (entry.zoneTransparency != null) drtMode.setZoneTransparency(entry.zoneTransparency);
					if (entry.flowWidthScale != null) drtMode.setFlowWidthScale(entry.flowWidthScale);
					if (entry.minFlowCount != null) drtMode.setMinFlowCount(entry.minFlowCount);

					// A missing file name, or a file that does not exist in the bundle directory,
					// is skipped without any message.
					if (entry.legsFileName != null) {
						File legsFile = new File(bundleDir, entry.legsFileName);
						if (legsFile.exists()) {
							try {
								publish("Loading DRT legs for mode " + entry.modeName + "...");
								if (entry.crs != null) {
									// The saved CRS is registered with Source.USER before loadLegs
									// reads the file.
									drtMode.layerCrs().expect(entry.crs, LayerCrs.Source.USER);
								}
								drtMode.getLegs().loadLegs(legsFile, true, null, () -> false);
								// The file is recorded only after a successful load. A failure
								// leaves it unset and is reported through publish().
								drtMode.setLegsFile(legsFile);
							} catch (Exception ex) {
								// The exception is caught per mode, so the remaining modes still
								// load.
								ex.printStackTrace();
								publish("Failed to load DRT legs for mode " + entry.modeName + ": " + ex.getMessage());
							}
						}
					}
					// Vehicle and customer stats CSVs, when the bundle carries them.
					if (entry.vehicleStatsFileName != null) {
						File f = new File(bundleDir, entry.vehicleStatsFileName);
						if (f.exists()) {
							try {
								// Only the last row of the stats CSV is kept. Failures go to the
								// stack trace only, not to the info area.
								drtMode.setVehicleStats(DrtIterationStats.readLastRow(f), f);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					if (entry.customerStatsFileName != null) {
						File f = new File(bundleDir, entry.customerStatsFileName);
						if (f.exists()) {
							try {
								drtMode.setCustomerStats(DrtIterationStats.readLastRow(f), f);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
				return null;
			}

			@Override
			protected void process(List<String> chunks) {
				// Runs on the EDT with batched messages and puts each one on its own line.
				for (String msg : chunks) infoTextArea.append("\n" + msg);
			}

			// Runs on the EDT after the worker has finished, so every legs load has either
			// completed or failed by now.
			@Override
			protected void done() {
				// Select the active mode first, then apply each mode's saved settings.
				if (manifest.activeModeName != null) {
					DrtDataRegistry.DrtMode active = registry.getByName(manifest.activeModeName);
					// An active name that matches no mode is ignored, and the registry keeps its
					// current active layer.
					if (active != null) registry.setActiveLayerId(active.getLayerId());
				}
				for (DrtProjectBundle.Entry entry : manifest.entries) {
					if (entry.settings == null) continue;
					DrtDataRegistry.DrtMode drtMode = restored.get(entry);
					// Modes whose legs were missing or failed to load have their saved settings
					// dropped without a message.
					if (drtMode == null || !drtMode.getLegs().hasData()) continue;
					// Settings only apply to modes whose legs loaded; grid settings
					// over the polygon layer wait until polygons are there.
					final DrtDataRegistry.DrtMode dm = drtMode;
					final DrtLegsLayerManager.Settings s = entry.settings;
					final String modeName = drtMode.getName();
					// Each mode gets its own timer. The readiness check is true at the first tick
					// unless the grid type is POLYGONS_LAYER.
					pollAndApply("DRT settings (" + modeName + ")",
							() -> {
								// The grid type is compared by enum constant name.
								if (s.gridType == null || !s.gridType.name().equals("POLYGONS_LAYER")) return true;
								return networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData();
							},
							() -> {
								try {
									// The polygon manager is fetched again when the action runs
									// instead of reusing the one bound in the worker.
									dm.getLegs().setPolygonLayerManager(networkPanel.getPolygonManager());
									dm.getLegs().applySettings(s);
									infoTextArea.append("\nApplied saved DRT layer settings for mode '"
											+ modeName + "' ("
											+ (s.filters != null ? s.filters.size() : 0) + " filter(s)).");
									onDrtDataChanged();
								} catch (Exception ex) {
									ex.printStackTrace();
									infoTextArea.append("\nFailed to apply DRT settings for mode '"
											+ modeName + "': " + ex.getMessage());
								}
							});
				}
				// This is reported as soon as the settings timers are scheduled, so the per-mode
				// "Applied" messages can follow it.
				infoTextArea.append("\nRestored " + registry.size() + " DRT mode(s) from the project bundle.");
				// The keys are synced again now that the legs data is loaded, after the first sync
				// that ran for the still-empty layers.
				syncDrtCsvLayerKeys();
				onDrtDataChanged();
			}
		};
		// The worker is registered with loadGate before execute(), so it is tracked from the start
		// of its run.
		loadGate.track(worker);
		worker.execute();
	}

	/**
	 * Trips layer at a zero-based position in the layer tab order, NOT its raw
	 * list position. Null when out of range.
	 */
	private TripsLayerManager tripsLayerAt(int index) {
		// For example, with three layers whose tab order differs from list order, index 1 returns
		// the second tab. An index of -1 or 3 returns null.
		List<TripsLayerManager> inWrittenOrder = Layer.inTabOrder(networkPanel.getTripsLayers());
		return index >= 0 && index < inWrittenOrder.size() ? inWrittenOrder.get(index) : null;
	}

	/** Legs-layer counterpart of {@link #tripsLayerAt(int)}. */
	private LegsLayerManager legsLayerAt(int index) {
		List<LegsLayerManager> inWrittenOrder = Layer.inTabOrder(networkPanel.getLegsLayers());
		return index >= 0 && index < inWrittenOrder.size() ? inWrittenOrder.get(index) : null;
	}

	/**
	 * Applies each saved leg settings file to the leg layer at the same position
	 * in tab order once that layer holds data.
	 */
	private void applyLegsSettingsWhenReady(List<File> settingsFiles) {
		// The i-th settings file is paired with the i-th legs tab. Three files raise the counter
		// by 3 before any of them is applied.
		for (int i = 0; i < settingsFiles.size(); i++) {
			// Counted until applied; flow-comparison restore waits for zero.
			pendingCsvSettingsApplications.incrementAndGet();
			// Each call starts with the counter already raised, so every path in the single-file
			// overload lowers it exactly once: either in the action's finally block or in the
			// outer catch.
			applyLegsSettingsWhenReady(settingsFiles.get(i), i);
		}
	}

	private void applyLegsSettingsWhenReady(File settingsFile, int layerIndex) {
		try {
			// The file is read right away rather than inside the poll, so a read error is reported
			// immediately.
			final LegsLayerManager.Settings s = LegsLayerManager.loadSettingsFromFile(settingsFile);
			pollAndApply("legs settings", 
					() -> {
						// The layer is resolved by position at every tick, so a legs layer that
						// appears later is picked up.
						LegsLayerManager target = legsLayerAt(layerIndex);
						boolean legsReady = target != null && target.hasData();
						// Polygon data is required only for a POLYGONS_LAYER grid. Any other grid,
						// or none, counts as ready.
						boolean polygonsReady = s.gridType == null || !s.gridType.name().equals("POLYGONS_LAYER")
								|| networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData();
						return legsReady && polygonsReady;
					},
					() -> {
						try {
							LegsLayerManager target = legsLayerAt(layerIndex);
							// If the layer has gone by now, nothing is applied, but the finally
							// block still lowers the counter.
							if (target == null) return;
							target.setPolygonLayerManager(networkPanel.getPolygonManager());
							target.applySettings(s);
							infoTextArea.append("\nApplied saved leg layer settings ("
									+ (s.filters != null ? s.filters.size() : 0) + " filter(s)).");
							rebuildLayerControls();
							// The leg cache is invalidated before the repaint so the painter
							// redraws with the new settings.
							networkPanel.getPainter().invalidateLegLayersCache();
							networkPanel.repaint();
						} catch (Exception ex) {
							ex.printStackTrace();
							infoTextArea.append("\nFailed to apply leg settings: " + ex.getMessage());
						} finally {
							// Decrement regardless so a failure does not block the
							// flow-comparison restore.
							pendingCsvSettingsApplications.decrementAndGet();
						}
					});
		} catch (Exception e) {
			// Balances the increment made by the caller when the settings file cannot be read,
			// because no action will ever run.
			pendingCsvSettingsApplications.decrementAndGet();
			e.printStackTrace();
			infoTextArea.append("\nFailed to read leg settings: " + e.getMessage());
		}
	}

	/**
	 * Restores every saved flow comparison once no leg settings are pending and
	 * both of its source layers hold data.
	 */
	private void restoreFlowComparisonsWhenReady(List<File> settingsFiles) {
		// Each comparison gets its own timer. Unreadable files, and settings missing either layer
		// name, are skipped.
		for (File settingsFile : settingsFiles) {
			final FlowComparisonManager.Settings s;
			try {
				s = FlowComparisonManager.loadSettingsFromFile(settingsFile);
			} catch (Exception e) {
				e.printStackTrace();
				infoTextArea.append("\nFailed to read comparison settings: " + e.getMessage());
				continue;
			}
			if (s == null || s.layerNameA == null || s.layerNameB == null) {
				continue;
			}
			// Ready only when no leg settings are pending and both sources match loaded layers
			// that hold data.
			pollAndApply("flow comparison \"" + s.name + "\"",
					() -> pendingCsvSettingsApplications.get() == 0 && sourcesAreLoadedFor(s),
					() -> {
						// Create the layer and apply its settings, then bind the
						// sources and compare; drop the layer if a source is missing.
						FlowComparisonManager comparison = networkPanel.addFlowComparisonLayer(s.name);
						// Settings are applied before the sources are bound and compared.
						comparison.applySettings(s);
						// If either source cannot be bound, the new layer is removed again and no
						// comparison is run.
						if (!comparison.bindSources(networkPanel, s.sourceKind,
								s.layerNameA, s.layerNameB, s.bundleFileA, s.bundleFileB)) {
							networkPanel.removeFlowComparisonLayer(comparison);
							infoTextArea.append("\nComparison \"" + s.name
									+ "\" was not restored: " + s.layerNameA + " or "
									+ s.layerNameB + " is not loaded.");
							return;
						}
						// onFlowComparisonComputed runs as the completion callback; null is passed
						// as the third argument.
						comparison.compare(networkPanel,
								() -> onFlowComparisonComputed(comparison), null);
					});
		}
	}

	/**
	 * Restores the Person Comparison once both persons CSV layers are loaded:
	 * applies the saved settings, binds sources A and B, then runs compare().
	 */
	private void restorePersonComparisonWhenReady(File settingsFile) {
		final PersonComparisonManager.Settings s;
		try {
			s = PersonComparisonManager.loadSettingsFromFile(settingsFile);
		} catch (Exception e) {
			// A read failure is reported in the info area without a stack trace.
			infoTextArea.append("\nFailed to read person comparison settings: " + e.getMessage());
			return;
		}
		if (s == null || s.layerNameA == null || s.layerNameB == null) return;
		// Readiness checks only that both layers resolve, not whether they hold data.
		pollAndApply("person comparison",
				() -> personsCsvLayerFor(s.bundleFileA, s.layerNameA) != null
						&& personsCsvLayerFor(s.bundleFileB, s.layerNameB) != null,
				() -> {
					// The panel's single PersonComparisonManager is reused, unlike flow
					// comparisons, which add a new layer each.
					PersonComparisonManager comparison = networkPanel.getPersonComparisonManager();
					comparison.applySettings(s);
					// Sources are resolved again at apply time from the same saved identities.
					comparison.setSourceA(personsCsvLayerFor(s.bundleFileA, s.layerNameA));
					comparison.setSourceB(personsCsvLayerFor(s.bundleFileB, s.layerNameB));
					comparison.compare(networkPanel, () -> {
						rebuildLayerControls();
						networkPanel.repaint();
						infoTextArea.append("\nPerson Comparison restored successfully.");
					}, null);
				});
	}

	/**
	 * Maps a persisted comparison source back to the imported persons CSV layer:
	 * by bundle-file name first, then by display name.
	 */
	private PersonsCsvManager personsCsvLayerFor(String bundleFileName, String layerName) {
		// Only File.getName() is compared, so two layers with the same file name in different
		// directories resolve to the first one in the list.
		if (bundleFileName != null) {
			for (PersonsCsvManager p : networkPanel.getPersonsCsvLayers()) {
				File src = p.getSourceFile();
				if (src != null && src.getName().equals(bundleFileName)) return p;
			}
		}
		// Used only when the bundle name is null or matches nothing. The first layer with an equal
		// display name wins.
		if (layerName != null) {
			for (PersonsCsvManager p : networkPanel.getPersonsCsvLayers()) {
				if (layerName.equals(p.getDisplayName())) return p;
			}
		}
		return null;
	}

	/** True when both comparison sources resolve to loaded trips or legs layers. */
	private boolean sourcesAreLoadedFor(FlowComparisonManager.Settings s) {
		// Any source kind other than LEGS searches the trips layers.
		boolean legs = s.sourceKind == FlowComparisonManager.SourceKind.LEGS;
		List<?> layers = legs ? networkPanel.getLegsLayers() : networkPanel.getTripsLayers();
		boolean foundA = false, foundB = false;
		// A and B are checked independently, so one layer whose identity fits both sides satisfies
		// both.
		for (Object layer : layers) {
			// Layers without data are skipped, so a matching but empty layer keeps the poll
			// waiting.
			if (!csvLayerHasData(layer)) continue;
			foundA |= csvLayerMatches(layer, s.bundleFileA, s.layerNameA);
			foundB |= csvLayerMatches(layer, s.bundleFileB, s.layerNameB);
		}
		return foundA && foundB;
	}

	/** Whether a trips or legs layer holds data; false for any other object. */
	private static boolean csvLayerHasData(Object layer) {
		if (layer instanceof TripsLayerManager trips) return trips.hasData();
		if (layer instanceof LegsLayerManager legs) return legs.hasData();
		return false;
	}

	/** Whether a trips or legs layer matches a persisted source identity:
	 *  bundle-file name first, imported display name second. */
	private static boolean csvLayerMatches(Object layer, String bundleFileName, String layerName) {
		File source = null;
		String displayName = null;
		if (layer instanceof TripsLayerManager trips) {
			source = trips.getSourceFile();
			displayName = trips.getDisplayName();
		} else if (layer instanceof LegsLayerManager legs) {
			source = legs.getSourceFile();
			displayName = legs.getDisplayName();
		}
		// A file-name match decides first. If the source file is null or differs, the display name
		// decides, and a null layer name never matches.
		if (bundleFileName != null && source != null && source.getName().equals(bundleFileName)) return true;
		return layerName != null && layerName.equals(displayName);
	}

	/**
	 * Applies polygon-layer settings once the polygon layer holds data.
	 */
	private void applyPolygonSettingsWhenReady(File settingsFile) {
		// The settings file is read inside the action, so a bad file is reported only after the
		// polygon layer has data.
		pollAndApply("polygon settings",
				() -> networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData(),
				() -> {
					try {
						PolygonLayerManager.Settings s = PolygonLayerManager.loadSettingsFromFile(settingsFile);
						networkPanel.getPolygonManager().applySettings(s);
						// Polygon keys are synced after applying, so they reflect the restored
						// settings.
						syncPolygonLayerKeys();
						infoTextArea.append("\nApplied saved polygon layer settings.");
						rebuildLayerControls();
						networkPanel.getPainter().invalidatePolygonCache();
						networkPanel.repaint();
					} catch (Exception ex) {
						ex.printStackTrace();
						infoTextArea.append("\nFailed to apply polygon settings: " + ex.getMessage());
					}
				});
	}

	// ---------- transit styler ---------- 
	
	// the target-layer chooser used by the style calls that take none
	private StyleTargetChooser styleTargetChooser = StyleTargetChooser.forApp(this);
	
	// Applies saved transit styles with the app's chooser. Returns whether the
	// settings carried transit styles.
	boolean applyTransitStyles(StylerSettings settings) {
		// Uses whatever chooser the app currently holds.
		return applyTransitStyles(settings, styleTargetChooser);
	}
	
	// Overload taking the chooser directly, leaving the app-wide
	// styleTargetChooser untouched.
	boolean applyTransitStyles(StylerSettings settings,
			StyleTargetChooser chooser) {
		// Gate on the transit lists alone: a settings file with an empty transit
		// list and non-transit styles is not for us.
		List<StylerSettings.NamedTransitStyle> saved = settings.getTransitStylers();
		if (saved == null || saved.isEmpty()) return false;   // not transit styles -> let other handlers try
		// The whole settings object is handed to applyStyleKind, together with the chooser that
		// picks the target layer.
		applyStyleKind(transitStyleKind(), settings, chooser);
		return true;
	}

	/**
	 * Applies saved transit styles once the expected number of transit layers
	 * exist and transit data is loaded.
	 */
	private void applyTransitStylesWhenReady(File stylesFile, int expectedLayers) {
		if (expectedLayers <= 1) return;   // only bundles with several transit layers are handled here
		StylerSettings s;
		try {
			// The style file is read up front. A parse error is printed and schedules nothing.
			s = getStyleObjectMapper().readValue(stylesFile, StylerSettings.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// A file without transit stylers starts no timer.
		if (s.getTransitStylers() == null || s.getTransitStylers().isEmpty()) return;
		// Ready once at least the expected number of transit layers exist and any of them has
		// data.
		pollAndApply("transit styles",
				() -> networkPanel.getTransitLayers().size() >= expectedLayers
						&& networkPanel.hasAnyTransitData(),
				() -> {
					// NEVER_ASK: this runs from a timer, so no dialog is shown.
					applyTransitStyles(s, StyleTargetChooser.NEVER_ASK);
					rebuildLayerControls();
					networkPanel.repaint();
					infoTextArea.append("\nApplied saved transit styles.");
				});
	}

	/**
	 * Applies saved polygon styles once the polygon layer holds data.
	 */
	private void applyPolygonStylesWhenReady(File stylesFile) {
		StylerSettings s;
		try {
			s = getStyleObjectMapper().readValue(stylesFile, StylerSettings.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// Either the named list or the single polygon styler is enough to schedule the apply.
		boolean hasPolyStyles = (s.getPolygonStylers() != null && !s.getPolygonStylers().isEmpty())
				|| s.getPolygonStyler() != null;
		if (!hasPolyStyles) return;
		pollAndApply("polygon styles",
				() -> networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData(),
				() -> {
					try {
						// Both forms are passed through, and the list may be null when only the
						// single styler was saved.
						networkPanel.getPolygonManager().applyStylerSettings(
								s.getPolygonStylers(), s.getPolygonStyler());
						networkPanel.getPainter().invalidatePolygonCache();
						networkPanel.repaint();
						infoTextArea.append("\nApplied saved polygon styles.");
					} catch (Exception ex) {
						ex.printStackTrace();
						infoTextArea.append("\nFailed to apply polygon styles: " + ex.getMessage());
					}
				});
	}

	/**
	 * Applies saved DRT-area styles once area loading is done and at least the
	 * expected number of area layers hold polygons.
	 */
	private void applyDrtAreaStylesWhenReady(File stylesFile, int expected) {
		StylerSettings s;
		try {
			s = getStyleObjectMapper().readValue(stylesFile, StylerSettings.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// No stylers, or an expected count of zero, starts no timer.
		if (s.getDrtAreaStylers() == null || s.getDrtAreaStylers().isEmpty() || expected == 0) return;
		pollAndApply("DRT area styles",
				// wait for the whole area batch, not the first polygon layer:
				// applyStyleKind maps styles by position
				()-> !loadGate.isBusy(LoadGate.Kind.DRT_AREAS) 
					 && layersHoldingData(networkPanel.getDrtAreaLayers(), DrtAreaManager::hasPolygons) >= expected,
				() -> {
					try {
						applyStyleKind(drtAreaStyleKind(), s, StyleTargetChooser.NEVER_ASK);
						rebuildLayerControls();
						networkPanel.repaint();
					} catch (Exception ex) {
						ex.printStackTrace();
						infoTextArea.append("\nFailed to apply DRT area styles: " + ex.getMessage());
					}
				});
	}

	/** Counts drt_area*.gpkg/.shp files in a bundle directory, or 0 if it cannot be listed. */
	private static int drtAreaFilesIn(File bundleDir) {
		// The match is case-insensitive, so "DRT_Area_1.SHP" counts. listFiles returns null when
		// the path cannot be listed, which gives 0.
		File[] files = bundleDir.listFiles((dir, name) -> {
			String lower = name.toLowerCase();
			return lower.startsWith("drt_area") && (lower.endsWith(".gpkg") || lower.endsWith(".shp"));
		});
		return files == null ? 0 : files.length;
	}

	/**
	 * Applies saved trips and legs styles once the expected numbers of trips and
	 * legs layers hold data.
	 */
	private void applyCsvStylesWhenReady(File stylesFile, int expectedTrips, int expectedLegs) {
		StylerSettings s;
		try {
			s = getStyleObjectMapper().readValue(stylesFile, StylerSettings.class);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// Any of the list or the trip, zone or flow styler marks trips styles as present; the legs
		// check below uses the same rule.
		boolean hasTripsStyles = (s.getTripsStylers() != null && !s.getTripsStylers().isEmpty())
				|| s.getTripStyler() != null || s.getTripZoneStyler() != null || s.getTripFlowStyler() != null;
		boolean hasLegsStyles = (s.getLegsStylers() != null && !s.getLegsStylers().isEmpty())
				|| s.getLegStyler() != null || s.getLegZoneStyler() != null || s.getLegFlowStyler() != null;
		if (!hasTripsStyles && !hasLegsStyles) return;
		// Gate on every trips AND legs layer being loaded and populated: the apply
		// walks both lists
		pollAndApply("trips and legs styles",
				() -> layersHoldingData(networkPanel.getTripsLayers(), TripsLayerManager::hasData) >= expectedTrips
						&& layersHoldingData(networkPanel.getLegsLayers(), LegsLayerManager::hasData) >= expectedLegs,
				() -> {
					try {
						// Both kinds are applied even when the file carries only one of them.
						applyTripsStyles(s, StyleTargetChooser.NEVER_ASK);
						applyLegsStyles(s, StyleTargetChooser.NEVER_ASK);
						// Both caches are invalidated before the repaint so the new styles are
						// drawn.
						networkPanel.getPainter().invalidateTripLayersCache();
						networkPanel.getPainter().invalidateLegLayersCache();
						networkPanel.repaint();
						rebuildLayerControls();
					} catch (Exception ex) {
						ex.printStackTrace();
						infoTextArea.append("\nFailed to apply trips/legs styles: " + ex.getMessage());
					}
				});
	}

	/**
	 * Counts the layers for which the predicate holds; an empty list gives 0.
	 */
	private static <T> int layersHoldingData(List<T> layers, Predicate<T> hasData) {
		int n = 0;
		for (T layer : layers) if (hasData.test(layer)) n++;
		return n;
	}

	/**
	 * Checks {@code ready} every 500 ms on the EDT and runs {@code action} once it
	 * holds. Gives up with a message after five minutes.
	 */
	private void pollAndApply(String label, BooleanSupplier ready, Runnable action) {
		// nanoTime is used because it is monotonic, so changes to the wall clock do not shift the
		// five-minute limit.
		final long startNanos = System.nanoTime();
		final long timeoutNanos = TimeUnit.MINUTES.toNanos(5);
		// The listener is added after construction because it needs the timer reference to stop
		// itself.
		final Timer timer = new Timer(500, null);
		timer.addActionListener(ev -> {
			// Readiness is checked before the timeout, so a condition that becomes true on the
			// last tick still applies. The timer is stopped before the action, so the action runs
			// at most once, even if it throws.
			if (ready.getAsBoolean()) {
				timer.stop();
				action.run();
			} else if (System.nanoTime() - startNanos > timeoutNanos) {
				timer.stop();
				infoTextArea.append("\nTimed out waiting to apply " + label + ".");
			}
		});
		timer.setRepeats(true);
		timer.start();
	}
}
