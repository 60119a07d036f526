package de.quavario.studio;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.FacilitiesManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Import and export jobs on the demo scenario that must keep what the user loaded: link ids of
 * facilities after the facilities table was opened, text ids of DRT areas in a shapefile, and the
 * layer name after a failed counts load.
 */
class ImportExportKeepDataTest {

	private static QuavaRioGuiApp app;
	private static QuavaRioPanel panel;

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
		if (app != null) DemoScenarioTestSupport.onEdt(app::dispose);
	}

	@Test
	void facilityLinkIdsAreExportedAfterTheTableWasOpened() throws Exception {
		File in = dir.resolve("facilities.xml").toFile();
		Files.writeString(in.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE facilities SYSTEM \"http://www.matsim.org/files/dtd/facilities_v2.dtd\">\n<facilities>\n"
				+ "\t<facility id=\"f1\" x=\"0.0\" y=\"0.0\" linkId=\"n0_0-n0_1\"/>\n"
				+ "\t<facility id=\"f2\" x=\"0.0\" y=\"400.0\" linkId=\"n0_1-n0_0\"/>\n"
				+ "\t<facility id=\"f3\" x=\"400.0\" y=\"0.0\" linkId=\"n0_0-n1_0\"/>\n</facilities>\n");
		FacilitiesManager layer = panel.getEditFacilitiesLayer();
		layer.loadFacilities(in, s -> { });
		DemoScenarioTestSupport.onEdt(() -> new EditorDialogFacilities(app, panel).dispose());

		File out = dir.resolve("facilities_out.xml").toFile();
		layer.saveFacilities(out);
		Facilities read = FacilitiesManager.readFacilities(out, s -> { });
		List<String> linkIds = new ArrayList<>();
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
		DrtAreaManager.DrtPolygon area = new DrtAreaManager.DrtPolygon(vertices, areas.getGeometryFactory());
		area.getAttributes().put("id", "polygon.1");
		areas.getPolygons().add(area);

		File shp = dir.resolve("drt_area.shp").toFile();
		areas.exportToGPKGorShapefile(shp, true, true);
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

		CompletableFuture<Void> errorShown = DialogAnswers.when("Error", DialogAnswers.close());
		CompletableFuture<Boolean> loaded = new CompletableFuture<>();
		DemoScenarioTestSupport.onEdt(() -> app.loadCountsFileInto(bad, layer, loaded::complete));
		DialogAnswers.await(errorShown);
		assertFalse(loaded.get(60, TimeUnit.SECONDS));
		assertEquals(before, layer.getName());
	}
}
