/*
 * Tests the DRT importers and the dashboard figures on small CSVs written to a temporary
 * directory. A legs file is loaded into a registry layer, the last rows of the customer and
 * vehicle stats files are attached, and the statistics are checked by value. The layer settings
 * are then saved in a project bundle and restored. Two more tests cover an empty legs file loaded
 * in place and files that the importers reject.
 */
package de.quavario.studio.drtFromCsv;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * DRT output as the importers load it: a legs CSV into a registry layer, the last row of the
 * customer and vehicle stats CSVs, and the statistics the dashboard shows.
 */
class DrtLegsStatisticsTest {

	/**
	 * Writes the text as the whole file and returns it.
	 */
	private static File write(Path dir, String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.writeString(p, text);
		return p.toFile();
	}

	@Test
	void legsAndStatsFilesGiveTheDashboardFigures(@TempDir Path dir) throws Exception {
		// p3 has the non-numeric fromX "x", so only p1 and p2 count.
		File legs = write(dir, "output_drt_legs_drt.csv", String.join("\n",
				"departureTime;personId;fromX;fromY;toX;toY;waitTime;inVehicleRideTime;directRideTime;inVehicleDistance;directRideDistance",
				"28800;p1;0;0;1000;0;120;900;600;3000;2000",
				"29000;p2;0;0;1000;0;300;600;600;2000;2000",
				"29100;p3;x;0;1000;0;60;600;600;2000;2000", ""));
		File customers = write(dir, "drt_customer_stats_drt.csv", String.join("\n",
				"runId;iteration;rides;rejections", "r;0;10;10", "r;1;18;2", ""));
		// The vehicle stats use commas where the other files use semicolons.
		File vehicles = write(dir, "drt_vehicle_stats_drt.csv", String.join("\n",
				"runId,iteration,vehicles,emptyRatio", "r,1,4,0.25", ""));

		DrtDataRegistry registry = new DrtDataRegistry();
		DrtDataRegistry.DrtMode mode = registry.addLayer(DrtLegsLayerManager.modeFromFileName(legs.getName()),
				null, dir.toFile());
		// The mode name is taken from the legs file name.
		assertEquals("drt", mode.getMode());
		mode.getLegs().loadLegs(legs, true, null, () -> false);
		mode.setCustomerStats(DrtIterationStats.readLastRow(customers), customers);
		mode.setVehicleStats(DrtIterationStats.readLastRow(vehicles), vehicles);

		DrtStatistics stats = mode.computeStatistics();
		assertEquals(2, stats.getRideCount(), "the leg with a bad coordinate is skipped");
		// Mean wait is (120 + 300) / 2 = 210. Total travel time is the wait plus the in-vehicle
		// time: 120 + 900 = 1020 for p1 and 300 + 600 = 900 for p2.
		assertEquals(210.0, stats.getWaitTime().mean(), 1e-9);
		assertEquals(900.0, stats.getTotalTravelTime().min(), 1e-9);
		assertEquals(1020.0, stats.getTotalTravelTime().max(), 1e-9);
		// The detour ratio is the in-vehicle distance over the direct distance: 3000 / 2000 = 1.5
		// and 2000 / 2000 = 1.0, mean 1.25.
		assertEquals(1.25, stats.getDetourRatioDistance().mean(), 1e-9);
		// One of the two rides falls below the limit.
		assertEquals(0.5, stats.getShareWaitingBelow(3), 1e-9);
		// From the last row, 2 rejections out of 18 + 2 requests give 0.1; the first row would
		// give 0.5.
		assertEquals(0.1, stats.getRejectionRate(), 1e-9, "the last row of the customer stats counts");
		assertEquals(0.25, stats.getEmptyRatio(), 1e-9);
		// 2 rides over 4 vehicles.
		assertEquals(0.5, stats.getRidesPerVehicle(), 1e-9);

		// The project bundle keeps the layer settings; a filter saved with it narrows the
		// statistics again after the restore.
		DrtProjectBundle bundle = new DrtProjectBundle();
		DrtProjectBundle.Entry entry = new DrtProjectBundle.Entry(mode.getName());
		// The filter is added before the settings are exported, so it travels inside the bundle.
		mode.getLegs().addFilter(new DrtLegsLayerManager.StringFilter("personId", java.util.Set.of("p1"), false));
		entry.settings = mode.getLegs().exportSettings();
		entry.legStyler = mode.getLegStyler();
		entry.legsFileName = legs.getName();
		bundle.entries.add(entry);
		File bundleFile = dir.resolve("drt_layers.bin").toFile();
		bundle.saveToFile(bundleFile);

		DrtProjectBundle restored = DrtProjectBundle.loadFromFile(bundleFile);
		// The bundle refers to the legs file only by its name.
		assertEquals(java.util.Set.of(legs.getName()), restored.referencedFileNames());
		DrtDataRegistry.DrtMode again = new DrtDataRegistry().addLayer("drt", restored.entries.get(0).modeName, dir.toFile());
		again.getLegs().loadLegs(legs, true, null, () -> false);
		// The settings are applied after the legs are loaded; only p1 passes the restored filter.
		again.getLegs().applySettings(restored.entries.get(0).settings);
		assertEquals(1, again.computeStatistics().getRideCount());
	}

	@Test
	void anEmptyLegsFileLoadedInPlaceLeavesNoZonesOrFlows(@TempDir Path dir) throws Exception {
		DrtLegsLayerManager layer = new DrtLegsLayerManager();
		// One leg from (0, 0) to (50000, 0) gives two zones.
		layer.loadLegs(write(dir, "legs.csv", "fromX;fromY;toX;toY\n0;0;50000;0\n"), true, null, () -> false);
		assertEquals(2, layer.getZones().size());
		// Loading the empty file with true replaces the earlier data instead of adding to it.
		layer.loadLegs(write(dir, "empty.csv", ""), true, null, () -> false);
		assertEquals(0, layer.getZones().size());
		assertEquals(0, layer.getFlows().size());
	}

	@Test
	void aLegsFileWithoutCoordinatesAndAStatsFileWithoutRowsAreRejected(@TempDir Path dir) throws Exception {
		File legs = write(dir, "legs.csv", "personId;waitTime\np1;10\n");
		// A legs file without coordinate columns and a stats file with only a header are both
		// rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> new DrtLegsLayerManager().loadLegs(legs, true, null, () -> false));
		File stats = write(dir, "stats.csv", "runId;iteration\n");
		assertThrows(IllegalArgumentException.class, () -> DrtIterationStats.readLastRow(stats));
	}
}
