/*
 * These tests start one application on the demo scenario for the whole class and share its panel,
 * so any layer state a test changes stays for the later tests. Export tests write a file, read it
 * back and compare the value that must survive. Failure tests write unreadable input and register
 * an answer for the expected error dialog before starting the load on the event thread. They wait
 * for that dialog, then compare the layer name with the one read before the load.
 */
package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.transit.TransitManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Import and export jobs on the demo scenario that must keep what the user loaded: link ids of
 * facilities after the facilities table was opened, text ids of DRT areas in a shapefile, and the
 * layer name after a failed counts, DRT stops, DRT area, XY-time or transit schedule load.
 */
class ImportExportKeepDataTest {

	private static QuavaRioGuiApp app;
	private static QuavaRioPanel panel;

	/**
	 * JUnit gives each test its own fresh directory, so tests can reuse file names such as
	 * broken.xml.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startApplication(@TempDir Path workDir) throws Exception {
		DemoScenarioTestSupport.allowInMemorySwing();
		app = DemoScenarioTestSupport.startWithDemoScenario(workDir);
		panel = app.getNetworkPanel();
	}

	@AfterAll
	static void disposeApplication() {
		// app stays null when startup threw, so dispose runs only for a started application, and
		// on the event thread.
		if (app != null) DemoScenarioTestSupport.onEdt(app::dispose);
	}

	@Test
	void facilityLinkIdsAreExportedAfterTheTableWasOpened() throws Exception {
		File in = dir.resolve("facilities.xml").toFile();
		// The three facilities carry distinct link ids, and the assertion expects them back in the
		// order f1, f2, f3.
		Files.writeString(in.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE facilities SYSTEM \"http://www.matsim.org/files/dtd/facilities_v2.dtd\">\n<facilities>\n"
				+ "\t<facility id=\"f1\" x=\"0.0\" y=\"0.0\" linkId=\"n0_0-n0_1\"/>\n"
				+ "\t<facility id=\"f2\" x=\"0.0\" y=\"400.0\" linkId=\"n0_1-n0_0\"/>\n"
				+ "\t<facility id=\"f3\" x=\"400.0\" y=\"0.0\" linkId=\"n0_0-n1_0\"/>\n</facilities>\n");
		FacilitiesManager layer = panel.getEditFacilitiesLayer();
		layer.loadFacilities(in, s -> { });
		// Opening and disposing the facilities table is the step after which the link ids must
		// still reach the export.
		DemoScenarioTestSupport.onEdt(() -> new EditorDialogFacilities(app, panel).dispose());

		File out = dir.resolve("facilities_out.xml").toFile();
		layer.saveFacilities(out);
		Facilities read = FacilitiesManager.readFacilities(out, s -> { });
		List<String> linkIds = new ArrayList<>();
		// String.valueOf turns a lost attribute into "null", so a dropped id shows up in the
		// failure message.
		for (Facility f : read.getFacilities().values()) linkIds.add(String.valueOf(f.getAttributes().getAttribute("linkId")));
		assertEquals(List.of("n0_0-n0_1", "n0_1-n0_0", "n0_0-n1_0"), linkIds);
	}

	@Test
	void drtAreaWithTextIdKeepsItInAShapefile() throws Exception {
		DrtAreaManager areas = panel.getDrtAreaManager();
		areas.clear();
		List<DrtAreaManager.Vertex> vertices = new ArrayList<>();
		vertices.add(new DrtAreaManager.Vertex(new MStudioCoord(0, 0)));
		vertices.add(new DrtAreaManager.Vertex(new MStudioCoord(800, 0)));
		vertices.add(new DrtAreaManager.Vertex(new MStudioCoord(800, 800)));
		// Three corners are enough for a triangle; its text id "polygon.1" is what the shapefile
		// round trip must keep.
		DrtAreaManager.DrtPolygon area = new DrtAreaManager.DrtPolygon(vertices, areas.getGeometryFactory());
		area.getAttributes().put("id", "polygon.1");
		areas.getPolygons().add(area);

		File shp = dir.resolve("drt_area.shp").toFile();
		areas.exportToGPKGorShapefile(shp, true, true);
		// Clearing before the load means the polygon read back can only come from the file.
		areas.clear();
		areas.loadFromSpatialFile(shp);
		assertEquals("polygon.1", areas.getPolygons().get(0).getAttributes().get("id"));
	}

	@Test
	void failedCountsLoadKeepsTheLayerName() throws Exception {
		CountsManager layer = panel.getEditCountsLayer();
		String before = layer.getName();
		File bad = dir.resolve("bad.xml").toFile();
		Files.writeString(bad.toPath(), "not a counts file");

		// The answer is registered before the load starts, so the dialog opened on the event
		// thread is caught and closed.
		CompletableFuture<Void> errorShown = DialogAnswers.when("Error", DialogAnswers.close());
		CompletableFuture<Boolean> loaded = new CompletableFuture<>();
		// The callback receives whether the load succeeded, and the test expects false.
		DemoScenarioTestSupport.onEdt(() -> app.loadCountsFileInto(bad, layer, loaded::complete));
		DialogAnswers.await(errorShown);
		assertFalse(loaded.get(60, TimeUnit.SECONDS));
		assertEquals(before, layer.getName());
	}

	@Test
	void failedDrtStopsLoadKeepsTheLayerName() throws Exception {
		DrtStopsManager layer = panel.getEditDrtStopsLayer();
		File bad = garbage("broken.xml");
		// This load gets null where the counts load took a completion callback.
		assertFailedLoadKeepsName("Load Error", layer::getName, () -> app.loadDrtStopsFileInto(bad, layer, null));
	}

	@Test
	void failedDrtAreaLoadKeepsTheLayerName() throws Exception {
		DrtAreaManager layer = panel.getEditDrtAreaLayer();
		File bad = garbage("broken.gpkg");
		assertFailedLoadKeepsName("Load Error", layer::getName, () -> app.loadDrtAreaFileInto(bad, layer));
	}

	@Test
	void failedXyTimeLoadKeepsTheLayerName() throws Exception {
		// A gzip cut short: its header reads, its rows end in an error.
		StringBuilder rows = new StringBuilder("x,y,time\n");
		// 100,000 rows, such as "2,14,26" for i = 2, make the compressed data large enough that
		// its first half still holds the header.
		for (int i = 0; i < 100_000; i++) rows.append(i).append(',').append(i * 7).append(',').append(i * 13).append('\n');
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) { out.write(rows.toString().getBytes()); }
		File bad = dir.resolve("broken.csv.gz").toFile();
		// The gzip stream was closed before this point, so the cut drops the second half of the
		// compressed bytes, including the trailer.
		Files.write(bad.toPath(), Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2));
		assertFailedLoadKeepsName("Error", () -> panel.getDefaultXyTimeLayer().getName(),
				() -> app.loadXyTimeFilesAutomatically(List.of(bad), null));
	}

	@Test
	void failedTransitLoadKeepsTheLayerName() throws Exception {
		TransitManager layer = panel.getEditTransitLayer();
		// The layer gets the panel's next automatic transit name, so the check below compares an
		// automatic name.
		layer.setName(panel.nextTransitLayerName());
		File bad = garbage("transitSchedule_broken.xml");
		app.setAgentDrivenLoad(true); // replaces the only schedule layer without asking
		try {
			assertFailedLoadKeepsName("Load Error", layer::getName, () -> app.loadScheduleAndVehicles(bad, null, false, null));
		} finally {
			// The flag is reset in finally, so later loads ask again even when the assertion
			// fails.
			app.setAgentDrivenLoad(false);
		}
	}

	private File garbage(String name) throws Exception {
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), "not a file of this kind");
		return file;
	}

	/** Starts the load and waits for its error message; the layer's automatic name must stay. */
	private static void assertFailedLoadKeepsName(String errorTitle, Supplier<String> name, Runnable load) throws Exception {
		// The name is read before the load starts, because the load may rename the layer.
		String before = name.get();
		CompletableFuture<Void> errorShown = DialogAnswers.when(errorTitle, DialogAnswers.close());
		DemoScenarioTestSupport.onEdt(load);
		// Only once the error dialog has been shown and closed is the name compared.
		DialogAnswers.await(errorShown);
		assertEquals(before, name.get());
	}
}
