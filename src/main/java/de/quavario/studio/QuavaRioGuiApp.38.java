/*
 * Builds the deferred write work for exporting a scenario or a project. For each loaded layer
 * family it picks output file names, records them in a layer manifest and in the caller's name
 * list, and queues one Runnable per write. Names come from a shared ExportFileNames registry: a
 * family with one data-bearing layer gets a bare name, while several layers get a sanitized
 * per-layer suffix. Change events, signals, households, the views list and CRS transforms are
 * captured when the tasks are built, and everything else is read from the live layers when each
 * task runs. Project exports add settings binaries, the scenario_layers.bin and drt_layers.bin
 * manifests and other project-only files, and every checked failure inside a task is rethrown
 * unchecked.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.io.HouseholdsWriter;
import de.quavario.simInfra.io.NetworkChangeEventsWriter;
import de.quavario.simInfra.io.NetworkWriter;
import de.quavario.simInfra.io.PopulationWriter;
import de.quavario.simInfra.io.SignalsReader;
import de.quavario.simInfra.io.SignalsWriter;
import de.quavario.simInfra.network.NetworkChangeEvents;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtProjectBundle;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StylerSettings;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.views.MapView;
import de.quavario.studio.xyt.XyTimeManager;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import javax.swing.JFrame;

/**
 * Main studio window; its export builder reads every layer family through networkPanel and through
 * the two manager fields declared below.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Source of all layer lists, id lookups, bound-layer lookups and the CRS service used during
     * export; buildExportTasks dereferences it without a null check, so it must be set first.
     */
    private QuavaRioPanel networkPanel;
    /**
     * Created eagerly, so the DRT fleet export never meets null here; fleet files are queued only
     * when getFleets() is non-empty.
     */
    private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();
    /**
     * May be null; the export tests for null before calling hasData() and queues annotations.anno
     * only when both checks pass.
     */
    private AnnotationManager annotationManager;

	/**
	 * Adds one task per export file and records each file name in taskNames
	 * (networks, change events, signals, counts, transit schedules and vehicles,
	 * DRT stops, populations, households, facilities, vehicles, annotations,
	 * DRT fleets and areas, views, styles, trips, legs, persons, comparison
	 * settings, DRT data and polygon layers).
	 *
	 * @param isProjectExport true: also export project-only data such as XY-time
	 *        layers, train states, link attributes, difference maps, processed
	 *        events, the layer manifest, legend/background/decorations settings
	 *        and layer settings files
	 */
	private void buildExportTasks(File finalDirectory, List<String> taskNames, List<Runnable> exportTasks,
			boolean isProjectExport) {
		// Layer manifest: records the exported file names per layer; saved as a task further below.
		ScenarioLayersBundle layers = new ScenarioLayersBundle();

		// Unique file names for the exported layers (see ExportFileNames).
		ExportFileNames names = new ExportFileNames();

        // A family that holds exactly one data-bearing layer is saved under a bare name
        // (e.g. "network.xml.gz"); several layers get a per-layer suffix.
        boolean onlyOneNetwork = !severalWithData(networkPanel.getNetworkLayerObjects(), NetworkLayer::hasData);
        // Counted by hand rather than through severalWithData: a network layer counts only when it
        // has data and carries change events. Exactly one such layer gives the bare name
        // networkChangeEvents.xml.gz, and any other count gives per-layer names.
        int networksWithChangeEvents = 0;
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects())
            if (l.hasData() && l.hasNetworkChangeEvents()) networksWithChangeEvents++;
        boolean onlyOneChangeEventsSet = networksWithChangeEvents == 1;
        // Same counting for signals; with exactly one signal-bearing network, signalFileName
        // receives a null suffix below, so the standard signal file names are used.
        int networksWithSignals = 0;
        for (NetworkLayer l : networkPanel.getNetworkLayerObjects())
            if (l.hasData() && l.hasSignals()) networksWithSignals++;
        boolean onlyOneSignalsSet = networksWithSignals == 1;

        // Each data-bearing network yields a network file, an optional change-events file and one
        // file per signal type, all recorded on one NetworkEntry. Example: layers A and B both
        // with data make onlyOneNetwork false, so each name is built by allocate from network_,
        // the layer name and .xml.gz.
        for (NetworkLayer networkLayer : networkPanel.getNetworkLayerObjects()) {
            // Skip layers without data
            if (!networkLayer.hasData()) continue;

            // A single network is saved as "network.xml.gz", otherwise the layer name is appended.
            String fileName = onlyOneNetwork ? names.claim("network", ".xml.gz")
                    : names.allocate("network_", networkLayer.getName(), ".xml.gz");

            // Holds the file name, the layer name and the node and link draw flags; the
            // change-events and signal fields are filled in further down this same iteration.
            ScenarioLayersBundle.NetworkEntry networkEntry = new ScenarioLayersBundle.NetworkEntry(
                fileName, networkLayer.getName(), networkLayer.getDrawNodes(), networkLayer.getDrawLinks()
            );

            // Record the bound run layer by name.
            EventsProcessing chosenRun = networkLayer.getRunLayerId() == null ? null
                    : networkPanel.getEventsLayerById(networkLayer.getRunLayerId());
            // The run layer is stored by name, not id; when the id is null or does not resolve to
            // an events layer, runLayerName stays unset.
            if (chosenRun != null) networkEntry.runLayerName = chosenRun.getName();
            
            // The manifest entry and the task name are recorded now, while the file itself is only
            // written when the task runs.
            layers.networks.add(networkEntry);
            taskNames.add(fileName);
            // The lambda holds the live layer and calls getNetwork() when it executes, so the
            // network is not snapshotted, unlike the change events and signals below.
            exportTasks.add(() -> {
                try {
                    // Write in the layer's file CRS (see exportCrs).
                    new NetworkWriter(networkLayer.getNetwork())
                        .setCoordinateTransform(exportCrs(networkLayer))
                        .write(new File(finalDirectory, fileName).getAbsolutePath());
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so the failure is rethrown
                    // unchecked with the original as cause; every task in this method follows this
                    // pattern.
                    throw new RuntimeException(e);
                }
            });

            // Companion change-events file, written from a snapshot of the in-memory set.
            NetworkChangeEventsSet set = networkLayer.getChangeEvents();
            // Only a non-empty set is exported; its file name and set name go into single-element
            // mutable lists on the manifest entry.
            if (!set.isEmpty()) {
                String changeEventsFileName = onlyOneChangeEventsSet
                        ? names.claim("networkChangeEvents", ".xml.gz")
                        : names.allocate("networkChangeEvents_", networkLayer.getName(), ".xml.gz");
                networkEntry.changeEventsFileNames = new ArrayList<>(List.of(changeEventsFileName));
                networkEntry.changeEventsSetNames = new ArrayList<>(List.of(set.getName()));
                taskNames.add(changeEventsFileName);
                // Copied at build time, so edits made to the change events after this point do not
                // reach the file the task writes.
                NetworkChangeEvents changeEvents = set.getEvents().copy();
                exportTasks.add(() -> {
                    try {
                        new NetworkChangeEventsWriter(changeEvents)
                                .write(new File(finalDirectory, changeEventsFileName).getAbsolutePath());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            // Signal drawing settings are recorded on the entry even for layers that carry no
            // signals.
            networkEntry.drawSignals = networkLayer.getDrawSignals();
            networkEntry.signalScale = networkLayer.getSignalScale();
            // Snapshot copy of the style.
            networkEntry.signalStyle = networkLayer.getSignalStyle().copy();

            // Separate signal export — each layer may carry a different signal configuration.
            if (networkLayer.hasSignals()) {
                // Null when exactly one network has signals; otherwise the layer name sanitized
                // for file names, passed to signalFileName for every type.
                String suffix = onlyOneSignalsSet ? null : sanitizeFileBaseName(networkLayer.getName());
                // Snapshot copy so later edits on screen don't affect the background export
                SignalsData signals = networkLayer.getSignals().copy();
                
                // Receives one name per signal file actually written, in the declaration order of
                // SignalsReader.FileType.
                networkEntry.signalFileNames = new ArrayList<>();
                
                // One file per FileType, except amber and intergreen times when the copy holds no
                // such data; all of this layer's signal tasks share the single SignalsData copy
                // taken above.
                for (SignalsReader.FileType type : SignalsReader.FileType.values()) {
                    // Amber and intergreen files only when that data is present
                    if ((type == SignalsReader.FileType.AMBER_TIMES && signals.getAmberTimes() == null) ||
                            (type == SignalsReader.FileType.INTERGREEN_TIMES && signals.getIntergreenTimes() == null)) 
                    {
                        continue;
                    }

                    // The base name is the standard signal file name without ".xml.gz".
                    String name = names.claim(signalFileName(type, suffix).replace(".xml.gz", ""), ".xml.gz");
                    
                    // The name returned by claim, not the raw standard name, is what both the
                    // manifest and the task use, so the two always agree.
                    networkEntry.signalFileNames.add(name);
                    taskNames.add(name);
                    
                    exportTasks.add(() -> {
                        try {
                            // Each task writes only its own file type from the shared copy.
                            new SignalsWriter(signals).write(type, new File(finalDirectory, name).getAbsolutePath());
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
        }

        // Counts layers
        boolean onlyOneCounts = !severalWithData(networkPanel.getCountsLayers(), CountsManager::hasData);
        // Counts layers follow the common pattern: skip layers without data, choose a bare or
        // per-layer name, add a manifest LayerEntry, then queue a task that writes through
        // exportCrs.
        for (CountsManager countsLayer : networkPanel.getCountsLayers()) {
            if (!countsLayer.hasData()) continue; // Skip unloaded
            String fileName = onlyOneCounts ? names.claim("counts", ".xml.gz")
                    : names.allocate("counts_", countsLayer.getName(), ".xml.gz");
            layers.countsLayers.add(new ScenarioLayersBundle.LayerEntry(fileName, countsLayer.getName()));
            taskNames.add(fileName);
            exportTasks.add(() -> {
                try {
                    // Writes in the layer's file CRS.
                    countsLayer.saveCounts(new File(finalDirectory, fileName), exportCrs(countsLayer));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }

        // Transit layers: each emits a schedule file, a vehicles file, or both — independently.
        Predicate<TransitManager> transitHasData = t -> (t.isTransitScheduleLoaded()
                        && !t.getTransitSchedule().getFacilities().isEmpty())
                || (t.getVehicles() != null && !t.getVehicles().getVehicles().isEmpty());
        // Uses the same condition as the per-layer skip test below, so the bare-name decision
        // counts exactly the layers that are exported.
        boolean onlyOneTransit = !severalWithData(networkPanel.getTransitLayers(), transitHasData);

        for (TransitManager transitLayer : networkPanel.getTransitLayers()) {
            // Skip logic: A transit layer is valid if it has a schedule OR vehicles.
            // Skipping ONLY if both are missing to prevent creating empty XML files.
            boolean hasSchedule = transitLayer.isTransitScheduleLoaded()
                    && !transitLayer.getTransitSchedule().getFacilities().isEmpty();
            
            boolean hasVehicles = transitLayer.getVehicles() != null
                    && !transitLayer.getVehicles().getVehicles().isEmpty();
                    
            // A layer is skipped only when it has neither part; one with only vehicles still gets
            // a manifest entry with a null schedule file name, and vice versa.
            if (!hasSchedule && !hasVehicles) {
                continue; 
            }

            // Transit builds its own suffix and uses claim for both files. Example: layers whose
            // sanitized names are Bus and Rail give transitSchedule_Bus and transitVehicles_Bus,
            // then the same for Rail; a single layer gives transitSchedule and transitVehicles,
            // each claimed with .xml.gz.
            String nameSuffix = onlyOneTransit ? "" : "_" + sanitizeFileBaseName(transitLayer.getName());
            // These stay null for an absent part, and that null is what the TransitEntry records.
            String scheduleFileName = null;
            String vehiclesFileName = null;

            // Only add the schedule export task if a schedule actually exists
            if (hasSchedule) {
                String fileName = names.claim("transitSchedule" + nameSuffix, ".xml.gz");
                scheduleFileName = fileName;
                taskNames.add(fileName);
                exportTasks.add(() -> {
                    try {
                        // Schedule coordinates go through exportCrs, while the vehicles task below
                        // takes no transform.
                        transitLayer.saveTransitSchedule(new File(finalDirectory, fileName), exportCrs(transitLayer));
                    } catch (Exception e) { throw new RuntimeException(e); }
                });
            }

            // Write the vehicles whenever present.
            if (hasVehicles) {
                String fileName = names.claim("transitVehicles" + nameSuffix, ".xml.gz");
                vehiclesFileName = fileName;
                taskNames.add(fileName);
                exportTasks.add(() -> {
                    // Called without a try/catch, so saveVehicles declares no checked exception.
                    transitLayer.saveVehicles(new File(finalDirectory, fileName));
                });
            }

            // Bound network, resolved by layer id.
            NetworkLayer boundNetwork = networkPanel.getNetworkLayerById(
                    networkPanel.networkLayerIdOwnedBy(transitLayer));
            
            // The bound network is found through networkLayerIdOwnedBy and stored by name, or null
            // when no network resolves.
            ScenarioLayersBundle.TransitEntry transitEntry = new ScenarioLayersBundle.TransitEntry(
                    scheduleFileName, vehiclesFileName, transitLayer.getName(), 
                    boundNetwork != null ? boundNetwork.getName() : null);
                    
            layers.transitLayers.add(transitEntry);
        }

        // DRT stops layers
        boolean onlyOneDrtStops = !severalWithData(networkPanel.getDrtStopsLayers(), DrtStopsManager::hasStops);
        // hasStops serves as both the bare-name test and the skip test for DRT stops layers.
        for (DrtStopsManager drtStopsLayer : networkPanel.getDrtStopsLayers()) {
            if (!drtStopsLayer.hasStops()) continue; // Skip empty layers
            String fileName = onlyOneDrtStops ? names.claim("drtStops", ".xml.gz")
                    : names.allocate("drtStops_", drtStopsLayer.getName(), ".xml.gz");
            layers.drtStopsLayers.add(new ScenarioLayersBundle.LayerEntry(fileName, drtStopsLayer.getName()));
            taskNames.add(fileName);
            exportTasks.add(() -> {
                try {
                    // Stops carry coordinates, written in the layer's file CRS.
                    drtStopsLayer.saveStops(new File(finalDirectory, fileName), exportCrs(drtStopsLayer));
                } catch (Exception e) { throw new RuntimeException(e); }
            });
        }

        // Population layers
        boolean onlyOnePopulation = !severalWithData(networkPanel.getPopulationLayers(), PopulationManager::hasData);
        // Population layers use the common pattern; the writer for each layer is created inside
        // its own task.
        for (PopulationManager populationLayer : networkPanel.getPopulationLayers()) {
            if (!populationLayer.hasData()) continue;
            String fileName = onlyOnePopulation ? names.claim("population", ".xml.gz")
                    : names.allocate("population_", populationLayer.getName(), ".xml.gz");
            layers.populationLayers.add(new ScenarioLayersBundle.LayerEntry(fileName, populationLayer.getName()));
            taskNames.add(fileName);
            exportTasks.add(() -> {
                try {
                    // One writer per task.
                    PopulationWriter writer = new PopulationWriter(populationLayer.getPopulation());
                    // Transform the coordinates to the layer's file CRS.
                    writer.setCoordinateTransform(exportCrs(populationLayer));
                    writer.write(new File(finalDirectory, fileName).getAbsolutePath());

                    // Writer warnings go to the console.
                    List<String> warnings = writer.getWarnings();
                    // Warnings never fail the task; they are only printed after the file has been
                    // written.
                    if (!warnings.isEmpty()) {
                        System.out.println("Warnings during batch population export:");
                        warnings.forEach(w -> System.out.println(" - " + w));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }

        // Households of the population layers
        for (PopulationManager populationLayer : networkPanel.getPopulationLayers()) {
            // Households are gated by hasHouseholds rather than hasData, reuse the population
            // naming choice onlyOnePopulation, and get no manifest entry.
            if (!populationLayer.hasHouseholds()) continue;
            String fileName = onlyOnePopulation ? names.claim("households", ".xml.gz")
                    : names.allocate("households_", populationLayer.getName(), ".xml.gz");
            taskNames.add(fileName);
            
            // Copy of the households for the background task
            Households households = new Households();
            // A new container is filled now, so households added to or removed from the layer
            // after this point do not change which households the task writes.
            for (Household h : populationLayer.getHouseholds().getHouseholds().values()) {
                households.add(h);
            }
            exportTasks.add(() -> {
                try {
                    new HouseholdsWriter(households).write(new File(finalDirectory, fileName).getAbsolutePath());
                } catch (Exception e) { throw new RuntimeException(e); }
            });
        }

        // Facilities layers
        boolean onlyOneFacilities = !severalWithData(networkPanel.getFacilitiesLayers(), FacilitiesManager::isFacilitiesLoaded);
        // Facilities use isFacilitiesLoaded as both the naming test and the skip test, and write
        // through exportCrs.
        for (FacilitiesManager facilitiesLayer : networkPanel.getFacilitiesLayers()) {
            if (!facilitiesLayer.isFacilitiesLoaded()) continue;
            String fileName = onlyOneFacilities ? names.claim("facilities", ".xml.gz")
                    : names.allocate("facilities_", facilitiesLayer.getName(), ".xml.gz");
            layers.facilitiesLayers.add(new ScenarioLayersBundle.LayerEntry(fileName, facilitiesLayer.getName()));
            taskNames.add(fileName);
            exportTasks.add(() -> {
                try {
                    facilitiesLayer.saveFacilities(new File(finalDirectory, fileName), exportCrs(facilitiesLayer));
                } catch (Exception e) { throw new RuntimeException(e); }
            });
        }

        // Vehicles layers
        boolean onlyOneVehicles = !severalWithData(networkPanel.getVehiclesLayers(), VehiclesManager::hasData);
        // Vehicles layers write without a coordinate transform; their names come from the same
        // registry as the DRT fleet files below.
        for (VehiclesManager vehiclesLayer : networkPanel.getVehiclesLayers()) {
            if (!vehiclesLayer.hasData()) continue;
            String fileName = onlyOneVehicles ? names.claim("vehicles", ".xml.gz")
                    : names.allocate("vehicles_", vehiclesLayer.getName(), ".xml.gz");
            layers.vehiclesLayers.add(new ScenarioLayersBundle.LayerEntry(fileName, vehiclesLayer.getName()));
            // Effectively final for lambda capture.
            VehiclesManager layer = vehiclesLayer;
            taskNames.add(fileName);
            exportTasks.add(() -> {
                try {
                    layer.saveVehicles(new File(finalDirectory, fileName));
                } catch (Exception e) { throw new RuntimeException(e); }
            });
        }

        // Annotations, only when present.
        if (annotationManager != null && annotationManager.hasData()) {
            // Annotations always use the fixed name annotations.anno and get no manifest entry.
            taskNames.add("annotations.anno");
            exportTasks.add(() -> {
                try { writeAnnotations(new File(finalDirectory, "annotations.anno")); }
                catch (Exception e) { throw new RuntimeException(e); }
            });
        }

        // All fleets are written by one task, but each fleet file name is added to taskNames, so
        // taskNames can hold more names than exportTasks holds tasks.
        if (drtVehiclesManager != null && !drtVehiclesManager.getFleets().isEmpty()) {
            // DRT fleets: the bound network is recorded by name, together with whether
            // the fleets were left unbound on purpose.
            String drtBoundId = drtVehiclesManager.getNetworkLayerId();
            // An id that does not resolve leaves the recorded name null; isDeliberatelyUnbound is
            // stored separately, since a null name alone cannot tell an intended unbinding apart.
            NetworkLayer drtBoundNetwork = drtBoundId != null ? networkPanel.getNetworkLayerById(drtBoundId) : null;
            layers.drtVehiclesNetworkLayerName = drtBoundNetwork != null ? drtBoundNetwork.getName() : null;
            layers.drtVehiclesDeliberatelyUnbound = drtVehiclesManager.isDeliberatelyUnbound();
            
            // Keeps the iteration order of getFleets(); it is handed to saveFleetsToDirectory as
            // fleet id to file name.
            Map<String, String> drtFleetFileNames = new LinkedHashMap<>();
            for (String fleetId : drtVehiclesManager.getFleets().keySet()) {
                // Fleet files share the vehicles_ prefix and the registry with the vehicles
                // layers, so allocate keeps a fleet file from taking a name already handed out
                // above.
                String fileName = names.allocate("vehicles_", DrtVehiclesManager.sanitizeFleetId(fleetId), ".xml.gz");
                drtFleetFileNames.put(fleetId, fileName);
                taskNames.add(fileName);
            }
            exportTasks.add(() -> {
                try { drtVehiclesManager.saveFleetsToDirectory(finalDirectory, drtFleetFileNames); }
                catch (Exception e) { throw new RuntimeException("Failed to save one or more DRT fleet files: " + e.getMessage(), e); }
            });
        }

        // DRT area layers bypass the names registry and the manifest; the .gpkg name comes from
        // drtAreaExportBaseName, and layers without polygons are skipped.
        for (DrtAreaManager drtAreaLayer : networkPanel.getDrtAreaLayers()) {
            // Only export if there is actual data to render
            if (!drtAreaLayer.hasPolygons()) continue;
            DrtAreaManager layer = drtAreaLayer; // Effectively final
            String fileName = drtAreaExportBaseName(layer) + ".gpkg";
            taskNames.add(fileName);
            exportTasks.add(() -> {
                try {
                    layer.exportToGPKGorShapefile(new File(finalDirectory, fileName), true, true);
                } catch (Exception e) { throw new RuntimeException(e); }
            });
        }

        // Export XY-Time layers (CSV)
		if (isProjectExport) {
			// Project-only families start here: ordinary exports skip XY-time layers, train
			// states, link attributes and the comparison binaries.
			boolean onlyOneXyTime = !severalWithData(networkPanel.getXyTimeLayers(), XyTimeManager::hasData);
			for (XyTimeManager xyTimeLayer : networkPanel.getXyTimeLayers()) {
				// Skip layers without data
				if (!xyTimeLayer.hasData()) continue;
				String fileName = onlyOneXyTime ? names.claim("xy_time_data", ".csv.gz")
						: names.allocate("xy_time_data_", xyTimeLayer.getName(), ".csv.gz");

				// Manifest entry with the CRS, as for trips and legs
				ScenarioLayersBundle.LayerEntry xyTimeEntry = new ScenarioLayersBundle.LayerEntry(
						fileName, xyTimeLayer.getName());
				// The manifest records this layer's CRS via crsForManifest, so the entry carries
				// it alongside the file name.
				xyTimeEntry.crs = crsForManifest(xyTimeLayer);
				layers.xyTimeLayers.add(xyTimeEntry);

				// Resolve the transform here, before the task runs.
				UnaryOperator<MStudioCoord> toFileCrs = networkPanel.getCrsService().toFile(xyTimeLayer);
				// toFileCrs was taken from the CRS service at build time, so the task applies that
				// transform even if the layer's CRS setting changes before it runs.
				taskNames.add(fileName);
				exportTasks.add(() -> {
					try {
						xyTimeLayer.saveToFile(new File(finalDirectory, fileName), toFileCrs);
					} catch (Exception e) {
						throw new RuntimeException("Failed to save XY-Time data: " + e.getMessage(), e);
					}
				});
			}

			// Train states, if loaded
			if (networkPanel.getTrainStatesManager() != null && networkPanel.getTrainStatesManager().getMaxTime() > 0) {
				// A max time above zero counts as loaded; the manager is fetched again inside the
				// task, so the instance current at run time is the one saved.
				taskNames.add("train_states.csv.gz");
				exportTasks.add(() -> {
					try {
						networkPanel.getTrainStatesManager().saveToFile(new File(finalDirectory, "train_states.csv.gz"));
					} catch (Exception e) {
						throw new RuntimeException("Failed to save Train States: " + e.getMessage(), e);
					}
				});
			}

			// Dynamic link attributes, if loaded
			if (networkPanel.getRailsimDynamicLinkAttributes() != null && networkPanel.getRailsimDynamicLinkAttributes().getMaxTime() > 0) {
				// Same loaded test and the same late lookup inside the task as for train states.
				taskNames.add("link_attributes.csv.gz");
				exportTasks.add(() -> {
					try {
						networkPanel.getRailsimDynamicLinkAttributes().saveToFile(new File(finalDirectory, "link_attributes.csv.gz"));
					} catch (Exception e) {
						throw new RuntimeException("Failed to save Link Attributes: " + e.getMessage(), e);
					}
				});
			}

            // Export Difference Map layers
            if (networkPanel.getNetworkComparisonManager() != null) {
                NetworkComparisonManager diffMgr = networkPanel.getNetworkComparisonManager();
                // The settings binary is written when at least one side is ready, each network
                // file only for its ready side. Example: only A ready gives diffmap_netA.xml.gz
                // and diffmap_settings.bin, with no netB file.
                if (diffMgr.isAReady() || diffMgr.isBReady()) {
                    if (diffMgr.isAReady()) {
                        taskNames.add("diffmap_netA.xml.gz");
                        exportTasks.add(() -> {
                            try {
                                // The comparison networks are written without a coordinate
                                // transform, unlike the layer networks above.
                                new NetworkWriter(diffMgr.getNetworkA()).write(new File(finalDirectory, "diffmap_netA.xml.gz").getAbsolutePath());
                            } catch (Exception e) { throw new RuntimeException("Failed to save diffmap Layer A: " + e.getMessage(), e); }
                        });
                    }
                    if (diffMgr.isBReady()) {
                        taskNames.add("diffmap_netB.xml.gz");
                        exportTasks.add(() -> {
                            try {
                                new NetworkWriter(diffMgr.getNetworkB()).write(new File(finalDirectory, "diffmap_netB.xml.gz").getAbsolutePath());
                            } catch (Exception e) { throw new RuntimeException("Failed to save diffmap Layer B: " + e.getMessage(), e); }
                        });
                    }
                    taskNames.add("diffmap_settings.bin");
                    exportTasks.add(() -> {
                        try {
                            diffMgr.saveSettingsToFile(new File(finalDirectory, "diffmap_settings.bin"));
                        } catch (Exception e) { throw new RuntimeException("Failed to save diffmap settings: " + e.getMessage(), e); }
                    });
                }
            }

            // Export transit comparison settings and schedules
            if (networkPanel.getTransitComparisonManager() != null) {
                TransitComparisonManager transitDiffMgr = networkPanel.getTransitComparisonManager();
                if (transitDiffMgr.isAReady() || transitDiffMgr.isBReady()) {
                    // One task writes three files, the settings and both schedule binaries, yet
                    // only the settings name is listed in taskNames.
                    taskNames.add("transitdiff_settings.bin");
                    exportTasks.add(() -> {
                        try {
                            transitDiffMgr.saveToFile(new File(finalDirectory, "transitdiff_settings.bin"), new File(finalDirectory, "transitdiff_scheduleA.bin"), new File(finalDirectory, "transitdiff_scheduleB.bin"));
                        } catch (Exception e) { throw new RuntimeException("Failed to save schedule comparison: " + e.getMessage(), e); }
                    });
                }
            }
		}

        // Processed events layers (.evt files), each written in its own task
		if (isProjectExport) {
            // These names bypass the registry; the regex turns every character other than letters,
            // digits, dot, underscore and hyphen into an underscore. Example: a layer named Run
            // 1/base gives processed_events_Run_1_base.evt.
            boolean onlyOneEvents = !severalWithData(networkPanel.getEventsLayers(), EventsProcessing::hasData);
            for (EventsProcessing eventsLayer : networkPanel.getEventsLayers()) {
                if (!eventsLayer.hasData()) continue; // Skip layers without data
                String fileName = onlyOneEvents ? "processed_events.evt"
                        : "processed_events_" + eventsLayer.getName().replaceAll("[^A-Za-z0-9._-]", "_") + ".evt";
                // Record the bound network and transit layers by name.
                NetworkLayer boundNetwork = networkPanel.networkLayerFor(eventsLayer);
                TransitManager boundTransit = networkPanel.transitLayerFor(eventsLayer);
                // The bound network and transit layers are looked up per events layer and stored
                // by name, or null when none is bound.
                layers.eventsLayers.add(new ScenarioLayersBundle.EventsEntry(
                		fileName, eventsLayer.getName(),
                		boundNetwork != null ? boundNetwork.getName() : null,
                		boundTransit != null ? boundTransit.getName() : null));
                taskNames.add(fileName);
                exportTasks.add(() -> {
                    try {
                        eventsLayer.saveToFile(new File(finalDirectory, fileName));
                    } catch (Exception e) { throw new RuntimeException("Failed to serialize processed events: " + e.getMessage(), e); }
                });
            }
		}

		// Export MapView tabs
		if (!getMapViewsPanel().getViews().isEmpty()) {
            // Copied now, so views added or removed after this point do not change what is
            // serialized; the MapView objects themselves are the ones the panel holds.
            ArrayList<MapView> viewsToSave = new ArrayList<>(getMapViewsPanel().getViews());
			taskNames.add("views.msv");

			exportTasks.add(() -> {
				try {
					// Java serialization through an 8192-byte buffer; try-with-resources closes
					// the stream, which flushes the buffer before the task finishes.
					try (ObjectOutputStream oos = new ObjectOutputStream(
								new BufferedOutputStream(new FileOutputStream(new File(finalDirectory, "views.msv")), 8192))) {
						oos.writeObject(viewsToSave); // Copy taken before the task runs
					}
				} catch (Exception e) { throw new RuntimeException(e); }
			});
		}

        // Project-only manifest of the exported layers.
		if (isProjectExport && layers.hasData()) {
			// The task holds layers by reference and serializes it when run, so tasks must not
			// start before this method returns, or the trips, legs and persons entries added below
			// would be missing.
			taskNames.add("scenario_layers.bin");
			exportTasks.add(() -> {
				try {
					layers.saveToFile(new File(finalDirectory, "scenario_layers.bin"));
				} catch (Exception e) {
					throw new RuntimeException("Failed to save the layer manifest: " + e.getMessage(), e);
				}
			});
		}

		// Styles, written for every export
		taskNames.add("styles.mgs");
		// getSettings is called inside the task, so the styles written are those current when the
		// task runs, unlike the views list copied above.
		exportTasks.add(() -> {
				try {
					StylerSettings settings = getSettings();
					getStyleObjectMapper().writeValue(new File(finalDirectory, "styles.mgs"), settings);
				} catch (Exception e) { throw new RuntimeException(e); }
		});

		// Legend, background and decorations settings: project exports only
		if (isProjectExport) {

			// Project-only: legend settings
			taskNames.add("legend_settings.bin");
			// Each project-only config is fetched inside its task from the painter or panel and
			// then serialized; the three blocks differ only in file name and source.
			exportTasks.add(() -> {
					try {
						try (ObjectOutputStream oos = new ObjectOutputStream(
									new BufferedOutputStream(new FileOutputStream(new File(finalDirectory, "legend_settings.bin")), 8192))) {
							oos.writeObject(networkPanel.getPainter().getLegendPainter().exportConfig());
						}
					} catch (Exception e) { throw new RuntimeException(e); }
			});

			// Project-only: background map settings
			taskNames.add("background_settings.bin");
			// The background config comes from the panel itself rather than from the painter.
			exportTasks.add(() -> {
					try {
						try (ObjectOutputStream oos = new ObjectOutputStream(
									new BufferedOutputStream(new FileOutputStream(new File(finalDirectory, "background_settings.bin")), 8192))) {
							oos.writeObject(networkPanel.exportBackgroundConfig());
						}
					} catch (Exception e) { throw new RuntimeException(e); }
			});

			// Project-only: decorations settings
			taskNames.add("decorations_settings.bin");
			// Decorations config comes from the decorations painter; this is the last project-only
			// settings file of this block.
			exportTasks.add(() -> {
					try {
						try (ObjectOutputStream oos = new ObjectOutputStream(
									new BufferedOutputStream(new FileOutputStream(new File(finalDirectory, "decorations_settings.bin")), 8192))) {
							oos.writeObject(networkPanel.getPainter().getDecorationsPainter().exportConfig());
						}
					} catch (Exception e) { throw new RuntimeException(e); }
			});
		}

		// Trips layers (CSV): the source file is copied when it still exists, otherwise
		// the layer is written from memory. Bundle names are kept for the flow
		// comparisons below.
		Map<Object, String> csvBundleNames = new HashMap<>();

		// The suffix is empty for a single layer, otherwise an underscore plus the sanitized name,
		// and the .trips tag appears only with a suffix. Example without a source file: one layer
		// gives trips.csv, while layers Base and Plan give trips_Base.trips.csv and
		// trips_Plan.trips.csv.
		boolean onlyOneTrips = !severalWithData(networkPanel.getTripsLayers(), t -> t.hasData());
		for (TripsLayerManager tripsLayer : networkPanel.getTripsLayers()) {
			if (!tripsLayer.hasData()) continue;
			File tripsSrc = tripsLayer.getSourceFile();
			String suffix = onlyOneTrips ? "" : "_" + sanitizeFileBaseName(tripsLayer.getName());
			// Decided now from whether the source file exists; if the file disappears before the
			// task runs, the copy is still attempted.
			boolean copyOriginal = (tripsSrc != null && tripsSrc.exists());
			String tag = suffix.isEmpty() ? "" : ".trips";
			String bundleName = copyOriginal
					? bundleNameForCsv("trips" + suffix, tripsSrc, tag)
					: "trips" + suffix + tag + ".csv";
			// Keyed by the layer object so the flow comparisons below can find their source
			// layers' bundle names; only exported layers appear here.
			csvBundleNames.put(tripsLayer, bundleName);

			// Manifest entry: layer name + CRS.
			ScenarioLayersBundle.LayerEntry tripsEntry = new ScenarioLayersBundle.LayerEntry(
					bundleName, tripsLayer.getName());
			// The CRS goes into the manifest entry, as for XY-time layers.
			tripsEntry.crs = crsForManifest(tripsLayer);
			layers.tripsLayers.add(tripsEntry);

			File src = tripsSrc;
			TripsLayerManager layer = tripsLayer;
			taskNames.add(bundleName);
			exportTasks.add(() -> {
				try {
					// An existing source is copied as is, otherwise writeCsvFromMemory renders the
					// layer through writeCsvTo, receiving the display name and the possibly null
					// source file.
					if (copyOriginal) {
						copyFile(src, new File(finalDirectory, bundleName));
					} else {
						writeCsvFromMemory(layer::writeCsvTo, new File(finalDirectory, bundleName),
								layer.getDisplayName(), src);
					}
				} catch (Exception e) {
					throw new RuntimeException("Failed to write trips layer '" + layer.getName()
							+ "': " + e.getMessage(), e);
				}
			});

			// Settings binary, project exports only.
			if (isProjectExport) {
				// Built from the same suffix but not passed through the names registry.
				String settingsName = "trips" + suffix + "_settings.bin";
				TripsLayerManager layer1 = tripsLayer;
				taskNames.add(settingsName);
				exportTasks.add(() -> {
					try {
						layer1.saveSettingsToFile(new File(finalDirectory, settingsName));
					} catch (Exception e) {
						throw new RuntimeException("Failed to save trips settings: " + e.getMessage(), e);
					}
				});
			}
		}

		// Legs layers (CSV), handled like the trips layers above.
		boolean onlyOneLegs = !severalWithData(networkPanel.getLegsLayers(), l -> l.hasData());
		// Legs repeat the trips rules with the .legs tag. Example: layers A and B without source
		// files give legs_A.legs.csv and legs_B.legs.csv; their names share csvBundleNames with
		// trips, which is why that map is keyed by Object.
		for (LegsLayerManager legsLayer : networkPanel.getLegsLayers()) {
			if (!legsLayer.hasData()) continue;
			File legsSrc = legsLayer.getSourceFile();
			String suffix = onlyOneLegs ? "" : "_" + sanitizeFileBaseName(legsLayer.getName());
			boolean copyOriginal = (legsSrc != null && legsSrc.exists());
			String tag = suffix.isEmpty() ? "" : ".legs";
			String bundleName = copyOriginal
					? bundleNameForCsv("legs" + suffix, legsSrc, tag)
					: "legs" + suffix + tag + ".csv";
			csvBundleNames.put(legsLayer, bundleName);

			// Manifest entry: layer name + CRS.
			ScenarioLayersBundle.LayerEntry legsEntry = new ScenarioLayersBundle.LayerEntry(
					bundleName, legsLayer.getName());
			legsEntry.crs = crsForManifest(legsLayer);
			layers.legsLayers.add(legsEntry);

			File src = legsSrc;
			LegsLayerManager layer = legsLayer;
			taskNames.add(bundleName);
			exportTasks.add(() -> {
				try {
					if (copyOriginal) {
						copyFile(src, new File(finalDirectory, bundleName));
					} else {
						writeCsvFromMemory(layer::writeCsvTo, new File(finalDirectory, bundleName),
								layer.getDisplayName(), src);
					}
				} catch (Exception e) {
					throw new RuntimeException("Failed to write legs layer '" + layer.getName()
							+ "': " + e.getMessage(), e);
				}
			});

			// Settings binary, project exports only.
			if (isProjectExport) {
				String settingsName = "legs" + suffix + "_settings.bin";
				LegsLayerManager layer1 = legsLayer;
				taskNames.add(settingsName);
				exportTasks.add(() -> {
					try {
						layer1.saveSettingsToFile(new File(finalDirectory, settingsName));
					} catch (Exception e) {
						throw new RuntimeException("Failed to save legs settings: " + e.getMessage(), e);
					}
				});
			}
		}

		// Persons layers (CSV). Their bundle names are kept for the person comparison
		// settings below.
		Map<PersonsCsvManager, String> personsBundleNames = new HashMap<>();
		boolean onlyOnePersons = !severalWithData(networkPanel.getPersonsCsvLayers(), p -> p.hasData());
		for (PersonsCsvManager personsLayer : networkPanel.getPersonsCsvLayers()) {
			if (!personsLayer.hasData()) continue;
			File personsSrc = personsLayer.getSourceFile();
			boolean copyOriginal = (personsSrc != null && personsSrc.exists());
			// Persons names carry no tag, use the two-argument bundleNameForCsv, and their
			// manifest entries get no CRS.
			String suffix = onlyOnePersons ? "" : "_" + sanitizeFileBaseName(personsLayer.getName());
			String bundleName = copyOriginal
					? bundleNameForCsv("persons" + suffix, personsSrc)
					: "persons" + suffix + ".csv";
			// Feeds the person comparison below; only persons layers that are exported appear
			// here.
			personsBundleNames.put(personsLayer, bundleName);
			layers.personsCsvLayers.add(new ScenarioLayersBundle.LayerEntry(bundleName, personsLayer.getName()));

			File src = personsSrc;
			PersonsCsvManager layer = personsLayer;
			taskNames.add(bundleName);
			exportTasks.add(() -> {
				try {
					if (copyOriginal) {
						copyFile(src, new File(finalDirectory, bundleName));
					} else {
						writeCsvFromMemory(layer::writeCsvTo, new File(finalDirectory, bundleName),
								layer.getDisplayName(), src);
					}
				} catch (Exception e) {
					throw new RuntimeException("Failed to write persons layer '" + layer.getName()
							+ "': " + e.getMessage(), e);
				}
			});
		}

		// Flow comparison layers — one settings binary per comparison, holding the bundle
		// names of its two source layers. Skipped when empty.
		for (FlowComparisonManager comparison : networkPanel.getFlowComparisonLayers()) {
			// Comparisons without data are skipped; the settings name uses the sanitized
			// comparison name and bypasses the registry.
			if (!comparison.hasData()) continue;
			String settingsName = "flowdiff_" + sanitizeFileBaseName(comparison.getName()) + "_settings.bin";
			FlowComparisonManager layer = comparison;

			// Source layers are looked up among the legs or trips layers, depending on the
			// source kind; a source without a bundle name gives null.
			boolean isLegs = layer.getSourceKind()
					== FlowComparisonManager.SourceKind.LEGS;
			// The source layer is chosen by source kind, then looked up in csvBundleNames; a
			// skipped or unresolved source gives null, which is passed to saveSettingsToFile
			// unchanged.
			String bundleFileA = csvBundleNames.get(isLegs ? layer.legsSourceLayerA(networkPanel)
					: layer.sourceLayerA(networkPanel));
			String bundleFileB = csvBundleNames.get(isLegs ? layer.legsSourceLayerB(networkPanel)
					: layer.sourceLayerB(networkPanel));

			taskNames.add(settingsName);
			exportTasks.add(() -> {
				try {
					layer.saveSettingsToFile(new File(finalDirectory, settingsName),
							bundleFileA, bundleFileB);
				} catch (Exception e) {
					throw new RuntimeException("Failed to save comparison settings: " + e.getMessage(), e);
				}
			});
		}

		// Person comparison settings with the bundle names of both persons layers
		// (either may be null); skipped when the comparison has no data.
		if (networkPanel.getPersonComparisonManager() != null
				&& networkPanel.getPersonComparisonManager().hasData()) {
			PersonComparisonManager personDiffMgr = networkPanel.getPersonComparisonManager();
			// Both source layers are resolved at build time; HashMap.get yields null for a layer
			// that was not exported.
			String bundleFileA = personsBundleNames.get(personDiffMgr.sourceLayerA(networkPanel));
			String bundleFileB = personsBundleNames.get(personDiffMgr.sourceLayerB(networkPanel));
			taskNames.add("persondiff_settings.bin");
			exportTasks.add(() -> {
				try {
					personDiffMgr.saveSettingsToFile(
							new File(finalDirectory, "persondiff_settings.bin"), bundleFileA, bundleFileB);
				} catch (Exception e) {
					throw new RuntimeException("Failed to save person comparison settings: " + e.getMessage(), e);
				}
			});
		}

		// DRT data: copies of the legs and stats CSVs per mode, plus a manifest in
		// project exports.
		if (networkPanel.getDrtDataRegistry() != null && networkPanel.getDrtDataRegistry().hasData()) {
			// The CSV copies below are queued in every export, but the manifest describing them is
			// written only for project exports.
			DrtProjectBundle drtManifest = new DrtProjectBundle();
			DrtDataRegistry.DrtMode activeDrt = networkPanel.getDrtDataRegistry().getActiveMode();
			// activeModeName is null when the registry has no active mode.
			drtManifest.activeModeName = activeDrt == null ? null : activeDrt.getName();

			for (DrtDataRegistry.DrtMode drtMode : networkPanel.getDrtDataRegistry().getModes()) {
				// A mode enters the manifest only when its legs have data; one whose source files
				// are missing still gets an entry, just without file names.
				if (!drtMode.getLegs().hasData()) continue; // Skip modes without legs data
				String safeMode = sanitizeFileBaseName(drtMode.getName());

				DrtProjectBundle.Entry entry = new DrtProjectBundle.Entry(drtMode.getName());
				entry.mode = drtMode.getMode();
				// Settings, stylers, visibility and scales are captured at build time into the
				// entry, with the stylers stored as the getters return them.
				entry.settings = drtMode.getLegs().exportSettings();
				entry.visible = drtMode.isAnyLayerVisible();
				// Visibility per layer kind.
				entry.legsVisible = drtMode.isVisible(DrtDataRegistry.DrtLayerKind.LEGS);
				entry.zonesVisible = drtMode.isVisible(DrtDataRegistry.DrtLayerKind.ZONES);
				entry.flowsVisible = drtMode.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS);
				entry.legStyler = drtMode.getLegStyler();
				entry.zoneStyler = drtMode.getZoneStyler();
				entry.flowStyler = drtMode.getFlowStyler();
				entry.legWidthScale = drtMode.getLegWidthScale();
				entry.zoneTransparency = drtMode.getZoneTransparency();
				entry.flowWidthScale = drtMode.getFlowWidthScale();
				entry.minFlowCount = drtMode.getMinFlowCount();
				entry.crs = crsForManifest(drtMode);

				// Bundle the legs CSV as originally loaded, i.e. always a copy.
				File legsSrc = drtMode.getLegsFile();
				// Example: a mode whose sanitized name is drt gets a legs bundle name from
				// bundleNameForCsv with base drt_legs_drt; a missing legs file leaves legsFileName
				// unset and queues no task.
				if (legsSrc != null && legsSrc.exists()) {
					String bundleName = bundleNameForCsv("drt_legs_" + safeMode, legsSrc);
					entry.legsFileName = bundleName;
					taskNames.add(bundleName);
					exportTasks.add(() -> {
						try {
							copyFile(legsSrc, new File(finalDirectory, bundleName));
						} catch (Exception e) {
							throw new RuntimeException("Failed to copy DRT legs file: " + e.getMessage(), e);
						}
					});
				}

				// Same rule for the stats CSVs: copies of the originals, skipped when missing.
				File vehSrc = drtMode.getVehicleStatsFile();
				// Vehicle and customer stats follow the legs rule, each checked on its own.
				if (vehSrc != null && vehSrc.exists()) {
					String bundleName = bundleNameForCsv("drt_vehicle_stats_" + safeMode, vehSrc);
					entry.vehicleStatsFileName = bundleName;
					taskNames.add(bundleName);
					exportTasks.add(() -> {
						try {
							copyFile(vehSrc, new File(finalDirectory, bundleName));
						} catch (Exception e) {
							throw new RuntimeException("Failed to copy DRT vehicle stats file: " + e.getMessage(), e);
						}
					});
				}
				File custSrc = drtMode.getCustomerStatsFile();
				if (custSrc != null && custSrc.exists()) {
					String bundleName = bundleNameForCsv("drt_customer_stats_" + safeMode, custSrc);
					entry.customerStatsFileName = bundleName;
					taskNames.add(bundleName);
					exportTasks.add(() -> {
						try {
							copyFile(custSrc, new File(finalDirectory, bundleName));
						} catch (Exception e) {
							throw new RuntimeException("Failed to copy DRT customer stats file: " + e.getMessage(), e);
						}
					});
				}

				drtManifest.entries.add(entry);
			}

			// The manifest binary is written for project exports only.
			if (isProjectExport && !drtManifest.entries.isEmpty()) {
				// Written only when at least one mode produced an entry.
				taskNames.add("drt_layers.bin");
				exportTasks.add(() -> {
					try {
						drtManifest.saveToFile(new File(finalDirectory, "drt_layers.bin"));
					} catch (Exception e) {
						throw new RuntimeException("Failed to save DRT manifest: " + e.getMessage(), e);
					}
				});
			}
		}

		// Polygon layers (Geopackage/shapefile)
		// original file copied when unedited, otherwise memory-exported
		if (networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData()) {
			// Holds the lower-cased base names used so far by polygon layers in this export, apart
			// from the names registry.
			Set<String> usedPolyBaseNames = new HashSet<>();
			for (PolygonLayerManager.PolygonLayer polyLayer : networkPanel.getPolygonManager().getLayers()) {
				File polySrc = polyLayer.sourceFile;
				// An unmodified layer whose source still exists is copied; otherwise it is
				// exported from memory, or skipped when it has no features.
				boolean copyOriginal = !polyLayer.modified && polySrc != null && polySrc.exists();
				if (!copyOriginal && polyLayer.features.isEmpty()) continue; // nothing to write

				// A copy keeps the source's extension, while a memory export always uses gpkg.
				String ext = copyOriginal ? getExtension(polySrc.getName()) : "gpkg";
				// Export under the layer name (or the original name when it is blank),
				// sanitized and made unique (case-insensitively) within this export
				String displayName = polyLayer.name != null && !polyLayer.name.trim().isEmpty()
						? polyLayer.name : polyLayer.originalName;
				String desired = sanitizeFileBaseName(PolygonLayerManager.exportFileBaseName(
						stripGeoExtension(displayName)));
				String uniqueBase = desired;
				// Set.add returns false on a repeat, so the loop tries desired_2, desired_3 and
				// onward from the unchanged desired base. Example: layers Zones, zones and ZONES
				// give Zones, zones_2 and ZONES_3.
				for (int dup = 2; !usedPolyBaseNames.add(uniqueBase.toLowerCase()); dup++) {
					uniqueBase = desired + "_" + dup;
				}
				String bundleBase = uniqueBase;
				// bundleBase is kept apart from bundleName because the shapefile sibling copies
				// need the base without extension.
				String bundleName = bundleBase + "." + ext;
				// Effectively final for the lambda, declared once per layer
				PolygonLayerManager.PolygonLayer finalPolyLayer = polyLayer;
				boolean finalCopyOriginal = copyOriginal;
				File finalPolySrc = polySrc;

				taskNames.add(bundleName);
				exportTasks.add(() -> {
					try {
						if (finalCopyOriginal) {
							// For a shapefile the siblings are copied under bundleBase, so they
							// share the renamed base of the copied .shp.
							copyFile(finalPolySrc, new File(finalDirectory, bundleName));

							// A shapefile also needs its sibling files
							if ("shp".equalsIgnoreCase(ext)) copyShapefileSiblings(finalPolySrc, finalDirectory, bundleBase);
						} else {
							// The polygon manager is fetched again inside the task and exports the
							// layer's in-memory features to the gpkg file.
							networkPanel.getPolygonManager().exportLayer(finalPolyLayer,
									new File(finalDirectory, bundleName));
						}
					} catch (Exception e) {
						throw new RuntimeException("Failed to write polygon layer '" + finalPolyLayer.name
								+ "': " + e.getMessage(), e);
					}
				});
			}

			// Polygon settings, project exports only
			if (isProjectExport) {
				// Polygon settings are written once for the whole polygon manager, in project
				// exports only.
				taskNames.add("polygons_settings.bin");
				exportTasks.add(() -> {
					try {
						networkPanel.getPolygonManager().saveSettingsToFile(
								new File(finalDirectory, "polygons_settings.bin"));
					} catch (Exception e) {
						throw new RuntimeException("Failed to save polygon settings: " + e.getMessage(), e);
					}
				});
			}
		}
	}

}
