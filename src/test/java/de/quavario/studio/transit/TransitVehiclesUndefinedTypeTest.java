package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.QuavaRioGuiApp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A vehicles file naming a type it never defines still exports, with the route's default type. */
class TransitVehiclesUndefinedTypeTest {

	@TempDir
	Path dir;

	private File demo(String name) throws Exception {
		Path target = dir.resolve(name);
		try (InputStream in = QuavaRioGuiApp.class.getResourceAsStream("/demo/" + name)) {
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
		return target.toFile();
	}

	@Test
	void vehicleOfUndefinedTypeIsExportedWithDefaultType() throws Exception {
		Network network = new Network();
		new NetworkReader(network).readFile(demo("network.xml.gz").getAbsolutePath());
		TransitManager transit = new TransitManager(network);
		transit.loadTransitSchedule(demo("schedule.xml.gz"), s -> { }, false);
		File in = dir.resolve("vehicles_in.xml").toFile();
		Files.writeString(in.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<vehicleDefinitions xmlns=\"http://www.matsim.org/files/dtd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"http://www.matsim.org/files/dtd http://www.matsim.org/files/dtd/vehicleDefinitions_v2.0.xsd\">\n"
				+ "\t<vehicle id=\"bus_A_east_0\" type=\"tram\"/>\n"
				+ "</vehicleDefinitions>\n");
		transit.loadVehicles(in, true, s -> { });

		File out = dir.resolve("vehicles_out.xml").toFile();
		transit.saveVehicles(out);

		TransitManager reread = new TransitManager(network);
		reread.loadVehicles(out, true, s -> { });
		Vehicle vehicle = reread.getVehicles().getVehicles().get(Id.createIdForVehicle("bus_A_east_0"));
		assertEquals("bus_defaultType", vehicle.getVehicleType().getId().toString());
	}
}
