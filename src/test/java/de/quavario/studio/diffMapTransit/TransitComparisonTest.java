/*
 * Tests the schedule comparison against the demo schedule loaded in a shared window. A is captured
 * from the loaded schedule, then the live schedule is edited and B is captured, and the edits are
 * undone before comparing. The test reads the route and stop differences that result. The saved
 * settings and snapshots are then loaded into a new manager, which compares again.
 */
package de.quavario.studio.diffMapTransit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.crs.DemoStudio;
import de.quavario.studio.transit.TransitManager;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Calculate Differences..." of two schedules: the demo schedule captured as A, a thinned-out
 * copy (one departure less on route A_east, a renamed stop) as B; the snapshots kept in a project
 * are written and read back.
 */
class TransitComparisonTest {

    private static QuavaRioGuiApp app;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Started with the demo schedule, so the transit manager holds lines A and B.
        app = DemoStudio.start(dir, true);
    }

    @AfterAll
    static void stop() {
        DemoStudio.dispose(app);
    }

    @Test
    void changedDeparturesAndStopNamesAreFoundAndSnapshotsReload(@TempDir Path dir) throws Exception {
        TransitManager transit = app.getNetworkPanel().getTransitManager();
        PtSchedule schedule = transit.getTransitSchedule();
        PtRoute east = schedule.getPtLines().get(Id.createId("A", PtLine.class)).getRoutes()
                .get(Id.createId("A_east", PtRoute.class));
        PtDeparture last = east.getPtDepartures().get(Id.createId("A_east_3", PtDeparture.class));
        PtStopFacility stop = schedule.getFacilities().get(Id.createId("stop_n2_2-n3_2", PtStopFacility.class));
        String name = stop.getPtStopName();

        TransitComparisonManager diff = new TransitComparisonManager();
        diff.captureStateAsA(transit);
        // The finally block puts the departure and the stop name back even if capturing B fails,
        // so the shared schedule stays as loaded. The results below rely on B keeping the edited
        // state.
        try {
            east.removePtDeparture(last);
            stop.setPtStopName("B Hospital");
            diff.captureStateAsB(transit);
        } finally {
            east.addPtDeparture(last);
            stop.setPtStopName(name);
        }
        // compare works on the two captured snapshots, not on the live schedule, which has already
        // been restored.
        diff.compare(null);

        TransitComparisonManager.RouteDiff route = diff.getRouteDiff("A", "A_east");
        assertEquals(TransitComparisonManager.ChangeCategory.DEPARTURES, route.getCategory());
        // B has one departure fewer than A, which gives -1.
        assertEquals(-1, route.getDiffDepartures());
        assertTrue(route.isServiceChanged());
        // Route B_north was not touched and serves as the control.
        assertFalse(diff.getRouteDiff("B", "B_north").isChanged());
        TransitComparisonManager.StopDiff renamed = diff.getStopDiff("stop_n2_2-n3_2");
        assertEquals(TransitComparisonManager.ChangeCategory.NAME, renamed.getCategory());
        // The stop difference reports the name from B.
        assertEquals("B Hospital", renamed.getName());
        // The first stop of A_east loses one departure: a service change there too.
        assertTrue(diff.getStopDiff("stop_n1_0-n1_1").hasCategory(TransitComparisonManager.ChangeCategory.SERVICE));
        // Another stop of the schedule is reported as unchanged.
        assertFalse(diff.getStopDiff("stop_n1_2-n2_2").isChanged());
        // The route difference also feeds the style rules, where its departures_changed attribute
        // reads TRUE.
        assertEquals(Boolean.TRUE, new de.quavario.studio.style.StyleRule().getStaticAttribute(route, "departures_changed", null));

        File settings = dir.resolve("transitdiff_settings.bin").toFile();
        File a = dir.resolve("transitdiff_scheduleA.bin").toFile();
        File b = dir.resolve("transitdiff_scheduleB.bin").toFile();
        // The settings and each snapshot go to separate files.
        diff.saveToFile(settings, a, b);
        TransitComparisonManager restored = new TransitComparisonManager();
        // The restored manager takes its labels from the settings and its snapshots from the two
        // files, then computes afresh; equal results show that the round trip keeps the departures
        // and the labels.
        restored.applySettings(TransitComparisonManager.loadSettingsFromFile(settings));
        restored.setSnapshotA(TransitComparisonManager.loadSnapshotFromFile(a), restored.getLabelA());
        restored.setSnapshotB(TransitComparisonManager.loadSnapshotFromFile(b), restored.getLabelB());
        restored.compare(null);
        assertEquals(-1, restored.getRouteDiff("A", "A_east").getDiffDepartures());
        assertEquals(diff.getLabelB(), restored.getLabelB());
    }
}
