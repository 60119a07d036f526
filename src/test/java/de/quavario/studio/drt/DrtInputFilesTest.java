/*
 * Tests DRT vehicle and stop files, written to and read from temporary directories. Fleets are
 * saved one file per fleet and loaded back under the file's name. A stops layer is saved, reloaded
 * and queried through its spatial index.
 */
package de.quavario.studio.drt;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.drt.DrtVehicle;
import de.quavario.simInfra.pt.PtStopFacility;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DRT input data: fleets saved and loaded as vehicle files, and DRT stop files. */
class DrtInputFilesTest {

	@Test
	void fleetsAreWrittenPerFileAndReadBackUnderTheirFileName(@TempDir Path dir) throws Exception {
		DrtVehiclesManager manager = new DrtVehiclesManager();
		manager.addFleet("city");
		manager.addVehicle("city", "v_0", "l1", 0, 86400, 4);
		// addVehicle returns null for an id already in the fleet, and v_0 keeps start link l1, as
		// the reread below shows.
		assertNull(manager.addVehicle("city", "v_0", "l2", 0, 86400, 4), "an existing id is not replaced");
		DrtVehicle copy = manager.duplicateVehicle("city", "v_0");
		assertEquals("v_0_duplicate", copy.getId());
		// Duplicating a duplicate adds a counter instead of a second suffix, so the fleet ends
		// with v_0, v_0_duplicate and v_0_duplicate_2.
		assertEquals("v_0_duplicate_2", manager.duplicateVehicle("city", "v_0_duplicate").getId());
		manager.saveFleetsToDirectory(dir.toFile());

		// The fleet city is written as vehicles_city.xml.gz.
		File file = dir.resolve("vehicles_city.xml.gz").toFile();
		assertTrue(file.isFile());
		DrtVehiclesManager reread = new DrtVehiclesManager();
		reread.loadVehicles(file, true, s -> { });
		assertEquals(3, reread.getTotalVehicleCount());
		DrtVehicle v = reread.getFleets().get("city").getVehicles().getVehicles().get("v_0");
		assertEquals("l1", v.getStartLink());
		assertEquals(4, v.getCapacity());
		assertEquals(86400, v.getT1(), 1e-9);

		// Loading the same file again with false keeps the first fleet and adds a second one,
		// which doubles the count to 6.
		reread.loadVehicles(file, false, s -> { });
		assertEquals(2, reread.getFleets().size(), "a second file with the same name becomes another fleet");
		assertEquals(6, reread.getTotalVehicleCount());
	}

	@Test
	void fleetsWhoseIdsSanitizeAlikeAreSavedToSeparateFiles(@TempDir Path dir) throws Exception {
		DrtVehiclesManager manager = new DrtVehiclesManager();
		manager.addFleet("north east");
		manager.addVehicle("north east", "v_1", "l1", 0, 86400, 4);
		// The two ids differ only in the space and the #. Each fleet must end in its own file, or
		// one would overwrite the other and the reread count would be 1.
		manager.addFleet("north#east");
		manager.addVehicle("north#east", "v_2", "l2", 0, 86400, 4);
		manager.saveFleetsToDirectory(dir.toFile());

		DrtVehiclesManager reread = new DrtVehiclesManager();
		// Every written file is loaded with false, so the fleets add up.
		for (File file : dir.toFile().listFiles()) {
			reread.loadVehicles(file, false, s -> { });
		}
		assertEquals(2, reread.getTotalVehicleCount());
	}

	@Test
	void stopsRoundTripThroughAStopsFileAndAreIndexed(@TempDir Path dir) throws Exception {
		DrtStopsManager stops = new DrtStopsManager("drt stops");
		File file = dir.resolve("drt_stops.xml").toFile();
		// Saving a layer without stops writes no file at all.
		stops.saveStops(file);
		assertFalse(file.exists(), "nothing is written without stops");

		stops.addStops(List.of(new PtStopFacility(Id.createId("s1", PtStopFacility.class), new MStudioCoord(10, 20), false),
				new PtStopFacility(Id.createId("s2", PtStopFacility.class), new MStudioCoord(500, 20), false)));
		stops.saveStops(file);

		DrtStopsManager reread = new DrtStopsManager();
		reread.loadStops(file, s -> { });
		assertEquals(2, reread.getDrtSchedule().getFacilities().size());
		assertEquals(file, reread.getSourceFile());
		// The query box covers x and y from 0 to 50: s1 at (10, 20) lies inside and s2 at (500,
		// 20) lies outside.
		assertTrue(reread.getSpatialIndex().query(new Envelope(0, 50, 0, 50))
				.contains(Id.createId("s1", PtStopFacility.class)));
	}
}
