package de.quavario.studio.railsim;

import de.quavario.simInfra.Id;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A link-state row whose last field (the vehicle) is empty is kept, not skipped as malformed. */
class RailsimDynamicLinkAttributesEmptyFieldTest {

	@Test
	void rowWithEmptyVehicleIsRead(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("linkStates.csv");
		Files.writeString(csv, "link,time,state,vehicle\nAB,25300.0,free,\n");
		RailsimDynamicLinkAttributes attributes = new RailsimDynamicLinkAttributes();
		attributes.parse(csv.toFile());

		assertEquals("free", attributes.getAttributeAtTime(Id.createIdForLink("AB"), "state", 25300));
		assertEquals("", attributes.getAttributeAtTime(Id.createIdForLink("AB"), "vehicle", 25300));
	}
}
