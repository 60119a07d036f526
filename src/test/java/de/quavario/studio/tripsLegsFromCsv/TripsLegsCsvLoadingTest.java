/*
 * Drives the CSV import path as the app does: CsvImportFormat.detect reads the file, then
 * loadTrips or loadLegs loads it. The tests then set a grid configuration and query directed
 * zone-to-zone flows, grouping, filters and unique-value scans. DashboardStats is computed from
 * the loaded rows. Appending while a time binning is active must keep every row in its bin. The
 * last test opens a zone dialog and reads back the time column it offers.
 */
package de.quavario.studio.tripsLegsFromCsv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.quavario.studio.QuavaRioPanel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * Loading trips and legs CSVs the way the import does (format detected from the file, then
 * {@code loadTrips}/{@code loadLegs}), the zone/flow aggregation, and the dashboard figures
 * computed from the loaded rows.
 */
class TripsLegsCsvLoadingTest {

	/** A comment line, comma-separated, coordinate columns under other names, one row with a bad coordinate. */
	private static final String TRIPS = String.join("\n",
			"# exported trips",
			"person,trip_id,origin_x,origin_y,destination_x,destination_y,main_mode,dep_time,traveled_distance",
			"p1,p1_1,100,100,5100,100,car,08:00:00,6000",
			"p2,p2_1,150,120,5200,150,pt,08:30:00,7000",
			"p3,p3_1,200,200,300,300,walk,09:10:00,200",
			"p4,p4_1,abc,100,5100,100,car,10:00:00,100", "");

	/**
	 * Writes the text to a file in the temp dir and returns it as a File.
	 */
	private static File write(Path dir, String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.writeString(p, text);
		return p.toFile();
	}

	@Test
	void detectedFormatLoadsTripsAndAggregatesZonesAndFlows(@TempDir Path dir) throws Exception {
		File file = write(dir, "trips.csv", TRIPS);
		CsvImportFormat format = CsvImportFormat.detect(file);
		assertEquals(',', format.delimiter());
		// One skip row is the leading comment line.
		assertEquals(1, format.skipRows());

		TripsLayerManager trips = new TripsLayerManager();
		trips.loadTrips(file, format, true, null, () -> false);
		// p4's x is "abc", so only three rows load.
		assertEquals(3, trips.getRowCount(), "the row with a non-numeric coordinate is skipped");
		// The origin and destination columns are renamed to start_x and so on, at indices 2 and 5.
		assertEquals("start_x", trips.getHeaders()[2]);
		assertEquals("end_y", trips.getHeaders()[5]);

		// With 1000 m square cells, p1 and p2 run from cell 0_0 to 5_0, and p3 stays inside 0_0.
		trips.setConfiguration(1000, TripsLayerManager.GridType.SQUARE, null);
		TripsLayerManager.TripFlow flow = trips.getFlow("0_0-5_0");
		assertEquals(2, flow.counts().get("all"));
		assertEquals(1, trips.getFlows().size(), "the trip inside one cell forms no flow");

		// the filter dialog's value list: a bounded scan reports itself incomplete
		TripsLayerManager.ValueScan partial = trips.scanUniqueValues("main_mode", 2);
		assertEquals(Set.of("car", "pt"), partial.values());
		// With a limit of 2, the scan stops after car and pt and reports itself incomplete; the
		// test expects 0 to give a complete scan.
		assertEquals(false, partial.complete());
		assertEquals(true, trips.scanUniqueValues("main_mode", 0).complete());

		trips.setGroupByColumn("main_mode");
		assertEquals(Set.of("car", "pt", "walk"), trips.getActiveGroupKeys());
		trips.addFilter(new TripsLayerManager.StringFilter("main_mode", Set.of("car"), false));
		// Only p1 is car, so one trip passes the filter and the car count of the flow is 1.
		assertEquals(1, trips.getTripsMatchingFilters().size());
		assertEquals(1, trips.getFlow("0_0-5_0").counts().get("car"));
	}

	@Test
	void dashboardFiguresComeFromTheLoadedTrips(@TempDir Path dir) throws Exception {
		File file = write(dir, "trips.csv", TRIPS);
		TripsLayerManager trips = new TripsLayerManager();
		trips.loadTrips(file, CsvImportFormat.detect(file), true, null, () -> false);
		trips.setConfiguration(1000, TripsLayerManager.GridType.SQUARE, null);

		DashboardStats.Columns cols = DashboardStats.columns(trips.getHeaderIndexMap(),
				new String[] { "main_mode" }, new String[] { "dep_time" });
		DashboardStats stats = DashboardStats.compute(trips.getRawTrips(), DashboardStats.TRIPS, cols, null, null);
		DashboardStats.RelationStats all = stats.get(DashboardStats.Relation.ALL);

		assertEquals(3, all.count());
		assertTrue(stats.hasDistanceColumn());
		// The distances 6000 + 7000 + 200 give 13200 m.
		assertEquals(13200.0, all.actualDistanceM().sum(), 1e-9);
		assertEquals(1, all.intraZonal());
		// p3 is the intra-zonal trip, and p1 and p2 are inter-zonal.
		assertEquals(2, all.interZonal());
		assertEquals(List.of("car", "pt", "walk"), all.modesByCount().stream().sorted().toList());
		int[] perHour = all.perHour(false);
		// Departures at 08:00, 08:30 and 09:10 fall in hours 8, 8 and 9.
		assertEquals(2, perHour[8]);
		assertEquals(1, perHour[9]);
		// 6 km and 7 km fall in "5-10", 0.2 km in "0-1"
		assertArrayEquals(new int[] { 1, 0, 0, 0, 2, 0, 0, 0, 0 }, all.distanceBins(false));
	}

	@Test
	void legsLoadWithTheDefaultFormatAndRequireTheCoordinateColumns(@TempDir Path dir) throws Exception {
		// This file has semicolons, no comment line, and coordinate columns already named start_x
		// to end_y.
		File legs = write(dir, "legs.csv", String.join("\n",
				"person;leg;start_x;start_y;end_x;end_y;mode",
				"p1;1;100;100;2100;100;car",
				"p1;2;2100;100;100;100;car",
				"p2;1;100;100;2100;100;bike", ""));
		LegsLayerManager manager = new LegsLayerManager();
		manager.loadLegs(legs, CsvImportFormat.detect(legs), true, null, () -> false);
		assertEquals(3, manager.getRowCount());
		manager.setConfiguration(1000, LegsLayerManager.GridType.SQUARE, null);
		assertEquals(2, manager.getFlow("0_0-2_0").counts().get("all"));
		// Flows are directed: legs 1 and 3 go 0_0 to 2_0, and leg 2 goes back.
		assertEquals(1, manager.getFlow("2_0-0_0").counts().get("all"));

		File noCoords = write(dir, "bad.csv", "person;mode\np1;car\n");
		// A file without coordinate columns must be rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> new LegsLayerManager().loadLegs(noCoords, CsvImportFormat.detect(noCoords), true, null, () -> false));
	}

	@Test
	void legsAndTripsAppendedWhileTimeLinkedAreCountedInTheirBin(@TempDir Path dir) throws Exception {
		File first = write(dir, "a.csv", "start_x;start_y;end_x;end_y;dep\n100;100;2100;100;00:10:00\n100;100;2100;100;00:20:00\n");
		File second = write(dir, "b.csv", "start_x;start_y;end_x;end_y;dep\n100;100;2100;100;00:30:00\n");
		LegsLayerManager manager = new LegsLayerManager();
		manager.loadLegs(first, CsvImportFormat.detect(first), true, null, () -> false);
		manager.setConfiguration(1000, LegsLayerManager.GridType.SQUARE, null);
		// Hour bins on dep are set before the append, so the appended 00:30 row must join the same
		// bin as the other two.
		manager.setTimeConfiguration("dep", 3600, true);
		manager.loadLegs(second, CsvImportFormat.detect(second), false, null, () -> false);
		assertEquals(3, manager.getFlow("0_0-2_0").counts().get("all"));

		TripsLayerManager trips = new TripsLayerManager();
		trips.loadTrips(first, CsvImportFormat.detect(first), true, null, () -> false);
		trips.setConfiguration(1000, TripsLayerManager.GridType.SQUARE, null);
		trips.setTimeConfiguration("dep", 3600, true);
		trips.loadTrips(second, CsvImportFormat.detect(second), false, null, () -> false);
		assertEquals(3, trips.getFlow("0_0-2_0").counts().get("all"));
	}

	@Test
	void zoneDialogsReopenWithTheTimeColumnChosenBefore(@TempDir Path dir) throws Exception {
		// dep_time is the name a guess would pick; the test sets arr_time and expects the dialog
		// to show that instead.
		File csv = write(dir, "od.csv", "start_x;start_y;end_x;end_y;dep_time;arr_time\n100;100;2100;100;00:10:00;00:20:00\n");
		LegsLayerManager legs = new LegsLayerManager();
		legs.loadLegs(csv, CsvImportFormat.detect(csv), true, null, () -> false);
		legs.setTimeConfiguration("arr_time", 900, true);
		assertEquals("arr_time", shownTimeColumn(() -> LegZoneConfigDialog.showDialog(null, mock(QuavaRioPanel.class), null, legs),
				"Configure Leg Zoning"), "legs: not the name-guessed dep_time");
		TripsLayerManager trips = new TripsLayerManager();
		trips.loadTrips(csv, CsvImportFormat.detect(csv), true, null, () -> false);
		trips.setTimeConfiguration("arr_time", 900, true);
		assertEquals("arr_time", shownTimeColumn(() -> TripZoneConfigDialog.showDialog(null, mock(QuavaRioPanel.class), null, trips),
				"Configure Zoning"), "trips: not the name-guessed dep_time");
	}

	/** Opens a zone dialog and reads the time column it shows, then closes it. */
	private static Object shownTimeColumn(Runnable open, String title) throws Exception {
		// invokeLater does not wait for the dialog to show or close, so the test thread stays free
		// to poll for it.
		SwingUtilities.invokeLater(open);
		AtomicReference<Object> shown = new AtomicReference<>();
		// Polls every 50 ms for up to 30 s; a dialog whose selection is null keeps the loop going.
		for (long end = System.currentTimeMillis() + 30_000; shown.get() == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog d && d.isShowing() && d.getTitle().startsWith(title)) {
						shown.set(comboAfter(d, "Time Column:").getSelectedItem());
						// Disposing the dialog closes it once its value has been read.
						d.dispose();
					}
				}
			});
		}
		return shown.get();
	}

	/** The combo box laid out right after the label with this text. */
	private static JComboBox<?> comboAfter(Container root, String label) {
		Component[] cs = root.getComponents();
		for (int i = 0; i < cs.length; i++) {
			// The combo box must be the next sibling after the label; a label that comes last
			// overruns the array.
			if (cs[i] instanceof JLabel l && label.equals(l.getText())) return (JComboBox<?>) cs[i + 1];
			// Searches nested containers depth-first and returns the first match.
			JComboBox<?> inner = cs[i] instanceof Container c ? comboAfter(c, label) : null;
			if (inner != null) return inner;
		}
		return null;
	}
}
