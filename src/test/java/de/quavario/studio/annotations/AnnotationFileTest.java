/*
 * Round-trips AnnotationManager through saveToFile and loadFromFile, with a comment and a pen
 * drawing. It covers the CRS written with the layer, a coordinate transform applied only to the
 * written copy, and files that hold just a bare ArrayList of annotations. A file holding a foreign
 * serializable class must be refused.
 */
package de.quavario.studio.annotations;

import de.quavario.simInfra.MStudioCoord;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Export Annotations..." and "Load Annotations...": the .anno file written and read back. */
class AnnotationFileTest {

    @Test
    void savedAnnotationsLoadBackWithTheirCrsAndOlderFilesLoadWithoutOne(@TempDir Path dir) throws Exception {
        AnnotationManager drawn = new AnnotationManager();
        // The supplier gives the map CRS, which saveToFile writes and declaredCrs returns after
        // loading.
        drawn.setMapCrs(() -> "EPSG:2056");
        drawn.addAnnotation(new AnnotationManager.Comment(new MStudioCoord(10, 20), "bridge closed", Color.RED));
        drawn.addAnnotation(new AnnotationManager.Drawing(
                List.of(new MStudioCoord(0, 0), new MStudioCoord(5, 5)), Color.BLUE, 3f, AnnotationManager.Tool.PEN));
        File file = dir.resolve("notes.anno").toFile();
        // Drawing on the map stamps the layer with the map CRS, and the file carries it.
        drawn.saveToFile(file);

        AnnotationManager loaded = new AnnotationManager();
        // Annotations come back in the order they were added, so index 0 is the comment and index
        // 1 the drawing.
        loaded.loadFromFile(file);
        assertEquals("EPSG:2056", loaded.declaredCrs());
        assertEquals(2, loaded.getAnnotations().size());
        AnnotationManager.Comment comment = (AnnotationManager.Comment) loaded.getAnnotations().get(0);
        assertEquals("bridge closed", comment.text);
        assertEquals(20.0, comment.position.getY());
        AnnotationManager.Drawing drawing = (AnnotationManager.Drawing) loaded.getAnnotations().get(1);
        assertEquals(AnnotationManager.Tool.PEN, drawing.tool);
        assertEquals(5.0, drawing.points.get(1).getX());

        // A transform on export moves only the written copy.
        drawn.saveToFile(file, c -> new MStudioCoord(c.getX() + 1, c.getY()), "EPSG:21781");
        loaded.loadFromFile(file);
        assertEquals(11.0, ((AnnotationManager.Comment) loaded.getAnnotations().get(0)).position.getX());
        assertEquals(10.0, ((AnnotationManager.Comment) drawn.getAnnotations().get(0)).position.getX());

        // Files from before the CRS stamp hold the bare list.
        File old = dir.resolve("old.anno").toFile();
        // A plain serialized ArrayList without a CRS is still accepted, and declaredCrs is then
        // null.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(old))) {
            out.writeObject(new ArrayList<>(drawn.getAnnotations()));
        }
        // Loading replaces the current annotations rather than adding to them, so the count stays
        // 2.
        loaded.loadFromFile(old);
        assertNull(loaded.declaredCrs());
        assertEquals(2, loaded.getAnnotations().size());
    }

    @Test
    void aFileWithForeignClassesIsRejected(@TempDir Path dir) throws Exception {
        File file = dir.resolve("evil.anno").toFile();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // AssertionFailedError is serializable but is not an annotation class.
            out.writeObject(new ArrayList<>(List.of(new org.opentest4j.AssertionFailedError("not an annotation"))));
        }
        AnnotationManager manager = new AnnotationManager();
        // The load fails with InvalidClassException and leaves the manager without annotations.
        assertThrows(InvalidClassException.class, () -> manager.loadFromFile(file));
        assertTrue(manager.getAnnotations().isEmpty());
    }
}
