/*
 * The tests exercise a vehicles layer on the demo vehicles file, copied from the test resources to
 * a temp file. One test loads it, renames and duplicates types and vehicles, saves and reloads the
 * result, then merges the demo in again. Two Swing tests build the main panel and the View/Edit
 * Vehicles dialog on the event thread and look up their components. They check the type list shown
 * for a second layer, and that a filter field follows a moved column. One plain test checks that a
 * text attribute column typed as Boolean returns Booleans.
 */
package de.quavario.studio.vehicles;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;

import java.awt.Container;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.quavario.studio.DialogAnswers.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Load Vehicles...", the edits of "View/Edit Vehicles..." and "Export Vehicles..." on a vehicles layer. */
class VehiclesLayerTest {

    @Test
    void demoVehiclesAreLoadedEditedMergedAndExported(@TempDir Path dir) throws Exception {
        File demo = demoVehicles(dir);
        VehiclesManager layer = new VehiclesManager();
        // The status callback is given nothing to do; the demo holds 16 vehicles and a "bus" type
        // with 40 seats.
        layer.loadVehicles(demo, true, s -> { });
        assertEquals(16, layer.getVehicles().getVehicles().size());
        Id<VehicleType> bus = Id.createId("bus", VehicleType.class);
        assertEquals(40, layer.getVehicleTypes().get(bus).getVehicleCapacity().getNumberOfSeats());

        // A type in use stays; renaming it moves every vehicle to the new id.
        assertFalse(layer.removeVehicleType(bus));
        Id<VehicleType> coach = Id.createId("coach", VehicleType.class);
        assertTrue(layer.renameVehicleType(bus, coach));
        assertNull(layer.getVehicleTypes().get(bus));
        assertEquals(16.7, layer.getVehicleTypes().get(coach).getMaxVelocity(), 1e-9);
        assertTrue(layer.getVehicles().getVehicles().values().stream()
                .allMatch(v -> v.getVehicleType().getId().equals(coach)));

        // A duplicated type gets the suffix "_duplicate" and keeps the source's values, so its PCE
        // of 2.5 is that of coach.
        VehicleType copy = layer.duplicateVehicleType(coach);
        assertEquals("coach_duplicate", copy.getId().toString());
        assertEquals(2.5, copy.getPCE(), 1e-9);
        Vehicle v0 = layer.getVehicles().getVehicles().get(Id.createIdForVehicle("bus_A_east_0"));
        // Duplicating a vehicle adds one more, giving the 17 vehicles counted after the reload.
        assertEquals("bus_A_east_0_duplicate", layer.duplicateVehicle(v0.getId()).getId().toString());
        assertTrue(layer.changeVehicleType(v0.getId(), copy.getId()));
        // The test expects "coach_1" as the next free id, with coach and coach_duplicate now
        // taken.
        assertEquals("coach_1", layer.suggestNextVehicleTypeId("coach"));

        File out = dir.resolve("out.xml.gz").toFile();
        // The ".gz" name is kept so the reload reads the same compressed form as the demo.
        layer.saveVehicles(out);
        VehiclesManager reloaded = new VehiclesManager();
        reloaded.loadVehicles(out, true, s -> { });
        assertEquals(17, reloaded.getVehicles().getVehicles().size());
        // The vehicle's switch to the duplicated type survives saving and reloading.
        assertEquals("coach_duplicate", reloaded.getVehicles().getVehicles()
                .get(Id.createIdForVehicle("bus_A_east_0")).getVehicleType().getId().toString());

        // Loading without clearing adds to what is there.
        reloaded.loadVehicles(demo, false, s -> { });
        // The demo's 16 vehicle ids are all present already, so the count stays 17. The types are
        // coach, coach_duplicate and the demo's bus again, which makes 3.
        assertEquals(17, reloaded.getVehicles().getVehicles().size());
        assertEquals(3, reloaded.getVehicleTypes().size());
    }

    /** View/Edit Vehicles with two vehicles layers: switching to the second tab lists that layer's types. */
    @Test
    void secondLayerTabShowsItsVehicles(@TempDir Path dir) throws Exception {
        File demo = demoVehicles(dir);
        // The panel and dialog are built and queried on the event thread. Checked exceptions are
        // wrapped so that invokeAndWait passes them back and the test fails.
        SwingUtilities.invokeAndWait(() -> {
            try {
                de.quavario.studio.QuavaRioPanel panel = new de.quavario.studio.QuavaRioPanel(
                        new de.quavario.simInfra.network.Network(), null, null, null, null);
                VehiclesManager first = panel.getVehiclesManager();
                first.loadVehicles(demo, true, s -> { });
                // The second layer, named "second", is loaded from the same demo file.
                panel.addVehiclesLayer("second").loadVehicles(demo, true, s -> { });
                EditorDialogVehicles dialog = new EditorDialogVehicles(null, panel, first, "Normal");
                JTabbedPane tabs = find(dialog.getContentPane(), JTabbedPane.class);
                // Tab 1 belongs to the second layer.
                tabs.setSelectedIndex(1);
                // The expected two entries are the "All Types" entry and the demo's only type,
                // bus.
                assertEquals(2, find(tabs, JList.class).getModel().getSize(), "All Types and bus");
                dialog.dispose();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** View/Edit Vehicles: a text attribute column set to Boolean reads back as Booleans for its checkboxes. */
    @Test
    void textColumnSetToBooleanReadsAsBoolean() {
        VehiclesManager layer = new VehiclesManager();
        VehicleType bus = layer.addVehicleType(Id.createId("bus", VehicleType.class));
        bus.getAttributes().putAttribute("lowFloor", "true");
        GeneralVehicleTypesTableModel model = new GeneralVehicleTypesTableModel(null, List.of(bus), layer);
        // createAttributeColumn returns the index of the new column, which is read at row 0; the
        // stored text "true" must come back as Boolean.TRUE.
        assertEquals(Boolean.TRUE, model.getValueAt(0, model.createAttributeColumn("lowFloor", Boolean.class)));
    }

    /** View/Edit Vehicles: after a column is dragged to the front, the filter field over it filters that column. */
    @Test
    void filterFieldFiltersTheColumnMovedUnderIt(@TempDir Path dir) throws Exception {
        File demo = demoVehicles(dir);
        SwingUtilities.invokeAndWait(() -> {
            try {
                de.quavario.studio.QuavaRioPanel panel = new de.quavario.studio.QuavaRioPanel(
                        new de.quavario.simInfra.network.Network(), null, null, null, null);
                panel.getVehiclesManager().loadVehicles(demo, true, s -> { });
                EditorDialogVehicles dialog = new EditorDialogVehicles(null, panel, panel.getVehiclesManager(), "Normal");
                JTable types = find(dialog.getContentPane(), JTable.class);
                // Moves view column 1 to the front; only the view order changes, not the model's.
                types.moveColumn(1, 0);
                // The table's parent is the viewport, whose parent is the scroll pane. The filter
                // fields live in the scroll pane's column header.
                JScrollPane scroll = (JScrollPane) types.getParent().getParent();
                // The first text field in the header is the one over the front column, which now
                // shows the moved column.
                find((Container) scroll.getColumnHeader().getView(), JTextField.class).setText("bus");
                assertEquals(1, types.getRowCount(), "the bus type, matched in the moved column");
                dialog.dispose();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Copies the classpath resource to a real file, because loadVehicles takes a File; the
     * resource stream is closed once the copy ends.
     */
    private File demoVehicles(Path dir) throws Exception {
        File demo = dir.resolve("vehicles.xml.gz").toFile();
        try (InputStream in = getClass().getResourceAsStream("/demo/vehicles.xml.gz")) {
            Files.copy(in, demo.toPath());
        }
        return demo;
    }
}
