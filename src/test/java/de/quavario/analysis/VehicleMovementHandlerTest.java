package de.quavario.analysis;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.io.EventsReader;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.simInfra.simulationEvents.EventsProcessorNormal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VehicleMovementHandlerTest {

	/**
	 * Relative to the working directory. The directory is created before the events file is
	 * written.
	 */
	private static final Path outputDir = Paths.get("test/output/de/quavario/analysis");
	private static final Path eventsFile = outputDir.resolve("vehicle_movement_test_events.xml");
	private static final double EPSILON = 1e-6;

	@BeforeAll
	static void setUpAll() throws Exception {
		// Verzeichnis erstellen, in das die Test-XML-Datei geschrieben wird
		Files.createDirectories(outputDir);

		// Erstellt eine minimale Events-XML-Datei
		String xmlContent = """
			<?xml version="1.0" encoding="utf-8"?>
			<events version="1.0">
			    <event time="0.0" type="vehicle enters traffic" person="p1" link="link1" vehicle="car1" networkMode="car"/>
			    <event time="100.0" type="entered link" vehicle="car1" link="link1"/>
			    <event time="200.0" type="entered link" vehicle="car1" link="link2"/>
			    <event time="300.0" type="vehicle leaves traffic" person="p1" link="link2" vehicle="car1" networkMode="car"/>
			</events>""";
		Files.write(eventsFile, xmlContent.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Haupttest, der die Funktionalität aller VehicleMovementHandler-Methoden abdeckt.
	 */
	@Test
	void testVehicleMovementHandlerLogic() {

		// 1. "Given": Netzwerk und EventsManager vorbereiten
		// Ein einfaches Netzwerk mit zwei Links
		// Link1: A -> B (von (0,0) bis (100,0))
		// Link2: B -> C (von (100,0) bis (100,100))
		Network network = new Network();
		Node nodeA = new Node(Id.createId("nodeA", Node.class), new MStudioCoord(0.0, 0.0));
		Node nodeB = new Node(Id.createId("nodeB", Node.class), new MStudioCoord(100.0, 0.0));
		Node nodeC = new Node(Id.createId("nodeC", Node.class), new MStudioCoord(100.0, 100.0));
		Id<Link> l1Id = Id.createIdForLink("link1");
		Id<Link> l2Id = Id.createIdForLink("link2");
		Link link1 = new Link(l1Id, nodeA, nodeB);
		Link link2 = new Link(l2Id, nodeB, nodeC);
		network.getLinks().put(l1Id, link1);
		network.getLinks().put(l2Id, link2);

		Vehicles vehicles = new Vehicles();
		Id<Vehicle> v1Id = Id.createIdForVehicle("car1");
		VehicleType type = new VehicleType(Id.createId("sedan", VehicleType.class));
		Vehicle vehicle = new Vehicle(v1Id, type);
		vehicles.getVehicles().put(v1Id, vehicle);

		// Handler instanziieren und als Listener registrieren
		VehicleMovementHandler handler = new VehicleMovementHandler(network, vehicles);
		EventsProcessorNormal eventsManager = new EventsProcessorNormal();
		eventsManager.addProcessor(handler);
		EventsReader reader = new EventsReader(eventsManager);

		reader.readFile(eventsFile.toString());
		handler.finishProcessing();

		// Das Fahrzeug car1 ist 100-200s auf link1, 200-300s auf link2 und ist danach aus dem Verkehr
		Assertions.assertEquals(100.0, handler.getMinTime());
		Assertions.assertEquals(300.0, handler.getMaxTime());

		Assertions.assertTrue(handler.isVehicleTracked(v1Id));
		Assertions.assertEquals("car", handler.getModeForVehicle(v1Id));

		Set<String> modes = handler.getKnownVehicleAttributeValues("mode");
		Assertions.assertTrue(modes.contains("car"));
		Set<String> types = handler.getKnownVehicleAttributeValues("type");
		Assertions.assertTrue(types.contains("sedan"));

		// Fall 1: Zur Hälfte auf Link 1 -> Position (50, 0), Winkel 0 (Osten)
		VehicleMovementHandler.RenderableVehicle rv1 = handler.getVehicleRenderableStateAtTime(v1Id, 150.0, network);
		Assertions.assertNotNull(rv1);
		Assertions.assertEquals(50.0, rv1.x(), EPSILON);
		Assertions.assertEquals(0.0, rv1.y(), EPSILON);
		// Link1 runs from (0,0) to (100,0), so atan2(0, 100) gives 0.
		Assertions.assertEquals(0.0, rv1.angle(), EPSILON);
		Assertions.assertEquals(l1Id, rv1.linkId());

		// Fall 2: Zur Hälfte auf Link 2 -> Position (100, 50), Winkel PI/2 (Norden)
		VehicleMovementHandler.RenderableVehicle rv2 = handler.getVehicleRenderableStateAtTime(v1Id, 250.0, network);
		Assertions.assertNotNull(rv2);
		Assertions.assertEquals(100.0, rv2.x(), EPSILON);
		Assertions.assertEquals(50.0, rv2.y(), EPSILON);
		// Link2 runs from (100,0) to (100,100), so atan2(100, 0) gives PI/2. At time 250 the
		// vehicle is halfway along link2, at (100,50).
		Assertions.assertEquals(Math.PI / 2.0, rv2.angle(), EPSILON);
		Assertions.assertEquals(l2Id, rv2.linkId());


		// 5. "Then": Visualize
		// Alle Fahrzeuge auf Link 2 suchen -> car1 ist auf Link 1 und sollte nicht zurückgegeben werden
		List<VehicleMovementHandler.RenderableVehicle> visibleOnL2 = handler.getVisibleVehiclePositionsAtTime(150.0, network, Set.of(l2Id));
		// Time 150 is in slot 2, where both links are active. Only link2 is in the viewport, and
		// car1 is not on link2 at that time.
		Assertions.assertTrue(visibleOnL2.isEmpty(), "Fahrzeug ist auf link1, sollte bei Filterung auf link2 nicht erscheinen.");

		// Alle Fahrzeuge auf Link 1 suchen -> car1 muss gefunden werden
		List<VehicleMovementHandler.RenderableVehicle> visibleOnL1 = handler.getVisibleVehiclePositionsAtTime(150.0, network, Set.of(l1Id));
		Assertions.assertEquals(1, visibleOnL1.size());
		Assertions.assertEquals(v1Id, visibleOnL1.get(0).id());

		// Test: Rewind-Szenario für den Cursor
		handler.getVisibleVehiclePositionsAtTime(250.0, network, Set.of(l1Id, l2Id)); // Cursor springt nach vorne
		List<VehicleMovementHandler.RenderableVehicle> rewindList = handler.getVisibleVehiclePositionsAtTime(150.0, network, Set.of(l1Id, l2Id)); // Cursor springt zurück
		Assertions.assertEquals(1, rewindList.size(), "Nach Rewind sollte das Fahrzeug wieder auf link1 gefunden werden.");
		Assertions.assertEquals(l1Id, rewindList.get(0).linkId());
	}
}
