/*
 * Tests the facilities layer in two ways. The first test builds a FacilitiesManager with one
 * facility and one activity option, sets its opening times from editor text through
 * FacilityOpenTimes, saves them to a gzip file, and reads the file back twice: through the static
 * readFacilities and through loadFacilities into a fresh manager. The second test checks that
 * FacilitySpatialIndex finds the truly nearest facility.
 */
package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The facilities layer: opening times as the editor's column text sets them, and the facilities
 * file they are saved to and loaded from.
 */
class FacilitiesJobsTest {

	@Test
	void openingTimesFromTheEditorTextSurviveSaveAndLoad(@TempDir Path dir) throws Exception {
		FacilitiesManager manager = new FacilitiesManager();
		Facility shop = manager.createAndAddFacility(Id.createId("shop", Facility.class), new MStudioCoord(5, 6));
		FacilityActivityOption shopping = new FacilityActivityOption("shopping");
		shopping.setCapacity(50);
		shop.addFacilityActivityOption(shopping);

		// Day names are lowercased, hours and minutes are padded, seconds are added, the en dash
		// is accepted and spaces around ";" are ignored, as the formatted text below shows.
		FacilityOpenTimes.apply(shopping, "Mon 8:0-12:00; mon 13:00-17:30 ; sat 10:00:00–15:00:00");
		assertEquals("mon 08:00:00-12:00:00; mon 13:00:00-17:30:00; sat 10:00:00-15:00:00",
				FacilityOpenTimes.format(shopping));
		// An unknown day name and minute 61 are both rejected, and the times set before stay as
		// they were.
		assertThrows(IllegalArgumentException.class, () -> FacilityOpenTimes.apply(shopping, "mon 08:00-12:00; xyz 1:00-2:00"));
		assertThrows(IllegalArgumentException.class, () -> FacilityOpenTimes.apply(shopping, "mon 08:61-12:00"));
		assertEquals(3, shopping.getOpenTimes().size(), "a rejected text leaves the times as they were");
		// Only the start of the first interval changes, as the formatted text after loading shows.
		FacilityOpenTimes.setFirstPart(shopping, FacilityOpenTimes.Part.START, "9:15");
		assertEquals("09:15:00", FacilityOpenTimes.firstStart(shopping));

		File file = dir.resolve("facilities.xml.gz").toFile();
		manager.saveFacilities(file);
		// A no-op consumer is passed for the progress messages.
		Facilities read = FacilitiesManager.readFacilities(file, s -> { });
		FacilityActivityOption back = read.getFacilities().get(shop.getId()).getActivityOption("shopping");
		// The capacity set as 50 comes back as the double 50.0.
		assertEquals(50.0, back.getCapacity(), 1e-9);
		assertEquals("mon 09:15:00-12:00:00; mon 13:00:00-17:30:00; sat 10:00:00-15:00:00",
				FacilityOpenTimes.format(back));
		assertEquals(6.0, read.getFacilities().get(shop.getId()).getCoord().getY(), 1e-9);

		FacilitiesManager loaded = new FacilitiesManager();
		loaded.loadFacilities(file, s -> { });
		assertEquals(file, loaded.getSourceFile());
		assertEquals(1, loaded.getFacilities().getFacilities().size());
	}

	@Test
	void nearestFacilityIsFoundAlsoJustOutsideTheFirstSearchBox() {
		// The corner facility lies in the first 100 m search box but 127 m away; the other one
		// lies 110 m away, just outside that box.
		Facility corner = new Facility(Id.createId("corner", Facility.class), new MStudioCoord(90, 90));
		Facility near = new Facility(Id.createId("near", Facility.class), new MStudioCoord(110, 0));
		FacilitySpatialIndex index = new FacilitySpatialIndex(List.of(corner, near));
		// The corner lies sqrt(90² + 90²) ≈ 127.3 away, more than the 110 of the other, so a
		// search that stopped at the first box's hit would return the wrong facility.
		assertEquals(near.getId(), index.findNearest(new Coordinate(0, 0), null, false).getId());
	}
}
